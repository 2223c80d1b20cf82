/*
 * Keeps static bookkeeping in concurrent maps of which terrain sections are observed and which
 * publication (world counter, generation, origin) each section carries, and decides when a
 * section's upload counts as done. Callers publish a section, and completed records the compiled
 * result on its task once the upload status is SUCCESSFUL. acknowledged then checks that the
 * section's current task carries that publication and reports exactly the compiled result now
 * present. Observation leases count interest per section, and clear starts a new world so older
 * publications stop being current.
 */
package com.evmevel.neoforge.client;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** Tracks which terrain section publications have been uploaded and acknowledged. */
public final class NativeSegmentedSectionUploads {
    private NativeSegmentedSectionUploads() {}

    public interface Section {
        BlockPos evmevel$terrainOrigin();
        Object evmevel$terrainCompiled();
        Object evmevel$terrainTask();
        boolean evmevel$terrainDirty();
    }

    public interface Task {
        void evmevel$terrainPublication(Publication publication);
        Publication evmevel$terrainPublication();
        Object evmevel$terrainUploaded();
        void evmevel$terrainUploaded(Object uploaded);
    }

    /**
     * Rejects a world or generation below 1 and a null origin, and keeps the immutable form of the
     * origin.
     */
    public record Publication(long world, long generation, BlockPos origin) {
        public Publication {
            if (world < 1L || generation < 1L || origin == null) throw new IllegalArgumentException("Section publication");
            origin = origin.immutable();
        }
    }

    private static final ConcurrentHashMap<Section, Publication> TRACKED = new ConcurrentHashMap<>();
    /**
     * Observer count per section; a section with no observers is removed rather than stored with
     * 0.
     */
    private static final ConcurrentHashMap<Section, Integer> OBSERVERS = new ConcurrentHashMap<>();
    private static volatile long world;
    private static volatile boolean holdAcknowledgements;

    /** Counted observer lease on a section; closing it releases one observation. */
    public static final class Observation implements AutoCloseable {
        private Section section;
        private Observation(Section section) {
            this.section = section;
            OBSERVERS.compute(section, (k, v) -> {
                // At most 4096 distinct sections may be observed at once, and a count overflowing
                // int throws.
                if (v == null && OBSERVERS.size() >= 4096) throw new IllegalStateException("Terrain observation bound");
                return v == null ? 1 : Math.addExact(v, 1);
            });
        }

        @Override public void close() {
            // Closing twice releases only once because the section reference is dropped first.
            Section s = section; if (s == null) return;
            section = null;
            OBSERVERS.computeIfPresent(s, (k, v) -> v == 1 ? null : v - 1);
        }
    }

    public static Observation observe(Section section) {
        return new Observation(Objects.requireNonNull(section));
    }

    public static boolean observed(Section section) { return OBSERVERS.containsKey(section); }
    public static int observers() { return OBSERVERS.size(); }

    /** Starts a new world generation and drops every tracked publication. */
    public static void clear() { world++; TRACKED.clear(); }

    public static Publication publication(Section section) { return TRACKED.get(section); }

    public static Publication publish(Section section, long generation) {
        // The world counter starts at 0, so the first publish raises it to 1, which Publication
        // requires.
        if (world == 0L) clear();
        Publication previous = TRACKED.get(section);
        BlockPos origin = section.evmevel$terrainOrigin();
        // An unchanged world, generation and origin returns the existing instance, keeping the
        // identity that current and acknowledged compare with ==.
        if (previous != null && previous.world() == world && previous.generation() == generation
                && previous.origin().equals(origin)) return previous;
        Publication next = new Publication(world, generation, origin);
        TRACKED.put(section, next);
        return next;
    }

    /**
     * Removes only if the section still maps to this exact publication, so a newer one is left in
     * place.
     */
    public static void remove(Section section, Publication publication) { TRACKED.remove(section, publication); }

    public static boolean current(Section section, Publication publication) {
        return publication != null && publication.world() == world && TRACKED.get(section) == publication
                && publication.origin().equals(section.evmevel$terrainOrigin());
    }

    /** Records the compiled result on the task once it reports a SUCCESSFUL upload for the section's current task. */
    public static void completed(Section section, Task task, Object result, Throwable failure) {
        if (failure == null && result instanceof Enum<?> status && status.name().equals("SUCCESSFUL")
                && section.evmevel$terrainTask() == task) task.evmevel$terrainUploaded(section.evmevel$terrainCompiled());
    }

    public static boolean observedUpload(Section section, Object beforeCompiled, Object beforeTask) {
        if (holdAcknowledgements || section.evmevel$terrainDirty()) return false;
        Object compiled = section.evmevel$terrainCompiled(), task = section.evmevel$terrainTask();
        // True only when both the compiled result and the task changed since the snapshot and the
        // new task reports having uploaded exactly that compiled result.
        return compiled != beforeCompiled && task != beforeTask && task instanceof Task receipt
                && receipt.evmevel$terrainUploaded() == compiled;
    }

    public static boolean acknowledged(Section section, Publication publication, Object before) {
        // Fails while acknowledgements are held, when the publication is stale or its origin
        // moved, or when the section is dirty.
        if (holdAcknowledgements || !current(section, publication) || section.evmevel$terrainDirty()) return false;
        Object current = section.evmevel$terrainCompiled();
        return current != before && section.evmevel$terrainTask() instanceof Task task
                && task.evmevel$terrainPublication() == publication
                && task.evmevel$terrainUploaded() == current;
    }

    public static int tracked() { return TRACKED.size(); }
}
