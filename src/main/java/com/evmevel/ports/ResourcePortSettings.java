/*
 * Holds one port's configuration as an immutable value: a mode for each of six sides, a
 * throughput, a pull flag, a texture mode and a housing choice. Every constructor path validates
 * its inputs and copies the face array, and each with-method returns a new instance instead of
 * changing this one. parseThroughput and throughputText convert throughput to and from text, with
 * 0 written as an empty string.
 */
package com.evmevel.ports;

import java.util.Arrays;

/** Immutable resource-port face and transfer policy. */
public final class ResourcePortSettings {
	public enum Face { DISABLED, INPUT, OUTPUT }
	public enum OnTexture { REDSTONE, CONNECTED, TRANSFERRING }

	/**
	 * Private and copied both on the way in and on the way out, so no caller can change the modes
	 * after validation.
	 */
	private final Face[] faces;
	public final long throughput;
	public final boolean pullInputs;
	public final OnTexture onTexture;
	/**
	 * -1 when built by the four-argument constructor; any value of -1 or more is accepted.
	 */
	public final int housingChoice;

	public ResourcePortSettings(Face[] faces, long throughput,
			boolean pullInputs, OnTexture onTexture) {
		this(faces, throughput, pullInputs, onTexture, -1);
	}

	public ResourcePortSettings(Face[] faces, long throughput,
			boolean pullInputs, OnTexture onTexture, int housingChoice) {
		// Rejects a missing or wrong-length face array, negative throughput, a null texture or a
		// housing value below -1.
		if (faces == null || faces.length != 6 || throughput < 0L || onTexture == null ||
				housingChoice < -1) {
			throw new IllegalArgumentException("Invalid resource port settings");
		}
		// The null scan runs on the copy, so the array that was checked is the one kept.
		this.faces = faces.clone();
		for (Face face : this.faces) {
			if (face == null) throw new IllegalArgumentException("Missing resource port face");
		}
		this.throughput = throughput;
		this.pullInputs = pullInputs;
		this.onTexture = onTexture;
		this.housingChoice = housingChoice;
	}

	/** Default for a newly placed port: input on the player's facing side, output on the opposite side. */
	public static ResourcePortSettings placed(int playerFacing) {
		if (playerFacing < 0 || playerFacing >= 6) {
			throw new IllegalArgumentException("Invalid resource port placement face");
		}
		Face[] faces = new Face[6];
		Arrays.fill(faces, Face.DISABLED);
		faces[playerFacing] = Face.INPUT;
		// XOR with 1 pairs indices 0/1, 2/3 and 4/5; for example playerFacing 2 makes side 2 INPUT
		// and side 3 OUTPUT.
		faces[playerFacing ^ 1] = Face.OUTPUT;
		return new ResourcePortSettings(
				faces, 0L, false, OnTexture.TRANSFERRING);
	}

	/**
	 * side must be 0 to 5, otherwise the array access throws.
	 */
	public Face face(int side) { return faces[side]; }
	public Face[] faces() { return faces.clone(); }

	public ResourcePortSettings withFace(int side, Face face) {
		Face[] changed = faces();
		changed[side] = face;
		return new ResourcePortSettings(changed, throughput, pullInputs, onTexture, housingChoice);
	}

	public ResourcePortSettings withTransfer(long throughput, boolean pullInputs, OnTexture texture) {
		return new ResourcePortSettings(faces, throughput, pullInputs, texture, housingChoice);
	}

	public ResourcePortSettings withHousing(int choice) {
		return new ResourcePortSettings(faces, throughput, pullInputs, onTexture, choice);
	}

	/**
	 * Returns null for invalid text and 0 for blank text. The 19-character limit is tested before
	 * trimming, so padding counts toward it. A sign or any other non-digit gives null, as does
	 * "0", and a value above Long.MAX_VALUE fails parseLong and also gives null; "  42 " yields
	 * 42.
	 */
	public static Long parseThroughput(String value) {
		if (value == null || value.length() > 19) return null;
		String text = value.trim();
		if (text.isEmpty()) return 0L;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') return null;
		}
		try {
			long parsed = Long.parseLong(text);
			return parsed > 0L ? parsed : null;
		} catch (NumberFormatException invalid) {
			return null;
		}
	}

	/**
	 * The inverse of parseThroughput: 0 becomes "", which parses back to 0.
	 */
	public String throughputText() { return throughput == 0L ? "" : Long.toString(throughput); }

	/**
	 * Compares every field, with the face modes compared by content, so two separately built
	 * instances with the same values are equal.
	 */
	@Override public boolean equals(Object other) {
		if (!(other instanceof ResourcePortSettings)) return false;
		ResourcePortSettings that = (ResourcePortSettings) other;
		return housingChoice == that.housingChoice && throughput == that.throughput &&
				pullInputs == that.pullInputs && onTexture == that.onTexture &&
				Arrays.equals(faces, that.faces);
	}

	@Override public int hashCode() {
		int hash = Arrays.hashCode(faces);
		hash = 31 * hash + Long.hashCode(throughput);
		hash = 31 * hash + (pullInputs ? 1 : 0);
		hash = 31 * hash + onTexture.hashCode();
		return 31 * hash + housingChoice;
	}
}
