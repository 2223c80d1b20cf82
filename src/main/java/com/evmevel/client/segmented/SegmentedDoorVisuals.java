/*
 * Computes client-side open fractions for segmented door tiles so that every column of one door
 * motion animates from one shared state. A render-tick handler samples a clock into a frame time.
 * sample finds a per-column record, keyed by placement, position and tile identity, which points
 * at a State keyed by the door's anchor and motion. Both maps are held per physical world, are
 * capped at 1024 entries in least-recently-used order, and are dropped when that world unloads.
 */
package com.evmevel.client.segmented;

import com.evmevel.animation.VisualClock;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-only motion cache for segmented doors, shared by all columns of one motion. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
@SideOnly(Side.CLIENT)
public final class SegmentedDoorVisuals {
    /**
     * Sampled once per render frame into frame, so every door drawn in that frame reads the same
     * time.
     */
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Column records, weakly keyed by the outermost non-vehicle world so that doors carried on
     * vehicles share their host world's lifetime.
     */
    private static final Map<World, LinkedHashMap<List<?>, Column>> WORLDS = new WeakHashMap<>();
    /**
     * Shared motions, keyed by the value from key(), so that columns of one door resolve to the
     * same State object.
     */
    private static final Map<World, LinkedHashMap<Object, State>> MOTIONS = new WeakHashMap<>();
    /**
     * When set, pose bypasses the shared cache and uses the tile's own pose.
     */
    public static boolean authored;
    private static double frame;

    /**
     * sequence is the last tile sequence applied to this column; a tile with a higher sequence
     * makes sample pick a new motion.
     */
    private static final class Column {
        long sequence;
        State motion;
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Sampling only at the START phase fixes frame before any door is rendered in that frame.
        if (event.phase == TickEvent.Phase.START)
            frame = CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x().func_147113_T());
    }

    private static final class State {
        boolean target;
        double from;
        double started;
        double duration;
        double pose(double now) {
            // Clamping t to 0..1 holds the pose at from before the start and at the target after
            // the end; duration is at least 1 wherever it is set here, so the division is finite.
            double t = Math.max(0, Math.min(1, (now - started) / duration));
            return from + ((target ? 1 : 0) - from) * t;
        }
    }

    public static double pose(SegmentedDoorTile tile, float partial) {
        // Returns 0 while the tile waits for its chunk, then prefers the authored pose, then the
        // shared motion at the current frame time.
        return tile.clientAwaitingChunk ? 0.0 : authored ? tile.pose(partial) : sample(tile, frame);
    }

    /**
     * Unwraps nested vehicle worlds through parent until it reaches a world that is not a
     * VehicleWorld.
     */
    private static World physical(SegmentedDoorTile tile) {
        World world = tile.func_145831_w();
        while (world instanceof VehicleWorld) world = ((VehicleWorld)world).parent;
        return world;
    }

    /**
     * Non-vehicle doors share placement 0; a vehicle door uses its craft's func_110124_au value,
     * or the view's identity hash when there is no craft.
     */
    private static Object placement(SegmentedDoorTile tile) {
        World view = tile.func_145831_w();
        if (!(view instanceof VehicleWorld))
            return 0;
        VehicleWorld carried = (VehicleWorld)view;
        return carried.craft == null ? System.identityHashCode(view) : carried.craft.func_110124_au();
    }

    /**
     * Arrays.asList lists compare by their contents, so equal placement, position and identity
     * find the same column.
     */
    private static List<?> columnKey(SegmentedDoorTile tile) { return Arrays.asList(placement(tile), tile.func_174877_v(), tile.identity); }

    private static Object key(SegmentedDoorTile tile) {
        // Steps back column cells along the rotated facing, so every column of one door resolves
        // to the same anchor.
        BlockPos anchor = tile.func_174877_v().func_177967_a(tile.facing().func_176746_e(), -tile.column);
        Object placement = placement(tile);
        // Without a motionIdentity, columns share a motion only when their start, target and
        // duration all match.
        return tile.motionIdentity != null ? Arrays.asList(placement, anchor, tile.motionIdentity)
            : Arrays.asList(placement, anchor, tile.started, tile.targetOpen, tile.duration);
    }

    /**
     * Checks for a shared motion before sample can create one, so a motion already used by other
     * columns is never restarted here.
     */
    public static void resume(SegmentedDoorTile tile) {
        Map<Object, State> motions = MOTIONS.get(physical(tile));
        boolean shared = motions != null && motions.containsKey(key(tile));
        sample(tile, frame);
        if (shared) return;
        // sample has just ensured this column exists, so neither lookup returns null.
        State state = WORLDS.get(physical(tile)).get(columnKey(tile)).motion;
        state.from = 0;
        state.started = frame;
        state.target = tile.targetOpen;
        // The full span restarts from closed, e.g. height 4 at 5 ticks per section gives 20, at
        // least 1.
        state.duration = Math.max(1, (tile.settings.direction < 2 ? tile.height : tile.columns)
            * tile.ticksPerSection);
    }

    public static double sample(SegmentedDoorTile tile, double now) {
        World world = physical(tile);
        LinkedHashMap<List<?>, Column> columns = WORLDS.computeIfAbsent(world,
            w -> new LinkedHashMap<>(32, 0.75f, true));
        List<?> columnKey = columnKey(tile);
        Column column = columns.get(columnKey);
        if (column == null || tile.sequence > column.sequence) {
            LinkedHashMap<Object, State> motions = MOTIONS.computeIfAbsent(world,
                w -> new LinkedHashMap<>(32, 0.75f, true));
            Object key = key(tile);
            State state = motions.get(key);
            if (state == null) {
                state = new State();
                // Starting from the old motion's current pose avoids a jump when a new sequence
                // arrives mid-travel.
                state.from = column == null ? tile.pose(0) : column.motion.pose(now);
                state.started = now;
                state.target = tile.targetOpen;
                // Duration scales with the distance left, e.g. height 4, 5 ticks per section, from
                // 0.25 to open: 20 × 0.75 = 15.
                state.duration = Math.max(1, (tile.settings.direction < 2 ? tile.height : tile.columns)
                    * tile.ticksPerSection * Math.abs((state.target ? 1 : 0) - state.from));
                motions.put(key, state);
                if (motions.size() > 1024) motions.remove(motions.keySet().iterator().next());
            }
            if (column == null) {
                column = new Column();
                columns.put(columnKey, column);
                if (columns.size() > 1024) columns.remove(columns.keySet().iterator().next());
            }
            column.sequence = tile.sequence;
            column.motion = state;
        }
        return column.motion.pose(now);
    }

    @SubscribeEvent public static void unload(WorldEvent.Unload event) {
        // Runs only for worlds with field_72995_K set, and the removal is deferred through
        // func_152344_a into a scheduled task.
        if (event.getWorld().field_72995_K) Minecraft.func_71410_x().func_152344_a(() -> {
            WORLDS.remove(event.getWorld());
            MOTIONS.remove(event.getWorld());
        });
    }

    private SegmentedDoorVisuals() {}
}
