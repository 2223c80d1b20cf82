/*
 * Runs a scripted live check of vehicle landing-gear angles, driven one client tick at a time
 * until it passes or throws. `tick` does the client-side steps (sending the boarding packet,
 * holding the jump key) and then runs one server stage on the integrated server thread, blocking
 * until that stage returns. All progress lives in static fields shared by both threads, handed
 * across through that blocking call. Stages advance strictly in order: build the site, see Taxi
 * refused in an invalid pose, convert, board, hover, move and reconfigure the carried gear, reload
 * a save copy, taxi, park, reload the tiles and reverse the gear.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.ArmEndpointLandingCaps;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityVehicleController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Every field is static and nothing in this class resets `complete` or `stage`, so one sequence
 * runs per game session; each stage polls and returns until its condition holds.
 */
@SideOnly(Side.CLIENT)
public final class LandingAngleVehicleLiveChecks {
	/**
	 * Fixed test site; every other position is an offset from it, and stage 0 clears a box around
	 * it.
	 */
	private static final BlockPos BASE = new BlockPos(1320, 160, 160);
	/**
	 * Controller, seat and chest sit one block above the deck, in the row at z offset 2.
	 */
	private static final BlockPos CONTROL = BASE.func_177982_a(3, 1, 2);
	private static final BlockPos SEAT = BASE.func_177982_a(2, 1, 2);
	private static final BlockPos CHEST = BASE.func_177982_a(4, 1, 2);

	/**
	 * Stages run 0 to 5 and then 7 to 15; stage 5 moves straight to 7, so no branch handles 6.
	 */
	private static int stage;
	/**
	 * `ticks` counts client ticks since the start, and `started` holds the tick of the last stage
	 * change, so `ticks - started` is the time spent in the current stage.
	 */
	private static int ticks;
	private static int started;
	private static int checks;
	/**
	 * Entity id taken on the server in stage 4, so the client can find the same vehicle in its own
	 * world.
	 */
	private static int vehicleId;
	/**
	 * Server-side vehicle found in stage 4; `roots`, `cargo` and `aimBoarding` all need it to be
	 * non-null.
	 */
	private static EntityGroundVehicle craft;
	private static double initialY;
	/**
	 * Remembers that the jump key was forced down, so it is released exactly once after stage 7.
	 */
	private static boolean keyHeld;
	/**
	 * Set on the client thread once the board packet is sent; read by the server stage 5 to know a
	 * click happened, and it stops a second packet.
	 */
	private static boolean clicked;
	/**
	 * Written by server stage 5 and read by the client on its next tick, so client sending lags
	 * the server verdict by one tick.
	 */
	private static boolean boardingReady;
	/**
	 * Aim found by `aimBoarding`; the client must match this yaw, pitch and cell before it sends.
	 */
	private static float boardYaw;
	private static float boardPitch;
	private static BlockPos boardCell;
	/**
	 * Both status strings only feed the timeout message in `tick`.
	 */
	private static String boardingStatus = "not sampled";
	private static String clientBoarding = "not sampled";
	private static Exception parkingFailure;
	private static boolean complete;

	/**
	 * Counts the check before testing it, so a failing check is included in the count; the message
	 * carries the stage and tick where it failed.
	 */
	private static void need(final boolean value, final String detail) {
		checks++;
		if (!value) {
			throw new IllegalStateException("landing-angle-taxi stage=" + stage + " tick=" + ticks + ": " + detail);
		}
	}

	/**
	 * Resets the per-stage timer as well as the stage, so every stage gets its own 600-tick
	 * budget.
	 */
	private static void next(final int value) {
		stage = value;
		started = ticks;
	}

	/**
	 * Column root one below the deck in the base row; for example x = 6 gives BASE offset by (6,
	 * -1, 0).
	 */
	private static BlockPos root(final int x) {
		return BASE.func_177982_a(x, -1, 0);
	}

	/**
	 * Reads the placed world tile; the cast yields null when no tile is there and throws if a
	 * different tile type sits there.
	 */
	private static GearTileEntity nativeRoot(final World world, final int x) {
		return (GearTileEntity) world.func_175625_s(root(x));
	}

	/**
	 * Collects the carried landing-assembly controllers from the vehicle's view and sorts them by
	 * x, so index 0 is the one with the lowest x, the one stages 9 and 10 edit.
	 */
	private static List<GearTileEntity> roots() {
		final List<GearTileEntity> out = new ArrayList<GearTileEntity>();
		for (final TileEntity tile : craft.view.tiles.values()) {
			if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isController() && ((GearTileEntity) tile).isLandingAssembly()) {
				out.add((GearTileEntity) tile);
			}
		}
		out.sort(Comparator.comparingInt(g -> g.func_174877_v().func_177958_n()));
		return out;
	}

	/**
	 * Assemblies whose landing-angle version is not 1 (the rewritten column at x = 6) are ignored
	 * by `settled` and by the target toggles.
	 */
	private static boolean custom(final GearTileEntity gear) {
		return gear.landingAnglesVersion() == 1;
	}

	/**
	 * True once every version-1 controller has exactly progress 1 with target true (start) or
	 * progress 0 with target false; the double comparison is exact, and an empty list counts as
	 * settled.
	 */
	private static boolean settled(final boolean start) {
		for (final GearTileEntity gear : roots()) {
			if (custom(gear) && (gear.progress() != (start ? 1.0 : 0.0) || gear.target() != start)) return false;
		}
		return true;
	}

	/**
	 * Keeps the last chest found in the carried tiles, so if there are several only that one is
	 * checked; slot 0 must hold 37 of the cargo item.
	 */
	private static void cargo() {
		TileEntityChest found = null;
		for (final TileEntity tile : craft.view.tiles.values()) if (tile instanceof TileEntityChest) found = (TileEntityChest) tile;
		need(found != null && found.func_70301_a(0).func_77973_b() == Items.field_151045_i && found.func_70301_a(0).func_190916_E() == 37, "37 cargo retained in sole carried owner");
		// Each carried controller's raw tile data must still hold the value 22 under the landing
		// capability key inside ForgeCaps.
		for (final GearTileEntity gear : roots()) {
			final NBTTagCompound raw = craft.structure.at(gear.func_174877_v()).tileData();
			need(raw.func_74775_l("ForgeCaps").func_74775_l(ArmEndpointLandingCaps.KEY.toString()).func_74762_e("Representation") == 22, "physical capability preimage retained through carried settings");
		}
	}

	/**
	 * Returns true only after the final stage passes; any failed check throws out of here,
	 * including from the server task through `get()`.
	 */
	public static boolean tick(final Minecraft mc) throws Exception {
		if (complete) return true;
		// Pre-increments `ticks`, so a stage fails on its 600th tick without advancing; the
		// message dumps the client-side mode, slot, hand, rider, position and aim, plus both
		// status strings.
		need(++ticks - started < 600, "bounded queued lifecycle clientMode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca() + " riding=" + mc.field_71439_g.func_184187_bx() + " clientPos=" + mc.field_71439_g.func_174791_d() + " yaw/pitch=" + mc.field_71439_g.field_70177_z + "/" + mc.field_71439_g.field_70125_A + " " + clientBoarding + " " + boardingStatus);
		// Boarding is sent from the client only in stage 5 and only once.
		if (stage == 5 && !clicked) {
			final Entity view = mc.field_71441_e.func_73045_a(vehicleId);
			final VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
			clientBoarding = "clientEntity=" + view + " snapshot=" + (view instanceof EntityGroundVehicle && ((EntityGroundVehicle) view).structure != null) + " pointed=" + (hit == null ? "none" : hit.hit.action + "@" + hit.hit.cell.pos);
			// Sends only when the server has reported ready, the client has the vehicle snapshot,
			// slot 0 is empty, the mode is creative, the position is within 0.01 block of the
			// stage 0 teleport point (squared distance 1e-4), the wrapped yaw and the pitch are
			// within 0.1 degree, and the client's own ray picks the same BOARD cell.
			if (boardingReady && view instanceof EntityGroundVehicle && ((EntityGroundVehicle) view).structure != null &&
				mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71439_g.func_184614_ca().func_190926_b() &&
				mc.field_71442_b.func_178889_l() == GameType.CREATIVE &&
				mc.field_71439_g.func_70092_e(BASE.func_177958_n() + 2.5, BASE.func_177956_o() + 2, BASE.func_177952_p() - 2) < 1.0E-4 &&
				Math.abs(MathHelper.func_76142_g(mc.field_71439_g.field_70177_z - boardYaw)) < 0.1 &&
				Math.abs(mc.field_71439_g.field_70125_A - boardPitch) < 0.1 &&
				hit != null && hit.craft == view && hit.hit.action == VehicleSelection.Action.BOARD && hit.hit.cell.pos.equals(boardCell)) {
				// The packet carries the entity id, its UUID as a token and the pointed cell,
				// taken from the client's own hit.
				final VehicleNetwork.Packet packet = new VehicleNetwork.Packet(8);
				packet.entity = vehicleId;
				packet.token = view.func_110124_au();
				packet.origin = hit.hit.cell.pos;
				PacketHandler.INSTANCE.sendToServer(packet);
				clicked = true;
			}
		}
		// While stage 7 rides the vehicle, the jump key is kept pressed every tick so the hovering
		// vehicle climbs.
		if (stage == 7 && mc.field_71439_g.func_184187_bx() != null) {
			KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), true);
			keyHeld = true;
		}
		// Any other stage releases the key, so stage 8 can wait for the climb to stop.
		if (stage != 7 && keyHeld) {
			KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), false);
			keyHeld = false;
		}
		// Run the server-side stage on the integrated server thread and wait for its result.
		return mc.func_71401_C().func_175586_a(() -> run(
			mc.func_71401_C().func_71218_a(0),
			mc.func_71401_C().func_184103_al().func_181057_v().get(0)
		)).get();
	}

	/**
	 * Searches seat cells whose lower seat cell is the structure's seat, sampling 4 heights by 3
	 * by 3 points per cell with centre points tried first; the first point that traces to BOARD on
	 * that seat fixes the aim.
	 */
	private static void aimBoarding(final EntityPlayerMP actor) {
		final Vec3d eye = actor.func_174824_e(1.0F);
		// Reach is capped at 8 blocks whatever the player attribute reports.
		final double reach = Math.min(8.0, actor.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e());
		for (final VehicleStructure.Cell cell : craft.structure.cells) {
			if (!VehicleSeats.supports(cell.state) || !VehicleSeats.lower(cell.state, cell.pos).equals(craft.structure.seat)) continue;
			for (final double y : new double[]{.25, .5, .75, .95}) {
				for (final double x : new double[]{.5, .25, .75}) {
					for (final double z : new double[]{.5, .25, .75}) {
						final Vec3d target = craft.toWorld(new Vec3d(cell.pos).func_72441_c(x, y, z));
						final Vec3d delta = target.func_178788_d(eye);
						// Skips points beyond reach (compared squared) and points on top of the
						// eye, where the direction cannot be normalised.
						if (delta.func_189985_c() > reach * reach || delta.func_189985_c() < 1.0E-8) continue;
						final Vec3d end = eye.func_178787_e(delta.func_72432_b().func_186678_a(reach));
						final RayTraceResult terrain = actor.field_70170_p.func_147447_a(eye, end, false, true, false);
						// The vehicle trace is cut at the squared distance to the first terrain
						// hit, so terrain in front of the seat blocks the choice.
						final double limit = terrain == null ? reach * reach : eye.func_72436_e(terrain.field_72307_f);
						final VehicleSelection.Hit hit = VehicleSelection.trace(craft, eye, end, limit);
						if (hit == null || hit.action != VehicleSelection.Action.BOARD || !VehicleSeats.lower(hit.cell.state, hit.cell.pos).equals(craft.structure.seat)) continue;
						// Yaw is atan2(dz, dx) minus 90 degrees; for example a target straight
						// along +z gives atan2(1, 0) = 90, so the yaw is 0.
						boardYaw = (float) (Math.toDegrees(Math.atan2(delta.field_72449_c, delta.field_72450_a)) - 90.0);
						// Pitch is the negated elevation angle, so a target 1 up and 1 across
						// gives -45.
						boardPitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b, Math.hypot(delta.field_72450_a, delta.field_72449_c)));
						boardCell = hit.cell.pos;
						// Teleports to the same position with only the new rotation, so the
						// following `pointed` call checks the ordinary server ray with this aim.
						actor.field_71135_a.func_147364_a(actor.field_70165_t, actor.field_70163_u, actor.field_70161_v, boardYaw, boardPitch);
						final VehicleInteraction.Target selected = VehicleInteraction.pointed(actor);
						need(selected != null && selected.craft == craft && selected.hit.action == VehicleSelection.Action.BOARD, "ordinary server Pilot Seat ray verified");
						System.out.println("[evmevel][reprolab] landing-angle-taxi boarding eye=" + eye + " target=" + target + " reach=" + reach + " yaw/pitch=" + boardYaw + "/" + boardPitch + " hit=" + hit.cell.pos);
						return;
					}
				}
			}
		}
		// Reached only when none of the 36 points on any seat cell gave a BOARD hit.
		need(false, "No actual Pilot Seat surface reachable from " + eye + " reach=" + reach + " craft=" + craft.func_174791_d());
	}

	/**
	 * Handles one stage per call; returning false means try again next tick, and true only comes
	 * from the final stage.
	 */
	private static boolean run(final WorldServer world, final EntityPlayerMP actor) throws Exception {
		if (stage == 0) {
			ArmEndpointLandingCaps.enable();
			// Clears every position in the box from (-5, -6, -5) to (12, 10, 10), tile entities as
			// well as blocks, so leftovers from a previous run cannot affect the checks.
			for (final BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-5, -6, -5), BASE.func_177982_a(12, 10, 10))) {
				world.func_175726_f(p);
				world.func_175713_t(p);
				world.func_175698_g(p);
			}
			// One solid layer four blocks below the base, then a 7 by 5 deck at base level
			// covering x 0 to 6 and z 0 to 4.
			for (final BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-5, -4, -5), BASE.func_177982_a(12, -4, 10))) world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
			for (int x = 0; x < 7; x++) for (int z = 0; z < 5; z++) world.func_180501_a(BASE.func_177982_a(x, 0, z), Blocks.field_150339_S.func_176223_P(), 2);

			// Creative mode with flight allowed, capabilities pushed to the client, and slot 0
			// selected to match the client-side boarding checks.
			actor.func_71033_a(GameType.CREATIVE);
			actor.field_71075_bZ.field_75100_b = true;
			actor.func_71016_p();
			actor.field_71071_by.field_70461_c = 0;
			// Builds three columns at x 0, 3 and 6 through ordinary item use: two arm pieces, then
			// a wheel under the root, and each rebuild must report a column height of 2.
			for (final int x : new int[]{0, 3, 6}) {
				actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
				for (final BlockPos support : new BlockPos[]{root(x).func_177984_a(), root(x)}) {
					need(actor.func_184614_ca().func_179546_a(actor, world, support, EnumHand.MAIN_HAND, EnumFacing.DOWN, .5F, .5F, .5F) == EnumActionResult.SUCCESS, "supported ordinary rotating column");
				}
				actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.LANDING_WHEEL));
				need(actor.func_184614_ca().func_179546_a(actor, world, root(x).func_177977_b(), EnumHand.MAIN_HAND, EnumFacing.DOWN, .5F, .5F, .5F) == EnumActionResult.SUCCESS, "ordinary Wheel placement");
				final GearTileEntity gear = nativeRoot(world, x);
				gear.operator(actor);
				need(gear.rebuild() && gear.assembly().columnHeight() == 2, "complete Wheel column");
			}
			actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(GearRegistry.LANDING_WHEEL, 2));
			// Two bridge wheels at x 1 and 2 are each placed against the east face of the previous
			// cell, joining columns 0 and 3; the check expects two columns and four feet.
			for (final int x : new int[]{1, 2}) {
				need(actor.func_184614_ca().func_179546_a(actor, world, root(x - 1).func_177979_c(2), EnumHand.MAIN_HAND, EnumFacing.EAST, .5F, .5F, .5F) == EnumActionResult.SUCCESS, "ordinary connected Wheel bridge");
			}
			final GearTileEntity joined = nativeRoot(world, 0);
			need(joined.rebuild() && joined.columns().size() == 2 && joined.assembly().feet().size() == 4, "complete joined two-column Wheel assembly");
			// Gives the joined assembly version-1 angles: start 45, active 0.
			final NBTTagCompound choices = joined.settings();
			choices.func_74768_a("Direction", 0);
			choices.func_74768_a("LandingAnglesVersion", 1);
			choices.func_74780_a("StartAngle", 45.0);
			choices.func_74780_a("ActiveAngle", 0.0);
			joined.configure(choices);

			// Rewrites the x = 6 column through its own NBT, removing the hinge-mode and version
			// keys and setting raw angles 45/135; stages 3 and 13 require these raw values to
			// survive while the effective pose stays 90/0.
			final GearTileEntity legacy = nativeRoot(world, 6);
			final NBTTagCompound old = legacy.func_189515_b(new NBTTagCompound());
			old.func_74757_a("ArmMiddleHinge", true);
			old.func_82580_o("ArmHingeMode");
			old.func_74780_a("ArmStartAngle", 45.0);
			old.func_74780_a("ArmActiveAngle", 135.0);
			old.func_82580_o("ArmLandingAnglesVersion");
			legacy.func_145839_a(old);
			legacy.operator(actor);

			// Both blocks are set and then given their placement callback with the actor, as an
			// ordinary placement would.
			for (final BlockPos p : new BlockPos[]{CONTROL, SEAT}) {
				final Block block = p.equals(CONTROL) ? ModBlocks.VEHICLE_CONTROLLER : ModBlocks.PILOT_SEAT;
				world.func_180501_a(p, block.func_176223_P(), 2);
				block.func_180633_a(world, p, world.func_180495_p(p), actor, new ItemStack(block));
			}
			Block lift = Block.func_149684_b("evmevel:antigravity_plate");
			// Fall back to the small lift plate when the standard one is not a propulsion block.
			if (!(lift instanceof BlockPropulsionLight)) {
				for (final Block candidate : Block.field_149771_c) {
					if (VehicleFlight.lift(candidate) && candidate.getRegistryName().func_110623_a().equals("antigravity_plate_small")) { lift = candidate; break; }
				}
			}
			need(lift instanceof BlockPropulsionLight, "canonical lift block");
			// Three lift blocks face down at x 1, 3 and 5 in row 4, and one thruster faces north;
			// the chest gets 37 items in slot 0 for the later cargo checks.
			for (final int x : new int[]{1, 3, 5}) world.func_180501_a(BASE.func_177982_a(x, 1, 4), lift.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.DOWN), 2);
			final Block thruster = Block.func_149684_b("evmevel:impulse_engine");
			need(thruster instanceof BlockPropulsionLight, "canonical hover thruster");
			world.func_180501_a(BASE.func_177982_a(0, 1, 3), thruster.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, EnumFacing.NORTH), 2);
			world.func_180501_a(CHEST, Blocks.field_150486_ae.func_176223_P(), 2);
			((TileEntityChest) world.func_175625_s(CHEST)).func_70299_a(0, new ItemStack(Items.field_151045_i, 37));
			// Flushes deferred tile loads so stage 1 reads complete tiles.
			DeferredTileLoad.flush(world);
			actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
			actor.field_71069_bz.func_75142_b();
			// Puts the player at the point the client later checks in stage 5, facing yaw 0 and
			// pitch 0.
			actor.field_71135_a.func_147364_a(BASE.func_177958_n() + 2.5, BASE.func_177956_o() + 2, BASE.func_177952_p() - 2, 0, 0);
			next(1);
			return false;
		}
		if (stage == 1) {
			// Waits until the joined assembly is fully at its 45-degree start, where it must not
			// count as support, then asks for mode 1 with no vehicle yet.
			if (nativeRoot(world, 0).progress() != 1 || nativeRoot(world, 0).physicalStartAngle() != 45) return false;
			need(!nativeRoot(world, 0).landingDeployed(), "invalid native Start45 has no support");
			VehicleService.screenMode(actor, CONTROL, null, 1); next(2); return false;
		}
		if (stage == 2) {
			need(world.func_175625_s(CONTROL) instanceof TileEntityVehicleController, "invalid-pose request retains native controller");
			// Waits at least 25 ticks and for the controller to stop converting before judging the
			// refusal.
			if (ticks - started < 25 || ((TileEntityVehicleController) world.func_175625_s(CONTROL)).converting) return false;
			need(world.func_180495_p(CONTROL).func_177230_c() == ModBlocks.VEHICLE_CONTROLLER && !VehicleTransfer.pending(world), "refused queued Taxi retains native controller/no transfer");
			// No vehicle may exist within 20 blocks (squared distance 400) of the base.
			for (final Entity e : world.field_72996_f) need(!(e instanceof EntityGroundVehicle) || e.func_174818_b(BASE) > 400, "invalid pose produced no vehicle");
			nativeRoot(world, 0).target(false); next(3); return false;
		}
		if (stage == 3) {
			// Waits for the gear to come fully down to phase 0 and deploy, then checks that the
			// legacy column kept its raw values before asking for Taxi again.
			if (nativeRoot(world, 0).progress() != 0 || !nativeRoot(world, 0).landingDeployed()) return false;
			final NBTTagCompound legacy = nativeRoot(world, 6).func_189515_b(new NBTTagCompound());
			need(!legacy.func_74764_b("ArmLandingAnglesVersion") && legacy.func_74769_h("ArmStartAngle") == 45 && legacy.func_74769_h("ArmActiveAngle") == 135 && nativeRoot(world, 6).pose(1).angleDegrees() == 0 && nativeRoot(world, 6).hingeMode() == ArmHinge.Mode.LEGACY_CENTER, "mixed untouched legacy0/90 support");
			VehicleService.screenMode(actor, CONTROL, null, 1); next(4); return false;
		}
		if (stage == 4) {
			// Takes the last live vehicle found within 20 blocks and waits until its transfer has
			// finished.
			for (final Entity e : world.field_72996_f) if (e instanceof EntityGroundVehicle && !e.field_70128_L && e.func_174818_b(BASE) < 400.0) craft = (EntityGroundVehicle) e;
			if (craft == null || craft.transferInProgress || VehicleTransfer.pending(world)) return false;
			// Three columns form two landing controllers, the joined pair and the legacy column;
			// the controller and chest cells must now be air because their blocks moved into the
			// vehicle.
			need(!craft.hover && craft.structure.hasDedicatedController() && craft.structure.gearCount == 3 && roots().size() == 2 && VehicleLandingGear.extended(craft), "normal queued phase0-only Taxi assembly");
			need(new VehicleSteering().profile(craft.view).wheels >= 3, "actual posed Wheel steering supports");
			need(world.func_175623_d(CONTROL) && world.func_175623_d(CHEST), "one actual carried owner");
			cargo(); vehicleId = craft.func_145782_y(); aimBoarding(actor); next(5); return false;
		}
		if (stage == 5) {
			final VehicleInteraction.Target hit = VehicleInteraction.pointed(actor);
			// Readiness is judged on the server each tick and picked up by the client on its next
			// tick.
			boardingReady = world.func_73045_a(vehicleId) == craft && actor.field_71071_by.field_70461_c == 0 && actor.func_184614_ca().func_190926_b() &&
				actor.field_71134_c.func_73081_b() == GameType.CREATIVE &&
				hit != null && hit.craft == craft && hit.hit.action == VehicleSelection.Action.BOARD && hit.hit.cell.pos.equals(boardCell);
			boardingStatus = "serverPos=" + actor.func_174791_d() + " eye=" + actor.func_174824_e(1) + " yaw/pitch=" + actor.field_70177_z + "/" + actor.field_70125_A +
				" reach=" + actor.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e() + " mode=" + actor.field_71134_c.func_73081_b() + " slot=" + actor.field_71071_by.field_70461_c +
				" held=" + actor.func_184614_ca() + " pointed=" + (hit == null ? "none" : hit.hit.action + "@" + hit.hit.cell.pos) + " clicked=" + clicked + " rider=" + actor.func_184187_bx();
			// Waits for both the client's click and the player actually riding this vehicle before
			// switching to Hover (mode 2).
			if (!clicked || actor.func_184187_bx() != craft) return false;
			VehicleService.screenMode(actor, craft.structure.controller().pos, craft, 2);
			need(craft.hover, "legitimate supported Hover admission"); initialY = craft.field_70163_u; next(7); return false;
		}
		// Waits for a climb of 0.8 block above the Y recorded when Hover began.
		if (stage == 7) { if (craft.field_70163_u < initialY + .8) return false; next(8); return false; }
		// After 25 ticks and vertical speed within 0.01, the climb has stopped; then version-1
		// gear is sent to its start pose.
		if (stage == 8) { if (ticks - started < 25 || Math.abs(craft.field_70181_x) > .01) return false; for (final GearTileEntity gear : roots()) if (custom(gear)) gear.target(true); next(9); return false; }
		if (stage == 9) {
			if (!settled(true)) return false;
			need(!VehicleLandingGear.extended(craft), "invalid carried Start has no upright native support");
			// The Taxi request must throw IllegalArgumentException; the IllegalStateException
			// thrown when it is admitted is not caught here, so it fails the run.
			try { VehicleService.screenMode(actor, craft.structure.controller().pos, craft, 1); throw new IllegalStateException("invalid-phase Taxi admitted"); }
			catch (final IllegalArgumentException expected) { need(craft.hover, "refusal preserves Hover"); }
			final GearTileEntity selected = roots().get(0);
			// Copies the collision boxes before editing the start to 60, so the comparison shows
			// the edit does not move them at once.
			final List<AxisAlignedBB> before = new ArrayList<>(GearGeometry.boxes(selected, 1));
			final NBTTagCompound settings = selected.settings();
			settings.func_74780_a("StartAngle", 60.0);
			selected.configure(settings);
			need(before.equals(GearGeometry.boxes(selected, 1)), "carried Start edit does not jump actual emitted collision boxes");
			cargo(); next(10); return false;
		}
		if (stage == 10) {
			final GearTileEntity selected = roots().get(0);
			// Waits until the edited assembly is back at the start with a physical start angle of
			// 60.
			if (selected.progress() != 1 || !selected.target() || selected.physicalStartAngle() != 60) return false;
			final NBTTagCompound saved = craft.structure.at(selected.func_174877_v()).tileData();
			need(saved.func_74769_h("ArmStartAngle") == 60 && saved.func_74769_h("ArmActiveAngle") == 0 && !saved.func_74767_n("ArmAdjustingStart") && saved.func_74762_e("ArmLandingAnglesVersion") == 1, "completed carried adjustment persisted full settings");
			for (final BlockPos at : selected.members()) {
				final TileEntity raw = craft.view.func_175625_s(at);
				need(raw instanceof GearTileEntity, "complete carried member");
				final GearTileEntity member = (GearTileEntity) raw;
				final NBTTagCompound data = craft.structure.at(at).tileData();
				need(member.startAngle() == 60 && member.configuredEndAngle() == 0 && member.landingAnglesVersion() == 1 && member.progress() == 1 && data.func_74769_h("ArmStartAngle") == 60 && data.func_74769_h("ArmActiveAngle") == 0 && data.func_74762_e("ArmLandingAnglesVersion") == 1 && data.func_74769_h("GearProgress") == 1, "all joined members persist angles/schema/phase " + at);
			}
			// Writes the entity to NBT and rebuilds a vehicle world from its Craft tag, so members
			// are checked as they would load from a save.
			final NBTTagCompound entitySave = craft.func_189511_e(new NBTTagCompound());
			final VehicleStructure decoded = VehicleStructure.read(entitySave.func_74775_l("Craft"));
			final VehicleWorld reloaded = new VehicleWorld(world, decoded);
			for (final BlockPos at : selected.members()) {
				final GearTileEntity copy = (GearTileEntity) reloaded.func_175625_s(at);
				need(copy != null && copy.startAngle() == 60 && copy.configuredEndAngle() == 0 && copy.landingAnglesVersion() == 1 && copy.progress() == 1, "saved carried member reload preserves angles/schema/phase " + at);
				need(decoded.at(at).tileData().func_74775_l("ForgeCaps").func_74775_l(ArmEndpointLandingCaps.KEY.toString()).func_74762_e("Representation") == 22, "saved reload preserves opaque capability preimage");
			}
			cargo();
			// Sends the custom gear back down to phase 0 for the Taxi entry.
			for (final GearTileEntity gear : roots()) if (custom(gear)) gear.target(false); next(11); return false;
		}
		if (stage == 11) {
			if (!settled(false)) return false;
			// The End angle 0 pose now counts as support, so Taxi must leave Hover with the gear
			// extended.
			VehicleService.screenMode(actor, craft.structure.controller().pos, craft, 1); need(!craft.hover && VehicleLandingGear.extended(craft), "current valid End0 supports actual Taxi entry"); next(12); return false;
		}
		if (stage == 12) {
			// Waits at least 40 ticks, on the ground and stopped, before requesting mode 0 to
			// park.
			if (ticks - started < 40 || !craft.field_70122_E || !craft.stopped()) return false;
			cargo();
			VehicleService.screenMode(actor, craft.structure.controller().pos, craft, 0);
			next(13);
			return false;
		}
		if (stage == 13) {
			// Waits until the vehicle entity is dead and no transfer is pending.
			if (!craft.field_70128_L || VehicleTransfer.pending(world)) return false;
			need(world.func_175625_s(CHEST) instanceof TileEntityChest && ((TileEntityChest) world.func_175625_s(CHEST)).func_70301_a(0).func_190916_E() == 37, "park retains cargo37");
			for (final int x : new int[]{0, 3, 6}) {
				GearTileEntity gear = nativeRoot(world, x);
				final NBTTagCompound saved = gear.func_189515_b(new NBTTagCompound());
				need(saved.func_74775_l("ForgeCaps").func_74775_l(ArmEndpointLandingCaps.KEY.toString()).func_74762_e("Representation") == 22, "park preserves physical opaque capability representation");
				// Replaces each root tile with a new one built from its own saved NBT, then sets
				// the operator and calls onLoad, so the reload path runs without a real chunk
				// reload.
				world.func_175713_t(root(x));
				world.func_175690_a(root(x), TileEntity.func_190200_a(world, saved));
				gear = nativeRoot(world, x);
				gear.operator(actor);
				gear.onLoad();
				if (x == 6) {
					need(!saved.func_74764_b("ArmLandingAnglesVersion") && saved.func_74769_h("ArmStartAngle") == 45 && saved.func_74769_h("ArmActiveAngle") == 135 && gear.pose(0).angleDegrees() == 90 && gear.pose(1).angleDegrees() == 0 && gear.hingeMode() == ArmHinge.Mode.LEGACY_CENTER, "park/reload preserves legacy raw/absence/effective0-90");
				} else {
					final GearTileEntity owner = gear.loadedController();
					need(owner != null && owner.progress() == 0 && owner.landingDeployed(), "park/reload restores phase0-only support x=" + x + " owner=" + (owner == null ? "none" : owner.func_174877_v() + " phase=" + owner.progress() + " target=" + owner.target() + " angles=" + owner.startAngle() + "/" + owner.configuredEndAngle() + " mask=" + owner.landingEndpoints().nativeMask));
				}
			}
			// Every joined member must resolve to the x = 0 root as its loaded controller, at
			// phase 0.
			final GearTileEntity joined = nativeRoot(world, 0);
			for (final BlockPos at : joined.members()) {
				final GearTileEntity member = (GearTileEntity) world.func_175625_s(at);
				need(member != null && member.startAngle() == 60 && member.configuredEndAngle() == 0 && member.landingAnglesVersion() == 1 && member.loadedController() == joined && member.loadedController().progress() == 0, "all parked members retain angles/schema/resolved phase after reload " + at);
			}
			// Saves the world and flushes its storage, then raises the joined gear to prove it
			// still moves after parking.
			world.func_73044_a(true, null);
			world.func_72860_G().func_75759_a();
			joined.target(true);
			next(14);
			return false;
		}
		if (stage == 14) {
			// Waits for the raise to finish, then lowers the gear again.
			if (nativeRoot(world, 0).progress() != 1) return false;
			nativeRoot(world, 0).target(false);
			next(15);
			return false;
		}
		if (stage == 15) {
			// Passes once the gear is back at phase 0 and deployed with the cargo still at 37.
			if (nativeRoot(world, 0).progress() != 0 || !nativeRoot(world, 0).landingDeployed()) return false;
			need(((TileEntityChest) world.func_175625_s(CHEST)).func_70301_a(0).func_190916_E() == 37, "cargo unchanged after native reversal");
			complete = true;
			System.out.println("[evmevel][reprolab] arm-live PASS landing-angles-taxi checks=" + checks + " queued-refusal/Taxi/Hover/actual-flight/carried-adjustment/park/reload/reverse/legacy/caps/cargo37");
			return true;
		}
		// Stage 6 and any value above 15 fall through here and simply wait.
		return false;
	}

	/**
	 * Static use only; no instances.
	 */
	private LandingAngleVehicleLiveChecks() {}
}
