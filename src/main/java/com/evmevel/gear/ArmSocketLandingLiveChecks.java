/*
 * Runs a client-side, tick-driven check of how landing feet attach to the socket of a swing arm.
 * It loops through a list of fixtures. Each fixture picks a mount face, an arm size, a foot type
 * and whether the payload rotates. It then walks a numbered stage machine. Odd click stages send a
 * real use click from the client. Stages 7, 9, 11 and 13 wait for ownership to show on the client.
 * All other work runs on the integrated server thread through a scheduled task that the client
 * waits on, so the static fields are shared by both threads but only touched by one at a time.
 * Timeouts and failed expectations throw from need with the fixture, stage and tick.
 */
package com.evmevel.gear;

import com.evmevel.gear.client.GearRenderer;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-only state machine driven by repeated calls to tick. A full run has 60 fixtures: two
 * rotate modes times 30 profiles, and each profile is one of five arm/foot pairings on each of the
 * six mounts. With the large-wheel environment flag set, it has 12 fixtures: two modes times six
 * mounts.
 */
@SideOnly(Side.CLIENT)
public final class ArmSocketLandingLiveChecks
{
    /**
     * Fixed arm cell. Stage 0 clears a 19-block cube around it before each fixture.
     */
    private static final BlockPos ROOT = new BlockPos(1240, 155, 120);
    /**
     * fixture is the case index, stage the step within it, ticks a running count of tick calls,
     * and started the tick at which the current stage began; timeouts measure ticks minus started.
     */
    private static int fixture, stage, ticks, started;
    /**
     * clicked makes each client click stage send only one click. activeBound is set by the landing
     * hook installed in stage 0. fractional records that the active endpoint was not a whole
     * block, which sends the case down the refusal path.
     */
    private static boolean clicked, activeBound, fractional;
    /**
     * largeCells holds the four cells of the wheel at the endpoint once verifyLarge runs.
     * looseCells holds the posed wheel cells recorded at survival placement, which must be gone
     * after the handoff.
     */
    private static List<BlockPos> largeCells, looseCells;
    /**
     * Feet position the player was last teleported to. Click stages wait until the client position
     * is within 0.01 blocks of it.
     */
    private static Vec3d expectedPosition;
    /**
     * placed is the cell where the survival foot should appear at the active endpoint. support is
     * the stone block the survival player stands on.
     */
    private static BlockPos placed, support;
    /**
     * Face the socket points to in the active pose, rounded to the nearest axis direction.
     */
    private static EnumFacing posedMount;

    private static boolean largeWheel()
    {
        // Switches the whole run to large-wheel-only mode. Anything but the exact string true
        // leaves it off.
        return "true".equals(System.getenv("VANDOR_ARMS_210_LARGE_ONLY"));
    }

    private static int profile()
    {
        // Profile 0 to 29 inside one rotate mode; fixtures 3 and 33 share a profile.
        return fixture % 30;
    }

    private static boolean rotates()
    {
        // The first half of the fixtures rotate the payload. In full mode fixtures 0 to 29 rotate
        // and 30 to 59 do not; in large-wheel mode 0 to 5 rotate and 6 to 11 do not.
        return fixture < (largeWheel() ? 6 : 30);
    }

    private static boolean large()
    {
        // Profiles 18 to 29 use the large arm; large-wheel mode uses it for every fixture.
        return largeWheel() || profile() >= 18;
    }

    private static EnumFacing mount()
    {
        // Cycles through the six faces in their enum order, so consecutive fixtures change mount
        // and each block of six covers all mounts.
        return EnumFacing.values()[fixture % 6];
    }

    private static GearBlock foot()
    {
        // Regular arms use Plate for profiles 0-5, Ski for 6-11 and Wheel for 12-17. Large arms
        // use Plate for 18-23 and Ski for 24-29. For example, fixture 44 has profile 14, so it
        // uses a regular Wheel on the third enum face without rotation.
        return largeWheel() ? GearRegistry.LARGE_LANDING_WHEEL
                : !large() ? profile() / 6 == 0 ? GearRegistry.LANDING_PLATE
                        : profile() / 6 == 1 ? GearRegistry.LANDING_SKI : GearRegistry.LANDING_WHEEL
                : profile() < 24 ? GearRegistry.LANDING_PLATE : GearRegistry.LANDING_SKI;
    }

    private static GearBlock armBlock()
    {
        return large() ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.GEAR_SWING_ARM;
    }

    private static void need(boolean condition, String message)
    {
        // Every failed expectation and timeout goes through here, so the exception text always
        // carries fixture, stage, tick count and mount.
        if (!condition)
            throw new IllegalStateException("arm-socket fixture=" + fixture + " stage=" + stage
                    + " tick=" + ticks + " mount=" + mount() + ": " + message);
    }

    private static BlockPos home()
    {
        // Two cells out along the mount: the arm sits at ROOT and its section at ROOT plus one, so
        // this is the endpoint cell where the deployed foot is expected.
        return ROOT.func_177967_a(mount(), 2);
    }

    private static BlockPos extra()
    {
        // Neighbour of home, found by mapping a local +X step through ArmOrientation for this
        // mount. Stage 8 grows the landing group into this cell.
        return home().func_177971_a(ArmOrientation.vector(mount(), new BlockPos(1, 0, 0)));
    }

    // Checks that the client sees the arm, its section and its feet bound to one owner with a single renderer.
    private static boolean clientOwners(Minecraft mc)
    {
        // Any failed check returns false instead of throwing, so the caller keeps polling until
        // its 300-tick limit.
        TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
        if (!(raw instanceof GearTileEntity))
            return false;
        GearTileEntity root = (GearTileEntity) raw;
        // The arm must be fully deployed (progress 1.0) and must be the block that renders.
        if (root.mountDirection() != mount() || root.progress() != 1.0D
                || !GearRenderer.visible(root))
            return false;
        // The section cell one step out must be bound to the root arm and must not render on its
        // own.
        TileEntity section = mc.field_71441_e.func_175625_s(ROOT.func_177972_a(mount()));
        if (!(section instanceof GearTileEntity)
                || ((GearTileEntity) section).mountDirection() != mount()
                || ((GearTileEntity) section).loadedController() != root
                || GearRenderer.visible((GearTileEntity) section))
            return false;
        // Stage 13 comes after the last foot has been mined. The arm must no longer be a landing
        // assembly, and every former foot cell must be air on the client.
        if (stage == 13)
        {
            if (root.isLandingAssembly() || !mc.field_71441_e.func_175623_d(home())
                    || !mc.field_71441_e.func_175623_d(extra()))
                return false;
            if (largeWheel())
                for (BlockPos cell : largeCells)
                    if (!mc.field_71441_e.func_175623_d(cell))
                        return false;
        }
        else
        {
            // Expected foot count: four for the large wheel, two in stage 9 after the extra foot
            // is added, and one otherwise.
            if (!root.isLandingAssembly()
                    || root.assembly().feet().size() != (largeWheel() ? 4
                            : stage == 9 ? 2 : 1))
                return false;
            // In large-wheel mode the four component cells are checked; otherwise only home, plus
            // extra in stage 9.
            List<BlockPos> footCells = largeWheel() ? largeCells
                    : Arrays.asList(stage == 9 ? new BlockPos[] { home(), extra() }
                            : new BlockPos[] { home() });
            for (BlockPos cell : footCells)
            {
                TileEntity tile = mc.field_71441_e.func_175625_s(cell);
                if (!(tile instanceof GearTileEntity)
                        || ((GearTileEntity) tile).mountDirection() != mount()
                        || ((GearTileEntity) tile).loadedController() != root
                        || GearRenderer.visible((GearTileEntity) tile))
                    return false;
            }
            // Stage 11 follows partial mining, so the removed neighbour must already read as air.
            if (stage == 11 && !mc.field_71441_e.func_175623_d(extra()))
                return false;
        }
        // Across every member of the assembly, exactly one tile may render.
        int renderers = 0;
        for (BlockPos member : root.members())
        {
            TileEntity tile = mc.field_71441_e.func_175625_s(member);
            if (tile instanceof GearTileEntity && GearRenderer.visible((GearTileEntity) tile))
                renderers++;
        }
        return renderers == 1;
    }

    // Teleports the player so the eye sits at the given point looking at the target.
    private static void camera(EntityPlayerMP player, Vec3d eye, Vec3d target)
    {
        // Yaw follows the game's convention, where zero faces +Z. For eye (0,0,0) and target
        // (1,0,0), atan2(-1, 0) gives a yaw of -90 and the pitch is 0. Pitch is negated because
        // positive pitch looks down.
        Vec3d v = target.func_178788_d(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-v.field_72450_a, v.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(v.field_72448_b,
                Math.sqrt(v.field_72450_a * v.field_72450_a + v.field_72449_c * v.field_72449_c)));
        // Subtracts eye height so the stored value is the feet position the server teleports to,
        // which the client checks later.
        expectedPosition = eye.func_72441_c(0.0D, -player.func_70047_e(), 0.0D);
        player.field_71135_a.func_147364_a(expectedPosition.field_72450_a, expectedPosition.field_72448_b,
                expectedPosition.field_72449_c, yaw, pitch);
    }

    /**
     * Called once per client tick. Returns true only after every fixture has passed; all other
     * paths return false or throw.
     */
    public static boolean tick(final Minecraft mc) throws Exception
    {
        // Past the last fixture, prints the summary lines and ends the run.
        if (fixture >= (largeWheel() ? 12 : 60))
        {
            System.out.println("[harrowgate][reprolab] arm-socket-landing PASS cases="
                    + (largeWheel() ? 12 : 60) + " LargeWheel=" + largeWheel()
                    + " both modes six mounts regular Plate/Ski/Wheel Large Plate/Ski;"
                    + " aligned rigid socket actual survival placement/journal binding;"
                    + " fractional level socket safe refusal then deployed attach/stroke;"
                    + " client ownership reload partial/complete mining");
            System.out.println("[harrowgate][reprolab] utility26-focused PASS arms-210-socket");
            return true;
        }
        ticks++;
        // Closes any open screen before acting this tick.
        mc.func_147108_a(null);
        // Client-side click stages: wait until the client state is synced, then click once.
        if (stage == 1 || stage == 3 || stage == 5 || stage == 15 || stage == 17)
        {
            // Stage 3 is the survival foot click; the other click stages are empty-hand creative
            // toggles of the arm.
            GameType mode = stage == 3 ? GameType.SURVIVAL : GameType.CREATIVE;
            need(ticks - started < 300,
                    "client fixture sync mode=" + mc.field_71442_b.func_178889_l()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca()
                    + " position=" + mc.field_71439_g.func_174791_d()
                    + " server=" + ArmInteractionSync.status());
            // Survival needs both feet still in hand, so the count of 2 confirms the item change
            // reached the client. Creative stages need an empty hand.
            boolean held = stage == 3
                    ? mc.field_71439_g.func_184614_ca().func_77973_b() == Item.func_150898_a(foot())
                            && mc.field_71439_g.func_184614_ca().func_190916_E() == 2
                    : mc.field_71439_g.func_184614_ca().func_190926_b();
            // The click waits until the client's game mode, hotbar slot, held item and position
            // match what the server set, the arm tile exists and the interaction sync is
            // acknowledged.
            if (!clicked && mc.field_71442_b.func_178889_l() == mode
                    && mc.field_71439_g.field_71071_by.field_70461_c == 0 && held
                    && expectedPosition != null
                    && mc.field_71439_g.func_174791_d().func_72436_e(expectedPosition) < 1.0E-4D
                    && mc.field_71441_e.func_175625_s(ROOT) instanceof GearTileEntity
                    && ArmInteractionSync.acknowledged(mc))
            {
                // The survival foot click goes through the mod's own message. The toggles use the
                // vanilla use-item-on-block packet on the mount face at the block centre.
                if (stage == 3)
                    PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(ROOT));
                else
                    mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                            ROOT, mount(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
                clicked = true;
            }
            // Until the click is sent, the server part is skipped. Once sent, the same tick falls
            // through so the server stage advances.
            if (!clicked)
                return false;
        }
        // Client-side verification stages advance only once ownership is visible on the client.
        if (stage == 7 || stage == 9 || stage == 11 || stage == 13)
        {
            // These stages move on to the next server stage within the same tick once the client
            // shows the expected ownership.
            need(ticks - started < 300,
                    "client mount/owner/one-renderer sync after native publication or mining");
            if (!clientOwners(mc))
                return false;
            stage++;
            started = ticks;
        }
        // Runs the rest on the integrated server's thread and blocks on the result, so server
        // state is read and changed between client ticks.
        return mc.func_71401_C().<Boolean>func_175586_a(() ->
        {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            // Uses the first connected player as the one acting in the check.
            EntityPlayerMP player = mc.func_71401_C().func_184103_al()
                    .func_181057_v().get(0);
            if (stage == 0)
            {
                activeBound = false;
                fractional = false;
                // Hook that fires when a landing binds at ROOT. It checks the bind happens at
                // progress 0, before motion, with the foot two cells out already owned by the arm.
                ArmActiveLanding.testBound = bound ->
                {
                    if (bound.func_174877_v().equals(ROOT))
                    {
                        need(bound.progress() == 0.0D && bound.isLandingAssembly()
                                && world.func_175625_s(ROOT.func_177967_a(mount(), 2))
                                        instanceof GearTileEntity
                                && ((GearTileEntity) world.func_175625_s(
                                        ROOT.func_177967_a(mount(), 2))).loadedController() == bound,
                                "native landing assembly binds at active phase before motion");
                        activeBound = true;
                    }
                };
                ArmEndpointLandingCaps.enable();
                // Clears the 19x19x19 cube around ROOT, removing tile entities before setting the
                // cells to air.
                for (BlockPos cell : BlockPos.func_177980_a(
                        ROOT.func_177982_a(-9, -9, -9), ROOT.func_177982_a(9, 9, 9)))
                {
                    world.func_175713_t(cell);
                    world.func_175698_g(cell);
                }
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71071_by.field_70461_c = 0;
                // Stone behind ROOT gives the first arm placement a supported face to click.
                world.func_180501_a(ROOT.func_177972_a(mount().func_176734_d()),
                        Blocks.field_150348_b.func_176223_P(), 2);
                player.func_184611_a(EnumHand.MAIN_HAND,
                        new ItemStack(armBlock(), 2));
                // With t=0 the click lands on the stone's mount face and places the arm at ROOT.
                // With t=1 it clicks ROOT and places the section one cell further out.
                for (int t = 0; t < 2; t++)
                    need(player.func_184614_ca().func_179546_a(player, world,
                            ROOT.func_177967_a(mount(), t - 1), EnumHand.MAIN_HAND,
                            mount(), 0.5F, 0.5F, 0.5F)
                                    == EnumActionResult.SUCCESS,
                            "ordinary supported column placement");
                GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
                arm.operator(player);
                // The arm must form with no foot before it is configured.
                need(arm.rebuild(), "bare arm forms " + arm.error());
                NBTTagCompound config = arm.settings();
                // Direction is set to 0 and payload rotation to this fixture's mode before the
                // first toggle.
                config.func_74757_a("RotatePayload", rotates());
                config.func_74768_a("Direction", 0);
                arm.configure(config);
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                // Odd fixtures shift the viewpoint by 0.25 blocks on X, so both eye positions are
                // exercised across the run.
                camera(player, new Vec3d(ROOT).func_72441_c(3.5D + (fixture & 1) * 0.25D,
                        3.0D, -3.0D), new Vec3d(ROOT).func_72441_c(0.5D, 0.6D, 0.5D));
                stage = 1;
                started = ticks;
                clicked = false;
                return false;
            }

            GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
            // Server side of the click stages. The client has just sent its click, so the stage
            // only advances and the timer restarts.
            if (stage == 1 || stage == 3 || stage == 5 || stage == 15 || stage == 17)
            {
                stage++;
                started = ticks;
                return false;
            }

            // Server stages share a 400-tick limit measured from the stage start.
            need(ticks - started < 400,
                    "motion/interaction completes progress=" + arm.progress()
                            + " target=" + arm.target() + " error=" + arm.error()
                            + " held=" + player.func_184614_ca());
            // While an arm transaction is locked or blocked, the state is in flux and is not
            // inspected.
            if (ArmTransactions.locked(world, ROOT) || ArmTransactions.blocked(arm))
                return false;
            if (stage == 2)
            {
                // Waits for the first toggle to reach the active pose.
                if (arm.progress() != 0.0D)
                    return false;
                ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 0.0D);
                // A null endpoint means the active tip is not grid aligned. That is only allowed
                // for non-rotating payloads.
                fractional = endpoint == null;
                need(!fractional || !rotates(), "rigid active tip is grid aligned");
                // Target cell for the survival foot: the local cell one column height below the
                // arm, mapped through the endpoint.
                placed = endpoint == null ? null
                        : endpoint.placed(arm.localCell(0, -arm.assembly().columnHeight(), 0));
                // The socket is taken to be the last collision box; the eye is aimed at its
                // centre.
                AxisAlignedBB socket = arm.collisionBoxes().get(arm.collisionBoxes().size() - 1);
                Vec3d center = new Vec3d((socket.field_72340_a + socket.field_72336_d) / 2.0D,
                        (socket.field_72338_b + socket.field_72337_e) / 2.0D,
                        (socket.field_72339_c + socket.field_72334_f) / 2.0D);
                // Subtracting the posed foot vertex at local y=1 from the one at y=0 gives a
                // vector pointing out of the socket. It is mapped for the mount and then rounded
                // to a face.
                GearMotion.Vec start = arm.pose(0.0D).transformFootVertex(0.0D, 0.0D, 0.0D);
                GearMotion.Vec end = arm.pose(0.0D).transformFootVertex(0.0D, 1.0D, 0.0D);
                Vec3d normal = ArmOrientation.vector(mount(),
                        start.x - end.x, start.y - end.y, start.z - end.z);
                posedMount = EnumFacing.func_176737_a((float) normal.field_72450_a,
                        (float) normal.field_72448_b, (float) normal.field_72449_c);
                // Picks a tangent off the normal's axis so the eye sits diagonally beside the
                // socket, not straight in front of it.
                Vec3d tangent = EnumFacing.Axis.X == posedMount.func_176740_k()
                        ? new Vec3d(0.0D, 0.0D, 1.0D) : new Vec3d(1.0D, 0.0D, 0.0D);
                Vec3d eye = center.func_178787_e(normal.func_186678_a(2.0D))
                        .func_178787_e(tangent.func_186678_a(2.0D));
                player.func_71033_a(GameType.SURVIVAL);
                player.func_71016_p();
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(foot(), 2));
                // The cell just under the player's feet at that eye height; the constructor
                // floors. For an eye at y 70.2 and eye height 1.62, 68.57 floors to 68, so the eye
                // is then raised to 70.62 to stand on top of it.
                support = new BlockPos(eye.field_72450_a, eye.field_72448_b - player.func_70047_e() - 0.01D,
                        eye.field_72449_c);
                need(world.func_175623_d(support) && !arm.members().contains(support)
                        && !support.equals(placed), "standing support is outside arm and placement");
                world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 2);
                eye = new Vec3d(eye.field_72450_a, support.func_177956_o() + 1 + player.func_70047_e(),
                        eye.field_72449_c);
                camera(player, eye, center);
                // Rays 4.5 blocks along the player's look from the server-side eye. The hit must
                // be ROOT on the outward socket face, so the survival click uses the same geometry
                // a real click would.
                RayTraceResult trace = GearInteractions.trace(world,
                        player.func_174824_e(1.0F), player.func_174824_e(1.0F)
                                .func_178787_e(Vec3d.func_189986_a(player.field_70125_A,
                                        player.field_70177_z).func_186678_a(4.5D)));
                need(trace != null && trace.func_178782_a().equals(ROOT)
                        && trace.field_178784_b == posedMount,
                        "actual server ray reaches outward socket " + trace);
                player.field_71069_bz.func_75142_b();
                stage = 3;
                started = ticks;
                clicked = false;
            }
            else if (stage == 4)
            {
                // A fractional socket must refuse with an error naming a whole-block endpoint,
                // keep both items in hand and claim no payload.
                if (fractional)
                {
                    if (arm.error().indexOf("whole-block endpoint") < 0)
                        return false;
                    need(player.func_184614_ca().func_190916_E() == 2 && arm.payload() == null
                            && !arm.isLandingAssembly(),
                            "fractional socket refuses without consuming an item or claiming payload ownership");
                }
                else
                {
                    // On the aligned path, waits for the foot block to appear at placed. Exactly
                    // one item must be used.
                    if (world.func_180495_p(placed).func_177230_c() != foot())
                        return false;
                    need(player.func_184614_ca().func_190916_E() == 1,
                            "survival consumes exactly one held foot");
                    GearTileEntity nativeFoot = (GearTileEntity) world.func_175625_s(placed);
                    need(nativeFoot.mountDirection() == posedMount,
                            "native placed foot has exact posed mounting plane");
                    // A large wheel placed at the socket must be a full component whose cells keep
                    // the posed frame; those cells are saved so verifyLarge can confirm they are
                    // later removed.
                    if (largeWheel())
                    {
                        need(foot().componentIntact(world, placed),
                                "all four posed Large Wheel cells are native and intact");
                        looseCells = new ArrayList<>(foot().componentCells(world, placed));
                        for (BlockPos cell : looseCells)
                            need(((GearTileEntity) world.func_175625_s(cell)).componentFrame()
                                    == posedMount,
                                    "each posed wheel cell retains its component frame");
                    }
                }
                // Back to creative with an empty hand and the original camera, for the toggle that
                // returns the arm to deployed.
                player.func_71033_a(GameType.CREATIVE);
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                camera(player, new Vec3d(ROOT).func_72441_c(3.5D + (fixture & 1) * 0.25D,
                        3.0D, -3.0D), new Vec3d(ROOT).func_72441_c(0.5D, 0.6D, 0.5D));
                stage = 5;
                started = ticks;
                clicked = false;
            }
            else if (stage == 6)
            {
                if (arm.progress() != 1.0D)
                    return false;
                // The refusal path attaches a foot the ordinary way once deployed, then exercises
                // an active/deployed round trip through stages 15 to 18.
                if (fractional)
                {
                    need(!arm.isLandingAssembly() && arm.payload() == null
                            && world.func_175623_d(home()),
                            "fractional refusal returns to deployed pose without changing world ownership");
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(foot()));
                    // Clicks the section's outward face so the foot lands at home. The placement
                    // scope is closed right after the click.
                    try (ArmFootComponentFrame.Placement placement = ArmFootComponentFrame.placing(
                            mount(), world.func_180495_p(ROOT).func_177229_b(GearBlock.FACING)))
                    {
                        need(player.func_184614_ca().func_179546_a(player, world,
                                ROOT.func_177972_a(mount()), EnumHand.MAIN_HAND, mount(),
                                0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                                "ordinary deployed landing foot placement after fractional refusal");
                    }
                    player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                    player.field_71069_bz.func_75142_b();
                    need(arm.rebuild() && arm.isLandingAssembly(),
                            "deployed landing foot binds after fractional socket refusal");
                    stage = 15;
                    started = ticks;
                    clicked = false;
                    return false;
                }
                // The hook from stage 0 must have fired during the active phase.
                need(arm.isLandingAssembly() && activeBound,
                        "active native support binding was observed");
                // The foot must have moved from the active cell to home, leaving placed empty.
                need(world.func_180495_p(home()).func_177230_c() == foot() && world.func_175623_d(placed),
                        "exactly one native foot at construction endpoint");
                if (largeWheel())
                    verifyLarge(world, arm);
                GearTileEntity foot = (GearTileEntity) world.func_175625_s(home());
                // The landing capability's Representation value must read back as 22 after
                // binding.
                need(foot.loadedController() == arm
                        && foot.func_189515_b(new NBTTagCompound()).func_74775_l("ForgeCaps")
                                .func_74775_l(ArmEndpointLandingCaps.KEY.toString())
                                .func_74762_e("Representation") == 22,
                        "bound landing owner preserves physical capability data");
                // Saves and reloads the arm in place, then restores its operator, load and sync,
                // to prove the foot stays bound across a reload.
                NBTTagCompound nbt = arm.func_189515_b(new NBTTagCompound());
                arm.func_145839_a(nbt);
                arm.operator(player);
                arm.onLoad();
                arm.sync();
                need(foot.loadedController() == arm,
                        "saved native landing owner reloads");
                stage = 7;
                started = ticks;
            }
            else if (stage == 16)
            {
                if (arm.progress() != 0.0D)
                    return false;
                need(arm.isLandingAssembly() && ((GearTileEntity) world.func_175625_s(home()))
                        .loadedController() == arm,
                        "level landing assembly retains native owner while active");
                stage = 17;
                started = ticks;
                clicked = false;
            }
            else if (stage == 18)
            {
                if (arm.progress() != 1.0D)
                    return false;
                need(arm.isLandingAssembly() && ((GearTileEntity) world.func_175625_s(home()))
                        .loadedController() == arm,
                        "level landing assembly reverses after actual clicks");
                if (largeWheel())
                    verifyLarge(world, arm);
                NBTTagCompound nbt = arm.func_189515_b(new NBTTagCompound());
                arm.func_145839_a(nbt);
                arm.operator(player);
                arm.onLoad();
                arm.sync();
                // Rejoins the aligned path at the shared client ownership check.
                stage = 7;
                started = ticks;
            }
            else if (stage == 8)
            {
                if (largeWheel())
                {
                    // Mining any one quadrant must remove the whole wheel; the fourth listed cell
                    // is used. Large-wheel cases then skip straight to the final client check.
                    need(player.field_71134_c.func_180237_b(largeCells.get(3)),
                            "ordinary mining of a Large Wheel quadrant succeeds");
                    for (BlockPos cell : largeCells)
                        need(world.func_175623_d(cell),
                                "mining one quadrant retires all four native cells");
                    need(arm.rebuild() && !arm.isLandingAssembly(),
                            "wheel removal leaves one empty arm owner");
                    stage = 13;
                    started = ticks;
                    return false;
                }
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(foot()));
                // The face pointing from home toward extra, so clicking it places the new foot in
                // extra.
                BlockPos side = ArmOrientation.vector(mount(), new BlockPos(1, 0, 0));
                EnumFacing facing = EnumFacing.func_176737_a(side.func_177958_n(),
                        side.func_177956_o(), side.func_177952_p());
                need(player.func_184614_ca().func_179546_a(player, world, home(),
                        EnumHand.MAIN_HAND, facing, 0.5F, 0.5F, 0.5F)
                                == EnumActionResult.SUCCESS,
                        "ordinary addition extends the native landing group");
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                player.field_71069_bz.func_75142_b();
                need(arm.rebuild() && arm.assembly().feet().size() == 2,
                        "two native feet share the landing owner");
                stage = 9;
                started = ticks;
            }
            else if (stage == 10)
            {
                // Mining the extra foot must leave a single-foot landing group.
                need(player.field_71134_c.func_180237_b(extra())
                        && world.func_175623_d(extra()), "partial native foot mining succeeds");
                need(arm.rebuild() && arm.isLandingAssembly()
                        && arm.assembly().feet().size() == 1,
                        "surviving foot retains one native landing owner");
                stage = 11;
                started = ticks;
            }
            else if (stage == 12)
            {
                // Mining the last foot must leave a plain arm that does not recreate the foot.
                need(player.field_71134_c.func_180237_b(home())
                        && world.func_175623_d(home()), "complete native foot mining succeeds");
                need(arm.rebuild() && !arm.isLandingAssembly(),
                        "empty arm reforms without resurrecting a foot");
                stage = 13;
                started = ticks;
            }
            else
            {
                // Only stage 14 may reach this branch. Any other stage here means the machine went
                // off course.
                need(stage == 14 && !arm.hasRetainedPayload() && arm.payload() == null,
                        "complete removal leaves no retained second owner");
                System.out.println("[harrowgate][reprolab] arm-socket-landing case PASS fixture="
                        + fixture + " " + mount() + " " + foot().getRegistryName()
                        + " Large=" + large() + " rotates=" + rotates()
                        + " fractional=" + fractional
                        + (largeWheel() ? " client-mounted four-cell owner one-renderer atomic quadrant mining"
                                : " client-mounted owner one-renderer partial/complete mining"));
                // Clears the hook and moves to the next fixture at stage 0, so the next tick
                // rebuilds the scene.
                ArmActiveLanding.testBound = null;
                fixture++;
                stage = 0;
                clicked = false;
                started = ticks;
            }
            return false;
        }).get();
    }

    // Verifies that the Large Wheel at the endpoint is one intact four-cell component bound to the arm.
    private static void verifyLarge(WorldServer world, GearTileEntity arm)
    {
        // Checks the four-cell wheel at home, records its cells, and requires each one to be bound
        // with the deployed mount and frame and the Representation value of 22.
        need(foot().componentIntact(world, home()),
                "native endpoint retains exact four-cell component");
        largeCells = new ArrayList<>(foot().componentCells(world, home()));
        need(largeCells.size() == 4 && arm.assembly().feet().size() == 4,
                "one wheel has exactly four native owners");
        for (BlockPos cell : largeCells)
        {
            GearTileEntity tile = (GearTileEntity) world.func_175625_s(cell);
            need(tile.loadedController() == arm && tile.mountDirection() == mount()
                    && tile.componentFrame() == mount()
                    && tile.func_189515_b(new NBTTagCompound()).func_74775_l("ForgeCaps")
                            .func_74775_l(ArmEndpointLandingCaps.KEY
                                    .toString()).func_74762_e("Representation") == 22,
                    "every component cell retains mount/frame/controller and opaque physical capability bytes");
        }
        // looseCells is only filled when the aligned survival placement succeeded, so it is only
        // checked then.
        if (!fractional)
            for (BlockPos cell : looseCells)
                need(world.func_175623_d(cell), "no old posed component survives the journaled handoff");
    }

    private ArmSocketLandingLiveChecks()
    {
    }
}
