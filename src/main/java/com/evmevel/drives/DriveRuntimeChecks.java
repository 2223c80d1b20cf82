/*
 * Runs an in-world self-test on a server world with a player. It round-trips drive settings
 * through NBT and a byte buffer. It then builds each of two drive designs in each horizontal
 * facing and sweeps a test redstone channel through levels 0–15 under every settings combination.
 * Further checks cover physical input, data chips, legacy NBT, and a drive carried on a vehicle.
 * Each require bumps a shared counter and throws IllegalStateException on failure; the finally
 * block always unregisters the source, clears the area and returns the player.
 */
package com.evmevel.drives;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class DriveRuntimeChecks {
  /**
   * Reset at the start of each run and printed in the pass line, so it counts the assertions of
   * the last run.
   */
  private static int checks;

  private static void require(boolean condition, String message) {
    checks++; if (!condition) throw new IllegalStateException("Drive controls: " + message);
  }

  // Test transmitter that feeds a fixed level onto one redstone channel.
  private static final class Source implements RedstoneChannelMember {
    /**
     * A bare anonymous tile gives the channel member a world and a position without placing any
     * block.
     */
    final TileEntity anchor = new TileEntity() {};
    final int channel; int level; boolean active = true;
    @Override public TileEntity channelTile() { return anchor; }
    @Override public int getRedstoneChannel() { return channel; }
    @Override public boolean hasLocalRedstoneSignal() { return level > 0; }
    @Override public void setChannelSignal(boolean present) {}
    /**
     * The requested level is ignored; the source always reports its own fixed level.
     */
    @Override public int localSignalLevel(int lower) { return level; }
    @Override public boolean isChannelMemberActive() { return active; }
    Source(WorldServer world, BlockPos pos, int chosen) {
      anchor.func_145834_a(world); anchor.func_174878_a(pos); channel = chosen;
    }
    @Override public int transmissionRange() { return 256; }
    @Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
    @Override public void setRedstoneChannel(int unchanged) {}
    /**
     * Notifying the channel system right away lets receivers see the new level before the next
     * assertion reads it.
     */
    void value(int value) { level = value; RedstoneChannels.inputChanged(this); }
  }

  private static TileEntityConstructor build(WorldServer world, BlockPos root,
      FrameMachineDesign design, EnumFacing requested) {
    BlockConstructorCore core = (BlockConstructorCore) Block.func_149684_b("evmevel:" + design.block);
    world.func_180501_a(root, core.func_176223_P()
        .func_177226_a(BlockVandorDirectional.FACING, requested), 2);
    TileEntityConstructor controller = (TileEntityConstructor) world.func_175625_s(root);
    Block blank = Block.func_149684_b("evmevel:programmable_block");
    // Every frame cell except the root is filled with programmable blocks, so assembly sees a
    // complete frame.
    for (int x = 0; x < design.width; x++) for (int y = 0; y < design.height; y++)
      for (int z = 0; z < design.depth; z++)
        if (controller.frame(x, y, z) && !controller.cell(x, y, z).equals(root))
          world.func_180501_a(controller.cell(x, y, z), blank.func_176223_P(), 2);
    require(controller.assemble(), "formed actual " + design.design + " " + requested);
    // Deferred tile loads are flushed so the assembled tiles exist before the caller uses them.
    DeferredTileLoad.flush(world);
    return controller;
  }

  public static void run(WorldServer world, EntityPlayerMP player) throws Exception {
    checks = 0; BlockPos root = new BlockPos(1130, 150, 430);
    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
      world.func_72964_e((root.func_177958_n() >> 4) + dx, (root.func_177952_p() >> 4) + dz);
    // The transmitter sits eight blocks above the root on a fixed channel, which every drive is
    // later configured to receive.
    Source source = new Source(world, root.func_177981_b(8), 64961); RedstoneChannels.register(source);
    // The player's position is saved so the finally block can put them back.
    double px = player.field_70165_t, py = player.field_70163_u, pz = player.field_70161_v;
    try {
      // The codec checks run first and need no world.
      player.func_70107_b(root.func_177958_n(), root.func_177956_o() + 3, root.func_177952_p() - 3); codec();
      for (String family : new String[] {"meridian_core", "oculus_drive"})
      for (EnumFacing facing : EnumFacing.field_176754_o) {
        // The area is cleared before each build, so each design and facing starts from empty
        // blocks.
        clear(world, root); FrameMachineDesign design = FrameMachineDesign.get(family);
        TileEntityConstructor drive = build(world, root, design, facing);
        require(drive.isDrive() && drive.mount() != null && !drive.supportsSecurity(),
            "all drive data holders are visible without security"); int[] materials=new int[drive.surfaceCount()];
        Arrays.fill(materials,-2);
        // The requested screen settings have their second flag set, and the next check requires
        // the drive to still report no security and the default filter values.
        drive.configureMachine(new NavigationScreenSettings(-1,true,1,true,true), materials, false,
            16,3,ChannelList.of(source.channel));
        require(!drive.screenSettings().security&&drive.any&&drive.allowed==127&&drive.behavior==0,
            "legacy security filter/return configuration cannot gate data");
        // The sweep covers 2 × 2 × 4 × 3 = 48 settings combinations at 16 levels each, or 768
        // checks of each kind.
        for (boolean inverted : new boolean[] {false,true}) for (boolean levels : new boolean[] {false,true})
        for (int particles = 0; particles < 4; particles++) for (int threshold : new int[] {0,8,15}) {
          DriveSettings settings = new DriveSettings(levels, inverted, particles, threshold);
          drive.configureDrive(settings);
          // Whatever particle setting is requested, the stored setting must come back as 0.
          require(drive.driveSettings().particles==0,"decorative drives reject requested particle settings");
          for (int value = 0; value < 16; value++) {
            // Inversion applies even when level control is off; with inversion, value 4 must read
            // 11, and the screen is on for any nonzero result.
            source.value(value); int expected = inverted ? 15 - value : value;
            require(drive.driveLevel() == expected && drive.screenOn() == expected > 0,
                "actual level receiver " + family + facing + value + inverted);
            // The plume rule is checked against the expected level, not the raw channel value.
            require(settings.plume(drive.screenOn(), expected) == (expected > 0 && particles > 0 && (!levels || expected >= threshold)),
                "Off/Light/Medium/Heavy threshold policy");
            require(drive.getOutputLevel() == 0 && drive.localSignalLevel(source.channel) == 0,
                "drive receiver never emits redstone");
          }
        }
        // Defaults are restored and the channel is held at a weak 3, so the physical source below
        // must win.
        drive.configureDrive(DriveSettings.DEFAULT); source.value(3);
        BlockPos corner = drive.cell(design.width-1, design.height-1, design.depth-1);
        BlockPos inlet = corner.func_177984_a();
        // A redstone block is placed one above the far frame corner, and sampling the cell below
        // it reads that corner.
        world.func_180501_a(inlet, Blocks.field_150451_bX.func_176223_P(), 3);
        drive.sampleInput(inlet.func_177977_b());
        // The drive must report 15 from the physical block, outranking channel level 3.
        require(drive.driveLevel()==15,"physical level on remote assembly member overrides weaker channel");
        // The block is removed and inputs refreshed, so later checks see only the channel again.
        world.func_175698_g(inlet); drive.refreshInputs();
        // Chips with metadata 0–6 get a name and a payload tag, and each must be accepted, stored
        // unchanged in slot 0 and removed again.
        for (int company=0;company<7;company++){ItemStack chip=new ItemStack(ModItems.DATA_CHIP,1,company);
          chip.func_151001_c("Persistent drive data "+company);
          chip.func_77983_a("DrivePayload",new NBTTagString("unchanged"));
          require(drive.authorized(chip)&&drive.func_94041_b(0,chip),
              "all companies are data, not credentials");
          drive.func_70299_a(0,chip); require(ItemStack.func_77989_b(chip,drive.func_70301_a(0)),
              "full inserted data chip retained"); drive.func_70304_b(0); }
        ItemStack legacy=new ItemStack(ModItems.ACCESS_CARD);
        require(!drive.accepts(legacy),"Access Card security remains a separate item type");
        // Legacy security keys are injected into the drive's own saved NBT, and a fresh tile
        // loaded from it must ignore them and keep the data-only defaults.
        NBTTagCompound oldNbt=drive.func_189515_b(new NBTTagCompound());
        oldNbt.func_74757_a("NavigationSecurity",true);oldNbt.func_74757_a("AnyToken",false);
        oldNbt.func_74768_a("AllowedTokens",16);oldNbt.func_74768_a("TokenBehavior",3);
        TileEntityConstructor legacyDrive=new TileEntityConstructor(); legacyDrive.func_145839_a(oldNbt);
        require(!legacyDrive.screenSettings().security&&legacyDrive.any&&legacyDrive.allowed==127&&legacyDrive.behavior==0,
            "legacy Security true loads as data-only without privilege/filter semantics");
        carried(world, drive, root, source); drive.func_174888_l();
      }
    } finally {
      // Deactivating before unregistering means the channel never keeps a live member that is no
      // longer registered.
      source.active = false; RedstoneChannels.unregister(source); clear(world, root);
      player.func_70107_b(px, py, pz);
    }
    System.out.println("[evmevel][reprolab] drive-controls PASS assertions=" + checks
        + " two decorative drives four facings level0..15 inversion brightness intensity threshold physical/channel max carried snapshots persistent data mounts and negative propulsion");
  }

  private static void carried(WorldServer world, TileEntityConstructor drive, BlockPos root, Source source) {
    List<VehicleStructure.Cell> cells = new ArrayList<>();
    // The search starts at the root and takes the minimum of each axis over all frame cells.
    FrameMachineDesign design = drive.core().specification(); BlockPos minimum = root;
    for (int x = 0; x < design.width; x++) for (int y = 0; y < design.height; y++)
      for (int z = 0; z < design.depth; z++) {
        BlockPos cell = drive.cell(x, y, z); minimum = new BlockPos(
            Math.min(minimum.func_177958_n(), cell.func_177958_n()), Math.min(minimum.func_177956_o(), cell.func_177956_o()),
            Math.min(minimum.func_177952_p(), cell.func_177952_p()));
      }
    // Using the minimum corner as origin keeps every relative cell position non-negative;
    // coreLocal is the root in that frame.
    BlockPos origin = minimum; BlockPos coreLocal = root.func_177973_b(origin);
    for (int x = 0; x < design.width; x++) for (int y = 0; y < design.height; y++)
    for (int z = 0; z < design.depth; z++) {
      BlockPos cell = drive.cell(x, y, z); TileEntity tile = world.func_175625_s(cell);
      cells.add(new VehicleStructure.Cell(cell.func_177973_b(origin), world.func_180495_p(cell),
          tile == null ? null : VehicleTileData.translated(
              tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin))));
    }
    VehicleStructure structure = withCrew(cells, drive.facing());
    // A drive core must provide neither lift nor exhaust, and the structure must report no
    // thruster and no hover ability.
    require(!VehicleFlight.lift(drive.core()) && !VehicleFlight.exhaust(drive.core()) &&
        !structure.hasThruster && !VehicleFlight.canHover(structure),
        "drive never satisfies Taxi/Hover propulsion or lift");
    boolean refused = false;
    // Only an IllegalArgumentException from requireThruster counts as a refusal; any other
    // exception propagates and fails the run.
    try { VehicleFlight.requireThruster(structure); } catch (IllegalArgumentException expected) { refused = true; }
    require(refused, "decorative drive cannot replace functional vehicle thruster");
    EntityGroundVehicle vehicle = new EntityGroundVehicle(world);
    try {
      vehicle.install(structure);
      // The vehicle is placed 30 blocks east and 10 blocks above the root, which the
      // emission-point check below relies on.
      vehicle.func_70107_b(root.func_177958_n()+30,root.func_177956_o()+10,root.func_177952_p());
      // Opening and ticking the signal bridge lets the carried tiles receive parent-world channels
      // before the drive is configured.
      vehicle.signals.open(); vehicle.signals.tick();
      TileEntityConstructor carried = (TileEntityConstructor) vehicle.view.func_175625_s(coreLocal);
      // This sets levels on, no inversion, particle setting 2 and threshold 8.
      carried.configureDrive(new DriveSettings(true,false,2,8));
      for (int level : new int[] {0,4,8,15}) {
        source.value(level); vehicle.signals.tick();
        // The tile is fetched again after each tick, so the check reads whatever tile the view
        // holds now.
        carried = (TileEntityConstructor) vehicle.view.func_175625_s(coreLocal);
        require(carried.driveLevel() == level && carried.screenOn() == level > 0,
            "carried drive receives parent-world numeric level " + level);
        require(carried.mount() != null, "carried holder independent of activation/chip");
      }
      Vec3d position = DriveParticles.center(carried); Vec3d worldPoint = vehicle.toWorld(position);
      // The vehicle sits 10 blocks up, so a mapped point above the root's height shows the pose
      // was applied.
      require(Double.isFinite(worldPoint.field_72450_a) && worldPoint.field_72448_b > root.func_177956_o(),
          "authored emission point follows parent pose");
    } finally { vehicle.signals.close(); vehicle.func_70106_y(); }
  }

  public static VehicleStructure withCrew(List<VehicleStructure.Cell> original, EnumFacing facing) {
    // The caller's list is copied, and offset becomes one past the largest x; for cells with x
    // 0–2, offset is 3.
    List<VehicleStructure.Cell> cells=new ArrayList<>(original); int offset=0;
    for(VehicleStructure.Cell cell:cells) offset=Math.max(offset,cell.pos.func_177958_n()+1);
    // With offset 3, the seat is at (4,1,1) and the controller one block east at (5,1,1).
    BlockPos seat=new BlockPos(offset+1,1,1), controller=seat.func_177974_f();
    Block pilotBlock=Block.func_149684_b("evmevel:pilot_seat"),
        controllerBlock=Block.func_149684_b("evmevel:vehicle_controller");
    TileEntityPilotSeat pilot=new TileEntityPilotSeat(); pilot.func_174878_a(seat);
    cells.add(new VehicleStructure.Cell(seat,pilotBlock.func_176223_P(),
        pilot.func_189515_b(new NBTTagCompound())));
    // The seat's upper half sits above it and carries no tile data.
    cells.add(new VehicleStructure.Cell(seat.func_177984_a(),pilotBlock.func_176223_P().func_177226_a(BlockPilotSeat.UPPER,true),null));
    TileEntityVehicleController owner=new TileEntityVehicleController(); owner.func_174878_a(controller);
    cells.add(new VehicleStructure.Cell(controller,controllerBlock.func_176223_P(),
        owner.func_189515_b(new NBTTagCompound())));
    // Pick any registered wheeled landing gear as the ground support.
    Block support=null; for(Block block:Block.field_149771_c)
      if(block instanceof BlockTelescopicLandingGear&&!(block instanceof BlockNonWheeledLandingGear)){support=block;break;}
    require(support!=null,"registered wheeled support fixture");
    // Three wheeled gear cells run along x from offset at height 0, and a stone block at z 0 fills
    // out the base.
    for(int i=0;i<3;i++){BlockPos pos=new BlockPos(offset+i,0,1);TileEntityLandingGear gear=new TileEntityLandingGear();
      gear.func_174878_a(pos);cells.add(new VehicleStructure.Cell(pos,support.func_176223_P(),gear.func_189515_b(new NBTTagCompound())));}
    cells.add(new VehicleStructure.Cell(new BlockPos(offset,0,0),Blocks.field_150348_b.func_176223_P(),null));
    VehicleStructure result=new VehicleStructure(cells,seat,facing,3);
    // The fixture must produce a dedicated controller and exactly one pilot seat.
    require(result.hasDedicatedController()&&result.pilotSeats().size()==1,"carried fixture has actual pilot/controller");
    return result;
  }

  private static void codec() {
    // This covers 2 × 2 × 4 × 16 × 3 = 768 combinations.
    for(boolean levels:new boolean[]{false,true})for(boolean inverted:new boolean[]{false,true})
    for(int particles=0;particles<4;particles++)for(int threshold=0;threshold<16;threshold++)
    for(int model=0;model<3;model++){
      // Other fields come from the loop values; particles 2, threshold 5 and model 1 give sound 0,
      // tone 3, rumble 10 and volume 6.
      int surfaceSound=(particles+model)%3, tone=(threshold*7)%16, rumble=15-threshold,
          volume=(threshold+model)%16;
      DriveSettings settings=new DriveSettings(levels,inverted,particles,threshold,model,
          surfaceSound,tone,rumble,volume);
      NBTTagCompound saved=new NBTTagCompound(); settings.write(saved);
      // NBT is checked by writing the read-back settings again and comparing tags, not by
      // comparing fields.
      NBTTagCompound again=new NBTTagCompound(); DriveSettings.read(saved).write(again);
      require(saved.equals(again),"drive settings NBT roundtrip");
      ByteBuf buffer=Unpooled.buffer();
      // The packet form must be exactly nine bytes, and decoding must consume all of them.
      try{settings.write(buffer);require(buffer.readableBytes()==9,"bounded nine-byte settings suffix");
        DriveSettings decoded=DriveSettings.read(buffer);
        require(decoded.levels==levels&&decoded.inverted==inverted&&decoded.particles==particles
          &&decoded.threshold==threshold&&decoded.model==model&&decoded.sound==surfaceSound
          &&decoded.tone==tone&&decoded.rumble==rumble&&decoded.volume==volume
          &&!buffer.isReadable(),"drive settings packet exact roundtrip");
      }finally{buffer.release();}
    }
  }

  private static void clear(WorldServer world, BlockPos root) {
    // The removal box runs from root offset (-5,-2,-5) to (7,6,7) inclusive, which is 13 × 9 × 13
    // = 1521 positions.
    for (BlockPos pos : BlockPos.func_177980_a(root.func_177982_a(-5,-2,-5), root.func_177982_a(7,6,7)))
      world.func_175698_g(pos);
  }

  private DriveRuntimeChecks() {}
}
