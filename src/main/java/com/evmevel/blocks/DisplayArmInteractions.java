/*
 * Hooks display-arm tiles into ray traces and into collision-box gathering. Both paths ask INDEX
 * for loaded TileEntityDisplayArm tiles in a search box passed through func_186662_g with EXTENT.
 * Each query is then handed to the tile's DisplayArmShape along with the tile's func_174877_v
 * position.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityDisplayArm;
import com.evmevel.world.LoadedTileIndex;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class DisplayArmInteractions {
    public static final LoadedTileIndex<TileEntityDisplayArm> INDEX =
            new LoadedTileIndex<>(TileEntityDisplayArm.class);

    public static final double EXTENT = 4;

    private DisplayArmInteractions() {
    }

    /**
     * Returns the hit nearest to start across all found tiles, or null when none is hit; the
     * search box spans the segment's two end points.
     */
    public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
        AxisAlignedBB search = new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c,
                end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(EXTENT);
        RayTraceResult nearest = null;
        for (TileEntityDisplayArm tile : INDEX.query(world, search)) {
            RayTraceResult hit = tile.shape().trace(tile.func_174877_v(), start, end);
            // Distances come from start.func_72436_e against each hit point; only a strictly
            // smaller value replaces nearest, so on a tie the tile INDEX returned first wins.
            if (hit != null && (nearest == null
                    || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f))) {
                nearest = hit;
            }
        }
        return nearest;
    }

    @SubscribeEvent
    public static void collisions(GetCollisionBoxesEvent event) {
        for (TileEntityDisplayArm tile : INDEX.query(event.getWorld(),
                event.getAabb().func_186662_g(EXTENT))) {
            tile.shape().addCollisions(tile.func_174877_v(), event.getAabb(),
                    event.getCollisionBoxesList());
        }
    }
}
