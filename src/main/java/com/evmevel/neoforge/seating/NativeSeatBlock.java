/*
 * Implements a two-cell seat whose lower cell holds the NativeChairEntity and whose upper cell, or
 * any non-zero part of an advanced chair, resolves back to it through lower, rawOwner and owner.
 * Shapes, drops, redstone output and interaction all go through that owner lookup, which checks
 * chunk loading, block identity, facing and inertness. Placement picks a facing, then on the
 * server writes the upper half unless the seat is already complete. Removal dismounts riders and
 * clears the partner half. Player use runs through interact, which tries armrest grips, cockpit
 * buttons, throttles and touch panels in turn, re-checks each hit with a server-side ray, and
 * falls back to mounting the seat.
 */
package com.evmevel.neoforge.seating;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.persistence.ChairSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-block seat shared by all chair variants.
 * The lower half owns the chair block entity; the upper half is a proxy.
 */
public class NativeSeatBlock extends HorizontalDirectionalBlock implements EntityBlock, NativeAuthoredBlockRay {
    /**
     * True on the upper proxy half and false on the lower half, which owns the block entity.
     */
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");
    /**
     * Built once when the class loads and indexed [style][height], so getShape needs a style of
     * 0–4 and a height of 0–2.
     */
    private static final VoxelShape[][] CHAIR_TOP = chairShapes();
    private static final VoxelShape[][] CONNECTED_TOP = connectedShapes();
    /**
     * Indexed height*16 + face*4 + canopy*2 + upper, giving 4 heights × 4 faces × 2 × 2 = 64
     * entries.
     */
    private static final VoxelShape[] PILOT_SHAPES = pilotShapes();
    public final NativeSeatKind kind;

    /**
     * Each box is the upper cell's shape, so the backrest top from ChairSettings.back is lowered
     * by 1.0 to be relative to that cell, which sits one block above the seat.
     */
    private static VoxelShape[][] chairShapes() {
        VoxelShape[][] result = new VoxelShape[5][3];
        for (int style = 0; style < 5; style++) {
            for (int height = 0; height < 3; height++) {
                result[style][height] = Shapes.box(0, 0, 0, 1, ChairSettings.back(style, height) - 1.0, 1);
            }
        }
        return result;
    }

    /**
     * Index 0 is used for LUXURY and 1 for every other connected kind, with tops of 1.5 and 1.25
     * blocks. For example, a height offset of 2 pixels would give 1.5 + 0.125 − 1 = 0.625 for
     * luxury.
     */
    private static VoxelShape[][] connectedShapes() {
        VoxelShape[][] result = new VoxelShape[2][3];
        for (int kind = 0; kind < 2; kind++) {
            for (int height = 0; height < 3; height++) {
                result[kind][height] = Shapes.box(0, 0, 0, 1,
                        (kind == 0 ? 1.5 : 1.25) + ChairSettings.heightOffsetPixels(height, true) / 16.0 - 1, 1);
            }
        }
        return result;
    }

    /**
     * The upper top is 0.5 + h/8. A lower cell with a canopy above reaches into that cell at 1.5 +
     * h/8. A plain lower cell is capped at 1, so h=3 gives min(1, 1.125) = 1. Example index: h=2,
     * a face with 2D value 2, canopy and lower gives 32 + 8 + 2 + 0 = 42.
     */
    private static VoxelShape[] pilotShapes() {
        VoxelShape[] result = new VoxelShape[64];
        for (Direction face : Direction.Plane.HORIZONTAL) {
            for (int height = 0; height < 4; height++) {
                for (int canopy = 0; canopy < 2; canopy++) {
                    for (int upper = 0; upper < 2; upper++) {
                        double top = upper == 1 ? 0.5 + height / 8.0
                            : canopy == 1 ? 1.5 + height / 8.0 : Math.min(1, 0.75 + height / 8.0);
                        result[height * 16 + face.get2DDataValue() * 4 + canopy * 2 + upper] = rotateBox(
                            -0.125, 0, 0, 1.125, top, 1.125, face);
                    }
                }
            }
        }
        return result;
    }

    public NativeSeatBlock(NativeSeatKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // New seats default to the lower half facing north; placement overrides the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(UPPER, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // kind is not stored in the block properties, so the codec captures it from this instance
        // to rebuild an equivalent block.
        return simpleCodec(properties -> new NativeSeatBlock(kind, properties));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UPPER);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeChairEntity(pos, state);
    }

    /**
     * Advanced chairs delegate to their assembly root. Every other seat maps the upper half to the
     * cell below and the lower half to itself.
     */
    public static BlockPos lower(BlockState state, BlockPos pos) {
        return state.getBlock() instanceof NativeAdvancedChairBlock
            ? NativeAdvancedChairBlock.root(state, pos)
            : state.getValue(UPPER) ? pos.below() : pos;
    }

    /**
     * A proxy is any cell that does not own the block entity: an upper half, or an advanced-chair
     * part whose index is not 0.
     */
    public static boolean proxy(BlockState state) {
        return state.getValue(UPPER)
            || state.getBlock() instanceof NativeAdvancedChairBlock assembly && assembly.partIndex(state) != 0;
    }

    /**
     * The chunk coordinates come from block coordinates shifted right by 4, i.e. divided by 16. A
     * getter that is neither a Level nor a LevelReader is treated as loaded.
     */
    public static boolean loaded(BlockGetter world, BlockPos pos) {
        if (world instanceof Level level) {
            return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
        return !(world instanceof LevelReader reader) || reader.hasChunkAt(pos);
    }

    /** Resolves the owning lower-half entity, checking block identity and facing but not inertness. */
    public static NativeChairEntity rawOwner(BlockGetter world, BlockPos pos) {
        if (!loaded(world, pos)) {
            return null;
        }
        BlockState state = world.getBlockState(pos);
        if (!(state.getBlock() instanceof NativeSeatBlock)) {
            return null;
        }
        // The owner must hold the same block and the same facing as the queried cell, and must not
        // be a proxy. Otherwise a stale or unrelated entity at the root cell yields null.
        BlockPos at = lower(state, pos);
        return loaded(world, at) && world.getBlockEntity(at) instanceof NativeChairEntity owner
            && owner.getBlockState().is(state.getBlock()) && !proxy(owner.getBlockState())
            && owner.getBlockState().getValue(FACING) == state.getValue(FACING) ? owner : null;
    }

    public static NativeChairEntity owner(BlockGetter world, BlockPos pos) {
        NativeChairEntity owner = rawOwner(world, pos);
        // Inert owners count as missing, so shapes fall back to defaults and interaction fails.
        return owner == null || owner.inert() ? null : owner;
    }

    /** Whether the state is a canopy piece that a pilot seat may have as its top. */
    public static boolean canopy(BlockState state) {
        return state.getBlock() instanceof NativeCanopyBlock block
            && (block.kind().equals("regular_canopy_glass") || block.kind().equals("canopy") || block.kind().equals("long_canopy"));
    }

    /** Whether the upper half above the lower half is present, or a canopy for pilot seats. */
    public boolean complete(BlockGetter world, BlockPos lower) {
        if (!loaded(world, lower.above())) {
            return false;
        }
        BlockState state = world.getBlockState(lower.above());
        // && binds tighter than ||, so a canopy above a pilot seat counts as complete whatever its
        // facing.
        return state.is(this) && state.getValue(UPPER) && state.getValue(FACING) == world.getBlockState(lower).getValue(FACING)
            || kind == NativeSeatKind.PILOT && canopy(state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The upper half needs room: the seat must sit below the top build row, and the cell above
        // must be loaded and replaceable, or hold a canopy for pilot seats. Returning null cancels
        // placement.
        if (pos.getY() < level.getMaxBuildHeight() - 1 && loaded(level, pos.above())
            && (level.getBlockState(pos.above()).canBeReplaced(context)
            || kind == NativeSeatKind.PILOT && canopy(level.getBlockState(pos.above())))) {
            // The seat faces back toward the placing player.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity actor, ItemStack stack) {
        super.setPlacedBy(level, pos, state, actor, stack);
        if (!level.isClientSide) {
            // When the seat is already complete, for instance a pilot seat under a canopy, no
            // upper half is written. The upper state keeps the lower state's facing.
            if (!complete(level, pos)) {
                level.setBlock(pos.above(), state.setValue(UPPER, true), Block.UPDATE_ALL);
            }
            // placed() runs after the upper half exists, so the entity sees the finished seat.
            if (level.getBlockEntity(pos) instanceof NativeChairEntity owner) {
                owner.placed();
            }
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror applies to the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        NativeChairEntity owner = owner(world, pos);
        // With no live owner, shapes use height 1, chair style 0 and pilot height 0.
        int height = owner == null ? 1 : owner.settings().height;
        if (kind == NativeSeatKind.PILOT) {
            int h = owner == null ? 0 : owner.pilotHeight();
            // A lower pilot cell under a canopy takes the tall variant that extends into the
            // canopy cell.
            boolean shared = !state.getValue(UPPER) && loaded(world, pos.above()) && canopy(world.getBlockState(pos.above()));
            return PILOT_SHAPES[h * 16 + state.getValue(FACING).get2DDataValue() * 4 + (shared ? 2 : 0) + (state.getValue(UPPER) ? 1 : 0)];
        }
        // For every kind except pilot, the lower half is a full cube and only the upper half
        // varies.
        if (!state.getValue(UPPER)) {
            return Shapes.block();
        }
        return kind == NativeSeatKind.CHAIR
            ? CHAIR_TOP[owner == null ? 0 : owner.settings().style][height]
            : CONNECTED_TOP[kind == NativeSeatKind.LUXURY ? 0 : 1][height];
    }

    /**
     * Each turn maps (x, z) to (1 − z, x), a quarter turn about the block's vertical centre line,
     * and y is untouched. NORTH gets no turns. For EAST, x −0.125..1.125 and z 0..1.125 become x
     * −0.125..1 and z −0.125..1.125.
     */
    private static VoxelShape rotateBox(double x0, double y0, double z0, double x1, double y1, double z1, Direction facing) {
        int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
        for (int i = 0; i < turns; i++) {
            double oldX0 = x0;
            double oldX1 = x1;
            x0 = 1 - z1;
            x1 = 1 - z0;
            z0 = oldX0;
            z1 = oldX1;
        }
        return Shapes.box(x0, y0, z0, x1, y1, z1);
    }

    @Override
    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
        // With an empty support shape, no face of the seat counts as sturdy for attaching or
        // resting blocks.
        return Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // For an entity whose vehicle is the mount for this chair, the chair has no visual shape.
        // Everyone else sees the normal shape.
        return context instanceof EntityCollisionContext entity
            && entity.getEntity() != null && entity.getEntity().getVehicle() instanceof NativeChairMount mount
            && lower(state, pos).equals(mount.chairPos())
            ? Shapes.empty() : getShape(state, world, pos, context);
    }

    @Override
    public BlockHitResult traceAuthored(BlockState state, BlockGetter world, BlockPos pos, Vec3 start, Vec3 end) {
        // Authored parts are tried in the same order that interact handles them: advanced grips,
        // cockpit buttons, throttles, then touch panels.
        NativeChairEntity owner = owner(world, pos);
        if (owner != null && owner.cockpitTouch() != null) {
            if (kind == NativeSeatKind.ADVANCED) {
                var grip = NativeAdvancedChairGeometry.grip(owner, state.getValue(FACING), pos, start, end);
                if (grip != null) {
                    return grip.hit();
                }
            } else if (kind == NativeSeatKind.COCKPIT) {
                var control = NativeCockpitGeometry.button(lower(state, pos), state.getValue(FACING), pos, start, end, owner.seatPosition());
                if (control != null) {
                    return control.hit();
                }
                var grip = NativeCockpitThrottle.pick(owner, state.getValue(FACING), pos, start, end);
                if (grip != null) {
                    return grip.ray();
                }
            }
            var panel = owner.cockpitTouch().pick(pos, start, end);
            if (panel != null) {
                return panel.hit();
            }
        }
        // A rider's eye starts inside their own chair's shape, so rays from it ignore the chair.
        if ((kind.adjustablePilotHeight() || kind == NativeSeatKind.COCKPIT) && world instanceof Level level) {
            BlockPos lower = lower(state, pos);
            List<? extends Player> players = level.players();
            for (int i = 0; i < players.size(); i++) {
                Player player = players.get(i);
                if (player.getVehicle() instanceof NativeChairMount mount && lower.equals(mount.chairPos())
                    && start.distanceToSqr(player.getEyePosition()) < 1.0E-8) {
                    return null;
                }
            }
        }
        // An empty collision context keeps the traced shape independent of whoever casts the ray.
        return getShape(state, world, pos, CollisionContext.empty()).clip(start, end, pos);
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Whether the seat can be replaced depends only on NativeSeatBackrests and the clicked
        // position, not on this state.
        return NativeSeatBackrests.replacing(context, context.getClickedPos());
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter world, BlockPos pos) {
        // A light block value of 0 lets light pass through both halves.
        return 0;
    }

    private InteractionResult interact(BlockState state, Level world, BlockPos pos, Player actor, InteractionHand hand) {
        // Only the main hand acts, so an off-hand use passes.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        BlockPos at = lower(state, pos);
        // Sneaking opens bindings for creative players only; anyone else gets PASS.
        if (actor.isShiftKeyDown()) {
            return actor.isCreative() && NativeSeatBindings.open(actor, world, pos)
                ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.PASS;
        }
        // The checks use the root cell. A squared distance over 64 means the actor is more than 8
        // blocks from its centre.
        if (!actor.isAlive() || actor.isSpectator() || actor.level() != world || !loaded(world, at)
            || actor.distanceToSqr(at.getCenter()) > 64 || !world.mayInteract(actor, at)
            || NativeRampHeldOwners.blocked(world, at)) {
            return InteractionResult.FAIL;
        }
        NativeChairEntity owner = owner(world, at);
        // A missing or inert owner, or a missing upper half, fails before any part is picked.
        if (owner == null || !complete(world, at)) {
            return InteractionResult.FAIL;
        }
        if (kind == NativeSeatKind.ADVANCED) {
            // The ray reaches up to 8 blocks, or the player's interaction range if that is
            // shorter.
            Vec3 start = actor.getEyePosition();
            Vec3 end = start.add(actor.getViewVector(1).scale(Math.min(8, actor.blockInteractionRange())));
            var grip = NativeAdvancedChairGeometry.grip(owner, state.getValue(FACING), pos, start, end);
            if (grip != null) {
                // The armrest only cycles on the server when redstone channels are open and the player may use this face.
                if (world instanceof ServerLevel server && (NativeRedstoneChannels.open(server) && world.mayInteract(actor, pos)
                    && actor.mayUseItemAt(pos, grip.hit().getDirection(), actor.getMainHandItem()))) {
                    BlockHitResult first = world.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, actor));
                    // The server's own ray must first hit this cell at the grip's point, within
                    // 1e-4 blocks. Otherwise some other block lies in front of the armrest and the
                    // use fails.
                    if (!first.getBlockPos().equals(pos)
                        || first.getLocation().distanceToSqr(grip.hit().getLocation()) > 1.0E-8) {
                        return InteractionResult.FAIL;
                    }
                    owner.armrest(grip.index()).cycle();
                }
                return InteractionResult.sidedSuccess(world.isClientSide);
            }
        }
        // Buttons are tried before the throttle, so a ray that could hit both presses the button.
        if (kind == NativeSeatKind.COCKPIT) {
            Vec3 start = actor.getEyePosition();
            Vec3 end = start.add(actor.getViewVector(1).scale(Math.min(8, actor.blockInteractionRange())));
            var control = NativeCockpitGeometry.button(at, state.getValue(FACING), pos, start, end, owner.seatPosition());
            if (control != null) {
                // Unlike the throttle, button presses need no open redstone channels. A slide
                // control moves the seat; any other control operates the lift.
                if (!world.isClientSide) {
                    var first = world.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, actor));
                    if (first.getLocation().distanceToSqr(control.hit().getLocation()) > 1.0E-8
                        || !first.getBlockPos().equals(pos) || !world.mayInteract(actor, pos)
                        || !actor.mayUseItemAt(pos, control.hit().getDirection(), actor.getMainHandItem())) {
                        return InteractionResult.FAIL;
                    }
                    if (control.slide()) {
                        owner.pressSeat(actor);
                    } else {
                        owner.pressLift(actor);
                    }
                }
                return InteractionResult.sidedSuccess(world.isClientSide);
            }
            var grip = NativeCockpitThrottle.pick(owner, state.getValue(FACING), pos, start, end);
            if (grip != null) {
                // Throttle changes need open redstone channels and an exact authored hit.
                if (world instanceof ServerLevel server) {
                    if (!NativeRedstoneChannels.open(server) || !matchesAuthoredHit(world, actor, pos, grip.ray())
                        || !world.mayInteract(actor, pos) || !actor.mayUseItemAt(pos, grip.ray().getDirection(), actor.getMainHandItem())) {
                        return InteractionResult.FAIL;
                    }
                    owner.armrest(grip.index()).cycle();
                }
                return InteractionResult.sidedSuccess(world.isClientSide);
            }
        }
        // Any kind whose owner has a cockpit touch surface reaches this step.
        NativeCockpitTouch touch = owner.cockpitTouch();
        if (touch != null) {
            Vec3 start = actor.getEyePosition();
            Vec3 end = start.add(actor.getViewVector(1).scale(Math.min(8, actor.blockInteractionRange())));
            NativeCockpitTouch.Pick panel = touch.pick(pos, start, end);
            if (panel != null) {
                // Only instrument action 1 changes anything, switching to cockpit mode 1 with the
                // flag false. Other actions, and all client calls, just report success.
                if (panel.instrument() != null) {
                    // Instrument action 1 switches the cockpit mode on the server.
                    if (world instanceof ServerLevel && panel.action() == 1 && actor instanceof ServerPlayer player) {
                        if (!matchesAuthoredHit(world, actor, pos, panel.hit())
                            || !world.mayInteract(actor, pos) || !actor.mayUseItemAt(pos, panel.hit().getDirection(), actor.getMainHandItem())) {
                            return InteractionResult.FAIL;
                        }
                        NativeVehicleTransfer.cockpitMode(player, owner, 1, false);
                    }
                    return InteractionResult.sidedSuccess(world.isClientSide);
                }
                // Status rows take the click without changing anything.
                if (touch.statusRow(panel.slot(), panel.row())) {
                    return InteractionResult.sidedSuccess(world.isClientSide);
                }
                // Rows that are not in use open a binding surface instead, with the same result on
                // both sides.
                if (!touch.usesRow(panel.slot(), panel.row())) {
                    return NativeSeatBindings.openSurface(actor, owner, pos, panel)
                        ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.FAIL;
                }
                if (!world.isClientSide) {
                    if (!matchesAuthoredHit(world, actor, pos, panel.hit())
                        || !world.mayInteract(actor, pos) || !actor.mayUseItemAt(pos, panel.hit().getDirection(), actor.getMainHandItem())) {
                        return InteractionResult.FAIL;
                    }
                    touch.use(panel.slot(), panel.row(), panel.segment());
                }
                return InteractionResult.sidedSuccess(world.isClientSide);
            }
        }
        // The client reports success at once, while the server does the actual mounting.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Cockpit mode only switches on when mounting succeeds on a cockpit or advanced seat whose
        // pilot is in taxi. Here it uses flag true, unlike the instrument path.
        if (NativeChairMount.mount(world, actor, owner, false)
            && (kind == NativeSeatKind.COCKPIT || kind == NativeSeatKind.ADVANCED)
            && actor instanceof ServerPlayer player && owner.cockpitPilot().taxi()) {
            NativeVehicleTransfer.cockpitMode(player, owner, 1, true);
        }
        return InteractionResult.CONSUME;
    }

    /** Checks that the actor's own server-side ray hits this block at the given hit location. */
    static boolean matchesAuthoredHit(Level world, Player actor, BlockPos pos, BlockHitResult panel) {
        Vec3 start = actor.getEyePosition();
        Vec3 end = start.add(actor.getViewVector(1).scale(Math.min(8, actor.blockInteractionRange())));
        BlockHitResult first = world.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, actor));
        return first.getBlockPos().equals(pos) && first.getLocation().distanceToSqr(panel.getLocation()) <= 1.0E-8;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player actor, BlockHitResult hit) {
        // Uses without an item always count as main-hand uses.
        return interact(state, world, pos, actor, InteractionHand.MAIN_HAND);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Only the root cell of a cockpit or advanced seat emits a signal, so proxies never double
        // the output.
        return (kind == NativeSeatKind.COCKPIT || kind == NativeSeatKind.ADVANCED) && !proxy(state);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter world, BlockPos pos, Direction face) {
        // The owner's local output is sent the same on every face. getDirectSignal returns the
        // same value, so the power is strong as well as weak.
        return isSignalSource(state) && world.getBlockEntity(pos) instanceof NativeChairEntity cockpit
            ? cockpit.cockpitLocalOutput() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter world, BlockPos pos, Direction face) {
        return getSignal(state, world, pos, face);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
        Player actor, InteractionHand hand, BlockHitResult hit) {
        // A pilot seat holding a supported canopy item skips its own block interaction, so the
        // item's use can place the canopy.
        if (kind == NativeSeatKind.PILOT && stack.getItem() instanceof BlockItem item
            && item.getBlock() instanceof NativeCanopyBlock canopy && NativeSeatBackrests.supports(canopy.kind())) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // The configurizer item opens bindings at the clicked cell in any game mode.
        if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return NativeSeatBindings.open(actor, world, pos) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        }
        // SUCCESS and both CONSUME results map to SUCCESS. PASS, for instance from the off hand,
        // lets the default block interaction run.
        return switch (interact(state, world, pos, actor, hand)) {
            case SUCCESS, CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.SUCCESS;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // The drop is prepared on the clicked cell's entity, which may be a proxy. rawOwner is
        // used so that inert chairs still keep their configuration. Creative breaks store an empty
        // stack, so nothing drops.
        if (!world.isClientSide && world.getBlockEntity(pos) instanceof NativeChairEntity clicked) {
            NativeChairEntity owner = rawOwner(world, pos);
            if (owner != null) {
                clicked.prepareRemoval(player.isCreative() ? ItemStack.EMPTY : configured(owner));
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // A prepared removal drop takes priority, and an empty one drops nothing. A non-proxy
        // without one drops its own configuration.
        if (context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof NativeChairEntity tile) {
            ItemStack prepared = tile.removalDrop();
            if (prepared != null) {
                return prepared.isEmpty() ? List.of() : List.of(prepared);
            }
            // Proxy parts fall through to the owner found at the loot origin.
            if (!proxy(state)) {
                return List.of(configured(tile));
            }
        }
        // Cells without a usable entity look up the live owner at the loot origin, and drop
        // nothing if it has none.
        Vec3 origin = context.getOptionalParameter(LootContextParams.ORIGIN);
        NativeChairEntity owner = origin == null ? null : owner(context.getLevel(), BlockPos.containing(origin));
        return owner == null ? List.of() : List.of(configured(owner));
    }

    private ItemStack configured(NativeChairEntity owner) {
        // The stack is a new item of this block, carrying the owner's data as written by
        // writeItem.
        ItemStack stack = new ItemStack(this);
        owner.writeItem(stack);
        return stack;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader world, BlockPos pos, Player player) {
        // Pick-block also uses rawOwner, so inert chairs still copy their settings.
        NativeChairEntity owner = rawOwner(world, pos);
        return owner == null ? new ItemStack(this) : configured(owner);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState next, boolean moving) {
        if (this instanceof NativeAdvancedChairBlock advanced) {
            // The assembly is kept on same-block changes, and while a transfer publication is
            // admitted at this position.
            if (!state.is(next.getBlock()) && !NativeTransferHolds.publicationAdmitted(world, pos)) {
                advanced.removeAssembly(world, pos, state, moving);
            }
            super.onRemove(state, world, pos, next, moving);
            return;
        }
        // Skip same-block changes, item-driven mutations and a pilot top being replaced by a canopy.
        if (!state.is(next.getBlock()) && !NativeSeatItem.mutating(world, pos)
            && (!state.getValue(UPPER) || kind != NativeSeatKind.PILOT || !canopy(next))) {
            // Dismount riders unless a vehicle transfer holds this terrain.
            BlockPos lower = lower(state, pos);
            if (world instanceof ServerLevel server && !NativeVehicleTransfer.holdsTerrain(server, lower)) {
                // Mounts are searched within 2 blocks of the root cell. Only mounts whose chair
                // position equals that root are ejected and discarded.
                for (NativeChairMount mount : world.getEntitiesOfClass(NativeChairMount.class, new AABB(lower).inflate(2))) {
                    if (lower.equals(mount.chairPos())) {
                        mount.ejectPassengers();
                        mount.discard();
                    }
                }
            }
            // The partner is the cell below for an upper half and the cell above for a lower half.
            BlockPos other = state.getValue(UPPER) ? pos.below() : pos.above();
            // The partner is removed only while it still holds this seat block and no transfer holds
            // it (a transfer publishes that cell itself).
            if (!(state.getValue(UPPER) && kind == NativeSeatKind.PILOT && canopy(next)) && loaded(world, other)
                && world.getBlockState(other).is(this) && !NativeTransferHolds.reserved(world, other)) {
                // By the time onRemove runs, this cell already holds next, so the partner's own
                // onRemove finds no seat here and does not remove this cell again.
                world.removeBlock(other, moving);
            }
        }
        super.onRemove(state, world, pos, next, moving);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Advanced chairs only queue an owner update, skipped while the assembly is mutating, and
        // never remove cells here.
        if (this instanceof NativeAdvancedChairBlock) {
            if (!NativeAdvancedChairBlock.mutating(level, pos) && level.getBlockEntity(pos) instanceof NativeChairEntity owner) {
                NativeSeatUpdates.queue(owner);
            }
            return;
        }
        if (level.isClientSide) {
            // On the client, the block update is resent so the rendering follows the neighbour
            // change.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            return;
        }
        if (NativeSeatItem.mutating(level, pos)) {
            return;
        }
        // Only lower halves refresh appearance, because the upper half's entity is not the owner.
        if (level.getBlockEntity(pos) instanceof NativeChairEntity owner && !state.getValue(UPPER)) {
            owner.refreshAppearance();
            // Pilot seats depend on the block above, so they are queued for an update.
            if (kind == NativeSeatKind.PILOT) {
                NativeSeatUpdates.queue(owner);
            }
        }
        BlockPos other = state.getValue(UPPER) ? pos.below() : pos.above();
        if (!loaded(level, other)) {
            return;
        }
        // An upper half is removed when the cell below is no longer this block or is itself an
        // upper half. Lower halves are never removed here.
        if (state.getValue(UPPER) && (!level.getBlockState(other).is(this) || level.getBlockState(other).getValue(UPPER))) {
            level.removeBlock(pos, false);
        }
    }
}
