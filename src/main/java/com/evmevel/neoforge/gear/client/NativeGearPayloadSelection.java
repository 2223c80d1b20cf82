/*
 * Picks payload blocks along the player's look ray and reports held attacks on them. refreshPick
 * traces payloads and mechanisms. When the payload is the nearest target, it replaces the game's
 * hit result with a block hit on the payload owner. The input handler cancels the standard attack
 * for such hits. The tick handler sends harvest packets while attack is held and sends a closing
 * packet with the flag set to true once the hit is lost.
 */
package com.evmevel.neoforge.gear.client;

import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearHarvestPayload;
import com.evmevel.neoforge.gear.NativeGearMechanismTrace;
import com.evmevel.neoforge.gear.NativeGearPayloadTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Picks payload blocks under the crosshair and reports held attacks on them to the server. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeGearPayloadSelection {
    /**
     * Last harvest packet sent; null while no harvest is in progress.
     */
    private static NativeGearHarvestPayload sent;
    /**
     * Ticks skipped since the last send of an unchanged packet.
     */
    private static int renewal;

    public static NativeGearPayloadTrace.Hit refreshPick(float partial) {
        var minecraft = Minecraft.getInstance();
        // No pick when bindings are off, the world or player is missing, the player is a
        // spectator, or the camera follows another entity.
        if (!NativeGearBindings.enabled() || minecraft.level == null || minecraft.player == null
                || minecraft.gameMode == null || minecraft.player.isSpectator()
                || minecraft.getCameraEntity() != minecraft.player) return null;
        double reach = minecraft.player.blockInteractionRange();
        // Rejects NaN, infinite, non-positive or above-64 reach.
        if (!Double.isFinite(reach) || reach <= 0.0 || reach > 64.0) return null;
        Vec3 start = minecraft.player.getEyePosition(partial);
        Vec3 end = start.add(minecraft.player.getViewVector(partial).scale(reach));
        var payload = NativeGearPayloadTrace.nearest(minecraft.level, start, end,
                NativeGearVisualClock::pose);
        if (payload == null) return null;
        var mechanism = NativeGearMechanismTrace.nearest(minecraft.level, start, end,
                NativeGearVisualClock::pose);
        // Tolerance makes near-ties favour the payload.
        double epsilon = 1.0e-8;
        // A mechanism or regular target takes priority when it is nearer than the payload hit.
        if (mechanism != null && mechanism.distanceSq() + epsilon < payload.distanceSquared()) return null;
        // Compares the squared eye distance to the standard hit's location.
        if (minecraft.hitResult != null && minecraft.hitResult.getType() != HitResult.Type.MISS
                && start.distanceToSqr(minecraft.hitResult.getLocation()) + epsilon
                < payload.distanceSquared()) return null;
        // Points the game's block target at the payload owner's position and clears any entity
        // pick.
        minecraft.hitResult = new BlockHitResult(payload.point(), payload.face(),
                payload.owner().getBlockPos(), false);
        minecraft.crosshairPickEntity = null;
        return payload;
    }

    // Whether a held attack currently targets a payload block.
    public static boolean attacking(boolean held) { return held && refreshPick(1.0F) != null; }

    @SubscribeEvent public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        // Claims the attack for a payload hit and still swings the hand.
        if (event.isAttack() && refreshPick(1.0F) != null) { event.setCanceled(true); event.setSwingHand(true); }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        // No hit while there is no player, a screen is open, or attack is not held.
        var hit = minecraft.player == null || minecraft.screen != null
                || !minecraft.options.keyAttack.isDown() ? null : refreshPick(1.0F);
        if (hit == null) {
            // Tells the server to stop harvesting the last target.
            if (sent != null && minecraft.getConnection() != null)
                PacketDistributor.sendToServer(new NativeGearHarvestPayload(
                        sent.root(), sent.identity(), true));
            sent = null; renewal = 0; return;
        }
        var packet = new NativeGearHarvestPayload(hit.owner().getBlockPos(),
                hit.owner().identity(), false);
        // renewal values 0–3 return early, so an unchanged target is resent every fifth tick; a
        // new target is sent at once.
        if (packet.equals(sent) && renewal++ < 4) return;
        PacketDistributor.sendToServer(packet);
        sent = packet; renewal = 0;
    }

    private NativeGearPayloadSelection() {}
}
