/*
 * Builds in-memory train structures from repeated sections and checks that VehicleFlight.canHover
 * judges lift per section joined by couplers. train lays out sections six cells apart along z and
 * links neighbours with a pair of coupler cells sharing one NBT compound. It puts the controller
 * and seat in the first section and returns the VehicleStructure. run calls it for each coupler
 * shape and lift arrangement, and VehicleCouplerPhysicsChecks uses it to build its articulated
 * train.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Coupled multi-section trains check that hover lift is counted per connected section. */
public final class VehicleCouplerSectionChecks {
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("coupler sections: " + why);
    }

    /**
     * Each lift entry is one section. Section s starts at z = s × 6: a 3 × 4 floor fills start to
     * start+3, couplers take start+4 and start+5, and the next floor begins at start+6, so without
     * directBypass the couplers are the only cells bridging the gap. Lift cells go at x = n % 3, y
     * = 1 + n / 3, z = start+1, so 3 lifts fill one row and 6 fill two.
     */
    public static VehicleStructure train(World world, int[] lift, boolean parallelSides,
                                         boolean slabs, boolean directBypass, boolean connectedLink,
                                         boolean articulation) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (int s = 0; s < lift.length; ++s) {
            int start = s * 6;
            for (int x = 0; x < 3; ++x) for (int z = 0; z < 4; ++z)
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, start + z),
                        Blocks.field_150348_b.func_176223_P(), null));
            for (int n = 0; n < lift[s]; ++n) cells.add(new VehicleStructure.Cell(
                    new BlockPos(n % 3, 1 + n / 3, start + 1),
                    Block.func_149684_b("evmevel:repulsor_array").func_176223_P().func_177226_a(
                            BlockPropulsionLight.FACING, EnumFacing.DOWN), null));
            // The last section gets no coupler. parallelSides puts pairs at x 0 and x 2, otherwise
            // one pair at x 1; the two halves face SOUTH and NORTH towards each other.
            if (s < lift.length - 1) for (int x : parallelSides ? new int[]{0, 2} : new int[]{1}) {
                IBlockState outward = Block.func_149684_b(slabs ? "evmevel:vehicle_coupler_slab"
                        : "evmevel:square_coupler").func_176223_P().func_177226_a(BlockCoupler.FACING, EnumFacing.SOUTH)
                        .func_177226_a(BlockCoupler.LOCKED, connectedLink);
                IBlockState inward = outward.func_177226_a(BlockCoupler.FACING, EnumFacing.NORTH);
                TileCoupler state = new TileCoupler();
                // The same compound instance goes to both coupler cells, so the pair starts with
                // identical requested, received and articulation flags; connectedLink sets both
                // link flags and LOCKED together.
                NBTTagCompound shared = state.func_189515_b(new NBTTagCompound());
                shared.func_74757_a("CouplerRequested", connectedLink);
                shared.func_74757_a("CouplerReceived", connectedLink);
                if (articulation) shared.func_74757_a("CouplerArticulation", true);
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, start + 4), outward, shared));
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, start + 5), inward, shared));
            }
        }
        // Stone at x 0, z 4 and 5 joins only the first two sections with ordinary blocks.
        if (directBypass) for (int z = 4; z <= 5; ++z)
            cells.add(new VehicleStructure.Cell(new BlockPos(0, 0, z), Blocks.field_150348_b.func_176223_P(), null));
        // Controller and seat sit at y 1, z 0 of the first section, clear of that section's lift
        // row at z 1.
        cells.add(new VehicleStructure.Cell(new BlockPos(0, 1, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
        BlockPos seat = new BlockPos(1, 1, 0);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        VehicleStructure s = new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
        // The VehicleWorld instance is not kept; only the structure is returned.
        new VehicleWorld(world, s);
        return s;
    }

    public static void run(World world) {
        // All four combinations of slab or full coupler and single or parallel links.
        for (boolean slabs : new boolean[]{false, true}) for (boolean parallel : new boolean[]{false, true}) {
            require(VehicleFlight.canHover(train(world, new int[]{3, 3, 3}, parallel, slabs, false, true, false)),
                    "three lift blocks in every section");
            // {3,3,0} starves the last section, {3,0,6} the middle one though the total is still
            // 9, {0,6,3} the root, and {2,3,3} leaves the root one short; each must fail, so lift
            // is not pooled.
            for (int[] bad : new int[][]{{3, 3, 0}, {3, 0, 6}, {0, 6, 3}, {2, 3, 3}})
                require(!VehicleFlight.canHover(train(world, bad, parallel, slabs, false, true, false)),
                        "lift cannot be borrowed across a connected coupler");
            // With links not connected, two sections where the second has no lift must still
            // hover.
            require(VehicleFlight.canHover(train(world, new int[]{3, 0}, parallel, slabs, false, false, false)),
                    "disabled couplers do not require extra lift");
        }
        // The same {3,0} lift with connected couplers plus the stone bridge must count as one
        // section and hover.
        require(VehicleFlight.canHover(train(world, new int[]{3, 0}, false, false, true, true, false)),
                "a real block bridge makes one physical section");
        System.out.println("[evmevel][reprolab] coupler-section-hover PASS full/slab single/parallel"
                + " links middle/root/trailing shortfall disabled inputs real block bypass");
    }

    private VehicleCouplerSectionChecks() {}
}
