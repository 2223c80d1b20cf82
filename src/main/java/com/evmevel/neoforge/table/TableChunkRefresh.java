/*
 * Marks client render sections that hold tables for a rebuild after chunks load or unload, so
 * connection changes across chunk borders get redrawn. Chunk events add requests to a shared
 * ordered set under the class lock. Each client tick then drains up to 16 requests on the client
 * thread. For each request it scans the chunk and its four edge neighbours. When more than 4096
 * requests pile up, the queue is dropped and the whole renderer is reset instead.
 */
package com.evmevel.neoforge.table;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class TableChunkRefresh {
    /**
     * Record equality on level and chunk position lets repeated events for one chunk collapse into
     * a single set entry.
     */
    private record Request(ClientLevel level, ChunkPos chunk) {}

    /**
     * Insertion order is kept, so `take()` hands out the oldest request first.
     */
    private static final Set<Request> PENDING = new LinkedHashSet<>();
    private static boolean overflow;

    /**
     * The chunk itself, then x-1, x+1, z-1 and z+1; a change in one chunk can alter connections of
     * tables just across its edges.
     */
    private static final int[][] NEIGHBORS = {
            {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
    };

    /**
     * Shares the class lock with `take()` and `tick()`. Server-side levels are ignored. Once 4096
     * requests are pending, new ones are dropped and `overflow` is raised so the next tick
     * rebuilds everything.
     */
    private static synchronized void queue(ChunkEvent event) {
        if (!TableBindings.enabled()
                || !(event.getLevel() instanceof ClientLevel level)) {
            return;
        }
        if (PENDING.size() < 4_096) {
            PENDING.add(new Request(level, event.getChunk().getPos()));
        } else {
            overflow = true;
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        queue(event);
    }

    @SubscribeEvent
    public static void unloaded(ChunkEvent.Unload event) {
        queue(event);
    }

    /**
     * Removes and returns the oldest request, or null when none is pending.
     */
    private static synchronized Request take() {
        Iterator<Request> it = PENDING.iterator();
        if (!it.hasNext()) {
            return null;
        }
        Request request = it.next();
        it.remove();
        return request;
    }

    /**
     * Counts sections marked dirty; it is only written in `tick()`.
     */
    private static long invalidations;

    public static long invalidations() {
        return invalidations;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Fails fast when called off the client thread, since the renderer and client level are
        // touched below.
        if (!minecraft.isSameThread()) {
            throw new IllegalStateException(
                    "Table chunk refresh requires client thread");
        }
        // With the feature off or no level loaded, pending work and the overflow flag are
        // discarded.
        if (!TableBindings.enabled() || minecraft.level == null) {
            synchronized (TableChunkRefresh.class) {
                PENDING.clear();
                overflow = false;
            }
            return;
        }
        synchronized (TableChunkRefresh.class) {
            // `allChanged()` rebuilds every section, which covers all dropped requests, so the
            // queue is cleared and this tick does nothing more.
            if (overflow) {
                overflow = false;
                PENDING.clear();
                minecraft.levelRenderer.allChanged();
                return;
            }
        }
        // At most 16 requests per tick; 40 pending take three ticks (16, 16, 8).
        for (int i = 0; i < 16; i++) {
            Request request = take();
            if (request == null) {
                return;
            }
            // Requests from a level that is no longer current are dropped.
            if (request.level != minecraft.level) {
                continue;
            }
            for (int[] offset : NEIGHBORS) {
                int x = request.chunk.x + offset[0];
                int z = request.chunk.z + offset[1];
                // Passing false means no chunk is loaded; neighbours that aren't present at full
                // status come back null and are skipped.
                LevelChunk chunk = minecraft.level.getChunkSource()
                        .getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int section = 0; section < sections.length; section++) {
                    // `maybeHas` tests the section palette, so a section may be marked even when
                    // no table is left in it.
                    if (sections[section].maybeHas(
                            state -> state.is(TableBindings.BLOCK))) {
                        minecraft.levelRenderer.setSectionDirty(
                                x,
                                minecraft.level.getSectionYFromSectionIndex(
                                        section),
                                z);
                        // Counts one per section marked, so one request can add up to five chunks'
                        // worth of sections.
                        invalidations++;
                    }
                }
            }
        }
    }

    private TableChunkRefresh() {}
}
