/*
 * Keeps one prebuilt vertex buffer per static ramp tile, so an unchanged ramp is drawn from that
 * buffer instead of re-emitting its quads on every frame. eligible decides whether draw may be
 * used for a tile. draw looks up the tile's Entry and rebuilds it when the revision, source, block
 * state, light, pose or vertex format has changed. It evicts the least recently drawn entries to
 * stay within a byte limit and 512 entries. CACHE maps tiles weakly to entries, LRU holds the same
 * entries in access order, and bytes sums their sizes, so all three must change together.
 */
package com.evmevel.client;

import com.evmevel.compat.RampMaterials;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Bounded per-tile static mesh cache for the Ramp renderer. */
@Mod.EventBusSubscriber(
        modid = "evmevel", value = Side.CLIENT)
final class RampRenderMeshes {

    /**
     * Byte budget for all cached buffers: 8,388,608 bytes, or 8 MiB.
     */
    private static final int LIMIT = 8_388_608;
    private static final Map<TileEntityControlledRamp, Entry> CACHE = new WeakHashMap<TileEntityControlledRamp, Entry>();
    /**
     * Access-ordered, so iteration starts at the entry drawn longest ago; draw touches an entry on
     * every use.
     */
    private static final Map<Entry, Boolean> LRU = new LinkedHashMap<Entry, Boolean>(
            64, 0.75F, true);
    private static int bytes;
    static boolean enabled = true;
    // How long a mesh inside a vehicle world keeps its cached light level.
    static final long VEHICLE_LIGHT_HOLD_NANOS = 1_500_000_000L;

    private static final class Entry {

        final WeakReference<TileEntityControlledRamp> owner;
        final long revision;
        final IBlockState source;
        final IBlockState state;
        final int light;
        final double pose;
        final VertexFormat format;
        final VertexBuffer buffer;
        final int bytes;
        final long built = System.nanoTime();

        Entry(
                TileEntityControlledRamp tile,
                int light,
                double pose,
                Consumer<BufferBuilder> emit) {
            this.owner = new WeakReference<TileEntityControlledRamp>(
                    tile);
            this.revision = tile.renderRevision;
            this.source = tile.source;
            this.state = tile.func_145831_w()
                    .func_180495_p(tile.func_174877_v());
            this.light = light;
            this.pose = pose;
            this.format = new VertexFormat(
                    BlockSurfaceFormat.get());
            BufferBuilder b = new BufferBuilder(4096);
            // 7 = GL_QUADS
            b.func_181668_a(
                    7,
                    format);
            emit.accept(b);
            b.func_178977_d();
            // Size is the number of bytes remaining in the finished buffer, which is what counts
            // against LIMIT.
            bytes = b.func_178966_f()
                    .remaining();
            buffer = new VertexBuffer(format);
            buffer.func_181722_a(
                    b.func_178966_f());
        }

        boolean matches(
                TileEntityControlledRamp tile,
                int light,
                double pose) {
            // Source and block state are compared by reference, and pose is compared exactly; for
            // eligible tiles pose is only 0 or 1.
            return revision == tile.renderRevision && source == tile.source && state == tile.func_145831_w()
                    .func_180495_p(tile.func_174877_v()) && this.light == light && this.pose == pose
                    && VertexFormats.same(
                    format,
                    BlockSurfaceFormat.get());
        }

        void delete() {
            buffer.func_177362_c();
        }
    }

    static boolean eligible(
            TileEntityControlledRamp tile,
            float partial) {
        double pose = tile.pose(
                partial);
        // Only settled ramps qualify: not moving, not escalators or moats, at pose exactly 0 or 1,
        // with vertex buffers available and a source that is not full glass.
        return enabled && OpenGlHelper.func_176075_f() && !tile.isMoving() && tile.escalator == 0 && !tile.moat
                && (pose == 0 || pose == 1) && !RampMaterials.isFullGlass(
                tile.source);
    }

    static void draw(
            TileEntityControlledRamp tile,
            int light,
            float partial,
            Consumer<BufferBuilder> emit) {
        double pose = tile.pose(
                partial);
        Entry entry = CACHE.get(tile);
        // Inside a vehicle world, if the light changes within 1.5 seconds of the entry's build and
        // nothing else changed, the old light is kept so the existing mesh is reused. For example,
        // an entry built 0.4 s ago with light 240 stays in use when the light now reads 200.
        if (entry != null && entry.light != light && tile.func_145831_w() instanceof VehicleWorld
                && System.nanoTime() - entry.built < VEHICLE_LIGHT_HOLD_NANOS && entry.matches(
                tile,
                entry.light,
                pose)) {
            light = entry.light;
        }
        // A stale entry is removed from both maps and its size subtracted before its buffer is
        // freed.
        if (entry != null && !entry.matches(
                tile,
                light,
                pose)) {
            CACHE.remove(
                    tile);
            LRU.remove(
                    entry);
            bytes -= entry.bytes;
            entry.delete();
            entry = null;
        }
        if (entry == null) {
            entry = new Entry(
                    tile,
                    light,
                    pose,
                    emit);
            // The new entry is built before eviction so its size is known. The oldest entries are
            // dropped until it fits and fewer than 512 remain. An entry larger than LIMIT empties
            // the whole cache this way.
            while (!LRU.isEmpty() && (bytes + entry.bytes > LIMIT || LRU.size() >= 512)) {
                Iterator<Entry> it = LRU.keySet()
                        .iterator();
                Entry old = it.next();
                it.remove();
                // The two-argument remove only drops the mapping if it still points at this entry.
                CACHE.remove(
                        old.owner.get(),
                        old);
                bytes -= old.bytes;
                old.delete();
            }
            if (entry.bytes <= LIMIT) {
                CACHE.put(
                        tile,
                        entry);
                bytes += entry.bytes;
            }
        }
        // A ramp too large to cache is still drawn correctly. Keep it outside
        // the cache's invariants and release its transient VBO immediately.
        if (entry.bytes <= LIMIT) {
            LRU.put(
                    entry,
                    Boolean.TRUE);
        }
        BlockMeshVbo.draw(
                entry.buffer,
                entry.format,
                BlockRenderLayer.SOLID);
        if (entry.bytes > LIMIT) {
            entry.delete();
        }
    }

    /**
     * Frees every buffer reachable through LRU, then empties both maps and resets the byte count.
     */
    static void clear() {
        for (Entry entry : LRU.keySet()) {
            entry.delete();
        }
        CACHE.clear();
        LRU.clear();
        bytes = 0;
    }

    /**
     * Meshes built before a texture stitch are all dropped.
     */
    @SubscribeEvent
    public static void reload(
            TextureStitchEvent.Post event) {
        clear();
    }

    @SubscribeEvent
    public static void unload(
            WorldEvent.Unload event) {
        // Only client-side world unloads clear the cache, and the clear is handed to the client as
        // a scheduled task rather than run inline.
        if (event.getWorld().field_72995_K) {
            Minecraft.func_71410_x()
                    .func_152344_a(
                            RampRenderMeshes::clear);
        }
    }

    private RampRenderMeshes() {
    }
}
