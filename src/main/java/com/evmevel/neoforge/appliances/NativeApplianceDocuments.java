/*
 * Converts between game items and the mod's document formats. It builds written books from page
 * text, turns a chip's journal into a book, copies a written book into a chip journal, and
 * snapshots a filled map onto a navigation chip. A 256-entry table of shaded map colours is built
 * once when the class loads. nearest and scanMap share that table, while mapPalette hands out
 * copies. Conversions that produce items signal rejected input with ItemStack.EMPTY.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.appliance.ApplianceBookText;
import com.evmevel.appliance.PrinterPalette;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.neoforge.navigation.NativeNavigationChip;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.JournalText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.material.MapColor;

/** Document, journal, and map-color conversions. */
public final class NativeApplianceDocuments {
    /**
     * Indexed as colour id * 4 + shade, so each map colour byte finds its RGB directly. Index 0-3
     * and any id that byId does not return as itself stay 0.
     */
    private static final int[] PALETTE = palette();
    private static int[] palette() {
        int[] colors = new int[256];
        // Per-shade multipliers out of 255. Example: a channel of 200 at shade 0 becomes 200 * 180
        // / 255 = 141 after integer division.
        int[] shade = {180, 220, 255, 135};
        for (int id = 1; id < 64; id++) {
            MapColor color = MapColor.byId(id);
            // Ids for which byId hands back a colour with a different id are left unfilled.
            if (color.id == id) {
                for (int s = 0; s < 4; s++) {
                    int rgb = color.col;
                    int k = shade[s];
                    colors[id * 4 + s] =
                        0xff000000
                            | ((rgb >> 16 & 0xff) * k / 255) << 16
                            | ((rgb >> 8 & 0xff) * k / 255) << 8
                            | (rgb & 0xff) * k / 255;
                }
            }
        }
        return colors;
    }

    private NativeApplianceDocuments() {}

    public static int[] mapPalette() {
        // Cloned so callers cannot alter the shared table.
        return PALETTE.clone();
    }

    public static byte nearest(int color) {
        return PrinterPalette.nearest(PALETTE, color);
    }

    /**
     * The whole book is rejected rather than truncated when there are no pages, more than 50
     * pages, or any page over 32700 characters. An empty title falls back to a fixed one, and
     * titles are bounded to 32 characters.
     */
    public static ItemStack book(String title, List<String> pages) {
        if (pages.isEmpty() || pages.size() > 50) {
            return ItemStack.EMPTY;
        }
        ArrayList<Filterable<Component>> content = new ArrayList<>(pages.size());
        for (String page : pages) {
            if (page.length() > 32700) {
                return ItemStack.EMPTY;
            }
            content.add(Filterable.passThrough(Component.literal(page)));
        }
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(
            DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(
                Filterable.passThrough(JournalText.bounded(title.isEmpty() ? "Printed Journal" : title, 32)),
                "Vandor Labs",
                0,
                List.copyOf(content),
                true
            )
        );
        return stack;
    }

    /**
     * Joins up to the first 8 journal pages, each bounded to 512 characters, with empty pages
     * skipped. Example: "a", "" and "b" become "a\nb". The text is reflowed into book pages, so a
     * journal with no text ends as EMPTY through book().
     */
    public static ItemStack journalBook(ItemStack chip) {
        if (!NativeChipJournal.journal(chip)) {
            return ItemStack.EMPTY;
        }
        CompoundTag data = NativeChipJournal.textData(chip);
        ListTag entries = data.getList("JournalPages", Tag.TAG_STRING);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(8, entries.size()); i++) {
            String page = JournalText.bounded(entries.getString(i), 512);
            if (!page.isEmpty()) {
                if (text.length() > 0) { text.append('\n'); }
                text.append(page);
            }
        }
        return book(data.getString("JournalTitle"), ApplianceBookText.pages(text.toString()));
    }

    public static ItemStack scanBook(ItemStack chip, ItemStack source) {
        WrittenBookContent book = source.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (!source.is(Items.WRITTEN_BOOK) || book == null) {
            return ItemStack.EMPTY;
        }
        StringBuilder text = new StringBuilder();
        for (Component page : book.getPages(false)) {
            // The separator is appended before bounding. At length 4095 the newline fills the text
            // to 4096 and the page is bounded to 0 characters.
            if (text.length() >= 4096) {
                break;
            }
            if (text.length() > 0) { text.append('\n'); }
            String plain = page.getString();
            // Bound each page to the space left in the 4096-character text.
            int available = 4096 - text.length();
            text.append(JournalText.bounded(plain, available));
        }
        // Always writes exactly 8 slices of 512, which covers the 4096 cap. Example: 1000
        // characters give slices 0-511 and 512-999, then six empty strings.
        String[] pages = new String[8];
        for (int i = 0; i < pages.length; i++) {
            int from = Math.min(text.length(), i * 512);
            int to = Math.min(text.length(), from + 512);
            pages[i] = text.substring(from, to);
        }
        // The chip is copied at count 1, and the journal is written on the copy.
        ItemStack result = chip.copyWithCount(1);
        NativeChipJournal.write(result, true, JournalText.bounded(book.title().raw(), 40), pages);
        return result;
    }

    public static ItemStack scanMap(ServerLevel level, ItemStack chip, ItemStack source) {
        if (!source.is(Items.FILLED_MAP)) {
            return ItemStack.EMPTY;
        }
        var data = MapItem.getSavedData(source, level);
        // Only full 128 by 128 colour arrays are accepted.
        if (data == null || data.colors.length != 128 * 128) {
            return ItemStack.EMPTY;
        }
        // The snapshot gets the shared table itself, not a copy. A constructor rejection with
        // IllegalArgumentException ends as EMPTY.
        try {
            SavedMapPixels snapshot = new SavedMapPixels(
                data.dimension.location().toString(),
                data.centerX,
                data.centerZ,
                data.scale,
                data.colors,
                PALETTE
            );
            ItemStack result = chip.copyWithCount(1);
            NativeNavigationChip.writeMap(result, snapshot);
            return result;
        } catch (IllegalArgumentException malformed) {
            return ItemStack.EMPTY;
        }
    }
}
