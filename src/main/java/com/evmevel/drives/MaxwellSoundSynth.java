/*
 * Generates a mono engine sound one sample at a time: throttle sets a target that level follows at
 * a fixed ramp, shape sets tone and rumble targets that glide 0.1% per sample, and next mixes the
 * rocket or sci-fi voice, removes its DC offset and soft-clips it. render packs next() into 16-bit
 * PCM. Noise comes from a seeded 64-bit generator, so equal entropy with the same calls repeats
 * the same sound. The static helpers map drive size and throttle to gain, fade distance and level.
 */
package com.evmevel.drives;

/**
 * Procedural Maxwell Drive engine voice.
 */
public final class MaxwellSoundSynth {
    public static final int OFF = 0;
    public static final int ROCKET = 1;
    public static final int SCIFI = 2;
    public static final int VARIANTS = 3;
    public static final int DEFAULT_TONE = 8;
    public static final int DEFAULT_RUMBLE = 8;
    public static final int DEFAULT_VOLUME = 10;

    /**
     * Sample rate in Hz; every phase increment and filter coefficient assumes it.
     */
    public static final float RATE = 22_050f;
    private static final String[] LABELS = {"Off", "Rocket", "Sci-Fi"};
    private final int variant;
    private final double size;
    private double tone = 0.5;
    private double rumble = 0.5;
    private double target;
    private double level;
    private long seed;

    // rocket: a two-pole filtered noise roar plus a slow rumble and flutter mass
    private double lpRoar, lpRoar2, lpRoarSlow;
    private double lpRumble, lpRumble2;
    private double lpWhoosh, lpWhoosh2, crackle;
    private double hp, dc;
    private double phaseA, phaseB, phaseC, phaseSub, phaseFlutter, phaseWobble;
    private static final double CYCLE = Math.PI * 2.0;
    private static final double DC = coefficient(12.0);
    private static final double BASS = coefficient(115.0);
    private double roarFilter, airFilter, pitch;
    private double requestedTone = 0.5;
    private double requestedRumble = 0.5;

    public MaxwellSoundSynth(int variant, int sizeChoice, long entropy) {
        this.variant = variant;
        this.seed = entropy ^ 0x5DEECE66DL;
        // Maps size choice 3..9 onto 0..1, clamped: 6 gives 0.5.
        this.size = Math.max(0, Math.min(1, (sizeChoice - 3) / 6.0));
        tune();
    }

    public static String label(int variant) {
        // Out-of-range variants are labelled as Rocket.
        return LABELS[variant >= OFF && variant < VARIANTS ? variant : ROCKET];
    }

    /** Clamps 0..15 tone and rumble settings into targets that the renderer approaches smoothly. */
    public void shape(int toneLevel, int rumbleLevel) {
        requestedTone = Math.max(0, Math.min(15, toneLevel)) / 15.0;
        requestedRumble = Math.max(0, Math.min(15, rumbleLevel)) / 15.0;
    }

    private void tune() {
        // Tone raises and size lowers the voice: tone 0 at the smallest size gives 66 Hz, tone 1
        // about 207 Hz, and the largest size takes 22% off.
        pitch = 66.0 * Math.pow(2.0, 1.65 * tone) * (1.0 - 0.22 * size);
        roarFilter = coefficient(330.0 * Math.pow(2.0, 3.45 * tone) * (1.0 - 0.27 * size));
        airFilter = coefficient(260.0 + tone * 1_000.0);
    }

    /** 0.0..1.0 analog throttle. Full ignition takes about half a second, full cooldown about one second. */
    public void throttle(double value) {
        target = Math.max(0, Math.min(1, value));
    }

    public double level() {
        return level;
    }

    public boolean silent() {
        return target == 0 && level < 0.001;
    }

    /** Writes 16-bit little-endian mono PCM samples. */
    public void render(byte[] out) {
        for (int i = 0; i + 1 < out.length; i += 2) {
            // next() stays within ±0.94, so the scaled value fits a short; the low byte is written
            // first.
            int value = (int) Math.round(next() * Short.MAX_VALUE);
            out[i] = (byte) value;
            out[i + 1] = (byte) (value >> 8);
        }
    }

    public double next() {
        // Rising moves level by 2/22050 per sample, 0 to 1 in 11,025 samples (half a second);
        // falling uses 1/24255, about 1.1 seconds.
        double rate = target > level ? 2.0 / RATE : 1.0 / 24255.0;
        level += Math.max(-rate, Math.min(rate, target - level));
        if (level <= 0) {
            return 0;
        }
        // Filters are retuned only while tone is still gliding toward the request.
        if (Math.abs(requestedTone - tone) > 1e-5) {
            tone += 0.001 * (requestedTone - tone);
            tune();
        }
        rumble += 0.001 * (requestedRumble - rumble);
        double sample = variant == SCIFI ? scifi() : variant == ROCKET ? rocket() : 0;
        // dc follows the signal through a 12 Hz one-pole filter and is subtracted to remove
        // offset; loudness scales with the square root of level before tanh soft-clipping.
        dc += DC * (sample - dc);
        return Math.tanh((sample - dc) * Math.sqrt(level) * 1.75) * 0.94;
    }

    private double rocket() {
        double white = noise();
        lpRoar += roarFilter * (white - lpRoar);
        lpRoar2 += roarFilter * (lpRoar - lpRoar2);
        lpRoarSlow += BASS * (lpRoar2 - lpRoarSlow);
        // Subtracting the 115 Hz slow copy leaves the band above the bass, then boosts it.
        double roar = (lpRoar2 - lpRoarSlow) * 3.7;
        lpRumble += BASS * (noise() - lpRumble);
        lpRumble2 += BASS * (lpRumble - lpRumble2);
        phaseSub = wrap(phaseSub + (49.0 + 21.0 * level - 11.0 * size) / RATE);
        phaseFlutter = wrap(phaseFlutter + (8.0 + 3.0 * level) / RATE);
        double mass = 9.0 * lpRumble2
                + 0.34 * Math.sin(CYCLE * phaseSub) + 0.24 * Math.sin(2.0 * CYCLE * phaseSub);
        mass *= 1.0 + 0.32 * Math.sin(CYCLE * phaseFlutter);
        // Crackle kicks occur with probability 0.0015 per sample at full level and decay by 6%
        // each sample.
        if (uniform() < 0.0015 * level) {
            crackle += noise();
        }
        crackle *= 0.94;
        return roar * (0.84 + 0.34 * level) + rumble * mass + 0.17 * crackle;
    }

    private double scifi() {
        double base = pitch * (0.94 + 0.06 * level);
        phaseA = wrap(phaseA + base / RATE);
        phaseB = wrap(phaseB + (base * 2.0 + 0.42) / RATE);
        phaseC = wrap(phaseC + (base * 3.0 - 0.31) / RATE);
        phaseSub = wrap(phaseSub + 0.5 * base / RATE);
        phaseWobble = wrap(phaseWobble + 0.23 / RATE);
        double wobble = Math.sin(CYCLE * phaseWobble);
        double bright = 0.41 * Math.sin(CYCLE * phaseA)
                + (0.17 + 0.15 * tone) * Math.sin(CYCLE * phaseB)
                + (0.07 + 0.12 * tone) * Math.sin(CYCLE * phaseC)
                + 0.1 * Math.sin(2.0 * CYCLE * phaseA);
        lpWhoosh += airFilter * (noise() - lpWhoosh);
        lpWhoosh2 += airFilter * (lpWhoosh - lpWhoosh2);
        double sub = 0.77 * Math.sin(CYCLE * phaseSub) + 0.19 * Math.sin(3.0 * CYCLE * phaseSub);
        return bright * (1.0 + 0.07 * wobble)
                + rumble * sub * (0.91 + 0.09 * wobble) + 0.28 * lpWhoosh2;
    }

    /**
     * One-pole smoothing coefficient 1 - exp(-2π·fc/RATE), with the cutoff floored at 1 Hz.
     */
    private static double coefficient(double cutoff) {
        return 1.0 - Math.exp(-CYCLE * Math.max(1, cutoff) / RATE);
    }

    private static double wrap(double phase) {
        return phase - Math.floor(phase);
    }

    private double uniform() {
        // 64-bit linear congruential step; the top 53 bits divided by 2^53 give a value in [0, 1).
        seed = seed * 6364136223846793005L + 1442695040888963407L;
        return (seed >>> 11 & 0x1FFFFFFFFFFFFFL) / 9007199254740992.0;
    }

    private double noise() {
        return uniform() * 2.0 - 1.0;
    }

    /** Loudness gain that rises linearly with the drive width. */
    public static double sizeGain(int size) {
        // Width 3 gives 0.975 and width 9 gives 1.185.
        return 0.87 + 0.035 * size;
    }

    /** Fade distance that grows by ten blocks per width step. */
    public static double fadeDistance(int size) {
        // Width 3 fades over 54 blocks.
        return 24 + 10 * size;
    }

    /**
     * Throttle 15 gives 1.0 and throttle 7 about 0.47.
     */
    public static double engineLevel(int throttle, boolean fueled, boolean redstone) {
        // Without throttle, a fueled drive that is not under redstone control keeps a low idle level.
        return throttle > 0 ? throttle / 15.0 : (fueled && !redstone ? 0.32 : 0);
    }
}
