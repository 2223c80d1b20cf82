/*
 * Holds one canopy mesh and derives drawable face lists from it, caching each stage so that
 * repeated frames reuse earlier results. faces builds either the whole visible mesh or per-group
 * visible parts with their rigid planes. posed picks one of those, optionally applies a side inset
 * for regular glass and a rear-depth inset for kinds that support large settings, then poses them
 * and, for separated parts, filters by the rigid planes. The insets are cached on the identity of
 * their input list, which stays stable because the earlier stages are cached too.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMaterialUv;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopySurfaces;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.render.FrontCanopyRenderDepth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

/** Caches the visible canopy faces, their inset variants and the last posed result. */
final class CanopyRenderGeometry {
	private final List<CanopyMesh.Face> source;
	/**
	 * Built lazily by faces and insetFixedSides and then kept for the object's lifetime.
	 */
	private List<CanopyMesh.Face> closed, moving, fixedClearance;
	/**
	 * Computed together with moving and used only to filter posed faces while separated.
	 */
	private int[][] movingPlanes;
	private List<CanopyMesh.Face> posed;
	/**
	 * Together with lastBackAnchored, this is what decides whether posed reuses its last result.
	 */
	private double lastProgress = Double.NaN;

	/**
	 * Cache for rearClearance, keyed on the identity of frontSource plus frontDepth and
	 * frontBackAnchored.
	 */
	private List<CanopyMesh.Face> frontFrame, frontSource;
	private boolean frontBackAnchored;
	private int frontDepth;

	private boolean lastBackAnchored;

	/**
	 * Equals 1/4096 of a block.
	 */
	static final double SIDE_CLEARANCE = 0.000244140625;

	CanopyRenderGeometry(List<CanopyMesh.Face> source) { this.source = source; }

	List<CanopyMesh.Face> faces(boolean separated) {
		if (!separated) {
			if (closed == null) {
				// Visibility is computed over the whole mesh at once, so faces hidden by other
				// groups are dropped.
				closed = CanopyMaterialUv.drawable(CanopySurfaces.visible(source));
			}
			return closed;
		}
		if (moving == null) {
			// A LinkedHashMap keeps groups in their first-seen order, so the output order follows
			// the source.
			Map<String, List<CanopyMesh.Face>> groups = new LinkedHashMap<>();
			for (CanopyMesh.Face face : source) {
				groups.computeIfAbsent(face.group, k -> new ArrayList<>()).add(face);
			}
			moving = new ArrayList<>();
			for (List<CanopyMesh.Face> part : groups.values()) {
				// Visibility is computed per group here, so faces between groups stay visible when
				// the parts move apart.
				moving.addAll(CanopyMaterialUv.drawable(CanopySurfaces.visible(part)));
			}
			movingPlanes = CanopySurfaces.rigidPlanes(moving);
		}
		return moving;
	}

	List<CanopyMesh.Face> posed(String kind, int width, LargeCanopySettings settings, double progress) {
		return posed(kind, width, settings, progress, false);
	}

	List<CanopyMesh.Face> posed(String kind, int width, LargeCanopySettings settings, double progress, boolean backAnchored) {
		// Only a change in progress or backAnchored rebuilds the cached result; a call with
		// another kind, width or settings returns the earlier list.
		if (posed == null || progress != lastProgress || backAnchored != lastBackAnchored) {
			// Only the two moving canopy kinds split into parts, and only once opening has begun.
			boolean separated = (kind.equals("canopy") || kind.equals("long_canopy")) && progress > 0.0;
			List<CanopyMesh.Face> drawing = faces(separated);
			// Regular glass is drawn slightly inset on its sides.
			if (kind.equals("regular_canopy_glass")) {
				if (fixedClearance == null) fixedClearance = insetFixedSides(drawing);
				drawing = fixedClearance;
			}
			// The rear inset runs after the side inset, so regular glass gets both when it is
			// supported.
			if (LargeCanopySettings.supports(kind)) drawing = rearClearance(drawing, settings.depth, backAnchored);
			posed = CanopyPose.faces(drawing, kind, width, settings, progress);
			// Uses the planes from faces(true), which was just called with separated true.
			if (separated) posed = CanopySurfaces.visibleRigidParts(posed, movingPlanes);
			lastProgress = progress;
			lastBackAnchored = backAnchored;
		}
		return posed;
	}

	static List<CanopyMesh.Face> insetFixedSides(List<CanopyMesh.Face> drawing) {
		List<CanopyMesh.Face> result = new ArrayList<>(drawing.size());
		for (CanopyMesh.Face original : drawing) {
			CanopyMesh.Face copy = new CanopyMesh.Face();
			copy.vertices = new Vec3d[original.vertices.length];
			// The uv array and other fields are shared references with the original face, so only
			// vertices are new.
			copy.uv = original.uv;
			copy.material = original.material;
			copy.baseMaterial = original.baseMaterial;
			copy.group = original.group;
			copy.doubleSided = original.doubleSided;
			copy.glazing = original.glazing;
			copy.sideGlass = original.sideGlass;
			copy.display = original.display;
			copy.tiled = original.tiled;
			for (int i = 0; i < copy.vertices.length; i++) {
				Vec3d v = original.vertices[i];
				// Maps x and z from 0..1 into SIDE_CLEARANCE..1−SIDE_CLEARANCE, e.g. x 0 becomes
				// 0.000244 and x 1 becomes 0.999756; y is unchanged.
				copy.vertices[i] = new Vec3d(
						SIDE_CLEARANCE + v.field_72450_a * (1.0 - 2.0 * SIDE_CLEARANCE), v.field_72448_b,
						SIDE_CLEARANCE + v.field_72449_c * (1.0 - 2.0 * SIDE_CLEARANCE));
			}
			result.add(copy);
		}
		return result;
	}

	private List<CanopyMesh.Face> rearClearance(List<CanopyMesh.Face> drawing, int depth, boolean backAnchored) {
		// A hit requires the same list object, which holds because drawing comes from the cached
		// lists in posed.
		if (frontFrame != null && frontSource == drawing && frontDepth == depth && frontBackAnchored == backAnchored) {
			return frontFrame;
		}
		frontSource = drawing;
		frontDepth = depth;
		frontBackAnchored = backAnchored;
		frontFrame = insetRear(drawing, depth, backAnchored);
		return frontFrame;
	}

	static List<CanopyMesh.Face> insetRear(List<CanopyMesh.Face> drawing, int depth, boolean backAnchored) {
		List<CanopyMesh.Face> result = new ArrayList<>(drawing.size());
		for (CanopyMesh.Face original : drawing) {
			CanopyMesh.Face copy = new CanopyMesh.Face();
			copy.vertices = new Vec3d[original.vertices.length];
			copy.uv = original.uv;
			copy.material = original.material;
			copy.baseMaterial = original.baseMaterial;
			copy.group = original.group;
			copy.doubleSided = original.doubleSided;
			copy.glazing = original.glazing;
			copy.sideGlass = original.sideGlass;
			copy.display = original.display;
			copy.tiled = original.tiled;
			for (int i = 0; i < copy.vertices.length; i++) {
				Vec3d vertex = original.vertices[i];
				// Only z is remapped; depth is given in sixteenths of a block, e.g. depth 8 is
				// passed as 0.5.
				copy.vertices[i] = new Vec3d(vertex.field_72450_a, vertex.field_72448_b,
						FrontCanopyRenderDepth.coordinate(vertex.field_72449_c, depth / 16.0, backAnchored));
			}
			result.add(copy);
		}
		return result;
	}
}
