package com.mitevan.util;

/**
 * Holds the drawing modes of the annotation view.
 */
public class BiaozhuImageView {

    public enum Mode {
        DRAW,
        ERASER
    }
}
