package com.evmevel.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;

/** Baked item model with fixed unsided quads and the base model's transforms, optionally padded. */
final class ItemAppearanceMesh implements IBakedModel {
    private final IBakedModel base;
    private final List<BakedQuad> quads;
    private final TextureAtlasSprite particle;
    private final ItemCameraTransforms transforms;
    final long bytes;

    ItemAppearanceMesh(IBakedModel base, List<BakedQuad> quads,
            TextureAtlasSprite particle, boolean pad) {
        this.base = base;
        // The caller's list is copied, so later changes to it do not reach the model.
        this.quads = Collections.unmodifiableList(new ArrayList<>(quads));
        this.particle = particle;
        transforms = pad ? ControlItemPadding.fit(this, base.func_177552_f())
                : base.func_177552_f();
        bytes = 512L + ItemVariantModels.quadBytes(quads);
    }

    /**
     * Side -1 collects the unsided quads, 0..5 collect each face in EnumFacing index order. The
     * random seed is fixed at 0.
     */
    static List<BakedQuad> all(IBakedModel model) {
        List<BakedQuad> out = new ArrayList<>();
        // -1 collects the unsided quads, 0..5 each face
        for (int side = -1; side < 6; side++) {
            out.addAll(model.func_188616_a(null,
                    side < 0 ? null : EnumFacing.func_82600_a(side), 0));
        }
        return out;
    }

    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        // Every stored quad is unsided, so any face query gets an empty list.
        return side == null ? quads : Collections.emptyList();
    }
    /**
     * Only this flag follows the base model; the next two are fixed answers.
     */
    @Override public boolean func_177555_b() { return base.func_177555_b(); }
    @Override public boolean func_177556_c() { return true; }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return particle; }
    @Override public ItemCameraTransforms func_177552_f() { return transforms; }
    /**
     * No per-stack overrides are applied; the library's shared default list is returned.
     */
    @Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }

    /** Collects drawn quads as baked quads, each bound to the material sprite its UVs fall in. */
    static final class Capture extends BufferBuilder {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();
        /**
         * Per vertex: 0-2 position, 3-4 UV, 5-7 normal, 8-11 RGBA colour.
         */
        private final float[][] points = new float[4][12];
        private final double scaleX, scaleY, scaleZ, offsetX, offsetZ;
        private int vertex;

        Capture(double scaleX, double scaleY, double scaleZ, double offsetX, double offsetZ,
                TextureAtlasSprite... materials) {
            super(16);
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
            this.offsetX = offsetX;
            this.offsetZ = offsetZ;
            // Null materials are skipped. Each material and its four edge cuts from
            // FrameEdgeTextures are added once, in order, and that order decides which sprite wins
            // when UV boxes overlap.
            for (TextureAtlasSprite material : materials) {
                if (material != null) {
                    if (!sprites.contains(material)) sprites.add(material);
                    for (int edge = 0; edge < 4; edge++) {
                        TextureAtlasSprite cut = FrameEdgeTextures.edge(material, edge);
                        if (!sprites.contains(cut)) sprites.add(cut);
                    }
                }
            }
        }

        @Override
        public BufferBuilder func_181662_b(double x, double y, double z) {
            float[] p = points[vertex];
            p[0] = (float) (x * scaleX + offsetX);
            // Y is scaled but never offset.
            p[1] = (float) (y * scaleY);
            p[2] = (float) (z * scaleZ + offsetZ);
            // Every new position resets the colour to opaque white, so a colour call must follow
            // the position to take effect.
            Arrays.fill(p, 8, 12, 1F);
            return this;
        }

        @Override
        public BufferBuilder func_187315_a(double u, double v) {
            points[vertex][3] = (float) u;
            points[vertex][4] = (float) v;
            return this;
        }

        @Override
        public BufferBuilder func_181663_c(float x, float y, float z) {
            // Dividing by the scale and renormalising keeps normals perpendicular under axis
            // scaling. Example: scaleX 2 turns (0.707, 0.707, 0) into (0.354, 0.707, 0), which
            // normalises to (0.447, 0.894, 0).
            double nx = x / scaleX, ny = y / scaleY, nz = z / scaleZ;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            points[vertex][5] = (float) (nx / len);
            points[vertex][6] = (float) (ny / len);
            points[vertex][7] = (float) (nz / len);
            return this;
        }

        @Override
        public BufferBuilder func_181669_b(int r, int g, int b, int a) {
            // Byte channels map to 0..1; 255 becomes 1.0.
            return func_181666_a(r / 255F, g / 255F, b / 255F, a / 255F);
        }

        @Override
        public BufferBuilder func_181666_a(float r, float g, float b, float a) {
            float[] p = points[vertex];
            p[8] = r;
            p[9] = g;
            p[10] = b;
            p[11] = a;
            return this;
        }

        @Override
        public BufferBuilder func_187314_a(int a, int b) {
            // Lightmap coordinates are dropped; the built quad holds no light data.
            return this;
        }

        @Override
        public void func_181675_d() {
            // Nothing is built until the fourth vertex ends.
            if (++vertex < 4) return;
            TextureAtlasSprite sprite = null;
            for (TextureAtlasSprite candidate : sprites) {
                boolean contains = true;
                for (float[] p : points) {
                    // All four UVs must lie inside the candidate's box, with a tolerance of
                    // 0.000001 on each edge.
                    contains &= p[3] >= candidate.func_94209_e() - 0.000001D
                            && p[3] <= candidate.func_94212_f() + 0.000001D
                            && p[4] >= candidate.func_94206_g() - 0.000001D
                            && p[4] <= candidate.func_94210_h() + 0.000001D;
                }
                if (contains) {
                    sprite = candidate;
                    break;
                }
            }
            if (sprite == null) {
                throw new IllegalStateException("Item surface samples outside its material sprites");
            }

            // Each quad gets its own copy of the library's item vertex format.
            VertexFormat format = new VertexFormat(DefaultVertexFormats.field_176599_b);
            UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
            builder.setTexture(sprite);
            builder.setQuadTint(-1);
            builder.setApplyDiffuseLighting(false);
            // The quad's facing is the direction nearest to the first vertex's normal.
            builder.setQuadOrientation(EnumFacing.func_176737_a(
                    points[0][5], points[0][6], points[0][7]));
            for (float[] p : points) {
                for (int element = 0; element < format.func_177345_h(); element++) {
                    switch (format.func_177348_c(element).func_177375_c()) {
                        case POSITION:
                            builder.put(element, p[0], p[1], p[2], 1F);
                            break;
                        case COLOR:
                            builder.put(element, p[8], p[9], p[10], p[11]);
                            break;
                        case NORMAL:
                            builder.put(element, p[5], p[6], p[7], 0F);
                            break;
                        case UV:
                            // Only UV set 0 carries the recorded coordinates. Any other UV element
                            // is filled with zeros.
                            if (format.func_177348_c(element).func_177369_e() == 0) {
                                builder.put(element, p[3], p[4], 0F, 1F);
                            } else {
                                builder.put(element, 0F, 0F, 0F, 1F);
                            }
                            break;
                        default:
                            // Elements this capture does not record are put with no values.
                            builder.put(element);
                            break;
                    }
                }
            }
            BakedQuad packed = builder.build();
            // The packed vertex data is rewrapped with tint -1 and diffuse lighting off, bound to
            // the matched sprite.
            quads.add(new BakedQuad(packed.func_178209_a(), -1, packed.func_178210_d(),
                    sprite, false, format));
            // The counter restarts only after a quad is stored.
            vertex = 0;
        }

        List<BakedQuad> finish() {
            // A partially written quad makes finish fail instead of being dropped.
            if (vertex != 0) throw new IllegalStateException("Incomplete item surface");
            return quads;
        }
    }
}
