/*
 * Input panel block that keeps facing, keyboard and upper flags in its state and leaves the shape
 * rules to its ScreenFamily. Placement takes two hooks: the state-choosing hook computes a
 * ScreenPlacement.Result and parks it in pending under the position, and the placed-by hook takes
 * it back and writes wall slot and ceiling data into the tile. The housing box is later rebuilt
 * from those tile values through InputSurfaceLayout, then turned from north to the state's facing.
 */
package com.evmevel.blocks;

import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenPlacement;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Input panel housing (port counterpart: NativeScreenBlock.Input). It faces horizontally; KEYBOARD
 * lays it flat, UPPER puts it under the ceiling or high on the wall. Placement follows
 * ScreenPlacement for the block's family, and the wall slot or ceiling slot it picks goes to the
 * tile once placed.
 */
public class BlockProgrammableInput extends BlockAnimatedScreenSelector {
    public static final PropertyDirection FACING = CachedProperties.direction("facing", EnumFacing.Plane.HORIZONTAL);
    public static final PropertyBool KEYBOARD = PropertyBool.func_177716_a("keyboard");
    public static final PropertyBool UPPER = PropertyBool.func_177716_a("upper");

    /**
     * Fixed in the constructor; it drives metadata encoding and placement.
     */
    private final ScreenFamily family;
    /** Placement results waiting for the tile, by position, between state choice and placedBy. */
    private final Map<BlockPos, ScreenPlacement.Result> pending = new ConcurrentHashMap<>();

    public BlockProgrammableInput(String name) {
        super(name);
        // An unknown name, or a family without the keyboard flag, falls back to HALF_INPUT.
        ScreenFamily known = ScreenFamily.fromId(name);
        family = known != null && known.keyboard ? known : ScreenFamily.HALF_INPUT;
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(KEYBOARD, false).func_177226_a(UPPER, false));
    }

    public ScreenFamily family() { return family; }

    @Override protected IProperty<EnumFacing> facingProperty() { return FACING; }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING, KEYBOARD, UPPER);
    }

    /**
     * Builds the family's state form from the facing index and the two flags; the last argument is
     * always false for this block.
     */
    private ScreenFamily.State screenState(IBlockState state) {
        return new ScreenFamily.State(state.func_177229_b(FACING).func_176745_a(), state.func_177229_b(KEYBOARD),
                state.func_177229_b(UPPER), false);
    }

    private IBlockState state(ScreenFamily.State value) {
        EnumFacing facing = EnumFacing.func_82600_a(value.facing);
        // FACING only allows horizontal values, so a decoded up or down facing falls back to
        // north.
        if (facing.func_176740_k() == EnumFacing.Axis.Y) facing = EnumFacing.NORTH;
        return func_176223_P().func_177226_a(FACING, facing).func_177226_a(KEYBOARD, value.keyboard)
                .func_177226_a(UPPER, value.upper);
    }

    /**
     * Metadata goes through the family's encode and decode, so the bit layout is whatever
     * ScreenFamily defines and must round-trip through state().
     */
    @Override public int func_176201_c(IBlockState state) { return family.encode(screenState(state)); }
    @Override public IBlockState func_176203_a(int meta) { return state(family.decode(meta)); }

    /**
     * Neither opaque nor a full cube, so neighbouring faces behind the thin housing are still
     * drawn.
     */
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer) {
        // The support is the block whose face was clicked, one step against that face.
        IBlockState support = world.func_180495_p(pos.func_177972_a(side.func_176734_d()));
        // Passes the clicked face index, the placer's horizontal facing, sneaking and the hit
        // point. The support's facing is passed only when the support is this same block,
        // otherwise -1, followed by the support's slab half.
        ScreenPlacement.Result result = ScreenPlacement.place(family, side.func_176745_a(),
                placer.func_174811_aO().func_176745_a(), placer.func_70093_af(), hitX, hitY, hitZ,
                support.func_177230_c() == this ? support.func_177229_b(FACING).func_176745_a() : -1, slabHalf(support));
        // Keyed by an immutable copy, so a mutable position handed in cannot change the key before
        // the placed-by hook looks it up.
        pending.put(pos.func_185334_h(), result);
        return state(result.state);
    }

    /** 1 for a top slab, 0 for a bottom one, -1 for anything else. */
    private static int slabHalf(IBlockState state) {
        // Own slabs are checked first because they keep their half in their own HALF property. A
        // vanilla double slab gives -1, like any non-slab block.
        if (state.func_177230_c() instanceof BlockProgrammableSlab)
            return state.func_177229_b(BlockProgrammableSlab.HALF) == net.minecraft.block.BlockSlab.EnumBlockHalf.TOP ? 1 : 0;
        if (!(state.func_177230_c() instanceof net.minecraft.block.BlockSlab)
                || ((net.minecraft.block.BlockSlab) state.func_177230_c()).func_176552_j()) return -1;
        return state.func_177229_b(net.minecraft.block.BlockSlab.field_176554_a) == net.minecraft.block.BlockSlab.EnumBlockHalf.TOP ? 1 : 0;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Removed before the tile check, so the entry is not kept even when there is no matching
        // tile.
        ScreenPlacement.Result result = pending.remove(pos);
        TileEntity raw = world.func_175625_s(pos);
        if (result == null || !(raw instanceof TileEntityAnimatedScreenSelector)) return;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
        // A negative wall position means the placement chose no slot, and the tile keeps its
        // current one.
        if (result.wallPosition >= 0) tile.setWallPosition(result.wallPosition);
        tile.setCeilingMounted(result.ceilingMounted);
        // The ceiling position is written only when mounted, so a wall placement leaves the tile's
        // previous ceiling value untouched.
        if (result.ceilingMounted) tile.setCeilingPosition(result.ceilingPosition);
    }

    /** The half input's housing box: a thin keyboard, a wall slot panel, or under the ceiling. */
    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        // Without a screen tile the box is the wall layout at slot 1, not small, using only the
        // state's flags.
        TileEntity raw = source.func_175625_s(pos);
        TileEntityAnimatedScreenSelector tile = raw instanceof TileEntityAnimatedScreenSelector
                ? (TileEntityAnimatedScreenSelector) raw : null;
        boolean small = tile != null && tile.isSmallInput();
        InputSurfaceLayout.Box box = tile != null && tile.isCeilingMounted()
                ? InputSurfaceLayout.ceilingInput(false, small, tile.getCeilingPosition(1)).housing
                : InputSurfaceLayout.halfInput(state.func_177229_b(KEYBOARD), state.func_177229_b(UPPER),
                tile == null || tile.getWallPosition() < 0 ? 1 : tile.getWallPosition(), small).housing;
        // Layout boxes are in sixteenths; dividing by 16 gives block units, e.g. a y1 of 4 becomes
        // 0.25.
        return rotateFromNorth(new AxisAlignedBB(box.x0 / 16.0, box.y0 / 16.0, box.z0 / 16.0,
                box.x1 / 16.0, box.y1 / 16.0, box.z1 / 16.0), state.func_177229_b(FACING));
    }

    /** Turns a box laid out facing north to the given facing. */
    protected static AxisAlignedBB rotateFromNorth(AxisAlignedBB box, EnumFacing facing) {
        return PanelPlacement.rotateFromNorth(box, facing);
    }
}
