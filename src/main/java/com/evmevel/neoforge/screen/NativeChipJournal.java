/*
 * Reads and writes journal and vehicle data kept in a data chip's custom data, keyed by its
 * ChipType string. Readers go through data, which handles the nested legacy layout, and bound
 * every title and page on the way out. write clears every managed key before storing the new type,
 * so a chip never carries fields from an earlier type.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.programmer.JournalText;
import com.evmevel.vehicle.VehiclePreviewShape;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NativeChipJournal {
    /**
     * Keys cleared on each write, so turning a chip into a journal or master drops catalog,
     * vehicle and navigation data.
     */
    private static final String[] MANAGED = {"Catalog", "CatalogName", "VehicleDesign", "VehicleDesignCodec", "VehicleName", "VehicleShape", "JournalTitle", "JournalPages", "JournalFont", "NavigationMapPixels", "NavigationLocation"};
    private NativeChipJournal() {}
    // Older chips keep their data nested under a legacy wrapper tag.
    private static CompoundTag data(ItemStack stack) {
        var root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        // getCompound yields an empty tag when a key is missing, so the result is never null and
        // later lookups read empty defaults.
        return root.contains("ChipType") ? root : root.getCompound("VandorLegacyCredential").getCompound("tag");
    }
    public static boolean journal(ItemStack stack) { return !stack.isEmpty() && stack.is(NativeCredentialItems.DATA_CHIP.get()) && "journal".equals(data(stack).getString("ChipType")); }
    public static boolean vehicle(ItemStack stack) { return !stack.isEmpty() && stack.is(NativeCredentialItems.DATA_CHIP.get()) && "vehicle".equals(data(stack).getString("ChipType")); }
    public static String vehicleName(ItemStack stack) { return vehicle(stack) ? JournalText.bounded(data(stack).getString("VehicleName"), 40) : null; }
    public static VehiclePreviewShape vehiclePreview(ItemStack stack) {
        if (!vehicle(stack)) return null;
        var words = data(stack).getIntArray("VehicleShape");
        // Only a shape of exactly 54 ints is accepted; any other length gives no preview.
        return words.length == 54 ? new VehiclePreviewShape(words) : null;
    }
    /**
     * write with open false clears managed keys and marks the chip master, then ChipType is
     * overwritten with vehicle, leaving a vehicle chip with no design data.
     */
    public static void writeBlankVehicle(ItemStack stack) { write(stack, false, "", new String[0]); var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); tag.putString("ChipType", "vehicle"); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }
    /**
     * Requires an accepted credential with company above 0 whose ChipType is none of journal,
     * vehicle, navigation or catalog.
     */
    public static boolean master(ItemStack stack) { return NativeCredentialItems.accepts(stack, true) && NativeCredentialItems.company(stack) > 0 && !journal(stack) && !"vehicle".equals(data(stack).getString("ChipType")) && !"navigation".equals(data(stack).getString("ChipType")) && !"catalog".equals(data(stack).getString("ChipType")); }
    public static JournalText view(ItemStack stack) { return viewText(textData(stack)); }
    /**
     * Builds a normalized copy; a tag of 3 stored pages yields those 3 plus 5 empty pages, and
     * pages beyond eight are dropped.
     */
    public static CompoundTag textData(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(NativeCredentialItems.DATA_CHIP.get())) return null;
        var tag = data(stack);
        if (!"journal".equals(tag.getString("ChipType"))) return null;
        var result = new CompoundTag();
        result.putString("ChipType", "journal");
        result.putString("JournalTitle", JournalText.bounded(tag.getString("JournalTitle"), 40));
        // Type 8 is the string tag id; a list of another element type reads as empty.
        var old = tag.getList("JournalPages", 8); var pages = new ListTag();
        for (int index = 0; index < 8; index++) pages.add(StringTag.valueOf(JournalText.bounded(index < old.size() ? old.getString(index) : "", 512)));
        result.put("JournalPages", pages);
        if (enchanting(tag)) result.putString("JournalFont", "enchanting");
        return result;
    }
    /**
     * The font key must be a string tag equal to enchanting.
     */
    public static boolean enchanting(CompoundTag tag) { return tag != null && tag.contains("JournalFont", 8) && tag.getString("JournalFont").equals("enchanting"); }
    public static JournalText viewText(CompoundTag tag) { return viewText(tag, "Chip"); }
    /**
     * Re-bounds title and pages because the tag may not have come from textData.
     */
    public static JournalText viewText(CompoundTag tag, String subtitle) {
        if (tag == null || !"journal".equals(tag.getString("ChipType"))) return null;
        var source = tag.getList("JournalPages", 8); var pages = new String[8];
        for (int index = 0; index < pages.length; index++) pages[index] = JournalText.bounded(index < source.size() ? source.getString(index) : "", 512);
        return JournalText.layout(JournalText.bounded(tag.getString("JournalTitle"), 40), subtitle, pages);
    }
    /**
     * Throws for anything but a data chip; open false writes a master chip with no title or pages.
     */
    public static void write(ItemStack stack, boolean open, String title, String[] pages) {
        if (stack.isEmpty() || !stack.is(NativeCredentialItems.DATA_CHIP.get())) throw new IllegalArgumentException("Journal requires a data chip");
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        for (var key : MANAGED) tag.remove(key);
        tag.putString("ChipType", open ? "journal" : "master");
        if (open) { tag.putString("JournalTitle", JournalText.bounded(title, 40)); var list = new ListTag(); for (int index = 0; index < 8; index++) list.add(StringTag.valueOf(JournalText.bounded(index < pages.length ? pages[index] : "", 512))); tag.put("JournalPages", list); }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
