/*
 * Runs an in-game end-to-end check against installed Mekanism as a state machine advanced once per
 * call. tick hands each step to the integrated server and waits for its result. run moves stage
 * through several steps: building a 3x3x3 tank shell beside a seat, filling it through the valve,
 * scanning and assembling it into a vehicle, saving and reloading that vehicle, and parking it so
 * the tank reforms. Stages 2 to 4 repeat for four headings, each starting from the previously
 * parked seat. All progress lives in static fields, and a system property can split the run into a
 * save pass and a verify pass across JVM restarts.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Real-Mekanism formation, conversion, reload, reformation proof. */
@SideOnly(Side.CLIENT)
public final class MekanismTankLiveChecks {
    /**
     * Anchor of the test site; the shell occupies ROOT to ROOT+(2,2,2).
     */
    private static final BlockPos ROOT = new BlockPos(2303, 120, 0);
    /**
     * stage selects the branch of run; ticks counts calls within the current stage and is reset on
     * each transition.
     */
    private static int stage;
    private static int ticks;
    /**
     * Quarter turns already completed, from 0 to 3; it also sets the yaw and the park offset.
     */
    private static int heading;
    /**
     * Where the scan starts; moved to the parked seat after each heading.
     */
    private static BlockPos seat = ROOT.func_177982_a(-1, 0, 0);
    private static BlockPos parkOrigin;
    private static EntityGroundVehicle craft;
    private static VehicleStructure parked;
    /**
     * Set by the transfer failure callbacks and rethrown on the next call to run.
     */
    private static Exception transferFailure;
    private static boolean done;
    /**
     * These three states are resolved once in stage 0 from the installed blocks.
     */
    private static IBlockState tank;
    private static IBlockState glass;
    private static IBlockState valve;

    /**
     * Failure messages carry stage, heading and tick so the broken step can be located.
     */
    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new IllegalStateException("mekanism-tank stage=" + stage
                    + " heading=" + heading + " tick=" + ticks + ": " + why);
        }
    }

    /**
     * Tries metadata 0 to 15 of every block whose registry name check yields mekanism. It returns
     * the first state whose created tile has exactly the Mekanism class for suffix. States that
     * throw while being built are skipped, and finding no match throws.
     */
    private static IBlockState variant(WorldServer world, String suffix) {
        for (Block block : Block.field_149771_c) {
            if (!block.getRegistryName().func_110624_b().equals("mekanism")) {
                continue;
            }
            for (int meta = 0; meta < 16; meta++) {
                try {
                    IBlockState state = block.func_176203_a(meta);
                    if (!block.hasTileEntity(state)) {
                        continue;
                    }
                    TileEntity tile = block.createTileEntity(world, state);
                    if (tile != null
                            && tile.getClass().getName()
                                    .equals("mekanism.common.tile.TileEntity"
                                            + suffix)) {
                        return state;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // Skip states that cannot be built or instantiated.
                }
            }
        }
        throw new IllegalStateException("Missing installed Mekanism " + suffix);
    }

    /**
     * Returns the first loaded tank or valve tile beyond x 2200 whose public structure field is
     * non-null, which this harness takes as a formed tank, or null otherwise.
     */
    private static TileEntity nativeTank(WorldServer world) {
        for (TileEntity tile : world.field_147482_g) {
            if (MekanismTankCompat.tank(tile)
                    && tile.func_174877_v().func_177958_n() > 2200) {
                try {
                    if (tile.getClass().getField("structure").get(tile) != null) {
                        return tile;
                    }
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure);
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when there is no structure, 0 when there is no stored fluid, and otherwise the
     * amount. It first requires water carrying the TransportMarker tag, so a tank that lost the
     * tag fails here.
     */
    private static int fluid(TileEntity tile) throws Exception {
        Object structure = tile.getClass().getField("structure").get(tile);
        if (structure == null) {
            return -1;
        }
        FluidStack stored = (FluidStack) structure.getClass()
                .getField("fluidStored").get(structure);
        if (stored != null) {
            require(stored.getFluid() == FluidRegistry.WATER
                            && stored.tag != null
                            && "native-tank-transport".equals(
                                    stored.tag.func_74779_i("TransportMarker")),
                    "native fluid identity and tag retained");
        }
        return stored == null ? 0 : stored.amount;
    }

    /**
     * Every snapshot cell with a cachedID must hold the tagged 5000 mB of water, the same
     * cachedID, and a stack of exactly three buckets in Items. In the built shell, 8 corners plus
     * 12 edges are Dynamic Tank and one face is the valve, which gives the 21 required members.
     */
    private static void contents(VehicleStructure snapshot) {
        String id = null;
        int nodes = 0;
        for (VehicleStructure.Cell cell : snapshot.cells) {
            NBTTagCompound data = cell.tileData();
            if (data != null && data.func_74764_b("cachedID")) {
                FluidStack fluid = FluidStack.loadFluidStackFromNBT(
                        data.func_74775_l("cachedFluid"));
                require(fluid != null && fluid.getFluid()
                                == FluidRegistry.WATER
                                && fluid.amount == 5_000
                                && fluid.tag != null
                                && "native-tank-transport".equals(
                                        fluid.tag.func_74779_i("TransportMarker")),
                        "snapshot retains 5000 mB water and its full fluid tag"
                                + " on every shared-cache member");
                String next = data.func_74779_i("cachedID");
                if (id == null) {
                    id = next;
                }
                require(id.equals(next), "one shared tank inventory ID");
                NBTTagList items = data.func_150295_c("Items", 10);
                boolean buckets = false;
                // One qualifying stack anywhere in Items is enough.
                for (int i = 0; i < items.func_74745_c(); i++) {
                    ItemStack item = new ItemStack(items.func_150305_b(i));
                    buckets |= item.func_77973_b() == Items.field_151133_ar
                            && item.func_190916_E() == 3;
                }
                require(buckets, "native output inventory retains three buckets");
                nodes++;
            }
        }
        require(nodes == 21,
                "twenty Dynamic Tank blocks plus one Dynamic Valve retained: "
                        + nodes);
    }

    /**
     * Once done, returns true without further work. Otherwise it closes any open screen, passes
     * run to mc.func_71401_C() with the first listed player as actor, and blocks on get() for the
     * Boolean result.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (done) {
            return true;
        }
        if (mc.field_71462_r != null) {
            mc.func_147108_a(null);
        }
        return (Boolean) mc.func_71401_C().func_175586_a(() -> run(
                mc.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                        .func_181057_v().get(0))).get();
    }

    private static boolean run(WorldServer world, EntityPlayerMP actor) throws Exception {
        // The bound is per stage because each transition resets ticks; reaching 900 fails the run.
        require(++ticks < 900,
                "bounded native formation and journal completion");
        if (transferFailure != null) {
            throw transferFailure;
        }
        // Verify pass after a restart: it returns false until a vehicle with a structure beyond x
        // 2200 exists, and requires exactly one. It then checks that the world holds no formed
        // tank and that the vehicle kept its contents, and jumps to stage 3 within this same call.
        if (stage == 0 && "verify".equals(System.getProperty(
                "evmevel.mekanismTankRestart", ""))) {
            for (Entity entity : world.field_72996_f) {
                if (entity instanceof EntityGroundVehicle
                        && ((EntityGroundVehicle) entity).structure != null
                        && entity.field_70165_t > 2_200.0) {
                    require(craft == null,
                            "exactly one saved vehicle owner after a fresh JVM restart");
                    craft = (EntityGroundVehicle) entity;
                }
            }
            if (craft == null) {
                return false;
            }
            require(nativeTank(world) == null,
                    "source world has no duplicate usable tank after restart");
            contents(craft.structure);
            stage = 3;
            ticks = 0;
        }
        // Stage 0 builds everything in one call and returns false; formation is awaited in stage
        // 1.
        if (stage == 0) {
            tank = variant(world, "DynamicTank");
            glass = variant(world, "StructuralGlass");
            valve = variant(world, "DynamicValve");
            actor.func_71033_a(GameType.CREATIVE);
            actor.field_71075_bZ.field_75100_b = true;
            actor.func_71016_p();
            actor.field_71135_a.func_147364_a(ROOT.func_177958_n() - 3, 126.0, -3.0,
                    0F, 30F);
            // Both calls run for each position in this box, which reaches ROOT x+140, past the
            // last park origin at ROOT x+96.
            for (BlockPos at : BlockPos.func_177980_a(
                    ROOT.func_177982_a(-5, -4, -5), ROOT.func_177982_a(140, 7, 12))) {
                world.func_175726_f(at);
                world.func_175698_g(at);
            }
            // A 5x5 floor one below ROOT, from x,z -1 to 3, beneath the shell and seat.
            for (int x = -1; x <= 3; x++) {
                for (int z = -1; z <= 3; z++) {
                    world.func_180501_a(ROOT.func_177982_a(x, -1, z),
                            Blocks.field_150348_b.func_176223_P(), 2);
                }
            }
            Block wheel = null;
            Block engine = null;
            // Takes the first registered wheel and the first propulsion light that
            // VehicleFlight.lift rejects.
            for (Block block : Block.field_149771_c) {
                if (block instanceof BlockWheel && wheel == null) {
                    wheel = block;
                }
                if (block instanceof BlockPropulsionLight
                        && !VehicleFlight.lift(block) && engine == null) {
                    engine = block;
                }
            }
            require(wheel != null && engine != null,
                    "vehicle supports and propulsion registered");
            // Three wheels, two below ROOT, at corners of the floor.
            for (BlockPos at : new BlockPos[]{
                    ROOT.func_177982_a(-1, -2, -1), ROOT.func_177982_a(3, -2, -1),
                    ROOT.func_177982_a(3, -2, 3)}) {
                world.func_180501_a(at, wheel.func_176223_P(), 2);
            }
            // edge counts the coordinates on the 0 or 2 plane. Only (1,1,1) scores 0 and is left
            // empty as the interior. Edges and corners get tank, the face centre at x 2 gets the
            // valve, and the other five face centres get glass.
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 3; y++) {
                    for (int z = 0; z < 3; z++) {
                        int edge = (x == 0 || x == 2 ? 1 : 0)
                                + (y == 0 || y == 2 ? 1 : 0)
                                + (z == 0 || z == 2 ? 1 : 0);
                        if (edge > 0) {
                            world.func_180501_a(ROOT.func_177982_a(x, y, z), edge >= 2
                                    ? tank : x == 2 ? valve : glass, 2);
                        }
                    }
                }
            }
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            ModBlocks.PILOT_SEAT.func_180633_a(world, seat,
                    world.func_180495_p(seat), actor,
                    new ItemStack(ModBlocks.PILOT_SEAT));
            // The controller and engine sit beside the seat at z offsets 1 and 2.
            Block controller = Block.func_149684_b(
                    "evmevel:vehicle_controller");
            world.func_180501_a(ROOT.func_177982_a(-1, 0, 1),
                    controller.func_176223_P(), 2);
            world.func_180501_a(ROOT.func_177982_a(-1, 0, 2),
                    engine.func_176223_P(), 2);
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            TileEntity formed = nativeTank(world);
            if (formed == null) {
                return false;
            }
            // ROOT+(2,1,1) is the valve placed in stage 0. fill is called reflectively with EAST
            // and execute true, and it must accept all 5000 mB along with the TransportMarker tag
            // that later checks expect.
            TileEntity port = world.func_175625_s(ROOT.func_177982_a(2, 1, 1));
            FluidStack filling = new FluidStack(FluidRegistry.WATER, 5_000);
            filling.tag = new NBTTagCompound();
            filling.tag.func_74778_a("TransportMarker", "native-tank-transport");
            int accepted = (Integer) port.getClass().getMethod("fill",
                    EnumFacing.class, FluidStack.class, boolean.class)
                    .invoke(port, EnumFacing.EAST, filling, true);
            require(accepted == 5_000,
                    "native valve fills 5000 mB");
            // Slot 1 of the structure's inventory list receives the three buckets that the
            // contents checks look for.
            Object structure = formed.getClass().getField("structure").get(formed);
            ((List<ItemStack>) structure.getClass()
                    .getMethod("getInventory").invoke(structure)).set(
                            1, new ItemStack(Items.field_151133_ar, 3));
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Ten calls pass before conversion.
            if (ticks < 10) {
                return false;
            }
            TileEntity formed = nativeTank(world);
            require(formed != null && fluid(formed) == 5_000,
                    "native tank retains fluid before conversion");
            // The scan is stepped at most 200 times with a budget of 128 each, and it must finish
            // with a result and no error.
            VehicleScan scan = new VehicleScan(world, seat);
            for (int i = 0; i < 200 && !scan.step(128); i++) {
            }
            require(scan.result != null && scan.error == null,
                    "actual vehicle scan accepts tank/glass/valve: "
                            + scan.error);
            contents(scan.result);
            // weight compares the full scan against a copy whose tank members lack fluid and
            // items.
            weight(world, scan.result);
            // First heading only: a single shared-cache member, re-anchored at the origin, must
            // make rotation validation throw IllegalArgumentException.
            if (heading == 0) {
                VehicleStructure.Cell one = scan.result.cells.stream()
                        .filter(c -> c.tileData() != null
                                && c.tileData().func_74764_b("cachedID"))
                        .findFirst().get();
                List<VehicleStructure.Cell> cropped =
                        Collections.singletonList(
                                new VehicleStructure.Cell(BlockPos.field_177992_a,
                                        one.state,
                                        VehicleTileData.translated(
                                                one.tileData(),
                                                BlockPos.field_177992_a
                                                        .func_177973_b(one.pos))));
                boolean refused = false;
                try {
                    VehicleStructure cut = VehicleStructure.display(cropped);
                    VehicleRotation.validate(cut, new VehicleWorld(world, cut));
                } catch (IllegalArgumentException expected) {
                    refused = true;
                }
                require(refused, "partial tank rejected before mutation");
            }
            // Assembly runs through VehicleTransfer. Its callback stores the vehicle in craft,
            // which stage 3 waits for, and failures land in transferFailure.
            VehicleTransfer.submit(world, () -> craft =
                    VehicleTransfer.assemble(world, scan.result,
                            scan.origin, actor), failure -> transferFailure = failure);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            if (VehicleTransfer.busy(world) || craft == null) {
                return false;
            }
            // After assembly, no formed tank may remain in the world, and no bucket drops may lie
            // in the box around ROOT grown by 160.
            require(nativeTank(world) == null,
                    "captured tank has no remaining world owner");
            for (EntityItem drop : world.func_72872_a(
                    EntityItem.class, new AxisAlignedBB(ROOT).func_186662_g(160.0))) {
                require(drop.func_92059_d().func_77973_b() != Items.field_151133_ar,
                        "assembly does not publish duplicate native inventory drops");
            }
            // Contents are checked on the live vehicle's unrotated snapshot and on a second entity
            // rebuilt from its saved data. That copy's signals are then closed and func_70106_y is
            // called on it.
            contents(craft.rotatedSnapshot(0));
            NBTTagCompound save = craft.func_189511_e(new NBTTagCompound());
            EntityGroundVehicle reloaded = new EntityGroundVehicle(world);
            reloaded.func_70020_e(save);
            require(reloaded.structure != null,
                    "saved vehicle with Mekanism tank reloads");
            contents(reloaded.rotatedSnapshot(0));
            reloaded.signals.close();
            reloaded.func_70106_y();
            // Save pass: calls func_71267_a(false) and ends the run, leaving the verify pass for a
            // later JVM.
            if ("save".equals(System.getProperty(
                    "evmevel.mekanismTankRestart", ""))) {
                world.func_73046_m().func_71267_a(false);
                done = true;
                System.out.println("[evmevel] mekanism-tank-save PASS"
                        + " filled tank assembled and saved for a fresh JVM"
                        + " restart fluid=5000 buckets=3");
                return true;
            }
            // Each heading parks a quarter turn further and 24 blocks further along x. Example:
            // heading 1 gives yaw 90 and parkOrigin ROOT+(48,-2,-1), i.e. (2351,118,-1).
            craft.field_70177_z = heading * 90;
            parkOrigin = ROOT.func_177982_a(24 * (heading + 1), -2, -1);
            craft.func_70107_b(parkOrigin.func_177958_n(), parkOrigin.func_177956_o(),
                    parkOrigin.func_177952_p());
            // The rotation plan's structure is checked before parking, and it later supplies the
            // seat offset for the next heading.
            parked = VehicleRotation.plan(craft).structure;
            contents(parked);
            VehicleTransfer.submit(world, () -> VehicleTransfer.park(
                    world, craft, parkOrigin, actor, false),
                    failure -> transferFailure = failure);
            stage = 4;
            ticks = 0;
            return false;
        }
        // Stage 4 covers every call after stage 3. It waits for transfers to finish and for at
        // least 20 calls, then for the tank to reform.
        if (VehicleTransfer.busy(world) || ticks < 20) {
            return false;
        }
        TileEntity formed = nativeTank(world);
        if (formed == null) {
            return false;
        }
        // The reformed tank must hold exactly 5000 mB, and slot 1 exactly three buckets, so the
        // carried contents were neither lost nor doubled.
        require(fluid(formed) == 5_000,
                "parked native tank reforms with exactly 5000 mB");
        Object structure = formed.getClass().getField("structure").get(formed);
        List<ItemStack> inventory = (List<ItemStack>) structure.getClass()
                .getMethod("getInventory").invoke(structure);
        require(inventory.get(1).func_77973_b() == Items.field_151133_ar
                        && inventory.get(1).func_190916_E() == 3,
                "parked native output inventory retained once");
        // The next scan starts from the parked seat: parkOrigin plus the plan's seat offset.
        seat = parkOrigin.func_177971_a(parked.seat);
        System.out.println("[evmevel] mekanism-tank heading PASS turns="
                + heading + " native formation valve fill actual vehicle"
                + " conversion saved entity reload journal park fluid=5000"
                + " buckets=3");
        // craft is cleared so that stage 3 waits for the next assembly.
        craft = null;
        // Headings 1 to 3 return to stage 2; after heading 3 the run finishes.
        if (++heading < 4) {
            stage = 2;
            ticks = 0;
            return false;
        }
        done = true;
        System.out.println("[evmevel] mekanism-tank PASS four native headings"
                + " Dynamic Tank Structural Glass Dynamic Valve 5000mB"
                + " three buckets actual conversion movement saved reload"
                + " parking reformation partial-shell refusal");
        return true;
    }

    /**
     * Steps the weight computation with a budget of 256 and a deadline 2,000,000 ns ahead until it
     * reports done, then refuses an incomplete result.
     */
    private static double estimateWeight(WorldServer world, VehicleStructure source) {
        VehicleWeight weight = new VehicleWeight(source, new VehicleWorld(world, source));
        while (!weight.step(256, System.nanoTime() + 2_000_000L)) {
        }
        VehicleWeight.Result result = weight.result();
        require(!result.incomplete, "formed tank weight fully accounted");
        return result.units;
    }

    /**
     * Builds a copy of every cell in which cachedID members lack cachedFluid and Items. The full
     * structure must then weigh 2.15 units more than the copy, within 1e-8. All 21 members carry
     * the same contents, so counting them per member would scale with the member count instead of
     * matching one fixed delta.
     */
    private static void weight(WorldServer world, VehicleStructure source) {
        List<VehicleStructure.Cell> empty = new ArrayList<>();
        for (VehicleStructure.Cell cell : source.cells) {
            NBTTagCompound data = cell.tileData();
            if (data != null && data.func_74764_b("cachedID")) {
                data.func_82580_o("cachedFluid");
                data.func_82580_o("Items");
            }
            empty.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
        }
        double delta = estimateWeight(world, source)
                - estimateWeight(world, VehicleStructure.display(empty));
        require(Math.abs(delta - 2.15) < 0.00000001D,
                "shared Dynamic Tank adds 5000 mB water and three buckets once: "
                        + delta);
        System.out.println("[evmevel] mekanism-tank-weight PASS"
                + " shared-cache-once water=5000 buckets=3 delta=" + delta);
    }

    private MekanismTankLiveChecks() {}
}
