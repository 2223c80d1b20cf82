/*
 * Parks every live saved vehicle in one server task, then checks the parked result in a second
 * task. The first task starts at 40 ticks: it runs private parking validation and the real
 * transfer for each vehicle, and records where ramp controllers land. The second task starts at
 * 160 ticks: it checks that each recorded controller is installed, has no error and still owns its
 * sections, and that no parking journal is pending. tick never blocks, but polls the Future in
 * pending, and returns true only once the second task has finished.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Parks every saved vehicle through the full parking validation and the real transfer, then
 * checks ramp ownership and the parking journal. World changes run on the server thread.
 */
final class ExistingVehicleParkingChecks {
    /**
     * Holds at most one submitted server task; get() on it rethrows any failure inside the task.
     */
    private static Future<?> pending;
    /**
     * Filled by the first task with world positions of ramp controllers and read by the second.
     */
    private static final List<BlockPos> controllers = new ArrayList<>();
    private static boolean started;
    private static boolean finished;

    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("existing vehicle parking: " + text);
    }

    /**
     * ticks comes from the caller. started and finished ensure each server task is submitted only
     * once.
     */
    static boolean tick(Minecraft mc, int ticks) throws Exception {
        if (!started && ticks >= 40) {
            started = true;
            pending = mc.func_71401_C().func_152344_a(() -> {
                try {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    EntityPlayerMP player = world.func_73046_m()
                            .func_184103_al().func_181057_v().get(0);
                    List<EntityGroundVehicle> vehicles = new ArrayList<>();
                    // Only live vehicles count, and an empty list fails the check.
                    for (Entity entity : world.field_72996_f)
                        if (entity instanceof EntityGroundVehicle && !entity.field_70128_L)
                            vehicles.add((EntityGroundVehicle) entity);
                    require(!vehicles.isEmpty(), "saved vehicle loaded");
                    // validateParking is private and reached by reflection with two false flags. A
                    // failure inside it arrives wrapped in InvocationTargetException and is
                    // wrapped again below.
                    Method validate = VehicleService.class.getDeclaredMethod(
                            "validateParking", EntityPlayerMP.class,
                            EntityGroundVehicle.class, BlockPos.class, boolean.class,
                            boolean.class);
                    validate.setAccessible(true);
                    for (EntityGroundVehicle car : vehicles) {
                        car.stopForParking();
                        require(!car.hover, "saved craft is in Taxi");
                        VehicleRotation.Plan plan = VehicleRotation.plan(car);
                        validate.invoke(null, player, car, plan.origin, false, false);
                        for (VehicleStructure.Cell cell : plan.structure.cells)
                            if (cell.state.func_177230_c() instanceof BlockRampController)
                                controllers.add(plan.origin.func_177971_a(cell.pos));
                        VehicleTransfer.park(world, car, plan.origin, player, false);
                        // A successful park must leave the vehicle entity dead.
                        require(car.field_70128_L, "saved vehicle parked successfully");
                    }
                } catch (Exception failure) {
                    throw new IllegalStateException("saved vehicle parking failed", failure);
                }
            });
        }
        // Returns false while a task is still running; once it is done, get() rethrows its
        // failure, or the poll clears pending.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        // finished is set as soon as the check task is submitted. The pending poll then holds the
        // return value at false until the task completes.
        if (started && !finished && ticks >= 160) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                for (BlockPos pos : controllers) {
                    require(world.func_175625_s(pos) instanceof TileEntityRampController,
                            "parked ramp controller remains installed");
                    TileEntityRampController ramp = (TileEntityRampController) world.func_175625_s(pos);
                    require(!ramp.error, "parked ramp has no recovery error: " + ramp.status);
                    // Every vehicle cell the controller lists must still hold a controlled ramp
                    // that this controller owns.
                    for (BlockPos cell : ramp.vehicleCells())
                        require(world.func_175625_s(cell) instanceof TileEntityControlledRamp
                                && ramp.owns((TileEntityControlledRamp)
                                world.func_175625_s(cell)),
                                "parked ramp section retains owner");
                }
                require(!VehicleTransfer.pending(world), "parking journal retired");
                System.out.println("[evmevel][reprolab] existing-vehicle-parking PASS "
                        + "saved-craft full-parking-validation real-transfer normal-world-ticks "
                        + "ramp-ownership journal-retired");
            });
            finished = true;
            return false;
        }
        return finished && pending == null;
    }
}
