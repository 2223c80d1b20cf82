/*
 * Replaces a wrapped baked model's geometry with quads built from the CoreMesh faces for one id,
 * and can also draw that id's progress-dependent faces straight into a vertex consumer. The static
 * key map links each builder id and each supported drive id to a standalone model location. emit
 * resolves that location through the model manager and, only when the result is a NativeCoreModel,
 * streams faces through the given pose. Quads are baked once per instance. Transforms come from
 * the wrapped model except for a rescaled GUI transform.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.geometry.CoreMesh;
import com.evmevel.neoforge.builders.NativeDriveDesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/** Baked core mesh that can also emit its progress-dependent fabrication geometry directly. */
public final class NativeCoreModel extends BakedModelWrapper<BakedModel> {
    /**
     * Built once in the static block; drive entries are put after builder entries, so a drive id
     * equal to a builder id replaces the builder's location.
     */
    private static final Map<String, ModelResourceLocation> KEYS;
    /**
     * Each thread gets its own vectors, so concurrent emit calls never overwrite each other's
     * positions or normals.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    private final List<BakedQuad> faces;
    private final ItemTransforms transforms;
    private final String id;
    private final TextureAtlasSprite flat;
    private final TextureAtlasSprite legacy;

    private static final class Scratch {
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
    }

    static {
        var keys = new HashMap<String, ModelResourceLocation>();
        for (var id : NativeBuilderModelCache.IDS)
            keys.put(id, ModelResourceLocation.standalone(NativeBuilderModelCache.model(id, true)));
        for (var drive : NativeDriveDesign.SUPPORTED)
            keys.put(drive.id, ModelResourceLocation.standalone(NativeDriveRenderer.model(drive, "core")));
        KEYS = Map.copyOf(keys);
    }

    public NativeCoreModel(BakedModel source, String id, TextureAtlasSprite flat, TextureAtlasSprite legacy) {
        super(source);
        this.id = id;
        this.flat = flat;
        this.legacy = legacy;
        var base = source.getTransforms();
        // Keeps the base GUI rotation and translation but replaces its scale with a uniform 0.54.
        var gui = new ItemTransform(base.gui.rotation, base.gui.translation, new Vector3f(0.54F));
        this.transforms = new ItemTransforms(base.thirdPersonLeftHand, base.thirdPersonRightHand,
                base.firstPersonLeftHand, base.firstPersonRightHand, base.head, gui,
                base.ground, base.fixed, base.moddedTransforms);
        var result = new ArrayList<BakedQuad>();
        var palette = CoreMesh.palette(id);
        for (var face : CoreMesh.faces(id)) {
            var sprite = face.textured ? legacy : flat;
            // Four vertices of eight ints each, in order: position x, y, z, color, u, v, then
            // normal at slot 7; slot 6 stays zero.
            var data = new int[32];
            int rgb = face.rgb(palette);
            // Reorders 0xRRGGBB into ABGR with full alpha, so 0x112233 becomes 0xFF332211.
            int color = 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | (rgb >>> 16);
            // Each normal component is scaled to about ±127 and kept as a signed byte, so nx =
            // -1.0 gives -127, stored as 0x81 in the low byte.
            int normal = ((int) (face.nx * 127.0) & 0xFF)
                    | (((int) (face.ny * 127.0) & 0xFF) << 8)
                    | (((int) (face.nz * 127.0) & 0xFF) << 16);
            for (int vertex = 0; vertex < 4; vertex++) {
                int p = vertex * 8;
                for (int axis = 0; axis < 3; axis++)
                    data[p + axis] = Float.floatToRawIntBits((float) face.coordinate(vertex, axis));
                data[p + 3] = color;
                data[p + 4] = Float.floatToRawIntBits(sprite.getU((float) face.u(vertex)));
                data[p + 5] = Float.floatToRawIntBits(sprite.getV((float) face.v(vertex)));
                data[p + 7] = normal;
            }
            // Tint index -1 means no tint. The face direction comes from the nearest axis to the
            // normal. Shading and ambient occlusion are both enabled only for textured faces.
            result.add(new BakedQuad(data, -1, Direction.getNearest((float) face.nx, (float) face.ny, (float) face.nz),
                    sprite, face.textured, face.textured));
        }
        this.faces = List.copyOf(result);
    }

    /**
     * Does nothing when the id has no key or when the manager returns a model that is not a
     * NativeCoreModel.
     */
    public static void emit(String id, double progress, PoseStack.Pose pose, VertexConsumer target, int light, int overlay) {
        var key = KEYS.get(id);
        if (key == null) return;
        var current = Minecraft.getInstance().getModelManager().getModel(key);
        if (current instanceof NativeCoreModel model) model.emitLayer(progress, pose, target, light, overlay);
    }

    /**
     * Uses the progress-filtered faces and fabrication colors rather than the baked quads. The
     * normal is transformed once per face and each position once per vertex, reusing the thread's
     * scratch vectors.
     */
    private void emitLayer(double progress, PoseStack.Pose pose, VertexConsumer target, int light, int overlay) {
        var scratch = SCRATCH.get();
        var palette = CoreMesh.palette(id);
        for (var face : CoreMesh.faces(id, progress)) {
            var sprite = face.textured ? legacy : flat;
            int rgb = face.fabricationRGB(palette);
            pose.transformNormal((float) face.nx, (float) face.ny, (float) face.nz, scratch.normal);
            for (int v = 0; v < 4; v++) {
                pose.pose().transformPosition((float) face.coordinate(v, 0), (float) face.coordinate(v, 1),
                        (float) face.coordinate(v, 2), scratch.position);
                target.addVertex(scratch.position.x, scratch.position.y, scratch.position.z)
                        .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
                        .setUv(sprite.getU((float) face.u(v)), sprite.getV((float) face.v(v)))
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(scratch.normal.x, scratch.normal.y, scratch.normal.z);
            }
        }
    }

    /**
     * All quads are returned only for the null side, so no face is ever culled against
     * neighbouring blocks.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? faces : List.of();
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType layer) {
        return side == null ? faces : List.of();
    }

    /**
     * Applies the context's transform, including the rescaled GUI one, then returns this model so
     * rendering uses its own quads.
     */
    @Override public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
        transforms.getTransform(context).apply(left, pose);
        return this;
    }

    /**
     * A single render pass made of this model.
     */
    @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return List.of(this); }
    @Override public ItemTransforms getTransforms() { return transforms; }
    @Override public boolean useAmbientOcclusion() { return false; }
}
