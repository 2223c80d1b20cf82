/*
 * Carries a client's power lever edit (block position, open menu id, mount height, tilt and
 * direction, and lever size) to the server. The codec packs it as a block position, an int and
 * four single bytes, and decode rejects any other length or an invalid size. Once registered, each
 * received payload is queued onto the server thread. There apply checks the fields again, finds
 * the block entity being edited through BinaryControlMenu.editing and passes it the new mount and
 * size.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.PowerLeverSize;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PowerLeverPayload(BlockPos pos, int windowId, ControlMountSettings mount,
        int size) implements CustomPacketPayload {
  public static final Type<PowerLeverPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel",
          "power_lever"));
  public static final StreamCodec<RegistryFriendlyByteBuf, PowerLeverPayload>
      CODEC =
      new StreamCodec<>() {
        @Override
        public PowerLeverPayload decode(RegistryFriendlyByteBuf buf) {
          // A block position is written as one long, so a well-formed payload is 8 + 4 + 4 = 16
          // bytes; anything shorter or longer is refused before any field is read.
          if (buf.readableBytes() != 16) {
            throw new IllegalArgumentException(
                "Invalid power lever payload length");
          }
          var pos = buf.readBlockPos();
          var window = buf.readInt();
          // The four bytes are read unsigned, giving 0 to 255 each, in the same order encode
          // writes them.
          var height = buf.readUnsignedByte();
          var tilt = buf.readUnsignedByte();
          var direction = buf.readUnsignedByte();
          var size = buf.readUnsignedByte();
          if (!PowerLeverSize.valid(size)) {
            throw new IllegalArgumentException("Invalid power lever size");
          }
          return new PowerLeverPayload(pos, window,
              ControlMountSettings.of(height, tilt, direction), size);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf,
                           PowerLeverPayload payload) {
          buf.writeBlockPos(payload.pos);
          buf.writeInt(payload.windowId);
          // writeByte keeps only the low eight bits, so a value such as 300 would arrive as 44;
          // the ranges are checked on the receiving side.
          buf.writeByte(payload.mount.height);
          buf.writeByte(payload.mount.tilt);
          buf.writeByte(payload.mount.direction);
          buf.writeByte(payload.size);
        }
      };

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  static boolean apply(ServerPlayer player, PowerLeverPayload payload) {
    // Mount values are range-checked only here, not in decode; any failed check returns false with
    // nothing changed.
    if (payload.pos == null || payload.mount == null ||
        !ControlMountSettings.valid(payload.mount.height, payload.mount.tilt,
            payload.mount.direction) || !PowerLeverSize.valid(payload.size)) {
      return false;
    }
    // The position is resolved together with the player's window id; a null result stops the edit
    // and also yields false.
    var tile = BinaryControlMenu.editing(player, payload.pos, payload.windowId);
    return tile != null &&
        tile.configurePowerLever(payload.mount, payload.size);
  }

  public static void register(RegisterPayloadHandlersEvent event) {
    var registrar = event.registrar("1");
    // enqueueWork moves the handler off the network thread so the block entity is touched on the
    // server thread; a player that is not a ServerPlayer is ignored.
    registrar.playToServer(TYPE, CODEC, (PowerLeverPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
      var player = context.player();
      if (player instanceof ServerPlayer server) {
        apply(server, payload);
      }
    }));
  }
}
