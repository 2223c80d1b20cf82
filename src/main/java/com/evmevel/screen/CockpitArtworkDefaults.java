/*
 * Maps a cockpit surface id to the artwork name of its default keyboard, and any id not matched
 * below falls back to the last name.
 */
package com.evmevel.screen;

/** Default keyboard artwork for each cockpit surface. */
public final class CockpitArtworkDefaults {

    private CockpitArtworkDefaults() {
    }

    public static String keyboard(String surfaceId) {
        return switch (surfaceId) {
            case "touch_left_forward" -> "console_controls_navigation_controls";
            case "touch_right_forward" -> "console_controls_sensor_controls";
            case "touch_center_keyboard" -> "extra_bare_personal_terminal";
            default -> "console_controls_communications_keyboard";
        };
    }
}
