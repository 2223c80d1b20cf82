// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.Objects;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas: the atlas's location and the texture's name. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public TextureAtlasSprite sprite() {
        return Minecraft.getInstance().getTextureAtlas(atlasLocation).apply(texture);
    }

    public RenderType renderType(Function<ResourceLocation, RenderType> factory) {
        return factory.apply(atlasLocation);
    }

    /**
     * The game wraps this buffer with the material's sprite. This stub returns the render type's
     * buffer unwrapped, so texture coordinates are not remapped onto the sprite.
     */
    public VertexConsumer buffer(MultiBufferSource buffers, Function<ResourceLocation, RenderType> factory) {
        return buffers.getBuffer(renderType(factory));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Material m && atlasLocation.equals(m.atlasLocation) && texture.equals(m.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(atlasLocation, texture);
    }

    @Override
    public String toString() {
        return "Material{atlasLocation=" + atlasLocation + ", texture=" + texture + "}";
    }
}
