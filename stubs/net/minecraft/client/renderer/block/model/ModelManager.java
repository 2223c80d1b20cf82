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
        this.field_174955_d = new SimpleBakedModel(Collections.emptyList(), new EnumMap<>(EnumFacing.class), true, false,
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
