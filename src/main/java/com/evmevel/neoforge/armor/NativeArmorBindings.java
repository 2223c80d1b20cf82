/*
 * Registers the programmable armor items, their menu type, creative tab entries and two
 * client-to-server packets. Item registration fills ITEMS for each type in IDS, and the
 * creative-tab event later lists those items; MENU is set during menu registration and read by the
 * client screen registration. The menu factory reads a flag from the opening buffer to choose
 * between a hand-held piece and an armor stand slot. Packet handlers run on the server thread and
 * act only when the sender's open menu has the window id carried in the packet.
 */
package com.evmevel.neoforge.armor;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeArmorBindings {
    /**
     * Armor types missing from this map get no item and no model wrapper.
     */
    public static final Map<ArmorItem.Type, ResourceLocation> IDS = Map.of(
            ArmorItem.Type.HELMET, id("programmable_helmet"),
            ArmorItem.Type.CHESTPLATE, id("programmable_chestplate"),
            ArmorItem.Type.LEGGINGS, id("programmable_leggings"),
            ArmorItem.Type.BOOTS, id("programmable_boots"));
    /**
     * EnumMap keeps enum order, so the creative tab lists pieces in ArmorItem.Type order.
     */
    private static final Map<ArmorItem.Type, NativeArmorItem> ITEMS = new EnumMap<>(ArmorItem.Type.class);
    /**
     * Null until the menu registry event runs; client screen registration depends on it being set
     * by then.
     */
    public static MenuType<NativeArmorMenu> MENU;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, items -> {
            // Loops over the enum rather than IDS so registration order is fixed, since Map.of has
            // no defined iteration order.
            for (ArmorItem.Type type : ArmorItem.Type.values()) if (IDS.containsKey(type)) {
                NativeArmorItem item = new NativeArmorItem(type);
                ITEMS.put(type, item);
                items.register(IDS.get(type), item);
            }
        });
        event.register(Registries.MENU, menus -> {
            MENU = IMenuTypeExtension.create((window, inventory, buffer) -> {
                // Buffer layout is a boolean, then either a hand enum, or an entity id as VarInt
                // followed by a slot enum; reads must match the writer's order.
                if (!buffer.readBoolean()) return new NativeArmorMenu(
                        window, inventory, buffer.readEnum(InteractionHand.class));
                // An entity that is missing on the client or is not an armor stand becomes a null
                // target.
                Entity target = inventory.player.level().getEntity(buffer.readVarInt());
                EquipmentSlot slot = buffer.readEnum(EquipmentSlot.class);
                return new NativeArmorMenu(window, inventory,
                        target instanceof ArmorStand stand ? stand : null, slot);
            });
            menus.register(id("programmable_armor"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key is evmevel:evmevel receives the items.
        if (event.getTabKey().location().equals(id("evmevel"))) ITEMS.values().forEach(event::accept);
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // World sampling packets share this registrar and its version string.
        NativeArmorWorldSampling.register(registrar);
        // Handling is queued onto the server thread; the menu and window checks drop packets meant
        // for a menu the player has already closed or replaced.
        registrar.playToServer(Edit.TYPE, Edit.CODEC, (message, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof NativeArmorMenu menu
                            && menu.containerId == message.window())
                        menu.configure(player, message.choice);
                }));
        registrar.playToServer(InventorySample.TYPE, InventorySample.CODEC, (message, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof NativeArmorMenu menu
                            && menu.containerId == message.window())
                        menu.sampleInventory(player, message.slot);
                }));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", path);
    }

    private NativeArmorBindings() {}

    /**
     * Window and choice travel as two VarInts in that order; the type id reuses the menu's path.
     */
    public record Edit(int window, int choice) implements CustomPacketPayload {
        static final Type<Edit> TYPE = new Type<>(id("programmable_armor"));
        static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Edit::window,
                ByteBufCodecs.VAR_INT, Edit::choice,
                Edit::new);
        @Override public Type<Edit> type() { return TYPE; }
    }

    /**
     * Same window check as Edit, carrying an inventory slot index for sampleInventory.
     */
    public record InventorySample(int window, int slot) implements CustomPacketPayload {
        static final Type<InventorySample> TYPE = new Type<>(
                id("programmable_armor_inventory_sample"));
        static final StreamCodec<RegistryFriendlyByteBuf, InventorySample> CODEC =
                StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InventorySample::window,
                ByteBufCodecs.VAR_INT, InventorySample::slot,
                InventorySample::new);
        @Override public Type<InventorySample> type() { return TYPE; }
    }
}
