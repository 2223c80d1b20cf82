/*
 * Checks that closing an opening canopy on a cold collision cache never reads a missing pose on
 * the tick thread. The cache starts with only the installed pose. run builds three copies of the
 * source vehicle with craft: two fully open and one 0.83 open. It closes two of them with close
 * and sends an authoritative closed-endpoint packet to the third. It then uses failed twice,
 * swapping the cache's pending work for a future that has already failed. Every require call
 * shares the static checks counter, which run resets and prints in its PASS line.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCanopies;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleCollisionCache;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Closing a canopy on a cold collision cache waits asynchronously and never rebuilds collision on the tick thread. */
final class VehicleCanopyColdCacheRuntimeChecks {
    /**
     * Number of passed require calls since run last reset it.
     */
    private static int checks;

    /**
     * Throws on the first false condition, so checks counts only conditions that held.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("cold canopy cache: " + why);
        checks++;
    }

    /**
     * Returns the first tile in the view's tile map that both draws and opens, and throws when no
     * such tile exists.
     */
    private static TileEntityCanopy shell(EntityGroundVehicle craft) {
        for (TileEntity tile : craft.view.tiles.values())
            if (tile instanceof TileEntityCanopy && ((TileEntityCanopy) tile).draws()
                    && ((TileEntityCanopy) tile).opening()) return (TileEntityCanopy) tile;
        throw new IllegalStateException("cold fixture lacks opening canopy");
    }

    /** Copies the source vehicle into a fresh entity whose opening canopies hold the given open pose. */
    private static EntityGroundVehicle craft(EntityGroundVehicle source, float progress) {
        // A view over the source's world and structure, so the tiles read below are built from the
        // source's saved cell data.
        VehicleWorld view = new VehicleWorld(source.field_70170_p, source.structure);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : source.structure.cells) {
            TileEntity tile = view.func_175625_s(cell.pos);
            // Sets previous and progress to the same value so there is no interpolation gap, and
            // targets open so the canopy rests at the given pose.
            if (tile instanceof TileEntityCanopy && ((TileEntityCanopy) tile).draws() && ((TileEntityCanopy) tile).opening()) {
                TileEntityCanopy canopy = (TileEntityCanopy) tile;
                canopy.previous = canopy.progress = progress; canopy.targetOpen = true;
            }
            // Cells without a tile keep their stored data, while tiles are written back out so the
            // edited pose reaches the copy.
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state, tile == null ? cell.tileData()
                    : tile.func_189515_b(new NBTTagCompound())));
        }
        EntityGroundVehicle result = new EntityGroundVehicle(source.field_70170_p);
        result.install(new VehicleStructure(cells, source.structure.seat, source.structure.facing,
                source.structure.gearCount));
        result.func_70107_b(1000, 200, -1000);
        return result;
    }

    /**
     * Rebuilds collision directly from the current view and requires the cached result to match it
     * box for box, in order, along with the bounds.
     */
    private static void exact(EntityGroundVehicle craft, String context) {
        VehicleCollision fresh = new VehicleCollision(craft.view);
        require(craft.collision.boxes.equals(fresh.boxes), context + " exact ordered physical boxes");
        require(craft.collision.bounds.equals(fresh.bounds), context + " exact bounds");
    }

    /** Closing starts from the visual pose without waiting, then applies every ready exact step. */
    private static void close(EntityGroundVehicle craft) throws Exception {
        // Retargeting to closed starts the motion, but with a cold cache the first tick must not
        // move the canopy.
        TileEntityCanopy tile = shell(craft); tile.targetOpen = false;
        long misses = craft.collisionCache.misses();
        // The boxes list reference is kept so the check below can compare identity (==), not just
        // equal contents.
        float initial = tile.progress; List<?> initialBoxes = craft.collision.boxes;
        VehicleCanopies.tick(craft);
        require(tile.progress == initial && tile.previous == initial,
                "first cold frame holds current visual pose");
        require(craft.collision.boxes == initialBoxes,
                "first cold frame retains exact current collision object");
        require(craft.collisionCache.misses() == misses,
                "first frame does not synchronously collect a missing pose");
        // Polls every 2 ms until the canopy closes or a 12-second wall-clock deadline passes.
        long deadline = System.nanoTime() + 12_000_000_000L;
        int steps = 0;
        while (tile.progress > 0 && System.nanoTime() < deadline) {
            float before = tile.progress; Thread.sleep(2);
            // The cache's own tick runs after the canopy tick in each round.
            VehicleCanopies.tick(craft); craft.collisionCache.tick(craft.view);
            if (tile.progress != before) {
                // Each visible change must be exactly one 1/16 step, clamped at 0; from 0.83,
                // thirteen steps reach 0.0175 and the fourteenth clamps to 0.
                require(tile.progress == Math.max(0, before - 1F / 16F),
                        "cold motion advances exactly one unchanged speed step");
                exact(craft, "cold closing step=" + ++steps);
            }
        }
        // The loop can also end at the deadline, so the cache's failure is included in the
        // message.
        require(tile.progress == 0,
                "cold closure finishes bounded, failure=" + craft.collisionCache.failure());
        require(craft.collisionCache.misses() == misses,
                "all cold closing steps use prepared exact geometry");
        // A positive wait count shows the asynchronous path was actually taken rather than the
        // pose being served at once.
        require(craft.collisionCache.waits() > 0 && craft.collisionCache.fallbacks() == 0,
                "cold closure genuinely waits asynchronously without fallback");
    }

    /**
     * Closes a fully open copy until work is scheduled, then uses reflection to replace the
     * cache's private pending future with one that has already failed with marker. The next tick
     * must keep the canopy at 1 with no miss or fallback, and collision must still match a direct
     * rebuild.
     */
    private static void failed(EntityGroundVehicle source, RuntimeException marker) throws Exception {
        EntityGroundVehicle craft = craft(source, 1);
        try {
            TileEntityCanopy tile = shell(craft); tile.targetOpen = false;
            VehicleCanopies.tick(craft);
            // Relies on VehicleCollisionCache having a field named pending that holds a Future.
            Field field = VehicleCollisionCache.class.getDeclaredField("pending");
            field.setAccessible(true);
            Future<?> original = (Future<?>) field.get(craft.collisionCache);
            require(original != null, "cold step schedules actual pure geometry work");
            // cancel(false) does not interrupt work that is already running.
            original.cancel(false);
            // Running the task once leaves it completed with marker as its failure, so getting its
            // result throws an ExecutionException wrapping marker.
            FutureTask<Object> failure = new FutureTask<Object>(() -> { throw marker; });
            failure.run(); field.set(craft.collisionCache, failure);
            long misses = craft.collisionCache.misses();
            VehicleCanopies.tick(craft);
            require(tile.progress == 1F, "failed preparation retains the last exact pose");
            require(craft.collisionCache.misses() == misses && craft.collisionCache.fallbacks() == 0,
                    "failure never rebuilds collision on the tick thread");
            exact(craft, "failure " + marker.getClass().getSimpleName());
        } finally { craft.func_70106_y(); }
    }

    static void run(EntityGroundVehicle source) throws Exception {
        // Resets the shared counter so the printed count covers only this run.
        checks = 0;
        EntityGroundVehicle cold = craft(source, 1);
        EntityGroundVehicle fractional = craft(source, 0.83F);
        EntityGroundVehicle packet = craft(source, 1);
        try {
            // Before any closing, the cache must hold just the installed baseline entry.
            require(cold.collisionCache.entries() == 1,
                    "install stores only current baseline before immediate closure");
            close(cold);
            close(fractional);
            TileEntityCanopy tile = shell(packet); BlockPos pos = tile.func_174877_v();
            long misses = packet.collisionCache.misses();
            // The packet is 13 bytes: the tile's packed position as a long (8), a zero byte (1)
            // and a zero float (4). After acceptance the target becomes closed while progress
            // stays at 1.
            require(VehicleCanopies.apply(packet, ByteBuffer.allocate(13).putLong(pos.func_177986_g())
                    .put((byte) 0).putFloat(0F).array()),
                    "cold authoritative endpoint packet accepted");
            require(tile.progress == 1F && !tile.targetOpen,
                    "cold correction retains old exact pose while updating target");
            // Same 2 ms polling as close, with a 6-second deadline.
            long deadline = System.nanoTime() + 6_000_000_000L;
            while (tile.progress > 0 && System.nanoTime() < deadline) {
                Thread.sleep(2); VehicleCanopies.tick(packet); packet.collisionCache.tick(packet.view);
            }
            require(tile.progress == 0 && packet.collisionCache.misses() == misses,
                    "authoritative cold endpoint also avoids synchronous subdivision");
            exact(packet, "authoritative endpoint");
            // Covers two failure kinds: a general exception from the worker and a rejected
            // submission.
            failed(source, new IllegalStateException("expected isolated worker failure"));
            failed(source, new RejectedExecutionException("expected rejected preparation"));
            // Reached only after every require has passed.
            System.out.println("[evmevel][reprolab] vehicle-canopy-cold-cache PASS checks=" + checks
                    + " immediate-close no-prewarm-wait noncanonical-progress exact-physical-pose 1/16-speed authoritative-endpoint failed-and-rejected-worker holds-exact-pose no-synchronous-fallback");
        } finally { cold.func_70106_y(); fractional.func_70106_y(); packet.func_70106_y(); }
    }
}
