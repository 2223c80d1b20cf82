/*
 * Gathers the inputs that ScreenAppearance.compute needs from a screen's settings, frame settings,
 * controls and catalog. Input families take their primary artwork from the input panel and other
 * families from the selected screen; with activation slot 1 the secondary input panel's artwork
 * becomes the active texture.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenAppearance;
import com.evmevel.screen.ScreenFamily;

import java.util.List;

public final class NativeScreenAppearance {
    private NativeScreenAppearance() {
    }

    public static ScreenAppearance of(
        ScreenFamily family,
        NativeScreenSettings settings,
        FrameSettings frames,
        List<NativeScreenControls> controls,
        int physicalPower,
        NativeScreenEntity.Catalog catalog
    ) {
        boolean input = family == ScreenFamily.HALF_INPUT
            || family == ScreenFamily.HALF_CONSOLE
            || family == ScreenFamily.HALF_DIAGONAL;
        ScreenData scalar = settings.scalar();
        int primary = input
            ? catalog.inputArtwork(scalar.inputPanel)
            : catalog.screenArtwork(scalar.selectedScreen);
        int active = family.activationSlot() == 1
            ? catalog.inputArtwork(scalar.secondaryInputPanel)
            : primary;
        // Expects at least two controls and reads the enabled flags of the first two. Power is the
        // greater of channel level and physical power, so level 3 with power 7 passes 7. The
        // signal counts as on when the channel signal is set or physical power is positive.
        return ScreenAppearance.compute(
            family,
            scalar,
            settings.activation().data(),
            settings.inverted(),
            settings.primarySurface(),
            settings.secondarySurface(),
            controls.get(0).enabled(),
            controls.get(1).enabled(),
            frames.split,
            Math.max(settings.channelLevel(), physicalPower),
            scalar.channelSignal || physicalPower > 0,
            primary,
            active
        );
    }
}
