/*
 * Registers the vehicle controller block, its item, its block entity type, the ground-vehicle
 * entity type and the menu type on the mod event bus, keeping each in a public static field for
 * later steps and other code. The two `open` methods show the same menu for either a controller
 * block or a live vehicle. They write a leading boolean to the menu's extra data so the receiving
 * side knows whether a block position and name or an entity id follows. One client-to-server
 * payload carries a window id and a name, and it is acted on only when it matches the player's
 * open vehicle menu.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeVehicleBindings {
    /**
     * Null until `register` runs for the block registry; the item and block-entity callbacks below
     * read it.
     */
    public static NativeVehicleControllerBlock CONTROLLER;
    public static BlockEntityType<NativeVehicleControllerEntity> CONTROLLER_ENTITY;
    public static EntityType<NativeGroundVehicle> VEHICLE;
    public static MenuType<NativeVehicleMenu> MENU;

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("evmevel", name);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Blocks are registered before items and block entity types, so `CONTROLLER` is set by
            // the time the later callbacks pass it to the item and the block-entity builder.
            CONTROLLER = new NativeVehicleControllerBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL));
            helper.register(id("vehicle_controller"), CONTROLLER);
        });
        event.register(Registries.ITEM, helper -> helper.register(id("vehicle_controller"), new BlockItem(CONTROLLER, new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            CONTROLLER_ENTITY = BlockEntityType.Builder.of(NativeVehicleControllerEntity::new, CONTROLLER).build(null);
            helper.register(id("vehicle_controller"), CONTROLLER_ENTITY);
        });
        event.register(Registries.ENTITY_TYPE, helper -> {
            // One-by-one block hitbox, tracked within 12 chunks, with position updates sent every
            // tick, and `noSummon` keeps it out of the summon command.
            VEHICLE = EntityType.Builder.of(NativeGroundVehicle::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(12).updateInterval(1).noSummon().build("evmevel:ground_vehicle");
            helper.register(id("ground_vehicle"), VEHICLE);
        });
        event.register(Registries.MENU, helper -> {
            MENU = IMenuTypeExtension.create(NativeVehicleMenu::new);
            helper.register(id("vehicle_controller"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Adds the item only to the tab keyed "evmevel:evmevel".
        if (event.getTabKey().location().equals(id("evmevel"))) event.accept(CONTROLLER);
    }

    /**
     * Fails without opening anything when the chunk is not loaded, the position holds no
     * controller tile, or the configuration check refuses this player. On the client side it can
     * return true without opening, because only a `ServerPlayer` opens the menu.
     */
    public static boolean open(Player player, Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof NativeVehicleControllerEntity tile)
                || !NativeConfigurationAccess.canEditDialog(player, tile)) return false;
        if (player instanceof ServerPlayer server) server.openMenu(new SimpleMenuProvider(
                (window, inventory, actor) -> new NativeVehicleMenu(window, tile, actor),
                CONTROLLER.getName()), buffer -> {
            // `false` marks the block form, and the position and a name capped at 40 characters
            // follow.
            buffer.writeBoolean(false);
            buffer.writeBlockPos(pos);
            buffer.writeUtf(tile.vehicleName(), 40);
        });
        return true;
    }

    public static boolean open(Player player, NativeGroundVehicle craft) {
        // Only a player who passes the menu's proximity check may open the vehicle form.
        if (!NativeVehicleMenu.near(player, craft)) return false;
        if (player instanceof ServerPlayer server) server.openMenu(new SimpleMenuProvider(
                (window, inventory, actor) -> new NativeVehicleMenu(window, craft, actor),
                Component.translatable("block.evmevel.vehicle_controller")), buffer -> {
            // `true` marks the entity form, and only the entity's network id follows.
            buffer.writeBoolean(true);
            buffer.writeVarInt(craft.getId());
        });
        return true;
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        // Payload protocol version "1". `enqueueWork` moves the handling onto the server thread.
        // The window-id check ignores requests aimed at a menu the player has already closed or
        // replaced.
        event.registrar("1").playToServer(WriteDesign.TYPE, WriteDesign.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof NativeVehicleMenu menu
                    && menu.containerId == request.window) menu.writeDesign(player, request.name);
        }));
    }

    private NativeVehicleBindings() {
    }

    public record WriteDesign(int window, String name) implements CustomPacketPayload {
        static final Type<WriteDesign> TYPE = new Type<>(id("write_vehicle_design"));
        static final StreamCodec<RegistryFriendlyByteBuf, WriteDesign> CODEC =
                new StreamCodec<>() {
                    @Override
                    public WriteDesign decode(RegistryFriendlyByteBuf buffer) {
                        int window = buffer.readVarInt();
                        String name = buffer.readUtf(40);
                        // The name is capped at 40 characters both when read and when written. A
                        // negative window or any bytes left after the name reject the whole packet
                        // rather than accepting a partial read.
                        if (window < 0 || buffer.isReadable()) {
                            throw new IllegalArgumentException("Invalid Vehicle Chip write request");
                        }
                        return new WriteDesign(window, name);
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, WriteDesign request) {
                        buffer.writeVarInt(request.window);
                        buffer.writeUtf(request.name, 40);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
