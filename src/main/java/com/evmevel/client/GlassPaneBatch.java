/*
 * Collects eligible programmable glass tile entities into one quad draw on the shared Tessellator.
 * GL state (blending, no culling, no depth writes) is set once when a batch opens and restored in
 * flush. append returns false for any tile it does not take, so the caller must render that tile
 * another way. When the block vertex format is wider than 32 bytes, a reflected hook from
 * net.optifine.shaders.Shaders selects the shader material, and a change of material key forces a
 * flush. Tiles with a material are drawn through a mapped surface mesh; the rest use cached
 * GlassNativePanes. close() flushes, so the batch suits try-with-resources.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.lang.reflect.Method;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;

final class GlassPaneBatch implements AutoCloseable
{
    /**
     * Static counters of panes appended and draws issued, shared by every instance and never reset
     * here.
     */
    static int panes;
    static int draws;

    private boolean drawing;
    private IBlockState batchState;
    /**
     * Integer.MIN_VALUE stands for no shader key, which is the value used outside shader formats.
     */
    private int batchShaderKey = Integer.MIN_VALUE;
    /**
     * Shares the global Tessellator buffer, so nothing else may draw with it between the first
     * append and flush.
     */
    private final BufferBuilder buffer =
            Tessellator.func_178181_a().func_178180_c();
    /**
     * Null when the shader class is missing or incompatible; in that case appends under a shader
     * format are refused.
     */
    private static final Method SHADER_TILE = shaderTile();
    private static final GlassShaderMaterial SHADER_MATERIAL = GlassShaderMaterial.detect();

    /**
     * A missing class is expected and ignored quietly; any other reflection or linkage failure is
     * logged once when the class initialises.
     */
    private static Method shaderTile()
    {
        try { return Class.forName("net.optifine.shaders.Shaders")
                .getMethod("nextBlockEntity", TileEntity.class); }
        catch (final ClassNotFoundException absent) { return null; }
        catch (final ReflectiveOperationException | LinkageError incompatible)
        {
            EvmeVel.logger.warn("Glass batching requires a compatible shader material hook",
                    incompatible);
            return null;
        }
    }

    boolean append(final TileEntity raw, final double x, final double y, final double z)
    {
        return append(raw, x, y, z, null);
    }

    boolean append(final TileEntity raw, final double x, final double y, final double z,
                   final GlassPanePreparation prepared)
    {
        if (!(raw instanceof TileEntityProgrammableGlass)) return false;
        // A block vertex format wider than 32 bytes is treated as a shader format.
        final boolean shaderFormat =
                DefaultVertexFormats.field_176600_a.func_177338_f() > 32;
        if (shaderFormat && SHADER_TILE == null) return false;
        final TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) raw;
        // Only static, non-opaque panes without a vehicle display or fluids are batched.
        if (tile.showsVehicleDisplay() || !GlazingDisplay.atlasStatic(tile)
                || GlassMaterials.opaque(tile.getMaterial(), tile.getTint())
                || tile.fluids.any())
            return false;
        // Tiles without a flat block state are not batched.
        final IBlockState state = GlassPanePreparation.flatState(tile, prepared);
        if (state == null) return false;
        final int shaderKey = shaderFormat ? SHADER_MATERIAL.key(tile) : Integer.MIN_VALUE;
        // When the material differs from the open batch's, the batch is drawn first so a new one
        // can start with the right material.
        if (drawing && shaderFormat
                && GlassShaderMaterial.split(batchState, batchShaderKey, state, shaderKey))
            flush();
        if (!drawing)
        {
            if (shaderFormat)
            {
                // The shader material is chosen from the first tile of each batch, which is why a
                // material change forces a split.
                try { SHADER_TILE.invoke(null, tile); }
                catch (final ReflectiveOperationException error)
                {
                    EvmeVel.logger.warn(
                            "Glass batching could not select shader material", error);
                    return false;
                }
            }
            Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
            // Panels are flat, so lighting and back-face culling are turned off to draw both sides.
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            // Translucent panels must blend and must not occlude one another
            GlStateManager.func_179147_l();
            // Standard alpha blending (SRC_ALPHA, ONE_MINUS_SRC_ALPHA), with ONE, ZERO for alpha.
            GlStateManager.func_179120_a(770, 771, 1, 0);
            // The alpha test (GL_GREATER 0.003) drops only almost fully transparent fragments;
            // flush puts the threshold back to 0.1.
            GlStateManager.func_179092_a(516, 0.003F);
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            // Reset the buffer offset; each vertex carries its own render-relative position.
            buffer.func_178969_c(0D, 0D, 0D);
            // Mode 7 is GL_QUADS.
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            drawing = true;
            batchState = state;
            batchShaderKey = shaderKey;
        }
        // Packed light: block light in the low 16 bits, which GlassInsertLighting adjusts, and sky
        // light in the high 16 bits.
        final int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        final int block = GlassInsertLighting.block(tile, light & 0xffff);
        final int sky = light >>> 16;
        final boolean rotated = (Boolean) state.func_177229_b((IProperty) BlockGlassWall.ROTATED);
        final int depth = (Integer) state.func_177229_b((IProperty) BlockGlassWall.DEPTH);
        if (tile.getMaterial() >= 0)
        {
            final TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b(GlassMaterials.texture(tile.getMaterial(),
                            tile.getShade(), tile.getSize(), tile.getTint()));
            final float opacity = GlassMaterials.opacity(tile.getMaterial(), tile.getTint());
            final double offset = PanelDepth.offset(depth) / 16.0;
            final StaticSurfaceMesh mesh = GlassSurfaceMapping.map(
                    TEProgrammableGlass.materialPlane(), sprite,
                    GlassSurfaceGroups.layout(tile), true, 0.0, 0.0, tile.getTextureLayout());
            // The depth offset moves rotated panes toward -x and unrotated panes toward +z; the
            // mesh gets rotation 3 or 0 and the light packed as sky << 16 | block.
            mesh.drawPlacedColored(buffer, x - (rotated ? offset : 0.0), y,
                    z + (rotated ? 0.0 : offset), rotated ? 3 : 0, sky << 16 | block, opacity);
            ++panes;
            return true;
        }
        GlassNativePanes.get(tile.getShade(), tile.getSize(), tile.getTint(), rotated, depth)
                .draw(buffer, x, y, z, sky, block);
        ++panes;
        return true;
    }

    /**
     * Draws the batch, clears the batch keys so the next append opens a new batch, then undoes
     * each GL change made when the batch opened.
     */
    void flush()
    {
        if (!drawing) return;
        Tessellator.func_178181_a().func_78381_a();
        drawing = false;
        batchState = null;
        batchShaderKey = Integer.MIN_VALUE;
        ++draws;
        buffer.func_178969_c(0D, 0D, 0D);
        // Restore every global touched by the batch so later vanilla passes keep culling enabled
        GlStateManager.func_179089_o();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179084_k();
        GlStateManager.func_179145_e();
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    }

    @Override public void close()
    {
        flush();
    }
}
