/*
 * Builds the coupler's shapes once, at class initialization, from a JSON resource of pixel-unit
 * boxes, and serves them by kind, facing and coupled state. Each box list is rotated into every
 * facing with a CardinalFrame and unioned into one optimized VoxelShape.
 */
package com.evmevel.neoforge.coupler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.geometry.CardinalFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NativeCouplerGeometry {
	/**
	 * Indexed [kind][facing.get3DDataValue()][coupled]: kind 0 is the square coupler, 1 and 2 the
	 * bottom and top slab, and the slab entries for down and up (data values 0 and 1) stay null.
	 */
	private static final VoxelShape[][][] SHAPES = load();

	static VoxelShape shape(int kind, Direction facing, boolean coupled) {
		return SHAPES[kind][facing.get3DDataValue()][coupled ? 1 : 0];
	}

	private static VoxelShape[][][] load() {
		var resource = "/assets/evmevel/data/coupler_geometry.json";
		try (var input = NativeCouplerGeometry.class.getResourceAsStream(resource)) {
			if (input == null)
				throw new IllegalStateException("Missing Coupler geometry");
			var shapes = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			var result = new VoxelShape[3][6][2];
			for (var kind = 0; kind < 3; kind++) {
				var prefix = kind == 0 ? "square_coupler_" : "vehicle_coupler_slab_";
				// E.g. kind 1 with coupled = 1 reads the key vehicle_coupler_slab_locked_bottom.
				var suffix = kind == 0 ? "" : kind == 1 ? "_bottom" : "_top";
				for (var coupled = 0; coupled < 2; coupled++) {
					var boxes = shapes.getAsJsonArray(prefix + (coupled == 1 ? "locked" : "released") + suffix);
					// Each variant must list exactly nine boxes.
					if (boxes == null || boxes.size() != 9)
						throw new IllegalStateException("Unexpected Coupler geometry");
					for (var face : Direction.values()) {
						if (kind != 0 && !face.getAxis().isHorizontal())
							continue;
						var id = face.get3DDataValue();
						var frame = CardinalFrame.of(id, CardinalFrame.defaultUp(id));
						var joint = Shapes.empty();
						for (var entry : boxes) {
							var raw = entry.getAsJsonArray();
							var min = new double[3];
							var max = new double[3];
							for (var axis = 0; axis < 3; axis++) {
								// Pixel coordinates are divided by 16, centered on the block,
								// rotated, then shifted back, e.g. 16 becomes 0.5, stays 0.5 under
								// an identity frame, and ends at 1.0.
								var start = frame.transform(axis,
									raw.get(0).getAsDouble() / 16 - 0.5,
									raw.get(1).getAsDouble() / 16 - 0.5,
									raw.get(2).getAsDouble() / 16 - 0.5)
									+ 0.5;
								var end = frame.transform(axis,
									raw.get(3).getAsDouble() / 16 - 0.5,
									raw.get(4).getAsDouble() / 16 - 0.5,
									raw.get(5).getAsDouble() / 16 - 0.5)
									+ 0.5;
								// Rotation can swap a box's corners, so min and max are taken per
								// axis.
								min[axis] = Math.min(start, end);
								max[axis] = Math.max(start, end);
							}
							joint = Shapes.or(joint, Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]));
						}
						result[kind][id][coupled] = joint.optimize();
					}
				}
			}
			return result;
		} catch (IOException error) {
			// This runs in the static initializer, so a read failure surfaces as an initializer
			// error and the class cannot be used.
			throw new ExceptionInInitializerError(error);
		}
	}

	private NativeCouplerGeometry() {}
}
