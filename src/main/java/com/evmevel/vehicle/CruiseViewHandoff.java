/*
 * Moves a player's chunk view after a jump and then refills it over several ticks. move detaches
 * the player from old-view columns that fall outside the radius around the new centre and stores
 * the new centre. It then queues each column of the new square the player is not yet watching,
 * nearest ring first. At the end of each player tick, tick drains that queue, dropping columns
 * that are out of range or already watched. It adds the player to the rest while
 * CruiseArrival.takeWatch allows. A pending queue is discarded when the player's dimension differs
 * from when it was queued, or when the other checks at the top of tick fail.
 */
package com.evmevel.vehicle;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.server.management.PlayerChunkMapEntry;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class CruiseViewHandoff {
    /**
     * Looked up reflectively under either of two field names.
     */
    private static final Field RADIUS = ReflectionHelper.findField(PlayerChunkMap.class, "playerViewRadius",
            "field_72698_e");
    private static final Map<EntityPlayerMP, CruiseViewHandoff> pending = new WeakHashMap<>();

    private final ArrayDeque<ChunkPos> columns = new ArrayDeque<>();
    private final int dimension;

    private CruiseViewHandoff(int dimension) {
        this.dimension = dimension;
    }

    static int radius(PlayerChunkMap watches) {
        try {
            return RADIUS.getInt(watches);
        } catch (IllegalAccessException failure) {
            // A failed read becomes an unchecked exception, so callers need no handling.
            throw new IllegalStateException("Cannot read player chunk radius", failure);
        }
    }

    static void move(EntityPlayerMP player) {
        PlayerChunkMap watches = player.func_71121_q().func_184164_w();
        int radius = radius(watches);
        // Chunk index is the truncated block coordinate shifted right by 4. For example, 37.9
        // gives 37 and then 2, while -0.5 truncates to 0 and lands in chunk 0 rather than -1.
        int oldX = (int) player.field_71131_d >> 4;
        int oldZ = (int) player.field_71132_e >> 4;
        int cx = (int) player.field_70165_t >> 4;
        int cz = (int) player.field_70161_v >> 4;
        // Staying within the same chunk defers to the map's own call and queues nothing.
        if (oldX == cx && oldZ == cz) {
            watches.func_72685_d(player);
            return;
        }
        for (int x = oldX - radius; x <= oldX + radius; x++)
            for (int z = oldZ - radius; z <= oldZ + radius; z++) {
                // Columns still inside the new square stay watched.
                if (Math.abs(x - cx) <= radius && Math.abs(z - cz) <= radius)
                    continue;
                PlayerChunkMapEntry entry = watches.func_187301_b(x, z);
                if (entry != null)
                    entry.func_187277_b(player);
            }
        // The stored centre is updated here because tick measures range from it rather than from
        // the live position.
        player.field_71131_d = player.field_70165_t;
        player.field_71132_e = player.field_70161_v;
        CruiseViewHandoff view = new CruiseViewHandoff(player.field_71093_bK);
        // Queue missing columns ring by ring, nearest first
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                view.enqueue(watches, player, cx + dx, cz - ring);
                if (ring > 0)
                    view.enqueue(watches, player, cx + dx, cz + ring);
            }
            // Side columns skip the corners already added by the top and bottom rows. Ring 1 gives
            // 3 top, 3 bottom and 2 side columns, the 8 around the centre; ring 0 gives only the
            // centre.
            for (int dz = 1 - ring; dz < ring; dz++) {
                view.enqueue(watches, player, cx - ring, cz + dz);
                view.enqueue(watches, player, cx + ring, cz + dz);
            }
        }
        // Replaces any handoff still pending for this player.
        pending.put(player, view);
    }

    private void enqueue(PlayerChunkMap watches, EntityPlayerMP player, int x, int z) {
        PlayerChunkMapEntry entry = watches.func_187301_b(x, z);
        // A column is queued only when it has no entry or the player is not yet in its entry.
        if (entry == null || !entry.func_187275_d(player))
            this.columns.add(new ChunkPos(x, z));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent tick) {
        // Runs only in the end phase and only for server players.
        if (tick.phase != TickEvent.Phase.END || !(tick.player instanceof EntityPlayerMP))
            return;
        EntityPlayerMP player = (EntityPlayerMP) tick.player;
        CruiseViewHandoff view = pending.get(player);
        if (view == null)
            return;
        if (player.field_70128_L || player.field_71093_bK != view.dimension || player.field_71135_a == null) {
            pending.remove(player);
            return;
        }
        WorldServer world = player.func_71121_q();
        PlayerChunkMap watches = world.func_184164_w();
        int radius = radius(watches);
        int cx = (int) player.field_71131_d >> 4;
        int cz = (int) player.field_71132_e >> 4;
        while (!view.columns.isEmpty()) {
            ChunkPos column = view.columns.peek();
            // Out-of-range columns are dropped without spending a watch.
            if (Math.abs(column.field_77276_a - cx) > radius || Math.abs(column.field_77275_b - cz) > radius) {
                view.columns.remove();
                continue;
            }
            PlayerChunkMapEntry entry = watches.func_187301_b(column.field_77276_a, column.field_77275_b);
            if (entry != null && entry.func_187275_d(player)) {
                view.columns.remove();
                continue;
            }
            // When takeWatch refuses, the loop stops and the remaining columns wait, in the same
            // order, for later ticks.
            if (!CruiseArrival.takeWatch(world))
                break;
            entry = CruiseArrival.watch(watches, column);
            entry.func_187276_a(player);
            view.columns.remove();
        }
        if (view.columns.isEmpty())
            pending.remove(player);
    }

    /**
     * Number of columns still queued, or 0 when nothing is pending.
     */
    static int remaining(EntityPlayerMP player) {
        CruiseViewHandoff view = pending.get(player);
        return view == null ? 0 : view.columns.size();
    }
}
