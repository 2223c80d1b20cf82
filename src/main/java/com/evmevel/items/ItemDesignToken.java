/*
 * A Minecraft item with one instance per kind string, where a stack's damage value picks a design
 * from the shared catalog list. The translation key is built from the kind and the design at that
 * index. Data chips also get display names from their NBT tags, tested in a fixed order: catalog,
 * navigation, vehicle, then journal. chipType reads the ChipType tag, and chipAppearance turns it
 * into a small index. The creative tab lists every design, plus four preset chips for the
 * data_chip kind.
 */
package com.evmevel.items;

import com.evmevel.EvmeVel;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.vehicle.VehicleChip;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.NonNullList;

/** One item per kind (card or data chip) whose damage value selects the design. */
public final class ItemDesignToken extends Item {
    /**
     * The same array as the credential catalog, so a damage value is an index into it.
     */
    public static final String[] DESIGNS = CredentialCatalog.DESIGNS;
    /**
     * Used in the registry name and the translation key, and "data_chip" switches on the NBT-based
     * naming below.
     */
    private final String kind;

    public ItemDesignToken(String kind) {
        this.kind = kind;
        setRegistryName("evmevel", kind);
        func_77655_b("evmevel." + kind);
        // Subtypes are on, so each damage value counts as a separate item variant.
        func_77627_a(true);
        func_77637_a(EvmeVel.VANDOR_LABS_TAB);
    }

    /** Human name for filters (wildcard-aware): a wildcard family stack reads as its generic name. */
    public static String filterName(net.minecraft.item.ItemStack s) {
        // "Any Card" only for the universal card (damage 0); specific card designs show their own.
        if (s.func_77960_j() == 0 && s.func_77973_b() instanceof ItemDesignToken) {
            // Only damage 0 of this item class gets the generic label, "Any Chip" for data chips
            // and "Any Card" for every other kind.
            return ((ItemDesignToken) s.func_77973_b()).kind.equals("data_chip") ? "Any Chip" : "Any Card";
        }
        return s.func_82833_r();
    }

    @Override
    public String func_77667_c(net.minecraft.item.ItemStack stack) {
        int d = stack.func_77960_j();
        // A negative or too-large damage value falls back to index 0, so damage -1 gives the same
        // key as damage 0.
        int idx = (d >= 0 && d < DESIGNS.length) ? d : 0;
        return "item.evmevel." + kind + "." + DESIGNS[idx];
    }

    @Override
    public String func_77653_i(net.minecraft.item.ItemStack stack) {
        // Cards keep the normal translated name.
        if (!kind.equals("data_chip")) return super.func_77653_i(stack);
        // Order matters: a stack that passes more than one test takes the label of the earliest
        // one.
        if (CatalogChipData.catalog(stack)) {
            String name = stack.func_77978_p().func_74779_i("CatalogName");
            // The stored name is cut to a 40-character bound before it is shown.
            return "Catalog Chip" + (name.isEmpty() ? "" : " (" + ChipJournal.bounded(name, 40) + ")");
        }
        // A navigation chip is recognised only by its ChipType tag.
        if ("navigation".equals(chipType(stack))) {
            return NavigationChip.programmed(stack)
                    ? "Navigation Chip - " + NavigationChip.value(stack, "X") + ", " + NavigationChip.value(stack, "Y") + ", " + NavigationChip.value(stack, "Z")
                    : "Navigation Chip (blank)";
        }
        if (VehicleChip.isVehicle(stack)) {
            String name = VehicleChip.name(stack);
            return "Vehicle Data Chip" + (name.isEmpty() ? " (blank)" : " - " + name);
        }
        if (ChipJournal.journal(stack)) {
            String title = ChipJournal.title(stack);
            return "Journal Data Chip" + (title.isEmpty() ? "" : " - " + title);
        }
        return super.func_77653_i(stack);
    }

    public static String chipType(net.minecraft.item.ItemStack stack) {
        // A stack with no NBT gives an empty type, which counts as a plain chip.
        return stack.func_77942_o() ? stack.func_77978_p().func_74779_i("ChipType") : "";
    }

    /** Appearance index by chip type: 0 plain, 1 journal, 2 vehicle, 3 navigation, 4 catalog. */
    public static int chipAppearance(net.minecraft.item.ItemStack stack) {
        String type = chipType(stack);
        // Any unknown or missing type maps to 0.
        return "journal".equals(type) ? 1 : "vehicle".equals(type) ? 2 : "navigation".equals(type) ? 3 : "catalog".equals(type) ? 4 : 0;
    }

    @Override
    public void func_150895_a(CreativeTabs tab, NonNullList<net.minecraft.item.ItemStack> items) {
        if (func_194125_a(tab)) {
            // One stack per design, with damage equal to the design index.
            for (int i = 0; i < DESIGNS.length; i++) items.add(new net.minecraft.item.ItemStack(this, 1, i));
            if (kind.equals("data_chip")) {
                net.minecraft.item.ItemStack journal = new net.minecraft.item.ItemStack(this);
                // The journal preset is written with an empty title and an empty array of lines.
                ChipJournal.write(journal, true, "", new String[0]);
                items.add(journal);
                net.minecraft.item.ItemStack vehicle = new net.minecraft.item.ItemStack(this);
                VehicleChip.blank(vehicle);
                items.add(vehicle);
                net.minecraft.item.ItemStack navigation = new net.minecraft.item.ItemStack(this);
                net.minecraft.nbt.NBTTagCompound navTag = new net.minecraft.nbt.NBTTagCompound();
                navTag.func_74778_a("ChipType", "navigation");
                // This stack carries only the ChipType tag, which is enough for chipAppearance to
                // return 3.
                navigation.func_77982_d(navTag);
                items.add(navigation);
                // The catalog preset comes ready-made from CatalogChipData rather than being built
                // from this instance.
                items.add(CatalogChipData.masterStack());
            }
        }
    }
}
