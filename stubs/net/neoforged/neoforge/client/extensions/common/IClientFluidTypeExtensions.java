// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import org.joml.Vector3f;

/** How a fluid type looks on the client: textures, tint, fog. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    static IClientFluidTypeExtensions of(FluidType type) { return RegisterClientExtensionsEvent.fluid(type); }

    static IClientFluidTypeExtensions of(Fluid fluid) { return of(fluid.getFluidType()); }

    static IClientFluidTypeExtensions of(FluidState state) { return of(state.getType()); }

    /** ARGB. */
    default int getTintColor() { return 0xFFFFFFFF; }

    default int getTintColor(FluidStack stack) { return getTintColor(); }

    default int getTintColor(FluidState state, net.minecraft.world.level.BlockAndTintGetter getter, net.minecraft.core.BlockPos pos) { return getTintColor(); }

    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getFlowingTexture() { return null; }

    default ResourceLocation getOverlayTexture() { return null; }

    default ResourceLocation getStillTexture(FluidStack stack) { return getStillTexture(); }

    default ResourceLocation getFlowingTexture(FluidStack stack) { return getFlowingTexture(); }

    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }

    default void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick, float nearDistance, float farDistance, FogShape shape) {
    }

    /** Vanilla water and lava as the host describes them. */
    static IClientFluidTypeExtensions vanilla(FluidType type) {
        if (type == Fluids.WATER.getFluidType()) return new Textured("water", 0xFF3F76E4, true);
        if (type == Fluids.LAVA.getFluidType()) return new Textured("lava", 0xFFFFFFFF, false);
        return DEFAULT;
    }

    /**
     * The positional tint is not overridden, so water here always uses its fixed colour; in the
     * game, water takes the biome's water colour.
     */
    record Textured(String name, int tint, boolean overlay) implements IClientFluidTypeExtensions {
        @Override
        public int getTintColor() { return tint; }

        @Override
        public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/" + name + "_still"); }

        @Override
        public ResourceLocation getFlowingTexture() { return ResourceLocation.withDefaultNamespace("block/" + name + "_flow"); }

        @Override
        public ResourceLocation getOverlayTexture() { return overlay ? ResourceLocation.withDefaultNamespace("block/" + name + "_overlay") : null; }
    }
}
