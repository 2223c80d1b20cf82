/*
 * Places programmable slabs and merges two of them into one full programmable block. useOn first
 * asks mergeTarget whether the click reaches a slab that can merge. If none does, vanilla slab
 * placement runs unchanged. Otherwise combine checks permission and space, swaps the slab for the
 * full block with the slab's saved block-entity data and facing, plays the placing sound and uses
 * up one item.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.appliances.NativeAirConditionerPresets;
import com.evmevel.render.SlabMergePolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The programmable slab's item. A slab placed onto the open half of another programmable slab (its
 * top face when it lies low, its underside when it lies high, or a slab just beyond the clicked
 * side) merges with it into a full programmable block that keeps the slab's settings and facing.
 */
public class NativeProgrammableSlabItem extends BlockItem {
    public NativeProgrammableSlabItem(Block slab, Properties properties) {
        super(slab, properties);
    }

    /** A preset name replaces the slab's name whenever the stack carries one. */
    @Override public Component getName(ItemStack stack) {
        Component custom = NativeAirConditionerPresets.name(stack);
        return custom == null ? super.getName(stack) : custom;
    }

    /** The slab at pos that a click on side merges into, or null. */
    public static BlockPos mergeTarget(Level level, BlockPos pos, Direction side, Block slab) {
        BlockState clicked = level.getBlockState(pos);
        // directMerge receives whether the clicked slab lies high and the clicked side's 3D data
        // value (0 down, 1 up, 2 to 5 horizontal). For example, a low slab clicked on its top
        // gives (false, 1).
        if (clicked.is(slab) && SlabMergePolicy.directMerge(clicked.getValue(NativeProgrammableSlab.HALF) == Half.TOP,
                side.get3DDataValue())) {
            return pos;
        }
        // Otherwise the cell past the clicked face is tried. Any slab of this block there is
        // returned, whatever half it occupies.
        BlockPos beyond = pos.relative(side);
        return level.getBlockState(beyond).is(slab) ? beyond : null;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos target = mergeTarget(level, context.getClickedPos(), context.getClickedFace(), getBlock());
        // No merge target means an ordinary placement.
        if (target == null) return super.useOn(context);
        return combine(context.getPlayer(), level, target, context.getClickedFace(), context.getItemInHand());
    }

    private InteractionResult combine(Player player, Level level, BlockPos pos, Direction side, ItemStack stack) {
        // Refused for an empty stack, a player who may not build there, or an entity in the cube.
        if (stack.isEmpty() || player != null && (!player.mayUseItemAt(pos, side, stack) || !level.mayInteract(player, pos))
                || !level.isUnobstructed(null, Shapes.block().move(pos.getX(), pos.getY(), pos.getZ()))) {
            return InteractionResult.FAIL;
        }
        // The client only reports success. The block swap, the data transfer and the item use
        // happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockEntity slab = level.getBlockEntity(pos);
        if (slab == null) return InteractionResult.FAIL;
        // The block change replaces the block entity, so its data is kept and read into the new one.
        CompoundTag saved = slab.saveWithoutMetadata(level.registryAccess());
        BlockState full = EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get().defaultBlockState()
                .setValue(ProgrammableBlock.FACING, level.getBlockState(pos).getValue(NativeProgrammableSlab.FACING));
        // If the block cannot be set, the request fails before any sound plays or any item is
        // used.
        if (!level.setBlock(pos, full, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        BlockEntity merged = level.getBlockEntity(pos);
        // The saved data is loaded into the block entity that the new state created, then marked
        // changed so it is saved.
        if (merged != null) {
            merged.loadWithComponents(saved, level.registryAccess());
            merged.setChanged();
        }
        // This update is sent after the data is loaded, so clients receive the block with its
        // settings.
        level.sendBlockUpdated(pos, full, full, Block.UPDATE_ALL);
        SoundType sound = full.getSoundType(level, pos, player);
        // This is the volume and pitch mix that vanilla block placement uses. A sound with volume
        // 1.0 and pitch 1.0 plays at 1.0 and 0.8.
        level.playSound(player, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F,
                sound.getPitch() * 0.8F);
        // Instabuild players keep the item. Otherwise, and when there is no player, one item is
        // used.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
