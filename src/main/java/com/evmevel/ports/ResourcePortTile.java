/*
 * Base tile for ports that move a resource between this block and its six neighbors, using
 * per-face settings such as INPUT, OUTPUT or DISABLED, a per-tick throughput budget and a redstone
 * gate. Subclasses supply the handler lookup, stored amounts and the transfer step. The tick
 * method runs transferTick only after the deferred load has marked the tile loaded and
 * transferAllowed passes. Subclasses size outgoing amounts through boundedOutput or allocate,
 * which share one budget split per world tick, and they report what moved through transferred.
 * Neighbor lookups are cached per side and dropped whenever settings, neighbors or load state
 * change. A tag that fails to read leaves the tile inert: it saves that tag unchanged, exposes no
 * capabilities and refuses configuration.
 */
package com.evmevel.ports;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Arrays;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;

public abstract class ResourcePortTile extends TileEntity implements ITickable, RedstoneChannelMember {

    /**
     * Set to true at the start of each read and cleared only when the read succeeds; while true,
     * input and output report no faces, channels read as empty and physical() is false.
     */
    private boolean inert;
    /**
     * Copy of the last successfully read tag without id and position, merged into each save so
     * that keys this class does not write are kept.
     */
    private NBTTagCompound retained = new NBTTagCompound();
    /**
     * The tag that could not be read; it is non-null only while the tile is inert after a failed
     * read.
     */
    private NBTTagCompound failed;

    public final boolean inert() { return inert; }
    private ResourcePortSettings settings = ResourcePortSettings.placed(EnumFacing.NORTH.func_176745_a());
    private ChannelList channels = ChannelList.EMPTY;
    private int redstoneMode;
    private boolean channelPowered;
    private boolean loaded;
    /**
     * World tick that spent and faceSpent belong to; Long.MIN_VALUE forces the next
     * availableOutput call to start a fresh budget.
     */
    private long budgetTick = Long.MIN_VALUE;
    private long spent;
    private boolean fairPrepared;
    private final long[] faceSpent = new long[6];
    /**
     * Per-face output caps from prepareFairOutput, stored as totals that include what the face had
     * already sent when the split was made.
     */
    private final long[] fairLimits = new long[6];
    private final long[] fairCapacities = new long[6];
    /**
     * Tick of each face's last output request, or Long.MIN_VALUE for none; it is cleared when that
     * neighbor changes or becomes unreachable.
     */
    private final long[] pullRequests = new long[]{
            Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE,
            Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE
    };
    /**
     * signalTick and active cache the redstone decision of transferAllowed for a single world
     * tick.
     */
    private long signalTick = Long.MIN_VALUE;
    private boolean active;
    /**
     * Last tick each face moved anything in either direction, used by the transfer-lit texture for
     * 5 ticks.
     */
    private final long[] transferTicks = new long[]{
            Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE,
            Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE
    };
    private final Neighbor[] neighbors = new Neighbor[6];
    /**
     * Subclasses fill capacities before calling allocate, which clamps them and writes the
     * per-face amounts into grants.
     */
    protected final long[] capacities = new long[6];
    protected final long[] grants = new long[6];
    private int roundRobin;
    private int appearanceMask;
    private int connectedMask;
    private int visualCooldown;

    // Runtime counters.
    public long neighborLookups;
    public long capabilityRefreshes;
    public long visualPackets;
    public long serializationCalls;

    protected ResourcePortTile() {
        // Filling every slot here means neighbor() and invalidateNeighbors never meet a null
        // entry.
        for (int side = 0; side < 6; side++) neighbors[side] = new Neighbor();
    }

    public ResourcePortSettings settings() { return settings; }
    public final int redstoneMode() { return redstoneMode; }
    public final int appearanceMask() { return appearanceMask; }
    public final int connectedMask() { return connectedMask; }

    public final void place(EnumFacing towardPlayer) {
        configure(ResourcePortSettings.placed(towardPlayer.func_176745_a()), 0,
                ChannelList.EMPTY);
    }

    /**
     * Rejects bad input before changing anything: the mode must be 0, 1 or 2, and a housing choice
     * other than -1 must be valid. Inside a world, only the physical server tile may be
     * configured, and an identical configuration returns early with no sync or neighbor update.
     */
    public final void configure(ResourcePortSettings next, int mode, ChannelList nextChannels) {
        if (inert || next == null || mode < 0 || mode > 2 || nextChannels == null
                || next.housingChoice != -1
                        && !ScreenHousingTextures.validChoice(next.housingChoice)) {
            throw new IllegalArgumentException("Invalid port settings");
        }
        if (field_145850_b != null && !physical()) {
            throw new IllegalArgumentException("Configure the installed physical port on the server");
        }
        if (next.equals(settings()) && mode == redstoneMode && channels.equals(nextChannels)) return;
        ChannelList old = channels;
        ResourcePortSettings previous = settings();
        int previousMode = redstoneMode;
        ChannelList previousChannels = channels;
        settings = next;
        // The hook runs after settings is replaced but before redstoneMode and channels are, so it
        // sees the new settings with the old mode and channels; the flag tells whether mode or
        // channels differ.
        configurationChanged(previous, next,
                previousMode != mode || !previousChannels.equals(nextChannels));
        redstoneMode = mode;
        channels = nextChannels;
        // Clearing the signal cache, neighbor cache and fair split makes the next use recompute
        // them under the new faces and mode.
        signalTick = Long.MIN_VALUE;
        invalidateNeighbors();
        fairPrepared = false;
        if (field_145850_b != null) {
            // RedstoneChannels receives the previous list along with this tile.
            RedstoneChannels.channelChanged(this, old);
            func_70296_d();
            sync();
            field_145850_b.func_175685_c(field_174879_c, func_145838_q(), false);
        }
    }

    public final NBTTagCompound configuration() {
        NBTTagCompound tag = new NBTTagCompound();
        ResourcePortData.write(tag, settings(), redstoneMode, channels);
        return tag;
    }

    /**
     * All three parts are read before anything is applied, so the tile changes only if the whole
     * set passes configure's checks.
     */
    public final void configure(NBTTagCompound tag) {
        ResourcePortSettings next = ResourcePortData.read(tag);
        int mode = ResourcePortData.mode(tag);
        ChannelList nextChannels = ResourcePortData.channels(tag);
        configure(next, mode, nextChannels);
    }

    protected void configurationChanged(
            ResourcePortSettings previous, ResourcePortSettings next, boolean signalChanged) { }

    /**
     * True only for a non-inert, valid tile in a WorldServer whose field_72995_K is false, with a
     * server whose func_152345_ab holds, and whose position is loaded and still maps to this exact
     * tile object.
     */
    protected final boolean physical() {
        return !inert && field_145850_b instanceof WorldServer && !field_145850_b.field_72995_K && !func_145837_r()
                && field_145850_b.func_73046_m() != null
                && field_145850_b.func_73046_m().func_152345_ab()
                && field_145850_b.func_175667_e(field_174879_c) && field_145850_b.func_175625_s(field_174879_c) == this;
    }

    /**
     * In a VehicleWorld, liveness and signal come from VehicleResources; elsewhere the tile must
     * be loaded and physical. Mode 0 always allows. The check parses as (redstoneMode == 1) ==
     * signal, so mode 1 allows with a signal and mode 2 without one; for example, mode 2 with no
     * signal gives false == false, which is true.
     */
    protected final boolean transferAllowed() {
        boolean carried = field_145850_b instanceof VehicleWorld;
        if (carried ? !VehicleResources.live(this) : !loaded || !physical()) return false;
        if (redstoneMode == 0) return true;
        long tick = field_145850_b.func_82737_E();
        if (signalTick != tick) {
            signalTick = tick;
            // With no channels the tile reads local power at its own position; otherwise it uses
            // the value last pushed through setChannelSignal.
            boolean signal = carried ? VehicleResources.portSignal(this)
                    : (channels.isEmpty() ? LoadedRedstonePower.isPowered(field_145850_b, field_174879_c)
                            : channelPowered);
            active = redstoneMode == 1 == signal;
        }
        return active;
    }

    protected final boolean input(int side) {
        return !inert && settings().face(side) == ResourcePortSettings.Face.INPUT;
    }

    protected final boolean output(int side) {
        return !inert && settings().face(side) == ResourcePortSettings.Face.OUTPUT;
    }

    /**
     * The first call in each world tick starts a new budget by clearing spent, per-face spending
     * and the fair split. A throughput of 0 means unlimited; otherwise, for example, throughput
     * 100 with 30 spent returns 70, and the result never drops below 0.
     */
    protected final long availableOutput() {
        long tick = field_145850_b.func_82737_E();
        if (tick != budgetTick) {
            budgetTick = tick;
            spent = 0;
            fairPrepared = false;
            Arrays.fill(faceSpent, 0);
        }
        return settings().throughput == 0 ? Long.MAX_VALUE
                : Math.max(0, settings().throughput - spent);
    }

    /**
     * Only outgoing amounts count against the budget, while both directions stamp the face's
     * transfer tick and mark the tile dirty.
     */
    protected final void transferred(int side, long amount, boolean outgoing) {
        if (amount <= 0) return;
        if (outgoing) {
            // Rolling the budget first keeps a transfer in a new tick from being added to the
            // previous tick's spending.
            availableOutput();
            // The addition saturates, so spent stops at Long.MAX_VALUE instead of wrapping to a
            // negative value.
            spent += amount > Long.MAX_VALUE - spent ? Long.MAX_VALUE - spent : amount;
            faceSpent[side] += amount;
        }
        transferTicks[side] = field_145850_b.func_82737_E();
        func_70296_d();
    }

    /**
     * Clamps maximum to the range from 0 to the smaller of Integer.MAX_VALUE and the remaining
     * budget; for example, maximum 500 with 70 left gives 70, and with an unlimited budget it
     * gives 500.
     */
    protected final int boundedOutput(int maximum) {
        return (int) Math.min(Math.max(0, maximum),
                Math.min((long) Integer.MAX_VALUE, availableOutput()));
    }

    /**
     * Also caps the result at the face's unused fair share; for example, a limit of 40 with 25
     * already sent allows at most 15.
     */
    protected final int boundedOutput(int side, int maximum) {
        prepareFairOutput(side);
        return (int) Math.min(boundedOutput(maximum),
                Math.max(0, fairLimits[side] - faceSpent[side]));
    }

    // Splits this tick's output budget across the output faces once per tick. The requesting
    // face and faces that pulled within the last 40 ticks may claim all stored content; the
    // round-robin start then moves to the next face that received a share.
    private void prepareFairOutput(int requestedSide) {
        long tick = field_145850_b.func_82737_E();
        availableOutput();
        // The request is stamped even when the split is already prepared, so this face counts as a
        // recent puller when the next tick's split is made.
        if (requestedSide >= 0) pullRequests[requestedSide] = tick;
        if (fairPrepared) return;
        int content = storedUnits();
        int mask = 0;
        for (int grant = 0; grant < 6; grant++) {
            fairCapacities[grant] = 0;
            if (!output(grant)) continue;
            int resourceLimit = simulateOutputCapacity(grant, content);
            // A face that pulled within the last 40 ticks is treated as able to take everything
            // stored, even if its simulated capacity is lower.
            if (grant == requestedSide || pullRequests[grant] != Long.MIN_VALUE
                    && tick - pullRequests[grant] < 40) {
                resourceLimit = Math.max(resourceLimit, content);
            }
            fairCapacities[grant] = resourceLimit;
            if (resourceLimit > 0) mask |= 1 << grant;
        }
        // PortOutputBalance.allocate receives the smaller of stored content and remaining budget,
        // the face mask, the start face and the capacities, and its result lands in fairLimits.
        PortOutputBalance.allocate(Math.min(content, availableOutput()), mask, roundRobin,
                fairCapacities, fairLimits);
        // Adding faceSpent makes the limits comparable with faceSpent later in the tick; for
        // example, a face that sent 10 and is given 30 gets a limit of 40, leaving 30.
        for (int grant = 0; grant < 6; grant++) fairLimits[grant] += faceSpent[grant];
        fairPrepared = true;
        // With no eligible face, roundRobin stays where it was.
        if (mask == 0) return;
        // This finds the first masked face at or after roundRobin, then moves roundRobin to the
        // next masked face after it with wraparound. For example, with faces 1 and 4 masked and
        // roundRobin 2, first is 4 and roundRobin becomes 1; with one masked face, offset 6 lands
        // back on it.
        int first = -1;
        for (int offset = 0; offset < 6; offset++) {
            int grant = (roundRobin + offset) % 6;
            if ((mask & 1 << grant) != 0) {
                first = grant;
                break;
            }
        }
        for (int offset = 1; offset <= 6; offset++) {
            int grant = (first + offset) % 6;
            if ((mask & 1 << grant) != 0) {
                roundRobin = grant;
                break;
            }
        }
    }

    /**
     * Counterpart for pushing: each subclass-filled capacity is cut to that face's unused fair
     * share. Output faces with capacity left form the returned mask, and grants receives the
     * split. Passing -1 stamps no pull request.
     */
    protected final int allocate(long content) {
        prepareFairOutput(-1);
        int mask = 0;
        for (int side = 0; side < 6; side++) {
            capacities[side] = Math.min(capacities[side],
                    Math.max(0, fairLimits[side] - faceSpent[side]));
            if (output(side) && capacities[side] > 0) mask |= 1 << side;
        }
        PortOutputBalance.allocate(Math.min(content, availableOutput()), mask, roundRobin,
                capacities, grants);
        return mask;
    }

    /**
     * Drops cached neighbors and the cached signal so both are read fresh on the next use, then
     * notifies RedstoneChannels.
     */
    public final void neighborChanged() {
        invalidateNeighbors();
        signalTick = Long.MIN_VALUE;
        RedstoneChannels.inputChanged(this);
    }

    public final void invalidateNeighbors() {
        for (Neighbor neighbor : neighbors) neighbor.clear();
        // connectedMask stays 0 until the next appearance pass in the tick method rebuilds it.
        connectedMask = 0;
    }

    /**
     * Returns the cached handler for a side and refreshes it when the tile or block state object
     * there changed, the tile became invalid, or 40 ticks passed since the last refresh. The
     * neighbor position is recomputed whenever field_174879_c is a different object, since it is
     * compared by reference.
     */
    protected final Object neighbor(int side) {
        Neighbor cached = neighbors[side];
        if (cached.origin != field_174879_c) {
            cached.origin = field_174879_c;
            cached.position = field_174879_c.func_177972_a(EnumFacing.func_82600_a(side));
            cached.clear();
        }
        BlockPos at = cached.position;
        // An unloaded neighbor, or in a VehicleWorld a neighbor in a different section, counts as
        // absent and loses its pull request.
        if (!field_145850_b.func_175667_e(at) || field_145850_b instanceof VehicleWorld
                && !VehicleResources.sameSection((VehicleWorld) field_145850_b, field_174879_c, at)) {
            cached.clear();
            pullRequests[side] = Long.MIN_VALUE;
            return null;
        }
        neighborLookups++;
        TileEntity tile = field_145850_b.func_175625_s(at);
        IBlockState state = field_145850_b.func_180495_p(at);
        long tick = field_145850_b.func_82737_E();
        if (tile != cached.tile || state != cached.state || tick >= cached.refreshAt
                || tile != null && tile.func_145837_r()) {
            // Only a real change drops the pull request; expiry of the 40-tick refresh alone keeps
            // it.
            if (tile != cached.tile || state != cached.state
                    || tile != null && tile.func_145837_r()) {
                pullRequests[side] = Long.MIN_VALUE;
            }
            cached.tile = tile;
            cached.state = state;
            cached.refreshAt = tick + 40L;
            capabilityRefreshes++;
            // The handler is looked up on the opposite face, which is the neighbor's side that
            // faces this port.
            cached.handler = tile == null || tile.func_145837_r() ? null
                    : findHandler(tile, EnumFacing.func_82600_a(side).func_176734_d());
            cached.connected = cached.handler != null
                    && ResourcePortConnections.connected(tile, EnumFacing.func_82600_a(side).func_176734_d());
        }
        return cached.handler;
    }

    protected abstract Object findHandler(TileEntity tile, EnumFacing side);
    protected abstract boolean compatible(Object handler, boolean simulate);
    protected abstract int storedUnits();
    protected abstract int simulateOutputCapacity(int side, int content);
    protected abstract void transferTick();
    /**
     * During a read, settings, mode and channels come from this normalized tag, while readContents
     * receives the raw tag.
     */
    protected NBTTagCompound normalizedReadData(NBTTagCompound original) { return original; }

    /**
     * A true result forces a sync even when the lit faces did not change.
     */
    protected boolean storedAppearanceTick() { return false; }
    protected abstract void writeContents(NBTTagCompound tag);
    protected abstract void readContents(NBTTagCompound tag);

    protected void writePublicContents(NBTTagCompound tag) { }
    protected void writeConfiguration(NBTTagCompound tag) {
        ResourcePortData.write(tag, settings(), redstoneMode, channels);
    }
    protected void readPublicContents(NBTTagCompound tag) { }

    /**
     * Resets the same budget, signal, split and neighbor caches that a read resets, so they are
     * rebuilt against the new settings.
     */
    protected final void installReadSettings(ResourcePortSettings next) {
        settings = next;
        budgetTick = Long.MIN_VALUE;
        signalTick = Long.MIN_VALUE;
        spent = 0;
        fairPrepared = false;
        invalidateNeighbors();
    }

    @Override
    public final void func_73660_a() {
        // Uses the same liveness test as transferAllowed. Appearance is recomputed only on every
        // fifth call: after a pass the cooldown is set to 4 and counted down on the next four
        // calls.
        if (field_145850_b instanceof VehicleWorld ? !VehicleResources.live(this)
                : !loaded || !physical()) return;
        if (transferAllowed()) transferTick();
        if (visualCooldown > 0) {
            visualCooldown--;
            return;
        }
        visualCooldown = 4;
        int connected = 0, on = 0;
        ResourcePortSettings visual = settings();
        long tick = field_145850_b.func_82737_E();
        for (int side = 0; side < 6; side++) {
            if (visual.face(side) == ResourcePortSettings.Face.DISABLED) continue;
            // Called for its side effect of refreshing neighbors[side].connected.
            neighbor(side);
            if (neighbors[side].connected) connected |= 1 << side;
            // REDSTONE lights a face when a redstone mode is set and transfer is allowed,
            // CONNECTED lights it when the neighbor is connected, and any other texture lights it
            // for 5 ticks after that face transferred.
            boolean lit = visual.onTexture == ResourcePortSettings.OnTexture.REDSTONE
                    ? redstoneMode != 0 && transferAllowed()
                    : visual.onTexture == ResourcePortSettings.OnTexture.CONNECTED
                    ? (connected & 1 << side) != 0
                    : transferTicks[side] != Long.MIN_VALUE
                    && tick - transferTicks[side] <= 5L;
            if (lit) on |= 1 << side;
        }
        connectedMask = connected;
        boolean storedChanged = storedAppearanceTick();
        // Syncing only on a change keeps update packets to the passes where the look actually
        // changes.
        if (on != appearanceMask || storedChanged) {
            appearanceMask = on;
            sync();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The tile stays unloaded until DeferredTileLoad runs the callback, which skips inert
        // tiles so they never register on channels or start transferring.
        loaded = false;
        DeferredTileLoad.schedule(this, () -> {
            if (inert) return;
            loaded = true;
            invalidateNeighbors();
            RedstoneChannels.register(this);
        });
    }

    @Override
    public void func_145843_s() {
        // Clearing loaded and unregistering stops transfers and channel signals for the removed
        // tile.
        loaded = false;
        invalidateNeighbors();
        RedstoneChannels.unregister(this);
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        // Takes the same steps as the removal path for an unloaded chunk.
        loaded = false;
        invalidateNeighbors();
        RedstoneChannels.unregister(this);
        super.onChunkUnload();
    }

    protected void func_190201_b(World world) {
        func_145834_a(world);
    }

    @Override public TileEntity channelTile() { return this; }
    /**
     * Inert tiles report an empty list, and this gives its first entry.
     */
    @Override public int getRedstoneChannel() { return getRedstoneChannels().first(); }
    @Override public ChannelList getRedstoneChannels() {
        return inert ? ChannelList.EMPTY : channels;
    }
    @Override public void setRedstoneChannel(int value) {
        setRedstoneChannels(ChannelList.of(value));
    }
    @Override public void setRedstoneChannels(ChannelList value) {
        // Routes through configure, so the new channels get the same validation and the same
        // server-only rule.
        configure(settings(), redstoneMode, value);
    }
    @Override public boolean hasLocalRedstoneSignal() {
        return LoadedRedstonePower.isPowered(field_145850_b, field_174879_c);
    }
    @Override public void setChannelSignal(boolean powered) {
        channelPowered = powered;
        // Clearing signalTick lets transferAllowed use the new value within the same tick.
        signalTick = Long.MIN_VALUE;
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        serializationCalls++;
        // An inert tile saves the data it failed to read unchanged, with its id and position.
        if (inert && failed != null) {
            ResourceLocation id = TileEntity.func_190559_a(getClass());
            if (id != null) tag.func_74778_a("id", id.toString());
            tag.func_74768_a("x", field_174879_c.func_177958_n()); tag.func_74768_a("y", field_174879_c.func_177956_o());
            tag.func_74768_a("z", field_174879_c.func_177952_p());
            tag.func_179237_a(failed.func_74737_b());
            return tag;
        }
        // Keep unknown keys from the last read and add saved capabilities that the
        // current save does not write itself.
        tag.func_179237_a(retained.func_74737_b());
        // The superclass writes after the retained merge, so its keys replace any stale retained
        // ones.
        super.func_189515_b(tag);
        // Type 10 is the NBT compound tag; saved capability keys missing from the current write
        // are copied back, and the compound is stored when it holds any key.
        if (retained.func_150297_b("ForgeCaps", 10)) {
            NBTTagCompound saved = retained.func_74775_l("ForgeCaps");
            NBTTagCompound current = tag.func_74775_l("ForgeCaps");
            for (String key : saved.func_150296_c()) {
                if (!current.func_74764_b(key)) current.func_74782_a(key, saved.func_74781_a(key).func_74737_b());
            }
            if (!current.func_82582_d()) tag.func_74782_a("ForgeCaps", current);
        }
        // Drop retained content keys; writeContents writes the current contents.
        for (String key : new String[]{"PortEnergy", "PortFluid", "Items"}) tag.func_82580_o(key);
        // Configuration and contents are written last, so they win over anything retained.
        writeConfiguration(tag);
        writeContents(tag);
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        NBTTagCompound original = tag.func_74737_b();
        // inert and failed are set before parsing, so any RuntimeException leaves the tile inert
        // holding the original tag; retained is replaced only after every step succeeds.
        inert = true;
        failed = original;
        try {
            super.func_145839_a(tag);
            NBTTagCompound normalized = normalizedReadData(tag);
            settings = ResourcePortData.read(normalized);
            redstoneMode = ResourcePortData.mode(normalized);
            channels = ResourcePortData.channels(normalized);
            readContents(tag);
            retained = original.func_74737_b();
            // Position and id are removed so that retained holds only port and unknown keys.
            for (String key : new String[]{"id", "x", "y", "z"}) retained.func_82580_o(key);
            inert = false;
            failed = null;
        } catch (RuntimeException malformed) {
            // Unreadable data leaves the tile inert and keeps the original for saving.
            inert = true;
        }
        // These caches are reset whether the read succeeded or failed.
        budgetTick = Long.MIN_VALUE;
        signalTick = Long.MIN_VALUE;
        spent = 0;
        fairPrepared = false;
        invalidateNeighbors();
    }

    @Override
    public boolean hasCapability(Capability<?> capability, EnumFacing side) {
        return !inert && super.hasCapability(capability, side);
    }

    @Override
    public <T> T getCapability(Capability<T> capability, EnumFacing side) {
        return inert ? null : super.getCapability(capability, side);
    }
    @Override
    public final NBTTagCompound func_189517_E_() {
        NBTTagCompound tag = new NBTTagCompound();
        ResourceLocation id = TileEntity.func_190559_a(getClass());
        if (id != null) tag.func_74778_a("id", id.toString());
        tag.func_74768_a("x", field_174879_c.func_177958_n()); tag.func_74768_a("y", field_174879_c.func_177956_o());
        tag.func_74768_a("z", field_174879_c.func_177952_p());
        ResourcePortData.write(tag, settings(), redstoneMode, channels);
        tag.func_74768_a("PortLitFaces", appearanceMask);
        tag.func_74757_a("PortInert", inert);
        if (!inert) writePublicContents(tag);
        return tag;
    }

    @Override
    public final SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }

    @Override
    public final void onDataPacket(NetworkManager manager,
            SPacketUpdateTileEntity packet) {
        handleUpdateTag(packet.func_148857_g());
    }

    @Override
    public final void handleUpdateTag(NBTTagCompound tag) {
        try {
            settings = ResourcePortData.read(tag);
            redstoneMode = ResourcePortData.mode(tag);
            channels = ChannelData.read(tag, 0);
            appearanceMask = tag.func_74762_e("PortLitFaces") & 63;
            inert = tag.func_74767_n("PortInert");
            if (!inert) readPublicContents(tag);
        } catch (IllegalArgumentException malformed) {
        }
        if (field_145850_b != null) field_145850_b.func_175704_b(field_174879_c, field_174879_c);
    }

    /**
     * Only physical tiles send; the same state is passed as old and new with flag 2, and each call
     * is counted in visualPackets.
     */
    protected final void sync() {
        if (!physical()) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        visualPackets++;
        field_145850_b.func_184138_a(field_174879_c, state, state, 2);
    }

    /**
     * Cache for one side: origin is the position object that position was derived from, and
     * refreshAt is the tick when the handler is looked up again.
     */
    private static final class Neighbor {
        BlockPos origin, position;
        TileEntity tile;
        IBlockState state;
        Object handler;
        boolean connected;
        long refreshAt;

        /**
         * Setting refreshAt to Long.MIN_VALUE makes the next lookup refresh.
         */
        void clear() { tile = null; state = null; handler = null; connected = false; refreshAt = Long.MIN_VALUE; }
    }
}
