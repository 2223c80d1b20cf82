/*
 * Loads block and vehicle settings from a Forge Configuration file into static fields, which the
 * getters and the enabled checks read. load clamps and stores the vehicle and cruise settings,
 * rewrites a retired coordinate mode, then rebuilds a map from each BlockCategories id to its
 * flag. The enabled checks map an id's path to a category and report false only for a category
 * whose flag is false, so before load every block counts as enabled.
 */
package com.evmevel.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.config.Configuration;

/**
 * Static settings read from evmevel-blocks.cfg. The field defaults below equal the config
 * defaults, so the getters return them before load runs.
 */
public final class BlockAvailability {
    public static int cruiseHandoffAltitude() { return cruiseHandoffAltitude; }
    public enum CruiseCoordinates { ANCHORED, PHYSICAL }
    public static CruiseCoordinates cruiseCoordinates() { return cruiseCoordinates; }

    public static int vehicleMaxArticulationPoints() { return vehicleMaxArticulationPoints; }
    public static int vehicleMaxBlocks() { return vehicleMaxBlocks; }

    private BlockAvailability() {}

    public static void initialize(File directory) {
        load(new File(directory, "evmevel-blocks.cfg"));
    }

    public static void load(File file) {
        Configuration c = new Configuration(file);
        c.load();
        // Forge's getInt clamps the stored value into the given range, so 50000 comes back as
        // 32768.
        vehicleMaxBlocks = c.getInt("maxBlocks", "vehicles", 4096, 1, 32768,
                "Maximum connected blocks allowed when assembling a vehicle. "
                        + "Existing vehicles remain restorable. The 64-block axis and 4 MiB data limits still apply. Restart required.");
        vehicleMaxArticulationPoints = c.getInt("maxArticulationPoints", "vehicles", 7,
                0, 16384, "Maximum independent hinge points allowed in new vehicle "
                        + "assemblies and attachments. Default 7 permits eight articulated segments; 0 allows rigid vehicles only. "
                        + "Rigid/parallel couplers and closed loops do not count. Lowering this does not prevent saved vehicles "
                        + "loading or parking. Other geometry/data limits still apply. Restart required.");
        cruiseHandoffAltitude = c.getInt("cruiseHandoffAltitude", "vehicles", 320, 256, 512,
                "Altitude where Overworld flight finishes blending and stops normal player chunk tracking. Lower values shorten the band. "
                        + "256 switches directly to seed terrain. Restart required.");
        String coordinates = c.getString("cruiseCoordinates", "vehicles", "anchored",
                "High Flight coordinates: anchored (default) or physical (geographic F3 X/Z). Other mods can load terrain at physical coordinates. Restart required.",
                new String[] {"anchored", "physical"});
        // Only "physical", in any letter case, selects PHYSICAL; any other string, including
        // "resident", gives ANCHORED.
        cruiseCoordinates = "physical".equalsIgnoreCase(coordinates)
                ? CruiseCoordinates.PHYSICAL : CruiseCoordinates.ANCHORED;
        // Migrate the retired "resident" mode and its companion key
        if ("resident".equalsIgnoreCase(coordinates)) {
            // Writes the value back so that the retired mode leaves the file, and hasChanged then
            // triggers the save.
            c.get("vehicles", "cruiseCoordinates", "anchored").set("anchored");
        }
        if (c.hasKey("vehicles", "reanchorResidentCruise")) {
            c.getCategory("vehicles").remove("reanchorResidentCruise");
        }
        // Cleared first so a second load does not keep flags from an earlier file.
        ENABLED.clear();
        c.setCategoryComment("blocks", "Block categories available in creative menus and crafting. "
                + "Restart required. Existing world blocks and inventory items are preserved. Diagonal variants belong to diagonals, regardless of material/function.");
        for (String category : BlockCategories.IDS) {
            ENABLED.put(category, c.getBoolean(category, "blocks", true,
                    "Enable acquisition of the " + category + " category."));
        }
        if (c.hasChanged()) c.save();
    }

    public static boolean enabled(Block block) {
        return block == null || block.getRegistryName() == null || enabled(block.getRegistryName());
    }

    public static boolean enabled(ResourceLocation id) {
        // Ids whose func_110624_b() is not "evmevel" are always enabled.
        if (!"evmevel".equals(id.func_110624_b())) return true;
        // A category with no stored flag counts as enabled; with glass set to false, "hull_glass"
        // maps to glass and is disabled.
        return !Boolean.FALSE.equals(ENABLED.get(BlockCategories.of(id.func_110623_a())));
    }

    public static boolean recipeEnabled(ResourceLocation id) {
        // An id for which Block.field_149771_c.func_148741_d is false passes unchecked; otherwise
        // the block's category flag decides.
        return !Block.field_149771_c.func_148741_d(id) || enabled(id);
    }

    /**
     * Keyed by the BlockCategories.IDS entries; empty until load runs.
     */
    private static final Map<String, Boolean> ENABLED = new HashMap<>();
    private static int vehicleMaxBlocks = 4096;
    private static int vehicleMaxArticulationPoints = 7;
    private static CruiseCoordinates cruiseCoordinates = CruiseCoordinates.ANCHORED;
    private static int cruiseHandoffAltitude = 320;
}
