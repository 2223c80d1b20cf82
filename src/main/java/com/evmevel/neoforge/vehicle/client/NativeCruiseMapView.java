/*
 * Remaps world positions for the local player riding a vehicle in high flight, so the camera, that
 * player and their bounding box appear at the flight-map location rather than the physical one;
 * every other case passes positions through untouched.
 */
package com.evmevel.neoforge.vehicle.client;

import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.physics.FlightEnvelope;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NativeCruiseMapView {
	private NativeCruiseMapView() {}

	public static Vec3 project(Entity entity, Vec3 position) {
		Minecraft minecraft = Minecraft.getInstance();
		if (entity != null && entity == minecraft.player && minecraft.getCameraEntity() == entity &&
				entity.getVehicle() instanceof NativeGroundVehicle vehicle && vehicle.highFlight()) {
			// Each axis is mapped around the vehicle's physical coordinate against its route
			// position, or against its flight altitude for Y.
			return new Vec3(
					FlightEnvelope.mapCoordinate(position.x, vehicle.getX(), vehicle.routeX()),
					FlightEnvelope.mapCoordinate(position.y, vehicle.getY(), vehicle.flightAltitude()),
					FlightEnvelope.mapCoordinate(position.z, vehicle.getZ(), vehicle.routeZ())
			);
		}
		return position;
	}

	public static Vec3 position(Entity entity) {
		return project(entity, entity.position());
	}

	public static Vec3 cameraPosition(Camera camera) {
		return project(camera.getEntity(), camera.getPosition());
	}

	public static AABB bounds(Entity entity) {
		Vec3 physical = entity.position();
		Vec3 projected = project(entity, physical);
		AABB local = entity.getBoundingBox();
		// The reference comparison works because project returns the very same Vec3 when no
		// mapping applies; otherwise the box moves by the projection offset.
		return physical == projected ? local :
				local.move(projected.subtract(physical));
	}
}
