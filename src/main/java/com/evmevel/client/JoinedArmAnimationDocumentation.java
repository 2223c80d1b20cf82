/*
 * Drives an in-game capture of five joined-arm scenes, one tick call at a time, until every scene
 * has passed. Per scene it rebuilds a test area and places and configures gear columns on the
 * integrated server thread. It then polls server state through a Future while waiting for the arms
 * to join on both sides. Once they have, `render` saves screenshots about every 50 ms, with a TSV
 * row each giving elapsed time, server progress and client rendered progress. `tick` retracts the
 * arm, waits at the retracted endpoint, extends it again and checks the extended endpoint. Failed
 * checks throw IllegalStateException naming the scene and phase.
 */
package com.evmevel.client;

import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.ArmHinge;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockColored;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Captures joined-arm animation frames together with a timing manifest. */
final class JoinedArmAnimationDocumentation {
  /**
   * Index in this array is the scene number; each name is also the frame subdirectory for that
   * scene.
   */
  private static final String[] NAMES = {"extender-platform", "sideways-extender-platform",
      "rotating-platform", "double-hinge-inward", "double-hinge-outward"};
  private static final BlockPos ROOT = new BlockPos(32, 80, 32);
  /**
   * −1 before the first tick, NAMES.length once every scene has passed.
   */
  private static int scene = -1;
  private static int settle;
  /**
   * 0 while recording before retraction, 1 waiting for the retracted endpoint, 2 waiting for the
   * extended endpoint, 4 once the scene has passed.
   */
  private static int phase;
  private static int frame;
  private static long started;
  private static long nextFrame;
  /**
   * Nanotime when both endpoint conditions were first seen together; 0 means not yet seen, so each
   * endpoint must hold for 700 ms.
   */
  private static long endpoint;
  private static File folder;
  private static PrintWriter manifest;
  /**
   * Server progress from the latest completed poll, written into each manifest row.
   */
  private static double authority;
  private static boolean recording;
  /**
   * Non-null while a server-thread poll is outstanding; cleared once its result is read.
   */
  private static Future<double[]> pendingState;

  private static BlockPos root() {
    // Scene 1 builds on a side face, so it uses ROOT moved by func_177981_b(2) and faces EAST; all
    // other scenes use ROOT facing UP.
    return scene == 1 ? ROOT.func_177981_b(2) : ROOT;
  }

  private static EnumFacing face() {
    return scene == 1 ? EnumFacing.EAST : EnumFacing.UP;
  }

  private static BlockPos at(int x, int y, int z) {
    // Local scene offsets are turned by ArmOrientation.vector for the current face before being
    // added to the root.
    return root().func_177971_a(ArmOrientation.vector(face(), new BlockPos(x, y, z)));
  }

  private static void require(boolean ok, String why) {
    if (!ok) throw new IllegalStateException("joined-arm animation " + scene + " phase=" + phase
        + ": " + why);
  }

  /**
   * Returns true only after the last scene passes, and false while work is still in progress.
   */
  static boolean tick(Minecraft mc, File output) throws Exception {
    if (scene == NAMES.length) return true;
    if (scene < 0 || phase == 4) {
      if (++scene == NAMES.length) {
        System.out.println(
            "[evmevel] joined-arm-docs PASS six construction captures and five real joined motion cycles");
        return true;
      }
      folder = new File(output, NAMES[scene]);
      // mkdirs must create the directory, so an output folder that already holds a scene
      // subdirectory fails the run.
      require(folder.mkdirs(), "new isolated frame directory");
      frame = 0;
      phase = 0;
      settle = 0;
      endpoint = 0L;
      // Setup runs on the server thread and this call blocks until it finishes, so the scene is
      // fully built before polling starts.
      mc.func_71401_C().func_175586_a(() -> {
        setup(mc.func_71401_C().func_71218_a(0),
            (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
        return null;
      }).get();
      mc.func_147108_a(null);
      mc.field_71474_y.field_74319_N = true;
      mc.field_71474_y.field_74320_O = 0;
      return false;
    }
    if (pendingState == null) {
      // The poll is only submitted here and read on a later tick, so the client thread never waits
      // for it.
      pendingState = mc.func_71401_C().func_175586_a(() -> {
        WorldServer world = mc.func_71401_C().func_71218_a(0);
        GearTileEntity member = (GearTileEntity) world.func_175625_s(root());
        GearTileEntity arm = member == null ? null : member.loadedController();
        // Checks run only once the controller has the expected column count (4 for extender scenes
        // 0 and 1, 3 for swing-arm scenes 2 to 4) or recording has already started.
        if (recording || arm != null && arm.isOperational()
            && arm.columns().size() == (scene >= 2 ? 3 : 4)) {
        require(arm != null && arm.isOperational(), "operational controller");
        require(arm.columns().size() == (scene >= 2 ? 3 : 4), "all documented columns joined");
        if (scene >= 3) {
          require(arm.hingeMode() == ArmHinge.Mode.DOUBLE, "documented Double hinge");
          require(arm.kinkDirection().ordinal()
              == ArmHinge.relativeKink(0, scene == 4), "documented relative kink");
        }
        // Retraction is commanded 0.8 s after recording begins, so the opening frames show the
        // extended pose.
        if (recording && phase == 0 && System.nanoTime() - started > 800000000L) {
          arm.target(false);
          phase = 1;
        }
        // Result is {server progress, 1 if ArmTransactions.locked reports the controller position,
        // 1 if the payload is materialized}.
        return new double[] {arm.progress(), ArmTransactions.locked(world, arm.func_174877_v()) ? 1.0D : 0.0D,
            arm.payload() != null && arm.payload().materialized() ? 1.0D : 0.0D};
        }
        // The placeholder reports locked = 1, so no endpoint check can pass on it.
        return new double[] {-1.0D, 1.0D, 0.0D};
      });
      return false;
    }
    if (!pendingState.isDone()) return false;
    double[] state = pendingState.get();
    pendingState = null;
    authority = state[0];
    if (!recording) {
      // Formation must finish within 400 completed polls, and recording cannot start before 50 of
      // them.
      require(++settle < 400, "bounded formation and client synchronization");
      if (settle < 50) return false;
      GearTileEntity raw = (GearTileEntity) mc.field_71441_e.func_175625_s(root());
      // The client copy of the controller must also show every column before recording, so the
      // frames never show a half-synchronized arm.
      if (raw == null || raw.loadedController() == null
          || raw.loadedController().columns().size() != (scene >= 2 ? 3 : 4)) return false;
      manifest = new PrintWriter(new File(folder, "frames.tsv"), "UTF-8");
      manifest.println("file\telapsed_ms\tserver_progress\tclient_progress");
      started = System.nanoTime();
      nextFrame = started;
      recording = true;
      return false;
    }
    // The whole retract-and-extend cycle must finish within 20 s of recording start.
    require(System.nanoTime() - started < 20000000000L, "bounded full motion cycle");
    GearTileEntity client = ((GearTileEntity) mc.field_71441_e.func_175625_s(root())).loadedController();
    double visual = GearRenderer.renderedProgress(client, mc.func_184121_ak());
    // Retracted endpoint: client and server progress both 0 and unlocked; extender scenes also
    // need the payload materialized.
    if (phase == 1 && visual == 0.0 && authority == 0.0 && state[1] == 0.0
        && (scene >= 2 || state[2] == 1.0)) {
      if (endpoint == 0L) endpoint = System.nanoTime();
      if (System.nanoTime() - endpoint > 700000000L) {
        mc.func_71401_C().func_175586_a(() -> {
          ((GearTileEntity) mc.func_71401_C().func_71218_a(0).func_175625_s(root())).loadedController()
              .target(true);
          return null;
        }).get();
        phase = 2;
        endpoint = 0L;
      }
    }
    // Extended endpoint: both progresses at 1, unlocked and payload materialized; after 700 ms the
    // manifest closes and at least 40 frames are required.
    if (phase == 2 && visual == 1.0 && authority == 1.0 && state[1] == 0.0 && state[2] == 1.0) {
      if (endpoint == 0L) endpoint = System.nanoTime();
      if (System.nanoTime() - endpoint > 700000000L) {
        recording = false;
        manifest.close();
        require(frame >= 40, "enough real frames");
        System.out.println("[evmevel] joined-arm-animation PASS " + NAMES[scene] + " frames="
            + frame + " full joined retraction reversal native endpoints");
        phase = 4;
      }
    }
    return false;
  }

  private static void setup(WorldServer world, EntityPlayerMP player) {
    // The box is cleared and rebuilt with field_150417_aV on layer y = 79 and field_150350_a
    // everywhere else, so earlier scenes leave nothing behind.
    for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-11, -1, -11),
        ROOT.func_177982_a(15, 10, 14))) {
      world.func_175713_t(p);
      world.func_180501_a(p, p.func_177956_o() == 79
          ? Blocks.field_150417_aV.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
    }
    if (scene == 1) {
      // Scene 1 adds a wall of the same block at x − 1 spanning eight layers and seven z
      // positions, for its EAST-facing placement.
      for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-1, 0, -1),
          ROOT.func_177982_a(-1, 7, 5)))
        world.func_180501_a(p, Blocks.field_150417_aV.func_176223_P(), 2);
    }
    GearBlock block = scene >= 2 ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.GEAR_EXTENDER;
    // Swing-arm scenes use three anchors in a row 3 apart; extender scenes use four corners of a 2
    // × 3 rectangle.
    int[][] anchors = scene >= 2 ? new int[][] {{0, 0}, {3, 0}, {6, 0}}
        : new int[][] {{0, 0}, {2, 0}, {0, 3}, {2, 3}};
    player.func_71033_a(GameType.CREATIVE);
    player.field_71075_bZ.field_75101_c = true;
    player.field_71075_bZ.field_75100_b = true;
    player.func_71016_p();
    for (int[] c : anchors) {
      world.func_180501_a(at(c[0], 1, c[1]), Blocks.field_150417_aV.func_176223_P(), 2);
      player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 2));
      // Each anchor gets a support block first, then two gear blocks placed with the item at local
      // y 1 and then y 0; every use must return SUCCESS.
      for (int n = 0; n < 2; n++)
        require(player.func_184614_ca().func_179546_a(player, world,
            at(c[0], 1 - n, c[1]), EnumHand.MAIN_HAND, face(), 0.5F, 0.5F, 0.5F)
            == EnumActionResult.SUCCESS, "normal supported placement");
      GearTileEntity arm = (GearTileEntity) world.func_175625_s(at(c[0], 0, c[1]));
      // The column's lowest block at local y 0 holds the tile entity that rebuilds and takes the
      // settings.
      require(arm.rebuild(), "column formation");
      NBTTagCompound settings = arm.settings();
      settings.func_74757_a("JoinArms", true);
      settings.func_74768_a("JoinRange", 3);
      settings.func_74768_a("Direction", 0);
      settings.func_74757_a("RotatePayload", false);
      // Only scene 0 carries a load; scenes 3 and 4 use a double hinge, and only scene 4 passes
      // true to relativeKink.
      settings.func_74757_a("CarryLoad", scene == 0);
      settings.func_74768_a("LoadHeight", 2);
      if (scene >= 3) {
        settings.func_74768_a("HingeMode", ArmHinge.Mode.DOUBLE.ordinal());
        settings.func_74757_a("MiddleHinge", true);
        settings.func_74768_a("KinkDirection", ArmHinge.relativeKink(0, scene == 4));
      }
      arm.configure(settings);
    }
    for (int x = 0; x <= (scene >= 2 ? 6 : 2); x++)
      for (int z = 0; z <= (scene >= 2 ? 0 : 3); z++)
        if (scene >= 2 || x == 0 || x == 2 || z == 0 || z == 3)
          world.func_180501_a(at(x, -2, z), Blocks.field_192443_dR.func_176223_P()
              .func_177226_a(BlockColored.field_176581_a, EnumDyeColor.LIGHT_BLUE), 2);
    if (scene == 0)
      world.func_180501_a(at(1, -2, 0).func_177984_a(), Blocks.field_150486_ae.func_176223_P(), 2);
    Vec3d target = new Vec3d(root()).func_72441_c(scene >= 2 ? 3.5D : 1.5D, 1.4D, scene >= 2 ? 1.0D : 1.8D);
    Vec3d eye = target.func_72441_c(scene == 1 ? 8.0D : -7.0D, 4.5D, -9.0D);
    Vec3d d = target.func_178788_d(eye);
    // Worked example, scene 0: d = (7, −4.5, 9) gives yaw atan2(−7, 9) ≈ −37.9° and pitch
    // −atan2(−4.5, 11.40) ≈ 21.5°; eye height is subtracted so the camera sits at eye.
    player.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(),
        eye.field_72449_c, (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
        (float) -Math.toDegrees(Math.atan2(d.field_72448_b, Math.hypot(d.field_72450_a, d.field_72449_c))));
    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    player.field_70179_y = 0.0D;
    player.field_70181_x = 0.0D;
    player.field_70159_w = 0.0D;
  }

  static void render(Minecraft mc) {
    // Frames are written only while recording and at least 50 ms apart, about 20 per second at
    // most.
    if (!recording || System.nanoTime() < nextFrame) return;
    try {
      long now = System.nanoTime();
      String name = String.format(Locale.ROOT, "frame-%04d.png", frame++);
      ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
          mc.func_147110_a()), "png", new File(folder, name));
      GearTileEntity arm = ((GearTileEntity) mc.field_71441_e.func_175625_s(root())).loadedController();
      // Each row pairs the last polled server progress with the client's rendered progress at the
      // current partial tick, and is flushed at once so a later failure keeps it.
      manifest.printf(Locale.ROOT, "%s\t%.3f\t%.6f\t%.6f%n", name, (now - started) / 1e6,
          authority, GearRenderer.renderedProgress(arm, mc.func_184121_ak()));
      manifest.flush();
      nextFrame = now + 50000000L;
    } catch (IOException failure) {
      throw new IllegalStateException(failure);
    }
  }
}
