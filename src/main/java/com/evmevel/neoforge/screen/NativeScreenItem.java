/*
 * Block item that places a screen in stages so its settings can be seeded into the new tile. place
 * runs the placement checks, derives the block state and prepared settings, and turns any
 * IllegalArgumentException into FAIL before the world is touched. On the server it hands stage,
 * restore, install and recovery hooks to NativeStationaryPlacement.commit. Only after a successful
 * commit does it notify neighbours, call setPlacedBy, play the sound, emit the game event and fire
 * the advancement trigger.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.screen.ScreenPlacement;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/** Screen block item that stages placement before screen settings are seeded. */
public class NativeScreenItem extends BlockItem {
    public NativeScreenItem(NativeScreenBlock block,
            Item.Properties properties) {
        super(block, properties);
    }

    public static boolean mutating(Level level, BlockPos pos) {
        return NativeStationaryPlacement.mutating(level, pos);
    }

    /**
     * Staging writes the state with UPDATE_KNOWN_SHAPE only; the full UPDATE_ALL notification
     * happens after commit succeeds.
     */
    protected boolean stage(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Restore writes the previous state back with the same limited flag.
     */
    protected boolean restore(Level level, BlockPos pos, BlockState old) {
        return level.setBlock(pos, old, Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Recovery hook: it returns null if the block at pos is no longer the staged state, or if a
     * newly created tile did not stay registered. Otherwise it loads the prepared snapshot with
     * the recovery flag set into the existing or new tile, and throws if loading made that tile
     * active.
     */
    private static NativeScreenEntity recovery(Level level, BlockPos pos,
            BlockState state, NativeScreenItemSettings.Prepared prepared) {
        if (level.getBlockState(pos) != state) return null;
        NativeScreenEntity owner = level.getBlockEntity(pos)
            instanceof NativeScreenEntity tile ? tile : null;
        if (owner == null) {
            owner = new NativeScreenEntity(prepared.type(), pos, state,
                prepared.family(), NativeScreenCatalog.INSTANCE);
            level.setBlockEntity(owner);
            if (level.getBlockEntity(pos) != owner) return null;
        }
        CompoundTag original = prepared.snapshot();
        original.putBoolean("ScreenPlacementRecovery", true);
        owner.loadWithComponents(original, prepared.registries());
        if (!owner.inert()) {
            throw new IllegalStateException(
                "Screen recovery owner became active");
        }
        owner.setChanged();
        return owner;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        NativeScreenBlock block = (NativeScreenBlock) getBlock();
        if (player == null || stack.isEmpty() || !context.canPlace()
                || !level.hasChunkAt(pos)
                || level.isOutsideBuildHeight(pos)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(),
                    stack)) return InteractionResult.FAIL;
        if (level instanceof ServerLevel server
                && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState old = level.getBlockState(pos);
        // Positions already holding a block entity, or a block the context cannot replace, are
        // refused, so staging never overwrites an existing tile.
        if (old.hasBlockEntity() || level.getBlockEntity(pos) != null
                || !old.canBeReplaced(context)) {
            return InteractionResult.FAIL;
        }
        ScreenPlacement.Result placement = block.placement(context);
        BlockState state;
        NativeScreenItemSettings.Prepared prepared;
        try {
            // Display-arm and yoke blocks use their own getStateForPlacement; all other screen
            // blocks take their state from the placement result.
            state = block instanceof NativeDisplayArmBlock || block instanceof NativeYokeScreenBlock
                ? block.getStateForPlacement(context)
                : block.state(placement.state);
            if (!canPlace(context, state)) return InteractionResult.FAIL;
            // This entity is built only so its type can be passed to prepare; it is never added to
            // the level.
            BlockEntity blank = block.newBlockEntity(pos, state);
            if (!(blank instanceof NativeScreenEntity seed)) {
                return InteractionResult.FAIL;
            }
            NativeScreenItemSettings.Prepared initial =
                NativeScreenItemSettings.prepare(seed.getType(), pos,
                    state, block.family(),
                    NativeScreenItemSettings.configuration(stack),
                    level.registryAccess());
            prepared = NativeScreenItemSettings.mounting(initial,
                placement);
        } catch (IllegalArgumentException invalid) {
            return InteractionResult.FAIL;
        }
        // The client stops here with SUCCESS and changes nothing in the world.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // The copy is taken before commit, and setPlacedBy and the advancement trigger receive
        // that copy.
        ItemStack placed = stack.copy();
        boolean committed = NativeStationaryPlacement.commit(level,
            pos, old, state, player, stack,
            new NativeStationaryPlacement.Hooks<NativeScreenEntity>() {
            public boolean stage() {
                return NativeScreenItem.this.stage(level, pos, state);
            }
            public boolean restore() {
                return NativeScreenItem.this.restore(level, pos, old);
            }
            public NativeScreenEntity owner() {
                return level.getBlockEntity(pos)
                    instanceof NativeScreenEntity tile ? tile : null;
            }
            public void install(NativeScreenEntity owner) {
                NativeScreenItemSettings.install(owner, prepared);
            }
            public NativeScreenEntity retainRecovery() {
                return NativeScreenItem.recovery(level, pos, state, prepared);
            }
            public String label() { return "Screen"; }
        });
        if (!committed) return InteractionResult.FAIL;
        // Neighbours are told only now, with UPDATE_ALL and 512, the recursion limit that setBlock
        // uses by default.
        level.markAndNotifyBlock(pos, level.getChunkAt(pos), old,
            state, Block.UPDATE_ALL, 512);
        block.setPlacedBy(level, pos, state, player, placed);
        SoundType sound = state.getSoundType(level, pos, player);
        // Same volume and pitch mix as for ordinary block placement: a sound with volume 1.0 and
        // pitch 1.0 plays at volume 1.0 and pitch 0.8.
        level.playSound(null, pos, sound.getPlaceSound(),
            SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F,
            sound.getPitch() * 0.8F);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.PLACED_BLOCK.trigger(serverPlayer, pos,
                placed);
        }
        return InteractionResult.CONSUME;
    }

}
