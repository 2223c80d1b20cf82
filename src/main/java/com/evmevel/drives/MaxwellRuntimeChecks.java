/*
 * Drives a Maxwell core through real block placement in a server world and checks each expected
 * behaviour with require, which counts every check and throws on the first failure. run keeps the
 * chunks around ROOT loaded, then for each of six frame sizes and each of the four horizontal
 * facings it assembles a drive at ROOT, probes its ports, tank and thrust, dismantles it and
 * clears the blocks before the next case reuses the same spot. Only the size-3 frame facing north
 * also goes through burnAndCarry, which steps ticks by hand, round-trips NBT and captures the
 * drive into a vehicle. The static counter and fuel set are reset at the start of each run and
 * reported at its end.
 */
package com.evmevel.drives;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWeight;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.common.Loader;

/**
 * Runs the Maxwell Drive checks in a temporary overworld region: assemble every supported frame size
 * and facing, prove the shared inlet tank contract, analog/digital/inverted burn timing, fractional
 * progress across normal and legacy NBT writes, every installed supported fuel, and the fuel carried
 * by a captured vehicle.
 * The world time is restored even when an assertion fails.
 */
public final class MaxwellRuntimeChecks {
    /**
     * Every test case is built at this one position, so clear must remove each drive before the
     * next assemble.
     */
    private static final BlockPos ROOT = new BlockPos(50, 140, 47);
    /**
     * Number of require calls in the current run, passing or failing; printed in the summary line.
     */
    private static int checks;
    /**
     * Fuel names that filled successfully, kept in the order they were verified for the summary
     * line.
     */
    private static final Set<String> verifiedFuels = new LinkedHashSet<String>();

    private MaxwellRuntimeChecks() {
    }

    /**
     * Returns the registered "ethanol" fluid, first registering one with the still-water texture
     * if none exists, so the run always has a named fuel to offer the drive.
     */
    public static Fluid testFuel() {
        Fluid fuel = FluidRegistry.getFluid("ethanol");
        if (fuel != null) {
            return fuel;
        }
        ResourceLocation texture = new ResourceLocation("minecraft", "blocks/water_still");
        FluidRegistry.registerFluid(new Fluid("ethanol", texture, texture));
        return FluidRegistry.getFluid("ethanol");
    }

    /**
     * Places the core facing inlet, then puts programmable blocks on every cell the CoreLayout
     * marks as frame, skipping the origin that holds the core. The layout is size wide and high
     * with depth from MaxwellEngine.depth(size); cornerX and cornerZ choose which corner the core
     * occupies, and layout.x and layout.z turn local cell indices into world offsets for that
     * facing. The tile must then report a successful assembly, otherwise the failure message
     * carries its assemblyProblem text.
     */
    public static TileEntityConstructor assemble(WorldServer world, BlockPos origin, int size, EnumFacing inlet,
                                                 int cornerX, int cornerZ) {
        BlockConstructorCore block = (BlockConstructorCore) Block.func_149684_b("evmevel:longburn_drive_core");
        world.func_180501_a(origin, block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, inlet), 2);
        CoreLayout layout = new CoreLayout(size, size, MaxwellEngine.depth(size), inlet.func_176745_a(), cornerX, cornerZ);
        for (int y = 0; y < layout.height; y++) {
            for (int x = 0; x < layout.width; x++) {
                for (int z = 0; z < layout.depth; z++) {
                    BlockPos pos = origin.func_177982_a(layout.x(x, z), y, layout.z(x, z));
                    if (!pos.equals(origin) && layout.frame(x, y, z)) {
                        world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
                    }
                }
            }
        }
        TileEntityConstructor engine = (TileEntityConstructor) world.func_175625_s(origin);
        require(engine.assemble(), "real frame assembly " + size + ", " + inlet + ", " + cornerX + "/" + cornerZ
                + " " + engine.assemblyProblem());
        return engine;
    }

    /** The live fluid capability at the inlet port for the given outward face. */
    public static IFluidHandler inlet(TileEntityConstructor engine, EnumFacing face) {
        return handler(engine.func_145831_w().func_175625_s(engine.maxwellPort(face)), face);
    }

    /**
     * Returns null when no tile exists at the position, so callers can assert that a face exposes
     * no fluid capability.
     */
    private static IFluidHandler handler(TileEntity tile, EnumFacing face) {
        return tile == null ? null
                : tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, face);
    }

    public static void run(WorldServer world) {
        // Sizes and depths pair by index, so the size-5 frame is expected to report depth 7.
        int[] sizes = {3, 4, 5, 6, 7, 9};
        int[] depths = {4, 5, 7, 8, 9, 12};
        // Saved so the finally block can put the world clock back after tick has advanced it.
        long weather = world.func_82737_E();
        Fluid fuel = testFuel();
        checks = 0;
        verifiedFuels.clear();
        // Loads the 5x5 chunks centred on the chunk holding ROOT (block coordinates shifted right
        // by 4) before any block is placed there.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.func_72964_e((ROOT.func_177958_n() >> 4) + dx, (ROOT.func_177952_p() >> 4) + dz);
            }
        }
        try {
            for (int test = 0; test < sizes.length; test++) {
                for (EnumFacing inlet : EnumFacing.field_176754_o) {
                    // The facing's horizontal index 0..3 picks the core corner by its two low
                    // bits: bit 0 moves it to the far X edge, bit 1 to the far Z edge, so the four
                    // facings cover all four corners. For size 5, depth 7 and index 3 the corner
                    // is 4/6.
                    int cycle = inlet.func_176736_b();
                    int size = sizes[test];
                    int depth = depths[test];
                    int cornerX = (cycle & 1) == 0 ? 0 : size - 1;
                    int cornerZ = (cycle & 2) == 0 ? 0 : depth - 1;
                    TileEntityConstructor engine = assemble(world, ROOT, size, inlet, cornerX, cornerZ);
                    require(engine.structureWidth() == size && engine.structureHeight() == size
                            && engine.structureDepth() == depth && engine.facing() == inlet,
                            "selected frame size and placed facing");
                    // A Maxwell core has no mount, no display surfaces, and refuses data chips.
                    require(engine.mount() == null && engine.surfaceCount() == 0
                            && !engine.accepts(new ItemStack(ModItems.DATA_CHIP)), "fuel instruments replace the console");
                    EnumFacing west = inlet.func_176735_f();
                    EnumFacing east = inlet.func_176746_e();
                    // Middle indices of the frame, the lower middle on even sizes: size 4 gives
                    // front 1, depth 7 gives side 3.
                    int front = (size - 1) / 2;
                    int side = (depth - 1) / 2;
                    // The inlet face's port is the middle cell of the first layer, the side faces
                    // use the middle cells of the two outer columns, and the face opposite the
                    // inlet has no port.
                    require(engine.maxwellPort(inlet).equals(engine.cell(front, front, 0))
                            && engine.maxwellPort(west).equals(engine.cell(0, front, side))
                            && engine.maxwellPort(east).equals(engine.cell(size - 1, front, side))
                            && engine.maxwellPort(inlet.func_176734_d()) == null, "inlet addresses align to three outward faces");
                    IFluidHandler rear = inlet(engine, inlet);
                    IFluidHandler leftInlet = inlet(engine, west);
                    IFluidHandler rightInlet = inlet(engine, east);
                    // Besides the three ports answering on their outward faces, the core itself
                    // must expose nothing on the inlet face, and the inlet port nothing on its
                    // inward, opposite face.
                    require(rear != null && leftInlet != null && rightInlet != null
                            && handler(engine, inlet) == null
                            && handler(world.func_175625_s(engine.maxwellPort(inlet)), inlet.func_176734_d()) == null,
                            "fill capability only on correct outward inlet faces");
                    // Capacity is 250 mB scaled by frame volume over 36: size 3, depth 4 gives
                    // 250*9*4/36 = 250, and size 9, depth 12 gives 6750. The tank must also report
                    // that it cannot be drained.
                    int capacity = MaxwellEngine.tankCapacity(size);
                    require(engine.maxwellCapacity() == capacity
                            && capacity == Math.round(250 * size * size * depth / 36.0)
                            && rear.getTankProperties()[0].getCapacity() == capacity
                            && !rear.getTankProperties()[0].canDrain(), "tank scales with thrust, no extraction");
                    require(rear.fill(new FluidStack(FluidRegistry.WATER, 1000), true) == 0, "rejects water");
                    // A simulated overfill reports exactly capacity and leaves the stored amount
                    // at 0.
                    require(rear.fill(new FluidStack(fuel, capacity + 500), false) == capacity
                            && engine.maxwellFuel() == 0, "simulation respects capacity");
                    // Fills through two side ports land in one tank: with capacity 250 the left
                    // port takes 83 and the right port then accepts only 167; after that the rear
                    // port takes nothing and drain returns null.
                    int firstFill = capacity / 3;
                    require(leftInlet.fill(new FluidStack(fuel, firstFill), true) == firstFill
                            && rightInlet.fill(new FluidStack(fuel, capacity), true) == capacity - firstFill
                            && engine.maxwellFuel() == capacity
                            && rear.fill(new FluidStack(fuel, 1), true) == 0
                            && rear.drain(capacity, true) == null, "three inlets feed one bounded tank");
                    // Dry mass must match the sized formula, and every size above 3 must stay
                    // under 160 mass per thrust unit.
                    require(Math.abs(engine.maxwellDryMass() - MaxwellEngine.sizedDryMass(size)) < 1e-3
                            && (size == 3 || engine.maxwellDryMass() / engine.maxwellThrustUnits() < 160),
                            "larger drives weigh less per thrust unit");
                    // With these settings the thrust level follows only the flight-demand flag: 0
                    // without demand, 15 with it.
                    require(engine.maxwellThrustLevel(false) == 0 && engine.maxwellThrustLevel(true) == 15,
                            "automatic mode burns only on flight demand");
                    // The burn, save and capture sequence runs once, for the size-3 frame, where
                    // capacity is 250.
                    if (test == 0 && inlet == EnumFacing.NORTH) {
                        burnAndCarry(world, engine, rear, fuel);
                    }
                    // rear was fetched before dismantling and must refuse fills once the drive is
                    // gone.
                    engine.dismantle();
                    require(rear.fill(new FluidStack(fuel, 1), true) == 0,
                            "retired inlet refuses cached writes");
                    clear(world, engine, size);
                }
            }
        } finally {
            // Restores the world time even when a require throws mid-loop.
            world.func_72912_H().func_82572_b(weather);
        }
        System.out.println("[evmevel][reprolab] maxwell-runtime PASS assertions=" + checks
                + " frame sizes/facings/corners shared tank/input sides/analog/digital/inverted timing/carried fuel;"
                + " filled " + verifiedFuels);
    }

    /**
     * Runs timed-burn, persistence, fuel-type and capture checks on one drive that enters with a
     * full tank; each step relies on the fuel level and burn progress left by the one before. Per
     * the assertion messages, the first two DriveSettings flags give analog input here, digital
     * input at the second configure and inverted analog before capture.
     */
    private static void burnAndCarry(WorldServer world, TileEntityConstructor engine, IFluidHandler rear, Fluid fuel) {
        engine.configureDrive(new DriveSettings(true, false, 1, 8));
        engine.configureMachine(new NavigationScreenSettings(-1, false, 1, true, false), new int[0], false,
                127, 0, ChannelList.EMPTY);
        // On analog input, channel level 7 sets the active level to 7.
        engine.setChannelLevel(7);
        int size = engine.structureWidth();
        int capacity = engine.maxwellCapacity();
        // Burn progress is counted in micro-units, 1,000,000 per millibucket of fuel.
        int unit = 1000000;
        long burn = MaxwellEngine.burnMicroUnits(size, 7, 1.0);
        long fullBurn = MaxwellEngine.burnMicroUnits(size, 15, 1.0);
        // Most ticks whose total burn stays below one millibucket: at 30,000 per tick that is 33
        // ticks, 990,000 micro-units, with the tank still full.
        int partialTicks = (int) ((unit - 1) / burn);
        for (int tick = 0; tick < partialTicks; tick++) {
            tick(world, engine);
        }
        require(engine.maxwellFuel() == capacity && engine.maxwellActiveLevel() == 7,
                "analog burn leaves sub-millibucket progress");
        NBTTagCompound partialSave = engine.func_189515_b(new NBTTagCompound());
        // The save must hold the exact micro-unit sum, under the new key only.
        require(partialSave.func_74762_e("MaxwellBurnMicro") == partialTicks * burn
                        && !partialSave.func_74764_b("MaxwellBurnUnits"),
                "burn progress saves in micro-units");
        // Reloads from that save, then one more tick pushes the sum past 1,000,000 so exactly one
        // millibucket is used.
        engine.func_145839_a(partialSave);
        tick(world, engine);
        require(engine.maxwellFuel() == capacity - 1, "fractional burn progress survives save and reload");
        // Progress left after the first millibucket: with burn 30,000 it is 34*30,000 - 1,000,000
        // = 20,000.
        long nextThreshold = (partialTicks + 1) * burn - unit;
        // Full-burn ticks to the next millibucket, rounded up: with fullBurn 64,000 it is
        // ceil(980,000 / 64,000) = 16. The loop runs one fewer so fuel stays at capacity - 1 until
        // the tick after it.
        int ticksToNext = (int) ((unit - nextThreshold + fullBurn - 1) / fullBurn);
        engine.configureDrive(new DriveSettings(false, false, 1, 8));
        // In digital mode a nonzero level, here 1, gives active level 15.
        engine.setChannelLevel(1);
        for (int tick = 0; tick < ticksToNext - 1; tick++) {
            tick(world, engine);
        }
        require(engine.maxwellFuel() == capacity - 1 && engine.maxwellActiveLevel() == 15,
                "digital input gives full afterburner");
        tick(world, engine);
        require(engine.maxwellFuel() == capacity - 2, "full throttle burns the sized per-tick amount");
        engine.purgeMaxwell();
        require(engine.maxwellFuel() == 0 && engine.maxwellActiveLevel() == 0,
                "purge empties and extinguishes the tank");
        // Builds a save in the older layout: fuel as a 1000 mB FluidStack compound, no micro-unit
        // key, and progress under MaxwellBurnUnits.
        NBTTagCompound legacySave = engine.func_189515_b(new NBTTagCompound());
        NBTTagCompound legacyFuel = new FluidStack(fuel, 1000).writeToNBT(new NBTTagCompound());
        legacySave.func_74782_a("MaxwellFuel", legacyFuel);
        legacySave.func_82580_o("MaxwellBurnMicro");
        legacySave.func_74768_a("MaxwellBurnUnits", 1500);
        engine.func_145839_a(legacySave);
        // Resaving without burning must keep the older key and value rather than convert to
        // micro-units.
        NBTTagCompound resaved = engine.func_189515_b(new NBTTagCompound());
        require(engine.maxwellFuel() == 1000 && resaved.func_74762_e("MaxwellBurnUnits") == 1500
                        && !resaved.func_74764_b("MaxwellBurnMicro"),
                "3.0 fuel and unchanged partial burn retain the exact saved representation");
        // At size 3 the 1000 mB loaded exceeds the 250 mB capacity, so 0 is expected; a drive with
        // more than 1000 mB capacity would take 1.
        require(rear.fill(new FluidStack(fuel, 1), true) == (capacity > 1000 ? 1 : 0),
                "an over-full 3.0 tank accepts no fuel until it burns below capacity");
        engine.purgeMaxwell();
        String[] supportedFuels = {"refined_fuel", "ethanol", "fuelium", "rocketfuel", "fuelgc", "fuel"};
        for (String supportedFuel : supportedFuels) {
            Fluid installed = FluidRegistry.getFluid(supportedFuel);
            // Each name is tried only if registered, and "fuel" also needs galacticraftcore
            // loaded. After one accepted millibucket the tank holds that fuel, so a simulated fill
            // of a different fuel must be refused; the purge resets for the next name.
            if (installed != null && (!supportedFuel.equals("fuel") || Loader.isModLoaded("galacticraftcore"))) {
                require(rear.fill(new FluidStack(installed, 1), true) == 1,
                        "accepts installed " + installed.getName());
                verifiedFuels.add(installed.getName());
                if (installed != fuel) {
                    require(rear.fill(new FluidStack(fuel, 1), false) == 0, "refuses mixing two accepted fuels");
                }
                engine.purgeMaxwell();
            }
        }
        // Leaves 100 mB of room, with at least one millibucket: 150 of 250 at size 3.
        int carried = Math.max(1, capacity - 100);
        require(rear.fill(new FluidStack(fuel, carried), true) == carried, "refill before capture");
        engine.configureDrive(new DriveSettings(true, true, 1, 8));
        engine.setChannelLevel(11);
        // Inverted analog input gives 15 - 11 = 4.
        require(engine.maxwellThrustLevel(false) == 4, "inversion subtracts the analog input from 15");
        EntityGroundVehicle vehicle = capture(world, engine);
        try {
            TileEntityConstructor captured = findEngine(vehicle);
            require(captured.maxwellFuel() == carried, "carried snapshot keeps exact tank contents");
            // The carried engine's own inlet-face port; filling 250 mB takes only the 100 mB of
            // room.
            IFluidHandler hose = inlet(captured, captured.facing());
            require(hose.fill(new FluidStack(fuel, 250), true) == capacity - carried
                    && captured.maxwellFuel() == capacity, "live carried capability feeds the owner tank");
            // Writes live tile state into the vehicle structure before that cell's saved NBT is
            // read.
            vehicle.signals.persist();
            NBTTagCompound liveSave = vehicle.structure.at(captured.func_174877_v()).tileData();
            require(liveSave.func_74775_l("MaxwellFuel").func_74762_e("Amount") == capacity,
                    "vehicle saves the tank through the normal dirty-tile path");
            VehicleWeight weight = new VehicleWeight(vehicle.structure, vehicle.view);
            // Calls step until it returns true, so the whole structure is weighed before result is
            // read.
            while (!weight.step(1024, Long.MAX_VALUE)) {
            }
            // Expected total for one engine with a full tank lies in 160..210.
            require(weight.result().units >= 160.0 && weight.result().units < 210.0,
                    "weight includes one engine and its fuel without counting every reservation");
        } finally {
            // Removes the vehicle even if a check above throws.
            vehicle.func_70106_y();
        }
    }

    /**
     * Returns the first carried tile that is a constructor in Maxwell mode, or throws
     * IllegalStateException when none is.
     */
    private static TileEntityConstructor findEngine(EntityGroundVehicle vehicle) {
        for (TileEntity tile : vehicle.view.tiles.values()) {
            if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).maxwell()) {
                return (TileEntityConstructor) tile;
            }
        }
        throw new IllegalStateException("Missing carried engine");
    }

    /**
     * Advances the world total time by one, then runs one engine update; run's finally restores
     * the time.
     */
    private static void tick(WorldServer world, TileEntityConstructor engine) {
        world.func_72912_H().func_82572_b(world.func_82737_E() + 1);
        engine.func_73660_a();
    }

    /**
     * offset is the engine position minus its pivot, the low corner of the structure; every cell
     * of the width×height×depth box from there is copied with its block state and tile NBT, the
     * NBT translated by -offset so cells are relative to that corner. The vehicle gets a crew from
     * DriveRuntimeChecks.withCrew, is placed 12 blocks above ROOT, and its signals are opened and
     * ticked once before it is returned.
     */
    public static EntityGroundVehicle capture(WorldServer world, TileEntityConstructor engine) {
        List<VehicleStructure.Cell> captured = new ArrayList<VehicleStructure.Cell>();
        BlockPos offset = engine.func_174877_v().func_177973_b(engine.pivot());
        for (BlockPos cell : BlockPos.func_177980_a(offset,
                offset.func_177982_a(engine.structureWidth() - 1, engine.structureHeight() - 1,
                        engine.structureDepth() - 1))) {
            TileEntity tile = world.func_175625_s(cell);
            NBTTagCompound data = VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()),
                    BlockPos.field_177992_a.func_177973_b(offset));
            captured.add(new VehicleStructure.Cell(cell.func_177973_b(offset), world.func_180495_p(cell), data));
        }
        EntityGroundVehicle vehicle = new EntityGroundVehicle(world);
        vehicle.install(DriveRuntimeChecks.withCrew(captured, engine.facing()));
        vehicle.func_70107_b(ROOT.func_177958_n(), ROOT.func_177956_o() + 12, ROOT.func_177952_p());
        vehicle.signals.open();
        vehicle.signals.tick();
        return vehicle;
    }

    /**
     * Sets the layout's X and Z extents, size levels high, to air from the same low corner as
     * capture; the core cell is skipped in the loop and cleared last.
     */
    private static void clear(WorldServer world, TileEntityConstructor engine, int size) {
        BlockPos offset = engine.func_174877_v().func_177973_b(engine.pivot());
        for (BlockPos cell : BlockPos.func_177980_a(offset,
                offset.func_177982_a(engine.layout().extentX() - 1, size - 1, engine.layout().extentZ() - 1))) {
            if (!cell.equals(engine.func_174877_v())) {
                world.func_180501_a(cell, Blocks.field_150350_a.func_176223_P(), 2);
            }
        }
        world.func_180501_a(engine.func_174877_v(), Blocks.field_150350_a.func_176223_P(), 2);
    }

    /**
     * Every call counts toward checks; a false condition stops the run with the claim in the
     * message.
     */
    private static void require(boolean valid, String claim) {
        checks++;
        if (!valid) {
            throw new IllegalStateException("Maxwell Drive: " + claim);
        }
    }
}
