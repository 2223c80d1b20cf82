/*
 * Verifies that a vehicle's carried view reports the same packed combined light as the parent
 * world at the block its cell occupies, on both the client and the server. The client pass
 * installs a small structure near the player and turns it to yaws 0, 45 and 90. At each yaw it
 * compares the view with the client world at three minimum levels, and when OptiFine dynamic
 * lights are on it also spawns a probe entity and checks that the view still matches. The server
 * pass checks a wide lamp display, then builds a slab with hand-set neighbor light around the
 * mapped block and compares both world and view against a computed value, restoring every block
 * and light it touched.
 */
package com.evmevel.client;

import com.evmevel.CommonProxy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class VehicleCombinedLightChecks {
    /**
     * Throws an IllegalStateException carrying the given reason when ok is false, and returns
     * silently otherwise.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("Vehicle combined light: " + why);
        }
    }

    /**
     * Builds a two-cell layout: a pilot seat at the origin carrying its tile's saved NBT, and a
     * second block at (4, 0, 4) with no tile data, anchored at the origin and facing north. Both
     * passes install this same layout, so the sampled cell is the seat at the origin.
     */
    private static VehicleStructure lightingStructure() {
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        // The seat is positioned at the origin before its NBT is written, so the saved tag's
        // coordinates match the cell that stores it.
        seat.func_174878_a(BlockPos.field_177992_a);
        return new VehicleStructure(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), seat.func_189515_b(new NBTTagCompound())),
            new VehicleStructure.Cell(new BlockPos(4, 0, 4),
                Blocks.field_150348_b.func_176223_P(), null)),
            BlockPos.field_177992_a, EnumFacing.NORTH, 1);
    }

    /** Asserts the client-thread light bridge and, when available, OptiFine's dynamic term. */
    static void runClient(Minecraft mc) throws Exception {
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        VehicleStructure source = lightingStructure();
        craft.install(source);
        // Floors the player's coordinates and lifts the craft two blocks; the loaded-parent check
        // below fails the pass if the mapped block is not loaded.
        craft.func_70107_b(Math.floor(mc.field_71439_g.field_70165_t),
            Math.floor(mc.field_71439_g.field_70163_u) + 2.0,
            Math.floor(mc.field_71439_g.field_70161_v));
        // probe and update live outside the try so the finally can remove a probe that is still
        // spawned when a check fails mid-pass, and can refresh OptiFine afterwards.
        VehicleDynamicLights.Probe probe = null;
        Method update = null;
        boolean dynamic = false;
        boolean contribution = false;
        try {
            // OptiFine is reached only by reflection: a missing Config class leaves dynamic false,
            // while any other reflective failure propagates and fails the pass.
            try {
                Class<?> config = Class.forName("Config");
                dynamic = (Boolean) config.getMethod("isDynamicLights").invoke(null);
                if (dynamic) {
                    update = Class.forName("net.optifine.DynamicLights")
                        .getMethod("update", RenderGlobal.class);
                }
            } catch (ClassNotFoundException absent) {
                // Without OptiFine only the parent world's packed light applies.
                dynamic = false;
            }
            // Yaws 0 and 90 are axis-aligned and 45 is diagonal, so the mapped block is checked
            // for both kinds of heading.
            for (int yaw : new int[]{0, 45, 90}) {
                craft.field_70177_z = yaw;
                // The center (0.5, 0.5, 0.5) of the origin cell is mapped to world space and
                // floored into the parent block whose light the view must reproduce.
                BlockPos physical = new BlockPos(craft.toWorld(new Vec3d(0.5, 0.5, 0.5)));
                require(mc.field_71441_e.func_175667_e(physical),
                    "client light comparison needs a loaded parent");
                // The same minimum is passed to both lookups, so the comparison covers how each
                // side raises the packed value to that floor as well as the raw light.
                for (int minimum : new int[]{0, 9, 15}) {
                    require(craft.view.func_175626_b(BlockPos.field_177992_a, minimum)
                            == mc.field_71441_e.func_175626_b(physical, minimum),
                        "client combined-light bridge yaw=" + yaw + " minimum=" + minimum);
                }
                if (dynamic) {
                    // The packed light before any probe exists, read with minimum 0 through
                    // CommonProxy's shared helper, is the baseline for the contribution check.
                    int ordinary = CommonProxy.sharedVehicleCombinedLight(
                        mc.field_71441_e, physical, 0);
                    // The probe is built with 15, centered in the physical block and spawned under
                    // its own entity id; after a 60 ms pause, OptiFine's update runs with the
                    // render global so the world's light can include it.
                    probe = new VehicleDynamicLights.Probe(mc.field_71441_e, 15);
                    probe.func_70107_b(physical.func_177958_n() + .5,
                        physical.func_177956_o() + .5, physical.func_177952_p() + .5);
                    mc.field_71441_e.func_73027_a(probe.func_145782_y(), probe);
                    Thread.sleep(60L);
                    update.invoke(null, mc.field_71438_f);
                    // golden is the client world's own reading with the probe present, and the
                    // carried view must equal it exactly.
                    int golden = mc.field_71441_e.func_175626_b(physical, 0);
                    require(craft.view.func_175626_b(BlockPos.field_177992_a, 0) == golden,
                        "OptiFine dynamic source survives carried light bridge yaw=" + yaw);
                    // Only the lower 16 bits are compared. A baseline of 224 or more there needs
                    // no strict rise, and contribution stays false for that yaw; below 224 the
                    // probe must raise the value.
                    if ((ordinary & 0xFFFF) < 224) {
                        require((golden & 0xFFFF) > (ordinary & 0xFFFF),
                            "enabled OptiFine probe did not contribute light yaw=" + yaw);
                        contribution = true;
                    }
                    // Removing the probe and clearing the local before the pause and refresh keeps
                    // the finally from removing it a second time.
                    mc.field_71441_e.func_73028_b(probe.func_145782_y());
                    probe = null;
                    Thread.sleep(60L);
                    update.invoke(null, mc.field_71438_f);
                }
            }
        } finally {
            // A non-null probe here means a failure interrupted the dynamic branch after spawning;
            // the refresh runs only if OptiFine's update method was found.
            if (probe != null) {
                mc.field_71441_e.func_73028_b(probe.func_145782_y());
                if (update != null) {
                    Thread.sleep(60L);
                    update.invoke(null, mc.field_71438_f);
                }
            }
            // Closes the craft's signals and kills the entity whether the checks passed or failed.
            craft.signals.close();
            craft.func_70106_y();
        }
        System.out.println("[evmevel][reprolab] vehicle-combined-light-client PASS "
            + "yaw0-45-90 remote-parent-golden OptiFine-enabled=" + dynamic
            + " dynamic-contribution=" + contribution);
    }

    /** Checks a wide display's lamps and a carried slab cell's neighbor light against the parent world. */
    static void run(WorldServer parent) {
        // The second lamp at (127, 127, 127) sits at the corner that the message calls the
        // accepted maximum display bounds. Both lamps must remain light sources, and the lower
        // half of the origin lamp's light must be at least 240.
        VehicleStructure wide = VehicleStructure.display(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a,
                Blocks.field_150426_aN.func_176223_P(), null),
            new VehicleStructure.Cell(new BlockPos(127, 127, 127),
                Blocks.field_150426_aN.func_176223_P(), null)));
        VehicleWorld wideView = new VehicleWorld(parent, wide);
        require(wideView.lightSources().size() == 2, "accepted maximum display bounds retain both lamps");
        require((wideView.func_175626_b(BlockPos.field_177992_a, 0) & 0xFFFF) >= 240,
            "wide display lamp still illuminates its source");
        EntityGroundVehicle craft = new EntityGroundVehicle(parent);
        VehicleStructure source = lightingStructure();
        craft.install(source);
        craft.func_70107_b(1712.0, 190.0, 1712.0);
        BlockPos sample = BlockPos.field_177992_a;
        try {
            for (int yaw : new int[] {0, 45, 90}) {
                craft.field_70177_z = yaw;
                // At each yaw the sampled cell's center is remapped, so the seven touched
                // positions can differ from one yaw to the next.
                BlockPos physical = new BlockPos(craft.toWorld(
                    new Vec3d(sample).func_72441_c(.5, .5, .5)));
                // Before any edit, the state and the sky and block light of the mapped block and
                // its six neighbors are recorded in insertion order for the finally to restore.
                Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
                Map<BlockPos, int[]> lights = new LinkedHashMap<>();
                List<BlockPos> touched = new ArrayList<>();
                touched.add(physical);
                for (EnumFacing face : EnumFacing.field_82609_l) {
                    touched.add(physical.func_177972_a(face));
                }
                for (BlockPos pos : touched) {
                    parent.func_175726_f(pos); // load the chunk before sampling
                    states.put(pos, parent.func_180495_p(pos));
                    lights.put(pos, new int[] {parent.func_175642_b(EnumSkyBlock.SKY, pos),
                        parent.func_175642_b(EnumSkyBlock.BLOCK, pos)});
                }
                try {
                    for (BlockPos pos : touched) {
                        // Each of the seven positions is cleared to air first, so the slab is
                        // surrounded only by the hand-set levels below.
                        parent.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 2);
                    }
                    // The mapped block becomes a slab whose state must report neighbor brightness,
                    // so its light comes from its neighbors rather than from its own low values of
                    // 1 and 2.
                    parent.func_180501_a(physical, Blocks.field_150333_U.func_176223_P(), 2);
                    require(parent.func_180495_p(physical).func_185916_f(),
                        "slab fixture uses neighbor brightness");
                    parent.func_175653_a(EnumSkyBlock.SKY, physical, 1);
                    parent.func_175653_a(EnumSkyBlock.BLOCK, physical, 2);
                    // Neighbors get sky 15 below, 11 north and 3 elsewhere, and block 15 below, 7
                    // east and 4 elsewhere. Leaving out the downward neighbor, the brightest are
                    // sky 11 and block 7.
                    for (EnumFacing face : EnumFacing.field_82609_l) {
                        BlockPos neighbor = physical.func_177972_a(face);
                        parent.func_175653_a(EnumSkyBlock.SKY, neighbor,
                            face == EnumFacing.DOWN ? 15 : face == EnumFacing.NORTH ? 11 : 3);
                        parent.func_175653_a(EnumSkyBlock.BLOCK, neighbor,
                            face == EnumFacing.DOWN ? 15 : face == EnumFacing.EAST ? 7 : 4);
                    }
                    for (int minimum : new int[] {0, 9, 15}) {
                        // Worked values with sky: minimum 0 gives 11<<20 | 7<<4 = 11534448,
                        // minimum 9 gives 11534480, and minimum 15 gives 11534576; without sky the
                        // upper part is 0. A match shows the downward 15s were excluded and that
                        // the minimum raises only the block part.
                        int expected = (parent.field_73011_w.func_191066_m() ? 11 : 0) << 20
                            | Math.max(7, minimum) << 4;
                        require(parent.func_175626_b(physical, minimum) == expected,
                            "independent slab levels yaw=" + yaw);
                        // The view is sampled at the cell coordinate, not at the world position,
                        // and must agree with the parent exactly.
                        require(craft.view.func_175626_b(sample, minimum) == expected,
                            "physical neighbor parity yaw=" + yaw + " minimum=" + minimum);
                    }
                } finally {
                    // Blocks are restored before light, so the saved sky and block levels are the
                    // last values written to each position.
                    for (Map.Entry<BlockPos, IBlockState> old : states.entrySet()) {
                        parent.func_180501_a(old.getKey(), old.getValue(), 2);
                    }
                    for (Map.Entry<BlockPos, int[]> old : lights.entrySet()) {
                        parent.func_175653_a(EnumSkyBlock.SKY, old.getKey(), old.getValue()[0]);
                        parent.func_175653_a(EnumSkyBlock.BLOCK, old.getKey(), old.getValue()[1]);
                    }
                }
            }
        } finally {
            craft.signals.close();
            craft.func_70106_y();
        }
        System.out.println("[evmevel][reprolab] vehicle-combined-light PASS "
            + "loaded-slab world-cardinal-neighbors yaw0-45-90 sky-block-minimum "
            + "downward-exclusion vanilla-client-oracle");
    }
}
