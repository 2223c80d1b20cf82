/*
 * Sets up and checks a crash-recovery test for one painting attached to a vehicle structure.
 * prepare writes the painting's NBT and the controller's packed world position to a fixture file,
 * checkpoints the chunks the structure and painting occupy, and may arm a fault hook; parking arms
 * the hook for the parked point. When the requested point fires, the hook checkpoints only the
 * painting's chunk, writes the process id to a ready marker and blocks forever, leaving the
 * process to be killed there. After restart, verify finishes any pending transfer recovery,
 * reloads the fixture and checks that the painting has exactly one owner.
 */
package com.evmevel.vehicle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.init.Items;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class VehiclePaintingRecoveryChecks {

    /**
     * prepare, the hook and verify all resolve the fixture through this method, so verify reads
     * the same file after a restart.
     */
    private static File file(WorldServer world) {
        return new File(world.func_72860_G().func_75765_b(),
                "painting-fixture.dat");
    }

    static void prepare(WorldServer world, VehicleStructure structure,
            BlockPos origin, EntityPainting painting, String phase) throws Exception {
        NBTTagCompound fixture = new NBTTagCompound();
        fixture.func_74782_a("Painting", painting.func_189511_e(new NBTTagCompound()));
        fixture.func_74772_a("Controller",
                origin.func_177971_a(structure.controller().pos).func_177986_g());
        try (FileOutputStream output = new FileOutputStream(file(world))) {
            DataOutputStream out = new DataOutputStream(output);
            CompressedStreamTools.func_74800_a(fixture, out);
            out.flush();
            // Forcing the bytes to disk lets the fixture survive a hard kill of the process that
            // follows.
            output.getFD().sync();
        }
        // Save every chunk touched by the structure and the painting as the baseline.
        Set<Chunk> baseline = new LinkedHashSet<>();
        for (VehicleStructure.Cell cell : structure.cells) {
            baseline.add(world.func_175726_f(origin.func_177971_a(cell.pos)));
        }
        // The set drops this chunk as a duplicate when a structure cell already lies in it.
        baseline.add(world.func_175726_f(painting.func_180425_c()));
        try (TransferCheckpoint wave =
                new TransferCheckpoint(world, baseline)) {
            // 45_000_000_000 ns is 45 seconds; step is polled every 50 ms until it reports
            // completion.
            long deadline = System.nanoTime() + 45_000_000_000L;
            while (!wave.step()) {
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException("Painting baseline checkpoint timeout");
                }
                Thread.sleep(50L);
            }
        }
        // "assemble" is tested first, so a phase containing both substrings arms the detached
        // point; a phase with neither arms no hook here.
        if (phase.contains("assemble")) {
            barrier(world, phase, "painting-detached");
        } else if (phase.contains("before-journal")) {
            barrier(world, phase, "painting-before-journal");
        }
    }

    static void parking(WorldServer world, String phase) {
        barrier(world, phase, "painting-parked");
    }

    /**
     * Assigning testFault replaces any earlier hook, so only the most recent barrier stays armed;
     * the hook ignores every point name except requested.
     */
    private static void barrier(WorldServer world, String phase, String requested) {
        VehicleTransfer.testFault = point -> {
            if (!requested.equals(point)) {
                return;
            }
            try {
                NBTTagCompound fixture;
                try (DataInputStream in = new DataInputStream(
                        new FileInputStream(file(world)))) {
                    fixture = CompressedStreamTools.func_74794_a(in);
                }
                // Tag type 6 selects a list of doubles; the position comes from the saved fixture,
                // not from the live entity.
                NBTTagList position = fixture.func_74775_l("Painting")
                        .func_150295_c("Pos", 6);
                BlockPos paintingPos = new BlockPos(position.func_150309_d(0),
                        position.func_150309_d(1), position.func_150309_d(2));
                // Save the painting's entity chunk, then stop before the vehicle
                // ownership checkpoint runs.
                try (TransferCheckpoint wave =
                        new TransferCheckpoint(world,
                                Collections.singleton(world.func_175726_f(paintingPos)))) {
                    long deadline = System.nanoTime() + 45_000_000_000L;
                    while (!wave.step()) {
                        if (System.nanoTime() > deadline) {
                            throw new IllegalStateException(
                                    "Painting partial checkpoint timeout");
                        }
                        Thread.sleep(50L);
                    }
                }
                System.out.println("[examplecorp] painting-durable-crash "
                        + phase + " partial entity chunk saved before the vehicle ownership checkpoint");
                File ready = new File(world.func_72860_G().func_75765_b(),
                        "arm-crash-ready.txt");
                try (FileOutputStream out = new FileOutputStream(ready)) {
                    // The runtime name is split at "@" and the first part is kept, which on common
                    // JVMs is the process id.
                    out.write(ManagementFactory.getRuntimeMXBean().getName()
                            .split("@")[0].getBytes(StandardCharsets.US_ASCII));
                    out.getFD().sync();
                }
                // The marker holds the process id; block this thread indefinitely.
                new CountDownLatch(1).await();
            } catch (Exception error) {
                // Any failure, including an interrupted await, is rethrown unchecked so it leaves
                // the hook.
                throw new IllegalStateException(error);
            }
        };
    }

    public static boolean verify(WorldServer world, String phase) throws Exception {
        // Recovery runs before any counting, so the checks see the recovered world.
        if (VehicleTransfer.pending(world)) {
            VehicleTransfer.recover(world);
        }
        NBTTagCompound fixture;
        try (DataInputStream in = new DataInputStream(
                new FileInputStream(file(world)))) {
            fixture = CompressedStreamTools.func_74794_a(in);
        }
        NBTTagCompound painting = fixture.func_74775_l("Painting");
        UUID paintingId = painting.func_186857_a("UUID");
        NBTTagList position = painting.func_150295_c("Pos", 6);
        BlockPos paintingPos = new BlockPos(position.func_150309_d(0),
                position.func_150309_d(1), position.func_150309_d(2));
        // The result is discarded; the call only fetches the painting's chunk before the entity
        // list is scanned, and the same holds for the controller below.
        world.func_175726_f(paintingPos);
        BlockPos controller = BlockPos.func_177969_a(fixture.func_74763_f("Controller"));
        world.func_175726_f(controller);

        int nativeOwners = 0;
        int carried = 0;
        // Dead entities are skipped. A live painting with the saved UUID counts as a native owner
        // and must have both hold flags cleared; every painting entry with that UUID in any
        // vehicle's structure counts as carried.
        for (Entity entity : world.field_72996_f) {
            if (entity.field_70128_L) continue;
            if (entity instanceof EntityPainting
                    && entity.func_110124_au().equals(paintingId)) {
                nativeOwners++;
                if (((EntityPainting) entity).func_190530_aW()
                        || ((EntityPainting) entity).updateBlocked) {
                    throw new IllegalStateException(
                            "Temporary painting hold flags survived recovery");
                }
            }
            if (entity instanceof EntityGroundVehicle
                    && ((EntityGroundVehicle) entity).structure != null) {
                NBTTagList paintings = VehiclePaintings.entries(
                        ((EntityGroundVehicle) entity).structure);
                for (int index = 0; index < paintings.func_74745_c(); index++) {
                    if (paintings.func_150305_b(index).func_186857_a("UUID")
                            .equals(paintingId)) {
                        carried++;
                    }
                }
            }
        }
        boolean parked = phase.contains("park");
        // A parked phase expects native=0, carried=1; every other phase expects native=1,
        // carried=0. Finding native=1 and carried=1, for example, means the painting exists twice
        // and throws.
        if (nativeOwners != (parked ? 0 : 1) || carried != (parked ? 1 : 0)) {
            throw new IllegalStateException("Painting recovery owner mismatch native="
                    + nativeOwners + " carried=" + carried);
        }
        // The check on the controller position must be false for a parked phase and true
        // otherwise, so block state agrees with where the painting ended up.
        if (parked ? !world.func_175623_d(controller) : world.func_175623_d(controller)) {
            throw new IllegalStateException("Painting/block ownership disagrees after recovery");
        }
        // The box is the controller's block grown by 32 in every direction; one matching item
        // anywhere inside fails the check.
        for (EntityItem item : world.func_72872_a(EntityItem.class,
                new AxisAlignedBB(controller).func_186662_g(32.0))) {
            if (item.func_92059_d().func_77973_b() == Items.field_151159_an) {
                throw new IllegalStateException("Painting recovery published a duplicate item drop");
            }
        }
        System.out.println("[examplecorp] arm-durable-recovery PASS " + phase
                + " painting exactly-one-owner native-or-carried partial-entity-chunk cold-restart no-item-duplicates");
        // Every failure throws instead of returning, so callers only ever see true.
        return true;
    }
}
