/*
 * Derives a craft's steering from its wheels. The constructor keeps only wheels resting within
 * 0.25 blocks of the floor, reads their centres along the facing axis, and from them gets a turn
 * radius plus per-wheel roles and a pivot from TaxiWheelLayout. turn and wheelAngle then scale
 * steering by that radius.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.vehicle.TaxiWheelLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeTaxiWheels {
    record Wheel(AABB box, int size) {
        double radiusFactor() {
            // Size 2 counts fully, size 1 at 0.65 and any other size at 0.45.
            return size == 2 ? 1 : size == 1 ? .65 : .45;
        }
    }

    private final Map<BlockPos, Wheel> wheels;
    private final Map<BlockPos, Integer> roles;
    private final double turnRadius;
    private final int frontWheels;
    final Vec3 pivot;

    NativeTaxiWheels(Map<BlockPos, Wheel> wheels, double floor, Direction facing) {
        this.wheels = wheels;
        var ground = wheels.entrySet().stream()
                .filter(wheel -> wheel.getValue().box.minY - floor <= 0.250001).toList();
        double[] coordinates = new double[ground.size()];
        double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < coordinates.length; index++) {
            var wheel = ground.get(index).getValue();
            var centre = wheel.box.getCenter();
            double coordinate = facing.getAxis().choose(centre.x, centre.y, centre.z);
            coordinates[index] = coordinate;
            min = Math.min(min, coordinate);
            max = Math.max(max, coordinate);
            sum += wheel.radiusFactor();
        }
        // Mean radius factor times the spread along the axis (at least 1) over 4; e.g. two size-2
        // wheels 3 blocks apart give 1 * 3 / 4 = 0.75. With no grounded wheels it is 1.
        turnRadius = coordinates.length == 0 ? 1
                : sum / coordinates.length * Math.max(1, max - min) / 4.0;
        var layout = TaxiWheelLayout.of(coordinates, facing.getAxisDirection().getStep());
        frontWheels = layout.frontWheels;
        // A centred layout leaves roles empty, so role reports 1 for every wheel, and keeps the
        // pivot at the origin.
        if (layout.centred()) {
            roles = Map.of();
            pivot = Vec3.ZERO;
        } else {
            var active = new HashMap<BlockPos, Integer>();
            for (int index = 0; index < coordinates.length; index++)
                active.put(ground.get(index).getKey(), layout.role(index));
            roles = Map.copyOf(active);
            pivot = facing.getAxis() == Direction.Axis.X
                    ? new Vec3(layout.pivotForward, 0, 0) : new Vec3(0, 0, layout.pivotForward);
        }
    }

    int role(BlockPos root) {
        // Once roles exist, wheels outside the map, such as ones off the ground, get 0.
        return roles.isEmpty() ? 1 : roles.getOrDefault(root, 0);
    }

    Vec3 centre(BlockPos root) {
        var wheel = wheels.get(root);
        // Wheel box centre measured from the root block's corner plus half a block in x and z;
        // unknown roots fall back to (.5, 0, .5).
        return wheel == null ? new Vec3(.5, 0, .5)
                : wheel.box.getCenter().add(.5 - root.getX(), 0, .5 - root.getZ());
    }

    float wheelAngle(double speed) {
        return TaxiWheelLayout.wheelAngle(turnRadius, speed, frontWheels);
    }

    float turn(float steering, double speed) {
        double travel = Math.abs(speed);
        // Turn rate grows with speed, eases as speed rises and shrinks with a larger radius; e.g.
        // speed 0.14 and radius 1 give 0.14 * 11 * 0.775 ≈ 1.19 before the crawl gain.
        double turn = Math.abs(speed * 11.0 * (1.0 - .45 * travel / 0.28) / turnRadius);
        turn *= TaxiWheelLayout.crawlGain(turnRadius, speed, frontWheels);
        // Tight layouts fade turning in with a smoothstep over speeds 0 to 0.24; at 0.12 the blend
        // is 0.5, scaling turn by 0.675 and capping it at 1.9.
        if (turnRadius < 1) {
            double blend = Math.min(1.0, travel / .24);
            blend = blend * blend * (3 - 2 * blend);
            turn = Math.min(turn * (.35 + .65 * blend), .6 + 2.6 * blend);
        }
        // Capped at 8 and signed by speed, so reversing turns the other way.
        return (float) (steering * Math.copySign(Math.min(8.0, turn), speed));
    }
}
