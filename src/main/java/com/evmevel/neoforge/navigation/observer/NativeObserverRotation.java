/*
 * Rewrites saved observer NBT when a structure is moved through a transform. For a part tag, it
 * transforms the owner offset and rotates the constructor frame faces. For a core tag, the
 * transform must keep the vertical axis. It then works out which corner the core now sits in by
 * matching the transformed cell set against four candidate layouts under the new facing, and
 * updates the inversion flag.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.gear.NativeGearPayload;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class NativeObserverRotation {
    public static void rotateTag(CompoundTag raw, NativeGearPayload.Transform transform, BlockState state) {
        // A tag with a long ConstructorOwner belongs to a part, and the core branch below is
        // skipped.
        if (raw.contains("ConstructorOwner", 4)) {
            BlockPos offset = BlockPos.of(raw.getLong("ConstructorOwner"));
            raw.putLong("ConstructorOwner", point(transform, offset.getX(), offset.getY(), offset.getZ()).asLong());
            // Each face is rotated by transforming its unit step vector and snapping the result to
            // the nearest direction.
            NativeConstructorFrame.rotate(raw, face -> {
                Vec3 rotated = transform.vector(face.getStepX(), face.getStepY(), face.getStepZ());
                return Direction.getNearest(rotated.x, rotated.y, rotated.z);
            });
            return;
        }
        if (!(state.getBlock() instanceof NativeObserverCoreBlock block)) {
            throw new IllegalArgumentException("Observer rotation state");
        }
        Vec3 up = transform.vector(0, 1, 0);
        // Up must map to ±(0,1,0) within 1e-8, so any tilt is rejected.
        if (Math.abs(up.y) < 0.99999999 || Math.abs(up.x) > 1.0e-8 || Math.abs(up.z) > 1.0e-8) {
            throw new IllegalArgumentException("Observer endpoint must remain upright or upside down");
        }
        // The design is rebuilt at the width saved in the tag.
        NativeObserverDesigns.Design design = NativeObserverDesigns.scaled(block.design.id(), raw.getInt("ObserverWidth"));
        Direction oldFacing = state.getValue(NativeObserverCoreBlock.FACING);
        Vec3 vector = transform.vector(oldFacing.getStepX(), 0.0, oldFacing.getStepZ());
        Direction facing = Direction.getNearest(vector.x, vector.y, vector.z);
        boolean inverted = raw.getBoolean("ObserverInverted");
        // Inversion toggles when the transform flips up. For example, a saved true with up.y = -1
        // gives false.
        boolean nextInverted = inverted ^ up.y < 0.0;
        CoreLayout layout = new CoreLayout(design.width(), design.height(), design.depth(), oldFacing.get3DDataValue(),
                raw.getInt("ConstructorCoreX"), raw.getInt("ConstructorCoreZ"));
        // Every cell of the old layout is taken relative to the core, with y negated when
        // inverted, and then transformed.
        HashSet<BlockPos> expected = new HashSet<>();
        for (int x = 0; x < design.width(); ++x) {
            for (int y = 0; y < design.height(); ++y) {
                for (int z = 0; z < design.depth(); ++z) {
                    expected.add(point(transform, layout.x(x, z), inverted ? -y : y, layout.z(x, z)));
                }
            }
        }
        // Only the four corners are tried as the new core position. The first one whose cell set
        // equals the expected set is written back.
        for (int cx : new int[]{ 0, design.width() - 1 }) {
            for (int cz : new int[]{ 0, design.depth() - 1 }) {
                CoreLayout next = new CoreLayout(design.width(), design.height(), design.depth(), facing.get3DDataValue(), cx, cz);
                HashSet<BlockPos> actual = new HashSet<>();
                for (int x = 0; x < design.width(); ++x) {
                    for (int y = 0; y < design.height(); ++y) {
                        for (int z = 0; z < design.depth(); ++z) {
                            actual.add(new BlockPos(next.x(x, z), nextInverted ? -y : y, next.z(x, z)));
                        }
                    }
                }
                if (actual.equals(expected)) {
                    raw.putInt("ConstructorCoreX", cx);
                    raw.putInt("ConstructorCoreZ", cz);
                    raw.putBoolean("ObserverInverted", nextInverted);
                    return;
                }
            }
        }
        // No corner matched. raw has not been modified on this path.
        throw new IllegalArgumentException("Observer endpoint layout cannot be represented");
    }

    private static BlockPos point(NativeGearPayload.Transform transform, int x, int y, int z) {
        Vec3 next = transform.vector(x, y, z);
        return new BlockPos(integral(next.x), integral(next.y), integral(next.z));
    }

    private static int integral(double value) {
        // The tolerance is 1e-8. For example, 2.9999999999 becomes 3, while 2.5 throws.
        if (Math.abs(value - Math.rint(value)) > 1.0e-8) {
            throw new IllegalArgumentException("Observer owner offset must be grid aligned");
        }
        return (int) Math.rint(value);
    }

    private NativeObserverRotation() {
    }
}
