/*
 * Block for a door that spans many cells, each holding a NativeLargeDoorEntity, with most
 * decisions handed to the anchor entity that NativeLargeDoorLifecycle.root finds for any cell.
 * interact turns a hit into a depth and a height fraction measured from the join group's anchor,
 * and uses them to choose between a credential side, opening the configuration menu, and toggling
 * the door. Outline and collision shapes come from the root's geometry for the cell's column and
 * row. When a player breaks a cell, drops are prepared on the root and on the clicked part in
 * playerWillDestroy so that getDrops can hand them out later. Fluid and light callbacks are passed
 * to NativeFluidWorld.
 */
package com.evmevel.neoforge.door;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.NativeGearTargets;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.LargeDoorMount;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeLargeDoorBlock extends BaseEntityBlock
        implements SimpleWaterloggedBlock, NativeDoorLinks {
    /**
     * Reuses the property objects of NativeProgrammableDoorBlock, so states of both blocks are
     * read and written with the same keys.
     */
    public static final DirectionProperty FACING = NativeProgrammableDoorBlock.FACING;
    public static final BooleanProperty OPEN = NativeProgrammableDoorBlock.OPEN;
    public static final BooleanProperty POWERED = NativeProgrammableDoorBlock.POWERED;
    public static final BooleanProperty PAIRED = NativeProgrammableDoorBlock.PAIRED;
    public static final EnumProperty<DoubleBlockHalf> HALF = NativeProgrammableDoorBlock.HALF;
    public static final EnumProperty<DoorHingeSide> HINGE = NativeProgrammableDoorBlock.HINGE;

    /**
     * All three suppliers are resolved on each use rather than at construction.
     */
    private final Supplier<BlockEntityType<NativeLargeDoorEntity>> entities;
    private final Supplier<Item> canonical;
    private final Supplier<MenuType<NativeDoorMenu>> menus;

    /**
     * With a menu supplier that yields null, openConfiguration always returns false for this
     * block.
     */
    protected NativeLargeDoorBlock(
            BlockBehaviour.Properties properties,
            Supplier<BlockEntityType<NativeLargeDoorEntity>> entities,
            Supplier<Item> canonical) {
        this(properties, entities, () -> null, canonical);
    }

    protected NativeLargeDoorBlock(
            BlockBehaviour.Properties properties,
            Supplier<BlockEntityType<NativeLargeDoorEntity>> entities,
            Supplier<MenuType<NativeDoorMenu>> menus,
            Supplier<Item> canonical) {
        // Shapes depend on the block entity, hence dynamicShape; no occlusion, suffocation, view
        // blocking or redstone conduction.
        super(properties.noOcclusion().dynamicShape().isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false));
        this.entities = entities;
        this.canonical = canonical;
        this.menus = menus;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(POWERED, false).setValue(PAIRED, false)
                .setValue(HALF, DoubleBlockHalf.LOWER).setValue(HINGE, DoorHingeSide.LEFT));
    }

    /**
     * Uses the iris collision part when the iris setting is on and that part exists, otherwise the
     * geometry part at this cell's column and row. With no entity or no geometry, collision is
     * empty while the outline is a full block, so the cell can still be targeted.
     */
    protected VoxelShape largeShape(Level level, BlockPos pos, boolean collision) {
        if (level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part) {
            var p = part.largeVisual();
            var shape = p != null && p.shared().settings().iris()
                    ? part.irisCollisionPart()
                    : null;
            if (shape == null) {
                if (p == null || p.geometry() == null) {
                    return collision ? Shapes.empty() : Shapes.block();
                }
                shape = p.geometry().part(p.column(), p.row());
            }
            return collision ? shape.collisionShape() : shape.outlineShape();
        }
        return collision ? Shapes.empty() : Shapes.block();
    }

    /**
     * Pops the creative recovery item and then the credential tokens for sides 0 and 1, the same
     * side indices that interact passes to interactCredential; each stack is popped only when it
     * is non-empty.
     */
    protected void dropOwnedContents(
            Level level, BlockPos broken, NativeLargeDoorEntity root) {
        var recovery = root.takeCreativeRecoveryDrop();
        if (!recovery.isEmpty()) {
            popResource(level, broken, recovery);
        }
        for (int side = 0; side < 2; side++) {
            var token = root.takeCredentialForDrop(side);
            if (!token.isEmpty()) {
                popResource(level, broken, token);
            }
        }
    }

    /**
     * Sends the state to clients and notifies neighbours, which stagePart and restorePart do not
     * do on their own.
     */
    protected void publishPart(Level level, BlockPos pos, BlockState state) {
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, this);
    }

    /**
     * UPDATE_KNOWN_SHAPE alone sets neither the client-sync flag nor the neighbour-update flag, so
     * a caller that needs either has to follow up with publishPart.
     */
    protected boolean stagePart(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    protected boolean restorePart(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, OPEN, POWERED, PAIRED, HALF, HINGE);
    }

    // Legacy metadata: bits 0-1 facing, bit 2 open, bit 3 powered.
    public static BlockState fromLegacyMetadata(NativeLargeDoorBlock block, int meta) {
        // Example: meta 13 (binary 1101) gives facing value 1 (WEST), open and powered; bits above
        // 3 are ignored and PAIRED, HALF and HINGE keep their defaults.
        return block.defaultBlockState()
                .setValue(FACING, Direction.from2DDataValue(meta & 3))
                .setValue(OPEN, (meta & 4) != 0)
                .setValue(POWERED, (meta & 8) != 0);
    }

    /**
     * Inverse of fromLegacyMetadata, e.g. WEST, open, unpowered gives 1 | 4 = 5; PAIRED, HALF and
     * HINGE are not encoded, so a round trip resets them.
     */
    public static int legacyMetadata(BlockState state) {
        return state.getValue(FACING).get2DDataValue()
                | (state.getValue(OPEN) ? 4 : 0)
                | (state.getValue(POWERED) ? 8 : 0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeLargeDoorEntity(entities.get(), pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives no ticker unless the requested type matches this block's entity
        // type.
        return createTickerHelper(type, entities.get(), (world, pos, current, blockEntity) -> {
            NativeLargeDoorEntity host = (NativeLargeDoorEntity) blockEntity;
            // Door motion and credential readers run only on the anchor; every part runs its own
            // water gush.
            if (host.isAnchor()) {
                host.tickDoor();
                host.tickCredentialReaders();
            }
            host.tickWaterGush();
        });
    }

    /**
     * True only for a large-door entity that has a level, is not in placement recovery, still sits
     * in this block, and belongs to a door the lifecycle reports as complete.
     */
    @Override public boolean configurationLinksLoaded(NativeProgrammableDoorEntity entity) {
        return entity instanceof NativeLargeDoorEntity root && root.getLevel() != null
                && !root.placementRecovery()
                && root.getBlockState().is(this)
                && NativeLargeDoorLifecycle.complete(root.getLevel(), root);
    }

    /**
     * A large door has no configuration mate, so this always returns null.
     */
    @Override public NativeProgrammableDoorEntity configurationMate(NativeProgrammableDoorEntity entity) {
        return null;
    }

    @Override public boolean configurationAuthorized(
            Player player, NativeProgrammableDoorEntity entity) {
        return entity instanceof NativeLargeDoorEntity root && root.getLevel() != null
                && NativeLargeDoorLifecycle.authorized(root.getLevel(), root, player);
    }

    /**
     * Fails when there is no menu type, no root, no configuration permission, or no authorization
     * on the root. On the client it returns true without opening anything, so the caller reports
     * success on both sides.
     */
    public final boolean openConfiguration(Player player, Level level, BlockPos clicked) {
        var root = NativeLargeDoorLifecycle.root(level, clicked);
        var menu = menus.get();
        if (menu == null || root == null || !NativeConfigurationAccess.canConfigure(player)
                || !configurationAuthorized(player, root)) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // The root position is written as extra data, so the menu is tied to the root and not
            // to the clicked cell.
            server.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                    new NativeDoorMenu(menu, id, root), getName()),
                    buf -> buf.writeBlockPos(root.getBlockPos()));
        }
        return true;
    }

    // Depth of a hit along the door's facing, measured from the anchor cell.
    private static double normal(Direction face, double x, double z) {
        // Example: a NORTH-facing hit at z = 0.25 gives depth 0.75. Only horizontal facings are
        // valid; UP or DOWN throws.
        return switch (face) {
            case NORTH -> 1 - z;
            case SOUTH -> z;
            case EAST -> x;
            case WEST -> 1 - x;
            default -> throw new IllegalArgumentException("Large Door facing");
        };
    }

    /**
     * Result rules: FAIL with no root; with security on and no bypass, a credential attempt;
     * otherwise main hand only, then configuration, then a toggle.
     */
    private InteractionResult interact(
            Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        var root = NativeLargeDoorLifecycle.root(level, pos);
        if (root == null) {
            return InteractionResult.FAIL;
        }
        var settings = root.settings();
        var facing = root.getBlockState().getValue(FACING);
        var location = hit.getLocation();
        var group = NativeLargeDoorJoins.group(root);
        var anchor = group.anchor.getBlockPos();
        // Coordinates are taken relative to the join group's anchor, not the clicked cell, so
        // depth and height cover the whole door.
        double x = location.x - anchor.getX();
        double y = location.y - anchor.getY();
        double z = location.z - anchor.getZ();
        // For horizontal doors, depth runs along y and height comes from the x/z mount row.
        double n = root.isHorizontal() ? 1 - y : normal(facing, x, z);
        double vertical = root.isHorizontal() ? LargeDoorMount.row(
                facing.get2DDataValue(), x, z) : y;
        // Height as a fraction of the door, e.g. 3 rows and a hit 1.5 blocks up gives 0.5.
        double row = vertical / group.rows;
        var leaf = settings.door();
        // A panel hit needs the panel enabled, the hit on the side face (clockwise of facing for
        // sliding doors, counter-clockwise otherwise), and the depth and height point inside the
        // panel area.
        boolean panel = leaf.panel && hit.getDirection() == (leaf.sliding
                ? facing.getClockWise() : facing.getCounterClockWise())
                && NativeLargeDoorGeometry.panelContains(settings, n, row);
        boolean tool = player.getItemInHand(hand).is(EvmeVelBootstrap.CONFIGURIZER.get());
        // Sneaking or holding the configurizer bypasses the security path. The client answers
        // SUCCESS without checking, and the server decides.
        if (settings.securityMode() > 0 && !player.isShiftKeyDown() && !tool) {
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer server) {
                // With no panel hit and no credential in hand, the click is consumed without
                // acting.
                if (!(panel || root.holdingCredential(server, hand))) {
                    return InteractionResult.CONSUME;
                }
                var door = settings.door();
                // first is the depth of the first panel face. Side 1 is chosen only in panel mode
                // 2 when the hit lies closer to 1 - first, e.g. first = 0.2 and n = 0.9 gives 0.7
                // > 0.1, so s = 1.
                double first = (SpaceDoorControlPanel.z0(door.sliding,
                        settings.depth() == 2) + 1.5) / 16 + SpaceDoorData
                        .positionOffset(door.sliding, door.framed, door.hinges,
                                settings.depth());
                int s = settings.panelMode() == 2 && Math.abs(n - first)
                        > Math.abs(n - (1 - first)) ? 1 : 0;
                return root.interactCredential(s, server, hand)
                        ? InteractionResult.CONSUME : InteractionResult.FAIL;
            }
            // A server-side player that is not a ServerPlayer cannot present credentials.
            return InteractionResult.FAIL;
        }
        // The off hand is rejected only after the security branch, so off-hand credentials still
        // work on secured doors.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.FAIL;
        }
        // The configurizer always tries to open the menu; creative players also open it by
        // sneaking or by hitting the panel.
        if (tool || (player.isCreative() && (player.isShiftKeyDown() || panel))) {
            return openConfiguration(player, level, pos)
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            return InteractionResult.FAIL;
        }
        // On the server, the player must be authorized. Trigger 0 means a click toggles the door,
        // and a failed toggle fails the click; other trigger values succeed without toggling here.
        if (!level.isClientSide && (!configurationAuthorized(player, root)
                || leaf.trigger == 0 && !NativeLargeDoorLifecycle.toggle(level, pos, player))) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public final InteractionResult useTarget(
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Entry point for callers outside the block's own use hooks, taking the level and position
        // from the player and the hit.
        return interact(player.level(), hit.getBlockPos(), player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return interact(level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Another large-door item skips this block's interaction so that the item's own use runs
        // instead.
        if (held.getItem() instanceof NativeLargeDoorItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Maps the shared result: every success variant becomes SUCCESS, FAIL stays FAIL, and
        // anything else falls through to useWithoutItem.
        return switch (interact(level, pos, player, hand, hit)) {
            case SUCCESS, CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.SUCCESS;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override protected VoxelShape getShape(
            BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // Getters that are not a Level, such as render caches, get an empty outline because the
        // entity geometry cannot be read from them.
        return getter instanceof Level level ? largeShape(level, pos, false) : Shapes.empty();
    }
    @Override protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        if (getter instanceof Level level) {
            // An open door gives no collision at all when gear targets allow passage through open
            // doors.
            if (NativeGearTargets.allowsOpenDoorPassage(level)
                    && NativeLargeDoorLifecycle.isOpenPassage(level, pos, state)) {
                return Shapes.empty();
            }
            return largeShape(level, pos, true);
        }
        return Shapes.empty();
    }

    @Override
    protected void tick(
            BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // Scheduled ticks rerun the lifecycle check for this cell.
        NativeLargeDoorLifecycle.check(world, pos, this, true);
    }

    @Override
    protected void neighborChanged(
            BlockState state, Level level, BlockPos pos, Block block,
            BlockPos neighbor, boolean moved) {
        // Queues a fluid update before the lifecycle reacts, in case the neighbour change altered
        // water next to the door.
        NativeFluidWorld.queueAt(level, pos);
        NativeLargeDoorLifecycle.neighbor(level, pos, this);
    }

    @Override
    public BlockState playerWillDestroy(
            Level level, BlockPos pos, BlockState state, Player player) {
        // The canonical item gets the root's credential recovery attached. The clicked part keeps
        // it as its removal drop unless the player is in creative.
        if (!level.isClientSide) {
            var root = NativeLargeDoorLifecycle.root(level, pos);
            if (root != null) {
                var drop = root.attachOpaqueCredentialRecovery(new ItemStack(canonical.get()));
                if (level.getBlockEntity(pos) instanceof NativeLargeDoorEntity clicked) {
                    clicked.prepareRemovalDrop(player.isCreative()
                            ? ItemStack.EMPTY : drop);
                }
                // The root's creative recovery drop is set only when recovery data exists and the
                // player is in creative or cannot harvest the block. In every other case it is
                // emptied, so the item is not dropped twice.
                root.prepareCreativeRecoveryDrop(
                        !player.isCreative() && state.canHarvestBlock(level, pos, player)
                                || root.opaqueCredentialRecovery().isEmpty()
                                ? ItemStack.EMPTY : drop);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public boolean onDestroyedByPlayer(
            BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        // Parts holding a seated arm are removed through the lifecycle instead of the normal
        // break.
        if (!level.isClientSide
                && level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part
                && part.seatedArm() != null) {
            return NativeLargeDoorLifecycle.removePart(level, pos, part);
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    protected void onRemove(
            BlockState old, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // The part is captured before super.onRemove runs, and only when the block actually
        // changes.
        var part = !old.is(replacement.getBlock())
                && level.getBlockEntity(pos) instanceof NativeLargeDoorEntity tile
                ? tile : null;
        // The lifecycle is told about removal unless the part keeps a retained seated arm or a
        // transfer publication is admitted at this position.
        if (!old.is(replacement.getBlock())
                && (part == null || !part.retainedSeatedArm())
                && !NativeTransferHolds.publicationAdmitted(level, pos)) {
            NativeLargeDoorLifecycle.removed(level, pos, old, this);
        }
        super.onRemove(old, level, pos, replacement, moving);
        // Restoring displaced contents runs after super.onRemove, using the entity captured before
        // removal.
        if (part != null) {
            NativeLargeDoorLifecycle.restoreDisplaced(level, pos, old, part);
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // A removal drop prepared in playerWillDestroy takes precedence over everything else.
        var captured = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (captured instanceof NativeLargeDoorEntity part) {
            var prepared = part.removalDropCopy();
            if (!prepared.isEmpty()) {
                return List.of(prepared);
            }
        }
        NativeLargeDoorEntity root = null;
        // Credential recovery is attached only when the anchor position is loaded and its entity
        // really is the anchor.
        if (captured instanceof NativeLargeDoorEntity part
                && NativeLargeDoorLifecycle.loaded(context.getLevel(), part.anchorPos())
                && context.getLevel().getBlockEntity(part.anchorPos())
                        instanceof NativeLargeDoorEntity owner
                && owner.isAnchor()) {
            root = owner;
        }
        var drop = new ItemStack(canonical.get());
        if (root != null) {
            root.attachOpaqueCredentialRecovery(drop);
        }
        return List.of(drop);
    }

    @Override
    public ItemStack getCloneItemStack(
            BlockState state, HitResult hit, LevelReader reader, BlockPos pos, Player player) {
        // The cloned item carries the root's item settings under SpaceDoorSettings; without a root
        // it is the bare canonical item.
        var result = new ItemStack(canonical.get());
        if (reader instanceof Level level) {
            var root = NativeLargeDoorLifecycle.root(level, pos);
            if (root != null) {
                var tag = new CompoundTag();
                tag.put("SpaceDoorSettings", root.itemSettings());
                result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
        return result;
    }

    /**
     * The door never dims light or blocks sky, is shaded at full brightness, and has an empty
     * occlusion shape.
     */
    @Override protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return 0; }
    @Override protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    @Override protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 1.0F; }
    @Override protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    /**
     * Light emission is dynamic because NativeFluidWorld computes it per position.
     */
    @Override public boolean hasDynamicLightEmission(BlockState state) { return true; }
    @Override public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return NativeFluidWorld.light(level, pos); }
    /**
     * Liquid placement and pickup are answered by NativeFluidWorld for this position.
     */
    @Override public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) { return NativeFluidWorld.canPlaceLiquid(level, pos, fluid); }
    @Override public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) { return NativeFluidWorld.placeLiquid(level, pos, fluid); }
    @Override public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) { return NativeFluidWorld.pickupBlock(level, pos); }
}
