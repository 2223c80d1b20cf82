/*
 * Checks whether the client and the integrated server agree on the local player's game mode,
 * selected slot, held item, held count and position, with no teleport confirmation still pending
 * on the server. Client values are read on the calling thread, then compared on the server thread
 * inside a scheduled task whose result is awaited. Each call records the server's view in status
 * so a failure can be reported.
 */
package com.evmevel.gear;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT) final class ArmInteractionSync {
    /**
     * Reflected handle on the server's pending teleport target; a non-null value means the client
     * has not yet confirmed a teleport.
     */
    private static final Field TELEPORT = ReflectionHelper.findField(
        NetHandlerPlayServer.class, "targetPos", "field_184362_y");
    /**
     * Written on the server thread and read from other threads, hence volatile.
     */
    private static volatile String status = "awaiting server state";
    static String status() { return status; }

    static boolean acknowledged(Minecraft mc) throws Exception {
        GameType mode = mc.field_71442_b.func_178889_l();
        int slot = mc.field_71439_g.field_71071_by.field_70461_c;
        int count = mc.field_71439_g.func_184614_ca().func_190916_E();
        Item item = mc.field_71439_g.func_184614_ca().func_77973_b();
        double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;
        return mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                .func_181057_v().get(0);
            boolean pending = TELEPORT.get(actor.field_71135_a) != null;
            status = "teleportPending=" + pending + " mode="
                + actor.field_71134_c.func_73081_b()
                + " slot=" + actor.field_71071_by.field_70461_c
                + " held=" + actor.func_184614_ca()
                + " position=" + actor.func_174791_d();
            // 1.0E-4 is a squared distance, so the positions must match within 0.01 blocks.
            return !pending
                && actor.field_71134_c.func_73081_b() == mode
                && actor.field_71071_by.field_70461_c == slot
                && actor.func_184614_ca().func_77973_b() == item
                && actor.func_184614_ca().func_190916_E() == count
                && actor.func_70092_e(x, y, z) < 1.0E-4;
        }).get();
    }

    private ArmInteractionSync() {}
}
