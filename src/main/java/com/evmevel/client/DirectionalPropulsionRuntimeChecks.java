/*
 * Checks that a vehicle lights only the propulsion blocks facing against its travel direction. It
 * builds a structure of a pilot seat plus every registered non-lift propulsion light in all six
 * facings, and wraps it in a VehicleWorld. For each hover mode, yaw and travel direction, it
 * records a motion and reads back each light's power, brightness and particle state. It then
 * checks that the appearance key ignores speed but changes with reverse travel, and that level 0
 * leaves every light dark; the first mismatch throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class DirectionalPropulsionRuntimeChecks {
    static void run(World world) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // Lights are packed sixteen to a row and 256 to a layer, starting at y 1 to stay clear of
        // the seat at the origin: index 17 goes to (1, 2, 0) and index 256 to (0, 1, 1).
        int index = 0;
        for (Block block : Block.field_149771_c) {
            if (!(block instanceof BlockPropulsionLight) || VehicleFlight.lift(block)) continue;
            for (EnumFacing facing : EnumFacing.values()) {
                cells.add(new VehicleStructure.Cell(new BlockPos(index % 16,
                        1 + index / 16 % 16, index / 256),
                        block.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, facing),
                        null));
                ++index;
            }
        }
        VehicleWorld view = new VehicleWorld(world,
                new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        int checks = 0;
        for (boolean hover : new boolean[] {false, true}) {
            // Yaw 37 adds an angle that is not a quarter turn alongside the quarter turns.
            for (float yaw : new float[] {0f, 90f, -90f, 37f}) {
                for (EnumFacing travel : EnumFacing.values()) {
                    view.hover = hover;
                    view.propulsionLevel = 12;
                    // The travel's x and z are rotated by the yaw and scaled to speed .2; at yaw
                    // 90, east travel (1, 0) becomes about (0, .2).
                    double radians = Math.toRadians(yaw);
                    double cos = Math.cos(radians);
                    double sin = Math.sin(radians);
                    view.recordMotion(
                            (travel.func_82601_c() * cos - travel.func_82599_e() * sin) * .2,
                            travel.func_96559_d() * .2,
                            (travel.func_82601_c() * sin + travel.func_82599_e() * cos) * .2,
                            yaw);
                    for (VehicleStructure.Cell cell : cells) {
                        if (!(cell.state.func_177230_c() instanceof BlockPropulsionLight)) continue;
                        // A light counts as forward when it faces opposite the travel; only such a
                        // light may be powered, at brightness 12 (the level set above), and no
                        // light may show particles. The expectation ignores yaw, so every yaw must
                        // give the same result.
                        boolean forward = cell.state.func_177229_b(BlockPropulsionLight.FACING)
                                == travel.func_176734_d();
                        if (view.func_180495_p(cell.pos)
                                .func_177229_b(BlockPropulsionLight.POWERED) != forward
                                || view.propulsionBrightness(cell.pos, 15) != (forward ? 12 : 0)
                                || view.func_180495_p(cell.pos)
                                .func_177229_b(BlockPropulsionLight.PARTICLES)) {
                            throw new IllegalStateException("Directional propulsion mismatch: "
                                    + cell.state + " travel=" + travel + " yaw=" + yaw
                                    + " hover=" + hover);
                        }
                        // One check is counted per light per combination.
                        ++checks;
                    }
                }
            }
        }
        // The appearance key must stay the same when only speed changes (.2 to .4) but must differ
        // when travel reverses.
        view.recordMotion(0, 0, .2, 0f);
        int key = view.propulsionAppearance();
        view.recordMotion(0, 0, .4, 0f);
        if (view.propulsionAppearance() != key) {
            throw new IllegalStateException(
                    "Velocity magnitude needlessly invalidates propulsion mesh");
        }
        view.recordMotion(0, 0, -.2, 0f);
        if (view.propulsionAppearance() == key) {
            throw new IllegalStateException("Reverse travel must invalidate propulsion mesh");
        }
        // With level 0, every light must report brightness 0 even though motion is still recorded.
        view.propulsionLevel = 0;
        for (VehicleStructure.Cell cell : cells) {
            if (cell.state.func_177230_c() instanceof BlockPropulsionLight
                    && view.propulsionBrightness(cell.pos, 15) != 0) {
                throw new IllegalStateException("Stopped propulsion stays lit");
            }
        }
        System.out.println("[evmevel][reprolab] directional-propulsion PASS checks="
                + checks + " six directions four yaws Taxi/Hover all propulsion shapes"
                + " brightness and power");
    }
}
