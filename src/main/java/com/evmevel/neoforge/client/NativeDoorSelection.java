/*
 * Client-side handler that puts a door target from NativeDoorTargets in place of the vanilla
 * crosshair pick, and turns use-key presses on that target into server payloads. update casts a
 * ray from the eye along the view vector for the player's block reach. It gives way to a nearer
 * entity hit, and otherwise overwrites Minecraft.hitResult and clears crosshairPickEntity. input
 * refreshes that pick and then sends the target to one handler: segmented door, trapdoor, canopy,
 * display arm or plain door. Each branch that sends a payload cancels the vanilla event first, and
 * each early return leaves it to vanilla.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.canopy.CanopyUsePayload;
import com.evmevel.neoforge.canopy.NativeCanopyLifecycle;
import com.evmevel.neoforge.door.DoorUsePayload;
import com.evmevel.neoforge.door.NativeDoorTargets;
import com.evmevel.neoforge.screen.NativeAlignifierItem;
import com.evmevel.neoforge.screen.NativeDisplayArmBlock;
import com.evmevel.neoforge.screen.NativeDisplayArmUse;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedTargets;
import com.evmevel.neoforge.segmented.SegmentedUsePayload;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.neoforge.trapdoor.TrapdoorUsePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeDoorSelection {
    private NativeDoorSelection() {
    }

    /**
     * The returned target is discarded; this is called only for update's side effect on
     * Minecraft.hitResult.
     */
    public static void refreshPick(float partialTick) {
        update(partialTick);
    }

    public static NativeDoorTargets.Target update(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Every bail-out returns null before hitResult is touched, so the vanilla pick stays as it
        // was.
        if (minecraft.level == null || minecraft.player == null
                || minecraft.gameMode == null || minecraft.player.isSpectator()
                || minecraft.getCameraEntity() != minecraft.player) {
            return null;
        }
        double range = minecraft.player.blockInteractionRange();
        // Reach must be finite and in (0, 64]. With a reach of 4.5, the ray ends 4.5 blocks along
        // the view vector from the eye.
        if (!Double.isFinite(range) || range <= 0.0 || range > 64.0) {
            return null;
        }
        Vec3 eye = minecraft.player.getEyePosition(partialTick);
        Vec3 end = eye.add(minecraft.player.getViewVector(partialTick).scale(range));
        NativeDoorTargets.Target target = NativeDoorTargets.pick(minecraft.level, minecraft.player, eye, end);
        if (target == null) {
            return null;
        }
        // An entity in front of the door keeps the vanilla pick.
        if (minecraft.hitResult instanceof EntityHitResult entity
                && eye.distanceToSqr(entity.getLocation())
                < eye.distanceToSqr(target.hit().getLocation())) {
            return null;
        }
        // Vanilla outline and use code now see the door's block hit, and clearing
        // crosshairPickEntity keeps any entity from being attacked or used this frame.
        minecraft.hitResult = target.hit();
        minecraft.crosshairPickEntity = null;
        return target;
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        // Picking again at the moment of the key press makes dispatch act on exactly what
        // hitResult holds. A partial tick of 1.0 uses the end-of-tick eye position.
        NativeDoorTargets.Target target = update(1.0F);
        // Attack and pick-block presses return here, but update has already rewritten hitResult
        // for them.
        if (target == null || !event.isUseItem()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        NativeSegmentedDoorEntity segment = NativeSegmentedTargets.loaded(minecraft.level,
                target.hit().getBlockPos());
        // Checks run in this order: segmented, trapdoor, canopy, display arm, then plain door. A
        // position that matches more than one goes to the first. Segments accept only main-hand
        // use without a held BlockItem, so placing blocks against them stays vanilla.
        if (segment != null) {
            if (event.getHand() != InteractionHand.MAIN_HAND
                    || minecraft.player.getMainHandItem().getItem() instanceof BlockItem) {
                return;
            }
            NativeSegmentedDoorEntity root = segment.root();
            com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity.Publication publication = root.publication();
            // With no publication on the root, nothing is sent and the event is not cancelled.
            if (publication == null) {
                return;
            }
            event.setCanceled(true);
            // The payload pairs the clicked segment's position and exact hit point with the root's
            // motion identity, sequence and pose, as this client currently sees them.
            PacketDistributor.sendToServer(new SegmentedUsePayload(segment.getBlockPos(),
                    target.hit().getLocation(), publication.motion().identity(),
                    root.sequence(), NativeSegmentedTargets.pose(root)));
            return;
        }
        if (NativeTrapdoorEntity.at(minecraft.level, target.hit().getBlockPos()) != null) {
            event.setCanceled(true);
            // Trapdoor and canopy payloads carry target.root() and accept either hand.
            PacketDistributor.sendToServer(new TrapdoorUsePayload(target.root(), event.getHand()));
            return;
        }
        if (NativeCanopyLifecycle.at(minecraft.level, target.hit().getBlockPos()) != null) {
            event.setCanceled(true);
            PacketDistributor.sendToServer(new CanopyUsePayload(target.root(), event.getHand()));
            return;
        }
        if (minecraft.level.getBlockState(target.root()).getBlock()
                instanceof NativeDisplayArmBlock) {
            // Off-hand presses on a display arm are not cancelled, so vanilla handles them.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            event.setCanceled(true);
            // With an alignifier in hand, the item's own use runs through gameMode. The event
            // stays cancelled so the default use does not also fire.
            if (minecraft.player.getMainHandItem().getItem() instanceof NativeAlignifierItem) {
                minecraft.gameMode.useItem(minecraft.player, event.getHand());
            } else {
                PacketDistributor.sendToServer(new NativeDisplayArmUse(target.root()));
            }
            return;
        }
        // Any other target counts as a plain door and is sent with the hand that pressed.
        event.setCanceled(true);
        PacketDistributor.sendToServer(new DoorUsePayload(target.root(), event.getHand()));
    }
}
