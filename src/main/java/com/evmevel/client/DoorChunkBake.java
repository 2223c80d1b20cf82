/*
 * Decides, for each door draw, whether the door's geometry is already baked into the world chunk
 * so the per-frame door renderer can skip it. covered is called with the door's live state and
 * animation progress. For a door resting fully open or fully closed it captures quads into a
 * DoorChunkState on the tile and records the tile in PREPARED. On later draws it returns true once
 * that state holds a mesh and reports settled. A client tick sweep drops states that no longer
 * match their block. The static counters and REASONS feed diagnostics().
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.DoorChunkState;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class DoorChunkBake {
    /** Runtime switch; the JVM property turns it off at launch. */
    private static volatile boolean enabled = !Boolean.getBoolean("evmevel.doorChunkBakeOff");
    /**
     * The sweep runs on every tenth END-phase client tick, so roughly twice a second at 20 ticks
     * per second.
     */
    private static final int SWEEP_TICKS = 10;
    static void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            for (TileEntitySpaceDoor tile : new ArrayList<>(PREPARED)) tile.dropChunkState();
            PREPARED.clear();
        }
    }
    public static void clear() {
        PREPARED.forEach(TileEntitySpaceDoor::dropChunkState);
        PREPARED.clear();
    }
    /** Doors that currently hold a prepared chunk state. */
    private static final java.util.Set<TileEntitySpaceDoor> PREPARED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private static int ticks;
    /**
     * Running totals that only grow; they are read by diagnostics() and never reset in this class.
     */
    static long prepared, skipped, ineligible, returned, uncontained;
    private static final java.util.Map<net.minecraft.util.math.BlockPos, String> REASONS = new java.util.HashMap<>();
    /**
     * Groups the sampled reasons by text in sorted order, so two doors stuck at "progress 0.5"
     * show as {progress 0.5=2}.
     */
    static String diagnostics() {
        java.util.Map<String, Integer> counts = new java.util.TreeMap<>();
        for (String r : REASONS.values()) counts.merge(String.valueOf(r), 1, Integer::sum);
        return "door-chunk prepared=" + prepared + " uncontained=" + uncontained + " skippedDraws=" + skipped
                + " ineligibleDraws=" + ineligible + " returned=" + returned + " tracked=" + PREPARED.size()
                + " sampleReasons=" + counts;
    }

    static boolean covered(TileEntitySpaceDoor tile, net.minecraft.block.state.IBlockState actual, float progress) {
        // Any early false here means the caller draws the door itself; only the two exact tile
        // classes qualify, and subclasses do not.
        if (!enabled || tile.func_145831_w() != Minecraft.func_71410_x().field_71441_e
                || (tile.getClass() != TileEntitySpaceDoor.class
                && tile.getClass() != com.evmevel.tiles.TileEntityLargeProgrammableDoor.class)) return false;
        final boolean open = actual.func_177229_b(com.evmevel.blocks.BlockVandorDoor.OPEN);
        DoorChunkState prepared = tile.chunkState;
        // Only doors resting fully open or fully closed are baked into the chunk.
        if (progress != (open ? 1f : 0f)
                || !OpaqueDoorBatch.chunkEligible(tile)) {
            ineligible++;
            if (SceneProfile.enabled() && (REASONS.size() < 64 || REASONS.containsKey(tile.func_174877_v())))
                REASONS.put(tile.func_174877_v().func_185334_h(),
                        progress != (open ? 1f : 0f) ? "progress " + progress : OpaqueDoorBatch.chunkReason(tile));
            tile.dropChunkState();
            return false;
        }
        int panel = BlockConfigurableSpaceDoor.panelSide(
                tile.func_145831_w(), tile.func_174877_v(), actual).ordinal();
        // A state is rebuilt when none exists, when it no longer matches the actual block state,
        // or when the panel side ordinal changed.
        if (prepared == null || !prepared.matches(actual)
                || prepared.panelSide != panel) {
            final List<BakedQuad> quads = capture(tile, actual, open);
            List<BakedQuad> glass = null;
            // Large doors do not bake their glass into the chunk.
            boolean large = tile instanceof com.evmevel.tiles.TileEntityLargeProgrammableDoor;
            // Glass is only captured alongside successfully captured opaque quads, and only for
            // non-large doors with non-opaque glass.
            if (quads != null && !large && tile.hasGlass()
                    && !tile.opaqueGlass()) {
                java.util.List<int[]> records = new java.util.ArrayList<>();
                if (OpaqueDoorBatch.drawGlass(tile, actual, open ? 1f : 0f,
                        vertices -> records.add(vertices.clone()))) {
                    int total = 0;
                    for (int[] r : records) total += r.length;
                    int[] all = new int[total];
                    int at = 0;
                    for (int[] r : records) { System.arraycopy(r, 0, all, at, r.length); at += r.length; }
                    // Glass outside the door's block is discarded, while the opaque mesh is still
                    // kept.
                    if (ChunkQuads.contained(all, tile.func_174877_v()))
                        glass = ChunkQuads.fromRecords(all);
                }
            }
            tile.chunkState = new DoorChunkState(actual, panel, quads,
                    quads == null ? null : glass);
            // A null quad list means the geometry did not fit the block, so the tile is not
            // tracked and counts as uncontained.
            if (quads != null) {
                PREPARED.add(tile);
                DoorChunkBake.prepared++;
            }
            else uncontained++;
            if (quads != null) SceneChunkUploads.published(tile.func_174877_v(), tile.chunkState::uploaded);
            else if (prepared != null) tile.func_145831_w().func_175704_b(tile.func_174877_v(), tile.func_174877_v());
            // The frame that builds or rebuilds a state still draws the door normally; skipping
            // only starts on a later call.
            return false;
        }
        if (prepared.mesh != null && prepared.settled()) {
            skipped++;
            return true;
        }
        return false;
    }

    /**
     * Renders every part of the door at progress 0 or 1 and joins the vertex records into one int
     * array. It returns null when those vertices are not contained in the door's block position.
     */
    private static java.util.List<BakedQuad> capture(
            TileEntitySpaceDoor tile, net.minecraft.block.state.IBlockState actual, boolean open) {
        java.util.List<int[]> records = new java.util.ArrayList<>();
        OpaqueDoorBatch.drawAll(tile, actual, open ? 1f : 0f,
                vertices -> records.add(vertices.clone()));
        int total = 0;
        for (int[] r : records) total += r.length;
        int[] all = new int[total];
        int at = 0;
        for (int[] r : records) { System.arraycopy(r, 0, all, at, r.length); at += r.length; }
        return ChunkQuads.contained(all, tile.func_174877_v())
                ? ChunkQuads.fromRecords(all) : null;
    }
    /** Periodically drops prepared chunk states that no longer match their door. */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // The tick counter only advances on END phases, and the sweep is skipped entirely while
        // nothing is tracked.
        if (event.phase != TickEvent.Phase.END || ++ticks % SWEEP_TICKS != 0 || PREPARED.isEmpty()) return;
        World world = Minecraft.func_71410_x().field_71441_e;
        Iterator<TileEntitySpaceDoor> it = PREPARED.iterator();
        while (it.hasNext()) {
            TileEntitySpaceDoor tile = it.next();
            DoorChunkState prepared = tile.chunkState;
            // A tile whose state is already gone, that has become invalid, or that belongs to
            // another world is untracked without touching its state.
            if (prepared == null || tile.func_145837_r() || tile.func_145831_w() != world) { it.remove(); continue; }
            // Unloaded positions stay tracked so the door can be checked again when it loads.
            if (!world.func_175667_e(tile.func_174877_v())) continue; // unloaded, not retired
            IBlockState state = world.func_180495_p(tile.func_174877_v());
            if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor)) {
                tile.dropChunkState();
                it.remove();
                continue;
            }
            IBlockState actual = state.func_177230_c().func_176221_a(state, world, tile.func_174877_v());
            // The same three tests as covered: the state still matches, the door is still
            // eligible, and the panel side is unchanged; otherwise the state is dropped and
            // counted as returned.
            if (!prepared.matches(actual) || !OpaqueDoorBatch.chunkEligible(tile)
                    || BlockConfigurableSpaceDoor.panelSide(world, tile.func_174877_v(), actual).ordinal() != prepared.panelSide) {
                returned++;
                tile.dropChunkState();
                it.remove();
            }
        }
    }

    private DoorChunkBake() {}
}
