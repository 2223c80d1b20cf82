/*
 * Through repeated poll calls on the level's thread, drives a durable save of every ramp
 * participant at its end position. The first effective poll checks that each participant is
 * present, still holds its journal actor commit and sits exactly at its target position and
 * shifted bounding box. It then starts a chunk entity checkpoint over both end chunks of each
 * non-player participant and calls the player-list save hook for each player. Later polls return
 * PENDING until the entity checkpoint finishes and player data is forced, then recheck end
 * positions and return READY; any deviation throws IllegalStateException.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.mixin.NativeRampPlayerSaveAccess;
import com.evmevel.neoforge.transfer.NativeEntityCheckpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Waits until the entity chunk records and player data of every moved participant are saved at their end positions. */
final class NativeRampActorCheckpoint {
    private final UUID operation;
    private final NativeRampActorIntent intent;
    /**
     * Non-player participants by id; only these are looked for in chunk entity records.
     */
    private final Map<UUID, NativeRampActorIntent.Participant> nativeActors;
    private CompletableFuture<Void> playerSync;
    private NativeEntityCheckpoint entities;
    /**
     * Set once the checks and saves have started, so later polls skip straight to waiting; if that
     * block throws, it stays false.
     */
    private boolean saved;
    /**
     * When true, players are not checked against the initial support stamp before saving.
     */
    private final boolean returning;

    NativeRampActorCheckpoint(UUID operation, NativeRampActorIntent intent) {
        this(operation, intent, false);
    }

    NativeRampActorCheckpoint(UUID operation, NativeRampActorIntent intent, boolean returning) {
        this.returning = returning;
        this.operation = Objects.requireNonNull(operation);
        this.intent = Objects.requireNonNull(intent);
        if (!operation.equals(intent.operation())) throw new IllegalArgumentException("Actor checkpoint operation");
        var actors = new HashMap<UUID, NativeRampActorIntent.Participant>();
        for (var participant : intent.participants()) {
            if (!participant.type().equals("minecraft:player")) actors.put(participant.id(), participant);
        }
        nativeActors = Map.copyOf(actors);
    }

    NativeRampJournal.Status poll(ServerLevel level) {
        NativeRampRiders.requireThread(level);
        // While level saving is disabled the checkpoint only waits, starting and checking nothing.
        if (level.noSave) return NativeRampJournal.Status.PENDING;
        if (!saved) {
            requireParticipants(level);
            var chunks = new LinkedHashSet<ChunkPos>();
            var players = new ArrayList<ServerPlayer>();
            for (var participant : intent.participants()) {
                Entity entity = level.getEntity(participant.id());
                // The expected box is the recorded body moved by to minus from: a body recorded at
                // from (0, 64, 0) and moved to (0, 65, 0) must now be the same box one block
                // higher.
                if (entity == null
                        || !NativeRampJournal.actorCommitHeld(level, operation, participant.id())
                        || !entity.position().equals(participant.to())
                        || !entity.getBoundingBox().equals(participant.body().move(participant.to().subtract(participant.from())))) {
                    throw new IllegalStateException("Ramp actor changed before record checkpoint");
                }
                if (entity instanceof ServerPlayer player) {
                    if (!NativeRampPlayerHold.blocked(player)) {
                        throw new IllegalStateException("Ramp participant physical fence changed");
                    }
                    players.add(player);
                } else {
                    // Both chunks are covered so requireRecord can confirm the row is gone from
                    // the source chunk and present only in the destination chunk.
                    chunks.add(chunk(participant.from())); chunks.add(chunk(participant.to()));
                }
            }
            // Caps one checkpoint at 64 distinct chunks and 8 players.
            if (chunks.size() > 64 || players.size() > 8) throw new IllegalStateException("Ramp actor checkpoint budget");
            if (!chunks.isEmpty()) {
                // requireParticipants and requireRecord are handed to the checkpoint as callbacks.
                entities = new NativeEntityCheckpoint(level, chunks, () -> requireParticipants(level),
                        64, (chunk, record) -> requireRecord(level, chunk, record));
            }
            for (ServerPlayer player : players) {
                if (!returning) NativeRampSupportStamps.requireInitial(
                        player, NativeRampJournal.supportedInitialOperation(level, operation));
                ((NativeRampPlayerSaveAccess) level.getServer().getPlayerList()).evmevel$rampSaveParticipant(player);
            }
            saved = true;
        }
        if (entities != null && !entities.poll()) return NativeRampJournal.Status.PENDING;
        // Player data is forced only after the entity records are done; a null result is retried
        // on the next poll.
        if (playerSync == null) {
            playerSync = NativeRampPlayerStorage.forceParticipants(
                    level.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR), intent);
            if (playerSync == null) return NativeRampJournal.Status.PENDING;
        }
        if (!playerSync.isDone()) return NativeRampJournal.Status.PENDING;
        // join rethrows a failed force as an exception instead of letting the poll reach READY.
        playerSync.join();
        // The final check repeats presence, commit and position, but not the bounding box.
        for (var participant : intent.participants()) {
            Entity entity = level.getEntity(participant.id());
            if (entity == null
                    || !NativeRampJournal.actorCommitHeld(level, operation, participant.id())
                    || !entity.position().equals(participant.to())) {
                throw new IllegalStateException("Ramp actor record fence or physical endpoint changed");
            }
        }
        return NativeRampJournal.Status.READY;
    }

    private void requireParticipants(ServerLevel level) {
        for (var participant : intent.participants()) {
            Entity entity = level.getEntity(participant.id());
            if (entity == null
                    || !NativeRampJournal.actorCommitHeld(level, operation, participant.id())
                    || !entity.position().equals(participant.to())
                    || !entity.getBoundingBox().equals(participant.body()
                    .move(participant.to().subtract(participant.from())))) {
                throw new IllegalStateException("Ramp actor changed during native record checkpoint");
            }
        }
    }

    private void requireRecord(ServerLevel level, ChunkPos chunk, CompoundTag record) {
        // A chunk with no record is treated as holding no entities.
        ListTag rows = record == null ? new ListTag() : record.getList("Entities", Tag.TAG_COMPOUND);
        var found = new HashMap<UUID, CompoundTag>();
        for (Tag raw : rows) {
            var row = (CompoundTag) raw;
            if (row.hasUUID("UUID")) {
                UUID id = row.getUUID("UUID");
                // Rows of other entities are ignored; two rows with one participant's UUID in the
                // same chunk fail.
                if (nativeActors.containsKey(id) && found.put(id, row) != null) throw new IllegalStateException("Ramp participant native record is duplicated");
            }
        }
        for (var participant : nativeActors.values()) {
            CompoundTag row = found.get(participant.id());
            // A participant's row must appear in the chunk of its end position and be absent from
            // every other checked chunk, including its source chunk.
            boolean expected = chunk.equals(chunk(participant.to()));
            if ((row != null) != expected) throw new IllegalStateException("Ramp participant native record is missing or unexpectedly present");
            if (row == null) continue;
            ListTag pos = row.getList("Pos", Tag.TAG_DOUBLE);
            // Stored positions must equal the end position exactly, with the same double equality
            // the live-entity checks use.
            if (pos.size() != 3 || pos.getDouble(0) != participant.to().x
                    || pos.getDouble(1) != participant.to().y || pos.getDouble(2) != participant.to().z
                    || NativeRampActorRecord.classify(row, participant).state() == NativeRampActorRecord.State.REFUSED) {
                throw new IllegalStateException("Ramp participant native record changed");
            }
            Entity entity = level.getEntity(participant.id());
            // For an item entity, the stored item tag must equal the live stack written the same
            // way, so the record carries the stack the entity holds now.
            if (entity instanceof ItemEntity item && !row.getCompound("Item")
                    .equals(NativeInventoryItems.write(item.getItem(), level.registryAccess()))) {
                throw new IllegalStateException("Ramp participant item ownership changed in native record");
            }
        }
    }

    private static ChunkPos chunk(Vec3 position) {
        // Flooring before the shift puts negative coordinates in the right chunk: x = -0.5 floors
        // to -1 and -1 >> 4 is -1, while x = 17.2 gives 17 >> 4 = 1.
        return new ChunkPos(Mth.floor(position.x) >> 4, Mth.floor(position.z) >> 4);
    }
}
