/*
 * Volley success callback for a bib-number request: hides the controller's view and prompts to
 * overwrite, naming the current holder from the reply's participant_name field.
 */
package app.checkin.scan;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BibNumberResponseListener implements Response.Listener<JSONObject> {
    public final BibNumberController controller;

    public BibNumberResponseListener(BibNumberController controller){
        this.controller = controller;
    }

    @Override
    public void onResponse(JSONObject response) {
        BibNumberController.getView(this.controller).setVisibility(View.GONE);
        Log.d("BibNumberHandler", "onResponse: "+response.toString());
        try {
            BibNumberController.assignBib(controller, 2,
                    response.getString("participant_name"),
                    this.controller.participant,
                    this.controller.context
            );
        } catch (JSONException e) {
            // A reply without participant_name shows status 5, which the dialog renders as an
            // invalid code.
            controller.dialog.showResult("", 0, 5, "");
        }
    }
}
