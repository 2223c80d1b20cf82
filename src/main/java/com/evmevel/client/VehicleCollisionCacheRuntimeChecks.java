/*
 * Runs runtime checks of the vehicle collision cache against a copy of a saved craft, throwing
 * IllegalStateException at the first broken rule and printing a pass line with the number of
 * passed checks. Each cached collision is compared with a freshly built VehicleCollision for the
 * same view, so results must match exactly while the cache stays within 20 entries and 120000 box
 * weight. Canopy poses are set directly on tile fields, and each change to canopy, gear, seat,
 * door or ramp data must cause a miss. Further sections cover wrapper isolation, separate crafts
 * and worlds, foreign blocks whose boxes change and must bypass the cache, and clearing while
 * background work is queued.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleCollisionCache;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldServer;

final class VehicleCollisionCacheRuntimeChecks {
    /**
     * Counts passed requirements. It is static, so run resets it first.
     */
    private static int checks;

    /**
     * Increments the counter only when the condition holds, so the printed total counts passes and
     * no failure is ever counted.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("vehicle collision cache: " + message);
        checks++;
    }

    /**
     * Box lists must be equal in order, not just as sets. Oriented bounds are compared at four
     * yaws, including non-right angles such as 23 and 179.5, so a cached rotation mismatch cannot
     * hide behind axis-aligned cases.
     */
    private static void equal(VehicleCollision actual, VehicleCollision expected, String context) {
        require(actual.boxes.equals(expected.boxes), context + " exact ordered boxes "
                + actual.boxes.size() + "/" + expected.boxes.size());
        require(actual.bounds.equals(expected.bounds), context + " local bounds");
        for (float yaw : new float[] { 0.0F, 23.0F, 90.0F, 179.5F }) {
            require(actual.bounds(yaw).equals(expected.bounds(yaw)), context + " oriented bounds yaw=" + yaw);
        }
    }

    /**
     * Returns the cached wrapper, not the fresh one, so callers can compare identity and counters
     * afterwards.
     */
    private static VehicleCollision check(VehicleCollisionCache cache, VehicleWorld view, String context) {
        VehicleCollision result = cache.collision(view);
        equal(result, new VehicleCollision(view), context);
        // This bound is enforced on every check, so each loop below that adds poses also proves
        // the cache never grows past it.
        require(cache.entries() <= 20 && cache.boxes() <= 120000,
                context + " bounded entries and coordinate weight");
        return result;
    }

    /**
     * Substitutes the cell at pos, or appends one if none exists. Seat, facing and gear count are
     * carried over unchanged.
     */
    private static VehicleStructure replace(VehicleStructure source, BlockPos pos, IBlockState state,
            NBTTagCompound data) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        boolean added = false;
        for (VehicleStructure.Cell c : source.cells) {
            if (c.pos.equals(pos)) {
                cells.add(new VehicleStructure.Cell(pos, state, data));
                added = true;
            } else cells.add(c);
        }
        if (!added) cells.add(new VehicleStructure.Cell(pos, state, data));
        return new VehicleStructure(cells, source.seat, source.facing, source.gearCount);
    }

    /**
     * Builds a two-cell craft: a pilot seat at the position also used as the seat, plus one chosen
     * block at pos, facing north with a gear count of 1.
     */
    private static VehicleStructure small(IBlockState extra, BlockPos pos, NBTTagCompound data) {
        return new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a,
                        ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(pos, extra, data)), BlockPos.field_177992_a, EnumFacing.NORTH, 1);
    }

    /**
     * Selects canopies that both draw and are opening. These are the tiles pose moves together.
     */
    private static List<TileEntityCanopy> owners(VehicleWorld view) {
        List<TileEntityCanopy> result = new ArrayList<TileEntityCanopy>();
        for (TileEntity raw : view.tiles.values()) {
            if (raw instanceof TileEntityCanopy && ((TileEntityCanopy) raw).draws()
                    && ((TileEntityCanopy) raw).opening()) result.add((TileEntityCanopy) raw);
        }
        return result;
    }

    /**
     * Sets each owner's progress directly without ticking. targetOpen becomes true when the value
     * is not below the old progress. For example, going from 0.5 to 0.25 gives false, while
     * repeating the same value gives true.
     */
    private static void pose(VehicleWorld view, float value) {
        for (TileEntityCanopy tile : owners(view)) {
            tile.previous = tile.progress;
            tile.progress = value;
            tile.targetOpen = value >= tile.previous;
        }
    }

    /**
     * Proves that a change reaches the cache key: the change is applied, the result must still
     * equal a fresh build, and the miss counter must have grown.
     */
    private static void invalidation(VehicleCollisionCache cache, VehicleWorld view, Runnable change,
            String context) {
        long misses = cache.misses();
        change.run();
        check(cache, view, context);
        require(cache.misses() > misses, context + " rejects prior geometry key");
    }

    /**
     * Polls every millisecond, ticking the cache, until warming ends or five seconds pass. It then
     * requires that warming has stopped.
     */
    private static void awaitWork(VehicleCollisionCache cache, VehicleWorld view) throws InterruptedException {
        long deadline = System.nanoTime() + 5000000000L;
        while (cache.warming() && System.nanoTime() < deadline) {
            Thread.sleep(1L);
            cache.tick(view);
        }
        require(!cache.warming(), "bounded worker completes within five seconds");
    }

    static void run(EntityGroundVehicle saved) throws Exception {
        // Resetting here makes the printed count cover this run alone.
        checks = 0;
        // Copy the saved craft, keeping only vanilla and own-mod cells.
        List<VehicleStructure.Cell> safe = new ArrayList<VehicleStructure.Cell>();
        // Keeps only cells whose block is registered under the minecraft or evmevel namespace.
        // Cells with a null registry name are dropped.
        for (VehicleStructure.Cell c : saved.structure.cells) {
            ResourceLocation id = c.state.func_177230_c().getRegistryName();
            if (id != null && (id.func_110624_b().equals("minecraft") || id.func_110624_b().equals("evmevel")))
                safe.add(c);
        }
        final VehicleStructure snapshot = new VehicleStructure(safe, saved.structure.seat,
                saved.structure.facing, saved.structure.gearCount);
        VehicleWorld view = new VehicleWorld(saved.field_70170_p, snapshot);
        VehicleCollisionCache cache = new VehicleCollisionCache();
        // Each reset in this method seeds the cache with a freshly built collision for the same
        // view.
        cache.reset(view, new VehicleCollision(view));
        require(!owners(view).isEmpty(), "actual saved craft supplies an opening canopy");

        // After reset the background worker must publish every canopy pose,
        // so stepping through them later never misses the cache.
        final VehicleWorld prewarmed = new VehicleWorld(saved.field_70170_p, snapshot);
        final VehicleCollisionCache prepared = new VehicleCollisionCache();
        prepared.reset(prewarmed, new VehicleCollision(prewarmed));
        // Exactly one owner is required so that the 17 prepared entries correspond to its
        // sixteenth poses 0 through 16.
        require(owners(prewarmed).size() == 1, "actual craft has one independently opening owner for all-pose prewarm");
        awaitWork(prepared, prewarmed);
        require(prepared.entries() >= 17,
                "background preparation publishes all seventeen actual canopy poses");
        long preparedMisses = prepared.misses();
        long preparedHits = prepared.hits();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i <= 16; i++) {
                // The second pass walks backwards. For example, i=0 gives step 16 and i=16 gives
                // step 0, so 34 checks run in total.
                int step = pass == 0 ? i : 16 - i;
                pose(prewarmed, step / 16.0F);
                check(prepared, prewarmed, "background-prepared " + (pass == 0 ? "opening" : "reversal") + " pose=" + step);
            }
        }
        // Zero new misses plus at least 34 new hits means every one of the 34 posed checks was
        // served from prepared entries.
        require(prepared.misses() == preparedMisses && prepared.hits() >= preparedHits + 34L,
                "published worker poses hit without any synchronous geometry miss across Open normalization and reversal");

        VehicleCollision first = check(cache, view, "actual saved baseline");
        long hits = cache.hits();
        VehicleCollision second = check(cache, view, "identical cache hit");
        require(cache.hits() > hits, "unchanged actual geometry hits cache");
        // A hit must hand back a distinct wrapper object. Otherwise posing one result would change
        // another.
        require(first != second, "hit returns independent mutable physics wrapper");
        // Posing the first wrapper at yaw 57 must leave the second wrapper's yaw-0 bounds equal to
        // a fresh build.
        first.pose(57.0F);
        require(second.bounds(0.0F).equals(new VehicleCollision(view).bounds(0.0F)),
                "wrapper pose state is isolated");

        for (int i = 0; i <= 16; i++) {
            pose(view, i / 16.0F);
            check(cache, view, "opening pose=" + i);
        }
        hits = cache.hits();
        // The reversal repeats the 17 progress values from the opening loop, although pose now
        // sets targetOpen false; hits must still rise.
        for (int i = 16; i >= 0; i--) {
            pose(view, i / 16.0F);
            check(cache, view, "reversal pose=" + i);
        }
        require(cache.hits() > hits, "reversal reuses exact previously collected poses");

        // More distinct poses than the entry limit must keep the cache bounded.
        long boundedMisses = cache.misses();
        // Uses 23 spaced values, such as (0 + 0.25) / 23 for i=0. This is more than the 20-entry
        // limit, so eviction must occur while check keeps enforcing the bound.
        for (int i = 0; i < 23; i++) {
            pose(view, (i + 0.25F) / 23.0F);
            check(cache, view, "bounded distinct pose=" + i);
        }
        require(cache.misses() > boundedMisses && cache.entries() <= 20,
                "more distinct poses than entry limit are bounded");

        TileEntityCanopy canopy = owners(view).get(0);
        // Cycles the angle through 0..3, so 3 becomes 0. The block state stays the same, so only
        // tile data differs.
        invalidation(cache, view, () -> { canopy.large.angle = (canopy.large.angle + 1) % 4; },
                "same-state canopy geometry NBT");
        invalidation(cache, view, () -> { canopy.centeredPlacement = !canopy.centeredPlacement; },
                "canopy placement geometry");
        // Moving the anchor changes which position owns the canopy, and this must count as new
        // geometry.
        invalidation(cache, view, () -> { canopy.anchor = new BlockPos(63, 63, 63); },
                "canopy ownership");

        VehicleWorld installed = new VehicleWorld(saved.field_70170_p, snapshot);
        long generation = cache.generation();
        // Installing a new view must raise the generation so that entries from the earlier install
        // are not reused.
        cache.reset(installed, new VehicleCollision(installed));
        require(cache.generation() > generation, "install resets geometry generation");
        check(cache, installed, "reinstalled actual craft");
        VehicleWorld isolated = new VehicleWorld(saved.field_70170_p, snapshot);
        VehicleCollisionCache other = new VehicleCollisionCache();
        other.reset(isolated, new VehicleCollision(isolated));
        // Two caches over separate views hold different poses (0.25 and 0.75). Checking the first
        // cache again after the second proves neither cache's entries leak into the other.
        pose(installed, 0.25F);
        check(cache, installed, "first craft independent pose");
        pose(isolated, 0.75F);
        check(other, isolated, "second craft independent pose");
        check(cache, installed, "second craft cannot poison first");

        // Requires that the server's world for -1 is non-null and differs from the saved craft's
        // world, so a cache built in it can be compared with the first.
        WorldServer otherWorld = saved.field_70170_p.func_73046_m().func_71218_a(-1);
        require(otherWorld != null && otherWorld != saved.field_70170_p,
                "second actual Minecraft dimension exists");
        VehicleWorld dimension = new VehicleWorld(otherWorld, snapshot);
        // The pose is set before reset, so the dimension cache starts from a non-zero canopy pose.
        pose(dimension, 0.625F);
        VehicleCollisionCache dimensionCache = new VehicleCollisionCache();
        dimensionCache.reset(dimension, new VehicleCollision(dimension));
        check(dimensionCache, dimension, "independent actual dimension");
        check(cache, installed, "different parent world cannot poison first");

        VehicleWorld gearView = new VehicleWorld(saved.field_70170_p, snapshot);
        VehicleCollisionCache gearCache = new VehicleCollisionCache();
        gearCache.reset(gearView, new VehicleCollision(gearView));
        TileEntityLandingGear gear = null;
        for (TileEntity tile : gearView.tiles.values()) {
            // Uses the first root gear found. Non-root gear tiles are skipped.
            if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                gear = (TileEntityLandingGear) tile;
                break;
            }
        }
        require(gear != null, "actual saved gear root present");
        final TileEntityLandingGear gearRoot = gear;
        // Changes live extension progress only, with no NBT or block state change.
        invalidation(gearCache, gearView, () -> { gearRoot.progress += 0.5F; }, "live gear extension");
        invalidation(gearCache, gearView, () -> {
            NBTTagCompound data = gearRoot.func_189515_b(new NBTTagCompound());
            // Cycles the size through 0..4, so 4 becomes 0. It is written back through the tile's
            // own NBT round trip.
            data.func_74768_a("GearSize", (gearRoot.getSize() + 1) % 5);
            gearRoot.func_145839_a(data);
        }, "same-state gear size NBT");

        VehicleStructure.Cell seat = snapshot.at(snapshot.seat);
        VehicleWorld seatView = new VehicleWorld(saved.field_70170_p, snapshot);
        VehicleCollisionCache seatCache = new VehicleCollisionCache();
        seatCache.reset(seatView, new VehicleCollision(seatView));
        invalidation(seatCache, seatView, () -> {
            // The seat's NBT is edited and the view is given a rebuilt structure, so the cache
            // must see new pilot height settings through the install. The require inside the
            // change also counts as a check.
            NBTTagCompound data = seat.tileData();
            require(data != null, "actual pilot seat has NBT");
            data.func_74768_a("PilotHeight", (data.func_74762_e("PilotHeight") + 1) % 4);
            seatView.update(replace(snapshot, seat.pos, seat.state, data));
        }, "pilot height settings");

        BlockPos p = new BlockPos(2, 0, 0);
        // A small craft with a door whose property is false. The change installs the same door
        // with the property set true.
        VehicleWorld door = new VehicleWorld(saved.field_70170_p, small(
                Blocks.field_150454_av.func_176223_P().func_177226_a(BlockDoor.field_176519_b, false), p, null));
        VehicleCollisionCache doorCache = new VehicleCollisionCache();
        doorCache.reset(door, new VehicleCollision(door));
        invalidation(doorCache, door, () -> {
            door.update(replace(door.structure, p, door.func_180495_p(p)
                    .func_177226_a(BlockDoor.field_176519_b, true), null));
        }, "door state install");

        // Configures a source ramp tile whose serialized NBT becomes the data of the ramp cells
        // below.
        TileEntityControlledRamp sourceRamp = new TileEntityControlledRamp();
        sourceRamp.func_174878_a(p);
        sourceRamp.sourceY = 0;
        sourceRamp.row = 1;
        sourceRamp.length = 3;
        sourceRamp.treadPixels = 4;
        sourceRamp.setHalfOffsets(0, 0);
        sourceRamp.origins.add(p);
        // A ramp frozen into the craft itself.
        sourceRamp.vehicleFrozen = true;
        VehicleWorld ramp = new VehicleWorld(saved.field_70170_p, small(
                ModBlocks.CONTROLLED_RAMP.func_176223_P(), p,
                sourceRamp.func_189515_b(new NBTTagCompound())));
        TileEntityControlledRamp rampTile = (TileEntityControlledRamp) ramp.func_175625_s(p);
        // The ramp is moved before reset, so the seeded collision reflects its moved state.
        rampTile.move(true, 1.0, ramp.func_82737_E(), 60, false);
        VehicleCollisionCache rampCache = new VehicleCollisionCache();
        rampCache.reset(ramp, new VehicleCollision(ramp));
        // Changing the half offsets alters frozen tread geometry held in tile data, which must
        // miss.
        invalidation(rampCache, ramp, () -> rampTile.setHalfOffsets(0, -2),
                "frozen ramp tread/source geometry NBT");
        // Replaces the ramp cell with a plain block. Because the structure changed, the cache is
        // reset before checking parity.
        VehicleStructure rampNext = replace(ramp.structure, p, Blocks.field_150333_U.func_176223_P(), null);
        ramp.update(rampNext);
        rampCache.reset(ramp, new VehicleCollision(ramp));
        check(rampCache, ramp, "ramp endpoint replacement install");

        // Unknown block whose collision box height can change at any time.
        final double[] height = new double[] { 0.25D };
        // The box height is read from the array on every call, so changing height[0] alters
        // collision without any block state or NBT change. The array lets the anonymous class read
        // a value that changes.
        Block foreign = new Block(Material.field_151576_e) {
            @Override
            public AxisAlignedBB func_180646_a(IBlockState s, IBlockAccess w, BlockPos q) {
                return new AxisAlignedBB(0.0D, 0.0D, 0.0D, 1.0D, height[0], 1.0D);
            }
        };

        // A frozen ramp whose source is the unknown block must never be cached.
        VehicleWorld foreignRampView = new VehicleWorld(saved.field_70170_p,
                small(ModBlocks.CONTROLLED_RAMP.func_176223_P(), p,
                        sourceRamp.func_189515_b(new NBTTagCompound())));
        TileEntityControlledRamp foreignRamp = (TileEntityControlledRamp) foreignRampView.func_175625_s(p);
        foreignRamp.move(true, 1.0D, foreignRampView.func_82737_E(), 60, false);
        // A foreign state is assigned as the ramp's source after the move, so the cache cannot
        // rely on the block state to describe its geometry.
        foreignRamp.source = foreign.func_176223_P();
        VehicleCollisionCache foreignRampCache = new VehicleCollisionCache();
        foreignRampCache.reset(foreignRampView, new VehicleCollision(foreignRampView));
        // Right after reset nothing may be stored, because the foreign source is rejected before
        // the ramp is serialized.
        require(foreignRampCache.entries() == 0, "frozen ramp foreign source is rejected before NBT serialization");
        long foreignRampHits = foreignRampCache.hits();
        long foreignRampMisses = foreignRampCache.misses();
        check(foreignRampCache, foreignRampView, "foreign source frozen ramp initial");
        height[0] = 0.625D;
        check(foreignRampCache, foreignRampView, "foreign source frozen ramp changed mutable adapter");
        // Two checks with no new hit and at least two new misses mean both lookups rebuilt
        // geometry.
        require(foreignRampCache.entries() == 0 && foreignRampCache.hits() == foreignRampHits
                && foreignRampCache.misses() >= foreignRampMisses + 2L,
                "foreign ramp source never reuses cached geometry");
        // Restores the starting height because the same foreign block is reused in the next
        // section.
        height[0] = 0.25D;

        VehicleWorld dynamic = new VehicleWorld(saved.field_70170_p, small(foreign.func_176223_P(), p, null));
        VehicleCollisionCache fallback = new VehicleCollisionCache();
        fallback.reset(dynamic, new VehicleCollision(dynamic));
        VehicleCollision old = check(fallback, dynamic, "foreign adapter initial");
        long oldHits = fallback.hits();
        height[0] = 0.875D;
        VehicleCollision changed = check(fallback, dynamic, "foreign mutable collision");
        // With height 0.875 the boxes must differ from the 0.25 result, and the hit count must not
        // change, so the old result was not served.
        require(!old.boxes.equals(changed.boxes) && fallback.hits() == oldHits,
                "foreign changing geometry bypasses cache");

        // Clearing while work is queued must keep stale results out of the next install.
        VehicleWorld queued = new VehicleWorld(saved.field_70170_p, snapshot);
        VehicleCollisionCache async = new VehicleCollisionCache();
        async.reset(queued, new VehicleCollision(queued));
        // One tick after reset queues canopy prewarm work, which warming must report before the
        // clear.
        async.tick(queued);
        require(async.warming(), "actual canopy prewarm has queued work before invalidation");
        long prior = async.generation();
        async.clear();
        require(async.generation() > prior, "clear invalidates outstanding generation");
        VehicleWorld replacement = new VehicleWorld(saved.field_70170_p, small(
                Blocks.field_150348_b.func_176223_P(), p, null));
        // The cache is reset with an unrelated one-block craft. The 25 ms sleep gives the old job
        // time to finish before the next tick, so a late result would surface here if generations
        // were ignored.
        async.reset(replacement, new VehicleCollision(replacement));
        Thread.sleep(25L);
        async.tick(replacement);
        awaitWork(async, replacement);
        check(async, replacement, "stale async completion cannot replace new install");

        // Clears every cache created in this run.
        cache.clear();
        prepared.clear();
        other.clear();
        dimensionCache.clear();
        gearCache.clear();
        seatCache.clear();
        doorCache.clear();
        rampCache.clear();
        foreignRampCache.clear();
        fallback.clear();
        async.clear();
        // Prints the pass line with the final count of checks.
        System.out.println("[evmevel][reprolab] vehicle-collision-cache PASS checks=" + checks
                + " background-published-17-poses zero-miss-opening-and-reversal exact-fresh-parity independent-wrappers"
                + " reversal ownership config-NBT gear seat-height door-state ramp-journal-and-install"
                + " foreign-dynamic-and-frozen-ramp-source-fallback install-generation stale-worker-isolation bounded-entries-and-weight"
                + " actual-dimension-isolation");
    }
}
