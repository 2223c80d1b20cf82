package com.evmevel.persistence;

import com.evmevel.render.TextureLayoutMode;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * The housing finish of a programmable block: main texture, optional side texture, texture layout
 * (MainTextureLayout; without one SlabTileSides decides) and six optional face textures.
 */
public final class HousingSettings {
    public final int mainTexture, sideTexture;
    /** The stored layout, or -1 when none is stored and the tile flag decides. */
    public final int rawLayout;
    public final boolean tileSides, facesEnabled;
    private final int[] faces;

    public HousingSettings(int mainTexture, int sideTexture, int rawLayout, boolean tileSides, boolean facesEnabled, int[] faces) {
        if (rawLayout != -1 && !TextureLayoutMode.valid(rawLayout) || faces == null || faces.length != 6) {
            throw new IllegalArgumentException("Invalid housing settings");
        }
        this.mainTexture = mainTexture;
        this.sideTexture = sideTexture;
        this.rawLayout = rawLayout;
        this.tileSides = tileSides;
        this.facesEnabled = facesEnabled;
        this.faces = faces.clone();
    }

    /** The layout in use: the stored one, else tiled (1) with tiled sides and stretched (0) without. */
    public int layout() {
        return rawLayout >= 0 ? rawLayout : tileSides ? TextureLayoutMode.TILE : TextureLayoutMode.STRETCH;
    }

    public int[] faces() {
        return faces.clone();
    }

    public HousingSettings withMainTexture(int texture) {
        return texture == mainTexture ? this : new HousingSettings(texture, sideTexture, rawLayout, tileSides, facesEnabled, faces);
    }

    /**
     * Stored choices pass through material (the catalog's stored-choice mapping) and must then be
     * valid; anything else takes the default main texture, no side texture or -1 faces. Without a
     * stored layout the tile flag decides: tiled sides give layout 1, otherwise 0.
     */
    public static HousingSettings read(HousingTags tag, int defaultMain, boolean defaultTileSides,
            IntUnaryOperator material, IntPredicate valid) {
        int main = defaultMain;
        if (tag.containsInt("housingTexture")) {
            int stored = material.applyAsInt(tag.getInt("housingTexture"));
            if (valid.test(stored)) main = stored;
        }
        int side = -1;
        if (tag.containsInt("SideTexture") && tag.getInt("SideTexture") >= 0) {
            int stored = material.applyAsInt(tag.getInt("SideTexture"));
            if (valid.test(stored)) side = stored;
        }
        boolean tile = tag.containsBoolean("SlabTileSides") ? tag.getBoolean("SlabTileSides") : defaultTileSides;
        int layout = tag.containsInt("MainTextureLayout") && TextureLayoutMode.valid(tag.getInt("MainTextureLayout"))
                ? tag.getInt("MainTextureLayout") : -1;
        int[] faces = new int[6];
        Arrays.fill(faces, -1);
        int[] stored = tag.containsIntArray("FaceTextures") ? tag.getIntArray("FaceTextures") : new int[0];
        if (stored.length == 6) {
            for (int i = 0; i < 6; i++) {
                if (stored[i] >= 0) {
                    int choice = material.applyAsInt(stored[i]);
                    if (valid.test(choice)) faces[i] = choice;
                }
            }
        }
        return new HousingSettings(main, side, layout, tile, tag.getBoolean("FaceTexturesEnabled"), faces);
    }

    /** An unset layout stays unset unless the tag already holds one. */
    public void write(HousingTags tag) {
        write(tag, mainTexture, sideTexture, rawLayout >= 0 || tag.contains("MainTextureLayout") ? layout() : -1,
                tileSides, facesEnabled, faces);
    }

    /** A layout of -1 is left out. */
    public static void write(HousingTags tag, int main, int side, int layout, boolean tileSides,
            boolean facesEnabled, int[] faces) {
        tag.putInt("housingTexture", main);
        tag.putInt("SideTexture", side);
        if (layout >= 0) tag.putInt("MainTextureLayout", layout);
        tag.putBoolean("SlabTileSides", tileSides);
        tag.putBoolean("FaceTexturesEnabled", facesEnabled);
        tag.putIntArray("FaceTextures", faces.clone());
    }
}
