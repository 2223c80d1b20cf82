/*
 * Runs an in-game sequence that moves a formed Core with each of three arm profiles and asserts
 * the results, with one static stage machine shared between the client tick and the integrated
 * server. Each client tick, tick sends the real controller click or the captured-Core mining click
 * once the client and server views agree, then runs run on the server thread and waits for it. run
 * sets up the fixture, waits for each motion to finish and checks ownership, chip and capability
 * data, the save round trip, and that captured cells refuse mining. Profiles 0 to 2 run in order;
 * profile 3 means every case passed.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Live checks that move a formed Core with each arm profile, using real controller clicks and captured-Core mining. */
@SideOnly(Side.CLIENT) public final class ArmCoreLiveChecks {
  /**
   * Reflective handle on the server handler's pending-teleport target, looked up under either of
   * two names; teleportPending treats a non-null value as an unconfirmed teleport.
   */
  private static final Field TELEPORT = ReflectionHelper.findField(NetHandlerPlayServer.class,
      "targetPos", "field_184362_y");
  private static final BlockPos ROOT = new BlockPos(2735, 110, 240);
  private static final ResourceLocation CAPS = ArmCoreFixture.CAPS;
  /**
   * profile picks the case (0 Extender mounted up, 1 Swing Arm mounted east, 2 Swing Arm mounted
   * up, 3 finished); ticks counts client ticks since the stage began, and prepared counts journal
   * callbacks.
   */
  private static int profile, stage, ticks, checks, prepared;
  private static boolean clicked;
  /**
   * camera holds the feet position location last set, which synced and readyToUse compare against
   * the player's position.
   */
  private static Vec3d camera, aim;
  private static BlockPos mineCell;
  /**
   * Saved payload snapshot that later captured-Core interactions must leave unchanged.
   */
  private static NBTTagCompound captured;
  private static BlockPos neighbour;
  private static String serverState = "not polled";
  private static EnumFacing mount() { return profile == 1 ? EnumFacing.EAST : EnumFacing.UP; }
  private static GearBlock block() { return profile == 0 ? GearRegistry.GEAR_EXTENDER
      : GearRegistry.GEAR_SWING_ARM; }

  /**
   * Counts every check, passed or not, for the final PASS line; a failure aborts with the current
   * profile, stage and tick count.
   */
  private static void need(boolean ok, String why) {
    checks++;
    if (!ok) throw new IllegalStateException("Core arm profile=" + profile + " stage=" + stage
        + " ticks=" + ticks + ": " + why);
  }
  private static GearTileEntity root(WorldServer w) {
    TileEntity raw = w.func_175625_s(ROOT);
    need(raw instanceof GearTileEntity, "controller installed");
    return (GearTileEntity) raw;
  }
  /**
   * Teleports the player so the eyes sit at eyes, facing target: yaw is atan2(-dx, dz) and pitch
   * is -atan2(dy, horizontal distance). A target one block toward +x gives yaw -90; a target
   * straight above gives pitch -90. Velocity is cleared so the player does not drift off the spot.
   */
  private static void location(EntityPlayerMP p, Vec3d eyes, Vec3d target) {
    Vec3d d = target.func_178788_d(eyes);
    p.field_71135_a.func_147364_a(eyes.field_72450_a, eyes.field_72448_b - p.func_70047_e(),
        eyes.field_72449_c, (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
        (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
        Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c))));
    // The teleport takes a feet position, so camera stores eyes lowered by the eye height to match
    // the entity position.
    camera = new Vec3d(eyes.field_72450_a, eyes.field_72448_b - p.func_70047_e(), eyes.field_72449_c);
    aim = target;
    p.field_70179_y = p.field_70181_x = p.field_70159_w = 0;
  }
  private static void rootLocation(EntityPlayerMP p) {
    // Eyes four blocks from the root's center along z, on the positive side for profile 1 and the
    // negative side otherwise, at the center's height.
    location(p, new Vec3d(ROOT).func_72441_c(0.5, 0.5, profile == 1 ? 4.5 : -3.5),
        new Vec3d(ROOT).func_72441_c(0.5, 0.5, 0.5));
  }
  /**
   * Client side is ready when in creative, on slot 0, empty-handed and within 0.2 blocks of camera
   * (squared distance below 0.04).
   */
  private static boolean synced(Minecraft mc) {
    return mc.field_71442_b.func_178889_l() == GameType.CREATIVE
        && mc.field_71439_g.field_71071_by.field_70461_c == 0
        && mc.field_71439_g.func_184614_ca().func_190926_b()
        && camera != null && mc.field_71439_g.func_70092_e(camera.field_72450_a,
        camera.field_72448_b, camera.field_72449_c) < 0.04;
  }
  private static boolean teleportPending(EntityPlayerMP player) {
    try { return TELEPORT.get(player.field_71135_a) != null; }
    catch (IllegalAccessException failure) { throw new IllegalStateException("Teleport readiness probe", failure); }
  }
  /**
   * The client must see the expected arm block, mount and progress: 1 before the stage 1 click,
   * which drives it to 0, and 0 before the stage 5 click, which returns it to 1. The server half
   * runs on the server thread and blocks until it answers, with a tighter 0.01 block tolerance.
   */
  private static boolean readyToUse(Minecraft mc) throws Exception {
    TileEntity client = mc.field_71441_e.func_175625_s(ROOT);
    if (!(client instanceof GearTileEntity) || mc.field_71441_e.func_180495_p(ROOT).func_177230_c() != block()
        || ((GearTileEntity) client).mountDirection() != mount()
        || ((GearTileEntity) client).progress() != (stage == 1 ? 1 : 0)) return false;
    return mc.func_71401_C().func_175586_a(() -> {
      EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
      return !teleportPending(p) && p.field_71134_c.func_73081_b() == GameType.CREATIVE
          && p.field_71071_by.field_70461_c == 0 && p.func_184614_ca().func_190926_b()
          && p.func_70092_e(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c) < 0.0001;
    }).get();
  }
  /**
   * The payload must carry all 27 cells, each keeping the capability value 22, with exactly one
   * Core cell holding the data chip.
   */
  private static void ownership(GearTileEntity arm) {
    ArmPayload p = arm.payload();
    need(p != null && p.blocks.cells.size() == 27, "all27 reservations follow contacted Part");
    ArmCorePayload.validate(p.blocks);
    int owners = 0;
    for (VehicleStructure.Cell c : p.blocks.cells) {
      need(c.tileData().func_74775_l("ForgeCaps").func_74775_l(CAPS.toString())
          .func_74762_e("Representation") == 22, "original opaque physical capability retained");
      if (c.state.func_177230_c() instanceof BlockConstructorCore) {
        owners++;
        need(new ItemStack(c.tileData().func_74775_l("InsertedToken")).func_77973_b()
            == ModItems.DATA_CHIP, "one inserted chip retained");
      }
    }
    need(owners == 1, "one complete formed owner");
  }

  /**
   * Returns true only once profile reaches 3, since run returns false on every path; the property
   * flags hand the whole tick to other check classes instead.
   */
  public static boolean tick(Minecraft mc) throws Exception {
    if ("true".equals(System.getenv("VANDOR_LABS_OBSERVER_ARM_POWER_ONLY")))
      return ObserverArmPowerChecks.tick(mc) && ObserverDuctMotionChecks.tick(mc);
    if (Boolean.getBoolean("evmevel.armCoreGapOnly")) return ArmCoreGapLiveChecks.tick(mc);
    if (Boolean.getBoolean("evmevel.armCoreUseOnly")) return ArmCoreUseLiveChecks.tick(mc);
    if (profile == 3) {
      System.out.println("[evmevel] arm-live PASS arm-core checks=" + checks
          + " ordinary placement contacted Part wholeCore Extender Rotating both modes native "
          + "yaw edits captured mining/use refusal opaque capabilities async journals reload "
          + "reversal");
      return true;
    }
    ArmCoreFixture.enableCaps();
    mc.func_147108_a(null);
    // Each stage gets fewer than 700 client ticks; the message dumps the client state and the last
    // server poll.
    need(++ticks < 700, "bounded motion mode=" + mc.field_71442_b.func_178889_l()
        + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
        + " held=" + mc.field_71439_g.func_184614_ca()
        + " pos=" + mc.field_71439_g.func_174791_d() + " camera=" + camera
        + " synced=" + synced(mc) + " clicked=" + clicked + " server=" + serverState);
    // clicked stops a second click within one stage; the packet hits the face of the mount
    // direction at the block's center.
    if ((stage == 1 || stage == 5) && !clicked && synced(mc) && readyToUse(mc)) {
      mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(ROOT,
          mount(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
      clicked = true;
    }
    // Mining starts only when the client's own ray resolves to the harvest target chosen on the
    // server, so the real client path produces the dig packet.
    if (stage == 3 && synced(mc) && readyToUse(mc) && mc.field_71476_x != null
        && mc.field_71476_x.hitInfo instanceof ArmPayloadHarvest.Target) {
      ArmPayloadHarvest.Target target = (ArmPayloadHarvest.Target) mc.field_71476_x.hitInfo;
      if (target.root.equals(ROOT) && target.cell.equals(mineCell)) {
        // The screenshot goes to the directory named by the evmevel.reprolab property.
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
            mc.func_147110_a()), "png", new File(System.getProperty("evmevel.reprolab"),
            "arm_core_captured.png"));
        mc.field_71442_b.func_180511_b(ROOT, mc.field_71476_x.field_178784_b);
        // The 12-tick wait in stage 4 is counted from here.
        stage = 4; ticks = 0;
      }
    }
    // Schedules run on the server thread and waits for it, so client and server steps never
    // overlap within a tick.
    return mc.func_71401_C().func_175586_a(() -> run(mc.func_71401_C().func_71218_a(0),
        mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
  }

  private static boolean run(WorldServer w, EntityPlayerMP player) {
    if (stage == 0) {
      neighbour = ArmCoreFixture.setup(w, player, profile);
      prepared = 0;
      // Counts each "prepared" journal point and asserts it arrives on the server thread; stage 5
      // needs at least one.
      ArmTransactions.testFault = point -> {
        if (point.equals("prepared")) {
          need(w.func_73046_m().func_152345_ab(), "journal preparation callback on server thread");
          prepared++;
        }
      };
      rootLocation(player);
      player.field_71069_bz.func_75142_b();
      stage = 1; ticks = 0; clicked = false;
      return false;
    }
    GearTileEntity arm = root(w);
    // While the transaction lock is held nothing is checked; the stage simply waits.
    boolean locked = ArmTransactions.locked(w, ROOT);
    serverState = "progress=" + arm.progress() + " target=" + arm.target() + " lock=" + locked
        + " teleportPending=" + teleportPending(player)
        + " payload=" + (arm.payload() == null ? "none" : arm.payload().materialized() ? "native" : "captured")
        + " error=" + arm.error()
        + " pos=" + player.func_174791_d() + " mode=" + player.field_71134_c.func_73081_b()
        + " held=" + player.func_184614_ca();
    // ticks is reset to 0 on each stage change, so every stage logs its first poll.
    if (ticks % 100 == 0) System.out.println("[evmevel] arm-core poll profile=" + profile
        + " stage=" + stage + " clicked=" + clicked + " " + serverState);
    if (locked) return false;
    // Errors are tolerated only during the first 250 ticks of a stage.
    need(ticks < 250 || arm.error().isEmpty(), "motion error=" + arm.error());
    if (stage == 1) {
      // Waits until the click was sent, the arm reached progress 0 and a payload exists.
      if (!clicked || arm.progress() != 0 || arm.payload() == null) return false;
      ownership(arm);
      need(arm.payload().materialized() == (profile != 2), "supported native versus fractional endpoint");
      // Saves and reloads the arm in place so the second ownership check covers the reloaded
      // payload.
      NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
      arm.func_145839_a(saved);
      arm.operator(player);
      ownership(arm);
      // A materialized payload skips the mining stages and goes straight to the return click.
      if (arm.payload().materialized()) {
        TileEntityConstructor nativeCore = null;
        for (BlockPos at : arm.payload().placedCells(arm))
          if (w.func_175625_s(at) instanceof TileEntityConstructor)
            nativeCore = (TileEntityConstructor) w.func_175625_s(at);
        need(nativeCore != null, "one native Core at grid endpoint");
        nativeCore.cycleActivity();
        rootLocation(player);
        stage = 5; clicked = false; ticks = 0;
        return false;
      }
      // Activating each Core inside the captured view must leave the saved payload identical.
      captured = arm.payload().write();
      VehicleWorld view = arm.payload().view(arm);
      for (TileEntity t : view.tiles.values())
        if (t instanceof TileEntityConstructor) {
          BlockPos at = t.func_174877_v();
          ((TileEntityConstructor) t).core().func_180639_a(view, at, view.func_180495_p(at), player,
              EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
          need(captured.equals(arm.payload().write()), "captured activation cannot alter saved Core or chip");
        }
      // Picks the first cell and face where a ray from three blocks out along that face's normal
      // to the cell's world center hits a harvest target, then moves the player onto that ray.
      for (VehicleStructure.Cell cell : arm.payload().blocks.cells) {
        Vec3d center = arm.payload().transform(arm, 0.0,
            cell.pos.func_177958_n() + 0.5, cell.pos.func_177956_o() + 0.5,
            cell.pos.func_177952_p() + 0.5).func_178787_e(new Vec3d(ROOT));
        for (EnumFacing side : EnumFacing.values()) {
          Vec3d eyes = center.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(3));
          RayTraceResult hit = GearInteractions.trace(w, eyes, center);
          if (hit != null && hit.hitInfo instanceof ArmPayloadHarvest.Target) {
            mineCell = ((ArmPayloadHarvest.Target) hit.hitInfo).cell;
            location(player, eyes, hit.field_72307_f);
            stage = 3; ticks = 0;
            return false;
          }
        }
      }
      // No cell face yields a harvest target, so the mining check cannot run.
      throw new IllegalStateException("No actual captured Core ray");
    }
    if (stage == 4) {
      if (ticks < 12) return false;
      // After mining attempts the payload must still match the snapshot.
      need(captured.equals(arm.payload().write()), "actual captured mining packet refuses partial dismantle");
      ownership(arm);
      rootLocation(player);
      stage = 5; clicked = false; ticks = 0;
      return false;
    }
    if (stage == 5) {
      // Checked on every stage 5 poll, so the neighbour block must stay in place for the whole
      // return.
      need(w.func_180495_p(neighbour).func_177230_c() == Blocks.field_150347_e,
          "adjacent decoration not captured");
      // Waits for the return click to bring progress back to 1 with a native payload.
      if (!clicked || arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized())
        return false;
      ownership(arm);
      BlockPos owner = null;
      for (BlockPos at : arm.payload().placedCells(arm))
        if (w.func_175625_s(at) instanceof TileEntityConstructor) owner = at;
      need(owner != null && ((TileEntityConstructor) w.func_175625_s(owner)).formed(),
          "return restores complete native Core");
      need(prepared > 0, "real asynchronous journal reached durable preparation");
      need(((TileEntityConstructor) w.func_175625_s(owner)).func_70301_a(0).func_77973_b()
          == ModItems.DATA_CHIP, "native chip exactly once");
      // Only the fractional profile also checks that mining one native Part dismantles the whole
      // machine.
      if (profile == 2) {
        BlockPos part = null;
        for (BlockPos at : arm.payload().placedCells(arm))
          if (w.func_175625_s(at) instanceof TileEntityConstructorPart) { part = at; break; }
        need(part != null && player.field_71134_c.func_180237_b(part),
            "ordinary native Part mining dismantles complete machine");
        need(!((TileEntityConstructor) w.func_175625_s(owner)).formed()
            && ((TileEntityConstructor) w.func_175625_s(owner)).func_70301_a(0).func_190926_b(),
            "native dismantle returns chip and clears formed owner");
        int chips = 0;
        // Sums data chip stack sizes in dropped items within 8 blocks of the root; the total must
        // be exactly 1.
        for (EntityItem item : w.func_72872_a(EntityItem.class,
            new AxisAlignedBB(ROOT).func_186662_g(8)))
          if (item.func_92059_d().func_77973_b() == ModItems.DATA_CHIP)
            chips += item.func_92059_d().func_190916_E();
        need(chips == 1, "native dismantle drops inserted chip once");
      }
      // Clears the journal hook and advances to the next profile from stage 0.
      ArmTransactions.testFault = null;
      System.out.println("[evmevel] arm-core case PASS profile=" + profile + " native="
          + (profile != 2) + " cells=27 journals=real");
      profile++; stage = 0; ticks = 0;
    }
    return false;
  }

  private ArmCoreLiveChecks() {}
}
