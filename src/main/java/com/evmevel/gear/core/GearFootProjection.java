/*
 * Moves foot-local points and directions to their displaced positions for one gear motion state.
 * One prepare overload must run first: it validates input, clears prepared while it works, and
 * derives the mode's state. That state is a vertical lift for EXTEND, a rotation about the
 * horizontal direction axis through a pivot for ROTATE, and a single translation for ROTATE_LEVEL.
 * write and vector then apply that state to any number of points until the next prepare. A failed
 * prepare leaves prepared false, so write and vector throw instead of using half-set state.
 */
package com.evmevel.gear.core;

public final class GearFootProjection {
	private GearMotion.Mode mode;
	private double offsetY, pivotX, pivotY, pivotZ, hinge, sine, cosine, ax, az, levelX, levelY, levelZ;
	private final double[] ankle = new double[3];
	/**
	 * ArmHinge.prepareDouble fills this array; slots 0-2 are read as a translation and slots 11
	 * and 12 as sine and cosine.
	 */
	private final double[] splitHinge = new double[13];
	private boolean prepared, doubleHinge;

	public void prepare(GearMotion.Mode mode, GearMotion.Direction direction, int length, double phase, double compactY,
			double hinge, double zeroHeight, double activeDegrees, double fromDegrees) {
		prepare(mode, direction, length, phase, compactY, hinge, zeroHeight, activeDegrees, fromDegrees, false);
	}

	public void prepare(GearMotion.Mode mode, GearMotion.Direction direction, int length, double phase, double compactY,
			double hinge, double zeroHeight, double activeDegrees, double fromDegrees, boolean middleHinge) {
		// Cleared so a projection last prepared in DOUBLE mode goes back to pivot rotation.
		doubleHinge = false;
		double degrees = configure(mode, direction, length, phase, compactY, hinge, zeroHeight, activeDegrees,
				fromDegrees, middleHinge);
		// An exact 90° is special-cased because Math.cos(π/2) is about 6e-17, not 0.
		sine = degrees == 90.0 ? 1.0 : Math.sin(Math.toRadians(degrees));
		cosine = degrees == 90.0 ? 0.0 : Math.cos(Math.toRadians(degrees));
		finish(length, zeroHeight);
	}

	public void prepare(GearMotion.Mode mode, GearMotion.Direction direction, int length, double phase, double compactY,
			double hinge, double zeroHeight, double activeDegrees, double fromDegrees, ArmHinge.Mode hingeMode,
			GearMotion.Direction kink, int width) {
		// Cleared before the check, so an invalid hinge argument leaves write unusable.
		prepared = false;
		doubleHinge = false;
		if (hingeMode == null || kink == null || width < 1 || width > 2)
			throw new IllegalArgumentException("Invalid hinge projection");
		double degrees = configure(mode, direction, length, phase, compactY, hinge, zeroHeight, activeDegrees, fromDegrees,
				hingeMode == ArmHinge.Mode.LEGACY_CENTER);
		if (hingeMode == ArmHinge.Mode.DOUBLE) {
			ArmHinge.prepareDouble(direction, kink, length, zeroHeight, width, degrees, splitHinge);
			doubleHinge = true;
			sine = splitHinge[11];
			cosine = splitHinge[12];
		} else {
			sine = degrees == 90.0 ? 1.0 : Math.sin(Math.toRadians(degrees));
			cosine = degrees == 90.0 ? 0.0 : Math.cos(Math.toRadians(degrees));
		}
		finish(length, zeroHeight);
	}

	private double configure(GearMotion.Mode mode, GearMotion.Direction direction, int length, double phase,
			double compactY, double hinge, double zeroHeight, double activeDegrees, double fromDegrees, boolean low) {
		prepared = false;
		if (mode == null || direction == null || length < 1 || length > 8 || !Double.isFinite(phase)
				|| !Double.isFinite(compactY) || !Double.isFinite(hinge) || !Double.isFinite(zeroHeight)
				|| !Double.isFinite(activeDegrees) || !Double.isFinite(fromDegrees)
				|| fromDegrees < -180.0 || fromDegrees > 180.0 || activeDegrees < -180.0
				|| activeDegrees > 180.0)
			throw new IllegalArgumentException("Invalid foot projection");
		this.mode = mode;
		this.hinge = hinge;
		ax = direction.axisX();
		az = direction.axisZ();
		// The pivot sits at the block centre shifted sideways by (az, -ax)·lateral, perpendicular
		// to the motion direction.
		double lateral = low ? GearMotion.MIDDLE_HINGE_OFFSET : hinge;
		pivotX = 0.5 + direction.axisZ() * lateral;
		pivotY = low ? GearMotion.middlePivotY(length, zeroHeight) : 0.5625 - hinge;
		pivotZ = 0.5 - direction.axisX() * lateral;
		// stow is one minus smoothstep of phase clamped to 0..1; EXTEND lifts by (length +
		// compactY)·stow.
		double t = Math.max(0.0, Math.min(1.0, phase));
		double stow = 1.0 - GearMotion.smoothstep(t);
		offsetY = mode == GearMotion.Mode.EXTEND ? (length + compactY) * stow : 0.0;
		// The angle is fromDegrees at stow 0 and activeDegrees at stow 1; from 0 to 90 at stow 0.5
		// gives 45.
		return mode == GearMotion.Mode.ROTATE || mode == GearMotion.Mode.ROTATE_LEVEL
				? fromDegrees + (activeDegrees - fromDegrees) * stow
				: 0.0;
	}

	private void finish(int length, double zeroHeight) {
		if (mode == GearMotion.Mode.ROTATE_LEVEL) {
			// Only the foot anchor is rotated, and its displacement is kept, so ROTATE_LEVEL
			// translates every point without turning it; length 2 with zeroHeight 0 gives anchorY
			// -1.6875.
			double anchorY = -length + 0.3125 + zeroHeight;
			rotate(0.5, anchorY, 0.5, ankle, 0);
			levelX = ankle[0] - 0.5;
			levelY = ankle[1] - anchorY;
			levelZ = ankle[2] - 0.5;
		} else {
			levelZ = levelY = levelX = 0.0;
		}
		prepared = true;
	}

	public void write(double x, double y, double z, double[] destination, int offset) {
		if (!prepared) throw new IllegalStateException("Foot projection not prepared");
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			throw new IllegalArgumentException("Nonfinite foot point");
		if (mode == GearMotion.Mode.EXTEND) {
			destination[offset] = x;
			destination[offset + 1] = y + offsetY;
			destination[offset + 2] = z;
		} else if (mode == GearMotion.Mode.ROTATE_LEVEL) {
			destination[offset] = x + levelX;
			destination[offset + 1] = y + levelY;
			destination[offset + 2] = z + levelZ;
		} else {
			rotate(x, y, z, destination, offset);
		}
		// Finite inputs can still project to nonfinite values, so the output is checked too.
		if (!Double.isFinite(destination[offset]) || !Double.isFinite(destination[offset + 1])
				|| !Double.isFinite(destination[offset + 2]))
			throw new IllegalArgumentException("Nonfinite projected foot");
	}

	public void vector(double x, double y, double z, double[] destination, int offset) {
		if (!prepared) throw new IllegalStateException("Foot projection not prepared");
		// EXTEND and ROTATE_LEVEL only translate points, so directions pass through unchanged.
		if (mode != GearMotion.Mode.ROTATE) {
			destination[offset] = x;
			destination[offset + 1] = y;
			destination[offset + 2] = z;
			return;
		}
		// This is Rodrigues' formula about the axis (ax,0,az); terms with a vertical axis
		// component drop out, and there is no pivot because directions have no position.
		double dot = ax * x + az * z;
		double oneMinus = 1.0 - cosine;
		destination[offset] = x * cosine - az * y * sine + ax * dot * oneMinus;
		destination[offset + 1] = y * cosine + (az * x - ax * z) * sine;
		destination[offset + 2] = z * cosine + ax * y * sine + az * dot * oneMinus;
	}

	private void rotate(double x, double y, double z, double[] destination, int offset) {
		// A double hinge rotates about the origin and then adds the translation prepared by
		// ArmHinge.
		if (doubleHinge) {
			double dot = ax * x + az * z;
			double oneMinus = 1.0 - cosine;
			destination[offset] = x * cosine - az * y * sine + ax * dot * oneMinus + splitHinge[0];
			destination[offset + 1] = y * cosine + (az * x - ax * z) * sine + splitHinge[1];
			destination[offset + 2] = z * cosine + ax * y * sine + az * dot * oneMinus + splitHinge[2];
			return;
		}
		double px = x - pivotX, py = y - pivotY, pz = z - pivotZ;
		double dot = ax * px + az * pz;
		double oneMinus = 1.0 - cosine;
		destination[offset] = pivotX + px * cosine - az * py * sine + ax * dot * oneMinus;
		// The hinge·sine·cosine term changes only the height and is zero at both 0° and 90°.
		destination[offset + 1] = pivotY + py * cosine + (az * px - ax * pz) * sine
				+ hinge * sine * cosine;
		destination[offset + 2] = pivotZ + pz * cosine + ax * py * sine + az * dot * oneMinus;
	}

	public long retainedBytes() {
		// A fixed figure, not measured from the fields.
		return 384L;
	}
}
