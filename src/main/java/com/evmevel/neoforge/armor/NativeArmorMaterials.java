/*
 * Builds client-side armor layer textures by baking a material's block sprite through an armor
 * layer mask and registering the 256 by 128 result as a dynamic texture. Two caches hold the
 * generated textures: one keyed by numeric choice plus inner or outer layer, the other by sprite
 * name plus layer. Both keep access order, so trimming evicts the least recently used entries
 * first. A lookup returns the fallback when the material cannot be resolved, baking fails, or its
 * cache already holds twice its limit. After each rendered frame the caches are cut back to their
 * limits, and logging out releases every generated texture.
 */
package com.evmevel.neoforge.armor;

import com.mojang.blaze3d.platform.NativeImage;
import com.evmevel.armor.ArmorMaterialSkin;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.storage.NativeStorageAssets;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Bakes material textures into the inner and outer armor layer textures. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeArmorMaterials {
	/**
	 * This is a soft limit. worn stops baking once the cache holds twice this many entries, and
	 * trim cuts it back to this size.
	 */
	private static final int LIMIT = 64;
	private static final int SAMPLE_LIMIT = 32;
	private static final Int2ObjectLinkedOpenHashMap<ResourceLocation> CACHE =
			new Int2ObjectLinkedOpenHashMap<>();
	private record SampleTexture(String sprite, boolean inner) {
	}

	private static final Map<SampleTexture, ResourceLocation> SAMPLES =
			new LinkedHashMap<>(16, 0.75F, true);
	/**
	 * Built once, when the class loads, from catalog textures and storage face textures.
	 */
	private static final Map<String, ModernFinishCatalog.Entry> BY_SPRITE = bySprite();

	static ResourceLocation worn(int choice, ResourceLocation maskLocation, ResourceLocation fallback) {
		// Choices at or above 2^30 are refused, so shifting left by one still gives a non-negative
		// int.
		if (choice < 0 || choice >= 1 << 30) return fallback;
		boolean inner = maskLocation.getPath().endsWith("_layer_2.png");
		// The key packs choice and layer: choice 5 on the inner layer gives 5<<1|1 = 11, and on
		// the outer layer gives 10. The key also names the path armor_material/11.
		int key = choice << 1 | (inner ? 1 : 0);
		ResourceLocation previous = CACHE.getAndMoveToLast(key);
		if (previous != null) return previous;
		// Above the hard cap, no new textures are baked until the next frame's trim makes room.
		if (CACHE.size() >= LIMIT * 2) return fallback;

		ModernFinishCatalog.Entry material = material(choice);
		ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
				"evmevel", "armor_material/" + key);
		if (material == null || !bake(material, maskLocation, path)) return fallback;

		CACHE.put(key, path);
		return path;
	}

	static ResourceLocation wornSample(String sprite, ResourceLocation maskLocation,
			ResourceLocation fallback) {
		boolean inner = maskLocation.getPath().endsWith("_layer_2.png");
		SampleTexture key = new SampleTexture(sprite, inner);
		ResourceLocation previous = SAMPLES.get(key);
		if (previous != null) return previous;
		if (SAMPLES.size() >= SAMPLE_LIMIT * 2) return fallback;
		ModernFinishCatalog.Entry material = sampleMaterial(sprite);
		if (material == null) return fallback;

		ResourceLocation id = ResourceLocation.parse(sprite);
		// The path keeps the sprite's namespace and path; for example, minecraft:block/stone on
		// the outer layer becomes evmevel:armor_sample/outer/minecraft/block/stone.
		ResourceLocation path = ResourceLocation.fromNamespaceAndPath("evmevel",
				"armor_sample/" + (inner ? "inner/" : "outer/")
						+ id.getNamespace() + "/" + id.getPath());
		if (!bake(material, maskLocation, path)) return fallback;

		SAMPLES.put(key, path);
		return path;
	}

	private static boolean bake(ModernFinishCatalog.Entry material, ResourceLocation maskLocation,
			ResourceLocation path) {
		Minecraft game = Minecraft.getInstance();
		TextureAtlasSprite sprite = game.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
				.apply(ResourceLocation.parse(material.texture()));
		// Atlas lookups for unknown names return the missing sprite, so that name means there is
		// no usable texture.
		if (sprite.contents().name().getPath().equals("missingno")) return false;

		try (InputStream input = game.getResourceManager().open(maskLocation);
			 NativeImage mask = NativeImage.read(input)) {
			int width = width(material, sprite);
			int height = height(material, sprite);
			// Takes the first unique animation frame, or frame 0 when none is listed.
			int frame = sprite.contents().getUniqueFrames().findFirst().orElse(0);
			int[] baked = ArmorMaterialSkin.bake((column, row) ->
					sprite.getPixelRGBA(frame, column, row), width, height,
					mask::getPixelRGBA, mask.getWidth(), mask.getHeight());

			// The baked array is read as 256 columns by 128 rows in row-major order.
			NativeImage image = new NativeImage(256, 128, false);
			for (int y = 0; y < 128; y++) {
				for (int x = 0; x < 256; x++) {
					image.setPixelRGBA(x, y, baked[y * 256 + x]);
				}
			}
			game.getTextureManager().register(path, new DynamicTexture(image));
			return true;
		} catch (IOException missingMask) {
			return false;
		}
	}

	static ModernFinishCatalog.Entry material(int choice) {
		if (choice >= 0 && choice < ModernFinishCatalog.ENTRIES.size()) {
			ModernFinishCatalog.Entry material = ModernFinishCatalog.option(choice);
			if (!material.visible()) return null;
			// Catalog entries with door artwork are replaced by the door preview entry for that
			// index.
			return material.door() == null ? material : NativeDoorAssets.preview(choice);
		}
		// Choices outside the catalog resolve through the sampled block materials.
		NativeBlockMaterials.Material sampled = NativeBlockMaterials.material(choice);
		return sampled == null ? null : sampled.entry();
	}

	/** Arbitrary sprites are used at their natural source size. */
	static ModernFinishCatalog.Entry sampleMaterial(String sprite) {
		// Catalog and storage sprites reuse their existing entries, which keeps their u and v
		// scale.
		ModernFinishCatalog.Entry catalog = BY_SPRITE.get(sprite);
		if (catalog != null) return catalog;
		ResourceLocation id = NativeArmorWorldSampling.sprite(sprite);
		if (id == null) return null;
		TextureAtlasSprite texture = Minecraft.getInstance()
				.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(id);
		// The atlas must really contain the sprite, so an unknown name is not baked with the
		// missing texture.
		if (!texture.contents().name().equals(id)) return null;
		// Synthetic entry for a raw sprite, using a scale of 1 in both directions.
		return new ModernFinishCatalog.Entry(sprite, sprite, "Sampled", true, false,
				-1, sprite, 1, 1);
	}

	private static Map<String, ModernFinishCatalog.Entry> bySprite() {
		HashMap<String, ModernFinishCatalog.Entry> result = new HashMap<>();
		for (ModernFinishCatalog.Entry entry : ModernFinishCatalog.ENTRIES) {
			// putIfAbsent gives catalog entries priority over storage faces that share the same
			// texture.
			result.putIfAbsent(entry.texture(), entry);
		}
		for (NativeStorageAssets.Texture face : NativeStorageAssets.textures()) {
			result.putIfAbsent(face.id(), new ModernFinishCatalog.Entry(face.id(), face.id(),
					"Sampled", true, false, -1, face.id(), face.u(), face.v()));
		}
		return Map.copyOf(result);
	}

	private static int width(ModernFinishCatalog.Entry entry, TextureAtlasSprite sprite) {
		// The scaled size is rounded and kept at least 1; for example, a 16-pixel sprite with u
		// 0.25 gives 4, and with u 0.01 it still gives 1.
		return Math.max(1, Math.round(sprite.contents().width() * entry.u()));
	}

	private static int height(ModernFinishCatalog.Entry entry, TextureAtlasSprite sprite) {
		return Math.max(1, Math.round(sprite.contents().height() * entry.v()));
	}

	/** Keep the number of generated armor textures bounded while otherwise reusing them. */
	@SubscribeEvent
	public static void trim(RenderFrameEvent.Post event) {
		// Trimming runs only when a cache is above its soft limit, and then cuts both caches back
		// together.
		if (CACHE.size() > LIMIT || SAMPLES.size() > SAMPLE_LIMIT) {
			releaseUntil(LIMIT, SAMPLE_LIMIT);
		}
	}

	@SubscribeEvent
	public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	static void clear() {
		// Limits of zero release every generated texture.
		releaseUntil(0, 0);
	}

	private static void releaseUntil(int limit, int sampleLimit) {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		while (CACHE.size() > limit) {
			// removeFirst drops the least recently used choice texture.
			textures.release(CACHE.removeFirst());
		}
		Iterator<ResourceLocation> samples = SAMPLES.values().iterator();
		// Iterating from the start of the access-ordered map releases the least recently used
		// samples first, releasing each texture before its entry is removed.
		while (SAMPLES.size() > sampleLimit) {
			textures.release(samples.next());
			samples.remove();
		}
	}

	private NativeArmorMaterials() {
	}
}
