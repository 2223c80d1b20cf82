/*
 * Every 20 ticks, with automatic conversion enabled, replaces legacy wheel stacks with modular
 * extender and wheel items. It runs only for a live, non-spectator server player in a saving level
 * with just their own inventory menu open, and it scans the main slots and the last container
 * slot. `choices` strictly validates a stack's data into a configuration or rejects it. `convert`
 * places the resulting items into a copy of the main slots and writes them back only if everything
 * fits. After any change, the inventory is marked changed and the menu broadcasts.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearDefinition;
import com.evmevel.neoforge.gear.NativeGearItem;

import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Converts legacy wheel stacks in player inventories into modular extender and wheel items. */
@EventBusSubscriber(modid = "evmevel")
final class NativeLegacyWheelInventory {
    /**
     * Only these keys may appear in the legacy settings tag; any other key rejects the stack.
     */
    private static final Set<String> CHOICES = Set.of("id", "ExtensionPixels", "GearSize", "RedstoneMode", "RedstoneChannel", "RedstoneChannels");

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!NativeLegacyAutomaticConversion.ENABLED || !(event.getEntity() instanceof ServerPlayer player)
            || !player.isAlive() || player.isSpectator() || player.tickCount % 20 != 0
            || player.serverLevel().noSave || player.containerMenu != player.inventoryMenu) return;
        Inventory inventory = player.getInventory();
        NativeLegacyLandingItem item = NativeLegacyLandingBindings.ITEMS.get(NativeLegacyLandingKind.WHEEL);
        if (item == null) return;
        boolean changed = false;
        for (int i = 0; i < inventory.items.size(); i++) {
            ItemStack stack = inventory.getItem(i); if (stack.is(item)) changed |= convert(inventory, i, stack);
        }
        // The last container slot is handled as the offhand, outside the main item list.
        int offhand = inventory.getContainerSize() - 1; ItemStack stack = inventory.getItem(offhand);
        if (stack.is(item)) changed |= convert(inventory, offhand, stack);
        if (changed) {
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    private static boolean convert(Inventory inventory, int slot, ItemStack stack) {
        NativeLegacyLandingData.Configuration source;
        // A stack whose data fails to parse stays unconverted.
        try { source = choices(stack); }
        catch (IllegalArgumentException invalid) { return false; }
        if (source == null) return false;
        boolean large = LegacyLandingSettings.usesLargeModularParts(source.size());
        // Large gear sizes map to the large extender and wheel; if either item is unregistered,
        // nothing is converted.
        NativeGearItem extender = NativeGearBindings.ITEMS.get((large ? NativeGearDefinition.LARGE_EXTENDER : NativeGearDefinition.EXTENDER).id);
        NativeGearItem wheel = NativeGearBindings.ITEMS.get((large ? NativeGearDefinition.LARGE_WHEEL : NativeGearDefinition.WHEEL).id);
        if (extender == null || wheel == null) return false;
        ItemStack arm = new ItemStack(extender);
        CompoundTag settings = new CompoundTag();
        settings.putInt("Trigger", source.mode());
        settings.putInt("Direction", 0);
        settings.putString("Channels", source.channels().toString());
        settings.putBoolean("Deployed", true);
        settings.putBoolean("LegacyAnyChannels", true);
        CompoundTag root = new CompoundTag();
        root.put("ModularGearSettings", settings);
        arm.set(DataComponents.CUSTOM_DATA, CustomData.of(root));

        // The draft copies only the main slots and clears the source slot within it, so that
        // slot's space can be reused.
        ItemStack[] draft = inventory.items.toArray(ItemStack[]::new);
        if (slot < draft.length) draft[slot] = ItemStack.EMPTY;
        // Example: 3 legacy wheels with modularExtenders returning 2 yield 6 extenders and 3
        // wheels.
        int extenders = stack.getCount() * LegacyLandingSettings.modularExtenders(source.pixels());
        // If either insert fails, the draft is discarded and the real inventory stays untouched.
        if (!insert(draft, arm, extenders) || !insert(draft, new ItemStack(wheel), stack.getCount()))
            return false;
        // Publish only after the complete result is known to fit.
        for (int i = 0; i < draft.length; i++) if (draft[i] != inventory.getItem(i)) inventory.setItem(i, draft[i]);
        if (slot >= draft.length) inventory.setItem(slot, ItemStack.EMPTY);
        return true;
    }

    /**
     * Tops up matching stacks first, then fills empty slots with full stacks; with limit 64 and 70
     * to place beside a stack of 60, that stack takes 4, then empty slots get 64 and 2. It returns
     * false if anything is left over.
     */
    private static boolean insert(ItemStack[] draft, ItemStack template, int remaining) {
        int limit = template.getMaxStackSize();
        for (int i = 0; i < draft.length && remaining > 0; i++) {
            ItemStack current = draft[i];
            if (!ItemStack.isSameItemSameComponents(current, template) || current.getCount() >= limit) continue;
            int move = Math.min(remaining, limit - current.getCount());
            draft[i] = current.copyWithCount(current.getCount() + move);
            remaining -= move;
        }
        for (int i = 0; i < draft.length && remaining > 0; i++) {
            if (!draft[i].isEmpty()) continue;
            int move = Math.min(limit, remaining);
            draft[i] = template.copyWithCount(move);
            remaining -= move;
        }
        return remaining == 0;
    }

    /**
     * Returns null to reject, and defaults when the stack has no data component.
     */
    private static NativeLegacyLandingData.Configuration choices(ItemStack stack) {
        CustomData playerData = stack.get(DataComponents.CUSTOM_DATA);
        CustomData modernData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Stacks carrying both data kinds, overstacked stacks, or any other component changes stay unchanged.
        if (playerData != null && modernData != null || stack.getCount() > stack.getMaxStackSize())
            return null;

        // Any removed component, or any added component other than the two data kinds, rejects the
        // stack.
        for (var component : stack.getComponentsPatch().entrySet()) {
            if (component.getValue().isEmpty() || component.getKey() != DataComponents.CUSTOM_DATA
                && component.getKey() != DataComponents.BLOCK_ENTITY_DATA)
                return null;
        }

        CompoundTag tag;
        if (playerData != null) {
            if (playerData.getUnsafe().sizeInBytes() > 4096) return null;
            tag = playerData.getUnsafe();
            // Custom data must hold exactly one compound key, LegacyLandingSettings if present,
            // otherwise BlockEntityTag.
            String key = tag.contains("LegacyLandingSettings") ? "LegacyLandingSettings" : "BlockEntityTag";
            if (!tag.getAllKeys().equals(Set.of(key)) || !tag.contains(key, Tag.TAG_COMPOUND)) return null;
            tag = tag.getCompound(key);
        } else if (modernData != null) {
            tag = modernData.getUnsafe();
        } else return NativeLegacyLandingData.defaults();
        // The tag is capped at 4096 bytes, and an id, if present, must be the string
        // evmevel:landing_gear.
        if (tag.sizeInBytes() > 4096 || !CHOICES.containsAll(tag.getAllKeys())
            || tag.contains("id") && (!tag.contains("id", Tag.TAG_STRING)
                || !tag.getString("id").equals("evmevel:landing_gear"))) return null;
        NativeLegacyLandingData.Configuration parsed = NativeLegacyLandingData.read(tag).configuration();
        // If the parsed mode, pixels or size differ from the stored values, the stack is left
        // unchanged rather than converted with altered settings.
        if (tag.contains("RedstoneMode") && tag.getInt("RedstoneMode") != parsed.mode()
            || tag.contains("ExtensionPixels") && tag.getInt("ExtensionPixels") != parsed.pixels()
            || tag.contains("GearSize") && tag.getInt("GearSize") != parsed.size()) return null;
        return parsed;
    }
    private NativeLegacyWheelInventory() {}
}
