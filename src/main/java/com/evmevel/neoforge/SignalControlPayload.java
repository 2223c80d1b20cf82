/*
 * Carries a client's edit of a signal control's mount, wire limits and control type to the server.
 * The codec reads a fixed-size body and rejects bad ranges while decoding. register queues each
 * payload onto the server's work thread, where apply checks the values again, confirms through
 * BinaryControlMenu.editing that the player is editing that position in that window, and passes
 * them to the block entity.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SignalControlPayload(BlockPos pos, int windowId, ControlMountSettings mount, int low, int high, int controlType)
        implements CustomPacketPayload {
    public static final Type<SignalControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "signal_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SignalControlPayload> CODEC =
            new StreamCodec<>() {
                @Override public SignalControlPayload decode(RegistryFriendlyByteBuf b) {
                    // A BlockPos is written as one 8-byte long, followed by a 4-byte window id and
                    // six single bytes: 8 + 4 + 6 = 18. A body of any other length is rejected
                    // before reading.
                    if (b.readableBytes() != 18) throw new IllegalArgumentException(
                            "Invalid signal control payload length");
                    var pos = b.readBlockPos();
                    var window = b.readInt();
                    // The mount and limit bytes are read unsigned, so they arrive as 0 to 255.
                    var height = b.readUnsignedByte();
                    var tilt = b.readUnsignedByte();
                    var direction = b.readUnsignedByte();
                    var low = b.readUnsignedByte();
                    var high = b.readUnsignedByte();
                    // Read as a signed byte: encode writes -1 as 0xFF, and readByte restores -1.
                    var controlType = b.readByte();
                    if (!NativeSignalControlBlockEntity.validWireLimits(low, high)
                            || controlType < -1 || controlType > 2) throw new IllegalArgumentException(
                            "Invalid signal control settings"); return new SignalControlPayload(
                            pos, window, ControlMountSettings.of(height, tilt, direction), low, high, controlType); }
                // Writes fields in exactly the order decode reads them; changing one side requires
                // changing the other.
                @Override public void encode(RegistryFriendlyByteBuf b, SignalControlPayload p) {
                    b.writeBlockPos(p.pos); b.writeInt(p.windowId); b.writeByte(p.mount.height);
                    b.writeByte(p.mount.tilt); b.writeByte(p.mount.direction); b.writeByte(p.low);
                    b.writeByte(p.high); b.writeByte(p.controlType); } };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Repeats the codec's checks and adds the mount range check, because apply can also be called
     * directly. It returns false for invalid values, for a player not editing that position and
     * window, or when the entity is not a signal control.
     */
    static boolean apply(ServerPlayer player, SignalControlPayload p) {
        if (p.pos == null || p.mount == null || !ControlMountSettings.valid(
                p.mount.height, p.mount.tilt, p.mount.direction)
                || !NativeSignalControlBlockEntity.validWireLimits(p.low, p.high)
                || p.controlType < -1 || p.controlType > 2) return false;
        var entity = BinaryControlMenu.editing(player, p.pos, p.windowId);
        return entity instanceof NativeSignalControlBlockEntity signal
                && signal.configureSignal(p.mount, p.low, p.high, p.controlType);
    }
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under version "1" for client-to-server play only. The work runs on the server
        // thread, non-server players are skipped, and apply's result is discarded.
        event.registrar("1").playToServer(TYPE, CODEC, (SignalControlPayload p, IPayloadContext c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) apply(sp, p);
        }));
    }
}
