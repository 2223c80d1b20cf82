/*
 * Builds normalized texture coordinates that lay a heads-up overlay across a canopy's glass faces.
 * A Projection first finds the centre of the x/y bounds of all glass vertices. It then sorts each
 * glass face into the roof bounds or one of three panes: non-side glass, or side glass left or
 * right of the centre. It records each pane's extent in that pane's own u/v plane. faces then
 * returns copies of the selected glass faces with coordinates normalized against their pane, so
 * the constructor must fill every bound before faces or coordinates runs.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.List;

public final class CanopyHudSurface {
	private CanopyHudSurface() {}

	public static List<CanopyFace> project(List<CanopyFace> source, boolean separateRoof) {
		return new Projection(source, separateRoof, false).faces(source, false);
	}

	public static List<CanopyFace> projectFront(List<CanopyFace> source) {
		return new Projection(source, false, true).faces(source, false);
	}

	/**
	 * Maps a point onto the vertical axis of the flat projection. For the front view, y is pushed
	 * away from the anchor in proportion to z, so y=2, z=1 and anchor 1 give 2 + 1*1*0.12 = 2.12.
	 * Otherwise y and z are added, giving 3 for the same point.
	 */
	public static double vertical(double worldY, double worldZ, boolean front, double anchorY) {
		return front ? worldY + (worldY - anchorY) * worldZ * 0.12 : worldZ + worldY;
	}

	/**
	 * Running 2D bounds; a pane that never receives a point keeps infinite bounds with min above
	 * max.
	 */
	private static final class Pane {
		double minU = Double.POSITIVE_INFINITY;
		double minV = minU;
		double maxU = -minU;
		double maxV = -minU;

		void include(double u, double v) {
			minU = Math.min(minU, u);
			maxU = Math.max(maxU, u);
			minV = Math.min(minV, v);
			maxV = Math.max(maxV, v);
		}
	}

	public static final class Projection {
		private final Pane[] panes = {new Pane(), new Pane(), new Pane()};
		private final Pane[] tallSide = {new Pane(), new Pane(), new Pane()};
		private final Pane roof = new Pane();
		private final boolean separateRoof;
		private final boolean front;
		private final double centerX;
		private final double centerY;

		public Projection(List<CanopyFace> source, boolean separateRoof, boolean front) {
			this.separateRoof = separateRoof;
			this.front = front;
			Pane bounds = new Pane();
			for (CanopyFace face : source) {
				if (!isGlass(face)) {
					continue;
				}
				for (CanopyPoint point : face.vertices) {
					bounds.include(point.x, point.y);
				}
			}
			// Centre of all glass vertices in x and y: paneIndex compares against centerX, and v
			// uses centerY as the front-view anchor.
			centerX = 0.5 * (bounds.minU + bounds.maxU);
			centerY = 0.5 * (bounds.minV + bounds.maxV);
			for (CanopyFace face : source) {
				if (!isGlass(face)) {
					continue;
				} else if (isRoof(face)) {
					// Roof faces are measured in x/z only and never touch panes or tallSide.
					for (CanopyPoint point : face.vertices) {
						roof.include(point.x, point.z);
					}
					continue;
				}
				boolean sideGlass = CanopyGlazing.side(face, separateRoof);
				Pane pane = panes[paneIndex(face, sideGlass)];
				for (CanopyPoint point : face.vertices) {
					pane.include(u(point, sideGlass), v(point, sideGlass));
				}
			}
			// Measure the horizontal extent of the top quarter of each side pane.
			for (CanopyFace face : source) {
				if (!isGlass(face) || isRoof(face) || !CanopyGlazing.side(face, separateRoof)) {
					continue;
				}
				int index = paneIndex(face, true);
				Pane loose = panes[index];
				// Threshold sits three quarters of the way up the pane's v range, so v from 0 to 2
				// gives 1.5; for side glass v is y, so testing point.y against it is consistent.
				double upper = loose.minV + (loose.maxV - loose.minV) * 0.75;
				for (CanopyPoint point : face.vertices) {
					if (point.y >= upper) {
						tallSide[index].include(u(point, true), point.y);
					}
				}
			}
		}

		/**
		 * Keeps only glass faces whose side classification equals sideGlass and returns new faces
		 * carrying the projected coordinates.
		 */
		public List<CanopyFace> faces(List<CanopyFace> source, boolean sideGlass) {
			List<CanopyFace> result = new ArrayList<>();
			for (CanopyFace face : source) {
				if (!isGlass(face) || CanopyGlazing.side(face, separateRoof) != sideGlass) {
					continue;
				}
				result.add(face.geometryOwned(face.vertices, coordinates(face, sideGlass), false));
			}
			return result;
		}

		public double[][] coordinates(CanopyFace face, boolean sideGlass) {
			// Roof coordinates normalize x and z against the roof bounds gathered in the
			// constructor.
			if (isRoof(face)) {
				double[][] result = new double[face.points()][2];
				for (int index = 0; index < result.length; ++index) {
					CanopyPoint point = face.vertex(index);
					result[index][0] = (point.x - roof.minU) / (roof.maxU - roof.minU);
					result[index][1] = (point.z - roof.minV) / (roof.maxV - roof.minV);
				}
				return result;
			}
			int index = paneIndex(face, sideGlass);
			Pane pane = panes[index];
			Pane loose = tallSide[index];
			double width = pane.maxU - pane.minU;
			// A pane with no width or height cannot be normalized, so its faces fall back to
			// CanopySurfaceUv coordinates.
			if (width < 1.0e-9 || pane.maxV - pane.minV < 1.0e-9) {
				return CanopySurfaceUv.coordinates(face, false);
			}
			// For side glass, u is stretched over the top-quarter extent when that extent is at
			// least a quarter of the pane width, and points outside it clamp to 0..1. For example,
			// a pane width of 4 and a top extent from -3 to -1 map u=-2 to 0.5.
			boolean measuredSide = sideGlass && loose.maxU - loose.minU >= width * 0.25;
			double originU = measuredSide ? loose.minU : pane.minU;
			double spanU = measuredSide ? loose.maxU - loose.minU : width;
			double[][] result = new double[face.points()][2];
			for (int point = 0; point < result.length; ++point) {
				CanopyPoint source = face.vertex(point);
				result[point][0] = Math.max(0.0, Math.min(1.0, (u(source, sideGlass) - originU) / spanU));
				result[point][1] = (v(source, sideGlass) - pane.minV) / (pane.maxV - pane.minV);
			}
			return result;
		}

		private boolean isRoof(CanopyFace face) {
			return separateRoof && CanopyGlazing.roof(face);
		}

		private static boolean isGlass(CanopyFace face) {
			return face.baseMaterial.equals("glass");
		}

		/**
		 * All non-side glass shares pane 0. Side glass goes to pane 1 when its mean vertex x is
		 * below centerX, otherwise to pane 2; comparing the sum with points*centerX avoids a
		 * division.
		 */
		private int paneIndex(CanopyFace face, boolean sideGlass) {
			if (!sideGlass) {
				return 0;
			}
			double center = 0.0;
			for (CanopyPoint point : face.vertices) {
				center += point.x;
			}
			return center < face.points() * centerX ? 1 : 2;
		}

		/**
		 * Side glass is laid out in the z/y plane with z negated; other glass uses x and the
		 * vertical mapping.
		 */
		private static double u(CanopyPoint point, boolean sideGlass) {
			return sideGlass ? -point.z : point.x;
		}

		private double v(CanopyPoint point, boolean sideGlass) {
			return sideGlass ? point.y : vertical(point.y, point.z, front, centerY);
		}
	}
}
