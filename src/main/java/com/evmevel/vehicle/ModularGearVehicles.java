/*
 * Runs per-tick motion for gear tiles on a ground vehicle, with tick as the entry point. On the
 * server, a taxi step or a single arm capture or section install can take the whole tick.
 * Otherwise each active, operational gear's progress is advanced toward its target and then
 * filtered by grounded landing rules, client corrections and server sweep collisions. Accepted
 * values collect in one map that must pass the articulation fit and the canopy collision check
 * before they are committed to tiles, written into a rebuilt structure and, on the server, sent to
 * clients. Client corrections queued by correct are kept per vehicle and dropped after a client
 * commit.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.network.MessageGearMotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** Landing-assembly and arm motion for ordinary and coupled Vehicles. */
public final class ModularGearVehicles {
	private ModularGearVehicles() {}

	/**
	 * A queued client progress value, tagged with the gear's motion revision, the coupler
	 * generation and tick, and the configuration identity object it was made for.
	 */
	private static final class Correction {
		final double progress;
		final int revision;
		final UUID generation;
		final long tick;
		final Object configuration;
		Correction(double p, int r, UUID generation, long tick, Object configuration) { progress = p; revision = r; this.generation = generation; this.tick = tick; this.configuration = configuration; }
		boolean current(EntityGroundVehicle craft, BlockPos root) {
			VehicleStructure.Cell cell = craft.structure == null ? null : craft.structure.at(root);
			// The identity is compared by reference, so a cell rebuilt with a new configuration
			// object makes the correction stale even if its contents are equal.
			return cell != null && cell.gearConfigurationIdentity() == configuration &&
					craft.acceptsCouplerMotion(generation, tick);
		}
	}

	/**
	 * Weak keys mean a pending entry does not keep a vehicle reachable, and the inner map keeps
	 * positions in insertion order.
	 */
	private static final Map<EntityGroundVehicle, Map<BlockPos, Correction>> corrections = new WeakHashMap<>();

	/** Queues progress corrections for gears without a coupler generation or tick. */
	public static void correct(EntityGroundVehicle craft, Map<BlockPos, Double> desired) {
		// Delegates with a null generation and Long.MIN_VALUE as the tick, so acceptsCouplerMotion
		// decides whether such uncoupled corrections are taken.
		correct(craft, desired, null, Long.MIN_VALUE);
	}

	/**
	 * The whole batch is dropped if the vehicle lacks a view or structure, rejects the generation
	 * and tick, or is on the client while articulation reports coupled state frames. Single
	 * entries are skipped for a missing cell, a missing configuration identity, a non-gear tile,
	 * or a phase that is null, non-finite or outside 0 to 1 (for example NaN or 1.2). A later
	 * entry for the same position replaces an earlier one.
	 */
	public static void correct(EntityGroundVehicle craft, Map<BlockPos, Double> desired, UUID generation, long serverTick) {
		if (craft == null || craft.view == null || craft.structure == null ||
				!craft.acceptsCouplerMotion(generation, serverTick) ||
				craft.field_70170_p.field_72995_K && craft.articulation.coupledStateFrames()) return;
		Map<BlockPos, Correction> pending = corrections.computeIfAbsent(craft, k -> new LinkedHashMap<>());
		for (Map.Entry<BlockPos, Double> entry : desired.entrySet()) {
			VehicleStructure.Cell cell = craft.structure.at(entry.getKey());
			TileEntity raw = craft.view.tiles.get(entry.getKey());
			Double phase = entry.getValue();
			if (cell == null || cell.gearConfigurationIdentity() == null || !(raw instanceof GearTileEntity) ||
					phase == null || !Double.isFinite(phase) || phase < 0.0 || phase > 1.0) continue;
			// The tile's current motion revision is stored so that tick applies this value only
			// while the gear's revision is unchanged.
			pending.put(entry.getKey().func_185334_h(), new Correction(phase,
					((GearTileEntity)raw).motionRevision(), generation, serverTick,
					cell.gearConfigurationIdentity()));
		}
	}

	/** False while an active landing controller is neither deployed nor resting on folded wheel support. */
	public static boolean extended(EntityGroundVehicle craft) {
		// With no gear tiles this returns true. It returns false only for an active landing
		// controller that is neither deployed nor folded onto wheel support at its current
		// progress.
		if (craft.view == null) return false;
		for (TileEntity tile : craft.view.tiles.values())
			if (tile instanceof GearTileEntity && craft.structure.isActive(tile.func_174877_v())) {
			GearTileEntity gear = (GearTileEntity)tile;
			if (gear.isController() && gear.isLandingAssembly() && !gear.landingDeployed() &&
					!gear.foldedWheelSupport(gear.progress())) return false;
		}
		return true;
	}

	/** Performs at most one arm capture or section install per tick; true once one was attempted. */
	private static boolean captureAttachment(EntityGroundVehicle craft) {
		for (TileEntity raw : new ArrayList<>(craft.view.tiles.values())) {
			if (!(raw instanceof GearTileEntity) || !craft.structure.isActive(raw.func_174877_v())) continue;
			GearTileEntity arm = (GearTileEntity)raw;
			if (!arm.isOperational() || arm.isLandingAssembly() || arm.isFixedMount() ||
					!arm.validateParkingHoldInstalled()) continue;
			arm.input();
			if (arm.parkingHeld()) continue;
			boolean latched = arm.latchRetractionStroke();
			if (latched) craft.signals.persist();
			// An arm whose one-step advance toward its target would leave progress unchanged has
			// nothing to capture and is skipped.
			if (GearMotion.advance(arm.progress(), arm.target(), 1.0,
					24.0) == arm.progress()) continue;
			ArmPayload payload = arm.payload();
			if (payload != null && !payload.materialized()) continue;
			try {
				// Signals are persisted before any structure edit is attempted.
				craft.signals.persist();
				VehicleStructure source = craft.structure;
				if (payload == null) payload = ArmPayload.discover(arm, null);
				if (payload != null && payload.materialized()) payload = payload.snapshotPlaced(arm, source);
				// Stored-sections path: the arm's own cell loses ArmStoredSections, and each
				// stored section is placed at its position combined with the arm's. Any occupied
				// destination denies the install, and the thrown exception ends in the catch
				// below.
				if (payload == null && arm.hasStoredSections()) {
					if (arm.storedSectionCells().isEmpty())
						throw new IllegalArgumentException("Stored arm sections are unavailable");
					List<VehicleStructure.Cell> next = new ArrayList<>();
					for (VehicleStructure.Cell cell : craft.structure.cells) {
						if (cell.pos.equals(arm.func_174877_v())) {
							NBTTagCompound data = arm.currentData(cell.tileData());
							data.func_82580_o("ArmStoredSections");
							next.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
						} else next.add(cell);
					}
					for (VehicleStructure.Cell cell : arm.storedSectionCells()) {
						BlockPos at = arm.func_174877_v().func_177971_a(cell.pos);
						if (craft.structure.at(at) != null)
							throw new IllegalArgumentException("Clear the arm section before extending");
						next.add(new VehicleStructure.Cell(at, cell.state,
								VehicleTileData.translated(cell.tileData(), arm.func_174877_v())));
					}
					VehicleStructureEdits.install(craft, next, "Arm sections");
					return true;
				}
				if (payload == null || !payload.materialized()) continue;
				// If the coupled-peer batch installs, that batch replaces the single-arm capture
				// for this tick.
				if (VehicleArmCouplers.runtime() && !payload.blocks.couplers.isEmpty() &&
						capturePeers(craft, arm.func_174877_v())) return true;
				ArmPayload captured = payload.capturedCopy();
				UUID firstScope = null;
				if (VehicleArmCouplers.runtime() && !payload.blocks.couplers.isEmpty()) {
					VehicleArmCouplers.Snapshot observed = VehicleArmCouplers.observe(craft);
					VehicleArmCouplerPairs.Snapshot pairs =
							VehicleArmCouplerPairs.discoverForParking(observed);
					// With coupler heads but no partner pair, an existing association requires an
					// orphan capture. Without one, a fresh scope id is generated and every
					// captured head gets a new-installation association patch for it.
					if (pairs.pairs.isEmpty()) {
						if (craft.couplerAssociationGeneration() != null) {
							VehicleArmOrphanCapture.require(craft, arm, captured, observed);
						} else {
							// no partner and no association yet: open the Vehicle's first coupler scope
							craft.structure.requireCouplerScope(null);
							firstScope = UUID.randomUUID();
						Map<BlockPos, NBTTagCompound> proofs = new LinkedHashMap<>();
						for (VehicleStructure.Cell head : captured.blocks.couplers)
							proofs.put(head.pos, CouplerAssociationData.chosenPatch(
									head.tileData(), craft.func_110124_au(), firstScope,
								CouplerAssociation.Boundary.NEW_HEAD_INSTALLATION, true, false));
							captured = captured.withCouplerAssociations(proofs);
						}
					}
				}
				// The arm's placed cells are removed from the structure, and the arm cell keeps
				// the captured payload in its data.
				Set<BlockPos> removed = payload.placedCells(arm);
				List<VehicleStructure.Cell> next = new ArrayList<>();
				for (VehicleStructure.Cell cell : craft.structure.cells) {
					if (removed.contains(cell.pos)) continue;
					if (cell.pos.equals(arm.func_174877_v())) {
						NBTTagCompound tag = arm.currentData(cell.tileData());
						tag.func_74782_a("ArmPayload", captured.write());
						tag.func_82580_o("ArmStoredSections");
						next.add(new VehicleStructure.Cell(cell.pos, cell.state, tag));
					} else next.add(cell);
				}
				for (VehicleStructure.Cell cell : arm.storedSectionCells()) {
					BlockPos at = arm.func_174877_v().func_177971_a(cell.pos);
					// A section may land on a cell that is being removed in this same edit, but
					// not on one that stays.
					if (craft.structure.at(at) != null && !removed.contains(at))
						throw new IllegalArgumentException("Clear the arm section before extending");
					next.add(new VehicleStructure.Cell(at, cell.state,
							VehicleTileData.translated(cell.tileData(), arm.func_174877_v())));
				}
				// A non-null firstScope routes the install through the first-coupler-scope edit so
				// that the generated scope id is published together with the cells.
				if (firstScope == null) VehicleStructureEdits.install(craft, next, "Arm attachment");
				else VehicleStructureEdits.installFirstCouplerScope(craft, next,
						"Unpaired arm attachment", firstScope);
				return true;
			}
			catch (IllegalArgumentException denied) {
				TileEntity installed = craft.view == null ? null : craft.view.tiles.get(arm.func_174877_v());
				if (installed instanceof GearTileEntity) ((GearTileEntity)installed).captureBlocked(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false, so the caller falls back to a single capture, when there are no pairs or no
	 * prepared peers, when there is one peer and the view has no payload heads, or when the
	 * selected arm is not a peer. Otherwise all peers are captured in one structure edit.
	 */
	private static boolean capturePeers(EntityGroundVehicle craft, BlockPos selected) {
		VehicleArmCouplerPairs.Snapshot pairs =
				VehicleArmCouplerPairs.discoverForParking(VehicleArmCouplers.observe(craft));
		if (pairs.pairs.isEmpty()) return false;
		VehicleArmCouplerPeers.Prepared prepared = VehicleArmCouplerPeers.prepare(craft, pairs);
		if (prepared.peers().isEmpty()) return false;
		if (prepared.peers().size() == 1 && !VehicleArmCouplers.hasPayloadHeads(craft.view)) return false;
		boolean selectedPeer = false;
		for (VehicleArmCouplerPeers.Peer peer : prepared.peers())
			selectedPeer |= peer.root().equals(selected);
		if (!selectedPeer) return false;
		Map<BlockPos, ArmPayload> captures = new LinkedHashMap<>();
		Set<BlockPos> removed = new HashSet<>();
		for (VehicleArmCouplerPeers.Peer peer : prepared.peers()) {
			GearTileEntity owner = (GearTileEntity)craft.view.tiles.get(peer.root());
			ArmPayload payload = peer.payload();
			// each placed cell may belong to only one peer capture
			for (BlockPos cell : payload.placedCells(owner))
				if (!removed.add(cell)) throw new IllegalArgumentException(
						"Peer capture ownership overlaps");
			captures.put(peer.root(), payload.capturedCopy());
		}
		List<VehicleStructure.Cell> cells = new ArrayList<>();
		for (VehicleStructure.Cell cell : craft.structure.cells) {
			if (removed.contains(cell.pos)) continue;
			ArmPayload payload = captures.get(cell.pos);
			if (payload == null) { cells.add(cell); continue; }
			GearTileEntity owner = (GearTileEntity)craft.view.tiles.get(cell.pos);
			NBTTagCompound data = owner.currentData(cell.tileData());
			data.func_74782_a("ArmPayload", payload.write());
			// A fully extended peer whose assembly has foot kind NONE is also marked as being in
			// its retracting stroke.
			if (owner.progress() == 1.0 && owner.assembly().kind() == GearTopology.FootKind.NONE)
				data.func_74757_a("ArmRetractingStroke", true);
			data.func_82580_o("ArmStoredSections");
			cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
		}
		// The recheck runs after the batch is built but before it is installed, so a changed
		// source throws and the caller marks the arm blocked.
		if (!prepared.recheck()) throw new IllegalArgumentException(
				"Peer capture Source changed before batch publication");
		VehicleStructureEdits.install(craft, cells, "Coupled arm attachments");
		return true;
	}

	public static void tick(EntityGroundVehicle craft) {
		if (craft.view == null || craft.transferInProgress || craft.ownershipBlocked ||
				!craft.couplerScopeReady()) return;
		if (VehicleCouplings.preparingArmRelease(craft)) return;
		boolean server = !craft.field_70170_p.field_72995_K;
		// Taxi handling and arm capture each claim the entire tick when they act, so no ordinary
		// motion runs in that tick.
		if (server && TaxiModularGear.tick(craft)) return;
		if (server && captureAttachment(craft)) return;
		Map<BlockPos, Double> desired = new LinkedHashMap<>();
		Set<BlockPos> notify = new LinkedHashSet<>();
		VehiclePose pose = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z);
		// Queued corrections are only read on the client.
		Map<BlockPos, Correction> corrected = craft.field_70170_p.field_72995_K ?
				corrections.get(craft) : null;
		for (TileEntity raw : craft.view.tiles.values()) {
			if (!(raw instanceof GearTileEntity) || !craft.structure.isActive(raw.func_174877_v())) continue;
			GearTileEntity gear = (GearTileEntity)raw;
			if (!gear.isOperational() || gear.taxiPhase() == 1) continue;
			double before = gear.progress();
			if (!gear.validateParkingHoldInstalled()) continue;
			if (server) gear.input();
			if (gear.parkingHeld()) continue;
			if (server && !craft.hover && !craft.flying() && gear.isLandingAssembly() &&
					gear.isSwingArmController() && gear.landingAnglesVersion() == 1) {
				// A negative safe target means no override. Otherwise 1 means extend and 0 means
				// retract, and each change is queued for a client message.
				int safe = gear.taxiSafeTarget();
				if (safe >= 0 && gear.target() != (safe == 1)) { gear.target(safe == 1); notify.add(gear.func_174877_v()); }
			}
			boolean latched = server && gear.latchRetractionStroke();
			if (latched) craft.signals.persist();
			// Coupler-passive gears never advance on their own, so their next value starts equal
			// to the previous one.
			double next = gear.couplerPassive() ? before : GearMotion.advance(before, gear.target(), 1.0,
					24.0);
			if (!server && craft.articulation.constrainsArm(gear.func_174877_v()))
				next = before;
			if (!server) {
				Correction correction = corrected == null ? null : corrected.get(gear.func_174877_v());
				// A matching, current correction takes precedence over the articulation hold
				// above. Without one, a motion-blocked gear holds on the client.
				if (correction != null && correction.revision == gear.motionRevision() &&
						correction.current(craft, gear.func_174877_v())) next = correction.progress;
				else if (gear.motionBlocked()) next = before;
			}
			// While grounded, an upright side wheel pins its target to whether it is fully
			// extended and holds still. A version-1 swing arm moves only if the endpoint of its
			// target is upright. Any other landing gear cannot decrease on the client, nor on the
			// server outside a taxi phase.
			if (gear.isLandingAssembly() && !craft.hover && !craft.flying()) {
				if (gear.uprightSideWheelAt(before)) {
					// an upright side wheel holds its current progress as the target
					if (server && gear.target() != (before == 1.0)) gear.target(before == 1.0);
					next = before;
				} else if (gear.isSwingArmController() && gear.landingAnglesVersion() == 1) {
					double target = gear.target() ? 1.0 : 0.0;
					if (!gear.landingEndpoints().uprightAt(target)) next = before;
				} else if (next < before && (!server || gear.taxiPhase() < 0)) {
					// grounded landing gear does not retract
					next = before;
				}
			}
			if (!server && gear.taxiPhase() >= 0 && !gear.target()) {
				// client-side taxi rise sets a lower bound on progress
				double maximum = gear.pose(0.0).footOffsetY(), rise = gear.taxiAmount();
				if (maximum > 0.0) {
					double smooth = Math.max(0.0, Math.min(1.0, 1.0 - rise / maximum));
					double endpoint = 0.5 - Math.sin(Math.asin(1.0 - 2.0 * smooth) / 3.0);
					next = Math.max(endpoint, next);
				}
			}
			// An unchanged gear still records its progress, but it never reaches the collision
			// sweep or the commit.
			if (next == before) { gear.captureProgress(before); continue; }
			if (server) {
				// Box lists at the old and new progress are paired by index. Unchanged boxes and
				// boxes whose func_72320_b is 0.0 are skipped. A swept box blocks if it hits
				// another part of the vehicle (unless articulation constrains the arm), fails the
				// world check on its block range, or has a non-empty collision query result.
				List<AxisAlignedBB> old = GearGeometry.boxes(gear, before);
				List<AxisAlignedBB> after = GearGeometry.boxes(gear, next);
				boolean blocked = false;
				boolean constrained = craft.articulation.constrainsArm(gear.func_174877_v());
				for (int i = 0; i < after.size() && !blocked; i++) {
					if (old.get(i).equals(after.get(i)) || after.get(i).func_72320_b() == 0.0) continue;
					AxisAlignedBB swept = GearGeometry.swept(gear, i, old.get(i), after.get(i), before, next);
					if (!constrained && !GearGeometry.foreign(craft.view, gear, swept).isEmpty()) {
						blocked = true;
						break;
					}
					AxisAlignedBB at = pose.world(swept, craft.structure.bounds.field_72336_d / 2.0, craft.structure.bounds.field_72334_f / 2.0);
					if (!craft.field_70170_p.func_175706_a(new BlockPos(at.field_72340_a, at.field_72338_b, at.field_72339_c), new BlockPos(at.field_72336_d, at.field_72337_e, at.field_72334_f), false) ||
							!craft.field_70170_p.func_184144_a(craft, at).isEmpty()) blocked = true;
				}
				// When captureBlocked reports true, the position is queued for a client message,
				// whether the gear was blocked or cleared.
				if (gear.captureBlocked(blocked)) notify.add(gear.func_174877_v());
				if (blocked) { gear.captureProgress(before); continue; }
			}
			desired.put(gear.func_174877_v(), next);
		}
		// Notifications go out before the checks below, so blocked-state changes reach clients
		// even when no motion is committed.
		if (!notify.isEmpty()) MessageGearMotion.send(craft, notify);
		if (desired.isEmpty()) return;
		// The articulation fit and the canopy collision check can each veto every gear's motion
		// for this tick. The second check gets a fresh copy, so desired stays as built whatever
		// that call does with its argument.
		if (!craft.articulation.fitArmPoses(desired)) return;
		Map<BlockPos, Double> geometry = new LinkedHashMap<>(desired);
		if (!craft.collisionCache.readyForCanopyPose(craft.view, geometry)) return;
		// Entities are pushed using world boxes at the gear's still-uncommitted progress and at
		// its new value.
		if (server) for (Map.Entry<BlockPos, Double> entry : desired.entrySet()) {
			GearTileEntity gear = (GearTileEntity)craft.view.func_175625_s(entry.getKey());
			List<AxisAlignedBB> before = new ArrayList<>(), after = new ArrayList<>();
			for (AxisAlignedBB box : GearGeometry.boxes(gear, gear.progress()))
				before.add(pose.world(box, craft.structure.bounds.field_72336_d / 2.0, craft.structure.bounds.field_72334_f / 2.0));
			for (AxisAlignedBB box : GearGeometry.boxes(gear, entry.getValue()))
				after.add(pose.world(box, craft.structure.bounds.field_72336_d / 2.0, craft.structure.bounds.field_72334_f / 2.0));
			GearGeometry.pushEntities(craft.field_70170_p, before, after, craft);
		}
		for (Map.Entry<BlockPos, Double> entry : desired.entrySet())
			((GearTileEntity)craft.view.func_175625_s(entry.getKey())).captureProgress(entry.getValue());
		Set<BlockPos> reconfigured = Collections.emptySet();
		// A gear that finishes an angle adjustment has its own cell and its members' cells
		// rewritten with full current data. Other moved gears only get their pose updated.
		for (BlockPos at : desired.keySet()) {
			GearTileEntity gear = (GearTileEntity)craft.view.func_175625_s(at);
			if (!gear.finishCapturedAngleAdjustment()) continue;
			if (reconfigured.isEmpty()) reconfigured = new HashSet<>();
			reconfigured.add(at);
			reconfigured.addAll(gear.members());
		}
		craft.articulation.armPosesCommitted();
		// On the client, all pending corrections for this vehicle are dropped after a commit,
		// including those for gears that did not move.
		if (craft.field_70170_p.field_72995_K) corrections.remove(craft);
		List<VehicleStructure.Cell> cells = new ArrayList<>();
		for (VehicleStructure.Cell cell : craft.structure.cells) {
			cells.add(reconfigured.contains(cell.pos) ? new VehicleStructure.Cell(cell.pos, cell.state,
					((GearTileEntity)craft.view.func_175625_s(cell.pos)).currentData(cell.tileData())) :
					desired.containsKey(cell.pos) ? cell.withGearPose((GearTileEntity)craft.view.func_175625_s(cell.pos)) : cell);
		}
		// The structure is rebuilt with the same seat, facing and gear count, and only the gears
		// that moved are sent to clients.
		craft.updateCanopies(new VehicleStructure(cells, craft.structure.seat,
				craft.structure.facing, craft.structure.gearCount), true);
		if (server) MessageGearMotion.send(craft, desired.keySet());
	}
}
