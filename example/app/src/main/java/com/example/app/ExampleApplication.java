/*
 * Application subclass whose startup only runs the platform's default onCreate behaviour.
 */
package com.example.app;

import android.app.Application;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
