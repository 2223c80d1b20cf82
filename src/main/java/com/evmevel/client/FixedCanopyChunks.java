/*
 * Keeps chunk-rendered meshes for fixed canopy glass tiles in the client world up to date.
 * Client-side tile changes are queued in pending through changed. A world listener records every
 * block change position. On each client tick end, flush adopts the current world, drains the queue
 * into the tiles map, and marks canopies near any recorded position as dirty. Each dirty tile
 * whose mesh no longer matches gets a cached or freshly built Mesh and a render update. reset and
 * reload clear all state on a world switch, a world unload or a forced rebuild.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.BlockFixedCanopyGlass;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class FixedCanopyChunks {
    /**
     * An identity set, so each tile object is queued once even if its equals is overridden; every
     * access synchronizes on it.
     */
    private static final Set<TileEntityCanopy> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Immutable copies of changed positions, cleared at the end of each flush after the
     * neighbourhood scan.
     */
    private static final Set<BlockPos> positions = new HashSet<>();
    /**
     * Tracked tiles by position; a tile is kept only while it is loaded, live and still sits on a
     * BlockFixedCanopyGlass block.
     */
    private static final Map<BlockPos, TileEntityCanopy> tiles = new HashMap<>();
    private static World world;
    private static boolean framebuffers;
    private static WorldRenderListener listener;
    private static VertexFormat format;
    /**
     * Meshes are shared by every tile with the same key, weighed by Mesh.bytes; Guava evicts
     * entries once the total exceeds 8 MiB. The weigher returns at least 1 for each entry.
     */
    private static final Cache<String, FixedCanopyModel.Mesh> meshes = CacheBuilder.newBuilder().maximumWeight(8 * 1024 * 1024)
        .weigher((String key, FixedCanopyModel.Mesh mesh) -> Math.max(1, mesh.bytes())).build();

    public static void changed(TileEntityCanopy tile) {
        // Only client-side tiles in a plain world are queued; tiles with no world and tiles in a
        // VehicleWorld are ignored.
        if (tile.func_145831_w() == null || !tile.func_145831_w().field_72995_K || tile.func_145831_w() instanceof VehicleWorld) return;
        synchronized (pending) { pending.add(tile); }
    }

    static void reload() {
        meshes.invalidateAll();
        // Re-queued tiles are rebuilt through positions: flush records each drained tile's
        // position, and the neighbourhood scan then finds the tile there.
        for (TileEntityCanopy tile : tiles.values()) {
            tile.chunkMesh = null;
            synchronized (pending) { pending.add(tile); }
        }
    }

    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        if (event.getWorld() == world) reset(null);
    }

    private static void reset(World next) {
        // Unregisters the old listener so the previous world no longer feeds positions.
        if (world != null && listener != null) world.func_72848_b(listener);
        // Meshes are cleared on the tiles before tiles is emptied, so no tile keeps a mesh from a
        // dropped cache.
        for (TileEntityCanopy tile : tiles.values()) tile.chunkMesh = null;
        tiles.clear();
        positions.clear();
        meshes.invalidateAll();
        world = next;
        if (world != null) {
            listener = new WorldRenderListener() {
                @Override
                public void func_184376_a(World changedWorld, BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
                    // toImmutable copy, since the position passed in may be mutable.
                    positions.add(pos.func_185334_h());
                }
            };
            world.func_72954_a(listener);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) flush();
    }

    static void flush() {
        World next = Minecraft.func_71410_x().field_71441_e;
        // The first call after a world switch resets state and hooks the listener onto the new
        // world.
        if (next != world) reset(next);
        if (world == null) {
            // With no world, queued tiles are discarded rather than kept for a later world.
            synchronized (pending) { pending.clear(); }
            return;
        }
        // A changed vertex format invalidates every baked mesh
        if (format == null || !format.equals(DefaultVertexFormats.field_176600_a)) {
            // format starts null, so the first flush with a world always runs reload.
            format = new VertexFormat(DefaultVertexFormats.field_176600_a);
            reload();
        }
        Set<TileEntityCanopy> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (pending) {
            changed.addAll(pending);
            pending.clear();
        }
        for (TileEntityCanopy tile : changed) {
            // Tiles from other worlds are dropped from the queue without being tracked.
            if (tile.func_145831_w() != world) continue;
            BlockPos pos = tile.func_174877_v().func_185334_h();
            positions.add(pos);
            if (!tile.func_145837_r() && world.func_175667_e(pos) && world.func_175625_s(pos) == tile &&
                world.func_180495_p(pos).func_177230_c() instanceof BlockFixedCanopyGlass) tiles.put(pos, tile);
            else if (tiles.get(pos) == tile) tiles.remove(pos);
        }
        Set<TileEntityCanopy> dirty = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean nextFramebuffers = OpenGlHelper.func_148822_b();
        // A framebuffer toggle changes whether display faces are baked, so every tracked tile with
        // a display is rebuilt.
        if (nextFramebuffers != framebuffers) {
            framebuffers = nextFramebuffers;
            for (TileEntityCanopy tile : tiles.values()) if (tile.large.hasDisplay()) dirty.add(tile);
        }
        // Any canopy within three blocks of a change may have joined or split, so rebuild it
        for (BlockPos pos : positions) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            TileEntityCanopy tile = tiles.get(pos.func_177982_a(x, 0, z));
            if (tile != null) dirty.add(tile);
        }
        positions.clear();
        for (TileEntityCanopy tile : dirty) {
            // A tile that went stale since it was queued is untracked here instead of rebuilt.
            if (tile.func_145837_r() || !world.func_175667_e(tile.func_174877_v()) || world.func_175625_s(tile.func_174877_v()) != tile) {
                tiles.remove(tile.func_174877_v(), tile);
                continue;
            }
            if (tile.chunkMesh instanceof FixedCanopyModel.Mesh &&
                ((FixedCanopyModel.Mesh) tile.chunkMesh).matches(tile, framebuffers)) continue;
            // The key must include every input that changes the baked quads, because tiles with
            // equal keys share one Mesh object.
            String key = tile.mask() + ":" + tile.roofMask() + ":" + tile.facing() + ":" +
                tile.large.key() + ":" + tile.centeredPlacement + ":" + tile.draws() + ":" +
                (framebuffers && tile.large.hasDisplay());
            FixedCanopyModel.Mesh mesh = meshes.getIfPresent(key);
            if (mesh == null) meshes.put(key, mesh = new FixedCanopyModel.Mesh(tile, framebuffers));
            tile.chunkMesh = mesh;
            // Marks the tile's own block for a render update so its chunk picks up the new mesh.
            world.func_175704_b(tile.func_174877_v(), tile.func_174877_v());
        }
    }

    private FixedCanopyChunks() {}
}
