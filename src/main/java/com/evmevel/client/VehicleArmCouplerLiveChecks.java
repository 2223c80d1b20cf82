/*
 * Drives a scripted, frame-by-frame check of a vehicle-carried arm and its captured Coupler head
 * inside an integrated-server game. Each tick call advances a single stage counter. A stage either
 * returns false to wait until client or server state is ready, or acts once and moves on with the
 * per-stage frame count reset. Server-side work runs as tasks on the server thread, and the client
 * blocks on each task's future, so client and server checks interleave in a fixed order. Every
 * assertion goes through need, which counts it and throws with the current stage and frame on
 * failure.
 */
package com.evmevel.client;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.gear.ArmPayloadHarvest;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerControl;
import com.evmevel.vehicle.VehicleArmCouplerFixture;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleArmCurveProbe;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Client/integrated-server checks for actual carried arm/Coupler mechanics. */
public final class VehicleArmCouplerLiveChecks {

    /**
     * Current step of the script. The values are visited in the order 0 to 8, then 11, 9, 10 and
     * 12 to 22, because stage 8 jumps to 11, 11 goes to 9 and 10 goes to 12.
     */
    private static int stage;
    /**
     * frames counts tick calls since the last stage change and is reset on every stage move, so it
     * bounds each stage's waiting. checks counts every need call, passed or not, and is printed in
     * the final PASS line.
     */
    private static int frames, checks;
    /**
     * Block scan created in stage 1 and stepped on the server in stage 2. Its origin fixes the
     * vehicle-local coordinates used for localArm.
     */
    private static VehicleScan scan;
    /**
     * UUID of the assembled vehicle. craft looks the entity up by this id on every use, so the
     * replacement read from saved NBT in stage 6 is found through the same id.
     */
    private static UUID id;
    /**
     * Arm block position relative to the scan origin (BASE + ARM - origin). It is used to fetch
     * the arm tile from the vehicle's view.
     */
    private static BlockPos localArm;
    /**
     * Server world time of the latest input. Stages 4 and 6 bound their waits by the world ticks
     * elapsed since this value.
     */
    private static long started;
    /**
     * done makes tick return true at once after success. reloaded limits the mid-stroke save and
     * respawn in stage 6 to a single occurrence.
     */
    private static boolean done, reloaded;

    /**
     * Server world looked up with index 0; every server-side step works in this one world.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Takes the first entry of the server's player list, so the script assumes the test player is
     * listed first.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Returns null before assembly, while id is unset. Afterwards it re-resolves the entity by
     * UUID on each call instead of caching it, so it keeps working after stage 6 replaces the
     * entity.
     */
    private static EntityGroundVehicle craft(Minecraft mc) {
        return id == null ? null : (EntityGroundVehicle) world(mc).func_175733_a(id);
    }

    /**
     * Counts the check first, then throws with the stage and frame appended; for example, a
     * failure in stage 4 after 12 frames ends with "stage=4 frames=12". When thrown inside a
     * server task, the exception reaches the client when it calls get on that task's future.
     */
    private static void need(boolean v, String why) {
        checks++;
        if (!v) throw new IllegalStateException("Carried arm Coupler live: "
                + why + " stage=" + stage + " frames=" + frames);
    }

    /**
     * Asserts the coupled state: exactly one articulation joint, exactly two observed heads, both
     * heads at the same world point, and a valid pose; on failure the pose check reports the last
     * obstruction.
     */
    private static void closed(EntityGroundVehicle craft) {
        need(craft.articulation.jointCount() == 1, "closed bridge retained");
        VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.observe(craft);
        need(observed.heads.size() == 2, "exactly two owned heads");
        // Each head's point is stored in its own carrier's coordinates, so it must pass through
        // toWorld with that carrier before the two points can be compared.
        Vec3d first = craft.toWorld(new Vec3d(observed.heads.get(0).x,
                observed.heads.get(0).y, observed.heads.get(0).z),
                observed.heads.get(0).carrier);
        Vec3d second = craft.toWorld(new Vec3d(observed.heads.get(1).x,
                observed.heads.get(1).y, observed.heads.get(1).z),
                observed.heads.get(1).carrier);
        // A squared distance below 1e-12 means the two heads must agree to within about 1e-6
        // blocks.
        need(first.func_72436_e(second) < 1.0e-12,
                "independent current world head points coincide: " + first + " / " + second);
        need(craft.articulation.validPose(), "current coupled frame collision safe: "
                + craft.articulation.lastObstruction);
    }

    /**
     * All set in stage 7. controlAim is the world point the player looks at, controlFeet is where
     * the player is placed, and controlCell is the captured head's cell that lifetime and head use
     * to find it again.
     */
    private static Vec3d controlAim, controlFeet;
    private static BlockPos controlCell;
    /**
     * Identity read when the Coupler dialog opens. Later stages require it to be unchanged after
     * the settings change and after manual use.
     */
    private static UUID controlLifetime;

    /**
     * Reads the CouplerControlIdentity UUID from the tile data stored for controlCell inside the
     * arm's payload. It expects the arm tile and its payload to exist.
     */
    private static UUID lifetime(Minecraft mc) {
        GearTileEntity arm = (GearTileEntity) craft(mc).view.func_175625_s(localArm);
        return arm.payload().blocks.at(controlCell).tileData().func_186857_a("CouplerControlIdentity");
    }

    /**
     * Resolves the control for the captured head from the current vehicle, the arm position and
     * the cell. Stage 12 accepts a null result while waiting, but later stages call methods on the
     * result directly.
     */
    private static VehicleArmCouplerControl head(Minecraft mc) {
        return VehicleArmCouplerControl.resolve(craft(mc), localArm, controlCell);
    }

    /**
     * On the server thread, clears sneaking, selects hotbar slot 0 and puts a transmitter there
     * configured with the single channel 6154034. It then syncs the container so the client sees
     * the new stack. The client's get waits until all of this has run.
     */
    private static void transmitterStack(Minecraft mc) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = actor(mc);
            player.func_70095_a(false);
            player.field_71071_by.field_70461_c = 0;
            ItemStack stack = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, 3);
            ItemRedstoneTransmitter.configure(stack, ChannelList.of(6154034));
            player.field_71071_by.func_70299_a(0, stack);
            player.field_71069_bz.func_75142_b();
        }).get();
    }

    /**
     * Turns both the client and the server player toward controlAim from the client's eye
     * position. Yaw is atan2(dz, dx) in degrees minus 90: a target straight along +z gives 90 - 90
     * = 0, and one along +x gives 0 - 90 = -90. Pitch is minus the elevation angle, so a target 1
     * up and 1 across gives -45.
     */
    private static void aim(Minecraft mc) throws Exception {
        Vec3d d = controlAim.func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
        float yaw = (float) (Math.toDegrees(Math.atan2(d.field_72449_c, d.field_72450_a)) - 90);
        float pitch = (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                Math.hypot(d.field_72450_a, d.field_72449_c)));
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70125_A = pitch;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(
                yaw, pitch, false));
        mc.func_71401_C().func_152344_a(() -> {
            actor(mc).field_70177_z = yaw;
            actor(mc).field_70125_A = pitch;
        }).get();
    }

    /**
     * Issues one real transmitter use and restarts the elapsed-time clock. Before stage 10 the
     * held stack must carry channel 6154033; from stage 10 on it must carry 6154034, the value
     * transmitterStack writes. Client and server must both show creative mode, slot 0 and that
     * exact stack.
     */
    private static void transmitter(Minecraft mc) throws Exception {
        int expected = stage < 10 ? 6154033 : 6154034;
        need(mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.REDSTONE_TRANSMITTER
                && ItemRedstoneTransmitter.channels(
                mc.field_71439_g.func_184614_ca()).equals(ChannelList.of(expected)),
                "client mode/slot/exact transmitter stack before actual input stage=" + stage);
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = actor(mc);
            need(player.field_71134_c.func_73081_b() == GameType.CREATIVE
                    && player.field_71071_by.field_70461_c == 0
                    && ItemRedstoneTransmitter.channels(
                    player.func_184614_ca()).equals(ChannelList.of(expected)),
                    "server mode/slot/exact transmitter stack before actual input stage="
                            + stage);
        }).get();
        // Stop sneaking on both sides and face straight up at pitch -90, then send the slot and
        // the rotation, so the server holds the same state when it processes the main-hand use
        // below.
        mc.field_71439_g.func_70095_a(false); mc.field_71439_g.field_71174_a.func_147297_a(
                new CPacketEntityAction(mc.field_71439_g,
                        CPacketEntityAction.Action.STOP_SNEAKING));
        mc.field_71439_g.field_70125_A = -90;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketHeldItemChange(0));
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(mc.field_71439_g.field_70177_z, -90, false));
        mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, EnumHand.MAIN_HAND);
        // started is read on the server after the use has been sent, so the elapsed limits in
        // stages 4 and 6 count world ticks from this input.
        started = mc.func_71401_C().func_175586_a(
                () -> world(mc).func_82737_E()).get();
    }

    /**
     * Called once per frame. It returns true after success and on every later call, and false
     * while any stage is still waiting or has just advanced.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        mc.field_71474_y.field_82881_y = false;
        // Because frames is reset on each stage change, this limits each single stage to under
        // 1800 calls rather than the whole run.
        need(++frames < 1800, "timeout");
        // Closes any open screen and builds the fixture and the curve probe on the server, then
        // waits for the client to catch up.
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.func_71401_C().func_152344_a(() -> {
                VehicleArmCouplerFixture.setup(world(mc), actor(mc));
                VehicleArmCurveProbe.setup(world(mc), actor(mc));
            }).get();
            stage = 1; frames = 0; return false;
        }
        if (stage == 1) {
            // Waits at least 30 frames and until the client shows creative mode with a transmitter
            // in slot 0, meaning the fixture's player setup has reached the client.
            if (frames < 30 || mc.field_71442_b.func_178889_l()
                    != GameType.CREATIVE || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.REDSTONE_TRANSMITTER) return false;
            // When the curve probe is active, its server-side ready check must also pass;
            // TRUE.equals treats a null result as not ready.
            if (VehicleArmCurveProbe.active() && !Boolean.TRUE.equals(
                    mc.func_71401_C().func_175586_a(
                            () -> VehicleArmCurveProbe.ready(world(mc))).get())) return false;
            // Creates the scan at BASE + SEAT; the scanning itself is spread over the frames of
            // stage 2.
            mc.func_71401_C().func_152344_a(() -> scan = new VehicleScan(
                    world(mc), VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.SEAT))).get();
            stage = 2; frames = 0; return false;
        }
        if (stage == 2) {
            // Steps the scan on the server with argument 256 once per frame until step returns
            // true.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(
                    () -> scan.step(256)).get())) return false;
            mc.func_71401_C().func_152344_a(() -> {
                // The try turns any checked exception from assembly into an unchecked one, because
                // the scheduled task cannot throw checked exceptions.
                try {
                    need(scan.result != null, "actual placed rig scan: " + scan.error);
                    BlockPos origin = scan.origin;
                    // The arm position is made local by subtracting the scan origin, which puts it
                    // in the coordinates the vehicle's view is queried with.
                    localArm = VehicleArmCouplerFixture.BASE.func_177971_a(VehicleArmCouplerFixture.ARM).func_177973_b(origin);
                    EntityGroundVehicle craft = VehicleTransfer.assemble(world(mc), scan.result, origin, actor(mc));
                    id = craft.func_110124_au();
                    if (VehicleArmCurveProbe.active()) VehicleArmCurveProbe.initial(
                            (GearTileEntity) craft.view.func_175625_s(localArm));
                    need(craft.articulation.jointCount() == 1,
                            "native placed heads initially create one articulated bridge");
                    // Hover admission and boarding must both succeed. The structure and state are
                    // then sent to the player, so the client holds a usable vehicle by stage 3.
                    need(craft.setHover(true), "actual supported Hover admission");
                    need(craft.board(actor(mc)), "real player boards pilot seat");
                    VehicleNetwork.send(actor(mc), craft.structure,
                            craft.func_145782_y(), id, new BlockPos(craft), false, false);
                    VehicleNetwork.state(craft);
                    started = world(mc).func_82737_E();
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }).get();
            stage = 3; frames = 0; return false;
        }
        if (stage == 3) {
            // Looks up, by network id, the entity the client player rides. The id is -1 when the
            // player is not riding, which then fails the instanceof test below.
            Entity raw = mc.field_71441_e.func_73045_a(mc.field_71439_g.func_184187_bx() == null
                    ? -1 : mc.field_71439_g.func_184187_bx().func_145782_y());
            // Proceeds only after 20 frames, once the client rides the assembled vehicle with the
            // same UUID, has received its structure, and still holds the transmitter in creative
            // mode.
            if (frames < 20 || !(raw instanceof EntityGroundVehicle)
                    || !raw.func_110124_au().equals(id)
                    || ((EntityGroundVehicle) raw).structure == null
                    || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.REDSTONE_TRANSMITTER) return false;
            // Installs the wire probe before the first input, so its later phases and dumps
            // include every input.
            CouplerWireProbe.install(mc);
            transmitter(mc); stage = 4; frames = 0; return false;
        }
        if (stage == 4) {
            // Server poll for the first stroke. While arm.target() is true the poll fails after 40
            // ticks, and while the payload is null or materialized it fails after 200. Otherwise
            // closed is checked on each poll, and the stage ends when progress is exactly 0, still
            // within 200 ticks.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle craft = craft(mc);
                need(craft != null, "placed craft remains installed");
                GearTileEntity arm = (GearTileEntity) craft.view.func_175625_s(localArm);
                long elapsed = world(mc).func_82737_E() - started;
                String status = VehicleArmCouplerFixture.status(craft, localArm);
                if (arm.target()) {
                    need(elapsed < 40, "real transmitter input reaches carried configured arm: " + status);
                    return false;
                }
                if (arm.payload() == null || arm.payload().materialized()) {
                    need(elapsed < 200, "bounded attachment preparation: " + status);
                    return false;
                }
                // The curve probe check and closed run on every poll once preparation is over, not
                // only at the end of the stroke.
                if (VehicleArmCurveProbe.active()) VehicleArmCurveProbe.check(arm);
                closed(craft);
                need(elapsed < 200, "full coupled stroke after bounded preparation: " + status);
                if (arm.progress() != 0) return false;
                System.out.println("[evmevel][reprolab] carried-arm-coupler extended " + status);
                return true;
            }).get())) return false; stage = 5; frames = 0; return false;
        }
        // Lets 15 frames pass, then sends the second use, which reverses the stroke.
        if (stage == 5) { if (frames < 15) return false; transmitter(mc); stage = 6; frames = 0; return false; }
        if (stage == 6) {
            // Reverse stroke. arm.target() must become true within 40 ticks of the input, closed
            // holds on every later poll, and the stroke must finish within 240 ticks. The stage
            // ends only once the reload below has happened and progress is exactly 1; if progress
            // leaves the 0.25 to 0.80 window without a reload, only the timeout ends it.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle craft = craft(mc);
                GearTileEntity arm = (GearTileEntity) craft.view.func_175625_s(localArm);
                long elapsed = world(mc).func_82737_E() - started;
                String status = VehicleArmCouplerFixture.status(craft, localArm);
                if (!arm.target()) { need(elapsed < 40, "actual reverse transmitter reaches same installed owner: " + status); return false; }
                closed(craft);
                need(elapsed < 240, "reverse coupled stroke: " + status);
                // Once, while progress is strictly between 0.25 and 0.80, the moving vehicle is
                // saved to NBT, the pilot dismounted and the entity removed, and a new entity is
                // read from that NBT and spawned. Its arm must report the same progress bit for
                // bit, which also separates values that == treats as equal, such as 0.0 and -0.0.
                // The pilot then reboards and the client is sent the structure and state again.
                if (!reloaded && arm.progress() > 0.25 && arm.progress() < 0.80) {
                    double progress = arm.progress();
                    NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
                    EntityPlayerMP player = actor(mc); player.func_184210_p();
                    craft.func_70106_y(); world(mc).func_72973_f(craft);
                    EntityGroundVehicle replacement = new EntityGroundVehicle(world(mc));
                    replacement.func_70020_e(saved);
                    need(world(mc).func_72838_d(replacement), "moving saved owner publishes replacement");
                    need(replacement.structure != null, "moving saved layout remains usable rather than inert");
                    GearTileEntity restored = (GearTileEntity) replacement.view.func_175625_s(localArm);
                    need(restored != null && Double.doubleToLongBits(restored.progress()) == Double.doubleToLongBits(progress),
                            "saved midpoint keeps exact authoritative arm phase");
                    need(replacement.board(player), "real pilot remounts restored owner");
                    VehicleNetwork.send(player, replacement.structure, replacement.func_145782_y(),
                            replacement.func_110124_au(), new BlockPos(replacement), false, false);
                    VehicleNetwork.state(replacement);
                    closed(replacement); reloaded = true; return false;
                }
                return reloaded && arm.progress() == 1;
            }).get())) return false; stage = 7; frames = 0; return false;
        }
        // Picks the captured head as the last observed head whose address has a non-null arm; that
        // head's cell becomes controlCell.
        if (stage == 7) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = craft(mc);
                VehicleArmCouplers.Head head = null;
                for (VehicleArmCouplers.Head candidate
                        : VehicleArmCouplers.observe(craft).heads) {
                    if (candidate.address.arm != null) head = candidate;
                }
                need(head != null, "captured head available for exact player interaction");
                controlCell = head.address.cell;
                // Aims half a unit back along the head's (nx, ny, nz) vector in carrier
                // coordinates, then converts to world space. For example, a head at (2, 1, 0) with
                // vector (1, 0, 0) gives (1.5, 1, 0) before conversion.
                controlAim = craft.toWorld(new Vec3d(
                        head.x - head.nx * 0.5, head.y - head.ny * 0.5,
                        head.z - head.nz * 0.5), head.carrier);
                // On the server, dismounts the player, puts a Configurizer in slot 0, syncs the
                // container and starts sneaking; stage 8 waits for the client to see these
                // changes.
                EntityPlayerMP player = actor(mc);
                player.func_184210_p();
                player.field_71071_by.field_70461_c = 0;
                player.field_71071_by.func_70299_a(0,
                        new ItemStack(ModItems.CONFIGURIZER));
                player.field_71069_bz.func_75142_b();
                player.func_70095_a(true);
                // Stand on foot 2.5 blocks from the captured head, eyes
                // slightly above its aim point.
                controlFeet = new Vec3d(controlAim.field_72450_a + 2.5,
                        controlAim.field_72448_b + 0.1 - player.func_70047_e(),
                        controlAim.field_72449_c);
            }).get();
            stage = 8; frames = 0; return false;
        }
        if (stage == 8) {
            // Waits 20 frames and until the client shows the player unmounted and holding the
            // Configurizer, then moves the server player to controlFeet. Stage 11 follows, not
            // stage 9.
            if (frames < 20 || mc.field_71439_g.func_184187_bx() != null
                    || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.CONFIGURIZER) return false;
            mc.func_71401_C().func_152344_a(() ->
                    actor(mc).func_70634_a(controlFeet.field_72450_a, controlFeet.field_72448_b, controlFeet.field_72449_c)).get();
            stage = 11; frames = 0; return false;
        }
        if (stage == 11) {
            // Waits at least 8 frames and until the client player is within a squared distance of
            // 0.04 of controlFeet, that is 0.2 blocks. It fails once 100 frames pass without
            // reaching that.
            if (frames < 8 || mc.field_71439_g.func_70092_e(
                    controlFeet.field_72450_a, controlFeet.field_72448_b, controlFeet.field_72449_c) > 0.04) {
                need(frames < 100, "post-dismount client position admission actual="
                        + mc.field_71439_g.func_174791_d() + " expected=" + controlFeet);
                return false;
            }
            // Uses the same yaw and pitch computation as aim, while the client also starts
            // sneaking and tells the server, so the Configurizer use in stage 9 happens while
            // sneaking.
            Vec3d d = controlAim.func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
            float yaw = (float) (Math.toDegrees(Math.atan2(d.field_72449_c, d.field_72450_a)) - 90);
            float pitch = (float) -Math.toDegrees(Math.atan2(
                    d.field_72448_b, Math.hypot(d.field_72450_a, d.field_72449_c)));
            mc.field_71439_g.field_70177_z = yaw;
            mc.field_71439_g.field_70125_A = pitch;
            mc.field_71439_g.func_70095_a(true);
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(
                    mc.field_71439_g, CPacketEntityAction.Action.START_SNEAKING));
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(
                    yaw, pitch, false));
            mc.func_71401_C().func_152344_a(() -> {
                actor(mc).field_70177_z = yaw;
                actor(mc).field_70125_A = pitch;
            }).get();
            stage = 9; frames = 0; return false;
        }
        if (stage == 9) {
            // After 8 settle frames, marks probe phase 1 and rechecks every precondition of the
            // interaction on both sides: creative mode, slot 0, Configurizer held, not riding, and
            // within 0.04 of controlFeet.
            if (frames < 8) return false;
            CouplerWireProbe.phase(1);
            need(mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                    && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                    && mc.field_71439_g.func_184187_bx() == null
                    && mc.field_71439_g.func_70092_e(controlFeet.field_72450_a, controlFeet.field_72448_b,
                            controlFeet.field_72449_c) < 0.04,
                    "client final mode/slot/held/dismount/position before captured interaction");
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc);
                need(player.field_71134_c.func_73081_b() == GameType.CREATIVE
                        && player.field_71071_by.field_70461_c == 0
                        && player.func_184614_ca().func_77973_b()
                        == ModItems.CONFIGURIZER
                        && player.func_184187_bx() == null
                        && player.func_70092_e(controlFeet.field_72450_a, controlFeet.field_72448_b,
                                controlFeet.field_72449_c) < 0.04,
                        "server final mode/slot/held/dismount/position before captured interaction actual="
                                + player.func_174791_d() + " expected=" + controlFeet);
            }).get();
            // The client's own ray must hit the assembled vehicle and resolve to an
            // ArmPayloadHarvest.Target hit. The server ray is only logged, and a null server
            // result prints "null" instead of failing.
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            need(target != null && target.craft.func_110124_au().equals(id),
                    "actual camera ray reaches owned captured head");
            need(target.hit.local.hitInfo instanceof ArmPayloadHarvest.Target,
                    "actual aimed ray identifies the captured original cell, not a nearer arm/body surface: cell="
                            + target.hit.cell.pos + " point=" + target.hit.local.field_72307_f);
            System.out.println("[evmevel][reprolab] captured-head-client target="
                    + target.hit.cell.pos + " action=" + target.hit.action
                    + " hit=" + target.hit.local.field_72307_f
                    + " info=" + target.hit.local.hitInfo + " aim=" + controlAim);
            mc.func_71401_C().func_152344_a(() -> {
                VehicleInteraction.Target server = VehicleInteraction.pointed(actor(mc));
                System.out.println("[evmevel][reprolab] captured-head-server target="
                        + (server == null ? "null"
                        : server.hit.cell.pos + " action=" + server.hit.action
                        + " hit=" + server.hit.local.field_72307_f
                        + " info=" + server.hit.local.hitInfo));
            }).get();
            // Use the held Configurizer on the pointed craft entity.
            mc.field_71442_b.func_187097_a(
                    mc.field_71439_g, target.craft, EnumHand.MAIN_HAND);
            stage = 10; frames = 0; return false;
        }
        if (stage == 10) {
            // Waits up to 60 frames for the client screen to become a GuiCoupler, and reports the
            // actual screen class on failure.
            if (!(mc.field_71462_r instanceof GuiCoupler)) {
                need(frames < 60, "real captured-head Configurizer opens dedicated Coupler dialog; actual="
                        + (mc.field_71462_r == null ? "null"
                        : mc.field_71462_r.getClass().getSimpleName()));
                return false;
            }
            CouplerWireProbe.phase(2);
            GuiCoupler gui = (GuiCoupler) mc.field_71462_r;
            // On the server, the open container must be a ContainerCoupler bound exactly to
            // controlCell and localArm and valid for the player. The lifetime UUID is then read
            // and returned to the client to be stored.
            controlLifetime = mc.func_71401_C().func_175586_a(() -> {
                ContainerCoupler menu = (ContainerCoupler)
                        actor(mc).field_71070_bA;
                need(menu.captured != null
                                && menu.captured.address.cell.equals(controlCell)
                                && menu.captured.address.arm.equals(localArm),
                        "server window binds exact captured original address");
                need(menu.captured.valid(actor(mc)),
                        "current captured window authorized");
                return lifetime(mc);
            }).get();
            need(controlLifetime != null,
                    "authoritative captured lifetime initialized and saved");
            // The channel text field is private, so it is read by reflection; its text is set to
            // 6154034 and the field is focused before the key press.
            Field f = GuiCoupler.class.getDeclaredField("channels");
            f.setAccessible(true);
            GuiTextField text = (GuiTextField) f.get(gui);
            text.func_146180_a(Integer.toString(6154034));
            text.func_146195_b(true);
            // Press space in the channel field, then right- and left-click
            // both option buttons.
            gui.func_73869_a(' ', 57);
            gui.func_73864_a(gui.getGuiLeft() + 16, gui.getGuiTop() + 110, 1);
            gui.func_73864_a(gui.getGuiLeft() + 16, gui.getGuiTop() + 110, 0);
            gui.func_73864_a(gui.getGuiLeft() + 16, gui.getGuiTop() + 134, 1);
            gui.func_73864_a(gui.getGuiLeft() + 16, gui.getGuiTop() + 134, 0);
            stage = 12; frames = 0; return false;
        }
        if (stage == 12) {
            // Polls the server until the control has the single channel 6154034 with both inverted
            // and articulation set, which shows that the text and clicks from stage 10 arrived. It
            // allows 100 frames.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> {
                VehicleArmCouplerControl control = head(mc);
                return control != null
                        && control.getRedstoneChannels().equals(ChannelList.of(6154034))
                        && control.inverted() && control.articulation();
            }).get())) {
                need(frames < 100, "actual captured channel/previous-next option packets settle");
                return false;
            }
            // The settings change must keep the lifetime, the head must report requested, and the
            // player's open container must still be the Coupler one and still usable.
            mc.func_71401_C().func_152344_a(() -> {
                need(lifetime(mc).equals(controlLifetime) && head(mc).requested(),
                        "settings retain lifetime and exact unpowered inverted choice");
                need(actor(mc).field_71070_bA instanceof ContainerCoupler
                        && actor(mc).field_71070_bA.func_75145_c(actor(mc)),
                        "accepted captured settings keep same live session");
            }).get();
            GuiCoupler gui = (GuiCoupler) mc.field_71462_r;
            // Left-clicks 196 pixels below the GUI top; stage 13 waits for this to leave no screen
            // open.
            gui.func_73864_a(gui.getGuiLeft() + 16, gui.getGuiTop() + 196, 0);
            stage = 13; frames = 0; return false;
        }
        if (stage == 13) {
            // Proceeds once no screen is open and at least 8 frames have passed, then gives the
            // player a transmitter with channel 6154034.
            if (mc.field_71462_r != null || frames < 8) return false;
            CouplerWireProbe.phase(3);
            transmitterStack(mc);
            stage = 14; frames = 0; return false;
        }
        if (stage == 14) {
            // Waits until the client holds that transmitter with exactly that channel, then uses
            // it.
            if (frames < 10 || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.REDSTONE_TRANSMITTER
                    || !ItemRedstoneTransmitter.channels(
                    mc.field_71439_g.func_184614_ca()).equals(
                    ChannelList.of(6154034))) return false;
            transmitter(mc); stage = 15; frames = 0; return false;
        }
        if (stage == 15) {
            // The use must clear the head's request within 100 frames. At frame 99 the wire probe
            // is dumped first, and the failure message includes the channel level at the head's
            // centre.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(
                    () -> !head(mc).requested()).get())) {
                if (frames == 99) CouplerWireProbe.dump();
                need(frames < 100, "real transmitter reaches captured-head channel through parent authority; parentLevel="
                        + mc.func_71401_C().func_175586_a(() -> RedstoneChannels.level(
                                world(mc), new BlockPos(head(mc).center()), 6154034)).get());
                return false;
            }
            // Right after the release is requested, the coupler block must still be LOCKED with
            // one joint, and the status must mention pending. A second use then sends the opposite
            // edge.
            mc.func_71401_C().func_152344_a(() -> {
                need(((GearTileEntity) craft(mc).view.func_175625_s(localArm))
                        .payload().blocks.at(controlCell).state.func_177229_b(
                                BlockCoupler.LOCKED)
                        && craft(mc).articulation.jointCount() == 1,
                        "requested release retains complete physical latch before transfer");
                need(head(mc).status().contains("pending"),
                        "pending captured release explicitly reported");
            }).get();
            transmitter(mc); stage = 16; frames = 0; return false;
        }
        if (stage == 16) {
            // The opposite edge must set requested again within 100 frames.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(
                    () -> head(mc).requested()).get())) {
                need(frames < 100, "opposite real channel edge restores captured request");
                return false;
            }
            CouplerWireProbe.phase(4);
            // Empties slot 0 and stops sneaking on both sides, so the next use is a plain
            // empty-handed one.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc); player.func_70095_a(false);
                player.field_71071_by.func_70299_a(0, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
            }).get();
            mc.field_71439_g.func_70095_a(false);
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(
                    mc.field_71439_g, CPacketEntityAction.Action.STOP_SNEAKING));
            stage = 17; frames = 0; return false;
        }
        if (stage == 17) {
            // Waits until the client's hand is empty, then turns toward controlAim.
            if (frames < 10 || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            aim(mc); stage = 18; frames = 0; return false;
        }
        if (stage == 18) {
            if (frames < 8) return false;
            // The plain ray must give the COUPLER action with a captured coupler at controlCell
            // before the vehicle is used.
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            need(target != null && target.hit.action == VehicleSelection.Action.COUPLER
                            && target.hit.capturedCoupler != null
                            && target.hit.capturedCoupler.cell.equals(controlCell),
                    "plain manual use targets same captured head");
            mc.field_71442_b.func_187097_a(mc.field_71439_g, target.craft, EnumHand.MAIN_HAND);
            stage = 19; frames = 0; return false;
        }
        if (stage == 19) {
            // The plain click must clear the request. The cell's saved tile data must then show
            // CouplerManualOverride set and CouplerManualRequested clear, with the lifetime and
            // the single joint unchanged.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(
                    () -> !head(mc).requested()).get())) {
                need(frames < 100, "actual plain captured-head click applies manual release choice");
                return false;
            }
            mc.func_71401_C().func_152344_a(() -> {
                GearTileEntity arm = (GearTileEntity) craft(mc).view.func_175625_s(localArm);
                NBTTagCompound saved = arm.payload().blocks.at(controlCell).tileData();
                need(saved.func_74767_n("CouplerManualOverride") && !saved.func_74767_n("CouplerManualRequested"),
                        "manual choice retained in original scalar header");
                need(lifetime(mc).equals(controlLifetime) && craft(mc).articulation.jointCount() == 1,
                        "manual pending preserves lifetime and physical owner");
            }).get();
            // Hands the transmitter back for the power-edge steps.
            transmitterStack(mc); stage = 20; frames = 0; return false;
        }
        if (stage == 20) {
            // Same readiness wait as stage 14 before the next use.
            if (frames < 10 || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.REDSTONE_TRANSMITTER
                    || !ItemRedstoneTransmitter.channels(
                    mc.field_71439_g.func_184614_ca()).equals(ChannelList.of(6154034))) return false;
            transmitter(mc); stage = 21; frames = 0; return false;
        }
        if (stage == 21) {
            // A power edge must clear CouplerManualOverride in the cell data within 100 frames;
            // one more use then sends the opposite edge.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> {
                GearTileEntity arm = (GearTileEntity) craft(mc).view.func_175625_s(localArm);
                return !arm.payload().blocks.at(controlCell).tileBoolean("CouplerManualOverride");
            }).get())) {
                need(frames < 100, "real power edge cancels captured manual override");
                return false;
            }
            transmitter(mc); stage = 22; frames = 0; return false;
        }
        if (stage == 22) {
            // The run passes once requested returns within 100 frames. The probe is then dumped,
            // done is set, and the summary line with the check count is printed.
            if (!Boolean.TRUE.equals(mc.func_71401_C().func_175586_a(() -> head(mc).requested()).get())) {
                need(frames < 100, "post-manual opposite edge restores exact inverted Source request");
                return false;
            }
            CouplerWireProbe.dump();
            done = true;
            System.out.println("[evmevel][reprolab] carried-arm-coupler-live PASS checks="
                    + checks + " actual fullstroke/reversal/moving saved replacement/dedicated captured GUI/real channel+option packets/parent-channel inputs/plain manual/power-edge reset; physical release and multi-pair pending");
            return true;
        }
        // Any other stage value just waits here, and since frames is not reset on this path, the
        // limit in need eventually throws.
        return false;
    }

    private VehicleArmCouplerLiveChecks() { }
}
