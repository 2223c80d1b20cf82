package com.evmevel.persistence;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Display routing by redstone state. Mode -1 is no routing (legacy data), 0 ignores redstone,
 * 1 switches between off (state 0) and on (state 3), and 2 follows the signal level in four
 * states. Each state may pick a texture, playback mode and speed; -1 leaves it to the display.
 */
public final class DisplayActivationData {
    public static final int STATES = 4;
    public static final DisplayActivationData LEGACY = new DisplayActivationData(-1, unset(), unset(), unset());

    public final int mode;
    private final int[] textures, playback, speeds;

    private DisplayActivationData(int mode, int[] textures, int[] playback, int[] speeds) {
        this.mode = mode;
        this.textures = textures;
        this.playback = playback;
        this.speeds = speeds;
    }

    private static int[] unset() {
        int[] values = new int[STATES];
        Arrays.fill(values, -1);
        return values;
    }

    public int texture(int state) {
        return state >= 0 && state < STATES ? textures[state] : -1;
    }

    public int playback(int state) {
        return state >= 0 && state < STATES ? playback[state] : -1;
    }

    public int speed(int state) {
        return state >= 0 && state < STATES ? speeds[state] : -1;
    }

    public int[] textures() {
        return textures.clone();
    }

    public int[] playback() {
        return playback.clone();
    }

    public int[] speeds() {
        return speeds.clone();
    }

    public static boolean valid(int mode, int state, int texture, int playback, int speed, IntPredicate validTexture) {
        return mode >= -1 && mode <= 2 && state >= 0 && state < STATES
                && (texture == -1 || texture >= 0 && validTexture.test(texture))
                && playback >= -1 && playback <= 2 && speed >= -1 && speed <= 2;
    }

    /** Sets the mode and one state's choices; throws when valid refuses them. */
    public DisplayActivationData configure(int mode, int state, int texture, int playback, int speed, IntPredicate validTexture) {
        if (!valid(mode, state, texture, playback, speed, validTexture)) {
            throw new IllegalArgumentException("Invalid display activation");
        }
        int[] t = textures.clone(), p = this.playback.clone(), s = speeds.clone();
        t[state] = texture;
        p[state] = playback;
        s[state] = speed;
        return new DisplayActivationData(mode, t, p, s);
    }

    /** The same choices under another mode (-1..2). */
    public DisplayActivationData withMode(int mode) {
        if (mode < -1 || mode > 2) {
            throw new IllegalArgumentException("Invalid display activation mode " + mode);
        }
        return mode == this.mode ? this : new DisplayActivationData(mode, textures, playback, speeds);
    }

    /**
     * Fills the unset choices of the states the mode uses (both states for mode 1, all four for
     * mode 2) with the given ones; returns this instance when nothing changes.
     */
    public DisplayActivationData inheritUnset(int mode, int texture, int playback, int speed) {
        if (mode < 1) {
            return this;
        }
        int[] t = textures.clone(), p = this.playback.clone(), s = speeds.clone();
        boolean changed = false;
        for (int state = 0; state < STATES; state++) {
            if (mode == 1 && state != 0 && state != 3) continue;
            if (t[state] < 0 && texture >= 0) { t[state] = texture; changed = true; }
            if (p[state] < 0 && playback >= 0) { p[state] = playback; changed = true; }
            if (s[state] < 0 && speed >= 0) { s[state] = speed; changed = true; }
        }
        return changed ? new DisplayActivationData(this.mode, t, p, s) : this;
    }

    /**
     * Without a saved entry the data is LEGACY. Arrays that are not four long read as unset;
     * textures pass through stored and must then be valid, other entries must be -1..2.
     */
    public static DisplayActivationData read(boolean contains, int mode, int[] textures, int[] playback, int[] speeds,
            IntPredicate validTexture, IntUnaryOperator stored) {
        if (!contains) {
            return LEGACY;
        }
        int[] t = unset(), p = unset(), s = unset();
        for (int state = 0; state < STATES; state++) {
            if (textures != null && textures.length == STATES && textures[state] >= 0) {
                int choice = stored.applyAsInt(textures[state]);
                t[state] = validTexture.test(choice) ? choice : -1;
            }
            if (playback != null && playback.length == STATES && playback[state] >= -1 && playback[state] <= 2) {
                p[state] = playback[state];
            }
            if (speeds != null && speeds.length == STATES && speeds[state] >= -1 && speeds[state] <= 2) {
                s[state] = speeds[state];
            }
        }
        return new DisplayActivationData(Math.max(-1, Math.min(2, mode)), t, p, s);
    }
}
