/*
 * Realm model for merchandise items tied to a participant, keyed by merchandiseId. saveMerchandise
 * upserts items from a sync response and keeps the quantity already stored.
 * updateFulfillmentStatus posts an item's current fulfillment status to the server and treats some
 * request errors as a reason to zero the item's quantity. The constructor gives every new item
 * quantity 1, which is what a first sync stores.
 */
package app.participant.sync;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.re_check_in_app_2.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchandise2 extends RealmObject {
    /**
     * The primary key lets copyToRealmOrUpdate replace an item with the same id instead of adding
     * a second row.
     */
    @PrimaryKey public int merchandiseId;
    @RealmField("participantID") public int participantId;
    public String description;
    public int fulfillmentStatus;
    public int quantity;

    /**
     * Reads this object's id and status at call time, so set the new status before calling. A
     * successful server response is ignored, because no response listener is given.
     */
    public void updateFulfillmentStatus(final Context context, String resp_id) {
        // The realm is used only to read the first stored User's token, and it is closed in
        // finally even when a put fails.
        final Realm realm = Realm.getDefaultInstance();
        String checkURL = context.getString(R.string.siteURL) + "/merchandise/update-fulfillment-status";
        JSONObject jsonParams = new JSONObject();
        try {
            User u = realm.where(User.class).findFirst();
            jsonParams.put("token",u.getToken());
            jsonParams.put("event_year_id",resp_id);
            jsonParams.put("merchandise_id",getMerchandiseId());
            jsonParams.put("fulfillment_status",getFulfillmentStatus());

        } catch (JSONException e) {
            // the request is sent with the parameters set so far
        } finally {
            realm.close();
        }
        JsonObjectRequest jsObjRequestTicket = new JsonObjectRequest
                (Request.Method.POST, checkURL, jsonParams, null, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A ParseError, raised when the reply body is not a JSON object, is
                        // ignored and changes nothing.
                        if (error instanceof com.android.volley.ParseError) {
                            return;
                        } else if (error instanceof AuthFailureError) {
                            try {
                                new User().showTokenExpiredDialog(context);
                            } catch (Exception e){
                                // just ignore this
                            }
                            String errorMessage = "Wrong credentials";
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other error, such as a timeout or a server error, sets this
                            // item's quantity to 0 in a write transaction. Any exception from that
                            // write is swallowed.
                            try (Realm r = Realm.getDefaultInstance()) {
                                r.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        setQuantity(0);
                                    }
                                });
                            } catch (Exception e) {
                                // just ignore this
                            }
                        }
                    }
                });

        RequestQueue q = RequestQueueSingleton.getInstance(context).getRequestQueue();
        jsObjRequestTicket.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        q.add(jsObjRequestTicket);
    }

    public String getDescription() {
        return description;
    }

    public int getFulfillmentStatus() {
        return fulfillmentStatus;
    }

    public void setFulfillmentStatus(int fulfillmentStatus) {
        this.fulfillmentStatus = fulfillmentStatus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The defaults make a freshly built item valid before its fields are set: quantity starts at
     * 1, and the other fields start at zero or empty.
     */
    public Merchandise2() {
        setMerchandiseId(0);
        setParticipantId(0);
        setDescription("");
        setFulfillmentStatus(0);
        setQuantity(1);
    }

    /**
     * Does not use this instance's fields. Each item gets its own transaction, so a missing key
     * throws out of the loop, and the items before it stay saved.
     */
    public void saveMerchandise(JSONObject response, Realm realm) throws JSONException {
        final JSONArray merchandise = response.getJSONArray("merchandise");
        for (int i = 0; i < merchandise.length(); i++) {
            JSONObject m = merchandise.getJSONObject(i);
            final Merchandise2 mm = new Merchandise2();
            mm.setMerchandiseId(m.getInt("merchandise_id"));
            mm.setParticipantId(m.getInt("participant_id"));
            mm.setDescription(m.getString("merchandise_description"));
            mm.setFulfillmentStatus(m.getInt("fulfillment_status"));
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A sync sends items already stored; they are updated, not added twice.
                    Merchandise2 stored = realm.where(Merchandise2.class)
                            .equalTo("merchandiseId", mm.getMerchandiseId()).findFirst();
                    // For example, with stored item 7 at quantity 0, a sync entry for item 7 gives
                    // a row with the new description and status and quantity 0. An item with a new
                    // id keeps the constructor's quantity of 1.
                    if (stored != null) {
                        mm.setQuantity(stored.getQuantity());
                    }
                    realm.copyToRealmOrUpdate(mm);
                }
            });
        }
    }

    public void setMerchandiseId(int merchandiseId) {
        this.merchandiseId = merchandiseId;
    }

    public void setParticipantId(int participantId) {
        this.participantId = participantId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getMerchandiseId() {
        return merchandiseId;
    }
}
