/*
 * Keeps the redstone panel of one screen surface both in memory and in the screen's per-slot saved
 * tag. of() hands out one cached instance per screen and slot and binds it to the saved tag, and
 * readFromNBT rebuilds the rows from that tag. Every change goes through publish, which writes
 * back into the same tag, marks the screen changed and, on the server, resends it. On the server,
 * rows join RedstoneChannels through finishLoading and leave through withdraw, and the registered
 * set tracks which rows have joined. Pulse rows are timed by the world tick handler, which visits
 * only the contents that arm has listed in PULSING.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.screen.ScreenControlOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * The redstone rows one surface of a screen shows: whether the panel is on, its title and its
 * rows. Each row is a channel latch (or slider, pulse or status lamp) of its own. The contents
 * keep the surface's saved tag up to date in place (Enabled, Title, Rows), so the screen saves it
 * as it is.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class RedstoneScreenContents implements ScreenControlOverlay.Contents {
    public static final int TITLE_LENGTH = 32;
    public static final int LABEL_LENGTH = 24;
    public static final int SLIDER_LABEL_LENGTH = 11;
    /** Ticks a pulse row stays on. */
    public static final long PULSE_TICKS = 20L;

    /** Contents with a pulse still running, per world; only these are ticked. */
    private static final Map<World, Set<RedstoneScreenContents>> PULSING = new WeakHashMap<>();

    /** Weak, so the contents kept per screen never hold their screen alive. */
    private final WeakReference<TileEntityAnimatedScreenSelector> screen;
    /**
     * Surface index 0..3. Both the per-screen view array and the screen's saved tag array are
     * indexed by it.
     */
    private final int slot;
    /**
     * The tag that rows are read from and written to. It starts detached and becomes the screen's
     * own tag through bind or publish.
     */
    private NBTTagCompound backing = new NBTTagCompound();
    private boolean enabled = true;
    private String title = "";
    private final List<Row> rows = new ArrayList<>();
    /**
     * Rows currently joined to RedstoneChannels, compared by identity. withdraw empties it, and a
     * non-empty set marks the contents as live.
     */
    private final Set<Row> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Whether backing is the screen's own saved tag rather than a detached one. */
    private boolean attached;
    /**
     * One array of four per screen, weak on the screen, so of() returns the same instance for a
     * screen and slot while the screen is referenced.
     */
    private static final Map<TileEntityAnimatedScreenSelector, RedstoneScreenContents[]> VIEWS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public RedstoneScreenContents(TileEntityAnimatedScreenSelector tile, int slot) {
        this.screen = new WeakReference<>(tile);
        this.slot = slot;
    }

    /** At most 32 characters, none of them control characters. */
    public static boolean validTitle(String title) {
        return title != null && title.length() <= TITLE_LENGTH && printable(title);
    }

    /** At most 24 characters, none of them control characters. */
    public static boolean validLabel(String label) {
        return label != null && label.length() <= LABEL_LENGTH && printable(label);
    }

    private static boolean printable(String text) {
        // Rejects any character that Character.isISOControl accepts, such as newlines and tabs.
        return text.chars().noneMatch(Character::isISOControl);
    }

    public TileEntityAnimatedScreenSelector tile() { return screen.get(); }

    public int slot() { return slot; }

    @Override public String title() { return title; }

    @Override public List<Row> rows() { return rows; }

    public boolean enabled() { return enabled; }

    private World world() {
        TileEntityAnimatedScreenSelector tile = tile();
        return tile == null ? null : tile.func_145831_w();
    }

    /** Split halves hold 4 rows and half surfaces 4; full surfaces 8. */
    public int maxRows() {
        // Without a world, or when the tile's block query gives null, the slot alone decides:
        // slots 2 and 3 get 4 rows and slots 0 and 1 get 8. Otherwise
        // RedstoneScreenInteractions.half decides.
        return world() == null || tile().func_145838_q() == null ? (slot >= 2 ? 4 : 8)
                : RedstoneScreenInteractions.half(tile().func_145838_q(), slot) ? 4 : 8;
    }

    // ── Saved form ──

    /**
     * The contents of one surface of the screen, kept over the screen's saved per-slot tag
     * (redstoneScreens); a surface without a tag gets one once its contents change.
     */
    public static RedstoneScreenContents of(TileEntityAnimatedScreenSelector tile, int slot) {
        // The array holds four entries, so slot must be 0..3.
        RedstoneScreenContents[] views = VIEWS.computeIfAbsent(tile, unused -> new RedstoneScreenContents[4]);
        if (views[slot] == null) views[slot] = new RedstoneScreenContents(tile, slot);
        NBTTagCompound saved = tile.redstoneScreenTags()[slot];
        // Binding on every call picks up a tag the screen has replaced since the last call.
        return views[slot].bind(saved);
    }

    /** Binds to the surface's saved tag when it is another one than before; registered rows rejoin. */
    public RedstoneScreenContents bind(NBTTagCompound tag) {
        // With no saved tag, contents that were attached reset to an empty panel, while detached
        // contents keep their edits.
        if (tag == null) {
            if (attached) readFromNBT(new NBTTagCompound());
            attached = false;
            return this;
        }
        // The comparison is by identity, so the same tag object is not reread and edits already
        // written into it are kept. Rows that were joined rejoin through finishLoading, because
        // readFromNBT withdrew them.
        if (tag != backing) {
            boolean live = !registered.isEmpty();
            readFromNBT(tag);
            if (live) finishLoading();
        }
        attached = true;
        return this;
    }

    /** Reads the panel from the tag, which stays the one kept up to date; old rows are withdrawn. */
    public void readFromNBT(NBTTagCompound tag) {
        withdraw();
        backing = tag == null ? new NBTTagCompound() : tag;
        // A missing Enabled key reads as enabled; only an explicit false disables the panel.
        enabled = !backing.func_74764_b("Enabled") || backing.func_74767_n("Enabled");
        String saved = backing.func_74779_i("Title").trim();
        // The title is trimmed first, and an invalid one, such as more than 32 characters after
        // trimming, becomes empty.
        title = validTitle(saved) ? saved : "";
        rows.clear();
        // Type 10 is the NBT compound type, so list entries of any other type are not read.
        NBTTagList list = backing.func_150295_c("Rows", 10);
        // Malformed rows are skipped instead of failing the whole read, and reading stops at
        // maxRows; for example, 10 saved rows on a half surface keep the first 4 valid ones.
        for (int i = 0; i < list.func_74745_c() && rows.size() < maxRows(); i++) {
            Row row = Row.read(this, list.func_150305_b(i));
            if (row != null) rows.add(row);
        }
    }

    public NBTTagCompound writeToNBT(NBTTagCompound tag) {
        // Writes runtime state as well, including levels, latches and pulse ends; publish passes
        // backing here, so the screen's tag stays current.
        tag.func_74757_a("Enabled", enabled);
        tag.func_74778_a("Title", title);
        NBTTagList list = new NBTTagList();
        for (Row row : rows) list.func_74742_a(row.write());
        tag.func_74782_a("Rows", list);
        return tag;
    }

    /** The copyable part: flag, title and each row's choices, without levels or latches. */
    public NBTTagCompound configuration() {
        NBTTagCompound out = new NBTTagCompound();
        out.func_74757_a("Enabled", enabled);
        out.func_74778_a("Title", title);
        out.func_74782_a("Rows", rowConfiguration());
        return out;
    }

    public NBTTagList rowConfiguration() {
        NBTTagList list = new NBTTagList();
        for (Row row : rows) list.func_74742_a(row.configuration());
        return list;
    }

    /** Saves into the surface tag and resends the screen. */
    private void publish() {
        // The change lands in backing first, so the tag holds it even when the screen is already
        // gone.
        writeToNBT(backing);
        TileEntityAnimatedScreenSelector tile = tile();
        if (tile == null) return;
        NBTTagCompound[] saved = tile.redstoneScreenTags();
        // If the screen's slot held another tag or none, backing replaces it, which attaches these
        // contents.
        if (saved[slot] != backing) saved[slot] = backing;
        attached = true;
        tile().func_70296_d();
        World world = world();
        // Only the server resends, passing the unchanged state as both the old and the new state.
        if (world != null && !world.field_72995_K) {
            IBlockState state = world.func_180495_p(tile().func_174877_v());
            world.func_184138_a(tile().func_174877_v(), state, state, 3);
        }
    }

    // ── Channel membership ──

    private boolean server() {
        World world = world();
        return world != null && !world.field_72995_K;
    }

    /**
     * Rows take part in channels only while the panel is enabled, the screen has a world, and the
     * screen reports that this slot publishes redstone rows.
     */
    private boolean publishes() {
        return enabled && world() != null && tile().publishesRedstoneRows(slot);
    }

    /** Joins every row to the channels once the screen sits in its world. */
    public void finishLoading() {
        // Clients never join channels.
        if (!server()) return;
        if (!publishes()) {
            // A panel that should not publish leaves any channels it had joined.
            withdraw();
            return;
        }
        for (Row row : rows) {
            // Every row registers before any row refreshes its received level.
            registered.add(row);
            RedstoneChannels.register(row);
        }
        for (Row row : rows) row.refresh();
        // Rows read back with a pending pulse end go onto the tick list again.
        arm();
    }

    private void withdraw() {
        // Iterates over a copy because the loop removes from the set.
        for (Row row : new ArrayList<>(registered)) {
            registered.remove(row);
            RedstoneChannels.unregister(row);
        }
        disarm();
    }

    /**
     * Leaving the channels and the pulse list on chunk unload does not touch the saved rows.
     */
    public void onChunkUnload() { withdraw(); }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // The flag is saved before membership changes: enabling joins the rows and disabling
        // withdraws them.
        publish();
        if (value) finishLoading();
        else withdraw();
    }

    // ── Editing ──

    /**
     * Replaces the rows with toggles of these labels and channels, together with the housing
     * finish the dialog sends along; the surface shows the rows from then on.
     */
    public boolean configureRows(List<String> labels, List<ChannelList> channels, int housing) {
        // Labels and channel lists pair up by index and must be equally long, so two labels with
        // one channel list fail. A null label becomes empty and a null channel list becomes none.
        if (labels == null || channels == null || labels.size() != channels.size() || labels.size() > maxRows()
                || !ScreenHousingTextures.validChoice(housing)) return false;
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < labels.size(); i++) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Label", labels.get(i) == null ? "" : labels.get(i));
            ChannelData.write(row, channels.get(i) == null ? ChannelList.EMPTY : channels.get(i));
            list.func_74742_a(row);
        }
        // The rows go through applyRowConfiguration with the current title, so every row check
        // made there applies here too.
        if (!applyRowConfiguration(title, list)) return false;
        if (tile().getHousingTexture() != housing) tile().setHousingTexture(housing);
        return true;
    }

    public boolean applyRowConfiguration(NBTTagList list) { return applyRowConfiguration(title, list); }

    /**
     * Replaces title and rows after checking them all. A row keeps the latch state and levels of
     * the row it replaces by index, limited to its new channels; values, activity and pulses
     * start over.
     */
    public boolean applyRowConfiguration(String nextTitle, NBTTagList list) {
        // The title is checked after trimming, so a 33-character title ending in a space still
        // passes.
        if (list == null || !validTitle(nextTitle == null ? "" : nextTitle.trim()) || list.func_74745_c() > maxRows()) return false;
        List<Row> next = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            Row row = Row.read(this, list.func_150305_b(i));
            // A single invalid row rejects the whole list before anything changes.
            if (row == null) return false;
            Row old = i < rows.size() ? rows.get(i) : null;
            // For example, an old row latched on {1, 2} replaced by a row on channels {2, 3} keeps
            // only channel 2 latched.
            if (old != null && !row.pulse && !row.status) {
                row.latched = old.latched.intersect(row.channels);
                for (Map.Entry<Integer, Integer> entry : old.levels.entrySet())
                    if (row.channels.contains(entry.getKey())) row.levels.put(entry.getKey(), entry.getValue());
            }
            row.value = 0;
            row.active = false;
            row.until = 0L;
            next.add(row);
        }
        // Applying rows also switches the surface to show them.
        tile().setSurfaceTexture(slot, TileEntityAnimatedScreenSelector.REDSTONE_SURFACE);
        // Old rows leave the channels before the list is swapped, because withdraw works from
        // registered; finishLoading then joins the new rows.
        withdraw();
        title = nextTitle == null ? "" : nextTitle.trim();
        rows.clear();
        rows.addAll(next);
        publish();
        finishLoading();
        return true;
    }

    // ── Row actions ──

    /** Rows act only while published; rows not yet joined to the channels join first. */
    private boolean valid(int index) {
        if (!(index >= 0 && index < rows.size() && index < maxRows() && publishes())) return false;
        // On the server, a panel whose rows have not joined yet joins on its first row action.
        if (server() && registered.isEmpty()) finishLoading();
        return true;
    }

    /** A toggle turns its channels off when every one is powered, and latches them to 15 otherwise. */
    public boolean toggleRow(int index) {
        if (!valid(index)) return false;
        Row row = rows.get(index);
        // Status rows and sliders do not toggle, and pulse rows pulse instead.
        if (row.status || row.slider) return false;
        if (row.pulse) return pulseRow(index);
        // A row without channels just flips its own active flag and saves, on either side.
        if (row.channels.isEmpty()) {
            row.active = !row.active;
            publish();
            return true;
        }
        // Rows with channels change only on the server.
        if (!server()) return false;
        boolean all = RedstoneChannels.allPowered(world(), tile().func_174877_v(), row.channels);
        // For example, channels {1, 2} with only 1 powered latch both to 15, while with both
        // powered both go to 0.
        RedstoneChannels.latchLevelChanged(row, all ? 0 : 15);
        // Re-reading the received level makes active follow the new channel state.
        row.refresh();
        return true;
    }

    /** A slider sends the level of the detent (0..3) between its min and max. */
    public boolean selectSegment(int index, int segment) {
        if (!valid(index) || segment < 0 || segment > 3) return false;
        Row row = rows.get(index);
        if (!row.slider) return false;
        int output = row.segmentValue(segment);
        // Without channels the level is kept locally, and the row is active for any level above 0.
        if (row.channels.isEmpty()) {
            row.value = output;
            row.active = output > 0;
            publish();
            return true;
        }
        if (!server()) return false;
        RedstoneChannels.latchLevelChanged(row, output);
        row.refresh();
        return true;
    }

    /** A pulse row sends 15 for 20 ticks. */
    public boolean pulseRow(int index) {
        if (!valid(index)) return false;
        Row row = rows.get(index);
        if (!row.pulse || world() == null) return false;
        // The pulse ends 20 ticks from now, so pressing a running pulse again pushes its end out.
        row.until = world().func_82737_E() + PULSE_TICKS;
        row.active = true;
        publish();
        // Channel members hear the pulse start, and arm lists these contents so the tick handler
        // will end the pulse.
        RedstoneChannels.inputChanged(row);
        arm();
        return true;
    }

    /** Ends the pulses whose time has come; true while any is still running. */
    public boolean expirePulses(long now) {
        boolean pending = false;
        for (Row row : rows) {
            // Rows without a pending end are skipped, and any row whose end has not yet come keeps
            // the result true.
            if (row.until <= 0L) continue;
            if (!row.expirePulse(now)) pending = true;
        }
        return pending;
    }

    private void arm() {
        World world = world();
        boolean running = false;
        // Only pulse rows with a pending end keep the contents on the tick list.
        for (Row row : rows) running |= row.pulse && row.until > 0L;
        // Client worlds never tick pulses, and contents with no running pulse leave the list.
        if (world != null && !world.field_72995_K && running)
            PULSING.computeIfAbsent(world, unused -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        else disarm();
    }

    private void disarm() {
        World world = world();
        Set<RedstoneScreenContents> set = world == null ? null : PULSING.get(world);
        if (set != null) {
            set.remove(this);
            // Empty sets are removed, so PULSING holds only worlds that have running pulses.
            if (set.isEmpty()) PULSING.remove(world);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
        Set<RedstoneScreenContents> set = PULSING.get(event.world);
        if (set == null) return;
        // Iterates over a copy because entries may be removed while expirePulses publishes and
        // notifies channels.
        for (RedstoneScreenContents contents : new ArrayList<>(set)) {
            // Contents leave the list when their screen is gone or invalidated, or when no pulse
            // is left running.
            if (contents.tile() == null || contents.tile().func_145837_r() || !contents.expirePulses(event.world.func_82737_E())) {
                set.remove(contents);
                if (set.isEmpty()) PULSING.remove(event.world);
            }
        }
    }

    /** One row: a latch on its channels (or slider, pulse or status lamp) with its runtime levels. */
    public static final class Row implements RedstoneChannelLatch, ScreenControlOverlay.Row {
        private final RedstoneScreenContents owner;
        public String label;
        public ChannelList channels;
        public boolean slider, pulse, status;
        /**
         * read enforces 0 <= min <= max <= 15; these bound the slider detents.
         */
        public int min, max;
        /**
         * Per-channel output levels 0..15. A channel without an entry sends 15 if latched and 0
         * otherwise.
         */
        final Map<Integer, Integer> levels = new HashMap<>();
        /**
         * read and setRedstoneChannels keep this within channels.
         */
        ChannelList latched = ChannelList.EMPTY;
        /**
         * The level that sliders and status lamps show.
         */
        int value;
        boolean active;
        /**
         * World time at which the pulse ends; 0 when no pulse is pending.
         */
        long until;

        Row(RedstoneScreenContents owner, String label, ChannelList channels, boolean slider, boolean pulse,
                boolean status, int min, int max) {
            this.owner = owner;
            this.label = label;
            this.channels = channels;
            this.slider = slider;
            this.pulse = pulse;
            this.status = status;
            this.min = min;
            this.max = max;
        }

        /** A malformed row reads as null; runtime values are clamped to what the row allows. */
        static Row read(RedstoneScreenContents owner, NBTTagCompound tag) {
            String label = tag.func_74779_i("Label");
            boolean slider = tag.func_74767_n("Slider"), pulse = tag.func_74767_n("Pulse"), status = tag.func_74767_n("Status");
            // Type 3 is the NBT int type; an absent Min reads as 5 and an absent Max as 15.
            int min = tag.func_150297_b("Min", 3) ? tag.func_74762_e("Min") : 5;
            int max = tag.func_150297_b("Max", 3) ? tag.func_74762_e("Max") : 15;
            // A Channels key of any type other than 11, the int array type, makes the row
            // malformed.
            if (tag.func_74764_b(ChannelData.CHANNELS) && !tag.func_150297_b(ChannelData.CHANNELS, 11)) return null;
            ChannelList channels = ChannelData.read(tag, ChannelData.CHANNELS, null);
            // A present int-array key that still reads as null is malformed; an absent key falls
            // back to ChannelData.read(tag, 0).
            if (channels == null) {
                if (tag.func_150297_b(ChannelData.CHANNELS, 11)) return null;
                channels = ChannelData.read(tag, 0);
            }
            // For example, a 12-character slider label, a slider that is also a pulse, a status
            // lamp that is also a slider or pulse, or min 10 with max 5 each reject the row.
            if (!validLabel(label) || slider && label.length() > SLIDER_LABEL_LENGTH || slider && pulse
                    || status && (slider || pulse) || min < 0 || min > max || max > 15) return null;
            Row row = new Row(owner, label.trim(), channels, slider, pulse, status, min, max);
            int[] keys = tag.func_74759_k("LevelChannels"), values = tag.func_74759_k("Levels");
            // Levels pair up by index over the shorter of the two arrays, and only channels the
            // row has are kept, each clamped to 0..15; key 4 with value 20 stores 15.
            for (int i = 0; i < Math.min(keys.length, values.length); i++)
                if (keys[i] >= 0 && channels.contains(keys[i])) row.levels.put(keys[i], Math.max(0, Math.min(15, values[i])));
            ChannelList latched = ChannelData.read(tag, "LatchedChannels", ChannelList.EMPTY);
            row.latched = latched.intersect(channels);
            row.value = Math.max(0, Math.min(15, tag.func_74762_e("Level")));
            row.active = tag.func_74767_n("Active");
            // A negative end time reads as 0, which means no pulse.
            row.until = Math.max(0L, tag.func_74763_f("PulseUntil"));
            return row;
        }

        NBTTagCompound configuration() {
            NBTTagCompound out = new NBTTagCompound();
            out.func_74778_a("Label", label);
            ChannelData.write(out, channels);
            out.func_74757_a("Slider", slider);
            out.func_74757_a("Pulse", pulse);
            // Status is written only when set, and read treats a missing key as false, so both
            // forms read back the same.
            if (status) out.func_74757_a("Status", true);
            out.func_74768_a("Min", min);
            out.func_74768_a("Max", max);
            return out;
        }

        NBTTagCompound write() {
            NBTTagCompound out = configuration();
            out.func_74768_a("Level", value);
            int[] keys = new int[levels.size()], values = new int[levels.size()];
            int i = 0;
            // The TreeMap orders entries by channel, so {5:3, 2:9} writes keys [2, 5] and levels
            // [9, 3].
            for (Map.Entry<Integer, Integer> entry : new TreeMap<>(levels).entrySet()) {
                keys[i] = entry.getKey();
                values[i++] = entry.getValue();
            }
            out.func_74783_a("LevelChannels", keys);
            out.func_74783_a("Levels", values);
            out.func_74783_a("LatchedChannels", latched.toArray());
            out.func_74757_a("Active", active);
            // PulseUntil is written only while a pulse is pending.
            if (until > 0L) out.func_74772_a("PulseUntil", until);
            return out;
        }

        private long now() {
            World world = owner.world();
            return world == null ? 0L : world.func_82737_E();
        }

        // ── Display ──

        @Override public String label() { return label; }
        @Override public boolean slider() { return slider; }
        @Override public boolean pulse() { return pulse; }

        /** A pulse is lit until its end time passes; other rows while active. */
        @Override public boolean active(long now) { return pulse ? active && until > now : active; }
        public boolean active() { return active(now()); }

        public int level() { return value; }
        public long pulseUntil() { return until; }
        public int segments() { return SignalControlData.STEPS; }
        public int segmentValue(int step) { return SignalControlData.levelForStep(step, min, max); }
        /**
         * Sliders map their level back to a detent, and every other row reports -1.
         */
        @Override public int selectedSegment() { return slider ? SignalControlData.stepForLevel(value, min, max) : -1; }
        @Override public int statusLevel() { return status ? value : -1; }

        /** Ends this row's pulse once now reaches its end; true when it ended. */
        public boolean expirePulse(long now) {
            // Returns false when no pulse is pending or it is not yet due; for example, an end at
            // 120 is kept at time 119.
            if (until <= 0L || now < until) return false;
            // until is cleared before the notification, so localSignalLevel already reads 0 when
            // channel members hear the change.
            until = 0L;
            active = false;
            owner.publish();
            RedstoneChannels.inputChanged(this);
            return true;
        }

        /** Re-reads what the row receives. */
        void refresh() {
            // Clients and rows without channels skip the read.
            if (!owner.server() || channels.isEmpty()) return;
            int received = 0;
            // The received level is the highest over the row's channels; channels reporting 3 and
            // 9 give 9.
            for (int c = 0; c < channels.size(); c++)
                received = Math.max(received, RedstoneChannels.level(owner.world(), owner.tile().func_174877_v(), channels.get(c)));
            setChannelLevel(received);
        }

        // ── Channel membership ──

        @Override public TileEntity channelTile() { return owner.tile(); }
        @Override public int getRedstoneChannel() { return channels.first(); }
        /**
         * A channel of 0 or below clears the channels.
         */
        @Override public void setRedstoneChannel(int channel) { setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY); }
        @Override public ChannelList getRedstoneChannels() { return channels; }

        @Override
        public void setRedstoneChannels(ChannelList next) {
            ChannelList previous = channels;
            // Latches and levels on dropped channels are removed; for example, moving from {1, 2}
            // to {2} drops a latch on 1.
            channels = next == null ? ChannelList.EMPTY : next;
            latched = latched.intersect(channels);
            levels.keySet().removeIf(channel -> !channels.contains(channel));
            owner.publish();
            // Only rows that have joined the channels report the move, passing the old list.
            if (owner.registered.contains(this)) RedstoneChannels.channelChanged(this, previous);
        }

        /** Status rows only listen. */
        @Override public ChannelList transmittedChannels() { return status ? ChannelList.EMPTY : channels; }
        @Override public int transmissionRange() { return TransmitterSlots.range(this); }

        @Override
        public boolean isChannelMemberActive() {
            // Rows replaced by applyRowConfiguration or withdrawn stop counting as members, even
            // if something still holds them.
            return RedstoneChannelLatch.super.isChannelMemberActive() && owner.registered.contains(this)
                    && owner.rows.contains(this) && owner.publishes();
        }

        @Override public boolean hasLocalRedstoneSignal() { return localSignalLevel(channels.first()) > 0; }

        /** Status rows send nothing, pulse rows 15 until their end, others their latched level. */
        @Override
        public int localSignalLevel(int channel) {
            // For example, a pulse ending at 120 sends 15 at time 100 and 0 from 120 on, and a
            // latch row with channel 3 latched and no level entry sends 15 on channel 3.
            return status ? 0 : pulse ? until > 0L && now() < until ? 15 : 0 : latchedLevel(channel);
        }

        @Override public boolean hasLocalRedstoneSignal(int channel) { return localSignalLevel(channel) > 0; }

        @Override public boolean isChannelLatch() { return !pulse && !status; }
        @Override public boolean latchOn() { return !channels.isEmpty() && latched.containsAll(channels); }
        @Override public ChannelList latchedChannels() { return latched; }
        /**
         * A stored level takes precedence over the plain latched value.
         */
        @Override public int latchedLevel(int channel) { return levels.getOrDefault(channel, latched.contains(channel) ? 15 : 0); }

        @Override public void applyLinkedLatch(boolean on) { applyLinkedChannels(on ? channels : ChannelList.EMPTY); }

        @Override
        public void applyLinkedChannels(ChannelList next) {
            // The row is replaced and saved only when the incoming channels differ, so repeated
            // equal link updates do not resend the screen.
            if (!latched.equals(next)) {
                latched = next;
                owner.publish();
            }
        }

        @Override
        public void applyLinkedLevels(Map<Integer, Integer> next) {
            // Channels with a level above 0 count as latched; {1:0, 2:7} latches {2}.
            List<Integer> on = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : next.entrySet())
                if (entry.getValue() != null && entry.getValue() > 0) on.add(entry.getKey());
            ChannelList active = ChannelList.of(on.stream().mapToInt(Integer::intValue).toArray());
            // The row saves only when the levels or the latched set actually change.
            if (!levels.equals(next) || !latched.equals(active)) {
                levels.clear();
                // Entries with a null key or value are dropped.
                for (Map.Entry<Integer, Integer> entry : next.entrySet())
                    if (entry.getKey() != null && entry.getValue() != null) levels.put(entry.getKey(), entry.getValue());
                latched = active;
                owner.publish();
            }
        }

        @Override public void setChannelSignal(boolean on) { setChannelLevel(on ? 15 : 0); }

        /** Sliders and status lamps show the level; a row is active while every channel is powered. */
        @Override
        public void setChannelLevel(int level) {
            // Rows no longer in the owner's list ignore incoming levels.
            if (!owner.rows.contains(this)) return;
            if (status) {
                // Status lamps store the received level and are never active.
                if (value != level || active) {
                    value = level;
                    active = false;
                    owner.publish();
                }
                return;
            }
            // Pulse rows ignore received levels, since their state comes only from the pulse
            // timer.
            if (pulse) return;
            boolean changed = false;
            if (slider && value != level) {
                value = level;
                changed = true;
            }
            World world = owner.world();
            // Active means every channel is powered, so two channels with one powered stay
            // inactive; a row without channels or without a world is inactive.
            boolean all = world != null && !channels.isEmpty() && RedstoneChannels.allPowered(world, owner.tile().func_174877_v(), channels);
            if (active != all) {
                active = all;
                changed = true;
            }
            // The row publishes only on a real change, so repeated equal levels do not resend the
            // screen.
            if (changed) owner.publish();
        }
    }
}
