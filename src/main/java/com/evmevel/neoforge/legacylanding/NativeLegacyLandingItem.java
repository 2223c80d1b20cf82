/*
 * Places a landing gear block from a held item, and changes the world only after the clicked cell
 * and every cell reserved for the chosen size pass the checks: loaded, editable, empty and not
 * blocked. configuration turns the stack's custom or block-entity data into one tag, and its
 * LegacyLandingSettings entry is parsed and checked against the block's kind. On the server the
 * placement is committed through NativeStationaryPlacement with hooks that set the block, install
 * settings and footprint, roll both back, or keep a recovery record holding a one-count copy of
 * the item. Neighbour updates, sound and the place event follow only a successful commit.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public final class NativeLegacyLandingItem extends BlockItem {
    public NativeLegacyLandingItem(NativeLegacyLandingBlock block, Properties properties) { super(block, properties); }

    /**
     * Returns the custom data unchanged when it already holds a LegacyLandingRecovery or
     * LegacyLandingSettings compound. Otherwise it builds a fresh tag whose LegacyLandingSettings
     * is copied from a BlockEntityTag compound, then replaced by the BLOCK_ENTITY_DATA component
     * if that is present. A stack with neither source gives an empty tag.
     */
    static CompoundTag configuration(ItemStack stack) {
        CompoundTag result = new CompoundTag();
        var custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            CompoundTag raw = custom.copyTag();
            // Returning here means the BLOCK_ENTITY_DATA component is never read for such stacks.
            if (raw.contains("LegacyLandingRecovery", CompoundTag.TAG_COMPOUND)) return raw;
            if (raw.contains("LegacyLandingSettings", CompoundTag.TAG_COMPOUND)) return raw;
            if (raw.contains("BlockEntityTag", CompoundTag.TAG_COMPOUND)) result.put("LegacyLandingSettings", raw.getCompound("BlockEntityTag").copy());
        }
        var legacy = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (legacy != null) result.put("LegacyLandingSettings", legacy.copyTag());
        return result;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level world = context.getLevel();
        Player actor = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        // A missing player, an empty stack, a replaced or unloaded cell, missing edit rights or a
        // cell held by a ramp all fail before any placement state is computed.
        if (actor == null || stack.isEmpty() || !context.canPlace()
            || !world.mayInteract(actor, pos)
            || !actor.mayUseItemAt(pos, context.getClickedFace(), stack)
            || !NativeLegacyLandingBlock.loaded(world, pos)
            || NativeRampHeldOwners.blocked(world, pos)) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        // An existing block entity at the clicked cell rejects placement, so no tile is
        // overwritten.
        if (state == null || world.getBlockEntity(pos) != null) return InteractionResult.FAIL;

        BlockState old = world.getBlockState(pos);
        NativeLegacyLandingBlock block = (NativeLegacyLandingBlock) this.getBlock();
        CompoundTag choices = configuration(stack);
        NativeLegacyLandingData.Configuration settings;
        try {
            // A missing settings entry reads as an empty compound. Malformed data throws
            // IllegalArgumentException, which is turned into FAIL below, as is a configuration the
            // block's kind does not allow.
            settings = NativeLegacyLandingData.read(choices.getCompound("LegacyLandingSettings")).configuration();
            if (!NativeLegacyLandingData.configurable(block.kind, settings)) return InteractionResult.FAIL;
        } catch (IllegalArgumentException malformed) { return InteractionResult.FAIL; }
        // Offsets come from the chosen size and are relative to the clicked cell. Any single cell
        // that fails a check aborts the placement before the world is touched.
        for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(0, settings.size())) {
            BlockPos at = pos.offset(offset.x, offset.y, offset.z);
            if (world.isOutsideBuildHeight(at)
                || !NativeLegacyLandingBlock.loaded(world, at)
                || !world.getBlockState(at).isAir()
                || world.getBlockEntity(at) != null
                || !world.mayInteract(actor, at)
                || !actor.mayUseItemAt(at, context.getClickedFace(), stack)
                || NativeRampHeldOwners.blocked(world, at)) return InteractionResult.FAIL;
        }
        // Builds a pose with rotation 0 and the facing chosen for placement. Its root-cell shape
        // is moved to world coordinates and tested for entities in the way.
        NativeLegacyShapes.Pose preview = new NativeLegacyShapes.Pose(
            block.kind, settings.size(), 0f, state.getValue(NativeLegacyLandingBlock.FACING));
        if (!world.isUnobstructed(actor,
            preview.cell(BlockPos.ZERO).move(pos.getX(), pos.getY(), pos.getZ()))) return InteractionResult.FAIL;
        // The client has run the same checks and reports success without changing anything; only
        // the server goes on to place.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        if (!(world instanceof ServerLevel server) || !server.getServer().isSameThread()) return InteractionResult.FAIL;

        CompoundTag originalItem;
        // Serializes a single-count copy before the commit, so a recovery record keeps the item as
        // it was. An item that cannot be written fails the placement.
        try { originalItem = NativeInventoryItems.write(stack.copyWithCount(1), world.registryAccess()); }
        catch (IllegalArgumentException unsupported) { return InteractionResult.FAIL; }
        // A one-element array lets the hooks share the footprint plan: install sets it, and
        // restore undoes it only if install got that far.
        NativeLegacyFootprints.Plan[] reservation = new NativeLegacyFootprints.Plan[1];
        try {
            if (!NativeStationaryPlacement.commit(world, pos, old, state, actor, stack, new NativeStationaryPlacement.Hooks<NativeLegacyLandingEntity>() {
                // Staging skips the full neighbour update; that update is sent after a successful
                // commit.
                @Override public boolean stage() { return world.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE); }
                @Override public NativeLegacyLandingEntity owner() {
                    return world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity tile ? tile : null;
                }
                @Override public void install(NativeLegacyLandingEntity tile) {
                    tile.installItem(choices);
                    reservation[0] = NativeLegacyFootprints.prepare(tile, settings, 0f);
                    reservation[0].install();
                }
                @Override public boolean restore() {
                    if (reservation[0] != null) reservation[0].undo();
                    // setBlock returns false when the state is unchanged, so an old state already
                    // in place still counts as restored.
                    return world.setBlock(pos, old, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE) || world.getBlockState(pos) == old;
                }
                @Override public NativeLegacyLandingEntity retainRecovery() {
                    NativeLegacyLandingEntity tile = owner();
                    if (tile == null) return null;
                    CompoundTag details = new CompoundTag(); details.put("OriginalItem", originalItem.copy());
                    tile.failRecovery(choices, details); return tile;
                }
                @Override public String label() { return "Telescopic landing gear"; }
            })) return InteractionResult.FAIL;
        } catch (RuntimeException failed) { return InteractionResult.FAIL; }
        NativeLegacyLandingEntity root = NativeLegacyLandingBlock.at(world, pos);
        if (root == null) return InteractionResult.FAIL;
        root.placed();
        // Sends the block updates that staging left out, now that the tile is installed.
        world.markAndNotifyBlock(pos, world.getChunkAt(pos), old, state, Block.UPDATE_ALL, Block.UPDATE_LIMIT);
        world.updateNeighborsAt(pos, block);
        SoundType sound = state.getSoundType(world, pos, actor);
        world.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
            (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
        world.gameEvent(actor, GameEvent.BLOCK_PLACE, pos);
        return InteractionResult.CONSUME;
    }
}
