/*
 * Carries arm settings for one open arm menu between client and server as a fixed binary layout
 * with a 15-bit flag word. The client sends a change request tagged with the menu's window id and
 * a request number. The server applies it on the main thread through the player's open
 * NativeGearMenu. While that same menu is still open on the same position, the server answers with
 * a Result holding the block entity's current settings, whether the change applied, and the echoed
 * request number. Results reaching the client go to the listener last bound.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Window-bound arm settings payload for the native arm menu. */
public record NativeGearSettingsPayload(int window, BlockPos owner, NativeGearSettings settings,
                                        boolean deployed, int request) implements CustomPacketPayload {
    public static final Type<NativeGearSettingsPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:gear_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeGearSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeGearSettingsPayload decode(RegistryFriendlyByteBuf b) {
                    // The check runs on the bytes left, before any read: 48 is the fixed fields (4
                    // window, 8 position, three single bytes, a two-byte flag word, two more
                    // bytes, 24 for three doubles, 4 request) plus a one-byte length for an empty
                    // channel string; the upper bound limits how much channel text may follow.
                    if (b.readableBytes() < 48 || b.readableBytes() > 2357) throw new IllegalArgumentException("Invalid arm settings length");
                    int window = b.readInt(); var owner = b.readBlockPos();
                    int trigger = b.readUnsignedByte(), direction = b.readUnsignedByte(),
                            foot = b.readUnsignedByte();
                    // Flag bits: 0 legacy any-channel, 1 push blocks, 2 rotate payload, 3 middle
                    // hinge, 4 join, 5 carry load, 6 deployed, 7 double hinge, 8-9 kink value with
                    // 10 marking it present, 11 landing angles present with 12 choosing version 1,
                    // 13-14 resource transfer.
                    int f = b.readUnsignedShort();
                    int joinRange = b.readUnsignedByte(), loadHeight = b.readUnsignedByte();
                    // Rejects any bit above 14 and any dependent bit whose marker is clear: 0x1000
                    // needs 0x800, 0x80 needs 0x08, and a nonzero kink (0x300) needs 0x400; a kink
                    // of 0 with 0x400 set passes.
                    if ((f & ~0x7fff) != 0 || ((f & 0x1000) != 0 && (f & 0x800) == 0)
                            || ((f & 0x80) != 0 && (f & 0x08) == 0)
                            || ((f & 0x300) != 0 && (f & 0x400) == 0))
                        throw new IllegalArgumentException("Invalid arm flags");
                    double start = b.readDouble(), end = b.readDouble(), extension = b.readDouble();
                    ChannelList channels = ChannelList.parse(b.readUtf(768)); int request = b.readInt();
                    // Leftover bytes are rejected, so this payload must end whatever buffer it is
                    // read from.
                    if (b.isReadable()) throw new IllegalArgumentException("Trailing arm settings bytes");
                    // Bit 3 clear gives SINGLE, bit 3 with bit 7 DOUBLE, bit 3 alone
                    // LEGACY_CENTER; absent kink or landing fields become -1, e.g. f = 0x1E00
                    // decodes to kink 2 (0x1E >> 0 & 3) and landing version 1.
                    return new NativeGearSettingsPayload(window, owner, new NativeGearSettings(trigger, direction,
                            channels,
                            (f & 1) != 0, (f & 2) != 0, (f & 4) != 0, (f & 8) == 0 ? ArmHinge.Mode.SINGLE
                            : (f & 0x80) != 0 ? ArmHinge.Mode.DOUBLE : ArmHinge.Mode.LEGACY_CENTER, (f & 16) != 0,
                            joinRange, (f & 32) != 0,
                            loadHeight, start, end, extension, foot, (f & 0x400) != 0 ? f >> 8 & 3 : -1,
                            (f & 0x800) == 0 ? -1 : (f & 0x1000) == 0 ? 0 : 1,
                            ArmResource.read(true, true, f >> 13 & 3)), (f & 64) != 0, request);
                }
                @Override public void encode(RegistryFriendlyByteBuf b, NativeGearSettingsPayload p) {
                    // Writes fields in the order decode reads them; e.g. kinkRaw 2 and landing
                    // version 1 become 0x600 | 0x1800 = 0x1E00, while a negative kink or landing
                    // version leaves its marker bit clear.
                    var s = p.settings; b.writeInt(p.window); b.writeBlockPos(p.owner);
                    b.writeByte(s.trigger()); b.writeByte(s.direction()); b.writeByte(s.footFacing());
                    b.writeShort((s.legacyAnyChannels() ? 1 : 0) | (s.pushBlocks() ? 2 : 0)
                            | (s.rotatePayload() ? 4 : 0) | (s.middleHinge() ? 8 : 0) | (s.join() ? 16 : 0)
                            | (s.carryLoad() ? 32 : 0) | (p.deployed ? 64 : 0)
                            | (s.hingeMode() == ArmHinge.Mode.DOUBLE ? 128 : 0)
                            | (s.kinkRaw() < 0 ? 0 : 0x400 | s.kinkRaw() << 8)
                            | (s.landingAnglesVersion() < 0 ? 0 : 0x800
                            | (s.landingAnglesVersion() == 1 ? 0x1000 : 0))
                            | (s.resourceTransfer().ordinal() << 13));
                    b.writeByte(s.joinRange()); b.writeByte(s.loadHeight());
                    b.writeDouble(s.startAngle()); b.writeDouble(s.activeAngle());
                    // Channels travel as text capped at 768 characters and are rebuilt with
                    // ChannelList.parse on decode.
                    b.writeDouble(s.activeExtension()); b.writeUtf(s.channels().toString(), 768);
                    b.writeInt(p.request);
                }
            };
    /**
     * Client-side receiver for Result packets; starts as a no-op, so results arriving before
     * bindResults are dropped, and each bind replaces the previous listener.
     */
    private static Consumer<Result> results = ignored -> {};

    /**
     * Request number defaults to 0.
     */
    public NativeGearSettingsPayload(int window, BlockPos owner, NativeGearSettings settings, boolean deployed) { this(window, owner, settings, deployed, 0); }
    /**
     * A mutable position is turned into an immutable one so later changes to the caller's BlockPos
     * don't alter the payload; a null owner or settings throws.
     */
    public NativeGearSettingsPayload { owner = owner.immutable(); Objects.requireNonNull(settings); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /** Applies only on the server thread and only through the player's open arm menu. */
    public static boolean apply(ServerPlayer player, NativeGearSettingsPayload p) {
        // Returns false off the server thread or without an open NativeGearMenu, otherwise
        // whatever the menu's apply reports.
        return player.getServer().isSameThread()
                && player.containerMenu instanceof NativeGearMenu menu
                && menu.apply(player, p.window, p.owner, p.settings, p.deployed);
    }
    public static void bindResults(Consumer<Result> listener) {
        results = Objects.requireNonNull(listener);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // When bindings are disabled neither packet type is registered.
        if (!NativeGearBindings.enabled()) return;
        var registrar = event.registrar("1");
        // enqueueWork moves handling onto the main thread, which apply requires.
        registrar.playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> {
            var sender = c.player(); if (!(sender instanceof ServerPlayer player)) return;
            boolean applied = apply(player, p);
            // The reply goes out whether or not the change applied, so a rejected client still
            // sees the server's values; it is skipped once the player has left this window, the
            // menu selects another position, or the menu is no longer valid.
            if (player.containerMenu instanceof NativeGearMenu menu
                    && menu.containerId == p.window && menu.selectedPosition().equals(p.owner)
                    && menu.stillValid(player)) {
                var tile = menu.tile;
                // Rebuilt from the tile's current settings with its target as the deployed flag,
                // echoing the request number so the client can match the reply.
                PacketDistributor.sendToPlayer(player, new Result(new NativeGearSettingsPayload(
                        menu.containerId, menu.selectedPosition(), tile.settings(), tile.target(), p.request),
                        applied, tile.getBlockPos(), tile.identity()));
            }
        }));
        registrar.playToClient(Result.TYPE, Result.CODEC,
                (r, c) -> c.enqueueWork(() -> results.accept(r)));
    }

    /** Authoritative settings sent back to the client after a change request. */
    public record Result(NativeGearSettingsPayload authoritative, boolean applied,
                         BlockPos controller, UUID controllerIdentity) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(ResourceLocation.parse("evmevel:gear_settings_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = new StreamCodec<>() {
            @Override public Result decode(RegistryFriendlyByteBuf b) {
                // Result's own fields come first so the nested payload, which rejects trailing
                // bytes, ends the buffer.
                boolean applied = b.readBoolean(); var controller = b.readBlockPos();
                var identity = b.readUUID();
                return new Result(NativeGearSettingsPayload.CODEC.decode(b), applied, controller, identity);
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Result r) {
                b.writeBoolean(r.applied); b.writeBlockPos(r.controller);
                b.writeUUID(r.controllerIdentity);
                NativeGearSettingsPayload.CODEC.encode(b, r.authoritative);
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
