/*
 * Resolves a cockpit seat's saved tag into the geometry and per-surface state needed to hit-test
 * screens, instrument faces and throttle levers, and reads and writes throttle settings in that
 * tag. The constructor captures facing, monitor bank, seat withdrawal and which surface slots hold
 * an active instrument. touch, instrument and grip then test the ray from start to end against a
 * face or lever and return a click with the squared distance from start to the hit. Slots below
 * FIRST_THROTTLE are screen surfaces and slots at or above it are throttle levers, whose data
 * lives in the CockpitControls list keyed by lever id.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeYokeGeometry;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeCockpitOptions;
import com.evmevel.neoforge.seating.NativeCockpitSurfaceEdit;
import com.evmevel.neoforge.seating.NativeCockpitThrottle;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.VehicleInstrument;

import java.util.HashMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class NativeVehicleCockpit {
    private static final String THROTTLES = "CockpitControls";
    /**
     * Throttle slots follow the screen surface slots, so a throttle's lever index is slot minus
     * this value.
     */
    static final int FIRST_THROTTLE = NativeCockpitTouch.MAX_SURFACES;

    private final Direction facing;
    private final double bank;
    /**
     * 1 when the seat is withdrawn and 0 otherwise; it is passed to the face and lever geometry.
     */
    private final double seat;
    /**
     * Indexed by surface slot; an entry is set only for present surfaces with a nonzero Playback,
     * and stays null otherwise.
     */
    private final VehicleInstrument[] instruments = new VehicleInstrument[NativeCockpitTouch.MAX_SURFACES];
    final int splits;
    final int throttleCount;

    NativeVehicleCockpit(BlockState state, CompoundTag tag) {
        facing = state.getValue(NativeSeatBlock.FACING);
        bank = NativeCarriedSeat.monitorPosition(tag);
        seat = NativeCarriedSeat.withdrawn(tag) ? 1d : 0d;
        // Any stored value other than 1 gives two throttles, including a missing key that reads as
        // 0.
        throttleCount = tag.getInt("CockpitThrottles") == 1 ? 1 : 2;
        splits = NativeCockpitTouch.splitFlags(tag);
        for (int slot = 0; slot < instruments.length; slot++) {
            if (NativeCockpitTouch.present(splits, slot)) {
                CompoundTag surface = NativeCockpitTouch.cockpitSurfaceData(tag, slot);
                if (surface.getInt("Playback") != 0) instruments[slot] =
                        NativeCockpitSurfaceEdit.instrument(surface.getInt("Artwork"));
            }
        }
    }

    static boolean throttle(int slot) {
        return slot >= FIRST_THROTTLE;
    }

    static NativeScreenControls controls(CompoundTag tag, int slot) {
        CompoundTag surface = NativeCockpitTouch.cockpitSurfaceData(tag, slot);
        // Artwork -2 with playback on marks a programmed control layout; any other artwork hides the rows.
        if (surface.contains("Artwork", 3) && (surface.getInt("Artwork")
                != -2 || surface.getInt("Playback") == 0)) return null;
        NativeScreenControls rows = NativeScreenControls.read(tag.getCompound(NativeCockpitTouch.cockpitRowKey(
                slot)), NativeCockpitTouch.cockpitRowCapacity(slot));
        // Disabled or empty rows also count as having no controls.
        if (!rows.enabled() || rows.rows().isEmpty()) return null;
        // A split monitor shows at most three rows, so five saved rows are cut to the first three;
        // an unsplit surface keeps them all.
        int capacity = NativeCockpitTouch.monitorSplit(NativeCockpitTouch.splitFlags(tag), slot) ? 3 : rows.rows().size();
        return rows.rows().size() <= capacity ? rows : new NativeScreenControls(rows.enabled(), rows.title(),
                rows.rows().subList(0, capacity));
    }

    /**
     * A miss returns null. A hit gives the row and slider step, plus the squared distance from
     * start to the point found by lerping the ray at the sample's time.
     */
    NativeVehicleMeters.CockpitClick touch(int slot, int rows, Vec3 start, Vec3 end) {
        NativeYokeGeometry.Face.Sample sample = NativeCockpitTouch.cockpitSample(NativeCockpitTouch.cockpitFace(
                facing, slot, bank, seat, splits), slot, start, end, rows);
        return sample == null ? null : new NativeVehicleMeters.CockpitClick(new NativeVehicleMeters.Click(slot,
                sample.row(), sample.sliderStep()), start.distanceToSqr(start.lerp(end, sample.time())));
    }

    NativeVehicleMeters.CockpitClick instrument(int slot, Vec3 start, Vec3 end) {
        VehicleInstrument instrument = instruments[slot];
        if (instrument == null) return null;
        NativeYokeGeometry.Face face = NativeCockpitTouch.cockpitFace(facing, slot, bank, seat, splits);
        NativeYokeGeometry.Face.Sample sample = NativeCockpitTouch.cockpitSample(face, slot, start, end, 1);
        if (sample == null) return null;
        int base = NativeCockpitTouch.baseSurface(slot);
        // Base surfaces 1 to 3 pass touch as false to the instrument action, and every other base
        // surface passes true.
        boolean touch = base < 1 || base > 3;
        int action = NativeCockpitTouch.instrumentAction(instrument, NativeCockpitTouch.monitorSplit(splits, slot),
                touch, face, sample);
        return new NativeVehicleMeters.CockpitClick(null, action, start.distanceToSqr(start.lerp(end, sample.time())));
    }

    NativeVehicleMeters.CockpitClick grip(int slot, NativeScreenControls.Row row, int level, Vec3 start, Vec3 end) {
        // The current level is mapped to a step between the row's min and max, and the contact
        // test uses the lever at that step.
        int step = SignalControlData.stepForLevel(level, row.min(), row.max());
        Vec3 point = NativeCockpitThrottle.contact(facing, throttleCount, slot - FIRST_THROTTLE, step, seat, start,
                end);
        if (point == null) return null;
        // Skip a step whose value matches the current one so each click changes the output.
        int next = (step + 1) % 4;
        // For example, step 3 wraps to 0, but if segment 0 has the same value as segment 3 the
        // click goes to step 1 instead; only one step is skipped.
        if (row.segmentValue(next) == row.segmentValue(step)) next = (step + 2) % 4;
        return new NativeVehicleMeters.CockpitClick(new NativeVehicleMeters.Click(slot, 0, next),
                point.distanceToSqr(start));
    }

    private static String throttleId(int slot) {
        // Only the first throttle slot is the left lever; every other slot maps to the right id.
        return slot == FIRST_THROTTLE ? "throttle_left" : "throttle_right";
    }

    static NativeScreenControls.Row readThrottle(CompoundTag tag, int slot) {
        CompoundTag data = new CompoundTag();
        // Type 10 is a compound list. When no entry has a matching Id, the empty data yields every
        // default below.
        for (Tag entry : tag.getList(THROTTLES, 10)) {
            CompoundTag saved = (CompoundTag) entry;
            if (saved.getString("Id").equals(throttleId(slot))) {
                data = saved;
                break;
            }
        }
        // Min defaults to 5 and stays within 0..13 so that max can sit at least two above it. Max
        // defaults to 15 and is clamped to min+2..15, so Min 14 with Max 10 gives 13 and 15.
        int min = Math.clamp(data.contains("Min", 3) ? data.getInt("Min") : 5, 0, 13);
        int max = Math.clamp(data.contains("Max", 3) ? data.getInt("Max") : 15, min + 2, 15);
        int level = Math.clamp(data.getInt("Level"), 0, 15);
        // Type 11 is an int array; without it the single Channel int is used.
        ChannelList channels = data.contains("RedstoneChannels", 11)
                ? ChannelList.of(data.getIntArray("RedstoneChannels")) : ChannelList.of(data.getInt("Channel"));
        // Empty channels make the row follow the vehicle's transmission defaults, and those
        // targets also decide which stored levels are kept.
        ChannelList targets = channels.isEmpty() ? NativeCockpitOptions.transmissionDefaults(tag) : channels;
        HashMap<Integer, Integer> levels = new HashMap<>();
        // Levels pair by index with LevelChannels, or with the targets when that array is absent.
        // A key outside the targets is dropped, and a key with no value falls back to the clamped
        // Level.
        int[] keys = data.contains("LevelChannels", 11) ? data.getIntArray("LevelChannels") : targets.toArray();
        int[] values = data.getIntArray("Levels");
        for (int i = 0; i < keys.length; i++) if (targets.contains(keys[i])) levels.put(keys[i],
                i < values.length ? Math.clamp(values[i], 0, 15) : level);
        return new NativeScreenControls.Row("", channels, true, false, min, max, level, levels,
                ChannelList.EMPTY, false, 0L);
    }

    /**
     * Updates the entry carrying this lever's id in place, or appends a new one when none matches.
     */
    static void writeThrottle(CompoundTag tag, int slot, NativeScreenControls.Row row) {
        ListTag controls = tag.getList(THROTTLES, 10);
        int index = 0;
        while (index < controls.size() && !controls.getCompound(index).getString("Id").equals(throttleId(slot)))
            index++;
        CompoundTag data = index == controls.size() ? new CompoundTag() : controls.getCompound(index);
        data.putString("Id", throttleId(slot));
        data.putInt("Kind", 1);
        data.putInt("Min", row.min());
        data.putInt("Max", row.max());
        data.putInt("Level", row.level());
        // Levels are written for the resolved channels, defaults included, while RedstoneChannels
        // keeps the row's own list, even when it is empty.
        int[] channels = (row.channels().isEmpty()
                ? NativeCockpitOptions.transmissionDefaults(tag) : row.channels()).toArray();
        int[] values = new int[channels.length];
        for (int i = 0; i < channels.length; i++) values[i] = row.latchedLevel(channels[i]);
        data.putIntArray("RedstoneChannels", row.channels().toArray());
        data.putIntArray("LevelChannels", channels);
        data.putIntArray("Levels", values);
        if (index == controls.size()) controls.add(data);
        // Putting the list back stores it when getList had returned a fresh list because the key
        // was absent.
        tag.put(THROTTLES, controls);
    }
}
