/*
 * Bakes the three-by-four gate artwork models into static meshes once, then redraws them per gate
 * from a mask. The constructor bakes every face of each model into one base mesh and keeps the
 * baked quads grouped by element, so connector meshes can clip just the elements a connector
 * names. Connectors get geometry only when a model matches the canonical shape exactly; otherwise
 * each connector mesh is captured empty. Each finished mesh adds to a running byte total that
 * aborts construction past MAX_BYTES. emit then picks one base mesh and at most two connector
 * meshes per gate.
 */
package com.evmevel.client;

import com.evmevel.segmented.SegmentedGateConnectorUV;
import com.evmevel.segmented.SegmentedGateModels;
import com.evmevel.segmented.SegmentedGateShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockPart;
import net.minecraft.client.renderer.block.model.BlockPartFace;
import net.minecraft.client.renderer.block.model.BlockPartRotation;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.ModelBlock;
import net.minecraft.client.renderer.block.model.ModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

/** Twelve base meshes plus ninety-six clipped connector meshes. */
public final class SegmentedGateMeshes {
    /**
     * Ceiling on the summed cache size of all 108 meshes; retain throws as soon as the running
     * total passes it.
     */
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    private final StaticSurfaceMesh[][] base = new StaticSurfaceMesh[3][4];
    /**
     * Indexed by kind, own part, peer part and side; side 0 is the connector toward the gate below
     * (mask bit 4), side 1 toward the gate above (mask bit 8).
     */
    private final StaticSurfaceMesh[][][][] connectors =
        new StaticSurfaceMesh[3][4][4][2];
    /**
     * Starts with a fixed 1024-byte allowance, so slightly less than MAX_BYTES is left for meshes.
     */
    private long retained = 16 * 64;

    /**
     * Only the low two bits choose the slot: 0 gives 0, 1 gives 3, 2 gives 1 and 3 gives 2, the
     * inverse of the {0,2,3,1} table below. Mask 6 has low bits 2, so it lands in slot 1. Bits 4
     * and 8 are ignored here, and any higher bit throws.
     */
    private static int part(int mask) {
        if ((mask & ~0xF) != 0) {
            throw new IllegalArgumentException("Gate mask");
        }
        return (mask & 3) == 0 ? 0 : (mask & 3) == 1 ? 3 : (mask & 3) == 2 ? 1 : 2;
    }

    private static void kind(int kind) {
        if (kind < 0 || kind > 2) {
            throw new IllegalArgumentException("Gate kind");
        }
    }

    public long retainedBytes() {
        return retained;
    }

    public int baseVertices(int kind, int mask) {
        kind(kind);
        // Counts the base mesh only, not connectors.
        return base[kind][part(mask)].vertexCount();
    }

    public SegmentedGateMeshes(ModelBlock[][] models,
                               Function<String, TextureAtlasSprite> sprites) {
        if (models == null || models.length != 3 || sprites == null) {
            throw new IllegalArgumentException("Gate artwork models");
        }
        FaceBakery bakery = new FaceBakery();
        for (int kind = 0; kind < 3; kind++) {
            if (models[kind] == null || models[kind].length != 4) {
                throw new IllegalArgumentException("Gate artwork variants");
            }
            for (int part = 0; part < 4; part++) {
                ModelBlock model = models[kind][part];
                if (model == null
                    || model.func_178298_a().size() > 128) {
                    throw new IllegalArgumentException("Gate artwork capacity");
                }
                // One list per element in model order, so a connector's element index finds that
                // element's baked quads.
                List<List<BakedQuad>> faces = new ArrayList<>();
                StaticSurfaceMesh.Capture capture =
                    StaticSurfaceMesh.capture();
                for (BlockPart element : model.func_178298_a()) {
                    List<BakedQuad> elementFaces = new ArrayList<>();
                    faces.add(elementFaces);
                    for (Map.Entry<EnumFacing, BlockPartFace> face
                        : element.field_178240_c.entrySet()) {
                        // A face whose texture resolves to no sprite aborts the whole
                        // construction.
                        TextureAtlasSprite sprite = sprites.apply(
                            model.func_178308_c(face.getValue().field_178242_d));
                        if (sprite == null) {
                            throw new IllegalArgumentException(
                                "Missing gate sprite");
                        }
                        BakedQuad quad = bakery.func_178414_a(
                            element.field_178241_a, element.field_178239_b,
                            face.getValue(), sprite, face.getKey(),
                            ModelRotation.X0_Y0, element.field_178237_d, false,
                            element.field_178238_e);
                        elementFaces.add(quad);
                        append(capture, quad);
                    }
                }
                base[kind][part] = capture.finish();
                retain(base[kind][part]);
                // Recovers the mask this slot was loaded for, matching part: slot 1 is mask 2,
                // slot 3 is mask 1.
                int mask = new int[] {0,2,3,1}[part];
                boolean canonical;
                // If no canonical model exists for this kind and mask, only this slot's connectors
                // are disabled; construction goes on.
                try {
                    canonical = canonical(model,
                        SegmentedGateModels.model(kind, mask));
                } catch (IllegalArgumentException incompatible) {
                    canonical = false;
                }
                // All eight peer and side meshes are created, empty or not, so emit never meets a
                // null slot.
                for (int peer = 0; peer < 4; peer++) {
                    for (int side = 0; side < 2; side++) {
                        capture = StaticSurfaceMesh.capture();
                        if (canonical) {
                            // The mask gains bit 8 for the upward side or bit 4 for the downward
                            // side, and the peer slot is turned back into its mask with the same
                            // table.
                            for (SegmentedGateShape.Connector connector
                                : SegmentedGateModels.connectors(kind,
                                    mask | (side == 1 ? 8 : 4),
                                    new int[] {0,2,3,1}[peer], side == 1)) {
                                for (BakedQuad quad
                                    : faces.get(connector.element)) {
                                    appendConnector(capture, quad,
                                        connector.bounds);
                                }
                            }
                        }
                        // With canonical false this finishes an empty mesh, which still counts
                        // toward the byte total.
                        connectors[kind][part][peer][side] = capture.finish();
                        retain(connectors[kind][part][peer][side]);
                    }
                }
            }
        }
    }

    /**
     * Throwing here mid-construction means an over-budget artwork set yields no object at all.
     */
    private void retain(StaticSurfaceMesh mesh) {
        retained += mesh.cacheRetainedBytes();
        if (retained > MAX_BYTES) {
            throw new IllegalArgumentException("Gate artwork retained-byte capacity");
        }
    }

    /**
     * Elements are compared in order and corners as doubles with no tolerance, so a reordered
     * element or a tiny coordinate difference makes the model non-canonical.
     */
    private static boolean canonical(ModelBlock model,
                                     SegmentedGateShape.Model canonical) {
        if (model.func_178298_a().size() != canonical.count()) {
            return false;
        }
        double[] actual = new double[3];
        double[] expected = new double[3];
        for (int at = 0; at < canonical.count(); at++) {
            BlockPart element = model.func_178298_a().get(at);
            BlockPartRotation rotation = element.field_178237_d;
            int mask = 0;
            for (EnumFacing face : element.field_178240_c.keySet()) {
                mask |= 1 << face.func_176745_a();
            }
            // The rotation axis is encoded X as 0, Y as 1, otherwise 2, and -1 when there is no
            // rotation. The origin is multiplied by 16 to match the units of the from and to
            // corners.
            SegmentedGateShape.Element active =
                new SegmentedGateShape.Element(
                    new float[] {element.field_178241_a.x,
                        element.field_178241_a.y, element.field_178241_a.z},
                    new float[] {element.field_178239_b.x,
                        element.field_178239_b.y, element.field_178239_b.z},
                    rotation == null ? -1 : rotation.field_178342_b == EnumFacing.Axis.X
                        ? 0 : rotation.field_178342_b == EnumFacing.Axis.Y ? 1 : 2,
                    rotation == null ? 0.0f : rotation.field_178343_c,
                    rotation == null ? null
                        : new float[] {rotation.field_178344_a.x * 16.0f,
                            rotation.field_178344_a.y * 16.0f,
                            rotation.field_178344_a.z * 16.0f},
                    rotation != null && rotation.field_178341_d, mask);
            if (mask != canonical.element(at).faceMask()) {
                return false;
            }
            for (int corner = 0; corner < 8; corner++) {
                active.corner(corner, actual, 0);
                canonical.element(at).corner(corner, expected, 0);
                if (!Arrays.equals(actual, expected)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each vertex takes data.length / 4 ints. The first three hold position floats, ints 4 and 5
     * hold texture coordinates, and the packed normal sits at the format offset divided by 4.
     */
    private static void append(StaticSurfaceMesh.Capture out, BakedQuad quad) {
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        int normal = quad.getFormat().func_177342_c() / 4;
        // A stride below 7 cannot hold the ints read below.
        if (stride < 7) {
            throw new IllegalArgumentException("Gate vertex stride");
        }
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * stride;
            int packed = data[at + normal];
            // Normal components are signed bytes, low byte first; 127 becomes 1.0.
            float nx = (byte) packed / 127.0f;
            float ny = (byte) (packed >>> 8) / 127.0f;
            float nz = (byte) (packed >>> 16) / 127.0f;
            // Positions are scaled by 16 and shifted by -8 in z, so (0.5, 0, 1) becomes (8, 0, 8).
            out.func_181662_b(Float.intBitsToFloat(data[at]) * 16.0f,
                    Float.intBitsToFloat(data[at + 1]) * 16.0f,
                    Float.intBitsToFloat(data[at + 2]) * 16.0f - 8.0f)
                .func_187315_a(Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]))
                .func_181663_c(nx, ny, nz).func_181675_d();
        }
    }

    /**
     * Unpacks a quad into 8 floats per vertex (position, sprite-relative texture coordinates,
     * normal) for the box clipper, then maps each emitted vertex back the way append does.
     */
    private static void appendConnector(StaticSurfaceMesh.Capture out,
                                        BakedQuad quad,
                                        SegmentedGateShape.Box box) {
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        float[] face = new float[32];
        TextureAtlasSprite sprite = quad.func_187508_a();
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * stride;
            for (int axis = 0; axis < 3; axis++) {
                face[vertex * 8 + axis] = Float.intBitsToFloat(data[at + axis]);
            }
            // Coordinates are made relative to the sprite so clipping interpolates them
            // independently of the atlas; with a sprite spanning 0.25 to 0.5, u 0.375 becomes 0.5.
            face[vertex * 8 + 3] =
                (Float.intBitsToFloat(data[at + 4]) - sprite.func_94209_e())
                / (sprite.func_94212_f() - sprite.func_94209_e());
            face[vertex * 8 + 4] =
                (Float.intBitsToFloat(data[at + 5]) - sprite.func_94206_g())
                / (sprite.func_94210_h() - sprite.func_94206_g());
            // The normal comes from the quad's face direction, not from the packed vertex normal
            // that append reads.
            face[vertex * 8 + 5] = quad.func_178210_d().func_82601_c();
            face[vertex * 8 + 6] = quad.func_178210_d().func_96559_d();
            face[vertex * 8 + 7] = quad.func_178210_d().func_82599_e();
        }
        // Relative coordinates are multiplied by 16 before the sprite lookup, which reverses the
        // normalisation above.
        SegmentedGateConnectorUV.emit(face, box,
            (x,y,z,u,v,nx,ny,nz) -> out.func_181662_b(
                    x * 16.0, y * 16.0, z * 16.0 - 8.0)
                .func_187315_a(sprite.func_94214_a(u * 16.0),
                    sprite.func_94207_b(v * 16.0)).func_181663_c(nx, ny, nz)
                .func_181675_d());
    }

    /**
     * The neighbour masks only choose the peer slot through their low two bits, yet each must pass
     * part's 0-to-15 check even when its connector is not drawn.
     */
    public void emit(int kind, int mask, int belowMask, int aboveMask,
                     BufferBuilder buffer, double x, double y, double z,
                     double[] pose, int rotation, int light) {
        kind(kind);
        int part = part(mask);
        int below = part(belowMask);
        int above = part(aboveMask);
        base[kind][part].drawSection(buffer, x, y, z, pose, rotation, light, 255);
        if ((mask & 4) != 0) {
            connectors[kind][part][below][0].drawSection(buffer, x, y, z, pose,
                rotation, light, 255);
        }
        if ((mask & 8) != 0) {
            connectors[kind][part][above][1].drawSection(buffer, x, y, z, pose,
                rotation, light, 255);
        }
    }
}
