/*
 * Client-side scenario driver that checks joined gear-arm columns over fixtures 0 to 27, each
 * pairing a facing with an extender or swing-arm block. tick runs one step on the integrated
 * server thread and waits for it. run is a state machine over the static stage and ticks counters:
 * stage 0 builds columns, platform and load, and stage 1 checks the join. Stages 5 and 6 test
 * refused vehicle moves, stage 2 checks the lowered state and NBT, stage 3 the return, and the
 * last block a disconnected-corner refusal. next advances the fixture until all are done.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.motion.PlatformRiders;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Runtime checks for joined gear arms: rebuild, refusal, chunk unload,
 * movement, persistence and hollow platforms.
 */
@SideOnly(Side.CLIENT)
public final class JoinedArmRuntimeChecks
{
    private static final BlockPos BASE = new BlockPos(1503, 100, 0);
    /**
     * Current fixture, starting from the evmevel.joinedArmStart system property so a run can begin
     * partway; 28 means finished.
     */
    private static int fixture = Integer.getInteger("evmevel.joinedArmStart", 0);
    private static int stage;
    /**
     * Counts run calls since the last reset; run fails once it reaches 500.
     */
    private static int ticks;
    /**
     * Fixtures passed before the final one; next prints it plus one.
     */
    private static int cases;
    /**
     * Stone cells forming the platform, kept in insertion order; payload and restore checks
     * compare against this set.
     */
    private static final Set<BlockPos> platform =
            new LinkedHashSet<BlockPos>();
    private static BlockPos load;
    private static EntityGroundVehicle vehicle;
    /**
     * Vehicle Y at spawn; refusal and return checks allow drift below 0.05.
     */
    private static double vehicleStartY;

    /**
     * Fixtures 0 to 23 cycle through the six facings in enum order, so fixture 14 gives
     * values()[2], NORTH; fixtures 24 to 27 always face UP.
     */
    private static EnumFacing face()
    {
        return fixture >= 24 ? EnumFacing.UP
                : EnumFacing.values()[fixture % 6];
    }

    /**
     * Blocks come in runs of six: extender 0-5, large extender 6-11, swing arm 12-17, large swing
     * arm 18-23; fixtures 24-27 index the array directly, so 26 is the swing arm.
     */
    private static GearBlock block()
    {
        return fixture >= 24 ? (new GearBlock[] {
                        GearRegistry.GEAR_EXTENDER, GearRegistry.LARGE_GEAR_EXTENDER,
                        GearRegistry.GEAR_SWING_ARM, GearRegistry.LARGE_GEAR_SWING_ARM })[fixture - 24]
                : fixture < 12 ? fixture < 6 ? GearRegistry.GEAR_EXTENDER
                        : GearRegistry.LARGE_GEAR_EXTENDER
                : fixture < 18 ? GearRegistry.GEAR_SWING_ARM
                        : GearRegistry.LARGE_GEAR_SWING_ARM;
    }

    /**
     * True for 12-23 and 26-27, which build a single row of columns and platform instead of a
     * hollow square.
     */
    private static boolean swing()
    {
        return fixture >= 12 && fixture < 24 || fixture >= 26;
    }

    /**
     * Only non-swing fixtures facing along the vertical axis carry a load: fixture 0 (DOWN)
     * carries, fixture 2 (NORTH) does not.
     */
    private static boolean carries()
    {
        return !swing() && face().func_176740_k() == EnumFacing.Axis.Y;
    }

    private static void require(boolean ok, String why)
    {
        if (!ok)
            throw new IllegalStateException("joined-arm fixture=" + fixture
                    + " stage=" + stage + ": " + why);
    }

    /**
     * Local coordinates are rotated for the fixture's face before being added to BASE, so every
     * fixture builds the same layout in its own orientation.
     */
    private static BlockPos at(int x, int y, int z)
    {
        return BASE.func_177971_a(ArmOrientation.vector(face(), new BlockPos(x, y, z)));
    }

    /**
     * Returns true only when all selected fixtures have passed.
     */
    public static boolean tick(Minecraft mc) throws Exception
    {
        if (Boolean.getBoolean("evmevel.armEndpointOnly"))
            return ArmEndpointRuntimeChecks.tick(mc);
        if (fixture >= 28)
            return true;
        // Any open screen is closed before each step.
        if (mc.field_71462_r != null)
            mc.func_147108_a(null);
        // The step runs on the integrated server thread and this call blocks for its result, using
        // dimension 0 and the first listed player.
        return ((Boolean) mc.func_71401_C().func_175586_a(
                () ->
                {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    return run(world, (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                            .func_181057_v().get(0));
                }).get()).booleanValue();
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) throws Exception
    {
        // The pre-increment allows at most 499 calls between counter resets; a stuck move fails
        // with the error of the controller at BASE, if one exists.
        require(++ticks < 500, "bounded move: "
                + (world.func_175625_s(BASE) instanceof GearTileEntity
                ? ((GearTileEntity) world.func_175625_s(BASE)).error() : "no controller"));
        if (stage == 0)
        {
            // Creative flight, with abilities sent to the client, then a teleport near BASE, keeps
            // the player out of the cleared box.
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(
                    BASE.func_177958_n() + 8, 104, 8, 90, 0);
            // Clears a 25 by 21 by 25 box around BASE so earlier fixtures leave nothing behind.
            for (BlockPos p : BlockPos.func_177980_a(
                    BASE.func_177982_a(-12, -10, -12), BASE.func_177982_a(12, 10, 12)))
                world.func_175698_g(p);

            // Anchors sit 4 apart to match JoinRange 4: two or three in a row for swing fixtures,
            // otherwise a 2 by 2 or 3 by 2 grid.
            int[][] anchors = fixture >= 24 ? swing()
                    ? new int[][] { { 0, 0 }, { 4, 0 }, { 8, 0 } }
                    : new int[][] { { 0, 0 }, { 4, 0 }, { 8, 0 },
                            { 0, 4 }, { 4, 4 }, { 8, 4 } }
                    : swing() ? new int[][] { { 0, 0 }, { 4, 0 } }
                    : new int[][] { { 0, 0 }, { 4, 0 }, { 0, 4 }, { 4, 4 } };
            for (int[] c : anchors)
            {
                // Stone at local height 1 supports the column; flag 2 sends the change to clients.
                world.func_180501_a(at(c[0], 1, c[1]),
                        Blocks.field_150348_b.func_176223_P(), 2);
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                // Two uses from a stack of two place the column at local heights 1 and 0, and each
                // must return SUCCESS.
                for (int n = 0; n < 2; ++n)
                    require(player.func_184614_ca().func_179546_a(player, world,
                            at(c[0], 1 - n, c[1]), EnumHand.MAIN_HAND, face(),
                            0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                            "place supported column");
                // The lower block's tile must form a column before its settings are written.
                GearTileEntity tile = (GearTileEntity) world.func_175625_s(at(c[0], 0, c[1]));
                require(tile.rebuild(), "column forms");
                NBTTagCompound settings = tile.settings();
                settings.func_74768_a("Direction", 0);
                settings.func_74757_a("JoinArms", true);
                settings.func_74768_a("JoinRange", 4);
                settings.func_74757_a("CarryLoad", carries());
                settings.func_74768_a("LoadHeight", 2);
                tile.configure(settings);
            }

            // Non-swing fixtures keep only the square's perimeter, so fixture 0 gets the 16 edge
            // cells of a 5 by 5 square with an air interior; swing fixtures get one row of 5 or 9
            // cells.
            platform.clear();
            for (int x = 0; x <= (fixture >= 24 ? 8 : 4); ++x)
                for (int z = 0; z <= (swing() ? 0 : 4); ++z)
                {
                    if (!swing() && x != 0 && z != 0
                            && x != (fixture >= 24 ? 8 : 4) && z != 4)
                        continue;
                    BlockPos p = at(x, -2, z);
                    platform.add(p);
                    world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
                }
            // For loaded fixtures a chest goes here and receives 37 items in slot 0, the count
            // stage 3 checks.
            load = at(2, -2, 0).func_177984_a();
            if (carries())
                world.func_180501_a(load, Blocks.field_150486_ae.func_176223_P(), 2);
            else if (!swing() && face() == EnumFacing.UP)
                world.func_180501_a(load, Blocks.field_150486_ae.func_176223_P(), 2);
            if (world.func_175625_s(load) instanceof IInventory)
                ((IInventory) world.func_175625_s(load))
                        .func_70299_a(0, new ItemStack(Items.field_151045_i, 37));
            // Only fixtures 24 and 25 add a floor strip at local z 1 and park a ground vehicle on
            // it at local (5,-1,1).
            if (fixture == 24 || fixture == 25)
            {
                for (int x = 4; x <= 7; ++x)
                {
                    BlockPos floor = at(x, -2, 1);
                    platform.add(floor);
                    world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 2);
                }
                vehicle = vehicle(world);
                BlockPos origin = at(5, -2, 1).func_177984_a();
                vehicle.func_70107_b(origin.func_177958_n(), origin.func_177956_o(),
                        origin.func_177952_p());
                vehicleStartY = vehicle.field_70163_u;
                require(world.func_72838_d(vehicle), "spawn vehicle load");
            }
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            stage = 1;
            ticks = 0;
            return false;
        }

        // After setup the controller must always be reachable through the member at BASE.
        GearTileEntity member = (GearTileEntity) world.func_175625_s(BASE);
        GearTileEntity arm = member == null ? null : member.loadedController();
        require(arm != null, "joined controller remains available");
        if (stage == 1)
        {
            // Eight calls give the columns time to join before the count is checked.
            if (ticks < 8)
                return false;
            // The expected count equals the anchor count from stage 0: 3 or 6 for fixtures 24-27,
            // otherwise 2 or 4.
            require(arm.columns().size() == (fixture >= 24
                    ? swing() ? 3 : 6 : swing() ? 2 : 4),
                    "all compatible columns share one controller, got " + arm.columns().size());
            // Only fixture 24 exercises an unloaded member chunk.
            if (fixture == 24)
                unloadedMember(world, player, arm);
            // Vehicle fixtures first request a move with carrying off and expect refusal in stages
            // 5 and 6; the others go straight to the lowering stage.
            if (vehicle != null)
            {
                NBTTagCompound settings = arm.settings();
                settings.func_74757_a("CarryLoad", false);
                arm.configure(settings);
                stage = 5;
                ticks = 0;
            }
            else
                stage = 2;
            // target(false) asks for a move toward progress 0; stage 2 later asks for the return
            // toward 1.
            arm.target(false);
            return false;
        }
        // While the controller's transaction lock is held, no stage checks run.
        if (ArmTransactions.locked(world, arm.func_174877_v()))
            return false;
        if (stage == 5 || stage == 6)
        {
            if (ticks < 20)
                return false;
            // A refusal leaves progress at 1.0 with the target back to true, the vehicle in place
            // and every platform cell still stone.
            require(arm.progress() == 1.0 && arm.target(),
                    "vehicle refuses disabled/insufficient load height without a partial move");
            require(Math.abs(vehicle.field_70163_u - vehicleStartY) < 0.05,
                    "refused vehicle stays at its original position");
            for (BlockPos p : platform)
                require(world.func_180495_p(p).func_177230_c() == Blocks.field_150348_b,
                        "refused platform restored once");
            // Stage 5 retries with carrying on but load height 1 and expects another refusal;
            // stage 6 uses height 2 and moves to stage 2, where the move must succeed.
            NBTTagCompound settings = arm.settings();
            settings.func_74757_a("CarryLoad", true);
            settings.func_74768_a("LoadHeight", stage == 5 ? 1 : 2);
            arm.configure(settings);
            arm.target(false);
            stage = stage == 5 ? 6 : 2;
            ticks = 0;
            return false;
        }
        if (stage == 2)
        {
            // After 20 calls, an arm still at 1.0 with target true means the move was refused; the
            // message adds the error and the vehicle's eligibility.
            require(ticks <= 20 || arm.progress() != 1.0 || !arm.target(),
                    "requested move refused: " + arm.error() + " vehicle="
                    + (vehicle == null ? "none" : vehicle.func_174813_aQ()
                    + " allowed=" + JoinedArms.acceptsVehicle(arm, vehicle, arm.progress())
                    + " eligible=" + PlatformRiders.eligible(vehicle)));
            // Waits for the lowered endpoint.
            if (arm.progress() != 0.0)
                return false;
            if (vehicle != null)
            {
                // The vehicle must be at least 0.5 below its start, and its chest at structure
                // (2,0,0) must still hold the 13 items given in vehicle().
                require(vehicle.field_70163_u < vehicleStartY - 0.5,
                        "vehicle descends with platform");
                require(((IInventory) vehicle.view.func_175625_s(
                        new BlockPos(2, 0, 0))).func_70301_a(0).func_190916_E() == 13,
                        "vehicle cargo retained while moving");
            }
            require(arm.payload() != null, "platform retained");
            // The payload holds exactly the platform plus the chest when a load is carried, so
            // fixture 0 has 16 plus 1 cells.
            require(arm.payload().blocks.cells.size()
                    == platform.size() + (carries() ? 1 : 0),
                    "only connected platform and enabled load captured");
            // A materialized payload may reoccupy old platform positions; every other old cell
            // must now be air.
            Set<BlockPos> placed = arm.payload().materialized()
                    ? arm.payload().placedCells(arm) : Collections.<BlockPos>emptySet();
            if (arm.payload().materialized())
                require(arm.payload().matchesPlaced(arm),
                        "native endpoint owns the exact current payload");
            for (BlockPos p : platform)
                require(placed.contains(p) || world.func_175623_d(p),
                        "old cells are empty unless occupied by the translated native load");
            // Local (2,-2,2) was never placed, so the hollow centre must be neither captured nor
            // filled.
            require(world.func_175623_d(at(2, -2, 2)), "interior air hole remains empty");

            // A save and load into a fresh tile must keep the join flag, range, column count and
            // payload.
            NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
            GearTileEntity decoded = new GearTileEntity();
            decoded.func_145839_a(saved);
            require(decoded.joinEnabled() && decoded.joinRange() == 4
                            && decoded.columns().size() == arm.columns().size()
                            && decoded.payload() != null,
                    "joined settings topology and payload survive NBT");
            // ticks is not reset here, so the 500-call bound covers lowering and return together.
            arm.target(true);
            stage = 3;
            return false;
        }
        if (stage == 3)
        {
            // Waits until the arm is back at progress 1.0 with a materialized payload.
            if (arm.progress() != 1.0 || arm.payload() == null
                    || !arm.payload().materialized())
                return false;
            if (vehicle != null)
            {
                require(Math.abs(vehicle.field_70163_u - vehicleStartY) < 0.05,
                        "vehicle returns with platform");
                // The vehicle is removed after its return check so the next fixture starts without
                // it.
                vehicle.func_70106_y();
                world.func_72973_f(vehicle);
                vehicle = null;
            }
            for (BlockPos p : platform)
                require(world.func_180495_p(p).func_177230_c() == Blocks.field_150348_b,
                        "platform returned once");
            // The carried chest must still hold the 37 items given in stage 0.
            if (carries())
                require(((IInventory) world.func_175625_s(load))
                        .func_70301_a(0).func_190916_E() == 37, "carried chest inventory preserved");
            if (!swing())
            {
                // A disconnected corner is both selectable and refuses the
                // whole joined requester at the settled endpoint.
                world.func_175698_g(at(1, -2, 0));
                world.func_175698_g(at(0, -2, 1));
                // A new move request with the corner cut off must be refused; the last block
                // checks this.
                arm.target(false);
                stage = 4;
                ticks = 0;
                return false;
            }
            return next();
        }

        // Last stage: after 20 calls the arm must still rest at its endpoint with target true, and
        // the cut-off corner at local (0,-2,0) must still be stone.
        if (ticks < 20)
            return false;
        require(arm.progress() == 1.0 && arm.target(),
                "disconnected corner refuses whole move at safe endpoint");
        require(world.func_180495_p(at(0, -2, 0)).func_177230_c()
                == Blocks.field_150348_b, "disconnected corner remains selectable in world");
        return next();
    }

    /**
     * Prints a pass line, then either finishes after fixture 27 with the total, or resets stage
     * and ticks for the next fixture.
     */
    private static boolean next()
    {
        System.out.println("[evmevel] joined-arm case PASS fixture=" + fixture
                + " face=" + face() + " hollow=" + !swing() + " load=" + carries());
        if (++fixture == 28)
        {
            // Starting at fixture N, cases has reached 27 - N here, so the printed count is 28 -
            // N.
            System.out.println("[evmevel] joined-arm PASS cases="
                    + (cases + 1) + " completed selected fixtures; per-case coverage above");
            return true;
        }
        ++cases;
        stage = 0;
        ticks = 0;
        return false;
    }

    /**
     * Unloads the chunk of the far column at local (8,0,0) and checks that the controller keeps
     * its topology and endpoint without loading that chunk. It then reloads the chunk and checks
     * that the whole group rebuilds.
     */
    private static void unloadedMember(
            WorldServer world, EntityPlayerMP player, GearTileEntity arm)
    {
        // Move the player away so the far member's chunk can be unloaded.
        player.field_71135_a.func_147364_a(
                BASE.func_177958_n() - 4, 110, -8, 0, 0);
        BlockPos far = at(8, 0, 0);
        int x = far.func_177958_n() >> 4;
        int z = far.func_177952_p() >> 4;
        // The check only means something when the far column lies outside the controller's chunk;
        // chunk coordinates are block coordinates shifted right by 4.
        require(arm.func_174877_v().func_177958_n() >> 4 != x
                        || arm.func_174877_v().func_177952_p() >> 4 != z,
                "fixture spans separate chunks");
        int members = arm.columns().size();
        Chunk chunk = world.func_175726_f(far);
        // The chunk is queued for unloading, then the provider is ticked up to 20 times until the
        // position reports unloaded.
        world.func_72863_F().func_189549_a(chunk);
        for (int i = 0; i < 20 && world.func_175668_a(far, false); ++i)
            world.func_72863_F().func_73156_b();
        // On failure, reports the save-disabled flag, forced-chunk status, whether the dimension
        // allows the drop, and the chunk's queued flag.
        require(world.func_72863_F().func_186026_b(x, z) == null,
                "actual member chunk unloaded saving=" + world.field_73058_d
                        + " forced=" + world.getPersistentChunks().containsKey(new ChunkPos(x, z))
                        + " droppable=" + world.field_73011_w.func_186056_c(x, z)
                        + " queued=" + chunk.field_189550_d);
        // With a member missing, rebuild must return false yet keep the column count and progress
        // 1.0.
        require(!arm.rebuild() && arm.columns().size() == members
                        && arm.progress() == 1.0,
                "partial group preserves topology and endpoint");
        require(world.func_72863_F().func_186026_b(x, z) == null,
                "rebuild did not force-load missing member");
        // Reloading the chunk and flushing deferred tile loads brings the far member back before
        // the final rebuild.
        world.func_72964_e(x, z);
        DeferredTileLoad.flush(world);
        if (vehicle != null)
        {
            // The vehicle is looked up again by UUID and must exist after the reload.
            vehicle = (EntityGroundVehicle) world.func_175733_a(vehicle.func_110124_au());
            require(vehicle != null, "vehicle reloaded with its chunk");
        }
        require(arm.rebuild() && arm.columns().size() == members,
                "whole group resumes after chunk reload");
    }

    /**
     * Builds a vehicle structure around the zero position: a two-part pilot seat at origin and
     * above it, a vehicle controller at (1,0,0), and a chest at (2,0,0) holding 13 items, with
     * tile NBT stored for controller and chest.
     */
    private static EntityGroundVehicle vehicle(WorldServer world)
    {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a.func_177984_a(),
                ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.UPPER, true), null));
        Block controller = Block.func_149684_b("evmevel:vehicle_controller");
        TileEntity tile = controller.createTileEntity(world, controller.func_176223_P());
        tile.func_174878_a(new BlockPos(1, 0, 0));
        cells.add(new VehicleStructure.Cell(tile.func_174877_v(), controller.func_176223_P(),
                tile.func_189515_b(new NBTTagCompound())));
        TileEntityChest chest = new TileEntityChest();
        chest.func_174878_a(new BlockPos(2, 0, 0));
        chest.func_70299_a(0, new ItemStack(Items.field_151166_bC, 13));
        cells.add(new VehicleStructure.Cell(chest.func_174877_v(),
                Blocks.field_150486_ae.func_176223_P(), chest.func_189515_b(new NBTTagCompound())));
        EntityGroundVehicle result = new EntityGroundVehicle(world);
        result.install(new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        return result;
    }

    private JoinedArmRuntimeChecks()
    {
    }
}
