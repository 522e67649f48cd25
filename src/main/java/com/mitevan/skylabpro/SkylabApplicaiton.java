package com.mitevan.skylabpro;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. appContext is set before any activity starts, so the singletons
 * (SensorManager, MediaUtils) and the receivers can use it.
 */
public class SkylabApplicaiton extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
