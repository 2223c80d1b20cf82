/*
 * Groups joined display screens into walls and caches each wall per world under every member's
 * position, so later lookups for any member return the same Group. group() builds a Group from
 * DisplayEditGroups.members. The Group measures the wall's column and row extent through the join
 * basis, then picks an owner screen and a token-slot reader. Each world's Cache is registered as a
 * world listener and drops all cached groups when a block at or beside a cached position changes.
 * A vehicle world's tileRevision change also drops them. unload removes and unregisters the cache
 * when its world unloads.
 */
package com.evmevel.blocks;

import com.evmevel.gear.ArmTransactions;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.WorldListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Canonical display walls and their shared token-slot controller. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class ScreenChipGroups {
  private static final class Cache extends WorldListener {
    final Map<BlockPos, Group> groups = new HashMap<>();
    /**
     * Starts at -1, the revision group() uses for non-vehicle worlds, so a fresh cache in such a
     * world is never cleared for revision.
     */
    int revision = -1;

    @Override
    public void func_184376_a(
        World world, BlockPos position, IBlockState previous, IBlockState current, int flags) {
      // A change at a member or at any face-adjacent block can change which screens join, so the
      // whole map is dropped, not one group.
      if (groups.containsKey(position)) {
        groups.clear();
      } else {
        for (EnumFacing side : EnumFacing.values()) {
          if (groups.containsKey(position.func_177972_a(side))) {
            groups.clear();
            break;
          }
        }
      }
    }

    @Override
    public void func_147585_a(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
      // The region is widened by one block on each axis so that changes beside a member also
      // count. The long arithmetic keeps maxX + 1 from wrapping when maxX is Integer.MAX_VALUE.
      for (BlockPos position : groups.keySet()) {
        if (position.func_177958_n() >= minX - 1L
            && position.func_177958_n() <= maxX + 1L
            && position.func_177956_o() >= minY - 1L
            && position.func_177956_o() <= maxY + 1L
            && position.func_177952_p() >= minZ - 1L
            && position.func_177952_p() <= maxZ + 1L) {
          groups.clear();
          // Returning right after clear() stops the loop from continuing over the emptied key set.
          return;
        }
      }
    }
  }

  public static final class Group {
    public final List<TileEntityAnimatedScreenSelector> members;
    public final TileEntityAnimatedScreenSelector owner;
    public final TileEntityTokenSlot reader;
    public final int columns;
    public final int rows;
    public final int minColumn;
    public final int minRow;
    public final AxisAlignedBB bounds;

    /**
     * members must be non-empty because the first element supplies the basis, the starting box and
     * the fallback owner.
     */
    Group(List<TileEntityAnimatedScreenSelector> members) {
      this.members = members;
      TileEntityAnimatedScreenSelector first = members.get(0);
      DisplayJoinGeometry.Basis basis =
          DisplayJoinGeometry.basis(first, first.func_145831_w().func_180495_p(first.func_174877_v()));
      int minColumn = Integer.MAX_VALUE;
      int minRow = Integer.MAX_VALUE;
      int maxColumn = Integer.MIN_VALUE;
      int maxRow = Integer.MIN_VALUE;
      TileEntityTokenSlot reader = null;
      AxisAlignedBB box = new AxisAlignedBB(first.func_174877_v());
      for (TileEntityAnimatedScreenSelector screen : members) {
        long cell = basis.cell(screen.func_174877_v());
        // The high 32 bits of the cell are the column and the low 32 bits are the row.
        int column = (int) (cell >> 32);
        int row = (int) cell;
        minColumn = Math.min(minColumn, column);
        minRow = Math.min(minRow, row);
        maxColumn = Math.max(maxColumn, column);
        maxRow = Math.max(maxRow, row);
        box = box.func_111270_a(new AxisAlignedBB(screen.func_174877_v()));
        TileEntityTokenSlot attached = ScreenChipSupport.attached(screen);
        // The first attached slot found is kept. It is replaced only when its func_191420_l() is
        // true and a later slot's is false.
        if (attached != null && (reader == null || (reader.func_191420_l() && !attached.func_191420_l()))) {
          reader = attached;
        }
      }
      TileEntityAnimatedScreenSelector owner = first;
      EnumFacing facing =
          first
              .func_145831_w()
              .func_180495_p(first.func_174877_v())
              .func_177229_b(BlockAnimatedScreenSelector.FACING);
      // The owner corner uses the max column when facing UP and the max row when facing DOWN,
      // otherwise the minimum. For NORTH with columns 0..2 and rows 0..1 it is cell (0,0). If no
      // member sits on that cell, owner stays first.
      int ownerColumn = facing == EnumFacing.UP ? maxColumn : minColumn;
      int ownerRow = facing == EnumFacing.DOWN ? maxRow : minRow;
      for (TileEntityAnimatedScreenSelector screen : members) {
        long cell = basis.cell(screen.func_174877_v());
        if ((int) (cell >> 32) == ownerColumn && (int) cell == ownerRow) {
          owner = screen;
          break;
        }
      }
      this.owner = owner;
      // The extent is inclusive, so columns -1..1 give 3.
      this.columns = maxColumn - minColumn + 1;
      this.rows = maxRow - minRow + 1;
      this.minColumn = minColumn;
      this.minRow = minRow;
      this.bounds = box.func_186662_g(0.1D);
      this.reader = reader;
    }
  }

  /**
   * The cache is held weakly here. If it has been collected, group() makes and registers a new
   * one.
   */
  private static final Map<World, WeakReference<Cache>> CACHES = new WeakHashMap<>();
  /**
   * Counts Group constructions, which means cache misses.
   */
  public static int builds;

  /**
   * Returns null unless the join geometry is installed and the block is exactly
   * BlockAnimatedScreenSelector, not a subclass. This method and unload share one lock on CACHES.
   */
  public static synchronized Group group(TileEntityAnimatedScreenSelector screen) {
    World world = screen.func_145831_w();
    if (!DisplayJoinGeometry.installed(screen)
        || screen.func_145838_q().getClass() != BlockAnimatedScreenSelector.class) {
      return null;
    }
    WeakReference<Cache> ref = CACHES.get(world);
    Cache cache = ref == null ? null : ref.get();
    if (cache == null) {
      cache = new Cache();
      CACHES.put(world, new WeakReference<>(cache));
      world.func_72954_a(cache);
    }
    int revision = world instanceof VehicleWorld ? ((VehicleWorld) world).tileRevision : -1;
    if (cache.revision != revision) {
      cache.groups.clear();
      cache.revision = revision;
    }
    Group existing = cache.groups.get(screen.func_174877_v());
    if (existing != null) return existing;
    builds++;
    Group group = new Group(DisplayEditGroups.members(screen));
    // This caps the map near 16384 entries. For example, 16380 cached plus 8 new members clears
    // everything first.
    if (cache.groups.size() + group.members.size() > 16384) cache.groups.clear();
    for (TileEntityAnimatedScreenSelector member : group.members) {
      cache.groups.put(member.func_174877_v(), group);
    }
    return group;
  }

  public static boolean canEdit(EntityPlayer player, TileEntityAnimatedScreenSelector screen) {
    World world = screen.func_145831_w();
    BlockPos position = screen.func_174877_v();
    // The screen must be in the player's world, pass the world's position check and not be locked
    // by ArmTransactions. Two player and world permission calls follow, and && stops at the first
    // false.
    return world == player.field_70170_p
        && world.func_175667_e(position)
        && !ArmTransactions.locked(world, position)
        && player.func_175151_a(position, EnumFacing.UP, player.func_184614_ca())
        && world.func_175660_a(player, position);
  }

  @SubscribeEvent
  public static synchronized void unload(WorldEvent.Unload event) {
    // The listener is unregistered only if the weakly held cache still exists.
    WeakReference<Cache> ref = CACHES.remove(event.getWorld());
    Cache cache = ref == null ? null : ref.get();
    if (cache != null) event.getWorld().func_72848_b(cache);
  }

  private ScreenChipGroups() {}
}
