/*
 * Supplies block quads for storage housings, one cached face mesh per combination of material,
 * facing, local face, layout and match flag. getQuads turns the world side into a face index
 * relative to the block's FACING, reads the entity's appearance from the model data and hands both
 * to Bake.face. Bake holds general materials and per-choice artwork sets, built from the asset
 * list through the atlas lookup, plus an LRU of meshes; the item model also uses it through
 * renderedChoice and itemMaterial.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.storage.NativeStorageAssets;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.render.StorageFaceArtwork;
import com.evmevel.ui.ProgrammableBlockDialog;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/** Renders storage housing faces from the block entity's appearance state. */
public final class NativeStorageModel extends BakedModelWrapper<BakedModel> {
  /**
   * Permutation of the six local face indexes into the face argument passed to
   * NativeHousingQuads.cube.
   */
  private static final int[] MESH_FACE = {1, 0, 4, 5, 2, 3};

  record Artwork(
      ProgrammableModel.MaterialSnapshot front,
      ProgrammableModel.MaterialSnapshot side,
      ProgrammableModel.MaterialSnapshot top) {
    ProgrammableModel.MaterialSnapshot face(int local) {
      return StorageFaceArtwork.select(local, front, side, top);
    }
  }

  /** Resolved materials plus a size-bounded cache of baked face meshes. */
  public static final class Bake {
    /**
     * With 512 counted per face, this budget caps the mesh cache at 8192 entries.
     */
    public static final int MESH_BUDGET = 4 * 1024 * 1024;
    private static final int FACE_BYTES = 512;
    private final Int2ObjectOpenHashMap<ProgrammableModel.MaterialSnapshot> general;
    private final Int2ObjectOpenHashMap<Artwork> artwork;
    private final Long2ObjectLinkedOpenHashMap<List<BakedQuad>> meshes = new Long2ObjectLinkedOpenHashMap<>(64);
    /**
     * Appearance used when the model data carries no visual: faces disabled, every per-face entry
     * -1, main texture and layout 0.
     */
    private static final ProgrammableBlockDialog.State MISSING =
        new ProgrammableBlockDialog.State(0, 0, false, new int[] {-1, -1, -1, -1, -1, -1}, -1);

    Bake(Map<Integer, ProgrammableModel.MaterialSnapshot> general, Function<Material, TextureAtlasSprite> textures) {
      this(general, resolve(textures));
    }

    Bake(Map<Integer, ProgrammableModel.MaterialSnapshot> general, Map<Integer, Artwork> artwork) {
      this.general = new Int2ObjectOpenHashMap<>(general);
      this.artwork = new Int2ObjectOpenHashMap<>(artwork);
      // Material 0 is where face and renderedChoice send every unknown choice, so its absence is
      // rejected at construction.
      if (!this.general.containsKey(0)) throw new IllegalArgumentException("Storage fallback material");
    }

    private static Map<Integer, Artwork> resolve(Function<Material, TextureAtlasSprite> textures) {
      HashMap<String, ProgrammableModel.MaterialSnapshot> sprites = new HashMap<>();
      for (NativeStorageAssets.Texture entry : NativeStorageAssets.textures()) {
        // Each texture id becomes a snapshot of its block-atlas sprite and the entry's u and v, so
        // the sets below share snapshots by id.
        sprites.put(
            entry.id(),
            new ProgrammableModel.MaterialSnapshot(
                textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(entry.id()))),
                entry.u(),
                entry.v()));
      }
      HashMap<Integer, Artwork> sets = new HashMap<>();
      for (NativeStorageAssets.Artwork entry : NativeStorageAssets.sets().values()) {
        sets.put(
            entry.choice(),
            new Artwork(
                sprites.get(entry.front().id()),
                sprites.get(entry.side().id()),
                sprites.get(entry.top().id())));
      }
      return Map.copyOf(sets);
    }

    public BakedModel wrap(BakedModel original) {
      return new NativeStorageModel(original, this);
    }

    private List<BakedQuad> face(
        Direction facing, int local, ProgrammableBlockDialog.State state) {
      // A face inherits the main texture when per-face choices are off or its entry is negative.
      boolean inherited = !state.facesEnabled || state.face(local) < 0;
      int choice = ModernFinishCatalog.storedChoice(inherited ? state.mainTexture : state.face(local));
      Artwork set = artwork.get(choice);
      // Choices with neither a set nor a general material render with material 0.
      int index = set != null || general.containsKey(choice) ? choice : 0;
      // A set's per-face artwork applies only to inherited faces; an explicit per-face choice of a
      // set renders that set's front material.
      boolean matched = set != null && inherited;
      // Packs index from bit 8, 2D facing in bits 6 to 7, local face in bits 3 to 5, layout from
      // bit 1 and the match flag in bit 0; index 3, facing 1, local 0, layout 1, matched gives 768
      // | 64 | 0 | 2 | 1 = 835.
      long key =
          ((long) index << 8)
              | ((long) facing.get2DDataValue() << 6)
              | ((long) local << 3)
              | ((long) state.layout << 1)
              | (matched ? 1L : 0L);
      synchronized (meshes) {
        List<BakedQuad> found = meshes.getAndMoveToLast(key);
        if (found != null) return found;
      }
      // The mesh is built outside the lock so lookups of other keys are not held up meanwhile.
      ProgrammableModel.MaterialSnapshot material = set == null
          ? general.get(index)
          : (matched ? set.face(local) : set.front);
      List<BakedQuad> built = List.of(NativeHousingQuads.cube(
          facing, MESH_FACE[local], state.layout, material));
      synchronized (meshes) {
        // Another thread may have stored this key in the meantime; its list is returned so callers
        // share one instance.
        List<BakedQuad> raced = meshes.getAndMoveToLast(key);
        if (raced != null) return raced;
        while ((meshes.size() + 1L) * FACE_BYTES > MESH_BUDGET) meshes.removeFirst();
        meshes.putAndMoveToLast(key, built);
        return built;
      }
    }

    /** Maps a choice to the one actually rendered, falling back to 0 when no material exists for it. */
    int renderedChoice(int choice) {
      int stored = ModernFinishCatalog.storedChoice(choice);
      return artwork.containsKey(stored) || general.containsKey(stored) ? stored : 0;
    }

    /**
     * No fallback is applied here, so callers pass a choice already mapped by renderedChoice; with
     * a set, the local face selects among its materials.
     */
    ProgrammableModel.MaterialSnapshot itemMaterial(int choice, int local) {
      Artwork set = artwork.get(choice);
      return set == null ? general.get(choice) : set.face(local);
    }

    public long cacheBytes() {
      synchronized (meshes) {
        // An estimate: a fixed 8192 plus 512 per cached face, not the measured size of the quads.
        return 8192 + meshes.size() * FACE_BYTES;
      }
    }

    public int cachedFaces() {
      synchronized (meshes) {
        return meshes.size();
      }
    }
  }

  private final Bake bake;

  private NativeStorageModel(BakedModel original, Bake bake) {
    super(original);
    this.bake = bake;
  }

  /**
   * Data passes through unchanged, so getQuads relies on the visual already being present in it.
   */
  @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
    return data;
  }

  /**
   * Ambient occlusion is off for both the plain and the model-data query.
   */
  @Override public boolean useAmbientOcclusion() { return false; }
  @Override public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType layer) { return TriState.FALSE; }
  @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return getQuads(state, side, random, ModelData.EMPTY, null); }

  @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
    // Without a block state, as when drawn as an item, the wrapped model's quads are returned
    // unchanged.
    if (state == null) return originalModel.getQuads(null, side, random, data, layer);
    // Every housing face is emitted only under its culling side, so the unculled pass is empty.
    if (side == null) return List.of();
    return quadsForPose(state.getValue(NativeStorageBlock.FACING), side, data);
  }

  List<BakedQuad> quadsForPose(Direction facing, Direction side, ModelData data) {
    if (side == null) return List.of();
    // Facing goes into the mesh key along with this local index, so each rotation caches its own
    // meshes.
    int local = ProgrammableModel.localFace(side, facing);
    NativeStorageEntity.Visual visual = data.get(NativeStorageEntity.VISUAL);
    return bake.face(facing, local, visual == null ? Bake.MISSING : visual.appearance());
  }
}
