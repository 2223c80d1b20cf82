/*
 * Runs a live, frame-by-frame check that a vehicle arm's orphaned coupler head is recaptured by
 * the same owner after a split, a separation drive and a save/reload. tick is a state machine over
 * the static stage and frames. Stages 20 and 21 may first open another owner's requested head with
 * an aimed packet. Stages 0, 10 and 11 record the generation and proof and drive one owner 3
 * blocks clear, stage 1 waits for the retracted endpoint and reloads the owner from NBT, and
 * stages 2, 3 and 5 use a transmitter to run the arm out and back. World changes run as server
 * tasks that the client thread waits on, and every assertion goes through need.
 */
package com.evmevel.client;

import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerFixture;
import com.evmevel.vehicle.VehicleArmCouplerPairs;
import com.evmevel.vehicle.VehicleArmCouplers;
import com.evmevel.vehicle.VehicleArmSplitGeometryChecks;
import com.evmevel.vehicle.VehicleInteraction;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * All progress lives in static fields, so one run can be in progress per process, and nothing here
 * resets them after a pass.
 */
final class VehicleArmOrphanRecaptureLiveChecks {
    /**
     * Current phase: 0 is setup and separation start, 20 and 21 open the other head, 10 and 11
     * drive apart, 1 waits and reloads, 2 syncs the transmitter, and 3 and 5 are the two recapture
     * runs.
     */
    private static int stage;
    /**
     * Frames spent in the current stage. Each transition resets it to 0, so the 1800 limit in tick
     * and the smaller per-stage limits apply to one stage at a time.
     */
    private static int frames;
    /**
     * Number of need calls made, reported in the final PASS line.
     */
    private static int checks;
    /**
     * Server world time when the current timed phase began. Stages 11, 1, 3 and 5 fail once 240
     * ticks have passed since this time.
     */
    private static long started;
    /**
     * Position of the driven owner when separation starts. Stage 11 measures its displacement from
     * here along the move direction.
     */
    private static double separateFromY;
    private static double separateFromX;
    private static double separateFromZ;
    /**
     * Unit direction chosen by choosePath. Horizontal entries come from the rotated facing, and
     * vertical ones are 0 or ±1.
     */
    private static double moveX;
    private static double moveY;
    private static double moveZ;
    /**
     * Key code held to drive along the chosen direction, paired by index with the directions in
     * choosePath.
     */
    private static int moveKey;
    /**
     * UUID of the owner actually driven: either the retained owner or the first other hovering
     * owner with a clear path.
     */
    private static UUID moveId;
    /**
     * Owner and arm root found by replayTick. Once replayId is set, later ticks skip the search.
     */
    private static UUID replayId;
    private static BlockPos replayArm;
    /**
     * Coupler association generation captured in stage 0. receipt requires it unchanged on every
     * later check, including after the reload.
     */
    private static UUID generation;
    /**
     * Association compound read from the arm's only coupler in stage 0. receipt compares the
     * stored tile data against it to show the proof was not renewed.
     */
    private static NBTTagCompound proof;
    /**
     * Set when the arm is seen strictly between progress 0 and 1 with an unmaterialized payload.
     * It is required before each recapture endpoint counts.
     */
    private static boolean sawCapture;
    /**
     * True once the other head was opened or none needed opening, so the stage 0 aim attempt does
     * not repeat.
     */
    private static boolean otherOpened;
    /**
     * Identity, head position and origin of the other owner, plus the player position aimed from,
     * used by stages 20 and 21.
     */
    private static UUID otherId;
    private static BlockPos otherHead;
    private static net.minecraft.util.math.Vec3d otherAim;
    private static net.minecraft.util.math.Vec3d otherOrigin;
    /**
     * Limits VehicleArmSplitGeometryChecks.run to the first aimOther call.
     */
    private static boolean geometryLogged;

    /**
     * Selects replay mode, which reuses an owner saved by an earlier run instead of repeating the
     * split setup. An unset variable, or any value other than "1", leaves it off.
     */
    static boolean replay() {
        return "1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_REPLAY"));
    }

    /**
     * Finds the saved owner once, then hands each frame to tick. The search runs as a server task,
     * and need fails if the owner has not appeared within 120 frames.
     */
    static boolean replayTick(Minecraft mc) throws Exception {
        if (replayId == null) {
            boolean found = mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = world(mc);
                BlockPos base = VehicleArmCouplerFixture.BASE;
                // Loads the chunks spanning the fixture base plus 10 blocks on x and 18 on z,
                // shifting right by 4 to get chunk indices. For example, a base x of 30 loads
                // chunk columns 1 through 2 (30>>4=1, 40>>4=2).
                for (int x = base.func_177958_n() >> 4; x <= (base.func_177958_n() + 10) >> 4; x++) {
                    for (int z = base.func_177952_p() >> 4; z <= (base.func_177952_p() + 18) >> 4; z++) {
                        w.func_72964_e(x, z);
                    }
                }
                // Scans a copy of the entity list. The first ready owner holding a gear tile with
                // at least one coupler in its payload becomes the replay target.
                for (net.minecraft.entity.Entity e : new java.util.ArrayList<>(w.field_72996_f))
                    if (e instanceof EntityGroundVehicle) {
                        EntityGroundVehicle c = (EntityGroundVehicle) e;
                        if (c.view != null && c.couplerScopeReady())
                            for (net.minecraft.tileentity.TileEntity raw : c.view.tiles.values()) {
                                if (raw instanceof com.evmevel.gear.GearTileEntity
                                        && ((com.evmevel.gear.GearTileEntity) raw).payload() != null
                                        && !((com.evmevel.gear.GearTileEntity) raw).payload().blocks.couplers.isEmpty()) {
                                    replayId = c.func_110124_au(); replayArm = raw.func_174877_v(); return true;
                                }
                            }
                    }
                return false;
            }).get();
            // frames is not reset once the owner is found, so tick's first stage starts with the
            // frames already spent searching.
            if (!found) { need(++frames < 120, "saved split owner loads from retained world"); return false; }
            System.out.println("[evmevel][reprolab] orphan-replay loaded saved split owner; original split setup is not repeated");
        }
        return tick(mc, replayId, replayArm);
    }

    // Places the player on a free side of the released head so an ordinary ray hits it.
    private static boolean aimOther(Minecraft mc, EntityGroundVehicle retained) {
        net.minecraft.entity.player.EntityPlayerMP p = actor(mc);
        // Loops over a copy of the entity list. The first other ready owner with a coupler tile in
        // the requested state is the one aimed at, and only that owner is tried.
        if (!geometryLogged) { VehicleArmSplitGeometryChecks.run(retained); geometryLogged = true; }
        for (net.minecraft.entity.Entity entity : new java.util.ArrayList<>(world(mc).field_72996_f))
            if (entity instanceof EntityGroundVehicle && entity != retained) {
                EntityGroundVehicle other = (EntityGroundVehicle) entity;
                if (other.view == null || !other.couplerScopeReady()) continue;
                for (net.minecraft.tileentity.TileEntity raw : other.view.tiles.values())
                    if (raw instanceof TileCoupler && ((TileCoupler) raw).requested()) {
                        otherId = other.func_110124_au(); otherOrigin = other.func_174791_d(); otherHead = raw.func_174877_v();
                        // Dismounts the player, sets Survival, selects slot 0 and empties it, then
                        // pushes the slot change and inventory. This lets stage 20's client-side
                        // checks for an ordinary empty hand pass.
                        p.func_184210_p(); p.func_71033_a(GameType.SURVIVAL); p.field_71071_by.field_70461_c = 0;
                        p.field_71071_by.func_70299_a(0, net.minecraft.item.ItemStack.field_190927_a);
                        p.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPacketHeldItemChange(0));
                        p.field_71069_bz.func_75142_b();
                        p.func_70095_a(false); p.field_71075_bZ.field_75101_c = true; p.field_71075_bZ.field_75100_b = true;
                        p.func_71016_p();
                        // Center of the head block in world space: the cell position plus 0.5 on
                        // each axis, mapped through the owner's transform.
                        net.minecraft.util.math.Vec3d center = other.toWorld(new net.minecraft.util.math.Vec3d(otherHead).func_72441_c(.5,.5,.5), otherHead);
                        // Tries each of the six faces. The eye is placed 2.5 blocks out along the
                        // face normal and 0.75 higher, so the up face puts it 3.25 above the
                        // center.
                        for (net.minecraft.util.EnumFacing side : net.minecraft.util.EnumFacing.values()) {
                            net.minecraft.util.math.Vec3d eye = center.func_72441_c(
                                side.func_82601_c() * 2.5, side.func_96559_d() * 2.5 + .75, side.func_82599_e() * 2.5);
                            net.minecraft.util.math.AxisAlignedBB body = p.func_174813_aQ().func_72317_d(
                                eye.field_72450_a - p.field_70165_t, eye.field_72448_b - p.func_70047_e() - p.field_70163_u,
                                eye.field_72449_c - p.field_70161_v);
                            // Accepts a side only if the player's box, moved so its eye lands on
                            // the candidate point and shrunk by 0.001, overlaps no collision box.
                            if (world(mc).func_184144_a(p, body.func_186664_h(.001)).isEmpty()) {
                                double dx = center.field_72450_a - eye.field_72450_a;
                                double dy = center.field_72448_b - eye.field_72448_b;
                                double dz = center.field_72449_c - eye.field_72449_c;
                                // Computes yaw and pitch that look from the eye at the center. For
                                // the up face, dx and dz are 0 and dy is -3.25, so pitch is
                                // -degrees(atan2(-3.25, 0)) = 90, looking straight down.
                                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                                float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                                // Moves the player so their feet sit at the eye height minus eye
                                // height with the computed angles. The same angles are set on the
                                // entity directly for the ray test that follows.
                                p.field_71135_a.func_147364_a(
                                    eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, yaw, pitch);
                                p.field_70177_z = yaw; p.field_70125_A = pitch;
                                VehicleInteraction.Target hit = VehicleInteraction.pointed(p);
                                System.out.println("[evmevel][reprolab] orphan-control-ray side=" + side
                                    + " target=" + (hit == null ? "none" : hit.craft.func_110124_au()
                                        + "/" + hit.hit.cell.pos + "/" + hit.hit.action));
                                // The side is kept only when the ordinary ray hits this owner's
                                // coupler action at the chosen head with no captured coupler.
                                // otherAim then stores the player position for stage 20.
                                if (hit != null && hit.craft == other && hit.hit.action == com.evmevel.vehicle.VehicleSelection.Action.COUPLER
                                        && hit.hit.capturedCoupler == null && otherHead.equals(hit.hit.cell.pos)) {
                                    otherAim = p.func_174791_d(); return true;
                                }
                            }
                        }
                        // Once a requested head is found, failing on every side is fatal rather
                        // than falling through to other owners.
                        throw new IllegalStateException("Released native head has no unobstructed ordinary control ray owner=" + otherId
                            + " head=" + otherHead + " center=" + center);
                    }
            }
        // No other owner has a requested head, so tick skips stages 20 and 21.
        return false;
    }

    // Checks 15 steps of a fifth of the direction each against the vehicle's collision queries.
    private static boolean clearPath(EntityGroundVehicle c, double dx, double dy, double dz) {
        // Tests each step axis by axis in the order y, x, z, advancing along one axis before
        // testing the next. Fifteen steps of 0.2 of a unit direction cover 3 blocks.
        double x = c.field_70165_t, y = c.field_70163_u, z = c.field_70161_v;
        for (int n = 0; n < 15; n++) {
            double sx = dx * .2, sy = dy * .2, sz = dz * .2;
            // Fails if any region the step touches is not loaded.
            if (!c.collision.loaded(c.field_70170_p, x, y, z, sx, sy, sz, c.field_70177_z)) return false;
            // clip returns how far a move along one axis can go, so a shortfall of more than 1e-7
            // from the full step means something blocks it. The index passed with each component
            // is 1 for y, 0 for x and 2 for z.
            if (Math.abs(c.collision.clip(c.field_70170_p, c, x, y, z, sy, 1, c.field_70177_z) - sy) > 1e-7
                    || Math.abs(c.collision.clip(c.field_70170_p, c, x, y + sy, z, sx, 0, c.field_70177_z) - sx) > 1e-7
                    || Math.abs(c.collision.clip(c.field_70170_p, c, x + sx, y + sy, z, sz, 2, c.field_70177_z) - sz) > 1e-7)
                return false;
            x += sx; y += sy; z += sz;
        }
        return true;
    }

    /**
     * Tries backward, forward, up and down in that order and keeps the first one clearPath proves
     * open, storing the direction and its key. Returns false if all four are blocked.
     */
    private static boolean choosePath(Minecraft mc, EntityGroundVehicle c) {
        double angle = Math.toRadians(c.field_70177_z);
        // Rotates the structure facing by the owner's yaw to get the world forward vector. For
        // example, facing x=1, z=0 at yaw 90 gives fx=0 and fz=1.
        double fx = c.structure.facing.func_82601_c() * Math.cos(angle) - c.structure.facing.func_82599_e() * Math.sin(angle);
        double fz = c.structure.facing.func_82601_c() * Math.sin(angle) + c.structure.facing.func_82599_e() * Math.cos(angle);
        double[][] directions = {{-fx, 0, -fz}, {fx, 0, fz}, {0, 1, 0}, {0, -1, 0}};
        // Key codes listed in the same order as directions, so index i pairs each direction with
        // the binding that moves that way.
        int[] keys = {
            mc.field_71474_y.field_74368_y.func_151463_i(), mc.field_71474_y.field_74351_w.func_151463_i(),
            mc.field_71474_y.field_74314_A.func_151463_i(), mc.field_71474_y.field_74311_E.func_151463_i()
        };
        for (int i = 0; i < directions.length; i++) {
            double[] d = directions[i];
            if (clearPath(c, d[0], d[1], d[2])) {
                moveX = d[0]; moveY = d[1]; moveZ = d[2]; moveKey = keys[i];
                System.out.println("[evmevel][reprolab] orphan-clear-path proved 3blocks direction="
                    + java.util.Arrays.toString(d) + " using actual loaded collision queries owner=" + c.func_110124_au());
                return true;
            }
        }
        return false;
    }

    /**
     * Gates the recapture-only run. It is enabled only when the variable equals "1".
     */
    static boolean active() {
        return "1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RECAPTURE_ONLY"));
    }

    /**
     * Counts every assertion. A failure reports the current stage and frame, which shows where a
     * stalled run stopped.
     */
    private static void need(boolean value, String reason) {
        checks++;
        if (!value) throw new IllegalStateException("Orphan recapture: " + reason + " stage=" + stage + " frame=" + frames);
    }

    /**
     * Server world with index 0, where every entity lookup here happens.
     */
    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }

    /**
     * First player in the server's player list. The checks assume this is the only actor.
     */
    private static net.minecraft.entity.player.EntityPlayerMP actor(Minecraft mc) {
        return (net.minecraft.entity.player.EntityPlayerMP) mc.func_71401_C()
            .func_184103_al().func_181057_v().get(0);
    }

    /**
     * Looks up an owner by UUID in the server world. Stage 20 guards against a null result.
     */
    private static EntityGroundVehicle craft(Minecraft mc, UUID id) {
        return (EntityGroundVehicle) world(mc).func_175733_a(id);
    }

    /**
     * Arm gear tile at root in the owner's view. The cast fails if a different tile type sits
     * there.
     */
    private static GearTileEntity arm(EntityGroundVehicle c, BlockPos root) {
        return (GearTileEntity) c.view.tiles.get(root);
    }

    /**
     * Asserts the invariants every later stage must keep. The owner must be installed and idle
     * with the stage 0 generation, have exactly one unpaired head whose association still permits
     * this owner, and hold one coupler with the unchanged proof. The world must contain exactly
     * two owners and two chests totalling 18 diamonds.
     */
    private static void receipt(EntityGroundVehicle c, BlockPos root) {
        need(c != null && c.structure != null && c.view != null && !c.transferInProgress
                && !c.ownershipBlocked && c.couplerScopeReady()
                && generation.equals(c.couplerAssociationGeneration()),
            "same installed externally authenticated generation");
        VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.observe(c);
        // Pair discovery for parking must find nothing, showing the single head is still an
        // orphan.
        need(observed.heads.size() == 1 && VehicleArmCouplerPairs.discoverForParking(observed).pairs.isEmpty(),
            "exact one orphan head remains unpaired");
        VehicleArmCouplers.Head h = observed.heads.get(0);
        need(h.association != null && h.association.permitsUnpaired(h.association.head, c.func_110124_au(), generation),
            "actual selected orphan proof authorizes same owner");
        GearTileEntity a = arm(c, root);
        need(a != null && a.payload() != null && a.payload().blocks.couplers.size() == 1,
            "same retained arm and one original head");
        need(proof.equals(a.payload().blocks.couplers.get(0).tileData()
                .func_74775_l("VehicleArmCouplerAssociation")),
            "capture/native round trip retains exact proof envelope without renewal");
        // Counts live owners that have a structure and view, and the chests they carry. Slot 0 of
        // every chest must hold the original cargo item.
        int owners = 0; int diamonds = 0; int chests = 0;
        for (net.minecraft.entity.Entity e : worldClientEntities(c))
            if (e instanceof EntityGroundVehicle && !e.field_70128_L) {
                EntityGroundVehicle v = (EntityGroundVehicle) e;
                if (v.structure == null || v.view == null) continue;
                owners++;
                for (net.minecraft.tileentity.TileEntity tile : v.view.tiles.values())
                    if (tile instanceof net.minecraft.tileentity.TileEntityChest) {
                        chests++;
                        net.minecraft.item.ItemStack stack = ((net.minecraft.tileentity.TileEntityChest) tile).func_70301_a(0);
                        need(stack.func_77973_b() == net.minecraft.init.Items.field_151045_i,
                            "original split cargo type retained");
                        diamonds += stack.func_190916_E();
                    }
            }
        // Two chests of 9 each pass. Any loss or duplication during capture, separation or reload
        // changes the total and fails.
        need(owners == 2 && chests == 2 && diamonds == 18,
            "two usable split owners retain exact total cargo");
    }

    /**
     * Entity list of the owner's own world, which is the server world for owners obtained through
     * craft.
     */
    private static java.util.List<net.minecraft.entity.Entity> worldClientEntities(EntityGroundVehicle c) {
        return c.field_70170_p.field_72996_f;
    }

    /**
     * Uses the held transmitter once as a real player action, after asserting that client and
     * server agree on Survival, slot 0 and the transmitter. The server assertion runs as a server
     * task, and the client waits for it.
     */
    private static void input(Minecraft mc) throws Exception {
        need(mc.field_71442_b.func_178889_l() == GameType.SURVIVAL
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_77973_b() == com.evmevel.items.ModItems.REDSTONE_TRANSMITTER,
            "client survival/mode/slot/held state synchronized");
        mc.func_71401_C().func_152344_a(() -> {
            net.minecraft.entity.player.EntityPlayerMP p = actor(mc);
            need(p.field_71134_c.func_73081_b() == GameType.SURVIVAL && p.field_71071_by.field_70461_c == 0
                    && p.func_184614_ca().func_77973_b() == com.evmevel.items.ModItems.REDSTONE_TRANSMITTER,
                "server survival/mode/slot/held state synchronized");
        }).get();
        // Stops sneaking both locally and on the server, then looks straight up and resends the
        // held slot and rotation before the item use.
        mc.field_71439_g.func_70095_a(false);
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketEntityAction(
            mc.field_71439_g, net.minecraft.network.play.client.CPacketEntityAction.Action.STOP_SNEAKING));
        mc.field_71439_g.field_70125_A = -90f;
        mc.field_71439_g.field_71174_a.func_147297_a(
            new net.minecraft.network.play.client.CPacketHeldItemChange(0));
        mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketPlayer.Rotation(
            mc.field_71439_g.field_70177_z, -90f, false));
        mc.field_71442_b.func_187101_a(mc.field_71439_g, mc.field_71441_e, net.minecraft.util.EnumHand.MAIN_HAND);
        // Restarts the 240-tick timer at the server world time of this use.
        started = mc.func_71401_C().func_175586_a(() -> world(mc).func_82737_E()).get();
    }

    /**
     * Advances the state machine by one client frame and returns true only after the final
     * recapture reaches progress 0. Most branches return false right after a transition, so the
     * next stage begins on the following frame.
     */
    static boolean tick(Minecraft mc, UUID id, BlockPos root) throws Exception {
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        // Bounds each stage to 1800 frames, since frames is reset on every transition.
        need(++frames < 1800, "bounded actual split/reload/input path");
        // First entry only. If aimOther finds a requested head on another owner, the run detours
        // through stages 20 and 21; otherwise it falls straight into stage 0 in this same frame.
        if (stage == 0 && !otherOpened) {
            boolean aim = mc.func_71401_C().func_175586_a(() -> aimOther(mc, craft(mc, id))).get();
            if (aim) { stage = 20; frames = 0; return false; }
            otherOpened = true;
        }
        // Each frame asserts that the other owner has stayed within 1e-6 blocks (1e-12 squared) of
        // where aimOther found it.
        if (stage == 20) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle other = craft(mc, otherId);
                need(other != null && other.func_174791_d().func_72436_e(otherOrigin) < 1e-12,
                    "released native owner stays fixed while nearby captured arm retracts; before=" + otherOrigin
                        + " now=" + (other == null ? "missing" : other.func_174791_d()));
            }).get();
            // At frame 80, logs client and server position, mode, held item, riding state and ray
            // results once, to help diagnose a stuck aim.
            if (frames == 80) {
                VehicleInteraction.Target sample = VehicleInteraction.pointed(mc.field_71439_g);
                String remote = mc.func_71401_C().func_175586_a(() -> {
                    net.minecraft.entity.player.EntityPlayerMP p = actor(mc);
                    EntityGroundVehicle moving = craft(mc, otherId);
                    VehicleInteraction.Target hit1 = VehicleInteraction.pointed(p);
                    return "otherPos=" + (moving == null ? "missing" : moving.func_174791_d()
                            + " speed=" + moving.driveSpeed
                            + " motion=" + moving.field_70159_w + "," + moving.field_70181_x
                            + "," + moving.field_70179_y + " driver="
                            + moving.func_184179_bs())
                        + " pos=" + p.func_174791_d()
                        + " mode=" + p.field_71134_c.func_73081_b()
                        + " held=" + p.func_184614_ca()
                        + " riding=" + p.func_184187_bx()
                        + " ray=" + (hit1 == null ? "none" : hit1.craft.func_110124_au() + "/" + hit1.hit.cell.pos + "/" + hit1.hit.action);
                }).get();
                System.out.println("[evmevel][reprolab] orphan-control-client pos="
                    + mc.field_71439_g.func_174791_d() + " aim=" + otherAim
                    + " delta2=" + mc.field_71439_g.func_70092_e(otherAim.field_72450_a, otherAim.field_72448_b, otherAim.field_72449_c)
                    + " mode=" + mc.field_71442_b.func_178889_l()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca()
                    + " riding=" + mc.field_71439_g.func_184187_bx()
                    + " ray=" + (sample == null ? "none" : sample.craft.func_110124_au() + "/"
                        + sample.hit.cell.pos + "/" + sample.hit.action)
                    + " server=" + remote);
            }
            // Waits at least 12 frames, and until the client is unmounted, in Survival, on slot 0,
            // empty-handed and within 0.2 blocks of the aim position (0.04 squared).
            if (frames < 12 || mc.field_71439_g.func_184187_bx() != null
                    || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.func_70092_e(otherAim.field_72450_a, otherAim.field_72448_b, otherAim.field_72449_c) > .04)
                return false;
            // The client's own ray must also hit the other owner's coupler action at the stored
            // head before anything is sent.
            VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
            if (hit == null || !otherId.equals(hit.craft.func_110124_au())
                    || hit.hit.action != com.evmevel.vehicle.VehicleSelection.Action.COUPLER
                    || !otherHead.equals(hit.hit.cell.pos)) return false;
            mc.field_71439_g.func_70095_a(false);
            mc.field_71439_g.field_71174_a.func_147297_a(new net.minecraft.network.play.client.CPacketEntityAction(
                mc.field_71439_g, net.minecraft.network.play.client.CPacketEntityAction.Action.STOP_SNEAKING));
            // Sends packet kind 8 with the hit entity id, the owner UUID and the head position as
            // origin. Stage 21 then watches the server for the head to open.
            com.evmevel.vehicle.VehicleNetwork.Packet packet =
                new com.evmevel.vehicle.VehicleNetwork.Packet(8);
            packet.entity = hit.craft.func_145782_y(); packet.token = otherId; packet.origin = otherHead;
            com.evmevel.network.PacketHandler.INSTANCE.sendToServer(packet);
            stage = 21; frames = 0; return false;
        }
        // Polls the server until the head is no longer requested and its LOCKED property is false,
        // allowing up to 100 frames. It then returns to stage 0 with otherOpened set.
        if (stage == 21) {
            boolean open = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle other = craft(mc, otherId);
                TileCoupler head = (TileCoupler) other.view.tiles.get(otherHead);
                need(other.couplerScopeReady() && head != null, "ordinary control keeps installed detached scope");
                return !head.requested() && !(Boolean) other.view.func_180495_p(otherHead).func_177229_b(
                    com.evmevel.coupler.BlockCoupler.LOCKED);
            }).get();
            if (!open) { need(frames < 100, "ordinary empty-hand packet opens released native head"); return false; }
            System.out.println("[evmevel][reprolab] orphan-replay other native head opened through real Survival interaction");
            otherOpened = true; stage = 0; frames = 0; return false;
        }
        // Separation setup on the server. It records the generation and proof as the baseline for
        // receipt, boards the retained owner, and picks a driver with a clear 3-block path.
        if (stage == 0) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle c = craft(mc, id);
                // generation must be set before the first receipt call, because receipt compares
                // against it.
                generation = c.couplerAssociationGeneration();
                proof = arm(c, root).payload().blocks.couplers.get(0).tileData()
                    .func_74775_l("VehicleArmCouplerAssociation").func_74737_b();
                receipt(c, root);
                // Dismounts any current ride so that board starts from an unmounted player.
                if (actor(mc).func_184187_bx() != null) actor(mc).func_184210_p();
                need(c.board(actor(mc)), "player boards retained Hover owner to clear the released section");
                // If the hover target differs from the owner's height by more than 0.001, a
                // dismount and remount drops the saved flight target.
                if (Math.abs(c.hoverTarget - c.field_70163_u) > .001) {
                    c.exitFlight(actor(mc));
                    need(c.board(actor(mc)), "normal dismount/remount cancels saved held flight target");
                }
                EntityGroundVehicle driver = c;
                // When the retained owner has no clear path, the first other hovering, ready owner
                // that has one is boarded instead. need fails if there is none.
                if (!choosePath(mc, driver)) {
                    driver = null;
                    for (net.minecraft.entity.Entity entity : new java.util.ArrayList<>(world(mc).field_72996_f)) {
                        if (!(entity instanceof EntityGroundVehicle) || entity == c) continue;
                        EntityGroundVehicle other = (EntityGroundVehicle) entity;
                        if (other.hover && other.structure != null && other.couplerScopeReady()
                                && choosePath(mc, other)) { driver = other; break; }
                    }
                    need(driver != null, "one split owner has a proved collision-clear separation path");
                    actor(mc).func_184210_p();
                    need(driver.board(actor(mc)), "player boards detached owner with proved clearance");
                }
                // Sends the driven owner's state to the player and records its start position and
                // the world time for stage 11.
                moveId = driver.func_110124_au();
                com.evmevel.vehicle.VehicleNetwork.send(
                    actor(mc), driver.structure, driver.func_145782_y(), moveId, new BlockPos(driver), false, false);
                com.evmevel.vehicle.VehicleNetwork.state(driver);
                separateFromY = driver.field_70163_u;
                separateFromX = driver.field_70165_t; separateFromZ = driver.field_70161_v;
                started = world(mc).func_82737_E();
            }).get();
            stage = 10; frames = 0; return false;
        }
        // Waits at least 12 frames until the client rides moveId as its controlling passenger,
        // failing with a status dump after 120 frames. It then presses the move key.
        if (stage == 10) {
            if (frames >= 120) need(false, "client driver ready riding="
                + mc.field_71439_g.func_184187_bx() + " driver="
                + (mc.field_71439_g.func_184187_bx() != null
                    && mc.field_71439_g.func_184187_bx().func_184179_bs() == mc.field_71439_g)
                + " key=" + mc.field_71474_y.field_74314_A.func_151470_d());
            if (frames < 12 || mc.field_71439_g.func_184187_bx() == null
                    || !moveId.equals(mc.field_71439_g.func_184187_bx().func_110124_au())
                    || mc.field_71439_g.func_184187_bx().func_184179_bs() != mc.field_71439_g) return false;
            KeyBinding.func_74510_a(moveKey, true); stage = 11; frames = 0; return false;
        }
        if (stage == 11) {
            // Presses the key again every frame so the binding stays held while the owner moves.
            KeyBinding.func_74510_a(moveKey, true);
            boolean clear = mc.func_71401_C().func_175586_a(() -> {
                // Runs receipt on the retained owner every frame of the drive, so moving either
                // owner must not disturb the orphan or the cargo.
                receipt(craft(mc, id), root);
                EntityGroundVehicle c = craft(mc, moveId);
                need(world(mc).func_82737_E() - started < 240,
                    "actual held input separates released owners y=" + c.field_70163_u
                        + " initialY=" + separateFromY + " hover=" + c.hover
                        + " driver=" + (c.func_184179_bs() == actor(mc)));
                // Progress is the displacement dotted with the unit direction. For example, rising
                // 2.1 blocks with direction (0,1,0) gives 2.1, which is greater than 2.0 and ends
                // the stage.
                return (c.field_70165_t - separateFromX) * moveX
                    + (c.field_70163_u - separateFromY) * moveY
                    + (c.field_70161_v - separateFromZ) * moveZ > 2.0;
            }).get();
            if (!clear) return false;
            // Releases the key, dismounts the player on the server and restarts the timer for the
            // retraction wait.
            KeyBinding.func_74510_a(moveKey, false);
            mc.func_71401_C().func_152344_a(() -> { actor(mc).func_184210_p(); started = world(mc).func_82737_E(); }).get();
            stage = 1; frames = 0; return false;
        }
        // Waits for the arm to reach progress 0 with an unmaterialized payload. It then saves the
        // owner to NBT, removes it and spawns a fresh entity read from that NBT, which must keep
        // the UUID and pass receipt.
        if (stage == 1) {
            boolean nativeEnd = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle c = craft(mc, id); receipt(c, root);
                GearTileEntity a = arm(c, root);
                need(world(mc).func_82737_E() - started < 240,
                    "released arm reaches captured retracted endpoint " + VehicleArmCouplerFixture.status(c, root));
                return a.progress() == 0 && !a.payload().materialized();
            }).get();
            if (!nativeEnd) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle old = craft(mc, id);
                NBTTagCompound saved = old.func_189511_e(new NBTTagCompound());
                world(mc).func_72973_f(old);
                EntityGroundVehicle restored = new EntityGroundVehicle(world(mc));
                restored.func_70020_e(saved);
                need(restored.func_110124_au().equals(id) && restored.structure != null && restored.view != null,
                    "saved captured orphan installs original complete owner");
                need(world(mc).func_72838_d(restored), "captured orphan reload publishes once");
                receipt(restored, root);
                // Puts a transmitter with metadata 3 in slot 0, configured with the reloaded arm's
                // redstone channels. Stage 2 waits for the client to see it.
                net.minecraft.entity.player.EntityPlayerMP p = actor(mc);
                p.func_71033_a(GameType.SURVIVAL); p.field_71071_by.field_70461_c = 0;
                net.minecraft.item.ItemStack stack =
                    new net.minecraft.item.ItemStack(com.evmevel.items.ModItems.REDSTONE_TRANSMITTER, 1, 3);
                com.evmevel.items.ItemRedstoneTransmitter.configure(
                    stack, arm(restored, root).getRedstoneChannels());
                p.field_71071_by.func_70299_a(0, stack);
                p.field_71069_bz.func_75142_b(); p.func_70095_a(false);
            }).get();
            stage = 2; frames = 0; return false;
        }
        // Waits at least 12 frames for the client's mode, slot and held item to match, then fires
        // the first use.
        if (stage == 2) {
            if (frames < 12 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != com.evmevel.items.ModItems.REDSTONE_TRANSMITTER) return false;
            input(mc); stage = 3; frames = 0; return false;
        }
        // Stages 3 and 5 share the code below; any other stage value does nothing this frame.
        if (stage != 3 && stage != 5) return false;
        boolean ready = mc.func_71401_C().func_175586_a(() -> {
            EntityGroundVehicle c = craft(mc, id); receipt(c, root);
            GearTileEntity a = arm(c, root);
            need(world(mc).func_82737_E() - started < 240,
                "real input recaptures same-scope orphan " + VehicleArmCouplerFixture.status(c, root));
            // A frame caught mid-travel shows the head moved while captured, rather than only
            // appearing at the endpoint.
            if (a.progress() > 0 && a.progress() < 1 && !a.payload().materialized()) sawCapture = true;
            // Stage 3 waits for progress 1 and stage 5 for progress 0, each with an unmaterialized
            // payload.
            int endpoint = stage == 3 ? 1 : 0;
            return a.progress() == endpoint && !a.payload().materialized();
        }).get();
        if (!ready) return false;
        need(sawCapture, "real moving native orphan was captured before endpoint");
        // After the first endpoint, clears sawCapture and uses the transmitter again, so the
        // reverse run must show its own capture.
        if (stage == 3) { sawCapture = false; input(mc); stage = 5; frames = 0; return false; }
        // Reached only when stage 5 ends at progress 0; this is the single place tick returns
        // true.
        System.out.println("[evmevel][reprolab] same-owner-orphan-recapture-live PASS checks=" + checks
            + " actual durable split/captured endpoint/saved reload/real Survival transmitter"
            + "/forward+reverse retry/exact unchanged proof-generation/two owners/18diamonds");
        return true;
    }

    private VehicleArmOrphanRecaptureLiveChecks() { }
}
