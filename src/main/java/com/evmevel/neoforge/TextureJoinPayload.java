/*
 * Carries a client's texture-join choice (a direction and a parity) for one block to the server.
 * The codec accepts only exact-length, valid payloads. The handler defers work to the server
 * thread, where apply re-validates everything against the player's open menu before storing the
 * new settings on the block entity.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.glass.NativeGlassMenu;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The window must equal the player's open container id, which ties the payload to one open dialog.
 */
public record TextureJoinPayload(BlockPos pos, int window, int direction,
        int parity) implements CustomPacketPayload {
    public static final Type<TextureJoinPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "texture_join"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TextureJoinPayload> CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, TextureJoinPayload>() {
                @Override
                public TextureJoinPayload decode(RegistryFriendlyByteBuf b) {
                    // block pos (8) + window (4) + direction and parity bytes
                    if (b.readableBytes() != 14) throw new IllegalArgumentException("Fixed texture join payload");
                    var p = new TextureJoinPayload(b.readBlockPos(), b.readInt(), b.readUnsignedByte(), b.readUnsignedByte());
                    // Unsigned bytes give direction and parity a range of 0 to 255, so the allowed
                    // combination is narrowed here before the record leaves the codec.
                    if (!TextureJoinSettings.valid(p.direction, p.parity))
                        throw new IllegalArgumentException("Invalid texture join");
                    return p;
                }
                @Override
                public void encode(RegistryFriendlyByteBuf b, TextureJoinPayload p) {
                    // Encoding refuses invalid settings too, so an invalid record never reaches
                    // the wire from this side.
                    if (!TextureJoinSettings.valid(p.direction, p.parity))
                        throw new IllegalArgumentException("Invalid texture join");
                    b.writeBlockPos(p.pos);
                    b.writeInt(p.window);
                    b.writeByte(p.direction);
                    b.writeByte(p.parity);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the handling onto the main server thread, and apply's isSameThread
        // check depends on that; a player that is not a ServerPlayer is ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) {
                apply(player, p);
            }
        }));
    }

    /**
     * Returns false without changing anything when any check fails, and true only after the owner
     * has been updated.
     */
    public static boolean apply(ServerPlayer player, TextureJoinPayload p) {
        // The squared distance limit of 64 keeps the player within 8 blocks of the block's center;
        // for example, a player 9 blocks away gives 81 and is refused.
        if (!player.getServer().isSameThread() || !TextureJoinSettings.valid(p.direction, p.parity)
                || player.containerMenu.containerId != p.window || !player.containerMenu.stillValid(player)
                || !player.serverLevel().hasChunkAt(p.pos)
                || !player.serverLevel().mayInteract(player, p.pos)
                || player.distanceToSqr(p.pos.getCenter()) > 64) return false;
        BlockEntity tile = player.serverLevel().getBlockEntity(p.pos);
        // the open menu must be editing this very block entity
        if (!(tile instanceof TextureJoinOwner owner)
                || !NativeConfigurationAccess.canEditDialog(player, tile)
                || (!(player.containerMenu instanceof ProgrammableMenu menu) || menu.tile != tile)
                        && (!(player.containerMenu instanceof NativeGlassMenu glass) || glass.tile != tile)) return false;
        owner.setTextureJoin(new TextureJoinSettings(p.direction, p.parity));
        return true;
    }
}
