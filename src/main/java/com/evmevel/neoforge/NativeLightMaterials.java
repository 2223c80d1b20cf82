/*
 * Maps a material choice to a renderer Surface. The Surface holds a texture that maps 0 to 16
 * pixel coordinates onto the used part of a sprite, plus the width-to-height aspect. Results sit
 * in an access-ordered map that drops the least recently used entry once it grows past 4096.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class NativeLightMaterials implements NativeLightRenderer.Materials {
	private final NativeFlatWallModel.Bake source;
	private final Map<Integer, NativeLightRenderer.Surface> cache =
			new LinkedHashMap<>(32, 0.75F, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<Integer, NativeLightRenderer.Surface> entry) {
					return size() > 4096;
				}
			};

	NativeLightMaterials(NativeFlatWallModel.Bake source) {
		this.source = Objects.requireNonNull(source);
	}

	@Override
	public NativeLightRenderer.Surface surface(int choice) {
		NativeLightRenderer.Surface found = cache.get(choice);
		if (found != null) {
			return found;
		}

		// Lookup order: the bake's own surfaces, then a custom material at full sprite extent,
		// then the catalog's stored choice, then surface 0.
		ProgrammableModel.MaterialSnapshot value = source.surfaces.get(choice);
		double aspect;
		if (value == null) {
			NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
			if (custom != null) {
				value = new ProgrammableModel.MaterialSnapshot(custom.lower(), 1, 1);
				// A custom material's aspect comes from its sprite's pixel size; the other paths
				// use the ratio of the used extents.
				aspect = (float) custom.lower().contents().width() / custom.lower().contents().height();
			} else {
				value = source.surfaces.get(ModernFinishCatalog.storedChoice(choice));
				if (value == null) {
					value = source.surfaces.get(0);
				}
				aspect = value.usedU() / value.usedV();
			}
		} else {
			aspect = value.usedU() / value.usedV();
		}
		TextureAtlasSprite sprite = value.sprite();
		float u0 = sprite.getU0();
		// Example: with u0 = 0.1, u1 = 0.3 and usedU = 0.5, the end becomes 0.2, and pixel 8 then
		// maps to 0.15.
		float u1 = u0 + (sprite.getU1() - u0) * value.usedU();
		float v0 = sprite.getV0();
		float v1 = v0 + (sprite.getV1() - v0) * value.usedV();
		found = new NativeLightRenderer.Surface(new SegmentedPanelMesh.Texture() {
			@Override
			public float u(double pixel) {
				return u0 + (u1 - u0) * (float) pixel / 16;
			}

			@Override
			public float v(double pixel) {
				return v0 + (v1 - v0) * (float) pixel / 16;
			}
		}, aspect);
		cache.put(choice, found);
		return found;
	}
}
