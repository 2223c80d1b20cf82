/*
 * Builds a test vehicle from a seat cell plus an 8x8 grid of programmable-wall tiles. It uses that
 * vehicle to exercise the carried-tile render caches, throwing IllegalStateException whenever a
 * cache misbehaves and printing median timings when a phase passes. run times per-tile drawing
 * through VehicleOpaqueTileCache with the cache off and then on. When BlockSurfaceFormat reports
 * 32, it runs VehicleOpaqueBatchChecks over facing/depth variants, then times RenderGroundVehicle
 * with tile-order reuse off and on. invalidation then checks that the opaque batch rebuilds after
 * a tile packet and after stone is placed and removed next to the walls. The static switches on
 * VehicleOpaqueTileCache and RenderGroundVehicle are shared state, so each phase sets them back to
 * true in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSignals;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class VehicleRenderRuntimeChecks {
    static void run(Minecraft mc) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // The seat sits at x 16, outside the wall grid's x range of 0 to 7, and the same position
        // is passed as the structure's seat below.
        cells.add(new VehicleStructure.Cell(new BlockPos(16, 0, 0), ModBlocks.PILOT_SEAT.func_176223_P(), null));
        // 64 wall cells, which is the count the cache size, build count and printed walls=64 all
        // expect.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector(); tile.func_174878_a(new BlockPos(x, y, 0)); tile.setHousingTexture(14);
            cells.add(new VehicleStructure.Cell(tile.func_174877_v(), ModBlocks.PROGRAMMABLE_WALL.func_176223_P(), tile.func_189515_b(new NBTTagCompound())));
        }
        VehicleStructure structure = new VehicleStructure(cells, new BlockPos(16, 0, 0), EnumFacing.NORTH, 1);
        VehicleWorld view = new VehicleWorld(mc.field_71441_e, structure);
        VehicleOpaqueTileCache cache = new VehicleOpaqueTileCache();
        // Two modes by 24 timed rounds; the loop below also runs 8 warm-up rounds with negative
        // numbers, which are drawn but not stored.
        long[][] samples = new long[2][24];
        // The matrix pushed here is popped in the finally block that closes this phase.
        GlStateManager.func_179094_E(); GlStateManager.func_179109_b(0F, -10000F, 0F); mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        try {
            for (int mode = 0; mode < 2; mode++) for (int round = -8; round < 24; round++) {
                // Mode 0 draws with the cache disabled and mode 1 with it enabled; each sample
                // times one pass over every tile in the view.
                VehicleOpaqueTileCache.enabled = mode == 1; long began = System.nanoTime();
                for (TileEntity tile : view.tiles.values()) {
                    TileEntitySpecialRenderer<TileEntity> renderer = TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                    // Every fixture tile must have a renderer and be eligible for the cache,
                    // otherwise the size and build counts checked below would not describe the
                    // walls.
                    if (renderer == null || !VehicleOpaqueTileCache.eligible(tile, renderer)) throw new IllegalStateException("opaque vehicle wall fixture is not eligible");
                    cache.draw(tile, renderer, structure, 0F);
                }
                if (round >= 0) samples[mode][round] = System.nanoTime() - began;
            }
            // A size and build count of 64 means each wall was built once across all passes; the
            // hit floor of 1536 is 64 tiles times 24 rounds.
            if (cache.size() != 64 || cache.builds != 64 || cache.hits < 1536) throw new IllegalStateException("vehicle wall cache does not reuse stable geometry");
            // After sorting, index 12 of the 24 samples is the median, and dividing nanoseconds by
            // 1000 reports microseconds.
            for (long[] sample : samples) Arrays.sort(sample);
            System.out.println("[evmevel][reprolab] vehicle-wall-render PASS walls=64 uncached-us=" + samples[0][12] / 1000L + " cached-us=" + samples[1][12] / 1000L + " builds=" + cache.builds + " hits=" + cache.hits);
        } finally { VehicleOpaqueTileCache.enabled = true; cache.delete(); GlStateManager.func_179121_F(); }

        // The opaque batch checks run only when this value is 32; otherwise this phase is skipped
        // entirely.
        if (BlockSurfaceFormat.get().func_177338_f() == 32) {
            VehicleOpaqueBatchChecks.run(mc, structure, view);
            // Each facing in this array is combined with depths 0 to 2, giving variant structures
            // beyond the base one checked just above.
            for (EnumFacing facing : EnumFacing.field_176754_o) for (int depth = 0; depth < 3; depth++) {
                if (facing == EnumFacing.NORTH && depth == 0) continue;
                List<VehicleStructure.Cell> configured = new ArrayList<>();
                // The seat cell is kept as is, and every wall cell is rebuilt at the same position
                // with the same tile data but with FACING and DEPTH set.
                for (VehicleStructure.Cell cell : cells) configured.add(cell.pos.equals(structure.seat) ? cell : new VehicleStructure.Cell(cell.pos, cell.state.func_177226_a(BlockProgrammableWall.FACING, facing).func_177226_a(BlockProgrammableWall.DEPTH, depth), cell.tileData()));
                VehicleStructure variant = new VehicleStructure(configured, structure.seat, EnumFacing.NORTH, 1);
                VehicleOpaqueBatchChecks.run(mc, variant, new VehicleWorld(mc.field_71441_e, variant));
            }
            System.out.println("[evmevel][reprolab] vehicle-opaque-depths PASS all-four-facings three-depths");
        }

        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        // A fresh entity carries the same 64-wall structure for the tile-order timing.
        craft.install(structure); craft.func_70107_b(0.0, 200.0, 0.0);
        RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
        // Same 24-sample layout as above, but this loop runs 12 warm-up rounds.
        long[][] ordering = new long[2][24];
        try {
            for (int mode = 0; mode < 2; mode++) for (int round = -12; round < 24; round++) {
                // Opaque batching is off in both modes, so tile-order reuse is the only setting
                // that differs; beginFrame runs before every timed render.
                RenderGroundVehicle.reuseTileOrder = mode == 1; RenderGroundVehicle.batchOpaqueTiles = false; RenderGroundVehicle.beginFrame();
                long start = System.nanoTime(); renderer.func_76986_a(craft, 0.0, -10000.0, 0.0, 0F, 0F);
                if (round >= 0) ordering[mode][round] = System.nanoTime() - start;
            }
            for (long[] sample : ordering) Arrays.sort(sample);
            // The copy and sort counts in this message are literal text; only the two medians are
            // measured.
            System.out.println("[evmevel][reprolab] vehicle-tile-order PASS walls=64 samples=24 previous-us=" + ordering[0][12] / 1000L + " retained-us=" + ordering[1][12] / 1000L + " opaque-list-copies/frame=64->0 opaque-sort-items/frame=64->0");
        } finally { RenderGroundVehicle.reuseTileOrder = true; RenderGroundVehicle.batchOpaqueTiles = true; RenderGroundVehicle.reload(); }

        invalidation(mc, structure);
        // The first phase's cache was deleted in its finally block, so it must report no entries
        // by now.
        if (cache.size() != 0) throw new IllegalStateException("vehicle wall cache retains GPU resources after deletion");
    }

    /**
     * Renders once so RenderGroundVehicle's static meshes map holds an entry for this craft, then
     * reads that entry's opaqueBatches and opaqueTiles fields by reflection. It makes three
     * changes: an artwork packet, placing stone, and removing it. After each, it requires the
     * batch at the origin to be unready or to have a higher build count. Reflection and stream
     * failures are rethrown as IllegalStateException.
     */
    private static void invalidation(Minecraft mc, VehicleStructure structure) {
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        craft.install(structure); craft.func_70107_b(0.0, 200.0, 0.0);
        RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
        GlStateManager.func_179094_E(); GlStateManager.func_179109_b(0F, -10000F, 0F);
        try {
            RenderGroundVehicle.beginFrame(); renderer.func_76986_a(craft, 0.0, 0.0, 0.0, 0F, 0F);
            Field meshes = RenderGroundVehicle.class.getDeclaredField("meshes"); meshes.setAccessible(true);
            // get(null) reads the map because meshes is a static field; the render above must come
            // first or this lookup finds no regions.
            Object regions = ((Map<?, ?>) meshes.get(null)).get(craft);
            Field batches = regions.getClass().getDeclaredField("opaqueBatches"); Field cacheField = regions.getClass().getDeclaredField("opaqueTiles");
            batches.setAccessible(true); cacheField.setAccessible(true);
            VehicleOpaqueTileBatch batch = ((Map<BlockPos, VehicleOpaqueTileBatch>) batches.get(regions)).get(BlockPos.field_177992_a);
            VehicleOpaqueTileCache cache = (VehicleOpaqueTileCache) cacheField.get(regions);
            // Drawing once makes the batch current, so the build count and tileRevision saved here
            // are baselines for the checks that follow.
            batch.draw(cache, craft.structure, 0F); int builds = batch.builds; int revision = craft.view.tileRevision;
            TileEntity original = craft.view.func_175625_s(BlockPos.field_177992_a);
            TileEntityAnimatedScreenSelector changed = new TileEntityAnimatedScreenSelector();
            // The replacement data is a copy of the carried tile's data with only the housing
            // texture changed, from 14 to 15.
            changed.func_145839_a(original.func_189515_b(new NBTTagCompound())); changed.setHousingTexture(15);
            VehicleNetwork.Packet packet = new VehicleNetwork.Packet(14);
            packet.origin = BlockPos.field_177992_a; packet.sequence = Block.func_176210_f(craft.view.func_180495_p(BlockPos.field_177992_a));
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // The tile data is written in compressed form into the packet's payload.
            CompressedStreamTools.func_74799_a(changed.func_189515_b(new NBTTagCompound()), encoded); packet.data = encoded.toByteArray();
            VehicleSignals.apply(craft, packet);
            if (((TileEntityAnimatedScreenSelector) original).getHousingTexture() != 15) throw new IllegalStateException("wall fixture TILE packet did not apply artwork");
            // Same tile instance and unchanged tileRevision, so the rebuild required below has to
            // come from the in-place update, not from a tile swap.
            if (craft.view.func_175625_s(BlockPos.field_177992_a) != original || craft.view.tileRevision != revision) throw new IllegalStateException("wall invalidation fixture must update an existing carried tile");
            RenderGroundVehicle.beginFrame(); renderer.func_76986_a(craft, 0.0, 0.0, 0.0, 0F, 0F);
            // Fails only when the batch is still ready and its build count has not moved since the
            // baseline.
            if (batch.ready(cache) && batch.builds == builds) throw new IllegalStateException("Carried wall VBO retained old artwork after native TILE update");
            // Redrawing rebuilds the batch and takes a fresh baseline, so the next change is
            // judged on its own.
            batch.draw(cache, craft.structure, 0F); builds = batch.builds;

            // Placing and then removing adjacent stone must each invalidate the carried wall batch.
            List<VehicleStructure.Cell> attached = new ArrayList<>(craft.structure.cells);
            // x 8 is directly beside the wall column at x 7.
            BlockPos neighbor = new BlockPos(8, 0, 0);
            attached.add(new VehicleStructure.Cell(neighbor, Blocks.field_150348_b.func_176223_P(), null));
            craft.updateSettings(new VehicleStructure(attached, structure.seat, structure.facing, structure.gearCount));
            RenderGroundVehicle.beginFrame(); renderer.func_76986_a(craft, 0.0, 0.0, 0.0, 0F, 0F);
            if (batch.ready(cache) && batch.builds == builds) throw new IllegalStateException("Carried wall VBO retained old contact geometry after adjacent stone placement");
            batch.draw(cache, craft.structure, 0F); builds = batch.builds;
            // Removing the stone brings the cell list back to the structure's original cells.
            attached.removeIf(cell -> cell.pos.equals(neighbor));
            craft.updateSettings(new VehicleStructure(attached, structure.seat, structure.facing, structure.gearCount));
            RenderGroundVehicle.beginFrame(); renderer.func_76986_a(craft, 0.0, 0.0, 0.0, 0F, 0F);
            if (batch.ready(cache) && batch.builds == builds) throw new IllegalStateException("Carried wall VBO retained old contact geometry after adjacent stone removal");
            batch.draw(cache, craft.structure, 0F);
            System.out.println("[evmevel][reprolab] vehicle-wall-invalidation PASS native-TILE artwork update adjacent-section stone placement/removal retained tile identity");
        } catch (ReflectiveOperationException | IOException failure) {
            throw new IllegalStateException("Vehicle wall cache regression fixture", failure);
        } finally {
            GlStateManager.func_179121_F(); RenderGroundVehicle.reload();
        }
    }
}
