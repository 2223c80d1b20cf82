/*
 * Tracks gear controllers and loose large wheels per world, builds the collision boxes of an arm
 * mechanism at a given progress, and feeds them into Forge's collision-box query. register and
 * remove keep ROOTS, INDICES and RENDER_ROOTS in step, and unload drops a world's entries. canMove
 * checks one progress step against the world, plans how standing and touched entities move, and
 * stores that plan on the tile. pushEntities(arm) later applies and clears it. The thread-locals
 * EXCLUDED, PREFLIGHT_SOURCES and LANDING_PREVIEW change what the collision handler and the foot
 * lookup see while a check runs, and each is reset in a finally block.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.PanelPlacement;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackBlock;
import com.evmevel.gear.track.TrackGeometry;
import com.evmevel.motion.PlatformRiders;
import com.evmevel.tiles.MovedDoorInteractions;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class GearGeometry {
    /**
     * Holds, per world, every tile that register accepted as a controller or as a loose wheel with
     * boxes. Keys are weak, so a dropped world can be collected. Each set is identity-based, so
     * two tiles are never merged by equals.
     */
    private static final Map<World, Set<GearTileEntity>> ROOTS =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds, per world, a chunk index over the same tiles as ROOTS. collisions uses it to look
     * only at gears near the queried box.
     */
    private static final Map<World, SpatialIndex> INDICES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Caches an array copy of a world's ROOTS set for visitRoots. Any add to or removal from ROOTS
     * deletes the entry, so the next visit rebuilds it.
     */
    private static final Map<World, GearTileEntity[]> RENDER_ROOTS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Maps in both directions: chunk key to the gears whose render box reaches that chunk column,
     * and gear to its keys. This lets removal touch exactly the buckets it needs without scanning.
     */
    private static final class SpatialIndex {
        final Map<Long, Set<GearTileEntity>> chunks = new HashMap<>();
        final Map<GearTileEntity, Set<Long>> membership = new IdentityHashMap<>();

        /**
         * A gear that was never indexed returns at once. Otherwise the gear is taken out of each
         * recorded bucket, and a bucket left empty is dropped so the chunk map does not keep dead
         * keys.
         */
        void remove(GearTileEntity gear) {
            Set<Long> keys = membership.remove(gear);
            if (keys == null) {
                return;
            }
            for (long key : keys) {
                Set<GearTileEntity> members = chunks.get(key);
                members.remove(gear);
                if (members.isEmpty()) {
                    chunks.remove(key);
                }
            }
        }

        /**
         * Removes first so that a gear whose render box moved or grew keeps no stale buckets.
         * Chunk coordinates are floor(coordinate) >> 4, and the shift rounds toward negative
         * infinity: minX -1.5 floors to -2, and -2 >> 4 is -1.
         */
        void put(GearTileEntity gear) {
            remove(gear);
            AxisAlignedBB b = gear.getRenderBoundingBox();
            Set<Long> keys = new HashSet<>();
            // Keys pack the chunk x into the high and the chunk z into the low 32 bits.
            for (int x = MathHelper.func_76128_c(b.field_72340_a) >> 4; x <= MathHelper.func_76128_c(b.field_72336_d) >> 4; x++) {
                for (int z = MathHelper.func_76128_c(b.field_72339_c) >> 4; z <= MathHelper.func_76128_c(b.field_72334_f) >> 4; z++) {
                    // Masking z stops a negative z from sign-extending over the x half. For
                    // example, x = 1 and z = -1 give 0x00000001_FFFFFFFF, which differs from x = 0
                    // and z = -1.
                    long key = ((long) x << 32) ^ (z & 0xffffffffL);
                    keys.add(key);
                    chunks.computeIfAbsent(key, k -> Collections.newSetFromMap(new IdentityHashMap<>()))
                        .add(gear);
                }
            }
            // Records the exact keys so that remove can undo this put.
            membership.put(gear, keys);
        }

        /**
         * Returns the gears indexed in any chunk column that the query box's chunk range covers.
         * Callers still test each gear's real boxes against the query.
         */
        Set<GearTileEntity> near(AxisAlignedBB b) {
            int x0 = MathHelper.func_76128_c(b.field_72340_a) >> 4;
            int x1 = MathHelper.func_76128_c(b.field_72336_d) >> 4;
            int z0 = MathHelper.func_76128_c(b.field_72339_c) >> 4;
            int z1 = MathHelper.func_76128_c(b.field_72334_f) >> 4;
            // A range wider than 256 chunks, such as 17 by 16 = 272, returns a copy of every
            // indexed gear instead of probing each bucket. The multiplication is done in long so
            // that a huge box cannot overflow the product.
            if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 256L) {
                return new HashSet<>(membership.keySet());
            }
            // The identity set keeps a gear that spans several chunks from being returned more
            // than once.
            Set<GearTileEntity> result = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    Set<GearTileEntity> members =
                        chunks.get(((long) x << 32) ^ (z & 0xffffffffL));
                    if (members != null) {
                        result.addAll(members);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Caches model box lists by name, filled lazily. The "_connector" and "_sliced" suffixes keep
     * those lists apart from the plain model list of the same base name.
     */
    private static final Map<String, List<AxisAlignedBB>> MODELS =
        new ConcurrentHashMap<>();
    /**
     * Holds the root whose own mechanism boxes the collision handler must skip while this thread
     * queries the world for that root.
     */
    private static final ThreadLocal<GearTileEntity> EXCLUDED = new ThreadLocal<>();
    /**
     * Holds block states to use in place of the world's states while landingBoxes runs, so that
     * feet are built against cells that are not placed yet.
     */
    private static final ThreadLocal<Map<BlockPos, IBlockState>> LANDING_PREVIEW =
        new ThreadLocal<>();

    /**
     * Sets the preview only for the duration of one box computation at the current progress,
     * payload included. The finally block clears it so later computations on this thread read the
     * real world.
     */
    static List<AxisAlignedBB> landingBoxes(GearTileEntity root,
                                            Map<BlockPos, IBlockState> states) {
        LANDING_PREVIEW.set(states);
        try {
            return computeBoxes(root, root.progress());
        } finally {
            LANDING_PREVIEW.remove();
        }
    }

    /**
     * A preview is used only for positions it has a key for. Any other position, or any call with
     * no preview set, reads the root's world.
     */
    private static IBlockState footState(GearTileEntity root, BlockPos at) {
        Map<BlockPos, IBlockState> preview = LANDING_PREVIEW.get();
        return preview != null && preview.containsKey(at)
            ? preview.get(at)
            : root.func_145831_w().func_180495_p(at);
    }

    /**
     * Collects the collision boxes of the original cells as preflight sources, so that the handler
     * removes them from query results. Each future box is then joined with the box at the same
     * index at the current progress, covering the path between the two. Every such box must lie in
     * a loaded area and meet no foreign collision box, or the landing is refused.
     */
    static boolean landingClear(GearTileEntity root, List<AxisAlignedBB> future,
                                Collection<VehicleStructure.Cell> originals) {
        List<AxisAlignedBB> own = new ArrayList<>();
        for (VehicleStructure.Cell source : originals) {
            // The query area is the cell grown by 2 blocks, so that boxes reaching past the cell
            // are also collected.
            source.state.func_185908_a(root.func_145831_w(), source.pos,
                new AxisAlignedBB(source.pos).func_186662_g(2.0), own, null, false);
            // For the part-0 cell of a large wheel, the wheel model's boxes are added too, rotated
            // by the block's facing and placed in the cell's component frame. The collision
            // handler then skips loose-wheel boxes that equal one of them.
            if (ArmLooseGearData.largeWheel(source.state)
                    && source.state.func_177229_b(LargeGearBlock.PART) == 0) {
                for (AxisAlignedBB box : MODELS.computeIfAbsent(
                        "wheel_large", GearBlock::modelParts)) {
                    own.add(ArmOrientation.box(
                            ArmFootComponentFrame.frame(source),
                            yaw(box, GearCollision.quarterTurns(
                                source.state.func_177229_b(GearBlock.FACING))))
                        .func_186670_a(source.pos));
                }
            }
        }
        // The previous value is kept so that a nested preflight can be restored instead of erased.
        PreflightSources prior = PREFLIGHT_SOURCES.get();
        PREFLIGHT_SOURCES.set(new PreflightSources(root.func_145831_w(), new HashSet<>(own)));
        List<AxisAlignedBB> previous = computeBoxes(root, root.progress());
        try {
            for (int i = 0; i < future.size(); i++) {
                AxisAlignedBB box = future.get(i);
                // Only indices present in both lists are joined. A future list longer than the
                // current one checks its extra boxes on their own.
                if (i < previous.size()) {
                    box = box.func_111270_a(previous.get(i));
                }
                // Pulling the box in by 0.0001 keeps faces that merely touch a neighbouring block
                // from counting as a collision.
                box = box.func_186664_h(0.0001D);
                if (!root.func_145831_w().func_175706_a(
                        new BlockPos(box.field_72340_a, box.field_72338_b, box.field_72339_c),
                        new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f), false)
                        || !foreign(root.func_145831_w(), root, box).isEmpty()) {
                    return false;
                }
            }
            return true;
        } finally {
            if (prior == null) {
                PREFLIGHT_SOURCES.remove();
            } else {
                PREFLIGHT_SOURCES.set(prior);
            }
        }
    }

    /**
     * Pairs the boxes with their world, so that collisions filters them only for queries in that
     * same world.
     */
    private static final class PreflightSources {
        final World world;
        final Set<AxisAlignedBB> boxes;

        PreflightSources(World world, Set<AxisAlignedBB> boxes) {
            this.world = world;
            this.boxes = boxes;
        }
    }

    /**
     * Set by landingClear and startClear for the length of their checks. It is read by the
     * collision handler, both to drop these boxes from results and to avoid adding loose-wheel
     * boxes equal to them.
     */
    private static final ThreadLocal<PreflightSources> PREFLIGHT_SOURCES = new ThreadLocal<>();

    /**
     * Takes the collision boxes of the payload's placed cells as sources, so that the arm does not
     * collide with the blocks it carries. It then checks the whole stroke from progress 1 to 0 in
     * 24 canMove steps. Step 0 checks 1.0 to about 0.958, and step 23 checks about 0.042 to 0.0.
     */
    static boolean startClear(GearTileEntity root, ArmPayload nativePayload) {
        Set<AxisAlignedBB> sources = new HashSet<>();
        if (nativePayload != null && nativePayload.materialized()) {
            for (BlockPos at : nativePayload.placedCells(root)) {
                // Any payload cell in an unloaded area makes the start fail straight away.
                if (!GearAssembly.loaded(root.func_145831_w(), at)) {
                    return false;
                }
                List<AxisAlignedBB> boxes = new ArrayList<>();
                IBlockState state = root.func_145831_w().func_180495_p(at);
                // Unlike landingClear, the query area here is the cell itself, not grown.
                state.func_185908_a(root.func_145831_w(), at, new AxisAlignedBB(at),
                    boxes, null, false);
                sources.addAll(boxes);
            }
        }
        PreflightSources previous = PREFLIGHT_SOURCES.get();
        PREFLIGHT_SOURCES.set(new PreflightSources(root.func_145831_w(), sources));
        try {
            for (int step = 0; step < 24; step++) {
                if (!canMove(root, 1.0D - step / 24.0D, 1.0D - (step + 1) / 24.0D)) {
                    return false;
                }
            }
            return true;
        } finally {
            if (previous == null) {
                PREFLIGHT_SOURCES.remove();
            } else {
                PREFLIGHT_SOURCES.set(previous);
            }
            // Each successful canMove leaves a rider plan on the root. This preflight clears it so
            // that pushEntities(arm) does not apply movements from a check.
            root.riderPlan = null;
        }
    }

    /**
     * Reports whether this thread is querying collisions on behalf of the given root.
     */
    public static boolean excluded(GearTileEntity root) {
        return EXCLUDED.get() == root;
    }

    /**
     * Returns the world's collision boxes in the box, with the root marked as excluded so that its
     * own mechanism boxes are left out. Any active preflight sources are still filtered by the
     * handler.
     */
    public static List<AxisAlignedBB> foreign(World world, GearTileEntity root, AxisAlignedBB box) {
        EXCLUDED.set(root);
        try {
            return world.func_184144_a(null, box);
        } finally {
            EXCLUDED.remove();
        }
    }

    /**
     * Ignores a tile that has no world, lives in a VehicleWorld, is not loaded, or is not the tile
     * at its own position. Otherwise it refreshes surface activity and adds the tile to the roots
     * and the index if it is a controller or has loose-wheel boxes, and removes it from both if
     * not. Calling it again after a change re-indexes the tile's chunks.
     */
    public static void register(GearTileEntity tile) {
        World world = tile.func_145831_w();
        if (world == null || world instanceof VehicleWorld
                || !world.func_175668_a(tile.func_174877_v(), false)
                || world.func_175625_s(tile.func_174877_v()) != tile) {
            return;
        }
        ArmSurfaceActivity.refresh(tile);
        Set<GearTileEntity> roots = ROOTS.computeIfAbsent(
            world, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
        SpatialIndex index = INDICES.computeIfAbsent(world, k -> new SpatialIndex());
        if (tile.isController() || !looseWheelBoxes(tile).isEmpty()) {
            // The render snapshot is dropped only when set membership really changes, so repeated
            // registration keeps the cached array.
            if (roots.add(tile)) {
                RENDER_ROOTS.remove(world);
            }
            index.put(tile);
        } else {
            if (roots.remove(tile)) {
                RENDER_ROOTS.remove(world);
            }
            index.remove(tile);
        }
    }

    /**
     * Does nothing for worlds that never had a root or an index, apart from the surface-activity
     * removal.
     */
    public static void remove(GearTileEntity tile) {
        ArmSurfaceActivity.remove(tile);
        Set<GearTileEntity> roots = ROOTS.get(tile.func_145831_w());
        if (roots != null && roots.remove(tile)) {
            RENDER_ROOTS.remove(tile.func_145831_w());
        }
        SpatialIndex index = INDICES.get(tile.func_145831_w());
        if (index != null) {
            index.remove(tile);
        }
    }

    /**
     * Drops every per-world structure at once when Forge unloads the world, rather than waiting
     * for the weak keys to clear.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        ArmSurfaceActivity.unload(event.getWorld());
        ROOTS.remove(event.getWorld());
        INDICES.remove(event.getWorld());
        RENDER_ROOTS.remove(event.getWorld());
    }

    /**
     * Returns a fresh list, so callers can iterate while register or remove change the underlying
     * set.
     */
    public static List<GearTileEntity> roots(World world) {
        Set<GearTileEntity> found = ROOTS.get(world);
        return found == null ? Collections.emptyList() : new ArrayList<>(found);
    }

    /**
     * Walks the cached array, rebuilding it only after ROOTS changed. Roots added or removed
     * during a visit show up on the next call.
     */
    public static void visitRoots(World world, Consumer<GearTileEntity> visitor) {
        Set<GearTileEntity> found = ROOTS.get(world);
        if (found == null) {
            return;
        }
        GearTileEntity[] snapshot = RENDER_ROOTS.get(world);
        if (snapshot == null) {
            snapshot = found.toArray(new GearTileEntity[found.size()]);
            RENDER_ROOTS.put(world, snapshot);
        }
        for (GearTileEntity root : snapshot) {
            visitor.accept(root);
        }
    }

    /**
     * Joins every box except the payload's into one. The result is null when there are no boxes,
     * for example when the tile has no assembly.
     */
    public static AxisAlignedBB mechanismBounds(GearTileEntity root, double progress) {
        AxisAlignedBB result = null;
        for (AxisAlignedBB box : computeBoxes(root, progress, false)) {
            result = result == null ? box : result.func_111270_a(box);
        }
        return result;
    }

    /**
     * Gives boxes only for the root cell of a large wheel-kind gear whose controller is missing or
     * not operational. Otherwise it returns an empty list and leaves the wheel to that controller.
     * The large wheel model is rotated by the block's facing, oriented by the tile's component
     * frame, and moved to the block position.
     */
    public static List<AxisAlignedBB> looseWheelBoxes(GearTileEntity tile) {
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        if (world == null || tile.func_145837_r() || !world.func_175667_e(pos)) {
            return Collections.emptyList();
        }
        IBlockState state = world.func_180495_p(pos);
        if (!(state.func_177230_c() instanceof LargeGearBlock)
                || ((GearBlock) state.func_177230_c()).kind() != GearBlock.Kind.WHEEL
                || !((GearBlock) state.func_177230_c()).componentRoot(world, pos, state).equals(pos)) {
            return Collections.emptyList();
        }
        GearTileEntity owner = tile.loadedController();
        if (owner != null && owner.isOperational()) {
            return Collections.emptyList();
        }
        int turns = GearCollision.quarterTurns(state.func_177229_b(GearBlock.FACING));
        List<AxisAlignedBB> result = new ArrayList<>();
        for (AxisAlignedBB box : MODELS.computeIfAbsent("wheel_large", GearBlock::modelParts)) {
            result.add(ArmOrientation.box(tile.componentFrame(), yaw(box, turns))
                .func_186670_a(pos));
        }
        return result;
    }

    /**
     * Adds gear boxes to Forge's collision query in three stages. First, active preflight sources
     * for this world are removed from the list. Second, vehicle worlds are skipped, and for each
     * nearby gear the loose-wheel boxes that touch the query and are not sources are added. Third,
     * each operational root's collision boxes are added, passed through
     * PlatformRiders.supportCollision, except for the root excluded on this thread.
     */
    @SubscribeEvent
    public static void collisions(GetCollisionBoxesEvent event) {
        PreflightSources sources = PREFLIGHT_SOURCES.get();
        if (sources != null && sources.world == event.getWorld()) {
            event.getCollisionBoxesList().removeIf(sources.boxes::contains);
        }
        if (event.getWorld() instanceof VehicleWorld) {
            return;
        }
        SpatialIndex index = INDICES.get(event.getWorld());
        if (index == null) {
            return;
        }
        Set<GearTileEntity> roots = index.near(event.getAabb());
        for (GearTileEntity root : roots) {
            // Skips index entries that went stale: invalidated tiles, unloaded positions, or
            // positions now held by another tile.
            if (root.func_145837_r()
                    || !root.func_145831_w().func_175667_e(root.func_174877_v())
                    || root.func_145831_w().func_175625_s(root.func_174877_v()) != root) {
                continue;
            }
            for (AxisAlignedBB box : looseWheelBoxes(root)) {
                if (box.func_72326_a(event.getAabb())
                        && (sources == null || sources.world != event.getWorld()
                            || !sources.boxes.contains(box))) {
                    event.getCollisionBoxesList().add(box);
                }
            }
        }
        for (GearTileEntity root : roots) {
            // Unlike the loose-wheel pass, this pass honours EXCLUDED, so a root never blocks its
            // own movement check.
            if (root == EXCLUDED.get()
                    || root.func_145837_r()
                    || !root.isOperational()
                    || !root.func_145831_w().func_175667_e(root.func_174877_v())
                    || root.func_145831_w().func_175625_s(root.func_174877_v()) != root) {
                continue;
            }
            // The render bounding box is tested first, so that roots far from the query do not
            // build their collision list.
            if (root.getRenderBoundingBox().func_72326_a(event.getAabb())) {
                for (AxisAlignedBB original : root.collisionBoxes()) {
                    AxisAlignedBB box = PlatformRiders.supportCollision(original,
                        event.getEntity(), root.progress() > 0.0D && root.progress() < 1.0D);
                    // Drops a null result and a box with zero average edge length, such as the
                    // all-zero placeholder that appendFeet uses for a missing wheel.
                    if (box != null && box.func_72320_b() > 0.0D
                            && box.func_72326_a(event.getAabb())) {
                        event.getCollisionBoxesList().add(box);
                    }
                }
            }
        }
    }

    private static GearMotion.Bounds bounds(AxisAlignedBB box) {
        return new GearMotion.Bounds(box.field_72340_a, box.field_72338_b, box.field_72339_c,
            box.field_72336_d, box.field_72337_e, box.field_72334_f);
    }

    private static AxisAlignedBB box(GearMotion.Bounds b) {
        return new AxisAlignedBB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Transforms a root-relative box with the pose, as a foot or as a rigid part, and then moves
     * it to world coordinates by the root position.
     */
    private static void add(List<AxisAlignedBB> out, AxisAlignedBB local, GearMotion.Pose pose,
                            boolean foot, BlockPos root) {
        out.add(box(foot ? pose.transformFootBounds(bounds(local))
            : pose.transformRigidBounds(bounds(local))).func_186670_a(root));
    }

    /**
     * turns & 3 maps any int into 0 to 3, so 5 gives EAST and -1 gives WEST. The box is treated as
     * drawn facing north and rotated to that facing.
     */
    private static AxisAlignedBB yaw(AxisAlignedBB b, int turns) {
        return PanelPlacement.rotateFromNorth(
            b, new EnumFacing[] {EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST}[turns & 3]);
    }

    public static List<AxisAlignedBB> boxes(GearTileEntity tile, double progress) {
        return tile.boxesAt(progress);
    }

    /**
     * A world point at the middle of the lowest foot footprint, with y at that footprint's bottom.
     */
    public static final class LandingContact {
        public final double x;
        public final double y;
        public final double z;

        private LandingContact(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Returns null for a tile with no assembly or no feet. Feet are limited to the one whose local
     * cell equals source, or to all feet when none matches. Each foot box is oriented for the
     * mount, and trimmed by wheelTread for an upright side wheel. Empty or inverted boxes are
     * skipped. Boxes whose bottom lies within 1e-8 of the lowest widen the footprint, and the
     * result is the centre of that footprint. If no usable box remains, the result is null.
     */
    public static LandingContact landingContact(GearTileEntity tile, BlockPos source) {
        if (tile.assembly() == null || tile.assembly().kind() == GearTopology.FootKind.NONE) {
            return null;
        }
        GearTopology.Cell selected = null;
        for (GearTopology.Cell foot : tile.assembly().feet()) {
            if (tile.localCell(foot).equals(source)) {
                selected = foot;
                break;
            }
        }
        List<AxisAlignedBB> boxes = new ArrayList<>();
        appendFeet(tile, tile.pose(tile.progress()),
            selected == null ? tile.assembly().feet() : Collections.singletonList(selected), boxes);
        double lowest = Double.POSITIVE_INFINITY;
        double lx = Double.POSITIVE_INFINITY;
        double lz = Double.POSITIVE_INFINITY;
        double hx = Double.NEGATIVE_INFINITY;
        double hz = Double.NEGATIVE_INFINITY;
        for (AxisAlignedBB local : boxes) {
            // DOWN is the layout's own orientation and needs no change. Other mounts are rotated
            // about the root by moving the box to root-relative coordinates, rotating it, and
            // moving it back.
            AxisAlignedBB box = tile.mountDirection() == EnumFacing.DOWN
                ? local
                : ArmOrientation.box(tile.mountDirection(), local.func_72317_d(
                    -tile.func_174877_v().func_177958_n(), -tile.func_174877_v().func_177956_o(),
                    -tile.func_174877_v().func_177952_p()))
                    .func_186670_a(tile.func_174877_v());
            if (tile.uprightSideWheelAt(tile.progress())) {
                box = wheelTread(box);
            }
            // Skips the all-zero placeholder box and any box with no volume on some axis.
            if (box.field_72336_d <= box.field_72340_a || box.field_72337_e <= box.field_72338_b
                    || box.field_72334_f <= box.field_72339_c) {
                continue;
            }
            // A clearly lower bottom restarts the footprint. For example, bottoms of 64.0 and 64.0
            // + 5e-9 merge, while 63.9 replaces both.
            if (box.field_72338_b < lowest - 1.0E-8D) {
                lowest = box.field_72338_b;
                lx = box.field_72340_a;
                lz = box.field_72339_c;
                hx = box.field_72336_d;
                hz = box.field_72334_f;
            } else if (Math.abs(box.field_72338_b - lowest) <= 1.0E-8D) {
                lx = Math.min(lx, box.field_72340_a);
                lz = Math.min(lz, box.field_72339_c);
                hx = Math.max(hx, box.field_72336_d);
                hz = Math.max(hz, box.field_72334_f);
            }
        }
        return Double.isFinite(lowest)
            ? new LandingContact((lx + hx) / 2.0D, lowest, (lz + hz) / 2.0D)
            : null;
    }

    /**
     * Raises the bottom to the next whole block when it sits at most 1/16 below it and the box
     * reaches above it. For example, minY 63.95 with maxY 65 becomes minY 64. minY 64.0 is
     * unchanged because its ceiling equals it, and minY 63.9 is unchanged because the 0.1 gap is
     * too large.
     */
    private static AxisAlignedBB wheelTread(AxisAlignedBB box) {
        double floor = Math.ceil(box.field_72338_b);
        if (floor <= box.field_72338_b || floor - box.field_72338_b > 0.062500001D || floor >= box.field_72337_e) {
            return box;
        }
        return new AxisAlignedBB(
            box.field_72340_a, floor, box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f);
    }

    /**
     * Appends one box per foot, in the order given, to out in world coordinates. swept and
     * computeBoxes depend on that order when they index the feet. A wheel uses its model's joined
     * parts plus its connector. A track uses TrackGeometry bounds. A plate is a 3/16-high slab.
     * Any other kind is two crossed bars. Turns come from the foot facing, with EAST, SOUTH and
     * WEST giving 1, 2 and 3, and anything else 0.
     */
    private static void appendFeet(GearTileEntity tile, GearMotion.Pose pose,
                                   Collection<GearTopology.Cell> feet, List<AxisAlignedBB> out) {
        GearTopology.Assembly group = tile.assembly();
        BlockPos root = tile.func_174877_v();
        int turns = tile.footFacing() == EnumFacing.EAST ? 1 : tile.footFacing() == EnumFacing.SOUTH ? 2
            : tile.footFacing() == EnumFacing.WEST ? 3 : 0;
        if (group.kind() == GearTopology.FootKind.NONE) {
            return;
        }
        for (GearTopology.Cell foot : feet) {
            if (group.kind() == GearTopology.FootKind.WHEEL) {
                BlockPos source = tile.localCell(foot);
                IBlockState state = footState(tile, source);
                GearBlock block = state.func_177230_c() instanceof GearBlock ? (GearBlock) state.func_177230_c() : null;
                // A cell that is not the root of a wheel gear still adds a box: the all-zero one.
                // This keeps the count of foot boxes equal to the count of feet.
                AxisAlignedBB wheel = block != null && block.kind() == GearBlock.Kind.WHEEL
                    && block.componentRoot(tile.func_145831_w(), source, state).equals(source)
                    ? yaw(MODELS.computeIfAbsent(block.wheelModel(), GearBlock::modelParts)
                        .stream().reduce(AxisAlignedBB::func_111270_a).get(), turns)
                    : new AxisAlignedBB(0, 0, 0, 0, 0, 0);
                AxisAlignedBB posed = box(pose.transformFootBounds(
                    bounds(wheel.func_72317_d(foot.x, foot.y, foot.z))));
                if (block != null && block.kind() == GearBlock.Kind.WHEEL
                        && block.componentRoot(tile.func_145831_w(), source, state).equals(source)) {
                    AxisAlignedBB connector = yaw(MODELS
                        .computeIfAbsent(block.wheelModel() + "_connector", GearBlock::modelParts)
                        .stream().reduce(AxisAlignedBB::func_111270_a).get(), turns)
                        .func_72317_d(foot.x, foot.y, foot.z);
                    // The connector is transformed about its own centre and joined into the wheel
                    // box, so each wheel foot still yields exactly one box.
                    posed = posed.func_111270_a(box(pose.transformConnectorBounds(
                        bounds(connector), (connector.field_72340_a + connector.field_72336_d) / 2.0D,
                        (connector.field_72338_b + connector.field_72337_e) / 2.0D,
                        (connector.field_72339_c + connector.field_72334_f) / 2.0D)));
                }
                out.add(posed.func_186670_a(root));
            } else if (group.kind() == GearTopology.FootKind.TRACK) {
                BlockPos source = tile.localCell(foot);
                TrackAppearance appearance = TrackGeometry.onArm(
                    TrackBlock.appearance(tile.func_145831_w(), source));
                AxisAlignedBB nativeTrack = TrackGeometry.bounds(
                    TrackBlock.style(tile.func_145831_w(), source),
                    tile.footFacing(), appearance);
                add(out, nativeTrack.func_72317_d(foot.x, foot.y, foot.z), pose, true, root);
            } else if (group.kind() == GearTopology.FootKind.PLATE) {
                add(out, new AxisAlignedBB(0, 0, 0, 1, 3.0D / 16.0D, 1)
                        .func_72317_d(foot.x, foot.y, foot.z), pose, true, root);
            } else {
                add(out, yaw(new AxisAlignedBB(4.0D / 16.0D, 0, 0,
                        12.0D / 16.0D, 5.0D / 16.0D, 1), turns)
                    .func_72317_d(foot.x, foot.y, foot.z), pose, true, root);
                add(out, yaw(new AxisAlignedBB(0, 3.0D / 16.0D, 6.0D / 16.0D,
                        1, 5.0D / 16.0D, 10.0D / 16.0D), turns)
                    .func_72317_d(foot.x, foot.y, foot.z), pose, true, root);
            }
        }
    }

    /**
     * Includes the payload's boxes. Use the private overload with payload set to false for the
     * mechanism alone.
     */
    static List<AxisAlignedBB> computeBoxes(GearTileEntity tile, double progress) {
        return computeBoxes(tile, progress, true);
    }

    /**
     * Builds the boxes in a fixed order. For each column that has a gear block, it adds the top
     * plate, the housing, the arm pieces and the socket. Then come all feet, then payload boxes.
     * canMove compares lists index by index and refuses lists of different lengths, and swept and
     * shallowStroke find feet and payload by position. Any change to this order has to be matched
     * there.
     */
    private static List<AxisAlignedBB> computeBoxes(GearTileEntity tile, double progress,
                                                    boolean payload) {
        if (tile.assembly() == null) {
            return Collections.emptyList();
        }
        GearTopology.Assembly group = tile.assembly();
        GearMotion.Pose pose = tile.pose(progress);
        List<AxisAlignedBB> out = new ArrayList<>();
        BlockPos root = tile.func_174877_v();
        for (BlockPos column : tile.columns()) {
            BlockPos sourceColumn = root.func_177971_a(column);
            // A column whose source block is no longer a gear adds nothing, so the list gets
            // shorter and canMove refuses the step.
            if (!(tile.func_145831_w().func_180495_p(sourceColumn).func_177230_c() instanceof GearBlock)) {
                continue;
            }
            // The column offset is rotated backwards here because every box is rotated forward by
            // the mount direction at the end. The net result lands on the column again.
            BlockPos at = root.func_177971_a(ArmOrientation.inverse(tile.mountDirection(), column));
            int width = tile.armSize();
            double shift = (width - 1) * 0.5D;
            // A 1/8-thick plate at the top of the cell, moved by the column's arm shift.
            out.add(new AxisAlignedBB(0, 7.0D / 8.0D, 0, 1, 1, 1)
                .func_72317_d(tile.armShiftX(column), 0, tile.armShiftZ(column)).func_186670_a(at));
            // The housing's half-width is 5/16 per unit of arm size, about the cell centre. Width
            // 1 spans 3/16 to 13/16, and width 2 spans -2/16 to 18/16. A fixed mount starts the
            // housing at the cell floor instead of at 6/16.
            out.add(new AxisAlignedBB(8.0D / 16.0D - 5.0D / 16.0D * width,
                    tile.isFixedMount() ? 0.0D : 6.0D / 16.0D,
                8.0D / 16.0D - 5.0D / 16.0D * width,
                8.0D / 16.0D + 5.0D / 16.0D * width, 14.0D / 16.0D,
                8.0D / 16.0D + 5.0D / 16.0D * width).func_72317_d(tile.armShiftX(column), 0,
                    tile.armShiftZ(column)).func_186670_a(at));
            // A swing arm with a double hinge, or with its kink facing away from its direction, is
            // built from three segments. The upper body is yawed by the kink direction, the elbow
            // is yawed by the direction and offset by the kink offsets, and the lower segment is
            // yawed by the kink direction. Only the axis the direction runs along is scaled by the
            // width.
            if (tile.isSwingArmController()) {
                if (tile.hingeMode() == ArmHinge.Mode.DOUBLE
                        || tile.kinkDirection() != tile.direction()) {
                    int sx = tile.direction().axisX() != 0 ? width : 1;
                    int sz = tile.direction().axisZ() != 0 ? width : 1;
                    // Every segment is stretched vertically to the column height minus the foot
                    // mount offset.
                    double height = group.columnHeight() - tile.footMountOffset();
                    for (AxisAlignedBB arm : armParts("swing_linkage_upper_body")) {
                        addUpperArm(out, stretch(yaw(arm, tile.kinkDirection().ordinal()), height),
                            pose, at, sx, sz, 0.0D, 0.0D, tile.armShiftX(column), tile.armShiftZ(column));
                    }
                    double dx = ArmHinge.kinkOffsetX(
                        tile.direction(), tile.kinkDirection(), width);
                    double dz = ArmHinge.kinkOffsetZ(
                        tile.direction(), tile.kinkDirection(), width);
                    for (AxisAlignedBB arm : armParts("swing_linkage_elbow")) {
                        addUpperArm(out, stretch(yaw(arm, tile.direction().ordinal()), height),
                            pose, at, sx, sz, dx, dz, tile.armShiftX(column), tile.armShiftZ(column));
                    }
                    for (AxisAlignedBB arm : armParts("swing_linkage_lower")) {
                        addArm(out, stretch(yaw(arm, tile.kinkDirection().ordinal()), height),
                            pose, false, at, sx, sz, tile.armShiftX(column), tile.armShiftZ(column));
                    }
                } else {
                    // With a middle hinge, the upper link stays at angle 0 and only the lower link
                    // follows the pose. Without one, this loop has nothing to add.
                    for (AxisAlignedBB arm : tile.middleHinge()
                            ? armParts("swing_linkage_upper") : Collections.<AxisAlignedBB>emptyList()) {
                        addArm(out, stretch(yaw(arm, tile.direction().ordinal()),
                                group.columnHeight() - tile.footMountOffset()), tile.poseAtAngle(0.0D),
                            false, at, tile.direction().axisX() != 0 ? width : 1,
                            tile.direction().axisZ() != 0 ? width : 1, tile.armShiftX(column), tile.armShiftZ(column));
                    }
                    for (AxisAlignedBB arm : armParts(
                            tile.middleHinge() ? "swing_linkage_lower" : "swing_linkage")) {
                        addArm(out, stretch(yaw(arm, tile.direction().ordinal()),
                                group.columnHeight() - tile.footMountOffset()), pose,
                            false, at, tile.direction().axisX() != 0 ? width : 1,
                            tile.direction().axisZ() != 0 ? width : 1, tile.armShiftX(column), tile.armShiftZ(column));
                    }
                }
            } else {
                // A non-swing arm is a 6/16-wide rod from the pose's rod bottom, raised by the
                // foot mount offset, to the pose's rod top.
                addArm(out, new AxisAlignedBB(5.0D / 16.0D,
                    pose.rodBottomY() + tile.footMountOffset(), 5.0D / 16.0D,
                    11.0D / 16.0D, pose.rodTopY(), 11.0D / 16.0D), pose, false, at, width, width,
                    tile.armShiftX(column), tile.armShiftZ(column));
            }
            // Without feet on a non-swing arm, the socket is a flat square 30/64 wide. Otherwise
            // it is a 8/16 by 4/16 by 6/16 block.
            AxisAlignedBB socket = group.kind() == GearTopology.FootKind.NONE
                    && !tile.isSwingArmController()
                ? new AxisAlignedBB(17.0D / 64.0D, 3.0D / 16.0D,
                    17.0D / 64.0D, 47.0D / 64.0D, 5.0D / 16.0D, 47.0D / 64.0D)
                : new AxisAlignedBB(4.0D / 16.0D, 3.0D / 16.0D, 5.0D / 16.0D,
                    12.0D / 16.0D, 7.0D / 16.0D, 11.0D / 16.0D);
            // A footless fixed mount gets no socket, so its columns have one box fewer.
            if (group.kind() == GearTopology.FootKind.NONE && tile.isFixedMount()) {
                continue;
            }
            // The socket is lowered by the column height, minus the foot mount offset, to sit at
            // the foot. A track swing arm drops it a further 1/64.
            addArm(out, socket.func_72317_d(0, -group.columnHeight() + tile.footMountOffset()
                - (group.kind() == GearTopology.FootKind.TRACK
                    && tile.isSwingArmController() ? 1.0D / 64.0D : 0.0D), 0),
                pose, true, at, width, width, tile.armShiftX(column), tile.armShiftZ(column));
        }
        // Remembers where the feet begin, so that the tread trim touches only feet.
        int feetStart = out.size();
        appendFeet(tile, pose, group.feet(), out);
        if (tile.mountDirection() != EnumFacing.DOWN) {
            List<AxisAlignedBB> oriented = new ArrayList<>();
            for (AxisAlignedBB b : out) {
                oriented.add(ArmOrientation.box(tile.mountDirection(),
                        b.func_72317_d(-root.func_177958_n(), -root.func_177956_o(), -root.func_177952_p()))
                    .func_186670_a(root));
            }
            out = oriented;
        }
        if (tile.uprightSideWheelAt(progress)) {
            for (int i = feetStart; i < out.size(); i++) {
                out.set(i, wheelTread(out.get(i)));
            }
        }
        // Payload boxes are added after the orientation step, so the payload must return boxes
        // already in world orientation.
        if (payload && tile.payload() != null) {
            try {
                out.addAll(tile.payload().boxes(tile, progress));
            } catch (RuntimeException | LinkageError failure) {
                // A failing payload is quarantined and the mechanism then reports no boxes.
                tile.quarantinePayload();
                return Collections.emptyList();
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Cached under a "_sliced" name so these moving-arm parts never share an entry with the plain
     * model list of the same name.
     */
    private static List<AxisAlignedBB> armParts(String model) {
        return MODELS.computeIfAbsent(model + "_sliced",
            name -> GearBlock.movingArmParts(model));
    }

    /**
     * Scales Y about 9/16 by (height + 0.25) / 1.25, so height 1 leaves the box unchanged. With
     * height 3.75 the factor is 3, and a maxY of 1.0 becomes 0.5625 + 0.4375 × 3 = 1.875.
     */
    private static AxisAlignedBB stretch(AxisAlignedBB b, double height) {
        double factor = (height + 0.25) / 1.25;
        return new AxisAlignedBB(b.field_72340_a, 0.5625 + (b.field_72338_b - 0.5625) * factor, b.field_72339_c,
            b.field_72336_d, 0.5625 + (b.field_72337_e - 0.5625) * factor, b.field_72334_f);
    }

    /**
     * Widens X and Z about the cell centre by the given scales, so that x from 0.25 to 0.75 with
     * scale 3 becomes -0.25 to 1.25. It then applies the pose. The arm shift is added after the
     * pose, so the shift is never rotated.
     */
    private static void addArm(List<AxisAlignedBB> out, AxisAlignedBB local,
                               GearMotion.Pose pose, boolean foot, BlockPos at,
                               int scaleX, int scaleZ, double shiftX, double shiftZ) {
        AxisAlignedBB scaled = new AxisAlignedBB(
            0.5 + (local.field_72340_a - 0.5) * scaleX, local.field_72338_b, 0.5 + (local.field_72339_c - 0.5) * scaleZ,
            0.5 + (local.field_72336_d - 0.5) * scaleX, local.field_72337_e, 0.5 + (local.field_72334_f - 0.5) * scaleZ);
        List<AxisAlignedBB> one = new ArrayList<>();
        add(one, scaled, pose, foot, at);
        out.add(one.get(0).func_72317_d(shiftX, 0, shiftZ));
    }

    /**
     * Scales like addArm but also adds the kink offset before the pose. It always uses the
     * upper-link transform, so an upper segment is never treated as a foot.
     */
    private static void addUpperArm(List<AxisAlignedBB> out, AxisAlignedBB local,
                                    GearMotion.Pose pose, BlockPos at, int sx, int sz,
                                    double dx, double dz, double shiftX, double shiftZ) {
        AxisAlignedBB scaled = new AxisAlignedBB(
            0.5 + (local.field_72340_a - 0.5) * sx + dx, local.field_72338_b,
            0.5 + (local.field_72339_c - 0.5) * sz + dz,
            0.5 + (local.field_72336_d - 0.5) * sx + dx, local.field_72337_e,
            0.5 + (local.field_72334_f - 0.5) * sz + dz);
        out.add(box(pose.transformUpperLinkBounds(bounds(scaled)))
            .func_186670_a(at).func_72317_d(shiftX, 0, shiftZ));
    }

    /**
     * Refuses a step when the two box lists differ in length. On the server it plans riders, and a
     * riding vehicle must be accepted by JoinedArms. With the root excluded and riders scoped,
     * every box that changed and has size must sweep through loaded space. Any obstacle other than
     * an open door fails the step, except that a non-landing swing arm tolerates shallow grazes.
     * Every rider's planned move must then be clear. On success the plan is stored for
     * pushEntities(arm).
     */
    public static boolean canMove(GearTileEntity root, double before, double next) {
        World world = root.func_145831_w();
        List<AxisAlignedBB> old = boxes(root, before);
        List<AxisAlignedBB> after = boxes(root, next);
        if (old.size() != after.size()) {
            return false;
        }
        MovePlan riders = plan(world, old, after, null);
        // PlatformRiders.move needs the root and target progress when the plan is applied later.
        riders.root = root.func_174877_v();
        riders.progress = next;
        for (Entity rider : riders.riders) {
            if (PlatformRiders.vehicle(rider) && !JoinedArms.acceptsVehicle(root, rider, before)) {
                return false;
            }
        }
        // Set after planning and cleared in finally, so that every world collision query inside
        // the check skips this root's own boxes.
        EXCLUDED.set(root);
        try (PlatformRiders.CollisionScope scope =
            new PlatformRiders.CollisionScope(riders.riders)) {
            for (int i = 0; i < after.size(); i++) {
                AxisAlignedBB swept = swept(root, i, old.get(i), after.get(i), before, next);
                // A box that did not move, or has zero size, cannot newly hit anything and is not
                // checked.
                if (!old.get(i).equals(after.get(i)) && after.get(i).func_72320_b() != 0.0D) {
                    if (!world.func_175706_a(
                            new BlockPos(swept.field_72340_a, swept.field_72338_b, swept.field_72339_c),
                            new BlockPos(swept.field_72336_d, swept.field_72337_e, swept.field_72334_f), false)) {
                        return false;
                    }
                    List<AxisAlignedBB> obstacles = withoutOpenDoors(
                        world, swept, world.func_184144_a(null, swept));
                    if (!obstacles.isEmpty()) {
                        // Landing assemblies and non-swing arms have no graze allowance. Any
                        // remaining obstacle stops them.
                        if (!root.isSwingArmController() || root.isLandingAssembly()) {
                            return false;
                        }
                        // The final boxes are at progress 1 when the target is set, and at 0 when
                        // it is not. The source boxes are at the opposite end.
                        List<AxisAlignedBB> endpoint = boxes(
                            root, root.target() ? 1.0D : 0.0D);
                        for (AxisAlignedBB obstacle : obstacles) {
                            // Payload boxes are always last, so their first index is the list
                            // length minus the payload's box count.
                            int payloadStart = after.size() - (root.payload() == null
                                ? 0 : root.payload().collisionBoxCount(root));
                            AxisAlignedBB finalBox = endpoint.get(i);
                            AxisAlignedBB sourceBox = boxes(root, root.target() ? 0.0D : 1.0D).get(i);
                            // A rotating payload's box that touches the obstacle at either end of
                            // the stroke, within 0.0002, is allowed 0.25 of overlap. Every other
                            // box is allowed 1/64.
                            double tolerance = i >= payloadStart && root.rotatePayload()
                                    && (finalBox.func_186662_g(0.0002D).func_72326_a(obstacle)
                                    || sourceBox.func_186662_g(0.0002D).func_72326_a(obstacle))
                                ? 0.25D : 1.0D / 64.0D;
                            // The graze has to stay shallow both in this step and in every step of
                            // the remaining stroke.
                            if (penetration(swept, obstacle) > tolerance
                                    || !shallowStroke(root, i, after.size(), obstacle, before, tolerance)) {
                                return false;
                            }
                            // Even a shallow graze fails if the arm would finish inside the
                            // obstacle at any of its final boxes.
                            for (AxisAlignedBB end : endpoint) {
                                if (end.func_186664_h(0.0001D).func_72326_a(obstacle)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            for (Entity rider : riders.riders) {
                Vec3d move = riders.moves.get(rider);
                // Each rider's box is stretched along its planned move and grown by 1e-7 before
                // PlatformRiders.clear judges that move.
                if (!PlatformRiders.clear(rider, move, world.func_184144_a(rider,
                        rider.func_174813_aQ().func_72321_a(move.field_72450_a, move.field_72448_b,
                            move.field_72449_c).func_186662_g(1.0E-7D)))) {
                    return false;
                }
            }
            root.riderPlan = riders;
            return true;
        } finally {
            EXCLUDED.remove();
        }
    }

    /**
     * Looks for open-passage blocks in a band one block wider than the swept box on every side.
     * For x from 2.3 to 4.7, it scans x = 1 to 5. Their collision boxes, plus the boxes of moved
     * large doors, are removed from the obstacles. Only obstacles exactly equal to one of these
     * door boxes are removed.
     */
    private static List<AxisAlignedBB> withoutOpenDoors(World world, AxisAlignedBB swept,
                                                        List<AxisAlignedBB> obstacles) {
        if (obstacles.isEmpty()) {
            return obstacles;
        }
        List<AxisAlignedBB> door = null;
        int x0 = MathHelper.func_76128_c(swept.field_72340_a) - 1;
        int x1 = MathHelper.func_76143_f(swept.field_72336_d) + 1;
        int y0 = MathHelper.func_76128_c(swept.field_72338_b) - 1;
        int y1 = MathHelper.func_76143_f(swept.field_72337_e) + 1;
        int z0 = MathHelper.func_76128_c(swept.field_72339_c) - 1;
        int z1 = MathHelper.func_76143_f(swept.field_72334_f) + 1;
        for (BlockPos.MutableBlockPos at : BlockPos.func_191531_b(
                x0, y0, z0, x1 - 1, y1 - 1, z1 - 1)) {
            if (!world.func_175667_e(at)) {
                continue;
            }
            IBlockState state = world.func_180495_p(at);
            if (!BlockLargeProgrammableDoor.isOpenPassage(world, at, state)) {
                continue;
            }
            if (door == null) {
                door = new ArrayList<>();
            }
            // The scan position is mutable and reused, so a fixed copy is passed to the block.
            state.func_185908_a(world, at.func_185334_h(), swept, door, null, false);
        }
        if (door == null) {
            door = new ArrayList<>();
        }
        MovedDoorInteractions.openLargeDoorBoxes(world, swept, door);
        if (door.isEmpty()) {
            return obstacles;
        }
        List<AxisAlignedBB> remaining = new ArrayList<>(obstacles);
        remaining.removeAll(door);
        return remaining;
    }

    /**
     * Returns the smallest overlap over the three axes, and a negative value when the boxes are
     * apart on any axis. For x ranges 0 to 1 and 0.9 to 2, with full overlap in y and z, the
     * result is 0.1.
     */
    private static double penetration(AxisAlignedBB a, AxisAlignedBB b) {
        return Math.min(Math.min(a.field_72336_d, b.field_72336_d) - Math.max(a.field_72340_a, b.field_72340_a),
            Math.min(Math.min(a.field_72337_e, b.field_72337_e) - Math.max(a.field_72338_b, b.field_72338_b),
                Math.min(a.field_72334_f, b.field_72334_f) - Math.max(a.field_72339_c, b.field_72339_c)));
    }

    /**
     * Splits the remaining stroke, from start to the target end, into 24 steps and sweeps the box
     * at index across each step. A payload box uses the payload's swept box. A mechanism box joins
     * both ends and pads them for rotation. Mechanism indices line up with the list without the
     * payload, because payload boxes always come last. Any step that penetrates the obstacle
     * beyond the tolerance fails.
     */
    private static boolean shallowStroke(GearTileEntity root, int index, int boxes,
                                         AxisAlignedBB obstacle, double start, double tolerance) {
        double end = root.target() ? 1.0D : 0.0D;
        int payloadStart = boxes - (root.payload() == null ? 0 : root.payload().collisionBoxCount(root));
        for (int step = 0; step < 24; step++) {
            double a = start + (end - start) * step / 24.0D;
            double b = start + (end - start) * (step + 1) / 24.0D;
            AxisAlignedBB sweep;
            if (index >= payloadStart) {
                sweep = root.payload().sweptBox(root, index - payloadStart, a, b);
            } else {
                AxisAlignedBB first = computeBoxes(root, a, false).get(index);
                AxisAlignedBB last = computeBoxes(root, b, false).get(index);
                double angle = Math.abs(root.pose(b).angleDegrees()
                    - root.pose(a).angleDegrees());
                // The single-hinge padding is (column height + 18) × (1 − cos(angle / 2)). For a
                // 15° step with column height 2, that is 20 × 0.00856 ≈ 0.171.
                sweep = rotationEnvelope(root, first.func_111270_a(last), root.hingeMode() == ArmHinge.Mode.DOUBLE
                    ? doublePadding(root, first.func_111270_a(last), a, b)
                    : (root.assembly().columnHeight() + 18) * (1.0D - Math.cos(Math.toRadians(angle / 2.0D))))
                    .func_186664_h(0.0001D);
            }
            if (sweep.func_72326_a(obstacle) && penetration(sweep, obstacle) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds, per entity, the movement to apply. riders marks the entities that stand on a moving
     * top. supportSteps holds how far that top rises, and supportSurfaces holds the index of that
     * box. root and progress are filled in by canMove only.
     */
    static final class MovePlan {
        final Map<Entity, Vec3d> moves = new IdentityHashMap<>();
        final Set<Entity> riders =
            Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<Entity, Double> supportSteps = new IdentityHashMap<>();
        final Map<Entity, Integer> supportSurfaces = new IdentityHashMap<>();
        BlockPos root;
        double progress;

        /**
         * Skips dead entities. Riders are moved by PlatformRiders with their support data. Other
         * entities are teleported by the move, players through their network connection and others
         * directly. After that their fall distance is reset and their velocity is marked changed.
         */
        void apply() {
            for (Map.Entry<Entity, Vec3d> entry : moves.entrySet()) {
                Entity entity = entry.getKey();
                Vec3d move = entry.getValue();
                if (entity.field_70128_L) {
                    continue;
                }
                if (riders.contains(entity)) {
                    PlatformRiders.move(entity, move.field_72450_a, move.field_72448_b, move.field_72449_c,
                        supportSteps.get(entity), root, supportSurfaces.get(entity), progress);
                } else {
                    if (entity instanceof EntityPlayerMP) {
                        ((EntityPlayerMP) entity).field_71135_a.func_147364_a(
                            entity.field_70165_t + move.field_72450_a, entity.field_70163_u + move.field_72448_b,
                            entity.field_70161_v + move.field_72449_c,
                            entity.field_70177_z, entity.field_70125_A);
                    } else {
                        entity.func_70634_a(entity.field_70165_t + move.field_72450_a,
                            entity.field_70163_u + move.field_72448_b,
                            entity.field_70161_v + move.field_72449_c);
                    }
                    entity.field_70143_R = 0.0F;
                    entity.field_70133_I = true;
                }
            }
        }
    }

    /**
     * Returns an empty plan on the client or when there are no boxes. Candidates are found in the
     * joined area of all boxes, grown 0.5 up and down to catch entities standing on top. When a
     * vehicle is moving, other ground vehicles are judged by their collision surfaces rather than
     * their entity box. An entity on a moving top becomes a rider. Any other entity the sweep
     * touches is pushed.
     */
    private static MovePlan plan(World world, List<AxisAlignedBB> before,
                                 List<AxisAlignedBB> after, Entity vehicle) {
        MovePlan result = new MovePlan();
        if (world.field_72995_K || after.isEmpty()) {
            return result;
        }
        AxisAlignedBB area = before.get(0).func_111270_a(after.get(0));
        for (int i = 1; i < after.size(); i++) {
            area = area.func_111270_a(before.get(i)).func_111270_a(after.get(i));
        }
        AxisAlignedBB candidateArea = area.func_72314_b(0.001D, 0.5D, 0.001D);
        List<Entity> candidates = world.func_72839_b(vehicle, candidateArea);
        Map<Entity, List<AxisAlignedBB>> vehicleSurfaces =
            new IdentityHashMap<>();
        if (vehicle != null) {
            for (Entity entity : candidates) {
                if (entity instanceof EntityGroundVehicle && entity != vehicle) {
                    EntityGroundVehicle other = (EntityGroundVehicle) entity;
                    List<AxisAlignedBB> surfaces = new ArrayList<>();
                    if (other.collision != null && other.structure != null) {
                        if (other.articulation.active()) {
                            for (AxisAlignedBB box : other.articulation.collisionBoxes()) {
                                if (box.func_72326_a(candidateArea)) {
                                    surfaces.add(box);
                                }
                            }
                        } else {
                            AxisAlignedBB query = candidateArea.func_72317_d(
                                -other.field_70165_t, -other.field_70163_u, -other.field_70161_v);
                            for (VehicleCollision.OrientedBox box : other.collision.pose(other.field_70177_z)) {
                                if (box.broad.func_72326_a(query)) {
                                    surfaces.add(box.broad.func_72317_d(other.field_70165_t, other.field_70163_u,
                                        other.field_70161_v));
                                }
                            }
                        }
                    }
                    vehicleSurfaces.put(entity, surfaces);
                }
            }
        }
        Map<Entity, Double> highest = new IdentityHashMap<>();
        for (int i = 0; i < after.size(); i++) {
            AxisAlignedBB old = before.get(i);
            AxisAlignedBB next = after.get(i);
            if (old.equals(next) || next.func_72320_b() == 0.0D) {
                continue;
            }
            for (Entity entity : candidates) {
                // Dead and no-clip entities are skipped, as is anything whose lowest riding entity
                // is the vehicle being moved.
                if (entity.field_70128_L || entity.field_70145_X
                        || vehicle != null && entity.func_184208_bv() == vehicle) {
                    continue;
                }
                List<AxisAlignedBB> surfaces = vehicleSurfaces.get(entity);
                for (AxisAlignedBB body : surfaces == null
                        ? Collections.singletonList(entity.func_174813_aQ()) : surfaces) {
                    // An entity stands on the box when its bottom is within 0.5 of the old top for
                    // a player, or 0.15 for anything else, and it overlaps the box horizontally.
                    boolean standing = Math.abs(body.field_72338_b - old.field_72337_e)
                        < (entity instanceof EntityPlayer ? 0.5D : 0.15D)
                        && body.field_72336_d > old.field_72340_a && body.field_72340_a < old.field_72336_d
                        && body.field_72334_f > old.field_72339_c && body.field_72339_c < old.field_72334_f;
                    // The horizontal carry is the movement of the box's centre. For example, a box
                    // moving from x 0..1 to x 1..2 carries the entity 1.0 along x.
                    double dx = (next.field_72340_a + next.field_72336_d - old.field_72340_a
                        - old.field_72336_d) / 2.0D;
                    double dz = (next.field_72339_c + next.field_72334_f - old.field_72339_c
                        - old.field_72334_f) / 2.0D;
                    if (standing) {
                        if (!PlatformRiders.eligible(entity)) {
                            continue;
                        }
                        Double prior = highest.get(entity);
                        // Keeps only the highest supporting top. Under tops of 65 and 66, the 66
                        // box wins in any order, and its move replaces any earlier push.
                        if (prior != null && prior >= old.field_72337_e) {
                            continue;
                        }
                        highest.put(entity, old.field_72337_e);
                        result.riders.add(entity);
                        result.supportSteps.put(entity, next.field_72337_e - old.field_72337_e);
                        result.supportSurfaces.put(entity, i);
                        result.moves.put(
                            entity, new Vec3d(dx, next.field_72337_e - body.field_72338_b, dz));
                        continue;
                    }
                    // Entities already counted as riders are never pushed. Others are pushed only
                    // if they touch the path between the old and new box.
                    if (!result.riders.contains(entity) && body.func_72326_a(old.func_111270_a(next))) {
                        double dy = (next.field_72338_b + next.field_72337_e - old.field_72338_b
                            - old.field_72337_e) / 2.0D;
                        AxisAlignedBB shifted = body.func_72317_d(dx, dy, dz);
                        if (shifted.func_72326_a(next)) {
                            // If the centre movement still leaves the entity inside the new box,
                            // the dominant axis is extended to clear it by 0.001. With dy 0.5, a
                            // shifted bottom of 65.2 and a new top of 65.5, dy grows by 0.301.
                            if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) {
                                dy += dy >= 0 ? next.field_72337_e - shifted.field_72338_b + 0.001D
                                    : next.field_72338_b - shifted.field_72337_e - 0.001D;
                            } else if (Math.abs(dx) >= Math.abs(dz)) {
                                dx += dx >= 0 ? next.field_72336_d - shifted.field_72340_a + 0.001D
                                    : next.field_72340_a - shifted.field_72336_d - 0.001D;
                            } else {
                                dz += dz >= 0 ? next.field_72334_f - shifted.field_72339_c + 0.001D
                                    : next.field_72339_c - shifted.field_72334_f - 0.001D;
                            }
                        }
                        Vec3d move = new Vec3d(dx, dy, dz);
                        Vec3d previous = result.moves.get(entity);
                        // When several boxes push the same entity, the longest movement, by
                        // squared length, is kept.
                        if (previous == null || move.func_189985_c() > previous.func_189985_c()) {
                            result.moves.put(entity, move);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Plans and applies at once, with no check of whether the moves are clear.
     */
    public static void pushEntities(World world, List<AxisAlignedBB> before,
                                    List<AxisAlignedBB> after, Entity vehicle) {
        plan(world, before, after, vehicle).apply();
    }

    /**
     * The plan is cleared before it is applied, so a plan from one canMove is applied at most
     * once.
     */
    static void pushEntities(GearTileEntity arm) {
        MovePlan ready = arm.riderPlan;
        arm.riderPlan = null;
        if (ready != null) {
            ready.apply();
        }
    }

    /**
     * Returns the space box index sweeps between two progress values. An unmaterialized payload on
     * a swing arm supplies its own sweep. A double hinge uses doublePadding. Non-landing
     * assemblies pad by the rotation chord. Landing assemblies leave translated pieces unpadded
     * and, for rotating wheel feet, also add the connector's sweep.
     */
    public static AxisAlignedBB swept(GearTileEntity root, int index,
                                      AxisAlignedBB old, AxisAlignedBB next,
                                      double before, double after) {
        if (root.payload() != null && !root.payload().materialized()
                && root.isSwingArmController()) {
            int start = boxes(root, before).size() - root.payload().collisionBoxCount(root);
            if (index >= start) {
                return root.payload().sweptBox(root, index - start, before, after);
            }
        }
        if (root.isSwingArmController() && root.hingeMode() == ArmHinge.Mode.DOUBLE) {
            return rotationEnvelope(root, old.func_111270_a(next),
                doublePadding(root, old.func_111270_a(next), before, after)).func_186664_h(0.0001D);
        }
        if (!root.isLandingAssembly()) {
            double angle = Math.abs(root.pose(after).angleDegrees() - root.pose(before).angleDegrees());
            return rotationEnvelope(root, old.func_111270_a(next),
                (root.assembly().columnHeight() + 18) * (1.0D - Math.cos(Math.toRadians(angle / 2.0D))))
                .func_186664_h(0.0001D);
        }
        // Pieces per column follow computeBoxes: a swing arm has its arm parts plus plate, housing
        // and socket, and other arms have four boxes. The feet start after every column's pieces.
        int pieces = root.isSwingArmController()
            ? (root.middleHinge() ? armParts("swing_linkage_upper").size()
                + armParts("swing_linkage_lower").size() : armParts("swing_linkage").size()) + 3 : 4;
        int feetStart = root.columns().size() * pieces;
        // EXTEND only translates. With ROTATE_LEVEL, feet and each column's last piece, the
        // socket, stay level, so they get no rotation padding.
        boolean translated = root.mode() == GearMotion.Mode.EXTEND
            || (root.mode() == GearMotion.Mode.ROTATE_LEVEL
                && (index >= feetStart || index % pieces == pieces - 1));
        double angle = Math.abs(root.pose(after).angleDegrees()
            - root.pose(before).angleDegrees());
        // Landing pieces pad by (column height + 2) × (1 − cos(angle / 2)), a smaller arm than the
        // +18 used for other assemblies.
        double padding = translated ? 0.0D
            : (root.assembly().columnHeight() + 2) * (1.0D - Math.cos(Math.toRadians(angle / 2.0D)));
        AxisAlignedBB envelope = old.func_111270_a(next);
        if (root.mode() == GearMotion.Mode.ROTATE_LEVEL
                && root.assembly().kind() == GearTopology.FootKind.WHEEL
                && index >= feetStart) {
            // Wheel feet appear in the same order as assembly().feet(), so index − feetStart
            // selects the foot.
            GearTopology.Cell foot = root.assembly().feet().get(index - feetStart);
            BlockPos source = root.localCell(foot);
            IBlockState state = root.func_145831_w().func_180495_p(source);
            if (state.func_177230_c() instanceof GearBlock
                    && ((GearBlock) state.func_177230_c()).componentRoot(
                        root.func_145831_w(), source, state).equals(source)) {
                GearBlock wheel = (GearBlock) state.func_177230_c();
                int turns = GearCollision.quarterTurns(root.footFacing());
                AxisAlignedBB connector = yaw(MODELS.computeIfAbsent(
                        wheel.wheelModel() + "_connector", GearBlock::modelParts).stream()
                    .reduce(AxisAlignedBB::func_111270_a).get(), turns)
                    .func_72317_d(foot.x, foot.y, foot.z);
                double cx = (connector.field_72340_a + connector.field_72336_d) / 2.0D;
                double cy = (connector.field_72338_b + connector.field_72337_e) / 2.0D;
                double cz = (connector.field_72339_c + connector.field_72334_f) / 2.0D;
                AxisAlignedBB first = box(root.pose(before)
                    .transformConnectorBounds(bounds(connector), cx, cy, cz));
                AxisAlignedBB last = box(root.pose(after)
                    .transformConnectorBounds(bounds(connector), cx, cy, cz));
                double curve = (root.assembly().columnHeight() + 2)
                    * (1.0D - Math.cos(Math.toRadians(angle / 2.0D)));
                // The connector's sweep is joined in pose space and then oriented for the mount
                // and moved to the root, matching how computeBoxes places feet.
                AxisAlignedBB connectorSweep = ArmOrientation.box(
                        root.mountDirection(), first.func_111270_a(last))
                    .func_186670_a(root.func_174877_v());
                envelope = envelope.func_111270_a(rotationEnvelope(root, connectorSweep, curve));
            }
        }
        return rotationEnvelope(root, envelope, padding).func_186664_h(0.0001D);
    }

    /**
     * Finds the farthest distance from the hinge pivot, at (0.5, 9/16, 0.5) oriented for the
     * mount, to the box in the plane across the axis vector. The padding is (radius + 1.25 ×
     * (column height + 2)) × θ² / 8, where θ² / 8 is the small-angle form of 1 − cos(θ / 2). For θ
     * = 0.2 rad that factor is 0.005.
     */
    private static double doublePadding(GearTileEntity root, AxisAlignedBB box,
                                        double a, double b) {
        Vec3d pivot = ArmOrientation.point(root.mountDirection(), 0.5D, 9.0D / 16.0D, 0.5D)
            .func_178787_e(new Vec3d(root.func_174877_v()));
        Vec3d axis = ArmOrientation.vector(root.mountDirection(),
            root.direction().axisX(), 0.0D, root.direction().axisZ());
        double x = Math.max(Math.abs(box.field_72340_a - pivot.field_72450_a),
            Math.abs(box.field_72336_d - pivot.field_72450_a));
        double y = Math.max(Math.abs(box.field_72338_b - pivot.field_72448_b),
            Math.abs(box.field_72337_e - pivot.field_72448_b));
        double z = Math.max(Math.abs(box.field_72339_c - pivot.field_72449_c),
            Math.abs(box.field_72334_f - pivot.field_72449_c));
        double radius = axis.field_72450_a != 0 ? Math.hypot(y, z)
            : axis.field_72448_b != 0 ? Math.hypot(x, z) : Math.hypot(x, y);
        double radians = Math.toRadians(Math.abs(
            root.pose(b).angleDegrees() - root.pose(a).angleDegrees()));
        return (radius + 1.25D
            * (root.assembly().columnHeight() + 2)) * radians * radians / 8.0D;
    }

    /**
     * Grows the envelope by the padding on each axis where the oriented direction vector is zero,
     * and leaves the axis it runs along alone. A vector of (1, 0, 0) pads only Y and Z.
     */
    private static AxisAlignedBB rotationEnvelope(GearTileEntity root,
                                                  AxisAlignedBB envelope, double padding) {
        Vec3d axis = ArmOrientation.vector(root.mountDirection(),
            root.direction().axisX(), 0.0D, root.direction().axisZ());
        return envelope.func_72314_b(axis.field_72450_a == 0 ? padding : 0.0D,
            axis.field_72448_b == 0 ? padding : 0.0D, axis.field_72449_c == 0 ? padding : 0.0D);
    }

}
