/*
 * Runs a staged, tick-driven check of a saved Long Canopy vehicle in a live client with an
 * integrated server. Each call to tick advances one stage machine: prepare and open the saved
 * canopy on the server, board the pilot seat, check that the assembled craft kept its saved
 * blocks, close the canopy cold, then run two open/close cycles with screenshots before
 * server-side collision checks. Work on the server thread goes through the shared pending future,
 * and no later stage runs until that future has finished. The Observer counts displayed frames, so
 * each settled phase can wait for 60 rendered frames. All state is static and shared between the
 * client thread and tasks scheduled on the server.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleAnimationDiagnostics;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

final class ExistingVehicleAnimationRuntimeChecks {
    /**
     * Saved world positions; stage 2 checks the craft against their fixed offsets from the seat:
     * controller (-2, 1, 0) and canopy (2, 1, -1).
     */
    private static final BlockPos SEAT = new BlockPos(-110, 85, 152);
    private static final BlockPos CONTROLLER = new BlockPos(-112, 86, 152);
    private static final BlockPos CANOPY = new BlockPos(-108, 86, 151);
    /**
     * Block states and canopy settings read on the server in stage 0, later compared against the
     * boarded craft's cells.
     */
    private static IBlockState sourceSeat;
    private static IBlockState sourceController;
    private static IBlockState sourceCanopy;
    private static String sourceCanopySettings;
    private static int sourceCanopyWidth;
    /**
     * Server-thread task in flight; tick returns false until it is done, and get() rethrows any
     * failure from it.
     */
    private static Future<?> pending;
    /**
     * Stage 0 prepares, 1 boards, 2 validates, 3 to 7 run the open/close cycle, 9 reports PASS and
     * 10 means finished.
     */
    private static int stage;
    /**
     * Calls since the last phase or stage reset; tick fails when it reaches 1800.
     */
    private static int age;
    /**
     * Frames counted by the Observer, and the frame count when the current phase began; their
     * difference gates the 60-frame waits.
     */
    private static int frames;
    private static int phaseFrames;
    /**
     * -1 during the first cold close after boarding, then 0 and 1 for the two full cycles.
     */
    private static int cycle;
    private static boolean registered;
    /**
     * Written by server tasks and read on the client thread, hence volatile; they hold the latest
     * server canopy and cache snapshot.
     */
    private static volatile boolean serverOpen;
    private static volatile boolean serverClosed;
    private static volatile long serverMisses;
    private static volatile long serverFallbacks;
    /**
     * Nanosecond timestamps and the phase label of the previous frame, used only by the Observer.
     */
    private static long frameStart;
    private static long lastStart;
    private static String lastPhase;

    /**
     * Every failed check throws, which ends the run with the message prefixed.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("vehicle animation: " + message);
    }

    // Records frame intervals and render durations while a craft is selected for diagnostics.
    public static final class Observer {
        /**
         * On a frame's START it records the gap since the previous START under the previous
         * frame's phase, so each interval is credited to the phase it was rendered in. On END it
         * records the time since this frame's START. Nothing is recorded unless a craft is
         * selected, and lastStart of 0 skips the first interval.
         */
        @SubscribeEvent
        public void frame(TickEvent.RenderTickEvent event) {
            if (VehicleAnimationDiagnostics.selected == null) return;
            long now = System.nanoTime();
            if (event.phase == TickEvent.Phase.START) {
                if (lastStart != 0) VehicleAnimationDiagnostics.valueAt(lastPhase, "display/frame-interval", now - lastStart);
                frameStart = lastStart = now;
                lastPhase = VehicleAnimationDiagnostics.phase;
                frames++;
            } else if (frameStart != 0) {
                VehicleAnimationDiagnostics.value("display/render-duration", now - frameStart);
            }
        }
    }

    /**
     * Returns the first canopy tile in the craft's view that draws, has a block and is of kind
     * long_canopy; which one comes first depends on the iteration order of the tiles map. A craft
     * with no view or no such tile throws.
     */
    private static TileEntityCanopy shell(EntityGroundVehicle craft) {
        if (craft.view != null) for (TileEntity raw : craft.view.tiles.values()) if (raw instanceof TileEntityCanopy && ((TileEntityCanopy) raw).draws() && ((TileEntityCanopy) raw).block() != null && ((TileEntityCanopy) raw).block().kind.equals("long_canopy")) return (TileEntityCanopy) raw;
        throw new IllegalStateException("vehicle animation: no authoritative Long Canopy");
    }

    /**
     * One-line summary of the collision cache counters, appended to log lines.
     */
    private static String cache(EntityGroundVehicle craft) {
        return "cache-entries=" + craft.collisionCache.entries() + " cache-boxes=" + craft.collisionCache.boxes()
                + " cache-hits=" + craft.collisionCache.hits() + " cache-misses=" + craft.collisionCache.misses()
                + " cache-generation=" + craft.collisionCache.generation() + " cache-warming=" + craft.collisionCache.warming()
                + " cache-bypass=" + craft.collisionCache.bypass() + " cache-waits=" + craft.collisionCache.waits()
                + " cache-fallbacks=" + craft.collisionCache.fallbacks() + " cache-failure=" + craft.collisionCache.failure();
    }

    /**
     * Switching phase restarts the frame gate and the timeout, and the new label goes to the
     * diagnostics.
     */
    private static void phase(String name) {
        VehicleAnimationDiagnostics.phase = name;
        phaseFrames = frames;
        age = 0;
        System.out.println("[evmevel][reprolab] vehicle-animation phase=" + name);
    }

    /**
     * Turns the player toward a world point. Yaw is atan2(-x, z) of the look vector and pitch is
     * -asin(y), so a look of (-1, 0, 0) gives yaw 90 and pitch 0. The y component is bounded to
     * -1..1 first, which is the domain of asin. Each angle is written into both of its fields so
     * they agree.
     */
    private static void aim(Minecraft mc, Vec3d point) {
        Vec3d look = point.func_178788_d(mc.field_71439_g.func_174824_e(1)).func_72432_b();
        float yaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.asin(MathHelper.func_151237_a(look.field_72448_b, -1, 1)));
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
    }

    /**
     * Tries each canopy face in turn. It aims at the face's vertex average, rotated by the tile
     * facing, offset by the tile position and mapped through toWorld, then casts the player's real
     * ray. It keeps the first hit on this craft with the CANOPY action whose cell belongs to the
     * shell tile.
     */
    private static void click(Minecraft mc, EntityGroundVehicle craft) {
        TileEntityCanopy tile = shell(craft);
        VehicleInteraction.Target chosen = null;
        for (CanopyMesh.Face face : tile.faces()) {
            Vec3d center = Vec3d.field_186680_a;
            for (Vec3d vertex : face.vertices) center = center.func_178787_e(vertex);
            center = center.func_186678_a(1.0 / face.vertices.length);
            aim(mc, craft.toWorld(CanopyMesh.rotate(center, tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v()))));
            VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
            if (hit == null || hit.craft != craft || hit.hit.action != VehicleSelection.Action.CANOPY) continue;
            TileEntity raw = craft.view.func_175625_s(hit.hit.cell.pos);
            if (raw instanceof TileEntityCanopy && ((TileEntityCanopy) raw).owner() == tile) { chosen = hit; break; }
        }
        require(chosen != null, "seated real ray reaches Long Canopy from " + mc.field_71439_g.func_174824_e(1));
        // The rotation is sent before the canopy packet so the server sees the same aim that
        // produced the hit.
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A, mc.field_71439_g.field_70122_E));
        // The packet carries the entity id, the craft UUID and the hit cell; the server side of
        // type 8 lies outside this class.
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(8);
        packet.entity = craft.func_145782_y(); packet.token = craft.func_110124_au(); packet.origin = chosen.hit.cell.pos;
        PacketHandler.INSTANCE.sendToServer(packet);
        System.out.println("[evmevel][reprolab] vehicle-animation actual-canopy-packet cell=" + packet.origin + " eye=" + mc.field_71439_g.func_174824_e(1) + " yaw=" + mc.field_71439_g.field_70177_z + " pitch=" + mc.field_71439_g.field_70125_A);
    }

    /**
     * Saves the current framebuffer as a PNG named after the phase in the output directory.
     */
    private static void shot(Minecraft mc, File output, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "shot_vehicle_animation_" + name + ".png"));
    }

    /**
     * Returns true once the run has finished; any failed requirement or server task failure throws
     * instead.
     */
    static boolean tick(Minecraft mc, int ticks, File output) throws Exception {
        require(++age < 1800, "timeout stage=" + stage + " phase=" + VehicleAnimationDiagnostics.phase + " mount=" + mc.field_71439_g.func_184187_bx());
        // While a server task is running, nothing else advances, so server and client steps never
        // overlap.
        if (pending != null) { if (!pending.isDone()) return false; pending.get(); pending = null; }
        if (stage == 9) {
            System.out.println("[evmevel][reprolab] existing-vehicle-animation PASS actual-Taxi-assembly seated-validated-packets normal-client-server-ticks displayed-frames immediate-cold-close two-full-cycles exact-primitive-collision-parity");
            stage = 10; return true;
        }
        if (stage == 10) return true;
        if (stage == 0) {
            // Waits 40 ticks before starting.
            if (ticks < 40) return false;
            // The flag keeps a repeated stage 0 from registering a second Observer.
            if (!registered) { MinecraftForge.EVENT_BUS.register(new Observer()); registered = true; }
            mc.func_147108_a(null); mc.field_71474_y.field_74320_O = 0;
            System.out.println("[evmevel][reprolab] vehicle-animation ENV renderer=" + GL11.glGetString(GL11.GL_RENDERER)
                    + " vendor=" + GL11.glGetString(GL11.GL_VENDOR) + " gl=" + GL11.glGetString(GL11.GL_VERSION)
                    + " resolution=" + mc.field_71443_c + "x" + mc.field_71440_d + " vsync=" + mc.field_71474_y.field_74352_v
                    + " maxfps=" + mc.field_71474_y.field_74350_i + " renderDistance=" + mc.field_71474_y.field_151451_c + " java=" + System.getProperty("java.version"));
            // Runs on the server thread: it resets the player, places them above the seat, checks
            // that the saved seat, controller and joined canopy exist, records their states, and
            // opens the canopy if its target is closed.
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                world.func_175726_f(SEAT);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                player.func_184210_p(); player.func_70095_a(false); player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); player.field_71075_bZ.field_75100_b = false; player.func_71016_p();
                player.func_70634_a(SEAT.func_177958_n() + 0.5, SEAT.func_177956_o(), SEAT.func_177952_p() + 0.5);
                require(world.func_180495_p(SEAT).func_177230_c() instanceof BlockPilotSeat, "actual saved seat exists");
                sourceSeat = world.func_180495_p(SEAT);
                sourceController = world.func_180495_p(CONTROLLER);
                sourceCanopy = world.func_180495_p(CANOPY);
                require(sourceController.func_177230_c() instanceof BlockVehicleController, "actual saved Vehicle Controller exists");
                require(world.func_175625_s(CANOPY) instanceof TileEntityCanopy, "actual saved Long Canopy owner exists");
                TileEntityCanopy owner = (TileEntityCanopy) world.func_175625_s(CANOPY);
                require(owner.draws() && owner.block().kind.equals("long_canopy"), "saved joined Long Canopy owner");
                sourceCanopySettings = owner.large.key();
                sourceCanopyWidth = owner.width();
                if (!owner.targetOpen) owner.toggle();
            });
            stage = 1; age = 0; return false;
        }
        if (stage == 1) {
            // Waits at least 12 calls and until the client copy of the saved canopy is fully open
            // (progress 1) before boarding.
            if (age < 12) return false;
            TileEntity sourceTile = mc.field_71441_e.func_175625_s(CANOPY);
            if (!(sourceTile instanceof TileEntityCanopy) || ((TileEntityCanopy) sourceTile).progress != 1) return false;
            // Boards by using the seat from above at its block centre with an empty main hand.
            phase("boarding-coldclose"); mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); mc.field_71439_g.func_70095_a(false); mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, SEAT, EnumFacing.UP, new Vec3d(SEAT).func_72441_c(0.5, 0.5, 0.5), EnumHand.MAIN_HAND); stage = 2; age = 0; return false;
        }
        // From stage 2 on, the player must be riding a ground vehicle with a built structure;
        // until then each call just waits.
        if (!(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return false;
        EntityGroundVehicle craft = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        if (craft.structure == null) return false;
        if (stage == 2) {
            BlockPos seat = craft.seatForPassenger(mc.field_71439_g);
            // The seat cell must hold the saved seat state, and its centre, mapped back to the
            // world, must stay within range of the saved seat.
            require(seat != null && craft.structure.at(seat) != null && craft.structure.at(seat).state.equals(sourceSeat), "boarded actual saved Pilot Seat state");
            require(craft.toWorld(new Vec3d(seat).func_72441_c(0.5, 0, 0.5)).func_72436_e(new Vec3d(SEAT).func_72441_c(0.5, 0, 0.5)) < 1, "boarded seat remains at saved source location");
            VehicleStructure.Cell controller = craft.structure.controller();
            require(controller != null && controller.pos.equals(seat.func_177971_a(CONTROLLER.func_177973_b(SEAT))) && controller.state.equals(sourceController), "saved Controller state and exact relative position preserved");
            // Selecting the craft turns on the Observer and diagnostics recording.
            VehicleAnimationDiagnostics.selected = craft.func_110124_au();
            TileEntityCanopy tile = shell(craft);
            require(tile.func_174877_v().equals(seat.func_177971_a(CANOPY.func_177973_b(SEAT))) && craft.structure.at(tile.func_174877_v()).state.equals(sourceCanopy)
                    && tile.width() == sourceCanopyWidth && tile.large.key().equals(sourceCanopySettings), "saved joined Long Canopy source position, facing, width and complete geometry/settings preserved");
            System.out.println("[evmevel][reprolab] vehicle-animation craft=" + craft.func_110124_au() + " entity=" + craft.func_145782_y()
                    + " cells=" + craft.structure.cells.size() + " canopy=" + tile.func_174877_v() + " width=" + tile.width()
                    + " settings=" + tile.large.key() + " bbox=" + craft.func_174813_aQ() + " " + cache(craft));
            // Fewer than 17 cache entries shows the close starts before all poses are prepared.
            // Cycle -1 marks this cold close, and clicking only if the target is open turns it
            // closed.
            require(craft.collisionCache.entries() < 17, "first closure starts before all futureposes are prepared"); cycle = -1; phase("cold-closing-after-board");
            if (tile.targetOpen) click(mc, craft);
            stage = 6; return false;
        }
        // Each settled phase needs 60 displayed frames before a screenshot and the next click.
        if (stage == 3 && frames - phaseFrames >= 60) { shot(mc, output, "closed"); phase("opening-" + cycle); click(mc, craft); stage = 4; return false; }
        if (stage != 4 && stage != 6) {
            if (stage == 5 && frames - phaseFrames >= 60) { shot(mc, output, "open_" + cycle); phase("closing-" + cycle); click(mc, craft); stage = 6; return false; }
            if (stage == 7 && frames - phaseFrames >= 60) {
                // After cycles 0 and 1, the second increment reaches 2 and the run moves on to the
                // final checks.
                if (++cycle < 2) { phase("opening-" + cycle); click(mc, craft); stage = 4; return false; }
                // Diagnostics are dumped and deselected before the server runs the three collision
                // and cache checks on the pilot's craft. Their failures are wrapped, then rethrown
                // by pending.get() on a later call before stage 9 reports PASS.
                VehicleAnimationDiagnostics.dump(); VehicleAnimationDiagnostics.selected = null; pending = mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                    require(player.func_184187_bx() instanceof EntityGroundVehicle, "pilot remains aboard for postmeasurement parity");
                    try {
                        EntityGroundVehicle saved = (EntityGroundVehicle) player.func_184187_bx();
                        VehicleCollisionMergeRuntimeChecks.run(saved);
                        VehicleCollisionCacheRuntimeChecks.run(saved);
                        VehicleCanopyColdCacheRuntimeChecks.run(saved);
                    } catch (Exception error) { throw new IllegalStateException("postmeasurement collision parity and cache checks", error); }
                }); stage = 9; return false;
            }
            // Stages 3, 5 and 7 still waiting for frames land here and return false.
            return stage == 8;
        }
        // In stages 4 and 6, each new server snapshot is taken only after the previous one
        // finishes, so the server flags trail the client by at least one call.
        if (pending == null) {
            UUID id = craft.func_110124_au();
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                require(player.func_184187_bx() instanceof EntityGroundVehicle, "pilot remains aboard server craft");
                EntityGroundVehicle server = (EntityGroundVehicle) player.func_184187_bx(); require(id.equals(server.func_110124_au()), "same authoritative craft");
                TileEntityCanopy serverTile = shell(server);
                serverOpen = serverTile.targetOpen && serverTile.progress == 1;
                serverClosed = !serverTile.targetOpen && serverTile.progress == 0;
                serverMisses = server.collisionCache.misses(); serverFallbacks = server.collisionCache.fallbacks();
            });
        }
        TileEntityCanopy tile = shell(craft);
        // A transition needs both the latest server snapshot and the client tile at the same
        // endpoint; progress must be exactly 1 or 0.
        if (stage == 4 && serverOpen && tile.targetOpen && tile.progress == 1) {
            System.out.println("[evmevel][reprolab] vehicle-animation endpoint-open " + craft.collision.buildProfile() + " " + cache(craft));
            phase("open-settled-" + cycle); stage = 5;
        } else if (stage == 6 && serverClosed && !tile.targetOpen && tile.progress == 0) {
            System.out.println("[evmevel][reprolab] vehicle-animation endpoint-closed " + craft.collision.buildProfile() + " " + cache(craft));
            // Only the cold close is checked for zero synchronous misses and fallbacks on both
            // sides. It then starts the baseline with cycle 0.
            if (cycle < 0) {
                require(craft.collisionCache.misses() == 0 && craft.collisionCache.fallbacks() == 0, "live first client closure has zero synchronous misses/fallbacks: " + cache(craft));
                require(serverMisses == 0 && serverFallbacks == 0, "live first server closure has zero synchronous misses/fallbacks: " + serverMisses + "/" + serverFallbacks);
                System.out.println("[evmevel][reprolab] vehicle-animation immediate-cold-close PASS client-server-zero-sync-misses-and-fallbacks"); cycle = 0; phase("closed-baseline"); stage = 3;
            } else { phase("closed-settled-" + cycle); stage = 7; }
        }
        return false;
    }
}
