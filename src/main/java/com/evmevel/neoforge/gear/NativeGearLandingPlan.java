/*
 * Builds and checks the plan for adopting a connected group of loose landing-foot blocks into a
 * rotating arm. capture walks the live level from the socket the arm reaches at its end pose. It
 * maps each foot back through the inverse of that end transform into the arm's construction plane
 * and rewrites its block state and tile data as an assembled, owned foot. It then checks topology,
 * permissions, clearance and collisions. validate applies the same mapping and rules to before and
 * after snapshots plus an ADOPT action tag, and accepts them only when every cell and the root's
 * after tag match. Both return an immutable plan holding the sources, the mapped targets and the
 * expected root tag.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class NativeGearLandingPlan {
    /**
     * Foot cells at their world positions before adoption, in discovery order (walk order in
     * capture, before-image order in validate).
     */
    private final List<NativeGearSnapshot.Cell> sources;
    /**
     * The same feet after mapping into the construction plane, in the same order as sources, with
     * ASSEMBLED set and owner data written.
     */
    private final List<NativeGearSnapshot.Cell> targets;
    /**
     * Root tile tag expected after adoption; copied on the way in and on the way out, so callers
     * cannot alter the plan through it.
     */
    private final CompoundTag rootAfter;
    private final GearTopology.FootKind kind;
    /**
     * Feet as returned by GearTopology's solved assembly, not the raw offsets gathered while
     * walking.
     */
    private final List<GearTopology.Cell> feet;
    /**
     * Topology cells of Large Wheel parts whose PART is 0; empty for every other family.
     */
    private final Set<GearTopology.Cell> wheelRoots;

    private NativeGearLandingPlan(List<NativeGearSnapshot.Cell> sources,
                                  List<NativeGearSnapshot.Cell> targets,
                                  CompoundTag rootAfter,
                                  GearTopology.FootKind kind,
                                  List<GearTopology.Cell> feet,
                                  Set<GearTopology.Cell> wheelRoots) {
        // List.copyOf and Set.copyOf yield unmodifiable collections and reject null entries.
        this.sources = List.copyOf(sources);
        this.targets = List.copyOf(targets);
        this.rootAfter = rootAfter.copy();
        this.kind = kind;
        this.feet = List.copyOf(feet);
        this.wheelRoots = Set.copyOf(wheelRoots);
    }

    public List<NativeGearSnapshot.Cell> sources() {
        return sources;
    }

    public List<NativeGearSnapshot.Cell> targets() {
        return targets;
    }

    public CompoundTag rootAfter() {
        return rootAfter.copy();
    }

    public GearTopology.FootKind kind() {
        return kind;
    }

    public List<GearTopology.Cell> feet() {
        return feet;
    }

    public Set<GearTopology.Cell> wheelRoots() {
        return wheelRoots;
    }

    /**
     * Throws instead of returning false, so any capture step that touches an unloaded position
     * aborts the whole plan. capture calls it for each foot and for every in-plane neighbour,
     * which is why the boundary must be loaded too.
     */
    private static void loaded(ServerLevel level, BlockPos position) {
        if (!NativeGearFormation.loaded(level, position)) {
            throw new IllegalArgumentException("Load the active foot group and its boundary first");
        }
    }

    /**
     * Maps a unit direction through the transform and accepts it only when the result lies on an
     * axis. For example, a 45° turn yields about (0.707, 0, 0.707), which is about 0.586 squared
     * away from the nearest axis normal, so it is rejected.
     */
    private static Direction direction(NativeGearPayload.Transform transform, Direction source) {
        Vec3 mapped = transform.vector(source.getStepX(), source.getStepY(), source.getStepZ());
        Direction result = Direction.getNearest(mapped.x, mapped.y, mapped.z);
        if (mapped.distanceToSqr(Vec3.atLowerCornerOf(result.getNormal())) > 1e-12) {
            throw new IllegalArgumentException("Landing socket is not grid aligned");
        }
        return result;
    }

    /**
     * Maps a block through the transform by its centre and then subtracts 0.5 to recover the
     * corner. For example, relative cell (1, 0, 0) has centre (1.5, 0.5, 0.5); if the transform
     * sends that to (0.5, 0.5, -1.5), the result is base plus (0, 0, -2).
     */
    private static BlockPos point(BlockPos base,
                                  NativeGearPayload.Transform transform,
                                  BlockPos position) {
        BlockPos relative = position.subtract(base);
        Vec3 center = transform.point(relative.getX() + 0.5, relative.getY() + 0.5, relative.getZ() + 0.5);
        double x = center.x - 0.5;
        double y = center.y - 0.5;
        double z = center.z - 0.5;
        // The tolerance applies to the summed rounding error of all three axes, not to each axis
        // separately.
        double error = Math.abs(x - Math.rint(x)) + Math.abs(y - Math.rint(y)) + Math.abs(z - Math.rint(z));
        if (error > 1e-8) {
            throw new IllegalArgumentException("Landing socket is not on the native grid");
        }
        return base.offset((int) Math.rint(x), (int) Math.rint(y), (int) Math.rint(z));
    }

    /**
     * Re-expresses a direction stored relative to oldBase as one relative to newBase. It goes to
     * world space via oldBase, through the inverse transform, then back into newBase's local
     * frame. Components are rounded to integers before the local conversion, and a result on the
     * local Y axis is refused because a foot facing must lie in its component plane.
     */
    private static Direction facing(Direction oldBase, Direction newBase, Direction old,
                                    NativeGearPayload.Transform inverse) {
        Vec3 world = NativeGearOrientation.vector(oldBase, old.getStepX(), old.getStepY(), old.getStepZ());
        Vec3 worldOld = inverse.vector(world.x, world.y, world.z);
        BlockPos local = NativeGearOrientation.inverse(newBase, new BlockPos(
                (int) Math.rint(worldOld.x), (int) Math.rint(worldOld.y), (int) Math.rint(worldOld.z)));
        Direction result = Direction.getNearest(local.getX(), local.getY(), local.getZ());
        if (result.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("Landing foot facing leaves its component plane");
        }
        return result;
    }

    // Packs the offset as 26/12/26 bits for x/y/z.
    private static long packed(BlockPos position) {
        // Each axis is masked to its field, so negatives keep their two's-complement low bits. For
        // example, (1, -2, 3) gives 1<<38 | 0xffe<<26 | 3. Without loss, x and z fit -2^25 to
        // 2^25-1 and y fits -2048 to 2047.
        return ((long) (position.getX() & 0x3ffffff) << 38) | (long) (position.getY() & 0xfff) << 26
                | (position.getZ() & 0x3ffffff);
    }

    /**
     * Repeats capture's per-foot rewrite for a snapshot cell during validate. It stages the cell,
     * requires an unowned, unassembled typed foot, maps its position and directions through
     * inverse, and writes the same ownership fields capture writes, so the same input yields the
     * same target cell.
     */
    private static NativeGearSnapshot.Cell mapped(NativeGearEntity root,
                                                  NativeGearSnapshot.Cell cell,
                                                  NativeGearPayload.Transform inverse,
                                                  HolderLookup.Provider registries) {
        // Section cells and blocks whose definition is not a foot cannot be adopted.
        if (cell.section || !(cell.state.getBlock() instanceof NativeGearBlock block)
                || !block.definition().foot()) {
            throw new IllegalArgumentException("Landing source is not a typed foot");
        }
        NativeGearEntity gear = (NativeGearEntity) NativeGearSnapshot.stage(registries, cell, true);
        if (gear.inert() || gear.owner() != null || gear.assembly() != null || gear.ownsCaptured()
                || cell.state.getValue(NativeGearBlock.ASSEMBLED)) {
            throw new IllegalArgumentException("Landing source already has an owner");
        }
        NativeGearDefinition definition = gear.definition();
        BlockPos target = point(root.getBlockPos(), inverse, cell.pos);
        BlockState state = cell.state;
        CompoundTag data = cell.tile();
        Direction mappedMount = direction(inverse, gear.mount());
        Direction mappedFrame = direction(inverse, gear.componentFrame());
        // A Large Wheel must lie flat in the socket plane after mapping: both its mount and its
        // component frame must map onto the root's mount.
        if (definition == NativeGearDefinition.LARGE_WHEEL
                && (mappedFrame != root.mount() || mappedMount != root.mount())) {
            throw new IllegalArgumentException("Large Wheel component frame leaves the socket plane");
        }
        // Facings are re-expressed only when the foot's mount maps onto the root's mount;
        // otherwise the state and stored facings keep their values.
        if (mappedMount == root.mount()) {
            // The block FACING is converted relative to the component frame, while GearDirection
            // and the 2D facing keys are converted relative to the mount.
            state = state.setValue(NativeGearBlock.FACING, facing(gear.componentFrame(), mappedFrame,
                    state.getValue(NativeGearBlock.FACING), inverse));
            if (data.contains("GearDirection", Tag.TAG_STRING)) {
                Direction old = Direction.valueOf(data.getString("GearDirection"));
                data.putString("GearDirection", facing(gear.mount(), mappedMount, old, inverse).name());
            }
            for (String key : List.of("GearFootFacing", "ArmFootFacing")) {
                if (data.contains(key, Tag.TAG_INT)) {
                    // These keys hold horizontal 2D data values, so they are decoded and
                    // re-encoded with from2DDataValue and get2DDataValue.
                    Direction old = Direction.from2DDataValue(data.getInt(key));
                    data.putInt(key, facing(gear.mount(), mappedMount, old, inverse).get2DDataValue());
                }
            }
        }
        data.putString("ArmMountDirection", root.mount().name());
        // A Large Wheel under a downward-mounted arm keeps no component-frame key; every other
        // case records the root's mount as the frame.
        if (definition == NativeGearDefinition.LARGE_WHEEL && root.mount() == Direction.DOWN) {
            data.remove("ArmFootComponentFrame");
        } else {
            data.putString("ArmFootComponentFrame", root.mount().name());
        }
        // The adopted foot is never a controller and starts non-operational with an empty error.
        // Its owner is recorded as the packed offset from the foot's new position to the root.
        data.putBoolean("GearController", false);
        data.putBoolean("GearOperational", false);
        data.putLong("GearOwnerOffset", packed(root.getBlockPos().subtract(target)));
        data.putString("GearError", "");
        // The tag's own coordinates follow the move, since a block entity tag carries its
        // position.
        data.putInt("x", target.getX());
        data.putInt("y", target.getY());
        data.putInt("z", target.getZ());
        // ASSEMBLED true is one of the states the source check rejects, so a mapped cell cannot be
        // adopted again.
        return new NativeGearSnapshot.Cell(target, state.setValue(NativeGearBlock.ASSEMBLED, true), data);
    }

    /**
     * Checks a proposed adoption given as before and after cell images and an action tag, throwing
     * IllegalArgumentException at the first mismatch. It applies capture's rules except those that
     * read the live level (loading, permissions, protection events, clearance, neighbouring arms,
     * anchor alignment, collisions). The plan it returns carries the recomputed root tag.
     */
    static NativeGearLandingPlan validate(NativeGearEntity root,
                                          List<NativeGearSnapshot.Cell> before,
                                          List<NativeGearSnapshot.Cell> after,
                                          CompoundTag action,
                                          HolderLookup.Provider registries) {
        // The action must have exactly the keys Type and RootAfter with Type ADOPT. The root must
        // be a rotating arm at progress 0 with an assembly of foot kind NONE, no payload, no
        // stored sections and angles 0 to 90.
        if (!action.getAllKeys().equals(Set.of("Type", "RootAfter"))
                || !action.getString("Type").equals("ADOPT") || !action.contains("RootAfter", Tag.TAG_COMPOUND)
                || root.definition().kind != NativeGearDefinition.Kind.ROTATING || root.progress() != 0.0
                || root.assembly() == null || root.assembly().kind() != GearTopology.FootKind.NONE
                || root.payload() != null
                || root.hasStoredSections() || root.settings().startAngle() != 0.0
                || root.settings().activeAngle() != 90.0) {
            throw new IllegalArgumentException("Malformed typed landing transition");
        }
        // end moves a root-relative position from its construction pose to its pose at frame 1.0;
        // inverse carries feet found there back into the construction plane.
        NativeGearPayload.Transform end = NativeGearPayload.relativeTransform(root, 0.0, NativeGearPayload.frame(root, 1.0));
        NativeGearPayload.Transform inverse = end.inverse();
        BlockPos base = root.getBlockPos();
        int height = root.assembly().columnHeight();
        LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> sources = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> targets = new LinkedHashMap<>();
        ArrayList<GearTopology.Cell> feet = new ArrayList<>();
        HashSet<GearTopology.Cell> wheels = new HashSet<>();
        // Foot identities seen so far; a repeated UUID means one foot appears twice.
        HashSet<UUID> identities = new HashSet<>();
        NativeGearDefinition definition = null;
        Direction facing = null;
        for (NativeGearSnapshot.Cell source : before) {
            // Air cells in the before image stand for empty target positions and must carry no
            // tile or section.
            if (source.state.isAir()) {
                if (source.tile() != null || source.section) {
                    throw new IllegalArgumentException("Landing air before image has ownership");
                }
                continue;
            }
            NativeGearSnapshot.Cell target = mapped(root, source, inverse, registries);
            NativeGearEntity gear = (NativeGearEntity) NativeGearSnapshot.stage(registries, source, true);
            if (!identities.add(gear.identity())) {
                throw new IllegalArgumentException("Duplicate landing foot identity");
            }
            if (definition == null) {
                definition = gear.definition();
            } else if (definition != gear.definition()) {
                throw new IllegalArgumentException("Mixed landing source families");
            }
            // Expresses the target in the root's mount frame; every foot must sit exactly height
            // below the root. For example, with height 3, offset (2, -3, 0) passes and (2, -2, 0)
            // fails.
            BlockPos offset = NativeGearOrientation.inverse(root.mount(), target.pos.subtract(base));
            if (offset.getY() != -height) {
                throw new IllegalArgumentException("Landing target outside construction plane");
            }
            GearTopology.Cell cell = new GearTopology.Cell(offset.getX(), offset.getY(), offset.getZ());
            feet.add(cell);
            if (definition == NativeGearDefinition.LARGE_WHEEL
                    && target.state.getValue(NativeGearBlock.PART) == 0) {
                wheels.add(cell);
            }
            Direction targetFacing = target.state.getValue(NativeGearBlock.FACING);
            // Plates may mix facings; other families must all share the first foot's facing, which
            // later feeds landingAfter.
            if (facing == null) facing = targetFacing;
            else if (definition.kind != NativeGearDefinition.Kind.PLATE && facing != targetFacing) {
                throw new IllegalArgumentException("Mixed landing orientations");
            }
            // A repeated source position, or two sources mapping onto one target, both fail here.
            if (sources.put(source.pos, source) != null || targets.put(target.pos, target) != null) {
                throw new IllegalArgumentException("Landing mapping duplicate");
            }
        }
        // && binds tighter than ||, so the size test applies only to wheel families. No feet, more
        // than 64 feet, or a wheel whose size differs from the arm's fails.
        if (definition == null || sources.size() > 64 || definition.kind == NativeGearDefinition.Kind.WHEEL
                && definition.size != root.definition().size) {
            throw new IllegalArgumentException("Landing source count/size");
        }
        // Recomputes the world socket the same way capture does; capture's walk starts there, so
        // it must be one of the sources.
        BlockPos socket = root.getBlockPos().offset(
                NativeGearOrientation.vector(root.mount(), new BlockPos(0, -height, 0)));
        socket = point(root.getBlockPos(), end, socket);
        if (!sources.containsKey(socket)) throw new IllegalArgumentException("Landing socket has no source foot");
        // frontier is the root's mount after the end transform; neighbours along its axis leave
        // the plane and are skipped.
        Direction frontier = direction(end, root.mount());
        // The source feet must form one group connected within the socket plane.
        HashSet<BlockPos> component = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(socket);
        while (!pending.isEmpty()) {
            BlockPos position = pending.removeFirst();
            if (!component.add(position)) continue;
            for (Direction direction : Direction.values()) {
                if (direction.getAxis() == frontier.getAxis()) continue;
                BlockPos neighbour = position.relative(direction);
                if (sources.containsKey(neighbour)) pending.add(neighbour);
            }
        }
        // A breadth-first walk from the socket that reaches fewer cells than there are sources
        // means some feet are not linked to the socket through in-plane neighbours.
        if (component.size() != sources.size()) {
            throw new IllegalArgumentException("Disconnected landing source group");
        }
        // GearTopology decides whether the feet form a valid layout for this height and foot kind;
        // the feet of its solved assembly are what the plan and the root tag use.
        GearTopology.Result solution = GearTopology.validate(height, definition.footKind(), feet);
        if (!solution.isValid()) throw new IllegalArgumentException(solution.error());
        // Every arm column needs a target foot height steps along the mount from that column.
        for (BlockPos column : root.columns()) {
            if (!targets.containsKey(base.offset(column).relative(root.mount(), height))) {
                throw new IllegalArgumentException("Landing support correspondence");
            }
        }
        // Large Wheels must move as whole four-part components. Each source must have its frame on
        // frontier and parts 0 to 3 present with the same block and facing, and the targets must
        // satisfy the same test around root.mount().
        if (definition == NativeGearDefinition.LARGE_WHEEL) {
            for (NativeGearSnapshot.Cell source : sources.values()) {
                NativeGearEntity gear = (NativeGearEntity) NativeGearSnapshot.stage(registries, source, true);
                if (gear.componentFrame() != frontier) {
                    throw new IllegalArgumentException("Landing native component frame");
                }
                BlockPos sourceRoot = NativeGearComponents.root(source.pos, source.state, gear.componentFrame());
                List<BlockPos> cells = NativeGearComponents.cells(sourceRoot, gear.componentFrame(),
                        source.state.getValue(NativeGearBlock.FACING));
                for (int part = 0; part < 4; part++) {
                    NativeGearSnapshot.Cell member = sources.get(cells.get(part));
                    if (member == null || member.state.getBlock() != source.state.getBlock()
                            || member.state.getValue(NativeGearBlock.PART) != part
                            || member.state.getValue(NativeGearBlock.FACING)
                            != source.state.getValue(NativeGearBlock.FACING)) {
                        throw new IllegalArgumentException("Incomplete landing source component");
                    }
                }
            }
            for (NativeGearSnapshot.Cell target : targets.values()) {
                BlockPos targetRoot = NativeGearComponents.root(target.pos, target.state, root.mount());
                List<BlockPos> cells = NativeGearComponents.cells(targetRoot, root.mount(),
                        target.state.getValue(NativeGearBlock.FACING));
                for (int part = 0; part < 4; part++) {
                    NativeGearSnapshot.Cell member = targets.get(cells.get(part));
                    if (member == null || member.state.getBlock() != target.state.getBlock()
                            || member.state.getValue(NativeGearBlock.PART) != part
                            || member.state.getValue(NativeGearBlock.FACING)
                            != target.state.getValue(NativeGearBlock.FACING)) {
                        throw new IllegalArgumentException("Incomplete landing target component");
                    }
                }
            }
        }
        // before and after must each cover exactly the union of source and target positions; a
        // position that is both a source and a target counts once.
        HashSet<BlockPos> footprint = new HashSet<>(sources.keySet());
        footprint.addAll(targets.keySet());
        if (before.size() != footprint.size() || after.size() != footprint.size()) {
            throw new IllegalArgumentException("Landing transfer footprint");
        }
        for (NativeGearSnapshot.Cell cell : before) {
            if (!footprint.contains(cell.pos)) {
                throw new IllegalArgumentException("Unrelated landing before cell");
            }
        }
        // Each after cell is either a mapped target, which must match state and tile, or a vacated
        // source, which must be plain air with no tile and no section.
        for (NativeGearSnapshot.Cell cell : after) {
            NativeGearSnapshot.Cell target = targets.get(cell.pos);
            if (target == null) {
                if (!sources.containsKey(cell.pos) || !cell.state.isAir() || cell.tile() != null || cell.section) {
                    throw new IllegalArgumentException("Landing source retirement");
                }
                continue;
            }
            // BlockState instances are shared per property combination, so != compares their
            // values.
            if (cell.state != target.state || cell.section
                    || !NativeGearSnapshot.same(cell.tile(), target.tile())) {
                throw new IllegalArgumentException("Landing target data changed");
            }
        }
        // The root's after tag is rebuilt from the solved feet, the common facing and the wheel
        // roots, and it must equal the action's RootAfter.
        CompoundTag expected = root.landingAfter(definition.footKind(), solution.assembly().feet(),
                facing.get2DDataValue(), wheels, registries);
        if (!NativeGearSnapshot.same(expected, action.getCompound("RootAfter"))) {
            throw new IllegalArgumentException("Landing root after image changed");
        }
        return new NativeGearLandingPlan(new ArrayList<>(sources.values()), new ArrayList<>(targets.values()),
                expected, definition.footKind(), solution.assembly().feet(), wheels);
    }

    /**
     * Discovers the foot group in the live level and builds the plan. It returns null when the arm
     * cannot take feet now or no foot sits at the socket, and throws IllegalArgumentException with
     * a player-facing message when feet are present but a rule fails.
     */
    public static NativeGearLandingPlan capture(NativeGearEntity root) {
        if (!(root.getLevel() instanceof ServerLevel level) || !root.authority() || !root.controller()
                || root.definition().kind != NativeGearDefinition.Kind.ROTATING || root.progress() != 0.0
                || root.assembly().kind() != GearTopology.FootKind.NONE || root.payload() != null
                || root.hasStoredSections()) {
            return null;
        }
        int height = root.assembly().columnHeight();
        BlockPos base = root.getBlockPos();
        NativeGearPayload.Transform end = NativeGearPayload.relativeTransform(root, 0.0, NativeGearPayload.frame(root, 1.0));
        NativeGearPayload.Transform inverse = end.inverse();
        BlockPos socket = base.offset(NativeGearOrientation.vector(root.mount(), new BlockPos(0, -height, 0)));
        // A socket off the block grid means no landing at this pose, so it yields null rather than
        // an error.
        try {
            socket = point(base, end, socket);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        loaded(level, socket);
        NativeGearEntity start = NativeGearFormation.at(level, socket);
        if (start == null || !start.definition().foot()) return null;
        // The angle rule is checked only after a foot is found, so its message appears only when
        // feet are actually waiting at the socket.
        if (root.settings().startAngle() != 0.0 || root.settings().activeAngle() != 90.0) {
            throw new IllegalArgumentException("Use Start 0 and End 90 before attaching landing gear");
        }
        NativeGearDefinition definition = start.definition();
        if (definition.kind == NativeGearDefinition.Kind.WHEEL && definition.size != root.definition().size) {
            throw new IllegalArgumentException("Wheel and arm sizes must match");
        }
        Direction frontier = direction(end, root.mount());
        // The acting player is needed for the permission checks and break events below.
        ServerPlayer player = root.actor();
        if (player == null) throw new IllegalArgumentException("The arm owner must return before attaching feet");
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        LinkedHashSet<BlockPos> component = new LinkedHashSet<>();
        ArrayList<NativeGearSnapshot.Cell> sources = new ArrayList<>();
        LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> targets = new LinkedHashMap<>();
        ArrayList<GearTopology.Cell> feet = new ArrayList<>();
        HashSet<GearTopology.Cell> wheels = new HashSet<>();
        pending.add(socket);
        Direction facing = null;
        // Running total of snapshot sizes for the sources and their mapped targets.
        long bytes = 0;
        while (!pending.isEmpty()) {
            BlockPos position = pending.removeFirst();
            // A position can be queued more than once; the set drops repeats, and its size caps
            // the group at 64.
            if (!component.add(position)) continue;
            if (component.size() > 64) throw new IllegalArgumentException("A landing group may contain at most 64 feet");
            loaded(level, position);
            NativeGearEntity gear = NativeGearFormation.at(level, position);
            // Every member must share the socket foot's definition and be live and unowned; a
            // foreign family or an owned foot fails the whole capture.
            if (gear == null || gear.definition() != definition || gear.inert() || gear.owner() != null
                    || gear.assembly() != null || gear.ownsCaptured() || gear.getBlockState().getValue(NativeGearBlock.ASSEMBLED)) {
                throw new IllegalArgumentException("Use one unowned landing-foot type");
            }
            if (!NativeGearComponents.intact(level, position)) {
                throw new IllegalArgumentException("Keep every Large Wheel cell intact");
            }
            // Detaching each foot is treated as a break: the player must be allowed to interact
            // and use an item there, and a cancelled BreakEvent stops the capture.
            if (!level.mayInteract(player, position)
                    || !player.mayUseItemAt(position, frontier, player.getMainHandItem())) {
                throw new IllegalArgumentException("You cannot attach these feet");
            }
            if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, gear.getBlockState(), player)).isCanceled()) {
                throw new IllegalArgumentException("A protection rule prevented attaching the feet");
            }
            NativeGearSnapshot.Cell source = new NativeGearSnapshot.Cell(position, gear.getBlockState(),
                    gear.saveWithFullMetadata(level.registryAccess()));
            NativeGearSnapshot.stage(level, source, true);
            BlockPos mappedPosition = point(base, inverse, position);
            BlockPos offset = NativeGearOrientation.inverse(root.mount(), mappedPosition.subtract(base));
            // Besides the plane test, in-plane offsets stay within 64 blocks of the root on each
            // axis, well inside packed's fields.
            if (offset.getY() != -height || Math.abs(offset.getX()) > 64 || Math.abs(offset.getZ()) > 64) {
                throw new IllegalArgumentException("The foot group leaves the construction plane");
            }
            BlockState state = gear.getBlockState();
            CompoundTag tile = source.tile();
            Direction mappedMount = direction(inverse, gear.mount());
            Direction mappedFrame = direction(inverse, gear.componentFrame());
            // A Large Wheel must already face the socket plane and map flat onto the root's mount.
            if (definition == NativeGearDefinition.LARGE_WHEEL
                    && (gear.componentFrame() != frontier || mappedFrame != root.mount() || mappedMount != root.mount())) {
                throw new IllegalArgumentException("Place the complete Large Wheel in the active socket plane");
            }
            // Same facing rewrite as mapped, applied to the live state and the saved tag.
            if (mappedMount == root.mount()) {
                state = state.setValue(NativeGearBlock.FACING, facing(gear.componentFrame(), mappedFrame,
                        state.getValue(NativeGearBlock.FACING), inverse));
                if (tile.contains("GearDirection", Tag.TAG_STRING)) {
                    Direction old = Direction.valueOf(tile.getString("GearDirection"));
                    tile.putString("GearDirection", facing(gear.mount(), mappedMount, old, inverse).name());
                }
                for (String key : List.of("GearFootFacing", "ArmFootFacing")) {
                    if (tile.contains(key, Tag.TAG_INT)) {
                        Direction old = Direction.from2DDataValue(tile.getInt(key));
                        tile.putInt(key, facing(gear.mount(), mappedMount, old, inverse).get2DDataValue());
                    }
                }
            }
            Direction targetFacing = state.getValue(NativeGearBlock.FACING);
            if (facing == null) facing = targetFacing;
            else if (definition.kind != NativeGearDefinition.Kind.PLATE && facing != targetFacing) {
                throw new IllegalArgumentException("Align connected skis and wheels");
            }
            tile.putString("ArmMountDirection", root.mount().name());
            if (definition == NativeGearDefinition.LARGE_WHEEL && root.mount() == Direction.DOWN) {
                tile.remove("ArmFootComponentFrame");
            } else {
                tile.putString("ArmFootComponentFrame", root.mount().name());
            }
            tile.putBoolean("GearController", false);
            tile.putBoolean("GearOperational", false);
            tile.putLong("GearOwnerOffset", packed(base.subtract(mappedPosition)));
            tile.putString("GearError", "");
            tile.putInt("x", mappedPosition.getX());
            tile.putInt("y", mappedPosition.getY());
            tile.putInt("z", mappedPosition.getZ());
            state = state.setValue(NativeGearBlock.ASSEMBLED, true);
            NativeGearSnapshot.Cell target = new NativeGearSnapshot.Cell(mappedPosition, state, tile);
            NativeGearSnapshot.stage(level, target, true);
            // Two feet landing on one construction cell would leave one of them unplaced.
            if (targets.put(mappedPosition, target) != null) {
                throw new IllegalArgumentException("Landing mapping overlaps itself");
            }
            GearTopology.Cell cell = new GearTopology.Cell(offset.getX(), offset.getY(), offset.getZ());
            feet.add(cell);
            if (definition == NativeGearDefinition.LARGE_WHEEL && state.getValue(NativeGearBlock.PART) == 0) {
                wheels.add(cell);
            }
            sources.add(source);
            // Capped at 2 MiB (2,097,152 bytes), summed over sources and targets.
            bytes += source.bytes() + target.bytes();
            if (bytes > 2L * 1024 * 1024) {
                throw new IllegalArgumentException("Landing group snapshot exceeds its bounded budget");
            }
            // Any in-plane neighbour that is a foot of any family is queued. A foot of another
            // family is then rejected by the definition check rather than skipped, so touching
            // foreign feet fails the capture.
            for (Direction direction : Direction.values()) {
                if (direction.getAxis() == frontier.getAxis()) continue;
                BlockPos neighbour = position.relative(direction);
                loaded(level, neighbour);
                NativeGearEntity neighbourGear = NativeGearFormation.at(level, neighbour);
                if (neighbourGear != null && neighbourGear.definition().foot()) pending.add(neighbour);
            }
        }
        GearTopology.Result solution = GearTopology.validate(height, definition.footKind(), feet);
        if (!solution.isValid()) throw new IllegalArgumentException(solution.error());
        for (BlockPos column : root.columns()) {
            if (!targets.containsKey(base.offset(column).relative(root.mount(), height))) {
                throw new IllegalArgumentException("Every joined column needs a connected landing foot");
            }
        }
        // Each target must be empty unless a captured foot stands there now, since those feet are
        // vacated by the transfer; the player also needs rights to place there.
        for (NativeGearSnapshot.Cell target : targets.values()) {
            loaded(level, target.pos);
            if (!component.contains(target.pos)
                    && (!level.getBlockState(target.pos).isAir() || level.getBlockEntity(target.pos) != null)) {
                throw new IllegalArgumentException("Clear every landing construction cell");
            }
            if (!level.mayInteract(player, target.pos)
                    || !player.mayUseItemAt(target.pos, root.mount(), player.getMainHandItem())) {
                throw new IllegalArgumentException("You cannot install the landing construction cells");
            }
            // The cell behind each target, against the mount, may hold arm blocks only if they are
            // members of this root; another arm there would touch the foot group.
            BlockPos strutPosition = target.pos.relative(root.mount().getOpposite());
            loaded(level, strutPosition);
            NativeGearEntity strut = NativeGearFormation.at(level, strutPosition);
            if (strut != null && strut.definition().arm() && !root.members().contains(strutPosition)) {
                throw new IllegalArgumentException("The foot group touches another arm");
            }
        }
        // The mapped Large Wheels must still be whole four-part components in the construction
        // plane.
        if (definition == NativeGearDefinition.LARGE_WHEEL) {
            for (NativeGearSnapshot.Cell target : targets.values()) {
                BlockPos targetRoot = NativeGearComponents.root(target.pos, target.state, root.mount());
                List<BlockPos> cells = NativeGearComponents.cells(targetRoot, root.mount(),
                        target.state.getValue(NativeGearBlock.FACING));
                for (int part = 0; part < 4; part++) {
                    NativeGearSnapshot.Cell member = targets.get(cells.get(part));
                    if (member == null || member.state.getBlock() != target.state.getBlock()
                            || member.state.getValue(NativeGearBlock.PART) != part
                            || member.state.getValue(NativeGearBlock.FACING)
                            != target.state.getValue(NativeGearBlock.FACING)) {
                        throw new IllegalArgumentException("The construction plane cannot retain the complete Large Wheel");
                    }
                }
                // Each column's support must be a wheel anchor (part 0) facing the same way as the
                // arm block at that column.
                for (BlockPos column : root.columns()) {
                    BlockPos supportPosition = base.offset(column).relative(root.mount(), height);
                    NativeGearSnapshot.Cell support = targets.get(supportPosition);
                    if (support == null || support.state.getValue(NativeGearBlock.PART) != 0
                            || support.state.getValue(NativeGearBlock.FACING)
                            != level.getBlockState(base.offset(column)).getValue(NativeGearBlock.FACING)) {
                        throw new IllegalArgumentException("Align every Large Wheel anchor with its Large arm");
                    }
                }
            }
        }
        // The after tag is staged as a preview entity so NativeGearGeometry can produce the
        // mechanism's boxes at 0.0 with the feet attached.
        CompoundTag after = root.landingAfter(definition.footKind(), solution.assembly().feet(),
                facing.get2DDataValue(), wheels, level.registryAccess());
        NativeGearSnapshot.Cell afterCell = new NativeGearSnapshot.Cell(base, root.getBlockState(), after);
        NativeGearEntity preview = (NativeGearEntity) NativeGearSnapshot.stage(level, afterCell, true);
        final List<AABB> futureBoxes = NativeGearGeometry.mechanismBoxes(preview, 0.0);
        // The swept mechanism must stay in loaded chunks and clear of blocks other than the captured feet.
        boolean clear = NativeGearTargets.excluding(root, component, () -> {
            // Each box is shrunk by 1e-4 so faces that only touch are not counted. A box from x 0
            // to 16 probes 0.0001 to 15.9999, giving chunk x 0 only, not 0 and 1.
            for (AABB futureBox : futureBoxes) {
                AABB probe = futureBox.deflate(1.0e-4);
                for (int x = (int) Math.floor(probe.minX) >> 4; x <= (int) Math.floor(probe.maxX) >> 4; x++) {
                    for (int z = (int) Math.floor(probe.minZ) >> 4; z <= (int) Math.floor(probe.maxZ) >> 4; z++) {
                        // getChunkNow returns null for a chunk not currently loaded; that fails
                        // the check rather than loading the chunk.
                        if (level.getChunkSource().getChunkNow(x, z) == null) return false;
                    }
                }
                // Each collision shape is intersected with the probe box, so a shape that only
                // borders it does not count.
                for (VoxelShape shape : level.getBlockCollisions(null, probe)) {
                    if (Shapes.joinIsNotEmpty(Shapes.create(probe), shape, BooleanOp.AND)) return false;
                }
            }
            return true;
        });
        if (!clear) {
            throw new IllegalArgumentException("The attached landing group would collide; native feet retained");
        }
        // sources stay in walk order, and the targets follow in the same order.
        return new NativeGearLandingPlan(sources, new ArrayList<>(targets.values()), after,
                definition.footKind(), solution.assembly().feet(), wheels);
    }
}
