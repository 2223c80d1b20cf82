/*
 * Handles main-hand interactions on armor stands with the configurizer or a copifier. The click
 * height selects a worn armor slot; on the server a copifier copies that piece's appearance, while
 * the configurizer opens `NativeArmorMenu` for the stand slot. `canConfigure` is the check that
 * `NativeArmorMenu.stillValid` repeats while the menu stays open.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.copifier.NativeCopifierItem;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeArmorStand {
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteractSpecific event) {
        Player player = event.getEntity();
        // Off-hand events are dropped so one click is handled once.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof ArmorStand stand)
                || !accessible(player, stand)) {
            return;
        }
        ItemStack tool = player.getMainHandItem();
        boolean configure = tool.is((Item) EvmeVelBootstrap.CONFIGURIZER.get());
        if (!configure && !(tool.getItem() instanceof NativeCopifierItem)) {
            return;
        }
        // Cancelled before slot resolution, so with either tool the stand's default item swap
        // never happens, even when no slot is hit.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        // `getLocalPos` is relative to the stand, so y is the height above its base.
        EquipmentSlot slot = clickedSlot(stand, event.getLocalPos().y);
        if (slot == null || !NativeArmorCopy.supports(stand.getItemBySlot(slot))) {
            return;
        }
        if (player instanceof ServerPlayer server) {
            if (tool.getItem() instanceof NativeCopifierItem copifier) {
                copifier.transferArmorAppearance(server, stand.getItemBySlot(slot));
                return;
            }
            server.openMenu(new SimpleMenuProvider((id, inventory, opener) ->
                    new NativeArmorMenu(id, inventory, stand, slot),
                    stand.getItemBySlot(slot).getHoverName()),
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> {
                        // The extra open data is a true flag, the stand id and the slot, written
                        // in that order; the reader must consume them identically.
                        buffer.writeBoolean(true);
                        buffer.writeVarInt(stand.getId());
                        buffer.writeEnum(slot);
                    });
        }
    }

    static boolean canConfigure(Player player, ArmorStand stand) {
        return accessible(player, stand)
                && player.getMainHandItem().is((Item) EvmeVelBootstrap.CONFIGURIZER.get());
    }

    private static boolean accessible(Player player, ArmorStand stand) {
        // Reach is checked with 1.0 block of extra tolerance.
        return player.isAlive()
                && !player.isSpectator()
                && stand.isAlive()
                && !stand.isMarker()
                && stand.level() == player.level()
                && player.canInteractWithEntity(stand, 1.0D);
    }

    private static EquipmentSlot clickedSlot(ArmorStand stand, double point) {
        // NaN, infinite, negative and heights more than 1/16 above the bounding box give no slot.
        if (!Double.isFinite(point) || point < 0.0D || point > stand.getBbHeight() + 0.0625D) {
            return null;
        }
        boolean small = stand.isSmall();
        // Dividing out scale and age scale maps the hit to an unscaled stand height, so one set of
        // bands serves every size.
        double local = point / (stand.getScale() * stand.getAgeScale());
        // Bands overlap and are tried in order feet, chest, legs, head, skipping empty slots; e.g.
        // a normal stand hit at 1.0 lands on the chest, or on the legs if no chest piece is worn.
        if (local >= 0.1D && local < (small ? 0.9D : 0.55D)
                && stand.hasItemInSlot(EquipmentSlot.FEET)) {
            return EquipmentSlot.FEET;
        }
        if (local >= (small ? 1.2D : 0.9D) && local < (small ? 1.9D : 1.6D)
                && stand.hasItemInSlot(EquipmentSlot.CHEST)) {
            return EquipmentSlot.CHEST;
        }
        if (local >= 0.4D && local < (small ? 1.4D : 1.2D)
                && stand.hasItemInSlot(EquipmentSlot.LEGS)) {
            return EquipmentSlot.LEGS;
        }
        return local >= 1.6D && stand.hasItemInSlot(EquipmentSlot.HEAD)
                ? EquipmentSlot.HEAD : null;
    }

    private NativeArmorStand() {
    }
}
