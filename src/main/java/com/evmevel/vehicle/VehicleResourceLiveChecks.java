/*
 * Runs a scripted in-game check of vehicle resource transfer as a stage machine. Each call to tick
 * from the client loop schedules one advance on the integrated server thread and polls its result.
 * advance switches on the static stage counter: it builds a fixture, scans and assembles it into a
 * vehicle, checks that energy, fluid, engine fuel and items are conserved across carried conduits
 * and redstone-driven arms, round-trips the vehicle through save/load, then parks it rotated. All
 * state is static and shared between calls, so later stages read fields set by earlier ones, such
 * as origin, craft, engine, tank, cell and parked.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.machines.CoreLayout;
import com.evmevel.ports.FluidPortTile;
import com.evmevel.ports.MatterPortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.RedstoneFixtureTransmitters;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.Objects;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Marked client-only because tick drives the client instance, but the world edits all run on the
 * integrated server thread through the future that tick schedules.
 */
@SideOnly(Side.CLIENT)
public final class VehicleResourceLiveChecks {
    /**
     * Anchor for the whole fixture, and the pilot seat is placed exactly here so that the stage 1
     * scan starts from it; the other fixed positions are derived from it.
     */
    private static final BlockPos ROOT = new BlockPos(149, 122, 149);
    /**
     * Item arm root: a matter port sits just below it as its inlet, and a chest two above it is
     * the endpoint the arm captures as payload.
     */
    private static final BlockPos ARM = ROOT.func_177982_a(6, 1, 4);
    /**
     * Wireless switch position; stage 1 requires the scanned structure to have no cell here, so
     * the lever stays in the world and can drive the carried arms.
     */
    private static final BlockPos LEVER = ROOT.func_177965_g(20);
    /**
     * Channel the first power row's receiving battery publishes its fullness level on; stage 3
     * expects level 1 here.
     */
    private static final ChannelList STORAGE = ChannelList.of(512);
    /**
     * Deployment channel: the lever transmits on it and configureArm subscribes every arm to it,
     * so one lever moves all three arms together.
     */
    private static final ChannelList DRIVE = ChannelList.of(513);
    /**
     * DOMAINS, POWER and FLUID are read in parallel by index; loops run i from 0 to 2, so each
     * array must keep three entries in matching order.
     */
    private static final String[] DOMAINS = {"thermaldynamics", "mekanism", "galacticraftcore"};
    private static final String[] POWER = {"TileDuctEnergy$Basic", "TileEntityUniversalCable",
            "TileEntityAluminumWire"};
    /**
     * Entries are class-name fragments that variant matches by substring, so they must stay
     * specific enough to hit only the intended tile class.
     */
    private static final String[] FLUID = {"TileDuctFluid$Basic$", "TileEntityMechanicalPipe", "TileEntityFluidPipe"};
    /**
     * Energy route with 3000 per seed; after the two seeds in stages 2 and 5, its destination
     * should hold 6000.
     */
    private static final ArmPipeRoute RF_ARM = new ArmPipeRoute(ROOT.func_177982_a(8, 1, 7), true, 3000);
    /**
     * Fluid route with 700 per seed; after two seeds its destination should hold 1400.
     */
    private static final ArmPipeRoute FLUID_ARM = new ArmPipeRoute(ROOT.func_177982_a(8, 1, 11), false, 700);
    /**
     * Future for the advance call currently in flight; while it is non-null and unfinished, tick
     * schedules nothing new, so at most one advance runs at a time.
     */
    private static Future<Boolean> pending;
    private static int stage;
    /**
     * Counts advance calls since the last next(), and stage 1 also resets it after configuring;
     * require caps it below 500, and stages 3 and 7 give up once it passes 95.
     */
    private static int ticks;
    /**
     * Makes the stage 1 configuration happen exactly once even though that stage runs over several
     * calls.
     */
    private static boolean configured;
    /**
     * Set only by the stage 1 success callback, so stage 2 waits until it becomes non-null.
     */
    private static EntityGroundVehicle craft;
    /**
     * World position of the scan origin; local, tile, mismatch and parkedAt subtract it to turn
     * world positions into the craft view's coordinates.
     */
    private static BlockPos origin;
    private static BlockPos park;
    private static BlockPos engine;
    private static BlockPos tank;
    private static BlockPos observer;
    private static BlockPos cell;
    /**
     * Rotated structure plan captured before parking; the final stage walks its cells to find the
     * parked blocks.
     */
    private static VehicleStructure parked;
    /**
     * Set by transfer error callbacks, which cannot throw into advance; the next advance call
     * rethrows it.
     */
    private static Exception failure;

    private VehicleResourceLiveChecks() {
    }

    /**
     * Returns true once the whole check has passed and false while it is still running; exceptions
     * from advance reach the caller through pending.get(). Any open screen is closed on every call
     * so that a GUI cannot stall the run.
     */
    public static boolean tick(Minecraft client) throws Exception {
        if (client.field_71462_r != null) {
            client.func_147108_a(null);
        }
        client.field_71474_y.field_82881_y = false;
        // A finished future that returned false is dropped and a new step is scheduled on the same
        // call, while one that returned true is kept, so every later tick also returns true.
        if (pending != null) {
            if (!pending.isDone()) {
                return false;
            }
            if (pending.get()) {
                return true;
            }
            pending = null;
        }
        // Passes dimension 0 and the first player in the server's list, so a player must already
        // be connected or get(0) throws.
        pending = client.func_71401_C().func_175586_a(() -> advance(
                client.func_71401_C().func_71218_a(0),
                client.func_71401_C().func_184103_al().func_181057_v().get(0)));
        return false;
    }

    /**
     * Runs one step on the server thread and returns false whenever it must be called again.
     * Stages 0 to 7 are if-blocks that each end in next() when their condition holds; any stage
     * past 7 falls through to the final parking check.
     */
    private static boolean advance(WorldServer world, EntityPlayerMP actor) throws Exception {
        // Pre-increment means the 500th call without progress fails; because next() resets ticks,
        // the limit applies to each stage, not to the whole run.
        require(++ticks < 500, "fixture completes");
        // Surfaces an error recorded by an asynchronous transfer callback on the first call after
        // it happened.
        if (failure != null) {
            throw failure;
        }
        // Stage 0 builds the fixture in a single call and ends by switching the lever on, which
        // configureArm later relies on.
        if (stage == 0) {
            actor.func_71033_a(GameType.CREATIVE);
            actor.field_71075_bZ.field_75100_b = true;
            actor.func_71016_p();
            actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 3.5, ROOT.func_177956_o() + 5.0,
                    ROOT.func_177952_p() - 3.5, 0.0f, 12.0f);
            // The cleared box reaches well past the vehicle floor so that the park site, 26 blocks
            // along x from ROOT, starts empty.
            for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -3, -3), ROOT.func_177982_a(48, 9, 25))) {
                world.func_175726_f(at);
                world.func_175698_g(at);
            }
            // Stone floor 12 by 23 (x 0..11, z 0..22) sits under the vehicle deck.
            for (int x = 0; x <= 11; x++) {
                for (int z = 0; z <= 22; z++) {
                    world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
                }
            }
            // Takes the first wheel block in registry order; require fails the stage if the
            // registry has none.
            Block wheel = null;
            for (Block block : Block.field_149771_c) {
                if (block instanceof BlockWheel) {
                    wheel = block;
                    break;
                }
            }
            require(wheel != null, "wheel available");
            // Three wheels go one level below the floor, at three of its corners.
            for (BlockPos point : new BlockPos[] {ROOT.func_177982_a(0, -2, 0), ROOT.func_177982_a(11, -2, 0),
                    ROOT.func_177982_a(11, -2, 22)}) {
                world.func_180501_a(point, wheel.func_176223_P(), 2);
            }
            world.func_180501_a(ROOT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            // Runs the seat's placement hook with the actor, as if a player had placed it, after
            // its state is set.
            ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT, world.func_180495_p(ROOT), actor,
                    new ItemStack(ModBlocks.PILOT_SEAT));
            world.func_180501_a(ROOT.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            // Rows are spaced by the loop: i=0 gives power row 1 and fluid row 3, i=1 gives 5 and
            // 7, i=2 gives 9 and 11, so the six networks never touch each other.
            for (int i = 0; i < 3; i++) {
                setup(world, i * 4 + 1, DOMAINS[i], POWER[i], true);
                setup(world, i * 4 + 3, DOMAINS[i], FLUID[i], false);
            }
            // Also sets engine, tank, observer and cell, which stages 2 and 3 read.
            machines(world);
            world.func_180501_a(ARM.func_177977_b(), ResourcePorts.MATTER.func_176223_P(), 2);
            ((MatterPortTile) world.func_175625_s(ARM.func_177977_b())).place(EnumFacing.DOWN);
            // The item arm is placed after its matter port so that the port already sits under it.
            placeArm(world, actor, ARM);
            world.func_180501_a(ARM.func_177981_b(2), Blocks.field_150486_ae.func_176223_P(), 2);
            RF_ARM.place(world, actor);
            FLUID_ARM.place(world, actor);
            // Only a non-momentary switch keeps its state, which the lever must do to hold the
            // arms deployed or retracted.
            Block switchBlock = null;
            for (Block block : Block.field_149771_c) {
                if (block instanceof BlockVandorSwitch && !((BlockVandorSwitch)block).isMomentary()) {
                    switchBlock = block;
                    break;
                }
            }
            require(switchBlock != null, "wireless switch available");
            world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(LEVER, switchBlock.func_176223_P()
                    .func_177226_a(BlockVandorSwitch.FACING, EnumFacing.UP), 2);
            // The lever transmits on DRIVE, and the first armSignal(true) must come before
            // configureArm, which requires arms that are already deployed.
            TileEntityRedstoneChannel source = (TileEntityRedstoneChannel)world.func_175625_s(LEVER);
            source.setRedstoneChannels(DRIVE);
            RedstoneFixtureTransmitters.equip(source);
            armSignal(world, true);
            next();
            return false;
        }
        if (stage == 1) {
            GearTileEntity arm = (GearTileEntity)world.func_175625_s(ARM);
            // Waits at least 35 calls and for the item arm and both route arms to be operational
            // before configuring anything.
            if (ticks < 35 || arm == null || !arm.isOperational()) {
                return false;
            }
            if (!RF_ARM.ready(world) || !FLUID_ARM.ready(world)) {
                return false;
            }
            // Configuration takes one call and resets ticks, so the scan and assembly run on a
            // later call with a fresh budget.
            if (!configured) {
                configureArm(arm, actor, ArmResource.ITEM);
                RF_ARM.configure(world, actor);
                FLUID_ARM.configure(world, actor);
                // point(4, 1) is the receiving battery of the first power row and point(1, 3) the
                // source tank of the first fluid row; their fullness outputs publish on 512 and
                // 514.
                TileEntityBattery battery = (TileEntityBattery)world.func_175625_s(point(4, 1));
                TileEntityHexTank tank = (TileEntityHexTank)world.func_175625_s(point(1, 3));
                TransmitterSlots.configure(battery.fullnessOutput, STORAGE, 64, false);
                TransmitterSlots.configure(tank.fullnessOutput, ChannelList.of(514), 64, false);
                // Publishing on STORAGE must not also subscribe the battery, so its receive
                // channel list has to stay empty.
                require(battery.getRedstoneChannels().isEmpty(), "Battery receive bank remains independent");
                configured = true;
                ticks = 0;
                return false;
            }
            VehicleScan scan = new VehicleScan(world, ROOT);
            // holdSource is matched by releaseSource in both the success and the error callback,
            // so the source stays held until assembly ends either way.
            scan.holdSource();
            // At most 300 calls of step(128); the loop stops early once step returns true, and a
            // scan that never finishes leaves result null for the next check.
            for (int i = 0; i < 300 && !scan.step(128); i++) {
                // step the source scan in bounded slices until it finishes or the attempts run out
            }
            require(scan.result != null, "source scan admitted six complete loaded networks " + scan.error);
            origin = scan.origin;
            // The lever's position relative to origin must map to no cell, otherwise the vehicle
            // would carry its own actuator.
            require(scan.result.at(LEVER.func_177973_b(origin)) == null,
                    "test actuator stays off the vehicle's construction deck");
            // The message argument is built before require runs, so mismatch scans the cells on
            // every call, even when the check passes.
            require(scan.result.matches(world, origin), "source preimage remains exact before durable assembly " +
                    mismatch(world, scan.result, origin));
            // Assembly runs through VehicleTransfer; on success craft is set, and on error failure
            // records the message together with the first differing cell.
            VehicleTransfer.submit(world, () -> {
                craft = VehicleTransfer.assemble(world, scan.result, origin, actor);
                scan.releaseSource();
            }, error -> {
                scan.releaseSource();
                failure = new IllegalStateException(error.getMessage() + " " + mismatch(world, scan.result, origin),
                        error);
            });
            next();
            return false;
        }
        if (stage == 2) {
            // Stage 2 waits for assembly to finish before filling anything through the craft view.
            if (craft == null || VehicleTransfer.busy(world)) {
                return false;
            }
            // Each carried source gets exactly 6,400 energy and 1,500 of water, and require fails
            // on any partial acceptance; these are the totals stage 3 conserves.
            for (int i = 0; i < 3; i++) {
                TileEntityBattery source = (TileEntityBattery)local(point(1, i * 4 + 1));
                TileEntityHexTank tank = (TileEntityHexTank)local(point(1, i * 4 + 3));
                require(source.getCapability(CapabilityEnergy.ENERGY, EnumFacing.WEST)
                        .receiveEnergy(6_400, false) == 6_400, "charged carried source " + i);
                require(tank.fill(new FluidStack(FluidRegistry.WATER, 1_500), true) == 1_500,
                        "filled carried source " + i);
            }
            // Fills the engine's fuel tank with 1,500, the total that stage 3 expects to be split
            // between the engine and the tank.
            require(((TileEntityHexTank)local(VehicleResourceLiveChecks.tank))
                    .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), 1_500), true) == 1_500,
                    "loaded the fuel tank for the installed engine");
            // The cell is charged through its EAST face, the face machines writes the setting 1
            // on.
            IEnergyStorage input = local(cell).getCapability(CapabilityEnergy.ENERGY, EnumFacing.EAST);
            require(input != null, "installed Power Cell exposes native input");
            int rf = 0;
            // Retries because one call may accept less than requested; if the first call takes
            // 1,000, the next asks for 5,400, for at most 100 calls.
            for (int i = 0; i < 100 && rf < 6_400; i++) {
                rf += input.receiveEnergy(6_400 - rf, false);
            }
            require(rf == 6_400, "charged the installed RFTools Power Cell: " + rf);
            // Gives each route's source its first batch, which stage 3 expects to arrive at the
            // destination.
            RF_ARM.seed();
            FLUID_ARM.seed();
            next();
            return false;
        }
        if (stage == 3) {
            // Conservation failures throw at once, while incomplete delivery only waits; full
            // becomes false if any domain has not moved everything yet.
            StringBuilder summary = new StringBuilder();
            boolean full = true;
            for (int i = 0; i < 3; i++) {
                TileEntityBattery from = (TileEntityBattery)local(point(1, i * 4 + 1));
                TileEntityBattery to = (TileEntityBattery)local(point(4, i * 4 + 1));
                TileEntityHexTank tank = (TileEntityHexTank)local(point(1, i * 4 + 3));
                FluidStack fluid = ((FluidPortTile)local(point(4, i * 4 + 3))).stored();
                int amount = fluid == null ? 0 : fluid.amount;
                // Energy must total 6,400 and fluid 1,500 across source and receiver on every
                // call, even mid-transfer, so nothing is duplicated or lost in the carried
                // conduits.
                require(from.stored() + to.stored() == 6_400, "conserved RF for " + DOMAINS[i]);
                require(tank.tank.getFluidAmount() + amount == 1_500, "conserved fluid for " + DOMAINS[i]);
                full &= to.stored() == 6_400 && amount == 1_500;
                summary.append(' ').append(DOMAINS[i]).append('=')
                        .append(to.stored()).append('/').append(amount);
            }
            TileEntityConstructor drive = (TileEntityConstructor)local(engine);
            TileEntityConstructor dish = (TileEntityConstructor)local(observer);
            require(drive.maxwellFuel() + ((TileEntityHexTank)local(VehicleResourceLiveChecks.tank)).tank
                    .getFluidAmount() == 1_500, "actual Maxwell inlet conserves its onboard supply");
            // check(craft, 1, 1) means one batch supplied, and it is true only once that batch has
            // reached the destination.
            boolean throughArms = RF_ARM.check(craft, 1, 1) && FLUID_ARM.check(craft, 1, 1);
            // Also waits for the engine to be full; after 95 calls without completion it fails
            // with a summary of every total.
            if (!full || !throughArms || drive.maxwellFuel() != drive.maxwellCapacity()) {
                if (ticks > 95) {
                    require(false, "carried transfer totals" + summary + " Maxwell=" + drive.maxwellFuel()
                            + " RF arm=" + RF_ARM.received(craft) + " fluid arm=" + FLUID_ARM.received(craft));
                }
                return false;
            }
            // A stored level strictly between 0 and 6,400 shows the cell was drawn on but not
            // emptied, and the dish must be both powered and scanning.
            IEnergyStorage source = VehicleResources.endpoint(local(cell), EnumFacing.WEST,
                    CapabilityEnergy.ENERGY);
            require(source != null && source.getEnergyStored() < 6_400 && source.getEnergyStored() > 0
                    && dish.observerPowered() && dish.observerScanning(),
                    "carried RFTools Power Cell debits local RF and powers the real Survey Dish inlet");
            // The carried battery's fullness output must reach the lever position on channel 512
            // at level 1.
            require(RedstoneChannels.level(world, LEVER, 512) == 1,
                    "carried battery publishes stored-level analog signal");
            // Seven diamonds go into the matter port; stage 4 waits for them to arrive in the
            // endpoint chest.
            MatterPortTile matter = (MatterPortTile)local(ARM.func_177977_b());
            ((IItemHandler)matter.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, EnumFacing.DOWN))
                    .insertItem(0, new ItemStack(Items.field_151045_i, 7), false);
            next();
            return false;
        }
        // The item arm is read through the craft view for every remaining stage.
        GearTileEntity arm = (GearTileEntity)local(ARM);
        if (stage == 4) {
            // The chest is looked up through the craft grid, so a null here means it was captured
            // before the lever was switched off.
            TileEntityChest chest = (TileEntityChest)local(ARM.func_177981_b(2));
            require(chest != null, "deployed endpoint chest remains in the craft grid before the commanded stroke, " +
                    "progress=" + arm.progress() + " target=" + arm.target());
            // Waits until all 7 diamonds are in slot 0, then switches the lever off to start the
            // retraction stroke.
            if (chest.func_70301_a(0).func_190916_E() != 7) {
                return false;
            }
            armSignal(world, false);
            next();
            return false;
        }
        if (stage == 5) {
            // Waits for the item arm to be mid-stroke, neither fully out (1.0) nor fully in (0.0),
            // before inspecting the payload.
            if (arm.progress() == 1.0 || arm.progress() == 0.0) {
                return false;
            }
            // The moving arm must hold the chest as one payload that is not yet materialized.
            require(arm.payload() != null && !arm.payload().materialized(),
                    "channel stroke captured exactly one payload owner");
            // Waits until both route arms have left full deployment before supplying the second
            // batch.
            if (RF_ARM.arm(craft).fullyDeployed() || FLUID_ARM.arm(craft).fullyDeployed()) {
                return false;
            }
            // A second 7 diamonds and second batches are added while the arms move; stage 6 checks
            // they wait instead of moving mid-stroke.
            MatterPortTile matter = (MatterPortTile)local(ARM.func_177977_b());
            ((IItemHandler)matter.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, EnumFacing.DOWN))
                    .insertItem(0, new ItemStack(Items.field_151045_i, 7), false);
            RF_ARM.seed();
            FLUID_ARM.seed();
            next();
            return false;
        }
        if (stage == 6) {
            // Second batch held means two batches exist but only one was delivered, for example
            // 6000 total with 3000 at the energy destination.
            RF_ARM.requireSecondBatchHeld();
            FLUID_ARM.requireSecondBatchHeld();
            MatterPortTile matter = (MatterPortTile)local(ARM.func_177977_b());
            // While the item arm is still moving, the 7 new diamonds must stay in the port.
            if (arm.progress() > 0.0) {
                require(matter.stored(0).func_190916_E() == 7,
                        "transfer paused while redstone stroke is moving");
                return false;
            }
            if (RF_ARM.arm(craft).progress() != 0.0 || FLUID_ARM.arm(craft).progress() != 0.0) {
                return false;
            }
            // Once retracted, the chest lives only inside the payload view at its zero position;
            // the stage waits until it holds 14.
            TileEntityChest chest = (TileEntityChest)arm.payload().view(arm)
                    .func_175625_s(BlockPos.field_177992_a);
            if (chest.func_70301_a(0).func_190916_E() != 14) {
                return false;
            }
            require(matter.stored(0).func_190926_b(), "only the captured chest has the 14 diamonds");
            // Round-trips the craft through NBT into a fresh entity and checks the nested chest
            // still holds 14 and both routes still hold their second batch.
            EntityGroundVehicle reloaded = new EntityGroundVehicle(world);
            reloaded.func_70020_e(craft.func_189511_e(new NBTTagCompound()));
            GearTileEntity restored = (GearTileEntity)reloaded.view.func_175625_s(
                    ARM.func_177973_b(origin));
            require(((TileEntityChest)restored.payload().view(restored).func_175625_s(BlockPos.field_177992_a))
                    .func_70301_a(0).func_190916_E() == 14, "save/load keeps the nested inventory once");
            require(RF_ARM.check(reloaded, 2, 1) && FLUID_ARM.check(reloaded, 2, 1),
                    "reload keeps both second batches at their unique source owners");
            // The reloaded copy is only for inspection; its signals are closed and it is
            // discarded, so only craft stays live.
            reloaded.signals.close();
            reloaded.func_70106_y();
            // Lever on again starts redeployment, which stage 7 checks.
            armSignal(world, true);
            next();
            return false;
        }
        if (stage == 7) {
            // Until a route arm is fully deployed again its second batch must stay held; only
            // after that may it move.
            if (RF_ARM.arm(craft).progress() != 1.0) {
                RF_ARM.requireSecondBatchHeld();
            }
            if (FLUID_ARM.arm(craft).progress() != 1.0) {
                FLUID_ARM.requireSecondBatchHeld();
            }
            // Passes once the item arm is fully out and both routes have delivered two batches;
            // after 95 calls it fails with the totals.
            if (arm.progress() != 1.0 || !RF_ARM.check(craft, 2, 2) || !FLUID_ARM.check(craft, 2, 2)) {
                if (ticks > 95) {
                    require(false, "redeployment resumes both pipe bridges RF=" + RF_ARM.received(craft)
                            + " fluid=" + FLUID_ARM.received(craft) + " arm=" + arm.progress());
                }
                return false;
            }
            // Turns the craft a quarter and moves it to the park site; the rotated plan is
            // computed before parking starts and kept in parked.
            craft.field_70177_z = 90.0f;
            park = ROOT.func_177982_a(26, -2, 0);
            craft.func_70107_b(park.func_177958_n(), park.func_177956_o(), park.func_177952_p());
            parked = VehicleRotation.plan(craft).structure;
            VehicleTransfer.submit(world, () -> VehicleTransfer.park(world, craft, park, actor, false),
                    error -> failure = error);
            next();
            return false;
        }
        // Final stage waits for parking to finish and at least 20 calls.
        if (VehicleTransfer.busy(world) || ticks < 20) {
            return false;
        }
        // The fixture places 21 conduit blocks: two per row across six rows, two per route, two
        // fluid pipes at the engine inlet and three ducts under the dish.
        int conduits = 0;
        int diamonds = 0;
        for (VehicleStructure.Cell cell : parked.cells) {
            TileEntity tile = world.func_175625_s(park.func_177971_a(cell.pos));
            if (TransferNetworkCompat.onboard(tile)) {
                require(tile.func_145831_w() == world, "parked conduit returns to the native world");
                conduits++;
            }
            if (tile instanceof TileEntityChest) {
                ItemStack stack = ((TileEntityChest)tile).func_70301_a(0);
                if (stack.func_77973_b() == Items.field_151045_i) {
                    diamonds += stack.func_190916_E();
                }
            }
        }
        require(conduits == 21 && diamonds == 14, "parked native network and cargo match the carried owners: ducts="
                + conduits + " diamonds=" + diamonds);
        // Checks route totals and the rotated blocked face at the parked positions.
        RF_ARM.checkParked(world);
        FLUID_ARM.checkParked(world);
        require(craft.field_70128_L, "parking retired the carried owner");
        System.out.println("[evmevel] vehicle-resources PASS installed Thermal Dynamics/Mekanism/Galacticraft "
                + "RF and fluid, RFTools Power Cell feeds Survey Dish, Maxwell fuel, analog storage, RF and fluid "
                + "pipe-to-pipe arms with blocked faces, redstone pause/resume, item ownership, reload and rotated parking");
        return true;
    }

    /**
     * Maps a world position from before assembly into the craft view by subtracting origin; needs
     * origin and craft already set.
     */
    private static TileEntity local(BlockPos physical) {
        return craft.view.func_175625_s(physical.func_177973_b(origin));
    }

    @SideOnly(Side.CLIENT)
    private static final class ArmPipeRoute {
        final BlockPos root;
        final BlockPos inlet;
        final BlockPos outlet;
        final BlockPos source;
        final BlockPos destination;
        final BlockPos blocked;
        final boolean power;
        final int batch;

        ArmPipeRoute(BlockPos root, boolean power, int batch) {
            this.root = root;
            this.power = power;
            this.batch = batch;
            inlet = root.func_177977_b();
            outlet = root.func_177981_b(2);
            source = inlet.func_177974_f();
            destination = outlet.func_177974_f();
            // destination and blocked flank the outlet on opposite sides, and configure blocks the
            // outlet's side toward blocked.
            blocked = outlet.func_177976_e();
        }

        void place(WorldServer world, EntityPlayerMP actor) {
            // The energy route uses the first domain's energy conduit and the fluid route the
            // second domain's fluid pipe.
            IBlockState pipe = power ? variant(world, DOMAINS[0], POWER[0])
                    : variant(world, DOMAINS[1], FLUID[1]);
            world.func_180501_a(inlet, pipe, 2);
            placeArm(world, actor, root);
            world.func_180501_a(outlet, pipe, 2);
            if (power) {
                Block battery = Block.func_149684_b("evmevel:battery_block");
                for (BlockPos pos : new BlockPos[] {source, destination, blocked}) {
                    // Only the destination battery faces WEST, toward the outlet; source and decoy
                    // face EAST.
                    EnumFacing face = pos.equals(destination) ? EnumFacing.WEST : EnumFacing.EAST;
                    world.func_180501_a(pos, battery.func_176223_P()
                            .func_177226_a(BlockBattery.FACING, face), 2);
                    ((TileEntityBattery)world.func_175625_s(pos)).place(face);
                }
            } else {
                Block tank = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
                world.func_180501_a(source, tank.func_176223_P()
                        .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.EAST), 2);
                for (BlockPos pos : new BlockPos[] {destination, blocked}) {
                    world.func_180501_a(pos, ResourcePorts.FLUID.func_176223_P(), 2);
                    ((FluidPortTile)world.func_175625_s(pos))
                            .place(pos.equals(destination) ? EnumFacing.WEST : EnumFacing.EAST);
                }
            }
        }

        boolean ready(WorldServer world) {
            TileEntity raw = world.func_175625_s(root);
            return raw instanceof GearTileEntity && ((GearTileEntity)raw).isOperational();
        }

        /**
         * Edits the conduit settings by a write, change and read-back of tile NBT. The WEST values
         * written on the tip are what checkParked expects to find on the rotated face after
         * parking.
         */
        void configure(WorldServer world, EntityPlayerMP actor) {
            configureArm((GearTileEntity)world.func_175625_s(root), actor,
                    power ? ArmResource.POWER : ArmResource.FLUID);
            TileEntity tip = world.func_175625_s(outlet);
            NBTTagCompound tipData = tip.func_189515_b(new NBTTagCompound());
            if (power) {
                // Six entries, one per facing index, with only WEST set.
                byte[] faces = new byte[6];
                faces[EnumFacing.WEST.func_176745_a()] = 1;
                tipData.func_74773_a("Connections", faces);
            } else {
                tipData.func_74768_a("connection" + EnumFacing.WEST.func_176745_a(), 3);
                tipData.func_74768_a("connection" + EnumFacing.EAST.func_176745_a(), 1);
                TileEntity base = world.func_175625_s(inlet);
                NBTTagCompound baseData = base.func_189515_b(new NBTTagCompound());
                baseData.func_74768_a("connection" + EnumFacing.EAST.func_176745_a(), 2);
                base.func_145839_a(baseData);
            }
            tip.func_145839_a(tipData);
        }

        /**
         * Same mapping as local but for any vehicle, so the reloaded copy can be checked too.
         */
        TileEntity tile(EntityGroundVehicle owner, BlockPos pos) {
            return owner.view.func_175625_s(pos.func_177973_b(origin));
        }

        GearTileEntity arm(EntityGroundVehicle owner) {
            return (GearTileEntity)tile(owner, root);
        }

        /**
         * Always reads the source through craft, never through a reloaded copy, and requires the
         * whole batch to be accepted.
         */
        void seed() {
            TileEntity supply = tile(craft, source);
            int accepted = power
                    ? ((IEnergyStorage)supply.getCapability(CapabilityEnergy.ENERGY, EnumFacing.EAST))
                    .receiveEnergy(batch, false)
                    : ((TileEntityHexTank)supply).fill(new FluidStack(FluidRegistry.WATER, batch), true);
            require(accepted == batch, "seeded pipe-to-pipe arm: " + root);
        }

        /**
         * For the fluid route the source is a tank and the destination and decoy are fluid ports,
         * whose content must still be water after the relay.
         */
        int stored(TileEntity tile) {
            if (power) {
                return ((TileEntityBattery)tile).stored();
            }
            if (tile instanceof TileEntityHexTank) {
                return ((TileEntityHexTank)tile).tank.getFluidAmount();
            }
            FluidStack contents = ((FluidPortTile)tile).stored();
            require(contents == null || contents.getFluid() == FluidRegistry.WATER,
                    "fluid identity survives relay");
            return contents == null ? 0 : contents.amount;
        }

        int received(EntityGroundVehicle owner) {
            return stored(tile(owner, destination));
        }

        /**
         * Throws if the decoy received anything, the total differs from batch times supplied, or
         * the tip was captured as payload; otherwise returns whether delivery is complete.
         * Example: fluid check(craft, 2, 1) needs 1400 in all and returns true at 700 delivered.
         */
        boolean check(EntityGroundVehicle owner, int supplied, int delivered) {
            int moved = received(owner);
            int waiting = stored(tile(owner, source));
            int decoy = stored(tile(owner, blocked));
            require(decoy == 0, "blocked face does not transfer at " + root);
            require(moved + waiting == batch * supplied, "pipe-to-pipe arm preserves each resource across both owners at "
                    + root);
            require(arm(owner).payload() == null, "tip pipe remains owned by the craft grid at " + root);
            return moved == batch * delivered;
        }

        void requireSecondBatchHeld() {
            require(check(craft, 2, 1), "settled retracted and moving arm hold the full second batch at "
                    + root);
        }

        /**
         * After two batches the parked destination must hold 2 * batch, 6000 or 1400, with source
         * and decoy empty.
         */
        void checkParked(WorldServer world) {
            require(stored(world.func_175625_s(parkedAt(destination))) == 2 * batch
                    && stored(world.func_175625_s(parkedAt(source))) == 0
                    && stored(world.func_175625_s(parkedAt(blocked))) == 0,
                    "parking keeps exact arm route totals at " + root);
            TileEntity nativeOutlet = world.func_175625_s(parkedAt(outlet));
            NBTTagCompound settings = nativeOutlet.func_189515_b(new NBTTagCompound());
            // WEST turned one clockwise quarter is the face where the tip's blocked setting should
            // land after the quarter-turn park.
            EnumFacing blocked = Rotation.CLOCKWISE_90.func_185831_a(EnumFacing.WEST);
            require(power ? settings.func_74770_j("Connections")[blocked.func_176745_a()] == 1
                    : settings.func_74762_e("connection" + blocked.func_176745_a()) == 3,
                    "parking rotates the installed native blocked face at " + root);
        }

        /**
         * Rotates the position's craft-local offset one quarter within the craft bounds, then
         * shifts it so the rotated seat lines up with the parked plan's seat at park.
         */
        private BlockPos parkedAt(BlockPos physical) {
            int width = (int)craft.structure.bounds.field_72336_d;
            int depth = (int)craft.structure.bounds.field_72334_f;
            BlockPos rotatedSeat = VehicleRotation.cell(craft.structure.seat, width, depth, 1);
            return park.func_177971_a(parked.seat.func_177973_b(rotatedSeat))
                    .func_177971_a(VehicleRotation.cell(physical.func_177973_b(origin), width, depth, 1));
        }
    }

    /**
     * Gives the actor two extenders and clicks the top face of the block under root, then of root
     * itself; each use must report success.
     */
    private static void placeArm(WorldServer world, EntityPlayerMP actor, BlockPos root) {
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_EXTENDER, 2));
        for (BlockPos support : new BlockPos[] {root.func_177977_b(), root}) {
            require(actor.func_184614_ca().func_179546_a(actor, world, support, EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5f, 0.5f, 0.5f) == EnumActionResult.SUCCESS,
                    "placed arm section at " + support);
        }
    }

    /**
     * Every arm is bound to DRIVE, and the require only passes if the lever is already on, which
     * is why stage 0 switches it on before stage 1 configures.
     */
    private static void configureArm(GearTileEntity arm, EntityPlayerMP actor, ArmResource resource) {
        NBTTagCompound settings = arm.settings();
        settings.func_74768_a("ResourceTransfer", resource.ordinal());
        settings.func_74768_a("Trigger", 2);
        settings.func_74778_a("Channels", DRIVE.toString());
        settings.func_74780_a("ActiveExtension", 1.0);
        arm.operator(actor);
        arm.configure(settings);
        require(arm.target() && arm.progress() == 1.0,
                "arm starts deployed on its active deployment channel: " + resource);
    }

    /**
     * Sets the lever's local state and publishes the change on its channels.
     */
    private static void armSignal(WorldServer world, boolean powered) {
        TileEntityRedstoneChannel tile = (TileEntityRedstoneChannel)world.func_175625_s(LEVER);
        require(tile != null, "off-vehicle redstone actuator remains loaded");
        tile.setLocalOn(powered);
        RedstoneChannels.latchChanged(tile, powered);
    }

    /**
     * Deck position at ROOT's height, with x across the row and z selecting the row.
     */
    private static BlockPos point(int x, int z) {
        return ROOT.func_177982_a(x, 0, z);
    }

    /**
     * Builds the engine and dish that the vehicle carries. The fuel tank sits three blocks out
     * from the engine's west inlet with two fluid pipes between them; three ducts run from under
     * the dish's power port to the cell at the fourth position. Sets engine, tank, observer and
     * cell for later stages.
     */
    private static void machines(WorldServer world) {
        engine = ROOT.func_177982_a(7, 0, 14);
        TileEntityConstructor maxwell = MaxwellRuntimeChecks.assemble(world, engine, 3, EnumFacing.WEST, 0, 0);
        BlockPos inlet = maxwell.maxwellPort(EnumFacing.WEST);
        tank = inlet.func_177985_f(3);
        Block fuelTank = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
        world.func_180501_a(tank, fuelTank.func_176223_P()
                .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.EAST), 2);
        IBlockState pipe = variant(world, DOMAINS[1], FLUID[1]);
        world.func_180501_a(inlet.func_177976_e(), pipe, 2);
        world.func_180501_a(inlet.func_177985_f(2), pipe, 2);
        observer = ROOT.func_177982_a(1, 1, 19);
        BlockConstructorCore core = (BlockConstructorCore)Block.func_149684_b("evmevel:standalone_dish_core");
        world.func_180501_a(observer, core.func_176223_P()
                .func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.NORTH), 2);
        CoreLayout layout = new CoreLayout(core.width, core.height, core.depth, EnumFacing.NORTH.func_176745_a(), 0, 0);
        // Fills every frame position of the dish layout except the core itself, so assemble can
        // succeed.
        for (int y = 0; y < core.height; y++) {
            for (int x = 0; x < core.width; x++) {
                for (int z = 0; z < core.depth; z++) {
                    BlockPos at = observer.func_177982_a(layout.x(x, z), y, layout.z(x, z));
                    if (!at.equals(observer) && layout.frame(x, y, z)) {
                        world.func_180501_a(at, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
                    }
                }
            }
        }
        TileEntityConstructor dish = (TileEntityConstructor)world.func_175625_s(observer);
        require(dish.assemble(), "assembled Survey Dish");
        BlockPos duct = dish.observerPowerPort().func_177977_b();
        IBlockState flux = variant(world, DOMAINS[0], POWER[0]);
        for (int i = 0; i < 3; i++) {
            world.func_180501_a(duct.func_177965_g(i), flux, 2);
        }
        cell = duct.func_177965_g(3);
        world.func_180501_a(cell, variant(world, "rftools", "PowerCellNormalTileEntity"), 2);
        TileEntity power = world.func_175625_s(cell);
        // The cell settings are edited through an NBT write and read-back, like the route
        // conduits.
        NBTTagCompound settings = power.func_189515_b(new NBTTagCompound());
        settings.func_74768_a("networkId", -1);
        settings.func_74774_a("m" + EnumFacing.EAST.func_176745_a(), (byte)1);
        settings.func_74774_a("m" + EnumFacing.WEST.func_176745_a(), (byte)2);
        power.func_145839_a(settings);
    }

    /**
     * Lays one row: source at x=1, two conduits at x=2 and 3, receiver at x=4. An energy row uses
     * the same WEST-facing battery state at both ends; a fluid row has a tank at the source and a
     * fluid port as receiver.
     */
    private static void setup(WorldServer world, int row, String domain, String type, boolean power) {
        Block source = Block.func_149684_b(power ? "evmevel:battery_block" : "evmevel:hexagonal_fuel_tank");
        IBlockState state = power
                ? source.func_176223_P().func_177226_a(BlockBattery.FACING, EnumFacing.WEST)
                : source.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.EAST);
        world.func_180501_a(point(1, row), state, 2);
        IBlockState conduit = variant(world, domain, type);
        world.func_180501_a(point(2, row), conduit, 2);
        world.func_180501_a(point(3, row), conduit, 2);
        world.func_180501_a(point(4, row), power ? state : ResourcePorts.FLUID.func_176223_P(), 2);
        if (power) {
            ((TileEntityBattery)world.func_175625_s(point(1, row))).place(EnumFacing.WEST);
            ((TileEntityBattery)world.func_175625_s(point(4, row))).place(EnumFacing.WEST);
        } else {
            ((FluidPortTile)world.func_175625_s(point(4, row))).place(EnumFacing.WEST);
        }
    }

    /**
     * Looks at every registered block in the domain and metas 0 to 15, skipping metas that throw
     * and states without a tile, then creates a tile to compare its class name by substring. The
     * first match wins, and no match throws.
     */
    private static IBlockState variant(WorldServer world, String domain, String path) {
        for (Block block : Block.field_149771_c) {
            if (!block.getRegistryName().func_110624_b().equals(domain)) {
                continue;
            }
            for (int meta = 0; meta < 16; meta++) {
                IBlockState state;
                try {
                    state = block.func_176203_a(meta);
                } catch (RuntimeException invalid) {
                    continue;
                }
                if (!block.hasTileEntity(state)) {
                    continue;
                }
                TileEntity tile = block.createTileEntity(world, state);
                if (tile != null && tile.getClass().getName().contains(path)) {
                    return state;
                }
            }
        }
        throw new IllegalStateException("Missing installed " + domain + " " + path);
    }

    /**
     * Resets ticks so each stage gets its own call budget.
     */
    private static void next() {
        stage++;
        ticks = 0;
    }

    /**
     * Compares each cell's recorded state and tile data with the world, translating live tile data
     * back to origin-relative form and canonicalizing it first. Returns the first differing
     * position with both versions, or an empty string when every cell matches.
     */
    private static String mismatch(WorldServer world, VehicleStructure source, BlockPos origin) {
        for (VehicleStructure.Cell cell : source.cells) {
            BlockPos at = origin.func_177971_a(cell.pos);
            TileEntity tile = world.func_175625_s(at);
            NBTTagCompound before = cell.tileData();
            NBTTagCompound after = tile == null ? null : VehicleTileData.translated(
                    TransferNetworkCompat.write(tile), BlockPos.field_177992_a.func_177973_b(origin));
            if (after != null) {
                after = BuildingBlockCompat.canonical(cell.state, after);
            }
            if (world.func_180495_p(at) != cell.state || !Objects.equals(before, after)) {
                return at + " originally=" + before + " actual=" + after;
            }
        }
        return "";
    }

    /**
     * Failure messages carry the stage and tick, so a log shows where the run stopped.
     */
    private static void require(boolean value, String reason) {
        if (!value) {
            throw new IllegalStateException("Vehicle resource stage " + stage + " tick " + ticks + ": " + reason);
        }
    }
}
