/*
 * Checks the canopy collision-owner index against a brute-force chunk scan in a live client world,
 * then records what each costs. run first checks that each regular 1x1 glass model, posed at
 * mounts 0 to 3, stays inside the unit cell. It then fills a 32 by 32 by 6 slab of chunk tile maps
 * with unrelated programmable glass and places one canopy owner below it. Through
 * CanopyInteractions it checks boundary, far-query, pairing, unload, reload and removal behavior.
 * Each failed expectation throws through require, and the finally block removes the owner and the
 * glass entries this run inserted.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntableEvents;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;

final class CollisionOwnerChecks {
    /**
     * All checks go through here, so a failure stops run with an IllegalStateException carrying
     * the prefixed reason; run's finally block still cleans up.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException("collision-owner: " + why); }

    /**
     * Brute-force baseline: visits each loaded chunk overlapping the padded region and keeps each
     * canopy tile whose block box meets the padded box and whose draws() is true. The padding
     * argument 12.0 matches the one passed to the index query in run, so both sides use the same
     * margin. Chunk bounds come from floored coordinates shifted right by 4, which also floors
     * negatives: a minimum X of -3.5 floors to -4 and shifts to chunk -1.
     */
    private static List<TileEntityCanopy> reference(World world, AxisAlignedBB region) {
        AxisAlignedBB searchBox = region.func_186662_g(12.0D);
        List<TileEntityCanopy> out = new ArrayList<TileEntityCanopy>();
        for (int chunkX = MathHelper.func_76128_c(searchBox.field_72340_a) >> 4;
                chunkX <= MathHelper.func_76128_c(searchBox.field_72336_d) >> 4; ++chunkX) {
            for (int chunkZ = MathHelper.func_76128_c(searchBox.field_72339_c) >> 4;
                    chunkZ <= MathHelper.func_76128_c(searchBox.field_72334_f) >> 4; ++chunkZ) {
                Chunk chunk = world.func_72863_F().func_186026_b(chunkX, chunkZ);
                // Chunks that are not loaded are skipped, so tiles in them are never reported.
                if (chunk == null) continue;
                for (TileEntity entry : chunk.func_177434_r().values()) {
                    if (entry instanceof TileEntityCanopy && searchBox.func_72326_a(new AxisAlignedBB(entry.func_174877_v()))
                            && ((TileEntityCanopy) entry).draws()) {
                        out.add((TileEntityCanopy) entry);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Times action over 7 rounds of 2000 calls, divides each round into nanoseconds per call,
     * sorts the rounds and returns the middle one, so one slow round does not move the result;
     * sorted values 3,4,4,5,6,9,40 give 5.
     */
    private static long sample(Runnable action) {
        long[] n = new long[7];
        for (int round = 0; round < n.length; ++round) {
            long start = System.nanoTime();
            for (int i = 0; i < 2000; ++i) action.run();
            n[round] = (System.nanoTime() - start) / 2000L;
        }
        Arrays.sort(n);
        return n[n.length / 2];
    }

    static void run(Minecraft mc, File out) throws Exception {
        // Every vertex of the fixed 1x1 glass models must stay inside the unit
        // cell for every mount.
        for (Map.Entry<String, List<CanopyMesh.Face>> model : CanopyMesh.MODELS.entrySet()) {
            // Only the regular 1x1 models must fit the unit cell; all other models are skipped.
            if (!model.getKey().startsWith("regular_1x1_")) continue;
            for (int mount = 0; mount < 4; ++mount) {
                // A fresh settings object for each mount keeps every other setting at its default,
                // so only the mount differs between passes.
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.mount = mount;
                for (CanopyMesh.Face face : CanopyPose.faces(model.getValue(), "regular_canopy_glass", 1, settings, 0)) {
                    for (Vec3d vertex : face.vertices) {
                       require(vertex.field_72450_a >= 0 && vertex.field_72450_a <= 1 && vertex.field_72448_b >= 0
                               && vertex.field_72448_b <= 1 && vertex.field_72449_c >= 0 && vertex.field_72449_c <= 1,
                               "fixed glass leaves conservative cell: " + model.getKey() + " mount=" + mount);
                    }
                }
            }
        }

        World world = mc.field_71441_e;
        // The fixture origin is the chunk-aligned corner of the player's chunk at height 140. The
        // owner sits 16 blocks further along X and Z and 65 lower, at height 75, which is outside
        // the slab's 140 to 145 height range.
        BlockPos base = new BlockPos((mc.field_71439_g.func_180425_c().func_177958_n() >> 4) * 16, 140,
                (mc.field_71439_g.func_180425_c().func_177952_p() >> 4) * 16);
        BlockPos owner = base.func_177982_a(16, -65, 16);
        // Holds only positions this run inserted, so cleanup never removes tile entries that were
        // already in the chunk maps.
        List<BlockPos> background = new ArrayList<BlockPos>();
        try {
            // Fills a 32 by 32 by 6 slab spanning four chunks, putting glass tiles straight into
            // the chunk tile maps. Where the slab was empty this adds 6144 foreign entries for the
            // broadphase to skip.
            for (int x = 0; x < 32; ++x) for (int z = 0; z < 32; ++z) for (int y = 0; y < 6; ++y) {
                BlockPos pos = base.func_177982_a(x, y, z);
                Chunk chunk = world.func_72863_F().func_186026_b(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
                require(chunk != null, "fixture chunk not loaded " + pos);
                // Existing entries are left in place and not recorded.
                if (!chunk.func_177434_r().containsKey(pos)) {
                    TileEntityProgrammableGlass glass = new TileEntityProgrammableGlass();
                    glass.func_145834_a(world);
                    glass.func_174878_a(pos);
                    chunk.func_177434_r().put(pos, glass);
                    background.add(pos);
                }
            }
            world.func_180501_a(owner, Block.func_149684_b("evmevel:regular_canopy_glass").func_176223_P(), 3);
            TileEntityCanopy tile = (TileEntityCanopy) world.func_175625_s(owner);
            // The placed block must create its own canopy tile; the cast throws if the tile there
            // has another type.
            require(tile != null, "native tile missing");

            AxisAlignedBB near = new AxisAlignedBB(owner).func_186662_g(0.20D);
            // A small box 24 blocks below the owner: a probe the owner check compares against the
            // scan, and the workload for the timings.
            AxisAlignedBB particle = new AxisAlignedBB(owner.func_177979_c(24)).func_186662_g(0.10D);
            // The owner must be indexed by its normal load path right after placement, before any
            // manual onLoad call.
            require(CanopyInteractions.owners(world, near).contains(tile), "native onLoad not indexed");

            // Thin boxes just outside each face of the owner must still reach it.
            for (EnumFacing side : EnumFacing.field_82609_l) {
                AxisAlignedBB edge = new AxisAlignedBB(owner.func_177972_a(side)).func_186662_g(0.001D);
                // Each neighbour box is padded by 0.001, so it just overlaps the owner's face;
                // rejecting it early would drop collisions at the block edge.
                require(tile.mayIntersectCollision(edge), "thin boundary collision prematurely rejected " + side);
            }
            // A distant box is rejected by unpaired fixed glass.
            AxisAlignedBB separated = new AxisAlignedBB(owner.func_177979_c(8)).func_186662_g(0.10D);
            require(!tile.mayIntersectCollision(separated), "fixed glass far query retained");

            // With a pair set, the same far box must now be accepted; pair is cleared again so
            // later checks see unpaired glass.
            tile.pair = owner;
            require(tile.mayIntersectCollision(separated), "legacy paired glass must retain broad bounds");
            tile.pair = null;

            // A far collision query must return nothing and leave the tile's
            // posed faces untouched.
            Field posed = TileEntityCanopy.class.getDeclaredField("posedFaces");
            posed.setAccessible(true);
            Object oldGeometry = posed.get(tile);
            List<AxisAlignedBB> missed = new ArrayList<AxisAlignedBB>();
            new CanopyInteractions().collision(new GetCollisionBoxesEvent(world, null, separated, missed));
            require(missed.isEmpty() && posed.get(tile) == oldGeometry,
                    "far collision built or changed fixed roof geometry");
            // The index query uses the same 12 padding as reference and filters by
            // mayIntersectCollision, so the far box must leave no candidates.
            require(CanopyInteractions.INDEX.query(world, separated.func_186662_g(
                    12.0D), candidate -> candidate.mayIntersectCollision(separated)).isEmpty(),
                    "far roof retained in collision broadphase");

            // For four probes (near, particle, and boxes 10 blocks east and 13 blocks south of the
            // owner) the index must return the same owners as the brute-force scan; comparing sets
            // ignores order and duplicates.
            for (AxisAlignedBB q : new AxisAlignedBB[] {near, particle,
                    new AxisAlignedBB(owner.func_177965_g(10)).func_186662_g(0.10D),
                    new AxisAlignedBB(owner.func_177964_d(13)).func_186662_g(0.10D)}) {
                require(new HashSet<TileEntityCanopy>(reference(world, q))
                        .equals(new HashSet<TileEntityCanopy>(CanopyInteractions.owners(world, q))),
                        "owner broadphase changed " + q);
            }
            // Unload must drop the tile from the index and onLoad must bring it back, in that
            // order.
            tile.onChunkUnload();
            require(!CanopyInteractions.owners(world, near).contains(tile), "unloaded tile retained");
            tile.onLoad();
            require(CanopyInteractions.owners(world, near).contains(tile), "reload missing owner");

            List<AxisAlignedBB> direct = new ArrayList<AxisAlignedBB>();
            List<AxisAlignedBB> event = new ArrayList<AxisAlignedBB>();
            tile.addCollisionBoxes(near, direct);
            new CanopyInteractions().collision(new GetCollisionBoxesEvent(world, null, near, event));
            // The event may add boxes from other sources, so the check needs only that the tile's
            // own boxes are contained, not equality.
            require(event.containsAll(direct), "indexed collision lost geometry");

            // Both timings run the same particle query, so the CSV row compares the chunk scan
            // with the index at this fixture's background tile count.
            long before = sample(new Runnable() { public void run() { reference(world, particle); } });
            long after = sample(new Runnable() { public void run() { CanopyInteractions.owners(world, particle); } });
            try (PrintWriter csv = new PrintWriter(new File(out, "collision-owner-costs.csv"))) {
                csv.println("unrelated_loaded_tiles,queries_per_sample,before_ns_per_query,after_ns_per_query");
                csv.println(background.size() + ",2000," + before + "," + after);
            }

            world.func_175698_g(owner);
            require(!CanopyInteractions.owners(world, near).contains(tile), "removed tile retained");
            // The turntable check runs only when no turntable entity lies within 32 of the
            // particle box; then the observer must add nothing. Otherwise expected stays null and
            // the check is skipped.
            List<AxisAlignedBB> expected = world.func_72872_a(EntityTurntable.class,
                    particle.func_186662_g(32.0D)).isEmpty()
                            ? Collections.<AxisAlignedBB>emptyList() : null;
            if (expected != null) {
                List<AxisAlignedBB> actual = new ArrayList<AxisAlignedBB>();
                TurntableEvents.collisions(new GetCollisionBoxesEvent(world, null, particle, actual));
                require(actual.isEmpty(), "empty turntable observer returned collision");
            }
            System.out.println("[evmevel][reprolab] collision-owner PASS tiles=" + background.size()
                    + " before-ns=" + before + " after-ns=" + after
                    + " exact-candidates geometry removal chunk-unload reload empty-turntables"
                    + " fixed-glass-early-rejection authored-bounds thin-boundaries");
        } finally {
            // Runs after a failed require too: removes the owner and exactly the recorded glass
            // positions. Positions in chunks no longer loaded are skipped and keep their entries.
            world.func_175698_g(owner);
            for (BlockPos pos : background) {
                Chunk chunk = world.func_72863_F().func_186026_b(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
                if (chunk != null) chunk.func_177434_r().remove(pos);
            }
        }
    }

    private CollisionOwnerChecks() { }
}
