/*
 * Keeps a heading hold as one int setting and turns it into a per-tick roll command. change
 * applies a panel button to the setting. bank steers the current roll towards a bank that closes
 * the heading error, limited per tick. stored keeps only settings with a magnitude up to 360,
 * which covers a heading of 359 plus one.
 */
package com.evmevel.physics;

import com.evmevel.screen.SpeedAutopilotPanel;

/**
 * Heading hold. A setting stores the target heading plus one; positive means enabled, negative
 * disabled, zero unset.
 */
public final class FlightHeadingHold {
    private static final int STEP_DEGREES = 5;
    private static final float MAX_BANK = 25.0F;
    private static final float MAX_ROLL_PER_TICK = 1.5F;

    private FlightHeadingHold() {
    }

    public static int stored(int setting) {
        // Values outside ±360 cannot be a heading plus one, so they are read as unset.
        return setting >= -360 && setting <= 360 ? setting : 0;
    }

    public static float compass(float forwardFacing, float relativeYaw) {
        // This adds a half turn to the facing; adding 360 and taking % 360 folds a negative result
        // into a positive heading.
        return (AircraftAttitude.wrap(forwardFacing + 180.0F + relativeYaw) + 360.0F) % 360.0F;
    }

    public static int change(int setting, int button, float heading) {
        if (!SpeedAutopilotPanel.heading(button)) return setting;
        // Removes the plus-one offset to recover the held heading in degrees.
        int degrees = Math.abs(setting) - 1;
        // An unset hold, or button 13, takes the current heading before any step is applied.
        if (setting == 0 || button == 13) {
            degrees = Math.round(heading);
        }
        if (button == 14) {
            degrees += STEP_DEGREES;
        }
        if (button == 12) {
            degrees -= STEP_DEGREES;
        }
        // floorMod keeps the heading within 0..359 before the offset is added back: 2 - 5 = -3
        // becomes 357, stored as 358.
        int magnitude = Math.floorMod(degrees, 360) + 1;
        // Button 11 toggles the hold, switching it on when disabled or unset and off when enabled;
        // every other button keeps the current sign.
        boolean active = button == 11 ? setting <= 0 : setting > 0;
        return active ? magnitude : -magnitude;
    }

    /** Rolls towards a bank proportional to the heading error, limited per tick. */
    public static float bank(int setting, float heading, float currentRoll) {
        float error = AircraftAttitude.wrap(setting - 1 - heading);
        // The bank is 1.5 times the heading error, capped at 25 degrees, so a 10-degree error asks
        // for 15 degrees of bank.
        float commanded = Math.max(-MAX_BANK, Math.min(MAX_BANK, error * 1.5F));
        float rollError = AircraftAttitude.wrap(commanded - currentRoll);
        // Roll moves towards the commanded bank by at most 1.5 degrees per tick.
        return AircraftAttitude.wrap(currentRoll + Math.max(-MAX_ROLL_PER_TICK,
                Math.min(MAX_ROLL_PER_TICK, rollError)));
    }
}
