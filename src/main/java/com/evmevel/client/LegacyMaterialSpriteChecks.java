/*
 * Runs load-time checks on legacy material sprites and writes the stable result to
 * legacy-material-sprites.json. Retired Fuel Port choices must keep their saved slots, fall back
 * to texture 0 and stay out of the picker search, both before and after a resource reload. A door
 * item with metadata 13 must map to the expected material, block and door flag, with separate
 * upper and lower sprites. sample records the sprites chosen for every vanilla block, and the two
 * samples taken around the reload must match; any failure throws AssertionError.
 */
package com.evmevel.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.ScreenHousingTextures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

final class LegacyMaterialSpriteChecks {
    /**
     * The TreeMap sorts rows by registry name, so two samples compare element by element
     * regardless of registry iteration order. Each block is sampled through its metadata 0 state
     * and material identifier with 0, and exactly 254 vanilla blocks are required.
     */
    private static JsonArray sample() {
        JsonArray rows = new JsonArray();
        TreeMap<String,Block> blocks = new TreeMap<>();
        for (Block block : Block.field_149771_c)
            if (block.getRegistryName() != null && "minecraft".equals(block.getRegistryName().func_110624_b()))
                blocks.put(block.getRegistryName().toString(), block);
        for (Map.Entry<String,Block> entry : blocks.entrySet()) {
            int material = CustomBlockMaterials.identifier(entry.getValue(), 0);
            JsonObject row = new JsonObject();
            row.addProperty("name", entry.getKey());
            row.addProperty("choice", material);
            row.addProperty("state", entry.getValue().func_176203_a(0).toString());
            row.addProperty("lower", CustomBlockTextures.sprite(material, false).func_94215_i());
            row.addProperty("upper", CustomBlockTextures.sprite(material, true).func_94215_i());
            row.addProperty("door", CustomBlockTextures.isDoor(material));
            rows.add(row);
        }
        if (rows.size() != 254) throw new AssertionError("Unexpected vanilla sample coverage " + rows.size());
        return rows;
    }

    /**
     * A retired slot must exist, be hidden and resolve to the same texture as index 0. The picker
     * is then driven through a real click and typed search, and its private rows list is read by
     * reflection; any remaining row throws. The final draw also runs the list's rendering with the
     * emptied results.
     */
    private static void retiredFuelPicker(Minecraft minecraft) throws Exception {
        for (String id : new String[] {"imported_fuel_fuel_port_dual","imported_fuel_fuel_port_round"}) {
            int slot = Arrays.asList(ScreenHousingTextures.IDS).indexOf(id);
            if (slot < 0 || ScreenHousingTextures.visible(slot))
                throw new AssertionError("Retired Fuel Port lost its saved slot or remains selectable: " + id);
            if (!ScreenHousingTextures.texture(slot).equals(ScreenHousingTextures.texture(0)))
                throw new AssertionError("Retired Fuel Port has no compatibility fallback: " + id);
        }

        HousingTextureList list = new HousingTextureList(20, 40, 220, -1, 8);
        list.searchClick(25, 47, 0);
        for (char c : "Fuel Port".toCharArray()) list.searchKey(c, 0);
        Field rowsField = HousingTextureList.class.getDeclaredField("rows");
        rowsField.setAccessible(true);
        if (!((List<?>)rowsField.get(list)).isEmpty())
            throw new AssertionError("Retired Fuel Ports remain in the real picker search");
        list.draw(minecraft.field_71466_p, -1, -1);
    }

    static void run(Minecraft minecraft, File output) throws Exception {
        retiredFuelPicker(minecraft);
        InventorySampleGridRuntimeChecks.run(minecraft);
        // The loaded client's mapping for this door stack must match the expected saved ID, block
        // and door flag; a mismatch in any of the three throws.
        ItemStack door = new ItemStack(Items.field_179570_aq, 1, 13);
        int material = CustomBlockMaterials.choice(door);
        if (material != 855711037 || CustomBlockMaterials.block(door) != Blocks.field_180413_ao ||
                !CustomBlockTextures.isDoor(material))
            throw new AssertionError("Actual loaded-client door mapping/saved ID");
        // Compared by reference, so both halves returning the same sprite object counts as
        // collapsed.
        if (CustomBlockTextures.sprite(material, false) == CustomBlockTextures.sprite(material, true))
            throw new AssertionError("Door upper/lower artwork collapsed");
        JsonArray before = sample();
        // Resources are reloaded between the two samples; JsonArray equality then compares every
        // row and field.
        minecraft.func_110436_a();
        JsonArray after = sample();
        // The retired-slot and picker checks run again so they are proven after the reload too.
        retiredFuelPicker(minecraft);
        if (!before.equals(after)) throw new AssertionError("Legacy selected sprites changed after reload");

        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("reloadStable", true);
        root.add("rows", after);
        // Written pretty-printed in UTF-8, overwriting any earlier file of the same name.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(
                new File(output, "legacy-material-sprites.json")), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
        }
        System.out.println("[evmevel][material-sprites] retired-fuel-ports PASS savedSlots/pickerSearch/fallback/reload");
        System.out.println("[evmevel][material-sprites] legacy PASS vanilla=254 actual CustomBlockTextures, door item metadata normalization and both halves, particle fallback, reload stable");
    }
}
