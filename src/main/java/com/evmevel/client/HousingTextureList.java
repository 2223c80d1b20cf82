/*
 * Builds the data model for one scrollable finish picker and answers its mouse, wheel and key
 * input. Options are collected once into an id-keyed map and category groups, and every
 * constructor and factory then reveals the selected entry's category, rebuilds the visible row
 * list and centres the selection. That row list holds three kinds of id: option choices, header
 * ids from TextureListLayout.categoryRow, and CUSTOM_ROW. click, draw and row() tell these apart
 * in a fixed order. Every change to the query, the open categories or the options goes through
 * rebuild(), which also clamps scroll to the new maximum.
 */
package com.evmevel.client;

import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.HousingCategoryPolicy;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.TextureListLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.item.ItemStack;

/**
 * Scrollable finish picker of the legacy dialogs: a search row, collapsible category headers
 * (rules in TextureListLayout), the finishes, and optional special rows (custom block material,
 * vehicle instruments, redstone, chip and navigation displays). Rows hold ids: finishes are their
 * choices, special rows negative ids, header rows TextureListLayout.categoryRow values.
 */
public class HousingTextureList {
    public static final int ROW = TextureListLayout.ROW_HEIGHT;
    /** Glass shades are offered as GLASS_BASE + shade. */
    public static final int GLASS_BASE = 268435456;
    /**
     * Id of the custom-material row. It is never added to options, so click and draw must test for
     * it before the header case, because any id missing from options is read as a header.
     */
    public static final int CUSTOM_ROW = Integer.MIN_VALUE;
    /**
     * Ids for the special action rows. The "no frame" and "Original artwork" entries use -1.
     */
    public static final int REDSTONE = -2;
    public static final int CHIP = -4;
    public static final int NAVIGATION = -5;

    /** One entry of the list. */
    public static final class Option {
        /**
         * For catalog finishes this is the value choiceAt returns. For glass it is GLASS_BASE plus
         * the shade, and for action rows it is one of the negative constants or an instrument's
         * choice.
         */
        public final int choice;
        public final String label;
        /**
         * A path in which "/" separates subcategories, so inCategory can match a parent by prefix.
         */
        public final String category;
        /**
         * Empty for action rows. It is still passed to the search matcher alongside the label and
         * category.
         */
        public final String texture;

        public Option(int choice, String name, String category, String texture) {
            this.choice = choice;
            this.label = name;
            this.category = category;
            this.texture = texture;
        }
    }

    private final int x, y, width;
    private int visibleRows;
    private int selected;
    private boolean picked;
    /**
     * Insertion order is kept so that search results list the given entries first, then catalog
     * order.
     */
    private final Map<Integer, Option> options = new LinkedHashMap<>();
    /**
     * Maps each category to its choices, re-sorted by label after every add.
     */
    private final Map<String, List<Integer>> groups = new HashMap<>();
    /**
     * Names of the open categories. A header row's marker and whether its children appear both
     * read this set.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Clicking one of these ids runs its Runnable instead of selecting it.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Recomputed on each add. A header id encodes an index into this list, so it must stay in step
     * with groups.
     */
    private List<String> categories = new ArrayList<>();
    private List<Integer> rows = new ArrayList<>();
    /**
     * Index into rows of the first visible row, always clamped to 0..maximum().
     */
    private int scroll;
    private boolean dragging;
    private int dragOffset;
    private IntConsumer custom;
    private boolean inventoryOpen;
    private GuiTextField search;
    private String query = "";

    public HousingTextureList(int x, int y, int width, int selected) {
        // Defaults to 8 rows.
        this(x, y, width, selected, 8);
    }

    /** Every visible general finish. */
    public HousingTextureList(int x, int y, int width, int selected, int rows) {
        this(x, y, width, selected, rows, null, HousingTextureList::generalTexture);
    }

    public HousingTextureList(int x, int y, int width, int selected, int rows, List<Option> entries) {
        // The filter rejects every choice, so only the given entries are listed.
        this(x, y, width, selected, rows, entries, choice -> false);
    }

    /** The given entries (if any) first, then every visible catalog finish the filter accepts. */
    public HousingTextureList(int x, int y, int width, int selected, int rows, List<Option> entries, IntPredicate include) {
        // Entries go in before the catalog, so a given entry wins over a catalog finish with the
        // same choice. reveal must run before rebuild so the selected row exists, and center must
        // run after rebuild because it searches the row list.
        this.x = x;
        this.y = y;
        this.width = width;
        this.selected = selected;
        this.visibleRows = TextureListLayout.visibleRows(rows);
        if (entries != null) for (Option option : entries) add(option);
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            int choice = ScreenHousingTextures.choiceAt(i);
            if (ScreenHousingTextures.visible(i) && include.test(choice) && !options.containsKey(choice)) {
                add(new Option(choice, name(choice), ScreenHousingTextures.menuCategory(choice),
                        ScreenHousingTextures.texture(choice)));
            }
        }
        reveal();
        rebuild();
        center();
    }

    private void add(Option option) {
        // The first option for an id wins; later duplicates are dropped.
        if (options.containsKey(option.choice)) return;
        options.put(option.choice, option);
        groups.computeIfAbsent(option.category, unused -> new ArrayList<>()).add(option.choice);
        categories = TextureListLayout.categories(groups.keySet());
        for (List<Integer> group : groups.values()) {
            // Every group is re-sorted on each insert, so building a list costs one sort per
            // option.
            group.sort((a, b) -> TextureListLayout.compareOptions(options.get(a).label, a, options.get(b).label, b));
        }
    }

    private HousingTextureList action(int id, String name, String category, Runnable run) {
        // The runnable is stored before add, so a repeated id keeps its first label but runs the
        // last runnable registered.
        actions.put(id, run);
        add(new Option(id, name, category, ""));
        // Rebuilding here lets a builder call take effect without a further refresh.
        reveal();
        rebuild();
        return this;
    }

    // Factories for the dialogs.

    public static HousingTextureList forCategory(String category, int x, int y, int width, int selected) {
        return forCategory(category, x, y, width, selected, 8);
    }

    /** The finishes of a category and its subcategories. */
    public static HousingTextureList forCategory(String category, int x, int y, int width, int selected, int rows) {
        // Matches on either the menu category or the catalog category, so a finish listed
        // elsewhere in the menu still appears under its own category.
        return new HousingTextureList(x, y, width, selected, rows, null,
                choice -> inCategory(ScreenHousingTextures.menuCategory(choice), category)
                        || inCategory(ScreenHousingTextures.category(choice), category));
    }

    public static HousingTextureList forFrames(int x, int y, int width, int selected, int rows) {
        return forFrames(x, y, width, selected, rows, false, false);
    }

    /** Frames, with a "no frame" entry; half frames only for split displays. */
    public static HousingTextureList forFrames(int x, int y, int width, int selected, int rows, boolean display, boolean split) {
        List<Option> none = new ArrayList<>();
        // Id -1 stands for no frame. Only its label depends on whether the list serves a display.
        none.add(new Option(-1, display ? "No frame" : "Plain", "Frame", ""));
        return new HousingTextureList(x, y, width, selected, rows, none,
                choice -> "Frame".equals(ScreenHousingTextures.category(choice)) && frameAllowed(choice, split));
    }

    /** Surfaces inside and outside a frame: every general finish. */
    public static HousingTextureList forFrameSurfaces(int x, int y, int width, int selected, int rows) {
        List<Option> none = new ArrayList<>();
        none.add(new Option(-1, "Original artwork", "Frame", ""));
        return new HousingTextureList(x, y, width, selected, rows, none, HousingTextureList::generalTexture);
    }

    /** General finishes, with the block's own artwork as "Original artwork". */
    public static HousingTextureList forHousing(int x, int y, int width, int selected, int rows, String original) {
        List<Option> first = new ArrayList<>();
        if (original != null && !original.isEmpty()) first.add(new Option(-1, "Original artwork", "Frame", original));
        return new HousingTextureList(x, y, width, selected, rows, first, HousingTextureList::generalTexture);
    }

    /** Door artwork of the detail (entries without a detail fit any), and general finishes. */
    public static HousingTextureList forDoors(int detail, int x, int y, int width, int selected) {
        return new HousingTextureList(x, y, width, selected, 8, null, choice -> generalTexture(choice)
                || door(choice) && detailFits(choice, detail));
    }

    public static HousingTextureList forTrapdoors(int kind, int x, int y, int width, int selected) {
        return new HousingTextureList(x, y, width, selected, 8, null, choice -> generalTexture(choice)
                || inCategory(ScreenHousingTextures.category(choice), "Trapdoors"));
    }

    /** Display artwork and general finishes; native displays also list the screens' own artwork. */
    public static HousingTextureList forDisplay(int x, int y, int width, int selected, int rows, boolean nativeArtwork) {
        return new HousingTextureList(x, y, width, selected, rows, null,
                choice -> generalTexture(choice) || displayTexture(choice));
    }

    /** Glass shades (GLASS_BASE + shade) and general finishes. */
    public static HousingTextureList forCanopy(int x, int y, int width, int shade, int material) {
        // When material is negative the glass shade is preselected. For example, shade 3 with
        // material -1 selects GLASS_BASE + 3. Otherwise the material id itself is selected.
        return new HousingTextureList(x, y, width, material < 0 ? GLASS_BASE + shade : material, 8, glass(),
                HousingTextureList::generalTexture);
    }

    public static HousingTextureList forGlassMaterials(int size, int x, int y, int width, int shade, int material) {
        return forCanopy(x, y, width, shade, material);
    }

    public static HousingTextureList forArmor(ItemStack armor, int x, int y, int width, int selected) {
        return new HousingTextureList(x, y, width, selected, 8, null, HousingTextureList::generalTexture);
    }

    private static List<Option> glass() {
        List<Option> shades = new ArrayList<>();
        for (int i = 0; i < GlassTextures.IDS.length; i++) {
            // Every shade is shown with the artwork GlassTextures.texture returns for its index
            // and 0.
            shades.add(new Option(GLASS_BASE + i, GlassTextures.LABELS[i], "Glass", GlassTextures.texture(i, 0)));
        }
        return shades;
    }

    private static boolean inCategory(String category, String parent) {
        // The "/" keeps sibling names apart. "Doors/Wood" is inside "Doors", but "Doorstep" is
        // not.
        return category.equals(parent) || category.startsWith(parent + "/");
    }

    private static boolean door(int choice) {
        String category = ScreenHousingTextures.category(choice);
        return HousingCategoryPolicy.door(category) || HousingCategoryPolicy.doubleDoor(category);
    }

    private static boolean detailFits(int choice, int detail) {
        JsonObject entry = ScreenHousingTextures.entry(choice);
        // An entry without a catalog record or without a "detail" key fits every detail.
        return entry == null || !entry.has("detail") || entry.get("detail").getAsInt() == detail;
    }

    // Catalog rules shared with the dialogs.

    /** The finish's label, else its id; custom materials read "Custom". */
    public static String name(int choice) {
        // Tries, in order, the custom marker, the catalog label, the raw id string when the choice
        // indexes IDS, and then "Unknown". A choice of -2 with no label therefore reads "Unknown".
        if (CustomBlockMaterials.isCustom(choice)) return "Custom";
        String label = ScreenHousingTextures.label(choice);
        if (label != null) return label;
        return choice >= 0 && choice < ScreenHousingTextures.IDS.length ? ScreenHousingTextures.IDS[choice] : "Unknown";
    }

    public static boolean generalTexture(int choice) {
        return ScreenHousingTextures.generalTexture(choice);
    }

    /** Screen artwork, which displays may show. */
    public static boolean displayTexture(int choice) {
        return inCategory(ScreenHousingTextures.category(choice), "Screens");
    }

    /** Half frames (frameAspect above 1.01) fit only split displays; every other frame fits any. */
    public static boolean frameAllowed(int choice, boolean split) {
        JsonObject entry = ScreenHousingTextures.entry(choice);
        // A frame counts as half only above 1.01. For example, an aspect of 1.5 is allowed only
        // when split is true, while 1.0 or a missing value is always allowed.
        boolean half = entry != null && entry.has("frameAspect") && entry.get("frameAspect").getAsDouble() > 1.01D;
        return split || !half;
    }

    // Configuration.

    public HousingTextureList visibleRows(int count) {
        // Allows at least one row. scroll is clamped again because maximum() depends on
        // visibleRows, and only then is the selection centred.
        visibleRows = Math.max(1, count);
        scroll = Math.max(0, Math.min(maximum(), scroll));
        center();
        return this;
    }

    /** Keeps the scroll and open categories of the list this one replaces. */
    public HousingTextureList keepView(HousingTextureList previous) {
        if (previous != null) {
            // The previous open set is added to this list's own, not swapped in. The rebuild must
            // come before clamping so that maximum() reflects the restored query and categories.
            expanded.addAll(previous.expanded);
            query = previous.query;
            rebuild();
            scroll = Math.max(0, Math.min(maximum(), previous.scroll));
        }
        return this;
    }

    /** Adds the custom block material row; a sampled material is passed on. */
    public HousingTextureList custom(IntConsumer chosen) {
        custom = chosen;
        // Only sets the callback and adds the row. The sampling itself starts through
        // customInventory.
        rebuild();
        return this;
    }

    public HousingTextureList vehicle(IntConsumer chosen) {
        for (VehicleInstrument instrument : VehicleInstrument.CHOICES) {
            // Each instrument is registered under its own choice id under "Vehicle". Choosing it
            // runs the callback rather than changing selected.
            action(instrument.choice, instrument.label, "Vehicle", () -> chosen.accept(instrument.choice));
        }
        return this;
    }

    /** The instruments a half of a split display can show. */
    public HousingTextureList vehicleHalf(IntConsumer chosen) {
        for (VehicleInstrument instrument : VehicleInstrument.CHOICES) {
            // Only instruments that VehicleInstrument.flightFace accepts are listed.
            if (VehicleInstrument.flightFace(instrument.choice)) {
                action(instrument.choice, instrument.label, "Vehicle", () -> chosen.accept(instrument.choice));
            }
        }
        return this;
    }

    public HousingTextureList redstone(Runnable run) {
        return action(REDSTONE, "Redstone display", "Redstone", run);
    }

    public HousingTextureList redstoneHalf(Runnable run) {
        // Uses the same id as redstone(), so calling both on one list keeps the first label and
        // the second runnable.
        return action(REDSTONE, "Redstone half", "Redstone", run);
    }

    public HousingTextureList chip(Runnable run) {
        return action(CHIP, "Chip display", "Chip", run);
    }

    public HousingTextureList navigation(Runnable run) {
        return action(NAVIGATION, "Navigation display", "Navigation", run);
    }

    // State.

    public int selected() { return selected; }

    /** Whether the last click chose an entry. */
    public boolean picked() { return picked; }

    public void setSelected(int choice) {
        // Unlike revealSelected, this does not move the scroll, so the newly opened row may still
        // be off screen.
        selected = choice;
        reveal();
        rebuild();
    }

    public void revealSelected() {
        reveal();
        rebuild();
        center();
    }

    public void focusCategory(String category) {
        int index = categories.indexOf(category);
        // Has no effect while a search is active, because the flat search list contains no header
        // rows.
        if (index < 0 || !query.isEmpty()) return;
        TextureListLayout.expandAncestors(expanded, category);
        rebuild();
        int row = rows.indexOf(TextureListLayout.categoryRow(index));
        // Puts the header at the top, or as near to it as the maximum scroll allows.
        if (row >= 0) scroll = Math.min(row, maximum());
    }

    /** Opens the inventory sampling of the custom row. */
    public void customInventory() {
        if (custom != null) inventoryOpen = true;
    }

    private void reveal() {
        Option option = options.get(selected);
        if (option != null) TextureListLayout.expandAncestors(expanded, option.category);
    }

    private void center() {
        // A custom material has no option row of its own, so it is centred on the custom row. If
        // the id is not listed, the scroll is left as it is.
        int index = rows.indexOf(CustomBlockMaterials.isCustom(selected) ? CUSTOM_ROW : selected);
        if (index >= 0) scroll = TextureListLayout.centeredScroll(index, visibleRows, maximum());
    }

    private void rebuild() {
        List<Integer> next = new ArrayList<>();
        String normalized = TextureListLayout.normalizeQuery(query);
        // An empty query gives the category tree. Otherwise every option whose label, category or
        // texture matches is listed flat, in insertion order, with no headers.
        if (normalized.isEmpty()) {
            TextureListLayout.appendCategories(next, categories, groups, expanded, id -> id);
        } else {
            for (Option option : options.values()) {
                if (TextureListLayout.matches(normalized, option.label, option.category, option.texture)) next.add(option.choice);
            }
        }
        // The custom row is always last, including in search results.
        if (custom != null) next.add(CUSTOM_ROW);
        rows = next;
        scroll = Math.max(0, Math.min(maximum(), scroll));
    }

    private int top() { return y + ROW; }
    private int height() { return visibleRows * ROW; }
    private int maximum() { return DialogInput.maxScroll(rows.size(), visibleRows); }
    private int thumbHeight() { return DialogInput.thumbHeight(height(), visibleRows, rows.size()); }
    private int thumbTop() { return DialogInput.thumbY(top(), height(), thumbHeight(), scroll, maximum()); }

    /** The id shown in a visible row; the pinned top row shows its option's header. */
    private int row(int row) {
        // This must only be called with scroll + row < rows.size(); click and draw both check that
        // first.
        int id = rows.get(scroll + row);
        Option option = options.get(id);
        // While browsing, the top row of an option can be replaced by its category header so the
        // category stays visible. Clicking it then acts on the header.
        if (option != null && TextureListLayout.pinCategory(row, visibleRows, query.trim().isEmpty())) {
            return TextureListLayout.categoryRow(categories.indexOf(option.category));
        }
        return id;
    }

    // Input.

    public boolean click(int mouseX, int mouseY, int button) {
        // Cleared first so that picked reports only this click.
        picked = false;
        if (button != 0 || mouseY < top() || mouseY >= top() + height()) return false;
        // The scrollbar column lies just right of the list and accepts a press only when the list
        // can scroll.
        if (mouseX >= x + width && mouseX < x + width + TextureListLayout.SCROLLBAR_WIDTH && maximum() > 0) {
            // A press on the thumb keeps the grab point. Elsewhere the thumb centres on the
            // cursor: with a 20-pixel thumb the offset becomes 10. The scroll then jumps at once
            // through drag.
            dragOffset = mouseY >= thumbTop() && mouseY < thumbTop() + thumbHeight() ? mouseY - thumbTop() : thumbHeight() / 2;
            dragging = true;
            drag(mouseY);
            return true;
        }
        if (mouseX < x || mouseX >= x + width) return false;
        // Integer division maps the pointer to a row. For example, if ROW were 20 and top() were
        // 40, mouseY 85 would fall in visible row 2.
        int row = (mouseY - top()) / ROW;
        if (scroll + row < rows.size()) {
            int id = row(row);
            // The custom row must be tested first, and actions before plain selection, because
            // action ids are also stored in options.
            if (id == CUSTOM_ROW) customInventory();
            else if (!options.containsKey(id)) toggle(id);
            else if (actions.containsKey(id)) actions.get(id).run();
            else {
                selected = id;
                picked = true;
            }
        }
        // A click anywhere in the list area is consumed, even below the last row.
        return true;
    }

    private void toggle(int id) {
        String category = categories.get(TextureListLayout.categoryIndex(id));
        // remove returns true when the category was open, so one call either collapses or expands
        // it.
        if (!expanded.remove(category)) expanded.add(category);
        rebuild();
    }

    public boolean drag(int mouseY) {
        if (!dragging) return false;
        // Only acts after click has started a drag on the scrollbar; release ends it.
        scroll = DialogInput.scrollForDrag(mouseY, top(), height(), thumbHeight(), maximum(), dragOffset);
        return true;
    }

    public void release() {
        dragging = false;
    }

    public boolean wheel(int mouseX, int mouseY, int delta) {
        // The horizontal range includes the scrollbar column.
        if (delta == 0 || mouseX < x || mouseX >= x + width + TextureListLayout.SCROLLBAR_WIDTH
                || mouseY < top() || mouseY >= top() + height()) return false;
        // Only the direction of delta is passed on, so a large delta still moves one step.
        scroll = DialogInput.wheel(scroll, maximum(), delta > 0 ? 1 : -1);
        return true;
    }

    private GuiTextField field() {
        if (search == null) {
            // The field is created once, on first use, from the list's position and the query
            // current at that time.
            search = new GuiTextField(0, Minecraft.func_71410_x().field_71466_p, x + 2, y + 2, width + 3, 18);
            search.func_146203_f(128);
            search.func_146180_a(query);
        }
        return search;
    }

    /** Types into the search row while it has focus; any edit returns to the top. */
    public boolean searchKey(char character, int key) {
        GuiTextField field = field();
        if (!field.func_146206_l() || !field.func_146201_a(character, key)) return false;
        // Scroll goes back to the top and rows are rebuilt only when the text actually changed.
        if (!field.func_146179_b().equals(query)) {
            query = field.func_146179_b();
            scroll = 0;
            rebuild();
        }
        return true;
    }

    public boolean searchClick(int mouseX, int mouseY, int button) {
        return field().func_146192_a(mouseX, mouseY, button) && field().func_146206_l();
    }

    public void draw(FontRenderer font, int mouseX, int mouseY) {
        field().func_146194_f();
        // The black backing spans x + width + 8, so it also covers the 7-pixel scrollbar column.
        Gui.func_73734_a(x - 1, top() - 1, x + width + 8, top() + height() + 1, 0xFF000000);
        for (int row = 0; row < visibleRows && scroll + row < rows.size(); row++) {
            int id = row(row);
            int yy = top() + row * ROW;
            // When a custom material is selected, the custom row is highlighted instead of any
            // option row.
            boolean chosen = id == selected || id == CUSTOM_ROW && CustomBlockMaterials.isCustom(selected);
            if (chosen) Gui.func_73734_a(x, yy, x + width, yy + ROW, 0xFF2A4A6A);
            String text;
            // Options are drawn 23 pixels in. Headers use 3 plus their depth indent and show "-"
            // when open and "+" when closed.
            int indent = 23;
            if (id == CUSTOM_ROW) {
                text = CustomBlockMaterials.isCustom(selected) ? "Custom: " + name(selected) : "Custom...";
            } else if (!options.containsKey(id)) {
                String category = categories.get(TextureListLayout.categoryIndex(id));
                indent = 3 + TextureListLayout.indent(category);
                text = (expanded.contains(category) ? "- " : "+ ") + TextureListLayout.categoryLabel(category);
            } else {
                text = options.get(id).label;
            }
            // The text is handed to the font together with the width left after the indent and a
            // 3-pixel margin.
            font.func_78276_b(font.func_78269_a(text, width - indent - 3), x + indent, yy + 7,
                    chosen ? 0xFFE08A : 0xD8D8D8);
        }
        // The track and thumb are drawn only when there are more rows than fit.
        if (maximum() > 0) {
            Gui.func_73734_a(x + width, top(), x + width + 7, top() + height(), 0xFF303038);
            Gui.func_73734_a(x + width, thumbTop(), x + width + 7, thumbTop() + thumbHeight(), 0xFF808090);
        }
    }
}
