/*
 * Works out, on the client thread, which neighbouring screen block entities join into one
 * rectangle with a given tile, and caches each tile's place in that rectangle for each level. A
 * lookup first checks that the tile is installed. It then reuses a cached Entry while the owner is
 * the same object and its Group still touches; otherwise it runs ScreenRectangleGroups.discover
 * and stores an Entry for every member found. Artwork matching prepares visual fields through
 * NativeScreenClientPower and holds them under one lease shared by the discovered group. A level's
 * Cache is dropped whole when the callback from bind advances its epoch, when it would pass its
 * byte estimate, or when a third level needs a cache.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.client.NativeScreenClientPower;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinGeometry;
import com.evmevel.screen.ScreenJoinSignature;
import com.evmevel.screen.ScreenRectangleGroups;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NativeScreenRenderGroups {
  /**
   * Upper limit on one level's estimated retained bytes; BASE_BYTES of it is fixed overhead, so
   * entries may use at most 4,193,280.
   */
  private static final long BUDGET = 4_194_304L;
  private static final long BASE_BYTES = 1024L;

  private NativeScreenRenderGroups() {}

  private enum Kind { ARTWORK, FRAME, EDIT }
  /**
   * Holds the lease shared by every entry from one discovery; a group without a lease always
   * counts as live, and a failed touch on a cached hit clears the whole cache.
   */
  private record Group(NativeScreenClientPower.Lease lease) {
    boolean touch() { return lease == null || lease.touch(); }
  }
  /**
   * The weak owner lets a hit count only when the same block entity object is asked about again,
   * without keeping removed entities reachable.
   */
  private record Entry(WeakReference<NativeScreenEntity> owner, NativeScreenRenderProjection.Rectangle rectangle, Group group) {}
  /**
   * Caches a tile's combined projection with the groups its rectangles came from and the mask it
   * was built for: bit 1 for artwork, bit 2 for frame.
   */
  private record Published(WeakReference<NativeScreenEntity> owner, NativeScreenRenderProjection projection,
      Group artwork, Group frame, int mask) {}

  private static final class Cache {
    /**
     * Advanced by the render callback from bind; ready() clears once per change, and a new cache
     * (epoch 0, seen -1) clears while still empty on first use.
     */
    long epoch;
    long seen = -1L;
    /**
     * Running estimate, not a measurement: 192 per entry or projection, plus 128 and the lease's
     * own figure per group.
     */
    long bytes;
    /**
     * Identity set because Group records with equal leases, such as two lease-free groups, compare
     * equal; clear walks it to close each lease.
     */
    Set<Group> groups = Collections.newSetFromMap(new IdentityHashMap<>());
    final EnumMap<Kind, Map<BlockPos, Entry>> maps = new EnumMap<>(Kind.class);
    Map<BlockPos, Published> projections = new HashMap<>();
    Cache() { for (Kind kind : Kind.values()) maps.put(kind, new HashMap<>()); }
    void ready() { if (epoch != seen) { clear(); seen = epoch; } }
    /**
     * Swaps in new maps rather than emptying the old ones, so a caller holding an old map
     * reference must fetch it again after anything that can clear.
     */
    void clear() {
      for (Group group : groups) if (group.lease != null) group.lease.close();
      groups = Collections.newSetFromMap(new IdentityHashMap<>());
      for (Kind kind : Kind.values()) maps.put(kind, new HashMap<>());
      projections = new HashMap<>();
      bytes = 0L;
    }

    /**
     * A request that could never fit throws; otherwise the cache clears when the total plus the
     * request would pass the limit, e.g. 4,193,000 + 512 clears. The caller adds the bytes itself.
     */
    void reserve(long next) {
      if (next > BUDGET - BASE_BYTES)
        throw new IllegalStateException("Screen render group exceeds byte budget");
      if (bytes + next > BUDGET - BASE_BYTES) clear();
    }
  }
  /**
   * Weakly keyed by level, but only clear() and clear(Level) close a cache's leases.
   */
  private static final Map<Level, Cache> CACHES = new WeakHashMap<>();
  private static boolean bound;

  /**
   * Installs the epoch-bumping callback once; a bump invalidates only the changed tile's level, on
   * its next lookup.
   */
  public static void bind() {
    thread();
    if (bound) return;
    NativeScreenPowerViews.bindRender(tile -> {
      Cache cache = CACHES.get(tile.getLevel());
      if (cache != null) cache.epoch++;
    });
    bound = true;
  }

  public static void clear() {
    thread();
    for (Cache cache : CACHES.values()) cache.clear();
    CACHES.clear();
  }

  public static void clear(Level level) {
    thread();
    Cache cache = CACHES.remove(level);
    if (cache != null) cache.clear();
  }

  public static long retainedBytes() {
    thread();
    long bytes = 0L;
    // Each cached level counts its BASE_BYTES overhead, even when empty.
    for (Cache cache : CACHES.values()) bytes += BASE_BYTES + cache.bytes;
    return bytes;
  }

  private static void thread() {
    if (!Minecraft.getInstance().isSameThread())
      throw new IllegalStateException("Screen render grouping requires the client thread");
  }

  private static Cache cache(Level level) {
    Cache cache = CACHES.get(level);
    if (cache == null) {
      // At most two levels are cached; a third drops and releases both before its own cache is
      // made.
      if (CACHES.size() >= 2) clear();
      cache = new Cache();
      CACHES.put(level, cache);
    }
    // Runs on every access so that a pending epoch change clears stale entries before they are
    // read.
    cache.ready();
    return cache;
  }

  public static NativeScreenRenderProjection.Rectangle artwork(NativeScreenEntity tile) {
    thread();
    return rectangle(tile, Kind.ARTWORK);
  }

  public static NativeScreenRenderProjection.Rectangle frame(NativeScreenEntity tile) {
    thread();
    if (!installed(tile)) return NativeScreenRenderProjection.Rectangle.SINGLE;
    return rectangle(tile, Kind.FRAME);
  }

  /**
   * Turns a raw grid rectangle into the rendered surface rectangle using the block's facing and
   * the ceiling-mount setting.
   */
  private static NativeScreenRenderProjection.Rectangle renderedRectangle(NativeScreenEntity tile,
      NativeScreenRenderProjection.Rectangle raw) {
    BlockState state = tile.getBlockState();
    return NativeScreenRenderProjection.surfaceRectangle(tile.family(),
        ((NativeScreenBlock) state.getBlock()).screenState(state).facing,
        tile.screenSettings().ceilingMounted(), raw);
  }

  public static NativeScreenRenderProjection projection(NativeScreenEntity tile) {
    return projection(tile, true, true);
  }

  public static NativeScreenRenderProjection projection(NativeScreenEntity tile,
      boolean needArtwork, boolean needFrame) {
    thread();
    // With neither side requested, nothing is looked up or cached.
    int mask = (needArtwork ? 1 : 0) | (needFrame ? 2 : 0);
    if (mask == 0) return NativeScreenRenderProjection.SINGLE;
    Level level = tile.getLevel();
    if (level == null || !level.isClientSide || !installed(level, tile)) return NativeScreenRenderProjection.SINGLE;
    Cache cache = cache(level);
    Published previous = cache.projections.get(tile.getBlockPos());
    // The cached projection is reused only for the same entity object and mask, and only while
    // both groups still touch; an unrequested side holds a lease-free group that always passes.
    if (previous != null && previous.owner.get() == tile && previous.mask == mask
        && previous.artwork.touch() && previous.frame.touch()) return previous.projection;

    NativeScreenRenderProjection.Rectangle artwork = needArtwork ? rectangle(tile, Kind.ARTWORK)
        : NativeScreenRenderProjection.Rectangle.SINGLE;
    NativeScreenRenderProjection.Rectangle frame = needFrame ? rectangle(tile, Kind.FRAME)
        : NativeScreenRenderProjection.Rectangle.SINGLE;
    // If the epoch advanced during the rectangle lookups, this clears before the projection is
    // published.
    cache.ready();
    NativeScreenRenderProjection projection = new NativeScreenRenderProjection(artwork, frame);
    // When the projection would not fit, the cache is cleared and the whole call repeats,
    // rebuilding the rectangles, rather than letting reserve clear away entries that were just
    // computed.
    if (cache.bytes + 192L > BUDGET - BASE_BYTES) {
      cache.clear();
      return projection(tile, needArtwork, needFrame);
    }
    cache.reserve(192L);
    Entry artEntry = needArtwork ? cache.maps.get(Kind.ARTWORK).get(tile.getBlockPos()) : null;
    Entry frameEntry = needFrame ? cache.maps.get(Kind.FRAME).get(tile.getBlockPos()) : null;
    // A missing or unrequested side gets a lease-free group, so the reuse check above treats it as
    // always live.
    Group artGroup = artEntry == null ? new Group(null) : artEntry.group;
    Group frameGroup = frameEntry == null ? new Group(null) : frameEntry.group;
    Published old = cache.projections.put(tile.getBlockPos(),
        new Published(new WeakReference<>(tile), projection, artGroup, frameGroup, mask));
    // Only a new position is charged; replacing the projection at the same position keeps the
    // count.
    if (old == null) cache.bytes += 192L;
    return projection;
  }

  public static boolean wideDisplay(NativeScreenEntity tile) {
    thread();
    if (tile.family() != ScreenFamily.SCREEN && tile.family() != ScreenFamily.INPUT) return false;
    var rectangle = rectangle(tile, Kind.EDIT);
    return rectangle.columns() > rectangle.rows();
  }

  /**
   * Finds the group holding origin for one kind and caches a rectangle for each member; a stale
   * hit whose group no longer touches clears everything before discovery runs again.
   */
  private static NativeScreenRenderProjection.Rectangle rectangle(NativeScreenEntity origin, Kind kind) {
    Level level = origin.getLevel();
    if (level == null || !level.isClientSide || !installed(level, origin))
      return NativeScreenRenderProjection.Rectangle.SINGLE;
    Cache cache = cache(level);
    Map<BlockPos, Entry> map = cache.maps.get(kind);
    Entry hit = map.get(origin.getBlockPos());
    if (hit != null && hit.owner.get() == origin) {
      if (hit.group.touch()) return hit.rectangle;
      cache.clear();
    }

    // Collects, for each tile, the OR of the prepared-field bits read during artwork matching;
    // these become the lease requests.
    IdentityHashMap<NativeScreenEntity, Integer> queries = new IdentityHashMap<>();
    NativeScreenEntity.Visual visual = origin.visual();
    BlockState state = origin.getBlockState();
    NativeScreenBlock block = (NativeScreenBlock) state.getBlock();
    ScreenJoinGeometry.Basis basis = ScreenJoinGeometry.basis(origin.family(),
        block.screenState(state), visual.settings().ceilingMounted(), visual.settings().shallowDiagonal());
    boolean eligible = ScreenJoinGeometry.supports(origin.family(),
        visual.settings().scalar().smallInput);
    // Only edit grouping uses join signatures, which also narrow eligibility to the origin's edit
    // rules.
    ScreenJoinSignature firstSignature = kind == Kind.EDIT ? origin.joinSignature() : null;
    if (kind == Kind.EDIT) eligible &= firstSignature.editEligible(origin.family());
    ScreenRectangleGroups.Access<NativeScreenEntity> access =
        new ScreenRectangleGroups.Access<>() {
          public int x(NativeScreenEntity tile) { return tile.getBlockPos().getX(); }
          public int y(NativeScreenEntity tile) { return tile.getBlockPos().getY(); }
          public int z(NativeScreenEntity tile) { return tile.getBlockPos().getZ(); }
          // Chunk coordinates are block coordinates shifted right by 4 (x = -17 gives chunk -2);
          // getChunkNow only returns already loaded chunks, so discovery never loads one.
          public boolean loaded(int x, int y, int z) {
            return !level.isOutsideBuildHeight(y)
                && level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null;
          }
          public NativeScreenEntity at(int x, int y, int z) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) return null;
            BlockEntity raw = chunk.getBlockEntities().get(new BlockPos(x, y, z));
            return raw instanceof NativeScreenEntity tile ? tile : null;
          }
          // Each candidate is compared with the origin, not with its neighbour, and must share the
          // origin's exact block state object and its family.
          public boolean compatible(NativeScreenEntity ignored, NativeScreenEntity candidate) {
            if (!installed(level, candidate) || candidate.getBlockState() != state
                || candidate.family() != origin.family()) return false;
            if (kind == Kind.EDIT)
              return firstSignature.editMatches(candidate.joinSignature());
            return kind == Kind.FRAME
                ? NativeScreenRenderMatching.matches(origin.visual(), candidate.visual(), true)
                : matchingPrepared(origin, candidate, queries);
          }
        };
    ScreenRectangleGroups.Result<NativeScreenEntity> result =
        ScreenRectangleGroups.discover(origin, basis, access, eligible);
    // If the epoch moved during discovery, this clears before results are stored, and map is
    // fetched again because a clear replaces it.
    cache.ready();

    map = cache.maps.get(kind);
    List<NativeScreenClientPower.Query> requested = new ArrayList<>(queries.size());
    for (Map.Entry<NativeScreenEntity, Integer> query : queries.entrySet())
      requested.add(new NativeScreenClientPower.Query(query.getKey(), query.getValue()));
    // 256 base, 192 per discovered tile, 64 per query: for example, 4 tiles and 3 queries reserve
    // 256 + 768 + 192 = 1216.
    long estimated = 256L
        + result.discovered.size() * 192L
        + queries.size() * 64L;
    cache.reserve(estimated);
    NativeScreenClientPower.Lease lease = null;
    if (!requested.isEmpty()) {
      lease = NativeScreenClientPower.lease(requested);
      // A refused lease gets one retry after a clear, which closes every lease this cache holds; a
      // second refusal is fatal.
      if (lease == null) { cache.clear(); lease = NativeScreenClientPower.lease(requested); }
      if (lease == null) throw new IllegalStateException("Screen prepared-power lease capacity exhausted");
    }
    // Fetched again because reserve or the lease retry may have replaced the maps.
    map = cache.maps.get(kind);
    Group group = new Group(lease);
    cache.groups.add(group);
    // The group's cost is charged once, however many tiles share it.
    cache.bytes += (long) (128 + (lease == null ? 0 : lease.retainedBytes()));
    for (List<NativeScreenEntity> members : result.rectangles) {
      // First pass finds the bounding box in basis cell coordinates.
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
      for (NativeScreenEntity tile : members) {
        long cell = basis.cell(tile.getBlockPos().getX(), tile.getBlockPos().getY(),
            tile.getBlockPos().getZ());
        // A cell packs grid x into its high 32 bits and y into its low 32 bits.
        int x = (int) (cell >> 32), y = (int) cell;
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
      }
      for (NativeScreenEntity tile : members) {
        long cell = basis.cell(tile.getBlockPos().getX(), tile.getBlockPos().getY(),
            tile.getBlockPos().getZ());
        // Offsets are relative to the box's minimum corner: cells x 2..4 and y 4..6 give a 3 by 3
        // rectangle, and cell (3,5) gets offset (1,1).
        var rectangle = new NativeScreenRenderProjection.Rectangle((int) (cell >> 32) - minX,
            (int) cell - minY, maxX - minX + 1, maxY - minY + 1);
        if (kind != Kind.EDIT) rectangle = renderedRectangle(tile, rectangle);
        Entry old = map.put(tile.getBlockPos(), new Entry(new WeakReference<>(tile), rectangle, group));
        // A tile already cached is overwritten with no new charge.
        if (old == null) cache.bytes += 192L;
      }
    }
    // Read back from the map just filled, where origin was stored with the other members.
    return map.get(origin.getBlockPos()).rectangle;
  }

  /**
   * Compares in stages, preparing only the fields each stage reads and stopping at the first
   * difference, so later fields never join the lease requests; shape and display fit are checked
   * on unprepared visuals.
   */
  private static boolean matchingPrepared(NativeScreenEntity a, NativeScreenEntity b,
      IdentityHashMap<NativeScreenEntity, Integer> queries) {
    var av = a.visual();
    var bv = b.visual();
    if (!NativeScreenRenderMatching.sameShape(av, bv)
        || av.frames().displayFit != bv.frames().displayFit) return false;
    av = prepared(a, queries, 1024);
    bv = prepared(b, queries, 1024);
    if (av.appearance().split != bv.appearance().split) return false;
    if (av.appearance().split && (av.frames().splitTop != bv.frames().splitTop
        || av.frames().splitBottom != bv.frames().splitBottom)) return false;
    av = prepared(a, queries, 2048);
    bv = prepared(b, queries, 2048);
    if (av.appearance().primaryArtwork != bv.appearance().primaryArtwork) return false;
    av = prepared(a, queries, 4);
    bv = prepared(b, queries, 4);
    if (av.appearance().effectiveMode != bv.appearance().effectiveMode) return false;
    av = prepared(a, queries, 4096);
    bv = prepared(b, queries, 4096);
    return av.appearance().animationSpeed == bv.appearance().animationSpeed;
  }

  private static NativeScreenEntity.Visual prepared(NativeScreenEntity tile,
      IdentityHashMap<NativeScreenEntity, Integer> queries, int mask) {
    // Bits for one tile are ORed, so 1024 then 2048 become one request for 3072; more than 4096
    // distinct tiles is an error.
    queries.merge(tile, mask, (a, b) -> a | b);
    if (queries.size() > 4096)
      throw new IllegalStateException("Screen render getter member bound exceeded");
    return NativeScreenClientPower.prepare(tile, mask);
  }

  public static boolean installed(NativeScreenEntity tile) {
    thread();
    Level level = tile.getLevel();
    return level != null && installed(level, tile);
  }

  /**
   * Requires the current client level, a tile that is neither removed nor inert, the exact block
   * entity and block state found in its loaded chunk, and a screen block of the same family.
   */
  private static boolean installed(Level level, NativeScreenEntity tile) {
    if (level != Minecraft.getInstance().level || tile.isRemoved() || tile.inert()
        || tile.getLevel() != level) return false;
    BlockPos pos = tile.getBlockPos();
    LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    return chunk != null && chunk.getBlockEntities().get(pos) == tile
        && chunk.getBlockState(pos) == tile.getBlockState()
        && tile.getBlockState().getBlock() instanceof NativeScreenBlock block
        && block.family() == tile.family();
  }
}
