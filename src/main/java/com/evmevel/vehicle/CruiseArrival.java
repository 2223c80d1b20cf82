/*
 * Prepares the chunk columns around and ahead of a moving vehicle on the server, then makes sure
 * its player riders watch the columns under and near it. Each call to ready re-plans from the
 * pose, hull and motion. It then requests the planned columns nearest first, within a budget
 * shared by every arrival in the same world for the same tick, and adds player-map watches for
 * each player rider on the footprint columns. plan keeps the requested set, the in-flight reading
 * set and the per-player added watches in step with each new plan, retiring columns and releasing
 * watches that fall out of it. close releases every watch still in added and retires every
 * requested column.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.server.management.PlayerChunkMapEntry;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Incrementally loads the chunks ahead of a cruising vehicle and grants its riders the
 * player watches they need there, within a shared per-tick budget.
 */
final class CruiseArrival {
    /**
     * Caps the load or generate requests granted per world per tick, counted across every arrival
     * in that world.
     */
    private static final int CHUNKS_PER_TICK = 4;
    private static final int NEW_WATCHES_PER_TICK = 2;
    private static final long LOAD_BUDGET_NANOS = 4_000_000L;
    /**
     * Keyed weakly by world, so a budget does not keep an unloaded world reachable.
     */
    private static final Map<WorldServer, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Resolved once when the class loads, by either of the two given method names, and invoked in
     * watch to create a missing watch entry.
     */
    private static final Method WATCH_ENTRY = ReflectionHelper.findMethod(PlayerChunkMap.class,
            "getOrCreateEntry", "func_187302_c", new Class[]{int.class, int.class});

    /**
     * left, right, back, front, leadX, leadZ and corridor hold the inputs of the last plan, so
     * plan can return early when they repeat.
     */
    private int left;
    private int right;
    private int back;
    private int front;
    private int leadX;
    private int leadZ;
    private int corridor;
    /**
     * Columns this arrival asked the provider to load or generate; each is retired once it leaves
     * the plan or on close.
     */
    private final Set<ChunkPos> requested = new HashSet<>();
    /**
     * Columns with an asynchronous load still in flight, skipped so the same column is not
     * requested twice.
     */
    private final Set<ChunkPos> reading = new HashSet<>();
    private final WorldServer world;
    private final PlayerChunkMap watches;
    /**
     * Columns whose watches riders need; always a subset of prepare.
     */
    private final List<ChunkPos> footprint = new ArrayList<>();
    /**
     * Columns to have in memory: the footprint plus a one-column border, sorted nearest first.
     */
    private final List<ChunkPos> prepare = new ArrayList<>();
    /**
     * Identity-keyed record of only the watches this arrival itself added per player, so release
     * never touches watches it did not create.
     */
    private final Map<EntityPlayerMP, List<PlayerChunkMapEntry>> added =
            new IdentityHashMap<>();

    CruiseArrival(WorldServer world) {
        this.world = world;
        watches = world.func_184164_w();
    }

    /** Recomputes the watched footprint and load set; an unchanged plan is kept as is. */
    private void plan(VehiclePose pose, AxisAlignedBB hull, double dx, double dz, int lead) {
        int cx = section(pose.x);
        int cz = section(pose.z);
        // Hull bounds in chunk columns, widened so the box always covers at least the 3x3 around
        // the vehicle's own column.
        int minX = Math.min(cx - 1, section(hull.field_72340_a));
        int maxX = Math.max(cx + 1, section(hull.field_72336_d));
        int minZ = Math.min(cz - 1, section(hull.field_72339_c));
        int maxZ = Math.max(cz + 1, section(hull.field_72334_f));
        double speed = Math.hypot(dx, dz);
        // Direction of travel scaled to two columns; with dx=0.3, dz=0.4 the speed is 0.5, giving
        // aheadX=round(1.2)=1 and aheadZ=round(1.6)=2, and both are 0 when nearly stationary.
        int aheadX = speed < 0.01D ? 0 : (int) Math.round(2.0D * dx / speed);
        int aheadZ = speed < 0.01D ? 0 : (int) Math.round(2.0D * dz / speed);
        // End of the corridor, lead columns along the direction; with the same motion and lead=8
        // this is round(4.8)=5, round(6.4)=6.
        int corridorX = lead <= 2 || speed < 0.01D ? 0 : (int) Math.round(lead * dx / speed);
        int corridorZ = lead <= 2 || speed < 0.01D ? 0 : (int) Math.round(lead * dz / speed);
        // Packs both corridor offsets into one int for the unchanged-plan test; it is always 0 for
        // short leads.
        int corridorKey = lead <= 2 ? 0 : corridorX * 4099 + corridorZ;
        // A non-empty prepare is required, so the first call always builds a plan.
        if (!prepare.isEmpty() && left == minX && right == maxX && back == minZ
                && front == maxZ && aheadX == leadX && aheadZ == leadZ
                && corridorKey == corridor) {
            return;
        }
        left = minX;
        right = maxX;
        back = minZ;
        front = maxZ;
        leadX = aheadX;
        leadZ = aheadZ;
        corridor = corridorKey;
        prepare.clear();
        footprint.clear();
        // Long leads watch the hull box plus a 3x3 around each step of the corridor, then load a
        // one-column ring around every watched column; the linked sets drop overlaps while keeping
        // insertion order.
        if (lead > 2) {
            Set<ChunkPos> watched = new LinkedHashSet<>();
            Set<ChunkPos> loaded = new LinkedHashSet<>();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    watched.add(new ChunkPos(x, z));
                }
            }
            for (int step = 1; step <= lead; step++) {
                int px = cx + (int) Math.round(step * dx / speed);
                int pz = cz + (int) Math.round(step * dz / speed);
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        watched.add(new ChunkPos(px + ox, pz + oz));
                    }
                }
            }
            for (ChunkPos column : watched) {
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        loaded.add(new ChunkPos(column.field_77276_a + ox,
                                column.field_77275_b + oz));
                    }
                }
            }
            footprint.addAll(watched);
            prepare.addAll(loaded);
        } else {
            // Short leads stretch the box to include the column two ahead; for cx=0, aheadX=2 and
            // a box of -1..1, the box becomes -1..2, which is the footprint, and prepare spans
            // -2..3.
            minX = Math.min(minX, cx + aheadX);
            maxX = Math.max(maxX, cx + aheadX);
            minZ = Math.min(minZ, cz + aheadZ);
            maxZ = Math.max(maxZ, cz + aheadZ);
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int z = minZ - 1; z <= maxZ + 1; z++) {
                    ChunkPos column = new ChunkPos(x, z);
                    prepare.add(column);
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        footprint.add(column);
                    }
                }
            }
        }
        // Long plans order by distance from the vehicle's column; short plans measure from a point
        // half the lead offset ahead, so columns in the direction of travel come first.
        Comparator<ChunkPos> closestFirst = lead > 2
                ? Comparator.comparingDouble(c -> Math.pow(c.field_77276_a - cx, 2.0D)
                        + Math.pow(c.field_77275_b - cz, 2.0D))
                : Comparator.comparingDouble(c -> Math.pow(c.field_77276_a - cx
                            - aheadX * 0.5D, 2.0D) + Math.pow(c.field_77275_b - cz
                            - aheadZ * 0.5D, 2.0D));
        prepare.sort(closestFirst);
        footprint.sort(closestFirst);
        // Drops recorded watches that the new footprint no longer covers; release may still leave
        // the player on the entry.
        for (Map.Entry<EntityPlayerMP, List<PlayerChunkMapEntry>> entry : added.entrySet()) {
            entry.getValue().removeIf(watch -> {
                if (footprint.contains(watch.func_187264_a())) {
                    return false;
                }
                release(entry.getKey(), watch);
                return true;
            });
        }
        // Requested columns that left the plan are retired, which unloads them only when no watch
        // entry exists.
        requested.removeIf(column -> {
            if (prepare.contains(column)) {
                return false;
            }
            retire(column);
            return true;
        });
    }

    /**
     * Uses lead 2, which always takes the short-plan branch.
     */
    boolean ready(EntityGroundVehicle craft, VehiclePose pose, AxisAlignedBB hull,
            double dx, double dz) {
        return ready(craft, pose, hull, dx, dz, 2);
    }

    /**
     * Loads the planned chunks within the tick budget and watches the footprint for each
     * player rider seen from its seat; true once all of it is loaded and populated.
     */
    boolean ready(EntityGroundVehicle craft, VehiclePose pose, AxisAlignedBB hull, double dx,
            double dz, int lead) {
        plan(pose, hull, dx, dz, lead);
        Budget budget = budget(world);
        ChunkProviderServer provider = world.func_72863_F();
        // Walks prepare nearest first; a denied budget breaks the loop, so farther columns wait
        // for a later tick.
        for (ChunkPos column : prepare) {
            // Skips columns the provider already returns or whose load is still pending.
            if (provider.func_186026_b(column.field_77276_a,
                    column.field_77275_b) != null || reading.contains(column)) {
                continue;
            }
            if (!budget.take()) {
                break;
            }
            // Columns passing this provider check take the asynchronous load path; the rest are
            // generated synchronously, which the world's budget grants once per tick.
            if (provider.func_191062_e(column.field_77276_a, column.field_77275_b)) {
                reading.add(column);
                // On completion, a column that no longer appears in requested or prepare, as
                // happens after close, is retired at once.
                provider.loadChunk(column.field_77276_a, column.field_77275_b, () -> {
                    reading.remove(column);
                    if (!requested.contains(column) && !prepare.contains(column)) {
                        retire(column);
                    }
                });
            } else {
                if (!budget.generate()) {
                    break;
                }
                provider.func_186025_d(column.field_77276_a, column.field_77275_b);
            }
            // Recorded after either path so plan or close can retire it later.
            requested.add(column);
        }
        boolean ready = true;
        List<Entity> riders = craft.func_184188_bt();
        // Releases the watches of players who are no longer among the riders.
        added.entrySet().removeIf(entry -> {
            if (riders.contains(entry.getKey())) {
                return false;
            }
            release(entry.getKey(), entry.getValue());
            return true;
        });
        // Stays not ready while any footprint column is absent or fails the chunk check; such
        // columns add no watches this tick.
        for (ChunkPos column : footprint) {
            Chunk chunk = world.func_72863_F().func_186026_b(column.field_77276_a,
                    column.field_77275_b);
            if (chunk == null) {
                ready = false;
                continue;
            }
            if (!chunk.func_177419_t()) {
                ready = false;
                continue;
            }
            for (Entity rider : riders) {
                if (!(rider instanceof EntityPlayerMP)) {
                    continue;
                }
                EntityPlayerMP player = (EntityPlayerMP) rider;
                // Skips a player that fails any of these checks, including being in a different
                // world from this arrival.
                if (player.field_70128_L || player.field_70170_p != world
                        || player.field_71135_a == null) {
                    continue;
                }
                Vec3d seat = craft.seatPosition(pose, player);
                // Columns beyond view distance of the player's seat, and those the map already
                // reports the player watching, need no new watch.
                if (!withinView(column, seat.field_72450_a, seat.field_72449_c)
                        || watches.func_72694_a(player, column.field_77276_a,
                        column.field_77275_b)) {
                    continue;
                }
                PlayerChunkMapEntry watch = watches.func_187301_b(column.field_77276_a,
                        column.field_77275_b);
                // Creating an entry or joining an existing one costs one unit of the world's
                // per-tick watch quota; when denied, readiness waits for a later tick.
                if ((watch == null || !watch.func_187275_d(player)) && !budget.addWatch()) {
                    ready = false;
                    continue;
                }
                if (watch == null) {
                    watch = watch(watches, column);
                }
                // Only watches this arrival added are recorded, so release later leaves others
                // alone.
                if (!watch.func_187275_d(player)) {
                    watch.func_187276_a(player);
                    added.computeIfAbsent(player, ignored -> new ArrayList<>()).add(watch);
                }
                // A watch that fails this entry check also keeps the vehicle not ready.
                if (!watch.func_187272_b()) {
                    ready = false;
                }
            }
        }
        return ready;
    }

    /**
     * Counts columns that are only planned as well as those already requested.
     */
    boolean requested(ChunkPos column) {
        return requested.contains(column) || prepare.contains(column);
    }

    /**
     * Pending loads are left in reading; their callbacks retire the columns, because requested and
     * prepare are empty by then.
     */
    void close() {
        for (Map.Entry<EntityPlayerMP, List<PlayerChunkMapEntry>> entry : added.entrySet()) {
            release(entry.getKey(), entry.getValue());
        }
        added.clear();
        prepare.clear();
        for (ChunkPos column : requested) {
            retire(column);
        }
        requested.clear();
    }

    /** Queues the chunk for unloading only when no player watch entry exists for it. */
    private void retire(ChunkPos column) {
        // Columns still backed by a watch entry stay loaded.
        if (watches.func_187301_b(column.field_77276_a, column.field_77275_b) == null) {
            Chunk chunk = world.func_72863_F().func_186026_b(column.field_77276_a,
                    column.field_77275_b);
            if (chunk != null) {
                world.func_72863_F().func_189549_a(chunk);
            }
        }
    }

    private void release(EntityPlayerMP player, List<PlayerChunkMapEntry> entries) {
        for (PlayerChunkMapEntry watch : entries) {
            release(player, watch);
        }
    }

    /** Preserves a watch for a player whose own view still includes it. */
    private void release(EntityPlayerMP player, PlayerChunkMapEntry watch) {
        ChunkPos column = watch.func_187264_a();
        // Does nothing when the map's current entry for the column is a different object from this
        // watch.
        if (watches.func_187301_b(column.field_77276_a, column.field_77275_b) != watch) {
            return;
        }
        // Keeps the watch while the player is in this world, passes the flag check and still has
        // the column within view of its recorded X/Z.
        if (!player.field_70128_L && player.field_70170_p == world
                && withinView(column, player.field_71131_d, player.field_71132_e)) {
            return;
        }
        watch.func_187277_b(player);
    }

    /** Checks whether the column lies within the server's view distance of the given X/Z. */
    private boolean withinView(ChunkPos column, double x, double z) {
        // Square test in columns: with radius 10 and x=170, the player's column is 170>>4=10, so
        // columns 0 through 20 pass on that axis.
        int radius = world.func_73046_m().func_184103_al().func_72395_o();
        return Math.abs(column.field_77276_a - ((int) x >> 4)) <= radius
                && Math.abs(column.field_77275_b - ((int) z >> 4)) <= radius;
    }

    private static Budget budget(WorldServer world) {
        // Counters reset on the first call in each world tick, so every arrival in the world
        // shares one quota per tick.
        Budget budget = BUDGETS.computeIfAbsent(world, ignored -> new Budget());
        budget.reset(world.func_82737_E());
        return budget;
    }

    /** Shares one watch quota across all arrivals in a world for the current server tick. */
    static boolean takeWatch(WorldServer world) {
        return budget(world).addWatch();
    }

    static PlayerChunkMapEntry watch(PlayerChunkMap watches, ChunkPos column) {
        try {
            return (PlayerChunkMapEntry) WATCH_ENTRY.invoke(watches,
                    column.field_77276_a, column.field_77275_b);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot prepare the flight arrival watch", failure);
        }
    }

    /**
     * Floors before shifting, so -0.5 maps to column -1 rather than 0.
     */
    private static int section(double coordinate) {
        return MathHelper.func_76128_c(coordinate) >> 4;
    }

    /**
     * Per-world, per-tick quotas: chunk requests, new watches and a single synchronous generation.
     */
    private static final class Budget {
        private long tick = Long.MIN_VALUE;
        private long started;
        private int used;
        private int newWatches;
        private boolean generated;

        boolean addWatch() {
            if (newWatches >= NEW_WATCHES_PER_TICK) {
                return false;
            }
            newWatches++;
            return true;
        }

        boolean generate() {
            if (generated) {
                return false;
            }
            generated = true;
            return true;
        }

        void reset(long now) {
            if (tick == now) {
                return;
            }
            tick = now;
            // The time budget is measured from the first budget lookup in the tick.
            started = System.nanoTime();
            used = 0;
            newWatches = 0;
            generated = false;
        }

        boolean take() {
            // The first request in a tick is always granted; later ones stop at four, or once 4 ms
            // have passed since the reset.
            if (used >= CHUNKS_PER_TICK
                    || (used > 0 && System.nanoTime() - started >= LOAD_BUDGET_NANOS)) {
                return false;
            }
            used++;
            return true;
        }
    }
}
