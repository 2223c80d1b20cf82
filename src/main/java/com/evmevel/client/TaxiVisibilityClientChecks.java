/*
 * Runs a client-side check that a saved vehicle fixture (logged as the Taxi) stays drawn in real
 * world frames and can be boarded by an ordinary right click. tick is called once per client tick
 * and moves through four phases: a warm-up, then setup on the integrated server, then a wait for
 * the client copy with the same entity id, then orbit sampling and finally boarding, which returns
 * true only when the server and the client both show the player riding. captureFrame shares the
 * static counters and the angle index with tick, and saves cropped main-framebuffer frames while
 * sampling runs. run is a separate offscreen check that draws the fixture into its own framebuffer
 * from three angles and fails if it paints too few pixels.
 */
package com.evmevel.client;

import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Saved-craft render and interaction diagnostics. */
final class TaxiVisibilityClientChecks {
    /**
     * Registered once on the first tick. LOWEST priority with receiveCanceled lets it see every
     * PlayerInteractEvent after the other handlers, canceled ones included. It counts each event
     * into clientUses or serverUses by the world flag it prints as remote, and boarding reports
     * both counts.
     */
    public static final class ClickAudit {
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void interaction(PlayerInteractEvent event) {
            if (event.getWorld().field_72995_K) clientUses++; else serverUses++;
            System.out.println("[evmevel][reprolab] saved-taxi interact-event="
                    + event.getClass().getSimpleName() + " remote=" + event.getWorld().field_72995_K
                    + " canceled=" + event.isCanceled() + " hand=" + event.getHand()
                    + " pos=" + event.getEntityPlayer().func_174791_d());
        }
    }

    /**
     * ticks counts tick calls and is reset to 81 once the client copy appears. observed counts
     * sampled ticks past 100. drawnFrames counts those sampled ticks where
     * RenderGroundVehicle.tileDraws() was positive. rayHits and supportedHits add up hits on live
     * from every probe ray.
     */
    private static int ticks, observed, rayHits, drawnFrames, supportedHits;
    /**
     * Null until the client world returns a vehicle with a structure under serverId. After that,
     * each tick requires the lookup to return this same object.
     */
    private static EntityGroundVehicle live;
    /**
     * Entity id from the integrated server, also used to look the craft up in the client world and
     * to compare riding entities on the server.
     */
    private static int serverId;
    /**
     * Counts only the ticks spent waiting for the client copy. More than 300 fails the run.
     */
    private static int waitTicks;
    /**
     * Counts boarding polls after the click: diagnostics print at 20 and 70, the click is retried
     * at 40, and the run fails above 80.
     */
    private static int boardTicks;
    private static boolean setup;
    /**
     * Set once the single exterior click has been sent. Later boarding calls only poll for the
     * result.
     */
    private static boolean clickSent;
    private static VehicleInteraction.Target clickedTarget;
    private static int clientUses, serverUses;
    /**
     * Saves one centred crop of the main framebuffer per accepted call, plus a CSV row. Nothing is
     * captured before the client copy exists or before tick 100. Default mode stops at tick 260,
     * the same tick at which tick switches to boarding. Long mode stops at 120 frames, or at 40
     * per angle; because tick picks the angle as capturedFrames/40, frames 0–39 fall on angle 0,
     * 40–79 on angle 1 and 80–119 on angle 2.
     */
    static void captureFrame(Minecraft mc) throws Exception {
        if (live == null || ticks < 100) return;
        boolean longCapture = longCapture();
        if (!longCapture && ticks >= 260) return;
        if (capturedFrames >= 240) return;
        if (longCapture && (capturedFrames >= 120 || angleFrames[samplingAngle] >= 40)) return;
        // The directory and the CSV are created on the first accepted frame. The header's column
        // order must match the row written below.
        if (frameDirectory == null) {
            frameDirectory = Files.createTempDirectory("vandor-taxi-mainframes-").toFile();
            frameIndex = new PrintWriter(new File(frameDirectory, "frames.csv"));
            frameIndex.println("frame,tick,tiles,fallback,shadow,boundFramebuffer,mainFramebuffer,angle");
            System.out.println("[evmevel][reprolab] saved-taxi natural-main-frame-crops="
                    + frameDirectory + " maximum=240 crop<=320x320");
        }
        // The shadow flag is read from OptiFine's Shaders class when it is present, and stays
        // false when the class is missing. A missing field is not caught and aborts the call.
        boolean shadow = false;
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            shadow = shaders.getField("isShadowPass").getBoolean(null);
        } catch (ClassNotFoundException ignored) {}
        // Reads the whole main framebuffer at the display size before cropping.
        BufferedImage full = ScreenShotHelper.func_186719_a(
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        // The crop is at most 320×320 and centred. On a 1920×1080 display it is 320×320 at offset
        // (800, 380). A side smaller than 320 is kept whole, with offset 0.
        int width = Math.min(320, full.getWidth()), height = Math.min(320, full.getHeight());
        BufferedImage crop = full.getSubimage((full.getWidth() - width) / 2,
                (full.getHeight() - height) / 2, width, height);
        ImageIO.write(crop, "png", new File(frameDirectory,
                String.format(Locale.ROOT, "frame-%04d.png", capturedFrames)));
        // Besides the draw counters, the row records the framebuffer bound in GL at capture time
        // next to a value read from the main framebuffer, so the CSV shows which target was bound.
        frameIndex.println(capturedFrames + "," + ticks + "," + RenderGroundVehicle.tileDraws() + ","
                + RenderGroundVehicle.fallbackDraws() + "," + shadow + ","
                + GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) + ","
                + mc.func_147110_a().field_147616_f + "," + samplingAngle);
        // Flushing after each row keeps the CSV complete up to the last frame, even if a later
        // tick throws.
        frameIndex.flush();
        // Both counters advance only after the image and its row have been written. The per-angle
        // count feeds the long-mode cap above.
        capturedFrames++;
        angleFrames[samplingAngle]++;
    }

    /**
     * samplingAngle is set by tick before each frame and indexes angleFrames, whose three slots
     * match the three orbit angles.
     */
    private static int capturedFrames, samplingAngle;
    private static final int[] angleFrames = new int[3];
    private static File frameDirectory;
    private static PrintWriter frameIndex;

    /**
     * Read on every call. Boolean.getBoolean is true only when the system property equals "true",
     * ignoring case.
     */
    private static boolean longCapture() {
        return Boolean.getBoolean("evmevel.taxiVisibilityLong");
    }


    /**
     * Builds a one-line state dump of the server player and the server craft. Callers run it
     * through the server executor so that server objects are read on the server thread. A null
     * pointed target prints as "null"; otherwise it prints craft id, action and cell.
     */
    private static String actorDiagnostic(EntityPlayerMP actor, EntityGroundVehicle craft) {
        VehicleInteraction.Target target = VehicleInteraction.pointed(actor);
        return "pos=" + actor.func_174791_d()
                + " yaw=" + actor.field_70177_z + " pitch=" + actor.field_70125_A
                + " mode=" + actor.field_71134_c.func_73081_b() + " slot=" + actor.field_71071_by.field_70461_c
                + " held=" + actor.func_184614_ca()
                + " target=" + (target == null ? "null" : target.craft.func_145782_y()
                + "/" + target.hit.action + "/" + target.hit.cell.pos)
                + " craft=" + craft.func_145782_y() + " blocked=" + craft.ownershipBlocked
                + " transfer=" + craft.transferInProgress + " seat=" + craft.structure.seat
                + " passengerSeats=" + craft.structure.passengerSeats()
                + " passengers=" + craft.func_184188_bt();
    }
    /**
     * Returns true only through boarding, once both sides show the player riding. Every failure is
     * an exception. Each call first advances ticks, so all the phase thresholds below are counted
     * in calls.
     */
    static boolean tick(Minecraft mc) throws Exception {
        ticks++;
        // Runs only on the first call: registers the audit listener before any click can happen
        // and adjusts the client screen and settings.
        if (ticks == 1) {
            MinecraftForge.EVENT_BUS.register(new ClickAudit());
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_74319_N = true;
        }
        // Ticks 1–79 do nothing more, so setup happens on tick 80.
        if (ticks < 80) return false;
        // Setup runs once. The fixture is read on the client thread, and the world changes are
        // queued on the server. Calling get() blocks until the server task is done, so serverId is
        // set before the client-side lines below run.
        if (!setup) {
            NBTTagCompound fixture;
            try (InputStream in = TaxiVisibilityClientChecks.class.getResourceAsStream(
                    "/assets/evmevel/fixtures/followups4-stuck-taxi.nbt")) {
                fixture = CompressedStreamTools.func_74796_a(in);
            }
            // The first listed server player becomes the actor. Its riding, game mode (CREATIVE),
            // selected slot 0, inventory and flight state are reset so every run starts the same
            // way.
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                actor.func_184210_p();
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71071_by.field_70461_c = 0;
                actor.field_71071_by.func_174888_l();
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                // Existing-craft mode loads a 5×5 grid of positions 16 blocks apart around -165,
                // 191. It then picks the nearest ground vehicle whose squared distance from that
                // point is under 256, that is, within 16 blocks: one 10 blocks away (d=100) is
                // taken, one 17 away (d=289) is not. Returning early skips placing the fixture.
                if (Boolean.getBoolean("evmevel.taxiVisibilityExisting")) {
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                        world.func_175726_f(new BlockPos(-165 + dx * 16, 83, 191 + dz * 16));
                    EntityGroundVehicle found = null;
                    double nearest = Double.POSITIVE_INFINITY;
                    for (Entity entity : world.field_72996_f) if (entity instanceof EntityGroundVehicle) {
                        double d = entity.func_70092_e(-165, 83, 191);
                        if (d < nearest && d < 256) { nearest = d; found = (EntityGroundVehicle) entity; }
                    }
                    if (found == null || found.structure == null)
                        throw new IllegalStateException("Existing saved Taxi unavailable near -165,83,191");
                    serverId = found.func_145782_y();
                    // Puts the actor 3 blocks above the craft and 8 blocks toward negative z, with
                    // zero yaw and pitch.
                    actor.field_71135_a.func_147364_a(found.field_70165_t, found.field_70163_u + 3, found.field_70161_v - 8, 0, 0);
                    System.out.println("[evmevel][reprolab] selected existing saved Taxi id="
                            + serverId + " uuid=" + found.func_110124_au()
                            + " pos=" + found.func_174791_d()
                            + " nearby-loaded-entities=" + world.field_72996_f.size());
                    return null;
                }
                // Fixture mode: each Cells entry carries X, Y, Z, a block name and a meta value.
                // The position is loaded before the block state is set.
                NBTTagList cells = fixture.func_150295_c("Cells", 10);
                for (int i = 0; i < cells.func_74745_c(); i++) {
                    NBTTagCompound cell = cells.func_150305_b(i);
                    BlockPos pos = new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z"));
                    world.func_175726_f(pos);
                    world.func_180501_a(pos, Block.func_149684_b(cell.func_74779_i("Name"))
                            .func_176203_a(cell.func_74762_e("Meta")), 2);
                }
                // The craft is built from the fixture's Entity compound. A missing structure or a
                // refused spawn fails the setup. serverId is read only after the spawn.
                EntityGroundVehicle craft = new EntityGroundVehicle(world);
                craft.func_70020_e(fixture.func_74775_l("Entity").func_74737_b());
                if (craft.structure == null || !world.func_72838_d(craft)) throw new IllegalStateException("saved tracked Taxi unavailable");
                serverId = craft.func_145782_y();
                actor.field_71135_a.func_147364_a(craft.field_70165_t, craft.field_70163_u + 3, craft.field_70161_v - 8, 0, 0);
                return null;
            }).get();
            // Applies the same game mode, slot, inventory and flight settings to the client player
            // that the server task applied to the actor.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71439_g.field_71071_by.func_174888_l();
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
            setup = true;
            return false;
        }
        // Waits, up to 300 extra ticks, for the client world to hold a vehicle with a structure
        // under serverId.
        if (live == null) {
            Entity raw = mc.field_71441_e.func_73045_a(serverId);
            if (!(raw instanceof EntityGroundVehicle) || ((EntityGroundVehicle) raw).structure == null) {
                if (++waitTicks > 300) throw new IllegalStateException("saved Taxi tracked snapshot timeout id=" + serverId);
                return false;
            }
            live = (EntityGroundVehicle) raw;
            // Restarts the tick count at 81 so that the later thresholds (100, 260, the angle
            // formula) count from the arrival of the client copy. This also makes the orbit start
            // at angle 0.
            ticks = 81;
            // Logs whether OptiFine's Config reports shaders on. Without that class nothing is
            // printed.
            try {
                Class<?> config = Class.forName("Config");
                System.out.println("[evmevel][reprolab] saved-taxi-world shaders-enabled="
                        + config.getMethod("isShaders").invoke(null));
            } catch (ClassNotFoundException ignored) {}
        }
        // Fails if the id now maps to another object, or if the tracked entity is dead or has lost
        // its structure.
        if (mc.field_71441_e.func_73045_a(serverId) != live || live.field_70128_L || live.structure == null)
            throw new IllegalStateException("Saved Taxi lost tracked client entity/snapshot tick=" + ticks);

        // Long mode boards after 120 crops and fails past tick 6000. Default mode boards from tick
        // 260.
        if (longCapture()) {
            if (capturedFrames >= 120) return boarding(mc);
            if (ticks > 6000) throw new IllegalStateException("Taxi long capture timeout actual-main-frames="
                    + capturedFrames + " per-angle=" + Arrays.toString(angleFrames));
        } else if (ticks >= 260) return boarding(mc);
        // Default mode steps the angle every 60 ticks: ticks 81–140 give 0, 141–200 give 1,
        // 201–259 give 2. Long mode moves on every 40 captured frames, capped at 2. The resulting
        // angles are 0, π/4 and π/2 radians.
        samplingAngle = longCapture() ? Math.min(2, capturedFrames / 40) : (ticks - 81) / 60 % 3;
        double angle = samplingAngle * Math.PI / 4;
        // The radius is 0.65 of the larger of the two bounds values used for x and z, plus 5. For
        // values 6 and 10 it is 11.5.
        double radius = Math.max(live.structure.bounds.field_72336_d, live.structure.bounds.field_72334_f) * .65 + 5;
        Vec3d center = live.toWorld(new Vec3d(live.structure.bounds.field_72336_d / 2., live.structure.bounds.field_72337_e / 2., live.structure.bounds.field_72334_f / 2.));
        // Angle 0 places the camera at centre z minus the radius, on the centre's x. Angle π/2
        // places it at centre x plus the radius. The camera always sits 2 blocks above the centre.
        double x = center.field_72450_a + Math.sin(angle) * radius, z = center.field_72449_c - Math.cos(angle) * radius, y = center.field_72448_b + 2;
        // The eye height is subtracted from the feet position so that the eye lands on the
        // computed point. The other position fields are then set to the same coordinates so that
        // they all agree.
        mc.field_71439_g.func_70107_b(x, y - mc.field_71439_g.func_70047_e(), z);
        mc.field_71439_g.field_70142_S = mc.field_71439_g.field_70169_q = x;
        mc.field_71439_g.field_70137_T = mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70163_u;
        mc.field_71439_g.field_70136_U = mc.field_71439_g.field_70166_s = z;
        double dx = center.field_72450_a - x, dy = center.field_72448_b - y, dz = center.field_72449_c - z;
        // Yaw from atan2(-dx, dz) faces the centre. Pitch is the negated elevation angle: with the
        // eye 2 above the centre at radius 11.5, pitch is about +9.9°, looking down.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Counting starts after tick 100, matching the first captured frame.
        if (ticks > 100) {
            observed++;
            if (RenderGroundVehicle.tileDraws() > 0) drawnFrames++;
            float keepYaw = mc.field_71439_g.field_70177_z, keepPitch = mc.field_71439_g.field_70125_A;
            // Sweeps 13 yaws from −90° to +90° in 15° steps at the kept pitch. Each ray that
            // points at live counts as a hit, and supported hits are counted as well.
            for (int yaw = -90; yaw <= 90; yaw += 15) {
                mc.field_71439_g.field_70177_z = keepYaw + yaw;
                VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
                if (target != null && target.craft == live) {
                    rayHits++;
                    if (VehicleInteraction.supported(mc.field_71439_g, target)) supportedHits++;
                }
            }
            // Also probe rays toward the seat from four sides,
            // independently of the camera sample angle.
            Vec3d seat = live.toWorld(new Vec3d(live.structure.seat).func_72441_c(.5, .5, .5));
            // Sides 0 and 1 stand 1.5 blocks past each x end of the bounds, on the seat's z. Sides
            // 2 and 3 stand past each z end, on the seat's x. The eye is 0.8 above the seat row
            // and aimed at the seat centre, so a sampled tick adds at most 17 hits.
            for (int side = 0; side < 4; side++) {
                double ex = side == 0 ? -1.5 : side == 1 ? live.structure.bounds.field_72336_d + 1.5 : live.structure.seat.func_177958_n() + .5;
                double ez = side == 2 ? -1.5 : side == 3 ? live.structure.bounds.field_72334_f + 1.5 : live.structure.seat.func_177952_p() + .5;
                Vec3d eye = live.toWorld(new Vec3d(ex, live.structure.seat.func_177956_o() + .8, ez));
                mc.field_71439_g.func_70107_b(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(), eye.field_72449_c);
                mc.field_71439_g.field_70177_z = (float) Math.toDegrees(Math.atan2(eye.field_72450_a - seat.field_72450_a, seat.field_72449_c - eye.field_72449_c));
                mc.field_71439_g.field_70125_A = (float) -Math.toDegrees(Math.atan2(seat.field_72448_b - eye.field_72448_b,
                        Math.hypot(seat.field_72450_a - eye.field_72450_a, seat.field_72449_c - eye.field_72449_c)));
                VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
                if (target != null && target.craft == live) {
                    rayHits++;
                    if (VehicleInteraction.supported(mc.field_71439_g, target)) supportedHits++;
                }
            }
            // Returns the player to the orbit point and the orbit angles, so that the screenshot
            // and the packet below use the orbit view, not the last seat probe.
            mc.field_71439_g.func_70107_b(x, y - mc.field_71439_g.func_70047_e(), z);
            mc.field_71439_g.field_70177_z = keepYaw; mc.field_71439_g.field_70125_A = keepPitch;
            // A full screenshot every 60 ticks, named by tick. The directory comes from
            // evmevel.reprolab, defaulting to the working directory.
            if (ticks % 60 == 0) {
                BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                ImageIO.write(shot, "png", new File(System.getProperty("evmevel.reprolab", "."),
                        "shot_saved_taxi_world_" + ticks + ".png"));
                System.out.println("[evmevel][reprolab] saved-taxi-world sample tick=" + ticks
                        + " tileDraws=" + RenderGroundVehicle.tileDraws()
                        + " fallback=" + RenderGroundVehicle.fallbackDraws()
                        + " rayHits=" + rayHits);
            }
        }
        // Sends the client player's position and rotation to the server every tick, with the
        // on-ground flag false.
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A, false));
        return false;
    }

    /**
     * The first call fails unless some sampled tick drew tiles. It then searches for a click spot,
     * sends one click and returns false. Later calls poll until both sides show the player riding,
     * or until the boarding counter runs out.
     */
    private static boolean boarding(Minecraft mc) throws Exception {
        if (drawnFrames == 0) throw new IllegalStateException("Saved Taxi never emitted tiles in actual world frames");
        if (!clickSent) {
            Vec3d seat = live.toWorld(new Vec3d(live.structure.seat).func_72441_c(.5, .8, .5));
            // 4 sides × 4 heights × 3 offsets = 48 eye spots, tried in order; the first qualifying
            // one is used. The offset shifts only the coordinate that is not pinned to 1.1 outside
            // the bounds, and every ray aims 0.8 above the seat cell's origin.
            for (int side = 0; side < 4; side++) for (double heightOffset : new double[] {.3, .8, 1.3, 1.8})
                for (double along : new double[] {-.8, 0, .8}) {
                double ex = side == 0 ? -1.1 : side == 1 ? live.structure.bounds.field_72336_d + 1.1 : live.structure.seat.func_177958_n() + .5 + along;
                double ez = side == 2 ? -1.1 : side == 3 ? live.structure.bounds.field_72334_f + 1.1 : live.structure.seat.func_177952_p() + .5 + along;
                Vec3d eye = live.toWorld(new Vec3d(ex, live.structure.seat.func_177956_o() + heightOffset, ez));
                mc.field_71439_g.func_70080_a(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(), eye.field_72449_c,
                        (float) Math.toDegrees(Math.atan2(eye.field_72450_a - seat.field_72450_a, seat.field_72449_c - eye.field_72449_c)),
                        (float) -Math.toDegrees(Math.atan2(seat.field_72448_b - eye.field_72448_b,
                                Math.hypot(seat.field_72450_a - eye.field_72450_a, seat.field_72449_c - eye.field_72449_c))));
                VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
                // By operator precedence, a spot is skipped when there is no target, when the
                // target is another craft, or when the action is neither COCKPIT nor BOARD.
                if (target == null || target.craft != live || target.hit.action != VehicleSelection.Action.COCKPIT
                        && target.hit.action != VehicleSelection.Action.BOARD) continue;
                // For a COCKPIT hit, the same eye ray is tested against a copy of the root cockpit
                // tile, loaded from its NBT, placed at its position with its private lastFacing
                // set. The live tile is never passed to use. If use returns true, the spot is
                // logged as a control ray and skipped.
                if (target.hit.action == VehicleSelection.Action.COCKPIT) {
                    TileEntityCockpit original = CockpitAssembly.root(live.view, target.hit.cell.pos);
                    TileEntityCockpit probe = new TileEntityCockpit();
                    probe.func_145839_a(original.func_189515_b(new NBTTagCompound()));
                    probe.func_145834_a(live.view);
                    probe.func_174878_a(original.func_174877_v());
                    Field field = TileEntityCockpit.class.getDeclaredField("lastFacing");
                    field.setAccessible(true);
                    field.set(probe, original.facing());
                    // The start and end of the ray are in the craft's local frame, relative to the
                    // cockpit position. The end is the eye plus 8 blocks along the look vector.
                    Vec3d start = live.toLocal(mc.field_71439_g.func_174824_e(1)).func_178788_d(new Vec3d(original.func_174877_v()));
                    Vec3d end = live.toLocal(mc.field_71439_g.func_174824_e(1)
                            .func_178787_e(mc.field_71439_g.func_70676_i(1).func_186678_a(8))).func_178788_d(new Vec3d(original.func_174877_v()));
                    if (probe.use(start, end, null)) {
                        System.out.println("[evmevel][reprolab] saved-taxi skipped-control-ray eye="
                                + eye + " side=" + side + " height=" + heightOffset);
                        continue;
                    }
                }
                // The spot is copied into locals, because the server lambda needs effectively
                // final values.
                double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;
                float yaw = mc.field_71439_g.field_70177_z, pitch = mc.field_71439_g.field_70125_A;
                // Puts the server actor on the same spot and angles with slot 0 and an emptied
                // inventory. Calling get() waits for this before the diagnostic and the click.
                mc.func_71401_C().func_175586_a(() -> {
                    EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                    actor.func_70080_a(x, y, z, yaw, pitch);
                    actor.field_71071_by.field_70461_c = 0;
                    actor.field_71071_by.func_174888_l();
                    actor.func_70095_a(false);
                    return null;
                }).get();
                System.out.println("[evmevel][reprolab] saved-taxi before-click " + mc.func_71401_C()
                        .func_175586_a(() -> actorDiagnostic(mc.func_71401_C().func_184103_al()
                                .func_181057_v().get(0), (EntityGroundVehicle)
                                mc.func_71401_C().func_71218_a(0).func_73045_a(serverId))).get());
                mc.field_71439_g.func_70095_a(false);
                // Sends the chosen spot to the server as well, so the click is made from the same
                // place on both sides.
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(x, y, z, yaw, pitch, false));
                // Replaces the client's hit result with a MISS at the eye, then runs
                // rightClickMouse found by reflection under either of the given names.
                mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS, eye, EnumFacing.UP, BlockPos.field_177992_a);
                ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
                clickSent = true;
                clickedTarget = target;
                System.out.println("[evmevel][reprolab] saved-taxi exterior click action=" + target.hit.action
                        + " cell=" + target.hit.cell.pos + " mode=" + mc.field_71442_b.func_178889_l()
                        + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca());
                // A click is sent at most once. Later calls skip the search because clickSent is
                // set.
                return false;
            }
            // Reached only when none of the 48 spots passes the checks above.
            throw new IllegalStateException(
                    "Saved Taxi has no reachable BOARD/COCKPIT target from exterior hull rays; entity retained and rendered frames="
                            + drawnFrames + " supported-hits=" + supportedHits);
        }
        // Whether the server player rides the server entity with serverId is read on the server
        // thread. PASS needs this and also the client player riding live.
        boolean serverBoarded = mc.func_71401_C().func_175586_a(() ->
                mc.func_71401_C().func_184103_al().func_181057_v().get(0).func_184187_bx()
                        == mc.func_71401_C().func_71218_a(0).func_73045_a(serverId)).get();
        if (serverBoarded && mc.field_71439_g.func_184187_bx() == live) {
            System.out.println("[evmevel][reprolab] saved-taxi-world-visibility PASS"
                    + " tracked-entity-tick-samples=" + observed
                    + " tick-samples-with-tiles=" + drawnFrames + " exterior-ray-hits=" + rayHits
                    + " supported-hits=" + supportedHits
                    + " clientUses=" + clientUses + " serverUses=" + serverUses
                    + " ordinary-click-retry=" + (boardTicks >= 40)
                    + " natural-main-frame-crops=" + capturedFrames
                    + " actual-frames-per-angle=" + Arrays.toString(angleFrames)
                    + " crop-directory=" + frameDirectory
                    + " exterior-interaction server-and-client-boarded; screenshots require review");
            return true;
        }
        // The pre-increment runs on every poll, and diagnostics print on polls 20 and 70.
        if (++boardTicks == 20 || boardTicks == 70) {
            System.out.println("[evmevel][reprolab] saved-taxi board-wait clientUses="
                    + clientUses + " serverUses=" + serverUses + " " + mc.func_71401_C()
                    .func_175586_a(() -> actorDiagnostic((EntityPlayerMP)
                                    mc.func_71401_C().func_184103_al().func_181057_v().get(0),
                            (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0)
                                    .func_73045_a(serverId))).get());
        }
        // On poll 40, a second right click is made from the current eye with a fresh MISS result.
        // The PASS line reports this as the retry having happened.
        if (boardTicks == 40) {
            mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                    mc.field_71439_g.func_174824_e(1), EnumFacing.UP, BlockPos.field_177992_a);
            ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
            System.out.println("[evmevel][reprolab] saved-taxi diagnostic retry ordinary rightClickMouse same ray");
        }
        // Fails after 81 polls without both sides boarded.
        if (boardTicks > 80) throw new IllegalStateException("Saved Taxi real exterior click failed boarding server="
                + serverBoarded + " client=" + mc.field_71439_g.func_184187_bx() + " GUI=" + mc.field_71462_r);
        return false;
    }

    /**
     * Independent of tick's state: the fixture is spawned client-only under id −47102 and drawn
     * orthographically into a 320×240 target. Three angles × 64 samples are drawn; negative
     * samples are warm-up, so 96 frames are checked.
     */
    static void run(Minecraft mc) throws Exception {
        NBTTagCompound fixture;
        try (InputStream in = TaxiVisibilityClientChecks.class.getResourceAsStream(
                "/assets/evmevel/fixtures/followups4-stuck-taxi.nbt")) {
            // Unlike setup, a missing fixture resource fails here with a clear message before
            // parsing.
            if (in == null) throw new IllegalStateException("Taxi visibility fixture missing");
            fixture = CompressedStreamTools.func_74796_a(in);
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        craft.func_70020_e(fixture.func_74775_l("Entity").func_74737_b());
        if (craft.structure == null) throw new IllegalStateException("Taxi visibility saved snapshot unavailable");
        // The camera's position and its other position fields are saved here, and the finally
        // block restores them.
        Entity camera = mc.func_175606_aa();
        double cx = camera.field_70165_t, cy = camera.field_70163_u, cz = camera.field_70161_v;
        double lx = camera.field_70142_S, ly = camera.field_70137_T, lz = camera.field_70136_U;
        craft.field_98038_p = true;
        mc.field_71441_e.func_73027_a(-47102, craft);
        // Registration counts only if the entity is added to the world and VehicleLookup lists it.
        // Otherwise the error reports whether its origin position is loaded.
        if (!craft.isAddedToWorld() || !VehicleLookup.loaded(mc.field_71441_e).contains(craft))
            throw new IllegalStateException("Saved Taxi offscreen fixture failed client-world registration added="
                    + craft.isAddedToWorld() + " originLoaded=" + mc.field_71441_e.func_175667_e(craft.func_180425_c()));
        // The third argument asks for a depth buffer, which the depth clear and the depth test
        // below need.
        Framebuffer frame = new Framebuffer(320, 240, true);
        RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
        // The projection is pushed and reset, then made orthographic. span is the largest bounds
        // value plus 4, and the vertical range is 0.75 of it to match 240/320. Values 6, 3 and 10
        // give ±14 by ±10.5.
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        double span = Math.max(craft.structure.bounds.field_72336_d, Math.max(craft.structure.bounds.field_72334_f,
                craft.structure.bounds.field_72337_e)) + 4;
        GlStateManager.func_179130_a(-span, span, -span * .75, span * .75, -100, 100);
        // Modelview is pushed too. The finally block pops it first, then the projection.
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        int frames = 0, minimum = Integer.MAX_VALUE;
        try (TurntableRenderState savedRenderState = new TurntableRenderState()) {
            for (int angle : new int[] {0, 45, 90}) for (int sample = -32; sample < 32; sample++) {
                // Measured samples first set each controller landing gear to progress 0.4 +
                // 0.1·sin(0.2·sample), which stays between 0.3 and 0.5 (0.4 at sample 0).
                if (sample >= 0) {
                    for (TileEntity raw : craft.view.tiles.values()) if (raw instanceof GearTileEntity
                            && ((GearTileEntity) raw).isController()
                            && ((GearTileEntity) raw).isLandingAssembly()) {
                        ((GearTileEntity) raw).captureProgress(0.4 + 0.1 * Math.sin(sample * .2));
                    }
                    // Rebuilds the structure with each gear cell carrying its tile's current NBT.
                    // The rebuilt structure goes through write and read before install, so every
                    // measured frame renders a freshly installed structure.
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    for (VehicleStructure.Cell cell : craft.structure.cells) {
                        TileEntity tile = craft.view.func_175625_s(cell.pos);
                        cells.add(tile instanceof GearTileEntity ? new VehicleStructure.Cell(cell.pos,
                                cell.state, tile.func_189515_b(new NBTTagCompound())) : cell);
                    }
                    VehicleStructure refreshed = new VehicleStructure(cells,
                            craft.structure.seat, craft.structure.facing, craft.structure.gearCount);
                    craft.install(VehicleStructure.read(refreshed.write()));
                    // Moves the origin 0.03 in x and 0.02 in z each measured sample, with y
                    // alternating ±0.01. Over 32 samples that is 0.96 in x and 0.64 in z, with no
                    // net change in y.
                    craft.func_70107_b(craft.field_70165_t + 0.03,
                            craft.field_70163_u + (sample % 2 == 0 ? 0.01 : -0.01),
                            craft.field_70161_v + 0.02);
                }
                // Binds the offscreen target, tilts the view 20° about x, turns it by the angle
                // about y, and moves the bounds centre to the origin.
                frame.func_147610_a(true);
                GlStateManager.func_179096_D();
                GlStateManager.func_179114_b(20, 1, 0, 0);
                GlStateManager.func_179114_b(angle, 0, 1, 0);
                GlStateManager.func_179137_b(-craft.structure.bounds.field_72336_d / 2, -craft.structure.bounds.field_72337_e / 2,
                        -craft.structure.bounds.field_72334_f / 2);
                GlStateManager.func_179132_a(true);
                // Clears to black because the pixel count below treats every non-black pixel as
                // painted.
                GlStateManager.func_179082_a(0, 0, 0, 1);
                GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                GlStateManager.func_179126_j();
                GlStateManager.func_179141_d();
                GlStateManager.func_179092_a(GL11.GL_GREATER, .1F);
                GlStateManager.func_179106_n();
                GlStateManager.func_179131_c(1, 1, 1, 1);
                // The camera and the craft share one position, and the craft's other position
                // fields are made equal to it. That position is passed to the render manager, so
                // the craft is drawn relative to itself and matches the modelview translation.
                camera.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
                camera.field_70142_S = craft.field_70165_t; camera.field_70137_T = craft.field_70163_u; camera.field_70136_U = craft.field_70161_v;
                craft.field_70142_S = craft.field_70165_t; craft.field_70137_T = craft.field_70163_u; craft.field_70136_U = craft.field_70161_v;
                mc.func_175598_ae().func_180597_a(mc.field_71441_e, mc.field_71466_p, camera,
                        null, mc.field_71474_y, 1);
                mc.func_175598_ae().func_178628_a(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
                // The frustum is set up at the craft's position. The renderer's culling check must
                // accept the craft in every sample.
                Frustum frustum = new Frustum();
                frustum.func_78547_a(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
                if (!renderer.func_177071_a(craft, frustum, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v))
                    throw new IllegalStateException("Saved Taxi frustum rejected visible craft angle="
                            + angle + " sample=" + sample);
                RenderGroundVehicle.beginFrame();
                // Even measured samples draw through renderMissing and must raise fallbackDraws.
                // Odd samples and warm-up samples draw through the normal entity render, so 48
                // checked frames use each path.
                if (sample >= 0 && sample % 2 == 0) {
                    RenderGroundVehicle.renderMissing(1);
                    if (RenderGroundVehicle.fallbackDraws() == 0)
                        throw new IllegalStateException("Saved Taxi hidden-origin fallback omitted craft");
                } else mc.func_175598_ae().func_188388_a(craft, 1, false);
                // glFinish makes the draw complete before the framebuffer is read back.
                GL11.glFinish();
                if (sample >= 0) {
                    BufferedImage image = ScreenShotHelper.func_186719_a(
                            320, 240, frame);
                    int painted = 0;
                    // Counts non-black pixels out of 76,800. Fewer than 100 fails, and the lowest
                    // count is reported on PASS.
                    for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) if ((image.getRGB(x, y) & 0xFFFFFF) != 0) painted++;
                    if (painted < 100) throw new IllegalStateException("Saved Taxi disappeared: angle="
                            + angle + " sample=" + sample + " pixels=" + painted + " tiles="
                            + RenderGroundVehicle.tileDraws());
                    minimum = Math.min(minimum, painted);
                    frames++;
                    // Saves one image per angle, at the last sample, giving three files.
                    if (sample == 31) ImageIO.write(image, "png", new File(System.getProperty("evmevel.reprolab", "."),
                            "shot_saved_taxi_visibility_" + angle + ".png"));
                }
            }
            System.out.println("[evmevel][reprolab] saved-taxi-visibility PASS exact-snapshot repeated-install"
                    + " moving-origin real-frustum normal-and-hidden-origin-fallback exterior-angles=3 rendered-frames="
                    + frames + " minimum-pixels=" + minimum + "; user flicker not reproduced by this fixture");
        } finally {
            // Runs even after a failure. It removes the client-only craft and its id and restores
            // the camera. It pops modelview then projection and leaves modelview selected. It
            // deletes the offscreen target and rebinds the main framebuffer.
            craft.func_70106_y();
            mc.field_71441_e.func_73028_b(-47102);
            RenderGroundVehicle.cleanup(mc.field_71441_e);
            camera.func_70107_b(cx, cy, cz);
            camera.field_70142_S = lx; camera.field_70137_T = ly; camera.field_70136_U = lz;
            mc.func_175598_ae().func_178628_a(lx, ly, lz);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }
}
