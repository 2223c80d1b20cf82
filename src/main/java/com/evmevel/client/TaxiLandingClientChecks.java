/*
 * Waits 80 client ticks, then runs vehicle checks on the server thread and blocks until they
 * finish, either one focused group chosen by a system property or the full set in a fixed order.
 * The focused runs stop there and report success; the full run then adds client-side light and
 * visibility checks. The tick counter is static, so one caller must call tick each client tick
 * until it returns true.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.SavedStuckTaxiChecks;
import com.evmevel.vehicle.SavedTaxiFollowupChecks;
import com.evmevel.vehicle.TaxiLandingRuntimeChecks;
import com.evmevel.vehicle.TaxiModularRuntimeChecks;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class TaxiLandingClientChecks {
    private static int ticks;
    /**
     * Builds an unspawned vehicle from a seat at the origin, every cell of a long canopy anchored
     * at (8,2,8) and one landing gear at (2,1,2), runs both cache checks on it and always discards
     * it afterwards.
     */
    private static void sharedCacheChecks(WorldServer world) throws Exception {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        BlockPos seat = BlockPos.field_177992_a, anchor = new BlockPos(8, 2, 8), gearPos = new BlockPos(2, 1, 2);
        TileEntityPilotSeat pilot = new TileEntityPilotSeat(); pilot.func_174878_a(seat); cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), pilot.func_189515_b(new NBTTagCompound())));
        BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:long_canopy");
        for (BlockPos at : canopy.cells(anchor, EnumFacing.NORTH, canopy.length)) { TileEntityCanopy tile = new TileEntityCanopy(); tile.func_174878_a(at); tile.anchor = anchor; cells.add(new VehicleStructure.Cell(at, canopy.func_176223_P(), tile.func_189515_b(new NBTTagCompound()))); }
        // Matches the exact class, so subclasses of the telescopic gear are skipped.
        Block gear = null; for (Block block : Block.field_149771_c) if (block.getClass() == BlockTelescopicLandingGear.class) { gear = block; break; }
        if (gear == null) throw new IllegalStateException("Cache fixture needs ordinary landing gear");
        TileEntityLandingGear landing = new TileEntityLandingGear(); landing.func_174878_a(gearPos); cells.add(new VehicleStructure.Cell(gearPos, gear.func_176223_P(), landing.func_189515_b(new NBTTagCompound())));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        try { craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 1)); VehicleCollisionCacheRuntimeChecks.run(craft); VehicleCanopyColdCacheRuntimeChecks.run(craft); }
        finally { craft.func_70106_y(); }
    }
    static boolean tick(Minecraft mc) throws Exception {
        // The first tick closes any open screen and turns off one game option before the checks
        // run.
        if (++ticks == 1) { mc.func_147108_a(null); mc.field_71474_y.field_82881_y = false; }
        if (ticks != 80) return false;
        mc.func_71401_C().func_175586_a(() -> { try {
            // Properties are tested in a fixed order: geometry-only wins over cache-only, which
            // wins over saved-stuck-only; with none set, every check runs in sequence.
            WorldServer world = mc.func_71401_C().func_71218_a(0); if (Boolean.getBoolean("evmevel.checkCurrentTaxiGeometryOnly")) SavedTaxiFollowupChecks.currentGeometry(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); else if (Boolean.getBoolean("evmevel.checkVehicleCacheOnly")) sharedCacheChecks(world); else if (Boolean.getBoolean("evmevel.checkSavedStuckTaxiOnly")) SavedStuckTaxiChecks.run(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); else { VehicleCombinedLightChecks.run(world); SavedTaxiFollowupChecks.paintingRollback4(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); SavedTaxiFollowupChecks.painting4(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); SavedStuckTaxiChecks.run(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); SavedTaxiFollowupChecks.run(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); TaxiLandingRuntimeChecks.run(world); TaxiModularRuntimeChecks.run(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); }
            return null;
        } catch (Exception failure) { throw new RuntimeException(failure); }}).get();
        // Focused runs end here without the client-side checks.
        if (Boolean.getBoolean("evmevel.checkCurrentTaxiGeometryOnly") || Boolean.getBoolean("evmevel.checkSavedStuckTaxiOnly") || Boolean.getBoolean("evmevel.checkVehicleCacheOnly")) { System.out.println("[evmevel][reprolab] taxi-landing27 PASS focused-cache-or-saved-support"); return true; }
        VehicleCombinedLightChecks.runClient(mc); TaxiVisibilityClientChecks.run(mc); System.out.println("[evmevel][reprolab] taxi-landing27 PASS"); return true;
    }
}
