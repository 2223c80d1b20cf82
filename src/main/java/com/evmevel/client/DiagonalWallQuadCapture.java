/*
 * Captures the vertices a renderer writes into a BufferBuilder and turns each group of four into
 * baked quads instead of buffering them. Position and normal calls rotate the data into a frame
 * fixed by the facing given to the constructor, while color and lighting calls are ignored. Each
 * completed quad is either emitted at once as a front face and a reversed back face, or handed to
 * a DiagonalQuadMerger. Callers set a sprite with texture before the vertices it applies to, and
 * call finish after the last whole quad to get the result list.
 */
package com.evmevel.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;

final class DiagonalWallQuadCapture extends BufferBuilder {
    private final List<BakedQuad> quads = new ArrayList<>();
    private final DiagonalQuadMerger merger;
    /**
     * Working data for the current quad: four vertices, each holding position x, y, z in block
     * units, texture u, v and normal x, y, z.
     */
    private final double[][] points = new double[4][8];
    private final int turns;
    /**
     * Index of the vertex being written, from 0 to 3; it returns to 0 after every fourth vertex
     * end.
     */
    private int vertex;
    private TextureAtlasSprite sprite;

    DiagonalWallQuadCapture(EnumFacing facing, boolean merge) {
        super(16);
        // Quarter turns derived from the facing's angle; & 3 keeps negative results in range, e.g.
        // angle 180 gives 0, 90 gives 1, 0 gives 2 and 270 gives -1 & 3 = 3.
        this.turns = ((int) (180.0f - facing.func_185119_l()) / 90) & 3;
        this.merger = merge ? new DiagonalQuadMerger() : null;
    }

    void texture(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public BufferBuilder func_181662_b(double x, double y, double z) {
        // Positions arrive in sixteenths and are scaled to 0..1 before turning about the block
        // centre: with one turn (x, z) maps to (z, 1 - x), so a corner at (16, y, 0) lands at (0,
        // y, 0).
        double rx = x / 16.0;
        double rz = z / 16.0;
        this.points[this.vertex][0] = this.turns == 1
                ? rz : this.turns == 2 ? 1.0 - rx : this.turns == 3 ? 1.0 - rz : rx;
        this.points[this.vertex][1] = y / 16.0;
        this.points[this.vertex][2] = this.turns == 1
                ? 1.0 - rx : this.turns == 2 ? 1.0 - rz : this.turns == 3 ? rx : rz;
        return this;
    }

    @Override
    public BufferBuilder func_187315_a(double u, double v) {
        this.points[this.vertex][3] = u;
        this.points[this.vertex][4] = v;
        return this;
    }

    /**
     * Color and lighting are dropped; add writes white and a zero second texture set instead.
     */
    @Override
    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public BufferBuilder func_187314_a(int skyLight, int blockLight) {
        return this;
    }

    @Override
    public BufferBuilder func_181663_c(float x, float y, float z) {
        // Quantize the normal to signed-byte precision.
        x = (byte) (int) (x * 127.0F) / 127.0F;
        y = (byte) (int) (y * 127.0F) / 127.0F;
        z = (byte) (int) (z * 127.0F) / 127.0F;
        // Normals turn the same way as positions, but with plain negation instead of 1 minus,
        // since directions carry no offset.
        double rx = x;
        double rz = z;
        this.points[this.vertex][5] = this.turns == 1
                ? rz : this.turns == 2 ? -rx : this.turns == 3 ? -rz : rx;
        this.points[this.vertex][6] = y;
        this.points[this.vertex][7] = this.turns == 1
                ? -rx : this.turns == 2 ? -rz : this.turns == 3 ? rx : rz;
        return this;
    }

    @Override
    public void func_181675_d() {
        // On the fourth vertex the quad is complete; quads sent to the merger need a deep copy
        // because points is overwritten by the next quad.
        if (++this.vertex == 4) {
            if (this.merger == null) {
                add(this.points, this.sprite, false);
                add(this.points, this.sprite, true);
            } else {
                double[][] copy = new double[4][];
                for (int index = 0; index < 4; index++) {
                    copy[index] = this.points[index].clone();
                }
                this.merger.add(new DiagonalQuadMerger.Face(this.sprite, copy));
            }
            this.vertex = 0;
        }
    }

    private void add(double[][] points, TextureAtlasSprite sprite, boolean reverse) {
        VertexFormat format = DefaultVertexFormats.field_176599_b;
        UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
        builder.setTexture(sprite);
        builder.setApplyDiffuseLighting(false);
        // The quad's orientation comes from the first vertex's normal.
        builder.setQuadOrientation(EnumFacing.func_176737_a(
                (float) points[0][5], (float) points[0][6], (float) points[0][7]));
        for (int vertex = 0; vertex < 4; vertex++) {
            // Because - binds tighter than &, reverse visits vertices 0, 3, 2, 1, which flips the
            // winding while keeping vertex 0 first, so the second quad faces the other way.
            double[] point = points[reverse ? 4 - vertex & 3 : vertex];
            for (int element = 0; element < format.func_177345_h(); element++) {
                switch (format.func_177348_c(element).func_177375_c()) {
                    case POSITION:
                        builder.put(element,
                                (float) point[0], (float) point[1], (float) point[2], 1f);
                        break;
                    case COLOR:
                        builder.put(element, 1f, 1f, 1f, 1f);
                        break;
                    case UV:
                        // Only the first texture set gets the sprite u and v; any other set is
                        // zero.
                        if (format.func_177348_c(element).func_177369_e() == 0) {
                            builder.put(element, (float) point[3], (float) point[4], 0f, 1f);
                        } else {
                            builder.put(element, 0f, 0f, 0f, 1f);
                        }
                        break;
                    case NORMAL:
                        builder.put(element,
                                (float) point[5], (float) point[6], (float) point[7], 0f);
                        break;
                    default:
                        // Elements the capture has no data for are put with no values.
                        builder.put(element);
                        break;
                }
            }
        }
        BakedQuad quad = builder.build();
        quad.func_178209_a();
        quads.add(quad);
    }

    List<BakedQuad> finish() {
        // A partial quad means the vertex count was not a multiple of four, so it is rejected
        // rather than dropped.
        if (this.vertex != 0) throw new IllegalStateException("Incomplete diagonal quad");
        if (this.merger != null) {
            // Merged faces are emitted only here, each as a front and reversed pair like unmerged
            // quads.
            for (DiagonalQuadMerger.Face face : this.merger.faces()) {
                add(face.points, face.sprite, false);
                add(face.points, face.sprite, true);
            }
        }
        return Collections.unmodifiableList(quads);
    }
}
