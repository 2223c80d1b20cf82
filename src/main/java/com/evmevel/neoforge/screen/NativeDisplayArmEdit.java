/*
 * Client-to-server payload that sets a display arm's pose, size and horizontal facing for a block
 * the player is editing. The codec uses a fixed layout, and decode rejects a wrong length, a
 * non-horizontal face, unknown flag bits or a pose that DisplayArmSettings.valid refuses before
 * any record is built. The compact constructor checks the remaining context. On the server, apply
 * runs on the main thread and stores the settings only through a menu that
 * NativeScreenMenu.editing returns for that position and window.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.DisplayArmSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeDisplayArmEdit( BlockPos pos, int window,
 Direction facing, NativeDisplayArmData settings )
 implements CustomPacketPayload {
 // pos (8) + window (4) + face (1) + flags (1) + six shorts (12)
 private static final int BYTES = 26;
 private static final Type<NativeDisplayArmEdit> TYPE =
 new Type<>( ResourceLocation.parse(
  "evmevel:display_arm_edit" ) );
 private static final StreamCodec<RegistryFriendlyByteBuf, NativeDisplayArmEdit>
 CODEC = new StreamCodec<>() {
  @Override public NativeDisplayArmEdit decode(
  RegistryFriendlyByteBuf buffer ) {
   // Both short and overlong buffers are rejected, so trailing bytes cannot ride along.
   if ( buffer.readableBytes() != BYTES )
    throw new IllegalArgumentException("Display Arm edit length");
   BlockPos pos = buffer.readBlockPos();
   int window = buffer.readInt();
   int face = buffer.readUnsignedByte();
   // Bit 1 is half, bit 2 is input and bit 4 is small; a value of 5 means half and small.
   int flags = buffer.readUnsignedByte();
   boolean half = (flags & 1) != 0;
   boolean input = (flags & 2) != 0;
   // Shorts are sign-extended, so each value lies between -32768 and 32767 before the range check.
   int right = buffer.readShort();
   int height = buffer.readShort();
   int forward = buffer.readShort();
   int yaw = buffer.readShort();
   int pitch = buffer.readShort();
   int roll = buffer.readShort();
   // Face values 2 to 5 are exactly the horizontal directions; flags above 7 would carry unknown
   // bits.
   if ( face < 2 || face > 5 || flags > 7 ||
    !DisplayArmSettings.valid(half, input, right, height, forward,
    yaw, pitch, roll) )
    throw new IllegalArgumentException("Display Arm edit bounds");
   DisplayArmSettings pose = new DisplayArmSettings(half, input,
    right, height, forward, yaw, pitch, roll);
   return new NativeDisplayArmEdit(pos, window,
    Direction.from3DDataValue(face),
    new NativeDisplayArmData(pose, (flags & 4) != 0));
  }

  @Override public void encode( RegistryFriendlyByteBuf buffer,
  NativeDisplayArmEdit value ) {
   DisplayArmSettings pose = value.settings.pose();
   buffer.writeBlockPos(value.pos);
   // Field order and widths must match decode byte for byte, or the length and bounds checks will
   // reject the packet.
   buffer.writeInt(value.window)
    .writeByte(value.facing.get3DDataValue()).writeByte(
     (pose.half ? 1 : 0) | (pose.input ? 2 : 0) |
     (value.settings.small() ? 4 : 0));
   buffer.writeShort(pose.right).writeShort(pose.height)
    .writeShort(pose.forward);
   buffer.writeShort(pose.yaw).writeShort(pose.pitch)
    .writeShort(pose.roll);
  }
 };

 public NativeDisplayArmEdit {
  // This rejects null context, a negative window id and vertical facings for records built
  // anywhere, not just through decode.
  if ( pos == null || window < 0 || facing == null ||
   !facing.getAxis().isHorizontal() || settings == null )
   throw new IllegalArgumentException("Display Arm edit context");
  // Holding an immutable position stops later changes to a mutable caller position from moving the
  // target.
  pos = pos.immutable();
 }

 @Override public Type<NativeDisplayArmEdit> type() {return TYPE;}

 public boolean apply( ServerPlayer player ) {
  NativeScreenMenu menu =
  NativeScreenMenu.editing(player, pos, window);
  // A null menu or tile gives false, as does setDisplayArm refusing the change.
  return menu != null && menu.tile() != null &&
   menu.tile().setDisplayArm(settings, facing);
 }

 static void register( RegisterPayloadHandlersEvent event ) {
  // enqueueWork moves handling onto the main server thread, and a false result from apply is
  // dropped.
  event.registrar("1").playToServer(TYPE, CODEC,
  ( payload, context ) -> context.enqueueWork(() -> {
   if ( context.player() instanceof ServerPlayer player )
    payload.apply(player);
  }));
 }
}
