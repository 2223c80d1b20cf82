/*
 * Streams terrain tiles to the players riding a ground vehicle. update finds the tile under the
 * vehicle and the tile of a forecast point ahead of it along its facing and yaw. It rebuilds the
 * cached footprint only when one of those tiles or the step changes. It then sends each player
 * rider up to three footprint tiles that player has not yet received from the atlas. The
 * per-player sent sets persist across calls and are trimmed to the current riders on each update.
 */
package com.evmevel.vehicle;

import com.evmevel.navigation.CruiseAtlas;
import com.evmevel.network.MessageCruiseTerrain;
import com.evmevel.network.PacketHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;

final class CruiseTiles {
    /**
     * Tiles already sent to each player, in insertion order so the oldest can be evicted. Weak
     * keys let players who are gone drop out.
     */
    private final Map<EntityPlayerMP, Set<CruiseAtlas.Tile>> sent = new WeakHashMap<>();
    /**
     * Cached footprint, plus the tile indexes and step it was built for. update compares against
     * these to decide whether to rebuild.
     */
    private List<CruiseAtlas.Tile> footprint = Collections.emptyList();
    private int lastX;
    private int lastZ;
    private int lastStep;
    private int lastAheadX;
    private int lastAheadZ;

    void clear() {
        this.sent.clear();
        this.footprint = Collections.emptyList();
        // With lastStep zeroed, the next update sees a changed step and rebuilds the emptied
        // footprint, for any nonzero step.
        this.lastStep = 0;
    }

    void update(EntityGroundVehicle craft, double x, double z, double altitude) {
        List<Entity> riders = craft.func_184188_bt();
        // Drops the sent sets of players who are no longer riders, so a player who remounts
        // receives every tile again.
        this.sent.keySet().retainAll(riders);
        if (riders.isEmpty())
            return;
        int step = CruiseAtlas.nearStep(altitude);
        // Tiles span 64 blocks per step. For example, step 2 gives 128-block tiles, and x = -1
        // falls in tile -1 because of floor.
        int size = 64 * step;
        int tx = (int) Math.floor(x / size);
        int tz = (int) Math.floor(z / size);
        double yaw = Math.toRadians(craft.field_70177_z);
        // Forecast is zero when cruise is inactive, so the ahead point equals the current
        // position.
        double forecast = craft.cruise.active()
                ? CruiseAtlas.forecastDistance(craft.cruiseGroundSpeed(), step)
                : 0;
        int fx = craft.structure.facing.func_82601_c();
        int fz = craft.structure.facing.func_82599_e();
        // Rotates the facing vector (fx, fz) by yaw and scales it by the forecast distance. For
        // example, facing (1, 0) at yaw 0 puts the point forecast blocks along +x.
        double aheadX = x + forecast * (fx * Math.cos(yaw) - fz * Math.sin(yaw));
        double aheadZ = z + forecast * (fx * Math.sin(yaw) + fz * Math.cos(yaw));
        int ax = (int) Math.floor(aheadX / size);
        int az = (int) Math.floor(aheadZ / size);
        // Rebuild only when the current tile, the ahead tile or the step differs from the cached
        // values.
        if (tx != this.lastX || tz != this.lastZ || step != this.lastStep || ax != this.lastAheadX
                || az != this.lastAheadZ) {
            this.lastAheadX = ax;
            this.lastAheadZ = az;
            this.lastX = tx;
            this.lastZ = tz;
            this.lastStep = step;
            this.footprint = footprint(x, z, step, aheadX, aheadZ);
        }
        CruiseAtlas atlas = CruiseAtlas.forWorld(craft.field_70170_p);
        for (Entity rider : riders) {
            if (!(rider instanceof EntityPlayerMP))
                continue;
            EntityPlayerMP player = (EntityPlayerMP) rider;
            Set<CruiseAtlas.Tile> known = this.sent.computeIfAbsent(player, k -> new LinkedHashSet<>());
            // At most three new tiles per rider per update
            int budget = 3;
            for (CruiseAtlas.Tile tile : this.footprint) {
                if (known.contains(tile))
                    continue;
                MessageCruiseTerrain image = atlas.request(craft.field_70170_p, tile);
                // A tile the atlas cannot supply yet is neither marked nor charged to the budget,
                // so it is retried on the next update.
                if (image == null)
                    continue;
                PacketHandler.INSTANCE.sendTo(new MessageCruiseTerrain(craft.func_145782_y(), tile.x, tile.z,
                        tile.step, image.pixels, image.heights), player);
                known.add(tile);
                // Caps each sent set at 192 by evicting the oldest tile. An evicted tile can be
                // sent again later.
                if (known.size() > 192)
                    known.remove(known.iterator().next());
                if (--budget == 0)
                    break;
            }
        }
    }

    /**
     * Emits tiles ring by ring outward, so nearer rings come first and are sent first. For each
     * ring up to 2, each scale whose radius reaches that ring adds the border tiles of a square.
     * Ring 0 adds 1 tile, ring 1 adds 8 and ring 2 adds 16. Scales up to four times step centre on
     * the ahead point, and coarser ones on the current position. Coordinates are block origins, so
     * cx 3 at span 128 gives x 384.
     */
    static List<CruiseAtlas.Tile> footprint(double x, double z, int step, double aheadX, double aheadZ) {
        List<CruiseAtlas.Tile> result = new ArrayList<>(68);
        int[] levels = CruiseAtlas.scales(step);
        for (int ring = 0; ring <= 2; ring++) {
            for (int scale : levels) {
                if (ring > CruiseAtlas.radius(scale, step))
                    continue;
                int span = 64 * scale;
                boolean detail = scale <= step * 4;
                int cx = (int) Math.floor((detail ? aheadX : x) / span);
                int cz = (int) Math.floor((detail ? aheadZ : z) / span);
                for (int i = -ring; i <= ring; i++)
                    for (int j = -ring; j <= ring; j++)
                        if (Math.max(Math.abs(i), Math.abs(j)) == ring)
                            result.add(new CruiseAtlas.Tile((cx + i) * span, (cz + j) * span, scale));
            }
        }
        return result;
    }
}
