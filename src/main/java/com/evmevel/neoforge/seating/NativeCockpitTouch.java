/*
 * Manages the touchable surfaces of a seat block entity: ten for a cockpit, or one side panel for
 * any other seat kind. In a cockpit, each of the three upper monitors can be split, and the bottom
 * half then appears in slots 7 to 9. Each surface pairs a settings record (artwork, playback,
 * speed, activation, channels) with a bank of control rows and a Receiver that listens on the
 * surface's own channels to show or hide it. Edits go through NativeScreenControlService, which
 * calls back through the Host methods here, and accepted changes mark the owner dirty and publish
 * a block update. read and write map all of this to and from NBT, with strict checks on read,
 * while static helpers project and channel-shift the same keys without an instance. Faces loaded
 * from bundled JSON turn a ray into a Pick of surface, row, slider step and instrument action,
 * with monitors clipped against a fixed apron height.
 */
package com.evmevel.neoforge.seating;

import com.google.gson.JsonParser;
import com.evmevel.copier.core.CopyChannelFields;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenControlService;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenPickerPolicy;
import com.evmevel.neoforge.screen.NativeScreenRowEdit;
import com.evmevel.neoforge.screen.NativeYokeGeometry;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.CockpitArtworkDefaults;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Host for the control service; slot numbers index the surfaces array, TOUCH and CENTER being
 * slots 0 and 1.
 */
public final class NativeCockpitTouch implements NativeScreenControlService.Host {
    public static final int TOUCH = 0;
    public static final int CENTER = 1;

    /**
     * Static description of one surface: its storage id, editor label, whether it is a monitor
     * (which affects row capacity, apron clipping and valid artwork), and the catalog name used by
     * originalArtwork, or null when there is none.
     */
    private record Surface(String id, String label, boolean monitor, String original) {
    }

    /**
     * Slot order matters: the index is the slot number used in NBT keys and geometry, the first
     * seven have authored faces, and slots 7, 8 and 9 are the bottom halves of monitors 1, 2 and 3
     * (see baseSurface).
     */
    private static final Surface[] COCKPIT = {keyboard("touch_right_keyboard", "Right arm keyboard"),
            new Surface("screen_center", "Center monitor", true, null),
            new Surface("screen_left", "Left monitor", true, "bridge_bare_pilot"),
            new Surface("screen_right", "Right monitor", true, "bridge_bare_engineering"),
            keyboard("touch_left_forward", "Left touch panel"),
            keyboard("touch_center_keyboard", "Center keyboard"),
            keyboard("touch_right_forward", "Right touch panel"),
            new Surface("screen_center_bottom", "Bottom center monitor", true, null),
            new Surface("screen_left_bottom", "Bottom left monitor", true, null),
            new Surface("screen_right_bottom", "Bottom right monitor", true, null)};
    /**
     * Non-cockpit seats expose just this one panel, whose face varies with pilot height rather
     * than lift.
     */
    private static final Surface CHAIR = keyboard("touch_right_single", "Right touch panel");
    private static final Surface[] CHAIR_SURFACES = {CHAIR};
    /**
     * Count of slots with their own authored geometry; MAX_SURFACES is ten, the full cockpit set.
     */
    public static final int AUTHORED_SURFACES = 7;
    public static final int MAX_SURFACES = COCKPIT.length;
    /**
     * NBT key of the split bitmask; ALL_MONITORS keeps only its three low bits.
     */
    private static final String SPLIT = "CockpitSplitMonitors";
    private static final int ALL_MONITORS = 0b111;
    /**
     * Apron height in blocks (10.5 pixels, 0.65625) above the seat block's floor; monitor parts at
     * or below it are hidden and cannot be touched.
     */
    private static final double APRON = 10.5D / 16.0D;
    /**
     * Authored faces for the seven cockpit slots, indexed by slot and then by horizontal facing;
     * loaded during class initialization, so a missing resource fails class loading.
     */
    private static final List<Map<Direction, NativeYokeGeometry.Face>> FACES =
            faces("cockpit", Arrays.copyOf(COCKPIT, AUTHORED_SURFACES));
    /**
     * For the chair panel: per facing, four faces, one per pilot height level.
     */
    private static final Map<Direction, List<NativeYokeGeometry.Face>> CHAIR_FACES = chairFaces();

    private final NativeChairEntity owner;
    private final NativeScreenControlService service;
    private final Surface[] surfaces;
    private final NativeScreenControls[] data;
    // Rows beyond the third of monitors 1-3, held aside while the monitor is split.
    private final NativeScreenControls[] dormant = new NativeScreenControls[3];
    private final Receiver[] receivers;
    private final NativeCockpitSurfaceEdit[] settings;
    /**
     * Set once finishLoading has queued the receivers and cleared by stop; it gates the settings
     * form of configure and every Receiver's activity.
     */
    private boolean loaded;
    /**
     * Bitmask of split monitors: bit 0 for monitor 1 (centre), bit 1 for monitor 2, bit 2 for
     * monitor 3.
     */
    private int splits;

    NativeCockpitTouch(NativeChairEntity owner) {
        this.owner = owner;
        // The arrays below are sized by the chosen surface set, so a chair has only slot 0.
        this.surfaces = owner.kind() == NativeSeatKind.COCKPIT ? COCKPIT : CHAIR_SURFACES;
        data = new NativeScreenControls[surfaces.length];
        receivers = new Receiver[surfaces.length];
        settings = new NativeCockpitSurfaceEdit[surfaces.length];
        // Defaults are set before each empty bank is built, because empty(slot) reads the settings
        // to decide whether the bank is enabled.
        for (int slot = 0; slot < surfaces.length; slot++) {
            settings[slot] = defaults(slot);
            receivers[slot] = new Receiver(slot);
            data[slot] = empty(slot);
        }
        // The service is created last, after every per-slot array is filled.
        service = new NativeScreenControlService(this);
    }

    private static Surface keyboard(String id, String label) {
        return new Surface(id, label, false, CockpitArtworkDefaults.keyboard(id));
    }

    /**
     * Cockpit touch and centre default to -2, the value redstone() treats as row-driven mode;
     * bottom monitors default to -3; every other surface, the chair panel included, defaults to
     * -1.
     */
    private NativeCockpitSurfaceEdit defaults(int slot) {
        int artwork = surfaces == COCKPIT && slot <= CENTER ? -2
                : slot >= AUTHORED_SURFACES ? -3 : -1;
        return stockArtwork(artwork);
    }

    // The stock settings of a surface showing the given artwork.
    private static NativeCockpitSurfaceEdit stockArtwork(int artwork) {
        return new NativeCockpitSurfaceEdit(artwork, 2, 1,
                0, ChannelList.EMPTY);
    }

    /**
     * Resets the touch keyboard to -1 and the centre monitor to the status instrument, both
     * through configure, so the usual checks, dirty marking and publishing apply.
     */
    void configurePristineArtwork() {
        configure(TOUCH, stockArtwork(-1));
        configure(CENTER, stockArtwork(
                NativeCockpitSurfaceEdit.choice(VehicleInstrument.STATUS)));
    }

    /**
     * Looks up the surface's catalog name as screen artwork for monitors and as input artwork for
     * keyboards; no name, or a lookup result of 0, gives -3.
     */
    public int originalArtwork(int slot) {
        var surface = surfaces[slot];
        if (surface.original == null) {
            return -3;
        }
        var catalog = NativeScreenCatalog.INSTANCE;
        int artwork = surface.monitor
                ? catalog.screenArtwork(surface.original)
                : catalog.inputArtwork(surface.original);
        return artwork == 0
                ? -3 : artwork;
    }

    /**
     * A bank is enabled only while its surface is in redstone mode (artwork -2).
     */
    private NativeScreenControls empty(int slot) {
        return new NativeScreenControls(redstone(slot), "", List.of());
    }

    @Override
    public NativeScreenControls controls(int slot) {
        return data[slot];
    }

    public NativeCockpitSurfaceEdit settings(int slot) {
        return settings[slot];
    }

    public boolean active(int slot) {
        return receivers[slot].active;
    }

    public boolean monitor(int slot) {
        return surfaces[slot].monitor;
    }

    public String label(int slot) {
        return surfaces[slot].label;
    }

    private boolean redstone(int slot) {
        return settings[slot].artwork() == -2;
    }

    @Override
    public int controlSlots() {
        return surfaces.length;
    }

    @Override
    public int rowCapacity(int slot) {
        // Full-height monitors hold six rows; keyboards and bottom monitors hold three.
        return supportsRowSlot(slot) && monitor(slot) && slot < AUTHORED_SURFACES ? 6 : 3;
    }

    // A split monitor shows three rows in each half.
    public int editorCapacity(int slot) {
        return splitsSurface(slot) ? 3 : rowCapacity(slot);
    }

    @Override
    public boolean publishesRows(int slot) {
        return present(slot);
    }

    @Override
    public int activeRowCount(int slot) {
        // Publishing and row counting follow split state, so a split monitor reports three rows
        // even though its bank may hold six.
        return editorCapacity(slot);
    }

    // Maps a bottom-half slot to the top monitor it splits.
    public static int baseSurface(int slot) {
        // Example: slot 8 maps to 8 - 7 + 1 = 2, the left monitor; slots below 7 map to
        // themselves.
        return slot < AUTHORED_SURFACES ? slot : slot - AUTHORED_SURFACES + CENTER;
    }

    /**
     * Inverse of baseSurface for monitors 1 to 3: monitor 3 gives 7 + 3 - 1 = 9.
     */
    public static int bottomSurface(int top) {
        return AUTHORED_SURFACES + top - 1;
    }

    public static boolean monitorSplit(int splits, int slot) {
        // Both halves of a split monitor count as split. The shift binds looser than the
        // subtraction, so the test is bit (monitor - 1): with splits 0b010, slots 2 and 8 are
        // split and no others.
        int monitor = baseSurface(slot);
        return monitor >= 1 && monitor <= 3 && (splits & 1 << monitor - 1) != 0;
    }

    // Bitmask of split monitors, one bit per top monitor.
    public static int splitFlags(CompoundTag data) {
        // Bits above the third are dropped, so a stored 0b1010 reads as 0b010.
        return data.getInt(SPLIT) & ALL_MONITORS;
    }

    // Whether this monitor is currently split into top and bottom halves.
    public boolean splitsSurface(int slot) {
        // Chairs never split.
        return surfaces == COCKPIT && monitorSplit(splits, slot);
    }

    /**
     * Authored slots are always present; a bottom half exists only while its top monitor is split.
     */
    public static boolean present(int splits, int slot) {
        return slot < AUTHORED_SURFACES || monitorSplit(splits, slot);
    }

    private boolean present(int slot) {
        return present(splits, slot);
    }

    // Rows beyond the editor capacity are left out.
    public NativeScreenControls visibleControls(int slot) {
        // Example: a split centre monitor with five rows shows rows 0 to 2, while the same bank
        // unsplit is returned unchanged.
        var rows = data[slot];
        int limit = Math.min(rows.rows().size(), editorCapacity(slot));
        return limit == rows.rows().size()
                ? rows : new NativeScreenControls(rows.enabled(), rows.title(),
                rows.rows().subList(0, limit));
    }

    // The rows of a top monitor held aside while it is split.
    public List<NativeScreenControls.Row> dormantRows(int slot) {
        // Only slots 1 to 3 can hold rows aside; any other slot, or one with nothing held, gives
        // an empty list.
        return slot >= 1 && slot <= 3 && dormant[slot - 1] != null
                ? dormant[slot - 1].rows() : List.of();
    }

    boolean toggleSplit(int top) {
        // Splits or joins a top monitor; refused while editing or while the channels are closed.
        if (surfaces != COCKPIT || top < 1 || top > 3
                || !(owner.getLevel() instanceof ServerLevel world)
                || !NativeRedstoneChannels.open(world) || !isChannelMemberActive()
                || service.editing()) {
            return false;
        }
        // The bottom receiver is unregistered before the bit flips and re-queued afterwards only
        // if the bottom half now exists, all inside one NativeRedstoneChannels batch.
        int bottom = bottomSurface(top);
        NativeRedstoneChannels.batch(world, () -> {
            NativeRedstoneChannels.unregister(receivers[bottom]);
            splits ^= 1 << top - 1;
            // After the flip, a set bit means the monitor was just split, so its extra rows move
            // aside; otherwise it was just joined and they come back.
            if (splitsSurface(top)) {
                separateRows(top);
            } else {
                restoreRows(top);
            }
            // Saved state changed, so the service is told before the owner is marked dirty and the
            // update is published.
            service.savedChanged();
            if (present(bottom)) {
                NativeRedstoneChannels.queueRegistration(receivers[bottom]);
            }
        });
        owner.setChanged();
        publish();
        return true;
    }

    // The top half keeps three rows; the rest is held aside until the monitor is joined again.
    private void separateRows(int slot) {
        // Banks of three rows or fewer are left alone with nothing held aside. Example: a five-row
        // bank keeps rows 0 to 2 here, while rows 3 and 4 go to dormant, stored disabled.
        var full = data[slot];
        if (full.rows().size() <= 3) {
            return;
        }
        dormant[slot - 1] = new NativeScreenControls(false, full.title(), full.rows().subList(3, full.rows().size()));
        data[slot] = new NativeScreenControls(full.enabled(), full.title(), full.rows().subList(0, 3));
    }

    // Appends the held-aside rows back to the monitor's bank and clears them.
    private void restoreRows(int slot) {
        // Example: three visible rows plus two held aside join back as five, in that order.
        var hidden = dormant[slot - 1];
        if (hidden == null) {
            return;
        }
        var full = data[slot];
        var rows = new ArrayList<>(full.rows());
        rows.addAll(hidden.rows());
        data[slot] = new NativeScreenControls(full.enabled(), full.title(), rows);
        dormant[slot - 1] = null;
    }

    /**
     * Used for slots 1 to 3 only; the number is the top monitor's slot.
     */
    private static String dormantKey(int slot) {
        return "CockpitDormantRows" + slot;
    }

    @Override
    public boolean supportsRowSlot(int slot) {
        // Every slot of the current set takes rows, including bottom halves that are not present;
        // present() is checked separately by callers.
        return slot >= TOUCH && slot < surfaces.length;
    }

    @Override
    public int rowTransmissionRange() {
        return owner.cockpitOptions().range();
    }

    @Override
    public ChannelList rowChannels(ChannelList selected) {
        return owner.controlTargets(selected);
    }

    @Override
    public boolean unwiredRows() {
        return true;
    }

    @Override
    public void reconcileControlOutput() {
        owner.reconcileCockpitOutput();
    }

    @Override
    public BlockEntity channelBlockEntity() {
        return owner;
    }

    // The host listens on no channels; each surface has its own receiver.
    @Override
    public ChannelList getRedstoneChannels() {
        return ChannelList.EMPTY;
    }

    @Override
    public void setChannelLevel(int ignored) {
    }

    @Override
    public boolean isChannelMemberActive() {
        // The seat must also not be inert or held for transfer; the Receivers and toggleSplit both
        // rely on this check.
        return NativeScreenControlService.Host.super.isChannelMemberActive()
                && !owner.inert() && !owner.heldForTransfer();
    }

    @Override
    public void installControlData(int slot, NativeScreenControls next, boolean notify) {
        // The service supplies the new bank; notify false leaves publishing to the caller.
        data[slot] = next;
        owner.setChanged();
        if (notify) {
            publish();
        }
    }

    private void publish() {
        if (owner.getLevel() instanceof ServerLevel) {
            // Only on a server level: sends a block update for the unchanged state, then
            // recomputes the owner's output, since rows may have changed.
            owner.getLevel().sendBlockUpdated(owner.getBlockPos(), owner.getBlockState(), owner.getBlockState(), 2);
            owner.reconcileCockpitOutput();
        }
    }

    void transmissionChanged() {
        service.savedChanged();
    }

    int localOutput(long now) {
        // The result is the strongest signal of any counted row, from 0 to 15. Rows past the
        // editor capacity and status rows are skipped. Example: a slider at level 7 plus a
        // toggled-on button gives 15, and the slider alone gives 7.
        int result = 0;
        for (int slot = 0; slot < surfaces.length; slot++) {
            // Only present, active redstone surfaces give output.
            if (present(slot) && redstone(slot) && active(slot)) {
                var rows = data[slot].rows();
                for (int index = 0; index < Math.min(rows.size(), editorCapacity(slot)); index++) {
                    var row = rows.get(index);
                    if (!row.status()) {
                        result = Math.max(result,
                                row.slider() ? row.level() : (row.active(now) ? 15 : 0));
                    }
                }
            }
        }
        return result;
    }

    void finishLoading() {
        // Runs once per load, only on the server and only while the host is an active member;
        // until then the settings form of configure is refused.
        if (!loaded && owner.getLevel() instanceof ServerLevel && isChannelMemberActive()) {
            loaded = true;
            service.finishLoading();
            // Every receiver is queued, including bottom halves that are not present; those report
            // themselves inactive through Receiver.isChannelMemberActive.
            for (var receiver : receivers) {
                NativeRedstoneChannels.queueRegistration(receiver);
            }
        }
    }

    void stop() {
        // Cleared first, so the receivers already report inactive when they are unregistered.
        loaded = false;
        service.stop();
        if (owner.getLevel() instanceof ServerLevel) {
            for (var receiver : receivers) {
                NativeRedstoneChannels.unregister(receiver);
            }
        }
    }

    private String rowKey(int slot) {
        // The cockpit's first two slots keep their own keys; every other slot is keyed by surface
        // id.
        return surfaces == COCKPIT
                ? cockpitRowKey(slot) : "NativeSeatRows_" + surfaces[slot].id;
    }

    public static String cockpitRowKey(int slot) {
        return slot <= CENTER
                ? (slot == TOUCH ? "NativeCockpitTouchRows" : "NativeCockpitCenterRows")
                : "NativeSeatRows_" + COCKPIT[slot].id;
    }

    /**
     * Static form of rowCapacity for cockpit data that has no instance.
     */
    public static int cockpitRowCapacity(int slot) {
        return COCKPIT[slot].monitor
                && slot < AUTHORED_SURFACES ? 6 : 3;
    }

    private String configKey(int slot) {
        return "NativeSeatSurface_" + surfaces[slot].id;
    }

    /**
     * A missing key gives an empty compound, as CompoundTag.getCompound does.
     */
    public static CompoundTag cockpitSurfaceData(CompoundTag raw, int slot) {
        return raw.getCompound("NativeSeatSurface_" + COCKPIT[slot].id);
    }

    // Shifts every channel stored for the surfaces, held-aside rows included.
    public static void shiftCopiedChannels(CompoundTag raw, boolean cockpit, int delta) {
        // Works on the compounds as stored in raw; absent row or held-aside keys give empty
        // compounds with no rows, so nothing is shifted for them.
        var faces = cockpit ? COCKPIT : CHAIR_SURFACES;
        for (int slot = 0; slot < faces.length; slot++) {
            var config = "NativeSeatSurface_" + faces[slot].id;
            if (raw.contains(config, CompoundTag.TAG_COMPOUND)) {
                CopyChannelFields.shiftBank(new ModernHousingTags(
                        raw.getCompound(config)), "Channels", delta);
            }
            var rows = cockpit ? cockpitRowKey(slot) : "NativeSeatRows_" + faces[slot].id;
            shiftRowChannels(raw.getCompound(rows), delta);
            if (cockpit && slot >= 1 && slot <= 3) {
                shiftRowChannels(raw.getCompound(dormantKey(slot)), delta);
            }
        }
    }

    private static void shiftRowChannels(CompoundTag bank, int delta) {
        // Each row's own channel field is shifted along with its level and latched channel banks.
        for (var row : bank.getList("Rows", CompoundTag.TAG_COMPOUND)) {
            var fields = new ModernHousingTags((CompoundTag) row);
            CopyChannelFields.shift(fields, delta);
            CopyChannelFields.shiftBank(fields, "LevelChannels", delta);
            CopyChannelFields.shiftBank(fields, "LatchedChannels", delta);
        }
    }

    // Copies the surface settings and rows without any of their channels.
    static void project(NativeSeatKind kind, CompoundTag raw, CompoundTag output) {
        // The split mask is copied only for a cockpit, and only when it is non-zero.
        if (kind == NativeSeatKind.COCKPIT && splitFlags(raw) != 0) {
            output.putInt(SPLIT, splitFlags(raw));
        }
        var faces = kind == NativeSeatKind.COCKPIT ? COCKPIT : CHAIR_SURFACES;
        for (int slot = 0; slot < faces.length; slot++) {
            var config = "NativeSeatSurface_" + faces[slot].id;
            if (raw.contains(config, CompoundTag.TAG_COMPOUND)) {
                var source = raw.getCompound(config);
                var artwork = new CompoundTag();
                artwork.putInt("Artwork", source.getInt("Artwork"));
                artwork.putInt("Playback", source.getInt("Playback"));
                artwork.putInt("Speed", source.getInt("Speed"));
                // Activation is reset to 0 and Channels emptied, while artwork, playback, speed
                // and active state carry over.
                artwork.putInt("Activation", 0);
                artwork.putIntArray("Channels", new int[0]);
                artwork.putBoolean("Active", source.getBoolean("Active"));
                output.put(config, artwork);
            }
            var rows = kind == NativeSeatKind.COCKPIT && slot <= CENTER
                    ? (slot == TOUCH ? "NativeCockpitTouchRows" : "NativeCockpitCenterRows")
                    : "NativeSeatRows_" + faces[slot].id;
            if (raw.contains(rows, CompoundTag.TAG_COMPOUND)) {
                // Rows are parsed with the slot's capacity and written back with every channel
                // removed.
                output.put(rows, withoutChannels(NativeScreenControls.read(
                        raw.getCompound(rows), kind == NativeSeatKind.COCKPIT ? cockpitRowCapacity(slot) : 3)));
            }
            // Rows held aside by a split monitor are copied the same way, without channels.
            var held = dormantKey(slot);
            // Held-aside rows are copied only when the source mask says the monitor is split,
            // matching what read accepts.
            if (kind == NativeSeatKind.COCKPIT && slot >= 1 && slot <= 3
                    && monitorSplit(splitFlags(raw), slot) && raw.contains(held, CompoundTag.TAG_COMPOUND)) {
                output.put(held, withoutChannels(NativeScreenControls.read(raw.getCompound(held), 3)));
            }
        }
    }

    private static CompoundTag withoutChannels(NativeScreenControls configured) {
        // Rebuilds each row with both channel lists empty and an empty map, keeping the label,
        // slider and pulse settings, range, level, active and pulse state, and the status flag.
        var clean = configured.rows().stream()
                .map(row -> new NativeScreenControls.Row(row.label(), ChannelList.EMPTY,
                        row.slider(), row.pulse(), row.min(), row.max(), row.level(),
                        Map.of(), ChannelList.EMPTY, row.active(),
                        row.pulseUntil(), row.status()))
                .toList();
        var cleared = new CompoundTag();
        new NativeScreenControls(configured.enabled(), configured.title(), clean)
                .write(cleared);
        return cleared;
    }

    private boolean validArtwork(int slot, int value) {
        // Negative values, such as the -1, -2 and -3 used for defaults, always pass; any other
        // value must be selectable with the first flag or, on monitors only, with the second.
        if (value < 0 || NativeScreenPickerPolicy.selectable(value, true)) {
            return true;
        }
        return monitor(slot) && NativeScreenPickerPolicy.selectable(value, false);
    }

    /**
     * Replaces all surface state from tag and returns false as soon as a value has the wrong type,
     * an unexpected key, an out-of-range value or too many rows.
     */
    boolean read(CompoundTag tag, boolean fromClientUpdate) {
        // Malformed values that raise IllegalArgumentException anywhere in parsing also make the
        // read fail.
        try {
            if (surfaces == COCKPIT) {
                // SPLIT must be an int with no bits outside the mask; for example, 8 gives
                // splitFlags 0, which differs from the stored value, so it is rejected.
                if (tag.contains(SPLIT) && (!tag.contains(SPLIT, Tag.TAG_INT)
                        || tag.getInt(SPLIT) != splitFlags(tag))) {
                    return false;
                }
                splits = splitFlags(tag);
                // Held-aside rows are rebuilt below from the saved data.
                Arrays.fill(dormant, null);
            }
            for (int slot = 0; slot < surfaces.length; slot++) {
                // Each slot starts from its defaults and active, so keys that write() omitted read
                // back as that same state.
                settings[slot] = defaults(slot);
                receivers[slot].active = true;
                var config = configKey(slot);
                if (tag.contains(config)) {
                    if (!tag.contains(config, CompoundTag.TAG_COMPOUND)) {
                        return false;
                    }
                    var raw = tag.getCompound(config);
                    // Exactly these six keys are accepted, with Active stored as a byte of 0 or 1.
                    if (!raw.getAllKeys().equals(Set.of("Artwork", "Playback", "Speed", "Activation",
                            "Channels", "Active"))
                            || !raw.contains("Channels", ListTag.TAG_INT_ARRAY)
                            || !raw.contains("Active", Tag.TAG_BYTE)
                            || raw.getByte("Active") < 0 || raw.getByte("Active") > 1) {
                        return false;
                    }
                    for (var field : List.of("Artwork", "Playback", "Speed", "Activation")) {
                        if (!raw.contains(field, Tag.TAG_INT)) {
                            return false;
                        }
                    }
                    var value = new NativeCockpitSurfaceEdit(raw.getInt("Artwork"), raw.getInt("Playback"),
                            raw.getInt("Speed"), raw.getInt("Activation"), ChannelList.of(raw.getIntArray("Channels")));
                    if (!validArtwork(slot, value.artwork())) {
                        return false;
                    }
                    settings[slot] = value;
                    receivers[slot].active = raw.getBoolean("Active");
                }
                var rows = rowKey(slot);
                // A missing bank reads as empty.
                if (!tag.contains(rows)) {
                    data[slot] = empty(slot);
                    continue;
                }
                if (!tag.contains(rows, CompoundTag.TAG_COMPOUND)) { // absent and wrong type stay distinct
                    return false;
                }
                var raw = tag.getCompound(rows);
                // An empty list reports no element type, hence the isEmpty guard. The row limit is
                // the full rowCapacity even for a split monitor; extra rows are moved aside
                // further down.
                if (!(raw.get("Rows") instanceof ListTag list)
                        || (!list.isEmpty() && list.getElementType() != CompoundTag.TAG_COMPOUND)
                        || list.size() > rowCapacity(slot)
                        || !NativeScreenControls.validConfiguration(raw)) {
                    return false;
                }
                var configured = NativeScreenControls.read(raw, rowCapacity(slot));
                // enabled comes from the surface's artwork, not from the stored bank.
                data[slot] = new NativeScreenControls(redstone(slot), configured.title(), configured.rows());
            }
            // Held-aside rows are only valid for a split monitor whose bank holds at most three rows.
            if (surfaces == COCKPIT) {
                // This must run after the loop, since it needs splits and the banks just read.
                for (int slot = 1; slot <= 3; slot++) {
                    var key = dormantKey(slot);
                    if (tag.contains(key)) {
                        var hidden = tag.getCompound(key);
                        // A held-aside key is rejected when the monitor is not split, when its
                        // bank already holds more than three rows, or when the held bank is
                        // invalid or longer than three rows.
                        if (!splitsSurface(slot) || data[slot].rows().size() > 3
                                || !tag.contains(key, CompoundTag.TAG_COMPOUND)
                                || hidden.getList("Rows", CompoundTag.TAG_COMPOUND)
                                        .size() > 3 || !NativeScreenControls.validConfiguration(hidden)) {
                            return false;
                        }
                        dormant[slot - 1] = NativeScreenControls.read(hidden, 3);
                    } else if (splitsSurface(slot)) {
                        // For a split monitor saved without held rows, any rows past the third are
                        // moved aside now.
                        separateRows(slot);
                    }
                }
            }
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        // Client updates do not notify the service.
        if (!fromClientUpdate) {
            service.savedChanged();
        }
        return true;
    }

    /**
     * item true writes the portable form for an item copy; false merges into a world save.
     */
    void write(CompoundTag tag, boolean item) {
        if (surfaces == COCKPIT) {
            if (splits != 0) {
                // The mask is stored only when non-zero; otherwise the key is removed, so an
                // unsplit cockpit leaves no trace.
                tag.putInt(SPLIT, splits);
            } else {
                tag.remove(SPLIT);
            }
            for (int slot = 1; slot <= 3; slot++) {
                var hidden = dormant[slot - 1];
                if (hidden == null) {
                    tag.remove(dormantKey(slot));
                } else if (item) {
                    tag.put(dormantKey(slot), hidden.configuration());
                } else {
                    var saved = tag.getCompound(dormantKey(slot)).copy();
                    hidden.write(saved);
                    tag.put(dormantKey(slot), saved);
                }
            }
        }
        for (int slot = 0; slot < surfaces.length; slot++) {
            var config = settings[slot];
            var key = configKey(slot);
            // Settings equal to the defaults on an active surface are left out, and read()
            // restores exactly that state.
            if (config.equals(defaults(slot)) && active(slot)) {
                tag.remove(key);
            } else {
                var written = new CompoundTag();
                written.putInt("Artwork", config.artwork());
                written.putInt("Playback", config.playback());
                written.putInt("Speed", config.speed());
                written.putInt("Activation", config.activation());
                written.putIntArray("Channels", config.channels().toArray());
                // Item copies always store Active as false.
                written.putBoolean("Active", !item && active(slot));
                tag.put(key, written);
            }
            key = rowKey(slot);
            // Touch and centre banks are always written. Other banks are written only when they
            // have rows or a title, or when a stored key must be overwritten so an emptied bank
            // does not keep its old rows.
            if ((surfaces == COCKPIT && slot <= CENTER)
                    || !data[slot].rows().isEmpty() || !data[slot].title().isEmpty() || tag.contains(key)) {
                if (item) {
                    tag.put(key, data[slot].configuration());
                } else {
                    // Other fields already stored under the key are kept.
                    var saved = tag.getCompound(key).copy();
                    data[slot].write(saved);
                    tag.put(key, saved);
                }
            }
        }
    }

    /**
     * Row edit from the editor; refused for slots that are not present or for more rows than the
     * editor capacity.
     */
    public boolean configure(int slot, NativeScreenRowEdit request) {
        finishLoading();
        if (!supportsRowSlot(slot) || !present(slot) || request.rows().size() > editorCapacity(slot)) {
            return false;
        }
        var OLD = settings[slot];
        // Switching to artwork -2 first makes redstone(slot) true for the service call; the old
        // settings come back if the service refuses.
        settings[slot] = new NativeCockpitSurfaceEdit(-2, OLD.playback(),
                OLD.speed(), OLD.activation(), OLD.channels());
        if (service.configure(slot, request, redstone(slot))) {
            return true;
        }
        settings[slot] = OLD;
        return false;
    }

    /**
     * A settings edit also needs the receivers loaded, the host active and valid artwork.
     */
    public boolean configure(int slot, NativeCockpitSurfaceEdit request) {
        finishLoading();
        if (!supportsRowSlot(slot) || !present(slot) || !loaded || !isChannelMemberActive()
                || !validArtwork(slot, request.artwork())) {
            return false;
        }
        var OLD = settings[slot];
        settings[slot] = request;
        // The bank's enabled flag follows the new artwork; if the service refuses, the previous
        // settings stay.
        if (!service.setEnabled(slot, redstone(slot))) {
            settings[slot] = OLD;
            return false;
        }
        // The channels may have changed, so the receiver's membership is refreshed.
        NativeRedstoneChannels.channelsChanged(receivers[slot]);
        owner.setChanged();
        publish();
        return true;
    }

    public boolean editing() {
        return service.editing();
    }

    boolean statusRow(int slot, int row) {
        return visibleRow(slot, row) && data[slot].rows().get(row).status();
    }

    boolean usesRow(int slot, int row) {
        return visibleRow(slot, row) && !data[slot].rows().get(row).status();
    }

    private boolean visibleRow(int slot, int row) {
        // A row counts only while its surface is in redstone mode, active and at non-zero
        // playback; the index is checked against the whole bank.
        return redstone(slot) && active(slot) && settings[slot].playback() != 0
                && row >= 0 && row < data[slot].rows().size();
    }

    void use(int slot, int row, int segment) {
        if (!usesRow(slot, row)) {
            return;
        }
        finishLoading();
        // Sliders are given the touched segment; other rows are toggled.
        if (data[slot].rows().get(row).slider()) {
            service.select(slot, row, segment);
        } else {
            service.toggle(slot, row);
        }
    }

    /**
     * Channel member for one surface; the level it receives decides whether that surface is
     * active.
     */
    private final class Receiver implements NativeChannelMember {
        final int slot;
        boolean active = true;

        Receiver(int slot) {
            this.slot = slot;
        }

        @Override
        public BlockEntity channelBlockEntity() {
            return owner;
        }

        @Override
        public ChannelList getRedstoneChannels() {
            return settings[slot].channels();
        }

        @Override
        public boolean isChannelMemberActive() {
            // A bottom half that is not present is never an active member.
            return loaded && present(slot) && NativeCockpitTouch.this.isChannelMemberActive();
        }

        @Override
        public void setChannelLevel(int signal) {
            var config = settings[slot];
            // Activation 0, or no channels, keeps the surface always active; 1 makes it active
            // while the signal is above 0; any other value makes it active while the signal is 0.
            // Example: activation 2 with signal 5 compares true with false, so the surface hides.
            boolean next = config.activation() == 0
                    || config.channels().isEmpty()
                    || (signal > 0) == (config.activation() == 1);
            // Publishes only on an actual change.
            if (active != next) {
                active = next;
                publish();
            }
        }
    }

    public NativeYokeGeometry.Face surface(Direction facing, int slot, double lift) {
        return surface(facing, slot, lift, 0.0D);
    }

    public NativeYokeGeometry.Face surface(Direction facing, int slot,
                                            double lift, double slide) {
        // The chair panel ignores slot, lift and slide and picks one of four faces by pilot
        // height, which must therefore be 0 to 3.
        return surfaces == COCKPIT
                ? cockpitFace(facing, slot, lift, slide, splits)
                : CHAIR_FACES.get(facing).get(owner.pilotHeight());
    }

    public static NativeYokeGeometry.Face cockpitFace(Direction facing, int slot, double lift, double slide) {
        // Form for an unsplit cockpit.
        return cockpitFace(facing, slot, lift, slide, 0);
    }

    public static NativeYokeGeometry.Face cockpitFace(Direction facing, int slot,
                                                      double lift, double slide, int splits) {
        int base = baseSurface(slot);
        // A bottom half that is not split has no face.
        if (slot >= AUTHORED_SURFACES && !monitorSplit(splits, slot)) {
            return null;
        }
        // Bottom halves take the geometry of their top monitor, lifted the same way.
        var face = face(facing, base, lift);
        if (face != null && monitorSplit(splits, slot)) {
            // A split monitor shows its top or bottom half.
            var downward = face.down().scale(0.5D);
            // Each half is half the monitor's down vector tall, and the bottom half starts that
            // far below the top edge.
            var top = slot == base ? face.topLeft() : face.topLeft().add(downward);
            if (Math.max(top.y, top.y + face.right().y) <= APRON) {
                return null; // hidden below the apron
            }
            // Pixel height is halved with integer division, so an odd height loses one pixel.
            face = new NativeYokeGeometry.Face(top, face.right(), downward, face.normal(),
                    face.height() / 2);
        }
        if (slot == TOUCH && slide != 0.0D) {
            // The touch keyboard moves slide blocks in the direction opposite to facing.
            var travel = Vec3.atLowerCornerOf(facing.getOpposite().getNormal())
                    .scale(slide * 1.0D);
            return new NativeYokeGeometry.Face(face.topLeft().add(travel),
                    face.right(), face.down(), face.normal(), face.height());
        }
        return face;
    }

    public static NativeYokeGeometry.Face.Sample cockpitSample(NativeYokeGeometry.Face face,
                                                                int slot, Vec3 start,
                                                                Vec3 end, int rows) {
        // start and end must be in the same seat-relative frame as the face, since the hit's y is
        // compared with APRON directly.
        if (face == null) {
            return null;
        }
        var sample = face.sample(start, end, rows);
        // Keyboard hits always pass; a monitor hit strictly below the apron is dropped.
        return sample == null || !COCKPIT[slot].monitor ||
                !(start.lerp(end, sample.time()).y < APRON)
                ? sample : null;
    }

    public static NativeYokeGeometry.Face face(Direction facing) {
        return face(facing, TOUCH, 0.0D);
    }

    // Lifted monitors move down and disappear once they are fully below the apron.
    public static NativeYokeGeometry.Face face(Direction facing, int slot, double lift) {
        var face = FACES.get(slot).get(facing);
        // Keyboards, and monitors with no lift, keep the authored face.
        if (!COCKPIT[slot].monitor || lift == 0.0D) {
            return face;
        }
        // Each unit of lift lowers the monitor by 0.75 blocks. Example: a top edge at 1.3 with
        // lift 1 drops to 0.55, at or below the apron, so the face is null.
        var top = face.topLeft().add(0.0D, -0.75D * lift, 0.0D);
        if (Math.max(top.y, top.y + face.right().y) <= APRON) {
            return null; // fully hidden
        }
        return new NativeYokeGeometry.Face(top, face.right(), face.down(), face.normal(), face.height());
    }

    public static int visiblePixels(NativeYokeGeometry.Face face, int slot) {
        if (!COCKPIT[slot].monitor) {
            return face.height();
        }
        // visibleBlocks is how far the lower end of the top edge sits above the apron, and
        // dividing by the face's vertical extent gives the visible share. Example: height 64,
        // down.y -0.5 and visibleBlocks 0.25 give 32 pixels; results are clamped between 0 and the
        // full height.
        double visibleBlocks = face.topLeft().y + Math.min(0.0D, face.right().y) - APRON;
        return Math.min(face.height(), Math.max(0, (int) Math.floor(
                face.height() * visibleBlocks / -face.down().y)));
    }

    public int visibleHeight(NativeYokeGeometry.Face face, int slot) {
        // Chairs have no apron.
        return surfaces == COCKPIT ? visiblePixels(face, slot) : face.height();
    }

    public static int instrumentAction(VehicleInstrument instrument, boolean split, boolean bare,
                                       NativeYokeGeometry.Face face, NativeYokeGeometry.Face.Sample hit) {
        if (instrument == null || hit == null) {
            return -1;
        }
        // The instrument picks its drawing height from split, bare and the face height; the hit
        // column is scaled by 128 and the line by that height to give drawing coordinates.
        // Example: column 0.5 becomes 64.
        int height = instrument.cockpitHeight(split, bare, face.height());
        double column = hit.column() * 128.0D;
        double row = hit.line() * height;
        if (instrument == VehicleInstrument.STATUS) {
            return VehicleStatusLayout.forHeight(height).target(column, row);
        }
        // Only the status and autopilot instruments have actions; every other instrument gives -1.
        return instrument == VehicleInstrument.AUTOPILOT
                ? SpeedAutopilotPanel.action(height, column, row) : -1;
    }

    /**
     * row is -1 when the surface had no rows, segment is the slider step at the hit, and action is
     * -1 without an instrument.
     */
    record Pick(BlockHitResult hit, int slot, int row, int segment,
                VehicleInstrument instrument, int action) {
    }

    /**
     * Touch keyboard only: no lift, no slide, no instrument, and treated as a keyboard.
     */
    static Pick pick(BlockPos root, Direction facing, BlockPos clicked,
                     Vec3 start, Vec3 end, int rows) {
        return pick(root, clicked, start, end, face(facing), TOUCH, rows, false, false, null);
    }

    private static Pick pick(BlockPos root, BlockPos clicked, Vec3 start, Vec3 end,
                             NativeYokeGeometry.Face face, int slot, int rows,
                             boolean monitor, boolean split, VehicleInstrument instrument) {
        if (face == null) {
            return null;
        }
        var origin = Vec3.atLowerCornerOf(root);
        // The face is sampled in coordinates relative to the seat block. At least one row is used
        // so an empty bank can still be hit, which then reports row -1.
        var hit = face.sample(start.subtract(origin), end.subtract(origin), Math.max(1, rows));
        if (hit == null) {
            return null;
        }
        var point = start.lerp(end, hit.time());
        // The world point must lie inside the clicked block, and a monitor hit must not be below
        // the apron; keyboards pass bare as true to instrumentAction.
        return BlockPos.containing(point).equals(clicked)
                && (!monitor || !(point.y - root.getY() < APRON))
                ? new Pick(new BlockHitResult(point, Direction.UP, clicked, false), slot,
                rows == 0 ? -1 : hit.row(), hit.sliderStep(), instrument,
                instrumentAction(instrument, split, !monitor, face, hit))
                : null;
    }

    Pick pick(BlockPos clicked, Vec3 start, Vec3 end) {
        var root = owner.getBlockPos();
        BlockState state = owner.getBlockState();
        Direction forward = state.getValue(NativeSeatBlock.FACING);
        // Only cockpits lift their monitors.
        double lift = surfaces == COCKPIT ? owner.liftPosition() : 0.0D;
        Pick nearest = null;
        for (int slot = 0; slot < surfaces.length; slot++) {
            // An instrument is passed only when the surface is active with non-zero playback, so
            // hidden or stopped surfaces give no action.
            VehicleInstrument instrument = active(slot) && settings[slot].playback()
                    != 0 ? settings[slot].instrument() : null;
            // Bottom halves that are not split get a null face and yield no pick.
            var pick = pick(root, clicked, start, end,
                    surface(forward, slot, lift, owner.seatPosition()), slot,
                    Math.min(data[slot].rows().size(), editorCapacity(slot)),
                    monitor(slot), splitsSurface(slot), instrument);
            // The pick closest to the ray start wins; on equal distance the lower slot stays.
            if (pick != null && (nearest == null || pick.hit().getLocation().distanceToSqr(start)
                    < nearest.hit().getLocation().distanceToSqr(start))) {
                nearest = pick;
            }
        }
        return nearest;
    }

    private static Map<Direction, List<NativeYokeGeometry.Face>> chairFaces() {
        var result = new EnumMap<Direction, List<NativeYokeGeometry.Face>>(Direction.class);
        // The chair face comes from the chair_siderests model and is copied at each pilot level
        // with only its top-left y changed.
        faces("chair_siderests", CHAIR).getFirst().forEach((facing, base) -> {
            var levels = new ArrayList<NativeYokeGeometry.Face>(4);
            // One face per pilot height.
            for (int level = 0; level < 4; level++) {
                var top = base.topLeft();
                levels.add(new NativeYokeGeometry.Face(
                        new Vec3(top.x, NativeAdvancedChairGeometry.height(top.y, level), top.z),
                        base.right(), base.down(), base.normal(), base.height()));
            }
            result.put(facing, List.copyOf(levels));
        });
        return Map.copyOf(result);
    }

    private static List<Map<Direction, NativeYokeGeometry.Face>> faces(String model, Surface... specs) {
        // Faces are read from the model's bundled surfaces.json, an object whose surfaces array
        // holds entries carrying an id.
        var path = "/assets/evmevel/cockpits/" + model + "/surfaces.json";
        try (var input = NativeCockpitTouch.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Missing authored surfaces for " + model);
            }
            var surfaces = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("surfaces");
            var result = new ArrayList<Map<Direction, NativeYokeGeometry.Face>>();
            // Results keep the order of specs, so for the cockpit the list index equals the slot
            // number. For each spec the first matching entry is used, and faces are built for the
            // four horizontal directions.
            for (var spec : specs) {
                var byDirection = new EnumMap<Direction, NativeYokeGeometry.Face>(Direction.class);
                for (var element : surfaces) {
                    var surface = element.getAsJsonObject();
                    if (!surface.get("id").getAsString().equals(spec.id)) {
                        continue;
                    }
                    for (var direction : Direction.Plane.HORIZONTAL) {
                        byDirection.put(direction, NativeYokeGeometry.authoredFace(surface, direction));
                    }
                    break;
                }
                // A spec with no matching entry fails loading.
                if (byDirection.isEmpty()) {
                    throw new IllegalStateException("Missing authored surface " + spec.id);
                }
                result.add(Map.copyOf(byDirection));
            }
            return List.copyOf(result);
        } catch (IOException failure) {
            // Read failures during static setup surface as an initializer error.
            throw new ExceptionInInitializerError(failure);
        }
    }
}
