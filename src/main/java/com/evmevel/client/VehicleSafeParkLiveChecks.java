/*
 * Drives the Safe Park feature through a client-tick state machine on the integrated server,
 * throwing as soon as any expectation fails. Each tick call advances at most one stage: fixture
 * setup, a real Configurizer right-click, checks on the opened dialog plus forged and Survival
 * packets, then a Safe Park button press while the transfer disk executor is held by a blocking
 * task. The first pass relies on Audit cancelling one block placement, so the transfer must roll
 * back to a saved snapshot. The retry runs on a checkerboarded floor, aimed at the seat, and
 * expects the craft to be retired with its cargo placed once. Server work runs as scheduled tasks
 * whose futures the client thread waits on, so the two threads take turns with the static state.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSafeParkAlignmentChecks;
import com.evmevel.vehicle.VehicleSafeParkFixture;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** End-to-end client/server proof for the real Safe Park ownership path. */
public final class VehicleSafeParkLiveChecks {
    /**
     * Fixture origin; the chest scan and the floor removal use boxes offset from it.
     */
    private static final BlockPos BASE = new BlockPos(200, 101, 200);
    /**
     * Current step, 0 to 4; ticks counts ticks since the stage was entered and is reset on each
     * transition, so the 1600-tick timeout applies per stage.
     */
    private static int stage;
    private static int ticks;
    private static int checks;
    private static UUID id;
    private static EntityGroundVehicle original;
    /**
     * Set once the transfer is seen waiting on persistence and never cleared, so the final check
     * passes if either pass observed the wait.
     */
    private static boolean diskWait;
    /**
     * Released after the craft has been held for five checks, or when stage 4 finishes.
     */
    private static CountDownLatch diskRelease;
    private static Future<?> diskBlocker;
    private static int heldTicks;
    private static float lookYaw;
    private static boolean done;
    /**
     * False on the first pass, which expects a cancelled publication and rollback; true on the
     * second, which expects a completed park.
     */
    private static boolean retry;
    /**
     * Structure snapshot taken before the first button press and compared after the rollback.
     */
    private static NBTTagCompound before;
    private static final Audit AUDIT = new Audit();

    /** Event-bus audit is registered only around the measured transfer attempt. */
    public static final class Audit {
        int cancellations;

        @SubscribeEvent
        public void place(BlockEvent.MultiPlaceEvent event) {
            // Cancels only the first multi-block placement made while the craft is mid-transfer,
            // so one placement is refused and later ones pass.
            if (cancellations == 0 && original != null && original.transferInProgress) {
                event.setCanceled(true);
                cancellations++;
            }
        }
    }

    /**
     * Dimension 0 of the integrated server.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Counts every check, passing or failing, so the PASS line reports how many ran; a failure
     * message carries the stage and tick.
     */
    private static void need(boolean ok, String message) {
        ++checks;
        if (!ok) {
            throw new IllegalStateException("Safe Park live: " + message
                    + " stage=" + stage + " ticks=" + ticks);
        }
    }

    /**
     * Finds only fields declared on the object's own runtime class; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Reads the open screen's private data object, then that object's header packet.
     */
    private static VehicleNetwork.Packet header(Minecraft mc) throws Exception {
        return (VehicleNetwork.Packet) field(field(mc.field_71462_r, "data"), "header");
    }

    /**
     * Looks the button list up under either of its two field names.
     */
    private static List<GuiButton> buttons(Minecraft mc) {
        return ReflectionHelper.getPrivateValue(GuiScreen.class, mc.field_71462_r,
                "buttonList", "field_146292_n");
    }

    private static EntityGroundVehicle craft(Minecraft mc) {
        return (EntityGroundVehicle) world(mc).func_175733_a(id);
    }

    /**
     * Runs on the server thread. The fixture is created after the alignment checks, and aim needs
     * original to be set first.
     */
    private static void setup(Minecraft mc) throws Exception {
        WorldServer world = world(mc);
        VehicleSafeParkAlignmentChecks.run(world);
        EntityPlayerMP player = actor(mc);
        VehicleSafeParkAlignmentChecks.walkDoorway(world, player);
        VehicleSafeParkAlignmentChecks.parkSavedCraft(world, player);
        original = VehicleSafeParkFixture.create(world, player, BASE);
        id = original.func_110124_au();
        aim(mc, original.structure.controller().pos);
        VehicleNetwork.state(original);
    }

    /**
     * Places the player three blocks behind the selected block along the vehicle's local z axis,
     * facing it. Yaw is atan2(-dx, dz) of the eye-to-target vector; an eye directly at local -z of
     * an unrotated target gives atan2(0, 3) = 0 degrees.
     */
    private static void aim(Minecraft mc, BlockPos selected) {
        Vec3d target = original.toWorld(new Vec3d(selected).func_72441_c(.5d, .5d, .5d));
        Vec3d eye = original.toWorld(new Vec3d(selected).func_72441_c(.5d, .5d, -2.5d));
        lookYaw = (float) Math.toDegrees(Math.atan2(eye.field_72450_a - target.field_72450_a,
                target.field_72449_c - eye.field_72449_c));
        EntityPlayerMP player = actor(mc);
        // Feet go below the eye by the eye height, with pitch 0; setPositionAndUpdate then syncs
        // the position to the client.
        player.func_70080_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c,
                lookYaw, 0f);
        player.func_70634_a(player.field_70165_t, player.field_70163_u, player.field_70161_v);
    }

    /** Advances one measured transition per client tick. */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        // Once done is set, later calls return true without doing any work.
        if (done) return true;
        mc.field_71474_y.field_82881_y = false;
        need(++ticks < 1600, "timeout");
        if (stage == 0) {
            mc.func_147108_a(null);
            // get() blocks the client thread until setup finishes on the server; a setup exception
            // resurfaces here.
            mc.func_71401_C().func_152344_a(() -> {
                try {
                    setup(mc);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            // Waits at least 30 ticks and until the Configurizer is in the main hand.
            if (ticks < 30 || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.CONFIGURIZER) return false;
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.field_71439_g.func_70095_a(false);
            mc.field_71439_g.field_70177_z = lookYaw;
            mc.field_71439_g.field_70125_A = 0f;
            // Sends the slot and rotation first, so the server handles the right-click with the
            // same item and facing.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketHeldItemChange(0));
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(
                    mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                    lookYaw, 0f, false));
            mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Allows up to 100 ticks for the right-click to open the dialog.
            if (mc.field_71462_r == null) {
                need(ticks < 100, "actual Configurizer opens vehicle dialog");
                return false;
            }
            need(mc.field_71462_r.getClass().getName().endsWith("VehicleClient$Preview"),
                    "vehicle dialog");
            need(buttons(mc).stream().anyMatch(b -> b.field_146127_k == 33 && b.field_146125_m && b.field_146124_l),
                    "Creative Configurizer Safe Park button");
            VehicleNetwork.Packet h = header(mc);
            // The first pass aims at the controller and expects forward 1; the retry aims at the
            // seat and expects 0.
            need(h.forward == (retry ? 0 : 1),
                    "real Configurizer opens selected controller/seat configuration path");
            // Two refusals: a random token with the real entity, then the real token from a
            // Survival player. Neither may start a transfer or kill the craft.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc);
                VehicleNetwork.Packet p = new VehicleNetwork.Packet(18);
                p.entity = h.entity;
                p.token = UUID.randomUUID();
                p.origin = h.forward == 1 ? original.structure.controller().pos : BlockPos.field_177992_a;
                VehicleService.safePark(player, p);
                need(!original.transferInProgress && !original.field_70128_L,
                        "forged token leaves craft untouched");
                p.token = h.token;
                // The finally block restores Creative, flying and the synced abilities even if
                // safePark throws.
                player.func_71033_a(GameType.SURVIVAL);
                try {
                    VehicleService.safePark(player, p);
                } finally {
                    player.func_71033_a(GameType.CREATIVE);
                    player.field_71075_bZ.field_75100_b = true;
                    player.func_71016_p();
                }
                need(!original.transferInProgress && !original.field_70128_L,
                        "Survival packet cannot use Creative recovery");
            }).get();
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            // Waits 15 ticks so the dialog has rendered before the screenshot.
            if (ticks < 15) return false;
            VehicleTaxiRuntimeChecks.screenshot(mc, output, retry
                    ? "shot_vehicle_safe_park_retry_dialog.png"
                    : "shot_vehicle_safe_park_dialog.png");
            // The snapshot and the Audit registration are set up only before the first press.
            if (!retry) {
                mc.func_71401_C().func_152344_a(() -> {
                    before = original.structure.write();
                    MinecraftForge.EVENT_BUS.register(AUDIT);
                }).get();
            }
            // Occupies the transfer IO executor with a task that waits on diskRelease. Waiting on
            // entered proves the worker thread has picked the task up, so later disk work queues
            // behind it.
            Field ioField = VehicleTransfer.class.getDeclaredField("IO");
            ioField.setAccessible(true);
            ExecutorService io = (ExecutorService) ioField.get(null);
            CountDownLatch entered = new CountDownLatch(1);
            diskRelease = new CountDownLatch(1);
            diskBlocker = io.submit(() -> {
                entered.countDown();
                try {
                    diskRelease.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            need(entered.await(5, TimeUnit.SECONDS), "existing disk worker accepts blocked-disk fixture");
            VehicleTaxiRuntimeChecks.button(mc, 33);
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            // Each tick runs these checks on the server thread; the result says whether the stage
            // is complete.
            boolean finished = (Boolean) mc.func_71401_C().func_175586_a(() -> {
                try {
                    Method wait = VehicleTransfer.class
                            .getDeclaredMethod("waitingForPersistence", WorldServer.class);
                    wait.setAccessible(true);
                    // While persistence is pending, the craft must stay alive, held and at heading
                    // 37; after five such checks the disk is released.
                    if ((Boolean) wait.invoke(null, world(mc))) {
                        diskWait = true;
                        need(!original.field_70128_L && original.transferInProgress,
                                "pending disk operation retains held craft");
                        need(original.field_70177_z == 37f,
                                "pending disk operation retains heading");
                        if (++heldTicks >= 5) diskRelease.countDown();
                    }
                    Method busy = VehicleTransfer.class
                            .getDeclaredMethod("busy", WorldServer.class);
                    busy.setAccessible(true);
                    boolean active = (Boolean) busy.invoke(null, world(mc));
                    if (!original.field_70128_L) {
                        need(original.field_70177_z == 37f, "search preserves original heading");
                        // Not finished during the retry, before Audit has cancelled once, or while
                        // the transfer is still busy; otherwise the first pass verifies the
                        // rollback.
                        if (retry || AUDIT.cancellations != 1 || active) return false;
                        need(!original.transferInProgress && !VehicleTransfer.pending(world(mc)),
                                "refused publication retires rollback checkpoint and releases craft");
                        need(original.structure.write().equals(before),
                                "refused publication restores exact original snapshot");
                        need(world(mc).func_175733_a(id) == original,
                                "refused publication retains exactly one live owner");
                        return true;
                    }
                    // Once the craft has been removed, the checks wait until the transfer goes
                    // idle.
                    if (active) return false;
                    need(!VehicleTransfer.pending(world(mc)),
                            "successful durable checkpoint retires journal");
                    need(world(mc).func_175733_a(id) == null, "moving owner retired");
                    int chests = 0;
                    // Exactly one chest in the box must hold 11 of the item in slot 7, carry the
                    // cargo name and sit at least 7 blocks above BASE.
                    for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-20, 0, -20),
                            BASE.func_177982_a(25, 15, 20))) {
                        if (!(world(mc).func_175625_s(p) instanceof TileEntityChest)) continue;
                        TileEntityChest chest = (TileEntityChest) world(mc).func_175625_s(p);
                        need(chest.func_70301_a(7).func_77973_b() == Items.field_151045_i
                                && chest.func_70301_a(7).func_190916_E() == 11, "cargo exact");
                        need(chest.func_70005_c_().equals("Safe Park cargo"), "cargo name exact");
                        need(p.func_177956_o() >= BASE.func_177956_o() + 7,
                                "retry restores cargo at hover height above uneven ground");
                        ++chests;
                    }
                    need(chests == 1, "exactly one native cargo owner");
                    need(diskWait, "real asynchronous journal preparation observed");
                    return true;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            if (!finished) return false;
            // Also releases the blocker when fewer than five held checks occurred, so
            // diskBlocker.get() cannot hang.
            diskRelease.countDown();
            diskBlocker.get();
            if (!retry) {
                mc.func_71401_C().func_152344_a(() -> {
                    MinecraftForge.EVENT_BUS.unregister(AUDIT);
                    // Remove a checkerboard of floor blocks so the retry lands on uneven ground.
                    for (BlockPos floor : BlockPos.func_177980_a(BASE.func_177982_a(-20, -1, -20),
                            BASE.func_177982_a(25, -1, 20))) {
                        // Removes blocks where x+z is even: (200,200) goes and (201,200) stays.
                        if (((floor.func_177958_n() + floor.func_177952_p()) & 1) == 0) {
                            world(mc).func_175698_g(floor);
                        }
                    }
                    // Aiming at the seat makes the next dialog report forward 0.
                    aim(mc, original.structure.seat);
                }).get();
                retry = true;
                heldTicks = 0;
                // Closes the dialog and restarts at stage 1 for the retry pass.
                mc.func_147108_a(null);
                stage = 1;
                ticks = 0;
                return false;
            }
            System.out.println("[evmevel][reprolab] vehicle-safe-park PASS checks=" + checks
                    + " actual-configurizer/controller+seat/gui/network forged/survival refusal"
                    + " original-heading blocked-disk async-journal canceled-publication exact-rollback"
                    + " retry cargo-single-owner; arm resolver pending, cold recovery is a separate focus");
            done = true;
            return true;
        }
        return false;
    }
}
