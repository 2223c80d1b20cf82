/*
 * Produces the baked quads for one glass pane orientation and depth in one of two ways. build()
 * makes flat quads on fixed planes, and mapped() remaps the vertex array of a StaticSurfaceMesh.
 * Both paths first check the vertex format with supports(). They then write position, color,
 * texture and an optional normal into int arrays laid out by that format's offsets. The rotated
 * flag swaps the X and Z axes, and PanelDepth.offset(proportion) moves the surfaces along the
 * pane's depth. bytes() sizes the finished mesh from its quad count and stride.
 */
package com.evmevel.client;

import com.evmevel.blocks.PanelDepth;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;

/**
 * Immutable native terrain quads for one pane orientation and depth, written
 * in a supported block vertex format. Unsupported formats are rejected when
 * the mesh is built.
 */
final class GlassPaneTerrainMesh {
    final List<BakedQuad> quads;
    final VertexFormat format;
    final TextureAtlasSprite sprite;
    /**
     * opaque is always false for built meshes; for mapped meshes it carries the terrainVbo
     * argument.
     */
    final boolean rotated, singleSurface, opaque;
    /**
     * Holds the raw proportion argument, not the block-unit shift that is derived from it.
     */
    final int depth;

    /**
     * Single meshes get one surface on the centre plane 0.5. Other meshes get two surfaces at
     * 0.4375 and 0.5625, one sixteenth either side of the centre. Each plane is moved by half and
     * gets a front and a back quad, giving 2 or 4 quads.
     */
    private GlassPaneTerrainMesh(boolean rotated, int proportion, TextureAtlasSprite sprite, boolean single, VertexFormat format) {
        this.rotated = rotated;
        this.depth = proportion;
        this.sprite = sprite;
        singleSurface = single;
        opaque = false;
        this.format = new VertexFormat(format);
        List<BakedQuad> result = new ArrayList<>(single ? 2 : 4);
        double half = PanelDepth.offset(proportion) / 16.0D;
        int sides = single ? 1 : 2;
        for (int side = 0; side < sides; side++) {
            // Example: if PanelDepth.offset returns 2, half is 0.125, and a double pane's planes
            // land at 0.5625 and 0.6875.
            double plane = (single ? 0.5D : side == 0 ? 0.4375D : 0.5625D) + half;
            result.add(quad(plane, true));
            result.add(quad(plane, false));
        }
        quads = Collections.unmodifiableList(result);
    }

    /**
     * Used only by mapped(), which has already checked the format and wrapped the list, so both
     * are stored as given.
     */
    private GlassPaneTerrainMesh(boolean rotated, int proportion, TextureAtlasSprite sprite, VertexFormat format, List<BakedQuad> quads, boolean opaque) {
        this.rotated = rotated;
        this.depth = proportion;
        this.sprite = sprite;
        singleSurface = false;
        this.format = format;
        this.quads = quads;
        this.opaque = opaque;
    }

    /**
     * Converts each 32-float group of the source array into one quad. Source units are sixteenths
     * of a block. Every vertex is set to white, with its alpha taken from maximumIntensity.
     */
    static GlassPaneTerrainMesh mapped(boolean rotated, int proportion, TextureAtlasSprite sprite,
                                       StaticSurfaceMesh source, float maximumIntensity,
                                       boolean terrainVbo, VertexFormat authoritative) {
        // Both checks throw before any quad is built, so a bad call produces no partial mesh.
        if (sprite == null || source == null) throw new IllegalArgumentException("Missing pane artwork");
        if (!supports(authoritative)) throw new IllegalArgumentException("Unsupported native pane vertex format");
        VertexFormat format = new VertexFormat(authoritative);
        float[] vertices = source.vertexArray();
        // The format offsets are divided by four to index int slots of data.
        int stride = format.func_181719_f(), color = format.func_177340_e() / 4;
        int texture = format.func_177344_b(0) / 4;
        // The alpha is rounded and clamped to 0..255. For example, 0.5 gives 127.5, which rounds
        // to 128; 1.2 gives 255; a negative value gives 0.
        int alpha = Math.max(0, Math.min(255, Math.round(maximumIntensity * 255.0F)));
        // Puts the alpha in the high byte on little-endian hosts and in the low byte otherwise, so
        // the int's bytes in memory read 255, 255, 255, alpha either way.
        int packed = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                ? alpha << 24 | 0x00ffffff : 0xffffff00 | alpha;
        double half = PanelDepth.offset(proportion) / 16.0D;
        List<BakedQuad> result = new ArrayList<>(vertices.length / 32);
        // Each source quad is 4 vertices of 8 floats: position, uv, normal.
        for (int base = 0; base + 32 <= vertices.length; base += 32) {
            int[] data = new int[stride * 4];
            float nx = 0.0F, nz = 0.0F;
            for (int vertex = 0; vertex < 4; vertex++) {
                // Example: vertex 2 of the group at base 32 starts at float 48, and it fills ints
                // 2*stride onward in data.
                int position = base + vertex * 8, destination = vertex * stride;
                float u = vertices[position], v = vertices[position + 1];
                float depth = vertices[position + 2];
                // Unrotated, X is u/16 and Z is depth/16 + half. Rotated, X is 1 - depth/16 - half
                // and Z is u/16, and the normal is turned with it (nx = -z, nz = x). For example,
                // a depth of 8 with half 0 lands on the centre plane 0.5 in both cases.
                double blockX, blockY = v / 16.0D, blockZ;
                if (rotated) {
                    blockX = 1.0D - depth / 16.0D - half;
                    blockZ = u / 16.0D;
                    nx = -vertices[position + 7];
                    nz = vertices[position + 5];
                } else {
                    blockX = u / 16.0D;
                    blockZ = depth / 16.0D + half;
                    nx = vertices[position + 5];
                    nz = vertices[position + 7];
                }
                data[destination] = Float.floatToRawIntBits((float) blockX);
                data[destination + 1] = Float.floatToRawIntBits((float) blockY);
                data[destination + 2] = Float.floatToRawIntBits((float) blockZ);
                data[destination + color] = packed;
                data[destination + texture] = Float.floatToRawIntBits(vertices[position + 3]);
                data[destination + texture + 1] = Float.floatToRawIntBits(vertices[position + 4]);
                // x, y and z are scaled to ±127 and stored as bytes in bits 0-7, 8-15 and 16-23.
                // For example, nx = -1 gives -127 & 0xff = 0x81.
                if (format.func_177350_b()) {
                    data[destination + format.func_177342_c() / 4] =
                            Math.round(nx * 127.0F) & 0xff | (Math.round(vertices[position + 6] * 127.0F) & 0xff) << 8
                                    | (Math.round(nz * 127.0F) & 0xff) << 16;
                }
            }
            // nx and nz are overwritten for each vertex, so the last vertex's normal picks the
            // face. The larger of |nx| and |nz| picks the axis, and a tie goes to X. For example,
            // nx = 0 and nz = -1 gives NORTH.
            EnumFacing side = Math.abs(nx) >= Math.abs(nz)
                    ? nx >= 0.0F ? EnumFacing.EAST : EnumFacing.WEST
                    : nz >= 0.0F ? EnumFacing.SOUTH : EnumFacing.NORTH;
            // func_178209_a is overridden to hand back the data array built above.
            result.add(new BakedQuad(data, -1, side, sprite, false, format) {
                @Override
                public int[] func_178209_a() {
                    return data;
                }
            });
        }
        return new GlassPaneTerrainMesh(rotated, proportion, sprite, format,
                Collections.unmodifiableList(result), terrainVbo);
    }

    /**
     * Checks the sprite and the format, then lets the constructor lay out one or two surfaces of
     * front and back quads.
     */
    static GlassPaneTerrainMesh build(boolean rotated, int proportion, TextureAtlasSprite sprite,
                                      boolean single, VertexFormat authoritative) {
        if (sprite == null) throw new IllegalArgumentException("Missing pane atlas sprite");
        if (!supports(authoritative)) throw new IllegalArgumentException("Unsupported native pane vertex format");
        return new GlassPaneTerrainMesh(rotated, proportion, sprite, single, authoritative);
    }

    /**
     * Accepts a format only if func_177338_f() is positive and a multiple of four, and it has
     * position, color, first UV and second UV elements. Each element must sit at an offset that is
     * a multiple of four, which lets the quad writers divide offsets by four.
     */
    static boolean supports(VertexFormat format) {
        if (format == null || format.func_177338_f() <= 0 || (format.func_177338_f() & 3) != 0) return false;
        boolean position = false, color = false, texture = false, lightmap = false;
        for (int element = 0; element < format.func_177345_h(); element++) {
            VertexFormatElement value = format.func_177348_c(element);
            int offset = format.func_181720_d(element), components = value.func_177370_d();
            VertexFormatElement.EnumType type = value.func_177367_b();
            switch (value.func_177375_c()) {
                case POSITION:
                    // Position must come first, at offset 0, as three floats, with func_177369_e()
                    // equal to 0.
                    if (value.func_177369_e() != 0 || offset != 0 || type != VertexFormatElement.EnumType.FLOAT
                            || components != 3) return false;
                    position = true;
                    break;
                case COLOR:
                    if (value.func_177369_e() != 0 || (offset & 3) != 0 || type != VertexFormatElement.EnumType.UBYTE
                            || components != 4) return false;
                    color = true;
                    break;
                case UV:
                    // UV elements are told apart by func_177369_e(): 0 must be two floats and 1
                    // must be two shorts. Any other value passes without being checked.
                    if (value.func_177369_e() == 0) {
                        if ((offset & 3) != 0 || type != VertexFormatElement.EnumType.FLOAT || components != 2)
                            return false;
                        texture = true;
                    } else if (value.func_177369_e() == 1) {
                        if ((offset & 3) != 0 || type != VertexFormatElement.EnumType.SHORT || components != 2)
                            return false;
                        lightmap = true;
                    }
                    break;
                // A normal is optional. If it is present, it must be three signed bytes, or the
                // whole format is rejected.
                case NORMAL:
                    if (value.func_177369_e() != 0 || (offset & 3) != 0 || type != VertexFormatElement.EnumType.BYTE
                            || components != 3) return false;
                    break;
                default:
                    break;
            }
        }
        // All four flags are required. For example, a format without the short UV element fails
        // here even if everything else matches.
        return position && color && texture && lightmap;
    }

    /**
     * Builds one unit square in the pane plane with white, full-alpha color. The front quad walks
     * the corners in reverse, 0, 3, 2, 1, because (4 - vertex) & 3 binds as written, so its
     * winding faces the other way from the back quad.
     */
    private BakedQuad quad(double materialSurface, boolean front) {
        int stride = format.func_181719_f(), color = format.func_177340_e() / 4;
        int texture = format.func_177344_b(0) / 4;
        int[] data = new int[stride * 4];
        int nx = rotated ? front ? 1 : -1 : 0;
        int nz = rotated ? 0 : front ? -1 : 1;
        for (int vertex = 0; vertex < 4; vertex++) {
            int source = front ? 4 - vertex & 3 : vertex;
            // Corners 1 and 2 have u = 1, and corners 2 and 3 have v = 1, which gives (0,0),
            // (1,0), (1,1), (0,1).
            float u = source == 1 || source == 2 ? 1.0F : 0.0F;
            float v = source < 2 ? 0.0F : 1.0F;
            int destination = vertex * stride;
            data[destination] = Float.floatToRawIntBits(rotated ? (float) (1.0D - materialSurface) : u);
            data[destination + 1] = Float.floatToRawIntBits(v);
            data[destination + 2] = Float.floatToRawIntBits(rotated ? u : (float) materialSurface);
            data[destination + color] = -1;
            data[destination + texture] = Float.floatToRawIntBits(sprite.func_94214_a(u * 16.0F));
            // The texture v is flipped with 1 - v, so the bottom of the quad (v = 0) samples the
            // sprite at coordinate 16.
            data[destination + texture + 1] = Float.floatToRawIntBits(sprite.func_94207_b((1.0F - v) * 16.0F));
            // Only the x and z bytes are set; the y byte stays 0. The front normal is +X when
            // rotated and -Z otherwise, and this matches the face chosen below.
            if (format.func_177350_b())
                data[destination + format.func_177342_c() / 4] = nx * 127 & 0xff | (nz * 127 & 0xff) << 16;
        }
        EnumFacing face = rotated ? front ? EnumFacing.EAST : EnumFacing.WEST
                : front ? EnumFacing.NORTH : EnumFacing.SOUTH;
        return new BakedQuad(data, -1, face, sprite, false, format) {
            @Override public int[] func_178209_a() { return data; }
        };
    }

    /**
     * Example: four quads with a stride of 7 give 160 + 4 * (256 + 112) = 1632.
     */
    int bytes() { return 160 + quads.size() * (256 + 16 * format.func_181719_f()); }
}
