/*
 * Runs a multi-tick live test of the copy controller against installed Thermal Dynamics and
 * Mekanism blocks, advanced by repeated calls to tick from the client. Each scenario builds a
 * fixture on the integrated server, right-clicks the controller, presses a GUI button, then polls
 * check until the copy finishes; world work goes to the server thread through server. Static
 * stage, wait and scenario fields carry progress between calls. Scenario 0 runs in Creative and 1
 * to 3 in Survival: 1 must fail for a missing Retriever tier, 2 retries once it is supplied, and 3
 * copies from a data chip. After scenario 3, control passes to MaxwellServoChecks.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.copier.CopyPlan;
import com.evmevel.copier.client.GuiCopyController;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleStructure;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;
import net.minecraftforge.fluids.IFluidTank;
import net.minecraftforge.fml.common.Loader;

/** Live-server scenarios for Creative/Survival copies and native Thermal data. */
final class CopyThermalLiveChecks {
    /**
     * Controller position in the world. Every other fixture position is an offset added to source,
     * the first cell of the input volume.
     */
    private final static BlockPos BASE = new BlockPos(39, 91, 38);
    /**
     * Local offsets inside the source volume; check and verifyResources read the same offsets from
     * target.
     */
    private final static BlockPos TANK = new BlockPos(0, 0, 0);
    private final static BlockPos SERVO = new BlockPos(1, 0, 0);
    private final static BlockPos RETRIEVER = new BlockPos(2, 0, 0);
    private final static BlockPos SINK = new BlockPos(3, 0, 0);
    private final static BlockPos BATTERY = new BlockPos(0, 0, 2);
    private final static BlockPos FLUXDUCT = new BlockPos(1, 0, 2);
    private final static BlockPos CARGO = new BlockPos(2, 0, 2);
    private final static BlockPos PILOT = new BlockPos(3, 0, 3);
    private final static BlockPos MAXWELL = new BlockPos(4, 0, 0);
    private final static BlockPos MEK_TANK = new BlockPos(0, 0, 4);
    private final static BlockPos MEK_CUBE = new BlockPos(2, 0, 4);
    /**
     * Amounts seeded into the source. verifyResources expects each one exactly at the source, and
     * at the target only in Creative, otherwise zero.
     */
    private final static int CHARGE = 100000;
    private final static int FLUID = 1450;
    private final static int FLUX_BUFFER = 207;
    private final static int DUCT_BUFFER = 70;
    private final static int MAXWELL_FUEL = 223;
    private final static int MEK_FLUID = 917;
    private final static int MEK_ENERGY = 2345;
    /**
     * stage is the step within one scenario (0 setup, 1 approach and click, 2 press button, 3
     * poll, 4 hand-off). wait counts ticks since its last reset. scenario selects Creative (0) or
     * one of the Survival variants (1 to 3).
     */
    private static int stage, wait, scenario;
    /**
     * Set false before each poll and true by check once the scenario's expectations hold; tick
     * reads it after server returns.
     */
    private static boolean complete;
    /**
     * First cells of the input and output volumes, assigned in setup.
     */
    private static BlockPos source, target;
    /**
     * Reference attachment tags captured in prepare and compared with the target's copies in
     * check.
     */
    private static NBTTagCompound servo, retriever;
    /**
     * Chip written in scenario 3; check compares the slot contents against this stack, so it keeps
     * the written data.
     */
    private static ItemStack chip = ItemStack.field_190927_a;

    private CopyThermalLiveChecks() {}

    /**
     * Looks up a registered block by registry name and fails the scenario if it is absent.
     */
    private static Block block(String name) {
        Block value = Block.func_149684_b(name);
        require(value != null, "installed " + name);
        return value;
    }

    /**
     * Builds one Thermal Dynamics attachment item with the tier as its damage value, so tier 1 and
     * tier 2 Retrievers are distinct stacks for exact material matching.
     */
    private static ItemStack attachment(String name, int tier) {
        Item item = Item.func_111206_d("thermaldynamics:" + name);
        require(item != null, "installed " + name);
        return new ItemStack(item, 1, tier);
    }

    /**
     * Builds a fresh named stack of three. It fills the cargo chest and also serves as the
     * expected value in check, so the two compare equal only if name and count survive the copy.
     */
    private static ItemStack cargo() {
        return new ItemStack(Items.field_151121_aF, 3).func_151001_c("Exact copy cargo");
    }

    private static boolean creative() { return scenario == 0; }
    private static GameType gameType() { return creative() ? GameType.CREATIVE : GameType.SURVIVAL; }
    /**
     * Casts whatever tile is at BASE; this only works after setup has placed the controller.
     */
    private static CopyControllerTile owner(WorldServer world) {
        return (CopyControllerTile)world.func_175625_s(BASE);
    }

    /**
     * Messages carry scenario and stage so a timeout or failed expectation shows where in the
     * sequence it happened.
     */
    private static void require(boolean condition, String description) {
        if (!condition)
            throw new IllegalStateException("copy-thermal scenario=" + scenario
                + " stage=" + stage + ": " + description);
    }

    /**
     * Called once per client tick. Returns true only after all four scenarios and the Maxwell
     * servo checks pass, false while still in progress; a failed require throws out of here.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (stage == 4) {
            if (!MaxwellServoChecks.tick(mc)) return false;
            System.out.println("[evmevel] copy-thermal PASS Creative and Survival copies, native servo/retriever, storage and Maxwell fuel conservation");
            return true;
        }
        // wait is incremented on every call below stage 4, giving each stage 650 ticks before
        // failing with a dump of client state. Stage 3 does not reset it while polling.
        require(++wait < 650, "timeout mode=" + mc.field_71442_b.func_178889_l()
            + " hotbar=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca()
            + " position=" + mc.field_71439_g.func_180425_c() + " screen=" + mc.field_71462_r);
        // Stage 0 rebuilds the fixture on the server. Every scenario except 2 starts from a
        // freshly built area.
        if (stage == 0) {
            server(mc, () -> setup(mc.func_71401_C().func_71218_a(0), actor(mc)));
            stage = 1;
            wait = 0;
            return false;
        }
        if (stage == 1) {
            // Waits at least 35 ticks, and until the client shows the server's game mode, hotbar
            // slot 0, an empty hand and a squared distance to BASE of at most 12, before clicking.
            if (wait < 35 || mc.field_71442_b.func_178889_l() != gameType()
                || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || !mc.field_71439_g.func_184614_ca().func_190926_b()
                || mc.field_71439_g.func_174818_b(BASE) > 12.0D) return false;
            // prepare seeds the Thermal grid buffers (and, in scenario 3, the chip) before the
            // controller's north face is right-clicked to open its GUI.
            server(mc, () -> prepare(mc.func_71401_C().func_71218_a(0), actor(mc)));
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, BASE, EnumFacing.NORTH,
                new Vec3d(BASE).func_72441_c(0.5D, 0.6D, 0D), EnumHand.MAIN_HAND);
            stage = 2;
            wait = 0;
            return false;
        }
        if (stage == 2) {
            // Gives the GUI 8 ticks after opening before pressing button 1.
            if (!(mc.field_71462_r instanceof GuiCopyController) || wait < 8) return false;
            VehicleTaxiRuntimeChecks.button(mc, 1);
            stage = 3;
            wait = 0;
            return false;
        }
        // Stage 3 polls check on every tick after a 10-tick delay until it marks the scenario
        // complete.
        if (stage != 3 || wait < 10) return false;
        complete = false;
        server(mc, () -> check(mc.func_71401_C().func_71218_a(0)));
        if (!complete) return false;
        // Scenario 1 ends with the supply fixed but no copy made. The GUI stays open and scenario
        // 2 presses the button again on the same fixture instead of rebuilding it.
        if (scenario == 1) {
            stage = 2;
            wait = 0;
            scenario++;
            return false;
        }
        mc.field_71439_g.func_71053_j();
        // After scenario 3 the GUI is closed and stage 4 runs the Maxwell checks; scenarios 0 and
        // 2 return to stage 0 with the next scenario.
        if (scenario == 3) {
            stage = 4;
            return false;
        }
        scenario++;
        stage = 0;
        wait = 0;
        return false;
    }

    /**
     * Builds the fixture: clears the area, configures the player, places the controller and two
     * pad fields, then adds tanks, battery, ducts with attachments, cargo, seat, a formed Maxwell
     * engine and Mekanism blocks, plus a supply chest in Survival.
     */
    private static void setup(WorldServer world, EntityPlayerMP player) throws Exception {
        require(Loader.isModLoaded("thermaldynamics") && Loader.isModLoaded("mekanism"),
            "actual Thermal Dynamics and Mekanism are installed");
        Block surface = block("evmevel:turntable_surface");
        // Loads each chunk and overwrites the box from (-8,-1,-8) to (8,4,4) around BASE. The
        // layer one below BASE gets a floor block state and every higher position another, with
        // flag 2 so clients are sent the change without neighbour updates.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-8, -1, -8), BASE.func_177982_a(8, 4, 4))) {
            world.func_175726_f(at);
            world.func_180501_a(at, at.func_177956_o() == BASE.func_177956_o() - 1
                ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
        // Removes item entities in the area so none remain from earlier runs to disturb the world.
        for (EntityItem item : world.func_72872_a(EntityItem.class,
                new AxisAlignedBB(BASE.func_177982_a(-8, -1, -8), BASE.func_177982_a(9, 5, 2)))) item.func_70106_y();
        // Puts the server player in the scenario's mode with slot 0 selected and an empty hand,
        // syncs the client, then teleports it 2.5 blocks south of BASE facing it. Stage 1 waits
        // for these values to arrive client-side.
        player.func_71033_a(gameType());
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
        player.field_71069_bz.func_75142_b();
        player.field_71135_a.func_147364_a(BASE.func_177958_n() + 0.5D, BASE.func_177956_o(),
            BASE.func_177952_p() + 2.5D, 180F, 10F);
        world.func_180501_a(BASE, block("evmevel:copy_controller").func_176223_P()
            .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH), 3);
        // Lays two pad fields: for each side sign, x runs 1 to 7 and z runs 0 to -6. That gives 49
        // upward-facing surfaces on each side of the controller, 98 in all.
        for (int side : new int[] {-1, 1}) for (int x = 1; x <= 7; x++)
            for (int z = 0; z < 7; z++)
                world.func_180501_a(BASE.func_177982_a(x * side, 0, -z), surface.func_176223_P()
                    .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 3);

        CopyControllerTile owner = owner(world);
        // settings and refreshPads must run before CopyPlan.volume reads input, output and height.
        owner.settings(3, 0, 0, ChannelList.EMPTY);
        owner.refreshPads(player);
        source = CopyPlan.volume(owner.input, owner.height)[0];
        target = CopyPlan.volume(owner.output, owner.height)[0];

        // Hex tanks at TANK and SINK; only the one at TANK is filled with water.
        place(world, TANK, "evmevel:hexagonal_fuel_tank", 0);
        place(world, SINK, "evmevel:hexagonal_fuel_tank", 0);
        ((TileEntityHexTank)world.func_175625_s(source.func_177971_a(TANK)))
            .tank.setFluid(new FluidStack(FluidRegistry.WATER, FLUID));
        place(world, BATTERY, "evmevel:battery_block", 0);
        TileEntityBattery battery = (TileEntityBattery)world.func_175625_s(source.func_177971_a(BATTERY));
        // The charge is written through edit after configure, so the NBT round trip sets the
        // stored Energy to CHARGE.
        battery.configure(ResourcePortSettings.placed(EnumFacing.EAST.func_176745_a()), 0, ChannelList.EMPTY);
        edit(world, source.func_177971_a(BATTERY), tag -> tag.func_74768_a("Energy", CHARGE));
        // One fluxduct with metadata 1 and two fluid ducts; placeDuct also runs each block's
        // placement hook.
        placeDuct(world, player, FLUXDUCT, "thermaldynamics:duct_0", 1);
        placeDuct(world, player, SERVO, "thermaldynamics:duct_16", 0);
        placeDuct(world, player, RETRIEVER, "thermaldynamics:duct_16", 0);
        // The Servo is used on TANK's east face and the Retriever on SINK's west face, which
        // attaches them to the ducts in between; prepare expects their stored sides to be WEST and
        // EAST.
        install(world, player, TANK, EnumFacing.EAST, "servo", 4);
        install(world, player, SINK, EnumFacing.WEST, "retriever", 2);

        // Chest holding the cargo stack in slot 4, which check expects in both the source and the
        // target.
        world.func_180501_a(source.func_177971_a(CARGO), Blocks.field_150486_ae.func_176223_P(), 3);
        ((TileEntityChest)world.func_175625_s(source.func_177971_a(CARGO))).func_70299_a(4, cargo());
        // Two-block pilot seat with lower and upper halves. PILOT is also the seat offset written
        // into the chip in scenario 3.
        Block seat = block("evmevel:pilot_seat");
        world.func_180501_a(source.func_177971_a(PILOT), seat.func_176223_P()
            .func_177226_a(BlockBridgeChair.UPPER, false), 2);
        world.func_180501_a(source.func_177971_a(PILOT).func_177984_a(), seat.func_176223_P()
            .func_177226_a(BlockBridgeChair.UPPER, true), 2);
        world.func_180501_a(source.func_177970_e(6), Blocks.field_150340_R.func_176223_P(), 3);
        // Forms a size 3 Maxwell engine at MAXWELL and requires its inlet to accept the whole
        // MAXWELL_FUEL amount.
        TileEntityConstructor engine = MaxwellRuntimeChecks.assemble(world,
            source.func_177971_a(MAXWELL), 3, EnumFacing.NORTH, 0, 0);
        require(MaxwellRuntimeChecks.inlet(engine, EnumFacing.NORTH)
            .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), MAXWELL_FUEL), true) == MAXWELL_FUEL,
            "fill the actual formed Maxwell inlet");
        // Mekanism tiers are set through an NBT edit. The tank field and setEnergy are then
        // reached by reflection, since these tiles are typed only as TileEntity here.
        place(world, MEK_TANK, "mekanism:machineblock2", 11);
        place(world, MEK_CUBE, "mekanism:energycube", 0);
        edit(world, source.func_177971_a(MEK_TANK), tag -> tag.func_74768_a("tier", 2));
        edit(world, source.func_177971_a(MEK_CUBE), tag -> tag.func_74768_a("tier", 1));
        TileEntity mekTank = world.func_175625_s(source.func_177971_a(MEK_TANK));
        TileEntity mekCube = world.func_175625_s(source.func_177971_a(MEK_CUBE));
        FluidTank tank = (FluidTank)mekTank.getClass().getField("fluidTank").get(mekTank);
        require(tank.fill(new FluidStack(FluidRegistry.WATER, MEK_FLUID), true) == MEK_FLUID,
            "fill the actual Mekanism fluid tank");
        mekCube.getClass().getMethod("setEnergy", double.class).invoke(mekCube, (double)MEK_ENERGY);
        TileEntity filler = world.func_175625_s(source.func_177971_a(BATTERY));
        filler.func_70296_d();

        // In Survival the supply chest holds the materials. Slot 8 has a tier 1 Retriever, which
        // does not match the tier 2 one installed, so scenario 1 fails on it. Scenario 3 adds the
        // tier 2 one in slot 9 here; scenario 2 gets it from check.
        if (!creative()) {
            world.func_180501_a(owner.chest(), Blocks.field_150486_ae.func_176223_P(), 3);
            TileEntityChest chest = (TileEntityChest)world.func_175625_s(owner.chest());
            ItemStack[] materials = {
                new ItemStack(block("evmevel:hexagonal_fuel_tank"), 2),
                new ItemStack(block("evmevel:battery_block")),
                new ItemStack(block("thermaldynamics:duct_0"), 1, 1),
                new ItemStack(block("thermaldynamics:duct_16"), 2, 0),
                attachment("servo", 4),
                new ItemStack(Blocks.field_150486_ae), cargo(), new ItemStack(seat),
                attachment("retriever", 1)};
            for (int i = 0; i < materials.length; i++) chest.func_70299_a(i, materials[i]);
            if (scenario == 3) chest.func_70299_a(9, attachment("retriever", 2));
            // Counts the frame positions of a size 3 north-facing CoreLayout. Slot 11 gets one
            // fewer programmable blocks than that count, beside the single drive core in slot 10.
            int frame = 0;
            CoreLayout shape = new CoreLayout(3, 3,
                MaxwellEngine.depth(3), EnumFacing.NORTH.func_176745_a(), 0, 0);
            for (int y = 0; y < shape.height; y++) for (int x = 0; x < shape.width; x++)
                for (int z = 0; z < shape.depth; z++) if (shape.frame(x, y, z)) frame++;
            chest.func_70299_a(10, new ItemStack(block("evmevel:longburn_drive_core")));
            chest.func_70299_a(11, new ItemStack(block("evmevel:programmable_block"), frame - 1));
            chest.func_70299_a(12, new ItemStack(Blocks.field_150340_R));
            // Tiered stacks for the Mekanism blocks. Slot 15 holds a tier 0 cube that check
            // expects to remain after the copy.
            chest.func_70299_a(13, tierItem("mekanism:machineblock2", 11, 2));
            chest.func_70299_a(14, tierItem("mekanism:energycube", 0, 1));
            chest.func_70299_a(15, tierItem("mekanism:energycube", 0, 0));
        }
        DeferredTileLoad.flush(world);
    }

    /**
     * Places a block with the given metadata at an offset from source and fails if the world
     * rejects the placement.
     */
    private static void place(WorldServer world, BlockPos local, String name, int metadata) {
        require(world.func_180501_a(source.func_177971_a(local),
            block(name).func_176203_a(metadata), 3), "place " + name + " at " + local);
    }

    /**
     * Places a duct, then calls the block's placed-by-entity hook with this player and a matching
     * stack, as a player placement would.
     */
    private static void placeDuct(WorldServer world, EntityPlayerMP player, BlockPos local,
            String name, int metadata) {
        place(world, local, name, metadata);
        BlockPos at = source.func_177971_a(local);
        Block block = block(name);
        block.func_180633_a(world, at, world.func_180495_p(at), player,
            new ItemStack(block, 1, metadata));
    }

    /**
     * Item form of a Mekanism block with its tier in the stack tag. Supply slots are compared with
     * these exactly, so metadata and tag must both match.
     */
    private static ItemStack tierItem(String name, int metadata, int tier) {
        ItemStack item = new ItemStack(block(name), 1, metadata);
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("tier", tier);
        item.func_77982_d(data);
        return item;
    }

    /**
     * Edits tile data by a write, change, read round trip, then marks the tile dirty. A changed
     * key that the tile does not read back has no effect.
     */
    private static void edit(WorldServer world, BlockPos at,
            Consumer<NBTTagCompound> change) {
        TileEntity tile = world.func_175625_s(at);
        NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
        change.accept(data);
        tile.func_145839_a(data);
        tile.func_70296_d();
    }

    /**
     * Installs an attachment as a player would: the stack is held in the main hand, used on the
     * centre of the given face, and must return SUCCESS. The hand is then emptied and the
     * container synced, so stage 1 still sees an empty hand.
     */
    private static void install(WorldServer world, EntityPlayerMP player, BlockPos local,
            EnumFacing side, String item, int tier) {
        ItemStack stack = attachment(item, tier);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        require(stack.func_77973_b().func_180614_a(player, world, source.func_177971_a(local),
            EnumHand.MAIN_HAND, side, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
            "native Thermal item installs " + item + " on " + side);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71069_bz.func_75142_b();
    }

    /**
     * Seeds the live Thermal energy and fluid grids by reflection and captures the installed
     * attachment tags. In scenario 3 it also writes the input volume to a data chip and sets the
     * controller to use it.
     */
    private static void prepare(WorldServer world, EntityPlayerMP owner) throws Exception {
        TileEntity flux = world.func_175625_s(source.func_177971_a(FLUXDUCT));
        TileEntity duct = world.func_175625_s(source.func_177971_a(SERVO));
        Object energy = ductUnit(flux, "energy");
        // receiveEnergy is called with false for its simulate flag, so it really stores the
        // energy; it must accept all 207 RF for verifyResources to find the full buffer.
        int accepted = (Integer)energy.getClass().getMethod("receiveEnergy", int.class,
            boolean.class).invoke(energy, FLUX_BUFFER, false);
        require(accepted == FLUX_BUFFER, "seed the live Thermal RF grid through its native buffer: " + accepted);
        Object fluid = ductUnit(duct, "fluid");
        // The fluid buffer is the grid's myTank field, reached through the fluid unit's getGrid;
        // it must accept all 70 mB.
        Object grid = fluid.getClass().getMethod("getGrid").invoke(fluid);
        IFluidTank fluidBuffer = (IFluidTank) grid.getClass().getField("myTank").get(grid);
        require(fluidBuffer.fill(new FluidStack(FluidRegistry.WATER, DUCT_BUFFER), true)
            == DUCT_BUFFER, "seed the live Thermal fluid grid through its native buffer");
        // Reference tags for the target check, each the first entry of a duct's Attachments list.
        servo = part(world, source.func_177971_a(SERVO));
        retriever = part(world, source.func_177971_a(RETRIEVER));
        require(servo.func_74779_i("id").equals("thermaldynamics:servo_fluid")
            && servo.func_74762_e("side") == EnumFacing.WEST.func_176745_a(), "correct installed fluid Servo");
        require(retriever.func_74779_i("id").equals("thermaldynamics:retriever_fluid")
            && retriever.func_74762_e("side") == EnumFacing.EAST.func_176745_a(), "correct installed fluid Retriever");
        // The chip's structure comes from the prepared plan's cells, with PILOT as seat and NORTH
        // as facing. A copy goes into a slot block placed above BASE, while chip keeps the
        // original for comparison.
        if (scenario == 3) {
            CopyControllerTile controller = owner(world);
            CopyPlan prepared = CopyPlan.prepare(controller, owner);
            chip = new ItemStack(ModItems.DATA_CHIP);
            VehicleChip.write(chip, new VehicleStructure(prepared.original.cells,
                PILOT, EnumFacing.NORTH, 1), "Thermal Copy fixture");
            BlockPos mount = BASE.func_177984_a();
            world.func_180501_a(mount, block("evmevel:data_chip_slot").func_176223_P()
                .func_177226_a(BlockTokenSlot.FACING, EnumFacing.UP), 3);
            ((TileEntityTokenSlot)world.func_175625_s(mount)).func_70299_a(0, chip.func_77946_l());
            controller.useChip = true;
            controller.refreshPads(owner);
        }
    }

    /**
     * Returns the first duct unit, listed by getDuctUnits through reflection, whose class lies in
     * the Thermal package for the family. Throws if the duct has none.
     */
    static Object ductUnit(TileEntity duct, String family) throws Exception {
        for (Object unit : (Iterable<?>)duct.getClass().getMethod("getDuctUnits").invoke(duct))
            if (unit.getClass().getName().startsWith("cofh.thermaldynamics.duct." + family + "."))
                return unit;
        throw new IllegalStateException("Missing real Thermal " + family + " unit");
    }

    /**
     * Reads the first compound in the Attachments list that TransferNetworkCompat writes for the
     * tile.
     */
    private static NBTTagCompound part(WorldServer world, BlockPos at) {
        TileEntity tile = world.func_175625_s(at);
        return TransferNetworkCompat.write(tile).func_150295_c("Attachments", 10).func_150305_b(0);
    }

    /**
     * Runs on the server thread for each poll. It returns without setting complete while the
     * controller is busy or has not finished.
     */
    private static void check(WorldServer world) {
        CopyControllerTile owner = owner(world);
        if (owner.busy()) return;
        if (scenario == 1) {
            // Scenario 1 waits for an error that names a missing Retriever, then checks that no
            // tank was consumed or built. It supplies the tier 2 Retriever in slot 9 and clears
            // the error so scenario 2 can retry.
            if (owner.error.isEmpty()) return;
            require(owner.error.contains("Missing material") && owner.error.toLowerCase(
                Locale.ROOT).contains("retriever"), "missing exact Retriever tier " + owner.error);
            TileEntityChest supply = (TileEntityChest)world.func_175625_s(owner.chest());
            require(supply.func_70301_a(0).func_190916_E() == 2 && world.func_175623_d(target.func_177971_a(TANK)),
                "failed copy leaves supply and target untouched");
            supply.func_70299_a(9, attachment("retriever", 2));
            owner.error = "";
            owner.changed();
            complete = true;
            return;
        }
        require(owner.error.isEmpty(), owner.error);
        // Any other status leaves complete false, and the poll repeats.
        if (!owner.status.equals("Copy complete")) return;
        // The source keeps its resources in every scenario; the target receives them only in
        // Creative.
        verifyResources(world, source, CHARGE, FLUID);
        verifyResources(world, target, creative() ? CHARGE : 0, creative() ? FLUID : 0);
        require(servo.equals(part(world, target.func_177971_a(SERVO)))
            && retriever.equals(part(world, target.func_177971_a(RETRIEVER))),
            "published Thermal servo and retriever settings round-trip");
        // Identical block states mean the fluxduct's metadata tier was reproduced.
        require(world.func_180495_p(target.func_177971_a(FLUXDUCT)) == world.func_180495_p(source.func_177971_a(FLUXDUCT)),
            "native fluxduct tier survives");
        for (BlockPos at : new BlockPos[] {source, target}) require(ItemStack.func_77989_b(
            ((TileEntityChest)world.func_175625_s(at.func_177971_a(CARGO))).func_70301_a(4), cargo()),
            "exact cargo remains in " + at);
        // After a Survival copy only slot 8 (tier 1 Retriever) and slot 15 (tier 0 cube) may
        // remain. Every other slot of the first 16, including the frame blocks and the tier 2
        // Retriever, must be used up exactly.
        if (!creative()) {
            TileEntityChest supply = (TileEntityChest)world.func_175625_s(owner.chest());
            for (int i = 0; i < 16; i++) {
                ItemStack expected = i == 8 ? attachment("retriever", 1)
                    : i == 15 ? tierItem("mekanism:energycube", 0, 0) : ItemStack.field_190927_a;
                require(ItemStack.func_77989_b(supply.func_70301_a(i), expected),
                    "exact supply slot " + i);
            }
        }
        // Copying from the chip must leave the chip in the slot unchanged.
        if (scenario == 3) require(ItemStack.func_77989_b(((TileEntityTokenSlot)
            world.func_175625_s(BASE.func_177984_a())).func_70301_a(0), chip),
            "Vehicle Chip retains the full original charge and fluid");
        complete = true;
    }

    /**
     * Checks each fixture's stored amount at one origin, and charge > 0 selects full or empty
     * expectations for the rest. For example, a Survival target passes charge 0, so filled is
     * false and Maxwell fuel, Mekanism fluid and Joules, the flux buffer and duct fluid must all
     * be 0.
     */
    private static void verifyResources(WorldServer world, BlockPos origin, int charge, int fluid) {
        TileEntity battery = world.func_175625_s(origin.func_177971_a(BATTERY));
        require(battery != null && battery.func_189515_b(new NBTTagCompound())
            .func_74762_e("Energy") == charge, "exact battery charge at " + origin);
        TileEntityHexTank tank = (TileEntityHexTank)world.func_175625_s(origin.func_177971_a(TANK));
        require(tank != null && tank.tank.getFluidAmount() == fluid
            && (fluid == 0 || tank.tank.getFluid().getFluid() == FluidRegistry.WATER),
            "exact Hex Tank fluid at " + origin);
        boolean filled = charge > 0;
        TileEntityConstructor engine = (TileEntityConstructor)world.func_175625_s(origin.func_177971_a(MAXWELL));
        require(engine != null && engine.formed() && engine.maxwellFuel()
            == (filled ? MAXWELL_FUEL : 0), "exact formed Maxwell fuel at " + origin);
        NBTTagCompound mekTank = world.func_175625_s(origin.func_177971_a(MEK_TANK)).func_189515_b(new NBTTagCompound());
        NBTTagCompound mekCube = world.func_175625_s(origin.func_177971_a(MEK_CUBE)).func_189515_b(new NBTTagCompound());
        require(mekTank.func_74762_e("tier") == 2
            && mekTank.func_74775_l("fluidTank").func_74762_e("Amount") == (filled ? MEK_FLUID : 0),
            "exact separate Mekanism tank fluid and tier");
        require(mekCube.func_74762_e("tier") == 1
            && mekCube.func_74769_h("electricityStored") == (filled ? MEK_ENERGY : 0),
            "exact separate Mekanism Cube Joules and tier");
        NBTTagCompound flux = TransferNetworkCompat.write(
            world.func_175625_s(origin.func_177971_a(FLUXDUCT))).func_74775_l("Energy");
        require(flux.func_74762_e("Energy") == (filled ? FLUX_BUFFER : 0),
            "exact Thermal fluxduct buffer at " + origin + " " + flux);
        // Fluid is summed across both ducts, so the 70 mB seeded passes wherever it sits between
        // them.
        int buffered = 0;
        for (BlockPos local : new BlockPos[] {SERVO, RETRIEVER}) {
            NBTTagCompound duct = TransferNetworkCompat.write(world.func_175625_s(origin.func_177971_a(local)))
                .func_74775_l("Fluid");
            buffered += duct.func_74762_e("Amount");
        }
        require(buffered == (filled ? DUCT_BUFFER : 0),
            "exact Thermal fluiduct buffer at " + origin + " " + buffered);
    }

    /**
     * The first player in the integrated server's player list.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Runs the check on the server thread and blocks until it finishes, so world changes happen
     * there and exceptions propagate back into tick.
     */
    private static void server(Minecraft mc, Check check) throws Exception {
        mc.func_71401_C().func_175586_a(() -> {
            check.run();
            return null;
        }).get();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which the reflection calls in setup
     * and prepare need.
     */
    private interface Check {
        void run() throws Exception;
    }
}
