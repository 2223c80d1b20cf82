/*
 * Decides whether a motion endpoint leaves the part turned only about the vertical axis by a whole
 * quarter turn. endpoint builds the integer rotation matrix for the endpoint angle about the fold
 * axis, expressed in the mount frame, and yaw tests that matrix. Cache keeps the start and end
 * results for the last configuration and recomputes both only when an input changes.
 */
package com.evmevel.gear.core;

public final class CoreNativeOrientation {
	/**
	 * m is a row-major 3x3 matrix; the middle row and column must be (0,1,0) and the corners must
	 * form [[c,s],[-s,c]] with one of c, s equal to ±1, so only four matrices pass.
	 */
	public static boolean yaw(int[] m) {
		return m != null && m.length == 9 && m[1] == 0 && m[3] == 0 && m[4] == 1 && m[5] == 0 && m[7] == 0
				&& m[0] == m[8] && m[2] == -m[6]
				&& (Math.abs(m[0]) == 1 && m[2] == 0 || m[0] == 0 && Math.abs(m[2]) == 1);
	}

	public static boolean endpoint(GearMotion.Mode mode, int mount, GearMotion.Direction fold, double angle) {
		if (mode == null || mount < 0 || mount > 5 || fold == null || !Double.isFinite(angle)
				|| Math.abs(angle) > 180.0) throw new IllegalArgumentException("Invalid Core endpoint orientation");
		// Only ROTATE is checked; every other valid mode passes.
		if (mode != GearMotion.Mode.ROTATE) return true;
		double quarter = angle / 90.0;
		int turns = (int) Math.rint(quarter);
		// Angles off a 90° multiple fail: 45 gives quarter 0.5. 180 gives turns 2.
		if (Math.abs(quarter - turns) > 1.0E-8) return false;
		// The fold axis has no vertical part before it is mapped into mount coordinates.
		int ax = (int) GearMountFrame.x(mount, fold.axisX(), 0.0, fold.axisZ());
		int ay = (int) GearMountFrame.y(mount, fold.axisX(), 0.0, fold.axisZ());
		int az = (int) GearMountFrame.z(mount, fold.axisX(), 0.0, fold.axisZ());
		// turns lies in -2..2 because |angle| ≤ 180, so ±2 gives sin 0 and cos -1.
		int sin = turns == 1 ? 1 : turns == -1 ? -1 : 0;
		int cos = turns == 0 ? 1 : Math.abs(turns) == 2 ? -1 : 0;
		int[] m = new int[9];
		for (int col = 0; col < 3; col++) {
			int x = col == 0 ? 1 : 0, y = col == 1 ? 1 : 0, z = col == 2 ? 1 : 0;
			int dot = ax * x + ay * y + az * z;
			// Rodrigues' formula rotates each basis vector, filling one matrix column. A vertical
			// axis with turns 1 passes yaw; a horizontal x axis leaves m[4] at 0 and fails.
			m[col] = x * cos + (ay * z - az * y) * sin + ax * dot * (1 - cos);
			m[3 + col] = y * cos + (az * x - ax * z) * sin + ay * dot * (1 - cos);
			m[6 + col] = z * cos + (ax * y - ay * x) * sin + az * dot * (1 - cos);
		}
		return yaw(m);
	}

	public static final class Cache {
		private GearMotion.Mode mode;
		private GearMotion.Direction fold;
		/**
		 * Validated mounts are 0..5, so -1 makes the first call compute.
		 */
		private int mount = -1;
		private double start, end;
		private boolean startAllowed, endAllowed;

		public boolean allows(GearMotion.Mode mode, int mount, GearMotion.Direction fold, double start, double end,
				boolean active) {
			if (mode == null || fold == null || mount < 0 || mount > 5 || !Double.isFinite(start)
					|| !Double.isFinite(end) || Math.abs(start) > 180.0 || Math.abs(end) > 180.0)
				throw new IllegalArgumentException("Invalid Core endpoint cache input");
			if (this.mode != mode || this.mount != mount || this.fold != fold || this.start != start
					|| this.end != end) {
				this.mode = mode;
				this.mount = mount;
				this.fold = fold;
				this.start = start;
				this.end = end;
				startAllowed = endpoint(mode, mount, fold, start);
				endAllowed = endpoint(mode, mount, fold, end);
			}
			// Active selects the end angle's result; inactive selects the start angle's.
			return active ? endAllowed : startAllowed;
		}
	}

	private CoreNativeOrientation() {
	}
}
