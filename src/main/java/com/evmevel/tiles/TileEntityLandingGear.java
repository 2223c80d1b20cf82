/*
 * Runs telescopic landing gear from a root cell that holds the settings, the channels and the
 * extension progress, with helper cells that only record their offset to the root. configure()
 * validates new settings, reserves the footprint where needed, bumps the revision and syncs.
 * placed() and a deferred step in onLoad() register roots with RedstoneChannels, and invalidation
 * or chunk unload removes them. Each tick, the server reads the combined local and channel power
 * when the input is marked dirty and, in the automatic modes, sets the block's extended state.
 * Both sides then step the progress toward that state's target, with the server reserving cells
 * before the leg grows deeper and releasing them when it settles shorter.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.vehicle.VehicleWorld;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * One cell of telescopic landing gear. The root (no owner) keeps the settings - activation mode,
 * extension length in pixels (0 to 64, a block per 16) and size (0 to 4) - the receive channels
 * and the extension progress in blocks. A helper cell below the root only records the offset back
 * to it. The root moves 0.05 blocks a tick toward the target its block state names.
 */
public class TileEntityLandingGear extends TileEntity implements ITickable, RedstoneChannelMember {
    /** Extension in blocks, and its value one tick earlier for the renderer. */
    public float progress;
    /**
     * Copied from progress at the start of every tick, before any early return, so the renderer
     * never sees a jump.
     */
    public float previous;
    /** Set while a grounded vehicle rests on this gear in Taxi mode. */
    public boolean taxiGrounded;

    private int mode = 1;
    private int pixels = 16;
    private int size;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * The combined power seen at the last input check; a change marks the tile dirty, and the
     * value is saved.
     */
    private boolean lastSignal;
    private boolean channelSignal;
    /**
     * Starts true, so a root reads its input on its first server tick.
     */
    private boolean inputDirty = true;
    /**
     * Guards against registering twice or unregistering a tile that was never registered.
     */
    private boolean registered;
    private boolean owned;
    /**
     * Offset from this cell to its root, valid only while owned is set.
     */
    private int ownerX, ownerY, ownerZ;
    /** Counts settings changes seen by this tile, so an open dialog can pick them up. */
    private int revision;

    // Settings

    public int getMode() { return mode; }
    public int getSize() { return size; }
    public int getExtensionPixels() { return pixels; }
    public int getConfigurationRevision() { return revision; }

    public boolean configure(int mode, int channel, int pixels, int size) {
        // A channel of 0 or less means no channels.
        return configure(mode, channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY, pixels, size);
    }

    /**
     * New settings for a root. They must be valid for the block (non-wheeled gear only takes size
     * 0 or 4), and in a world the footprint for the new size and reach is reserved first; a
     * footprint that cannot be reserved refuses the change.
     */
    public boolean configure(int mode, ChannelList channels, int pixels, int size) {
        if (channels == null || !isRoot()
                || !LegacyLandingSettings.valid(mode, pixels, size, func_145838_q() instanceof BlockNonWheeledLandingGear)) return false;
        // Unchanged settings succeed without reserving, bumping the revision or syncing.
        if (mode == this.mode && channels.equals(this.channels) && pixels == this.pixels && size == this.size) return true;
        if (settled() && func_145838_q() instanceof BlockTelescopicLandingGear) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            // Reserves for the greater of the current progress and the new target, so a leg still
            // extended keeps its cells; for example progress 2.0 and a target of 1.0 reserve for
            // 2.0.
            float reach = Math.max(progress, LegacyLandingSettings.target(state.func_177229_b(BlockTelescopicLandingGear.EXTENDED), pixels));
            if (!((BlockTelescopicLandingGear) func_145838_q()).reserve(field_145850_b, this, size, Math.min(4F, reach))) return false;
        }
        ChannelList before = this.channels;
        this.mode = mode;
        this.channels = channels;
        this.pixels = pixels;
        this.size = size;
        revision++;
        // RedstoneChannels hears about a change only when the tile is registered and the list
        // actually differs, and gets the old list.
        if (!before.equals(channels) && registered) RedstoneChannels.channelChanged(this, before);
        inputDirty = true;
        sync();
        return true;
    }

    /** A world of blocks standing still: server side and not a vehicle's view. */
    private boolean settled() {
        return field_145850_b != null && !field_145850_b.field_72995_K && !(field_145850_b instanceof VehicleWorld);
    }

    // Ownership

    /** The root this helper belongs to, or null for a root. */
    @Nullable public BlockPos owner() {
        return owned ? field_174879_c.func_177982_a(ownerX, ownerY, ownerZ) : null;
    }

    /** Makes this cell a helper of the root at the given position; null makes it a root. */
    public void setOwner(@Nullable BlockPos root) {
        if (root == null) {
            owned = false;
            ownerX = ownerY = ownerZ = 0;
            return;
        }
        // The offset is root minus this cell; one outside LegacyLandingLayout's footprint throws
        // and leaves the current owner unchanged.
        BlockPos offset = root.func_177973_b(field_174879_c);
        if (!LegacyLandingLayout.ownerOffset(offset.func_177958_n(), offset.func_177956_o(), offset.func_177952_p()))
            throw new IllegalArgumentException("Landing gear helper outside its owner's footprint");
        owned = true;
        ownerX = offset.func_177958_n();
        ownerY = offset.func_177956_o();
        ownerZ = offset.func_177952_p();
    }

    public boolean isRoot() { return !owned; }

    // Life cycle

    /** A root taking its place: joins its channels and reads its input, and reserves its footprint. */
    public void placed() {
        if (!settled() || !isRoot()) return;
        // An already registered root re-announces its channels instead of registering again.
        if (registered) RedstoneChannels.channelChanged(this, channels);
        else {
            registered = true;
            RedstoneChannels.register(this);
        }
        inputDirty = true;
        if (func_145838_q() instanceof BlockTelescopicLandingGear) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            float reach = Math.max(progress, LegacyLandingSettings.target(state.func_177229_b(BlockTelescopicLandingGear.EXTENDED), pixels));
            ((BlockTelescopicLandingGear) func_145838_q()).reserve(field_145850_b, this, size, Math.min(4F, reach));
        }
        sync();
    }

    /** Marks the root's local input for another look on its next tick. */
    public void inputChanged() { inputDirty = true; }

    @Override public void onLoad() {
        super.onLoad();
        if (!settled()) return;
        inputDirty = true;
        // The check is repeated inside the deferred step because by then the tile may have been
        // invalidated, made a helper, or registered by placed().
        DeferredTileLoad.schedule(this, () -> {
            if (!isRoot() || registered || func_145837_r()) return;
            registered = true;
            RedstoneChannels.register(this);
        });
    }

    private void unregister() {
        if (registered) {
            registered = false;
            RedstoneChannels.unregister(this);
        }
    }

    @Override public void func_145843_s() {
        // Unregistering on both invalidation and chunk unload keeps RedstoneChannels from holding
        // a tile that is gone.
        unregister();
        super.func_145843_s();
    }

    @Override public void onChunkUnload() {
        unregister();
        super.onChunkUnload();
    }

    /**
     * Both sides keep the previous progress and move toward the target; only the server reserves
     * and releases cells. Gear carried by a vehicle is moved by the vehicle instead.
     */
    @Override public void func_73660_a() {
        previous = progress;
        if (field_145850_b == null || field_145850_b instanceof VehicleWorld || !isRoot()
                || !(func_145838_q() instanceof BlockTelescopicLandingGear)) return;
        BlockTelescopicLandingGear block = (BlockTelescopicLandingGear) func_145838_q();
        if (!field_145850_b.field_72995_K && inputDirty) {
            inputDirty = false;
            // Direct power at the root or a channel signal counts as powered.
            boolean powered = field_145850_b.func_175687_A(field_174879_c) > 0 || channelSignal;
            if (powered != lastSignal) {
                lastSignal = powered;
                func_70296_d();
            }
            // Mode 0 never drives the block state from redstone.
            if (mode != 0) block.setExtended(field_145850_b, field_174879_c, LegacyLandingSettings.automaticTarget(mode, powered));
        }
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        float target = LegacyLandingSettings.target(state.func_177229_b(BlockTelescopicLandingGear.EXTENDED), pixels);
        // Once the target is reached the tick does nothing more, so a settled leg costs only this
        // lookup.
        if (progress == target) return;
        boolean server = !field_145850_b.field_72995_K;
        // Growth into a deeper layer needs a reservation first; if it fails the leg holds still
        // this tick and tries again on the next. Shrinking or growing within the same depth needs
        // none.
        if (server && target > progress
                && LegacyLandingLayout.depth(target, size) > LegacyLandingLayout.depth(LegacyLandingSettings.progress(progress), size)
                && !block.reserve(field_145850_b, this, size, target)) return;
        float next = LegacyLandingSettings.advance(progress, target);
        progress = next;
        if (server && next == target) {
            // Settled: a shorter leg gives back the cells it left; the clients get the final pose.
            if (next < previous) block.reserve(field_145850_b, this, size, next);
            sync();
        } else if (server) {
            // Intermediate server steps only mark the tile dirty without a packet; clients run the
            // same stepping on their own ticks.
            func_70296_d();
        }
    }

    private void sync() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    // Redstone channels

    @Override public TileEntity channelTile() { return this; }
    /**
     * Single-channel callers see only the first entry of the list.
     */
    @Override public int getRedstoneChannel() { return channels.first(); }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    @Override public void setRedstoneChannel(int channel) {
        setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
    }
    @Override public void setRedstoneChannels(ChannelList value) {
        // A null or equal list is ignored, so the revision and the sync happen only on a real
        // change.
        if (value == null || value.equals(channels)) return;
        ChannelList before = channels;
        channels = value;
        revision++;
        if (registered) RedstoneChannels.channelChanged(this, before);
        inputDirty = true;
        sync();
    }
    /** The gear only receives; its own input is the redstone power at the root. */
    @Override public boolean hasLocalRedstoneSignal() {
        return field_145850_b != null && field_145850_b.func_175687_A(field_174879_c) > 0;
    }
    @Override public void setChannelSignal(boolean on) {
        // A repeated value does not mark the input dirty.
        if (on == channelSignal) return;
        channelSignal = on;
        inputDirty = true;
    }
    @Override public boolean isChannelMemberActive() {
        // Helper cells never take part in channels, whatever the default check says.
        return isRoot() && RedstoneChannelMember.super.isChannelMemberActive();
    }

    // Saved data

    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        tag.func_74768_a("GearSize", size);
        tag.func_74768_a("ExtensionPixels", pixels);
        tag.func_74768_a("RedstoneMode", mode);
        ChannelData.write(tag, channels);
        // Progress is normalised through LegacyLandingSettings before it is written.
        tag.func_74776_a("Progress", LegacyLandingSettings.progress(progress));
        tag.func_74757_a("LastSignal", lastSignal);
        // Owner keys are written only for helpers, so a root's tag carries none of them.
        if (owned) {
            tag.func_74757_a("GearHasOwner", true);
            tag.func_74768_a("GearOwnerX", ownerX);
            // The vertical offset is saved under the GearOwnerDistance key.
            tag.func_74768_a("GearOwnerDistance", ownerY);
            tag.func_74768_a("GearOwnerZ", ownerZ);
        }
        if (taxiGrounded) tag.func_74757_a("TaxiGroundedGear", true);
        return tag;
    }

    /**
     * Absent settings take their defaults (mode 1, 16 pixels, size 0); present ones are clamped.
     * A positive owner distance alone marks a helper.
     */
    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        int nextMode = LegacyLandingSettings.mode(tag.func_74764_b("RedstoneMode"), tag.func_74762_e("RedstoneMode"));
        int nextPixels = LegacyLandingSettings.pixels(tag.func_74764_b("ExtensionPixels"), tag.func_74762_e("ExtensionPixels"));
        int nextSize = LegacyLandingSettings.size(tag.func_74762_e("GearSize"));
        ChannelList nextChannels = ChannelData.read(tag, 0);
        // The revision is bumped only when a setting differs, so a packet repeating the same
        // settings does not look like a change to an open dialog.
        if (nextMode != mode || nextPixels != pixels || nextSize != size || !nextChannels.equals(channels)) revision++;
        ChannelList before = channels;
        mode = nextMode;
        pixels = nextPixels;
        size = nextSize;
        channels = nextChannels;
        progress = LegacyLandingSettings.progress(tag.func_74760_g("Progress"));
        lastSignal = tag.func_74767_n("LastSignal");
        taxiGrounded = tag.func_74767_n("TaxiGroundedGear");
        int x = tag.func_74762_e("GearOwnerX"), y = tag.func_74762_e("GearOwnerDistance"), z = tag.func_74762_e("GearOwnerZ");
        // An offset outside the footprint is dropped and the cell loads as a root with zero
        // offsets.
        owned = (tag.func_74767_n("GearHasOwner") || y > 0) && LegacyLandingLayout.ownerOffset(x, y, z);
        ownerX = owned ? x : 0;
        ownerY = owned ? y : 0;
        ownerZ = owned ? z : 0;
        // A registered root whose channels changed on load tells RedstoneChannels, passing the old
        // list.
        if (registered && !before.equals(channels)) RedstoneChannels.channelChanged(this, before);
    }

    @Override public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }

    @Override public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    /** The client keeps its own previous pose, so a received progress is reached smoothly. */
    @Override public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        float before = progress;
        func_145839_a(packet.func_148857_g());
        // For example, progress 1.2 before a packet carrying 1.5 leaves previous at 1.2, so the
        // renderer blends from 1.2 instead of jumping.
        previous = before;
    }

    @Override public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // The tile survives state changes of the same block, such as toggling the extended state,
        // and only a different block replaces it.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    /** The root draws the whole leg, which reaches below and, for the large sizes, beside it. */
    @Override public AxisAlignedBB getRenderBoundingBox() {
        // Spans one block to each side horizontally, from MAX_DEPTH blocks below up to two blocks
        // above.
        return new AxisAlignedBB(field_174879_c.func_177982_a(-1, -LegacyLandingLayout.MAX_DEPTH, -1),
            field_174879_c.func_177982_a(2, 2, 2));
    }
}
