/*
 * Defines a two-block pilot seat whose lower half holds a TileEntityPilotSeat with an owner and a
 * seat height, and whose upper half is placed above unless a backrest-supporting canopy is there.
 * Only facing and half are kept in metadata; arms and height are worked out from the side
 * neighbours and the tile whenever the actual state is read, and the bounding box grows with that
 * height. Clicking spawns or reuses an EntityChairSeat at the lower half and starts taxiAssembly,
 * sneaking claims the seat and calls previewAssembly, and breaking either half removes the seat
 * entities and the partner half.
 */
package com.evmevel.blocks;

import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.VehicleService;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockPilotSeat extends BlockVandorDirectional
{
    /**
     * HEIGHT and ARMS are not saved in metadata; the actual-state method fills them from the tile
     * and the side neighbours.
     */
    public static final PropertyInteger HEIGHT = PropertyInteger.func_177719_a("height", 0, 3);
    public static final PropertyInteger ARMS = PropertyInteger.func_177719_a("arms", 0, 3);
    public static final PropertyBool UPPER = BlockBridgeChair.UPPER;
    /**
     * Fallback seat height when the lower half holds no pilot-seat tile.
     */
    public static final double SEAT_HEIGHT = 0.4375;

    private static final AxisAlignedBB BOUNDS = new AxisAlignedBB(-0.125, 0, 0, 1.125, 1, 1.125);
    private static final AxisAlignedBB BACK = new AxisAlignedBB(-0.125, 0, 0, 1.125, 0.75, 1.125);
    public BlockPilotSeat() { this("pilot_seat"); }

    protected BlockPilotSeat(String name)
    {
        super(name);
        func_180632_j(field_176227_L.func_177621_b()
            .func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(UPPER, false)
            .func_177226_a(HEIGHT, 0).func_177226_a(ARMS, 0));
        // Light opacity 0 lets light pass through the seat.
        func_149713_g(0);
    }

    @Override protected BlockStateContainer func_180661_e()
    {
        return new BlockStateContainer(this, new IProperty[] {FACING, UPPER, HEIGHT, ARMS});
    }

    @Override public IBlockState func_176203_a(int meta)
    {
        // Bits 0-1 hold the horizontal facing index and bit 2 the upper flag; e.g. meta 7 reads as
        // index 3 (east) with UPPER true.
        return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3))
            .func_177226_a(UPPER, (meta & 4) != 0);
    }

    @Override public int func_176201_c(IBlockState state)
    {
        // Inverse of the decoding above: a lower half facing north gives 2, its upper half 6.
        return ((EnumFacing) state.func_177229_b(FACING)).func_176736_b()
            | (state.func_177229_b(UPPER) ? 4 : 0);
    }

    // only the lower half carries the tile entity.
    @Override public boolean hasTileEntity(IBlockState state)
    {
        return !state.func_177229_b(UPPER);
    }

    @Override public TileEntity createTileEntity(World world, IBlockState state)
    {
        return new TileEntityPilotSeat();
    }

    public static double seatHeight(IBlockAccess world, BlockPos lower)
    {
        TileEntity tile = world.func_175625_s(lower);
        // Callers must pass the lower position, since the upper half has no tile.
        return tile instanceof TileEntityPilotSeat ? ((TileEntityPilotSeat) tile).seatHeight() : SEAT_HEIGHT;
    }

    // arms show where the lower half has full-cube neighbours on its left and right.
    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos)
    {
        // Both halves read the tile and neighbours at the lower position, so upper and lower
        // always show the same arms and height.
        TileEntity tile = world.func_175625_s(state.func_177229_b(UPPER) ? pos.func_177977_b() : pos);
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        EnumFacing facing = (EnumFacing) state.func_177229_b(FACING);
        // Bit 1 comes from the neighbour counter-clockwise of the facing, bit 2 from the clockwise
        // one; e.g. facing north with full blocks west and east gives arms 3.
        int arms = (world.func_180495_p(lower.func_177972_a(facing.func_176735_f()))
            .func_185917_h() ? 1 : 0)
            | (world.func_180495_p(lower.func_177972_a(facing.func_176746_e()))
            .func_185917_h() ? 2 : 0);
        return state.func_177226_a(ARMS, arms).func_177226_a(HEIGHT,
            tile instanceof TileEntityPilotSeat ? ((TileEntityPilotSeat) tile).getHeight() : 0);
    }

    /**
     * Drops always use meta 0, so a dropped seat carries no facing or half.
     */
    @Override public int func_180651_a(IBlockState state) { return 0; }

    // whether the block above is a canopy that supports a seat backrest.
    public static boolean canopyAbove(IBlockAccess world, BlockPos pos)
    {
        Block block = world.func_180495_p(pos.func_177984_a()).func_177230_c();
        if (!(block instanceof BlockCanopy)) return false;
        return ((BlockCanopy) block).supportsSeatBackrest();
    }

    // the lower half fills the block above with its upper half once that block is free.
    @Override public void func_189540_a(IBlockState state, World world, BlockPos pos,
        Block block, BlockPos from)
    {
        // Runs only on the server and only for a lower half, so when the block above turns to air,
        // such as after a canopy goes, the next neighbour update restores the upper half.
        if (!world.field_72995_K && !state.func_177229_b(UPPER)
            && world.func_175623_d(pos.func_177984_a()))
            world.func_180501_a(pos.func_177984_a(), state.func_177226_a(UPPER, true), 3);
        super.func_189540_a(state, world, pos, block, from);
    }

    /**
     * The height test keeps the upper half inside the world's build height.
     */
    @Override public boolean func_176196_c(World world, BlockPos pos)
    {
        // needs room above for the upper half, unless a canopy sits there.
        return pos.func_177956_o() < world.func_72800_K() - 1 && super.func_176196_c(world, pos)
            && (canopyAbove(world, pos)
                || world.func_180495_p(pos.func_177984_a()).func_177230_c().func_176200_f(
                    world, pos.func_177984_a()));
    }

    @Override public void func_180633_a(World world, BlockPos pos, IBlockState state,
        EntityLivingBase placer, ItemStack stack)
    {
        if (world.field_72995_K) return;
        // places the upper half unless a canopy sits above.
        if (!canopyAbove(world, pos))
            world.func_180501_a(pos.func_177984_a(), state.func_177226_a(UPPER, true), 3);
        // The owner is set only when a player places the block; markDirty makes the new owner get
        // saved with the tile.
        TileEntity raw = world.func_175625_s(pos);
        if (raw instanceof TileEntityPilotSeat && placer instanceof EntityPlayer)
        {
            ((TileEntityPilotSeat) raw).owner = placer.func_110124_au();
            raw.func_70296_d();
        }
    }

    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos)
    {
        // HEIGHT is read from the actual state, because the stored state always has it at 0.
        int height = func_176221_a(state, world, pos).func_177229_b(HEIGHT);
        // Before rotation the box overhangs the cell by 0.125 on the west, east and south sides.
        // Upper half: 0.5 plus height/8, so 0.5 to 0.875. Lower half: with a canopy above, 1.5
        // plus height/8, reaching into the canopy cell; otherwise 0.75 plus height/8 capped at 1,
        // e.g. height 3 gives min(1, 1.125) = 1.
        AxisAlignedBB box = state.func_177229_b(UPPER)
            ? new AxisAlignedBB(-0.125, 0, 0, 1.125, 0.5 + height / 8.0, 1.125)
                : new AxisAlignedBB(-0.125, 0, 0, 1.125,
                    canopyAbove(world, pos) ? 1.5 + height / 8.0 : Math.min(1.0, 0.75 + height / 8.0), 1.125);
        return PanelPlacement.rotateFromNorth(box, (EnumFacing) state.func_177229_b(FACING));
    }

    // rays cast from the eyes of a player seated in this seat pass through it.
    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos,
        Vec3d start, Vec3d end)
    {
        // Every player in the world is checked; a ray is ignored only when it starts within 0.0001
        // (squared distance under 1e-8) of the eyes of a player riding a living seat tied to this
        // lower half.
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        for (EntityPlayer player : world.field_73010_i)
            if (player.func_184187_bx() instanceof EntityChairSeat)
            {
                EntityChairSeat mount = (EntityChairSeat) player.func_184187_bx();
                // A seat entity with no recorded chair position is matched by the block it stands
                // in.
                BlockPos occupied = mount.getChairPos() == null
                    ? new BlockPos(mount.field_70165_t, mount.field_70163_u, mount.field_70161_v)
                    : mount.getChairPos();
                if (!mount.field_70128_L && lower.equals(occupied)
                    && start.func_72436_e(player.func_174824_e(1.0F)) < 1.0E-8)
                    return null;
            }
        return super.func_180636_a(state, world, pos, start, end);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
        EntityPlayer player, EnumHand hand, EnumFacing face,
        float x, float y, float z)
    {
        if (hand != EnumHand.MAIN_HAND) return false;
        // holding a canopy that supports a backrest lets the click place it instead.
        if (player.func_184586_b(hand).func_77973_b() instanceof ItemBlock)
        {
            Block held = ((ItemBlock) player.func_184586_b(hand).func_77973_b())
                .func_179223_d();
            if (held instanceof BlockCanopy && ((BlockCanopy) held).supportsSeatBackrest()) return false;
        }
        // sneaking claims the seat and previews the assembly instead of sitting down.
        if (player.func_70093_af())
        {
            BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
            // Ownership changes only on the server and only for a non-spectator allowed to edit
            // the lower half; the click is consumed even when these checks fail. The cast to
            // EntityPlayerMP relies on this branch running only on the server.
            if (!world.field_72995_K && !player.func_175149_v() && world.func_175660_a(player, lower)
                && player.func_175151_a(lower, face, player.func_184586_b(hand)))
            {
                TileEntityPilotSeat tile = (TileEntityPilotSeat) world.func_175625_s(lower);
                if (tile != null)
                {
                    tile.owner = player.func_110124_au();
                    tile.func_70296_d();
                    VehicleService.previewAssembly((EntityPlayerMP) player, lower);
                }
            }
            return true;
        }
        // A click on the upper half is replayed at the lower position with UPPER cleared, so seat
        // entities are always tied to the lower half.
        if (state.func_177229_b(UPPER))
            return func_180639_a(world, pos.func_177977_b(),
                state.func_177226_a(UPPER, false), player, hand, face, x, y, z);
        // The client reports success without spawning anything; the server creates and mounts the
        // seat.
        if (world.field_72995_K) return true;
        // The search box reaches 0.25 sideways and 1 up and down around the lower half; a living
        // seat tied here ends the click even when occupied, so no second seat is spawned.
        for (EntityChairSeat seat : world.func_72872_a(EntityChairSeat.class,
            new AxisAlignedBB(pos).func_72314_b(0.25, 1.0, 0.25)))
            if (!seat.field_70128_L && pos.equals(seat.getChairPos()))
            {
                // reuse an existing seat entity; only an empty one can be taken.
                if (seat.func_184188_bt().isEmpty() && player.func_184205_a(seat, true))
                    VehicleService.taxiAssembly((EntityPlayerMP) player, pos);
                return true;
            }
        // The new seat sits at the tile's seat height and is turned to the block's facing.
        EntityChairSeat seat = new EntityChairSeat(world, pos, seatHeight(world, pos));
        seat.field_70177_z = ((EnumFacing) state.func_177229_b(FACING)).func_185119_l();
        // a seat entity the player fails to mount is removed again.
        if (world.func_72838_d(seat))
        {
            if (!player.func_184205_a(seat, true)) seat.func_70106_y();
            else VehicleService.taxiAssembly((EntityPlayerMP) player, pos);
        }
        return true;
    }

    @Override public void func_180663_b(World world, BlockPos pos, IBlockState state)
    {
        BlockPos lower = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos;
        // with a canopy over the seat, the upper half goes on its own.
        if (state.func_177229_b(UPPER) && canopyAbove(world, lower)
            && world.func_180495_p(lower).func_177230_c() == this)
        {
            super.func_180663_b(world, pos, state);
            return;
        }
        if (!world.field_72995_K)
        {
            // Every seat entity tied to the lower half, alive or dead, has its riders put off
            // before it is removed.
            for (EntityChairSeat seat : world.func_72872_a(EntityChairSeat.class,
                new AxisAlignedBB(lower).func_72314_b(0.25, 1.0, 0.25)))
                if (lower.equals(seat.getChairPos()))
                {
                    seat.func_184226_ay();
                    seat.func_70106_y();
                }
        }
        // breaking either half removes the other too.
        BlockPos other = state.func_177229_b(UPPER) ? pos.func_177977_b() : pos.func_177984_a();
        IBlockState partner = world.func_180495_p(other);
        // The partner is removed only when it is this block with the opposite half, so a matching
        // half next to it, such as another lower half right above, is left alone.
        if (partner.func_177230_c() == this && partner.func_177229_b(UPPER) != state.func_177229_b(UPPER))
            world.func_175698_g(other);
        super.func_180663_b(world, pos, state);
    }

}
