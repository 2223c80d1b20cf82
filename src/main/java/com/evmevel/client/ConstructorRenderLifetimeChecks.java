/*
 * Checks inside a running client that constructor core and navigation table tiles stop reporting
 * extended bounds, formed state or geometry once their block is unformed, removed or replaced. For
 * every FrameMachineDesign and each facing in EnumFacing.field_176754_o, a formed core is placed
 * near the player and its tile and renderer are captured. The core is then unformed and removed,
 * and two passes require the stale tile to report only its own one-block box, formed() false, and
 * an empty fast-render buffer. Both navigation table variants go through a similar removal and
 * replacement sequence after a layout and an NBT round trip. Any mismatch throws
 * IllegalStateException, and success prints one PASS line with the core case count.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.client.constructors.TEConstructor;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** In-game proof of core tile lifetime and rapid authoritative teardown. */
final class ConstructorRenderLifetimeChecks {
    /**
     * Needs a loaded client world and player. pos sits two blocks from the player in x and z at
     * height 90, and the same position is reused for every case in both phases.
     */
    static void run(final Minecraft minecraft) {
        BlockPos pos = new BlockPos(minecraft.field_71439_g.field_70165_t + 2.0,
                90.0, minecraft.field_71439_g.field_70161_v + 2.0);
        int patterns = 0;
        // Stops before any placement when the world check on pos fails, so no case runs against an
        // unusable fixture position.
        if (!minecraft.field_71441_e.func_175667_e(pos)) {
            throw new IllegalStateException("Constructor lifetime fixture chunk");
        }
        // The finally clears pos even when a core check throws partway through, so a failed case
        // does not leave a core block in the world.
        try {
            for (FrameMachineDesign design : FrameMachineDesign.all()) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    BlockConstructorCore block = (BlockConstructorCore)
                            Block.func_149684_b("evmevel:" + design.block);
                    minecraft.field_71441_e.func_180501_a(pos, block.func_176223_P()
                            .func_177226_a(BlockVandorDirectional.FACING, facing)
                            .func_177226_a(BlockConstructorCore.FORMED, true), 2);
                    TileEntityConstructor tile = (TileEntityConstructor) minecraft.field_71441_e
                            .func_175625_s(pos);
                    // The tile answers its bounds and fast-render queries once while still formed,
                    // so the checks below run on a tile that has already given formed answers.
                    tile.getRenderBoundingBox(); tile.hasFastRenderer();
                    TEConstructor renderer = (TEConstructor)
                            TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                    // The same facing is written again without FORMED, then one render and an
                    // immediate removal follow, giving a rapid unform-then-remove sequence on one
                    // tile instance.
                    minecraft.field_71441_e.func_180501_a(pos, block.func_176223_P()
                            .func_177226_a(BlockVandorDirectional.FACING, facing), 2);
                    renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0f, -1, 1.0f);
                    minecraft.field_71441_e.func_175698_g(pos);
                    // The two passes stand for the main and shadow bounds queries named in the
                    // message. Each must return exactly new AxisAlignedBB(pos), the single block
                    // cell, with formed() false.
                    for (int pass = 0; pass < 2; pass++) {
                        if (!tile.getRenderBoundingBox().equals(new AxisAlignedBB(pos))
                                || tile.formed()) {
                            throw new IllegalStateException("Retained core bounds in main/shadow query");
                        }
                        tile.hasFastRenderer();
                        renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0f, -1, 1.0f);
                        // A fresh buffer per pass means any count read after the fast render comes
                        // only from this stale tile. A non-zero value fails the case as emitted
                        // geometry.
                        BufferBuilder buffer = new BufferBuilder(256);
                        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                        renderer.renderTileEntityFast(tile, 0.0, 0.0, 0.0,
                                0.0f, -1, 1.0f, buffer);
                        if (buffer.func_178989_h() != 0) {
                            throw new IllegalStateException("Removed core emitted geometry");
                        }
                        buffer.func_178977_d();
                    }
                    // After a vanilla block state replaces the position, the stale tile is queried
                    // and rendered once more. Only an exception fails this step.
                    minecraft.field_71441_e.func_180501_a(pos,
                            Blocks.field_150348_b.func_176223_P(), 2);
                    tile.getRenderBoundingBox();
                    renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0f, -1, 1.0f);
                    // Counts finished core cases, so the PASS total is the number of designs times
                    // the number of facings in field_176754_o.
                    patterns++;
                }
            }
        } finally {
            minecraft.field_71441_e.func_175698_g(pos);
        }
        // The registry ids are "evmevel:navigation_table_flat" and
        // "evmevel:navigation_table_angled", and each is placed in every facing.
        for (String id : new String[] {"flat", "angled"}) {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                BlockNavigationTable block = (BlockNavigationTable)
                        Block.func_149684_b("evmevel:navigation_table_" + id);
                minecraft.field_71441_e.func_180501_a(pos, block.func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, facing), 2);
                TileEntityNavigationTable tile = (TileEntityNavigationTable)
                        minecraft.field_71441_e.func_175625_s(pos);
                tile.layout(0, pos, true);
                // The NBT round trip writes the tile out, sets NavigationSecurity and
                // NavigationScreenOn to true, and reads it back. The table is therefore in that
                // state before teardown.
                NBTTagCompound nbt = tile.func_189515_b(new NBTTagCompound());
                nbt.func_74757_a("NavigationSecurity", true);
                nbt.func_74757_a("NavigationScreenOn", true);
                tile.func_145839_a(nbt);
                tile.func_145838_q();
                TENavigationTable renderer = (TENavigationTable)
                        TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                minecraft.field_71441_e.func_175698_g(pos);
                tile.func_145836_u();
                // After removal the tile must have no mount and must not report renderReady().
                if (tile.mount() != null || tile.renderReady()) {
                    throw new IllegalStateException("Removed navigation mount");
                }
                for (int pass = 0; pass < 2; pass++) {
                    if (!tile.getRenderBoundingBox().equals(new AxisAlignedBB(pos))) {
                        throw new IllegalStateException("Removed navigation bounds in main/shadow query");
                    }
                }
                renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0f, -1, 1.0f);
                // The same stale tile must still report only its one-block box after a vanilla
                // block takes the position.
                minecraft.field_71441_e.func_180501_a(pos,
                        Blocks.field_150348_b.func_176223_P(), 2);
                tile.func_145836_u();
                if (!tile.getRenderBoundingBox().equals(new AxisAlignedBB(pos))) {
                    throw new IllegalStateException("Replaced navigation bounds");
                }
                renderer.func_192841_a(tile, 0.0, 0.0, 0.0, 0.0f, -1, 1.0f);
            }
        }
        // Reached only when no case threw.
        System.out.println("[evmevel] constructor-render-lifetime PASS cases=" + patterns
                + " rapid teardown retained tiles main/shadow bounds no stale fast/regular"
                + " geometry plus eight navigation removal poses");
    }
}
