/*
 * Gives each light item stack its own retextured model, chosen from the configuration stored in
 * the stack. The constructor loads an off and an on model for each texture style and gathers the
 * sprites that mark lamp faces. The resolver returned by getOverrides reads the stack's data
 * component and parses a style from it. It then builds or reuses a Selected wrapper around the
 * matching source model. Parsed styles are cached per component instance and hold their wrapper
 * only weakly, so the byte-weighted mesh cache alone decides how long a wrapper lives.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.light.NativeLightItem;
import com.evmevel.neoforge.light.NativeLightItemStyle;
import com.evmevel.tiles.ProgrammableLightTextures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

// Picks the configured light model from the stack's data and retextures its lamp
// face; processed models are shared through a weight-bounded cache.
public final class NativeLightItemModel extends BakedModelWrapper<BakedModel> {
	/**
	 * Limit, in the bytes that Selected estimates, for the whole mesh cache; a single wrapper
	 * heavier than this is returned but never cached.
	 */
	private static final int BUDGET = 4 * 1024 * 1024;
	/**
	 * Slot 0 holds the quads with no cull side, and slots 1 to 6 follow Direction's ordinal order,
	 * so getQuads can index with side.ordinal() + 1.
	 */
	private static final Direction[] FACES =
			{ null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };

	/**
	 * Indexed by style * 2 + on, with on = 1 for the lit model; for example, style 2 lit goes to
	 * slot 5. A missing model is replaced by the fallback.
	 */
	private final BakedModel[] sources = new BakedModel[12];
	/**
	 * Only quads drawn with one of these sprites are retextured.
	 */
	private final Set<TextureAtlasSprite> lamps;
	private final Function<String, TextureAtlasSprite> atlas;
	/**
	 * Weak keys make Guava compare CustomData by identity, so each component instance gets its own
	 * entry, and that entry goes once the component is collected.
	 */
	private final Cache<CustomData, Selection> components = CacheBuilder.newBuilder()
			.weakKeys()
			.maximumSize(256)
			.build();
	private final Cache<Key, Selected> meshes = CacheBuilder.newBuilder()
			.maximumWeight(BUDGET)
			.weigher(NativeLightItemModel::weightOf)
			.build();
	/**
	 * Selection for stacks that carry neither component; it has no key to be stored under in the
	 * cache.
	 */
	private Selection empty;

	public NativeLightItemModel(BakedModel fallback, NativeLightBlock.Kind kind, Function<String, BakedModel> models,
			Function<String, TextureAtlasSprite> atlas) {
		super(Objects.requireNonNull(fallback));
		this.atlas = Objects.requireNonNull(atlas);

		String base = switch (kind) {
			case FULL -> "programmable_light";
			case FRAME -> "programmable_light_frame";
			case SLAB -> "programmable_light_slab";
		};
		HashSet<TextureAtlasSprite> sprites = new HashSet<>();

		for (int style = 0; style < ProgrammableLightTextures.IDS.length; style += 1) {
			for (int on = 0; on < 2; on += 1) {
				String suffix = ProgrammableLightTextures.IDS[style] + (on == 1 ? "_on" : "_off");
				BakedModel model = models.apply("evmevel:item/configured/" + base + "_" + suffix);
				sources[style * 2 + on] = model == null ? fallback : model;

				String faceId = "light_" + ProgrammableLightTextures.IDS[style] + (on == 1 ? "" : "_off");
				// A catalog entry missing for any style or state throws NoSuchElementException and
				// stops construction.
				ModernFinishCatalog.Entry entry = ModernFinishCatalog.ENTRIES.stream()
						.filter(value -> value.id().equals(faceId))
						.findFirst()
						.orElseThrow();
				sprites.add(atlas.apply(entry.texture()));
			}
		}

		lamps = Set.copyOf(sprites);
	}

	@Override
	public ItemOverrides getOverrides() {
		return selector;
	}

	/**
	 * A negative faceTexture leaves surface null, and no quads are changed. A custom material uses
	 * its lower sprite at full extent (u = v = 1); otherwise the catalog entry supplies both the
	 * sprite and its used extent.
	 */
	private Selected selected(NativeLightItemStyle style, BakedModel source) {
		Surface surface = null;
		if (style.faceTexture() >= 0) {
			NativeBlockMaterials.Material custom = NativeBlockMaterials.material(style.faceTexture());
			ModernFinishCatalog.Entry entry = ModernFinishCatalog.entry(style.faceTexture());
			surface = new Surface(custom == null ? atlas.apply(entry.texture()) : custom.lower(),
					custom == null ? entry.u() : 1,
					custom == null ? entry.v() : 1);
		}

		Key key = new Key(source, surface);
		Selected result = meshes.getIfPresent(key);
		if (result == null) {
			result = new Selected(source, surface, style);
			// Leaving out oversized wrappers keeps one entry from evicting the whole cache; the
			// caller still gets the wrapper.
			if (result.bytes <= BUDGET) {
				meshes.put(key, result);
			}
		}
		return result;
	}

	private static int weightOf(Key key, Selected model) {
		return model.bytes;
	}

	/**
	 * First looks for a cached Selection whose wrapper is still alive. If the wrapper was
	 * collected, it rebuilds from the cached style; if there is no Selection, it rebuilds from a
	 * freshly parsed style. Either way it records a new Selection.
	 */
	private Selected selection(ItemStack stack) {
		// Block entity data wins, and custom data is read only when it is absent.
		CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (component == null) {
			component = stack.get(DataComponents.CUSTOM_DATA);
		}

		Selection result = component == null ? empty : components.getIfPresent(component);
		NativeLightItemStyle style;
		if (result != null) {
			Selected found = result.model().get();
			if (found != null) {
				return found;
			}
			// The wrapper was collected but the parsed style survives, so the configuration is not
			// parsed again.
			style = result.style();
		} else {
			try {
				style = NativeLightItemStyle.read(NativeLightItem.configuration(stack));
			} catch (IllegalArgumentException malformed) {
				style = NativeLightItemStyle.DEFAULT;
			}
		}

		Selected model = selected(style, sources[style.modelKey()]);
		result = new Selection(style, new WeakReference<>(model));
		if (component == null) {
			empty = result;
		} else {
			components.put(component, result);
		}
		return model;
	}

	/**
	 * The stack's own wrapper comes first; then the chosen source model applies its own overrides.
	 * A different result is wrapped with the same style, so the face texture carries over.
	 */
	private final ItemOverrides selector = new ItemOverrides() {
		@Override
		public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
			Selected base = selection(stack);
			BakedModel source = base.original();
			BakedModel resolved = source.getOverrides().resolve(source, stack, level, entity, seed);
			return resolved == null || resolved == source ? base : selected(base.style, resolved);
		}
	};

	private record Surface(TextureAtlasSprite sprite, float u, float v) {
	}

	/**
	 * Identity on the source keeps separate model instances apart even when their own equals calls
	 * them equal; the surface is compared by value.
	 */
	private record Key(BakedModel source, Surface surface) {
		@Override
		public int hashCode() {
			return System.identityHashCode(source) * 31 + Objects.hashCode(surface);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Key key
					&& source == key.source
					&& Objects.equals(surface, key.surface);
		}
	}

	private record Selection(NativeLightItemStyle style, WeakReference<Selected> model) {
	}

	/**
	 * For static sources, all seven quad lists are retextured and costed once at construction; for
	 * any other source, quads are fetched and retextured on every getQuads call.
	 */
	private final class Selected extends BakedModelWrapper<BakedModel> {
		private final NativeLightItemStyle style;
		private final List<BakedQuad>[] faces;
		private final ItemTransforms transforms;
		private final Surface surface;
		private final int bytes;
		private final List<BakedModel> passes = List.of(this);

		Selected(BakedModel source, Surface surface, NativeLightItemStyle style) {
			super(source);
			this.surface = surface;
			this.style = style;
			faces = NativeDoorArtwork.isStatic(source) ? new List[FACES.length] : null;

			// Estimate: 512 for the wrapper plus 96 per quad and 4 per vertex int. For example, 6
			// quads with 32-int vertex arrays give 512 + 6 * (96 + 128) = 1856.
			long cost = 512;
			if (faces != null) {
				for (int side = 0; side < FACES.length; side += 1) {
					ArrayList<BakedQuad> quads = new ArrayList<>();
					// The fixed seed makes the stored quads the same on every build.
					for (BakedQuad quad : source.getQuads(null, FACES[side], RandomSource.create(42), ModelData.EMPTY, null)) {
						BakedQuad changed = surface != null && lamps.contains(quad.getSprite())
								? NativeItemQuads.retexture(quad, surface.sprite(), surface.u(), surface.v())
								: quad;
						quads.add(changed);
						cost += 96 + changed.getVertices().length * 4L;
					}
					faces[side] = List.copyOf(quads);
				}
			}
			// Clamped so the cache weigher always receives an int in range.
			bytes = (int) Math.min(Integer.MAX_VALUE, cost);
			transforms = NativeItemPadding.fit(this, source.getTransforms());
		}

		BakedModel original() {
			return originalModel;
		}

		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
			return getQuads(state, side, random, ModelData.EMPTY, null);
		}

		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
				RenderType layer) {
			if (faces != null) {
				return faces[side == null ? 0 : side.ordinal() + 1];
			}
			List<BakedQuad> source = originalModel.getQuads(state, side, random, data, layer);
			if (surface == null) {
				return source;
			}

			ArrayList<BakedQuad> changed = new ArrayList<>(source.size());
			for (BakedQuad quad : source) {
				changed.add(lamps.contains(quad.getSprite())
						? NativeItemQuads.retexture(quad, surface.sprite(), surface.u(), surface.v())
						: quad);
			}
			return List.copyOf(changed);
		}

		@Override
		public ItemTransforms getTransforms() {
			return transforms;
		}

		/**
		 * Applies the fitted transforms rather than the source's, and returns this so the wrapper
		 * stays the model drawn.
		 */
		public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
			transforms.getTransform(context).apply(left, pose);
			return this;
		}

		@Override
		public TextureAtlasSprite getParticleIcon() {
			return surface == null ? originalModel.getParticleIcon() : surface.sprite();
		}

		@Override
		public TextureAtlasSprite getParticleIcon(ModelData data) {
			return surface == null ? originalModel.getParticleIcon(data) : surface.sprite();
		}

		/**
		 * Static wrappers, and sources whose only pass is themselves, collapse to this single
		 * pass. Otherwise the source's own pass maps to this, and each other pass maps to a cached
		 * wrapper with the same style.
		 */
		@Override
		public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
			if (faces != null) {
				return passes;
			}
			List<BakedModel> source = originalModel.getRenderPasses(stack, fabulous);
			if (source.size() == 1 && source.get(0) == originalModel) {
				return passes;
			}

			ArrayList<BakedModel> result = new ArrayList<>(source.size());
			for (BakedModel model : source) {
				result.add(model == originalModel ? this : selected(style, model));
			}
			return List.copyOf(result);
		}

		@Override
		public ItemOverrides getOverrides() {
			// The outer resolver has already applied overrides, and EMPTY hands back the model it
			// is given.
			return ItemOverrides.EMPTY;
		}
	}
}
