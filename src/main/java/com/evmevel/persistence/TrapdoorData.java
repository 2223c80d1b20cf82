/*
 * Holds one trapdoor's saved settings as an immutable value, built directly through the checking
 * constructor or by read, which pulls keys from a HousingTags store and repairs missing or
 * out-of-range position and trigger values before constructing. write stores every field back, and
 * it stores the resolved layout in place of a stored -1. The door-shape flag passed to read
 * decides which of the sliding and cover flags may be true.
 */
package com.evmevel.persistence;

import com.evmevel.render.TextureLayoutMode;

import java.util.function.IntUnaryOperator;

/** Trapdoor attachment payload and old-format normalization. */
public final class TrapdoorData {
    public final int texture;
    public final int position;
    /**
     * -1 means no layout was stored, and layout() then derives one from tileTexture.
     */
    public final int rawLayout;
    public final int trigger;
    public final boolean tileTexture, cover, sliding, intoWall, overSurface;

    public TrapdoorData(int texture, int position, int rawLayout, int trigger,
            boolean tileTexture, boolean cover, boolean sliding,
            boolean intoWall, boolean overSurface) {
        // Position must be 0..2, the stored layout -1..2, and the trigger must pass
        // SpaceDoorData.validTrigger.
        if (position < 0 || position > 2 || rawLayout < -1 || rawLayout > 2
                || !SpaceDoorData.validTrigger(trigger))
            throw new IllegalArgumentException("Invalid trapdoor settings");
        this.texture = texture;
        this.position = position;
        this.rawLayout = rawLayout;
        this.trigger = trigger;
        this.tileTexture = tileTexture;
        this.cover = cover;
        this.sliding = sliding;
        this.intoWall = intoWall;
        this.overSurface = overSurface;
    }

    /** Without a stored layout, the tile flag selects the default. */
    public int layout() {
        // For example, rawLayout -1 with tileTexture true gives 1; rawLayout 2 is returned as is.
        return rawLayout < 0 ? (tileTexture ? 1 : 0) : rawLayout;
    }

    public static TrapdoorData read(HousingTags tag, boolean doorShape,
            int legacyTexture, IntUnaryOperator clampTrapdoorTexture) {
        // Only a stored texture goes through the caller's clamp; legacyTexture is used unchanged.
        int texture = tag.containsInt("housingTexture")
                ? clampTrapdoorTexture.applyAsInt(tag.getInt("housingTexture"))
                : legacyTexture;
        int rawTrapdoorPosition = tag.getInt("TrapdoorPosition");
        // Clamped rather than rejected, so 5 becomes 2 and -3 becomes 0.
        int position = Math.max(0, Math.min(2, rawTrapdoorPosition));
        // A missing tile flag counts as true.
        boolean tileTexture = !tag.containsBoolean("TrapdoorTileTexture")
                || tag.getBoolean("TrapdoorTileTexture");
        // An absent or invalid stored layout becomes -1, so layout() falls back to the tile flag.
        int rawLayout = tag.containsInt("TrapdoorTextureLayout")
                && TextureLayoutMode.valid(tag.getInt("TrapdoorTextureLayout"))
                ? tag.getInt("TrapdoorTextureLayout") : -1;
        int trigger = tag.containsInt("TrapdoorTrigger")
                ? tag.getInt("TrapdoorTrigger") : 1;
        // A missing or invalid trigger becomes 1, which keeps it away from the constructor's
        // exception.
        if (!SpaceDoorData.validTrigger(trigger)) trigger = 1;
        // Cover and slide-over-surface can be true only for non-door shapes, and slide-into-wall
        // only for door shapes.
        return new TrapdoorData(texture, position, rawLayout, trigger, tileTexture,
                !doorShape && tag.getBoolean("TrapdoorCover"),
                tag.getBoolean("TrapdoorSliding"),
                doorShape && tag.getBoolean("TrapdoorSlideIntoWall"),
                !doorShape && tag.getBoolean("TrapdoorSlideOverSurface"));
    }

    public void write(HousingTags tag) {
        tag.putInt("housingTexture", texture);
        tag.putInt("TrapdoorPosition", position);
        tag.putBoolean("TrapdoorTileTexture", tileTexture);
        // Writes the resolved value, so a -1 read from an old save is replaced by 0 or 1.
        tag.putInt("TrapdoorTextureLayout", layout());
        tag.putBoolean("TrapdoorCover", cover);
        tag.putBoolean("TrapdoorSliding", sliding);
        tag.putBoolean("TrapdoorSlideIntoWall", intoWall);
        tag.putBoolean("TrapdoorSlideOverSurface", overSurface);
        tag.putInt("TrapdoorTrigger", trigger);
    }
}
