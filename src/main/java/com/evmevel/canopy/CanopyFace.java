/*
 * A planar polygon with one UV pair per vertex plus material and flag fields. The public
 * constructor copies the caller's vertex and UV arrays. The package constructor takes ownership of
 * them without copying. geometryOwned and posedOwned use that path to build derived faces that
 * carry over every material field and flag.
 */
package com.evmevel.canopy;

import java.util.Objects;

/** Planar canopy polygon with authored per-vertex surface coordinates. */
public final class CanopyFace {
	/**
	 * Package-visible so that geometry code can read them directly and pass them on to derived
	 * faces, which may share them.
	 */
	final CanopyPoint[] vertices;
	final double[][] uv;
	public final String material;
	public final String baseMaterial;
	public final String group;
	public final boolean doubleSided;
	public final boolean glazing;
	public final boolean tiled;
	public final boolean sideGlazing;

	public CanopyFace(CanopyPoint[] vertices, double[][] uv, String material, String baseMaterial, String group, boolean doubleSided, boolean glazing, boolean tiled) {
		// Faces built through the public constructor always have sideGlazing false.
		this(vertices.clone(), copyUv(uv), material, baseMaterial, group, doubleSided, glazing, tiled, false);
	}

	CanopyFace(CanopyPoint[] vertices, double[][] uv, String material, String baseMaterial, String group, boolean doubleSided, boolean glazing, boolean tiled, boolean sideGlazing) {
		// Needs at least three vertices and exactly one UV row per vertex. The check runs before
		// any field is set.
		if (vertices.length < 3 || vertices.length != uv.length) throw new IllegalArgumentException("Canopy polygon");
		this.vertices = vertices;
		this.uv = uv;
		this.material = Objects.requireNonNull(material);
		this.baseMaterial = Objects.requireNonNull(baseMaterial);
		this.group = Objects.requireNonNull(group);
		this.doubleSided = doubleSided;
		this.glazing = glazing;
		this.tiled = tiled;
		this.sideGlazing = sideGlazing;
		// Rejects a null vertex or any UV row that is not exactly two values long.
		for (int i = 0; i < vertices.length; i++) if (vertices[i] == null || uv[i].length != 2) throw new IllegalArgumentException("Canopy vertex/UV");
	}

	private static double[][] copyUv(double[][] uv) {
		double[][] copy = new double[uv.length][];
		for (int i = 0; i < uv.length; i++) copy[i] = uv[i].clone();
		return copy;
	}

	public int points() { return vertices.length; }
	public CanopyPoint vertex(int index) { return vertices[index]; }
	public double u(int index) { return uv[index][0]; }
	public double v(int index) { return uv[index][1]; }

	/**
	 * Keeps this face's tiled flag.
	 */
	CanopyFace geometryOwned(CanopyPoint[] vertices, double[][] uv) { return geometryOwned(vertices, uv, tiled); }

	CanopyFace geometryOwned(CanopyPoint[] vertices, double[][] uv, boolean tiled) {
		return new CanopyFace(vertices, uv, material, baseMaterial, group, doubleSided, glazing, tiled, sideGlazing);
	}

	/**
	 * Posed faces with a glass base material are always marked as glazing, whatever the source
	 * flag was.
	 */
	CanopyFace posedOwned(CanopyPoint[] vertices, double[][] uv) {
		return new CanopyFace(vertices, uv, material, baseMaterial, group, doubleSided,
				glazing || baseMaterial.equals("glass"), tiled, sideGlazing);
	}
}
