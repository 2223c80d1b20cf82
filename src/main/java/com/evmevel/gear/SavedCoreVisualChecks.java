/*
 * Runs a client-side, tick-driven check of a saved 27-cell arm core: it confirms the saved pose on
 * the server, moves the player to fixed camera spots, and takes screenshots while
 * ArmCoreTransitionObserver counts frames, draws and missing frames. `tick` is a state machine
 * driven by `stage`: 0 prepares the world and player, 1 and 3 wait until both sides agree on
 * position and state, 2 takes the close shot, 4 takes one arc shot, and 5 finishes. `nextArc`
 * chooses the next unblocked camera spot and loops back to stage 3. Static fields carry the
 * camera, counter baselines and the saved payload NBT across ticks, so only one run per class load
 * is possible.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.ArmCoreTransitionObserver;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class SavedCoreVisualChecks {
    /**
     * World position of the saved controller tile; every lookup and the payload's world offset use
     * it.
     */
    private static final BlockPos ROOT = new BlockPos(-73, 83, 145);
    private static final Field TELEPORT = ReflectionHelper.findField(NetHandlerPlayServer.class, "targetPos", "field_184362_y");
    /**
     * `arc` starts at -1, so the close shot uses 70 degrees FOV and the first `nextArc` call
     * yields arc 0.
     */
    private static int stage, ticks, checks, startFrame, startDraws, closeDraws, arc = -1, startMissing;
    private static boolean finished, terrainClear;
    /**
     * NaN means the camera aims straight at `center`; any other value fixes the yaw and sets pitch
     * to zero.
     */
    private static float heading = Float.NaN;
    private static Vec3d feet, center;
    private static NBTTagCompound original;

    /**
     * Every call adds to `checks`, which the PASS line reports; a failure throws with stage, tick
     * count and the observer's visibility text.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("saved-core-visual stage=" + stage + " ticks=" + ticks + ": " + why + " " + ArmCoreTransitionObserver.visibility());
    }

    private static GearTileEntity root(World world) {
        TileEntity raw = world.func_175625_s(ROOT);
        need(raw instanceof GearTileEntity, "saved physical controller exists");
        return (GearTileEntity) raw;
    }

    /**
     * Reads the reflected `targetPos` on the player's connection; a non-null value is treated as a
     * move that has not yet settled.
     */
    private static boolean pending(EntityPlayerMP p) {
        try { return TELEPORT.get(p.field_71135_a) != null; } catch (IllegalAccessException error) { throw new IllegalStateException(error); }
    }

    /**
     * Records `feet`, then derives yaw/pitch from the eye toward `center` and moves the player
     * there with motion zeroed. `terrainClear` is true only when a block ray trace from eye to
     * center hits nothing.
     */
    private static void location(EntityPlayerMP actor, Vec3d next) {
        feet = next;
        Vec3d eye = next.func_72441_c(0.0, actor.func_70047_e(), 0.0);
        Vec3d d = center.func_178788_d(eye);
        actor.field_71135_a.func_147364_a(next.field_72450_a, next.field_72448_b, next.field_72449_c,
            Float.isNaN(heading) ? (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)) : heading,
            Float.isNaN(heading) ? (float) -Math.toDegrees(Math.atan2(d.field_72448_b, Math.hypot(d.field_72450_a, d.field_72449_c))) : 0.0F);
        actor.field_70159_w = actor.field_70181_x = actor.field_70179_y = 0.0;
        terrainClear = actor.field_70170_p.func_147447_a(eye, center, false, true, false) == null;
    }

    /**
     * Blocks the client thread on a server-thread future, so client and server must both report
     * creative mode, slot 0 with an empty main hand, and feet within 0.01 blocks of `feet`. The
     * server side must also have no pending teleport.
     */
    private static boolean ready(Minecraft mc) throws Exception {
        TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
        if (!(raw instanceof GearTileEntity)) return false;
        GearTileEntity client = (GearTileEntity) raw;
        if (client.payload() == null || client.payload().blocks.cells.size() != 27
            || client.mode() != GearMotion.Mode.ROTATE || client.progress() != 0.0 || !client.isOperational()) return false;
        return feet != null && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
            && mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71439_g.func_184614_ca().func_190926_b()
            && mc.field_71439_g.field_71075_bZ.field_75100_b && mc.field_71439_g.func_70092_e(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) < 0.0001
            && mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                return !pending(p) && p.field_71134_c.func_73081_b() == GameType.CREATIVE &&
                    p.field_71071_by.field_70461_c == 0 && p.func_184614_ca().func_190926_b() &&
                    p.func_70092_e(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c) < 0.0001;
            }).get();
    }

    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (finished) return true;
        // Two client options are switched off every tick, since they could otherwise be toggled
        // back during the run.
        mc.field_71474_y.field_74336_f = mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74334_X = arc < 6 ? 70.0F : 90.0F;
        mc.func_147108_a(null);
        // The first 70 ticks are a settling delay; the next line fails the run once 1200 ticks
        // pass without finishing.
        if (++ticks < 70) return false;
        need(ticks < 1200, "bounded normal scene/camera setup client=" + mc.field_71439_g.func_174791_d());
        if (stage == 5) return finish();
        if (stage == 0) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                // Touches chunks x -6..-4, z 8..9, which include the controller's chunk (-73>>4 =
                // -5, 145>>4 = 9), before the tile is looked up.
                for (int x = -6; x <= -4; x++) for (int z = 8; z <= 9; z++) w.func_72964_e(x, z);
                GearTileEntity arm = root(w);
                need(arm.progress() == 0.0 && arm.mode() == GearMotion.Mode.ROTATE && arm.mountDirection() == EnumFacing.UP
                    && arm.hingeMode() == ArmHinge.Mode.DOUBLE && arm.direction() == GearMotion.Direction.SOUTH
                    && arm.kinkDirection() == GearMotion.Direction.SOUTH, "exact saved ROTATE/UP/Double/SOUTH+SOUTH pose");
                need(arm.payload() != null && !arm.payload().materialized() && arm.payload().blocks.cells.size() == 27, "saved single captured Core27");
                ArmCorePayload.validate(arm.payload().blocks);
                // Snapshot of the payload NBT; every arc shot compares against it to prove
                // observation did not change the machine.
                original = arm.payload().write();
                AxisAlignedBB b = arm.payload().blocks.bounds;
                // Camera target: the midpoint of the payload bounds, transformed by the arm at
                // progress 0, then shifted by ROOT into world coordinates.
                center = arm.payload().transform(arm, 0.0, (b.field_72340_a + b.field_72336_d) / 2.0, (b.field_72338_b + b.field_72337_e) / 2.0, (b.field_72339_c + b.field_72334_f) / 2.0).func_178787_e(new Vec3d(ROOT));
                EntityPlayerMP p = w.func_73046_m().func_184103_al().func_181057_v().get(0);
                // Creative mode with flight enabled and an emptied inventory lets `ready` match
                // the player state exactly.
                p.func_71033_a(GameType.CREATIVE); p.func_70095_a(false); p.field_71075_bZ.field_75100_b = p.field_71075_bZ.field_75101_c = true; p.func_71016_p();
                p.field_71071_by.field_70461_c = 0; p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a); p.field_71069_bz.func_75142_b(); p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                return null;
            }).get();
            // Placed cells are computed on the server thread and then handed to the observer so it
            // knows which blocks belong to the core.
            Set<BlockPos> cells = mc.func_71401_C().func_175586_a(() -> {
                GearTileEntity arm = root(mc.func_71401_C().func_71218_a(0));
                return arm.payload().placedCells(arm);
            }).get();
            ArmCoreTransitionObserver.installMachine(output, ROOT, cells, null);
            ArmCoreTransitionObserver.start();
            mc.func_71401_C().func_175586_a(() -> {
                location(mc.func_71401_C().func_184103_al().func_181057_v().get(0), new Vec3d(-75.0, 83.0, 139.0));
                return null;
            }).get();
            stage = 1; return false;
        }
        if (stage == 1 || stage == 3) {
            // Stage 3 also waits until the client yaw is within 0.01 degrees of the requested
            // heading, so the shot is not taken mid-turn.
            if (!ready(mc) || (!Float.isNaN(heading) && Math.abs(MathHelper.func_76142_g(mc.field_71439_g.field_70177_z - heading)) > 0.01)) return false;
            // Counter baselines; later stages work with differences from these values.
            startFrame = ArmCoreTransitionObserver.frames();
            startDraws = ArmCoreTransitionObserver.capturedDraws();
            startMissing = ArmCoreTransitionObserver.missingVisibleFrames();
            stage++; return false;
        }
        // Stages 2 and 4 wait until at least six frames have been rendered since the baseline.
        if (ArmCoreTransitionObserver.frames() - startFrame < 6) return false;
        if (stage == 2) {
            need(ArmCoreTransitionObserver.payloadInFrustum(), "close ss3 camera actually frames the saved posed Core");
            closeDraws = ArmCoreTransitionObserver.capturedDraws() - startDraws;
            need(closeDraws > 0, "positive actual Core geometry before screenshot heading arc");
            capture(mc, "saved-core-close.png");
            // The admission-guard check runs only when that JVM system property is true.
            if (Boolean.getBoolean("evmevel.savedCoreAdmissionGuards")) ArmCoreTransitionObserver.checkAdmissionGuards(root(mc.field_71441_e));
            nextArc(mc); return false;
        }
        need(stage == 4, "finite screenshot heading arc");
        int draws = ArmCoreTransitionObserver.capturedDraws() - startDraws, missing = ArmCoreTransitionObserver.missingVisibleFrames() - startMissing;
        capture(mc, "saved-core-arc-" + arc + ".png");
        System.out.println("[evmevel][saved-core-visual] arc=" + arc + " yaw=" + heading + " fov="
            + mc.field_71474_y.field_74334_X + " feet=" + feet + " draws=" + draws + " missing=" + missing
            + " terrainClear=" + terrainClear + " " + ArmCoreTransitionObserver.visibility());
        mc.func_71401_C().func_175586_a(() -> {
            GearTileEntity arm = root(mc.func_71401_C().func_71218_a(0));
            // Camera-only observation must leave progress at 0, target unset, and the payload NBT
            // equal to `original`.
            need(arm.progress() == 0.0 && !arm.target() && original.equals(arm.payload().write()),
                "saved captured ownership/settings unchanged during camera-only observation");
            return null;
        }).get();
        // Missing frames count as a failure only when no terrain lies between eye and center, so
        // blocks in the way are not blamed on rendering.
        if (terrainClear && missing >= 2) {
            ArmCoreTransitionObserver.finish();
            need(false, "actual viewport-clipped Core BODY disappeared across " + missing
                + " frames at screenshot heading arc=" + arc + " yaw=" + heading
                + " draws=" + draws);
        }
        need(ArmCoreTransitionObserver.duplicateOwnerFrames() == 0,
            "one actual main-frame captured Core owner regardless root/fallback admission order");
        // Arcs 0..10 move on to the next spot; after arc 11 the run passes.
        if (arc < 11) { nextArc(mc); return false; }
        return finish();
    }

    /**
     * Saves the current framebuffer as a PNG under `mc.field_71412_D` with the given name.
     */
    private static void capture(Minecraft mc, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(mc.field_71412_D, name));
    }

    /**
     * Setting `finished` makes every later `tick` return true at once.
     */
    private static boolean finish() throws Exception { ArmCoreTransitionObserver.finish(); finished = true; System.out.println("[evmevel][saved-core-visual] PASS checks=" + checks + " actual BODY clipping screenshotN/NE/E70/90 close/back saved27/ROTATE/Double/noWorldMutation"); return true; }

    private static void nextArc(Minecraft mc) throws Exception {
        while (++arc < 12) {
            // The heading cycles in pairs through 180, 225 and 270; for example arc 3 gives
            // (3%6)/2 = 1, so 225, and arc 8 gives (8%6)/2 = 1, so 225 again.
            heading = new float[] {180.0F, 225.0F, 270.0F}[(arc % 6) / 2];
            boolean clear = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Even arcs stand on the base spot; odd arcs step 3 blocks back along the heading.
                double distance = (arc & 1) == 0 ? 0.0 : 3.0;
                double angle = Math.toRadians(heading);
                // For example, heading 225 at distance 3 gives sin and cos of -0.707, so x = -75 -
                // 2.12 = -77.12 and z = 139 + 2.12 = 141.12.
                Vec3d target = new Vec3d(-75.0 + distance * Math.sin(angle), 83.0, 139.0 - distance * Math.cos(angle));
                AxisAlignedBB body = new AxisAlignedBB(target.field_72450_a - 0.3, target.field_72448_b,
                    target.field_72449_c - 0.3, target.field_72450_a + 0.3, target.field_72448_b + p.field_70131_O, target.field_72449_c + 0.3);
                List<AxisAlignedBB> collisions = p.field_70170_p.func_184144_a(p, body);
                if (!collisions.isEmpty()) {
                    // An occupied camera spot is only skipped when it is a
                    // far spot off the north heading.
                    System.out.println("[evmevel][saved-core-visual] occupied invented camera arc="
                        + arc + " feet=" + target + " body=" + body + " collisions="
                        + collisions.subList(0, Math.min(6, collisions.size())) + " count="
                        + collisions.size());
                    // A near spot or any spot on the 180 heading must be free; otherwise the run
                    // fails instead of skipping.
                    need(distance > 0.0 && heading != 180.0F, "reported feet and proven failing north/back camera must remain unskipped");
                    return false;
                }
                location(p, target);
                return true;
            }).get();
            // The first free spot hands control to stage 3; an occupied spot returns false and the
            // loop tries the next arc.
            if (clear) { stage = 3; return; }
        }
        // Once all arcs up to 11 are used, stage 5 ends the run on the next tick.
        stage = 5;
    }

    private SavedCoreVisualChecks() {}
}
