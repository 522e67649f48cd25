package com.mitevan.skylabpro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A page (webChangeOrientation) shown in the orientation given as "oreint": "landscape" or
 * portrait.
 */
public class HomeWorkActivity extends WebPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation("landscape".equals(getIntent().getStringExtra("oreint"))
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
