/*
 * Places Light blocks from an item and carries a Light's settings between placed blocks and item
 * stacks. place runs its checks and parses the stack's configuration into a Prepared value before
 * it touches the world. The client stops there. On the server, place hands staging, rollback,
 * owner lookup, install and recovery to NativeStationaryPlacement.commit through anonymous hooks.
 * Only after a successful commit does it flush the Light service, send the block updates and run
 * the usual placement effects. pick writes settings, or a pending recovery snapshot, into custom
 * data under the key that configuration reads back.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenCatalog;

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

/**
 * Block item for the Light family; placement installs the item's configuration through a staged commit.
 */
public class NativeLightItem extends BlockItem {
    /**
     * Key inside custom data that pick writes and configuration reads, so the two stay symmetric.
     */
    public static final String CONFIGURATION = "BlockEntityTag";
    /**
     * Nested key that holds the owner's recovery snapshot in place of its ordinary settings.
     */
    public static final String RECOVERY = "LightRecoverySnapshot";
    public static final String PLACEMENT_RECOVERY = "LightPlacementRecovery";

    public NativeLightItem(NativeLightBlock block, Item.Properties properties) {
        super(block, properties);
    }

    public static boolean mutating(Level world, BlockPos pos) {
        return NativeStationaryPlacement.mutating(world, pos);
    }

    /**
     * Block entity data takes precedence over custom data, and either way a copy is returned that
     * the caller may modify. The result is null when neither component exists, or when custom data
     * lacks the key.
     */
    public static CompoundTag configuration(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null) return data.copyTag();
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        CompoundTag root = custom.copyTag();
        // Type id 10 is the NBT compound tag, so a key holding any other tag type throws; place
        // turns that exception into FAIL.
        if (root.contains(CONFIGURATION) && !root.contains(CONFIGURATION, 10)) {
            throw new IllegalArgumentException("Malformed Light item configuration");
        }
        return root.contains(CONFIGURATION, 10) ? root.getCompound(CONFIGURATION).copy() : null;
    }

    /**
     * A null owner gives a bare stack. When the owner requires recovery, its settings are replaced
     * by a compound holding only the recovery snapshot, so the pending recovery travels with the
     * item instead.
     */
    public static ItemStack pick(Item item, NativeLightEntity owner) {
        ItemStack stack = new ItemStack(item);
        if (owner != null) {
            CompoundTag config = owner.itemSettings();
            if (owner.recoveryRequired()) {
                config = new CompoundTag();
                config.put(RECOVERY, owner.recoverySnapshot());
            }
            CompoundTag root = new CompoundTag();
            root.put(CONFIGURATION, config);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return stack;
    }

    /**
     * UPDATE_KNOWN_SHAPE sends no neighbour or client notifications; place sends those itself with
     * markAndNotifyBlock, but only once commit succeeds.
     */
    protected boolean stage(Level world, BlockPos pos, BlockState state) {
        return world.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    protected boolean restore(Level world, BlockPos pos, BlockState old) {
        return world.setBlock(pos, old, Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Returns null when the block at pos is no longer the staged state. It also returns null when
     * the level does not keep a newly created entity. Otherwise the prepared choices are retained
     * on the owner, and the owner is marked changed so they are saved.
     */
    private static NativeLightEntity recovery(Level world, BlockPos pos, BlockState state,
            NativeLightBlock block, NativeLightEntity.Prepared choices) {
        if (world.getBlockState(pos) != state) return null;
        NativeLightEntity owner = world.getBlockEntity(pos) instanceof NativeLightEntity tile ? tile : null;
        if (owner == null) {
            owner = new NativeLightEntity(block.entityType(), pos, state, NativeScreenCatalog.INSTANCE);
            world.setBlockEntity(owner);
            if (world.getBlockEntity(pos) != owner) return null;
        }
        owner.retainPlacementRecovery(choices);
        owner.setChanged();
        return owner;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level world = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativeLightBlock block = (NativeLightBlock) getBlock();
        // Any failed precondition, including a missing player, rejects placement before anything
        // is parsed or staged.
        if (player == null || stack.isEmpty() || !context.canPlace()
                || !world.hasChunkAt(pos) || world.isOutsideBuildHeight(pos)
                || !world.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // On the server, placement is refused while the redstone channel service reports closed.
        if (world instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState old = world.getBlockState(pos);
        // Staging never overwrites a block that carries a block entity, or a position where one
        // still exists.
        if (old.hasBlockEntity() || world.getBlockEntity(pos) != null
                || !old.canBeReplaced(context)) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) return InteractionResult.FAIL;
        NativeLightEntity.Prepared choices;
        // Parsing runs on both sides, so a malformed stack fails on the client as well, without an
        // exception escaping.
        try {
            choices = NativeLightEntity.prepareItem(block.entityType(), pos, state,
                    configuration(stack), world.registryAccess());
        } catch (IllegalArgumentException invalid) {
            return InteractionResult.FAIL;
        }
        // The client only reports success; every world change below runs on the server.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        // A copy taken before commit, which receives the live stack; setPlacedBy and the
        // advancement trigger use this copy.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(world, pos, old, state, player, stack,
                new NativeStationaryPlacement.Hooks<NativeLightEntity>() {
                    @Override
                    public boolean stage() {
                        return NativeLightItem.this.stage(world, pos, state);
                    }

                    @Override
                    public boolean restore() {
                        return NativeLightItem.this.restore(world, pos, old);
                    }

                    @Override
                    public NativeLightEntity owner() {
                        return world.getBlockEntity(pos) instanceof NativeLightEntity owner ? owner : null;
                    }

                    @Override
                    public void install(NativeLightEntity owner) {
                        owner.installItem(choices);
                    }

                    @Override
                    public NativeLightEntity retainRecovery() {
                        return NativeLightItem.recovery(world, pos, state, block, choices);
                    }

                    @Override
                    public String label() {
                        return "Light";
                    }
                });
        if (!committed) return InteractionResult.FAIL;
        // The cast holds because the client side returned earlier.
        NativeLightService.flush((ServerLevel) world);
        // Sends the neighbour and client updates that staging skipped, treating the change as
        // going from the original state to the placed one.
        world.markAndNotifyBlock(pos, world.getChunkAt(pos), old, state,
                Block.UPDATE_ALL, Block.UPDATE_LIMIT);
        block.setPlacedBy(world, pos, state, player, placed);
        SoundType sound = state.getSoundType(world, pos, player);
        // The same volume and pitch rule as normal block placement: a volume of 1.0 stays at
        // (1.0+1)/2 = 1.0, and a pitch of 1.0 becomes 0.8.
        world.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
        world.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, pos, placed);
        }
        return InteractionResult.CONSUME;
    }
}
