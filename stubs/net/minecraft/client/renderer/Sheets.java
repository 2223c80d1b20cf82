// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.world.inventory.InventoryMenu;

/** Render types over the block atlas. */
public class Sheets {
    private static final RenderType SOLID_BLOCK_SHEET = RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS);
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS);
    private static final RenderType TRANSLUCENT_ITEM_CULL_BLOCK_SHEET = RenderType.itemEntityTranslucentCull(InventoryMenu.BLOCK_ATLAS);
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS);

    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK_SHEET;
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentItemSheet() {
        return TRANSLUCENT_ITEM_CULL_BLOCK_SHEET;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
