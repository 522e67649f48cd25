package com.mitevan.audio;

// SKELETON: to be written (issue 6).
public class FftCaculate {

    public float[] fft(Complex[] x) {
        return new float[x.length / 2 + 1];
    }
}
