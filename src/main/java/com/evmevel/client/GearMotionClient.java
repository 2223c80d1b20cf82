/*
 * Applies gear-motion packets on the client thread and holds back the ones whose coupler scope
 * says to wait. receive checks the world, the pose count and the vehicle's identity, then asks
 * GearMotionScope to classify the packet. WAIT packets go into per-vehicle queues keyed by vehicle
 * UUID, limited by vehicle count, per-vehicle count and an estimated byte total. cleanup and
 * installed drain those queues later through the same checks. Packets that are ready are applied
 * by applyPacket, and all queue state is static and reset by clear.
 */
package com.evmevel.client;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotionScope;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.ModularGearVehicles;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Applies gear-motion packets on the client, deferring them in a bounded queue until they can be applied. */
public final class GearMotionClient {
	private static final int MAX_VEHICLES = 16;
	private static final int MAX_PER_VEHICLE = 32;
	/**
	 * Measured in queueTicks, which counts cleanup calls rather than game ticks.
	 */
	private static final int MAX_AGE = 200;
	private static final long MAX_BYTES = 2L * 1024L * 1024L;
	/**
	 * The bytes field is an estimate, not a real size: 1024 plus 160 per pose. For example, 64
	 * poses give 11264 bytes, so about 186 such packets fill MAX_BYTES.
	 */
	private static final class Pending {
		final MessageGearMotion packet;
		final long since;
		final long bytes;
		Pending(MessageGearMotion packet, long since) {
			this.packet = packet.copyForClientQueue();
			this.since = since;
			bytes = 1024L + packet.poses.size() * 160L;
		}
	}
	/**
	 * Insertion order makes the first entry the longest-tracked vehicle, which byte eviction
	 * empties first.
	 */
	private static final Map<UUID, ArrayDeque<Pending>> deferred =
		new LinkedHashMap<>();
	/**
	 * Holds the sum of bytes for every queued Pending, so each removal must subtract its item.
	 */
	private static long deferredBytes;
	private static long queueTicks;
	public static void clear() {
		deferred.clear();
		deferredBytes = 0;
		queueTicks = 0;
	}

	private static boolean expired(Pending item) {
		return queueTicks - item.since > MAX_AGE;
	}

	private static GearMotionScope.Decision decision(
		EntityGroundVehicle craft, MessageGearMotion packet) {
		return GearMotionScope.classify(packet.associationGeneration,
			packet.tick, craft.couplerAssociationGeneration(),
			craft.couplerAssociationScopeTick(),
			craft.installedCouplerSourceTick(), craft.couplerScopeReady(),
			VehicleClient.snapshotPending(packet.craft));
	}

	/**
	 * A new vehicle is dropped silently once 16 vehicles are tracked, and a full queue loses its
	 * oldest packet.
	 */
	private static void enqueue(World world, MessageGearMotion packet) {
		if (deferred.size() >= MAX_VEHICLES
				&& !deferred.containsKey(packet.craft))
			return;
		ArrayDeque<Pending> queue = deferred
			.computeIfAbsent(packet.craft, k -> new ArrayDeque<>());
		if (queue.size() == MAX_PER_VEHICLE)
			deferredBytes -= queue.removeFirst().bytes;
		Pending next = new Pending(packet, queueTicks);
		// Evict the oldest queued packets until the new one fits the byte budget.
		while (deferredBytes + next.bytes > MAX_BYTES && !deferred.isEmpty()) {
			Iterator<Map.Entry<UUID, ArrayDeque<Pending>>> iterator =
				deferred.entrySet().iterator();
			Map.Entry<UUID, ArrayDeque<Pending>> oldest = iterator.next();
			ArrayDeque<Pending> old = oldest.getValue();
			if (!old.isEmpty())
				deferredBytes -= old.removeFirst().bytes;
			if (old.isEmpty())
				iterator.remove();
		}
		queue = deferred.computeIfAbsent(packet.craft,
			k -> new ArrayDeque<>());
		queue.addLast(next);
		deferredBytes += next.bytes;
	}

	public static void cleanup(World world) {
		if (world == null) {
			clear();
			return;
		}
		if (deferred.isEmpty())
			return;
		// The clock stands still while nothing is queued, because of the early return above.
		if (!Minecraft.func_71410_x().func_147113_T())
			queueTicks++;
		Iterator<Map.Entry<UUID, ArrayDeque<Pending>>> entries =
			deferred.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<UUID, ArrayDeque<Pending>> entry = entries.next();
			ArrayDeque<Pending> queue = entry.getValue();
			// Each queue is checked against the entity id of its first packet. If the UUID does
			// not match the map key, the whole queue is dropped.
			Entity raw = queue.isEmpty() ? null
				: world.func_73045_a(queue.peekFirst().packet.entity);
			if (raw instanceof EntityGroundVehicle
					&& raw.func_110124_au().equals(entry.getKey()))
				drain(world, (EntityGroundVehicle)raw, queue);
			else {
				for (Pending item : queue)
					deferredBytes -= item.bytes;
				entries.remove();
				continue;
			}
			if (queue.isEmpty())
				entries.remove();
		}
	}

	private static void drain(World world, EntityGroundVehicle craft,
		ArrayDeque<Pending> queue) {
		Iterator<Pending> iterator = queue.iterator();
		while (iterator.hasNext()) {
			Pending item = iterator.next();
			// A packet from another dimension is treated as DROP and removed without being
			// applied.
			GearMotionScope.Decision state = item.packet.dimension
				== world.field_73011_w.getDimension()
					? decision(craft, item.packet)
					: GearMotionScope.Decision.DROP;
			// A packet is stale only if it is older than MAX_AGE, its generation differs from the
			// vehicle's, and no pending source scope covers it. Stale packets are removed whatever
			// their decision.
			boolean old = expired(item)
				&& !Objects.equals(item.packet.associationGeneration,
					craft.couplerAssociationGeneration())
				&& !VehicleClient.pendingSourceScope(
					item.packet.craft, item.packet.associationGeneration);
			// WAIT items stay queued, but later items are still checked, so a newer packet can
			// apply ahead of an older one.
			if (!old && state == GearMotionScope.Decision.WAIT)
				continue;
			iterator.remove();
			deferredBytes -= item.bytes;
			if (!old && state == GearMotionScope.Decision.APPLY
					&& !craft.transferInProgress
					&& craft.acceptsCouplerMotion(item.packet
						.associationGeneration, item.packet.tick))
				applyPacket(item.packet, craft, craft.view);
		}
	}

	/**
	 * Drains a vehicle's queue as soon as it is installed, instead of waiting for the next
	 * cleanup.
	 */
	public static void installed(EntityGroundVehicle craft) {
		ArrayDeque<Pending> queue = deferred.get(craft.func_110124_au());
		if (queue != null) {
			drain(craft.field_70170_p, craft, queue);
			if (queue.isEmpty())
				deferred.remove(craft.func_110124_au());
		}
	}

	/**
	 * Applies the packet on the main client thread.
	 */
	public static void receive(MessageGearMotion packet) {
		Minecraft mc = Minecraft.func_71410_x();
		mc.func_152344_a(() -> {
			if (mc.field_71441_e == null || mc.field_71441_e.field_73011_w
				.getDimension() != packet.dimension
				|| packet.poses.isEmpty() || packet.poses.size() > 64)
				return;
			EntityGroundVehicle craft = null;
			World view = mc.field_71441_e;
			// A negative entity id marks a world-level packet, which is accepted only when it
			// carries no association generation.
			if (packet.entity >= 0) {
				Entity raw = mc.field_71441_e.func_73045_a(packet.entity);
				if (!(raw instanceof EntityGroundVehicle)
						|| !raw.func_110124_au().equals(packet.craft))
					return;
				craft = (EntityGroundVehicle)raw;
				GearMotionScope.Decision state = decision(craft, packet);
				if (state == GearMotionScope.Decision.WAIT) {
					enqueue(mc.field_71441_e, packet);
					return;
				}
				if (state != GearMotionScope.Decision.APPLY
						|| craft.transferInProgress
						|| !craft.acceptsCouplerMotion(
							packet.associationGeneration, packet.tick))
					return;
				// Vehicle packets look up their gears in the vehicle's own view world, not the
				// client world.
				view = craft.view;
			} else if (packet.associationGeneration != null)
				return;
			applyPacket(packet, craft, view);
		});
	}

	private static void applyPacket(MessageGearMotion packet,
		EntityGroundVehicle craft, World view) {
		if (craft != null && craft.articulation.coupledStateFrames())
			return;
		Map<BlockPos, Double> desired = new LinkedHashMap<>();
		for (MessageGearMotion.Pose pose : packet.poses) {
			if (!view.func_175667_e(pose.pos))
				continue;
			TileEntity raw = view
				.func_175625_s(pose.pos);
			if (raw instanceof GearTileEntity) {
				GearTileEntity gear = (GearTileEntity)raw;
				// A pose is skipped if its taxi height does not match the gear's assembly column
				// height, or if the gear rejects its revision and tick.
				if ((pose.taxiPhase >= 0
						&& (gear.assembly() == null
							|| gear.assembly()
								.columnHeight() != pose.taxiHeight)
					|| !gear.acceptMotion(pose.revision,
						packet.tick, pose.target, pose.blocked)))
					continue;
				// A phase of -1 clears the taxi state and 0 or more rebuilds it. Any other
				// negative phase leaves it unchanged.
				if (pose.taxiPhase == -1)
					gear.taxiState(null);
				else if (pose.taxiPhase >= 0) {
					NBTTagCompound state = new NBTTagCompound();
					state.func_74768_a("Schema", 1);
					state.func_74768_a("Phase", pose.taxiPhase);
					state.func_74768_a("Height", pose.taxiHeight);
					state.func_74768_a("Amount", pose.taxiAmount);
					state.func_74780_a("Level", pose.taxiLevel);
					state.func_74757_a("Expand", pose.target);
					try {
						gear.taxiState(state);
					} catch (IllegalArgumentException invalid) {
						continue;
					}
				}
				// World-level poses correct each gear directly. Vehicle poses are gathered so
				// ModularGearVehicles.correct can apply them in one call with the packet's
				// generation and tick.
				if (craft == null)
					gear.correctProgress(pose.progress);
				else
					desired.put(pose.pos, pose.progress);
			}
		}
		if (craft != null && !desired.isEmpty())
			ModularGearVehicles.correct(craft, desired,
				packet.associationGeneration, packet.tick);
	}
}
