/*
 * Drives a scripted client-side capture of a lift scene on the integrated server. It builds four
 * joined Extender columns carrying a 6x6 turntable platform, retracts the platform, raises the
 * ground to one block above it and lays a joined 2x2 sliding-door hatch over the shaft. Observer
 * then steps run() once per server tick through timed phases: open the hatch, raise the platform,
 * lower it, close the hatch. While recording is set, render() keeps a cropped screenshot at most
 * every 100 ms, tagged with the current phase, and hold() pins the client view. Volatile statics
 * carry recording, completion, phase, camera view and any failure from the server thread to the
 * client, where tick() must be called repeatedly and writes the frames once capture ends.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityTurntableSurface;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class XDoorLiftAnimation {
  /**
   * Every scene position is derived from FLOOR, and X0/Z0 are the shaft's minimum corner.
   */
  private static final BlockPos FLOOR = new BlockPos(104, 70, 40);
  /**
   * SIZE is the platform edge, so 36 cells, and SECTIONS also fixes the raised platform height at
   * ROOT.y + SECTIONS.
   */
  private static final int X0 = FLOOR.func_177958_n(), Z0 = FLOOR.func_177952_p(), SIZE = 6, SECTIONS = 8;
  private static final BlockPos ROOT = FLOOR.func_177984_a();
  /**
   * Column offsets inside the shaft, one block in from each edge; column 0 is the one arm() reads
   * the controller from.
   */
  private static final int[][] COLUMNS = {{1, 1}, {1, 4}, {4, 1}, {4, 4}};
  /**
   * 100 ms between captured frames, so at most ten frames per second.
   */
  private static final long FRAME_NS = 100_000_000L;
  /**
   * step is run()'s state and ticks counts its calls; wait holds the tick at which the current
   * pause began, and hatchY stays -1 until step 2 measures the retracted platform.
   */
  private static int step, ticks, wait, hatchY = -1;
  private static BlockLargeProgrammableDoor door;
  private static TileEntityLargeProgrammableDoor root;
  private static boolean registered;
  private static volatile boolean recording, complete;
  private static volatile String phase = "setup";
  private static volatile double[] camera;
  private static volatile Throwable failure;
  /**
   * Filled only by render() and read by write(); times gets one row per frame.
   */
  private static final List<BufferedImage> frames = new ArrayList<>();
  private static final StringBuilder times = new StringBuilder("file\telapsed_ms\tphase\n");
  /**
   * start stays 0 until the first recorded frame; next is the earliest time the following frame
   * may be taken.
   */
  private static long start, next;

  private XDoorLiftAnimation() {}

  /**
   * The message carries step, tick and a state() snapshot, so a stalled run shows where it
   * stopped.
   */
  private static void require(boolean value, String message, WorldServer world) {
    if (!value) throw new IllegalStateException("x-door-lift step=" + step + " tick=" + ticks + " " + message + " " + state(world));
  }

  private static BlockPos column(int index) {
    return ROOT.func_177982_a(COLUMNS[index][0], 0, COLUMNS[index][1]);
  }

  /**
   * Null when column 0 has no gear tile, as at step 0 before anything is built.
   */
  private static GearTileEntity arm(WorldServer world) {
    return world.func_175625_s(column(0)) instanceof GearTileEntity ? ((GearTileEntity) world.func_175625_s(column(0))).loadedController() : null;
  }

  /**
   * Progress is compared exactly, so callers pass the end values 0.0 or 1.0; the arm must also
   * hold no ArmTransactions lock and carry a materialized payload.
   */
  private static boolean settled(WorldServer world, GearTileEntity arm, double progress) {
    return arm != null && arm.progress() == progress && !ArmTransactions.locked(world, arm.func_174877_v()) && arm.payload() != null && arm.payload().materialized();
  }

  /**
   * Tolerates a null world, a missing arm and a missing root, so it can run inside any require()
   * failure.
   */
  private static String state(WorldServer world) {
    GearTileEntity arm = world == null ? null : arm(world);
    return "arm=" + (arm == null ? "missing" : "progress=" + arm.progress() + " target=" + arm.target() + " columns=" + arm.columns().size() + " error=" + arm.error()) + " hatchY=" + hatchY + (root == null || world == null ? "" : " open=" + world.func_180495_p(root.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN));
  }

  /**
   * A single cell without a turntable surface makes the whole height fail.
   */
  private static boolean platformAt(WorldServer world, int y) {
    for (int x = 0; x < SIZE; x++) for (int z = 0; z < SIZE; z++)
      if (!(world.func_180495_p(new BlockPos(X0 + x, y, Z0 + z)).func_177230_c() instanceof BlockTurntableSurface)) return false;
    return true;
  }

  /**
   * Half-open bounds: X0 through X0+5 is shaft, X0+6 is already ground.
   */
  private static boolean inShaft(int x, int z) {
    return x >= X0 && x < X0 + SIZE && z >= Z0 && z < Z0 + SIZE;
  }

  public static boolean tick(Minecraft mc) {
    // Closes any open screen on every call so none shows in a frame.
    if (mc.field_71462_r != null) mc.func_147108_a(null);
    // Registration happens once: Observer gets the integrated server, and a new instance receives
    // the render and hold events.
    if (!registered) {
      mc.field_71474_y.field_74319_N = true;
      mc.field_71474_y.field_74345_l = 0;
      mc.field_71474_y.field_82881_y = false;
      MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
      MinecraftForge.EVENT_BUS.register(new XDoorLiftAnimation());
      registered = true;
    }
    // Moves a server-thread failure onto the client caller, wrapped with its cause.
    if (failure != null) throw new IllegalStateException("X door lift animation", failure);
    // Both hold only after step 10, so write() runs once and tick() returns true on that call.
    if (complete && !recording) return write();
    return false;
  }

  @SubscribeEvent
  public void render(TickEvent.RenderTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !recording) return;
    Minecraft mc = Minecraft.func_71410_x();
    long now = System.nanoTime();
    // The first recorded frame sets the timing origin.
    if (start == 0L) start = next = now;
    if (now < next) return;
    next += FRAME_NS;
    // If rendering lagged by more than a frame, pacing restarts from now instead of taking
    // catch-up shots; with next = 1000 ms and now = 1350 ms, next becomes 1100, still behind, so
    // it is reset to 1450.
    if (next < now) next = now + FRAME_NS;
    BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
    // Crop the centre of the screenshot to at most a 4:3 frame.
    int height = shot.getHeight(), width = Math.min(shot.getWidth(), height * 4 / 3), left = (shot.getWidth() - width) / 2;
    // For a 1920x1080 shot, width = min(1920, 1440) = 1440 and left = 240, so 240 columns go from
    // each side; a narrower screen keeps its full width.
    BufferedImage cropped = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = cropped.createGraphics();
    graphics.drawImage(shot, 0, 0, width, height, left, 0, left + width, height, null);
    graphics.dispose();
    // Uses the index the frame is about to take, matching the name write() gives its file.
    String name = String.format(Locale.ROOT, "frame-%04d.png", frames.size());
    frames.add(cropped);
    times.append(name).append('\t').append(String.format(Locale.ROOT, "%.1f", (now - start) / 1e6)).append('\t').append(phase).append('\n');
  }

  private static boolean write() {
    File out = new File(System.getProperty("evmevel.xDoorLiftOut", "x-door-lift"));
    // mkdirs returns false for an existing directory too, so only a path that still is no
    // directory fails.
    if (!out.mkdirs() && !out.isDirectory()) throw new IllegalStateException("Capture directory unavailable: " + out);
    try {
      for (int i = 0; i < frames.size(); i++)
        ImageIO.write(frames.get(i), "png", new File(out, String.format(Locale.ROOT, "frame-%04d.png", i)));
      Files.write(new File(out, "frames.tsv").toPath(), times.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) { throw new IllegalStateException(e); }
    System.out.println("[evmevel][reprolab] utility26-focused PASS x-door-lift frames=" + frames.size() + " out=" + out);
    // Frees the images; times is kept.
    frames.clear();
    return true;
  }

  @SideOnly(Side.CLIENT)
  public static final class Observer {
    private final MinecraftServer server;
    private Observer(MinecraftServer server) { this.server = server; }
    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
      // Skips tick start, a finished or failed run, and ticks before a player joins; run() gets
      // the world of dimension 0 and the first player.
      if (event.phase != TickEvent.Phase.END || complete || failure != null || server.func_184103_al().func_181057_v().isEmpty()) return;
      try { complete = run(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0)); }
      catch (RuntimeException | LinkageError error) { failure = error; recording = false; }
      // Once done or failed, no later server tick calls run().
      if (complete || failure != null) MinecraftForge.EVENT_BUS.unregister(this);
    }
  }

  private static void build(WorldServer world, EntityPlayerMP player) {
    // Creative flight, world time 6000 and a stopped daylight cycle keep the player and lighting
    // unchanged across the run.
    player.func_71033_a(GameType.CREATIVE);
    player.field_71075_bZ.field_75100_b = true;
    player.func_71016_p();
    world.func_72877_b(6_000L);
    world.func_82736_K().func_82764_b("doDaylightCycle", "false");
    world.func_72912_H().func_76084_b(false);
    // Resets a 30x21x30 box around FLOOR: the layer at FLOOR's height gets one block state, every
    // other position another.
    for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-12, 0, -12), FLOOR.func_177982_a(17, 20, 17)))
      world.func_180501_a(at, at.func_177956_o() == FLOOR.func_177956_o() ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
    Block surface = Block.func_149684_b("evmevel:turntable_surface");
    // Each of the 32 Extender sections goes through the item's own placement, and each placement
    // must succeed.
    for (int c = 0; c < COLUMNS.length; c++) for (int n = 0; n < SECTIONS; n++) require(((ItemBlock) Item.func_150898_a(GearRegistry.GEAR_EXTENDER))
        .placeBlockAt(new ItemStack(GearRegistry.GEAR_EXTENDER), player, world, column(c).func_177981_b(n), EnumFacing.UP, 0.5F, 0.5F, 0.5F, GearRegistry.GEAR_EXTENDER.func_176223_P()), "Extender section " + c + "/" + n, world);
    // The surface lies at ROOT.y + SECTIONS, the height step 6 later checks for the raised
    // platform.
    for (int x = 0; x < SIZE; x++) for (int z = 0; z < SIZE; z++)
      world.func_180501_a(new BlockPos(X0 + x, ROOT.func_177956_o() + SECTIONS, Z0 + z), surface.func_176223_P().func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 3);
    ((TileEntityTurntableSurface) world.func_175625_s(new BlockPos(X0, ROOT.func_177956_o() + SECTIONS, Z0))).configure("landing", "landing", 0, player);
    // Each column needs an operator, a successful rebuild, then JoinArms in its settings before
    // the four act as one arm.
    for (int c = 0; c < COLUMNS.length; c++) {
      GearTileEntity member = (GearTileEntity) world.func_175625_s(column(c));
      member.operator(player);
      require(member.rebuild(), "column " + c + " forms " + member.error(), world);
      NBTTagCompound settings = member.settings();
      settings.func_74757_a("JoinArms", true);
      member.configure(settings);
    }
    GearTileEntity built = arm(world);
    // The joined controller must rebuild carrying all four columns.
    require(built != null && built.rebuild() && built.columns().size() == 4, "four joined Extenders carry the platform", world);
  }

  /**
   * Fills a 26x26 square around the shaft from just above FLOOR up to hatchY, using a different
   * block on the hatchY layer; skipping inShaft cells keeps the shaft open under the hatch.
   */
  private static void ground(WorldServer world) {
    for (int x = X0 - 10; x < X0 + SIZE + 10; x++) for (int z = Z0 - 10; z < Z0 + SIZE + 10; z++) if (!inShaft(x, z))
      for (int y = FLOOR.func_177956_o() + 1; y <= hatchY; y++)
        world.func_180501_a(new BlockPos(x, y, z), y == hatchY ? Blocks.field_150371_ca.func_176223_P() : Blocks.field_150348_b.func_176223_P(), 2);
  }

  /**
   * Four door items, one per hatch module, whose settings request sliding, joined modules with no
   * frame or panel.
   */
  private static ItemStack doorStack() {
    TileEntityLargeProgrammableDoor template = new TileEntityLargeProgrammableDoor();
    NBTTagCompound settings = template.itemSettings();
    settings.func_74757_a("SpaceDoorSliding", true);
    settings.func_74768_a("SpaceSlideDirection", 3);
    settings.func_74757_a("SpaceFramed", false);
    settings.func_74757_a("SpaceDoorPanel", false);
    settings.func_74757_a("LargeDoorJoin", true);
    ItemStack stack = new ItemStack(door, 4);
    stack.func_77983_a("SpaceDoorSettings", settings);
    return stack;
  }

  private static void hatch(WorldServer world, EntityPlayerMP player) {
    // door must be set before doorStack(), which builds its stack from it.
    door = (BlockLargeProgrammableDoor) Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", "large_programmable_door"));
    ItemStack stack = doorStack();
    player.func_184611_a(EnumHand.MAIN_HAND, stack);
    // For rows z=1 and z=4, the first module is placed by clicking the east face of the block just
    // west of the shaft at hatchY.
    for (int z : new int[]{1, 4}) require(stack.func_77973_b().func_180614_a(player, world, new BlockPos(X0 - 1, hatchY, Z0 + z), EnumHand.MAIN_HAND, EnumFacing.EAST, 1, .95F, .5F) == EnumActionResult.SUCCESS, "first-row module z=" + z, world);
    for (int z : new int[]{1, 4}) {
      // A root found at X0+1 confirms the first module covers that cell before the second is
      // placed from X0+2.
      TileEntityLargeProgrammableDoor first = door.root(world, new BlockPos(X0 + 1, hatchY, Z0 + z));
      require(first != null, "first-row module installed z=" + z, world);
      require(stack.func_77973_b().func_180614_a(player, world, new BlockPos(X0 + 2, hatchY, Z0 + z), EnumHand.MAIN_HAND, EnumFacing.EAST, 1, .95F, .5F) == EnumActionResult.SUCCESS, "second-row module from the edge z=" + z, world);
    }
    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    root = door.root(world, new BlockPos(X0, hatchY, Z0));
    require(root != null && root.isHorizontal() && door.complete(world, root), "horizontal hatch installed", world);
    LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = root.joinedGroup();
    // Exactly a 2x2 group of four means all four placements joined into one hatch.
    require(group != null && group.columns == 2 && group.rows == 2 && group.members.size() == 4, "one joined 2x2 hatch", world);
    for (TileEntityLargeProgrammableDoor member : group.members)
      require(member.isXSplit() && !member.isFramed() && !member.hasPanel(), "every module opens in an X without frame or panel", world);
    // Later opening and closing act on the group's anchor.
    root = group.anchor;
  }

  private static boolean open(WorldServer world) {
    return world.func_180495_p(root.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN);
  }

  /**
   * Puts the view 10 blocks from the shaft centre, 20 degrees off the +z axis, 8 above the hatch,
   * pitched 35 degrees down; x = cx - 3.42 and z = cz + 9.40 give atan2(3.42, -9.40) = 160
   * degrees, so yaw is -160.
   */
  private static void camera(EntityPlayerMP player) {
    double cx = X0 + SIZE / 2.0, cz = Z0 + SIZE / 2.0, angle = Math.toRadians(20.0), distance = 10.0;
    double x = cx - distance * Math.sin(angle), z = cz + distance * Math.cos(angle);
    float yaw = (float) -Math.toDegrees(Math.atan2(cx - x, cz - z));
    double[] view = {x, hatchY + 8, z, yaw, 35.0};
    player.field_71135_a.func_147364_a(view[0], view[1], view[2], (float) view[3], (float) view[4]);
    camera = view;
  }

  // Pins the client player to the fixed camera view before each frame renders.
  @SubscribeEvent
  public void hold(TickEvent.RenderTickEvent event) {
    // Read once, since camera is volatile and set from the server thread.
    double[] view = camera;
    Minecraft mc = Minecraft.func_71410_x();
    if (event.phase != TickEvent.Phase.START || view == null || mc.field_71439_g == null) return;
    EntityPlayerSP p = mc.field_71439_g;
    p.field_71075_bZ.field_75100_b = true;
    // Zero motion and equal paired position and rotation fields leave nothing from an earlier tick
    // to shift the frame.
    p.field_70179_y = p.field_70181_x = p.field_70159_w = 0.0;
    p.func_70080_a(view[0], view[1], view[2], (float) view[3], (float) view[4]);
    p.field_70169_q = p.field_70142_S = view[0];
    p.field_70167_r = p.field_70137_T = view[1];
    p.field_70166_s = p.field_70136_U = view[2];
    p.field_70758_at = p.field_70759_as = p.field_70126_B = (float) view[3];
    p.field_70127_C = (float) view[4];
    p.field_70727_aS = p.field_70726_aT = p.field_71107_bF = p.field_71109_bG = p.field_70141_P = p.field_70140_Q = 0.0F;
  }

  private static boolean run(WorldServer world, EntityPlayerMP player) {
    // At step 0 no controller exists yet.
    GearTileEntity arm = step == 0 ? null : arm(world);
    // Pre-increment: the first call sees 1 and the call reaching 4000 throws, bounding the whole
    // run.
    require(++ticks < 4_000, "bounded capture", world);
    switch (step) {
      case 0:
        build(world, player);
        player.field_71135_a.func_147364_a(X0 - 8, FLOOR.func_177956_o() + SECTIONS + 6, Z0 - 8, -45.0F, 30.0F);
        step = 1;
        return false;
      case 1:
        // Waits as many ticks as needed for the joined arm to become operational, then retracts
        // it.
        if (!arm.isOperational()) return false;
        arm.operator(player);
        arm.target(false);
        step = 2;
        return false;
      case 2: {
        if (!settled(world, arm, 0.0)) return false;
        require(arm.payload().placedCells(arm).size() == 36, "arm carries the whole 6x6 platform cells=" + arm.payload().placedCells(arm).size(), world);
        int lowered = -1;
        // Scans upward and keeps the first full platform, so lowered is the lowest such height.
        for (int y = ROOT.func_177956_o(); y <= ROOT.func_177956_o() + SECTIONS && lowered < 0; y++)
          if (platformAt(world, y)) lowered = y;
        // With raised height R = ROOT.y + SECTIONS, lowered = R - 4 passes and R - 3 fails; hatchY
        // then sits one block above the retracted platform.
        require(lowered > 0 && ROOT.func_177956_o() + SECTIONS - lowered >= 4, "retracted platform sits well below its raised height y=" + lowered, world);
        hatchY = lowered + 1;
        ground(world);
        hatch(world, player);
        camera(player);
        wait = ticks;
        step = 3;
        return false;
      }
      case 3:
        // 60 ticks settle before recording, so the first frames show the closed hatch.
        if (ticks - wait < 60) return false;
        phase = "closed";
        recording = true;
        wait = ticks;
        step = 4;
        return false;
      case 4:
        if (ticks - wait < 16) return false;
        phase = "opening";
        door.func_176512_a(world, root.func_174877_v(), true);
        // OPEN is checked at once, in the same tick as the toggle.
        require(open(world), "hatch opens", world);
        wait = ticks;
        step = 5;
        return false;
      case 5:
        if (ticks - wait < 26) return false;
        phase = "rising";
        // The operator is set again before every target change.
        arm.operator(player);
        arm.target(true);
        wait = ticks;
        step = 6;
        return false;
      case 6:
        // An arm error mentioning "block" is taken as the hatch obstructing the rise and fails at
        // once.
        require(!arm.error().toLowerCase(Locale.ROOT).contains("block"), "open hatch lets the platform through", world);
        if (!settled(world, arm, 1.0)) {
          // Rising and lowering each get 900 ticks.
          require(ticks - wait < 900, "platform rises", world);
          return false;
        }
        require(platformAt(world, ROOT.func_177956_o() + SECTIONS), "platform raised above the floor", world);
        phase = "raised";
        wait = ticks;
        step = 7;
        return false;
      case 7:
        if (ticks - wait < 24) return false;
        phase = "lowering";
        arm.operator(player);
        arm.target(false);
        wait = ticks;
        step = 8;
        return false;
      case 8:
        if (!settled(world, arm, 0.0)) {
          require(ticks - wait < 900, "platform lowers", world);
          return false;
        }
        phase = "lowered";
        wait = ticks;
        step = 9;
        return false;
      case 9:
        if (ticks - wait < 8) return false;
        phase = "closing";
        door.func_176512_a(world, root.func_174877_v(), false);
        // Closing comes only after the platform has settled back at 0.0 and 8 more ticks passed.
        require(!open(world), "hatch closes once the platform is clear", world);
        wait = ticks;
        step = 10;
        return false;
      case 10:
        // 36 ticks of closing frames, then recording stops and true sets complete for tick() to
        // write.
        if (ticks - wait < 36) return false;
        recording = false;
        return true;
      default:
        return false;
    }
  }
}
