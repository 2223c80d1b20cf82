/*
 * Runs a staged live check, ticked from the client, that an open segmented door collides outside
 * the cells it was placed in. The first tick sets up the client player and then runs work on the
 * integrated server thread: it places a four-block fixture door and puts the server player in
 * creative flight at a fixed spot. Later ticks wait until the client sees that state, then run the
 * checks on both sides. On the server and then the client world, the checks test stationary
 * queries and an entity moving into the panel. A server-side matrix then covers facings, open
 * directions, treads, depths, opennesses and heights.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.physics.RigidTransform;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorCollisions;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.segmented.SegmentedHitGeometry;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

final class SegmentedCollisionLiveChecks {
  /**
   * Top cell of the fixture door; the fixture fills this block and the three below it, and the
   * probes are placed relative to it.
   */
  private static final BlockPos root = new BlockPos(1071, 96, 1071);
  /**
   * Zero until the first tick has queued the server setup, then one; it is also printed in every
   * failure.
   */
  private static int stage;
  /**
   * Counts calls to tick so that a setup which never settles fails instead of waiting forever.
   */
  private static int ticks;

  private SegmentedCollisionLiveChecks() {}

  /**
   * Every failed check throws an AssertionError that carries the current stage, so the caller sees
   * exactly which expectation broke.
   */
  private static void need(boolean ok, String message) {
    if (!ok) {
      throw new AssertionError("Segmented collision stage=" + stage + ": " + message);
    }
  }

  /**
   * Builds a 4-tall, 1-wide north-facing door, already formed and configured. Each tile starts
   * fully open (from 1.0) with an open target, so the checks can see an open pose at once.
   */
  private static void fixture(World world) {
    Block block = Block.func_149684_b("evmevel:segmented_door");
    for (int row = 0; row < 4; row++) {
      BlockPos position = root.func_177979_c(row);
      world.func_180501_a(position,
          block.func_176223_P()
              .func_177226_a(SegmentedDoorBlock.FACING, EnumFacing.NORTH),
          3);
      SegmentedDoorTile tile = SegmentedDoorTile.at(world, position);
      tile.topOffset = row;
      tile.height = 4;
      tile.column = 0;
      tile.columns = 1;
      tile.formed = true;
      tile.configured = true;
      tile.settings = SegmentedDoorSettings.DEFAULT;
      tile.from = 1.0;
      tile.targetOpen = true;
      tile.started = world.func_82737_E();
      tile.duration = 960;
      // Writes the tile's fields to NBT and reads them back, so the values set by hand go through
      // the tile's own load path.
      tile.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
      // Sends a block update with the same old and new state, so clients pick up the edited tile.
      world.func_184138_a(position, world.func_180495_p(position),
          world.func_180495_p(position), 3);
    }
  }

  /**
   * Needs the tile at root to be ready with pose 1.0, then checks three things in this world:
   * collision beyond the door's cells, no geometry rebuilds across repeated queries, and that an
   * entity cannot rise through the panel.
   */
  private static void movement(World world) {
    SegmentedDoorTile tile = SegmentedDoorTile.at(world, root);
    need(tile != null && tile.ready() && tile.pose(0.0) == 1.0,
        "observed open owner");
    // top is the upper face of the top cell, and the probe sits four blocks along +z from the door
    // column. A 0.6 by 0.4 by 0.4 box there only collides if the open panel reaches that far.
    double top = root.func_177956_o() + 1;
    double z = root.func_177952_p() + 4;
    AxisAlignedBB bounds = new AxisAlignedBB(root.func_177958_n() + 0.2,
        top - 0.2, z - 0.2, root.func_177958_n() + 0.8,
        top + 0.2, z + 0.2);
    need(!world.func_184144_a(null, bounds).isEmpty(),
        "open panel has no collision outside its original cells");
    // The build counter and the thread's allocated bytes are read before 200 identical queries.
    // The rebuild count must not change, while the allocation total is only printed.
    long builds = SegmentedDoorCollisions.builds();
    ThreadMXBean allocationMeter =
        (ThreadMXBean) ManagementFactory.getThreadMXBean();
    allocationMeter.setThreadAllocatedMemoryEnabled(true);
    long threadId = Thread.currentThread().getId();
    long allocatedBefore =
        allocationMeter.getThreadAllocatedBytes(threadId);
    for (int sample = 0; sample < 200; sample++) {
      need(!world.func_184144_a(null, bounds).isEmpty(),
          "warm collision vanished");
    }
    long allocatedWarm =
        allocationMeter.getThreadAllocatedBytes(threadId) - allocatedBefore;
    need(SegmentedDoorCollisions.builds() == builds,
        "stationary collisions rebuilt prepared geometry");
    System.out.println("[evmevel][reprolab] segmented-collision "
        + "warm PASS side=" + (world.field_72995_K ? "client" : "server")
        + " queries=200 geometryRebuilds=0 "
        + "allocatedBytes=" + allocatedWarm);
    // With root y = 96, top is 97. The stand starts with its feet at 94 and tries to rise 5 to 99,
    // but its box top must stop at or below 96.9375, which is one sixteenth under the top face,
    // plus a small tolerance.
    EntityArmorStand mob = new EntityArmorStand(world);
    mob.func_70107_b(root.func_177958_n() + 0.5, top - 3.0, z);
    mob.func_70091_d(MoverType.SELF, 0.0, 5.0, 0.0);
    need(mob.func_174813_aQ().field_72337_e <= top - 0.0625 + 1.0e-5,
        "entity passed through open panel y=" + mob.field_70163_u);
    mob.func_70106_y();
  }

  /**
   * For each height, this clears the fixture rows, builds a fresh door and then runs every
   * settings combination through a probe query and a blocked-entity move. It then removes the door
   * and checks that the last probe no longer collides.
   */
  private static void matrix(World world) {
    int cases = 0;
    AxisAlignedBB finalQuery = null;
    Block block = Block.func_149684_b("evmevel:segmented_door");
    for (int height : new int[] {1, 4, 32}) {
      // The 32-tall door is built 64 blocks above root, so its rows (root y+64 down to y+33) never
      // overlap the four fixture rows that are cleared at the start of each height.
      BlockPos base = height == 32 ? root.func_177981_b(64) : root;
      for (int row = 0; row < 4; row++) {
        world.func_175698_g(root.func_177979_c(row));
      }
      for (int row = 0; row < height; row++) {
        BlockPos position = base.func_177979_c(row);
        world.func_180501_a(position, block.func_176223_P(), 2);
        SegmentedDoorTile tile = SegmentedDoorTile.at(world, position);
        tile.topOffset = row;
        tile.height = height;
        tile.columns = 1;
        tile.column = 0;
        tile.formed = true;
        tile.configured = true;
        tile.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
      }
      // Each horizontal facing is applied with flag 0 to the blocks that are already placed; the
      // tile fields set above are not rebuilt here.
      for (EnumFacing facing : EnumFacing.field_176754_o) {
        for (int row = 0; row < height; row++) {
          world.func_180501_a(base.func_177979_c(row), block.func_176223_P()
              .func_177226_a(SegmentedDoorBlock.FACING, facing), 0);
        }
        for (int direction = 0; direction < 4; direction++) {
          for (boolean perpendicular : new boolean[] {false, true}) {
            for (int tread : new int[] {1, 2, 4, 8, 16}) {
              for (int depth = 0; depth < 3; depth++) {
                for (double openness : new double[] {0.25, 0.5, 1.0}) {
                  SegmentedDoorSettings settings = new SegmentedDoorSettings(
                      direction, perpendicular, 1, 0, false, 0, false,
                      SegmentedDoorSettings.DEFAULT.glass, depth, tread);
                  for (int row = 0; row < height; row++) {
                    SegmentedDoorTile tile =
                        SegmentedDoorTile.at(world,
                            base.func_177979_c(row));
                    tile.settings = settings;
                    tile.from = openness;
                    tile.targetOpen = true;
                    tile.started = world.func_82737_E();
                    // A duration of one million ticks keeps the pose close to the from openness
                    // during the checks, which matches the openness given to the hit transform
                    // below.
                    tile.duration = 1_000_000;
                  }
                  // The TreeSet removes the duplicate row when height is 1, so that door checks
                  // row 0 only once; the other heights check the top and bottom rows.
                  for (Integer rowObject :
                      new TreeSet<>(Arrays.asList(0, height - 1))) {
                    int row = rowObject;
                    // Straight doors with a tread below 16 split into 16 / tread segments, for
                    // example tread 4 gives 4 segments. The middle one, index 2, is probed, and
                    // foot = 2.5 / 4 = 0.625. Any other case has one segment, and foot is 0.5.
                    int segments = tread < 16 && !perpendicular
                        ? 16 / tread : 1;
                    int moving = segments / 2;
                    // Converts the facing's horizontal angle into quarter turns: north 180 gives
                    // 0, south 0 gives 2, west 90 gives 1, and east 270 gives -1, which & 3 turns
                    // into 3.
                    int quarterTurns = (int) (180.0F - facing.func_185119_l())
                        / 90 & 3;
                    RigidTransform transform = segments == 1
                        ? SegmentedHitGeometry.transform(base.func_177958_n(),
                            base.func_177956_o(),
                            base.func_177952_p(), quarterTurns, row, height,
                            0, 1, openness, direction, perpendicular,
                            settings.depthOffset())
                        : SegmentedHitGeometry.treadTransform(
                            base.func_177958_n(), base.func_177956_o(),
                            base.func_177952_p(), quarterTurns, row, height,
                            0, 1, openness, direction, tread,
                            settings.depthOffset(), moving);
                    double foot = (moving + 0.5) / segments;
                    double[] point = transform.point(
                        direction < 2 ? 0.5 : foot,
                        direction < 2 ? foot - 0.5 : 0.0, 0.0);
                    double probe = 0.05;
                    AxisAlignedBB query = new AxisAlignedBB(
                        point[0] - probe, point[1] - probe, point[2] - probe,
                        point[0] + probe, point[1] + probe, point[2] + probe);
                    finalQuery = query;
                    need(!world.func_184144_a(null, query).isEmpty(),
                        "missing moved body height=" + height + " row=" + row
                            + " direction=" + direction + " straight="
                            + perpendicular + " tread=" + tread);
                    EntityArmorStand mob = new EntityArmorStand(world);
                    // Picks the world axis whose entry among r[2], r[5] and r[8] is largest in
                    // magnitude. This is the axis along which the panel's third local axis mostly
                    // points, and the entity moves along it.
                    int axis = Math.abs(transform.r[5])
                        > Math.abs(transform.r[2]) ? 1 : 0;
                    if (Math.abs(transform.r[8])
                        > Math.abs(transform.r[axis * 3 + 2])) {
                      axis = 2;
                    }
                    double[] entity = {point[0],
                        point[1] - mob.field_70131_O / 2.0, point[2]};
                    double[] delta = {0.0, 0.0, 0.0};
                    // The stand starts 3 blocks back on that axis and tries to move 6 blocks. If
                    // it ends at or beyond start + 5.9, it went through the moved surface.
                    entity[axis] -= 3.0;
                    delta[axis] = 6.0;
                    mob.func_70107_b(entity[0], entity[1], entity[2]);
                    mob.func_70091_d(MoverType.SELF, delta[0], delta[1],
                        delta[2]);
                    double observed = axis == 0 ? mob.field_70165_t
                        : axis == 1 ? mob.field_70163_u : mob.field_70161_v;
                    need(observed < entity[axis] + 5.9,
                        "entity crossed moved surface height=" + height
                            + " row=" + row + " direction=" + direction
                            + " tread=" + tread);
                    mob.func_70106_y();
                    cases++;
                  }
                }
              }
            }
          }
        }
      }
      for (int row = 0; row < height; row++) {
        world.func_175698_g(base.func_177979_c(row));
      }
      // The last probe box hit the door while it stood, so once every row is removed the same box
      // must return no collision boxes.
      need(finalQuery != null
              && world.func_184144_a(null, finalQuery).isEmpty(),
          "removed door retained ghost collision");
    }
    // When the run reaches here, cases is 7200. Each row gets 4 facings × 4 directions × 2 × 5
    // treads × 3 depths × 3 opennesses = 1440 cases, and there are 1 + 2 + 2 rows across the three
    // heights.
    System.out.println("[evmevel][reprolab] segmented-collision matrix PASS "
        + "cases=" + cases + " all facings directions Straight/Perpendicular "
        + "five treads three depths heights1/4/32 real entity moves");
  }

  /**
   * Returns true only after every check has passed. Any failure or the timeout throws instead, and
   * every other call returns false so the caller ticks again.
   */
  static boolean tick(Minecraft mc, File out) throws Exception {
    // Pre-increment means the 600th call fails; the message reports the client state that the
    // waiting condition depends on.
    need(++ticks < 600, "timeout observing client owner mode="
        + mc.field_71442_b.func_178889_l() + " flying="
        + mc.field_71439_g.field_71075_bZ.field_75100_b + " slot="
        + mc.field_71439_g.field_71071_by.field_70461_c + " held="
        + mc.field_71439_g.func_184614_ca() + " pos="
        + mc.field_71439_g.func_180425_c());
    mc.field_71474_y.field_82881_y = false;
    if (stage == 0) {
      mc.field_71439_g.func_71053_j();
      mc.field_71442_b.func_78746_a(GameType.CREATIVE);
      // The setup is queued on the integrated server thread, and get() blocks until it finishes.
      // This way the fixture and the server player exist before stage 1 starts polling.
      mc.func_71401_C().func_152344_a(() -> {
        World world = mc.func_71401_C().func_71218_a(0);
        fixture(world);
        EntityPlayerMP server = mc.func_71401_C().func_184103_al()
            .func_181057_v().get(0);
        server.func_71033_a(GameType.CREATIVE);
        server.field_71075_bZ.field_75100_b = true;
        server.func_71016_p();
        server.field_71071_by.field_70461_c = 0;
        server.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        server.field_71069_bz.func_75142_b();
        server.field_71135_a.func_147364_a(root.func_177958_n() + 0.5,
            root.func_177956_o() + 2, root.func_177952_p() + 7, 180.0F, 15.0F);
      }).get();
      stage = 1;
      return false;
    }
    SegmentedDoorTile tile = SegmentedDoorTile.at(mc.field_71441_e, root);
    // Waits until the client sees all of the server-side setup: flying, slot 0 with an empty hand,
    // the fixture tile fully open, and a squared distance of at most 0.1 from the teleport target.
    if (mc.field_71439_g.field_71075_bZ.field_75100_b
        && mc.field_71439_g.field_71071_by.field_70461_c == 0
        && mc.field_71439_g.func_184614_ca().func_190926_b()
        && tile != null && tile.ready() && tile.pose(0.0) == 1.0
        && !(mc.field_71439_g.func_70092_e(root.func_177958_n() + 0.5,
            root.func_177956_o() + 2, root.func_177952_p() + 7) > 0.1)) {
      // The movement checks run first in the server world on its thread, then in the client world
      // on this thread, and the matrix runs on the server last.
      mc.func_71401_C().func_152344_a(() ->
          movement(mc.func_71401_C().func_71218_a(0))).get();
      movement(mc.field_71441_e);
      mc.func_71401_C().func_152344_a(() ->
          matrix(mc.func_71401_C().func_71218_a(0))).get();
      System.out.println("[evmevel][reprolab] segmented-collision PASS actual "
          + "server/client World collision and entity movement beyond original cells");
      System.out.println("[evmevel][reprolab] utility26-focused PASS "
          + "segmented-collision-only");
      return true;
    }
    return false;
  }
}
