/*
 * Holds fixed, unmodifiable recipe id lists for three builder machines and merges starter recipes
 * with ids saved on catalogs. known gives each machine's full list and defaults gives its starter
 * subset. available appends catalog ids after canonical renaming, keeping only ids that the
 * machine knows and dropping duplicates. Machine names other than the three get empty recipe
 * lists.
 */
package com.evmevel.machines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** Immutable, ordered recipe data for each builder machine. */
public final class BuilderRecipeCatalog {
    /**
     * Order matters: defaults uses the first three entries as the tower's starter recipes.
     */
    private static final List<String> TOWER = immutable(
        "synthesis_tower_core", "assembly_press_core", "enclosed_gantry_core",
        "standalone_antenna_core", "standalone_dish_core", "vector_fold_array_core",
        "meridian_drive_core", "longburn_drive_core", "oculus_drive_core",
        "vehicle_controller", "programmable_ramp", "digitized_block");

    private static final List<String> PRESS = immutable(
        "data_chip", "access_card", "battery_module",
        "autopilot_module", "navigation_data_module", "programmable_plate");

    /**
     * Starter subset of PRESS; the battery, autopilot and navigation modules need a catalog.
     */
    private static final List<String> PRESS_DEFAULTS = immutable(
        "data_chip", "access_card", "programmable_plate");

    /**
     * The gantry has no separate starter list, so defaults returns this whole list.
     */
    private static final List<String> GANTRY = immutable(
        "gear_extender", "gear_swing_arm", "large_gear_extender", "large_gear_swing_arm",
        "landing_wheel", "large_landing_wheel", "landing_ski", "landing_plate",
        "square_coupler", "vehicle_coupler_slab", "rocket_thruster", "ion_drive",
        "plasma_vent", "impulse_engine", "antigravity_plate", "repulsor_array",
        "vertical_hover_thruster");

    private static List<String> immutable(String... ids) {
        return Collections.unmodifiableList(Arrays.asList(ids));
    }

    /** Maps older recipe ids to their current names; other ids pass through. */
    public static String canonical(String id) {
        // Only these two legacy ids are rewritten, so a saved catalog with either one still
        // matches the current tower list.
        return "survey_dish_core".equals(id) ? "standalone_dish_core"
            : "sentinel_array_core".equals(id) ? "standalone_antenna_core" : id;
    }

    public static boolean machine(String id) {
        return "synthesis_tower".equals(id) || "assembly_press".equals(id) || "enclosed_gantry".equals(id);
    }

    public static List<String> known(String machine) {
        return "synthesis_tower".equals(machine) ? TOWER
            : "assembly_press".equals(machine) ? PRESS
            : "enclosed_gantry".equals(machine) ? GANTRY : Collections.<String>emptyList();
    }

    /** Starter recipes available without any catalog. */
    public static List<String> defaults(String machine) {
        // The tower starts with synthesis_tower_core, assembly_press_core and
        // enclosed_gantry_core; the sublist is a read-only view of TOWER.
        return "synthesis_tower".equals(machine) ? TOWER.subList(0, 3)
            : "assembly_press".equals(machine) ? PRESS_DEFAULTS : known(machine);
    }

    /**
     * The assembly press consumes the ingot; every other name, including an unknown one, gets
     * programmable_block.
     */
    public static String input(String machine) {
        return "assembly_press".equals(machine)
            ? "programmable_matter_ingot" : "programmable_block";
    }

    /** Returns starter recipes followed by any valid catalog recipes installed later. */
    public static List<String> available(String machine, List<String> catalog) {
        // LinkedHashSet keeps the defaults first and in order. Example for the tower with the
        // catalog [survey_dish_core, data_chip, assembly_press_core]: standalone_dish_core is
        // appended, data_chip is dropped as not a tower recipe, and assembly_press_core is already
        // present.
        LinkedHashSet<String> ids = new LinkedHashSet<>(defaults(machine));
        for (String saved : catalog) {
            String id = canonical(saved);
            if (known(machine).contains(id)) ids.add(id);
        }
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }

    private BuilderRecipeCatalog() {}
}
