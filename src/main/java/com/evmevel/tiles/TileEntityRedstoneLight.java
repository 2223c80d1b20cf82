/*
 * Keeps a lamp's or light's settings in one RedstoneLightData value that is replaced whole on
 * every change. set() drops equal values; changed() then marks the tile, brings the block's
 * "powered" and "particles" flags in line through refreshState and sends an update. Channel levels
 * arrive through the RedstoneChannelMember callbacks and are clamped to 0..15. physical() adds the
 * block's own loaded redstone level, and RedstoneLightData derives activation, brightness, powered
 * and particles from both. On load, registration with RedstoneChannels is deferred. Data never
 * initialized first captures the powered look the block already has.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockLamp;
import com.evmevel.blocks.BlockLampOff;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.propulsion.PropulsionEmission;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * A propulsion light or console lamp driven by redstone or its channels: the received channel level, manual mode,
 * inversion, signal brightness with its particle threshold, particle rate, join and side finish.
 * The rules are RedstoneLightData's; the block's "powered" and "particles" properties follow them.
 */
public class TileEntityRedstoneLight extends TileEntity implements RedstoneChannelMember {
    private static final int DEFAULT_SIDE_TEXTURE = 9;
    /**
     * Kept beside the data, whose channel field always holds this list's first entry; every path
     * that replaces the list also rebuilds the data through with().
     */
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Fields in with() order: channel 0, no signal, level 0, manual off, particle rate 0, not
     * initialized, not inverted, not analog, threshold 8, join on, side DEFAULT_SIDE_TEXTURE.
     */
    private RedstoneLightData data = new RedstoneLightData(0, false, 0, false, 0, false, false, false, 8, true,
            DEFAULT_SIDE_TEXTURE);
    /**
     * Stops onLoad from scheduling a second registration; invalidation and chunk unload clear it
     * so a later load registers again.
     */
    private boolean registered;

    public static int particleStyle(String id) { return PropulsionEmission.style(id); }

    public static int particleColor(int style) { return PropulsionEmission.color(style); }

    public static float particleSpeed(int style) { return PropulsionEmission.speed(style); }

    /**
     * Builds a fresh data value; only list.first() is stored, so the data carries one channel even
     * when the list holds several.
     */
    private RedstoneLightData with(ChannelList list, boolean signal, int level, boolean manualOn, int particleLevel,
            boolean initialized, boolean inverted, boolean analog, int threshold, boolean join, int side) {
        return new RedstoneLightData(list.first(), signal, level, manualOn, particleLevel, initialized, inverted, analog,
                threshold, join, side);
    }

    private void set(RedstoneLightData next) {
        // An equal value causes no mark, no block change and no packet, so repeated identical
        // settings cost nothing.
        if (next.equals(data)) return;
        data = next;
        changed();
    }

    // ── Channels ──

    @Override public TileEntity channelTile() { return this; }

    @Override public int getRedstoneChannel() { return channels.first(); }

    @Override public void setRedstoneChannel(int channel) {
        // Zero or a negative channel clears the list instead of storing it.
        setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
    }

    @Override public ChannelList getRedstoneChannels() { return channels; }

    @Override
    public void setRedstoneChannels(ChannelList next) {
        // Null is taken as the empty list, so clearing never throws.
        if (next == null) next = ChannelList.EMPTY;
        if (next.equals(channels)) return;
        ChannelList previous = channels;
        channels = next;
        RedstoneLightData d = data;
        data = with(next, d.channelSignal, d.channelLevel, d.manualOn, d.particleLevel, d.initialized, d.inverted, d.analog,
                d.particleThreshold, d.join, d.sideTexture);
        changed();
        // The previous list goes along so the channel registry can move this member; only done
        // server side.
        if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.channelChanged(this, previous);
    }

    /** A light only listens. */
    @Override public boolean hasLocalRedstoneSignal() { return false; }

    @Override public void setChannelSignal(boolean on) { setChannelLevel(on ? 15 : 0); }

    /**
     * Clamped before storing: 20 becomes 15 and -3 becomes 0; a level equal to the current one
     * changes nothing.
     */
    @Override public void setChannelLevel(int level) { set(data.channelLevel(Math.max(0, Math.min(15, level)))); }

    public int getChannelLevel() { return data.channelLevel; }

    // ── Settings ──

    public boolean isRedstoneInverted() { return data.inverted; }

    public void setRedstoneInverted(boolean inverted) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, d.manualOn, d.particleLevel, d.initialized, inverted, d.analog,
                d.particleThreshold, d.join, d.sideTexture));
    }

    public boolean isSignalBrightness() { return data.analog; }

    public int getParticleThreshold() { return data.particleThreshold; }

    /** Brightness follows the signal level when analog; particles start at the threshold (0..15). */
    public void configureSignalBrightness(boolean analog, int threshold) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, d.manualOn, d.particleLevel, d.initialized, d.inverted, analog,
                Math.max(0, Math.min(15, threshold)), d.join, d.sideTexture));
    }

    public int getParticleLevel() { return data.particleLevel; }

    public void setParticleLevel(int level) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, d.manualOn, Math.max(0, Math.min(3, level)), d.initialized,
                d.inverted, d.analog, d.particleThreshold, d.join, d.sideTexture));
    }

    /** Selects the particle stream (at least rate 1) or none, with the manual on state. */
    public void setParticleStreamSelected(boolean selected, boolean manualOn) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, manualOn,
                selected ? Math.max(1, d.particleLevel) : 0, true, d.inverted, d.analog, d.particleThreshold, d.join,
                d.sideTexture));
    }

    /** Mode 0 off, 1 on, 2 on with particles; resample reads the block's power again. */
    public void setManualMode(int mode, boolean resample) {
        set(data.manual(mode));
        // set() skips changed() when the data is unchanged, yet the block's redstone power may
        // have moved; this forces refreshState to read physical() again.
        if (resample) changed();
    }

    public int getManualMode() { return data.manualMode(); }

    public boolean isJoin() { return data.join; }

    public void setJoin(boolean join) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, d.manualOn, d.particleLevel, d.initialized, d.inverted, d.analog,
                d.particleThreshold, join, d.sideTexture));
    }

    public int getSideTexture() { return data.sideTexture; }

    public void setSideTexture(int texture) {
        RedstoneLightData d = data;
        set(with(channels, d.channelSignal, d.channelLevel, d.manualOn, d.particleLevel, d.initialized, d.inverted, d.analog,
                d.particleThreshold, d.join, ScreenHousingTextures.clamp(texture)));
    }

    // ── Derived state ──

    private int physical() {
        // Without field_145850_b the physical level is 0, so the derived values depend on the data
        // alone.
        return field_145850_b == null ? 0 : LoadedRedstonePower.level(field_145850_b, field_174879_c);
    }

    public int getActivationLevel() { return data.activation(physical()); }

    public int getBrightness() { return data.brightness(physical()); }

    public boolean isPowered() { return data.powered(physical()); }

    public boolean isParticleStreamSelected() { return data.particles(physical()); }

    /** Brings the block's powered and particles properties (a lamp: its lit or unlit block) in line with the data. */
    public void refreshState() {
        // Nothing to do on the client, without a world, or when the tile at this position is no
        // longer this one.
        if (field_145850_b == null || field_145850_b.field_72995_K || field_145850_b.func_175625_s(field_174879_c) != this) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        // withFlag leaves a state without the named Boolean property as it is, so both flags can
        // be applied to any block.
        IBlockState next = withFlag(withFlag(state, "powered", isPowered()), "particles", isParticleStreamSelected());
        next = BlockLampOff.twin(next, isPowered());
        // The same state instance back means no flag or block changed and nothing is written.
        if (next == state) return;
        field_145850_b.func_180501_a(field_174879_c, next, 3);
        // Within the same block the tile stays in place; only a change of block needs the tile put
        // back.
        if (next.func_177230_c() == state.func_177230_c()) return;
        // The lamp's twin keeps this tile and its settings, as a furnace keeps its tile when it lights.
        func_145829_t();
        // shouldRefresh asks for a new tile when the block changes, so this tile is placed again
        // at the same position and its settings survive the swap.
        field_145850_b.func_175690_a(field_174879_c, this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static IBlockState withFlag(IBlockState state, String name, boolean value) {
        for (IProperty property : state.func_177227_a()) {
            // Matched by name and by Boolean value class; the first such property wins.
            if (property.func_177701_a().equals(name) && property.func_177699_b() == Boolean.class)
                return state.func_177226_a(property, Boolean.valueOf(value));
        }
        return state;
    }

    /**
     * Order matters: mark for saving, fix the block flags, then send an update read from the
     * current state so clients see both.
     */
    private void changed() {
        func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            refreshState();
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 2);
        }
    }

    // ── Life cycle ──

    @Override
    public void onLoad() {
        super.onLoad();
        if (registered || field_145850_b == null || field_145850_b.field_72995_K) return;
        registered = true;
        DeferredTileLoad.schedule(this, () -> {
            if (!data.initialized) {
                IBlockState state = field_145850_b.func_180495_p(field_174879_c);
                // A BlockLamp with no "powered" property counts as powered; any "powered" property
                // found then decides.
                boolean powered = state.func_177230_c() instanceof BlockLamp;
                for (IProperty<?> property : state.func_177227_a())
                    if (property.func_177701_a().equals("powered")) powered = Boolean.TRUE.equals(state.func_177229_b(property));
                data = data.capture(powered);
                func_70296_d();
            }
            // Registration runs after the capture, so channel callbacks never meet uninitialized
            // data.
            RedstoneChannels.register(this);
        });
    }

    @Override
    public void func_145843_s() {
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
        // A change of only the powered or particles flags keeps this tile; a different block gets
        // a new one unless refreshState puts this one back.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // Data first, then the full channel list; reading restores them in the reverse dependency
        // order.
        data.write(new NbtPrimitiveData(tag));
        ChannelData.write(tag, channels);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Channels are read first because the data read below needs their first entry; the single
        // CHANNEL value, at least 0, is the fallback.
        channels = ChannelData.read(tag, Math.max(0, tag.func_74762_e(ChannelData.CHANNEL)));
        data = RedstoneLightData.read(new NbtPrimitiveData(tag), channels.first(), ScreenHousingTextures::clamp);
    }

    @Override
    public NBTTagCompound func_189517_E_() { return func_189515_b(new NBTTagCompound()); }

    @Override
    public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_()); }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
        // After applying the packet, only this one position is redrawn.
        if (field_145850_b != null) field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }
}
