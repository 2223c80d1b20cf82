/*
 * Drives a staged in-game check, from the client tick, that a Thermal Dynamics Fluiduct carrying
 * fuel between a Mekanism tank and a Maxwell drive survives conversion into a vehicle, parking,
 * save and reload, and powered Flight. tick runs on the client, checks what the client shows of
 * the vehicle's ducts, and hands one call of advance at a time to the server side through a
 * Future. advance acts on the current stage and either waits, moves on with next, or throws
 * through require. All progress lives in static fields shared by both threads, and subtracting
 * origin turns world positions into coordinates within the vehicle's own view. The run passes when
 * stage 6 returns true, and fails on any IllegalStateException or when one stage reaches 400
 * calls.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockAPU;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityVehicleController;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class VehicleDuctFuelLiveChecks {
	/**
	 * ROOT is the fixed anchor for the whole build; CONTROL is its direct neighbour and holds the
	 * controller that VehicleScan starts from.
	 */
	private static final BlockPos ROOT = new BlockPos(229, 122, 149), CONTROL = ROOT.func_177974_f();
	/**
	 * Four supply tanks, one for each APU route built by placeApuRoutes. Index 0 is the only route
	 * expected to deliver, while indices 1 to 3 each get one blocking setting in configureServo.
	 */
	private static final BlockPos[] APU_TANKS = {
		ROOT.func_177982_a(3, 0, 3), ROOT.func_177982_a(3, 0, 6), ROOT.func_177982_a(3, 0, 9), ROOT.func_177982_a(3, 0, 1)
	};
	/**
	 * Amount put into each APU supply tank in round 0; stage 3 checks that the active APU's fuel
	 * plus what is left in its tank never exceeds it.
	 */
	private static final int APU_TANK_SAMPLE = 1200;
	/**
	 * Outstanding server task; tick submits no new one until this one completes.
	 */
	private static Future<Boolean> pending;
	/**
	 * stage selects the branch of advance, ticks counts calls within the current stage, and round
	 * is 0 for the convert-and-park pass and 1 for the reload-and-fly pass.
	 */
	private static int stage, ticks, round;
	/**
	 * World positions recorded in stages 0 and 1; origin comes from the vehicle scan.
	 */
	private static BlockPos engine, tank, secondTank, origin, blocked;
	private static BlockPos[] ducts;
	/**
	 * Written by the server task and read by sampleVisuals on the client thread, which is why it
	 * is volatile.
	 */
	private static volatile EntityGroundVehicle craft;
	/**
	 * Entity id of the last craft whose client-side ducts passed sampleVisuals, or -1 before that.
	 * Stages 3 and 5 wait for it to match the current craft, so the server steps never run ahead
	 * of the client check.
	 */
	private static volatile int visualVehicle = -1;
	private static String attachmentShape;
	/**
	 * totalFuel is loaded into each of the two supply tanks, and the reserves are the tank levels
	 * when Flight starts. lastTankAmount starts at -1, so the first reading always counts as a
	 * change and resets stableFuelTicks.
	 */
	private static int totalFuel, flightReserve, secondReserve, lastTankAmount = -1, stableFuelTicks;

	private VehicleDuctFuelLiveChecks() {
	}

	/**
	 * Returns true once the whole run has passed. An exception thrown inside advance reaches this
	 * caller through Future.get, wrapped as an ExecutionException.
	 */
	public static boolean tick(Minecraft client) throws Exception {
		if (client.field_71462_r != null) client.func_147108_a(null);
		client.field_71474_y.field_82881_y = false;
		// A finished task that returned false only frees the slot. The client sample then runs
		// before the next task is submitted, so the server sees a current visualVehicle.
		if (pending != null) {
			if (!pending.isDone()) return false;
			if (pending.get()) return true;
			pending = null;
		}
		sampleVisuals(client);
		// Each task runs one advance call against dimension 0 and the first listed player as
		// actor.
		pending = client.func_71401_C().func_175586_a(() -> advance(client.func_71401_C().func_71218_a(0),
			client.func_71401_C().func_184103_al().func_181057_v().get(0)));
		return false;
	}

	/**
	 * Runs once for each task that tick submits. It returns true only from stage 6, after every
	 * check there has passed.
	 */
	private static boolean advance(WorldServer world, EntityPlayerMP actor) {
		// next and the round reset both set ticks to 0, so this is a limit per stage; stage 1
		// applies a tighter limit of 240.
		if (++ticks >= 400) {
			require(false, "stage completes in time");
		}
		// Stage 0 builds the whole site in one call: a cleared box, floor layers, wheels, seat and
		// controller, a Maxwell drive fed by two tank-and-duct lines, and the four APU routes.
		if (stage == 0) {
			require(Loader.isModLoaded("thermaldynamics"), "Thermal Dynamics installed for the reported Fluiduct");
			actor.func_71033_a(GameType.CREATIVE);
			actor.field_71075_bZ.field_75100_b = true;
			actor.func_71016_p();
			actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 3.5, ROOT.func_177956_o() + 3,
				ROOT.func_177952_p() - 2.5, 0F, 12F);
			// The box reaches 4 below ROOT on each axis and 44, 8 and 26 beyond it, which encloses
			// everything built below.
			for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -4, -4), ROOT.func_177982_a(44, 8, 26))) {
				world.func_175726_f(at);
				world.func_175713_t(at);
				world.func_175698_g(at);
			}
			// Two block layers: a wide one three below ROOT, and one under the 12 by 23 craft
			// footprint one below ROOT.
			for (int x = -3; x <= 14; x++) for (int z = -3; z <= 25; z++)
				world.func_180501_a(ROOT.func_177982_a(x, -3, z), Blocks.field_150348_b.func_176223_P(), 2);
			for (int x = 0; x <= 11; x++) for (int z = 0; z <= 22; z++)
				world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
			Block wheel = null;
			// The first BlockWheel in the registry is used, and the run fails if there is none.
			for (Block block : Block.field_149771_c) if (block instanceof BlockWheel) {
				wheel = block;
				break;
			}
			require(wheel != null, "wheel available");
			// Wheels go at three corners of the footprint, two below ROOT.
			for (BlockPos point : new BlockPos[] { ROOT.func_177982_a(0, -2, 0), ROOT.func_177982_a(11, -2, 0),
				ROOT.func_177982_a(11, -2, 22) }) world.func_180501_a(point, wheel.func_176223_P(), 2);
			world.func_180501_a(ROOT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
			ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT, world.func_180495_p(ROOT), actor,
				new ItemStack(ModBlocks.PILOT_SEAT));
			world.func_180501_a(CONTROL, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
			ModBlocks.VEHICLE_CONTROLLER.func_180633_a(world, CONTROL, world.func_180495_p(CONTROL),
				actor, new ItemStack(ModBlocks.VEHICLE_CONTROLLER));

			engine = ROOT.func_177982_a(7, 0, 14);
			// The drive is assembled at engine facing west; its west port fixes where the first
			// fuel line goes.
			TileEntityConstructor drive = MaxwellRuntimeChecks.assemble(world, engine, 3, EnumFacing.WEST, 0, 0);
			BlockPos inlet = drive.maxwellPort(EnumFacing.WEST);
			// The main supply tank sits under the second duct of the line. That is why the Servo
			// is fitted from the tank's upper face and configured on that duct's DOWN side.
			tank = inlet.func_177985_f(2).func_177977_b();
			Block fuelTank = Block.func_149684_b("evmevel:hexagonal_fuel_tank");
			world.func_180501_a(tank, Block.func_149684_b("mekanism:machineblock2").func_176203_a(11), 2);
			Block fluiduct = Block.func_149684_b("thermaldynamics:duct_16");
			require(fluiduct != null && fluiduct != Blocks.field_150350_a, "Thermal Fluiduct installed");
			// ducts[0] touches the inlet and ducts[1] sits over the tank. Stage 1 expects ducts[0]
			// to show a tile connection east and a duct arm west.
			ducts = new BlockPos[] { inlet.func_177976_e(), inlet.func_177985_f(2) };
			for (BlockPos duct : ducts) {
				world.func_180501_a(duct, fluiduct.func_176203_a(0), 3);
				fluiduct.func_180633_a(world, duct, world.func_180495_p(duct), actor, new ItemStack(fluiduct));
			}
			// A third duct beside ducts[0]. Both of their shared faces are set BLOCKED, so this
			// branch must stay closed on the server and on the client.
			blocked = ducts[0].func_177978_c();
			world.func_180501_a(blocked, fluiduct.func_176203_a(0), 3);
			setBlocked(world.func_175625_s(ducts[0]), EnumFacing.NORTH);
			setBlocked(world.func_175625_s(blocked), EnumFacing.SOUTH);

			Item servo = Item.func_111206_d("thermaldynamics:servo");
			require(servo != null, "Thermal Servo item installed");
			actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(servo, 1, 4));
			// The Servo is placed through the item's own use handler on the tank, and the result
			// must be SUCCESS. The hand is emptied again afterwards.
			require(servo.func_180614_a(actor, world, tank, EnumHand.MAIN_HAND,
				EnumFacing.UP, .5F, .5F, .5F) == EnumActionResult.SUCCESS,
				"ordinary Servo placement on the tank side of the Fluiduct");
			actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
			// With all three flags false, the servo keeps redstone mode 0 and its flags as placed.
			configureServo(world.func_175625_s(ducts[1]), EnumFacing.DOWN, false, false, false);

			// The second line starts past the south port. Its tank sits directly under the pipe
			// and copies the first tank's block state, so tankHandler's class check passes there
			// too.
			BlockPos secondPipe = drive.maxwellPort(EnumFacing.SOUTH).func_177968_d();
			secondTank = secondPipe.func_177977_b();
			world.func_180501_a(secondTank, world.func_180495_p(tank), 2);
			world.func_180501_a(secondPipe, fluiduct.func_176203_a(0), 3);
			actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(servo, 1, 4));
			require(servo.func_180614_a(actor, world, secondTank, EnumHand.MAIN_HAND,
				EnumFacing.UP, .5F, 1F, .5F) == EnumActionResult.SUCCESS, "fit second extraction Servo");
			configureServo(world.func_175625_s(secondPipe), EnumFacing.DOWN, false, false, false);
			actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);

			// Each tank gets 14,000, and each fill must accept all of it. The sum, 28,000, is the
			// budget used by fuelInTransit and by the stage 2 bound.
			totalFuel = 14_000;
			require(tankHandler(world.func_175625_s(secondTank))
				.fill(new FluidStack(fuel(), totalFuel), true) == totalFuel, "fill second reserve");
			require(tankHandler(world.func_175625_s(tank))
				.fill(new FluidStack(fuel(), totalFuel), true) == totalFuel, "filled the carried Hex Tank with fuel");
			placeApuRoutes(world, actor, fuelTank, fluiduct, servo);
			// Deferred tile loads for the world are flushed before stage 1 starts reading tiles.
			DeferredTileLoad.flush(world);
			next();
			return false;
		}

		// Stage 1 waits for the fuel to settle, then checks the duct shapes, scans the vehicle and
		// requests conversion.
		if (stage == 1) {
			TileEntityConstructor drive = (TileEntityConstructor)world.func_175625_s(engine);
			int stored = stored(world.func_175625_s(tank));
			if (stored != lastTankAmount) {
				lastTankAmount = stored;
				stableFuelTicks = 0;
			} else {
				stableFuelTicks++;
			}
			String flow = "tank=" + stored + " drive=" + drive.maxwellFuel() + "/" + drive.maxwellCapacity()
				+ " ducts=" + fuelInTransit(world) + " fuel=" + fuel().getName();
			if (ticks % 40 == 0) System.out.println("[evmevel] vehicle-duct-fuel flow " + flow);
			require(ticks < 240, "fuel reaches the Maxwell inlet through the Fluiduct: " + flow);
			// For example: at call 60 or later, with the tank unchanged for 10 calls, the drive
			// full and fuelInTransit at 200, the checks below run.
			if (ticks >= 60 && stableFuelTicks >= 10 && drive.maxwellFuel() >= drive.maxwellCapacity() && fuelInTransit(world) != 0) {
				require("TILE_CONNECTION".equals(shape(world.func_175625_s(ducts[0]), EnumFacing.EAST)),
					"parked Fluiduct reaches the Maxwell inlet");
				require("DUCT".equals(shape(world.func_175625_s(ducts[0]), EnumFacing.WEST)),
					"parked Fluiduct joins its neighbor");
				require("NONE".equals(shape(world.func_175625_s(ducts[0]), EnumFacing.NORTH)),
					"parked blocked branch stays shut");
				// Recorded so that sampleVisuals can compare the client's Servo shape with the
				// server's.
				attachmentShape = shape(world.func_175625_s(ducts[1]), EnumFacing.DOWN);
				require(!"NONE".equals(attachmentShape), "parked tank side has the Servo shape");

				VehicleScan scan = new VehicleScan(world, CONTROL);
				scan.holdSource();
				scan.measureWeight();
				try {
					// The scan advances in steps of 256, at most 400 times, and the source is
					// released even if a step throws.
					for (int i = 0; i < 400 && !scan.step(256); i++) {
					}
				} finally {
					scan.releaseSource();
				}
				require(scan.error == null && scan.result != null, "round " + round
					+ " scan admits the fuelled Fluiduct between the Mekanism tank and the Maxwell inlet: " + scan.error);
				origin = scan.origin;
				// Screen mode 1 on the parked controller starts the conversion that stage 2 waits
				// on.
				VehicleService.screenMode(actor, CONTROL, null, 1);
				next();
				return false;
			}
			return false;
		}

		if (stage == 2) {
			TileEntity raw = world.func_175625_s(CONTROL);
			// Waits at least 10 calls, and until the controller is no longer converting and no
			// transfer is pending or busy.
			if (ticks < 10 || ((raw instanceof TileEntityVehicleController)
				&& ((TileEntityVehicleController)raw).converting) || VehicleTransfer.pending(world)
				|| VehicleTransfer.busy(world)) {
				return false;
			}
			craft = null;
			// Any live vehicle entity whose distance value to ROOT is under 900 qualifies; when
			// there are several, the last one listed wins.
			for (Entity e : world.field_72996_f) if (e instanceof EntityGroundVehicle
				&& !e.field_70128_L && e.func_174818_b(ROOT) < 900) craft = (EntityGroundVehicle)e;
			require(craft != null && craft.structure != null,
				"round " + round + " Vehicle Status Taxi request converts the craft with its Fluiduct");
			require(world.func_175623_d(ducts[0]) && world.func_175623_d(tank),
				"round " + round + " Fluiduct and tank moved onto the craft");
			// Only the cells that were the two supply tanks and the Maxwell drives are counted. The
			// total must stay within both tanks' load, because fuel cannot appear during conversion.
			int carried = 0;
			for (VehicleStructure.Cell cell : craft.structure.cells) {
				TileEntity tile = craft.view.func_175625_s(cell.pos);
				if (cell.pos.equals(tank.func_177973_b(origin))
					|| cell.pos.equals(secondTank.func_177973_b(origin))) carried += stored(tile);
				if (tile instanceof TileEntityConstructor && ((TileEntityConstructor)tile).maxwell())
					carried += ((TileEntityConstructor)tile).maxwellFuel();
			}
			// For example, 12,000 and 13,500 in the tanks plus 1,000 in the drive give 26,500,
			// which is within 28,000; a total of 0 fails.
			require(carried > 0 && carried <= 2 * totalFuel,
				"round " + round + " carried fuel stays bounded by the loaded amount: " + carried);
			// The APU supply tanks are filled only in round 0, and through the craft's view, so
			// the routes are tested while carried.
			if (round == 0) for (BlockPos at : APU_TANKS)
				require(apuTank(at).fill(new FluidStack(fuel(), APU_TANK_SAMPLE), true) == APU_TANK_SAMPLE,
					"fill carried APU supply tank");
			next();
			return false;
		}

		if (stage == 3) {
			if (round == 0) {
				TileEntityAPU active = apu(APU_TANKS[0]);
				// RF demand of 40 is applied on every call of this stage, not only at the check.
				active.supply(40, false);
				// The check runs exactly once, on call 30.
				if (ticks == 30) {
					require(active.running() && active.fuel() > 0
						&& apuTank(APU_TANKS[0]).tank.getFluidAmount() < APU_TANK_SAMPLE,
						"powered Resonant Servo transfers Refined Fuel into a carried APU under RF demand");
					require(active.energy() > 0 && active.fuel() + apuTank(APU_TANKS[0]).tank.getFluidAmount()
						<= APU_TANK_SAMPLE, "the APU generates RF and fuel is conserved");
					// Routes 1 to 3 must leave their APU fuel at 0 and their tank at the full
					// 1200.
					for (int i = 1; i < APU_TANKS.length; i++)
						require(apu(APU_TANKS[i]).fuel() == 0 && apuTank(APU_TANKS[i]).tank.getFluidAmount()
							== APU_TANK_SAMPLE, "disabled, rejecting or fitted filter leaves its Tank and APU untouched, route " + i);
					System.out.println("[evmevel] vehicle-duct-fuel APU demand PASS fuel=" + active.fuel()
						+ " rf=" + active.energy() + " source=" + apuTank(APU_TANKS[0]).tank.getFluidAmount()
						+ " disabled/rejecting/filter inventory unchanged");
				}
			}
			// Proceeds only from call 30 on, with the craft grounded, stopped and already sampled
			// on the client under its entity id.
			if (ticks < 30 || !craft.field_70122_E || !craft.stopped() || visualVehicle != craft.func_145782_y()) return false;
			if (round == 1) {
				// Round 1 saves the craft, removes it and spawns a fresh entity from the saved
				// NBT. The new id no longer matches visualVehicle until sampleVisuals sees it, and
				// stage 5 waits for that.
				NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
				EntityGroundVehicle restored = new EntityGroundVehicle(world);
				restored.func_70020_e(saved);
				world.func_72973_f(craft);
				require(world.func_72838_d(restored), "reload the saved Taxi with its native Thermal NBT");
				craft = restored;
			}
			if (round == 1) {
				// Round 1 skips parking in stage 4 and goes straight to Flight.
				stage = 5;
				ticks = 0;
				return false;
			}
			// Screen mode 0 on the craft's own controller parks it; stage 4 waits for the entity
			// to be dead.
			VehicleService.screenMode(actor, craft.structure.controller().pos, craft, 0);
			next();
			return false;
		}

		if (stage == 4) {
			if (!craft.field_70128_L || VehicleTransfer.pending(world) || VehicleTransfer.busy(world) || ticks < 10) return false;
			// After parking, the controller tile must be back at CONTROL and each duct reported as
			// onboard by TransferNetworkCompat.
			require(world.func_175625_s(CONTROL) instanceof TileEntityVehicleController,
				"parked controller returns to its place");
			for (BlockPos duct : ducts) require(TransferNetworkCompat.onboard(
				world.func_175625_s(duct)), "parked Fluiduct returns to the native world at " + duct);
			// Resets for round 1: back to stage 1, with lastTankAmount at -1 so settling is
			// measured afresh.
			round = 1;
			stage = 1;
			ticks = 0;
			lastTankAmount = -1;
			return false;
		}

		// Until the client has sampled the reloaded craft, this condition is false and the call
		// falls through to return false.
		if (stage == 5 && visualVehicle == craft.func_145782_y()) {
			require(craft.board(actor), "pilot boards reloaded craft");
			craft.hover = true;
			// The hover target is 24 above the craft, which is moved there before Flight is
			// requested.
			craft.hoverTarget = craft.field_70163_u + 24;
			craft.func_70107_b(craft.field_70165_t, craft.hoverTarget, craft.field_70161_v);
			craft.requestFlight(actor);
			require(craft.flying(), "entered powered Flight");
			// Both reserves are read from the craft's view and must exceed 500, so there is fuel
			// left to draw.
			flightReserve = stored(craft.view.func_175625_s(tank.func_177973_b(origin)));
			secondReserve = stored(craft.view.func_175625_s(secondTank.func_177973_b(origin)));
			require(flightReserve > 500 && secondReserve > 500, "reserve available for Flight: " + flightReserve);
			// Purging the drive gives the servos room to refill it during Flight.
			require(drive().purgeMaxwell(), "make room in flying drive");
			next();
			return false;
		}
		if (stage == 6) {
			require(craft.flying(), "remains in Flight while reserve feeds drive");
			if (ticks < 70) return false;
			// After 70 calls, each draw is the drop in that tank since Flight began.
			int used = flightReserve - stored(craft.view.func_175625_s(tank.func_177973_b(origin)));
			int secondUsed = secondReserve - stored(craft.view.func_175625_s(secondTank.func_177973_b(origin)));
			require(used > 0 && secondUsed > 0, "both independent fuel lines deliver during Flight");
			// A save-and-load round trip into an entity that is never spawned; it is disposed of
			// in finally even when a check fails.
			EntityGroundVehicle restored = new EntityGroundVehicle(world);
			try {
				restored.func_70020_e(craft.func_189511_e(new NBTTagCompound()));
				for (BlockPos supply : new BlockPos[] { tank, secondTank }) {
					BlockPos local = supply.func_177973_b(origin);
					require(stored(restored.view.func_175625_s(local)) == stored(craft.view.func_175625_s(local)),
						"spent tank contents survive Flight save");
				}
				require(((TileEntityConstructor)restored.view.func_175625_s(engine.func_177973_b(origin))).maxwellFuel()
					== drive().maxwellFuel(), "refilled drive contents survive Flight save");
			} finally {
				restored.func_70106_y();
			}
			// The combined draw must exceed what the drive now holds. For example, draws of 300
			// and 250 against 400 left in the drive pass, while 200 and 150 would not.
			require(drive().maxwellFuel() > 0 && drive().maxwellActiveLevel() > 0
				&& used + secondUsed > drive().maxwellFuel(),
				"servo replenishes burning drive during Flight: reserve spent=" + used
					+ " drive=" + drive().maxwellFuel());
			System.out.println("[evmevel] vehicle-duct-fuel Flight PASS reserve draws=" + used
				+ "+" + secondUsed + " drive fuel=" + drive().maxwellFuel());
			System.out.println("[evmevel] vehicle-duct-fuel PASS fuelled Thermal Fluiduct converts, parks, "
				+ "and reloads; native client duct arms, Servo shape and closed branch");
			return true;
		}
		return false;
	}

	/**
	 * Requires, by class name, that the tile is Mekanism's fluid tank, then returns its fluid
	 * capability from the UP face.
	 */
	private static IFluidHandler tankHandler(TileEntity tile) {
		require(tile != null && tile.getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank"),
			"real Mekanism tank at supply");
		return tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.UP);
	}

	/**
	 * A simulated drain of the maximum reads the whole contents without removing any; an empty
	 * result counts as 0.
	 */
	private static int stored(TileEntity tile) {
		FluidStack fluid = tankHandler(tile).drain(Integer.MAX_VALUE, false);
		return fluid == null ? 0 : fluid.amount;
	}

	/**
	 * Finds the drive inside the craft's view; it needs origin from stage 1 and craft from stage
	 * 2.
	 */
	private static TileEntityConstructor drive() {
		return (TileEntityConstructor)craft.view.func_175625_s(engine.func_177973_b(origin));
	}

	private static TileEntityHexTank apuTank(BlockPos at) {
		return (TileEntityHexTank)craft.view.func_175625_s(at.func_177973_b(origin));
	}

	/**
	 * The APU sits two steps from its supply, matching the supply, pipe and receiver layout in
	 * placeApuRoutes.
	 */
	private static TileEntityAPU apu(BlockPos tank) {
		return (TileEntityAPU)craft.view.func_175625_s(tank.func_177965_g(2).func_177973_b(origin));
	}

	/**
	 * Here tank is the hex fuel tank block passed in, not the field of the same name.
	 */
	private static void placeApuRoutes(WorldServer world, EntityPlayerMP actor, Block tank,
			Block duct, Item servo) {
		Block apu = Block.func_149684_b("evmevel:apu");
		for (int i = 0; i < APU_TANKS.length; i++) {
			BlockPos supply = APU_TANKS[i];
			BlockPos pipe = supply.func_177974_f(), receiver = pipe.func_177974_f();
			world.func_180501_a(supply, tank.func_176223_P().func_177226_a(BlockAnimatedScreenSelector.FACING,
				EnumFacing.EAST), 3);
			world.func_180501_a(pipe, duct.func_176203_a(0), 3);
			world.func_180501_a(receiver, apu.func_176223_P().func_177226_a((IProperty)BlockAPU.FACING, EnumFacing.NORTH), 3);
			actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(servo, 1, 4));
			require(servo.func_180614_a(actor, world, supply, EnumHand.MAIN_HAND, EnumFacing.EAST, .5F, .5F, .5F)
				== EnumActionResult.SUCCESS, "fit real Resonant Servo for APU route " + i);
			// The Servo is configured on the pipe's WEST face, toward the supply. Route i gets
			// only its own setting: 0 is plain, 1 sets redstone mode 2, 2 clears flag bit 0, and 3
			// has a filter item in slot 0.
			configureServo(world.func_175625_s(pipe), EnumFacing.WEST, i == 1, i == 2, i == 3);
		}
		actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
	}

	/**
	 * Reaches Thermal Dynamics classes by reflection through the tile's own class loader, and
	 * changes the attachment by writing its NBT, editing it and reading it back.
	 */
	private static void configureServo(TileEntity pipe, EnumFacing side,
			boolean requireSignal, boolean rejectAll, boolean occupiedFilter) {
		try {
			ClassLoader loader = pipe.getClass().getClassLoader();
			Class<?> tile = loader.loadClass("cofh.thermaldynamics.duct.tiles.TileGrid");
			Class<?> part = loader.loadClass("cofh.thermaldynamics.duct.Attachment");
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			Object servo = lookup.findVirtual(tile, "getAttachment", MethodType.methodType(part, int.class))
				.invoke(pipe, side.func_176745_a());
			NBTTagCompound saved = new NBTTagCompound();
			MethodType nbt = MethodType.methodType(void.class, NBTTagCompound.class);
			lookup.findVirtual(part, "writeToNBT", nbt).invoke(servo, saved);
			// rsMode is written on every call, either 2 or 0, so any earlier value is overwritten.
			saved.func_74774_a("rsMode", (byte)(requireSignal ? 2 : 0));
			// Clears only bit 0 of Flags and keeps the other bits.
			if (rejectAll) saved.func_74774_a("Flags", (byte)(saved.func_74771_c("Flags") & ~1));
			if (occupiedFilter) {
				// The filter stack is stored in slot 0 of an Inventory list.
				NBTTagCompound item = new ItemStack(Items.field_151131_as).func_77955_b(new NBTTagCompound());
				item.func_74768_a("Slot", 0);
				NBTTagList inventory = new NBTTagList();
				inventory.func_74742_a(item);
				saved.func_74782_a("Inventory", inventory);
			}
			lookup.findVirtual(part, "readFromNBT", nbt).invoke(servo, saved);
		} catch (Throwable failed) {
			throw new IllegalStateException("Cannot configure native test Servo", failed);
		}
	}

	/**
	 * Runs on the client thread before each task is submitted, and checks each craft entity id
	 * only once.
	 */
	private static void sampleVisuals(Minecraft client) {
		EntityGroundVehicle active = craft;
		if (active == null || visualVehicle == active.func_145782_y()) return;
		// The client entity is looked up by the server entity's id; while it is absent or has no
		// view, the method returns quietly and retries on the next tick.
		Entity raw = client.field_71441_e.func_73045_a(active.func_145782_y());
		if (!(raw instanceof EntityGroundVehicle)) return;
		VehicleWorld view = ((EntityGroundVehicle)raw).view;
		if (view == null) return;
		TileEntity inlet = view.func_175625_s(ducts[0].func_177973_b(origin));
		TileEntity servo = view.func_175625_s(ducts[1].func_177973_b(origin));
		TileEntity closed = view.func_175625_s(blocked.func_177973_b(origin));
		require(inlet != null && servo != null && closed != null,
			"the client loaded all three actual Fluiducts from the Taxi snapshot");
		String east = shape(inlet, EnumFacing.EAST), west = shape(inlet, EnumFacing.WEST);
		require("TILE_CONNECTION".equals(east) && "DUCT".equals(west),
			"carried renderer reaches the Maxwell and adjacent Fluiduct: " + east + "/" + west);
		// The Servo duct must show a duct arm east and the same DOWN shape the server recorded in
		// stage 1.
		require("DUCT".equals(shape(servo, EnumFacing.EAST)) && attachmentShape.equals(shape(servo, EnumFacing.DOWN)),
			"both inter-duct arm and native Servo shape survive capture");
		require("NONE".equals(shape(inlet, EnumFacing.NORTH)) && "NONE".equals(shape(closed, EnumFacing.SOUTH)),
			"both blocked faces stay closed");
		System.out.println("[evmevel] vehicle-duct-fuel client rendered edges " + east + "/" + west
			+ "/" + attachmentShape + " entity=" + active.func_145782_y());
		visualVehicle = active.func_145782_y();
	}

	/**
	 * Returns the constant name of the duct's visual connection type for the face index, such as
	 * the NONE, DUCT or TILE_CONNECTION that callers compare against.
	 */
	private static String shape(TileEntity duct, EnumFacing side) {
		try {
			ClassLoader loader = duct.getClass().getClassLoader();
			Class<?> tile = loader.loadClass("cofh.thermaldynamics.duct.tiles.TileGrid");
			Class<?> visual = loader.loadClass("cofh.thermaldynamics.block.BlockDuct$ConnectionType");
			return ((Enum<?>)MethodHandles.publicLookup().findVirtual(tile, "getVisualConnectionType",
				MethodType.methodType(visual, int.class)).invoke(duct, side.func_176745_a())).name();
		} catch (Throwable failed) {
			throw new IllegalStateException("Cannot inspect Thermal model side", failed);
		}
	}

	/**
	 * Reads the static BLOCKED constant of Thermal's ConnectionType and sets it on the given face
	 * of the duct.
	 */
	private static void setBlocked(TileEntity duct, EnumFacing side) {
		try {
			ClassLoader loader = duct.getClass().getClassLoader();
			Class<?> tile = loader.loadClass("cofh.thermaldynamics.duct.tiles.TileGrid");
			Class<?> mode = loader.loadClass("cofh.thermaldynamics.duct.ConnectionType");
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			Object value = lookup.findStaticGetter(mode, "BLOCKED", mode).invoke();
			lookup.findVirtual(tile, "setConnectionType", MethodType.methodType(
				void.class, int.class, mode)).invoke(duct, side.func_176745_a(), value);
		} catch (Throwable failed) {
			throw new IllegalStateException("Cannot close Thermal test branch", failed);
		}
	}

	/**
	 * Fuel missing from both tanks and not in the drive is counted as being in the ducts. With
	 * 28,000 loaded, tanks at 13,000 and 14,000 and 800 in the drive, the result is 200. It reads
	 * world tiles, so it is called only in stage 1.
	 */
	private static int fuelInTransit(WorldServer world) {
		int stored = stored(world.func_175625_s(tank));
		return 2 * totalFuel - stored - stored(world.func_175625_s(secondTank))
			- ((TileEntityConstructor)world.func_175625_s(engine)).maxwellFuel();
	}

	/**
	 * Uses refined_fuel if the registry has it, otherwise the test fuel from MaxwellRuntimeChecks;
	 * it is looked up again on every call.
	 */
	private static Fluid fuel() {
		Fluid refined = FluidRegistry.getFluid("refined_fuel");
		return refined != null ? refined : MaxwellRuntimeChecks.testFuel();
	}

	private static void next() {
		stage++;
		ticks = 0;
	}

	/**
	 * The message carries stage, round and ticks, so a failure shows where the run stopped.
	 */
	private static void require(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("vehicle-duct-fuel stage=" + stage
			+ " round=" + round + " ticks=" + ticks + ": " + message);
	}
}
