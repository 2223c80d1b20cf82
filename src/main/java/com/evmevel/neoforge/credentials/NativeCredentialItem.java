/*
 * One item class serves both access cards and data chips, told apart by the chip flag. Data chips
 * with a known ChipType get fixed English names, and navigation chips also show their X and Z.
 * Every other stack gets a translation key built from its company.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.neoforge.navigation.NativeNavigationChip;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NativeCredentialItem extends Item {
  private final boolean chip;

  public NativeCredentialItem(boolean chip) {
    super(new Properties());
    this.chip = chip;
  }

  public boolean chip() {
    return chip;
  }

  @Override
  public Component getName(ItemStack stack) {
    if (chip) {
      String type = NativeChipTypes.type(stack);
      if (type.equals("catalog")) return Component.literal("Catalog Chip (Master)");
      if (type.equals("navigation")) {
        // A programmed navigation chip shows its stored coordinates, for example Navigation Chip
        // (120, -45).
        return Component.literal(NativeNavigationChip.programmed(stack) ?
            "Navigation Chip (" + NativeNavigationChip.location(stack).getInt("X") +
            ", " + NativeNavigationChip.location(stack).getInt("Z") + ")" :
            "Navigation Chip (blank)");
      }
      if (type.equals("vehicle")) return Component.literal("Vehicle Data Chip");
      if (type.equals("journal")) return Component.literal("Journal Data Chip");
    }
    // Builds keys like item.evmevel.access_card.<company name>.
    return Component.translatable("item.evmevel." +
        (chip ? "data_chip" : "access_card") + "." +
        CredentialCatalog.companyName(NativeCredentialItems.company(stack)));
  }
}
