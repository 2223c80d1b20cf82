/*
 * Forge event handlers on the game event bus that route world ticks to CopyTransactions and keep
 * locked copy areas from being changed. On server worlds, the start phase of a tick runs
 * beforeTick and then recover, and the end phase runs tick. Breaking, placing, right-clicking and
 * explosion damage are refused or filtered at any position CopyTransactions reports locked. World
 * load, world unload and chunk load are forwarded so the transactions can follow what is loaded.
 */
package com.evmevel.copier;

import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Locks copy areas against world changes and drives copy ticking and checkpoint recovery. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class CopyEvents {
    /**
     * Runs at highest priority. Client worlds are ignored, so the cast always sees a server world.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.WorldTickEvent event) {
        if (event.world.field_72995_K) return;
        WorldServer world = (WorldServer) event.world;
        if (event.phase == TickEvent.Phase.END) CopyTransactions.tick(world);
        else { CopyTransactions.beforeTick(world); CopyTransactions.recover(world); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breaking(BlockEvent.BreakEvent event) {
        if (CopyTransactions.locked(event.getWorld(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placing(BlockEvent.PlaceEvent event) {
        if (CopyTransactions.locked(event.getWorld(), event.getPos())) event.setCanceled(true);
    }

    /**
     * Clicks on a controller are never blocked, so it stays usable during a lock. Other locked
     * clicks are cancelled with an action-bar message.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.getWorld().field_72995_K
                || event.getWorld().func_175625_s(event.getPos()) instanceof CopyControllerTile) return;
        if (CopyTransactions.locked(event.getWorld(), event.getPos())) {
            event.setCanceled(true);
            event.getEntityPlayer().func_146105_b(new TextComponentString(
                    "Copy area is locked until its save checkpoint finishes"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void load(WorldEvent.Load event) {
        if (event.getWorld() instanceof WorldServer) CopyTransactions.load((WorldServer) event.getWorld());
    }

    /**
     * This handler forwards chunk loads without checking the side.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chunk(ChunkEvent.Load event) {
        CopyTransactions.chunkLoaded(event.getChunk());
    }

    /**
     * Locked positions are removed from the blast list, so the explosion still happens but leaves
     * them intact.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(p -> CopyTransactions.locked(event.getWorld(), p));
    }

    /**
     * Uses default priority, unlike the other handlers.
     */
    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        if (event.getWorld() instanceof WorldServer) CopyTransactions.unload((WorldServer) event.getWorld());
    }
}
