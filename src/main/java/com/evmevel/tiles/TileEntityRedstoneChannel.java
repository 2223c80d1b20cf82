/*
 * Holds one control's channel selection, its local on/off state, the subset of channels it has
 * latched and per-channel levels, along with its mount, rotation and lever-size settings. Every
 * setter funnels through changed(), which saves the tile and resends it. On the server, selection
 * and activation changes are reported to RedstoneChannels, and linked updates come back in through
 * applyLinkedChannels and applyLinkedLevels. Those update the latch in updateLinkedChannels,
 * mirror it into the block's state through linkedState, and reach neighbours through
 * notifyPhysical. Registration is deferred from onLoad and undone on invalidation or chunk unload,
 * and the NBT methods carry the same fields for saving and client sync.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.persistence.ControlLatchData;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.PowerLeverSize;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Local control power with channel membership and optional channel-latch behavior. The selected
 * channels are received and latched; the transmitted channels and range come from the tile's
 * transmission settings (TransmitterSlots), which default to the selection.
 */
public class TileEntityRedstoneChannel extends TileEntity implements RedstoneChannelLatch, ControlLatchData.LevelLookup {
    /**
     * Never null: setRedstoneChannels swaps null for EMPTY.
     */
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Every writer in this class keeps it within channels: the selection itself, an intersection
     * with it, or EMPTY.
     */
    private ChannelList latched = ChannelList.EMPTY;
    /**
     * Channel to level, clamped to 0..15 by applyLinkedLevels, pruned to the selection by
     * setRedstoneChannels and emptied by setLocalOn.
     */
    private final Map<Integer, Integer> levels = new HashMap<>();
    private boolean localOn;
    /**
     * False until setLocalOn, a linked update or the deferred load first fixes localOn; it forces
     * that first update to record its state even if nothing differs.
     */
    private boolean initialized;
    /**
     * Kept in 0..3 by setMountRotation.
     */
    private int rotation;
    private int powerLeverSize = PowerLeverSize.UNSPECIFIED;
    private ControlMountSettings mount = ControlMountSettings.of(0, 0, 0);
    /**
     * Stops onLoad from scheduling registration twice before unregistering.
     */
    private boolean registered;

    public TileEntityRedstoneChannel() {}

    // ── Channel membership ──

    @Override public TileEntity channelTile() { return this; }

    /**
     * Only the first channel is exposed to single-channel callers.
     */
    @Override public int getRedstoneChannel() { return channels.first(); }

    @Override public void setRedstoneChannel(int channel) {
        // Zero or a negative channel clears the whole selection.
        setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
    }

    @Override public ChannelList getRedstoneChannels() { return channels; }

    @Override
    public void setRedstoneChannels(ChannelList next) {
        if (next == null) next = ChannelList.EMPTY;
        // An unchanged selection causes no save, resend or channel notification.
        if (channels.equals(next)) return;
        ChannelList previous = channels;
        // While on, the latch follows the new selection; while off only still-selected channels
        // stay latched.
        latched = localOn ? next : latched.intersect(next);
        // next is reassigned above, so it is not effectively final; kept gives the lambda a final
        // reference.
        ChannelList kept = next;
        // For example, levels {1:15, 2:7} with next {2,3} leaves {2:7}.
        levels.keySet().removeIf(channel -> !kept.contains(channel));
        channels = next;
        changed();
        // The old selection goes to RedstoneChannels along with the tile; this runs only on the
        // server.
        if (serverSide()) RedstoneChannels.channelChanged(this, previous);
    }

    @Override public ChannelList transmittedChannels() { return TransmitterSlots.channels(this); }

    @Override public int transmissionRange() { return TransmitterSlots.range(this); }

    @Override public boolean hasLocalRedstoneSignal() { return localOn; }

    @Override public int localSignalLevel(int channel) {
        return ControlLatchData.localLevel(isChannelLatch(), localOn, this, channel);
    }

    /** A control follows its channels only as a latch; the plain signal carries no state here. */
    @Override public void setChannelSignal(boolean on) {}

    /**
     * Ignored like setChannelSignal; levels arrive only through applyLinkedLevels.
     */
    @Override public void setChannelLevel(int level) {}

    /** Momentary switches send their own state; every other control latches. */
    @Override
    public boolean isChannelLatch() {
        // Without a world the control is treated as a latch.
        if (field_145850_b == null) return true;
        Block block = field_145850_b.func_180495_p(field_174879_c).func_177230_c();
        // Any other block, or a non-momentary switch, gives true; only a momentary switch gives
        // false.
        return !(block instanceof BlockVandorSwitch) || !((BlockVandorSwitch) block).isMomentary();
    }

    @Override public boolean latchOn() { return localOn; }

    @Override public ChannelList latchedChannels() { return latched; }

    @Override public int latchedLevel(int channel) { return ControlLatchData.level(levels, latched, channel); }

    @Override
    public void applyLinkedLatch(boolean on) { applyLinkedChannels(on ? channels : ChannelList.EMPTY); }

    @Override
    public void applyLinkedChannels(ChannelList active) {
        // Neighbours hear about it only when the latch update reports a physical change.
        if (updateLinkedChannels(active)) notifyPhysical();
    }

    @Override
    public void applyLinkedLevels(Map<Integer, Integer> next) {
        // Read before the map changes, so a change in level alone, with the same channels on,
        // still notifies neighbours.
        int previous = getOutputLevel();
        boolean dirty = !levels.equals(next);
        levels.clear();
        for (Map.Entry<Integer, Integer> entry : next.entrySet()) {
            // Null keys or values are skipped; values are clamped, so 20 becomes 15 and -3 becomes
            // 0.
            if (entry.getKey() != null && entry.getValue() != null)
                levels.put(entry.getKey(), Math.max(0, Math.min(15, entry.getValue())));
        }
        // Only channels with a positive level count as active, so {1:15, 2:0} activates {1} while
        // keeping 2 in the map.
        int[] on = levels.entrySet().stream().filter(e -> e.getValue() > 0).mapToInt(Map.Entry::getKey).toArray();
        boolean physical = updateLinkedChannels(ChannelList.of(on));
        // Saving depends only on the map; updateLinkedChannels saves on its own when the latch or
        // state moves.
        if (dirty) changed();
        if (physical || previous != getOutputLevel()) notifyPhysical();
    }

    /** Updates the latch and the powered state; reports whether the physical output changed. */
    private boolean updateLinkedChannels(ChannelList active) {
        // Client tiles and momentary switches leave the latch alone and report no change.
        if (!serverSide() || !isChannelLatch()) return false;
        int before = getOutputLevel();
        // Active channels outside the selection are ignored.
        ChannelList next = active.intersect(channels);
        boolean dirty = !latched.equals(next);
        latched = next;
        // On only when every selected channel is latched; with channels {1,2} and active {1},
        // latched is {1} and the control is off; an empty selection is never on.
        boolean on = !channels.isEmpty() && latched.containsAll(channels);
        if (localOn != on || !initialized || dirty) {
            localOn = on;
            initialized = true;
            changed();
        }
        // linkedState runs on every call, so the block property is brought back in line even when
        // the latch itself did not move.
        return linkedState() || before != getOutputLevel();
    }

    /**
     * Mirrors the latch into the switch's ON property (another control's boolean "on" or
     * "powered" property) without neighbour updates of its own.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected boolean linkedState() {
        if (!serverSide()) return false;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        // For other blocks only the first boolean property named "on" or "powered" is mirrored;
        // blocks without one are left untouched.
        if (!(state.func_177230_c() instanceof BlockVandorSwitch)) {
            for (IProperty property : state.func_177227_a()) {
                String name = property.func_177701_a();
                if ((name.equals("on") || name.equals("powered")) && property.func_177699_b() == Boolean.class) {
                    // Already matching, so nothing is written and false is returned.
                    if (Boolean.valueOf(localOn).equals(state.func_177229_b(property))) return false;
                    field_145850_b.func_180501_a(field_174879_c, state.func_177226_a(property, Boolean.valueOf(localOn)), 3);
                    return true;
                }
            }
            return false;
        }
        BlockVandorSwitch block = (BlockVandorSwitch) state.func_177230_c();
        // Momentary switches keep their own state, and a matching ON value needs no write.
        if (block.isMomentary() || state.func_177229_b(BlockVandorSwitch.ON).booleanValue() == localOn) return false;
        block.applyLinkedState(field_145850_b, field_174879_c, state, localOn);
        return true;
    }

    /** Neighbours, and the blocks behind solid neighbours, see the new output. */
    protected void notifyPhysical() {
        // Skipped when the tile at this position is no longer this instance.
        if (!serverSide() || field_145850_b.func_175625_s(field_174879_c) != this) return;
        TransmitterSlots.notifyLocalOutput(this);
    }

    // ── Local power ──

    public boolean isLocalOn() { return localOn; }

    /** Direct activation latches the whole selection or nothing, and tells the channels. */
    public void setLocalOn(boolean value) {
        // Returns early only once initialized, with the same value, and, when off, with nothing
        // latched; switching off again still clears a leftover partial latch.
        if (localOn == value && initialized && (value || latched.isEmpty())) return;
        // Direct activation discards levels left by earlier linked updates.
        levels.clear();
        localOn = value;
        latched = value ? channels : ChannelList.EMPTY;
        initialized = true;
        changed();
        if (serverSide()) {
            // A latching control with a selection broadcasts a full 15 or 0; anything else reports
            // a plain input change.
            if (isChannelLatch() && !channels.isEmpty()) RedstoneChannels.latchLevelChanged(this, value ? 15 : 0);
            else RedstoneChannels.inputChanged(this);
        }
    }

    /** The weakest latched level over the selection while on; 15 with no selection. */
    public int getOutputLevel() { return ControlLatchData.outputLevel(localOn, channels, this); }

    // ── Mount ──

    public int getMountRotation() { return rotation; }

    public void setMountRotation(int value) {
        // floorMod wraps negatives too: -1 becomes 3, 5 becomes 1.
        int next = Math.floorMod(value, 4);
        if (rotation != next) {
            rotation = next;
            changed();
        }
    }

    public int getBaseHeight() { return mount.height; }
    public int getBaseTilt() { return mount.tilt; }
    public int getTiltDirection() { return mount.direction; }

    public boolean configureMount(int height, int tilt, int direction) {
        // Invalid values leave the mount unchanged.
        if (!ControlMountSettings.valid(height, tilt, direction)) return false;
        mount = ControlMountSettings.of(height, tilt, direction);
        changed();
        return true;
    }

    public int getPowerLeverSize() {
        // Reports 0 when no value is saved.
        return PowerLeverSize.hasSavedValue(powerLeverSize) ? powerLeverSize : 0;
    }

    public boolean setPowerLeverSize(int size) {
        // Invalid sizes are rejected without change; a valid, equal size returns true without
        // saving.
        if (!PowerLeverSize.valid(size)) return false;
        if (powerLeverSize != size) {
            powerLeverSize = size;
            changed();
        }
        return true;
    }

    /** The copyable settings a picked or dropped control carries. */
    public NBTTagCompound configuration() {
        NBTTagCompound result = new NBTTagCompound();
        // The first channel goes under "Channel" for single-channel readers; ChannelData writes
        // the full list.
        result.func_74768_a("Channel", channels.first());
        ChannelData.write(result, channels);
        ControlMountSettings.write(new NbtPrimitiveData(result), mount.height, mount.tilt, mount.direction);
        // The lever size is copied only when one is saved.
        if (PowerLeverSize.hasSavedValue(powerLeverSize)) result.func_74768_a(PowerLeverSize.KEY, powerLeverSize);
        return result;
    }

    /** Applies copied settings to a newly placed control: its channels, mount and lever size. */
    public void readMount(NBTTagCompound settings) {
        // Missing mount fields fall back to 0, 0, 0.
        mount = ControlMountSettings.read(new NbtPrimitiveData(settings), 0, 0, 0);
        // The lever size is replaced only when the key check passes and the value is valid;
        // otherwise the current one stays.
        if (settings.func_150297_b(PowerLeverSize.KEY, 3) && PowerLeverSize.valid(settings.func_74762_e(PowerLeverSize.KEY)))
            powerLeverSize = settings.func_74762_e(PowerLeverSize.KEY);
        // A negative "Channel" is clamped to 0 before serving as ChannelData's fallback.
        setRedstoneChannels(ChannelData.read(settings, Math.max(0, settings.func_74762_e("Channel"))));
        // Saves even when the selection was unchanged and setRedstoneChannels returned early, so
        // mount and lever changes persist.
        changed();
    }

    public boolean usable(EntityPlayer player) {
        // The player must be in the tile's world, and the tile must still be valid and the one at
        // its position.
        return field_145850_b != null && !func_145837_r() && field_145850_b.func_175625_s(field_174879_c) == this
                && player.field_70170_p == field_145850_b
                && ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
    }

    // ── Life cycle ──

    private boolean serverSide() { return field_145850_b != null && !field_145850_b.field_72995_K; }

    /** Saves and resends the tile; neighbour updates go through notifyPhysical. */
    protected void changed() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            // The same state is passed as old and new, which resends the tile without changing the
            // block.
            field_145850_b.func_184138_a(field_174879_c, state, state, 2);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client worlds and repeated loads skip registration.
        if (registered || field_145850_b == null || field_145850_b.field_72995_K) return;
        registered = true;
        DeferredTileLoad.schedule(this, () -> {
            // Tiles that never fixed their state take localOn from a switch's ON property and
            // latch the whole selection or none of it to match.
            if (!initialized) {
                IBlockState state = field_145850_b.func_180495_p(field_174879_c);
                if (state.func_177230_c() instanceof BlockVandorSwitch) {
                    localOn = state.func_177229_b(BlockVandorSwitch.ON).booleanValue();
                    latched = localOn ? channels : ChannelList.EMPTY;
                    initialized = true;
                    // Marks the tile for saving without resending it.
                    func_70296_d();
                }
            }
            RedstoneChannels.register(this);
        });
    }

    @Override
    public void func_145843_s() {
        // Unregistering clears registered so a later onLoad can register again.
        RedstoneChannels.unregister(this);
        registered = false;
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        RedstoneChannels.unregister(this);
        registered = false;
        super.onChunkUnload();
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // State changes of the same block, such as toggling ON, keep this tile; only a change of
        // block replaces it.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        NbtPrimitiveData data = new NbtPrimitiveData(tag);
        // Source carries only the first channel; the full list follows through ChannelData.
        new RedstoneData.Source(channels.first(), localOn, initialized, rotation).write(data);
        ChannelData.write(tag, channels);
        ControlMountSettings.write(data, mount.height, mount.tilt, mount.direction);
        ControlLatchData.write(data, channels, latched, this);
        if (PowerLeverSize.hasSavedValue(powerLeverSize)) tag.func_74768_a(PowerLeverSize.KEY, powerLeverSize);
        else tag.func_82580_o(PowerLeverSize.KEY);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        // Installed transmitter items of older saves become the tile's transmission settings.
        tag = TransmitterSlots.migrated(tag);
        super.func_145839_a(tag);
        NbtPrimitiveData data = new NbtPrimitiveData(tag);
        RedstoneData.Source source = RedstoneData.Source.read(data);
        // The list from ChannelData falls back to the single channel from Source.
        channels = ChannelData.read(tag, source.channel);
        localOn = source.localOn;
        initialized = source.initialized;
        rotation = source.mountRotation;
        mount = ControlMountSettings.read(data, 0, 0, 0);
        powerLeverSize = PowerLeverSize.readSaved(tag.func_150297_b(PowerLeverSize.KEY, 3), tag.func_74762_e(PowerLeverSize.KEY));
        // Read last because the latch depends on the channels and localOn read above; levels is
        // passed in as well.
        latched = ControlLatchData.read(data, channels, localOn, levels);
    }

    @Override
    public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_()); }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        // The client applies the full tag, then calls func_175704_b for just this position.
        func_145839_a(packet.func_148857_g());
        if (field_145850_b != null)
            field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }
}
