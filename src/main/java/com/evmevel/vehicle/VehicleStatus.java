/*
 * Answers status-screen questions for a vehicle: which drive modes can be chosen, which autopilot
 * a screen drives, whether a controller is present, and how much drive fuel and battery energy are
 * aboard. It also turns screen clicks into service calls. A screen inside a VehicleWorld reads the
 * carried craft and its structure directly. A screen in an ordinary world instead flood-fills
 * outward from its own position across touching blocks. Those flood fills are cached per world and
 * per screen: entry results live for 40 counts of func_82737_E, and the reserves scan advances at
 * most 512 positions per call, keeping its progress between calls.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.items.ItemConfigurizer;
import com.evmevel.physics.FlightAdmission;
import com.evmevel.rack.ModuleAutopilots;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleReservesPanel;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityVehicleController;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class VehicleStatus {
    /**
     * Action code for flight; activate maps it to mode 3, the mode tested by bit 8 of
     * availableModes.
     */
    public static final int FLIGHT_ACTION = 5;
    /**
     * Action code that activate routes to screenEmergencyPark instead of a mode change;
     * panelAction returns it for layout target 6.
     */
    public static final int EMERGENCY_PARK_ACTION = 6;
    /**
     * Flood-fill results keyed by world, then by screen position; the weak map lets a world's
     * entries go once the world is no longer referenced.
     */
    private static final Map<World, Map<BlockPos, Entry>> cache = new WeakHashMap<>();

    /**
     * One cached scan: at is the func_82737_E value when it was taken, controller is the autopilot
     * position (null unless exactly one was found), vehicle is the BlockVehicleController
     * position, and modes is the bit set of selectable modes.
     */
    private static final class Entry {
        final long at;
        final BlockPos controller;
        final BlockPos vehicle;
        final int modes;
        Entry(long at, BlockPos controller, BlockPos vehicle, int modes) {
            this.at = at; this.controller = controller; this.vehicle = vehicle; this.modes = modes;
        }
    }

    /** Sums the drive fuel and rack battery energy of the tiles it is given. */
    public static final class Reserves extends VehicleReservesPanel.Reading {
        /**
         * Drive fuel counts only when the constructor reports both maxwell and formed; any other
         * tile type, or null, adds nothing.
         */
        void add(TileEntity tile) {
            if (tile instanceof TileEntityConstructor) {
                TileEntityConstructor drive = (TileEntityConstructor) tile;
                if (drive.maxwell() && drive.formed()) drive(drive.maxwellFuel(), drive.maxwellCapacity());
            } else if (tile instanceof TileEntityModuleRack) {
                TileEntityModuleRack rack = (TileEntityModuleRack) tile;
                rack(rack.batteryEnergy(), rack.batteryCapacity());
            }
        }
    }

    /**
     * Incremental reserves scans for screens in ordinary worlds, one per world and screen
     * position.
     */
    private static final Map<World, Map<BlockPos, ParkedReserves>> parkedReserves = new WeakHashMap<>();
    /**
     * Keeps a breadth-first scan alive between calls: pending and seen hold the frontier, sources
     * holds the rack and core positions found, and reading holds the last published result.
     */
    private static final class ParkedReserves {
        final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        final Set<BlockPos> seen = new HashSet<>();
        final List<BlockPos> sources = new ArrayList<>();
        /**
         * Starts at the lowest long, so the first read neither matches the same-counter shortcut
         * nor looks like the counter went backwards.
         */
        long lastTick = Long.MIN_VALUE;
        long finished;
        boolean incomplete;
        Reserves reading = new Reserves();

        ParkedReserves(BlockPos screen) { reading.complete = false; start(screen); }
        void start(BlockPos screen) {
            // Clears only the scan state; finished and reading are kept, so the old reading stays
            // available while a new scan runs.
            pending.clear(); seen.clear(); sources.clear(); incomplete = false;
            pending.add(screen); seen.add(screen);
        }
        Reserves read(World world, BlockPos screen) {
            long now = world.func_82737_E();
            // A second call with the same counter value returns the cached reading without doing
            // any work.
            if (now == lastTick) return reading;
            // Restarts when the counter went backwards, or when a finished scan is 40 or more
            // counts old; for example, a scan finished at 100 restarts from the screen on a call
            // at 140.
            if (now < lastTick || (pending.isEmpty() && now - finished >= 40L)) start(screen);
            lastTick = now;
            // With no scan in progress, totals are refreshed only when the counter is a multiple
            // of 5; other calls return the previous reading.
            if (pending.isEmpty() && now % 5L != 0L) return reading;
            boolean scanning = !pending.isEmpty();
            // At most 512 positions are dequeued per call. A larger vehicle takes several calls,
            // and the previous reading is returned until the frontier empties.
            for (int budget = 0; budget < 512 && !pending.isEmpty(); budget++) {
                BlockPos pos = pending.remove();
                // Unloaded positions are skipped but mark the result incomplete.
                if (!world.func_175667_e(pos)) { incomplete = true; continue; }
                IBlockState state = world.func_180495_p(pos);
                Block block = state.func_177230_c();
                if (block.isAir(state, world, pos)) continue;
                // Sources are recorded before the stop check below, so a rack or core is counted
                // even if its neighbours are not followed.
                if (block instanceof BlockModuleRack || block instanceof BlockConstructorCore) sources.add(pos);
                // Landing gear and downward-facing propulsion lights are inspected but not
                // expanded, so the fill does not pass through them.
                if (block instanceof BlockLandingGear
                        || (block instanceof BlockPropulsionLight
                        && state.func_177229_b(BlockPropulsionLight.FACING) == EnumFacing.DOWN)) continue;
                for (EnumFacing face : EnumFacing.values()) {
                    BlockPos next = pos.func_177972_a(face);
                    if (seen.contains(next)) continue;
                    if (!world.func_175667_e(next)) { incomplete = true; continue; }
                    IBlockState other = world.func_180495_p(next);
                    if (other.func_177230_c().isAir(other, world, next)) continue;
                    if (VehicleScan.ownedCoupler(state, other, face)) continue;
                    try {
                        // If the connection check throws, that neighbour is skipped and the
                        // reading is flagged incomplete instead of the scan aborting.
                        if (!VehicleScan.touches(world, pos, state, face)) continue;
                    } catch (RuntimeException | LinkageError unavailable) { incomplete = true; continue; }
                    // Caps the visited set at 32768 positions; neighbours beyond the cap are
                    // dropped and the result is incomplete.
                    if (seen.size() >= 32768) { incomplete = true; continue; }
                    seen.add(next); pending.add(next);
                }
            }
            if (!pending.isEmpty()) return reading;
            // Only the call that drained the frontier moves finished; refreshes every 5 counts
            // reuse the sources without a new flood fill.
            if (scanning) finished = now;
            // Totals are rebuilt from the source list on every refresh, and any source that is now
            // unloaded marks the reading incomplete.
            Reserves next = new Reserves();
            next.complete = !incomplete;
            for (BlockPos pos : sources) {
                if (world.func_175667_e(pos)) next.add(world.func_175625_s(pos));
                else next.complete = false;
            }
            return reading = next;
        }
    }

    public static Reserves reserves(World world, BlockPos screen) {
        if (!(world instanceof VehicleWorld)) {
            Map<BlockPos, ParkedReserves> screens =
                    parkedReserves.computeIfAbsent(world, w -> new HashMap<>());
            ParkedReserves scan = screens.get(screen);
            if (scan == null) {
                // Once 64 screens are tracked in a world, adding another clears them all, so every
                // dropped screen restarts its scan.
                if (screens.size() >= 64) screens.clear();
                scan = new ParkedReserves(screen);
                screens.put(screen.func_185334_h(), scan);
            }
            return scan.read(world, screen);
        }
        VehicleWorld view = (VehicleWorld) world;
        long now = view.parent.func_82737_E();
        // Recomputes when there is no readout, when the parent counter went backwards, or after 5
        // counts; for example, a readout taken at 200 is reused through 204 and rebuilt at 205.
        if (view.reserveReadout == null || now < view.reserveReadoutTick
                || now - view.reserveReadoutTick >= 5L) {
            Reserves result = new Reserves();
            for (VehicleStructure.Cell cell : view.structure.maxwellCells) {
                if (view.structure.isActive(cell.pos)) result.add(view.func_175625_s(cell.pos));
            }
            for (VehicleStructure.Cell cell : view.structure.rackCells) {
                if (view.structure.isActive(cell.pos)) result.add(view.func_175625_s(cell.pos));
            }
            view.reserveReadout = result;
            view.reserveReadoutTick = now;
        }
        return view.reserveReadout;
    }
    private VehicleStatus() {}

    /**
     * Every check runs before any change is made, and an IllegalArgumentException from any step,
     * including the permission calls, is sent to the player as an error message.
     */
    public static void activate(World world, BlockPos screen, EntityPlayer actor, int action) {
        // Only an EntityPlayerMP can act; any other actor is ignored.
        if (!(actor instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) actor;
        EntityGroundVehicle craft = world instanceof VehicleWorld
                ? ((VehicleWorld) world).craft : null;
        try {
            if (!hasController(world, screen)) return;
            if (player.field_70128_L || player.func_175149_v()
                    || craft != null && (craft.field_70128_L || craft.ownershipBlocked
                    || craft.transferInProgress)) return;
            // For a carried screen, the block centre is mapped into the outer world by
            // craft.toWorld before the distance test.
            BlockPos at = craft == null ? screen : new BlockPos(craft.toWorld(
                    new Vec3d(screen).func_72441_c(0.5, 0.5, 0.5)));
            // The player must share the screen's world (the craft's world when carried) and be no
            // more than 64 from it by func_174831_c.
            if (player.field_70170_p != (craft == null ? world : craft.field_70170_p)
                    || player.func_174831_c(at) > 64.0D) return;
            if (craft == null) VehicleService.permission(player, at);
            else VehicleService.carriedPermission(player, craft, at);
            // Speed actions apply only when craft.func_184179_bs() is this player, and they never
            // fall through to mode or autopilot handling.
            if (SpeedAutopilotPanel.control(action)) {
                if (craft != null && craft.func_184179_bs() == player) craft.speedControl(action);
                return;
            }
            // Actions 1 to 3 become modes 0 to 2, and FLIGHT_ACTION becomes mode 3; for example,
            // action 2 becomes mode 1 and needs bit 2 of availableModes.
            int mode = action == FLIGHT_ACTION ? 3
                    : action >= 1 && action <= 3 ? action - 1 : -1;
            if (mode >= 0) {
                if (craft != null && highModeLocked(craft, mode))
                    throw new IllegalArgumentException(
                        "Descend to Y=256 or below before selecting Taxi or Hover.");
                // A parked screen may always request mode 2 even when the cached scan did not
                // offer it; every other mode needs its bit.
                if (craft == null && mode == 2
                        || (availableModes(world, screen, player) & 1 << mode) != 0)
                    VehicleService.screenMode(player, screen, craft, mode);
                return;
            }
            if (action == EMERGENCY_PARK_ACTION) {
                if (offersEmergencyPark(world, player))
                    VehicleService.screenEmergencyPark(player, craft);
                return;
            }
            // The remaining actions, 0 and 4, drive the autopilot and are refused while the craft
            // is flying or in its takeoff roll.
            TileEntityAutopilot controller = find(world, screen);
            if (controller == null) return;
            if (craft != null && (craft.flying() || craft.takeoffRoll())) return;
            // A second permission check at the autopilot's own position, mapped through
            // craft.toWorld when carried, so rights at the screen alone are not enough.
            VehicleService.permission(player, craft == null ? controller.func_174877_v()
                    : new BlockPos(craft.toWorld(new Vec3d(controller.func_174877_v()).func_72441_c(0.5D, 0.5D, 0.5D))));
            // Action 0 toggles the autopilot and action 4 pulses departure, on the found tile when
            // parked or on craft.autopilot when carried; other codes do nothing.
            if (action == 0) {
                if (craft == null) controller.setEnabled(!controller.enabled());
                else craft.autopilot.toggle();
            } else if (action == 4) {
                if (craft == null) controller.pulseDeparture();
                else craft.autopilot.pulseDeparture();
            }
        } catch (IllegalArgumentException denied) {
            VehicleNetwork.error(player, denied.getMessage());
        }
    }

    /**
     * Modes 1 and 2 are barred while flying above altitude 256, matching the message thrown in
     * activate.
     */
    static boolean highModeLocked(EntityGroundVehicle craft, int mode) {
        return (mode == 1 || mode == 2) && craft.flying() && craft.flightAltitude() > 256.0D;
    }

    /**
     * Returns a bit set where 1 means mode 0, 2 mode 1, 4 mode 2 and 8 flight; parked screens use
     * the cached flood fill, while carried ones read the craft's live state.
     */
    public static int availableModes(World world, BlockPos screen, EntityPlayer player) {
        EntityGroundVehicle craft = world instanceof VehicleWorld
                ? ((VehicleWorld) world).craft : null;
        if (craft == null) {
            TileEntityVehicleController root = controller(world, screen);
            return root == null || root.converting ? 0 : entry(world, screen).modes;
        }
        if (craft.structure == null || craft.transferInProgress
                || craft.ownershipBlocked || craft.field_70128_L) return 0;
        // The current mode is always offered, and a takeoff roll counts as flight.
        int selected = craft.takeoffRoll() ? 3 : craft.vehicleMode();
        int modes = 1 << selected;
        boolean transitioning = craft.flying() || craft.takeoffRoll();
        // Mode 1 is offered while flying or rolling; otherwise ski traction must allow it and the
        // craft must not hover, or must hover within 3 of the ground with the gear extended.
        boolean taxi = transitioning || VehicleSkiTraction.allowed(craft)
                && (!craft.hover || craft.groundClearance() <= 3.0D
                && VehicleLandingGear.extended(craft));
        if (taxi) modes |= 2;
        if (craft.hoverAvailable()) modes |= 4;
        if (!transitioning && flightBlocker(craft, player) == null) modes |= 8;
        // Mode 0 needs a stopped craft that is not cruising, on or within 3 of the ground with the
        // gear out when hovering, and field_70177_z within 12 of a multiple of 90; for example, 95
        // leaves 5 and passes, while 110 leaves 20 and fails.
        if ((!transitioning || craft.flightLanded()) && !craft.cruise.active() && craft.stopped()
                && (!craft.hover || craft.groundClearance() <= 3.0D
                && VehicleLandingGear.extended(craft))
                && Math.abs(MathHelper.func_76142_g(
                craft.field_70177_z - Math.round(craft.field_70177_z / 90.0F) * 90.0F)) <= 12.0F)
            modes |= 1;
        // Clears bits 2 and 4 above altitude 256, even when they were set above.
        if (highModeLocked(craft, 1)) modes &= ~6;
        return modes;
    }

    /** Returns why flight cannot be selected, or null when nothing blocks it. */
    public static String flightBlocker(EntityGroundVehicle craft, EntityPlayer player) {
        // Returns null in these cases, so callers must test flying and takeoff roll themselves, as
        // availableModes does.
        if (craft == null || craft.structure == null || craft.flying() || craft.takeoffRoll()) return null;
        VehicleFlightReadout readout = craft.flightReadout();
        // Admission is checked first, and its message takes precedence over the checks below.
        String blocker = FlightAdmission.blocker(readout.drives != 0 || readout.thrusters != 0,
                readout.thrust, readout.fuel, readout.effectiveMass,
                player != null && craft.func_184179_bs() == player);
        if (blocker != null) return blocker;
        if (craft.autopilot.enabled()) return "Flight: turn off Autonav";
        if (craft.hover) return null;
        // Checks traction, then landing gear, then contact; the craft counts as settled when
        // field_70122_E is set or its clearance is at most 0.001.
        return !VehicleSkiTraction.allowed(craft) ? "Flight: needs wheels, or skis on ice"
                : !VehicleLandingGear.extended(craft) ? "Flight: extend the landing gear"
                : craft.field_70122_E || craft.groundClearance() <= 0.001D ? null
                : "Flight: settle on the ground";
    }

    /**
     * Offered only for a carried craft that is neither transferring nor cruising, to a player
     * whose field_75098_d flag is set and who holds an ItemConfigurizer.
     */
    public static boolean offersEmergencyPark(World world, EntityPlayer player) {
        EntityGroundVehicle craft = world instanceof VehicleWorld
                ? ((VehicleWorld) world).craft : null;
        return craft != null && !craft.transferInProgress && !craft.cruise.active()
                && player != null && player.field_71075_bZ.field_75098_d
                && player.func_184614_ca().func_77973_b() instanceof ItemConfigurizer;
    }

    /** Maps a click on an instrument panel to an action, or -1 if the instrument is not interactive. */
    public static int panelAction(int choice, int height, double x, double y) {
        if (!VehicleInstrument.interactive(choice)) return -1;
        return choice == VehicleInstrument.AUTOPILOT.choice
                ? SpeedAutopilotPanel.action(height, x, y) : panelAction(height, x, y);
    }

    /** Maps a click on the status layout to a status action, or -1 when nothing is hit. */
    public static int panelAction(int height, double x, double y) {
        // Target 4 maps to action 0, target 5 to action 4, target 6 to action 6 and target 3 to
        // flight, while targets 0 to 2 become actions 1 to 3; for example, target 1 gives action
        // 2, which activate turns into mode 1.
        int target = VehicleStatusLayout.forHeight(height).target(x, y);
        if (target == 4) return 0;
        if (target == 5) return 4;
        if (target == 6) return 6;
        if (target == 3) return FLIGHT_ACTION;
        return target < 0 ? -1 : target + 1;
    }

    public static TileEntityVehicleController controller(World world, BlockPos screen) {
        BlockPos at = world instanceof VehicleWorld
                ? VehicleControlSettings.position(((VehicleWorld) world).structure)
                : entry(world, screen).vehicle;
        // An unloaded or missing position, or a tile of another type, gives null.
        TileEntity raw = at != null && world.func_175667_e(at) ? world.func_175625_s(at) : null;
        return raw instanceof TileEntityVehicleController ? (TileEntityVehicleController) raw : null;
    }

    public static boolean hasController(World world, BlockPos screen) {
        if (world instanceof VehicleWorld) {
            VehicleStructure structure = ((VehicleWorld) world).structure;
            return structure != null && structure.hasDedicatedController();
        }
        Entry entry = entry(world, screen);
        // The cached position may be up to 40 counts old, so the block is re-read to confirm it is
        // still a BlockVehicleController.
        return entry.vehicle != null && world.func_175667_e(entry.vehicle)
                && world.func_180495_p(entry.vehicle).func_177230_c() instanceof BlockVehicleController;
    }

    public static TileEntityAutopilot find(World world, BlockPos screen) {
        if (world instanceof VehicleWorld) {
            EntityGroundVehicle craft =
                    ((VehicleWorld) world).craft;
            return craft == null ? null : craft.autopilot.controller();
        }
        // The cached autopilot position is null unless the scan found exactly one autopilot.
        Entry entry = entry(world, screen);
        TileEntity tile = entry.controller != null && world.func_175667_e(entry.controller)
                ? world.func_175625_s(entry.controller) : null;
        return tile instanceof TileEntityAutopilot ? (TileEntityAutopilot) tile : null;
    }

    /**
     * Returns the cached flood fill if it is under 40 counts old; otherwise it rescans from the
     * screen across touching blocks.
     */
    private static Entry entry(World world, BlockPos screen) {
        Map<BlockPos, Entry> entries = cache.computeIfAbsent(world, w -> new HashMap<>());
        Entry old = entries.get(screen);
        // The age must be from 0 to 39; a counter that went backwards gives a negative age and
        // forces a rescan.
        if (old != null && world.func_82737_E() - old.at >= 0L
                && world.func_82737_E() - old.at < 40L) return old;

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(screen); seen.add(screen);
        BlockPos autopilot = null, controller = null;
        // budget caps dequeued positions at 4096; lift counts lift blocks and capacity sums their
        // hover lift.
        int autopilots = 0, budget = 4096, lift = 0, capacity = 0;
        boolean thruster = false, pilot = false;
        VehicleStatusSupport supports = new VehicleStatusSupport();
        while (!queue.isEmpty() && budget-- > 0) {
            BlockPos pos = queue.removeFirst();
            if (!world.func_175667_e(pos) || world.func_175623_d(pos)) continue;
            TileEntity tile = world.func_175625_s(pos);
            int navigation = ModuleAutopilots.count(tile);
            // A tile holding several autopilots adds them all, so it still yields no single
            // controller.
            if (navigation > 0) { autopilots += navigation; autopilot = pos; }
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c() instanceof BlockVehicleController) controller = pos;
            if (VehicleFlight.lift(state.func_177230_c())) {
                lift++;
                capacity += VehicleFlight.hoverLift(state.func_177230_c());
            } else if (state.func_177230_c() instanceof BlockPropulsionLight) thruster = true;
            if (state.func_177230_c() instanceof BlockPilotSeat
                    && !state.func_177229_b(BlockPilotSeat.UPPER)) pilot = true;
            // If the observer throws, supports are marked unavailable and a warning is logged;
            // supports.ready() then withholds modes 1 and 2.
            try { supports.observe(world, pos, state, tile); }
            catch (RuntimeException | LinkageError unavailable) {
                supports.unavailable();
                VehicleCompatibility.warn(state.func_177230_c(), "status landing supports", unavailable);
            }
            if (state.func_177230_c() instanceof BlockLandingGear
                    || (state.func_177230_c() instanceof BlockPropulsionLight
                    && state.func_177229_b(BlockPropulsionLight.FACING) == EnumFacing.DOWN)) continue;
            try {
                for (EnumFacing face : EnumFacing.values()) {
                    if (VehicleScan.touches(world, pos, state, face)) {
                        BlockPos next = pos.func_177972_a(face);
                        // seen.add both tests and records a position, so each is queued at most
                        // once; an exception stops only the remaining faces of this block.
                        if (world.func_175667_e(next) && !VehicleScan.ownedCoupler(
                                state, world.func_180495_p(next), face) && seen.add(next)) queue.add(next);
                    }
                }
            } catch (RuntimeException | LinkageError unavailable) {
                VehicleCompatibility.warn(state.func_177230_c(), "status connectivity", unavailable);
            }
        }
        // Mode 0 is always offered. Modes 1 and 2 need a scan that emptied its queue within
        // budget, a pilot seat whose UPPER is false, and ready supports. Mode 2 also needs 3 or
        // more lift blocks, a thruster, and a vehicleWeight no greater than capacity; for example,
        // three blocks lifting 10 each carry up to 30.
        int modes = 1;
        if (queue.isEmpty() && pilot && supports.ready()) {
            if (supports.taxi()) modes |= 2;
            TileEntity raw = controller == null ? null : world.func_175625_s(controller);
            if (lift >= 3 && thruster && raw instanceof TileEntityVehicleController
                    && ((TileEntityVehicleController) raw).vehicleWeight <= capacity) {
                modes |= 4;
            }
        }
        // More than 256 cached screens in a world clears them all before the new entry is stored.
        if (entries.size() > 256) entries.clear();
        Entry result = new Entry(world.func_82737_E(), autopilots == 1 ? autopilot : null,
                controller, modes);
        entries.put(screen.func_185334_h(), result);
        return result;
    }
}
