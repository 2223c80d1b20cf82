/*
 * Takes over the client's block pick and its use key when the player looks at a gear mechanism.
 * refreshPick casts the view ray against mechanisms drawn at their current visual pose, yields to
 * carried payloads and to nearer ordinary targets, and then writes its own block hit into the
 * client so vanilla targeting follows the mechanism. When a foot part is held against a deployed
 * footed assembly, the written address is moved to one of that assembly's foot cells. The input
 * handler calls refreshPick at full partial tick and either leaves the use to vanilla, for placing
 * feet, or cancels it and sends a use request to the server.
 */
package com.evmevel.neoforge.gear.client;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearItem;
import com.evmevel.neoforge.gear.NativeGearMechanismTrace;
import com.evmevel.neoforge.gear.NativeGearMechanismUsePayload;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.gear.NativeGearPayloadTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeGearMechanismSelection {
    /**
     * Returns the mechanism hit, or null when there is nothing to pick or something else takes
     * priority; the client's hit result is changed only when a hit is returned.
     */
    public static NativeGearMechanismTrace.Hit refreshPick(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!NativeGearBindings.enabled()
                || mc.level == null
                || mc.player == null
                || mc.gameMode == null
                || mc.player.isSpectator()
                || mc.getCameraEntity() != mc.player) {
            return null;
        }
        // Rejects a missing, non-positive or oversized reach before it scales the view vector into
        // the ray end point.
        double reach = mc.player.blockInteractionRange();
        if (!Double.isFinite(reach) || reach <= 0.0D || reach > 64.0D) {
            return null;
        }
        Vec3 start = mc.player.getEyePosition(partial);
        Vec3 end = start.add(mc.player.getViewVector(partial).scale(reach));
        NativeGearMechanismTrace.Hit hit = NativeGearMechanismTrace.nearest(
                mc.level, start, end, NativeGearVisualClock::pose);
        if (hit == null) {
            return null;
        }
        // A carried payload in front of the mechanism takes the pick.
        NativeGearPayloadTrace.Hit payload = NativeGearPayloadTrace.nearest(
                mc.level, start, end, NativeGearVisualClock::pose);
        // Ties within 1e-8 go to the payload, so the mechanism keeps the pick only when it is
        // strictly nearer.
        if (payload != null && payload.distanceSquared() <= hit.distanceSq() + 1.0E-8D) {
            return null;
        }
        // A vanilla target wins only when nearer by more than 1e-8; otherwise the mechanism
        // replaces it.
        if (mc.hitResult != null
                && mc.hitResult.getType() != HitResult.Type.MISS
                && start.distanceToSqr(mc.hitResult.getLocation()) + 1.0E-8D < hit.distanceSq()) {
            return null;
        }
        BlockPos address = hit.source();
        // Holding a foot part aims at the foot cell of a fully deployed assembly.
        if (mc.player.getMainHandItem().getItem() instanceof NativeGearItem item
                && ((NativeGearBlock) item.getBlock()).definition().foot()
                && hit.owner().progress() == 1.0D
                && hit.owner().assembly() != null
                && hit.owner().assembly().kind() != GearTopology.FootKind.NONE) {
            // Nudges the hit point 0.0001 against the face normal so BlockPos.containing lands in
            // the cell that was hit rather than the neighbour across the face.
            Vec3 inside = hit.worldPoint()
                    .subtract(Vec3.atLowerCornerOf(hit.worldFace().getNormal()).scale(0.0001D));
            BlockPos cell = BlockPos.containing(inside);
            NativeGearEntity member = NativeGearFormation.at(mc.level, cell);
            if (member != null
                    && member.definition().foot()
                    && member.controllerEntity() == hit.owner()) {
                address = cell;
            } else {
                // When the hit cell is not one of this owner's feet, falls back to the owner's
                // foot cell whose centre is nearest the hit point; strict < keeps the first of
                // equal distances, and if no foot entity is found the address stays at
                // hit.source().
                double nearest = Double.POSITIVE_INFINITY;
                for (GearTopology.Cell foot : hit.owner().assembly().feet()) {
                    BlockPos source = hit.owner().getBlockPos().offset(
                            NativeGearOrientation.vector(hit.owner().mount(),
                                    new BlockPos(foot.x, foot.y, foot.z)));
                    NativeGearEntity candidate =
                            NativeGearFormation.at(mc.level, source);
                    if (candidate != null && candidate.definition().foot()) {
                        double distance = Vec3.atCenterOf(source).distanceToSqr(hit.worldPoint());
                        if (distance < nearest) {
                            nearest = distance;
                            address = source;
                        }
                    }
                }
            }
        }
        // The false flag marks the hit as not inside a block; clearing the entity pick keeps
        // vanilla from acting on an entity instead.
        mc.hitResult = new BlockHitResult(hit.worldPoint(), hit.worldFace(), address, false);
        mc.crosshairPickEntity = null;
        return hit;
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        // Only main-hand use presses are handled; attacks and off-hand use pass through.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        boolean configure = mc.player.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get());
        boolean foot = mc.player.getMainHandItem().getItem() instanceof NativeGearItem item
                && ((NativeGearBlock) item.getBlock()).definition().foot();
        // Acts only with the configurizer, a foot part or an empty hand; any other item keeps its
        // normal use.
        if (!configure && !foot && !mc.player.getMainHandItem().isEmpty()) {
            return;
        }
        NativeGearMechanismTrace.Hit hit = refreshPick(1.0F);
        if (hit == null) {
            return;
        }
        // A foot part on a fully deployed footed assembly is left to vanilla, which then uses the
        // foot cell address written by refreshPick.
        if (foot
                && hit.owner().assembly() != null
                && hit.owner().assembly().kind() != GearTopology.FootKind.NONE
                && hit.owner().progress() == 1.0D) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(true);
        // Mode 2 is a foot part, checked first, 1 is the configurizer and 0 an empty hand.
        PacketDistributor.sendToServer(new NativeGearMechanismUsePayload(
                hit.owner().getBlockPos(), hit.owner().identity(), foot ? 2 : (configure ? 1 : 0)));
    }

    private NativeGearMechanismSelection() {}
}
