/*
 * Holds the state of one bib-number attempt and turns a status into either a local save or a
 * yes/no prompt. BibNumberRequest stores the HTTP status in statusCode. The response and error
 * listeners then call assignBib on the same instance. All of them share its single
 * ScanResultDialog, whose target is this participant.
 */
package app.checkin.scan;

import android.content.Context;
import android.view.View;

import app.participant.sync.Participant;

import io.realm.Realm;

public class BibNumberController {
    public Context context;
    public Participant participant;
    public ScanResultDialog dialog;
    /**
     * Stays -1 until the caller stores the bib to assign; assignBib copies whatever value is here.
     */
    public int bibNumber = -1;
    public View view;
    public int statusCode = 0;


    public BibNumberController(Context context, View view, Participant participant){
        this.context = context;
        this.dialog = new ScanResultDialog(context, null);
        this.participant = participant;
        this.view = view;
        this.dialog.target =  participant;
    }

    public static void assignBib(BibNumberController controller, int status, String participantName, Participant participant, Context context) {
        // The dialog's Yes button writes its own bibNumber copy, so it is synced before any prompt
        // is shown.
        controller.dialog.bibNumber = controller.bibNumber;
        String message = "";
        switch (status){
            case 0:
                // Status 0 saves bib and check-in locally first, then pushes both through the
                // participant, then shows the status-3 success dialog.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new BibAssignTransaction(controller, participant));
                }
                participant.updateBib(context, controller.bibNumber);
                participant.updateCheckIn(context);
                controller.dialog.showResult(
                        "Success!\n"+
                                "Bib "+controller.bibNumber+
                                " was assign to "+participant.getName(),
                        participant.getParticipantId(),
                        3,
                        "Participant"
                );
                break;
            case 1:
                message = "Do you want to overwrite " + participant.getName() + "' Bib number with " + controller.bibNumber;
                break;
            case 2:
                message = "Bib number: "+controller.bibNumber+" is already assign to "+participantName+"."+" Do you want to overwrite?";
                break;
            default:
                return;
        }

        // Statuses 1 and 2 both show the status-8 Yes/No prompt tagged BibNumber, whose Yes button
        // performs the same save as case 0.
        if (status != 0){
            controller.dialog.showResult(
                    message,
                    participant.getParticipantId(),
                    8,
                    "BibNumber"
            );
        }
    }

    public static View getView(BibNumberController controller) {
        return controller.view;
    }
}
