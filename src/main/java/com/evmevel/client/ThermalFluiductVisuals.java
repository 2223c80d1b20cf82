/*
 * Rebuilds the per-side render connections of a Thermal Dynamics fluid duct carried on a vehicle,
 * resolving neighbours through a VehicleWorld. prepare filters by class name and builds Access
 * once by reflection; Access.prepare walks the six faces, lets each duct unit refresh its side
 * cache and report a shape, folds the shapes by the library's priority rule, and writes the array
 * into the duct's clientConnections field. maxwellInlet supplies a tile connection where a formed
 * Maxwell constructor exposes a port.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;

/** Refreshes Thermal Fluiduct's loaded-tile lookups against the current carried vehicle. */
final class ThermalFluiductVisuals {
	/**
	 * Built from the first fluid duct seen; later calls reuse handles bound to that duct's class
	 * loader.
	 */
	private static Access access;

	static void prepare(VehicleWorld view, TileEntity duct) {
		if (!duct.getClass().getName().startsWith(
				"cofh.thermaldynamics.duct.tiles.TileDuctFluid")) return;
		try {
			if (access == null) access = new Access(duct.getClass().getClassLoader());
			access.prepare(view, duct);
		} catch (RuntimeException | Error failed) {
			throw failed;
		} catch (Throwable failed) {
			throw new IllegalStateException(
					"Cannot initialize carried Thermal Fluiduct connections", failed);
		}
	}

	private static final class Access {
		private final Class<?> holder;
		private final Class<?> visualType;
		private final MethodHandle units;
		private final MethodHandle attachment;
		private final MethodHandle attachmentShape;
		private final MethodHandle connection;
		private final MethodHandle allowTransfer;
		private final MethodHandle blocked;
		private final MethodHandle cacheSide;
		private final MethodHandle unitShape;
		private final MethodHandle priority;
		private final MethodHandle saveVisuals;
		private final Object none;
		private final Object tileConnection;

		/**
		 * Classes load without initialisation and members come from publicLookup, so every target
		 * must be public; any missing name fails here rather than during rendering.
		 */
		Access(ClassLoader loader) throws ReflectiveOperationException {
			Class<?> tile = Class.forName("cofh.thermaldynamics.duct.tiles.TileGrid",
					false, loader);
			Class<?> unit = Class.forName("cofh.thermaldynamics.duct.tiles.DuctUnit",
					false, loader);
			Class<?> part = Class.forName("cofh.thermaldynamics.duct.Attachment",
					false, loader);
			Class<?> sideType = Class.forName("cofh.thermaldynamics.duct.ConnectionType",
					false, loader);
			holder = Class.forName("cofh.thermaldynamics.duct.tiles.IDuctHolder",
					false, loader);
			visualType = Class.forName("cofh.thermaldynamics.block.BlockDuct$ConnectionType",
					false, loader);
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			units = lookup.findVirtual(tile, "getDuctUnits", MethodType.methodType(Iterable.class));
			attachment = lookup.findVirtual(tile, "getAttachment",
					MethodType.methodType(part, int.class));
			attachmentShape = lookup.findVirtual(part, "getNeighborType",
					MethodType.methodType(visualType));
			connection = lookup.findVirtual(tile, "getConnectionType",
					MethodType.methodType(sideType, int.class));
			allowTransfer = lookup.findGetter(sideType, "allowTransfer", boolean.class);
			blocked = lookup.findVirtual(holder, "isSideBlocked",
					MethodType.methodType(boolean.class, int.class));
			cacheSide = lookup.findVirtual(unit, "handleTileSideUpdate",
					MethodType.methodType(void.class, TileEntity.class, holder,
							Byte.TYPE, sideType));
			unitShape = lookup.findVirtual(unit, "getRenderConnectionType",
					MethodType.methodType(visualType, int.class));
			priority = lookup.findStatic(visualType, "getPriority",
					MethodType.methodType(visualType, visualType, visualType));
			saveVisuals = lookup.findSetter(tile, "clientConnections",
					Array.newInstance(visualType, 0).getClass());
			none = constant(visualType, "NONE");
			tileConnection = constant(visualType, "TILE_CONNECTION");
		}

		void prepare(VehicleWorld view, TileEntity duct) throws Throwable {
			Object[] faces = (Object[]) Array.newInstance(visualType, 6);
			Iterable<?> installedUnits = (Iterable<?>) units.invoke(duct);
			for (EnumFacing side : EnumFacing.field_82609_l) {
				int index = side.func_176745_a();
				Object part = attachment.invoke(duct, index);
				// An attachment on a side decides that face outright, skipping neighbour and unit
				// processing.
				if (part != null) {
					faces[index] = attachmentShape.invoke(part);
					continue;
				}
				TileEntity next = view.func_175625_s(duct.func_174877_v().func_177972_a(side));
				Object otherDuct = holder.isInstance(next) ? next : null;
				// A neighbouring duct that blocks the side facing back counts as no neighbour at
				// all, so units receive null for both tile and duct.
				if (otherDuct != null && (boolean) blocked.invoke(otherDuct,
						side.func_176734_d().func_176745_a())) {
					otherDuct = null;
					next = null;
				}
				Object allowed = connection.invoke(duct, index);
				Object shape = none;
				// Every unit refreshes its cache for this side; shapes start from NONE and are
				// folded with getPriority, so the face takes whichever unit shape that rule ranks
				// highest.
				for (Object unit : installedUnits) {
					cacheSide.invoke(unit, next, otherDuct, (byte) index, allowed);
					shape = priority.invoke(shape, unitShape.invoke(unit, index));
				}
				// Only when no unit produced a shape and the connection allows transfer does a
				// Maxwell port facing back turn the side into TILE_CONNECTION.
				if (shape == none && (boolean) allowTransfer.invoke(allowed)
						&& maxwellInlet(view, next, side.func_176734_d())) {
					shape = tileConnection;
				}
				faces[index] = shape;
			}
			saveVisuals.invoke(duct, faces);
		}
	}

	/**
	 * Linear lookup by enum name; an unknown name throws rather than returning null.
	 */
	private static Object constant(Class<?> type, String name) {
		for (Object value : type.getEnumConstants()) {
			if (((Enum<?>) value).name().equals(name)) return value;
		}
		throw new IllegalArgumentException("Unknown Thermal Fluiduct face " + name);
	}

	/**
	 * True only when tile is a constructor part whose owner in the view is a formed constructor
	 * with maxwell set and whose position equals that constructor's port for face; a null tile
	 * fails the first check.
	 */
	private static boolean maxwellInlet(VehicleWorld view, TileEntity tile, EnumFacing face) {
		if (!(tile instanceof TileEntityConstructorPart)) return false;
		TileEntity raw = view.func_175625_s(((TileEntityConstructorPart) tile).owner());
		if (!(raw instanceof TileEntityConstructor)) return false;
		TileEntityConstructor drive = (TileEntityConstructor) raw;
		return drive.maxwell() && drive.formed()
				&& tile.func_174877_v().equals(drive.maxwellPort(face));
	}

	private ThermalFluiductVisuals() {}
}
