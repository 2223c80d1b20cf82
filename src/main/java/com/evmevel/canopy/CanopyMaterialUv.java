/*
 * Computes texture coordinates for canopy mesh faces and prepares them for drawing.
 * coordinates(face, absolute) projects vertices onto two axes in the face plane, returned either
 * raw or normalized to 0..1. The mode-aware overload uses fits to choose between normalized
 * coordinates and tiled ones from TextureLayoutMode. drawable then cuts tiled faces along
 * whole-number UV lines by repeated polygon clipping, so each piece lies within one tile cell.
 */
package com.evmevel.canopy;

import com.evmevel.render.TextureLayoutMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.Vec3d;

public final class CanopyMaterialUv {
	public static boolean fits(CanopyMesh.Face face, int mode, double aspect) {
		// Fitting is judged on the raw in-plane extents, so the result depends on the face's real
		// size.
		double[][] uv = coordinates(face, true);
		double minU = Double.POSITIVE_INFINITY, minV = minU, maxU = -minU, maxV = maxU;
		for (double[] coordinate : uv) {
			minU = Math.min(minU, coordinate[0]); maxU = Math.max(maxU, coordinate[0]);
			minV = Math.min(minV, coordinate[1]); maxV = Math.max(maxV, coordinate[1]);
		}
		return TextureLayoutMode.fit(mode, maxU - minU, maxV - minV, aspect);
	}

	public static double[][] coordinates(CanopyMesh.Face face, int mode, double aspect) {
		boolean fits = fits(face, mode, aspect);
		// A face that fits is stretched once over the texture; one that does not keeps its
		// absolute coordinates, converted to tile units.
		double[][] coordinates = coordinates(face, !fits);
		if (!fits) {
			for (double[] coordinate : coordinates) {
				coordinate[0] = TextureLayoutMode.tileU(coordinate[0], aspect);
				coordinate[1] = TextureLayoutMode.tileV(coordinate[1], aspect);
			}
		}
		return coordinates;
	}

	public static double[][] coordinates(CanopyMesh.Face face, boolean absolute) {
		Vec3d normal = Vec3d.field_186680_a;
		// The normal comes from the first fan triangle with a non-negligible cross product, which
		// skips degenerate leading vertices.
		for (int i = 1; i < face.vertices.length - 1; ++i) {
			normal = face.vertices[i].func_178788_d(face.vertices[0])
					.func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0]));
			if (normal.func_189985_c() > 1e-16) break;
		}
		double length = Math.sqrt(normal.func_189985_c());
		// When every triangle is degenerate, the face's own uv array is returned unchanged.
		if (length < 1e-12) return face.uv;
		normal = normal.func_186678_a(1.0 / length);
		// u runs horizontally, as the cross product of the up axis and the normal; for a nearly
		// horizontal face that product vanishes, so world x is used instead.
		Vec3d u = Math.abs(normal.field_72448_b) > 0.999
				? new Vec3d(1, 0, 0)
				: new Vec3d(0, 1, 0).func_72431_c(normal).func_72432_b();
		// Signs are fixed so u points towards +x, or towards +z when its x is near zero, and v
		// points towards +y, or towards -z when its y is near zero.
		if (u.field_72450_a < -1e-5 || (Math.abs(u.field_72450_a) < 1e-5 && u.field_72449_c < 0))
			u = u.func_186678_a(-1);
		Vec3d v = normal.func_72431_c(u).func_72432_b();
		if (v.field_72448_b < -1e-5 || (Math.abs(v.field_72448_b) < 1e-5 && v.field_72449_c > 0))
			v = v.func_186678_a(-1);
		double[][] coordinates = new double[face.vertices.length][2];
		double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
		double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
		for (int i = 0; i < coordinates.length; ++i) {
			coordinates[i][0] = face.vertices[i].func_72430_b(u);
			coordinates[i][1] = face.vertices[i].func_72430_b(v);
			for (int axis = 0; axis < 2; ++axis) {
				min[axis] = Math.min(min[axis], coordinates[i][axis]);
				max[axis] = Math.max(max[axis], coordinates[i][axis]);
			}
		}
		if (!absolute) {
			// Each axis is normalized to 0..1, so u values 2..6 map 4 to 0.5; the span is floored
			// at 1e-12, so a flat axis gives 0.
			for (double[] coordinate : coordinates) for (int axis = 0; axis < 2; ++axis)
				coordinate[axis] = (coordinate[axis] - min[axis]) / Math.max(1e-12, max[axis] - min[axis]);
		}
		return coordinates;
	}

	/**
	 * between interpolates position and uv together, so cut points keep matching texture
	 * coordinates.
	 */
	private static final class Vertex {
		final Vec3d pos;
		final double u, v;

		Vertex(Vec3d pos, double u, double v) { this.pos = pos; this.u = u; this.v = v; }

		double at(int axis) { return axis == 0 ? u : v; }

		Vertex between(Vertex end, double t) {
			return new Vertex(pos.func_178787_e(end.pos.func_178788_d(pos).func_186678_a(t)),
					u + (end.u - u) * t, v + (end.v - v) * t);
		}
	}

	/**
	 * Clips a polygon against one half-plane, u or v at least or at most value. Where an edge
	 * crosses the line its intersection is added, and vertices on the kept side are copied.
	 * Starting from the last vertex closes the loop, and points exactly on the line count as
	 * inside.
	 */
	private static List<Vertex> clip(List<Vertex> polygon, int axis, double value, boolean atLeast) {
		List<Vertex> result = new ArrayList<>();
		if (polygon.isEmpty()) return result;
		Vertex previous = polygon.get(polygon.size() - 1);
		boolean inside = atLeast ? previous.at(axis) >= value : previous.at(axis) <= value;
		for (Vertex vertex : polygon) {
			boolean next = atLeast ? vertex.at(axis) >= value : vertex.at(axis) <= value;
			if (next != inside) result.add(previous.between(vertex,
					(value - previous.at(axis)) / (vertex.at(axis) - previous.at(axis))));
			if (next) result.add(vertex);
			previous = vertex; inside = next;
		}
		return result;
	}

	// Splits tiled faces along whole-number UV lines so each piece maps into one texture tile.
	public static List<CanopyMesh.Face> drawable(List<CanopyMesh.Face> faces) {
		boolean needsSplit = false;
		for (CanopyMesh.Face face : faces) if (face.tiled) { needsSplit = true; break; }
		// With no tiled face, the input list itself is returned.
		if (!needsSplit) return faces;
		List<CanopyMesh.Face> result = new ArrayList<>();
		for (CanopyMesh.Face face : faces) {
			if (!face.tiled) { result.add(face); continue; }
			List<Vertex> polygon = new ArrayList<>();
			double minU = Double.POSITIVE_INFINITY, minV = minU;
			double maxU = Double.NEGATIVE_INFINITY, maxV = maxU;
			for (int i = 0; i < face.vertices.length; ++i) {
				double u = face.uv[i][0], v = face.uv[i][1];
				polygon.add(new Vertex(face.vertices[i], u, v));
				minU = Math.min(minU, u); maxU = Math.max(maxU, u);
				minV = Math.min(minV, v); maxV = Math.max(maxV, v);
			}
			// Cells span each whole number from the floor of the minimum to just below the
			// maximum; the 1e-10 tolerance keeps an exact integer maximum from adding an empty
			// cell. For example, u from 0.5 to 2.0 gives cells 0 and 1.
			for (int ku = (int) Math.floor(minU); ku < Math.ceil(maxU - 1e-10); ++ku) {
				for (int kv = (int) Math.floor(minV); kv < Math.ceil(maxV - 1e-10); ++kv) {
					List<Vertex> part = clip(clip(clip(clip(polygon, 0, ku, true), 0, ku + 1, false), 1, kv, true), 1, kv + 1, false);
					// Pieces clipped to fewer than three vertices, or whose summed squared cross
					// products are negligible, have no area and are skipped.
					if (part.size() < 3) continue;
					double area = 0.0;
					for (int i = 1; i < part.size() - 1; ++i)
						area += part.get(i).pos.func_178788_d(part.get(0).pos)
								.func_72431_c(part.get(i + 1).pos.func_178788_d(part.get(0).pos)).func_189985_c();
					if (area < 1e-16) continue;
					CanopyMesh.Face copy = new CanopyMesh.Face();
					copy.vertices = new Vec3d[part.size()]; copy.uv = new double[part.size()][2];
					copy.material = face.material; copy.baseMaterial = face.baseMaterial;
					copy.glazing = face.glazing; copy.sideGlass = face.sideGlass;
					copy.display = face.display; copy.group = face.group;
					copy.doubleSided = face.doubleSided;
					for (int i = 0; i < part.size(); ++i) {
						Vertex original = part.get(i);
						copy.vertices[i] = original.pos;
						// Coordinates are shifted into the cell and clamped to 0..1 to absorb
						// rounding at the cut lines.
						copy.uv[i] = new double[]{
								Math.max(0.0, Math.min(1.0, original.u - ku)),
								Math.max(0.0, Math.min(1.0, original.v - kv))
						};
					}
					result.add(copy);
				}
			}
		}
		return result;
	}

	private CanopyMaterialUv() {}
}
