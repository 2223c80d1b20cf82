// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client.textures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/** The still, flowing and overlay sprites of a fluid (textures are not drawn here). */
public final class FluidSpriteCache {
    private FluidSpriteCache() {
    }

    public static TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter level, BlockPos pos, FluidState fluid) {
        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(fluid);
        return new TextureAtlasSprite[] { sprite(props.getStillTexture()), sprite(props.getFlowingTexture()), sprite(props.getOverlayTexture()) };
    }

    private static TextureAtlasSprite sprite(net.minecraft.resources.ResourceLocation id) {
        return id == null ? null : Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
    }
}
