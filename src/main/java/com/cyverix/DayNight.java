package com.cyverix;

/**
 * Day/night cycle: sky colour, fog colour, ambient light and an in-world clock.
 */
public final class DayNight {
    /**
     * With 1200 s, one in-game hour lasts 50 s.
     */
    public double cycle = 1200;                 // seconds per full cycle
    public double time;                          // total elapsed seconds since start

    /**
     * Example: startFrac 0.25 gives time 300, which the clock shows as 12:00.
     */
    public DayNight(double startFrac) { this.time = startFrac * cycle; }

    public void update(double dt) { time += dt; }

    /** 0..1 position within the day cycle; 0 shows as 06:00 on the clock. */
    public double frac() { return (time % cycle) / cycle; }

    /**
     * Days are numbered from 1. Example: time 1250 is day 2.
     */
    public int dayNumber() { return (int)(time / cycle) + 1; }

    // ---- phases ----
    // 0.00-0.50 DAY  0.50-0.575 DUSK  0.575-0.925 NIGHT  0.925-1.00 DAWN
    static final double DAY = 0.50, DUSK = 0.575, NIGHT = 0.925;

    /**
     * Phases: 0 to 0.50 day, 0.50 to 0.575 dusk, 0.575 to 0.925 night, 0.925 to 1 dawn.
     */
    private static final float[] C_DAY = {0.56f,0.78f,0.94f};
    private static final float[] C_DUSK = {0.91f,0.56f,0.33f};
    private static final float[] C_NIGHT = {0.04f,0.06f,0.14f};
    private static final float[] C_DAWN = {0.86f,0.62f,0.55f};

    private static float[] lerp(float[] a, float[] b, double t) {
        return new float[]{(float)(a[0]+(b[0]-a[0])*t), (float)(a[1]+(b[1]-a[1])*t), (float)(a[2]+(b[2]-a[2])*t)};
    }

    public float[] skyColor() {
        double f = frac();
        if (f < DAY) return C_DAY.clone();
        if (f < DUSK) return lerp(C_DAY, C_DUSK, (f - DAY) / (DUSK - DAY));
        if (f < NIGHT) { double m = (f - DUSK) / (NIGHT - DUSK);
                         // The sky reaches full night colour halfway through the night phase (210
                         // s) and holds it until dawn.
                         return m < 0.5 ? lerp(C_DUSK, C_NIGHT, m * 2) : C_NIGHT.clone(); }
        return lerp(C_NIGHT, C_DAWN, (f - NIGHT) / (1 - NIGHT));
    }

    public float[] fogColor() {
        float[] s = skyColor();
        // Fog is a little brighter than the sky, with blue boosted most, and each channel is
        // capped at 1.
        return new float[]{Math.min(1, s[0]*1.05f), Math.min(1, s[1]*1.05f), Math.min(1, s[2]*1.10f)};
    }

    /** 1 = full sun, down to 0.22 at night. */
    public float skyLight() {
        double f = frac();
        if (f < DAY) return 1.0f;
        // Light is continuous across phases: 1.0, then 0.45 at the end of dusk, then 0.22 halfway
        // through night, then back to 1.0 at the end of dawn.
        if (f < DUSK) return (float)(1.0 - 0.55 * ((f - DAY)/(DUSK-DAY)));
        if (f < NIGHT) { double m = (f - DUSK)/(NIGHT-DUSK); return (float)(0.45 - 0.23*Math.min(1, m*2)); }
        return (float)(0.22 + (1.0 - 0.22) * ((f - NIGHT)/(1-NIGHT)));
    }

    /**
     * Stays true 0.02 into dawn (24 s), so it differs from phaseName around that boundary.
     */
    public boolean isNight() { double f = frac(); return f >= DUSK && f < NIGHT + 0.02; }

    public String phaseName() {
        double f = frac();
        if (f < DAY) return "Day";
        if (f < DUSK) return "Dusk";
        if (f < NIGHT) return "Night";
        return "Dawn";
    }

    /** In-world clock string "HH:MM"; the cycle starts at 06:00. */
    public String clockString() {
        // frac 0 shows as 06:00, 0.5 (start of dusk) as 18:00, and 0.75 as 00:00.
        double h24 = (6 + frac() * 24) % 24;
        int h = (int)h24, m = (int)((h24 - h) * 60);
        return String.format("%02d:%02d", h, m);
    }
}
