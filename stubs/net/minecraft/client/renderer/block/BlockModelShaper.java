// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Finds a block state's model: the block's id with its property values ("facing=north,lit=true") as the variant. */
public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return stateToModelLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), state.getValues());
    }

    public static ModelResourceLocation stateToModelLocation(ResourceLocation id, BlockState state) {
        return stateToModelLocation(id, state.getValues());
    }

    public static ModelResourceLocation stateToModelLocation(ResourceLocation id, Map<Property<?>, Comparable<?>> values) {
        return new ModelResourceLocation(id, statePropertiesToString(values));
    }

    public static String statePropertiesToString(Map<Property<?>, Comparable<?>> values) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) sorted.put(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (out.length() > 0) out.append(',');
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    public BakedModel getBlockModel(BlockState state) {
        // The model is looked up by location on each call; Minecraft reads a per-state cache
        // filled at reload and falls back to the missing model.
        return modelManager.getModel(stateToModelLocation(state));
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        BakedModel model = getBlockModel(state);
        // Gives null when no model is found, a case Minecraft's fallback to the missing model
        // never reaches.
        return model == null ? null : model.getParticleIcon();
    }

    public ModelManager getModelManager() {
        return modelManager;
    }
}
