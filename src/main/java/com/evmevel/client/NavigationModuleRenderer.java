/*
 * Draws a navigation table's module bay and animates the module going in and out. A map per world
 * keeps one Entry per table position, and each Entry holds motion state that lasts across frames.
 * On each call, render finds or replaces that entry and feeds the current module presence and
 * sequence into its motion. It then emits the bay geometry with the animated visibility and offset
 * inside a TurntableRenderState scope.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.rack.EmbeddedRackMotion;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class NavigationModuleRenderer {
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * The map is keyed weakly by world, so a discarded world's map can be collected; clear() drops
     * every entry's animation at once.
     */
    private static final Map<World, LinkedHashMap<BlockPos, Entry>> WORLDS = new WeakHashMap<>();
    private static final class Entry {
        final WeakReference<TileEntityNavigationTable> tile;
        final BlockPos storage;
        final EmbeddedRackMotion motion = new EmbeddedRackMotion();
        /**
         * Highest module sequence seen for this position; it separates an older replacement tile
         * from a newer one.
         */
        long sequence;
        Entry(TileEntityNavigationTable t, BlockPos s) { tile = new WeakReference<>(t); storage = s; }
    }
    public static void clear() { WORLDS.clear(); }

    public static void render(TileEntityNavigationTable table, double x, double y, double z) {
        if (!table.hasModuleBay()) return; Minecraft mc = Minecraft.func_71410_x();
        double now=CLOCK.sample(System.nanoTime(), mc.func_147113_T());
        // access-ordered map so the least recently rendered entry is evicted first
        LinkedHashMap<BlockPos,Entry> of=WORLDS.computeIfAbsent(table.func_145831_w(),w->new LinkedHashMap<>(16,0.75F,true));
        TileEntityNavigationTable storage = table.moduleStorage(); if(storage==null) return;
        // The entry is replaced when none exists, when the storage position changed, or when a
        // different tile object reports a lower sequence. Example: the entry records 7 and a new
        // tile reports 5, so a fresh entry starts and the next line sets it to 5; a report of 9
        // keeps the old motion. The first key in this access-ordered map is the least recently
        // used one, so the 257th position evicts it and the map stays at 256.
        Entry e=of.get(table.func_174877_v()); if(e==null||!e.storage.equals(storage.func_174877_v())||(e.tile.get()!=table&&table.moduleSequence()<e.sequence)){e=new Entry(table,storage.func_174877_v());of.put(table.func_174877_v(),e);if(of.size()>256)of.remove(of.keySet().iterator().next());}
        e.sequence=Math.max(e.sequence,table.moduleSequence());
        // Presence is 0 when func_190926_b of the module stack is true and 1 otherwise; the
        // remaining slots are passed as zero.
        EmbeddedRackMotion mot=e.motion; mot.observe(table.moduleStack().func_190926_b()?0:1,table.moduleSequence(),0L,0L,0L,0,0,0,0,now);
        try(TurntableRenderState ignored=new TurntableRenderState()){
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);GlStateManager.func_179140_f();GlStateManager.func_179129_p();GlStateManager.func_179098_w();GlStateManager.func_179131_c(1.0F,1.0F,1.0F,1.0F);
        BufferBuilder b=Tessellator.func_178181_a().func_178180_c();b.func_178969_c(0.0,0.0,0.0);b.func_181668_a(7,DefaultVertexFormats.field_176600_a);
        // Visibility and offset are both sampled at the same now, and the light value is read from
        // the world at the table's position.
        ModuleRackModel.emitNavigationBay(b,table.moduleFacing(),x,y,z,mot.visible(0,now),mot.offset(0,now),table.func_145831_w().func_175626_b(table.func_174877_v(),0));
        // The draw happens before the try block closes, so the geometry is submitted under the
        // state set above.
        Tessellator.func_178181_a().func_78381_a();
        }}
    private NavigationModuleRenderer(){}
}
