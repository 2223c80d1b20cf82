/*
 * Static rules for which canopy kinds accept displays and how glass faces are split between main
 * and side finishes. side() treats a glass face as side glass when its first usable normal points
 * mostly along x, or, with a separate roof, when the face is flat in y.
 */
package com.evmevel.canopy;

import com.evmevel.screen.VehicleInstrument;

/** Authoring policy for instrument-capable canopy glass. */
public final class CanopyGlazing {
	private CanopyGlazing() { }

	public static boolean supportsDisplays(String kind) {
		return "canopy".equals(kind) || "long_canopy".equals(kind) || "regular_canopy_glass".equals(kind)
				|| "front_canopy_glass".equals(kind) || "large_front_canopy_glass".equals(kind);
	}

	public static boolean separateRoof(String kind, int angle) {
		// Only long_canopy at angle 2 has its roof finished with the side settings.
		return "long_canopy".equals(kind) && angle == 2;
	}

	public static boolean sideNormal(double x, double y, double z) {
		// Strict comparison: (1,1,0) is not a side normal, but (2,1,1) is.
		return Math.abs(x) > Math.max(Math.abs(y), Math.abs(z));
	}

	public static boolean roof(CanopyFace face) {
		double y = face.vertex(0).y;
		// Flat means every vertex lies within 1e-6 of the first vertex's y.
		for (int i = 1; i < face.points(); i++) if (Math.abs(face.vertex(i).y - y) > 1.0E-6D) return false;
		return true;
	}

	public static boolean side(CanopyFace face, boolean separateRoof) {
		if (!"glass".equals(face.baseMaterial)) return false;
		if (separateRoof && roof(face)) return true;
		// The first fan triangle with non-negligible area decides. A fully degenerate face returns
		// false.
		for (int i = 1; i + 1 < face.points(); i++) {
			CanopyPoint normal = face.vertex(i).subtract(face.vertex(0))
					.crossProduct(face.vertex(i + 1).subtract(face.vertex(0)));
			if (normal.lengthSquared() > 1.0E-16D) return sideNormal(normal.x, normal.y, normal.z);
		}
		return false;
	}

	public static int initialSideMaterial(int mainMaterial) {
		// When the main material is an instrument, the side starts as plain glass (-1). Otherwise
		// it copies the main material.
		return VehicleInstrument.includes(mainMaterial) ? -1 : mainMaterial;
	}

	public static int displayHeight(boolean side) {
		return side ? 64 : 128;
	}
}
