/*
 * Works out which joined Screen blocks form one rectangular group, which chip reader serves it,
 * and which member anchors it, and caches the result for each level. Group calls discovery from
 * ScreenRectangleGroups, probes each member's neighbours through a ReaderLookup, and stores one
 * shared Group under every member position. The cache belongs to a single Service, is guarded by
 * its monitor, and is thrown away whenever a reader changes or a level unloads. Discovery must run
 * on the level's owning thread; the client check stays false until bindClientThread is called.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.credentials.NativeCredentialReaderViews;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenJoinGeometry;
import com.evmevel.screen.ScreenJoinSignature;
import com.evmevel.screen.ScreenRectangleGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Groups joined Screen blocks and resolves the chip reader attached to each group. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeScreenChipGroups {
  static {
    // Every reader change clears the whole group cache of that level, whatever its position, so
    // the next lookup rediscovers groups and sees the new reader state.
    NativeCredentialReaderViews.bindChanged(
        reader -> changed(reader.getLevel(), reader.getBlockPos()));
  }

  /** Reader states reported by a {@link ReaderLookup}. */
  public static final int NONE = 0,
      EMPTY = 1,
      OCCUPIED = 2;

  /**
   * The order of this array decides which side of a member is probed first, and so which reader
   * wins when two are found.
   */
  private static final Direction[] SIDES = Direction.values();
  /**
   * Until bindClientThread replaces it, this reports false, so any client-side group lookup
   * throws.
   */
  private static java.util.function.BooleanSupplier clientThread = () -> false;

  @FunctionalInterface
  public interface ReaderLookup {
    /**
     * Must return NONE, EMPTY or OCCUPIED; Service.group throws IllegalStateException on any other
     * value. side is the direction from the screen member to pos.
     */
    int at(Level level, BlockPos pos, Direction side);
  }

  /**
   * reader is the only component that may be null; columns, rows, minColumn and minRow are in
   * join-basis cell units, and facing is the pose facing used to mirror columns.
   */
  public record Group(
      List<BlockPos> members,
      BlockPos owner,
      BlockPos reader,
      int columns,
      int rows,
      int minColumn,
      int minRow,
      AABB bounds,
      int facing) {
    public Group {
      members = List.copyOf(members);
      owner = Objects.requireNonNull(owner);
      bounds = Objects.requireNonNull(bounds);
    }

    /**
     * Maps a local column on one member (0 to 128) into the 0 to 128 span of the whole group,
     * counted from the opposite edge. With columns 3, a member at relative column 0 and
     * localColumn 64 gives (2 + 0.5) * 128 / 3, about 106.7; facing 1 mirrors the member column
     * first.
     */
    public double column(BlockPos member, double localColumn) {
      ScreenJoinGeometry.Basis basis =
          ScreenJoinGeometry.basis(ScreenFamily.SCREEN, new ScreenFamily.State(facing, false, false, false), false);
      // The high 32 bits of the packed cell hold the column and the low 32 bits hold the row.
      long cell = basis.cell(member.getX(), member.getY(), member.getZ());
      int col = (int) (cell >> 32) - minColumn;
      if (facing == 1) col = columns - 1 - col;
      return (columns - 1 - col + localColumn / 128.0) * 128.0 / columns;
    }
  }

  /**
   * Checks only loaded chunks and does not load new ones; anything missing, mismatched or stale is
   * reported as NONE.
   */
  private static int reader(Level level, BlockPos position, Direction side) {
    LevelChunk chunk =
        level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
    if (chunk == null) return NONE;
    BlockState state = chunk.getBlockState(position);
    // The reader's FACING has to equal the probe direction, so a reader counts only for the screen
    // side it points away from.
    if (!(state.getBlock() instanceof NativeCredentialReaderBlock block)
        || !block.chip() || state.getValue(NativeMountedSwitchBlock.FACING) != side) return NONE;
    // The block entity must be live, bound to this level, and hold the very BlockState object
    // found in the chunk.
    if (!(chunk.getBlockEntities().get(position) instanceof NativeCredentialReaderEntity tile)
        || tile.isRemoved() || tile.inert() || !tile.chip() || tile.getLevel() != level
        || tile.getBlockState() != state) return NONE;
    return tile.visual().contents().occupied() ? OCCUPIED : EMPTY;
  }

  public static void bindClientThread(java.util.function.BooleanSupplier check) {
    clientThread = Objects.requireNonNull(check);
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload event) {
    // The unloaded level's cache entry is dropped, so a cached Group is never served for an
    // unloaded level.
    if (event.getLevel() instanceof Level level) clear(level);
  }

  private static final Service DEFAULT = new Service(NativeScreenChipGroups::reader);

  public static Group group(NativeScreenEntity owner) {
    return DEFAULT.group(owner);
  }

  public static void changed(Level level, BlockPos position) {
    DEFAULT.changed(level, position);
  }

  public static void clear(Level level) {
    DEFAULT.clear(level);
  }

  public static long retainedBytes() {
    return DEFAULT.retainedBytes();
  }

  /** Per-level cache of discovered chip groups. */
  public static final class Service {
    /**
     * BUDGET is 4 MiB (4194304 bytes) of estimated retained size per level, and BASE is the fixed
     * overhead that every empty cache starts with.
     */
    private static final long BUDGET = 4L << 20, BASE = 1024L;
    private static final class Cache {
      Map<BlockPos, Group> groups = new HashMap<>();
      long bytes = BASE;
      /**
       * Resets to an empty map and only the base overhead; any change or budget overflow wipes
       * every group of the level.
       */
      void clear() { groups = new HashMap<>(); bytes = BASE; }
    }
    private final ReaderLookup readers;
    /**
     * Weak keys let an unreferenced Level be collected even if clear was never called for it.
     */
    private final Map<Level, Cache> worlds = new WeakHashMap<>();

    public Service(ReaderLookup readers) {
      this.readers = Objects.requireNonNull(readers);
    }

    /**
     * The position is ignored: because any member or reader change can reshape a group, all of the
     * level's groups are invalidated.
     */
    public synchronized void changed(Level level, BlockPos position) {
      Cache cache = worlds.get(level);
      if (cache != null) cache.clear();
    }

    public synchronized void clear(Level level) {
      worlds.remove(level);
    }

    public synchronized long retainedBytes() {
      long bytes = 0;
      for (Cache cache : worlds.values()) bytes += cache.bytes;
      return bytes;
    }

    /**
     * Throws rather than returning null, so a call from the wrong thread fails loudly instead of
     * racing on world state.
     */
    private static void thread(Level level) {
      if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
        throw new IllegalStateException("Screen chip discovery requires owning server thread");
      }
      if (level.isClientSide && !clientThread.getAsBoolean()) {
        throw new IllegalStateException("Screen chip discovery requires owning client thread");
      }
    }

    /**
     * True only for a live SCREEN-family entity that is the one actually stored in its loaded
     * chunk and matches the chunk's current block state.
     */
    private static boolean installed(Level level, NativeScreenEntity tile) {
      if (tile == null || tile.inert() || tile.isRemoved() || tile.getLevel() != level
          || tile.family() != ScreenFamily.SCREEN) return false;
      BlockPos pos = tile.getBlockPos();
      LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
      return chunk != null && chunk.getBlockEntities().get(pos) == tile
          && chunk.getBlockState(pos) == tile.getBlockState()
          && tile.getBlockState().getBlock() instanceof NativeScreenBlock block
          && block.family() == ScreenFamily.SCREEN;
    }

    public synchronized Group group(NativeScreenEntity origin) {
      if (origin == null || origin.getLevel() == null) return null;
      Level level = origin.getLevel();
      thread(level);
      if (!installed(level, origin)) return null;
      Cache worldCache = worlds.get(level);
      if (worldCache == null) {
        // Crude cap: when 8 levels are already cached, every level cache is dropped before the new
        // one is added.
        if (worlds.size() >= 8) worlds.clear();
        worldCache = new Cache();
        worlds.put(level, worldCache);
      }
      Cache cache = worldCache;
      // Each member position of a stored group maps to the same Group, so a lookup from any member
      // hits the cache.
      Group previous = cache.groups.get(origin.getBlockPos());
      if (previous != null) return previous;

      BlockState state = origin.getBlockState();
      NativeScreenBlock block = (NativeScreenBlock) state.getBlock();
      ScreenFamily.State pose = block.screenState(state);
      ScreenJoinGeometry.Basis basis = ScreenJoinGeometry.basis(
          ScreenFamily.SCREEN,
          pose,
          origin.screenSettings().ceilingMounted());
      ScreenJoinSignature signature = origin.joinSignature();
      // The origin's basis and join signature define the rectangle; only installed entities with
      // an identical BlockState and a matching edit signature may join it.
      ScreenRectangleGroups.Result<NativeScreenEntity> discovery =
          ScreenRectangleGroups.discover(origin, basis,
              new ScreenRectangleGroups.Access<>() {
                @Override public int x(NativeScreenEntity tile) {
                  return tile.getBlockPos().getX();
                }

                @Override public int y(NativeScreenEntity tile) {
                  return tile.getBlockPos().getY();
                }

                @Override public int z(NativeScreenEntity tile) {
                  return tile.getBlockPos().getZ();
                }

                @Override public boolean loaded(int x, int y, int z) {
                  return y >= level.getMinBuildHeight() && y < level.getMaxBuildHeight()
                      && level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null;
                }

                @Override public NativeScreenEntity at(int x, int y, int z) {
                  LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                  if (chunk == null) return null;
                  return chunk.getBlockEntities().get(new BlockPos(x, y, z))
                      instanceof NativeScreenEntity tile ? tile : null;
                }

                @Override public boolean compatible(
                    NativeScreenEntity ignored, NativeScreenEntity candidate) {
                  return installed(level, candidate) && candidate.getBlockState() == state
                      && signature.editMatches(candidate.joinSignature());
                }
              },
              signature.editEligible(ScreenFamily.SCREEN));
      List<NativeScreenEntity> selected = discovery.members(origin);
      // When discovery reports overflow, the origin becomes a one-block group instead of failing.
      if (discovery.overflow) selected = List.of(origin);

      ArrayList<BlockPos> positions = new ArrayList<>();
      int minX = Integer.MAX_VALUE, minY = minX, maxX = Integer.MIN_VALUE, maxY = maxX;
      BlockPos reader = null;
      int readerState = NONE;
      AABB bounds = null;
      for (NativeScreenEntity member : selected) {
        BlockPos pos = member.getBlockPos().immutable();
        positions.add(pos);
        long cell = basis.cell(pos.getX(), pos.getY(), pos.getZ());
        int x = (int) (cell >> 32), y = (int) cell;
        minX = Math.min(minX, x); minY = Math.min(minY, y);
        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
        AABB box = new AABB(pos);
        bounds = bounds == null ? box : bounds.minmax(box);
        // Only the first non-NONE neighbour of each member is considered. The first reader found
        // is kept, but an OCCUPIED reader replaces an earlier EMPTY one: EMPTY then OCCUPIED gives
        // OCCUPIED, while OCCUPIED then EMPTY keeps the first.
        for (Direction side : SIDES) {
          BlockPos next = pos.relative(side);
          // Neighbours outside build height or in unloaded chunks are skipped without calling the
          // lookup.
          if (next.getY() < level.getMinBuildHeight()
              || next.getY() >= level.getMaxBuildHeight()
              || level.getChunkSource().getChunkNow(next.getX() >> 4, next.getZ() >> 4) == null)
            continue;
          int candidate = readers.at(level, next, side);
          if (candidate < NONE || candidate > OCCUPIED) {
            throw new IllegalStateException("Invalid Screen reader projection");
          }
          if (candidate == NONE) continue;
          if (reader != null && (readerState != EMPTY || candidate != OCCUPIED)) break;
          reader = next; readerState = candidate; break;
        }
      }
      // The anchor is the corner cell that facing selects: max column for facing 1, max row for
      // facing 0, otherwise the minimum; if no member sits exactly at that corner, the first
      // member is kept as owner.
      int anchorX = pose.facing == 1 ? maxX : minX;
      int anchorY = pose.facing == 0 ? maxY : minY;
      BlockPos owner = positions.get(0);
      for (BlockPos pos : positions) {
        long cell = basis.cell(pos.getX(), pos.getY(), pos.getZ());
        if ((int) (cell >> 32) == anchorX && (int) cell == anchorY) { owner = pos; break; }
      }
      Group group = new Group(positions, owner, reader,
          maxX - minX + 1, maxY - minY + 1, minX, minY, bounds.inflate(0.1D), pose.facing);
      // Estimated retained size: 320 bytes plus 128 per member. A group of 32758 members needs
      // 4193344 bytes, which is over BUDGET - BASE, so it throws; 32757 members still fits.
      long bytes = 320L + positions.size() * 128L;
      if (bytes > BUDGET - BASE) throw new IllegalStateException("Screen chip group exceeds retained budget");
      // If adding this group would pass the level budget, earlier groups are evicted first so the
      // new group always fits.
      if (cache.bytes + bytes > BUDGET) cache.clear();
      cache.bytes += bytes;
      for (BlockPos pos : positions) cache.groups.put(pos, group);
      return group;
    }
  }

  private NativeScreenChipGroups() {}
}
