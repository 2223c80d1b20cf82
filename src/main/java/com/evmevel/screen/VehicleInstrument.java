/*
 * Lists the instrument faces a screen can show, each keyed by a negative choice code. Static
 * helpers look up a code, classify it as interactive or as a flight face, and decide whether a
 * panel splits. cockpitHeight then picks the panel height for the interactive faces.
 */
package com.evmevel.screen;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum VehicleInstrument
{
    STATUS(-3, "Status"),
    ATTITUDE(-21, "Attitude Indicator"),
    COMPASS(-22, "Compass"),
    ALTIMETER(-23, "Altimeter"),
    AIRSPEED(-24, "Airspeed Indicator"),
    HUD(-25, "HUD (Small)"),
    HUD_LARGE(-26, "HUD (Large)"),
    AUTOPILOT(-28, "Autopilot"),
    RESERVES(-29, "Fuel and Battery");

    /**
     * Read-only list in declaration order. forChoice scans it linearly.
     */
    public static final List<VehicleInstrument> CHOICES =
        Collections.unmodifiableList(Arrays.asList(values()));

    public final int choice;
    public final String label;

    VehicleInstrument(int choice, String label)
    {
        this.choice = choice;
        this.label = label;
    }

    public static VehicleInstrument forChoice(int choice)
    {
        // Every code is negative, so non-negative choices return null without scanning.
        if (choice >= 0) return null;
        for (VehicleInstrument instrument : CHOICES)
            if (instrument.choice == choice) return instrument;
        return null;
    }

    public static boolean interactive(int choice)
    {
        return choice == STATUS.choice || choice == AUTOPILOT.choice;
    }

    public static boolean includes(int choice)
    {
        return forChoice(choice) != null;
    }

    public static boolean flightFace(int choice)
    {
        VehicleInstrument instrument = forChoice(choice);
        // Flight faces are attitude, compass, altimeter, airspeed and both HUD sizes.
        return instrument != null && instrument != STATUS &&
            instrument != AUTOPILOT && instrument != RESERVES;
    }

    public static boolean splitPanel(boolean flight, int top, int bottom)
    {
        // The panel splits only in flight, and only when the top or bottom choice is a known
        // instrument.
        return flight && (includes(top) || includes(bottom));
    }

    public boolean isHud()
    {
        return this == HUD || this == HUD_LARGE;
    }

    public String pickerLabel(boolean split)
    {
        return split ? label + " (Half)" : label;
    }

    public int cockpitHeight(boolean splitFlightFace, boolean monitorSelected,
        int authoredHeight)
    {
        // STATUS and AUTOPILOT get a fixed height: 64 when split or when a monitor is selected,
        // otherwise 128. All other faces keep the authored height.
        if (interactive(choice)) return splitFlightFace || monitorSelected ? 64 : 128;
        return authoredHeight;
    }
}
