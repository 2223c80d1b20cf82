/*
 * Builds a working model of a vehicle's resource machines from a snapshot of its cells and moves
 * power, fluid and items between them once per server tick. The constructor turns driven cells
 * into Endpoint objects (ports, buffers, containers, APUs, Maxwell tank faces, observer inlets)
 * indexed by local position. It then derives Routes between facing endpoints, pipe Routes and
 * ArmLinks for gear arms. tick() runs APU generation, observers and arms, then a rotating window
 * of arm links and routes, then observer supply and battery recharge. Every transfer writes edited
 * tile tags into updates, checked against a shared byte budget, and snapshot() folds those edits
 * into a cached NativeTransferSnapshot.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.neoforge.apu.NativeApuBlock;
import com.evmevel.neoforge.apu.NativeApuState;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderFormation;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.builders.NativeMaxwellTank;
import com.evmevel.neoforge.coupler.NativeCouplerEntity;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearResourceTransfer;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.ports.NativePortBlock;
import com.evmevel.neoforge.ports.NativePortData;
import com.evmevel.neoforge.ports.NativePortKind;
import com.evmevel.neoforge.rack.NativeRackBlock;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.reservoir.NativeBufferBlock;
import com.evmevel.neoforge.reservoir.NativeBufferOutput;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageInventory;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelSpatialPolicy;
import com.evmevel.redstone.TransmissionSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * One instance serves one vehicle snapshot; the per-tick state below is keyed to the game time
 * held in tick, so a second call to tick() in the same game tick returns at once.
 */
final class NativeVehicleResources {
    /**
     * Caps how many routes, and separately how many arm links, one tick visits; longer lists are
     * walked as a window that starts at next or nextArm.
     */
    private static final int ROUTES_PER_TICK = 192;
    /**
     * Bytes reserved from availableBytes for each carried Maxwell tank core, and also taken off
     * the per-tile limit for fuel targets in checkBytes.
     */
    static final int MAXWELL_DYNAMIC_BYTES = 1024;
    /**
     * Room each APU tile may grow by. The constructor reserves it, and both configureApu and APU
     * fuel fills refuse any tile larger than its original size plus this.
     */
    private static final int APU_DYNAMIC_BYTES = 2048;
    private final boolean speedModule;
    final NativeVehicleAutonavigation.Module autonavigation;
    /**
     * LinkedHashMap keeps snapshot order, so APUs are ticked, listed in apuFlags and drained in a
     * stable order; batteries below likewise.
     */
    private final Map<BlockPos, NativeVehicleApu> generators = new LinkedHashMap<>();
    private final Map<BlockPos, NativeVehicleBatteries> batteries = new LinkedHashMap<>();
    /**
     * Edited tile per position, filled by store and expireCouplerOverride; snapshot() puts these
     * in place of the input cells.
     */
    private final Map<BlockPos, NativeRawCell> updates = new HashMap<>();
    /**
     * Bytes each position's tile last exceeded its original size by; growthDelta subtracts this so
     * only new growth is charged to the budget.
     */
    private final Map<BlockPos, Integer> growth = new HashMap<>();
    /**
     * Every snapshot cell by position, including cells without a tile and cells that are not
     * driven; used for neighbour lookups.
     */
    private final Map<BlockPos, NativeRawCell> states = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    /**
     * A position may hold several endpoints because add appends to a list; frozen once
     * construction has gathered them all.
     */
    private final Map<BlockPos, List<Endpoint>> mounted;
    private final List<ArmLink> armLinks = new ArrayList<>();
    private final NativeVehicleArms arms;
    final NativeVehicleCouplerControls couplers;
    /**
     * Buffers whose transmission is local, keyed by position; localLevel reads them as
     * neighbouring signal sources.
     */
    private final Map<BlockPos, BufferSignal> outputPositions = new HashMap<>();
    /**
     * Each buffer is listed under every channel in its settings; channelLevel reads these lists.
     */
    private final Map<Integer, List<BufferSignal>> outputChannels = new HashMap<>();
    private final List<NativeVehicleObservers.Receiver> observers;
    private final NativeVehiclePropulsion propulsion;
    private final NativeVehicleMeters controls;
    /**
     * Cache for snapshot(): the last input seen and the snapshot built from it.
     */
    private NativeTransferSnapshot savedInput, saved;
    /**
     * next and nextArm are the window starts for routes and arm links; availableBytes is the byte
     * budget left after reservations, extraBytes the growth recorded so far against it, and
     * savedArmRevision the arm revision at the last rebuild.
     */
    private int next, nextArm, availableBytes, extraBytes, savedArmRevision;
    /**
     * Starting at Long.MIN_VALUE makes the first real game time differ from tick, and the first
     * tick from conversionTick; fluidMassMb holds carried fluid in millibuckets, apart from APU
     * fuel.
     */
    private long tick = Long.MIN_VALUE, fluidMassMb, conversionTick = Long.MIN_VALUE;
    private NativeVehicleMekanismCube.Quantum forgeQuantum;
    /**
     * Set on any tile edit or APU state change and cleared only when snapshot() rebuilds.
     */
    private boolean changed;

    /**
     * Construction throws IllegalArgumentException when, among other cases, a machine has no room
     * for its dynamic data, two autonavigation modules are carried, or the total budget goes
     * negative. Pipes whose ends do not resolve throw NativeVehiclePipez.invalid().
     */
    NativeVehicleResources(NativeTransferSnapshot snapshot, Level world, NativeVehiclePropulsion propulsion, NativeVehicleMeters controls, Set<BlockPos> driven) {
        var registries = world.registryAccess();
        this.propulsion = propulsion;
        this.controls = controls;
        couplers = new NativeVehicleCouplerControls(snapshot, driven);
        var positions = new LinkedHashMap<BlockPos, List<Endpoint>>();
        var pipes = new ArrayList<NativeRawCell>();
        // The budget starts at the structure byte limit, minus what the snapshot already uses and
        // what the controls reserve. For example, a limit of 100000 with 60000 decoded and 4000
        // reserved leaves 36000 before the reservations below.
        availableBytes = NativeVehicleStructure.LIMITS.bytes() - snapshot.decodedBytes - controls.reservedBytes();
        boolean module = false;
        NativeVehicleAutonavigation.Module route = null;
        int routeModules = 0;
        for (var cell : snapshot.cells()) {
            states.put(cell.pos, cell);
            // Cells without a tile hold no resources; they stay in states only for neighbour
            // checks.
            if (!cell.hasTile()) continue;
            // Cells outside driven still add their stored fluid to the mass, but get no endpoints
            // and take part in no routes.
            if (!driven.contains(cell.pos)) {
                fluidMassMb += storedFluidMass(cell, registries);
                continue;
            }
            // Pipe cells are resolved after the constructor's main loop, because both pipe ends
            // need endpoints that may belong to later cells.
            if (NativeVehiclePipez.supports(cell.state)) pipes.add(cell);
            if (cell.state.getBlock() instanceof NativeApuBlock) {
                int original = cell.tile().sizeInBytes();
                // Rejects an APU whose tile already leaves less than APU_DYNAMIC_BYTES below the
                // per-tile limit.
                if (original > NativeVehicleStructure.LIMITS.tileBytes() - APU_DYNAMIC_BYTES) throw new IllegalArgumentException("APU has no space for carried fuel and channel settings");
                availableBytes -= APU_DYNAMIC_BYTES;
                var apu = new NativeVehicleApu(cell, registries);
                generators.put(cell.pos, apu);
                add(positions, cell.pos, new Endpoint(apu, NativeApuBlock.inlet(cell.state)));
            }
            if (cell.state.getBlock() instanceof NativeRackBlock) {
                var rack = new NativeVehicleBatteries(cell, registries);
                // One rack with a speed module turns the flag on for the whole vehicle.
                module |= rack.speedModule;
                for (var settings : rack.navigation) {
                    // The count rises before the marker is checked, so a second module throws even
                    // when the first module's marker is not a block item.
                    if (++routeModules > 1) throw new IllegalArgumentException("Use one Autonavigation Module per vehicle");
                    var marker = NativeRackData.marker(settings, registries);
                    // Only a marker that is a BlockItem sets the module; otherwise autonavigation
                    // stays null.
                    if (marker.getItem() instanceof BlockItem block)
                        route = new NativeVehicleAutonavigation.Module(cell.pos, block.getBlock(), settings);
                }
                // Empty racks are not kept, so they reserve no bytes and take no charge.
                if (!rack.empty()) {
                    if (cell.tile().sizeInBytes() + rack.growth > NativeVehicleStructure.LIMITS.tileBytes())
                        throw new IllegalArgumentException("Module Rack has no space for carried charge data");
                    availableBytes -= rack.growth;
                    batteries.put(cell.pos, rack);
                }
            }
            // owned returns null for blocks that are none of the supported stores, so ordinary
            // blocks add no endpoint.
            var endpoint = Endpoint.owned(cell, world);
            if (endpoint != null) {
                add(positions, cell.pos, endpoint);
                // Fluid in driven endpoints is counted here, while cells outside driven were
                // counted through storedFluidMass above, so no fluid is counted twice.
                if (endpoint.kind == NativePortKind.FLUID) fluidMassMb += endpoint.fluid.getAmount();
                // Buffers are also redstone sources: local ones feed localLevel, and each listed
                // channel feeds channelLevel.
                if (cell.state.getBlock() instanceof NativeBufferBlock buffer) {
                    var signal = BufferSignal.read(endpoint, buffer);
                    if (signal.local) outputPositions.put(cell.pos, signal);
                    for (int i = 0; i < signal.channels.size(); i++)
                        outputChannels.computeIfAbsent(signal.channels.get(i),
                                __ -> new ArrayList<>()).add(signal);
                }
            }
            // Only cells that propulsion knows as Maxwell tanks go further, and the cast below
            // relies on such a cell being a NativeBuilderCoreBlock.
            var tank = propulsion.tank(cell.pos);
            if (tank == null) continue;
            availableBytes -= MAXWELL_DYNAMIC_BYTES;
            var design = ((NativeBuilderCoreBlock) cell.state.getBlock()).design;
            var facing = (Direction) cell.state.getValue(NativeBuilderCoreBlock.FACING);
            var layout = NativeBuilderFormation.savedLayout(design, facing, cell.tile());
            // Inlets sit on the front, left and right faces of the saved layout, none on the back.
            // The front inlet is at z 0 and the width's face centre; the side inlets are at x 0 or
            // width - 1 and the depth's face centre; all are at the height's face centre.
            for (var side : new Direction[]{facing, facing.getCounterClockWise(), facing.getClockWise()}) {
                int x = side == facing ? MaxwellEngine.faceCenter(layout.width)
                        : side == facing.getCounterClockWise() ? 0 : layout.width - 1;
                int z = side == facing ? 0 : MaxwellEngine.faceCenter(layout.depth);
                var local = cell.pos.offset(layout.x(x, z), MaxwellEngine.faceCenter(layout.height), layout.z(x, z));
                // Each inlet is keyed at its own local position but backed by the core cell and
                // tank, so several positions feed one tank.
                add(positions, local, new Endpoint(cell, side, tank));
            }
        }
        this.speedModule = module;
        this.autonavigation = route;
        // Observers are built only from driven cells, yet they can look up every cell through
        // states.
        observers = NativeVehicleObservers.build(snapshot.cells().stream()
                .filter(cell -> driven.contains(cell.pos)).toList(), states);
        // Each observer gets a power endpoint at its inlet position whose inletSide DOWN means it
        // accepts only from the neighbour below it.
        for (var observer : observers)
            add(positions, observer.inlet, new Endpoint(states.get(observer.core), observer));
        // Arms reserve their own bytes; the check after this is the last place construction can
        // fail on the budget.
        arms = new NativeVehicleArms(states, registries);
        availableBytes -= arms.reservedBytes();
        if (availableBytes < 0) throw new IllegalArgumentException("Vehicle snapshot has no space for dynamic machine data");
        // For each column of a driven arm with transfer enabled, the endpoints on the block behind
        // the mount face become that link's base; relay pairs them with whatever the arm's far end
        // touches.
        for (var arm : arms.arms()) {
            if (!driven.contains(arm.cell.pos)) continue;
            var mode = arm.gear.settings().resourceTransfer();
            if (mode == ArmResource.DISABLED) continue;
            for (var column : arm.gear.columns()) {
                var local = arm.cell.pos.offset(column);
                var opposite = local.relative(arm.gear.mount().getOpposite());
                var base = positions.get(opposite);
                if (base != null) armLinks.add(new ArmLink(arm, local, List.copyOf(base)));
            }
        }
        // Map.copyOf makes the map unmodifiable and leaves its iteration order unspecified, so the
        // route order built below does not follow snapshot order.
        mounted = Map.copyOf(positions);
        // An APU counts as fed when the neighbour on its inlet side has a fluid endpoint emitting
        // toward it; pipe routes may also set this flag during tick.
        for (var apu : generators.values()) {
            var side = NativeApuBlock.inlet(apu.original.state);
            var sources = mounted.get(apu.original.pos.relative(side));
            apu.setInlet(sources != null && sources.stream().anyMatch(source ->
                    source.kind == NativePortKind.FLUID && source.emits(side.getOpposite())));
        }
        // For each endpoint and each face it emits on, every same-kind endpoint on the
        // neighbouring position that accepts on the facing side gets an unlimited route. A cell
        // never routes to itself, and mayRoute must allow the pair.
        for (var entry : mounted.entrySet()) {
            for (var source : entry.getValue())
                for (var side : Direction.values()) {
                    if (!source.emits(side)) continue;
                    var targets = mounted.get(entry.getKey().relative(side));
                    if (targets == null) continue;
                    for (var target : targets)
                        if (!source.cell.pos.equals(target.cell.pos) && source.kind == target.kind
                                && target.accepts(side.getOpposite()) && mayRoute(source,target))
                            routes.add(new Route(source, target, Integer.MAX_VALUE, false));
                }
        }
        // Each pipe links the fluid endpoint emitting toward its extracting side to the one
        // accepting from its delivering side, capped at NativeVehiclePipez.rate().
        for (var cell : pipes) {
            var connection = NativeVehiclePipez.connection(cell.state, cell.tile());
            var extractPos = cell.pos.relative(connection.extracting());
            var deliverPos = cell.pos.relative(connection.delivering());
            var extract = fluidEndpoint(extractPos, connection.extracting().getOpposite(), true);
            var deliver = fluidEndpoint(deliverPos, connection.delivering().getOpposite(), false);
            if (extract == null || deliver == null || extract.cell.pos.equals(deliver.cell.pos))
                throw NativeVehiclePipez.invalid();
            routes.add(new Route(extract, deliver, NativeVehiclePipez.rate(), true));
        }
    }

    /**
     * Returns the first fluid endpoint at pos that emits (when extracting) or accepts (when
     * delivering) on face, or null if none matches.
     */
    private Endpoint fluidEndpoint(BlockPos pos, Direction face, boolean extract) {
        for (var endpoint : mounted.getOrDefault(pos, java.util.List.of()))
            if (endpoint.kind == NativePortKind.FLUID && (extract ? endpoint.emits(face) : endpoint.accepts(face)))
                return endpoint;
        return null;
    }

    boolean speedModule() {
        return speedModule;
    }

    private void add(Map<BlockPos, List<Endpoint>> positions, BlockPos pos, Endpoint endpoint) {
        positions.computeIfAbsent(pos, __ -> new ArrayList<>()).add(endpoint);
    }

    List<NativeVehicleObservers.Receiver> observers() {
        return observers;
    }

    /**
     * Maps a position on a Maxwell engine to its core: a core returns itself, and a builder part
     * adds the ConstructorOwner offset from its tile. The result is kept only if propulsion knows
     * it as a tank; anything else gives null.
     */
    BlockPos engineOwner(BlockPos target) {
        if (propulsion.tank(target) != null) return target;
        var cell = states.get(target);
        if (cell == null || !(cell.state.getBlock() instanceof NativeBuilderPartBlock)) return null;
        var owner = target.offset(BlockPos.of(cell.tile().getLong("ConstructorOwner")));
        return propulsion.tank(owner) == null ? null : owner;
    }

    /**
     * Fluid moved into an APU leaves fluidMassMb and shows up in APU fuel, while fluid moved into
     * a Maxwell tank leaves both. The millibucket total is divided by 1000.
     */
    double fluidMass() {
        long total = fluidMassMb;
        for (var apu : generators.values()) total += apu.state.fuel();
        return total / 1000.0D;
    }

    int batteryCharge() {
        int total = 0;
        for (var rack : batteries.values()) total += rack.charge();
        return total;
    }

    NativeVehicleApu apu(BlockPos pos) {
        return generators.get(pos);
    }

    /**
     * Two ints per APU in generator order, gauge position then appearance; two APUs give an array
     * of length 4.
     */
    int[] apuFlags() {
        var result = new int[generators.size() * 2];
        int index = 0;
        for (var apu : generators.values()) {
            result[index++] = NativeVehiclePropulsion.gaugePosition(apu.original.pos);
            result[index++] = apu.appearance();
        }
        return result;
    }

    /**
     * Applies the settings and serialises the APU into its tile. If the tile would exceed its
     * original size plus APU_DYNAMIC_BYTES, the previous settings are restored and false is
     * returned; an unknown position also gives false.
     */
    boolean configureApu(BlockPos local, NativeApuState.Settings settings,
                         net.minecraft.core.HolderLookup.Provider registries) {
        var apu = generators.get(local);
        if (apu == null) return false;
        var previous = apu.state.settings();
        apu.state.configure(settings);
        CompoundTag tile = apu.original.tile();
        apu.state.write(tile, registries);
        if (tile.sizeInBytes() > apu.original.tile().sizeInBytes() + APU_DYNAMIC_BYTES) {
            apu.state.configure(previous);
            return false;
        }
        apu.changed();
        changed = true;
        return true;
    }

    void closeOutputs() {
        for (var apu : generators.values()) apu.close();
    }

    /**
     * Fluid mass of a whole snapshot from stored tile contents alone, counting every cell and
     * building no endpoints.
     */
    static double fluidMass(NativeTransferSnapshot snapshot,
                            net.minecraft.core.HolderLookup.Provider registries) {
        long total = 0L;
        for (var cell : snapshot.cells()) total += storedFluidMass(cell, registries);
        return total / 1000.0D;
    }

    /**
     * Picks the stored amount by block type; fluidContents throws on malformed or over-capacity
     * tags, so a bad tile fails the caller. Blocks of other types count as 0.
     */
    private static int storedFluidMass(NativeRawCell cell,
                                       net.minecraft.core.HolderLookup.Provider registries) {
        var block = cell.state.getBlock();
        if (block instanceof NativeApuBlock) return NativeApuState.read(cell.tile(), registries).fuel();
        if (block instanceof NativeBufferBlock buffer && !buffer.battery)
            return fluidContents(cell.tile(), "NativeTankFluid", 16_000, registries).getAmount();
        if (NativeVehicleMekanismTank.supports(cell.state))
            return NativeVehicleMekanismTank.contents(cell.tile(), registries).getAmount();
        if (block instanceof NativePortBlock port && port.kind == NativePortKind.FLUID)
            return fluidContents(cell.tile(), "PortFluid", 64_000, registries).getAmount();
        return 0;
    }

    /**
     * The order within a tick matters: APU generation and observer sampling run before arms and
     * transfers, and APUs publish only after recharge, so what they publish includes the whole
     * tick's draws.
     */
    void tick(NativeGroundVehicle craft) {
        // Runs only on the server and at most once per game time.
        if (!(craft.level() instanceof ServerLevel level) || tick == level.getGameTime()) return;
        tick = level.getGameTime();
        for (var apu : generators.values()) {
            var signal = apu.state.settings().activation();
            // An APU with no activation channels follows neighbouring redstone, otherwise the
            // strongest level on its channels; any level above 0 runs it.
            int level_ = signal.isEmpty() ? localLevel(apu.original.pos) : channelLevel(craft, apu.original.pos, signal);
            changed |= apu.generate(tick, level_ > 0);
        }
        for (var observer : observers) observer.sample(craft, this);
        arms.tick(craft, this);
        // Arm links share the same windowed walk as routes, with their own start index.
        int armCount = armLinks.size();
        int armVisited = Math.min(ROUTES_PER_TICK, armCount);
        for (int i = 0; i < armVisited; i++)
            relay(craft, armLinks.get((nextArm + i) % armCount), level.registryAccess());
        // The start advances by the window size, or by one when every link fit, so the order still
        // rotates. With 300 links the start goes 0, 192, 84; with 5 links it goes 0, 1, 2.
        if (armCount != 0) nextArm = (nextArm + (armVisited == armCount ? 1 : armVisited)) % armCount;
        int count = routes.size();
        int visited = Math.min(ROUTES_PER_TICK, count);
        for (int i = 0; i < visited; i++) {
            var route = routes.get((next + i) % count);
            // A pipe feeding an APU marks that APU's inlet as connected the first time it runs.
            if (route.pipe && route.target.apu != null && !route.target.apu.inlet()) {
                route.target.apu.setInlet(true);
                changed = true;
            }
            transfer(craft, route.source, route.target, level.registryAccess(), route.limit);
        }
        if (count != 0) next = (next + (visited == count ? 1 : visited)) % count;
        // Observer power and battery recharge draw on APUs and racks directly, not through
        // endpoint budgets.
        supplyObservers();
        rechargeBatteries();
        for (var apu : generators.values()) apu.publish(craft);
    }

    /**
     * Each requesting observer takes up to 20 per tick, first from APUs in order, then from racks,
     * stopping once it is satisfied; with neither present nothing is done.
     */
    private void supplyObservers() {
        if (generators.isEmpty() && batteries.isEmpty()) return;
        for (var observer : observers) {
            if (!observer.requested) continue;
            // Asks the observer how much of 20 it would take; the false calls below commit each
            // amount actually moved.
            int wanted = observer.power.receive(tick, 20, true);
            for (var apu : generators.values()) {
                if (wanted == 0) break;
                int moved = apu.supply(tick, wanted, false);
                observer.power.receive(tick, moved, false);
                wanted -= moved;
                changed |= moved > 0;
            }
            for (var rack : batteries.values()) {
                if (wanted == 0) break;
                int moved = rack.transfer(wanted, false);
                observer.power.receive(tick, moved, false);
                wanted -= moved;
                changed |= moved > 0;
            }
        }
    }

    /**
     * Each running APU offers up to 80 to each rack in turn. The offer is measured first, the rack
     * takes what it can, and only that amount is drawn from the APU.
     */
    private void rechargeBatteries() {
        if (batteries.isEmpty()) return;
        for (var apu : generators.values()) {
            if (!apu.state.running()) continue;
            for (var rack : batteries.values()) {
                int available = apu.supply(tick, 80, true);
                if (available == 0) break;
                int moved = rack.transfer(available, true);
                apu.supply(tick, moved, false);
                changed |= moved > 0;
            }
        }
    }

    boolean armsReadyToPark() {
        return arms.readyToPark();
    }

    Set<BlockPos> armPayloadRoots() {
        return arms.payloadRoots();
    }

    NativeGearEntity armAt(BlockPos root) {
        return arms.gearAt(root);
    }

    int armRevision() {
        return arms.revision();
    }

    CompoundTag armPoses() {
        return arms.poses();
    }

    List<AABB> armCollision() {
        return arms.collision();
    }

    Map<BlockPos, List<AABB>> armCollisionByRoot() {
        return arms.collisionByRoot();
    }

    /**
     * Resolves the block the arm's far end touches; links whose far end touches nothing, or no
     * mounted position, do nothing. Transfers go between those endpoints and the arm's base in the
     * direction resourceOut selects, with no throughput cap.
     */
    private void relay(NativeGroundVehicle craft, ArmLink link, HolderLookup.Provider registries) {
        var gear = link.arm.gear;
        var far = NativeGearResourceTransfer.carriedEndpoint(gear, link.mounting);
        if (far == null) return;
        var targets = mounted.get(far.cell());
        if (targets == null) return;
        // DISABLED maps to null, which matches no endpoint kind, so such a link moves nothing.
        var kind = switch (gear.settings().resourceTransfer()) {
            case ITEM -> NativePortKind.MATTER;
            case FLUID -> NativePortKind.FLUID;
            case POWER -> NativePortKind.POWER;
            case DISABLED -> null;
        };
        // resourceOut moves resources from the contacted block into the arm's base
        boolean inward = gear.settings().resourceOut();
        var from = inward ? targets : link.base;
        var to = inward ? link.base : targets;
        // Inward, sources must emit on the far face and targets accept on the mount face; outward
        // the two faces swap.
        var sourceFace = inward ? far.face() : gear.mount();
        var targetFace = inward ? gear.mount() : far.face();
        for (var source : from)
            if (source.kind == kind && source.emits(sourceFace))
                for (var target : to)
                    if (!source.cell.pos.equals(target.cell.pos) && target.kind == kind
                            && target.accepts(targetFace) && mayRoute(source,target))
                        transfer(craft, source, target, registries);
    }

    private static boolean pulls(Endpoint endpoint) {
        return endpoint.config != null && endpoint.config.settings().pullInputs;
    }

    /**
     * A pair may route only when the source pushes (a configured port, an rftools cell or an
     * ejecting cube), the target pulls, or the target is an APU. Two unconfigured stores therefore
     * never feed each other.
     */
    private static boolean mayRoute(Endpoint source, Endpoint target) {
        return source.config != null || source.rftools || source.cube != null && source.cube.ejecting() ||
                pulls(target) || target.apu != null;
    }

    /**
     * Used by arm relays, which have no per-route throughput cap.
     */
    private void transfer(NativeGroundVehicle craft, Endpoint from, Endpoint to,
                          HolderLookup.Provider registries) {
        transfer(craft, from, to, registries, Integer.MAX_VALUE);
    }

    /**
     * Refreshes both endpoints' budgets for this tick and skips inactive pairs or spent sources. A
     * cube source only moves when the target pulls or its automatic check passes for the
     * neighbouring redstone level; power() charges its own budget.
     */
    private void transfer(NativeGroundVehicle craft, Endpoint from, Endpoint to,
                          HolderLookup.Provider provider, int throughput) {
        prepare(craft, from);
        prepare(craft, to);
        if (!from.active || !to.active || from.remaining == 0) return;
        if (from.cube != null && !pulls(to)
                && !from.cube.automatic(localLevel(from.cell.pos))) return;
        switch (from.kind) {
            case POWER -> power(from, to);
            case FLUID -> from.remaining -= fluid(from, to, provider, throughput);
            case MATTER -> from.remaining -= items(from, to, provider);
        }
    }

    /**
     * Runs once per endpoint per tick. It resets remaining to limit, the rftools input budget, and
     * the cube's joule budget from its output, then works out whether the endpoint is active.
     */
    private void prepare(NativeGroundVehicle craft, Endpoint endpoint) {
        if (endpoint.budgetTick == tick) return;
        endpoint.budgetTick = tick;
        endpoint.remaining = endpoint.limit;
        if (endpoint.rftools) endpoint.inputRemaining = endpoint.limit;
        if (endpoint.cube != null) endpoint.joulesRemaining = endpoint.cube.output();
        endpoint.active = endpoint.config == null || activated(craft, endpoint);
    }

    /**
     * redstoneMode 0 is always on, mode 1 needs a level above 0, and any other mode needs level 0.
     */
    private boolean activated(NativeGroundVehicle craft, Endpoint endpoint) {
        var config = endpoint.config;
        if (config.redstoneMode() == 0) return true;
        int level = config.channels().isEmpty() ? localLevel(endpoint.cell.pos)
                : channelLevel(craft, endpoint.cell.pos, config.channels());
        return (level > 0) == (config.redstoneMode() == 1);
    }

    /**
     * Strongest signal among the six neighbours: a redstone block returns 15 at once, otherwise
     * local buffer outputs and control outputs at that neighbour count.
     */
    int localLevel(BlockPos receiver) {
        int level = 0;
        for (var side : Direction.values()) {
            var source = receiver.relative(side);
            var cell = states.get(source);
            if (cell != null && cell.state.is(Blocks.REDSTONE_BLOCK)) return 15;
            var buffer = outputPositions.get(source);
            if (buffer != null) level = Math.max(level, buffer.level());
            level = Math.max(level, controls.localOutput(source));
        }
        return level;
    }

    boolean hasLocalOutputs() {
        return !outputPositions.isEmpty() || controls.hasLocalOutput();
    }

    /**
     * Strongest level across channels from controls, world redstone channels at the receiver's
     * world position, and buffers on the channel whose finite range covers the receiver. It stops
     * early at 15, the highest level.
     */
    int channelLevel(NativeGroundVehicle craft, BlockPos receiver, ChannelList channels) {
        if (channels.isEmpty()) return 0;
        var level = (ServerLevel) craft.level();
        // World channels are looked up at the receiver's world block; buffer ranges below are
        // measured in local positions.
        var physical = BlockPos.containing(NativeVehicleObservers.worldPoint(craft, receiver));
        int result = controls.channelOutput(receiver, channels);
        if (result == 15) return result;
        for (int i = 0; i < channels.size(); i++) {
            int channel = channels.get(i);
            result = Math.max(result, NativeRedstoneChannels.level(level, physical, channel));
            if (result == 15) break;
            var outputs = outputChannels.get(channel);
            if (outputs == null) continue;
            for (var output : outputs) {
                var source = output.source.cell.pos;
                if (ChannelSpatialPolicy.finiteContains(source.getX(), source.getY(),
                        source.getZ(), receiver.getX(), receiver.getY(), receiver.getZ(),
                        output.range)) result = Math.max(result, output.level());
            }
            if (result == 15) break;
        }
        return result;
    }

    /**
     * Clears the coupler's manual state in its tile and queues the edited tile for the next
     * snapshot.
     */
    void expireCouplerOverride(BlockPos position) {
        var cell = states.get(position);
        var tile = cell.tile();
        NativeCouplerEntity.expireManualState(tile);
        updates.put(position, new NativeRawCell(position, cell.state, tile,
                NativeVehicleStructure.LIMITS.tileBytes()));
        changed = true;
    }

    /**
     * Returns the input untouched when nothing is edited or carried. Otherwise it rebuilds when
     * changed, the input or the arm revision differs, and reuses the cached result the rest of the
     * time. APUs and racks serialise their live state, and other cells take their queued update
     * with arm state applied.
     */
    NativeTransferSnapshot snapshot(NativeTransferSnapshot input,
                                    HolderLookup.Provider registries) {
        if (updates.isEmpty() && arms.revision() == 0 && generators.isEmpty() && batteries.isEmpty())
            return input;
        if (changed || savedInput != input || savedArmRevision != arms.revision()) {
            var result = new ArrayList<NativeRawCell>(input.cells().size());
            for (var cell : input.cells()) {
                var apu = generators.get(cell.pos);
                var batteryRack = batteries.get(cell.pos);
                if (apu != null) result.add(apu.saved(registries));
                else if (batteryRack != null) result.add(batteryRack.saved(registries));
                else result.add(arms.updated(updates.getOrDefault(cell.pos, cell), registries));
            }
            savedArmRevision = arms.revision();
            saved = new NativeTransferSnapshot(result, NativeVehicleStructure.LIMITS);
            savedInput = input;
            changed = false;
        }
        return saved;
    }

    /**
     * Moves energy in whole packets. Both ends in the same system use Quantum.ONE; mixed ends use
     * the current conversion quantum. For example, with joules 5 and forge 2, a cube source with
     * 23 budget gives 4 packets; a target with 7 room gives 3 packets. Then 15 joules are debited
     * and 6 credited.
     */
    private void power(Endpoint from, Endpoint to) {
        boolean fromRf = from.cube != null, toRf = to.cube != null;
        var quantum = fromRf == toRf ? NativeVehicleMekanismCube.Quantum.ONE : forgeQuantum();
        // No conversion quantum this tick means mixed-system pairs move nothing.
        if (quantum == null) return;
        long fromUnit = fromRf ? quantum.joules() : quantum.forge();
        long toUnit = toRf ? quantum.joules() : quantum.forge();
        long availableDebit = fromRf ? from.joulesRemaining : from.remaining;
        long packets = Math.min(from.energy, availableDebit) / fromUnit;
        if (to.observer != null) {
            // An observer that is not requesting takes nothing; otherwise its room is what it
            // reports for 20.
            if (!to.observer.requested) return;
            packets = Math.min(packets, to.observer.power.receive(tick, 20, true) / toUnit);
        } else {
            long capacity = toRf ? to.cube.capacity() : to.capacity;
            long limit = capacity - to.energy;
            if (to.rftools) limit = Math.min(limit, to.inputRemaining);
            packets = Math.min(packets, limit / toUnit);
        }
        if (packets == 0) return;
        long debit = packets * fromUnit, credit = packets * toUnit;
        // Both new tiles are built and size-checked before either energy field changes, so a
        // refused write leaves both energy values as they were.
        var speculative = energyTag(from, from.energy - debit);
        if (to.observer == null) {
            var targetTag = energyTag(to, to.energy + credit);
            if (!checkBytes(from, speculative, to, targetTag)) return;
            to.energy += credit;
            if (to.rftools) to.inputRemaining -= Math.toIntExact(credit);
            store(to, targetTag);
        } else to.observer.power.receive(tick, Math.toIntExact(credit), false);
        from.energy -= debit;
        if (fromRf) from.joulesRemaining -= debit;
        else from.remaining -= Math.toIntExact(debit);
        store(from, speculative);
    }

    /**
     * The conversion quantum is fetched at most once per tick and reused for every power transfer
     * in it.
     */
    private NativeVehicleMekanismCube.Quantum forgeQuantum() {
        if (conversionTick != tick) {
            conversionTick = tick;
            forgeQuantum = NativeVehicleMekanismCube.forgeQuantum();
        }
        return forgeQuantum;
    }

    /**
     * Writes the energy in the endpoint's own format; Math.toIntExact throws if an int-based store
     * would get a value beyond int range.
     */
    private static CompoundTag energyTag(Endpoint endpoint, long energy) {
        var tile = endpoint.cell.tile();
        if (endpoint.rftools) NativeVehicleRftoolsCell.write(tile, Math.toIntExact(energy));
        else if (endpoint.cube == null) tile.putInt(endpoint.key, Math.toIntExact(energy));
        else NativeVehicleMekanismCube.write(tile, energy);
        return tile;
    }

    /**
     * Returns how much fluid moved. The amount is the smallest of throughput, the source budget
     * and its contents, and the target decides what it accepts. For example, with a pipe rate of
     * 100, a budget of 250 and 80 carried, 80 is offered; a plain tank with 50 free accepts 50 and
     * the source keeps 30.
     */
    private int fluid(Endpoint from, Endpoint to, HolderLookup.Provider registries, int throughput) {
        var carried = from.fluid;
        if (carried.isEmpty()) return 0;
        int amount = Math.min(throughput, Math.min(from.remaining, carried.getAmount()));
        int accepted;
        if (to.apu != null) accepted = to.apu.state.fill(carried.copyWithAmount(amount), true);
        else if (to.fuel != null) accepted = to.inlet.fill(carried.copyWithAmount(amount), IFluidHandler.FluidAction.SIMULATE);
        else {
            // A plain tank holding a different fluid, or the same fluid with other components,
            // refuses; an empty one takes any fluid.
            if (!to.fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(carried, to.fluid)) return 0;
            accepted = Math.min(amount, to.capacity - to.fluid.getAmount());
        }
        if (accepted <= 0) return 0;
        var next = carried.copyWithAmount(carried.getAmount() - accepted);
        // The target's current amount plus what it accepted becomes the contents written into its
        // tag.
        int targetAmount = to.apu != null ? to.apu.state.fuel() : to.fuel == null ? to.fluid.getAmount() : to.fuel.amount();
        var addition = carried.copyWithAmount(targetAmount + accepted);
        var sourceTag = fluidTag(from.cell, from.key, next, registries);
        // An APU target's tag starts from apu.saved, so it reflects the APU's live fuel and
        // settings.
        var targetTag = fluidTag(to.apu == null ? to.cell : to.apu.saved(registries), to.key, addition, registries);
        if (to.apu != null) {
            // APU targets follow their own size rule instead of checkBytes: original size plus
            // APU_DYNAMIC_BYTES, with only the source's growth charged to the budget.
            if (targetTag.sizeInBytes() > to.originalBytes + APU_DYNAMIC_BYTES
                    || sourceTag.sizeInBytes() > NativeVehicleStructure.LIMITS.tileBytes()
                    || extraBytes + growthDelta(from, sourceTag) > availableBytes) return 0;
            // The real fill must match the simulated one, because both tags were built for that
            // amount.
            if (to.apu.state.fill(carried.copyWithAmount(accepted), false) != accepted)
                throw new IllegalStateException("Carried APU inlet changed during local transfer");
            to.apu.changed();
            fluidMassMb -= accepted;
        } else {
            if (!checkBytes(from, sourceTag, to, targetTag)) return 0;
            if (to.fuel != null) {
                if (to.inlet.fill(carried.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE) != accepted)
                    throw new IllegalStateException("Carried Maxwell inlet changed during local transfer");
                propulsion.fuelChanged();
                fluidMassMb -= accepted;
                // Maxwell targets only record byte growth; the fill itself went through the tank's
                // inlet, not into updates.
                recordGrowth(to, targetTag);
            } else {
                to.fluid = addition;
                store(to, targetTag);
            }
        }
        from.fluid = next;
        store(from, sourceTag);
        return accepted;
    }

    /**
     * Moves from at most one source slot per call, scanning from itemCursor. Target slots with the
     * same item, or empty slots, are filled to min(64, max stack). For example, 40 items with a
     * budget of 32 put 4 into a slot holding 60 and 28 into an empty slot, moving 32. Work happens
     * on copies until both tags pass.
     */
    private int items(Endpoint from, Endpoint to, HolderLookup.Provider registries) {
        var source = from.inventory;
        var target = to.inventory;
        for (int offset = 0; offset < source.size(); offset++) {
            int index = (from.itemCursor + offset) % source.size();
            var stack = source.get(index);
            if (stack.isEmpty()) continue;
            int remaining = Math.min(stack.getCount(), from.remaining);
            var targetUpdate = NonNullList.withSize(target.size(), ItemStack.EMPTY);
            for (int i = 0; i < target.size(); i++) targetUpdate.set(i, target.get(i));
            for (int i = 0; i < target.size() && remaining > 0; i++) {
                var existing = target.get(i);
                if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) continue;
                int space = Math.min(64, stack.getMaxStackSize()) - existing.getCount();
                int amount = Math.min(remaining, space);
                if (amount > 0) {
                    targetUpdate.set(i, stack.copyWithCount(existing.getCount() + amount));
                    remaining -= amount;
                }
            }
            int moved = Math.min(stack.getCount(), from.remaining) - remaining;
            if (moved == 0) continue;
            var sourceUpdate = NonNullList.withSize(source.size(), ItemStack.EMPTY);
            for (int i = 0; i < source.size(); i++) sourceUpdate.set(i, source.get(i));
            sourceUpdate.set(index, stack.copyWithCount(stack.getCount() - moved));
            CompoundTag sourceTag, targetTag;
            try {
                sourceTag = itemTag(from, sourceUpdate, registries);
                targetTag = itemTag(to, targetUpdate, registries);
            } catch (IllegalArgumentException unsupported) { continue; }
            if (!checkBytes(from, sourceTag, to, targetTag)) continue;
            from.inventory = sourceUpdate;
            to.inventory = targetUpdate;
            // The cursor moves past the used slot, so the next call starts with the following
            // slot.
            from.itemCursor = (index + 1) % source.size();
            store(from, sourceTag);
            store(to, targetTag);
            return moved;
        }
        return 0;
    }

    /**
     * Both tiles must stay under the per-tile limit, with Maxwell targets keeping
     * MAXWELL_DYNAMIC_BYTES free. Their combined new growth must fit what remains of
     * availableBytes.
     */
    private boolean checkBytes(Endpoint a, CompoundTag first, Endpoint b, CompoundTag second) {
        int limit = NativeVehicleStructure.LIMITS.tileBytes();
        return first.sizeInBytes() <= limit
                && second.sizeInBytes() <= limit - (b.fuel == null ? 0 : MAXWELL_DYNAMIC_BYTES)
                && extraBytes + growthDelta(a, first) + growthDelta(b, second) <= availableBytes;
    }

    /**
     * Growth above the original size, less what is already recorded for this position. It can be
     * negative: with an original of 500, 40 recorded and a new size of 530, the delta is -10,
     * which gives bytes back.
     */
    private int growthDelta(Endpoint endpoint, CompoundTag next) {
        return Math.max(0, next.sizeInBytes() - endpoint.originalBytes)
                - growth.getOrDefault(endpoint.cell.pos, 0);
    }

    /**
     * Keeps extraBytes equal to the sum of the growth recorded for every position.
     */
    private void recordGrowth(Endpoint endpoint, CompoundTag next) {
        extraBytes += growthDelta(endpoint, next);
        growth.put(endpoint.cell.pos, Math.max(0, next.sizeInBytes() - endpoint.originalBytes));
    }

    /**
     * Every committed endpoint edit passes through here, so the byte accounting, the queued update
     * and the changed flag stay in step.
     */
    private void store(Endpoint endpoint, CompoundTag tile) {
        recordGrowth(endpoint, tile);
        var cell = endpoint.cell;
        updates.put(cell.pos, new NativeRawCell(cell.pos, cell.state, tile, NativeVehicleStructure.LIMITS.tileBytes()));
        changed = true;
    }

    /**
     * An absent key reads as empty. A present one must parse to a non-empty stack within capacity
     * that saves back to exactly the same tag; otherwise it throws.
     */
    private static FluidStack fluidContents(CompoundTag raw, String key, int capacity,
                                            HolderLookup.Provider registries) {
        if (!raw.contains(key)) return FluidStack.EMPTY;
        var parsed = FluidStack.parse(registries, raw.get(key))
                .orElseThrow(() -> new IllegalArgumentException("Invalid carried tank contents"));
        if (parsed.isEmpty() || parsed.getAmount() > capacity
                || !parsed.save(registries).equals(raw.get(key)))
            throw new IllegalArgumentException("Invalid carried tank identity or amount");
        return parsed;
    }

    /**
     * The fluid_tanks key goes through the tank's own writer; for other keys, empty contents
     * remove the key instead of writing an empty stack.
     */
    private static CompoundTag fluidTag(NativeRawCell source, String key, FluidStack contents,
                                        HolderLookup.Provider registries) {
        var tile = source.tile();
        if ("fluid_tanks".equals(key)) NativeVehicleMekanismTank.write(tile, contents, registries);
        else if (contents.isEmpty()) tile.remove(key);
        else tile.put(key, contents.save(registries));
        return tile;
    }

    /**
     * Port endpoints are written as PortItems rows of Slot and Item for non-empty slots and
     * re-read into a fresh list. Storage blocks are written and re-read likewise, so a bad result
     * throws IllegalArgumentException for items() to catch. Other containers use ContainerHelper.
     */
    private static CompoundTag itemTag(Endpoint endpoint, NonNullList<ItemStack> contents,
                                       HolderLookup.Provider registries) {
        var tile = endpoint.cell.tile();
        if (endpoint.config != null) {
            var items = new ListTag();
            for (int i = 0; i < contents.size(); i++)
                if (!contents.get(i).isEmpty()) {
                    var tag = new CompoundTag();
                    tag.putInt("Slot", i);
                    tag.put("Item", contents.get(i).save(registries));
                    items.add(tag);
                }
            tile.put("PortItems", items);
            Endpoint.readMatter(tile, NonNullList.withSize(contents.size(), ItemStack.EMPTY), registries);
        } else if (endpoint.cell.state.getBlock() instanceof NativeStorageBlock) {
            NativeStorageInventory.write(tile, contents,
                    registries);
            NativeStorageInventory.read(tile, registries, NativeStorageInventory.empty());
        } else ContainerHelper.saveAllItems(tile, contents, registries);
        return tile;
    }

    /**
     * limit caps each transfer on the route; pipe marks routes made from pipes, which also flag
     * APU inlets.
     */
    private record Route(Endpoint source, Endpoint target, int limit, boolean pipe) {}
    /**
     * mounting is the arm column's local position; base is the endpoint list found behind the
     * mount face.
     */
    private record ArmLink(NativeVehicleArms.Arm arm, BlockPos mounting, List<Endpoint> base) {}
    /**
     * Settings come from ForgeData, VandorTransmission, main. Missing channels default to an empty
     * list, and a missing Local flag defaults to true for fluid buffers and false for battery
     * buffers.
     */
    private record BufferSignal(Endpoint source, ChannelList channels, int range, boolean local) {
        static BufferSignal read(Endpoint source, NativeBufferBlock buffer) {
            var main = source.cell.tile().getCompound("ForgeData")
                    .getCompound("VandorTransmission").getCompound("main");
            var channels = TransmissionSettings.readChannels(main.contains("Channels", Tag.TAG_INT_ARRAY),
                    main.getIntArray("Channels"), ChannelList.EMPTY);
            int range = TransmissionSettings.readRange(main.contains("Range", Tag.TAG_INT),
                    main.getInt("Range"), true);
            boolean local = TransmissionSettings.readLocal(main.contains("Local", Tag.TAG_BYTE),
                    main.getBoolean("Local"), !buffer.battery);
            return new BufferSignal(source, channels, range, local);
        }

        /**
         * Reads the endpoint's live energy or fluid, so the signal follows transfers made earlier
         * in the same tick.
         */
        int level() {
            int amount = source.kind == NativePortKind.POWER
                    ? Math.toIntExact(source.energy) : source.fluid.getAmount();
            return NativeBufferOutput.level(amount, source.capacity);
        }
    }
    /**
     * One side-aware store of a single resource kind, with mutable contents and per-tick budgets;
     * changes reach the vehicle only through store.
     */
    private static final class Endpoint {
        final NativeRawCell cell;
        final NativePortKind kind;
        final NativePortData.Configuration config;
        final String key;
        /**
         * originalBytes is the tile size at load, the base for all growth accounting.
         */
        final int capacity, originalBytes;
        final int limit;
        /**
         * When set, the endpoint emits and accepts only on sides along this axis; null means every
         * side.
         */
        Direction.Axis axis;
        /**
         * When set, the endpoint never emits and accepts only on this side.
         */
        Direction inletSide;
        NativeMaxwellTank fuel;
        NativeVehicleApu apu;
        NativeVehicleObservers.Receiver observer;
        IFluidHandler inlet;
        /**
         * remaining is the export budget for this tick; inputRemaining is the input budget used
         * only by rftools targets; itemCursor is the next source slot to try.
         */
        int remaining, inputRemaining, itemCursor;
        long energy, joulesRemaining;
        NativeVehicleMekanismCube.Description cube;
        long budgetTick = Long.MIN_VALUE;
        boolean active = true;
        boolean rftools;
        FluidStack fluid = FluidStack.EMPTY;
        NonNullList<ItemStack> inventory;

        Endpoint(NativeRawCell cell, NativePortKind kind, NativePortData.Configuration config,
                 String key, int capacity) { this(cell, kind, config, key, capacity, Integer.MAX_VALUE); }
        /**
         * limit is the smallest of imported, BatteryLegacyRate (0 meaning no cap) and the
         * configured throughput (0 meaning no cap, clamped to int). With imported at its maximum,
         * no legacy rate and a throughput of 5000, limit is 5000.
         */
        Endpoint(NativeRawCell cell, NativePortKind kind, NativePortData.Configuration config,
                 String key, int capacity, int imported) {
            this.cell = cell;
            this.kind = kind;
            this.config = config;
            this.key = key;
            this.capacity = capacity;
            var tile = cell.tile();
            originalBytes = tile.sizeInBytes();
            long throughput = config == null ? 0 : config.settings().throughput;
            int legacy = tile.getInt("BatteryLegacyRate");
            int exportLimit = legacy == 0 ? Integer.MAX_VALUE : legacy;
            limit = Math.min(imported, Math.min(exportLimit, throughput == 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, throughput)));
            remaining = limit;
        }

        Endpoint(NativeRawCell cell, Direction side, NativeMaxwellTank tank) {
            // Uses the tank's capacity; fills go through the tank's inlet handler, not through the
            // core's tile.
            this(cell, NativePortKind.FLUID, null, "MaxwellFuel", tank.capacity());
            inletSide = side;
            fuel = tank;
            inlet = tank.inlet(() -> true, () -> {});
        }

        /**
         * Fuel is held in the APU's state, so fill() checks and commits against that state instead
         * of the endpoint's fluid field.
         */
        Endpoint(NativeVehicleApu apu, Direction side) {
            this(apu.original, NativePortKind.FLUID, null, "ApuFuel", 4000);
            inletSide = side;
            this.apu = apu;
        }

        Endpoint(NativeRawCell cell, NativeVehicleObservers.Receiver observer) {
            this(cell, NativePortKind.POWER, null, "", 20);
            inletSide = Direction.DOWN;
            this.observer = observer;
        }

        /**
         * Inlet-style endpoints never emit; cubes and rftools cells use their own per-side modes.
         */
        boolean emits(Direction side) {
            if (inletSide != null) return false;
            if (cube != null) return cube.emits(side);
            if (rftools) return NativeVehicleRftoolsCell.mode(cell.state, side).equals("output");
            // Unconfigured endpoints follow axis; configured ports emit only on faces set to
            // OUTPUT.
            return config == null
                    ? axis == null || axis == side.getAxis()
                    : config.settings().face(side.get3DDataValue()) == ResourcePortSettings.Face.OUTPUT;
        }

        boolean accepts(Direction side) {
            if (inletSide != null) return inletSide == side;
            if (cube != null) return cube.accepts(side);
            if (rftools) return NativeVehicleRftoolsCell.mode(cell.state, side).equals("input");
            return config == null
                    ? axis == null || axis == side.getAxis()
                    : config.settings().face(side.get3DDataValue()) == ResourcePortSettings.Face.INPUT;
        }

        /**
         * Special cells are checked before this mod's own blocks and return early with their own
         * readers. Other endpoints have their stored energy type and range, fluid or items checked
         * here, and bad data throws.
         */
        static Endpoint owned(NativeRawCell cell, Level world) {
            var registries = world.registryAccess();
            var block = cell.state.getBlock(); var raw = cell.tile();
            if (NativeVehicleRftoolsCell.supports(cell.state)) {
                var storage = NativeVehicleRftoolsCell.storage(cell);
                var result = new Endpoint(cell, NativePortKind.POWER, null, "", storage.capacity(), storage.rate());
                result.rftools = true;
                result.energy = storage.energy();
                return result;
            }
            if (NativeVehicleMekanismCube.supports(cell.state)) {
                var result = new Endpoint(cell, NativePortKind.POWER, null, "", 0);
                result.cube = NativeVehicleMekanismCube.read(cell, registries);
                result.energy = result.cube.joules();
                return result;
            }
            if (NativeVehicleMekanismTank.supports(cell.state)) {
                var result = new Endpoint(cell, NativePortKind.FLUID, null,
                        "fluid_tanks", NativeVehicleMekanismTank.capacity(cell, world));
                result.fluid = NativeVehicleMekanismTank.contents(raw, registries);
                if (result.fluid.getAmount() > result.capacity)
                    throw new IllegalArgumentException("Mekanism tank exceeds its tier capacity");
                return result;
            }
            Endpoint result;
            if (block instanceof NativeBufferBlock buffer) {
                // Battery buffers are configured power ports. Fluid buffers are unconfigured and
                // axis-bound, so they move fluid only when the other end pulls or is an APU.
                result = buffer.battery
                        ? new Endpoint(cell, NativePortKind.POWER, NativePortData.read(raw), "Energy", 100_000)
                        : new Endpoint(cell, NativePortKind.FLUID, null, "NativeTankFluid", 16_000);
                if (!buffer.battery)
                    result.axis = cell.state.getValue(NativeBufferBlock.FACING).getAxis();
            } else if (block instanceof NativePortBlock port) {
                var configuration = NativePortData.read(raw);
                result = switch (port.kind) {
                    case POWER -> new Endpoint(cell, port.kind, configuration, "PortEnergy", 1_000_000);
                    case FLUID -> new Endpoint(cell, port.kind, configuration, "PortFluid", 64_000);
                    case MATTER -> new Endpoint(cell, port.kind, configuration, "PortItems", 9);
                };
            } else if (block instanceof NativeStorageBlock || block instanceof BarrelBlock || block instanceof ChestBlock) {
                // An unopened loot container has no real items yet, so moving it is refused.
                if (raw.contains("LootTable"))
                    throw new IllegalArgumentException("Open the loot container before moving it");
                result = new Endpoint(cell, NativePortKind.MATTER, null, "Items", 27);
            } else return null;
            switch (result.kind) {
                case POWER -> {
                    // An energy tag of another type throws, while an absent key reads as 0.
                    if (raw.contains(result.key) && !raw.contains(result.key, Tag.TAG_INT))
                        throw new IllegalArgumentException("Invalid carried energy type");
                    result.energy = raw.getInt(result.key);
                    if (result.energy < 0 || result.energy > result.capacity)
                        throw new IllegalArgumentException("Invalid carried energy amount");
                }
                case FLUID -> result.fluid = NativeVehicleResources.fluidContents(raw, result.key,
                        result.capacity, registries);
                case MATTER -> {
                    result.inventory = NonNullList.withSize(result.capacity, ItemStack.EMPTY);
                    if (block instanceof NativeStorageBlock) result.inventory =
                            NativeStorageInventory.read(raw, registries, result.inventory);
                    else if (result.config != null) readMatter(raw, result.inventory, registries);
                    else ContainerHelper.loadAllItems(raw, result.inventory, registries);
                }
            }
            return result;
        }

        /**
         * Checks every row before use: the row count fits the slots, each slot is an int in range
         * and unused, and each stack is non-empty and within min(64, max stack). The Budget object
         * is shared across rows.
         */
        private static void readMatter(CompoundTag raw, NonNullList<ItemStack> stacks,
                                       HolderLookup.Provider registries) {
            if (raw.contains("PortItems") && !raw.contains("PortItems", Tag.TAG_LIST))
                throw new IllegalArgumentException("Invalid carried matter inventory");
            var list = raw.getList("PortItems", Tag.TAG_COMPOUND);
            // getList returns a different list when the stored elements are not compounds, so a
            // non-empty list of another element type is rejected.
            if (raw.get("PortItems") instanceof ListTag current && list != current && !current.isEmpty()
                    || list.size() > stacks.size())
                throw new IllegalArgumentException("Invalid carried matter rows");
            var budget = new NativeInventoryItems.Budget();
            for (var tag : list) {
                var row = (CompoundTag) tag;
                int slot = row.getInt("Slot");
                // A slot already filled by an earlier row counts as a duplicate and is rejected.
                if (!row.contains("Slot", Tag.TAG_INT) || !row.contains("Item", Tag.TAG_COMPOUND)
                        || slot < 0 || slot >= stacks.size() || !stacks.get(slot).isEmpty())
                    throw new IllegalArgumentException("Invalid carried matter slot");
                var stack = NativeInventoryItems.modern(row.getCompound("Item"), registries, budget);
                if (stack.isEmpty() || stack.getCount() > Math.min(64, stack.getMaxStackSize()))
                    throw new IllegalArgumentException("Invalid carried matter stack");
                stacks.set(slot, stack);
            }
        }
    }
}
