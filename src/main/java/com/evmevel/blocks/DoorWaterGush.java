/*
 * Keeps a bitmask of water outlets for three kinds of opening door and places or retires water
 * blocks next to them, only in a server world that is not a VehicleWorld. The three kinds are
 * segmented doors, horizontal large programmable doors and two-block space doors. schedule queues
 * a one-tick block update on the door, or on the lower half of a two-block door. opened and stop
 * pick the segmented path or update from the tile at the given position, and update hands
 * horizontal large doors to their own path. Each path builds a new mask from the fluids held in
 * the door, places new outlets as flowing water, turns abandoned source outlets into level 1
 * flowing water, stores the mask on the tile and, while water is still involved, requeues a
 * five-tick update at the door.
 */
package com.evmevel.blocks;

import com.evmevel.fluid.DoorWaterOutlets;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Schedules continuous water spill from a watertight door opening. */
public final class DoorWaterGush
{
    private DoorWaterGush()
    {
    }

    /** Queues a water-loss update for a watertight door position. */
    public static void schedule(World world, BlockPos pos)
    {
        // Nothing is queued for a null world, a client world or a VehicleWorld.
        if (world == null || world.field_72995_K || world instanceof VehicleWorld) return;
        IBlockState state = world.func_180495_p(pos);
        // Segmented doors take the update at the given position one tick later, with no half
        // lookup.
        if (state.func_177230_c() instanceof SegmentedDoorBlock)
        {
            world.func_175684_a(pos, state.func_177230_c(), 1);
            return;
        }
        // Any block that is not a configurable space door gets no update.
        if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor)) return;

        // Only large programmable doors have their tile read here; for other space doors raw stays
        // null and the horizontal test below fails.
        Object raw = state.func_177230_c() instanceof BlockLargeProgrammableDoor
                ? world.func_175625_s(pos) : null;
        // A horizontal large door has no upper or lower half, so the update goes to its own
        // position.
        if (raw instanceof TileEntityLargeProgrammableDoor &&
            ((TileEntityLargeProgrammableDoor)raw).isHorizontal())
        {
            world.func_175684_a(pos, state.func_177230_c(), 1);
            return;
        }
        // Two-block doors are updated at the lower half: an UPPER half at height y becomes y - 1,
        // and a LOWER half stays as given.
        BlockPos lower = (state.func_177229_b(BlockVandorDoor.HALF) ==
                BlockDoor.EnumDoorHalf.UPPER) ? pos.func_177977_b() : pos;
        // If the lower half's position is not loaded, nothing is queued.
        if (world.func_175667_e(lower)) world.func_175684_a(lower, state.func_177230_c(), 1);
    }

    /** Refreshes the water outlets right away for a door that starts to open. */
    public static void opened(World world, BlockPos lower)
    {
        // The tile at this position picks the path; anything that is not a segmented door tile,
        // including no tile, goes through update, which checks its own tile types.
        if (world.func_175625_s(lower) instanceof SegmentedDoorTile) segmented(world, lower, false);
        else update(world, lower, false);
    }

    /** Immediately retracts the water outlets of a door. */
    public static void stop(World world, BlockPos lower)
    {
        // Same dispatch as opened but with stop set, so the supply pass is skipped and earlier
        // outlets only go through the cleanup pass.
        if (world.func_175625_s(lower) instanceof SegmentedDoorTile) segmented(world, lower, true);
        else update(world, lower, true);
    }

    /** Updates the water outlets beside a segmented door. Outlets in unloaded positions keep their previous state. */
    private static void segmented(World world, BlockPos pos, boolean stop)
    {
        if (world.field_72995_K || world instanceof VehicleWorld) return;
        // The cast relies on the caller, and both callers test for SegmentedDoorTile first.
        SegmentedDoorTile owner = (SegmentedDoorTile)world.func_175625_s(pos);
        // Bit i stands for the outlet in the horizontal direction whose horizontal index is i,
        // from 0 to 3.
        int previous = owner.waterOutlets;
        int next = 0;
        boolean wet = false;
        if (!stop && OpeningFluids.open(world, pos))
        {
            ContainedFluids water = owner.fluids;
            FluidStack a = water.get(0);
            FluidStack b = water.get(1);
            // wetSide gets, for each of the two sides, whether it holds water and whether it holds
            // any fluid; a negative result means no side qualifies.
            int side = DoorWaterOutlets.wetSide(
                    a != null && a.getFluid() == FluidRegistry.WATER,
                    b != null && b.getFluid() == FluidRegistry.WATER,
                    a != null, b != null);
            // Water only spills when the side opposite the wet one holds no fluid.
            if (side >= 0 && water.get(1 - side) == null)
            {
                wet = true;
                double[] normal = OpeningFluids.plane(world, pos);
                // Side 0 spills along the door plane normal and side 1 against it.
                double outside = side == 0 ? 1.0 : -1.0;
                for (EnumFacing facing : EnumFacing.field_176754_o)
                {
                    // Only facings pointing more than 0.5 along the spill direction get an outlet:
                    // with normal (1, 0, 0) and side 0, east scores 1 and passes while west scores
                    // -1; with a diagonal normal (0.707, 0, 0.707), east and south both score
                    // about 0.707 and pass.
                    if (outside * (normal[0] * facing.func_82601_c() +
                                   normal[2] * facing.func_82599_e()) <= 0.5) continue;
                    int bit = 1 << facing.func_176736_b();
                    BlockPos outlet = pos.func_177972_a(facing);
                    if (!world.func_175667_e(outlet))
                    {
                        // An unloaded outlet keeps whatever bit it had, so it is neither claimed
                        // nor forgotten until its position is loaded.
                        next |= previous & bit;
                        continue;
                    }
                    IBlockState old = world.func_180495_p(outlet);
                    boolean water2 = old.func_185904_a() == Material.field_151586_h;
                    // supply gets whether the bit was set, a true flag, whether the block is
                    // water, whether that water is a source (level 0), whether it is any liquid,
                    // and whether it is a replaceable non-liquid block.
                    int result = DoorWaterOutlets.supply((previous & bit) != 0, true, water2,
                            water2 && old.func_177229_b(BlockLiquid.field_176367_b) == 0,
                            old.func_185904_a().func_76224_d(),
                            !water2 && !old.func_185904_a().func_76224_d() &&
                                old.func_177230_c().func_176200_f(world, outlet));
                    // Result 1 keeps the bit with no block change, result 3 keeps the bit and
                    // places water, and any other result leaves the bit clear.
                    if (result != 3)
                    {
                        if (result == 1) next |= bit;
                    }
                    else
                    {
                        next |= bit;
                        // The default flowing water state is a source level, set with flags 3; the
                        // following tick at water's own rate lets it start to flow.
                        world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P(), 3);
                        world.func_175684_a(outlet, Blocks.field_150358_i,
                                Blocks.field_150358_i.func_149738_a(world));
                    }
                }
            }
        }

        // Cleanup pass: each outlet set in the old mask but not in the new one is retired here.
        for (EnumFacing facing : EnumFacing.field_176754_o)
        {
            int bit = 1 << facing.func_176736_b();
            if ((previous & bit) == 0 || (next & bit) != 0) continue;
            BlockPos outlet = pos.func_177972_a(facing);
            // An unloaded outlet stays set, even when stopping, so a later pass can retire it once
            // loaded.
            if (!world.func_175667_e(outlet))
            {
                next |= bit;
                continue;
            }
            IBlockState old = world.func_180495_p(outlet);
            // Only a water source is changed, to level 1 flowing water; any other block at a
            // dropped outlet, including flowing water, is left as it is.
            if (old.func_185904_a() == Material.field_151586_h && old.func_177229_b(BlockLiquid.field_176367_b) == 0)
            {
                world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P()
                    .func_177226_a(BlockLiquid.field_176367_b, 1), 3);
                world.func_175684_a(outlet, Blocks.field_150358_i, Blocks.field_150358_i.func_149738_a(world));
            }
        }

        // The tile is only marked dirty when the mask really changed.
        if (owner.waterOutlets != next)
        {
            owner.waterOutlets = next;
            owner.func_70296_d();
        }
        // While a side is wet or any outlet is set, the door gets another update five ticks later;
        // after stop, none is queued.
        if (!stop && (wet || next != 0))
            world.func_175684_a(pos, owner.func_145838_q(), 5);
    }

    /** Updates the water outlets below and above a horizontal large door. */
    private static void horizontal(World world, TileEntityLargeProgrammableDoor owner, boolean stop)
    {
        BlockPos pos = owner.func_174877_v();
        // Only two outlets exist here: bit 0 is the block below the door and bit 1 the block
        // above.
        int previous = owner.waterOutlets();
        int next = 0;
        int wetOutlet = -1;

        if (!stop && OpeningFluids.open(world, pos))
        {
            FluidStack a = owner.fluids.get(0);
            FluidStack b = owner.fluids.get(1);
            wetOutlet = DoorWaterOutlets.wetSide(
                    a != null && a.getFluid() == FluidRegistry.WATER,
                    b != null && b.getFluid() == FluidRegistry.WATER,
                    a != null, b != null);
            if (wetOutlet >= 0)
            {
                int bit = 1 << wetOutlet;
                BlockPos outlet = wetOutlet == 0 ? pos.func_177977_b() : pos.func_177984_a();
                // An unloaded outlet is left to the cleanup pass, which keeps its old bit unless
                // stopping.
                if (world.func_175667_e(outlet))
                {
                    IBlockState old = world.func_180495_p(outlet);
                    boolean water = old.func_185904_a() == Material.field_151586_h;
                    int result = DoorWaterOutlets.supply((previous & bit) != 0, true, water,
                            water && old.func_177229_b(BlockLiquid.field_176367_b) == 0,
                            old.func_185904_a().func_76224_d(),
                            !water && !old.func_185904_a().func_76224_d() &&
                                old.func_177230_c().func_176200_f(world, outlet));
                    // Results 1 and 3 keep the bit, and 3 also places flowing water as in the
                    // segmented path.
                    if (result == 1 || result == 3) next |= bit;
                    if (result == 3)
                    {
                        world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P(), 3);
                        world.func_175684_a(outlet, Blocks.field_150358_i,
                                Blocks.field_150358_i.func_149738_a(world));
                    }
                }
            }
        }

        for (int side = 0; side < 2; side++)
        {
            int bit = 1 << side;
            if ((previous & bit) == 0 || (next & bit) != 0) continue;
            BlockPos outlet = side == 0 ? pos.func_177977_b() : pos.func_177984_a();
            if (!world.func_175667_e(outlet))
            {
                // Unlike the segmented path, an unloaded outlet is dropped from the mask when
                // stopping.
                if (!stop) next |= bit;
                continue;
            }
            IBlockState old = world.func_180495_p(outlet);
            if (old.func_185904_a() == Material.field_151586_h &&
                old.func_177229_b(BlockLiquid.field_176367_b) == 0)
            {
                world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P()
                    .func_177226_a(BlockLiquid.field_176367_b, 1), 3);
                world.func_175684_a(outlet, Blocks.field_150358_i, Blocks.field_150358_i.func_149738_a(world));
            }
        }

        // The mask is written on every pass, changed or not.
        owner.setWaterOutlets(next);
        // wetOutlet stays -1 when stopping, when the door is not open or when no side is wet, so
        // the requeue then rests on set outlets alone.
        if (!stop && (wetOutlet >= 0 || next != 0))
            world.func_175684_a(pos, owner.func_145838_q(), 5);
    }

    /** Updates the water outlets beside both halves of a space door. */
    private static void update(World world, BlockPos lower, boolean stop)
    {
        if (world.field_72995_K || world instanceof VehicleWorld) return;
        TileEntity raw = world.func_175625_s(lower);
        // A horizontal large door is handled wholly by horizontal, using the tile found at lower.
        if (raw instanceof TileEntityLargeProgrammableDoor &&
            ((TileEntityLargeProgrammableDoor)raw).isHorizontal())
        {
            horizontal(world, (TileEntityLargeProgrammableDoor)raw, stop);
            return;
        }
        IBlockState base = world.func_180495_p(lower);
        // When not stopping, lower must hold the LOWER half of a configurable space door; when
        // stopping this check is skipped, so outlets can still be retired after the block has
        // changed, as long as a space door tile remains.
        if (!stop && (!(base.func_177230_c() instanceof BlockConfigurableSpaceDoor) ||
            base.func_177229_b(BlockVandorDoor.HALF) != BlockDoor.EnumDoorHalf.LOWER))
            return;
        if (!(raw instanceof TileEntitySpaceDoor)) return;
        TileEntitySpaceDoor owner = (TileEntitySpaceDoor)raw;
        // Bits 0 to 3 belong to the lower half and bits 4 to 7 to the upper half, each by
        // horizontal index; the upper half's outlet with index 3 is bit 1 << 7 = 128.
        int previous = owner.waterOutlets();
        int next = 0;
        boolean wet = false;
        // The OPEN property is read from the lower half only.
        if (!stop && base.func_177229_b(BlockVandorDoor.OPEN).booleanValue())
        {
            for (int half = 0; half < 2; half++)
            {
                // Half 0 is the block at lower and half 1 the block above it; each has its own
                // fluids and plane.
                BlockPos segment = lower.func_177981_b(half);
                IBlockState state = world.func_180495_p(segment);
                if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor)) continue;
                // Halves without waterlogged fluid data are skipped.
                ContainedFluids water = WaterloggedParts.data(world.func_175625_s(segment));
                if (water == null) continue;
                FluidStack a = water.get(0);
                FluidStack b = water.get(1);
                int side = DoorWaterOutlets.wetSide(
                        a != null && a.getFluid() == FluidRegistry.WATER,
                        b != null && b.getFluid() == FluidRegistry.WATER,
                        a != null, b != null);
                if (side < 0 || water.get(1 - side) != null) continue;
                wet = true;
                double[] plane = OpeningFluids.plane(world, segment);
                double outside = side == 0 ? 1.0 : -1.0;
                for (EnumFacing facing : EnumFacing.field_176754_o)
                {
                    if (outside * (plane[0] * facing.func_82601_c() +
                                   plane[2] * facing.func_82599_e()) <= 0.5) continue;
                    int bit = 1 << (half * 4 + facing.func_176736_b());
                    BlockPos outlet = segment.func_177972_a(facing);
                    if (!world.func_175667_e(outlet))
                    {
                        next |= previous & bit;
                        continue;
                    }
                    IBlockState old = world.func_180495_p(outlet);
                    boolean water2 = old.func_185904_a() == Material.field_151586_h;
                    int result = DoorWaterOutlets.supply((previous & bit) != 0, true, water2,
                            water2 && old.func_177229_b(BlockLiquid.field_176367_b) == 0,
                            old.func_185904_a().func_76224_d(),
                            !water2 && !old.func_185904_a().func_76224_d() &&
                                old.func_177230_c().func_176200_f(world, outlet));
                    if (result != 3)
                    {
                        if (result == 1) next |= bit;
                    }
                    else
                    {
                        next |= bit;
                        world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P(), 3);
                        world.func_175684_a(outlet, Blocks.field_150358_i,
                                Blocks.field_150358_i.func_149738_a(world));
                    }
                }
            }
        }
        for (int half = 0; half < 2; half++) for (EnumFacing facing : EnumFacing.field_176754_o)
        {
            int bit = 1 << (half * 4 + facing.func_176736_b());
            if ((previous & bit) == 0 || (next & bit) != 0) continue;
            BlockPos outlet = lower.func_177981_b(half).func_177972_a(facing);
            // When stopping, unloaded outlets are not kept; their state is read and retired like
            // loaded ones.
            if (!stop && !world.func_175667_e(outlet))
            {
                next |= bit;
                continue;
            }
            IBlockState old = world.func_180495_p(outlet);
            if (old.func_185904_a() == Material.field_151586_h && old.func_177229_b(BlockLiquid.field_176367_b) == 0)
            {
                world.func_180501_a(outlet, Blocks.field_150358_i.func_176223_P()
                    .func_177226_a(BlockLiquid.field_176367_b, 1), 3);
                world.func_175684_a(outlet, Blocks.field_150358_i, Blocks.field_150358_i.func_149738_a(world));
            }
        }
        owner.setWaterOutlets(next);
        // The block read at lower earlier is the one requeued.
        if (!stop && (wet || next != 0))
        world.func_175684_a(lower, base.func_177230_c(), 5);
    }
}
