/*
 * Groups runtime checks into two entry points. server runs the gear, ramp-analog and
 * utility-storage checks against a world and player, and client runs the gear dialog, track and
 * hex-tank checks, which are given an output file.
 */
package com.evmevel.client;

import com.evmevel.gear.Gear26RuntimeChecks;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public final class Mechanism27RuntimeChecks {
   private Mechanism27RuntimeChecks(){}

   public static void server(WorldServer world, EntityPlayerMP actor){
      Gear26RuntimeChecks.run(world,actor);
      RampAnalogRuntimeChecks.run(world,actor);
      UtilityStorageRuntimeChecks.run(world);
   }

   public static void client(Minecraft mc, File output) throws Exception{
      GearDialogChecks.run(mc,output);
      TrackClientChecks.run(mc,output);
      HexTankClientChecks.run(mc,output);
   }
}
