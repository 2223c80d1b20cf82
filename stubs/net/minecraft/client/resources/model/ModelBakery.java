// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** The models baked in one resource reload, by location. */
public class ModelBakery {
    private final Map<ModelResourceLocation, BakedModel> bakedTopLevelModels = new HashMap<>();

    public Map<ModelResourceLocation, BakedModel> getBakedTopLevelModels() {
        return bakedTopLevelModels;
    }
}
