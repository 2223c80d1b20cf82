/*
 * Runs an in-world self-check of the controlled ramp's geometry cache and then times it. It places
 * a ramp block at a fixed position, sets up a tile with 32 origins and extends it. It then changes
 * one setting at a time, using list identity to see whether geometry was reused or rebuilt. After
 * each change, freshMatches checks that the cached result equals the geometry of a tile rebuilt
 * from saved data. The block that stood at that position is put back afterwards, whether the
 * checks pass or throw.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.TileEntityControlledRamp;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class RampGeometryCacheRuntimeChecks {
    /**
     * Receives each measured sum so the timed geometry calls have an observable result.
     */
    private static volatile int sink;

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("ramp geometry cache: " + message);
    }

    /**
     * Flattens the boxes into a coordinate string with one "minX,minY,minZ,maxX,maxY,maxZ;" group
     * per box, so two lists compare by value and box order, while the identity checks in run
     * compare list instances.
     */
    private static String shape(List<RampGeometry.Box> boxes) {
        StringBuilder value = new StringBuilder();
        for (RampGeometry.Box box : boxes) {
            value.append(box.minX).append(',').append(box.minY).append(',').append(box.minZ).append(',')
                    .append(box.maxX).append(',').append(box.maxY).append(',').append(box.maxZ).append(';');
        }
        return value.toString();
    }

    /**
     * Builds a new tile on the same world and position from the original's saved NBT, so its
     * geometry cannot come from the original's cache, and requires both to give the same boxes at
     * 0.5; an edit that fails to invalidate the cache shows up here as a mismatch.
     */
    private static void freshMatches(TileEntityControlledRamp tile) {
        TileEntityControlledRamp fresh = new TileEntityControlledRamp();
        fresh.func_145834_a(tile.func_145831_w());
        fresh.func_174878_a(tile.func_174877_v());
        fresh.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
        require(shape(tile.geometry(0.5)).equals(shape(fresh.geometry(0.5))),
                "cached geometry differs from a fresh saved cell");
    }

    static void run(World world) {
        BlockPos pos = new BlockPos(20, 80, 20);
        // Kept so the finally block can restore whatever stood at the test position.
        IBlockState previous = world.func_180495_p(pos);
        try {
            world.func_180501_a(pos, ModBlocks.CONTROLLED_RAMP.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 2);
            TileEntityControlledRamp tile = new TileEntityControlledRamp();
            tile.func_145834_a(world);
            tile.func_174878_a(pos);
            tile.sourceY = pos.func_177956_o();
            tile.row = 2;
            tile.length = 16;
            tile.extendSegments = true;
            tile.treadPixels = 2;
            tile.setHalfOffsets(0, 6);
            // Two lanes by 16 rows give 32 origins, with x from pos.x to pos.x+1 and z from
            // pos.z-2 to pos.z+13.
            for (int row = 0; row < 16; row++)
                for (int lane = 0; lane < 2; lane++) tile.origins.add(pos.func_177982_a(lane, 0, row - 2));
            tile.move(true, 1.0, world.func_82737_E(), 60, false);

            List<RampGeometry.Box> settled = tile.geometry(0.0);
            require(!settled.isEmpty(), "fixture is empty");
            // Once settled, different partial values must return the same list instance, not
            // merely equal boxes.
            require(settled == tile.geometry(0.9), "settled rendering rebuilt geometry");
            require(tile.boxes(0.0) == tile.boxes(0.9), "settled collision rebuilt boxes");
            freshMatches(tile);

            // Each following edit changes an input the geometry depends on, and the fresh
            // comparison after it confirms that the cache notices that input.
            tile.interpolation = 1;
            require(settled != tile.geometry(0.0), "curve edit did not invalidate");
            freshMatches(tile);
            tile.setHalfOffsets(-1, 5);
            freshMatches(tile);
            tile.low = 0.25;
            tile.high = 0.75;
            freshMatches(tile);
            tile.treadPixels = 4;
            tile.travelAxis = 1;
            freshMatches(tile);
            tile.extendSegments = false;
            tile.elevator = true;
            tile.speed = 0;
            freshMatches(tile);
            // Origins are changed in place (replace, append, remove), so the cache has to detect
            // changed contents, not just a new list.
            tile.origins.set(0, tile.origins.get(0).func_177974_f());
            freshMatches(tile);
            tile.origins.add(pos.func_177976_e());
            freshMatches(tile);
            tile.origins.remove(1);
            freshMatches(tile);
            List<RampGeometry.Box> ordinary = tile.geometry(0.0);
            tile.moat = true;
            require(ordinary != tile.geometry(0.0), "Moat mode edit did not invalidate geometry");
            freshMatches(tile);
            require(tile.geometry(0.0) == tile.geometry(0.9), "settled Moat geometry rebuilt");
            tile.moat = false;

            // Only the block state's facing changes here while the tile fields stay the same, so
            // the fresh comparison checks that a facing change alone is reflected in the geometry.
            world.func_180501_a(pos, ModBlocks.CONTROLLED_RAMP.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.WEST), 2);
            freshMatches(tile);
            tile.move(false, 1.0, world.func_82737_E(), 60, true);
            // While moving, the poses at 0.1 and 0.9 must be distinct lists.
            require(tile.geometry(0.1) != tile.geometry(0.9), "moving geometry reused a settled pose");
            freshMatches(tile);

            tile.move(false, 0.0, world.func_82737_E(), 60, false);
            freshMatches(tile);
            require(tile.geometry(0.0) == tile.geometry(0.9), "settled retracted geometry was not cached");

            world.func_180501_a(pos, ModBlocks.CONTROLLED_RAMP.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 2);
            // Restores the opening fixture so the benchmark measures the same 32-origin extended
            // ramp.
            tile.origins.clear();
            for (int row = 0; row < 16; row++)
                for (int lane = 0; lane < 2; lane++) tile.origins.add(pos.func_177982_a(lane, 0, row - 2));
            tile.low = 0.0;
            tile.high = 1.0;
            tile.elevator = false;
            tile.extendSegments = true;
            tile.travelAxis = 0;
            tile.interpolation = 0;
            tile.treadPixels = 2;
            tile.speed = 1;
            tile.setHalfOffsets(0, 6);
            tile.move(true, 1.0, world.func_82737_E(), 60, false);
            benchmark(tile);
            System.out.println("[evmevel][reprolab] ramp-geometry-cache PASS settled-open-closed"
                    + " collision-reuse direct-settings origins facing reload moving-poses");
        } catch (ReflectiveOperationException error) {
            // Only the benchmark's reflection throws this checked exception, and it is rethrown
            // unchecked.
            throw new IllegalStateException(error);
        } finally {
            world.func_180501_a(pos, previous, 2);
        }
    }

    private static void benchmark(TileEntityControlledRamp tile) throws ReflectiveOperationException {
        // Looks up the private uncached builder by name and signature, so renaming it or changing
        // its parameters makes getDeclaredMethod throw NoSuchMethodException.
        Method baseline = TileEntityControlledRamp.class.getDeclaredMethod(
                "geometryUncached", EnumFacing.class, double.class);
        baseline.setAccessible(true);
        double[][] times = new double[2][21];
        long[][] allocations = new long[2][21];
        // Fills the cache before timing so that the cached side measures reuse only.
        tile.geometry(0.0);
        // Samples -10 to -1 are warm-up and are not stored, leaving 21 recorded samples per
        // algorithm.
        for (int sample = -10; sample < 21; sample++) {
            for (int offset = 0; offset < 2; offset++) {
                // Alternates which algorithm runs first: sample 0 runs uncached then cached, and
                // sample 1 runs cached then uncached.
                int algorithm = (sample + offset) & 1;
                int sum = 0;
                long bytes = BenchmarkAllocations.currentThreadBytes();
                long start = System.nanoTime();
                for (int query = 0; query < 512; query++) {
                    @SuppressWarnings("unchecked")
                    List<RampGeometry.Box> boxes = algorithm == 0
                            ? (List<RampGeometry.Box>) baseline.invoke(tile, EnumFacing.SOUTH, 1.0)
                            : tile.geometry(0.5);
                    sum += boxes.size();
                }
                long elapsed = System.nanoTime() - start;
                long allocated = BenchmarkAllocations.currentThreadBytes() - bytes;
                sink = sum;
                if (sample >= 0) {
                    times[algorithm][sample] = elapsed / 1_000_000.0;
                    allocations[algorithm][sample] = allocated;
                }
            }
        }
        for (int algorithm = 0; algorithm < 2; algorithm++) {
            // After sorting 21 values, index 10 is the median; times and allocations are sorted
            // separately, so their medians may come from different samples.
            Arrays.sort(times[algorithm]);
            Arrays.sort(allocations[algorithm]);
            System.out.printf(Locale.ROOT,
                    "[evmevel][reprolab] ramp-settled-geometry-benchmark algorithm=%s"
                    + " queries=512 origins=32 median-ms=%.6f allocated-bytes=%d%n",
                    algorithm == 0 ? "uncached" : "cached", times[algorithm][10], allocations[algorithm][10]);
        }
    }
}
