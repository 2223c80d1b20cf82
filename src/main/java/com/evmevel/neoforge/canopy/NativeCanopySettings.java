/*
 * Wraps CanopySettingsData, checks material choices, and reads or writes the settings as NBT
 * through ModernHousingTags.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyGlazing;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.screen.VehicleInstrument;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public record NativeCanopySettings(CanopySettingsData data) {
    public NativeCanopySettings {
        // Null data is rejected at construction, so every method can read data directly.
        Objects.requireNonNull(data);
    }

    public static boolean validMaterial(int material) {
        // -1 is accepted as a material value along with flight faces and finish-catalog choices.
        return material == -1 || VehicleInstrument.flightFace(material)
                || ModernFinishCatalog.validChoice(material);
    }

    public boolean supportsGlazing(String kind) {
        // The main material must be valid, a flight-face material needs a kind that supports
        // displays, and side settings, when present, need such a kind and a valid side material.
        boolean regular = CanopyGlazing.supportsDisplays(kind);
        return validMaterial(data.material)
                && (regular || !VehicleInstrument.flightFace(data.material))
                && (data.side == null
                        || (regular && validMaterial(data.side.material)));
    }

    public static NativeCanopySettings fresh() {
        return new NativeCanopySettings(CanopySettingsData.fresh());
    }

    public static NativeCanopySettings read(CompoundTag root) {
        return new NativeCanopySettings(CanopySettingsData.read(new ModernHousingTags(root)));
    }

    public void write(CompoundTag root) {
        if (data.side == null) {
            // The four side keys are removed first, so a tag that held side settings before loses
            // them when side is null.
            root.remove("CanopySideMaterial");
            root.remove("CanopySideShade");
            root.remove("CanopySideTint");
            root.remove("CanopySideTextureLayout");
        }
        data.write(new ModernHousingTags(root));
    }
}
