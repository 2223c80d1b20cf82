/*
 * Runs a multi-tick client check as a state machine: tick is called once per tick and returns true
 * only after every entry in DIRECTIONS has passed. Phase 0 builds the cell positions and runs
 * setupServer on the server thread. Phase 1 waits until the client world holds a selector tile at
 * every cell, then registers a render listener. Phase 2 samples faces, clears DIRTY and submits a
 * server-side Duplifier apply for the current direction. Phase 3 waits for the new direction to
 * reach all cells, then requires every cell in DIRTY. All state lives in static fields that
 * persist between ticks.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.DuplifierConnectedApply;
import com.evmevel.items.ModItems;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;

/**
 * Places a 3x3 grid of programmable screens and applies the Duplifier to all
 * connected blocks once per join direction. Every applied policy must issue a
 * fresh chunk-mesh invalidation for each cell after the faces have been sampled.
 */
final class CopifierJoinBatchRuntimeChecks {
    /**
     * Corner of the grid; the cells span x 240 to 242 and y 100 to 102 at z 240.
     */
    private static final BlockPos BASE = new BlockPos(240, 100, 240);
    private static final List<BlockPos> CELLS = new ArrayList<BlockPos>();
    private static final Set<BlockPos> DIRTY = new HashSet<BlockPos>();
    /**
     * direction is an index into this array, and the value at that index is what goes into the
     * policy's Direction key.
     */
    private static final int[] DIRECTIONS = {2, 3, 4, 5};
    /**
     * ticks is the global timeout counter; settled counts ticks spent with every cell already on
     * the current direction.
     */
    private static int phase, ticks, direction, settled;
    private static WorldRenderListener listener;

    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    private static void server(Minecraft mc, Runnable task) throws Exception {
        // Blocks for up to 15 seconds while the task runs on the server thread; a timeout or a
        // failure inside the task is thrown out of tick.
        mc.func_71401_C().func_152344_a(task).get(15L, TimeUnit.SECONDS);
    }

    static boolean tick(Minecraft mc) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        // ticks is never reset, so the 1200-tick limit covers setup and all four directions
        // together.
        if (++ticks > 1_200) {
            throw new IllegalStateException("Copifier join batch timeout phase=" + phase
                    + " direction=" + direction);
        }
        if (phase == 0) {
            // Row-major with y outer, so CELLS index 0 is BASE and index 4 is the middle cell at
            // (241, 101, 240).
            for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
                CELLS.add(BASE.func_177982_a(x, y, 0));
            }
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            server(mc, () -> setupServer(mc));
            phase = 1;
            return false;
        }
        if (phase == 1) {
            for (BlockPos pos : CELLS) {
                // Keep waiting until all nine tiles exist on the client.
                if (!(mc.field_71441_e.func_175625_s(pos) instanceof TileEntityAnimatedScreenSelector)) return false;
            }
            // Records cells whose render range is invalidated once they carry the current direction.
            listener = new WorldRenderListener() {
                @Override public void func_147585_a(int x0, int y0, int z0,
                                                    int x1, int y1, int z1) {
                    // Invalidations seen during setup or during phase 2 sampling are ignored; only
                    // those after the policy is sent count.
                    if (phase != 3) return;
                    for (BlockPos pos : CELLS) {
                        // Inclusive bounds test, so an invalidation box that touches a cell on its
                        // edge still counts.
                        if (pos.func_177958_n() < x0 || pos.func_177958_n() > x1
                                || pos.func_177956_o() < y0 || pos.func_177956_o() > y1
                                || pos.func_177952_p() < z0 || pos.func_177952_p() > z1) continue;
                        TileEntity raw = mc.field_71441_e.func_175625_s(pos);
                        // A cell counts only if the client tile already carries the new direction,
                        // so an invalidation that arrives before the tile update is not enough.
                        if (raw instanceof TileEntityAnimatedScreenSelector
                                && ((TileEntityAnimatedScreenSelector) raw).textureJoin().direction
                                        == DIRECTIONS[direction]) DIRTY.add(pos);
                    }
                }
            };
            mc.field_71441_e.func_72954_a(listener);
            // No return here, so phase 2 runs in this same tick.
            phase = 2;
        }
        if (phase == 2) {
            for (BlockPos pos : CELLS) {
                // Faces are sampled before DIRTY is cleared and before the apply is sent, so every
                // direction starts from a sampled state.
                JoinedHousingFaces.sample((TileEntityAnimatedScreenSelector)
                        mc.field_71441_e.func_175625_s(pos), 63);
            }
            DIRTY.clear();
            phase = 3;
            // Reset for each direction so the 20-tick wait starts fresh.
            settled = 0;
            server(mc, () -> {
                EntityPlayerMP player = actor(mc);
                ItemStack tool = new ItemStack(ModItems.DUPLIFIER);
                NBTTagCompound values = new NBTTagCompound();
                NBTTagCompound policy = new NBTTagCompound();
                policy.func_74768_a("Direction", DIRECTIONS[direction]);
                policy.func_74768_a("Parity", 0);
                values.func_74782_a("texture_join_policy", policy);
                tool.func_77983_a("DuplifierSettings", values);
                DuplifierApplyOptions.setConnected(tool, true);
                // Applies from BASE on the south face with connected mode on; the check requires
                // all nine cells to be reached through their connections.
                int applied = DuplifierConnectedApply.apply(
                        player.field_70170_p, BASE, tool, player, EnumFacing.SOUTH);
                if (applied != 9) {
                    throw new IllegalStateException("Copifier batch expected nine matching blocks, got " + applied);
                }
            });
            return false;
        }
        if (phase == 3) {
            for (BlockPos pos : CELLS) {
                if (((TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos))
                        .textureJoin().direction != DIRECTIONS[direction]) return false;
            }
            // The first tick on which every cell matches sets settled to 1, so the DIRTY check
            // runs on the twentieth matching tick. This leaves time for late invalidations.
            if (++settled < 20) return false;
            if (DIRTY.size() != CELLS.size()) {
                // The listener is removed before throwing so it stops receiving world render
                // callbacks.
                mc.field_71441_e.func_72848_b(listener);
                Set<BlockPos> missing = new HashSet<BlockPos>(CELLS);
                missing.removeAll(DIRTY);
                throw new IllegalStateException("Copifier join batch stale chunk mesh direction="
                        + DIRECTIONS[direction] + " missing post-policy render invalidation="
                        + missing);
            }
            System.out.println("[evmevel][reprolab] copifier-join-batch direction PASS "
                    + DIRECTIONS[direction]
                    + " warmed9 actualserverapply/clientpackets/post-policy-mesh-invalidation");
            // After the fourth pass, direction becomes 4, which equals the array length.
            if (++direction == DIRECTIONS.length) {
                mc.field_71441_e.func_72848_b(listener);
                System.out.println("[evmevel][reprolab] copifier-join-batch PASS");
                return true;
            }
            // The next tick runs phase 2 again with the next direction.
            phase = 2;
        }
        return false;
    }

    private static void setupServer(Minecraft mc) {
        EntityPlayerMP player = actor(mc);
        player.field_71134_c.func_73076_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71135_a.func_147364_a(241.5D, 101.0D, 245.5D, 180.0F, 0.0F);
        for (BlockPos pos : CELLS) {
            // Each tile is read straight after placement and cast to the selector type, which
            // requires the programmable block to create that tile.
            player.field_70170_p.func_180501_a(pos, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                    player.field_70170_p.func_175625_s(pos);
            tile.setHousingTexture(ScreenHousingTextures.screenIndex("corp/ashiro_logo"));
            tile.setMainTextureLayout(0);
            tile.setTextureJoin(TextureJoinSettings.DEFAULT);
        }
    }

    private CopifierJoinBatchRuntimeChecks() {}
}
