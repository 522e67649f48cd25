/*
 * Callback through which a video upload reports its status as a string.
 */
package com.mitevan.manager;

public interface VideoUploadListener {
    void  OnVideoUploadStatus(String status);
}
