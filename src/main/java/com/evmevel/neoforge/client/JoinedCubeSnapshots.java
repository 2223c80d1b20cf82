/*
 * Works out, on the client, how a programmable block's exposed faces join with matching neighbours
 * into larger face planes. request queues positions stamped with the current generation, and each
 * client tick drains up to four of them, skipping stale ones. sample compares an appearance
 * signature to force re-rendering when it changes. It then floods each exposed face of the sampled
 * block through matching neighbours, cuts the flooded area into rectangles of at most 16 by 16,
 * and publishes the resulting planes to that block entity. A change of world, or a load or unload
 * of the current client level, clears the queue and the remembered signatures and bumps the
 * generation.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.JoinedCubeFaces;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.ProgrammableModel;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.render.HousingFacePlane;
import com.evmevel.surface.JoinedRectangles;
import com.evmevel.surface.TextureJoinSettings;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class JoinedCubeSnapshots {
    /**
     * The generation stamp lets tick discard requests made before the last clear.
     */
    private record Request(long generation, BlockPos pos) {
    }

    /**
     * Keyed by position, so repeat requests collapse into one entry. A repeat updates the stored
     * stamp, but insertion order still drives FIFO draining.
     */
    private static final Map<BlockPos, Request> PENDING = new LinkedHashMap<>();

    /**
     * tick compares this by reference with the current client level to detect a world change even
     * without load or unload events.
     */
    private static ClientLevel lastWorld;

    /**
     * Incremented only in clear. A request whose stamp differs is skipped when taken.
     */
    private static volatile long generation;

    /**
     * While false, request ignores calls. It is set only once a client level is present.
     */
    private static volatile boolean active;

    /**
     * Captures every setting that affects how the block looks. Any difference from the previous
     * sample triggers a render invalidation.
     */
    private record Signature(
        int main,
        int layout,
        TextureJoinSettings join,
        boolean enabled,
        int f0,
        int f1,
        int f2,
        int f3,
        int f4,
        int f5,
        Direction facing) {
    }

    /**
     * Weak keys mean block entities that are no longer referenced do not keep their signatures
     * alive.
     */
    private static final Map<ProgrammableBlockEntity, Signature> SEEN = new WeakHashMap<>();

    /**
     * Diagnostic counters, reported through stats and the two accessors.
     */
    private static long scans, publications, requests, samples, invalidations;

    public record Stats(long requests, long samples, long scans, long publications, long invalidations, int queued) {
    }

    public static synchronized Stats stats() {
        return new Stats(requests, samples, scans, publications, invalidations, PENDING.size());
    }

    /**
     * A plane with zero offset and size 1 on each axis covers the block alone, marking a face as
     * exposed but unjoined.
     */
    private static final HousingFacePlane UNIT = new HousingFacePlane(new int[3], new int[] { 1, 1, 1 });

    public static long scans() {
        return scans;
    }

    public static long publications() {
        return publications;
    }

    /** Queues an immutable coordinate; sampling is deferred to the client tick. */
    public static synchronized void request(BlockPos pos) {
        // Requests beyond 4,096 queued positions are dropped rather than queued.
        if (!active || PENDING.size() >= 4_096) {
            return;
        }
        requests++;
        var at = pos.immutable();
        PENDING.put(at, new Request(generation, at));
    }

    /**
     * Pops the oldest entry under the lock, or returns null when the queue is empty.
     */
    private static synchronized Request take() {
        var iter = PENDING.entrySet()
            .iterator();
        if (!iter.hasNext()) {
            return null;
        }
        var request = iter.next()
            .getValue();
        iter.remove();
        return request;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        if (level != lastWorld) {
            clear();
            lastWorld = level;
            active = level != null;
        }
        if (level == null) {
            return;
        }
        // At most four requests are handled per client tick, and the rest wait for later ticks.
        for (int budget = 0; budget < 4; budget++) {
            var request = take();
            if (request == null) {
                return;
            }
            // A stale request still uses up one of the four slots.
            if (request.generation == generation) {
                sample(level, request.pos);
            }
        }
    }

    private static synchronized void clear() {
        active = false;
        PENDING.clear();
        SEEN.clear();
        // Bumping the generation also invalidates a request taken just before this clear but not
        // yet checked.
        generation++;
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ClientLevel level) {
            clear();
            lastWorld = level;
            active = true;
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel && event.getLevel() == lastWorld) {
            clear();
            lastWorld = null;
        }
    }

    public static synchronized int queued() {
        return PENDING.size();
    }

    /**
     * Maps the world face to the block's local face through its facing. It returns that face's
     * texture when per-face textures are on and the value is non-negative, and the main texture
     * otherwise.
     */
    private static int material(ProgrammableBlockEntity tile, Direction face) {
        var settings = tile.settings();
        var local = ProgrammableModel.localFace(
            face,
            tile.getBlockState()
                .getValue(ProgrammableBlock.FACING));
        return settings.facesEnabled && settings.face(local) >= 0 ? settings.face(local) : settings.mainTexture;
    }

    /**
     * A face counts as exposed if the neighbour's chunk is not loaded, or if the neighbour is not
     * both solid-rendering and a full collision cube.
     */
    private static boolean exposed(ClientLevel level, BlockPos pos, Direction face) {
        var adjacent = pos.relative(face);
        return !level.hasChunkAt(adjacent)
            || !level.getBlockState(adjacent)
                .isSolidRender(level, adjacent)
            || !level.getBlockState(adjacent)
                .isCollisionShapeFullBlock(level, adjacent);
    }

    /**
     * A neighbour joins only when it is a loaded programmable block with this face exposed,
     * joining turned on, and the same facing, layout and face material as the root.
     */
    private static boolean matches(ClientLevel level, ProgrammableBlockEntity root, BlockPos pos, Direction face) {
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos)
            .is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()) || !exposed(level, pos, face)) {
            return false;
        }
        return level.getBlockEntity(pos) instanceof ProgrammableBlockEntity tile && tile.textureJoin().direction != 0
            && tile.getBlockState()
                .getValue(ProgrammableBlock.FACING) == root.getBlockState()
                    .getValue(ProgrammableBlock.FACING)
            && tile.settings().layout == root.settings().layout
            && material(tile, face) == material(root, face);
    }

    public static void sample(ClientLevel level, BlockPos pos) {
        // World and block entity reads here must happen on the client thread, so any other caller
        // is rejected.
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Joined world sampling outside client thread");
        }
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos)
            .is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()) || !(level.getBlockEntity(pos) instanceof ProgrammableBlockEntity root)) {
            return;
        }
        samples++;
        // Appearance changes may leave valid empty/solo geometry unchanged. Invalidate its old mesh directly.
        var state = root.settings();
        var signature = new Signature(
            state.mainTexture,
            state.layout,
            root.textureJoin(),
            state.facesEnabled,
            state.face(0),
            state.face(1),
            state.face(2),
            state.face(3),
            state.face(4),
            state.face(5),
            root.getBlockState()
                .getValue(ProgrammableBlock.FACING));
        // The first sample of a block entity only records its signature.
        var previous = SEEN.put(root, signature);
        if (previous != null && !previous.equals(signature)) {
            invalidations++;
            // Marks a cube 16 blocks out on every side of the block as dirty for re-rendering.
            Minecraft.getInstance().levelRenderer.setBlocksDirty(pos.getX() - 16, pos.getY() - 16, pos.getZ() - 16,
                pos.getX() + 16, pos.getY() + 16, pos.getZ() + 16);
        }
        // Collects face planes per position, and the sampled block always gets an entry. Without
        // any joining it keeps six null faces and publishes NONE.
        var next = new HashMap<BlockPos, HousingFacePlane[]>();
        next.put(pos, new HousingFacePlane[6]);
        // Layout 1 and a join direction of 0 both turn joining off for this block.
        if (state.layout != 1 && root.textureJoin().direction != 0) {
            for (var face : Direction.values()) {
                if (exposed(level, pos, face)) {
                    discover(level, root, face, next);
                }
            }
        }
        for (var entry : next.entrySet()) {
            // Only the sampled block publishes here. Other blocks reached by the flood are skipped
            // and publish when they are sampled themselves.
            if (!entry.getKey().equals(pos) || !level.hasChunkAt(entry.getKey()) || !(level.getBlockEntity(entry.getKey()) instanceof ProgrammableBlockEntity tile)) {
                continue;
            }
            var planes = entry.getValue();
            var joined = false;
            for (var plane : planes) {
                // A face counts as joined when its plane covers more than one block. For example,
                // sizes {4,1,3} give 12.
                if (plane != null && plane.size(0) * plane.size(1) * plane.size(2) > 1) {
                    joined = true;
                }
            }
            // Once any face is joined, every other exposed face gets a unit plane.
            if (joined) {
                for (var face : Direction.values()) {
                    if (planes[face.get3DDataValue()] == null && exposed(level, entry.getKey(), face)) {
                        planes[face.get3DDataValue()] = UNIT;
                    }
                }
            }
            // publications counts only the calls where publishJoined returns true.
            if (tile.publishJoined(joined ? new JoinedCubeFaces(planes) : JoinedCubeFaces.NONE)) {
                publications++;
            }
        }
    }

    /** Floods the exposed layer of matching blocks and partitions it into rectangles of at most 16 per side. */
    private static void discover(
        ClientLevel level,
        ProgrammableBlockEntity root,
        Direction face,
        Map<BlockPos, HousingFacePlane[]> next) {
        scans++;
        // u and v are the two in-plane axes of the face. X faces use SOUTH and UP, Y faces use
        // EAST and SOUTH, and Z faces use EAST and UP.
        var u = face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        var v = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        var members = new HashSet<BlockPos>();
        var pending = new ArrayDeque<BlockPos>();
        pending.add(root.getBlockPos());
        // This is a breadth-first flood from the root over the u and v neighbours that
        // NativeTextureJoins.edge accepts. It stops once more than 256 members are gathered.
        while (!pending.isEmpty() && members.size() <= 256) {
            var at = pending.removeFirst();
            if (members.contains(at) || !matches(level, root, at, face)) {
                continue;
            }
            members.add(at);
            for (var step : new Direction[] { u, u.getOpposite(), v, v.getOpposite() }) {
                var candidate = at.relative(step);
                if (NativeTextureJoins.edge(root, at, candidate)) {
                    pending.add(candidate);
                }
            }
        }
        // Oversized spans fall back to unit planes.
        if (members.size() > 256) {
            // Every member gathered, including those added before the flood stopped, gets the unit
            // plane on this face.
            for (var at : members) {
                planes(level, at, next)[face.get3DDataValue()] = UNIT;
            }
            return;
        }
        // Each member is projected to a 2D cell keyed by its signed coordinates along u and v.
        var axisCells = new HashMap<Long, BlockPos>();
        for (var at : members) {
            axisCells.put(JoinedRectangles.cell(axis(at, u), axis(at, v)), at);
        }
        for (var rectangle : JoinedRectangles.partition(axisCells.keySet())) {
            for (int y = 0; y < rectangle.height; y++) {
                for (int x = 0; x < rectangle.width; x++) {
                    var at = axisCells.get(JoinedRectangles.cell(rectangle.x + x, rectangle.y + y));
                    // Long rectangles are cut into 16-block tiles. For example, with width 20 and
                    // x = 17, column is 1 and the u size is min(16, 20 - 16) = 4.
                    int column = x % 16;
                    int row = y % 16;
                    // The offset steps back from the block to its tile's corner. For u = EAST and
                    // column 1, this gives an x offset of -1.
                    var min = new int[] {
                        -u.getStepX() * column - v.getStepX() * row,
                        -u.getStepY() * column - v.getStepY() * row,
                        -u.getStepZ() * column - v.getStepZ() * row
                    };
                    var size = new int[] { 1, 1, 1 };
                    size[axis(u)] = Math.min(16, rectangle.width - x / 16 * 16);
                    size[axis(v)] = Math.min(16, rectangle.height - y / 16 * 16);
                    planes(level, at, next)[face.get3DDataValue()] = new HousingFacePlane(min, size);
                }
            }
        }
    }

    /**
     * Creates a position's plane array on first use as a copy of the block entity's current joined
     * faces, so faces not set in this pass keep their published planes. The cast relies on every
     * flooded member having passed the matches check.
     */
    private static HousingFacePlane[] planes(
        ClientLevel level,
        BlockPos pos,
        Map<BlockPos, HousingFacePlane[]> next) {
        return next
            .computeIfAbsent(pos, at -> ((ProgrammableBlockEntity) level.getBlockEntity(at)).joinedFaces()
                .copy());
    }

    /**
     * Returns index 0, 1 or 2 for the X, Y and Z axes, matching the layout of the plane size
     * arrays.
     */
    private static int axis(Direction direction) {
        return direction.getAxis() == Direction.Axis.X ? 0
            : direction.getAxis() == Direction.Axis.Y ? 1 : 2;
    }

    /**
     * Gives the signed coordinate along a direction: x for EAST, y for UP and z for SOUTH. A
     * negative direction flips the sign.
     */
    private static int axis(BlockPos pos, Direction direction) {
        return pos.getX() * direction.getStepX() + pos.getY() * direction.getStepY()
            + pos.getZ() * direction.getStepZ();
    }

    private JoinedCubeSnapshots() {
    }
}
