package com.mitevan.skylabpro;

import android.os.Bundle;

import com.mitevan.manager.ExpandRemoteListener;
import com.mitevan.manager.SensorManager;

/**
 * The sub page (webOpenSubThreadWeb). While it is open, MainActivity points it at a new page
 * through SensorManager's ExpandRemoteListener instead of opening another.
 */
public class ExpandActivity extends WebPageActivity implements ExpandRemoteListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SensorManager.getInstance().setExpandListener(this);
    }

    @Override
    protected void onDestroy() {
        if (SensorManager.getInstance().getExpandRemoteListener() == this) {
            SensorManager.getInstance().setExpandListener(null);
        }
        super.onDestroy();
    }

    /** May be called off the main thread (the page's bridge thread). */
    @Override
    public void OnRefreshWeb(String url) {
        webView.post(() -> webView.loadUrl(url));
    }
}
