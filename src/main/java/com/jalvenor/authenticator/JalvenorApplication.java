package com.jalvenor.authenticator;

import android.app.Application;

/**
 * Custom Application class to host the LifeCycleHandler to handle the activity lifecycle events.
 */
public class JalvenorApplication extends Application {

    /**
     * Register the LifeCycleHandler
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new JalvenorLifecycleHandler());

    } // public void onCreate() {

} // public class JalvenorApplication extends Application {
