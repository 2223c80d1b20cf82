/*
 * Decides whether a vehicle with active non-wheeled gear may move or start, by checking that all
 * its active skis rest on ice. Each ski cell gives five contact points, which are rotated by yaw
 * about the structure's horizontal midpoint and offset by the vehicle's position; iceBelow then
 * inspects the blocks under each point. A structure whose activeSkisOnly is false but that has
 * active non-wheeled gear is refused.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.GearBlock;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Checks whether a vehicle's active skis rest on ice. */
public final class VehicleSkiTraction {
    /**
     * Contact offsets (x, z) from a cell's center: the center itself and four points a quarter
     * cell toward each corner.
     */
    private static final double[][] CONTACTS = {{0, 0}, {-.25, -.25}, {-.25, .25}, {.25, -.25}, {.25, .25}};

    private VehicleSkiTraction() {}

    /** Without active non-wheeled gear a vehicle may always move; otherwise only on skis that all rest on ice. */
    public static boolean allowed(EntityGroundVehicle vehicle) {
        return !vehicle.structure.activeNonWheeledGear()
                || vehicle.structure.activeSkisOnly() && onIce(vehicle, vehicle.field_70165_t,
                vehicle.field_70163_u, vehicle.field_70161_v, vehicle.field_70177_z);
    }

    /**
     * Same test for a structure placed at the integer pos with yaw 0.
     */
    public static boolean canStart(World world, VehicleStructure structure, BlockPos pos) {
        return !structure.activeNonWheeledGear() || structure.activeSkisOnly()
                && onIce(world, structure, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), 0);
    }

    public static boolean onIce(EntityGroundVehicle vehicle, double x, double y, double z, float yaw) {
        return onIce(vehicle.field_70170_p, vehicle.structure, x, y, z, yaw);
    }

    /** True when every contact point of the block at {@code pos}, raised by the given height, rests on ice. */
    static boolean parkedRunnerOnIce(World world, BlockPos pos, double topmostFootDepth) {
        // A single contact off ice makes the whole block fail.
        for (double[] contact : CONTACTS)
            if (!iceBelow(world, new Vec3d(pos).func_72441_c(.5 + contact[0],
                    topmostFootDepth, .5 + contact[1]))) return false;
        return true;
    }

    private static boolean onIce(World world, VehicleStructure structure,
                                 double x, double y, double z, float yaw) {
        if (!structure.activeSkisOnly()) return false;
        double cos = Math.cos(Math.toRadians(yaw)), sin = Math.sin(Math.toRadians(yaw));
        // The rotation pivot is half the bounds' maximum X and Z; contacts are rotated about it
        // and then shifted back by it.
        double pivotX = structure.bounds.field_72336_d / 2.0D, pivotZ = structure.bounds.field_72334_f / 2.0D;
        boolean any = false;
        for (VehicleStructure.Cell cell : structure.cells) {
            // Only active cells count; inactive skis neither help nor block.
            if (!structure.isActive(cell.pos)) continue;
            boolean module = cell.state.func_177230_c() instanceof GearBlock
                    && ((GearBlock) cell.state.func_177230_c()).kind() == GearBlock.Kind.SKI;
            // Legacy gear counts only while its LOWER property is false.
            boolean legacy = cell.state.func_177230_c() instanceof BlockNonWheeledLandingGear
                    && ((BlockNonWheeledLandingGear) cell.state.func_177230_c()).ski
                    && !(Boolean) cell.state.func_177229_b((IProperty) BlockTelescopicLandingGear.LOWER);
            if (!module && !legacy) continue;
            any = true;
            // Contacts sit 0.02 above the cell's base; for legacy gear with tile data, the
            // Progress value lowers them further.
            double localY = cell.pos.func_177956_o() + .02D
                    - (legacy && cell.tileData() != null ? cell.tileData().func_74760_g("Progress") : 0.0F);
            for (double[] contact : CONTACTS) {
                double localX = cell.pos.func_177958_n() + .5 + contact[0] - pivotX;
                double localZ = cell.pos.func_177952_p() + .5 + contact[1] - pivotZ;
                // Example: yaw 90 gives cos ≈ 0 and sin = 1, so a contact with localX 1 and localZ
                // 0 lands at x + pivotX and z + pivotZ + 1.
                if (!iceBelow(world, new Vec3d(x + pivotX + cos * localX - sin * localZ,
                        y + localY, z + pivotZ + sin * localX + cos * localZ))) return false;
            }
        }
        // False when no ski cell was found, so a structure without skis never counts as on ice.
        return any;
    }

    private static boolean iceBelow(World world, Vec3d contact) {
        // Steps through four positions from start; the first position with a non-null box decides
        // the result. A position failing the func_175668_a check, or four positions without a box,
        // give false.
        BlockPos start = new BlockPos(contact).func_177977_b();
        for (int i = 0; i < 4; i++) {
            BlockPos pos = start.func_177979_c(i);
            if (!world.func_175668_a(pos, false)) return false;
            IBlockState state = world.func_180495_p(pos);
            AxisAlignedBB box = state.func_185890_d(world, pos);
            // The contact must be at most 3.05 above the top of the box, and the state's material
            // or block must be one of the three listed.
            if (box != null) return contact.field_72448_b - (pos.func_177956_o() + box.field_72337_e) <= 3.05
                    && (state.func_185904_a() == Material.field_151588_w
                    || state.func_177230_c() == Blocks.field_150403_cj
                    || state.func_177230_c() == Blocks.field_185778_de);
        }
        return false;
    }
}
