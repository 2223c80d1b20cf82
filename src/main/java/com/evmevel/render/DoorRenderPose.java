package com.evmevel.render;

import com.evmevel.persistence.SpaceDoorData;

/// Derives the way a door is moved during rendering.
public final class DoorRenderPose
{
    private DoorRenderPose() { }

    ///
    /// Derives and writes a door's translation, pivot position and opening angle.
    ///
    /// @param sliding        Whether the door opens by sliding.
    /// @param routineStandard Whether the door is framed.
    /// @param routineDouble  Whether the door is one of a pair.
    /// @param right          Whether the door moves or pivots to its right side (not consulted
    ///                       for sliding doors with a non-zero direction).
    /// @param direction      Sliding direction (only consulted when {@code sliding} is
    ///                       {@code true}).
    /// @param progress       The door's open progress; clamped to {@code [0, 1]} except for
    ///                       vertically sliding doors.
    /// @param scale          The door's size multiplier.
    /// @param out            A five-element array receiving, in order: translation X, upward
    ///                       translation Y, hinge X, hinge Y and rotation in degrees. All five
    ///                       values are written, so the array may be reused between draws.
    ///
    public static void write(boolean sliding, boolean routineStandard, boolean routineDouble,
            boolean right, int direction, double progress, double scale, double[] out)
    {
        // Every path writes up to index 4.
        if (out.length < 5)
        {
            throw new IllegalArgumentException("Door pose output");
        }

        // Each return path sets only some slots, so clearing all five stops values left over from
        // a previous draw.
        out[0] = 0.0;
        out[1] = 0.0;
        out[2] = 0.0;
        out[3] = 0.0;
        out[4] = 0.0;

        // Sliding doors with a direction move vertically.
        if (sliding && direction != 0)
        {
            // Progress is not clamped on this path.
            out[1] = SpaceDoorData.verticalTravel(routineStandard, direction) * progress * scale;
            return;
        }

        double clamped = Math.max(0.0, Math.min(1.0, progress));

        // Horizontal sliding: framed paired doors travel a full sixteen pixels, others fifteen.
        if (sliding)
        {
            // A right-hand framed paired door at progress 0.5 and scale 1 moves 16 * 0.5 / 16 =
            // 0.5; an unframed one moves 0.46875.
            out[0] = (right ? 1 : -1) * (routineDouble && routineStandard ? 16.0F : 15.0F)
                    * clamped / 16.0 * scale;
            return;
        }

        // The hinge sits one pixel in from the moving side: 15/16 for right doors and 1/16 for
        // left ones.
        out[2] = (right ? 15.0F : 1.0F) / 16.0F * scale;
        out[3] = 0.7024999856948853;
        // Right doors rotate negatively, and both reach ±90 degrees at full progress.
        out[4] = (right ? -90.0F : 90.0F) * clamped;
    }
}
