/*
 * Works out which square group of hex tanks a tank belongs to and its cell within that group, and
 * caches the answer per world for one tick. part looks a position up first; on a miss it calls
 * find and records a cell for every member of the group. Tanks join a group only when they are all
 * loaded and share one facing axis, housing texture and main texture layout, and any fluids they
 * hold are equal. The map of caches and each cache are locked separately.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.render.ConnectedSquare;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidStack;

/** Per-world cache of hex tank groups, cleared on every new world tick. */
public final class HexTankGroups {
    private HexTankGroups() {}
    /**
     * A WeakHashMap is not thread-safe, so every access goes through synchronized(CACHES).
     */
    private static final Map<World,Cache> CACHES = new WeakHashMap<>();
    private static final class Cache {
        /**
         * Starting value; the first call that sees a different world tick resets the cache and
         * records that tick.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Counts cache misses, and is never reset.
         */
        long computations;
        final Map<BlockPos, ConnectedSquare.Part> parts = new HashMap<>();
    }
    private static Cache cache(World world) { synchronized(CACHES) { return CACHES.computeIfAbsent(world,w->new Cache()); } }
    /** Number of group computations done for this world. */
    public static long groupComputations(World world) { Cache c=cache(world); synchronized(c){return c.computations;} }
    /**
     * Clears only the cached parts; the recorded tick and the miss count stay as they are.
     */
    public static void invalidate(World world) {
        if(world!=null) { Cache c=cache(world); synchronized(c){c.parts.clear();} }
    }
    /**
     * Gives the in-plane axes for a facing axis: X uses SOUTH and UP, Y uses EAST and SOUTH, Z
     * uses EAST and UP.
     */
    public static EnumFacing right(EnumFacing.Axis axis) { return axis==EnumFacing.Axis.X?EnumFacing.SOUTH:EnumFacing.EAST; }
    public static EnumFacing up(EnumFacing.Axis axis) { return axis==EnumFacing.Axis.Y?EnumFacing.SOUTH:EnumFacing.UP; }

    public static ConnectedSquare.Part part(TileEntityHexTank tile) {
        World world = tile.func_145831_w();
        if(world==null) return ConnectedSquare.Part.SINGLE;
        Cache cache = cache(world);
        synchronized(cache) {
            long tick = world.func_82737_E();
            if(cache.tick!=tick) { cache.tick=tick; cache.parts.clear(); }
            ConnectedSquare.Part found = cache.parts.get(tile.func_174877_v());
            if(found!=null) return found;
            // Past 4096 entries the whole map is cleared rather than pruned.
            if(cache.parts.size()>=4096) cache.parts.clear();
            cache.computations++;
            ConnectedSquare.Part part = find(tile);
            EnumFacing.Axis axis = world.func_180495_p(tile.func_174877_v()).func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k();
            BlockPos root = root(tile, part);
            // Fills one cell per member, so for a part of size 2 the root and its three neighbours
            // get entries (0,0), (1,0), (0,1) and (1,1), and later lookups in the same tick hit
            // the cache.
            for(int x=0;x<part.size;x++) for(int y=0;y<part.size;y++)
                cache.parts.put(root.func_177967_a(right(axis),x).func_177967_a(up(axis),y), new ConnectedSquare.Part(part.size,x,y));
            return part;
        }
    }

    private static ConnectedSquare.Part find(TileEntityHexTank tile) {
        World world = tile.func_145831_w();
        if(world==null || tile.isBlockShape()) return ConnectedSquare.Part.SINGLE;
        BlockPos origin = tile.func_174877_v();
        EnumFacing.Axis axis = world.func_180495_p(origin).func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k();
        // One-element array so the lambda can report that a position was unloaded.
        boolean[] unloaded = {false};
        ConnectedSquare.Part part = ConnectedSquare.findPartitioned(3, (dx,dy)->{
            BlockPos at = origin.func_177967_a(right(axis),dx).func_177967_a(up(axis),dy);
            if(!world.func_175667_e(at)) { unloaded[0] = true; return false; }
            if(!(world.func_175625_s(at) instanceof TileEntityHexTank)) return false;
            TileEntityHexTank other = (TileEntityHexTank)world.func_175625_s(at);
            return !other.isBlockShape()
                    && world.func_180495_p(at).func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k()==axis
                    && other.getHousingTexture()==tile.getHousingTexture()
                    && other.getMainTextureLayout()==tile.getMainTextureLayout();
        });
        // Any unloaded position seen during the search turns the tank into SINGLE rather than a
        // partial group.
        if(unloaded[0]) return ConnectedSquare.Part.SINGLE;
        FluidStack contents = null;
        // Steps back by the part's offsets; for example x=1, y=0 moves one step against
        // right(axis).
        BlockPos root = origin.func_177967_a(right(axis),-part.x).func_177967_a(up(axis),-part.y);
        for(int x=0;x<part.size;x++) for(int y=0;y<part.size;y++) {
            FluidStack fluid = ((TileEntityHexTank)world.func_175625_s(root.func_177967_a(right(axis),x).func_177967_a(up(axis),y))).tank.getFluid();
            // Empty tanks are skipped; the group stays only if all non-empty members hold fluids
            // that isFluidEqual matches.
            if(fluid==null) continue;
            if(contents!=null && !contents.isFluidEqual(fluid)) return ConnectedSquare.Part.SINGLE;
            contents = fluid;
        }
        return part;
    }

    /**
     * Uses the same offset rule as find, so it needs the tile to have a non-null world.
     */
    public static BlockPos root(TileEntityHexTank tile, ConnectedSquare.Part part) {
        EnumFacing.Axis axis = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                .func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k();
        return tile.func_174877_v().func_177967_a(right(axis),-part.x).func_177967_a(up(axis),-part.y);
    }
}
