/*
 * Turns a screen's saved tag into an immutable ScreenData and back. read fills every field from
 * HousingTags, repairing missing or out-of-range values through ScreenBehavior's clamps and the
 * caller's input predicate. write stores each field under the same key read uses. The two must
 * stay in step, since a key renamed on one side reads back as a default on the other.
 */
package com.evmevel.persistence;

import com.evmevel.animation.ScreenBehavior;

import java.util.function.Predicate;

/** The scalar settings of a programmable screen as saved on both versions. */
public final class ScreenData {
    public final String selectedScreen;
    public final boolean redstoneEnabled;
    /** 0 off, 1 static, 2 animated. */
    public final int displayMode;
    public final boolean framed;
    public final int animationSpeedIndex;
    /**
     * When built by read, both names either passed the caller's predicate or are fallbacks.
     */
    public final String inputPanel, secondaryInputPanel;
    /** -1 when unset, else 0..2. */
    public final int wallPosition;
    public final boolean smallInput;
    public final int redstoneChannel;
    public final boolean channelSignal;
    public final int housingTexture;

    public ScreenData(String selectedScreen, boolean redstoneEnabled, int displayMode, boolean framed,
            int animationSpeedIndex, String inputPanel, String secondaryInputPanel, int wallPosition,
            boolean smallInput, int redstoneChannel, boolean channelSignal, int housingTexture) {
        this.selectedScreen = selectedScreen;
        this.redstoneEnabled = redstoneEnabled;
        this.displayMode = displayMode;
        this.framed = framed;
        this.animationSpeedIndex = animationSpeedIndex;
        this.inputPanel = inputPanel;
        this.secondaryInputPanel = secondaryInputPanel;
        this.wallPosition = wallPosition;
        this.smallInput = smallInput;
        this.redstoneChannel = redstoneChannel;
        this.channelSignal = channelSignal;
        this.housingTexture = housingTexture;
    }

    /**
     * Missing or invalid values take the defaults: the given screen and input panel, mode 2,
     * framed, normal speed, no wall position, channel 0 and housing texture 0.
     */
    public static ScreenData read(HousingTags tag, String defaultScreen, String defaultInput, Predicate<String> validInput) {
        // A screen key that is present but holds an empty string counts as missing and takes
        // defaultScreen.
        String screen = tag.containsString("selectedScreen") && !tag.getString("selectedScreen").isEmpty()
                ? tag.getString("selectedScreen") : defaultScreen;
        String input = input(tag, "inputPanel", defaultInput, validInput);
        // The secondary panel falls back to the primary panel as already resolved, not to
        // defaultInput, so a tag with only a valid inputPanel gets that panel twice.
        String secondary = input(tag, "secondaryInputPanel", input, validInput);
        // wallPosition is clamped to 0..2 only when present, so a written -1 reads back as 0
        // unless the key is dropped; a negative RedstoneChannel becomes 0, and redstoneEnabled,
        // smallInput, channelSignal and housingTexture take whatever getBoolean and getInt return.
        return new ScreenData(screen, tag.getBoolean("redstoneEnabled"),
                tag.containsInt("displayMode") ? ScreenBehavior.clampMode(tag.getInt("displayMode")) : ScreenBehavior.MODE_ANIMATED,
                !tag.containsBoolean("framed") || tag.getBoolean("framed"),
                ScreenBehavior.clampSpeedIndex(tag.containsInt("animationSpeed") ? tag.getInt("animationSpeed")
                        : ScreenBehavior.DEFAULT_SPEED_INDEX),
                input, secondary,
                tag.containsInt("wallPosition") ? Math.max(0, Math.min(2, tag.getInt("wallPosition"))) : -1,
                tag.getBoolean("smallInput"), Math.max(0, tag.getInt("RedstoneChannel")),
                tag.getBoolean("channelSignal"), tag.getInt("housingTexture"));
    }

    private static String input(HousingTags tag, String key, String fallback, Predicate<String> valid) {
        // A present value that fails the predicate is treated like a missing one and yields the
        // fallback.
        String value = tag.containsString(key) ? tag.getString(key) : null;
        return value != null && valid.test(value) ? value : fallback;
    }

    /** Writes every field; a wall position of -1 is written too and left for the caller to drop. */
    public void write(HousingTags tag) {
        // Keys match read exactly, including the capitalised RedstoneChannel, and no value is
        // range-checked on the way out.
        tag.putString("selectedScreen", selectedScreen);
        tag.putBoolean("redstoneEnabled", redstoneEnabled);
        tag.putInt("displayMode", displayMode);
        tag.putBoolean("framed", framed);
        tag.putInt("animationSpeed", animationSpeedIndex);
        tag.putString("inputPanel", inputPanel);
        tag.putString("secondaryInputPanel", secondaryInputPanel);
        tag.putInt("wallPosition", wallPosition);
        tag.putBoolean("smallInput", smallInput);
        tag.putInt("RedstoneChannel", redstoneChannel);
        tag.putBoolean("channelSignal", channelSignal);
        tag.putInt("housingTexture", housingTexture);
    }
}
