/*
 * Recognises Data Chip stacks by item and by the ChipType string in their tag, reads journal title
 * and pages through length bounds, and rewrites chips as journal or master chips. Readers return
 * "" or false for anything that is not a journal chip, so callers need no separate type check.
 * write removes every other payload key first, so a chip holds one payload type at a time.
 */
package com.evmevel.programmer;

import com.evmevel.items.ItemDesignToken;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.VehicleChip;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Data Chip identity checks and journal text storage. */
public final class ChipJournal {
    /**
     * Same values as the matching limits in JournalText.
     */
    public static final int TITLE_LIMIT = 40;
    public static final int PAGE_LIMIT = 512;
    public static final int MAX_PAGES = 8;

    public static boolean isChip(ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() == ModItems.DATA_CHIP;
    }

    public static boolean journal(ItemStack stack) {
        return isChip(stack) && stack.func_77942_o()
            && "journal".equals(stack.func_77978_p().func_74779_i("ChipType"));
    }

    /** Whether the journal uses the enchanting font. */
    public static boolean enchanting(ItemStack stack) {
        return journal(stack)
            && "enchanting".equals(stack.func_77978_p().func_74779_i("JournalFont"));
    }

    /** Plain company chips with damage 1 to 6 count as master chips. */
    public static boolean master(ItemStack stack) {
        // Master status comes from damage 1 to 6 on a chip of no other type, not from ChipType; a
        // chip written with journal false still needs that damage to count.
        return isChip(stack) && !journal(stack)
            && !VehicleChip.isVehicle(stack)
            && !CatalogChipData.catalog(stack)
            && !"navigation".equals(ItemDesignToken.chipType(stack))
            && stack.func_77960_j() > 0 && stack.func_77960_j() < 7;
    }

    public static String title(ItemStack stack) {
        return journal(stack) ? bounded(stack.func_77978_p().func_74779_i("JournalTitle"), TITLE_LIMIT) : "";
    }

    public static String page(ItemStack stack, int index) {
        // Indexes outside 0 to 7, and stacks that are not journals, read as "".
        if (!journal(stack) || index < 0 || index >= MAX_PAGES) return "";
        NBTTagList pages = stack.func_77978_p().func_150295_c("JournalPages", 8);
        // Stored lists shorter than the index read as "", and long stored pages are cut to 512
        // characters on read.
        return index < pages.func_74745_c() ? bounded(pages.func_150307_f(index), PAGE_LIMIT) : "";
    }

    /**
     * Returns "" for null, cuts to max characters, then removes NUL characters: ("ab\0c", 3) gives
     * "ab".
     */
    public static String bounded(String value, int max) {
        return JournalText.bounded(value, max);
    }

    /** Clears other chip payloads and stores the chip as a journal or master chip. */
    public static void write(ItemStack stack, boolean journal, String title, String[] pages) {
        // An existing tag is edited in place, so keys not listed here survive the rewrite.
        NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
        tag.func_82580_o("NavigationLocation");
        tag.func_82580_o("NavigationMapPixels");
        // Removing JournalFont resets the font, so enchanting returns false after any write.
        tag.func_82580_o("JournalFont");
        tag.func_82580_o("CatalogBlock");
        tag.func_82580_o("Catalog");
        tag.func_82580_o("CatalogName");
        tag.func_82580_o("VehicleDesign");
        tag.func_82580_o("VehicleDesignCodec");
        tag.func_82580_o("VehicleName");
        tag.func_82580_o("VehicleShape");
        tag.func_74778_a("ChipType", journal ? "journal" : "master");
        // Old title and pages are removed first so a master write leaves none behind.
        tag.func_82580_o("JournalTitle");
        tag.func_82580_o("JournalPages");
        if (journal) {
            tag.func_74778_a("JournalTitle", bounded(title, TITLE_LIMIT));
            NBTTagList list = new NBTTagList();
            // Always stores exactly eight pages, padding with "" and dropping extras; pages must
            // be non-null when journal is true.
            for (int i = 0; i < MAX_PAGES; i++) {
                list.func_74742_a(new NBTTagString(bounded(i < pages.length ? pages[i] : "", PAGE_LIMIT)));
            }
            tag.func_74782_a("JournalPages", list);
        }
        stack.func_77982_d(tag);
    }

    private ChipJournal() {}
}
