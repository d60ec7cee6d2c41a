/*
 * Volley error callback for a bib-number request that hides the controller's view and maps each
 * error type to a result dialog. A ParseError is resolved by the HTTP status that BibNumberRequest
 * stored on the shared controller: 211 asks for overwrite confirmation through assignBib status 1,
 * 210 assigns directly through status 0, and any other code shows status 5. Errors matching none
 * of the listed types fall to the last branch, which shows the connection dialog and resets the
 * participant's sync status to 0 in Realm.
 */
package app.checkin.scan;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import app.participant.sync.Participant;
import app.participant.sync.User;

import io.realm.Realm;

public class BibNumberErrorListener implements Response.ErrorListener {
    public final BibNumberController controller;

    public BibNumberErrorListener(BibNumberController fragment){
        this.controller = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Hidden before branching, so the view is cleared whatever the error type.
        this.controller.view.setVisibility(View.GONE);
        if (error instanceof TimeoutError){
            this.controller.dialog.showResult("", 0, 9, "");
        }else if (error instanceof ParseError){
            Log.d("BibNumberHandler", "onErrorResponse: Parse error: "+ error.getMessage());
            Log.d("BibNumberHandler", "onErrorResponse: "+this.controller.statusCode);
            switch (this.controller.statusCode){
                case 211:
                    BibNumberController.assignBib(controller, 1, "", this.controller.participant, this.controller.context);
                    break;
                case 210:
                    BibNumberController.assignBib(controller,0, "", this.controller.participant, this.controller.context);
                    break;
                default:
                    this.controller.dialog.showResult("", 0, 5, "");
            }
        } else if (error instanceof AuthFailureError ) {
            try {
                // Exceptions from the token-expired dialog are swallowed so the toast below still
                // shows.
                new User().showTokenExpiredDialog(this.controller.context);
            } catch (Exception e) {
            }
            Toast.makeText(this.controller.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        }else if (error instanceof ClientError){
            // A 401 selects dialog status 6; other client errors select status 5, which the dialog
            // renders through its default branch.
            if (error.networkResponse.statusCode != 401){
                this.controller.dialog.showResult("", 0, 5, "");
            }else{
                this.controller.dialog.showResult("", 0, 6, "");
            }
        }else{
            this.controller.dialog.showResult("", 0, 9, "");
            // Failures opening Realm or running the transaction are swallowed; the connection
            // dialog is already showing.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Participant participant = controller.participant;
                        participant.setSyncStatus(0);
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
