/*
 * Runs a staged in-game check of the Thruster Lever, one stage step per client tick, until tick
 * returns true or a check throws. Each stage performs one real click, then returns false on later
 * ticks until the client world shows the expected detent; after that it verifies the server side
 * and saves a screenshot. Server work runs on the integrated server thread through a scheduled
 * task, and the client thread blocks on get() until it finishes. A Probe on the redstone channel
 * records every level it is sent, so expectLevels can confirm that only final detents arrive. The
 * scenario is first a wall-mounted lever, then a spawned vehicle carrying a free lever, a
 * channel-linked lever and a fuelled Maxwell drive. All progress is kept in static fields, so the
 * checks need a single caller that keeps calling tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.drives.DriveRuntimeChecks;
import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Live check for the Thruster Lever: placed and seated carried clicks, sneaking reverse clicks, and that only the
 * final detents reach the redstone channel and a carried Maxwell drive.
 */
final class ThrusterLeverLiveChecks
{
    /**
     * World position of the wall-mounted lever; its supporting stone is placed one block south of
     * it.
     */
    private static final BlockPos PLACED = new BlockPos(24, 100, 25);
    /**
     * Vehicle spawn point, twelve blocks east of and one block below the placed lever, which gives
     * (36, 99, 25).
     */
    private static final BlockPos ORIGIN = PLACED.func_177965_g(12).func_177977_b();
    /**
     * FREE, LINKED and ENGINE are cell coordinates inside the vehicle structure, not world
     * positions; only LINKED is given the channel.
     */
    private static final BlockPos FREE = new BlockPos(0, 1, 0);
    private static final BlockPos LINKED = new BlockPos(5, 1, 0);
    private static final BlockPos ENGINE = new BlockPos(2, 1, 1);
    /**
     * Channel shared by the levers, the drive's receiver and the probe.
     */
    private static final int CHANNEL = 29341;
    /**
     * Minimum number of ticks spent in a capture stage before its checks and screenshot, counted
     * from that stage's start because next() resets ticks.
     */
    private static final int CAPTURE_TICKS = 40;
    private static int stage;
    private static int ticks;
    /**
     * UUID of the spawned vehicle, used to find the same craft in both the server and the client
     * worlds.
     */
    private static UUID owner;
    /**
     * Eye point set by aim; ready compares the client player's eyes against it.
     */
    private static Vec3d eye;
    /**
     * Current channel probe; spawn replaces it, so each expectLevels call sees only changes since
     * the last registration.
     */
    private static Probe probe;

    private ThrusterLeverLiveChecks() {}

    /**
     * Advances the stage machine. It returns true only after the last stage passes and throws
     * IllegalStateException on any failed check or timeout.
     */
    static boolean tick(Minecraft mc, File output) throws Exception
    {
        // Each stage gets fewer than 180 ticks: ticks reaches 180 on the 180th call of a stage and
        // this throws with the current game mode, held item and position.
        require(++ticks < 180, "stage=" + stage + " mode=" + mc.field_71442_b.func_178889_l() + " held="
                + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_180425_c());
        switch (stage)
        {
            case 0:
                // The server world is prepared before the client acts; get() makes the client wait
                // for setup to finish.
                mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
                next();
                return false;
            case 1:
                // Waits until the teleport has reached the client and the lever block has been
                // synced into the client world.
                if (!ready(mc) || mc.field_71441_e.func_180495_p(PLACED).func_177230_c() != lever()) return false;
                // Two forward clicks should move the lever from step 0 to step 2.
                clickPlaced(mc, false);
                clickPlaced(mc, false);
                next();
                return false;
            case 2:
                // A null tile also fails this check, so the stage waits until the placed lever
                // reads step 2 and output level 10.
                if (!at((TileEntitySignalControl) mc.field_71441_e.func_175625_s(PLACED), 2, 10)
                        || ticks < CAPTURE_TICKS) return false;
                // Two clicks passed through step 1 (level 5), but the channel must have received
                // only [10].
                mc.func_71401_C().func_152344_a(() -> expectLevels(10)).get();
                shot(mc, output, "shot_thruster-placed-medium.png");
                // Sneaking left clicks reverse the lever. The next stage waits for the tile to
                // read step 0, so a lever broken by the creative click would make it time out.
                sneaking(mc, () ->
                {
                    clickPlaced(mc, true);
                    clickPlaced(mc, true);
                });
                next();
                return false;
            case 3:
                if (!at((TileEntitySignalControl) mc.field_71441_e.func_175625_s(PLACED), 0, 0)
                        || ticks < CAPTURE_TICKS) return false;
                // Going back from step 2 to step 0 must add only a 0, which gives [10, 0]. The
                // placed-lever probe is then retired and the vehicle fixture is spawned.
                mc.func_71401_C().func_152344_a(() ->
                {
                    expectLevels(10, 0);
                    spawn(mc);
                }).get();
                next();
                return false;
            case 4:
                // Waits for the client to see the vehicle and a view, and for the player to be at
                // the new aim point.
                if (!ready(mc) || client(mc) == null) return false;
                clickCarried(mc, FREE, false);
                next();
                return false;
            case 5:
                // One forward click on the unchannelled carried lever should give step 1 and level
                // 5.
                if (!carried(mc, FREE, 1, 5) || ticks < CAPTURE_TICKS) return false;
                mc.func_71401_C().func_152344_a(() ->
                {
                    EntityGroundVehicle vehicle = server(mc);
                    IBlockState state = vehicle.view.func_180495_p(FREE);
                    // Checks the server copy of the vehicle: the lever's block power, queried in
                    // the vehicle view with side UP, must equal 5.
                    require(lever().func_180656_a(state, vehicle.view, FREE, EnumFacing.UP) == 5,
                        "unchannelled carried lever delivers physical Low");
                }).get();
                shot(mc, output, "shot_thruster-carried-low.png");
                sneaking(mc, () -> clickCarried(mc, FREE, true));
                next();
                return false;
            case 6:
                if (!carried(mc, FREE, 0, 0) || ticks < CAPTURE_TICKS) return false;
                // Boarding happens on the server; stage 7 waits until the client also shows the
                // player riding the craft.
                mc.func_71401_C().func_152344_a(() -> require(server(mc).board(player(mc)),
                        "pilot boards actual carried seat")).get();
                next();
                return false;
            case 7:
                EntityGroundVehicle craft = client(mc);
                // At least 8 ticks after boarding pass before the pilot acts.
                if (craft == null || mc.field_71439_g.func_184187_bx() != craft || ticks < 8) return false;
                // When seated, the player position follows the vehicle, so the view is turned
                // toward the linked lever instead of being teleported.
                aimPilot(mc, craft);
                clickCarried(mc, LINKED, false);
                next();
                return false;
            case 8:
                // Needs both the lever at step 1 and level 5 and the client-side drive at active
                // level 5 with fuel left.
                if (!carried(mc, LINKED, 1, 5) || !engineAt(mc, 5) || ticks < CAPTURE_TICKS) return false;
                mc.func_71401_C().func_152344_a(() ->
                {
                    expectLevels(5);
                    // The probe registered at spawn must have seen only [5], and the server drive
                    // must run at level 5.
                    require(((TileEntityConstructor) server(mc).view.func_175625_s(ENGINE)).maxwellActiveLevel() == 5,
                        "seated pilot's lever powers the real carried drive at Low");
                }).get();
                shot(mc, output, "shot_thruster-pilot-low.png");
                aimPilot(mc, client(mc));
                // Here only the client sneak input is set, with no START_SNEAKING packet, unlike
                // sneaking(); the finally block clears it even if the click throws.
                mc.field_71439_g.field_71158_b.field_78899_d = true;
                try { clickCarried(mc, LINKED, true); }
                finally { mc.field_71439_g.field_71158_b.field_78899_d = false; }
                next();
                return false;
            case 9:
                if (!carried(mc, LINKED, 0, 0) || !engineAt(mc, 0) || ticks < CAPTURE_TICKS) return false;
                mc.func_71401_C().func_152344_a(() ->
                {
                    expectLevels(5, 0);
                    TileEntitySignalControl control = (TileEntitySignalControl)
                        server(mc).view.func_175625_s(LINKED);
                    // The player must still be riding the server vehicle, and the lever's saved
                    // NBT must have no ControlPreviewStep key.
                    require(player(mc).func_184187_bx() == server(mc)
                            && !control.func_189515_b(new NBTTagCompound()).func_74764_b("ControlPreviewStep"),
                        "seated reverse stops the drive and the snapshot retains only persistent output");
                }).get();
                shot(mc, output, "shot_thruster-pilot-off.png");
                System.out.println("[evmevel][reprolab] thruster-lever-live PASS real placed and seated carried "
                    + "clicks, creative reverse without breaking, physical and wireless output, carried Maxwell "
                    + "receiver, no intermediate pulses");
                return true;
            default:
                throw new IllegalStateException("Unknown Thruster Lever check stage " + stage);
        }
    }

    /**
     * Runs on the server thread. It puts the player in creative flight with empty hands, places
     * the lever through the ordinary item placement path, links it to CHANNEL and registers the
     * first probe.
     */
    private static void setup(Minecraft mc)
    {
        WorldServer world = world(mc);
        EntityPlayerMP player = player(mc);
        player.func_71033_a(GameType.CREATIVE);
        player.field_71071_by.field_70461_c = 0;
        // Selects hotbar slot 0 on the server and tells the client the same, so both sides agree
        // on the held slot.
        player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        player.field_71075_bZ.field_75101_c = true;
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        // Loads the chunk before blocks are set and the lever is placed there.
        world.func_175726_f(PLACED);
        world.func_180501_a(PLACED.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 3);
        // The lever is placed by clicking the north face of the stone south of PLACED, so it ends
        // up at PLACED mounted on that stone.
        require(LiveGallery.place(world, player, new ItemStack(lever()), PLACED.func_177968_d(), EnumFacing.NORTH,
            0.5F, 0.5F, 0.5F), "player places wall-mounted Thruster Lever");
        ((TileEntitySignalControl) world.func_175625_s(PLACED)).setRedstoneChannel(CHANNEL);
        registerProbe(world, PLACED);
        aim(mc, PLACED);
    }

    /**
     * Runs on the server thread. It removes the placed lever, builds the cell list for two levers
     * and the drive, lays a floor, spawns the vehicle at ORIGIN, sets up the linked lever's
     * transmitter and registers a new probe.
     */
    private static void spawn(Minecraft mc)
    {
        WorldServer world = world(mc);
        // The old probe is unregistered before a new one is registered, so stale registrations do
        // not stay on the channel.
        RedstoneChannels.unregister(probe);
        world.func_175698_g(PLACED);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Each lever cell gets its tile NBT serialized from a fresh tile at its cell position.
        // Only LINKED carries CHANNEL, so FREE can only give physical output.
        for (BlockPos pos : Arrays.asList(FREE, LINKED))
        {
            TileEntitySignalControl tile = new TileEntitySignalControl();
            tile.func_174878_a(pos);
            if (pos.equals(LINKED)) tile.setRedstoneChannel(CHANNEL);
            // LINKED faces EAST and FREE faces NORTH. Each gets a stone cell on the side opposite
            // its facing as a mount, so FREE's stone is at (0, 1, 1) and LINKED's is at (4, 1, 0).
            EnumFacing mount = pos.equals(LINKED) ? EnumFacing.EAST : EnumFacing.NORTH;
            cells.add(new VehicleStructure.Cell(pos, lever().func_176223_P()
                .func_177226_a(BlockVandorSwitch.FACING, mount), tile.func_189515_b(new NBTTagCompound())));
            cells.add(new VehicleStructure.Cell(pos.func_177972_a(mount.func_176734_d()),
                Blocks.field_150348_b.func_176223_P(), null));
        }
        // Adds the drive cells before install, so the structure holds levers, mounts and drive
        // together.
        addEngine(world, cells);
        // Stone floor one block below ORIGIN, from (-3, -1, -3) to (9, -1, 6) relative to it, set
        // with flag 2.
        for (BlockPos pos : BlockPos.func_177980_a(ORIGIN.func_177982_a(-3, -1, -3), ORIGIN.func_177982_a(9, -1, 6)))
            world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(DriveRuntimeChecks.withCrew(cells, EnumFacing.NORTH));
        craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
        require(world.func_72838_d(craft), "carried fixture spawn");
        // The transmitter is configured on the tile inside the spawned vehicle's view, not on the
        // NBT copy in the cell list.
        TransmitterSlots.configure((TileEntitySignalControl) craft.view.func_175625_s(LINKED),
            ChannelList.of(CHANNEL), 16, false);
        owner = craft.func_110124_au();
        // The new probe sits at the vehicle origin and starts with an empty change list.
        registerProbe(world, ORIGIN);
        aim(mc, ORIGIN.func_177971_a(FREE));
    }

    /**
     * Builds a real Maxwell drive in the world well away from the vehicle, configures and fuels
     * it, copies its blocks into the cell list shifted so source lands on ENGINE, and then removes
     * the original blocks.
     */
    private static void addEngine(WorldServer world, List<VehicleStructure.Cell> cells)
    {
        BlockPos source = ORIGIN.func_177982_a(0, 3, 12);
        // Offset that maps world positions in the assembled drive onto vehicle cell coordinates.
        BlockPos offset = ENGINE.func_177973_b(source);
        world.func_175726_f(source);
        TileEntityConstructor drive = MaxwellRuntimeChecks.assemble(world, source, 3, EnumFacing.NORTH, 0, 0);
        drive.configureDrive(new DriveSettings(true, false, 1, 8));
        drive.configureMachine(new NavigationScreenSettings(-1, false, 1, true, false),
            new int[0], false, 127, 0, ChannelList.of(CHANNEL));
        // All 64 units must be accepted; engineAt later needs remaining fuel greater than zero.
        require(MaxwellRuntimeChecks.inlet(drive, EnumFacing.NORTH)
            .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), 64), true) == 64, "fuel the formed carried analog receiver");
        // Copies the 3 by 3 by 4 box (36 positions) of blocks and tile data, moving tile positions
        // by the same offset.
        for (BlockPos at : BlockPos.func_177980_a(source, source.func_177982_a(2, 2, 3)))
            cells.add(new VehicleStructure.Cell(at.func_177971_a(offset), world.func_180495_p(at),
                VehicleTileData.translated(world.func_175625_s(at).func_189515_b(new NBTTagCompound()), offset)));
        // The original blocks are cleared only after every cell has been copied, because the copy
        // reads them from the world.
        for (BlockPos at : BlockPos.func_177980_a(source, source.func_177982_a(2, 2, 3)))
            world.func_175698_g(at);
    }

    /**
     * Server-side teleport that leaves the player looking straight ahead (yaw 0, pitch 0) toward
     * target. Hands are emptied first, so clicks are never item uses.
     */
    private static void aim(Minecraft mc, BlockPos target)
    {
        EntityPlayerMP player = player(mc);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
        // Sends the emptied inventory to the client, which ready needs to see.
        player.field_71069_bz.func_75142_b();
        // Eye point 0.5 into x, 0.48 up and 2 blocks north of the target's corner. With yaw 0 the
        // view faces south, straight at the block.
        eye = new Vec3d(target).func_72441_c(0.5, 0.48, -2.0);
        // The feet position is set to the eye point minus eye height, so the eyes land exactly at
        // eye.
        player.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(),
            eye.field_72449_c, 0.0F, 0.0F);
    }

    /**
     * True only after more than 6 ticks in the stage, with the client in creative mode, both hands
     * empty and the eyes within about 0.14 blocks of eye (squared distance below 0.02).
     */
    private static boolean ready(Minecraft mc)
    {
        return ticks > 6 && mc.field_71442_b.func_78758_h() && mc.field_71439_g.func_184614_ca().func_190926_b()
            && mc.field_71439_g.func_184592_cb().func_190926_b()
            && mc.field_71439_g.func_174824_e(1).func_72436_e(eye) < 0.02;
    }

    /**
     * Turns the seated client player toward a point inside the LINKED cell, converted to world
     * space by the craft. It sets both current and previous rotation and sends the rotation to the
     * server.
     */
    private static void aimPilot(Minecraft mc, EntityGroundVehicle craft)
    {
        Vec3d target = craft.toWorld(new Vec3d(LINKED).func_72441_c(0.4, 0.48, 0.5), LINKED);
        Vec3d heading = target.func_178788_d(VehicleInteraction.eyes(mc.field_71439_g));
        // Yaw uses Minecraft's convention, where 0 faces +z. Pitch is negative for upward targets.
        float yaw = (float) Math.toDegrees(Math.atan2(-heading.field_72450_a, heading.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(heading.field_72448_b,
            Math.hypot(heading.field_72450_a, heading.field_72449_c)));
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, pitch, false));
    }

    /**
     * Clicks the placed lever the way a mouse click would. Ray tracing up to 4 blocks along the
     * look vector proves the aim reaches it, then a block click is sent for reverse or a right
     * click on that face otherwise.
     */
    private static void clickPlaced(Minecraft mc, boolean reverse)
    {
        Vec3d from = mc.field_71439_g.func_174824_e(1);
        RayTraceResult ray = mc.field_71441_e.func_72933_a(from,
            from.func_178787_e(mc.field_71439_g.func_70676_i(1).func_186678_a(4)));
        require(ray != null && PLACED.equals(ray.func_178782_a()),
            "ordinary aim reaches installed Thruster Lever: " + ray);
        if (reverse) mc.field_71442_b.func_180511_b(ray.func_178782_a(), ray.field_178784_b);
        else mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, ray.func_178782_a(),
            ray.field_178784_b, ray.field_72307_f, EnumHand.MAIN_HAND);
    }

    /**
     * Clicks a carried lever. VehicleInteraction must already select that cell on the client's
     * craft before the client's own private mouse handlers are called by reflection.
     */
    private static void clickCarried(Minecraft mc, BlockPos pos, boolean reverse) throws Exception
    {
        VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
        require(target != null && target.craft == client(mc) && pos.equals(target.hit.cell.pos),
            "real vehicle reach selects Thruster Lever " + pos + " at "
            + mc.field_71439_g.func_174824_e(1));
        // Clear the world hit so the ordinary mouse click handlers run without a world block target.
        mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS, mc.field_71439_g.func_174824_e(1),
            EnumFacing.UP, BlockPos.field_177992_a);
        if (reverse) ReflectionHelper.findMethod(Minecraft.class, "clickMouse", "func_147116_af").invoke(mc);
        else ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
    }

    /**
     * Runs click with the client sneak input set and the server told that sneaking started. The
     * finally block undoes both, so a failed click never leaves the player sneaking.
     */
    private static void sneaking(Minecraft mc, Click click) throws Exception
    {
        mc.field_71439_g.field_71158_b.field_78899_d = true;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
            CPacketEntityAction.Action.START_SNEAKING));
        try { click.run(); }
        finally
        {
            mc.field_71439_g.field_71158_b.field_78899_d = false;
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketEntityAction(mc.field_71439_g,
                CPacketEntityAction.Action.STOP_SNEAKING));
        }
    }

    /**
     * False for a null tile; otherwise both the step and the output level must match.
     */
    private static boolean at(TileEntitySignalControl tile, int step, int level)
    {
        return tile != null && tile.getStep() == step && tile.getOutputLevel() == level;
    }

    /**
     * Reads the client vehicle's view. Besides the tile values, the block's actual state must show
     * LEVEL equal to the step, so a rendered state lagging behind the tile fails.
     */
    private static boolean carried(Minecraft mc, BlockPos pos, int step, int level)
    {
        EntityGroundVehicle craft = client(mc);
        if (craft == null) return false;
        IBlockState state = craft.view.func_180495_p(pos);
        return at((TileEntitySignalControl) craft.view.func_175625_s(pos), step, level)
            && ((Integer) lever().func_176221_a(state, craft.view, pos).func_177229_b(BlockSignalControl.LEVEL))
                == step;
    }

    /**
     * Reads the drive tile at ENGINE in the client vehicle's view. It needs fuel left and the
     * active level given.
     */
    private static boolean engineAt(Minecraft mc, int level)
    {
        TileEntityConstructor tile = (TileEntityConstructor) client(mc).view.func_175625_s(ENGINE);
        return tile != null && tile.maxwellFuel() > 0 && tile.maxwellActiveLevel() == level;
    }

    private static BlockSignalControl lever() { return (BlockSignalControl) Block.func_149684_b("evmevel:thruster_lever"); }
    private static WorldServer world(Minecraft mc) { return mc.func_71401_C().func_71218_a(0); }
    private static EntityPlayerMP player(Minecraft mc) { return mc.func_71401_C().func_184103_al().func_181057_v().get(0); }
    private static EntityGroundVehicle server(Minecraft mc) { return (EntityGroundVehicle) world(mc).func_175733_a(owner); }
    /**
     * Returns null until the client world has a loaded vehicle with owner's UUID and a non-null
     * view.
     */
    private static EntityGroundVehicle client(Minecraft mc)
    {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e))
            if (craft.func_110124_au().equals(owner) && craft.view != null) return craft;
        return null;
    }

    /**
     * Clears after registering, so any level delivered during registration itself is discarded and
     * only later changes count.
     */
    private static void registerProbe(WorldServer world, BlockPos pos)
    {
        probe = new Probe(world, pos);
        RedstoneChannels.register(probe);
        probe.changes.clear();
    }

    /**
     * Exact list comparison: extra intermediate levels, missing ones or a different order all
     * fail.
     */
    private static void expectLevels(Integer... levels)
    {
        require(probe.changes.equals(Arrays.asList(levels)), "only final detents reach the channel. Expected "
            + Arrays.toString(levels) + ", observed " + probe.changes);
    }

    private interface Click { void run() throws Exception; }

    /**
     * Channel member that only listens: it reports itself active on CHANNEL with no local signal
     * and records each level it is sent. It throws if anything tries to set its channel or a
     * boolean signal.
     */
    private static final class Probe implements RedstoneChannelMember
    {
        /**
         * A bare tile given the world and position, so the channel system has a location for this
         * member.
         */
        final TileEntity anchor = new TileEntity() {};
        final List<Integer> changes = new ArrayList<>();

        Probe(WorldServer world, BlockPos pos)
        {
            anchor.func_145834_a(world);
            anchor.func_174878_a(pos);
        }

        @Override public TileEntity channelTile() { return anchor; }
        @Override public boolean isChannelMemberActive() { return true; }
        @Override public int getRedstoneChannel() { return CHANNEL; }
        @Override public void setRedstoneChannel(int channel) { throw new UnsupportedOperationException(); }
        @Override public boolean hasLocalRedstoneSignal() { return false; }
        @Override public void setChannelSignal(boolean powered) { throw new UnsupportedOperationException(); }
        @Override public void setChannelLevel(int level) { changes.add(level); }
    }

    /**
     * Saves the current framebuffer at the window's size as a PNG named name in output.
     */
    private static void shot(Minecraft mc, File output, String name) throws Exception
    {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
            "png", new File(output, name));
    }

    /**
     * Moves to the next stage and resets ticks, so both the 180-tick limit and CAPTURE_TICKS apply
     * to each stage separately.
     */
    private static void next() { stage++; ticks = 0; }

    /**
     * Every failed check ends the run with an IllegalStateException that carries the message what.
     */
    private static void require(boolean ok, String what)
    {
        if (!ok) throw new IllegalStateException("Thruster Lever live: " + what);
    }
}
