/*
 * Screen panel cut along a block diagonal, posed by a horizontal FACING and an INVERTED flag that
 * together fit in three metadata bits. A shallow form is flagged on its tile and changes every
 * shape query: collision and ray traces come from DiagonalScreenShape, and the outline is either
 * the full block or a smaller box rotated from north. When the tile has a chip selected, the ray
 * trace also tests the chip reader's box and returns whichever hit is nearer.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** A programmable screen panel cut along a diagonal of the block. */
public class BlockProgrammableDiagonalScreen extends BlockAnimatedScreenSelector {

    public static final String NAME = "programmable_diagonal_screen";
    public static final PropertyDirection FACING = CachedProperties.direction("facing", EnumFacing.Plane.HORIZONTAL);
    public static final PropertyBool INVERTED = PropertyBool.func_177716_a("inverted");

    public BlockProgrammableDiagonalScreen() {
        this(NAME);
    }

    /**
     * Subclasses pass their own registry name; the default pose is NORTH, not inverted.
     */
    protected BlockProgrammableDiagonalScreen(String name) {
        super(name);
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(INVERTED, false));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, INVERTED);
    }

    @Override
    protected IProperty<EnumFacing> facingProperty() {
        return FACING;
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
                                     int meta, EntityLivingBase placer) {
        // Inverted when placed against the underside of a block, or against a side face above its
        // midpoint: hitY 0.7 on an EAST face inverts, a top-face click never does.
        boolean inverted = side == EnumFacing.DOWN || side.func_176740_k().func_176722_c() && hitY > 0.5F;
        return func_176223_P().func_177226_a(FACING, placementFacing(world, pos, side, placer)).func_177226_a(INVERTED, inverted);
    }

    /**
     * Horizontal index of FACING in bits 0-1 and INVERTED in bit 2; meta 6 is NORTH, inverted.
     */
    @Override
    public IBlockState func_176203_a(int meta) {
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(INVERTED, (meta & 4) != 0);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(FACING).func_176736_b() | (state.func_177229_b(INVERTED) ? 4 : 0);
    }

    /**
     * False without a world, or when the tile is missing or of another type, so such callers get
     * the full shape.
     */
    public static boolean shallow(IBlockAccess world, BlockPos pos) {
        if (world == null) return false;
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityAnimatedScreenSelector
                && ((TileEntityAnimatedScreenSelector) tile).isShallowDiagonalScreen();
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Non-shallow screens report the whole block as outline.
        if (!shallow(world, pos)) return field_185505_j;
        boolean inverted = state.func_177229_b(INVERTED);
        // Shallow screens use a smaller box, shortened at the top or bottom.
        double depth = 0.25D;
        // In north orientation the box spans x 0 to 1 and z 0.1875 to 1, with y 0 to 0.75, or 0.25
        // to 1 when inverted; rotateFromNorth then turns it to FACING.
        AxisAlignedBB base = new AxisAlignedBB(0, inverted ? depth : 0, depth - 0.0625D,
                1, inverted ? 1 : 1 - depth, 1);
        return PanelPlacement.rotateFromNorth(base, state.func_177229_b(FACING));
    }

    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult hit = DiagonalScreenShape.of(state.func_177229_b(FACING), state.func_177229_b(INVERTED),
                shallow(world, pos)).trace(pos, start, end);
        TileEntity raw = world.func_175625_s(pos);
        // Without a matching tile or a selected chip, the panel hit is returned alone, possibly
        // null.
        if (!(raw instanceof TileEntityAnimatedScreenSelector)
                || !ScreenChipSupport.selected((TileEntityAnimatedScreenSelector) raw)) return hit;
        RayTraceResult reader = func_185503_a(pos, start, end, ScreenChipSupport.bounds(state,
                (TileEntityAnimatedScreenSelector) raw));
        // The reader hit wins when the panel is missed or when it lies nearer to start by squared
        // distance.
        return reader != null && (hit == null
                || start.func_72436_e(reader.field_72307_f) < start.func_72436_e(hit.field_72307_f)) ? reader : hit;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
                                      List<AxisAlignedBB> boxes, Entity entity, boolean actual) {
        // Collision boxes depend on the shallow flag as well as the pose.
        for (AxisAlignedBB box : DiagonalScreenShape.of(state.func_177229_b(FACING), state.func_177229_b(INVERTED),
                shallow(world, pos)).collision)
            func_185492_a(pos, entityBox, boxes, box);
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }
}
