/*
 * Sets the energy cost and minimum duration for builder recipes. requiredRf charges CORE_RF for
 * the listed core recipes, but only on the synthesis tower, and REQUIRED_RF in every other case.
 * minimumTicks(machine, recipe) divides that cost by the machine's RF rate, and the rate depends
 * on the machine's base tick count.
 */
package com.evmevel.machines;

public final class SynthesisRecipePolicy {
    public static final int REQUIRED_RF = 8_000;
    public static final int MINIMUM_TICKS = 400;
    public static final int RF_PER_TICK = REQUIRED_RF / MINIMUM_TICKS;
    public static final int CORE_RF = 16_000, CORE_TICKS = 800;

    private SynthesisRecipePolicy() {
    }

    public static int requiredRf(String machine, String recipe) {
        if (!"synthesis_tower".equals(machine)) {
            return REQUIRED_RF;
        }
        // Matching uses the name returned by BuilderRecipeCatalog.canonical, not the raw recipe
        // string.
        switch (BuilderRecipeCatalog.canonical(recipe)) {
            case "synthesis_tower_core":
                return CORE_RF;
            case "assembly_press_core":
                return CORE_RF;
            case "enclosed_gantry_core":
                return CORE_RF;
            case "standalone_antenna_core":
                return CORE_RF;
            case "standalone_dish_core":
                return CORE_RF;
            case "vector_fold_array_core":
                return CORE_RF;
            case "meridian_drive_core":
            case "longburn_drive_core":
            case "oculus_drive_core":
                return CORE_RF;
            default:
                return REQUIRED_RF;
        }
    }

    public static int minimumTicks(String machine, String recipe) {
        // Ceiling division. A tower core needs 16000 RF at 20 RF per tick, giving 800 ticks. The
        // press runs at 8000/200 = 40 RF per tick, so 8000 RF takes 200 ticks.
        return 1 + (requiredRf(machine, recipe) - 1) / rfPerTick(machine);
    }

    public static int minimumTicks(String machine) {
        return "assembly_press".equals(machine) || "enclosed_gantry".equals(machine)
                ? MINIMUM_TICKS / 2
                : MINIMUM_TICKS;
    }

    public static int rfPerTick(String machine) {
        return REQUIRED_RF / minimumTicks(machine);
    }
}
