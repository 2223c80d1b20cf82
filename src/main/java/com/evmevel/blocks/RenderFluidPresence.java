/*
 * Decides whether a tile entity counts as wet, from its stored fluid data, from OpeningFluids
 * support, and on worlds where field_72995_K is true (and that are not a VehicleWorld) from the
 * material of its six neighbours. Those neighbour results are kept as six-bit masks in a per-world
 * Cache held in a WeakHashMap keyed by world. The Cache is registered with its world on first use
 * and drops an entry when a block's material flips to or from Material.field_151586_h. Chunk load
 * and unload clear the chunk's whole column, and world unload removes the Cache.
 */
package com.evmevel.blocks;

import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.NeighbourhoodCache;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class RenderFluidPresence {
    private static final EnumFacing[] FACES = EnumFacing.values();
    private static final Map<World, Cache> WORLDS =
            new WeakHashMap<World, Cache>();
    private RenderFluidPresence() {}

    /** Per-position masks of neighbouring water faces; an entry is dropped
        when water appears or disappears at that position. */
    private static final class Cache extends NeighbourhoodCache<Integer> {
        /**
         * Same map object as the inherited entries, so invalidate on the base class clears exactly
         * what wet reads.
         */
        final Map<BlockPos, Integer> masks = entries;
        Cache() { super(2048); }
        @Override
        public void func_184376_a(World world, BlockPos pos, IBlockState oldState,
                IBlockState newState, int flags) {
            boolean before = oldState.func_185904_a() == Material.field_151586_h;
            boolean after = newState.func_185904_a() == Material.field_151586_h;
            // Changes that keep the material on the same side leave masks alone; a flip clears a
            // one-block box at the changed position.
            if (before != after) invalidate(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
    }

    public static boolean wet(TileEntity tile) {
        World world = tile.func_145831_w();
        if (world == null || tile.func_145837_r()) return false;
        ContainedFluids stored = WaterloggedParts.data(tile);
        if (stored == null) return false;
        IBlockState state = tile.func_145838_q().func_176223_P();
        if (!OpeningFluids.supports(state)) return stored.any() && WaterloggedParts.supports(state);
        if (stored.any()) return true;
        // Worlds where field_72995_K is false, and VehicleWorld instances, never get a Cache and
        // defer to WaterloggedParts.
        if (!world.field_72995_K || world instanceof VehicleWorld) return WaterloggedParts.wet(world, tile.func_174877_v());

        Cache cache = WORLDS.get(world);
        if (cache == null) {
            cache = new Cache();
            WORLDS.put(world, cache);
            // Registering through func_72954_a lets the world's block changes reach func_184376_a;
            // unloaded passes the same object to func_72848_b.
            world.func_72954_a(cache);
        }
        BlockPos pos = tile.func_174877_v();
        Integer computed = cache.masks.get(pos);
        if (computed == null) {
            int mask = 0;
            for (EnumFacing f : FACES) {
                BlockPos p = pos.func_177972_a(f);
                if (world.func_175667_e(p) && world.func_180495_p(p).func_185904_a()
                        == Material.field_151586_h) mask |= 1 << f.func_176745_a();
            }
            computed = mask;
            cache.masks.put(pos.func_185334_h(), mask);
        }
        if (computed == 0) return false;
        double[] plane = OpeningFluids.plane(world, pos);
        // A face counts when the plane's first three values, dotted with that face's unit offset,
        // exceed 0.1 in magnitude. For plane (0, 1, 0), a face with y offset 1 gives 1, while a
        // face with y offset 0 gives 0.
        for (EnumFacing f : FACES) if ((computed & (1 << f.func_176745_a())) != 0
                && Math.abs(plane[0] * f.func_82601_c() + plane[1] * f.func_96559_d()
                + plane[2] * f.func_82599_e()) > 0.1) return true;
        return false;
    }

    @SubscribeEvent public static void unloaded(WorldEvent.Unload event) {
        // Caches exist only where field_72995_K is true, so other worlds have nothing to remove.
        if (!event.getWorld().field_72995_K) return;
        Cache cache = WORLDS.remove(event.getWorld());
        if (cache != null) event.getWorld().func_72848_b(cache);
    }

    @SubscribeEvent public static void chunkLoaded(ChunkEvent.Load event) {
        chunkChanged(event);
    }

    @SubscribeEvent public static void chunkUnloaded(ChunkEvent.Unload event) {
        chunkChanged(event);
    }

    private static void chunkChanged(ChunkEvent event) {
        if (!event.getWorld().field_72995_K) return;
        Cache cache = WORLDS.get(event.getWorld());
        if (cache == null) return;
        int minX = event.getChunk().field_76635_g << 4;
        int minZ = event.getChunk().field_76647_h << 4;
        // Chunk coordinate shifted left by 4 gives the first block, so chunk x 3 covers blocks 48
        // to 63, over heights 0 to 255.
        cache.invalidate(minX, 0, minZ, minX + 15, 255, minZ + 15);
    }
}
