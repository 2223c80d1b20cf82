/*
 * Drives a client-side run through a range of arm-joined landing fixtures, one tick call at a
 * time, and returns true only once every fixture has passed. Each fixture builds two joined
 * swing-arm columns with a group of landing feet. It activates them by sending real client clicks,
 * then checks ownership, capability data, an NBT reload, client rendering, and partial and then
 * complete mining of the feet. The static fields hold the fixture, stage and tick progress between
 * calls. Client-thread steps run first in tick, then the server part runs as a task on the
 * integrated server, and tick blocks until it finishes.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmJoinedLandingLiveChecks {
    /**
     * Fixed world origin of every fixture; it is also the position of the root column's
     * controller, because at(0, 0) equals ROOT.
     */
    private static final BlockPos ROOT = new BlockPos(1280, 155, 160);
    /**
     * Only the exact value "true" turns on wheels-only mode, which always uses large landing
     * wheels.
     */
    private static final boolean WHEELS = "true".equals(System.getenv("VANDOR_ARMS_210_JOINED_WHEELS_ONLY"));
    private static final int START = Integer.parseInt(System.getenv().getOrDefault(
        "VANDOR_ARMS_210_JOINED_START", "0"));
    /**
     * The end of the fixture range is exclusive; by default it is 12 in wheels mode and 60
     * otherwise, and tick prints the overall PASS once fixture equals it.
     */
    private static final int END = Integer.parseInt(System.getenv().getOrDefault(
        "VANDOR_ARMS_210_JOINED_END", WHEELS ? "12" : "60"));
    /**
     * The stage counter runs from 0 to 10 within a fixture; ticks counts every tick call, and
     * started records the tick at which the current stage began, for the timeouts.
     */
    private static int fixture = START;
    private static int stage;
    private static int ticks;
    private static int started;
    private static boolean clicked;
    private static boolean bound;
    /**
     * Positions of the feet recorded at stage 4, so that later stages can check that mined feet
     * are gone on both sides.
     */
    private static List<BlockPos> formerFeet;

    private ArmJoinedLandingLiveChecks() {}
    /**
     * Fixtures 30 and above reuse profiles 0 to 29; in normal mode only fixtures below 30 rotate
     * the payload, so each profile runs once rotating and once level.
     */
    private static int profile() { return fixture % 30; }
    private static boolean rotates() { return fixture < (WHEELS ? 6 : 30); }
    private static boolean large() { return WHEELS || profile() >= 18; }
    /**
     * Cycles through all six EnumFacing values in their declared order, so any six consecutive
     * fixtures cover every mount.
     */
    private static EnumFacing mount() { return EnumFacing.values()[fixture % 6]; }
    private static int sign() { return mount() == EnumFacing.WEST ? -1 : 1; }
    /**
     * Chooses the foot from the profile. For example, fixture 37 gives profile 7, which is regular
     * size (below 18), and 7 / 6 == 1 selects a ski. Large profiles 18 to 23 use plates and 24 to
     * 29 use skis.
     */
    private static GearBlock foot() {
        return WHEELS ? GearRegistry.LARGE_LANDING_WHEEL : large()
            ? (profile() < 24 ? GearRegistry.LANDING_PLATE : GearRegistry.LANDING_SKI)
            : profile() / 6 == 0 ? GearRegistry.LANDING_PLATE
            : profile() / 6 == 1 ? GearRegistry.LANDING_SKI : GearRegistry.LANDING_WHEEL;
    }
    /**
     * Odd fixtures shift the camera by a quarter block, so click positions are tested at two
     * offsets.
     */
    private static double cameraX() { return ROOT.func_177958_n() + 4 + (fixture & 1) * 0.25D; }
    /**
     * Mirrors x for a WEST mount, then maps the local offset through the mount orientation and
     * adds it to ROOT.
     */
    private static BlockPos at(int x, int y) {
        return ROOT.func_177971_a(ArmOrientation.vector(mount(), new BlockPos(x * sign(), y, 0)));
    }
    private static void need(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException("arm-joined-landing fixture=" + fixture
            + " stage=" + stage + " tick=" + ticks + " mount=" + mount() + ": " + reason);
    }
    /**
     * Places the foot with the ordinary ItemBlock path, then stamps the given face as the mount
     * direction. This assumes the placed block created a GearTileEntity.
     */
    private static void put(WorldServer world, EntityPlayerMP actor, BlockPos pos, EnumFacing face) {
        ItemBlock item = (ItemBlock) Item.func_150898_a(foot());
        need(item.placeBlockAt(new ItemStack(item), actor, world, pos, face, 0.5F, 0.5F, 0.5F,
            foot().func_176223_P()), "ordinary native foot placement");
        ((GearTileEntity) world.func_175625_s(pos)).setMountDirection(face);
    }
    /**
     * Client-world check: the root is deployed (progress 1) with two columns, it is a landing
     * group exactly when feet > 0, and it has the expected foot count. Every member must point at
     * this root and share its mount, and exactly one member may be visibly rendered. Any false
     * result makes the caller wait rather than fail.
     */
    private static boolean clients(Minecraft mc, int feet) {
        TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
        if (!(raw instanceof GearTileEntity)) return false;
        GearTileEntity root = (GearTileEntity) raw;
        if (root.mountDirection() != mount() || root.progress() != 1 || root.columns().size() != 2
                || root.isLandingAssembly() != (feet > 0)) return false;
        if (feet > 0 && root.assembly().feet().size() != feet) return false;
        int renderers = 0;
        for (BlockPos pos : root.members()) {
            TileEntity member = mc.field_71441_e.func_175625_s(pos);
            if (!(member instanceof GearTileEntity)
                || ((GearTileEntity) member).loadedController() != root
                || ((GearTileEntity) member).mountDirection() != mount()) return false;
            if (GearRenderer.visible((GearTileEntity) member)) renderers++;
        }
        // Feet mined off the group must be gone on the client as well.
        if (formerFeet != null) for (BlockPos pos : formerFeet)
            if (!root.members().contains(pos) && !mc.field_71441_e.func_175623_d(pos)) return false;
        return renderers == 1;
    }
    public static boolean tick(Minecraft mc) throws Exception {
        // END is reached only after the last fixture has fully passed, so this prints the summary
        // once and reports completion.
        if (fixture == END) {
            System.out.println("[northwind][reprolab] arm-joined-landing PASS cases="
                + (END - START) + " six mounts both modes regular/Large native-foot "
                + "two-column ownership async journals active/native endpoint reload "
                + "client owner one-renderer partial/complete mining");
            System.out.println("[northwind][reprolab] utility26-focused PASS arms-210-joined-landing");
            return true;
        }
        ticks++;
        // Closes any open screen, so a GUI cannot swallow the click or stall the player.
        mc.func_147108_a(null);
        // Stages 1 and 3 wait for the client to send the activating click.
        if (stage == 1 || stage == 3) {
            // The click may only go out once the client has caught up with the server setup from
            // stage 0: creative mode, slot 0, an empty hand, and the teleport. This allows 300
            // ticks.
            need(ticks - started < 300, "client creative/slot/held/position synchronization"
                + " mode=" + mc.field_71442_b.func_178889_l()
                + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca()
                + " server=" + ArmInteractionSync.status());
            // The squared distance must be below 0.0001, which means the client has applied the
            // exact teleport to cameraX and ROOT plus 3 up and 4 toward negative z.
            if (!clicked && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                    && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_190926_b()
                    && mc.field_71439_g.func_70092_e(cameraX(), ROOT.func_177956_o() + 3, ROOT.func_177952_p() - 4) < 0.0001D
                    && ArmInteractionSync.acknowledged(mc)) {
                mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    ROOT, mount(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
                clicked = true;
            }
            // Until the click is sent, the server task is not scheduled, so the server only sees
            // stages 1 and 3 after a click.
            if (!clicked) return false;
        }
        // Client checks advance 5, 7 and 9 to 6, 8 and 10 before the server task runs in the same
        // call. Expected feet: 12 or 4 after reload, 8 or 3 after partial mining, and none after
        // complete mining.
        if (stage == 5 || stage == 7 || stage == 9) {
            need(ticks - started < 300, "client native members retain mounting controller and one renderer");
            if (!clients(mc, stage == 5 ? (WHEELS ? 12 : 4)
                    : stage == 7 ? (WHEELS ? 8 : 3) : 0)) return false;
            stage++;
            started = ticks;
        }
        // Runs the server half on the integrated server thread and blocks until its boolean result
        // is ready.
        return mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                .func_181057_v().get(0);
            if (stage == 0) {
                bound = false;
                ArmEndpointLandingCaps.enable();
                // Clears a 19-block cube around ROOT, removing tile entities before setting air,
                // so nothing from an earlier fixture stays behind.
                for (BlockPos pos : BlockPos.func_177980_a(ROOT.func_177982_a(-9, -9, -9), ROOT.func_177982_a(9, 9, 9))) {
                    world.func_175713_t(pos);
                    world.func_175698_g(pos);
                }
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                actor.field_71071_by.field_70461_c = 0;
                GearBlock arm = large() ? GearRegistry.LARGE_GEAR_SWING_ARM
                    : GearRegistry.GEAR_SWING_ARM;
                // Builds two columns at local x 0 and 2. Each column gets a stone support at y 1
                // and two arm placements clicked at y 1 and then y 0. Then it is configured as a
                // joined arm with range 3, with payload rotation depending on the fixture.
                for (int x : new int[] {0, 2}) {
                    world.func_180501_a(at(x, 1), Blocks.field_150348_b.func_176223_P(), 2);
                    actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(arm, 2));
                    for (int n = 1; n >= 0; n--) need(actor.func_184614_ca()
                        .func_179546_a(actor, world, at(x, n), EnumHand.MAIN_HAND, mount(),
                            0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                        "ordinary supported joined column placement");
                    GearTileEntity column = (GearTileEntity) world.func_175625_s(at(x, 0));
                    column.operator(actor);
                    need(column.rebuild(), "column forms");
                    NBTTagCompound settings = column.settings();
                    settings.func_74757_a("JoinArms", true);
                    settings.func_74768_a("JoinRange", 3);
                    settings.func_74757_a("RotatePayload", rotates());
                    column.configure(settings);
                }
                GearTileEntity root = (GearTileEntity) world.func_175625_s(ROOT);
                need(root.rebuild() && root.columns().size() == 2, "bare joined columns form");
                // Level fixtures get their feet before activation, so the group is checked as a
                // deployed landing group from the start. Rotating fixtures place theirs at the
                // active endpoint in stage 2.
                if (!rotates()) {
                    placeGroup(world, actor, root, null);
                    need(root.rebuild() && root.assembly().feet().size() == (WHEELS ? 12 : 4),
                        "native deployed level landing group forms");
                }
                // A hook that is called when a controller binds while active; it only reacts to
                // the controller at ROOT. Setting bound lets stage 4 prove that a rotating group
                // went through a real active binding.
                ArmActiveLanding.testBound = active -> {
                    if (active.func_174877_v().equals(ROOT)) {
                        need(active.progress() == 0 && active.isLandingAssembly()
                                && active.columns().size() == 2
                                && active.assembly().feet().size() == (WHEELS ? 12 : 4),
                            "joined group binds while active");
                        for (GearTopology.Cell cell : active.assembly().feet()) {
                            need(world.func_175625_s(active.localCell(cell)) instanceof GearTileEntity
                                && ((GearTileEntity) world.func_175625_s(active.localCell(cell))).loadedController() == active,
                                "every native foot belongs to active joined controller");
                        }
                        bound = true;
                    }
                };
                // Empties the hand and pushes inventory and position to the client, which the
                // stage 1 click conditions then wait for.
                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                actor.field_71069_bz.func_75142_b();
                actor.field_71135_a.func_147364_a(cameraX(), ROOT.func_177956_o() + 3,
                    ROOT.func_177952_p() - 4, 0, 0);
                stage = 1;
                started = ticks;
                clicked = false;
                return false;
            }
            GearTileEntity root = (GearTileEntity) world.func_175625_s(ROOT);
            // Runs only after the client click, and hands off to the stroke-waiting stage in the
            // same tick.
            if (stage == 1 || stage == 3) {
                stage++;
                started = ticks;
                return false;
            }
            // Each stroke stage has 450 ticks. While a transaction lock is held or the controller
            // is blocked, it keeps waiting.
            need(ticks - started < 450, "joined stroke/journal completes phase="
                + root.progress() + " target=" + root.target() + " error="
                + root.error() + " " + ArmTransactions.diagnostic(world, ROOT));
            if (ArmTransactions.locked(world, ROOT) || ArmTransactions.blocked(root)) return false;
            if (stage == 2) {
                // Waits for progress to reach 0. If the target is set and progress still has not
                // moved after 20 ticks, the activation counts as refused.
                if (root.progress() != 0) {
                    if (root.target() && ticks - started > 20) need(false,
                        "activation refused phase=" + root.progress() + " landing="
                            + root.isLandingAssembly() + " columns=" + root.columns()
                            + " error=" + root.error() + " state=" + root.func_189515_b(new NBTTagCompound()));
                    return false;
                }
                if (rotates()) {
                    // For rotating fixtures, the feet are placed through the payload's first
                    // endpoint, so their positions and facings follow the active plane.
                    ArmPayload.Endpoint endpoint = ArmPayload.endpoint(root, 0);
                    need(endpoint != null, "joined active rigid endpoint is grid aligned");
                    placeGroup(world, actor, root, endpoint);
                } else {
                    need(root.isLandingAssembly() && root.assembly().feet().size()
                        == (WHEELS ? 12 : 4), "level native group survives active stroke");
                }
                stage = 3;
                started = ticks;
                clicked = false;
                return false;
            }
            // After the second click, waits until the group is deployed as a landing assembly
            // again.
            if (stage == 4) {
                if (root.progress() == 1 && root.isLandingAssembly()) {
                    need(!rotates() || bound, "new group traverses real active binding");
                    formerFeet = new ArrayList<>();
                    for (GearTopology.Cell cell : root.assembly().feet()) {
                        BlockPos pos = root.localCell(cell);
                        formerFeet.add(pos);
                        GearTileEntity member = (GearTileEntity) world.func_175625_s(pos);
                        // Each foot must belong to the root, and its saved capability under
                        // ArmEndpointLandingCaps.KEY must hold Representation 22.
                        need(member.loadedController() == root && member.func_189515_b(new NBTTagCompound())
                            .func_74775_l("ForgeCaps").func_74775_l(ArmEndpointLandingCaps.KEY
                                .toString()).func_74762_e("Representation") == 22,
                            "one native landing owner retains physical capabilities");
                    }
                    // Round-trip the controller through NBT to simulate a reload.
                    NBTTagCompound saved = root.func_189515_b(new NBTTagCompound());
                    // After reading the saved NBT back, the operator is restored, and onLoad and
                    // sync then run, so stage 5 checks the client against the reloaded state.
                    root.func_145839_a(saved);
                    root.operator(actor);
                    root.onLoad();
                    root.sync();
                    stage = 5;
                    started = ticks;
                }
                return false;
            }
            if (stage == 6) {
                // Mines one foot as the player and expects the count to drop from 12 to 8 with
                // wheels (three wheels at x 0, 2 and 4), or from 4 to 3 with the x 0 to 3 feet,
                // while both columns stay joined.
                need(actor.field_71134_c.func_180237_b(at(WHEELS ? 4 : 3, -2))
                        && root.rebuild() && root.assembly().feet().size() == (WHEELS ? 8 : 3),
                    "partial foot mining preserves both joined columns");
                stage = 7;
                started = ticks;
                return false;
            }
            if (stage == 8) {
                // Mines the remaining feet. Afterwards every recorded foot position must be air
                // and the root must be bare columns, not a landing assembly.
                for (int x : (WHEELS ? new int[] {0, 2} : new int[] {0, 1, 2}))
                    need(actor.field_71134_c.func_180237_b(at(x, -2)),
                        "complete foot mining succeeds");
                need(root.rebuild() && !root.isLandingAssembly()
                    && root.columns().size() == 2, "bare joined columns reform with no retained native foot");
                for (BlockPos pos : formerFeet) need(world.func_175623_d(pos),
                    "all native helpers retired after complete group mining");
                stage = 9;
                started = ticks;
                return false;
            }
            // Only stage 10 can reach this point, after the client confirmed zero feet at stage 9;
            // the controller must then hold no payload, live or retained.
            need(stage == 10 && root.payload() == null && !root.hasRetainedPayload(),
                "complete mining leaves no duplicate owner");
            System.out.println("[northwind][reprolab] arm-joined-landing case PASS fixture="
                + fixture + " mount=" + mount() + " Large=" + large()
                + " rotates=" + rotates() + " wheels=" + WHEELS);
            // Clears the bind hook before the next fixture, and resets stage to 0 so the next call
            // rebuilds the world.
            ArmActiveLanding.testBound = null;
            fixture++;
            stage = 0;
            started = ticks;
            clicked = false;
            return false;
        }).get();
    }
    /**
     * Places the foot group, either at home positions two blocks below the columns or, if an
     * endpoint is given, at the positions and facings the endpoint maps them to. Regular feet are
     * four single blocks. Wheels are three, at local x 0, 2 and 4.
     */
    private static void placeGroup(WorldServer world, EntityPlayerMP actor,
            GearTileEntity root, ArmPayload.Endpoint endpoint) {
        if (!WHEELS) {
            for (int x = 0; x < 4; x++) put(world, actor,
                endpoint == null ? at(x, -2) : endpoint.placed(at(x, -2)),
                endpoint == null ? mount() : endpoint.mappedFacing(mount()));
            return;
        }
        for (int x : new int[] {0, 2, 4}) {
            BlockPos home = at(x, -2);
            // The wheel state takes its FACING from the current block at ROOT.
            IBlockState state = foot().func_176223_P().func_177226_a(GearBlock.FACING,
                world.func_180495_p(ROOT).func_177229_b(GearBlock.FACING));
            EnumFacing frame = mount();
            if (endpoint != null) {
                // For an active endpoint, builds a tile record with the id, mount direction and
                // component frame, so that endpoint.placedState can map the whole wheel cell into
                // the active plane. A null result fails the fixture.
                NBTTagCompound data = new NBTTagCompound();
                data.func_74778_a("id", TileEntity.func_190559_a(GearTileEntity.class).toString());
                data.func_74778_a("ArmMountDirection", mount().name());
                ArmFootComponentFrame.write(data, mount());
                state = endpoint.placedState(new VehicleStructure.Cell(home, state, data));
                need(state != null, "complete joined wheel frame maps to active plane");
                frame = endpoint.mappedFacing(mount());
            }
            ItemBlock item = (ItemBlock) Item.func_150898_a(foot());
            // The placement runs inside a Placement scope opened with the frame and the state's
            // facing, and the try block closes it as soon as this wheel is placed.
            try (ArmFootComponentFrame.Placement placement = ArmFootComponentFrame.placing(
                    frame, state.func_177229_b(GearBlock.FACING))) {
                need(item.placeBlockAt(new ItemStack(item), actor, world,
                    endpoint == null ? home : endpoint.placed(home), frame,
                    0.5F, 0.5F, 0.5F, state), "ordinary complete native wheel placement in joined plane");
            }
        }
    }
}
