package com.paypal.paypalretailsdk.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * The activity hosting the reader-connection screens: it swaps one presenter for another by name.
 */
public interface BaseController {
    void replacePresenter(String presenter, Bundle extras);

    void cleanUp();

    Drawable getDrawableFromText(String image);
}
