/*
 * Carries a client's full finish choice for one housing block to the server, and applies it only
 * while the sender still has that block's menu open. The codec writes a fixed 38-byte frame, and
 * the decoder checks the length and every value before it builds the record. On the server, handle
 * queues apply onto the main thread. apply repeats the value checks, adds distance, chunk,
 * permission and block-identity checks, and then passes a new dialog state to the tile.
 */
package com.evmevel.neoforge;

import com.evmevel.ui.ProgrammableBlockDialog;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Replaces a housing's finish in one packet: main choice, layout, flag and all six faces. */
public record FinishPayload(BlockPos pos, int main, int layout, boolean enabled, int[] faces)
      implements CustomPacketPayload {
   public static final Type<FinishPayload> TYPE =
         new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "finish"));

   /**
    * Copies the caller's array so later changes to it can't alter the payload; a faces array of
    * any length other than six is rejected.
    */
   public FinishPayload { faces = faces.clone(); if (faces.length != 6) throw new IllegalArgumentException("Six face choices required"); }

   /**
    * Returns a copy so callers can't change the record's array.
    */
   public int[] faces() { return faces.clone(); }

   public static final StreamCodec<RegistryFriendlyByteBuf, FinishPayload> CODEC = new StreamCodec<>() {
      @Override public FinishPayload decode(RegistryFriendlyByteBuf buffer) {
         // Fixed-size frame: position, main choice, layout, flag and six face choices, all
         // validated before the payload is constructed.
         if (buffer.readableBytes() != 38) throw new IllegalArgumentException("Truncated fixed-size housing payload");
         // The 38 bytes are 8 for the packed position, 4 for main, 1 each for layout and flag, and
         // 24 for the six faces.
         BlockPos pos = buffer.readBlockPos();
         int main = buffer.readInt(), layout = buffer.readUnsignedByte(), enabled = buffer.readUnsignedByte();
         if (!ModernFinishCatalog.validChoice(main) || layout > 2 || enabled > 1)
            throw new IllegalArgumentException("Invalid housing header");
         for (int i = 0; i < 6; i++) {
            // The absolute getInt peeks at each face without moving the reader, so all six are
            // checked before any is consumed; -1 is accepted alongside valid choices.
            int value = buffer.getInt(buffer.readerIndex() + 4 * i);
            if (value != -1 && !ModernFinishCatalog.validChoice(value))
               throw new IllegalArgumentException("Invalid housing face");
         }
         int[] faces = new int[6];
         for (int i = 0; i < faces.length; i++) faces[i] = buffer.readInt();
         return new FinishPayload(pos, main, layout, enabled == 1, faces);
      }

      @Override public void encode(RegistryFriendlyByteBuf buffer, FinishPayload value) {
         buffer.writeBlockPos(value.pos);
         buffer.writeInt(value.main);
         buffer.writeByte(value.layout);
         // writeBoolean writes one byte, 0 or 1, which the decoder reads back as the flag byte.
         buffer.writeBoolean(value.enabled);
         for (int face : value.faces) buffer.writeInt(face);
      }
   };

   @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

   public static void register(RegisterPayloadHandlersEvent event) {
      // Registered under protocol version 1, for client-to-server traffic only.
      event.registrar("1").playToServer(TYPE, CODEC, FinishPayload::handle);
   }

   /** Side-independent request contract. Game-state and range validation remain server side. */
   public boolean valid() {
      // Repeats the decoder's range checks for payloads built in code rather than decoded; enabled
      // needs no check because it is a boolean.
      if (!ModernFinishCatalog.validChoice(main) || layout < 0 || layout > 2) return false;
      for (int face : faces) if (face != -1 && !ModernFinishCatalog.validChoice(face)) return false;
      return true;
   }

   static boolean apply(ServerPlayer player, FinishPayload packet) {
      MinecraftServer server = player.getServer();
      // Refuses to run off the server thread; handle makes sure it runs on it.
      if (!server.isSameThread()) return false;
      // The open menu must be a live ProgrammableMenu whose tile is at the packet position. After
      // that, a squared distance over 64 means farther than 8 blocks from the block's center.
      if (!packet.valid() || !(player.containerMenu instanceof ProgrammableMenu menu)
            || !menu.stillValid(player) || !menu.tile.getBlockPos().equals(packet.pos)) return false;
      // Server state is authoritative. A stale client UI, inflated coordinate, or unloaded chunk
      // cannot mutate the menu's sole tile.
      if (player.distanceToSqr(packet.pos.getCenter()) > 64.0
            || !player.serverLevel().hasChunkAt(packet.pos)
            || !player.serverLevel().mayInteract(player, packet.pos)) return false;
      // The block must still be the programmable block, and its entity must be the same instance
      // the menu holds, so a replaced block entity at the same position is refused.
      if (player.serverLevel().getBlockState(packet.pos).is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
            && player.serverLevel().getBlockEntity(packet.pos) instanceof ProgrammableBlockEntity tile
            && tile == menu.tile) {
         tile.apply(new ProgrammableBlockDialog.State(packet.main, packet.layout, packet.enabled, packet.faces, -1));
         return true;
      }
      return false;
   }

   private static void handle(FinishPayload packet, IPayloadContext context) {
      // Runs on the main thread, where apply's thread check passes. Its result is ignored, so a
      // refused request changes nothing and sends no reply.
      context.enqueueWork(() -> {
         if (context.player() instanceof ServerPlayer player) apply(player, packet);
      });
   }
}
