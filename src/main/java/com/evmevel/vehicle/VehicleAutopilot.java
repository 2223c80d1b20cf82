/*
 * Drives a ground vehicle entity along a line of marker blocks on the server, and moves craft
 * between the entity form and a parked block form at waypoints. Each instance belongs to one
 * craft: tick() finds the ground cell under the craft's single navigation module, advances a
 * target cell one route cell at a time, steers toward a lookahead point and moves the craft with
 * collision checks. At a waypoint it may stop, hover, land or queue a parking task that hands the
 * waypoint's departure settings to the placed module. The static half runs later, when depart() is
 * called for a parked module. It inspects the blocks over several ticks under a shared per-world
 * budget, then submits an assembly task whose new craft resumes the route. Static weak maps keyed
 * by module and world hold the in-flight scans, the queued tasks and the budgets, and unload()
 * clears them for a world.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.physics.WaypointRoute;
import com.evmevel.rack.ModuleAutopilots;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.tiles.WorldActionAuthorization;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Route progress for one craft lives in instance fields saved by write() and restored by read().
 * Departure bookkeeping is static and shared across all crafts.
 */
public final class VehicleAutopilot
{
    private final EntityGroundVehicle craft;
    /**
     * Cached result of controller(). It is rebuilt only when the view's tile revision or the
     * structure object changes.
     */
    private TileEntityAutopilot controller;
    private VehicleStructure controlStructure;
    /**
     * Starts at -1 and controlStructure starts null, so the first controller() call scans the
     * structure.
     */
    private int revision = -1;
    /**
     * Route cell the craft came from. It is excluded when choosing the next cell, and read()
     * requires it to be exactly one orthogonal step from target.
     */
    private BlockPos previous;
    /**
     * Route cell whose centre the sensor is currently driving toward. When null, the next tick
     * sets it to the cell under the sensor.
     */
    private BlockPos target;
    /**
     * Waypoint the craft is stopped at. read() only accepts it when it equals target.
     */
    private BlockPos waiting;
    /**
     * Waypoint just left. It stops tick() from parking at it again until the sensor is over a
     * different cell.
     */
    private BlockPos departed;
    /**
     * World time of arrival at the current waypoint, compared against the waypoint's delay.
     */
    private long arrived;
    /**
     * Travel heading. Its horizontal index (0 to 3) is what is stored and passed to WaypointRoute.
     */
    private EnumFacing direction;
    /**
     * Ensures the waypoint's emit() fires once per stop rather than every tick while waiting.
     */
    private boolean departurePulsed;
    private boolean journey;
    /**
     * Keeps park() from submitting a second parking task. It is cleared only by the task's failure
     * callback.
     */
    private boolean parkingQueued;
    /**
     * Modules whose assembly task has been submitted but not finished. depart() ignores them while
     * they are in the set.
     */
    private static final Set<TileEntityAutopilot> queuedDepartures = Collections.newSetFromMap(new WeakHashMap<>());
    private static final int LOOKAHEAD_CELLS = 6;
    /**
     * Reused every tick by lookahead(). The path holds one more entry than the headings, because
     * headings are the steps between consecutive path cells.
     */
    private final int[] lookaheadHeadings = new int[LOOKAHEAD_CELLS];
    private final BlockPos[] lookaheadPath = new BlockPos[LOOKAHEAD_CELLS + 1];
    /**
     * One budget per world, shared by every departure scan in that world.
     */
    private static final Map<World, ScanBudget> scanBudgets = new WeakHashMap<>();

    // Craft inspection is spread over ticks; each world gets this many scan cells per tick.
    private static final int INSPECTION_BUDGET_PER_TICK = 1_024;

    /**
     * tick starts at Long.MIN_VALUE, so the first scanStep call in a world always refills the
     * budget.
     */
    private static final class ScanBudget
    {
        long tick = Long.MIN_VALUE;
        int remaining;
    }

    /**
     * Each call costs 256 cells of the world's per-tick budget. With 1024 per tick, at most four
     * scan steps run per world per tick: the remaining budget goes 768, 512, 256, 0, and a fifth
     * call returns false without stepping. Callers treat a true result as a finished scan and
     * false as "reschedule one tick later".
     */
    private static boolean scanStep(WorldServer world, VehicleScan scan)
    {
        ScanBudget budget = scanBudgets.computeIfAbsent(world, ignored -> new ScanBudget());
        long tick = world.func_82737_E();
        if (budget.tick != tick)
        {
            budget.tick = tick;
            budget.remaining = INSPECTION_BUDGET_PER_TICK;
        }
        if (budget.remaining < 256) return false;
        budget.remaining -= 256;
        return scan.step(256);
    }

    /**
     * Unfinished scans per module, kept between block updates so an inspection resumes where it
     * stopped. Callers refuse to start a new entry once 16 are present.
     */
    private static final Map<TileEntityAutopilot, VehicleScan> departures = new WeakHashMap<>();

    public VehicleAutopilot(EntityGroundVehicle craft)
    {
        this.craft = craft;
    }

    /**
     * A hovering craft uses the default steering profile; otherwise the taxi profile decides the
     * per-tick yaw limit.
     */
    static float yawLimit(EntityGroundVehicle craft)
    {
        return VehicleControls.autopilotYawLimit(craft.hover ? VehicleSteering.DEFAULT : craft.taxiSteeringProfile(), craft.hover);
    }

    /**
     * Only the non-null positions and the direction are written, so read() sees a missing key as
     * null. Longs are written via BlockPos packing, and the direction as its horizontal index.
     */
    public NBTTagCompound write()
    {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("Schema", 1);
        tag.func_74757_a("Journey", journey);
        tag.func_74772_a("Arrived", arrived);
        tag.func_74757_a("DeparturePulsed", departurePulsed);
        if (previous != null) tag.func_74772_a("Previous", previous.func_177986_g());
        if (target != null) tag.func_74772_a("Target", target.func_177986_g());
        if (waiting != null) tag.func_74772_a("Waiting", waiting.func_177986_g());
        if (departed != null) tag.func_74772_a("Departed", departed.func_177986_g());
        if (direction != null) tag.func_74768_a("Direction", direction.func_176736_b());
        return tag;
    }

    /**
     * reset() runs first so every early return leaves a clean state. Saved progress is also
     * dropped when the schema differs or the autopilot is not enabled at load time, which includes
     * a craft whose view is not yet available.
     */
    public void read(NBTTagCompound tag)
    {
        reset();
        if (tag.func_74762_e("Schema") != 1 || !enabled()) return;
        // Positions are restored only when the key holds a long (NBT type 4); the direction only
        // when it holds an int (type 3).
        previous = tag.func_150297_b("Previous", 4) ? BlockPos.func_177969_a(tag.func_74763_f("Previous")) : null;
        target = tag.func_150297_b("Target", 4) ? BlockPos.func_177969_a(tag.func_74763_f("Target")) : null;
        waiting = tag.func_150297_b("Waiting", 4) ? BlockPos.func_177969_a(tag.func_74763_f("Waiting")) : null;
        departed = tag.func_150297_b("Departed", 4) ? BlockPos.func_177969_a(tag.func_74763_f("Departed")) : null;
        // Masking with 3 keeps any stored value inside the four horizontal indices.
        direction = tag.func_150297_b("Direction", 3) ? EnumFacing.func_176731_b(tag.func_74762_e("Direction") & 3) : null;
        arrived = tag.func_74763_f("Arrived");
        departurePulsed = tag.func_74767_n("DeparturePulsed");
        journey = tag.func_74767_n("Journey");
        // Inconsistent state is discarded. Example: previous (3,_,5) and target (4,_,5) are 1
        // apart and kept, while previous (3,_,5) and target (5,_,5) are 2 apart and reset.
        if (target == null || direction == null || (waiting != null && !waiting.equals(target)) || (previous != null
                && Math.abs(previous.func_177958_n() - target.func_177958_n()) + Math.abs(previous.func_177952_p() - target.func_177952_p()) != 1))
        {
            reset();
        }
    }

    /**
     * Returns the craft's one navigation module, or null when there is none, more than one, or no
     * view. The cells are walked in order, summing ModuleAutopilots.count per tile; the tile
     * reporting exactly one becomes the candidate, and any total other than 1 (for example two
     * modules, total 2) yields null.
     */
    public TileEntityAutopilot controller()
    {
        if (craft.view == null) return null;
        if (revision != craft.view.tileRevision || controlStructure != craft.structure)
        {
            revision = craft.view.tileRevision;
            controlStructure = craft.structure;
            controller = null;
            boolean primaryController = false;
            int navigationCount = 0;
            for (VehicleStructure.Cell cell : craft.structure.cells)
            {
                if (cell.state.func_177230_c() instanceof BlockVehicleController)
                {
                    // Reaching a second controller block ends the walk before that cell's tile is
                    // counted, so only cells up to it are considered.
                    if (primaryController) break;
                    primaryController = true;
                }
                TileEntity tile = craft.view.func_175625_s(cell.pos);
                int count = ModuleAutopilots.count(tile);
                navigationCount += count;
                if (count == 1) controller = (TileEntityAutopilot) tile;
            }
            if (navigationCount != 1) controller = null;
        }
        return controller;
    }

    public boolean enabled()
    {
        TileEntityAutopilot tile = controller();
        return tile != null && tile.enabled();
    }

    /**
     * arrived and parkingQueued are left untouched, so a queued parking task still blocks a second
     * one.
     */
    private void reset()
    {
        departed = waiting = previous = target = null;
        direction = null;
        departurePulsed = journey = false;
    }

    /**
     * Clears progress after flipping, so the next enabled tick starts again from the cell under
     * the sensor.
     */
    public void toggle()
    {
        TileEntityAutopilot tile = controller();
        if (tile != null)
        {
            tile.setEnabled(!tile.enabled());
            reset();
        }
    }

    /** Switches the navigation module into route following, leaving a waypoint underneath behind. */
    public void pulseDeparture()
    {
        TileEntityAutopilot tile = controller();
        if (tile == null) return;
        // An enabled craft already on a journey keeps its current target and previous cell.
        if (!tile.enabled() || !journey)
        {
            reset();
            journey = true;
        }
        tile.setEnabled(true);
        // The sensor is the centre of the module's block at its base, converted to world
        // coordinates, and the same point tick() uses.
        BlockPos under = ground(craft.toWorld(new Vec3d(tile.func_174877_v()).func_72441_c(0.5D, 0D, 0.5D)));
        // Marking the starting waypoint as departed stops tick() from parking again on the
        // waypoint the craft was just assembled on.
        if (under != null && craft.field_70170_p.func_175625_s(under) instanceof TileEntityWaypoint)
        {
            departed = under;
            waiting = null;
        }
        tile.setStatus("Following route");
    }

    /**
     * Reads the cached controller field, so callers must already have called controller() or
     * enabled(). An unloaded position is never a route cell. A waypoint tile always counts, and
     * otherwise the block and its metadata must match the module's configured marker.
     */
    private boolean route(BlockPos pos)
    {
        if (!craft.field_70170_p.func_175667_e(pos)) return false;
        IBlockState state = craft.field_70170_p.func_180495_p(pos);
        if (craft.field_70170_p.func_175625_s(pos) instanceof TileEntityWaypoint) return true;
        return state.func_177230_c() == Block.func_149684_b(controller.marker)
                && state.func_177230_c().func_176201_c(state) == controller.markerMeta;
    }

    /**
     * Searches 17 cells downward starting just below the sensor. The 0.001 offset makes a sensor
     * resting exactly on a block top, for example y = 64.0, start at floor(63.999) = 63 and check
     * 63 down to 47. Air and replaceable blocks are skipped. An unloaded cell or no hit gives
     * null.
     */
    private BlockPos ground(Vec3d sensor)
    {
        int top = MathHelper.func_76128_c(sensor.field_72448_b - 0.001D);
        for (int y = top; y >= top - 16; y--)
        {
            BlockPos pos = new BlockPos(sensor.field_72450_a, y, sensor.field_72449_c);
            if (!craft.field_70170_p.func_175667_e(pos)) return null;
            if (!craft.field_70170_p.func_175623_d(pos) && !craft.field_70170_p.func_180495_p(pos).func_185904_a().func_76222_j()) return pos;
        }
        return null;
    }

    /**
     * Disables the module and clears progress, so the next tick returns early until the module is
     * enabled again.
     */
    private void stop(String reason)
    {
        controller.setEnabled(false);
        controller.setStatus(reason);
        reset();
        craft.stopForParking();
    }

    /** Follows the route markers below the navigation module; returns whether the autopilot drove this tick. */
    public boolean tick()
    {
        if (craft.field_70170_p.field_72995_K) return false;
        if (!enabled())
        {
            reset();
            return false;
        }
        if (!journey)
        {
            reset();
            journey = true;
        }
        // Player-style inputs and drive speed are neutralised. Movement is instead applied below
        // by setting the position directly.
        craft.autopilotControls((byte) 0, (byte) 0, true);
        craft.driveSpeed = 0D;
        Vec3d local = new Vec3d(controller.func_174877_v()).func_72441_c(0.5D, 0D, 0.5D);
        Vec3d sensor = craft.toWorld(local);
        BlockPos under = ground(sensor);
        if (under == null)
        {
            stop("Ground out of range");
            return true;
        }
        if (!route(under))
        {
            stop("Route lost");
            return true;
        }
        // Once the sensor leaves the departed cell the marker is forgotten, so the craft stops
        // there again on a later pass.
        if (departed != null && !under.equals(departed)) departed = null;
        // A recorded departure seat means this craft was just assembled from a parked module. The
        // current cell counts as left, and the module's parked departure data is cleared and
        // saved.
        if (controller.departureSeat != null)
        {
            departed = under;
            controller.departureSeat = null;
            controller.departureAt = 0L;
            controller.changed();
        }
        // Rotates the structure's facing by the craft yaw and snaps the result to the nearest
        // horizontal facing. Example: facing (0,1) at yaw 90 gives x = 0·0 − 1·1 = −1 and z = 0·1
        // + 1·0 = 0, so the heading is −X.
        if (direction == null || target == null)
        {
            EnumFacing front = craft.structure.facing;
            double angle = Math.toRadians(craft.field_70177_z);
            direction = EnumFacing.func_176737_a((float) (front.func_82601_c() * Math.cos(angle) - front.func_82599_e() * Math.sin(angle)), 0F, (float) (front.func_82601_c() * Math.sin(angle) + front.func_82599_e() * Math.cos(angle)));
        }
        // On the first tick the target is the cell underneath, so the craft first centres over it
        // before choosing a direction.
        if (target == null) target = under;
        double dx = target.func_177958_n() + 0.5D - sensor.field_72450_a;
        double dz = target.func_177952_p() + 0.5D - sensor.field_72449_c;
        double distance = Math.hypot(dx, dz);
        // Arrival means the sensor is within 0.025 blocks of the target centre. Only then are
        // waypoint rules applied and a new cell chosen.
        if (distance < 0.025D)
        {
            TileEntity waypoint = craft.field_70170_p.func_175625_s(target);
            // A powered module passes waypoints without stopping. If it was already waiting there,
            // the else branch below marks the waypoint departed, so powering the module releases a
            // parked craft.
            if (waypoint instanceof TileEntityWaypoint && !target.equals(departed) && !controller.powered())
            {
                TileEntityWaypoint tile = (TileEntityWaypoint) waypoint;
                // Setup runs only on the first tick at this waypoint; later ticks only re-check
                // the mode conditions and the delay.
                if (!target.equals(waiting))
                {
                    waiting = target;
                    departurePulsed = false;
                    arrived = craft.field_70170_p.func_82737_E();
                    craft.stopForParking();
                    applyMode(tile.stopMode, tile.hoverHeight);
                    controller.setStatus("Parked at waypoint");
                }
                // Stop mode 2 retries hovering every tick and holds the craft until applyMode
                // succeeds.
                if (tile.stopMode == 2 && !craft.hover && !applyMode(2, tile.hoverHeight))
                {
                    controller.setStatus("Hover unavailable");
                    return true;
                }
                // Stop mode 1 lands from the current height and waits for as long as
                // setHover(false) leaves the craft hovering.
                if (tile.stopMode == 1 && craft.hover)
                {
                    craft.hoverTarget = craft.field_70163_u - craft.groundClearance();
                    craft.setHover(false);
                    if (craft.hover) return true;
                }
                // Stop mode 0 lands and then queues parking. park() keeps returning true while the
                // task is queued; if it returns false, the auto-depart checks below still run.
                if (tile.stopMode == 0)
                {
                    if (craft.hover)
                    {
                        craft.hoverTarget = craft.field_70163_u - craft.groundClearance();
                        craft.setHover(false);
                    }
                    if (!craft.hover && park(tile)) return true;
                }
                // Without autoDepart the craft waits indefinitely. Example: arrived at 1000 with
                // delay 40 means waiting while time − 1000 < 40, so it leaves at time 1040 or
                // later.
                if (!tile.autoDepart || craft.field_70170_p.func_82737_E() - arrived < tile.delay) return true;
                if (!departurePulsed)
                {
                    departurePulsed = true;
                    tile.emit();
                }
                // Without a direct signal the craft only emits and keeps waiting, until the module
                // is powered.
                if (!tile.directSignal) return true;
                // Sets the landing height before departure mode 1 turns hover off.
                if (tile.departMode == 1 && craft.hover) craft.hoverTarget = craft.field_70163_u - craft.groundClearance();
                if (!applyMode(tile.departMode, tile.hoverHeight))
                {
                    controller.setStatus("Departure mode unavailable");
                    return true;
                }
                // From here the craft leaves: the waypoint becomes departed and the code falls
                // through to choose the next cell.
                departed = target;
                waiting = null;
            }
            else if (target.equals(waiting))
            {
                waiting = null;
                departed = target;
            }
            // Bit i is set for each loaded route neighbour in horizontal index i, excluding the
            // cell just left. On a straight segment only the cell ahead is set.
            int options = 0;
            for (EnumFacing face : EnumFacing.field_176754_o)
            {
                BlockPos option = target.func_177972_a(face);
                if (!option.equals(previous) && route(option)) options |= 1 << face.func_176736_b();
            }
            // From the code's handling: −1 means no onward cell, reported as "No route ahead" at
            // the start and "End of route" otherwise. Any other negative value means an ambiguous
            // fork.
            int headingIndex = WaypointRoute.next(options, direction.func_176736_b(), previous == null);
            if (headingIndex < 0)
            {
                stop(headingIndex == -1 ? (previous == null ? "No route ahead" : "End of route") : "Ambiguous route");
                return true;
            }
            BlockPos next = target.func_177972_a(EnumFacing.func_176731_b(headingIndex));
            previous = target;
            target = next;
            // The heading is taken from the actual step, so it always matches the chosen
            // neighbour.
            direction = EnumFacing.func_176737_a(target.func_177958_n() - previous.func_177958_n(), 0F, target.func_177952_p() - previous.func_177952_p());
            // The distance is recomputed so this tick's movement already heads toward the new
            // target.
            dx = target.func_177958_n() + 0.5D - sensor.field_72450_a;
            dz = target.func_177952_p() + 0.5D - sensor.field_72449_c;
            distance = Math.hypot(dx, dz);
            controller.setStatus("Following route");
        }

        Vec3d aim = lookahead(sensor);
        EnumFacing front = craft.structure.facing;
        double headingX = aim.field_72450_a - sensor.field_72450_a;
        double headingZ = aim.field_72449_c - sensor.field_72449_c;
        // Falls back to the travel direction instead of steering with atan2 of a near-zero vector.
        if (Math.hypot(headingX, headingZ) < 1.0E-6D)
        {
            // Aim point coincides with the sensor; steer along the travel direction instead.
            headingX = direction.func_82601_c();
            headingZ = direction.func_82599_e();
        }
        // Desired craft yaw in degrees is the aim bearing minus the bearing of the structure's
        // front. Example: front (0,1) has atan2 90°, and an aim along +X has 0°, so desired is
        // −90.
        float desired = (float) Math.toDegrees(Math.atan2(headingZ, headingX) - Math.atan2(front.func_82599_e(), front.func_82601_c()));
        // The finally block guarantees end() runs on every early return below.
        craft.collision.begin(craft.field_70170_p, craft);
        try
        {
            float limit = yawLimit(craft);
            // The wrapped yaw error is clamped to ±limit per tick. Example: desired 170 and yaw
            // −170 give an error of 340, which wraps to −20 before clamping.
            float delta = MathHelper.func_76131_a(MathHelper.func_76142_g(desired - craft.field_70177_z), -limit, limit);
            // The collision system may grant less rotation than requested, so the returned yaw is
            // used from here on.
            float yaw = craft.collision.turn(craft.field_70170_p, craft, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z, delta);
            VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, yaw);
            // The sensor's world position after the rotation. Subtracting it in mx and mz cancels
            // the swing, so the craft turns about the sensor.
            Vec3d after = pose.world(local, craft.structure.bounds.field_72336_d / 2.0D, craft.structure.bounds.field_72334_f / 2.0D);
            boolean turning = Math.abs(MathHelper.func_76142_g(desired - craft.field_70177_z)) > 0.1D;
            // Base speed is 0.12 blocks per tick, scaled by the cosine of the yaw error that
            // remains, with a floor of 0.25 (0.03 blocks). Example: a 60° error gives 0.06.
            double speed = 0.12D * Math.max(0.25D, Math.cos(Math.toRadians(MathHelper.func_76142_g(desired - yaw))));
            // The step toward the target is capped at the remaining distance, so the sensor never
            // overshoots the centre.
            double fraction = distance < 1.0E-9D ? 0D : Math.min(speed, distance) / distance;
            double mx = sensor.field_72450_a - after.field_72450_a + dx * fraction;
            double mz = sensor.field_72449_c - after.field_72449_c + dz * fraction;
            if (!craft.collision.loaded(craft.field_70170_p, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, mx, 0D, mz, yaw))
            {
                controller.setStatus("Waiting for terrain");
                return true;
            }
            // X is clipped first, and Z is then clipped from the position already shifted by x.
            // Axis indices 0 and 2 select X and Z.
            double x = craft.collision.clip(craft.field_70170_p, craft, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, mx, 0, yaw);
            double z = craft.collision.clip(craft.field_70170_p, craft, craft.field_70165_t + x, craft.field_70163_u, craft.field_70161_v, mz, 2, yaw);
            // Blocked means a clipped step or a needed turn that yielded no rotation. Nothing is
            // applied in that case.
            if (Math.abs(x - mx) > 1.0E-5D || Math.abs(z - mz) > 1.0E-5D || (Math.abs(yaw - craft.field_70177_z) < 1.0E-5D && turning))
            {
                controller.setStatus("Blocked");
                return true;
            }
            craft.field_70177_z = yaw;
            // Motion fields mirror the applied step, and velocityChanged marks it for syncing.
            craft.func_70107_b(craft.field_70165_t + x, craft.field_70163_u, craft.field_70161_v + z);
            craft.field_70159_w = x;
            craft.field_70179_y = z;
            craft.field_70133_I = true;
        }
        finally
        {
            craft.collision.end();
        }
        return true;
    }

    /**
     * Picks an aim point ahead of the sensor along up to LOOKAHEAD_CELLS unambiguous route cells,
     * stopping at waypoints, forks and loops.
     */
    private Vec3d lookahead(Vec3d sensor)
    {
        BlockPos at = target;
        BlockPos last = previous;
        lookaheadPath[0] = at;
        int count = 1;
        for (int step = 0; step < LOOKAHEAD_CELLS && craft.field_70170_p.func_175667_e(at)
                && !(craft.field_70170_p.func_175625_s(at) instanceof TileEntityWaypoint); step++)
        {
            BlockPos next = null;
            int options = 0;
            for (EnumFacing face : EnumFacing.field_176754_o)
            {
                BlockPos candidate = at.func_177972_a(face);
                if (!candidate.equals(last) && route(candidate) && (last != null || face == direction))
                {
                    next = candidate;
                    options++;
                }
            }
            // Zero options (a dead end) and two or more (a fork) both end the walk.
            if (options != 1) break;
            boolean visited = false;
            // Stops at a loop, so the path never repeats a cell.
            for (int i = 0; i < count; i++)
            {
                if (lookaheadPath[i].equals(next))
                {
                    visited = true;
                    break;
                }
            }
            if (visited) break;
            EnumFacing forward = EnumFacing.func_176737_a(next.func_177958_n() - at.func_177958_n(), 0F, next.func_177952_p() - at.func_177952_p());
            lookaheadHeadings[count - 1] = forward.func_176736_b();
            lookaheadPath[count++] = next;
            last = at;
            at = next;
        }
        double remaining = WaypointRoute.lookahead(lookaheadHeadings, count - 1);
        Vec3d point = new Vec3d(target).func_72441_c(0.5D, 0D, 0.5D);
        double distance = Math.hypot(point.field_72450_a - sensor.field_72450_a, point.field_72449_c - sensor.field_72449_c);
        // If the target centre is farther than the lookahead distance, the aim is that distance
        // along the straight line to it.
        if (distance >= remaining)
        {
            return sensor.func_72441_c((point.field_72450_a - sensor.field_72450_a) * remaining / distance, 0D,
                    (point.field_72449_c - sensor.field_72449_c) * remaining / distance);
        }
        // Otherwise the remaining length is spent along the path, up to one block per segment.
        // Example: remaining 2.5 with the target 0.5 away leaves 2, which is used on two full
        // segments and ends two cells past the target.
        remaining -= distance;
        for (int i = 1; i < count && remaining > 0D; i++)
        {
            BlockPos from = lookaheadPath[i - 1];
            BlockPos to = lookaheadPath[i];
            double fraction = Math.min(1D, remaining);
            point = point.func_72441_c((to.func_177958_n() - from.func_177958_n()) * fraction, 0D, (to.func_177952_p() - from.func_177952_p()) * fraction);
            remaining -= fraction;
        }
        return point;
    }

    /**
     * Mode 2 turns hover on and sets the height; mode 1 turns it off. Any other mode succeeds
     * without changes. With a target, the height is the target's y + 1 + height − the module's
     * local y: target y 63, height 3 and local y 2 give 65.
     */
    private boolean applyMode(int mode, int height)
    {
        if (mode == 2)
        {
            if (!craft.setHover(true)) return false;
            craft.hoverTarget = target == null ? craft.field_70163_u + height - craft.groundClearance()
                    : target.func_177956_o() + 1 + height - controller.func_174877_v().func_177956_o();
        }
        else if (mode == 1)
        {
            return craft.setHover(false);
        }
        return true;
    }

    /** Queues parking the craft at the waypoint and hands the waypoint's departure settings to the placed module. */
    private boolean park(TileEntityWaypoint waypoint)
    {
        if (parkingQueued) return true;
        TileEntity raw = craft.view.func_175625_s(craft.structure.seat);
        if (!(raw instanceof TileEntityPilotSeat)) return false;
        EntityPlayerMP player;
        try
        {
            player = VehicleCouplings.authorizer(craft);
        }
        catch (IllegalArgumentException denied)
        {
            controller.setStatus(denied.getMessage());
            return false;
        }

        // The UUID is captured now, so the task records the owner seen when parking was requested.
        UUID owner = player == null ? null : player.func_110124_au();
        if (player == null || player.field_70170_p != craft.field_70170_p)
        {
            controller.setStatus("Waiting for owner");
            return false;
        }

        parkingQueued = true;
        // The task re-checks the craft and owner because it runs later. Its failure callback frees
        // the flag so the next tick can try again.
        VehicleTransfer.submit((WorldServer) craft.field_70170_p, () ->
        {
            if (craft.field_70128_L || player.field_70170_p != craft.field_70170_p)
                throw new IllegalArgumentException("Parking owner or craft unavailable");
            craft.stopForParking();
            craft.signals.persist();
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            VehicleService.validateParking(player, craft, plan.origin, true, false);
            // The module's local position is rotated by the craft's quarter turns and offset from
            // the parking origin to find where the module block will be placed.
            BlockPos placedController = plan.origin.func_177971_a(VehicleRotation.cell(controller.func_174877_v(),
                (int) craft.structure.bounds.field_72336_d, (int) craft.structure.bounds.field_72334_f,
                VehicleRotation.turns(craft.field_70177_z)));
            VehicleTransfer.park((WorldServer) craft.field_70170_p, craft, plan.origin, player);
            TileEntityAutopilot placed = (TileEntityAutopilot) craft.field_70170_p.func_175625_s(placedController);
            placed.departureSeat = plan.origin.func_177971_a(plan.structure.seat);
            placed.departureOwner = owner;
            placed.departureMode = waypoint.departMode;
            placed.departureHeight = waypoint.hoverHeight;
            placed.departureDirect = waypoint.directSignal;
            placed.departureWaypoint = waypoint.func_174877_v();
            // A waypoint without auto-depart stores Long.MAX_VALUE. depart() then never reaches
            // the time check, and only re-checks every 1200 ticks when it is called.
            placed.departureAt = waypoint.autoDepart ? craft.field_70170_p.func_82737_E()
                    + Math.max(1, waypoint.delay) : Long.MAX_VALUE;
            placed.changed();
            if (placed.departureAt != Long.MAX_VALUE)
            {
                // A block update after the same delay makes depart() run when the departure is
                // due.
                craft.field_70170_p.func_175684_a(placedController, placed.func_145838_q(), Math.max(1, waypoint.delay));
            }
        }, error ->
        {
            parkingQueued = false;
            controller.setStatus("Parking blocked");
        });
        return true;
    }

    /**
     * Removes a world's entries from every static table so they do not outlive it.
     */
    static void unload(World world)
    {
        departures.keySet().removeIf(tile -> tile.func_145831_w() == world);
        queuedDepartures.removeIf(tile -> tile.func_145831_w() == world);
        scanBudgets.remove(world);
    }

    /**
     * Assembles a craft around a module that has no recorded parked seat. The scan runs across
     * ticks under the shared budget, with at most 16 in flight. Route, owner and structure are
     * re-validated inside the submitted task, and the new craft begins following the route at
     * once.
     */
    private static void start(TileEntityAutopilot tile)
    {
        WorldServer world = (WorldServer) tile.func_145831_w();
        try
        {
            VehicleScan scan = departures.get(tile);
            if (scan == null)
            {
                if (departures.size() >= 16)
                {
                    tile.setStatus("Inspection busy");
                    world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 20);
                    return;
                }
                tile.setStatus("Inspecting craft");
                scan = new VehicleScan(world, tile.func_174877_v());
                departures.put(tile, scan);
            }
            if (!scanStep(world, scan))
            {
                world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 1);
                return;
            }
            // The finished scan is removed before any later check, so a retry after "Waiting for
            // owner" starts a fresh scan.
            departures.remove(tile);
            if (scan.error != null) throw new IllegalArgumentException(scan.error);

            VehicleStructure.Cell control = scan.result.controller();
            if (control == null) throw new IllegalArgumentException("Install a Vehicle Controller");

            EntityPlayerMP owner = WorldActionAuthorization.actor(tile);
            if (owner == null || owner.field_70170_p != world)
            {
                tile.setStatus("Waiting for owner");
                world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 100);
                return;
            }
            requireRouteBelow(tile, scan.result, scan.origin);

            // An effectively final copy for the lambda, because scan was reassigned above.
            VehicleScan ready = scan;
            queuedDepartures.add(tile);
            VehicleTransfer.submit(world, ready.result, ready.origin, () ->
            {
                // Any change in ownership, the tile itself, its enabled state, or the owner's
                // world, life or spectator state cancels the start.
                if (!owner.func_110124_au().equals(WorldActionAuthorization.actorId(tile))
                        || world.func_175625_s(tile.func_174877_v()) != tile || !tile.enabled()
                        || owner.field_70170_p != world || owner.field_70128_L || owner.func_175149_v())
                {
                    throw new IllegalArgumentException("Start cancelled or owner unavailable");
                }
                if (!ready.result.matches(world, ready.origin))
                    throw new IllegalArgumentException("Craft changed during start");
                // Every cell recorded as the air around the craft must still be loaded and empty.
                // Otherwise new blocks may have joined the structure.
                for (BlockPos pos : ready.airBoundary)
                {
                    if (!world.func_175667_e(pos) || !world.func_175623_d(pos))
                        throw new IllegalArgumentException("Craft connections changed");
                }
                requireRouteBelow(tile, ready.result, ready.origin);
                if (!VehicleService.clearOfPeople(world, VehicleTransfer.geometry(world, ready.result),
                    ready.origin, VehicleService.assemblyAllowed(world, ready.result, ready.origin, owner)))
                    throw new IllegalArgumentException("Departure area is occupied");
                VehicleService.authorizeAssembly(owner, ready.result, ready.origin);

                EntityGroundVehicle assembled = VehicleTransfer.assemble(world, ready.result, ready.origin, owner);
                assembled.autopilot.pulseDeparture();
                queuedDepartures.remove(tile);
            }, failure ->
            {
                queuedDepartures.remove(tile);
                startBlocked(tile, failure);
            });
        }
        catch (Exception error)
        {
            // The scan is dropped so a retry starts over.
            departures.remove(tile);
            startBlocked(tile, error);
        }
    }

    /**
     * Does nothing for a disabled module. A departureAt of 0 makes depart() return early until a
     * new departure time is set.
     */
    private static void startBlocked(TileEntityAutopilot tile, Exception error)
    {
        if (!tile.enabled()) return;
        tile.departureAt = 0L;
        tile.setStatus("Start blocked: "
                + (error.getMessage() == null ? "inspection failed" : error.getMessage()));
    }

    /**
     * Starting just below the module and going 17 cells down, cells that belong to the craft, air
     * and replaceable blocks are skipped. The first other block must be a waypoint or the module's
     * marker. An unloaded cell or no such block throws.
     */
    private static void requireRouteBelow(TileEntityAutopilot tile, VehicleStructure source,
        BlockPos origin)
    {
        World world = tile.func_145831_w();
        BlockPos top = tile.func_174877_v().func_177977_b();
        for (int depth = 0; depth <= 16; depth++)
        {
            BlockPos pos = top.func_177979_c(depth);
            if (!world.func_175667_e(pos))
                throw new IllegalArgumentException("Route terrain is not loaded");
            if (source.at(pos.func_177973_b(origin)) != null) continue;
            IBlockState state = world.func_180495_p(pos);
            if (world.func_175623_d(pos) || state.func_185904_a().func_76222_j()) continue;
            if (world.func_175625_s(pos) instanceof TileEntityWaypoint) return;
            if (state.func_177230_c() == Block.func_149684_b(tile.marker)
                    && state.func_177230_c().func_176201_c(state) == tile.markerMeta) return;
            throw new IllegalArgumentException("No route marker below Autonavigation Module");
        }
        throw new IllegalArgumentException("Route ground out of range");
    }

    /**
     * Entry point for a module's scheduled update. It returns early on the client, while a task is
     * queued, or while no departure time is set. Before the due time it reschedules in chunks of
     * at most 1200 ticks: due at 5000 and now at 2000 means a 1200-tick wait and then another
     * check.
     */
    public static void depart(TileEntityAutopilot tile)
    {
        if (tile.func_145831_w() == null || tile.func_145831_w().field_72995_K) return;
        if (!tile.enabled())
        {
            // Disabling the module abandons any half-finished scan.
            departures.remove(tile);
            return;
        }
        if (queuedDepartures.contains(tile)) return;
        if (tile.departureAt <= 0L) return;
        WorldServer world = (WorldServer) tile.func_145831_w();
        if (world.func_82737_E() < tile.departureAt)
        {
            world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(),
                    (int) Math.min(1_200L, tile.departureAt - world.func_82737_E()));
            return;
        }

        if (tile.departureSeat == null)
        {
            // No parked seat recorded: inspect and assemble the craft around this module.
            start(tile);
            return;
        }

        // A non-direct departure only signals the waypoint once. Setting MAX_VALUE keeps later
        // updates from signalling again.
        if (!tile.departureDirect)
        {
            tile.departureAt = Long.MAX_VALUE;
            tile.changed();
            TileEntity marker = tile.departureWaypoint == null ? null
                    : world.func_175625_s(tile.departureWaypoint);
            if (marker instanceof TileEntityWaypoint)
            {
                ((TileEntityWaypoint) marker).emit();
            }
            return;
        }

        EntityPlayerMP owner;
        try
        {
            owner = WorldActionAuthorization.actor(tile);
        }
        catch (IllegalArgumentException denied)
        {
            tile.setStatus(denied.getMessage());
            world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 100);
            return;
        }
        if (owner == null || owner.field_70170_p != world)
        {
            tile.setStatus("Waiting for owner");
            world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 100);
            return;
        }

        try
        {
            // The scan starts at the recorded seat. Weight is measured only for hover departures,
            // because those are then checked against the craft's hover requirements.
            VehicleScan scan = departures.get(tile);
            if (scan == null)
            {
                if (departures.size() >= 16)
                {
                    // Too many inspections in flight; retry later.
                    world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 20);
                    return;
                }
                scan = new VehicleScan(world, tile.departureSeat);
                if (tile.departureMode == 2) scan.measureWeight();
                departures.put(tile, scan);
            }
            if (!scanStep(world, scan))
            {
                world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 1);
                return;
            }
            departures.remove(tile);
            if (scan.error != null) throw new IllegalArgumentException(scan.error);

            // The module must still be part of the scanned craft at the same position and as the
            // same block. Otherwise the stored departure data belongs to a different structure.
            VehicleStructure.Cell controllerCell = scan.result.at(tile.func_174877_v().func_177973_b(scan.origin));
            if (controllerCell == null || controllerCell.state.func_177230_c() != tile.func_145838_q())
                throw new IllegalArgumentException("Waypoint controller moved or was copied");
            if (tile.departureMode == 2) VehicleFlight.requireThruster(scan.result);
            if (tile.departureMode == 2 && !VehicleFlight.canHover(scan.result))
                throw new IllegalArgumentException(VehicleFlight.hoverRequirement(scan.result));

            VehicleScan ready = scan;
            queuedDepartures.add(tile);
            // Failure inside the task reschedules after 100 ticks. departureAt is unchanged, so
            // the departure is retried.
            VehicleTransfer.submit(world, ready.result, ready.origin, () ->
            {
                if (!owner.func_110124_au().equals(WorldActionAuthorization.actorId(tile))
                        || world.func_175625_s(tile.func_174877_v()) != tile || owner.field_70170_p != world)
                    throw new IllegalArgumentException("Departure owner or controller unavailable");
                if (!ready.result.matches(world, ready.origin))
                    throw new IllegalArgumentException("Craft changed during departure");
                for (BlockPos pos : ready.airBoundary)
                {
                    if (!world.func_175667_e(pos) || !world.func_175623_d(pos))
                        throw new IllegalArgumentException("Craft connections changed");
                }
                if (!VehicleService.clearOfPeople(world, VehicleTransfer.geometry(world, ready.result), ready.origin, owner))
                    throw new IllegalArgumentException("Departure area is occupied");
                VehicleService.authorizeAssembly(owner, ready.result, ready.origin);

                EntityGroundVehicle craft = VehicleTransfer.assemble(world, ready.result, ready.origin, owner);

                TileEntity departureMarker = tile.departureWaypoint == null ? null
                        : world.func_175625_s(tile.departureWaypoint);
                if (departureMarker instanceof TileEntityWaypoint)
                {
                    ((TileEntityWaypoint) departureMarker).emit();
                }
                // Uses the same height rule as applyMode, but relative to the waypoint it was
                // parked at.
                if (tile.departureMode == 2 && craft.setHover(true))
                {
                    craft.hoverTarget = tile.departureWaypoint == null
                            ? craft.field_70163_u + tile.departureHeight - craft.groundClearance()
                            : tile.departureWaypoint.func_177956_o() + 1 + tile.departureHeight
                                    - craft.autopilot.controller().func_174877_v().func_177956_o();
                }
                queuedDepartures.remove(tile);
            }, failure ->
            {
                queuedDepartures.remove(tile);
                tile.setStatus("Departure blocked");
                world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 100);
            });
        }
        catch (Exception error)
        {
            // Retry after a delay when inspection or validation fails.
            tile.setStatus("Departure blocked");
            world.func_175684_a(tile.func_174877_v(), tile.func_145838_q(), 100);
        }

    }
}
