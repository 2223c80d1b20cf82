/*
 * Holds builder item drops in escrow as frozen ItemEntities at the centre of a block, tagged with
 * a cell transaction header, until NativeBuilderTransactions reports the escrow released. ready,
 * install, matches, rollback and checkpoint each find or create a per-level, per-operation State.
 * That State's NativeEntityCheckpoint checks the header's reservation and validates saved chunk
 * records against the expected drops, and released discards it. Entity events keep marked items
 * frozen: joining re-marks items that carry KEY, and ticking and pickup are blocked while an item
 * is held. Unloading a level drops that level's checkpoints.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.neoforge.transfer.NativeCellTransactions;
import com.evmevel.neoforge.transfer.NativeEntityCheckpoint;
import com.evmevel.neoforge.transfer.NativeMatterMigration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeBuilderDrops {
    /**
     * Rejects empty or over-stacked items. The stack is copied on the way in and on every read, so
     * callers cannot mutate the held stack.
     */
    record Drop(UUID id, ItemStack item) {
        Drop { if (item.isEmpty() || item.getCount() > item.getMaxStackSize()) throw new IllegalArgumentException("Builder drop"); item = item.copy(); }
        public ItemStack item() { return item.copy(); }
    }

    /**
     * Persistent-data key that holds the marker compound; its presence marks an item entity as
     * escrowed.
     */
    static final String KEY = "EvmeVelBuilderEscrow";
    private static final class State {
        /**
         * rollback records whether this checkpoint expects the drops absent (true) or present
         * (false) in saved chunk data.
         */
        final boolean rollback; final NativeEntityCheckpoint checkpoint;
        State(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos,
              List<Drop> drops, boolean rollback) {
            this.rollback = rollback;
            // Watches the single chunk that contains pos. The guard throws if the header no longer
            // holds the reservation on its root, and each saved chunk record goes through
            // validateRecord.
            checkpoint = new NativeEntityCheckpoint(level, List.of(new ChunkPos(pos)), () -> {
                if (!NativeCellTransactions.reservedBy(level, header, header.root()))
                    throw new IllegalStateException("Builder drop lease lost");
            }, 1, (chunk, record) ->
                    validateRecord(level, header, pos, drops, rollback, record));
        }
    }

    // In-flight drop checkpoints per level, keyed by operation; released explicitly or on level unload.
    private static final Map<ServerLevel, Map<UUID, State>> CHECKPOINTS = new IdentityHashMap<>();
    // Item entities held in builder escrow; weak so removed entities are not retained.
    private static final Set<ItemEntity> MARKED = Collections.newSetFromMap(new WeakHashMap<>());

    private static State state(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos,
                               List<Drop> drops, boolean rollback) {
        Map<UUID, State> map = CHECKPOINTS.computeIfAbsent(level, ignored -> new HashMap<>());
        State current = map.get(header.operation());
        // A State is reused for the same operation and direction; switching between install and
        // rollback for one operation replaces it with a fresh checkpoint.
        if (current == null || current.rollback != rollback) { current = new State(level, header, pos, drops, rollback); map.put(header.operation(), current); }
        return current;
    }
    static boolean ready(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos,
                         List<Drop> drops, boolean rollback) {
        // With no drops there is nothing to wait for, so no state is created.
        return drops.isEmpty() || state(level, header, pos, drops, rollback).checkpoint.loaded();
    }

    /**
     * Stores the full header identity; matches, validateRecord and held compare against exactly
     * these four keys.
     */
    private static CompoundTag marker(NativeCellTransactions.Header header) {
        CompoundTag tag = new CompoundTag(); tag.putUUID("Operation", header.operation());
        tag.putUUID("Owner", header.owner()); tag.putUUID("Actor", header.actor());
        tag.putLong("Root", header.root().asLong()); return tag;
    }
    /**
     * A Short.MAX_VALUE pickup delay, no gravity, invulnerability and zero velocity keep the
     * entity in place and out of reach.
     */
    private static void freeze(ItemEntity entity) {
        entity.setPickUpDelay(Short.MAX_VALUE); entity.setNoGravity(true);
        entity.setInvulnerable(true); entity.setDeltaMovement(0, 0, 0);
    }
    static void install(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos,
                        List<Drop> drops) {
        if (drops.isEmpty()) return;
        State state = state(level, header, pos, drops, false);
        for (Drop drop : drops) {
            // Repeatable per drop: an existing UUID is accepted only if it is this same unchanged
            // drop. Otherwise the whole install throws, and the drops already spawned stay in the
            // level.
            Entity existing = state.checkpoint.actor(drop.id);
            if (existing != null) {
                if (!(existing instanceof ItemEntity item) || !matches(item, header, pos, drop))
                    throw new IllegalStateException("Builder drop UUID already owned");
                continue;
            }
            // Spawned at the block centre; for example, pos (10, 64, -3) gives (10.5, 64.5, -2.5),
            // the point that matches and validateRecord check.
            ItemEntity entity = new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, drop.item());
            // UUID, marker and freeze are all set before addFreshEntity, so the entity enters the
            // level already marked and frozen.
            entity.setUUID(drop.id); entity.getPersistentData().put(KEY, marker(header)); MARKED.add(entity); freeze(entity);
            if (!level.addFreshEntity(entity)) throw new IllegalStateException("Builder drop publication refused");
        }
    }
    private static boolean matches(ItemEntity entity, NativeCellTransactions.Header header, BlockPos pos, Drop drop) {
        // Requires a live entity with the same UUID, a stack equal in item, count and components,
        // a squared distance under 1e-12 (within 1e-6 blocks of the centre), and the exact marker.
        return !entity.isRemoved() && entity.getUUID().equals(drop.id)
                && ItemStack.matches(entity.getItem(), drop.item)
                && entity.position().distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) < 1.0e-12
                && entity.getPersistentData().getCompound(KEY).equals(marker(header));
    }
    static boolean matches(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos,
                           List<Drop> drops, boolean rollback) {
        if (drops.isEmpty()) return true;
        State state = state(level, header, pos, drops, rollback);
        for (Drop drop : drops) {
            Entity entity = state.checkpoint.actor(drop.id);
            // For rollback every drop must be absent or removed; otherwise every drop must be
            // present and must match.
            if (rollback) { if (entity != null && !entity.isRemoved()) return false; }
            else if (!(entity instanceof ItemEntity item) || !matches(item, header, pos, drop)) return false;
        }
        return true;
    }
    static void rollback(ServerLevel level, NativeCellTransactions.Header header, BlockPos pos, List<Drop> drops) {
        if (drops.isEmpty()) return;
        State state = state(level, header, pos, drops, true);
        // Already-removed drops are skipped and matching ones are discarded. One that changed
        // throws, and the discards made before it stay done.
        for (Drop drop : drops) { Entity entity = state.checkpoint.actor(drop.id); if (entity == null || entity.isRemoved()) continue; if (entity instanceof ItemEntity item && matches(item, header, pos, drop)) entity.discard(); else throw new IllegalStateException("Builder rollback drop changed"); }
    }

    static boolean checkpoint(ServerLevel level, NativeCellTransactions.Header header,
                              BlockPos pos, List<Drop> drops, boolean rollback) {
        // An empty drop list needs no checkpoint; otherwise the result is the checkpoint's poll().
        return drops.isEmpty() || state(level, header, pos, drops, rollback).checkpoint.poll();
    }
    static void released(ServerLevel level, NativeCellTransactions.Header header) {
        var levelStates = CHECKPOINTS.get(level);
        if (levelStates == null) return; levelStates.remove(header.operation());
        // Removing a level's last operation also removes the level entry, so CHECKPOINTS keeps no
        // empty maps.
        if (levelStates.isEmpty()) CHECKPOINTS.remove(level);
    }

    private static void validateRecord(ServerLevel level, NativeCellTransactions.Header header,
                                       BlockPos pos, List<Drop> drops, boolean rollback,
                                       CompoundTag chunk) {
        HashMap<UUID, CompoundTag> records = new HashMap<>();
        HashSet<UUID> expected = new HashSet<>();
        for (Drop drop : drops) expected.add(drop.id);
        // Indexes only saved entities whose UUID belongs to a drop, and a second record with such
        // a UUID throws. A null chunk counts as having no records.
        if (chunk != null) for (Tag raw : chunk.getList("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = (CompoundTag) raw;
            if (entity.hasUUID("UUID") && expected.contains(entity.getUUID("UUID"))
                    && records.put(entity.getUUID("UUID"), entity) != null)
                throw new IllegalStateException("Duplicate builder drop saved");
        }
        for (Drop drop : drops) {
            CompoundTag entity = records.get(drop.id);
            // Install expects every drop to be saved and rollback expects none; a record present
            // during rollback, or missing during install, throws.
            if ((entity != null) == rollback) throw new IllegalStateException("Missing/unexpected builder drop saved");
            if (entity == null) continue;
            ListTag position = entity.getList("Pos", Tag.TAG_DOUBLE);
            // The record must be an item entity whose migrated Item tag equals the drop's saved
            // stack, at exactly the block-centre coordinates, with the same marker under
            // NeoForgeData.
            if (!entity.getString("id").equals("minecraft:item")
                    || !NativeMatterMigration.item(entity.getCompound("Item")).equals(drop.item.save(level.registryAccess()))
                    || position.size() != 3 || position.getDouble(0) != pos.getX() + .5
                    || position.getDouble(1) != pos.getY() + .5 || position.getDouble(2) != pos.getZ() + .5
                    || !entity.getCompound("NeoForgeData").getCompound(KEY).equals(marker(header)))
                throw new IllegalStateException("Builder drop saved record differs");
        }
    }

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // MARKED lives only in memory and a reloaded entity is a new object, so items that carry
        // KEY are re-marked and re-frozen when they join.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof ItemEntity item
                && item.getPersistentData().contains(KEY)) { MARKED.add(item); freeze(item); }
    }
    private static boolean held(ItemEntity item) {
        // Client-side or unmarked items are never held.
        if (!(item.level() instanceof ServerLevel level) || !MARKED.contains(item)) return false;
        // While bindings are disabled every marked item stays frozen, even if its marker is valid.
        if (!NativeBuilderBindings.enabled()) { freeze(item); return true; }
        CompoundTag tag = item.getPersistentData().getCompound(KEY);
        // A malformed marker, or an escrow that is not yet released, keeps the item frozen.
        if (!tag.getAllKeys().equals(Set.of("Operation", "Owner", "Actor", "Root"))
                || !tag.hasUUID("Operation") || !tag.hasUUID("Owner") || !tag.hasUUID("Actor")
                || !tag.contains("Root", Tag.TAG_LONG)
                || !NativeBuilderTransactions.escrowReleased(level, tag, item.getUUID())) { freeze(item); return true; }
        // Once released, the marker is stripped and a 10-tick pickup delay, gravity and
        // vulnerability are restored, so later ticks run normally.
        item.getPersistentData().remove(KEY); MARKED.remove(item); item.setPickUpDelay(10); item.setNoGravity(false);
        item.setInvulnerable(false); return false;
    }
    @SubscribeEvent public static void tick(EntityTickEvent.Pre event) {
        // Cancelling the pre-tick event skips the entity's whole tick while it is held.
        if (event.getEntity() instanceof ItemEntity item && held(item)) event.setCanceled(true);
    }
    @SubscribeEvent public static void pickup(ItemEntityPickupEvent.Pre event) {
        if (held(event.getItemEntity())) event.setCanPickup(TriState.FALSE);
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the checkpoint map is removed here; MARKED entries fall away through its weak
            // keys.
            CHECKPOINTS.remove(level);
        }
    }

    private NativeBuilderDrops() {}
}
