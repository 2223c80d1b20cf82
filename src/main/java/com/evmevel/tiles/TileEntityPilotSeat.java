/*
 * Keeps a pilot seat's height, taxi flag, trigger mode and redstone channel lists, and turns
 * polled channel levels into single edge events. poll compares the trigger list with signalHigh
 * and reports a fire or the opposite edge according to the mode; pollMode does the same for the
 * three mode lists and returns only the lowest one that rose. Setters store the current level as
 * the new baseline, and the resume flags make the first poll after a load, or after an off-world
 * change, record levels without reporting. Every change goes through seatChanged, which marks the
 * tile dirty and sends block updates for both halves; height changes also move riders.
 */
package com.evmevel.tiles;

import com.evmevel.entity.EntityChairSeat;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.vehicle.VehicleWorld;

import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * Lower half of a pilot seat: seat height, taxi-on-boarding, and the redstone trigger that starts
 * or signals its vehicle. The trigger and the three mode channel lists are read by polling, so a
 * seat carried in a vehicle view sees the level at its place in the physical world. Each poll
 * reports an edge once; the last seen state of every list is saved beside it.
 */
public class TileEntityPilotSeat extends TileEntity implements ITickable, RedstoneChannelMember {
    /** Redstone trigger modes: 0 ignores the channels, 1 fires on a rising and 2 on a falling edge. */
    public static final int MANUAL = 0, ON = 1, OFF = 2;
    /**
     * Size of the per-mode arrays; mode indexes run from 0 to 2.
     */
    public static final int MODES = 3;

    /**
     * Saved under VehicleOwner; null when the tag has none.
     */
    public UUID owner;

    private int height;
    /**
     * Defaults to rising edge, matching what a load assumes when the mode key is missing.
     */
    private int redstoneMode = ON;
    private boolean taxiMode = ChairSettings.DEFAULT_TAXI_ON_BOARDING;
    /**
     * EMPTY rather than null, so isEmpty and first can always be called.
     */
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Last level seen on the trigger list; poll reports only a change against it.
     */
    private boolean signalHigh;
    private final ChannelList[] modeChannels = {ChannelList.EMPTY, ChannelList.EMPTY, ChannelList.EMPTY};
    /**
     * Last level seen on each mode list, indexed by mode.
     */
    private final boolean[] modeHigh = new boolean[MODES];
    // Set when mode channels change on a seat without its own world: the next poll of that mode
    // only records its level.
    private final boolean[] modeResume = new boolean[MODES];
    // Set by resumeAfterLoad: the next poll only records the level, so power that is already on
    // after a load fires nothing.
    private boolean resumeSignal, resumeModes;

    public int getHeight() { return height; }

    /** Clamped to 0..3. */
    public void setHeight(int value) {
        // pilotHeight clamps the value; an unchanged result sends no update and moves no rider.
        int next = ChairSettings.pilotHeight(value);
        if (next == height) return;
        height = next;
        seatChanged();
        moveRiders();
    }

    /** Cushion height above the block's floor: 7/16 plus 1/8 per height step. */
    public double seatHeight() { return ChairSettings.pilotCushion(height); }

    public boolean isTaxiMode() { return taxiMode; }

    public void setTaxiMode(boolean value) {
        if (taxiMode == value) return;
        taxiMode = value;
        seatChanged();
    }

    public int getRedstoneMode() { return redstoneMode; }

    /**
     * Sets the trigger mode (clamped to 0..2) and the seat height; the trigger's current level
     * becomes its baseline, so the edit itself fires nothing.
     */
    public void configure(int mode, int seatHeight, World real) {
        redstoneMode = Math.max(MANUAL, Math.min(OFF, mode));
        // The current level becomes the baseline, so a trigger that is already powered does not
        // fire on the next poll.
        signalHigh = powered(real, channels);
        // A pending resume is dropped because the baseline was just read.
        resumeSignal = false;
        int next = ChairSettings.pilotHeight(seatHeight);
        // moved is taken before the assignment, so riders move only when the height really
        // changes; seatChanged runs regardless because the mode may have changed.
        boolean moved = next != height;
        height = next;
        seatChanged();
        if (moved) moveRiders();
    }

    /** The trigger channels; their current level becomes the baseline. */
    public void setVehicleChannels(ChannelList value, World real) {
        channels = value == null ? ChannelList.EMPTY : value;
        signalHigh = powered(real, channels);
        resumeSignal = false;
        seatChanged();
    }

    /** Channels of mode 0..2. */
    public ChannelList modeChannels(int mode) { return modeChannels[mode]; }

    public void setModeChannels(int mode, ChannelList value) {
        // Unlike modeChannels(int), which indexes the array directly, this rejects a bad mode with
        // an exception.
        if (mode < 0 || mode >= MODES) throw new IllegalArgumentException("Invalid vehicle mode " + mode);
        modeChannels[mode] = value == null ? ChannelList.EMPTY : value;
        // Read with a null world: a seat in a world reads its own, and a seat without one always
        // gets false.
        modeHigh[mode] = powered(null, modeChannels[mode]);
        // Without a world the baseline above is only false, so the next poll of this mode records
        // the real level instead of firing.
        modeResume[mode] = field_145850_b == null;
        seatChanged();
    }

    /**
     * The trigger edge since the last poll: 1 when the trigger fires (rising with mode 1, falling
     * with mode 2), 0 for the opposite edge, and -1 when nothing changed or the trigger is manual.
     */
    public int poll(World real) {
        boolean now = powered(real, channels);
        // First poll after a load: the level is adopted, the tile is marked dirty if the level
        // moved, and nothing is reported.
        if (resumeSignal) {
            resumeSignal = false;
            if (now != signalHigh) { signalHigh = now; func_70296_d(); }
            return -1;
        }
        if (now == signalHigh) return -1;
        signalHigh = now;
        func_70296_d();
        // The level is recorded even in manual mode or with no channels, so a later mode change
        // does not replay an old edge.
        if (redstoneMode == MANUAL || channels.isEmpty()) return -1;
        // With mode 2 a drop makes now false and (redstoneMode == ON) false, so they match and 1
        // is returned; a rise in mode 2 returns 0.
        return now == (redstoneMode == ON) ? 1 : 0;
    }

    /** The lowest mode whose channels rose since the last poll, or -1. Falling edges report nothing. */
    public int pollMode(World real) {
        int ordered = -1;
        boolean changed = false;
        // Every mode is polled even after one is chosen, so all baselines stay current.
        for (int mode = 0; mode < MODES; mode++) {
            boolean now = powered(real, modeChannels[mode]);
            if (now == modeHigh[mode]) { modeResume[mode] = false; continue; }
            modeHigh[mode] = now;
            changed = true;
            // A rise counts only if no lower mode rose first and no resume is pending; if modes 1
            // and 2 both rise in one poll, 1 is returned and mode 2's rise is recorded without
            // being reported.
            if (now && ordered < 0 && !resumeModes && !modeResume[mode]) ordered = mode;
            modeResume[mode] = false;
        }
        // The load resume lasts for one poll only.
        resumeModes = false;
        if (changed) func_70296_d();
        return ordered;
    }

    /** After the data was loaded again, the next polls record the current levels without firing. */
    public void resumeAfterLoad(World real) {
        resumeSignal = true;
        resumeModes = true;
    }

    /**
     * All channels of a non-empty list have a level at the seat. A seat in a vehicle view reads at
     * its place in the world; a seat without a world reads in the given one.
     */
    private boolean powered(World real, ChannelList list) {
        // The tile's own world takes precedence over the one passed in.
        World world = field_145850_b != null ? field_145850_b : real;
        // An empty list is never powered, so it never produces a rising edge.
        return world != null && list != null && !list.isEmpty()
                && RedstoneChannels.allPowered(world, field_174879_c, list);
    }

    /**
     * Carried seats are polled by their craft (EntityGroundVehicle), which hands the edges to
     * VehicleService. A seat standing in the world has no signal action of its own yet.
     */
    @Override
    public void func_73660_a() {}

    private void seatChanged() {
        func_70296_d();
        // With no world or an unloaded position, only the dirty mark applies.
        if (field_145850_b == null || !field_145850_b.func_175667_e(field_174879_c)) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        // The block above, the upper half, gets its own update.
        IBlockState upper = field_145850_b.func_180495_p(field_174879_c.func_177984_a());
        field_145850_b.func_184138_a(field_174879_c.func_177984_a(), upper, upper, 3);
    }

    /** Riders of this seat follow a new height at once. */
    private void moveRiders() {
        // Skipped on the client and inside vehicle views, so only the server world moves riders.
        if (field_145850_b == null || field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld) return;
        // Searches a box grown 0.25 sideways and 1 vertically around the block, and only moves
        // seats whose chair position is this block.
        for (EntityChairSeat seat : field_145850_b.func_72872_a(EntityChairSeat.class,
                new AxisAlignedBB(field_174879_c).func_72314_b(0.25, 1.0, 0.25)))
            if (field_174879_c.equals(seat.getChairPos())) seat.setSeatY(seatHeight());
    }

    // Channel member: the seat receives nothing pushed; its trigger list is its channel list.
    @Override public TileEntity channelTile() { return this; }
    /**
     * Reports the first channel of the trigger list.
     */
    @Override public int getRedstoneChannel() { return channels.first(); }
    @Override public void setRedstoneChannel(int channel) {
        // A channel of 0 or less clears the list; the seat's own world is passed so the baseline
        // is read where the seat stands.
        setVehicleChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY, field_145850_b);
    }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    @Override public void setRedstoneChannels(ChannelList value) { setVehicleChannels(value, field_145850_b); }
    /**
     * Nothing is pushed into the seat; edges come only from polling.
     */
    @Override public boolean hasLocalRedstoneSignal() { return false; }
    @Override public void setChannelSignal(boolean on) {}

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74768_a(ChairSettings.PILOT_HEIGHT, height);
        tag.func_74768_a("PilotRedstoneMode", redstoneMode);
        tag.func_74757_a("TaxiMode", taxiMode);
        ChannelData.write(tag, channels);
        tag.func_74757_a("VehicleSignalHigh", signalHigh);
        // Each mode is saved in its own compound, with its level under High.
        for (int mode = 0; mode < MODES; mode++) {
            NBTTagCompound data = new NBTTagCompound();
            ChannelData.write(data, modeChannels[mode]);
            data.func_74757_a("High", modeHigh[mode]);
            tag.func_74782_a("VehicleModeChannels" + mode, data);
        }
        if (owner != null) tag.func_186854_a("VehicleOwner", owner);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        height = ChairSettings.pilotHeight(tag.func_74762_e(ChairSettings.PILOT_HEIGHT));
        // A missing mode is 1 (rising edge); out-of-range values are clamped.
        redstoneMode = tag.func_150297_b("PilotRedstoneMode", 3)
                ? Math.max(MANUAL, Math.min(OFF, tag.func_74762_e("PilotRedstoneMode"))) : ON;
        // Passes whether a byte-typed TaxiMode key exists, so ChairSettings can tell a missing key
        // from a stored false.
        taxiMode = ChairSettings.taxiOnBoarding(tag.func_150297_b("TaxiMode", 1), tag.func_74767_n("TaxiMode"));
        channels = ChannelData.read(tag, 0);
        signalHigh = tag.func_74767_n("VehicleSignalHigh");
        for (int mode = 0; mode < MODES; mode++) {
            // getCompoundTag gives an empty compound for a missing key, so High then reads as
            // false.
            NBTTagCompound data = tag.func_74775_l("VehicleModeChannels" + mode);
            modeChannels[mode] = ChannelData.read(data, 0);
            modeHigh[mode] = data.func_74767_n("High");
        }
        owner = tag.func_186855_b("VehicleOwner") ? tag.func_186857_a("VehicleOwner") : null;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The client sync tag is the full save.
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // A packet without data leaves the seat unchanged.
        if (packet.func_148857_g() == null) return;
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            // The block is updated so the client re-renders with the new values.
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }
}
