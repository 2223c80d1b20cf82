/*
 * Maps builder product indices and part lists to registry paths, blueprint names and item stacks.
 * Tower indices 0 to 4 are the IDS entries, 6 is the ramp, 7 to 10 are drive designs and 11 is the
 * vehicle controller. towerCore, towerBlueprint and result each resolve an index through these
 * cases, and output checks a namespaced id against the same tables. Press and gantry parts are
 * found by list position, so a part index must be in range for that machine's list.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.neoforge.navigation.observer.NativeObserverBindings;
import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.neoforge.ramp.NativeRampBindings;
import com.evmevel.neoforge.vehicle.NativeVehicleBindings;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NativeBuilderProducts {
    public static final String[] IDS = {"synthesis_tower", "assembly_press", "enclosed_gantry",
            "standalone_antenna", "standalone_dish"};
    public static final String[] NAMES = {"Synthesis Tower", "Assembly Press", "Enclosed Gantry",
            "Sentinel Array Core", "Survey Dish Core"};
    /**
     * No constant names index 5. towerCore and towerBlueprint return null for it, and result
     * throws. MAX_TOWER_PRODUCT bounds the search loop in output.
     */
    public static final int RAMP = 6, LONGBURN = 7, MERIDIAN = 8, OCULUS = 9, VECTOR_FOLD = 10,
            VEHICLE_CONTROLLER = 11, MAX_TOWER_PRODUCT = 11;
    public static final String RAMP_BLUEPRINT = "programmable_ramp";

    public static boolean rampAvailable() { return NativeRampBindings.ITEM != null; }

    /**
     * Any index outside 0..4 and 7..10 gives null, including the ramp and the vehicle controller.
     * towerBlueprint and result handle those two before calling here.
     */
    public static String towerCore(int index) {
        if (index >= 0 && index < IDS.length) return IDS[index];
        if (index == LONGBURN) return NativeDriveDesign.LONGBURN.id;
        if (index == MERIDIAN) return NativeDriveDesign.MERIDIAN.id;
        if (index == OCULUS) return NativeDriveDesign.OCULUS.id;
        if (index == VECTOR_FOLD) return NativeDriveDesign.VECTOR_FOLD.id;
        return null;
    }

    /**
     * A plain core gets a _core suffix, so index 1 gives assembly_press_core. When
     * NativeDriveDesign.of finds a design for the core id, that design's block name is used
     * instead.
     */
    public static String towerBlueprint(int index) {
        if (index == RAMP) return RAMP_BLUEPRINT;
        if (index == VEHICLE_CONTROLLER) return "vehicle_controller";
        String core = towerCore(index);
        if (core == null) return null;
        NativeDriveDesign drive = NativeDriveDesign.of(core);
        return drive == null ? core + "_core" : drive.block;
    }

    /**
     * The builder core map is tried first, with the observer core map as the fallback. The ramp
     * gives an empty stack while its item is not registered.
     */
    public static ItemStack result(int index) {
        if (index == VEHICLE_CONTROLLER) return new ItemStack(NativeVehicleBindings.CONTROLLER);
        if (index == RAMP) return rampAvailable() ? new ItemStack(NativeRampBindings.ITEM) : ItemStack.EMPTY;
        String design = towerCore(index);
        if (design == null) throw new IllegalArgumentException("Builder product");
        NativeBuilderCoreBlock core = NativeBuilderBindings.CORES.get(design);
        return core != null ? new ItemStack(core) : new ItemStack(NativeObserverBindings.CORES.get(design));
    }

    public static final List<String> PRESS = List.of("navigation_data_module", "data_chip", "access_card",
            "battery_module", "autopilot_module", "programmable_plate");
    public static final List<String> GANTRY = BuilderRecipeCatalog.known("enclosed_gantry");

    /**
     * Machines other than the press and gantry have no parts. partResult and partDefault therefore
     * throw IndexOutOfBoundsException for them.
     */
    public static List<String> parts(String machine) {
        return switch (machine) {
            case "assembly_press" -> PRESS;
            case "enclosed_gantry" -> GANTRY;
            default -> List.of();
        };
    }

    public static ItemStack partResult(String machine, int index) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("evmevel", parts(machine).get(index))));
    }

    public static boolean partDefault(String machine, int index) {
        return BuilderRecipeCatalog.defaults(machine).contains(parts(machine).get(index));
    }

    /**
     * The battery and autopilot modules need the rack bindings to be enabled. Every other press
     * part is always available.
     */
    public static boolean pressPartAvailable(int index) {
        String id = PRESS.get(index);
        return (!id.equals("battery_module") && !id.equals("autopilot_module"))
                || NativeRackBindings.enabled();
    }

    /**
     * Only ids in the evmevel namespace count. For the synthesis tower, the ramp blueprint is
     * settled by rampAvailable first, and any other path is matched against every tower blueprint;
     * for example, evmevel:assembly_press_core matches index 1. Other machines accept any path in
     * their part list, such as evmevel:data_chip for the assembly press.
     */
    public static boolean output(String machine, String id) {
        if (!id.startsWith("evmevel:")) return false;
        String path = id.substring("evmevel:".length());
        if (machine.equals("synthesis_tower")) {
            if (path.equals(RAMP_BLUEPRINT)) return rampAvailable();
            for (int index = 0; index <= MAX_TOWER_PRODUCT; index++) if (path.equals(towerBlueprint(index))) return true;
            return false;
        }
        return parts(machine).contains(path);
    }

    private NativeBuilderProducts() {
    }
}
