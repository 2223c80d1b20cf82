/*
 * Describes a requested door edit as plain numbers and flags, checks their ranges, and turns them
 * into NativeDoorSettings while carrying over the fields an edit does not hold. The shorter
 * constructors default irisBlades to 0 and diagonalFrameCorners to false. A blade count of 0 means
 * the previous iris settings are kept when the edit is applied.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.TextureLayoutMode;

public record NativeDoorEdit(int design, int detail, boolean framed, int direction, int depth,
                             boolean sliding, boolean hinges, int trigger,
                             boolean panel, int panelMode, int securityMode, int allowed,
                             int faceTexture, int layout, int irisBlades,
                             boolean diagonalFrameCorners) {
    public NativeDoorEdit(int design, int detail, boolean framed, int direction, int depth,
                          boolean sliding, boolean hinges, int trigger,
                          boolean panel, int panelMode, int securityMode, int allowed,
                          int faceTexture, int layout) {
        this(design, detail, framed, direction, depth, sliding, hinges, trigger, panel, panelMode,
                securityMode, allowed, faceTexture, layout, 0, false);
    }

    public NativeDoorEdit(int design, int detail, boolean framed, int direction, int depth,
                          boolean sliding, boolean hinges, int trigger,
                          boolean panel, int panelMode, int securityMode, int allowed,
                          int faceTexture, int layout, int irisBlades) {
        this(design, detail, framed, direction, depth, sliding, hinges, trigger, panel, panelMode,
                securityMode, allowed, faceTexture, layout, irisBlades, false);
    }

    /**
     * A blade count of 0 marks an edit that carries no iris data.
     */
    boolean includesIrisSettings() {
        return irisBlades != 0;
    }

    /**
     * Ranges: design 0–29, detail, depth and panelMode 0–2, panelMode 2 only at depth 0,
     * securityMode 0–4, allowed 0–127, faceTexture -1 or a catalog choice. Without iris data the
     * diagonal-corner flag must be false.
     */
    public boolean valid() {
        return design >= 0 && design < 30
                && detail >= 0 && detail < 3
                && SpaceDoorData.validDirection(direction, true)
                && depth >= 0 && depth < 3
                && SpaceDoorData.validTrigger(trigger)
                && panelMode >= 0 && panelMode < 3 && (panelMode != 2 || depth == 0)
                && securityMode >= 0 && securityMode < 5
                && allowed >= 0 && allowed <= 127
                && (faceTexture == -1 || ModernFinishCatalog.validChoice(faceTexture))
                && TextureLayoutMode.valid(layout)
                && (includesIrisSettings()
                        ? NativeDoorSettings.validIrisBlades(irisBlades)
                        : !diagonalFrameCorners);
    }

    /**
     * A small door also needs a direction valid for small doors and a design below 21 or exactly
     * 29; design 25, for example, passes only when large.
     */
    public boolean accepts(boolean large) {
        return valid()
                && (large || SpaceDoorData.validDirection(direction, false) && (design < 21 || design == 29));
    }

    public NativeDoorSettings apply(NativeDoorSettings previous) {
        // A security mode with the panel off forces panel mode 1: securityMode 2 with panelMode 0
        // gives mode 1, so the door's final flag below is true.
        int mode = securityMode > 0 && panelMode == 0 ? 1 : panelMode;
        int blades = includesIrisSettings() ? irisBlades : previous.irisBlades();
        boolean diagonal = includesIrisSettings()
                ? diagonalFrameCorners
                : previous.diagonalFrameCorners();
        // The depth argument becomes a boolean that is true only at depth 0; the exact depth is
        // still passed to NativeDoorSettings separately.
        var door = new SpaceDoorData(design, detail, framed, direction, depth == 0, sliding, hinges,
                trigger, mode > 0);
        // -1 stays -1 for no face texture; any other choice is converted with storedChoice before
        // storage.
        int face = faceTexture < 0 ? -1 : ModernFinishCatalog.storedChoice(faceTexture);
        // layout 1 sets the boolean flag, while frames and glass are copied unchanged from the
        // previous settings.
        return new NativeDoorSettings(door, face, layout, layout == 1, depth, mode, securityMode,
                NativeDoorSettings.singleCompany(allowed), previous.frames(), previous.glass(),
                blades, diagonal);
    }
}
