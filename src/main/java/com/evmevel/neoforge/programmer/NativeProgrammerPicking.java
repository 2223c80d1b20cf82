/*
 * Loads the Programmer's picking mesh on demand from two bundled OBJ resources and turns a world
 * ray into a hit on one of the four Programmer cells. trace finds the part's block through
 * NativeProgrammerLayout and passes the mesh that cell, the layout origin and the facing along
 * with the ray.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.programmer.ProgrammerPicking;
import com.evmevel.programmer.ProgrammerTransform;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/// Native binding between world picks and the fixed compatible mesh.
public final class NativeProgrammerPicking {
	private NativeProgrammerPicking() {}

	/**
	 * Holder class: the mesh is read on the first authored() call, and a load failure surfaces
	 * there wrapped in ExceptionInInitializerError.
	 */
	private static final class Authored {
		private static final ProgrammerPicking.Mesh MESH = load();

		private static ProgrammerPicking.Mesh load() {
			try {
				return ProgrammerPicking.read(
					NativeProgrammerPicking.class.getResourceAsStream(
						"/assets/evmevel/models/block/data_chip_programmer/ready/parts/static.obj"
					),
					NativeProgrammerPicking.class.getResourceAsStream(
						"/assets/evmevel/models/block/data_chip_programmer/ready/parts/screen.obj"
					)
				);
			} catch (IOException failure) {
				throw new IllegalStateException("Missing fixed Programmer authored geometry", failure);
			}
		}
	}

	public static ProgrammerPicking.Mesh authored() {
		return Authored.MESH;
	}

	public record Hit(
		Vec3 point,
		Direction side,
		int slot,
		String group,
		BlockPos cell
	) {
		/**
		 * Reports the part's cell, not the root, as the hit block, with inside always false.
		 */
		public BlockHitResult blockHit() {
			return new BlockHitResult(point, side, cell, false);
		}
	}

	public static Hit trace(
		ProgrammerPicking.Mesh mesh,
		BlockPos root,
		Direction facing,
		int part,
		Vec3 start,
		Vec3 end
	) {
		var layout = NativeProgrammerLayout.of(facing);
		if (part < 0 || part > 3)
			throw new IllegalArgumentException("Programmer part");
		var offset = layout.cells().get(part);
		var cell = root.offset(offset.x(), offset.y(), offset.z());
		// The mesh origin is the root shifted by the layout origin on x and z, at the root's own
		// height.
		var hit = mesh.trace(
			cell.getX(),
			cell.getY(),
			cell.getZ(),
			root.getX() + layout.originX(),
			root.getY(),
			root.getZ() + layout.originZ(),
			ProgrammerTransform.Facing.valueOf(facing.name()),
			start.x,
			start.y,
			start.z,
			end.x,
			end.y,
			end.z
		);
		// A miss returns null; the side index is decoded as a Direction 3D data value.
		return hit == null ? null : new Hit(
			new Vec3(hit.x, hit.y, hit.z),
			Direction.from3DDataValue(hit.side),
			hit.slot,
			hit.group,
			cell
		);
	}
}
