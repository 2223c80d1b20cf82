/*
 * Block entity renderer for ramp parts. For each client level it caches, per block position, the
 * baked draw and the data it came from, and it redraws only when the part's data or its sampled
 * motion changes. Entries sit in an access-ordered map with an estimated byte size, and the least
 * recently used are evicted once a level's total passes the budget. Every cache is dropped when a
 * new bake appears or model baking completes, and a level's cache is removed when that client
 * level unloads.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeRampPartRenderer;
import com.evmevel.neoforge.NativeRampPartVisualClock;
import com.evmevel.neoforge.ramp.NativeRampBeltGeometry;
import com.evmevel.neoforge.ramp.NativeRampGeometry;
import com.evmevel.neoforge.ramp.NativeRampPartData;
import com.evmevel.neoforge.ramp.NativeRampPartEntity;
import com.evmevel.neoforge.ramp.NativeRampPartMaterial;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NativeRampPartBlockRenderer implements BlockEntityRenderer<NativeRampPartEntity> {
    /**
     * 8 MiB, i.e. 8,388,608 estimated bytes per level.
     */
    private static final long BUDGET = 8L * 1024L * 1024L;
    /**
     * Weak keys let a level's cache be collected once the level itself is unreachable.
     */
    private static final Map<Object, WorldCache> WORLDS = new WeakHashMap<>();
    /**
     * The bake the cached draws were made with, compared by identity in render.
     */
    private static NativeRampPartRenderer.Bake generation;

    public NativeRampPartBlockRenderer(BlockEntityRendererProvider.Context context) {}

    private static final class WorldCache {
        /**
         * Access order (the third argument true) moves an entry to the end on each get, so the
         * first entry is the least recently used and is the one trim removes.
         */
        final LinkedHashMap<BlockPos, Presentation> entries = new LinkedHashMap<>(32, .75F, true);
        /**
         * Running estimate: a fixed 256 plus the weight of each entry.
         */
        long bytes = 256L;
    }
    private static final class Presentation {
        final BlockPos pos; final AABB bounds; NativeRampGeometry.Spec spec; Map<BlockPos, NativeRampPartMaterial> choices;
        NativeRampPartRenderer.Materials materials; NativeRampPartRenderer.SourceFaces source;
        NativeRampGeometry.Snapshot geometry; NativeRampBeltGeometry.Snapshot belt; NativeRampPartRenderer.Draw draw;
        /**
         * NaN never compares equal, so a fresh or rebound entry never matches the sampled motion.
         * weight is the size last added to the level total, starting at the 512 base of bytes().
         */
        double pose = Double.NaN, distance = Double.NaN; long bindings; long weight = 512L;
        Presentation(BlockPos pos) { this.pos = pos.immutable(); bounds = new AABB(this.pos); }
        /**
         * Counts the belt snapshot when there is one instead of the plain geometry, because in
         * belt mode the geometry is taken from the belt.
         */
        long bytes() { return 512L + bindings + (belt == null ? geometry == null ? 0L : geometry.retainedBytes()
                : belt.retainedBytes()) + (draw == null ? 0L : draw.retainedBytes()); }
    }

    private static WorldCache world(Object level) { return WORLDS.computeIfAbsent(level, ignored -> new WorldCache()); }

    /**
     * Inserting a new entry can evict older ones, but not the new one while its 512 weight fits
     * the budget.
     */
    private static Presentation presentation(WorldCache cache, BlockPos pos) {
        Presentation found = cache.entries.get(pos);
        if (found == null) {
            found = new Presentation(pos);
            cache.entries.put(found.pos, found);
            cache.bytes += found.weight;
            trim(cache);
        }
        return found;
    }

    private static void trim(WorldCache cache) {
        // Removes the least recently used entries until the total fits or the map is empty.
        while (cache.bytes > BUDGET && !cache.entries.isEmpty()) {
            Iterator<Map.Entry<BlockPos, Presentation>> iterator = cache.entries.entrySet().iterator();
            Map.Entry<BlockPos, Presentation> old = iterator.next(); cache.bytes -= old.getValue().weight;
            iterator.remove();
        }
    }

    private static void account(WorldCache cache, Presentation entry) {
        // Adds only the change since the last accounting. Example: after bind with no material
        // bytes and one origin of two shapes, bindings is 1024+0+256+128+160 = 1568 and bytes() is
        // 2080, so the total grows by 1568 and weight becomes 2080. An entry larger than the
        // budget on its own is evicted here, yet the caller still draws it this frame.
        cache.bytes += entry.bytes() - entry.weight; entry.weight = entry.bytes(); trim(cache);
    }

    /**
     * Clears the derived geometry and draw, so the same render rebuilds them; the byte total is
     * updated by account after that rebuild, not here.
     */
    private static void bind(Presentation entry, NativeRampPartData data, net.minecraft.world.level.Level level) {
        entry.spec = data.spec(); entry.choices = data.materials();
        entry.materials = new NativeRampPartRenderer.Materials(data.original(), data.materials());
        entry.source = NativeRampPartRenderer.source(data.original(), level, entry.pos);
        // Estimated binding size: a fixed 1280 plus the material bytes, then 128 per origin and 80
        // per shape.
        entry.bindings = 1024L + entry.materials.retainedBytes() + 256L;
        for (NativeRampGeometry.Origin origin : data.spec().origins())
            entry.bindings += 128L + 80L * origin.shapes().size();
        entry.geometry = null; entry.belt = null; entry.draw = null;
        entry.distance = Double.NaN; entry.pose = Double.NaN;
    }

    @Override public void render(NativeRampPartEntity tile, float tick, PoseStack poses, MultiBufferSource buffers,
            int light, int overlay) {
        net.minecraft.world.level.Level level = tile.getLevel(); NativeRampPartEntity.Publication publication = tile.publication(); UUID operation = tile.operationId();
        // Draws nothing until the tile has a level, a publication, an operation id and known
        // ownership.
        if (level == null || publication == null || operation == null || !tile.ownershipKnown()) return;
        NativeRampPartRenderer.Bake bake = NativeRampPartRenderer.currentBake(); if (bake == null) return;
        // A different bake invalidates the cached draws in every level.
        if (generation != bake) { WORLDS.clear(); generation = bake; }
        WorldCache cache = world(level); Presentation entry = presentation(cache, tile.getBlockPos());
        NativeRampPartData data = publication.data();
        // Compared by reference, so new but equal spec or material objects still cause a rebind.
        if (entry.spec != data.spec() || entry.choices != data.materials()) bind(entry, data, level);
        NativeRampPartVisualClock.State motion = NativeRampPartVisualClock.sample(level, tile.controller(),
                operation, publication.revision(), data); boolean belt = publication.beltGeometry() != null;
        // Redraws when there is no draw yet, when the value that drives this mode has changed
        // (distance for belts, pose otherwise), or when switching between belt and plain geometry.
        if (entry.draw == null || (belt ? entry.distance != motion.distance() : entry.pose != motion.pose())
                || belt != (entry.belt != null)) {
            entry.pose = motion.pose(); entry.distance = motion.distance();
            if (belt) {
                entry.belt = NativeRampBeltGeometry.snapshot(data.spec(), entry.distance);
                entry.geometry = entry.belt.geometry(); entry.draw = bake.drawBelt(entry.belt, entry.materials, entry.source);
            } else {
                entry.belt = null;
                entry.geometry = NativeRampGeometry.snapshot(data.spec(), entry.pose);
                entry.draw = bake.draw(data.spec(), entry.geometry, entry.pose, entry.materials, entry.source);
            }
            account(cache, entry);
        }
        entry.draw.emit(poses.last(), buffers, light, overlay);
    }
    @Override public int getViewDistance() { return 256; }
    @Override public AABB getRenderBoundingBox(NativeRampPartEntity tile) {
        net.minecraft.world.level.Level level = tile.getLevel();
        // Can create a cache entry as a side effect; the bounds are the single block cell.
        return level == null ? new AABB(tile.getBlockPos()) : presentation(world(level), tile.getBlockPos()).bounds;
    }

    public static long retainedBytes(Object level) { WorldCache cache = WORLDS.get(level); return cache == null ? 0L : cache.bytes; }
    /**
     * Resetting generation as well lets the next render adopt the current bake without clearing a
     * second time.
     */
    public static void clear() { WORLDS.clear(); generation = null; }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Worlds {
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            // Only client levels are used as keys, so server-side unloads are ignored.
            if (event.getLevel().isClientSide()) WORLDS.remove(event.getLevel());
        }
    }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        /**
         * Reloaded models invalidate every cached draw.
         */
        @SubscribeEvent public static void completed(ModelEvent.BakingCompleted event) { clear(); }
    }
}
