/*
 * Builds and caches two-sided quad vertex data for flat glass panes, one record for each shade,
 * tint, orientation and depth, keyed to the block texture atlas whose sprites supply the UVs. A
 * Palette fills its whole Pane array up front, and the static current field holds the palette in
 * use. palette() rebuilds it whenever a different atlas object is passed in. The texture-stitch
 * handlers drop the cache before the block atlas is restitched and build a new palette once
 * stitching finishes, so get never reads UVs from sprites that have been replaced.
 */
package com.evmevel.client;

import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.GlassTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassNativePanes
{
    /**
     * Two orientations times three depths; inside each shade and tint block a pane sits at index
     * rotated * 3 + depth.
     */
    private static final int PLACEMENTS = 2 * 3;

    private static volatile Palette current;

    static final class Pane
    {
        // Position, atlas UV and normal for every vertex; light is supplied when drawing.
        private final float[] vertices = new float[4 * 2 * 8];

        /**
         * Computes all eight vertices once: four corners on the front face, then four on the back
         * face.
         */
        Pane(final TextureAtlasSprite sprite, final boolean rotated, final int depth)
        {
            int at = 0;
            // The depth offset is measured in pixels, so dividing by 16 turns it into block units.
            final double separation = PanelDepth.offset(depth) / 16D;

            for (int side = 0; side < 2; side++)
            {
                for (int corner = 0; corner < 4; corner++)
                {
                    final boolean front = side == 0;
                    // The front face visits corners in the order 0, 3, 2, 1 (for example corner 1
                    // gives (4 - 1) & 3 = 3), so its winding is the reverse of the back face and
                    // both faces point outward.
                    final int vertex = front ? (4 - corner) & 3 : corner;
                    // a is the horizontal coordinate (1 for vertices 1 and 2, otherwise 0) and b
                    // is the vertical coordinate (1 for vertices 2 and 3).
                    final double a = vertex == 1 || vertex == 2 ? 1 : 0;
                    final double b = vertex < 2 ? 0 : 1;
                    // The two faces sit 2/16 apart, at 7/16 and 9/16, and both are shifted by the
                    // depth separation.
                    final double plane = front ? 7D / 16D + separation : 9D / 16D + separation;
                    // A rotated pane lies in a plane of constant x at 1 - plane, with a running
                    // along z; an unrotated pane lies at z = plane, with a running along x.
                    vertices[at++] = (float) (rotated ? 1 - plane : a);
                    vertices[at++] = (float) b;
                    vertices[at++] = (float) (rotated ? a : plane);
                    // UVs are interpolated across the sprite in 0 to 16 pixel units, and v is
                    // flipped so that the top edge (b = 1) maps to the sprite's minimum v.
                    vertices[at++] = (float) sprite.func_94214_a(a * 16D);
                    vertices[at++] = (float) sprite.func_94207_b((1 - b) * 16D);
                    // Normals point away from the slab: the front face points toward +x when
                    // rotated (at x = 9/16) and toward -z when unrotated (at z = 7/16).
                    vertices[at++] = (float) (rotated ? (front ? 1 : -1) : 0);
                    vertices[at++] = 0;
                    vertices[at++] = (float) (rotated ? 0 : (front ? -1 : 1));
                }
            }
        }

        /**
         * Emits the two precomputed quads at render offset x, y, z with white colour and the given
         * sky and block light, calling position, colour, texture, lightmap and normal in the order
         * the buffer's vertex format must follow.
         */
        void draw(final BufferBuilder out, final double x, final double y, final double z,
                  final int sky, final int block)
        {
            for (int i = 0; i < vertices.length; i += 8)
            {
                out.func_181662_b(x + vertices[i], y + vertices[i + 1], z + vertices[i + 2])
                        .func_181666_a(1, 1, 1, 1)
                        .func_187315_a(vertices[i + 3], vertices[i + 4])
                        .func_187314_a(sky, block)
                        .func_181663_c(vertices[i + 5], vertices[i + 6], vertices[i + 7])
                        .func_181675_d();
            }
        }
    }

    static final class Palette
    {
        /**
         * Kept so palette() can tell, by comparing references, whether this palette was built for
         * the atlas being asked about.
         */
        private final TextureMap atlas;
        // The sprite/UV/vertex record is immutable; one instance per shade, tint and placement
        // is shared by every pane drawn from this palette.
        private final Pane[] panes = new Pane[GlassTextures.IDS.length * 4 * PLACEMENTS];

        /**
         * Looks up one sprite per shade and tint, always with size 1, and reuses it for all six
         * placements of that pair.
         */
        Palette(final TextureMap atlas)
        {
            this.atlas = atlas;
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++)
            {
                for (int tint = 0; tint < 4; tint++)
                {
                    final TextureAtlasSprite sprite = atlas.func_110572_b(
                            GlassTextures.texture(shade, 1, tint));
                    // Example: shade 2, tint 3 gives base (2 * 4 + 3) * 6 = 66; a rotated pane at
                    // depth 1 is then stored at 66 + 3 + 1 = 70.
                    final int base = (shade * 4 + tint) * PLACEMENTS;
                    for (int rotated = 0; rotated < 2; rotated++)
                        for (int depth = 0; depth < 3; depth++)
                            panes[base + rotated * 3 + depth] = new Pane(
                                    sprite, rotated != 0, depth);
                }
            }
        }

        Pane get(final int shade, final int size, final int tint, final boolean rotated,
                 final int depth)
        {
            // Any depth other than 1 or 2 falls back to the depth-0 placement, and rotated panes
            // add 3.
            final int placement = (rotated ? 3 : 0) + (depth == 1 ? 1 : depth == 2 ? 2 : 0);
            // Shade and tint pass through the GlassTextures clamps before they are used in the
            // index.
            return panes[(GlassTextures.clamp(shade) * 4 + GlassTextures.clampTint(tint))
                    * PLACEMENTS + placement];
        }
    }

    /**
     * Reads the volatile field once, so the check and the returned value refer to the same
     * palette. A palette built for a different atlas is replaced and published.
     */
    static Palette palette(final TextureMap atlas)
    {
        Palette found = current;
        if (found == null || found.atlas != atlas) current = found = new Palette(atlas);
        return found;
    }

    /**
     * Always resolves the pane against the game's current block texture atlas.
     */
    static Pane get(final int shade, final int size, final int tint, final boolean rotated,
                    final int depth)
    {
        return palette(Minecraft.func_71410_x().func_147117_R())
                .get(shade, size, tint, rotated, depth);
    }

    static void clear()
    {
        current = null;
    }

    /**
     * Runs at highest priority, so the cache for the block atlas is dropped before its sprites are
     * restitched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(final TextureStitchEvent.Pre event)
    {
        if (event.getMap() == Minecraft.func_71410_x().func_147117_R()) clear();
    }

    /**
     * Runs at lowest priority, after the other post-stitch handlers, and builds a fresh palette
     * from the stitched block atlas so the first draw does not have to.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(final TextureStitchEvent.Post event)
    {
        if (event.getMap() == Minecraft.func_71410_x().func_147117_R())
            current = new Palette(event.getMap());
    }

    private GlassNativePanes() {}
}
