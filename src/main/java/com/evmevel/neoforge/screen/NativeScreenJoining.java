/*
 * Reduces a screen's settings, frame settings and controls to a ScreenJoinSignature. The values
 * come from the family's activation slot, with negative per-state overrides replaced by fallbacks
 * from the scalar data or the catalog artwork.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinSignature;

import java.util.List;

public final class NativeScreenJoining {
    private NativeScreenJoining() {}

    /**
     * Input families look up input-panel artwork for the slot. Every other family uses the
     * selected screen artwork.
     */
    public static ScreenJoinSignature signature(ScreenFamily family, NativeScreenSettings settings,
            FrameSettings frames, List<NativeScreenControls> controls,
            NativeScreenEntity.Catalog catalog) {
        ScreenData scalar = settings.scalar();
        DisplayActivationData activation = settings.activation().data();
        int slot = family.activationSlot();
        int raw = slot == 0 ? settings.primarySurface() : settings.secondarySurface();
        boolean input = family == ScreenFamily.HALF_INPUT || family == ScreenFamily.HALF_CONSOLE
                || family == ScreenFamily.HALF_DIAGONAL;
        int nativeTexture = input
                ? catalog.inputArtwork(slot == 1 ? scalar.secondaryInputPanel : scalar.inputPanel)
                : catalog.screenArtwork(scalar.selectedScreen);
        // Holds three values per activation state: texture, playback and speed. A texture falls
        // back to the raw surface and then to the catalog artwork. Playback falls back to 0 for
        // state 0; for the other states it uses displayMode, with 0 mapped to 2. Speed falls back
        // to animationSpeedIndex.
        int[] values = new int[12];
        for (int state = 0; state < 4; state++) {
            int texture = activation.texture(state);
            int playback = activation.playback(state);
            int speed = activation.speed(state);
            values[state * 3] = texture >= 0 ? texture : raw >= 0 ? raw : nativeTexture;
            values[state * 3 + 1] = playback >= 0
                    ? playback
                    : state == 0 ? 0 : scalar.displayMode == 0 ? 2 : scalar.displayMode;
            values[state * 3 + 2] = speed >= 0 ? speed : scalar.animationSpeedIndex;
        }
        int mode = activation.mode < 0 ? (scalar.redstoneEnabled ? 1 : 0) : activation.mode;
        // An enabled controls slot gives -2. Otherwise the raw surface is used, and a raw value of
        // -1 becomes the catalog texture.
        int shared = controls.get(slot).enabled() ? -2 : raw;
        // The fourth value is shallowDiagonal for DIAGONAL and smallInput for every other family.
        return new ScreenJoinSignature(mode, settings.inverted(),
                settings.ceilingMounted(),
                family == ScreenFamily.DIAGONAL
                        ? settings.shallowDiagonal()
                        : scalar.smallInput,
                scalar.wallPosition,
                settings.ceilingPosition(), frames.displayFit, frames.split, frames.splitTop,
                frames.splitBottom, shared == -1 ? nativeTexture : shared,
                values);
    }
}
