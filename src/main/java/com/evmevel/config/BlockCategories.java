/*
 * Sorts a block registry path into one of the ids in IDS by a fixed chain of name tests, returning
 * the first match, or "decoration" when none match. The order of the tests decides the result,
 * because many paths match more than one test.
 */
package com.evmevel.config;

public final class BlockCategories {
    /**
     * Every value that of() returns appears here, so each category gets a flag in
     * BlockAvailability.
     */
    public static final String[] IDS = {
            "screens", "consoles_inputs", "programmable_solids", "diagonals", "glass",
            "doors", "ramps", "lighting", "seating", "vehicle_controls", "propulsion",
            "canopies", "redstone_controls", "decoration"
    };

    private BlockCategories() {}

    public static String of(String path) {
        if (path.equals("gear_mount") || path.equals("large_gear_mount")
                || path.equals("landing_wheel") || path.equals("large_landing_wheel")
                || path.equals("large_gear_extender")
                || path.equals("large_gear_swing_arm")
                || path.equals("landing_plate") || path.equals("landing_ski")
                || path.equals("gear_extender") || path.equals("gear_swing_arm")) return "vehicle_controls";
        // Diagonal is tested before material and function, so "diagonal_glass_door" lands in
        // diagonals.
        if (path.contains("diagonal")) return "diagonals";
        if (path.contains("canopy")
                || path.startsWith("space_visor")
                || path.startsWith("angled_front")) return "canopies";
        // Glass precedes doors, so "glass_door" goes to glass.
        if (path.contains("glass")) return "glass";
        if (path.contains("door")) return "doors";
        if (path.contains("ramp") || path.startsWith("turntable_")) return "ramps";
        // "pilot_seat" and "chair_siderests" are claimed here before the seating rule can take
        // them.
        if (path.startsWith("cockpit_") || path.equals("chair_siderests")
                || path.equals("yoke_screen") || path.equals("vehicle_controller")
                || path.equals("pilot_seat") || path.contains("landing_gear")
                || path.contains("landing_strut") || path.startsWith("wheel_")) return "vehicle_controls";
        if (path.contains("chair") || path.contains("seat")) return "seating";
        if (path.startsWith("rocket_thruster") || path.startsWith("ion_drive")
                || path.startsWith("plasma_vent") || path.startsWith("impulse_engine")
                || path.equals("antigravity_plate") || path.equals("repulsor_array")
                || path.equals("vertical_hover_thruster")) return "propulsion";
        // Consoles precede screens, so "console_screen" goes to consoles_inputs.
        if (path.equals("programmable_display_arm") || path.contains("console")
                || path.contains("input")) return "consoles_inputs";
        if (path.contains("screen") || path.equals("programmable_viewscreen")) return "screens";
        if (path.startsWith("programmable_light")) return "lighting";
        // Programmable lights were taken just above, and programmable_trigger_block is kept out
        // here so it reaches redstone_controls.
        if (path.startsWith("programmable_") && !path.equals("programmable_trigger_block"))
            return "programmable_solids";
        if (path.contains("lever") || path.contains("switch") || path.contains("button")
                || path.contains("throttle") || path.equals("access_card_slot")
                || path.equals("data_chip_slot") || path.equals("wall_slider")
                || path.equals("programmable_trigger_block")) return "redstone_controls";
        return "decoration";
    }
}
