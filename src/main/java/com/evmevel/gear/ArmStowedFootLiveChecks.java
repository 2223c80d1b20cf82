/*
 * Runs live in-game checks on a swing-arm assembly that carries landing-ski feet, one fixture at a
 * time from START up to END. Each fixture index selects a mount facing, an arm size, a payload
 * mode and single or joined arms. tick is called once per client tick and advances a static state
 * machine shared by all methods here. Stages 0, 1, 2, 4, 6 and 8 do world work on the integrated
 * server thread and block until it finishes. Stages 2, 3, 5 and 7 poll the client world until the
 * expected pose, foot count and single visible renderer appear. A fixture builds the assembly,
 * finds a camera spot that sees a foot face, and appends a ski through one of two packet routes.
 * It then saves and reloads, drives the arm to phase 1, mines the added ski and checks that no
 * duplicate owner is left. When CAMERA_ONLY is set, each fixture stops after the camera spot is
 * chosen. Every failed expectation throws through need.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Runs only on the client because it reads the client world, the key bindings and the renderer,
 * and reaches the server through the integrated server.
 */
@SideOnly(Side.CLIENT)
public final class ArmStowedFootLiveChecks {
    /**
     * World anchor of every fixture: the arm root sits here, and stage 0 clears the cube from 8
     * blocks below to 8 blocks above it on every axis.
     */
    private static final BlockPos ROOT = new BlockPos(1280, 155, 120);
    /**
     * Read from a JVM system property; when true, each fixture ends once a camera spot and
     * standing support have been found.
     */
    private static final boolean CAMERA_ONLY = Boolean.getBoolean("evmevel.stowedFootCameraOnly");
    /**
     * First fixture index, read from the environment with a default of 0; it has to parse as an
     * int or class initialisation fails.
     */
    private static final int START = Integer.parseInt(System.getenv()
        .getOrDefault("VANDOR_STOWED_FOOT_START", "0"));
    /**
     * Exclusive end index; the default of 48 covers 6 mounts times 2 sizes times 2 payload modes
     * times 2 join modes.
     */
    private static final int END = Integer.parseInt(System.getenv()
        .getOrDefault("VANDOR_STOWED_FOOT_END", "48"));
    /**
     * Current fixture index; it is shared by the server lambdas and the client code, and every
     * derived setting below is computed from it.
     */
    private static int fixture = START;
    /**
     * State-machine stage, from 0 to 8; it returns to 0 when the fixture advances.
     */
    private static int stage;
    /**
     * Count of tick calls, used together with started to enforce the 300-tick client and 400-tick
     * server timeouts per stage.
     */
    private static int ticks;
    private static int started;
    /**
     * Player feet position chosen in stage 1, and the sourceAim point on the clicked foot face;
     * both are reused in stage 2 to re-aim and verify.
     */
    private static Vec3d position;
    private static Vec3d sourceAim;
    /**
     * sent marks that the use packet for this fixture has gone out, and aimed marks that the
     * server has already re-teleported the player to the exact face yaw and pitch.
     */
    private static boolean sent;
    private static boolean aimed;
    private static float expectedYaw;
    private static float expectedPitch;
    /**
     * Face of the source foot that the player clicks; stage 1 derives it from the posed direction
     * toward the extra cell.
     */
    private static EnumFacing clickedFace;
    /**
     * source is the last foot, and extra is the cell one local step away from it where the
     * appended ski should appear.
     */
    private static BlockPos source;
    private static BlockPos extra;
    private static BlockPos standingSupport;

    // The fixture index encodes mount facing, arm size, payload rotation and joining.
    private static EnumFacing mount() {

        // EnumFacing.values() runs DOWN, UP, NORTH, SOUTH, WEST, EAST, so fixture 19 gives 19 % 6
        // = 1, UP; 19 / 6 = 3 is odd, so large; 19 / 12 = 1, so no rotation; and 19 is below 24,
        // so not joined.
        return EnumFacing.values()[fixture % 6];
    }

    private static boolean large() {

        return (fixture / 6) % 2 == 1;
    }

    private static boolean rotates() {

        return (fixture / 12) % 2 == 0;
    }

    private static boolean joined() {

        return fixture >= 24;
    }

    /**
     * Number of feet on the assembly: four when two columns are joined, otherwise one.
     */
    private static int count() {

        return joined() ? 4 : 1;
    }

    private static GearBlock arm() {

        return large() ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.GEAR_SWING_ARM;
    }

    private static BlockPos at(final int x, final int y, final int z) {

        // Local x is mirrored for a WEST mount before ArmOrientation.vector turns the local offset
        // into world space and adds it to ROOT.
        return ROOT.func_177971_a(ArmOrientation.vector(mount(),
            new BlockPos(mount() == EnumFacing.WEST ? -x : x, y, z)));
    }

    private static void need(final boolean ok, final String why) {

        // Throws with the full fixture context so that a failure in any stage or server lambda
        // names the case it came from.
        if (!ok) {
            throw new IllegalStateException("stowed-ski fixture=" + fixture
                + " stage=" + stage
                + " tick=" + ticks
                + " mount=" + mount()
                + " Large=" + large()
                + " joined=" + joined()
                + " rotates=" + rotates()
                + ": " + why);
        }
    }

    /**
     * Returns true only when the client root is at the given phase with the given foot count and
     * mount, the root is visible, and every member points back to this root with the same mount.
     */
    private static boolean clientOwner(final Minecraft mc, final double phase,
                                       final int feet) {

        final TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
        if (!(raw instanceof GearTileEntity)) {
            return false;
        }
        final GearTileEntity root = (GearTileEntity) raw;
        // Phase is compared exactly, so callers pass 0 or 1, which are the only phases the stages
        // wait on.
        if (root.progress() != phase
            || root.assembly() == null
            || root.assembly().feet().size() != feet
            || root.mountDirection() != mount()
            || !GearRenderer.visible(root)) {
            return false;
        }
        // Exactly one visible renderer among the members is required, so a second owner that also
        // draws the group makes this false.
        int renderers = 0;
        for (final BlockPos pos : root.members()) {
            final TileEntity tile = mc.field_71441_e.func_175625_s(pos);
            if (!(tile instanceof GearTileEntity)
                || ((GearTileEntity) tile).loadedController() != root
                || ((GearTileEntity) tile).mountDirection() != mount()) {
                return false;
            }
            if (GearRenderer.visible((GearTileEntity) tile)) {
                renderers++;
            }
        }
        return renderers == 1;
    }

    public static boolean tick(final Minecraft mc) throws Exception {

        // Reaching END releases the sneak key, prints a summary and returns true so the caller can
        // stop ticking; every other path returns false.
        if (fixture == END) {
            KeyBinding.func_74510_a(
                mc.field_71474_y.field_74311_E.func_151463_i(), false);
            System.out.println("[evmevel][reprolab] utility26-focused PASS"
                + " stowed-ski cases=" + (END - START)
                + (CAMERA_ONLY
                    ? " camera-setup-only"
                    + " standing+crouched/exactSourceFace/fullStrokeFloorClear"
                    : " sixMounts"
                    + "/regularLarge/joinedIndependent/bothPayloadModes"
                    + "/SurvivalSneaking/bothPacketRoutes"
                    + "/clientOneOwner/reversal/reload/mining"));
            return true;
        }
        ticks++;
        // Closes any open screen each tick so that key state and packets reach the game.
        mc.func_147108_a(null);
        // Sneak is held only during stage 2, when the crouched eye has to see the face; in every
        // other stage it is released.
        if (stage != 2) {
            KeyBinding.func_74510_a(
                mc.field_71474_y.field_74311_E.func_151463_i(), false);
        }
        if (stage == 2) {
            KeyBinding.func_74510_a(
                mc.field_71474_y.field_74311_E.func_151463_i(), true);
            // Stage 2 allows 300 ticks from when the stage started, or from when the packet was
            // sent, before it fails with the client state.
            need(ticks - started < 300,
                "client synchronization mode=" + mc.field_71442_b.func_178889_l()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca()
                    + " pos=" + mc.field_71439_g.func_174791_d()
                    + " expected=" + position
                    + " sneak=" + mc.field_71439_g.func_70093_af()
                    + " flying=" + mc.field_71439_g.field_71075_bZ.field_75100_b
                    + " ground=" + mc.field_71439_g.field_70122_E
                    + " " + ArmInteractionSync.status());
            if (!sent) {
                // The packet waits until the client shows survival mode, slot 0 holding exactly
                // two skis, sneaking, the chosen position within 0.01 blocks (squared distance
                // 1.0e-4), the assembly at phase 0 with its original foot count, and an
                // acknowledged interaction sync.
                if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b()
                        != Item.func_150898_a(GearRegistry.LANDING_SKI)
                    || mc.field_71439_g.func_184614_ca().func_190916_E() != 2
                    || !mc.field_71439_g.func_70093_af()
                    || mc.field_71439_g.func_174791_d()
                        .func_72436_e(position) > 1.0e-4
                    || !clientOwner(mc, 0.0, count())
                    || !ArmInteractionSync.acknowledged(mc)) {
                    return false;
                }
                // The client sneak flag alone is not enough; the server-side player must also
                // report sneaking before the aim is fixed.
                final boolean sneaking = mc.func_71401_C()
                    .func_175586_a(() -> {
                        final EntityPlayerMP actor = mc.func_71401_C()
                            .func_184103_al().func_181057_v().get(0);
                        return actor.func_70093_af();
                    }).get();
                if (!sneaking) {
                    return false;
                }
                // The first pass through here only sets the aim and returns, so the client
                // receives the teleport before its yaw and pitch are compared on a later tick.
                if (!aimed) {
                    mc.func_71401_C().func_175586_a(() -> {
                        final EntityPlayerMP actor = mc.func_71401_C()
                            .func_184103_al().func_181057_v().get(0);
                        // Aims from the server player's current eye, which now uses the sneaking
                        // eye height, rather than from the eye height assumed in stage 1.
                        final Vec3d look = sourceAim.func_178788_d(actor.func_174824_e(1));
                        // Yaw is atan2(-x, z) in degrees and pitch is the negated elevation angle;
                        // for example a look of (-1, 0, 0) gives yaw 90 and pitch 0, and (0, -1,
                        // 1) gives yaw 0 and pitch 45.
                        expectedYaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
                        expectedPitch = (float) -Math.toDegrees(Math.atan2(look.field_72448_b,
                            Math.sqrt(look.field_72450_a * look.field_72450_a
                                + look.field_72449_c * look.field_72449_c)));
                        actor.field_71135_a.func_147364_a(position.field_72450_a, position.field_72448_b,
                            position.field_72449_c, expectedYaw, expectedPitch);
                        // Traces 4.5 blocks along the look to confirm that the crouched ray still
                        // hits the source foot on the chosen face before any packet is sent.
                        final RayTraceResult actual = GearInteractions.trace(
                            actor.field_70170_p,
                            actor.func_174824_e(1),
                            actor.func_174824_e(1).func_178787_e(look.func_72432_b().func_186678_a(4.5)));
                        need(actual != null
                            && actual.func_178782_a().equals(source)
                            && actual.field_178784_b == clickedFace,
                            "sneaking eye ray retains selected posed face"
                                + " " + actual + " expected=" + clickedFace);
                        return null;
                    }).get();
                    aimed = true;
                    return false;
                }
                // Yaw is wrapped to the range -180 to 180 before comparing, so that 359.995 and
                // -0.005 count as equal; pitch is compared directly, with a tolerance of 0.01
                // degrees for both.
                if (Math.abs(MathHelper.func_76142_g(
                    mc.field_71439_g.field_70177_z - expectedYaw)) > 0.01
                    || Math.abs(mc.field_71439_g.field_70125_A - expectedPitch) > 0.01) {
                    return false;
                }
                // Even fixtures send the mod's own use message and odd fixtures send the vanilla
                // use-item-on-block packet at the face centre, so each mount and size is checked
                // on both routes.
                if ((fixture & 1) == 0) {
                    PacketHandler.INSTANCE.sendToServer(
                        new MessageModularGearUse(source));
                } else {
                    mc.field_71439_g.field_71174_a.func_147297_a(
                        new CPacketPlayerTryUseItemOnBlock(source, clickedFace,
                            EnumHand.MAIN_HAND, .5F, .5F, .5F));
                }
                sent = true;
                // Restarts the stage-2 timeout from the moment of sending.
                started = ticks;
            }
        }
        // Stages 3, 5 and 7 wait on the client for, in order, phase 0 with the appended foot,
        // phase 1 with the appended foot after reload, and phase 1 with the original count after
        // mining.
        if (stage == 3 || stage == 5 || stage == 7) {
            if (ticks - started >= 300) {
                // On timeout the failure message includes the server view and any blocks in the
                // next motion sweep, from serverStatus.
                need(false, "client one-owner/mount/pose publication"
                    + serverStatus(mc));
            }
            if (!clientOwner(mc, stage == 3 ? 0 : 1,
                stage == 7 ? count() : count() + 1)) {
                return false;
            }
            stage++;
            started = ticks;
        }
        // All remaining work runs on the server thread; the result of the lambda becomes the
        // return value of tick.
        return mc.func_71401_C().func_175586_a(() -> {
            final WorldServer world = mc.func_71401_C().func_71218_a(0);
            final EntityPlayerMP actor = mc.func_71401_C()
                .func_184103_al().func_181057_v().get(0);
            if (stage == 0) {
                for (final BlockPos cell:BlockPos.func_177980_a(
                    ROOT.func_177982_a(-8, -8, -8), ROOT.func_177982_a(8, 8, 8))) {
                    // The tile entity is removed before the block is set to air, so no arm tile
                    // from the previous fixture is left in the cleared cube.
                    world.func_175713_t(cell);
                    world.func_175698_g(cell);
                }
                // Creative flight with slot 0 and zero yaw and pitch lets the placements below
                // succeed no matter where the previous fixture left the player.
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0;
                actor.field_70177_z = 0;
                actor.field_70125_A = 0;
                // A joined fixture builds two columns, at local x 0 and 3, to match JoinRange 3; a
                // single fixture builds only x 0.
                for (final int x : joined() ? new int[] { 0, 3 } : new int[] { 0 }) {
                    // A stone block at local y 1 gives the first arm placement a supporting block
                    // to click on.
                    world.func_180501_a(at(x, 1, 0),
                        Blocks.field_150348_b.func_176223_P(), 2);
                    actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(arm(), 2));
                    // Places two arm blocks by clicking local y 1 and then y 0 with the mount
                    // facing; each placement must report SUCCESS.
                    for (int n = 0; n < 2; n++) {
                        need(actor.func_184614_ca().func_179546_a(actor, world,
                            at(x, 1 - n, 0), EnumHand.MAIN_HAND, mount(),
                            .5F, .5F, .5F) == EnumActionResult.SUCCESS,
                            "ordinary supported arm placement");
                    }
                    final GearTileEntity column = (GearTileEntity) world.func_175625_s(at(x, 0, 0));
                    // The column needs its operator set before rebuild, and the settings are
                    // written back through configure after it forms.
                    column.operator(actor);
                    need(column.rebuild(), "column forms");
                    final NBTTagCompound settings = column.settings();
                    settings.func_74757_a("RotatePayload", rotates());
                    settings.func_74768_a("Direction", 0);
                    settings.func_74757_a("JoinArms", joined());
                    settings.func_74768_a("JoinRange", 3);
                    column.configure(settings);
                }
                // One ski per foot at local y -2, along x 0 up to count - 1, so a joined assembly
                // gets four feet spanning both columns.
                for (int x = 0; x < count(); x++) {
                    actor.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(GearRegistry.LANDING_SKI));
                    final BlockPos foot = at(x, -2, 0);
                    // The ski is placed inside a placement frame scoped to the mount;
                    // try-with-resources closes the frame even when need throws.
                    try (ArmFootComponentFrame.Placement placement =
                        ArmFootComponentFrame.placing(mount())) {
                        need(actor.func_184614_ca().func_179546_a(actor, world,
                            foot, EnumHand.MAIN_HAND, mount(), .5F, .5F, .5F)
                                == EnumActionResult.SUCCESS,
                            "ordinary Ski placement");
                    }
                    final GearTileEntity tile = (GearTileEntity) world.func_175625_s(foot);
                    tile.setMountDirection(mount());
                    tile.componentFrame(mount());
                }
                final GearTileEntity root = (GearTileEntity) world.func_175625_s(ROOT);
                root.operator(actor);
                // The root has to rebuild into a landing assembly with one or two columns,
                // matching joined, and exactly count feet before the fixture goes on.
                need(root.rebuild() && root.isLandingAssembly()
                    && root.columns().size() == (joined() ? 2 : 1)
                    && root.assembly().feet().size() == count(),
                    "expected native Ski assembly forms");
                // Sets the target to false so that the assembly stays at phase 0; stage 1 waits
                // for that.
                root.target(false);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                stage = 1;
                started = ticks;
                sent = false;
                aimed = false;
                return false;
            }
            final GearTileEntity root = (GearTileEntity) world.func_175625_s(ROOT);
            // Each server stage after 0 must finish within 400 ticks of when it started.
            need(ticks - started < 400,
                "motion completes phase=" + root.progress()
                    + " target=" + root.target()
                    + " error=" + root.error());
            // Nothing advances while an arm transaction holds the root or the root reports itself
            // blocked.
            if (ArmTransactions.locked(world, ROOT) || ArmTransactions.blocked(root)) {
                return false;
            }
            if (stage == 1) {
                if (root.progress() != 0) {
                    return false;
                }
                // The appended cell is one step from the last foot, either along local x (away
                // from the WEST mirror) or along local z; fixture 6 gives (6 + 1) % 2 = 1, so the
                // step is (0, 0, 1), and fixture 7 gives 8 % 2 = 0, so the step is along x.
                source = at(count() - 1, -2, 0);
                final boolean across = ((fixture + (fixture / 6)) % 2 == 1);
                final BlockPos localStep = new BlockPos(
                    across ? 0 : mount() == EnumFacing.WEST ? -1 : 1, 0,
                    across ? 1 : 0);
                extra = source.func_177971_a(ArmOrientation.vector(mount(), localStep));
                // The clicked face is the world facing closest to the posed displacement from the
                // foot origin toward the step, so it stays correct when the pose rotates the foot.
                final GearMotion.Pose pose = root.pose(0);
                final GearMotion.Vec start = pose.transformFootVertex(0, 0, 0);
                final GearMotion.Vec end = pose.transformFootVertex(
                    localStep.func_177958_n(), 0, localStep.func_177952_p());
                final Vec3d normal = ArmOrientation.vector(mount(),
                    end.x - start.x, end.y - start.y, end.z - start.z);
                clickedFace = EnumFacing.func_176737_a(
                    (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
                int index = -1;
                // Finds which foot sits in the source cell; if several match, the last match wins.
                for (int i = 0; i < root.assembly().feet().size(); i++) {
                    if (root.localCell(root.assembly().feet().get(i)).equals(source)) {
                        index = i;
                    }
                }
                need(index >= 0, "selected source is an actual foot");
                final java.util.List<AxisAlignedBB> boxes = root.collisionBoxes();
                // The feet are the last count * 2 collision boxes, two per foot, and the first box
                // of the chosen foot is used; for four feet and index 3 that is box size - 8 + 6.
                final AxisAlignedBB foot = boxes.get(boxes.size()
                    - count() * 2 + index * 2);
                // The aim point is the centre of the clicked face of that box: it takes the box
                // bound on the axis of the face and the box midpoint on the other two axes.
                final Vec3d aim = new Vec3d(
                    clickedFace == EnumFacing.EAST ? foot.field_72336_d
                        : clickedFace == EnumFacing.WEST ? foot.field_72340_a
                            : (foot.field_72340_a + foot.field_72336_d) / 2,
                    clickedFace == EnumFacing.UP ? foot.field_72337_e
                        : clickedFace == EnumFacing.DOWN ? foot.field_72338_b
                            : (foot.field_72338_b + foot.field_72337_e) / 2,
                    clickedFace == EnumFacing.SOUTH ? foot.field_72334_f
                        : clickedFace == EnumFacing.NORTH ? foot.field_72339_c
                            : (foot.field_72339_c + foot.field_72334_f) / 2);
                // Reads the eye heights for standing and sneaking by toggling the sneak flag, then
                // restores the previous flag.
                final boolean wasSneaking = actor.func_70093_af();
                actor.func_70095_a(false);
                final double standingEyeHeight = actor.func_70047_e();
                actor.func_70095_a(true);
                final double cameraEyeHeight = actor.func_70047_e();
                actor.func_70095_a(wasSneaking);
                // Swept boxes for a full 0-to-1 stroke of the assembly as it would be with the
                // extra foot, so the chosen support never sits in the arm's path.
                final java.util.List<AxisAlignedBB> appendStroke = expandedStroke(root, extra);
                boolean found = false;
                int occupied = 0;
                int occluded = 0;
                int missed = 0;
                int stroke = 0;
                // Try camera spots around the face normal until one sees the face and keeps the stroke clear.
                scout:
                for (final Vec3d tangent : new Vec3d[] { Vec3d.field_186680_a,
                    new Vec3d(1.5, 0, 0), new Vec3d(-1.5, 0, 0),
                    new Vec3d(0, 0, 1.5), new Vec3d(0, 0, -1.5),
                    new Vec3d(3, 0, 0), new Vec3d(-3, 0, 0),
                    new Vec3d(0, 0, 3), new Vec3d(0, 0, -3) }) {
                    // Only offsets perpendicular to the face normal are tried; for an EAST normal
                    // the x offsets are skipped, leaving the zero offset and the four z offsets.
                    if (Math.abs(tangent.func_72430_b(normal)) > 1.0e-6) {
                        continue;
                    }
                    // The candidate eye is 3 blocks out along the normal plus the offset, and the
                    // support block is the cell just under where a crouched player's feet would
                    // be.
                    Vec3d eye = aim.func_178787_e(normal.func_186678_a(3)).func_178787_e(tangent);
                    final BlockPos support = new BlockPos(eye.field_72450_a,
                        eye.field_72448_b - cameraEyeHeight - .01, eye.field_72449_c);
                    if (!world.func_175623_d(support)
                        || root.members().contains(support)) {
                        occupied++;
                        continue;
                    }
                    // Snaps the eye so that the feet rest on top of the support block.
                    eye = new Vec3d(eye.field_72450_a,
                        support.func_177956_o() + 1 + cameraEyeHeight, eye.field_72449_c);
                    // Rejects spots where the ray from the eye to the aim point passes through the
                    // slightly inflated support block.
                    if (new AxisAlignedBB(support).func_186662_g(.001)
                        .func_72327_a(eye, aim) != null) {
                        occluded++;
                        continue;
                    }
                    final Vec3d d = aim.func_178788_d(eye);
                    // The same cell and face must be hit by traces from the crouched eye and from
                    // the standing eye, so the player sees the face whichever eye height applies
                    // when the packet is handled.
                    final RayTraceResult hit = GearInteractions.trace(
                        world, eye, eye.func_178787_e(d.func_72432_b().func_186678_a(4.5)));
                    if (hit == null || !hit.func_178782_a().equals(source)
                        || hit.field_178784_b != clickedFace) {
                        missed++;
                        continue;
                    }
                    final Vec3d standingEye = eye.func_72441_c(0,
                        standingEyeHeight - cameraEyeHeight, 0);
                    final Vec3d standingRay = aim.func_178788_d(standingEye);
                    final RayTraceResult standingHit = GearInteractions.trace(
                        world, standingEye,
                        standingEye.func_178787_e(standingRay.func_72432_b().func_186678_a(4.5)));
                    if (standingHit == null
                        || !standingHit.func_178782_a().equals(source)
                        || standingHit.field_178784_b != clickedFace) {
                        missed++;
                        continue;
                    }
                    for (final AxisAlignedBB box : appendStroke) {
                        // The support cell, shrunk by 1.0e-4 so that touching faces do not count,
                        // must not intersect any box of the forecast stroke.
                        if (box.func_72326_a(new AxisAlignedBB(
                            support).func_186664_h(1.0e-4))) {
                            stroke++;
                            continue scout;
                        }
                    }
                    // The first accepted candidate places the stone support, switches the player
                    // to survival with two skis, syncs the inventory and teleports the player to
                    // face the aim point.
                    sourceAim = hit.field_72307_f;
                    standingSupport = support;
                    world.func_180501_a(support,
                        Blocks.field_150348_b.func_176223_P(), 2);
                    position = new Vec3d(eye.field_72450_a, support.func_177956_o() + 1, eye.field_72449_c);
                    final float yaw = (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c));
                    final float pitch = (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c)));
                    actor.func_71033_a(GameType.SURVIVAL);
                    actor.field_71075_bZ.field_75100_b = false;
                    actor.func_71016_p();
                    actor.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(GearRegistry.LANDING_SKI, 2));
                    actor.field_71069_bz.func_75142_b();
                    actor.field_71135_a.func_147364_a(position.field_72450_a, position.field_72448_b,
                        position.field_72449_c, yaw, pitch);
                    found = true;
                    break;
                }
                // When no candidate passes, the failure reports how many were rejected at each
                // check.
                need(found, "visible posed Ski face and non-occluding standing support"
                    + " source=" + source
                    + " face=" + clickedFace
                    + " bounds=" + foot
                    + " candidateRejected occupied=" + occupied
                    + " floorRay=" + occluded + " posedRay=" + missed
                    + " fullStroke=" + stroke);
                // In camera-only mode the fixture advances straight from here and skips the packet
                // and every later stage.
                if (CAMERA_ONLY) {
                    System.out.println("[evmevel][reprolab] stowed-ski camera PASS"
                        + " fixture=" + fixture
                        + " support=" + standingSupport
                        + " source=" + source + " face=" + clickedFace);
                    fixture++;
                    stage = 0;
                    started = ticks;
                    return false;
                }
                stage = 2;
                started = ticks;
                return false;
            }
            if (stage == 2) {
                // Waits at least 20 ticks after the packet before judging the result, giving the
                // server time to handle it.
                if (!sent || ticks - started < 20) {
                    return false;
                }
                // The append counts only if the extra cell holds a ski, the foot count grew by
                // exactly one and that ski's tile is controlled by this root.
                final boolean appended = world.func_180495_p(extra)
                    .func_177230_c() == GearRegistry.LANDING_SKI
                    && root.assembly().feet().size() == count() + 1
                    && world.func_175625_s(extra) instanceof GearTileEntity
                    && ((GearTileEntity) world.func_175625_s(extra))
                        .loadedController() == root;
                if (!appended) {
                    // On failure the message includes appendStatus, which compares the vanilla
                    // placement bounds and the posed bounds against the player box.
                    need(false, "extra Ski belongs to stowed owner, held="
                        + actor.func_184614_ca()
                        + " error=" + root.error()
                        + appendStatus(root, actor));
                }
                // The append must leave the arm at phase 0 with target false and use exactly one
                // of the two held skis.
                need(root.progress() == 0 && !root.target()
                    && actor.func_184614_ca().func_190916_E() == 1,
                    "placement preserves pose and consumes one");
                root.sync();
                stage = 3;
                started = ticks;
                return false;
            }
            if (stage == 4) {
                // Writes the root to NBT and reads it back into the same tile, then runs onLoad
                // and sync, so the appended foot has to survive a reload before motion starts.
                final NBTTagCompound saved = root.func_189515_b(
                    new NBTTagCompound());
                root.func_145839_a(saved);
                root.operator(actor);
                root.onLoad();
                root.sync();
                // Setting the target to true drives the assembly toward phase 1, which stage 5
                // then waits for on the client.
                root.target(true);
                stage = 5;
                started = ticks;
                return false;
            }
            if (stage == 6) {
                need(root.progress() == 1
                    && root.assembly().feet().size() == count() + 1,
                    "extended group survives reversal and reload");
                // Mining happens in creative with an empty hand; the extra cell must become air
                // and a rebuild must return the foot count to its original value.
                actor.func_71033_a(GameType.CREATIVE);
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                need(actor.field_71134_c.func_180237_b(extra)
                    && world.func_175623_d(extra) && root.rebuild()
                    && root.assembly().feet().size() == count(),
                    "native endpoint mining preserves original joined ownership");
                stage = 7;
                started = ticks;
                return false;
            }
            if (stage == 8) {
                // After mining, the root must hold no payload and no retained payload, so the
                // removed foot is not left with a second owner.
                need(root.payload() == null && !root.hasRetainedPayload(),
                    "no retained duplicate foot owner");
                System.out.println("[evmevel][reprolab] stowed-ski case PASS"
                    + " fixture=" + fixture
                    + " mount=" + mount()
                    + " Large=" + large()
                    + " joined=" + joined()
                    + " rotates=" + rotates()
                    + " route=" + ((fixture & 1) == 0 ? "arm" : "ordinary"));
                // Advances to the next fixture and resets the stage and the sent flag; aimed is
                // reset by stage 0.
                fixture++;
                stage = 0;
                started = ticks;
                sent = false;
                return false;
            }
            return false;
        }).get();
    }

    /**
     * Builds a diagnostic string for a failed append: the player's own look ray, vanilla and
     * expected rest bounds at the extra cell, and the posed bounds that the extra foot would have.
     */
    private static String appendStatus(final GearTileEntity root,
                                        final EntityPlayerMP actor) {

        final Vec3d eye = actor.func_174824_e(1);
        // The ray reaches the player's reach-distance attribute plus half a block along the
        // current yaw and pitch.
        final Vec3d end = eye.func_178787_e(Vec3d.func_189986_a(
            actor.field_70125_A, actor.field_70177_z).func_186678_a(
                actor.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e() + .5));
        final RayTraceResult ray = GearInteractions.trace(actor.field_70170_p, eye, end);
        String result = " source=" + source
            + " target=" + extra
            + " face=" + clickedFace
            + " player=" + actor.func_174791_d()
            + " eye=" + eye
            + " playerBounds=" + actor.func_174813_aQ()
            + " sneak=" + actor.func_70093_af()
            + " ray=" + (ray == null ? "none"
                : ray.func_178782_a() + "/" + ray.field_178784_b + "/" + ray.field_72307_f);
        // The ski's native bounding box is read inside a placement frame for the root's mount, so
        // it reflects the frame-adjusted shape at the extra cell.
        try (ArmFootComponentFrame.Placement scope =
            ArmFootComponentFrame.placing(root.mountDirection())) {
            final IBlockState state = GearRegistry.LANDING_SKI.func_176223_P();
            AxisAlignedBB nativeBox = state.func_185890_d(
                actor.field_70170_p, extra);
            if (nativeBox != null) {
                nativeBox = nativeBox.func_186670_a(extra);
            }
            // Expected rest bounds are a slab 0.3125 blocks high, rotated to the mount and moved
            // to the extra cell.
            final AxisAlignedBB expected = ArmOrientation.box(root.mountDirection(),
                new AxisAlignedBB(0, 0, 0, 1, .3125, 1)).func_186670_a(extra);
            result += " placementFrame=" + ArmFootComponentFrame.placement()
                + " nativeRestBounds=" + nativeBox
                + " expectedRestBounds=" + expected
                + " nativeActorOverlap=" + (nativeBox != null
                    && nativeBox.func_72326_a(actor.func_174813_aQ()))
                + " expectedActorOverlap=" + expected.func_72326_a(
                    actor.func_174813_aQ())
                + " vanillaMayPlace=" + actor.field_70170_p.func_190527_a(
                    GearRegistry.LANDING_SKI, extra, false, clickedFace, null);
        }
        final GearTileEntity projection = expandedProjection(root, extra);
        final java.util.List<AxisAlignedBB> boxes = GearGeometry.boxes(projection, 0);
        final java.util.List<AxisAlignedBB> posed = new java.util.ArrayList<>();
        boolean overlap = false;
        // In the projection the feet occupy the last two boxes per foot; only the pair for the
        // foot at the extra cell is collected and tested against the player box.
        final int start = boxes.size() - projection.assembly().feet().size() * 2;
        for (int i = 0; i < projection.assembly().feet().size(); i++) {
            if (projection.localCell(projection.assembly().feet().get(i))
                .equals(extra)) {
                for (int part = 0; part < 2; part++) {
                    final AxisAlignedBB box = boxes.get(start + i * 2 + part);
                    posed.add(box);
                    overlap |= box.func_72326_a(actor.func_174813_aQ());
                }
            }
        }
        return result + " actualPosedAddedBounds=" + posed
            + " actualPosedActorOverlap=" + overlap;
    }

    /**
     * Makes a detached copy of the root with one extra foot: the root is serialised, the added
     * cell is turned into root-local coordinates and appended to the GearFeet list, and the result
     * is read into a new tile that is given the root's world.
     */
    private static GearTileEntity expandedProjection(final GearTileEntity root,
                                                      final BlockPos added) {

        final NBTTagCompound saved = root.func_189515_b(new NBTTagCompound());
        final BlockPos local = ArmOrientation.inverse(root.mountDirection(),
            added.func_177973_b(root.func_174877_v()));
        // List type 11 is the NBT int-array tag, matching the three-int local cell appended here.
        saved.func_150295_c("GearFeet", 11).func_74742_a(new NBTTagIntArray(
            new int[] { local.func_177958_n(), local.func_177956_o(), local.func_177952_p() }));
        final GearTileEntity projection = new GearTileEntity();
        projection.func_145839_a(saved);
        projection.func_145834_a(root.func_145831_w());
        // The copy must form an assembly with exactly one more foot than the live root.
        need(projection.assembly() != null
            && projection.assembly().feet().size() == count() + 1,
            "complete detached append projection");
        return projection;
    }

    /**
     * Sweeps every box of the projected assembly across 24 equal phase steps from 0 to 1 and
     * collects one swept box per piece per step.
     */
    private static java.util.List<AxisAlignedBB> expandedStroke(
        final GearTileEntity root, final BlockPos added) {

        final GearTileEntity projection = expandedProjection(root, added);
        final java.util.List<AxisAlignedBB> result = new java.util.ArrayList<>();
        java.util.List<AxisAlignedBB> before = GearGeometry.boxes(projection, 0);
        for (int step = 1; step <= 24; step++) {
            final double from = (step - 1) / 24.0;
            final double to = step / 24.0;
            final java.util.List<AxisAlignedBB> after = GearGeometry.boxes(projection, to);
            // Each step pairs the boxes by index, so the piece count has to stay the same at every
            // phase.
            need(before.size() == after.size(), "stable projected component count");
            for (int i = 0; i < before.size(); i++) {
                result.add(GearGeometry.swept(projection,
                    i, before.get(i), after.get(i), from, to));
            }
            before = after;
        }
        // Checks that building the forecast did not touch the live root: it is still the tile at
        // its position, at phase 0, with its original foot count.
        need(root.func_145831_w().func_175625_s(root.func_174877_v()) == root
            && root.progress() == 0
            && root.assembly().feet().size() == count(),
            "forecast leaves authoritative assembly unchanged");
        return result;
    }

    /**
     * Gives the client's view of the root, then the server's, and then up to four moving pieces
     * whose next sweep hits foreign geometry, with the non-air blocks inside each obstacle.
     */
    private static String serverStatus(final Minecraft mc) throws Exception {

        final TileEntity clientTile = mc.field_71441_e.func_175625_s(ROOT);
        String client = " clientRoot=" + clientTile;
        if (clientTile instanceof GearTileEntity) {
            final GearTileEntity tile = (GearTileEntity) clientTile;
            client += " clientPhase=" + tile.progress()
                + " clientTarget=" + tile.target()
                + " clientError=" + tile.error()
                + " clientFeet=" + (tile.assembly() == null
                    ? -1 : tile.assembly().feet().size())
                + " clientMount=" + tile.mountDirection()
                + " clientRenderer=" + GearRenderer.visible(tile);
        }
        return client + mc.func_71401_C().func_175586_a(() -> {
            final WorldServer world = mc.func_71401_C().func_71218_a(0);
            final TileEntity raw = world.func_175625_s(ROOT);
            if (!(raw instanceof GearTileEntity)) {
                return " serverRoot=" + raw;
            }
            final GearTileEntity arm = (GearTileEntity) raw;
            final StringBuilder out = new StringBuilder(" serverPhase=" + arm.progress()
                + " target=" + arm.target()
                + " error=" + arm.error()
                + " operational=" + arm.isOperational()
                + " owner=" + arm.owner()
                + " feet=" + (arm.assembly() == null
                    ? -1 : arm.assembly().feet().size())
                + " transactions=" + ArmTransactions.locked(world, ROOT)
                + " standingSupport=" + standingSupport);
            // Takes the next phase from GearMotion.advance and only looks at pieces whose box
            // changes between the current phase and that next phase.
            final double next = GearMotion.advance(arm.progress(), arm.target(), 1, 24);
            final java.util.List<AxisAlignedBB> before = GearGeometry.boxes(arm, arm.progress());
            final java.util.List<AxisAlignedBB> after = GearGeometry.boxes(arm, next);
            int found = 0;
            for (int i = 0; i < Math.min(before.size(), after.size()) && found < 4; i++) {
            if (!before.get(i).equals(after.get(i))) {
                final AxisAlignedBB swept = GearGeometry.swept(arm,
                    i, before.get(i), after.get(i), arm.progress(), next);
                final java.util.List<AxisAlignedBB> obstacles = GearGeometry.foreign(
                    world, arm, swept);
                if (!obstacles.isEmpty()) {
                    out.append(" piece=").append(i)
                        .append(" sweep=").append(swept)
                        .append(" obstacles=").append(obstacles);
                    for (final AxisAlignedBB obstacle : obstacles) {
                        // The upper corner is pulled in by 1.0e-4 so that a box ending exactly on
                        // a block boundary, for example maxX 5.0, lists only cells up to x 4.
                        for (final BlockPos cell : BlockPos.func_177980_a(
                            new BlockPos(obstacle.field_72340_a, obstacle.field_72338_b, obstacle.field_72339_c),
                            new BlockPos(obstacle.field_72336_d - 1.0e-4,
                                obstacle.field_72337_e - 1.0e-4,
                                obstacle.field_72334_f - 1.0e-4))) {
                            if (!world.func_175623_d(cell)) {
                                out.append(" block=").append(cell)
                                    .append(':').append(world.func_180495_p(cell));
                            }
                        }
                    }
                    found++;
                    }
                }
            }
            return out.toString();
        }).get();
    }

    /**
     * A private constructor so the class, which is only a set of static methods, cannot be
     * instantiated.
     */
    private ArmStowedFootLiveChecks() {
    }
}
