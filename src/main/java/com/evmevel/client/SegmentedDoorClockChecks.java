/*
 * Checks how a three-column, four-row segmented door's sampled openness moves over time, using
 * tiles placed in a vehicle display world rather than the level itself. The columns share one open
 * stroke even though their sequences differ. Late, repeated or out-of-order motion updates must
 * not move a column off that shared timeline. A reversal carries on from the current pose, and a
 * pasted copy keeps its saved IDs while moving separately from its source. Each expected value
 * follows from a 40-tick full stroke, so openness changes by 1/40 per tick.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorGeometry;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class SegmentedDoorClockChecks {
  /**
   * Throws when the two values differ by more than 1e-9, so the checks need exact openness values
   * rather than rough ones.
   */
  private static void equal(double actual, double wanted, String message) {
    if (Math.abs(actual - wanted) > 1.0e-9) {
      throw new IllegalStateException("Segmented clock: " + message + " "
          + actual + " != " + wanted);
    }
  }

  /**
   * Each column gets one tile at its top cell, y = 3, with 10 ticks per section × 4 rows = 40
   * ticks of duration. The tiles are registered in the view so that sampling can find the other
   * columns.
   */
  static void run(Minecraft mc) {
    Block block = Block.func_149684_b("evmevel:segmented_door");
    List<VehicleStructure.Cell> cells = new ArrayList<>();
    for (int column = 0; column < 3; column++) {
      for (int row = 0; row < 4; row++) {
        cells.add(new VehicleStructure.Cell(
            new BlockPos(column, 3 - row, 0),
            block.func_176223_P()
                .func_177226_a(SegmentedDoorBlock.FACING,
                    EnumFacing.NORTH), null));
      }
    }
    VehicleWorld view = new VehicleWorld(mc.field_71441_e,
        VehicleStructure.display(cells));
    SegmentedDoorTile[] tiles = new SegmentedDoorTile[3];
    for (int column = 0; column < 3; column++) {
      tiles[column] = new SegmentedDoorTile();
      tiles[column].func_145834_a(view);
      tiles[column].func_174878_a(new BlockPos(column, 3, 0));
      tiles[column].column = column;
      tiles[column].columns = 3;
      tiles[column].height = 4;
      tiles[column].ticksPerSection = 10;
      tiles[column].duration = 40;
      tiles[column].started = view.func_82737_E();
      view.tiles.put(tiles[column].func_174877_v(), tiles[column]);
    }
    equal(SegmentedDoorVisuals.sample(tiles[0], 0.0), 0.0, "closed baseline");
    UUID open = UUID.randomUUID();
    for (int column = 0; column < 3; column++) {
      tiles[column].targetOpen = true;
      // The columns get sequences 1, 4 and 7 with one shared motion UUID. Under the expected
      // results, the different sequences must still give one phase.
      tiles[column].sequence = 1 + column * 3;
      tiles[column].motionIdentity = open;
    }
    equal(SegmentedDoorVisuals.sample(tiles[0], 0.0), 0.0,
        "opening starts without jump");
    // 10 of the 40 ticks gives 0.25, and the third column at 17 ticks gives 17 / 40 = 0.425.
    equal(SegmentedDoorVisuals.sample(tiles[0], 10.0), 0.25,
        "uniform opening speed");
    equal(SegmentedDoorVisuals.sample(tiles[1], 10.0), 0.25,
        "late second-column packet");
    equal(SegmentedDoorVisuals.sample(tiles[2], 17.0), 0.425,
        "later third-column packet");
    for (int column = 0; column < 3; column++) {
      equal(SegmentedDoorVisuals.sample(tiles[column], 20.0), 0.5,
          "all columns identical phase");
      for (int row = 0; row < 4; row++) {
        double[] actual = new double[6];
        double[] central = new double[6];
        SegmentedDoorGeometry.panel(row, 4, column, 3,
            SegmentedDoorVisuals.sample(tiles[column], 20.0), 0, false,
            actual);
        SegmentedDoorGeometry.panel(row, 4, 0, 3, 0.5, 0, false, central);
        // Component 0 is skipped; every other panel component in each row must match column 0's
        // pose at 0.5.
        for (int component = 1; component < 6; component++) {
          equal(actual[component], central[component],
              "actual row pose across columns");
        }
      }
    }
    // Pushing started far into the past and setting from to 1.0 must not change the sample, which
    // stays 0.5 at tick 20.
    tiles[0].started -= 100_000L;
    tiles[0].from = 1.0;
    equal(SegmentedDoorVisuals.sample(tiles[0], 20.0), 0.5,
        "repeated packet and server-clock correction");
    UUID close = UUID.randomUUID();
    tiles[1].targetOpen = false;
    tiles[1].sequence += 1;
    tiles[1].motionIdentity = close;
    equal(SegmentedDoorVisuals.sample(tiles[1], 20.0), 0.5,
        "reversal continuity");
    tiles[0].targetOpen = false;
    tiles[0].sequence += 1;
    tiles[0].motionIdentity = close;
    // Column 1 reversed at 0.5 at tick 20. Closing at 1/40 per tick gives 0.5 − 3/40 = 0.425 at
    // tick 23 for column 0, even though its reversal arrives later.
    equal(SegmentedDoorVisuals.sample(tiles[0], 23.0), 0.425,
        "late reversal shares timeline");
    tiles[0].targetOpen = true;
    // Going back to the open UUID with a lower sequence must be ignored: the door keeps closing
    // and reaches 0.5 − 5/40 = 0.375 at tick 25.
    tiles[0].sequence -= 1;
    tiles[0].motionIdentity = open;
    equal(SegmentedDoorVisuals.sample(tiles[0], 25.0), 0.375,
        "stale motion cannot restart");
    NBTTagCompound clipboard = tiles[1].func_189515_b(new NBTTagCompound());
    // The copy's saved z is moved 8 blocks south of column 1's tile, while all other saved fields,
    // including both UUIDs, are kept.
    BlockPos origin = tiles[1].func_174877_v().func_177970_e(8);
    clipboard.func_74768_a("z", origin.func_177952_p());
    SegmentedDoorTile pasted = new SegmentedDoorTile();
    pasted.func_145834_a(view);
    pasted.func_145839_a(clipboard);
    requireSameIds(tiles[1], pasted);
    SegmentedDoorVisuals.sample(pasted, 25.0);
    pasted.targetOpen = true;
    pasted.sequence += 1;
    pasted.motionIdentity = UUID.randomUUID();
    SegmentedDoorVisuals.sample(pasted, 25.0);
    equal(SegmentedDoorVisuals.sample(tiles[1], 30.0), 0.25,
        "pasted motion cannot change the source door");
    // The pasted door is reopened at tick 25 with a new sequence and UUID. At tick 65 a full
    // 40-tick stroke has passed, so it must read 1.0, while the source stays at 0.5 − 10/40 = 0.25
    // at tick 30.
    equal(SegmentedDoorVisuals.sample(pasted, 65.0), 1.0,
        "translated copy opens independently");
    System.out.println("[evmevel][reprolab] segmented-clock PASS "
        + "shared stroke different column sequences late/repeated/reordered "
        + "packets reversals exact row poses");
  }

  private static void requireSameIds(SegmentedDoorTile original,
      SegmentedDoorTile pasted) {
    if (!original.identity.equals(pasted.identity)
        || !original.motionIdentity.equals(pasted.motionIdentity)) {
      throw new IllegalStateException(
          "Paste fixture must preserve both saved UUIDs");
    }
  }

  private SegmentedDoorClockChecks() {}
}
