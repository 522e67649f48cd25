package com.mitevan.screen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain started service for screen media; it binds nothing.
 */
public class MediaService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
