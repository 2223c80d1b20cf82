/*
 * Runs a staged, tick-driven check in a copied world: the player is seated in the saved Pilot
 * Seat, the view is aimed at single rows of a diagonal redstone screen, a real right-click is
 * sent, and the server-side channel level is then verified. The caller polls tick. Stage 0 queues
 * setup on the server. Stages 1 to 3 aim and click, verify on the server, and save a screenshot,
 * once for each entry of ROWS. Stage 4 reports completion. Server work is held in pending, and
 * nothing else runs until that Future finishes, so a failed require on the server surfaces when
 * get rethrows it. All progress lives in static fields that are never reset after stage 4.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.DiagonalScreenShape;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityPilotSeat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Copied-world check from the real saved Pilot Seat -> real crosshair -> packet -> server row. */
final class ExistingSeatedScreenChecks {
    /**
     * Seat and screen share a height and are diagonally adjacent, one block apart in both x and z.
     */
    private static final BlockPos SEAT = new BlockPos(-133, 85, 158);
    private static final BlockPos SCREEN = new BlockPos(-134, 85, 159);
    /**
     * Row hit by each click, in order: clicks 0 and 1 use the toggle in row 0 (flip, then
     * restore), and clicks 2 and 3 use the slider in row 2 (set, then restore); the array length
     * is the number of click rounds.
     */
    private static final int[] ROWS = {0, 0, 2, 2};

    /**
     * Runs at lowest priority, so it sees the event after other handlers and can log whether one
     * cancelled it; it only logs and counts clicks on SCREEN.
     */
    private static final class ClickProbe {
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void clicked(PlayerInteractEvent.RightClickBlock event) {
            if (!SCREEN.equals(event.getPos())) return;
            EntityPlayer player = event.getEntityPlayer();
            // Eye position relative to the screen block, the same frame the server verification
            // passes to hitRow.
            Vec3d eye = player.func_174824_e(1F).func_178788_d(new Vec3d(SCREEN));
            TileEntityAnimatedScreenSelector tile = screen(event.getWorld());
            // row uses the direction from func_70676_i, while packetRow rebuilds it from the pitch
            // and yaw fields alone, so a difference between them shows whether the sent rotation
            // would select another row.
            int row = RedstoneScreenInteractions.hitRow(event.getWorld().func_180495_p(SCREEN), tile, 0, eye,
                    eye.func_178787_e(player.func_70676_i(1F).func_186678_a(5.0D)), 4);
            int packetRow = RedstoneScreenInteractions.hitRow(event.getWorld().func_180495_p(SCREEN), tile, 0, eye,
                    eye.func_178787_e(Vec3d.func_189986_a(player.field_70125_A, player.field_70177_z)
                            .func_186678_a(5.0D)), 4);
            // Only server-side events are counted; the after-click log prints this as calls.
            if (!event.getWorld().field_72995_K) serverClicks++;
            System.out.println("[evmevel][reprolab] existing-seated-screen CLICK side="
                    + (event.getWorld().field_72995_K ? "client" : "server") + " row=" + row
                    + " packetRow=" + packetRow + " headYaw=" + player.field_70759_as
                    + " eye=" + player.func_174824_e(1F)
                    + " yaw=" + player.field_70177_z + " pitch=" + player.field_70125_A
                    + " sneak=" + player.func_70093_af() + " hand=" + event.getHand()
                    + " held=" + event.getItemStack() + " canceled=" + event.isCanceled()
                    + " useBlock=" + event.getUseBlock() + " carrier=" + player.func_184187_bx());
        }
    }

    /**
     * stage selects the step, ticks counts calls since the last stage change, click indexes ROWS,
     * and originalToggle/originalSlider keep the values read in setup so clicks 1 and 3 can
     * restore them.
     */
    private static int serverClicks, stage, ticks, click, originalToggle, originalSlider;
    /**
     * Outstanding server task; while it is unfinished, tick returns early.
     */
    private static Future<?> pending;

    /**
     * Each failed check ends the run by throwing, with a common prefix in the message.
     */
    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("existing seated screen: " + text);
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Server player found from the client player, so server checks act on the entity the client
     * controls.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    private static TileEntityAnimatedScreenSelector screen(World world) {
        return (TileEntityAnimatedScreenSelector) world.func_175625_s(SCREEN);
    }

    /**
     * Point at the middle of a row's control. u is a horizontal fraction of 128: row 2 centres on
     * one of four 15-wide segments starting at 60, and other rows use 109. v is rowTop + 12 per
     * row + 5, divided by displayHeight. Example: row 2, segment 2 gives u = (60 + 2.5 * 15) / 128
     * = 97.5 / 128.
     */
    private static net.minecraft.util.math.Vec3d target(World world, int row, int segment) {
        net.minecraft.block.state.IBlockState state = world.func_180495_p(SCREEN);
        TileEntityAnimatedScreenSelector tile = screen(world);
        ScreenSurface.Quad q = RedstoneScreenInteractions.surface(state, tile, 0);
        double u = (row == 2 ? 60.0D + (segment + 0.5D) * 60.0D / 4.0D : 109.0D) / 128.0D;
        double v = (RedstoneScreenInteractions.rowTop(state.func_177230_c(), 0) + row * 12 + 5.0D)
                / RedstoneScreenInteractions.displayHeight(state.func_177230_c(), 0);
        // u moves from topRight toward topLeft in x, and v moves from topRight toward bottomRight
        // in y and z; the result is divided by 16, turned by the screen's facing, and offset by
        // SCREEN.
        net.minecraft.util.math.Vec3d local = new net.minecraft.util.math.Vec3d(
                (q.topRight.x + (q.topLeft.x - q.topRight.x) * u) / 16.0D,
                (q.topRight.y + (q.bottomRight.y - q.topRight.y) * v) / 16.0D,
                (q.topRight.z + (q.bottomRight.z - q.topRight.z) * v) / 16.0D);
        return DiagonalScreenShape.world(local.field_72450_a, local.field_72448_b, local.field_72449_c,
                RedstoneScreenInteractions.facing(state))
                .func_178787_e(new net.minecraft.util.math.Vec3d(SCREEN));
    }

    /**
     * The trace follows the direction from eye to target, scaled by 5.0, so it runs a fixed length
     * and does not stop at target.
     */
    private static RayTraceResult trace(World world, net.minecraft.util.math.Vec3d eye,
            net.minecraft.util.math.Vec3d target) {
        return world.func_147447_a(eye,
                eye.func_178787_e(target.func_178788_d(eye).func_72432_b().func_186678_a(5.0D)),
                false, true, false);
    }

    /**
     * Accepts null so failure messages can report a missed trace.
     */
    private static String description(RayTraceResult hit) {
        return hit == null ? "none" : hit.func_178782_a() + " hit=" + hit.field_72307_f;
    }

    /**
     * Runs on the server before any click: it checks the saved blocks, records the original
     * control values, seats the player, and checks the ray cases the clicks depend on.
     */
    private static void setup(Minecraft mc) {
        // Registered once, when stage 0 queues setup.
        MinecraftForge.EVENT_BUS.register(new ClickProbe());
        WorldServer w = world(mc);
        w.func_175726_f(SEAT);
        w.func_175726_f(SCREEN);
        require(w.func_180495_p(SEAT).func_177230_c() instanceof BlockPilotSeat,
                "saved Pilot Seat remains at " + SEAT);
        require(w.func_180495_p(SCREEN).func_177230_c() instanceof BlockProgrammableDiagonalScreen
                && screen(w).hasRedstoneScreen(0), "saved diagonal Redstone screen remains at " + SCREEN);
        require(!((TileEntityPilotSeat) w.func_175625_s(SEAT)).isTaxiMode(), "seat stays in Block mode");
        RedstoneScreenContents rows = screen(w).redstoneScreen(0);
        // Exactly four rows with a slider in row 2 is what ROWS and the expected values assume.
        require(rows.rows().size() == 4 && rows.rows().get(2).slider,
                "saved Canopy/Gear/Thruster/Wings rows");
        // Row 0's level before any click: click 0 expects it flipped, and click 1 expects it back.
        originalToggle = RedstoneChannels.level(w, rows.rows().get(0).channels.first());
        // Saved slider segment; click 3 aims at it to restore the slider.
        originalSlider = rows.rows().get(2).selectedSegment();
        EntityPlayerMP player = actor(mc);
        // The player is dismounted, has the main hand emptied and some flags cleared, and is moved
        // to the seat's centre before the seat's activation method is called directly, as a click
        // on its top face.
        player.func_184210_p();
        player.func_70095_a(false);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71075_bZ.field_75100_b = false;
        player.func_71016_p();
        player.func_70634_a(SEAT.func_177958_n() + 0.5D, SEAT.func_177956_o(), SEAT.func_177952_p() + 0.5D);
        w.func_180495_p(SEAT).func_177230_c().func_180639_a(w, SEAT, w.func_180495_p(SEAT), player,
                EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
        require(player.func_184187_bx() instanceof EntityChairSeat, "actual saved Pilot Seat boards");
        // The rider's placement is refreshed and the position sent with yaw and pitch 0, so the
        // eye read below is the seated one.
        player.func_184187_bx().func_184232_k(player);
        player.field_71135_a.func_147364_a(player.field_70165_t, player.field_70163_u, player.field_70161_v, 0F, 0F);

        net.minecraft.util.math.Vec3d eye = player.func_174824_e(1F);
        net.minecraft.util.math.Vec3d end = target(w, 0, 0);
        net.minecraft.block.state.IBlockState upper = w.func_180495_p(SEAT.func_177984_a());
        require(upper.func_177230_c() instanceof BlockPilotSeat, "actual backrest reservation present");
        // Confirms the row-0 ray really crosses the backrest's box, so the row checks below test
        // that the screen wins over the player's own seat.
        require(upper.func_185900_c(w, SEAT.func_177984_a()).func_186670_a(SEAT.func_177984_a())
                .func_72327_a(eye, end) != null,
                "regression ray intersects the old broad own-seat pick proxy");
        // Every row must trace to SCREEN from the seated eye; row 2 aims at segment 2.
        for (int row = 0; row < 4; row++) {
            RayTraceResult hit = trace(w, eye, target(w, row, row == 2 ? 2 : 0));
            require(hit != null && SCREEN.equals(hit.func_178782_a()),
                    "actual seated server ray reaches row " + row + " instead of " + description(hit));
        }
        // The block in front must still stop a trace to its centre, and the seat's pick trace run
        // at that position must still hit, so only the player's own backrest loses selection.
        BlockPos front = SEAT.func_177978_c().func_177984_a();
        RayTraceResult wall = trace(w, eye, new net.minecraft.util.math.Vec3d(front).func_72441_c(0.5D, 0.5D, 0.5D));
        require(wall != null && front.equals(wall.func_178782_a()), "real solid cockpit wall still occludes");
        RayTraceResult other = ModBlocks.PILOT_SEAT.func_180636_a(upper, w, front, eye,
                new net.minecraft.util.math.Vec3d(front).func_72441_c(0.5D, 0.5D, 0.5D));
        require(other != null, "another seat's pick proxy remains selectable");
        // The backrest must still yield collision boxes, so movement physics is unchanged.
        List<AxisAlignedBB> collision = new ArrayList<>();
        upper.func_185908_a(w, SEAT.func_177984_a(), new AxisAlignedBB(SEAT.func_177984_a()), collision, player,
                false);
        require(!collision.isEmpty(), "own-seat physical collision unchanged");
        System.out.println("[evmevel][reprolab] existing-seated-screen-world PASS"
                + " exact-saved-seat diagonal-screen four-row-rays real-wall foreign-seat physical-collision");
    }

    /**
     * Returns true once every click has passed. ticks is incremented before the pending check, so
     * time spent waiting on the server also counts toward the 700-call limit of each stage.
     */
    static boolean tick(Minecraft mc, int elapsed, File output) throws Exception {
        require(++ticks < 700, "timeout stage=" + stage + " click=" + click
                + " mount=" + mc.field_71439_g.func_184187_bx());
        // get rethrows any exception thrown by the server task, so a failed server require fails
        // this call.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        if (stage == 0) {
            // Waits until elapsed reaches 40 before anything starts.
            if (elapsed < 40) return false;
            mc.field_71474_y.field_74320_O = 0;
            mc.func_147108_a(null);
            // Stage 1 cannot run until setup finishes, because pending is checked first on every
            // call.
            pending = mc.func_71401_C().func_152344_a(() -> setup(mc));
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 4) return true;
        // Later stages wait until the client player rides a chair entity and the client world
        // shows the diagonal screen.
        if (!(mc.field_71439_g.func_184187_bx() instanceof EntityChairSeat)
                || mc.field_71441_e.func_180495_p(SCREEN).func_177230_c() != ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN)
            return false;
        if (stage == 1 && ticks > 15) {
            int row = ROWS[click];
            // Only click 2 picks segment 2. Other clicks use the saved segment, which has no
            // effect on row 0's u and which restores the slider on click 3.
            int segment = click == 2 ? 2 : originalSlider;
            net.minecraft.util.math.Vec3d eye = mc.field_71439_g.func_174824_e(1F);
            net.minecraft.util.math.Vec3d point = target(mc.field_71441_e, row, segment);
            net.minecraft.util.math.Vec3d look = point.func_178788_d(eye).func_72432_b();
            // Angles from the look vector: yaw = atan2(-x, z) and pitch = -asin(y), with y clamped
            // to [-1, 1] for asin. Example: (0, 0, 1) gives yaw 0 and pitch 0, and (-1, 0, 0)
            // gives yaw 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
            float pitch = (float) -Math.toDegrees(Math.asin(MathHelper.func_151237_a(look.field_72448_b, -1D, 1D)));
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
            mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // The crosshair target is recomputed right away, then OffsetTrapdoorSelection updates
            // it, and the result must select SCREEN before the click is sent.
            mc.field_71460_t.func_78473_a(1F);
            OffsetTrapdoorSelection.updateTarget(1F);
            RayTraceResult hit = mc.field_71476_x;
            require(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK
                    && SCREEN.equals(hit.func_178782_a()),
                    "actual seated crosshair selects row " + row + " instead of " + description(hit));
            System.out.println("[evmevel][reprolab] existing-seated-screen BEFORE-CLICK row=" + row
                    + " target=" + point + " actual=" + description(hit)
                    + " eye=" + eye + " yaw=" + yaw + " pitch=" + pitch
                    + " handActive=" + mc.field_71439_g.func_184587_cr()
                    + " controller=" + mc.field_71442_b.func_178889_l()
                    + " screen=" + mc.field_71462_r);
            // The rotation is sent before the click so the server handles the use with this yaw
            // and pitch; the click goes through rightClickMouse, looked up by reflection under
            // either name.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, pitch,
                    mc.field_71439_g.field_70122_E));
            ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse",
                    "func_147121_ag").invoke(mc);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2 && ticks > 12) {
            // The lambda needs an effectively final copy of click.
            int operation = click;
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = world(mc);
                EntityPlayerMP player = actor(mc);
                require(player.func_184187_bx() instanceof EntityChairSeat
                        && SEAT.equals(((EntityChairSeat) player.func_184187_bx()).getChairPos()),
                        "actual screen click keeps actor in original Block-mode seat");
                RedstoneScreenContents contents = screen(w).redstoneScreen(0);
                // Click 0 flips row 0 (any positive level gives 0, 0 gives 15), click 1 expects
                // originalToggle, and clicks 2 and 3 expect the slider's value for segment 2 or
                // the saved segment. Example: originalToggle 0 makes click 0 expect 15 and click 1
                // expect 0.
                int expected = operation == 0 ? originalToggle > 0 ? 0 : 15
                        : operation == 1 ? originalToggle
                        : contents.rows().get(2).segmentValue(operation == 2 ? 2 : originalSlider);
                int channel = contents.rows().get(ROWS[operation]).channels.first();
                net.minecraft.util.math.Vec3d eye = player.func_174824_e(1F)
                        .func_178788_d(new net.minecraft.util.math.Vec3d(SCREEN));
                // The server-side row is only logged; the pass condition is the channel level.
                int actualRow = RedstoneScreenInteractions.hitRow(w.func_180495_p(SCREEN), screen(w), 0,
                        eye, eye.func_178787_e(player.func_70676_i(1F).func_186678_a(5.0D)), 4);
                System.out.println("[evmevel][reprolab] existing-seated-screen AFTER-CLICK calls="
                        + serverClicks + " serverRow=" + actualRow + " eye=" + player.func_174824_e(1F)
                        + " yaw=" + player.field_70177_z + " pitch=" + player.field_70125_A
                        + " bank=" + RedstoneChannels.level(w, channel));
                require(RedstoneChannels.level(w, channel) == expected,
                        "actual right-click packet changes row " + ROWS[operation] + " channel " + channel
                        + " expected=" + expected + " actual=" + RedstoneChannels.level(w, channel));
            });
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3 && ticks > 5) {
            // One screenshot is saved per click, named by the click index.
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a()), "png",
                    new File(output, "shot_existing_seated_screen_" + click + ".png"));
            // After the last entry of ROWS, stage 4 makes every later call return true; otherwise
            // the loop goes back to aiming.
            if (++click >= ROWS.length) {
                stage = 4;
                System.out.println("[evmevel][reprolab] existing-seated-screen PASS"
                        + " copied-world actual-Pilot-Seat own-backrest-selection real-crosshair"
                        + " right-click-packets Toggle-Slider four-rows restored-controls"
                        + " stays-seated screenshots");
                return true;
            }
            stage = 1;
            ticks = 0;
        }
        return false;
    }
}
