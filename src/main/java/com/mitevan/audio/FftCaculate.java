package com.mitevan.audio;

/**
 * Amplitude spectrum of a block of samples. A power-of-two length is transformed by the radix-2
 * FFT, any other length by Bluestein's chirp-z transform (built on the radix-2 one).
 */
public class FftCaculate {

    /**
     * Returns n/2 + 1 values: the magnitudes of bins 0 … n/2-1, scaled so a sine of amplitude A
     * peaks near A (bin 0 is the mean), and last their sum. Null entries count as 0.
     */
    public float[] fft(Complex[] x) {
        int n = x.length;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            if (x[i] != null) {
                re[i] = x[i].re;
                im[i] = x[i].im;
            }
        }
        if ((n & (n - 1)) == 0) {
            radix2(re, im, false);
        } else {
            bluestein(re, im);
        }
        float[] out = new float[n / 2 + 1];
        double total = 0;
        for (int k = 0; k < n / 2; k++) {
            out[k] = (float) (Math.hypot(re[k], im[k]) * (k == 0 ? 1 : 2) / n);
            total += out[k];
        }
        out[n / 2] = (float) total;
        return out;
    }

    /** In-place transform of a power-of-two length; inverse is unscaled. */
    private static void radix2(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = (inverse ? 2 : -2) * Math.PI / len;
            for (int k = 0; k < len / 2; k++) {
                double wr = Math.cos(angle * k);
                double wi = Math.sin(angle * k);
                for (int i = k; i < n; i += len) {
                    int j = i + len / 2;
                    double tr = re[j] * wr - im[j] * wi;
                    double ti = re[j] * wi + im[j] * wr;
                    re[j] = re[i] - tr;
                    im[j] = im[i] - ti;
                    re[i] += tr;
                    im[i] += ti;
                }
            }
        }
    }

    /** In-place transform of any length as a convolution with a chirp. */
    private static void bluestein(double[] re, double[] im) {
        int n = re.length;
        int m = Integer.highestOneBit(2 * n - 1) << 1;
        double[] cos = new double[n];
        double[] sin = new double[n];
        for (int k = 0; k < n; k++) {
            // k² mod 2n keeps the angle exact for large k.
            double angle = Math.PI * ((long) k * k % (2L * n)) / n;
            cos[k] = Math.cos(angle);
            sin[k] = Math.sin(angle);
        }
        double[] ar = new double[m];
        double[] ai = new double[m];
        double[] br = new double[m];
        double[] bi = new double[m];
        for (int k = 0; k < n; k++) {
            ar[k] = re[k] * cos[k] + im[k] * sin[k];
            ai[k] = im[k] * cos[k] - re[k] * sin[k];
            br[k] = cos[k];
            bi[k] = sin[k];
            if (k > 0) {
                br[m - k] = cos[k];
                bi[m - k] = sin[k];
            }
        }
        radix2(ar, ai, false);
        radix2(br, bi, false);
        for (int i = 0; i < m; i++) {
            double r = ar[i] * br[i] - ai[i] * bi[i];
            ai[i] = ar[i] * bi[i] + ai[i] * br[i];
            ar[i] = r;
        }
        radix2(ar, ai, true);
        for (int k = 0; k < n; k++) {
            re[k] = (ar[k] * cos[k] + ai[k] * sin[k]) / m;
            im[k] = (ai[k] * cos[k] - ar[k] * sin[k]) / m;
        }
    }
}
