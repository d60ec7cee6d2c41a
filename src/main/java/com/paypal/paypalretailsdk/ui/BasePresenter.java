package com.paypal.paypalretailsdk.ui;

/**
 * Marks the presenter half of a reader-connection screen (its fragment).
 */
public interface BasePresenter {
}
