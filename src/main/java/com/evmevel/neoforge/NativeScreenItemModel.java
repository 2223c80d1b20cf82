/*
 * Wraps an item's baked model so a screen item renders with remapped textures, and for the
 * diagonal family replaces its geometry with a mesh built in code. A mapping loaded once from a
 * bundled JSON resource gives, per source texture, which atlas texture to use and what fraction
 * (u, v) of it to sample. The override selector picks a Selected wrapper per stack. Diagonal items
 * choose between two prebuilt meshes by a redstone setting read from the stack. Other items
 * resolve the wrapped model's own overrides and wrap the result through a size-bounded cache.
 * Selected keeps the rewritten quads per side, or rewrites them on every call when they are not
 * prebuilt.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.screen.NativeScreenItemSettings;
import com.evmevel.render.ScreenDiagonalItemMesh;
import com.evmevel.screen.ScreenFamily;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeScreenItemModel extends BakedModelWrapper<BakedModel> {
	/**
	 * Loaded during class initialisation; a missing resource or read failure makes the class fail
	 * to initialise, so no instance exists without the mapping.
	 */
	private static final Map<String, Material> MATERIALS = materials();
	/**
	 * Index 0 is the unculled (null) side and index i + 1 is Direction ordinal i, matching the
	 * lookup in Selected.getQuads.
	 */
	private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
			Direction.SOUTH, Direction.WEST, Direction.EAST};

	private final boolean diagonal;
	private final Function<String, TextureAtlasSprite> atlas;
	/**
	 * Keyed by sprite identity and built once in the constructor from every mapped material;
	 * retarget looks quads up here by their sprite.
	 */
	private final Map<TextureAtlasSprite, Region> regions;
	/**
	 * Remembers the controls decision per data component; weak keys compare by identity, so only
	 * the same component instance hits, and at most 256 are kept.
	 */
	private final Cache<CustomData, Boolean> choices = CacheBuilder.newBuilder().weakKeys().maximumSize(256).build();
	private final Selected plain;
	private final Selected controls;
	/**
	 * Selected wrappers for models returned by the wrapped overrides, weighed by their estimated
	 * bytes up to 4 MiB in total.
	 */
	private final Cache<BakedModel, Selected> overrides = CacheBuilder.newBuilder().weakKeys()
			.maximumWeight(4L * 1024L * 1024L)
			.<BakedModel, Selected>weigher((model, selected) -> selected.bytes).build();
	private final ItemOverrides selector = new ItemOverrides() {
		@Override
		public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level, LivingEntity entity,
				int seed) {
			if (diagonal) {
				return controls(stack) ? controls : plain;
			}
			// A null or unchanged result means no override applied, so the prebuilt plain wrapper
			// is reused without touching the cache.
			BakedModel resolved = originalModel.getOverrides().resolve(originalModel, stack, level, entity, seed);
			return resolved == null || resolved == originalModel ? plain : selected(resolved);
		}
	};

	private static Map<String, Material> materials() {
		try (InputStream stream = NativeScreenItemModel.class
				.getResourceAsStream("/assets/evmevel/data/screen_item_sprites.json")) {
			if (stream == null) {
				throw new IllegalStateException("Missing Screen item sprite mapping");
			}
			try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				Type type = new TypeToken<Map<String, Material>>() {
				}.getType();
				return Map.copyOf(new Gson().fromJson(reader, type));
			}
		} catch (IOException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	/**
	 * Lists every atlas texture the model can ask for: each mapped material texture, plus concrete
	 * textures from both mesh variants renamed the way region does, so
	 * minecraft:blocks/concrete_red becomes minecraft:block/red_concrete.
	 */
	static Set<String> textures() {
		HashSet<String> names = new HashSet<>();
		for (Material material : MATERIALS.values()) {
			names.add(material.texture);
		}
		for (boolean controls : new boolean[] {false, true}) {
			for (ScreenDiagonalItemMesh.Quad quad : ScreenDiagonalItemMesh.quads(controls)) {
				if (quad.texture.startsWith("minecraft:blocks/concrete_")) {
					names.add("minecraft:block/"
							+ quad.texture.substring("minecraft:blocks/concrete_".length()) + "_concrete");
				}
			}
		}
		return Set.copyOf(names);
	}

	/**
	 * Every material texture is resolved through atlas here, so atlas must already return final
	 * sprites. For non-diagonal families controls aliases plain, because the selector only hands
	 * it out for diagonal items.
	 */
	public NativeScreenItemModel(BakedModel source, ScreenFamily family, Function<String, TextureAtlasSprite> atlas) {
		super(source);
		this.atlas = atlas;
		this.diagonal = family == ScreenFamily.DIAGONAL;
		IdentityHashMap<TextureAtlasSprite, Region> mapped = new IdentityHashMap<>();
		for (Material value : MATERIALS.values()) {
			TextureAtlasSprite sprite = atlas.apply(value.texture);
			mapped.put(sprite, new Region(sprite, value.u, value.v));
		}
		regions = Collections.unmodifiableMap(mapped);
		plain = new Selected(source, false);
		controls = diagonal ? new Selected(source, true) : plain;
	}

	/**
	 * Reads block-entity data first and falls back to custom data; with neither, the stack counts
	 * as without controls. A configuration that throws IllegalArgumentException also counts as
	 * false, and that false is cached like any other result.
	 */
	private boolean controls(ItemStack stack) {
		CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (component == null) {
			component = stack.get(DataComponents.CUSTOM_DATA);
		}
		if (component == null) {
			return false;
		}
		Boolean present = choices.getIfPresent(component);
		if (present != null) {
			return present.booleanValue();
		}
		boolean value = false;
		try {
			CompoundTag raw = NativeScreenItemSettings.configuration(stack);
			value = raw != null && raw.getCompound("RedstonePrimary").getBoolean("Enabled");
		} catch (IllegalArgumentException ignored) {
		}
		choices.put(component, value);
		return value;
	}

	@Override
	public ItemOverrides getOverrides() {
		return selector;
	}

	/**
	 * Calls on this model outside an item override answer with the plain variant.
	 */
	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
		return plain.getQuads(state, side, random);
	}

	/**
	 * A Selected of 4 MiB or more is returned but not cached, so it is rebuilt on each resolve.
	 */
	private Selected selected(BakedModel model) {
		Selected found = overrides.getIfPresent(model);
		if (found == null) {
			found = new Selected(model, false);
			if (found.bytes < 4L * 1024L * 1024L) {
				overrides.put(model, found);
			}
		}
		return found;
	}

	/**
	 * Mapped entries come first; unmapped concrete names fall back to the renamed block texture at
	 * full scale (1, 1); any other name throws, which aborts building the diagonal mesh.
	 */
	private Region region(String original) {
		Material mapped = MATERIALS.get(original);
		if (mapped != null) {
			return new Region(atlas.apply(mapped.texture), mapped.u, mapped.v);
		}
		if (original.startsWith("minecraft:blocks/concrete_")) {
			return new Region(atlas.apply("minecraft:block/"
					+ original.substring("minecraft:blocks/concrete_".length()) + "_concrete"), 1, 1);
		}
		throw new IllegalArgumentException("Unknown Source Screen item material " + original);
	}

	/**
	 * Quads whose sprite has no region, or whose region covers the whole sprite, are kept as they
	 * are; the rest are retextured into their region's sprite and scale.
	 */
	private List<BakedQuad> retarget(List<BakedQuad> source) {
		ArrayList<BakedQuad> result = new ArrayList<>(source.size());
		for (BakedQuad quad : source) {
			Region region = regions.get(quad.getSprite());
			result.add(region == null || region.u == 1 && region.v == 1 ? quad
					: NativeItemQuads.retexture(quad, region.sprite, region.u, region.v));
		}
		return List.copyOf(result);
	}

	/**
	 * Each vertex takes 8 ints: position, packed colour, then U and V, with the remaining ints
	 * left 0. Mesh values are in sixteenths, so a coordinate of 8 becomes 0.5 block, and a texture
	 * coordinate of 8 with a region u of 0.5 samples getU(0.25).
	 */
	private List<BakedQuad> diagonal(boolean controls) {
		ArrayList<BakedQuad> result = new ArrayList<>();
		for (ScreenDiagonalItemMesh.Quad source : ScreenDiagonalItemMesh.quads(controls)) {
			Region material = region(source.texture);
			int[] raw = new int[32];
			for (int vertex = 0; vertex < 4; vertex++) {
				int at = vertex * 8;
				for (int axis = 0; axis < 3; axis++) {
					raw[at + axis] = Float.floatToRawIntBits((float) (source.value(vertex, axis) / 16.0));
				}
				// -1 packs to opaque white, so texture colours show unchanged.
				raw[at + 3] = -1;
				raw[at + 4] = Float.floatToRawIntBits(material.sprite.getU(
						(float) source.value(vertex, 3) / 16.0F * material.u));
				raw[at + 5] = Float.floatToRawIntBits(material.sprite.getV(
						(float) source.value(vertex, 4) / 16.0F * material.v));
			}
			// Tint index -1 means no tint; the face comes from the mesh's 3D data value.
			result.add(new BakedQuad(raw, -1, Direction.from3DDataValue(source.face()), material.sprite,
					true, false));
		}
		return List.copyOf(result);
	}

	private record Material(String texture, float u, float v) {
	}

	private record Region(TextureAtlasSprite sprite, float u, float v) {
	}

	/**
	 * One rendered variant: diagonal meshes or a static model's retargeted quads stored per side,
	 * with an estimated byte size that feeds the overrides cache weigher.
	 */
	private final class Selected extends BakedModelWrapper<BakedModel> {
		private final List<BakedQuad>[] faces;
		private final ItemTransforms transforms;
		private final List<BakedModel> passes = List.of(this);
		private final int bytes;

		@SuppressWarnings("unchecked")
		Selected(BakedModel source, boolean controls) {
			super(source);
			// Only diagonal and static models are prebuilt; otherwise faces stays null and
			// getQuads retargets on each call.
			List<BakedQuad>[] built = diagonal || NativeDoorArtwork.isStatic(source) ? new List[7] : null;
			// Estimate: 512 bytes plus 96 per quad plus 4 per vertex int; six quads of 32 ints
			// give 512 + 6 × (96 + 128) = 1856.
			long size = 512L;
			if (built != null) {
				for (int side = 0; side < 7; side++) {
					// Diagonal meshes sit entirely on the unculled side; static sources are
					// sampled once with a fixed seed of 42 so the stored quads are repeatable.
					built[side] = diagonal
							? side == 0 ? diagonal(controls) : List.of()
							: retarget(source.getQuads(null, SIDES[side], RandomSource.create(42L),
									ModelData.EMPTY, null));
					for (BakedQuad quad : built[side]) {
						size += 96L + quad.getVertices().length * 4L;
					}
				}
			}
			// A non-diagonal build over 4 MiB is dropped and falls back to per-call retargeting;
			// diagonal builds are always kept.
			faces = !diagonal && size > 4L * 1024L * 1024L ? null : built;
			bytes = (int) Math.min(Integer.MAX_VALUE, size);
			// Runs last because it receives this, so faces is already assigned when it runs.
			transforms = NativeItemPadding.fit(this, source.getTransforms());
		}

		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
			return getQuads(state, side, random, ModelData.EMPTY, null);
		}

		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
				ModelData data, RenderType layer) {
			return faces != null ? faces[side == null ? 0 : side.ordinal() + 1]
					: retarget(originalModel.getQuads(state, side, random, data, layer));
		}

		@Override
		public boolean useAmbientOcclusion() {
			return diagonal ? false : originalModel.useAmbientOcclusion();
		}

		@Override
		public ItemTransforms getTransforms() {
			return transforms;
		}

		@Override
		public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
			// Applies the padded transforms itself and returns this, rather than letting the
			// wrapped model apply its own.
			transforms.getTransform(context).apply(left, pose);
			return this;
		}

		@Override
		public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
			if (faces != null) {
				return passes;
			}
			List<BakedModel> source = originalModel.getRenderPasses(stack, fabulous);
			// A single pass that is the wrapped model itself adds nothing, so this wrapper stands
			// in alone.
			if (source.size() == 1 && source.get(0) == originalModel) {
				return passes;
			}
			ArrayList<BakedModel> result = new ArrayList<>(source.size());
			for (BakedModel model : source) {
				// The wrapped model maps to this wrapper; other passes get their own cached
				// Selected.
				result.add(model == originalModel ? this : selected(model));
			}
			return List.copyOf(result);
		}

		@Override
		public ItemOverrides getOverrides() {
			// This model is already the resolved result, so no further overrides apply.
			return ItemOverrides.EMPTY;
		}
	}
}
