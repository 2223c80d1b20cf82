/*
 * Stores a two-block seat with only the facing (bits 0–1) and UPPER (bit 2) in metadata. The lower
 * half owns a TileEntityConnectedSeat with the seat's height and join flag. The upper half reads
 * that tile one block down. The actual state asks ChairSettings which part a seat is, from its own
 * join flag and whether each side neighbour joins. Placing, using, breaking and neighbour changes
 * are all handed to BlockBridgeChair's static helpers.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.ChairSettings;
import com.evmevel.tiles.TileEntityConnectedSeat;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Two-block luxury or military seat that joins the alike seats beside it into a row. PART (see
 * ChairSettings.part) and HEIGHT are filled in by getActualState; only the facing and the half are
 * kept in metadata. UPPER is the bridge chair's property.
 */
public class BlockConnectedSeat extends BlockVandorDirectional {
    public static final PropertyBool UPPER = BlockBridgeChair.UPPER;
    public static final PropertyInteger PART = PropertyInteger.func_177719_a("part", 0, 3);
    public static final PropertyInteger HEIGHT = BlockBridgeChair.HEIGHT;

    /** The luxury seat has the higher cushion and backrest. */
    public final boolean luxury;

    public BlockConnectedSeat(String name) {
        // luxury is true only for the exact name "luxury_seat".
        this(name, "luxury_seat".equals(name));
    }

    public BlockConnectedSeat(String name, boolean luxury) {
        super(name);
        this.luxury = luxury;
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(UPPER, false).func_177226_a(PART, 0).func_177226_a(HEIGHT, 1));
        func_149713_g(0);
    }

    @Override protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] {FACING, UPPER, PART, HEIGHT});
    }

    @Override public IBlockState func_176203_a(int meta) {
        // For example, meta 6 (binary 110) gives horizontal index 2 with UPPER true. PART and
        // HEIGHT keep their defaults until the actual state is worked out.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3)).func_177226_a(UPPER, (meta & 4) != 0);
    }

    @Override public int func_176201_c(IBlockState state) {
        // The exact inverse of the metadata decoding, so the round trip keeps the facing and the
        // half.
        return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b() | (state.func_177229_b(UPPER) ? 4 : 0);
    }

    /**
     * Only the lower half has a tile.
     */
    @Override public boolean hasTileEntity(IBlockState state) { return !state.func_177229_b(UPPER); }

    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TileEntityConnectedSeat(); }

    private static TileEntityConnectedSeat seat(IBlockAccess world, BlockPos lower) {
        TileEntity tile = world.func_175625_s(lower);
        return tile instanceof TileEntityConnectedSeat ? (TileEntityConnectedSeat) tile : null;
    }

    /** The lower half of the same block beside this one, facing the same way, with a joining seat as high. */
    private boolean joins(IBlockAccess world, BlockPos at, EnumFacing facing, TileEntityConnectedSeat own) {
        IBlockState other = world.func_180495_p(at);
        // Upper halves and other blocks never join. A matching lower half with no seat tile does
        // not join either.
        boolean alike = other.func_177230_c() == this && !other.func_177229_b(UPPER);
        TileEntityConnectedSeat neighbour = alike ? seat(world, at) : null;
        // The neighbour's facing match, both heights and the neighbour's join flag decide the
        // result; the first three flags are always true here.
        return neighbour != null && ChairSettings.connects(true, true, true, other.func_177229_b(FACING) == facing,
                own.getHeight(), neighbour.getHeight(), neighbour.isJoin());
    }

    /** Both halves show the part and height of the lower half. */
    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The upper half reads the tile one block down.
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        TileEntityConnectedSeat own = seat(world, lower);
        // With no tile, both halves show the defaults, part 0 and height 1.
        if (own == null) return state.func_177226_a(PART, 0).func_177226_a(HEIGHT, 1);
        EnumFacing facing = (EnumFacing) state.func_177229_b(FACING);
        // Checks the two side neighbours of the lower half, both on the lower level.
        int part = ChairSettings.part(own.isJoin(), joins(world, lower.func_177972_a(facing.func_176735_f()), facing, own),
                joins(world, lower.func_177972_a(facing.func_176746_e()), facing, own));
        return state.func_177226_a(PART, part).func_177226_a(HEIGHT, own.getHeight());
    }

    @Override public int func_180651_a(IBlockState state) { return 0; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    /** The lower half is a full block; the backrest tops at 1.5 (luxury) or 1.25 plus the height offset. */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The box is local to the upper block, which is why 1 is subtracted. A luxury seat with an
        // offset of 0 tops out at 0.5, and any other seat at 0.25. If heightOffsetPixels returned
        // 2, the top would rise by 0.125.
        if (!state.func_177229_b(UPPER)) return field_185505_j;
        TileEntityConnectedSeat own = seat(world, pos.func_177977_b());
        int height = own == null ? 1 : own.getHeight();
        return new AxisAlignedBB(0, 0, 0, 1, (luxury ? 1.5 : 1.25) + ChairSettings.heightOffsetPixels(height, true) / 16.0 - 1.0, 1);
    }

    @Override public boolean func_176196_c(World world, BlockPos pos) {
        return BlockBridgeChair.canPlaceSeat(world, pos, super.func_176196_c(world, pos));
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        BlockBridgeChair.placeUpper(world, pos, state);
    }

    @Override public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing face, float x, float y, float z) {
        return BlockBridgeChair.activate(world, pos, state, player, hand);
    }

    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // The bridge-chair helper runs before the superclass breaks the block.
        BlockBridgeChair.breakSeat(world, pos, state, this);
        super.func_180663_b(world, pos, state);
    }

    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
        // Every neighbour change first goes to dropOrphan, then to the superclass.
        BlockBridgeChair.dropOrphan(world, pos, state, this);
        super.func_189540_a(state, world, pos, block, from);
    }
}
