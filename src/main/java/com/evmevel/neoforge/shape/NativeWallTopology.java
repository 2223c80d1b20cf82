/*
 * Rebuilds a wall's render geometry and publishes it together with its layouts. Diagonal walls
 * delegate to their own topology and layouts, and corner walls publish the topology of their own
 * block. Flat walls pick full, straight or cornered geometry by looking at perpendicular wall or
 * glass neighbours in front and behind. Each geometry publish passes the host's current geometry
 * revision plus one. Only neighbours that pass `enabled` take part in corner detection.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.glass.NativeGlassService;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeWallTopology {
    /**
     * Recomputes and publishes the host's geometry and layouts.
     */
    public static void refresh(NativeWallEntity host) {
        // Hosts that are not installed in the fluid world are left unchanged.
        if (!NativeFluidWorld.installed(host)) return;
        Level level = host.getLevel();
        BlockPos pos = host.getBlockPos();
        BlockState state = host.getBlockState();
        if (state.getBlock() instanceof NativeDiagonalWallBlock) {
            NativeDiagonalWallTopology.refresh(host);
            // Only glass diagonals publish a glass layout, but every diagonal publishes its
            // aperture layout.
            if (host.isGlass()) {
                host.publishDiagonalGlassLayout(
                        NativeDiagonalLayouts.glass(host));
            }
            host.publishApertureLayout(NativeWallLayouts.aperture(host));
            return;
        } else if (state.getBlock() instanceof NativeCornerWallBlock corner) {
            host.publishGeometry(corner.topology(level, pos, state, host),
                    host.fluidGeometryRevision() + 1L);
            return;
        } else if (!(state.getBlock() instanceof NativeFlatWallBlock)) {
            return;
        }
        // `corner` returns null when the host is not enabled or has no perpendicular front or back
        // neighbour, and straight geometry is then used.
        PanelCornerGeometry.FlatCorner flatCorner = corner(level, pos, state);
        // Full-depth walls always use full geometry, whatever the neighbours. Other walls are
        // straight without a corner, or built around the corner data.
        NativeFlatWallGeometry.Geometry geometry =
                ((NativeFlatWallBlock) state.getBlock()).isFullDepth()
                ? NativeFlatWallGeometry.full(
                state.getValue(NativeFlatWallBlock.FACING),
                state.getValue(NativeFlatWallBlock.DEPTH))
                : flatCorner == null
                ? NativeFlatWallGeometry.straight(
                state.getValue(NativeFlatWallBlock.FACING),
                state.getValue(NativeFlatWallBlock.DEPTH))
                : NativeFlatWallGeometry.build(
                state.getValue(NativeFlatWallBlock.FACING),
                state.getValue(NativeFlatWallBlock.DEPTH), flatCorner);
        // The material layout is attached to the geometry, so layout changes arrive with a new
        // revision.
        host.publishGeometry(geometry.withLayout(NativeWallLayouts.layout(host)),
                host.fluidGeometryRevision() + 1L);
        host.publishApertureLayout(NativeWallLayouts.aperture(host));
    }

    private static boolean enabled(Level level, BlockPos pos) {
        // Full-depth flat walls never take part in corners. A wall entity qualifies unless it is a
        // porthole without `joinPortholes`. A glass entity qualifies when it is available and its
        // glass settings have join enabled.
        if (!NativeFluidWorld.loaded(level, pos)) return false;
        if (level.getBlockState(pos).getBlock() instanceof NativeFlatWallBlock block
                && block.isFullDepth()) {
            return false;
        }
        BlockEntity owner = level.getBlockEntity(pos);
        return (owner instanceof NativeWallEntity tile
                && (!tile.isPorthole() || tile.wallSettings().joinPortholes))
                || (owner instanceof NativeGlassEntity glass
                && glass.available() && glass.settings().glass().join);
    }

    /** Sides follow the clockwise horizontal wall orientation. */
    private static PanelCornerGeometry.FlatCorner corner(Level level,
                                                         BlockPos pos,
                                                         BlockState state) {
        // A neighbour counts only when it is enabled, is flat wall or glass, and faces exactly
        // clockwise or counter-clockwise of this wall.
        if (!enabled(level, pos)) return null;
        Direction facing = state.getValue(NativeFlatWallBlock.FACING);
        Double frontArm = null;
        Double backArm = null;
        Boolean frontRight = null;
        Boolean backRight = null;
        for (boolean front : new boolean[] { true, false }) {
            BlockPos neighborPos = pos.relative(
                    front ? facing : facing.getOpposite());
            if (!enabled(level, neighborPos)) continue;
            BlockState neighbor = level.getBlockState(neighborPos);
            boolean glass = neighbor.getBlock() instanceof NativeGlassBlock;
            if (!glass && !(neighbor.getBlock() instanceof NativeFlatWallBlock)) {
                continue;
            }
            Direction nf = glass
                    ? NativeGlassService.facingAt(level, neighborPos, neighbor)
                    : neighbor.getValue(NativeFlatWallBlock.FACING);
            Boolean right = nf == facing.getClockWise() ? Boolean.TRUE
                    : nf == facing.getCounterClockWise() ? Boolean.FALSE : null;
            if (right == null) continue;
            double near = glass
                    ? NativeGlassService.nearAt(level, neighborPos, neighbor)
                    : PanelDepthPolicy.start(
                            neighbor.getValue(NativeFlatWallBlock.DEPTH));
            // Arm length is measured from the neighbour's near depth: a right-facing neighbour
            // with near 2 gives an arm of 12 - 2 = 10, and a left-facing one gives 2.
            double arm = right ? 12.0 - near : near;
            if (front) {
                frontArm = arm;
                frontRight = right;
            } else {
                backArm = arm;
                backRight = right;
            }
        }
        // With neither arm set there is no corner. Otherwise, the side connections to the left and
        // right are passed along as well.
        if (frontArm == null && backArm == null) return null;
        return new PanelCornerGeometry.FlatCorner(frontArm, backArm,
                frontRight, backRight,
                connected(level, pos, state, facing.getCounterClockWise()),
                connected(level, pos, state, facing.getClockWise()));
    }

    private static boolean connected(Level level, BlockPos pos,
                                     BlockState state, Direction side) {
        // Glass neighbours decide the connection in `NativeGlassService`. Flat walls must lie on
        // the same axis and start at the same depth.
        BlockPos next = pos.relative(side);
        if (!enabled(level, next)) return false;
        BlockState other = level.getBlockState(next);
        if (other.getBlock() instanceof NativeGlassBlock) {
            return NativeGlassService.connects(level, pos, state, next);
        }
        if (!(other.getBlock() instanceof NativeFlatWallBlock)) return false;
        Direction facing = state.getValue(NativeFlatWallBlock.FACING);
        Direction nf = other.getValue(NativeFlatWallBlock.FACING);
        if (facing.getAxis() != nf.getAxis()) return false;
        int near = PanelDepthPolicy.start(
                other.getValue(NativeFlatWallBlock.DEPTH));
        // An opposite-facing neighbour's depth is mirrored: start 3 becomes 12 - 3 = 9, so it
        // connects only when this wall starts at 9.
        if (nf != facing) near = 12 - near;
        return near == PanelDepthPolicy.start(
                state.getValue(NativeFlatWallBlock.DEPTH));
    }

    private NativeWallTopology() {
    }
}
