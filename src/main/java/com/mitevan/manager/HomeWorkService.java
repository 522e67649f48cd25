package com.mitevan.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service MainActivity starts with the app; it binds nothing and does no work of its own.
 */
public class HomeWorkService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
