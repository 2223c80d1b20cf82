/*
 * Turns a world direction into a one-cell sideways step in the foot's local frame by projecting it
 * onto the pose's transformed unit axes.
 */
package com.evmevel.gear.core;

public final class GearFootPlacement {
	public static GearTopology.Cell neighbor(GearMotion.Pose pose, double x, double y, double z) {
		GearMotion.Vec origin = pose.transformFootVertex(0.0, 0.0, 0.0);
		GearMotion.Vec ex = pose.transformFootVertex(1.0, 0.0, 0.0);
		GearMotion.Vec ey = pose.transformFootVertex(0.0, 1.0, 0.0);
		GearMotion.Vec ez = pose.transformFootVertex(0.0, 0.0, 1.0);
		// Dot products with each mapped axis give the direction's local components; with an
		// identity pose, (0,0,-1) gives a=0, b=0, c=-1 and the cell (0,0,-1).
		double a = x * (ex.x - origin.x) + y * (ex.y - origin.y) + z * (ex.z - origin.z);
		double b = x * (ey.x - origin.x) + y * (ey.y - origin.y) + z * (ey.z - origin.z);
		double c = x * (ez.x - origin.x) + y * (ez.y - origin.y) + z * (ez.z - origin.z);
		int ix = (int) Math.rint(a), iz = (int) Math.rint(c);
		// Local height must be zero and exactly one horizontal component ±1; diagonals such as
		// (1,0,1) fail.
		if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c) || Math.abs(a - ix) > 1.0E-7
				|| Math.abs(b) > 1.0E-7 || Math.abs(c - iz) > 1.0E-7 || Math.abs(ix) + Math.abs(iz) != 1)
			throw new IllegalArgumentException("Extend the landing gear sideways in its current foot plane");
		return new GearTopology.Cell(ix, 0, iz);
	}

	private GearFootPlacement() {
	}
}
