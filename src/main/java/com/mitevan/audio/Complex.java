package com.mitevan.audio;

/**
 * A complex number, one FFT input or output value.
 */
public class Complex {

    public float re;
    public float im;

    public Complex(float re, float im) {
        this.re = re;
        this.im = im;
    }
}
