package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Shared block/pass ownership for programmable glass. */
@SideOnly(Side.CLIENT)
public final class ProgrammableGlassPasses {
    private ProgrammableGlassPasses() {}

    /** True when this tile's pass-0 glass is drawn by another path, so the tile renderer only collects. */
    public static boolean collectionOnly(TileEntityProgrammableGlass tile) {
        // A tile already rendered by the pane-terrain path is never collection-only, whatever the
        // other rules say.
        if (GlassPaneTerrain.rendered(tile)) return false;
        // Only pass 0, in a client world that is not a VehicleWorld and with non-opaque glass, can
        // be collection-only.
        if (MinecraftForgeClient.getRenderPass() != 0 || tile.func_145831_w() == null
                || !tile.func_145831_w().field_72995_K || tile.func_145831_w() instanceof VehicleWorld
                || GlassMaterials.opaque(tile.getMaterial(), tile.getTint())) return false;
        Block block = tile.func_145838_q();
        if (!(block instanceof BlockProgrammableGlass)) return false;
        // Unframed glass is drawn by the terrain path.
        if (!tile.isFramed()) return true;
        // For retained frames only the anchor draws; every other tile just collects.
        if (GlassFrameRetained.handles(tile)) return !GlassFrameRetained.anchor(tile);
        if (GlassFrameChunks.selected(tile))
            // Covered once the chunk mesh is uploaded, or when an empty frame mesh sits on cached flat glass.
            return GlassFrameChunks.rendered(tile)
                    || (GlassSurfaceGroups.flatCached(tile, block, tile.func_145832_p())
                    && GlassFrameMesh.get(tile).vertexCount() == 0);
        // Join pieces without an upload defer to the flat-surface cache.
        if (tile.isJoin() && !GlassFrameChunks.rendered(tile))
            return GlassSurfaceGroups.flatCached(tile, block, tile.func_145832_p());
        return true;
    }

    /** True when this pass has nothing to draw: the glass is not opaque and no frame fallback is needed. */
    static boolean emptyOpaquePass(TileEntityProgrammableGlass tile, BlockProgrammableWall.FlatCorner corner) {
        // Opaque glass always needs this pass.
        if (GlassMaterials.opaque(tile.getMaterial(), tile.getTint())) return false;
        return !frameNeeded(tile, corner);
    }

    /** Whether this frame's geometry still has to be drawn by the tile renderer. */
    static boolean frameNeeded(TileEntityProgrammableGlass tile,
            BlockProgrammableWall.FlatCorner corner) {
        if (!tile.isFramed()) return false;
        if (GlassFrameRetained.handles(tile)) return GlassFrameRetained.anchor(tile);
        // A chunk-selected frame needs the fallback only until it is uploaded, and only when there
        // is a corner or the mesh has vertices.
        if (GlassFrameChunks.selected(tile))
            return !GlassFrameChunks.rendered(tile)
                    && (corner != null || GlassFrameMesh.get(tile).vertexCount() != 0);
        // A frame that is neither retained nor chunk-selected needs the fallback only when it is a
        // join at a flat corner without an upload.
        if (!tile.isJoin()) return false;
        return corner != null && !GlassFrameChunks.rendered(tile);
    }

    // Whether the tile renderer must draw the frame fallback in the given pass.
    static boolean frameFallbackInPass(TileEntityProgrammableGlass tile, int pass) {
        // Only pass 0 can need the fallback. A null world, or a block that is no longer
        // programmable glass, gives false.
        if (pass != 0 || !tile.isFramed() || tile.func_145831_w() == null) return false;
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        if (!(state.func_177230_c() instanceof BlockProgrammableGlass)) return false;
        return frameNeeded(tile, GlassSurfaceGroups.flatCorner(tile, state));
    }
}
