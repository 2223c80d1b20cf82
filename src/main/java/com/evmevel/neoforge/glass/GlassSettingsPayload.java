/*
 * Carries the main glass appearance edit from a client menu to the server: size, shade, tint,
 * finish material, texture layout, join and frame flags, mode and speed. The codec uses a fixed
 * 24-byte layout and runs valid on both sides, so handlers only see in-range values. register also
 * wires the navigation channel, vehicle display, frame and corner geometry payloads onto the same
 * registrar. Each handler defers to the main thread and ignores senders that are not server
 * players.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.shape.WallAppearancePayload;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record GlassSettingsPayload(
        BlockPos pos,
        int window,
        int size,
        int shade,
        int tint,
        int material,
        int layout,
        boolean join,
        boolean framed,
        int mode,
        int speed)
        implements CustomPacketPayload {
    public static final Type<GlassSettingsPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:glass_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GlassSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public GlassSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Position takes 8 bytes, window 4, size, shade and tint 1 each, material 4,
                    // layout 1, join and framed 1 each, and mode and speed 1 each, for 24 in all.
                    if (buffer.readableBytes() != 24) {
                        throw new IllegalArgumentException("Invalid Glass edit length");
                    }
                    // Constructor arguments are evaluated in order, so the reads follow the same
                    // wire order that encode writes.
                    GlassSettingsPayload value = new GlassSettingsPayload(
                            buffer.readBlockPos(),
                            buffer.readInt(),
                            buffer.readUnsignedByte(),
                            buffer.readUnsignedByte(),
                            buffer.readUnsignedByte(),
                            buffer.readInt(),
                            buffer.readUnsignedByte(),
                            flag(buffer),
                            flag(buffer),
                            buffer.readUnsignedByte(),
                            buffer.readUnsignedByte());
                    // Ranges are checked after reading, so a byte out of range, such as a size of
                    // 3, throws even when the length was right.
                    if (!value.valid()) throw new IllegalArgumentException("Invalid Glass edit");
                    return value;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, GlassSettingsPayload value) {
                    if (!value.valid()) throw new IllegalArgumentException("Invalid Glass edit");
                    buffer.writeBlockPos(value.pos);
                    buffer.writeInt(value.window);
                    buffer.writeByte(value.size);
                    buffer.writeByte(value.shade);
                    buffer.writeByte(value.tint);
                    buffer.writeInt(value.material);
                    buffer.writeByte(value.layout);
                    buffer.writeBoolean(value.join);
                    buffer.writeBoolean(value.framed);
                    buffer.writeByte(value.mode);
                    buffer.writeByte(value.speed);
                }
            };

    /**
     * A material of -1 is accepted on its own, otherwise ModernFinishCatalog must accept the
     * value; size, mode and speed are each limited to 0, 1 or 2.
     */
    public boolean valid() {
        return pos != null
                && window >= 0
                && size >= 0
                && size <= 2
                && GlassTextures.valid(shade)
                && GlassTextures.validTint(tint)
                && (material == -1 || ModernFinishCatalog.validChoice(material))
                && TextureLayoutMode.valid(layout)
                && mode >= 0
                && mode <= 2
                && speed >= 0
                && speed <= 2;
    }

    /**
     * writeBoolean only produces 0 or 1, so any other byte marks a malformed packet.
     */
    private static boolean flag(RegistryFriendlyByteBuf buffer) {
        int value = buffer.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("Invalid Glass flag");
        return value != 0;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // All five payloads below share this registrar and its version string.
        PayloadRegistrar registrar = event.registrar("1");
        // Navigation channels register their own handler on the same registrar.
        GlassNavigationChannelsPayload.register(registrar);
        registrar.playToServer(
                GlassVehicleDisplayPayload.TYPE,
                GlassVehicleDisplayPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player) payload.apply(player);
                }));
        registrar.playToServer(
                TYPE,
                CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player)
                        NativeGlassMenu.apply(player, payload);
                }));
        registrar.playToServer(
                GlassFramePayload.TYPE,
                GlassFramePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player)
                        NativeGlassMenu.frames(player, payload);
                }));
        // Corner geometry goes to the glass menu first, and the wall handler gets the payload only
        // when NativeGlassMenu.corner returns false.
        registrar.playToServer(
                CornerGlassGeometryPayload.TYPE,
                CornerGlassGeometryPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player
                            && !NativeGlassMenu.corner(player, payload)) {
                        WallAppearancePayload.cornerWall(player, payload);
                    }
                }));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
