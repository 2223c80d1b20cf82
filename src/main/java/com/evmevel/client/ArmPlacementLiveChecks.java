/*
 * Runs a series of in-game swing arm scenarios on the integrated server and the client, one
 * numbered fixture at a time, starting from tick. tick picks copy, frame, dialog, mismatch or
 * orphan by fixture range. Each scenario is a small state machine over the shared static fields
 * fixture, stage and ticks: a step either waits and returns false, or does its work, advances
 * stage and resets ticks. Server-side world changes and checks run as tasks scheduled on the
 * server and awaited with get(), while client-side checks read the client world directly. A failed
 * require is caught in tick, recorded and skipped, and every recorded failure is thrown together
 * once fixture reaches END.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmPlacementLiveChecks {
    /**
     * Wall faces indexed by fixture % 4 for wall mounts and source faces, so fixture 13 gives
     * EAST.
     */
    private static final EnumFacing[] WALLS = {
            EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};
    /**
     * Index of the current scenario; every helper derives its position, face and block from it.
     * The start value and END come from system properties, so a run can cover a sub-range of
     * fixtures.
     */
    private static int fixture = Integer.getInteger("evmevel.armPlacementStart", 0);
    /**
     * Step within the current fixture's state machine; reset to 0 whenever the fixture advances or
     * fails.
     */
    private static int stage;
    /**
     * Calls since the last stage change; tick increments it before dispatch and fails the fixture
     * once it would reach 260.
     */
    private static int ticks;
    private static final int END = Integer.getInteger("evmevel.armPlacementLimit", 42);
    /**
     * Failures collected across fixtures so one failing case does not stop the rest; all are
     * reported together at END.
     */
    private static final List<Throwable> failures = new ArrayList<>();
    /**
     * Client copy of the stack produced by the pick-block hook in copy stage 1, compared with the
     * server's held stack in stage 2.
     */
    private static ItemStack picked;
    /**
     * Container window id of the dialog opened in dialog stage 2, checked on both sides after the
     * join and range changes.
     */
    private static int window;

    /**
     * Each fixture gets its own origin 32 blocks further along x, so fixture 3 gives x 1503. setup
     * clears x from root-5 to root+13, so areas 19 wide and 32 apart never overlap.
     */
    private static BlockPos root() { return new BlockPos(1407 + fixture * 32, 100, 0); }
    /**
     * Copy fixtures 0 to 11 cycle through all six faces in EnumFacing.values() order (DOWN, UP,
     * NORTH, SOUTH, WEST, EAST), so fixture 7 gives UP; later fixtures use only wall faces.
     */
    private static EnumFacing face() { return fixture < 12 ? EnumFacing.values()[fixture % 6] : WALLS[fixture % 4]; }
    /**
     * Face for the copy source arm, always a wall and separate from face() below fixture 12:
     * fixture 6 gives SOUTH here while face() gives DOWN.
     */
    private static EnumFacing sourceFace() { return WALLS[fixture % 4]; }
    // Picks the regular or the large swing arm depending on the fixture range.
    private static GearBlock block() {
        // Regular ranges are 0 to 5, 12 to 15, 22 to 27 and 34 to 37; all other fixtures get the
        // large arm, so fixture 30 is large and 36 is regular. Every scenario range covers both
        // sizes except dialog, where fixtures 20 and 21 are both large.
        boolean regular = fixture >= 34 ? fixture < 38 : fixture >= 22 ? fixture < 28
                : fixture < 6 || (fixture >= 12 && fixture < 16);
        return regular ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
    }
    /**
     * Unit step sideways across the mount face, used to lay columns side by side.
     */
    private static BlockPos across() { return ArmOrientation.vector(face(), new BlockPos(1, 0, 0)); }
    /**
     * Origin of the n-th parallel column, spaced by the block's sizeClass; with sizeClass 2,
     * column(2) is four steps across from root.
     */
    private static BlockPos column(int n) {
        return root().func_177982_a(across().func_177958_n() * n * block().sizeClass(),
                across().func_177956_o() * n * block().sizeClass(),
                across().func_177952_p() * n * block().sizeClass());
    }

    /**
     * Fails the current fixture, putting its fixture, stage, tick and face into the message so a
     * log line names the exact step.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("arm-placement fixture=" + fixture
                + " stage=" + stage + " tick=" + ticks + " face=" + face() + ": " + why);
    }

    /**
     * Uses the first player in the integrated server's player list.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Moves the player so the eye sits three blocks out from the centre of at along face, looking
     * straight back at it. Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal). For face UP
     * the direction is (0, -3, 0), which gives a pitch of 90 degrees, straight down. The eye
     * height is subtracted because the position sent is the feet position.
     */
    private static void look(EntityPlayerMP player, BlockPos at, EnumFacing face) {
        Vec3d center = new Vec3d(at).func_72441_c(0.5D, 0.5D, 0.5D);
        Vec3d eye = center.func_178787_e(new Vec3d(face.func_176730_m()).func_186678_a(3.0D));
        Vec3d d = center.func_178788_d(eye);
        player.field_71135_a.func_147364_a(
                eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c,
                (float)Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                (float)-Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.hypot(d.field_72450_a, d.field_72449_c))));
    }

    /**
     * Puts block at the position at, mounted on face. A stack of two goes into the main hand and
     * is used on the cell behind at, clicking that cell's face side, so that cell must hold a
     * solid support. Fails the fixture unless the use returns SUCCESS.
     */
    private static void place(WorldServer w, EntityPlayerMP p, BlockPos at, EnumFacing face,
                              GearBlock block) {
        p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block, 2));
        require(p.func_184614_ca().func_179546_a(p, w, at.func_177972_a(face.func_176734_d()),
                EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                "normal arm placement");
    }

    /**
     * Logs the pass and moves to the next fixture with fresh stage and tick counters; returns
     * false so the run continues.
     */
    private static boolean next() {
        System.out.println("[evmevel] arm-placement case PASS fixture="
                + fixture + " face=" + face());
        fixture++;
        ticks = 0;
        stage = 0;
        return false;
    }

    /**
     * One step of the run. Once fixture reaches END it reports the whole run; otherwise it
     * advances the current scenario by one state-machine step. Returns true only when every
     * fixture is done and none failed.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (fixture >= END) {
            if (!failures.isEmpty()) {
                // Failures are attached as suppressed exceptions to one summary exception so each
                // fixture's stack trace is kept.
                IllegalStateException error = new IllegalStateException("Arm placement failed cases="
                        + failures.size());
                for (Throwable failure : failures) error.addSuppressed(failure);
                throw error;
            }
            System.out.println("[evmevel] arm-placement PASS cases=42 actual middle pick copied "
                    + "stack wall placement client/server axes twelve cases; eight three-column "
                    + "rotating frames; two live Join Arms dialogs controller handoff range packets "
                    + "removal; twelve mismatched neighbours and eight dismantled columns");
            return true;
        }
        try {
            // The budget applies per stage because stage changes reset ticks, and it stops any
            // wait that never becomes ready. The message records the client game mode, selected
            // slot, held stack and open screen, which shows which wait condition stalled.
            require(++ticks < 260, "bounded interaction; client mode="
                    + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca() + " screen=" + mc.field_71462_r);
            // Fixture ranges select the scenario being exercised.
            return fixture < 12 ? copy(mc) : fixture < 20 ? frame(mc)
                    : fixture < 22 ? dialog(mc) : fixture < 34 ? mismatch(mc) : orphan(mc);
        } catch (Exception failure) {
            // Any exception ends only this fixture: it is recorded, the counters are reset as in
            // next, and any open screen is closed so the following fixture starts with no dialog
            // open.
            System.err.println("[evmevel] arm-placement case FAILED fixture=" + fixture);
            failure.printStackTrace();
            failures.add(failure);
            fixture++;
            ticks = 0;
            stage = 0;
            mc.func_147108_a(null);
            return false;
        }
    }

    /**
     * Resets the player and the fixture area before a scenario. It closes the client and server
     * screens, switches to creative with flight on and synced, and selects hotbar slot 0. It then
     * clears each position in the box from root-(5,5,5) to root+(13,5,5). The server task is
     * awaited, so later steps see the cleared area.
     */
    private static void setup(Minecraft mc) throws Exception {
        mc.func_147108_a(null);
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP p = player(mc);
            p.func_71053_j();
            p.func_71033_a(GameType.CREATIVE);
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            p.field_71071_by.field_70461_c = 0;
            for (BlockPos at : BlockPos.func_177980_a(root().func_177982_a(-5, -5, -5),
                    root().func_177982_a(13, 5, 5))) {
                w.func_175726_f(at); w.func_175713_t(at); w.func_175698_g(at);
            }
            return null;
        }).get();
    }

    /**
     * Checks that middle-click picking a configured arm yields a stack carrying its settings.
     * Placing that stack on another support must form an extended, operational arm on face() on
     * both sides, with the channel setting kept.
     */
    private static boolean copy(Minecraft mc) throws Exception {
        // The destination is eight blocks along x from the source; support is the cell behind it
        // that the picked stack is placed against.
        BlockPos destination = root().func_177965_g(8);
        BlockPos support = destination.func_177972_a(face().func_176734_d());
        if (stage == 0) {
            setup(mc);
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP p = player(mc);
                // Support behind the source so place can mount the source arm on sourceFace.
                w.func_180501_a(root().func_177972_a(sourceFace().func_176734_d()),
                        Blocks.field_150348_b.func_176223_P(), 2);
                w.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                place(w, p, root(), sourceFace(), block());
                GearTileEntity arm = (GearTileEntity) w.func_175625_s(root());
                require(arm.rebuild(), "source forms");
                NBTTagCompound settings = arm.settings();
                // Direction follows fixture % 4 and payload rotation follows parity, so the copied
                // settings differ across fixtures.
                settings.func_74768_a("Direction", fixture % 4);
                settings.func_74757_a("RotatePayload", fixture % 2 == 0);
                settings.func_74778_a("Channels", "8191");
                settings.func_74757_a("JoinArms", true);
                settings.func_74768_a("JoinRange", 4);
                arm.configure(settings);
                // A second column four steps across from the destination gets the same settings,
                // giving the copied arm a joinable neighbour.
                BlockPos neighbour = destination.func_177971_a(
                        ArmOrientation.vector(face(), new BlockPos(4, 0, 0)));
                w.func_180501_a(neighbour.func_177972_a(face().func_176734_d()),
                        Blocks.field_150348_b.func_176223_P(), 2);
                place(w, p, neighbour, face(), block());
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block()));
                // Using another arm item on the placed arm's own cell extends it, so this column
                // has a different length from the copied one.
                require(p.func_184614_ca().func_179546_a(p, w, neighbour, EnumHand.MAIN_HAND,
                        face(), 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                        "different-length neighbouring column");
                GearTileEntity other = (GearTileEntity) w.func_175625_s(neighbour);
                require(other.rebuild(), "neighbour forms before opting in");
                other.configure(settings);
                // Empties the hand and syncs the inventory so stage 1 can wait for an empty client
                // hand, then aims at the source for the pick.
                p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                p.field_71069_bz.func_75142_b();
                look(p, root(), sourceFace());
                return null;
            }).get();
            stage = 1; ticks = 0; return false;
        }

        if (stage == 1) {
            GearTileEntity source = mc.field_71441_e.func_175625_s(root())
                    instanceof GearTileEntity ? (GearTileEntity) mc.field_71441_e.func_175625_s(root()) : null;
            // Waits at least 15 ticks, and until the client sees the formed source arm with
            // creative mode, slot 0 and an empty hand, before calling the pick hook.
            if (ticks < 15 || source == null || source.mountDirection() != sourceFace()
                    || !source.isOperational()
                    || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            require(source.progress() == 1.0D, "pick source is extended at construction pose");
            RayTraceResult hit = new RayTraceResult(new Vec3d(root()).func_72441_c(0.5, 0.5, 0.5),
                    sourceFace(), root());
            // Calls the Forge hook that a middle click uses; it must report success and fill the
            // held slot.
            require(ForgeHooks.onPickBlock(hit, mc.field_71439_g, mc.field_71441_e),
                    "actual Forge middle-click hook");
            // A copy of the held stack is kept so that stage 2 compares against the stack as it
            // was picked.
            picked = mc.field_71439_g.func_184614_ca().func_77946_l();
            require(picked.func_77973_b() == Item.func_150898_a(block())
                    && picked.func_179543_a("ModularGearSettings") != null,
                    "picked configured arm stack");
            stage = 2; ticks = 0; return false;
        }

        if (stage == 2) {
            // The server must hold an equal stack before the player is aimed at the destination;
            // until then the stage repeats.
            boolean ready = (Boolean) mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = player(mc);
                if (!ItemStack.func_77989_b(p.func_184614_ca(), picked)) return false;
                look(p, destination, face());
                return true;
            }).get();
            if (!ready) return false;
            stage = 3; ticks = 0; return false;
        }

        if (stage == 3) {
            Vec3d eye = new Vec3d(destination).func_72441_c(0.5, 0.5, 0.5)
                    .func_178787_e(new Vec3d(face().func_176730_m()).func_186678_a(3.0));
            // Waits for the client to see the moved eye; a squared distance of 0.1 is about 0.32
            // blocks.
            if (mc.field_71439_g.func_174824_e(1.0F).func_72436_e(eye) > 0.1) return false;
            // The hit point is the centre of the support face that touches the destination, half a
            // block out from the support's centre.
            Vec3d hit = new Vec3d(support).func_72441_c(0.5, 0.5, 0.5)
                    .func_178787_e(new Vec3d(face().func_176730_m()).func_186678_a(0.5));
            // Goes through the client's own block right-click path with the picked stack in hand.
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, support,
                    face(), hit, EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "place actual picked stack on new support");
            stage = 4; ticks = 0; return false;
        }

        // Allows 25 ticks for the placement to reach the server and return to the client before
        // checking both sides.
        if (ticks < 25) return false;
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            GearTileEntity arm = (GearTileEntity) w.func_175625_s(destination);
            require(arm != null && arm.mountDirection() == face(),
                    "server copied arm mounts on destination face; actual="
                            + (arm == null ? "missing" : arm.mountDirection()));
            require(arm.isOperational() && arm.progress() == 1.0D,
                    "copied extended arm forms at rest: " + arm.error());
            require(arm.settings().func_74779_i("Channels").equals("8191"),
                    "copied channel settings retained");
            return null;
        }).get();
        GearTileEntity client = (GearTileEntity) mc.field_71441_e.func_175625_s(destination);
        require(client != null && client.mountDirection() == face() && client.isOperational()
                && client.progress() == 1.0D, "client observes correctly mounted copied arm at rest");
        return next();
    }

    /**
     * Builds three parallel two-section columns. A 3-wide layer of support blocks sits at local y
     * 1, and a tip block sits two cells in front of each column. A row sits at local y -2, and a
     * pillar of a second block type stands past the last column. neighboursJoin turns on joining
     * for the first two columns only, and the setup ends aiming at column 2.
     */
    private static void frameSetup(Minecraft mc, boolean neighboursJoin) throws Exception {
        setup(mc);
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP p = player(mc);
            // For sizeClass 1 this covers local x -1 to 3 and z -1 to 1, one cell beyond the outer
            // columns on each side.
            for (int x = -1; x <= 2 * block().sizeClass() + 1; x++)
                for (int z = -1; z <= 1; z++)
                    w.func_180501_a(root().func_177971_a(ArmOrientation.vector(face(),
                            new BlockPos(x, 1, z))), Blocks.field_150348_b.func_176223_P(), 2);
            for (int n = 0; n < 3; n++) {
                place(w, p, column(n), face(), block());
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block()));
                require(p.func_184614_ca().func_179546_a(p, w, column(n), EnumHand.MAIN_HAND,
                        face(), 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "second rotating section");
                GearTileEntity arm = (GearTileEntity) w.func_175625_s(column(n));
                require(arm.rebuild(), "two-section column forms");
                NBTTagCompound settings = arm.settings();
                settings.func_74768_a("Direction", 0);
                settings.func_74757_a("RotatePayload", false);
                settings.func_74757_a("JoinArms", neighboursJoin && n < 2);
                settings.func_74768_a("JoinRange", 4);
                arm.configure(settings);
                // Tip block two cells in front of the column; frame checks whether it is taken as
                // payload and later put back.
                w.func_180501_a(column(n).func_177967_a(face(), 2),
                        Blocks.field_150348_b.func_176223_P(), 2);
            }
            for (int x = 0; x <= 2 * block().sizeClass(); x++) {
                w.func_180501_a(root().func_177971_a(ArmOrientation.vector(face(),
                        new BlockPos(x, -2, 0))), Blocks.field_150348_b.func_176223_P(), 2);
            }
            // Pillar at local x 3*sizeClass, one column spacing past column 2, from depth 0 down
            // to -2.
            for (int depth = 0; depth <= 2; depth++) {
                w.func_180501_a(root().func_177971_a(ArmOrientation.vector(face(),
                        new BlockPos(2 * block().sizeClass() + block().sizeClass(), -depth, 0))),
                        Blocks.field_150347_e.func_176223_P(), 2);
            }
            p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            p.field_71069_bz.func_75142_b();
            look(p, column(2), face());
            return null;
        }).get();
    }

    /**
     * Right-clicks column 2 with an empty hand to start its motion and waits for it to retract
     * with the tip taken as payload. It then clicks again and waits for the tip to be restored.
     * With sizeClass 1 the other two columns stay unjoined and must not move; with sizeClass 2,
     * stage 0 joins all three.
     */
    private static boolean frame(Minecraft mc) throws Exception {
        BlockPos armPos = column(2);
        BlockPos source = armPos.func_177967_a(face(), 2);
        if (stage == 0) {
            frameSetup(mc, false);
            if (block().sizeClass() == 2) {
                mc.func_71401_C().func_175586_a(() -> {
                    for (int n = 0; n < 3; n++) {
                        GearTileEntity mount = (GearTileEntity) player(mc).field_70170_p.func_175625_s(column(n));
                        NBTTagCompound settings = mount.settings();
                        settings.func_74757_a("JoinArms", true);
                        mount.configure(settings);
                    }
                    return null;
                }).get();
            }
            stage = 1; ticks = 0; return false;
        }
        if (stage == 1) {
            // Waits until the client is synced and sees the tip block before the click is sent.
            if (ticks < 15 || mc.field_71442_b.func_178889_l() != GameType.CREATIVE
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71441_e.func_180495_p(source).func_177230_c() != Blocks.field_150348_b) return false;
            // Sent as a raw use packet, so the server processes an empty-hand right-click on
            // armPos.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    armPos, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 2; ticks = 0; return false;
        }
        // Server-side check for stages 2 and 3; it returns whether the awaited motion has
        // finished.
        boolean ready = (Boolean) mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            GearTileEntity arm = (GearTileEntity) w.func_175625_s(armPos);
            // The motion state checked below is held by the selected column's controller.
            arm = arm.loadedController();
            require(arm != null, "selected column retains a controller");
            if (stage == 2) {
                // After 12 ticks the motion request must no longer be pending; target() still
                // being true then fails with the controller's error.
                if (ticks > 12) require(!arm.target(), "right-click retains motion request: " + arm.error());
                if (arm.progress() != 0.0D || ArmTransactions.locked(w, arm.func_174877_v())) return false;
                // A sizeClass 2 arm must carry five payload cells and a sizeClass 1 arm one, and
                // the tip position must now be empty.
                require(arm.payload() != null && arm.payload().blocks.cells.size()
                        == (block().sizeClass() == 2 ? 5 : 1) && w.func_175623_d(source),
                        "Rotating Arm owns exactly the selected tip/platform");
                if (block().sizeClass() == 1) {
                    for (int n = 0; n < 2; n++) {
                        require(w.func_180495_p(column(n).func_177967_a(face(), 2))
                                .func_177230_c() == Blocks.field_150348_b
                                && ((GearTileEntity) w.func_175625_s(column(n))).progress() == 1.0D,
                                "unjoined neighbours remain stationary");
                    }
                }
                return true;
            }
            // Stage 3 waits for full extension and a released lock, after which the tip must be
            // back in place.
            if (arm.progress() != 1.0D || ArmTransactions.locked(w, arm.func_174877_v())) return false;
            require(w.func_180495_p(source).func_177230_c() == Blocks.field_150348_b,
                    "reverse restores tip once");
            return true;
        }).get();
        if (!ready) return false;
        if (stage == 2) {
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    armPos, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 3; ticks = 0; return false;
        }
        return next();
    }

    /**
     * Opens the configuration dialog on column 2 with the configurizer, turns on Join Arms with
     * its button, then sets the join range with its slider. The window must stay the same across
     * the controller rebuild, and removing the clicked block must end the server's container
     * access. Fixture 21 lets the other two columns join; fixture 20 does not.
     */
    private static boolean dialog(Minecraft mc) throws Exception {
        BlockPos access = column(2);
        if (stage == 0) {
            frameSetup(mc, fixture == 21);
            mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = player(mc);
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71069_bz.func_75142_b();
                return null;
            }).get();
            stage = 1; ticks = 0; return false;
        }
        if (stage == 1) {
            if (ticks < 15 || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != ModItems.CONFIGURIZER) return false;
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    access, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            stage = 2; ticks = 0; return false;
        }
        if (stage == 2) {
            if (!(mc.field_71462_r instanceof GuiModularGear)) return false;
            GuiModularGear gui = (GuiModularGear)mc.field_71462_r;
            window = gui.field_147002_h.field_75152_c;
            // The button list is private, so it is read by reflection under either field name.
            @SuppressWarnings("unchecked") List<GuiButton> buttons =
                    ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
            // Button id 9 is the Join Arms toggle; clicking 5 pixels inside its corner lands on
            // it.
            GuiButton join = buttons.stream().filter(b -> b.field_146127_k == 9).findFirst().get();
            require(join.field_146124_l, "Join Arms option enabled");
            gui.func_73864_a(join.field_146128_h + 5, join.field_146129_i + 5, 0);
            stage = 3; ticks = 0; return false;
        }
        // The later stages each wait 30 ticks, and the same dialog and window must then still be
        // open on the client.
        if (ticks < 30) return false;
        require(mc.field_71462_r instanceof GuiModularGear && mc.field_71439_g.field_71070_bA.field_75152_c
                == window, "joining must retain the open dialog and window");
        if (stage == 3) {
            mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP p = player(mc);
                require(p.field_71070_bA instanceof ContainerModularGear
                        && p.field_71070_bA.field_75152_c == window && p.field_71070_bA.func_75145_c(p),
                        "server retains authorized dialog after controller rebuild");
                GearTileEntity arm = (GearTileEntity) p.field_70170_p.func_175625_s(access);
                arm = arm.loadedController();
                // Three columns join when the neighbours opted in (fixture 21); otherwise the
                // group holds only the clicked column.
                require(arm != null && arm.joinEnabled() && arm.columns().size()
                        == (fixture == 21 ? 3 : 1), "join group formed");
                return null;
            }).get();
            GuiModularGear gui = (GuiModularGear) mc.field_71462_r;
            @SuppressWarnings("unchecked") List<GuiButton> buttons =
                    ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
            // Button id 10 is the range slider; pressing and releasing at its last pixel moves it
            // to its right end.
            GuiSlider range = (GuiSlider) buttons.stream().filter(b -> b.field_146127_k == 10)
                    .findFirst().get();
            gui.func_73864_a(range.field_146128_h + range.field_146120_f - 1, range.field_146129_i + 10, 0);
            range.func_146118_a(range.field_146128_h + range.field_146120_f - 1, range.field_146129_i + 10);
            stage = 4; ticks = 0; return false;
        }
        mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP p = player(mc);
            GearTileEntity arm = (GearTileEntity) p.field_70170_p.func_175625_s(access);
            arm = arm.loadedController();
            // The slider's right end must arrive as a range of 32 on the controller that exists
            // after the join.
            require(arm.joinRange() == 32, "range packet reaches current controller through original window");
            // Removing the clicked block must make the still-open container report that the player
            // can no longer use it.
            p.field_70170_p.func_175698_g(access);
            require(!p.field_71070_bA.func_75145_c(p), "actual access-block removal still invalidates dialog");
            return null;
        }).get();
        mc.func_147108_a(null);
        return next();
    }

    /**
     * Joins three columns after applying one of six differences to column 2, chosen by (fixture -
     * 22) % 6. The choices are a shorter column, a longer column, another Direction, payload
     * rotation, other Channels or a Trigger, so fixture 29 gives a longer column on a large arm.
     * After 30 ticks, column 0's controller must be operational with two columns and must not
     * include column 2.
     */
    private static boolean mismatch(Minecraft mc) throws Exception {
        if (stage == 0) {
            frameSetup(mc, false);
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP p = player(mc);
                for (int n = 0; n < 3; n++) {
                    GearTileEntity arm = (GearTileEntity) w.func_175625_s(column(n));
                    NBTTagCompound value = arm.settings();
                    value.func_74757_a("JoinArms", true);
                    value.func_74768_a("JoinRange", 4);
                    if (n == 2) switch ((fixture - 22) % 6) {
                        case 0:
                            // Removes the second section, leaving column 2 one section shorter.
                            w.func_175698_g(column(2).func_177972_a(face()));
                            break;
                        case 1:
                            // Frees the tip cell, then uses an arm on the second section to add a
                            // third section in front of it.
                            w.func_175698_g(column(2).func_177967_a(face(), 2));
                            p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block()));
                            require(p.func_184614_ca().func_179546_a(p, w,
                                    column(2).func_177972_a(face()), EnumHand.MAIN_HAND, face(),
                                    0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                                    "longer unmatched column");
                            break;
                        case 2:
                            value.func_74768_a("Direction", 1);
                            break;
                        case 3:
                            value.func_74757_a("RotatePayload", true);
                            break;
                        case 4:
                            value.func_74778_a("Channels", "8192");
                            break;
                        case 5:
                            value.func_74768_a("Trigger", 1);
                            break;
                        default:
                            break;
                    }
                    arm.configure(value);
                }
                return null;
            }).get();
            stage = 1; ticks = 0; return false;
        }
        if (ticks < 30) return false;
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            GearTileEntity arm = (GearTileEntity) w.func_175625_s(column(0));
            arm = arm.loadedController();
            require(arm != null && arm.isOperational() && arm.columns().size() == 2,
                    "join the two matching columns while ignoring mismatched edge arm; error="
                            + ((GearTileEntity) w.func_175625_s(column(0))).error());
            require(!arm.members().contains(column(2)), "mismatched arm retains independent ownership");
            return null;
        }).get();
        return next();
    }

    /**
     * Harvests column 0's mount through the normal path. The section left in front of it must stay
     * a solid, ray-traceable, non-replaceable block on the server. On the client the controller is
     * made non-operational for a moment to check that the remaining section's selection outline is
     * not cancelled.
     */
    private static boolean orphan(Minecraft mc) throws Exception {
        if (stage == 0) {
            frameSetup(mc, true);
            mc.func_71401_C().func_175586_a(() -> {
                mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP p = player(mc);
                require(p.field_71134_c.func_180237_b(column(0)), "normal harvest dismantles the first mount");
                return null;
            }).get();
            stage = 1; ticks = 0; return false;
        }
        if (ticks < 30) return false;
        mc.func_71401_C().func_175586_a(() -> {
            WorldServer w = mc.func_71401_C().func_71218_a(0);
            BlockPos remains = column(0).func_177972_a(face());
            require(w.func_180495_p(remains).func_177230_c() == block(),
                    "remaining arm still present");
            IBlockState state = w.func_180495_p(remains);
            Vec3d center = new Vec3d(remains).func_72441_c(0.5, 0.5, 0.5);
            Vec3d normal = new Vec3d(face().func_176730_m());
            // The ray runs along face from two blocks in front of the centre to two blocks behind
            // it, and must hit the block.
            require(state.func_177230_c().func_180636_a(state, w, remains,
                    center.func_178787_e(normal.func_186678_a(2.0)),
                    center.func_178788_d(normal.func_186678_a(2.0))) != null,
                    "remaining arm has a native ray target");
            // The box is shrunk by 0.05 so that only collision inside the cell counts, not boxes
            // touching its edges.
            require(!w.func_184144_a(null, new AxisAlignedBB(remains)
                    .func_186664_h(0.05D)).isEmpty(), "remaining arm has physical collision");
            require(!state.func_177230_c().func_176200_f(w, remains),
                    "remaining logical arm cell cannot be replaced");
            return null;
        }).get();
        GearTileEntity member = (GearTileEntity) mc.field_71441_e.func_175625_s(
                column(0).func_177972_a(face()));
        // Waits until the client has the section and a loaded controller for it.
        if (member == null || member.loadedController() == null) return false;
        GearTileEntity controller = member.loadedController();
        // Temporarily mark the client controller inert, then restore its saved state.
        NBTTagCompound saved = controller.func_189515_b(new NBTTagCompound());
        // Loading a copy with GearOperational false makes the client controller inert; the finally
        // block reloads the saved NBT, so the change ends with this check even on failure.
        NBTTagCompound inert = saved.func_74737_b();
        inert.func_74757_a("GearOperational", false);
        controller.func_145839_a(inert);
        try {
            RayTraceResult hit = new RayTraceResult(new Vec3d(member.func_174877_v())
                    .func_72441_c(0.5, 0.5, 0.5), face(), member.func_174877_v());
            // A highlight event aimed at the section's face is passed straight to
            // OffsetTrapdoorSelection, which must leave it uncancelled.
            DrawBlockHighlightEvent event =
                    new DrawBlockHighlightEvent(mc.field_71438_f,
                            mc.field_71439_g, hit, 0, 1.0F);
            new OffsetTrapdoorSelection().highlight(event);
            require(!event.isCanceled(), "inert remaining arm retains vanilla source-cell selection outline");
        } finally {
            controller.func_145839_a(saved);
        }
        return next();
    }

    /**
     * Static-only holder that cannot be instantiated.
     */
    private ArmPlacementLiveChecks() { }
}
