/*
 * Tracks the redstone control rows of display screens and cockpits carried on a vehicle. The
 * server factory reads each cell's saved tile data into panels of surfaces of controls, and the
 * client factory builds the same layout from visual cells so slot offsets line up; a packed levels
 * array holds each surface's row signals and visibility flag, and is sent through publicData and
 * accepted by receive. Clicks found by hit or cockpitHit go to activate, which rewrites a
 * control's row, republishes its channel strengths and marks its panel changed. expire ends
 * pulses, sample reads powered inputs, and snapshot writes changed rows back into tile data.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.screen.NativeDisplayArmBlock;
import com.evmevel.neoforge.screen.NativeDisplayArmData;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.screen.NativeScreenSplitRows;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeCockpitOptions;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelSpatialPolicy;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class NativeVehicleMeters {
    /**
     * A hit on one control: surface is the panel slot, row is the control index in it, and segment
     * is the slider step, or -1 when the row is not a slider.
     */
    record Click(int surface, int row, int segment) {}
    /**
     * instrumentAction is -1 when built through the two-argument constructor; distance lets
     * cockpitHit keep the nearest hit.
     */
    record CockpitClick(Click click, int instrumentAction, double distance) {
        CockpitClick(Click click, double distance) { this(click, -1, distance); }
    }
    /**
     * A cockpit touch surface whose visibility follows the levels of its channels; capturedActive
     * seeds the visible flag before the first sample.
     */
    private record Receiver(Panel panel, int slot, ChannelList channels, int activation,
                            boolean capturedActive) {}

    /**
     * One block carrying controls; offset is where its slots begin in levels, taken from slotCount
     * when created, so the order panels are added fixes every slot index.
     */
    private static final class Panel {
        final BlockPos pos;
        final int offset;
        final int range;
        final boolean local;
        final boolean splitMain;
        final Surface[] surfaces;
        final NativeVehicleCockpit cockpit;
        final ChannelList defaultTargets;

        Panel(BlockPos pos, int offset, int range, boolean local, NativeVehicleCockpit cockpit,
              boolean splitMain, int slots, ChannelList defaultTargets) {
            this.pos = pos;
            this.offset = offset;
            this.range = range;
            this.local = local;
            this.cockpit = cockpit;
            this.splitMain = splitMain;
            this.defaultTargets = defaultTargets;
            surfaces = new Surface[slots];
        }

        /**
         * Rows without their own channels fall back to the panel defaults, which are empty for
         * screen panels and come from the cockpit transmission settings for cockpits.
         */
        ChannelList targets(NativeScreenControls.Row row) {
            return row.channels().isEmpty() ? defaultTargets : row.channels();
        }
    }
    private static final class Surface {
        final String title;
        final ScreenControlLayout.Projection geometry;
        final List<Control> controls = new ArrayList<>();
        Surface(String title, ScreenControlLayout.Projection geometry) {
            this.title = title;
            this.geometry = geometry;
        }

        /**
         * Rebuilds the saved controls from the current rows, always enabled, in their original
         * order.
         */
        NativeScreenControls saved() {
            return new NativeScreenControls(true, title, controls.stream().map(c -> c.row).toList());
        }
    }
    /**
     * index is the row position within its surface and selects the 4-bit field in levels that
     * shows this control.
     */
    private static final class Control {
        final Panel panel;
        final int surface;
        final int index;
        NativeScreenControls.Row row;
        Control(Panel panel, int surface, int index, NativeScreenControls.Row row) {
            this.panel = panel;
            this.surface = surface;
            this.index = index;
            this.row = row;
        }

        /**
         * A pulse row outputs full strength 15 until its pulseUntil is reset to 0; other rows give
         * their per-channel latched level.
         */
        int output(int channel) {
            return row.pulse() ? row.pulseUntil() > 0L ? 15 : 0 : row.latchedLevel(channel);
        }
    }

    /**
     * Length of a click pulse in ticks, added to the current time by activate.
     */
    private static final int PULSE_TICKS = 20;
    /**
     * Bit 28 of a surface entry, above the 4-bit row fields, which only reach it at the eighth row
     * (index 7, shift 28).
     */
    static final int COCKPIT_VISIBLE = 0x10000000;

    /**
     * Keyed by block position; insertion order is the order in which slot offsets were handed out.
     */
    private final Map<BlockPos, Panel> panels = new LinkedHashMap<>();
    /**
     * Status rows, which show a read signal instead of emitting one; sample walks them using
     * cursor.
     */
    private final List<Control> inputs = new ArrayList<>();
    private final List<Receiver> receivers = new ArrayList<>();
    /**
     * Channel number to each control currently sending a positive strength on it; entries are
     * removed when they drop to 0, so channelOutput only sees live sources.
     */
    private final Map<Integer, Map<Control, Integer>> channels = new HashMap<>();
    /**
     * Local panels mapped to the highest row signal they show; an absent key means 0.
     */
    private final Map<BlockPos, Integer> locals = new HashMap<>();
    /**
     * Pulse controls bucketed by their end tick, so expire can take the earliest buckets in order.
     */
    private final TreeMap<Long, Set<Control>> pulses = new TreeMap<>();
    /**
     * Positions whose rows were edited; snapshot rewrites only these cells.
     */
    private final Set<BlockPos> changedPanels = new HashSet<>();
    /**
     * savedInput and savedSnapshot cache the last snapshot result for reuse while nothing changes.
     */
    private NativeTransferSnapshot savedInput;
    private NativeTransferSnapshot savedSnapshot;
    // One entry per surface: 4 bits of signal per control row, plus the cockpit visibility flag.
    private int[] levels = new int[0];
    /**
     * Next index into inputs for the round-robin read in sample.
     */
    private int cursor;
    /**
     * Growth in bytes the saved tile data may need once every latchable row is on, summed over
     * panels.
     */
    private int reservedBytes;
    /**
     * Running total of slots; each new panel takes the current value as its offset.
     */
    private int slotCount;
    /**
     * Set by replace and cleared by snapshot; presentationDirty tracks levels edits for sample
     * instead.
     */
    private boolean changed;
    private boolean presentationDirty;

    /**
     * Builds the server model from saved cells and restores live outputs: status rows become
     * sampled inputs, pulse rows get their timer back and publish only while still running, and
     * every other row publishes its saved latch at once.
     */
    static NativeVehicleMeters server(NativeTransferSnapshot snapshot, long now) {
        NativeVehicleMeters meters = new NativeVehicleMeters();
        for (NativeRawCell cell : snapshot.cells()) {
            if (NativeVehicleStatus.supports(cell.state)) {
                meters.add(cell.pos, cell.state, cell.tile(), true);
            } else if (NativeCarriedSeat.cockpit(cell.state)) {
                meters.addCockpit(cell.pos, cell.state, cell.tile(), true);
            }
        }
        // Must run after every panel is added, since slotCount only then holds the final array
        // length, and before publish, which writes into levels.
        meters.initializeLevels();
        for (Panel panel : meters.panels.values()) for (Surface surface : panel.surfaces) {
            if (surface == null) continue;
            for (Control control : surface.controls) {
                NativeScreenControls.Row row = control.row;
                if (row.status()) meters.inputs.add(control);
                else if (row.pulseUntil() > 0L) {
                    meters.schedule(control);
                    // An expired pulse stays scheduled, so the next expire call resets it to off.
                    if (row.pulseUntil() <= now) continue;
                    meters.publish(control);
                } else meters.publish(control);
            }
        }
        return meters;
    }

    /**
     * The client side only lays out panels and levels; rows are not published here, and levels
     * arrive through receive.
     */
    static NativeVehicleMeters client(NativeVehicleVisual visual) {
        NativeVehicleMeters meters = new NativeVehicleMeters();
        for (NativeVehicleVisual.Cell cell : visual.cells()) {
            if (NativeVehicleStatus.supports(cell.state())) {
                meters.add(cell.pos(), cell.state(), cell.appearance(), false);
            } else if (NativeCarriedSeat.cockpit(cell.state())) {
                meters.addCockpit(cell.pos(), cell.state(), cell.appearance(), false);
            }
        }
        meters.initializeLevels();
        return meters;
    }

    /**
     * Starts every slot at 0, shows touch surfaces saved as active, and seeds each throttle slot
     * with its row's saved level.
     */
    private void initializeLevels() {
        levels = new int[slotCount];
        for (Receiver receiver : receivers) if (receiver.capturedActive) {
            levels[receiver.panel.offset + receiver.slot] = COCKPIT_VISIBLE;
        }
        for (Panel panel : panels.values()) if (panel.cockpit != null) {
            for (int slot = NativeVehicleCockpit.FIRST_THROTTLE; slot < panel.surfaces.length; slot++) {
                // Throttle slots always hold a surface with exactly one control, set by
                // addCockpit.
                levels[panel.offset + slot] = panel.surfaces[slot].controls.getFirst().row.level();
            }
        }
    }

    /**
     * Adds a screen panel only if one of its four row slots is enabled; the panel gets 4 slots
     * when split rows are supported and framed, otherwise 2. Each publishing slot with rows and a
     * projection gets a surface, and on the server a copy of the tag is grown to its largest form.
     */
    private void add(BlockPos pos, BlockState state, CompoundTag tag, boolean server) {
        if (tag == null) return;
        boolean hasControls = false;
        for (int slot = 0; slot < 4; slot++) {
            if (tag.getCompound(NativeScreenSplitRows.key(slot)).getBoolean("Enabled")) {
                hasControls = true;
                break;
            }
        }
        if (!hasControls) return;
        NativeScreenBlock block = (NativeScreenBlock) state.getBlock();
        ScreenFamily family = block.family();
        NativeScreenSettings settings = NativeScreenSettings.read(tag, NativeScreenCatalog.INSTANCE);
        ScreenFamily.State shape = block.screenState(state);
        DisplayArmGeometry arm = block instanceof NativeDisplayArmBlock
                ? NativeDisplayArmData.read(tag).geometry(state) : null;
        ScreenData scalar = settings.scalar();
        CompoundTag transmission = tag.getCompound("ForgeData").getCompound("VandorTransmission")
                .getCompound("main");
        // Range comes from the main transmission settings under ForgeData, passed to
        // TransmissionSettings together with whether it was present.
        int range = TransmissionSettings.readRange(
                transmission.contains("Range", Tag.TAG_INT), transmission.getInt("Range"), true);
        FrameSettings frames = NativeVehicleStatus.frames(tag);
        boolean armHalf = arm != null && arm.settings.half;
        boolean supportsSplit = NativeScreenSplitRows.supports(family, armHalf);
        Panel panel = new Panel(pos, slotCount, range, transmission.getBoolean("Local"), null,
                NativeVehicleStatus.splitPanel(family, frames, armHalf),
                supportsSplit && NativeScreenSplitRows.hasRows(frames) ? 4 : 2, ChannelList.EMPTY);
        // The fully latched copy measures the most space the saved state can need.
        CompoundTag largest = server ? tag.copy() : null;
        for (int slot = 0; slot < panel.surfaces.length; slot++) {
            boolean half = NativeScreenSplitRows.half(slot);
            if ((half || family.supportsSlot(slot))
                    && NativeScreenSplitRows.publishes(frames, supportsSplit, slot)) {
                // Half slots take at most 4 rows; full slots use the family's own row count for
                // that slot.
                int capacity = half ? 4 : family.standaloneControlRows(slot);
                NativeScreenControls rows = NativeScreenControls.read(
                        tag.getCompound(NativeScreenSplitRows.key(slot)), capacity);
                if (rows.enabled() && !rows.rows().isEmpty()) {
                    // Half slots share the geometry of slot 0 and are then cut down to their part
                    // by NativeScreenSplitRows.projection.
                    int geometrySlot = half ? 0 : slot;
                    ScreenControlLayout.Projection projection = arm == null
                            ? ScreenControlLayout.of(family, shape, geometrySlot,
                            scalar.smallInput, scalar.wallPosition, settings.ceilingMounted(),
                            settings.ceilingPosition(), false, settings.shallowDiagonal())
                            : ScreenControlLayout.forArm(arm, geometrySlot);
                    // A slot without a projection gets no surface and stays null.
                    if (projection != null) {
                        if (half) projection = NativeScreenSplitRows.projection(projection, frames, slot);
                        Surface surface = new Surface(rows.title(), projection);
                        for (NativeScreenControls.Row row : rows.rows()) {
                            surface.controls.add(new Control(panel, slot, surface.controls.size(), row));
                        }
                        panel.surfaces[slot] = surface;
                        // Status and pulse rows are kept as they are; each other row is latched at
                        // 15 on its own channels, the most it can store.
                        if (largest != null) {
                            CompoundTag expanded = largest.getCompound(NativeScreenSplitRows.key(slot));
                            List<NativeScreenControls.Row> full = rows.rows().stream()
                                    .map(row -> row.status() || row.pulse() ? row
                                            : latchRow(row, row.channels(), 15)).toList();
                            new NativeScreenControls(true, rows.title(), full).write(expanded);
                            largest.put(NativeScreenSplitRows.key(slot), expanded);
                        }
                    }
                }
            }
        }
        // A panel with no surfaces is not registered, so it takes no slots.
        if (Arrays.stream(panel.surfaces).allMatch(Objects::isNull)) return;
        register(panel, tag, largest);
    }

    /**
     * Adds a cockpit panel: slots below FIRST_THROTTLE are touch surfaces, followed by one slot
     * per throttle. Every present touch slot gets a Receiver even when it has no rows; its surface
     * then stays null and cockpitHit treats it as an instrument.
     */
    private void addCockpit(BlockPos pos, BlockState state, CompoundTag tag, boolean server) {
        NativeVehicleCockpit cockpit = new NativeVehicleCockpit(state, tag);
        Panel panel = new Panel(pos, slotCount, NativeCockpitOptions.transmissionRange(tag),
                NativeCockpitOptions.transmissionLocal(tag), cockpit, false,
                NativeVehicleCockpit.FIRST_THROTTLE + cockpit.throttleCount,
                NativeCockpitOptions.transmissionDefaults(tag));
        CompoundTag largest = server ? tag.copy() : null;
        for (int slot = 0; slot < panel.surfaces.length; slot++) {
            if (NativeVehicleCockpit.throttle(slot)) {
                // Each throttle is a one-control surface with no geometry; cockpitHit uses the
                // cockpit's grip test for it.
                NativeScreenControls.Row row = NativeVehicleCockpit.readThrottle(tag, slot);
                Surface surface = new Surface("", null);
                surface.controls.add(new Control(panel, slot, 0, row));
                panel.surfaces[slot] = surface;
                if (largest != null) {
                    NativeVehicleCockpit.writeThrottle(largest, slot,
                            latchRow(row, panel.targets(row), 15));
                }
            } else if (NativeCockpitTouch.present(cockpit.splits, slot)) {
                CompoundTag config = NativeCockpitTouch.cockpitSurfaceData(tag, slot);
                int activation = config.getInt("Activation");
                ChannelList selected = ChannelList.of(config.getIntArray("Channels"));
                NativeScreenControls rows = NativeVehicleCockpit.controls(tag, slot);
                receivers.add(new Receiver(panel, slot, selected, activation,
                        config.isEmpty() || config.getBoolean("Active")));
                if (rows != null) {
                    Surface surface = new Surface(rows.title(), null);
                    for (NativeScreenControls.Row row : rows.rows()) {
                        surface.controls.add(new Control(panel, slot, surface.controls.size(), row));
                    }
                    panel.surfaces[slot] = surface;
                    if (largest != null) {
                        String key = NativeCockpitTouch.cockpitRowKey(slot);
                        CompoundTag expanded = largest.getCompound(key);
                        List<NativeScreenControls.Row> full = rows.rows().stream()
                                .map(row -> row.status() || row.pulse() ? row
                                        : latchRow(row, panel.targets(row), 15)).toList();
                        // Dormant saved rows are kept in the measured copy so its size matches
                        // what snapshot will write.
                        preserveDormantCockpitRows(slot, expanded,
                                new NativeScreenControls(true, rows.title(), full)).write(expanded);
                        largest.put(key, expanded);
                    }
                }
            }
        }
        register(panel, tag, largest);
    }

    // Keeps saved rows beyond the active ones so they are not lost when the data is rewritten.
    private static NativeScreenControls preserveDormantCockpitRows(
            int slot, CompoundTag raw, NativeScreenControls next) {
        List<NativeScreenControls.Row> prior = NativeScreenControls.read(
                raw, NativeCockpitTouch.cockpitRowCapacity(slot)).rows();
        // Returns next unchanged when the saved list is no longer than it.
        if (prior.size() <= next.rows().size()) return next;
        // Example: 5 saved rows and 3 active ones give the 3 new rows followed by saved rows 3 and
        // 4.
        ArrayList<NativeScreenControls.Row> merged = new ArrayList<>(next.rows());
        merged.addAll(prior.subList(merged.size(), prior.size()));
        return new NativeScreenControls(next.enabled(), next.title(), merged);
    }

    /**
     * Records the panel and reserves its slots; on the server it rejects a tile whose largest form
     * exceeds the per-tile byte limit and adds its growth to reservedBytes.
     */
    private void register(Panel panel, CompoundTag tag, CompoundTag largest) {
        panels.put(panel.pos, panel);
        slotCount += panel.surfaces.length;
        if (largest != null) {
            if (largest.sizeInBytes() > NativeVehicleStructure.LIMITS.tileBytes()) {
                throw new IllegalArgumentException(
                        "Vehicle display has no room for its saved control state");
            }
            // Example: a 900-byte tag with a 1000-byte largest form reserves 100; a largest form
            // no bigger adds nothing.
            reservedBytes += Math.max(0, largest.sizeInBytes() - tag.sizeInBytes());
        }
    }

    int reservedBytes() { return reservedBytes; }

    /**
     * Tests a ray against a screen panel's surfaces in slot order and returns the first row hit,
     * not the nearest; coordinates are made relative to the point (x - 0.5, y, z - 0.5) of the
     * block.
     */
    Click hit(BlockPos at, Vec3 start, Vec3 end) {
        Panel panel = panels.get(at);
        if (panel == null || panel.cockpit != null) return null;
        double x = (double) at.getX() - .5D, y = at.getY(), z = (double) at.getZ() - .5D;
        for (int slot = 0; slot < panel.surfaces.length; slot++) {
            // On a split main panel slot 0 is skipped, leaving its rows to the half slots.
            if (slot == 0 && panel.splitMain) continue;
            Surface surface = panel.surfaces[slot];
            if (surface == null) continue;
            ScreenControlLayout.Sample sample = surface.geometry.sample(
                    start.x - x, start.y - y, start.z - z,
                    end.x - x, end.y - y, end.z - z);
            int index = sample.row(surface.controls.size());
            if (index < 0) continue;
            NativeScreenControls.Row row = surface.controls.get(index).row;
            // A status row under the ray ends the search with no click instead of letting later
            // surfaces take it.
            if (row.status()) return null;
            int segment = row.slider() ? sample.sliderStep() : -1;
            // A slider hit outside its steps gives no click.
            return row.slider() && segment < 0 ? null : new Click(slot, index, segment);
        }
        return null;
    }

    /**
     * Finds the nearest cockpit hit closer than obstruction; each accepted hit lowers that limit,
     * so later slots must beat it.
     */
    CockpitClick cockpitHit(BlockPos at, Vec3 start, Vec3 end, double obstruction) {
        Panel panel = panels.get(at);
        if (panel == null || panel.cockpit == null) return null;
        Vec3 origin = new Vec3(at.getX() - .5D, at.getY(), at.getZ() - .5D);
        start = start.subtract(origin);
        end = end.subtract(origin);
        CockpitClick closest = null;
        for (int slot = 0; slot < panel.surfaces.length; slot++) {
            Surface surface = panel.surfaces[slot];
            CockpitClick picked;
            // Throttles are always tested, using the low 4 bits of their entry as the grip
            // position.
            if (NativeVehicleCockpit.throttle(slot)) {
                NativeScreenControls.Row row = surface.controls.getFirst().row;
                picked = panel.cockpit.grip(slot, row, levels[panel.offset + slot] & 15, start, end);
            } else {
                // Touch and instrument slots are tested only while their visible flag is set.
                if ((levels[panel.offset + slot] & COCKPIT_VISIBLE) == 0) continue;
                if (surface == null) picked = panel.cockpit.instrument(slot, start, end);
                else {
                    picked = panel.cockpit.touch(slot, surface.controls.size(), start, end);
                    if (picked != null) {
                        NativeScreenControls.Row row = surface.controls.get(picked.click.row).row;
                        // Status rows and slider hits outside any step are skipped, so another
                        // slot can still win.
                        if (row.status() || row.slider() && picked.click.segment < 0) continue;
                    }
                }
            }
            if (picked != null && picked.distance < obstruction) {
                closest = picked;
                obstruction = picked.distance;
            }
        }
        return closest;
    }

    /**
     * Applies a click: a pulse restarts for PULSE_TICKS, a slider latches the level for its step,
     * a toggle flips between 0 and 15. Screen rows without a target channel are ignored, while
     * cockpit rows may act with none.
     */
    void activate(BlockPos at, Click click, long now) {
        Panel panel = panels.get(at);
        if (panel == null || click.surface < 0 || click.surface >= panel.surfaces.length) return;
        Surface surface = panel.surfaces[click.surface];
        if (surface == null || click.row < 0 || click.row >= surface.controls.size()) return;
        Control control = surface.controls.get(click.row);
        NativeScreenControls.Row row = control.row;
        ChannelList targets = panel.targets(row);
        if (row.status() || targets.isEmpty() && panel.cockpit == null) return;
        if (row.pulse()) {
            // The old timer must be removed while the row still holds its old end tick, since
            // replace overwrites it.
            cancelTimer(control);
            replace(control, pulseRow(row, now + PULSE_TICKS));
            schedule(control);
        } else if (row.slider() && click.segment >= 0) {
            replace(control, latchRow(row, targets, SignalControlData.levelForStep(
                    click.segment, row.min(), row.max())));
        } else if (!row.slider()) {
            // A toggle counts as on only when every target is latched; with no targets the row's
            // own active flag decides. Example: targets 1 and 2 with only 1 latched count as off,
            // so both get latched to 15.
            boolean on = targets.isEmpty() ? row.active() : row.latched().containsAll(targets);
            replace(control, latchRow(row, targets, on ? 0 : 15));
        }
    }

    /**
     * Builds a latched row giving every target the same level; level 0 clears the latched list and
     * active flag, and only sliders keep next as their level.
     */
    private static NativeScreenControls.Row latchRow(NativeScreenControls.Row row,
                                                      ChannelList targets, int next) {
        HashMap<Integer, Integer> levels = new HashMap<>();
        for (int i = 0; i < targets.size(); i++) levels.put(targets.get(i), next);
        return new NativeScreenControls.Row(row.label(), row.channels(), row.slider(), false,
                row.min(), row.max(), row.slider() ? next : 0, levels,
                next == 0 ? ChannelList.EMPTY : targets, next != 0, 0L, false);
    }

    /**
     * Builds a pulse row running until the given tick; an end of 0 makes it inactive.
     */
    private static NativeScreenControls.Row pulseRow(NativeScreenControls.Row row, long until) {
        return new NativeScreenControls.Row(row.label(), row.channels(), false, true,
                row.min(), row.max(), 0, Map.of(), ChannelList.EMPTY, until > 0L, until, false);
    }

    private void schedule(Control control) {
        // The bucket key is the row's current pulseUntil, so this must be called after the row is
        // replaced.
        pulses.computeIfAbsent(control.row.pulseUntil(), ignored -> new HashSet<>()).add(control);
    }

    private void cancelTimer(Control control) {
        long until = control.row.pulseUntil();
        Set<Control> bucket = pulses.get(until);
        if (bucket != null && bucket.remove(control) && bucket.isEmpty()) pulses.remove(until);
    }

    /**
     * Ends every pulse whose end tick is at or before now, earliest first; pollFirstEntry removes
     * each bucket before its controls are replaced.
     */
    void expire(long now) {
        while (!pulses.isEmpty() && pulses.firstKey() <= now) {
            for (Control control : pulses.pollFirstEntry().getValue()) {
                replace(control, pulseRow(control.row, 0L));
            }
        }
    }

    private void replace(Control control, NativeScreenControls.Row next) {
        // An unchanged row neither marks the panel nor republishes.
        if (control.row.equals(next)) return;
        control.row = next;
        changed = true;
        changedPanels.add(control.panel.pos);
        publish(control);
    }

    /**
     * Pushes a control's row to the channel map, its 4-bit display field and, for local panels,
     * the panel's local output.
     */
    private void publish(Control control) {
        NativeScreenControls.Row row = control.row;
        ChannelList targets = control.panel.targets(row);
        int display = 0;
        for (int i = 0; i < targets.size(); i++) {
            int channel = targets.get(i), signal = control.output(channel);
            display = Math.max(display, signal);
            // Positive strengths register the control as an owner of that channel; zero removes it
            // and drops the channel once no owner is left.
            if (signal > 0) channels.computeIfAbsent(channel, ignored -> new HashMap<>())
                    .put(control, signal);
            else {
                Map<Control, Integer> owners = channels.get(channel);
                if (owners != null && owners.remove(control) != null && owners.isEmpty()) {
                    channels.remove(channel);
                }
            }
        }
        // Cockpit rows without targets and every throttle display their own state instead of the
        // channel maximum.
        if (control.panel.cockpit != null && (targets.isEmpty()
                || NativeVehicleCockpit.throttle(control.surface))) {
            display = row.slider() ? row.level() : row.pulse() ? row.pulseUntil() > 0L ? 15 : 0
                    : row.active() ? 15 : 0;
        }
        presentation(control, display);
        // The local output is the highest displayed field of any non-status control across all
        // surfaces of the panel.
        if (!control.panel.local) return;
        int output = 0;
        for (Surface other : control.panel.surfaces) {
            if (other == null) continue;
            for (Control source : other.controls) {
                if (!source.row.status()) {
                    // Example: index 2 reads bits 8 to 11 of the entry.
                    output = Math.max(output, levels[source.panel.offset + source.surface]
                            >>> 4 * source.index & 15);
                }
            }
        }
        if (output > 0) locals.put(control.panel.pos, output);
        else locals.remove(control.panel.pos);
    }

    /**
     * Writes signal into the control's 4-bit field, leaving other rows and the visible bit alone;
     * signal is or'ed in unmasked, so it must stay within 0..15 to keep neighbouring fields
     * intact.
     */
    private void presentation(Control control, int signal) {
        int slot = control.panel.offset + control.surface;
        int shift = 4 * control.index;
        int old = levels[slot];
        // Example: index 1, old 0x35 and signal 9 give 0x95.
        int next = (old & ~(15 << shift)) | signal << shift;
        if (old != next) {
            levels[slot] = next;
            presentationDirty = true;
        }
    }

    /**
     * When readInputs is set, updates cockpit visibility and status displays from the vehicle's
     * channel levels; it then returns and clears the dirty flag, which also reports levels changed
     * by publish since the last call.
     */
    boolean sample(NativeGroundVehicle craft, NativeVehicleResources resources, boolean readInputs) {
        if (readInputs) {
            for (Receiver receiver : receivers) {
                // Receivers with no channels or activation 0 keep their current visibility.
                if (receiver.channels.isEmpty() || receiver.activation == 0) continue;
                int slot = receiver.panel.offset + receiver.slot;
                // Activation 1 shows the surface while powered, any other value while unpowered.
                boolean visible = (resources.channelLevel(
                        craft, receiver.panel.pos, receiver.channels) > 0)
                        == (receiver.activation == 1);
                int next = visible ? levels[slot] | COCKPIT_VISIBLE : levels[slot] & ~COCKPIT_VISIBLE;
                if (next != levels[slot]) {
                    levels[slot] = next;
                    presentationDirty = true;
                }
            }
            // Status inputs are read round-robin, a bounded number per call.
            int count = Math.min(96, inputs.size());
            for (int i = 0; i < count; i++) {
                // Example: with 100 inputs and cursor 10, one call reads 10 to 99 and then 0 to 5,
                // leaving cursor at 6; with no inputs count is 0 and nothing is read.
                Control input = inputs.get(cursor++);
                if (cursor == inputs.size()) cursor = 0;
                presentation(input, resources.channelLevel(
                        craft, input.panel.pos, input.panel.targets(input.row)));
            }
        }
        boolean dirty = presentationDirty;
        presentationDirty = false;
        return dirty;
    }

    boolean hasLocalOutput() { return !locals.isEmpty(); }

    /**
     * 0 for positions that are not local or show no signal.
     */
    int localOutput(BlockPos source) { return locals.getOrDefault(source, 0); }

    /**
     * Returns the strongest signal on any selected channel whose sending panel's range reaches the
     * receiver, stopping early at 15; owners not stronger than the current maximum are skipped
     * before the range test.
     */
    int channelOutput(BlockPos receiver, ChannelList selected) {
        int maximum = 0;
        for (int i = 0; i < selected.size(); i++) {
            Map<Control, Integer> owners = channels.get(selected.get(i));
            if (owners == null) continue;
            for (Map.Entry<Control, Integer> entry : owners.entrySet()) {
                int strength = entry.getValue();
                if (strength <= maximum) continue;
                Panel panel = entry.getKey().panel;
                if (ChannelSpatialPolicy.finiteContains(panel.pos.getX(), panel.pos.getY(), panel.pos.getZ(),
                        receiver.getX(), receiver.getY(), receiver.getZ(), panel.range)) {
                    maximum = strength;
                }
                if (maximum == 15) return maximum;
            }
        }
        return maximum;
    }

    /**
     * Returns input as it is until some panel has changed, and reuses the cached result when no
     * row changed since the last call with the same input. Otherwise it copies the cell list,
     * writing the current rows of each changed panel into its tile tag: throttles through
     * writeThrottle, others under their slot key.
     */
    NativeTransferSnapshot snapshot(NativeTransferSnapshot input) {
        if (changedPanels.isEmpty()) return input;
        if (!changed && input == savedInput) return savedSnapshot;
        ArrayList<NativeRawCell> cells = new ArrayList<>(input.cells().size());
        for (NativeRawCell cell : input.cells()) {
            if (!changedPanels.contains(cell.pos)) {
                cells.add(cell);
                continue;
            }
            CompoundTag raw = cell.tile();
            Panel panel = panels.get(cell.pos);
            for (int slot = 0; slot < panel.surfaces.length; slot++) {
                Surface surface = panel.surfaces[slot];
                if (surface == null) continue;
                if (panel.cockpit != null && NativeVehicleCockpit.throttle(slot)) {
                    NativeVehicleCockpit.writeThrottle(raw, slot, surface.controls.getFirst().row);
                    continue;
                }
                String key = panel.cockpit == null ? NativeScreenSplitRows.key(slot)
                        : NativeCockpitTouch.cockpitRowKey(slot);
                CompoundTag data = raw.getCompound(key);
                NativeScreenControls next = surface.saved();
                // Cockpit rows keep dormant saved rows, matching the size measured in addCockpit.
                if (panel.cockpit != null) next = preserveDormantCockpitRows(slot, data, next);
                next.write(data);
                raw.put(key, data);
            }
            cells.add(new NativeRawCell(cell.pos, cell.state, raw, NativeVehicleStructure.LIMITS.tileBytes()));
        }
        savedInput = input;
        savedSnapshot = new NativeTransferSnapshot(cells, NativeVehicleStructure.LIMITS);
        changed = false;
        return savedSnapshot;
    }

    /**
     * Sends a clone of the packed levels so later edits do not alter the tag.
     */
    CompoundTag publicData() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("Levels", levels.clone());
        return tag;
    }

    void receive(CompoundTag tag) {
        // Only an array of the same length is taken, since offsets on both sides come from the
        // same panel layout.
        if (tag.get("Levels") instanceof IntArrayTag values && values.size() == levels.length) {
            levels = values.getAsIntArray();
        }
    }

    /**
     * Returns the packed entry for one slot, row fields plus the visible bit, or 0 for unknown
     * positions or slots.
     */
    int surface(BlockPos pos, int slot) {
        Panel panel = panels.get(pos);
        return panel != null && slot >= 0 && slot < panel.surfaces.length
                ? levels[panel.offset + slot] : 0;
    }

    /**
     * Copies an enabled row set from source to target under name in its configuration form, with
     * each row's RedstoneChannels removed; a missing or disabled set leaves target unchanged.
     */
    static void project(CompoundTag source, CompoundTag target, String name, int capacity) {
        if (!source.contains(name, Tag.TAG_COMPOUND)) return;
        NativeScreenControls rows = NativeScreenControls.read(source.getCompound(name), capacity);
        if (!rows.enabled()) return;
        CompoundTag result = rows.configuration();
        for (Tag entry : result.getList("Rows", Tag.TAG_COMPOUND)) {
            ((CompoundTag) entry).remove("RedstoneChannels");
        }
        target.put(name, result);
    }
}
