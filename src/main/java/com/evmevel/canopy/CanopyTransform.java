/*
 * Poses canopy geometry at a given opening progress, then places it in the block and world frame.
 * Progress is eased by smoothstep into a pose. The pose drives a hinge rotation of up to 105
 * degrees for large canopies and for hinged shells, or a lift and slide for sliding shells. A
 * mount step then mirrors or turns the result for the other mounting sides. faces applies one
 * transform to a whole face list and keeps winding consistent when the mount mirrors.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CanopyTransform {
    /**
     * Offset added by mounts 2 and 3 for kinds that CanopySettingsData.supports accepts; 0
     * otherwise.
     */
    public static final double FRONT_MOUNT_CLEARANCE = 0.0665;
    private final boolean large;
    private final boolean opening;
    private final boolean slide;
    private final int width;
    private final int mount;
    private final int hinge;
    private final int depth;
    private final double cos;
    private final double sin;
    private final double lift;
    private final double travel;
    private final double clearance;

    public CanopyTransform(String kind, int width, CanopySettingsData settings,
            double progress) {
        this.width = width;
        mount = settings.mount;
        hinge = settings.hinge;
        large = CanopySettingsData.supports(kind) && settings.openable;
        opening = "canopy".equals(kind) || "long_canopy".equals(kind);
        slide = settings.motion == 0;
        depth = "long_canopy".equals(kind) ? 3 : 2;
        // Smoothstep easing with zero speed at both ends; e.g. progress 0.25 gives 0.0625 · 2.5 =
        // 0.15625.
        double pose = progress * progress * (3.0 - 2.0 * progress);
        double angle = 105.0 * pose / 180.0 * Math.PI;
        // Hinges 0 and 2 open the other way round, so the angle is negated.
        if (large && (hinge == 0 || hinge == 2)) {
            angle = -angle;
        }
        // Cases that never rotate get an identity rotation.
        cos = !large && (!opening || slide) ? 1.0 : Math.cos(angle);
        sin = !large && (!opening || slide) ? 0.0 : Math.sin(angle);
        // The lift reaches its full 1/16 once pose is 0.125; e.g. pose 0.0625 lifts 0.03125.
        lift = Math.min(1.0, pose * 8.0) / 16.0;
        // The shell slides along z by its depth at full pose, toward negative z when slideForward
        // is set.
        travel = (settings.slideForward ? -depth : depth) * pose;
        clearance = CanopySettingsData.supports(kind) ? FRONT_MOUNT_CLEARANCE : 0.0;
    }

    public CanopyPoint apply(CanopyPoint vertex, String group) {
        double x = vertex.x;
        double y = vertex.y;
        double z = vertex.z;
        if (large) {
            // Hinges 0 and 1 turn in the x–z plane about x = 0 or x = width; hinges 2 and 3 turn
            // in the y–z plane about y = width or y = 0.
            if (hinge < 2) {
                double pivot = hinge == 0 ? 0.0 : width;
                double dx = x - pivot;
                double nextX = pivot + dx * cos + z * sin;
                z = -dx * sin + z * cos;
                x = nextX;
            } else {
                double pivot = hinge == 2 ? width : 0.0;
                double dy = y - pivot;
                double nextY = pivot + dy * cos - z * sin;
                z = dy * sin + z * cos;
                y = nextY;
            }
        } else if (opening && "shell".equals(group)) {
            if (slide) {
                y += lift;
                z += travel;
            } else {
                // Non-sliding shells turn in the y–z plane about the line y = 1, z = depth.
                double dy = y - 1.0;
                double dz = z - depth;
                double nextY = 1.0 + dy * cos - dz * sin;
                z = depth + dy * sin + dz * cos;
                y = nextY;
            }
        }
        // Mount 1 mirrors y; mounts 2 and 3 quarter-turn the y–z plane and add the clearance.
        if (mount == 1) {
            y = 1.0 - y;
        } else if (mount == 2) {
            double nextY = z + clearance;
            z = width - y;
            y = nextY;
        } else if (mount == 3) {
            double nextY = 1.0 - z - clearance;
            z = y;
            y = nextY;
        }
        // An untouched vertex is returned as the same instance instead of a new point.
        return x == vertex.x && y == vertex.y && z == vertex.z
                ? vertex : new CanopyPoint(x, y, z);
    }

    /**
     * Turns about the block centre in x–z: facing 2 is identity, 3 is a half turn, 4 and 5 are
     * quarter turns, and other values throw. E.g. facing 4 maps (1, y, 0) to (0, y, 0).
     */
    public static CanopyPoint rotate(CanopyPoint vertex, int facing) {
        double x = vertex.x - 0.5;
        double z = vertex.z - 0.5;
        switch (facing) {
            case 2:
                return vertex;
            case 3:
                return new CanopyPoint(0.5 - x, vertex.y, 0.5 - z);
            case 4:
                return new CanopyPoint(0.5 + z, vertex.y, 0.5 - x);
            case 5:
                return new CanopyPoint(0.5 - z, vertex.y, 0.5 + x);
            default:
                throw new IllegalArgumentException("Canopy horizontal facing");
        }
    }

    public static List<CanopyFace> faces(
            List<CanopyFace> source, String kind, int width,
            CanopySettingsData settings, double progress) {
        CanopyTransform transform = new CanopyTransform(
                kind, width, settings, progress);
        List<CanopyFace> result = new ArrayList<>(source.size());
        for (CanopyFace original : source) {
            CanopyPoint[] vertices = new CanopyPoint[original.vertices.length];
            double[][] uv = original.uv;
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = transform.apply(original.vertices[i], original.group);
            }
            // Mount 1 is a mirror and reverses the winding, so vertices and their uv are put back
            // in reverse order. The clone keeps the transformed order readable while the array is
            // rewritten.
            if (settings.mount == 1) {
                CanopyPoint[] transformed = vertices.clone();
                uv = new double[vertices.length][];
                for (int i = 0; i < vertices.length; i++) {
                    int j = vertices.length - 1 - i;
                    vertices[i] = transformed[j];
                    uv[i] = original.uv[j];
                }
            }
            result.add(original.posedOwned(vertices, uv));
        }
        return Collections.unmodifiableList(result);
    }
}
