/*
 * Holds a Light item's inventory appearance (texture index, lit flag and face texture), read from
 * stored Light data and folded into a model key.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.LightData;
import com.evmevel.tiles.ProgrammableLightTextures;

import net.minecraft.nbt.CompoundTag;

/**
 * Inventory-only Light appearance.
 */
public record NativeLightItemStyle(int texture, boolean lit, int faceTexture) {
    public NativeLightItemStyle {
        // The texture must index ProgrammableLightTextures.IDS, and -1 is the lowest face texture
        // allowed, the value DEFAULT uses.
        if (texture < 0 || texture >= ProgrammableLightTextures.IDS.length || faceTexture < -1) {
            throw new IllegalArgumentException("Invalid Light inventory style");
        }
    }

    public static final NativeLightItemStyle DEFAULT = new NativeLightItemStyle(0, true, -1);

    public static NativeLightItemStyle read(CompoundTag tag) {
        if (tag == null) return DEFAULT;
        LightData data = LightData.read(new ModernHousingTags(tag), 0,
                ModernFinishCatalog::storedChoice);
        // The item shows lit only when the Light is manually on and its configured level is above
        // zero.
        return new NativeLightItemStyle(data.texture,
                data.manualOn && data.configuredLevel > 0, data.faceTexture);
    }

    public int modelKey() {
        // Packs texture and lit into one key, distinct for each pair: texture 3 lit gives 7, unlit
        // gives 6.
        return texture * 2 + (lit ? 1 : 0);
    }
}
