/*
 * Test helper that clicks button 92 of a segmented door GUI to open its texture picker. It reads
 * the picker's private fields by reflection, checks that four category groups exist, then clicks
 * the row holding the light panel texture and confirms that it became the selection. The matching
 * index stays in selected.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

final class SegmentedTextureChecks {
    static int selected;

    /**
     * Only fields declared on the owner's exact class are found; inherited fields throw.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void choose(Minecraft mc, GuiSegmentedDoor gui) throws Exception {
        gui.func_146284_a(new GuiButton(92, 0, 0, "Textures"));
        HousingTextureList list = (HousingTextureList) field(gui, "textures");
        Map<String, ?> groups = (Map<String, ?>) field(list, "groups");
        for (String category : new String[] {"Industrial", "Trapdoors", "Doors", "Double Doors"})
            if (!groups.containsKey(category))
                throw new IllegalStateException("Segmented Door picker missing " + category);
        selected = -1;
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++)
            if ("segmented_door_panel_light".equals(ScreenHousingTextures.IDS[i]))
                selected = i;
        if (selected < 0)
            throw new IllegalStateException("light panel missing");
        list.setSelected(selected);
        List<Integer> rows = (List<Integer>) field(list, "rows");
        // The visible row is the row position minus scroll, and rows are 22 pixels tall. Example:
        // position 5 with scroll 2 clicks at y + 74, which is 30 pixels in from x.
        int row = rows.indexOf(selected) - ((Integer) field(list, "scroll"));
        gui.func_73864_a(((Integer) field(list, "x")) + 30,
                ((Integer) field(list, "y")) + row * 22 + 8, 0);
        if (!list.picked() || list.selected() != selected)
            throw new IllegalStateException("light panel selection failed");
    }

    private SegmentedTextureChecks() {}
}
