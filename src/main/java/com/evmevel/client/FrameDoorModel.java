/*
 * Builds and caches a retextured copy of a door's baked model. For a frame appearance with a front
 * or an interior material, the constructor goes through all seven quad lists of the base model and
 * swaps the sprite on two kinds of quad: frame-rail quads facing along Z, and quads that
 * interiorQuad accepts. Sprites with edge textures get a per-edge sprite and UVs remapped over the
 * frame's bounds; other sprites are tiled by DoorMaterialQuads. Results are kept in an
 * access-ordered map keyed on the identity of the base model and both sprites, plus the flags and
 * scale. Least recently used entries are evicted past 256 entries or an estimated byte budget, and
 * each model builds its plan and batch lazily once.
 */
package com.evmevel.client;

import com.evmevel.tiles.FrameAppearance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/**
 * Door model whose frame and interior quads are retextured with the sprites
 * chosen by a frame appearance; built models are kept in a bounded cache.
 */
final class FrameDoorModel implements IBakedModel {
    /**
     * Byte budget for the whole cache. A single model whose estimate exceeds it is still returned,
     * but is never cached.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * Sum of the byte estimates of every cached model. Only get and clear change it, which keeps
     * it in step with CACHE.
     */
    private static int retainedBytes;
    /**
     * Access order means get and put move an entry to the end, so iteration starts at the least
     * recently used entry.
     */
    private static final Map<Key, FrameDoorModel> CACHE =
            new LinkedHashMap<Key, FrameDoorModel>(64, 0.75F, true);

    private final IBakedModel faces;
    /**
     * Starts at a fixed per-model overhead; the constructor adds an estimate for every quad it
     * keeps or creates.
     */
    private int bytes = 256;
    /**
     * Seven lists: index 0 holds the quads with no facing, and index i+1 holds those for the
     * facing with index i.
     */
    private final List<List<BakedQuad>> quads =
            new ArrayList<List<BakedQuad>>(7);
    private DoorQuadPlan plan;
    /**
     * Separate ready flags let a null plan or batch be remembered rather than prepared again on
     * every call.
     */
    private boolean planReady;
    private OpaqueDoorBatch.Mesh batch;
    private boolean batchReady;

    /**
     * Leaf 0 is retextured when the appearance sets a front or an interior material; leaf 1 only
     * when it sets an interior.
     */
    static boolean applies(final FrameAppearance a,
                           final int leaf) {
        return leaf == 0 && (a.front >= 0 || a.interior >= 0)
                || leaf == 1 && a.interior >= 0;
    }

    /**
     * Because && binds tighter than ||, a quad counts as interior in three cases: its sprite ends
     * in /metal_side; or it ends in /double_frame_metal and does not face along Z; or it does not
     * face along Z and uses the model's particle sprite, when that particle is one of the two hull
     * textures.
     */
    static boolean interiorQuad(final BakedQuad q,
                                   final IBakedModel model) {
        final String name = q.func_187508_a().func_94215_i();
        final String particle = model.func_177554_e().func_94215_i();
        final boolean broad = q.func_178210_d().func_176740_k()
            == EnumFacing.Axis.Z;
        return name.endsWith("/metal_side") || name.endsWith(
            "/double_frame_metal") && !broad
            || !broad && name.equals(particle) && (particle.endsWith(
                "/light_alloy_hull") || particle.endsWith(
                    "/programmable_glass/door_side"));
    }

    static IBakedModel get(final IBakedModel base,
                            final FrameAppearance a) {
        return get(base, a, 1D);
    }

    /**
     * Resolves sprite names through the block texture atlas of the running client.
     */
    static IBakedModel get(final IBakedModel base,
                            final FrameAppearance a,
                            final double scale) {
        return get(base, a, scale, name -> Minecraft.func_71410_x()
            .func_147117_R().func_110572_b(name));
    }

    static IBakedModel get(final IBakedModel base,
                            final FrameAppearance a,
                            final double scale,
                            final Function<String,
                                TextureAtlasSprite> sprites) {
        // With neither material set there is nothing to swap, so the shared base model is returned
        // and nothing is cached.
        if (a.front < 0 && a.interior < 0) {
            return base;
        }
        // Flags pack front as bit 1 and interior as bit 2. Two appearances that resolve to the
        // same sprites, flags and scale share one cached model.
        final Key key = new Key(base, sprites.apply(a.rail(
            "evmevel:blocks/space_doors/medium/double_frame_metal")), sprites.apply(
                a.interior("evmevel:blocks/programmable_glass/metal_side")),
                    (a.front >= 0 ? 1 : 0)
                    | (a.interior >= 0 ? 2 : 0), scale);
        FrameDoorModel m = CACHE.get(key);
        if (m != null) {
            return m;
        }
        m = new FrameDoorModel(key, a.front >= 0, a.interior >= 0);
        // Oversized models are handed back uncached, so they never add to retainedBytes.
        if (m.bytes > MAX_BYTES) {
            return m;
        }
        CACHE.put(key, m);
        retainedBytes += m.bytes;
        // Removes the eldest entries until both limits hold. The new model is last in order and at
        // most MAX_BYTES, so once it stands alone the loop stops and it is never evicted here.
        while (CACHE.size() > 256 || retainedBytes > MAX_BYTES) {
            final Iterator<Map.Entry<Key, FrameDoorModel>> old = CACHE.entrySet()
                .iterator();
            retainedBytes -= old.next().getValue().bytes;
            old.remove();
        }
        return m;
    }

    private FrameDoorModel(final Key key,
                            final boolean front,
                            final boolean inner) {
        this.faces = key.base;
        // First pass: the X/Y bounding box of every frame and interior quad over all seven lists,
        // which the edge choice and UV remap use later.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = -minX, minY = minX, maxY = -minX;
        // f = -1 stands for the quads with no facing; 0 to 5 are the facings by index.
        for (int f = -1; f < 6; f++) {
            EnumFacing side = f < 0 ? null : EnumFacing.func_82600_a(f);
            for (BakedQuad quad : key.base.func_188616_a(null, side, 0)) {
                if (!quad.func_187508_a().func_94215_i().endsWith(
                    "/double_frame_metal")
                        && !interiorQuad(quad, key.base)) {
                    continue;
                }
                int[] data = quad.func_178209_a();
                // Vertex data packs four vertices of equal length. Position floats sit at offsets
                // 0 to 2 of each vertex, and the UV floats at 4 and 5; a 28-int quad gives step 7.
                int step = data.length / 4;
                for (int v = 0; v < 4; v++) {
                    double x = Float.intBitsToFloat(
                        data[v * step]);
                    double y = Float.intBitsToFloat(
                        data[v * step + 1]);
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        for (int f = -1; f < 6; f++) {
            EnumFacing side = f < 0 ? null : EnumFacing.func_82600_a(f);
            List<BakedQuad> out = new ArrayList<BakedQuad>();
            for (BakedQuad quad : key.base.func_188616_a(null, side, 0)) {
                String name = quad.func_187508_a().func_94215_i();
                boolean frame = name.endsWith("/double_frame_metal");
                boolean broad = quad.func_178210_d().func_176740_k()
                    == EnumFacing.Axis.Z;
                // The front material goes only on frame quads facing along Z. Any other quad takes
                // the interior material if interiorQuad accepts it, and otherwise keeps its
                // sprite.
                boolean wanted = front && frame && broad;
                TextureAtlasSprite tex = wanted
                    ? key.front
                    : inner && interiorQuad(quad, key.base)
                        ? key.inner
                        : null;
                if (tex == null) {
                    // Untouched quads still count toward the estimate at 8 bytes per int plus 128;
                    // a 28-int quad adds 352.
                    bytes += quad.func_178209_a().length * 8 + 128;
                    out.add(quad);
                    continue;
                }
                // Sprites without edge textures are tiled instead: a copy with tint -1 and the old
                // sprite goes to DoorMaterialQuads, and each piece it returns is counted.
                if (!FrameEdgeTextures.authored(tex)) {
                    BakedQuad clean = new BakedQuad(quad.func_178209_a(), -1,
                        quad.func_178210_d(), quad.func_187508_a(),
                        quad.shouldApplyDiffuseLighting(),
                        quad.getFormat());
                    List<BakedQuad> parts = DoorMaterialQuads.tile(clean,
                        tex, key.scale);
                    for (BakedQuad part : parts) {
                        bytes += part.func_178209_a().length * 8 + 256;
                    }
                    out.addAll(parts);
                    continue;
                }
                // Cloned so the base model's shared vertex data is never written.
                int[] r = quad.func_178209_a().clone();
                bytes += r.length * 8 + 256;
                int step = r.length / 4;
                double sMinX = Double.POSITIVE_INFINITY;
                double sMaxX = -sMinX, sMinY = sMinX, sMaxY = -sMinX;
                double sMinZ = sMinX, sMaxZ = -sMinX;
                for (int v = 0; v < 4; v++) {
                    double x = Float.intBitsToFloat(
                        r[v * step]);
                    double y = Float.intBitsToFloat(
                        r[v * step + 1]);
                    double z = Float.intBitsToFloat(
                        r[v * step + 2]);
                    sMinX = Math.min(sMinX, x);
                    sMaxX = Math.max(sMaxX, x);
                    sMinY = Math.min(sMinY, y);
                    sMaxY = Math.max(sMaxY, y);
                    sMinZ = Math.min(sMinZ, z);
                    sMaxZ = Math.max(sMaxZ, z);
                }
                // A quad is horizontal if it faces along Y, or faces along Z and is at least as
                // wide as tall. A Z quad 1 wide and 0.125 tall is horizontal, so it becomes TOP or
                // BOTTOM.
                boolean horizontal =
                    quad.func_178210_d().func_176740_k()
                        == EnumFacing.Axis.Y
                    || quad.func_178210_d().func_176740_k()
                        == EnumFacing.Axis.Z
                        && sMaxX - sMinX >= sMaxY - sMinY;
                // The edge is picked by comparing the quad's centre with the frame box centre.
                // With the frame spanning Y 0 to 2, a horizontal quad centred at 1.9 gets TOP.
                int edge = horizontal
                    ? ((sMinY + sMaxY) / 2D
                        >= (minY + maxY) / 2D ? FrameEdgeTextures.TOP : FrameEdgeTextures.BOTTOM)
                    : ((sMinX + sMaxX) / 2D
                        >= (minX + maxX) / 2D ? FrameEdgeTextures.RIGHT : FrameEdgeTextures.LEFT);
                TextureAtlasSprite selected =
                    FrameEdgeTextures.edge(tex, edge);
                boolean mapped =
                    FrameEdgeTextures.authored(tex);
                TextureAtlasSprite edgeTex = selected;
                for (int v = 0; v < 4; v++) {
                    double x = Float.intBitsToFloat(
                        r[v * step]);
                    double y = Float.intBitsToFloat(
                        r[v * step + 1]);
                    double z = Float.intBitsToFloat(
                        r[v * step + 2]);
                    // Turns the atlas UV back into 0 to 16 coordinates of the old sprite, so they
                    // can be interpolated into the new sprite below.
                    double u = quad.func_187508_a().func_188537_a(
                        Float.intBitsToFloat(
                            r[v * step + 4]));
                    double vv = quad.func_187508_a().func_188536_b(
                        Float.intBitsToFloat(
                            r[v * step + 5]));
                    // With a box of nonzero size, u runs 0 to 16 along the whole frame: X for
                    // horizontal quads, inverted Y for vertical ones, so the top is 0. v spans the
                    // quad's depth when it has any. Otherwise it spans inverted Y for horizontal
                    // quads, or else X.
                    if (mapped && maxX > minX && maxY > minY) {
                        u = horizontal
                            ? (x - minX) / (maxX - minX) * 16D
                            : (maxY - y) / (maxY - minY) * 16D;
                        if (sMaxZ - sMinZ > 0.000001D) {
                            vv = (z - sMinZ) / (sMaxZ - sMinZ)
                                * 16D;
                        } else if (horizontal
                                && sMaxY > sMinY) {
                            vv = (sMaxY - y) / (sMaxY - sMinY)
                                * 16D;
                        } else if (sMaxX > sMinX) {
                            vv = (x - sMinX) / (sMaxX - sMinX)
                                * 16D;
                        }
                    }
                    r[v * step + 4] = Float.floatToRawIntBits(
                        edgeTex.func_94214_a(u));
                    r[v * step + 5] = Float.floatToRawIntBits(
                        edgeTex.func_94207_b(vv));
                }
                // Tint index -1 turns off tinting for the rebuilt quad.
                out.add(new BakedQuad(r, -1, quad.func_178210_d(),
                    edgeTex, quad.shouldApplyDiffuseLighting(),
                    quad.getFormat()));
            }
            quads.add(Collections.unmodifiableList(out));
        }
    }

    /**
     * Prepared on the first call and then reused by every caller of this shared cached model.
     */
    DoorQuadPlan plan() {
        if (!planReady) {
            plan = DoorQuadPlan.prepare(this);
            planReady = true;
        }
        return plan;
    }

    /**
     * Only the entry given on the first call is used; later calls return that mesh whatever entry
     * they pass.
     */
    OpaqueDoorBatch.Mesh batch(final DoorRenderModels.Entry e) {
        if (!batchReady) {
            batch = OpaqueDoorBatch.prepare(e, this);
            batchReady = true;
        }
        return batch;
    }

    /**
     * Drops every cached model and resets the byte count. Models already handed out keep their
     * quads.
     */
    static void clear() {
        CACHE.clear();
        retainedBytes = 0;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState s,
                                          EnumFacing f,
                                          long r) {
        // The block state and seed are ignored; a null facing selects index 0.
        return quads.get(f == null ? 0 : f.func_176745_a() + 1);
    }

    @Override
    public boolean func_177555_b() {
        return faces.func_177555_b();
    }

    @Override
    public boolean func_177556_c() {
        return faces.func_177556_c();
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        return faces.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return faces.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return ItemOverrideList.field_188022_a;
    }

    /**
     * Compares the base model and sprites by identity and the scale by exact ==; the hash uses
     * identity hashes to stay consistent with equals.
     */
    private static final class Key {
        final IBakedModel base;
        final TextureAtlasSprite front;
        final TextureAtlasSprite inner;
        final int flags;
        final double scale;

        Key(final IBakedModel base,
            final TextureAtlasSprite front,
            final TextureAtlasSprite inner,
            final int flags,
            final double scale) {
            this.base = base;
            this.front = front;
            this.inner = inner;
            this.flags = flags;
            this.scale = scale;
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(base),
                System.identityHashCode(front),
                System.identityHashCode(inner), flags, scale);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return base == k.base && front == k.front
                && inner == k.inner && flags == k.flags
                && scale == k.scale;
        }
    }

}
