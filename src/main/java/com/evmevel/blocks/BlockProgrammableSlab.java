/*
 * Housing slab whose tile is a TileEntityAnimatedScreenSelector marked for slab sides. Rendering
 * data is not stored in metadata; each query builds an extended state from the world through
 * ProgrammableHousingState, which also supplies the packed lightmap value. Placement takes the
 * half from SlabMergePolicy, and metadata packs facing plus half. Collision uses two fixed
 * half-block boxes. Light, material, liquid, fog and viewpoint queries are all answered by
 * WaterloggedParts for this position.
 */
package com.evmevel.blocks;

import com.evmevel.items.AppliancePresets;
import com.evmevel.render.SlabMergePolicy;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.IUnlistedProperty;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Programmable housing slab; liquid and light queries are delegated to the waterlogged parts. */
public final class BlockProgrammableSlab extends BlockAnimatedScreenSelector {
    public static final PropertyEnum<BlockSlab.EnumBlockHalf> HALF = CachedProperties.enumeration("half", BlockSlab.EnumBlockHalf.class);
    /**
     * Fixed boxes covering the lower and upper half of the block space, picked by HALF alone.
     */
    private static final AxisAlignedBB BOTTOM = new AxisAlignedBB(0, 0, 0, 1, 0.5, 1), TOP = new AxisAlignedBB(0, 0.5, 0, 1, 1, 1);

    /**
     * Default state is a bottom half facing north. The fixed light level here is 0; the
     * per-position light comes from getLightValue below.
     */
    public BlockProgrammableSlab() { super("programmable_slab"); func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(HALF, BlockSlab.EnumBlockHalf.BOTTOM)); func_149715_a(0); field_149783_u = true; }
    @Override
    @SideOnly(Side.CLIENT)
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> list) {
        // The base entries are listed first, then AppliancePresets appends its preset stacks to
        // the same list.
        super.func_149666_a(tab, list); AppliancePresets.creative(this, tab, list);
    }
    /**
     * Every new tile is flagged for slab sides before it is returned.
     */
    @Override public TileEntity func_149915_a(World w, int m) { TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector(); tile.setSlabTileSides(true); return tile; }
    /**
     * Only FACING and HALF are stored in metadata. The unlisted finish, face, side, visibility and
     * light values are filled in per position by getExtendedState.
     */
    @Override protected BlockStateContainer func_180661_e() { return new HousingBlockState(this, new IProperty[]{FACING, HALF}, new IUnlistedProperty[]{ProgrammableHousingState.FINISH, ProgrammableHousingState.SIDE_FINISH, ProgrammableHousingState.FACES, ProgrammableHousingState.TILE_SIDES, ProgrammableHousingState.VISIBLE, ProgrammableHousingState.LIGHT}); }
    /**
     * Built fresh on each call from the world, so the data follows the tile's current contents.
     */
    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) { return ProgrammableHousingState.extend(state, world, pos, true); }
    /**
     * The packed lightmap value comes from ProgrammableHousingState rather than the default
     * neighbor lookup.
     */
    @Override public int func_185484_c(IBlockState state, IBlockAccess world, BlockPos pos) { return ProgrammableHousingState.light(state, world, pos); }
    /**
     * The half rule lives in SlabMergePolicy and is given the clicked face's index and the hit
     * height.
     */
    @Override public IBlockState func_180642_a(World w, BlockPos p, EnumFacing f, float hx, float hy, float hz, int meta, EntityLivingBase placer) { return func_176223_P().func_177226_a(FACING, placementFacing(w, p, f, placer)).func_177226_a(HALF, SlabMergePolicy.upperHalf(f.func_176745_a(), hy) ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM); }
    /**
     * Same layout as the light slab: bit 8 means TOP, and facing indices 6 and 7 fall back to
     * NORTH.
     */
    @Override public IBlockState func_176203_a(int meta) { int f = meta & 7; return func_176223_P().func_177226_a(FACING, f < EnumFacing.values().length ? EnumFacing.func_82600_a(f) : EnumFacing.NORTH).func_177226_a(HALF, (meta & 8) == 0 ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP); }
    @Override public int func_176201_c(IBlockState state) { return ((EnumFacing) state.func_177229_b(FACING)).func_176745_a() | (state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 8 : 0); }
    /**
     * The box depends only on HALF, not on the tile.
     */
    @Override public AxisAlignedBB func_185496_a(IBlockState s, IBlockAccess w, BlockPos p) { return s.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? TOP : BOTTOM; }
    public boolean func_149662_c(IBlockState s) { return false; }
    @Override public boolean func_149686_d(IBlockState s) { return false; }
    public boolean func_185481_k(IBlockState s) { return s.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP; }
    /**
     * Unlike the light slab, there is no tile check: the outer flat face of the half is always
     * SOLID.
     */
    public BlockFaceShape func_193383_a(IBlockAccess w, IBlockState s, BlockPos p, EnumFacing f) { BlockSlab.EnumBlockHalf h = s.func_177229_b(HALF); return (f == EnumFacing.DOWN && h == BlockSlab.EnumBlockHalf.BOTTOM) || (f == EnumFacing.UP && h == BlockSlab.EnumBlockHalf.TOP) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED; }
    /**
     * Kept consistent with the face shape above.
     */
    @Override public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return func_193383_a(world, state, pos, side) == BlockFaceShape.SOLID; }
    /**
     * Emitted light depends on the waterlogged parts at this position, not on the block state.
     */
    @Override public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) { return WaterloggedParts.light(world, pos); }
    /**
     * Material overlap for a box is decided by the waterlogged parts rather than by this block.
     */
    @Override public Boolean isAABBInsideMaterial(World world, BlockPos pos, AxisAlignedBB box, Material material) { return WaterloggedParts.intersects(world, pos, box, material); }
    /**
     * Liquid checks for a box go to the same helper.
     */
    public Boolean isAABBInsideLiquid(World world, BlockPos pos, AxisAlignedBB box) { return WaterloggedParts.liquid(world, pos, box); }
    /**
     * Client-only: fog color is taken from the waterlogged parts, starting from the color passed
     * in.
     */
    @Override @SideOnly(Side.CLIENT) public Vec3d getFogColor(World world, BlockPos pos, IBlockState state, Entity entity, Vec3d originalColor, float partialTicks) { return WaterloggedParts.fogColor(world, pos, entity, originalColor, partialTicks); }
    /**
     * The state seen from a viewpoint is chosen by WaterloggedParts from the block's own state.
     */
    public IBlockState getStateAtViewpoint(IBlockState state, IBlockAccess world, BlockPos pos, Vec3d viewpoint) { return WaterloggedParts.viewpoint(state, world, pos, viewpoint); }
    /**
     * Whether an entity counts as inside a material, given its height and whether the head is
     * checked, is decided by WaterloggedParts.
     */
    public Boolean isEntityInsideMaterial(IBlockAccess world, BlockPos pos, IBlockState state, Entity entity, double height, Material material, boolean head) { return WaterloggedParts.entity(world, pos, entity, height, material, head); }
}
