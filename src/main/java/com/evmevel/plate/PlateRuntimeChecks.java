/*
 * Runs server-side self-checks of the programmable pressure plate against vanilla plates, and
 * throws IllegalStateException on the first expectation that fails. run places the plate on a
 * support block and compares its shapes and power with the vanilla plate. It then presses and
 * releases the plate with an item entity and checks channel output in every mode, the NBT
 * round-trip, the dialog permission and the packet length. Afterwards it clears both blocks and
 * calls sensitivityMatrix and then carried, which reuse the same origin. Each stage prints its
 * PASS line only after all of its checks hold.
 */
package com.evmevel.plate;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStructure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockPressurePlate;
import net.minecraft.block.BlockPressurePlateWeighted;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Headless physical/channel-source proof for pressure plates. */
public final class PlateRuntimeChecks {
  /**
   * Every check in this class fails through here, and the message is prefixed so the failure names
   * the feature under test.
   */
  private static void require(boolean value, String message) {
    if (!value) throw new IllegalStateException("Pressure plate: " + message);
  }

  /**
   * The block at origin and the one below it are overwritten, then cleared in the finally block
   * even on failure. Because of this, the two later stages find empty positions when they place
   * blocks at the same spot.
   */
  public static void run(WorldServer world, EntityPlayerMP author, BlockPos origin) {
    // The cast assumes this registry name resolves to a PlateBlock; any other block type throws
    // ClassCastException before any check runs.
    PlateBlock plate = (PlateBlock) Block.func_149684_b("evmevel:programmable_pressure_plate");
    EntityItem active = null;
    try {
      // The support below is filled before the plate goes in, and the finally block removes both.
      world.func_180501_a(origin.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
      world.func_180501_a(origin, plate.func_176223_P(), 3);
      // PlateTile.onLoad defers its first sample through DeferredTileLoad, so flushing here makes
      // that work run before the tile is read and configured.
      DeferredTileLoad.flush(world);
      PlateTile tile = (PlateTile) world.func_175625_s(origin);
      require(tile != null, "registered live tile");
      // Two channels are used so the checks cover a bank; both must later read 15 together.
      ChannelList pressed = ChannelList.parse("65421,65422");
      // Mode 1 emits while pressed; the checks below show mode 2 emits while released and mode 0
      // emits nothing.
      tile.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, pressed);
      RedstoneFixtureTransmitters.equip(tile, pressed);

      // Both states are tested, with POWER 15 paired with the vanilla powered flag true and POWER
      // 0 with false. Each pair must match vanilla in bounds, weak power and support on every
      // side, and must have no collision cube.
      for (boolean powered : new boolean[]{false, true}) {
        IBlockState actual = plate.func_176223_P().func_177226_a(PlateBlock.POWER,
          powered ? 15 : 0);
        IBlockState oracle = Blocks.field_150452_aw.func_176223_P()
          .func_177226_a(BlockPressurePlate.field_176580_a, powered);
        require(plate.func_185496_a(actual, world, origin).equals(
          Blocks.field_150452_aw.func_185496_a(oracle, world, origin)),
          "exact vanilla travel and footprint " + powered);
        require(plate.func_180646_a(actual, world, origin) == null,
          "no solid collision cube");
        for (EnumFacing side : EnumFacing.values()) {
          require(plate.func_180656_a(actual, world, origin, side)
              == Blocks.field_150452_aw.func_180656_a(oracle, world, origin, side),
            "vanilla weak power");
          require(plate.func_176211_b(actual, world, origin, side)
              == Blocks.field_150452_aw.func_176211_b(oracle, world, origin, side),
            "vanilla support conduction");
        }
      }

      // The item sits at the block centre, 0.05 above the base, so it lies inside the plate
      // footprint.
      active = new EntityItem(world, origin.func_177958_n() + 0.5, origin.func_177956_o() + 0.05,
        origin.func_177952_p() + 0.5, new ItemStack(Items.field_151042_j));
      world.func_72838_d(active);
      // The plate's entity hook is called directly with the spawned item, so the press happens at
      // once instead of waiting for world ticks.
      plate.func_180634_a(world, origin, world.func_180495_p(origin), active);
      require(world.func_180495_p(origin).func_177229_b(PlateBlock.POWER).intValue() > 0,
        "dropped item presses native plate");
      require(RedstoneChannels.level(world, 65421) == 15
          && RedstoneChannels.level(world, 65422) == 15,
        "pressed channel bank emits fifteen");
      // A timed source must not latch; PlateTile.isChannelLatch always returns false.
      require(!tile.isChannelLatch(), "pressure is an independent timed source");

      // The reloaded tile has no world, so only the stored fields are compared and no sampling
      // takes place.
      NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
      PlateTile reloaded = new PlateTile();
      reloaded.func_145839_a(saved);
      require(reloaded.texture() == ScreenHousingTextures.DEFAULT_TRAPDOOR
          && reloaded.getRedstoneChannels().equals(pressed) && reloaded.mode() == 1,
        "saved artwork/channel/mode roundtrip");

      // The item is moved four blocks along x, off the plate. Calling the plate's scheduled-update
      // hook with the world's random makes it re-measure and release right away.
      active.func_70107_b(origin.func_177958_n() + 4, origin.func_177956_o() + 0.05, origin.func_177952_p() + 0.5);
      plate.func_180650_b(world, origin, world.func_180495_p(origin), world.field_73012_v);
      require(world.func_180495_p(origin).func_177229_b(PlateBlock.POWER).intValue() == 0
          && RedstoneChannels.level(world, 65421) == 0,
        "native release clears channel bank");
      // Once the plate is released, mode 2 inverts the output so the channel reads 15, and mode 0
      // then forces it to 0.
      tile.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 2, pressed);
      require(RedstoneChannels.level(world, 65421) == 15, "released channel mode inverted");
      tile.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 0, pressed);
      require(RedstoneChannels.level(world, 65421) == 0, "disabled channels clear output");
      // The release interval must equal the vanilla plate's interval.
      require(plate.func_149738_a(world) == Blocks.field_150452_aw.func_149738_a(world),
        "native release interval");
      // The container's use check must give the same answer as ConfigurationAccess.canEditDialog
      // for this player and position.
      require(new PlateContainer(tile).func_75145_c(author)
          == ConfigurationAccess.canEditDialog(author, world, origin), "dialog permission and reach gate");

      // The message is written and then read back. The buffer must have no readable bytes left
      // afterwards, which shows the reader consumes exactly what the writer produced.
      ByteBuf packet = Unpooled.buffer();
      new PlateMessage(8, ScreenHousingTextures.DEFAULT_TRAPDOOR, 2, 2, pressed.toString())
        .toBytes(packet);
      new PlateMessage().fromBytes(packet);
      require(!packet.isReadable(), "bounded settings packet roundtrip");
      packet.release();
    } finally {
      // The cleanup runs even after a failed require, so the item is killed and both blocks are
      // removed.
      if (active != null) active.func_70106_y();
      world.func_175698_g(origin);
      world.func_175698_g(origin.func_177977_b());
    }
    sensitivityMatrix(world, origin);
    carried(world, origin);
    System.out.println("[evmevel][reprolab] pressure-plate PASS"
      + " vanilla bounds/timing/entity press/release physical analog channelbank modes saved trapdoor material authorization packet");
  }

  /** Checks that the ground-vehicle parent pose drives its carried plates. */
  private static void carried(WorldServer world, BlockPos origin) {
    // The vehicle holds a pilot seat at its origin cell and the plate at the display cell one
    // block along x.
    PlateBlock plate = (PlateBlock) Block.func_149684_b("evmevel:programmable_pressure_plate");
    BlockPos display = new BlockPos(1, 0, 0);
    int cases = 0;
    // Three sensitivities, two hover flags and five yaws give 30 cases, and cases counts only the
    // runs that finished.
    for (int sensitivity = 0; sensitivity < 3; sensitivity++) {
      for (boolean hover : new boolean[]{false, true}) {
        for (float yaw : new float[]{0f, 37f, 90f, 180f, 270f}) {
          PlateTile source = new PlateTile();
          source.func_174878_a(display);
          source.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, sensitivity,
            ChannelList.of(65431));
          RedstoneFixtureTransmitters.equip(source, ChannelList.of(65431));
          // A single dropped item is expected to give 15 with Wood (sensitivity 0) and 1 with the
          // weighted Gold or Iron sensitivities.
          int expected = sensitivity == 0 ? 15 : 1;
          // The plate cell carries the saved NBT of the configured source tile, so the vehicle
          // builds its own tile from that snapshot.
          VehicleStructure captured = new VehicleStructure(Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null),
            new VehicleStructure.Cell(display, plate.func_176223_P(),
              source.func_189515_b(new NBTTagCompound()))), BlockPos.field_177992_a, EnumFacing.NORTH, 3);
          EntityGroundVehicle vehicle = new EntityGroundVehicle(world);
          EntityItem dropped = null;
          try {
            vehicle.install(captured);
            // Hover is set on both the vehicle and its view so the two agree when the pose is
            // computed.
            vehicle.hover = hover;
            vehicle.view.hover = hover;
            vehicle.field_70177_z = yaw;
            vehicle.func_70107_b(origin.func_177958_n(), origin.func_177956_o() + 2, origin.func_177952_p());
            vehicle.signals.open();
            VehiclePose pose = new VehiclePose(vehicle.field_70165_t, vehicle.field_70163_u,
              vehicle.field_70161_v, yaw);
            // The local point (1.5, 0.02, 0.5) is the centre of the display cell, just above its
            // base. Mapping it through the pose puts the item on the carried plate whatever the
            // yaw.
            Vec3d placement = pose.world(new Vec3d(1.5, 0.02, 0.5), 1.0, 0.5);
            dropped = new EntityItem(world, placement.field_72450_a, placement.field_72448_b,
              placement.field_72449_c, new ItemStack(Items.field_151042_j));
            require(world.func_72838_d(dropped), "carried entity fixture spawn");
            // A single signals tick must measure the item, press the plate in the view and publish
            // the level to channel 65431.
            vehicle.signals.tick();
            require(vehicle.view.func_180495_p(display).func_177229_b(PlateBlock.POWER).intValue() == expected
                && RedstoneChannels.level(world, 65431) == expected,
              "carried actual pose presses bank taxi/hover=" + hover + " yaw=" + yaw);
            // persist writes the live tile state back into the structure. A fresh tile loaded from
            // it must then report the pressed output and the sensitivity.
            vehicle.signals.persist();
            PlateTile persisted = new PlateTile();
            persisted.func_145839_a(vehicle.structure.at(display).tileData());
            require(persisted.getOutputLevel() == expected
                && persisted.sensitivity() == sensitivity,
              "carried press persists into immutable tile snapshot");
            // Moving the item eight blocks along both x and z takes it off the plate.
            dropped.func_70107_b(placement.field_72450_a + 8.0, placement.field_72448_b,
              placement.field_72449_c + 8.0);
            long now = world.func_82737_E();
            // Wood holds for 20 ticks and the weighted sensitivities for 10. One tick before that
            // delay the plate must still be pressed, and at the delay it must release.
            PlateVehicles.tick(vehicle, now + (sensitivity == 0 ? 19 : 9));
            require(vehicle.view.func_180495_p(display).func_177229_b(PlateBlock.POWER).intValue() == expected,
              "carried native release delay");
            PlateVehicles.tick(vehicle, now + (sensitivity == 0 ? 20 : 10));
            require(vehicle.view.func_180495_p(display).func_177229_b(PlateBlock.POWER).intValue() == 0
                && RedstoneChannels.level(world, 65431) == 0,
              "carried release clears physical state and channel");
            ((PlateTile) vehicle.view.func_175625_s(display)).configure(
              ScreenHousingTextures.DEFAULT_TRAPDOOR, 2, ChannelList.of(65431));
            // After the switch to mode 2, the released plate must publish 15 through the vehicle
            // on the next signals tick.
            vehicle.signals.tick();
            require(RedstoneChannels.level(world, 65431) == 15,
              "carried released-mode source published through parent bridge");
            cases++;
          } finally {
            if (dropped != null) dropped.func_70106_y();
            // Closing the signals is followed by the check after the finally block, which requires
            // the channel to return to 0 once the vehicle is gone.
            vehicle.signals.close();
            vehicle.func_70106_y();
          }
          require(RedstoneChannels.level(world, 65431) == 0,
            "carried plate bridge unregisters on removal");
        }
      }
    }
    System.out.println("[evmevel][reprolab] pressure-plate-carried PASS cases=" + cases
      + " taxi/hover arbitrary yaw parent entities physical state bank levels saved snapshots removal");
  }

  /**
   * The vanilla wooden plate is subclassed only to call its inherited measurement. It is never
   * placed, so it measures the entities at origin while the programmable plate occupies that
   * position.
   */
  private static final class NativeWood extends BlockPressurePlate {
    NativeWood() {
      super(Material.field_151575_d, BlockPressurePlate.Sensitivity.EVERYTHING);
    }

    int measured(WorldServer world, BlockPos position) {
      return super.func_180669_e(world, position);
    }
  }

  /**
   * A vanilla weighted plate with a chosen maximum; this file uses 15 for the Gold oracle and 150
   * for the Iron oracle.
   */
  private static final class NativeWeighted extends BlockPressurePlateWeighted {
    NativeWeighted(int maximum) {
      super(Material.field_151573_f, maximum);
    }

    int measured(WorldServer world, BlockPos position) {
      return super.func_180669_e(world, position);
    }
  }

  /** Compares the real physical plates against unmodified vanilla count functions. */
  private static void sensitivityMatrix(WorldServer world, BlockPos origin) {
    PlateBlock plate = (PlateBlock) Block.func_149684_b("evmevel:programmable_pressure_plate");
    NativeWood wood = new NativeWood();
    NativeWeighted gold = new NativeWeighted(15);
    NativeWeighted iron = new NativeWeighted(150);
    List<EntityItem> active = new ArrayList<>();
    int cases = 0;
    // The plate and its support are placed the same way as in run, and the tile is taken once and
    // reused for every case.
    world.func_180501_a(origin.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
    world.func_180501_a(origin, plate.func_176223_P(), 2);
    DeferredTileLoad.flush(world);
    PlateTile controller = (PlateTile) world.func_175625_s(origin);
    try {
      for (int sensitivity = 0; sensitivity < 3; sensitivity++) {
        // The counts cover an empty plate, 15 and 16 around the Gold maximum, and 149, 150 and 151
        // around the Iron maximum.
        for (int count : new int[]{0, 1, 2, 10, 15, 16, 149, 150, 151}) {
          // Items from the previous count are moved eight blocks away before being killed, so they
          // are off the plate before the next count is measured.
          for (EntityItem item : active) {
            item.func_70107_b(origin.func_177958_n() + 8, origin.func_177956_o(), origin.func_177952_p() + 8);
            item.func_70106_y();
          }
          active.clear();
          for (int i = 0; i < count; i++) {
            // Each item holds a stack of 64. Matching the oracle shows that only the number of
            // entities matters, not the stack size.
            EntityItem item = new EntityItem(world, origin.func_177958_n() + 0.5, origin.func_177956_o() + 0.02,
              origin.func_177952_p() + 0.5, new ItemStack(Items.field_151042_j, 64));
            require(world.func_72838_d(item), "weighted entity fixture");
            active.add(item);
          }
          controller.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, sensitivity,
            ChannelList.of(65423));
          // configure already resamples the plate; this explicit resample also picks up the
          // entities just spawned.
          plate.resample(world, origin);
          int oracle = sensitivity == 0 ? wood.measured(world, origin)
            : sensitivity == 1 ? gold.measured(world, origin) : iron.measured(world, origin);
          int actual = world.func_180495_p(origin).func_177229_b(PlateBlock.POWER).intValue();
          // The block POWER, the tile output and the channel level must all equal the oracle for
          // the chosen sensitivity.
          require(actual == oracle && controller.getOutputLevel() == oracle
              && RedstoneChannels.level(world, 65423) == oracle,
            "actual vanilla Wood/Gold/Iron count=" + count + " sensitivity=" + sensitivity
              + " expected=" + oracle + " actual=" + actual);
          // The vanilla wooden plate stores a boolean powered flag, while the weighted plates
          // store the integer power itself, so the comparison state is built differently for each.
          Block nativeBlock = sensitivity == 0 ? Blocks.field_150452_aw
            : sensitivity == 1 ? Blocks.field_150445_bS
            : Blocks.field_150443_bT;
          IBlockState actualState = world.func_180495_p(origin);
          IBlockState nativeState = sensitivity == 0 ? nativeBlock.func_176223_P()
            .func_177226_a(BlockPressurePlate.field_176580_a, Boolean.valueOf(actual > 0))
            : nativeBlock.func_176223_P()
            .func_177226_a(BlockPressurePlateWeighted.field_176579_a, Integer.valueOf(actual));
          for (EnumFacing side : EnumFacing.values()) {
            require(plate.func_180656_a(actualState, world, origin, side)
                == nativeBlock.func_180656_a(nativeState, world, origin, side),
              "native weighted physical weak power");
            require(plate.func_176211_b(actualState, world, origin, side)
                == nativeBlock.func_176211_b(nativeState, world, origin, side),
              "native weighted strong power");
          }
          // The release delay reported for this sensitivity must equal the vanilla plate's
          // interval.
          require(plate.releaseTicks(world, origin) == nativeBlock.func_149738_a(world),
            "native sensitivity release timing");
          PlateTile loaded = new PlateTile();
          loaded.func_145839_a(controller.func_189515_b(new NBTTagCompound()));
          require(loaded.sensitivity() == sensitivity
              && loaded.getOutputLevel() == actual,
            "saved analog source level");
          cases++;
        }
      }
      for (EntityItem item : active) {
        item.func_70107_b(origin.func_177958_n() + 8, origin.func_177956_o(), origin.func_177952_p() + 8);
        item.func_70106_y();
      }
      active.clear();
      // PlateTile.measure skips entities whose overridden method returns true, but only for Wood.
      // With one such item present, Wood must give 0 and both weighted plates must give 1.
      EntityItem triggerExempt = new EntityItem(world, origin.func_177958_n() + 0.5,
        origin.func_177956_o() + 0.02, origin.func_177952_p() + 0.5, new ItemStack(Items.field_151042_j)) {
        @Override public boolean func_145773_az() { return true; }
      };
      world.func_72838_d(triggerExempt);
      active.add(triggerExempt);
      // No explicit resample is made here; each configure call resamples the block itself before
      // the output is compared.
      for (int sensitivity = 0; sensitivity < 3; sensitivity++) {
        controller.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, sensitivity,
          ChannelList.of(65423));
        int oracle = sensitivity == 0 ? wood.measured(world, origin)
          : sensitivity == 1 ? gold.measured(world, origin) : iron.measured(world, origin);
        require(controller.getOutputLevel() == oracle
            && oracle == (sensitivity == 0 ? 0 : 1),
          "wood filters trigger-exempt entity; weighted native plates count it");
      }
    } finally {
      // Cleanup runs even after a failed check, so every remaining item is moved away and killed
      // and both blocks are removed.
      for (EntityItem item : active) {
        item.func_70107_b(origin.func_177958_n() + 8, origin.func_177956_o(), origin.func_177952_p() + 8);
        item.func_70106_y();
      }
      world.func_175698_g(origin);
      world.func_175698_g(origin.func_177977_b());
    }
    System.out.println("[evmevel][reprolab] pressure-plate-sensitivity PASS vanilla-comparisons="
      + cases + " 0/1/2/10/15/16/149/150/151 entities stack-count-independent exactfloatceil filteredwood weightedexempt timing analogNBT");
  }

  private PlateRuntimeChecks() {}
}
