/*
 * Drives a scripted in-game check of joined gear-extender arms through up to twelve fixtures, one
 * for each pairing of the two extender blocks with the six mounting faces. On each client tick,
 * tick may send a single use-on-block packet at BASE and records the client-side section status.
 * It then runs run on the integrated server thread and blocks until that returns. run is a stage
 * machine over the shared static fixture, stage and ticks counters: it builds four two-section
 * columns under a 3x4 platform, moves the arm with target, and checks payload movement, reload,
 * mining, refusal and rejoining. require throws on the first failed condition, and next moves on
 * to the following fixture.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.ports.FluidPortTile;
import com.evmevel.ports.MatterPortTile;
import com.evmevel.ports.PowerPortTile;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.tiles.TileEntityTurntableSurface;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Client-only driver whose state lives entirely in static fields, so a run is one pass through the
 * fixtures for the life of the class; the private constructor blocks instances.
 */
@SideOnly(Side.CLIENT)
public final class ArmEndpointRuntimeChecks {
  /**
   * Fixtures run from the value of the evmevel.armEndpointStart property (default 0) up to 11.
   * Fixture 12 means every case has passed, and stage and ticks restart at 0 for each case.
   */
  private static int fixture = Integer.getInteger("evmevel.armEndpointStart", 0), stage, ticks;
  /**
   * Tick count at which stage 2 first saw the arm fully retracted, used to bound the wait for
   * materialization; 0 means not yet recorded, and only next clears it.
   */
  private static int endpointTick;
  /**
   * Starting fixture, kept so the final report can count cases as 12 minus START.
   */
  private static final int START = fixture;
  /**
   * Client-side player snapshot built in tick and appended to the timeout message in run.
   */
  private static String clientState = "initializing";
  /**
   * Set once tick has sent the retract click for the current fixture, so the packet goes out at
   * most once per fixture.
   */
  private static boolean clicked;
  /**
   * Keeps the stage 1 resource check for fixture 1 from running again on later ticks.
   */
  private static boolean resourcesChecked;
  /**
   * Item handler cached from the last checkResources call, so run can probe it again while the arm
   * is locked or moving.
   */
  private static IItemHandler resourceInput;
  /**
   * Result of clientSections from the latest client tick: null when the client view is correct,
   * otherwise a failure message checked in stages 18 and 19.
   */
  private static String clientSections;
  /**
   * Fixed world position of the local origin; the controller and all fixture cells are found
   * relative to it through at.
   */
  private static final BlockPos BASE = new BlockPos(1807, 110, 0);

  /**
   * Cycles through all six EnumFacing values by fixture number, for example fixture 7 gives
   * values()[1], which is UP.
   */
  private static EnumFacing face() {
    return EnumFacing.values()[fixture % 6];
  }

  private static Vec3d playerPosition() {
    return new Vec3d(at(-2, 0, -2)).addVector(0.5D, 0.5D, 0.5D);
  }

  /**
   * Fixtures 0 to 5 use the regular extender and 6 to 11 the large one, so each block type is run
   * once on every face.
   */
  private static GearBlock block() {
    return fixture < 6 ? GearRegistry.GEAR_EXTENDER : GearRegistry.LARGE_GEAR_EXTENDER;
  }

  /**
   * Maps a local fixture offset onto the world by passing it through ArmOrientation.vector for the
   * current face, then adds BASE, so one layout serves all six faces.
   */
  private static BlockPos at(int x, int y, int z) {
    return BASE.add(ArmOrientation.vector(face(), new BlockPos(x, y, z)));
  }

  /**
   * Throws with the fixture, face, stage and tick prefixed, so a failure names the exact point in
   * the sequence.
   */
  private static void require(boolean ok, String why) {
    if (!ok) throw new IllegalStateException("arm-endpoint fixture=" + fixture + " face=" + face() + " stage=" + stage + " tick=" + ticks + ": " + why);
  }

  /**
   * Places a block at a cell the way a player would, by using the item against the first non-air
   * neighbour; the click goes on the neighbour's face that points back at the cell.
   */
  private static void place(net.minecraft.world.WorldServer world, EntityPlayerMP player, BlockPos at, Block block) {
    for (EnumFacing side : EnumFacing.values()) {
      if (!world.isAirBlock(at.offset(side.getOpposite()))) {
        player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(block));
        EnumActionResult result = player.getHeldItemMainhand().onItemUse(player, world, at.offset(side.getOpposite()), EnumHand.MAIN_HAND, side, .5F, .5F, .5F);
        player.setHeldItem(EnumHand.MAIN_HAND, ItemStack.EMPTY);
        // Placement must report SUCCESS and must actually leave the requested block in the cell.
        require(result == EnumActionResult.SUCCESS && world.getBlockState(at).getBlock() == block, "ordinary block placement at retracted endpoint");
        return;
      }
    }
    // Reached only when all six neighbours are air, because an item cannot be used against air.
    throw new IllegalStateException("No fixture placement neighbour");
  }

  /**
   * Returns true only when every fixture has passed. Exceptions thrown by require on the server
   * surface here through the future.
   */
  public static boolean tick(Minecraft mc) throws Exception {
    // Fixture 12 means the sequence finished earlier, so no more server work is scheduled.
    if (fixture == 12) return true;
    if (mc.currentScreen != null) mc.displayGuiScreen(null);
    // Sends the click once per fixture, only after stage 1 has run 15 ticks, with the player in
    // creative mode, slot 0 selected, an empty hand, within one block of the stand position
    // (squared distance under 1), and the client already showing the arm block at BASE.
    if (stage == 1 && ticks >= 15 && !clicked && mc.playerController.getCurrentGameType() == GameType.CREATIVE
        && mc.player.inventory.currentItem == 0 && mc.player.getHeldItemMainhand().isEmpty()
        && mc.player.getDistanceSq(playerPosition().x, playerPosition().y, playerPosition().z) < 1D
        && mc.world.getBlockState(BASE).getBlock() == block()) {
      // Sends an empty-hand use on BASE's mounting face; stage 1 on the server moves on only after
      // this click has been sent and the controller's target has become false.
      mc.player.connection.sendPacket(new CPacketPlayerTryUseItemOnBlock(BASE, face(), EnumHand.MAIN_HAND, .5F, .5F, .5F));
      clicked = true;
    }
    clientSections = clientSections(mc);
    clientState = "mode=" + mc.playerController.getCurrentGameType()
        + " slot=" + mc.player.inventory.currentItem
        + " held=" + mc.player.getHeldItemMainhand()
        + " position=" + mc.player.getPosition()
        + " clicked=" + clicked;
    // Runs one server step on the integrated server main thread and blocks the client thread on
    // get() until it returns, so client and server steps strictly alternate.
    return mc.getIntegratedServer().callFromMainThread(() -> run(
        mc.getIntegratedServer().getWorld(0), (EntityPlayerMP)
            mc.getIntegratedServer().getPlayerList().getPlayers().get(0))).get();
  }

  /**
   * Returns null only when all eight sections, two heights at each of the four corners, are loaded
   * on the client, mount on the current face, resolve to the same controller, and exactly one of
   * them is drawn by GearRenderer.
   */
  private static String clientSections(Minecraft mc) {
    TileEntity raw = mc.world.getTileEntity(BASE);
    GearTileEntity root = raw instanceof GearTileEntity ? ((GearTileEntity)raw).loadedController() : null;
    // A missing or non-operational controller counts as a failure message, not as success.
    if (root == null || !root.isOperational()) return "client controller unavailable";
    int visible = 0;
    for (int x : new int[] { 0, 2 }) for (int z : new int[] { 0, 3 }) for (int n = 0;
        n < 2; n++) {
      BlockPos pos = at(x, -n, z);
      raw = mc.world.getTileEntity(pos);
      if (!(raw instanceof GearTileEntity)) return "missing client section " + pos;
      GearTileEntity tile = (GearTileEntity)raw;
      if (tile.mountDirection() != face() || tile.loadedController() != root) return "client section " + pos + " mount=" + tile.mountDirection()
          + " owner=" + tile.owner() + " expected mount=" + face() + " root=" + root.getPos();
      if (GearRenderer.visible(tile)) visible++;
    }
    // A joined assembly must draw as one model; zero or several drawn sections both fail.
    return visible == 1 ? null : "client draws " + visible + " arm assembly models";
  }

  /**
   * Returns the block for each platform cell: a chest at (1,1), a turntable surface at (0,1), and
   * stone elsewhere. In fixture 1 only, three corners become power, fluid and matter ports.
   */
  private static Block platformBlock(int x, int z) {
    if (fixture == 1) {
      if (x == 0 && z == 0) return ResourcePorts.POWER;
      if (x == 2 && z == 0) return ResourcePorts.FLUID;
      if (x == 2 && z == 3) return ResourcePorts.MATTER;
    }
    if (x == 1 && z == 1) return Blocks.CHEST;
    if (x == 0 && z == 1) return Block.getBlockFromName("evmevel:turntable_surface");
    return Blocks.STONE;
  }

  /**
   * Stores the mode's ordinal under ResourceTransfer in the arm's settings and applies them; this
   * relies on the enum's declaration order.
   */
  private static void enable(GearTileEntity arm, ArmResource mode) {
    NBTTagCompound settings = arm.settings();
    settings.setInteger("ResourceTransfer", mode.ordinal());
    arm.configure(settings);
  }

  /**
   * Switches the arm's resource direction: true lets the connected port be drawn from through the
   * arm, false returns it to input.
   */
  private static void output(GearTileEntity arm, boolean out) {
    NBTTagCompound options = arm.settings();
    options.setBoolean("ResourceOut", out);
    arm.configure(options);
  }

  /**
   * endpoint is the local height of the platform (-2 extended, -1 retracted). previous is the
   * number of earlier calls, so each port is expected to hold previous times its unit. Each block
   * adds a full unit net: power 17 in, 5 out, 5 back. With previous 1 the battery goes 17, 34, 29,
   * 34, which matches 17 times (previous + 1) for the next call.
   */
  private static void checkResources(WorldServer world, GearTileEntity arm, int endpoint, int previous) {
    EnumFacing side = face().getOpposite();
    GearTileEntity powerInput = (GearTileEntity)world.getTileEntity(at(0, 0, 0));
    enable(arm, ArmResource.POWER);
    IEnergyStorage power = powerInput.getCapability(CapabilityEnergy.ENERGY, side);
    PowerPortTile battery = (PowerPortTile)world.getTileEntity(at(0, endpoint, 0));
    // Energy is exposed only toward the opposite of the mounting face and is null on the mounting
    // face itself.
    require(power != null && power.canReceive() && powerInput
        .getCapability(CapabilityEnergy.ENERGY, face()) == null, "power input only on mounting face");
    // A simulated receive reports the full 17 but must leave the battery at its earlier 17 times
    // previous.
    require(power.receiveEnergy(17, true) == 17 && battery.stored() == 17 * previous, "RF simulation leaves native owner unchanged");
    require(power.receiveEnergy(17, false) == 17 && battery.stored() == 17 * (previous + 1)
        && power.extractEnergy(17, false) == 0, "only the native recipient owns forwarded RF");
    ResourcePortSettings batterySettings = battery.settings();
    // Turning the battery's face that points at the arm into an output is needed before output
    // mode can pull energy back.
    battery.configure(batterySettings.withFace(side.getIndex(), ResourcePortSettings.Face.OUTPUT), 0, com.evmevel.redstone.ChannelList.EMPTY);
    output(arm, true);
    require(!power.canReceive() && power.canExtract() && power
        .receiveEnergy(1, false) == 0 && power
        .extractEnergy(5, true) == 5 && battery.stored() == 17 * (previous + 1), "output RF simulation/direction");
    // A real extract of 5 is taken straight from the battery.
    require(power.extractEnergy(5, false) == 5 && battery.stored() == 17 * (previous + 1) - 5, "RF returns through mounting face");
    output(arm, false);
    // Restores the port's original settings object before the arm goes back to input.
    battery.configure(batterySettings, 0, com.evmevel.redstone.ChannelList.EMPTY);
    require(power.receiveEnergy(5, false) == 5, "restore tested RF owner");

    enable(arm, ArmResource.FLUID);
    // Switching the arm to FLUID must also shut the energy handle fetched earlier, so it now
    // accepts 0.
    require(power.receiveEnergy(17, false) == 0, "previous RF handle honors changed setting");
    GearTileEntity fluidInput = (GearTileEntity)world.getTileEntity(at(2, 0, 0));
    IFluidHandler fluid = fluidInput.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side);
    FluidPortTile tank = (FluidPortTile)world.getTileEntity(at(2, endpoint, 0));
    FluidStack water = new FluidStack(FluidRegistry.WATER, 27);
    // An empty tank reports null, counted as 0; at previous 0 that is the expected amount.
    require(fluid != null && fluid.fill(water, false) == 27 && (tank.stored() == null ? 0 : tank
        .stored().amount) == 27 * previous, "joined simulation probes its own tank");
    // Filling 27 lands in the tank of the column's own endpoint, and draining through an
    // input-mode handle returns null.
    require(fluid.fill(water, true) == 27 && tank.stored().amount == 27 * (previous + 1) && fluid
        .drain(27, true) == null, "fluids reach the joined column's own physical endpoint");
    ResourcePortSettings tankSettings = tank.settings();
    tank.configure(tankSettings.withFace(side.getIndex(), ResourcePortSettings.Face.OUTPUT), 0, com.evmevel.redstone.ChannelList.EMPTY);
    output(arm, true);
    // In output mode filling is refused, while a simulated drain of 3 reports 3 and leaves the
    // tank unchanged.
    require(fluid.fill(water, true) == 0 && fluid.drain(3, false).amount == 3
        && tank.stored().amount == 27 * (previous + 1), "fluid output simulation/direction");
    require(fluid.drain(3, true).amount == 3 && tank.stored().amount == 27 * (previous + 1) - 3, "fluid returns through mounting face");
    output(arm, false);
    tank.configure(tankSettings, 0, com.evmevel.redstone.ChannelList.EMPTY);
    // Refills the 3 drained so the tank ends at 27 times (previous + 1).
    require(fluid.fill(new FluidStack(water, 3), true) == 3, "restore tested fluid owner");

    enable(arm, ArmResource.ITEM);
    GearTileEntity itemInput = (GearTileEntity)world.getTileEntity(at(2, 0, 3));
    // The handle is kept in a static field so the motion probe in run reuses this exact instance.
    resourceInput = itemInput.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
    MatterPortTile inventory = (MatterPortTile)world.getTileEntity(at(2, endpoint, 3));
    ItemStack offer = new ItemStack(Items.GOLD_INGOT, 3);
    // A simulated insert returns an empty remainder (all accepted), yet the matter port's slot 0
    // stays at 3 times previous.
    require(resourceInput != null && resourceInput.insertItem(0, offer, true)
        .isEmpty() && inventory.stored(0).getCount() == 3 * previous, "item simulation leaves native inventory unchanged");
    require(resourceInput.insertItem(0, offer, false).isEmpty() && inventory.stored(0).getCount() == 3 * (previous + 1) && resourceInput.extractItem(0, 3, false)
        .isEmpty(), "only the native receiver stores items");
    ResourcePortSettings inventorySettings = inventory.settings();
    inventory.configure(inventorySettings.withFace(side.getIndex(), ResourcePortSettings.Face.OUTPUT), 0, com.evmevel.redstone.ChannelList.EMPTY);
    output(arm, true);
    // Refusal is detected by identity: insertItem must return the very offer instance it was
    // given.
    require(resourceInput.insertItem(0, offer, false) == offer && resourceInput.extractItem(0, 1, true)
        .getCount() == 1 && inventory.stored(0).getCount() == 3 * (previous + 1), "item output simulation/direction");
    ItemStack returned = resourceInput.extractItem(0, 1, false);
    require(returned.getCount() == 1 && inventory.stored(0).getCount() == 3 * (previous + 1) - 1, "items return through mounting face");
    output(arm, false);
    inventory.configure(inventorySettings, 0, com.evmevel.redstone.ChannelList.EMPTY);
    // Re-inserting the one extracted ingot leaves slot 0 at 3 times (previous + 1).
    require(resourceInput.insertItem(0, returned, false).isEmpty(), "restore tested item owner");
  }

  /**
   * Advances the current stage by at most one step per call and returns true only from next when
   * the last fixture passes. ticks counts calls since the stage last changed.
   */
  private static boolean run(net.minecraft.world.WorldServer world, EntityPlayerMP player) {
    // Logs controller status every 100 ticks to help follow a slow stage.
    if (++ticks % 100 == 0) {
      TileEntity raw = world.getTileEntity(BASE);
      GearTileEntity control = raw instanceof GearTileEntity ? ((GearTileEntity)raw)
          .loadedController() : null;
      System.out.println("[evmevel] arm-endpoint progress fixture=" + fixture
          + " stage=" + stage + " tick=" + ticks
          + " root=" + (control == null ? "none" : control.getPos()
              + " progress=" + control.progress() + " operational=" + control.isOperational()
              + " target=" + control.target() + " stored=" + control.hasStoredSections()
              + " payload=" + (control.payload() == null ? "none" : control.payload()
              .materialized()) + " locked=" + ArmTransactions.locked(world, control.getPos())
              + " error=" + control.error()));
    }
    // No stage may take 600 ticks, since every stage change resets ticks to 0.
    require(ticks < 600, "endpoint transition timed out; " + clientState);
    // Setup: puts the player in creative mode, flying, in slot 0, at the stand position; it clears
    // a 17-block cube around BASE and builds the fixture from scratch.
    if (stage == 0) {
      player.setGameType(GameType.CREATIVE);
      player.capabilities.isFlying = true;
      player.sendPlayerAbilities();
      player.inventory.currentItem = 0;
      player.connection.setPlayerLocation(playerPosition().x, playerPosition().y, playerPosition().z, 90F, 0F);
      for (BlockPos p : BlockPos.getAllInBox(BASE.add(-8, -8, -8), BASE.add(8, 8, 8)))
        world.setBlockToAir(p);
      // The four corners (0,0), (0,3), (2,0) and (2,3) each get a stone support at height 1. Two
      // item uses follow, first on the stone and then on height 0, forming the two-section column
      // that clientSections looks for at heights 0 and -1.
      for (int x : new int[] { 0, 2 }) for (int z : new int[] { 0, 3 }) {
        world.setBlockState(at(x, 1, z), Blocks.STONE.getDefaultState(), 2);
        player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
        for (int n = 0; n < 2; n++) {
          require(player.getHeldItemMainhand().onItemUse(player, world, at(x, 1 - n, z), EnumHand.MAIN_HAND, face(), .5F, .5F, .5F) == EnumActionResult.SUCCESS, "normal supported arm placement");
        }
        GearTileEntity arm = (GearTileEntity)world.getTileEntity(at(x, 0, z));
        require(arm.rebuild(), "column forms");
        NBTTagCompound settings = arm.settings();
        settings.setBoolean("JoinArms", true);
        // The corners are 2 and 3 cells apart locally, so a join range of 4 lets all four columns
        // join one group.
        settings.setInteger("JoinRange", 4);
        arm.configure(settings);
      }
      for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++) {
        BlockPos part = at(x, -2, z);
        world.setBlockState(part, platformBlock(x, z).getDefaultState(), 2);
        // Only port tiles are configured; they are set to face the opposite of the arm's mounting
        // face.
        if (world.getTileEntity(part) instanceof ResourcePortTile) {
          ResourcePortTile port = (ResourcePortTile)world.getTileEntity(part);
          port.configure(ResourcePortSettings.placed(face().getOpposite().getIndex()), 0, com.evmevel.redstone.ChannelList.EMPTY);
        }
      }
      // Replaces the default-state surface placed above so that its FACING points against the
      // mounting face.
      world.setBlockState(at(0, -2, 1), Block.getBlockFromName("evmevel:turntable_surface").getDefaultState()
          .withProperty(BlockTurntableSurface.FACING, face().getOpposite()), 2);
      world.setBlockState(at(1, -2, 1), Blocks.CHEST.getDefaultState(), 2);
      ((net.minecraft.inventory.IInventory)world.getTileEntity(at(1, -2, 1)))
          .setInventorySlotContents(0, new ItemStack(Items.DIAMOND, 37));
      player.setHeldItem(EnumHand.MAIN_HAND, ItemStack.EMPTY);
      // Syncs the emptied hand to the client, since tick's click condition requires an empty main
      // hand.
      player.inventoryContainer.detectAndSendChanges();
      stage = 1;
      ticks = 0;
      return false;
    }
    GearTileEntity member = (GearTileEntity)world.getTileEntity(BASE);
    GearTileEntity arm = member == null ? null : member.loadedController();
    // In stages 13 and 15 the controller can be briefly missing after a section is removed or
    // placed, so a missing controller is tolerated for up to 30 ticks there.
    if (arm == null && (stage == 13 || stage == 15) && ticks < 30) return false;
    require(arm != null, "controller remains available");
    boolean locked = ArmTransactions.locked(world, arm.getPos());
    // In fixture 1, while the arm is locked or between endpoints, the cached item handler must
    // refuse by returning the offer unchanged.
    if (fixture == 1 && resourceInput != null && (locked || arm.progress() > 0 && arm
        .progress() < 1)) {
      ItemStack offer = new ItemStack(Items.GOLD_INGOT);
      require(resourceInput.insertItem(0, offer, false) == offer, "cached item input refuses through journal hold and motion");
    }
    // No stage logic runs while ArmTransactions reports the controller locked.
    if (locked) return false;
    if (stage == 1) {
      // Once per fixture 1 run, after 6 ticks at full extension with target still set, first
      // confirms that energy transfer is off by default, then runs the first resource round with
      // previous 0.
      if (fixture == 1 && !resourcesChecked && ticks >= 6 && arm.progress() == 1 && arm.target()) {
        GearTileEntity memberInput = (GearTileEntity)world.getTileEntity(at(0, 0, 0));
        require(memberInput.getCapability(CapabilityEnergy.ENERGY, face()
            .getOpposite()) == null, "previous saves and ordinary placement default to Off");
        checkResources(world, arm, -2, 0);
        resourcesChecked = true;
      }
      // Before the click, a fully extended arm must leave the surface active.
      if (!clicked && ticks >= 5 && arm.progress() == 1)
        require(((TileEntityTurntableSurface)world.getTileEntity(at(0, -2, 1)))
            .active(), "newly attached Surface is active before capture");
      // After the click the arm is retracting; four joined columns are required before waiting for
      // the endpoint.
      if (clicked && !arm.target()) {
        require(arm.columns().size() == 4, "four joined corners");
        stage = 2;
        ticks = 0;
        return false;
      }
      return false;
    }
    if (stage == 2) {
      // Waits for full retraction, then allows up to 100 more ticks for the payload to become real
      // blocks. At that limit require reports the failure with the error and stored-section state.
      if (arm.progress() != 0) return false;
      if (endpointTick == 0) endpointTick = ticks;
      // Wait for the retracted payload to materialize; after 100 ticks the check fails instead.
      if ((arm.payload() != null && arm.payload().materialized()) || ticks - endpointTick >= 100) {
        require(arm.payload() != null && arm.payload().materialized(),
            "aligned retracted platform must become normal world blocks; error="
                + arm.error() + " stored=" + arm.hasStoredSections());
        // Retraction lifts each platform cell from height -2 to -1 unchanged, leaving -2 empty.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++) {
          require(world.isAirBlock(at(x, -2, z)), "no old platform owner");
          require(world.getBlockState(at(x, -1, z)).getBlock() == platformBlock(x, z), "normal endpoint cell " + x + "," + z);
        }
        require(!((TileEntityTurntableSurface)world.getTileEntity(at(0, -1, 1))).active(), "retracted Surface is inactive");
        if (fixture == 1) checkResources(world, arm, -1, 1);
        require(((net.minecraft.inventory.IInventory)world.getTileEntity(at(1, -1, 1))).getStackInSlot(0).getCount() == 37, "native chest contents");
        NBTTagCompound saved = arm.writeToNBT(new NBTTagCompound());
        NBTTagCompound turned = saved.copy();
        // Four quarter turns must keep four stored sections and end byte-for-byte equal to the
        // saved copy.
        for (int turn = 0; turn < 4; turn++) {
          GearData.rotate(turned, 1, world);
          require(ArmStoredSections.read(turned.getCompoundTag("ArmStoredSections")).cells.size() == 4,
              "rotated vehicle data preserves four stored sections");
        }
        require(saved.getCompoundTag("ArmStoredSections").equals(
            turned.getCompoundTag("ArmStoredSections")),
            "stored section data returns exactly after four vehicle headings");
        // Simulates a chunk reload by swapping in a fresh tile read from the saved NBT, then
        // giving it the operator and calling onLoad.
        BlockPos root = arm.getPos();
        world.removeTileEntity(root);
        GearTileEntity reload = new GearTileEntity();
        reload.readFromNBT(saved);
        world.setTileEntity(root, reload);
        reload.operator(player);
        reload.onLoad();
        stage = 3;
        ticks = 0;
        return false;
      }
      return false;
    }
    if (stage == 3) {
      // Gives the reloaded tile 25 ticks to settle before checking it.
      if (ticks < 25) return false;
      if (fixture == 1)
        require(arm.resourceTransfer() == ArmResource.ITEM, "transfer mode survives tile reload");
      require(arm.isOperational() && arm.progress() == 0 && arm.assembly().columnHeight() == 2, "reload preserves retracted two-section columns");
      require(!((TileEntityTurntableSurface)world.getTileEntity(at(0, -1, 1))).active(), "reloaded retracted Surface is inactive");
      // Harvesting the arm section at BASE must fail and keep its tile, while the stone platform
      // cell at (1,-1,2) can be mined.
      require(!player.interactionManager.tryHarvestBlock(BASE) && world.getTileEntity(BASE) != null, "retracted arm sections stay protected while platform cells remain editable");
      require(player.interactionManager.tryHarvestBlock(at(1, -1, 2)), "mine ordinary interior platform cell");
      stage = 4;
      ticks = 0;
      return false;
    }
    if (stage == 4) {
      if (ticks < 5) return false;
      arm.target(true);
      stage = 5;
      ticks = 0;
      return false;
    }
    if (stage == 5) {
      // Waits for full extension with materialized blocks. The mined cell must stay empty, and the
      // arm sections at height -1 must be back.
      if (arm.progress() == 1 && arm.payload() != null && arm.payload().materialized()) {
        if (fixture == 1) checkResources(world, arm, -2, 2);
        require(((TileEntityTurntableSurface)world.getTileEntity(at(0, -2, 1))).active(), "extended Surface is active");
        require(world.isAirBlock(at(1, -2, 2)), "mined block is not recreated");
        for (int x : new int[] { 0, 2 }) for (int z : new int[] { 0, 3 }) {
          require(world.getBlockState(at(x, -1, z)).getBlock() == block(), "stored arm sections return on extension");
        }
        require(((net.minecraft.inventory.IInventory)world.getTileEntity(at(1, -2, 1))).getStackInSlot(0).getCount() == 37, "chest inventory preserved on reverse");
        stage = 18;
        ticks = 0;
        return false;
      }
      return false;
    }
    // After extension the client gets 20 ticks to show the sections again before retracting.
    if (stage == 18) {
      if (ticks < 20) return false;
      require(clientSections == null, "restored sections after partial mining: " + clientSections);
      arm.target(false);
      stage = 6;
      ticks = 0;
      return false;
    }
    if (stage == 6) {
      if (arm.progress() != 0 || arm.payload() == null || !arm.payload().materialized()) return false;
      // Fills the earlier mined cell with gold, then mines (1,-1,0) and (0,-1,1), the only
      // platform neighbours of corner cell (0,0), cutting that corner off from the rest.
      place(world, player, at(1, -1, 2), Blocks.GOLD_BLOCK);
      require(player.interactionManager.tryHarvestBlock(at(1, -1, 0)) && player.interactionManager.tryHarvestBlock(at(0, -1, 1)), "disconnect one corner");
      stage = 9;
      ticks = 0;
      return false;
    }
    if (stage == 9) {
      if (ticks < 5) return false;
      arm.target(true);
      stage = 10;
      ticks = 0;
      return false;
    }
    if (stage == 10) {
      // After 20 ticks the extension must have been refused: still retracted, target cleared,
      // payload still materialized, and the gold block untouched.
      if (ticks < 20) return false;
      require(arm.progress() == 0 && !arm.target() && arm.payload() != null && arm.payload().materialized(), "disconnected corner refuses at the native endpoint without hiding blocks");
      require(world.getBlockState(at(1, -1, 2)).getBlock() == Blocks.GOLD_BLOCK, "new endpoint block remains native after refusal");
      // Refills both gap cells with stone (the surface's cell included) so the next extension can
      // proceed.
      place(world, player, at(1, -1, 0), Blocks.STONE);
      place(world, player, at(0, -1, 1), Blocks.STONE);
      arm.target(true);
      stage = 11;
      ticks = 0;
      return false;
    }
    if (stage == 11) {
      if (arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized()) return false;
      // The gold placed while retracted must ride down to height -2 with the rest.
      require(world.getBlockState(at(1, -2, 2)).getBlock() == Blocks.GOLD_BLOCK, "new block added while retracted travels on the next stroke");
      arm.target(false);
      stage = 12;
      ticks = 0;
      return false;
    }
    if (stage == 12) {
      if (arm.progress() != 0 || arm.payload() == null || !arm.payload().materialized()) return false;
      // Mines every non-air cell of the retracted platform so the next extension carries no
      // payload.
      for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++) {
        if (!world.isAirBlock(at(x, -1, z))) {
          require(player.interactionManager.tryHarvestBlock(at(x, -1, z)), "mine all retracted platform blocks");
        }
      }
      stage = 7;
      ticks = 0;
      return false;
    }
    if (stage == 7) {
      if (ticks < 10) return false;
      require(arm.payload() == null, "removed payload is no longer retained");
      arm.target(true);
      stage = 8;
      ticks = 0;
      return false;
    }
    // Only fixtures 0 and 6 reach here, after one corner's lower section was removed. The group
    // must now hold three columns, and stone is laid at the extended platform height before
    // retracting.
    if (stage == 13) {
      if (ticks < 25) return false;
      require(arm.columns().size() == 3, "shortened corner arm is ignored by the matching group");
      for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++) world.setBlockState(at(x, -2, z), Blocks.STONE.getDefaultState(), 2);
      arm.target(false);
      stage = 14;
      ticks = 0;
      return false;
    }
    if (stage == 14) {
      if (ticks < 20) return false;
      // Retraction must be refused, leaving the arm at full extension with target still set,
      // because a matching corner is missing.
      require(arm.progress() == 1 && arm.target(), "missing matching corner refuses platform move at construction endpoint");
      player.setHeldItem(EnumHand.MAIN_HAND, new ItemStack(block()));
      // Using the block on the corner's remaining section at (2,0,3) restores its second section.
      require(player.getHeldItemMainhand().onItemUse(player, world, at(2, 0, 3), EnumHand.MAIN_HAND, face(), .5F, .5F, .5F) == EnumActionResult.SUCCESS, "rebuild shortened arm with normal placement");
      player.setHeldItem(EnumHand.MAIN_HAND, ItemStack.EMPTY);
      stage = 15;
      ticks = 0;
      return false;
    }
    if (stage == 15) {
      if (ticks < 25) return false;
      require(arm.columns().size() == 4, "rebuilt matching corner rejoins automatically");
      arm.target(false);
      stage = 16;
      ticks = 0;
      return false;
    }
    // Stages 16 and 17 run one full retract-and-extend cycle with the rejoined group before the
    // fixture passes.
    if (stage == 16) {
      if (arm.progress() != 0 || arm.payload() == null || !arm.payload().materialized()) return false;
      arm.target(true);
      stage = 17;
      ticks = 0;
      return false;
    }
    if (stage == 17) {
      if (arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized()) return false;
      return next();
    }
    // Stages 8 and 19 both wait for full extension; stage 8 then just resets the tick count.
    if (arm.progress() != 1) return false;
    if (stage == 8) {
      stage = 19;
      ticks = 0;
      return false;
    }
    // Stage 19 checks run 20 ticks after full extension: the client view is correct, there is no
    // payload at the original two-section length, and no blocks appear at the platform height.
    if (ticks < 20) return false;
    require(clientSections == null, "restored sections after complete mining: " + clientSections);
    require(arm.payload() == null && arm.assembly().columnHeight() == 2, "empty arms extend at original length");
    for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++) require(world.isAirBlock(at(x, -2, z)), "empty extension creates no payload");
    // Fixtures 0 and 6, the first face of each block type, also run the corner removal and rejoin
    // stages 13 to 17.
    if (fixture % 6 == 0) {
      require(player.interactionManager.tryHarvestBlock(at(2, -1, 3)), "remove an extended corner section");
      stage = 13;
      ticks = 0;
      return false;
    }
    return next();
  }

  /**
   * Reports the passed case, moves to the next fixture, and resets all per-fixture state; it
   * returns true only when fixture reaches 12.
   */
  private static boolean next() {
    System.out.println("[evmevel] arm-endpoint case PASS fixture=" + fixture + " face=" + face());
    ++fixture;
    stage = 0;
    ticks = 0;
    endpointTick = 0;
    clicked = false;
    resourcesChecked = false;
    resourceInput = null;
    // The case count is 12 minus START, for example 12 when starting from the default 0.
    if (fixture == 12) System.out.println("[evmevel] joined-arm PASS arm-endpoint cases=" + (fixture - START) + " 3x4 regular/Large six axes native blocks chest reload mining reverse empty extension corner arm removal rebuild rejoining");
    return fixture == 12;
  }

  private ArmEndpointRuntimeChecks() {}
}
