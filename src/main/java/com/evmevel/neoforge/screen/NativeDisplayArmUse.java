/*
 * Client-to-server payload naming the block position of a display arm the player wants to use. The
 * server does not trust the client's aim: it casts its own ray from the player's eye along the
 * view vector. It acts only when that ray hits the same arm and both permission checks pass. The
 * use then runs as a main-hand block interaction at the server's own hit.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.door.NativeDoorTargets;
import com.evmevel.neoforge.world.NativeBlockUse;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeDisplayArmUse( BlockPos root )
 implements CustomPacketPayload {
 private static final Type<NativeDisplayArmUse> TYPE =
 new Type<>( ResourceLocation.parse(
  "evmevel:display_arm_use" ) );
 private static final StreamCodec<RegistryFriendlyByteBuf, NativeDisplayArmUse>
 CODEC = new StreamCodec<>() {
  @Override public NativeDisplayArmUse decode(
  RegistryFriendlyByteBuf buffer ) {
   // A block position is written as one 8-byte long, so any other length is rejected.
   if ( buffer.readableBytes() != 8 )
    throw new IllegalArgumentException("Display Arm use length");
   return new NativeDisplayArmUse(buffer.readBlockPos());
  }

  @Override public void encode( RegistryFriendlyByteBuf buffer,
  NativeDisplayArmUse value ) {buffer.writeBlockPos(value.root);}
 };

 @Override public Type<NativeDisplayArmUse> type() {return TYPE;}

 public boolean apply( ServerPlayer player ) {
  ServerLevel level = player.serverLevel();
  // Only the server thread may proceed, which the enqueued handler provides. The range must be
  // above 0 and at most 64, since it sets the ray length below.
  if ( !player.getServer().isSameThread() ||
   !(player.blockInteractionRange() > 0.0 &&
   player.blockInteractionRange() <= 64.0) )
   return false;
  // This checks access and that the root still holds an active arm before any ray is cast.
  if ( !NativeConfigurationAccess.canEditDialog(
  player, level, root) ||
  !(level.getBlockEntity(root) instanceof
  NativeScreenEntity owner) ||
  !owner.displayArm() || owner.inert() ) return false;
  Vec3 start = player.getEyePosition();
  NativeDoorTargets.Target target =
  NativeDoorTargets.pick(level, player, start, start.add(
   player.getViewVector(1.0F).scale(
    player.blockInteractionRange())));
  // The root must match the server's own hit, so a client cannot use an arm it is not looking at.
  // A second, face-specific permission check then uses the hit face.
  return target != null && root.equals(target.root()) &&
   NativeConfigurationAccess.canEditDialog(
   player, level, root, target.hit().getDirection()) &&
   NativeBlockUse.apply(player, InteractionHand.MAIN_HAND,
   target.hit()).consumesAction();
 }

 static void register( RegisterPayloadHandlersEvent event ) {
  event.registrar("1").playToServer(TYPE, CODEC,
  ( payload, context ) -> context.enqueueWork(() -> {
   if ( context.player() instanceof ServerPlayer player )
    payload.apply(player);
  }));
 }
}
