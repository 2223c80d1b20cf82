/*
 * Builds and checks the per-player receipt list stored under InitialPlayerRecords. capture reads
 * each player participant's file through NativeRampPlayerStorage.read before the move. read parses
 * the list back out of an operation record, checks its shape strictly against the participant
 * list, and returns each player's Before record, or empty for a player who had no file.
 */
package com.evmevel.neoforge.ramp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The saved records of a ramp operation's player participants, taken before the players move:
 * one receipt per player, {Id, Present, Before} with Before only when the player had a record. They
 * travel in the operation record as InitialPlayerRecords.
 */
final class NativeRampPlayerReceipts {
    static final String KEY = "InitialPlayerRecords";
    static final String PLAYER = "minecraft:player";
    private static final Set<String> PRESENT = Set.of("Id", "Present", "Before");
    private static final Set<String> ABSENT = Set.of("Id", "Present");

    private NativeRampPlayerReceipts() {
    }

    /**
     * Non-player participants are skipped; an I/O failure on any player aborts the whole capture,
     * so no partial list is returned.
     */
    static ListTag capture(Path directory, NativeRampActorIntent actors) throws IOException {
        ListTag receipts = new ListTag();
        for (NativeRampActorIntent.Participant actor : actors.participants()) {
            if (!actor.type().equals(PLAYER)) continue;
            Optional<CompoundTag> before = NativeRampPlayerStorage.read(directory, actor.id());
            CompoundTag receipt = new CompoundTag();
            receipt.putUUID("Id", actor.id());
            receipt.putBoolean("Present", before.isPresent());
            before.ifPresent(record -> receipt.put("Before", record));
            receipts.add(receipt);
        }
        return receipts;
    }

    /**
     * The receipts of the record by player, in participant order; none before they were taken. Each
     * player participant needs exactly one well-formed receipt and nobody else may have one.
     */
    static Map<UUID, Optional<CompoundTag>> read(CompoundTag record, NativeRampActorIntent actors) {
        Map<UUID, Optional<CompoundTag>> result = new LinkedHashMap<>();
        // A record without the key gives an empty map, which callers take to mean receipts not yet
        // taken; a key of another tag type is an error.
        if (!record.contains(KEY)) return result;
        if (!record.contains(KEY, Tag.TAG_LIST)) throw new IllegalArgumentException("Malformed Ramp player receipts");
        // A list whose elements are not compounds reads as empty here, and then fails below as a
        // missing receipt if any player participates.
        ListTag list = record.getList(KEY, Tag.TAG_COMPOUND);
        Map<UUID, CompoundTag> byId = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag receipt = list.getCompound(i);
            // Present must be a byte of exactly 0 or 1; any other value or tag type leaves both
            // flags false, so the receipt is malformed.
            boolean present = receipt.contains("Present", Tag.TAG_BYTE) && receipt.getByte("Present") == 1;
            boolean absent = receipt.contains("Present", Tag.TAG_BYTE) && receipt.getByte("Present") == 0;
            // The key set must match exactly, so an extra key, or Before when Present is 0, is
            // rejected; the put in the last test rejects a second receipt for the same id.
            if (!receipt.hasUUID("Id") || !present && !absent
                    || !receipt.getAllKeys().equals(present ? PRESENT : ABSENT)
                    || present && !receipt.contains("Before", Tag.TAG_COMPOUND)
                    || byId.put(receipt.getUUID("Id"), receipt) != null) {
                throw new IllegalArgumentException("Malformed Ramp player receipt");
            }
        }
        int players = 0;
        for (NativeRampActorIntent.Participant actor : actors.participants()) {
            if (!actor.type().equals(PLAYER)) continue;
            players++;
            CompoundTag receipt = byId.get(actor.id());
            if (receipt == null) throw new IllegalArgumentException("Missing Ramp player receipt");
            // Before is copied, so changes to the returned tag don't reach the operation record.
            result.put(actor.id(), receipt.getBoolean("Present")
                    ? Optional.of(receipt.getCompound("Before").copy()) : Optional.empty());
        }
        // Each player participant found its receipt above, so equal counts mean no receipt is left
        // over; for example, two players and three receipts means one receipt names a
        // non-participant.
        if (players != byId.size()) throw new IllegalArgumentException("Ramp player receipt for a non-participant");
        return result;
    }
}
