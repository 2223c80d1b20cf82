/*
 * Carries a client's edit of a credential reader's settings to the server and applies it to the
 * reader whose menu that player has open. The compact constructor rejects out-of-range values, so
 * an edit built in code and one produced by decode pass the same checks, and decode throws on a
 * malformed byte layout before that. register installs a server-bound handler that runs apply on
 * the server's work queue. There the window id selects the open menu, and that menu's tile
 * receives the access and mount values.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.redstone.ChannelList;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ReaderSettingsPayload(
        int window,
        int behavior,
        boolean any,
        int allowed,
        String channels,
        ControlMountSettings mount) implements CustomPacketPayload {
    public static final Type<ReaderSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "reader_settings"));

    /**
     * Any failed check throws IllegalArgumentException, which also aborts decode. The channel text
     * must hold at most 256 chars and at most 1024 UTF-8 bytes, the same byte limit decode uses,
     * and it must parse as a ChannelList; a null mount skips the mount check.
     */
    public ReaderSettingsPayload {
        if (behavior < 0 || behavior > 3 || !validMask(allowed) || channels == null
                || channels.length() > 256 || channels.getBytes(StandardCharsets.UTF_8).length > 1024
                || ChannelList.parse(channels) == null
                || (mount != null && !ControlMountSettings.valid(mount.height, mount.tilt, mount.direction))) {
            throw new IllegalArgumentException("Invalid reader edit");
        }
    }

    private static boolean validMask(int mask) {
        // Accepts 0, 127 (all seven low bits set), or exactly one bit from 2 up to 64; 1 is
        // excluded by the lower bound, and 6 fails because it has two bits set.
        return mask == 0 || mask == 127
                || (mask >= 2 && mask <= 64
                        && Integer.bitCount(mask) == 1);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static boolean apply(ServerPlayer player, ReaderSettingsPayload edit) {
        // Returns false when editing finds no matching menu for this player and window. A null
        // mount means the client sent no mount bytes, so the tile's current mount settings are
        // passed back unchanged.
        NativeCredentialReaderMenu menu = NativeCredentialReaderMenu.editing(player, edit.window);
        return menu != null && menu.tile.configure(player, edit.any, edit.allowed, edit.behavior,
                edit.mount == null ? menu.tile.mountSettings() : edit.mount);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ReaderSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override public ReaderSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Eight bytes is the smallest valid body: 4 for window, one each for behavior,
                    // any and allowed, and at least one length byte.
                    if (buffer.readableBytes() < 8) throw new IllegalArgumentException("Truncated reader edit");
                    int window = buffer.readInt();
                    int behavior = buffer.readUnsignedByte();
                    boolean any = buffer.readBoolean();
                    int allowed = buffer.readUnsignedByte();
                    // Text length is a VarInt of at most two bytes.
                    int first = buffer.readUnsignedByte();
                    // The low seven bits of the first byte give the length, and its high bit says
                    // a second byte follows. For 200 bytes the encoder writes 0xC8 then 0x01,
                    // giving 72 | 1 << 7 = 200.
                    int bytes = first & 0x7F;
                    if ((first & 0x80) != 0) {
                        if (!buffer.isReadable()) throw new IllegalArgumentException("Truncated reader text length");
                        int second = buffer.readUnsignedByte();
                        if ((second & 0x80) != 0) {
                            throw new IllegalArgumentException("Reader text length exceeds two bytes");
                        }
                        bytes |= second << 7;
                    }
                    // Two bytes can express up to 16383, so both the 1024 cap and the
                    // remaining-bytes check apply before any text is read.
                    if (bytes > 1024 || bytes > buffer.readableBytes()) {
                        throw new IllegalArgumentException("Reader channel text too long");
                    }
                    // toString reads at the current index without moving it, hence the explicit
                    // skip after it.
                    String text = buffer.toString(buffer.readerIndex(), bytes, StandardCharsets.UTF_8);
                    buffer.skipBytes(bytes);
                    ControlMountSettings mount = null;
                    // Mount bytes form an optional tail: with none the mount stays null, otherwise
                    // there must be exactly three.
                    if (buffer.isReadable()) {
                        if (buffer.readableBytes() != 3) {
                            throw new IllegalArgumentException("Invalid reader mount extension");
                        }
                        int height = buffer.readUnsignedByte();
                        int tilt = buffer.readUnsignedByte();
                        int direction = buffer.readUnsignedByte();
                        if (!ControlMountSettings.valid(height, tilt, direction)) {
                            throw new IllegalArgumentException("Invalid reader mount");
                        }
                        mount = ControlMountSettings.of(height, tilt, direction);
                    }
                    return new ReaderSettingsPayload(window, behavior, any, allowed, text, mount);
                }

                @Override public void encode(RegistryFriendlyByteBuf buffer, ReaderSettingsPayload edit) {
                    buffer.writeInt(edit.window);
                    buffer.writeByte(edit.behavior);
                    buffer.writeBoolean(edit.any);
                    buffer.writeByte(edit.allowed);
                    byte[] text = edit.channels.getBytes(StandardCharsets.UTF_8);
                    // The constructor caps channels at 1024 bytes, so this VarInt fits in the two
                    // bytes decode accepts.
                    buffer.writeVarInt(text.length);
                    buffer.writeBytes(text);
                    // These bytes are written only when a mount is present, so their absence is
                    // what decode reads as a null mount.
                    if (edit.mount != null) {
                        buffer.writeByte(edit.mount.height);
                        buffer.writeByte(edit.mount.tilt);
                        buffer.writeByte(edit.mount.direction);
                    }
                }
            };

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1". The handler defers to the server thread via
        // enqueueWork, acts only for a ServerPlayer, and discards apply's boolean result.
        event.registrar("1").playToServer(TYPE, CODEC, (edit, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) apply(player, edit);
        }));
    }
}
