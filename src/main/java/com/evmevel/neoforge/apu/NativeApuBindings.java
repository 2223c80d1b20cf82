/*
 * Registers the APU block, its item, block entity, menu type, fluid and energy capabilities,
 * creative-tab entry and client-to-server edit payload. Menus are opened for a placed block or for
 * a unit carried on a ground vehicle. In both cases the position and settings are written into the
 * open-menu buffer, and the client menu factory reads them back in the same order. The Edit
 * payload carries changed settings back to the server. The server applies them only to the
 * player's matching open APU menu.
 */
package com.evmevel.neoforge.apu;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeApuBindings {
    /**
     * One id is shared by the block, item, block entity type and menu type.
     */
    private static final ResourceLocation ID = ResourceLocation.parse("evmevel:apu");

    /**
     * These stay null until RegisterEvent fills them. The item and block entity registrations use
     * BLOCK, so they rely on the block registry being handled first.
     */
    public static NativeApuBlock BLOCK;
    public static BlockEntityType<NativeApuEntity> ENTITY;
    public static MenuType<NativeApuMenu> MENU;

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new NativeApuBlock(BlockBehaviour.Properties.of().strength(3, 10).sound(SoundType.METAL).requiresCorrectToolForDrops());
            helper.register(ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> helper.register(ID, new BlockItem(BLOCK, new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            ENTITY = BlockEntityType.Builder.of(NativeApuEntity::new, BLOCK).build(null);
            helper.register(ID, ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // Client-side factory: it reads the position and then the settings, mirroring the
            // writes done when the menu is opened.
            MENU = IMenuTypeExtension.create((window, inventory, data) -> new NativeApuMenu(window, data.readBlockPos(), readSettings(data)));
            helper.register(ID, MENU);
        });
    }

    @SubscribeEvent public static void capabilities(RegisterCapabilitiesEvent event) {
        // Both capability lookups are delegated to the entity with the queried side, which may be
        // null.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ENTITY, (entity, side) -> entity.fluid(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ENTITY, (entity, side) -> entity.energy(side));
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(ResourceLocation.parse("evmevel:evmevel"))) {
            event.accept(BLOCK);
        }
    }

    /**
     * Use needs the unit to be installed as well as dialog-edit permission.
     */
    static boolean canUse(Player player, NativeApuEntity owner) {
        return owner.installed() && NativeConfigurationAccess.canEditDialog(player, owner);
    }

    /**
     * On the client, passing the shared checks is enough to report the interaction as handled.
     * Only the server also requires installation and actually opens the menu.
     */
    static boolean open(Player player, Level level, BlockPos at, Direction face) {
        if (!(level.getBlockEntity(at) instanceof NativeApuEntity owner)
                || owner.inert()
                || !NativeConfigurationAccess.canEditDialog(player, level, at, face)) return false;
        if (player instanceof ServerPlayer server) {
            if (!owner.installed()) return false;
            server.openMenu(new SimpleMenuProvider((window, inventory, actor) -> new NativeApuMenu(window, owner),
                    owner.getBlockState().getBlock().getName()),
                    data -> { data.writeBlockPos(at); writeSettings(data, owner.settings()); });
        }
        return true;
    }

    /**
     * local is the unit's position within the vehicle. The vehicle decides access, and the menu is
     * built against the craft instead of a block entity.
     */
    public static void openCarried(ServerPlayer actor, NativeGroundVehicle craft, BlockPos local,
            NativeApuState.Settings settings) {
        if (!craft.canUseApu(actor, local)) return;
        actor.openMenu(new SimpleMenuProvider((window, inventory, player) ->
                new NativeApuMenu(window, local, settings, craft), BLOCK.getName()),
                data -> { data.writeBlockPos(local); writeSettings(data, settings); });
    }

    /**
     * Mode is one unsigned byte, followed by the activation, power and fuel channel arrays in that
     * order. Each array is limited to 64 entries when read.
     */
    private static NativeApuState.Settings readSettings(FriendlyByteBuf data) {
        return new NativeApuState.Settings(data.readUnsignedByte(),
                ChannelList.of(data.readVarIntArray(64)),
                ChannelList.of(data.readVarIntArray(64)),
                ChannelList.of(data.readVarIntArray(64)));
    }

    /**
     * The order must match readSettings exactly. The mode is written as one byte, so only its low
     * 8 bits reach the other side.
     */
    private static void writeSettings(FriendlyByteBuf data, NativeApuState.Settings settings) {
        data.writeByte(settings.mode());
        data.writeVarIntArray(settings.activation().toArray());
        data.writeVarIntArray(settings.power().toArray());
        data.writeVarIntArray(settings.fuel().toArray());
    }

    @SubscribeEvent public static void payload(RegisterPayloadHandlersEvent event) {
        // The handler is queued onto the main thread because it touches the player's open menu.
        event.registrar("1").playToServer(Edit.TYPE, Edit.CODEC, (edit, context) ->
                context.enqueueWork(() -> {
                    Player player = context.player();
                    // Edits are dropped silently unless the sender's current menu is an APU menu
                    // with the same window id and position, so stale packets from an earlier menu
                    // have no effect.
                    if (player instanceof ServerPlayer actor && actor.containerMenu instanceof NativeApuMenu menu
                            && menu.containerId == edit.window && menu.pos.equals(edit.pos)) menu.configure(actor, edit.settings);
                }));
    }

    private NativeApuBindings() {}

    /**
     * Client request to replace an open APU menu's settings, addressed by window id and position.
     */
    public record Edit(int window, BlockPos pos, NativeApuState.Settings settings) implements CustomPacketPayload {
        private static final Type<Edit> TYPE = new Type<>(ResourceLocation.parse("evmevel:apu_edit"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = new StreamCodec<>() {
            @Override public Edit decode(RegistryFriendlyByteBuf data) {
                Edit result = new Edit(data.readVarInt(), data.readBlockPos(), readSettings(data));
                // Leftover bytes mean a malformed packet, so decoding fails instead of ignoring
                // them.
                if (data.isReadable()) throw new IllegalArgumentException("APU edit length");
                return result;
            }
            @Override public void encode(RegistryFriendlyByteBuf data, Edit edit) {
                data.writeVarInt(edit.window); data.writeBlockPos(edit.pos); writeSettings(data, edit.settings);
            }
        };
        @Override public Type<Edit> type() { return TYPE; }
    }
}
