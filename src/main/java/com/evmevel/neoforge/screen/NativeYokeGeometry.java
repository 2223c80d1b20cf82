/*
 * Builds, for each horizontal facing, the yoke screen's outline box, collision shape and two
 * display faces from two JSON resources. Loading happens once, when the class is initialized.
 * Coordinates are used as authored for `NORTH` and rotated about the block centre for the other
 * facings. `sample` hit-tests a segment against a face and turns the hit into a row, a slider step
 * and normalized coordinates. A missing resource or a read failure fails class initialization.
 */
package com.evmevel.neoforge.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.NativeVoxelShapes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-facing shapes and display faces of the yoke screen, loaded from its JSON assets. */
public record NativeYokeGeometry(
	VoxelShape outline,
	VoxelShape collision,
	List<NativeYokeGeometry.Face> surfaces
) {

	/**
	 * `right` and `down` span the face from `topLeft`, `normal` points out of its front, and
	 * `height` is the number of rows `authoredFace` derived.
	 */
	public record Face(Vec3 topLeft, Vec3 right, Vec3 down, Vec3 normal, int height) {

		public record Sample(double time, int row, int sliderStep, double column, double line) {
		}

		/** Returns where the segment hits this face, or null when it misses. */
		public Sample sample(Vec3 start, Vec3 end, int rows) {
			// A face with no rows can never be hit.
			if (rows == 0) return null;
			Vec3 delta = end.subtract(start);
			// The segment must move against the normal, meaning it approaches the front; parallel
			// or back-side segments miss.
			double denominator = delta.dot(normal);
			// Only hits on the front side count.
			if (denominator >= -1.0e-8) return null;
			// `time` is the fraction along the segment, so a value outside 0..1 means the plane
			// lies beyond either end.
			double time = topLeft.subtract(start).dot(normal) / denominator;
			if (time < 0.0 || time > 1.0) return null;
			Vec3 relative = start.add(delta.scale(time)).subtract(topLeft);
			// `column` and `line` are 0..1 positions along `right` and `down`, and a hit is kept
			// only when both fall in [0, 1).
			double column = relative.dot(right) / right.lengthSqr();
			double line = relative.dot(down) / down.lengthSqr();
			if (column < 0.0 || column >= 1.0 || line < 0.0 || line >= 1.0) return null;
			// Maps the column onto one of four slider steps.
			int localColumn = (int) ((column * 128.0 - 60.0) * 4.0 / 60.0);
			return new Sample(time, (int) (line * rows),
				Math.max(0, Math.min(3, localColumn)), column, line);
		}
	}

	/** Enables both redstone controls when absent and resets both surface textures. */
	static void initializeControls(CompoundTag settings) {
		for (String suffix : List.of("Primary", "Secondary")) {
			String key = "Redstone" + suffix;
			if (!settings.contains(key)) {
				CompoundTag policy = new CompoundTag();
				policy.putBoolean("Enabled", true);
				settings.put(key, policy);
			}

			settings.putInt(suffix + "SurfaceTexture", -2);
		}
	}

	static NativeYokeGeometry of(BlockState state) {
		// `GEOMETRY` holds only horizontal directions, so the state must carry a horizontal
		// facing.
		return GEOMETRY.get(state.getValue(NativeScreenBlock.HORIZONTAL_FACING));
	}

	public static Face face(BlockState state, int row) {
		return of(state).surfaces().get(row);
	}

	/**
	 * Filled during static initialization, so any load failure surfaces as a class-initialization
	 * error.
	 */
	private static final Map<Direction, NativeYokeGeometry> GEOMETRY = load();

	/**
	 * Rotates about the vertical axis. For example, (1, 0, 0) becomes (0, 0, 1) for `EAST` and
	 * (-1, 0, 0) for `SOUTH`.
	 */
	private static Vec3 turn(Vec3 v, Direction facing) {
		return switch (facing) {
			case EAST -> new Vec3(-v.z, v.y, v.x);
			case SOUTH -> new Vec3(-v.x, v.y, -v.z);
			case WEST -> new Vec3(v.z, v.y, -v.x);
			default -> v;
		};
	}

	/**
	 * Shifts to the block centre, rotates, and shifts back. For example, (0, 0, 0) facing `SOUTH`
	 * goes to (-0.5, 0, -0.5), then (0.5, 0, 0.5), then (1, 0, 1).
	 */
	private static Vec3 point(Vec3 v, Direction facing) {
		return turn(v.add(-0.5, 0.0, -0.5), facing).add(0.5, 0.0, 0.5);
	}

	/**
	 * The top corner is the origin plus `v`, pushed out along the normal by the overlay offset,
	 * and `down` is `v` reversed. Rows are round(128 * |v| / |u|); for example, |v| equal to half
	 * of |u| gives 64 rows.
	 */
	public static Face authoredFace(JsonObject quad, Direction facing) {
		Vec3 origin = vector(quad.getAsJsonArray("origin_blocks"), 0);
		Vec3 u = vector(quad.getAsJsonArray("u_vector_blocks"), 0);
		Vec3 v = vector(quad.getAsJsonArray("v_vector_blocks"), 0);
		Vec3 normal = vector(quad.getAsJsonArray("normal"), 0);
		Vec3 top = origin.add(v).add(normal.scale(quad.get("overlay_offset_blocks").getAsDouble()));
		int rows = (int) Math.round(128.0 * v.length() / u.length());
		return new Face(point(top, facing), turn(u, facing), turn(v.reverse(), facing), turn(normal, facing), rows);
	}

	/**
	 * Rotation can swap which corner is smaller, and the `AABB` constructor sorts each axis into
	 * min and max again.
	 */
	private static AABB box(Vec3 min, Vec3 max, Direction facing) {
		return new AABB(point(min, facing), point(max, facing));
	}

	private static Map<Direction, NativeYokeGeometry> load() {
		JsonObject assembly = resource("assembly");
		JsonArray quads = resource("surfaces").getAsJsonArray("surfaces");
		EnumMap<Direction, NativeYokeGeometry> result = new EnumMap<>(Direction.class);
		// Holds the outline's minimum at indices 0..2 and its maximum at 3..5.
		JsonArray bounds = assembly.getAsJsonArray("bounds_blocks");
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			ArrayList<AABB> boxes = new ArrayList<>();
			for (JsonElement element : assembly.getAsJsonArray("collision_boxes")) {
				JsonObject box = element.getAsJsonObject();
				boxes.add(box(vector(box.getAsJsonArray("min"), 0), vector(box.getAsJsonArray("max"), 0), facing));
			}
			// Surface quad 1 is listed first, so `face(state, 0)` returns quad 1 and row 1 returns
			// quad 0.
			result.put(facing, new NativeYokeGeometry(
				Shapes.create(box(vector(bounds, 0), vector(bounds, 3), facing)),
				NativeVoxelShapes.union(boxes, 131072),
				List.of(
					authoredFace(quads.get(1).getAsJsonObject(), facing),
					authoredFace(quads.get(0).getAsJsonObject(), facing)
				)
			));
		}
		return result;
	}

	private static JsonObject resource(String name) {
		String path = "/assets/evmevel/cockpits/yoke_screen/" + name + ".json";
		// Reads the resource from the classpath as UTF-8 and requires the JSON root to be an
		// object.
		try (InputStream stream = NativeYokeGeometry.class.getResourceAsStream(path)) {
			if (stream == null) throw new IllegalStateException("Missing " + path);
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
				.getAsJsonObject();
		} catch (IOException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	private static Vec3 vector(JsonArray array, int first) {
		return new Vec3(array.get(first).getAsDouble(), array.get(first + 1).getAsDouble(),
			array.get(first + 2).getAsDouble());
	}
}
