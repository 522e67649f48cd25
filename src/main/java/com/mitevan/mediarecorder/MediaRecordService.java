package com.mitevan.mediarecorder;

/**
 * A screen recording held by MainActivity; release() ends it. Nothing in the app creates one
 * yet, so there is nothing to release.
 */
public class MediaRecordService {

    public void release() {
    }
}
