// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Function;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.model.IModelState;

/** No model files are read here: every location gives a model that bakes to one with no quads. */
public class ModelLoaderRegistry {
    private static final Map<ResourceLocation, IModel> CACHE = new HashMap<>();

    public static synchronized IModel getModel(ResourceLocation location) throws Exception {
        return CACHE.computeIfAbsent(location, BlankModel::new);
    }

    public static IModel getModelOrMissing(ResourceLocation location) {
        // Here getModel only builds blank models, so this fallback is reached only if that throws,
        // while Forge falls back whenever loading a model fails.
        try { return getModel(location); } catch (Exception e) { return getMissingModel(); }
    }

    /**
     * Gives a blank model that bakes to no quads, where Forge returns its loaded missing model
     * with the missing texture.
     */
    public static IModel getMissingModel() { return new BlankModel(new ResourceLocation("builtin/missing")); }

    static final class BlankModel implements IModel {
        final ResourceLocation location;
        BlankModel(ResourceLocation location) { this.location = location; }
        @Override public IBakedModel bake(IModelState state, VertexFormat format, Function<ResourceLocation, TextureAtlasSprite> textures) {
            return emptyBakedModel();
        }
        @Override public String toString() { return "BlankModel[" + location + "]"; }
    }

    /** A baked model with no quads: lists are empty, flags false, everything else null. */
    static IBakedModel emptyBakedModel() {
        return (IBakedModel) Proxy.newProxyInstance(IBakedModel.class.getClassLoader(), new Class<?>[] { IBakedModel.class }, (proxy, m, args) -> {
            Class<?> r = m.getReturnType();
            switch (m.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "EmptyBakedModel";
            }
            if (m.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(proxy, m, args);
            if (List.class.isAssignableFrom(r)) return Collections.emptyList();
            if (r == boolean.class) return false;
            if (r == int.class || r == long.class || r == float.class || r == double.class) return 0;
            return null;
        });
    }
}
