/*
 * Defines a half-height coupler that reuses the full coupler's CouplerShape boxes, squashing each
 * one vertically into the bottom or the top half of the block. The squashed boxes and their unions
 * are computed once in a static initializer and read back by table lookup from collisionBoxes and
 * bounds. Metadata keeps two bits of horizontal facing, bit 4 for the half and bit 8 for the lock
 * flag. A vertical facing is stored and looked up as north, and a horizontal frame-up is looked up
 * as UP.
 */
package com.evmevel.coupler;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/** Half-height coupler variant occupying the top or bottom half of its block. */
public final class BlockCouplerSlab extends BlockCoupler {
    public static final PropertyEnum<BlockSlab.EnumBlockHalf> HALF =
            PropertyEnum.func_177709_a("half", BlockSlab.EnumBlockHalf.class);

    /**
     * Both tables are indexed by [horizontal facing index 0..3][frame-up EnumFacing index, where
     * DOWN is 0 and UP is 1][locked 0/1][half, bottom 0 / top 1].
     */
    private static final AxisAlignedBB[][][][][] BOXES =
            new AxisAlignedBB[4][2][2][2][];
    private static final AxisAlignedBB[][][][] BOUNDS =
            new AxisAlignedBB[4][2][2][2];

    static {
        // Each front fills the first table dimension through its func_176736_b index, which must
        // stay within 0 to 3.
        for (EnumFacing front : EnumFacing.field_176754_o) {
            // Only DOWN and UP are precomputed; every other frame-up is mapped to the UP slot at
            // lookup time.
            for (EnumFacing frameUp : new EnumFacing[] { EnumFacing.DOWN, EnumFacing.UP }) {
                for (int locked = 0; locked < 2; locked++) {
                    for (int half = 0; half < 2; half++) {
                        AxisAlignedBB[] source = CouplerShape.getBoxes(
                                front, frameUp, locked != 0);
                        AxisAlignedBB[] boxes =
                                new AxisAlignedBB[source.length];
                        AxisAlignedBB bounds = null;
                        for (int i = 0; i < source.length; i++) {
                            AxisAlignedBB in = source[i];
                            // X and Z are kept, and Y is halved and then shifted up by 0.5 for the
                            // top half; for example a box spanning Y 0.25 to 1.0 becomes 0.125 to
                            // 0.5 at the bottom and 0.625 to 1.0 at the top.
                            AxisAlignedBB out = new AxisAlignedBB(
                                    in.field_72340_a, in.field_72338_b * 0.5 + half * 0.5,
                                    in.field_72339_c, in.field_72336_d,
                                    in.field_72337_e * 0.5 + half * 0.5, in.field_72334_f);
                            boxes[i] = out;
                            // The bounds are the running union of all squashed boxes, and stay
                            // null if CouplerShape returns no boxes.
                            bounds = bounds == null ? out
                                    : bounds.func_111270_a(out);
                        }
                        // Uses the same index expression as the lookups; here frameUp is always
                        // vertical, so it is simply DOWN's or UP's index.
                        BOXES[front.func_176736_b()]
                                [frameUp.func_176740_k() == EnumFacing.Axis.Y
                                ? frameUp.func_176745_a()
                                : EnumFacing.UP.func_176745_a()]
                                [locked][half] = boxes;
                        BOUNDS[front.func_176736_b()]
                                [frameUp.func_176740_k() == EnumFacing.Axis.Y
                                ? frameUp.func_176745_a()
                                : EnumFacing.UP.func_176745_a()]
                                [locked][half] = bounds;
                    }
                }
            }
        }
    }

    public BlockCouplerSlab() {
        super("vehicle_coupler_slab");
        // The default state faces north, is unlocked and sits in the bottom half.
        func_180632_j(field_176227_L.func_177621_b()
                .func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(LOCKED, false)
                .func_177226_a(HALF, BlockSlab.EnumBlockHalf.BOTTOM));
    }

    @Override protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this,
                new IProperty[] { FACING, LOCKED, HALF },
                new IUnlistedProperty<?>[] { FRAME_UP });
    }

    @Override public IBlockState func_176203_a(int meta) {
        // Decodes bits 0 and 1 as the horizontal index, bit 4 as the top half and bit 8 as locked;
        // for example meta 13 (8 | 4 | 1) gives horizontal index 1, top, locked.
        return func_176223_P()
                .func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
                .func_177226_a(HALF, (meta & 4) == 0
                        ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP)
                .func_177226_a(LOCKED, (meta & 8) != 0);
    }

    @Override public int func_176201_c(IBlockState state) {
        // A vertical facing cannot fit in two bits, so it is written as north's index and reads
        // back as north.
        int facing = state.func_177229_b(FACING).func_176740_k().func_176722_c()
                ? state.func_177229_b(FACING).func_176736_b()
                : EnumFacing.NORTH.func_176736_b();
        return facing
                | (state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 4 : 0)
                | (state.func_177229_b(LOCKED) ? 8 : 0);
    }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, int meta, EntityLivingBase actor) {
        // A side click faces the block toward the clicked side; a top or bottom click uses the
        // opposite of actor.func_174811_aO().
        EnumFacing front = side.func_176740_k().func_176722_c()
                ? side : actor.func_174811_aO().func_176734_d();
        // Clicking an upward face gives the bottom half and clicking a downward face gives the top
        // half; side clicks split on hitY, and exactly 0.5 falls to the bottom.
        BlockSlab.EnumBlockHalf half = side == EnumFacing.UP
                ? BlockSlab.EnumBlockHalf.BOTTOM : side == EnumFacing.DOWN
                ? BlockSlab.EnumBlockHalf.TOP
                : hitY > 0.5 ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM;
        // Lock stays at its default of false on placement.
        return func_176223_P().func_177226_a(FACING, front).func_177226_a(HALF, half);
    }

    /**
     * Clamps a vertical facing to north, matching the metadata encoding, so table lookups never
     * use an index outside 0 to 3.
     */
    private static EnumFacing horizontal(IBlockState state) {
        EnumFacing front = state.func_177229_b(FACING);
        return front.func_176740_k().func_176722_c() ? front : EnumFacing.NORTH;
    }

    /**
     * Reads the table built in the static block instead of calling CouplerShape, and maps frame-up
     * exactly as the initializer did.
     */
    @Override protected AxisAlignedBB[] collisionBoxes(IBlockState state, EnumFacing frameUp) {
        return BOXES[horizontal(state).func_176736_b()]
                [frameUp.func_176740_k() == EnumFacing.Axis.Y ? frameUp.func_176745_a() : EnumFacing.UP.func_176745_a()]
                [state.func_177229_b(LOCKED) ? 1 : 0]
                [state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 1 : 0];
    }

    /**
     * Returns the precomputed union of the squashed boxes for the same four indexes.
     */
    @Override protected AxisAlignedBB bounds(IBlockState state, EnumFacing frameUp) {
        return BOUNDS[horizontal(state).func_176736_b()]
                [frameUp.func_176740_k() == EnumFacing.Axis.Y ? frameUp.func_176745_a() : EnumFacing.UP.func_176745_a()]
                [state.func_177229_b(LOCKED) ? 1 : 0]
                [state.func_177229_b(HALF) == BlockSlab.EnumBlockHalf.TOP ? 1 : 0];
    }

    @Override public boolean func_185481_k(IBlockState state) { return false; }
}
