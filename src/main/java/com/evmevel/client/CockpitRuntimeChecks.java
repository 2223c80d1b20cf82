/*
 * Exercises the cockpit blocks in a live server world and throws on the first broken rule. For
 * every design in CockpitData.IDS it checks the creative-tab entry, then places the block facing
 * each horizontal direction near ROOT and checks collision, touch rays, detents, pulses, NBT
 * persistence, the settings dialog and removal. roundTrip then builds a small vehicle around a
 * cockpit, assembles it with a seated passenger, moves it and parks it again. clear and the player
 * position restore run in finally blocks, so a failing check still leaves the test area empty and
 * the player where they started.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleSeats;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/**
 * Static-only check suite; run is the entry point, and every failure goes through require as an
 * IllegalStateException.
 */
final class CockpitRuntimeChecks {
  /**
   * Fixed anchor for every fixture; clear wipes the box from ROOT+(-3,-4,-4) to ROOT+(5,4,4),
   * which is x 357..365, y 99..107, z 116..124, so all placed blocks must stay inside it.
   */
  private static final BlockPos ROOT = new BlockPos(360, 103, 120);

  /**
   * Each require throws, so the PASS line at the end prints only when every check on every design
   * and facing has held.
   */
  static void run(WorldServer world, EntityPlayerMP player) throws Exception {
    // Checks that each design is in the mod's creative tab and that its item is listed when the
    // tab's item list is collected.
    for (String id : CockpitData.IDS) {
      Block block = Block.func_149684_b("evmevel:" + id);
      NonNullList<ItemStack> catalog = NonNullList.func_191196_a();
      block.func_149666_a(EvmeVel.VANDOR_LABS_TAB, catalog);
      require(
          block.func_149708_J() == EvmeVel.VANDOR_LABS_TAB
              && catalog.stream().anyMatch(s -> s.func_77973_b() == Item.func_150898_a(block)),
          "creative cockpit entry " + id);
    }
    // Runs the copy checks before the player is moved or anything is placed at ROOT.
    CockpitCopyRuntimeChecks.run(world, player);
    // Saved so the finally block can put the player back even when a check throws.
    Vec3d before = player.func_174791_d();
    int surfaces = 0;
    try {
      // Places the player three blocks along z from ROOT, close enough for the dialog reach checks
      // further down.
      player.func_70634_a(
          ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 3);
      for (String id : CockpitData.IDS) {
        for (EnumFacing facing : EnumFacing.field_176754_o) {
          // Empties the area first so blocks left by the previous design or facing cannot join
          // this assembly.
          clear(world);
          Block block = Block.func_149684_b("evmevel:" + id);
          world.func_175656_a(
              ROOT,
              block
                  .func_176223_P()
                  .func_177226_a((IProperty) BlockVandorDirectional.FACING, facing));
          // Installs the assembly from the placed anchor block; the tile entity is read back only
          // after this call.
          CockpitAssembly.install(world, ROOT, player);
          TileEntityCockpit tile = (TileEntityCockpit) world.func_175625_s(ROOT);
          // Side texture 14 is set here so the NBT copy can later show it is saved apart from the
          // screen textures.
          tile.setTaxiMode(false);
          tile.setSideTexture(14);
          CockpitMechanismRuntimeChecks.run(world, player, tile);
          // Every reserved cell must lead back to the same anchor tile, and every collision box it
          // reports must lie within the unit cube, allowing 1e-8 of rounding.
          for (BlockPos p : tile.data().cells(ROOT, facing)) {
            require(CockpitAssembly.root(world, p) == tile, "anchor resolution " + id + facing);
            for (AxisAlignedBB b : CockpitAssembly.boxes(world, p)) {
              require(
                  b.field_72340_a >= -1e-8
                      && b.field_72336_d <= 1.00000001
                      && b.field_72338_b >= -1e-8
                      && b.field_72337_e <= 1.00000001
                      && b.field_72339_c >= -1e-8
                      && b.field_72334_f <= 1.00000001,
                  "clipped collision");
            }
          }
          if (id.equals("cockpit")) {
            require(
                tile.display("touch_center_keyboard") != null
                    && tile.control("touch_center_keyboard/2") != null,
                "new center keyboard");
            // A thin probe box in block-local space; no box of the angled console may overlap it.
            AxisAlignedBB footwell = new AxisAlignedBB(0.6, 0.25, -0.2, 0.61, 0.35, -0.19);
            for (AxisAlignedBB b : tile.data().boxes) require(!b.func_72326_a(footwell), "angled console must clear footwell");
          }
          for (CockpitData.Surface surface : tile.data().surfaces) {
            if ("touch".equals(surface.role)) {
              // Touch surfaces must be exactly twice as wide as they are tall, measured by the
              // lengths of the u and v edge vectors.
              require(
                  Math.abs(surface.u.func_72433_c() / surface.v.func_72433_c() - 2.0) < 1e-6,
                  "half-height keyboard aspect " + id + surface.id);
            }
          }
          if (id.equals("cockpit")) {
            require(
                tile.display("touch_left_aux") == null && tile.display("touch_right_trackpad") == null,
                "retired armrest touch areas removed");
            for (Vec3d pivot : tile.data().pivots.values()) {
              // Every control pivot must have local z below 0.5.
              require(pivot.field_72449_c < 0.5, "throttle assemblies moved forward");
            }
          }
          for (CockpitData.Surface surface : tile.data().surfaces) {
            if ("touch".equals(surface.role)) {
              TileEntityCockpit.Display blank = tile.display(surface.id);
              int previous = blank.texture;
              // A texture of -1 marks the surface as blank; a ray through its centre must then hit
              // nothing, and the old texture is put back at once so later steps see the installed
              // value.
              blank.texture = -1;
              Vec3d p = surface.point(.5, .5);
              require(
                  !tile.use(
                      CockpitData.rotate(p.func_178787_e(surface.normal.func_186678_a(0.4)), facing),
                      CockpitData.rotate(p.func_178788_d(surface.normal.func_186678_a(0.3)), facing)),
                  "blank touch area remains inactive");
              blank.texture = previous;
            }
          }
          CockpitControlRuntimeChecks.run(tile, player);
          // From here on every display is in the redstone surface mode (texture -2) with its full
          // row count, so each display exposes all its controls.
          CockpitControlRuntimeChecks.install(tile, 2, ChannelList.EMPTY);
          for (TileEntityCockpit.Display display : tile.displays) {
            display.texture = -2;
            display.rows = display.maxRows();
          }
          // Each control gets its own channel, counting up from 62000, so the levels read back
          // cannot come from a neighbouring control.
          int channel = 62_000;
          for (TileEntityCockpit.Control c : tile.controls) {
            c.setRedstoneChannels(ChannelList.of(channel++));
            c.kind = 1;
            // Kind 1 is a four-detent slider: step/3.0 gives 0, 1/3, 2/3 and 1, and the channel
            // must read 0, 5, 10 and 15.
            for (int step = 0; step < 4; step++) {
              c.activate(step / 3.0);
              require(
                  RedstoneChannels.level(world, c.getRedstoneChannel()) == step * 5,
                  "independent detents " + c.id);
            }
            // Throttles are skipped; other controls switched to kind 2 must jump to 15 and drop
            // back to 0, along with their channel, once the tile expires them at their until time.
            if (!c.isThrottle()) {
              c.kind = 2;
              c.activate(.5);
              require(c.level == 15, "pulse starts");
              tile.expire(c.until);
              require(
                  c.level == 0 && RedstoneChannels.level(world, c.getRedstoneChannel()) == 0,
                  "pulse releases");
            }
          }
          for (CockpitData.Surface surface : tile.data().surfaces) {
            TileEntityCockpit.Display display = tile.display(surface.id);
            // surfaces keeps counting across designs and facings, so modulo the number of housing
            // textures each surface gets a different texture in turn.
            display.texture = surfaces % ScreenHousingTextures.IDS.length;
            display.speed = 2;
            surfaces++;
            if ("touch".equals(surface.role)) {
              // The "/1" control of a touch surface must reach level 15 from a centre ray now that
              // the surface has a texture.
              TileEntityCockpit.Control c = tile.control(surface.id + "/1");
              c.kind = 0;
              c.level = 0;
              Vec3d p = surface.point(.5, .5);
              require(
                  tile.use(
                      CockpitData.rotate(p.func_178787_e(surface.normal.func_186678_a(0.4)), facing),
                      CockpitData.rotate(p.func_178788_d(surface.normal.func_186678_a(0.3)), facing)),
                  "touch ray " + id + surface.id);
              require(c.level == 15, "touch row " + id + surface.id);
            }
          }
          // Saving and loading builds a separate tile entity; design, display count and control
          // count must survive, with each screen's texture and speed 2.
          TileEntityCockpit copy =
              (TileEntityCockpit) TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
          require(
              copy.design().equals(id)
                  && copy.displays.size() == tile.displays.size()
                  && copy.controls.size() == tile.controls.size(),
              "saved surface identities");
          require(copy.sideTexture() == 14, "casing material saved independently");
          for (int i = 0; i < copy.displays.size(); i++) {
            require(
                copy.displays.get(i).texture == tile.displays.get(i).texture
                    && copy.displays.get(i).speed == 2,
                "independent screen persistence");
          }
          // Split screens are tested with an airspeed top and a redstone-mode bottom of two rows;
          // a ray at v 0.38, below the centre, must drive the bottom bank's "/3" control.
          for (CockpitData.Surface surface : tile.data().surfaces) {
            if ("screen".equals(surface.role)) {
              TileEntityCockpit.Display display = tile.display(surface.id);
              int original = display.texture;
              display.split = true;
              display.texture = VehicleInstrument.AIRSPEED.choice;
              display.bottomTexture = -2;
              display.bottomRows = 2;
              TileEntityCockpit.Control target = tile.control(surface.id + "/3");
              target.kind = 0;
              target.level = 0;
              Vec3d p = surface.point(.5, .38);
              require(
                  tile.use(
                      CockpitData.rotate(p.func_178787_e(surface.normal.func_186678_a(0.25)), facing),
                      CockpitData.rotate(p.func_178788_d(surface.normal.func_186678_a(0.25)), facing)),
                  "split bottom hit");
              require(target.level > 0, "split activates bottom bank");
              // The split fields are cleared after writing and before read, so passing shows that
              // read restores them from the NBT and does not just keep them.
              NBTTagCompound packed = display.write();
              display.split = false;
              display.bottomTexture = -1;
              display.read(packed);
              require(
                  display.split
                      && display.bottomTexture == -2
                      && display.texture == VehicleInstrument.AIRSPEED.choice,
                  "saved split banks");
              // Restores the unsplit state and original texture so the following surfaces and the
              // vehicle checks start as installed.
              display.split = false;
              display.texture = original;
            }
          }
          // Builds save data in an older layout: display entries under CockpitDisplays, in reverse
          // order and without the center keyboard.
          NBTTagCompound legacy = tile.func_189515_b(new NBTTagCompound());
          NBTTagList oldScreens = new NBTTagList();
          for (int i = tile.displays.size() - 1; i >= 0; i--)
            if (!tile.displays.get(i).id.equals("touch_center_keyboard"))
              oldScreens.func_74742_a(tile.displays.get(i).write());
          legacy.func_74782_a("CockpitDisplays", oldScreens);
          // Loading this must still give each listed display its texture, matched by display id
          // and not by list position.
          copy.func_145839_a(legacy);
          for (TileEntityCockpit.Display d : tile.displays) {
            if (!d.id.equals("touch_center_keyboard"))
              require(copy.display(d.id).texture == d.texture, "legacy display identity " + d.id);
          }
          // The item picked from the placed block must carry the design id under
          // BlockEntityTag/CockpitDesign.
          ItemStack picked = block.getPickBlock(world.func_180495_p(ROOT), null, world, ROOT, player);
          require(
              picked.func_179543_a("BlockEntityTag").func_74779_i("CockpitDesign").equals(id),
              "configured item");
          // The dialog is built straight on the tile; its reach check must accept the nearby
          // player.
          ContainerCockpit dialog = new ContainerCockpit(tile, null);
          require(dialog.func_75145_c(player), "fresh reachable dialog");
          if (!tile.displays.isEmpty()) {
            NBTTagCompound settings = tile.displays.get(0).write();
            settings.func_74768_a("Display", 0);
            settings.func_74768_a("Speed", 5);
            dialog.update(player, 0, settings);
            require(tile.displays.get(0).speed == 2, "reachable display edit applied");
            NBTTagList rows = new NBTTagList();
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Label", "Reactor");
            ChannelData.write(row, ChannelList.of(61999));
            row.func_74768_a("Kind", 1);
            row.func_74768_a("Min", 3);
            row.func_74768_a("Max", 13);
            rows.func_74742_a(row);
            NBTTagCompound editor = new NBTTagCompound();
            editor.func_74768_a("RedstoneDisplay", 0);
            editor.func_74782_a("Rows", rows);
            // One editor row on channel 61999, kind 1, min 3, max 13, sent for display 0, must
            // switch it to one row in redstone mode.
            dialog.update(player, 0, editor);
            require(tile.displays.get(0).rows == 1 && tile.displays.get(0).texture == -2,
                "shared redstone editor applies surface mode and row count");
            TileEntityCockpit.Control rowControl = tile.control(tile.displays.get(0).id + "/0");
            // With min 3 and max 13 this slider must read 3 at 1/3 and 13 at full travel, and a
            // reloaded copy must keep one row and min 3.
            rowControl.activate(1.0 / 3.0);
            require(rowControl.level == 3, "configured slider low level");
            rowControl.activate(1.0);
            require(rowControl.level == 13, "configured slider high level");
            TileEntityCockpit rowCopy = (TileEntityCockpit) TileEntity.func_190200_a(world,
                tile.func_189515_b(new NBTTagCompound()));
            require(rowCopy.displays.get(0).rows == 1 && rowCopy.control(rowCopy.displays.get(0).id + "/0").min == 3,
                "redstone rows persist");
            // An index equal to the display count lies one past the last display; no require
            // follows, so this only checks that the update returns without throwing.
            NBTTagCompound invalid = settings.func_74737_b();
            invalid.func_74768_a("Display", tile.displays.size());
            dialog.update(player, 0, invalid);
            Vec3d near = player.func_174791_d();
            // Moves the player 20 blocks along x; from there the dialog must reject them, and an
            // update sent anyway must leave the saved NBT exactly as before.
            player.func_70634_a(
                ROOT.func_177958_n() + 20, ROOT.func_177956_o(), ROOT.func_177952_p());
            require(!dialog.func_75145_c(player), "distant dialog rejected");
            NBTTagCompound snapshot = tile.func_189515_b(new NBTTagCompound());
            dialog.update(player, 0, settings);
            require(
                snapshot.equals(tile.func_189515_b(new NBTTagCompound())),
                "distant edit mutated cockpit");
            player.func_70634_a(near.field_72450_a, near.field_72448_b, near.field_72449_c);
          }
          // Breaks the first non-anchor cell, or the anchor if the design has only one cell, to
          // show that losing any part removes the anchor and all reserved cells.
          BlockPos ghost = null;
          for (BlockPos p : tile.data().cells(ROOT, facing)) if (!p.equals(ROOT)) {
            ghost = p;
            break;
          }
          world.func_175655_b(ghost == null ? ROOT : ghost, false);
          require(world.func_175623_d(ROOT), "part removes anchor");
          for (BlockPos p : tile.data().cells(ROOT, facing))
            require(world.func_175623_d(p), "reservation cleanup");
          require(!dialog.func_75145_c(player), "stale dialog rejected after removal");
          // The removed tile and the loaded copy must not report a live block; facing and
          // getRenderBoundingBox are only called to show they return without throwing.
          require(!tile.hasLiveBlock(), "removed tile must not render");
          tile.facing();
          tile.getRenderBoundingBox();
          // Attaches the copy to the world at ROOT, then swaps in air, stone and a bare cockpit
          // block with no install; none of these may make the detached copy render.
          copy.func_145834_a(world);
          copy.func_174878_a(ROOT);
          copy.func_145829_t();
          for (IBlockState replacement :
              new IBlockState[] {
                Blocks.field_150350_a.func_176223_P(),
                Blocks.field_150348_b.func_176223_P(),
                block.func_176223_P()
              }) {
            world.func_175656_a(ROOT, replacement);
            require(!copy.hasLiveBlock(), "detached replacement tile must not render");
            copy.facing();
            copy.getRenderBoundingBox();
          }
          // Removes the leftover block at ROOT before the next facing.
          world.func_175698_g(ROOT);
        }
      }
      CockpitLinkedScreenChecks.run(world, player);
      roundTrip(world, player);
    } finally {
      // Runs even when a check throws.
      clear(world);
      player.func_70634_a(before.field_72450_a, before.field_72448_b, before.field_72449_c);
    }
    System.out.println(
        "[evmevel][reprolab] cockpit-runtime PASS three models four facings reservations"
            + " clipped-collision independent-surfaces touch detents pulses save configured-items"
            + " stale-render-bounds vehicle-round-trip");
  }

  /**
   * Builds a vehicle around a plain cockpit, assembles it, checks that controls and a seated
   * villager come along, moves and turns it, then parks it and checks that both are restored.
   */
  private static void roundTrip(WorldServer world, EntityPlayerMP player) throws Exception {
    EntityGroundVehicle craft = null;
    EntityVillager passenger = null;
    // base is ROOT+(-1,-2,-2), so the cockpit sits at base+(1,2,2) on the stone deck one level
    // above base.
    BlockPos base = ROOT.func_177982_a(-1, -2, -2);
    try {
      // A 6x6 stone floor two blocks below base, then a 4x4 deck at base y+1 that carries the
      // vehicle.
      for (int x = -1; x < 5; x++)
        for (int z = -1; z < 5; z++)
          world.func_175656_a(base.func_177982_a(x, -2, z), Blocks.field_150348_b.func_176223_P());
      for (int x = 0; x < 4; x++)
        for (int z = 0; z < 4; z++)
          world.func_175656_a(base.func_177982_a(x, 1, z), Blocks.field_150348_b.func_176223_P());
      BlockTelescopicLandingGear gear =
          (BlockTelescopicLandingGear) Block.func_149684_b("evmevel:landing_strut");
      // Three struts at base, base+3x and base+3z are configured, extended and fixed at full
      // progress (previous and progress both 1) so they count as supports.
      for (BlockPos p : new BlockPos[] {base, base.func_177965_g(3), base.func_177970_e(3)}) {
        world.func_175656_a(p, gear.func_176223_P());
        TileEntityLandingGear t = (TileEntityLandingGear) world.func_175625_s(p);
        t.configure(0, 0, 16, 0);
        require(gear.setExtended(world, p, true), "vehicle supports");
        t.previous = t.progress = 1f;
      }
      world.func_175656_a(ROOT, Block.func_149684_b("evmevel:cockpit").func_176223_P());
      CockpitAssembly.install(world, ROOT, player);
      TileEntityCockpit cockpit = (TileEntityCockpit) world.func_175625_s(ROOT);
      cockpit.setTaxiMode(false);
      // One throttle and a controller block at base+(3,2,2), next to the cockpit, which the scan
      // must find as the dedicated controller.
      cockpit.setThrottleCount(1);
      world.func_175656_a(
          base.func_177982_a(3, 2, 2),
          Block.func_149684_b("evmevel:vehicle_controller").func_176223_P());
      TileEntityCockpit.Control output = cockpit.controls.get(0);
      // The display that owns the first control is named by the control id up to its last slash,
      // and is switched to redstone mode.
      cockpit
          .display(output.id.substring(0, output.id.lastIndexOf('/')))
          .texture = -2;
      CockpitControlRuntimeChecks.install(cockpit, 2, ChannelList.EMPTY);
      output.kind = 1;
      output.setRedstoneChannels(ChannelList.of(63_000));
      // 2/3 of travel on a kind 1 slider is the third detent, level 10, which the captured copy
      // must still show.
      output.activate(.6666666666666666);
      world.func_175656_a(
          base.func_177982_a(0, 2, 0),
          Block.func_149684_b("evmevel:impulse_engine").func_176223_P());
      for (int x = 1; x < 4; x++)
        world.func_175656_a(
            base.func_177982_a(x, 2, 0),
            Block.func_149684_b("evmevel:antigravity_plate").func_176223_P());
      BlockPos passengerChair = base.func_177982_a(3, 2, 3);
      world.func_175656_a(passengerChair, ModBlocks.PROGRAMMABLE_CHAIR.func_176223_P());
      // Runs the chair's placement hook with the player and a chair stack, then style 4 and height
      // 2 are set on its tile.
      ModBlocks.PROGRAMMABLE_CHAIR.func_180633_a(
          world,
          passengerChair,
          world.func_180495_p(passengerChair),
          player,
          new ItemStack(ModBlocks.PROGRAMMABLE_CHAIR));
      TileEntityProgrammableChair chairSettings =
          (TileEntityProgrammableChair) world.func_175625_s(passengerChair);
      chairSettings.setStyle(4);
      chairSettings.setHeight(2);
      passenger = new EntityVillager(world);
      passenger.func_94061_f(true);
      passenger.func_70107_b(
          passengerChair.func_177958_n() + 0.5,
          passengerChair.func_177956_o() + 1,
          passengerChair.func_177952_p() + 0.5);
      require(world.func_72838_d(passenger), "passenger fixture spawn");
      // Seats the villager on a stationary chair seat at the chair's position; both spawning and
      // mounting must succeed.
      EntityChairSeat stationary =
          new EntityChairSeat(
              world, passengerChair, VehicleSeats.height(world, passengerChair));
      require(
          world.func_72838_d(stationary) && passenger.func_184220_m(stationary),
          "occupied Programmable Chair fixture");
      VehicleScan scan = new VehicleScan(world, ROOT);
      // Scans in steps with a budget of 128 each, at most 200 steps, so a scan that never finishes
      // ends in the require below.
      for (int i = 0; i < 200 && !scan.step(128); i++) {
        /* bounded scan */
      }
      require(scan.error == null && scan.result != null, "cockpit discovery " + scan.error);
      require(
          scan.result.controller() != null && scan.result.hasDedicatedController(),
          "dedicated controller beside cockpit");
      // Puts the player two blocks along z from ROOT before assembling.
      player.func_70634_a(
          ROOT.func_177958_n() + 0.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 2);
      // signals is ticked once after assembly and before the hover flag is checked.
      craft = VehicleTransfer.assemble(world, scan.result, scan.origin, player);
      craft.signals.tick();
      require(craft.hover, "direct Hover assembly");
      require(
          passenger.func_184187_bx() == craft
              && craft.seatForPassenger(passenger).equals(
                  passengerChair.func_177973_b(scan.origin)),
          "Programmable Chair passenger transferred to vehicle");
      // Inside the craft the cockpit is found at its offset from scan.origin and must keep one
      // throttle and level 10.
      TileEntityCockpit captured =
          (TileEntityCockpit) craft.view.func_175625_s(ROOT.func_177973_b(scan.origin));
      require(
          captured != null
              && captured.throttleCount() == 1
              && captured.controls.get(0).level == 10,
          "captured controls");
      CockpitMechanismRuntimeChecks.vehicle(craft, captured, player);
      // After the mechanism checks the cockpit is looked up again through craft.structure.seat;
      // moving its control to full and reporting the change must put 15 on channel 63000 in the
      // world.
      captured = (TileEntityCockpit) craft.view.func_175625_s(craft.structure.seat);
      captured.controls.get(0).activate(1.0);
      craft.signals.cockpitChanged(captured);
      require(RedstoneChannels.level(world, 63_000) == 15, "captured channel output");
      // Moves the craft by one on x and z and turns it to yaw 90; after the passenger update the
      // villager must be within 1e-4 blocks (squared distance under 1e-8) of seatPosition for that
      // pose.
      craft.func_70107_b(craft.field_70165_t + 1, craft.field_70163_u, craft.field_70161_v + 1);
      craft.field_70177_z = 90f;
      craft.func_184232_k(passenger);
      Vec3d expectedPassenger =
          craft.seatPosition(
              new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z),
              passenger);
      require(
          passenger.func_174791_d().func_72436_e(expectedPassenger) < 1e-8,
          "passenger follows vehicle translation and turn");
      // Yaw 0 and scan.origin are restored first so parking puts the blocks back where they were
      // scanned.
      craft.field_70177_z = 0f;
      craft.func_70107_b(scan.origin.func_177958_n(), scan.origin.func_177956_o(), scan.origin.func_177952_p());
      VehicleTransfer.park(world, craft, scan.origin, player);
      // Cleared so the finally block does not park the craft a second time.
      craft = null;
      // After parking the villager must ride a chair seat at passengerChair, and the world cockpit
      // must keep level 15.
      require(
          passenger.func_184187_bx() instanceof EntityChairSeat
              && ((EntityChairSeat) passenger.func_184187_bx()).getChairPos().equals(passengerChair),
          "parking restores occupied Programmable Chair");
      require(
          ((TileEntityCockpit) world.func_175625_s(ROOT)).controls.get(0).level == 15,
          "parked controls");
    } finally {
      // Parks a craft still alive after a failure at its current block position, so its blocks and
      // passengers go back into the world before clear.
      if (craft != null && !craft.field_70128_L)
        VehicleTransfer.park(
            world, craft, new BlockPos(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v), player);
      if (passenger != null) {
        passenger.func_184210_p();
        world.func_72973_f(passenger);
      }
      clear(world);
    }
  }

  /**
   * Sets every block in the fixture box to air (box bounds noted on ROOT).
   */
  private static void clear(WorldServer world) {
    for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -4, -4), ROOT.func_177982_a(5, 4, 4)))
      world.func_175698_g(p);
  }

  /**
   * Each failure message gets the "cockpit: " prefix.
   */
  private static void require(boolean value, String message) {
    if (!value) throw new IllegalStateException("cockpit: " + message);
  }
}
