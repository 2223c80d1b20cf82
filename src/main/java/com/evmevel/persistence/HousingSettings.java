package com.evmevel.persistence;

import com.evmevel.render.TextureLayoutMode;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * The housing finish of a programmable block: main texture, optional side texture, texture layout
 * (MainTextureLayout, paired with SlabTileSides for the tiled layout) and six optional face textures.
 */
public final class HousingSettings {
    public final int mainTexture, sideTexture;
    public final boolean tileSides, facesEnabled;
    private final int layout;
    private final int[] faces;

    public HousingSettings(int mainTexture, int sideTexture, int layout, boolean tileSides, boolean facesEnabled, int[] faces) {
        if (!TextureLayoutMode.valid(layout) || faces == null || faces.length != 6) {
            throw new IllegalArgumentException("Invalid housing settings");
        }
        this.mainTexture = mainTexture;
        this.sideTexture = sideTexture;
        this.layout = layout;
        this.tileSides = tileSides;
        this.facesEnabled = facesEnabled;
        this.faces = faces.clone();
    }

    public int layout() {
        return layout;
    }

    public int[] faces() {
        return faces.clone();
    }

    public HousingSettings withMainTexture(int texture) {
        return texture == mainTexture ? this : new HousingSettings(texture, sideTexture, layout, tileSides, facesEnabled, faces);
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
                ? tag.getInt("MainTextureLayout") : tile ? TextureLayoutMode.TILE : TextureLayoutMode.STRETCH;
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

    public void write(HousingTags tag) {
        write(tag, mainTexture, sideTexture, layout, tileSides, facesEnabled, faces);
    }

    public static void write(HousingTags tag, int main, int side, int layout, boolean tileSides,
            boolean facesEnabled, int[] faces) {
        tag.putInt("housingTexture", main);
        tag.putInt("SideTexture", side);
        tag.putInt("MainTextureLayout", layout);
        tag.putBoolean("SlabTileSides", tileSides);
        tag.putBoolean("FaceTexturesEnabled", facesEnabled);
        tag.putIntArray("FaceTextures", faces.clone());
    }
}
