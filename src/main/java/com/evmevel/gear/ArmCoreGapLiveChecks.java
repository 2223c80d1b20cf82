/*
 * Drives a scripted, client-side check of a saved gear arm through a series of numbered stages,
 * advanced one step per client tick. tick does client-only work and then runs server() on the
 * integrated server's thread. The two sides coordinate only through the static fields: stage,
 * ticks, sent, reloadMeasured and reloadRevision. The first fixture must refuse its stroke and
 * keep its captured payload and floor unchanged. A raised copy is then built, and its stroke,
 * reversal and reload are checked. measure samples the emitted Core/socket gap at several points
 * along the way.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.ArmCoreGapRenderChecks;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Runs only on the client, but server() and the lambdas in tick reach into the integrated server
 * directly, so the class needs a single-player world.
 */
@SideOnly(Side.CLIENT)
public final class ArmCoreGapLiveChecks {
    /**
     * Root of the saved fixture under test. It stays fixed after ROOT moves, so originalIntact can
     * still find the first construction.
     */
    private static final BlockPos ORIGINAL = new BlockPos(-73, 83, 145);
    /**
     * Root used by root(), location(), selectable() and the use message. Stage 20 repoints it to
     * the raised fixture, so every later stage works on that one.
     */
    private static BlockPos ROOT = ORIGINAL;
    /**
     * NBT of the captured payload taken at stage 0. Later writes must equal it exactly to show the
     * refusal and reload changed nothing.
     */
    private static NBTTagCompound originalPayload;
    /**
     * Counts journal callbacks that reported "prepared" through the test hook installed at stage
     * 20.
     */
    private static int prepared;
    /**
     * Block states under the original fixture, recorded at stage 0 in insertion order for
     * originalIntact.
     */
    private static final Map<BlockPos, IBlockState> ORIGINAL_TERRAIN = new LinkedHashMap<>();
    /**
     * Current stage: 0, 1, 2, 3, 20 and 30–34. ticks is reset to 0 on every change.
     */
    private static int stage;
    private static int ticks;
    /**
     * Warm-up counter for stage 1. It is never reset, which is harmless because stage 1 runs only
     * once.
     */
    private static int warm;
    private static int checks;
    /**
     * Number of successful measure calls. Stage 34 needs at least four.
     */
    private static int samples;
    /**
     * Set once the client has sent the use message for the current stage. The server reads it to
     * advance, and it is cleared again at stages 20 and 32.
     */
    private static boolean sent;
    private static boolean finished;
    private static boolean reloadMeasured;
    /**
     * Arm motion revision recorded right after a server-side reload. The client measures only once
     * its copy reports the same revision.
     */
    private static long reloadRevision;
    /**
     * Feet position chosen by location(). The client must be within 0.02 squared distance of it
     * before using the arm.
     */
    private static Vec3d camera;
    private static String state = "starting";
    // Pending teleport target on the server play handler; non-null until the client confirms the teleport.
    private static final Field TELEPORT = ReflectionHelper.findField(NetHandlerPlayServer.class, "targetPos", "field_184362_y");

    /**
     * Every assertion goes through here, so checks counts passed and failed ones alike. The
     * message carries stage, ticks and the last server state string for diagnosis.
     */
    private static void need(boolean pass, String why) {
        checks++;
        if (!pass) throw new IllegalStateException("saved-oculus-gap stage=" + stage + " age=" + ticks + " " + state + ": " + why);
    }

    /**
     * Resolves the block at ROOT to its controller tile. It returns null when the block there is
     * not a gear tile.
     */
    private static GearTileEntity root(World world) {
        TileEntity tile = world.func_175625_s(ROOT);
        return tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
    }

    /**
     * The reflected field is read from the player's server connection handler. A non-null value
     * means the last teleport has not been confirmed yet.
     */
    private static boolean pending(EntityPlayerMP actor) {
        try { return TELEPORT.get(actor.field_71135_a) != null; }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /**
     * Finds a spot from which the actor can look at the arm's base and hit the ROOT block itself.
     * Once found, it teleports the actor there facing that point.
     */
    private static void location(EntityPlayerMP actor, GearTileEntity arm) {
        for (AxisAlignedBB box : arm.collisionBoxes()) {
            // Only boxes near the base count. For example, with ROOT at y 83, boxes whose top is
            // above 84.1 are skipped.
            if (box.field_72337_e > ROOT.func_177956_o() + 1.1) continue;
            Vec3d target = new Vec3d((box.field_72340_a + box.field_72336_d) / 2.0,
                (box.field_72338_b + box.field_72337_e) / 2.0, (box.field_72339_c + box.field_72334_f) / 2.0);
            // Tries an eye point 3 blocks out along each horizontal side and 1.5 above the box
            // center, so that the player's body stands beside the arm.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                Vec3d eye = target.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(3.0)).func_72441_c(0.0, 1.5, 0.0);
                // The player-sized body, 0.6 wide, is built down from the eye by the eye height.
                // The spot is rejected if that body would collide with blocks or entities.
                AxisAlignedBB body = new AxisAlignedBB(
                    eye.field_72450_a - 0.30, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c - 0.30,
                    eye.field_72450_a + 0.30, eye.field_72448_b - actor.func_70047_e() + actor.field_70131_O, eye.field_72449_c + 0.30);
                if (!actor.field_70170_p.func_184144_a(actor, body).isEmpty()
                    || !actor.field_70170_p.func_72917_a(body, actor)) continue;
                RayTraceResult hit = GearInteractions.trace(actor.field_70170_p, eye, target);
                // The ray must land on the ROOT block, not on a payload cell. A hit on a payload
                // cell would select harvesting instead of using the arm.
                if (hit == null || hit.hitInfo instanceof ArmPayloadHarvest.Target || !hit.func_178782_a().equals(ROOT)) continue;
                Vec3d d = hit.field_72307_f.func_178788_d(eye);
                double feet = eye.field_72448_b - actor.func_70047_e();
                // Yaw and pitch point the look at the hit. For example, d = (0, -1.5, 3) gives yaw
                // 0 and pitch about +26.6, which is looking down.
                actor.field_71135_a.func_147364_a(eye.field_72450_a, feet, eye.field_72449_c,
                    (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                    (float) -Math.toDegrees(Math.atan2(d.field_72448_b, Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c))));
                camera = new Vec3d(eye.field_72450_a, feet, eye.field_72449_c);
                // Motion is zeroed so the client settles exactly on camera for the distance test
                // in tick.
                actor.field_70179_y = 0.0;
                actor.field_70181_x = 0.0;
                actor.field_70159_w = 0.0;
                return;
            }
        }
        // Reached only when no box and side produced a clear standing spot with a direct ray to
        // ROOT.
        throw new IllegalStateException("No saved arm base ray");
    }

    /**
     * Returns true once every stage has passed. An exception from need aborts the run.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (finished) return true;
        mc.field_71474_y.field_82881_y = false;
        mc.func_147108_a(null);
        // ticks resets at each stage change, so this limits each stage, not the whole run, to 600
        // ticks.
        need(++ticks < 600, "bounded actor/client journey mode=" + mc.field_71442_b.func_178889_l()
            + " hand=" + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_174791_d());
        if (ticks % 80 == 0) System.out.println("[evmevel][reprolab] saved-core-gap waiting stage=" + stage
            + " clientMode=" + mc.field_71442_b.func_178889_l()
            + " clientSlot=" + mc.field_71439_g.field_71071_by.field_70461_c
            + " clientHand=" + mc.field_71439_g.func_184614_ca() + " " + state);
        // Waits 20 ticks for the client to render the captured payload. It then saves a screenshot
        // into the directory named by the system property, takes the first gap sample and hands
        // off to stage 2.
        if (stage == 1 && ++warm >= 20) {
            GearTileEntity arm = root(mc.field_71441_e); if (arm != null && arm.payload() != null && !arm.payload().materialized()) {
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                    new File(System.getProperty("evmevel.reprolab"), "arm_core_gap_initial.png")); measure(arm); stage = 2; ticks = 0; }
        }
        // Use the arm only once the client stands at the chosen spot, empty-handed in survival, and the server agrees.
        if ((stage == 2 || stage == 30 || stage == 33) && !sent && camera != null
            && mc.field_71442_b.func_178889_l() == GameType.SURVIVAL && mc.field_71439_g.func_184614_ca().func_190926_b()
            && mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71439_g.field_71075_bZ.field_75100_b
            && mc.field_71439_g.func_70092_e(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c) < 0.02) {
            // Blocks the client thread until the server thread reports the first listed player's
            // state. The arm is used only when no teleport is pending, the player is in survival
            // and empty-handed in slot 0, and the arm is not locked.
            boolean ready = mc.func_71401_C().func_175586_a(() -> { EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                return !pending(p) && p.field_71134_c.func_73081_b() == GameType.SURVIVAL && p.func_184614_ca().func_190926_b()
                    && p.field_71071_by.field_70461_c == 0 && !ArmTransactions.locked(p.field_70170_p, ROOT); }).get();
            Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
            // Repeats the 5-block look trace on the client, so the use message is sent only when
            // the client really aims at ROOT.
            RayTraceResult hit = GearInteractions.trace(mc.field_71441_e, eye, eye.func_178787_e(mc.field_71439_g.func_70676_i(1.0F).func_186678_a(5.0)));
            if (ready && hit != null && hit.func_178782_a().equals(ROOT) && !(hit.hitInfo instanceof ArmPayloadHarvest.Target)) {
                // The sent flag makes this a one-shot per stage. server() notices it and moves to
                // the next stage.
                PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(ROOT)); sent = true; }
        }
        // While a stroke runs, every tick with a captured payload adds a gap sample.
        if (stage == 3 || stage == 31 || stage == 34) { GearTileEntity arm = root(mc.field_71441_e); if (arm != null && arm.payload() != null && !arm.payload().materialized()) measure(arm); }
        // Samples once after a reload, and only after the client's arm reaches the server's
        // recorded revision, so the reloaded state is what gets measured.
        if ((stage == 20 || stage == 32) && !reloadMeasured && ticks > 2) { GearTileEntity arm = root(mc.field_71441_e); if (arm != null && arm.motionRevision() == reloadRevision && arm.payload() != null && !arm.payload().materialized()) { measure(arm); reloadMeasured = true; } }
        // The server step runs on the server thread, and its result becomes tick's result.
        return mc.func_71401_C().func_175586_a(() -> server(mc.func_71401_C().func_71218_a(0), mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
    }

    private static boolean server(WorldServer world, EntityPlayerMP actor) {
        GearTileEntity arm = root(world); need(arm != null, "saved physical root available");
        // Rebuilt each tick so that any failure message shows the latest arm and actor state.
        state = "phase=" + arm.progress() + " target=" + arm.target() + " payload=" + (arm.payload() == null ? "none" : arm.payload().materialized() ? "native" : "captured") + " locked=" + ArmTransactions.locked(world, ROOT) + " error=" + arm.error() + " actorMode=" + actor.field_71134_c.func_73081_b() + " actorSlot=" + actor.field_71071_by.field_70461_c + " actorHand=" + actor.func_184614_ca() + " teleport=" + pending(actor);
        if (stage == 0) {
            // Stage 0 confirms the saved fixture before touching anything: ROTATE, DOUBLE hinge,
            // mounted UP, column height 5, two columns, at rest with a grid-aligned captured
            // payload.
            need(arm.mode() == GearMotion.Mode.ROTATE && arm.hingeMode() == ArmHinge.Mode.DOUBLE && arm.mountDirection() == EnumFacing.UP
                && arm.assembly().columnHeight() == 5 && arm.columns().size() == 2, "exact saved ROTATE Double fixture, not stays-level");
            need(arm.progress() == 0.0 && !arm.target() && arm.payload() != null && !arm.payload().materialized()
                && arm.payload().write().func_74767_n("GridAligned"), "unchanged previous saved captured grid-aligned endpoint");
            // Records the 3 by 8 strip of 24 blocks one layer below ORIGINAL (x 0..2, z -7..0) so
            // later stages can show the floor was never changed.
            originalPayload = arm.payload().write(); for (int x = 0; x < 3; x++) for (int z = -7; z <= 0; z++) { BlockPos at = ORIGINAL.func_177982_a(x, -1, z); ORIGINAL_TERRAIN.put(at, world.func_180495_p(at)); }
            ArmCoreFixture.emptyHands(actor, GameType.SURVIVAL); location(actor, arm); stage = 1; ticks = 0; return false;
        }
        if (stage == 2 && sent) { stage = 3; ticks = 0; return false; }
        // Stage 3 waits at least 20 ticks and for the arm to report an error. It then expects a
        // refusal with no movement, no lock and an unchanged payload.
        if (stage == 3) { if (ticks >= 20 && !arm.error().isEmpty()) {
            need(arm.progress() == 0.0 && !arm.target() && !ArmTransactions.locked(world, ROOT) && arm.payload() != null
                && !arm.payload().materialized(), "original tight-floor stroke safely refuses without moving or losing its captured owner");
            need(originalPayload.equals(arm.payload().write()), "original refusal retains byte-exact attachment snapshot");
            need(selectable(world, arm), "original refused Core remains posed-ray selectable");
            need(overlap(world, arm), "original saved floor really overlaps corrected raw Core");
            // Writes the arm to NBT and reads it back to simulate a reload. The operator and
            // client sync are restored afterwards, and the new revision tells the client when to
            // take its reload sample.
            NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound()); arm.func_145839_a(saved); arm.operator(actor); arm.sync();
            reloadRevision = arm.motionRevision();
            need(originalPayload.equals(arm.payload().write()), "original reload retains exact GridAligned snapshot and ownership");
            stage = 20; ticks = 0; reloadMeasured = false;
            System.out.println("[evmevel][reprolab] saved-core-gap original PASS contact/refusal/selectability/reload floorUNTOUCHED fullStrokeNOTclaimed");
            return false; } return false; }
        // Stage 20 continues only after the client's reload sample. Switching ROOT here redirects
        // all later root(), location() and trace checks to the raised fixture.
        if (stage == 20) { if (!reloadMeasured) return false; originalIntact(world);
            GearTileEntity raised = ArmCoreGapRaisedFixture.build(world, actor); ROOT = ArmCoreGapRaisedFixture.ROOT; location(actor, raised);
            // The hook asserts that each "prepared" journal callback runs on the server thread and
            // counts it for the final check.
            ArmTransactions.testFault = point -> { if ("prepared".equals(point)) { need(world.func_73046_m().func_152345_ab(), "real journal callback remains on server thread"); prepared++; } };
            stage = 30; ticks = 0; sent = false;
            System.out.println("[evmevel][reprolab] saved-core-gap variant RAISED separateOrdinaryConstruction root=" + ROOT + " floorLowerBy7 h5/twoColumns/ROTATE/Double/South");
            return false; }
        if (stage == 30 && sent) { stage = 31; ticks = 0; return false; }
        // An error fails the check only once 120 ticks have passed. The stroke counts as complete
        // when the arm is unlocked at progress 0 with a captured payload.
        if (stage == 31) { need(ticks < 120 || arm.error().isEmpty(), "raised clearance stroke refused");
            if (!ArmTransactions.locked(world, ROOT) && arm.progress() == 0.0 && arm.payload() != null && !arm.payload().materialized()) {
                need(arm.payload().blocks.cells.size() == 27 && arm.hingeMode() == ArmHinge.Mode.DOUBLE && arm.columns().size() == 2, "raised equivalent retains complete27 and matching joined mechanism");
                // Same NBT round trip as stage 3, this time compared against the payload taken
                // just before it.
                NBTTagCompound raw = arm.func_189515_b(new NBTTagCompound()); NBTTagCompound payload = arm.payload().write(); arm.func_145839_a(raw); arm.operator(actor); arm.sync();
                reloadRevision = arm.motionRevision(); need(payload.equals(arm.payload().write()), "raised captured reload retains exact snapshot");
                reloadMeasured = false; stage = 32; ticks = 0; return false; } return false; }
        // After the client's reload sample, the actor is moved to a fresh spot so the reversal use
        // can be sent.
        if (stage == 32) { if (!reloadMeasured) return false; location(actor, arm); stage = 33; ticks = 0; sent = false; return false; }
        if (stage == 33 && sent) { stage = 34; ticks = 0; return false; }
        if (stage == 34) { need(ticks < 120 || arm.error().isEmpty(), "raised native-rest reversal refused");
            // Reversal is complete when the arm is unlocked at progress 1 with its payload placed
            // back as native blocks.
            if (!ArmTransactions.locked(world, ROOT) && arm.progress() == 1.0 && arm.payload() != null && arm.payload().materialized()) {
                need(arm.payload().placedCells(arm).size() == 27, "raised zero-degree rest restores all27 native cells");
                // Exactly one placed cell may carry a constructor tile, so ownership is neither
                // lost nor duplicated.
                int owners = 0; for (BlockPos at : arm.payload().placedCells(arm)) if (world.func_175625_s(at) instanceof TileEntityConstructor) owners++;
                need(owners == 1, "one native formed owner after actual reversal"); need(prepared > 0, "real asynchronous ownership journal reaches durable preparation");
                // Final check that the first fixture is still untouched and the raised fixture is
                // intact. At least four gap samples must have been taken across the whole run.
                originalIntact(world); ArmCoreGapRaisedFixture.intact(world); need(samples >= 4, "actual emitted contact observed through raised reversal and reload");
                // The hook is cleared before finishing so later journal work no longer counts or
                // asserts.
                ArmTransactions.testFault = null; finished = true;
                System.out.println("[evmevel][reprolab] arm-live PASS saved-core-gap checks=" + checks + " samples=" + samples + " journals=" + prepared + " original=contact/safeRefusal/selectable/reload/floorUntouched variant=separateRaisedSameConstruction/fullStroke/reversal/nativeZeroRest/reload");
                return true; } return false; }
        return false;
    }

    private static void originalIntact(WorldServer world) {
        // Compares states by identity, which is valid because block states are shared instances.
        for (Map.Entry<BlockPos, IBlockState> e : ORIGINAL_TERRAIN.entrySet()) need(world.func_180495_p(e.getKey()) == e.getValue(), "original floor and real mounts remain untouched");
        GearTileEntity arm = rootAt(world, ORIGINAL); need(arm != null && arm.progress() == 0.0 && !arm.target()
            && arm.payload() != null && originalPayload.equals(arm.payload().write()), "original tight-clearance construction and sole captured ownership remain unchanged"); }

    /**
     * Same lookup as root() but at an explicit position, since ROOT no longer points at the first
     * fixture once stage 20 runs.
     */
    private static GearTileEntity rootAt(World world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at); return tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null; }

    /**
     * Grows each payload box at the current progress by 0.0001 and tests it against foreign
     * obstacles. It prints and returns on the first overlap.
     */
    private static boolean overlap(WorldServer world, GearTileEntity arm) {
        for (AxisAlignedBB box : arm.payload().boxes(arm, arm.progress()))
            for (AxisAlignedBB obstacle : GearGeometry.foreign(world, arm, box.func_186664_h(0.0001)))
                if (box.func_186664_h(0.0001).func_72326_a(obstacle)) {
                    System.out.println("[evmevel][reprolab] saved-core-gap original clearance payload=" + box
                        + " obstacle=" + obstacle + " retainedNoBypass");
                    return true; }
        return false; }

    /**
     * The payload cell centers are given relative to ROOT, so ROOT is added back. A cell counts as
     * selectable if a ray from 3 blocks out on any of its six sides hits a payload target rooted
     * at ROOT.
     */
    private static boolean selectable(WorldServer world, GearTileEntity arm) {
        for (VehicleStructure.Cell c : arm.payload().blocks.cells) {
            Vec3d center = arm.payload().transform(arm, arm.progress(), c.pos.func_177958_n() + 0.5, c.pos.func_177956_o() + 0.5, c.pos.func_177952_p() + 0.5).func_178787_e(new Vec3d(ROOT));
            for (EnumFacing side : EnumFacing.values()) { Vec3d eye = center.func_178787_e(new Vec3d(side.func_176730_m()).func_186678_a(3.0));
                RayTraceResult hit = GearInteractions.trace(world, eye, center);
                if (hit != null && hit.hitInfo instanceof ArmPayloadHarvest.Target && ((ArmPayloadHarvest.Target) hit.hitInfo).root.equals(ROOT)) return true; } }
        return false; }

    /**
     * Measures the emitted gap along the payload's transformed up direction. core and raw are the
     * lowest projections of the Core vertices with and without the render transform, and socket is
     * the highest socket projection.
     */
    private static void measure(GearTileEntity arm) throws Exception {
        ArmCoreGapRenderChecks.Sample s = ArmCoreGapRenderChecks.emit(arm); ArmPayload p = arm.payload();
        Vec3d origin = p.transform(arm, s.phase, 0, 0, 0); Vec3d normal = p.transform(arm, s.phase, 0, 1, 0).func_178788_d(origin);
        double core = Double.POSITIVE_INFINITY; double raw = core; double socket = Double.NEGATIVE_INFINITY;
        GearMotion.Pose pose = arm.pose(s.phase); for (int i = 0; i < s.core.length; i += 3) { double x = s.core[i], y = s.core[i + 1], z = s.core[i + 2]; core = Math.min(core, p.transform(arm, s.phase, x, y, z).func_72430_b(normal)); raw = Math.min(raw, p.rawTransform(arm, pose, x, y, z).func_72430_b(normal)); }
        for (int i = 0; i < s.sockets.length; i += 3) socket = Math.max(socket, new Vec3d(s.sockets[i], s.sockets[i + 1], s.sockets[i + 2]).func_72430_b(normal));
        // separation is what is rendered and authored is the untransformed gap. For example,
        // socket 2.0, raw 2.0625 and core 2.0626 give authored 0.0625 and separation 0.0626.
        double separation = core - socket; double authored = raw - socket;
        System.out.println("[evmevel][reprolab] saved-core-gap emitted phase=" + s.phase + " gap=" + separation + " rawContact=" + authored + " coreVertices=" + (s.core.length / 3) + " socketVertices=" + (s.sockets.length / 3));
        // Both checks allow 0.0002. Snapping may not change the gap, and the authored gap must
        // stay 0.0625, one sixteenth of a block.
        need(Math.abs(separation - authored) < 0.0002, "actual Core/socket endpoint snapping introduces gap=" + separation + " authored=" + authored);
        need(Math.abs(authored - 0.0625) < 0.0002, "actual authored one-pixel Core/socket clearance retained"); samples++;
    }

    private ArmCoreGapLiveChecks() {}
}
