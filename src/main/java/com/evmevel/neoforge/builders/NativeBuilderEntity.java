/*
 * Runs the core block of a multiblock builder machine: a seven-slot container, redstone and
 * channel input, and production handed to NativeSynthesisRuntime; drive designs add drive
 * settings, and the LONGBURN design adds a fuel tank. On the server, state changes go through
 * changed(), which drops the cached Visual and sets dirty; tick flushes dirty state at most once
 * every five game ticks, while publishVisual sends an update at once. Clients get the getUpdateTag
 * snapshot through readPublic, which sets publicOnly and rebuilds display-only items. Server loads
 * go through loadAdditional, which validates into locals before committing; any failure makes the
 * entity inert and keeps the raw tag in retained, which saveAdditional merges back.
 * Redstone-driven outputs stay off until beforeChannelRegistration sets inputReady.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.drives.DriveControlPolicy;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.machines.CoreLayout;
import com.evmevel.machines.SynthesisConnections;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeBuilderEntity extends BlockEntity
        implements Container, NativeChannelMember {
    /**
     * Hook called at the end of each client-side readPublic parse, whether it succeeds or fails;
     * the default does nothing and any code may replace it.
     */
    public static Consumer<NativeBuilderEntity> CLIENT_UPDATES = ignored -> {};
    /**
     * Hook called from clientTick, only for formed, non-inert cores whose design has a drive.
     */
    public static Consumer<NativeBuilderEntity> CLIENT_TICKS = ignored -> {};
    /**
     * Null when the design has no drive, since both the constructor and loadAdditional set it only
     * when drive() is non-null.
     */
    private NativeDriveSettings driveSettings;
    /**
     * Strongest redstone level found by samplePower across the formation; for drive designs it is
     * the raw level, and it is reset to 0 on load.
     */
    private int drivePhysical;
    /**
     * Drive level shown by clients, taken from the snapshot or a carried Maxwell visual;
     * driveLevel returns it only while publicOnly.
     */
    private int publicDriveLevel;
    /**
     * Manual drive activity from 0 to 2; the constructor and loads replace this default with the
     * design's own value.
     */
    private int driveActivity = 2;

    private static final String MAXWELL_PUBLIC_FUEL = "MaxwellFuelAmount";
    private static final String MAXWELL_VISUAL = "MaxwellVisual";
    /**
     * Replaced wholesale on load, which is why maxwellInlet captures the instance and checks
     * identity before each use.
     */
    private NativeMaxwellTank maxwellTank = new NativeMaxwellTank();
    /**
     * Passed to layout() for every design, not only Maxwell ones, so loads restore it from the
     * saved layout width for all designs.
     */
    private int maxwellWidth = 3;
    private int publicMaxwellFuel;
    /**
     * Extra signal applied from outside, clamped by DriveControlPolicy; maxwellThrustLevel takes
     * the maximum of it, drivePhysical and channelLevel.
     */
    private int maxwellCarriedSignal;
    /**
     * Set by neighborChanged on Maxwell cores so the costly shell scan runs once in the next
     * tickMaxwell rather than on every neighbour update.
     */
    private boolean maxwellPowerDirty;
    /**
     * Slot 0 is the input, 1 the output, 3 the credential chip, and 2, 4, 5 and 6 are battery bays
     * 0 to 3 (see batterySlot).
     */
    private ItemStack[] items = emptyItems();
    /**
     * One counter per battery bay, raised on each write to that bay's slot; clients get the
     * counters so they can tell when a bay's stack changed.
     */
    private long[] batterySequences = new long[4];
    /**
     * Five-bit mask from refreshConnections: 1 and 2 are power on the back and bottom, and 4, 8
     * and 16 are items on the back, the counter-clockwise side and the bottom.
     */
    private int portConnections;
    /**
     * Random for a new entity; loads and snapshots replace it with a saved BuilderKey when one is
     * present, and otherwise keep the current value.
     */
    private UUID key = UUID.randomUUID();
    private int cornerX, cornerZ;
    /**
     * Redstone mode used by enabled(): 0 ignores signals, 1 needs a signal, and 2 needs no signal.
     */
    private int activation;
    private int channelLevel;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * physical means any sampled signal is above zero; inert blocks all actions and makes saves
     * write only the retained tag; pending marks formation in progress and blocks transactions;
     * dirty asks tick for a block update.
     */
    private boolean physical, inert, pending, dirty;
    /**
     * False from onLoad until beforeChannelRegistration runs, so driveLevel, thrust and enabled()
     * report off before the first sample of real signals.
     */
    private boolean inputReady;
    /**
     * Built lazily by visual() and cleared by changed() and snapshot reads; volatile, so a value
     * written on one thread is seen by others.
     */
    private volatile Visual cachedVisual;
    /**
     * Tag fields this class does not handle itself, merged back into every save; while inert it
     * holds the whole raw tag so the data survives unchanged.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Copy of the last client snapshot; carried Maxwell updates check its marker, and setLevel
     * restores it into retained if the entity moves to a server level.
     */
    private CompoundTag publicOriginal;
    /**
     * True while state comes from a client snapshot; several getters then answer from the public
     * fields, and available() is always false.
     */
    private boolean publicOnly;
    private ItemStack publicRecipe = ItemStack.EMPTY, publicTemplate = ItemStack.EMPTY;
    final NativeSynthesisRuntime runtime = new NativeSynthesisRuntime(this);

    public boolean maxwell() {
        return drive() == NativeDriveDesign.LONGBURN;
    }

    /**
     * Public snapshots carry only a fuel amount, so clients read publicMaxwellFuel and servers
     * read the live tank.
     */
    public int maxwellFuel() {
        return publicOnly ? publicMaxwellFuel : maxwellTank.amount();
    }

    public int maxwellCapacity() {
        return MaxwellEngine.tankCapacity(maxwellWidth);
    }

    /**
     * Applies only on clients to entities loaded from a Maxwell appearance tag, with the same
     * bounds maxwellAppearance enforces, including the rule that an empty tank cannot show a
     * throttle. An unchanged pair returns early so the cached Visual is kept.
     */
    public void updateCarriedMaxwellVisual(int fuel, int throttle) {
        if (level == null || !level.isClientSide || !publicOnly
                || publicOriginal == null || !publicOriginal.getBoolean(MAXWELL_VISUAL)
                || fuel < 0 || fuel > MaxwellEngine.maxSavedFuel()
                || throttle < 0 || throttle > 15
                || fuel == 0 && throttle != 0) {
            return;
        }
        if (publicMaxwellFuel == fuel && publicDriveLevel == throttle) {
            return;
        }
        publicMaxwellFuel = fuel;
        publicDriveLevel = throttle;
        cachedVisual = null;
    }

    public double maxwellDryMass() {
        return MaxwellEngine.sizedDryMass(maxwellWidth);
    }

    public double maxwellThrustUnits() {
        return MaxwellEngine.thrustUnits(maxwellWidth);
    }

    /**
     * Returns 0 for non-Maxwell cores, unformed structures and before input is ready; otherwise
     * the tank turns the strongest of the three signal sources into a throttle under the drive
     * settings.
     */
    public int maxwellThrustLevel(boolean flightDemand) {
        if (!maxwell() || !formed() || !inputReady) return 0;
        int signal = Math.max(maxwellCarriedSignal, Math.max(drivePhysical, channelLevel));
        return maxwellTank.throttle(driveSettings, signal, flightDemand);
    }

    public void setMaxwellCarriedSignal(int signal) {
        maxwellCarriedSignal = DriveControlPolicy.clampLevel(signal);
    }

    /**
     * Runs once per server tick for Maxwell cores instead of the synthesis runtime. A tick that
     * changes tank state goes through changed(), so clients are updated; a quiet tick while
     * burning only marks the chunk unsaved so burn progress still persists.
     */
    public void tickMaxwell(boolean flightDemand, long gameTime) {
        if (!maxwell() || !formed() || !available() || !inputReady) return;
        if (maxwellPowerDirty) {
            maxwellPowerDirty = false;
            samplePower();
        }
        if (maxwellTank.tick(maxwellThrustLevel(flightDemand), gameTime, 1.0)) {
            changed();
        } else if (maxwellTank.activeLevel() != 0) {
            level.getChunkAt(worldPosition).setUnsaved(true);
        }
    }

    /**
     * Empties the tank and publishes at once; returns false without change when the core is not a
     * formed, available Maxwell core.
     */
    boolean purgeMaxwell() {
        if (!maxwell() || !formed() || !available()) return false;
        maxwellTank.purge();
        changed();
        publishVisual();
        return true;
    }

    /**
     * Maps a horizontal side to the single port cell on that face: the front face uses the centre
     * of the width at local z 0, and the two side faces use the centre of the depth at local x 0
     * or width minus one. The back face and vertical sides have no port, so they return null.
     */
    public BlockPos maxwellPort(Direction side) {
        if (!maxwell() || side == null || !side.getAxis().isHorizontal()) return null;
        CoreLayout shape = layout();
        int y = MaxwellEngine.faceCenter(shape.height);
        int z = MaxwellEngine.faceCenter(shape.depth);
        if (side == facing()) return cell(MaxwellEngine.faceCenter(shape.width), y, 0);
        if (side == facing().getCounterClockWise()) return cell(0, y, z);
        if (side == facing().getClockWise()) return cell(shape.width - 1, y, z);
        return null;
    }

    /**
     * The handler comes back only when the part sits on the port for that side, and its supplier
     * re-checks everything on each use: the tank instance must still be the same, the part must
     * still belong to this core, and no transfer, gear or ramp hold may cover the part's position.
     * This keeps a handler from acting after a reload, a reform or a hold. changed is passed as
     * the tank's callback.
     */
    IFluidHandler maxwellInlet(NativeBuilderPartEntity part, Direction side) {
        if (!formed() || !available()
                || !part.getBlockPos().equals(maxwellPort(side))) return null;
        NativeMaxwellTank tank = maxwellTank;
        return tank.inlet(() -> maxwellTank == tank && available() && formed()
                        && part.root() == this
                        && part.getBlockPos().equals(maxwellPort(side))
                        && !NativeTransferHolds.reserved(level, part.getBlockPos())
                        && !NativeGearHolds.reserved(level, part.getBlockPos())
                        && !NativeRampHeldOwners.blocked(level, part.getBlockPos()),
                this::changed);
    }

    public NativeDriveDesign drive() { return design().drive(); }
    public int driveActivity() { return driveActivity; }

    /**
     * Steps activity 0, 1, 2 and back to 0, only for drives with manual activity, and publishes at
     * once.
     */
    boolean cycleActivity() {
        if (!available() || !formed() || drive() == null || !drive().manualActivity()) {
            return false;
        }
        driveActivity = (driveActivity + 1) % 3;
        changed();
        publishVisual();
        return true;
    }

    /**
     * A missing key falls back to the design's default; a key of the wrong type or a value outside
     * 0 to 2 throws, and the callers' catch blocks treat that as malformed data. The type check is
     * needed because getInt returns 0 for a wrong type.
     */
    private static int activity(CompoundTag tag, NativeDriveDesign drive) {
        if (!tag.contains("MachineActivity")) return drive.defaultActivity();
        int activity = tag.getInt("MachineActivity");
        if (!tag.contains("MachineActivity", Tag.TAG_INT)
                || activity < 0 || activity > 2) {
            throw new IllegalArgumentException("Drive activity");
        }
        return activity;
    }
    public NativeDriveSettings driveSettings() { return driveSettings; }
    /**
     * Only cores loaded from a Maxwell appearance tag take carried engine settings, and the
     * settings object is replaced only when the engine differs.
     */
    public void updateCarriedMaxwellEngine(NativeDriveSettings.Engine engine) {
        if (!publicOnly || publicOriginal == null
                || !publicOriginal.getBoolean(MAXWELL_VISUAL)) {
            return;
        }
        if (!driveSettings.engine().equals(engine)) {
            driveSettings = driveSettings.withEngine(engine);
        }
    }
    /**
     * Checks run in this order: no drive or not formed, then the client snapshot, then the Maxwell
     * tank's active level, then the activation policy on the stronger of the physical and channel
     * signals. Non-engine drives are on or off, so a policy result of 7 becomes 15, while an
     * engine keeps 7.
     */
    public int driveLevel() {
        if (drive() == null || !formed()) return 0;
        if (publicOnly) return publicDriveLevel;
        if (maxwell()) return inputReady ? maxwellTank.activeLevel() : 0;
        if (!inputReady) return 0;
        int signal = DriveControlPolicy.activation(
                driveSettings.redstone(), driveSettings.inverted(),
                Math.max(drivePhysical, channelLevel));
        return drive().engine() || signal <= 0 ? signal : 15;
    }

    /**
     * Rejects settings the drive design does not accept. For Maxwell cores the settings are
     * rebuilt through NativeDriveSettings.maxwell from the given redstone, inverted, levels and
     * engine values. New channels are announced before power is resampled, so the sample sees the
     * new membership.
     */
    public boolean configureDrive(NativeDriveSettings settings,
                                  ChannelList bank) {
        NativeDriveDesign drive = drive();
        if (!available() || !formed() || drive == null || settings == null
                || bank == null || !drive.accepts(settings)) return false;
        driveSettings = maxwell()
                ? NativeDriveSettings.maxwell(
                        settings.redstone(), settings.inverted(),
                        settings.levels(), settings.engine())
                : settings;
        channels = bank;
        NativeRedstoneChannels.channelsChanged(this);
        samplePower();
        changed();
        publishVisual();
        return true;
    }

    /**
     * Builds the reduced tag clients use to draw a carried Maxwell engine: marker, corner, width,
     * fuel and drive level. A raw tag that is already an appearance must hold a marker byte of 1
     * and in-range values; otherwise the values come from the saved tank. Either way an empty tank
     * with a non-zero level throws.
     */
    public static CompoundTag maxwellAppearance(
            NativeBuilderDesigns.Design design,
            Direction facing, CompoundTag raw,
            HolderLookup.Provider registries) {
        CoreLayout shape =
                NativeBuilderFormation.savedLayout(design, facing, raw);
        CompoundTag projected = new CompoundTag();
        projected.putBoolean(MAXWELL_VISUAL, true);
        projected.putInt("ConstructorCoreX", shape.cornerX);
        projected.putInt("ConstructorCoreZ", shape.cornerZ);
        NativeBuilderFormation.writeWidth(projected, shape.width);
        if (raw.contains(MAXWELL_VISUAL)) {
            if (!raw.contains(MAXWELL_VISUAL, Tag.TAG_BYTE)
                    || raw.getByte(MAXWELL_VISUAL) != 1) {
                throw new IllegalArgumentException(
                        "Invalid Maxwell appearance marker");
            }
            projected.putInt(MAXWELL_PUBLIC_FUEL, maxwellVisualInt(
                    raw, MAXWELL_PUBLIC_FUEL, MaxwellEngine.maxSavedFuel()));
            projected.putInt("DriveLevel", maxwellVisualInt(
                    raw, "DriveLevel", 15));
        } else {
            NativeMaxwellTank tank = NativeMaxwellTank.read(raw, registries);
            projected.putInt(MAXWELL_PUBLIC_FUEL, tank.amount());
            projected.putInt("DriveLevel", tank.activeLevel());
        }
        if (projected.getInt(MAXWELL_PUBLIC_FUEL) == 0
                && projected.getInt("DriveLevel") != 0) {
            throw new IllegalArgumentException(
                    "Empty Maxwell appearance cannot burn");
        }
        return projected;
    }

    /**
     * getInt returns 0 for a missing key or a wrong type, so the type is checked explicitly before
     * the range from 0 to maximum.
     */
    private static int maxwellVisualInt(CompoundTag tag, String key,
                                        int maximum) {
        int value = tag.getInt(key);
        if (!tag.contains(key, Tag.TAG_INT)
                || value < 0 || value > maximum) {
            throw new IllegalArgumentException(
                    "Invalid Maxwell appearance " + key);
        }
        return value;
    }

    /**
     * Starts inert with empty slots and keeps the tag as retained, so a server, a non-Maxwell
     * design or an unformed core just stores it. Otherwise, including when level is still null,
     * the tag must equal its own maxwellAppearance projection, which rejects any extra or altered
     * field. Only a match sets publicOnly and clears inert.
     */
    private void readMaxwellAppearance(CompoundTag tag,
                                       HolderLookup.Provider registries) {
        publicOriginal = tag.copy();
        retained = publicOriginal;
        items = emptyItems();
        cachedVisual = null;
        inputReady = false;
        inert = true;
        if (!maxwell() || !formed() || level instanceof ServerLevel) {
            return;
        }
        try {
            if (!maxwellAppearance(design(), facing(), tag, registries)
                    .equals(tag)) {
                throw new IllegalArgumentException(
                        "Unexpected Maxwell appearance fields");
            }
            maxwellWidth = NativeBuilderFormation.width(design(), tag);
            cornerX = tag.getInt("ConstructorCoreX");
            cornerZ = tag.getInt("ConstructorCoreZ");
            publicMaxwellFuel = tag.getInt(MAXWELL_PUBLIC_FUEL);
            publicDriveLevel = tag.getInt("DriveLevel");
            publicOnly = true;
            inert = false;
        } catch (IllegalArgumentException malformed) {
            publicOnly = false;
        }
    }
    /**
     * Seven slots, matching getContainerSize, all set to ItemStack.EMPTY so no slot is ever null.
     */
    private static ItemStack[] emptyItems() {
        ItemStack[] result = new ItemStack[7];
        java.util.Arrays.fill(result, ItemStack.EMPTY);
        return result;
    }
    /**
     * Only non-Maxwell exhaust drives start with the exhaust default switched on.
     */
    public NativeBuilderEntity(BlockPos pos, BlockState state) {
        super(NativeBuilderBindings.ENTITY, pos, state);
        if (drive() != null) {
            driveSettings = NativeDriveSettings.defaults(
                    drive().exhaust && !maxwell());
            driveActivity = drive().defaultActivity();
        }
    }

    public UUID key() { return key; }
    public NativeBuilderDesigns.Design design() {
        return ((NativeBuilderCoreBlock) getBlockState().getBlock()).design;
    }
    /**
     * The gantry counts as a production machine only while gear support is enabled.
     */
    public boolean production() {
        return synthesis() || press()
                || gantry() && NativeGearBindings.enabled();
    }
    public boolean press() { return design().id().equals("assembly_press"); }
    public boolean gantry() { return design().id().equals("enclosed_gantry"); }
    public boolean synthesis() { return design().id().equals("synthesis_tower"); }
    public Direction facing() {
        return getBlockState().getValue(NativeBuilderCoreBlock.FACING);
    }
    public boolean formed() {
        return getBlockState().getValue(NativeBuilderCoreBlock.FORMED);
    }
    /**
     * Each call rebuilds the layout from the design, the stored width, the facing and the corner;
     * cell, pivot and the port helpers all depend on it.
     */
    public CoreLayout layout() {
        NativeBuilderDesigns.Design d = design();
        return NativeBuilderFormation.layout(
                d, maxwellWidth, facing().get3DDataValue(), cornerX, cornerZ);
    }
    public BlockPos pivot() {
        CoreLayout l = layout();
        return new BlockPos(l.pivotX(), 0, l.pivotZ());
    }
    /**
     * Turns local structure coordinates into a world position through the layout's facing-aware x
     * and z mappings; y is added directly.
     */
    public BlockPos cell(int x, int y, int z) {
        CoreLayout l = layout();
        return worldPosition.offset(l.x(x, z), y, l.z(x, z));
    }
    /**
     * The power port is the local cell at the last width and last depth index, and the item port
     * the cell at x 0 on the same row.
     */
    public BlockPos powerPort() { return cell(design().width() - 1, 0, design().depth() - 1); }
    public BlockPos itemPort() { return cell(0, 0, design().depth() - 1); }
    /**
     * Presses also accept power at local (2, 0, 2), both for the port test and for connection
     * probing.
     */
    private BlockPos legacyPressPowerPort() { return cell(2, 0, 2); }

    boolean powerPort(BlockPos pos) {
        return powerPort().equals(pos)
                || press() && legacyPressPowerPort().equals(pos);
    }

    private boolean powerConnected(Direction side) {
        return endpoint(powerPort(), side, true)
                || press() && endpoint(legacyPressPowerPort(), side, true);
    }

    public boolean pendingFormation() { return pending; }
    /**
     * True when the core holds anything worth recovering: inert data, items, running work or
     * Maxwell fuel.
     */
    public boolean ownsRecovery() {
        return inert || !isEmpty() || processing() || maxwellFuel() != 0;
    }
    public boolean inert() { return inert; }
    /**
     * A pending formation, or any ramp, gear or transfer hold on the core's position, blocks
     * inventory and menu transactions.
     */
    public boolean transactionBlocked() {
        return pending || level != null && (
                NativeRampHeldOwners.blocked(level, worldPosition)
                        || NativeGearHolds.reserved(level, worldPosition)
                        || NativeTransferHolds.reserved(level, worldPosition));
    }
    /**
     * Precondition for nearly every change: server level, server thread, loaded chunk, still the
     * registered entity at its position, and not a snapshot, inert, removed or blocked. On clients
     * it is always false because level is not a ServerLevel.
     */
    public boolean available() {
        return !publicOnly && !inert && !isRemoved() && !transactionBlocked()
                && level instanceof ServerLevel s
                    && s.getServer().isSameThread()
                    && NativeBuilderFormation.loaded(level, worldPosition)
                    && level.getBlockEntity(worldPosition) == this;
    }
    public int mode() { return runtime.mode(); }
    public boolean digitizing() { return runtime.digitizing(); }
    /**
     * The runtime decides whether the mode is valid; only an accepted change is published.
     */
    public boolean setMode(int value) {
        if (!available() || !formed() || !runtime.mode(value)) return false;
        publishVisual();
        return true;
    }
    public boolean dynamicAvailable() {
        return publicOnly ? !publicRecipe.isEmpty() : runtime.dynamicAvailable();
    }
    public ItemStack recipeTemplate() {
        return publicOnly ? publicRecipe.copy() : runtime.dynamicTemplate();
    }
    public int pressChoices() { return runtime.pressChoices(); }
    public int choices() { return runtime.choices(); }
    /**
     * Synthesis towers have 12 output indices; other designs have one per listed product part.
     */
    private int outputIndexLimit() {
        return synthesis() ? 12
                : NativeBuilderProducts.parts(design().id()).size();
    }
    /**
     * Index 5 on a synthesis tower is the dynamic output, which is shown from the template rather
     * than a fixed product, so it is excluded here.
     */
    private boolean fixedOutput(int index) {
        return index >= 0 && index < outputIndexLimit()
                && (!synthesis()
                || index != 5);
    }
    int selectedRecipeCost() { return runtime.selectedCost(); }
    public int selectedDesign() { return runtime.selected(); }
    public int buildDesign() { return runtime.building(); }
    public float buildProgress() { return runtime.progress(); }
    public boolean processing() { return runtime.active(); }
    public boolean connected() { return runtime.connected(); }
    public int portConnections() { return portConnections; }

    /**
     * Bay 0 maps to slot 2 and bays 1 to 3 map to slots 4 to 6, skipping chip slot 3; for example,
     * bay 2 gives 3 + 2 = 5.
     */
    public static int batterySlot(int bay) {
        if (bay < 0 || bay >= 4) {
            throw new IllegalArgumentException("Battery bay");
        }
        return bay == 0 ? 2 : 3 + bay;
    }

    public ItemStack batteryStack(int bay) {
        return items[batterySlot(bay)];
    }

    /**
     * The bay must be 0 to 3; no other bounds check is made.
     */
    public long batterySequence(int bay) {
        return batterySequences[bay];
    }

    public int batteryEnergy(int bay) {
        return NativeBatteryModule.energy(batteryStack(bay));
    }

    public int batteryEnergy() {
        int total = 0;
        for (int bay = 0; bay < 4; bay++) total += batteryEnergy(bay);
        return total;
    }

    /**
     * Each valid battery module adds a fixed 10,000 units, regardless of its charge.
     */
    public int batteryCapacity() {
        int total = 0;
        for (int bay = 0; bay < 4; bay++) {
            if (NativeBatteryModule.valid(batteryStack(bay))) total += 10_000;
        }
        return total;
    }

    public int receiveBatteryEnergy(int amount, boolean simulate) {
        return transferBatteryEnergy(amount, simulate, true);
    }

    public int extractBatteryEnergy(int amount, boolean simulate) {
        return transferBatteryEnergy(amount, simulate, false);
    }

    /**
     * Packs the charge bar of each bay into one int, so a transfer can tell whether the visible
     * bars changed.
     */
    private int batteryPixels() {
        int packed = 0;
        for (int bay = 0; bay < 4; bay++) {
            packed = BatteryChargeBar.pack(
                    packed, bay, batteryEnergy(bay), 10_000);
        }
        return packed;
    }

    /**
     * Fills or drains bays in order 0 to 3, asking each only for what is still missing. For a
     * 12,000 request where bay 0 moves 3,000, bay 1 is asked for 9,000 and the loop stops once the
     * total reaches the request. Simulation skips the bar snapshot and all notifications, and a
     * real transfer publishes at once only when the packed bars differ; otherwise the periodic
     * dirty flush covers it.
     */
    private int transferBatteryEnergy(
            int amount, boolean simulate, boolean receive) {
        int before = simulate ? 0 : batteryPixels();
        int total = 0;
        for (int bay = 0; bay < 4 && total < amount; bay++) {
            total += NativeBatteryModule.transfer(
                    batteryStack(bay), amount - total, simulate, receive);
        }
        if (total > 0 && !simulate) {
            changed();
            if (before != batteryPixels()) publishVisual();
        }
        return total;
    }
    public boolean synthesisReady() { return inputReady; }
    public boolean working() { return runtime.working(); }
    public int activation() { return activation; }
    public ChannelList channels() { return channels; }
    /**
     * Mode 0 is on once input is ready, mode 1 needs a physical or channel signal, and mode 2
     * needs both to be absent; any other stored mode gives false.
     */
    public boolean enabled() {
        return inputReady && (activation == 0
                || activation == 1
                && (physical || channelLevel > 0)
                || activation == 2
                && !physical && channelLevel == 0);
    }
    /**
     * Silently ignored unless the core is available, formed and a production design.
     */
    public void selectDesign(int choice) {
        if (available() && formed() && production()) runtime.select(choice);
    }
    /**
     * Invalid modes and null banks are ignored. The change is not published at once; changed()
     * sets dirty, so the next flush in tick sends it.
     */
    public void configureRedstone(int mode, ChannelList bank) {
        if (!available() || mode < 0
                || mode > 2 || bank == null) return;
        activation = mode;
        channels = bank;
        NativeRedstoneChannels.channelsChanged(this);
        samplePower();
        changed();
    }

    /**
     * Returns the cached snapshot or builds a new one. The single battery field shows slot 2, the
     * chip shows slot 3, and the list holds all four bays in bay order; snapshots use the public
     * template instead of the runtime preview.
     */
    public Visual visual() {
        Visual existing = cachedVisual;
        if (existing != null) return existing;
        return cachedVisual = new Visual(design().id(), facing(), pivot(), formed(), processing(),
                buildProgress(), selectedDesign(), buildDesign(), connected(),
                stack(2), stack(3), List.of(stack(2), stack(4), stack(5), stack(6)),
                List.of(batterySequences[0], batterySequences[1],
                        batterySequences[2], batterySequences[3]),
                working(), portConnections,
                mode(), runtime.previewInput(),
                publicOnly ? publicTemplate.copy() : runtime.previewTemplate());
    }
    public ItemStack stack(int slot) { return getItem(slot).copy(); }

    /**
     * Called during formation: the corner is always stored, while width and tank size change only
     * for Maxwell cores, and unforming stops any burn.
     */
    void formation(int width, int x, int z, boolean form) {
        cornerX = x; cornerZ = z;
        if (!maxwell()) return;
        maxwellWidth = width;
        maxwellTank.resize(width);
        if (!form) maxwellTank.stop();
    }
    void pending(boolean value) { pending = value; }
    ItemStack owned(int slot) { return items[slot]; }
    /**
     * Writes a slot directly without the availability and placement checks of setItem; battery
     * slots still bump their bay counter and publish at once.
     */
    void own(int slot, ItemStack stack) {
        if (slot == 2 || slot >= 4) {
            batterySequences[slot == 2 ? 0 : slot - 3]++;
        }
        items[slot] = stack;
        changed();
        if (slot == 2 || slot >= 4) publishVisual();
    }
    /**
     * Clears dirty because this update already carries the state that tick would otherwise send;
     * flag 2 sends the update to clients.
     */
    private void publishVisual() {
        if (!available()) return;
        dirty = false;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * Probes each port face into the five-bit mask and lets SynthesisConnections decide whether
     * power is connected. Nothing happens when both the mask and the connected flag are unchanged,
     * so repeated samples send no updates.
     */
    public void refreshConnections() {
        if (!available() || !formed() || !production()) return;
        int mask = 0;
        if (powerConnected(facing().getOpposite())) mask |= 1;
        if (powerConnected(Direction.DOWN)) mask |= 2;
        if (endpoint(itemPort(), facing().getOpposite(), false)) mask |= 4;
        if (endpoint(itemPort(), facing().getCounterClockWise(), false)) mask |= 8;
        if (endpoint(itemPort(), Direction.DOWN, false)) mask |= 16;
        boolean connected = SynthesisConnections.power(mask);
        if (mask == portConnections
                && connected == runtime.connected()) return;
        portConnections = mask;
        runtime.connection(connected);
        changed();
        publishVisual();
    }

    /**
     * Looks on the neighbour's facing side for an energy or item capability; an unloaded neighbour
     * counts as no endpoint and is never force-loaded.
     */
    private boolean endpoint(BlockPos port, Direction side, boolean energy) {
        BlockPos at = port.relative(side);
        if (!NativeBuilderFormation.loaded(level, at)) return false;
        return energy
                ? level.getCapability(Capabilities.EnergyStorage.BLOCK, at, side.getOpposite()) != null
                : level.getCapability(Capabilities.ItemHandler.BLOCK, at, side.getOpposite()) != null;
    }

    /**
     * The runtime hears about inventory changes only while available, so client snapshots and
     * inert entities never start production work.
     */
    @Override public void setChanged() {
        if (available()) runtime.inventoryChanged();
        super.setChanged();
    }
    public void changed() {
        cachedVisual = null;
        setChanged();
        dirty = true;
    }

    /**
     * Maxwell cores defer sampling to the next tickMaxwell; other cores sample at once.
     */
    public void neighborChanged() {
        if (maxwell()) maxwellPowerDirty = true;
        else samplePower();
    }

    /**
     * Scans every loaded cell of a formed structure. Maxwell cores scan only when their settings
     * use redstone, and only the outer shell: in a 3×3×3 engine just cell (1,1,1) is skipped.
     * Non-drive designs treat any neighbour signal as 15, while drive designs keep the strongest
     * level. physical and drivePhysical change only on a real difference, and connections are
     * refreshed on every call.
     */
    public void samplePower() {
        if (!(level instanceof ServerLevel)
                || !NativeBuilderFormation.loaded(level, worldPosition)) return;
        int signal = 0;
        CoreLayout shape = layout();
        if (formed() && (!maxwell() || driveSettings.redstone())) {
            for (int x = 0; x < shape.width; x++) {
                for (int y = 0; y < shape.height; y++) {
                    for (int z = 0; z < shape.depth; z++) {
                        // Maxwell engines only sample their outer shell.
                        if (maxwell() && y != 0 && y != shape.height - 1
                                && x != 0 && x != shape.width - 1
                                && z != 0 && z != shape.depth - 1) continue;
                        BlockPos pos = worldPosition.offset(shape.x(x, z), y, shape.z(x, z));
                        if (!NativeBuilderFormation.loaded(level, pos)) continue;
                        if (drive() == null) {
                            if (level.hasNeighborSignal(pos)) signal = 15;
                        } else {
                            signal = Math.max(signal,
                                    NativeLoadedRedstonePower.level(level, pos));
                        }
                    }
                }
            }
        }
        if ((signal > 0) != physical || drive() != null && signal != drivePhysical) {
            physical = signal > 0;
            drivePhysical = signal;
            changed();
        }
        refreshConnections();
    }

    /**
     * Client-side ticker that forwards only formed, non-inert drive cores to the client hook.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  NativeBuilderEntity tile) {
        if (tile.drive() == null || tile.inert() || !tile.formed()) return;
        CLIENT_TICKS.accept(tile);
    }

    /**
     * Server ticker: Maxwell cores tick their tank, others the synthesis runtime, and dirty state
     * is flushed only when the game time is a multiple of 5.
     */
    public static void tick(Level l, BlockPos p, BlockState s, NativeBuilderEntity t) {
        if (!t.available()) return;
        if (t.maxwell()) t.tickMaxwell(false, l.getGameTime());
        else t.runtime.tick();
        if (t.dirty && l.getGameTime() % 5 == 0) {
            t.dirty = false;
            l.sendBlockUpdated(p, s, s, 2);
        }
    }

    /**
     * Inert cores drop out of channel membership even when the default rule would count them.
     */
    @Override public boolean isChannelMemberActive() {
        return !inert && NativeChannelMember.super.isChannelMemberActive();
    }
    @Override public BlockEntity channelBlockEntity() { return this; }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    /**
     * Only a real change marks the core changed, so repeated equal levels send no updates.
     */
    @Override public void setChannelLevel(int value) {
        if (channelLevel != value) {
            channelLevel = value;
            changed();
        }
    }
    /**
     * While a signal batch is running, the first sample waits until the batch's signals settle.
     * inputReady is set only after sampling, so the first level read already includes physical
     * power. Drive cores mark changed so their new level is sent.
     */
    @Override public void beforeChannelRegistration() {
        Runnable ready = () -> {
            samplePower();
            inputReady = true;
            if (drive() != null) changed();
        };
        if (NativeSignalUpdateBatch.isActive()) {
            NativeSignalUpdateBatch.afterSignals(this, ready);
        } else {
            ready.run();
        }
    }
    /**
     * inputReady is cleared before registration is queued, so outputs stay off until the channel
     * system calls beforeChannelRegistration.
     */
    @Override public void onLoad() {
        inputReady = false;
        super.onLoad();
        if (level instanceof ServerLevel) NativeRedstoneChannels.queueRegistration(this);
    }
    @Override public void setRemoved() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }
    @Override public void onChunkUnloaded() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    /**
     * Opening a menu also requires that no transaction block is active; canKeepUse alone keeps an
     * open menu valid.
     */
    public boolean canUse(Player p) { return !transactionBlocked() && canKeepUse(p); }
    /**
     * Besides the liveness and permission checks, the player must be within 8 blocks (squared
     * distance 64) of the core's centre or of a loaded part cell owned by this core, and
     * permissions are checked at that cell too.
     */
    public boolean canKeepUse(Player p) {
        if (inert || isRemoved() || level == null || p.level() != level
                || !p.isAlive() || p.isSpectator()
                || !NativeBuilderFormation.loaded(level, worldPosition)
                || level.getBlockEntity(worldPosition) != this
                || !level.mayInteract(p, worldPosition)
                || !p.mayUseItemAt(worldPosition, Direction.UP, p.getMainHandItem())) {
            return false;
        }
        if (p.distanceToSqr(worldPosition.getCenter()) <= 64.0) return true;
        if (!formed()) return false;
        CoreLayout shape = layout();
        for (int x = 0; x < shape.width; x++) {
            for (int y = 0; y < shape.height; y++) {
                for (int z = 0; z < shape.depth; z++) {
                    BlockPos at = worldPosition.offset(shape.x(x, z), y, shape.z(x, z));
                    if (p.distanceToSqr(at.getCenter()) <= 64.0
                            && NativeBuilderFormation.loaded(level, at)
                            && level.getBlockEntity(at) instanceof
                            NativeBuilderPartEntity part
                            && part.owner().equals(worldPosition)
                            && level.mayInteract(p, at)
                            && p.mayUseItemAt(at, Direction.UP,
                                p.getMainHandItem())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override public int getContainerSize() { return 7; }
    @Override public boolean isEmpty() {
        for (ItemStack i : items) if (!i.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < 7 ? items[slot] : ItemStack.EMPTY;
    }
    /**
     * Output slot 1 is locked while the runtime is exporting. The count is floored at 0, and only
     * a non-empty split bumps battery counters and marks the core changed.
     */
    @Override public ItemStack removeItem(int slot, int count) {
        if (!available() || slot < 0 || slot > 6
                || slot == 1 && runtime.exporting()) return ItemStack.EMPTY;
        ItemStack out = items[slot].split(Math.max(0, count));
        if (!out.isEmpty()) {
            if (slot == 2 || slot >= 4) {
                batterySequences[slot == 2 ? 0 : slot - 3]++;
            }
            changed();
            if (slot == 2 || slot >= 4) publishVisual();
        }
        return out;
    }
    /**
     * Unlike removeItem, this bumps the battery counter and marks the core changed even when the
     * slot was already empty.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (!available() || slot < 0 || slot > 6
                || slot == 1 && runtime.exporting()) return ItemStack.EMPTY;
        ItemStack out = items[slot];
        items[slot] = ItemStack.EMPTY;
        if (slot == 2 || slot >= 4) batterySequences[slot == 2 ? 0 : slot - 3]++;
        changed();
        if (slot == 2 || slot >= 4) publishVisual();
        return out;
    }
    /**
     * An empty stack always clears the slot. Drive designs accept only single stacks that pass
     * canPlaceItem, and a digitizing input slot accepts only a single eligible block item.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        if (!available() || slot < 0 || slot > 6) return;
        if (drive() != null && !stack.isEmpty()
                && (stack.getCount() != 1 || !canPlaceItem(slot, stack))) return;
        if (slot == 0 && digitizing() && !stack.isEmpty()
                && (stack.getCount() != 1 || !NativeBlockRecipeData.eligible(stack))) return;
        if (slot == 2 || slot >= 4) batterySequences[slot == 2 ? 0 : slot - 3]++;
        items[slot] = stack;
        changed();
        if (slot == 2 || slot >= 4) publishVisual();
    }
    @Override public boolean stillValid(Player p) { return formed() && canUse(p); }
    /**
     * Clears all seven slots without bumping battery counters or publishing at once; the dirty
     * flush sends the change.
     */
    @Override public void clearContent() {
        if (!available()) return;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        changed();
    }
    /**
     * Drive designs accept only a credential in slot 3, and only when the drive has a chip slot.
     * Other designs take an ingredient or, while digitizing, an eligible block in slot 0, battery
     * modules in slots 2 and 4 to 6, a credential in slot 3, and nothing in output slot 1.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (drive() != null) return drive().hasChip() && slot == 3
                && NativeCredentialItems.accepts(stack, true);
        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return slot == 0
                ? digitizing() ? NativeBlockRecipeData.eligible(stack)
                : NativeSynthesisRuntime.ingredient(design().id(), stack)
                : (slot == 2 || slot >= 4 && slot < 7) ? NativeBatteryModule.valid(stack)
                : slot == 3 && NativeCredentialItems.accepts(stack, true);
    }

    /**
     * Retained fields are merged first so the fields written below overwrite them. An inert entity
     * writes only its retained tag and asks the platform components to clear their inert save
     * data.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) {
        tag.merge(retained.copy());
        if (inert) {
            NativePlatformComponents.clearForInertSave(this);
            return;
        }
        super.saveAdditional(tag, r);
        tag.putUUID("BuilderKey", key);
        tag.putInt("ConstructorCoreX", cornerX);
        tag.putInt("ConstructorCoreZ", cornerZ);
        tag.putInt("Activation", activation);
        tag.putIntArray("Channels", channels.toArray());
        tag.put("Inventory", NativeBuilderData.save(items, r));
        tag.putLongArray("BatterySequences", batterySequences.clone());
        CompoundTag work = new CompoundTag();
        runtime.save(work, r);
        tag.put("Synthesis", work);
        if (drive() != null) tag.put("Drive", driveSettings.save());
        if (maxwell()) {
            NativeBuilderFormation.writeWidth(tag, maxwellWidth);
            maxwellTank.write(tag, r);
        }
        if (drive() != null && drive().manualActivity()) tag.putInt("MachineActivity", driveActivity);
    }

    /**
     * Appearance tags and public snapshots are routed away first; a server that receives a
     * snapshot goes inert and keeps it. Full loads parse and validate everything into locals, run
     * the guarded base load, then commit. Any runtime exception makes the entity inert, keeps the
     * original tag for saving, empties the slots and resets the runtime.
     */
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) {
        if (tag.contains(MAXWELL_VISUAL)) {
            readMaxwellAppearance(tag, r);
            return;
        }
        if (tag.getBoolean("BuilderPublic")) {
            if (level != null && !level.isClientSide) {
                inert = true;
                retained = tag.copy();
                items = emptyItems();
            }
            else readPublic(tag, r);
            return;
        }
        inputReady = false;
        portConnections = 0;
        cachedVisual = null;
        CompoundTag original = tag.copy();
        try {
            // These keys occur only in client snapshots or appearance tags, so their presence
            // means public data reached a full load.
            if (tag.contains("BuilderInput") || tag.contains("BuilderTemplate")
                    || tag.contains("BuilderRecipe")
                    || tag.contains(MAXWELL_PUBLIC_FUEL)) {
                throw new IllegalArgumentException(
                        "Public builder data cannot own inventories");
            }
            NativePlatformComponents.requireSupported(original, r);
            // A legacy capability compound is accepted only when it is empty.
            if (tag.contains("ForgeCaps")
                    && (!tag.contains("ForgeCaps", Tag.TAG_COMPOUND)
                    || !tag.getCompound("ForgeCaps").isEmpty())) {
                throw new IllegalArgumentException(
                        "Unsupported legacy Builder capabilities");
            }
            // Legacy conversion works on the untouched copy, and every later check reads the
            // converted tag.
            tag = NativeLegacyBuilderData.convert(
                    original, design(), formed(), r);
            // getCompound, getIntArray and getUUID return defaults on wrong types, so each present
            // field's type is checked first to make bad data fail rather than load as empty.
            if ((tag.contains("Inventory")
                    && !tag.contains("Inventory", Tag.TAG_COMPOUND))
                    || (tag.contains("Synthesis")
                    && !tag.contains("Synthesis", Tag.TAG_COMPOUND))
                    || tag.contains("Channels")
                    && !tag.contains("Channels", Tag.TAG_INT_ARRAY)
                    || tag.contains("BuilderKey") && !tag.hasUUID("BuilderKey")) {
                throw new IllegalArgumentException("Builder saved field types");
            }
            for (String k : List.of("ConstructorCoreX", "ConstructorCoreZ", "Activation")) {
                if (tag.contains(k) && !tag.contains(k, Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Builder coordinate/settings types");
                }
            }
            NativeDriveDesign drive = drive();
            if (tag.contains("Drive") && (drive == null
                    || !tag.contains("Drive", Tag.TAG_COMPOUND))) {
                throw new IllegalArgumentException("Unexpected drive state");
            }
            int parsedActivity = drive != null && drive.manualActivity()
                    ? activity(tag, drive)
                    : 2;
            NativeDriveSettings parsedDrive = drive == null ? null
                    : tag.contains("Drive")
                            ? NativeDriveSettings.read(
                            tag.getCompound("Drive"), drive.exhaust,
                            maxwell())
                            : NativeDriveSettings.defaults(
                            drive.exhaust && !maxwell());
            if (drive != null && !drive.accepts(parsedDrive)) {
                throw new IllegalArgumentException("Unsupported drive control");
            }
            // A missing array gives four zero counters. A wrong type reads as an empty array and
            // fails the length check; negative counters are also rejected.
            long[] sequences = tag.contains("BatterySequences")
                    ? tag.getLongArray("BatterySequences") : new long[4];
            if (sequences.length != 4 || tag.contains("BatterySequences")
                    && !tag.contains("BatterySequences", Tag.TAG_LONG_ARRAY)) {
                throw new IllegalArgumentException("Builder battery sequences");
            }
            for (long sequence : sequences) {
                if (sequence < 0) {
                    throw new IllegalArgumentException("Builder battery sequence");
                }
            }
            // A separate runtime is read first so the inventory parser knows whether digitizing is
            // on, while the live runtime stays untouched until commit.
            NativeSynthesisRuntime stagedWork = new NativeSynthesisRuntime(this);
            stagedWork.read(tag.getCompound("Synthesis"), r);
            ItemStack[] next = NativeBuilderData.read(
                    tag.getCompound("Inventory"), r, design().id(),
                    stagedWork.digitizing());
            // Digitizing keeps the output slot empty, and a dynamic synthesis output must be a
            // single eligible block item.
            if (stagedWork.digitizing() && !next[1].isEmpty()) {
                throw new IllegalArgumentException("Digitize output ownership");
            }
            if (synthesis() && tag.getCompound("Synthesis").getInt("Building")
                    == 5
                    && !next[1].isEmpty() && (next[1].getCount() != 1
                    || !NativeBlockRecipeData.eligible(next[1]))) {
                throw new IllegalArgumentException("Dynamic output ownership");
            }
            int x = tag.getInt("ConstructorCoreX");
            int z = tag.getInt("ConstructorCoreZ");
            int mode = tag.getInt("Activation");
            // The width comes from the saved layout for every design, matching layout()'s use of
            // maxwellWidth.
            int width = NativeBuilderFormation.savedLayout(
                    design(), facing(), tag).width;
            NativeMaxwellTank tank = maxwell()
                    ? NativeMaxwellTank.read(tag, r) : new NativeMaxwellTank();
            // Non-Maxwell designs reject tank fields outright rather than ignore them.
            if (!maxwell() && (tag.contains("MaxwellFuel")
                    || tag.contains("MaxwellActiveLevel")
                    || tag.contains("MaxwellBurnMicro")
                    || tag.contains("MaxwellBurnUnits"))) {
                throw new IllegalArgumentException("Unexpected Maxwell fuel data");
            }
            if (mode < 0
                    || mode > 2) {
                throw new IllegalArgumentException("Builder activation snapshot");
            }
            ChannelList nextChannels = ChannelList.of(
                    tag.getIntArray("Channels"));
            // The base load runs on the original tag inside a guard that throws unless the
            // platform components loaded successfully.
            try (NativePlatformComponents.LoadScope guard =
                         NativePlatformComponents.guardLoad(this)) {
                super.loadAdditional(original, r);
                guard.requireSuccessful();
            }
            // Commit phase: all values below were validated above. The inventory is set before the
            // runtime restores its view of it.
            runtime.read(tag.getCompound("Synthesis"), r);
            driveSettings = parsedDrive;
            maxwellWidth = width;
            maxwellTank = tank;
            maxwellCarriedSignal = 0;
            drivePhysical = 0;
            driveActivity = parsedActivity;
            items = next; runtime.restoreInventory(r); publicOnly = false;
            publicOriginal = null;
            publicRecipe = publicTemplate = ItemStack.EMPTY;
            batterySequences = sequences.clone();
            cornerX = x; cornerZ = z; activation = mode; channels = nextChannels;
            // A tag without a key keeps the current one.
            if (tag.hasUUID("BuilderKey")) key = tag.getUUID("BuilderKey");
            inert = false;
            // Fields written by this class are stripped, along with platform-loaded ones, so
            // retained holds only unknown fields for the next save.
            retained = tag.copy();
            for (String k : List.of(
                    "id", "x", "y", "z", "BuilderKey", "ConstructorCoreX",
                    "ConstructorCoreZ", "Activation", "Channels", "Inventory",
                    "Synthesis", "BuilderPublic", "BuilderInert",
                    "BatterySequences", "Working", "PortConnections",
                    "Drive", "MaxwellWidth",
                    "MaxwellFuel", "MaxwellActiveLevel", "MaxwellBurnMicro",
                    "MaxwellBurnUnits")) {
                retained.remove(k);
            }
            NativePlatformComponents.forgetLoadedFields(retained);
        } catch (RuntimeException bad) {
            inert = true;
            retained = original;
            java.util.Arrays.fill(items, ItemStack.EMPTY);
            runtime.read(new CompoundTag());
        }
    }

    /**
     * Client snapshot. Bay 0 charge and presence are also written as single fields beside the
     * per-bay arrays and mask, which readPublic uses as fallbacks. ChipCompany is -1 for an empty
     * chip slot.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("BuilderPublic", true);
        tag.putUUID("BuilderKey", key);
        tag.putBoolean("BuilderInert", inert);
        tag.putInt("ConstructorCoreX", cornerX);
        tag.putInt("ConstructorCoreZ", cornerZ);
        tag.putInt("Activation", activation);
        tag.putIntArray("Channels", channels.toArray());
        tag.putInt("BatteryCharge", batteryEnergy(0));
        tag.putBoolean("BatteryPresent", !items[2].isEmpty());
        int[] charges = new int[4];
        int mask = 0;
        for (int bay = 0; bay < 4; bay++) {
            charges[bay] = batteryEnergy(bay);
            if (!batteryStack(bay).isEmpty()) mask |= 1 << bay;
        }
        tag.putIntArray("BatteryCharges", charges);
        tag.putInt("BatteryMask", mask);
        tag.putLongArray("BatterySequences", batterySequences.clone());
        tag.putInt("PortConnections", portConnections);
        tag.putBoolean("Working", working());
        tag.putInt("ChipCompany", items[3].isEmpty() ? -1 : NativeCredentialItems.company(items[3]));
        int output = -1;
        if (!items[1].isEmpty()) {
            // The loop keeps the last fixed index whose product item matches the output stack, and
            // -1 means no match.
            for (int i = 0; i < outputIndexLimit(); i++) {
                if (fixedOutput(i)
                        && items[1].is(runtime.product(i).getItem())) output = i;
            }
        }
        // A dynamic synthesis output is always reported as index 5, whatever item it holds.
        if (synthesis() && runtime.building() == 5
                && !items[1].isEmpty()) {
            output = 5;
        }
        tag.putInt("Output", output);
        CompoundTag work = new CompoundTag();
        runtime.saveVisual(work);
        tag.put("Synthesis", work);
        // Only synthesis towers send preview stacks, and empty stacks are left out so readPublic
        // reads them as empty.
        if (synthesis()) {
            ItemStack input = runtime.previewInput();
            ItemStack template = runtime.previewTemplate();
            ItemStack recipe = runtime.dynamicTemplate();
            if (!input.isEmpty()) tag.put("BuilderInput", input.save(r));
            if (!template.isEmpty()) tag.put("BuilderTemplate", template.save(r));
            if (!recipe.isEmpty()) tag.put("BuilderRecipe", recipe.save(r));
        }
        if (maxwell()) {
            NativeBuilderFormation.writeWidth(tag, maxwellWidth);
            tag.putInt(MAXWELL_PUBLIC_FUEL, maxwellFuel());
        }
        if (drive() != null) {
            tag.put("Drive", driveSettings.save());
            tag.putInt("DriveLevel", driveLevel());
            if (drive() != null && drive().manualActivity()) {
                tag.putInt("MachineActivity", driveActivity);
            }
        }
        return tag;
    }

    /**
     * A missing key means empty; a present non-compound throws so the snapshot is rejected.
     */
    private ItemStack preview(CompoundTag tag, String key,
                              HolderLookup.Provider r) {
        if (!tag.contains(key)) return ItemStack.EMPTY;
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Builder preview type");
        }
        return NativeSynthesisRuntime.template(tag.getCompound(key), r);
    }

    /**
     * Servers never trust a snapshot: they go inert and keep it. Clients cap the tag at 65,536
     * bytes, clamp activation to 0 to 2, validate drive and fuel values, and rebuild display-only
     * slots from the public fields. Any failure leaves an inert entity with empty slots and no
     * previews.
     */
    private void readPublic(CompoundTag tag, HolderLookup.Provider r) {
        cachedVisual = null;
        if (level instanceof ServerLevel) {
            inert = true;
            retained = tag.copy();
            items = emptyItems();
            publicOnly = false;
            return;
        }
        publicOnly = true;
        publicOriginal = tag.copy();
        try {
            if (tag.sizeInBytes() > 65536) {
                throw new IllegalArgumentException("Builder public bound");
            }
            if (tag.hasUUID("BuilderKey")) key = tag.getUUID("BuilderKey");
            cornerX = tag.getInt("ConstructorCoreX");
            cornerZ = tag.getInt("ConstructorCoreZ");
            maxwellWidth = NativeBuilderFormation.savedLayout(
                    design(), facing(), tag).width;
            activation = Math.max(0, Math.min(2, tag.getInt("Activation")));
            channels = ChannelList.of(tag.getIntArray("Channels"));
            if (maxwell()) {
                publicMaxwellFuel = tag.getInt(MAXWELL_PUBLIC_FUEL);
                if (tag.contains(MAXWELL_PUBLIC_FUEL)
                        && (!tag.contains(MAXWELL_PUBLIC_FUEL, Tag.TAG_INT)
                        || publicMaxwellFuel < 0
                        || publicMaxwellFuel
                        > MaxwellEngine.maxSavedFuel())) {
                    throw new IllegalArgumentException(
                            "Maxwell public fuel amount");
                }
            }
            if (drive() != null) {
                driveSettings = NativeDriveSettings.read(
                        tag.getCompound("Drive"), drive().exhaust,
                        maxwell());
                if (!drive().accepts(driveSettings)) {
                    throw new IllegalArgumentException(
                            "Unsupported public drive control");
                }
                publicDriveLevel = tag.getInt("DriveLevel");
                driveActivity = drive().manualActivity()
                        ? activity(tag, drive())
                        : 2;
                if (!tag.contains("DriveLevel", Tag.TAG_INT)
                        || publicDriveLevel < 0 || publicDriveLevel > 15) {
                    throw new IllegalArgumentException("Drive visual level");
                }
            }
            publicRecipe = preview(tag, "BuilderRecipe", r);
            publicTemplate = preview(tag, "BuilderTemplate", r);
            runtime.readVisual(tag.getCompound("Synthesis"), publicTemplate);
            items = emptyItems();
            runtime.visualWorking(tag.getBoolean("Working"));
            // The mask is cut to five bits; without it, a connected runtime implies both power
            // bits, value 3.
            portConnections = tag.contains("PortConnections")
                    ? tag.getInt("PortConnections") & 31
                    : runtime.connected() ? 3 : 0;
            long[] sequences = tag.getLongArray("BatterySequences");
            batterySequences = sequences.length == 4
                    ? sequences.clone() : new long[4];
            ItemStack input = preview(tag, "BuilderInput", r);
            // An input preview is allowed only while digitizing, and an active digitize must show
            // one.
            if (!input.isEmpty() && !digitizing() || digitizing() && processing() && input.isEmpty()) {
                throw new IllegalArgumentException("Digitize public input");
            }
            items[0] = input;
            // Fixed indices become product stacks, 5 on a synthesis tower becomes the template, -1
            // means empty, and any other value rejects the snapshot.
            int output = tag.getInt("Output");
            if (fixedOutput(output)) {
                items[1] = runtime.product(output);
            } else if (output == 5
                    && synthesis() && !publicTemplate.isEmpty()) {
                items[1] = publicTemplate.copy();
            } else if (output != -1) {
                throw new IllegalArgumentException(
                        "Builder public output");
            }
            int[] charges = tag.getIntArray("BatteryCharges");
            // Without a mask, BatteryPresent marks only bay 0, and a charge array of the wrong
            // length falls back to BatteryCharge for bay 0 and 0 for the rest.
            int mask = tag.contains("BatteryMask")
                    ? tag.getInt("BatteryMask")
                    : tag.getBoolean("BatteryPresent") ? 1 : 0;
            for (int bay = 0; bay < 4; bay++) {
                if ((mask & 1 << bay) == 0) continue;
                int slot = batterySlot(bay);
                items[slot] = new ItemStack(NativeRackBindings.BATTERY);
                int energy = charges.length == 4
                        ? charges[bay]
                        : bay == 0 ? tag.getInt("BatteryCharge") : 0;
                // Each display battery is charged to the sent energy clamped to 0 to 10,000.
                NativeBatteryModule.transfer(
                        items[slot], Math.max(0, Math.min(10_000, energy)),
                        false, true);
            }
            // Only company values 0 to 6 create a display chip; -1 and anything else leave slot 3
            // empty.
            int company = tag.getInt("ChipCompany");
            if (company >= 0 && company < 7) {
                items[3] = NativeCredentialItems.dataChip(company);
            }
            inert = tag.getBoolean("BuilderInert");
        } catch (RuntimeException malformed) {
            inert = true;
            items = emptyItems();
            publicRecipe = publicTemplate = ItemStack.EMPTY;
        }
        CLIENT_UPDATES.accept(this);
    }

    /**
     * An entity that holds a client snapshot and is moved into a server level turns inert and
     * keeps that snapshot for saving, so it can never act on public data.
     */
    @Override public void setLevel(Level next) {
        super.setLevel(next);
        if (publicOnly && !next.isClientSide) {
            inert = true;
            retained = publicOriginal == null
                    ? new CompoundTag() : publicOriginal.copy();
            publicOnly = false;
            items = emptyItems();
            runtime.read(new CompoundTag());
        }
    }
    /**
     * Both the chunk-load tag and the data packet use the same validated snapshot reader.
     */
    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider r) {
        readPublic(tag, r);
    }
    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider r) {
        readPublic(packet.getTag(), r);
    }

    /**
     * The packet carries the tag from getUpdateTag.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Immutable snapshot for renderers; the shorter constructors fill in defaults for the later
     * fields.
     */
    public record Visual(String design, Direction facing, BlockPos pivot,
                         boolean formed, boolean processing, float progress,
                         int selected, int building, boolean connected,
                         ItemStack battery, ItemStack chip,
                         List<ItemStack> batteries,
                         List<Long> batterySequences,
                         boolean working, int portConnections,
                         int mode, ItemStack input,
                         ItemStack template) {
        /**
         * Defaults to mode 0 with empty input and template previews.
         */
        public Visual(String design, Direction facing, BlockPos pivot,
                      boolean formed, boolean processing, float progress,
                      int selected, int building, boolean connected,
                      ItemStack battery, ItemStack chip,
                      List<ItemStack> batteries,
                      List<Long> batterySequences, boolean working,
                      int portConnections) {
            this(design, facing, pivot, formed, processing, progress,
                    selected, building, connected, battery, chip, batteries,
                    batterySequences, working, portConnections, 0,
                    ItemStack.EMPTY, ItemStack.EMPTY);
        }

        /**
         * Derives port connections from the connected flag, 3 meaning both power bits, the same
         * fallback readPublic uses.
         */
        public Visual(String design, Direction facing, BlockPos pivot,
                      boolean formed, boolean processing, float progress,
                      int selected, int building, boolean connected,
                      ItemStack battery, ItemStack chip,
                      List<ItemStack> batteries,
                      List<Long> batterySequences,
                      boolean working) {
            this(design, facing, pivot, formed, processing, progress,
                    selected, building, connected, battery, chip, batteries,
                    batterySequences, working, connected ? 3 : 0);
        }

        /**
         * Places the single battery in bay 0 with empty other bays and zero counters, and treats
         * processing as working.
         */
        public Visual(String design, Direction facing, BlockPos pivot,
                      boolean formed, boolean processing, float progress,
                      int selected, int building, boolean connected,
                      ItemStack battery, ItemStack chip) {
            this(design, facing, pivot, formed, processing, progress, selected,
                    building, connected, battery, chip,
                    List.of(battery, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY),
                    List.of(0L, 0L, 0L, 0L), processing);
        }
    }
}
