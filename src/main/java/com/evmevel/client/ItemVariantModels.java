/*
 * Caches pre-copied item quads and camera transforms for baked models whose model and quad classes
 * are exactly known types, keyed by identity of the owning model and sprites plus three ints.
 * `retain` decides eligibility, builds a `Prepared` wrapper and stores it in a size- and
 * byte-bounded cache, and `find` looks entries up. A generation counter ties every cached wrapper
 * to the default vertex formats seen when it was built. Texture stitching, model baking, client
 * world unload or any change in those formats empties the cache and advances the generation, after
 * which older wrappers defer to their delegate. All shared state is guarded by the class monitor.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.SimpleBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Bounded cache of reusable item-perspective geometry. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ItemVariantModels {
  /**
   * Both limits are handed to BoundedRenderCache: 256 entries and 16 × 1024 × 1024 = 16,777,216
   * estimated bytes.
   */
  static final int MAX_ENTRIES = 256;
  static final long MAX_BYTES = 16L * 1024L * 1024L;
  private static final BoundedRenderCache<Key, Prepared> CACHE =
      new BoundedRenderCache<>(MAX_ENTRIES, MAX_BYTES);
  /**
   * Private VertexFormat instances built from the two defaults at the last generation bump; null
   * forces the next currentGeneration call to start a new generation.
   */
  private static VertexFormat itemFormat;
  private static VertexFormat blockFormat;
  /**
   * Bumped on every invalidation; each Prepared records the value current at creation and stops
   * serving cached data once it differs.
   */
  private static long generation;
  private static long preparations;

  private ItemVariantModels() {}

  /**
   * Equality compares the model and both sprites by reference, so two equal-looking but distinct
   * sprite objects give different keys.
   */
  static final class Key {
    final IBakedModel owner;
    final TextureAtlasSprite main;
    final TextureAtlasSprite side;
    final int flags;
    final int layout;
    final int mount;
    Key(IBakedModel owner, TextureAtlasSprite main, TextureAtlasSprite side, int flags, int layout,
        int mount) {
      this.owner = owner;
      this.main = main;
      this.side = side;
      this.flags = flags;
      this.layout = layout;
      this.mount = mount;
    }

    @Override
    public int hashCode() {
      // Identity hashes keep hashCode consistent with the reference comparisons in equals.
      int h = System.identityHashCode(owner);
      h = 31 * h + System.identityHashCode(main);
      h = 31 * h + System.identityHashCode(side);
      h = 31 * h + flags;
      h = 31 * h + layout;
      return 31 * h + mount;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof Key)) return false;
      Key k = (Key) other;
      return owner == k.owner && main == k.main && side == k.side && flags == k.flags
          && layout == k.layout && mount == k.mount;
    }
  }

  static synchronized IBakedModel find(Key key) {
    // Checked before the lookup so a change in the default formats empties the cache before
    // anything stale can be returned.
    currentGeneration();
    return CACHE.get(key);
  }

  static IBakedModel retain(Key key, IBakedModel model) {
    // Uses the model's own func_177552_f transforms with no padding.
    return retain(key, model, model.func_177552_f(), false);
  }

  static synchronized IBakedModel retain(Key key, IBakedModel model,
      ItemCameraTransforms transforms, boolean pad) {
    long current = currentGeneration();
    // Ineligible models are returned as they are and nothing is cached or counted.
    if (!staticModel(model) || !staticItemQuads(model)) return model;
    Prepared prepared = Prepared.create(model, transforms, pad, current);
    // A null result means some quad's record array did not match its format size, so the original
    // model is used instead.
    if (prepared == null) return model;
    preparations++;
    CACHE.put(key, prepared, prepared.bytes);
    return prepared;
  }

  /**
   * Uses exact class comparisons, so subclasses of the accepted types are rejected; the three
   * wrapper types are accepted only if the model under itemBase is.
   */
  static boolean staticModel(IBakedModel model) {
    if (nativeModel(model)) return true;
    if (model.getClass() == RetexturedItemModel.class)
      return staticModel(((RetexturedItemModel) model).itemBase());
    if (model.getClass() == TextureLayoutItemModel.class)
      return staticModel(((TextureLayoutItemModel) model).itemBase());
    if (model.getClass() == SignalControlModel.class)
      return staticModel(((SignalControlModel) model).itemBase());
    return false;
  }

  static boolean nativeModel(IBakedModel model) {
    return model.getClass() == SimpleBakedModel.class
        || model.getClass().getName()
            .equals("net.minecraftforge.client.model.ModelLoader$VanillaModelWrapper$1");
  }

  static boolean staticQuad(BakedQuad quad) {
    return quad.getClass() == BakedQuad.class
        || quad.getClass() == UnpackedBakedQuad.class;
  }

  private static boolean staticItemQuads(IBakedModel model) {
    if (model.getClass() == RetexturedItemModel.class)
      return staticItemQuads(((RetexturedItemModel) model).itemBase());
    if (model.getClass() == TextureLayoutItemModel.class)
      return staticItemQuads(((TextureLayoutItemModel) model).itemBase());
    if (model.getClass() == SignalControlModel.class)
      return staticItemQuads(((SignalControlModel) model).itemBase());
    // face −1 asks for quads with a null side, 0 to 5 for each EnumFacing.func_82600_a value; one
    // quad of any other class rejects the model.
    for (int face = -1; face < 6; face++)
      for (BakedQuad quad :
          model.func_188616_a(null, face < 0 ? null : EnumFacing.func_82600_a(face), 0L))
        if (!staticQuad(quad)) return false;
    return true;
  }

  static synchronized long currentGeneration() {
    // On first use itemFormat is null, so the cache is cleared, generation becomes at least 1 and
    // fresh copies of both defaults are stored for later equality checks.
    if (itemFormat == null || !itemFormat.equals(DefaultVertexFormats.field_176599_b)
        || !blockFormat.equals(DefaultVertexFormats.field_176600_a)) {
      CACHE.clear();
      generation++;
      itemFormat = new VertexFormat(DefaultVertexFormats.field_176599_b);
      blockFormat = new VertexFormat(DefaultVertexFormats.field_176600_a);
    }
    return generation;
  }

  static synchronized void clear() {
    CACHE.clear();
    // Nulling the formats makes the next currentGeneration call bump the generation again, so one
    // clear followed by a lookup advances it by two.
    itemFormat = null;
    blockFormat = null;
    generation++;
  }

  static synchronized long retainedBytes() {
    return CACHE.retainedBytes();
  }

  static synchronized int size() {
    return CACHE.size();
  }

  static synchronized long preparationCount() {
    return preparations;
  }

  @SubscribeEvent
  public static void stitch(TextureStitchEvent.Pre event) {
    clear();
  }

  @SubscribeEvent
  public static void bake(ModelBakeEvent event) {
    clear();
  }

  @SubscribeEvent
  public static void unload(WorldEvent.Unload event) {
    // Only unloads whose world has field_72995_K set invalidate the cache.
    if (event.getWorld().field_72995_K) clear();
  }

  static long quadBytes(List<BakedQuad> quads) {
    // Worked example: two quads of 28 ints each give 64 + 2×8 + 2×(256 + 8×28) = 1040.
    long bytes = 64L + 8L * quads.size();
    for (BakedQuad q : quads)
      bytes += 256L + 8L * q.func_178209_a().length;
    return bytes;
  }

  /**
   * Holds seven unmodifiable quad lists, index 0 for the null side and 1 to 6 for the facings,
   * plus optionally padded transforms.
   */
  private static final class Prepared implements IBakedModel {
    final IBakedModel delegate;
    final List<List<BakedQuad>> faces;
    final ItemCameraTransforms transforms;
    final long generation;
    final long bytes;
    static Prepared create(IBakedModel delegate, ItemCameraTransforms transforms, boolean pad,
        long generation) {
      List<List<BakedQuad>> faces = new ArrayList<>(7);
      // Estimate is 512 plus 64 per face list plus 264 + 8 × ints per quad; one general quad of 28
      // ints and six empty faces gives 512 + 552 + 384 = 1448.
      long bytes = 512L;
      for (int face = -1; face < 6; face++) {
        List<BakedQuad> copied = new ArrayList<>();
        long retained = 64L;
        for (BakedQuad quad :
            delegate.func_188616_a(null,
                face < 0 ? null : EnumFacing.func_82600_a(face), 0L)) {
          VertexFormat format = new VertexFormat(quad.getFormat());
          int[] records = quad.func_178209_a().clone();
          // Each quad must hold exactly four vertices of its format; one mismatch abandons the
          // whole preparation.
          if (records.length != 4 * format.func_181719_f()) return null;
          // Handing out clones from func_178209_a and new VertexFormat objects from getFormat
          // keeps callers from mutating the cached arrays or format.
          copied.add(new BakedQuad(records, quad.func_178211_c(), quad.func_178210_d(),
              quad.func_187508_a(), quad.shouldApplyDiffuseLighting(), format) {
            @Override
            public int[] func_178209_a() {
              return records.clone();
            }

            @Override
            public VertexFormat getFormat() {
              return new VertexFormat(this.format);
            }
          });
          retained += 264L + 8L * records.length;
        }
        List<BakedQuad> immutable = Collections.unmodifiableList(copied);
        faces.add(immutable);
        bytes += retained;
      }
      return new Prepared(delegate, Collections.unmodifiableList(faces), transforms, pad,
          generation, bytes);
    }

    private Prepared(IBakedModel delegate, List<List<BakedQuad>> faces,
        ItemCameraTransforms transforms, boolean pad, long generation, long bytes) {
      this.delegate = delegate;
      this.faces = faces;
      this.generation = generation;
      this.bytes = bytes;
      // Assigned last so ControlItemPadding.fit receives a Prepared whose faces and delegate are
      // already set.
      this.transforms = pad ? ControlItemPadding.fit(this, transforms) : transforms;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state,
        EnumFacing side, long seed) {
      // Cached faces serve only stateless, zero-seed requests in the current generation; a side
      // maps to func_176745_a() + 1, so null reads index 0.
      return state == null && seed == 0L && generation == currentGeneration()
          ? faces.get(side == null ? 0 : side.func_176745_a() + 1)
          : delegate.func_188616_a(state, side, seed);
    }

    @Override
    public boolean func_177555_b() {
      return delegate.func_177555_b();
    }

    @Override
    public boolean func_177556_c() {
      return delegate.func_177556_c();
    }

    @Override
    public boolean func_188618_c() {
      return delegate.func_188618_c();
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
      return delegate.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
      // Padded transforms apply only while the generation is unchanged; afterwards the delegate's
      // own transforms are used.
      return generation == currentGeneration() ? transforms : delegate.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
      return delegate.func_188617_f();
    }
  }

}
