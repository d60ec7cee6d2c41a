/*
 * Realm model for event members, plus the code that fills it from server JSON. requestRefresh
 * posts the stored user token and the given ids to the update endpoint, and hands a successful
 * response to saveMembers, which writes each member synchronously. saveMembersWithCallback does
 * the same writes in one background transaction and reports the outcome. Both savers read the same
 * keys and treat member_photo and member_age as optional. Member declares no primary key, so every
 * save adds rows instead of replacing stored ones.
 */
package app.participant.sync;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.re_check_in_app_2.R;

import app.handlers.MembersCheckListener;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Member extends RealmObject {

    /**
     * The save callbacks cast it to MembersCheckListener, so any callback passed in must
     * implement that.
     */
    public interface MemberCallback{
        void onResult(boolean isSuccess);
    }
    /**
     * Each member is copied in its own synchronous transaction. A required key (member_id,
     * event_id, member_name, expiration_date, member_info) that is missing or of the wrong type
     * throws out of the method, and the members before it stay stored.
     */
    public static void saveMembers(JSONObject response, Realm realm) throws JSONException {
        final JSONArray members = response.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            final Member member = new Member();
            member.setMemberId(m.getInt("member_id"));
            member.setEventId(m.getInt("event_id"));
            member.setMemberName(m.getString("member_name"));
            member.setExpirationDate(m.getInt("expiration_date"));
            member.setMemberInfo(m.getString("member_info"));
            // A missing member_photo is stored as an empty string, and the member is still saved.
            try {
                member.setMemberPhoto(m.getString("member_photo"));
            } catch (JSONException e) {
                e.printStackTrace();
                member.setMemberPhoto("");
            }
            // A missing member_age leaves the field at its int default of 0.
            try {
                member.setMemberAge(m.getInt("member_age"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.copyToRealm(member);
                }
            });
        }
    }

    /**
     * The members array is read before the transaction starts, so a response without it throws
     * here and no callback runs. The whole loop runs in one background transaction. A malformed
     * entry is only logged and skipped, so the callback can get true even when some members were
     * not saved.
     */
    public static void saveMembersWithCallback(JSONObject response, Realm realm, final MemberCallback callback) throws JSONException {
        final JSONArray members = response.getJSONArray("members");
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i = 0; i < members.length(); i++) {
                    try {
                        JSONObject m = members.getJSONObject(i);
                        final Member member = new Member();
                        member.setMemberId(m.getInt("member_id"));
                        member.setEventId(m.getInt("event_id"));
                        member.setMemberName(m.getString("member_name"));
                        member.setExpirationDate(m.getInt("expiration_date"));
                        member.setMemberInfo(m.getString("member_info"));
                        try {
                            member.setMemberPhoto(m.getString("member_photo"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            member.setMemberPhoto("");
                        }
                        try {
                            member.setMemberAge(m.getInt("member_age"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        realm.copyToRealm(member);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // A null callback is allowed and simply receives no result.
                if (callback != null) ((MembersCheckListener)callback).onResult(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // This runs when the transaction itself throws, not for the per-entry JSON errors
                // caught inside the loop.
                if (callback != null) ((MembersCheckListener)callback).onResult(false);
            }
        });

    }

    /**
     * The stored column names differ from the Java names: memberID, eventID and name.
     */
    @RealmField("memberID")
    public int memberId;
    @RealmField("eventID")
    public int eventId;
    @RealmField("name")
    public String memberName;
    /**
     * Kept as a plain int exactly as read from expiration_date; no conversion is done here.
     */
    public int expirationDate;
    public String memberInfo;
    public String memberPhoto;

    public int memberAge;

    public int getExpirationDate() {
        return expirationDate;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberAge(int memberAge) {
        this.memberAge = memberAge;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getMemberAge() {
        return memberAge;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberPhoto(String memberPhoto) {
        this.memberPhoto = memberPhoto;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    public void setExpirationDate(int expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getEventId() {
        return eventId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public Member() {
    }

    /**
     * Sends the stored token with the given ids to the update endpoint;
     * the members of a successful response are saved.
     * @return - true only if the response was already handled when the method returns
     */
    public static boolean requestRefresh(final Context context, int resp_id, String userId){
        JSONObject jsonParams = new JSONObject();
        // A one-element array lets the anonymous response listener write a result that the
        // enclosing method reads back, because captured locals must be effectively final.
        final boolean[] success = {false};
        String refreshURL = context.getString(R.string.siteURL) + "/update";
        // The realm is needed only to read the first stored User's token, and it is closed before
        // the request is built. A JSONException here is logged, and the request is still sent with
        // whatever parameters were already put.
        try (Realm realm = Realm.getDefaultInstance()) {
            User u = realm.where(User.class).findFirst();
            jsonParams.put("token",u.getToken());
            jsonParams.put("id",userId);
            jsonParams.put("event_year_id",resp_id);
        } catch (JSONException e) {
            Log.d("Refresh request", "exception: " + e.toString());
        }

        JsonObjectRequest jsObjRequestTicket = new JsonObjectRequest
                (Request.Method.POST, refreshURL, jsonParams, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A fresh default realm is opened for the save and closed by
                        // try-with-resources. success[0] is set only after every member has been
                        // written.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            Member.saveMembers(response, realm);
                            success[0] = true;
                        } catch (JSONException e) {
                            // a malformed response is ignored
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // NoConnectionError, ParseError and AuthFailureError each get a short
                        // toast, and AuthFailureError also shows the token-expired dialog. Any
                        // other error type returns silently.
                        String errorMessage;
                        if (error instanceof NoConnectionError){
                            errorMessage = "Please, check your internet connection.";
                        } else if (error instanceof ParseError) {
                            errorMessage = "No members found";
                        } else if (error instanceof AuthFailureError) {
                            try {
                                new User().showTokenExpiredDialog(context);
                            } catch (Exception e){
                                // just ignore this
                            }
                            errorMessage = "Wrong credentials";
                        } else {
                            return;
                        }
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });

        RequestQueue q = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // Allows 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
        jsObjRequestTicket.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        q.add(jsObjRequestTicket);
        return success[0];
    }
}
