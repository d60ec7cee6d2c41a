/*
 * Full-screen dialog showing the outcome of a scan, with a matching sound and two buttons.
 * showResult rebuilds the layout on each call and picks colors and text from a numeric status.
 * resultType chooses extra text from target and decides what each button does. target is cast to
 * Participant, Ticket or Member without checks, so the caller must set it to the type matching
 * resultType. The proceed button saves a pending bib assignment for BibNumber results and then
 * resumes the scanner; the name button resumes it only for BibNumber.
 */
package app.checkin.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sysatia.refoundation.MemberInfoActivity;
import com.sysatia.refoundation.OrderInfoActivity;
import com.sysatia.refoundation.ParticipantInfoActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.re_check_in_app_2.R;

import app.participant.sync.Member;
import app.participant.sync.Participant;
import app.participant.sync.Ticket;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanResultDialog {
    public Context context;
    /**
     * Bib written when the BibNumber Yes button is pressed; callers set it before showResult, as
     * BibNumberController.assignBib does.
     */
    public int bibNumber = -1;
    public Dialog dialog;
    public Object target;
    /**
     * May be null, as when BibNumberController creates the dialog; each resume call sits in a try
     * whose general catch only logs.
     */
    public DecoratedBarcodeView scanner;

    public ScanResultDialog(Context context, DecoratedBarcodeView scanner){
        this.context = context;
        this.dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses do not close it; the button handlers dismiss it.
        dialog.setCancelable(false);
        this.scanner = scanner;
    }

    public void showResult(String text, int id, int status, String resultType){
        // SeasonPass uses the layout with a photo; every other type uses the plain one. The
        // content view is replaced on each call, so the views and listeners below are fresh for
        // this result.
        if ("SeasonPass".equals(resultType)){
            this.dialog.setContentView(R.layout.dialog_camera_with_photo);
        }else{
            this.dialog.setContentView(R.layout.dialog_camera);
        }
        // Both layouts are expected to provide these ids, since the code below uses the views
        // without null checks.
        View layout = this.dialog.findViewById(R.id.dialog_background);
        TextView textDialog = (TextView) this.dialog.findViewById(R.id.text_dialog);
        Button nameTextView = this.dialog.findViewById(R.id.dialog_name_btn);
        Button proceedTextView = this.dialog.findViewById(R.id.dialog_proceed_btn);

        switch (status){
            // Status 0 is green success: the name button shows text, and the body comes from
            // target for ParticipantWithQuestions (HTML answers) or Ticket, else a fixed message.
            case 0:
                nameTextView.setBackgroundTintList(this.context.getColorStateList(R.color.greenDialog));
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.greenDialog));
                nameTextView.setText(text);
                CharSequence charSequence;
                switch (resultType){
                    case "ParticipantWithQuestions":
                        charSequence = Html.fromHtml(
                                ((Participant) this.target).getAnswers(),
                                Html.FROM_HTML_MODE_COMPACT
                        );
                        break;
                    case "Ticket":
                        charSequence = ((Ticket) this.target).getTicketInformation();
                        break;
                    default:
                        charSequence = "Checked In Successful";
                }
                textDialog.setText(charSequence);
                this.playSound("CheckIn");
                break;
            // Status 1 uses the yellow tints and a fixed background color, with body text chosen
            // from resultType in the same way as status 0, plus a Membership case.
            case 1:
                nameTextView.setBackgroundTintList(this.context.getColorStateList(R.color.yellowDialog));
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.yellowDialog));
                layout.setBackgroundColor(Color.parseColor("#CCEA9707"));
                nameTextView.setText(text);
                CharSequence responseText;
                switch (resultType){
                    case "ParticipantWithQuestions":
                        responseText = Html.fromHtml(((Participant) this.target).getAnswers(), Html.FROM_HTML_MODE_COMPACT);
                        break;
                    case "Ticket":
                        responseText = ((Ticket) this.target).getTicketInformation();
                        break;
                    case "Membership":
                        Member member = (Member) this.target;
                        DateFormat simple = new SimpleDateFormat("MM-dd-yyyy");
                        // expiration date is stored in seconds
                        Date result = new Date(member.getExpirationDate() * 1000L);
                        responseText = "Membership has expired on " + simple.format(result);
                        break;
                    default:
                        responseText = "Checked Out";
                }
                textDialog.setText(responseText);
                this.playSound("CheckOut");
                break;
            // Statuses 2, 4, 6, 9 and the default ignore the text passed in, hide the name button
            // and show a fixed red message.
            case 2:
                text = "Ticket is not found or previously used!";
                textDialog.setText(text);
                nameTextView.setVisibility(View.GONE);
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                layout.setBackgroundColor(this.context.getColor(R.color.redDialogBackground));
                this.playSound("NotFound");
                break;
            // Status 3 reads the name from target as a Participant and shows text as the body;
            // assignBib uses it after a completed bib save.
            case 3:
                nameTextView.setText(((Participant) this.target).getName());
                nameTextView.setBackgroundTintList(this.context.getColorStateList(R.color.greenDialog));
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.greenDialog));
                textDialog.setText(text);
                this.playSound("CheckIn");
                break;
            case 4:
                text = "Scan a member first.";
                textDialog.setText(text);
                nameTextView.setVisibility(View.GONE);
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                layout.setBackgroundColor(this.context.getColor(R.color.redDialogBackground));
                this.playSound("NotFound");
                break;
            case 6:
                text = "Ticket is previously used!";
                textDialog.setText(text);
                nameTextView.setVisibility(View.GONE);
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                layout.setBackgroundColor(this.context.getColor(R.color.redDialogBackground));
                this.playSound("NotFound");
                break;
            // Status 8 is a Yes/No prompt: the name button becomes No, the proceed button Yes, and
            // text is the question.
            case 8:
                textDialog.setText(text);
                nameTextView.setText("No");
                nameTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.greenDialog));
                proceedTextView.setText("Yes");
                layout.setBackgroundColor(Color.parseColor("#CCEA9707"));
                this.playSound("CheckOut");
                break;
            case 9:
                text = "Connection error. \nPlease check your Internet and try again.";
                textDialog.setText(text);
                nameTextView.setVisibility(View.GONE);
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                layout.setBackgroundColor(this.context.getColor(R.color.redDialogBackground));
                this.playSound("NotFound");
                break;
            // Any other status, including 5 and 7, shows the invalid QR code message.
            default:
                text = "Invalid QR code";
                textDialog.setText(text);
                nameTextView.setVisibility(View.GONE);
                proceedTextView.setBackgroundTintList(this.context.getColorStateList(R.color.redDialog));
                layout.setBackgroundColor(this.context.getColor(R.color.redDialogBackground));
                this.playSound("NotFound");
        }

        // Dismisses, then maps resultType to an action: Participant, Ticket and Membership open a
        // details screen with id as the extra, BibNumber resumes scanning, and other types only
        // close.
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                int action;
                switch (resultType){
                    case "Participant":
                        action = 1;
                        break;
                    case "Ticket":
                        action = 2;
                        break;
                    case "Membership":
                        action = 3;
                        break;
                    case "BibNumber":
                        action = 0;
                        break;
                    default:
                        action = -1;
                }
                Intent intent;
                switch (action){
                    case 0:
                        dialog.dismiss();
                        try {
                            scanner.resume();
                        } catch (SecurityException ignored) {
                        } catch (Exception e) {
                            Log.d("DialogScan", "Non camera call");
                        }
                        break;
                    case 1:
                        intent = new Intent(
                                view.getContext(),
                                ParticipantInfoActivity.class
                        );
                        intent.putExtra(
                                "participantID",
                                id
                        );
                        view.getContext().startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(
                                view.getContext(),
                                OrderInfoActivity.class
                        );
                        intent.putExtra(
                                "orderID",
                                id
                        );
                        view.getContext().startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(
                                view.getContext(),
                                MemberInfoActivity.class
                        );
                        intent.putExtra(
                                "memberID",
                                id
                        );
                        view.getContext().startActivity(intent);
                        break;
                }

            }
        });
        // For BibNumber, confirms the prompt by saving bibNumber and check-in on target in Realm,
        // then pushing both through the participant's update calls; other types only close. Either
        // way it then tries to resume the scanner.
        proceedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (resultType){
                    case "BibNumber":
                        Log.d("DialogScan", "bib number: "+bibNumber);
                        // The Realm instance is closed by try-with-resources before the update
                        // calls below run.
                        try (Realm realm = Realm.getDefaultInstance()){
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    ((Participant) target).setBibNumber(bibNumber);
                                    ((Participant) target).setCheckedIn(1);
                                }
                            });
                        }
                        ((Participant) target).updateBib(view.getContext(), bibNumber);
                        ((Participant) target).updateCheckIn(view.getContext());
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                }
                try {
                    scanner.resume();
                } catch (SecurityException ignored) {
                } catch (Exception e) {
                    Log.d("DialogScan", "Non camera call");
                }
            }
        });

        this.dialog.show();
    }

    /**
     * Creates a player for the requested sound; each player releases itself when playback ends.
     */
    public final void playSound(String type){
        MediaPlayer player = new MediaPlayer();
        MediaPlayer idle = player;
        switch (type){
            case "CheckIn":
                player = MediaPlayer.create(this.context, R.raw.check_in);
                break;
            case "CheckOut":
                player = MediaPlayer.create(this.context, R.raw.check_out);
                break;
            case "NotFound":
                player = MediaPlayer.create(this.context, R.raw.invalid);
                break;
        }
        // The placeholder is released only when one of the three types replaced it.
        if (player != idle) {
            idle.release();
        }
        player.setVolume(10.0f, 10.0f);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
