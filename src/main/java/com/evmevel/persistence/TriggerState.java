/*
 * Bundles an attachment's trigger textures, its exact-level or band selection, and four-channel
 * artwork playback settings, and reads and writes them through the small Tag interface. read
 * passes every texture through a caller-supplied operator, clamps the exact level to -1..15, and
 * lets missing low and medium textures fall back to the on texture. write removes the front-only,
 * sides and playback keys when they hold false, 0 or all ones. visibleSlot maps a signal to one of
 * four slots, 0 to 3, and a set exact level overrides the bands.
 */
package com.evmevel.persistence;

import com.evmevel.animation.ScreenBehavior;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

/** Reusable trigger-texture, exact/band, and artwork channel helpers. */
public final class TriggerState {
    /**
     * Minimal key-value store; read relies on containsInt to tell a missing key from a stored
     * zero.
     */
    public interface Tag {
        boolean containsInt(String key);
        int getInt(String key);
        boolean getBoolean(String key);
        int[] getIntArray(String key);
        void putInt(String key, int value);
        void putBoolean(String key, boolean value);
        void putIntArray(String key, int[] value);
        void remove(String key);
    }

    public final int on, low, medium, exact, sides;
    public final boolean bands, frontOnly;
    /**
     * read always produces four entries per array; the constructor accepts them as given.
     */
    private final int[] modes, speeds;

    public TriggerState(int on, boolean bands, int exact, int low, int medium,
            boolean frontOnly, int sides, int[] modes, int[] speeds) {
        this.on = on;
        this.bands = bands;
        this.exact = exact;
        this.low = low;
        this.medium = medium;
        this.frontOnly = frontOnly;
        this.sides = sides;
        // Copied so that later changes to the caller's arrays do not alter this instance; the
        // getters copy again on the way out.
        this.modes = modes.clone();
        this.speeds = speeds.clone();
    }

    public int[] artworkModes() {
        return modes.clone();
    }

    public int[] artworkSpeeds() {
        return speeds.clone();
    }

    /**
     * Accepts exactly four channels, each with a mode of 0..2 and a speed index that
     * ScreenBehavior accepts.
     */
    public static boolean validArtwork(int[] modes, int[] speeds) {
        if (modes == null || speeds == null || modes.length != 4 || speeds.length != 4)
            return false;
        for (int i = 0; i < 4; i++) {
            if (modes[i] < 0 || modes[i] > 2 || !ScreenBehavior.validSpeedIndex(speeds[i]))
                return false;
        }
        return true;
    }

    /**
     * An exact level of 0 or more hides everything (slot 0) unless the signal equals it. With
     * bands, signal 0 gives 0, 1..5 gives 1, 6..10 gives 2 and anything higher gives 3.
     */
    public static int visibleSlot(boolean bands, int exact, int signal) {
        if (exact >= 0 && signal != exact) return 0;
        // Without bands the result is only off or full. With exact -1, signal 0 gives 0 and signal
        // 4 gives 3. A matched exact level gives 3 even when it is 0, for example exact 0 with
        // signal 0.
        if (!bands) return exact < 0 && signal <= 0 ? 0 : 3;
        return signal == 0 ? 0 : signal <= 5 ? 1 : signal <= 10 ? 2 : 3;
    }

    public void write(Tag tag) {
        write(tag, on, bands, exact, low, medium, frontOnly, sides,
                modes, speeds);
    }

    public static void write(Tag tag, int on, boolean bands, int exact,
            int low, int medium, boolean frontOnly, int sides,
            int[] modes, int[] speeds) {
        tag.putInt("TriggerOnTexture", on);
        // Keys are removed at their default so a value left in the tag from an earlier write does
        // not linger.
        if (frontOnly) tag.putBoolean("TriggerFrontOnly", true);
        else tag.remove("TriggerFrontOnly");
        if (sides != 0) tag.putInt("TriggerSidesTexture", sides);
        else tag.remove("TriggerSidesTexture");
        // Both arrays are left out when every channel is 1, the same value readPlayback fills in.
        writePlayback(tag, "TriggerArtworkModes", modes, 1);
        writePlayback(tag, "TriggerArtworkSpeeds", speeds, 1);
        tag.putBoolean("TriggerLevelStates", bands);
        tag.putInt("TriggerExactLevel", exact);
        tag.putInt("TriggerLowTexture", low);
        tag.putInt("TriggerMediumTexture", medium);
    }

    public static TriggerState read(Tag tag, IntUnaryOperator normalize) {
        int on = normalize.applyAsInt(tag.getInt("TriggerOnTexture"));
        return new TriggerState(on,
                tag.getBoolean("TriggerLevelStates"),
                tag.containsInt("TriggerExactLevel")
                        ? Math.max(-1, Math.min(15, tag.getInt("TriggerExactLevel"))) : -1,
                tag.containsInt("TriggerLowTexture")
                        ? normalize.applyAsInt(tag.getInt("TriggerLowTexture")) : on,
                tag.containsInt("TriggerMediumTexture")
                        ? normalize.applyAsInt(tag.getInt("TriggerMediumTexture")) : on,
                tag.getBoolean("TriggerFrontOnly"),
                normalize.applyAsInt(tag.getInt("TriggerSidesTexture")),
                readPlayback(tag, "TriggerArtworkModes", 1, true),
                readPlayback(tag, "TriggerArtworkSpeeds", 1, false));
    }

    private static int[] readPlayback(Tag tag, String key, int fallback,
            boolean mode) {
        // The array from the tag is copied before being clamped in place, so the tag's own array
        // stays as it is. Any length other than four, including empty, is replaced by four
        // fallback values.
        int[] values = tag.getIntArray(key).clone();
        if (values.length != 4) {
            values = new int[4];
            Arrays.fill(values, fallback);
            return values;
        }
        for (int i = 0; i < 4; i++) {
            values[i] = mode ? ScreenBehavior.clampMode(values[i])
                    : ScreenBehavior.clampSpeedIndex(values[i]);
        }
        return values;
    }

    private static void writePlayback(Tag tag, String key, int[] values,
            int fallback) {
        // Stores a copy as soon as one entry differs from the fallback; for example {1,1,2,1} is
        // stored, while {1,1,1,1} is removed.
        for (int value : values) {
            if (value != fallback) {
                tag.putIntArray(key, values.clone());
                return;
            }
        }
        tag.remove(key);
    }
}
