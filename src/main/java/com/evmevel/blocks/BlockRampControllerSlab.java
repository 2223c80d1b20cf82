/*
 * Slab-height ramp controller that adds a top or bottom half property to the parent's facing,
 * active-face, active and mode properties. Placement picks the half from the clicked side and hit
 * height, and the half then selects the box used for selection and collision and which face counts
 * as solid. The state is packed into a number with the scan facing in the low three bits and the
 * half in bit 8. The ACTIVE flag is never stored in that number; it is read from the tile entity
 * whenever the actual state is built.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityRampController;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Half-height variant of the ramp controller. */
public final class BlockRampControllerSlab extends BlockRampController {
    public static final PropertyEnum<BlockSlab.EnumBlockHalf> HALF = CachedProperties.enumeration("half", BlockSlab.EnumBlockHalf.class);

    private static final AxisAlignedBB BOTTOM = new AxisAlignedBB(0, 0, 0, 1, 0.5, 1);
    private static final AxisAlignedBB TOP = new AxisAlignedBB(0, 0.5, 0, 1, 1, 1);

    public BlockRampControllerSlab() {
        super("programmable_ramp_slab");
        func_180632_j(func_176223_P().func_177226_a(HALF, BlockSlab.EnumBlockHalf.BOTTOM));
        field_149783_u = true;
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[]{(IProperty) FACING, (IProperty) ACTIVE_FACE, (IProperty) ACTIVE, (IProperty) MODE, HALF});
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta, EntityLivingBase placer) {
        // Clicking a block's underside, or a side face above its middle, gives the top half. For
        // example, side NORTH with y 0.7 gives TOP and y 0.3 gives BOTTOM, while clicking an upper
        // face always gives BOTTOM.
        return super.func_180642_a(world, pos, side, x, y, z, meta, placer).func_177226_a(HALF,
                side == EnumFacing.DOWN || (side != EnumFacing.UP && y > 0.5F) ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Facing indices 0 to 5 fit in three bits, leaving bit 8 free for the half: scan index 3
        // with TOP gives 3 | 8 = 11.
        return scanFacing(state).func_176745_a() | (state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 8 : 0);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Low bits 6 and 7 name no facing, so they fall back to NORTH. FACING copies the scan only
        // when it is horizontal and becomes NORTH for up or down; for example, 11 decodes to index
        // 3 with TOP.
        EnumFacing scan = (meta & 7) < 6 ? EnumFacing.func_82600_a(meta & 7) : EnumFacing.NORTH;
        return func_176223_P()
                .func_177226_a((IProperty) ACTIVE_FACE, scan)
                .func_177226_a((IProperty) FACING, scan.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.NORTH : scan)
                .func_177226_a(HALF, (meta & 8) != 0 ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        IBlockState actual = super.func_176221_a(state, world, pos);
        TileEntity tile = world.func_175625_s(pos);
        // ACTIVE is true only when the tile here is a ramp controller reporting activeForModel; a
        // missing or other tile gives false.
        return actual.func_177226_a((IProperty) ACTIVE, tile instanceof TileEntityRampController && ((TileEntityRampController) tile).activeForModel());
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? TOP : BOTTOM;
    }

    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return func_185496_a(state, world, pos); }

    @Override
    public boolean func_149662_c(IBlockState state) { return false; }

    @Override
    public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public boolean func_185481_k(IBlockState state) {
        return state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP;
    }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // Only the slab's outer flat face is solid: the upper face of a top half or the lower face
        // of a bottom half.
        return (face == EnumFacing.UP && func_185481_k(state)) || (face == EnumFacing.DOWN && !func_185481_k(state)) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    @Override
    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing face) {
        return func_193383_a(world, state, pos, face) == BlockFaceShape.SOLID;
    }
}
