/*
 * Registers the access card and data chip items and creates, checks, reads and writes their
 * stacks. A stack's company is kept in custom model data: variant sets it, company reads it, and
 * accepts and authorized check it against CredentialCatalog. readStack turns either the codec
 * format or an older id, Count and Damage layout into a stack, wrapping the old compound under
 * LEGACY_KEY for NativeChipTypes to find. writeStack emits the codec format.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.credentials.CredentialCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NativeCredentialItems {
  public static final String LEGACY_KEY = "VandorLegacyCredential";

  private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("evmevel");

  public static final DeferredItem<NativeCredentialItem> ACCESS_CARD =
      ITEMS.register("access_card", () -> new NativeCredentialItem(false));
  public static final DeferredItem<NativeCredentialItem> DATA_CHIP =
      ITEMS.register("data_chip", () -> new NativeCredentialItem(true));

  private NativeCredentialItems() { }

  public static void register(IEventBus bus) {
    ITEMS.register(bus);
  }

  public static ItemStack accessCard(int company) {
    return variant(false, company);
  }

  public static ItemStack dataChip(int company) {
    return variant(true, company);
  }

  private static ItemStack variant(boolean chip, int company) {
    // Rejects companies that CredentialCatalog does not accept instead of creating a stack with an
    // unknown model number.
    if (!CredentialCatalog.validCompany(company)) {
      throw new IllegalArgumentException("Credential company");
    }
    ItemStack result = new ItemStack(chip ? DATA_CHIP.get() : ACCESS_CARD.get());
    result.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(company));
    return result;
  }

  public static List<ItemStack> creativeVariants() {
    // Holds 7 companies for each of the 2 kinds, giving 14 stacks, then the 4 typed chips from
    // NativeChipTypes, all company 0, for 18 in all. The returned list is unmodifiable.
    ArrayList<ItemStack> result = new ArrayList<>(14);
    for (boolean chip : new boolean[] { false, true }) {
      for (int company = 0; company < 7; company++) {
        result.add(variant(chip, company));
      }
    }
    for (String type : List.of("journal", "vehicle", "navigation", "catalog")) {
      result.add(NativeChipTypes.variant(type));
    }
    return List.copyOf(result);
  }

  public static int company(ItemStack stack) {
    // Empty stacks give -1, and a stack with no model data counts as company 0.
    if (stack.isEmpty()) return -1;
    CustomModelData value = stack.get(DataComponents.CUSTOM_MODEL_DATA);
    return value == null ? 0 : value.value();
  }

  public static boolean accepts(ItemStack stack, boolean chip) {
    return !stack.isEmpty() && stack.is(chip ? DATA_CHIP.get() : ACCESS_CARD.get()) &&
        CredentialCatalog.validCompany(company(stack));
  }

  public static boolean authorized(ItemStack stack, boolean chip, int allowed) {
    return accepts(stack, chip) && CredentialCatalog.authorized(company(stack), allowed);
  }

  public static CompoundTag legacyCredentialData(ItemStack stack) {
    return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
        .copyTag().getCompound(LEGACY_KEY);
  }

  public static ItemStack readStack(CompoundTag raw, HolderLookup.Provider registries) {
    // Only the codec format stores a lowercase numeric count with no Count or Damage key. A parse
    // failure yields an empty stack.
    if (!raw.contains("Count") && !raw.contains("Damage") &&
        raw.contains("count", Tag.TAG_ANY_NUMERIC)) {
      return ItemStack.CODEC.parse(
          registries.createSerializationContext(NbtOps.INSTANCE), raw.copy())
          .result().orElse(ItemStack.EMPTY);
    }
    // In the older layout, a string id and a positive byte Count are required, and only the two
    // credential ids are accepted.
    if (!raw.contains("id", Tag.TAG_STRING) || raw.getByte("Count") <= 0) {
      return ItemStack.EMPTY;
    }
    String id = raw.getString("id");
    boolean chip = id.equals("evmevel:data_chip");
    if (!chip && !id.equals("evmevel:access_card")) return ItemStack.EMPTY;
    // Damage becomes the company, with negatives clamped to 0, and it is not checked against
    // CredentialCatalog here.
    int company = Math.max(0, (int) raw.getShort("Damage"));
    ItemStack stack = new ItemStack(chip ? DATA_CHIP.get() : ACCESS_CARD.get(), raw.getByte("Count"));
    stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(company));
    CompoundTag data = new CompoundTag();
    // The whole old compound is kept, so NativeChipTypes finds chip data at LEGACY_KEY.tag. For
    // example, {id:evmevel:data_chip, Count:1b, Damage:3s, tag:{ChipType:vehicle}} becomes one
    // data chip of company 3 whose type reads vehicle.
    data.put(LEGACY_KEY, raw.copy());
    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    CompoundTag display = raw.getCompound("tag").getCompound("display");
    // The old display Name string is set as literal text, exactly as stored.
    if (display.contains("Name", Tag.TAG_STRING)) {
      stack.set(DataComponents.CUSTOM_NAME, Component.literal(display.getString("Name")));
    }
    return stack;
  }

  public static ItemStack ownedCopy(ItemStack stack) {
    if (stack.isEmpty()) return ItemStack.EMPTY;
    // copy alone can leave component values shared with the source, so the custom data tags and
    // the name and lore text are rebuilt below.
    ItemStack result = stack.copy();
    for (TypedDataComponent<?> component : stack.getComponents()) {
      copyMutableData(result, component);
    }
    Component name = stack.get(DataComponents.CUSTOM_NAME);
    if (name != null) result.set(DataComponents.CUSTOM_NAME, name.copy());
    Component itemName = stack.get(DataComponents.ITEM_NAME);
    if (itemName != null) result.set(DataComponents.ITEM_NAME, itemName.copy());
    ItemLore lore = stack.get(DataComponents.LORE);
    if (lore != null) {
      result.set(DataComponents.LORE,
          new ItemLore(lore.lines().stream().<Component>map(Component::copy).toList()));
    }
    return result;
  }

  private static <T> void copyMutableData(ItemStack target,
      TypedDataComponent<T> component) {
    // Only CustomData values are replaced, each wrapping a copied tag. The cast holds because the
    // value came from that same component type.
    if (component.value() instanceof CustomData data) {
      target.set(component.type(), (T) CustomData.of(data.copyTag()));
    }
  }

  public static CompoundTag writeStack(ItemStack stack, HolderLookup.Provider registries) {
    if (stack.isEmpty()) return new CompoundTag();
    Tag result = ItemStack.CODEC.encodeStart(
        registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
    // Encoding failures throw from getOrThrow, and a non-compound result throws as well. readStack
    // recognises this output by its lowercase count key.
    if (result instanceof CompoundTag compound) return compound.copy();
    throw new IllegalStateException("Credential stack encoding");
  }
}
