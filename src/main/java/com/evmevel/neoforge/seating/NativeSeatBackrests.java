/*
 * Decides when a canopy block may share the space of a pilot seat's upper cell as its backrest.
 * Only three canopy kinds qualify, and proxy requires seat bindings to be enabled, the position
 * and the one below to be loaded, and the block there to be the upper half of a pilot seat with a
 * shareable chair entity and a resolvable owner. replacing applies this test while a canopy item
 * is being placed; shared applies it to an existing canopy entity.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeSeatBackrests {
    public static boolean supports(String kind) {
        return kind.equals("regular_canopy_glass") || kind.equals("canopy") || kind.equals("long_canopy");
    }

    private static boolean proxy(Level world, BlockPos pos) {
        // Both the upper cell and the cell below must be loaded; otherwise the answer is false
        // without reading either state.
        if (!NativeSeatBindings.enabled() || !NativeSeatBlock.loaded(world, pos)
                || !NativeSeatBlock.loaded(world, pos.below())) return false;
        BlockState state = world.getBlockState(pos);
        return state.getBlock() instanceof NativeSeatBlock block
                && block.kind == NativeSeatKind.PILOT && state.getValue(NativeSeatBlock.UPPER)
                && world.getBlockEntity(pos) instanceof NativeChairEntity upper
                && upper.proxyShareable() && NativeSeatBlock.owner(world, pos) != null;
    }

    public static boolean replacing(BlockPlaceContext context, BlockPos pos) {
        // Only items that place a canopy block of a supported kind can replace the seat's upper
        // cell.
        return context.getItemInHand().getItem() instanceof BlockItem item
                && item.getBlock() instanceof NativeCanopyBlock canopy
                && supports(canopy.kind()) && proxy(context.getLevel(), pos);
    }

    public static boolean shared(NativeCanopyEntity owner, BlockPos pos) {
        // A canopy entity with no level never shares.
        return owner.getLevel() != null && supports(owner.kind()) && proxy(owner.getLevel(), pos);
    }

    private NativeSeatBackrests() {
    }
}
