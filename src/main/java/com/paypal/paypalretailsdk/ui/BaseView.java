package com.paypal.paypalretailsdk.ui;

/**
 * The view half of a reader-connection screen, driven by its presenter.
 */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
