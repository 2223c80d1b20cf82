// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapRenderer {
    /**
     * Minecraft draws the map texture and decorations here.
     */
    public void render(PoseStack pose, MultiBufferSource buffers, MapId id, MapItemSavedData data, boolean active, int packedLight) {
    }
}
