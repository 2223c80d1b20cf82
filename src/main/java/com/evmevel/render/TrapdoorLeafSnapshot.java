/*
 * Samples one trapdoor leaf at progress 0 (closed) or 1 (open) into flat double arrays: eight
 * corner points, their axis-aligned bounds, collision boxes and six precomputed face records. The
 * constructor fills all of these once. Accessors read corners and boxes, the two edge methods feed
 * an EdgeSink, and trace intersects a segment with the leaf. A pose split at its center becomes
 * two child snapshots, and most queries then call both children or combine their results.
 */
package com.evmevel.render;

/**
 * One immutable sample of a trapdoor leaf. The vertices, collision boxes and leaf faces are taken from
 * {@link TrapdoorLeafPose} at the fully closed or fully open position.
 */
public final class TrapdoorLeafSnapshot {
	/**
	 * Corner pairs that differ in one index bit, giving twelve edges; outline reads bit 1 as x,
	 * bit 2 as y and bit 4 as z.
	 */
	private static final int[][] EDGES = {
			{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 5}, {2, 3}, {2, 6}, {3, 7}, {4, 5}, {4, 6}, {5, 7}, {6, 7}};
	/**
	 * Unit vectors indexed by the direction codes written to hit[3]: -y, +y, -z, +z, -x, +x.
	 */
	private static final int[][] DIRECTIONS = {
			{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
	/**
	 * Per-thread buffer for the second piece's result in a split trace, so trace allocates nothing
	 * per call.
	 */
	private static final ThreadLocal<double[]> SPLIT_HIT = ThreadLocal.withInitial(() -> new double[4]);

	private final TrapdoorLeafSnapshot[] pieces;
	private final boolean diagonal;
	private final double[] vertices;
	private final double[] bounds;
	private final double[] boxes;
	private final double[] faces;
	private final int[] faceDirections;

	public TrapdoorLeafSnapshot(TrapdoorLeafPose pose, boolean open) {
		// For a split leaf, vertices come from piece 0 only, bounds are the union of both pieces,
		// and boxes take the first box of each piece, so collisionCount returns 2.
		if (pose.splitCenter) {
			this.pieces = new TrapdoorLeafSnapshot[] {
					new TrapdoorLeafSnapshot(pose.piece(0), open), new TrapdoorLeafSnapshot(pose.piece(1), open)};
			this.diagonal = false;
			this.vertices = this.pieces[0].vertices;
			this.faces = new double[0];
			this.faceDirections = new int[0];
			this.bounds = new double[6];
			for (int a = 0; a < 3; a++) {
				this.bounds[a] = Math.min(this.pieces[0].bound(a), this.pieces[1].bound(a));
				this.bounds[a + 3] = Math.max(this.pieces[0].bound(a + 3), this.pieces[1].bound(a + 3));
			}
			this.boxes = new double[12];
			System.arraycopy(this.pieces[0].boxes, 0, this.boxes, 0, 6);
			System.arraycopy(this.pieces[1].boxes, 0, this.boxes, 6, 6);
			return;
		}

		this.pieces = null;
		this.diagonal = pose.diagonal;
		double[][] v = new double[8][3];
		pose.write(open ? 1D : 0D, true, v);
		this.vertices = new double[24];
		this.bounds = new double[] {
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
		for (int i = 0; i < 8; i++) {
			for (int a = 0; a < 3; a++) {
				this.vertices[i * 3 + a] = v[i][a];
				this.bounds[a] = Math.min(this.bounds[a], v[i][a]);
				this.bounds[a + 3] = Math.max(this.bounds[a + 3], v[i][a]);
			}
		}

		if (!this.diagonal) {
			this.boxes = this.bounds.clone();
		} else {
			// Diagonal leaves get 16 slices along vertex bit 4 (position 2) or bit 2. An open,
			// non-sliding leaf is also cut into 16 columns along bit 1, giving 256 boxes instead
			// of 16.
			int axis = pose.position == 2 ? 4 : 2;
			int across = open && !pose.sliding ? 16 : 1;
			this.boxes = new double[16 * across * 6];
			double[][] cell = new double[8][3];
			// Without columns, split aliases cell, so the box loop below reads the slice itself.
			double[][] split = across > 1 ? new double[8][3] : cell;
			for (int slice = 0; slice < 16; slice++) {
				for (int i = 0; i < 8; i++) {
					for (int a = 0; a < 3; a++) {
						// Corners with the axis bit clear sit at slice/16 of the way from the
						// bit-clear to the bit-set corner, the others at (slice+1)/16; slice 3
						// spans 3/16 to 4/16.
						cell[i][a] = v[i & ~axis][a] + (v[i | axis][a] - v[i & ~axis][a])
								* (slice + (((i & axis) == 0) ? 0 : 1)) / 16D;
					}
				}
				for (int column = 0; column < across; column++) {
					if (across > 1) {
						for (int i = 0; i < 8; i++) {
							for (int a = 0; a < 3; a++) {
								split[i][a] = cell[i & ~1][a] + (cell[i | 1][a] - cell[i & ~1][a])
										* (column + (((i & 1) == 0) ? 0 : 1)) / across;
							}
						}
					}
					// Six doubles per box (min x, y, z then max x, y, z), ordered slice first,
					// then column.
					int at = (slice * across + column) * 6;
					for (int a = 0; a < 3; a++) {
						this.boxes[at + a] = Double.POSITIVE_INFINITY;
						this.boxes[at + a + 3] = Double.NEGATIVE_INFINITY;
					}
					for (double[] point : split) {
						for (int a = 0; a < 3; a++) {
							this.boxes[at + a] = Math.min(this.boxes[at + a], point[a]);
							this.boxes[at + a + 3] = Math.max(this.boxes[at + a + 3], point[a]);
						}
					}
				}
			}
		}

		this.faces = new double[96];
		this.faceDirections = new int[6];
		for (int f = 0; f < 6; f++) {
			// Each face record holds 16 doubles: origin corner, edge u to face[1], edge w to
			// face[3], normal u×w, then u·u, w·w, u·w and their Gram determinant, which trace uses
			// to find face coordinates.
			int at = f * 16;
			int[] face = TrapdoorGeometry.FACES[f];
			for (int a = 0; a < 3; a++) {
				this.faces[at + a] = v[face[0]][a];
				this.faces[at + 3 + a] = v[face[1]][a] - v[face[0]][a];
				this.faces[at + 6 + a] = v[face[3]][a] - v[face[0]][a];
			}
			double ux = this.faces[at + 3];
			double uy = this.faces[at + 4];
			double uz = this.faces[at + 5];
			double wx = this.faces[at + 6];
			double wy = this.faces[at + 7];
			double wz = this.faces[at + 8];
			this.faces[at + 9] = uy * wz - uz * wy;
			this.faces[at + 10] = uz * wx - ux * wz;
			this.faces[at + 11] = ux * wy - uy * wx;
			this.faces[at + 12] = ux * ux + uy * uy + uz * uz;
			this.faces[at + 13] = wx * wx + wy * wy + wz * wz;
			this.faces[at + 14] = ux * wx + uy * wy + uz * wz;
			this.faces[at + 15] = this.faces[at + 12] * this.faces[at + 13] - this.faces[at + 14] * this.faces[at + 14];
			this.faceDirections[f] = facing((float)this.faces[at + 9], (float)this.faces[at + 10], (float)this.faces[at + 11]);
		}
	}

	public boolean splitCenter() {
		return this.pieces != null;
	}

	public double corner(int index, int axis) {
		return this.vertices[index * 3 + axis];
	}

	public double bound(int index) {
		return this.bounds[index];
	}

	public int collisionCount() {
		return this.boxes.length / 6;
	}

	public double collision(int index, int axis) {
		return this.boxes[index * 6 + axis];
	}

	/**
	 * Rough heap estimate: 256 bytes of fixed overhead, 8 per stored double and 4 per int, plus
	 * both pieces for a split leaf.
	 */
	public int retainedBytes() {
		return (this.pieces == null ? 0 : this.pieces[0].retainedBytes() + this.pieces[1].retainedBytes())
				+ 256 + (this.vertices.length + this.bounds.length + this.boxes.length + this.faces.length) * 8
				+ this.faceDirections.length * 4;
	}

	public void leafEdges(EdgeSink sink) {
		if (this.pieces != null) {
			for (TrapdoorLeafSnapshot p : this.pieces) p.leafEdges(sink);
			return;
		}
		for (int[] edge : EDGES) {
			int a = edge[0] * 3;
			int b = edge[1] * 3;
			sink.edge(this.vertices[a], this.vertices[a + 1], this.vertices[a + 2],
					this.vertices[b], this.vertices[b + 1], this.vertices[b + 2]);
		}
	}

	/**
	 * Draws the box from bounds rather than the real corners; each corner index bit picks min or
	 * max on its axis.
	 */
	public void outline(EdgeSink sink) {
		if (this.pieces != null) {
			for (TrapdoorLeafSnapshot p : this.pieces) p.outline(sink);
			return;
		}
		for (int[] edge : EDGES) {
			int a = edge[0];
			int b = edge[1];
			sink.edge(this.bounds[(a & 1) == 0 ? 0 : 3], this.bounds[(a & 2) == 0 ? 1 : 4], this.bounds[(a & 4) == 0 ? 2 : 5],
					this.bounds[(b & 1) == 0 ? 0 : 3], this.bounds[(b & 2) == 0 ? 1 : 4], this.bounds[(b & 4) == 0 ? 2 : 5]);
		}
	}

	public boolean trace(boolean offset, double ox, double oy, double oz,
			double sx, double sy, double sz, double ex, double ey, double ez, double[] hit) {
		if (this.pieces != null) {
			double[] other = SPLIT_HIT.get();
			// Both pieces are traced, and the second hit replaces the first only when it is nearer
			// the segment start by squared distance.
			boolean a = this.pieces[0].trace(offset, ox, oy, oz, sx, sy, sz, ex, ey, ez, hit);
			boolean b = this.pieces[1].trace(offset, ox, oy, oz, sx, sy, sz, ex, ey, ez, other);
			if (b && (!a || distance(other, sx, sy, sz) < distance(hit, sx, sy, sz))) System.arraycopy(other, 0, hit, 0, 4);
			return a || b;
		}
		// A non-diagonal leaf is its bounding box. With offset the box moves by the offset;
		// otherwise the segment moves by minus the offset and the hit is moved back, giving the
		// same world point.
		if (!this.diagonal) {
			if (offset) return boxTrace(this.bounds[0] + ox, this.bounds[1] + oy, this.bounds[2] + oz,
					this.bounds[3] + ox, this.bounds[4] + oy, this.bounds[5] + oz, sx, sy, sz, ex, ey, ez, hit);
			boolean found = boxTrace(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.bounds[4], this.bounds[5],
					sx - ox, sy - oy, sz - oz, ex - ox, ey - oy, ez - oz, hit);
			if (found) { hit[0] += ox; hit[1] += oy; hit[2] += oz; }
			return found;
		}

		// The diagonal path works relative to the offset whatever the flag says. The parameter t
		// is the same in both frames, so the hit is rebuilt from the world start point.
		double x = sx - ox;
		double y = sy - oy;
		double z = sz - oz;
		double dx = ex - sx;
		double dy = ey - sy;
		double dz = ez - sz;
		double nearest = Double.POSITIVE_INFINITY;
		int direction = -1;
		for (int f = 0; f < 6; f++) {
			int a = f * 16;
			double nx = this.faces[a + 9];
			double ny = this.faces[a + 10];
			double nz = this.faces[a + 11];
			double denominator = nx * dx + ny * dy + nz * dz;
			if (Math.abs(denominator) < 1.0e-9D) continue;
			double t = (nx * (this.faces[a] - x) + ny * (this.faces[a + 1] - y)
					+ nz * (this.faces[a + 2] - z)) / denominator;
			// Keeps only hits inside the segment and nearer than the best so far.
			if (t < 0D || t > 1D || t >= nearest) continue;
			double hx = x + dx * t - this.faces[a];
			double hy = y + dy * t - this.faces[a + 1];
			double hz = z + dz * t - this.faces[a + 2];
			double hu = hx * this.faces[a + 3] + hy * this.faces[a + 4] + hz * this.faces[a + 5];
			double hw = hx * this.faces[a + 6] + hy * this.faces[a + 7] + hz * this.faces[a + 8];
			// Solves the 2×2 Gram system for face coordinates s along u and r along w; the point
			// lies on the parallelogram when both fall in [0, 1], within a small tolerance.
			double s = (hu * this.faces[a + 13] - hw * this.faces[a + 14]) / this.faces[a + 15];
			double r = (hw * this.faces[a + 12] - hu * this.faces[a + 14]) / this.faces[a + 15];
			// Degenerate faces give NaN here and are skipped
			if (!(s >= -1.0e-8D && s <= 1.00000001D && r >= -1.0e-8D && r <= 1.00000001D)) continue;
			nearest = t;
			direction = this.faceDirections[f];
		}
		if (direction < 0) return false;
		hit[0] = sx + dx * nearest;
		hit[1] = sy + dy * nearest;
		hit[2] = sz + dz * nearest;
		hit[3] = direction;
		return true;
	}

	private static double distance(double[] hit, double x, double y, double z) {
		double dx = hit[0] - x;
		double dy = hit[1] - y;
		double dz = hit[2] - z;
		return dx * dx + dy * dy + dz * dz;
	}

	private static int facing(float x, float y, float z) {
		// best starts at the smallest positive float, so only a positive dot can win, and a zero
		// normal returns code 2.
		int direction = 2;
		float best = Float.MIN_VALUE;
		for (int i = 0; i < 6; i++) {
			float dot = x * DIRECTIONS[i][0] + y * DIRECTIONS[i][1] + z * DIRECTIONS[i][2];
			if (dot > best) { best = dot; direction = i; }
		}
		return direction;
	}

	/**
	 * Checks the segment against the six box planes (even plane is the min side, odd the max side
	 * of axis plane/2). It keeps the nearest crossing that lies within the other two ranges. Codes
	 * map the x planes to 4 and 5, y to 0 and 1 and z to 2 and 3, matching DIRECTIONS.
	 */
	private static boolean boxTrace(double x0, double y0, double z0, double x1, double y1, double z1,
			double sx, double sy, double sz, double ex, double ey, double ez, double[] out) {
		boolean found = false;
		double distance = Double.POSITIVE_INFINITY;
		for (int plane = 0; plane < 6; plane++) {
			int axis = plane / 2;
			double delta = axis == 0 ? ex - sx : axis == 1 ? ey - sy : ez - sz;
			// An axis the segment barely moves along (squared delta under 1e-7) is skipped, which
			// also avoids dividing by a near-zero delta.
			if (delta * delta < 1.0e-7F) continue;
			double value = axis == 0 ? (plane % 2 == 0 ? x0 : x1) : axis == 1 ? (plane % 2 == 0 ? y0 : y1) : (plane % 2 == 0 ? z0 : z1);
			double t = (value - (axis == 0 ? sx : axis == 1 ? sy : sz)) / delta;
			if (t < 0D || t > 1D) continue;
			double x = sx + (ex - sx) * t;
			double y = sy + (ey - sy) * t;
			double z = sz + (ez - sz) * t;
			boolean inside = axis == 0 ? y >= y0 && y <= y1 && z >= z0 && z <= z1
					: axis == 1 ? x >= x0 && x <= x1 && z >= z0 && z <= z1
					: x >= x0 && x <= x1 && y >= y0 && y <= y1;
			if (!inside) continue;
			double dx = x - sx, dy = y - sy, dz = z - sz;
			double d = dx * dx + dy * dy + dz * dz;
			if (!found || d < distance) {
				found = true;
				distance = d;
				out[0] = x; out[1] = y; out[2] = z; out[3] = plane < 2 ? 4 + plane : plane - 2;
			}
		}
		return found;
	}

	public interface EdgeSink {
		void edge(double x0, double y0, double z0, double x1, double y1, double z1);
	}
}
