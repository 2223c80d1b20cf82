/*
 * Keeps a per-world table from vehicle UUID to a transfer epoch and an active flag, saved with the
 * world, and uses it to refuse stale vehicle entities. A change goes through prepare, write and
 * publish in that order, and update runs all three. publish refuses an epoch lower than the stored
 * one. epoch and retired read the table, and joining cancels the join of an EntityGroundVehicle
 * that is retired or carries an older epoch than recorded. Every access to the table holds LOCK.
 */
package com.evmevel.vehicle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Which vehicle entity owns a hull, per world: each vehicle UUID has a transfer epoch and is either
 * active (a live entity owns the blocks) or retired (parked back into blocks). An entity saved
 * with an older epoch, or under a retired UUID, is refused when it joins the world, so cargo can
 * never exist twice.
 */
@Mod.EventBusSubscriber
public final class VehicleOwnership {
    private static final String NAME = "evmevel_vehicle_ownership";
    /**
     * Guards every read and write of the records map across all the static methods, because the
     * map itself is a plain HashMap.
     */
    private static final Object LOCK = new Object();

    private VehicleOwnership() {}

    /** The world's records, saved with the world. */
    public static final class Data extends WorldSavedData {
        final Map<UUID, Record> records = new HashMap<>();

        public Data(String name) {
            super(name);
        }

        @Override
        public void func_76184_a(NBTTagCompound tag) {
            // Loading replaces the whole table; an entry whose Id repeats overwrites the earlier
            // one.
            records.clear();
            NBTTagList list = tag.func_150295_c("Vehicles", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound entry = list.func_150305_b(i);
                records.put(entry.func_186857_a("Id"), new Record(entry.func_74763_f("TransferEpoch"), entry.func_74767_n("Active")));
            }
        }

        @Override
        public NBTTagCompound func_189551_b(NBTTagCompound tag) {
            NBTTagList list = new NBTTagList();
            for (Map.Entry<UUID, Record> entry : records.entrySet()) {
                NBTTagCompound item = new NBTTagCompound();
                item.func_186854_a("Id", entry.getKey());
                item.func_74772_a("TransferEpoch", entry.getValue().epoch);
                item.func_74757_a("Active", entry.getValue().active);
                list.func_74742_a(item);
            }
            tag.func_74782_a("Vehicles", list);
            return tag;
        }
    }

    private static Map<UUID, Record> records(World world) {
        // Without per-world storage a new empty map is returned each time, so writes to it are
        // lost and every reader sees no record.
        if (world.getPerWorldStorage() == null) return new HashMap<>();
        Data data = (Data) world.getPerWorldStorage().func_75742_a(Data.class, NAME);
        // The data object is created and registered on first use, so later lookups in the same
        // world return the same map.
        if (data == null) {
            data = new Data(NAME);
            world.getPerWorldStorage().func_75745_a(NAME, data);
        }
        return data.records;
    }

    /**
     * Marks the data as changed so it is saved with the world; publish calls records first, which
     * creates the data, so the lookup here finds it.
     */
    private static void changed(World world) {
        if (world.getPerWorldStorage() == null) return;
        WorldSavedData data = world.getPerWorldStorage().func_75742_a(Data.class, NAME);
        if (data != null) data.func_76185_a();
    }

    private static final class Record {
        final long epoch;
        final boolean active;

        Record(long epoch, boolean active) {
            this.epoch = epoch;
            this.active = active;
        }
    }

    /** A prepared ownership change: written, then published to the world. */
    public static final class Update {
        public final UUID id;
        public final long epoch;
        public final boolean active;
        /**
         * Set only by write; publish throws until it is true.
         */
        private boolean written;

        Update(UUID id, long epoch, boolean active) {
            this.id = id;
            this.epoch = epoch;
            this.active = active;
        }

        /**
         * Only sets the flag; nothing reaches the table until publish.
         */
        public void write() {
            written = true;
        }

        public void publish(WorldServer world) {
            if (!written) throw new IllegalStateException("Write the ownership update before publishing it");
            // The comparison and the put happen under one lock, so two publishes for the same id
            // cannot interleave between them.
            synchronized (LOCK) {
                Map<UUID, Record> records = records(world);
                Record previous = records.get(id);
                // An older epoch never replaces a newer one.
                if (previous != null && previous.epoch > epoch) throw new IllegalStateException("Vehicle ownership epoch went back");
                // An equal epoch is accepted and replaces the active flag. Example: stored epoch 5
                // active, then a publish of epoch 5 inactive retires the vehicle, while a publish
                // of epoch 4 throws.
                records.put(id, new Record(epoch, active));
                changed(world);
            }
        }
    }

    public static Update prepare(WorldServer world, UUID id, long epoch, boolean active) {
        // Negative epochs are refused, which keeps them apart from the -1 that epoch returns for
        // an unrecorded id.
        if (id == null || epoch < 0L) throw new IllegalArgumentException("Invalid vehicle ownership");
        return new Update(id, epoch, active);
    }

    /** Records the change and returns its epoch. */
    public static long update(WorldServer world, UUID id, long epoch, boolean active) throws java.io.IOException {
        // Runs the three steps in the required order; an IllegalStateException from publish
        // reaches the caller unchanged.
        Update update = prepare(world, id, epoch, active);
        update.write();
        update.publish(world);
        return update.epoch;
    }

    /** The recorded epoch, or -1 when the vehicle was never recorded. */
    public static long epoch(World world, UUID id) {
        synchronized (LOCK) {
            Record record = records(world).get(id);
            // -1 is lower than any accepted epoch, so an unrecorded vehicle compares as older than
            // every recorded one.
            return record == null ? -1L : record.epoch;
        }
    }

    /** True once the vehicle was parked back into blocks. */
    public static boolean retired(World world, UUID id) {
        synchronized (LOCK) {
            Record record = records(world).get(id);
            // An unrecorded id is not retired.
            return record != null && !record.active;
        }
    }

    @SubscribeEvent
    public static void joining(EntityJoinWorldEvent event) {
        // Entities other than EntityGroundVehicle pass unchecked, as do all joins into a world
        // whose flag is set.
        if (!(event.getEntity() instanceof EntityGroundVehicle) || event.getWorld().field_72995_K) return;
        EntityGroundVehicle craft = (EntityGroundVehicle) event.getEntity();
        synchronized (LOCK) {
            Record record = records(event.getWorld()).get(craft.func_110124_au());
            // An unrecorded UUID always joins. Example: record epoch 4 active; an entity saved
            // with transferEpoch 3 is cancelled and one with 4 or 5 joins; once the record turns
            // inactive, every entity with that UUID is cancelled.
            if (record != null && (!record.active || craft.transferEpoch < record.epoch)) event.setCanceled(true);
        }
    }
}
