/*
 * Decides whether a vehicle whose only landing supports are telescopic gear roots may raise or
 * lower its body by moving every root together. supports gathers the active roots and gives an
 * empty list when a landing assembly or other landing gear is present, which makes the later
 * checks refuse. canTarget builds a candidate structure with each root at its endpoint and marked
 * grounded, then tests that the shifted pose is loaded and free of collisions. shift tests one
 * animation step by temporarily applying the desired progress and checking the space swept between
 * the old and new boxes, then restores the progress values. requireParkable rejects parking while
 * a grounded root is still between endpoints.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

final class TaxiTelescopicGear {
    private TaxiTelescopicGear() {
    }

    /**
     * Treats values within 1e-5 of a whole number as whole: 0.999996 passes and 0.5 fails. Block
     * heights must stay integral.
     */
    private static boolean integral(double value) {
        return Math.abs(value - Math.rint(value)) < 1.0E-5D;
    }

    /**
     * Only active cells are inspected. Any landing assembly, or landing gear that is not
     * telescopic, makes the whole vehicle unsupported instead of just being skipped.
     */
    static List<TileEntityLandingGear> supports(EntityGroundVehicle craft) {
        List<TileEntityLandingGear> roots = new ArrayList<TileEntityLandingGear>();
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            if (!craft.structure.isActive(cell.pos)) {
                continue;
            }
            TileEntity tile = craft.view.func_175625_s(cell.pos);
            if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isLandingAssembly()) {
                return java.util.Collections.emptyList();
            }
            if (cell.state.func_177230_c() instanceof BlockLandingGear
                    && !(cell.state.func_177230_c() instanceof BlockTelescopicLandingGear)) {
                return java.util.Collections.emptyList();
            }
            if (tile instanceof TileEntityLandingGear && ((TileEntityLandingGear) tile).isRoot()) {
                roots.add((TileEntityLandingGear) tile);
            }
        }
        return roots;
    }

    static boolean canTarget(EntityGroundVehicle craft, boolean extend) {
        List<TileEntityLandingGear> roots = supports(craft);
        // At least three roots are required; fewer makes the vehicle ineligible.
        if (roots.size() < 3) {
            return false;
        }
        double distance = Double.NaN;
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        Map<BlockPos, TileEntityLandingGear> byPos =
                new HashMap<BlockPos, TileEntityLandingGear>();
        for (TileEntityLandingGear gear : roots) {
            // Every root must move by the same amount within 1e-5. Example: 16 pixels at progress
            // 1 gives target 1.0 when extending (shift 0) and 0.0 when retracting (shift -1). An
            // 8-pixel root gives target 0.5 and is refused. A root not yet grounded also needs a
            // whole-block shift.
            double target = extend ? gear.getExtensionPixels() / 16.0D : 0.0D;
            double shift = target - gear.progress;
            if (!integral(target) || (!gear.taxiGrounded && !integral(shift))
                    || (!Double.isNaN(distance) && Math.abs(distance - shift) > 1.0E-5D)) {
                return false;
            }
            distance = shift;
            byPos.put(gear.func_174877_v(), gear);
        }
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            TileEntityLandingGear gear = byPos.get(cell.pos);
            if (gear == null) {
                cells.add(cell);
                continue;
            }
            // Each root's cell is replaced with its endpoint state: EXTENDED matches the request,
            // Progress is at the endpoint, and TaxiGroundedGear is set so the flag survives in the
            // new structure.
            NBTTagCompound tag = gear.func_189515_b(new NBTTagCompound());
            tag.func_74757_a("TaxiGroundedGear", true);
            tag.func_74776_a("Progress", extend ? gear.getExtensionPixels() / 16.0F : 0.0F);
            cells.add(new VehicleStructure.Cell(cell.pos, cell.state.func_177226_a(
                    BlockTelescopicLandingGear.EXTENDED, extend), tag));
        }
        try {
            VehicleStructure next = new VehicleStructure(cells, craft.structure.seat,
                    craft.structure.facing, craft.structure.gearCount);
            VehicleWorld view = new VehicleWorld(craft.field_70170_p, next);
            VehicleCollision geometry = new VehicleCollision(view);
            // The candidate is tested at the body y moved by the common shift, with the same x, z
            // and yaw.
            double y = craft.field_70163_u + distance;
            if (!geometry.loaded(craft.field_70170_p, craft.field_70165_t, y, craft.field_70161_v,
                    0, 0, 0, craft.field_70177_z)) {
                return false;
            }
            VehiclePose pose = new VehiclePose(craft.field_70165_t, y, craft.field_70161_v,
                    craft.field_70177_z);
            for (AxisAlignedBB box : geometry.boxes) {
                AxisAlignedBB world = pose.world(box, next.bounds.field_72336_d / 2D,
                        next.bounds.field_72334_f / 2D).func_186664_h(1.0E-6D);
                if (!craft.field_70170_p.func_184144_a(craft, world).isEmpty()) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }

    static void requireParkable(EntityGroundVehicle craft) {
        for (TileEntity raw : craft.view.tiles.values()) {
            if (!(raw instanceof TileEntityLandingGear) || !craft.structure.isActive(raw.func_174877_v())) {
                continue;
            }
            TileEntityLandingGear gear = (TileEntityLandingGear) raw;
            if (!gear.isRoot() || !gear.taxiGrounded) {
                continue;
            }
            // The endpoint comes from the EXTENDED state stored in the view, so a root counts as
            // settled only when its progress equals that state's endpoint within 1e-5.
            double target = craft.view.func_180495_p(gear.func_174877_v())
                    .func_177229_b(BlockTelescopicLandingGear.EXTENDED)
                    ? gear.getExtensionPixels() / 16.0D : 0.0D;
            if (Math.abs(gear.progress - target) > 1.0E-5D) {
                throw new IllegalArgumentException(
                        "Wait for the Taxi landing height adjustment to finish before parking");
            }
        }
    }

    /**
     * Returns NaN to refuse; otherwise it returns the common body shift for moving every root to
     * the progress values in desired, which are keyed by root position.
     */
    static double shift(EntityGroundVehicle craft, Map<BlockPos, Float> desired) {
        List<TileEntityLandingGear> roots = supports(craft);
        if (roots.size() < 3) {
            return Double.NaN;
        }
        double shift = Double.NaN;
        Map<TileEntityLandingGear, Float> before =
                new LinkedHashMap<TileEntityLandingGear, Float>();
        for (TileEntityLandingGear gear : roots) {
            Float next = desired.get(gear.func_174877_v());
            // Every root needs an entry in desired, its endpoint must be a whole block, and all
            // roots must change progress by the same delta.
            if (next == null) {
                return Double.NaN;
            }
            double endpoint = craft.view.func_180495_p(gear.func_174877_v())
                    .func_177229_b(BlockTelescopicLandingGear.EXTENDED)
                    ? gear.getExtensionPixels() / 16.0D : 0.0D;
            if (!integral(endpoint)) {
                return Double.NaN;
            }
            double delta = next - gear.progress;
            if (!Double.isNaN(shift) && Math.abs(shift - delta) > 1.0E-5D) {
                return Double.NaN;
            }
            shift = delta;
            before.put(gear, gear.progress);
        }
        VehiclePose oldPose = new VehiclePose(craft.field_70165_t, craft.field_70163_u,
                craft.field_70161_v, craft.field_70177_z);
        VehiclePose nextPose = new VehiclePose(craft.field_70165_t, craft.field_70163_u + shift,
                craft.field_70161_v, craft.field_70177_z);
        // The old boxes are captured before any progress is changed, so they describe the current
        // pose.
        List<AxisAlignedBB> old = VehicleCollision.capture(craft.view).boxes;
        try {
            for (TileEntityLandingGear gear : roots) {
                gear.progress = desired.get(gear.func_174877_v()).floatValue();
            }
            VehicleCollision.Raw raw = VehicleCollision.capture(craft.view);
            // An incomplete capture, or a different box count, refuses the step, because old and
            // new boxes are paired by index below.
            if (!raw.complete || old.size() != raw.boxes.size()) {
                return Double.NaN;
            }
            for (int i = 0; i < old.size(); i++) {
                AxisAlignedBB a = oldPose.world(old.get(i),
                        craft.structure.bounds.field_72336_d / 2D,
                        craft.structure.bounds.field_72334_f / 2D);
                AxisAlignedBB b = nextPose.world(raw.boxes.get(i),
                        craft.structure.bounds.field_72336_d / 2D,
                        craft.structure.bounds.field_72334_f / 2D);
                // Each pair is combined into one box covering both poses. The step fails if any
                // part of that box fails the func_175706_a check or has a func_184144_a result.
                AxisAlignedBB swept = a.func_111270_a(b).func_186664_h(1.0E-6D);
                if (!craft.field_70170_p.func_175706_a(
                        new BlockPos(swept.field_72340_a, swept.field_72338_b, swept.field_72339_c),
                        new BlockPos(swept.field_72336_d, swept.field_72337_e, swept.field_72334_f),
                        false) || !craft.field_70170_p.func_184144_a(craft, swept).isEmpty()) {
                    return Double.NaN;
                }
            }
            return shift;
        } finally {
            // Original progress values are put back on every exit path, including the NaN returns,
            // so this check never leaves the gear moved.
            for (java.util.Map.Entry<TileEntityLandingGear, Float> entry : before.entrySet()) {
                entry.getKey().progress = entry.getValue().floatValue();
            }
        }
    }
}
