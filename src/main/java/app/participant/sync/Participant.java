/*
 * Stores an event participant as a Realm object and keeps it in step with the server over Volley
 * POST requests. saveParticipants turns a server JSON reply into rows, one Realm transaction per
 * participant, and both sendStatusUpdate and searchForParticipant feed their replies through it.
 * updateBib and updateCheckIn push one change each. On any failure other than ParseError or
 * AuthFailureError they set sendStatus to 0, so the next sendStatusUpdate call sends the row along
 * with other pending ones. Every request reads the auth token from the first stored User row and
 * closes its Realm before queueing, and any callback that writes opens a fresh default Realm.
 */
package app.participant.sync;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.re_check_in_app_2.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class Participant extends RealmObject {
    public String name;
    /**
     * Primary key, stored in the qrID column; insertOrUpdate replaces an existing row with the
     * same qrId, so a participant that arrives again from the server overwrites its row instead of
     * adding a second one.
     */
    @PrimaryKey @RealmField("qrID") public String qrId;
    /**
     * checkedIn goes to the server as checked_in from sendStatusUpdate and updateBib, and as
     * check_in_status from updateCheckIn.
     */
    public int age, confNumber, checkedIn, bibNumber;
    @RealmField("participantID") public int participantId;
    public String category, answers, shortInfo;
    /**
     * Stored as eventID; sendStatusUpdate, updateBib and updateCheckIn send it as event_year_id.
     */
    @RealmField("eventID") public int eventYearId;
    /**
     * Both keep their constructor defaults (0 and -1) when a reply lacks them; if scanning_type
     * parses but scan_remaining does not, only scanningType takes the server value.
     */
    public int scanningType, scanRemaining;

    /**
     * Upload flag. The update error handlers set it to 0 when a local change still has to reach
     * the server, and sendStatusUpdate queries for 0. The constructor sets 1, so every row saved
     * from a server reply is stored as 1.
     */
    public int sendStatus;

    /**
     * These defaults are what saveParticipants and ParticipantParseTransaction fall back to when
     * optional keys are missing, and the sync status of 1 is what marks freshly saved server rows
     * as uploaded.
     */
    public Participant(){
        //set default value for short info
        setShortInfo("");
        //sync status
        setSyncStatus(1);
        //scan type
        setScanningType(0);
        //scan remaining
        setScanRemaining(-1);
    }

    //Type of the object that is notified when a participant transaction ends
    public interface SyncListener {
        /**
         * SuccessCallback calls this with true and ErrorCallback with false.
         */
        void showParticipantsIfPresent(boolean isSuccess);
    }


    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public int getConfNumber() {
        return confNumber;
    }

    public String getQrId() {
        return qrId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public int getEventYearId() {
        return eventYearId;
    }

    /**
     * The id the server knows this participant's event by; it is sent as event_year_id.
     */
    public int getRemoteId() {
        return eventYearId;
    }

    public int getCheckedIn() {
        return checkedIn;
    }

    public String getAnswers() {
        return answers;
    }

    public String getShortInfo() {
        return shortInfo;
    }

    public int getBibNumber() {
        return bibNumber;
    }

    public String getCategory() {
        return category;
    }

    public int getScanningType() {
        return scanningType;
    }

    /**
     * Same value as getScanningType; both read scanningType.
     */
    public int getScanType() {
        return scanningType;
    }

    public int getScanRemaining() {
        return scanRemaining;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setConfNumber(int confNumber) {
        this.confNumber = confNumber;
    }

    public void setParticipantId(int participantId) {
        this.participantId = participantId;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }

    public void setCheckedIn(int checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public void setBibNumber(int bibNumber) {
        this.bibNumber = bibNumber;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setShortInfo(String shortInfo) {
        this.shortInfo = shortInfo;
    }

    public void setScanningType(int scanningType) {
        this.scanningType = scanningType;
    }

    public void setScanRemaining(int scanRemaining) {
        this.scanRemaining = scanRemaining;
    }

    /**
     * Reads sendStatus under the name sync status; 0 means the row is pending upload.
     */
    public int getSyncStatus() {
        return sendStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.sendStatus = syncStatus;
    }

    /**
     * Reads the participants array of a server reply and upserts each entry in its own
     * transaction, so entries before a failing one stay saved. name, qr_id, age, conf_number, id,
     * checked_in, category, answers and event_year_id are required. A missing or mistyped one
     * throws JSONException out of this method and the remaining entries are skipped, as does a
     * reply with no participants key. Must not be called inside an open Realm transaction, since
     * executeTransaction starts its own.
     */
    public void saveParticipants(JSONObject serverData, Realm realm) throws JSONException {
        JSONArray participants = serverData.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant_i = participants.getJSONObject(i);

            //initializing a new participant
            final Participant participant = new Participant();

            //fill the fields of the participant
            participant.setName(participant_i.getString("name"));
            participant.setQrId(participant_i.getString("qr_id"));
            participant.setAge(participant_i.getInt("age"));
            participant.setConfNumber(participant_i.getInt("conf_number"));
            participant.setParticipantId(participant_i.getInt("id"));
            participant.setCheckedIn(participant_i.getInt("checked_in"));
            participant.setCategory(participant_i.getString("category"));
            participant.setAnswers(participant_i.getString("answers"));
            participant.setEventYearId(participant_i.getInt("event_year_id"));
            //TODO may not able to store data
            try {
                // With no usable bib_number the participant is stored with bib -1.
                participant.setBibNumber(participant_i.getInt("bib_number"));
            } catch (Exception e){
                participant.setBibNumber(-1);
            }
            //TODO may not able to store data
            try {
                // On failure shortInfo keeps the empty string the constructor set.
                participant.setShortInfo(participant_i.getString("short_info"));
            } catch (Exception e) {
                Log.d("participant parser", "exception parsing short info");
            }
            //TODO may not be able to parse
            try{
                // If scanning_type is read but scan_remaining is not, scanningType keeps the
                // server value while scanRemaining stays -1.
                participant.setScanningType(participant_i.getInt("scanning_type"));
                participant.setScanRemaining(participant_i.getInt("scan_remaining"));
            } catch (Exception e){
                Log.d("participant parser", "exception parsing scan type & count");
            }

            //insert the participant into database
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // The participant is unmanaged; insertOrUpdate copies it into Realm keyed by
                    // qrId, and the stored row gets sendStatus 1 from the constructor, replacing
                    // any pending 0.
                    r.insertOrUpdate(participant);
                }
            });
        }
    }

    /**
     * Uploads every pending row (sendStatus 0) together with the token and this participant's
     * event year id, then saves whatever participants and merchandise the server returns.
     * progressBar is shown here and hidden in both callbacks. Pending rows are not reset directly;
     * a row returns to sendStatus 1 only if the reply includes it, because saveParticipants
     * rewrites it with the constructor default.
     */
    public void sendStatusUpdate(final Context context, final View progressBar){
        //change progress bar visibility
        progressBar.setVisibility(View.VISIBLE);

        //make a server url
        String url = context.getString(R.string.siteURL) + "/update";
        final Realm realm = Realm.getDefaultInstance();
        //fetch non uploaded data
        RealmResults<Participant> nonUploadedParticipants = realm.where(Participant.class).equalTo("sendStatus", 0).findAll();
        // Built from the query result at call time, so rows marked pending after this point go out
        // on a later call. Each row goes out as {id, checked_in, bib_number}.
        JSONArray participantsJsonArray = new JSONArray();
        // The array must be filled before realm.close() below, because these results are live
        // Realm objects that cannot be read once the Realm is closed. A put failure drops only
        // that one row.
        for (Participant pending : nonUploadedParticipants) {
            try {
                participantsJsonArray.put(new JSONObject().put("id", pending.getParticipantId())
                        .put("checked_in", pending.getCheckedIn()).put("bib_number", pending.getBibNumber()));
            } catch (JSONException ignored) { }
        }

        //make json object to create server request
        JSONObject jsonObject = new JSONObject();
        try {
            // Needs a stored User row; the token comes from the first one.
            jsonObject.put("token", realm.where(User.class).findFirst().getToken());
            // Takes the event year of whichever participant this is invoked on, while the pending
            // rows may belong to any event.
            jsonObject.put("event_year_id", getEventYearId());
            // With no pending rows the participant key is left out and the body carries only token
            // and event_year_id.
            if (participantsJsonArray.length() > 0)
                jsonObject.put("participant", participantsJsonArray);
        } catch (JSONException e) {
        } finally {
            if (realm != null) {
                // Closed before the request is queued; the callbacks open their own instance.
                realm.close();
            }
        }
        JsonObjectRequest objectRequest =
                new JsonObjectRequest(Request.Method.POST,
                        url,
                        jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                //hide progress bar
                                progressBar.setVisibility(View.GONE);

                                // A fresh instance is needed here because the one above is already
                                // closed.
                                final Realm realm = Realm.getDefaultInstance();
                                try {
                                    //save the participants of the response
                                    saveParticipants(response, realm);
                                    // Merchandise is saved in its own try, so a failure there
                                    // leaves the saved participants in place; a JSONException from
                                    // saveParticipants skips merchandise entirely.
                                    try {
                                        //save merchandises of the response
                                        Merchandise2 merchandise = new Merchandise2();
                                        merchandise.saveMerchandise(response, realm);
                                    } catch (Exception e){
                                    }
                                } catch (JSONException e) {
                                } finally {
                                    if (null != realm) {
                                        realm.close();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                //hide progress bar
                                progressBar.setVisibility(View.GONE);
                                // Only these three error types show a message; any other error,
                                // such as a timeout, just hides the progress bar.
                                if (error instanceof NoConnectionError) {
                                    Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                                } else if (error instanceof ParseError) {
                                    Toast.makeText(context, "No participants found", Toast.LENGTH_SHORT).show();
                                } else if (error instanceof AuthFailureError) {
                                    try {
                                        // The dialog call is guarded so that a failure there still
                                        // lets the toast show.
                                        new User().showTokenExpiredDialog(context);
                                    } catch (Exception ignored) {
                                    }
                                    Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // Timeout 30 s with one retry and backoff 1.0. The retry's timeout becomes 30 + 30 × 1.0 =
        // 60 s, so about 90 s can pass before the error listener runs.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                1,
                1.0f));
        requestQueue.add(objectRequest);
    }

    /**
     * Asks the server for one participant by id within evYearId and saves the reply the same way
     * sendStatusUpdate does, so the record lands in Realm when the response arrives. Uses evYearId
     * instead of this object's event year id, sends no pending rows and touches no progress bar.
     */
    public boolean searchForParticipant(final Context context, final int evYearId, final String id){
        JSONObject sendData  = new JSONObject();
        // A one-element array lets the anonymous listener set the flag, since captured locals must
        // be effectively final.
        final boolean[] found = {false};
        final String URL = context.getString(R.string.siteURL)+"/update";
        Realm realm = Realm.getDefaultInstance();
        try {
            sendData.put("token", realm.where(User.class).findFirst().getToken());
            sendData.put("id", id);
            sendData.put("event_year_id", evYearId);
        } catch (JSONException e) {
        }finally {
            if (realm != null) {
                realm.close();
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, sendData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            saveParticipants(response, realm);
                            //save merchandise of the response
                            try {
                                Merchandise2 merchandise = new Merchandise2();
                                merchandise.saveMerchandise(response, realm);
                            } catch (Exception ignored){ }
                            // Set only when saveParticipants finishes without JSONException,
                            // whatever the merchandise outcome.
                            found[0] = true;
                        } catch (JSONException e) {
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Refresh request", "searchForParticipant onErrorResponse: " + error.toString());
                // Unlike sendStatusUpdate, every error type gets a message; anything unmatched is
                // reported as a connection problem.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(context, "No participants found", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    try {
                        new User().showTokenExpiredDialog(context);
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // 10 s timeout, no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                0,
                0.0f));

        // Adding the request to the queue
        requestQueue.add(request);
        return found[0];
    }

    /**
     * Sends newBib for this participant along with its current check-in state. The success
     * listener is null, so a reply is ignored, and this object's bibNumber is not changed here.
     */
    public void updateBib(final Context context, int newBib) {
        Realm realm = Realm.getDefaultInstance();
        String url = context.getString(R.string.siteURL)+"/participant/update-bib";
        JSONObject object = new JSONObject();
        try {
            object.put("token", realm.where(User.class).findFirst().getToken());
            object.put("event_year_id", getEventYearId());
            // The server key here is participant_id, while updateCheckIn sends the same value as
            // id.
            object.put("participant_id", getParticipantId());
            object.put("bib_number", newBib);
            object.put("checked_in", getCheckedIn());
        } catch (JSONException e) {
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A ParseError means a reply arrived but was not parsable JSON, so the change is
                // not queued for re-upload.
                if (error instanceof ParseError){
                    return;
                }else if (error instanceof AuthFailureError) {
                    try {
                        new User().showTokenExpiredDialog(context);
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                } else {
                    //mark the participant as pending upload
                    try (Realm mRealm = Realm.getDefaultInstance()) {
                        mRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Participant.this.setSyncStatus(0);
                            }
                        });
                    } catch (Exception ignore){ }
                }
            }
        });

        RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // With no retry and an 8 s limit, a slow server counts as a failure and the row is marked
        // pending.
        request.setRetryPolicy(new DefaultRetryPolicy(
                8 * 1000,   //8 sec
                0,          // no retry
                0.0f));

        // Adding the request to the queue
        requestQueue.add(request);
    }

    /**
     * Sends this participant's current checkedIn value as check_in_status, so the new value must
     * be set on the object before calling; failure handling matches updateBib.
     */
    public void updateCheckIn(final Context context){
        Realm realm = Realm.getDefaultInstance();
        String url = context.getString(R.string.siteURL)+"/participant/update-checkin";
        JSONObject object = new JSONObject();
        try {
            object.put("token", realm.where(User.class).findFirst().getToken());
            object.put("event_year_id", getEventYearId());
            object.put("id", getParticipantId());
            object.put("check_in_status", getCheckedIn());
        } catch (JSONException e) {
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same split as updateBib: a ParseError is dropped, an auth failure prompts for a
                // new token, and anything else marks the row pending.
                if (error instanceof ParseError){
                    return;
                }else if (error instanceof AuthFailureError) {
                    try {
                        new User().showTokenExpiredDialog(context);
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                } else {
                    //mark the participant as pending upload
                    try (Realm mRealm = Realm.getDefaultInstance()) {
                        mRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Participant.this.setSyncStatus(0);
                            }
                        });
                    } catch (Exception ignore){ }
                }
            }
        });

        RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // 10 s timeout, no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                0,
                0.0f));

        // Adding the request to the queue
        requestQueue.add(request);
    }
}
