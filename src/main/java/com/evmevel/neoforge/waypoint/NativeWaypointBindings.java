/*
 * Registers the waypoint block entity type and menu type, opens the settings menu for a player,
 * and carries edited settings from client to server. Opening writes the block position and then
 * the current settings into the menu's opening data with write. The client-side menu constructor
 * reads them back in that order with read, so write and read must keep the same field order. The
 * Edit payload puts a window id in front of that same encoding, and its server handler applies the
 * settings only when the sender's open menu is a waypoint menu with that id. Both registration
 * methods return early when rack bindings are disabled, and then ENTITY and MENU stay null.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.redstone.ChannelList;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeWaypointBindings {
    /**
     * Assigned inside the registry callback, so it is null until block entity types are
     * registered, and stays null when rack bindings are disabled.
     */
    public static BlockEntityType<NativeWaypointEntity> ENTITY;
    public static MenuType<NativeWaypointMenu> MENU;
    /**
     * Used as the id for both the block entity type and the menu type; they go into separate
     * registries.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("evmevel", "waypoint");

    private NativeWaypointBindings() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Nothing is registered here unless rack bindings are enabled, which keeps the WAYPOINT
        // block referenced below from being required otherwise.
        if (!NativeRackBindings.enabled()) return;
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The type is valid only for the WAYPOINT block; build(null) supplies no data-fixer
            // type.
            ENTITY = BlockEntityType.Builder.of(NativeWaypointEntity::new, NativeRackBindings.WAYPOINT).build(null);
            helper.register(ID, ENTITY);
        });
        event.register(Registries.MENU, helper -> {
            // The factory passed here is the three-argument client constructor, which receives the
            // extra buffer written in open.
            MENU = IMenuTypeExtension.create(NativeWaypointMenu::new);
            helper.register(ID, MENU);
        });
    }

    public static boolean open(Player player, Level level, BlockPos position) {
        // Returns false when the player may not edit here or no waypoint entity sits at the
        // position, so callers can pass the interaction on or report failure.
        if (!NativeConfigurationAccess.canEditDialog(player, level, position)
                || !(level.getBlockEntity(position) instanceof NativeWaypointEntity entity)) return false;
        // Only the server opens the menu, but the method still returns true on the client so both
        // sides report the same outcome.
        if (player instanceof ServerPlayer actor) {
            actor.openMenu(new SimpleMenuProvider(
                            (id, inventory, ignored) -> new NativeWaypointMenu(id, entity),
                            entity.getBlockState().getBlock().getName()),
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> {
                        // Position first, then settings: NativeWaypointMenu's client constructor
                        // reads them in exactly this order.
                        buffer.writeBlockPos(position);
                        write(buffer, entity.settings());
                    });
        }
        return true;
    }

    /**
     * Reads the fields in write's order: flag byte, delay varint, channel text of at most 768
     * characters, then stop, depart and height as unsigned bytes. Flags above 0b11, meaning any
     * bit other than automatic and direct, or channel text that ChannelList cannot parse throw, so
     * a malformed payload never builds settings. Example: flags 3 gives automatic and direct both
     * true, flags 1 gives only automatic, and flags 4 throws.
     */
    static NativeWaypointSettings read(RegistryFriendlyByteBuf buffer) {
        int flags = buffer.readUnsignedByte();
        int delay = buffer.readVarInt();
        ChannelList channels = ChannelList.parse(buffer.readUtf(768));
        if (flags > 0b11 || channels == null) throw new IllegalArgumentException("Invalid waypoint settings payload");
        return new NativeWaypointSettings((flags & 1) != 0, (flags & 2) != 0, delay, channels,
                buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
    }

    /**
     * writeByte keeps only the low 8 bits of stop, depart and height, and read takes them back
     * unsigned, so only values 0 to 255 round-trip unchanged.
     */
    private static void write(RegistryFriendlyByteBuf buffer, NativeWaypointSettings settings) {
        // bit 0: automatic, bit 1: direct
        buffer.writeByte((settings.automatic() ? 1 : 0) | (settings.direct() ? 2 : 0));
        buffer.writeVarInt(settings.delay());
        // The 768 limit must match the one in read, or the reader rejects longer channel text.
        buffer.writeUtf(settings.channels().toString(), 768);
        buffer.writeByte(settings.stop());
        buffer.writeByte(settings.depart());
        buffer.writeByte(settings.height());
    }

    /**
     * Client-to-server payload. window is the container id of the menu that the edit is meant for.
     */
    public record Edit(int window, NativeWaypointSettings settings) implements CustomPacketPayload {
        static final Type<Edit> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "waypoint_edit"));
        static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = new StreamCodec<>() {
            public Edit decode(RegistryFriendlyByteBuf buffer) {
                int window = buffer.readVarInt();
                // A negative window id is refused before any settings bytes are read.
                if (window < 0) throw new IllegalArgumentException("Invalid Waypoint menu");
                NativeWaypointSettings value = read(buffer);
                // Bytes left over after the settings mean the payload does not match the encoding,
                // so it is rejected as a whole.
                if (buffer.isReadable()) throw new IllegalArgumentException("Extra Waypoint payload data");
                return new Edit(window, value);
            }

            public void encode(RegistryFriendlyByteBuf buffer, Edit value) {
                buffer.writeVarInt(value.window);
                write(buffer, value.settings);
            }
        };

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event) {
        if (!NativeRackBindings.enabled()) return;
        // Registered under protocol version "1" and for the client-to-server direction only.
        event.registrar("1").playToServer(Edit.TYPE, Edit.CODEC, (edit, context) ->
                context.enqueueWork(() -> {
                    // Matching the container id keeps an edit sent for an earlier or different
                    // window from landing on whatever menu is open now.
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof NativeWaypointMenu menu
                            && menu.containerId == edit.window) menu.edit(player, edit.settings);
                }));
    }
}
