/*
 * Finds, on the client side, which neighbouring screen-selector blocks share a housing face, and
 * gives each block a plane describing its place in the joined surface. sample is the entry point:
 * it finds or creates a per-world Cache and clears it when either revision counter changes. For
 * each requested face it runs discover on a cache miss, which floods outward from the tile and
 * splits the found cells into rectangles. Results live in Cache.planes until a world callback
 * clears them or the world unloads. The shared cache is guarded by the class monitor, which the
 * static synchronized methods also hold.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.HousingFaceLayouts;
import com.evmevel.blocks.HousingFaceLayouts.Plane;
import com.evmevel.blocks.TextureJoins;
import com.evmevel.surface.JoinedRectangles;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Client flood discovery for joined screen-selector housing faces. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class JoinedHousingFaces {
    /**
     * Cap on blocks a single flood may collect; once more than this are found, every found block
     * falls back to a one-block plane.
     */
    private static final int LIMIT = 256;
    /**
     * Weak keys let a world's cache be dropped once nothing else holds that world; unload also
     * removes it explicitly.
     */
    private static final Map<World, Cache> CACHES = new WeakHashMap<>();

    /**
     * Per-world plane store that also listens to the world, so any reported change wipes every
     * cached plane in that world.
     */
    private static final class Cache extends WorldRenderListener {
        /**
         * Access-ordered map, so removeEldestEntry drops the least recently used position once
         * more than 8192 are held; each array is indexed by face index.
         */
        final Map<BlockPos, HousingFaceLayouts.Plane[]> planes = new LinkedHashMap<BlockPos, HousingFaceLayouts.Plane[]>(128, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<BlockPos, HousingFaceLayouts.Plane[]> eldest) { return size() > 8192; }
        };
        /**
         * revision and tileRevision start at -1 and are compared against the current counters in
         * sample; notifying is only true while the range refresh below is running.
         */
        boolean notifying; long revision = -1; int tileRevision = -1;
        @Override public void func_184376_a(World w, BlockPos p, net.minecraft.block.state.IBlockState old, net.minecraft.block.state.IBlockState state, int flags) {
            synchronized (JoinedHousingFaces.class) { planes.clear(); }
            // Placing or removing a block can join or split neighbours, so
            // refresh the surrounding render regions; the flag stops recursion.
            if (!notifying && (old.func_177230_c().getClass() == BlockProgrammableBlock.class
                    || state.func_177230_c().getClass() == BlockProgrammableBlock.class)) {
                notifying = true;
                try { w.func_175704_b(p.func_177982_a(-16,-16,-16), p.func_177982_a(16,16,16)); }
                finally { notifying = false; }
            }
        }
        /**
         * A reported block range also clears every plane, not just the ones inside the range.
         */
        @Override public void func_147585_a(int x1,int y1,int z1,int x2,int y2,int z2) { synchronized (JoinedHousingFaces.class) { planes.clear(); } }
    }

    /**
     * Drops the world's cache and passes it to func_72848_b so the world stops calling back into
     * it.
     */
    @SubscribeEvent public static synchronized void unload(WorldEvent.Unload event) {
        Cache cache = CACHES.remove(event.getWorld());
        if (cache != null) event.getWorld().func_72848_b(cache);
    }

    public static synchronized HousingFaceLayouts sample(TileEntityAnimatedScreenSelector tile, int visible) {
        World world = tile.func_145831_w();
        // Layout 1 never joins, so those tiles skip the cache entirely.
        if (world == null || !world.field_72995_K || tile.getMainTextureLayout() == 1) return HousingFaceLayouts.NONE;
        Cache cache = CACHES.get(world);
        // Registers the new cache with the world through func_72954_a so its callbacks can clear
        // planes.
        if (cache == null) { cache = new Cache(); CACHES.put(world, cache); world.func_72954_a(cache); }
        int tileRevision = world instanceof com.evmevel.vehicle.VehicleWorld ? ((com.evmevel.vehicle.VehicleWorld)world).tileRevision : -1;
        // Only VehicleWorld supplies a tile revision; every other world uses -1. A change in
        // either counter invalidates all cached planes.
        if (cache.revision != GlassMaterials.revision() || cache.tileRevision != tileRevision) {
            cache.planes.clear(); cache.revision = GlassMaterials.revision(); cache.tileRevision = tileRevision;
        }
        Plane[] result = new Plane[6];
        boolean merged = false;
        for (EnumFacing face : EnumFacing.values()) {
            // visible is a bit mask keyed by face index; e.g. a value of 3 asks only for faces 0
            // and 1.
            if ((visible & (1 << face.func_176745_a())) == 0) continue;
            Plane[] stored = cache.planes.get(tile.func_174877_v());
            // A flood may fill in this face for many other positions, so the map is read again
            // afterwards; it can stay empty if the tile itself fails matches.
            if (stored == null || stored[face.func_176745_a()] == null) discover(world, tile, face, cache);
            stored = cache.planes.get(tile.func_174877_v());
            if (stored != null) {
                result[face.func_176745_a()] = stored[face.func_176745_a()];
                Plane p = result[face.func_176745_a()];
                // A plane whose three sizes multiply to more than 1 spans several blocks; if none
                // does, NONE is returned instead of a layout of one-block planes.
                merged |= p != null && p.size(0) * p.size(1) * p.size(2) > 1;
            }
        }
        return merged ? new HousingFaceLayouts(result) : HousingFaceLayouts.NONE;
    }

    private static int material(TileEntityAnimatedScreenSelector t, EnumFacing face) {
        EnumFacing facing = t.func_145831_w().func_180495_p(t.func_174877_v()).func_177229_b(BlockAnimatedScreenSelector.FACING);
        // Quarter turns from the block's angle: an angle of 90 gives (180-90)/90 = 1, and 270
        // gives -1, which & 3 turns into 3.
        int r = (int)(180f - facing.func_185119_l()) / 90 & 3;
        EnumFacing local = face;
        // Side faces are turned into the block's own frame before the texture lookup; faces on the
        // Y axis are left unchanged.
        if (face.func_176740_k() != EnumFacing.Axis.Y) for (int i = 0; i < r; i++) local = local.func_176746_e();
        return t.getFaceTextures().texture(local.func_176745_a(), t.getHousingTexture());
    }

    private static boolean matches(World world, TileEntityAnimatedScreenSelector root, BlockPos p, EnumFacing face) {
        if (!world.func_175667_e(p)) return false;
        net.minecraft.block.state.IBlockState s = world.func_180495_p(p);
        // Neighbours must be this exact block class and share the root's FACING value.
        if (s.func_177230_c().getClass() != BlockProgrammableBlock.class || s.func_177229_b(BlockAnimatedScreenSelector.FACING) != world.func_180495_p(root.func_174877_v()).func_177229_b(BlockAnimatedScreenSelector.FACING)) return false;
        TileEntity raw = world.func_175625_s(p);
        if (!(raw instanceof TileEntityAnimatedScreenSelector)) return false;
        TileEntityAnimatedScreenSelector t = (TileEntityAnimatedScreenSelector) raw;
        BlockPos o = p.func_177972_a(face);
        // A face whose neighbour passes both the func_185914_p and func_185917_h checks is treated
        // as covered and never joins.
        if (world.func_175667_e(o) && world.func_180495_p(o).func_185914_p() && world.func_180495_p(o).func_185917_h()) return false;
        return t.getMainTextureLayout() == root.getMainTextureLayout() && material(t, face) == material(root, face);
    }

    private static void discover(World world, TileEntityAnimatedScreenSelector root, EnumFacing face, Cache cache) {
        // u and v are the two in-plane directions, always the positive ones: SOUTH/UP for X faces,
        // EAST/SOUTH for Y faces, EAST/UP for Z faces.
        EnumFacing uF = face.func_176740_k() == EnumFacing.Axis.X ? EnumFacing.SOUTH : EnumFacing.EAST;
        EnumFacing vF = face.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.SOUTH : EnumFacing.UP;
        Set<BlockPos> seen = new HashSet<>(); ArrayDeque<BlockPos> q = new ArrayDeque<>(); q.add(root.func_174877_v());
        // Breadth-first flood from the root. Positions can be queued more than once; the seen
        // check discards repeats. The loop stops once seen passes LIMIT, so it can hold LIMIT + 1
        // entries.
        while (!q.isEmpty() && seen.size() <= LIMIT) {
            BlockPos p = q.removeFirst();
            if (!seen.contains(p) && matches(world, root, p, face)) { seen.add(p); for (EnumFacing e : new EnumFacing[]{uF, uF.func_176734_d(), vF, vF.func_176734_d()}) if (TextureJoins.allows(root, p, p.func_177972_a(e))) q.add(p.func_177972_a(e)); }
        }
        if (seen.size() > LIMIT) { for (BlockPos p : seen) cache.planes.computeIfAbsent(p, k -> new Plane[6])[face.func_176745_a()] = new Plane(new int[] {0,0,0}, new int[] {1,1,1}); return; }
        Map<Long, BlockPos> grid = new HashMap<>();
        // Each block is keyed by its u and v coordinates so the rectangle partition works in two
        // dimensions.
        for (BlockPos p : seen) grid.put(PortholeRectangles.cell(axis(p, uF), axis(p, vF)), p);
        for (JoinedRectangles.Rect rect : PortholeRectangles.partition(grid.keySet())) for (int y = 0; y < rect.height; y++) for (int x = 0; x < rect.width; x++) {
            BlockPos p = grid.get(PortholeRectangles.cell(rect.x + x, rect.y + y));
            // A non-root block only gets a plane here when both it and the root use the default
            // join policy; otherwise it is left to its own flood.
            if (p.equals(root.func_174877_v()) || (TextureJoins.defaultPolicy(root) && TextureJoins.defaultPolicy(world.func_175625_s(p)))) {
                int a = x % 16, b = y % 16;
                // Offset of this block within its 16x16 section of the rectangle,
                // expressed as a negative shift of the plane origin.
                int[] min = {-uF.func_82601_c() * a - vF.func_82601_c() * b, -uF.func_96559_d() * a - vF.func_96559_d() * b, -uF.func_82599_e() * a - vF.func_82599_e() * b};
                // Rectangles are tiled in 16-block sections: with width 20 and x = 17, a = 1 and
                // the u size is min(16, 20 - 16) = 4.
                int[] size = {1,1,1}; size[uF.func_176740_k().ordinal()] = Math.min(16, rect.width - (x / 16) * 16); size[vF.func_176740_k().ordinal()] = Math.min(16, rect.height - (y / 16) * 16);
                cache.planes.computeIfAbsent(p, k -> new Plane[6])[face.func_176745_a()] = new Plane(min, size);
            }
        }
    }
    /**
     * Dot product of the position with the direction's unit offsets, e.g. the z coordinate for
     * SOUTH or x for EAST.
     */
    private static int axis(BlockPos p, EnumFacing f) { return p.func_177958_n()*f.func_82601_c()+p.func_177956_o()*f.func_96559_d()+p.func_177952_p()*f.func_82599_e(); }
}
