/*
 * Gives each world, block position and slot (0..2) a State that turns the occupancy and motion
 * data of a reader into a locally timed insertion age and a rejection flag. sample reads the
 * shared VisualClock from System.nanoTime and the game's pause flag, and sampleAt takes the time
 * directly. Each call creates the State on first use and updates it. Positions per world are kept
 * in an access-ordered map capped at 2048, worlds are weakly keyed, and clear drops a world's
 * entries.
 */
package com.evmevel.neoforge;

import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.credentials.NativeTokenReader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Per-slot display time and rejection state for access-reader visuals. */
public final class NativeReaderVisualClock {
    public static final class State {
        private boolean initialized;
        private boolean present;
        private long sequence;
        private long deadline;
        private double started;
        private double rejectedUntil;
        private float age;
        private boolean rejected;

        public float age() {
            return age;
        }

        public boolean rejected() {
            return rejected;
        }

        public void observe(double now, NativeTokenReader.Visual visual,
                            NativeTokenReader.Motion motion) {
            if (!initialized) {
                initialized = true;
                present = visual.occupied();
                sequence = motion.sequence();
                // On the first observation an occupied slot is backdated by the motion's age so an
                // animation already under way continues, e.g. now 100 and age 5 give started 95;
                // an empty slot starts 20 back, meaning finished.
                started = now - (present ? motion.age() : 20);
                deadline = motion.rejectionDeadline();
                rejectedUntil = now + motion.rejectedFor();
            }
            if (!visual.occupied()) {
                present = false;
                age = 20.0F;
            } else {
                // A new insertion is detected when the slot becomes occupied or the sequence
                // changes, and it restarts the age from 0.
                if (!present || sequence != motion.sequence()) {
                    present = true;
                    sequence = motion.sequence();
                    started = now;
                }
                // Age is clamped to 0..20, so a gap of 27 gives 20 and a clock that moved
                // backwards gives 0.
                age = (float) Math.max(0D, Math.min(
                        20.0, now - started));
            }
            // The rejection window restarts only when the deadline value changes, so repeated
            // observations of the same rejection do not extend it.
            if (deadline != motion.rejectionDeadline()) {
                deadline = motion.rejectionDeadline();
                rejectedUntil = now + motion.rejectedFor();
            }
            rejected = now < rejectedUntil;
        }
    }

    private static final VisualClock CLOCK = new VisualClock();
    private static final Map<Object, LinkedHashMap<BlockPos, State[]>> WORLDS = new WeakHashMap<>();

    private NativeReaderVisualClock() {}

    public static State sample(Object world, BlockPos owner, int slot,
                               NativeTokenReader.Visual visual,
                               NativeTokenReader.Motion motion) {
        return sampleAt(world, owner, slot, visual, motion,
                CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused()));
    }

    public static State sampleAt(Object world, BlockPos owner, int slot,
                                 NativeTokenReader.Visual visual,
                                 NativeTokenReader.Motion motion, double now) {
        if (slot < 0 || slot > 2) throw new IllegalArgumentException("Reader visual slot");
        // Access order (the true argument) moves each looked-up position to the end, so the first
        // key is always the least recently used.
        LinkedHashMap<BlockPos, State[]> owners = WORLDS.computeIfAbsent(
                world, ignored -> new LinkedHashMap<>(16, 0.75F, true));
        State[] slots = owners.get(owner);
        if (slots == null) {
            slots = new State[3];
            // The key is stored as an immutable copy because the caller's BlockPos may be mutable
            // and change later.
            owners.put(owner.immutable(), slots);
            // Inserting the 2049th position evicts the least recently used one.
            if (owners.size() > 2048) owners.remove(owners.keySet().iterator().next());
        }
        State state = slots[slot];
        if (state == null) slots[slot] = state = new State();
        state.observe(now, visual, motion);
        return state;
    }

    public static void clear(Object world) {
        WORLDS.remove(world);
    }
}
