/*
 * Works out which sides of a trapdoor supply fluid as it opens, then leaves the final decision to
 * the door version of the same logic. The world overload builds a six-bit mask of loaded
 * neighbours holding water. It also sorts each of the two stored fluid slots as empty, water or
 * other. The pure overload then reduces the mask to two bits, one for each side of the trapdoor's
 * plane, before delegating.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.door.NativeDoorOpeningFluids;
import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NativeTrapdoorOpeningFluids {
    private NativeTrapdoorOpeningFluids() {
    }

    public static int ambientSides(NativeTrapdoorFluidGeometry.Plane plane, int adjacentWaterMask) {
        int ambient = 0;
        for (Direction face : Direction.values()) {
            // The bit index is the face's 3D data value; faces with no water next to them are
            // skipped.
            if ((adjacentWaterMask & 1 << face.get3DDataValue()) == 0) continue;

            // The sign of the dot product with the plane normal says which side of the plane the
            // neighbour is on. Example: with normal (0,1,0), water below gives a dot of -1 and
            // sets bit 1, while water to the north gives 0 and sets neither bit.
            double dot = plane.x() * face.getStepX() + plane.y() * face.getStepY()
                    + plane.z() * face.getStepZ();
            // The 0.1 margin ignores faces that lie almost in the plane.
            if (-dot > .1D) ambient |= 1;
            if (dot > .1D) ambient |= 2;
        }
        // Bit 1 means water on the negative side and bit 2 water on the positive side; both can be
        // set at once.
        return ambient;
    }

    public static int sources(
            NativeTrapdoorFluidGeometry.Plane plane,
            boolean open,
            int first,
            int second,
            int adjacentWaterMask) {
        return NativeDoorOpeningFluids.sources(
                open, first, second, ambientSides(plane, adjacentWaterMask));
    }

    public static int sources(
            Level level,
            BlockPos pos,
            NativeTrapdoorFluidGeometry.Plane plane,
            boolean open,
            NativeFluidSlots.Snapshot stored) {
        int water = 0;
        for (Direction face : Direction.values()) {
            BlockPos next = pos.relative(face);
            // An unloaded neighbour counts as dry, so this check never reads into an unloaded
            // chunk.
            if (NativeFluidWorld.loaded(level, next)
                    && level.getFluidState(next).is(FluidTags.WATER))
                water |= 1 << face.get3DDataValue();
        }
        return sources(plane, open, kind(stored, 0), kind(stored, 1), water);
    }

    private static int kind(NativeFluidSlots.Snapshot stored, int side) {
        FluidStack fluid = stored.side(side).fluid();
        // Codes: 0 for an empty slot, 1 for water, 2 for any other fluid.
        return fluid.isEmpty()
                ? 0 : fluid.is(Fluids.WATER) ? 1 : 2;
    }
}
