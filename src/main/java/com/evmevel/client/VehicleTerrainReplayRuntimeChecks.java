/*
 * Runs a world-backed check of the vehicle collision terrain cache. It builds a 40-cell vehicle,
 * steps it at a fixed origin and requires four things: an uncached step queries terrain; a repeat
 * step inside one withTerrainCache batch makes zero queries and gives the same result; a later
 * batch sees a change at floor; and an exception thrown inside a batch escapes unchanged, after
 * which an ordinary step queries terrain again. Any failed check throws, and the outer finally
 * clears floor and the craft.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** World-backed proof of terrain cache capture, reuse, invalidation and cleanup. */
final class VehicleTerrainReplayRuntimeChecks {
    /**
     * A failed check throws at once, which aborts run before the PASS line is printed.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("vehicle replay terrain: " + message);
    }

    /**
     * The clip asks for a -0.3 move, so the checks read -0.3 as unobstructed and 0 as blocked; end
     * sits in finally so a throwing clip still closes the collision pass.
     */
    private static double step(WorldServer world, EntityGroundVehicle craft, BlockPos origin) {
        craft.collision.begin(world, craft);
        try {
            return craft.collision.clip(world, craft, origin.func_177958_n(), origin.func_177956_o(),
                    origin.func_177952_p(), -0.3D, 1, 0F);
        } finally { craft.collision.end(); }
    }

    static void run(WorldServer world) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Cells run along x while z alternates between 0 and 2 (x=3 gives z=2), and only cell 0
        // uses PILOT_SEAT; this layout is what the box-count check below relies on.
        for (int x = 0; x < 40; x++) cells.add(new VehicleStructure.Cell(
                new BlockPos(x, 0, (x % 2) * 2), x == 0 ? ModBlocks.PILOT_SEAT.func_176223_P()
                : Blocks.field_150348_b.func_176223_P(), null));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        // floor is the one block the test toggles to flip a step's result between -0.3 and 0.
        BlockPos origin = new BlockPos(340, 200, 240), floor = origin.func_177982_a(1, -1, 2);
        craft.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
        require(craft.collision.boxes.size() > 32, "fixture exercises clustered terrain cache");
        require(world.func_175623_d(floor), "isolated test floor starts empty");
        try {
            // The checks read terrainQueries right after each step and treat it as that step's
            // query count.
            double before = step(world, craft, origin); int uncached = craft.collision.terrainQueries;
            require(before == -0.3D && uncached > 0, "ordinary uncached empty-space step");

            // Within one batch, a second full step at the same position must reuse cached terrain
            // and still produce the same movement.
            int[] queries = new int[] {0, 0};
            // The lambda cannot assign locals, so the counts escape through the queries array.
            craft.collision.withTerrainCache(world, craft, () -> {
                require(step(world, craft, origin) == before, "first replay matches ordinary step");
                queries[0] = craft.collision.terrainQueries;
                require(step(world, craft, origin) == before, "second replay preserves exact movement");
                queries[1] = craft.collision.terrainQueries;
            });
            require(queries[0] > 0 && queries[1] == 0, "second replay reuses terrain without dropping physics");

            // The next batch must see normal world changes immediately.
            world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 2);
            // This batch starts after floor changed, so a 0 result with fresh queries shows
            // nothing cached carries across batches.
            craft.collision.withTerrainCache(world, craft, () -> {
                require(step(world, craft, origin) == 0D, "next batch sees newly placed support");
                require(craft.collision.terrainQueries > 0, "new batch never retains prior-world terrain");
            });
            // Clearing floor here makes the exception batch expect -0.3 again.
            world.func_175698_g(floor);

            // Exceptions must propagate and the cache must still be cleared afterwards.
            RuntimeException marker = new RuntimeException("expected replay fixture exception");
            // The IllegalStateException after the batch is also a RuntimeException, so if marker
            // never escapes, the identity check below catches it.
            try {
                craft.collision.withTerrainCache(world, craft, () -> {
                    require(step(world, craft, origin) == -0.3D, "exception batch sees removed support");
                    throw marker;
                }); throw new IllegalStateException("exception did not escape replay");
            } catch (RuntimeException expected) {
                require(expected == marker, "original replay exception propagates");
                world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 2);
                // An ordinary step outside any batch must query terrain and see the re-placed
                // floor.
                require(step(world, craft, origin) == 0D && craft.collision.terrainQueries > 0,
                        "exception finally clears replay cache before next ordinary step");
                // The queries field prints the uncached count, the first batch count and the
                // second batch count.
                System.out.println("[evmevel][reprolab] vehicle-replay-terrain PASS identical-full-steps " +
                        "reused-sections changed-obstacles-between-batches exception-finally no-leaked-cache queries=" +
                        uncached + "/" + queries[0] + "/" + queries[1]);
            }
        } finally { world.func_175698_g(floor); craft.func_70106_y(); }
    }
}
