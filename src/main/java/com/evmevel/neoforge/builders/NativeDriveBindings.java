/*
 * Registers the drive settings menu type and its client-to-server settings packet. It opens that
 * menu in one of two forms: for a drive block owned by a NativeBuilderEntity, or for a drive
 * carried by a NativeGroundVehicle. open and openCarried write a leading boolean, and the client
 * factory in register uses it to choose which form to rebuild from the extra data. The client
 * later sends an Edit, and apply checks it against the player's open menu before passing the new
 * settings to the block entity or the vehicle. MENU is set during registration; while it is null,
 * neither open path opens anything.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeDriveBindings {

    /**
     * One resource location names both the menu type and the Edit payload type.
     */
    private static final ResourceLocation ID =
            ResourceLocation.parse("evmevel:drive");
    /**
     * Stays null when NativeBuilderBindings.enabled() is false at registration, and open and
     * openCarried check for that before using it.
     */
    public static MenuType<NativeDriveMenu> MENU;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!NativeBuilderBindings.enabled()) {
            return;
        }
        event.register(Registries.MENU, helper -> {
            MENU = IMenuTypeExtension.create((id, inventory, data) -> {
                // The first boolean picks the form, and the reads after it must match, in order
                // and field for field, what open or openCarried wrote.
                if (!data.readBoolean()) {
                    return new NativeDriveMenu(
                            MENU,
                            id,
                            inventory,
                            data.readBlockPos(),
                            data.readBlockPos());
                }
                // Carried form: the vehicle is looked up by entity id in the client's level, and
                // the target and initial Edit are read whatever that lookup returns.
                var entity = inventory.player.level()
                        .getEntity(data.readVarInt());
                var target = data.readBlockPos();
                // Edit.CODEC.decode requires that no bytes follow the edit in the buffer, so it
                // has to be the last value read here and the last value written in openCarried.
                var initial = Edit.CODEC.decode(data);
                if (entity instanceof NativeGroundVehicle craft) {
                    return new NativeDriveMenu(
                            MENU, id, craft, target, initial);
                }
                // An id that resolves to no entity, or to an entity that is not a
                // NativeGroundVehicle, throws here instead of building a menu.
                throw new IllegalArgumentException("Missing carried Maxwell Drive");
            });
            helper.register(ID, MENU);
        });
    }

    /**
     * Every check must pass. The owner has a drive, is formed and lets this player use it. The
     * player is within 8 blocks of the target's centre, since 64 is 8 squared. The target still
     * resolves to this same owner instance. The level and the main-hand item allow interaction at
     * the target. NativeDriveMenu.stillValid reuses this, so the same checks keep applying while
     * the menu is open.
     */
    static boolean canUse(
            Player player,
            NativeBuilderEntity owner,
            BlockPos target) {
        return owner.drive() != null && owner.formed()
                && owner.canUse(player)
                && player.distanceToSqr(target.getCenter()) <= 64.0
                && NativeBuilderBindings.ownerAt(
                        player.level(),
                        target) == owner
                && player.level().mayInteract(player, target)
                && player.mayUseItemAt(
                        target,
                        Direction.UP,
                        player.getMainHandItem());
    }

    /**
     * Returns false if the menu type was never registered or canUse fails; otherwise it returns
     * true on either side, although only a server player actually gets a menu opened.
     */
    static boolean open(
            Player player,
            NativeBuilderEntity owner,
            BlockPos target) {
        if (MENU == null
                || !canUse(player, owner, target)) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // The block entity's update packet goes out on the same connection before the menu
            // opens; the client menu reads settings, channels and fuel from its own copy of that
            // block entity.
            server.connection.send(owner.getUpdatePacket());
            server.openMenu(
                    new SimpleMenuProvider(
                            (id, inventory, unused) -> new NativeDriveMenu(
                                    MENU,
                                    id,
                                    owner,
                                    target),
                            owner.getBlockState()
                                    .getBlock()
                                    .getName()),
                    data -> {
                        // false marks the block form, and the client finds the owner again from
                        // the owner position written next.
                        data.writeBoolean(false);
                        data.writeBlockPos(owner.getBlockPos());
                        data.writeBlockPos(target);
                    });
        }
        return true;
    }

    /**
     * Opens the carried form and returns quietly when MENU is null or the vehicle refuses the
     * player for the edit's root and target. The initial Edit is the snapshot the client menu
     * shows, because this form has no block entity to read.
     */
    public static void openCarried(
            ServerPlayer server,
            NativeGroundVehicle craft,
            BlockPos target,
            Edit initial) {
        if (MENU == null
                || !craft.canUseEngine(
                        server,
                        initial.root(),
                        target)) {
            return;
        }
        server.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, unused) -> new NativeDriveMenu(
                                MENU, id, craft, target, initial),
                        Component.literal("Maxwell Drive")),
                data -> {
                    // true marks the carried form, and the field order matches the reads in
                    // register.
                    data.writeBoolean(true);
                    data.writeVarInt(craft.getId());
                    data.writeBlockPos(target);
                    Edit.CODEC.encode(data, initial);
                });
    }

    /**
     * Accepts an edit only on the server thread, and only when the player's open menu is a
     * NativeDriveMenu with the same window id and root that is still valid; otherwise it returns
     * false, for example for a packet aimed at a menu that has since closed. The block form
     * applies just the config and channels, while the carried form passes the whole edit and the
     * menu's own target to the vehicle.
     */
    static boolean apply(
            ServerPlayer player,
            Edit edit) {
        if (!(player.getServer().isSameThread()
                && player.containerMenu
                        instanceof NativeDriveMenu menu
                && menu.containerId == edit.window()
                && menu.root().equals(edit.root())
                && menu.stillValid(player))) {
            return false;
        }
        return menu.craft == null
                ? menu.tile.configureDrive(
                        edit.config(),
                        edit.channels())
                : menu.craft.configureEngine(
                        player,
                        menu.target,
                        edit);
    }

    @SubscribeEvent
    public static void payload(
            RegisterPayloadHandlersEvent event) {
        if (!NativeBuilderBindings.enabled()) {
            return;
        }
        // Registered under network version "2". enqueueWork moves handling onto the main thread,
        // which is what lets apply's isSameThread check pass, and the result of apply is
        // discarded.
        event.registrar("2").playToServer(
                Edit.TYPE,
                Edit.CODEC,
                (packet, context) ->
                        context.enqueueWork(() -> {
                            var current = context.player();
                            if (current instanceof ServerPlayer player) {
                                apply(player, packet);
                            }
                        }));
    }

    private NativeDriveBindings() {
    }

    /**
     * Client-to-server payload with the menu's window id, the drive root, the new settings and the
     * channel list; openCarried also uses it as the initial snapshot for the carried menu.
     */
    public record Edit(
            int window,
            BlockPos root,
            NativeDriveSettings config,
            ChannelList channels)
            implements CustomPacketPayload {

        // window, position, four control bytes, two finish ints, engine short and channel count
        private static final int HEADER_BYTES = 27;
        private static final Type<Edit> TYPE =
                new Type<>(NativeDriveBindings.ID);
        static final StreamCodec<
                RegistryFriendlyByteBuf,
                Edit> CODEC =
                new StreamCodec<>() {

                    @Override
                    public Edit decode(
                            RegistryFriendlyByteBuf input) {
                        // The whole remaining length is bounded before anything is read: at least
                        // the header, and at most the header plus 64 channel ints, which is 27 +
                        // 256 = 283 bytes.
                        int readable = input.readableBytes();
                        if (readable < HEADER_BYTES
                                || readable > HEADER_BYTES
                                        + 64
                                                * Integer.BYTES) {
                            throw invalid();
                        }
                        int window = input.readInt();
                        BlockPos root = input.readBlockPos();
                        // Only the low four bits are defined: 1 is redstone, 2 inverted, 4 levels
                        // and 8 animated, and a value above 15 is rejected below. For example, 5
                        // decodes as redstone and levels on.
                        int flags = input.readUnsignedByte();
                        int particles = input.readUnsignedByte();
                        int threshold = input.readUnsignedByte();
                        int speed = input.readUnsignedByte();
                        int display = input.readInt();
                        int keyboard = input.readInt();
                        var engine =
                                NativeDriveSettings.Engine.unpack(
                                        input.readUnsignedShort());
                        // After the header, the remaining bytes must be exactly four per channel;
                        // a count of 3 needs 12 more bytes, 39 in total, and any trailing byte
                        // makes the packet invalid.
                        int count = input.readUnsignedByte();
                        if (flags > 15
                                || count > 64
                                || input.readableBytes()
                                        != count * Integer.BYTES) {
                            throw invalid();
                        }
                        // Value ranges are not checked here; the NativeDriveSettings constructor
                        // and Engine.unpack throw IllegalArgumentException for out-of-range
                        // controls, materials or engine bits.
                        var config = new NativeDriveSettings(
                                (flags & 1) != 0,
                                (flags & 2) != 0,
                                (flags & 4) != 0,
                                particles,
                                threshold,
                                display,
                                keyboard,
                                (flags & 8) != 0,
                                speed,
                                engine);
                        int[] entries = new int[count];
                        for (int slot = 0; slot < count; slot++) {
                            entries[slot] =
                                    input.readInt();
                        }
                        return new Edit(
                                window,
                                root,
                                config,
                                ChannelList.of(entries));
                    }

                    @Override
                    public void encode(
                            RegistryFriendlyByteBuf output,
                            Edit edit) {
                        var config = edit.config();
                        int flags = (config.redstone() ? 1 : 0)
                                | (config.inverted() ? 2 : 0)
                                | (config.levels() ? 4 : 0)
                                | (config.animated() ? 8 : 0);
                        output.writeInt(edit.window());
                        output.writeBlockPos(edit.root());
                        // writeByte keeps the low eight bits, which holds every flags, particles,
                        // threshold and speed value the settings constructor allows.
                        output.writeByte(flags)
                                .writeByte(config.particles())
                                .writeByte(config.threshold())
                                .writeByte(config.speed());
                        output.writeInt(config.display())
                                .writeInt(config.keyboard());
                        output.writeShort(config.engine().packed());
                        // The count goes out as one byte, and decode refuses any count above 64.
                        output.writeByte(edit.channels().size());
                        for (int slot = 0;
                                slot < edit.channels().size();
                                slot++) {
                            output.writeInt(
                                    edit.channels().get(slot));
                        }
                    }
                };

        /**
         * Rejects a negative window id and any null component, and replaces root with its
         * immutable form.
         */
        public Edit {
            if (window < 0
                    || root == null
                    || config == null
                    || channels == null) {
                throw invalid();
            }
            root = root.immutable();
        }

        /**
         * Decode's length and header checks and the compact constructor all throw this same
         * exception.
         */
        private static IllegalArgumentException invalid() {
            return new IllegalArgumentException(
                    "Drive settings packet");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
