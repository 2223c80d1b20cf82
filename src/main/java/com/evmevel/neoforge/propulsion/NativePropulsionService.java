/*
 * Keeps a per-level queue of changed engine block entities and turns it into published visuals.
 * Callers queue an owner directly, by position, on retirement or on a channel change, and then
 * either flush or leave the queue to the post-tick handler. A flush widens each queued owner to
 * every same-block engine within its definition's connection radius and stages a new visual for
 * each. It then works out which connected square each joining engine belongs to, publishes every
 * staged visual and notifies the owners whose visual changed. Level load and unload events open
 * and close each level for all of this.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.propulsion.PropulsionEmission;
import com.evmevel.render.ConnectedSquare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativePropulsionService {
    /**
     * Owners waiting for the next flush, keyed by level identity. Each inner set compares by
     * identity, so queuing the same owner twice keeps one entry. A level's entry is created on its
     * first queue and is removed whole by flush or unload.
     */
    private static final Map<Level, Set<NativePropulsionEntity>> PENDING =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Levels that have been unloaded. The weak keys let a dropped level be collected, and a later
     * load event removes the level again.
     */
    private static final java.util.Set<Level> CLOSED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Levels whose flush is in progress. This guards against entering flush again for the same
     * level from code that runs during publication or notification.
     */
    private static final java.util.Set<Level> APPLYING = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    private NativePropulsionService() {
    }

    /**
     * A level accepts queue and flush calls when it is non-null and not marked unloaded. A server
     * level also needs its redstone channels to be open, while a client level only needs the first
     * two checks.
     */
    private static boolean open(Level world) {
        return world != null && !CLOSED.contains(world) &&
                (!(world instanceof ServerLevel server) ||
                        NativeRedstoneChannels.open(server));
    }

    /**
     * True only when the position is inside build height and its chunk is already loaded;
     * getChunkNow does not load a chunk, so none of these checks forces chunk loading. Chunk
     * coordinates are block coordinates shifted right by 4, so x = 37 falls in chunk 2.
     */
    static boolean loaded(Level world, BlockPos p) {
        return world != null && !world.isOutsideBuildHeight(p) &&
                world.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) != null;
    }

    /**
     * An owner is installed when its level is open, its chunk is loaded, it is still the block
     * entity registered at its position and the block there is a propulsion block. A stale owner
     * left behind after a replacement fails the identity check.
     */
    public static boolean installed(NativePropulsionEntity owner) {
        Level world = owner.getLevel();
        return open(world) && loaded(world, owner.getBlockPos()) &&
                world.getBlockEntity(owner.getBlockPos()) == owner &&
                world.getBlockState(owner.getBlockPos()).getBlock() instanceof
                        NativePropulsionBlock;
    }

    public static boolean hasPending(Level world) {
        return PENDING.containsKey(world);
    }

    public static void queue(NativePropulsionEntity owner) {
        Level world = owner.getLevel();
        if (open(world)) {
            PENDING.computeIfAbsent(world, k -> Collections.newSetFromMap(
                    new IdentityHashMap<>())).add(owner);
        }
    }

    public static void queue(Level world, BlockPos pos) {
        if (open(world) && loaded(world, pos) &&
                world.getBlockEntity(pos) instanceof NativePropulsionEntity owner) {
            queue(owner);
        }
    }

    /**
     * While a shape switch is rewriting this cell, the retirement is ignored, so the briefly
     * detached owner is neither queued nor stripped of its light. Otherwise the owner is queued so
     * that its former group is regrouped on the next flush.
     */
    static void retire(NativePropulsionEntity owner) {
        if (NativePropulsionShape.mutating(owner.getLevel(), owner.getBlockPos())) {
            return;
        }
        queue(owner);
        if (owner.getLevel() instanceof ServerLevel world && open(world) &&
                loaded(world, owner.getBlockPos())) {
            /*
             * Drop the auxiliary block light source kept for the retired position.
             */
            AuxiliaryLightManager light = world.getAuxLightManager(owner.getBlockPos());
            if (light != null) {
                light.removeLightAt(owner.getBlockPos());
            }
        }
    }

    /**
     * Collects the owner's whole connected square from its current visual. The part's x and y give
     * the owner's place inside the square, so each cell lies (x - part.x) steps along the face's
     * right axis and (y - part.y) steps along its up axis. For a 2-wide part with the owner at x =
     * 1, y = 0, the right offsets are -1 and 0 and the up offsets are 0 and 1, giving four cells.
     * The x loop is the outer loop.
     */
    public static List<NativePropulsionEntity> members(NativePropulsionEntity owner) {
        if (!installed(owner) || !owner.available()) {
            return List.of();
        }
        NativePropulsionEntity.Visual visual = owner.visual();
        NativePropulsionEntity.Part part = visual.part();
        int face = visual.facing().get3DDataValue();
        int right = PropulsionEmission.right(face);
        int up = PropulsionEmission.up(face);
        ArrayList<NativePropulsionEntity> result = new ArrayList<>();
        for (int x = 0; x < part.size(); x++) {
            for (int y = 0; y < part.size(); y++) {
                BlockPos pos = owner.getBlockPos().offset(
                        PropulsionEmission.dx(right) * (x - part.x()) +
                                PropulsionEmission.dx(up) * (y - part.y()),
                        PropulsionEmission.dy(right) * (x - part.x()) +
                                PropulsionEmission.dy(up) * (y - part.y()),
                        PropulsionEmission.dz(right) * (x - part.x()) +
                                PropulsionEmission.dz(up) * (y - part.y()));
                // The result is all or nothing: one unloaded, foreign or unavailable cell empties
                // the whole list.
                if (!loaded(owner.getLevel(), pos) ||
                        !(owner.getLevel().getBlockEntity(pos) instanceof
                                NativePropulsionEntity peer) || !peer.available()) {
                    return List.of();
                }
                result.add(peer);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Refreshes first so that the group read by members is current. An empty group reports false.
     * A group in which any member has a first channel above zero reports true and leaves the mode
     * unchanged.
     */
    static boolean manual(NativePropulsionEntity owner) {
        refresh(owner);
        List<NativePropulsionEntity> peers = members(owner);
        if (peers.isEmpty()) {
            return false;
        }
        for (NativePropulsionEntity peer : peers) {
            if (peer.settings().channels().first() > 0) {
                return true;
            }
        }
        // Cycles the first member's manual mode through 0, 1, 2 and back to 0, and writes that
        // value to every member so the group stays in step; mode 2 becomes (2 + 1) % 3 = 0.
        int mode = (peers.getFirst().settings().data().manualMode() + 1) % 3;
        for (NativePropulsionEntity peer : peers) {
            peer.manualMode(mode);
        }
        /*
         * Queue the whole group and publish it in a single flush.
         */
        for (NativePropulsionEntity peer : peers) {
            queue(peer);
        }
        flush(owner.getLevel());
        return true;
    }

    static void changedChannel(NativePropulsionEntity owner) {
        queue(owner);
        // While a signal batch is running, the flush waits until that batch's signals are applied;
        // otherwise it runs at once.
        if (NativeSignalUpdateBatch.isActive()) {
            NativeSignalUpdateBatch.afterSignals(owner, () -> flush(owner.getLevel()));
        } else {
            flush(owner.getLevel());
        }
    }

    public static void refresh(NativePropulsionEntity owner) {
        queue(owner);
        flush(owner.getLevel());
    }

    /**
     * Works like refresh but skips the physics step: redstone channels are not flushed, and owners
     * are staged with stageCurrent instead of stage.
     */
    public static void refreshProjection(NativePropulsionEntity owner) {
        queue(owner);
        flush(owner.getLevel(), false);
    }

    public static void flush(Level world) {
        flush(world, true);
    }

    private static void flush(Level world, boolean physics) {
        // Returns at once when the level is closed or when a flush for it is already running.
        // Anything queued in that case stays pending for a later flush or the next tick.
        if (!open(world) || !APPLYING.add(world)) {
            return;
        }
        try {
            if (physics && world instanceof ServerLevel server) {
                NativeRedstoneChannels.flush(server);
            }
            // Taking the whole set out of the map means that owners queued during this pass land
            // in a fresh set and are handled by a later flush.
            Set<NativePropulsionEntity> seeds = PENDING.remove(world);
            if (seeds == null) {
                return;
            }
            /*
             * Expand every changed owner by its definition's maximum square and
             * rebuild any joined shape it touches.
             */
            Set<NativePropulsionEntity> owners = new LinkedHashSet<>();
            // Seeds whose block is no longer a propulsion block are skipped. For each remaining
            // seed, the scan covers a square of side 2 * max + 1 in the plane of the seed's
            // facing, which is 25 cells for max = 2. It keeps loaded cells of the same block whose
            // entity is not removed.
            for (NativePropulsionEntity seed : seeds) {
                BlockState state = seed.getBlockState();
                if (!(state.getBlock() instanceof NativePropulsionBlock block)) {
                    continue;
                }
                int max = block.definition().maxConnected;
                int face = state.getValue(NativePropulsionBlock.FACING).get3DDataValue();
                int right = PropulsionEmission.right(face);
                int up = PropulsionEmission.up(face);
                for (int x = -max; x <= max; x++) {
                    for (int y = -max; y <= max; y++) {
                        BlockPos pos = seed.getBlockPos().offset(
                                PropulsionEmission.dx(right) * x +
                                        PropulsionEmission.dx(up) * y,
                                PropulsionEmission.dy(right) * x +
                                        PropulsionEmission.dy(up) * y,
                                PropulsionEmission.dz(right) * x +
                                        PropulsionEmission.dz(up) * y);
                        if (loaded(world, pos) &&
                                world.getBlockState(pos).getBlock() == block &&
                                world.getBlockEntity(pos) instanceof
                                        NativePropulsionEntity owner &&
                                !owner.isRemoved()) {
                            owners.add(owner);
                        }
                    }
                }
            }
            // Only installed owners are staged. before holds each owner's visual as it was, and
            // staged holds the new one. The partition pass below reads staged values for peers in
            // this pass and falls back to the current visual for any other peer.
            Map<NativePropulsionEntity, NativePropulsionEntity.Visual> before =
                    new IdentityHashMap<>();
            Map<NativePropulsionEntity, NativePropulsionEntity.Visual> staged =
                    new IdentityHashMap<>();
            for (NativePropulsionEntity owner : owners) {
                if (installed(owner)) {
                    before.put(owner, owner.visual());
                    staged.put(owner, physics ? owner.stage() : owner.stageCurrent());
                }
            }
            for (NativePropulsionEntity owner : before.keySet()) {
                NativePropulsionEntity.Visual visual = staged.get(owner);
                int max = visual.definition().maxConnected;
                // Engines that cannot connect, or that have joining turned off, keep their staged
                // visual unchanged.
                if (max == 0 || !visual.join()) {
                    continue;
                }
                int face = visual.facing().get3DDataValue();
                int right = PropulsionEmission.right(face);
                int up = PropulsionEmission.up(face);
                boolean[] cold = {false};
                // Encodes the power state as 0 for unpowered, 1 for powered but not selected and 2
                // for powered and selected. Only neighbours with the same code, the same facing
                // and joining enabled can share a square.
                int mode = !visual.powered() ? 0 :
                        visual.selected() ? 2 : 1;
                // The predicate tests the cell at square offsets (sx, sy) from this owner along
                // the right and up axes.
                ConnectedSquare.Part part = ConnectedSquare.findPartitioned(max, (sx, sy) -> {
                    BlockPos cell = owner.getBlockPos().offset(
                            PropulsionEmission.dx(right) * sx + PropulsionEmission.dx(up) * sy,
                            PropulsionEmission.dy(right) * sx + PropulsionEmission.dy(up) * sy,
                            PropulsionEmission.dz(right) * sx + PropulsionEmission.dz(up) * sy);
                    if (!loaded(world, cell)) {
                        // Records that a cell was unloaded, so the whole result can be discarded
                        // below.
                        cold[0] = true;
                        return false;
                    }
                    if (world.getBlockState(cell).getBlock() != owner.getBlockState()
                            .getBlock()) {
                        return false;
                    }
                    BlockEntity candidate = world.getBlockEntity(cell);
                    if (!(candidate instanceof NativePropulsionEntity peer) ||
                            !peer.available()) {
                        return false;
                    }
                    NativePropulsionEntity.Visual peerVisual =
                            staged.getOrDefault(peer, peer.visual());
                    return peerVisual.join() &&
                            peerVisual.facing() == visual.facing() &&
                            (peerVisual.powered() ? peerVisual.selected() ? 2 : 1 : 0) == mode;
                });
                // If any tested cell was unloaded, the owner is shown as a single block rather
                // than as part of a square that could not be fully checked.
                if (cold[0]) {
                    part = ConnectedSquare.Part.SINGLE;
                }
                NativePropulsionEntity.Part partValue = part.isSingle() ?
                        NativePropulsionEntity.Part.SINGLE :
                        new NativePropulsionEntity.Part(part.size, part.x, part.y);
                // Rebuilds the staged visual with only the part replaced; every other field is
                // copied from the staged visual.
                staged.put(owner, new NativePropulsionEntity.Visual(visual.definition(),
                        visual.facing(), visual.powered(), visual.brightness(),
                        visual.sideTexture(), visual.particleLevel(), visual.selected(),
                        visual.join(), partValue, visual.inert()));
            }
            // Every staged visual is published before any notification is sent, so notifications
            // run only after each owner in the pass holds its new visual.
            for (Map.Entry<NativePropulsionEntity, NativePropulsionEntity.Visual> entry :
                    staged.entrySet()) {
                entry.getKey().publish(entry.getValue());
            }
            for (Map.Entry<NativePropulsionEntity, NativePropulsionEntity.Visual> entry :
                    before.entrySet()) {
                /*
                 * Notify when a notification is still pending or the published
                 * visual differs from the one seen before this pass.
                 */
                if ((entry.getKey().needsNotification() ||
                        !entry.getValue().equals(entry.getKey().visual())) &&
                        installed(entry.getKey())) {
                    entry.getKey().notifyPublication();
                }
            }
        } finally {
            APPLYING.remove(world);
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Drains any queue left for this level at the end of each level tick.
        if (PENDING.containsKey(event.getLevel())) {
            flush(event.getLevel());
        }
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof Level world) {
            CLOSED.remove(world);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level world) {
            CLOSED.add(world);
            PENDING.remove(world);
            APPLYING.remove(world);
        }
    }
}
