/*
 * Builds the selection outline and collision shape of a reader face. Flat mounts, those with zero
 * height and tilt, get a thin box computed here on the block face and no collision at all. Raised
 * or tilted mounts defer both shapes to the shared mounted-control geometry. point maps face-local
 * u, v and outward offsets to block coordinates and supplies the flat outline's corners.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.neoforge.NativeMountedControlGeometry;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Outline and collision geometry for reader faces. */
public final class NativeReaderGeometry {
    private NativeReaderGeometry() {}

    public static boolean flat(ControlMountSettings mount) { return mount.height == 0 && mount.tilt == 0; }

    public static VoxelShape outline(BlockState state, ControlMountSettings mount, int originRotation, boolean chip) {
        if (!flat(mount)) return NativeMountedControlGeometry.outline(state, mount, originRotation);
        Direction face = state.getValue(NativeMountedSwitchBlock.FACING);
        double u = 3.0 / 16.0;
        // Half extents are 3/16 along u and 3/16 with a chip or 4.4/16 otherwise along v, and the
        // box reaches 0.10 out from the face plane.
        double v = (chip ? 3.0 : 4.4) / 16.0;
        var a = point(face, originRotation, -u, -v, 0.0);
        var b = point(face, originRotation, u, v, 0.10);
        return Shapes.create(new AABB(a, b));
    }

    public static VoxelShape collision(BlockState state, ControlMountSettings mount, int originRotation) {
        return flat(mount) ? Shapes.empty() : NativeMountedControlGeometry.shape(state, mount, originRotation);
    }

    public static Vec3 point(Direction face, int originRotation, double u, double v, double outward) {
        Vec3 a, b;
        // a and b are the face's in-plane u and v axes before rotation.
        switch (face) {
            case NORTH -> { a = new Vec3(1, 0, 0); b = new Vec3(0, 1, 0); }
            case SOUTH -> { a = new Vec3(-1, 0, 0); b = new Vec3(0, 1, 0); }
            case EAST -> { a = new Vec3(0, 0, 1); b = new Vec3(0, 1, 0); }
            case WEST -> { a = new Vec3(0, 0, -1); b = new Vec3(0, 1, 0); }
            case UP -> { a = new Vec3(1, 0, 0); b = new Vec3(0, 0, 1); }
            default -> { a = new Vec3(1, 0, 0); b = new Vec3(0, 0, -1); }
        }
        // Only up and down faces rotate; each quarter step maps (a, b) to (b, −a).
        if (face.getAxis() == Direction.Axis.Y) for (int i = 0; i < (originRotation & 3); i++) { Vec3 q = a; a = b; b = q.scale(-1); }
        // Starts at the block centre, moves to the plane on the side opposite face, then steps
        // back along face by outward. For NORTH, rotation 0, u −3/16, v −4.4/16, outward 0 this
        // gives (0.3125, 0.225, 1.0). With u and v positive and outward 0.10 it gives (0.6875,
        // 0.775, 0.9).
        return new Vec3(.5, .5, .5).subtract(Vec3.atLowerCornerOf(face.getNormal()).scale(.5 - outward)).add(a.scale(u)).add(b.scale(v));
    }
}
