/*
 * Builds a display snapshot of a catalog chip inserted in a Programmer slot. prepare reads
 * per-machine design lists from a version-1 chip payload, makes a title from the chip's name, and
 * keeps public recipe data when digitized_block is listed. write and read round-trip the snapshot
 * through NBT, and read throws IllegalArgumentException for anything outside the bounds prepare
 * can produce.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.neoforge.builders.NativeBlockRecipeData;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.programmer.JournalText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NativeProgrammerCatalog {
    /**
     * This comes to 55 characters: a 40-character label plus the 15 characters of "Catalog Chip
     * ()", which is the longest title prepare can build.
     */
    private static final int MAX_TITLE = 40 + "Catalog Chip ()".length();
    /**
     * The limit is the per-machine cap of 128 used in addDesigns times the number of machines.
     */
    private static final int MAX_PAGES = 128 * CatalogChipPolicy.MACHINES.length;
    /**
     * read rejects any key outside this set.
     */
    private static final Set<String> FIELDS = Set.of("Title", "Slot", "Designs", "Recipe");
    private final int slot;
    private final String title;
    public final List<String> designs;
    private final CompoundTag recipe;

    private NativeProgrammerCatalog(int slot, String title, List<String> designs, CompoundTag recipe) {
        this.slot = slot;
        this.title = title;
        this.designs = List.copyOf(designs);
        this.recipe = recipe;
    }

    static NativeProgrammerCatalog prepare(ItemStack chip, int slot) {
        // A chip that is not accepted, or is not of catalog type, gives no snapshot.
        if (!NativeCredentialItems.accepts(chip, true) || !"catalog".equals(NativeChipTypes.type(chip)))
            return null;
        CompoundTag chipData = NativeChipTypes.data(chip);
        CompoundTag payload = chipData.getCompound("Catalog");
        // The insertion-ordered set keeps the first occurrence of a design and drops repeats
        // across machines.
        LinkedHashSet<String> designs = new LinkedHashSet<>();
        // Any other payload version contributes no designs, but it still yields a titled catalog
        // with one page.
        if (payload.contains("Version", Tag.TAG_INT) && payload.getInt("Version") == 1) {
            CompoundTag byMachine = payload.getCompound("Designs");
            for (String machine : CatalogChipPolicy.MACHINES)
                addDesigns(byMachine.getList(machine, Tag.TAG_STRING), designs);
        }
        String label = JournalText.bounded(chipData.getString("CatalogName"), 40);
        String title = label.isEmpty() ? "Catalog Chip" : "Catalog Chip (" + label + ")";
        CompoundTag recipe = designs.contains("digitized_block") ? NativeBlockRecipeData.publicData(chip) : null;
        return new NativeProgrammerCatalog(slot, title, new ArrayList<>(designs), recipe);
    }

    private static void addDesigns(ListTag source, Set<String> designs) {
        // Each machine list is all-or-nothing: more than 128 entries, or any invalid id, adds
        // nothing; for example, ["evmevel:x", "bad"] contributes no designs.
        if (source.size() > 128)
            return;
        ArrayList<String> machine = new ArrayList<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            String id = source.getString(i);
            // The mod namespace prefix is stripped before validation, and the stored form is the
            // canonical id.
            if (id.startsWith("evmevel:"))
                id = id.substring("evmevel:".length());
            if (!CatalogChipPolicy.valid(id))
                return;
            machine.add(BuilderRecipeCatalog.canonical(id));
        }
        designs.addAll(machine);
    }

    public int pages() {
        // An empty catalog still reports one page.
        return Math.max(1, designs.size());
    }

    String title() {
        return title;
    }

    int slot() {
        return slot;
    }

    public ItemStack recipe() {
        return recipe == null ? ItemStack.EMPTY : NativeBlockRecipeData.readPublic(recipe);
    }

    boolean sameDisplay(NativeProgrammerCatalog other) {
        // The slot is not compared, so the same chip moved between slots counts as the same
        // display.
        return other != null && title.equals(other.title) && designs.equals(other.designs)
            && Objects.equals(recipe, other.recipe);
    }

    CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Title", title);
        tag.putInt("Slot", slot);
        ListTag entries = new ListTag();
        for (String design : designs)
            entries.add(StringTag.valueOf(design));
        tag.put("Designs", entries);
        if (recipe != null)
            tag.put("Recipe", recipe.copy());
        return tag;
    }

    static NativeProgrammerCatalog read(CompoundTag tag) {
        // Slot must be 1 or 2, and a non-empty Designs list must hold only strings.
        if (!FIELDS.containsAll(tag.getAllKeys()) || !tag.contains("Title", Tag.TAG_STRING)
            || tag.getString("Title").length() > MAX_TITLE || !tag.contains("Slot", Tag.TAG_INT)
            || tag.getInt("Slot") < 1 || tag.getInt("Slot") > 2
            || !(tag.get("Designs") instanceof ListTag entries) || entries.size() > MAX_PAGES
            || !entries.isEmpty() && entries.getElementType() != Tag.TAG_STRING)
            throw new IllegalArgumentException("Programmer Catalog projection bounds");
        LinkedHashSet<String> designs = new LinkedHashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String id = entries.getString(i);
            // Ids are not canonicalized here, so they must already be in the form write stored; a
            // duplicate throws.
            if (!CatalogChipPolicy.valid(id) || !designs.add(id))
                throw new IllegalArgumentException("Programmer Catalog design ID");
        }
        CompoundTag recipe = null;
        if (tag.contains("Recipe")) {
            // A recipe is only allowed when digitized_block is among the designs.
            if (!tag.contains("Recipe", Tag.TAG_COMPOUND) || !designs.contains("digitized_block"))
                throw new IllegalArgumentException("Unexpected Programmer Catalog recipe");
            CompoundTag raw = tag.getCompound("Recipe");
            // Parsed only to check that the stored recipe is readable
            NativeBlockRecipeData.readPublic(raw);
            recipe = raw.copy();
        }
        return new NativeProgrammerCatalog(tag.getInt("Slot"), tag.getString("Title"), new ArrayList<>(designs), recipe);
    }
}
