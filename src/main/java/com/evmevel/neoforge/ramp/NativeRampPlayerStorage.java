/*
 * Reads and writes player record files in a given directory for the ramp code. read and write run
 * synchronously and throw IOException. forceParticipants and repair run their work through
 * CompletableFuture.runAsync, on the common pool, and turn an IOException into an
 * UncheckedIOException that fails the future. repair uses NativeRampPlayerRecord.classify to
 * decide, player by player, whether to restore the Before record, leave the file, or fail.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.persistence.JournalFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The saved player files (playerdata/UUID.dat) of ramp participants: reading one, flushing them
 * after a commit, and putting back the records taken before an operation that is rewound. File
 * work runs off the server thread and reports through a future.
 */
final class NativeRampPlayerStorage {
    /** A player record larger than this is refused rather than read. */
    static final long MAX_BYTES = 3_145_728L;

    private NativeRampPlayerStorage() {
    }

    static Path file(Path directory, UUID id) {
        return directory.resolve(id + ".dat");
    }

    /** The saved record, or empty when the player has none. */
    static Optional<CompoundTag> read(Path directory, UUID id) throws IOException {
        Path path = file(directory, id);
        // Anything that is not a regular file at that path, a directory included, counts as no
        // record.
        if (!Files.isRegularFile(path)) return Optional.empty();
        // The compressed size on disk is checked first; the NbtAccounter then caps the decoded
        // size at eight times MAX_BYTES, 25,165,824 bytes.
        if (Files.size(path) > MAX_BYTES) throw new IOException("Ramp player record too large");
        return Optional.of(NbtIo.readCompressed(path, NbtAccounter.create(MAX_BYTES * 8)));
    }

    /** Replaces the record through a temporary file, so a crash leaves the old or the new one. */
    static void write(Path directory, UUID id, CompoundTag record) throws IOException {
        Path target = file(directory, id);
        // The temporary file sits in the same directory, so the move is a rename within one file
        // system.
        Path temporary = directory.resolve(id + ".dat.ramp");
        NbtIo.writeCompressed(record, temporary);
        // ATOMIC_MOVE makes the move throw rather than fall back to copy-and-delete when the file
        // system can't rename atomically.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Flushes the participants' committed records to disk; the future fails when one does not match. */
    static CompletableFuture<Void> forceParticipants(Path directory, NativeRampActorIntent intent) {
        return CompletableFuture.runAsync(() -> {
            try {
                NativeRampPhysicalPlayerCheckpoint.force(directory, intent);
            } catch (IOException failed) {
                // Wrapped because the lambda can't throw a checked exception; it completes the
                // future exceptionally.
                throw new UncheckedIOException(failed);
            }
        });
    }

    /**
     * Puts back each player's record from before the operation. A player already at the original
     * endpoint is left alone; a returning operation may also find the record already moved back.
     * Players who had no record keep whatever they have now.
     */
    static CompletableFuture<Void> repair(Path directory, NativeRampActorIntent intent,
            Map<UUID, Optional<CompoundTag>> players, boolean returning) {
        return CompletableFuture.runAsync(() -> {
            try {
                boolean wrote = false;
                for (NativeRampActorIntent.Participant actor : intent.participants()) {
                    Optional<CompoundTag> before = players.get(actor.id());
                    // A null entry covers participants with no receipt, such as non-players.
                    if (before == null || before.isEmpty()) continue;
                    Optional<CompoundTag> current = read(directory, actor.id());
                    NativeRampPlayerRecord.Result classified = NativeRampPlayerRecord.classify(
                            current, before, actor, intent.dimension());
                    // ORIGINAL covers a file equal to Before and one already at the from position,
                    // so a player already put back is not rewritten.
                    if (classified.state() == NativeRampPlayerRecord.State.ORIGINAL) continue;
                    // A FOREIGN file stops the run at this player; files written for earlier
                    // players stay written.
                    if (classified.state() == NativeRampPlayerRecord.State.FOREIGN) {
                        throw new IOException("Ramp player record cannot be repaired: " + classified.reason());
                    }
                    // Reaching here means TRANSFERRED or MISSING, so a deleted file is also
                    // recreated from Before.
                    write(directory, actor.id(), before.get());
                    wrote = true;
                }
                // The directory sync runs once after all the renames and is skipped when nothing
                // was written.
                if (wrote) JournalFiles.syncDirectory(directory);
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        });
    }
}
