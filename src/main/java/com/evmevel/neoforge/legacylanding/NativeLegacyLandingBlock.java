/*
 * Runs the invisible, horizontally facing block whose cells together form one landing-gear
 * footprint, with a block entity in each cell. Most queries first resolve the clicked cell to its
 * root entity through `owner`, which accepts only a physical root, or a helper that the root also
 * claims and declares in its footprint. Outline, collision and ray shapes come from the root's
 * shape for that cell's offset. Using the block toggles extension through the root's controller,
 * and breaking it lets a prepared stack drive the drops. Removing a claimed cell tears down the
 * whole footprint unless footprint code is already changing that position.
 */
package com.evmevel.neoforge.legacylanding;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeLegacyLandingBlock extends HorizontalDirectionalBlock
        implements EntityBlock, NativeAuthoredBlockRay {
    /**
     * Part of the state definition with FACING; in this class both flags are only ever set to
     * their false default.
     */
    public static final BooleanProperty LOWER = BooleanProperty.create("lower");
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    /**
     * Not part of the block properties, so the codec has to capture it separately; `onRemove`
     * compares it with the root's kind.
     */
    public final NativeLegacyLandingKind kind;

    public NativeLegacyLandingBlock(NativeLegacyLandingKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LOWER, false)
                .setValue(EXTENDED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Rebuilds the block with this instance's kind, since `simpleCodec` only supplies the
        // properties.
        return simpleCodec(properties -> new NativeLegacyLandingBlock(kind, properties));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LOWER, EXTENDED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeLegacyLandingEntity(pos, state);
    }

    /**
     * Reports false for a null getter, and true for getters that are neither a Level nor a
     * LevelReader. A Level is checked by chunk coordinates, so x = -1 maps to chunk -1 and x = 17
     * to chunk 1.
     */
    public static boolean loaded(BlockGetter world, BlockPos pos) {
        if (world == null) {
            return false;
        }
        if (world instanceof Level level) {
            return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
        return !(world instanceof LevelReader reader) || reader.hasChunkAt(pos);
    }

    /**
     * Yields a block entity only when the chunk is loaded, the block is any landing block, the
     * entity has the right type and is not inert; otherwise null.
     */
    static NativeLegacyLandingEntity at(BlockGetter world, BlockPos pos) {
        return loaded(world, pos)
                && world.getBlockState(pos).getBlock() instanceof NativeLegacyLandingBlock
                && world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity tile
                && !tile.inert()
                ? tile : null;
    }

    /**
     * Ownership is checked in both directions: the helper's owner position must resolve to a
     * physical root that claims this helper and declares this position. A helper that points at a
     * root which no longer lists it resolves to null.
     */
    public static NativeLegacyLandingEntity owner(BlockGetter world, BlockPos pos) {
        NativeLegacyLandingEntity tile = at(world, pos);
        if (tile == null) {
            return null;
        }
        if (tile.physicalRoot()) {
            return tile;
        }
        if (!tile.owned()) {
            return null;
        }
        NativeLegacyLandingEntity root = at(world, tile.ownerPos());
        return root != null
                && root.physicalRoot()
                && root.ownHelper(tile)
                && NativeLegacyFootprints.declared(root, pos)
                ? root : null;
    }

    /**
     * Takes the strongest signal that any of the six loaded neighbours sends toward this position,
     * skipping unloaded ones. Signals of 3 and 12 give 12, and no loaded neighbours give 0.
     */
    static int localPower(ServerLevel world, BlockPos pos) {
        int level = 0;
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (loaded(world, next)) {
                level = Math.max(level, world.getSignal(next, side));
            }
        }
        return level;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placer: a player looking north places the block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity actor, ItemStack stack) {
        super.setPlacedBy(world, pos, state, actor, stack);
        // Runs on the server only, and only when the new cell resolves to an active landing
        // entity.
        if (!world.isClientSide && at(world, pos) != null) {
            at(world, pos).placed();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so every tick runs server-side. The type check is needed
        // because the ticker is typed generically.
        return world.isClientSide ? null : (level, pos, current, tile) -> {
            if (tile instanceof NativeLegacyLandingEntity landing) {
                landing.tick();
            }
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The standard block renderer draws no model for this block.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Each cell shows its slice of the root's shape at the offset from the root. With the root
        // at (10,64,10), the cell at (10,66,11) uses cell (0,2,1). Unresolved cells get an empty
        // shape, so they have no outline and no collision.
        NativeLegacyLandingEntity root = owner(world, pos);
        return root == null ? Shapes.empty()
                : root.shape().cell(pos.subtract(root.getBlockPos()));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return getShape(state, world, pos, context);
    }

    @Override
    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
        // Reports no sturdy faces, so blocks that need support cannot rest on any cell.
        return Shapes.empty();
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter world, BlockPos pos) {
        // Lets light pass through unchanged.
        return 0;
    }

    @Override
    public BlockHitResult traceAuthored(BlockState state, BlockGetter world, BlockPos pos, Vec3 start, Vec3 end) {
        // Clips the segment against the same per-cell shape used for the outline, so the hit test
        // matches what is drawn.
        NativeLegacyLandingEntity root = owner(world, pos);
        return root == null ? null
                : root.shape().cell(pos.subtract(root.getBlockPos())).clip(start, end, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player actor, BlockHitResult hit) {
        // Any main-hand item passes, which leaves the configurizer and other items to `useItemOn`
        // and their own handlers.
        if (!actor.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        NativeLegacyLandingEntity root = owner(world, pos);
        if (root == null) {
            return InteractionResult.FAIL;
        }
        NativeLegacyLandingEntity controller = root.controller();
        // Sneaking opens the configuration instead of toggling.
        if (actor.isShiftKeyDown()) {
            return NativeLegacyLandingConfiguration.open(actor, world, pos)
                    ? InteractionResult.sidedSuccess(world.isClientSide)
                    : InteractionResult.PASS;
        }
        // Only the server resolves the column's controller, so the client checks nothing here.
        if (!world.isClientSide && !NativeConfigurationAccess.canEditDialog(actor, controller)) {
            return InteractionResult.FAIL;
        }
        if (!world.isClientSide) {
            // Asks the controller for the opposite of its current extended state, so each use
            // flips retract and extend.
            controller.target(actor, !controller.extended());
        }
        return InteractionResult.sidedSuccess(world.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
            Player actor, InteractionHand hand, BlockHitResult hit) {
        // A configurizer in the main hand opens the configuration whether or not the player
        // sneaks; any other item falls through to the default use.
        if (hand == InteractionHand.MAIN_HAND
                && stack.is((Item) EvmeVelBootstrap.CONFIGURIZER.get())) {
            return NativeLegacyLandingConfiguration.open(actor, world, pos)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // The owner is resolved before super runs, while the cell is still intact. A creative
        // break stores an empty stack, which makes `getDrops` return nothing; a survival break
        // stores the root's configured item on the clicked cell.
        NativeLegacyLandingEntity root = owner(world, pos);
        if (!world.isClientSide
                && world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity clicked
                && root != null) {
            clicked.prepareRemoval(player.isCreative() ? ItemStack.EMPTY : configured(root));
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // A stored stack takes priority: empty means no drops at all. Only when nothing was stored
        // does an active physical root drop its configured item; helpers drop nothing.
        if (context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof NativeLegacyLandingEntity tile) {
            ItemStack prepared = tile.removalDrop();
            if (prepared != null) {
                return prepared.isEmpty() ? List.of() : List.of(prepared);
            }
            if (tile.physicalRoot() && !tile.inert()) {
                return List.of(configured(tile));
            }
        }
        return List.of();
    }

    /**
     * The item type comes from the bindings for the root's kind, and the root writes its own data
     * into the stack.
     */
    private ItemStack configured(NativeLegacyLandingEntity root) {
        ItemStack item = new ItemStack(NativeLegacyLandingBindings.ITEMS.get(root.kind()));
        root.writeItem(item);
        return item;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader world,
            BlockPos pos, Player actor) {
        NativeLegacyLandingEntity root = owner(world, pos);
        // Pick-block on any resolved cell gives the root's configured item.
        return root == null ? ItemStack.EMPTY : configured(root);
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block changed,
            BlockPos from, boolean moving) {
        // Ignores the client, and changes made while footprint code is editing this position, so
        // those edits do not trigger fresh updates.
        if (world.isClientSide || NativeLegacyFootprints.mutating(world, pos)) {
            return;
        }
        if (world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity tile) {
            tile.inputChanged();
            NativeLegacyUpdates.topology(tile);
            // Queues the physical root, when there is one, after the input and topology updates.
            NativeLegacyLandingEntity root = tile.physical();
            if (root != null) {
                NativeLegacyUpdates.queue(root);
            }
        }
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState next, boolean moving) {
        // Acts only when the block is actually replaced by a different block, not on a state
        // change, and only on the server outside footprint edits.
        if (!state.is(next.getBlock()) && !world.isClientSide
                && !NativeLegacyFootprints.mutating(world, pos)
                && world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity tile) {
            NativeLegacyLandingEntity root = tile.physicalRoot() ? tile : at(world, tile.ownerPos());
            // Breaking either the root or a helper the root claims removes the whole footprint,
            // but only when the root's kind matches this block.
            if (root != null && root.kind() == kind && (root == tile || root.ownHelper(tile))) {
                NativeLegacyFootprints.remove(root);
            }
        }
        // Runs last, so the block entity can still be read above before super takes the cell down.
        super.onRemove(state, world, pos, next, moving);
    }
}
