/*
 * Decides whether a built craft can hover and how close it is to the ground. Propulsion blocks are
 * sorted into lift and exhaust roles by their registry path prefix. hoverLift gives each lift
 * block its capacity units, and hoverCapacity sums them and caches the total on the structure
 * along with the active lift count that canHover then reads. Craft weight is measured once and
 * cached the same way, and both cached values are only recomputed while they are negative.
 * clearance scans the chunk storage under the craft's footprint to find the highest block top
 * supporting it.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;

import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** Shared flight rules: lift, thrust and hover checks. */
public final class VehicleFlight {
    private VehicleFlight() {}

    /**
     * A vertical hover thruster counts as lift here and also as exhaust, because exhaust only
     * excludes plates and repulsor arrays.
     */
    public static boolean lift(Block block) {
        if (!(block instanceof BlockPropulsionLight) || block.getRegistryName() == null) {
            return false;
        }
        String path = block.getRegistryName().func_110623_a();
        return path.startsWith("antigravity_plate") || path.startsWith("repulsor_array")
            || path.startsWith("vertical_hover_thruster");
    }

    /** Any propulsion block other than the pure lift plates and repulsor arrays. */
    public static boolean exhaust(Block block) {
        if (!(block instanceof BlockPropulsionLight) || block.getRegistryName() == null) {
            return false;
        }
        String path = block.getRegistryName().func_110623_a();
        return !path.startsWith("antigravity_plate") && !path.startsWith("repulsor_array");
    }

    /**
     * Takes the dot product of the direction with the block's facing unit vector. For example,
     * facing east (1,0,0) against direction (-1,0,0) gives -1, so the result is true. The -0.002
     * margin keeps directions nearly perpendicular to the facing from counting.
     */
    public static boolean opposes(IBlockState state, Vec3d direction) {
        EnumFacing facing = state.func_177229_b(BlockPropulsionLight.FACING);
        return direction.field_72450_a * facing.func_82601_c()
            + direction.field_72448_b * facing.func_96559_d()
            + direction.field_72449_c * facing.func_82599_e() < -0.002D;
    }

    /**
     * Precondition for hovering: throws IllegalArgumentException with a player-facing message when
     * the structure reports no active thruster.
     */
    public static void requireThruster(VehicleStructure structure) {
        if (structure.activeThruster()) {
            return;
        }
        throw new IllegalArgumentException(
            "Hover requires at least one Rocket Thruster, Ion Drive, Plasma Vent or Impulse Engine.");
    }

    /**
     * Lift units per block are 72 for a repulsor array, 36 for the other lift blocks and 0 for
     * anything lift rejects; hoverCapacity scales these by group efficiency.
     */
    public static int hoverLift(Block block) {
        if (!lift(block)) return 0;
        String p = block.getRegistryName().func_110623_a();
        if (p.startsWith("repulsor_array")) return 72;
        if (p.startsWith("vertical_hover_thruster")) return 36;
        return 36;
    }

    /** Hover lift capacity summed over active lift blocks, cached on the structure. */
    public static int hoverCapacity(VehicleStructure structure) {
        // A non-negative value is the cached result, so the structure must set it back to a
        // negative value to force a recount.
        if (structure.activeLiftCapacity >= 0) return structure.activeLiftCapacity;
        // Returns 0 without caching, so a later call made once the component view exists will
        // count properly.
        if (structure.needsComponentView() && structure.componentView() == null) return 0;
        double support = 0.0D;
        int count = 0;
        for (VehicleStructure.Cell cell : structure.liftCells) {
            if (!structure.isActive(cell.pos)) continue;
            support += hoverLift(cell.state.func_177230_c()) * PropulsionGroups.efficiency(structure, cell.pos);
            count++;
        }
        // Stored as a side effect; canHover reads activeLiftCount only after calling this method.
        structure.activeLiftCount = count;
        // The tiny epsilon absorbs floating-point error, so a sum of 107.9999999999 floors to 108
        // rather than 107.
        return structure.activeLiftCapacity = (int) Math.floor(support + 1.0E-9D);
    }

    /** Runs a weight measurement over the given view to completion. */
    static double measure(VehicleStructure structure, VehicleWorld cells) {
        VehicleWeight weight = new VehicleWeight(structure, cells);
        // Runs in slices of 4096 per step until step reports completion, blocking the caller for
        // the whole measurement.
        while (!weight.step(4096, Long.MAX_VALUE)) {}
        return weight.result().units;
    }

    private static double snapshotMass(VehicleStructure structure) {
        // The mass is measured once and cached. While it is still negative and no component view
        // exists, the negative value passes through and makes canHover false.
        if (structure.measuredMass < 0.0D && structure.componentView() != null) {
            structure.measuredMass = measure(structure, structure.componentView());
        }
        return structure.measuredMass;
    }

    public static boolean canHover(VehicleStructure structure) {
        // Checking for three lift cells first skips measuring mass for crafts that cannot hover.
        // Inactive cells count here; the active count is checked later.
        return structure.liftCells.size() >= 3 && canHover(structure, snapshotMass(structure));
    }

    public static boolean canHover(VehicleStructure structure, double totalWeight) {
        // Short-circuit order matters: hoverCapacity runs before activeLiftCount is read, so the
        // count is already filled in. NaN, infinite and negative weights are refused.
        if (!Double.isFinite(totalWeight) || totalWeight < 0.0D || totalWeight > hoverCapacity(structure) || structure.activeLiftCount < 3) {
            return false;
        }
        // Without couplers the whole craft is one section. With couplers, the topology must find
        // enough lift in each connected coupler section.
        if (structure.couplers.isEmpty()) {
            return true;
        }
        VehicleCouplerTopology topology = VehicleCouplerTopology.of(structure);
        return topology != null && topology.sufficientLift(structure);
    }

    public static String hoverRequirement(VehicleStructure structure) {
        // Uses the cached mass, which stays negative if it was never measured and then yields the
        // generic message.
        return hoverRequirement(structure, structure.measuredMass);
    }

    public static String hoverRequirement(VehicleStructure structure, double totalWeight) {
        int capacity = hoverCapacity(structure);
        // Locale.ROOT keeps the decimal point a dot. For example, capacity 108 and weight 120.5
        // produce "supports 108 weight units. This craft weighs 120.5."
        if (totalWeight > capacity) {
            return String.format(Locale.ROOT,
                "Hover lift supports %d weight units. This craft weighs %.1f.", capacity, totalWeight);
        }
        return structure.couplers.isEmpty()
            ? "Hover requires three lift blocks and a Vehicle Thruster."
            : "Hover requires three lift blocks in each connected coupler section and a Vehicle Thruster.";
    }

    /** Landing gear is extended and the craft is close enough to the ground to park. */
    public static boolean canParkHover(EntityGroundVehicle craft) {
        // 3.0 blocks is the greatest clearance at which a hovering craft may park.
        return VehicleLandingGear.extended(craft) && clearance(craft) <= 3.0D;
    }

    /** Distance from the bottom of the craft's bounds down to the nearest block top below, or infinity if none. */
    public static double clearance(EntityGroundVehicle craft) {
        // An altitude of 256 or more is treated as having no ground below.
        if (craft.collision == null || craft.flightAltitude() >= 256.0D) {
            return Double.POSITIVE_INFINITY;
        }
        // A tilted craft uses its entity bounding box and an articulated one its combined world
        // bounds. Otherwise the collision box is rotated by yaw and moved to the entity position.
        AxisAlignedBB landing = craft.flightTilted() ? craft.func_174813_aQ()
            : craft.articulation.active()
            ? craft.articulation.worldBounds(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z)
            : craft.collision.bounds(craft.field_70177_z).func_72317_d(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
        double lowest = landing.field_72338_b;
        double support = Double.NEGATIVE_INFINITY;
        // Shrinking by 0.001 keeps an edge lying exactly on a block boundary from pulling in the
        // next column: minX 3.0 gives 3 and maxX 5.0 gives 4.
        int minX = MathHelper.func_76128_c(landing.field_72340_a + 0.001D);
        int maxX = MathHelper.func_76128_c(landing.field_72336_d - 0.001D);
        int minZ = MathHelper.func_76128_c(landing.field_72339_c + 0.001D);
        int maxZ = MathHelper.func_76128_c(landing.field_72334_f - 0.001D);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Starts at the block holding the craft's bottom, capped below the world height so the
        // storage index stays in range.
        int firstY = Math.min(craft.field_70170_p.func_72800_K() - 1, MathHelper.func_76128_c(lowest));
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                Chunk chunk = craft.field_70170_p.func_72863_F().func_186026_b(chunkX, chunkZ);
                // A chunk that cannot be fetched makes the answer unknown, which is reported as
                // infinite clearance.
                if (chunk == null) return Double.POSITIVE_INFINITY;
                ExtendedBlockStorage[] storages = chunk.func_76587_i();
                int startX = Math.max(minX, chunkX << 4);
                int endX = Math.min(maxX, (chunkX << 4) + 15);
                int startZ = Math.max(minZ, chunkZ << 4);
                int endZ = Math.min(maxZ, (chunkZ << 4) + 15);
                for (int x = startX; x <= endX; x++) {
                    for (int z = startZ; z <= endZ; z++) {
                        // Stops descending once no block top in this column could exceed the best
                        // support found in earlier columns.
                        for (int y = firstY; y >= 0 && y + 1 > support; y--) {
                            ExtendedBlockStorage storage = storages[y >> 4];
                            if (storage == null || storage.func_76663_a()) {
                                // Skip the rest of an empty section.
                                y &= ~15;
                                continue;
                            }
                            mutable.func_181079_c(x, y, z);
                            IBlockState state = chunk.func_177435_g(mutable);
                            // Liquids and air never support the craft.
                            if (state.func_185904_a().func_76224_d()
                                || state.func_177230_c().isAir(state, craft.field_70170_p, mutable)) continue;
                            AxisAlignedBB body = state.func_185890_d(craft.field_70170_p, mutable);
                            // Only block tops at or under the craft's bottom count; a block poking
                            // into the bounds is passed and the scan continues beneath it. The
                            // first hit is the highest one in this column.
                            if (body != null && y + body.field_72337_e <= lowest + 0.001D) {
                                support = Math.max(support, y + body.field_72337_e);
                                break;
                            }
                        }
                        // Once support reaches the bottom within 0.001, the craft is resting, so
                        // the method returns a clearance of about 0 without scanning further.
                        if (support >= lowest - 0.001D) return Math.max(0.0D, lowest - support);
                    }
                }
            }
        }
        // No solid block was found under any column, so there is no ground below.
        if (support == Double.NEGATIVE_INFINITY) return Double.POSITIVE_INFINITY;
        return Math.max(0.0D, lowest - support);
    }
}
