// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.util.registry.IRegistry;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Holds no model manager, which the Forge 1.12.2 event takes as its first constructor argument.
 */
public class ModelBakeEvent extends Event {
    private final IRegistry<ModelResourceLocation, IBakedModel> modelRegistry;
    private final ModelLoader modelLoader;

    public ModelBakeEvent(IRegistry<ModelResourceLocation, IBakedModel> modelRegistry, ModelLoader modelLoader) {
        this.modelRegistry = modelRegistry; this.modelLoader = modelLoader;
    }
    public IRegistry<ModelResourceLocation, IBakedModel> getModelRegistry() { return modelRegistry; }
    public ModelLoader getModelLoader() { return modelLoader; }
}
