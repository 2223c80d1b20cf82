/*
 * Gives a player seated in a chair on a pilot-seat block a third-person camera that sees past
 * their own craft. A breadth-first scan from the seat records which blocks form the craft, and the
 * camera's ray trace skips those blocks, so the boom is pulled in only by obstacles outside the
 * craft. tick resolves the seat and reruns the scan when the world, ride or seat changes, or when
 * the listener marks the cache dirty. The listener, the scan, the trace and the diagnostic string
 * all share the static fields, and the trace relies on cells and canopies having been filled by a
 * scan.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.config.BlockAvailability;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.VehicleScan;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.MouseEvent;

final class PlacedSeatCamera {
    /**
     * Held weakly so a dropped world is not pinned by this static field; compared by reference to
     * tell whether the listener must move to a new world.
     */
    private static WeakReference<World> world = new WeakReference<>(null);
    private static UUID mount;
    private static BlockPos seat;
    /**
     * Starts true so the first tick scans. Set by the listener and by ride or seat changes, and
     * cleared just before discover runs.
     */
    private static boolean dirty = true;
    /**
     * True only when the last scan was complete, found exactly one controller and counted at least
     * three support roots.
     */
    private static boolean validated;
    private static int supportCount;
    /**
     * Blocks the camera trace passes through, each stored with the block seen at scan time, so a
     * different block later placed at that spot is not skipped.
     */
    private static final Map<BlockPos, Block> cells = new HashMap<>();
    /**
     * Positions of canopy owner tiles; a canopy block is skipped when its tile's owner sits at one
     * of these positions.
     */
    private static final Set<BlockPos> canopies = new HashSet<>();
    /**
     * Union box of the scanned cells, grown by one block when the listener tests changes against
     * it.
     */
    private static AxisAlignedBB observed;
    /**
     * Desired boom length in blocks: reset to 6 for a new ride or seat, set from craft size after
     * a valid scan, and stepped by wheel within 4 to 96.
     */
    private static double distance = 6.0;
    private static double lastVanilla, lastArm;
    /**
     * This field and the callback counters below only feed the diagnostic string.
     */
    private static String discovery = "not discovered";
    private static int blockCallbacks, bulkCallbacks, relevantBulk;
    private static String lastBulk = "none";

    private static final WorldRenderListener listener = new WorldRenderListener() {
        public void func_184376_a(World level, BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
            blockCallbacks++;
            // A single change rescans only if the old and new states are different objects and the
            // position touches the grown box.
            if (oldState != newState && observed != null && observed.func_186662_g(1).func_72326_a(new AxisAlignedBB(pos)))
                dirty = true;
        }
        public void func_147585_a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            bulkCallbacks++;
            if (observed != null && observed.func_186662_g(1).func_72326_a(new AxisAlignedBB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1))) {
                relevantBulk++;
                lastBulk = minX + "," + minY + "," + minZ + ".." + maxX + "," + maxY + "," + maxZ;
            }
            // Bulk ranges rescan only before a craft has validated, and only when they span at
            // least 16 blocks on every axis. A range from 0 to 15 gives 15 and qualifies. Smaller
            // relevant ranges are only counted.
            if (!validated && observed != null && maxX - minX >= 15 && maxY - minY >= 15 && maxZ - minZ >= 15
                    && observed.func_186662_g(1).func_72326_a(new AxisAlignedBB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1)))
                dirty = true;
        }
    };

    private PlacedSeatCamera() {}

    /**
     * Prefers the chair's stored position and falls back to the block at the entity's coordinates.
     * Returns null unless that block is a pilot seat.
     */
    private static BlockPos seat(Minecraft mc) {
        if (mc.field_71439_g == null || mc.field_71441_e == null || !(mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat))
            return null;
        EntityChairSeat chair = (EntityChairSeat) mc.field_71439_g.func_184187_bx();
        BlockPos pos = chair.getChairPos() == null
                ? new BlockPos(chair.field_70165_t, chair.field_70163_u, chair.field_70161_v)
                : chair.getChairPos();
        return mc.field_71441_e.func_180495_p(pos).func_177230_c() instanceof BlockPilotSeat ? pos : null;
    }

    static void tick(Minecraft mc) {
        BlockPos current = seat(mc);
        World oldWorld = world.get();
        if (current == null) {
            // Leaving the seat forgets the world as well, so the next ride attaches the listener
            // again and forces a scan.
            if (oldWorld != null) oldWorld.func_72848_b(listener);
            world = new WeakReference<>(null);
            mount = null; seat = null; validated = false; supportCount = 0; cells.clear(); canopies.clear(); observed = null;
            return;
        }
        UUID id = mc.field_71439_g.func_184187_bx().func_110124_au();
        // A world that is a different instance gets the listener and a forced scan.
        if (oldWorld != mc.field_71441_e) {
            if (oldWorld != null) oldWorld.func_72848_b(listener);
            world = new WeakReference<>(mc.field_71441_e);
            mc.field_71441_e.func_72954_a(listener);
            dirty = true;
        }
        // Switching to another ride or seat resets the zoom and the counters, so the diagnostic
        // string describes only this seat.
        if (!id.equals(mount) || !current.equals(seat)) {
            mount = id; seat = current; dirty = true; distance = 6.0; relevantBulk = 0; bulkCallbacks = 0; blockCallbacks = 0; lastBulk = "none";
        }
        if (dirty) { dirty = false; discover(mc.field_71441_e, current); }
    }

    private static void add(World world, BlockPos pos, Map<BlockPos, Block> result) {
        // Positions that fail either world check are skipped and leave the map unchanged.
        if (!world.func_175667_e(pos) || world.func_175623_d(pos)) return;
        result.put(pos.func_185334_h(), world.func_180495_p(pos).func_177230_c());
    }

    /**
     * Adds every cell of the owner tile, not just the tile that was reached, and records the owner
     * so all its canopy blocks are skipped later.
     */
    private static void canopy(World world, TileEntityCanopy tile, Map<BlockPos, Block> result, Set<BlockPos> owners) {
        TileEntityCanopy root = tile.owner();
        owners.add(root.func_174877_v());
        for (BlockPos cell : root.cells()) add(world, cell, result);
    }

    private static void discover(World world, BlockPos origin) {
        cells.clear(); canopies.clear();
        Map<BlockPos, Block> found = new HashMap<>();
        Set<BlockPos> owners = new HashSet<>(), seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        int supports = 0, controllers = 0;
        // Caps cells at the configured maximum or 4096, whichever is smaller. Positions visited
        // may reach seven times that, because empty neighbours count too; a limit of 4096 allows
        // 28672.
        int limit = Math.min(4096, BlockAvailability.vehicleMaxBlocks());
        boolean complete = true;
        AxisAlignedBB bounds = new AxisAlignedBB(origin);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A position queued by several neighbours is processed once.
            if (!seen.add(current)) continue;
            // Hitting the visit cap or a position that fails the world check stops the scan and
            // leaves it incomplete.
            if (seen.size() > limit * 7 || !world.func_175667_e(current)) { complete = false; break; }
            IBlockState state = world.func_180495_p(current);
            Block block = state.func_177230_c();
            if (block.isAir(state, world, current)) continue;
            // Liquid, negative hardness or a full cell map ends the whole scan as incomplete
            // rather than skipping that block.
            if (state.func_185904_a().func_76224_d() || state.func_185887_b(world, current) < 0 || found.size() >= limit) {
                complete = false; break;
            }
            // The box grows by each cell. A one-cell box is 1 wide, so 65 cells in a row exceed
            // the 64 limit and abort the scan.
            bounds = bounds.func_111270_a(new AxisAlignedBB(current));
            if (bounds.field_72336_d - bounds.field_72340_a > 64 || bounds.field_72337_e - bounds.field_72338_b > 64
                    || bounds.field_72334_f - bounds.field_72339_c > 64) { complete = false; break; }
            found.put(current.func_185334_h(), block);
            if (block instanceof BlockVehicleController) controllers++;
            TileEntity raw = world.func_175625_s(current);
            // Canopy and ramp-controller cells are added even if the flood never reaches them, but
            // they are not queued for expansion.
            if (raw instanceof TileEntityCanopy) canopy(world, (TileEntityCanopy) raw, found, owners);
            if (raw instanceof TileEntityRampController)
                for (BlockPos cell : ((TileEntityRampController) raw).vehicleCells()) add(world, cell, found);
            // Gear counts as one support only for its root part: telescopic gear when LOWER is
            // false, wheels when PART is 0. Gear is never expanded, so the scan stops at it.
            if (block instanceof BlockLandingGear) {
                boolean root = !(block instanceof BlockTelescopicLandingGear) ||
                        !state.func_177229_b(BlockTelescopicLandingGear.LOWER);
                if (block instanceof BlockWheel) root = state.func_177229_b(BlockWheel.PART) == 0;
                if (root) supports++;
                continue;
            }
            // Ramps are kept as craft cells but their neighbours are not followed.
            if (block instanceof BlockControlledRamp) continue;
            for (EnumFacing face : EnumFacing.values())
                if (VehicleScan.touches(world, current, state, face)) queue.add(current.func_177972_a(face));
        }
        // Stored even for a failed scan, so the listener still watches this area.
        observed = bounds;
        discovery = "complete=" + complete + ", controllers=" + controllers + ", supports=" + supports
                + ", found=" + found.size() + ", seen=" + seen.size() + ", bounds=" + bounds;
        supportCount = supports;
        validated = complete && controllers == 1 && supports >= 3;
        if (validated) {
            cells.putAll(found); canopies.addAll(owners);
            // The boom is the horizontal diagonal times 0.8 plus 4, clamped to 6..96. A craft 10
            // by 24 gives a diagonal of 26, so 20.8 + 4 = 24.8.
            distance = Math.min(96, Math.max(6, Math.hypot(bounds.field_72336_d - bounds.field_72340_a,
                    bounds.field_72334_f - bounds.field_72339_c) * 0.8 + 4));
        } else {
            // Without a valid craft, only the seat, the block above it and its canopy are ignored.
            add(world, origin, cells);
            add(world, origin.func_177984_a(), cells);
            TileEntity top = world.func_175625_s(origin.func_177984_a());
            if (top instanceof TileEntityCanopy) canopy(world, (TileEntityCanopy) top, cells, canopies);
        }
    }

    /**
     * Skipped when the block matches the scan record exactly, or when it is a canopy whose tile
     * owner was recorded.
     */
    private static boolean ignored(World world, BlockPos pos, IBlockState state) {
        if (cells.get(pos) == state.func_177230_c()) return true;
        if (!(state.func_177230_c() instanceof BlockCanopy)) return false;
        TileEntity tile = world.func_175625_s(pos);
        return tile instanceof TileEntityCanopy && canopies.contains(((TileEntityCanopy) tile).owner().func_174877_v());
    }

    static boolean wheel(MouseEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Acts only with a nonzero wheel delta, no open screen, a nonzero view mode and a valid
        // seat; otherwise the event is left untouched.
        if (event.getDwheel() == 0 || mc.field_71462_r != null || mc.field_71474_y.field_74320_O == 0
                || seat(mc) == null) return false;
        // Ticking first lets a seat change reset the distance before this step is applied.
        tick(mc);
        // Scrolling down lengthens the boom by 2 and scrolling up shortens it by 2, within 4..96.
        // Cancelling keeps the scroll from reaching other handlers.
        distance = MathHelper.func_151237_a(distance + (event.getDwheel() < 0 ? 2 : -2), 4, 96);
        event.setCanceled(true);
        return true;
    }

    static boolean camera(EntityViewRenderEvent.CameraSetup event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71474_y.field_74325_U || seat(mc) == null) return false;
        EntityChairSeat mountEntity = (EntityChairSeat) mc.field_71439_g.func_184187_bx();
        float renderPartial = (float) event.getRenderPartialTicks();
        // Moves the view from the player's interpolated position to the cockpit anchor. The
        // world-space offset is rotated by yaw + 180 and then by pitch into view space before
        // translating.
        Vec3d anchor = mountEntity.cockpitRiderPosition(mc.field_71439_g, renderPartial);
        if (anchor != null) {
            Vec3d delta = anchor.func_178786_a(
                    mc.field_71439_g.field_70142_S + (mc.field_71439_g.field_70165_t - mc.field_71439_g.field_70142_S) * renderPartial,
                    mc.field_71439_g.field_70137_T + (mc.field_71439_g.field_70163_u - mc.field_71439_g.field_70137_T) * renderPartial,
                    mc.field_71439_g.field_70136_U + (mc.field_71439_g.field_70161_v - mc.field_71439_g.field_70136_U) * renderPartial);
            double yaw = Math.toRadians(event.getYaw() + 180.0F), pitch = Math.toRadians(event.getPitch());
            double dx = Math.cos(yaw) * delta.field_72450_a + Math.sin(yaw) * delta.field_72449_c;
            double dz = -Math.sin(yaw) * delta.field_72450_a + Math.cos(yaw) * delta.field_72449_c;
            GlStateManager.func_179137_b(-dx, -(Math.cos(pitch) * delta.field_72448_b - Math.sin(pitch) * dz),
                    -(Math.sin(pitch) * delta.field_72448_b + Math.cos(pitch) * dz));
        }
        // With view mode 0 only the anchor shift applies and no boom is traced.
        if (mc.field_71474_y.field_74320_O == 0) return true;
        // Scans here if nothing is cached yet or the world changed, so the first frame has data.
        if (mount == null || world.get() != mc.field_71441_e) tick(mc);
        float partial = (float) event.getRenderPartialTicks();
        Vec3d eye = new Vec3d(
                mc.field_71439_g.field_70169_q + (mc.field_71439_g.field_70165_t - mc.field_71439_g.field_70169_q) * partial,
                mc.field_71439_g.field_70167_r + (mc.field_71439_g.field_70163_u - mc.field_71439_g.field_70167_r) * partial + mc.field_71439_g.func_70047_e(),
                mc.field_71439_g.field_70166_s + (mc.field_71439_g.field_70161_v - mc.field_71439_g.field_70166_s) * partial);
        // Mode 2 faces the player, so the boom runs along the look direction instead of against
        // it.
        boolean front = mc.field_71474_y.field_74320_O == 2;
        Vec3d away = Vec3d.func_189986_a(mc.field_71439_g.field_70125_A, mc.field_71439_g.field_70177_z)
                .func_186678_a(front ? 1.0 : -1.0);
        // Traces from the eight corners of a 0.2 cube around the eye. The arm becomes the nearest
        // hit minus 0.1, never below 0.
        double vanilla = vanillaArm(mc, eye, front), arm = distance;
        for (int n = 0; n < 8; n++) {
            Vec3d start = eye.func_72441_c((n & 1) == 0 ? -.1 : .1, (n & 2) == 0 ? -.1 : .1, (n & 4) == 0 ? -.1 : .1);
            RayTraceResult hit = trace(mc.field_71441_e, start, start.func_178787_e(away.func_186678_a(distance)));
            if (hit != null) arm = Math.min(arm, Math.max(0, start.func_72438_d(hit.field_72307_f) - .1));
        }
        lastVanilla = vanilla; lastArm = arm;
        // Only the difference is translated, because the view has already been pushed back by the
        // vanilla length. A vanilla length of 4 with an arm of 10 moves the camera 6 further.
        GlStateManager.func_179137_b(0, 0, (front ? 1 : -1) * (arm - vanilla));
        return true;
    }

    static boolean hasCraftScope() { return validated; }
    static int supportCount() { return supportCount; }
    static boolean owns(BlockPos pos) { return cells.containsKey(pos); }

    static String diagnostic(Minecraft mc) {
        Entity ride = mc.field_71439_g.func_184187_bx();
        String mountInfo = ride == null ? "none" : ride.getClass().getSimpleName() + "@" + ride.func_174791_d()
                + " bbox=" + ride.func_174813_aQ();
        return "mount=" + mountInfo + ", resolvedSeat=" + seat(mc) + ", cachedSeat=" + seat + ", dirty=" + dirty
                + ", ignored=" + cells.size() + ", desired=" + distance + ", vanilla=" + lastVanilla
                + ", arm=" + lastArm + ", debugCam=" + mc.field_71474_y.field_74325_U
                + ", callbacks=" + blockCallbacks + "/" + bulkCallbacks + " relevantBulk="
                + relevantBulk + " lastBulk=" + lastBulk + ", "
                + discovery;
    }

    /**
     * Traces the same eight corner rays with the world's own trace over a fixed length of 4. The
     * result is the shortest hit distance, or 4 if nothing is hit.
     */
    static double vanillaArm(Minecraft mc, Vec3d eye, boolean front) {
        float yaw = mc.field_71439_g.field_70177_z, pitch = mc.field_71439_g.field_70125_A + (front ? 180 : 0);
        double x = -MathHelper.func_76126_a(yaw * .017453292F) * MathHelper.func_76134_b(pitch * .017453292F) * 4;
        double z = MathHelper.func_76134_b(yaw * .017453292F) * MathHelper.func_76134_b(pitch * .017453292F) * 4;
        double y = -MathHelper.func_76126_a(pitch * .017453292F) * 4;
        double d = 4;
        for (int n = 0; n < 8; n++) {
            double offsetX = ((n & 1) * 2 - 1) * .1F, offsetY = ((n >> 1 & 1) * 2 - 1) * .1F, offsetZ = ((n >> 2 & 1) * 2 - 1) * .1F;
            RayTraceResult hit = mc.field_71441_e.func_72933_a(eye.func_72441_c(offsetX, offsetY, offsetZ),
                    eye.func_72441_c(-x + offsetX + offsetZ, -y + offsetY, -z + offsetZ));
            if (hit != null) d = Math.min(d, eye.func_72438_d(hit.field_72307_f));
        }
        return d;
    }

    /**
     * Walks the voxels along the segment with a parameter t from 0 to 1. tx, ty and tz hold the t
     * at which the next boundary on each axis is crossed.
     */
    private static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
        Vec3d delta = end.func_178788_d(start);
        int x = MathHelper.func_76128_c(start.field_72450_a), y = MathHelper.func_76128_c(start.field_72448_b), z = MathHelper.func_76128_c(start.field_72449_c);
        double tx = next(start.field_72450_a, delta.field_72450_a, x), ty = next(start.field_72448_b, delta.field_72448_b, y), tz = next(start.field_72449_c, delta.field_72449_c, z);
        RayTraceResult best = null; double entry = 0;
        for (int steps = 0; steps < 512; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            // Stepping into a position that fails the world check ends the walk. It returns the
            // best hit so far, or a made-up hit at the last entry point so the boom stops there.
            if (!world.func_175667_e(pos)) return best != null ? best : new RayTraceResult(start.func_178787_e(delta.func_186678_a(entry)), EnumFacing.UP, pos);
            IBlockState state = world.func_180495_p(pos);
            if (!ignored(world, pos, state) && state.func_177230_c().func_176209_a(state, false)) {
                RayTraceResult hit = state.func_185910_a(world, pos, start, end);
                // Keeps the hit nearest to the start by squared distance, because a block's hit
                // may lie beyond a cell visited later.
                if (hit != null && (best == null || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(best.field_72307_f))) best = hit;
            }
            double t = Math.min(tx, Math.min(ty, tz));
            // Stops once the next boundary lies past the segment end, or when all three axes have
            // zero delta.
            if (t > 1 || !Double.isFinite(t)) break;
            entry = Math.max(0, t);
            // Equal times step several axes together, so an exact edge or corner crossing moves
            // diagonally.
            if (tx <= t) { x += delta.field_72450_a > 0 ? 1 : -1; tx += Math.abs(1 / delta.field_72450_a); }
            if (ty <= t) { y += delta.field_72448_b > 0 ? 1 : -1; ty += Math.abs(1 / delta.field_72448_b); }
            if (tz <= t) { z += delta.field_72449_c > 0 ? 1 : -1; tz += Math.abs(1 / delta.field_72449_c); }
        }
        return best;
    }
    private static double next(double start, double delta, int cell) {
        // Returns the t at which the ray leaves the cell on one axis. Start 2.3 with delta 5 in
        // cell 2 gives (3 - 2.3) / 5 = 0.14, and delta -5 gives (2 - 2.3) / -5 = 0.06.
        return delta == 0 ? Double.POSITIVE_INFINITY : ((delta > 0 ? cell + 1 : cell) - start) / delta;
    }

}
