/*
 * Renders an iris-style door in GL from one shared IrisDoorMesh and one shared vertex writer, so
 * calls must not overlap. Each public entry first calls prepare, which sizes the mesh, moves and
 * scales the GL matrix and stores the light for the writer. Then each pass binds a texture, fills
 * the tessellator buffer in quads through the writer, and flushes it. Housing faces come either
 * from atlas sprites named by the tile's frame appearance or from the built-in frame texture.
 * Blades use either a per-artwork leaf skin or a door sprite from the block atlas, and both
 * entries end by undoing the state changes made in prepare.
 */
package com.evmevel.client;

import com.evmevel.render.IrisDoorMesh;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Draws an iris door's housing with the geometry chosen by {@link IrisDoorMesh}, then
 * its blades, textured with a leaf skin or an atlas sprite.
 */
final class IrisDoorArtwork {
    private static final ResourceLocation FRAME = texture("shutter_frame");
    // One skin per artwork and blade count (4 to 8 blades)
    private static final ResourceLocation[][] LEAF_SKINS = new ResourceLocation[
            IrisDoorMesh.Artwork.values().length][5];
    private static final IrisDoorMesh MESH = new IrisDoorMesh();
    private static final Writer WRITER = new Writer();

    static {
        // DOOR has no leaf skins, so its row stays null. Blade counts 4 to 8 map to columns 0 to
        // 4.
        for (IrisDoorMesh.Artwork artwork : IrisDoorMesh.Artwork.values()) {
            if (artwork == IrisDoorMesh.Artwork.DOOR) continue;
            for (int count = 4; count <= 8; count++) {
                LEAF_SKINS[artwork.ordinal()][count - 4] =
                        texture(artwork.texture(count));
            }
        }
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("evmevel", "textures/iris/" + name + ".png");
    }

    static void draw(TileEntitySpaceDoor tile, float progress, boolean right, boolean paired,
            int light, double halfWidth, double halfHeight) {
        int choice = tile.getFaceTexture();
        int count = tile.irisBlades();
        // Only choices that ScreenHousingTextures marks as iris artwork select a leaf artwork.
        // Every other choice draws DOOR blades with an atlas sprite.
        IrisDoorMesh.Artwork artwork = ScreenHousingTextures.irisArtwork(choice)
                ? IrisDoorMesh.Artwork.fromChoice(ScreenHousingTextures.IDS[ScreenHousingTextures.canonicalChoice(choice)])
                : IrisDoorMesh.Artwork.DOOR;
        boolean full = tile.fullIris();
        prepare(right, paired, full, light, halfWidth, halfHeight, 0.0);
        // A full iris is drawn without the housing.
        if (!full) {
            drawHousing(tile, false);
        }
        if (artwork == IrisDoorMesh.Artwork.DOOR) {
            // A choice at or above 1073741824 whose local index is 0 is treated as a missing file.
            // It uses the design's door texture, as a negative choice also does.
            boolean missingFile = choice >= 1073741824
                    && ScreenHousingTextures.localIndex(choice) == 0;
            int fallback = ScreenHousingTextures.doorIndex(tile.getDesign(), tile.getDetail());
            TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
            TextureAtlasSprite sprite = atlas.func_110572_b(ScreenHousingTextures.fullTexture(
                    choice >= 0 && !missingFile ? choice : fallback));
            // Fall back to the design's door texture when the chosen sprite is missing.
            if (sprite == atlas.func_174944_f()) {
                sprite = atlas.func_110572_b(ScreenHousingTextures.fullTexture(fallback));
            }
            // With the block atlas bound, the writer maps each blade UV into the sprite's region.
            WRITER.begin(TextureMap.field_110575_b, sprite);
        } else {
            // Leaf skins are whole textures, so UVs pass through unchanged. The blade count must
            // lie in 4..8 to index this row.
            WRITER.begin(LEAF_SKINS[artwork.ordinal()][count - 4], null);
        }
        MESH.blades(artwork, count, progress, WRITER);
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
    }

    /** Draws the housing alone, with extended rails. */
    static void drawDiagonalFrame(TileEntitySpaceDoor tile, boolean right, boolean paired,
            int light, double halfWidth, double halfHeight) {
        // Sliding doors draw the frame at depth 0; others push it 0.3275 along z.
        prepare(right, paired, false, light, halfWidth, halfHeight,
                tile.isSliding() ? 0.0 : 0.3275);
        drawHousing(tile, true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
    }

    private static void prepare(boolean right, boolean paired, boolean full, int light,
            double halfWidth, double halfHeight, double depth) {
        // A paired door configures the mesh for twice the half-width, spanning both leaves.
        MESH.configure((paired ? 2 : 1) * halfWidth, 2.0 * halfHeight, paired, right, full);
        double scale = MESH.blockPerPixel();
        // Single doors are centred at x 0.5. In a pair the right leaf sits at x 0 and the left at
        // x 1, which keeps the shared edge between them.
        GlStateManager.func_179137_b(paired ? (right ? 0 : 1) : 0.5, 1.0, depth);
        // Example: with blockPerPixel 0.01 and a half-width of 0.5, mesh units become 0.02 GL
        // units along x.
        GlStateManager.func_179139_a(scale / halfWidth, scale / halfHeight, 1.0);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        WRITER.light = light;
    }

    private static void drawHousing(TileEntitySpaceDoor tile, boolean extendRails) {
        // A negative front or interior index means no sprite, so those faces fall back to the
        // FRAME texture.
        drawFrameFaces(false, extendRails, tile.frameAppearance.front >= 0
                ? tile.frameAppearance.rail("") : null);
        drawFrameFaces(true, extendRails, tile.frameAppearance.interior >= 0
                ? tile.frameAppearance.interior("") : null);
    }

    private static void drawFrameFaces(boolean wall, boolean extendRails, String spriteName) {
        TextureAtlasSprite sprite = spriteName == null ? null
                : Minecraft.func_71410_x().func_147117_R().func_110572_b(spriteName);
        // The mesh is told whether a sprite is present so it can choose UVs that fit the writer's
        // mapping.
        WRITER.begin(sprite == null ? FRAME : TextureMap.field_110575_b, sprite);
        MESH.frame(wall, extendRails, sprite != null, WRITER);
        Tessellator.func_178181_a().func_78381_a();
    }

    private static final class Writer implements IrisDoorMesh.VertexSink {
        final BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        int light;
        TextureAtlasSprite sprite;

        void begin(ResourceLocation skin, TextureAtlasSprite sprite) {
            this.sprite = sprite;
            Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
            GlStateManager.func_179141_d();
            // 516 is GL_GREATER, so texels with alpha at or below 0.1 are discarded.
            GlStateManager.func_179092_a(516, 0.1F);
            buffer.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        }

        @Override
        public void vertex(double x, double y, double z, double u, double v,
                int shade, float nx, float ny, float nz) {
            // Mesh UVs in 0..1 are scaled by 16 into the sprite's interpolation range; for example
            // u 0.5 becomes 8, the sprite's middle. The packed light supplies its high 16 bits and
            // low 16 bits as the two lightmap coordinates, so 0x00F000F0 gives 240 and 240.
            buffer.func_181662_b(x, y, z)
                    .func_181669_b(shade, shade, shade, 255)
                    .func_187315_a(sprite == null ? u : sprite.func_94214_a(u * 16.0),
                            sprite == null ? v : sprite.func_94207_b(v * 16.0))
                    .func_187314_a(light >>> 16, light & 0xFFFF).func_181663_c(nx, ny, nz).func_181675_d();
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private IrisDoorArtwork() {}
}
