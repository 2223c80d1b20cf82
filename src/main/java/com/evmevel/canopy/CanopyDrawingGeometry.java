/*
 * Caches the drawing geometry of one canopy piece so each render frame can reuse it. faces()
 * lazily builds one of two face lists and keeps it: a single visible, drawable surface from all
 * source faces, or per-group visible surfaces joined together with their rigid-plane data. posed()
 * chooses between them by kind and progress, can inset fixed glass sides and the rear depth, and
 * then transforms the result. That result is kept until progress or rear anchoring changes.
 * movingPlanes is filled only by faces(true), and posed() always makes that call before it reads
 * movingPlanes.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.render.FrontCanopyRenderDepth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Move-only and clearance-only drawing geometry reused across render frames. */
public final class CanopyDrawingGeometry {
	/**
	 * Copied and wrapped in the constructor, so later changes to the caller's list cannot reach
	 * the cached lists built from it.
	 */
	private final List<CanopyFace> source;
	private final String kind;
	private final int width;
	private final CanopySettingsData settings;
	private List<CanopyFace> closed;
	private List<CanopyFace> moving;
	private List<CanopyFace> fixedClearance;
	/**
	 * Built in the same step as moving and indexed by moving's face order, so the two must always
	 * be rebuilt together.
	 */
	private int[][] movingPlanes;
	private List<CanopyFace> posed;
	/**
	 * NaN never equals any value, so the first progress comparison always misses even when posed
	 * is already set.
	 */
	private double lastProgress = Double.NaN;
	private List<CanopyFace> frontFrame;
	private List<CanopyFace> frontSource;
	private boolean frontBackAnchored;
	private int frontDepth;
	private boolean lastBackAnchored;
	/**
	 * Equal to 1/4096. insetFixedSides maps x and z from [0,1] into [c, 1-c] with this value as c.
	 */
	static final double SIDE_CLEARANCE = 0.000244140625D;

	public CanopyDrawingGeometry(List<CanopyFace> source, String kind, int width, CanopySettingsData settings) {
		this.source = Collections.unmodifiableList(new ArrayList<>(source));
		this.kind = Objects.requireNonNull(kind);
		this.width = width;
		this.settings = Objects.requireNonNull(settings);
	}

	public List<CanopyFace> faces(boolean separated) {
		if (!separated) {
			if (closed == null)
				closed = Collections.unmodifiableList(CanopySurfaceUv.drawable(CanopySurfaceTopology.visible(source)));
			return closed;
		}
		if (moving == null) {
			// LinkedHashMap keeps groups in first-seen order, so moving and movingPlanes have a
			// stable face order from run to run.
			Map<String, List<CanopyFace>> groups = new LinkedHashMap<>();
			for (CanopyFace face : source)
				groups.computeIfAbsent(face.group, ignored -> new ArrayList<>()).add(face);
			moving = new ArrayList<>();
			for (List<CanopyFace> part : groups.values())
				moving.addAll(CanopySurfaceUv.drawable(CanopySurfaceTopology.visible(part)));
			// Computed before the list is wrapped, from the same list object, so plane indices
			// line up with the returned faces.
			movingPlanes = CanopySurfaceTopology.rigidPlanes(moving);
			moving = Collections.unmodifiableList(moving);
		}
		return moving;
	}

	public List<CanopyFace> posed(double progress) {
		return posed(progress, false);
	}

	public List<CanopyFace> posed(double progress, boolean backAnchored) {
		if (posed == null || progress != lastProgress || backAnchored != lastBackAnchored) {
			// Only canopy and long_canopy are split into parts, and only once progress is above 0.
			// At exactly 0 the merged closed surface is drawn.
			boolean separated = (kind.equals("canopy") || kind.equals("long_canopy")) && progress > 0D;
			List<CanopyFace> drawing = faces(separated);
			if (kind.equals("regular_canopy_glass")) {
				// For this kind, separated is always false, so drawing is always the cached closed
				// list. That lets the inset result be computed once.
				if (fixedClearance == null) fixedClearance = insetFixedSides(drawing);
				drawing = fixedClearance;
			}
			// The result is cached by the identity of drawing, settings.depth and backAnchored.
			if (CanopySettingsData.supports(kind)) drawing = rearClearance(drawing, settings.depth, backAnchored);
			posed = CanopyTransform.faces(drawing, kind, width, settings, progress);
			// Runs after the transform, against the planes that faces(true) recorded.
			if (separated) posed = Collections.unmodifiableList(CanopySurfaceTopology.visibleRigidParts(posed, movingPlanes));
			lastProgress = progress;
			lastBackAnchored = backAnchored;
		}
		return posed;
	}

	public static List<CanopyFace> insetFixedSides(List<CanopyFace> drawing) {
		List<CanopyFace> result = new ArrayList<>(drawing.size());
		for (CanopyFace face : drawing) {
			CanopyPoint[] vertices = new CanopyPoint[face.vertices.length];
			for (int i = 0; i < vertices.length; i++) {
				CanopyPoint v = face.vertices[i];
				// Only x and z shrink. For example x=0 becomes 0.000244140625 and x=1 becomes
				// 0.999755859375, while y is kept.
				vertices[i] = new CanopyPoint(SIDE_CLEARANCE + v.x * (1D - SIDE_CLEARANCE * 2D), v.y,
											  SIDE_CLEARANCE + v.z * (1D - SIDE_CLEARANCE * 2D));
			}
			// The new face shares the original uv array rather than copying it.
			result.add(face.geometryOwned(vertices, face.uv));
		}
		return result;
	}

	private List<CanopyFace> rearClearance(List<CanopyFace> drawing, int depth, boolean backAnchored) {
		// The == check works because faces() and fixedClearance always return the same cached list
		// instances, so an unchanged input reuses frontFrame.
		if (frontFrame != null && frontSource == drawing && frontDepth == depth && frontBackAnchored == backAnchored)
			return frontFrame;
		frontSource = drawing;
		frontDepth = depth;
		frontBackAnchored = backAnchored;
		frontFrame = insetRear(drawing, depth, backAnchored);
		return frontFrame;
	}

	public static List<CanopyFace> insetRear(List<CanopyFace> drawing, int depth, boolean backAnchored) {
		List<CanopyFace> result = new ArrayList<>(drawing.size());
		for (CanopyFace face : drawing) {
			CanopyPoint[] vertices = new CanopyPoint[face.vertices.length];
			for (int i = 0; i < vertices.length; i++) {
				CanopyPoint vertex = face.vertices[i];
				// Depth is given in sixteenths, so depth 8 passes 0.5. Only z is remapped.
				vertices[i] = new CanopyPoint(vertex.x, vertex.y, FrontCanopyRenderDepth
						.coordinate(vertex.z, depth / 16D, backAnchored));
			}
			result.add(face.geometryOwned(vertices, face.uv));
		}
		return result;
	}
}
