package com.cyverix;

import java.util.Random;

/** Seeded 2D gradient noise with fractal sums. */
public final class Noise {
    // eight unit-ish gradient directions
    private static final double[][] GRAD = {{1,1},{-1,1},{1,-1},{-1,-1},{1,0},{-1,0},{0,1},{0,-1}};
    /** Permutation of 0..255, stored twice so lookups never wrap. */
    private final int[] perm = new int[512];

    public Noise(long seed) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        Random r = new Random(seed);
        for (int i = 255; i > 0; i--) { int j = r.nextInt(i + 1); int t = p[i]; p[i] = p[j]; p[j] = t; }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    private double dot(int hash, double x, double y) { double[] g = GRAD[hash & 7]; return g[0] * x + g[1] * y; }

    /** Continuous noise, about -1..1. */
    public double noise2(double x, double y) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        double xf = x - xi, yf = y - yi;
        int X = xi & 255, Y = yi & 255;
        double n00 = dot(perm[perm[X] + Y], xf, yf);
        double n10 = dot(perm[perm[X + 1] + Y], xf - 1, yf);
        double n01 = dot(perm[perm[X] + Y + 1], xf, yf - 1);
        double n11 = dot(perm[perm[X + 1] + Y + 1], xf - 1, yf - 1);
        double u = fade(xf), v = fade(yf);
        double a = n00 + u * (n10 - n00), b = n01 + u * (n11 - n01);
        return a + v * (b - a);
    }

    /** Sum of octaves; each one scales frequency by lacunarity and amplitude by gain. */
    public double fbm(double x, double y, int octaves, double lacunarity, double gain) {
        double sum = 0, amp = 1, freq = 1;
        for (int i = 0; i < octaves; i++) {
            sum += amp * noise2(x * freq, y * freq);
            freq *= lacunarity; amp *= gain;
        }
        return sum;
    }
}
