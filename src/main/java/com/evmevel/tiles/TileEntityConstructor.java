/*
 * Runs the core block of a multiblock machine whose role follows the core's design string: a
 * fuel-burning drive ("longburn_drive"), other drives, an observer dish or antenna that needs
 * energy, or a builder with an item inventory, four battery bays and side ports. assemble()
 * searches for a frame of programmable blocks around the core, records the chosen corner, width,
 * facing and inversion, and turns every cell into a part owned by this core; dismantle() restores
 * the frame. layout() turns those recorded values into a cached CoreLayout, and cell(), pivot(),
 * the ports, capabilities and rendering all derive positions from it. Redstone sampling, Forge
 * energy, item and fluid handlers, and NBT save and client sync all share that state. The changing
 * flag blocks re-entry while blocks are being replaced, and readingSynthesis mutes change
 * bookkeeping during loads.
 */
package com.evmevel.tiles;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.TokenSlotInteractions;
import com.evmevel.drives.DriveParticles;
import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellTank;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.machines.BuilderOutputBounds;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.CoreLayout;
import com.evmevel.machines.SynthesisConnections;
import com.evmevel.machines.SynthesisPresentation;
import com.evmevel.machines.SynthesisRuntime;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.navigation.ObserverPower;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.ports.EnergyEndpointPresence;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Ticks through func_73660_a, which drives the builder runtime, the fuel burn and the observer
 * status in turn; display, security and channel handling come from TileEntitySecuredDisplay.
 */
public final class TileEntityConstructor extends TileEntitySecuredDisplay implements ITickable {
    /**
     * The tank reports changes through maxwellChanged and asks maxwellCapacity for its limit, so
     * capacity follows the current structure width rather than a fixed number.
     */
    private final MaxwellTank maxwellTank = new MaxwellTank(this::maxwellChanged, this::maxwellCapacity);
    /**
     * maxwellWidth is the width picked at assembly, with 0 meaning none recorded;
     * maxwellActiveLevel is the last thrust level published to clients.
     */
    private int maxwellWidth, maxwellActiveLevel;
    /**
     * Long.MIN_VALUE means no burn tick has run yet; tickMaxwell uses it both to skip a second
     * call in the same tick and to force an immediate redstone sample on the first one.
     */
    private long maxwellTick = Long.MIN_VALUE;
    /**
     * Set when tank contents change in a normal world, then cleared by the next tickMaxwell that
     * falls on a multiple of 5 ticks, which publishes once for any number of changes.
     */
    private boolean maxwellSync;
    public boolean maxwell() {
        BlockConstructorCore block = core();
        return block != null && "longburn_drive".equals(block.design);
    }
    public int maxwellFuel() { return maxwellTank.amount(); }
    /**
     * Prefers the live layout width while this is a longburn drive, otherwise the stored
     * maxwellWidth. Any width not listed by MaxwellEngine.widths() falls back to 3, so an
     * unassembled core whose stored width is 0 sizes its tank and mass as width 3.
     */
    private int maxwellSize() {
        CoreLayout shape = maxwell() ? layout() : null;
        int width = shape != null ? shape.width : maxwellWidth;
        for (int valid : MaxwellEngine.widths()) if (valid == width) return width;
        return 3;
    }
    public int maxwellCapacity() { return MaxwellEngine.tankCapacity(maxwellSize()); }
    public FluidStack maxwellFuelContents() { return maxwellTank.contents(); }
    public double maxwellDryMass() { return MaxwellEngine.sizedDryMass(maxwellSize()); }
    /**
     * Unlike dry mass and capacity, thrust uses structureWidth(), which reads the live layout
     * rather than the fallback in maxwellSize().
     */
    public double maxwellThrustUnits() { return MaxwellEngine.thrustUnits(structureWidth()); }
    public int maxwellActiveLevel() { return maxwellActiveLevel; }
    /**
     * Returns 0 when the tank is empty or the structure is not formed. Otherwise
     * MaxwellEngine.throttle combines the redstone setting, the drive levels and inversion, the
     * stronger of the channel and physical redstone levels, and whether flight is demanding
     * thrust.
     */
    public int maxwellThrustLevel(boolean flightDemand) {
        return maxwellFuel() == 0 || !formed() ? 0 : MaxwellEngine.throttle(settings.redstone,
                drive.levels, drive.inverted, Math.max(driveChannelLevel, drivePhysicalLevel), flightDemand);
    }

    /**
     * Fuel ports sit at mid-height: the facing side uses the middle column at local depth 0, while
     * the func_176735_f and func_176746_e sides use local x 0 and width - 1 at middle depth. Every
     * other side returns null, so the back, top and bottom have no fuel port.
     */
    public BlockPos maxwellPort(EnumFacing side) {
        CoreLayout shape = layout();
        if (shape == null) return null;
        int y = MaxwellEngine.faceCenter(shape.height);
        if (side == facing()) return cell(MaxwellEngine.faceCenter(shape.width), y, 0);
        int z = MaxwellEngine.faceCenter(shape.depth);
        if (side == facing().func_176735_f()) return cell(0, y, z);
        if (side == facing().func_176746_e()) return cell(shape.width - 1, y, z);
        return null;
    }
    /**
     * Gates every tank operation. The tile must still be the live tile at its position, not
     * mid-assembly, and a formed longburn drive. The physical world, meaning the parent of a
     * VehicleWorld, must be a WorldServer whose server passes func_152345_ab. Inside a vehicle,
     * the craft must be alive, not blocked or transferring, viewing this world and active at the
     * core; elsewhere, an arm transaction lock at the core refuses.
     */
    private boolean maxwellAvailable() {
        if (field_145850_b == null || func_145837_r() || changing
                || !field_145850_b.func_175668_a(field_174879_c, false)
                || field_145850_b.func_175625_s(field_174879_c) != this
                || !maxwell() || !formed()) return false;
        World physical = field_145850_b instanceof VehicleWorld
                ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
        if (!(physical instanceof WorldServer) || !physical.func_73046_m().func_152345_ab()) return false;
        if (field_145850_b instanceof VehicleWorld) {
            EntityGroundVehicle craft = ((VehicleWorld) field_145850_b).craft;
            return craft != null && !craft.field_70128_L && !craft.ownershipBlocked && !craft.transferInProgress
                    && craft.view == field_145850_b && craft.structure.isActive(field_174879_c);
        }
        return !ArmTransactions.locked(field_145850_b, field_174879_c);
    }
    /**
     * A part may take fuel only if side is non-null, the part belongs to this core, it is not
     * under an arm lock outside vehicles, and its position is exactly the port cell maxwellPort
     * returns for that side.
     */
    boolean acceptsMaxwellFuel(TileEntityConstructorPart member, EnumFacing side) {
        return side != null && maxwellAvailable() && member.machineOwner() == this
                && (field_145850_b instanceof VehicleWorld
                || !ArmTransactions.locked(field_145850_b, member.func_174877_v()))
                && member.func_174877_v().equals(maxwellPort(side));
    }
    /**
     * The acceptance test is passed as a lambda rather than a value computed now, so the tank can
     * re-check it each time the handler is used.
     */
    IFluidHandler maxwellInlet(TileEntityConstructorPart member, EnumFacing side) {
        return maxwellTank.inlet(() -> acceptsMaxwellFuel(member, side));
    }
    /**
     * Returns false and leaves the tank untouched when the engine is unavailable; otherwise it
     * empties the tank and drops the published thrust level to 0.
     */
    public boolean purgeMaxwell() {
        if (!maxwellAvailable()) return false;
        maxwellTank.purge();
        setMaxwellActive(0);
        return true;
    }
    /**
     * Tank changes always mark the tile dirty, but in a VehicleWorld no throttled publish is
     * queued.
     */
    private void maxwellChanged() {
        func_70296_d();
        if (!(field_145850_b instanceof VehicleWorld)) maxwellSync = true;
    }
    /**
     * Publishes only on an actual change, so a steady burn sends no packet each tick.
     */
    private void setMaxwellActive(int level) {
        if (maxwellActiveLevel == level) return;
        maxwellActiveLevel = level;
        publish();
    }
    public void tickMaxwell(boolean flightDemand) {
        tickMaxwell(flightDemand, 1.0);
    }

    /**
     * Several callers may tick the engine in one world tick, and the maxwellTick guard lets only
     * the first burn. The tank burns for the computed level scaled by loadFactor before the active
     * level is set, so a burn that empties the tank publishes 0 rather than the requested level.
     */
    public void tickMaxwell(boolean flightDemand, double loadFactor) {
        if (!maxwellAvailable()) return;
        long tick = field_145850_b.func_82737_E();
        if (maxwellTick == tick) return;
        // Redstone is sampled on the first tick and then every 10 ticks, offset by the packed core
        // position so cores spread their sampling. Example: a position value of 7 at tick 13 gives
        // 20 % 10 == 0, so that tick samples. Vehicle worlds scan the shell directly instead of
        // using sampleInput.
        if (settings.redstone && (maxwellTick == Long.MIN_VALUE || (tick + field_174879_c.func_177986_g()) % 10L == 0L)) {
            if (field_145850_b instanceof VehicleWorld) drivePhysicalLevel = carriedPhysicalLevel();
            else sampleInput();
        }
        maxwellTick = tick;
        int level = maxwellThrustLevel(flightDemand);
        maxwellTank.burn(MaxwellEngine.burnMicroUnits(maxwellSize(), level, loadFactor));
        // Only normal worlds receive the func_175646_b call, once for each tick with positive
        // thrust.
        if (level > 0 && !(field_145850_b instanceof VehicleWorld)) field_145850_b.func_175646_b(field_174879_c, this);
        setMaxwellActive(maxwellFuel() > 0 ? level : 0);
        // Flushes the change flag set by maxwellChanged at most every 5 ticks.
        if (maxwellSync && tick % 5L == 0L) { maxwellSync = false; publish(); }
    }
    /**
     * Returns the strongest redstone level LoadedRedstonePower reports on any boundary cell,
     * mapping local x and z through the layout and adding y without the inversion that cell()
     * applies.
     */
    private int carriedPhysicalLevel() {
        CoreLayout shape = layout();
        int highest = 0;
        for (int y = 0; y < shape.height; y++) {
            for (int x = 0; x < shape.width; x++) {
                for (int z = 0; z < shape.depth; z++) {
                    // Only the outer shell of the structure carries redstone input.
                    if (x > 0 && x < shape.width - 1 && y > 0 && y < shape.height - 1
                            && z > 0 && z < shape.depth - 1) continue;
                    BlockPos member = field_174879_c.func_177982_a(shape.x(x, z), y, shape.z(x, z));
                    int level = LoadedRedstonePower.level(field_145850_b, member);
                    // 15 is the top redstone level, so once it is found no remaining cell can
                    // raise the result.
                    if (level == 15) return 15;
                    highest = Math.max(highest, level);
                }
            }
        }
        return highest;
    }

    /**
     * Counts energy received against the tick it arrived, so powered and received answer for the
     * current tick only.
     */
    private final ObserverPower observerPower = new ObserverPower();
    /**
     * Last computed observer state; clients render from these values and the server compares
     * against them to publish only on change.
     */
    private boolean observerPowerVisual, observerScanningVisual;
    /**
     * Key of the per-tick cache in observerConnection; the world, tick and packed position must
     * all match for connected to be reused.
     */
    private long connectionTick = Long.MIN_VALUE, connectionPosition;
    private World connectionWorld;
    private boolean connected;
    /**
     * Created lazily the first time the core's own DOWN face is queried and reused afterwards.
     */
    private IEnergyStorage observerEnergy;
    /**
     * Builds the energy face for one part, or for the core itself when member is null. Energy is
     * accepted only while canReceive holds, the screen is on and scanning has not been switched
     * off (activity 1). Extraction always yields 0, the reported maximum is 20, and the stored
     * amount is what arrived during the current tick.
     */
    IEnergyStorage createObserverInput(TileEntityConstructorPart member) {
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maximum, boolean simulate) {
                return canReceive() && screenOn() && activity != 1 ? observerPower.receive(
                        field_145850_b.func_82737_E(), maximum, simulate) : 0;
            }
            @Override
            public int extractEnergy(int maximum, boolean simulate) { return 0; }
            @Override
            public int getEnergyStored() {
                return canReceive() ? observerPower.received(field_145850_b.func_82737_E()) : 0;
            }
            @Override
            public int getMaxEnergyStored() { return 20; }
            @Override
            public boolean canExtract() { return false; }
            @Override
            public boolean canReceive() { return acceptsObserverPower(member); }
        };
    }
    /**
     * Vehicle worlds require both the core and the part to be live vehicle resources. Normal
     * worlds require a loaded server world on its own thread, this tile still registered at its
     * position, and no arm lock. In both cases, the energy must enter at observerPowerPort,
     * through a part owned by this core and not locked, or through the core itself.
     */
    boolean acceptsObserverPower(TileEntityConstructorPart member) {
        if (func_145837_r() || changing || !observer() || !formed()) return false;
        if (field_145850_b instanceof VehicleWorld) {
            if (!VehicleResources.live(this) || (member != null && !VehicleResources.live(member))) return false;
        } else if (!(field_145850_b instanceof WorldServer)
                || !field_145850_b.func_175668_a(field_174879_c, false)
                || !field_145850_b.func_73046_m().func_152345_ab()
                || field_145850_b.func_175625_s(field_174879_c) != this
                || ArmTransactions.locked(field_145850_b, field_174879_c)) return false;
        BlockPos inlet = member == null ? field_174879_c : member.func_174877_v();
        return inlet.equals(observerPowerPort()) && (member == null
                || (member.machineOwner() == this && !ArmTransactions.locked(field_145850_b, inlet)));
    }
    /**
     * Client sides report the last published visual state. On a vehicle's server side, power
     * counts only if energy arrived this tick; in a normal world, observerConnection also accepts
     * a connected source below the port.
     */
    public boolean observerPowered() {
        if (field_145850_b instanceof VehicleWorld) return NavigationVehicle.physicalWorld(
                field_145850_b).field_72995_K ? observerPowerVisual : observerPower.powered(field_145850_b.func_82737_E());
        return field_145850_b != null && (field_145850_b.field_72995_K
                ? observerPowerVisual : observerConnection());
    }
    /**
     * The lookup runs once per tick and position. A repeat call in the same tick also re-checks
     * observerPower, because energy can arrive after the cache was filled.
     */
    private boolean observerConnection() {
        long tick = field_145850_b.func_82737_E(), position = field_174879_c.func_177986_g();
        if (connectionWorld == field_145850_b && connectionTick == tick && connectionPosition == position) {
            return connected || observerPower.powered(tick);
        }
        connectionWorld = field_145850_b;
        connectionTick = tick;
        connectionPosition = position;
        return connected = findObserverConnection();
    }
    /**
     * Checks the tile at func_177977_b of the power port: a GearTileEntity counts when its power
     * input is connected, any other tile when its UP face is an energy endpoint. Without such a
     * neighbour, energy received this tick still counts.
     */
    private boolean findObserverConnection() {
        if (!formed() || !observer()) return false;
        BlockPos at = observerPowerPort().func_177977_b();
        if (field_145850_b.func_175668_a(at, false)) {
            TileEntity source = field_145850_b.func_175625_s(at);
            if (source instanceof GearTileEntity
                    ? ((GearTileEntity) source).powerInputConnected()
                    : source != null && EnergyEndpointPresence.connected(source, EnumFacing.UP))
                return true;
        }
        return observerPower.powered(field_145850_b.func_82737_E());
    }
    /**
     * Only activity 1 disables scanning, so the unset value -1 and the value 2 both leave it on.
     */
    public boolean observerScanEnabled() { return activity != 1; }
    /**
     * Ignored unless this side is authoritative and the core is an observer; stores 2 for on and 1
     * for off.
     */
    public void setObserverScanEnabled(boolean enabled) {
        if (!authoritative() || !observer()) return;
        activity = enabled ? 2 : 1;
        publish();
    }
    /**
     * Scanning on the server needs more than being connected: the screen must be on, scanning
     * enabled, and energy actually received this tick.
     */
    public boolean observerScanning() {
        return field_145850_b != null && (NavigationVehicle.physicalWorld(
                field_145850_b).field_72995_K ? observerScanningVisual
                : observerPowered() && screenOn() && activity != 1
                && observerPower.powered(field_145850_b.func_82737_E()));
    }
    /**
     * Publishes only when the powered flag, scanning flag or screen state differs from what was
     * last recorded, and returns whether it published. It also sets carriedObserverStatePresent so
     * these values are saved from then on.
     */
    public boolean sampleCarriedObserver() {
        boolean powered = observerPowered(), scanning = observerScanning();
        if (powered == observerPowerVisual && scanning == observerScanningVisual
                && screenOn() == carriedObserverScreenOn) return false;
        observerPowerVisual = powered;
        observerScanningVisual = scanning;
        carriedObserverScreenOn = screenOn();
        carriedObserverStatePresent = true;
        publish();
        return true;
    }
    private boolean carriedObserverScreenOn;
    private boolean carriedObserverStatePresent;

    /**
     * The core's own DOWN face serves observer energy when that is accepted; every other query
     * falls through to the builder ports.
     */
    private <T> T machineCapability(Capability<T> cap, BlockPos at, EnumFacing side) {
        if (cap == CapabilityEnergy.ENERGY && side == EnumFacing.DOWN
                && acceptsObserverPower(null)) {
            if (observerEnergy == null) observerEnergy = createObserverInput(null);
            return CapabilityEnergy.ENERGY.cast(observerEnergy);
        }
        return synthesisCapability(cap, at, side);
    }
    /**
     * Holds the builder inventory, energy buffer and progress. Here slot 0 is the digitize sample,
     * slot 1 the completed core and slots 2 to 5 the four battery bays.
     */
    private final SynthesisRuntime synthesisRuntime = new SynthesisRuntime(this);
    private boolean synthesisSync, synthesisInputsReady;
    /**
     * The presence flags start true so a new tile writes its builder data; a load resets each one
     * to whether its key was in the tag, so a tag that lacked a key is saved again without it.
     */
    private boolean synthesisDataPresent = true, synthesisSequencesPresent = true, synthesisActivationPresent = true;
    private int synthesisConnections;
    /**
     * builder() accepts any design BuilderRecipeCatalog lists, while synthesis() below matches
     * only "synthesis_tower".
     */
    public boolean builder() {
        return core() != null && BuilderRecipeCatalog.machine(core().design);
    }
    /**
     * Without a core, builder lookups fall back to "synthesis_tower".
     */
    public String builderMachine() { return core() == null ? "synthesis_tower" : core().design; }
    public List<String> builderRecipes() {
        return synthesisRuntime.recipes();
    }
    public String builderRecipe(int index) {
        return synthesisRuntime.recipe(index);
    }
    public int builderRecipeIndex(String id) {
        return synthesisRuntime.index(id);
    }
    public ItemStack builderResult(int index) {
        return synthesisRuntime.output(index);
    }
    public boolean builderInput(ItemStack stack) {
        return synthesisRuntime.input(stack);
    }
    public boolean synthesis() {
        BlockConstructorCore core = core();
        return core != null && core.design.equals("synthesis_tower");
    }
    public ItemStackHandler synthesisInventory() { return synthesisRuntime.inventory; }
    /**
     * Both ports sit on local layer 0 in the row at z = depth - 1: power at the x = width - 1
     * corner, items at the x = 0 corner.
     */
    public BlockPos synthesisPowerPort() { return cell(core().width - 1, 0, core().depth - 1); }
    public BlockPos synthesisItemPort() { return cell(0, 0, core().depth - 1); }
    public int selectedDesign() { return synthesisRuntime.selected(); }
    public int buildDesign() { return synthesisRuntime.building(); }
    public int selectedRecipeCost() { return synthesisRuntime.selectedCost(); }
    public float buildProgress() { return synthesisRuntime.progress(); }
    public boolean digitizing() { return synthesis() && synthesisRuntime.digitizing(); }
    public boolean setDigitizing(boolean value) { return synthesisRuntime.mode(value); }
    public ItemStack digitizeBlock() { return synthesisRuntime.scanningBlock(); }
    public boolean processing() { return synthesisRuntime.active(); }
    public boolean externalPowerConnected() { return synthesisRuntime.connected; }
    public int synthesisConnections() { return synthesisConnections; }

    /**
     * Per-bay counters that go up each time that battery slot changes; only 4 bays exist, in slots
     * 2 to 5.
     */
    private final long[] batterySequences = new long[4];
    private int synthesisActivation;
    private boolean synthesisInput;
    /**
     * Any bay outside 0 to 3 reads as sequence 0 and an empty stack rather than throwing.
     */
    public long batterySequence(int bay) {
        return bay >= 0 && bay < 4 ? batterySequences[bay] : 0;
    }
    public ItemStack batteryStack(int bay) {
        return bay >= 0 && bay < 4
                ? synthesisInventory().getStackInSlot(2 + bay) : ItemStack.field_190927_a;
    }
    public int batteryEnergy(int bay) { return ModuleBatteryData.energy(batteryStack(bay)); }
    public int batteryEnergy() {
        int total = 0;
        for (int bay = 0; bay < 4; bay++) total += batteryEnergy(bay);
        return total;
    }
    /**
     * Each bay holding a valid, non-empty battery adds a flat 10,000; for example, batteries in
     * bays 0, 1 and 3 give 30,000.
     */
    public int batteryCapacity() {
        int total = 0;
        for (int bay = 0; bay < 4; bay++)
            if (ModuleBatteryData.valid(batteryStack(bay)) && !batteryStack(bay).func_190926_b()) total += 10_000;
        return total;
    }
    public int receiveBatteryEnergy(int amount, boolean simulate) {
        return transferBatteryEnergy(amount, simulate, true);
    }
    public int extractBatteryEnergy(int amount, boolean simulate) {
        return transferBatteryEnergy(amount, simulate, false);
    }
    /**
     * Packs each bay's charge bar against 10,000 into one int, so comparing two packed values
     * shows whether any bar a player sees has changed.
     */
    private int batteryPixels() {
        int packed = 0;
        for (int bay = 0; bay < 4; bay++)
            packed = BatteryChargeBar.pack(packed, bay, batteryEnergy(bay), 10_000);
        return packed;
    }
    /**
     * Walks bays 0 to 3 and hands each the part of the request still unmet, stopping once the
     * total reaches the amount. Example: a 12,000 request where bay 0 accepts 4,000 asks bay 1 for
     * 8,000. Simulated calls take no snapshot and change nothing; real transfers mark the data
     * changed and publish at once only when the packed charge bars differ.
     */
    private int transferBatteryEnergy(int amount, boolean simulate, boolean receive) {
        int before = simulate ? 0 : batteryPixels();
        int total = 0;
        for (int bay = 0; bay < 4 && total < amount; bay++) {
            total += receive ? ModuleBatteryData.receive(batteryStack(bay), amount - total, simulate)
                    : ModuleBatteryData.extract(batteryStack(bay), amount - total, simulate);
        }
        if (total > 0 && !simulate) {
            synthesisChanged();
            if (before != batteryPixels()) publishSynthesisVisual();
        }
        return total;
    }
    private boolean readingSynthesis;
    /**
     * Publishes nothing during an NBT read, on the client, or when this is no longer the loaded
     * tile at its position. Clearing synthesisSync first drops the pending throttled publish,
     * since this one covers it.
     */
    private void publishSynthesisVisual() {
        if (readingSynthesis || field_145850_b == null || field_145850_b.field_72995_K
                || !field_145850_b.func_175668_a(field_174879_c, false)
                || field_145850_b.func_175625_s(field_174879_c) != this) return;
        synthesisSync = false;
        publish();
    }
    /**
     * Builds a bitmask of neighbouring endpoints: 1 and 2 for energy behind and below the power
     * port, and 4, 8 and 16 for inventories behind, on the func_176735_f side of and below the
     * item port. Example: a cable below the power port and a chest behind the item port give 2 | 4
     * = 6. SynthesisConnections.power decides whether the mask means external power, and a publish
     * follows only if the mask or that verdict changed.
     */
    public void refreshSynthesisConnections() {
        if (field_145850_b == null || field_145850_b.field_72995_K
                || !field_145850_b.func_175668_a(field_174879_c, false)
                || field_145850_b.func_175625_s(field_174879_c) != this || !formed() || !builder())
            return;
        int mask = 0;
        if (endpoint(synthesisPowerPort(), facing().func_176734_d(), true)) mask |= 1;
        if (endpoint(synthesisPowerPort(), EnumFacing.DOWN, true)) mask |= 2;
        if (endpoint(synthesisItemPort(), facing().func_176734_d(), false)) mask |= 4;
        if (endpoint(synthesisItemPort(), facing().func_176735_f(), false)) mask |= 8;
        if (endpoint(synthesisItemPort(), EnumFacing.DOWN, false)) mask |= 16;
        boolean connected = SynthesisConnections.power(mask);
        if (mask != synthesisConnections || connected != synthesisRuntime.connected) {
            synthesisConnections = mask;
            synthesisRuntime.connected = connected;
            publishSynthesisVisual();
        }
    }
    /**
     * Looks one step out from the port; an unloaded position or a missing or invalid tile counts
     * as no endpoint. The neighbour is queried on its face that points back at the port: energy
     * through EnergyEndpointPresence, items through the item handler capability or IInventory.
     */
    private boolean endpoint(BlockPos port, EnumFacing side, boolean energy) {
        BlockPos at = port.func_177972_a(side);
        if (!field_145850_b.func_175668_a(at, false)) return false;
        TileEntity tile = field_145850_b.func_175625_s(at);
        if (tile == null || tile.func_145837_r()) return false;
        return energy ? EnergyEndpointPresence.connected(tile, side.func_176734_d())
                : tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side.func_176734_d()) != null
                || tile instanceof IInventory;
    }
    public boolean synthesisReady() { return synthesisInputsReady; }
    public boolean working() { return synthesisRuntime.working(); }
    public boolean synthesisWorking() { return working(); }
    /**
     * Battery slots 2 to 5 bump their bay counter and publish at once so the bars update. Other
     * slots only mark data changed and wait for the throttled publish in func_73660_a.
     */
    public void synthesisSlotChanged(int slot) {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        if (readingSynthesis) return;
        if (slot >= 2 && slot < 6) {
            batterySequences[slot - 2]++;
            synthesisSequencesPresent = true;
        }
        synthesisChanged();
        if (slot >= 2 && slot < 6) publishSynthesisVisual();
    }
    public void selectDesign(int design) {
        if (authoritative() && formed() && builder()) synthesisRuntime.select(design);
    }
    /**
     * While a read is in progress the dirty and sync flags are still set, but synthesisDataPresent
     * is left as the tag decided.
     */
    public void synthesisChanged() { if (!readingSynthesis) synthesisDataPresent = true; func_70296_d(); synthesisSync = true; }
    public int synthesisActivation() { return synthesisActivation; }
    /**
     * Nothing runs until refreshInputs has marked inputs ready. Mode 0 then always runs, mode 1
     * needs the redstone input on, and mode 2 needs it off.
     */
    public boolean synthesisEnabled() {
        return synthesisInputsReady && (synthesisActivation == 0
                || (synthesisActivation == 1 && synthesisInput)
                || (synthesisActivation == 2 && !synthesisInput));
    }
    /**
     * Rejects modes outside 0 to 2 and null channels. The mode is stored before the channels and
     * refreshInputs, so the recomputed input is judged by the new mode.
     */
    public void configureSynthesisRedstone(int mode, ChannelList channels) {
        if (!authoritative() || !builder() || mode < 0 || mode > 2 || channels == null) return;
        synthesisActivationPresent = true;
        synthesisActivation = mode;
        setRedstoneChannels(channels);
        refreshInputs();
        publish();
    }
    /**
     * Casts the player's look ray, scaled by reach, onto the rack face. A divisor at or above
     * -1e-8 means the ray runs parallel to the face or away from its front, so the click is
     * refused. time is the fraction of the reach at which the ray meets the plane; for example,
     * reach 5 and a face 2 blocks ahead give 0.4, and anything outside 0 to 1 is refused. The hit
     * point relative to the face centre gives the bay. An empty bay takes one copy of a valid held
     * battery; an empty hand pulls the installed one out.
     */
    public boolean synthesisModuleInteraction(EntityPlayer player, EnumHand hand) {
        if (!builder() || !formed() || !authoritative() || !func_70300_a(player)
                || !ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c)) return false;
        SynthesisPresentation.Spec presentation = SynthesisPresentation.forMachine(builderMachine());
        Vec3d local = new Vec3d(presentation.rackX + 0.5, presentation.rackY + 0.5,
                presentation.rackFront());
        MachineMountSurface mount = new MachineMountSurface(
                MachineMountSurface.rotate(local, facing(), core().width, core().depth)
                        .func_178787_e(new Vec3d(field_174879_c.func_177973_b(pivot()))),
                facing(), 1.0, 1.0);
        Vec3d start = player.func_174824_e(1.0F);
        Vec3d delta = player.func_70676_i(1.0F).func_186678_a(
                player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
        double divisor = delta.func_72430_b(mount.normal);
        if (divisor >= -0.00000001) return false;
        double time = mount.center.func_178788_d(start).func_72430_b(mount.normal) / divisor;
        if (time < 0.0 || time > 1.0) return false;
        Vec3d point = start.func_178787_e(delta.func_186678_a(time)).func_178788_d(mount.center);
        int bay = presentation.bayAt(local.field_72450_a - point.func_72430_b(mount.u),
                local.field_72448_b + point.field_72448_b);
        if (bay < 0) return false;
        int slot = 2 + bay;
        ItemStack held = player.func_184586_b(hand);
        ItemStack installed = synthesisInventory().getStackInSlot(slot);
        if (installed.func_190926_b() && ModuleBatteryData.valid(held)) {
            ItemStack one = held.func_77946_l();
            one.func_190920_e(1);
            synthesisInventory().setStackInSlot(slot, one);
            // The held stack shrinks only when field_71075_bZ.field_75098_d is false.
            if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
            return true;
        }
        if (held.func_190926_b() && !installed.func_190926_b()) {
            player.func_184611_a(hand, synthesisInventory().extractItem(slot, 1, false));
            return true;
        }
        return false;
    }
    /**
     * Slot 1 holds the finished core, so this is false while nothing is waiting to be collected.
     */
    public boolean completedCoreHit(EntityPlayer player) {
        return !synthesisInventory().getStackInSlot(1).func_190926_b() && enclosureHit(player);
    }
    /**
     * Rotates the design's output box into world space relative to the pivot. x and z are
     * re-sorted because rotation can swap their order, while y is taken as given from the two
     * corners. The hit must also lie within reach, compared as squared distances.
     */
    public boolean enclosureHit(EntityPlayer player) {
        if (!builder()) return false;
        BuilderOutputBounds box = BuilderOutputBounds.forMachine(builderMachine());
        Vec3d origin = new Vec3d(field_174879_c.func_177973_b(pivot()));
        Vec3d a = MachineMountSurface.rotate(new Vec3d(box.minX, box.minY, box.minZ),
                facing(), core().width, core().depth).func_178787_e(origin);
        Vec3d b = MachineMountSurface.rotate(new Vec3d(box.maxX, box.maxY, box.maxZ),
                facing(), core().width, core().depth).func_178787_e(origin);
        AxisAlignedBB bounds = new AxisAlignedBB(Math.min(a.field_72450_a, b.field_72450_a),
                a.field_72448_b, Math.min(a.field_72449_c, b.field_72449_c),
                Math.max(a.field_72450_a, b.field_72450_a), b.field_72448_b,
                Math.max(a.field_72449_c, b.field_72449_c));
        Vec3d eye = player.func_174824_e(1.0F);
        double reach = player.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e();
        RayTraceResult hit = bounds.func_72327_a(eye,
                eye.func_178787_e(player.func_70676_i(1.0F).func_186678_a(reach)));
        return hit != null && eye.func_72436_e(hit.field_72307_f) <= reach * reach;
    }
    /**
     * Every listed check must pass, including an empty sample slot and a look ray that meets the
     * enclosure. A copy of the held stack is offered to slot 0, and only the amount accepted is
     * taken from the player, except when field_71075_bZ.field_75098_d is set.
     */
    public boolean placeDigitizeSample(EntityPlayer player, EnumHand hand) {
        if (!digitizing() || processing() || !authoritative() || !func_70300_a(player)
                || ArmTransactions.locked(field_145850_b, field_174879_c)
                || !ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c)
                || !enclosureHit(player) || !synthesisInventory().getStackInSlot(0).func_190926_b())
            return false;
        ItemStack held = player.func_184586_b(hand);
        if (!BlockRecipeData.eligible(held)) return false;
        ItemStack remainder = synthesisInventory().insertItem(0, held.func_77946_l(), false);
        int taken = held.func_190916_E() - remainder.func_190916_E();
        if (taken <= 0) return false;
        if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(taken);
        publish();
        return true;
    }
    /**
     * Extracts one item from slot 1; if the player's inventory cannot take it, it is dropped at
     * the player instead.
     */
    public boolean takeCompletedCore(EntityPlayer player, EnumHand hand) {
        if (!authoritative() || !func_70300_a(player)
                || ArmTransactions.locked(field_145850_b, field_174879_c)
                || !ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c)
                || !completedCoreHit(player)) return false;
        ItemStack stack = synthesisInventory().extractItem(1, 1, false);
        if (stack.func_190926_b()) return false;
        // func_70441_a returning false means the stack was not absorbed, so func_71019_a drops it
        // at the player.
        if (!player.field_71071_by.func_70441_a(stack)) player.func_71019_a(stack, false);
        publish();
        return true;
    }
    /**
     * Returns null on the client, while unformed or locked, for non-builders and for a null side.
     * Energy is served at the power port from behind or below. The item port gives port(true) from
     * behind and port(false) from the func_176735_f side or below.
     */
    public <T> T synthesisCapability(Capability<T> capability, BlockPos at, EnumFacing side) {
        if (!formed() || !builder() || side == null || field_145850_b.field_72995_K
                || ArmTransactions.locked(field_145850_b, field_174879_c)) return null;
        if (capability == CapabilityEnergy.ENERGY && at.equals(synthesisPowerPort())
                && (side == facing().func_176734_d() || side == EnumFacing.DOWN))
            return CapabilityEnergy.ENERGY.cast(synthesisRuntime.energy);
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && at.equals(synthesisItemPort())) {
            if (side == facing().func_176734_d())
                return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(synthesisRuntime.port(true));
            if (side == facing().func_176735_f() || side == EnumFacing.DOWN)
                return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(synthesisRuntime.port(false));
        }
        return null;
    }
    /**
     * The core answers capability queries for its own position first and defers to the superclass
     * only when the machine has nothing to offer.
     */
    @Override public boolean hasCapability(Capability<?> cap, EnumFacing side) {
        return machineCapability(cap, field_174879_c, side) != null || super.hasCapability(cap, side);
    }
    @SuppressWarnings("unchecked") @Override public <T> T getCapability(Capability<T> cap, EnumFacing side) {
        T result = machineCapability(cap, field_174879_c, side);
        return result != null ? result : super.getCapability(cap, side);
    }
    /**
     * Removal pairs with the deferred NavigationSources.register in onLoad, so a removed or
     * unloaded core is no longer listed as a source.
     */
    @Override public void func_145843_s() {
        NavigationSources.remove(this);
        super.func_145843_s();
    }
    @Override public void onChunkUnload() {
        NavigationSources.remove(this);
        super.onChunkUnload();
    }
    @Override public boolean chip() { return true; }
    @Override protected boolean displayBlock(Block block) { return block instanceof BlockConstructorCore; }
    /**
     * Token items are accepted only when the core's specification has a chip slot, on top of the
     * superclass checks.
     */
    @Override public boolean accepts(ItemStack stack) {
        BlockConstructorCore core = core();
        return core != null && core.specification().hasChip() && super.accepts(stack);
    }
    @Override public boolean func_94041_b(int slot, ItemStack stack) {
        return formed() && super.func_94041_b(slot, stack);
    }

    /**
     * One texture choice per design surface; surfaceChoice reports -2 for surfaces past the end of
     * the array.
     */
    private int[] surfaceTextures = new int[0];
    @Override public boolean nativeArtwork() { return true; }
    @Override public int surfaceCount() {
        BlockConstructorCore core = core();
        return core == null || core.specification().surfaces == null ? 0 : core.specification().surfaces.length;
    }
    @Override public String surfaceLabel(int slot) { return core().specification().surfaces[slot].label; }
    @Override public int surfaceChoice(int slot) {
        return slot < surfaceTextures.length ? surfaceTextures[slot] : -2;
    }

    /**
     * -2 is always allowed, -5 is always refused, and every other value defers to
     * NavigationScreenSettings.validTexture.
     */
    public static boolean validSurface(int choice) {
        return choice == -2
                || (choice != -5
                && NavigationScreenSettings.validTexture(choice));
    }

    /**
     * The array must match the design's surface count and hold at most 3 entries, and one invalid
     * choice rejects the whole update with nothing changed. It is cloned, so later changes to the
     * caller's array do not reach this tile.
     */
    public void configureMachine(NavigationScreenSettings config, int[] textures,
            boolean any, int allowed, int behavior, ChannelList channels) {
        if (!authoritative() || textures.length != surfaceCount() || textures.length > 3) return;
        for (int choice : textures) if (!validSurface(choice)) return;
        surfaceTextures = textures.clone();
        configureDisplay(config, any, allowed, behavior, channels);
        publish();
    }

    /**
     * drive is the stored drive configuration and driveLevel the last activation level, defaulting
     * to 15. drivePhysicalInputs keeps each powered member's level, so sampleInput can update one
     * position and take the maximum again without a full scan.
     */
    private DriveSettings drive = DriveSettings.DEFAULT;
    private int driveChannelLevel, drivePhysicalLevel;
    private int driveLevel = 15;
    private boolean driveConfigPresent;
    private final Map<BlockPos, Integer> drivePhysicalInputs = new HashMap<>();
    /**
     * True during assemble and dismantle; assemble, dismantle, sampleInput and the power checks
     * all refuse while it is set, so block updates fired by the rebuild cannot reach them.
     */
    private boolean changing;
    /**
     * Set only for the length of dismantle(IBlockState), so coreState can still see the core while
     * its block is being replaced.
     */
    private IBlockState removedState;
    /**
     * coreX and coreZ are the frame corner chosen at assembly, kept within 0 to 15 on load;
     * observerWidth is the observer's chosen width, or 0.
     */
    private int coreX, coreZ, observerWidth;
    private boolean observerInverted;
    /**
     * Copy of the loaded tag, kept while a stored ObserverWidth has not yet been checked against
     * the core design; until then the tile saves this copy unchanged.
     */
    private NBTTagCompound observerSnapshot;
    /**
     * renderEpoch, renderOwner and renderCell are accepted together from packets only when all
     * three are present and the owner lies within 128 blocks on each axis.
     */
    public GearTileEntity carriedArm;
    private UUID renderIdentity;
    public UUID renderEpoch;
    public BlockPos renderOwner;
    public int renderCell = -1;
    private boolean renderAppearance;
    /**
     * Three designs count as drives, but only "longburn_drive" has fuel and particles.
     */
    public boolean isDrive() {
        BlockConstructorCore block = core();
        return block != null && (block.design.equals("longburn_drive")
                || block.design.equals("meridian_core") || block.design.equals("oculus_drive"));
    }
    public boolean driveHasParticles() { return maxwell(); }
    /**
     * For drives without particles, a non-zero particle setting is replaced with 0 and stored, so
     * the normalised value is also what gets saved.
     */
    public DriveSettings driveSettings() {
        if (isDrive() && !driveHasParticles() && drive.particles != 0)
            drive = drive.withParticles(0);
        return drive;
    }
    public int driveLevel() { return driveLevel; }
    /**
     * driveSettings() runs before refreshInputs so the activation worked out next uses normalised
     * settings.
     */
    public void configureDrive(DriveSettings settings) {
        if (!authoritative() || !isDrive() || settings == null) return;
        drive = settings;
        driveSettings();
        driveConfigPresent = true;
        refreshInputs();
        publish();
    }

    /**
     * Builders record the aggregate input and return synthesisEnabled. Non-drives and the longburn
     * drive pass the aggregate straight through, since the latter throttles in tickMaxwell. Other
     * drives map the stronger of the channel and physical levels through drive.activation; an
     * aggregate signal with both levels at 0 counts as full strength 15.
     */
    @Override protected boolean inputPowered(boolean aggregate) {
        if (builder()) {
            synthesisInput = aggregate;
            return synthesisEnabled();
        }
        if (!isDrive() || maxwell()) return aggregate;
        int redstone = Math.max(driveChannelLevel, drivePhysicalLevel);
        int next = drive.activation(screenSettings().redstone,
                redstone == 0 && aggregate ? 15 : redstone);
        if (driveLevel != next) { driveLevel = next; publish(); }
        return next > 0;
    }
    /**
     * The on or off channel signal is always forwarded, but only a drive whose clamped level
     * actually changed re-runs refresh and publishes.
     */
    @Override public void setChannelLevel(int level) {
        int next = DriveSettings.clamp(level);
        boolean changed = driveChannelLevel != next;
        driveChannelLevel = next;
        setChannelSignal(next > 0);
        if (!isDrive() || !changed) return;
        refresh();
        publish();
    }

    /**
     * The longburn drive reads driveChannelLevel directly in its throttle. Whether the channels
     * are being cleared is worked out before the superclass replaces them, and the level is then
     * reset to 0 so a stale value cannot keep thrust up.
     */
    @Override
    public void setRedstoneChannels(ChannelList channels) {
        boolean clearMaxwellInput = maxwell() && channels.isEmpty()
                && !getRedstoneChannels().isEmpty();
        super.setRedstoneChannels(channels);
        if (clearMaxwellInput) setChannelLevel(0);
    }

    /**
     * On the server a formed builder advances unless arm-locked and flushes its sync flag every 5
     * ticks. A longburn drive shows particles on the client only at level 15 and burns on the
     * server with no flight demand. Finally the server republishes observer status whenever the
     * powered or scanning state changes.
     */
    @Override public void func_73660_a() {
        if (field_145850_b != null && !field_145850_b.field_72995_K && formed() && builder()) {
            if (!ArmTransactions.locked(field_145850_b, field_174879_c)) synthesisRuntime.tick();
            if (synthesisSync && field_145850_b.func_82737_E() % 5L == 0L) { synthesisSync = false; publish(); }
        }
        if (maxwell()) {
            if (field_145850_b.field_72995_K && maxwellActiveLevel == 15) DriveParticles.emit(this);
            else if (!field_145850_b.field_72995_K) tickMaxwell(false);
        }
        if (field_145850_b == null || field_145850_b.field_72995_K || !observer()) return;
        boolean powered = formed() && observerPowered();
        boolean scanning = formed() && observerScanning();
        if (powered != observerPowerVisual || scanning != observerScanningVisual) {
            observerPowerVisual = powered;
            observerScanningVisual = scanning;
            publish();
        }
    }

    /**
     * Picks the middle column by integer division, so width 5 gives 2. With inversion y is height
     * - 1, but cell() negates y, so in both cases the port is the lowest physical layer; for
     * height 4 it sits 3 below the core.
     */
    public BlockPos observerPowerPort() {
        return cell(structureWidth() / 2, inverted() ? structureHeight() - 1 : 0, structureDepth() / 2);
    }
    public boolean observer() {
        BlockConstructorCore b = core();
        return b != null && (b.design.equals("standalone_dish")
                || b.design.equals("standalone_antenna"));
    }
    /**
     * The inversion flag has effect only for observer designs.
     */
    public boolean inverted() { return observerInverted && observer(); }
    public boolean renderAppearanceReady() { return renderAppearance; }
    /**
     * Caches reused until the core block, facing, corner or width changes; the pivot cache is
     * keyed on the layout object itself.
     */
    private CoreLayout cachedLayout, cachedPivotLayout;
    private BlockConstructorCore cachedLayoutCore;
    private BlockPos cachedPivot, cachedOriginOffset;
    private boolean cachedPivotInverted;
    /**
     * Created once on first request, so every later call and the update tag return the same id.
     */
    public UUID renderIdentity() { if (renderIdentity == null) renderIdentity = UUID.randomUUID(); return renderIdentity; }
    public void renderIdentity(UUID identity) { renderIdentity = identity; }
    /**
     * Applies client render data. The ready flag counts only when stored as a byte, and the
     * identity only when present. Epoch, owner and cell are cleared first and restored only when
     * all three are present, the cell lies in 0 to 32,767 and the owner is within 128 blocks of
     * this core on every axis; otherwise they stay cleared.
     */
    private void renderPacket(NBTTagCompound tag) {
        synthesisConnections = tag.func_74762_e("SynthesisConnections");
        renderAppearance = tag.func_150297_b("CoreRenderReady", 1)
                && tag.func_74767_n("CoreRenderReady");
        if (tag.func_186855_b("CoreRenderIdentity")) renderIdentity = tag.func_186857_a("CoreRenderIdentity");
        renderEpoch = null;
        renderOwner = null;
        renderCell = -1;
        if (tag.func_186855_b("CoreRenderEpoch") && tag.func_150297_b("CoreRenderOwner", 4)
                && tag.func_150297_b("CoreRenderCell", 3)) {
            int cell = tag.func_74762_e("CoreRenderCell");
            if (cell >= 0 && cell < 32_768) {
                renderEpoch = tag.func_186857_a("CoreRenderEpoch");
                renderOwner = BlockPos.func_177969_a(tag.func_74763_f("CoreRenderOwner"));
                if (Math.abs((long) renderOwner.func_177958_n() - field_174879_c.func_177958_n()) <= 128L
                        && Math.abs((long) renderOwner.func_177956_o() - field_174879_c.func_177956_o()) <= 128L
                        && Math.abs((long) renderOwner.func_177952_p() - field_174879_c.func_177952_p()) <= 128L)
                    renderCell = cell;
                else { renderOwner = null; renderEpoch = null; }
            }
        }
        if (EvmeVel.proxy != null) EvmeVel.proxy.coreAppearanceChanged(this);
    }
    private int activity = -1;
    private String assemblyProblem = "";
    /**
     * Any state change hides the render until new data arrives, but the tile entity is kept unless
     * the block itself changes, so facing and FORMED updates keep this tile and its data.
     */
    @Override public boolean shouldRefresh(World world, BlockPos pos, IBlockState before, IBlockState after) {
        if (before != after) renderAppearance = false;
        return before.func_177230_c() != after.func_177230_c();
    }

    /**
     * During dismantle(IBlockState) the removed state is used if it is a core. Otherwise the tile
     * must be valid, its position must pass func_175667_e, and the block there must be a core; in
     * every other case it returns null.
     */
    private IBlockState coreState() {
        if (removedState != null) return removedState.func_177230_c() instanceof BlockConstructorCore ? removedState : null;
        if (field_145850_b == null || func_145837_r() || !field_145850_b.func_175667_e(field_174879_c)) return null;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        return state.func_177230_c() instanceof BlockConstructorCore ? state : null;
    }
    public BlockConstructorCore core() {
        IBlockState state = coreState();
        return state == null ? null : (BlockConstructorCore) state.func_177230_c();
    }
    /**
     * Falls back to NORTH when there is no core state, so callers always get a direction.
     */
    public EnumFacing facing() {
        IBlockState state = coreState();
        return state == null ? EnumFacing.NORTH
                : (EnumFacing) state.func_177229_b((IProperty) BlockVandorDirectional.FACING);
    }
    /**
     * With no pending snapshot the data counts as valid. A snapshot requires an ObserverWidth key
     * and an observer core, and ObserverScale.width must accept the width without throwing; only
     * then is the snapshot dropped. Until that happens layout() returns null and formed() false.
     */
    private boolean observerDataValid() {
        BlockConstructorCore b = core();
        if (observerSnapshot == null) return true;
        if (!observerSnapshot.func_150297_b("ObserverWidth", 3) || b == null || !observer()) return false;
        try {
            ObserverScale.width(b.design, observerWidth);
            observerSnapshot = null;
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
    public int structureWidth() { return layout().width; }
    public int structureHeight() { return layout().height; }
    public int structureDepth() { return layout().depth; }
    public double observerScale() {
        BlockConstructorCore b = core();
        return b != null && ObserverScale.observer(b.design)
                ? ObserverScale.linearScale(b.design, observerWidth) : 1.0;
    }
    /**
     * Needs the core state, resolved observer data and the block's FORMED property all at once.
     */
    @Override public boolean formed() {
        IBlockState state = coreState();
        return state != null && observerDataValid()
                && (Boolean) state.func_177229_b((IProperty) BlockConstructorCore.FORMED);
    }
    /**
     * Width comes from ObserverScale for observers, from maxwellWidth for a longburn drive that
     * has one, or else from the core's fixed size. Observers are as deep as they are wide, and a
     * longburn drive is as tall as it is wide, with depth from MaxwellEngine.depth. The cached
     * object is rebuilt only when the core block, facing, corner or width changes, so callers may
     * compare layouts by reference.
     */
    public CoreLayout layout() {
        IBlockState state = coreState();
        if (state == null || !observerDataValid()) return null;
        BlockConstructorCore core = (BlockConstructorCore) state.func_177230_c();
        int face = ((EnumFacing) state.func_177229_b((IProperty) BlockVandorDirectional.FACING)).func_176745_a();
        boolean observer = ObserverScale.observer(core.design);
        boolean maxwell = "longburn_drive".equals(core.design);
        int width = observer ? ObserverScale.width(core.design, observerWidth)
                : maxwell && maxwellWidth != 0 ? maxwellWidth : core.width;
        if (cachedLayout == null || cachedLayoutCore != core || cachedLayout.facing != face
                || cachedLayout.cornerX != coreX || cachedLayout.cornerZ != coreZ
                || cachedLayout.width != width) {
            int height = observer ? ObserverScale.height(core.design, width)
                    : maxwell ? width : core.height;
            int depth = observer ? width : maxwell
                    ? MaxwellEngine.depth(width) : core.depth;
            cachedLayout = new CoreLayout(width, height, depth, face, coreX, coreZ);
            cachedLayoutCore = core;
        }
        return cachedLayout;
    }
    /**
     * Observers report 0 when unpowered, 2 when scanning and 1 otherwise. Other designs use the
     * stored value, or default to 2 when the specification has state labels and 1 when it has
     * none.
     */
    public int activity() {
        if (observer()) return !observerPowered() ? 0 : observerScanning() ? 2 : 1;
        if (activity >= 0) return activity;
        BlockConstructorCore core = core();
        return core == null || core.specification().state_labels == null ? 1 : 2;
    }
    /**
     * Observers toggle between 1 and 2. Others step 0, 1, 2 and back to 0 from the current
     * effective value, so an unset -1 starts from its default.
     */
    public void cycleActivity() {
        activity = observer() ? activity == 1 ? 2 : 1 : (activity() + 1) % 3;
        func_70296_d();
        field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c),
                field_145850_b.func_180495_p(field_174879_c), 2);
    }
    /**
     * The pivot's y is the top layer only for an inverted observer. Because layout() returns its
     * cached object until something changes, comparing references here is enough to know when to
     * recompute the pivot and its negated origin offset.
     */
    public BlockPos pivot() {
        CoreLayout shape = layout();
        if (shape == null) return BlockPos.field_177992_a;
        boolean inverted = observerInverted && ObserverScale.observer(cachedLayoutCore.design);
        if (cachedPivotLayout != shape || cachedPivotInverted != inverted) {
            cachedPivotLayout = shape;
            cachedPivotInverted = inverted;
            cachedPivot = new BlockPos(shape.pivotX(), inverted ? shape.height - 1 : 0,
                    shape.pivotZ());
            cachedOriginOffset = BlockPos.field_177992_a.func_177973_b(cachedPivot);
        }
        return cachedPivot;
    }
    /**
     * pivot() returns the shared origin constant only when there is no layout, and in that case
     * the cached offset may be stale, so the constant is returned instead.
     */
    public BlockPos renderOriginOffset() {
        return pivot() == BlockPos.field_177992_a ? BlockPos.field_177992_a : cachedOriginOffset;
    }
    /**
     * Without a layout every local cell maps to the core position itself.
     */
    public BlockPos cell(int x, int y, int z) {
        CoreLayout shape = layout();
        return shape == null ? field_174879_c : field_174879_c.func_177982_a(shape.x(x, z),
                inverted() ? -y : y, shape.z(x, z));
    }
    public String assemblyProblem() { return assemblyProblem; }
    public boolean frame(int x, int y, int z) {
        CoreLayout shape = layout();
        return shape != null && shape.frame(x, y, z);
    }
    /**
     * Searches candidate widths from smallest to largest: the longburn widths, observer widths
     * from the core's base width to its maximum, or the fixed width for other designs. For each
     * width it tries an upright or, for observers, a downward orientation, four turns starting
     * from the current facing, and four corner placements, and takes the first candidate with no
     * mismatched cell. The frame's programmable blocks are saved before any block changes, so a
     * save failure leaves the world untouched.
     */
    public boolean assemble() {
        if (field_145850_b == null || field_145850_b.field_72995_K || changing
                || coreState() == null || formed() || !observerDataValid()) return false;
        Block matter = ModBlocks.PROGRAMMABLE_BLOCK;
        EnumFacing selected = null;
        int selectedX = 0, selectedZ = 0, selectedWidth = core().width, best = Integer.MAX_VALUE;
        boolean selectedInverted = false;
        EnumFacing preferred = facing();
        boolean maxwell = maxwell(), observer = observer();
        int[] widths = maxwell ? MaxwellEngine.widths() : observer
                ? IntStream.rangeClosed(core().width, ObserverScale.maximumWidth(core().design)).toArray()
                : new int[] { core().width };
        for (int width : widths) {
            if (selected != null) break;
            int height = observer ? ObserverScale.height(core().design, width)
                    : maxwell ? width : core().height;
            int depth = observer ? width : maxwell
                    ? MaxwellEngine.depth(width) : core().depth;
            for (int orientation = 0; orientation < (observer ? 2 : 1) && selected == null; orientation++) {
                for (int turn = 0; turn < 4 && selected == null; turn++) {
                    EnumFacing direction = EnumFacing.func_176731_b(
                            (preferred.func_176736_b() + turn) % 4);
                    for (int cornerX : new int[] { 0, width - 1 }) {
                        for (int cornerZ : new int[] { 0, depth - 1 }) {
                            CoreLayout candidate = new CoreLayout(width, height, depth,
                                    direction.func_176745_a(), cornerX, cornerZ);
                            boolean corners = true;
                            // For resizable shapes, the eight outer corners must already be
                            // programmable blocks before the full scan runs, which skips wrong
                            // sizes early; fixed shapes go straight to the full scan.
                            if (observer || maxwell && width != core().width) for (int cy : new int[] { 0, height - 1 })
                                for (int cx : new int[] { 0, width - 1 }) for (int cz : new int[] { 0, depth - 1 }) {
                                    BlockPos at = field_174879_c.func_177982_a(candidate.x(cx, cz),
                                            orientation == 1 ? -cy : cy, candidate.z(cx, cz));
                                    if (!at.equals(field_174879_c) && (!field_145850_b.func_175668_a(at, false)
                                            || field_145850_b.func_180495_p(at).func_177230_c() != matter))
                                        corners = false;
                                }
                            if (!corners) continue;
                            // Frame cells must hold a programmable block and interior cells must
                            // be air, and unloaded cells count as errors too. Only the first
                            // error's text is kept, because errors++ == 0 is true just once.
                            int errors = 0;
                            String first = "";
                            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                                    for (int z = 0; z < depth; z++) {
                                        BlockPos p = field_174879_c.func_177982_a(candidate.x(x, z),
                                                orientation == 1 ? -y : y, candidate.z(x, z));
                                        if (p.equals(field_174879_c)) continue;
                                        boolean loaded = field_145850_b.func_175668_a(p, false);
                                        boolean frame = candidate.frame(x, y, z);
                                        if ((!loaded || (frame ? field_145850_b.func_180495_p(p)
                                                .func_177230_c() != matter : !field_145850_b.func_175623_d(p)))
                                                && errors++ == 0) first = (loaded ? frame
                                                ? field_145850_b.func_180495_p(p).func_177230_c()
                                                instanceof BlockConstructorCore
                                                ? "Use a Programmable Block in place of the extra Core"
                                                : "Programmable Block required" : "Interior must be air"
                                                : "Chunk not loaded") + " at " + p.func_177958_n()
                                                + ", " + p.func_177956_o() + ", " + p.func_177952_p();
                                    }
                            // Strict comparison keeps the earliest candidate among those tied for
                            // fewest errors, so the reported problem names the first closest
                            // frame.
                            if (errors < best) {
                                best = errors;
                                assemblyProblem = first + " ("
                                        + errors + " mismatched cells in closest frame).";
                            }
                            if (errors == 0 && selected == null) {
                                selected = direction;
                                selectedX = cornerX;
                                selectedZ = cornerZ;
                                selectedInverted = orientation == 1;
                                selectedWidth = width;
                            }
                        }
                    }
                }
            }
        }
        // best stays at its start value only when no candidate got past the corner check, so no
        // closest frame exists to describe.
        if (best == Integer.MAX_VALUE)
            assemblyProblem = "Complete a proportional Programmable Block frame: Survey Dish N\u00d7N\u00d7N (N=3\u201316), Sentinel Array N\u00d7N\u00d72N (N=2\u20138).";
        if (selected == null) return false;
        int height = observer ? ObserverScale.height(core().design, selectedWidth)
                : maxwell ? selectedWidth : core().height;
        int depth = observer ? selectedWidth : maxwell
                ? MaxwellEngine.depth(selectedWidth) : core().depth;
        CoreLayout selectedLayout = new CoreLayout(selectedWidth, height, depth,
                selected.func_176745_a(), selectedX, selectedZ);
        // Maps each frame cell to its facing and saved NBT so the part created there can restore
        // it later; interior cells get no entry, so frames.get gives them null.
        Map<BlockPos, TileEntityConstructorPart.Frame> frames = new HashMap<>();
        try {
            for (int y = 0; y < height; y++) for (int x = 0; x < selectedWidth; x++)
                    for (int z = 0; z < depth; z++) {
                        if (!selectedLayout.frame(x, y, z)) continue;
                        BlockPos p = field_174879_c.func_177982_a(selectedLayout.x(x, z),
                                selectedInverted ? -y : y, selectedLayout.z(x, z));
                        if (p.equals(field_174879_c)) continue;
                        TileEntity original = field_145850_b.func_175625_s(p);
                        if (!(original instanceof TileEntityAnimatedScreenSelector)) {
                            assemblyProblem = "Wait for the programmable frame block at " + p + " to load.";
                            return false;
                        }
                        IBlockState state = field_145850_b.func_180495_p(p);
                        frames.put(p, new TileEntityConstructorPart.Frame((EnumFacing) state.func_177229_b(
                                BlockProgrammableBlock.FACING),
                                original.func_189515_b(new NBTTagCompound())));
                    }
        } catch (RuntimeException unsupported) { assemblyProblem = "A programmable frame block could not be saved."; return false; }
        // The corner, width and inversion are stored, and the facing written, before any cell is
        // placed, because cell() and the structure sizes read them through layout(). FORMED is set
        // only after every part has its owner.
        changing = true;
        try {
            coreX = selectedX;
            coreZ = selectedZ;
            observerInverted = selectedInverted;
            observerWidth = observer ? selectedWidth : 0;
            observerSnapshot = null;
            maxwellWidth = maxwell ? selectedWidth : 0;
            field_145850_b.func_180501_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c)
                    .func_177226_a((IProperty) BlockVandorDirectional.FACING, selected), 2);
            Block part = (Block) Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel:constructor_part"));
            for (int y = 0; y < structureHeight(); y++) for (int x = 0; x < structureWidth(); x++)
                    for (int z = 0; z < structureDepth(); z++) {
                        BlockPos p = cell(x, y, z);
                        if (p.equals(field_174879_c)) continue;
                        field_145850_b.func_180501_a(p, part.func_176223_P(), 2);
                        ((TileEntityConstructorPart) field_145850_b.func_175625_s(p))
                                .owner(field_174879_c, frames.get(p));
                    }
            // The FORMED update uses flag 3 while the earlier writes used 2.
            field_145850_b.func_180501_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c)
                    .func_177226_a((IProperty) BlockConstructorCore.FORMED, true), 3);
            renderAppearance = true;
            func_70296_d();
            field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c),
                    field_145850_b.func_180495_p(field_174879_c), 3);
        } finally { changing = false; }
        // Runs after changing is cleared, since refreshInputs depends on checks that refuse while
        // it is set.
        refreshInputs();
        if (maxwell) notifyMaxwellPorts();
        return true;
    }
    /**
     * For each of the three port sides, notifies the block just outside the port, passing the
     * port's current block, so neighbours can re-check the fuel connection after assembly or
     * teardown.
     */
    private void notifyMaxwellPorts() {
        EnumFacing front = facing();
        for (EnumFacing side : new EnumFacing[] { front, front.func_176735_f(), front.func_176746_e() }) {
            BlockPos port = maxwellPort(side);
            if (port == null || !field_145850_b.func_175668_a(port, false)) continue;
            BlockPos neighbor = port.func_177972_a(side);
            if (field_145850_b.func_175668_a(neighbor, false)) field_145850_b.func_190524_a(neighbor,
                    field_145850_b.func_180495_p(port).func_177230_c(), port);
        }
    }
    /**
     * Lets the block's removal code tear down the structure even though the core block is already
     * going; removedState is cleared in finally even if teardown throws.
     */
    public void dismantle(IBlockState state) {
        removedState = state;
        try { dismantle(); } finally { removedState = null; }
    }
    /**
     * Drops the token and, for builders, the synthesis contents, then restores every loaded cell
     * whose part is owned by this core and leaves other cells alone. FORMED is cleared only when
     * the core block itself is staying.
     */
    public void dismantle() {
        if (field_145850_b == null || field_145850_b.field_72995_K
                || changing || !formed()) return;
        boolean maxwell = maxwell();
        changing = true;
        try {
            TokenSlotInteractions.drop(field_145850_b, field_174879_c);
            if (builder()) synthesisRuntime.drop();
            for (int y = 0; y < structureHeight(); y++) for (int x = 0; x < structureWidth(); x++)
                    for (int z = 0; z < structureDepth(); z++) {
                        BlockPos p = cell(x, y, z);
                        if (p.equals(field_174879_c) || !field_145850_b.func_175667_e(p)) continue;
                        TileEntity part = field_145850_b.func_175625_s(p);
                        if (part instanceof TileEntityConstructorPart && ((TileEntityConstructorPart) part)
                                .owner().equals(field_174879_c)) ((TileEntityConstructorPart) part)
                                .restoreFrame(2);
                    }
            if (maxwell) maxwellActiveLevel = 0;
            if (removedState == null) field_145850_b.func_180501_a(field_174879_c,
                    field_145850_b.func_180495_p(field_174879_c).func_177226_a(
                            (IProperty) BlockConstructorCore.FORMED, false), 3);
            func_70296_d();
            refresh();
        } finally { changing = false; }
        if (maxwell) notifyMaxwellPorts();
    }
    @Override public boolean supportsSecurity() { return false; }
    private final Set<BlockPos> poweredInputs = new HashSet<>();
    /**
     * Rescans every cell from scratch, rebuilding the set of powered members and, for drives,
     * their levels and the strongest one; an unformed core reports no power with both collections
     * empty.
     */
    @Override protected boolean physicalPower() {
        poweredInputs.clear();
        drivePhysicalInputs.clear();
        drivePhysicalLevel = 0;
        if (!formed()) return false;
        core();
        for (int y = 0; y < structureHeight(); y++) for (int x = 0; x < structureWidth(); x++)
            for (int z = 0; z < structureDepth(); z++) {
                BlockPos at = cell(x, y, z);
                if (!field_145850_b.func_175667_e(at)) continue;
                int level = LoadedRedstonePower.level(field_145850_b, at);
                if (level > 0) poweredInputs.add(at);
                if (isDrive() && level > 0) {
                    drivePhysicalInputs.put(at, level);
                    drivePhysicalLevel = Math.max(drivePhysicalLevel, level);
                }
            }
        return !poweredInputs.isEmpty();
    }

    /**
     * Updates one position only if it is the core or a part owned by it; an unformed core clears
     * its inputs instead. For drives the level is recomputed as the maximum over all remaining
     * members, so a weakened input can lower it.
     */
    public void sampleInput(BlockPos at) {
        if (!authoritative() || changing) return;
        if (!formed()) { poweredInputs.clear(); physicalInput(false); return; }
        if (!field_145850_b.func_175667_e(at)) return;
        boolean member = at.equals(field_174879_c);
        TileEntity raw = field_145850_b.func_175625_s(at);
        member |= raw instanceof TileEntityConstructorPart && ((TileEntityConstructorPart) raw)
                .owner().equals(field_174879_c);
        if (!member) return;
        int level = LoadedRedstonePower.level(field_145850_b, at);
        if (level > 0) poweredInputs.add(at.func_185334_h());
        else poweredInputs.remove(at);
        if (isDrive()) {
            if (level > 0) drivePhysicalInputs.put(at.func_185334_h(), level);
            else drivePhysicalInputs.remove(at);
            drivePhysicalLevel = 0;
            for (int input : drivePhysicalInputs.values())
                drivePhysicalLevel = Math.max(drivePhysicalLevel, input);
        }
        physicalInput(!poweredInputs.isEmpty());
        if (builder()) refreshSynthesisConnections();
        if (isDrive()) refresh();
    }

    /**
     * Builders become ready only after a full refresh on the authoritative side, and
     * synthesisEnabled stays false until then.
     */
    @Override public void refreshInputs() {
        super.refreshInputs();
        if (authoritative() && builder()) { synthesisInputsReady = true; refresh(); }
    }
    /**
     * Inputs are marked not ready before the superclass load. Registration, the input refresh and
     * the appearance notice are deferred through DeferredTileLoad rather than run in onLoad
     * itself.
     */
    @Override public void onLoad() {
        synthesisInputsReady = false;
        super.onLoad();
        DeferredTileLoad.schedule(this, () -> {
            NavigationSources.register(this);
            refreshInputs();
            if (EvmeVel.proxy != null) EvmeVel.proxy.coreAppearanceChanged(this);
        });
    }
    /**
     * Returns null until rendering is ready or when the design has no chip slot. Synthesis towers
     * use a fixed local anchor of (0.5, 1.5, 0.35); other designs read chip_anchor from the
     * specification.
     */
    public MachineMountSurface mount() {
        if (!renderReady() || !core().specification().hasChip()) return null;
        FrameMachineDesign spec = core().specification();
        Vec3d local = synthesis() ? new Vec3d(.5, 1.5, .35)
                : new Vec3d(spec.chip_anchor[0], spec.chip_anchor[1], spec.chip_anchor[2]);
        Vec3d center = MachineMountSurface.rotate(local, facing(), core().width, core().depth)
                .func_178787_e(new Vec3d(field_174879_c.func_177973_b(pivot())));
        return new MachineMountSurface(center, facing(), .375, .375);
    }

    @Override public boolean func_70300_a(EntityPlayer player) { return formed() && super.func_70300_a(player); }
    /**
     * When unformed, the box covers only the core block. Otherwise it starts at the pivot-relative
     * origin, swaps width and depth for facings on the X axis, and pads half a block on each side.
     */
    @Override public AxisAlignedBB getRenderBoundingBox() {
        if (!formed()) return new AxisAlignedBB(field_174879_c);
        BlockPos origin = field_174879_c.func_177973_b(pivot());
        boolean turn = facing().func_176740_k() == EnumFacing.Axis.X;
        return new AxisAlignedBB(origin.func_177958_n() - 0.5, origin.func_177956_o() - 0.5,
                origin.func_177952_p() - 0.5, origin.func_177958_n()
                        + (turn ? structureDepth() : structureWidth()) + 0.5,
                origin.func_177956_o() + structureHeight() + 0.5, origin.func_177952_p()
                        + (turn ? structureWidth() : structureDepth()) + 0.5);
    }
    @Override public double func_145833_n() { return 65536.0; }
    /**
     * True when there is no core, or when the design has neither a chip slot nor display surfaces.
     */
    @Override public boolean hasFastRenderer() {
        BlockConstructorCore core = core();
        return core == null || (!core.specification().hasChip() && surfaceCount() == 0);
    }

    /**
     * Each builder section is written when its presence flag is set and removed otherwise, so a
     * tag that was loaded without a key stays without it.
     */
    private void writeSynthesisData(NBTTagCompound tag) {
        if (synthesisDataPresent) synthesisRuntime.write(tag);
        else tag.func_82580_o("Synthesis");
        if (synthesisSequencesPresent) {
            NBTTagCompound sequences = new NBTTagCompound();
            for (int bay = 0; bay < 4; bay++) sequences.func_74772_a("Bay" + bay, batterySequences[bay]);
            tag.func_74782_a("SynthesisBatterySequences", sequences);
        } else tag.func_82580_o("SynthesisBatterySequences");
        if (synthesisActivationPresent) tag.func_74768_a("SynthesisActivation", synthesisActivation);
        else tag.func_82580_o("SynthesisActivation");
    }

    /**
     * While the observer width is unresolved, the untouched load snapshot is returned in place of
     * new data. Defaults are left out: ObserverWidth when it equals the base width, MaxwellWidth
     * when it is 0 or 3, and MaxwellActiveLevel when it is 0. Observers always save activity as 1
     * or 2, and drive keys are written for drives or when drive settings were loaded earlier.
     */
    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        if (observerSnapshot != null && !observerDataValid()) return observerSnapshot.func_74737_b();
        super.func_189515_b(tag);
        if (observerWidth != 0 && observerWidth != (observer() ? core().width : 0))
            tag.func_74768_a("ObserverWidth", observerWidth);
        writeSynthesisData(tag);
        if (observerInverted) tag.func_74757_a("ObserverInverted", true);
        tag.func_74768_a("ConstructorCoreX", coreX);
        tag.func_74768_a("ConstructorCoreZ", coreZ);
        tag.func_74768_a("MachineActivity", observer() ? activity == 1 ? 1 : 2 : activity());
        tag.func_74783_a("MachineSurfaceTextures", surfaceTextures);
        if (maxwellWidth != 0 && maxwellWidth != 3) tag.func_74768_a("MaxwellWidth", maxwellWidth);
        if (maxwellActiveLevel != 0) tag.func_74768_a("MaxwellActiveLevel", maxwellActiveLevel);
        else tag.func_82580_o("MaxwellActiveLevel");
        maxwellTank.write(tag);
        if (isDrive() || driveConfigPresent) {
            driveSettings().write(tag);
            tag.func_74768_a("DriveLevel", driveLevel);
        }
        return writeCarriedObserverState(tag);
    }
    /**
     * Writes the carried observer flags and screen state only after a sample or a load has marked
     * them present.
     */
    public NBTTagCompound writeCarriedObserverState(NBTTagCompound tag) {
        if (carriedObserverStatePresent) {
            tag.func_74757_a("CarriedObserverPowered", observerPowerVisual);
            tag.func_74757_a("CarriedObserverScanning", observerScanningVisual);
            writeScreenState(tag);
        }
        return tag;
    }
    /**
     * readingSynthesis stays set for the whole read, so synthesisSlotChanged returns at once and
     * synthesisChanged leaves synthesisDataPresent alone. Values are clamped: bay counters to at
     * least 0, activation to 0 to 2, and corners to 0 to 15. A stored width that
     * MaxwellEngine.depth rejects becomes 0, more than 3 textures gives none, and invalid texture
     * entries become -2. The layout cache is cleared, since the fields it depends on have changed.
     */
    @Override public void func_145839_a(NBTTagCompound tag) {
        readingSynthesis = true;
        synthesisInputsReady = false;
        renderAppearance = false;
        super.func_145839_a(tag);
        synthesisDataPresent = tag.func_74764_b("Synthesis");
        synthesisSequencesPresent = tag.func_74764_b("SynthesisBatterySequences");
        synthesisActivationPresent = tag.func_74764_b("SynthesisActivation");
        synthesisRuntime.read(tag);
        Arrays.fill(batterySequences, 0L);
        NBTTagCompound sequences = tag.func_74775_l("SynthesisBatterySequences");
        for (int bay = 0; bay < 4; bay++) batterySequences[bay] = Math.max(0, sequences.func_74763_f("Bay" + bay));
        synthesisActivation = Math.max(0, Math.min(2, tag.func_74762_e("SynthesisActivation")));
        // Drive settings count as present when the DriveParticles key exists, so they keep being
        // saved even if the design is no longer a drive.
        driveConfigPresent = tag.func_150297_b("DriveParticles", 3);
        drive = DriveSettings.read(tag);
        driveLevel = DriveSettings.clamp(tag.func_150297_b("DriveLevel", 3)
                ? tag.func_74762_e("DriveLevel") : 15);
        maxwellWidth = tag.func_74762_e("MaxwellWidth");
        if (maxwellWidth != 0) try {
            MaxwellEngine.depth(maxwellWidth);
        } catch (IllegalArgumentException invalid) { maxwellWidth = 0; }
        maxwellActiveLevel = DriveSettings.clamp(tag.func_74762_e("MaxwellActiveLevel"));
        maxwellTank.read(tag);
        readCarriedObserverState(tag);
        observerInverted = tag.func_74767_n("ObserverInverted");
        observerWidth = tag.func_74762_e("ObserverWidth");
        observerSnapshot = tag.func_74764_b("ObserverWidth") ? tag.func_74737_b() : null;
        cachedLayout = null;
        coreX = Math.max(0, Math.min(15, tag.func_74762_e("ConstructorCoreX")));
        coreZ = Math.max(0, Math.min(15, tag.func_74762_e("ConstructorCoreZ")));
        surfaceTextures = tag.func_74759_k("MachineSurfaceTextures").clone();
        if (surfaceTextures.length > 3) surfaceTextures = new int[0];
        for (int i = 0; i < surfaceTextures.length; i++)
            if (!validSurface(surfaceTextures[i])) surfaceTextures[i] = -2;
        activity = tag.func_74764_b("MachineActivity")
                ? Math.max(0, Math.min(2, tag.func_74762_e("MachineActivity"))) : -1;
        renderAppearance = true;
        readingSynthesis = false;
    }
    /**
     * Visual flags are read even when absent, which turns them off, and screen state is replaced
     * only if the tag carries it.
     */
    public void readCarriedObserverState(NBTTagCompound tag) {
        carriedObserverStatePresent = tag.func_150297_b("CarriedObserverPowered", 1);
        observerPowerVisual = tag.func_74767_n("CarriedObserverPowered");
        observerScanningVisual = tag.func_74767_n("CarriedObserverScanning");
        if (tag.func_150297_b("NavigationScreenOn", 1)) readScreenState(tag);
        carriedObserverScreenOn = screenOn();
    }
    /**
     * Starts from the full save and then removes or adds the fields clients need.
     */
    @Override public NBTTagCompound func_189517_E_() {
        NBTTagCompound tag = func_189515_b(new NBTTagCompound());
        // The staged ingredient is not sent to clients.
        tag.func_74775_l("Synthesis").func_82580_o("Ingredient");
        // Clients only receive a summary of the inserted token for rendering.
        if (!func_70301_a(0).func_190926_b())
            tag.func_74782_a("InsertedToken",
                    NavigationChip.summary(func_70301_a(0)).func_77955_b(new NBTTagCompound()));
        // Port connection mask used by the client-side rendering.
        tag.func_74768_a("SynthesisConnections", synthesisConnections);
        // Working, observer powered and observer scanning are computed live here, not taken from
        // the saved visual state.
        tag.func_74757_a("SynthesisWorking", working());
        if (observer()) {
            tag.func_74757_a("ObserverPowered", observerPowered());
            tag.func_74757_a("ObserverScanning", observerScanning());
        }
        tag.func_74757_a("CoreRenderReady", renderAppearance);
        tag.func_186854_a("CoreRenderIdentity", renderIdentity());
        if (renderEpoch != null) {
            tag.func_186854_a("CoreRenderEpoch", renderEpoch);
            tag.func_74772_a("CoreRenderOwner", renderOwner.func_177986_g());
            tag.func_74768_a("CoreRenderCell", renderCell);
        }
        return tag;
    }
    /**
     * Reads the tag as a save first, then overwrites the observer flags that read set, and finally
     * applies renderPacket so its render-ready value replaces the true that the read leaves
     * behind.
     */
    @Override public void handleUpdateTag(NBTTagCompound tag) {
        func_145839_a(tag);
        synthesisRuntime.visualWorking(tag.func_74767_n("SynthesisWorking"));
        observerPowerVisual = tag.func_74767_n("ObserverPowered");
        observerScanningVisual = tag.func_74767_n("ObserverScanning");
        renderPacket(tag);
    }
    /**
     * Carries the same tag as the update tag, sent with packet id 0.
     */
    @Override public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
    }
    /**
     * Follows the same order as handleUpdateTag, so both client paths leave the same state.
     */
    @Override public void onDataPacket(NetworkManager manager,
            SPacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
        synthesisRuntime.visualWorking(packet.func_148857_g().func_74767_n("SynthesisWorking"));
        observerPowerVisual = packet.func_148857_g().func_74767_n("ObserverPowered");
        observerScanningVisual = packet.func_148857_g().func_74767_n("ObserverScanning");
        renderPacket(packet.func_148857_g());
    }
}
