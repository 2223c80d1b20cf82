/*
 * Runs as a per-client-tick state machine that returns true once a live split has passed. Stage 0
 * starts the server scenario on the server thread and stores the parent vehicle's UUID. Stage 1
 * waits until the client sees the parent hovering and the player is in Survival, flying, on slot 0
 * with an empty hand and pointing at the parent's coupler; it then records the cell count and
 * sends the split packet. Stage 2 waits until the server reports two output UUIDs, both visible
 * and hovering on the client, whose cell counts add up to the recorded total. It then requires
 * each output to be independent and ends the scenario.
 */
package com.evmevel.client;

import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleSplitChecks;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.GameType;

/**
 * A Survival client aims at a hovering vehicle's coupler, sends the split
 * packet and waits for two independent hovering vehicles.
 */
final class VehicleSplitClientChecks {
   /**
    * Static state survives between ticks; ticks is reset on every stage change, so the time limit
    * applies to each stage separately.
    */
   private static UUID parent; private static int stage, ticks, total;
   private static void require(boolean ok, String why) {
      if (!ok) throw new IllegalStateException("split client stage=" + stage + " ticks=" + ticks + ": " + why);
   }
   /**
    * Scans the client world's loaded entities for a live vehicle with that UUID, returning null if
    * none is found.
    */
   private static EntityGroundVehicle entity(Minecraft mc, UUID id) {
      for (Entity e : mc.field_71441_e.field_72996_f)
         if (e instanceof EntityGroundVehicle && !e.field_70128_L && e.func_110124_au().equals(id))
            return (EntityGroundVehicle) e;
      return null;
   }
   static boolean tick(Minecraft mc) throws Exception {
      // Closes any open screen and clears pause-on-lost-focus each tick.
      mc.func_147108_a(null); mc.field_71474_y.field_82881_y = false;
      // The limit is 1199 ticks per stage; the message includes server-side liveStatus, fetched by
      // blocking on the server thread.
      require(++ticks < 1200, "client split timed out: mode=" + mc.field_71442_b.func_178889_l()
         + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held="
         + mc.field_71439_g.func_184614_ca() + " flying=" + mc.field_71439_g.field_71075_bZ.field_75100_b
         + " status=" + mc.func_71401_C().func_175586_a(VehicleSplitChecks::liveStatus).get());
      // Finds the server-side player with the client player's UUID, whose world the scenario runs
      // in.
      EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
      if (stage == 0) {
         parent = mc.func_71401_C().func_175586_a(() -> VehicleSplitChecks.beginLive(
            actor.func_71121_q(), actor)).get();
         stage = 1; ticks = 0; return false;
      }
      if (stage == 1) {
         EntityGroundVehicle craft = entity(mc, parent);
         // Any unmet condition just retries on the next tick, with the stage limit as the only
         // bound.
         if (craft == null || craft.structure == null || !craft.hover
           || mc.field_71439_g.field_71071_by.field_70461_c != 0
           || !mc.field_71439_g.func_184614_ca().func_190926_b()
           || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
           || !mc.field_71439_g.field_71075_bZ.field_75100_b) return false;
         VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
         if (hit == null || hit.craft != craft || hit.hit.action != VehicleSelection.Action.COUPLER) return false;
         // The cell count is recorded before sending, because stage 2 requires the outputs' cells
         // to add up to exactly this total.
         total = craft.structure.cells.size();
         VehicleNetwork.Packet packet = new VehicleNetwork.Packet(8);
         // The packet carries the entity id, the UUID and the pointed coupler cell's position.
         packet.entity = craft.func_145782_y(); packet.token = craft.func_110124_au(); packet.origin = hit.hit.cell.pos;
         PacketHandler.INSTANCE.sendToServer(packet);
         stage = 2; ticks = 0; return false;
      }
      // Waits until the server reports exactly two outputs, each loaded and hovering on the
      // client.
      List<UUID> ids = mc.func_71401_C().func_175586_a(VehicleSplitChecks::liveOutputs).get();
      if (ids.size() != 2) return false;
      int cells = 0;
      for (UUID id : ids) { EntityGroundVehicle craft = entity(mc, id);
         if (craft == null || craft.structure == null || !craft.hover) return false;
         cells += craft.structure.cells.size(); }
      if (cells != total) return false;
      for (UUID id : ids) { EntityGroundVehicle craft = entity(mc, id);
         require(craft.structure.hasDedicatedController() && craft.articulation.jointCount() == 0,
            "each client snapshot is a complete independent vehicle"); }
      // Schedules endLive on the server thread and waits for it before reporting a pass.
      mc.func_71401_C().func_152344_a(VehicleSplitChecks::endLive).get();
      System.out.println("[evmevel][reprolab] vehicle-split-client PASS real Survival client packet fresh UUID two Hover snapshots exact total blocks independent controls");
      return true;
   }
   private VehicleSplitClientChecks() {}
}
