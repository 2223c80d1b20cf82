// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model;

import com.google.common.collect.ImmutableMap;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.model.IModelState;
import net.minecraftforge.common.model.TRSRTransformation;

public interface IModel {
    default Collection<ResourceLocation> getDependencies() { return Collections.emptyList(); }
    default Collection<ResourceLocation> getTextures() { return Collections.emptyList(); }
    IBakedModel bake(IModelState state, VertexFormat format, Function<ResourceLocation, TextureAtlasSprite> bakedTextureGetter);
    default IModelState getDefaultState() { return TRSRTransformation.identity(); }
    default IModel process(ImmutableMap<String, String> customData) { return this; }
    default IModel smoothLighting(boolean value) { return this; }
    default IModel gui3d(boolean value) { return this; }
    default IModel uvlock(boolean value) { return this; }
    default IModel retexture(ImmutableMap<String, String> textures) { return this; }
}
