/*
 * Slab-mounted wheel whose state holds a horizontal facing and a part index 0–3, packed into
 * metadata. For size 2, root and members convert between any part and its 2x2 group: bit 0 of the
 * part steps one cell along the facing turned clockwise, and bit 1 steps one cell up. Placement
 * checks the slab behind and every member cell, and the placed-by hook then writes parts 1–3.
 * Collision boxes are cut per part from the shared model, and breaking any part clears the others.
 */
package com.evmevel.blocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Wheel mounted on the side of a slab. A size-2 wheel occupies a 2x2 group of cells,
 * each storing its part index in the state.
 */
public final class BlockWheel extends BlockLandingGear {
    /**
     * Index within the 2x2 group: bit 0 is the sideways column and bit 1 the row, with 0 being the
     * bottom root cell.
     */
    public static final PropertyInteger PART = PropertyInteger.func_177719_a("part", 0, 3);

    private final int size;

    /** 2 means the multi-cell wheel; any other size occupies a single cell. */
    public int wheelSize() { return size; }

    public BlockWheel(final String unlocalizedName, final int size) {
        super(unlocalizedName, false);
        this.size = size;
        // The shared model boxes are loaded once per block and sliced later in boxes.
        parts.addAll(loadParts("block/" + unlocalizedName));
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(PART, 0));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] { FACING, PART });
    }

    @Override
    public IBlockState func_176203_a(final int meta) {
        // Bits 0–1 hold the horizontal facing and bits 2–3 the part; for example, meta 11 is
        // facing index 3 (east) and part 2.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3)).func_177226_a(PART, Integer.valueOf((meta >> 2) & 3));
    }

    @Override
    public int func_176201_c(final IBlockState state) {
        return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b() | (((Integer) state.func_177229_b(PART)).intValue() << 2);
    }

    /** The part-0 cell of the wheel this part belongs to. */
    public BlockPos root(final BlockPos at, final IBlockState state) {
        final int part = ((Integer) state.func_177229_b(PART)).intValue();
        // Undoes the member offset; for example, part 3 steps one cell back along the
        // clockwise-turned facing and one cell down, which lands on part 0.
        return at.func_177967_a(((EnumFacing) state.func_177229_b(FACING)).func_176746_e(), -(part & 1)).func_177979_c(part >> 1);
    }

    /** Every cell the wheel occupies, starting at the root. */
    public List<BlockPos> members(final BlockPos root, final IBlockState state) {
        final List<BlockPos> result = new ArrayList<BlockPos>();
        // Only size 2 yields four cells; any other size yields just the root.
        for (int n = 0; n < (size == 2 ? 4 : 1); n++) {
            // Cell n sits n & 1 cells along the clockwise-turned facing and n >> 1 cells up, so
            // list index n equals that cell's part number.
            result.add(root.func_177967_a(((EnumFacing) state.func_177229_b(FACING)).func_176746_e(), n & 1).func_177981_b(n >> 1));
        }
        return result;
    }

    private boolean slab(final IBlockState state) {
        final Block block = state.func_177230_c();
        return block instanceof BlockSlab
            || block instanceof com.evmevel.blocks.BlockProgrammableSlab
            || block instanceof com.evmevel.blocks.BlockProgrammableLightSlab;
    }

    @Override
    public boolean func_176198_a(final World world, final BlockPos at, final EnumFacing side) {
        // Only horizontal sides are accepted, and the block behind the clicked side must be a slab
        // type.
        if (!side.func_176740_k().func_176722_c() || !slab(world.func_180495_p(at.func_177972_a(side.func_176734_d())))) return false;
        // Treats the clicked cell as the root and requires every future cell to be loaded and
        // replaceable.
        for (final BlockPos p : members(at, func_176223_P().func_177226_a(FACING, side))) {
            if (!world.func_175667_e(p) || !world.func_180495_p(p).func_177230_c().func_176200_f(world, p)) return false;
        }
        return true;
    }

    @Override
    public IBlockState func_180642_a(final World world, final BlockPos at, final EnumFacing side, final float x, final float y, final float z, final int meta, final EntityLivingBase placer) {
        // Clicking a top or bottom face falls back to facing toward the placer.
        return func_176223_P().func_177226_a(FACING, side.func_176740_k().func_176722_c() ? side : placer.func_174811_aO().func_176734_d());
    }

    /** Fills the remaining cells of a size-2 wheel with their part states. */
    @Override
    public void func_180633_a(final World world, final BlockPos at, final IBlockState state, final EntityLivingBase placer, final ItemStack stack) {
        if (world.field_72995_K || size != 2) return;
        final List<BlockPos> cells = members(at, state);
        for (int n = 1; n < cells.size(); n++) {
            // Flag 2 sends the change to clients without the neighbour notification that flag 3
            // adds; part 0 is already placed at the root.
            world.func_180501_a(cells.get(n), state.func_177226_a(PART, Integer.valueOf(n)), 2);
        }
    }

    @Override
    protected List<AxisAlignedBB> boxes(final IBlockState state, final IBlockAccess world, final BlockPos at) {
        final List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        final int part = ((Integer) state.func_177229_b(PART)).intValue();
        for (final AxisAlignedBB box : parts) {
            // Shifts the 2x2 model so that this part's unit cell lies at 0–1 in x and y; for
            // example, a box spanning x 0.5–1.5 becomes −0.5–0.5 for part 1 and is then clipped to
            // 0–0.5.
            final AxisAlignedBB shifted = box.func_72317_d(-(part & 1), -(part >> 1), 0);
            // Skips boxes that fall wholly outside this cell; only x and y are clipped, and z is
            // kept as modelled.
            if (shifted.field_72336_d <= 0 || shifted.field_72340_a >= 1
                    || shifted.field_72337_e <= 0 || shifted.field_72338_b >= 1) continue;
            result.add(new AxisAlignedBB(
                Math.max(0, shifted.field_72340_a), Math.max(0, shifted.field_72338_b), shifted.field_72339_c,
                Math.min(1, shifted.field_72336_d), Math.min(1, shifted.field_72337_e), shifted.field_72334_f));
        }
        return result;
    }

    /** Breaking any part removes the other parts of the wheel. */
    @Override
    public void func_180663_b(final World world, final BlockPos at, final IBlockState state) {
        if (!world.field_72995_K && size == 2) {
            // Works from any broken part by finding the root, then walking the whole group.
            final BlockPos root = root(at, state);
            for (final BlockPos p : members(root, state)) {
                // The check for this block leaves cells alone that were already replaced or
                // cleared.
                if (!p.equals(at) && world.func_180495_p(p).func_177230_c() == this) {
                    world.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
                }
            }
        }
        super.func_180663_b(world, at, state);
    }

    @Override
    public int func_180651_a(final IBlockState state) {
        // All drops use damage 0, so every part yields the same item.
        return 0;
    }

}
