/*
 * Runs an in-game client check that builds arm fixtures on the integrated server, carries the
 * player on the arm's platform, and fails if the rider teleports, turns, falls off or is rendered
 * apart from the platform. tick is polled on the client thread; it builds each fixture through a
 * server task, then waits for the client to see the setup before setting start. server then drives
 * the arm on the server thread and sets done, while render records rendered gaps for tick's final
 * checks. The three methods share static volatile flags, and an exception on the server thread is
 * stored in failure for tick to rethrow. Before the first fixture, packets checks the motion
 * message's wire format and supportFloorChecks checks the collision floor.
 */
package com.evmevel.gear;

import com.mojang.authlib.GameProfile;
import com.evmevel.client.PlatformRiderVisuals;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.motion.PlatformRiders;
import com.evmevel.network.MessagePlatformMotion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Handlers are static and registered on the client event bus, so all fixture state is static and
 * shared between the client and server threads.
 */
@SideOnly(Side.CLIENT)
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ArmRiderRuntimeChecks {
  /**
   * Base section of the arm: the floor sits at y 99, the sections at 100 to 102, the platform
   * block at 103, and the rider spawns with feet at y 104.
   */
  private static final BlockPos ROOT = new BlockPos(1807, 100, 0);
  /**
   * Non-null only while a fixture is running; the server task assigns it last, so the handlers
   * ignore the fixture until setup is complete.
   */
  private static volatile WorldServer world;
  /**
   * start is set by tick once the client sees the setup in place; done is set by server once the
   * return stroke has finished.
   */
  private static volatile boolean start, done;
  /**
   * Holds whatever server threw, because the world tick thread cannot fail the check itself; tick
   * rethrows it.
   */
  private static volatile Throwable failure;
  /**
   * 0 waits before moving, 1 moves the arm toward target(false), and 2 returns it toward
   * target(true).
   */
  private static volatile int stage;
  /**
   * The starting fixture comes from the evmevel.armRiderStart property; packet checks run only
   * when fixture is 0, and a value of 8 or more skips everything.
   */
  private static int fixture =
      Integer.getInteger("evmevel.armRiderStart", 0), ticks, teleport, frames, smoothed;
  /**
   * Absolute System.nanoTime limit, 45 seconds after each fixture's setup.
   */
  private static long deadline;
  private static EntityPlayerMP rider;
  private static GearTileEntity arm;
  /**
   * maxVisualGap is the largest rendered feet-to-platform distance seen in the current fixture,
   * and visualDetail records the values from that frame.
   */
  private static double firstYaw, maxVisualGap;
  private static String visualDetail;

  /**
   * Adds the current fixture and stage to the message, so a failure from either thread shows where
   * it happened.
   */
  private static void require(boolean ok, String why) {
    if (!ok)
      throw new IllegalStateException("arm-rider fixture=" + fixture + " stage=" + stage + ": " + why);
  }

  /**
   * Reflectively reads a private integer from the rider's server play handler; the checks treat
   * any change after the baseline as a teleport.
   */
  private static int teleports() {
    return (Integer)
        ObfuscationReflectionHelper.getPrivateValue(
            NetHandlerPlayServer.class, rider.field_71135_a, "field_184363_z");
  }

  /**
   * Returns false while a fixture is being built or is running, and true once all eight fixtures
   * have passed, or straight away when fixture starts at 8 or more.
   */
  public static boolean tick(Minecraft mc) throws Exception {
    // Any open screen is dismissed on every call.
    if (mc.field_71462_r != null) mc.func_147108_a(null);
    if (fixture >= 8) return true;
    if (failure != null) throw new IllegalStateException("Independent rider fixture", failure);
    // A null world means the next fixture must be built; the server task runs through the
    // scheduler, and get() blocks until it finishes, so the fixture state is complete before tick
    // returns.
    if (world == null) {
      if (fixture == 0) {
        packets(mc);
      }
      mc.func_147108_a(null);
      deadline = System.nanoTime() + 45_000_000_000L;
      start = done = false;
      smoothed = 0;
      frames = 0;
      maxVisualGap = 0;
      visualDetail = "";
      stage = ticks = 0;
      mc.func_71401_C().func_175586_a(() -> {
        WorldServer serverWorld = mc.func_71401_C().func_71218_a(0);
        rider = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        rider.func_71033_a(GameType.CREATIVE);
        rider.field_71075_bZ.field_75100_b = true;
        rider.func_71016_p();
        // Clears an 11 by 10 by 11 box around ROOT (y 99 to 108); only the y 99 layer becomes the
        // floor block.
        for (BlockPos at : BlockPos.func_177980_a(
            ROOT.func_177982_a(-5, -1, -5), ROOT.func_177982_a(5, 8, 5)))
          serverWorld.func_180501_a(
              at,
              at.func_177956_o() == 99
                  ? Blocks.field_150348_b.func_176223_P()
                  : Blocks.field_150350_a.func_176223_P(),
              2);
        // fixture % 4 picks the arm type, so fixtures 0 to 3 cover the four types once and
        // fixtures 4 to 7 repeat them with the delayed server tick.
        GearBlock block =
            new GearBlock[] {
              GearRegistry.GEAR_EXTENDER,
              GearRegistry.LARGE_GEAR_EXTENDER,
              GearRegistry.GEAR_SWING_ARM,
              GearRegistry.LARGE_GEAR_SWING_ARM
            }[fixture % 4];
        // Stacks three sections at ROOT, ROOT+1 and ROOT+2, all mounted upward, with the rider as
        // operator; only the bottom tile is kept as arm.
        for (int section = 0; section < 3; section++) {
          BlockPos at = ROOT.func_177981_b(section);
          serverWorld.func_180501_a(at, block.func_176223_P(), 2);
          GearTileEntity tile = (GearTileEntity) serverWorld.func_175625_s(at);
          tile.setMountDirection(EnumFacing.UP);
          tile.operator(rider);
        }
        arm = (GearTileEntity) serverWorld.func_175625_s(ROOT);
        require(arm.rebuild(), "supported three-section arm forms");
        // The block at ROOT+3 is the platform the rider stands on; it is placed after rebuild
        // succeeds, and stage 2 later checks that it has been restored.
        serverWorld.func_180501_a(ROOT.func_177981_b(3), Blocks.field_150348_b.func_176223_P(), 2);
        rider.func_71033_a(GameType.SURVIVAL);
        rider.func_70606_j(20);
        rider.field_70143_R = 0;
        rider.field_70159_w = rider.field_70181_x = rider.field_70179_y = 0;
        rider.field_71075_bZ.field_75100_b = false;
        rider.func_71016_p();
        // Places the rider at the platform centre, feet at y 104, yaw 17 and pitch 0; the teleport
        // baseline is read after this move.
        rider.field_71135_a.func_147364_a(ROOT.func_177958_n() + 0.5, 104, 0.5, 17, 0);
        firstYaw = 17;
        teleport = teleports();
        world = serverWorld;
        return null;
      }).get();
      return false;
    }
    require(System.nanoTime() < deadline, "bounded rider motion");
    // Waits for the client to see the platform block, survival mode, no flying, and a squared
    // distance of at most 0.1 from the spawn point before the server starts the stroke.
    if (!start) {
      if (mc.field_71441_e.func_180495_p(ROOT.func_177981_b(3)).func_177230_c() != Blocks.field_150348_b)
        return false;
      if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
          || mc.field_71439_g.field_71075_bZ.field_75100_b
          || mc.field_71439_g.func_70092_e(ROOT.func_177958_n() + 0.5, 104, 0.5) > 0.1) return false;
      mc.field_71439_g.field_70143_R = 0;
      start = true;
    }
    // The result checks run only once server has set done.
    if (!done) return false;
    // Ending checks: the rendered gap must stay under 0.2 blocks, more than 12 frames must have
    // rendered, and more than 4 frames must have had an active smoothing offset.
    require(
        maxVisualGap < 0.2,
        "rendered rider stays attached to rendered platform, max gap="
            + maxVisualGap
            + " "
            + visualDetail);
    require(frames > 12, "client rendered throughout transport");
    require(smoothed > 4, "support correction interpolates between packets");
    System.out.println(
        "[evmevel] arm-rider case PASS fixture="
            + fixture
            + " frames="
            + frames
            + " smoothFrames="
            + smoothed
            + " delay="
            + (fixture >= 4 ? 150 : 0)
            + "ms maxVisualGap="
            + maxVisualGap
            + " zero teleport handshakes");
    // Clearing world makes the next call build the next fixture.
    world = null;
    fixture++;
    if (fixture == 8)
      System.out.println("[evmevel] arm-rider PASS regular Large extender rotating standing player reversal normal delayed server independent rendering camera retained");
    return fixture == 8;
  }

  @SubscribeEvent
  public static void server(TickEvent.WorldTickEvent event) {
    // Ignores other worlds and runs only between start and done, while no failure has been stored.
    if (world == null || event.world != world || !start || done || failure != null) return;
    try {
      // In the START phase only the optional delay runs; all checks happen in the END phase.
      if (event.phase == TickEvent.Phase.START) {
        // Fixtures 4-7 run with a delayed server tick.
        if (fixture >= 4) Thread.sleep(150);
        return;
      }
      // Each stroke is capped at 239 END ticks.
      require(++ticks < 240, "bounded server stroke: " + arm.error());
      // Stage 0 lets 10 ticks settle, then takes the teleport baseline again before moving the
      // arm.
      if (stage == 0) {
        if (ticks < 10) return;
        System.out.println("[evmevel] arm-rider starting feet=" + rider.field_70163_u + " stone=" + world.func_180495_p(ROOT.func_177981_b(3)) + " progress=" + arm.progress());
        teleport = teleports();
        arm.target(false);
        stage = 1;
      } else {
        require(rider.func_110143_aJ() > 0, "rider survives");
        require(teleports() == teleport, "support motion never teleports or rubber-bands the player before=" + teleport + " now=" + teleports() + " progress=" + arm.progress() + " feet=" + rider.field_70163_u + " error=" + arm.error() + " support=" + PlatformRiders.diagnostic(rider));
        require(
            Math.abs(rider.field_70177_z - firstYaw) < 0.01, "camera direction retained");
        // The support height is checked only while a payload exists and the arm is not locked;
        // transform gives the payload's top-centre point relative to ROOT, which is then made a
        // world position.
        if (arm.payload() != null && !ArmTransactions.locked(world, ROOT)) {
          Vec3d top =
              arm.payload()
                  .transform(arm, arm.progress(), 0.5, 1, 0.5)
                  .func_178787_e(new Vec3d(ROOT));
          // The rider's box bottom must stay within 0.55 blocks of that top.
          require(
              Math.abs(rider.func_174813_aQ().field_72338_b - top.field_72448_b) < 0.55,
              "rider remains on support feet="
                  + rider.func_174813_aQ().field_72338_b
                  + " top="
                  + top.field_72448_b
                  + " progress="
                  + arm.progress());
        }
        // Extenders reverse once fully retracted and settled; swing arms reverse past halfway.
        if (stage == 1
            && (fixture % 4 < 2
                ? arm.progress() == 0
                    && arm.payload() != null
                    && arm.payload().materialized()
                    && !ArmTransactions.locked(world, ROOT)
                : arm.progress() < 0.5)) {
          arm.target(true);
          stage = 2;
        }
        // Stage 2 ends at full progress once unlocked, and the platform block must be back at
        // ROOT+3.
        if (stage == 2 && arm.progress() == 1 && !ArmTransactions.locked(world, ROOT)) {
          require(world.func_180495_p(ROOT.func_177981_b(3)).func_177230_c() == Blocks.field_150348_b, "platform restores under rider");
          done = true;
        }
      }
    } catch (Throwable problem) {
      failure = problem;
    }
  }

  @SubscribeEvent
  public static void render(RenderWorldLastEvent event) {
    if (world == null || !start || done) return;
    // frames counts every rendered frame while a fixture runs; smoothed counts frames in which the
    // visual offset is above 1e-5.
    frames++;
    if (PlatformRiderVisuals.activeOffset() > 1.0e-5) smoothed++;
    // Compare the rendered feet against the client tile's rendered platform.
    Minecraft mc = Minecraft.func_71410_x();
    net.minecraft.tileentity.TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
    if (raw instanceof GearTileEntity) {
      GearTileEntity client = (GearTileEntity) raw;
      // Only measured while the client payload is not materialized, that is while it is drawn as
      // moving.
      if (client.payload() != null && !client.payload().materialized()) {
        double progress = GearRenderer.renderedProgress(client, event.getPartialTicks());
        Vec3d top = client.payload().transform(client, progress, 0.5, 1, 0.5).func_178787_e(new Vec3d(ROOT));
        // The feet height is interpolated between the two Y fields using the partial tick,
        // matching the rendered progress at the same partial tick.
        double feet = mc.field_71439_g.field_70137_T + (mc.field_71439_g.field_70163_u - mc.field_71439_g.field_70137_T) * event.getPartialTicks();
        double gap = Math.abs(feet - top.field_72448_b);
        if (gap > maxVisualGap) {
          maxVisualGap = gap;
          visualDetail = "authority=" + client.progress() + " visual=" + progress + " feet=" + feet + " physical=" + mc.field_71439_g.func_174813_aQ().field_72338_b + " top=" + top.field_72448_b + " offset=" + PlatformRiderVisuals.activeOffset();
        }
      }
    }
  }

  /**
   * Tests the message on a detached player entity, so no world or network is involved.
   */
  private static void packets(Minecraft mc) {
    EntityOtherPlayerMP player =
        new EntityOtherPlayerMP(
            mc.field_71441_e, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "PlatformCheck"));
    player.func_70107_b(0, 100, 0);
    player.field_70181_x = 0;
    player.field_70145_X = false;
    player.field_71075_bZ.field_75100_b = false;
    // Moves from y 100 to 100.125 with a horizontal step of 0.1 on x; decoding and applying it
    // must leave the player at x 0.1 and y 100.125.
    MessagePlatformMotion original =
        new MessagePlatformMotion(player, 100, 100 + 0.125).withHorizontal(0.1, 0);
    ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
    original.toBytes(bytes);
    require(bytes.readableBytes() == 60, "sequenced support packet is 60 bytes (previously 52)");
    MessagePlatformMotion decoded = new MessagePlatformMotion();
    decoded.fromBytes(bytes);
    bytes.release();
    require(Math.abs(decoded.verticalDisplacement() - 0.125) < 1e-9 && decoded.apply(player) && Math.abs(player.field_70163_u - 100.125) < 1e-9 && Math.abs(player.field_70165_t - 0.1) < 1e-9, "packet round trip preserves displacement");
    // The same displacement applied twice is refused; after a newer message (100.125 to 100.25)
    // applies, the older original is refused too.
    require(!decoded.apply(player), "duplicate displacement is ignored");
    MessagePlatformMotion newer = new MessagePlatformMotion(player, 100.125, 100.25);
    require(newer.apply(player) && !original.apply(player), "older displacement is ignored");
    // Legacy layouts: one int and four doubles make 36 bytes, and two more doubles make 52.
    for (int length : new int[] {36, 52}) {
      bytes = io.netty.buffer.Unpooled.buffer();
      bytes
          .writeInt(player.field_71093_bK)
          .writeDouble(player.field_70165_t)
          .writeDouble(player.field_70161_v)
          .writeDouble(player.field_70163_u)
          .writeDouble(player.field_70163_u + 0.125);
      if (length == 52) bytes.writeDouble(0).writeDouble(0);
      decoded = new MessagePlatformMotion();
      decoded.fromBytes(bytes);
      bytes.release();
      require(decoded.apply(player), "legacy packet length " + length);
    }
    // Empty, truncated and overlong payloads are all refused.
    for (int length : new int[] {
          0, 35, 37, 51, 53, 59, 61, 79, 81, 4_096
        }) {
      bytes = io.netty.buffer.Unpooled.buffer();
      bytes.writeZero(length);
      boolean refused = false;
      try {
        new MessagePlatformMotion().fromBytes(bytes);
      } catch (IllegalArgumentException expected) {
        refused = true;
      } finally {
        bytes.release();
      }
      require(refused, "invalid packet length " + length);
    }
    // An arm reference adds a position, a surface and a progress value of 0.375 to the 60-byte
    // message, making 80 bytes.
    BlockPos support = new BlockPos(7, 120, -9);
    bytes = io.netty.buffer.Unpooled.buffer();
    new MessagePlatformMotion(player, 100, 100.125)
        .withArm(support, 17, 0.375)
        .toBytes(bytes);
    require(bytes.readableBytes() == 80, "arm pose reference adds 20 bytes to ordinary 60-byte motion");
    decoded = new MessagePlatformMotion();
    decoded.fromBytes(bytes);
    require(support.equals(decoded.supportPosition())
            && decoded.supportSurface() == 17
            && decoded.supportProgress() == 0.375
            && Math.abs(decoded.verticalDisplacement() - 0.125) < 1e-9,
        "arm support position/surface/step round trip");
    // Overwrite the support surface with a negative value; decoding must refuse it.
    bytes.readerIndex(0);
    // Byte offset 68 is where the surface integer is written in the 80-byte layout.
    bytes.setInt(68, -1);
    boolean refusedSurface = false;
    try {
      new MessagePlatformMotion().fromBytes(bytes);
    } catch (IllegalArgumentException expected) {
      refusedSurface = true;
    } finally {
      bytes.release();
    }
    require(refusedSurface, "negative arm support surface refused");
    bytes = io.netty.buffer.Unpooled.buffer();
    new MessagePlatformMotion(player, 100, 100.125).withArm(support, 17).toBytes(bytes);
    // The decoder from the arm round trip is reused on purpose; the next step checks that an
    // ordinary packet clears its leftover support fields.
    decoded.fromBytes(bytes);
    bytes.release();
    require(decoded.supportSurface() == 17 && Double.isNaN(decoded.supportProgress()), "legacy72 support packet remains readable without an explicit pose");
    bytes = io.netty.buffer.Unpooled.buffer();
    original.toBytes(bytes);
    decoded.fromBytes(bytes);
    bytes.release();
    require(decoded.supportPosition() == null && decoded.supportSurface() == -1, "ordinary packet clears a reused decoder's support reference");
    require(
        !new MessagePlatformMotion(player, player.field_70163_u, Double.NaN).apply(player),
        "nonfinite correction refused");
    // The gap from MAX_VALUE to -MAX_VALUE overflows to infinity, so the step must be refused like
    // NaN.
    require(
        !new MessagePlatformMotion(
                player, Double.MAX_VALUE, -Double.MAX_VALUE)
            .apply(player),
        "overflowing support displacement refused");
    supportFloorChecks(player);
    System.out.println(
        "[evmevel] platform-motion-packets PASS legacy36/52 ordinary60 arm80 bytes round-trip legacy36/52 duplicate reordered invalid lengths nonfinite");
  }

  /**
   * The player is registered as supported, then each recentCollision call rewrites a copy of the
   * box list; identity checks show whether a box was replaced.
   */
  private static void supportFloorChecks(EntityPlayer player) {
    // A rising player a rounding error below the floor top keeps a safe floor
    // while the overhead obstacle stays in place.
    player.func_70107_b(0.5, 99.999923, 0.5);
    player.field_70181_x = 0.42;
    player.field_70122_E = false;
    // At y 99.999923 the player is below the floor top of 100; the first box must be swapped for
    // one whose top equals the feet, and the roof kept as the same instance.
    PlatformRiders.supported(player);
    AxisAlignedBB floor = new AxisAlignedBB(0, 99, 0, 1, 100, 1);
    AxisAlignedBB roof = new AxisAlignedBB(0, 101, 0, 1, 102, 1);
    List<AxisAlignedBB> boxes = new ArrayList<>(Arrays.asList(floor, roof));
    PlatformRiders.recentCollision(
        new GetCollisionBoxesEvent(player.field_70170_p, player, player.func_174813_aQ(), boxes));
    require(
        boxes.size() == 2
            && boxes.get(0).field_72337_e == player.func_174813_aQ().field_72338_b
            && boxes.get(1) == roof,
        "rounded native endpoint floor remains safe during rising movement; "
            + "overhead obstacle retained");
    // At y 100.25 the feet are above the floor, so the boxes stay as they are.
    player.func_70107_b(0.5, 100.25, 0.5);
    boxes = new ArrayList<>(Arrays.asList(floor, roof));
    PlatformRiders.recentCollision(
        new GetCollisionBoxesEvent(player.field_70170_p, player, player.func_174813_aQ(), boxes));
    require(
        boxes.get(0) == floor && boxes.get(1) == roof,
        "genuine jump leaves native floor and ceiling collisions unchanged");
    // Walking away from the supported position leaves the native collision unchanged.
    player.func_70107_b(2.5, 99.999923, 0.5);
    boxes = new ArrayList<>(Arrays.asList(floor));
    PlatformRiders.recentCollision(
        new GetCollisionBoxesEvent(player.field_70170_p, player, player.func_174813_aQ(), boxes));
    require(boxes.get(0) == floor, "walking away withdraws the recent support exception");
    // A box of a different height is not treated as the remembered floor.
    player.func_70107_b(0.5, 99.999923, 0.5);
    // Its top of 100.01 differs from the remembered floor height, so the box is kept.
    AxisAlignedBB different = new AxisAlignedBB(0, 99, 0, 1, 100.01, 1);
    boxes = new ArrayList<>(Arrays.asList(different));
    PlatformRiders.recentCollision(
        new GetCollisionBoxesEvent(player.field_70170_p, player, player.func_174813_aQ(), boxes));
    require(boxes.get(0) == different, "different-height obstruction never aliases the restored floor");
    System.out.println(
        "[evmevel] platform-native-floor PASS subpixel roundoff rising movement genuine jump ceiling obstruction walk-off");
  }

  /**
   * Static-only holder; never instantiated.
   */
  private ArmRiderRuntimeChecks() {}
}
