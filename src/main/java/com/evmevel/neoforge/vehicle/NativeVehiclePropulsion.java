/*
 * Works out a vehicle's mass, lift, hover capacity, thrust and formed Maxwell drive state from a
 * transfer snapshot of its blocks. The constructor walks every cell once. It adds up dry mass for
 * all of them, lift and thruster efficiency for driven propulsion blocks, and a Drive entry for
 * each driven, formed longburn core. Query methods combine those totals with fuel counted at call
 * time and with redstone signals, taken either from a live vehicle or, in preview, from the world.
 * Calls to configure, fuelChanged and burn set a dirty flag, and snapshot writes tank state back
 * into core tiles only after one of them has run.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.drives.MaxwellEngine;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderFormation;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.builders.NativeDriveSettings;
import com.evmevel.neoforge.builders.NativeMaxwellTank;
import com.evmevel.neoforge.gear.NativeCarriedArmOwnership;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.propulsion.PropulsionEmission;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.ConnectedSquare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class NativeVehiclePropulsion {
    /**
     * localPower is either 0 or 15, depending on whether a driven redstone block touches the
     * frame. powerPort is the offset from the core to the frame column at (width-1, depth-1),
     * which is where redstone signals are sampled.
     */
    private record Drive(NativeRawCell core, NativeDriveSettings settings, ChannelList channels, int width, NativeMaxwellTank tank, int localPower, BlockPos powerPort) {}

    /**
     * Insertion order follows source.cells(), so gauges() and engineSettings() list the drives in
     * the same stable order.
     */
    private final Map<BlockPos, Drive> drives = new LinkedHashMap<>();
    private final NativeTransferSnapshot source;
    /**
     * Cached result of snapshot(); it is returned unchanged until changed is set again.
     */
    private NativeTransferSnapshot saved;
    private double dryMass;
    private int liftBlocks;
    private double liftUnits;
    private double liftCapacity;
    private double thrusters;
    private boolean changed;
    /**
     * Upper bound on a gauge or engine array: two ints per drive, times the number of drives the
     * structure cell limit allows at 9 * MaxwellEngine.depth(3) cells each.
     */
    private static final int GAUGE_LIMIT = 2 * (NativeVehicleStructure.LIMITS.cells() / (9 * MaxwellEngine.depth(3)));

    /**
     * Builds the articulation topology from the raw blocks, and reads redstone from the world
     * around origin because no live vehicle exists yet.
     */
    public static Readout preview(NativeTransferSnapshot blocks, ServerLevel level, BlockPos origin) {
        var topology = NativeVehicleArticulation.build(blocks);
        var drive = new NativeVehiclePropulsion(blocks, level.registryAccess(), topology.drivenCells());
        return drive.readout(NativeVehicleResources.fluidMass(blocks, level.registryAccess()), value -> drive.previewSignal(value, level, origin), topology.sectionLift());
    }

    NativeVehiclePropulsion(NativeTransferSnapshot source, HolderLookup.Provider registries, Set<BlockPos> driven) {
        this.source = source;
        saved = source;
        var cells = new LinkedHashMap<BlockPos, NativeRawCell>();
        // Only driven cells go into this map, so redstone neighbours and joined nozzles are found
        // only among driven cells.
        for (var cell : source.cells()) if (driven.contains(cell.pos)) cells.put(cell.pos, cell);
        var efficiencies = new HashMap<BlockPos, Double>();
        for (var cell : source.cells()) {
            if (cell.state.getBlock() instanceof NativeBuilderCoreBlock core && core.design.drive() == NativeDriveDesign.LONGBURN && cell.state.getValue(NativeBuilderCoreBlock.FORMED)) {
                var tag = cell.tile();
                var facing = cell.state.getValue(NativeBuilderCoreBlock.FACING);
                var layout = NativeBuilderFormation.savedLayout(core.design, facing, tag);
                dryMass += MaxwellEngine.sizedDryMass(layout.width);
                var tank = NativeMaxwellTank.read(tag, registries);
                // An undriven core adds its fuel to dry mass here (amount / 1000) and gets no
                // Drive. Fuel in driven cores is counted later by fuel() so that it follows
                // burning.
                if (!driven.contains(cell.pos)) {
                    dryMass += tank.amount() / 1_000.0D;
                    continue;
                }
                BlockPos power = cell.pos.offset(layout.x(layout.width - 1, layout.depth - 1), 0, layout.z(layout.width - 1, layout.depth - 1));
                int localPower = 0;
                // Stops at the first frame part that touches a driven redstone block; that drive
                // then counts as fully powered (15).
                for (int x = 0; x < layout.width && localPower == 0; ++x) for (int y = 0; y < layout.height && localPower == 0; ++y) for (int z = 0; z < layout.depth && localPower == 0; ++z) {
                    if (!layout.frame(x, y, z)) continue;
                    BlockPos part = cell.pos.offset(layout.x(x, z), y, layout.z(x, z));
                    for (var direction : Direction.values()) {
                        var neighbor = cells.get(part.relative(direction));
                        if (neighbor != null && neighbor.state.is(Blocks.REDSTONE_BLOCK)) localPower = 15;
                    }
                }
                drives.put(cell.pos, new Drive(cell, NativeDriveSettings.readMaxwell(tag), ChannelList.of(tag.getIntArray("Channels")), layout.width, tank, localPower, power));
                continue;
            }
            // Builder parts, canopy helpers and rear seat reservations add no mass at all.
            if (cell.state.getBlock() instanceof NativeBuilderPartBlock || NativeVehicleCanopies.helper(cell) || NativeCarriedSeat.rearReservation(cell.state)) continue;
            dryMass += blockMass(cell.state);
            var tile = cell.tile();
            if (tile != null) dryMass += cargoMass(tile, registries);
            // A gear-controller arm that carries a payload or stored sections also adds the mass
            // of its hidden sections and captured payload blocks, plus the cargo in those
            // payloads, each read within the tile byte limit.
            if (NativeVehicleArms.block(cell.state) && tile.getBoolean("GearController") && (tile.contains("NativeGearPayload") || tile.contains("NativeGearStoredSections"))) {
                var gear = NativeCarriedArmOwnership.detached(cell, registries);
                int limit = NativeVehicleStructure.LIMITS.tileBytes();
                for (var section : NativeCarriedArmOwnership.hidden(gear, limit)) dryMass += blockMass(section.state);
                for (var payload : NativeCarriedArmOwnership.captured(gear, limit)) {
                    dryMass += blockMass(payload.state);
                    if (payload.hasTile()) dryMass += cargoMass(payload.tile(), registries);
                }
            }
            // Every cell above has already added mass, but only driven propulsion blocks add lift
            // or thrust.
            if (!driven.contains(cell.pos) || !(cell.state.getBlock() instanceof NativePropulsionBlock block)) continue;
            double efficiency = efficiency(cell, cells, block, efficiencies);
            // Per unit of efficiency, a repulsor adds 2 lift units and 72 capacity, an antigravity
            // plate adds 1 unit and 36, and a vertical hover thruster adds capacity only. For
            // example, three plates at efficiency 1 give liftBlocks 3, liftUnits 3 and
            // liftCapacity 108. Any other id counts as a thruster.
            switch (block.definition().id) {
                case "repulsor_array" -> {
                    ++liftBlocks;
                    liftUnits += 2.0D * efficiency;
                    liftCapacity += 72.0D * efficiency;
                }
                case "antigravity_plate" -> {
                    ++liftBlocks;
                    liftUnits += efficiency;
                    liftCapacity += 36.0D * efficiency;
                }
                case "vertical_hover_thruster" -> {
                    ++liftBlocks;
                    liftCapacity += 36.0D * efficiency;
                }
                default -> thrusters += efficiency;
            }
        }
    }

    private static boolean joins(NativeRawCell cell) {
        // Passes true as the fallback, so a missing PropulsionJoin entry lets the nozzle join.
        return cell.tileBoolean("PropulsionJoin", true);
    }

    /**
     * Efficiency for one nozzle, cached per position. Blocks that cannot connect, or that opt out,
     * return 1.0 without being cached. Otherwise it searches the plane at right angles to the
     * facing for a square of peers of the same block and facing that also join, with side up to
     * maxConnected, and turns the square's side into an efficiency.
     */
    static double efficiency(NativeRawCell cell, Map<BlockPos, NativeRawCell> cells, NativePropulsionBlock block, Map<BlockPos, Double> efficiencies) {
        var cached = efficiencies.get(cell.pos);
        if (cached != null) return cached;
        int max = block.definition().maxConnected;
        if (max == 0 || !joins(cell)) return 1.0D;
        var facing = cell.state.getValue(NativePropulsionBlock.FACING);
        var right = Direction.from3DDataValue(PropulsionEmission.right(facing.get3DDataValue()));
        var up = Direction.from3DDataValue(PropulsionEmission.up(facing.get3DDataValue()));
        var part = ConnectedSquare.findPartitioned(max, (x, y) -> {
            var peer = cells.get(cell.pos.relative(right, x).relative(up, y));
            return peer != null && peer.state.is(block) && peer.state.getValue(NativePropulsionBlock.FACING) == facing && joins(peer);
        });
        double value = FlightEnvelope.joinedEfficiency(part.size);
        // Every nozzle in the joined square shares the same efficiency.
        for (int x = 0; x < part.size; ++x) for (int y = 0; y < part.size; ++y) efficiencies.put(cell.pos.relative(right, x - part.x).relative(up, y - part.y), value);
        return value;
    }

    double hoverCapacity() {
        // The small epsilon stops a float sum such as 107.99999999999 from flooring to 107 when it
        // should be 108.
        return Math.floor(liftCapacity + 1.0E-9D);
    }

    private boolean canHover(double grossMass) {
        // Needs at least three lift blocks and some horizontal thruster, with mass compared
        // against floored capacity, not effective mass.
        return liftBlocks >= 3 && thrusters > 0.0D && grossMass <= hoverCapacity();
    }

    boolean canHover(NativeGroundVehicle vehicle) {
        return vehicle.sectionLift() && canHover(grossMass(vehicle));
    }

    boolean hasThruster() {
        return thrusters > 0.0D;
    }

    boolean hasMaxwell() {
        return !drives.isEmpty();
    }

    double thrusterThrust() {
        return 0.08D * thrusters;
    }

    double thrusterSpeedShare(NativeGroundVehicle vehicle) {
        // The share is capped at 1, and mass is floored at 1 so the division stays finite. For
        // example, 2 thrusters on mass 800 give 400 / 800 = 0.5.
        return Math.min(1.0D, thrusters * 200.0D / Math.max(1.0D, grossMass(vehicle)));
    }

    double ceiling(double mass, double thrust) {
        double altitude = FlightEnvelope.maximumAltitude(mass, thrust);
        // The 318 cap applies only when the thrust is no more than the plain thrusters give, that
        // is, when no Maxwell drive is adding thrust.
        return thrust > thrusterThrust() ? altitude : Math.min(318.0D, altitude);
    }

    NativeMaxwellTank tank(BlockPos core) {
        var drive = drives.get(core);
        // Returns null for a position that is not a drive core. settings() and channels() below
        // have no such check and need a drive key.
        return drive != null ? drive.tank : null;
    }

    NativeDriveSettings settings(BlockPos core) {
        return drives.get(core).settings;
    }

    ChannelList channels(BlockPos core) {
        return drives.get(core).channels;
    }

    /**
     * Returns false for an unknown core, or when the new tile would come within 1024 bytes of the
     * tile byte limit. In that case the map keeps the old Drive. It returns true without marking
     * anything changed when settings and channels are both the same as before.
     */
    boolean configure(BlockPos core, NativeDriveSettings edit, ChannelList listen) {
        var old = drives.get(core);
        if (old == null) return false;
        // Rebuilds through the Maxwell factory so that only the redstone, inverted, levels and
        // engine fields of the edit are kept.
        var settings = NativeDriveSettings.maxwell(edit.redstone(), edit.inverted(), edit.levels(), edit.engine());
        if (settings.equals(old.settings) && listen.equals(old.channels)) return true;
        var tile = old.core.tile();
        tile.put("Drive", settings.save());
        tile.putIntArray("Channels", listen.toArray());
        if (tile.sizeInBytes() > NativeVehicleStructure.LIMITS.tileBytes() - 1024) return false;
        var updated = new NativeRawCell(core, old.core.state, tile, NativeVehicleStructure.LIMITS.tileBytes());
        drives.put(core, new Drive(updated, settings, listen, old.width, old.tank, old.localPower, old.powerPort));
        changed = true;
        return true;
    }

    void fuelChanged() {
        changed = true;
    }

    CompoundTag engineSettings() {
        var tag = new CompoundTag();
        if (drives.isEmpty()) return tag;
        // Pairs of gauge position and packed engine settings, one pair per drive in map order. The
        // local name hides the field, so the field is reached through this.
        int[] drives = new int[this.drives.size() * 2];
        int index = 0;
        for (var drive : this.drives.entrySet()) {
            var settings = drive.getValue().settings;
            drives[index++] = gaugePosition(drive.getKey());
            // Bit 16 flags redstone control on top of the packed engine settings.
            drives[index++] = settings.engine().packed() | (settings.redstone() ? 65536 : 0);
        }
        tag.putIntArray("Engines", drives);
        return tag;
    }

    private static double blockMass(BlockState state) {
        // Mass comes from the block's registry path, then is scaled by shape. For example,
        // copper_stairs gives 3.5 * 0.75 = 2.625 and a bottom oak_slab gives 1.0 * 0.5 = 0.5.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        double density = density(path);
        if (state.getBlock() instanceof SlabBlock && state.getValue(SlabBlock.TYPE) != SlabType.DOUBLE) density *= 0.5D;
        else if (state.getBlock() instanceof StairBlock) density *= 0.75D;
        else if (state.getBlock() instanceof NativePropulsionBlock || path.contains("screen") || path.contains("seat")) density *= 0.25D;
        return density;
    }

    private static double density(String path) {
        // The first matching keyword wins, in the order written, so a path with both gold and iron
        // weighs 7.5. An ore pulls the density toward 1 and floors it there. For example, iron_ore
        // gives max(1, 1 + 0.2 * 2) = 1.4 and gold_ore gives 2.3.
        double density = path.contains("gold") || path.contains("netherite") ? 7.5D : path.contains("copper") ? 3.5D : path.contains("iron") || path.contains("steel") || path.contains("metal") ? 3.0D : path.contains("diamond") ? 1.4D : path.contains("dirt") || path.contains("sand") || path.contains("gravel") ? 0.6D : path.contains("ice") ? 0.37D : path.contains("plank") || path.contains("_log") || path.contains("_wood") || path.contains("bamboo") ? 0.25D : path.contains("wool") || path.contains("leather") ? 0.08D : 1.0D;
        return path.contains("ore") ? Math.max(1.0D, 1.0D + 0.2D * (density - 1.0D)) : density;
    }

    private static double cargoMass(CompoundTag tile, HolderLookup.Provider registries) {
        double mass = 0.0D;
        // A compound under one of these keys is taken as a nested tile and searched again.
        // Otherwise the key is read as a list of compound (type 10) item tags.
        for (String key : new String[] {"Items", "Inventory", "Buffer"}) {
            if (tile.get(key) instanceof CompoundTag inventory) mass += cargoMass(inventory, registries);
            else for (var value : tile.getList(key, 10)) {
                var stack = ItemStack.parse(registries, value);
                // An unparseable item stack adds nothing.
                mass += stack.map(value2 -> itemMass(value2, 0)).orElse(0.0D);
            }
        }
        // Port entries wrap their stack under an Item key.
        for (var value : tile.getList("PortItems", 10)) {
            var stack = ItemStack.parse(registries, ((CompoundTag)value).getCompound("Item"));
            mass += stack.map(value2 -> itemMass(value2, 0)).orElse(0.0D);
        }
        return mass;
    }

    private static double itemMass(ItemStack stack, int depth) {
        // Block items weigh as their block's default state, and other items weigh 0.05 times their
        // path density. For example, 64 iron_ingot give 0.15 * 64 = 9.6. Container contents are
        // added to each item's weight up to 8 nesting levels, and the total is then multiplied by
        // the stack count.
        double each = stack.getItem() instanceof BlockItem item ? blockMass(item.getBlock().defaultBlockState()) : 0.05D * density(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if (depth < 8) {
            var contents = stack.get(DataComponents.CONTAINER);
            if (contents != null) for (var nested : contents.nonEmptyItems()) each += itemMass(nested, depth + 1);
        }
        return each * stack.getCount();
    }

    static boolean gaugeArrayValid(int[] gauges) {
        // Even length, because entries come in position/value pairs, and no longer than
        // GAUGE_LIMIT.
        return gauges.length <= GAUGE_LIMIT && gauges.length % 2 == 0;
    }

    static boolean engineArrayValid(int[] gauges) {
        if (!gaugeArrayValid(gauges)) return false;
        // Each value entry may use bits 0 to 16 only, which is the packed settings plus the
        // redstone flag at 65536, and each of its two lowest 2-bit fields must be 0, 1 or 2.
        for (int i = 1; i < gauges.length; i += 2) if ((gauges[i] & ~0x1ffff) != 0 || (gauges[i] & 3) >= 3 || ((gauges[i] >> 2) & 3) >= 3) return false;
        return true;
    }

    int[] gauges() {
        int[] gauges = new int[drives.size() * 2];
        int index = 0;
        for (var drive : drives.values()) {
            gauges[index++] = gaugePosition(drive.core.pos);
            // Fuel amount sits above bit 4, with the active throttle level in the low four bits.
            gauges[index++] = drive.tank.amount() << 4 | drive.tank.activeLevel();
        }
        return gauges;
    }

    // Packs a position offset by 32 per axis into 7 bits each.
    static int gaugePosition(BlockPos pos) {
        // Java applies + before << and << before |. An offset of 32 maps axes from -32 to 95 into
        // 7 bits each. For example, (0,0,0) packs to 524288 | 4096 | 32 = 528416.
        return pos.getX() + 32 << 14 | pos.getY() + 32 << 7 | pos.getZ() + 32;
    }

    private int fuel() {
        int value = 0;
        // Sums driven tanks only; fuel in undriven cores already sits in dryMass.
        for (var drive : drives.values()) value += drive.tank.amount();
        return value;
    }

    double grossMass(NativeGroundVehicle vehicle) {
        return dryMass + vehicle.resources().fluidMass() + fuel() / 1_000.0D;
    }

    double mass(NativeGroundVehicle vehicle) {
        // Lift units reduce the mass used for flight, while hover checks use the gross mass.
        return FlightEnvelope.effectiveMass(grossMass(vehicle), liftUnits);
    }

    Readout readout(NativeGroundVehicle vehicle) {
        return readout(vehicle.resources().fluidMass(), drive -> signalAt(drive, vehicle), vehicle.sectionLift());
    }

    /**
     * Rated thrust assumes every drive at full output, while thrust uses each tank's active
     * throttle for the current signal. The hover flag is checked against the gross mass, not the
     * lift-reduced one.
     */
    private Readout readout(double fluidMass, ToIntFunction<Drive> signals, boolean sectionLift) {
        int fuel = fuel();
        double mass = dryMass + fluidMass + fuel / 1_000.0D;
        double loadMass = FlightEnvelope.effectiveMass(mass, liftUnits);
        double thrust = thrusterThrust(), rated = thrust;
        int capacity = 0;
        for (var drive : drives.values()) {
            int signal = signals.applyAsInt(drive);
            double full = MaxwellEngine.thrustUnits(drive.width);
            rated += full;
            // A throttle of 0 to 15 scales the drive's full thrust units, so 15 gives full thrust.
            thrust += full * drive.tank.throttle(drive.settings, signal, true) / 15.0D;
            capacity += drive.tank.capacity();
        }
        return new Readout(mass, loadMass, drives.size(), fuel, capacity, thrust, FlightEnvelope.takeoffMass(thrust), FlightEnvelope.takeoffMass(rated), ceiling(loadMass, thrust), sectionLift && canHover(mass));
    }

    private int previewSignal(Drive drive, ServerLevel world, BlockPos origin) {
        int signal = drive.localPower;
        // A drive without redstone control, or one already fully powered by an adjacent redstone
        // block, keeps its local power without sampling channels.
        if (!drive.settings.redstone() || signal == 15) return signal;
        var point = origin.offset(drive.powerPort);
        // Each listened channel is sampled at the world position origin + powerPort, and the
        // strongest level wins.
        for (int index = 0; index < drive.channels.size(); ++index) signal = Math.max(signal, NativeRedstoneChannels.level(world, point, drive.channels.get(index)));
        return signal;
    }

    private static int signalAt(Drive drive, NativeGroundVehicle vehicle) {
        int signal = drive.localPower;
        if (!drive.settings.redstone() || signal == 15) return signal;
        var resources = vehicle.resources();
        // On a live vehicle, the local level at the power port and the channel level are read from
        // the vehicle's resources, and the highest of the three values is used.
        return Math.max(signal, Math.max(resources.localLevel(drive.powerPort), resources.channelLevel(vehicle, drive.powerPort, drive.channels)));
    }

    double thrust(NativeGroundVehicle vehicle, boolean active) {
        double thrust = thrusterThrust();
        for (var drive : drives.values()) {
            int level = drive.tank.throttle(drive.settings, signalAt(drive, vehicle), active);
            thrust += MaxwellEngine.thrustUnits(drive.width) * level / 15.0D;
        }
        return thrust;
    }

    double burn(NativeGroundVehicle vehicle, boolean active, double mass) {
        // Load severity is computed once from full active thrust, before any tank ticks.
        double severity = active ? FlightEnvelope.burnLoadFactor(mass, thrust(vehicle, true)) : 1.0D;
        double thrust = thrusterThrust();
        for (var drive : drives.values()) {
            int signal = signalAt(drive, vehicle);
            int level = drive.tank.throttle(drive.settings, signal, active);
            boolean completed = drive.tank.tick(level, vehicle.level().getGameTime(), severity);
            // Marks the snapshot dirty whenever a burn completes or any drive is throttled, so the
            // tank state gets saved.
            changed |= completed || level != 0;
            // Thrust follows the tank's active level after the tick, which can differ from the
            // level just requested.
            thrust += MaxwellEngine.thrustUnits(drive.width) * drive.tank.activeLevel() / 15.0D;
        }
        return thrust;
    }

    NativeTransferSnapshot snapshot(HolderLookup.Provider registries) {
        // Rebuilds only when dirty. Cells other than drive cores are reused as they are, and each
        // core gets its current tile with tank state written into it.
        if (!changed) return saved;
        var cells = new ArrayList<NativeRawCell>(source.cells().size());
        for (var cell : source.cells()) {
            var drive = drives.get(cell.pos);
            if (drive == null) {
                cells.add(cell);
                continue;
            }
            var tile = drive.core.tile();
            drive.tank.write(tile, registries);
            cells.add(new NativeRawCell(cell.pos, cell.state, tile, NativeVehicleStructure.LIMITS.tileBytes()));
        }
        saved = new NativeTransferSnapshot(cells, NativeVehicleStructure.LIMITS);
        changed = false;
        return saved;
    }

    public record Readout(double mass, double effectiveMass, int drives, int fuel, int capacity, double thrust, double takeoffMass, double ratedTakeoffMass, double ceiling, boolean canHover) {
        /**
         * All-zero readout with hover off.
         */
        static final Readout EMPTY = new Readout(0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }
}
