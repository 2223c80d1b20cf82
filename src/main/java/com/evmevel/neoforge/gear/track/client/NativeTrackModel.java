/*
 * Replaces the baked model of track blocks with one that assembles its geometry from shared part
 * templates. The constructor loads the standalone model for each template, collects its unculled
 * and per-side quads, and turns them in advance by the template's quarter turns around the block
 * centre. At render time, getQuads reads the entity's Visual from model data and asks
 * TrackMeshPolicy which templates to emit for that style, facing and key. The joined quad lists
 * are kept in an LRU map capped by entry count and by an estimated byte size. All quads go into
 * the unculled list for the cutout-mipped layer.
 */
package com.evmevel.neoforge.gear.track.client;

import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.neoforge.gear.track.NativeTrackEntity;
import com.evmevel.neoforge.gear.track.NativeTrackEntity.Visual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeTrackModel extends BakedModelWrapper<BakedModel> {
    /**
     * The index here equals the template index, which emit hands back as part.template.
     */
    private final List<List<BakedQuad>> parts;
    /**
     * Access order puts the least recently used entry first in iteration, and that is the entry
     * eviction removes.
     */
    private final LinkedHashMap<Visual, List<BakedQuad>> cache = new LinkedHashMap<>(64, .75f, true);
    /**
     * Estimated bytes held by the cache: 128 per entry plus 8 per quad.
     */
    private int retained;

    public NativeTrackModel(BakedModel original, Map<ModelResourceLocation, BakedModel> models) {
        super(original);
        ArrayList<List<BakedQuad>> all = new ArrayList<>();
        for (int i = 0; i < TrackMeshPolicy.templateCount(); i++) {
            TrackMeshPolicy.Part part = TrackMeshPolicy.template(i);
            BakedModel baked = Objects.requireNonNull(models.get(ModelResourceLocation.standalone(
                    ResourceLocation.parse("evmevel:block/track/" + part.name))), "Missing track part " + part.name);
            ArrayList<BakedQuad> quads = new ArrayList<>();
            // A fixed seed makes any randomly varied part model give the same quads on every bake.
            RandomSource random = RandomSource.create(0);
            ArrayList<BakedQuad> source = new ArrayList<>(baked.getQuads(null, null, random));
            for (Direction side : Direction.values()) source.addAll(baked.getQuads(null, side, random));
            for (BakedQuad quad : source) quads.add(rotate(quad, part.quarterTurns));
            all.add(List.copyOf(quads));
        }
        parts = List.copyOf(all);
    }

    private static BakedQuad rotate(BakedQuad quad, int turns) {
        if (turns == 0) return quad;
        int[] data = quad.getVertices().clone();
        // The block vertex format has 8 ints per vertex: position x, y and z, then colour, u, v,
        // lightmap and normal. So index 7 is the packed normal.
        int stride = data.length / 4;
        if (data.length % 4 != 0 || stride < 8) throw new IllegalArgumentException("Track vertex format");
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            // Rotation is about the block centre in the XZ plane. For one turn, (1, 0) becomes
            // offsets (.5, -.5), then (.5, .5), and ends at (1, 1).
            double x = Float.intBitsToFloat(data[offset]) - .5;
            double z = Float.intBitsToFloat(data[offset + 2]) - .5;
            double rotatedX = turns == 1 ? -z : turns == 2 ? -x : z;
            double rotatedZ = turns == 1 ? x : turns == 2 ? -z : -x;
            data[offset] = Float.floatToRawIntBits((float) (rotatedX + .5));
            data[offset + 2] = Float.floatToRawIntBits((float) (rotatedZ + .5));
            // The normal holds signed bytes: x in the low byte and z in the third byte. The mask
            // clears only those two bytes and keeps y and the top byte.
            int normal = data[offset + 7];
            int nx = (byte) normal;
            int nz = (byte) (normal >>> 16);
            int rx = turns == 1 ? -nz : turns == 2 ? -nx : nz;
            int rz = turns == 1 ? nx : turns == 2 ? -nz : -nx;
            data[offset + 7] = normal & ~0x00ff00ff | (rx & 0xff) | ((rz & 0xff) << 16);
        }
        Direction direction = quad.getDirection();
        if (direction.getAxis().isHorizontal()) {
            // A horizontal face turns clockwise once per quarter turn; one turn maps (x, z) to
            // (-z, x), so NORTH becomes EAST. Up and down faces keep their direction.
            for (int i = 0; i < turns; i++) direction = direction.getClockWise();
        }
        return new BakedQuad(data, quad.getTintIndex(), direction, quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }

    /**
     * synchronized protects the cache map and the retained counter from concurrent getQuads calls.
     */
    private synchronized List<BakedQuad> quads(Visual visual) {
        if (!visual.visible()) return List.of();
        List<BakedQuad> found = cache.get(visual);
        if (found != null) return found;
        ArrayList<BakedQuad> result = new ArrayList<>();
        // Facing is shifted by two modulo 4, so 0 becomes 2 and 3 becomes 1. A style outside the
        // Style enum throws.
        TrackMeshPolicy.emit(TrackTopology.Style.values()[visual.style()],
                Math.floorMod(visual.facing() + 2, 4), visual.key(), part -> result.addAll(parts.get(part.template)));
        found = List.copyOf(result);
        int bytes = 128 + found.size() * 8;
        // Least recently used entries are evicted until there are fewer than 2048 and the new
        // entry fits in the 1 MiB estimate.
        while (!cache.isEmpty() && (cache.size() >= 2048 || retained + bytes > 1024 * 1024)) {
            Iterator<Map.Entry<Visual, List<BakedQuad>>> iterator = cache.entrySet().iterator();
            Map.Entry<Visual, List<BakedQuad>> old = iterator.next();
            retained -= 128 + old.getValue().size() * 8;
            iterator.remove();
        }
        // A single result estimated above 1 MiB is returned without being cached.
        if (bytes <= 1024 * 1024) {
            cache.put(visual, found);
            retained += bytes;
        }
        return found;
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.cutoutMipped());
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
        // Every quad is returned only for the null side, so none of them are culled by
        // neighbouring faces.
        if (side != null) return List.of();
        Visual visual = data.get(NativeTrackEntity.VISUAL);
        return visual == null ? List.of() : quads(visual);
    }
}
