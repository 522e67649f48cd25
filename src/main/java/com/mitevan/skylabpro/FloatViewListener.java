package com.mitevan.skylabpro;

/**
 * Told the path of each recording the float view finishes.
 */
public interface FloatViewListener {

    void onVideoFinishListener(String path);
}
