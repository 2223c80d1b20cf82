/*
 * Moves propulsion placement data between item NBT and block definitions. select resolves the
 * definition to place from the item id, a stored shape, the clicked face and the hit point.
 * settings overlays an item's NBT on fresh light defaults, but only server-side and for the
 * matching item. drop and pick build item tags, where pick adds a fixed subset of light settings
 * to drop's shape.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionPlacement;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Preserves hand-placed propulsion face/shape and fresh editable-light defaults. */
public final class NativePropulsionPlacement {
    /**
     * Defaults come from reading an empty tag; this one shared instance is returned whenever item
     * NBT is ignored.
     */
    private static final NativeRedstoneLightSettings FRESH = NativeRedstoneLightSettings.read(new CompoundTag());
    /**
     * Only these keys go into a picked item; any other key the settings write is left out.
     */
    private static final String[] PICK = {
        "RedstoneChannel", "RedstoneChannels", "ManualOn", "ParticleLevel", "ParticleStream",
        "SignalBrightness", "ParticleThreshold", "RedstoneInverted", "PropulsionJoin", "PropulsionSideTexture"
    };

    private NativePropulsionPlacement() {
    }

    public static PropulsionDefinition select(String item, CompoundTag raw, Direction side, Vec3 hit) {
        // A null tag is treated as shape 0.
        return PropulsionPlacement.select(PropulsionDefinition.of(item),
                raw == null ? 0 : raw.getInt("PropulsionShape"),
                side.get3DDataValue(), (float) hit.x, (float) hit.y, (float) hit.z);
    }

    public static NativeRedstoneLightSettings settings(String item, String selected, boolean remote, CompoundTag raw) {
        // On the client, or when the held item is not the selected one, the item's NBT is ignored.
        if (remote || !item.equals(selected)) return FRESH;
        CompoundTag merged = new CompoundTag();
        FRESH.write(merged);
        // Keys in the item tag replace defaults; keys it lacks keep their default values.
        if (raw != null) merged.merge(raw.copy());
        return NativeRedstoneLightSettings.read(merged);
    }

    public static String item(PropulsionDefinition block) {
        // An empty family means the definition is its own item.
        return block.family.isEmpty() ? block.id : block.family;
    }

    public static CompoundTag drop(PropulsionDefinition block) {
        CompoundTag result = new CompoundTag();
        // Shape 0 is left out, so default-shape drops carry an empty tag, which select reads back
        // as 0.
        if (block.shape > 0) result.putInt("PropulsionShape", block.shape);
        return result;
    }

    public static CompoundTag pick(PropulsionDefinition block, NativeRedstoneLightSettings settings) {
        CompoundTag result = drop(block);
        CompoundTag values = new CompoundTag();
        settings.write(values);
        // Only keys that settings actually wrote are copied, so a missing value does not create an
        // empty entry.
        for (String key : PICK) if (values.contains(key)) result.put(key, values.get(key).copy());
        return result;
    }
}
