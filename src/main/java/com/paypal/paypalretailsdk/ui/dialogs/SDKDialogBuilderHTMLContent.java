/*
 * Builds a non-cancelable alert whose body is HTML text with clickable links, plus close and
 * positive buttons wired directly to listeners. setView(Context) must be called before setMessage
 * or either listener setter, because it inflates the layout and finds the text view and buttons
 * they use. The context must be an Activity, since its window supplies the size.
 */
package com.paypal.paypalretailsdk.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.paypal.paypalretailsdk.R;

public class SDKDialogBuilderHTMLContent extends RetailAlertBuilder  {


    public TextView htmlContent;
    public Button closeButton;
    public Button positiveButton;
    public SDKDialogBuilderHTMLContent(Context context, int themeId) {
        super( context, themeId);
        setCancelable(false);
    }

    public void setCloseButtonListener(DialogInterface.OnClickListener listener) {
        // Listeners get a null dialog and which = BUTTON_NEGATIVE for close or BUTTON_POSITIVE for
        // positive, so they must not use the dialog argument.
        closeButton.setOnClickListener( view -> listener.onClick( null, DialogInterface.BUTTON_NEGATIVE ));
    }

    public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        positiveButton.setOnClickListener( view -> listener.onClick( null, DialogInterface.BUTTON_POSITIVE ));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        // The message is parsed as HTML in compact mode, and the link movement method makes its
        // links respond to taps; a null message throws.
        htmlContent.setText( Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_COMPACT) );
        htmlContent.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }



    public void setView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.retail_sdk_alert_dialog_html_content, null);
        // minimum size: 95% of the visible height, full visible width
        Rect displayRectangle = new Rect();
        Window window = ((Activity)context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        ConstraintLayout layout = view.findViewById(R.id.sdk_html_content_dialog );
        // Example: a visible frame 2000 px high gives a minimum height of (int)(2000 * 0.95f) =
        // 1900.
        layout.setMinHeight((int)(displayRectangle.height() * 0.95f));
        layout.setMinWidth((int)(displayRectangle.width())) ;
        closeButton = view.findViewById( R.id.closeButton );
        htmlContent = view.findViewById( R.id.textView);
        positiveButton = view.findViewById( R.id.button );
        // Hands the inflated view to AlertDialog.Builder.setView(View), after it has been stored
        // in view for getView.
        setView(view);
    }

}
