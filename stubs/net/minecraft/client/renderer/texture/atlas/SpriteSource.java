// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** A source of atlas sprites: run() adds each sprite it supplies to the output. */
public interface SpriteSource {
    void run(ResourceManager manager, Output output);

    SpriteSourceType type();

    interface Output {
        default void add(ResourceLocation id, Resource resource) {
            add(id, loader -> loader.loadSprite(id, resource, SpriteContents::new));
        }

        void add(ResourceLocation id, SpriteSupplier supplier);

        void removeAll(Predicate<ResourceLocation> predicate);
    }

    @FunctionalInterface
    interface SpriteSupplier extends Function<SpriteResourceLoader, SpriteContents> {
        default void discard() {
        }
    }
}
