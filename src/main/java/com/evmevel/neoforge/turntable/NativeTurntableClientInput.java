/*
 * Catches the client's main-hand use key, casts a ray along the player's look to find the nearest
 * turntable target, and claims the click when that target is supported. A claimed click cancels
 * the normal use, swings the hand, sends the player's current rotation, and then sends a Use
 * payload naming the owner, its interaction id, the hit cell's source and the hit angle.
 */
package com.evmevel.neoforge.turntable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
final class NativeTurntableClientInput {
    private NativeTurntableClientInput() {}

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer actor = mc.player;
        // Only a non-spectating local player who is also the camera entity can trigger this, so a
        // click while viewing through another entity is left alone.
        if (actor == null || mc.level == null
                || mc.getCameraEntity() != actor
                || actor.isSpectator()) {
            return;
        }
        Vec3 start = actor.getEyePosition();
        double reach = actor.blockInteractionRange();
        // A reach outside (0, 64] ends here, which keeps the ray a bounded length.
        if (reach <= 0.0 || reach > 64.0) {
            return;
        }
        Vec3 end = start.add(Vec3.directionFromRotation(actor.getXRot(), actor.getYRot()).scale(reach));
        NativeTurntableTargets.Hit hit = NativeTurntableTargets.nearest(
                actor, start, end, null, 0.0F, mc.hitResult);
        if (hit == null || !NativeTurntableInteraction.supported(actor, hit)) {
            return;
        }
        // Cancelling stops the normal use handling for this click, so only the turntable
        // interaction runs.
        event.setCanceled(true);
        event.setSwingHand(true);
        // The rotation packet goes out before the Use payload, so the server has the same yaw and
        // pitch that this ray used when the payload arrives.
        actor.connection.send(new ServerboundMovePlayerPacket.Rot(
                actor.getYRot(), actor.getXRot(), actor.onGround()));
        PacketDistributor.sendToServer(new NativeTurntableInteraction.Use(
                hit.owner().getBlockPos(), hit.owner().interactionId(),
                hit.cell().source(), hit.angle()));
    }
}
