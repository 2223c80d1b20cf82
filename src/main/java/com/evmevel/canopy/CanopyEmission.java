/*
 * Turns canopy faces into quads for a vertex sink. A Prepared object rotates a face's vertices by
 * the facing once, then keeps their centroid and the first non-degenerate normal. emit() sends a
 * quad directly. It splits any other polygon into a fan of quads that repeat one vertex. For
 * double-sided faces it adds copies with reversed winding. Each quad first reports its dominant
 * axis through Sink.quad and then makes four vertex calls. Each call has sprite-mapped UVs and a
 * white color whose alpha carries the opacity. Chunk mode recomputes the normal per quad and
 * rounds alpha instead of truncating it.
 */
package com.evmevel.canopy;

import com.evmevel.render.GlassRenderPolicy;

/** CPU quad emission for canopy faces. */
public final class CanopyEmission {
	public static final class Prepared {
		public final CanopyFace source;

		public final CanopyPoint center;
		public final CanopyPoint normal;
		public final float opacity;

		private final CanopyPoint[] vertices;

		public Prepared(CanopyFace source, int facing, float opacity) {
			this.source = source;
			this.opacity = opacity;
			vertices = new CanopyPoint[source.points()];
			// Both start at zero. The vertex sum is divided by the count to give the centroid.
			CanopyPoint center = CanopyPoint.ZERO, normal = CanopyPoint.ZERO;
			for (int i = 0; i < vertices.length; i++) {
				vertices[i] = CanopyTransform.rotate(source.vertex(i), facing);
				center = center.add(vertices[i]);
			}
			this.center = center.scale(1D / vertices.length);
			// Walks the fan triangles from vertex 0 until one has non-negligible area. If every
			// triangle is degenerate, the normal stays ZERO.
			for (int i = 1; i < vertices.length - 1; i++) {
				CanopyPoint n = vertices[i].subtract(vertices[0]).crossProduct(vertices[i + 1].subtract(vertices[0]));
				if (n.lengthSquared() > 1.0E-16D) {
					normal = n.normalize();
					break;
				}
			}
			this.normal = normal;
		}

		public int vertexCount() {
			// Must match emit(). A triangle gives (3-2)*4=4 vertices, a quad gives 4 and a
			// pentagon gives 3 fan quads, which is 12. All are doubled when double-sided.
			return (source.points() == 4 ? 4 : (source.points() - 2) * 4) * (source.doubleSided ? 2 : 1);
		}
	}

	public static final class Sprite {
		public final float minU, maxU, minV, maxV;

		public Sprite(float minU, float maxU, float minV, float maxV) {
			this.minU = minU;
			this.maxU = maxU;
			this.minV = minV;
			this.maxV = maxV;
		}

		/**
		 * Maps authored 0..1 linearly across the sprite, so 0.5 gives the midpoint of minU..maxU.
		 * v is flipped: authored 0 gives maxV and 1 gives minV.
		 */
		public float u(double authoredU) { return minU + (maxU - minU) * (float) (authoredU * 16D) / 16F; }

		public float v(double authoredV) { return minV + (maxV - minV) * (float) ((1D - authoredV) * 16D) / 16F; }
	}

	public interface Sink {
		void quad(int direction);

		void vertex(float x, float y, float z, float u, float v, int color, float nx, float ny, float nz);
	}

	/**
	 * Axis vectors by index: 0 is -Y, 1 is +Y, 2 is -Z, 3 is +Z, 4 is -X and 5 is +X.
	 */
	private static final int[] X = {0, 0, 0, 0, -1, 1};

	private static final int[] Y = {-1, 1, 0, 0, 0, 0};
	private static final int[] Z = {0, 0, -1, 1, 0, 0};

	private CanopyEmission() { }

	public static float opacity(CanopyFace face, int materialChoice, int tint) {
		return face.glazing && face.baseMaterial.equals("panel") ? GlassRenderPolicy.opacity(materialChoice, tint) : 1F;
	}

	public static boolean translucent(CanopyFace face, int materialChoice, int tint) {
		return (face.baseMaterial.equals("glass") && !GlassRenderPolicy.opaque(tint)) || opacity(face, materialChoice, tint) < 1F;
	}

	/** Index of the axis direction the normal points along most. */
	static int direction(float nx, float ny, float nz) {
		// distance starts at the smallest positive float, so any nonzero normal finds a better
		// axis. Only a zero normal falls back to index 2.
		int best = 2;
		float distance = Float.MIN_VALUE;
		for (int i = 0; i < 6; i++) {
			float value = nx * X[i] + ny * Y[i] + nz * Z[i];
			if (value > distance) {
				distance = value;
				best = i;
			}
		}
		return best;
	}

	public static void emit(Prepared draw, Sprite sprite, boolean chunk, Sink sink) {
		int n = draw.source.points();
		if (n == 4) {
			quad(draw, sprite, chunk, sink, 0, 1, 2, 3, 1);
			// Reversed winding. In non-chunk mode side -1 also negates the shared normal.
			if (draw.source.doubleSided) quad(draw, sprite, chunk, sink, 3, 2, 1, 0, -1);
			return;
		}
		for (int i = 1; i < n - 1; i++) {
			// Each fan triangle 0,i,i+1 goes out as a quad whose last vertex repeats i+1.
			quad(draw, sprite, chunk, sink, 0, i, i + 1, i + 1, 1);
			if (draw.source.doubleSided) {
				// The chunk order i+1,i+1,i,0 makes the first cross product zero. quad() then
				// falls back to c-a × d-a, which gives the reversed normal from the geometry
				// itself.
				if (chunk) quad(draw, sprite, true, sink, i + 1, i + 1, i, 0, -1);
				else quad(draw, sprite, false, sink, i + 1, i, 0, 0, -1);
			}
		}
	}

	private static void quad(Prepared draw, Sprite sprite, boolean chunk, Sink sink, int a, int b, int c, int d, int side) {
		CanopyPoint normal = draw.normal;
		if (chunk) {
			normal = draw.vertices[b].subtract(draw.vertices[a]).crossProduct(draw.vertices[c].subtract(draw.vertices[a])).normalize();
			// Fallback for quads whose first edge pair is degenerate, such as the repeated-vertex
			// back faces.
			if (normal.lengthSquared() < 1.0E-16D) normal = draw.vertices[c].subtract(draw.vertices[a]).crossProduct(draw.vertices[d].subtract(draw.vertices[a])).normalize();
		}
		// side is applied only outside chunk mode, because chunk normals already follow the
		// reversed winding.
		float nx = (float) normal.x * (chunk ? 1 : side), ny = (float) normal.y * (chunk ? 1 : side), nz = (float) normal.z * (chunk ? 1 : side);
		sink.quad(direction(nx, ny, nz));
		// Opacity 0.5 gives 127.5, which chunk mode rounds to 128 and the other path truncates to
		// 127. RGB is always white.
		int alpha = chunk ? Math.round(draw.opacity * 255F) : (int) (draw.opacity * 255F), color = 0xFFFFFF | (alpha << 24);
		vertex(draw, sprite, sink, a, color, nx, ny, nz);
		vertex(draw, sprite, sink, b, color, nx, ny, nz);
		vertex(draw, sprite, sink, c, color, nx, ny, nz);
		vertex(draw, sprite, sink, d, color, nx, ny, nz);
	}

	private static void vertex(Prepared draw, Sprite sprite, Sink sink, int index, int color, float nx, float ny, float nz) {
		CanopyPoint p = draw.vertices[index];
		sink.vertex((float) p.x, (float) p.y, (float) p.z, sprite.u(draw.source.u(index)), sprite.v(draw.source.v(index)), color, nx, ny, nz);
	}
}
