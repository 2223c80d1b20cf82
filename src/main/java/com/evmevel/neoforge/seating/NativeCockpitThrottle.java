/*
 * Models the cockpit's throttle levers for click picking: each lever is a small grip box rotated
 * about an authored pivot to one of four detent angles. Pivots and angles load once, at class
 * initialisation, from rig.json resources for the two-lever and single-lever designs, and a
 * missing file, a missing part or a wrong detent count fails class loading. pick tests each of the
 * owner's levers against the click ray through contact, keeps the hit nearest the ray start that
 * lies inside the clicked block, and reports it with index LEFT or RIGHT.
 */
package com.evmevel.neoforge.seating;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class NativeCockpitThrottle {
    static final int LEFT = 3;
    static final int RIGHT = 4;
    /**
     * Grip box in the lever's own coordinates, around its pivot, before any detent rotation.
     */
    private static final AABB GRIP = new AABB(-0.075, -0.025, -0.078, 0.075, 0.335, 0.078);
    private static final List<Part> PARTS =
            parts("cockpit", List.of("throttle_left", "throttle_right"));
    private static final List<Part> SINGLE =
            parts("cockpit_single", List.of("throttle_left"));

    private NativeCockpitThrottle() {
    }

    private static Part part(int side, int count) {
        // A count of 1 uses the single rig, which holds only side 0; any other count uses the
        // two-lever rig.
        return (count == 1 ? SINGLE : PARTS).get(side);
    }

    public static Vec3 pivot(int side, int count) {
        return part(side, count).pivot();
    }

    public static double angle(int side, int step, int count) {
        // The step indexes the four detents, so it must be 0 to 3.
        return part(side, count).angles().get(step);
    }

    record Hit(int index, BlockHitResult ray) {
    }

    static Hit pick(NativeChairEntity owner, Direction facing, BlockPos clicked,
            Vec3 start, Vec3 end) {
        // The ray is made relative to the owner's block so the rig's block-local coordinates
        // apply.
        Vec3 root = Vec3.atLowerCornerOf(owner.getBlockPos());
        Hit nearest = null;
        for (int side = 0; side < owner.throttleCount(); side++) {
            Vec3 point = contact(facing, owner.throttleCount(), side, owner.throttleStep(side),
                    owner.seatPosition(), start.subtract(root), end.subtract(root));
            if (point == null) continue;
            point = point.add(root);
            // A hit landing in a neighbouring block, for example where a grip pokes past the
            // clicked block, is rejected.
            if (!BlockPos.containing(point).equals(clicked)) continue;
            if (nearest == null || point.distanceToSqr(start)
                    < nearest.ray().getLocation().distanceToSqr(start)) {
                // Side 0 reports LEFT and every other side reports RIGHT.
                nearest = new Hit(side == 0 ? LEFT : RIGHT,
                        new BlockHitResult(point, Direction.UP, clicked, false));
            }
        }
        return nearest;
    }

    public static Vec3 contact(Direction facing, int count, int side, int step, double seat,
            Vec3 start, Vec3 end) {
        // The ray is turned into the lever frame with the inverse facing, which swaps EAST and
        // WEST and keeps the others; the hit is turned back with facing itself.
        Direction inverse = switch (facing) {
            case EAST -> Direction.WEST;
            case WEST -> Direction.EAST;
            default -> facing;
        };
        // The seat position shifts the pivot along z by the same amount.
        Vec3 pivot = pivot(side, count).add(0.0, 0.0, seat * 1.0);
        Vec3 from = NativeAdvancedChairGeometry.turn(start, inverse).subtract(pivot);
        Vec3 to = NativeAdvancedChairGeometry.turn(end, inverse).subtract(pivot);
        // Rotating the ray about x by the detent angle keeps the grip box axis-aligned; the hit
        // point is then rotated back by the negative angle and the pivot is re-added.
        float angle = (float) Math.toRadians(angle(side, step, count));
        // clip gives the point where the segment enters the box, or empty when it misses.
        Optional<Vec3> result = GRIP.clip(from.xRot(angle), to.xRot(angle));
        return result.isEmpty() ? null : NativeAdvancedChairGeometry
                .turn(result.get().xRot(-angle).add(pivot), facing);
    }

    private static List<Part> parts(String design, List<String> ids) {
        try (InputStream stream = NativeCockpitThrottle.class.getResourceAsStream(
                "/assets/evmevel/cockpits/" + design + "/rig.json")) {
            if (stream == null) throw new IllegalStateException("Missing authored Cockpit throttle "
                    + "rig");
            JsonArray data = JsonParser
                    .parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("parts");
            ArrayList<Part> parts = new ArrayList<>(ids.size());
            for (String id : ids) {
                // Ids are matched in order and the first matching entry wins, so the result order
                // follows the ids and list index equals side.
                for (JsonElement entry : data) {
                    var part = entry.getAsJsonObject();
                    if (!part.get("id").getAsString().equals(id)) continue;
                    JsonArray rawPivot = part.getAsJsonArray("pivot");
                    JsonArray rawAngles = part.getAsJsonArray("values");
                    ArrayList<Double> angles = new ArrayList<>(4);
                    for (JsonElement raw : rawAngles) angles.add(raw.getAsDouble());
                    if (angles.size() != 4) throw new IllegalStateException("Unexpected Cockpit "
                            + "throttle detents");
                    parts.add(new Part(new Vec3(rawPivot.get(0).getAsDouble(),
                            rawPivot.get(1).getAsDouble(), rawPivot.get(2).getAsDouble()),
                            List.copyOf(angles)));
                    break;
                }
            }
            // An id with no matching entry leaves the list short and fails here.
            if (parts.size() != ids.size()) throw new IllegalStateException("Missing Cockpit "
                    + "throttle pivots");
            return List.copyOf(parts);
        } catch (IOException failure) {
            // Wrapped as an initialiser error because this runs while the static fields are set
            // up.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private record Part(Vec3 pivot, List<Double> angles) {
    }
}
