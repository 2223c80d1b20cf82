/*
 * Builds canopy item geometry from a preset. source picks the model: supported presets build a
 * front canopy, the two canopy presets build an opening, and any other preset is loaded by name.
 * Both entry points then finish the faces with the settings, keep the visible ones and prepare
 * them for drawing. preview also drops tiny non-glass faces before finishing and rescales
 * everything into a unit cube afterwards.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

public final class CanopyItemGeometry {
	private CanopyItemGeometry() {}

	public static List<CanopyFace> preview(CanopyShapes.Models models,
			String preset, CanopySettingsData settings, double aspect,
			IntFunction<String> finishChoice) {
		List<CanopyFace> faces = source(models, preset, settings);
		// Bounds come from the unfiltered model, so the keep threshold and the later rescale both
		// use the whole shape's span.
		CanopyItemDetail detail = new CanopyItemDetail();
		for (CanopyFace face : faces) {
			for (CanopyPoint point : face.vertices) {
				detail.include(point.x, point.y, point.z);
			}
		}
		List<CanopyFace> filtered = new ArrayList<>();
		for (CanopyFace face : faces) {
			double area = 0.0;
			// Area is summed over the fan of triangles around vertex 0, each counting half its
			// cross-product length, so a unit square gives 0.5 + 0.5 = 1.
			for (int index = 1; index < face.points() - 1; ++index) {
				area += Math.sqrt(face.vertex(index).subtract(face.vertex(0))
						.crossProduct(face.vertex(index + 1).subtract(face.vertex(0)))
						.lengthSquared()) / 2.0;
			}
			if (detail.keep(face.baseMaterial, area)) {
				filtered.add(face);
			}
		}
		faces = CanopySurfaceUv.drawable(CanopySurfaceTopology.visible(
				CanopyShapes.finish(filtered, settings, aspect, finishChoice)));
		// The filtered list is reused to collect the rescaled copies.
		filtered.clear();
		// Rescale into the unit cube centred on 0.5.
		for (CanopyFace face : faces) {
			CanopyPoint[] points = new CanopyPoint[face.points()];
			for (int index = 0; index < points.length; ++index) {
				CanopyPoint point = face.vertex(index);
				points[index] = new CanopyPoint(
						detail.x(point.x), detail.y(point.y), detail.z(point.z));
			}
			filtered.add(face.geometryOwned(points, face.uv));
		}
		return Collections.unmodifiableList(filtered);
	}

	public static List<CanopyFace> faces(CanopyShapes.Models models,
			String preset, CanopySettingsData settings, double aspect,
			IntFunction<String> finishChoice) {
		return CanopySurfaceUv.drawable(CanopySurfaceTopology.visible(
				CanopyShapes.finish(source(models, preset, settings),
						settings, aspect, finishChoice)));
	}

	private static List<CanopyFace> source(
			CanopyShapes.Models models, String preset, CanopySettingsData settings) {
		if (CanopySettingsData.supports(preset)) {
				return CanopyShapes.front(models,
						preset.equals("large_front_canopy_glass") ? 5 : 3, settings, true);
		} else if (preset.equals("canopy") || preset.equals("long_canopy")) {
			int width = preset.equals("long_canopy") ? 3 : 2;
			// Width is 3 for long_canopy and 2 for canopy, and the angle setting is capped at that
			// width.
			return CanopyShapes.opening(models, 1, width, Math.min(width, settings.angle));
		} else {
			// regular_canopy_glass loads regular_1x1_00; any other preset loads the model of the
			// same name.
			return models.model(preset.equals("regular_canopy_glass") ? "regular_1x1_00" : preset);
		}
	}
}
