/*
 * Checks FftCaculate.fft on inputs of power-of-two, even and odd length. A phase-shifted sine at
 * bin k must come out as its amplitude at k and near zero at every other bin below n/2. One extra
 * last entry must equal the sum of those bins, and null entries must act as zeros.
 */
package com.mitevan.audio;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FftCaculateTest {

    /** A sine on bin k of n samples peaks at its amplitude there, ~0 elsewhere; last = sum. */
    private static void checkSine(int n, int k, double amplitude) {
        Complex[] x = new Complex[n];
        for (int i = 0; i < n; i++) {
            x[i] = new Complex((float) (amplitude * Math.sin(2 * Math.PI * k * i / n + 0.3)), 0);
        }
        float[] out = new FftCaculate().fft(x);
        assertEquals(n / 2 + 1, out.length);
        double sum = 0;
        for (int i = 0; i < n / 2; i++) {
            assertEquals("n=" + n + " bin " + i, i == k ? amplitude : 0, out[i], 1e-3);
            sum += out[i];
        }
        assertEquals(sum, out[n / 2], 1e-3);
    }

    @Test
    public void spectrumOfAnyLength() {
        checkSine(4096, 205, 0.5);
        checkSine(1000, 37, 0.8);
        // 4095 is odd, so n / 2 is 2047: bins 0 to 2046 are checked and the sum sits at index
        // 2047.
        checkSine(4095, 1, 1.0);

        // bin 0 is the mean; entries left null count as zeros
        Complex[] withNulls = new Complex[12];
        Complex[] withZeros = new Complex[12];
        for (int i = 0; i < 12; i++) {
            withNulls[i] = i < 6 ? new Complex(0.25f, 0) : null;
            withZeros[i] = new Complex(i < 6 ? 0.25f : 0, 0);
        }
        float[] out = new FftCaculate().fft(withNulls);
        // Six of twelve samples at 0.25 give a mean of 0.125.
        assertEquals(0.125, out[0], 1e-6);
        assertArrayEquals(new FftCaculate().fft(withZeros), out, 1e-6f);
    }
}
