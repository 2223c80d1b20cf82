/*
 * Checks NavigationMapRenderer's deferred upload and cache trimming around one root table and four
 * temporary peer tables. A full-size raster sent while the root's motion is moving must end up in
 * the entry's queued field. Peers then fill the cache to five entries, and repeated same-size
 * uploads must keep their texture object. One client tick must then perform exactly that one
 * upload and trim the cache below five entries. The renderer is cleared and the peer blocks
 * removed whether or not the check passes.
 */
package com.evmevel.client;

import com.evmevel.navigation.NavigationMotion;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.tiles.TileEntityNavigationTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class NavigationQueuedCacheChecks {
    /**
     * Accepts either a Class, to read a static field, or an instance, whose own declared field is
     * read.
     */
    private static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class<?> ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }

    /**
     * Sends an all-zero size×size image; width and height are then set to size.
     */
    private static MessageNavigationImage raster(TileEntityNavigationTable tile,
                                                 int serial, int size) {
        MessageNavigationImage image = new MessageNavigationImage(
                tile.func_174877_v(), 0, serial, 0, 0, 4, 16, false,
                ItemStack.field_190927_a, true, 0, new int[size * size]);
        image.width = size;
        image.height = size;
        return image;
    }

    /**
     * root must be a placed, bound-ready table whose cell and the four cells counted from it by
     * offsets 2 to 5 are free for peers.
     */
    static void run(Minecraft mc, TileEntityNavigationTable root) throws Exception {
        NavigationMapRenderer.clear();
        List<BlockPos> peers = new ArrayList<>();
        try {
            NavigationMapRenderer.bind(root, 0, 1.0D);
            Map<?, ?> entries = (Map<?, ?>) get(NavigationMapRenderer.class, "IMAGES");
            Object first = entries.get(root.func_174877_v());
            int planes = ((DynamicTexture) get(first, "texture")).func_110565_c().length;
            int uiInts = ((DynamicTexture) get(first, "ui")).func_110565_c().length;
            // The raster side is fitted to a 16 MiB budget after reserving five entries' UI cost.
            // For example, if both arrays held 4096 ints, available is
            // 16777216−5·(32768+640)=16610176 and size is √(16610176/147476), which is 10.
            int available = 16 * 1024 * 1024
                    - 5 * (uiInts * 4 * 2 + 640);
            int size = (int) Math.sqrt(available / (20.0D + 36.0D * planes));
            NavigationMotion motion = (NavigationMotion) get(first, "motion");
            double now = (double) get(NavigationMapRenderer.class, "visualTicks");
            // The motion is set moving before the raster arrives. The following check requires
            // this raster to be held in queued instead of uploaded.
            motion.snap(0.0, 0.0, 1.0);
            motion.move(1.0, 0.0, 1.0, now);
            NavigationMapRenderer.receive(raster(root, (int) get(first, "serial"), size));
            if (get(first, "queued") == null) throw new IllegalStateException(
                    "Raster was not queued");

            // Four peers plus the root fill the cache with five entries.
            for (int i = 0; i < 4; i++) {
                BlockPos pos = root.func_174877_v().func_177981_b(i + 2);
                // The check fails instead of overwriting a block that is already there.
                if (!mc.field_71441_e.func_175623_d(pos)) throw new IllegalStateException(
                        "Cache fixture cell occupied");
                peers.add(pos);
                mc.field_71441_e.func_180501_a(pos, root.func_145838_q().func_176223_P(), 2);
                TileEntityNavigationTable peer =
                        (TileEntityNavigationTable) mc.field_71441_e.func_175625_s(pos);
                peer.layout(0, pos, true, pos, 1, 1, EnumFacing.NORTH);
                NavigationMapRenderer.bind(peer, 0, 1.0D);
                Object entry = entries.get(pos);
                NavigationMapRenderer.receive(raster(peer, (int) get(entry, "serial"), size));
                Object allocated = get(entry, "texture");
                // A second upload of the same size must leave the texture field pointing at the
                // identical object.
                NavigationMapRenderer.receive(raster(peer, (int) get(entry, "serial"), size));
                if (allocated != get(entry, "texture")) throw new IllegalStateException(
                        "Same-size map upload replaced its texture");
            }
            // While the root upload is still queued, none of the five entries may have been
            // evicted.
            if (entries.size() != 5 || !entries.containsKey(root.func_174877_v()))
                throw new IllegalStateException(
                        "Cache fixture evicted before queued upload");
            // The queued root upload remains pending until the next client tick.
            motion.snap(1.0, 0.0, 1.0);

            // The tick must raise mapUploads by exactly one and clear queued. The size check that
            // follows requires trimming to have removed at least one entry.
            long uploads = NavigationMapRenderer.mapUploads;
            NavigationMapRenderer.tick(new TickEvent.ClientTickEvent(
                    TickEvent.Phase.END));
            if (NavigationMapRenderer.mapUploads != uploads + 1
                    || get(first, "queued") != null)
                throw new IllegalStateException(
                        "Client tick did not upload the queued raster");
            if (entries.size() >= 5) throw new IllegalStateException(
                    "Deferred cache trim did not enforce its memory budget");
            System.out.println("[evmevel] navigation-queued-cache PASS queued upload, " +
                    "active iterator, memory eviction");
        } finally {
            NavigationMapRenderer.clear();
            // Only cells that passed the empty check are recorded, so only blocks this method
            // placed are removed.
            for (BlockPos pos : peers) mc.field_71441_e.func_175698_g(pos);
        }
    }

    private NavigationQueuedCacheChecks() {}
}
