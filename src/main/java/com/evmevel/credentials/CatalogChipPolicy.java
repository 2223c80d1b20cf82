/*
 * Constants and static checks for credential-chip IDs: whether a chip counts as the Master
 * catalog, whether an ID names one of the three machines, whether an ID has the allowed form, and
 * the fixed Master ID list for each machine. Rows of MASTER line up by index with MACHINES.
 */
package com.evmevel.credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Shared validation vocabulary for canonical credential-chip IDs. */
public final class CatalogChipPolicy {
    public static final int VERSION = 1;
    public static final int MAX_DESIGNS = 128;
    public static final int MAX_ID = 64;
    public static final String[] MACHINES =
            {"synthesis_tower", "assembly_press", "enclosed_gantry"};
    /**
     * Row i lists the Master IDs for MACHINES[i], so the order of both arrays must stay matched.
     */
    private static final String[][] MASTER = {
            {"synthesis_tower_core", "assembly_press_core", "enclosed_gantry_core",
                    "standalone_antenna_core", "standalone_dish_core",
                    "vector_fold_array_core", "meridian_drive_core", "longburn_drive_core",
                    "oculus_drive_core", "vehicle_controller", "programmable_ramp"},
            {"data_chip", "access_card", "battery_module", "autopilot_module",
                    "navigation_data_module"},
            {"gear_extender", "gear_swing_arm", "large_gear_extender", "large_gear_swing_arm",
                    "landing_wheel", "large_landing_wheel", "landing_ski", "landing_plate",
                    "square_coupler", "vehicle_coupler_slab", "rocket_thruster", "ion_drive",
                    "plasma_vent", "impulse_engine", "antigravity_plate", "repulsor_array",
                    "vertical_hover_thruster"}
    };

    private CatalogChipPolicy() {}

    public static boolean isMaster(String chipType, String catalogName,
            boolean hasDigitizedTemplate) {
        // Matching is exact and case-sensitive, and a chip with a digitized template is never
        // Master.
        return "catalog".equals(chipType) && "Master".equals(catalogName)
                && !hasDigitizedTemplate;
    }

    public static boolean machine(String id) {
        for (String machine : MACHINES) if (machine.equals(id)) return true;
        return false;
    }

    public static boolean valid(String id) {
        // Accepts 1 to 64 characters of lowercase letters, digits and underscore; for example
        // "square_coupler" passes, while "Square-Coupler" fails on its capital letters and hyphen.
        if (id == null || id.isEmpty() || id.length() > MAX_ID) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_')) return false;
        }
        return true;
    }

    public static List<String> master(String machine) {
        for (int i = 0; i < MACHINES.length; i++) if (MACHINES[i].equals(machine)) {
            // A cloned array behind an unmodifiable view keeps callers from altering MASTER; an
            // unknown or null machine gives an empty list.
            return Collections.unmodifiableList(Arrays.asList(MASTER[i].clone()));
        }
        return Collections.emptyList();
    }
}
