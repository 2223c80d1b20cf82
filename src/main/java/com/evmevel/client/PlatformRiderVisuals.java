/*
 * Keeps a visual offset for the local player while a platform carries them. receive applies each
 * motion message to the player and adds the resulting position delta to the other six tracked
 * fields as well. It then feeds the delta to the smoothing buffer and stores the support block,
 * surface index and progress. On each render tick's opening phase, frame saves nine fields, adds
 * the smoothed offset, or an offset taken from a nearby gear's rendered pose, and the END phase
 * writes the saved values back. All state is static and is cleared when the local player changes
 * or fails frame's checks.
 */
package com.evmevel.client;

import com.evmevel.animation.PlatformMotionSmoothing;
import com.evmevel.animation.VisualClock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.network.MessagePlatformMotion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Applies the platform carry offset to the local player at the start of each
 * render frame and restores the saved positions at the end of that frame, so
 * only rendering sees the offset.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
@SideOnly(Side.CLIENT)
public final class PlatformRiderVisuals {
  /**
   * time() passes System.nanoTime and a flag read from the client to this clock; both
   * MOTION.accept and the per-frame reads use its samples.
   */
  private static final VisualClock CLOCK = new VisualClock();
  private static final PlatformMotionSmoothing MOTION = new PlatformMotionSmoothing();
  /**
   * owner is the player the smoothing state belongs to. rendered is non-null only between a
   * frame's opening and END phases, and names the player whose fields currently carry the offset.
   */
  private static EntityPlayer owner, rendered;
  private static double ox, oy, oz;
  private static BlockPos arm;
  /**
   * surface indexes the gear's box list. received stores the player's field_70173_aa at the last
   * applied message; armOffset ignores the support once that value has advanced by more than 20.
   */
  private static int surface, received;
  /**
   * NaN means the gear's own current progress is used for the physical pose.
   */
  private static double supportProgress;
  /**
   * Nine values in three triples, written in frame's opening phase and copied back in END.
   */
  private static final double[] SAVED = new double[9];

  private static double time() {
    return CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x().func_147113_T());
  }

  public static void receive(MessagePlatformMotion m) {
    EntityPlayer p = Minecraft.func_71410_x().field_71439_g;
    // A new local player, or none, discards the buffered motion and the support so stale offsets
    // are never applied to another entity.
    if (p != owner) { MOTION.clear(); arm = null; owner = p; }
    if (p == null) return;
    double ox0 = p.field_70165_t, oy0 = p.field_70163_u, oz0 = p.field_70161_v;
    // If the message does not apply, the previous support, surface and progress stay in place.
    if (!m.apply(p)) return;
    double dx = p.field_70165_t - ox0, dy = p.field_70163_u - oy0, dz = p.field_70161_v - oz0;
    p.field_70169_q += dx; p.field_70167_r += dy; p.field_70166_s += dz;
    p.field_70142_S += dx; p.field_70137_T += dy; p.field_70136_U += dz;
    // The vertical part comes from the message's verticalDisplacement rather than from dy.
    MOTION.accept(dx, m.verticalDisplacement(), dz, time());
    arm = m.supportPosition();
    surface = m.supportSurface();
    supportProgress = m.supportProgress();
    received = p.field_70173_aa;
  }

  @SubscribeEvent
  public static void frame(TickEvent.RenderTickEvent e) {
    // Any phase other than END is treated as the frame start. END restores the nine fields only if
    // an offset was applied this frame.
    if (e.phase == TickEvent.Phase.END) {
      if (rendered != null) {
        rendered.field_70165_t = SAVED[0]; rendered.field_70163_u = SAVED[1]; rendered.field_70161_v = SAVED[2];
        rendered.field_70169_q = SAVED[3]; rendered.field_70167_r = SAVED[4]; rendered.field_70166_s = SAVED[5];
        rendered.field_70142_S = SAVED[6]; rendered.field_70137_T = SAVED[7]; rendered.field_70136_U = SAVED[8];
        rendered = null;
      }
      return;
    }

    Minecraft mc = Minecraft.func_71410_x();
    EntityPlayer p = mc.field_71439_g;
    // Any of these conditions, including a value above 0.1 in field_70181_x, clears the state and
    // skips the offset. rendered stays null, so END has nothing to restore.
    if (p != owner || p == null || p.field_70128_L || p.func_184218_aH()
        || p.field_71075_bZ.field_75100_b || p.field_70181_x > 0.1d) {
      MOTION.clear(); arm = null; owner = p; return;
    }
    double tick = time();
    ox = MOTION.x(tick); oy = MOTION.y(tick); oz = MOTION.z(tick);
    // A live gear support may replace the smoothed offset with the rendered one.
    armOffset(mc, p, e.renderTickTime);
    rendered = p;
    // Values are saved before offset changes them, so END restores exactly the unshifted fields.
    SAVED[0] = p.field_70165_t; SAVED[1] = p.field_70163_u; SAVED[2] = p.field_70161_v;
    SAVED[3] = p.field_70169_q; SAVED[4] = p.field_70167_r; SAVED[5] = p.field_70166_s;
    SAVED[6] = p.field_70142_S; SAVED[7] = p.field_70137_T; SAVED[8] = p.field_70136_U;
    offset(p, ox, oy, oz);
  }

  private static void armOffset(Minecraft mc, EntityPlayer p, float partial) {
    // Keeps the smoothed offset unless there is a world, a support block from a message no more
    // than 20 ticks old, and a passing check on that position.
    if (mc.field_71441_e == null || arm == null || p.field_70173_aa - received > 20
        || !mc.field_71441_e.func_175667_e(arm)) return;
    TileEntity raw = mc.field_71441_e.func_175625_s(arm);
    if (!(raw instanceof GearTileEntity)) return;
    GearTileEntity gear = (GearTileEntity) raw;
    // Only an operational gear whose payload exists and is not materialized can replace the
    // offset.
    if (!gear.isOperational() || gear.payload() == null || gear.payload().materialized()) return;
    List<AxisAlignedBB> physical = GearGeometry.boxes(gear, Double.isNaN(supportProgress)
        ? gear.progress() : supportProgress);
    // The surface index must exist in the physical box list. The rendered list is checked only on
    // its upper bound, since a negative index has already returned here.
    if (surface < 0 || surface >= physical.size()) return;
    AxisAlignedBB support = physical.get(surface);

    AxisAlignedBB body = p.func_174813_aQ();
    // Only adjust while the rider is near the support surface in either its
    // physical or its rendered pose.
    double interpolatedProgress = GearRenderer.renderedProgress(gear, partial);
    List<AxisAlignedBB> renderedBoxes = GearGeometry.boxes(gear, interpolatedProgress);
    if (surface >= renderedBoxes.size()) return;
    AxisAlignedBB interpolated = renderedBoxes.get(surface);
    AxisAlignedBB contactBounds = support.union(interpolated);
    // For example, with a physical top of 2.0 and a rendered top of 2.3, the body's minY must lie
    // between 1.5 and 2.8.
    double yTolerance = 0.5d;
    if (body.minY < Math.min(support.maxY, interpolated.maxY) - yTolerance
        || body.minY > Math.max(support.maxY, interpolated.maxY) + yTolerance) return;
    // The body must overlap the union of both boxes in X and Z; a gap on either axis keeps the
    // smoothed offset.
    if (body.maxX < contactBounds.minX || body.minX > contactBounds.maxX
        || body.maxZ < contactBounds.minZ || body.minZ > contactBounds.maxZ) return;

    // Horizontal shift is the difference between the rendered and physical box
    // centres; vertically the rider is placed on the rendered top.
    ox = (interpolated.minX + interpolated.maxX - support.minX - support.maxX) / 2.0d;
    // The subtracted term interpolates between field_70137_T and field_70163_u by the partial
    // tick, so the result is the gap from that point up to the rendered top.
    oy = interpolated.maxY
        - (p.field_70137_T + (p.field_70163_u - p.field_70137_T) * partial);
    oz = (interpolated.minZ + interpolated.maxZ - support.minZ - support.maxZ) / 2.0d;
  }

  /**
   * Shifts all three triples by the same amount, so differences between them are unchanged.
   */
  private static void offset(EntityPlayer p, double x, double y, double z) {
    p.field_70165_t += x; p.field_70163_u += y; p.field_70161_v += z;
    p.field_70169_q += x; p.field_70167_r += y; p.field_70166_s += z;
    p.field_70142_S += x; p.field_70137_T += y; p.field_70136_U += z;
  }

  /**
   * Sum of absolute components of the last offset set by frame or armOffset; END does not reset
   * it.
   */
  public static double activeOffset() { return Math.abs(ox) + Math.abs(oy) + Math.abs(oz); }
  private PlatformRiderVisuals() {}
}
