/*
 * Rebuilds the terrain of a saved ground vehicle whose three landing-gear roots are stuck
 * mid-taxi, then proves the gear recovers, runs normally and survives a park-and-recapture round
 * trip. run loads a compressed NBT fixture and places its terrain cells. It first runs
 * refusedRecovery for three cases that must leave the craft untouched, then spawns the exact saved
 * entity. It ticks the entity until retraction completes, cycles the cockpit gear control through
 * raise, lower and reverse, parks through the transfer journal, rescans and reassembles the craft,
 * and repeats the cycle. clearPose checks after each tick that no collision box overlaps terrain,
 * every failed check throws through require, and finally blocks remove the entities, restore the
 * actor and clear the region.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmStoredSections;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityCockpit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Loaded-save regression for the stuck taxi fixture. */
public final class SavedStuckTaxiChecks {
	private SavedStuckTaxiChecks() {}

	/**
	 * Builds the Craft compound that a load-then-write is expected to produce: every block entry
	 * with a compound "Tile" has that tile passed through TransmitterSlots.normalize, and all
	 * other fields are kept as saved.
	 */
	private static NBTTagCompound migrated(NBTTagCompound craft) {
		NBTTagCompound result = craft.func_74737_b();
		NBTTagList blocks = result.func_150295_c("Blocks", 10);
		for (int index = 0; index < blocks.func_74745_c(); index++) {
			NBTTagCompound block = blocks.func_150305_b(index);
			if (block.func_150297_b("Tile", 10)) block.func_74782_a("Tile", TransmitterSlots.normalize(block.func_74775_l("Tile")));
		}
		return result;
	}

	/**
	 * Returns a path to the first difference between two NBT values, for logging. Compounds walk
	 * the sorted union of their keys, and lists compare sizes and then elements in order,
	 * recursing into the first mismatch. Example: {a:1,b:{c:2}} vs {a:1,b:{c:3}} with path ""
	 * yields "/b/c: 2 vs 3".
	 */
	static String diff(String path, NBTBase left, NBTBase right) {
		if (left == null || right == null) return path + ": " + left + " vs " + right;
		if (left instanceof NBTTagCompound && right instanceof NBTTagCompound) {
			Set<String> keys = new TreeSet<>(((NBTTagCompound) left).func_150296_c());
			keys.addAll(((NBTTagCompound) right).func_150296_c());
			for (String key : keys) {
				NBTBase leftValue = ((NBTTagCompound) left).func_74781_a(key);
				NBTBase rightValue = ((NBTTagCompound) right).func_74781_a(key);
				// A null side means the key exists in only one compound, which the null branch at
				// the top reports as "x vs null".
				if (leftValue == null || rightValue == null || !leftValue.equals(rightValue)) return diff(path + "/" + key, leftValue, rightValue);
			}
			return path + ": equal";
		}
		if (left instanceof NBTTagList && right instanceof NBTTagList) {
			NBTTagList leftList = (NBTTagList) left, rightList = (NBTTagList) right;
			if (leftList.func_74745_c() != rightList.func_74745_c()) return path + ": list sizes " + leftList.func_74745_c() + " vs " + rightList.func_74745_c();
			// A list whose elements all compare equal falls through to the textual comparison
			// below rather than returning "equal".
			for (int index = 0; index < leftList.func_74745_c(); index++) if (!leftList.func_179238_g(index).equals(rightList.func_179238_g(index))) return diff(path + "[" + index + "]", leftList.func_179238_g(index), rightList.func_179238_g(index));
		}
		// Each side's text is cut to 300 characters so large tile or block compounds do not flood
		// the log.
		String leftText = left.toString(), rightText = right.toString();
		return path + ": " + (leftText.length() > 300 ? leftText.substring(0, 300) : leftText) + " vs " + (rightText.length() > 300 ? rightText.substring(0, 300) : rightText);
	}

	private static void require(boolean ok, String why) {
		if (!ok) throw new IllegalStateException("Saved stuck Taxi: " + why);
	}

	/**
	 * Collects the gear tiles that are both controllers and landing assemblies. These are the
	 * supports whose taxi phase and level every later check reads, and the saved craft must have
	 * exactly three.
	 */
	private static List<GearTileEntity> roots(EntityGroundVehicle craft) {
		List<GearTileEntity> result = new ArrayList<>();
		for (TileEntity tile : craft.view.tiles.values()) if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isController() && ((GearTileEntity) tile).isLandingAssembly()) result.add((GearTileEntity) tile);
		return result;
	}

	/**
	 * Gives each root's lowest world Y: the minimum box minY at its current progress plus the
	 * craft's Y, rounded to five decimals and sorted. Example: a lowest local minY of 1.0 with
	 * craft Y 82.0 gives 83.0, the value expected after recovery.
	 */
	private static double[] feet(EntityGroundVehicle craft) {
		return roots(craft).stream().mapToDouble(gear -> {
			double low = Double.POSITIVE_INFINITY;
			for (AxisAlignedBB box : GearGeometry.boxes(gear, gear.progress())) low = Math.min(low, box.field_72338_b);
			return Math.rint((low + craft.field_70163_u) * 100000d) / 100000d;
		}).sorted().toArray();
	}

	/** Prints the captured collision geometry and the terrain hit by a slightly lowered capture sweep, then restores gear progress. */
	private static void diagnostic(EntityGroundVehicle craft) {
		// Holds each root's progress before it is overwritten, so the finally block can put it
		// back.
		Map<GearTileEntity, Double> previous = new LinkedHashMap<>();
		// Boxes are captured at the current progress, before any root is moved, so they can be
		// paired by index with the boxes captured after the change.
		List<AxisAlignedBB> old = VehicleCollision.capture(craft.view).boxes;
		try {
			System.out.println("[evmevel][reprolab] saved-stuck-taxi geometry active=" + craft.collision.boxes.size() + " captured=" + old.size());
			// offset is the running count of boxes over earlier cells, so each printed index range
			// is where that cell's boxes sit in structure order.
			int offset = 0;
			for (VehicleStructure.Cell cell : craft.structure.cells) {
				List<AxisAlignedBB> part = new ArrayList<>();
				// The cell's collision boxes are collected against the structure bounds grown by
				// 16 blocks, so no box on the structure is filtered out.
				cell.state.func_185908_a(craft.view, cell.pos, craft.structure.bounds.func_186662_g(16.0d), part, null, false);
				TileEntity tile = craft.view.func_175625_s(cell.pos);
				GearTileEntity controller = tile instanceof GearTileEntity ? ((GearTileEntity) tile).loadedController() : null;
				if (!part.isEmpty()) System.out.println("[evmevel][reprolab] saved-stuck-taxi part=" + cell.pos + " block=" + cell.state.func_177230_c().getRegistryName() + " indices=" + offset + ".." + (offset + part.size() - 1) + " controller=" + (controller == null ? "none" : controller.func_174877_v()) + " minY=" + part.stream().mapToDouble(box -> box.field_72338_b).min().orElse(0));
				offset += part.size();
			}
			for (GearTileEntity root : roots(craft)) {
				previous.put(root, root.progress());
				// Aims 0.05 past the saved taxi level, clamps the resulting fraction of the full
				// foot offset to [0,1], and turns it into a progress.
				double level = root.taxiLevel() + 0.05d;
				double maximum = root.pose(0).footOffsetY();
				double smooth = Math.max(0d, Math.min(1d, 1d - level / maximum));
				// This expression inverts s = 3t² − 2t³. It maps smooth 0 to 0, 0.5 to 0.5 and 1
				// to 1, since asin(1−2s)/3 runs from π/6 down to −π/6.
				root.captureProgress(0.5d - Math.sin(Math.asin(1d - 2d * smooth) / 3d));
			}
			List<AxisAlignedBB> next = VehicleCollision.capture(craft.view).boxes;
			// The second pose is 0.05 below the current one, matching the extra level requested
			// above.
			VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z), lowered = new VehiclePose(craft.field_70165_t, craft.field_70163_u - 0.05d, craft.field_70161_v, craft.field_70177_z);
			int reported = 0;
			// Boxes are paired by index only up to the shorter list, so a changed box count does
			// not throw.
			for (int index = 0; index < Math.min(old.size(), next.size()); index++) {
				// Each sweep is the union of the box at the current pose and its counterpart at
				// the lowered pose, shrunk by 1e-6 so terrain that only touches a face is not
				// reported. Both poses use half the bounds' max X and max Z.
				AxisAlignedBB from = pose.world(old.get(index), craft.structure.bounds.field_72336_d / 2d, craft.structure.bounds.field_72334_f / 2d), to = lowered.world(next.get(index), craft.structure.bounds.field_72336_d / 2d, craft.structure.bounds.field_72334_f / 2d), sweep = from.func_111270_a(to).func_186664_h(0.000001d);
				List<AxisAlignedBB> hit = craft.field_70170_p.func_184144_a(craft, sweep);
				// reported only counts boxes that hit something, so at most five obstructions are
				// printed.
				if (!hit.isEmpty() && reported++ < 5) System.out.println("[evmevel][reprolab] saved-stuck-taxi obstruction box=" + index + " from=" + from + " to=" + to + " hits=" + hit);
			}
		} finally {
			// Runs even if logging or capture throws, so the diagnostic never leaves the gear at
			// the probed progress.
			for (Map.Entry<GearTileEntity, Double> entry : previous.entrySet()) entry.getKey().captureProgress(entry.getValue());
		}
	}

	/**
	 * Formats Y, vertical motion, the lowest world Y of the active and freshly captured boxes, and
	 * each root's progress and taxi state. These strings are embedded in failure messages.
	 */
	private static String motionState(EntityGroundVehicle craft) {
		VehicleCollision.Raw raw = VehicleCollision.capture(craft.view);
		return "y=" + craft.field_70163_u + " motionY=" + craft.field_70181_x + " active-min=" + craft.collision.boxes.stream().mapToDouble(box -> box.field_72338_b + craft.field_70163_u).min().orElse(0)
			+ " raw-min=" + raw.boxes.stream().mapToDouble(box -> box.field_72338_b + craft.field_70163_u).min().orElse(0)
			+ " roots=" + roots(craft).stream().map(gear -> gear.func_174877_v() + " progress=" + gear.progress() + " state=" + gear.taxiState()).collect(Collectors.joining(";"));
	}

	/**
	 * Fails the run if any freshly captured box, placed at the craft's current pose and shrunk by
	 * 1e-6, overlaps a world collision box. stage names the step so a failure shows where the
	 * penetration began.
	 */
	private static void clearPose(EntityGroundVehicle craft, String stage) {
		VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z);
		int index = 0;
		for (AxisAlignedBB box : VehicleCollision.capture(craft.view).boxes) {
			AxisAlignedBB at = pose.world(box, craft.structure.bounds.field_72336_d / 2d, craft.structure.bounds.field_72334_f / 2d).func_186664_h(0.000001d);
			List<AxisAlignedBB> hits = craft.field_70170_p.func_184144_a(craft, at);
			if (!hits.isEmpty()) require(false, stage + " introduces terrain penetration index=" + index + " box=" + at + " hits=" + hits + " " + motionState(craft));
			index++;
		}
	}

	/**
	 * Drives the saved cockpit control "screen_left/0" to 15 or 0 and ticks the signal network
	 * once so the gear sees the change. Only the first cockpit tile found is used. Without one,
	 * the run fails.
	 */
	private static void control(EntityGroundVehicle craft, boolean on) {
		for (TileEntity tile : craft.view.tiles.values()) if (tile instanceof TileEntityCockpit) {
			TileEntityCockpit.Control control = ((TileEntityCockpit) tile).control("screen_left/0");
			// The control must already carry channel 776 from the save, so the test exercises the
			// stored wiring rather than rebinding it.
			require(control != null && control.getRedstoneChannels().contains(776), "exact saved cockpit gear channel");
			craft.signals.activateCockpit(control, on ? 15 : 0);
			craft.signals.tick();
			return;
		}
		throw new IllegalStateException("Saved cockpit missing");
	}

	/**
	 * Ticks the full entity with input held until every root reaches the target phase: below 0
	 * when expanding, exactly 1 when retracting. It gives up after 600 ticks.
	 */
	private static void settled(EntityGroundVehicle craft, EntityPlayerMP actor, boolean expanded, int sequence) throws Exception {
		for (int tick = 0; tick < 600; tick++) {
			String before = motionState(craft);
			// sequence plus tick gives each input a number. Callers pass rising offsets (1000,
			// 2000, 3100) for successive strokes on the same craft.
			craft.input(actor, sequence + tick, (byte) 0, (byte) 0, true);
			craft.func_70071_h_();
			// Checks the pose after every tick, so a stroke that sinks a box into terrain fails on
			// that tick with the state from before and after it.
			clearPose(craft, "normal full entity stroke expanded=" + expanded + " tick=" + tick + " BEFORE[" + before + "] AFTER");
			if (roots(craft).stream().allMatch(gear -> expanded ? gear.taxiPhase() < 0 : gear.taxiPhase() == 1)) return;
			Thread.sleep(2L);
		}
		throw new IllegalStateException("Saved normal stroke failed expanded=" + expanded + " y=" + craft.field_70163_u);
	}

	/**
	 * Dismounts the actor if riding, stops the craft and queues a park at the rotation plan's
	 * origin. It then drains the queue and requires no reported failure and the craft marked dead.
	 */
	private static void park(WorldServer world, EntityPlayerMP actor, EntityGroundVehicle craft) throws Exception {
		if (actor.func_184187_bx() == craft) actor.func_184210_p();
		craft.stopForParking();
		// The failure is stored in an array because the callback lambda cannot assign a local
		// variable.
		Exception[] error = {null};
		VehicleTransfer.submit(world, () -> {
			VehicleRotation.Plan plan = VehicleRotation.plan(craft);
			VehicleTransfer.park(world, craft, plan.origin, actor, false);
		}, failure -> error[0] = failure);
		VehicleTransferRuntimeChecks.drain(world);
		require(error[0] == null && craft.field_70128_L, "real journal parking after support recovery: " + error[0]);
	}

	/** Checks that recovery refuses to move the loaded craft when obstructed, or when the saved support check is off. */
	private static void refusedRecovery(WorldServer world, NBTTagCompound fixture, String kind) {
		EntityGroundVehicle craft = new EntityGroundVehicle(world);
		BlockPos obstruction = null;
		IBlockState original = null;
		NBTTagCompound originalTile = null;
		try {
			craft.func_70020_e(fixture.func_74775_l("Entity").func_74737_b());
			// The saved entity must turn on its taxi support check when loaded. The fresh case
			// then turns it off to model a craft that has no saved recovery.
			require(craft.structure != null && craft.loadedTaxiSupportCheck, "negative saved entity installs: " + kind);
			VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z);
			// Picks the world-space box with the highest top. It is the part the obstruction is
			// built around in both placed cases.
			AxisAlignedBB highest = null;
			for (AxisAlignedBB local : VehicleCollision.capture(craft.view).boxes) {
				AxisAlignedBB box = pose.world(local, craft.structure.bounds.field_72336_d / 2d, craft.structure.bounds.field_72334_f / 2d);
				if (highest == null || box.field_72337_e > highest.field_72337_e) highest = box;
			}
			require(highest != null, "negative geometry exists");
			if (!kind.equals("fresh")) {
				// Ceiling rounds the top up to the next half block. Example: top 83.3 gives
				// ceil(166.6)/2 = 83.5, and top exactly 83.0 stays 83.0 because of the 1e-6 nudge.
				// Hull uses the box's vertical middle.
				double y = kind.equals("ceiling") ? Math.ceil((highest.field_72337_e - 0.000001d) * 2d) / 2d : (highest.field_72338_b + highest.field_72337_e) / 2d;
				obstruction = new BlockPos((highest.field_72340_a + highest.field_72336_d) / 2d, y, (highest.field_72339_c + highest.field_72334_f) / 2d);
				// A half-block Y means the obstacle fills only the upper half of block 83.
				// Example: Y 83.5 places a top slab spanning 83.5 to 84 in block 83.
				boolean upperSlab = kind.equals("ceiling") && Math.abs(y - Math.floor(y) - 0.5d) < 0.000001d;
				AxisAlignedBB obstacle = new AxisAlignedBB(obstruction);
				if (upperSlab) obstacle = new AxisAlignedBB(obstruction.func_177958_n(), obstruction.func_177956_o() + 0.5d, obstruction.func_177952_p(), obstruction.func_177958_n() + 1d, obstruction.func_177956_o() + 1d, obstruction.func_177952_p() + 1d);
				// For ceiling, the obstacle must clear the current box but meet the same box
				// raised 0.875. With top 83.3 and a slab from 83.5, the current box clears it and
				// the raised top of 84.175 does not. Hull must overlap the box already.
				if (kind.equals("ceiling")) require(!obstacle.func_72326_a(highest.func_186664_h(0.000001d)) && obstacle.func_72326_a(highest.func_72317_d(0, 0.875d, 0)), "ceiling fixture must obstruct only recovery sweep");
				else require(obstacle.func_72326_a(highest.func_186664_h(0.000001d)), "hull fixture must overlap a non-foot cell");
				// The block state and any tile NBT at the obstruction are saved so the finally
				// block can restore the terrain.
				original = world.func_180495_p(obstruction);
				TileEntity tile = world.func_175625_s(obstruction);
				if (tile != null) originalTile = tile.func_189515_b(new NBTTagCompound());
				world.func_180501_a(obstruction, upperSlab ? Blocks.field_150333_U.func_176223_P().func_177226_a(BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP) : Blocks.field_150348_b.func_176223_P(), 2);
			} else craft.loadedTaxiSupportCheck = false;
			// Position, hover target and written Craft NBT are captured before the gear tick, so
			// any movement or rewrite by a refused recovery is detected.
			NBTTagCompound snapshot = craft.structure.write();
			double x = craft.field_70165_t, y = craft.field_70163_u, z = craft.field_70161_v, hover = craft.hoverTarget;
			// A true result here means the gear still owns the adjustment instead of finishing it.
			require(TaxiModularGear.tick(craft), "unsafe pose must retain adjustment ownership: " + kind);
			require(craft.field_70165_t == x && craft.field_70163_u == y && craft.field_70161_v == z && craft.hoverTarget == hover, "refused recovery moved craft: " + kind);
			require(snapshot.equals(craft.structure.write()), "refused recovery changed saved Craft NBT: " + kind);
			// Each placed case must leave every root's error naming its cause. The fresh case
			// instead checks that the tick did not switch the support check back on.
			String expected = kind.equals("ceiling") ? "obstructed above" : kind.equals("hull") ? "outside its feet" : "obstructed";
			if (!kind.equals("fresh")) require(roots(craft).stream().allMatch(gear -> gear.error().contains(expected)), "negative recovery did not identify " + kind + ": " + roots(craft).stream().map(GearTileEntity::error).collect(Collectors.joining(";")));
			else require(!craft.loadedTaxiSupportCheck, "fresh stroke enabled saved recovery");
		} finally {
			// Terrain is restored only if an obstruction was placed. A saved tile is reloaded into
			// whatever tile the restored state creates.
			if (obstruction != null && original != null) {
				world.func_180501_a(obstruction, original, 2);
				if (originalTile != null) {
					TileEntity tile = world.func_175625_s(obstruction);
					require(tile != null, "negative fixture terrain tile restoration");
					tile.func_145839_a(originalTile);
				}
			}
			craft.signals.close();
			world.func_72973_f(craft);
		}
	}

	public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
		NBTTagCompound fixture;
		// The fixture is read from the classpath. A missing resource fails through require before
		// any terrain changes.
		try (InputStream in = SavedStuckTaxiChecks.class.getResourceAsStream("/assets/evmevel/fixtures/followups4-stuck-taxi.nbt")) { require(in != null, "fixture exists"); fixture = CompressedStreamTools.func_74796_a(in); }
		int[] min = fixture.func_74759_k("Min"), max = fixture.func_74759_k("Max");
		// Loads each position's chunk and clears it to air across the saved Min..Max box, so the
		// saved cells are placed into an empty region.
		for (BlockPos at : BlockPos.func_177980_a(new BlockPos(min[0], min[1], min[2]), new BlockPos(max[0], max[1], max[2]))) { world.func_175726_f(at); world.func_175698_g(at); }
		NBTTagList cells = fixture.func_150295_c("Cells", 10);
		for (int index = 0; index < cells.func_74745_c(); index++) {
			NBTTagCompound cell = cells.func_150305_b(index);
			// Each cell is placed from its registry name and metadata. An unknown name fails
			// instead of placing nothing.
			Block block = Block.func_149684_b(cell.func_74779_i("Name")); require(block != null, "saved terrain block");
			world.func_180501_a(new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z")), block.func_176203_a(cell.func_74762_e("Meta")), 2);
		}
		// The negative cases run before the real recovery, and each restores what it placed.
		refusedRecovery(world, fixture, "ceiling");
		refusedRecovery(world, fixture, "hull");
		refusedRecovery(world, fixture, "fresh");
		System.out.println("[evmevel][reprolab] saved-stuck-taxi-negative PASS ceiling hull-overlap fresh-no-rescue unchanged-position unchanged-Craft-NBT");
		EntityGroundVehicle craft = new EntityGroundVehicle(world);
		// The actor's position is saved because boarding and parking move it. The outer finally
		// puts it back.
		double ax = actor.field_70165_t, ay = actor.field_70163_u, az = actor.field_70161_v;
		try {
			craft.func_70020_e(fixture.func_74775_l("Entity").func_74737_b());
			require(craft.structure != null && craft.view != null, "exact saved entity installs");
			// The difference is printed before the require so a mismatch shows which saved field
			// was rewritten.
			NBTTagCompound expected = migrated(fixture.func_74775_l("Entity").func_74775_l("Craft"));
			NBTTagCompound written = craft.structure.write();
			if (!written.equals(expected)) System.out.println("[evmevel] saved-stuck-taxi diff " + diff("", expected, written));
			require(craft.structure.write().equals(expected), "snapshot loads without rewriting saved own fields");
			require(world.func_72838_d(craft) && roots(craft).size() == 3, "exact saved vehicle spawns with three supports");
			// Every root must load in expanding phase 2 at level 0.4. That is the stuck state the
			// recovery must resolve.
			require(roots(craft).stream().allMatch(gear -> gear.taxiPhase() == 2 && Math.abs(gear.taxiLevel() - 0.4d) < 0.000001d), "exact saved expanding phase and fractional level");
			// The feet result is discarded here. Only the value after recovery is checked.
			double initial = craft.field_70163_u; feet(craft);
			require(craft.board(actor), "actor boards saved cockpit");
			boolean done = false;
			// The retraction loop stops as soon as every root reaches phase 1. Tick 40 runs the
			// diagnostic once, and its finally restores the gear progress.
			for (int tick = 0; tick < 600; tick++) {
				craft.input(actor, tick, (byte) 0, (byte) 0, true);
				craft.func_70071_h_();
				done = roots(craft).stream().allMatch(gear -> gear.taxiPhase() == 1);
				if (done) break;
				if (tick == 40) diagnostic(craft);
				Thread.sleep(2L);
			}
			require(done, "retraction remains blocked at y=" + craft.field_70163_u + " initial=" + initial + " roots=" + roots(craft).stream().map(gear -> gear.func_174877_v() + " " + gear.taxiState() + " " + gear.error()).collect(Collectors.joining(";")));
			// Recovery must end with the craft at Y 82 and every foot at exactly 83, one block
			// above the craft's Y.
			require(Math.abs(craft.field_70163_u - 82d) < 0.00001d && Arrays.stream(feet(craft)).allMatch(value -> Math.abs(value - 83d) < 0.00001d), "saved embedded tracks recover above concrete and finish remaining stroke");
			clearPose(craft, "saved support recovery");
			require(roots(craft).stream().allMatch(gear -> gear.hasTaxiSections() && ArmStoredSections.retained(gear.taxiState().func_74775_l("Sections")).size() == 1), "every root retains its one removed native section");
			control(craft, true); settled(craft, actor, true, 1000);
			require(Math.abs(craft.field_70163_u - 83d) < 0.00001d, "raising returns to original full native height");
			control(craft, false); settled(craft, actor, false, 2000);
			require(Math.abs(craft.field_70163_u - 82d) < 0.00001d, "normal lowering never sinks tracks into concrete");
			control(craft, true);
			// Eight ticks of raising before lowering test a stroke reversed mid-travel. The pose
			// is checked after each tick.
			for (int tick = 0; tick < 8; tick++) { craft.input(actor, 3000 + tick, (byte) 0, (byte) 0, true); craft.func_70071_h_(); clearPose(craft, "reversing stroke"); Thread.sleep(2L); }
			control(craft, false); settled(craft, actor, false, 3100);
			// The plan is taken before parking because park requires the craft dead. Its origin
			// plus seat then seeds the rescan.
			VehicleRotation.Plan nativePlan = VehicleRotation.plan(craft);
			park(world, actor, craft);
			VehicleScan scan = new VehicleScan(world, nativePlan.origin.func_177971_a(nativePlan.structure.seat));
			// step(256) is called until it returns true, so the whole structure is scanned here.
			while (!scan.step(256)) {}
			require(scan.result != null && scan.error == null, "rescued craft recaptures native layout: " + scan.error);
			EntityGroundVehicle[] recaptured = {null};
			Exception[] failure = {null};
			// Assembly runs on the transfer queue, and drain runs it. The new entity and any error
			// are passed out through one-element arrays.
			VehicleTransfer.submit(world, scan.result, scan.origin, () -> recaptured[0] = VehicleTransfer.assemble(world, scan.result, scan.origin, actor), error -> failure[0] = error);
			VehicleTransferRuntimeChecks.drain(world);
			require(failure[0] == null && recaptured[0] != null, "native recapture journals complete: " + failure[0]);
			// craft is reassigned so the finally block cleans up the recaptured entity rather than
			// the parked one.
			craft = recaptured[0];
			require(craft.board(actor), "reboard recaptured native craft");
			// The sequence restarts at 0 because this is a new entity.
			control(craft, true); settled(craft, actor, true, 0);
			control(craft, false); settled(craft, actor, false, 1000);
			clearPose(craft, "native capture normal roundtrip");
			park(world, actor, craft);
			System.out.println("[evmevel][reprolab] saved-stuck-taxi PASS exact-entity exact-terrain phase2-reversal full-entity-tick recovered-grounded-tracks retained-sections raise-lower-reverse journal-park native-recapture-no-sink");
		} finally {
			if (actor.func_184187_bx() == craft) actor.func_184210_p();
			craft.signals.close();
			world.func_72973_f(craft);
			actor.func_70107_b(ax, ay, az);
			// Tile entities are removed across the region before the blocks are set to air.
			for (BlockPos at : BlockPos.func_177980_a(new BlockPos(min[0], min[1], min[2]), new BlockPos(max[0], max[1], max[2]))) world.func_175713_t(at);
			for (BlockPos at : BlockPos.func_177980_a(new BlockPos(min[0], min[1], min[2]), new BlockPos(max[0], max[1], max[2]))) world.func_175698_g(at);
		}
	}
}
