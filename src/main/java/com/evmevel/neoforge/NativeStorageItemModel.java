/*
 * Turns a storage item stack into a baked model whose housing quads are re-textured with the
 * material chosen in the stack's saved data. The overrides object resolves each stack through
 * select, which reads the block-entity data component (or a BlockEntityTag nested in custom data),
 * decodes it into a Style and asks selected for a shared Selected model keyed by that style. Three
 * caches sit on that path: a 32-slot ring matched by component identity, a weak-keyed component
 * cache of up to 256 entries, and a byte-budgeted LRU of built models. Selected copies the wrapped
 * model's quads and rewrites their UVs through retarget.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapLike;
import com.evmevel.neoforge.storage.NativeStorageSettings;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.render.TextureLayoutMode;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeStorageItemModel extends BakedModelWrapper<BakedModel> {
  /**
   * BUDGET caps the summed size estimates of cached Selected models, and is also the size above
   * which a Selected keeps no prebuilt face lists; DEFAULT is the main texture of freshly created
   * settings, used when the data names none.
   */
  private static final int BUDGET = 4 * 1024 * 1024, DEFAULT = NativeStorageSettings.fresh().housing().mainTexture;
  /**
   * Index 0 holds the unculled quads and indexes 1 to 6 follow Direction ordinal order, so
   * Selected.getQuads finds a side at ordinal + 1.
   */
  private static final Direction[] FACES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
  /**
   * Used when a stack has no readable data; present is false, which makes retarget stretch each
   * quad over the whole material instead of applying the layout policy.
   */
  private static final Style EMPTY = new Style(DEFAULT, 1, false);

  /**
   * The decoder clamps layout to 0, 1 or 2, so it fits the two bits it gets in the model key.
   */
  private record Style(int choice, int layout, boolean present) {}
  private record Selection(Style style, boolean wrapped, WeakReference<Selected> model) {}
  private record Hot(WeakReference<CustomData> component, boolean wrapped, WeakReference<Selected> model){}
  /**
   * Ring of recent resolutions; entries hold weak references so a slot never keeps a component or
   * model alive, and nextRecent wraps modulo 32 so the oldest slot is overwritten.
   */
  private final Hot[] recent = new Hot[32];
  private int nextRecent;

  private Selected hot(CustomData component, boolean wrapped) {
    synchronized (recent) {
      // Components are compared by identity, not equals, so only the same CustomData instance
      // hits; a null component matches only a slot recorded for a stack without data. A slot whose
      // model was collected is skipped and the scan continues.
      for (Hot entry : recent) if (entry != null && entry.wrapped == wrapped && (component == null ? entry.component == null : entry.component != null && entry.component.get() == component)) {
        Selected model = entry.model.get();
        if (model != null) return model;
      }
      return null;
    }
  }
  private Selected remember(CustomData component, boolean wrapped, Selected model) {
    synchronized (recent) {
      recent[nextRecent] = new Hot(component == null ? null : new WeakReference<>(component), wrapped, new WeakReference<>(model));
      nextRecent = (nextRecent + 1) % recent.length;
    }
    return model;
  }

  private static MapDecoder<Style> decoder(boolean wrapped) {
    return new MapDecoder.Implementation<>() {
      @Override public <T> Stream<T> keys(DynamicOps<T> ops) {
        return Stream.of("BlockEntityTag", "housingTexture", "MainTextureLayout", "SlabTileSides").map(ops::createString);
      }
      @Override public <T> DataResult<Style> decode(DynamicOps<T> ops, MapLike<T> input) {
        // Custom data carries the block-entity fields one level down under BlockEntityTag; a
        // missing or non-map value yields EMPTY rather than an error.
        if (wrapped) {
          T value = input.get("BlockEntityTag");
          if (value == null) return DataResult.success(EMPTY);
          Optional<MapLike<T>> nested = ops.getMap(value).result();
          if (nested.isEmpty()) return DataResult.success(EMPTY);
          input = nested.get();
        }
        Object main = input.get("housingTexture"), layout = input.get("MainTextureLayout"), sides = input.get("SlabTileSides");
        // Only an IntTag counts for the texture choice and layout, and only a ByteTag for the slab
        // sides flag, so values stored with another tag type are treated as absent.
        int choice = main instanceof IntTag tag ? tag.getAsInt() : DEFAULT;
        int raw = HousingTexturePolicy.itemLayout(layout instanceof IntTag, layout instanceof IntTag layoutTag ? layoutTag.getAsInt() : 0, sides instanceof ByteTag, sides instanceof ByteTag sidesTag && sidesTag.getAsByte() != 0);
        // Any layout code other than 0 or 2 becomes 1; decoded styles are marked present even when
        // every field was missing.
        return DataResult.success(new Style(choice, raw == 0 ? 0 : raw == 2 ? 2 : 1, true));
      }
    };
  }
  private static final MapDecoder<Style> DIRECT = decoder(false), WRAPPED = decoder(true);
  private final NativeStorageModel.Bake bake;
  /**
   * Guava weak keys compare by identity, so this cache also hits only for the same component
   * instance, and entries drop once that component is collected.
   */
  private final Cache<CustomData, Selection> components = CacheBuilder.newBuilder().weakKeys().maximumSize(256).build();
  /**
   * Kept in access order by getAndMoveToLast, so removeFirst evicts the least recently used model.
   */
  private final Long2ObjectLinkedOpenHashMap<Selected> models = new Long2ObjectLinkedOpenHashMap<>();
  private long bytes;

  public NativeStorageItemModel(BakedModel authored, NativeStorageModel.Bake bake) {
    super(authored);
    this.bake = Objects.requireNonNull(bake);
  }

  private Selected selected(Style style) {
    // Mapping the choice first means every Selected built here has a material in the bake's
    // artwork or general tables.
    int choice = bake.renderedChoice(style.choice);
    // Packs choice from bit 3, layout in bits 1 to 2 and the present flag in bit 0; choice 5,
    // layout 2, present gives 40 | 4 | 1 = 45.
    long key = ((long) choice << 3) | ((long) style.layout << 1) | (style.present ? 1L : 0L);
    synchronized (models) {
      Selected found = models.getAndMoveToLast(key);
      if (found != null) return found;
      Selected built = new Selected(new Style(choice, style.layout, style.present));
      while (!models.isEmpty() && bytes + built.bytes > BUDGET) bytes -= models.removeFirst().bytes;
      if (built.bytes <= BUDGET) {
        models.putAndMoveToLast(key, built);
        bytes += built.bytes;
      }
      return built;
    }
  }

  private Selected select(ItemStack stack) {
    CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
    boolean wrapped = false;
    if (component == null) {
      component = stack.get(DataComponents.CUSTOM_DATA);
      wrapped = component != null;
    }
    Selected hot = hot(component, wrapped);
    if (hot != null) return hot;
    // Stacks without data share the EMPTY model through a ring slot with a null component.
    if (component == null) return remember(null, false, selected(EMPTY));
    Selection prior = components.getIfPresent(component);
    if (prior != null && prior.wrapped == wrapped) {
      Selected found = prior.model.get();
      // The component cache holds the model only weakly; once collected it is no longer in the LRU
      // either, so the stored style rebuilds it while the Selection keeps its cleared reference.
      return remember(component, wrapped, found == null ? selected(prior.style) : found);
    }
    // A decode error falls back to EMPTY rather than failing the render.
    Style style = component.read(wrapped ? WRAPPED : DIRECT).result().orElse(EMPTY);
    Selected model = selected(style);
    components.put(component, new Selection(style, wrapped, new WeakReference<>(model)));
    return remember(component, wrapped, model);
  }

  private final ItemOverrides selector = new ItemOverrides() {
    @Override public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level, LivingEntity owner, int seed) { return select(stack); }
  };

  @Override public ItemOverrides getOverrides() { return selector; }

  public long retainedBytes() {
    synchronized (models) {
      // A fixed 8192 is added to the summed estimates of the cached models.
      return 8192 + bytes;
    }
  }

  private List<BakedQuad> retarget(List<BakedQuad> sources, Style style) {
    ArrayList<BakedQuad> emitted = new ArrayList<>(sources.size());
    for (BakedQuad source : sources) {
      ProgrammableModel.MaterialSnapshot material = bake.itemMaterial(style.choice, source.getDirection().get3DDataValue());
      // The vertex data is copied so the source quads stay untouched; U and V sit at int offsets 4
      // and 5 of each vertex, as in the standard block vertex layout, with the stride taken as a
      // quarter of the array for the four corners.
      int[] data = source.getVertices().clone();
      int stride = data.length / 4;
      double[] u = new double[4], v = new double[4];
      double minU = Double.POSITIVE_INFINITY, minV = minU, maxU = -minU, maxV = maxU;
      for (int i = 0; i < 4; i++) {
        // Converts atlas UVs back to 0..1 within the source sprite and tracks the quad's bounds so
        // placement can be relative to its own extent.
        u[i] = (Float.intBitsToFloat(data[i * stride + 4]) - source.getSprite().getU0()) / (source.getSprite().getU1() - source.getSprite().getU0());
        v[i] = (Float.intBitsToFloat(data[i * stride + 5]) - source.getSprite().getV0()) / (source.getSprite().getV1() - source.getSprite().getV0());
        minU = Math.min(minU, u[i]); maxU = Math.max(maxU, u[i]); minV = Math.min(minV, v[i]); maxV = Math.max(maxV, v[i]);
      }
      // Aspect of the material's used region; usedU 1.0 and usedV 0.5 give 2.0, and
      // TextureLayoutMode decides from layout and aspect whether to fit.
      double aspect = material.usedU() / material.usedV();
      boolean fit = TextureLayoutMode.fit(style.layout, 1.0, 1.0, aspect);
      for (int i = 0; i < 4; i++) {
        double x = HousingTexturePolicy.itemU(fit, u[i], minU, maxU, 1.0, aspect), y = HousingTexturePolicy.itemV(fit, v[i], minV, maxV, 1.0, aspect);
        if (!style.present) {
          // Without saved style data the quad's own bounds are stretched to 0.001..0.999; on a
          // quad spanning u 0.25 to 0.75, a corner at 0.25 maps to 0.001 and one at 0.75 to 0.999.
          // The 1e-8 floor avoids dividing by zero on a degenerate quad.
          x = .001 + (u[i] - minU) / Math.max(1e-8, maxU - minU) * .998;
          y = .001 + (v[i] - minV) / Math.max(1e-8, maxV - minV) * .998;
        }
        // The placement fraction is scaled by the material's used fraction before the sprite maps
        // it into atlas coordinates.
        data[i * stride + 4] = Float.floatToRawIntBits(material.sprite().getU((float) x * material.usedU()));
        data[i * stride + 5] = Float.floatToRawIntBits(material.sprite().getV((float) y * material.usedV()));
      }
      // The new quad carries the material sprite, so anything reading the quad's sprite sees the
      // re-textured one.
      emitted.add(new BakedQuad(data, source.getTintIndex(), source.getDirection(), material.sprite(), source.isShade(), source.hasAmbientOcclusion()));
    }
    return List.copyOf(emitted);
  }

  /**
   * Item model for one resolved Style, reporting the material's sprite as particle and possibly
   * padded transforms.
   */
  private final class Selected extends BakedModelWrapper<BakedModel> {
    private final Style style;
    private final List<BakedQuad>[] faces;
    private final ItemTransforms transforms;
    private final TextureAtlasSprite particle;
    private final List<BakedModel> passes = List.of(this);
    private final int bytes;
    Selected(Style style) {
      super(NativeStorageItemModel.this.originalModel);
      this.style = style;
      particle = bake.itemMaterial(style.choice, 2).sprite();
      // Face lists are prebuilt only when NativeDoorArtwork.isStatic accepts the wrapped model;
      // otherwise getQuads retargets on every call.
      List<BakedQuad>[] built = NativeDoorArtwork.isStatic(originalModel) ? new List[FACES.length] : null;
      // Cost starts at 512 and adds 96 plus 4 per vertex int for each quad; a quad of 32 ints adds
      // 224.
      long cost = 512;
      if (built != null) for (int side = 0; side < FACES.length; side++) {
        // A fixed seed makes every build of the prebuilt lists the same.
        built[side] = retarget(originalModel.getQuads(null, FACES[side], RandomSource.create(0L), ModelData.EMPTY, null), style);
        for (BakedQuad quad : built[side]) cost += 96 + 4L * quad.getVertices().length;
      }
      bytes = (int) Math.min(Integer.MAX_VALUE, cost);
      // Lists whose estimate exceeds BUDGET are dropped while bytes keeps the full estimate, which
      // also keeps such a model out of the LRU.
      faces = cost <= BUDGET ? built : null;
      transforms = NativeItemPadding.needsFit(this, originalModel.getTransforms()) ? NativeItemPadding.fit(this, originalModel.getTransforms()) : originalModel.getTransforms();
    }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return getQuads(state, side, random, ModelData.EMPTY, null); }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
      return faces != null ? faces[side == null ? 0 : side.ordinal() + 1] : retarget(originalModel.getQuads(state, side, random, data, layer), style);
    }
    @Override public TextureAtlasSprite getParticleIcon() { return particle; }
    @Override public TextureAtlasSprite getParticleIcon(ModelData data) { return particle; }
    @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    @Override public ItemTransforms getTransforms() { return transforms; }
    /**
     * Applies the context's transform to the pose and returns this, so rendering continues with
     * the re-textured model.
     */
    @Override public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) { transforms.getTransform(context).apply(left, pose); return this; }
    /**
     * One pass holding this model, so the renderer draws the retargeted quads rather than the
     * wrapped model's passes.
     */
    @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return passes; }
  }
}
