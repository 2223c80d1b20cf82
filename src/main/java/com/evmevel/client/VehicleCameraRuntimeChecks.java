/*
 * Runs a tick-by-tick in-game check of the third-person camera while riding first a placed pilot
 * seat and then a captured ground vehicle. The caller calls tick once per client tick; it advances
 * a static stage counter, and each stage does its work, resets ticks and returns false, until
 * stage 12 returns true. World edits run as tasks on the integrated server, and the client thread
 * waits for each with get(). Camera checks rerun the renderer's orientCamera into the modelview
 * matrix and invert it to find the camera's real position. orbit then measures that position
 * against the eye and look axis, and shot saves a PNG of each view.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLandingGear;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

final class VehicleCameraRuntimeChecks {
    /**
     * The fixture is built around this corner: a 7-by-9 platform spans offsets 0..6 and 0..8 from
     * it, with the seat and controller one layer above.
     */
    private static final BlockPos BASE = new BlockPos(300, 122, 280);
    private static final BlockPos SEAT = BASE.func_177982_a(3, 1, 3);
    private static final BlockPos CONTROL = BASE.func_177982_a(2, 1, 3);
    /**
     * Stage and tick counts are static, so one run per class load: once stage reaches 12, tick
     * returns true at once and never rebuilds the fixture.
     */
    private static int stage;
    /**
     * Reset to 0 on every stage change, so the 300-tick timeout and the 20-tick settle delay count
     * per stage, not per run.
     */
    private static int ticks;
    private static UUID craftId;
    /**
     * View bobbing and the old view mode are saved in stage 0 and put back in stage 11, so the
     * check leaves the user's settings as it found them.
     */
    private static boolean viewBobbing;
    private static int oldView;

    private static void require(boolean ok, String message) {
        // The stage is appended so a failure shows which step of the sequence broke.
        if (!ok) throw new IllegalStateException("vehicle camera: " + message + " stage=" + stage);
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    private static void f5(Minecraft mc) {
        // Fires the bound key's press, so the view changes through the game's own F5 handling; the
        // stage checks rely on its order of rear, front, then first person.
        KeyBinding.func_74507_a(mc.field_71474_y.field_151457_aa.func_151463_i());
    }

    private static void look(Minecraft mc, float pitch) {
        // Current and previous values are set together, so interpolation at partial tick 1 sees no
        // leftover turn; yaw and head yaw are pinned to 0.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_70758_at = mc.field_71439_g.field_70759_as = 0;
        // The rotation packet keeps the server's view of the player's facing in step with the
        // client.
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(0, pitch, false));
    }

    static Vec3d camera(Minecraft mc) throws Exception {
        Matrix4f inverse = inverseCamera(mc);
        // The inverse's translation row (m30..m32) is the camera offset in the player-relative
        // frame orientCamera builds, so adding the player's position gives a world position.
        return new Vec3d(mc.field_71439_g.field_70165_t + inverse.m30, mc.field_71439_g.field_70163_u + inverse.m31,
                mc.field_71439_g.field_70161_v + inverse.m32);
    }

    static Matrix4f inverseCamera(Minecraft mc) throws Exception { return inverseCamera(mc, 1.0F); }

    static Matrix4f inverseCamera(Minecraft mc, float partialTicks) throws Exception {
        // The current matrix mode is saved here and restored in finally, so the caller's GL state
        // is left as it was, even if the reflective call throws.
        int projection = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            // Starting from identity means the read-back matrix holds only what orientCamera
            // applied, with no leftover transform from the frame being drawn.
            GlStateManager.func_179096_D();
            ReflectionHelper.findMethod(EntityRenderer.class, "orientCamera", "func_78467_g", float.class)
                    .invoke(mc.field_71460_t, partialTicks);
            FloatBuffer data = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, data);
            Matrix4f matrix = new Matrix4f();
            matrix.load(data);
            // invert returns null for a singular matrix, and that case fails the check instead of
            // giving a null to camera.
            Matrix4f inverse = Matrix4f.invert(matrix, null);
            require(inverse != null, "camera matrix invertible");
            return inverse;
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(projection);
        }
    }

    private static void orbit(Minecraft mc, boolean front, boolean blocked) throws Exception {
        // The view mode must be 1 for rear and 2 for front, so the F5 presses so far must have
        // arrived in the expected order.
        require(mc.field_71474_y.field_74320_O == (front ? 2 : 1), "real F5 selects expected rear/front view");
        Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
        Vec3d actual = camera(mc);
        // For the rear view the look vector is negated, so along comes out positive in both views.
        // Example: a camera 9 blocks straight behind the eye gives along 9 and lateral 0.
        Vec3d away = Vec3d.func_189986_a(mc.field_71439_g.field_70125_A, mc.field_71439_g.field_70177_z)
                .func_186678_a(front ? 1 : -1);
        double along = actual.func_178788_d(eye).func_72430_b(away);
        // lateral is the distance from the camera to the closest point on the look axis through
        // the eye, so it measures how far the camera strays off that axis.
        double lateral = actual.func_178788_d(eye.func_178787_e(away.func_186678_a(along))).func_72433_c();
        System.out.println("[evmevel][reprolab] camera-matrix stage=" + stage + " front=" + front
                + " blocked=" + blocked + " eye=" + eye + " camera=" + actual + " arm=" + along
                + " lateral=" + lateral + " scope=" + PlacedSeatCamera.diagnostic(mc));
        // Only a placed seat mount needs the scope to cover all three supports and the far
        // platform edge; a captured vehicle skips this.
        if (mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat) {
            require(PlacedSeatCamera.hasCraftScope()
                            && PlacedSeatCamera.supportCount() == 3
                            && PlacedSeatCamera.owns(BASE.func_177965_g(6)),
                    "bulk chunk arrival completes all three supports and the far craft edge");
        }
        require(lateral < 0.12, "camera follows the actual look axis instead of the rider head");
        // With the foreign block in place the arm must be cut to between 1 and 4 blocks, while a
        // free view must reach past 8, out behind the whole craft.
        if (blocked) require(along > 1.0 && along < 4.0,
                "foreign floating block inside hull bounds clips camera arm: " + along);
        else require(along > 8.0, "third person is behind the craft instead of inside the pilot head: " + along);
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        if (stage == 12) return true;
        // Pre-increment counts this call, so a stage that never finishes fails on its 300th tick.
        require(++ticks < 300, "camera fixture timed out");
        if (stage == 0) {
            /*
             * Start from first person so that F5 cycles rear third-person,
             * front third-person, then first person.
             */
            oldView = mc.field_71474_y.field_74320_O;
            viewBobbing = mc.field_71474_y.field_74336_f;
            mc.field_71474_y.field_74320_O = 0;
            mc.field_71474_y.field_74336_f = false;
            mc.func_147108_a(null);
            // The fixture is built on the server thread, and get() blocks until it is done, so
            // stage 1 only waits for the client to receive it.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = world(mc); EntityPlayerMP p = player(mc);
                p.func_184210_p(); p.func_70095_a(false); p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_71075_bZ.field_75100_b = p.field_71075_bZ.field_75101_c = true; p.func_71016_p();
                // Clears a volume well beyond the craft, then lays a single floor layer at its
                // bottom, so leftover terrain cannot block the camera.
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-14, -2, -14), BASE.func_177982_a(18, 8, 22))) w.func_175698_g(at);
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-14, -2, -14), BASE.func_177982_a(18, -2, 22))) w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
                for (BlockPos at : BlockPos.func_177980_a(BASE, BASE.func_177982_a(6, 0, 8))) w.func_180501_a(at, Blocks.field_150339_S.func_176223_P(), 2);
                Block gear = null;
                // Takes the first registered block that is telescopic but not non-wheeled; if none
                // exists the check stops here.
                for (Block b : Block.field_149771_c) if (b instanceof BlockTelescopicLandingGear
                        && !(b instanceof BlockNonWheeledLandingGear)) { gear = b; break; }
                require(gear != null, "gear registered");
                // Gear goes under three corners of the platform: the base corner and the corners 6
                // and 8 blocks out, matching the platform's extents.
                for (BlockPos at : new BlockPos[]{BASE.func_177977_b(), BASE.func_177965_g(6).func_177977_b(),
                        BASE.func_177970_e(8).func_177977_b()}) {
                    w.func_180501_a(at, gear.func_176223_P(), 2);
                    ((TileEntityLandingGear) w.func_175625_s(at)).configure(0, 0, 0, 0);
                }
                w.func_180501_a(SEAT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                // The placement hook is called by hand with the player, since the block was set
                // directly and the hook would not run.
                ModBlocks.PILOT_SEAT.func_180633_a(w, SEAT, w.func_180495_p(SEAT), p, new ItemStack(ModBlocks.PILOT_SEAT));
                ((TileEntityPilotSeat) w.func_175625_s(SEAT)).setTaxiMode(false);
                w.func_180501_a(CONTROL, Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
                w.func_180501_a(BASE.func_177982_a(4, 1, 3),
                        Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
                // Two three-block columns on either side of the seat form the window that the
                // stage 4 ray must hit.
                for (int z : new int[]{2, 4}) for (int y = 1; y <= 3; y++)
                    w.func_180501_a(BASE.func_177982_a(3, y, z), Blocks.field_150359_w.func_176223_P(), 2);
                // The player is moved to the seat's centre before activating it, so the
                // right-click mounts the seat from within reach.
                p.func_70634_a(SEAT.func_177958_n() + 0.5, SEAT.func_177956_o(), SEAT.func_177952_p() + 0.5);
                ModBlocks.PILOT_SEAT.func_180639_a(w, SEAT, w.func_180495_p(SEAT), p, EnumHand.MAIN_HAND,
                        EnumFacing.NORTH, .5F, .5F, .5F);
            }).get();
            stage = 1; ticks = 0; return false;
        }
        // After each stage change, 20 ticks pass before the next stage acts, letting the view and
        // block updates reach the client and render.
        if (ticks < 20) return false;
        if (stage == 1) {
            // Logs at tick 20 and then every 40 ticks while waiting, so a stalled arrival leaves a
            // trail without logging every tick.
            if (ticks == 20 || ticks % 40 == 0) {
                System.out.println("[evmevel][reprolab] camera-client-arrival ticks=" + ticks
                        + " " + fixtureData(mc)
                        + " scope=" + PlacedSeatCamera.diagnostic(mc));
            }
            if (!fixtureReady(mc)) return false;
            require(mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat, "placed seat mount arrives");
            look(mc, 0); f5(mc); stage = 2; ticks = 0; return false;
        }
        if (stage == 2) { orbit(mc, false, false);
            shot(mc, output, "shot_camera_parked_rear.png"); f5(mc); stage = 3; ticks = 0; return false; }
        if (stage == 3) { orbit(mc, true, false);
            shot(mc, output, "shot_camera_parked_front.png"); f5(mc); stage = 4; ticks = 0; return false; }
        if (stage == 4) {
            require(mc.field_71474_y.field_74320_O == 0, "real F5 returns to first person");
            // In first person the camera must sit within 0.12 of the eye, so the third-person
            // changes must not move the normal view.
            require(camera(mc).func_72438_d(mc.field_71439_g.func_174824_e(1)) < .12,
                    "placed first-person camera remains at the eye");
            // Traces 4 blocks along the look direction from the eye; the hit must be a window
            // block, so first-person selection is unaffected.
            RayTraceResult ray = mc.field_71441_e.func_72933_a(mc.field_71439_g.func_174824_e(1),
                    mc.field_71439_g.func_174824_e(1).func_178787_e(mc.field_71439_g.func_70676_i(1).func_186678_a(4)));
            require(ray != null && mc.field_71441_e.func_180495_p(ray.func_178782_a()).func_177230_c() == Blocks.field_150359_w,
                    "first-person selection still hits the cockpit window");
            require(mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat,
                    "camera does not alter boarding");
            // Puts a foreign block above the window's level, and pitch 20 with rear view places it
            // where stage 5 expects it to cut the camera arm.
            mc.func_71401_C().func_152344_a(() -> world(mc)
                    .func_180501_a(BASE.func_177982_a(3, 3, 0), Blocks.field_150484_ah.func_176223_P(), 2)).get();
            look(mc, 20); f5(mc); stage = 5; ticks = 0; return false;
        }
        if (stage == 5) { orbit(mc, false, true);
            shot(mc, output, "shot_camera_parked_obstruction.png");
            /* Remove the foreign block, then capture the craft and board it. */
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = world(mc); w.func_175698_g(BASE.func_177982_a(3, 3, 0));
                EntityPlayerMP p = player(mc); p.func_184210_p();
                VehicleScan scan = new VehicleScan(w, CONTROL);
                // Runs up to 100 scan steps of 256 each and stops early once step returns true; a
                // missing result fails with the scan's own error.
                for (int n = 0; n < 100 && !scan.step(256); n++) {}
                require(scan.result != null, "camera fixture captures: " + scan.error);
                try {
                    EntityGroundVehicle craft = VehicleTransfer.assemble(w, scan.result, scan.origin, p);
                    craftId = craft.func_110124_au();
                    require(craft.board(p), "captured pilot boards");
                } catch (Exception e) { throw new IllegalStateException(e); }
            }).get();
            // View mode is forced back to first person so that the single F5 in stage 6 again
            // selects the rear view for the captured craft.
            mc.field_71474_y.field_74320_O = 0; stage = 6; ticks = 0; return false; }
        if (stage == 6) { require(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle,
                "captured mount arrives"); look(mc, 0); f5(mc); stage = 7; ticks = 0; return false; }
        if (stage == 7) { orbit(mc, false, false);
            shot(mc, output, "shot_camera_captured_rear.png"); f5(mc); stage = 8; ticks = 0; return false; }
        if (stage == 8) { orbit(mc, true, false);
            shot(mc, output, "shot_camera_captured_front.png"); f5(mc); stage = 9; ticks = 0; return false; }
        if (stage == 9) {
            require(mc.field_71474_y.field_74320_O == 0, "captured first person restored");
            require(camera(mc).func_72438_d(mc.field_71439_g.func_174824_e(1)) < .12,
                    "captured first-person camera remains at the eye");
            mc.func_71401_C().func_152344_a(() -> world(mc)
                    .func_180501_a(BASE.func_177982_a(3, 3, 0), Blocks.field_150484_ah.func_176223_P(), 2)).get();
            look(mc, 20); f5(mc); stage = 10; ticks = 0; return false; }
        if (stage == 10) { orbit(mc, false, true);
            shot(mc, output, "shot_camera_captured_obstruction.png");
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle c = (EntityGroundVehicle) world(mc).func_175733_a(craftId);
                // transferInProgress is set before the rider leaves and the entity is removed,
                // then the foreign block is cleared, leaving the area without the craft.
                c.transferInProgress = true; player(mc).func_184210_p(); c.func_70106_y();
                world(mc).func_175698_g(BASE.func_177982_a(3, 3, 0));
            }).get(); stage = 11; ticks = 0; return false; }
        // Stage 11 only restores the saved settings and marks the pass; stage 12 then makes every
        // later tick return true.
        if (stage == 11) { mc.field_71474_y.field_74320_O = oldView;
            mc.field_71474_y.field_74336_f = viewBobbing; stage = 12;
            System.out.println("[evmevel][reprolab] vehicle-camera PASS actual-F5 orientCamera-matrix parked-captured rear-front own-cockpit-ignore foreign-interior-obstruction first-person-boarding-preserved screenshots");
            return true; }
        return false;
    }

    private static boolean fixtureReady(Minecraft mc) {
        // Wait until the far craft edge and all three landing gears with
        // their tile entities have arrived on the client.
        if (mc.field_71441_e.func_180495_p(BASE.func_177965_g(6)).func_177230_c()
                != Blocks.field_150339_S) return false;
        for (BlockPos at : new BlockPos[]{BASE.func_177977_b(), BASE.func_177965_g(6).func_177977_b(),
                BASE.func_177970_e(8).func_177977_b()}) {
            // A gear counts as arrived only when both its block and its tile entity are present,
            // since the tile entity can arrive later than the block.
            if (!(mc.field_71441_e.func_180495_p(at).func_177230_c() instanceof BlockLandingGear)
                    || !(mc.field_71441_e.func_175625_s(at) instanceof TileEntityLandingGear)) return false;
        }
        return true;
    }

    /**
     * Builds one log line with the block state, tile entity and chunk-empty flag at each of the
     * four positions that fixtureReady waits on.
     */
    private static String fixtureData(Minecraft mc) {
        StringBuilder out = new StringBuilder();
        for (BlockPos at : new BlockPos[]{BASE.func_177965_g(6), BASE.func_177977_b(),
                BASE.func_177965_g(6).func_177977_b(), BASE.func_177970_e(8).func_177977_b()}) {
            out.append(at).append('=').append(mc.field_71441_e.func_180495_p(at))
                    .append(" tile=").append(mc.field_71441_e.func_175625_s(at))
                    .append(" chunkEmpty=").append(mc.field_71441_e.func_175726_f(at).func_76621_g())
                    .append(';');
        }
        return out.toString();
    }

    private static void shot(Minecraft mc, File output, String name) throws Exception {
        // Captures the framebuffer at the window's size and writes it as a PNG of the given name
        // into the output directory.
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, name));
    }
}
