/*
 * At the end of each client tick, while a world is loaded and the game is not paused, calls update
 * on every constructor tile held in each loaded vehicle's view. Dead vehicles and vehicles without
 * a view are skipped.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Ticks constructor tiles carried by loaded vehicles on the client. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class DriveClientEvents {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Acting only in the END phase runs the updates once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END || mc.field_71441_e == null
                || mc.func_147113_T()) return;
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e)) {
            if (craft.field_70128_L || craft.view == null) continue;
            for (TileEntity tile : craft.view.tiles.values()) {
                if (tile instanceof TileEntityConstructor) {
                    ((TileEntityConstructor) tile).func_73660_a();
                }
            }
        }
    }

    private DriveClientEvents() {}
}
