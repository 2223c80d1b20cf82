/*
 * Thin glass pane block whose saved state is only its rotation and depth slot, packed into
 * metadata through FlatGlassPolicy.Pose. The edge and inner-corner flags are recomputed on every
 * actual-state query by checking the pane's neighbours in its own plane, and are never written to
 * metadata. Placement picks the pose in one of two ways: from the end of a diagonal programmable
 * wall, or from adjacent glass or the player's axis with the depth taken from the hit point. The
 * selection box and the collision boxes both come from PanelJoins.flatBoxes, so the two shapes
 * always agree.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.FlatGlassPolicy;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Thin glass pane (port counterpart: NativeGlassBlock with NativeGlassService.placement). ROTATED
 * turns the pane to run along z; DEPTH is one of three slots. The edge and inner-corner flags are
 * actual-state only: an edge is set where the pane joins the neighbour on that side, an inner
 * corner where both its edges join but the diagonal neighbour does not.
 */
public class BlockGlassWall extends Block {
    public static final PropertyBool ROTATED = PropertyBool.func_177716_a("rotated");
    public static final PropertyInteger DEPTH = PropertyInteger.func_177719_a("depth", 0, 2);
    public static final PropertyBool TOP = PropertyBool.func_177716_a("top");
    public static final PropertyBool BOTTOM = PropertyBool.func_177716_a("bottom");
    public static final PropertyBool LEFT = PropertyBool.func_177716_a("left");
    public static final PropertyBool RIGHT = PropertyBool.func_177716_a("right");
    public static final PropertyBool INNER_TL = PropertyBool.func_177716_a("inner_tl");
    public static final PropertyBool INNER_TR = PropertyBool.func_177716_a("inner_tr");
    public static final PropertyBool INNER_BL = PropertyBool.func_177716_a("inner_bl");
    public static final PropertyBool INNER_BR = PropertyBool.func_177716_a("inner_br");

    public BlockGlassWall(String name) {
        super(Material.field_151592_s);
        setRegistryName(name);
        func_149663_c("evmevel." + name);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(0.5F);
        func_149752_b(2.0F);
        func_149672_a(SoundType.field_185853_f);
        // Light passes through the pane.
        func_149713_g(0);
        // Subclasses with a state container of their own keep only the properties it holds.
        IBlockState state = field_176227_L.func_177621_b();
        // Every flag starts false and DEPTH starts at 0, so the default is an unrotated, unjoined
        // pane in slot 0.
        for (PropertyBool flag : new PropertyBool[] {ROTATED, TOP, BOTTOM, LEFT, RIGHT, INNER_TL, INNER_TR, INNER_BL, INNER_BR})
            if (state.func_177227_a().contains(flag)) state = state.func_177226_a(flag, false);
        if (state.func_177227_a().contains(DEPTH)) state = state.func_177226_a(DEPTH, 0);
        // The join flags in this default stay false until func_176221_a fills them from the
        // neighbours.
        func_180632_j(state);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        // All ten properties must be listed so that func_176221_a can set them, even though only
        // ROTATED and DEPTH survive a metadata round trip.
        return new BlockStateContainer(this, ROTATED, DEPTH, TOP, BOTTOM, LEFT, RIGHT, INNER_TL, INNER_TR, INNER_BL, INNER_BR);
    }

    /** Packed as FlatGlassPolicy.Pose.metadata with size 1. */
    @Override
    public int func_176201_c(IBlockState state) {
        // The size is fixed at 1 because a pane is always a single cell. func_176203_a must decode
        // with FlatGlassPolicy.metadata, the matching layout.
        return new FlatGlassPolicy.Pose(state.func_177229_b(ROTATED), state.func_177229_b(DEPTH), 1).metadata();
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Decoding gives back only rotation and depth; the pose's size is dropped and the join
        // flags keep their default false.
        FlatGlassPolicy.Pose pose = FlatGlassPolicy.metadata(meta);
        return func_176223_P().func_177226_a(ROTATED, pose.rotated).func_177226_a(DEPTH, pose.depth);
    }

    /**
     * Not an opaque full cube, so neighbouring blocks keep drawing their faces against the pane.
     */
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // No face of the pane counts as solid for blocks that attach to or test neighbouring
        // faces.
        return BlockFaceShape.UNDEFINED;
    }

    /**
     * On the top or bottom of a non-porthole diagonal wall outside mode 2 the pane lines up with
     * the wall's end. Otherwise it inherits the rotation of glass it is placed against (or follows
     * the player's axis), and its depth follows the hit.
     */
    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer) {
        // support is the block that was clicked, one step back along the opposite of the clicked
        // side.
        BlockPos support = pos.func_177972_a(side.func_176734_d());
        IBlockState clicked = world.func_180495_p(support);
        FlatGlassPolicy.Pose pose;
        // The diagonal branch needs all three conditions: the clicked block is a diagonal panel,
        // its top or bottom face was clicked, and its geometry mode is not 2.
        if (PanelJoins.diagonal(clicked) && side.func_176740_k() == EnumFacing.Axis.Y
                && BlockProgrammableWall.geometry(world, support) != 2) {
            int mode = BlockProgrammableWall.geometry(world, support);
            // The endpoint is passed in sixteenths: DiagonalWallGeometry.near gives a block-unit
            // offset for the mode, the inversion flag and the height (1.0 on the top face, 0.0 on
            // the bottom), and the factor 16 rescales it, so an offset of 0.25 becomes 4.
            pose = FlatGlassPolicy.diagonalEndpoint(clicked.func_177229_b(BlockProgrammableWall.FACING).func_176745_a(),
                    16.0 * DiagonalWallGeometry.near(mode, clicked.func_177229_b(BlockProgrammableWall.INVERTED),
                            side == EnumFacing.UP ? 1.0 : 0.0));
        } else {
            // The second argument is 1 or 0 when the clicked block is this glass, copying its
            // rotation, and -1 otherwise, which leaves the choice to the player's axis.
            pose = FlatGlassPolicy.placement(placer.func_174811_aO().func_176740_k() == EnumFacing.Axis.X,
                    clicked.func_177230_c() == this ? clicked.func_177229_b(ROTATED) ? 1 : 0 : -1, hitX, hitZ);
            // The depth from placement is replaced by PanelDepthPolicy's choice. 5 and 2 are the
            // EnumFacing indices of EAST and NORTH, the same plane facings func_176221_a uses for
            // rotated and plain panes. The size from placement is kept.
            pose = new FlatGlassPolicy.Pose(pose.rotated, com.evmevel.render.PanelDepthPolicy.fromPlacement(
                    pose.rotated ? 5 : 2, side.func_176745_a(), hitX, hitZ), pose.size);
        }
        // Only rotation and depth are set here; the join flags are filled in later by
        // func_176221_a.
        return func_176223_P().func_177226_a(ROTATED, pose.rotated).func_177226_a(DEPTH, pose.depth);
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        AxisAlignedBB bounds = null;
        // Union of all flat boxes; for example, a pane box joined by an edge strip yields one box
        // covering both.
        for (AxisAlignedBB box : PanelJoins.flatBoxes(state, world, pos)) bounds = bounds == null ? box : bounds.func_111270_a(box);
        // With no boxes the full cell is used, so the block is never left without a selection box.
        return bounds == null ? field_185505_j : bounds;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
            List<AxisAlignedBB> boxes, @Nullable Entity entity, boolean actual) {
        // func_185492_a offsets each box by pos and adds it only when it meets entityBox.
        for (AxisAlignedBB box : PanelJoins.flatBoxes(state, world, pos)) func_185492_a(pos, entityBox, boxes, box);
    }

    /** Whether the cell at pos takes part in joins at all; subclasses may switch it off. */
    protected boolean joinsAt(IBlockAccess world, BlockPos pos) { return true; }

    /** Joined when both cells allow it and the neighbour is this block in the same rotation and depth. */
    private boolean joined(IBlockState state, IBlockAccess world, BlockPos pos, BlockPos next) {
        // The neighbour joins only if it is this same block with equal ROTATED and DEPTH, and
        // joinsAt allows the join at both cells. A subclass can therefore break a join from either
        // side.
        IBlockState other = world.func_180495_p(next);
        // DEPTH is compared with equals because the property values are boxed Integers.
        return other.func_177230_c() == this && other.func_177229_b(ROTATED) == state.func_177229_b(ROTATED)
                && other.func_177229_b(DEPTH).equals(state.func_177229_b(DEPTH)) && joinsAt(world, pos) && joinsAt(world, next);
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A plain pane lies in the NORTH-facing plane and a rotated one in the EAST-facing plane.
        // The plane's neighbour indices 0 to 3 give its right, left, up and down directions.
        PanelPlane plane = PanelPlane.of(state.func_177229_b(ROTATED) ? EnumFacing.EAST : EnumFacing.NORTH);
        EnumFacing right = plane.neighbor(0), left = plane.neighbor(1), up = plane.neighbor(2), down = plane.neighbor(3);
        // TOP and BOTTOM look one cell along the plane's up and down directions, not always along
        // world y.
        boolean top = joined(state, world, pos, pos.func_177972_a(up)), bottom = joined(state, world, pos, pos.func_177972_a(down));
        boolean l = joined(state, world, pos, pos.func_177972_a(left)), r = joined(state, world, pos, pos.func_177972_a(right));
        // An inner corner needs both of its edges joined while the diagonal cell is not joined.
        // For example, with glass above and to the left but not up-left, INNER_TL is true; fill
        // the up-left cell with the same pane and it turns false.
        return state.func_177226_a(TOP, top).func_177226_a(BOTTOM, bottom).func_177226_a(LEFT, l).func_177226_a(RIGHT, r)
                .func_177226_a(INNER_TL, top && l && !joined(state, world, pos, pos.func_177972_a(up).func_177972_a(left)))
                .func_177226_a(INNER_TR, top && r && !joined(state, world, pos, pos.func_177972_a(up).func_177972_a(right)))
                .func_177226_a(INNER_BL, bottom && l && !joined(state, world, pos, pos.func_177972_a(down).func_177972_a(left)))
                .func_177226_a(INNER_BR, bottom && r && !joined(state, world, pos, pos.func_177972_a(down).func_177972_a(right)));
    }
}
