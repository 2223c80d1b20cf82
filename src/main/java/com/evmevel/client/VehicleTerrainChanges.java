/*
 * Tells VehicleCollision that client terrain may have changed whenever the client switches worlds
 * and whenever the current world reports a block update or a range to re-render. At the start of
 * each client tick it compares the client world with the stored one; on a change it detaches the
 * listener from the old world, signals a change once, and attaches a fresh listener to the new
 * world if there is one.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleCollision;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class VehicleTerrainChanges {
    /**
     * world and listener are replaced together, so the listener being removed is always the one
     * attached to the stored world.
     */
    private static World world;
    private static WorldRenderListener listener;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        World current = Minecraft.func_71410_x().field_71441_e;
        // Ticks with the same world do nothing; change signals then come only from the listener.
        if (current == world) {
            return;
        }
        if (world != null && listener != null) {
            world.func_72848_b(listener);
        }
        world = current;
        listener = null;
        // Signalled even when the new world is null, so nothing computed for the old world is
        // kept.
        VehicleCollision.clientTerrainChanged();
        if (current != null) {
            listener = new WorldRenderListener() {
                @Override
                public void func_184376_a(World changedWorld, BlockPos pos, IBlockState old, IBlockState state,
                    int flags) {
                    VehicleCollision.clientTerrainChanged();
                }

                @Override
                public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
                    VehicleCollision.clientTerrainChanged();
                }
            };
            current.func_72954_a(listener);
        }
    }

    private VehicleTerrainChanges() {}
}
