/*
 * Places a segmented door block from an item and carries its configuration between stacks and
 * block entities. choices reads the configuration stored on a stack, keeps only whitelisted keys
 * laid over fixed defaults, and turns the result into a Choices record whose install method copies
 * every value onto a door entity. place checks the target and picks a panel depth, either from a
 * supporting door or from the click point. On the server it hands staging, rollback, installation
 * and recovery to NativeStationaryPlacement.commit through a Hooks object. Block updates,
 * setPlacedBy, the sound, the game event and the placement trigger all run only after commit
 * succeeds.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.segmented.SegmentedCellArtwork;

import java.util.Set;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public class NativeSegmentedItem extends BlockItem {
    /**
     * Key under which pick nests the entity settings inside CUSTOM_DATA; both choices and place
     * look for a compound stored under it.
     */
    public static final String CONFIGURATION = "BlockEntityTag";
    /**
     * Boolean flag written into the saved snapshot that recovery keeps on a retained entity.
     */
    public static final String RECOVERY      = "SegmentedPlacementRecovery";

    public static boolean mutating(Level level, BlockPos pos) {
        return NativeStationaryPlacement.mutating(level, pos);
    }

    public NativeSegmentedItem(NativeSegmentedDoorBlock block, Properties properties) {
        super(block, properties);
    }

    /**
     * Builds the stack for a pick action. With a door entity, its itemSettings go under
     * CONFIGURATION in CUSTOM_DATA, where choices(ItemStack) reads them back. With a null tile the
     * stack carries no stored configuration and places with defaults.
     */
    public static ItemStack pick(Item item, NativeSegmentedDoorEntity tile) {
        ItemStack stack = new ItemStack(item);
        if (tile != null) {
            CompoundTag root = new CompoundTag();
            root.put(CONFIGURATION, tile.itemSettings());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return stack;
    }

    /**
     * Every value a door entity needs at placement; built through the seven-argument constructor,
     * artwork is INHERITED.
     */
    public record Choices(
            NativeSegmentedDoorSettings settings,
            ChannelList channels,
            int ticks,
            boolean local,
            boolean opens,
            int texture,
            boolean configured,
            SegmentedCellArtwork artwork
    ) {
        public Choices(
                NativeSegmentedDoorSettings s,
                ChannelList c,
                int t,
                boolean l,
                boolean o,
                int x,
                boolean f
        ) {
            this(
                    s,
                    c,
                    t,
                    l,
                    o,
                    x,
                    f,
                    SegmentedCellArtwork.INHERITED
            );
        }

        /**
         * Copies all eight values onto the entity first, so publishLocal and scheduleRefresh run
         * only once every field holds its new value.
         */
        void install(NativeSegmentedDoorEntity tile) {
            tile.settings = settings;
            tile.channels = channels;
            tile.ticksPerSection = ticks;
            tile.localRedstone = local;
            tile.signalOpens = opens;
            tile.texture = texture;
            tile.cellArtwork = artwork;
            tile.configured = configured;
            tile.publishLocal();
            tile.scheduleRefresh();
        }
    }

    /**
     * Whitelist of tag keys taken from stored data; any other key in the source tag is dropped
     * before the settings are read.
     */
    private static final Set<String> KEYS = Set.of(
            "SegmentedSettings", "SegmentedPosition", "SegmentedSlide", "SegmentedStraight",
            "SegmentedLayout", "SegmentedWindow", "SegmentedShape", "SegmentedJoin",
            "SegmentedGlassMaterial", "SegmentedGlassShade", "SegmentedGlassTint",
            "SegmentedGlassLayout", "SegmentedTexture", "SegmentedCellTexture", "SegmentedSpeed",
            "SegmentedLocalRedstone", "SegmentedSignalOpens", "SegmentedConfigured",
            "RedstoneChannels"
    );

    /**
     * BLOCK_ENTITY_DATA wins when present. Otherwise the CONFIGURATION compound inside CUSTOM_DATA
     * is used. If neither exists, raw stays null and only defaults apply.
     */
    public static Choices choices(ItemStack stack) {
        CompoundTag raw = null;
        CustomData nativeData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (nativeData != null) {
            raw = nativeData.copyTag();
        } else {
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom != null) {
                CompoundTag root = custom.copyTag();
                if (root.contains(CONFIGURATION, Tag.TAG_COMPOUND)) {
                    raw = root.getCompound(CONFIGURATION);
                }
            }
        }
        return choices(raw);
    }

    /**
     * Starts from defaults: default settings, speed 10, local redstone on, signal opens on, not
     * configured and no channels. It then overlays copies of the whitelisted keys found in raw, so
     * a missing key keeps its default and raw itself is never altered.
     */
    public static Choices choices(CompoundTag raw) {
        CompoundTag merged = new CompoundTag();
        NativeSegmentedDoorSettings.DEFAULT.write(merged);
        merged.putInt("SegmentedSpeed", 10);
        merged.putBoolean("SegmentedLocalRedstone", true);
        merged.putBoolean("SegmentedSignalOpens", true);
        merged.putBoolean("SegmentedConfigured", false);
        merged.putIntArray("RedstoneChannels", new int[0]);
        if (raw != null) {
            CompoundTag selected = new CompoundTag();
            for (String key : KEYS) {
                if (raw.contains(key)) selected.put(key, raw.get(key).copy());
            }
            merged.merge(selected);
        }
        ChannelList channels = ChannelList.EMPTY;
        // If ChannelList.of rejects the int array with IllegalArgumentException, the door gets no
        // channels instead of the read failing.
        if (merged.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            try {
                channels = ChannelList.of(merged.getIntArray("RedstoneChannels"));
            } catch (IllegalArgumentException malformed) {
                channels = ChannelList.EMPTY;
            }
        }
        // Texture is -1 when the key is absent, is not an int, or fails validTexture.
        int texture = merged.contains("SegmentedTexture", Tag.TAG_INT)
                && NativeSegmentedDoorEntity.validTexture(merged.getInt("SegmentedTexture"))
                ? merged.getInt("SegmentedTexture")
                : -1;
        // Speed is clamped to 5..30: a stored 40 becomes 30, a stored 2 becomes 5, and a missing
        // value keeps the default 10.
        return new Choices(
                NativeSegmentedDoorSettings.read(merged),
                channels,
                Math.max(5, Math.min(30, merged.getInt("SegmentedSpeed"))),
                merged.getBoolean("SegmentedLocalRedstone"),
                merged.getBoolean("SegmentedSignalOpens"),
                texture,
                merged.getBoolean("SegmentedConfigured"),
                artwork(merged)
        );
    }

    /**
     * A SegmentedCellTexture tag of a non-int type makes the whole choices call throw, unlike bad
     * channels or texture, which fall back. An int goes to SegmentedCellArtwork.explicit with
     * validTexture as its check, and an absent key gives INHERITED.
     */
    private static SegmentedCellArtwork artwork(CompoundTag tag) {
        String key = "SegmentedCellTexture";
        if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) {
            throw new IllegalArgumentException("Invalid segment artwork type");
        }
        return tag.contains(key)
                ? SegmentedCellArtwork.explicit(tag.getInt(key), NativeSegmentedDoorEntity::validTexture)
                : SegmentedCellArtwork.INHERITED;
    }

    /**
     * Flag 16 sets neither the neighbour-notify (1) nor the client-sync (2) bit, so the staged
     * state stays quiet until place sends updates after a successful commit. restore puts the old
     * state back with the same flag. Both methods are protected, so a subclass may replace them.
     */
    protected boolean stage(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, 16);
    }

    protected boolean restore(Level level, BlockPos pos, BlockState old) {
        return level.setBlock(pos, old, 16);
    }

    /**
     * Builds the recovery copy for commit's retainRecovery hook. It returns null if the block at
     * pos is no longer the staged state, or if a fresh entity could not be attached. Otherwise it
     * installs choices, keeps a snapshot with RECOVERY set in retained, marks the entity inert and
     * flags it changed.
     */
    private static NativeSegmentedDoorEntity recovery(
            Level level,
            BlockPos pos,
            NativeSegmentedDoorBlock block,
            BlockState state,
            Choices choices
    ) {
        // Block states are shared instances, so this reference check passes only for exactly the
        // staged state.
        if (level.getBlockState(pos) != state) return null;
        BlockEntity raw = level.getBlockEntity(pos);
        NativeSegmentedDoorEntity owner = raw instanceof NativeSegmentedDoorEntity tile ? tile : null;
        if (owner == null) {
            owner = new NativeSegmentedDoorEntity(block.entityType(), pos, state);
            level.setBlockEntity(owner);
            // Reading the entity back confirms the new one is what is stored at pos; otherwise no
            // recovery entity is made.
            if (level.getBlockEntity(pos) != owner) return null;
        }
        choices.install(owner);
        CompoundTag retained = owner.saveWithoutMetadata(level.registryAccess());
        retained.putBoolean(RECOVERY, true);
        owner.retained = retained;
        owner.inert = true;
        owner.publishLocal();
        owner.setChanged();
        return owner;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        NativeSegmentedDoorBlock block = (NativeSegmentedDoorBlock) getBlock();
        BlockPos pos = context.getClickedPos();
        // Any failed precondition returns FAIL before the world is touched: no player, an empty
        // stack, an unloaded chunk, a y outside build height, or interaction not allowed.
        if (player == null || stack.isEmpty() || !context.canPlace() || !level.hasChunkAt(pos)
                || pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // Server only: placement is refused while NativeRedstoneChannels.open reports false for
        // this level. The client skips this check.
        if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return InteractionResult.FAIL;
        }
        BlockState old = level.getBlockState(pos);
        // The target must hold no block entity, must be replaceable in this context and must pass
        // the block's canAdd.
        if (old.hasBlockEntity()
                || level.getBlockEntity(pos) != null
                || !old.canBeReplaced(context)
                || !block.canAdd(level, pos)) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) {
            return InteractionResult.FAIL;
        }
        Choices selected = choices(stack);
        // The block behind the clicked face, the one the player clicked against, counts as a
        // support only when it is a loaded segmented door.
        NativeSegmentedDoorEntity support = NativeSegmentedTargets.loaded(
                level,
                pos.relative(context.getClickedFace().getOpposite())
        );
        Vec3 click = context.getClickLocation();
        // A support with the same facing passes on its own panel position, so the new door takes
        // the position of the door it was placed against. Otherwise PanelDepthPolicy derives the
        // position from the facing, the clicked face and the click's offset inside the block. For
        // example, a click at x 10.25 on a block at x 10 gives 0.25.
        int placement = support != null
                && support.facing() == state.getValue(NativeSegmentedDoorBlock.FACING)
                ? support.settings().position
                : PanelDepthPolicy.fromPlacement(
                state.getValue(NativeSegmentedDoorBlock.FACING).get3DDataValue(),
                context.getClickedFace().get3DDataValue(),
                (float) (click.x - pos.getX()),
                (float) (click.z - pos.getZ())
        );
        CustomData extra = stack.get(DataComponents.CUSTOM_DATA);
        // A stack carrying stored configuration keeps its saved position unchanged; only stacks
        // without one take the computed placement.
        boolean custom = stack.has(DataComponents.BLOCK_ENTITY_DATA)
                || (extra != null && extra.copyTag().contains(CONFIGURATION, Tag.TAG_COMPOUND));
        NativeSegmentedDoorSettings cfg = selected.settings();
        Choices choices = custom
                ? selected
                : new Choices(
                new NativeSegmentedDoorSettings(
                        cfg.direction,
                        cfg.straight,
                        cfg.layout,
                        cfg.activation,
                        cfg.window,
                        cfg.shape,
                        cfg.join,
                        cfg.glass,
                        placement
                ),
                selected.channels(),
                selected.ticks(),
                selected.local(),
                selected.opens(),
                selected.texture(),
                selected.configured(),
                selected.artwork()
        );
        // The client returns SUCCESS after the same checks without changing the world; only the
        // server commits.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // commit receives the live stack, so this copy keeps the stack as it was for setPlacedBy
        // and the placement trigger.
        ItemStack placedStack = stack.copy();
        // commit drives the placement through the hooks below. A false result makes place return
        // FAIL and skip every follow-up step.
        boolean committed = NativeStationaryPlacement.commit(
                level,
                pos,
                old,
                state,
                player,
                stack,
                new NativeStationaryPlacement.Hooks<NativeSegmentedDoorEntity>() {
                    @Override
                    public boolean stage() {
                        return NativeSegmentedItem.this.stage(level, pos, state);
                    }

                    @Override
                    public boolean restore() {
                        return NativeSegmentedItem.this.restore(level, pos, old);
                    }

                    @Override
                    public NativeSegmentedDoorEntity owner() {
                        return level.getBlockEntity(pos) instanceof NativeSegmentedDoorEntity tile
                                ? tile
                                : null;
                    }

                    @Override
                    public void install(NativeSegmentedDoorEntity owner) {
                        // Besides the chosen values, the entity records fluids from the replaced
                        // state through capturePlacementFluids.
                        choices.install(owner);
                        owner.capturePlacementFluids(old);
                    }

                    @Override
                    public NativeSegmentedDoorEntity retainRecovery() {
                        return recovery(level, pos, block, state, choices);
                    }

                    @Override
                    public String label() {
                        return "Segmented";
                    }
                }
        );
        if (!committed) return InteractionResult.FAIL;
        // Flags 3 send the neighbour and client updates from old to the final state that staging
        // with flag 16 held back.
        level.markAndNotifyBlock(pos, level.getChunkAt(pos), old, state, 3, 512);
        block.setPlacedBy(level, pos, state, player, placedStack);
        SoundType sound = state.getSoundType(level, pos, player);
        // A sound type with volume 1.0 and pitch 1.0 plays here at volume (1.0 + 1) / 2 = 1.0 and
        // pitch 0.8.
        level.playSound(
                null,
                pos,
                sound.getPlaceSound(),
                SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f,
                sound.getPitch() * 0.8f
        );
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        if (player instanceof ServerPlayer server) {
            CriteriaTriggers.PLACED_BLOCK.trigger(server, pos, placedStack);
        }
        return InteractionResult.CONSUME;
    }
}
