package com.mitevan.simplevideo;

import java.io.File;

/**
 * Records the car video into files/<videoName>, the name the page gave, where webCarVideoLength
 * and webCarVideoFrame read it.
 */
public class CarVideoActivity extends BasicVideoActivity {

    @Override
    protected File outputFile() {
        return new File(getFilesDir(), getIntent().getStringExtra("videoName"));
    }
}
