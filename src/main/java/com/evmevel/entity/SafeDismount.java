/*
 * Chooses a landing spot for a rider leaving a mount box and teleports it there. find builds a
 * fixed list of candidate x/z points, tests each against the collision boxes in a column around
 * the mount, and keeps the nearest one with room for the rider and support underneath. move
 * applies the result and, for players, records it in the shared pending map keyed by UUID. finish
 * consumes that entry at the end of the player's next server tick and applies the same position
 * again when the player is still near the mount and in the same world.
 */
package com.evmevel.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Finds a supported, collision-free position for a rider leaving a no-collision mount
 *  anchor, and re-applies it to players at the end of their next tick. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class SafeDismount {
    /**
     * One entry per player UUID; a later move overwrites an earlier one, and only finish removes
     * entries.
     */
    private static final Map<UUID, Exit> pending = new HashMap<>();

    private static final class Exit {
        final Vec3d position;
        final AxisAlignedBB area;
        final World world;
        /**
         * area is the mount box passed through func_186662_g with 2.0; finish re-applies the exit
         * only while the player's position is inside it.
         */
        Exit(Vec3d p, AxisAlignedBB b, World w) { position = p; area = b.func_186662_g(2.0); world = w; }
    }

    private SafeDismount() {}

    public static Vec3d find(World world, Entity rider, AxisAlignedBB mount) {
        return find(world, rider, mount, null, true);
    }

    /** Searches around a preferred destination; landings may intersect the seat bounds. */
    public static Vec3d findNear(World world, Entity rider, AxisAlignedBB seat, Vec3d preferred) {
        return find(world, rider, seat, preferred, false);
    }

    private static Vec3d find(World world, Entity rider, AxisAlignedBB mount, Vec3d preferred,
                              boolean treatMountAsBarrier) {
        // Half the rider's width plus a 0.02 margin: a rider 0.6 wide gives r = 0.32, so the side
        // candidates below sit 0.37 outside the mount.
        double r = rider.field_70130_N / 2.0 + 0.02;
        List<double[]> candidates = new ArrayList<>();
        double prx = preferred == null ? rider.field_70165_t : preferred.field_72450_a;
        double prz = preferred == null ? rider.field_70161_v : preferred.field_72449_c;
        // The reference x and z clamped to the mount, so the side candidates line up with the part
        // of the mount nearest that point.
        double px = MathHelper.func_151237_a(prx, mount.field_72340_a, mount.field_72336_d);
        double pz = MathHelper.func_151237_a(prz, mount.field_72339_c, mount.field_72334_f);
        if (preferred != null) {
            // Preferred points go first; since scoring uses a strict less-than, an earlier
            // candidate wins a tie.
            candidates.add(new double[] { preferred.field_72450_a, preferred.field_72449_c });
            // Small adjustments around the preferred point.
            for (double[] near : new double[][] { { -0.75, 0 }, { 0.75, 0 }, { 0, -0.75 }, { 0, 0.75 } })
                candidates.add(new double[] { preferred.field_72450_a + near[0], preferred.field_72449_c + near[1] });
        }
        candidates.add(new double[] { mount.field_72340_a - r - 0.05, pz });
        candidates.add(new double[] { mount.field_72336_d + r + 0.05, pz });
        candidates.add(new double[] { px, mount.field_72339_c - r - 0.05 });
        candidates.add(new double[] { px, mount.field_72334_f + r + 0.05 });
        // Rings 1 to 3 walk the borders of squares centred on the block holding the reference
        // point, adding 8, 16 and 24 points; with the four sides and the mount centre that makes
        // 53 candidates, or 58 with a preferred point.
        for (int ring = 1; ring <= 3; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++)
                    if (Math.abs(dx) == ring || Math.abs(dz) == ring)
                        candidates.add(new double[] { Math.floor(prx) + 0.5 + dx,
                                Math.floor(prz) + 0.5 + dz });
        candidates.add(new double[] { (mount.field_72340_a + mount.field_72336_d) / 2, (mount.field_72339_c + mount.field_72334_f) / 2 });

        Vec3d best = null;
        double bestDistance = Double.MAX_VALUE;
        for (double[] candidate : candidates) {
            // A column of the rider's width reaching two blocks below and above the mount; each
            // collision box inside it is a possible floor.
            AxisAlignedBB deck = new AxisAlignedBB(candidate[0] - r, mount.field_72338_b - 2, candidate[1] - r,
                    candidate[0] + r, mount.field_72337_e + 2, candidate[1] + r);
            // The candidate is skipped unless the world check passes for the block range around
            // the column, widened by one block and raised by the rider's height.
            if (!world.func_175707_a(new BlockPos(deck.field_72340_a - 1, deck.field_72338_b - 1, deck.field_72339_c - 1),
                    new BlockPos(deck.field_72336_d + 1, deck.field_72337_e + rider.field_70131_O + 1, deck.field_72334_f + 1))) continue;
            for (AxisAlignedBB surface : world.func_184144_a(null, deck)) {
                // Standing 0.001 above the box top keeps the feet box tested next from touching
                // the floor it rests on.
                double y = surface.field_72337_e + 0.001;
                // Only accept surfaces within one block of the mount's vertical extent.
                if (y < mount.field_72338_b - 1 || y > mount.field_72337_e + 1) continue;
                AxisAlignedBB feet = new AxisAlignedBB(candidate[0] - r, y, candidate[1] - r,
                        candidate[0] + r, y + rider.field_70131_O, candidate[1] + r);
                // Through find the mount itself blocks landings, while findNear passes false so a
                // landing may overlap the seat; any rider collision in the feet box rejects the
                // spot.
                if ((treatMountAsBarrier && feet.func_72326_a(mount)) || !world.func_184144_a(rider, feet).isEmpty()) continue;
                // A thin 0.2 by 0.2 slab just below y must hit a box, so the rider's centre stands
                // on something rather than only its edge.
                AxisAlignedBB support = new AxisAlignedBB(candidate[0] - 0.1, y - 0.02, candidate[1] - 0.1,
                        candidate[0] + 0.1, y, candidate[1] + 0.1);
                if (world.func_184144_a(null, support).isEmpty()) continue;
                // Score by distance from the preferred point, or from the rider when there is none.
                double distance = preferred == null
                        ? rider.func_70092_e(candidate[0], y, candidate[1])
                        : preferred.func_186679_c(candidate[0], y, candidate[1]);
                if (distance < bestDistance) {
                    best = new Vec3d(candidate[0], y, candidate[1]);
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    public static void move(Entity rider, Vec3d position, AxisAlignedBB mount) {
        // A null position from find leaves the rider untouched and nothing pending.
        if (position == null) return;
        if (rider instanceof EntityPlayer) pending.put(rider.func_110124_au(), new Exit(position, mount, rider.field_70170_p));
        // Motion and field_70143_R are zeroed before the teleport, and finish repeats the same
        // steps.
        rider.field_70179_y = rider.field_70181_x = rider.field_70159_w = 0;
        rider.field_70143_R = 0;
        rider.func_70634_a(position.field_72450_a, position.field_72448_b, position.field_72449_c);
    }

    @SubscribeEvent public static void finish(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and on the server side, once per player tick.
        if (event.phase != TickEvent.Phase.END || event.player.field_70170_p.field_72995_K) return;
        // The entry is removed before the checks, so it is applied at most once, even when the
        // checks below skip it.
        Exit exit = pending.remove(event.player.func_110124_au());
        if (exit == null || exit.world != event.player.field_70170_p || !exit.area.func_72318_a(event.player.func_174791_d())
                || event.player.func_184218_aH()) return;
        Vec3d p = exit.position;
        event.player.field_70179_y = event.player.field_70181_x = event.player.field_70159_w = 0;
        event.player.field_70143_R = 0;
        event.player.func_70634_a(p.field_72450_a, p.field_72448_b, p.field_72449_c);
    }
}
