/*
 * Builds the two meshes a porthole tile draws, housing and glass pane, with a quarter-turn count
 * and a flag for the single-surface palette case, packed into Surfaces. A porthole that PanelJoins
 * reports as a flat bar is assembled from two FlatPanelBarRenderer materials. Any other porthole
 * takes housing and glass from DiagonalWallMeshCache, has its pane textured through PortholePane,
 * and is then placed by portholeTransform according to block kind.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

final class PortholeRetainedGeometry {
    static final class Surfaces {
        final StaticSurfaceMesh housing;
        final StaticSurfaceMesh pane;
        final int rotation;
        final boolean single;
        Surfaces(StaticSurfaceMesh housing, StaticSurfaceMesh pane,
                int rotation, boolean single) {
            this.housing = housing;
            this.pane = pane;
            this.rotation = rotation;
            this.single = single;
        }
    }

    /**
     * Defaults to the optimized path, which lets the pane use a retained palette texture.
     */
    static Surfaces capture(TileEntityAnimatedScreenSelector tile, IBlockState state) {
        return capture(tile, state, true);
    }

    static Surfaces capture(TileEntityAnimatedScreenSelector tile,
            IBlockState state, boolean optimized) {
        BlockProgrammableWall block = (BlockProgrammableWall) state.func_177230_c();
        if (!block.isPortholeShape()) throw new IllegalArgumentException("Not a porthole");
        BlockProgrammableWall.FlatCorner bar = PanelJoins.flatBar(
                state, tile.func_145831_w(), tile.func_174877_v());
        // True only on the optimized path and only when PortholePane.retainedPalette finds a
        // palette.
        boolean single = optimized && PortholePane.retainedPalette(tile, state) != null;
        if (bar != null) {
            FlatPanelBarRenderer.Material[] materials = {
                FlatPanelBarRenderer.material(tile, state, optimized),
                FlatPanelBarRenderer.barMaterial(tile, state, bar.frontArm.doubleValue(), optimized)
            };
            StaticSurfaceMesh.Capture housing = StaticSurfaceMesh.independentCapture();
            StaticSurfaceMesh.Capture pane = StaticSurfaceMesh.independentCapture();
            // Pass 0 draws the main material unturned; pass 1 draws the bar material turned three
            // times with half set to 5. Opaque parts go to the housing capture and transparent
            // parts to the pane capture.
            for (int i = 0; i < 2; i++) {
                FlatPanelBarRenderer.Material m = materials[i];
                int turns = i == 0 ? 0 : 3;
                int half = i == 0 ? 0 : 5;
                append(housing, FlatPanelBarRenderer.part(m.opaque, turns, half, bar.frontArm.doubleValue(), m.depth, m.left, m.width, m.cap == null ? 0.02 : 0.0));
                append(pane, FlatPanelBarRenderer.part(m.transparent, turns, half, bar.frontArm.doubleValue(), m.depth, m.left, m.width));
                // Only the main material adds a stem cap, placed at the front arm when the bar
                // runs straight left and 4 units further along otherwise.
                if (i == 0 && m.opaque != null) append(housing, FlatPanelBarRenderer.stemCap(
                        m, bar.straightLeft ? bar.frontArm.doubleValue() : bar.frontArm.doubleValue() + 4.0,
                        PanelJoins.flatNear(state, tile.func_145831_w(), tile.func_174877_v()), bar.straightLeft));
            }
            return new Surfaces(housing.finish(), pane.finish(),
                    rotation(PanelJoins.flatFacing(state, tile.func_145831_w(), tile.func_174877_v())), single);
        }
        TextureAtlasSprite wall = TEAnimatedScreenSelector.wallSprite(tile);
        TextureAtlasSprite metal = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                tile.frameAppearance.interior(tile.getSideTexture() >= 0
                ? ScreenHousingTextures.texture(tile.getSideTexture())
                : "evmevel:blocks/programmable_glass/metal_side"));
        EnumFacing facing = (EnumFacing) state.func_177229_b((IProperty) BlockProgrammableWall.FACING);
        // A solid diagonal junction gets no slice, which leaves the pane empty.
        WindowOutline.Slice slice = TEAnimatedScreenSelector.solidDiagonalPortholeJunction(tile, state) ? null
                : TEAnimatedScreenSelector.portholeGroup(tile, state).slice(tile.func_174877_v(),
                facing.func_176746_e(), block.isDiagonalShape() && tile.isDiagonalHalfHeight()
                ? facing.func_176734_d() : EnumFacing.UP);
        StaticSurfaceMesh housing = DiagonalWallMeshCache.get(tile, state, wall, metal, slice);
        if (tile.getMainTextureLayout() != 0) housing = GlassSurfaceMapping.map(housing,
                wall, GlassSurfaceGroups.mainLayout(tile), false, 0.0D, 0.0D, tile.getMainTextureLayout());
        StaticSurfaceMesh pane = slice == null ? empty()
                : DiagonalWallMeshCache.glass(tile, state, wall, metal, slice);
        // DiagonalWallMeshCache may return no glass; an empty mesh keeps the later transforms and
        // Surfaces free of null.
        if (pane == null) pane = empty();
        else pane = optimized ? PortholePane.retained(tile, state, pane) : PortholePane.mesh(tile, state, pane);
        BlockProgrammableWall.FlatCorner flat = block.flatCorner(
                state, tile.func_145831_w(), tile.func_174877_v());
        double depth = PanelDepth.offset((Integer) state.func_177229_b((IProperty) BlockProgrammableWall.DEPTH));
        // Porthole blocks use a fixed transform; flat corners are narrowed to the corner's span at
        // the wall's depth and gain a wall box per arm; other non-diagonal blocks keep full width
        // at that depth; diagonal blocks without a flat corner stay as built.
        if (block instanceof BlockProgrammablePortholeBlock) {
            housing = housing.portholeTransform(0.0D, 1.0D, -24.0D, 4.0D);
            pane = pane.portholeTransform(0.0D, 1.0D, -24.0D, 4.0D);
        } else if (flat != null) {
            double left = flat.left();
            // Example: left 2 and right 14 give a width of 12 / 16 = 0.75, while left is passed
            // unscaled.
            double width = (flat.right() - flat.left()) / 16.0;
            housing = housing.portholeTransform(left, width, depth, 1.0D);
            pane = pane.portholeTransform(left, width, depth, 1.0D);
            StaticSurfaceMesh.Capture complete = StaticSurfaceMesh.independentCapture();
            append(complete, housing);
            double near = PanelDepth.start((Integer) state.func_177229_b((IProperty) BlockProgrammableWall.DEPTH));
            // The front arm box is 4 wide from the arm offset and runs from 0 to near on the last
            // axis; the back arm box runs from near + 4 to 16.
            if (flat.frontArm != null) TEAnimatedScreenSelector.drawWallBox(
                    complete, wall, metal, false, flat.frontArm, 0.0D, 0.0D, flat.frontArm + 4.0, 16.0D, near, false);
            if (flat.backArm != null) TEAnimatedScreenSelector.drawWallBox(
                    complete, wall, metal, false, flat.backArm, 0.0D, near + 4.0, flat.backArm + 4.0, 16.0D, 16.0D, false);
            housing = complete.finish();
        } else if (!block.isDiagonalShape()) {
            housing = housing.portholeTransform(0.0D, 1.0D, depth, 1.0D);
            pane = pane.portholeTransform(0.0D, 1.0D, depth, 1.0D);
        }
        return new Surfaces(housing, pane, rotation(facing), single);
    }

    /**
     * Replays a mesh into a capture at no offset; a null mesh adds nothing.
     */
    private static void append(StaticSurfaceMesh.Capture capture,
            StaticSurfaceMesh mesh) {
        if (mesh != null) mesh.draw(capture, 0, 0);
    }

    private static StaticSurfaceMesh empty() {
        return StaticSurfaceMesh.independentCapture().finish();
    }

    // Quarter turns from the facing's horizontal angle.
    static int rotation(EnumFacing facing) {
        // The cast truncates before dividing, and & 3 folds negatives back into range: angle 0
        // gives 2, 90 gives 1, 180 gives 0, and 270 gives -90 / 90 = -1, which & 3 turns into 3.
        return (int) (180.0F - facing.func_185119_l()) / 90 & 3;
    }

    private PortholeRetainedGeometry() {}
}
