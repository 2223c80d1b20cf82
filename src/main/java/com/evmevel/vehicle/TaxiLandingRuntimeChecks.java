/*
 * Runs a self-check of telescopic landing gear on a vehicle built in code, and throws
 * IllegalStateException through require at the first failed expectation. For each of four yaw
 * turns it installs a 5x5 craft with three gear roots, lowers and raises the supports, and
 * requires that the rounded foot heights from bottoms stay fixed while the body moves one block.
 * It also requires that parking keeps the lowered height, and that a save/reload keeps
 * taxiGrounded. Turn 0 adds a blocked retraction and a moving, noncardinal, fractional pose. The
 * pass line is printed only if every turn completes.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class TaxiLandingRuntimeChecks {
    private TaxiLandingRuntimeChecks() {
    }

    /**
     * Every failed check goes through here, so the exception message names the broken expectation
     * with a shared prefix.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("Taxi telescopic gear: " + why);
        }
    }

    public static void run(WorldServer world) throws Exception {
        BlockPos origin = new BlockPos(512, 180, 512);
        BlockTelescopicLandingGear gear = (BlockTelescopicLandingGear) Block.func_149684_b(
                "evmevel:landing_gear");
        // Calls func_175726_f on a 3x3 grid of positions spaced 16 apart around origin before
        // anything is placed there.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            world.func_175726_f(origin.func_177982_a(x * 16, 0, z * 16));
        }
        // Places a block at every position between the offsets (-2,0,-2) and (8,0,8) on the origin
        // layer; the finally block at the end clears this area again.
        for (BlockPos pos : BlockPos.func_177980_a(origin.func_177982_a(-2, 0, -2),
                origin.func_177982_a(8, 0, 8))) {
            world.func_180501_a(pos, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
        }
        try {
            // Yaw becomes turn * 90, so the checks cover 0, 90, 180 and 270 degrees.
            for (final int turn : new int[]{0, 1, 2, 3}) {
                EntityGroundVehicle craft = new EntityGroundVehicle(world);
                List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
                for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
                    // Every cell of the 5x5 layer at y=3 is solid, and the one at (1,1) is the
                    // pilot seat that VehicleStructure receives as its seat position.
                    cells.add(new VehicleStructure.Cell(new BlockPos(x, 3, z),
                            x == 1 && z == 1 ? ModBlocks.PILOT_SEAT.func_176223_P()
                            : net.minecraft.init.Blocks.field_150348_b.func_176223_P(), null));
                }
                // Each root is one block below the body layer. Its tag says it is fully extended:
                // 16 pixels and progress 1.0, so retracting gives a shift of 0 - 1 = -1 block.
                for (BlockPos root : roots) {
                    TileEntityLandingGear landingGear = new TileEntityLandingGear();
                    landingGear.func_174878_a(root);
                    NBTTagCompound tag = landingGear.func_189515_b(new NBTTagCompound());
                    tag.func_74768_a("ExtensionPixels", 16);
                    tag.func_74776_a("Progress", 1.0F);
                    tag.func_74768_a("RedstoneMode", 0);
                    cells.add(new VehicleStructure.Cell(root, gear.func_176223_P()
                            .func_177226_a(BlockTelescopicLandingGear.EXTENDED, Boolean.TRUE), tag));
                }
                VehicleStructure source = new VehicleStructure(cells, new BlockPos(1, 3, 1),
                        EnumFacing.NORTH, 3);
                craft.install(VehicleLandingGear.parking(source, BlockPos.field_177992_a).structure);
                craft.func_70107_b(origin.func_177958_n(), origin.func_177956_o(),
                        origin.func_177952_p());
                craft.field_70177_z = turn * 90;
                craft.view.origin = origin;
                try {
                    // Foot heights are recorded before any movement; later checks compare against
                    // them exactly.
                    double[] feet = bottoms(craft, gear);
                    if (turn == 0) {
                        // The obstacle at (2,2,2) sits under the body, so lowering by one block
                        // must collide. The refusal must leave both the written structure and the
                        // y position untouched.
                        final BlockPos obstacle = origin.func_177982_a(2, 2, 2);
                        world.func_180501_a(obstacle, net.minecraft.init.Blocks.field_150348_b.func_176223_P(), 2);
                        NBTTagCompound before = craft.structure.write();
                        require(!VehicleLandingGear.setExtended(craft, roots.get(0), false),
                                "blocked chassis retraction accepted");
                        require(before.equals(craft.structure.write())
                                && craft.field_70163_u == origin.func_177956_o(),
                                "refused move changed snapshot");
                        world.func_175698_g(obstacle);
                    }
                    require(VehicleLandingGear.setExtended(craft, roots.get(0), false),
                            "clear matched supports refused turn=" + turn);
                    // A retraction from progress 1 to 0 drops the body by one block, so settling
                    // aims at origin y - 1.
                    settle(craft, origin.func_177956_o() - 1);
                    require(Arrays.equals(feet, bottoms(craft, gear)),
                            "feet moved while chassis lowered");
                    VehicleRotation.Plan parked = VehicleRotation.plan(craft);
                    // After lowering, the parking plan must keep the lowered origin instead of
                    // restoring the extended height.
                    require(parked.origin.func_177956_o() == origin.func_177956_o() - 1,
                            "parking re-extended lowered supports");
                    for (VehicleStructure.Cell cell : parked.structure.cells) {
                        require(world.func_175623_d(parked.origin.func_177971_a(cell.pos)),
                                "native parking footprint overlaps ground");
                    }
                    // The structure is written and read back into a fresh VehicleWorld so the
                    // grounded flag on each root is checked after serialisation.
                    VehicleStructure decoded = VehicleStructure.read(craft.structure.write());
                    VehicleWorld reloaded = new VehicleWorld(world, decoded);
                    for (BlockPos root : roots) {
                        require(((TileEntityLandingGear) reloaded.func_175625_s(root)).taxiGrounded,
                                "grounded endpoint lost after save/reload");
                    }
                    require(VehicleLandingGear.setExtended(craft, roots.get(0), true),
                            "raising matched supports refused");
                    settle(craft, origin.func_177956_o());
                    require(Arrays.equals(feet, bottoms(craft, gear)),
                            "feet moved while chassis raised");
                    if (turn == 0) {
                        // Yaw 17 and offsets of 0.25, 0.25 and 0.375 give a non-grid pose, and the
                        // small x/z values make settle move the craft on each tick while the gear
                        // animates.
                        craft.field_70177_z = 17.0F;
                        craft.func_70107_b(craft.field_70165_t + 0.25,
                                craft.field_70163_u + 0.25, craft.field_70161_v + 0.375);
                        craft.field_70159_w = 0.005;
                        craft.field_70179_y = 0.003;
                        double initial = craft.field_70163_u;
                        double[] grounded = bottoms(craft, gear);
                        require(VehicleLandingGear.setExtended(craft, roots.get(0), false),
                                "moving noncardinal fractional-position matched supports refused");
                        settle(craft, initial - 1.0);
                        require(Arrays.equals(grounded, bottoms(craft, gear)),
                                "moving lowering changes grounded feet height");
                        require(VehicleLandingGear.setExtended(craft, roots.get(0), true),
                                "moving raising refused");
                        settle(craft, initial);
                        require(Arrays.equals(grounded, bottoms(craft, gear)),
                                "moving raising changes grounded feet height");
                    }
                } finally {
                    // Cleanup runs for each turn even when a check throws, so a failed turn does
                    // not leave its craft behind.
                    craft.signals.close();
                    craft.func_70106_y();
                }
            }
        } finally {
            // This clearing box reaches y+4, covering the floor, the temporary obstacle at y+2 and
            // anything the crafts placed.
            for (BlockPos pos : BlockPos.func_177980_a(origin.func_177982_a(-2, 0, -2),
                    origin.func_177982_a(8, 4, 8))) {
                world.func_175698_g(pos);
            }
        }
        System.out.println("[evmevel][reprolab] taxi-telescopic PASS four-cardinals"
                + " matched-supports grounded-lower-raise swept-obstruction safe-refusal"
                + " native-parking saved-marker moving-noncardinal-fractional-pose");
    }

    /**
     * The three roots form a triangle, which is the minimum that TaxiTelescopicGear accepts (fewer
     * than three refuses).
     */
    private static List<BlockPos> roots = java.util.Arrays.asList(
            new BlockPos(0, 2, 0), new BlockPos(4, 2, 0), new BlockPos(2, 2, 4));

    /**
     * Each foot height is the body y plus vehicleBottomY for that root, rounded to six decimals.
     * For example, 180.0000004 becomes 180.0, so Arrays.equals tolerates floating-point drift
     * during the animation.
     */
    private static double[] bottoms(EntityGroundVehicle craft, BlockTelescopicLandingGear gear) {
        double[] result = new double[roots.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Math.rint((craft.field_70163_u + gear.vehicleBottomY(craft.view,
                    roots.get(i))) * 1000000.0) / 1000000.0;
        }
        return result;
    }

    /**
     * The loop allows at most 2000 ticks with a 1 ms sleep each. It returns once y is within 1e-5
     * of target; otherwise it throws with the final y and target.
     */
    private static void settle(EntityGroundVehicle craft, double target) throws Exception {
        for (int tick = 0; tick < 2000; tick++) {
            // When field_70159_w or field_70179_y is nonzero, the craft is repositioned by them
            // before each gear tick, which simulates driving during the height change.
            if (craft.field_70159_w != 0.0 || craft.field_70179_y != 0.0) {
                craft.func_70107_b(craft.field_70165_t + craft.field_70159_w, craft.field_70163_u,
                        craft.field_70161_v + craft.field_70179_y);
            }
            VehicleLandingGear.tick(craft);
            if (Math.abs(craft.field_70163_u - target) < 0.00001) {
                return;
            }
            Thread.sleep(1L);
        }
        throw new IllegalStateException("Taxi support animation timed out y="
                + craft.field_70163_u + " target=" + target);
    }
}
