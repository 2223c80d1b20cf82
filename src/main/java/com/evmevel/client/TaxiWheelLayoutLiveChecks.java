/*
 * Drives a live tricycle-taxi fixture from the client tick, one stage per call, and returns true
 * only when every check has passed. Stage 0 builds and assembles the craft on the server thread,
 * and stage 1 boards it and checks the wheel roles. Stage 2 then steers and throttles each tick
 * while sampling how far the main axle and the structure centre slide sideways. Stage 3 releases
 * the controls and checks the accumulated totals. Server work runs as scheduled tasks held in one
 * shared future, which later calls wait on; static fields carry state between calls.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/** Client fixture checking that a tricycle craft taxis with a steered nose wheel and fixed main wheels. */
final class TaxiWheelLayoutLiveChecks {
	/**
	 * The fixture is built around this point, clearing 50 blocks out in x and z.
	 */
	private static final BlockPos ROOT = new BlockPos(150, 150, 300);
	/**
	 * The last task scheduled on the integrated server; a call does nothing else until it
	 * finishes, and get() rethrows any failure from it.
	 */
	private static Future<?> pending;
	/**
	 * sequence starts at 2^29 and is pre-incremented for each input, so every input sent carries a
	 * larger number than the one before it.
	 */
	private static int stage, ticks, sequence = 1 << 29, samples;
	private static EntityGroundVehicle craft;
	private static BlockPos nose, main;
	private static Vec3d lastAxle, lastCentre;
	/**
	 * Sums of sideways drift and distance travelled for the axle point and the centre point, plus
	 * the absolute yaw change since boarding.
	 */
	private static double axleSlip, centreSlip, axleTravel, centreTravel, turned;
	private static float startYaw;
	private static boolean clientSteer, checkedMesh;

	private TaxiWheelLayoutLiveChecks() {}

	static boolean tick(Minecraft mc, File output) throws Exception {
		// Waits until the player, the client world and the integrated server all exist.
		if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
		if (mc.field_71462_r != null) mc.func_147108_a(null);
		// Turns off pause-on-lost-focus so the game keeps ticking while the window is unfocused.
		mc.field_71474_y.field_82881_y = false;
		if (pending != null) {
			if (!pending.isDone()) return false;
			pending.get();
			pending = null;
		}
		// ticks is reset on entering stage 2, so the 2400-call limit applies separately before and
		// after that reset.
		require(++ticks < 2400, "fixture completes");
		if (stage == 0) {
			pending = mc.func_71401_C().func_152344_a(() -> build(mc));
			stage = 1;
			return false;
		}
		if (stage == 1) {
			// Gives the freshly built fixture 40 ticks before boarding.
			if (ticks < 40) return false;
			pending = mc.func_71401_C().func_152344_a(() -> {
				EntityPlayerMP actor = player(mc);
				require(craft.board(actor), "pilot boards");
				// Role 1 marks a steering wheel and role 0 a fixed one.
				require(craft.taxiWheelRole(nose) != null && craft.taxiWheelRole(nose) == 1,
						"nose wheel steers: " + craft.taxiWheelRole(nose));
				require(craft.taxiWheelRole(main) != null && craft.taxiWheelRole(main) == 0,
						"main wheels stay straight: " + craft.taxiWheelRole(main));
				require(!Double.isNaN(craft.taxiPivotForward()), "the craft turns about an axle");
				startYaw = craft.field_70177_z;
			});
			stage = 2;
			ticks = 0;
			return false;
		}
		if (stage == 2) {
			pending = mc.func_71401_C().func_152344_a(() -> drive(mc));
			// The client-side entity is checked while steering is past 0.5: the nose wheel must be
			// drawn turned and the main wheel straight.
			for (Entity entity : mc.field_71441_e.field_72996_f) if (entity instanceof EntityGroundVehicle) {
				EntityGroundVehicle client = (EntityGroundVehicle) entity;
				if (Math.abs(client.steering) > 0.5)
					clientSteer |= VehicleWheelMotion.steer(client, nose) != 0.0f
							&& VehicleWheelMotion.steer(client, main) == 0.0f;
				// The mesh check runs at most once, and only after the nose angle exceeds 18
				// degrees with the steering already seen on the client.
				if (!checkedMesh && client.view != null && client.taxiWheelAngle() > 18.0f
						&& clientSteer) {
					GearTileEntity wheel = (GearTileEntity) client.view.func_175625_s(nose);
					ModularWheelVisualChecks.checkLock(mc, client, wheel.loadedController(), output);
					checkedMesh = true;
				}
			}
			// After 200 driving ticks the last argument true is sent with zero bytes, and stage 3
			// begins.
			if (ticks < 200) return false;
			pending = mc.func_71401_C().func_152344_a(
					() -> craft.input(player(mc), ++sequence, (byte) 0, (byte) 0, true));
			stage = 3;
			return false;
		}
		// Sideways drift divided by travel, with the denominator floored at 1e-6 so a craft that
		// never moved does not divide by zero.
		double axleRatio = axleSlip / Math.max(1.0e-6, axleTravel);
		double centreRatio = centreSlip / Math.max(1.0e-6, centreTravel);
		System.out.println(String.format(Locale.ROOT,
				"[evmevel] taxi-wheels measured turned=%.1f deg axle slip=%.3f of %.2f (%.3f) centre slip=%.3f of %.2f (%.3f) samples=%d clientSteer=%s",
				turned, axleSlip, axleTravel, axleRatio, centreSlip, centreTravel,
				centreRatio, samples, clientSteer));
		require(turned > 10.0 && turned < 85.0, "the craft turns in Taxi: " + turned);
		require(axleTravel > 3.0, "the craft rolls forward: " + axleTravel);
		// Turning about the main axle means the axle moves nearly straight ahead while the centre
		// swings sideways, so the centre's ratio must exceed the axle's by more than 0.15.
		require(axleRatio < 0.12, "the main axle centre follows the heading: sideways " + axleRatio);
		require(centreRatio > axleRatio + 0.15, "the structure centre swings around the main axle: "
				+ centreRatio + " vs " + axleRatio);
		require(clientSteer && checkedMesh,
				"client draws the nose wheel steered and the main wheels straight");
		System.out.println("[evmevel] taxi-wheels PASS "
				+ "tricycle: nose steers, mains fixed, turns about the main axle");
		return true;
	}

	private static void drive(Minecraft mc) {
		EntityPlayerMP actor = player(mc);
		// The first byte is 1 only while driveSpeed is below 0.085, which holds the speed near
		// that value; the second byte is always 1.
		craft.input(actor, ++sequence, (byte) (craft.driveSpeed < 0.085 ? 1 : 0), (byte) 1, false);
		// The axle point is halfway across the bounds at the pivot's forward offset, and the
		// centre point is halfway across both x and z.
		double px = craft.structure.bounds.field_72336_d / 2.0, pz = craft.structure.bounds.field_72334_f / 2.0;
		double pivot = craft.taxiPivotForward();
		Vec3d axle = craft.toWorld(new Vec3d(px, 0.0, pivot));
		Vec3d centre = craft.toWorld(new Vec3d(px, 0.0, pz));
		// Samples are taken only after tick 60 and while the craft is on the ground, and need the
		// previous positions as a baseline.
		if (lastAxle != null && ticks > 60 && craft.field_70122_E) {
			double angle = Math.toRadians(craft.field_70177_z);
			double c = Math.cos(angle), s = Math.sin(angle);
			EnumFacing front = craft.structure.facing;
			// The heading is the structure facing rotated by yaw; for NORTH (0, -1) at yaw 0 it is
			// (0, -1), so a step (0.1, 0) gives a cross product of -0.1 and counts 0.1 of slip.
			double fx = front.func_82601_c() * c - front.func_82599_e() * s;
			double fz = front.func_82601_c() * s + front.func_82599_e() * c;
			double ax = axle.field_72450_a - lastAxle.field_72450_a, az = axle.field_72449_c - lastAxle.field_72449_c;
			double cx = centre.field_72450_a - lastCentre.field_72450_a, cz = centre.field_72449_c - lastCentre.field_72449_c;
			axleSlip += Math.abs(ax * fz - az * fx);
			axleTravel += Math.hypot(ax, az);
			centreSlip += Math.abs(cx * fz - cz * fx);
			centreTravel += Math.hypot(cx, cz);
			samples++;
		}
		lastAxle = axle;
		lastCentre = centre;
		// Measured from the yaw saved at boarding; a turn that passes through ±180 would show up
		// as a wrapped difference.
		turned = Math.abs(craft.field_70177_z - startYaw);
	}

	private static void build(Minecraft mc) {
		EntityPlayerMP actor = player(mc);
		WorldServer world = actor.func_71121_q();
		actor.func_71033_a(GameType.CREATIVE);
		actor.field_71075_bZ.field_75100_b = true;
		actor.func_71016_p();
		// Freezing the clock at 6000 keeps lighting the same on every run.
		world.func_82736_K().func_82764_b("doDaylightCycle", "false");
		world.func_72877_b(6000L);
		// Clears a box 101 wide, y -5..6, so blocks left over from earlier runs cannot join the
		// scan.
		for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-50, -5, -50), ROOT.func_177982_a(50, 6, 50)))
			if (!world.func_175623_d(at)) world.func_175698_g(at);
		for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-50, -5, -50), ROOT.func_177982_a(50, -5, 50)))
			world.func_180501_a(at, Blocks.field_192443_dR.func_176223_P(), 2);
		// A stone deck 7 by 32 at y -1 joins the wheels below it to the seat and engines above it.
		for (int x = 0; x <= 6; x++) for (int z = 0; z <= 31; z++)
			world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
		// Tricycle: nose wheel at z0, main wheels at z27 and z31.
		for (BlockPos at : new BlockPos[] {ROOT.func_177982_a(3, -2, 0), ROOT.func_177982_a(0, -2, 27), ROOT.func_177982_a(6, -2, 27),
				ROOT.func_177982_a(0, -2, 31), ROOT.func_177982_a(6, -2, 31)})
			ModularWheelRuntimeChecks.build(world, actor, at, true, false, EnumFacing.NORTH, 1);
		world.func_180501_a(ROOT.func_177982_a(1, 0, 2), ModBlocks.PILOT_SEAT.func_176223_P(), 2);
		// Calls the seat's placement hook with the actor, as a real placement by the player would.
		ModBlocks.PILOT_SEAT.func_180633_a(world, ROOT.func_177982_a(1, 0, 2),
				world.func_180495_p(ROOT.func_177982_a(1, 0, 2)), actor, new ItemStack(ModBlocks.PILOT_SEAT));
		world.func_180501_a(ROOT.func_177982_a(2, 0, 2), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
		Block engine = Block.func_149684_b("evmevel:impulse_engine");
		// Two south-facing engines.
		for (int x = 0; x <= 2; x += 2)
			world.func_180501_a(ROOT.func_177982_a(x, 0, 9),
					engine.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.SOUTH), 2);
		DeferredTileLoad.flush(world);

		VehicleScan scan = new VehicleScan(world, ROOT.func_177982_a(1, 0, 2));
		// Up to 1000 steps with a budget of 256 each, which the assertion below must finish
		// within.
		for (int n = 0; n < 1000 && !scan.step(256); n++) {}
		require(scan.result != null, "scan " + scan.error);
		try {
			craft = VehicleTransfer.assemble(world, scan.result, scan.origin, actor);
		} catch (Exception failure) {
			throw new IllegalStateException("taxi-wheels assembly", failure);
		}
		require(craft != null, "craft assembles");
		List<VehicleStructure.Cell> wheels = new ArrayList<>();
		for (VehicleStructure.Cell cell : craft.structure.cells)
			if (cell.state.func_177230_c() instanceof GearBlock && ((GearBlock) cell.state.func_177230_c()).kind() == GearBlock.Kind.WHEEL
					&& ((GearBlock) cell.state.func_177230_c()).componentRoot(craft.view, cell.pos, cell.state).equals(cell.pos))
				wheels.add(cell);
		require(wheels.size() == 5, "five wheels on the craft: " + wheels.size());
		// Sorted by z, the wheel offsets are 0, 27, 27, 31 and 31, so index 0 is the nose and
		// index 2 is a main wheel.
		wheels.sort((a, b) -> Integer.compare(a.pos.func_177952_p(), b.pos.func_177952_p()));
		nose = wheels.get(0).pos;
		main = wheels.get(2).pos;
		// Moves the player to the middle of the pilot seat at offset (1, 0, 2), one block up.
		actor.field_71135_a.func_147364_a(ROOT.func_177958_n() + 1.5, ROOT.func_177956_o() + 1, ROOT.func_177952_p() + 2.5, 0.0f, 0.0f);
	}

	private static EntityPlayerMP player(Minecraft mc) {
		// Takes the first player in the server list, the only one in the integrated session.
		return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
	}

	private static void require(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("taxi-wheels stage=" + stage + " ticks=" + ticks + " " + message);
	}
}
