/*
 * Keeps programmable housings that hold no fluids out of the tile entity render lists of compiled
 * chunk sections. At the end of each client tick it reads the view frustum by reflection, scans
 * each section's newly compiled snapshot once, strips qualifying housings and remembers them per
 * snapshot. Every tenth tick it re-adds those that now hold fluids and stops tracking invalid
 * ones. All tracking resets when the world, the frustum or the section count changes.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/** Removes programmable housings without fluids from the chunk tile entity render lists
 *  and puts them back once they hold fluids. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class HousingTileFilter {
    /**
     * Setting the system property evmevel.housingTileFilterOff to true turns the tick handler
     * into a no-op.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("evmevel.housingTileFilterOff");
    /**
     * findField tries both listed names and throws if neither exists, which fails class
     * initialisation.
     */
    private static final Field FRUSTUM = ReflectionHelper.findField(RenderGlobal.class,
            "viewFrustum", "field_175008_n");
    /**
     * The last snapshot scanned for each section index, compared by identity so each compiled
     * snapshot is filtered only once.
     */
    private static CompiledChunk[] seen = new CompiledChunk[0];
    /**
     * Removed tiles are keyed by the snapshot they came from; weak keys let an entry drop once
     * nothing else holds that snapshot.
     */
    private static final Map<CompiledChunk, List<TileEntityAnimatedScreenSelector>> REMOVED = new WeakHashMap<>();
    private static ViewFrustum frustum;
    private static int ticks;
    /**
     * Running totals for diagnostics, where sections counts tracked snapshots, including those
     * whose lists have emptied.
     */
    static long pruned, restored;

    static String diagnostics() {
        return "housing-filter pruned=" + pruned + " restored=" + restored
                + " sections=" + REMOVED.size();
    }

    /**
     * Only valid tiles with a world and no fluids qualify. The block must be exactly
     * BlockProgrammableBlock, so its subclasses are skipped, while stairs and slab subclasses
     * qualify.
     */
    static boolean housing(TileEntity tile) {
        if (!(tile instanceof TileEntityAnimatedScreenSelector) || tile.func_145837_r()
                || tile.func_145831_w() == null) return false;
        if (((TileEntityAnimatedScreenSelector) tile).fluids.any()) return false;
        Block block = tile.func_145838_q();
        return block != null && (block.getClass() == BlockProgrammableBlock.class
                || block instanceof BlockProgrammableStairs
                || block instanceof BlockProgrammableSlab);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71438_f == null) {
            // With no world or renderer loaded, all tracking is dropped.
            seen = new CompiledChunk[0]; REMOVED.clear(); frustum = null; return;
        }
        ViewFrustum view;
        try { view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f); } catch (IllegalAccessException ignored) { return; }
        if (view == null) return;
        RenderChunk[] sections = view.field_178164_f;
        // A new frustum or a changed section count makes the index-based seen array meaningless,
        // so scanning restarts and removed entries are forgotten.
        if (view != frustum || seen.length != sections.length) {
            seen = new CompiledChunk[sections.length]; REMOVED.clear(); frustum = view;
        }
        for (int i = 0; i < sections.length; i++) {
            CompiledChunk snapshot = sections[i].func_178571_g();
            // The shared empty snapshot is never edited, and an unchanged snapshot was already
            // filtered.
            if (snapshot == CompiledChunk.field_178502_a || seen[i] == snapshot) continue;
            seen[i] = snapshot;
            List<TileEntityAnimatedScreenSelector> moved = null;
            for (Iterator<TileEntity> it = snapshot.func_178485_b().iterator(); it.hasNext();) {
                TileEntity tile = it.next();
                if (!housing(tile)) continue;
                it.remove();
                pruned++;
                if (moved == null) moved = new ArrayList<>();
                moved.add((TileEntityAnimatedScreenSelector) tile);
            }
            if (moved != null) REMOVED.put(snapshot, moved);
        }
        // The restore pass runs on every tenth end-phase tick. A tile that now holds fluids goes
        // back into its snapshot's list.
        if (++ticks % 10 != 0) return;
        for (Map.Entry<CompiledChunk, List<TileEntityAnimatedScreenSelector>> section : REMOVED.entrySet()) {
            for (Iterator<TileEntityAnimatedScreenSelector> it = section.getValue().iterator(); it.hasNext();) {
                TileEntityAnimatedScreenSelector tile = it.next();
                if (tile.func_145837_r()) { it.remove(); continue; }
                if (tile.fluids.any()) {
                    section.getKey().func_178485_b().add(tile);
                    it.remove();
                    restored++;
                }
            }
        }
    }

    private HousingTileFilter() { }
}
