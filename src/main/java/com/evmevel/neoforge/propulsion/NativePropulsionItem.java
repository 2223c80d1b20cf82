/*
 * Places propulsion blocks from item stacks and builds the stacks that picking or breaking a
 * placed block yields. configured stores a settings compound under CONFIGURATION in custom data,
 * and configuration reads it back, so stacks from pick and drop can be placed again. place checks
 * the player, position and replaced block, then resolves the variant and prepares the entity
 * payload before touching the world. On the server it passes staging, rollback, installation and
 * recovery to NativeStationaryPlacement.commit through hook callbacks. Only after a successful
 * commit does it notify neighbours and run the sound, game event and advancement trigger.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.propulsion.PropulsionDefinition;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

public class NativePropulsionItem extends BlockItem {
    /**
     * CONFIGURATION is the custom-data key holding the settings compound. A compound that contains
     * RECOVERY or PLACEMENT_RECOVERY marks a snapshot stack, and place refuses to place it.
     */
    public static final String CONFIGURATION = "BlockEntityTag", RECOVERY = "PropulsionRecoverySnapshot", PLACEMENT_RECOVERY = "PropulsionPlacementRecovery";

    public NativePropulsionItem(NativePropulsionBlock block, Item.Properties properties) {
        super(block, properties);
    }

    public static boolean mutating(Level level, BlockPos position) { return NativeStationaryPlacement.mutating(level, position); }

    /**
     * Block-entity data takes precedence and is returned as a copy. Otherwise the result is a copy
     * of the compound under CONFIGURATION in custom data, or null when there is no custom data or
     * no such entry. A CONFIGURATION entry of a non-compound type throws IllegalArgumentException,
     * which place turns into FAIL.
     */
    public static CompoundTag configuration(ItemStack stack) {
        CustomData item = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (item != null) return item.copyTag();
        CustomData old = stack.get(DataComponents.CUSTOM_DATA);
        if (old == null) return null;
        CompoundTag tag = old.copyTag();
        if (tag.contains(CONFIGURATION) && !tag.contains(CONFIGURATION, CompoundTag.TAG_COMPOUND)) throw new IllegalArgumentException("Malformed propulsion item configuration");
        return tag.contains(CONFIGURATION, CompoundTag.TAG_COMPOUND) ? tag.getCompound(CONFIGURATION).copy() : null;
    }

    /**
     * An empty configuration gives a bare stack with no custom data. Otherwise a copy is stored,
     * so later edits to the caller's tag do not reach the stack.
     */
    private static ItemStack configured(Item item, CompoundTag configuration) {
        ItemStack stack = new ItemStack(item);
        if (!configuration.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.put(CONFIGURATION, configuration.copy());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** Picked stack carries the live settings, or the recovery snapshot of an inert engine. */
    public static ItemStack pick(NativePropulsionBlock block, NativePropulsionEntity block_entity) {
        // An inert engine yields a stack holding only its recovery snapshot, and place refuses
        // such stacks. Without a block entity, the definition's drop configuration is used instead
        // of live settings.
        if (block_entity != null && block_entity.inert()) {
            CompoundTag tag = new CompoundTag();
            tag.put(RECOVERY, block_entity.recoverySnapshot());
            return configured(block.familyItem(), tag);
        }
        return configured(block.familyItem(), block_entity == null ? NativePropulsionPlacement.drop(block.definition()) : NativePropulsionPlacement.pick(block.definition(), block_entity.settings()));
    }

    public static ItemStack drop(NativePropulsionBlock block, NativePropulsionEntity block_entity) {
        // Only inert engines drop their snapshot. A live engine drops the definition's default
        // configuration, not its current settings.
        return block_entity != null && block_entity.inert() ? pick(block, block_entity) : configured(block.familyItem(), NativePropulsionPlacement.drop(block.definition()));
    }

    /**
     * Sets the block with UPDATE_KNOWN_SHAPE only, so neighbours get no update during commit.
     * place sends the full update afterwards through markAndNotifyBlock.
     */
    protected boolean stage(Level level, BlockPos position, BlockState state) {
        return level.setBlock(position, state, Block.UPDATE_KNOWN_SHAPE);
    }

    protected boolean restore(Level level, BlockPos position, BlockState state) {
        return level.setBlock(position, state, Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Attaches the prepared payload as a placement recovery. It returns null if the block state at
     * the position is no longer the placed state, or if the level did not keep a newly created
     * entity. setChanged marks the entity so the recovery data is saved.
     */
    private static NativePropulsionEntity recover(Level level, BlockPos position, BlockState state, NativePropulsionEntity.Prepared payload) {
        if (level.getBlockState(position) != state) return null;
        NativePropulsionEntity tile = level.getBlockEntity(position) instanceof NativePropulsionEntity existing ? existing : null;
        if (tile == null) {
            tile = new NativePropulsionEntity(((NativePropulsionBlock) state.getBlock()).entityType(), position, state);
            level.setBlockEntity(tile);
            if (level.getBlockEntity(position) != tile) return null;
        }
        tile.retainPlacementRecovery(payload);
        tile.setChanged();
        return tile;
    }

    @Override public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos position = context.getClickedPos();
        NativePropulsionBlock block = (NativePropulsionBlock) getBlock();
        // Any failed precondition returns FAIL before the world or the stack is touched.
        if (player == null || stack.isEmpty() || !context.canPlace() || !level.hasChunkAt(position) || level.isOutsideBuildHeight(position) || !level.mayInteract(player, position) || !player.mayUseItemAt(position, context.getClickedFace(), stack)) return InteractionResult.FAIL;
        // While the server's redstone channels are not open, no propulsion block can be placed.
        if (level instanceof ServerLevel served && !NativeRedstoneChannels.open(served)) return InteractionResult.FAIL;
        BlockState old = level.getBlockState(position);
        // Only a replaceable position with no block entity is accepted, so nothing with stored
        // data is overwritten.
        if (old.hasBlockEntity() || level.getBlockEntity(position) != null || !old.canBeReplaced(context)) return InteractionResult.FAIL;
        // Prepare the placement before any world change or client feedback.
        BlockState state; NativePropulsionEntity.Prepared payload;
        try {
            CompoundTag item = configuration(stack);
            // Snapshot stacks from pick or drop of an inert engine cannot be placed.
            if (item != null && (item.contains(RECOVERY) || item.contains(PLACEMENT_RECOVERY))) return InteractionResult.FAIL;
            // The definition chosen from the clicked face and hit can belong to another variant of
            // the block family. If the family has no block for it, placement fails.
            PropulsionDefinition definition = NativePropulsionPlacement.select(block.definition().id, item, context.getClickedFace(), NativePlacementHit.hit(context));
            NativePropulsionBlock candidate = block.variant(definition.id);
            if (candidate == null) return InteractionResult.FAIL;
            state = candidate.defaultBlockState().setValue(NativePropulsionBlock.FACING, context.getClickedFace());
            if (!canPlace(context, state)) return InteractionResult.FAIL;
            // The stack's settings are passed only when the chosen variant is the item's own
            // block; other variants are prepared without them.
            payload = NativePropulsionEntity.prepareItem(candidate, position, state, candidate == block ? item : null, level.registryAccess());
        } catch (IllegalArgumentException malformed) { return InteractionResult.FAIL; }
        // The client stops after the same checks and returns SUCCESS without changing the world.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // commit is given the live stack, and this copy keeps it as it was before commit for
        // setPlacedBy and the advancement trigger.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(level, position, old, state, player, stack, new NativeStationaryPlacement.Hooks<NativePropulsionEntity>() {
            @Override public boolean stage() { return NativePropulsionItem.this.stage(level, position, state); }
            @Override public boolean restore() { return NativePropulsionItem.this.restore(level, position, old); }
            @Override public NativePropulsionEntity owner() { return level.getBlockEntity(position) instanceof NativePropulsionEntity tile ? tile : null; }
            @Override public void install(NativePropulsionEntity tile) { tile.installItem(payload); }
            @Override public NativePropulsionEntity retainRecovery() { return recover(level, position, state, payload); }
            @Override public String label() { return "Propulsion"; }
        });
        if (!committed) return InteractionResult.FAIL;
        NativePropulsionService.flush(level);
        // Sends the full neighbour and client update that staging deliberately withheld.
        level.markAndNotifyBlock(position, level.getChunkAt(position), old, state, Block.UPDATE_ALL, Block.UPDATE_LIMIT);
        state.getBlock().setPlacedBy(level, position, state, player, placed);
        SoundType sound = state.getSoundType(level, position, player);
        // Uses the block's sound with averaged volume and lowered pitch. For example, a volume of
        // 1.0 and a pitch of 1.0 play at volume 1.0 and pitch 0.8.
        level.playSound(null, position, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, position);
        if (player instanceof ServerPlayer served) CriteriaTriggers.PLACED_BLOCK.trigger(served, position, placed);
        return InteractionResult.CONSUME;
    }
}
