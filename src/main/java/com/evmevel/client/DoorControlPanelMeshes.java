/*
 * Caches one control panel mesh for each combination of side, sliding and far edge. A mesh is
 * built on first request from two atlas sprites and then reused until clear() empties the cache.
 */
package com.evmevel.client;

import com.evmevel.render.SpaceDoorControlPanel;

import java.util.Arrays;
import java.util.function.Function;

final class DoorControlPanelMeshes {
    private static final StaticSurfaceMesh[] MESHES = new StaticSurfaceMesh[8];
    private static final StaticSurfaceMesh EMPTY = StaticSurfaceMesh.independentCapture().finish();
    private static final Function<String, net.minecraft.client.renderer.texture.TextureAtlasSprite> ATLAS =
            name -> net.minecraft.client.Minecraft.func_71410_x().func_147117_R().func_110572_b(name);

    private DoorControlPanelMeshes() {}

    static StaticSurfaceMesh get(boolean sliding, boolean farEdge, SpaceDoorControlPanel.Side side) {
        return get(sliding, farEdge, side, ATLAS);
    }
    static StaticSurfaceMesh get(boolean sliding, boolean farEdge, SpaceDoorControlPanel.Side side,
                                 Function<String, net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites) {
        // NONE never builds geometry and shares one empty mesh.
        if (side == SpaceDoorControlPanel.Side.NONE) return EMPTY;
        // For example, side ordinal 1, sliding and not far edge gives 4 + 2 + 0 = 6.
        int key = side.ordinal() * 4 + (sliding ? 2 : 0) + (farEdge ? 1 : 0);
        StaticSurfaceMesh mesh = MESHES[key];
        // The first caller's sprite function decides the cached mesh; later calls with other
        // sprites get the same mesh until clear().
        if (mesh == null) {
            StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.independentCapture();
            TESlidingDoor.panelGeometry(capture, sliding, farEdge, side,
                    sprites.apply("evmevel:blocks/control_buttons"),
                    sprites.apply("evmevel:blocks/dark_wall_panel"));
            mesh = capture.finish();
            MESHES[key] = mesh;
        }
        return mesh;
    }
    static void clear() { Arrays.fill(MESHES, null); }
}
