/*
 * Drives a scripted end-to-end check of a five-by-four segmented door, one client tick at a time,
 * against the integrated server. It builds the door, clicks the displaced middle segment through
 * the real client click path, stores fluid in that segment with a held item, opens the door so the
 * fluid flows out, and closes it to drain. The static stage selects the step, and ticks counts
 * client ticks since the last stage change. World edits and authoritative checks run as
 * server-thread tasks that the client blocks on, while waiting conditions read the client world
 * and player.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorVisuals;
import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorInteractions;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

final class SegmentedDoorInteractionChecks {
   /**
    * Fixed world position of the door's bottom-left block; stage 0 clears the area around it
    * before building.
    */
   private static final BlockPos BASE = new BlockPos(1260, 110, 1200);
   /**
    * Segment two blocks east of BASE and one up, which is the middle column of the second row;
    * every click in the script targets it.
    */
   private static final BlockPos PART = BASE.func_177965_g(2).func_177984_a();
   /**
    * Zero at class load, so the first call builds the scene; only the step that runs last in the
    * script returns true.
    */
   private static int stage;
   /**
    * Reset to zero on every stage change, so the timeout below applies to each stage separately.
    */
   private static int ticks;

   /**
    * Fails the whole check by throwing, and the message includes the current stage.
    */
   private static void require(boolean ok, String why) {
      if (!ok) throw new IllegalStateException("segmented moving click stage=" + stage + ": " + why);
   }

   // Advances the scripted door interaction check by one client tick; returns true once every stage has passed.
   static boolean tick(Minecraft mc) throws Exception {
      // Server-side player with the same UUID as the client player, used by the server tasks
      // below.
      EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
      if (stage == 0) {
         mc.func_147108_a(null);
         mc.func_71401_C().func_152344_a(() -> {
            // Clears a 15×8×7 box around the door site, so blocks left over from earlier runs
            // cannot block placement or the rays.
            for(BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-2, -2, -3), BASE.func_177982_a(12, 5, 3))) actor.field_70170_p.func_175698_g(p);

            Block door = Block.func_149684_b("evmevel:segmented_door");

            for(int x = 0; x < 5; ++x) for(int y = 0; y < 4; ++y) actor.field_70170_p.func_180501_a(BASE.func_177982_a(x, y, 0), door.func_176223_P(), 3);

            for(int i = 0; i < 4; ++i) DeferredTileLoad.flush(actor.field_70170_p);

            SegmentedDoorSettings windows = new SegmentedDoorSettings(3, true, 0, 0, true, 2, false, SegmentedDoorSettings.DEFAULT.glass);

            // Gives each of the five top-row parts the window settings; stage 2 later requires
            // that they still report window after the door has moved.
            for(int x = 0; x < 5; ++x) SegmentedDoorTile.at(actor.field_70170_p, BASE.func_177965_g(x).func_177981_b(3)).configurePart(actor, ChannelList.EMPTY, 5, false, true, -1, windows);

            // Operates only the top-left part, but stage 1 waits for PART to become target-open,
            // so this one call is expected to move the whole door.
            SegmentedDoorTile.at(actor.field_70170_p, BASE.func_177981_b(3)).operate(actor, true);
            actor.func_71033_a(GameType.CREATIVE);
            actor.field_71071_by.func_174888_l();
            actor.field_71071_by.field_70461_c = 0;
            actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            actor.field_71075_bZ.field_75101_c = true;
            actor.field_71075_bZ.field_75100_b = true;
            actor.func_71016_p();
            // Places the player with no rotation at x offset 7.4375 from BASE, with the eyes 1.5
            // above BASE, two blocks on the negative z side. From there a straight +z ray should
            // meet the middle segment at its open pose rather than at its block.
            actor.field_71135_a.func_147364_a((double)BASE.func_177958_n() + 7.4375D, (double)BASE.func_177956_o() + 1.5D - (double)actor.func_70047_e(), (double)(BASE.func_177952_p() - 2), 0.0F, 0.0F);
            actor.func_71120_a(actor.field_71069_bz);
         }).get();
         // Mirrors creative mode in the client controller, so local click handling matches the
         // server player.
         mc.field_71442_b.func_78746_a(GameType.CREATIVE);
         (mc.field_71439_g.field_71071_by).field_70461_c = 0;
         stage = 1;
         ticks = 0;
         return false;
      } else {
         // The counter is incremented before the test, so a stage may wait through 299 ticks and
         // fails on the 300th.
         require(++ticks < 300, "state synchronization timeout mode=" + mc.field_71442_b.func_178889_l() + " slot=" + (mc.field_71439_g.field_71071_by).field_70461_c + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d());
         if (stage == 1) {
            SegmentedDoorTile t = SegmentedDoorTile.at(mc.field_71441_e, PART);
            // Waits until the client has a ready tile that is target-open and fully posed (pose of
            // at least 0.999), with an empty hand, slot 0, and the player within a squared
            // distance of 0.05 (about 0.22 blocks) of the teleport spot.
            if (t != null && t.ready() && t.targetOpen && !(SegmentedDoorVisuals.pose(t.root(), 1.0F) < 0.999D) && (mc.field_71439_g.func_184614_ca()).func_190926_b() && (mc.field_71439_g.field_71071_by).field_70461_c == 0 && !(mc.field_71439_g.func_70092_e((double)BASE.func_177958_n() + 7.4375D, (double)BASE.func_177956_o() + 1.5D - (double)mc.field_71439_g.func_70047_e(), (double)(BASE.func_177952_p() - 2)) > 0.05D)) {
               Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
               // Uses the world-level trace over all door segments, so this asserts that the
               // displaced middle segment, not its neighbours, is what the ray picks.
               RayTraceResult hit = SegmentedDoorInteractions.trace(mc.field_71441_e, eye, eye.func_72441_c(0.0D, 0.0D, 5.0D));
               require(hit != null && PART.equals(hit.func_178782_a()), "ray must select the visible moved middle segment");
               // Sends the click through the client controller with the traced face and hit
               // vector, as a real player click would.
               mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, PART, hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND);
               stage = 2;
               ticks = 0;
            }

            return false;
         } else if (stage == 2) {
            // Waits at least ten ticks after the click before querying the server.
            if (ticks < 10) return false;
            else {
               boolean closed = (Boolean)mc.func_71401_C().func_175586_a(() -> {
                  require(!SegmentedDoorTile.at(actor.field_70170_p, PART).settings.window, "middle row stays solid");

                  for(int x = 0; x < 5; ++x) {
                     SegmentedDoorTile top = SegmentedDoorTile.at(actor.field_70170_p, BASE.func_177965_g(x).func_177981_b(3));
                     require(top.settings.window, "individual top-row openings survive motion");
                     // An open top part means the door has not finished closing, so the check
                     // returns false and is retried on the next tick.
                     if (top.targetOpen) return false;
                  }

                  return true;
               }).get();
               if (!closed) return false;
               System.out.println("[evmevel][reprolab] segmented-moving-click PASS actual client packet five-by-four independent top windows straight slide one-pixel exposed edge visible middle panel closes");
               mc.func_71401_C().func_152344_a(() -> {
                  // Equips the item that the later stages expect to leave fluid stored in the
                  // segment, and moves the player in front of PART's block centre.
                  actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151131_as));
                  actor.field_71135_a.func_147364_a((double)PART.func_177958_n() + 0.5D, (double)BASE.func_177956_o() + 1.5D - (double)actor.func_70047_e(), (double)(BASE.func_177952_p() - 2), 0.0F, 0.0F);
                  actor.func_71120_a(actor.field_71069_bz);
               }).get();
               stage = 3;
               ticks = 0;
               return false;
            }
         } else {
            SegmentedDoorTile tile = SegmentedDoorTile.at(mc.field_71441_e, PART);
            if (stage == 3) {
               // Acts only once the client pose is fully closed (at most 0.001), the new item is
               // in hand, and the player has reached the new spot.
               if (tile != null && !(SegmentedDoorVisuals.pose(tile.root(), 1.0F) > 0.001D) && (mc.field_71439_g.func_184614_ca()).func_77973_b() == Items.field_151131_as && !(mc.field_71439_g.func_70092_e((double)PART.func_177958_n() + 0.5D, (double)BASE.func_177956_o() + 1.5D - (double)mc.field_71439_g.func_70047_e(), (double)(BASE.func_177952_p() - 2)) > 0.05D)) {
                  click(mc, tile);
                  stage = 4;
                  ticks = 0;
                  return false;
               } else {
                  return false;
               }
            } else if (stage == 4) {
               boolean stored = (Boolean)mc.func_71401_C().func_175586_a(() -> {
                  SegmentedDoorTile part = SegmentedDoorTile.at(actor.field_70170_p, PART);
                  // The segment must hold fluid while no outlet is active yet.
                  return part.fluids.any() && part.waterOutlets == 0;
               }).get();
               if (!stored || tile == null || !tile.fluids.any()) return false;
               // Requires the wet segment to take part in render pass 1 and not use the fast
               // renderer.
               require(tile.shouldRenderInPass(1) && !tile.hasFastRenderer(), "wet middle segment participates in liquid rendering");
               mc.func_71401_C().func_152344_a(() -> {
                  actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                  actor.func_71120_a(actor.field_71069_bz);
               }).get();
               stage = 5;
               ticks = 0;
               return false;
            } else if (stage == 5) {
               if (tile != null && (mc.field_71439_g.func_184614_ca()).func_190926_b()) {
                  click(mc, tile);
                  stage = 6;
                  ticks = 0;
                  return false;
               } else {
                  return false;
               }
            } else if (stage == 6) {
               // Opening should activate outlets on the server, and the client must see water
               // material on at least one side of PART.
               boolean supplying = (Boolean)mc.func_71401_C().func_175586_a(() -> SegmentedDoorTile.at(actor.field_70170_p, PART).waterOutlets != 0).get();
               boolean flowing = false;

               for(EnumFacing side : EnumFacing.field_176754_o) flowing |= mc.field_71441_e.func_180495_p(PART.func_177972_a(side)).func_185904_a() == Material.field_151586_h;

               if (supplying && flowing) {
                  // Moves back to the first viewpoint, so the stage 7 click meets the segment at
                  // its open pose.
                  mc.func_71401_C().func_152344_a(() -> actor.field_71135_a.func_147364_a((double)BASE.func_177958_n() + 7.4375D, (double)BASE.func_177956_o() + 1.5D - (double)actor.func_70047_e(), (double)(BASE.func_177952_p() - 2), 0.0F, 0.0F)).get();
                  stage = 7;
                  ticks = 0;
                  return false;
               } else {
                  return false;
               }
            } else if (stage == 7) {
               if (tile != null && !(SegmentedDoorVisuals.pose(tile.root(), 1.0F) < 0.999D) && !(mc.field_71439_g.func_70092_e((double)BASE.func_177958_n() + 7.4375D, (double)BASE.func_177956_o() + 1.5D - (double)mc.field_71439_g.func_70047_e(), (double)(BASE.func_177952_p() - 2)) > 0.05D)) {
                  click(mc, tile);
                  stage = 8;
                  ticks = 0;
                  return false;
               } else {
                  return false;
               }
            } else if (stage == 8) {
               boolean drained = (Boolean)mc.func_71401_C().func_175586_a(() -> {
                  SegmentedDoorTile part = SegmentedDoorTile.at(actor.field_70170_p, PART);
                  // Passes when the server segment is closed, has no active outlets and still
                  // holds its stored fluid.
                  return part.closed() && part.waterOutlets == 0 && part.fluids.any();
               }).get();
               if (!drained) return false;
               System.out.println("[evmevel][reprolab] segmented-water-packets PASS actual bucket and moved-panel clicks contained water client liquid pass native flow and closing outlet drain stored source retained");
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Unlike stage 1, this traces only against the given tile, and it clicks PART whatever segment
    * that trace returned.
    */
   private static void click(Minecraft mc, SegmentedDoorTile tile) {
      Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
      // A five-block ray straight along +z from the current eye position.
      RayTraceResult hit = SegmentedDoorInteractions.hit(tile, eye, eye.func_72441_c(0.0D, 0.0D, 5.0D));
      require(hit != null, "visible wet panel ray");
      mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, PART, hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND);
   }

   private SegmentedDoorInteractionChecks() {}
}
