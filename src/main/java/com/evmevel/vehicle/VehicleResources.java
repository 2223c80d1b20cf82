/*
 * Moves power, fluid and items between block entities carried inside a vehicle's own world once
 * per server tick, and lets transfer-network blocks act as relaying energy and fluid handlers.
 * When the vehicle's view or its tile revision changes, tick rebuilds an index: direct routes
 * between device faces and the storage next to them, plus channels found by flood-filling
 * connected lanes. Each tick then updates observer signals, updates ports, spreads bounded work
 * across routes and channels, runs APUs, feeds observers from APUs and rack batteries, and
 * recharges racks. Positions reported as changed during a tick are collected and handed out later
 * through flushChanges. The static helpers decide whether a tile counts as live and which
 * capability it exposes.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.ports.FluidPortTile;
import com.evmevel.ports.MatterPortTile;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityModuleRack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityLockable;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

public final class VehicleResources {
    /**
     * Kind codes. tick loops over them as 0 to 2, and indexChannels uses them to choose the power
     * or the fluid route map.
     */
    private static final int POWER = 0, FLUID = 1, ITEM = 2;
    /**
     * Upper limits for a single transfer call: RF moved, millibuckets moved, and items extracted
     * from one slot.
     */
    private static final int RF_PER_TICK = 1_000, MB_PER_TICK = 100, ITEM_PER_TICK = 8;
    /**
     * DIRECT_ATTEMPTS caps how many direct routes run per tick. CHANNEL_ATTEMPTS is the work
     * budget that all channels share in a tick. SYNC_INTERVAL is how many ticks pass between
     * unforced flushes.
     */
    private static final int DIRECT_ATTEMPTS = 128, CHANNEL_ATTEMPTS = 384, SYNC_INTERVAL = 10;

    private final EntityGroundVehicle craft;
    /**
     * The view the current index was built from. It is null after close, and relay refuses any
     * tile that does not belong to it.
     */
    private VehicleWorld indexed;
    /**
     * Compared against the view's tileRevision, so adding or removing tiles forces a reindex on
     * the next tick.
     */
    private int revision = -1;
    /**
     * World time of the last tick that ran. Starting at Long.MIN_VALUE means the first call never
     * matches. flushChanges also reads it to space out syncs.
     */
    private long tick = Long.MIN_VALUE;
    private final List<ResourcePortTile> ports = new ArrayList<>();
    /**
     * observers is filled by index. armObservers is rebuilt at the start of every tick from the
     * payloads of live arms.
     */
    private final List<TileEntityConstructor> observers = new ArrayList<>(), armObservers = new ArrayList<>();
    private final VehicleObserverSignals observerSignals = new VehicleObserverSignals();
    private final List<GearTileEntity> arms = new ArrayList<>();
    private final List<TileEntityModuleRack> racks = new ArrayList<>();
    private final List<TileEntityAPU> apus = new ArrayList<>();
    /**
     * Only channels that have both input and output faces; tick cycles through these.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Maps every lane position to its channel, including channels with only one side, so relay can
     * still answer for those lanes.
     */
    private final Map<BlockPos, Channel> powerRoutes = new HashMap<>(), fluidRoutes = new HashMap<>();
    private final List<Route> direct = new ArrayList<>();
    /**
     * Insertion-ordered positions reported through view.controlUpdates while tick runs. They stay
     * here until flushChanges hands them out.
     */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    /**
     * nextRoute and nextChannel are round-robin cursors that persist between ticks. relayDepth and
     * relayWork track nesting and the shared budget of Channel.first calls.
     */
    private int nextChannel, nextRoute, relayDepth, relayWork;

    VehicleResources(EntityGroundVehicle craft) { this.craft = craft; }

    /**
     * True only when the physical world behind this world is a server world and its server reports
     * that the call is on its own thread.
     */
    public static boolean serverThread(World world) {
        World physical = NavigationVehicle.physicalWorld(world);
        return physical instanceof WorldServer && physical.func_73046_m() != null && physical.func_73046_m().func_152345_ab();
    }

    /**
     * A tile is live only if it is still valid, lives in a VehicleWorld, is the tile stored at its
     * own position there, sits at an active structure position, and the call is on the server
     * thread.
     */
    public static boolean live(TileEntity tile) {
        if (tile == null || tile.func_145837_r() || !(tile.func_145831_w() instanceof VehicleWorld)) return false;
        VehicleWorld view = (VehicleWorld)tile.func_145831_w();
        if (view.func_175625_s(tile.func_174877_v()) != tile || !view.structure.isActive(tile.func_174877_v()) || !serverThread(view)) return false;
        // For a vehicle-owned view, the craft must still own this view, sit in the view's parent
        // world under its own id, and be neither dead, mid-transfer nor ownership-blocked.
        if (view.craft != null) {
            EntityGroundVehicle craft = view.craft;
            return craft.view == view && craft.field_70170_p == view.parent && craft.field_70170_p.func_73045_a(craft.func_145782_y()) == craft
                && !craft.field_70128_L && !craft.transferInProgress && !craft.ownershipBlocked;
        }
        // Without a craft, the view must be the unmaterialised payload of a carrying arm with no
        // ownership journal. That arm must itself be live, which makes this check recursive.
        GearTileEntity arm = view.navigationArm;
        return arm != null && arm.func_145831_w() instanceof VehicleWorld && arm.payload() != null && !arm.payload().materialized()
            && !arm.payload().hasOwnershipJournal() && live(arm) && arm.payload().view(arm) == view;
    }

    /**
     * With no craft every position counts as one section. Otherwise both positions must map to the
     * same articulation body, so routes and channels never cross between bodies.
     */
    public static boolean sameSection(VehicleWorld view, BlockPos a, BlockPos b) {
        return view.craft == null || view.craft.articulation.bodyAt(a) == view.craft.articulation.bodyAt(b);
    }

    @SuppressWarnings("unchecked")
    public static <T> T endpoint(TileEntity tile, EnumFacing face, Capability<T> capability) {
        // Tiles outside the endpointCandidate whitelist, or tiles that fail live, yield null for
        // every capability.
        if (!endpointCandidate(tile) || !live(tile)) return null;
        VehicleWorld view = (VehicleWorld)tile.func_145831_w();
        // The mod's own device tiles answer the requested capability directly, for any face
        // including null.
        if (tile instanceof ResourcePortTile || tile instanceof GearTileEntity || tile instanceof TileEntityHexTank
                || tile instanceof TileEntityConstructor || tile instanceof TileEntityConstructorPart)
            return tile.getCapability(capability, face);
        // Whitelisted vanilla containers only ever expose an item handler.
        if (tile instanceof TileEntityLockable) {
            // Containers that still hold an unrolled loot table are not exposed.
            if (capability != CapabilityItemHandler.ITEM_HANDLER_CAPABILITY || view.structure.at(tile.func_174877_v()).hasTileKey("LootTable", 8)) return null;
            return tile.getCapability(capability, face);
        }
        // Power cells only expose energy, through a wrapper supplied by RFToolsCompat rather than
        // the tile's own capability.
        if (RFToolsCompat.powerCell(tile)) {
            if (capability != CapabilityEnergy.ENERGY) return null;
            return (T)CapabilityEnergy.ENERGY.cast(RFToolsCompat.carriedPower(tile, face));
        }
        // The remaining whitelisted storage blocks answer through their own capability.
        return tile.getCapability(capability, face);
    }

    /**
     * Decides whether a port is powered.
     */
    public static boolean portSignal(ResourcePortTile port) {
        VehicleWorld view = (VehicleWorld)port.func_145831_w();
        // A port with no redstone channels reads plain redstone power at its own position inside
        // the view.
        if (port.getRedstoneChannels().isEmpty())
            return LoadedRedstonePower.isPowered(view, port.func_174877_v());
        World world = NavigationVehicle.physicalWorld(view);
        // The port's block centre is mapped into the physical world, and every listed channel must
        // be powered at that point.
        Vec3d point = NavigationVehicle.point(view, new Vec3d(port.func_174877_v()).func_72441_c(.5, .5, .5), port.func_174877_v());
        return RedstoneChannels.allPowered(world, new BlockPos(point), port.getRedstoneChannels());
    }

    /**
     * Tiles that are not onboard a transfer network resolve like any endpoint. Onboard tiles go
     * through the owning craft's relay, and a view without a craft yields null.
     */
    public static <T> T armEndpoint(TileEntity tile, EnumFacing face, Capability<T> capability) {
        if (!TransferNetworkCompat.onboard(tile)) return endpoint(tile, face, capability);
        if (!live(tile)) return null;
        VehicleWorld view = (VehicleWorld)tile.func_145831_w();
        return view.craft == null ? null : view.craft.signals.resources.relay(tile, face, capability);
    }

    @SuppressWarnings("unchecked")
    <T> T relay(TileEntity tile, EnumFacing face, Capability<T> capability) {
        // Lanes are directional, so a null face cannot be resolved. Tiles from any view other than
        // the indexed one are also refused.
        if (tile.func_145831_w() != indexed || face == null) return null;
        BlockPos pos = tile.func_174877_v();
        if (capability == CapabilityEnergy.ENERGY) {
            Channel channel = powerRoutes.get(pos);
            TransferNetworkCompat.Lane lane = channel == null ? null : channel.lanes.get(pos);
            // A fresh wrapper is created per query. Every call forwards to the endpoints of the
            // channel that owns this lane.
            if (lane != null) return (T)CapabilityEnergy.ENERGY.cast(new IEnergyStorage() {
                @Override public int receiveEnergy(int maxReceive, boolean simulate) {
                    // Receiving pushes into the channel's outputs (pulling is false). The first
                    // endpoint that takes a non-zero amount wins, and each call moves at most
                    // RF_PER_TICK.
                    return canReceive() && maxReceive > 0 ? channel.first(indexed, false, CapabilityEnergy.ENERGY, 0, (energy, source) -> {
                        int accepted = energy.canReceive() ? energy.receiveEnergy(Math.min(RF_PER_TICK, maxReceive), simulate) : 0;
                        // The endpoint is only marked dirty when energy really moved, not on
                        // simulation.
                        if (accepted > 0 && !simulate) saved(source);
                        return accepted;
                    }) : 0;
                }
                @Override public int extractEnergy(int maxExtract, boolean simulate) {
                    return canExtract() && maxExtract > 0 ? channel.first(indexed, true, CapabilityEnergy.ENERGY, 0, (energy, source) -> {
                        int removed = energy.canExtract() ? energy.extractEnergy(Math.min(RF_PER_TICK, maxExtract), simulate) : 0;
                        if (removed > 0 && !simulate) saved(source);
                        return removed;
                    }) : 0;
                }
                @Override public int getEnergyStored() {
                    // Returns the value of the first input endpoint with a non-zero value, so 0
                    // means either empty or no reachable input.
                    return channel.first(indexed, true, CapabilityEnergy.ENERGY, 0, (energy, source) -> energy.getEnergyStored());
                }
                @Override public int getMaxEnergyStored() {
                    return channel.first(indexed, true, CapabilityEnergy.ENERGY, 0, (energy, source) -> energy.getMaxEnergyStored());
                }
                // The lane must accept through this face and the channel must have outputs.
                // canExtract mirrors this using emits and the inputs.
                @Override public boolean canReceive() { return live(tile) && lane.accepts(face) && !channel.target.isEmpty(); }
                @Override public boolean canExtract() { return live(tile) && lane.emits(face) && !channel.source.isEmpty(); }
            });
        }
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY) {
            Channel channel = fluidRoutes.get(pos);
            TransferNetworkCompat.Lane lane = channel == null ? null : channel.lanes.get(pos);
            if (lane != null) return (T)CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(new IFluidHandler() {
                // One tank entry with no contents and capacity 0, carrying only the lane's
                // direction flags for this face.
                private final IFluidTankProperties[] properties = { new FluidTankProperties(null, 0, lane.accepts(face), lane.emits(face)) };
                // Hands out a clone so callers cannot replace the shared entry.
                @Override public IFluidTankProperties[] getTankProperties() { return properties.clone(); }
                @Override public int fill(FluidStack resource, boolean doFill) {
                    if (!live(tile) || !lane.accepts(face) || resource == null || resource.amount <= 0) return 0;
                    FluidStack offer = resource.copy();
                    // Caps the forwarded amount; for example, an offer of 250 mB is forwarded as
                    // 100 mB.
                    offer.amount = Math.min(offer.amount, MB_PER_TICK);
                    return channel.first(indexed, false, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, 0, (handler, source) -> {
                        // Only the mod's own device tiles may be filled through a relay. Other
                        // outputs return 0, so the search moves on to the next face.
                        if (!fluidSink(source)) return 0;
                        // Each attempt gets its own copy because a handler may change the stack it
                        // is given.
                        int accepted = handler.fill(offer.copy(), doFill);
                        if (accepted > 0 && doFill) saved(source);
                        return accepted;
                    });
                }
                @Override public FluidStack drain(FluidStack resource, boolean doDrain) {
                    if (resource == null || resource.amount <= 0) return null;
                    FluidStack request = resource.copy();
                    request.amount = Math.min(request.amount, MB_PER_TICK);
                    // Both drain variants share drainFrom and differ only in how each input
                    // handler is asked.
                    return drainFrom(handler -> handler.drain(request.copy(), doDrain), doDrain);
                }
                @Override public FluidStack drain(int maxDrain, boolean doDrain) {
                    return maxDrain <= 0 ? null : drainFrom(handler -> handler.drain(Math.min(maxDrain, MB_PER_TICK), doDrain), doDrain);
                }
                // Pulls from the channel's inputs and returns the first non-null stack. Inputs
                // that have pumps are skipped by first.
                private FluidStack drainFrom(Function<IFluidHandler, FluidStack> drain, boolean doDrain) {
                    if (!live(tile) || !lane.emits(face)) return null;
                    return channel.first(indexed, true, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, null, (handler, source) -> {
                        FluidStack removed = drain.apply(handler);
                        if (removed != null && doDrain) saved(source);
                        return removed;
                    });
                }
            });
        }
        return null;
    }

    /**
     * Runs one resource step for the vehicle.
     */
    void tick() {
        VehicleWorld view = craft.view;
        // Runs at most once per world game tick and never off the server thread.
        if (tick == craft.field_70170_p.func_82737_E() || view == null || !serverThread(view)) return;
        tick = craft.field_70170_p.func_82737_E();
        // Rebuilds the index when the view object changed or its tiles were added or removed.
        if (indexed != view || revision != view.tileRevision) index(view);
        Consumer<BlockPos> controlUpdates = view.controlUpdates;
        // While the tick runs, control updates are collected into changed. The finally block
        // restores the previous consumer even if a step throws.
        view.controlUpdates = changed::add;
        try {
            armObservers.clear();
            // Collects the observers carried by arms that are operational and live, before signals
            // are updated from them.
            for (GearTileEntity arm : arms) {
                if (arm.payload() == null || !arm.isOperational() || !live(arm)) continue;
                for (TileEntityConstructor observer : arm.payload().vehicleObservers(arm)) if (live(observer)) armObservers.add(observer);
            }
            observerSignals.update(craft.field_70170_p, observers, armObservers);

            // Ports are updated before any transfers run.
            for (ResourcePortTile port : ports) if (live(port)) port.func_73660_a();
            // Round-robin over direct routes and channels so a large vehicle spreads its work across ticks.
            int size = direct.size();
            // With 200 routes, one tick runs routes 0 to 127 and the next continues from 128 and
            // wraps around. Each route tries all three kinds, and transfer rejects the kinds that
            // do not apply.
            for (int i = 0; i < Math.min(size, DIRECT_ATTEMPTS); i++) {
                Route route = direct.get(nextRoute);
                nextRoute = (nextRoute + 1) % size;
                for (int kind = 0; kind < 3; kind++) transfer(view, route.source, route.target, kind, null);
            }
            // Visits each channel at most once. Each channel spends from the shared 384 units and
            // hands back what it did not use, so the loop stops early once the budget is spent.
            int i = 0, size1 = channels.size(), work = CHANNEL_ATTEMPTS;
            while (i < size1 && work > 0) {
                Channel channel = channels.get(nextChannel);
                nextChannel = (nextChannel + 1) % size1;
                work = channel.transfer(view, work);
                i++;
            }
            // APUs run after transfers. Their output then feeds observers and, after that, the
            // racks.
            for (TileEntityAPU apu : apus) if (live(apu)) apu.vehicleTick();
            // Observers can only draw from a reserve when there is at least one APU or rack.
            if (!racks.isEmpty() || !apus.isEmpty()) {
                supplyObserversFromReserve(observers);
                supplyObserversFromReserve(armObservers);
            }
            // Recharging needs both a producer and a rack.
            if (!apus.isEmpty() && !racks.isEmpty()) rechargeRacks();
            // Observers are sampled after they have been supplied with power.
            for (TileEntityConstructor observer : observers) if (live(observer)) observer.sampleCarriedObserver();
            for (GearTileEntity arm : arms) {
                if (arm.payload() == null || !arm.isOperational() || !live(arm)) continue;
                arm.payload().sampleVehicleObservers(arm);
            }
        } finally { view.controlUpdates = controlUpdates; }
    }

    /**
     * Hands out collected positions only while the index still matches the current view, and only
     * every SYNC_INTERVAL ticks unless forced. For example, world time 1230 flushes, but 1231
     * keeps accumulating.
     */
    void flushChanges(Set<BlockPos> dirty, boolean force) {
        if (indexed == craft.view && (force || tick % SYNC_INTERVAL == 0L)) { dirty.addAll(changed); changed.clear(); }
    }

    /**
     * Drops all indexes and closes observer signals. With indexed set to null, the next tick
     * reindexes and relay refuses every tile until then.
     */
    void close() {
        observerSignals.close(); changed.clear(); indexed = null; ports.clear(); observers.clear(); armObservers.clear();
        arms.clear(); racks.clear(); apus.clear(); channels.clear(); direct.clear(); powerRoutes.clear(); fluidRoutes.clear();
    }

    private void index(VehicleWorld view) {
        // Pending changes belong to the old view, so they are discarded when the view switches but
        // kept on a mere revision change.
        if (indexed != view) changed.clear();
        indexed = view; revision = view.tileRevision; ports.clear(); observers.clear(); arms.clear();
        racks.clear(); apus.clear(); channels.clear(); direct.clear(); powerRoutes.clear(); fluidRoutes.clear(); nextRoute = nextChannel = 0;
        for (TileEntity tile : view.tiles.values()) {
            if (tile instanceof ResourcePortTile) ports.add((ResourcePortTile)tile);
            if (tile instanceof GearTileEntity) arms.add((GearTileEntity)tile);
            if (tile instanceof TileEntityModuleRack) racks.add((TileEntityModuleRack)tile);
            // Only APUs at active structure positions are indexed.
            if (tile instanceof TileEntityAPU && view.structure.isActive(tile.func_174877_v())) {
                TileEntityAPU apu = (TileEntityAPU)tile; apus.add(apu);
            }
            if (tile instanceof TileEntityConstructor) {
                TileEntityConstructor core = (TileEntityConstructor)tile;
                if (core.observer()) observers.add(core);
            }
            // Only arms, constructor cores and parts, and APUs at active positions get direct
            // routes.
            if (!(tile instanceof GearTileEntity || tile instanceof TileEntityConstructor || tile instanceof TileEntityConstructorPart
                || tile instanceof TileEntityAPU) || !view.structure.isActive(tile.func_174877_v())) continue;
            for (EnumFacing side : EnumFacing.field_82609_l) {
                // Skips sides that carry none of the three kinds.
                if (!deviceFace(tile, side, POWER) && !deviceFace(tile, side, FLUID) && !deviceFace(tile, side, ITEM)) continue;
                TileEntity adjacent = view.func_175625_s(tile.func_174877_v().func_177972_a(side));
                // The neighbour must be whitelisted storage and must sit on the same articulation
                // body.
                if (!endpointCandidate(adjacent) || !sameSection(view, tile.func_174877_v(), adjacent.func_174877_v())) continue;
                // The outer face is the neighbour's side that points back at the device.
                Face inner = new Face(tile.func_174877_v(), side), outer = new Face(adjacent.func_174877_v(), side.func_176734_d());
                // Every device pulls from its neighbour. Arms also push into it, so an arm gets
                // two routes per side.
                direct.add(new Route(outer, inner));
                if (tile instanceof GearTileEntity) direct.add(new Route(inner, outer));
            }
        }
        // Only power and fluid form channels; items move only along direct routes.
        indexChannels(view, POWER); indexChannels(view, FLUID);
    }

    /**
     * Tops up each live observer's power port from APUs first, then from rack batteries.
     */
    private void supplyObserversFromReserve(List<TileEntityConstructor> receivers) {
        for (TileEntityConstructor observer : receivers) {
            if (!live(observer)) continue;
            BlockPos port = observer.observerPowerPort();
            // The observer's power port is always reached through its DOWN face.
            IEnergyStorage inlet = endpoint(observer.func_145831_w().func_175625_s(port), EnumFacing.DOWN, CapabilityEnergy.ENERGY);
            if (inlet == null || !inlet.canReceive()) continue;
            // Demand is probed with a simulated 20 RF; for example, if the inlet would take 12,
            // then wanted is 12.
            int wanted = Math.max(0, inlet.receiveEnergy(20, true)), available = 0;
            if (wanted <= 0) continue;
            // Each APU is asked in simulation, and then charged only for what the inlet actually
            // took.
            for (TileEntityAPU apu : apus) {
                if (wanted <= 0 || !live(apu)) continue;
                int offered = apu.supply(wanted, true);
                if (offered <= 0) continue;
                int delivered = inlet.receiveEnergy(offered, false);
                if (delivered > 0) apu.supply(delivered, false);
                wanted -= delivered;
            }
            if (wanted <= 0) continue;
            // Racks are only drawn from when together they can cover the whole remaining demand.
            for (TileEntityModuleRack rack : racks) if (available < wanted) available += rack.extractCarriedBatteryEnergy(wanted - available, true);
            if (available < wanted) continue;
            // Example: 20 wanted, an APU gives 8, leaving 12. Racks offering 5 and 10 cover the
            // 12, so they are drawn from in order. Each extraction must match the delivered amount
            // or an exception is thrown.
            for (TileEntityModuleRack rack : racks) {
                if (wanted <= 0) break;
                int offered = rack.extractCarriedBatteryEnergy(wanted, true);
                if (offered <= 0) continue;
                int delivered = inlet.receiveEnergy(offered, false);
                if (delivered > 0 && rack.extractCarriedBatteryEnergy(delivered, false) != delivered)
                    throw new IllegalStateException("Carried Battery Module changed its charge during one transfer");
                wanted -= delivered;
                // If the inlet took less than was offered, it is full, so later racks are not
                // asked.
                if (delivered < offered) break;
            }
        }
    }

    /**
     * Each live, running APU pushes as much as each rack will take, in index order.
     */
    private void rechargeRacks() {
        for (TileEntityAPU apu : apus) {
            if (!live(apu) || !apu.running()) continue;
            for (TileEntityModuleRack rack : racks) {
                // The APU's offer is probed again for every rack because the previous rack may
                // have used part of it.
                int offered = apu.supply(Integer.MAX_VALUE, true);
                if (offered <= 0) break;
                // The APU is only charged for what the rack accepted.
                int accepted = rack.receiveCarriedBatteryEnergy(offered, false);
                if (accepted > 0) apu.supply(accepted, false);
            }
        }
    }

    /**
     * Builds the channels for one kind and registers each lane position in the matching route map.
     */
    private void indexChannels(VehicleWorld view, int kind) {
        Map<BlockPos, TransferNetworkCompat.Lane> lanes = new LinkedHashMap<>();
        // Only tiles at active positions can form lanes, and a lane is resolved separately for
        // power and for fluid.
        for (TileEntity tile : view.tiles.values()) if (view.structure.isActive(tile.func_174877_v())) {
            TransferNetworkCompat.Lane lane = TransferNetworkCompat.lane(tile, view.structure.at(tile.func_174877_v()), kind == POWER);
            if (lane != null) lanes.put(tile.func_174877_v(), lane);
        }
        // Shared across all start positions, so each lane belongs to exactly one channel.
        Set<BlockPos> visited = new HashSet<>();
        // Flood-fill connected lanes into channels and collect the device faces they touch.
        for (BlockPos start : lanes.keySet()) {
            if (!visited.add(start)) continue;
            Map<Face, TransferNetworkCompat.FluidServo> pumps = new HashMap<>();
            Set<Face> inputs = new LinkedHashSet<>(), outputs = new LinkedHashSet<>();
            Map<BlockPos, TransferNetworkCompat.Lane> connected = new HashMap<>();
            // Breadth-first search over lanes that connect to each other.
            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            pending.add(start);
            while (!pending.isEmpty()) {
                BlockPos at = pending.removeFirst();
                TransferNetworkCompat.Lane lane = lanes.get(at);
                connected.put(at, lane);
                for (EnumFacing side : EnumFacing.field_82609_l) {
                    BlockPos neighbor = at.func_177972_a(side);
                    // A channel never extends across articulation bodies.
                    if (!sameSection(view, at, neighbor)) continue;
                    // The neighbour may have no lane; in that case connects decides, and the
                    // neighbour may still be checked as a device face.
                    if (lane.connects(lanes.get(neighbor), side)) {
                        if (visited.add(neighbor)) pending.add(neighbor);
                    } else if (endpointCandidate(view.func_175625_s(neighbor)) && deviceFace(view.func_175625_s(neighbor), side.func_176734_d(), kind)) {
                        Face endpoint = new Face(neighbor, side.func_176734_d());
                        // A lane that accepts from this side makes the device an input of the
                        // channel.
                        if (lane.accepts(side)) inputs.add(endpoint);
                        else if (kind == FLUID) {
                            TransferNetworkCompat.FluidServo servo = TransferNetworkCompat.fluidServo(view.func_175625_s(at), view.structure.at(at), side);
                            if (servo != null) { inputs.add(endpoint); pumps.put(endpoint, servo); }
                        }
                        // A lane that emits toward this side makes the device an output. One face
                        // can be both an input and an output.
                        if (lane.emits(side)) outputs.add(endpoint);
                    }
                }
            }
            // Groups of lanes that touch no device are dropped entirely.
            if (inputs.isEmpty() && outputs.isEmpty()) continue;
            Channel channel = new Channel(kind, inputs, outputs, connected, pumps);
            // Lanes of one-sided channels are still mapped, so relay can serve them.
            for (BlockPos pos : connected.keySet()) (kind == POWER ? powerRoutes : fluidRoutes).put(pos, channel);
            // Only channels with both inputs and outputs take part in tick transfers.
            if (!inputs.isEmpty() && !outputs.isEmpty()) channels.add(channel);
        }
    }

    /**
     * Whitelist of tiles allowed as endpoints. Vanilla containers qualify only when their class
     * comes from the base game's block entity package.
     */
    private static boolean endpointCandidate(TileEntity tile) {
        if (tile == null) return false;
        if (tile instanceof ResourcePortTile || tile instanceof GearTileEntity || tile instanceof TileEntityHexTank
                || tile instanceof TileEntityConstructor || tile instanceof TileEntityConstructorPart
                || tile instanceof TileEntityAPU || tile instanceof TileEntityLockable
                && tile.getClass().getName().startsWith("net.minecraft.tileentity.")) return true;
        // Known storage blocks from other mods.
        String type = tile.getClass().getName();
        // Storage from other mods is matched by exact class name, plus the compat checks.
        return type.equals("mekanism.common.tile.TileEntityEnergyCube") || type.equals("mekanism.common.tile.TileEntityFluidTank")
            || type.equals("cofh.thermalexpansion.block.storage.TileCell") || type.equals("cofh.thermalexpansion.block.storage.TileTank")
            || TransferNetworkCompat.galacticraftStorage(tile) || RFToolsCompat.powerCell(tile);
    }

    /**
     * Decides whether a device exposes the given kind on the given side.
     */
    private static boolean deviceFace(TileEntity tile, EnumFacing side, int kind) {
        TileEntity owner = tile;
        // An APU only takes fluid, and only on its inlet face.
        if (tile instanceof TileEntityAPU) return kind == FLUID && side == ((TileEntityAPU)tile).inletFace();
        // A part is judged by the constructor core stored at its owner position.
        if (tile instanceof TileEntityConstructorPart) owner = tile.func_145831_w()
            .func_175625_s(((TileEntityConstructorPart)tile).owner());
        // Tiles not tied to a core count for every side and kind. A part whose owner is not a core
        // counts for nothing.
        if (!(owner instanceof TileEntityConstructor)) return !(tile instanceof TileEntityConstructorPart);
        TileEntityConstructor core = (TileEntityConstructor)owner;
        // Observer cores take power only through the DOWN face of their observer power port.
        // Maxwell cores take fluid only at the port block that maxwellPort gives for that side.
        return kind == POWER && core.observer() && side == EnumFacing.DOWN && tile.func_174877_v().equals(core.observerPowerPort())
            || kind == FLUID && core.maxwell() && tile.func_174877_v().equals(core.maxwellPort(side));
    }

    /**
     * The mod's own device tiles are the only fluid targets for both relays and transfers.
     */
    private static boolean fluidSink(TileEntity tile) {
        return tile instanceof TileEntityConstructor || tile instanceof TileEntityConstructorPart
            || tile instanceof ResourcePortTile || tile instanceof GearTileEntity || tile instanceof TileEntityAPU;
    }

    /**
     * A block position paired with a side, compared by value so it works as a map key and removes
     * duplicates in the endpoint sets.
     */
    private static final class Face {
        final BlockPos pos; final EnumFacing side;
        Face(BlockPos pos, EnumFacing side) { this.pos=pos; this.side=side; }
        @Override public boolean equals(Object other) { return other instanceof Face && pos.equals(((Face)other).pos) && side == ((Face)other).side; }
        @Override public int hashCode() { return pos.hashCode() * 31 + side.func_176745_a(); }
    }
    /**
     * A directed pair that pulls from source and pushes into target.
     */
    private static final class Route { final Face source, target; Route(Face source, Face target){this.source=source; this.target=target;} }

    /**
     * One flood-filled group of lanes. source lists the input faces and target the output faces,
     * in discovery order.
     */
    private final class Channel {
        final int kind; final List<Face> source, target; final Map<BlockPos, TransferNetworkCompat.Lane> lanes;
        /**
         * The cursors are shared by tick transfers (which advance them) and relay lookups (which
         * only read them). forwarding blocks re-entry into this same channel.
         */
        final Map<Face, TransferNetworkCompat.FluidServo> pumps; int firstSource, firstTarget; boolean forwarding;
        /**
         * For power channels, the input sides at each position, used to tell whether an output
         * block is also supplying power.
         */
        final Map<BlockPos, List<EnumFacing>> inputFaces = new HashMap<>();
        Channel(int kind, Set<Face> source, Set<Face> target, Map<BlockPos, TransferNetworkCompat.Lane> lanes, Map<Face, TransferNetworkCompat.FluidServo> pumps) {
            this.kind=kind; this.source=new ArrayList<>(source); this.target=new ArrayList<>(target); this.lanes=lanes; this.pumps=pumps;
            if (kind == POWER) for (Face face : source) inputFaces.computeIfAbsent(face.pos, unused -> new ArrayList<>()).add(face.side);
        }

        // Forwards a relayed request to the first endpoint that answers; nested relays share one work budget.
        <T,R> R first(VehicleWorld view, boolean pulling, Capability<T> capability, R empty, BiFunction<T, TileEntity, R> action) {
            // A relay that loops back into this channel while it is already forwarding gets empty,
            // which ends the cycle.
            if (view == null || forwarding) return empty;
            // The outermost call resets the budget to 96. Nested calls through other channels draw
            // from that same budget.
            if (relayDepth++ == 0) relayWork = 96;
            forwarding = true;
            try {
                // Pulling reads from inputs and pushing writes to outputs.
                List<Face> faces = pulling ? source : target;
                // Checks at most 16 faces per call, starting at the channel's cursor, and each
                // face checked costs one unit of budget.
                for (int i=0; i<Math.min(16, faces.size()) && relayWork > 0; i++, relayWork--) {
                    Face face = faces.get(((pulling ? firstSource : firstTarget)+i) % faces.size());
                    // Pulls skip pumped inputs, which are only served by tick transfers. Pushes
                    // skip outputs that can themselves supply power.
                    if ((pulling && pumps.containsKey(face)) || (!pulling && suppliesPower(view, face.pos))) continue;
                    TileEntity tile = view.func_175625_s(face.pos);
                    T handler = endpoint(tile, face.side, capability);
                    if (handler == null) continue;
                    R result = action.apply(handler, tile);
                    // The first result different from empty wins, so a 0 RF answer moves on to the
                    // next face.
                    if (!Objects.equals(result, empty)) return result;
                }
                return empty;
            } finally { forwarding = false; relayDepth--; }
        }
        /**
         * Returns what is left of the shared work budget.
         */
        int transfer(VehicleWorld view, int work) {
            // One channel spends at most 48 units per tick.
            int budget = Math.min(48, work);
            for (int t=0; t<target.size() && budget>0; t++) {
                // Each output visited costs one unit and advances the cursor, so the next call
                // starts at the next output.
                Face output = target.get(firstTarget); firstTarget = (firstTarget+1) % target.size(); work--; budget--;
                // Power is not pushed into a block that is currently a power input of this
                // channel.
                if (suppliesPower(view, output.pos)) continue;
                // Tries inputs in rotation until one transfer succeeds, and every try costs one
                // unit.
                for (int s=0; s<source.size() && budget>0; s++) {
                    Face input = source.get(firstSource); firstSource = (firstSource+1) % source.size(); work--; budget--;
                    // Pumped fluid inputs pass their servo along. All other inputs pass null.
                    if (VehicleResources.transfer(view, input, output, kind, pumps.get(input))) break;
                }
            }
            return work;
        }

        /**
         * True if any of this channel's power input faces at the position can currently extract.
         * It is always false for fluid channels, which fill no inputFaces.
         */
        private boolean suppliesPower(VehicleWorld view, BlockPos pos) {
            List<EnumFacing> faces = inputFaces.get(pos);
            if (faces == null) return false;
            TileEntity tile = view.func_175625_s(pos);
            for (EnumFacing side : faces) {
                IEnergyStorage power = endpoint(tile, side, CapabilityEnergy.ENERGY);
                if (power != null && power.canExtract()) return true;
            }
            return false;
        }
    }

    /**
     * Moves one kind from one face to another and reports whether anything arrived.
     */
    private static boolean transfer(VehicleWorld view, Face from, Face to, int kind, TransferNetworkCompat.FluidServo servo) {
        // A block never transfers into itself.
        if (from.pos.equals(to.pos)) return false;
        TileEntity source = view.func_175625_s(from.pos), target = view.func_175625_s(to.pos);
        // Fluid only goes into the mod's sink tiles, and items only move when an arm is on one of
        // the two ends.
        if (source == null || target == null || kind == FLUID && !fluidSink(target) || kind == ITEM
                && !(source instanceof GearTileEntity || target instanceof GearTileEntity)) return false;
        try {
            if (kind == POWER) return power(source, from.side, target, to.side);
            if (kind == FLUID) return fluid(source, from.side, target, to.side, servo);
            return items(source, from.side, target, to.side);
        } catch (RuntimeException | LinkageError unsupported) {
            // Runtime failures and linkage errors from other mods' handlers are reported through
            // VehicleCompatibility and counted as no transfer.
            VehicleCompatibility.warn(source.func_145838_q(), "carried resource transfer", unsupported); return false;
        }
    }
    private static boolean power(TileEntity source, EnumFacing from, TileEntity target, EnumFacing to) {
        IEnergyStorage sink = endpoint(target, to, CapabilityEnergy.ENERGY), supply;
        // The supply == sink check stops a handler shared by both faces from feeding itself.
        if (sink == null || !sink.canReceive() || (supply = endpoint(source, from, CapabilityEnergy.ENERGY)) == null || !supply.canExtract() || supply == sink) return false;
        // Sink probe: if the sink would accept 600, then max is 600 and is capped to 1000.
        int max = Math.min(RF_PER_TICK, Math.max(0, sink.receiveEnergy(RF_PER_TICK, true)));
        // If the supply could give 400 of that 600, then offered is 400.
        int offered = max <= 0 ? 0 : Math.min(max, Math.max(0, supply.extractEnergy(max, true)));
        if (offered <= 0) return false;
        int sent = supply.extractEnergy(offered, false);
        if (sent <= 0) return false;
        // Extraction is committed first, then whatever was actually sent is delivered.
        int delivered = sink.receiveEnergy(sent, false);
        // Anything the sink did not take goes back to the source.
        if (delivered < sent) refundPower(source, sent-delivered);
        // The source is marked dirty even when nothing arrived, because energy left it and was
        // refunded.
        saved(source); if (delivered > 0) saved(target); return delivered > 0;
    }
    private static boolean fluid(TileEntity source, EnumFacing from, TileEntity target, EnumFacing to, TransferNetworkCompat.FluidServo servo) {
        IFluidHandler sink = endpoint(target, to, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY), supply;
        if (sink == null || (supply = endpoint(source, from, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)) == null || supply == sink) return false;
        // A servo replaces the fixed cap with its own remaining allowance.
        int limit = servo == null ? MB_PER_TICK : servo.remaining();
        if (limit <= 0) return false;
        // Probe drain. A servo may also refuse the fluid offered.
        FluidStack offer = supply.drain(limit, false); if (offer == null || offer.amount <= 0 || servo != null && !servo.allows(offer)) return false;
        // The request is the smallest of limit, offer and simulated fill; for example, an offer of
        // 100 into a sink taking 70 gives 70.
        FluidStack request = offer.copy(); request.amount = Math.min(limit, Math.min(offer.amount, sink.fill(offer.copy(), false)));
        if (request.amount <= 0) return false;
        // Draining by stack keeps the committed drain to the same fluid that was probed.
        FluidStack sent = supply.drain(request, true); if (sent == null || sent.amount <= 0) return false;
        // Fluid that was drained but not filled is refunded to the source.
        int delivered = sink.fill(sent.copy(), true); if (delivered < sent.amount) { FluidStack rest = sent.copy(); rest.amount -= delivered; refundFluid(source, rest); }
        // The servo is charged with what was actually delivered.
        if (servo != null) servo.recordDelivery(delivered);
        saved(source); if (delivered > 0) saved(target); return delivered > 0;
    }
    private static boolean items(TileEntity source, EnumFacing from, TileEntity target, EnumFacing to) {
        IItemHandler sink = endpoint(target, to, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY), supply;
        if (sink == null || (supply = endpoint(source, from, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY)) == null || supply == sink) return false;
        // At most 64 slots are scanned on each side.
        int sourceSlots = Math.min(64, supply.getSlots()), sinkSlots = Math.min(64, sink.getSlots());
        for (int slot=0; slot<sourceSlots; slot++) {
            // Up to ITEM_PER_TICK items are probed per source slot.
            ItemStack offer = supply.extractItem(slot, ITEM_PER_TICK, true); if (offer.func_190926_b()) continue;
            for (int dest=0; dest<sinkSlots; dest++) {
                // The count is what the destination slot would keep; for example, an offer of 8
                // with a simulated remainder of 3 gives 5.
                int count = offer.func_190916_E() - sink.insertItem(dest, offer.func_77946_l(), true).func_190916_E(); if (count <= 0) continue;
                ItemStack sent = supply.extractItem(slot, count, false); if (sent.func_190926_b()) return false;
                ItemStack rest = sink.insertItem(dest, sent.func_77946_l(), false);
                if (!rest.func_190926_b()) {
                    // Matter ports take leftovers back through their own method. Other sources get
                    // them reinserted into the same slot, and the full amount must fit or an
                    // exception is thrown.
                    int returned = source instanceof MatterPortTile
                        ? ((MatterPortTile)source).returnCarriedItems(rest)
                        : rest.func_190916_E() - supply.insertItem(slot, rest.func_77946_l(), false).func_190916_E();
                    if (returned != rest.func_190916_E())
                        throw new IllegalStateException("Carried item handler changed its offer during one transfer");
                }
                // Returns after the first committed insertion, so each call moves at most one slot
                // pair.
                saved(source); if (rest.func_190916_E() < sent.func_190916_E()) saved(target); return rest.func_190916_E() < sent.func_190916_E();
            }
        }
        return false;
    }
    /**
     * Marks a tile dirty unless it is an arm or a constructor core or part.
     */
    private static void saved(TileEntity tile) { if (!(tile instanceof GearTileEntity || tile instanceof TileEntityConstructor
        || tile instanceof TileEntityConstructorPart)) tile.func_70296_d(); }

    /**
     * Gives power back to a source. A port or power cell first uses its own return method, then
     * any receiving face takes the rest, and anything still left causes an exception.
     */
    private static void refundPower(TileEntity source, int amount) {
        if (source instanceof PowerPortTile) amount -= ((PowerPortTile)source).returnCarriedEnergy(amount);
        else if (RFToolsCompat.powerCell(source)) amount -= RFToolsCompat.returnCarriedPower(source, amount);
        for (EnumFacing face : EnumFacing.field_82609_l) {
            if (amount <= 0) return;
            IEnergyStorage storage = endpoint(source, face, CapabilityEnergy.ENERGY);
            if (storage != null && storage.canReceive()) amount -= storage.receiveEnergy(amount, false);
        }
        if (amount > 0)
            throw new IllegalStateException("Carried energy handler changed its offer during one transfer");
    }

    /**
     * Same refund order for fluid: a fluid port returns through its own method first, then any
     * face's handler is filled, and anything still left causes an exception.
     */
    private static void refundFluid(TileEntity source, FluidStack remaining) {
        if (source instanceof FluidPortTile)
            remaining.amount -= ((FluidPortTile)source).returnCarriedFluid(remaining.copy());
        for (EnumFacing face : EnumFacing.field_82609_l) {
            if (remaining.amount <= 0) return;
            IFluidHandler tank = endpoint(source, face, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY);
            if (tank != null) remaining.amount -= tank.fill(remaining.copy(), true);
        }
        if (remaining.amount > 0)
            throw new IllegalStateException("Carried fluid handler changed its offer during one transfer");
    }
}
