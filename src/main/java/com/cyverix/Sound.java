/*
 * Synthesises short mono 16-bit PCM clips at 22050 Hz for every pair of block sound family and
 * event, plus three ambient chord pads, and uploads each clip to its own OpenAL buffer. The
 * constructor opens the default device and context, builds the buffers, then creates a pool of 16
 * effect sources and one music source. If the device or context is not obtained, or any step
 * throws, disabled is set, and play, updateMusic and dispose then return at once. play hands out
 * effect sources in rotation, while updateMusic must be called every frame with elapsed seconds to
 * schedule pads on the music source.
 */
package com.cyverix;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * Procedural sound. Every block family gets five synthesised impact shapes
 * (hit / break / place / step / pick-up) generated as PCM and uploaded to OpenAL.
 */
public final class Sound {

    /**
     * Ordinals form the minor index into buffers through idx.
     */
    public enum Ev { HIT, BREAK, PLACE, STEP, PICKUP }

    /**
     * Used both to turn durations in seconds into sample counts and as the rate passed to
     * alBufferData, so the two always agree.
     */
    private static final int RATE = 22050;

    /**
     * Native OpenAL handles; zero means the open or create call failed.
     */
    private long device, context;
    private boolean disabled = false;

    /** One OpenAL buffer per (block-sound, event). */
    private final int[] buffers = new int[Blocks.Sound.values().length * Ev.values().length];
    private int[] sfxSources;          // one pool of short sounds
    private int musicSource;           // long ambient bed
    /**
     * Buffers for ambient pad variants 0 to 2.
     */
    private final int[] pads = new int[3];
    /**
     * A fixed seed makes synthesis noise and pitch jitter repeat each run; the one generator is
     * shared by synthesis, play and updateMusic.
     */
    private final Random rng = new Random(1234);
    /**
     * Time on musicClock, in seconds, from which the next pad may start; the first is allowed
     * after 8 seconds.
     */
    private double nextMusic = 8.0;
    private double musicClock = 0;

    public Sound() {
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0) { disabled = true; return; }
            ALCCapabilities alcCaps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            // The context must be current before AL.createCapabilities and every later AL call.
            if (context == 0 || !ALC10.alcMakeContextCurrent(context)) {
                disabled = true; return;
            }
            AL.createCapabilities(alcCaps);

            // Buffers are filled before any source exists, so play never finds an empty slot.
            genBuffers();
            sfxSources = new int[16];
            for (int i = 0; i < sfxSources.length; i++) sfxSources[i] = AL10.alGenSources();
            musicSource = AL10.alGenSources();
            AL10.alSourcef(musicSource, AL10.AL_GAIN, 0.34f);
        } catch (Throwable t) {
            disabled = true;
        }
    }

    /**
     * Fills buffers in family-major order through idx, then the three pads.
     */
    private void genBuffers() {
        for (Blocks.Sound fam : Blocks.Sound.values()) {
            for (Ev ev : Ev.values()) {
                short[] pcm = synth(fam, ev);
                buffers[idx(fam, ev)] = mkBuffer(pcm);
            }
        }
        for (int i = 0; i < 3; i++) pads[i] = mkBuffer(ambientPad(i));
    }

    /**
     * Example: a family with ordinal 2 and BREAK (ordinal 1) maps to 2 * 5 + 1 = 11.
     */
    private static int idx(Blocks.Sound f, Ev e) { return f.ordinal() * Ev.values().length + e.ordinal(); }

    private int mkBuffer(short[] pcm) {
        int b = AL10.alGenBuffers();
        ByteBuffer bb = MemoryUtil.memAlloc(pcm.length * 2);
        for (short s : pcm) bb.putShort(s);
        // Sets the limit to the bytes written, so exactly two bytes per sample are uploaded.
        bb.flip();
        AL10.alBufferData(b, AL10.AL_FORMAT_MONO16, bb, RATE);
        // alBufferData copies the samples into the OpenAL buffer, so the native memory can be
        // freed straight away.
        MemoryUtil.memFree(bb);
        return b;
    }

    // -------------------------------------------------------------- synthesis

    private short[] synth(Blocks.Sound fam, Ev ev) {
        double dur;
        switch (ev) {
            case BREAK -> dur = 0.22;
            case PLACE -> dur = 0.14;
            case STEP  -> dur = 0.09;
            case PICKUP-> dur = 0.12;
            // HIT takes the default branch.
            default    -> dur = 0.09;
        }
        // Example: BREAK gives 22050 * 0.22 = 4851 samples.
        int n = (int) (RATE * dur);
        double[] s = new double[n];
        double amp = (ev == Ev.STEP) ? 0.28 : (ev == Ev.BREAK ? 0.7 : 0.5);

        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            // Exponential decay; BREAK decays at rate 18, so at 0.1 s it is about 0.165, while
            // every other event decays at rate 34.
            double env = Math.exp(-t * (ev == Ev.BREAK ? 18 : 34));
            double noise = (rng.nextDouble()*2-1);
            double v = 0;
            switch (fam) {
                case STONE, GRAVEL -> {
                    // lp feeds back from s[i-1], which holds the previous finished sample after
                    // envelope and amp, not the raw filter output.
                    v = lp(noise, i, s, 0.35);
                }
                case WOOD -> {
                    double knock = Math.sin(2*Math.PI*230*t)*0.6 + Math.sin(2*Math.PI*410*t)*0.3;
                    v = knock + noise*0.15;
                }
                case METAL -> {
                    v = Math.sin(2*Math.PI*720*t)*0.5 + Math.sin(2*Math.PI*1300*t)*0.35;
                }
                case GLASS -> {
                    double crystal = Math.sin(2*Math.PI*1600*t)*0.5 + Math.sin(2*Math.PI*2400*t)*0.3;
                    v = crystal + noise*0.2;
                }
                case SAND -> {
                    v = lp(noise, i, s, 0.15) * 0.9;
                    // Adds a second decay, so SAND fades at a combined rate of 44 for non-break
                    // events.
                    env *= Math.exp(-t * 10);
                }
                case GRASS -> {
                    double swish = lp(noise, i, s, 0.5);
                    v = swish*0.7 + Math.sin(2*Math.PI*180*t)*0.1;
                }
                case WOOL -> {
                    v = lp(noise, i, s, 0.08) * 0.9;
                    env *= Math.exp(-t * 6);
                }
                // Families without a case, such as NONE, get plain scaled noise.
                default -> v = noise*0.4;
            }
            // Place adds a soft "thud" transient, pick-up a bright ding.
            if (ev == Ev.PLACE) v = v*0.5 + Math.sin(2*Math.PI*120*t) * Math.exp(-t*40) * 0.8;
            // Replaces v outright, so every family sounds the same on pick-up: a chirp whose
            // frequency rises as 600 + 2800t, reaching 936 Hz at the 0.12 s end.
            if (ev == Ev.PICKUP) v = Math.sin(2*Math.PI*(600+1400*t)*t) * 0.5;

            s[i] = v * env * amp;
        }
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            // Clamps to [-1, 1]; scaling by 32000 keeps peaks below the 16-bit limit.
            double v = Math.max(-1, Math.min(1, s[i]));
            out[i] = (short) (v * 32000);
        }
        return out;
    }

    /** Simple one-pole low-pass over the last sample. */
    private double lp(double x, int i, double[] hist, double a) {
        // At the first sample there is no history, so the filter starts from 0.
        double prev = i > 0 ? hist[i-1] : 0;
        return prev + a * (x - prev);
    }

    /** A quiet, slowly-swelling pad in a warm key. */
    private short[] ambientPad(int variant) {
        // 3.2 seconds gives 70560 samples.
        int n = (int) (RATE * 3.2);
        double[] chordRoots = { 220, 262, 196 };
        double root = chordRoots[variant % chordRoots.length];
        // Ratios 1.25 and 1.5 give a major triad; for root 220 that is 220, 275 and 330 Hz.
        double[] freqs = { root, root*1.25, root*1.5 };
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            // Ramps up over the first 0.8 s and down over the last 0.9 s; at t = 0.4 the factor is
            // 0.5.
            double env = Math.min(t / 0.8, 1) * Math.min((3.2 - t) / 0.9, 1);
            double v = 0;
            // Three tones at 0.20 plus the sub at 0.10 peak at 0.7, so the clamp is rarely
            // reached.
            for (double f : freqs) v += Math.sin(2*Math.PI*f*t) * 0.20;
            v += Math.sin(2*Math.PI*freqs[0]*0.5*t) * 0.10; // sub
            out[i] = (short) (Math.max(-1, Math.min(1, v * env)) * 22000);
        }
        return out;
    }

    // ---------------------------------------------------------------- playback

    private int rr = 0; // round-robin source pick
    /**
     * Pitch is pitchBase scaled by a random factor in [0.92, 1.08), so repeated sounds vary
     * slightly.
     */
    public void play(Blocks.Sound fam, Ev ev, float pitchBase) {
        if (disabled || fam == Blocks.Sound.NONE) return;
        // Cycles through the 16 sources, so a 17th call reuses the source the first call used.
        int src = sfxSources[rr++ % sfxSources.length];
        float p = pitchBase * (0.92f + rng.nextFloat() * 0.16f);
        AL10.alSourcei(src, AL10.AL_BUFFER, buffers[idx(fam, ev)]);
        AL10.alSourcef(src, AL10.AL_PITCH, p);
        AL10.alSourcef(src, AL10.AL_GAIN, ev == Ev.STEP ? 0.4f : 0.85f);
        AL10.alSourcePlay(src);
    }

    /**
     * block indexes Blocks.SND, so it must be a valid block id.
     */
    public void playMaterial(int block, Ev ev) {
        Blocks.Sound fam = Blocks.SND[block];
        // Metal plays pitched up.
        float base = (fam == Blocks.Sound.METAL) ? 1.5f : 1.0f;
        play(fam, ev, base);
    }

    /** Starts an ambient pad every so often when none is playing. */
    public void updateMusic(double dt) {
        // musicClock only advances while sound works; once it passes nextMusic, the source state
        // is rechecked on every call until the source is idle.
        if (disabled) return;
        musicClock += dt;
        if (musicClock < nextMusic) return;
        int state = AL10.alGetSourcei(musicSource, AL10.AL_SOURCE_STATE);
        // An idle source gets a random pad at pitch 0.98 to 1.02, and the next start is set 40 to
        // 89 seconds later.
        if (state != AL10.AL_PLAYING) {
            AL10.alSourcei(musicSource, AL10.AL_BUFFER, pads[rng.nextInt(pads.length)]);
            AL10.alSourcef(musicSource, AL10.AL_PITCH, 0.98f + rng.nextFloat()*0.04f);
            AL10.alSourcePlay(musicSource);
            // Quiet gap before the next pad.
            nextMusic = musicClock + 40 + rng.nextInt(50);
        }
    }

    public void dispose() {
        if (disabled) return;
        try {
            // The context is released before it is destroyed, and the device is closed last.
            ALC10.alcMakeContextCurrent(0);
            if (context != 0) ALC10.alcDestroyContext(context);
            if (device != 0) ALC10.alcCloseDevice(device);
        } catch (Throwable ignored) {}
    }

    /**
     * False when setup failed, letting callers skip sound-dependent work.
     */
    public boolean enabled() { return !disabled; }
}
