// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.EnumFacing;

// The baked models by name (as model bake events fill it); unknown names give the missing model.
public class ModelManager {
    private final Map<ModelResourceLocation, IBakedModel> field_174958_a = new HashMap<>();
    private final IBakedModel field_174955_d;

    public ModelManager(TextureMap textures) {
        // The missing model: a full cube, each face the missing sprite, culled by its own side.
        Map<EnumFacing, java.util.List<BakedQuad>> faces = new EnumMap<>(EnumFacing.class);
        for (EnumFacing side : EnumFacing.values())
            faces.put(side, Collections.singletonList(new FaceBakery().func_178414_a(new org.lwjgl.util.vector.Vector3f(0, 0, 0),
                new org.lwjgl.util.vector.Vector3f(16, 16, 16), new BlockPartFace(side, -1, "missingno", new BlockFaceUV(new float[] {0, 0, 16, 16}, 0)),
                textures.func_174944_f(), side, ModelRotation.X0_Y0, null, false, true)));
        // The missing model exists from construction in this stub. Minecraft's manager only gets
        // it when resources are reloaded.
        this.field_174955_d = new SimpleBakedModel(Collections.emptyList(), faces, true, false,
            textures.func_174944_f(), ItemCameraTransforms.field_178357_a, ItemOverrideList.field_188022_a);
    }

    public IBakedModel func_174953_a(ModelResourceLocation location) {
        IBakedModel model = field_174958_a.get(location);
        return model == null ? field_174955_d : model;
    }

    public IBakedModel func_174951_a() {
        return field_174955_d;
    }

    public Map<ModelResourceLocation, IBakedModel> getModelRegistry() {
        return field_174958_a;
    }
}
