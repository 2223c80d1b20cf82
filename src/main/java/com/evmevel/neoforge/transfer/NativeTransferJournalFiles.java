/*
 * Reads, writes, deletes and checks compressed NBT journal records on disk, with bounds on
 * compressed size, decoded size and file count. write, delete, reconcile and load copy their input
 * tags on the calling thread and do the file work in tasks submitted to JournalWorker, returning
 * its Future. write and delete proceed only if the file still holds the expected record, and write
 * reads back what it published to confirm it.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.JournalPublication;
import com.evmevel.persistence.JournalWorker;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class NativeTransferJournalFiles {
    /**
     * The tag is copied both on construction and on every read, so neither the caller nor a later
     * reader can change the stored record.
     */
    public record Saved(Path path, CompoundTag record) {
        public Saved {
            record = record.copy();
        }

        public CompoundTag record() {
            return record.copy();
        }
    }

    /**
     * Bounds the compressed size of one file; MAX_NBT_BYTES bounds decoded size as measured by
     * sizeInBytes or the read accounter, and MAX_FILES bounds how many records load accepts.
     */
    public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    public static final int MAX_NBT_BYTES = 16 * 1024 * 1024;
    public static final int MAX_FILES = 16;

    private NativeTransferJournalFiles() {
    }

    public static byte[] encode(final CompoundTag record) throws IOException {
        // Decoded size is checked first; the counting stream below then throws mid-write once
        // compressed output would pass MAX_FILE_BYTES.
        if (record.sizeInBytes() > MAX_NBT_BYTES) {
            throw new IOException("Transfer journal expanded byte bound");
        }
        final var output = new ByteArrayOutputStream();
        final var shield = new FilterOutputStream(output) {
            private int bytes;

            @Override
            public void write(final int value) throws IOException {
                if (++bytes > MAX_FILE_BYTES) {
                    throw new IOException("Transfer journal file byte bound");
                }
                out.write(value);
            }

            @Override
            public void write(final byte[] buffer, final int offset, final int length)
                    throws IOException {
                // Comparing against the remaining room keeps bytes + length from overflowing, and
                // a bulk write is counted once and passed straight to the buffer instead of byte
                // by byte through write(int).
                if (length > MAX_FILE_BYTES - bytes) {
                    throw new IOException("Transfer journal file byte bound");
                }
                bytes += length;
                out.write(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                // Closing the wrapper only flushes and leaves the underlying buffer open.
                flush();
            }
        };
        NbtIo.writeCompressed(record, shield);
        return output.toByteArray();
    }

    public static CompoundTag read(final Path file) throws IOException {
        final long length = Files.size(file);
        // An empty or oversized file fails before decoding; the accounter then caps the decoded
        // tag at MAX_NBT_BYTES.
        if (length < 1 || length > MAX_FILE_BYTES) {
            throw new IOException("Transfer journal file bound");
        }
        return NbtIo.readCompressed(file, NbtAccounter.create(MAX_NBT_BYTES));
    }

    public static Future<?> write(final Path path, CompoundTag expected, final CompoundTag next)
            throws IOException {
        // Both tags are copied before the task is queued, so later changes by the caller cannot
        // alter what is compared or written.
        if (expected != null) {
            expected = expected.copy();
        }
        final var stable = next.copy();
        if (stable.sizeInBytes() > MAX_NBT_BYTES) {
            throw new IOException("Transfer journal expanded byte bound");
        }
        final var retained = expected;
        return JournalWorker.submit(() -> {
            final byte[] encoded = encode(stable);
            // A null expected means create-only and an existing file fails; otherwise the file
            // must still equal expected before it is replaced.
            if (retained == null) {
                if (Files.exists(path)) {
                    throw new IOException("Transfer journal identity already exists");
                }
            } else if (!read(path).equals(retained)) {
                throw new IOException("Transfer journal identity changed before publication");
            }
            // The flag tells JournalPublication whether an existing file is expected; the
            // read-back then confirms the published bytes decode to the same tag.
            JournalPublication.write(path, encoded, retained != null);
            if (!read(path).equals(stable)) {
                throw new IOException("Transfer journal roundtrip mismatch");
            }
            return null;
        });
    }

    public static Future<?> delete(final Path path, final CompoundTag expected) {
        final var stable = expected.copy();
        return JournalWorker.submit(() -> {
            // Deletion happens only if the file still holds exactly the expected record; a missing
            // file fails inside read.
            if (!read(path).equals(stable)) {
                throw new IOException("Transfer journal changed before retirement");
            }
            JournalPublication.delete(path);
            return null;
        });
    }

    public static Future<CompoundTag> reconcile(
            final Path file, CompoundTag expected, final boolean allowMissing) {
        expected = expected.copy();
        // Intent is the expected record without Stage, so recovery accepts whatever stage the file
        // reached as long as everything else is unchanged.
        final var intent = expected.copy();
        intent.remove("Stage");
        return JournalWorker.submit(() -> {
            final CompoundTag actual;
            try {
                actual = read(file);
            } catch (final NoSuchFileException missing) {
                // With a missing file allowed, the parent directory is still synced before the
                // Future yields null; a parent that does not exist either is ignored.
                if (!allowMissing) {
                    throw missing;
                }
                try {
                    JournalFiles.syncDirectory(file.getParent());
                } catch (final NoSuchFileException ignored) {
                }
                return null;
            }
            final var checked = actual.copy();
            checked.remove("Stage");
            // Stage must be a string tag (NBT type 8) holding one of the four known stage names.
            if (!checked.equals(intent) || !actual.contains("Stage", 8) ||
                    !Set.of("PREPARED", "ARMED", "APPLIED", "ROLLED_BACK")
                            .contains(actual.getString("Stage"))) {
                throw new IOException("Transfer journal intent changed during recovery");
            }
            // The directory is synced before the on-disk record is returned as the recovered
            // state.
            JournalFiles.syncDirectory(file.getParent());
            return actual.copy();
        });
    }

    public static Future<List<Saved>> load(final Path directory) {
        return JournalWorker.submit(() -> {
            final BasicFileAttributes attributes;
            try {
                // A missing directory yields an empty list, while a path that exists but is not a
                // directory fails.
                attributes = Files.readAttributes(directory, BasicFileAttributes.class);
            } catch (final NoSuchFileException missing) {
                return List.of();
            }
            if (!attributes.isDirectory()) {
                throw new IOException("Transfer journal parent is not a directory");
            }
            final var result = new ArrayList<Saved>();
            long bytes = 0;
            long decoded = 0;
            try (final var paths = Files.newDirectoryStream(directory, "*.nbt")) {
                for (final var path : paths) {
                    // The check runs before each entry, so a 17th matching file fails the whole
                    // load instead of being skipped.
                    if (result.size() >= MAX_FILES) {
                        throw new IOException("Transfer journal operation bound");
                    }
                    final long length = Files.size(path);
                    // Raw sizes are summed across the directory against MAX_NBT_BYTES on top of
                    // each file's own bound, and decoded sizes are summed separately below with
                    // overflow checking.
                    if (length < 1 || length > MAX_FILE_BYTES || (bytes += length) > MAX_NBT_BYTES) {
                        throw new IOException("Transfer journal directory byte bound");
                    }
                    final var record = read(path);
                    decoded = Math.addExact(decoded, record.sizeInBytes());
                    if (decoded > MAX_NBT_BYTES) {
                        throw new IOException("Transfer journal directory expanded byte bound");
                    }
                    result.add(new Saved(path, record));
                }
            }
            return List.copyOf(result);
        });
    }

}
