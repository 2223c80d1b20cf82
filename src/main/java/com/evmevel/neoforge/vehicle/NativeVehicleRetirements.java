/*
 * Stores one 52-byte file per vehicle UUID that marks the vehicle as retired, and uses it to
 * decide on load whether a vehicle may act. `admission` is polled: it submits a background read on
 * JournalWorker, caches the outcome per vehicle instance, and returns PENDING until that outcome
 * is known. `checkpoint` writes or removes the record on the same worker, refusing to touch a
 * record that holds different bytes. `active` marks a vehicle ACTIVE directly, bypassing the file
 * check.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.JournalPublication;
import com.evmevel.persistence.JournalWorker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** Fixed-size, byte-exact vehicle retirement checkpoints. */
final class NativeVehicleRetirements {
    /**
     * Record layout is a 4-byte schema int followed by vehicle, owner and operation UUIDs as six
     * longs: 4 + 6 × 8 = 52 bytes.
     */
    private static final int SCHEMA = 1, SIZE = 52;
    /**
     * Weak keys let a vehicle's cached decision go once the vehicle object is no longer referenced
     * elsewhere.
     */
    private static final Map<NativeGroundVehicle, Admission> LOADED = new WeakHashMap<>();

    enum State { PENDING, ACTIVE, RETIRED, FAILED }

    private static final class Admission {
        State state = State.PENDING;
        Future<Boolean> read;
    }

    /**
     * The first call submits the read and returns PENDING; later calls return PENDING until the
     * future is done, then settle on RETIRED, ACTIVE or FAILED and keep that state.
     */
    static State admission(ServerLevel world, NativeGroundVehicle craft) {
        Admission decision = LOADED.computeIfAbsent(craft, vehicle -> new Admission());
        if (decision.state != State.PENDING) return decision.state;
        UUID identity = craft.getUUID(), owner = craft.owner();
        // A vehicle with no owner cannot match any record, so it fails at once without touching
        // disk.
        if (owner == null) {
            decision.state = State.FAILED;
            return decision.state;
        }
        if (decision.read == null) {
            Path path = path(world, identity);
            try {
                decision.read = JournalWorker.submit(() -> {
                    ByteBuffer record = read(path);
                    if (record == null) return false;
                    // The record is accepted only if the schema matches and the next two UUIDs
                    // equal the vehicle and owner; the operation UUID is not compared here. Any
                    // other record throws, which later yields FAILED.
                    if (record.getInt() == SCHEMA && identity.equals(uuid(record))
                            && owner.equals(uuid(record))) return true;
                    throw new IOException("Invalid vehicle retirement record");
                });
            } catch (RejectedExecutionException busy) {
                // If the worker refuses the task, `read` stays null, so the next call tries to
                // submit again.
                return State.PENDING;
            }
        } else if (decision.read.isDone()) {
            try {
                // A present, matching record means RETIRED; a missing file means ACTIVE.
                decision.state = decision.read.get() ? State.RETIRED : State.ACTIVE;
            } catch (ExecutionException unavailable) {
                decision.state = State.FAILED;
                System.err.println("[evmevel] Vehicle retirement check retained "
                        + identity + ": " + unavailable.getCause());
            } catch (InterruptedException interrupted) {
                // On interruption the state stays PENDING and the thread's interrupt flag is
                // restored.
                Thread.currentThread().interrupt();
            }
        }
        return decision.state;
    }

    static void active(NativeGroundVehicle actor) {
        Admission decision = new Admission();
        decision.state = State.ACTIVE;
        LOADED.put(actor, decision);
    }

    /**
     * Returns a future that fails if a record with different bytes already exists. With rollback,
     * a matching record is deleted, or the parent directory is synced if no file exists,
     * tolerating a missing directory. Without rollback, a missing record is written, and an
     * existing identical one only has its parent directory synced.
     */
    static Future<Void> checkpoint(ServerLevel world, UUID identity, UUID owner,
            UUID operation, boolean rollback) {
        Path path = path(world, identity);
        byte[] expected = ByteBuffer.allocate(SIZE).putInt(SCHEMA)
                .putLong(identity.getMostSignificantBits())
                .putLong(identity.getLeastSignificantBits())
                .putLong(owner.getMostSignificantBits())
                .putLong(owner.getLeastSignificantBits())
                .putLong(operation.getMostSignificantBits())
                .putLong(operation.getLeastSignificantBits()).array();
        return JournalWorker.submit(() -> {
            ByteBuffer current = read(path);
            if (current != null && !Arrays.equals(expected, current.array()))
                throw new IOException("Another vehicle retirement owns " + identity);
            if (rollback) {
                if (current != null) JournalPublication.delete(path);
                else try { JournalFiles.syncDirectory(path.getParent()); }
                    catch (NoSuchFileException alreadyAbsent) {}
            } else if (current == null) JournalPublication.write(path, expected, false);
            else JournalFiles.syncDirectory(path.getParent());
            return null;
        });
    }

    private static ByteBuffer read(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            // Reading one byte past SIZE exposes oversized files: a 53-byte file returns 53 bytes
            // and is rejected, as is a short one.
            byte[] bytes = input.readNBytes(SIZE + 1);
            if (bytes.length != SIZE) throw new IOException("Vehicle retirement record size");
            return ByteBuffer.wrap(bytes);
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    private static UUID uuid(ByteBuffer data) {
        return new UUID(data.getLong(), data.getLong());
    }

    private static Path path(ServerLevel world, UUID identity) {
        String name = identity.toString();
        // Files go under the world root in a subdirectory named by the first two characters of the
        // UUID string, for example `ab/ab….bin`.
        return world.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("evmevel/vehicle-retirements")
                .resolve(name.substring(0, 2)).resolve(name + ".bin");
    }

    private NativeVehicleRetirements() {}
}
