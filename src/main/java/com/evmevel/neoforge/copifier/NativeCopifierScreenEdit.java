/*
 * Converts Display Screen state to and from a copied-settings NBT compound. `read` and `readItem`
 * normalize saved block or item NBT into a `State`: settings, frames, exactly two control slots
 * and transmission. `capture` writes a `State` into clipboard keys that `prepare` later reads
 * back. `prepare` checks a clipboard compound against a current `State` and returns a `Plan` with
 * two states: a scalar-only one and the full result. The `Plan` also records which surface,
 * activation and row data were present. The `placed` flag picks per-family row capacities and slot
 * support for placed blocks, and a fixed capacity of 8 for items.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.screen.NativeScreenActivation;
import com.evmevel.neoforge.screen.NativeScreenArtworkMigration;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenRowEdit;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Plans Display Screen edits from copied settings.
 */
public final class NativeCopifierScreenEdit {
    /**
     * One copied control row; the six-argument constructor fills `status` with false.
     */
    public record Row(String label, ChannelList channels, boolean slider, boolean pulse, int min, int max,
            boolean status) {
        public Row(String label, ChannelList channels, boolean slider, boolean pulse, int min, int max) {
            this(label, channels, slider, pulse, min, max, false);
        }
    }

    /**
     * One control slot's header and rows; the rows are copied into an immutable list, and more
     * than 8 rows throws `IllegalArgumentException`.
     */
    public record Rows(boolean enabled, String title, List<Row> rows) {
        public Rows {
            rows = List.copyOf(rows);
            if (rows.size() > 8) throw new IllegalArgumentException("Screen copy rows");
        }

        /**
         * Builds the redstone_rows entry for one slot; `Status` is written only when true, so an
         * absent key reads back as false.
         */
        public CompoundTag configuration() {
            CompoundTag out = new CompoundTag();
            out.putBoolean("Enabled", enabled);
            out.putString("Title", title);
            ListTag list = new ListTag();
            for (Row row : rows) {
                CompoundTag e = new CompoundTag();
                e.putString("Label", row.label);
                e.putIntArray("RedstoneChannels", row.channels.toArray());
                e.putBoolean("Slider", row.slider);
                e.putBoolean("Pulse", row.pulse);
                if (row.status) e.putBoolean("Status", true);
                e.putInt("Min", row.min);
                e.putInt("Max", row.max);
                list.add(e);
            }
            out.put("Rows", list);
            return out;
        }

        /**
         * Returns this instance when the flag already matches, so no new copy of the rows is made.
         */
        public Rows enabled(boolean next) {
            return next == enabled ? this : new Rows(next, title, rows);
        }
    }

    /**
     * `controls` must hold exactly two slots, index 0 primary and index 1 secondary, or
     * construction throws.
     */
    public record State(ScreenFamily family, NativeScreenSettings settings, FrameSettings frames, List<Rows> controls,
            NativeScreenEntity.Transmission transmission) {
        public State {
            controls = List.copyOf(controls);
            if (controls.size() != 2) throw new IllegalArgumentException("Screen copy slots");
        }
    }

    public record RowEdit(boolean enabled, NativeScreenRowEdit choices) {}

    /**
     * `rows` stays null when the clipboard had no usable `redstone_rows` pair; otherwise it holds
     * one edit per slot. `surface0`, `surface1` and `activation` report whether those clipboard
     * keys were present.
     */
    public record Plan(boolean applicable, State scalar, State result, List<RowEdit> rows, boolean surface0,
            boolean surface1, boolean activation) {
        public Plan {
            rows = rows == null ? null : List.copyOf(rows);
        }

        public CompoundTag capture() {
            return NativeCopifierScreenEdit.capture(result);
        }
    }

    public static State read(ScreenFamily family, CompoundTag root) {
        return read(family, root, true);
    }

    public static State readItem(ScreenFamily family, CompoundTag root) {
        return read(family, root, false);
    }

    /**
     * NBT type ids used here: 1 byte/boolean, 3 int, 11 int array. A missing nested compound reads
     * as empty, so a tag with no transmission data yields the fallback arguments: local false and
     * an empty channel list.
     */
    private static State read(ScreenFamily family, CompoundTag root, boolean placed) {
        NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
        CompoundTag tag = NativeScreenArtworkMigration.normalize(root, catalog);
        ModernHousingTags fields = new ModernHousingTags(tag);
        NativeScreenSettings settings = NativeScreenSettings.read(tag, catalog);
        FrameSettings frames = FrameSettings.read(fields, catalog::validFrame, catalog::validFrameSurface, catalog::validSplitArtwork);
        List<NativeScreenControls> controls = List.of(
                NativeScreenControls.read(tag.getCompound("RedstonePrimary"), placed ? family.standaloneControlRows(0) : 8),
                NativeScreenControls.read(tag.getCompound("RedstoneSecondary"), placed ? family.standaloneControlRows(1) : 8));
        CompoundTag rangeTag = tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
        NativeScreenEntity.Transmission transmission = new NativeScreenEntity.Transmission(
                TransmissionSettings.readRange(rangeTag.contains("Range", 3), rangeTag.getInt("Range"), true),
                TransmissionSettings.readLocal(rangeTag.contains("Local", 1), rangeTag.getBoolean("Local"), false),
                TransmissionSettings.readChannels(rangeTag.contains("Channels", 11), rangeTag.getIntArray("Channels"),
                        ChannelList.EMPTY));
        return state(family, settings, frames, controls, transmission);
    }

    /**
     * Converts parsed controls into `Rows`; a slot with more than 8 rows, or a list without
     * exactly two slots, makes the record constructors throw.
     */
    public static State state(ScreenFamily family, NativeScreenSettings settings, FrameSettings frames,
            List<NativeScreenControls> controls, NativeScreenEntity.Transmission transmission) {
        ArrayList<Rows> out = new ArrayList<>(2);
        for (NativeScreenControls header : controls) {
            ArrayList<Row> rows = new ArrayList<>();
            for (NativeScreenControls.Row r : header.rows()) rows.add(new Row(r.label(), r.channels(), r.slider(), r.pulse(), r.min(), r.max(), r.status()));
            out.add(new Rows(header.enabled(), header.title(), rows));
        }
        return new State(family, settings, frames, out, transmission);
    }

    private static final NativeScreenCatalog CATALOG = NativeScreenCatalog.INSTANCE;

    public static CompoundTag capture(NativeScreenEntity owner) {
        return capture(owner.copiedSettings());
    }

    /**
     * Each slot's surface is written as -2 when that slot's controls are enabled; `prepare` reads
     * -2 back as "enable controls and keep the current surface".
     */
    public static CompoundTag capture(State state) {
        NativeScreenSettings settings = state.settings;
        ScreenData screen = settings.scalar();
        CompoundTag out = new CompoundTag();
        out.putInt("wall_texture", settings.housing().mainTexture);
        out.putInt("primary_surface", state.controls.get(0).enabled() ? -2 : settings.primarySurface());
        out.putInt("secondary_surface", state.controls.get(1).enabled() ? -2 : settings.secondarySurface());
        CompoundTag activation = new CompoundTag(); settings.activation().write(activation); out.put("display_activation", activation);
        out.putString("primary_kind", "screen");
        out.putString("primary_texture", CATALOG.canonicalScreen(screen.selectedScreen));
        // Trigger codes: 0 off, 1 on, 2 on and inverted; `prepare` accepts only these three.
        out.putInt("redstone_trigger", screen.redstoneEnabled ? (settings.inverted() ? 2 : 1) : 0);
        out.putInt("display_mode", screen.displayMode); out.putInt("animation_speed", screen.animationSpeedIndex);
        out.putBoolean("framed", screen.framed); out.putString("input_panel", CATALOG.canonicalInput(screen.inputPanel));
        out.putString("secondary_input_panel", CATALOG.canonicalInput(screen.secondaryInputPanel));
        out.putBoolean("small_input", screen.smallInput);
        // Only the diagonal family writes this key, and `prepare` reads it only for that family.
        if (state.family == ScreenFamily.DIAGONAL) out.putBoolean("ShallowDiagonalScreen", settings.shallowDiagonal());
        // A negative wall position is written as 1, so the copied value is never negative.
        out.putInt("wall_position", screen.wallPosition < 0 ? 1 : screen.wallPosition);
        out.putBoolean("slab_tile_sides", settings.surfaceTileSides());
        out.putInt("texture_layout", settings.surfaceLayout());
        CompoundTag pair = new CompoundTag(); pair.put("Primary", state.controls.get(0).configuration()); pair.put("Secondary", state.controls.get(1).configuration());
        out.put("redstone_rows", pair);
        CompoundTag frames = new CompoundTag(); state.frames.write(new ModernHousingTags(frames)); out.put("FrameAppearance", frames);
        ChannelList bank = settings.channels();
        // A bank with at most one channel is written as a single int via `first()`, otherwise as
        // an int array; `prepare` accepts both forms.
        if (bank.size() <= 1) out.putInt("redstone_channel", bank.first()); else out.putIntArray("redstone_channel", bank.toArray());
        CompoundTag tx = new CompoundTag();
        tx.putIntArray("Channels", state.transmission.channels().toArray());
        tx.putInt("Range", state.transmission.range()); tx.putBoolean("Local", state.transmission.local());
        out.put("Transmission", tx); return out;
    }

    /**
     * Both helpers fall back to the old value when the key is missing or has another NBT type.
     */
    private static boolean flag(CompoundTag values, String key, boolean old) { return values.contains(key, 1) ? values.getBoolean(key) : old; }
    private static int number(CompoundTag values, String key, int old) { return values.contains(key, 3) ? values.getInt(key) : old; }

    /**
     * Builds new settings from `data` and the given choices. Channel level and ceiling fields come
     * from `old`, and the housing main texture is replaced by `data.housingTexture`.
     * Shallow-diagonal is also taken from `old`; callers override it with `withShallowDiagonal`.
     */
    private static NativeScreenSettings copy(NativeScreenSettings old, ScreenData data, NativeScreenActivation activation,
            boolean inverted, int primary, int secondary, int layout, boolean tile, ChannelList channels) {
        return new NativeScreenSettings(data, old.housing().withMainTexture(data.housingTexture), activation, channels,
                old.channelLevel(), inverted, primary, secondary, old.ceilingMounted(), old.ceilingPosition(),
                layout, tile, old.shallowDiagonal());
    }

    /**
     * Parses one slot's copied configuration up to `capacity` rows, trimming each label and the
     * title.
     */
    private static Rows options(CompoundTag input, int capacity, boolean enabled) {
        NativeScreenControls parsed = NativeScreenControls.read(input, capacity);
        ArrayList<Row> out = new ArrayList<>();
        for (NativeScreenControls.Row row : parsed.rows()) out.add(new Row(row.label().trim(), row.channels(),
                row.slider(), row.pulse(), row.min(), row.max(), row.status()));
        return new Rows(enabled, input.getString("Title").trim(), out);
    }

    /**
     * Drops the `enabled` flag, which `RowEdit` carries alongside the result.
     */
    private static NativeScreenRowEdit edit(Rows rows) {
        ArrayList<NativeScreenRowEdit.Row> out = new ArrayList<>();
        for (Row row : rows.rows) out.add(new NativeScreenRowEdit.Row(row.label, row.channels, row.slider, row.pulse, row.min, row.max, row.status));
        return new NativeScreenRowEdit(rows.title, out);
    }

    public static Plan prepare(State current, CompoundTag values) { return prepare(current, values, true); }
    public static Plan prepareItem(State current, CompoundTag values) { return prepare(current, values, false); }

    /**
     * A null compound is treated as empty, and an invalid one or a surface value of -3 throws.
     * `applicable` becomes true as soon as any recognized key is present, even when its value
     * matches the current state.
     */
    private static Plan prepare(State current, CompoundTag values, boolean placed) {
        if (values == null) values = new CompoundTag();
        if (!NativeCopiedSettingsValidation.valid(values)) throw new IllegalArgumentException("Invalid Screen clipboard");
        for (String key : new String[] { "primary_surface", "secondary_surface" })
            if (values.contains(key, 3) && values.getInt(key) == -3) throw new IllegalArgumentException("Vehicle surface is not converted");

        NativeScreenSettings old = current.settings;
        ScreenData screen = old.scalar();
        boolean applicable = false;
        int housing = screen.housingTexture;
        NativeScreenActivation activation = old.activation();
        int primary = old.primarySurface();
        int secondary = old.secondarySurface();
        ArrayList<Rows> controls = new ArrayList<>(current.controls);
        boolean primarySurfacePresent = values.contains("primary_surface", 3);
        boolean secondarySurfacePresent = values.contains("secondary_surface", 3);
        // The copied wall texture id is mapped through `CATALOG.material` rather than used
        // directly.
        if (values.contains("wall_texture", 3)) { housing = CATALOG.material(values.getInt("wall_texture")); applicable = true; }
        boolean activated = values.contains("display_activation", 10);
        if (activated) { activation = NativeScreenActivation.read(values.getCompound("display_activation")); applicable = true; }
        for (int slot = 0; slot < 2; slot++) {
            if (slot == 0 ? primarySurfacePresent : secondarySurfacePresent) {
                int choice = values.getInt(slot == 0 ? "primary_surface" : "secondary_surface");
                int raw = slot == 0 ? primary : secondary;
                // Surface choices: -2 keeps the current surface and enables the slot's controls.
                // -4 stays -4, any other negative becomes -1, and a non-negative id goes through
                // `material`. For example, choice -2 with primary 5 keeps 5 and enables slot 0;
                // choice 7 sets `material(7)` and disables the slot.
                if (choice != -2) raw = choice == -4 ? -4 : choice < 0 ? -1 : CATALOG.material(choice);
                controls.set(slot, controls.get(slot).enabled(choice == -2));
                if (slot == 0) primary = raw; else secondary = raw;
                applicable = true;
            }
        }
        String selected = screen.selectedScreen;
        // The screen is accepted only for kind "screen" with a valid texture. `selected` changes
        // only when canonical names differ, which keeps the existing spelling for equal screens,
        // but `applicable` is set either way.
        if ("screen".equals(values.getString("primary_kind")) && values.contains("primary_texture", 8) && CATALOG.validScreen(values.getString("primary_texture"))) {
            String candidate = values.getString("primary_texture"); if (!Objects.equals(CATALOG.canonicalScreen(selected), CATALOG.canonicalScreen(candidate))) selected = candidate; applicable = true;
        }
        boolean enabled = screen.redstoneEnabled; boolean inverted = old.inverted();
        int trigger = number(values, "redstone_trigger", -1);
        // A missing trigger reads as -1 and is ignored, as are values above 2. When the activation
        // mode is non-negative it follows the trigger: enabling raises it to at least 1, and
        // disabling sets 0. For example, trigger 2 with mode 0 gives mode 1 and `inverted` true.
        if (trigger >= 0 && trigger <= 2) {
            enabled = trigger != 0;
            if (activation.data().mode >= 0) activation = new NativeScreenActivation(activation.data().withMode(enabled ? Math.max(1, activation.data().mode) : 0));
            inverted = trigger == 2; applicable = true;
        }
        String input = screen.inputPanel, second = screen.secondaryInputPanel;
        for (int slot = 0; slot < 2; slot++) {
            String key = slot == 0 ? "input_panel" : "secondary_input_panel";
            if (values.contains(key, 8)) {
                // An unknown input panel name is replaced by the catalog default instead of being
                // rejected.
                String candidate = values.getString(key); if (!CATALOG.validInput(candidate)) candidate = CATALOG.defaultInput();
                if (slot == 0) { if (!Objects.equals(CATALOG.canonicalInput(input), CATALOG.canonicalInput(candidate))) input = candidate; }
                else if (!Objects.equals(CATALOG.canonicalInput(second), CATALOG.canonicalInput(candidate))) second = candidate;
                applicable = true;
            }
        }
        // These keys only mark the plan applicable here; their values are read through `number`
        // and `flag` below.
        for (String key : new String[] { "display_mode", "animation_speed", "wall_position" }) applicable |= values.contains(key, 3);
        for (String key : new String[] { "framed", "small_input" }) applicable |= values.contains(key, 1);
        // Wall position is clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
        int wall = values.contains("wall_position", 3) ? Math.max(0, Math.min(2, values.getInt("wall_position"))) : screen.wallPosition;
        // `redstoneChannel` is still the old one here; `data` is rebuilt after the channel list is
        // resolved.
        ScreenData data = new ScreenData(selected, enabled, number(values, "display_mode", screen.displayMode),
                flag(values, "framed", screen.framed), number(values, "animation_speed", screen.animationSpeedIndex),
                input, second, wall, flag(values, "small_input", screen.smallInput),
                screen.redstoneChannel, screen.channelSignal, housing);
        int layout = old.surfaceLayout(); boolean tile = old.surfaceTileSides();
        // `texture_layout` wins over `slab_tile_sides`. A changed layout sets tile to (layout ==
        // 1), and a changed tile sets layout to 1 or 0; equal values leave both untouched.
        if (values.contains("texture_layout", 3)) {
            int next = values.getInt("texture_layout");
            if (layout != next) { layout = next; tile = next == 1; }
            applicable = true;
        } else if (values.contains("slab_tile_sides", 1)) {
            boolean next = values.getBoolean("slab_tile_sides");
            if (tile != next) { tile = next; layout = next ? 1 : 0; }
            applicable = true;
        }
        boolean shallow = old.shallowDiagonal();
        if (current.family == ScreenFamily.DIAGONAL && values.contains("ShallowDiagonalScreen", 1)) {
            shallow = values.getBoolean("ShallowDiagonalScreen"); applicable = true;
        }
        NativeScreenSettings scalarSettings = copy(old, data, activation, inverted, primary, secondary,
                layout, tile, old.channels()).withShallowDiagonal(shallow);
        // Built before rows, channels, frames and transmission are applied. `State` copies the
        // list, so later `controls.set` calls do not reach `scalar`.
        State scalar = new State(current.family, scalarSettings, current.frames, controls, current.transmission);

        List<RowEdit> edits = null;
        // Rows apply only when both slots are compounds that pass `validConfiguration`; otherwise
        // `edits` stays null and the slots keep their surface-derived state.
        if (values.contains("redstone_rows", 10)) {
            CompoundTag pair = values.getCompound("redstone_rows");
            if (pair.contains("Primary", 10) && pair.contains("Secondary", 10)
                    && NativeScreenControls.validConfiguration(pair.getCompound("Primary"))
                    && NativeScreenControls.validConfiguration(pair.getCompound("Secondary"))) {
                edits = new ArrayList<>();
                for (int slot = 0; slot < 2; slot++) {
                    CompoundTag raw = pair.getCompound(slot == 0 ? "Primary" : "Secondary");
                    // The slot is enabled only for a placed block whose family supports it and
                    // whose copy says `Enabled`, so item copies are always disabled. This replaces
                    // the enable flag set from a -2 surface above.
                    Rows header = options(raw, placed ? current.family.standaloneControlRows(slot) : 8,
                            placed && raw.getBoolean("Enabled") && current.family.supportsSlot(slot));
                    controls.set(slot, header); edits.add(new RowEdit(header.enabled, edit(header))); applicable = true;
                }
            }
        }
        ChannelList channels = old.channels();
        if (values.contains("redstone_channel")) {
            // A malformed channel array keeps the old list but still marks the plan applicable; a
            // negative single channel is clamped to 0.
            if (values.contains("redstone_channel", 11)) { try { channels = ChannelList.of(values.getIntArray("redstone_channel")); } catch (IllegalArgumentException ignored) {} }
            else if (values.contains("redstone_channel", 3)) channels = ChannelList.of(Math.max(0, values.getInt("redstone_channel")));
            applicable = true;
        }
        // Rebuilt so that `redstoneChannel` equals the first entry of the final channel list.
        data = new ScreenData(data.selectedScreen, data.redstoneEnabled, data.displayMode, data.framed,
                data.animationSpeedIndex, data.inputPanel, data.secondaryInputPanel, data.wallPosition,
                data.smallInput, channels.first(), data.channelSignal, data.housingTexture);
        NativeScreenSettings settings = copy(old, data, activation, inverted, primary, secondary, layout, tile, channels)
                .withShallowDiagonal(shallow);
        FrameSettings frames = current.frames;
        if (values.contains("FrameAppearance", 10)) {
            frames = FrameSettings.read(new ModernHousingTags(values.getCompound("FrameAppearance")), CATALOG::validFrame, CATALOG::validFrameSurface, CATALOG::validSplitArtwork);
            // For families with `displayArtwork`, the copied frames are rebuilt with the fourth
            // constructor argument fixed at 1 and all other fields kept.
            if (current.family.displayArtwork) frames = new FrameSettings(frames.front, frames.interior, frames.exterior, 1, frames.splitTop, frames.splitBottom, frames.tile, frames.displayFit, frames.split, frames.bare);
            applicable = true;
        }
        NativeScreenEntity.Transmission transmission = current.transmission;
        if (values.contains("Transmission", 10)) {
            CompoundTag tx = values.getCompound("Transmission");
            // Transmission is replaced whole; missing subkeys read as 0, false and an empty array.
            transmission = new NativeScreenEntity.Transmission(tx.getInt("Range"), tx.getBoolean("Local"), ChannelList.of(tx.getIntArray("Channels")));
            applicable = true;
        }
        return new Plan(applicable, scalar, new State(current.family, settings, frames, controls, transmission),
                edits, primarySurfacePresent, secondarySurfacePresent, activated);
    }

    private NativeCopifierScreenEdit() {}
}
