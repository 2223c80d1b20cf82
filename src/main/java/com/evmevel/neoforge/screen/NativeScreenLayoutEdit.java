/*
 * An immutable edit that checks a surface layout when built and applies it to settings.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.render.TextureLayoutMode;

public record NativeScreenLayoutEdit(int layout) {
    public NativeScreenLayoutEdit {
        if (!TextureLayoutMode.valid(layout)) {
            throw new IllegalArgumentException("Screen surface layout");
        }
    }

    /**
     * Returns the same settings when the layout is unchanged. Otherwise it copies every field with
     * the new layout, and the flag that follows is true only for layout 1.
     */
    public NativeScreenSettings apply(NativeScreenSettings old) {
        if (old.surfaceLayout() == layout) {
            return old;
        }
        return new NativeScreenSettings(old.scalar(), old.housing(), old.activation(),
                old.channels(), old.channelLevel(), old.inverted(), old.primarySurface(),
                old.secondarySurface(), old.ceilingMounted(), old.ceilingPosition(), layout,
                layout == 1, old.shallowDiagonal());
    }
}
