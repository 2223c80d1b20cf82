/*
 * Runs an in-world test of the opening fluid sides of the three programmable door and trapdoor
 * blocks, throwing an IllegalStateException on the first failed check. For every block id,
 * horizontal facing and placement depth, it builds the block at a fixed position, stores water on
 * side 0, then opens and closes the leaf. After each step it checks what WaterloggedParts.fluid
 * reports against what ContainedFluids keeps stored, and whether the OpeningFluids.plane result
 * stays fixed. It also checks an NBT round trip, a stored lava side and an adjacent water block.
 * The PASS line is printed only when every case completes.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Live Minecraft+Forge checks for dry opening apertures.
 */
final class OpeningFluidRuntimeChecks {
    /**
     * Every failed check ends the whole run, so later cases are skipped and the finally block in
     * run clears the test area.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("opening fluids: " + message);
    }

    /**
     * OpeningFluidVisualChecks picks blocks from this array by index, so index 0 must stay the
     * door.
     */
    static final String[] IDS = new String[]{
            "programmable_door", "programmable_trapdoor", "programmable_diagonal_trapdoor"};

    static void run(World world) {
        // Every case reuses this one position, so each iteration has to clear what the previous
        // one left behind.
        BlockPos base = new BlockPos(148, 230, 148);
        try {
            // Three ids times four horizontal facings times three depths gives 36 cases.
            for (String id : IDS) for (EnumFacing facing : EnumFacing.field_176754_o)
                for (int depth = 0; depth < 3; depth++) {
                // Clears all six neighbours so water placed next to the block in the previous case
                // cannot leak into this one.
                for (EnumFacing side : EnumFacing.values()) world.func_175698_g(base.func_177972_a(side));
                world.func_180501_a(base.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                Block block = Block.func_149684_b("evmevel:" + id);
                // Doors and trapdoors keep their facing and open flags in different property
                // fields, so this flag chooses the field at every state change below.
                boolean door = block instanceof BlockConfigurableSpaceDoor;
                IBlockState state = block.func_176223_P().func_177226_a(
                        door ? BlockVandorDoor.FACING : BlockProgrammableTrapdoor.field_176284_a, facing);
                world.func_180501_a(base, state, 2);
                TileEntity tile = world.func_175625_s(base);
                if (door) {
                    world.func_180501_a(base.func_177984_a(), state.func_177226_a(
                            BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                    ((TileEntitySpaceDoor) tile).setPlacementDepth(depth);
                    // The two door halves must hold separate ContainedFluids objects, checked by
                    // reference; shared storage would make the upper-half checks below
                    // meaningless.
                    require(WaterloggedParts.data(world.func_175625_s(base.func_177984_a())) != WaterloggedParts.data(tile),
                            "door halves have independent stored sides");
                } else {
                    ((TileEntityProgrammableTrapdoor) tile).configure(
                            ScreenHousingTextures.DEFAULT_TRAPDOOR, depth, false, 0, 0);
                }
                // Only side 0 gets water, so while the leaf is closed side 1 must report no fluid.
                ContainedFluids data = WaterloggedParts.data(tile);
                data.set(0, new FluidStack(FluidRegistry.WATER, 1000));
                require(WaterloggedParts.fluid(world, base, 1) == null, "closed dry side");
                double[] closedPlane = OpeningFluids.plane(world, base);
                if (tile instanceof TileEntityProgrammableDiagonalTrapdoor) {
                    // A diagonal leaf must give a plane with both a vertical component and a
                    // horizontal component above 0.1, so an axis-aligned plane fails.
                    require(Math.abs(closedPlane[1]) > 0.1
                                    && Math.hypot(closedPlane[0], closedPlane[2]) > 0.1,
                            "diagonal uses its actual sloped leaf plane");
                }
                tile.func_189515_b(new NBTTagCompound());
                world.func_180501_a(base, world.func_180495_p(base).func_177226_a(
                        door ? BlockVandorDoor.OPEN : BlockProgrammableTrapdoor.field_176283_b, true), 2);
                // Opening must make side 1 report fluid while data.occupied(1) stays false, so the
                // fill is derived from the open state and is not stored.
                require(WaterloggedParts.fluid(world, base, 1) != null, "opening fills opposite side");
                require(!data.occupied(1), "temporary fill is not stored");
                if (door) {
                    // The upper half is checked dry first, then wet through its own side 0, then
                    // cleared again so it cannot affect the plane comparison or the next case.
                    require(WaterloggedParts.fluid(world, base.func_177984_a(), 1) == null,
                            "dry upper half stays dry while lower opens");
                WaterloggedParts.data(world.func_175625_s(base.func_177984_a())).set(0, new FluidStack(FluidRegistry.WATER, 1000));
                    require(WaterloggedParts.fluid(world, base.func_177984_a(), 1) != null,
                            "wet upper opening follows lower open state");
                WaterloggedParts.data(world.func_175625_s(base.func_177984_a())).set(0, null);
                    // The upper half's plane must equal the lower half's closed plane, so facing
                    // and depth come from the lower half.
                    require(java.util.Arrays.equals(closedPlane, OpeningFluids.plane(world, base.func_177984_a())),
                            "upper fluid sides follow lower facing and depth");
                }
                require(java.util.Arrays.equals(closedPlane, OpeningFluids.plane(world, base)),
                        "fluid sides stay fixed as leaf opens");
                // Boolean.TRUE.equals turns a null result into a failed check instead of an
                // unboxing exception.
                require(Boolean.TRUE.equals(block.isAABBInsideMaterial(world, base, new AxisAlignedBB(base), Material.field_151586_h)),
                        "opening water physics");
                // Builds a fresh tile from the written NBT, so the check reads only what was
                // saved: side 0 stored, side 1 not stored.
                TileEntity saved = TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                require(WaterloggedParts.data(saved).occupied(0) && !WaterloggedParts.data(saved).occupied(1),
                        "save keeps original sides only");
                world.func_180501_a(base, world.func_180495_p(base).func_177226_a(
                        door ? BlockVandorDoor.OPEN : BlockProgrammableTrapdoor.field_176283_b, false), 2);
                require(WaterloggedParts.fluid(world, base, 1) == null, "closing removes opposite fill");
                require(data.occupied(0), "closing preserves source side");
                // Lava is stored on side 1 while closed; opening must then report that lava and
                // not put the side 0 water in its place.
                data.set(1, new FluidStack(FluidRegistry.LAVA, 1000));
                world.func_180501_a(base, world.func_180495_p(base).func_177226_a(
                        door ? BlockVandorDoor.OPEN : BlockProgrammableTrapdoor.field_176283_b, true), 2);
                require(WaterloggedParts.fluid(world, base, 1).getFluid() == FluidRegistry.LAVA,
                        "distinct saved fluid is not replaced");
                data.set(0, null); data.set(1, null);
                // With both stored sides emptied, any fluid reported later can only come from the
                // water block placed next to the block.
                double[] p = OpeningFluids.plane(world, base);
                EnumFacing waterFace = null;
                for (EnumFacing face : EnumFacing.values()) {
                    // Takes the dot product of the plane's first three values with each face's
                    // unit offset and picks the first face below -0.1; for plane (0,0,1) DOWN and
                    // UP give 0 and NORTH gives -1, so NORTH is picked.
                    double side = p[0] * face.func_82601_c() + p[1] * face.func_96559_d() + p[2] * face.func_82599_e();
                    if (-side > 0.1) { waterFace = face; break; }
                }
                require(waterFace != null, "water-facing boundary");
                world.func_180501_a(base.func_177972_a(waterFace), Blocks.field_150355_j.func_176223_P(), 2);
                require(WaterloggedParts.fluid(world, base, 0) != null
                        && WaterloggedParts.fluid(world, base, 1) != null, "adjacent water fills open aperture");
                world.func_180501_a(base, world.func_180495_p(base).func_177226_a(
                        door ? BlockVandorDoor.OPEN : BlockProgrammableTrapdoor.field_176283_b, false), 2);
                // After closing, side 0 still reports the outside water and side 1 is dry again.
                require(WaterloggedParts.fluid(world, base, 0) != null
                        && WaterloggedParts.fluid(world, base, 1) == null, "closing restores external water side");
                world.func_175698_g(base.func_177972_a(waterFace));
                // Runs for trapdoors too, where the position above is already air.
                world.func_175698_g(base.func_177984_a());
                world.func_175698_g(base);
            }
        } finally {
            // Also runs when a check throws, so a failed case does not leave blocks or water
            // around the fixed position.
            world.func_175698_g(base);
            for (EnumFacing side : EnumFacing.values()) world.func_175698_g(base.func_177972_a(side));
        }
        System.out.println("[evmevel][reprolab] opening-fluids PASS door trapdoor diagonal-trapdoor "
                + "four-facings three-depths reversible-fill water-physics saved-sides external-water distinct-fluids");
    }
}
