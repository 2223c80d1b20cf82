/*
 * Static helpers for a two-block door whose lower half, the root, hosts a
 * `NativeProgrammableDoorEntity`. `lower`, `complete` and `root` locate and check the pair.
 * `resolved` merges facing from the lower half with hinge and power from the upper one. `mate` and
 * the placement helpers find an adjacent door with the same facing and the opposite hinge.
 * `updatePower` and `toggle` work out a new open and powered pair and route it through `set`,
 * which writes both halves, steps the iris, refreshes the visual, queues fluid updates and plays
 * the sound. Lookups go through `loaded`, which on a server also requires the redstone channels to
 * be open.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.SpaceDoorControlPanel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class NativeDoorLifecycle {

    private NativeDoorLifecycle() {
    }

    public static BlockPos lower(BlockState state, BlockPos pos) {
        // Either half maps to the root: an upper half returns the cell below it, a lower half
        // returns itself.
        return state.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    public static boolean loaded(LevelReader level, BlockPos pos) {
        // Readers that are not a `ServerLevel` skip the channel check and only need the chunk
        // present.
        return (!(level instanceof ServerLevel server)
                || NativeRedstoneChannels.open(server))
                && level.hasChunkAt(pos);
    }

    /**
     * True only when both cells are loaded, the root is this block's lower half and the cell above
     * is its upper half; an upper-half position passed as root therefore fails.
     */
    public static boolean complete(LevelReader level, BlockPos root, NativeProgrammableDoorBlock block) {
        if (!loaded(level, root) || !loaded(level, root.above())) return false;
        BlockState lower = level.getBlockState(root);
        BlockState upper = level.getBlockState(root.above());
        return lower.is(block) && upper.is(block)
                && lower.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.LOWER
                && upper.getValue(NativeProgrammableDoorBlock.HALF) == DoubleBlockHalf.UPPER;
    }

    public static NativeProgrammableDoorEntity root(Level level, BlockPos pos) {
        if (!loaded(level, pos) || !(level.getBlockState(pos).getBlock() instanceof NativeProgrammableDoorBlock block)) return null;
        BlockPos lower = lower(level.getBlockState(pos), pos);
        // A host is returned only for a complete door whose root entity is live and not in
        // placement recovery; every other case yields null.
        return complete(level, lower, block) && level.getBlockEntity(lower) instanceof NativeProgrammableDoorEntity host
                && !host.isRemoved() && !host.placementRecovery() ? host : null;
    }

    public static BlockState resolved(LevelReader level, BlockPos pos, BlockState state) {
        BlockPos root = lower(state, pos);
        // Non-door states and incomplete pairs come back unchanged, so callers can pass any state
        // through.
        if (!(state.getBlock() instanceof NativeProgrammableDoorBlock block) || !complete(level, root, block)) return state;
        BlockState bottom = level.getBlockState(root);
        BlockState top = level.getBlockState(root.above());
        return state.setValue(NativeProgrammableDoorBlock.FACING, bottom.getValue(NativeProgrammableDoorBlock.FACING))
                .setValue(NativeProgrammableDoorBlock.HINGE, top.getValue(NativeProgrammableDoorBlock.HINGE))
                .setValue(NativeProgrammableDoorBlock.POWERED, top.getValue(NativeProgrammableDoorBlock.POWERED));
    }

    public static BlockPos mate(Level level, BlockPos root, NativeProgrammableDoorBlock block) {
        if (!complete(level, root, block)) return null;
        BlockState state = resolved(level, root, level.getBlockState(root));
        Direction facing = state.getValue(NativeProgrammableDoorBlock.FACING);
        DoorHingeSide hinge = state.getValue(NativeProgrammableDoorBlock.HINGE);
        // The partner sits on the clockwise side for a left hinge and the counter-clockwise side
        // otherwise; e.g. facing NORTH with a LEFT hinge checks the EAST neighbour, which must
        // face NORTH with a RIGHT hinge.
        BlockPos other = root.relative(hinge == DoorHingeSide.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
        if (!complete(level, other, block)) return null;
        BlockState candidate = resolved(level, other, level.getBlockState(other));
        return candidate.getValue(NativeProgrammableDoorBlock.FACING) == facing
                && candidate.getValue(NativeProgrammableDoorBlock.HINGE) != hinge ? other : null;
    }

    /**
     * Finds the paired door for a door being placed, taking facing and hinge from the given state
     * instead of the block currently in the level.
     */
    static BlockPos mateForPlacement(Level level, BlockPos root, NativeProgrammableDoorBlock block, BlockState state) {
        Direction facing = state.getValue(NativeProgrammableDoorBlock.FACING);
        DoorHingeSide hinge = state.getValue(NativeProgrammableDoorBlock.HINGE);
        BlockPos other = root.relative(hinge == DoorHingeSide.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
        // Unlike `mate`, the root itself need not be complete, only the neighbour.
        if (!complete(level, other, block)) return null;
        BlockState adjacent = resolved(level, other, level.getBlockState(other));
        return adjacent.getValue(NativeProgrammableDoorBlock.FACING) == facing
                && adjacent.getValue(NativeProgrammableDoorBlock.HINGE) != hinge ? other : null;
    }

    public static boolean supported(LevelReader level, BlockPos root) {
        BlockPos below = root.below();
        if (!loaded(level, below)) return false;
        BlockState support = level.getBlockState(below);
        // Because && binds tighter than ||, the wall-entity checks apply only to a diagonal wall,
        // which must be full height with non-zero fill; a sturdy top face or any programmable slab
        // suffices on its own.
        return support.isFaceSturdy(level, below, Direction.UP)
                || support.getBlock() instanceof NativeProgrammableSlab
                || support.getBlock() instanceof NativeDiagonalWallBlock
                && level.getBlockEntity(below) instanceof NativeWallEntity wall
                && !wall.wallSettings().halfHeight && wall.wallSettings().fill != 0;
    }

    public static DoorHingeSide placementHinge(Level level, BlockPos pos, NativeProgrammableDoorBlock block,
                                               Direction facing, double x, double z) {
        // The left flag means a complete door facing the same way stands on the clockwise side,
        // which is where a LEFT hinge looks for its mate in `mate`.
        boolean left = complete(level, pos.relative(facing.getClockWise()), block)
                && level.getBlockState(pos.relative(facing.getClockWise())).getValue(NativeProgrammableDoorBlock.FACING) == facing;
        boolean right = complete(level, pos.relative(facing.getCounterClockWise()), block)
                && level.getBlockState(pos.relative(facing.getCounterClockWise())).getValue(NativeProgrammableDoorBlock.FACING) == facing;
        // A lone neighbour on one side decides the hinge so the new door pairs with it; when both
        // or neither side has one, the hit position decides.
        if (left && !right) return DoorHingeSide.LEFT;
        if (right && !left) return DoorHingeSide.RIGHT;
        // For facing NORTH, a hit at x = 0.7 gives visualLeft true and a RIGHT hinge, while x =
        // 0.3 gives LEFT; non-horizontal facings default to RIGHT.
        boolean visualLeft = switch (facing) {
            case NORTH -> x > .5D;
            case SOUTH -> x < .5D;
            case WEST -> z < .5D;
            case EAST -> z > .5D;
            default -> true;
        };
        return visualLeft ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
    }

    public static SpaceDoorControlPanel.Side panelSide(NativeProgrammableDoorEntity host, BlockState actual) {
        // With the panel disabled, the side is NONE; otherwise hinge side, sliding mode, the
        // paired flag and neighbour presence are passed on to `SpaceDoorControlPanel.side`.
        if (!host.settings().door().panel) return SpaceDoorControlPanel.Side.NONE;
        Direction face = actual.getValue(NativeProgrammableDoorBlock.FACING);
        Level level = host.getLevel();
        BlockPos root = host.getBlockPos();
        boolean left = beside(level, root.relative(face.getClockWise()), face);
        boolean right = beside(level, root.relative(face.getCounterClockWise()), face);
        return SpaceDoorControlPanel.side(actual.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.RIGHT,
                host.settings().door().sliding, actual.getValue(NativeProgrammableDoorBlock.PAIRED), left, right);
    }

    private static boolean beside(Level level, BlockPos pos, Direction facing) {
        // A neighbour counts only when its cell is a door's lower half in a complete pair with the
        // same facing; an upper half fails `complete`.
        return loaded(level, pos) && level.getBlockState(pos).getBlock() instanceof NativeProgrammableDoorBlock block
                && complete(level, pos, block)
                && level.getBlockState(pos).getValue(NativeProgrammableDoorBlock.FACING) == facing;
    }

    public static int localPower(Level level, BlockPos root) {
        // The door takes the stronger of the two halves' signal levels.
        return Math.max(power(level, root), power(level, root.above()));
    }

    static int power(Level level, BlockPos pos) {
        return NativeLoadedRedstonePower.level(level, pos);
    }

    public static void updatePower(NativeProgrammableDoorEntity host) {
        Level level = host.getLevel();
        // Only the server acts, and only through the root host, so an upper-half or recovering
        // entity never drives the door.
        if (level == null || level.isClientSide || root(level, host.getBlockPos()) != host) return;
        boolean powered = host.channelSignal() || localPower(level, host.getBlockPos()) > 0;
        NativeDoorSettings settings = host.settings();
        // A positive security mode defers to the block's `securityOpen`; trigger 0 keeps the
        // current open flag, so the signal only updates POWERED; any other trigger maps the signal
        // through `SpaceDoorData.openForSignal`.
        boolean open = settings.securityMode() > 0
                ? ((NativeProgrammableDoorBlock) host.getBlockState().getBlock()).securityOpen(host)
                : settings.door().trigger == 0
                ? host.getBlockState().getValue(NativeProgrammableDoorBlock.OPEN)
                : SpaceDoorData.openForSignal(settings.door().trigger, powered);
        BlockState actual = resolved(level, host.getBlockPos(), host.getBlockState());
        // POWERED is compared on the resolved state, which reads it from the upper half, while
        // OPEN is compared on the host's own state; the door is written only when either differs.
        if (actual.getValue(NativeProgrammableDoorBlock.POWERED) != powered
                || host.getBlockState().getValue(NativeProgrammableDoorBlock.OPEN) != open) {
            set(level, host.getBlockPos(), powered, open, true);
        }
    }

    static void set(Level level, BlockPos root, boolean powered, boolean open, boolean updatePower) {
        // Nothing happens unless root is the lower half of a complete door.
        if (!(level.getBlockState(root).getBlock() instanceof NativeProgrammableDoorBlock block)
                || !complete(level, root, block)) return;
        boolean changed = false;
        NativeProgrammableDoorEntity host = root(level, root);
        // The iris is stepped once with the open value read before the writes and again after them
        // in the later host block.
        if (host != null && host.settings().iris()) host.irisStep(host.getBlockState().getValue(NativeProgrammableDoorBlock.OPEN));
        for (BlockPos pos : new BlockPos[] {root, root.above()}) {
            BlockState old = level.getBlockState(pos);
            BlockState next = old.setValue(NativeProgrammableDoorBlock.OPEN, open);
            if (updatePower) next = next.setValue(NativeProgrammableDoorBlock.POWERED, powered);
            // Block states are shared instances, so an identity check detects whether anything
            // actually changed; flag 2 sends the change to clients without a neighbour update.
            if (next != old) {
                // The sound flag tracks only OPEN flips, so a power-only change is silent.
                changed |= old.getValue(NativeProgrammableDoorBlock.OPEN) != open;
                level.setBlock(pos, next, 2);
                NativeFluidWorld.queueAt(level, pos);
            }
        }
        if (host != null && !host.isRemoved()) {
            if (host.settings().iris()) host.irisStep(host.getBlockState().getValue(NativeProgrammableDoorBlock.OPEN));
            host.refreshVisual();
            NativeDoorWaterGush.update(host, false);
        }
        if (changed) level.playSound(null, root,
                open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    public static void toggle(Level level, BlockPos pos) {
        NativeProgrammableDoorEntity host = root(level, pos);
        // Only manual doors toggle: a door with a security mode or a signal trigger ignores this
        // call.
        if (host == null || host.settings().securityMode() != 0 || host.settings().door().trigger != 0) return;
        BlockPos root = host.getBlockPos();
        BlockState state = resolved(level, root, host.getBlockState());
        boolean open = !state.getValue(NativeProgrammableDoorBlock.OPEN);
        set(level, root, false, open, false);
        NativeProgrammableDoorBlock block = (NativeProgrammableDoorBlock) state.getBlock();
        Direction facing = state.getValue(NativeProgrammableDoorBlock.FACING);
        // Both sides are checked, not just the hinge-derived one used by `mate`; a neighbour
        // facing the same way with the opposite hinge, a live host and manual settings is set to
        // the same open value.
        for (Direction side : new Direction[] {facing.getClockWise(), facing.getCounterClockWise()}) {
            BlockPos other = root.relative(side);
            if (!complete(level, other, block)) continue;
            NativeProgrammableDoorEntity neighbor = root(level, other);
            BlockState ns = resolved(level, other, level.getBlockState(other));
            if (neighbor != null && ns.getValue(NativeProgrammableDoorBlock.FACING) == facing
                    && ns.getValue(NativeProgrammableDoorBlock.HINGE) != state.getValue(NativeProgrammableDoorBlock.HINGE)
                    && neighbor.settings().securityMode() == 0 && neighbor.settings().door().trigger == 0) {
                set(level, other, false, open, false);
            }
        }
    }

}
