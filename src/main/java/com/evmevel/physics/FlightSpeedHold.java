package com.evmevel.physics;

import com.evmevel.screen.SpeedAutopilotPanel;

/** Speed hold setting in display units; positive means enabled, negative disabled, zero unset. */
public final class FlightSpeedHold {
    /** 0.95 internal u/t = 684 display units: the lowest fixed cruise setting. */
    private static final int MIN = 684;
    private static final int MAX = 10800;
    private static final int STEP = 100;
    /**
     * Display units per block per tick: MAX 10800 is 15 u/t, STEP 100 about 0.14 u/t.
     */
    private static final double UNITS_PER_BLOCK_PER_TICK = 720.0;

    private FlightSpeedHold() {
    }

    public static int stored(int setting) {
        int magnitude = Math.abs(setting);
        // Magnitudes out of range, zero included, read as unset.
        return magnitude >= MIN && magnitude <= MAX ? setting : 0;
    }

    /** A held target is always at least MIN; direct nudges and activation share that floor. */
    public static int change(int setting, int button, double currentSpeed) {
        if (!SpeedAutopilotPanel.control(button) || SpeedAutopilotPanel.heading(button)) {
            return setting;
        }
        int magnitude = Math.abs(setting);
        if (magnitude == 0 || button == 9) {
            // Unset and button 9 take the current speed: 1.2 u/t gives 864.
            magnitude = (int) Math.round(Math.abs(currentSpeed) * UNITS_PER_BLOCK_PER_TICK);
        }
        if (button == 10) {
            magnitude += STEP;
        }
        if (button == 8) {
            magnitude -= STEP;
        }
        magnitude = Math.max(MIN, Math.min(MAX, magnitude));
        // Button 7 toggles; other buttons keep the sign, so adjusting an unset hold leaves it
        // disabled.
        boolean active = button == 7 ? setting <= 0 : setting > 0;
        return active ? magnitude : -magnitude;
    }

    /** Caps the automatic target at the held speed while the hold is enabled. */
    public static double limit(double sustainableSpeed, int setting) {
        // Setting 1440 caps at 2.0 u/t; disabled or unset leaves the target alone.
        return setting > 0 ? Math.min(sustainableSpeed, setting / UNITS_PER_BLOCK_PER_TICK)
                : sustainableSpeed;
    }
}
