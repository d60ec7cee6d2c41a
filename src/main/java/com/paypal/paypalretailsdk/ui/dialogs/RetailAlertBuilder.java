/*
 * Base alert dialog builder that holds the custom content view; view is null until a subclass
 * assigns it, and getView returns it.
 */
package com.paypal.paypalretailsdk.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public abstract class RetailAlertBuilder extends AlertDialog.Builder {


    public View view;

    public RetailAlertBuilder(Context context) {
        super(context);
    }

    public RetailAlertBuilder(Context context, int themeId) {
        super(context, themeId);
    }

    public View getView() { return view; }
}
