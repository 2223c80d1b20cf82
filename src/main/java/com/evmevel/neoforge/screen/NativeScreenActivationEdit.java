/*
 * Validated edit of a screen's activation settings that apply turns into new NativeScreenSettings.
 * Before configuring, apply works out fallback texture, playback and speed values. These come from
 * the join signature when its mode is positive, and otherwise from the screen's own shared
 * surface, artwork and scalar data. The fallbacks fill unset values only when activation is
 * switched on or its mode differs from the signature's. Apart from the activation, only the
 * redstone-enabled flag and the inverted flag change; every other field is copied from old.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinSignature;

public record NativeScreenActivationEdit(
    int mode,
    int state,
    int texture,
    int playback,
    int speed,
    boolean inverted
) {
    /**
     * The constructor throws for any combination that DisplayActivationData.valid rejects, so
     * apply always starts from a valid edit.
     */
    public NativeScreenActivationEdit {
        if (!DisplayActivationData.valid(
            mode, state, texture, playback, speed, ModernFinishCatalog::validChoice))
            throw new IllegalArgumentException("Screen activation edit");
    }

    public NativeScreenSettings apply(
        ScreenFamily family,
        NativeScreenSettings old,
        ScreenJoinSignature signature,
        NativeScreenEntity.Catalog catalog
    ) {
        DisplayActivationData previous = old.activation().data();
        ScreenData scalar = old.scalar();
        // A join signature in mode 1 is always read at state 3; other modes use the edited state.
        int sourceState = signature.mode == 1 ? 3 : state;
        // Families using activation slot 1 share the secondary surface; all others share the
        // primary one.
        int shared = family.activationSlot() == 1
            ? old.secondarySurface()
            : old.primarySurface();
        boolean input = family == ScreenFamily.HALF_INPUT
            || family == ScreenFamily.HALF_CONSOLE
            || family == ScreenFamily.HALF_DIAGONAL;
        int nativeTexture = input
            ? catalog.inputArtwork(family.activationSlot() == 1
                ? scalar.secondaryInputPanel : scalar.inputPanel)
            : catalog.screenArtwork(scalar.selectedScreen);
        // Fallback texture: the signature's texture when it has a mode; otherwise a shared surface
        // of 0 or more is used as it is, -1 falls back to the native artwork and anything below -1
        // gives -1. For example, shared -1 with screen artwork 5 gives 5.
        int inheritedTexture = signature.mode > 0
            ? signature.texture(sourceState)
            : (shared >= 0 ? shared : (shared == -1 ? nativeTexture : -1));
        // Even with a signature, a texture that was previously unset stays unset when the shared
        // surface is below -1.
        if (signature.mode > 0 && previous.texture(sourceState) < 0
            && shared < -1)
            inheritedTexture = -1;
        int inheritedPlayback = signature.mode > 0
            ? signature.playback(sourceState)
            : scalar.displayMode;
        int inheritedSpeed = signature.mode > 0
            ? signature.speed(sourceState)
            : scalar.animationSpeedIndex;

        NativeScreenActivation next = old.activation()
            .configure(mode, state, texture, playback, speed);
        // Inheritance runs only when the new mode is positive and either activation was off before
        // or the new mode differs from the signature's.
        if ((previous.mode < 0 || signature.mode != mode) && mode > 0)
            next = next.inheritUnset(inheritedTexture, inheritedPlayback, inheritedSpeed);
        // Returns old itself when the activation, the redstone flag and the inversion are all
        // unchanged.
        if (next.equals(old.activation()) && scalar.redstoneEnabled == (mode > 0)
            && old.inverted() == inverted) return old;

        // Rebuilds the scalar data with redstoneEnabled set from mode > 0; all other fields are
        // copied unchanged.
        ScreenData data = new ScreenData(
            scalar.selectedScreen,
            mode > 0,
            scalar.displayMode,
            scalar.framed,
            scalar.animationSpeedIndex,
            scalar.inputPanel,
            scalar.secondaryInputPanel,
            scalar.wallPosition,
            scalar.smallInput,
            scalar.redstoneChannel,
            scalar.channelSignal,
            scalar.housingTexture
        );
        return new NativeScreenSettings(
            data,
            old.housing(),
            next,
            old.channels(),
            old.channelLevel(),
            inverted,
            old.primarySurface(),
            old.secondarySurface(),
            old.ceilingMounted(),
            old.ceilingPosition(),
            old.surfaceLayout(),
            old.surfaceTileSides(),
            old.shallowDiagonal()
        );
    }
}
