/*
 * Produces finished copies of CanopyMesh face lists for given glass settings and memoizes them.
 * The cache key is the identity of the source list plus a string of every setting that affects the
 * result. The cache is an access-ordered map capped at 128 entries, and every faces() overload is
 * static synchronized, so all cache access is serialized. finish() replaces texture, UVs, tiling
 * and glazing only on glass faces and returns other faces unchanged. When settings carry a side
 * finish or a display, side glass gets the side parameters, and display UVs come from a projection
 * built over all glass panes of the list.
 */
package com.evmevel.canopy;

import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

/** Caches finished glass variants of canopy meshes. */
public final class CanopyFinishes {
	/** Glazed panel faces take the material's opacity; all other faces are opaque. */
	public static float opacity(CanopyMesh.Face face, int material, int tint) {
		return face.glazing && face.baseMaterial.equals("panel") ? GlassMaterials.opacity(material, tint) : 1F;
	}

	/**
	 * A glass face counts as translucent when its material and tint are not opaque. A panel face
	 * counts as translucent when its computed opacity is below 1.
	 */
	public static boolean translucent(CanopyMesh.Face face, int material, int tint) {
		return (face.baseMaterial.equals("glass") && !GlassMaterials.opaque(material, tint)) || opacity(face, material, tint) < 1F;
	}

	public static float opacity(CanopyMesh.Face face, LargeCanopySettings settings) {
		// The face's sideGlass flag chooses between the side and main settings.
		return opacity(face, settings.material(face.sideGlass), settings.tint(face.sideGlass));
	}

	public static boolean translucent(CanopyMesh.Face face, LargeCanopySettings settings) {
		return translucent(face, settings.material(face.sideGlass), settings.tint(face.sideGlass));
	}

	/**
	 * Matches on list identity, so an equal but distinct list misses the cache. Each entry holds
	 * its source list strongly until it is evicted.
	 */
	private static final class Key {
		final List<CanopyMesh.Face> source;
		final String finish;

		Key(List<CanopyMesh.Face> source, String finish) {
			this.source = source;
			this.finish = finish;
		}

		@Override
		public int hashCode() { return System.identityHashCode(source) * 31 + finish.hashCode(); }

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Key)) return false;
			Key key = (Key) other;
			return source == key.source && finish.equals(key.finish);
		}
	}

	/**
	 * With access order on, get() refreshes an entry. Inserting the 129th entry evicts the least
	 * recently used one.
	 */
	private static final Map<Key, List<CanopyMesh.Face>> CACHE = new LinkedHashMap<Key, List<CanopyMesh.Face>>(64, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, List<CanopyMesh.Face>> eldest) { return size() > 128; }
	};

	public static synchronized List<CanopyMesh.Face> faces(List<CanopyMesh.Face> source, int shade, int tint) {
		// Material -1 selects the plain glass texture path in finish().
		return faces(source, shade, tint, -1);
	}

	public static synchronized List<CanopyMesh.Face> faces(List<CanopyMesh.Face> source, int shade, int tint, int material) {
		return faces(source, shade, tint, material, false);
	}

	public static synchronized List<CanopyMesh.Face> faces(List<CanopyMesh.Face> source, int shade, int tint, int material, boolean tiled) {
		// tiled maps to layout 1 and false to layout 0, with aspect fixed at 1.
		return faces(source, shade, tint, material, tiled ? 1 : 0, 1D);
	}

	public static synchronized List<CanopyMesh.Face> faces(List<CanopyMesh.Face> source, int shade, int tint, int material, int layout, double aspect) {
		Key key = new Key(source, shade + ":" + tint + ":" + material + ":" + layout + ":" + aspect);
		List<CanopyMesh.Face> cached = CACHE.get(key);
		if (cached != null) return cached;
		List<CanopyMesh.Face> result = new ArrayList<>(source.size());
		for (CanopyMesh.Face face : source) result.add(finish(face, shade, tint, material, layout, aspect, false, null));
		cached = Collections.unmodifiableList(result);
		CACHE.put(key, cached);
		return cached;
	}

	public static synchronized List<CanopyMesh.Face> faces(List<CanopyMesh.Face> source, LargeCanopySettings settings, double mainAspect, double sideAspect, boolean front) {
		// Delegating here makes plain settings share cache entries with the simpler overloads.
		if (!settings.hasSideFinish() && !settings.hasDisplay())
			return faces(source, settings.shade, settings.tint, settings.material, settings.textureLayout(), mainAspect);
		// The front flag and side values are part of this key only, because they affect only side
		// glass and display projection.
		Key key = new Key(source, settings.shade + ":" + settings.tint + ":" + settings.material + ":" + settings.textureLayout() + ":" + mainAspect + ":side:" + settings.shade(true) + ":" + settings.tint(true) + ":" + settings.material(true) + ":" + settings.textureLayout(true) + ":" + sideAspect + ":" + front);
		List<CanopyMesh.Face> cached = CACHE.get(key);
		if (cached != null) return cached;
		List<CanopyMesh.Face> result = new ArrayList<>(source.size());
		DisplayProjection projection = settings.hasDisplay() ? new DisplayProjection(source, front) : null;
		for (CanopyMesh.Face face : source) {
			// Only glass faces can take side settings.
			boolean side = face.baseMaterial.equals("glass") && isSideGlass(face);
			result.add(finish(face, settings.shade(side), settings.tint(side), settings.material(side), settings.textureLayout(side), side ? sideAspect : mainAspect, side, projection));
		}
		cached = Collections.unmodifiableList(result);
		CACHE.put(key, cached);
		return cached;
	}

	public static boolean isSideGlass(CanopyMesh.Face face) {
		if (face.sideGlass) return true;
		// Uses the first fan triangle with non-negligible area. A face whose triangles are all
		// degenerate is not side glass.
		for (int i = 1; i < face.vertices.length - 1; i++) {
			Vec3d normal = face.vertices[i].func_178788_d(face.vertices[0]).func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0]));
			if (normal.func_189985_c() > 1.0E-16D)
				return CanopyGlazing.sideNormal(normal.field_72450_a, normal.field_72448_b, normal.field_72449_c);
		}
		return false;
	}

	private static CanopyMesh.Face finish(CanopyMesh.Face face, int shade, int tint, int material, int layout, double aspect, boolean side, DisplayProjection projection) {
		// Non-glass faces are returned as the same instance, shared with the source list.
		if (!face.baseMaterial.equals("glass")) return face;
		CanopyMesh.Face copy = new CanopyMesh.Face();
		// The vertex array is shared with the source face, not copied.
		copy.vertices = face.vertices;
		copy.joinedStretchUv = face.joinedStretchUv;
		copy.display = VehicleInstrument.forChoice(material);
		copy.sideGlass = side;
		// Projected coordinates are used only when the material maps to an instrument and the
		// settings asked for a display.
		copy.uv = copy.display != null && projection != null
				? projection.coordinates(face, side)
				: surfaceUv(face, layout, material, aspect);
		// Tiling applies only to a chosen material whose coordinates do not fit the layout and
		// aspect.
		copy.tiled = material >= 0 && !CanopyMaterialUv.fits(face, layout, aspect);
		copy.glazing = true;
		// A chosen material turns the face into a panel. Together with glazing=true, that makes
		// opacity() use the material's opacity.
		copy.baseMaterial = material < 0 ? face.baseMaterial : "panel";
		copy.group = face.group;
		copy.doubleSided = face.doubleSided;
		copy.material = material < 0 ? GlassTextures.texture(shade, 1, tint) : ScreenHousingTextures.texture(material);
		return copy;
	}

	private static final class DisplayProjection {
		/**
		 * Keyed by identity, so each mesh face maps to its own authored copy even when faces
		 * compare equal.
		 */
		private final Map<CanopyMesh.Face, CanopyFace> authored = new IdentityHashMap<>();
		private final CanopyHudSurface.Projection projection;

		DisplayProjection(List<CanopyMesh.Face> source, boolean front) {
			boolean separateRoof = false;
			for (CanopyMesh.Face face : source) {
				if (!face.baseMaterial.equals("glass")) continue;
				CanopyPoint[] points = new CanopyPoint[face.vertices.length];
				for (int i = 0; i < points.length; i++) {
					Vec3d vertex = face.vertices[i];
					points[i] = new CanopyPoint(vertex.field_72450_a, vertex.field_72448_b, vertex.field_72449_c);
				}
				authored.put(face, new CanopyFace(points, face.uv, face.material, face.baseMaterial, face.group, face.doubleSided, false, false));
				// Set when any glass face in the list is marked side glass.
				separateRoof |= face.sideGlass;
			}
			List<CanopyFace> panes = new ArrayList<>(authored.size());
			// A second pass so that panes follow source order.
			for (CanopyMesh.Face face : source) if (authored.containsKey(face)) panes.add(authored.get(face));
			projection = new CanopyHudSurface.Projection(panes, separateRoof, front);
		}

		double[][] coordinates(CanopyMesh.Face face, boolean side) {
			// Main faces with joined stretch UVs use them directly with v flipped, so 0.25 becomes
			// 0.75.
			if (!side && face.joinedStretchUv != null) {
				double[][] uv = new double[face.vertices.length][2];
				for (int i = 0; i < uv.length; i++) {
					uv[i][0] = face.joinedStretchUv[i][0];
					uv[i][1] = 1D - face.joinedStretchUv[i][1];
				}
				return uv;
			}
			// finish() calls this only for glass faces, and every glass face was added to
			// authored.
			return projection.coordinates(authored.get(face), side);
		}
	}

	public static double[][] surfaceUv(CanopyMesh.Face face, int layout, int material, double aspect) {
		// Joined stretch UVs apply only to layout 0. Otherwise the authored UVs are used when no
		// material is chosen.
		if (face.joinedStretchUv != null && layout == 0) return face.joinedStretchUv;
		return material < 0 ? face.uv : CanopyMaterialUv.coordinates(face, layout, aspect);
	}

	private CanopyFinishes() { }
}
