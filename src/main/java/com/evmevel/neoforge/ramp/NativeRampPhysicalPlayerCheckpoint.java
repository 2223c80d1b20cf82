/*
 * Flushes the stored records of the player participants in a Ramp intent to disk. Each stored
 * record is first read and classified against the intent's dimension. It must be TRANSFERRED, or
 * ORIGINAL when the actor's from equals its to. Each file is then forced, re-read and compared,
 * and the directory is synced last.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.persistence.JournalFiles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class NativeRampPhysicalPlayerCheckpoint {
    static void force(Path directory, NativeRampActorIntent intent) throws IOException {
        LinkedHashMap<UUID, CompoundTag> records = new LinkedHashMap<>();
        for (NativeRampActorIntent.Participant actor : intent.participants()) {
            if (!actor.type().equals("minecraft:player")) continue;
            // At most 8 player records. A ninth throws before any file is forced.
            if (records.size() >= 8)
                throw new IOException("Ramp participant checkpoint count");
            Optional<CompoundTag> current = NativeRampPlayerStorage.read(directory, actor.id());
            NativeRampPlayerRecord.Result classified = NativeRampPlayerRecord.classify(
                    current, Optional.empty(), actor, intent.dimension());
            // ORIGINAL is accepted only when the actor's from and to are equal.
            if (classified.state() != NativeRampPlayerRecord.State.TRANSFERRED
                    && (!actor.from().equals(actor.to())
                    || classified.state() != NativeRampPlayerRecord.State.ORIGINAL))
                throw new IOException(
                        "Participant physical record does not match committed Ramp endpoint: "
                                + classified.reason());
            // If no record exists, orElseThrow throws NoSuchElementException rather than
            // IOException.
            records.put(actor.id(), current.orElseThrow());
        }
        for (Map.Entry<UUID, CompoundTag> entry : records.entrySet()) {
            Path path = directory.resolve(entry.getKey() + ".dat");
            // Opened with WRITE only, without CREATE, so a missing file throws. force(true)
            // flushes both content and metadata.
            try (FileChannel file = FileChannel.open(path, StandardOpenOption.WRITE)) {
                file.force(true);
            }
            // The record is re-read after the flush. Any difference from the classified record
            // means it changed in between.
            if (!NativeRampPlayerStorage.read(directory, entry.getKey())
                    .equals(Optional.of(entry.getValue())))
                throw new IOException("Participant physical record changed during checkpoint");
        }
        // The directory is synced only when at least one player record was forced.
        if (!records.isEmpty()) JournalFiles.syncDirectory(directory);
    }

    private NativeRampPhysicalPlayerCheckpoint() {}
}
