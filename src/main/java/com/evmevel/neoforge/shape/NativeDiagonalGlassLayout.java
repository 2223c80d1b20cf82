/*
 * Computes which edges of one diagonal wall's glass face meet a compatible neighbour, as a six-bit
 * hide mask stored with the panel group and a row axis of 1 or 2. capture reads everything through
 * a NativeDiagonalWallTopology.Access and requires the wall itself to be loaded; unloaded
 * neighbours just leave their bits clear.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.glass.NativeCornerGlassBlock;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalPanelContact;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Window topology within one face of one actual diagonal wall component. */
public record NativeDiagonalGlassLayout(NativePanelLayout group, int hideMask, int rowAxis) {
    public NativeDiagonalGlassLayout {
        // Rejects a null group, any mask bit above bit 5, and any row axis other than 1 or 2.
        if (group == null || (hideMask & ~0x3f) != 0 || rowAxis != 1 && rowAxis != 2)
            throw new IllegalArgumentException("Diagonal glass layout");
    }

    public static NativeDiagonalGlassLayout unit(int mode) {
        // Mode 2 uses row axis 2 and every other mode uses 1; the unit layout hides nothing.
        return new NativeDiagonalGlassLayout(NativePanelLayout.UNIT, 0, mode == 2 ? 2 : 1);
    }

    static NativeDiagonalGlassLayout capture(NativeDiagonalWallTopology.Access access, BlockPos pos,
                                             BlockState state, NativePanelLayout group) {
        if (!access.loaded(pos)) throw new IllegalArgumentException("Loaded diagonal glass root required");
        WallSettings settings = access.settings(pos);
        int mode = WallSettings.geometry(settings.halfHeight, settings.fullWidth);
        int mask = 0;
        Direction face = state.getValue(NativePanelBlock.FACING);
        Direction right = face.getClockWise();
        boolean inverted = state.getValue(NativeDiagonalWallBlock.INVERTED);
        // Bits 0 and 1 cover the neighbours along the face: first right.getOpposite(), then
        // face.getClockWise(). A side is set when corner glass continues the wall there, or when a
        // neighbour of the same block, size and fill faces along the same axis and lies in the
        // same plane.
        for (int side = 0; side < 2; side++) {
            Direction toward = side == 0 ? right.getOpposite() : right;
            BlockPos next = pos.relative(toward);
            if (!access.loaded(next)) continue;
            BlockState other = access.state(next);
            if (NativeCornerGlassBlock.continuesWall(other, toward.getOpposite(), state, settings,
                    access.flatJoin(next))) {
                mask |= 1 << side;
                continue;
            }
            if (other.getBlock() != state.getBlock()) continue;
            WallSettings os = access.settings(next);
            if (WallSettings.geometry(os.halfHeight, os.fullWidth) != mode
                    || os.fill != settings.fill) continue;
            Direction of = other.getValue(NativePanelBlock.FACING);
            BlockPos delta = next.subtract(pos);
            if (of.getAxis() == face.getAxis() && DiagonalPanelContact.samePlane(mode, inverted,
                    other.getValue(NativeDiagonalWallBlock.INVERTED), of != face,
                    delta.getY(), NativeDiagonalWallTopology.axis(delta, face.getOpposite())))
                mask |= 1 << side;
        }
        // Outside mode 2, bits 0 to 3 are also set by perpendicular neighbours with the same
        // block, inversion, size and fill, stepping left, right, forward and back. Bits 0 and 1
        // are shared with the loop above.
        if (mode != 2) {
            Direction[] steps = {right.getOpposite(), right, face, face.getOpposite()};
            for (int side = 0; side < steps.length; side++) {
                BlockPos next = pos.relative(steps[side]);
                if (!access.loaded(next)) continue;
                BlockState other = access.state(next);
                if (other.getBlock() != state.getBlock()) continue;
                WallSettings os = access.settings(next);
                if (other.getValue(NativePanelBlock.FACING).getAxis() != face.getAxis()
                        && other.getValue(NativeDiagonalWallBlock.INVERTED) == inverted
                        && WallSettings.geometry(os.halfHeight, os.fullWidth) == mode
                        && os.fill == settings.fill)
                    mask |= 1 << side;
            }
        }
        // Bits 4 and 5 record the two covered-end checks, called with false and then true.
        if (NativeDiagonalWallTopology.coveredEnd(access, pos, state, mode, false)) mask |= 1 << 4;
        if (NativeDiagonalWallTopology.coveredEnd(access, pos, state, mode, true)) mask |= 1 << 5;
        return new NativeDiagonalGlassLayout(group, mask, mode == 2 ? 2 : 1);
    }
}
