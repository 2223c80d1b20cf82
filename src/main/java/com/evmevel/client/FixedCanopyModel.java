/*
 * Bakes canopy faces into block-model quads and serves them through chunk rendering. A Mesh is
 * built from a tile: it poses the tile's faces, splits them into solid and translucent quad lists,
 * and records the inputs that matches later compares. add turns one face, or a fan slice of one,
 * into a single BakedQuad with a rotated position, a computed normal, a sprite UV and an alpha
 * colour. The model reads the Mesh from the extended block state and returns the list for the
 * current render layer; the item-facing properties come from the wrapped delegate model.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockFixedCanopyGlass;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;
import net.minecraftforge.common.property.IExtendedBlockState;

final class FixedCanopyModel implements IBakedModel {
    /**
     * Immutable once built and shared through the FixedCanopyChunks cache, so its lists must never
     * be changed by callers.
     */
    static final class Mesh {
        final List<CanopyMesh.Face> source;
        final String settings;
        final EnumFacing facing;
        final boolean centered;
        final boolean visible;
        final boolean displaysEnabled;
        final List<BakedQuad> solid;
        final List<BakedQuad> glass;

        /**
         * Builds as if framebuffers are available, so display faces are left out whenever the tile
         * has a display.
         */
        Mesh(TileEntityCanopy tile) {
            this(tile, true);
        }

        Mesh(TileEntityCanopy tile, boolean framebuffers) {
            displaysEnabled = framebuffers && tile.large.hasDisplay();
            source = tile.baseFaces();
            settings = tile.large.key();
            facing = tile.facing();
            centered = tile.centeredPlacement;
            visible = tile.draws();
            List<BakedQuad> solidQuads = new ArrayList<>();
            List<BakedQuad> glassQuads = new ArrayList<>();
            // An invisible tile still gets a Mesh, with both lists empty.
            for (CanopyMesh.Face face : visible ? new CanopyRenderGeometry(source).posed(tile.block().kind,
                1, tile.large, 0.0, tile.centeredPlacement) : Collections.<CanopyMesh.Face>emptyList()) {
                // Display faces are drawn separately when framebuffers are available
                if (displaysEnabled && face.display != null) continue;
                // Each face goes entirely into one layer, depending on its finish; the face's
                // opacity becomes the vertex alpha.
                List<BakedQuad> output = CanopyFinishes.translucent(face, tile.large) ? glassQuads : solidQuads;
                float alpha = CanopyFinishes.opacity(face, tile.large);
                if (face.vertices.length == 4) {
                    add(output, face, new int[] {0, 1, 2, 3}, facing, alpha);
                    // The reversed index order flips the winding, so the back side is also drawn.
                    if (face.doubleSided) add(output, face, new int[] {3, 2, 1, 0}, facing, alpha);
                } else for (int i = 1; i < face.vertices.length - 1; i++) {
                    // Fan-triangulate other polygons into degenerate quads
                    add(output, face, new int[] {0, i, i + 1, i + 1}, facing, alpha);
                    // n vertices give n-2 slices; for example, a pentagon gives {0,1,2,2},
                    // {0,2,3,3} and {0,3,4,4}. Faces with fewer than three vertices give none.
                    if (face.doubleSided) add(output, face, new int[] {i + 1, i + 1, i, 0}, facing, alpha);
                }
            }
            solid = Collections.unmodifiableList(solidQuads);
            glass = Collections.unmodifiableList(glassQuads);
        }

        /**
         * source is compared by identity, so a new baseFaces list forces a rebuild even if its
         * contents are equal. mask and roofMask are not compared here.
         */
        boolean matches(TileEntityCanopy tile, boolean framebuffers) {
            return displaysEnabled == (framebuffers && tile.large.hasDisplay()) && visible == tile.draws() &&
                centered == tile.centeredPlacement && source == tile.baseFaces() && facing == tile.facing() &&
                settings.equals(tile.large.key());
        }

        // Rough memory estimate used as the cache weight
        int bytes() {
            // Example: a quad whose vertex data holds 28 ints adds 28*4+384 = 496, and a
            // four-vertex source face adds 128+4*96 = 512.
            int n = 128;
            for (BakedQuad q : solid) n += q.func_178209_a().length * 4 + 384;
            for (BakedQuad q : glass) n += q.func_178209_a().length * 4 + 384;
            for (CanopyMesh.Face f : source) n += 128 + f.vertices.length * 96;
            return n;
        }
    }

    static void add(List<BakedQuad> out, CanopyMesh.Face face, int[] indices, EnumFacing facing, float alpha) {
        // Built from the default block format, the same format FixedCanopyChunks compares against.
        VertexFormat format = new VertexFormat(DefaultVertexFormats.field_176600_a);
        // A material with a namespace is used as-is; otherwise it is looked up under the mod's
        // canopy texture folder.
        String name = face.material.contains(":") ? face.material : "evmevel:blocks/canopy/" + face.material;
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R().func_110572_b(name);
        Vec3d[] p = new Vec3d[4];
        for (int i = 0; i < 4; i++) p[i] = CanopyMesh.rotate(face.vertices[indices[i]], facing);
        // The normal is the normalized cross product of the edges from p0 to p1 and from p0 to p2.
        Vec3d normal = p[1].func_178788_d(p[0]).func_72431_c(p[2].func_178788_d(p[0])).func_72432_b();
        // Degenerate quads take their normal from the other triangle
        if (normal.func_189985_c() < 1e-16) normal = p[2].func_178788_d(p[0]).func_72431_c(p[3].func_178788_d(p[0])).func_72432_b();
        UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
        builder.setTexture(sprite);
        builder.setQuadTint(-1);
        builder.setApplyDiffuseLighting(false);
        // The quad is assigned the axis direction closest to its normal.
        builder.setQuadOrientation(EnumFacing.func_176737_a((float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c));
        for (int v = 0; v < 4; v++) for (int e = 0; e < format.func_177345_h(); e++) {
            VertexFormatElement element = format.func_177348_c(e);
            switch (element.func_177375_c()) {
                case POSITION:
                    builder.put(e, (float) p[v].field_72450_a, (float) p[v].field_72448_b, (float) p[v].field_72449_c, 1f);
                    break;
                case COLOR:
                    builder.put(e, 1f, 1f, 1f, alpha);
                    break;
                case NORMAL:
                    builder.put(e, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c, 0f);
                    break;
                case UV:
                    // Only UV set 0 carries the sprite texture. The face UV in 0..1 is scaled to
                    // the sprite's 0..16 range, with v flipped; other UV sets, such as the
                    // lightmap, get zeros.
                    if (element.func_177369_e() == 0) builder.put(e, sprite.func_94214_a(face.uv[indices[v]][0] * 16.0),
                        sprite.func_94207_b((1.0 - face.uv[indices[v]][1]) * 16.0), 0f, 1f);
                    else builder.put(e, 0f, 0f, 0f, 1f);
                    break;
                default:
                    builder.put(e);
            }
        }
        BakedQuad packed = builder.build();
        // Repacked as a plain untinted BakedQuad without diffuse shading, keeping the built vertex
        // data, face and sprite.
        out.add(new BakedQuad(packed.func_178209_a(), -1, packed.func_178210_d(), sprite, false, format));
    }

    private final IBakedModel delegate;

    FixedCanopyModel(IBakedModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long random) {
        // Only the general (null-side) quads are served; cull-face requests and states without the
        // mesh property get nothing.
        if (side != null || !(state instanceof IExtendedBlockState)) return Collections.emptyList();
        if (WorldSceneBenchmark.omitGlazing() && MinecraftForgeClient.getRenderLayer() == BlockRenderLayer.TRANSLUCENT) {
            return Collections.emptyList();
        }
        Object value = ((IExtendedBlockState) state).getValue(BlockFixedCanopyGlass.MESH);
        if (!(value instanceof Mesh)) return Collections.emptyList();
        Mesh mesh = (Mesh) value;
        // The translucent layer gets the glass list, and any other layer gets the solid list.
        return MinecraftForgeClient.getRenderLayer() == BlockRenderLayer.TRANSLUCENT ? mesh.glass : mesh.solid;
    }

    @Override
    public boolean func_177555_b() {
        // Ambient occlusion is off, so vertex alpha and colour reach the quads unshaded.
        return false;
    }

    @Override
    public boolean func_177556_c() {
        return true;
    }

    @Override
    public boolean func_188618_c() {
        return false;
    }

    @Override
    public TextureAtlasSprite func_177554_e() {
        // Particle texture, transforms and overrides come from the wrapped model, because this
        // model only supplies block quads.
        return delegate.func_177554_e();
    }

    @Override
    public ItemCameraTransforms func_177552_f() {
        return delegate.func_177552_f();
    }

    @Override
    public ItemOverrideList func_188617_f() {
        return delegate.func_188617_f();
    }
}
