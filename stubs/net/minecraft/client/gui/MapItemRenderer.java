// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.storage.MapData;

// Keeps one instance per map name with the map's colours; draws nothing.
public class MapItemRenderer {
    private final Map<String, Instance> field_148252_c = new HashMap<>();

    private static final class Instance {
        private final MapData field_148242_b;
        private final int[] field_148241_e = new int[16384];

        Instance(MapData data) {
            this.field_148242_b = data;
        }
    }

    public void func_148246_a(MapData data) {
        // Only creates the instance; Minecraft also copies the map's colours into its texture on
        // each call.
        field_148252_c.computeIfAbsent(data.field_76190_i, n -> new Instance(data));
    }

    public void func_148250_a(MapData data, boolean noOverlayRendering) {
        func_148246_a(data);
    }

    public Instance func_191205_a(String name) {
        return field_148252_c.get(name);
    }

    public void func_148249_a() {
        field_148252_c.clear();
    }
}
