package com.sysatia.refoundation;

import android.app.Application;

import io.realm.Realm;

/**
 * Opens Realm before any screen: every activity takes Realm.getDefaultInstance(), some of them in
 * field initialisers that run before onCreate.
 */
public class CheckInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
