/*
 * Holds one complete set of Light edit fields and checks each bounded field against the finish
 * catalog, trigger and layout rules.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.TextureLayoutMode;

/** Complete edit request for one native Programmable Light. */
public record NativeLightEdit(
        int faceTexture,
        int offFaceTexture,
        int level,
        boolean join,
        int housing,
        int trigger,
        boolean small,
        int layout,
        boolean signalBrightness,
        int offset
) {
    /**
     * offFaceTexture -1 means no explicit OFF finish. level must be 0 to 15 and offset -15 to 15.
     * join, small and signalBrightness are not checked.
     */
    public boolean valid() {
        return ModernFinishCatalog.validChoice(faceTexture)
                && (offFaceTexture == -1 || ModernFinishCatalog.validChoice(offFaceTexture))
                && level >= 0 && level <= 15
                && ModernFinishCatalog.validChoice(housing)
                && SpaceDoorData.validTrigger(trigger)
                && TextureLayoutMode.valid(layout)
                && offset >= -15 && offset <= 15;
    }
}
