/*
 * Answers how flat panels (non-corner programmable glass and non-diagonal programmable walls) and
 * diagonal programmable walls join. facing and near read a panel's plane and depth, in sixteenths,
 * from its block state; flatFacing and flatNear let a glass tile turn that plane. flatBoxes builds
 * collision boxes from that plane and the FlatCorner from BlockProgrammableWall. The enabled
 * checks read per-tile join settings. connectsFlat compares two panels' depths after mirroring and
 * shifting them into one frame. All members are static and keep no state between calls.
 */
package com.evmevel.blocks;

import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
Shared join queries between flat panels and diagonal walls.
*/
public final class PanelJoins {
    /**
     * The corner may be null; flatBar and flatBoxes both handle that case.
     */
    public static BlockProgrammableWall.FlatCorner flatCorner(IBlockState state, IBlockAccess world, BlockPos pos) {
        return BlockProgrammableWall.findFlatCorner(state, world, pos);
    }

    public static BlockProgrammableWall.FlatCorner flatBar(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!cornerPanel(state)) return null;
        BlockProgrammableWall.FlatCorner c = flatCorner(state, world, pos);
        // A bar needs both arms present at the same offset, within 1e-7 sixteenths, and
        // straightLeft and straightRight must differ.
        return c != null && c.frontArm != null && c.backArm != null
            && Math.abs(c.frontArm.doubleValue() - c.backArm.doubleValue()) < 0.0000001
            && c.straightLeft != c.straightRight ? c : null;
    }

    public static EnumFacing flatFacing(IBlockState state, IBlockAccess world, BlockPos pos) {
        EnumFacing canonical = facing(state);
        // A programmable glass tile may report a panel facing other than the one in the block
        // state.
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityProgrammableGlass
            ? ((TileEntityProgrammableGlass) tile).getPanelFacing(canonical) : canonical;
    }

    public static double flatNear(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The slab spans near to near+4 sixteenths, so in the mirrored frame it starts at
        // 16-(near+4) = 12-near; for example, near 0 becomes 12.
        return flatFacing(state, world, pos) == facing(state) ? near(state) : 12.0 - near(state);
    }

    /** Join-disabled panels, and porthole walls whose tile does not join
     * portholes, stay isolated. */
    static boolean flatEnabled(IBlockAccess world, BlockPos pos) {
        if (!enabled(world, pos)) return false;
        IBlockState state = world.func_180495_p(pos);
        TileEntity tile = world.func_175625_s(pos);
        // The panel stays joinable unless it is a porthole-shaped wall whose tile is a screen
        // selector with porthole joining off; porthole walls with any other tile still pass.
        return !(state.func_177230_c() instanceof BlockProgrammableWall)
            || !((BlockProgrammableWall) state.func_177230_c()).isPortholeShape()
            || !(tile instanceof TileEntityAnimatedScreenSelector)
            || ((TileEntityAnimatedScreenSelector) tile).isJoinPortholes();
    }

    /** Flat panels may carry corner stubs, except porthole blocks. */
    static boolean cornerPanel(IBlockState state) {
        return flat(state) && !(state.func_177230_c() instanceof BlockProgrammablePortholeBlock);
    }

    /** The panel's own slab plus the front and back arm stubs of an adjacent
     * corner, rotated to the panel's facing. */
    public static List<AxisAlignedBB> flatBoxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        // With no corner, the slab spans the full width from 0 to 16.
        BlockProgrammableWall.FlatCorner c = flatCorner(state, world, pos);
        double n = flatNear(state, world, pos);
        EnumFacing orientation = flatFacing(state, world, pos);
        List<AxisAlignedBB> result = new ArrayList<>();
        // Boxes are laid out facing north in sixteenths and then rotated. The slab runs along z
        // from n to n+4, and a corner can narrow it in x to left..right.
        result.add(PanelPlacement.rotateFromNorth(new AxisAlignedBB(
            (c == null ? 0.0 : c.left()) / 16.0, 0, n / 16.0,
            (c == null ? 16.0 : c.right()) / 16.0, 1, (n + 4.0) / 16.0), orientation));
        // The front arm is 4 wide at frontArm and fills z from 0 up to the slab's near face; the
        // back arm below fills from the slab's far face to the block edge.
        if (c != null && c.frontArm != null) result.add(PanelPlacement.rotateFromNorth(new AxisAlignedBB(c.frontArm.doubleValue() / 16.0, 0, 0,
            (c.frontArm.doubleValue() + 4.0) / 16.0, 1, n / 16.0), orientation));
        if (c != null && c.backArm != null) result.add(PanelPlacement.rotateFromNorth(new AxisAlignedBB(c.backArm.doubleValue() / 16.0, 0, (n + 4.0) / 16.0,
            (c.backArm.doubleValue() + 4.0) / 16.0, 1, 1), orientation));
        return result;
    }

    /** Top/bottom clicks on full-height diagonal walls snap to the depth
     * nearest the diagonal's cut surface; otherwise {@code -1}. */
    public static int placementDepth(IBlockAccess world, BlockPos support, IBlockState state, EnumFacing side) {
        if (diagonal(state) && !BlockProgrammableWall.halfHeight(world, support)
            && side.func_176740_k() == EnumFacing.Axis.Y) {
            // The diagonal's near value is scaled to sixteenths, with INVERTED taken into account
            // and 1.0 passed for UP clicks and 0.0 for DOWN clicks.
            double end = 16.0 * DiagonalWallGeometry.near(BlockProgrammableWall.geometry(world, support),
                Boolean.TRUE.equals(state.func_177229_b(BlockProgrammableWall.INVERTED)), side == EnumFacing.UP ? 1.0 : 0.0);
            int best = 0;
            double distance = Double.POSITIVE_INFINITY;
            // Picks the depth among 0 to 2 whose start lies closest to end; because the test is
            // strict, a tie keeps the lower depth.
            for (int depth = 0; depth < 3; depth++) {
                double delta = Math.abs(PanelDepth.start(depth) - end);
                if (delta < distance) { best = depth; distance = delta; }
            }
            return best;
        }
        return -1;
    }

    /**
     * Whether a wall suppresses generated corner stubs: only full-height
     * diagonal walls, and portholes only with geometry 1.
     */
    public static boolean cornerDiagonal(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!(state.func_177230_c() instanceof BlockProgrammableWall)) return false;
        BlockProgrammableWall block = (BlockProgrammableWall) state.func_177230_c();
        // A porthole diagonal suppresses stubs only when its geometry is 1; half-height walls
        // never do.
        return block.isDiagonalShape() && !BlockProgrammableWall.halfHeight(world, pos)
            && (!block.isPortholeShape() || BlockProgrammableWall.geometry(world, pos) == 1);
    }

    public static boolean cornerDiagonalEnabled(IBlockAccess world, BlockPos pos) {
        if (!enabled(world, pos)) return false;
        TileEntity raw = world.func_175625_s(pos);
        // Once joining is enabled, a tile that is not a screen selector adds no further rule.
        if (!(raw instanceof TileEntityAnimatedScreenSelector)) return true;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
        IBlockState state = world.func_180495_p(pos);
        boolean porthole = state.func_177230_c() instanceof BlockProgrammableWall
            && ((BlockProgrammableWall) state.func_177230_c()).isPortholeShape();
        // The decision depends on the wall geometry, the tile's diagonal-join setting, whether the
        // wall is a porthole shape and the tile's porthole-join flag.
        return DiagonalCornerRules.wallAcceptsCorner(BlockProgrammableWall.geometry(world, pos),
            tile.getDiagonalJoin(), porthole, tile.isJoinPortholes());
    }

    /** Diagonal programmable walls other than porthole shapes. */
    public static boolean diagonal(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall
            && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape()
            && !((BlockProgrammableWall) state.func_177230_c()).isPortholeShape();
    }

    /** Non-corner glass panels and non-diagonal programmable walls. */
    public static boolean flat(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableGlass
            && !(state.func_177230_c() instanceof BlockProgrammableCornerGlass)
            || state.func_177230_c() instanceof BlockProgrammableWall
            && !((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape();
    }

    /** Wall block state and glass {@code ROTATED} property expose the same
     * horizontal plane normal. */
    public static EnumFacing facing(IBlockState state) {
        // For glass, ROTATED true maps to EAST and false to NORTH; walls read FACING directly.
        return state.func_177230_c() instanceof BlockProgrammableGlass
            ? Boolean.TRUE.equals(state.func_177229_b(BlockGlassWall.ROTATED)) ? EnumFacing.EAST : EnumFacing.NORTH
            : state.func_177229_b(BlockProgrammableWall.FACING);
    }

    public static double near(IBlockState state) {
        // The depth property holds an index, and PanelDepth.start turns it into a start offset in
        // sixteenths.
        return PanelDepth.start((Integer) state.func_177229_b(
            state.func_177230_c() instanceof BlockProgrammableGlass ? BlockGlassWall.DEPTH : BlockProgrammableWall.DEPTH));
    }

    public static boolean enabled(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world.func_175625_s(pos);
        // Any tile other than programmable glass, including no tile, counts as enabled; glass
        // follows its isJoin flag.
        return !(tile instanceof TileEntityProgrammableGlass) || ((TileEntityProgrammableGlass) tile).isJoin();
    }

    /** Whether a flat panel joins the neighbouring flat panel in the same plane,
     * or the end of a full-height diagonal wall one block above or below. */
    public static boolean connectsFlat(IBlockAccess world, BlockPos flatPos, IBlockState flatState, BlockPos next) {
        // In a World, both positions must be loaded; a plain IBlockAccess skips this check.
        if (world instanceof World && (!((World) world).func_175667_e(flatPos) || !((World) world).func_175667_e(next))) return false;
        if (!enabled(world, flatPos) || !enabled(world, next)) return false;
        // The texture join rules of the panel's own tile can veto the join.
        if (!TextureJoins.allows(world.func_175625_s(flatPos), flatPos, next)) return false;
        IBlockState other = world.func_180495_p(next);
        EnumFacing facing = facing(flatState);
        if (flat(other)) {
            EnumFacing of = facing(other);
            // Parallel panels facing the same way or the opposite way may join; panels on crossing
            // axes never do.
            if (of.func_176740_k() != facing.func_176740_k()) return false;
            double n = near(other);
            // With the opposite facing, the neighbour's depth is mirrored into this panel's frame
            // as 12-near.
            if (of != facing) n = 12.0 - n;
            EnumFacing normal = facing.func_176734_d(); BlockPos delta = next.func_177973_b(flatPos);
            // Shifts the neighbour's depth by 16 sixteenths for each unit that PanelPlane.axis
            // reports for the step along the reversed facing. The resulting value must then equal
            // this panel's depth exactly.
            n += 16.0 * PanelPlane.axis(delta, normal);
            return n == near(flatState);
        }
        // Otherwise the neighbour must be a full-height, non-porthole diagonal wall on the same
        // axis, exactly one block above or below.
        if (!diagonal(other) || BlockProgrammableWall.halfHeight(world, next)
            || facing(other).func_176740_k() != facing.func_176740_k()
            || Math.abs(flatPos.func_177956_o() - next.func_177956_o()) != 1) return false;
        boolean upper = flatPos.func_177956_o() > next.func_177956_o();
        // flatEnd returns NaN when the diagonal offers no end on that side, so the join fails.
        double end = BlockProgrammableWall.flatEnd(other, world, next, upper);
        if (Double.isNaN(end)) return false;
        double flatNear = near(flatState) / 16.0;
        // Depths are compared in block units here, so the 12-near mirror becomes 0.75-near.
        if (facing != facing(other)) flatNear = 0.75 - flatNear;
        int dx = flatPos.func_177958_n() - next.func_177958_n(), dz = flatPos.func_177952_p() - next.func_177952_p();
        EnumFacing normal = facing(other).func_176734_d();
        // Adds the horizontal block offset along the diagonal's reversed facing so both values
        // share the diagonal's frame; they must then match within 1e-8.
        flatNear += dx * normal.func_82601_c() + dz * normal.func_82599_e();
        return Math.abs(end - flatNear) < 0.00000001;
    }

    private PanelJoins() {}
}
