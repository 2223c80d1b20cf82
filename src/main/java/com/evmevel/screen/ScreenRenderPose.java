/*
 * Builds a 4x4 column-major transform in out[0..15] for drawing a screen block model. It validates
 * the family and state, picks a rotation from the facing, and centres the rotated unit cell. It
 * then scales the 16-unit model down to one block and applies offsets for ceiling-mounted half
 * consoles and half diagonals. Only the first 16 entries of the caller's array are written.
 */
package com.evmevel.screen;

import com.evmevel.render.InputSurfaceLayout;

import java.util.Arrays;

public final class ScreenRenderPose
{
    private ScreenRenderPose()
    {
    }

    static void requireState(ScreenFamily family, ScreenFamily.State state)
    {
        // Rejects these combinations: a horizontal family with facing below 2, keyboard on a
        // non-keyboard family, upper unless the family has a keyboard or is HALF_DIAGONAL, and
        // inverted on anything but DIAGONAL.
        if (family == null || state == null ||
            family.horizontal && state.facing < 2 ||
            state.keyboard && !family.keyboard ||
            state.upper && !(family.keyboard || family == ScreenFamily.HALF_DIAGONAL) ||
            state.inverted && family != ScreenFamily.DIAGONAL)
            throw new IllegalArgumentException("Invalid Screen render state");
    }

    public static void write(ScreenFamily family, ScreenFamily.State state,
        boolean ceilingMounted, int ceilingPosition, double[] out)
    {
        requireState(family, state);
        if (out == null || out.length < 16 || ceilingPosition < -1 || ceilingPosition > 2)
            throw new IllegalArgumentException("Invalid Screen render pose");
        Arrays.fill(out, 0, 16, 0.0);
        out[15] = 1.0;
        boolean vertical = family == ScreenFamily.SCREEN ||
            family == ScreenFamily.CONSOLE ||
            family == ScreenFamily.DIAGONAL;
        int facing = state.facing;
        // For vertical families, facings 0 and 1 map model Z onto world Y (out[9]) and model Y
        // onto world -Z (out[6]).
        if (vertical && facing == 0) { out[0] = 1; out[6] = -1; out[9] = 1; }
        else if (vertical && facing == 1) { out[0] = -1; out[6] = -1; out[9] = -1; }
        else
        {
            // Other families given facing 0 or 1 take facing 5's rotation.
            if (facing < 2) facing = 5;
            out[5] = 1;
            if (facing == 2) { out[0] = 1; out[10] = 1; }
            else if (facing == 3) { out[0] = -1; out[10] = -1; }
            else if (facing == 4) { out[2] = -1; out[8] = 1; }
            else { out[2] = 1; out[8] = -1; }
        }

        // Keep the rotated unit cell centred, then scale the 16-unit model down to it.
        out[12] = 0.5 - (out[0] + out[4] + out[8]) * 0.5;
        // Example: facing 3 gives out[0]=-1, out[5]=1, out[10]=-1, so the translation becomes (1,
        // 0, 1), which moves the flipped cell back into 0..1.
        out[13] = 0.5 - (out[1] + out[5] + out[9]) * 0.5;
        out[14] = 0.5 - (out[2] + out[6] + out[10]) * 0.5;
        // Only the 3x3 rotation part is divided, so the translation stays in block units. This
        // must run after the centring, which relies on the unit ±1 entries.
        for (int column = 0; column < 3; column++)
            for (int row = 0; row < 3; row++)
                out[column * 4 + row] /= 16.0;

        if (family == ScreenFamily.HALF_CONSOLE && ceilingMounted)
        {
            // Moves along the already-scaled model Z column by ceilingStart model units. A
            // ceilingPosition of -1 is treated as 1.
            double shift = InputSurfaceLayout.ceilingStart(
                16.0,
                ceilingPosition < 0 ? 1 : ceilingPosition);
            for (int row = 0; row < 3; row++)
                out[12 + row] += out[8 + row] * shift;
        }

        // Shift half a cell along the model Z axis, then halve the Y and Z axes.
        if (family == ScreenFamily.HALF_DIAGONAL)
            for (int row = 0; row < 3; row++)
            {
                // The offset reads out[8 + row] before that entry is halved, so the shift is 8
                // model units, or half a block.
                out[12 + row] += out[8 + row] * 8.0;
                out[4 + row] *= 0.5;
                out[8 + row] *= 0.5;
            }
    }
}
