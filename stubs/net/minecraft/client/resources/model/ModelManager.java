// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** The baked models by location, with the missing model for any location not baked. */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlas> atlases = new HashMap<>();
    private BakedModel missingModel;

    public net.minecraft.client.renderer.texture.TextureAtlas getAtlas(net.minecraft.resources.ResourceLocation location) {
        return atlases.computeIfAbsent(location, net.minecraft.client.renderer.texture.TextureAtlas::new);
    }

    public BakedModel getModel(ModelResourceLocation location) {
        BakedModel model = models.get(location);
        return model != null ? model : missingModel;
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public void setMissingModel(BakedModel model) {
        missingModel = model;
    }

    /** The launcher's model bake puts each model here. */
    public Map<ModelResourceLocation, BakedModel> models() {
        return models;
    }
}
