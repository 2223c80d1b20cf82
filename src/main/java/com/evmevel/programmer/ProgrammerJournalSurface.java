/*
 * Maps the journal's native 320x136 pixel grid onto a flat panel built from the three points of
 * ProgrammerGeometry.screen(), and back again: point and world turn pixels into positions, hit
 * turns a look segment into pixels, and action turns pixels into a page step.
 */
package com.evmevel.programmer;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** In-view journal geometry and hit testing. */
public final class ProgrammerJournalSurface {
	public static final int WIDTH = 320, HEIGHT = 136;
	public static final int BUTTON_TOP = 116, BUTTON_BOTTOM = 132;
	public static final int PREVIOUS_LEFT = 6, PREVIOUS_RIGHT = 76;
	public static final int NEXT_LEFT = 244, NEXT_RIGHT = 314;

	private static final Vec3d[] NATIVE = ProgrammerGeometry.screen();
	public static final Vec3d ORIGIN = NATIVE[1];
	public static final Vec3d ACROSS = NATIVE[0].func_178788_d(NATIVE[1]);
	public static final Vec3d DOWN = NATIVE[2].func_178788_d(NATIVE[1]);
	/**
	 * The operand order of the cross product fixes the front side; hit accepts only segments
	 * moving against this normal, so swapping the operands would make the panel respond from
	 * behind instead.
	 */
	public static final Vec3d NORMAL = DOWN.func_72431_c(ACROSS).func_72432_b();

	private ProgrammerJournalSurface() {
	}

	/** Converts a native 320x136 journal coordinate into block-local space. */
	public static Vec3d point(double u, double v) {
		// Pixels become fractions of the native size, so point(160, 68) is ORIGIN plus half of
		// ACROSS plus half of DOWN.
		return ORIGIN.func_178787_e(ACROSS.func_186678_a(u / WIDTH))
				.func_178787_e(DOWN.func_186678_a(v / HEIGHT));
	}

	/** Converts a native journal coordinate for the supplied programmer block. */
	public static Vec3d world(ProgrammerTile tile, double u, double v) {
		Vec3d local = point(u, v);
		ProgrammerTransform.Affine transform =
				ProgrammerGeometry.transform(tile.getProgrammerFacing());
		BlockPos origin = tile.getProgrammerOrigin();
		// Only x and z pass through the facing transform; the local height is added to the origin
		// unchanged.
		return new Vec3d(origin.func_177958_n() + transform.x(local.field_72450_a, local.field_72449_c),
				origin.func_177956_o() + local.field_72448_b,
				origin.func_177952_p() + transform.z(local.field_72450_a, local.field_72449_c));
	}

	/** Returns screen coordinates for a front hit within the segment, or null. */
	public static double[] hit(BlockPos origin, EnumFacing facing, Vec3d start, Vec3d end) {
		ProgrammerTransform.Affine transform = ProgrammerGeometry.transform(facing);
		Vec3d a = ProgrammerGeometry.local(start, origin, transform);
		Vec3d b = ProgrammerGeometry.local(end, origin, transform);
		Vec3d delta = b.func_178788_d(a);
		double denominator = delta.func_72430_b(NORMAL);
		// A dot product near zero or positive means the segment runs parallel to the panel or
		// approaches from behind, and neither ever counts as a hit.
		if (denominator >= -1.0E-9) {
			return null;
		}
		double t = ORIGIN.func_178788_d(a).func_72430_b(NORMAL) / denominator;
		if (t < 0.0 || t > 1.0) {
			return null;
		}
		Vec3d point = a.func_178787_e(delta.func_186678_a(t)).func_178788_d(ORIGIN);
		double u = point.func_72430_b(ACROSS) / ACROSS.func_189985_c() * WIDTH;
		double v = point.func_72430_b(DOWN) / DOWN.func_189985_c() * HEIGHT;
		return u >= 0.0 && u <= WIDTH && v >= 0.0 && v <= HEIGHT ? new double[]{u, v} : null;
	}

	/** Returns -1 or 1 only on a visible arrow; the larger middle area is inert. */
	public static int action(double u, double v) {
		// The buttons occupy v from 116 to 131, so (50, 120) gives -1, (260, 120) gives 1 and
		// (160, 120) gives 0.
		if (v < BUTTON_TOP || v >= BUTTON_BOTTOM) {
			return 0;
		}
		if (u >= PREVIOUS_LEFT && u < PREVIOUS_RIGHT) {
			return -1;
		}
		return u >= NEXT_LEFT && u < NEXT_RIGHT ? 1 : 0;
	}
}
