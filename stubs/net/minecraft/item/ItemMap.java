// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item;

import net.minecraft.world.World;
import net.minecraft.world.storage.MapData;

public class ItemMap extends Item {
    /**
     * Unlike vanilla, both tracking flags are ignored and the id is the first unused one.
     */
    public static ItemStack func_190906_a(World world, double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        int id = 0;
        while (world.func_72943_a(MapData.class, "map_" + id) != null) id++;
        ItemStack stack = new ItemStack(net.minecraft.init.Items.field_151098_aY, 1, id);
        MapData data = new MapData("map_" + id);
        int span = 128 << scale;
        data.field_76201_a = (int) (Math.floor((x + 64.0) / span) * span + span / 2 - 64);
        data.field_76199_b = (int) (Math.floor((z + 64.0) / span) * span + span / 2 - 64);
        data.field_76197_d = scale;
        data.field_76200_c = world.field_73011_w.getDimension();
        data.func_76185_a();
        world.func_72823_a("map_" + id, data);
        return stack;
    }
}
