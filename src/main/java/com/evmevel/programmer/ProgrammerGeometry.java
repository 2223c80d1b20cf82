/*
 * Loads the programmer's static and screen meshes once, when the class initializes, and adapts
 * them to Minecraft vector and ray-trace types. A facing becomes an affine placement through
 * transform, local undoes that placement for a world point, and trace hands a world segment to the
 * mesh and wraps any hit for block picking.
 */
package com.evmevel.programmer;

import java.io.IOException;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

public final class ProgrammerGeometry {
    /**
     * Shared by every call; if loading throws, class initialization fails instead of leaving
     * partial geometry.
     */
    private static final ProgrammerPicking.Mesh MESH = load();

    private static ProgrammerPicking.Mesh load() {
        try {
            return ProgrammerPicking.read(
                ProgrammerGeometry.class.getResourceAsStream(
                    "/assets/evmevel/models/block/data_chip_programmer/ready/parts/static.obj"),
                ProgrammerGeometry.class.getResourceAsStream(
                    "/assets/evmevel/models/block/data_chip_programmer/ready/parts/screen.obj"));
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot load programmer selection geometry", failure);
        }
    }

    public static ProgrammerTransform.Affine transform(EnumFacing facing) {
        return ProgrammerTransform.of(ProgrammerTransform.Facing.valueOf(facing.name()), 2.0, 1.0);
    }

    /**
     * Subtracts the block origin and the affine x/z offsets, then rotates with the transposed
     * coefficients (xx and zx feed x, xz and zz feed z); y is only shifted, since the placement
     * only mixes x and z.
     */
    public static Vec3d local(Vec3d point, BlockPos origin, ProgrammerTransform.Affine affine) {
        double x = point.field_72450_a - origin.func_177958_n() - affine.offsetX;
        double z = point.field_72449_c - origin.func_177952_p() - affine.offsetZ;
        return new Vec3d(affine.xx * x + affine.zx * z,
            point.field_72448_b - origin.func_177956_o(), affine.xz * x + affine.zz * z);
    }

    /**
     * Builds new vectors from the mesh's screen points, which stay in mesh-local coordinates.
     */
    public static Vec3d[] screen() {
        double[][] points = MESH.screen();
        Vec3d[] result = new Vec3d[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new Vec3d(points[i][0], points[i][1], points[i][2]);
        }
        return result;
    }

    public static RayTraceResult trace(BlockPos cell, BlockPos origin, EnumFacing facing, Vec3d start, Vec3d end) {
        ProgrammerPicking.Hit hit = MESH.trace(cell.func_177958_n(), cell.func_177956_o(), cell.func_177952_p(),
            origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p(),
            ProgrammerTransform.Facing.valueOf(facing.name()),
            start.field_72450_a, start.field_72448_b, start.field_72449_c,
            end.field_72450_a, end.field_72448_b, end.field_72449_c);
        // A miss yields null, the same as a ray trace that hits nothing.
        if (hit == null) return null;
        RayTraceResult result = new RayTraceResult(new Vec3d(hit.x, hit.y, hit.z),
            EnumFacing.func_82600_a(hit.side), cell);
        // The mesh slot and group travel in subHit and hitInfo so callers can tell which part was
        // struck.
        result.subHit = hit.slot;
        result.hitInfo = hit.group;
        return result;
    }

    private ProgrammerGeometry() {}
}
