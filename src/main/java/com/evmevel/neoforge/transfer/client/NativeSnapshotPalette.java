/*
 * Builds a fixed, read-only render palette for one block state and its saved data, for use on the
 * client. `build` first rejects out-of-range budgets, oversized projections and non-canonical
 * state/projection pairs. It then creates a detached block entity, loads the projection into it
 * and lets chairs and diagonal walls set up their visuals. Next it collects the baked quads for
 * each render layer until the quad budget runs out. A `Palette` carries the resulting layers with
 * a fallback flag and two byte estimates.
 */
package com.evmevel.neoforge.transfer.client;

import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.transfer.NativeSnapshotAppearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** One complete immutable render palette derived from a validated snapshot state/payload. */
public final class NativeSnapshotPalette {

  /**
   * One render layer with its quads, which are copied into an unmodifiable list so later edits to
   * the source list never reach the palette.
   */
  public record Layer(RenderType type, List<BakedQuad> quads) {
    public Layer {
      quads = List.copyOf(quads);
    }
  }

  /**
   * `quadBytes` is the summed layer estimate. `retainedBytes` adds 1024 plus four times the
   * projection size on top of it. `fallback` is true only when the budget stopped layer
   * collection, and then `layers` is empty.
   */
  public record Palette(BlockState state, BlockEntity tile, ModelData data,
                        List<Layer> layers, boolean fallback,
                        int retainedBytes, int quadBytes) {
    public Palette {
      layers = List.copyOf(layers);
    }
  }

  /**
   * Builds the palette for a canonical snapshot state and projection; throws when the budget,
   * payload size or schema check fails.
   */
  public static Palette build(Level level, BlockPos context, BlockState state,
                              CompoundTag projection, int quadBudget) {
    Objects.requireNonNull(level);
    Objects.requireNonNull(context);
    Objects.requireNonNull(state);
    Objects.requireNonNull(projection);
    // Limits: the budget must be between 0 and 8388608, and the projection at most 262144 bytes.
    // These caps keep the later `Math.addExact` and `multiplyExact` sums far below int overflow.
    if (quadBudget < 0 || quadBudget > 8388608
        || projection.sizeInBytes() > 262144
        || !NativeSnapshotAppearance.canonical(
            state, projection, level.registryAccess())) {
      throw new IllegalArgumentException("Public snapshot palette bound/schema");
    }
    BlockEntity tile;
    // Only blocks that implement `EntityBlock` get a tile; for the rest, `tile` stays null and the
    // model data falls back to `ModelData.EMPTY`.
    if (state.getBlock() instanceof EntityBlock factory) {
      tile = factory.newBlockEntity(context, state);
    } else {
      tile = null;
    }
    if (tile != null) {
      tile.setLevel(level);
      // Resource ports skip loading an empty projection; every other tile always loads it.
      if (!projection.isEmpty() || !(tile instanceof NativeResourcePortEntity)) {
        tile.loadWithComponents(projection.copy(), level.registryAccess());
      }
      // Chairs whose state counts as a carried seat build their detached visual from the raw
      // projection, after loading.
      if (tile instanceof NativeChairEntity seat
          && NativeCarriedSeat.supports(state)) {
        seat.prepareDetachedVisual(projection);
      }
      // Diagonal glass walls receive geometry computed from the state and projection directly,
      // because this tile is not placed in the world.
      if (tile instanceof NativeWallEntity wall
          && NativeGlassDisplay.isDiagonal(state)) {
        wall.publishGeometry(NativeGlassDisplay.diagonalGeometry(state, projection), 0L);
      }
    }
    ModelData data = tile == null ? ModelData.EMPTY : tile.getModelData();
    ArrayList<Layer> layers = new ArrayList<>();
    boolean fallback = false;
    int strictQuadBytes = 0;
    if (state.getRenderShape() == RenderShape.MODEL) {
      BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
      // Seed 42, reset before every side's lookup, makes the quad lists repeatable for the same
      // model, state and data.
      RandomSource random = RandomSource.create(42L);
      for (RenderType layer : model.getRenderTypes(state, random, data)) {
        ArrayList<BakedQuad> quads = new ArrayList<>();
        // Side -1 asks for the unculled quads (null direction); sides 0 to 5 index
        // `Direction.values()`.
        for (int side = -1; side < 6; side++) {
          random.setSeed(42L);
          quads.addAll(model.getQuads(state, side < 0 ? null : Direction.values()[side],
              random, data, layer));
        }
        // Conservative deterministic estimate: record overhead plus each quad shell and
        // retained vertex storage. It is checked before the layer is added.
        long weight = 128L;
        for (BakedQuad quad : quads) {
          weight += 64L + 4L * quad.getVertices().length;
        }
        // The budget applies to the running total. With a budget of 1000, 600 already used and a
        // 500-byte layer, the check trips. All layers are then dropped, so a palette never holds
        // only some of its layers.
        if (weight > quadBudget - strictQuadBytes) {
          fallback = true;
          layers.clear();
          break;
        }
        strictQuadBytes += Math.toIntExact(weight);
        layers.add(new Layer(layer, quads));
      }
    }
    // Example: a 1000-byte projection gives 1024 + 4000 = 5024. This is added to the quad bytes
    // for `retainedBytes`.
    int weight = Math.addExact(1024, Math.multiplyExact(projection.sizeInBytes(), 4));
    return new Palette(state, tile, data, layers, fallback,
        Math.addExact(weight, strictQuadBytes), strictQuadBytes);
  }

  private NativeSnapshotPalette() {}
}
