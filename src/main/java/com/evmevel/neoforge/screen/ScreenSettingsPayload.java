/*
 * Carries one settings edit for a screen block's menu from client to server and routes it to the
 * matching NativeScreenMenu handler. Each packet holds a position, a window number, an operation
 * code, a slot and an edit object whose type depends on the code. The codec writes a fixed header
 * and then a body laid out per operation. Decoding rejects bad lengths, invalid flags and channel
 * lists, unknown codes and trailing bytes. The compact constructor then checks the slot range and
 * that the edit's type matches the code, and the registered handler queues apply on the server
 * thread.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeFrameWire;
import com.evmevel.neoforge.seating.NativeCockpitSurfaceEdit;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ScreenSettingsPayload(BlockPos pos, int window, int operation, int slot, Object edit)
        implements CustomPacketPayload {
    /**
     * Operation codes as carried in the header byte; each one selects a single body layout and a
     * single edit type.
     */
    public static final int DISPLAY = 0;
    public static final int SURFACE = 1;
    public static final int ROWS = 2;
    public static final int ACTIVATION = 3;
    public static final int FRAME = 4;
    public static final int LAYOUT = 5;
    public static final int TRANSMISSION = 6;
    public static final int COCKPIT = 7;
    public static final int PROFILE = 8;
    /**
     * Upper bound on the whole decoded packet, header included.
     */
    public static final int MAX_BYTES = 8_192;
    public static final CustomPacketPayload.Type<ScreenSettingsPayload> TYPE
            = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "screen_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenSettingsPayload> CODEC
            = new StreamCodec<>() {
        @Override
        public ScreenSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            // 14 bytes is the header alone: 8 for the BlockPos, 4 for the window, 1 for the
            // operation and 1 for the slot.
            if (buffer.readableBytes() < 14 || buffer.readableBytes() > MAX_BYTES) {
                throw new IllegalArgumentException("Screen command length");
            }
            BlockPos pos = buffer.readBlockPos();
            int window = buffer.readInt();
            int op = buffer.readUnsignedByte();
            int slot = buffer.readUnsignedByte();
            // Body fields are read in the exact order encode writes them. Java evaluates
            // constructor arguments left to right, so the reads inside each call keep that order.
            Object value = switch (op) {
                case DISPLAY -> new NativeScreenDisplayEdit(buffer.readUtf(256), flag(buffer),
                        flag(buffer), buffer.readUnsignedByte(), flag(buffer),
                        buffer.readUnsignedByte(), buffer.readUtf(256),
                        buffer.readUtf(256), flag(buffer), buffer.readInt(),
                        channels(buffer));
                // SURFACE takes its slot from the header instead of its body, and encode writes
                // only the choice.
                case SURFACE -> new NativeScreenSurfaceEdit(slot, buffer.readInt());
                case ROWS -> {
                    // On read, titles are capped at 32 characters, labels at 24, and the list at 8
                    // rows.
                    String title = buffer.readUtf(32);
                    int count = buffer.readUnsignedByte();
                    if (count > 8) {
                        throw new IllegalArgumentException("Screen rows");
                    }
                    List<NativeScreenRowEdit.Row> rows = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        rows.add(new NativeScreenRowEdit.Row(buffer.readUtf(24), channels(buffer),
                                flag(buffer), flag(buffer), buffer.readUnsignedByte(),
                                buffer.readUnsignedByte(), flag(buffer)));
                    }
                    yield new NativeScreenRowEdit(title, rows);
                }
                // mode and state are unsigned bytes and texture an int, followed by two signed
                // bytes and a flag.
                case ACTIVATION -> new NativeScreenActivationEdit(buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(), buffer.readInt(), buffer.readByte(),
                        buffer.readByte(), flag(buffer));
                case FRAME -> new NativeScreenFrameEdit(NativeFrameWire.read(buffer));
                case LAYOUT -> new NativeScreenLayoutEdit(buffer.readUnsignedByte());
                case TRANSMISSION -> new NativeScreenTransmissionEdit(channels(buffer),
                        buffer.readUnsignedShort(), flag(buffer));
                case COCKPIT -> new NativeCockpitSurfaceEdit(buffer.readInt(),
                        buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                        buffer.readUnsignedByte(), channels(buffer));
                // PROFILE's entire body is a single flag, kept as a Boolean edit.
                case PROFILE -> flag(buffer);
                default -> throw new IllegalArgumentException("Screen operation");
            };
            // Each body must consume the buffer exactly; leftover bytes mean the layout did not
            // match the code.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing Screen command");
            }
            return new ScreenSettingsPayload(pos, window, op, slot, value);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ScreenSettingsPayload payload) {
            buffer.writeBlockPos(payload.pos);
            buffer.writeInt(payload.window);
            buffer.writeByte(payload.operation);
            buffer.writeByte(payload.slot);
            // Mirrors decode field for field. Each cast relies on the constructor having tied the
            // edit type to the operation.
            switch (payload.operation) {
                case DISPLAY -> {
                    NativeScreenDisplayEdit edit = (NativeScreenDisplayEdit) payload.edit;
                    buffer.writeUtf(edit.screen(), 256);
                    buffer.writeBoolean(edit.enabled());
                    buffer.writeBoolean(edit.inverted());
                    buffer.writeByte(edit.playback());
                    buffer.writeBoolean(edit.framed());
                    buffer.writeByte(edit.speed());
                    buffer.writeUtf(edit.input(), 256);
                    buffer.writeUtf(edit.secondary(), 256);
                    buffer.writeBoolean(edit.small());
                    buffer.writeInt(edit.housing());
                    channels(buffer, edit.channels());
                }
                case SURFACE -> buffer.writeInt(((NativeScreenSurfaceEdit) payload.edit).choice());
                case ROWS -> {
                    NativeScreenRowEdit edit = (NativeScreenRowEdit) payload.edit;
                    buffer.writeUtf(edit.title(), 256);
                    buffer.writeByte(edit.rows().size());
                    for (NativeScreenRowEdit.Row row : edit.rows()) {
                        buffer.writeUtf(row.label(), 256);
                        channels(buffer, row.channels());
                        buffer.writeBoolean(row.slider());
                        buffer.writeBoolean(row.pulse());
                        buffer.writeByte(row.min());
                        buffer.writeByte(row.max());
                        buffer.writeBoolean(row.status());
                    }
                }
                case ACTIVATION -> {
                    NativeScreenActivationEdit edit
                            = (NativeScreenActivationEdit) payload.edit;
                    buffer.writeByte(edit.mode());
                    buffer.writeByte(edit.state());
                    buffer.writeInt(edit.texture());
                    buffer.writeByte(edit.playback());
                    buffer.writeByte(edit.speed());
                    buffer.writeBoolean(edit.inverted());
                }
                case FRAME -> NativeFrameWire.write(buffer,
                        ((NativeScreenFrameEdit) payload.edit).frames());
                case LAYOUT -> buffer.writeByte(
                        ((NativeScreenLayoutEdit) payload.edit).layout());
                case TRANSMISSION -> {
                    NativeScreenTransmissionEdit value
                            = (NativeScreenTransmissionEdit) payload.edit;
                    channels(buffer, value.channels());
                    buffer.writeShort(value.range());
                    buffer.writeBoolean(value.local());
                }
                case COCKPIT -> {
                    NativeCockpitSurfaceEdit edit
                            = (NativeCockpitSurfaceEdit) payload.edit;
                    buffer.writeInt(edit.artwork());
                    buffer.writeByte(edit.playback());
                    buffer.writeByte(edit.speed());
                    buffer.writeByte(edit.activation());
                    channels(buffer, edit.channels());
                }
                case PROFILE -> buffer.writeBoolean((Boolean) payload.edit);
                // Not reached for constructed payloads, because the constructor rejects unknown
                // operations.
                default -> {
                }
            }
        }
    };

    public ScreenSettingsPayload {
        // The slot range depends on the operation. ROWS and COCKPIT allow slots below
        // NativeCockpitTouch.MAX_SURFACES, every other code allows only 0 or 1, and PROFILE allows
        // exactly 0. The switch then requires the edit type matching the code, and a SURFACE edit
        // must name the header slot. Unknown codes yield true and are rejected.
        if (pos == null || window < 0 || slot < 0 || slot
                >= (operation == ROWS || operation == COCKPIT ? NativeCockpitTouch.MAX_SURFACES : 2) || switch (operation) {
            case DISPLAY -> !(edit instanceof NativeScreenDisplayEdit);
            case SURFACE -> !(edit instanceof NativeScreenSurfaceEdit value
                    && value.slot() == slot);
            case ROWS -> !(edit instanceof NativeScreenRowEdit);
            case ACTIVATION -> !(edit instanceof NativeScreenActivationEdit);
            case FRAME -> !(edit instanceof NativeScreenFrameEdit);
            case LAYOUT -> !(edit instanceof NativeScreenLayoutEdit);
            case TRANSMISSION -> !(edit instanceof NativeScreenTransmissionEdit);
            case COCKPIT -> !(edit instanceof NativeCockpitSurfaceEdit);
            case PROFILE -> slot != 0 || !(edit instanceof Boolean);
            default -> true;
        }) {
            throw new IllegalArgumentException("Screen command");
        }
        pos = pos.immutable();
    }

    /**
     * Strict boolean: only 0 or 1 is accepted, and any other byte fails the whole packet.
     */
    private static boolean flag(RegistryFriendlyByteBuf buffer) {
        int value = buffer.readUnsignedByte();
        if (value > 1) {
            throw new IllegalArgumentException("Screen flag");
        }
        return value != 0;
    }

    /**
     * Reads a one-byte count followed by that many ints. The count is capped at 64 and checked
     * against the remaining bytes before any read, e.g. count 3 needs 12 readable bytes. Each
     * value is then peeked with getInt, which leaves the reader in place, so a negative channel
     * fails the packet before the array is filled.
     */
    private static ChannelList channels(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readUnsignedByte();
        if (count > 64 || buffer.readableBytes() < count * 4) {
            throw new IllegalArgumentException("Screen channels");
        }
        for (int i = 0; i < count; i++) {
            if (buffer.getInt(buffer.readerIndex() + i * 4) < 0) {
                throw new IllegalArgumentException("Negative Screen channel");
            }
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.readInt();
        }
        return ChannelList.of(values);
    }

    /**
     * Writes the layout the reader expects: the size as one byte, then each channel as an int.
     */
    private static void channels(RegistryFriendlyByteBuf buffer, ChannelList channels) {
        buffer.writeByte(channels.size());
        for (int i = 0; i < channels.size(); i++) {
            buffer.writeInt(channels.get(i));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Dispatches by code. Only ROWS and COCKPIT pass the header slot, since SURFACE carries its
     * slot inside its edit. Each handler's result is returned unchanged.
     */
    public boolean apply(ServerPlayer player) {
        return switch (operation) {
            case DISPLAY -> NativeScreenMenu.applyDisplay(player, pos, window,
                    (NativeScreenDisplayEdit) edit);
            case SURFACE -> NativeScreenMenu.applySurface(player, pos, window,
                    (NativeScreenSurfaceEdit) edit);
            case ROWS -> NativeScreenMenu.applyRows(player, pos, window, slot,
                    (NativeScreenRowEdit) edit);
            case ACTIVATION -> NativeScreenMenu.applyActivation(player, pos, window,
                    (NativeScreenActivationEdit) edit);
            case FRAME -> NativeScreenMenu.applyFrames(player, pos, window,
                    (NativeScreenFrameEdit) edit);
            case LAYOUT -> NativeScreenMenu.applyLayout(player, pos, window,
                    (NativeScreenLayoutEdit) edit);
            case TRANSMISSION -> NativeScreenMenu.applyTransmission(player, pos, window,
                    (NativeScreenTransmissionEdit) edit);
            case COCKPIT -> NativeScreenMenu.applyCockpit(player, pos, window, slot,
                    (NativeCockpitSurfaceEdit) edit);
            case PROFILE -> NativeScreenMenu.applyProfile(player, pos, window,
                    (Boolean) edit);
            default -> false;
        };
    }

    /**
     * Protocol version "1". enqueueWork runs apply on the server thread, and its result is
     * ignored.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                payload.apply(player);
            }
        }));
    }
}
