/*
 * Holds the state of an observer multiblock core: where it sits in its structure (corner, width,
 * inversion, facing), the channels it transmits and receives on, its range, and whether it is
 * powered and scanning. Energy enters through the Input adapter at a single port cell and is
 * metered per game tick by ObserverPower. That energy, together with a wired or wireless redstone
 * request, decides whether the core scans. On the server, configuration calls pass through
 * available() and end in changed(), which pushes a strict public update tag that clients parse in
 * readPublic. Saved data is checked before the class's own fields are committed, and a rejected
 * tag turns the core inert while the original tag is kept to be saved back.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.ObserverPower;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.redstone.ChannelList;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativeObserverEntity extends BlockEntity
        implements NativeChannelMember {
    @Override
    public BlockEntity channelBlockEntity() {
        return this;
    }

    /**
     * Inert cores expose no channels. Otherwise an explicit receiving list wins, and when none has
     * been set the transmitted channels also serve as the receiving ones.
     */
    @Override
    public ChannelList getRedstoneChannels() {
        return inert ? ChannelList.EMPTY : receiving == null ? channels : receiving;
    }

    /**
     * Stores the wireless level clamped to 0..15, so 20 becomes 15 and -3 becomes 0. It then
     * clears the per-tick request cache so scanRequested evaluates the new level instead of
     * returning the answer cached earlier in this tick.
     */
    @Override
    public void setChannelLevel(int level) {
        wireless = Math.max(0, Math.min(15, level));
        requestTick = Long.MIN_VALUE;
    }

    /**
     * Identity written on every save; a random one is only generated again when a loaded tag has
     * no ObserverKey.
     */
    private UUID key = UUID.randomUUID();
    /**
     * cornerX and cornerZ are the design-local corner the core sits in, each either 0 or the
     * matching dimension minus one. range must pass validRange. observerWidth is normalised
     * through ObserverScale.width and feeds design().
     */
    private int cornerX, cornerZ, range = 16, observerWidth;
    /**
     * Filled lazily by design() and cleared whenever observerWidth changes, so the scaled design
     * is rebuilt on the next call.
     */
    private NativeObserverDesigns.Design cachedDesign;
    private boolean inverted;
    /**
     * inert marks data that failed to load or sync, and pending marks a formation still in
     * progress. Either one makes ownsRecovery true and so blocks available().
     */
    private boolean inert, pending, radar = true;
    private boolean redstoneActivation;

    public boolean redstoneActivation() {
        return redstoneActivation;
    }

    /**
     * True while no explicit receiving list exists, which is when getRedstoneChannels falls back
     * to the transmitted channels.
     */
    public boolean usesLegacyReceiving() {
        return receiving == null;
    }

    /**
     * Ignored unless the core is available; an unchanged value skips both the save and the client
     * update.
     */
    public void setRedstoneActivation(boolean value) {
        if (available() && redstoneActivation != value) {
            redstoneActivation = value;
            changed();
        }
    }

    private ChannelList channels = ChannelList.EMPTY;
    /**
     * Null means no explicit receiving list; it is saved and synced as RedstoneChannels only when
     * set.
     */
    private ChannelList receiving;
    /**
     * Saved keys this class does not rebuild itself, merged back into every save. For an inert
     * core it holds the whole original tag.
     */
    private CompoundTag retained = new CompoundTag();
    private final ObserverPower power = new ObserverPower();
    /**
     * Display flags used on the client; on the server they hold the values last broadcast by tick.
     */
    private boolean visualPower, visualScanning;
    private int wireless;
    /**
     * requestTick/requested cache the frame scan in scanRequested for one game tick, and
     * connectionTick/connection cache findConnectedPower the same way. Long.MIN_VALUE forces the
     * first call in any tick to compute.
     */
    private long requestTick = Long.MIN_VALUE;
    private boolean requested;
    private long connectionTick = Long.MIN_VALUE;
    private boolean connection;
    /**
     * Energy adapter for the core block itself, with no part attached, handed out by powerInput.
     */
    private final Input input = new Input(this, null);

    /**
     * Centre cell of the layer on the ground side: the bottom layer normally, the top layer when
     * the structure extends downward. For a 5x3x5 design that is cell(2, 0, 2), or cell(2, 2, 2)
     * when inverted.
     */
    public BlockPos powerPort() {
        var design = design();
        return cell(design.width() / 2,
                inverted ? design.height() - 1 : 0, design.depth() / 2);
    }

    /**
     * Accepts only at the power port, reached either through the core (part null) or through a
     * part whose root is this core. The core position must not be gear-held, and a part's position
     * must be neither gear-held nor transfer-held.
     */
    private boolean acceptsPower(NativeObserverPartEntity part) {
        return available() && formed() && powerPort()
                .equals(part == null ? worldPosition :
                        part.getBlockPos())
                && !NativeGearHolds.reserved(level, worldPosition)
                && (part == null || part.root() == this
                && !NativeGearHolds.reserved(level,
                part.getBlockPos())
                && !NativeTransferHolds.reserved(level,
                part.getBlockPos()));
    }

    /**
     * Exposes the input only on the DOWN side, and only when the power port is the core block
     * itself; in every other case it returns null.
     */
    IEnergyStorage powerInput(Direction side) {
        return side != Direction.DOWN || !formed()
                || inert || !powerPort().equals(worldPosition) ? null
                : input;
    }

    /**
     * Clients report the last synced flag, while the server checks for a real connection.
     */
    public boolean powered() {
        return level != null && (level.isClientSide ? visualPower :
                connectedPower());
    }

    /**
     * Looks for a connected source once per tick. Later calls in the same tick still OR in
     * power.powered, so energy received after the first check still counts.
     */
    private boolean connectedPower() {
        long tick = level.getGameTime();
        if (connectionTick == tick)
            return connection || power.powered(tick);
        connectionTick = tick;
        connection = findConnectedPower();
        return connection;
    }

    /**
     * A gear with a connected power input, or any extractable energy storage facing up directly
     * below the port, counts as connected. Blocks below in unloaded chunks are not queried, and
     * without a source, energy already received this tick still counts.
     */
    private boolean findConnectedPower() {
        if (!formed() || inert) return false;
        var below = powerPort().below();
        if (NativeObserverFormation.loaded(level,
                below)) {
            if (level.getBlockEntity(below)
                    instanceof NativeGearEntity gear
                    && gear.powerInputConnected())
                return true;
            var storage = level.getCapability(
                    Capabilities.EnergyStorage.BLOCK, below, Direction.UP);
            if (storage != null && storage.canExtract())
                return true;
        }
        return power.powered(level.getGameTime());
    }

    /**
     * On the server, scanning needs a request, a connection, and energy actually received this
     * tick; a connected but idle source is not enough.
     */
    public boolean scanning() {
        return level != null && (level.isClientSide ? visualScanning
                : scanRequested() && powered()
                && power.powered(level.getGameTime()));
    }

    /**
     * With radar off there is never a request. Without redstone activation, or with a positive
     * wireless level, there always is one. Otherwise every loaded frame cell of the layout is
     * checked for a neighbour signal, stopping at the first hit, and the answer is cached for the
     * rest of the tick.
     */
    private boolean scanRequested() {
        if (!radar())
            return false;
        if (!redstoneActivation || wireless > 0)
            return true;
        long tick = level.getGameTime();
        if (requestTick == tick)
            return requested;
        requestTick = tick;
        requested = false;
        var design = design();
        var layout = layout();
        for (int x = 0; x < design.width(); x++)
            for (int y = 0; y < design.height(); y++)
                for (int z = 0; z < design.depth(); z++)
                    if (layout.frame(x, y, z)) {
                        var at = cell(x, y, z);
                        if (NativeObserverFormation.loaded(level, at)
                                && level.hasNeighborSignal(at)) {
                            requested = true;
                            return true;
                        }
                    }
        return requested;
    }

    public NativeObserverEntity(BlockPos pos, BlockState state) {
        super(NativeObserverBindings.ENTITY, pos, state);
    }

    /**
     * Casts the block to NativeObserverCoreBlock, so it only works while that block is in place.
     */
    public NativeObserverDesigns.Design design() {
        if (cachedDesign == null) cachedDesign =
                NativeObserverDesigns.scaled(
                        ((NativeObserverCoreBlock) getBlockState()
                                .getBlock()).design.id(), observerWidth);
        return cachedDesign;
    }

    public int observerWidth() {
        return design().width();
    }
    public UUID key() { return key; }
    public boolean inert() { return inert; }
    public boolean formed() {
        return getBlockState()
                .getValue(NativeObserverCoreBlock.FORMED);
    }
    public Direction facing() {
        return getBlockState()
                .getValue(NativeObserverCoreBlock.FACING);
    }
    public boolean inverted() { return inverted; }
    public int range() { return range; }
    public boolean radar() { return radar; }
    public ChannelList channels() { return channels; }

    /**
     * Rebuilt on every call from the cached design, the current facing and the corner, so changes
     * to any of them take effect at once.
     */
    public CoreLayout layout() {
        var design = design();
        return new CoreLayout(design.width(), design.height(),
                design.depth(), facing().get3DDataValue(),
                cornerX, cornerZ);
    }

    /**
     * Maps design-local coordinates to world positions relative to the core. y is negated for
     * inverted structures, so layer 2 then lies two blocks below the core.
     */
    public BlockPos cell(int x, int y, int z) {
        var layout = layout();
        return worldPosition.offset(layout.x(x, z),
                inverted ? -y : y, layout.z(x, z));
    }

    /**
     * Records a layout found during formation. The width is normalised by ObserverScale.width, and
     * the design cache is dropped so design() rescales.
     */
    public void corner(int x, int z, boolean bottom, int width) {
        observerWidth = ObserverScale.width(
                ((NativeObserverCoreBlock)
                        getBlockState().getBlock()).design.id(), width);
        cachedDesign = null;
        cornerX = x;
        cornerZ = z;
        inverted = bottom;
    }

    /**
     * Gate for every mutating call. The core must not be inert or in recovery, must be on a server
     * level on that server's own thread, in a loaded chunk, still the block entity at its
     * position, and not blocked by a ramp hold.
     */
    public boolean available() {
        return !inert && !transactionBlocked() && level instanceof ServerLevel server
                && server.getServer().isSameThread()
                && NativeObserverFormation.loaded(server, worldPosition)
                && server.getBlockEntity(worldPosition) == this
                && !NativeRampHeldOwners.blocked(server, worldPosition);
    }

    /**
     * Inert, pending and transfer-reserved cores are held for recovery, which is exactly when
     * transactionBlocked reports true.
     */
    public boolean ownsRecovery() {
        return inert || pending || level instanceof ServerLevel server
                && NativeTransferHolds.reserved(server, worldPosition);
    }

    public boolean transactionBlocked() { return ownsRecovery(); }

    public boolean pendingFormation() { return pending; }

    public void pending(boolean value) { pending = value; }

    public boolean canUse(Player player) {
        return NativeObserverAccess.canUse(player, this,
                NativeObserverAccess.nearest(player, this));
    }

    /**
     * Horizontal centre of the core block at its base height; the y value feeds radius().
     */
    public Vec3 center() {
        return new Vec3(worldPosition.getX() + 0.5,
                worldPosition.getY(),
                worldPosition.getZ() + 0.5);
    }

    /**
     * Inert cores report zero. Otherwise the radius comes from the design maximum, the base height
     * and the linear scale of the current width.
     */
    public int radius() {
        if (inert) return 0;
        return NavigationRange.radius(design().maximum(),
                center().y, ObserverScale.linearScale(design().id(), design().width()));
    }

    /**
     * Throws IllegalArgumentException when the core is unavailable or the range is invalid, and a
     * null channel list then fails requireNonNull before any field changes. Channel
     * re-registration is only queued while the transmitted channels also act as receiving ones.
     */
    public void configure(ChannelList newChannels, int newRange) {
        if (!available() || !validRange(newRange))
            throw new IllegalArgumentException(
                    "Observer configuration unavailable");
        channels = Objects.requireNonNull(newChannels);
        range = newRange;
        if (receiving == null) queueChannels();
        changed();
    }

    /**
     * Passing the list already set returns early, without re-registering or syncing.
     */
    public void configureReceiving(ChannelList newChannels) {
        if (!available())
            throw new IllegalArgumentException(
                    "Observer configuration unavailable");
        if (Objects.requireNonNull(newChannels)
                .equals(receiving)) return;
        receiving = newChannels;
        queueChannels();
        changed();
    }

    private void queueChannels() {
        NativeRedstoneChannels.queueRegistration(this);
    }

    /**
     * Tag type 11 is an int array. An absent key yields the default, and a key of any other type
     * throws.
     */
    public static ChannelList decodeReceiving(CompoundTag tag,
                                               ChannelList defaultValue) {
        if (!tag.contains("RedstoneChannels"))
            return defaultValue;
        if (!tag.contains("RedstoneChannels", 11))
            throw new IllegalArgumentException(
                    "Observer receiving channels type");
        return ChannelList.of(tag.getIntArray("RedstoneChannels"));
    }

    public void setRadar(boolean enabled) {
        if (!available() || radar == enabled) return;
        radar = enabled;
        changed();
    }

    /**
     * Accepts 4, 8, 16 and so on up to 256. n & (n - 1) is zero only for powers of two: 64 & 63 =
     * 0 passes, while 48 & 47 = 32 fails.
     */
    public static boolean validRange(int value) {
        return value >= 4 && value <= 256 && (value & (value - 1)) == 0;
    }

    /**
     * Marks the entity for saving and, on the server, resends the block so clients receive a fresh
     * update tag.
     */
    public void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            var state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Registers as a navigation source on both sides, but registers redstone channels only on the
     * server.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        NativeNavigationSources.add(this);
        if (level instanceof ServerLevel)
            NativeRedstoneChannels.queueRegistration(this);
    }

    @Override
    public void setRemoved() {
        NativeNavigationSources.remove(this);
        if (level instanceof ServerLevel)
            NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    /**
     * Recomputes the power and scan flags and sends a block update only when either differs from
     * the last broadcast value, so clients stay in step without an update every tick.
     */
    public static void tick(Level level, BlockPos position,
                            BlockState state, NativeObserverEntity entity) {
        boolean power = entity.formed() && entity.powered();
        boolean scan = entity.scanning();
        if (power != entity.visualPower || scan != entity.visualScanning) {
            entity.visualPower = power;
            entity.visualScanning = scan;
            level.sendBlockUpdated(position, state, state,
                    Block.UPDATE_CLIENTS);
        }
    }

    /**
     * An inert core writes back only the tag it failed to load and skips super. Otherwise retained
     * keys are merged first and then overwritten by current values. Radar and width are written
     * only when they differ from their defaults.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        if (inert) {
            tag.merge(retained.copy());
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, regs);
        tag.merge(retained.copy());
        tag.putBoolean("ObserverRedstone", redstoneActivation);
        if (radar) tag.remove("ObserverRadar");
        else tag.putBoolean("ObserverRadar", false);
        tag.putUUID("ObserverKey", key);
        tag.putInt("ConstructorCoreX", cornerX);
        tag.putInt("ConstructorCoreZ", cornerZ);
        tag.putBoolean("ObserverInverted", inverted);
        tag.putIntArray("TransmittedChannels", channels.toArray());
        if (receiving != null)
            tag.putIntArray("RedstoneChannels", receiving.toArray());
        tag.putInt("TransmissionRange", range);
        if (design().width() != ObserverScale.baseWidth(design().id()))
            tag.putInt("ObserverWidth", design().width());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        redstoneActivation = tag.getBoolean("ObserverRedstone");
        // Client sync tags carry ObserverPublic and take the strict public path; every other tag
        // is treated as saved data.
        if (level != null && level.isClientSide
                && tag.getBoolean("ObserverPublic")) {
            readPublic(tag, regs);
            return;
        }
        // From the corner onward, fields are decoded into locals and committed only after the base
        // load's guard check has passed.
        var original = tag.copy();
        try {
            radar = readRadar(tag);
            // NBT type 1 is byte; the activation flag must be a byte holding 0 or 1.
            if (tag.contains("ObserverRedstone")
                    && (!tag.contains("ObserverRedstone", 1)
                    || tag.getByte("ObserverRedstone") < 0
                    || tag.getByte("ObserverRedstone") > 1))
                throw new IllegalArgumentException(
                        "Observer activation value");
            // Envelope keys belong only to client sync tags, so a saved tag that carries them is
            // rejected.
            if (tag.contains("ObserverPublic")
                    || tag.contains("ObserverInert"))
                throw new IllegalArgumentException(
                        "Public observer data cannot become private saved state");
            NativePlatformComponents.requireSupported(original, regs);
            // Type 3 is int; each of these scalars, when present, must be one.
            for (var field : List.of("ConstructorCoreX", "ConstructorCoreZ",
                    "TransmissionRange", "ObserverWidth"))
                if (tag.contains(field) && !tag.contains(field, 3))
                    throw new IllegalArgumentException(
                            "Observer scalar type");
            // ForgeCaps, when present, must be an empty compound (type 10).
            if (tag.contains("TransmittedChannels")
                    && !tag.contains("TransmittedChannels", 11)
                    || tag.contains("ObserverInverted")
                    && (!tag.contains("ObserverInverted", 1)
                    || tag.getByte("ObserverInverted") < 0
                    || tag.getByte("ObserverInverted") > 1)
                    || tag.contains("ForgeCaps")
                    && (!tag.contains("ForgeCaps", 10)
                    || !tag.getCompound("ForgeCaps").isEmpty()))
                throw new IllegalArgumentException("Observer saved schema");
            int nextCornerX = tag.getInt("ConstructorCoreX");
            int nextCornerZ = tag.getInt("ConstructorCoreZ");
            var id = ((NativeObserverCoreBlock) getBlockState().getBlock())
                    .design.id();
            int nextWidth = ObserverScale.width(id,
                    tag.getInt("ObserverWidth"));
            var design = NativeObserverDesigns.scaled(id, nextWidth);
            // The core must sit on a design corner. With width 5, each corner coordinate must be 0
            // or 4, so 2 is rejected.
            if ((nextCornerX != 0 && nextCornerX != design.width() - 1)
                    || (nextCornerZ != 0 && nextCornerZ != design.depth() - 1))
                throw new IllegalArgumentException("Observer corner");
            // A missing range falls back to 16, the same value a new core starts with.
            int nextRange = tag.contains("TransmissionRange")
                    ? tag.getInt("TransmissionRange") : 16;
            if (!validRange(nextRange))
                throw new IllegalArgumentException("Observer range");
            var nextChannels = ChannelList.of(
                    tag.getIntArray("TransmittedChannels"));
            var nextReceiving = decodeReceiving(tag, null);
            if (tag.contains("ObserverKey")
                    && !tag.hasUUID("ObserverKey"))
                throw new IllegalArgumentException(
                        "Observer identity");
            // The base data loads inside the platform guard, and the guard's requireSuccessful
            // check runs before any field of this class is assigned.
            try (var guard =
                         NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original, regs);
                guard.requireSuccessful();
            }
            key = tag.hasUUID("ObserverKey")
                    ? tag.getUUID("ObserverKey") : UUID.randomUUID();
            observerWidth = nextWidth;
            cachedDesign = null;
            cornerX = nextCornerX;
            cornerZ = nextCornerZ;
            inverted = tag.getBoolean("ObserverInverted");
            range = nextRange;
            channels = nextChannels;
            receiving = nextReceiving;
            // The original tag, minus the fields rebuilt on save, becomes retained so that unknown
            // keys survive the next save.
            retained = original;
            for (String field : List.of("id", "x", "y", "z",
                    "ObserverKey", "ConstructorCoreX", "ConstructorCoreZ",
                    "ObserverInverted", "ObserverWidth",
                    "TransmittedChannels", "TransmissionRange",
                    "RedstoneChannels")) retained.remove(field);
            NativePlatformComponents.forgetLoadedFields(retained);
            inert = false;
        } catch (RuntimeException invalid) {
            inert = true;
            retained = original;
        }
    }

    /**
     * Builds the client projection, marked ObserverPublic. Inert cores send only the two envelope
     * flags. Powered, scanning and activation are written only when true, and radar only when
     * false, which the exact key check in readPublic relies on.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        var tag = new CompoundTag();
        tag.putBoolean("ObserverPublic", true);
        tag.putBoolean("ObserverInert", inert);
        if (inert) return tag;
        if (redstoneActivation)
            tag.putBoolean("ObserverRedstone", true);
        if (powered()) tag.putBoolean("ObserverPowered", true);
        if (scanning()) tag.putBoolean("ObserverScanning", true);
        if (!radar) tag.putBoolean("ObserverRadar", false);
        tag.putUUID("ObserverKey", key);
        tag.putInt("ConstructorCoreX", cornerX);
        tag.putInt("ConstructorCoreZ", cornerZ);
        tag.putBoolean("ObserverInverted", inverted);
        tag.putIntArray("TransmittedChannels", channels.toArray());
        if (receiving != null)
            tag.putIntArray("RedstoneChannels", receiving.toArray());
        tag.putInt("TransmissionRange", range);
        if (design().width() != ObserverScale.baseWidth(design().id()))
            tag.putInt("ObserverWidth", design().width());
        return tag;
    }

    /**
     * Accepts only an exact key set: optional keys are allowed just when present, and the powered
     * and scanning flags only as true bytes, so a false one makes the sets differ and the tag is
     * rejected. The envelope and display flags are then stripped, and the rest goes through the
     * saved-data checks in loadAdditional.
     */
    private void readPublic(CompoundTag tag, HolderLookup.Provider regs) {
        try {
            redstoneActivation = tag.getBoolean("ObserverRedstone");
            if (!tag.contains("ObserverPublic", 1)
                    || tag.getByte("ObserverPublic") != 1
                    || !tag.contains("ObserverInert", 1)
                    || tag.getByte("ObserverInert") < 0
                    || tag.getByte("ObserverInert") > 1)
                throw new IllegalArgumentException(
                        "Observer public envelope");
            // An inert projection must contain nothing but the two envelope keys.
            if (tag.getBoolean("ObserverInert")) {
                if (!tag.getAllKeys().equals(Set.of(
                        "ObserverPublic", "ObserverInert")))
                    throw new IllegalArgumentException(
                            "Observer inert projection fields");
                clearPublicFailure();
                return;
            }
            var allowed = new HashSet<>(Set.of("ObserverPublic",
                    "ObserverInert", "ObserverKey", "ConstructorCoreX",
                    "ConstructorCoreZ", "ObserverInverted",
                    "TransmittedChannels", "TransmissionRange"));
            if (tag.contains("ObserverScanning", 1)
                    && tag.getBoolean("ObserverScanning"))
                allowed.add("ObserverScanning");
            if (tag.contains("ObserverRedstone"))
                allowed.add("ObserverRedstone");
            if (tag.contains("RedstoneChannels"))
                allowed.add("RedstoneChannels");
            if (tag.contains("ObserverWidth"))
                allowed.add("ObserverWidth");
            if (tag.contains("ObserverRadar"))
                allowed.add("ObserverRadar");
            if (tag.contains("ObserverPowered", 1) && tag.getBoolean("ObserverPowered")) allowed.add("ObserverPowered");
            if (!tag.getAllKeys().equals(allowed) || !tag.hasUUID("ObserverKey") || !tag.contains("ConstructorCoreX", 3) || !tag.contains("ConstructorCoreZ", 3) || !tag.contains("ObserverInverted", 1) || !tag.contains("TransmittedChannels", 11) || !tag.contains("TransmissionRange", 3))
                throw new IllegalArgumentException("Observer public fields");
            var clean = tag.copy();
            clean.remove("ObserverPublic");
            clean.remove("ObserverInert");
            clean.remove("ObserverPowered");
            clean.remove("ObserverScanning");
            visualScanning = tag.getBoolean("ObserverScanning");
            visualPower = tag.getBoolean("ObserverPowered");
            // ObserverPublic has been removed, so this call takes the saved-data path instead of
            // returning here. If that path marks the core inert, the client state is reset.
            loadAdditional(clean, regs);
            if (inert) clearPublicFailure();
        } catch (RuntimeException invalid) {
            // Any malformed sync resets the client copy to inert defaults instead of keeping
            // partial data.
            clearPublicFailure();
        }
    }

    /**
     * An absent key means enabled; a present one must be a byte holding 0 or 1.
     */
    private static boolean readRadar(CompoundTag tag) {
        if (!tag.contains("ObserverRadar")) return true;
        if (!tag.contains("ObserverRadar", 1)
                || tag.getByte("ObserverRadar") < 0
                || tag.getByte("ObserverRadar") > 1)
            throw new IllegalArgumentException("Observer radar value");
        return tag.getBoolean("ObserverRadar");
    }

    /**
     * Resets the client copy to an inert core: default footprint, no channels, range 16, and no
     * retained data.
     */
    private void clearPublicFailure() {
        visualPower = visualScanning = false;
        inert = true;
        retained = new CompoundTag();
        cornerX = cornerZ = observerWidth = 0;
        cachedDesign = null;
        inverted = false;
        channels = ChannelList.EMPTY;
        receiving = null;
        range = 16;
    }

    /**
     * Chunk-load tags and block update packets are both parsed through readPublic.
     */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider regs) {
        readPublic(tag, regs);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider regs) {
        readPublic(packet.getTag(), regs);
    }

    /**
     * The packet is built from getUpdateTag, so it carries the same public projection.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Energy adapter bound to the core and, optionally, to the part it is exposed through. It only
     * accepts energy, metered per game tick by ObserverPower.
     */
    static final class Input implements IEnergyStorage {
        private final NativeObserverEntity observer;
        private final NativeObserverPartEntity part;
        Input(NativeObserverEntity observer,
              NativeObserverPartEntity part) {
            this.observer = observer;
            this.part = part;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Accepts nothing unless the port takes power and a scan is requested, so a core that
            // is not asked to scan draws no energy.
            return canReceive() && observer.scanRequested() ? observer.power.receive(
                    observer.level.getGameTime(), maxReceive, simulate) : 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Reports the amount received this tick rather than a stored buffer.
            return canReceive() && observer.scanRequested() ? observer.power.received(
                    observer.level.getGameTime()) : 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 20;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return observer.acceptsPower(part);
        }
    }
}
