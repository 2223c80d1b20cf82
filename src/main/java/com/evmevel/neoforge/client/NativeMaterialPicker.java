/*
 * Builds a scrollable, searchable list of material choices for a dialog. It holds catalog entries
 * that pass the constructor's filter, grouped into collapsible categories, plus registered
 * negative-ID special materials, plain-text choices, text actions and an optional "Custom" row
 * that swaps the list for an inventory sampling picker. Registration methods update `options`,
 * `groups` and `categories`. `rebuildRows` then flattens these into `rows` according to the search
 * text and `expanded`, and `render` and `click` read `rows` from `scroll`. `layout` must run
 * before rendering or clicking, because it creates the search field that `row` and `rebuildRows`
 * read.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.tiles.MaterialChoicePolicy;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.TextureListLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NativeMaterialPicker {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final Font font = minecraft.font;
    /**
     * Receives choices clicked in the list; the constructor also uses it as the default for
     * `inventoryChosen`.
     */
    private final IntConsumer chosen;
    private IntConsumer inventoryChosen;
    /**
     * When `slotChosen` is set, the Custom row reports an inventory slot through it instead of a
     * sampled block material.
     */
    private Predicate<ItemStack> slotSample;
    private IntConsumer slotChosen;
    private int x;
    private int y;
    private int width;
    /**
     * Row budget passed to `TextureListLayout.visibleRows`; the actual number of list rows shown
     * comes from that call.
     */
    private int allocatedRows;
    private int selected;
    /**
     * Keyed by sprite identity and holding one crop per sprite; `cropped` empties it once it
     * reaches 64 entries.
     */
    private final Map<TextureAtlasSprite, CroppedSprite> crops = new IdentityHashMap<>();
    private EditBox search;
    /**
     * Order used for search results: registered special materials and text choices come before
     * catalog IDs.
     */
    private final List<Integer> options = new ArrayList<>();
    /**
     * Entries for negative IDs strictly between -200000 and 0, covering special materials, text
     * choices and text actions.
     */
    private final Map<Integer, ModernFinishCatalog.Entry> special = new HashMap<>();
    private record TextChoice(int indent, int color) { }
    private final Map<Integer, TextChoice> textChoices = new HashMap<>();
    /**
     * Categories that `specialMaterial` moves to the end of `categories`, in the order they were
     * first registered.
     */
    private final Set<String> textChoiceGroups = new LinkedHashSet<>();
    /**
     * Text-only rows kept out of `options` and `groups`; `rebuildRows` inserts them separately.
     */
    private final List<Integer> actions = new ArrayList<>();
    private final Map<String, List<Integer>> groups = new HashMap<>();
    private final Set<String> expanded = new HashSet<>();
    private List<String> categories = List.of();
    /**
     * Flattened display list: catalog IDs, negative special IDs, `CUSTOM_ROW` and category header
     * values from `TextureListLayout.categoryRow`.
     */
    private List<Integer> rows = List.of();
    private int scroll;
    private int dragOffset;
    private boolean dragging;
    private boolean sampling = true;
    private IntFunction<ModernFinishCatalog.Entry> presentation = ModernFinishCatalog::option;
    /**
     * Special IDs must be above -200000, so no registered special can take this value.
     */
    public static final int CUSTOM_ROW = Integer.MIN_VALUE;
    private NativeInventorySamplePicker inventoryPicker;

    /**
     * Used by `entry` for any ID that is not a registered special; rows are rebuilt only once
     * `layout` has created the search field.
     */
    public NativeMaterialPicker presentation(IntFunction<ModernFinishCatalog.Entry> lookup) {
        presentation = Objects.requireNonNull(lookup);
        if (search != null) rebuildRows();
        return this;
    }

    public NativeInventorySamplePicker inventoryPicker() { return inventoryPicker; }

    public NativeMaterialPicker inventorySlots(Predicate<ItemStack> accepts, IntConsumer chosen) {
        slotSample = Objects.requireNonNull(accepts);
        slotChosen = Objects.requireNonNull(chosen);
        return this;
    }

    public NativeMaterialPicker inventoryChosen(IntConsumer callback) {
        inventoryChosen = Objects.requireNonNull(callback);
        return this;
    }

    /**
     * Keeps catalog choices that are visible and pass `include`. Each category group is sorted
     * with `compareOptions` using `ModernFinishCatalog.option` labels, not `presentation`.
     * `reveal` then expands the path to the initial selection.
     */
    public NativeMaterialPicker(int selected, IntPredicate include, IntConsumer chosen) {
        this.selected = selected;
        this.chosen = chosen;
        this.inventoryChosen = chosen;
        for (ModernFinishCatalog.Choice choice : ModernFinishCatalog.allChoices()) {
            int index = choice.choice();
            ModernFinishCatalog.Entry entry = choice.entry();
            if (!entry.visible() || !include.test(index)) continue;
            groups.computeIfAbsent(entry.category(), ignored -> new ArrayList<>()).add(index);
            options.add(index);
        }
        categories = List.copyOf(TextureListLayout.categories(groups.keySet()));
        for (List<Integer> group : groups.values()) {
            group.sort((first, second) -> TextureListLayout.compareOptions(
                ModernFinishCatalog.option(first).label(), first,
                ModernFinishCatalog.option(second).label(), second));
        }
        reveal();
    }

    public NativeMaterialPicker originalArtwork(String texture) {
        // Uses the fixed special ID -1 in the "Frame" category, so a later `specialMaterial(-1,
        // ...)` call would be treated as a duplicate.
        return specialMaterial(-1, "Original artwork", "Frame", texture);
    }

    public NativeMaterialPicker specialMaterial(int id, String label, String category, String texture) {
        return specialMaterial(id, label, category, texture, 1.0F, 1.0F);
    }

    /**
     * `usedU` and `usedV` are the fractions of the texture's UV range to preview, each in (0, 1].
     * Repeating an existing ID keeps the first entry unchanged but still reorders categories and
     * groups.
     */
    public NativeMaterialPicker specialMaterial(int id, String label, String category,
        String texture, float usedU, float usedV) {
        if (!Float.isFinite(usedU) || !Float.isFinite(usedV)
            || usedU <= 0.0F || usedV <= 0.0F || usedU > 1.0F || usedV > 1.0F) {
            throw new IllegalArgumentException("Special material content bounds");
        }
        // Rejects IDs outside the open range (-200000, 0).
        if (id >= 0 || id <= -200000) {
            throw new IllegalArgumentException("Special material ID overlaps category domain");
        }
        if (!special.containsKey(id)) {
            special.put(id, new ModernFinishCatalog.Entry("picker_" + id, label, category, true, false, -1, texture, usedU, usedV));
            // Special materials go ahead of the catalog options, in the order they were added.
            options.add(special.size() - actions.size() - 1, id);
            groups.computeIfAbsent(category, key -> new ArrayList<>()).add(id);
        }
        // Text-choice categories are pulled out and appended, so their headers always sort after
        // ordinary categories.
        List<String> ordered = TextureListLayout.categories(groups.keySet());
        ordered.removeAll(textChoiceGroups);
        ordered.addAll(textChoiceGroups);
        categories = List.copyOf(ordered);
        for (List<Integer> group : groups.values()) {
            // Text choices sort after other entries in the same group and keep their registration
            // order through their `options` index; other entries sort by label, then ID.
            group.sort((first, second) -> {
                boolean left = textChoices.containsKey(first);
                boolean right = textChoices.containsKey(second);
                if (left && right) return Integer.compare(options.indexOf(first), options.indexOf(second));
                if (left != right) return left ? 1 : -1;
                return TextureListLayout.compareOptions(label(first), first, label(second), second);
            });
        }
        reveal();
        return this;
    }

    public NativeMaterialPicker textChoice(int id, String label, String category, int indent, int color) {
        // Registers the group and the text style before delegating, so the ordering done in
        // `specialMaterial` already treats this ID as a text choice.
        textChoiceGroups.add(category);
        textChoices.put(id, new TextChoice(indent, color));
        return specialMaterial(id, label, category, "");
    }

    /**
     * Actions get an entry with an empty category and indent 3, but are never added to a group, so
     * they appear only where `rebuildRows` inserts `actions`.
     */
    public NativeMaterialPicker textAction(int id, String label, int color) {
        if (id >= 0 || id <= -200000 || special.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate or invalid picker action");
        }
        special.put(id, new ModernFinishCatalog.Entry("picker_" + id, label, "", true, false, -1, "", 1.0F, 1.0F));
        textChoices.put(id, new TextChoice(3, color));
        actions.add(id);
        return this;
    }

    public NativeMaterialPicker sampling(boolean enabled) {
        sampling = enabled;
        // Turning sampling off also closes any open inventory picker, and the next rebuild drops
        // the Custom row.
        if (!enabled) closeInventory();
        if (search != null) rebuildRows();
        return this;
    }

    /**
     * True for catalog IDs and registered specials; `CUSTOM_ROW` can never be registered, so it is
     * false.
     */
    private boolean option(int id) { return id >= 0 || special.containsKey(id); }
    private ModernFinishCatalog.Entry entry(int id) {
        // Negative IDs are looked up in `special` first, and anything not found there goes to
        // `presentation`.
        ModernFinishCatalog.Entry value = id < 0 ? special.get(id) : null;
        return value != null ? value : presentation.apply(id);
    }
    private String label(int id) { return entry(id).label(); }
    private String category(int id) { return entry(id).category(); }
    public int selected() { return selected; }
    public int scroll() { return scroll; }
    public java.util.List<Integer> rows() { return rows; }
    public EditBox searchField() { return search; }

    /**
     * Scrolling to centre the selection is possible only after `layout`, since it depends on the
     * row list.
     */
    public void select(int choice, boolean center) {
        selected = choice;
        reveal();
        if (search != null) {
            rebuildRows();
            if (center) center();
        }
    }

    public void focusCategory(String category) {
        int index = categories.indexOf(category);
        // Does nothing while a search query is present, because rows are then a flat match list
        // without category headers.
        if (index < 0 || search == null || !search.getValue().isBlank()) return;
        TextureListLayout.expandAncestors(expanded, category);
        rebuildRows();
        int row = rows.indexOf(TextureListLayout.categoryRow(index));
        // Scrolls so the category header is the top row, clamped to the scroll limit.
        if (row >= 0) scroll = Math.min(row, maximum());
    }

    private void reveal() {
        // Negative selections that are not registered specials expand nothing. Catalog selections
        // read their category from `ModernFinishCatalog.entry`, not `presentation`.
        if (selected < 0 && !special.containsKey(selected)) return;
        TextureListLayout.expandAncestors(expanded, special.containsKey(selected)
            ? category(selected) : ModernFinishCatalog.entry(selected).category());
    }

    private void center() {
        // Any custom selection is located through the single Custom row.
        int index = rows.indexOf(MaterialChoicePolicy.isCustom(selected) ? CUSTOM_ROW : selected);
        if (index >= 0) scroll = TextureListLayout.centeredScroll(index, visible(), maximum());
    }

    /**
     * Undoes the hiding of the search field done by `customInventory`.
     */
    public void closeInventory() {
        inventoryPicker = null;
        if (search != null) {
            search.visible = true;
            search.active = true;
        }
    }

    /**
     * A new search field is built on every call, keeping the current query. An open inventory
     * picker is rebuilt and its scroll restored only when position and size are unchanged;
     * otherwise it stays closed.
     */
    public void layout(int x, int y, int width, int allocatedRows, boolean center) {
        boolean first = search == null;
        NativeInventorySamplePicker previousInventory = inventoryPicker;
        boolean sameLayout = this.x == x && this.y == y && this.width == width && this.allocatedRows == allocatedRows;
        String query = search == null ? "" : search.getValue();
        this.x = x;
        this.y = y;
        this.width = width;
        this.allocatedRows = allocatedRows;
        inventoryPicker = null;
        search = NativeDialogWidgets.field(TextureListLayout.searchField(x, y, width, query), font, 128);
        search.setHint(Component.literal("Search textures"));
        // Typing resets scroll to the top before the rows are rebuilt.
        search.setResponder(value -> { scroll = 0; rebuildRows(); });
        rebuildRows();
        if (center || first) center();
        if (previousInventory != null && sameLayout) {
            customInventory();
            inventoryPicker.restoreScroll(previousInventory.scroll());
        }
    }

    private void choose(int choice) {
        selected = choice;
        closeInventory();
        chosen.accept(choice);
    }

    private void rebuildRows() {
        List<Integer> next = new ArrayList<>();
        // With a blank query the rows are the category tree. Otherwise they are the matches across
        // `options` in order, with text choices left out here and listed under their own headers
        // below.
        String query = search == null ? "" : TextureListLayout.normalizeQuery(search.getValue());
        if (query.isEmpty()) {
            TextureListLayout.appendCategories(next, categories, groups, expanded, row -> row);
        } else {
            for (int id : options) {
                ModernFinishCatalog.Entry entry = entry(id);
                if (!textChoices.containsKey(id) && TextureListLayout.matches(query,
                    entry.label(), entry.category(), entry.texture())) next.add(id);
            }
        }
        // The Custom row comes after the catalog and special rows and before any text-choice
        // section.
        if (sampling) next.add(CUSTOM_ROW);
        if (query.isEmpty()) {
            // Actions go immediately before the first text-choice group's header, or at the end
            // when there is no such header.
            int position = textChoiceGroups.isEmpty() ? -1 : next.indexOf(TextureListLayout.categoryRow(
                categories.indexOf(textChoiceGroups.iterator().next())));
            next.addAll(position < 0 ? next.size() : position, actions);
        } else {
            next.addAll(actions);
            // While searching, each text-choice group header is listed even when none of its
            // entries match, followed by the entries whose label matches.
            for (String category : textChoiceGroups) {
                next.add(TextureListLayout.categoryRow(categories.indexOf(category)));
                for (int id : groups.get(category)) {
                    if (TextureListLayout.matches(query, label(id), category, "")) next.add(id);
                }
            }
        }
        rows = List.copyOf(next);
        // Keeps `scroll` in range when the list shrinks.
        scroll = Math.max(0, Math.min(maximum(), scroll));
    }

    /**
     * The first 22 pixels below `y` hold the search field, and every list row is 22 pixels tall.
     */
    public int top() { return y + 22; }
    public int visible() { return TextureListLayout.visibleRows(allocatedRows); }
    private int height() { return visible() * 22; }
    private int maximum() { return DialogInput.maxScroll(rows.size(), visible()); }
    private int thumbHeight() { return DialogInput.thumbHeight(height(), visible(), rows.size()); }
    private int thumbTop() { return DialogInput.thumbY(top(), height(), thumbHeight(), scroll, maximum()); }

    /**
     * In a slot that `pinCategory` marks as pinned, and with a blank query, a non-text option is
     * shown and clicked as its own category header.
     */
    private int row(int row) {
        int id = rows.get(scroll + row);
        if (TextureListLayout.pinCategory(row, visible(), search.getValue().trim().isEmpty())
            && option(id) && !textChoices.containsKey(id)) {
            return TextureListLayout.categoryRow(categories.indexOf(category(id)));
        }
        return id;
    }

    public void customInventory() {
        if (slotChosen != null) {
            // Covers the list, the search row above it (`height() + 22`) and the 7-pixel scrollbar
            // strip. A picked slot closes the picker before `slotChosen` runs.
            inventoryPicker = new NativeInventorySamplePicker(x, y, width + 7, height() + 22, slotSample, slot -> {
                closeInventory();
                slotChosen.accept(slot);
            }, this::closeInventory);
        } else {
            inventoryPicker = new NativeInventorySamplePicker(x, y, width + 7, height() + 22, stack -> {
                // Stack mode samples a material value from the stack, stores it as the selection
                // and closes the picker before reporting it.
                int value = NativeBlockMaterials.sample(stack);
                selected = value;
                closeInventory();
                inventoryChosen.accept(value);
            }, this::closeInventory);
        }
        search.visible = false;
        search.active = false;
    }

    private void toggleCategory(int id) {
        String category = categories.get(TextureListLayout.categoryIndex(id));
        // `remove` returns true when the category was open, so a single lookup both detects and
        // performs the toggle.
        boolean opening = !expanded.remove(category);
        if (opening) expanded.add(category);
        rebuildRows();
        if (opening && textChoiceGroups.contains(category) && search.getValue().isBlank()) {
            // Opening a text-choice group scrolls down until its header reaches the top, but never
            // scrolls back up.
            scroll = Math.max(scroll, Math.min(rows.indexOf(id), maximum()));
        }
    }

    public boolean click(double x, double y, int button) {
        // While the inventory picker is open, it receives every click.
        if (inventoryPicker != null) return inventoryPicker.click((int) x, (int) y, button);
        if (button != 0 || y < top() || y >= top() + height()) return false;
        // A click on the scrollbar strip inside the thumb keeps the grab offset. A click elsewhere
        // on the strip centres the thumb on the pointer, and `drag` jumps there at once.
        if (x >= this.x + width && x < this.x + width + 7 && maximum() > 0) {
            dragOffset = y >= thumbTop() && y < thumbTop() + thumbHeight()
                ? (int) y - thumbTop() : thumbHeight() / 2;
            dragging = true;
            drag(x, y);
            return true;
        }
        if (x < this.x || x >= this.x + width) return false;
        // Example: a click 50 pixels below `top()` lands in row 2, which is `rows[scroll + 2]`
        // after pinning.
        int row = (int) (y - top()) / 22;
        if (scroll + row < rows.size()) {
            int id = row(row);
            // Custom is checked first; other values that are not options are category headers.
            if (id == Integer.MIN_VALUE) customInventory();
            else if (!option(id)) toggleCategory(id);
            else choose(id);
        }
        // Any left click inside the list columns is consumed, even below the last row.
        return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        // Key 256 is GLFW Escape; it is left unhandled so the enclosing screen can act on it.
        if (inventoryPicker != null || search == null || !search.visible
            || !search.canConsumeInput() || key == 256) return false;
        search.keyPressed(key, scan, modifiers);
        return true;
    }

    public boolean drag(double x, double y) {
        if (!dragging) return false;
        scroll = DialogInput.scrollForDrag((int) y, top(), height(), thumbHeight(), maximum(), dragOffset);
        return true;
    }

    public void release() { dragging = false; }

    public boolean wheel(double x, double y, double vertical) {
        // The inventory picker gets only the sign of the wheel delta and takes the event when it
        // scrolls.
        if (inventoryPicker != null && inventoryPicker.wheel((int) x, (int) y, vertical > 0.0 ? 1 : vertical < 0.0 ? -1 : 0))
            return true;
        // Wheel events are accepted over the list and the scrollbar strip.
        if (vertical == 0.0 || x < this.x || x >= this.x + width + 7 || y < top() || y >= top() + height())
            return false;
        scroll = DialogInput.wheel(scroll, maximum(), vertical > 0.0 ? 1 : -1);
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        // Black backing one pixel larger than the list plus scrollbar, drawn even while the
        // inventory picker is shown.
        graphics.fill(x - 1, top() - 1, x + width + 8, top() + height() + 1, 0xFF000000);
        if (inventoryPicker != null) {
            inventoryPicker.draw(graphics, mouseX, mouseY);
            return;
        }
        for (int row = 0; row < visible() && scroll + row < rows.size(); row++) {
            int id = row(row);
            int yy = top() + row * 22;
            boolean chosen = id == selected
                || (id == Integer.MIN_VALUE && MaterialChoicePolicy.isCustom(selected));
            if (chosen) graphics.fill(x, yy, x + width, yy + 22, 0xFF2A4A6A);
            if (id == Integer.MIN_VALUE) {
                NativeBlockMaterials.Material custom = NativeBlockMaterials.material(selected);
                String label = MaterialChoicePolicy.isCustom(selected)
                    ? "Custom: " + (custom == null ? "Custom (missing block)" : custom.entry().label()) : "Custom...";
                if (MaterialChoicePolicy.isCustom(selected) && custom != null) {
                    // Door materials show their upper and lower textures as two stacked 8x8 halves
                    // in the icon area.
                    if (custom.door()) {
                        graphics.blit(x + 7, yy + 3, 0, 8, 8, custom.upper());
                        graphics.blit(x + 7, yy + 11, 0, 8, 8, custom.lower());
                    } else graphics.blit(x + 3, yy + 3, 0, 16, 16, custom.lower());
                }
                graphics.drawString(font, font.plainSubstrByWidth(label, width - 26), x + 23, yy + 7, 0xFFABCFE8, false);
            } else if (!option(id)) {
                String category = categories.get(TextureListLayout.categoryIndex(id));
                int indent = TextureListLayout.indent(category);
                // While searching, text-choice groups are always listed in full, so their headers
                // show as open whatever `expanded` says.
                boolean open = expanded.contains(category) || textChoiceGroups.contains(category)
                    && !search.getValue().isBlank();
                graphics.drawString(font, (open ? "- " : "+ ") + TextureListLayout.categoryLabel(category),
                    x + 3 + indent, yy + 7, 0xFFABCFE8, false);
            } else if (textChoices.containsKey(id)) {
                TextChoice choice = textChoices.get(id);
                graphics.drawString(font, font.plainSubstrByWidth(label(id), width - choice.indent - 3),
                    x + choice.indent, yy + 7, chosen ? 0xFFFFE08A : choice.color, false);
            } else {
                ModernFinishCatalog.Entry entry = entry(id);
                TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.parse(entry.texture()));
                int previewWidth = 16;
                int previewHeight = 16;
                // Keeps the preview in the used UV aspect. Example: u 0.5 and v 1.0 give width
                // round(8) = 8 and height 16, offset 4 pixels to centre it in the 16x16 slot.
                if (entry.u() < entry.v()) {
                    previewWidth = Math.max(1, Math.round(16.0F * entry.u() / entry.v()));
                } else {
                    previewHeight = Math.max(1, Math.round(16.0F * entry.v() / entry.u()));
                }
                graphics.blit(x + 3 + (16 - previewWidth) / 2, yy + 3 + (16 - previewHeight) / 2,
                    0, previewWidth, previewHeight, cropped(sprite, entry.u(), entry.v()));
                graphics.drawString(font, font.plainSubstrByWidth(entry.label(), width - 26), x + 23, yy + 7,
                    chosen ? 0xFFFFE08A : 0xFFD8D8D8, false);
            }
        }
        if (maximum() > 0) {
            graphics.fill(x + width, top(), x + width + 7, top() + height(), 0xFF303038);
            graphics.fill(x + width, thumbTop(), x + width + 7, thumbTop() + thumbHeight(), 0xFF808090);
        }
    }

    private TextureAtlasSprite cropped(TextureAtlasSprite sprite, float u, float v) {
        // Full-range fractions use the atlas sprite directly without caching.
        if (u == 1.0F && v == 1.0F) return sprite;
        CroppedSprite existing = crops.get(sprite);
        // A cached crop is reused only when both fractions match; otherwise it is replaced for
        // that sprite.
        if (existing != null && existing.u == u && existing.v == v) return existing;
        if (crops.size() >= 64) crops.clear();
        CroppedSprite result = new CroppedSprite(sprite, u, v);
        crops.put(sprite, result);
        return result;
    }

    // Sprite view limited to the used fraction of the original's UV range.
    private static final class CroppedSprite extends TextureAtlasSprite {
        /**
         * Source sprite whose UV bounds the overrides scale; `u` and `v` are the retained
         * fractions.
         */
        private final TextureAtlasSprite original;
        private final float u;
        private final float v;
        CroppedSprite(TextureAtlasSprite original, float u, float v) {
            super(original.atlasLocation(), original.contents(), 1, 1, 0, 0);
            this.original = original;
            this.u = u;
            this.v = v;
        }

        @Override public float getU0() { return original.getU0(); }
        @Override public float getU1() {
            // Example: U0 0.25, U1 0.5 and u 0.5 give 0.25 + 0.25 * 0.5 = 0.375.
            return original.getU0() + (original.getU1() - original.getU0()) * u;
        }
        @Override public float getV0() { return original.getV0(); }
        @Override public float getV1() {
            return original.getV0() + (original.getV1() - original.getV0()) * v;
        }
    }
}
