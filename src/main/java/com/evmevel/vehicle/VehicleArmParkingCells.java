/*
 * Flattens a structure and its parking geometry into fixed cells and per-arm payload offsets, then
 * tests candidate poses against them without allocating. Each fixed cell has a body, an owning arm
 * (or -1) and a stored flag. Fixed cells are the native cells other than materialized payload
 * cells, plus each arm's stored section cells. `fits` translates every fixed cell by its body and
 * places every payload cell through the chosen candidate into one open-addressing table. The table
 * is reused across calls through a generation stamp. A pose fails on an out-of-range coordinate, a
 * span of 64 or more on any axis, or a collision that `put` does not allow.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmParkingCandidates;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.GridCouplerParking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.BlockPos;

/** Allocation-free collision check for one complete pose. */
final class VehicleArmParkingCells {
    /**
     * Caps payload cells plus fixed cells; the table is sized to at least twice that sum, keeping
     * it at most half full.
     */
    static final int MAX_ENTRIES = 65536;
    /**
     * Consulted only at construction, and only for arms that have a zero-phase candidate, to
     * decide which owner-member cells the arm may later overlap.
     */
    interface Displacement {
        /** True when the arm at the given zero-phase candidate displaces this section cell. */
        boolean allowed(GearTileEntity arm, ArmParkingCandidates.Candidate zero, VehicleStructure.Cell cell);
    }
    /**
     * Construction-time record before flattening; owner -1 means no arm may displace the cell.
     */
    private static final class Fixed {
        final BlockPos pos;
        final int body;
        final int owner;
        final boolean stored;
        Fixed(BlockPos p, int b, int o, boolean s) {
            pos = p;
            body = b;
            owner = o;
            stored = s;
        }
    }
    private final VehicleArmParkingGeometry geometry;
    /**
     * Parallel arrays indexed by fixed-cell number, copied from the Fixed list.
     */
    private final int[] fx;
    private final int[] fy;
    private final int[] fz;
    private final int[] fb;
    private final int[] fowner;
    /**
     * Index of the last candidate with phase 0 for each arm, or -1 when the arm has none.
     */
    private final int[] zeroOption;
    private final boolean[] fstored;
    /**
     * Unrotated payload offsets per arm, transformed by the chosen candidate in fits.
     */
    private final int[][] payloadX;
    private final int[][] payloadY;
    private final int[][] payloadZ;
    /**
     * Hash table slots; a slot is occupied only when its stamp equals the current generation, so
     * no clearing is needed between poses.
     */
    private final long[] xs;
    private final long[] ys;
    private final long[] zs;
    private final int[] stamps;
    private final int[] owners;
    private final boolean[] stored;
    /**
     * Table capacity minus one; capacity is a power of two, so masking replaces a modulo.
     */
    private final int mask;
    private int generation;
    /**
     * Bounding box of the cells inserted for the current pose, reset at the start of each fits
     * call.
     */
    private long minX;
    private long minY;
    private long minZ;
    private long maxX;
    private long maxY;
    private long maxZ;
    private int count;

    VehicleArmParkingCells(
        VehicleStructure source,
        VehicleArmParkingGeometry g,
        Displacement displacement
    ) {
        geometry = g;
        int n = g.arms.size();
        zeroOption = new int[n];
        Arrays.fill(zeroOption, -1);
        Map<BlockPos, Integer> nativePayloads = new HashMap<>();
        Map<BlockPos, Integer> sectionOwners = new HashMap<>();
        int payloadCount = 0;
        payloadX = new int[n][];
        payloadY = new int[n][];
        payloadZ = new int[n][];
        for (int i = 0; i < n; ++i) {
            VehicleArmParkingGeometry.Arm arm = g.arms.get(i);
            // This local count shadows the field of the same name and only sizes this arm's
            // payload arrays.
            int count = arm.payload.blocks.cells.size();
            // addExact throws ArithmeticException on int overflow before the budget check can be
            // fooled.
            payloadCount = Math.addExact(payloadCount, count);
            if (payloadCount > MAX_ENTRIES) throw new IllegalArgumentException("Arm parking payload budget exceeded");
            payloadX[i] = new int[count];
            payloadY[i] = new int[count];
            payloadZ[i] = new int[count];
            for (int j = 0; j < count; ++j) {
                VehicleStructure.Cell c = arm.payload.blocks.cells.get(j);
                payloadX[i][j] = c.pos.func_177958_n();
                payloadY[i][j] = c.pos.func_177956_o();
                payloadZ[i][j] = c.pos.func_177952_p();
                // Materialized payload cells also sit in the native structure; recording their
                // placed position lets the fixed list skip them, and two arms claiming one
                // position throws.
                if (arm.payload.materialized()
                    && nativePayloads.put(arm.payload.placedCellPosition(arm.owner, j), i) != null)
                    throw new IllegalArgumentException("Multiple arms own one native payload cell");
            }
            for (int j = 0; j < arm.options.candidates.size(); ++j)
                if (arm.options.candidates.get(j).phase == 0D) zeroOption[i] = j;
            // Arms without a zero-phase candidate claim no section cells, so their payload can
            // only take over their own stored cells.
            if (zeroOption[i] < 0) continue;
            for (BlockPos p : arm.owner.members()) {
                VehicleStructure.Cell c = source.at(p);
                if (c == null
                    || !displacement.allowed(arm.owner, arm.options.candidates.get(zeroOption[i]), c))
                    continue;
                // A section cell displaceable by two arms would make takeover ambiguous, so it
                // throws.
                if (sectionOwners.put(p, i) != null)
                    throw new IllegalArgumentException("Multiple arm section owners");
            }
        }
        List<Fixed> list = new ArrayList<>();
        for (VehicleStructure.Cell c : source.cells) {
            if (nativePayloads.containsKey(c.pos)) continue;
            // Every remaining native cell needs a section body to be translated; a missing one
            // throws.
            Integer body = g.topology.section.get(c.pos);
            if (body == null) throw new IllegalArgumentException("Native arm parking section unavailable");
            list.add(
                new Fixed(c.pos, body, sectionOwners.getOrDefault(c.pos, -1), false)
            );
        }
        for (int i = 0; i < n; ++i) {
            VehicleArmParkingGeometry.Arm arm = g.arms.get(i);
            for (VehicleStructure.Cell cell : arm.owner.storedSectionCells())
                list.add(
                    new Fixed(arm.owner.func_174877_v().func_177971_a(cell.pos), arm.body, i, true)
                );
        }
        // The long cast keeps the sum from overflowing int; this repeats the budget check now that
        // fixed cells are counted.
        if ((long) list.size() + payloadCount > VehicleArmParkingCells.MAX_ENTRIES)
            throw new IllegalArgumentException("Arm parking native cell budget exceeded");
        fx = new int[list.size()];
        fy = new int[list.size()];
        fz = new int[list.size()];
        fb = new int[list.size()];
        fowner = new int[list.size()];
        fstored = new boolean[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            Fixed f = list.get(i);
            fx[i] = f.pos.func_177958_n();
            fy[i] = f.pos.func_177956_o();
            fz[i] = f.pos.func_177952_p();
            fb[i] = f.body;
            fowner[i] = f.owner;
            fstored[i] = f.stored;
        }
        // Picks the smallest power of two that is at least 2 and at least twice the entry count;
        // for 5 fixed plus 3 payload cells, c doubles 2, 4, 8, 16 and stops at 16, giving mask 15.
        int c = 2;
        while (c < 2 * (list.size() + payloadCount)) c <<= 1;
        mask = c - 1;
        xs = new long[c];
        ys = new long[c];
        zs = new long[c];
        stamps = new int[c];
        owners = new int[c];
        stored = new boolean[c];
    }

    boolean fits(GridCouplerParking.View pose) {
        // Rejecting translations beyond 999,000,000 on any axis keeps the sums below within the
        // range that put accepts.
        for (int b = 0; b < geometry.topology.sections.size(); ++b)
            for (int a = 0; a < 3; ++a) {
                long v = pose.translation(b, a);
                if (v < -999_000_000L || v > 999_000_000L) return false;
            }
        // After 2^32 calls the counter wraps back to 0, which matches the unused stamps, so all
        // stamps are cleared and counting restarts at 1.
        if (++generation == 0) {
            Arrays.fill(stamps, 0);
            generation = 1;
        }
        count = 0;
        minX = minY = minZ = Long.MAX_VALUE;
        maxX = maxY = maxZ = Long.MIN_VALUE;
        // Fixed cells pass arm -1, so any fixed cell landing on an occupied slot fails the pose.
        for (int i = 0; i < fx.length; ++i)
            if (!put(
                fx[i] + pose.translation(fb[i], 0),
                fy[i] + pose.translation(fb[i], 1),
                fz[i] + pose.translation(fb[i], 2),
                fowner[i],
                fstored[i],
                -1,
                pose
            )) return false;
        for (int armIndex = 0; armIndex < geometry.arms.size(); ++armIndex) {
            VehicleArmParkingGeometry.Arm arm = geometry.arms.get(armIndex);
            int option = pose.option(armIndex);
            // An out-of-range option rejects the pose instead of throwing.
            if (option < 0 || option >= arm.options.candidates.size()) return false;
            ArmParkingCandidates.Candidate candidate = arm.options.candidates.get(option);
            long tx = pose.translation(arm.body, 0);
            long ty = pose.translation(arm.body, 1);
            long tz = pose.translation(arm.body, 2);
            for (int i = 0; i < payloadX[armIndex].length; ++i) {
                int x = payloadX[armIndex][i];
                int y = payloadY[armIndex][i];
                int z = payloadZ[armIndex][i];
                // Position = body translation + candidate origin + candidate basis × offset, in
                // long arithmetic; with an identity basis, origin (1,0,0), translation (10,0,0)
                // and offset (2,3,4) the cell lands at (13,3,4).
                long px = tx + candidate.x + (long) candidate.basis(0, 0) * x
                    + (long) candidate.basis(0, 1) * y
                    + (long) candidate.basis(0, 2) * z;
                long py = ty + candidate.y + (long) candidate.basis(1, 0) * x
                    + (long) candidate.basis(1, 1) * y
                    + (long) candidate.basis(1, 2) * z;
                long pz = tz + candidate.z + (long) candidate.basis(2, 0) * x
                    + (long) candidate.basis(2, 1) * y
                    + (long) candidate.basis(2, 2) * z;
                // Payload cells are inserted with owner -1, so a second payload cell on the same
                // spot, including one on a cell just taken over, fails.
                if (!put(px, py, pz, -1, false, armIndex, pose)) return false;
            }
        }
        // An empty pose is rejected, as is one with more than 32768 distinct cells.
        return count > 0 && count <= VehicleArmParkingCells.MAX_ENTRIES / 2;
    }

    private boolean put(
        long x,
        long y,
        long z,
        int owner,
        boolean isStored,
        int arm,
        GridCouplerParking.View pose
    ) {
        if (x < -1_000_000_000L
            || x > 1_000_000_000L
            || y < -1_000_000_000L
            || y > 1_000_000_000L
            || z < -1_000_000_000L
            || z > 1_000_000_000L) return false;
        // Linear probing from the hashed slot; the half-full sizing guarantees a free slot is
        // found.
        int i = hash(x, y, z) & mask;
        while (stamps[i] == generation) {
            if (xs[i] == x && ys[i] == y && zs[i] == z) {
                // A collision fails if the incoming cell is fixed, if the slot is not owned by
                // this arm, or if it is an unstored section cell while the arm is not at its
                // zero-phase option.
                if (arm < 0
                    || owners[i] != arm
                    || (!stored[i] && pose.option(arm) != zeroOption[arm])) return false;
                // A payload cell may take over a section cell of its own arm (stored, or at the
                // zero-phase option); the cell is then released from that owner.
                owners[i] = -1;
                stored[i] = false;
                return true;
            }
            i = (i + 1) & mask;
        }
        // Only new cells widen the box; an x range from 0 to 64 fails, and 0 to 63 passes.
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        if (maxX - minX >= 64L
            || maxY - minY >= 64L
            || maxZ - minZ >= 64L) return false;
        stamps[i] = generation;
        xs[i] = x;
        ys[i] = y;
        zs[i] = z;
        owners[i] = owner;
        stored[i] = isStored;
        ++count;
        return true;
    }

    private static int hash(long x, long y, long z) {
        // Mixes the three coordinates with fixed multipliers and folds the high 32 bits into the
        // low, since the caller keeps only the masked low bits.
        long h = x * 73_856_093L ^ y * 19_349_663L ^ z * 83_492_791L;
        return (int) (h ^ (h >>> 32));
    }
}
