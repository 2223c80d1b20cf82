/*
 * Runs server-side mining of blocks held in a gear entity's captured payload. Client packets reach
 * dig, which checks the player's current aim through target and then records or renews a
 * per-player Dig. On each server tick, tick adds the block's destroy progress to every live Dig.
 * It drops a Dig that is stale or no longer aimed at, and at 1.0 posts a BreakEvent and hands the
 * harvest to NativeGearJournal. The DIGS map is shared by dig, tick and unload, and a Dig survives
 * only while dig keeps renewing it within 10 game ticks.
 */
package com.evmevel.neoforge.gear;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeGearHarvest {
    private NativeGearHarvest() {
    }

    /**
     * Weak keys let an entry go once nothing else holds its player; dig refuses new entries once
     * the map holds 256.
     */
    private static final Map<ServerPlayer, Dig> DIGS = new WeakHashMap<>();

    /**
     * Finds the payload cell the player aims at, or null. It casts the interaction ray against
     * payload cells, gear mechanisms and vanilla block outlines, and keeps the payload hit only if
     * nothing else is closer. It then runs access and permission checks.
     */
    public static NativeGearPayloadTrace.Hit target(ServerPlayer player) {
        if (player == null
                || !player.isAlive()
                || player.isSpectator()
                || player.blockActionRestricted(
                player.level(), player.blockPosition(), player.gameMode.getGameModeForPlayer()
        )) {
            return null;
        }

        ServerLevel level = player.serverLevel();
        double range = player.blockInteractionRange();
        // Caps the ray at 64 blocks and rejects a non-finite or non-positive reach, so the
        // loaded-area check and the traces never walk an unbounded segment.
        if (!Double.isFinite(range) || range <= 0.0D || range > 64.0D) {
            return null;
        }

        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getViewVector(1.0F).scale(range));
        if (!NativeGearAccess.rayLoaded(level, start, end)) {
            return null;
        }

        NativeGearPayloadTrace.Hit hit = NativeGearPayloadTrace.nearest(
                level, start, end, NativeGearEntity::progress
        );
        // Payloads that are already materialized, or whose gear the player may not open, are not
        // diggable here.
        if (hit == null
                || hit.owner().payload() == null
                || hit.owner().payload().materialized()
                || !NativeGearAccess.menu(player, hit.owner())) {
            return null;
        }

        // Anything strictly closer than the payload hit (with a small tolerance) blocks it
        NativeGearMechanismTrace.Hit mechanism = NativeGearMechanismTrace.nearest(
                level, start, end, NativeGearEntity::progress
        );
        if (mechanism != null && mechanism.distanceSq() + 1.0E-8D < hit.distanceSquared()) {
            return null;
        }

        BlockHitResult vanilla = level.clip(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        ));
        // A real block outline closer than the payload hit blocks it. Both sides are squared
        // distances from the eye, so the same tolerance as the mechanism check applies.
        if (vanilla.getType() != HitResult.Type.MISS
                && start.distanceToSqr(vanilla.getLocation()) + 1.0E-8D < hit.distanceSquared()) {
            return null;
        }

        BlockPos clicked = BlockPos.containing(hit.point());
        NativeGearSnapshot.Cell target = hit.owner().payload().cells().get(hit.cell());
        // Permissions are checked both at the world block under the hit point and at the captured
        // cell's recorded pos. A negative destroy speed marks an unbreakable state.
        if (NativeGearBuilderCapture.builder(target.state)
                || !NativeGearFormation.loaded(level, clicked)
                || !level.mayInteract(player, clicked)
                || !player.mayUseItemAt(clicked, hit.face(), player.getMainHandItem())
                || !level.mayInteract(player, target.pos)
                || !player.mayUseItemAt(target.pos, hit.face(), player.getMainHandItem())
                || target.state.getDestroySpeed(level, target.pos) < 0.0F) {
            return null;
        }
        return hit;
    }

    /**
     * Re-runs the full target trace so that a change of aim, reach or permission ends an ongoing
     * dig.
     */
    static boolean allowed(NativeGearEntity entity, ServerPlayer player, int cell) {
        NativeGearPayloadTrace.Hit hit = target(player);
        return hit != null && hit.owner() == entity && hit.cell() == cell;
    }

    public static boolean dig(ServerPlayer player, NativeGearHarvestPayload payload) {
        // DIGS is a plain WeakHashMap, so it is touched only from the server thread.
        if (!player.getServer().isSameThread()) {
            return false;
        }
        if (payload.abort()) {
            DIGS.remove(player);
            return true;
        }

        NativeGearPayloadTrace.Hit hit = target(player);
        // A packet naming a different gear position or identity, or a busy journal, also discards
        // any dig in progress.
        if (hit == null
                || !payload.root().equals(hit.owner().getBlockPos())
                || !payload.identity().equals(hit.owner().identity())
                || NativeGearJournal.busy(hit.owner())) {
            DIGS.remove(player);
            return false;
        }

        Dig dig = DIGS.get(player);
        // Same gear, payload, cell and tool only refreshes the timestamp and keeps progress. Any
        // difference falls through and a fresh Dig replaces the old one with progress 0.
        if (dig != null
                && dig.root == hit.owner()
                && dig.payload == hit.owner().payload()
                && dig.cell == hit.cell()
                && ItemStack.matches(dig.tool, player.getMainHandItem())) {
            dig.renewed = player.serverLevel().getGameTime();
            return true;
        }
        if (DIGS.size() >= 256) {
            return false;
        }
        DIGS.put(player, new Dig(player, hit));
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!NativeGearBindings.enabled()) {
            return;
        }

        Iterator<Map.Entry<ServerPlayer, Dig>> iterator = DIGS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerPlayer, Dig> entry = iterator.next();
            ServerPlayer player = entry.getKey();
            Dig dig = entry.getValue();
            ServerLevel level = player.serverLevel();
            if (player.getServer() != event.getServer()) {
                continue;
            }
            // More than 10 ticks without a renewing packet means the client stopped digging. A
            // replaced payload, a changed tool, lost aim or a busy journal also end the dig.
            if (level.getGameTime() - dig.renewed > 10L
                    || dig.root.getLevel() != level
                    || dig.root.payload() != dig.payload
                    || !ItemStack.matches(dig.tool, player.getMainHandItem())
                    || !allowed(dig.root, player, dig.cell)
                    || NativeGearJournal.busy(dig.root)) {
                iterator.remove();
                continue;
            }

            NativeGearSnapshot.Cell target = dig.payload.cells().get(dig.cell);
            // Creative gains 1.0 and finishes on the first tick. Otherwise a per-tick gain of 0.25
            // reaches 1.0 after four ticks.
            float gain = player.isCreative()
                    ? 1.0F
                    : target.state.getDestroyProgress(player, level, target.pos);
            if (!Float.isFinite(gain) || gain <= 0.0F) {
                iterator.remove();
                continue;
            }
            dig.progress += gain;
            if (dig.progress < 1.0F) {
                continue;
            }

            // The entry is removed before the event is posted, so a cancelled or failed break
            // leaves no Dig behind and the player must start again.
            iterator.remove();
            BlockEvent.BreakEvent breakEvent = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                    level, target.pos, target.state, player
            ));
            if (breakEvent.isCanceled()) {
                continue;
            }
            // Authorizes the player on the gear, prepares the receipt, then submits it. PENDING
            // shows a waiting status on the gear and REFUSED shows the journal's error on the
            // player's action bar.
            try {
                dig.root.authorize(player);
                NativeGearHarvestReceipt request = NativeGearHarvestReceipt.prepare(
                        dig.root, player, dig.cell
                );
                NativeGearJournal.Status status = NativeGearJournal.harvest(
                        dig.root, player, request
                );
                if (status == NativeGearJournal.Status.PENDING) {
                    dig.root.journalWaiting("Preparing captured block harvest");
                } else if (status == NativeGearJournal.Status.REFUSED) {
                    player.displayClientMessage(Component.literal(NativeGearJournal.error(dig.root)), true);
                }
            } catch (RuntimeException failure) {
                // Falls back to a fixed text when the exception has no message.
                player.displayClientMessage(Component.literal(
                        Objects.toString(failure.getMessage(), "Captured block harvest refused")
                ), true);
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Drops digs whose player or whose gear lives in the unloading level.
        DIGS.entrySet().removeIf(entry -> entry.getKey().level() == event.getLevel()
                || entry.getValue().root.getLevel() == event.getLevel());
    }

    /**
     * One player's dig in progress. The tool is copied so that later changes to the held stack are
     * caught by ItemStack.matches.
     */
    private static final class Dig {
        final NativeGearEntity root;
        final NativeGearPayload payload;
        final int cell;
        final ItemStack tool;
        long renewed;
        float progress;

        Dig(ServerPlayer player, NativeGearPayloadTrace.Hit hit) {
            this.root = hit.owner();
            this.payload = root.payload();
            this.cell = hit.cell();
            this.tool = player.getMainHandItem().copy();
            renewed = player.serverLevel().getGameTime();
        }
    }
}
