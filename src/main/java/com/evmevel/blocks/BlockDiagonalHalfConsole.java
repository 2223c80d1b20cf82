/*
 * Builds a console block shaped as a diagonal slope filling either the lower or upper half of the
 * cell. Facing and the UPPER flag are packed into metadata and chosen at placement. The outline is
 * a flat half slab, while collisions use eight stepped boxes, and ray tracing reuses those boxes
 * so clicks follow the slope. While the tile entity has a chip selected, the chip and tray boxes
 * are added to both shapes.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.List;

import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class BlockDiagonalHalfConsole extends BlockAnimatedScreenSelector {
    /**
     * True when the slope hangs from the top of the cell instead of resting on the bottom.
     */
    public static final PropertyBool UPPER = PropertyBool.func_177716_a("upper");

    public BlockDiagonalHalfConsole(String name) {
        super(name);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(UPPER, false));
    }

    @Override protected BlockStateContainer func_180661_e() { return new BlockStateContainer(this, FACING, UPPER); }
    @Override public IBlockState func_176203_a(int meta) {
        // The low three bits hold the facing index and bit 8 holds UPPER; indices 6 and 7 are not
        // facings and fall back to 2. For example, meta 13 is 8 plus 5, giving facing index 5 with
        // UPPER set.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_82600_a((meta & 7) < 6 ? meta & 7 : 2))
                .func_177226_a(UPPER, (meta & 8) != 0);
    }
    @Override public int func_176201_c(IBlockState state) {
        return ((EnumFacing) state.func_177229_b(FACING)).func_176745_a() | (((Boolean) state.func_177229_b(UPPER)) ? 8 : 0);
    }
    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta, EntityLivingBase player) {
        // Clicking the underside of a block gives the upper variant, and so does a hit above y 0.5
        // on a horizontal side.
        boolean upper = side == EnumFacing.DOWN
                || side.func_176740_k().func_176722_c() && y > 0.5F;
        // Looks at the clicked block, one step back against the side, so the console can match a
        // slab's half.
        Boolean slab = SlabPlacement.upperHalf(world.func_180495_p(pos.func_177972_a(side.func_176734_d())));
        // A slab overrides the hit height only on horizontal sides.
        if (side.func_176740_k().func_176722_c() && slab != null) {
            upper = slab;
        }
        // Up and down clicks have no horizontal facing of their own, so they defer to
        // placementFacing with the placer.
        return func_176223_P().func_177226_a(FACING, side.func_176740_k().func_176722_c() ? side : placementFacing(world, pos, side, player))
                .func_177226_a(UPPER, upper);
    }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public int getLightValue(IBlockState state, net.minecraft.world.IBlockAccess world, BlockPos pos) { return 0; }

    @Override
    public net.minecraft.util.math.AxisAlignedBB func_185496_a(IBlockState state,
            net.minecraft.world.IBlockAccess world, BlockPos pos) {
        // Covers z 0.5 to 1 in the north orientation, in the half picked by UPPER, and is then
        // rotated to the facing.
        net.minecraft.util.math.AxisAlignedBB bounds = PanelPlacement.rotateFromNorth(
                new net.minecraft.util.math.AxisAlignedBB(0, state.func_177229_b(UPPER) ? 0.5 : 0, 0.5, 1,
                        state.func_177229_b(UPPER) ? 1 : 0.5, 1), state.func_177229_b(FACING));
        TileEntity raw = world.func_175625_s(pos);
        if (raw instanceof TileEntityAnimatedScreenSelector
                && ScreenChipSupport.selected((TileEntityAnimatedScreenSelector) raw)) {
            bounds = bounds.func_111270_a(ScreenChipSupport.bounds(state,
                    (TileEntityAnimatedScreenSelector) raw)).func_111270_a(ScreenChipSupport.tray(state));
        }
        return bounds;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos,
            net.minecraft.util.math.AxisAlignedBB entityBox,
            List<net.minecraft.util.math.AxisAlignedBB> boxes, net.minecraft.entity.Entity entity,
            boolean actual) {
        TileEntity raw = world.func_175625_s(pos);
        if (raw instanceof TileEntityAnimatedScreenSelector
                && ScreenChipSupport.selected((TileEntityAnimatedScreenSelector) raw)) {
            func_185492_a(pos, entityBox, boxes, ScreenChipSupport.bounds(state,
                    (TileEntityAnimatedScreenSelector) raw));
            func_185492_a(pos, entityBox, boxes, ScreenChipSupport.tray(state));
        }
        // Eight stepped boxes approximate the diagonal slope.
        for (int i = 0; i < 8; i++) {
            // Step i spans z (8+i)/16 to (9+i)/16 with height (i+1)/16. So i = 0 is 1/16 tall at z
            // 0.5, and i = 7 is 0.5 tall at z 1. In the upper variant the heights hang from the
            // top.
            double h = (i + 1) / 16D;
            net.minecraft.util.math.AxisAlignedBB box = new net.minecraft.util.math.AxisAlignedBB(0,
                    state.func_177229_b(UPPER) ? 1 - h : 0, (8 + i) / 16D, 1,
                    state.func_177229_b(UPPER) ? 1 : h, (9 + i) / 16D);
            func_185492_a(pos, entityBox,
                    boxes, PanelPlacement.rotateFromNorth(box,
                            state.func_177229_b(FACING)));
        }
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
            Vec3d start, Vec3d end) {
        List<net.minecraft.util.math.AxisAlignedBB> boxes = new java.util.ArrayList<>();
        func_185477_a(state, world, pos, new net.minecraft.util.math.AxisAlignedBB(pos), boxes,
                null, false);
        RayTraceResult closest = null;
        for (net.minecraft.util.math.AxisAlignedBB box : boxes) {
            // The collected boxes carry world offsets, so each is moved back to block-local
            // coordinates before tracing relative to pos.
            RayTraceResult hit = func_185503_a(pos, start, end,
                    box.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p()));
            // Keeps the hit nearest the ray start by squared distance, and returns null if no box
            // is hit.
            if (hit != null && (closest == null || start.func_72436_e(hit.field_72307_f)
                    < start.func_72436_e(closest.field_72307_f))) {
                closest = hit;
            }
        }
        return closest;
    }
}
