/*
 * Builds and caches client-side render preparations for segmented door root tiles, so that each
 * door column's rows, its neighbouring gate columns and its window state are gathered once and
 * then reused across frames. prepare reads the column below a root tile and decides whether the
 * artwork is complex. For simple artwork it stores a light Prepared with flags and an optional
 * Appearance. For complex artwork it stores a Prepared with a SegmentedGateContext, per-row panels
 * and weak links to joined neighbour columns. Entries are grouped per World in a WeakHashMap and
 * guarded by synchronizing on that map; changed and world unload invalidate them, and trim evicts
 * the least recently used worlds when the total grows too large.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.segmented.SegmentedArtwork;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedDoorWindows;
import com.evmevel.segmented.SegmentedGateContext;
import com.evmevel.segmented.SegmentedGatePreparedCache;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(value = Side.CLIENT, modid = "evmevel")
public final class SegmentedGateContexts
{
    /**
     * Entry limit and 4 MiB byte budget given to each world's SegmentedGatePreparedCache; trim
     * separately caps the sum over all worlds at 8 MiB.
     */
    private static final int LIMIT = 1024;
    private static final int BUDGET = 4 * 1024 * 1024;
    /**
     * Keys are weak, so a World no longer referenced elsewhere drops its cache; unload removes it
     * eagerly as well.
     */
    private static final WeakHashMap<World,WorldCache> WORLDS = new WeakHashMap<>();
    /**
     * Counter stamped into WorldCache.lastUse on each prepare call; trim evicts the world with the
     * smallest stamp.
     */
    private static long useSequence;
    /**
     * builds counts cache misses that built a new Prepared; reads counts tile lookups made through
     * loaded.
     */
    private static long builds, reads;

    public static long builds()
    {
        return builds;
    }

    public static long loadedReads()
    {
        return reads;
    }

    /**
     * An estimate, not a measurement: 512 bytes for the map, plus 64 per world, plus each cache's
     * own estimate. For example, two caches reporting 1000 and 3000 bytes give 512 + 1064 + 3064 =
     * 4640.
     */
    public static int retainedBytes()
    {
        synchronized(WORLDS)
        {
            int bytes = 512;
            for(WorldCache cache : WORLDS.values())
                bytes += 64 + cache.entries.retainedBytes();
            return bytes;
        }
    }

    public static void clear()
    {
        synchronized(WORLDS)
        {
            WORLDS.clear();
        }
    }

    /**
     * Ignored for server-side worlds, because only the client keeps this cache. Window layouts for
     * the whole world are invalidated, the cache is told the edited coordinates, and
     * windowRevision is bumped. Every cached entry with joined windows then fails its revision
     * check in prepare and is rebuilt.
     */
    public static void changed(SegmentedDoorTile edited)
    {
        World world = edited.func_145831_w();
        if(world == null || !world.field_72995_K)
            return;
        SegmentedDoorWindows.invalidate(world);
        BlockPos position = edited.func_174877_v();
        synchronized(WORLDS)
        {
            WorldCache cache = WORLDS.get(world);
            if(cache != null)
            {
                cache.entries.changed(position.func_177958_n(), position.func_177956_o(), position.func_177952_p());
                cache.windowRevision++;
            }
        }
    }

    /**
     * Removes the world's cache at once instead of waiting for the weak key to be collected.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload event)
    {
        synchronized(WORLDS)
        {
            WORLDS.remove(event.getWorld());
        }
    }

    /**
     * Returns the door tile at the position only if it reports ready, otherwise null; each call
     * adds one to reads.
     */
    private static SegmentedDoorTile loaded(World world, BlockPos position)
    {
        reads++;
        SegmentedDoorTile tile = SegmentedDoorTile.at(world, position);
        return tile != null && tile.ready() ? tile : null;
    }

    /**
     * True when peer is a root column directly beside owner (column index differs by direction, -1
     * for left, +1 for right) and shares facing, size, motion settings and section timing, so the
     * two columns can be drawn as one joined gate. A null peer gives false.
     */
    private static boolean driver(SegmentedDoorTile owner, SegmentedDoorTile peer, int direction, EnumFacing facing)
    {
        return peer != null && peer.isRoot() && owner.height == peer.height
            && owner.columns == peer.columns && owner.column + direction == peer.column
            && peer.facing() == facing
            && owner.settings.direction == peer.settings.direction
            && owner.settings.straight == peer.settings.straight
            && owner.settings.position == peer.settings.position
            && owner.ticksPerSection == peer.ticksPerSection;
    }

    /**
     * Checks that two joined columns run the same motion right now: same non-null motionIdentity,
     * start, duration, target and starting fraction. from is compared by bit pattern, so NaN
     * matches NaN while 0.0 and -0.0 differ.
     */
    private static boolean movingDriver(SegmentedDoorTile owner, SegmentedDoorTile peer)
    {
        return owner.motionIdentity != null && owner.motionIdentity.equals(peer.motionIdentity)
            && owner.started == peer.started && owner.duration == peer.duration
            && owner.targetOpen == peer.targetOpen
            && Double.doubleToLongBits(owner.from) == Double.doubleToLongBits(peer.from);
    }

    /**
     * Gate style of each row of a neighbour column, read downward from its root. A missing or
     * unready row, or one belonging to a door of another height, gets -1; for example, height 3
     * with row 1 missing gives {s0, -1, s2}.
     */
    private static int[] styles(SegmentedDoorTile root)
    {
        int[] result = new int[root.height];
        for(int row = 0; row < result.length; row++)
        {
            SegmentedDoorTile cell = loaded(root.func_145831_w(), root.func_174877_v().func_177979_c(row));
            result[row] = cell != null && cell.topOffset == row && cell.height == root.height
                ? SegmentedArtwork.gate(cell.effectiveTexture()) : -1;
        }
        return result;
    }

    /**
     * Evicts whole worlds, least recently used first, until at most 128 remain and the estimate is
     * within 8 MiB. The world in use is never evicted, so if it alone is over budget the loop
     * returns with the limit still exceeded. Callers hold the WORLDS lock, which retainedBytes
     * re-enters.
     */
    private static void trim(World keep)
    {
        while(WORLDS.size() > 128 || retainedBytes() > 8 * 1024 * 1024)
        {
            World oldest = null;
            long oldestUse = Long.MAX_VALUE;
            for(Map.Entry<World,WorldCache> entry : WORLDS.entrySet())
            {
                if(entry.getKey() != keep && entry.getValue().lastUse < oldestUse)
                {
                    oldest = entry.getKey();
                    oldestUse = entry.getValue().lastUse;
                }
            }
            if(oldest == null)
                return;
            WORLDS.remove(oldest);
        }
    }

    public static Prepared prepare(SegmentedDoorTile owner)
    {
        return prepare(owner, false);
    }

    /**
     * Unlike prepare, this also builds an Appearance for simple doors, including cached entries
     * that were stored without one.
     */
    public static Prepared prepareRender(SegmentedDoorTile owner)
    {
        return prepare(owner, true);
    }

    /**
     * Returns null unless called on the client main thread for a ready root tile in a client
     * world.
     */
    private static Prepared prepare(SegmentedDoorTile owner, boolean render)
    {
        if(!Minecraft.func_71410_x().func_152345_ab() || !owner.isRoot() || !owner.ready()
            || !owner.func_145831_w().field_72995_K)
            return null;
        World world = owner.func_145831_w();
        BlockPos position = owner.func_174877_v();
        synchronized(WORLDS)
        {
            WorldCache state = WORLDS.get(world);
            if(state == null)
            {
                state = new WorldCache();
                WORLDS.put(world, state);
            }
            // Stamped on hits and misses alike, so a world that is being rendered stays recent.
            state.lastUse = ++useSequence;
            Object revision = null;
            // Vehicle worlds add their structure object to the cache key. When the tile revision
            // or that structure changed since the last call, all entries and window layouts are
            // dropped, because positions may now hold other tiles. Other worlds use a null
            // revision.
            if(world instanceof VehicleWorld)
            {
                VehicleWorld vehicle = (VehicleWorld)world;
                revision = vehicle.structure;
                // The snapshot is held weakly, so a collected structure reads as null and forces a
                // clear.
                if(state.vehicleRevision != vehicle.tileRevision
                    || (state.snapshot == null ? null : state.snapshot.get()) != revision)
                {
                    state.entries.clear();
                    SegmentedDoorWindows.invalidate(world);
                    state.vehicleRevision = vehicle.tileRevision;
                    state.snapshot = new WeakReference<>(revision);
                }
            }
            SegmentedGatePreparedCache<SegmentedDoorTile,Prepared> cache = state.entries;
            Prepared found = cache.get(owner, position.func_177958_n(), position.func_177956_o(),
                position.func_177952_p(), revision);
            // A hit stands if the entry has no joined windows, or if no changed call has bumped
            // windowRevision since it was built.
            if(found != null && (!found.joinedWindows || found.windowRevision == state.windowRevision))
            {
                // A simple cached entry built without an Appearance gets one here; it is re-put so
                // the cache records its larger size, and then trim runs.
                if(render && !found.complex && found.appearance == null)
                {
                    SegmentedDoorTile[] members = new SegmentedDoorTile[owner.height];
                    for(int row = 0; row < owner.height; row++)
                    {
                        SegmentedDoorTile part = loaded(world, position.func_177979_c(row));
                        // A row whose tile is missing or belongs to another door falls back to the
                        // root tile.
                        members[row] = part != null && part.topOffset == row
                            && part.height == owner.height ? part : owner;
                    }
                    found.appearance = new Appearance(owner, members);
                    cache.put(owner, position.func_177958_n(), position.func_177956_o(),
                        position.func_177952_p(), revision, found, found.bytes());
                    trim(world);
                }
                return found;
            }
            // On a miss, the ready tile at the root position must still be this exact instance;
            // otherwise nothing is built.
            if(loaded(world, position) != owner)
                return null;
            builds++;
            int height = owner.height;
            SegmentedDoorTile[] members = new SegmentedDoorTile[height];
            int[] own = new int[height];
            int[] shown = new int[height];
            boolean complex = false, hasGlass = false, hasGate = false, joinedWindows = false;
            // Walks the column downward from the root. shown is the style each row displays,
            // falling back to the owner; own keeps it only for real row tiles and -1 otherwise. A
            // non-gate row counts as glass if it has a window, a frame texture or translucent
            // artwork. joinedWindows is set only by non-gate rows that have both window and join.
            for(int row = 0; row < height; row++)
            {
                SegmentedDoorTile cell = loaded(world, position.func_177979_c(row));
                if(cell == null || cell.topOffset != row || cell.height != height)
                    cell = null;
                SegmentedDoorTile part = cell == null ? owner : cell;
                members[row] = part;
                shown[row] = SegmentedArtwork.gate(part.effectiveTexture());
                own[row] = cell == null ? -1 : shown[row];
                hasGate |= shown[row] >= 0;
                complex |= SegmentedArtwork.complex(part.effectiveTexture());
                hasGlass |= shown[row] < 0 && (part.settings.window || part.frameTexture()
                    || SegmentedArtwork.translucent(part.effectiveTexture()));
                joinedWindows |= shown[row] < 0 && part.settings.window && part.settings.join;
            }
            // Without complex artwork, no context, panels or neighbours are needed; flag value 2
            // marks glass, and value 1 (complex) stays clear.
            if(!complex)
            {
                found = new Prepared(render ? new Appearance(owner, members) : null,
                    hasGlass ? 2 : 0, joinedWindows, state.windowRevision);
                cache.put(owner, position.func_177958_n(), position.func_177956_o(),
                    position.func_177952_p(), revision, found, found.bytes());
                trim(world);
                return found;
            }
            // right is facing turned clockwise about the vertical axis, and the left neighbour is
            // one block against it. Neighbours are only looked up when some row shows a gate and
            // the column index allows one to exist.
            EnumFacing facing = owner.facing(), right = facing.func_176746_e();
            SegmentedDoorTile left = hasGate && owner.column > 0 ? loaded(world,
                position.func_177967_a(right, -1)) : null;
            SegmentedDoorTile next = hasGate && owner.column + 1 < owner.columns ? loaded(world,
                position.func_177972_a(right)) : null;
            boolean joinLeft = driver(owner, left, -1, facing);
            boolean joinRight = driver(owner, next, 1, facing);
            // Bit 1 marks a left neighbour in the same motion and bit 2 a right one; a neighbour
            // must be joined before its motion is compared. The join mask handed to the context
            // uses the same bits.
            int moving = (joinLeft && movingDriver(owner, left) ? 1 : 0)
                | (joinRight && movingDriver(owner, next) ? 2 : 0);
            SegmentedGateContext context = new SegmentedGateContext(height, owner.columns,
                owner.column, owner.settings.direction, owner.settings.straight, owner.settings.depthOffset(),
                owner.motionIdentity != null, (joinLeft ? 1 : 0) | (joinRight ? 2 : 0),
                moving, own, joinLeft ? styles(left) : null, joinRight ? styles(next) : null);
            // Panels are prepared only for rows without a gate style; gate rows keep a null slot,
            // which bytes skips.
            SegmentedDoorPanels.Prepared[] rows = new SegmentedDoorPanels.Prepared[height];
            for(int row = 0; row < height; row++)
            {
                if(shown[row] < 0)
                {
                    SegmentedDoorTile part = members[row];
                    rows[row] = SegmentedDoorPanels.prepare(part.settings, part.effectiveTexture(),
                        owner.column, row, owner.columns, height,
                        SegmentedDoorWindows.layout(part));
                }
            }
            // Rotation turns the facing's horizontal angle into a quarter-turn index: south (0°)
            // gives 180/90 = 2, west 1, north 0, and east (270°) gives -90/90 = -1, which & 3
            // turns into 3.
            found = new Prepared(owner, 1 | (hasGlass ? 2 : 0),
                ((int)(180F - facing.func_185119_l())) / 90 & 3, context, shown, rows,
                joinLeft ? left : null, joinRight ? next : null, joinedWindows, state.windowRevision);
            cache.put(owner, position.func_177958_n(), position.func_177956_o(),
                position.func_177952_p(), revision, found, found.bytes());
            trim(world);
            return found;
        }
    }

    private SegmentedGateContexts()
    {
    }

    /**
     * vehicleRevision starts at -1 and snapshot at null until the first vehicle-world call records
     * them.
     */
    private static final class WorldCache
    {
        final SegmentedGatePreparedCache<SegmentedDoorTile,Prepared> entries =
            new SegmentedGatePreparedCache<>(BUDGET, LIMIT);
        long windowRevision, lastUse;
        int vehicleRevision = -1;
        java.lang.ref.WeakReference<Object> snapshot;
    }

    /**
     * Result of prepare in one of two shapes, chosen by the constructor. The simple shape holds
     * only flags, window data and an optional Appearance. The complex shape adds context, per-row
     * kinds and panels, neighbour links and a lights array sized to the height. Flag value 1 means
     * complex and 2 means glass.
     */
    public static final class Prepared
    {
        public final boolean complex;
        public final int flags, rotation, height, width, column;
        public final SegmentedDoorSettings settings;
        private Appearance appearance;
        public final SegmentedGateContext context;
        private final int[] kinds;
        private final SegmentedDoorPanels.Prepared[] rows;
        /**
         * Neighbours are held weakly so a cached entry does not keep their tiles alive; pose
         * reports NaN once they are gone.
         */
        private final java.lang.ref.WeakReference<SegmentedDoorTile> left;
        private final java.lang.ref.WeakReference<SegmentedDoorTile> right;
        private final boolean joinedWindows;
        private final long windowRevision;
        public final int[] lights;
        public long lightRevision = -1L, dynamic = -1L, origin;
        public int vehicleRevision;
        public java.lang.ref.WeakReference<Object> structure;

        public Appearance appearance()
        {
            return appearance;
        }

        /**
         * Simple shape: the arrays are null and both neighbour references are empty, so kind and
         * emitPanel fail on it.
         */
        private Prepared(Appearance appearance, int flags, boolean joinedWindows, long revision)
        {
            this.appearance = appearance;
            this.flags = flags;
            complex = false;
            column = width = height = rotation = 0;
            settings = null;
            context = null;
            kinds = null;
            rows = null;
            lights = null;
            left = right = new java.lang.ref.WeakReference<>(null);
            this.joinedWindows = joinedWindows;
            windowRevision = revision;
        }

        private Prepared(SegmentedDoorTile owner, int flags, int rotation,
            SegmentedGateContext context, int[] kinds, SegmentedDoorPanels.Prepared[] rows,
            SegmentedDoorTile left, SegmentedDoorTile right, boolean joinedWindows, long revision)
        {
            complex = true;
            appearance = null;
            this.flags = flags;
            this.rotation = rotation;
            height = owner.height;
            width = owner.columns;
            column = owner.column;
            settings = owner.settings;
            this.context = context;
            this.kinds = kinds;
            this.rows = rows;
            this.left = new java.lang.ref.WeakReference<>(left);
            this.right = new java.lang.ref.WeakReference<>(right);
            lights = new int[height];
            this.joinedWindows = joinedWindows;
            windowRevision = revision;
        }

        /**
         * Style of a gate row, or -1 for a non-gate row; valid only on complex results.
         */
        public int kind(int row)
        {
            return kinds[row];
        }

        /**
         * Passes this result's rotation to the row's prepared panel; gate rows have no panel.
         */
        public void emitPanel(int row, int pass, net.minecraft.client.renderer.BufferBuilder buffer,
            double x, double y, double z, double[] hinge, int light)
        {
            rows[row].emit(pass, buffer, x, y, z, hinge, rotation, light);
        }

        public double leftPose(float partial)
        {
            return pose(left, partial);
        }

        public double rightPose(float partial)
        {
            return pose(right, partial);
        }

        /**
         * NaN when the neighbour was collected, is not ready, or the call is off the client main
         * thread.
         */
        private static double pose(java.lang.ref.WeakReference<SegmentedDoorTile> reference, float partial)
        {
            SegmentedDoorTile peer = reference.get();
            return peer != null && peer.ready() && Minecraft.func_71410_x().func_152345_ab()
                ? SegmentedDoorVisuals.pose(peer, partial) : Double.NaN;
        }

        /**
         * Rough retained size for cache budgeting: 416, plus the appearance and context, plus 32
         * and 8 per kind, plus 16 and 8 per row slot, plus each non-null panel's estimate. For
         * example, a complex height-3 gate with no panels and a context of 200 gives 416 + 200 +
         * 56 + 40 = 712.
         */
        int bytes()
        {
            int bytes = 416 + (appearance == null ? 0 : appearance.bytes())
                + (context == null ? 0 : context.retainedBytes())
                + (kinds == null ? 0 : 32 + kinds.length * 8)
                + (rows == null ? 0 : 16 + rows.length * 8);
            if(rows != null)
                for(SegmentedDoorPanels.Prepared row : rows)
                    if(row != null)
                        bytes += row.retainedBytes();
            return bytes;
        }
    }

    /**
     * Per-row snapshot for drawing a simple door, copied from the member tiles when it is built.
     */
    public static final class Appearance
    {
        public final SegmentedDoorSettings settings;
        public final int texture;
        public final int height;
        public final int column;
        public final int columns;
        public final int face;
        public final int rotation;
        public final boolean nativePanel;
        public final boolean uniformArtwork;
        private final SegmentedDoorSettings[] panels;
        private final SegmentedDoorWindows.Layout[] windows;
        private final int[] artwork;

        private Appearance(SegmentedDoorTile owner, SegmentedDoorTile[] members)
        {
            settings = owner.settings;
            texture = owner.texture;
            height = owner.height;
            column = owner.column;
            columns = owner.columns;
            EnumFacing facing = owner.facing();
            face = facing.func_176745_a();
            rotation = ((int)(180F - facing.func_185119_l())) / 90 & 3;
            panels = new SegmentedDoorSettings[height];
            windows = new SegmentedDoorWindows.Layout[height];
            artwork = new int[height];
            // nativePanel holds only for the default motion (tread 16, position 0, direction 0,
            // not straight), and only if every row has non-complex, built-in, frame-free artwork
            // with settings that allow a native panel.
            boolean nativePanel = settings.treadPixels == 16
                && settings.position == 0 && settings.direction == 0 && !settings.straight;
            boolean uniform = true;
            int first = owner.effectiveTexture();
            for(int row = 0; row < height; row++)
            {
                SegmentedDoorTile member = members[row];
                int selected = member.effectiveTexture();
                panels[row] = member.settings;
                artwork[row] = selected;
                windows[row] = SegmentedDoorWindows.layout(member);
                nativePanel &= !SegmentedArtwork.complex(selected) && member.settings.nativePanel()
                    && selected < ScreenHousingTextures.BUILTIN_COUNT && !member.frameTexture();
                // Turns false as soon as any row's texture differs from the owner's own effective
                // texture.
                uniform &= selected == first;
            }
            this.nativePanel = nativePanel;
            uniformArtwork = uniform;
        }

        public int artwork(int row)
        {
            return artwork[row];
        }

        public SegmentedDoorSettings panel(int row)
        {
            return panels[row];
        }

        public SegmentedDoorWindows.Layout window(int row)
        {
            return windows[row];
        }

        /**
         * Fixed estimate of 256 plus 192 per row, for example 832 for height 3.
         */
        int bytes()
        {
            return 256 + height * 192;
        }
    }
}
