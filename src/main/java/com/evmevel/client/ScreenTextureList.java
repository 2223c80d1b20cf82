/*
 * Builds the artwork picker for a screen surface by wrapping a HousingTextureList. The list is
 * filtered to the named screens' and inputs' _static artwork, the general finishes, and any
 * display or input artwork that artwork accepts. The selection is the _static artwork of current,
 * and every other call is passed straight to the list.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.FontRenderer;

/**
 * The artwork picker of a screen surface: a housing texture list of the display and input
 * artwork (and the general finishes), with the named screens' and inputs' own artwork added.
 */
public class ScreenTextureList {
    private final HousingTextureList list;

    /**
     * @param current the selected screen or input id (its _static artwork is selected)
     * @param screens screen ids whose artwork is offered besides the catalog's displays
     * @param inputs input ids whose artwork is offered besides the catalog's inputs
     * @param reveal opens the selected entry's category and scrolls to it
     */
    public ScreenTextureList(int x, int y, int width, int rows, String current, String[] screens, String[] inputs,
            boolean reveal) {
        // Each screen id goes through its canonical form plus "_static", and each input id through
        // "console_inputs/" plus its canonical form plus "_static", to a choice index.
        Set<Integer> named = new HashSet<>();
        for (String id : screens) named.add(ScreenHousingTextures.screenIndex(ScreenHousingTextures.canonicalScreen(id) + "_static"));
        for (String id : inputs) named.add(ScreenHousingTextures.screenIndex("console_inputs/"
                + ScreenHousingTextures.canonicalInput(id) + "_static"));
        // Index 0 is never offered through the named set, even when an id resolves to it.
        named.remove(0);
        // A null or empty current leaves nothing selected (-1).
        int selected = current == null || current.isEmpty() ? -1 : ScreenHousingTextures.screenIndex(current + "_static");
        list = new HousingTextureList(x, y, width, selected, rows, null, choice -> named.contains(choice)
                || HousingTextureList.generalTexture(choice) || artwork(choice, false) || artwork(choice, true));
        // Revealing only happens for a positive selection, so -1 and 0 are never revealed.
        if (reveal && selected > 0) list.revealSelected();
    }

    /**
     * Whether a finish is artwork a display (input false) or an input (input true) may show:
     * visible, not a general finish, and screen artwork or console-input artwork respectively.
     */
    public static boolean artwork(int choice, boolean input) {
        // Invalid, hidden and general finishes are never artwork, for displays or inputs.
        if (!ScreenHousingTextures.validChoice(choice) || !ScreenHousingTextures.visible(choice)
                || ScreenHousingTextures.generalTexture(choice)) return false;
        String category = ScreenHousingTextures.category(choice);
        JsonObject entry = ScreenHousingTextures.entry(choice);
        // A missing entry or a missing "source" gives an empty source, so the prefix tests fail
        // and only the category decides.
        String source = entry != null && entry.has("source") ? entry.get("source").getAsString() : "";
        // "Half Displays" categories count as both input and display artwork.
        if (input) return source.startsWith("console_inputs/") || category.startsWith("Controls")
                || category.startsWith("Half Displays");
        // Display artwork must not come from console_inputs/, even in a Displays category.
        return !source.startsWith("console_inputs/") && (HousingTextureList.displayTexture(choice)
                || category.startsWith("Displays") || category.startsWith("Half Displays"));
    }

    public HousingTextureList list() { return list; }
    public int selected() { return list.selected(); }
    public boolean picked() { return list.picked(); }
    public void setSelected(int choice) { list.setSelected(choice); }
    public boolean click(int x, int y, int button) { return list.click(x, y, button); }
    public boolean wheel(int x, int y, int delta) { return list.wheel(x, y, delta); }
    public boolean drag(int y) { return list.drag(y); }
    public void release() { list.release(); }
    /**
     * Keys go to the list's search field.
     */
    public boolean key(char character, int key) { return list.searchKey(character, key); }
    public void draw(FontRenderer font, int mouseX, int mouseY) { list.draw(font, mouseX, mouseY); }
}
