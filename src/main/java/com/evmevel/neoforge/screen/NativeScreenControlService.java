/*
 * Keeps a screen block's control rows registered as redstone channel members and keeps them in
 * step with the owner's saved data. The constructor turns each slot's saved NativeScreenControls
 * into mutable Row objects, and finishLoading or savedChanged registers the rows of publishing
 * slots. Edits such as configure, toggle, select, pulse and setEnabled change rows inside
 * NativeRedstoneChannels.batch and write back through publish, which hands a fresh snapshot to
 * Host.installControlData. The editing and configuring flags and the pendingSlots bitmask hold
 * back publication during nested edits until the outermost one finishes. A static per-level set of
 * services with running pulses lets the level tick handler end them, and every path through
 * level() must run on the server thread.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.copifier.NativeCopifierScreenEdit;
import com.evmevel.neoforge.redstone.NativeChannelLatch;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The static methods marked with SubscribeEvent are registered on the NeoForge event bus under
 * this mod id, so tick, load and unload run for every level.
 */
@EventBusSubscriber(modid = "evmevel")
public final class NativeScreenControlService {
    /**
     * The block entity that owns the screen. It supplies each slot's saved data and limits and
     * receives the rebuilt data. By default it has two slots, all rows are active, and row
     * channels are used unchanged.
     */
    public interface Host extends NativeChannelMember {
        default int controlSlots() {
            return 2;
        }

        NativeScreenControls controls(int slot);

        int rowCapacity(int slot);

        boolean supportsRowSlot(int slot);

        default boolean publishesRows(int slot) {
            return true;
        }

        default int activeRowCount(int slot) {
            return rowCapacity(slot);
        }

        /**
         * Maps a row's selected channels to the channels it really uses. Row keeps both: the
         * selection is saved, and the mapped list is what it reads and transmits.
         */
        default ChannelList rowChannels(ChannelList channels) {
            return channels;
        }

        /**
         * When true, a row with no channels is switched or set locally by toggle, select and pulse
         * without touching redstone, and setChannelLevel leaves it alone unless it is a status
         * row.
         */
        default boolean unwiredRows() {
            return false;
        }

        int rowTransmissionRange();

        /**
         * The mutation argument is the notify flag passed through publish. Copied data arrives
         * through stageCopiedControls instead.
         */
        void installControlData(int slot, NativeScreenControls control, boolean mutation);

        default void stageCopiedControls(int slot, NativeScreenControls control) {
            installControlData(slot, control, false);
        }

        default void reconcileControlOutput() {
        }
    }

    /**
     * Services that have a pulse still running, keyed by level identity. The tick handler walks
     * this map, arm and disarm keep it current, and unload drops the whole entry for a level.
     */
    private static final Map<ServerLevel, Set<NativeScreenControlService>> ACTIVE = new IdentityHashMap<>();
    /**
     * Levels that have fired Unload and not fired Load since. While a level is in this set,
     * level() returns null. The set holds levels weakly, so a level it lists can still be
     * collected.
     */
    private static final Set<ServerLevel> CLOSED = Collections.newSetFromMap(new WeakHashMap<>());

    private final Host owner;
    /**
     * One row list per slot, using the same index as headers.
     */
    private final List<List<Row>> rows;
    /**
     * Last data for each slot. Its enabled flag and title are what count, because currentData
     * rebuilds the rows from the live Row objects. configure even stores an empty row list here.
     */
    private final NativeScreenControls[] headers;
    /**
     * Rows currently announced to NativeRedstoneChannels. Row does not override equals, so
     * membership depends on the object and not its content.
     */
    private final Set<Row> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set by finishLoading, configure and transmissionChanged, and cleared by stop or by a
     * savedChanged that cannot resume. Without it, arm and the tick handler never track pulses.
     */
    private boolean initialized;
    private boolean configuring;
    private boolean editing;
    /**
     * One bit per slot whose publication was deferred while configuring was set. For example, slot
     * 1 sets bit value 2.
     */
    private int pendingSlots;

    /**
     * Only reads data. Nothing is registered until finishLoading.
     */
    public NativeScreenControlService(Host owner) {
        this.owner = owner;
        headers = new NativeScreenControls[owner.controlSlots()];
        rows = new ArrayList<>(headers.length);
        for (int slot = 0; slot < headers.length; slot++) {
            headers[slot] = owner.controls(slot);
            rows.add(readRows(slot, headers[slot]));
        }
    }

    private List<Row> readRows(int slot, NativeScreenControls data) {
        List<Row> result = new ArrayList<>();
        for (NativeScreenControls.Row row : data.rows()) result.add(new Row(slot, row));
        return result;
    }

    /**
     * Returns null when the block entity is not in a server level, when that level is closed, or
     * when its channel system is not open. It throws if called from any thread other than the
     * server thread.
     */
    private ServerLevel level() {
        if (!(owner.channelBlockEntity().getLevel() instanceof ServerLevel world))
            return null;
        if (!world.getServer().isSameThread()) throw new IllegalStateException("Screen controls require server thread");
        return CLOSED.contains(world) || !NativeRedstoneChannels.open(world) ? null : world;
    }

    private boolean live() {
        return level() != null && owner.isChannelMemberActive();
    }

    /**
     * Reloads every slot from the owner's saved data. The old registered rows are captured first,
     * because the reload replaces them with new Row objects. If the service had been initialized
     * and is still live, the new rows are registered before the old ones are withdrawn. withdraw
     * refreshes the rows still registered, so this order lets the new rows pick up signal levels
     * as each old row goes away. Otherwise the old rows are dropped and the service waits for
     * finishLoading.
     */
    public void savedChanged() {
        boolean resume = initialized;
        List<Row> old = registeredRows();
        for (int slot = 0; slot < headers.length; slot++) {
            headers[slot] = owner.controls(slot);
            rows.set(slot, readRows(slot, headers[slot]));
        }
        if (resume && live()) {
            mutate(() -> {
                registerCurrent();
                withdraw(old);
            });
        } else {
            withdraw(old);
            initialized = false;
        }
        if (resume && live()) owner.reconcileControlOutput();
        arm();
    }

    /**
     * Does nothing while the owner is inactive or no usable level exists, so initialization can be
     * retried later.
     */
    public void finishLoading() {
        if (!live()) return;
        initialized = true;
        mutate(() -> {
            registerCurrent();
            owner.reconcileControlOutput();
        });
        arm();
    }

    private void mutate(Runnable operation) {
        ServerLevel world = level();
        if (world != null) NativeRedstoneChannels.batch(world, operation);
    }

    /**
     * A slot publishes only when its saved header is enabled and the owner also allows it.
     */
    private boolean publishes(int slot) {
        return headers[slot].enabled() && owner.publishesRows(slot);
    }

    /**
     * A row counts only while it is still in its slot's current list and its position is below
     * activeRowCount. With an activeRowCount of 3, the row at index 3 or higher is held back even
     * if it is stored.
     */
    private boolean admitted(Row row) {
        int index = rows.get(row.slot).indexOf(row);
        return index >= 0 && index < owner.activeRowCount(row.slot);
    }

    /**
     * Announces the row only the first time it is added. A row that is already registered gets no
     * second channelsChanged call.
     */
    private void register(Row row) {
        if (admitted(row) && registered.add(row)) NativeRedstoneChannels.channelsChanged(row);
    }

    /**
     * Unlike register, this announces every admitted row again, including rows that were already
     * registered.
     */
    private void registerCurrent() {
        for (int slot = 0; slot < headers.length; slot++)
            if (publishes(slot)) for (Row row : rows.get(slot)) if (admitted(row)) {
                registered.add(row);
                NativeRedstoneChannels.channelsChanged(row);
            }
    }

    /**
     * Registers newly admitted rows of publishing slots and withdraws registered rows whose slot
     * no longer publishes, then lets the owner reconcile its output.
     */
    void refreshPublication() {
        if (!initialized || !live()) return;
        mutate(() -> {
            for (int slot = 0; slot < headers.length; slot++)
                if (publishes(slot)) for (Row row : rows.get(slot)) register(row);
            withdraw(registeredRows().stream().filter(row -> !publishes(row.slot)).toList());
            owner.reconcileControlOutput();
        });
        arm();
    }

    /**
     * Lists rows in slot order, then adds registered rows that are no longer in any slot list,
     * such as rows replaced by a reload. The result is a new list, so callers can withdraw while
     * they iterate over it.
     */
    private List<Row> registeredRows() {
        List<Row> result = new ArrayList<>();
        for (List<Row> side : rows) for (Row row : side) if (registered.contains(row)) result.add(row);
        for (Row row : registered) if (!result.contains(row)) result.add(row);
        return result;
    }

    /**
     * Each removed row is unregistered, and then every remaining registered row is refreshed so
     * its level no longer counts the removed row. Withdrawing 2 rows while 3 remain does 6
     * refreshes. Without a usable level, rows leave only the local set.
     */
    private void withdraw(Collection<Row> old) {
        for (Row row : old) {
            registered.remove(row);
            if (level() != null) {
                NativeRedstoneChannels.unregister(row);
                if (owner.isChannelMemberActive())
                    for (Row remaining : registeredRows()) refresh(remaining);
            }
        }
    }

    /**
     * Disarms before withdrawing, and clearing initialized keeps arm from tracking pulses again.
     */
    public void stop() {
        initialized = false;
        disarm();
        withdraw(registeredRows());
    }

    /**
     * Builds the slot's data from each row's snapshot, keeping the header's enabled flag and
     * title.
     */
    private NativeScreenControls currentData(int slot) {
        List<NativeScreenControls.Row> values = new ArrayList<>();
        for (Row row : rows.get(slot)) values.add(row.snapshot());
        return new NativeScreenControls(headers[slot].enabled(), headers[slot].title(), values);
    }

    /**
     * While a configure or copy is running, this only marks the slot. The outermost call publishes
     * the slot once it finishes.
     */
    private void publish(int slot, boolean notify) {
        if (configuring) {
            pendingSlots |= 1 << slot;
            return;
        }
        NativeScreenControls next = currentData(slot);
        headers[slot] = next;
        owner.installControlData(slot, next, notify);
    }

    public boolean editing() {
        return editing;
    }

    /**
     * Rejects everything during an edit. The index must be below both the stored row count and
     * activeRowCount.
     */
    private boolean valid(int slot, int index) {
        return !editing
                && live()
                && slot >= 0
                && slot < headers.length
                && publishes(slot)
                && index >= 0
                && index < rows.get(slot).size()
                && index < owner.activeRowCount(slot);
    }

    /**
     * Takes the strongest level received on any of the row's channels. Channel levels 0, 7 and 3
     * give 7. The level is looked up again for every channel.
     */
    private void refresh(Row row) {
        if (!admitted(row)) return;
        int received = 0;
        for (int c = 0; c < row.channels.size(); c++) received = Math.max(received, NativeRedstoneChannels.level(level(), owner.channelPosition(), row.channels.get(c)));
        row.setChannelLevel(received);
    }

    public boolean configure(int slot, NativeScreenRowEdit edit) {
        return configure(slot, edit, true, false);
    }

    public boolean configure(int slot, NativeScreenRowEdit edit, boolean enabled) {
        return configure(slot, edit, enabled, false);
    }

    /**
     * A copied call skips the editing check and supportsRowSlot, because applyCopied has already
     * set editing. New rows inherit their mode flags, range, levels and latched channels from the
     * old row at the same index, trimmed to the new channels. A position with no old row starts at
     * min 5 and max 15 with nothing latched. Value, active and pulse end always start at zero.
     */
    private boolean configure(int slot, NativeScreenRowEdit edit, boolean enabled, boolean copied) {
        if ((editing && !copied)
                || !live()
                || edit == null
                || slot < 0
                || slot >= headers.length
                || !copied && !owner.supportsRowSlot(slot)
                || edit.rows().size() > owner.rowCapacity(slot)) return false;
        // True when called inside applyCopied. In that case publication is left to the outer call.
        boolean nested = configuring;
        List<Row> oldRows = rows.get(slot);
        List<Row> next = new ArrayList<>();
        for (int i = 0; i < edit.rows().size(); i++) {
            NativeScreenRowEdit.Row choice = edit.rows().get(i);
            Row old = i < oldRows.size() ? oldRows.get(i) : null;
            next.add(new Row(slot, new NativeScreenControls.Row(choice.label(), choice.channels(), old != null && old.slider,
                    old != null && old.pulse, old == null ? 5 : old.min, old == null ? 15 : old.max, 0,
                    old == null ? Map.of() : old.levels,
                    old == null ? ChannelList.EMPTY
                            : old.latched.intersect(owner.rowChannels(choice.channels())), false, 0L, old != null && old.status)));
        }
        // Copied out before registered is changed, since withdraw removes entries from it.
        List<Row> previous = new ArrayList<>(oldRows.stream().filter(registered::contains).toList());
        configuring = true;
        editing = true;
        try {
            rows.set(slot, next);
            // The empty row list is only a placeholder. Publication rebuilds the rows from next.
            headers[slot] = new NativeScreenControls(enabled, edit.title(), List.of());
            initialized = true;
            mutate(() -> {
                // New rows are registered before the old ones are withdrawn and then refreshed,
                // matching savedChanged.
                if (publishes(slot)) for (Row row : next) register(row);
                withdraw(previous);
                if (publishes(slot)) for (Row row : next) refresh(row);
                for (int i = 0; i < next.size(); i++) {
                    Row row = next.get(i);
                    // Each row is unregistered before its mode changes. Pulse and status flags
                    // alter transmittedChannels and isChannelLatch, so the row is announced again
                    // afterwards if it is admitted.
                    NativeRedstoneChannels.unregister(row);
                    NativeScreenRowEdit.Row choice = edit.rows().get(i);
                    row.status = choice.status();
                    row.pulse = choice.pulse();
                    row.slider = !row.pulse && choice.slider();
                    // Pulse and status rows keep no latch state.
                    if (row.pulse || row.status) {
                        row.latched = ChannelList.EMPTY;
                        row.levels.clear();
                    }
                    if (!row.pulse) row.until = 0;
                    // max is clamped to 3..15, and min to 1..max-2, where a min of 0 means 5. A
                    // max of 20 with min 14 gives max 15 and min 13. A max of 2 with min 0 gives
                    // max 3 and min 1.
                    row.max = Math.max(3, Math.min(15, choice.max()));
                    row.min = Math.max(1, Math.min(row.max - 2, choice.min() == 0 ? 5 : choice.min()));
                    row.dirty = true;
                    if (publishes(slot) && admitted(row)) NativeRedstoneChannels.channelsChanged(row);
                    refresh(row);
                }
            });
        } finally {
            // The outermost call publishes every marked slot with notify. editing is cleared and
            // arm runs even if one of those publications throws.
            configuring = nested;
            pendingSlots |= 1 << slot;
            if (!nested) {
                int publish = pendingSlots;
                pendingSlots = 0;
                try {
                    for (int i = 0; i < headers.length; i++)
                        if ((publish & 1 << i) != 0) publish(i, true);
                } finally {
                    editing = false;
                    arm();
                }
            }
        }
        return true;
    }

    void transmissionChanged() {
        transmissionChanged(false);
    }

    /**
     * Withdraws all rows, announces the owner again, then registers and refreshes every row. This
     * throws instead of returning false. Afterwards slots 0 and 1 are always published without
     * notify, and higher slots only if they are enabled or have rows. A nested call marks slots 0
     * and 1 (mask 3) for applyCopied to stage.
     */
    private void transmissionChanged(boolean copied) {
        if ((editing && !copied) || !live()) throw new IllegalStateException("Screen transmission owner unavailable");
        boolean nested = configuring;
        configuring = true;
        editing = true;
        try {
            mutate(() -> {
                withdraw(registeredRows());
                NativeRedstoneChannels.unregister(owner);
                NativeRedstoneChannels.channelsChanged(owner);
                initialized = true;
                registerCurrent();
                for (List<Row> side : rows)
                    for (Row row : side) refresh(row);
            });
        } finally {
            configuring = nested;
            if (!nested) {
                pendingSlots = 0;
                int slot = 0;
                try {
                    for (; slot < headers.length; slot++)
                        if (slot < 2 || headers[slot].enabled() || !rows.get(slot).isEmpty())
                        publish(slot, false);
                    owner.reconcileControlOutput();
                } finally {
                    editing = false;
                    arm();
                }
            } else pendingSlots |= 3;
        }
    }

    /**
     * Applies a copy in a fixed order: the scalar callback, enabled flags for the planned
     * surfaces, row layouts, the footer callback, the transmission callback, and optionally a
     * transmission rebuild. The finally block stages slots 0 and 1 and any marked slot through
     * stageCopiedControls and resets every flag, even when a step throws.
     */
    boolean applyCopied(NativeCopifierScreenEdit.Plan plan, Runnable scalar, Runnable footer, Runnable transmission,
            boolean changeTransmission) {
        if (editing || !live()) return false;
        configuring = true;
        editing = true;
        try {
            scalar.run();
            for (int slot = 0; slot < 2; slot++) {
                if (slot == 0 ? !plan.surface0() : !plan.surface1()) continue;
                boolean enabled = plan.scalar().controls().get(slot).enabled();
                NativeScreenControls previous = headers[slot];
                // An unchanged enabled flag is skipped and leaves its slot unmarked.
                if (previous.enabled() == enabled) continue;
                headers[slot] = new NativeScreenControls(enabled, previous.title(), previous.rows());
                if (publishes(slot)) {
                    for (Row row : rows.get(slot)) register(row);
                    for (Row row : rows.get(slot)) refresh(row);
                } else withdraw(new ArrayList<>(rows.get(slot).stream().filter(registered::contains).toList()));
                pendingSlots |= 1 << slot;
            }
            if (plan.rows() != null)
                for (int slot = 0; slot < plan.rows().size(); slot++) {
                    NativeCopifierScreenEdit.RowEdit edit = plan.rows().get(slot);
                    // configure refusing a copy throws, so the finally block still stages whatever
                    // was applied before the failure.
                    if (!configure(slot, edit.choices(), edit.enabled(), true))
                        throw new IllegalStateException("Prevalidated Screen row copy refused");
                }
            footer.run();
            transmission.run();
            if (changeTransmission) transmissionChanged(true);
            return true;
        } finally {
            for (int slot = 0; slot < headers.length; slot++)
                if (slot < 2 || (pendingSlots & 1 << slot) != 0) {
                    NativeScreenControls data = currentData(slot);
                    headers[slot] = data;
                    owner.stageCopiedControls(slot, data);
                }
            editing = false;
            configuring = false;
            pendingSlots = 0;
            arm();
        }
    }

    /**
     * Status and slider rows cannot be toggled, and pulse rows start a pulse instead. For wired
     * rows, the latch goes to 0 only if every channel already carries a signal, and otherwise to
     * 15. Channels at 15 and 0 give 15.
     */
    public boolean toggle(int slot, int index) {
        if (!valid(slot, index)) return false;
        Row row = rows.get(slot).get(index);
        if (row.status || row.slider) return false;
        if (row.pulse) return pulse(slot, index);
        if (row.channels.isEmpty()) {
            if (!owner.unwiredRows()) return false;
            row.active = !row.active;
            row.dirty = true;
            publish(slot, true);
            return true;
        }
        boolean all = true;
        ServerLevel world = level();
        for (int i = 0; i < row.channels.size(); i++) if (NativeRedstoneChannels.level(world, owner.channelPosition(), row.channels.get(i)) == 0) {
            all = false;
            break;
        }
        NativeRedstoneChannels.latchLevelChanged(row, all ? 0 : 15);
        return true;
    }

    /**
     * The segment must be 0 to 3. SignalControlData.levelForStep turns it into a level using the
     * row's min and max. An unwired row keeps that level locally and counts as active when it is
     * above 0.
     */
    public boolean select(int slot, int index, int segment) {
        if (!valid(slot, index) || segment < 0 || segment > 3) return false;
        Row row = rows.get(slot).get(index);
        if (!row.slider) return false;
        int output = SignalControlData.levelForStep(segment, row.min, row.max);
        if (owner.unwiredRows() && row.channels.isEmpty()) {
            row.value = output;
            row.active = output > 0;
            row.dirty = true;
            publish(slot, true);
            return true;
        }
        NativeRedstoneChannels.latchLevelChanged(row, output);
        return true;
    }

    /**
     * For a wired row, a missing channel list only matters when unwired rows are not allowed. The
     * pulse lasts 20 game ticks: at game time 1000 it ends at 1020. arm then finds the pulse and
     * adds the service to the tick set.
     */
    boolean pulse(int slot, int index) {
        if (!valid(slot, index)) return false;
        Row row = rows.get(slot).get(index);
        if (!row.pulse || row.channels.isEmpty() && !owner.unwiredRows()) return false;
        row.until = level().getGameTime() + 20L;
        row.dirty = true;
        mutate(() -> {
            publish(slot, true);
            NativeRedstoneChannels.outputChanged(row);
        });
        arm();
        return true;
    }

    /**
     * Setting the flag it already has succeeds without doing anything. The new flag is installed
     * before the registration change and installed again, this time with notify, after it.
     */
    public boolean setEnabled(int slot, boolean enabled) {
        if (editing || !live() || slot < 0 || slot >= headers.length) return false;
        if (headers[slot].enabled() == enabled) return true;
        NativeScreenControls old = headers[slot];
        headers[slot] = new NativeScreenControls(enabled, old.title(), old.rows());
        mutate(() -> {
            publish(slot, false);
            if (enabled) registerCurrent();
            else withdraw(new ArrayList<>(rows.get(slot).stream().filter(registered::contains).toList()));
            publish(slot, true);
        });
        arm();
        return true;
    }

    /**
     * Ends every pulse whose end time has been reached and reports whether any pulse is still
     * running. With an end time of 1020, now 1019 leaves the pulse pending and now 1020 ends it.
     * The one-element array lets the lambda record that result.
     */
    boolean expire(long now) {
        if (!live()) return false;
        boolean[] pending = {false};
        mutate(() -> {
            for (int slot = 0; slot < headers.length; slot++)
                if (publishes(slot)) for (Row row : rows.get(slot)) {
                    if (!admitted(row) || row.until <= 0L) continue;
                    if (now >= row.until) {
                        row.until = 0L;
                        row.dirty = true;
                        publish(slot, true);
                        NativeRedstoneChannels.outputChanged(row);
                    } else pending[0] = true;
                }
        });
        return pending[0];
    }

    private boolean hasPulses() {
        for (int slot = 0; slot < headers.length; slot++)
            if (publishes(slot)) for (Row row : rows.get(slot))
                if (admitted(row) && row.pulse && row.until > 0L) return true;
        return false;
    }

    /**
     * Reads the block entity's level directly instead of through level(), so it still removes the
     * entry after the level has closed or its channels have stopped.
     */
    private void disarm() {
        if (owner.channelBlockEntity().getLevel() instanceof ServerLevel world) {
            Set<NativeScreenControlService> active = ACTIVE.get(world);
            if (active != null) {
                active.remove(this);
                if (active.isEmpty()) ACTIVE.remove(world);
            }
        }
    }

    /**
     * Keeps the service in the tick set exactly while it is initialized, live and has a running
     * pulse.
     */
    private void arm() {
        ServerLevel world = level();
        if (world != null && initialized && owner.isChannelMemberActive() && hasPulses())
            ACTIVE.computeIfAbsent(world, unused -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        else disarm();
    }

    static int activeCount(ServerLevel world) {
        Set<NativeScreenControlService> active = ACTIVE.get(world);
        return active == null ? 0 : active.size();
    }

    /**
     * Iterates over a copy, because disarm removes entries from the set during the loop.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        Set<NativeScreenControlService> services = ACTIVE.get(world);
        if (services == null || services.isEmpty()) return;
        for (NativeScreenControlService service : new ArrayList<>(services)) {
            if (!service.initialized || !service.owner.isChannelMemberActive() || !service.expire(world.getGameTime())) service.disarm();
        }
    }

    /**
     * Reopens a level object that loads again after an unload.
     */
    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel world)
            CLOSED.remove(world);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel world) {
            CLOSED.add(world);
            ACTIVE.remove(world);
        }
    }

    /**
     * Live state of one control row, and the object registered as a channel latch. projection
     * caches the last snapshot, and dirty marks when the cache must be rebuilt.
     */
    private final class Row implements NativeChannelLatch {
        final int slot;
        final String label;
        final ChannelList selected;
        final ChannelList channels;
        boolean slider;
        boolean pulse;
        boolean status;
        int min;
        int max;
        /**
         * Explicit levels per channel. Only keys among the row's channels are kept.
         */
        final Map<Integer, Integer> levels;
        ChannelList latched;
        int value;
        boolean active;
        /**
         * Game time at which the pulse ends. A value of 0 means no pulse is running.
         */
        long until;
        NativeScreenControls.Row projection;
        boolean dirty;

        /**
         * Saved levels and latched channels are trimmed to the mapped channels. Saved levels {1:7,
         * 4:15} with channels {1,2} leave {1:7}.
         */
        Row(int slot, NativeScreenControls.Row saved) {
            this.slot = slot;
            projection = saved;
            label = saved.label();
            selected = saved.channels();
            channels = NativeScreenControlService.this.owner.rowChannels(selected);
            slider = saved.slider();
            pulse = saved.pulse();
            status = saved.status();
            min = saved.min();
            max = saved.max();
            levels = new HashMap<>(saved.levels());
            levels.keySet().removeIf(channel -> !channels.contains(channel));
            latched = saved.latched().intersect(channels);
            value = saved.level();
            active = saved.active();
            until = saved.pulseUntil();
        }

        /**
         * Until the row is marked dirty, this returns the saved row or the last built one.
         */
        NativeScreenControls.Row snapshot() {
            if (dirty) {
                projection = new NativeScreenControls.Row(label, selected, slider, pulse, min, max, value, levels,
                        latched, active, until, status);
                dirty = false;
            }
            return projection;
        }

        @Override
        public BlockEntity channelBlockEntity() {
            return NativeScreenControlService.this.owner.channelBlockEntity();
        }

        @Override
        public ChannelList getRedstoneChannels() {
            return channels;
        }

        /**
         * Status rows only listen: they transmit nothing but still read their channels.
         */
        @Override
        public ChannelList transmittedChannels() {
            return status ? ChannelList.EMPTY : channels;
        }

        @Override
        public int transmissionRange() {
            return NativeScreenControlService.this.owner.rowTransmissionRange();
        }

        /**
         * Stays active only while the owner is active, the row is registered and its slot
         * publishes.
         */
        @Override
        public boolean isChannelMemberActive() {
            return NativeScreenControlService.this.owner.isChannelMemberActive() && registered.contains(this) && publishes(slot);
        }

        /**
         * Status rows emit 0. Pulse rows emit 15 until their end time, and others emit their
         * latched level.
         */
        @Override
        public int localSignalLevel(int channel) {
            return status ? 0 : pulse ? until > 0L
                    && NativeScreenControlService.this.owner.channelBlockEntity().getLevel().getGameTime() < until ? 15 : 0
                    : latchedLevel(channel);
        }

        @Override
        public boolean isChannelLatch() {
            return !pulse && !status;
        }

        /**
         * An empty channel list is never on.
         */
        @Override
        public boolean latchOn() {
            return !channels.isEmpty() && latched.containsAll(channels);
        }

        @Override
        public ChannelList latchedChannels() {
            return latched;
        }

        /**
         * An explicit level wins, otherwise a latched channel gives 15. With levels {3:9} and
         * latched {3,5}, channel 3 gives 9, channel 5 gives 15 and channel 6 gives 0.
         */
        @Override
        public int latchedLevel(int channel) {
            return levels.getOrDefault(channel, latched.contains(channel) ? 15 : 0);
        }

        @Override
        public void applyLinkedLatch(boolean on) {
            applyLinkedChannels(on ? channels : ChannelList.EMPTY);
        }

        /**
         * Publishes without notify, and only when the latched set really changes.
         */
        @Override
        public void applyLinkedChannels(ChannelList next) {
            if (!latched.equals(next)) {
                latched = next;
                dirty = true;
                NativeScreenControlService.this.publish(this.slot, false);
            }
        }

        /**
         * The latched set is derived from the incoming levels, so both stay consistent. The map is
         * copied in instead of being kept.
         */
        @Override
        public void applyLinkedLevels(Map<Integer, Integer> next) {
            ChannelList active = NativeChannelLatch.activeChannels(next);
            if (!levels.equals(next) || !latched.equals(active)) {
                levels.clear();
                levels.putAll(next);
                latched = active;
                dirty = true;
                NativeScreenControlService.this.publish(this.slot, false);
            }
        }

        /**
         * Ignores rows that have been replaced, and unwired non-status rows whose state is set
         * locally. A status row stores the level and is never active. Other rows become active
         * only when every channel carries a signal, and slider rows also store the level.
         * Publication, with notify, happens only on a change.
         */
        @Override
        public void setChannelLevel(int level) {
            if (!rows.get(slot).contains(this) || channels.isEmpty() && owner.unwiredRows() && !status) return;
            if (status) {
                if (value != level || active) {
                    value = level;
                    active = false;
                    dirty = true;
                    NativeScreenControlService.this.publish(this.slot, true);
                }
                return;
            }
            boolean changed = false;
            if (slider && value != level) {
                value = level;
                changed = true;
            }
            boolean all = !channels.isEmpty();
            ServerLevel world = NativeScreenControlService.this.level();
            if (world == null) return;
            for (int i = 0; i < channels.size(); i++)
                if (NativeRedstoneChannels.level(world, owner.channelPosition(), channels.get(i)) == 0) {
                    all = false;
                    break;
                }
            if (active != all) {
                active = all;
                changed = true;
            }
            if (changed) {
                dirty = true;
                NativeScreenControlService.this.publish(this.slot, true);
            }
        }
    }
}
