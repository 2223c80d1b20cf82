/*
 * Builds a settings tag that copies a vanilla block's look onto a configurable target. The player
 * must be allowed to edit from the given face, and the call must run on the server thread. The
 * block must not be air or liquid and must come from the "minecraft" namespace; its state is then
 * looked up in the material registry's state samples. Any failed check, including a state with no
 * sample, yields null instead of a tag.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeMaterialRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeVanillaMaterialCapture {
    public static CompoundTag capture(ServerLevel level, BlockPos position, ServerPlayer actor, Direction face) {
        if (!level.getServer().isSameThread() || actor == null || face == null
            || !NativeConfigurationAccess.canEditDialog(actor, level, position, face))
            return null;

        BlockState state = level.getBlockState(position);
        if (state.isAir() || state.liquid()
            || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"))
            return null;

        Integer choice = NativeMaterialRegistry.snapshot().stateSamples().get(state);
        if (choice == null)
            return null;

        CompoundTag settings = new CompoundTag();
        // All four keys get the same sample index, so a state whose sample is 7 gives a tag with
        // four entries, each set to 7.
        for (String key : new String[] { "wall_texture", "side_texture", "glass_material", "door_face_texture" })
            settings.putInt(key, choice);
        return settings;
    }

    private NativeVanillaMaterialCapture() {}
}
