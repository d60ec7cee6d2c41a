/*
 * Stores the logged-in user's token, expiration and access flag in Realm, and handles an expired
 * login. saveUser and saveUserWithCallback parse the user object on the calling thread and add a
 * new row in a background transaction. Ticket reads the first stored User for its token, and
 * showTokenExpiredDialog zeroes that row's expiration before returning to MainActivity.
 */
package app.participant.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.sysatia.refoundation.MainActivity;

import app.login.EmailLoginResult;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {

    public int getStatusValue() {
        return getStatus();
    }

    public interface TokenCallback {
        void onResult(boolean success);
    }

    public String token;

    public int expiration;

    /**
     * Set from the JSON key nuke_access and read back through isPraiseTeamUser.
     */
    public boolean nukeAccess;

    public int getStatus() {
        return status;
    }

    public int status;

    public User() {
        this.setStatus(0);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setNukeAccess(boolean nukeAccess) {
        this.nukeAccess = nukeAccess;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Getters and Setters:
    //region

    public String getToken() {
        return this.token;
    }

    public int getExpiration() {
        return expiration;
    }

    public boolean isPraiseTeamUser() {
        return nukeAccess;
    }

    //endregion

    public static void saveUser(JSONObject jsonResponse, Realm realm) throws JSONException {
        // All three fields are read before the transaction, so a missing key throws JSONException
        // to the caller and nothing is written. copyToRealm adds a new row on every call, as User
        // has no primary key.
        final User user = new User();
        user.setToken(jsonResponse.getJSONObject("user").getString("token"));
        user.setExpiration(jsonResponse.getJSONObject("user").getInt("expiration"));
        user.setNukeAccess(jsonResponse.getJSONObject("user").getBoolean("nuke_access"));

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(user);
            }
        }, null, null);
    }

    /**
     * callback, when given, must implement EmailLoginResult. It gets true after the row commits
     * and false if the commit fails. JSON errors are thrown to the caller, and the callback is never invoked.
     */
    public static void saveUserWithCallback(JSONObject jsonResponse, Realm realm, final TokenCallback callback) throws JSONException {
        final User user = new User();
        user.setToken(jsonResponse.getJSONObject("user").getString("token"));
        user.setExpiration(jsonResponse.getJSONObject("user").getInt("expiration"));
        user.setNukeAccess(jsonResponse.getJSONObject("user").getBoolean("nuke_access"));

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealm(user);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (callback != null) ((EmailLoginResult)callback).onResult(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) ((EmailLoginResult)callback).onResult(false);
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, only closed with OK. OK sets the first stored
     * User's expiration to 0 in a synchronous transaction before starting MainActivity, so the
     * write has committed before that activity starts.
     */
    public void showTokenExpiredDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Token Expired")
                .setMessage("Your credentials have expired, please login again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent logoutIntent = new Intent(context, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // MainActivity in the task instead of stacking another one on top.
                        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try (Realm realm = Realm.getDefaultInstance()) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Needs at least one stored User; findFirst returns null
                                    // otherwise, and the call throws inside the click handler.
                                    realm.where(User.class).findFirst().setExpiration(0);
                                }
                            });
                        }

                        context.startActivity(logoutIntent);

                    }
                }).create().show();
    }

}
