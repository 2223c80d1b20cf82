/*
 * Decides which Mekanism tiles must move together, and refuses moves that would break a Mekanism
 * multiblock. Type checks compare exact runtime class names, so subclasses and other Mekanism
 * tiles never match. required flood-fills from a starting tile across face-adjacent tanks, valves
 * and Structural Glass. When a Dynamic Tank is found, it then checks the bounding box as a closed
 * shell around an empty interior. During the walk, each tank's saved shared-cache id and contents
 * must agree, and currentCache compares each tank's cache with one rebuilt from its live
 * structure. Every refusal is an IllegalArgumentException with a player-facing message, and
 * reflection failures are wrapped the same way.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Identifies the exact Mekanism blocks that carry persistent
 * fluid/inventory state. This deliberately matches complete concrete classes;
 * loosely related Mekanism tiles must retain their native behaviour. The
 * formation, link and shared-cache internals are Mekanism-private, so those
 * accesses are confined to this bridge and always fail with a clear refusal.
 */
public final class MekanismTankCompat {
    /**
     * Package and class-name stem; appending a suffix gives the full name compared by the tank and
     * glass checks.
     */
    private static final String PREFIX = "mekanism.common.tile.TileEntity";

    /**
     * A null tile maps to an empty name, which matches neither tank name, so null gives false.
     */
    public static boolean tank(TileEntity tile) {
        String name = tile == null ? "" : tile.getClass().getName();
        return name.equals(PREFIX + "DynamicTank")
                || name.equals(PREFIX + "DynamicValve");
    }

    public static boolean glass(TileEntity tile) {
        return tile != null
                && tile.getClass().getName().equals(PREFIX + "StructuralGlass");
    }


    /**
     * Reactor glass lives in the generators package, so this check spells out its full name
     * instead of using PREFIX.
     */
    public static boolean reactorGlass(TileEntity tile) {
        return tile != null && tile.getClass().getName().equals(
                "mekanism.generators.common.tile.reactor."
                + "TileEntityReactorGlass");
    }

    /**
     * Returns false for any tile that is not reactor glass. For reactor glass, the public
     * getReactor method is called reflectively, and a null result counts as standalone; a missing
     * or failing method becomes an IllegalArgumentException rather than a quiet false.
     */
    public static boolean standaloneReactorGlass(TileEntity tile) {
        if (!reactorGlass(tile)) {
            return false;
        }
        try {
            return tile.getClass().getMethod("getReactor")
                    .invoke(tile) == null;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException(
                    "Cannot inspect Mekanism Reactor Glass links", failure);
        }
    }

    /**
     * Valves count through tank, while reactor glass is not a component.
     */
    public static boolean component(TileEntity tile) {
        return tank(tile) || glass(tile);
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Discover the exact native shell required by the Dynamic Tank formation
     * rule. Every edge and corner must remain Dynamic Tank; every face may be
     * Dynamic Tank, Dynamic Valve or Structural Glass, and the interior must
     * stay empty.
     */
    public static Set<BlockPos> required(World world, BlockPos start) {
        TileEntity initial = world.func_175625_s(start);
        // Reactor glass is never gathered: linked glass is refused, and standalone glass returns
        // an empty set so it moves as an ordinary block.
        if (reactorGlass(initial)) {
            require(standaloneReactorGlass(initial), "Detach Reactor Glass from "
                    + "its native reactor before moving it");
            return Collections.emptySet();
        }
        if (!component(initial)) {
            return Collections.emptySet();
        }
        // Structural Glass whose public master field is null is not bound to a multiblock, so it
        // needs no companions.
        if (glass(initial)) {
            try {
                Field master = initial.getClass().getField("master");
                if (master.get(initial) == null) {
                    return Collections.emptySet();
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException(
                        "Cannot inspect Mekanism Structural Glass links", failure);
            }
        }
        // cells keeps accepted components in insertion order. visited also records rejected
        // neighbours, so each position is examined once even though every neighbour is queued
        // without a check.
        Set<BlockPos> cells = new LinkedHashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(start);
        // The bounds start at the start position and widen with each accepted cell; they feed both
        // the extent cap and the later shell check.
        boolean hasTank = false;
        int minX = start.func_177958_n();
        int maxX = minX;
        int minY = start.func_177956_o();
        int maxY = minY;
        int minZ = start.func_177952_p();
        int maxZ = minZ;
        // The first tank with a string cachedID sets the reference id and copied contents that
        // every later tank must match.
        NBTTagCompound contents = null;
        String cacheId = null;
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            if (!visited.add(at)) {
                continue;
            }
            // Every dequeued position must pass this world check, component or not, so the walk
            // refuses rather than reading past it.
            require(world.func_175668_a(at, false),
                    "Load the complete Mekanism Dynamic Tank");
            TileEntity tile = world.func_175625_s(at);
            // Non-components are marked visited but not expanded, so they bound the walk.
            if (!component(tile)) {
                continue;
            }
            // The size is tested before adding, so the walk refuses when the 2049th component is
            // reached.
            require(cells.size() < 2048,
                    "Mekanism tank component exceeds the native shell limit");
            cells.add(at.func_185334_h());
            hasTank |= tank(tile);
            minX = Math.min(minX, at.func_177958_n());
            maxX = Math.max(maxX, at.func_177958_n());
            minY = Math.min(minY, at.func_177956_o());
            maxY = Math.max(maxY, at.func_177956_o());
            minZ = Math.min(minZ, at.func_177952_p());
            maxZ = Math.max(maxZ, at.func_177952_p());
            // Extents are checked as they grow, and each axis may span a difference of at most 17.
            // Example: with minX 0, reaching a component at x 18 gives 18 and refuses immediately.
            require(maxX - minX < 18 && maxY - minY < 18 && maxZ - minZ < 18,
                    "Separate adjoining Mekanism tank assemblies before moving them");
            if (tank(tile)) {
                NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
                // Tanks without a string cachedID skip the comparison but still go through the
                // live cache check below.
                if (data.func_150297_b("cachedID", 8)) {
                    String id = data.func_74779_i("cachedID");
                    NBTTagCompound stored = contents(data);
                    if (cacheId == null) {
                        cacheId = id;
                        contents = stored;
                    } else {
                        // Both the id and the copied fluid, items and edit-mode subset must equal
                        // the first tank's values.
                        require(cacheId.equals(id) && contents.equals(stored),
                                "Wait for the Mekanism tank contents to finish updating");
                    }
                }
                // Runs for every tank tile, with or without a cachedID; it returns early when the
                // tile has no structure.
                currentCache(tile);
            }
            for (EnumFacing side : EnumFacing.values()) {
                pending.add(at.func_177972_a(side));
            }
        }
        // Glass-only clusters skip the shell rules. Outside a VehicleWorld, every cell's master
        // must be null, so a walk that started from linked glass ends here with a refusal. This
        // set is returned as built, not wrapped.
        if (!hasTank) {
            if (!(world instanceof VehicleWorld)) {
                try {
                    for (BlockPos at : cells) {
                        Field master = world.func_175625_s(at).getClass().getField("master");
                        require(master.get(world.func_175625_s(at)) == null,
                                "Detach Structural Glass from its native multiblock before moving it");
                    }
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalArgumentException(
                            "Cannot inspect Mekanism Structural Glass links", failure);
                }
            }
            return cells;
        }
        // A tank shell needs a span of at least 2 on every axis, i.e. three blocks, which leaves a
        // one-block interior in the smallest case.
        require(maxX - minX >= 2 && maxY - minY >= 2 && maxZ - minZ >= 2,
                "Include the complete Mekanism Dynamic Tank, valves and Structural Glass");
        // Every position in the inclusive box is checked. boundaries counts the coordinates lying
        // on a min or max plane: 0 means interior, 1 a face, 2 an edge and 3 a corner. In a 3x3x3
        // box, the centre scores 0, a face centre 1 and a corner 3.
        for (BlockPos at : BlockPos.func_177980_a(
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ))) {
            require(world.func_175668_a(at, false),
                    "Load the entire Mekanism tank shell and interior");
            int boundaries = (at.func_177958_n() == minX || at.func_177958_n() == maxX ? 1 : 0)
                    + (at.func_177956_o() == minY || at.func_177956_o() == maxY ? 1 : 0)
                    + (at.func_177952_p() == minZ || at.func_177952_p() == maxZ ? 1 : 0);
            if (boundaries == 0) {
                require(world.func_175623_d(at),
                        "Mekanism Dynamic Tank interior must remain empty");
                continue;
            }
            // Every face, edge and corner must have been reached by the walk, so a missing or
            // disconnected wall block refuses.
            require(cells.contains(at),
                    "Include every wall of the Mekanism Dynamic Tank");
            // Edges and corners accept only the exact Dynamic Tank class, which confines valves
            // and glass to faces.
            if (boundaries >= 2) {
                require(world.func_175625_s(at).getClass().getName().equals(PREFIX + "DynamicTank"),
                        "Mekanism tank edges and corners require Dynamic Tank blocks");
            }
        }
        return Collections.unmodifiableSet(cells);
    }

    /** Stable shared-cache content, excluding per-instance drop state. */
    private static NBTTagCompound contents(NBTTagCompound data) {
        // Copies cachedFluid, Items and editMode when present. Absent keys stay absent, so two
        // tanks lacking the same key still compare equal, and other saved keys cannot cause a
        // mismatch.
        NBTTagCompound result = new NBTTagCompound();
        for (String key : new String[]{"cachedFluid", "Items", "editMode"}) {
            if (data.func_74764_b(key)) {
                result.func_74782_a(key, data.func_74781_a(key).func_74737_b());
            }
        }
        return result;
    }

    /**
     * Requires that the tile's cachedData, once saved, equals a fresh cache from getNewCache
     * synced from the live structure. A cache that differs from the formed structure refuses with
     * the wait message. Tiles with a null structure are skipped.
     */
    private static void currentCache(TileEntity tile) {
        try {
            Object structure = tile.getClass().getField("structure").get(tile);
            if (structure == null) {
                return;
            }
            Object cache = tile.getClass().getField("cachedData").get(tile);
            Object fresh = tile.getClass().getMethod("getNewCache").invoke(tile);
            // Find the single-argument sync overload that accepts this structure.
            for (Method method : fresh.getClass().getMethods()) {
                if (method.getName().equals("sync") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(structure)) {
                    method.invoke(fresh, structure);
                    break;
                }
            }
            // If no sync overload matched, fresh is saved exactly as getNewCache returned it.
            NBTTagCompound savedCache = new NBTTagCompound();
            NBTTagCompound savedFresh = new NBTTagCompound();
            cache.getClass().getMethod("save", NBTTagCompound.class).invoke(cache, savedCache);
            fresh.getClass().getMethod("save", NBTTagCompound.class).invoke(fresh, savedFresh);
            require(savedCache.equals(savedFresh),
                    "Wait for the Mekanism tank contents to finish updating");
        } catch (ReflectiveOperationException failure) {
            // Missing fields or methods, and exceptions thrown inside invoked methods, surface as
            // the same refusal type used for player messages.
            throw new IllegalArgumentException("Cannot preserve Mekanism tank cache", failure);
        }
    }

    private MekanismTankCompat() {}
}
