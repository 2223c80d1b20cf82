/*
 * Immutable snapshot of a chip reader's visual and motion state, plus the chip's journal text and
 * page, master flag, custom name and an optional catalog template. The server builds it with of,
 * write turns it into a tag, and read rebuilds it on the client after strict checks on every
 * field. withPage derives a copy at another page. The catalog fields are set only by the private
 * catalog method, right after construction. Every constructor clamps the page to the journal's
 * last index, and read relies on that clamp to reject out-of-range pages.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.builders.NativeBlockRecipeData;
import com.evmevel.neoforge.credentials.NativeTokenReader;
import com.evmevel.programmer.JournalText;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NativeScreenChipView {
    /**
     * Every key write can emit. read rejects a tag containing any other key.
     */
    private static final Set<String> KEYS = Set.of("Company", "Logo", "Icon", "Occupied", "Output", "Sequence", "Age",
            "RejectedFor", "RejectedUntil", "Page", "Journal", "Master", "DisplayName", "Catalog", "CatalogName");

    public final NativeTokenReader.Visual reader;
    public final NativeTokenReader.Motion motion;
    public final JournalText journal;
    public final int page;
    public final boolean master;
    public final String displayName;
    public static final int NAME_LIMIT = 256;
    /**
     * Raw journal compound the journal was derived from. It is written back out by write and
     * tested by enchanting.
     */
    private final CompoundTag text;
    private CompoundTag catalog;
    private String catalogName;
    private ItemStack catalogItem = ItemStack.EMPTY;

    /**
     * Clamps the page: with no journal it is 0, and with 3 pages a request of 9 becomes 2.
     */
    private NativeScreenChipView(NativeTokenReader.Visual reader, NativeTokenReader.Motion motion,
                                 CompoundTag text, JournalText journal, int page, boolean master,
                                 String displayName) {
        this.master = master;
        this.displayName = displayName;
        this.reader = reader;
        this.motion = motion;
        this.text = text;
        this.journal = journal;
        this.page = journal == null ? 0 : Math.max(0, Math.min(journal.pages.size() - 1, page));
    }

    /**
     * Copies the given text and derives the journal from it, so later edits to the caller's
     * compound do not reach this view.
     */
    private NativeScreenChipView(NativeTokenReader.Visual reader, NativeTokenReader.Motion motion,
                                 CompoundTag text, int page, boolean master, String displayName) {
        this(reader, motion, text == null ? null : text.copy(), NativeChipJournal.viewText(text), page, master,
                displayName);
    }

    public static NativeScreenChipView of(NativeEmbeddedChipReader owner, long now, int page) {
        return of(owner.display(), owner.visual(now), owner.motion(now), page);
    }

    /**
     * A null display gives a view with no text, journal, name or catalog, with master false.
     */
    public static NativeScreenChipView of(NativeChipDisplay display, NativeTokenReader.Visual reader,
                                          NativeTokenReader.Motion motion, int page) {
        NativeScreenChipView result = new NativeScreenChipView(reader, motion,
                display == null ? null : display.text(), display == null ? null : display.journal, page,
                display != null && display.master, display == null ? null : display.customName);
        if (display != null) result.catalog(display.catalog(), display.catalogName);
        return result;
    }

    /**
     * Returns this when the clamped page is unchanged, which lets display's identity comparison
     * skip rebuilding. Otherwise the copy shares the text compound and re-copies the catalog.
     */
    public NativeScreenChipView withPage(int page) {
        int bounded = journal == null ? 0 : Math.max(0, Math.min(journal.pages.size() - 1, page));
        if (bounded == this.page) return this;
        NativeScreenChipView result = new NativeScreenChipView(reader, motion, text, journal, bounded, master,
                displayName);
        result.catalog(catalog, catalogName);
        return result;
    }

    /**
     * One shared instance with no text, so its journal is null and its page is 0.
     */
    private static final NativeScreenChipView EMPTY = new NativeScreenChipView(
            new NativeTokenReader.Visual(true, 0, 0, false, 0, false),
            new NativeTokenReader.Motion(0, 20, false, 0, 0), null, 0, false, null);
    public static NativeScreenChipView empty() { return EMPTY; }

    /**
     * Null data leaves the catalog unset. A null name becomes "Block Recipe", and any other name
     * is bounded to 40.
     */
    private void catalog(CompoundTag data, String name) {
        if (data == null) return;
        catalogItem = NativeBlockRecipeData.readPublic(data);
        catalog = data.copy();
        catalogName = name == null ? "Block Recipe" : JournalText.bounded(name, 40);
    }

    /**
     * Returns a copy so callers cannot alter the stored stack.
     */
    public ItemStack catalogItem() { return catalogItem.copy(); }
    public String catalogName() { return catalogName; }
    public boolean catalog() { return catalog != null; }
    public boolean enchanting() { return NativeChipJournal.enchanting(text); }

    /**
     * Journal and Catalog are copied into the tag, so later edits to it do not change this view.
     * DisplayName, Journal and Catalog are written only when present.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Company", reader.company());
        tag.putInt("Logo", reader.logo());
        tag.putBoolean("Icon", reader.icon());
        tag.putBoolean("Occupied", reader.occupied());
        tag.putInt("Output", reader.output());
        tag.putLong("Sequence", motion.sequence());
        tag.putInt("Age", motion.age());
        tag.putInt("RejectedFor", motion.rejectedFor());
        tag.putLong("RejectedUntil", motion.rejectionDeadline());
        tag.putInt("Page", page);
        tag.putBoolean("Master", master);
        if (displayName != null) tag.putString("DisplayName", displayName);
        if (text != null) tag.put("Journal", text.copy());
        if (catalog != null) {
            tag.put("Catalog", catalog.copy());
            tag.putString("CatalogName", catalogName);
        }
        return tag;
    }

    /**
     * Accepts only a byte tag holding 0 or 1. Anything else throws instead of being coerced.
     */
    private static boolean flag(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_BYTE) || tag.getByte(key) < 0 || tag.getByte(key) > 1)
            throw new IllegalArgumentException("Chip view flag");
        return tag.getBoolean(key);
    }

    /**
     * Rejects unknown keys and missing or mistyped numbers before building anything. A name needs
     * an occupied chip and at most 256 characters. A master chip needs an occupied chip with a
     * nonzero Company. An icon needs an occupied chip.
     */
    public static NativeScreenChipView read(CompoundTag tag) {
        for (String key : tag.getAllKeys()) if (!KEYS.contains(key))
            throw new IllegalArgumentException("Unknown chip view field");
        for (String key : new String[] {"Company", "Logo", "Output", "Age", "RejectedFor", "Page"})
            if (!tag.contains(key, Tag.TAG_INT)) throw new IllegalArgumentException("Chip view integer");
        for (String key : new String[] {"Sequence", "RejectedUntil"})
            if (!tag.contains(key, Tag.TAG_LONG)) throw new IllegalArgumentException("Chip view timeline");
        boolean icon = flag(tag, "Icon");
        boolean occupied = flag(tag, "Occupied");
        boolean master = flag(tag, "Master");
        if ((tag.contains("DisplayName")
                && (!tag.contains("DisplayName", Tag.TAG_STRING)
                    || tag.getString("DisplayName").length() > NAME_LIMIT || !occupied))
                || (master && (!occupied || tag.getInt("Company") == 0))) {
            throw new IllegalArgumentException("Chip display identity");
        }
        if (icon && !occupied) throw new IllegalArgumentException("Unoccupied chip icon");
        // The first Visual argument and the third Motion argument are fixed here rather than read
        // from the tag.
        NativeTokenReader.Visual reader = new NativeTokenReader.Visual(true,
                tag.getInt("Company"), tag.getInt("Logo"), icon, tag.getInt("Output"), occupied);
        NativeTokenReader.Motion motion = new NativeTokenReader.Motion(tag.getLong("Sequence"),
                tag.getInt("Age"), false, tag.getInt("RejectedFor"), tag.getLong("RejectedUntil"));
        CompoundTag text = null;
        if (tag.contains("Journal")) {
            if (!occupied || !tag.contains("Journal", Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Chip journal envelope");
            text = tag.getCompound("Journal");
            // The journal's key set must match exactly. JournalFont is allowed only when the text
            // counts as enchanting, and the title may be at most 40 characters.
            if ((!text.getAllKeys().equals(Set.of("ChipType", "JournalTitle", "JournalPages"))
                    && (!text.getAllKeys().equals(Set.of("ChipType", "JournalTitle", "JournalPages", "JournalFont"))
                        || !NativeChipJournal.enchanting(text)))
                    || !text.contains("ChipType", Tag.TAG_STRING)
                    || !text.getString("ChipType").equals("journal")
                    || !text.contains("JournalTitle", Tag.TAG_STRING)
                    || text.getString("JournalTitle").length() > 40
                    || !text.contains("JournalPages", Tag.TAG_LIST)) {
                throw new IllegalArgumentException("Chip journal fields");
            }
            ListTag pages = (ListTag) text.get("JournalPages");
            if (pages.size() > 8
                    || (!pages.isEmpty() && pages.getElementType() != Tag.TAG_STRING))
                throw new IllegalArgumentException("Chip journal entry count/type");
            for (int i = 0; i < pages.size(); i++)
                if (pages.getString(i).length() > 512)
                    throw new IllegalArgumentException("Chip journal entry length");
        }
        // A chip cannot be both master and carry a journal.
        if (master && text != null) throw new IllegalArgumentException("Journal cannot be a master chip");
        int page = tag.getInt("Page");
        if (page < 0) throw new IllegalArgumentException("Chip journal page");
        NativeScreenChipView result = new NativeScreenChipView(reader, motion, text, page, master,
                tag.contains("DisplayName", Tag.TAG_STRING) ? tag.getString("DisplayName") : null);
        // A catalog needs an occupied, non-master chip without a journal, plus a caption of at
        // most 40 characters. A caption without a catalog is rejected.
        if (tag.contains("Catalog")) {
            if (!occupied || master || text != null || !tag.contains("Catalog", Tag.TAG_COMPOUND)
                    || !tag.contains("CatalogName", Tag.TAG_STRING)
                    || tag.getString("CatalogName").length() > 40) {
                throw new IllegalArgumentException("Catalog chip projection");
            }
            result.catalog(tag.getCompound("Catalog"), tag.getString("CatalogName"));
        } else if (tag.contains("CatalogName")) {
            throw new IllegalArgumentException("Catalog caption without template");
        }
        // The constructor clamps the page, so any difference means it was out of range. For
        // example, Page 5 on 3 pages clamps to 2 and throws, and with no journal any Page above 0
        // throws.
        if (result.page != page) throw new IllegalArgumentException("Chip journal page bounds");
        return result;
    }
}
