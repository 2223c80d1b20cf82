/*
 * Tracks a vehicle parked over a waypoint marker and moves it through a timed departure on the
 * server. Each controller that holds a departure record is queued per server level. The level tick
 * walks that queue in insertion order, drops controllers that are gone or unloaded, and advances
 * the rest. Advancing replaces the immutable record through the controller, setting parkedAt, then
 * pulsedAt and readyAt, one step per tick, with -1 meaning a step not yet reached. Once readyAt
 * has passed, the owner is asked to reassemble the vehicle, and read and write round-trip the
 * record through NBT.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.waypoint.NativeWaypointEntity;
import com.evmevel.neoforge.waypoint.NativeWaypointSettings;
import com.evmevel.rack.AutopilotModuleSettings;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public record NativeWaypointDeparture(BlockPos root, BlockPos rack, BlockPos marker,
									  BlockPos from, Direction heading,
									  long parkedAt, long pulsedAt, long readyAt) {
	/**
	 * Name of the sub-tag inside the controller's tag; when it is absent, read returns null,
	 * meaning no departure.
	 */
	static final String KEY = "WaypointDeparture";

	NativeWaypointDeparture(BlockPos root, BlockPos rack, BlockPos marker,
							BlockPos from, Direction heading) {
		// Starts a departure with all three timestamps unset (-1), so the first eligible tick
		// stamps parkedAt.
		this(root, rack, marker, from, heading, -1L, -1L, -1L);
	}
	/**
	 * Controllers with a pending departure, keyed by level identity; the linked set keeps ticking
	 * order stable and ignores repeated queue calls.
	 */
	private static final Map<ServerLevel, LinkedHashSet<NativeVehicleControllerEntity>> PENDING =
			new IdentityHashMap<>();

	static NativeWaypointDeparture read(CompoundTag tag) {
		if (!tag.contains(KEY))
			return null;
		CompoundTag data = tag.getCompound(KEY);
		// Every position and timestamp must be a long tag, and a missing or wrongly typed one
		// throws instead of reading as zero; From alone is optional.
		for (String key : List.of("Root", "Rack", "Marker", "ParkedAt", "PulsedAt", "ReadyAt"))
			if (!data.contains(key, Tag.TAG_LONG))
				throw new IllegalArgumentException("Invalid parked waypoint route");
		int facingSlot = data.getInt("Heading");
		// Heading must be a horizontal 3D data value (2 to 5: north, south, west, east), so up and
		// down are rejected.
		if (!data.contains("Heading", Tag.TAG_INT) || facingSlot < 2 || facingSlot > 5
				|| data.contains("From") && !data.contains("From", Tag.TAG_LONG))
			throw new IllegalArgumentException("Invalid parked waypoint heading");
		NativeWaypointDeparture departure = new NativeWaypointDeparture(
				BlockPos.of(data.getLong("Root")), BlockPos.of(data.getLong("Rack")),
				BlockPos.of(data.getLong("Marker")),
				data.contains("From", Tag.TAG_LONG) ? BlockPos.of(data.getLong("From")) : null,
				Direction.from3DDataValue(facingSlot),
				data.getLong("ParkedAt"), data.getLong("PulsedAt"), data.getLong("ReadyAt"));
		// The rack must lie inside the structure measured from root. The marker must sit straight
		// below the rack, in the same column and less than 18 blocks away. From, when present,
		// must lead one step along the heading onto the marker: a marker at (4, 60, 9) heading
		// east needs From at (3, 60, 9).
		if (!NativeVehicleStructure.within(departure.rack.subtract(departure.root))
				|| !departure.marker.closerThan(departure.rack, 18.0D)
				|| departure.marker.getX() != departure.rack.getX()
				|| departure.marker.getZ() != departure.rack.getZ()
				|| departure.marker.getY() >= departure.rack.getY()
				|| departure.from != null && !departure.from.relative(departure.heading).equals(departure.marker)
				|| departure.parkedAt < -1L || departure.pulsedAt < -1L || departure.readyAt < -1L)
			throw new IllegalArgumentException("Invalid parked waypoint geometry");
		return departure;
	}

	CompoundTag write() {
		CompoundTag data = new CompoundTag();
		data.putLong("Root", this.root.asLong());
		data.putLong("Rack", this.rack.asLong());
		data.putLong("Marker", this.marker.asLong());
		// From is written only when set, matching the optional handling in read.
		if (this.from != null)
			data.putLong("From", this.from.asLong());
		data.putInt("Heading", this.heading.get3DDataValue());
		data.putLong("ParkedAt", this.parkedAt);
		data.putLong("PulsedAt", this.pulsedAt);
		data.putLong("ReadyAt", this.readyAt);
		return data;
	}

	static void queue(NativeVehicleControllerEntity controller) {
		// Only server-side controllers that already hold a departure are queued.
		if (controller.getLevel() instanceof ServerLevel level && controller.waypointDeparture() != null)
			PENDING.computeIfAbsent(level, ignored -> new LinkedHashSet<>()).add(controller);
	}

	static void remove(NativeVehicleControllerEntity controller) {
		if (!(controller.getLevel() instanceof ServerLevel level))
			return;
		LinkedHashSet<NativeVehicleControllerEntity> active = PENDING.get(level);
		// The level entry is dropped once its set empties, so tick returns early for that level.
		if (active != null && active.remove(controller) && active.isEmpty())
			PENDING.remove(level);
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		LinkedHashSet<NativeVehicleControllerEntity> active = PENDING.get(level);
		if (active == null)
			return;
		// Iterates a copy because stale controllers leave the live set mid-loop; a controller
		// whose position now holds a different block entity counts as stale.
		for (NativeVehicleControllerEntity controller : List.copyOf(active)) {
			NativeWaypointDeparture departure = controller.waypointDeparture();
			if (controller.isRemoved() || departure == null || !level.hasChunkAt(controller.getBlockPos())
					|| level.getBlockEntity(controller.getBlockPos()) != controller)
				active.remove(controller);
			else
				departure.tick(level, controller);
		}
		if (active.isEmpty())
			PENDING.remove(level);
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level)
			PENDING.remove(level);
	}

	/**
	 * Returns the waypoint only while the controller sits at the recorded root and the marker
	 * chunk is loaded with a waypoint block there; otherwise null.
	 */
	NativeWaypointEntity waypoint(ServerLevel level, BlockPos controllerPosition) {
		return this.root.equals(controllerPosition) && level.hasChunkAt(this.marker)
				&& level.getBlockEntity(this.marker) instanceof NativeWaypointEntity waypoint
				&& waypoint.getBlockState().is(NativeRackBindings.WAYPOINT) ? waypoint : null;
	}

	/**
	 * Advances at most one stage per call; each stage stores a new record on the controller and
	 * returns.
	 */
	private void tick(ServerLevel level, NativeVehicleControllerEntity controller) {
		if (NativeVehicleTransfer.holdsScreenChannels(level, this.root))
			return;
		NativeWaypointEntity waypoint = this.waypoint(level, controller.getBlockPos());
		if (waypoint == null || !level.hasChunkAt(this.rack)
				|| !(level.getBlockEntity(this.rack) instanceof NativeRackEntity bank))
			return;
		// Uses the first autopilot among the rack's four module slots; without one the departure
		// simply waits.
		ItemStack autopilot = List.of(bank.module(0), bank.module(1), bank.module(2), bank.module(3))
				.stream()
				.filter(stack -> stack.is(NativeRackBindings.AUTOPILOT))
				.findFirst()
				.orElse(null);
		if (autopilot == null)
			return;
		long now = level.getGameTime();
		// The first eligible tick only records when the vehicle parked, and the waypoint delay
		// below counts from it.
		if (this.parkedAt < 0L) {
			controller.waypointDeparture(new NativeWaypointDeparture(this.root, this.rack, this.marker,
					this.from, this.heading, now, -1L, -1L));
			return;
		}
		NativeWaypointSettings waypointSettings = waypoint.settings();
		// Automatic waypoints pulse once after their delay; a direct waypoint also sets readyAt
		// five ticks ahead, while otherwise readyAt stays unchanged and waits for autopilot power.
		if (this.pulsedAt < 0L && waypointSettings.automatic()
				&& now - this.parkedAt >= waypointSettings.delay()) {
			controller.waypointDeparture(new NativeWaypointDeparture(this.root, this.rack, this.marker,
					this.from, this.heading, this.parkedAt, now,
					waypointSettings.direct() ? now + 5L : this.readyAt));
			waypoint.pulse();
			return;
		}
		int activation = NativeRackData.settings(autopilot).activation;
		boolean high = NativeRackData.state(autopilot).getBoolean("AutopilotHigh");
		boolean engaged = AutopilotModuleSettings.powered(activation, high);
		// waypointPowerEdge is evaluated before the readyAt test, so the controller sees the power
		// state on every tick that reaches here, even after readyAt is set.
		if (controller.waypointPowerEdge(engaged) && this.readyAt < 0L) {
			controller.waypointDeparture(new NativeWaypointDeparture(this.root, this.rack, this.marker,
					this.from, this.heading, this.parkedAt, this.pulsedAt, now + 5L));
			return;
		}
		// Assembly is tried only on game times divisible by 20: a readyAt of 103 first tries at
		// 120, then every 20 ticks while the checks below fail.
		if (this.readyAt < 0L || now < this.readyAt || now % 20L != 0L)
			return;
		Player owner = level.getPlayerByUUID(controller.ownerId());
		// Only the online owner, allowed to operate the controller and within 8 blocks (64
		// squared) of the root centre, triggers assembly.
		if (owner instanceof ServerPlayer player && controller.mayOperate(player)
				&& player.distanceToSqr(this.root.getCenter()) <= 64.0D)
			NativeVehicleTransfer.assemble(player, this.root);
	}
}
