/*
 * Writes one small compressed NBT receipt per rider under the world folder as a JournalWorker
 * task, reading each back to confirm it matches. When a rider is released, or logs in, a wait is
 * queued and then polled each server tick until the rider can be put back in the recorded seat.
 * checkpoint produces the files, and released and connect add a Pending entry to the shared
 * WAITING map. tick drives complete, which reads the file off the calling path, then retries
 * mounting until it succeeds, the entry expires or a check rules the handoff out. After a
 * successful mount the operation id is stored in the player's persisted data, so a later login
 * finds the same receipt already applied and deletes its file; disconnect drops the wait.
 */
package com.evmevel.neoforge.vehicle;

import com.mojang.logging.LogUtils;
import com.evmevel.neoforge.seating.NativeChairMount;
import com.evmevel.neoforge.transfer.NativeTransferJournalFiles;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.JournalPublication;
import com.evmevel.persistence.JournalWorker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Durably commits occupied-seat receipts, then restores each rider to the recorded seat once the
 * rider is back in the world.
 */
final class NativeVehicleRiderReceipts {
    /**
     * Key in the player's persisted NBT holding the operation id of the last handoff that seated
     * this rider; complete compares it to detect a receipt that was already applied.
     */
    private static final String CONSUMED = "EvmeVelVehicleRiderHandoff";
    /**
     * Maximum distance in blocks between the rider and the recorded anchor; complete compares
     * squared distances against it as a double.
     */
    private static final int REACH = 189;
    /**
     * Waits keyed by player object identity; queuing a new wait for the same player replaces the
     * older entry, restarting its deadline and discarding any read already in flight.
     */
    private static final Map<ServerPlayer, Pending> WAITING = new IdentityHashMap<>();

    /**
     * With a null vehicle, seat is a chair position in world coordinates; otherwise seat is handed
     * to that vehicle's restoreTransferSeat. anchor is the world position used for the reach,
     * border and vehicle-position checks.
     */
    record Target(@Nullable UUID vehicle, BlockPos anchor, BlockPos seat) {}

    /**
     * One receipt as stored on disk: the operation that made it, the dimension id it applies to,
     * and where the rider goes.
     */
    private record Handoff(UUID operation, String dimension, Target target) {}

    /**
     * Polling state for one rider: expires is the game time at which complete gives up, expected
     * is the operation a release demanded (null accepts any), read is the file read started on the
     * first poll, and handoff caches the parsed receipt so later ticks only retry the mount.
     */
    private static final class Pending {
        final long expires;
        final UUID expected;
        Future<CompoundTag> read;
        Handoff handoff;

        Pending(long expires, UUID expected) {
            this.expires = expires;
            this.expected = expected;
        }
    }

    /**
     * Encodes every receipt on the calling thread, then writes them all in one journal task. The
     * returned future fails on the first bad file, and any receipts after it in iteration order
     * are not written.
     */
    static Future<Void> checkpoint(ServerLevel world, UUID operation, Map<UUID, Target> targets) {
        var dimension = world.dimension().location().toString();
        var records = new HashMap<Path, CompoundTag>();
        targets.forEach((rider, target) -> records.put(path(world, rider), write(new Handoff(operation, dimension, target))));
        return JournalWorker.submit(() -> {
            for (var entry : records.entrySet()) {
                var previous = readFile(entry.getKey());
                var next = entry.getValue();
                // Parsing the existing file serves only as validation: a malformed receipt throws
                // IOException and fails the task instead of being overwritten.
                if (previous != null) read(previous);
                // Identical content needs no rewrite, but the parent directory is still synced so
                // the existing entry is durable.
                if (next.equals(previous)) JournalFiles.syncDirectory(entry.getKey().getParent());
                else JournalPublication.write(entry.getKey(), NativeTransferJournalFiles.encode(next), previous != null);
                // Reading the file back after the write catches a publication that did not store
                // exactly the encoded tag.
                if (!next.equals(readFile(entry.getKey()))) throw new IOException("Vehicle rider handoff did not roundtrip");
            }
            return null;
        });
    }

    /**
     * Queues waits with no operation filter, so any receipt found for these riders is accepted.
     */
    static void released(ServerLevel world, Set<UUID> riders) {
        released(world, null, riders);
    }

    /**
     * Only riders online and in this same level get a wait here; connect covers riders who log in
     * later.
     */
    static void released(ServerLevel world, @Nullable UUID operation, Set<UUID> riders) {
        for (var id : riders) {
            var rider = world.getServer().getPlayerList().getPlayer(id);
            if (rider != null && rider.level() == world) waitForHandoff(rider, operation);
        }
    }

    /**
     * Runs at login, so any receipt on disk for this rider is accepted regardless of operation.
     */
    static void connect(ServerPlayer rider) {
        waitForHandoff(rider, null);
    }

    /**
     * The deadline is 200 ticks after the rider's current level time; for example, at game time
     * 1000 the wait ends once time reaches 1200.
     */
    private static void waitForHandoff(ServerPlayer rider, @Nullable UUID operation) {
        WAITING.put(rider, new Pending(rider.serverLevel().getGameTime() + 200L, operation));
    }

    /**
     * Dropping the entry abandons any pending read, but the receipt file stays on disk for the
     * next login.
     */
    static void disconnect(ServerPlayer rider) { WAITING.remove(rider); }

    /**
     * Only waits whose rider belongs to this server are completed; finished entries are removed
     * through the iterator so the map can change while it is being walked.
     */
    static void tick(MinecraftServer server) {
        var waiting = WAITING.entrySet().iterator();
        while (waiting.hasNext()) {
            var entry = waiting.next();
            var rider = entry.getKey();
            if (rider.serverLevel().getServer() == server && complete(rider, entry.getValue())) waiting.remove();
        }
    }

    /**
     * Returns true when the wait is over, whether the rider was seated, the receipt was already
     * consumed or the handoff no longer applies. False means the check is tried again next tick.
     */
    private static boolean complete(ServerPlayer rider, Pending pending) {
        var world = rider.serverLevel();
        // Dead, removed or spectating riders and expired waits end without touching the file.
        if (!rider.isAlive() || rider.isRemoved() || rider.isSpectator() || world.getGameTime() >= pending.expires) return true;
        var path = path(world, rider.getUUID());
        try {
            // The file is read once as a journal task, and every tick returns false until that
            // read finishes.
            if (pending.read == null) pending.read = JournalWorker.submit(() -> readFile(path));
            if (!pending.read.isDone()) return false;
            if (pending.handoff == null) {
                var saved = pending.read.get();
                // No file means there is nothing to restore.
                if (saved == null) return true;
                pending.handoff = read(saved);
                // A release tied to one operation ignores receipts from any other operation and
                // leaves that file in place.
                if (pending.expected != null && !pending.expected.equals(pending.handoff.operation())) return true;
                var data = rider.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
                // The persisted data already names this operation, so the leftover file is deleted
                // and the rider is not seated a second time.
                if (data.hasUUID(CONSUMED) && data.getUUID(CONSUMED).equals(pending.handoff.operation())) {
                    NativeTransferJournalFiles.delete(path, saved);
                    return true;
                }
            }
            var handoff = pending.handoff;
            // A receipt for another dimension is left on disk and the wait ends.
            if (!handoff.dimension().equals(world.dimension().location().toString())) return true;
            var target = handoff.target();
            // The limit is 189 × 189 = 35721 squared blocks, so a rider 190 blocks away (36100) is
            // rejected; an anchor outside the world border also ends the wait.
            if (rider.distanceToSqr(target.anchor().getCenter()) > REACH * (double) REACH
                    || !world.getWorldBorder().isWithinBounds(target.anchor())) return true;
            // While the anchor holds screen channels, the seat is retried on a later tick rather
            // than abandoned.
            if (NativeVehicleTransfer.holdsScreenChannels(world, target.anchor())) return false;
            // A stationary target uses the chair helper. A vehicle target needs that vehicle
            // loaded in this level with its anchor within 2 blocks (squared distance 4) of the
            // recorded one before restoreTransferSeat is tried.
            var mounted = target.vehicle() == null
                    ? NativeChairMount.restoreVehicleRider(rider, target.seat())
                    : world.getEntity(target.vehicle()) instanceof NativeGroundVehicle craft
                    && NativeVehicleTransfer.anchor(craft).distSqr(target.anchor()) <= 4.0
                    && craft.restoreTransferSeat(rider, target.seat());
            // A failed mount keeps the wait alive until it expires.
            if (!mounted) return false;
            var persistent = rider.getPersistentData();
            var saved = persistent.getCompound(Player.PERSISTED_NBT_TAG);
            // Only the marker is written here; the receipt file is removed later, when a login
            // finds this marker.
            saved.putUUID(CONSUMED, handoff.operation());
            persistent.put(Player.PERSISTED_NBT_TAG, saved);
            return true;
        } catch (RejectedExecutionException busy) {
            return false;
        } catch (ExecutionException | IOException | IllegalArgumentException invalid) {
            LogUtils.getLogger().warn("Vehicle rider handoff retained for {}", rider.getUUID(), invalid);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Vehicle is written only for vehicle targets, so a tag holds 6 entries with a vehicle and 5
     * without, and read checks exactly that count.
     */
    private static CompoundTag write(Handoff handoff) {
        var tag = new CompoundTag();
        tag.putInt("Schema", 1);
        tag.putUUID("Operation", handoff.operation());
        tag.putString("Dimension", handoff.dimension());
        tag.putLong("Anchor", handoff.target().anchor().asLong());
        tag.putLong("Seat", handoff.target().seat().asLong());
        if (handoff.target().vehicle() != null) tag.putUUID("Vehicle", handoff.target().vehicle());
        return tag;
    }

    /**
     * Rejects any tag whose entry count, schema, field types or dimension length differ from what
     * write produces, including a dimension over 256 characters. For example, a tag with one
     * unknown extra key and no Vehicle has size 6 and fails.
     */
    private static Handoff read(CompoundTag tag) throws IOException {
        var vehicle = tag.contains("Vehicle");
        if (tag.size() != (vehicle ? 6 : 5) || !tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != 1
                || !tag.hasUUID("Operation") || (vehicle && !tag.hasUUID("Vehicle"))
                || !tag.contains("Dimension", Tag.TAG_STRING) || tag.getString("Dimension").length() > 256
                || !tag.contains("Anchor", Tag.TAG_LONG) || !tag.contains("Seat", Tag.TAG_LONG))
            throw new IOException("Invalid vehicle rider handoff");
        return new Handoff(tag.getUUID("Operation"), tag.getString("Dimension"),
                new Target(vehicle ? tag.getUUID("Vehicle") : null, BlockPos.of(tag.getLong("Anchor")),
                        BlockPos.of(tag.getLong("Seat"))));
    }

    /**
     * Files over 512 bytes are refused before decompression, which is itself bounded by an
     * NbtAccounter quota of 4096. An absent file yields null, which callers treat as no receipt.
     */
    private static CompoundTag readFile(Path path) throws IOException {
        try {
            if (Files.size(path) > 512) throw new IOException("Vehicle rider handoff byte bound");
            return NbtIo.readCompressed(path, NbtAccounter.create(4096));
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    /**
     * Shards receipts by the first two characters of the rider UUID; for example, a UUID beginning
     * 3f lands in evmevel/vehicle-riders/3f/<uuid>.nbt under the world root.
     */
    private static Path path(ServerLevel world, UUID rider) {
        var name = rider.toString();
        return world.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("evmevel/vehicle-riders")
                .resolve(name.substring(0, 2))
                .resolve(name + ".nbt");
    }

    private NativeVehicleRiderReceipts() {}
}
