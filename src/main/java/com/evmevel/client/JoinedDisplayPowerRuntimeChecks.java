/*
 * Runs a stage machine, one step per client tick, that checks how joined display blocks share
 * local redstone power. Stage 0 runs the family matrix and builds a powered 2x2 group on the
 * server. Stages 1–3 remove the source and add another, and the client must see the whole group
 * follow. Stage 4 checks the reloaded 3x3 scene and opens the configuration GUI. Stages 5 and 6
 * then alternate four frame edits with their restores, through packets. Work on the server runs
 * through `server`, which blocks until the task finishes. Static fields carry progress between
 * ticks, and every step shares one 600-tick budget.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageFrameAppearance;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.JoinedDisplayPower;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.block.Block;
import net.minecraft.block.BlockPressurePlateWeighted;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class JoinedDisplayPowerRuntimeChecks {
   /**
    * Every structure is built around this point; the matrix uses its own area 20 blocks along x.
    */
   private static final BlockPos BASE = new BlockPos(620, 100, 620);
   private static int stage;
   private static int ticks;
   /**
    * Index of the frame edit in progress, 0 to 3; reaching 4 ends the run.
    */
   private static int frameEdit;
   /**
    * True while the edited frame is being sent back to its baseline profile.
    */
   private static boolean restoringFrame;

   /**
    * Failures carry the current stage, so a timeout or a mismatch shows where the run stopped.
    */
   private static void require(boolean value, String why) {
      if (!value) {
         throw new IllegalStateException("joined display power stage=" + stage + ": " + why);
      }
   }

   /**
    * get() blocks the client thread until the task has run on the server, and rethrows a failing
    * require from the task wrapped in an ExecutionException.
    */
   private static void server(Minecraft mc, Runnable run) throws Exception {
      mc.func_71401_C().func_152344_a(run).get();
   }

   static boolean tick(Minecraft mc) throws Exception {
      if (stage == 7) {
         return true;
      }
      // The counter is never reset, so 600 ticks limit the whole run rather than each stage. The
      // message records the player state that frameEdits waits on.
      require(++ticks < 600, "client/native power update timeout edit=" + frameEdit + " restoring=" + restoringFrame + " mode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d());
      if (stage >= 5) {
         return frameEdits(mc);
      } else {
         if (stage == 0) {
            server(mc, () -> {
               WorldServer world = mc.func_71401_C().func_71218_a(0);
               DisplayLocalReloadChecks.run(world);
               matrix(world);
               // The area around BASE is cleared after the reload checks and the matrix, so the
               // 2x2 group starts from empty blocks.
               for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-3, -2, -3), BASE.func_177982_a(4, 4, 3))) {
                  world.func_175698_g(p);
               }

               for (int x = 0; x < 2; x++) {
                  for (int y = 0; y < 2; y++) {
                     BlockPos p = BASE.func_177982_a(x, y, 0);
                     world.func_180501_a(p, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 3);
                     configure((TileEntityAnimatedScreenSelector)world.func_175625_s(p));
                  }
               }

               // The source sits beside one block only. Stage 1 still expects 15 at all four
               // tiles, which shows the joined group spreading the power.
               world.func_180501_a(BASE.func_177976_e(), Blocks.field_150451_bX.func_176223_P(), 3);
               EntityPlayerMP player = (EntityPlayerMP)mc.func_71401_C().func_184103_al().func_181057_v().get(0);
               player.field_71075_bZ.field_75100_b = true;
               player.func_71016_p();
               // This position and view match the distance check in frameEdits.
               player.field_71135_a.func_147364_a(620.5, 102.0, 624.0, 180.0F, 10.0F);
            });
            stage = 1;
            return false;
         } else {
            if (stage == 4) {
               // After reloadedScene the fixture is a 3x3 grid, and each tile must report level
               // 10, activation state 2 and surface texture 2.
               for (int xx = 0; xx < 3; xx++) {
                  for (int yx = 0; yx < 3; yx++) {
                     TileEntity raw = mc.field_71441_e.func_175625_s(BASE.func_177982_a(xx, yx, 0));
                     if (!(raw instanceof TileEntityAnimatedScreenSelector)) {
                        return false;
                     }

                     TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)raw;
                     if (tile.getSignalLevel() != 10 || tile.activationState() != 2 || tile.getSurfaceTexture(0) != 2) {
                        return false;
                     }
                  }
               }

               System.out.println("[evmevel] display-local-reload-client PASS joined 3x3 Wall Slider physical level 10 saved reload no retrigger");
               mc.field_71439_g.func_71053_j();
               mc.field_71442_b.func_78746_a(GameType.CREATIVE);
               mc.field_71439_g.field_71071_by.field_70461_c = 0;
               server(mc, () -> {
                  WorldServer world = mc.func_71401_C().func_71218_a(0);

                  for (int x = 0; x < 3; x++) {
                     for (int y = 0; y < 3; y++) {
                        BlockPos pos = BASE.func_177982_a(x, y, 0);
                        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
                        // Sets every tile to the baseline frame profile;
                        // JoinedDisplayPower.changed follows so the group is worked out again
                        // before the edits begin.
                        frameProfile(tile.frameAppearance, false);
                        JoinedDisplayPower.changed(tile);
                        tile.func_70296_d();
                        world.func_184138_a(pos, world.func_180495_p(pos), world.func_180495_p(pos), 3);
                     }
                  }

                  // The server player is set up to match the client changes above: creative mode,
                  // slot 0 and the Configurizer, at the same spot. The GUI then opens for the far
                  // corner at (2, 2, 0).
                  EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                  player.field_71134_c.func_73076_a(GameType.CREATIVE);
                  player.field_71071_by.field_70461_c = 0;
                  player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                  player.field_71069_bz.func_75142_b();
                  player.field_71135_a.func_147364_a(620.5, 102.0, 624.0, 180.0F, 10.0F);
                  BlockPos pos = BASE.func_177982_a(2, 2, 0);
                  player.openGui(EvmeVel.instance, 0, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
               });
               stage = 5;
               return false;
            } else {
               // Stage 1 follows the placed source and stage 3 the added one, so both expect 15.
               // Stage 2 follows the removal and expects 0.
               int expected = stage == 2 ? 0 : 15;

               for (int x = 0; x < 2; x++) {
                  for (int y = 0; y < 2; y++) {
                     TileEntity raw = mc.field_71441_e.func_175625_s(BASE.func_177982_a(x, y, 0));
                     if (!(raw instanceof TileEntityAnimatedScreenSelector)) {
                        return false;
                     }

                     TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)raw;
                     if (tile.activationMode() != 2 || tile.getSignalLevel() != expected) {
                        return false;
                     }

                     GlassSurfaceGroups.Layout layout = ScreenSurfaceGroups.layout(tile);
                     // Power changes must leave the four tiles in one 2x2 layout.
                     require(layout.columns == 2 && layout.rows == 2, "local activation must preserve 2x2 joining");
                  }
               }

               if (stage == 1) {
                  server(mc, () -> mc.func_71401_C().func_71218_a(0).func_175698_g(BASE.func_177976_e()));
                  stage = 2;
                  return false;
               } else if (stage == 2) {
                  // A new source is placed at (2, 1, 0), beside tile (1, 1). Stage 3 must then see
                  // 15 across the group again.
                  server(mc, () -> mc.func_71401_C().func_71218_a(0).func_180501_a(BASE.func_177982_a(2, 1, 0), Blocks.field_150451_bX.func_176223_P(), 3));
                  stage = 3;
                  return false;
               } else {
                  server(mc, () -> DisplayLocalReloadChecks.reloadedScene(mc.func_71401_C().func_71218_a(0), BASE));
                  stage = 4;
                  return false;
               }
            }
         }
      }
   }

   private static boolean frameEdits(Minecraft mc) throws Exception {
      BlockPos pos = BASE.func_177982_a(2, 2, 0);
      TileEntityAnimatedScreenSelector client = (TileEntityAnimatedScreenSelector)mc.field_71441_e.func_175625_s(pos);
      // Waits until the GUI is open, the client tile is loaded and the player is in creative mode.
      // The player must also hold the Configurizer in slot 0 and be within 0.05 of the teleport
      // point, as set on both sides in stage 4.
      if (!(mc.field_71462_r instanceof GuiAnimatedScreenSelector) || client == null || mc.field_71442_b.func_178889_l() != GameType.CREATIVE || mc.field_71439_g.field_71071_by.field_70461_c != 0 || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER || mc.field_71439_g.func_70092_e(620.5, 102.0, 624.0) > 0.05) {
         return false;
      } else if (stage == 5) {
         // The client must first show the current frame: the changed one while restoring, the
         // baseline otherwise.
         if (!frameMatches(client.frameAppearance, restoringFrame)) {
            return false;
         } else {
            server(mc, () -> {
               WorldServer world = mc.func_71401_C().func_71218_a(0);
               TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
               // The corner has no local input of its own, so its level before the edit comes only
               // from the group: 10 while joined, 0 while the frame differs.
               require(LoadedRedstonePower.level(world, pos) == 0, "edited far corner must have no local source");
               require(tile.getSignalLevel() == (restoringFrame ? 0 : 10), "warm pre-edit server group " + frameEdit);
            });
            // The edit goes to a copy made through NBT, so the client tile keeps its old frame.
            // The client check in stage 6 then passes only once the server's update has reached
            // the client.
            FrameAppearance draft = new FrameAppearance();
            NBTTagCompound saved = new NBTTagCompound();
            client.frameAppearance.write(saved);
            draft.read(saved);
            frameProfile(draft, !restoringFrame);
            PacketHandler.INSTANCE.sendToServer(new MessageFrameAppearance(client, draft));
            stage = 6;
            return false;
         }
      } else {
         AtomicBoolean applied = new AtomicBoolean();
         server(mc, () -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
            if (frameMatches(tile.frameAppearance, !restoringFrame)) {
               // Once the change is applied the corner must drop to 0. Once the restore is applied
               // it must be back at 10.
               require(tile.getSignalLevel() == (restoringFrame ? 10 : 0), "frame packet retained stale joined power edit=" + frameEdit + " restoring=" + restoringFrame);
               applied.set(true);
            }
         });
         // Both sides must show the target frame before the change and restore pair advances.
         if (applied.get() && frameMatches(client.frameAppearance, !restoringFrame)) {
            if (restoringFrame) {
               frameEdit++;
               restoringFrame = false;
            } else {
               restoringFrame = true;
            }

            // Each edit takes two round trips, so frameEdit reaches 4 after eight packets.
            if (frameEdit < 4) {
               stage = 5;
               return false;
            } else {
               mc.field_71439_g.func_71053_j();
               stage = 7;
               System.out.println("[evmevel][reprolab] joined-display-power PASS seven families 16 local levels shared geometry bank isolation native 2x2 client On Off opposite corner no channel feedback frame packets Fit Split Top Bottom detach-rejoin");
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * With changed false the profile is fit on, split on, top 0, bottom 1. Each edit changes one
    * field: edit 0 clears displayFit, 1 clears split, 2 sets splitTop to 2 and 3 sets splitBottom
    * to 3.
    */
   private static void frameProfile(FrameAppearance appearance, boolean changed) {
      appearance.displayFit = !changed || frameEdit != 0;
      appearance.split = !changed || frameEdit != 1;
      appearance.splitTop = changed && frameEdit == 2 ? 2 : 0;
      appearance.splitBottom = changed && frameEdit == 3 ? 3 : 1;
   }

   /**
    * Must hold the same expressions as frameProfile, otherwise stages 5 and 6 would wait until the
    * timeout.
    */
   private static boolean frameMatches(FrameAppearance appearance, boolean changed) {
      return appearance.displayFit == (!changed || frameEdit != 0) && appearance.split == (!changed || frameEdit != 1) && appearance.splitTop == (changed && frameEdit == 2 ? 2 : 0) && appearance.splitBottom == (changed && frameEdit == 3 ? 3 : 1);
   }

   /**
    * Gives all four bands the same settings. Two tiles configured here match, and so can join.
    */
   private static void configure(TileEntityAnimatedScreenSelector tile) {
      for (int band = 0; band < 4; band++) {
         require(tile.configureActivation(2, band, band, 1, 1), "activation fixture configured");
      }
   }

   private static void matrix(net.minecraft.world.WorldServer world) {
      Block[] blocks = new Block[]{
         ModBlocks.ANIMATED_SCREEN_SELECTOR,
         ModBlocks.PROGRAMMABLE_FULL_INPUT,
         ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN,
         ModBlocks.PROGRAMMABLE_INPUT,
         ModBlocks.PROGRAMMABLE_CONSOLE,
         ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
         Block.func_149684_b("evmevel:programmable_diagonal_half_screen")
      };
      // For each family, clears a box around the origin, then builds a 2x2 from steps[0] and
      // steps[2] of the first tile's basis. The tile order is (0,0), (0,1), (1,0), (1,1).
      BlockPos origin = BASE.func_177982_a(20, 0, 0);

      for (Block block : blocks) {
         for (BlockPos p : BlockPos.func_177980_a(origin.func_177982_a(-4, -3, -4), origin.func_177982_a(5, 5, 5))) {
            world.func_175698_g(p);
         }

         world.func_180501_a(origin, block.func_176223_P(), 2);
         TileEntityAnimatedScreenSelector first = (TileEntityAnimatedScreenSelector)world.func_175625_s(origin);
         configure(first);
         DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(first, world.func_180495_p(origin));
         List<TileEntityAnimatedScreenSelector> tiles = new ArrayList<>();
         tiles.add(first);

         for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
               if (x != 0 || y != 0) {
                  BlockPos p = origin.func_177982_a(
                     basis.steps[0].func_177958_n() * x + basis.steps[2].func_177958_n() * y,
                     basis.steps[0].func_177956_o() * x + basis.steps[2].func_177956_o() * y,
                     basis.steps[0].func_177952_p() * x + basis.steps[2].func_177952_p() * y
                  );
                  world.func_180501_a(p, block.func_176223_P(), 2);
                  TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(p);
                  configure(tile);
                  tiles.add(tile);
               }
            }
         }

         // The source lies one step against steps[0], next to the first tile only, on the side
         // away from the other three tiles.
         BlockPos source = origin.func_177973_b(basis.steps[0]);
         world.func_180501_a(source.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
         world.func_180501_a(source, Blocks.field_150445_bS.func_176223_P(), 2);

         for (int level = 0; level <= 15; level++) {
            // The plate's power property is set directly to each level from 0 to 15. The first
            // tile is told of the change through localInputChanged.
            world.func_180501_a(source, Blocks.field_150445_bS.func_176223_P().func_177226_a(BlockPressurePlateWeighted.field_176579_a, level), 2);
            first.localInputChanged();
            require(LoadedRedstonePower.level(world, origin) == level, "native source level " + block + " level=" + level);

            for (TileEntityAnimatedScreenSelector tile : tiles) {
               // In a family that cannot join, only the first tile gets the level and the others
               // must stay at 0.
               int expected = tile == first || DisplayJoinGeometry.supportsJoining(first) ? level : 0;
               require(tile.getSignalLevel() == expected, "joined strength " + block + " level=" + level + " at=" + tile.func_174877_v() + " actual=" + tile.getSignalLevel());
               require(tile.transmittedChannels().isEmpty(), "joined receiver must not repeat channels");
            }
         }

         if (DisplayJoinGeometry.supportsJoining(first)) {
            // Index 3 is tile (1,1), diagonal from the source. The loop ends at level 15, so
            // rejoining must bring back 15 at once.
            TileEntityAnimatedScreenSelector last = tiles.get(3);
            last.configureActivation(2, 3, 7, 1, 1);
            require(last.getSignalLevel() == 0, "different state bank must not receive the neighbouring group's local power");
            last.configureActivation(2, 3, 3, 1, 1);
            require(last.getSignalLevel() == 15, "matching settings rejoin immediately");
         }
      }
   }

   private JoinedDisplayPowerRuntimeChecks() {
   }
}
