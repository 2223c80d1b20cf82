/*
 * Resolves turntable texture ids to indices, labels and texture paths. Plain ids come from IDS;
 * "material:<name>" names an entry of ScreenHousingTextures.IDS and "choice:<n>" carries a raw
 * choice number. material returns the index for the first form and the number itself for the
 * second, so callers treat values at or above ScreenHousingTextures.IDS.length as raw choices and
 * smaller ones as indices for choiceAt.
 */
package com.evmevel.turntable;

import com.evmevel.surface.core.SurfaceArtwork;
import com.evmevel.tiles.ScreenHousingTextures;

public final class TurntableTextures {

	public static final String[] IDS = SurfaceArtwork.IDS;

	public static final String[] LABELS = SurfaceArtwork.LABELS;

	private static final String[] FILES = SurfaceArtwork.FILES;

	private TurntableTextures() {
	}

	/**
	 * Gives -1 for null, unparsable or unknown ids; a choice number must be at least 536870912 and
	 * pass validChoice.
	 */
	public static int material(String id) {
		if (id != null && id.startsWith("choice:")) {
			try {
				int parsed = Integer.parseInt(id.substring(7));
				return parsed >= 536870912 && ScreenHousingTextures.validChoice(parsed) ? parsed : -1;
			} catch (NumberFormatException ignored) {
				return -1;
			}
		}
		if (id != null && id.startsWith("material:")) {
			String name = id.substring(9);
			String[] materials = ScreenHousingTextures.IDS;
			for (int i = 0; i < materials.length; i++) {
				if (materials[i].equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Surface ids keep their index and materials follow after IDS.length: with ten surface ids,
	 * the third material gives 10 + 2 = 12.
	 */
	public static int choice(String id) {
		int surface = index(id);
		return surface >= 0 ? surface : IDS.length + material(id);
	}

	/**
	 * Inverts choice: 12 with ten surface ids gives material 2; values past the material list
	 * become "choice:" ids.
	 */
	public static String fromChoice(int index) {
		int material = index - IDS.length;
		return index < IDS.length ? IDS[index] : material >= ScreenHousingTextures.IDS.length ? "choice:" + material : "material:" + ScreenHousingTextures.IDS[material];
	}

	public static int index(String id) {
		for (int i = 0; i < IDS.length; i++) {
			if (IDS[i].equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public static String fromMaterialChoice(int choice) {
		if (!ScreenHousingTextures.validChoice(choice)) {
			throw new IllegalArgumentException("Unknown surface texture");
		}
		for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
			if (ScreenHousingTextures.choiceAt(i) == choice) {
				return "material:" + ScreenHousingTextures.IDS[i];
			}
		}
		return "choice:" + choice;
	}

	public static int materialChoice(String id) {
		int stored = material(id);
		if (stored >= 0) {
			return stored >= ScreenHousingTextures.IDS.length ? stored : ScreenHousingTextures.choiceAt(stored);
		}
		int surface = index(id);
		if (surface < 0) {
			return 0;
		}
		// The first six surface ids map to "turntable_" materials, later ones to "surface_" with
		// hyphens as underscores; no match gives 0.
		String materialId = surface < 6 ? "turntable_" + IDS[surface] : "surface_" + IDS[surface].replace('-', '_');
		for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
			if (materialId.equals(ScreenHousingTextures.IDS[i])) {
				return ScreenHousingTextures.choiceAt(i);
			}
		}
		return 0;
	}

	public static boolean valid(String id) {
		return index(id) >= 0 || material(id) >= 0;
	}

	public static String normalize(String id, boolean glass) {
		if (index(id) >= 0 || material(id) >= 0) {
			return id;
		}
		return IDS[glass ? 1 : 0];
	}

	public static String texture(String id, boolean high) {
		int material = material(id);
		if (material >= 0) {
			int choice = material >= ScreenHousingTextures.IDS.length ? material : ScreenHousingTextures.choiceAt(material);
			String dynamic = ScreenHousingTextures.fullTexture(choice);
			// Only the "Surface" category gets a "_low" variant here, while plain ids always get
			// one when high is false.
			return !high && "Surface".equals(ScreenHousingTextures.category(choice)) ? dynamic + "_low" : dynamic;
		}
		int surface = index(id);
		return "evmevel:blocks/" + FILES[surface < 0 ? 0 : surface] + (high ? "" : "_low");
	}

	public static String label(String id) {
		int material = material(id);
		if (material >= 0) {
			int choice = material >= ScreenHousingTextures.IDS.length ? material : ScreenHousingTextures.choiceAt(material);
			String declared = ScreenHousingTextures.label(choice);
			// Undeclared labels read "Custom" for raw choices and the material id with spaces
			// otherwise.
			return declared == null ? material >= ScreenHousingTextures.IDS.length ? "Custom" : ScreenHousingTextures.IDS[material].replace('_', ' ') : declared;
		}
		int surface = index(id);
		return LABELS[surface < 0 ? 0 : surface];
	}

}
