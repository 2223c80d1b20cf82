/*
 * Models a table block whose stored state holds only its facing and mounting, while its joins to
 * neighbouring tables are recomputed from the world whenever the actual state is built. Placement
 * sets facing and mounting. The actual-state method asks connects about both side neighbours, and
 * the collision method uses that state to decide which diagonal struts get boxes. Boxes are
 * written in pixels for a north-facing, floor-mounted table, then flipped and turned by addBox and
 * turn.
 */
package com.evmevel.blocks;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * A table block facing one of the horizontal directions, optionally mounted upside down. Tables
 * placed side by side with the same facing and mounting join, and the strut on the joined side is
 * left out.
 */
public final class BlockIndustrialTable extends BlockVandor {

    public static final PropertyDirection FACING = CachedProperties.direction("facing", EnumFacing.Plane.HORIZONTAL);
    /** A neighbouring table continues the surface this way; the matching outer strut is dropped. */
    public static final PropertyBool LEFT = PropertyBool.func_177716_a("left");
    public static final PropertyBool RIGHT = PropertyBool.func_177716_a("right");
    /** Mounted on the ceiling. */
    public static final PropertyBool UPSIDE_DOWN = PropertyBool.func_177716_a("upside_down");

    public BlockIndustrialTable() {
        super("industrial_table");

        this.func_149713_g(0);

        // The metadata decoder starts from this default, so decoded states read LEFT and RIGHT as
        // false until the actual state is rebuilt.
        this.func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(LEFT, false)
                .func_177226_a(RIGHT, false).func_177226_a(UPSIDE_DOWN, false));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, LEFT, RIGHT, UPSIDE_DOWN);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Facing goes in the two low bits and upside-down in the bit worth 4; LEFT and RIGHT are
        // not stored. For example, facing value 2 mounted upside down gives 2 | 4 = 6.
        return state.func_177229_b(FACING).func_176736_b() | (state.func_177229_b(UPSIDE_DOWN) ? 4 : 0);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Reverses the packing: meta 6 gives facing 6 & 3 = 2, and 6 & 4 = 4 is non-zero, so the
        // table is upside down.
        return this.func_176223_P()
                .func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(UPSIDE_DOWN, (meta & 4) != 0);
    }

    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        // Clicking the underside of a block (side DOWN) mounts the table upside down. placer is
        // dereferenced, so it must not be null.
        return this.func_176223_P()
                .func_177226_a(FACING, placer.func_174811_aO().func_176734_d())
                .func_177226_a(UPSIDE_DOWN, side == EnumFacing.DOWN);
    }

    /**
     * True when the block at pos is this table, facing the same way and mounted the same way up.
     * Unloaded positions never connect.
     */
    private boolean connects(IBlockAccess world, BlockPos pos, final EnumFacing front,
            final boolean upsideDown) {

        if (world instanceof World && !((World) world).func_175667_e(pos)) {
            return false;
        }

        final IBlockState neighbor = world.func_180495_p(pos);

        // All three checks must hold, so tables with a different facing or mounting sit side by
        // side without joining.
        return neighbor.func_177230_c() == this
                && neighbor.func_177229_b(FACING) == front
                && neighbor.func_177229_b(UPSIDE_DOWN) == upsideDown;
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        final EnumFacing front = state.func_177229_b(FACING);
        final boolean upsideDown = state.func_177229_b(UPSIDE_DOWN);

        // The two flags are set independently, so a table in the middle of a row gets both and
        // loses both struts.
        return state
                .func_177226_a(LEFT, this.connects(world, pos.func_177972_a(front.func_176735_f()), front, upsideDown))
                .func_177226_a(RIGHT, this.connects(world, pos.func_177972_a(front.func_176746_e()), front, upsideDown));
    }

    /**
     * Marks the blocks one step around pos for re-rendering, so neighbouring tables pick up
     * changed joins.
     */
    private void refresh(World world, BlockPos pos) {
        // Spans pos-1 to pos+1 on every axis, covering both side neighbours whichever way the
        // table faces.
        world.func_175704_b(pos.func_177982_a(-1, -1, -1), pos.func_177982_a(1, 1, 1));
    }

    @Override
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
        super.func_176213_c(world, pos, state);
        this.refresh(world, pos);
    }

    @Override
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {
        // A table appearing or vanishing beside this one can change LEFT or RIGHT, so the area is
        // redrawn.
        this.refresh(world, pos);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        super.func_180663_b(world, pos, state);
        this.refresh(world, pos);
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        // The join flags are cleared rather than carried over, since they are recomputed from the
        // neighbours after the turn.
        return state.func_177226_a(FACING, rot.func_185831_a(state.func_177229_b(FACING)))
                .func_177226_a(LEFT, false).func_177226_a(RIGHT, false);
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return this.func_185499_a(state, mirror.func_185800_a(state.func_177229_b(FACING)));
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // Only the slab face reports SOLID: the top when floor-mounted, the bottom when upside
        // down, matching isSideSolid below.
        return face == (state.func_177229_b(UPSIDE_DOWN) ? EnumFacing.DOWN : EnumFacing.UP)
                ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    @Override
    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return side == (state.func_177229_b(UPSIDE_DOWN) ? EnumFacing.DOWN : EnumFacing.UP);
    }

    // ------------------------------------------------------------------ collision

    /**
     * Turns a box in block space a quarter turn clockwise (seen from above) for each step the
     * facing is away from north.
     */
    private AxisAlignedBB turn(AxisAlignedBB box, EnumFacing facing) {

        final int turns = facing == EnumFacing.EAST ? 1 : facing == EnumFacing.SOUTH ? 2 : facing == EnumFacing.WEST ? 3 : 0;

        for (int i = 0; i < turns; i++) {
            // Each turn maps (x, z) to (1 - z, x) and leaves y unchanged. For example, the back
            // panel at z 0.875..1 becomes x 0..0.125 after one turn.
            box = new AxisAlignedBB(
                    1 - box.field_72334_f, box.field_72338_b, box.field_72340_a,
                    1 - box.field_72339_c, box.field_72337_e, box.field_72336_d);
        }

        return box;
    }

    /**
     * Adds a box given in pixels, mirrored vertically when upside down and turned to the facing.
     */
    private void addBox(final BlockPos pos, final AxisAlignedBB query, final List<AxisAlignedBB> out,
            final EnumFacing facing, final boolean upsideDown,
            double x0, double y0, double z0, double x1, double y1, double z1) {

        // Swapping keeps y0 below y1: the top at 14..16 becomes 0..2.
        if (upsideDown) {
            final double t = y0;
            y0 = 16 - y1;
            y1 = 16 - t;
        }

        // Pixels are divided by 16 first because turn reflects about 1, the far edge of a unit
        // block.
        func_185492_a(pos, query, out, this.turn(new AxisAlignedBB(
                x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16), facing));
    }

    /**
     * Approximates a two-pixel-wide diagonal strut starting at x0 with eight overlapping stepped
     * boxes along the diagonal.
     */
    private void addStrut(final BlockPos pos, final AxisAlignedBB query, final List<AxisAlignedBB> out,
            final EnumFacing facing, final boolean upsideDown, final double x0) {

        // A 16-pixel strut at 45 degrees reaches 8 / sqrt(2) ≈ 5.657 pixels either side of its
        // centre (y 9, z 8), so y runs about 3.343..14.657.
        final double halfReach = 8 / Math.sqrt(2);
        final double start = 9 - halfReach;
        final double end = 9 + halfReach;

        final int segments = 8;

        // Each segment advances about 1.414 pixels in y and back in z; the 0.707107 padding is
        // half that, so consecutive boxes overlap by one step. Segment 0 covers y 2.636..5.464 and
        // z 11.536..14.364, and segment 7 covers y 12.536..15.364 and z 1.636..4.464.
        for (int i = 0; i < segments; i++) {
            final double near = start + (end - start) * i / segments;
            final double far = start + (end - start) * (i + 1) / segments;

            this.addBox(pos, query, out, facing, upsideDown, x0, near - 0.707107, 17 - far - 0.707107, x0 + 2, far + 0.707107, 17 - near + 0.707107);
        }
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> boxes, Entity entity, boolean actualState) {

        // Stored states decode with both join flags false, so without recomputing them every table
        // would collide with both struts.
        state = this.func_176221_a(state, world, pos);

        final EnumFacing facing = state.func_177229_b(FACING);
        final boolean upsideDown = state.func_177229_b(UPSIDE_DOWN);

        // the top
        this.addBox(pos, query, boxes, facing, upsideDown, 0, 14, 0, 16, 16, 16);
        // the back panel below the top
        this.addBox(pos, query, boxes, facing, upsideDown, 0, 0, 14, 16, 14, 16);

        // In the unturned frame the left strut spans x 0.5..2.5 and the right strut spans x
        // 13.5..15.5.
        if (!state.func_177229_b(LEFT)) {
            this.addStrut(pos, query, boxes, facing, upsideDown, 0.5);
        }

        if (!state.func_177229_b(RIGHT)) {
            this.addStrut(pos, query, boxes, facing, upsideDown, 13.5);
        }
    }

}
