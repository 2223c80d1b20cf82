/*
 * Loads the bundled propulsion artwork JSON once, in the static initializer, into a private Data
 * record using Gson, and serves read-only lookups over it. Class initialization fails if the
 * resource is absent, cannot be read, or its blocks, models and textures counts differ from the
 * expected totals. Models and textures are looked up by id. Item variants are keyed by block id or
 * family plus a shape suffix. Block variants are keyed first by definition id and then by a
 * "facing/part/mode" string built from an entity visual.
 */
package com.evmevel.neoforge.propulsion;

import com.google.gson.Gson;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionObjMesh;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativePropulsionAssets {
	private static final Data DATA;
	static {
		InputStream stream = NativePropulsionAssets.class.getResourceAsStream("/assets/evmevel/data/propulsion_artwork.json");
		if (stream == null) throw new IllegalStateException("Missing authored propulsion resources");
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			DATA = new Gson().fromJson(reader, Data.class);
		} catch (IOException failed) {
			throw new ExceptionInInitializerError(failed);
		}
		// Fail fast if the bundled artwork does not cover every engine variant.
		if (DATA.blocks.size() != 27 || DATA.models.size() != 2871 || DATA.textures.size() != 24) {
			throw new IllegalStateException("Authored engine coverage");
		}
	}

	private NativePropulsionAssets() {
	}

	public static Set<String> models() {
		return Collections.unmodifiableSet(DATA.models.keySet());
	}

	public static Model model(String id) {
		// Returns null for an id that has no model entry.
		return DATA.models.get(id);
	}

	public static Map<String, Texture> textures() {
		return Collections.unmodifiableMap(DATA.textures);
	}

	public static Variant item(String block, int shape) {
		// Clamps the shape into 0..2, so -1 becomes 0 and 5 becomes 2.
		shape = Math.max(0, Math.min(2, shape));
		PropulsionDefinition definition = PropulsionDefinition.of(block);
		// A definition with an empty family uses the block id as the key. Otherwise shape 0 gives
		// the bare family, 1 gives family + "_hexagonal" and 2 gives family + "_wedge".
		String id = definition.family.isEmpty()
				? block
				: definition.family + (shape == 1 ? "_hexagonal" : shape == 2 ? "_wedge" : "");
		return DATA.items.get(id);
	}

	public static Variant variant(NativePropulsionEntity.Visual visual) {
		NativePropulsionEntity.Part piece = visual.part();
		// Size 1 maps to "single". Size 2 maps to a quadrant, where y 0 is bottom and x 0 is left.
		// Larger sizes spell out their coordinates, so size 3 at x 1, y 2 becomes "s3_x1_y2".
		String part = piece.size() == 1
				? "single"
				: piece.size() == 2
						? piece.y() == 0
								? piece.x() == 0 ? "bottom_left" : "bottom_right"
								: piece.x() == 0 ? "top_left" : "top_right"
						: "s" + piece.size() + "_x" + piece.x() + "_y" + piece.y();
		// Mode 0 means unpowered, 1 means powered and 2 means powered and selected. The selected
		// flag is ignored while unpowered.
		int mode = visual.powered() ? visual.selected() ? 2 : 1 : 0;
		Map<String, Variant> variants = DATA.blocks.get(visual.definition().id);
		Variant selected = variants == null ? null : variants.get(
				visual.facing().getName() + "/" + part + "/" + mode);
		if (selected == null) throw new IllegalArgumentException("Unsupported engine visual " + visual);
		return selected;
	}

	public record Model(String source, String kind, String sha256, List<PropulsionObjMesh.Face> geometry) {
		public Model {
			// Null geometry becomes an empty list; otherwise the faces are held in an immutable
			// copy.
			geometry = geometry == null ? List.of() : List.copyOf(geometry);
		}
	}

	public record Texture(int width, int height, String sha256) {
	}

	public record Variant(String model, int x, int y, boolean uvlock, String transform) {
	}

	private record Data(Map<String, Map<String, Variant>> blocks, Map<String, Variant> items,
			Map<String, Model> models, Map<String, Texture> textures) {
	}
}
