/*
 * Drives a Programmable Wall GUI's texture picker through its real search field, reached by
 * reflection into private fields. type() clicks inside the field, types "vand", checks that the
 * field and the picker's query agree, and then compares the rows shown against a filter recomputed
 * from the option catalog. The picker must already have rendered its search widget. clear() sends
 * four backspaces, one for each typed character, to empty the search again.
 */
package com.evmevel.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiTextField;

/**
 * Client-side checks that type into the real search text field of a
 * Programmable Wall texture picker and verify the filtered catalog rows.
 */
final class TextureSearchLiveChecks {
    static void type(GuiProgrammableWall gui) throws Exception {
        HousingTextureList picker = (HousingTextureList) TextureSearchLiveChecks.field(gui, "textureList");
        GuiTextField search = (GuiTextField) TextureSearchLiveChecks.field(picker, "search");
        if (search == null) throw new IllegalStateException("Search widget was not rendered");

        // Clicking just inside the field's origin gives it focus, so the key presses that follow
        // are accepted as text.
        picker.searchClick(search.field_146209_f + 4, search.field_146210_g + 8, 0);
        char[] text = {'v', 'a', 'n', 'd'};
        int[] keys = {47, 30, 49, 32};
        for (int i = 0; i < text.length; i++) {
            picker.searchKey(text[i], keys[i]);
        }

        if (!search.func_146179_b().equals("vand") || !TextureSearchLiveChecks.field(picker, "query").equals("vand")) {
            throw new IllegalStateException("Real picker textbox did not accept vand: " + search.func_146179_b());
        }

        @SuppressWarnings("unchecked") Map<Integer, HousingTextureList.Option> options =
                (Map<Integer, HousingTextureList.Option>) TextureSearchLiveChecks.field(picker, "options");
        List<Integer> expected = new ArrayList<Integer>();
        List<Integer> actual = new ArrayList<Integer>();
        for (HousingTextureList.Option option : options.values()) {
            // Drops everything up to the first ':' so namespace text cannot match; a texture
            // without ':' is searched whole.
            String path = option.texture.substring(option.texture.indexOf(':') + 1);
            String searchable = (option.label + " " + option.category + " " + path).toLowerCase(Locale.ROOT);
            if (searchable.contains("vand")) expected.add(option.choice);
        }
        // Rows that are not option choices are skipped, and the remaining order must match the
        // catalog's iteration order.
        for (int row : (List<Integer>) TextureSearchLiveChecks.field(picker, "rows")) {
            if (options.containsKey(row)) actual.add(row);
        }
        // Fails if nothing matched, if everything matched (the filter had no effect), or if the
        // shown rows differ from the recomputed ones.
        if (expected.isEmpty() || expected.size() >= options.size() || !actual.equals(expected)) {
            throw new IllegalStateException("Search namespace leaked into actual catalog: actual="
                    + actual.size() + " expected=" + expected.size() + " total=" + options.size());
        }
        System.out.println("[evmevel][reprolab] texture-search-live PASS typed=vand matches="
                + actual.size() + " catalog=" + options.size() + " real textbox and filtered catalog rows");
    }

    static void clear(GuiProgrammableWall gui) throws Exception {
        HousingTextureList picker = (HousingTextureList) TextureSearchLiveChecks.field(gui, "textureList");
        for (int i = 0; i < 4; i++) {
            // Four backspaces, one for each character typed by type().
            picker.searchKey('\b', 14);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field declaredField = owner.getClass().getDeclaredField(name);
        declaredField.setAccessible(true);
        return declaredField.get(owner);
    }
}
