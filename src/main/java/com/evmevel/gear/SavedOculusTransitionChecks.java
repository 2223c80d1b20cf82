/*
 * Drives a scripted check of a saved world holding two gear arm columns and a formed 3x3x3 Core,
 * one stage per client tick, and throws IllegalStateException on the first failed expectation.
 * Each call to tick first does the client-side work: aiming, sending use and settings packets, and
 * gating on the render observer. It then blocks on a task on the integrated server thread that
 * advances the numbered stage. The stages snapshot the scene, relocate the right column, configure
 * and join both arms, capture the Core plus two marker blocks, and put them back. All state is
 * static and shared by both threads.
 */
package com.evmevel.gear;

import com.evmevel.client.GuiModularGear;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.client.ArmCoreTransitionObserver;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageModularGear;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-only and fully static: the state persists across calls, and once finished is set every
 * later tick returns true at once.
 */
@SideOnly(value = Side.CLIENT)
public final class SavedOculusTransitionChecks {
   /**
    * Fixed scene coordinates: LEFT and OLD_RIGHT are the bottoms of the original columns, and
    * RIGHT is the rebuild spot two blocks east of OLD_RIGHT. CORE holds the Core's constructor
    * tile, and GOLD and LAPIS are the spots for the two marker blocks.
    */
   private static final BlockPos LEFT = new BlockPos(-73, 83, 145);
   private static final BlockPos OLD_RIGHT = new BlockPos(-71, 83, 145);
   private static final BlockPos RIGHT = new BlockPos(-69, 83, 145);
   private static final BlockPos CORE = new BlockPos(-73, 88, 145);
   private static final BlockPos GOLD = new BlockPos(-70, 88, 145);
   private static final BlockPos LAPIS = new BlockPos(-69, 88, 145);
   /**
    * Number of tick calls since the run began; every wait and timeout below is measured in these.
    */
   private static int ticks;
   /**
    * Current step, 0 to 12. Both threads read and write it, but tick waits on the server task with
    * get, so the two never run at once within one call.
    */
   private static int stage;
   /**
    * Value of ticks when the current stage began. Each stage must move on within 400 ticks of it,
    * and stage 12 passes 20 ticks after it.
    */
   private static int started;
   private static int checks;
   private static int warm;
   /**
    * Set once the render observer has been installed and started during stage 6.
    */
   private static boolean initialized;
   /**
    * Whether the use packet for the current interaction stage went out. The server side reads it
    * to leave stages 7 and 10, and it is cleared on entering stages 4, 7 and 10.
    */
   private static boolean sent;
   /**
    * Whether the settings packet for the open arm GUI was sent in stage 2 or 4; cleared when
    * moving from 2 to 4.
    */
   private static boolean settingsSent;
   private static boolean finished;
   /**
    * Arm whose settings are edited: LEFT in stage 2, RIGHT in stage 4.
    */
   private static BlockPos selected;
   /**
    * Arm block hit by the ray chosen in camera; the client only sends a use packet when its own
    * trace hits this block.
    */
   private static BlockPos source;
   /**
    * Feet position the actor was moved to; ready compares the client player with it.
    */
   private static Vec3d camera;
   /**
    * Snapshots filled in setup, in capture order: 27 Core cell states and tile NBT, and 18 blocks
    * under the two original columns.
    */
   private static final Map<BlockPos, IBlockState> coreStates = new LinkedHashMap<>();
   private static final Map<BlockPos, IBlockState> supports = new LinkedHashMap<>();
   private static final Map<BlockPos, NBTTagCompound> coreData = new LinkedHashMap<>();

   // Counts every check and fails the run with the current stage and tick on the first false one.
   private static void need(boolean ok, String why) {
      ++checks;
      if (!ok) {
         throw new IllegalStateException("saved-oculus-transition stage=" + stage + " ticks=" + ticks + " " + why);
      }
   }

   /**
    * Resolves the loaded controller of the arm containing pos, failing if the block has no
    * GearTileEntity or no loaded controller. Stage 5 compares two results with == to see whether
    * two columns share one controller.
    */
   private static GearTileEntity root(World world, BlockPos pos) {
      TileEntity tile = world.func_175625_s(pos);
      need(tile instanceof GearTileEntity, "loaded arm " + pos);
      GearTileEntity root = ((GearTileEntity)tile).loadedController();
      need(root != null, "loaded arm controller " + pos);
      return root;
   }

   /**
    * States are compared by identity, which works because Minecraft keeps one instance per block
    * state. Tile data is compared by writing each Core tile into fresh NBT and matching the
    * snapshot, so any changed field fails.
    */
   private static void unchanged(WorldServer world) {
      for(BlockPos at : coreStates.keySet()) {
         need(world.func_180495_p(at) == coreStates.get(at), "all27 exact native Core states " + at);
         need(world.func_175625_s(at) != null && world.func_175625_s(at).func_189515_b(new NBTTagCompound()).equals(coreData.get(at)), "all27 own/opaque fields " + at);
      }

      for(BlockPos at : supports.keySet()) {
         need(world.func_180495_p(at) == supports.get(at), "original support retained " + at);
      }

   }

   // Places the actor where it can see and reach an upper member of the arm, facing it.
   private static void camera(EntityPlayerMP actor, GearTileEntity root) {
      Vec3d eye = null;
      Vec3d target = null;
      RayTraceResult chosen = null;
      // The boxes are copied and sorted by top edge, highest first, so the first usable candidate
      // lies on the highest member.
      List<AxisAlignedBB> boxes = new ArrayList<>(root.collisionBoxes());
      boxes.sort((a, b) -> Double.compare(b.field_72337_e, a.field_72337_e));

      for(AxisAlignedBB box : boxes) {
         if (eye != null) {
            break;
         }

         // Skips boxes whose bottom is less than two blocks above the controller, leaving only
         // upper parts of the arm.
         if (!((double)box.field_72338_b < (double)(root.func_174877_v().func_177956_o() + 2))) {
            Vec3d center = new Vec3d((box.field_72340_a + box.field_72336_d) / 2.0, (box.field_72338_b + box.field_72337_e) / 2.0, (box.field_72339_c + box.field_72334_f) / 2.0);

            for(double dx : new double[]{1.5, 0.0, -1.5}) {
               // Candidate eyes stand 4.5 blocks north of the box center and 1.2 above it. They
               // are tried 1.5 east, straight on, then 1.5 west.
               Vec3d candidate = center.func_72441_c(dx, 1.2, -4.5);
               // Player-sized body, 0.6 wide, from the feet (eye minus eye height) up to full
               // height. A candidate is only used where this body collides with nothing.
               AxisAlignedBB body = new AxisAlignedBB(candidate.field_72450_a - 0.3, candidate.field_72448_b - (double)actor.func_70047_e(), candidate.field_72449_c - 0.3, candidate.field_72450_a + 0.3, candidate.field_72448_b - (double)actor.func_70047_e() + (double)actor.field_70131_O, candidate.field_72449_c + 0.3);
               if (actor.field_70170_p.func_184144_a(actor, body).isEmpty()) {
                  RayTraceResult hit = GearInteractions.trace(actor.field_70170_p, candidate, center);
                  // The ray must land on a block of this arm within 5.5 blocks, the same reach the
                  // client traces with before sending a use.
                  if (hit != null && root.members().contains(hit.func_178782_a()) && candidate.func_72438_d(hit.field_72307_f) <= 5.5) {
                     eye = candidate;
                     target = hit.field_72307_f;
                     chosen = hit;
                     break;
                  }
               }
            }
         }
      }

      need(eye != null, "upper mechanism has a visible camera/ray with retained supports");
      Vec3d direction = target.func_178788_d(eye);
      source = chosen.func_178782_a();
      // Stored as the feet position, because the teleport below places the entity by its feet and
      // ready compares feet positions.
      camera = eye.func_72441_c(0.0, -((double)actor.func_70047_e()), 0.0);
      // Stops sneaking, keeps the actor flying so it hovers in place, pushes the abilities to the
      // client, and clears motion so the position does not drift before ready checks it.
      actor.func_70095_a(false);
      actor.field_71075_bZ.field_75100_b = true;
      actor.func_71016_p();
      actor.field_70179_y = 0.0;
      actor.field_70181_x = 0.0;
      actor.field_70159_w = 0.0;
      // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal). For a straight-on candidate the
      // direction is about (0, -1.2, 4.5), giving yaw 0 (facing south) and pitch about 14.9
      // degrees downward.
      actor.field_71135_a.func_147364_a(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c, (float)Math.toDegrees(Math.atan2(-direction.field_72450_a, direction.field_72449_c)), (float)(-Math.toDegrees(Math.atan2(direction.field_72448_b, Math.hypot(direction.field_72450_a, direction.field_72449_c)))));
   }

   /**
    * Client gate for aiming and sending. It needs a chosen camera, creative mode, hotbar slot 0,
    * the player within 0.01 block of the camera spot (squared distance under 1e-4), and
    * acknowledgement from ArmInteractionSync.
    */
   private static boolean ready(Minecraft mc) throws Exception {
      return camera != null && mc.field_71442_b.func_178889_l() == GameType.CREATIVE && mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71439_g.func_70092_e(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c) < 1.0E-4 && ArmInteractionSync.acknowledged(mc);
   }

   /**
    * Runs once on the server thread in stage 0, before any arm is touched.
    */
   private static void setup(WorldServer world, EntityPlayerMP actor) {
      TileEntityConstructor core = (TileEntityConstructor)world.func_175625_s(CORE);
      need(core != null && core.formed(), "original Oculus Core is formed");

      for(int x = 0; x < 3; ++x) {
         for(int y = 0; y < 3; ++y) {
            for(int z = 0; z < 3; ++z) {
               BlockPos at = core.cell(x, y, z);
               coreStates.put(at, world.func_180495_p(at));
               coreData.put(at, world.func_175625_s(at).func_189515_b(new NBTTagCompound()));
            }
         }
      }

      // Records the 3x3 layer just below each original column, 18 positions in all.
      for(BlockPos base : new BlockPos[]{LEFT, OLD_RIGHT}) {
         for(int x = -1; x <= 1; ++x) {
            for(int z = -1; z <= 1; ++z) {
               BlockPos at = base.func_177982_a(x, -1, z);
               supports.put(at, world.func_180495_p(at));
            }
         }
      }

      // The right arm must be at progress 1.0 with a materialized payload before it is taken
      // apart.
      GearTileEntity old = root(world, OLD_RIGHT);
      need(old.progress() == 1.0 && old.payload() != null && old.payload().materialized(), "saved old right arm's Core is native before relocation");
      // One item of the column's block type; a copy is handed over for each of the five
      // placements.
      ItemStack section = new ItemStack(Item.func_150898_a(world.func_180495_p(OLD_RIGHT).func_177230_c()));
      actor.func_71033_a(GameType.CREATIVE);
      actor.field_71075_bZ.field_75100_b = true;
      actor.func_71016_p();
      actor.field_71071_by.field_70461_c = 0;
      // Tells the client about slot 0 so that ready's slot check can pass.
      actor.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
      actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
      actor.func_70107_b(-65.0, 91.0, 140.0);

      // Mines the five sections top down through the player's interaction manager, and each must
      // succeed and leave air. The unchanged call afterwards shows the mining left the Core and
      // supports intact.
      for(int y = 4; y >= 0; --y) {
         need(actor.field_71134_c.func_180237_b(OLD_RIGHT.func_177981_b(y)) && world.func_175623_d(OLD_RIGHT.func_177981_b(y)), "ordinary player mining removes only old right section " + y);
      }

      unchanged(world);
      // The rebuilt column needs a non-air block beneath it. Stone goes there only if the spot is
      // air, and it is not added to supports.
      BlockPos support = RIGHT.func_177977_b();
      if (world.func_175623_d(support)) {
         world.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 3);
      }

      need(!world.func_175623_d(support), "new column has a physical mounting support");
      actor.field_70177_z = 0.0F;
      actor.field_70125_A = 0.0F;

      // Builds bottom up, because each section is placed by clicking the top face of the block
      // beneath, which for every section after the first is the section just placed.
      for(int y = 0; y < 5; ++y) {
         BlockPos at = RIGHT.func_177981_b(y);
         need(world.func_175623_d(at), "relocated section target clear " + at);
         actor.func_184611_a(EnumHand.MAIN_HAND, section.func_77946_l());
         EnumActionResult result = actor.field_71134_c.func_187251_a(actor, world, actor.func_184614_ca(), EnumHand.MAIN_HAND, at.func_177977_b(), EnumFacing.UP, 0.5F, 1.0F, 0.5F);
         need(result == EnumActionResult.SUCCESS && world.func_175625_s(at) instanceof GearTileEntity, "normal item placement rebuilds relocated column " + y);
      }

      // Both marker spots must be empty before gold and lapis blocks are set there, so neither
      // replaces an original block.
      need(world.func_175623_d(GOLD) && world.func_175623_d(LAPIS), "east markers replace no original Core/support");
      world.func_180501_a(GOLD, Blocks.field_150340_R.func_176223_P(), 3);
      world.func_180501_a(LAPIS, Blocks.field_150368_y.func_176223_P(), 3);
      // Hands over the configurizer and syncs the inventory; stages 2 and 4 only send a use while
      // it is held.
      actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
      actor.field_71069_bz.func_75142_b();
      selected = LEFT;
   }

   /**
    * Advances the run by one step and returns true once stage 12 has passed and the observer
    * checks succeed; any failed check throws.
    */
   public static boolean tick(Minecraft mc, File output) throws Exception {
      if (finished) {
         return true;
      }

      ++ticks;
      // Three client settings are forced on every call, before the warm-up check, so they hold for
      // the whole run.
      mc.field_71474_y.field_82881_y = false;
      mc.field_71474_y.field_74336_f = false;
      mc.field_71474_y.field_74334_X = 110.0F;
      // Open screens are closed except in stages 2 and 4, which need the arm GUI open for the
      // settings packet.
      if (stage != 2 && stage != 4) {
         mc.func_147108_a(null);
      }

      // Nothing else happens until ticks reaches 70.
      if (ticks < 70) {
         return false;
      }

      // Interaction stages aim like a player. Stages 2 and 4 need the configurizer in hand, and 7
      // and 10 need an empty hand; any other held item ends this call early.
      if ((stage == 2 || stage == 4 || stage == 7 || stage == 10) && !sent && ready(mc)) {
         boolean tool = stage == 2 || stage == 4;
         if ((!tool || mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) && (tool || mc.field_71439_g.func_184614_ca().func_190926_b())) {
            Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
            // Traces 5.5 blocks along the look vector and sends the use packet only if the trace
            // hits source; otherwise it tries again next tick.
            RayTraceResult hit = GearInteractions.trace(mc.field_71441_e, eye, eye.func_178787_e(mc.field_71439_g.func_70676_i(1.0F).func_186678_a(5.5)));
            if (hit != null && hit.func_178782_a().equals(source)) {
               PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(source));
               sent = true;
            }
         } else {
            return false;
         }
      }

      // Once the server has opened the arm GUI and container, writes the join and hinge values
      // into the selected arm's settings and sends them with the open container's window id.
      if ((stage == 2 || stage == 4) && sent && !settingsSent && mc.field_71462_r instanceof GuiModularGear && mc.field_71439_g.field_71070_bA instanceof ContainerModularGear) {
         GearTileEntity arm = root(mc.field_71441_e, selected);
         NBTTagCompound next = arm.settings();
         next.func_74757_a("JoinArms", true);
         next.func_74768_a("JoinRange", 4);
         next.func_74768_a("Direction", 0);
         next.func_74757_a("MiddleHinge", true);
         next.func_74768_a("HingeMode", 2);
         next.func_74768_a("KinkDirection", 0);
         next.func_74757_a("RotatePayload", false);
         next.func_74757_a("CarryLoad", false);
         next.func_74757_a("Deployed", true);
         PacketHandler.INSTANCE.sendToServer(new MessageModularGear(mc.field_71439_g.field_71070_bA.field_75152_c, next));
         settingsSent = true;
      }

      // Server-side part of the stage machine, run on the integrated server thread.
      boolean done = mc.func_71401_C().func_175586_a(() -> {
         // get below blocks until this returns, so the client code after it sees the updated
         // stage; the result is true only at the end of stage 12.
         WorldServer world = mc.func_71401_C().func_71218_a(0);
         EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
         if (stage == 0) {
            // Loads chunks x -6..-3 by z 7..10 before setup reads blocks; for example x -73 and
            // -69 fall in chunk -5, and z 145 falls in chunk 9.
            for(int x = -6; x <= -3; ++x) {
               for(int z = 7; z <= 10; ++z) {
                  world.func_72964_e(x, z);
               }
            }

            setup(world, actor);
            stage = 1;
            started = ticks;
            return false;
         }

         // Bounds every stage after 0 to 400 ticks. The failure message carries the rebuilt tile's
         // update NBT, the left root's error and the sync status.
         need(ticks - started < 400, "bounded actual stage relocated=" + (world.func_175625_s(RIGHT) instanceof GearTileEntity ? ((GearTileEntity)world.func_175625_s(RIGHT)).func_189517_E_() : "missing") + " root=" + (world.func_175625_s(LEFT) instanceof GearTileEntity ? ((GearTileEntity)world.func_175625_s(LEFT)).error() : "missing") + " sync=" + ArmInteractionSync.status());
         if (stage == 1) {
            TileEntity raw = world.func_175625_s(RIGHT);
            GearTileEntity member = raw instanceof GearTileEntity ? (GearTileEntity)raw : null;
            GearTileEntity moved = member == null ? null : member.loadedController();
            // Logs the rebuilt column's state every 40 ticks while the stage waits.
            if (member != null && (ticks - started) % 40 == 1) {
               System.out.println("[evmevel][saved-oculus-transition] relocated readiness raw=" + System.identityHashCode(member) + " controller=" + (moved == null ? "null" : moved.func_174877_v() + "/" + System.identityHashCode(moved)) + " mount=" + member.mountDirection() + " height=" + (member.assembly() == null ? -1 : member.assembly().columnHeight()) + " header=" + member.func_189517_E_());
            }

            // The rebuilt column is ready once its controller reports a five-high assembly mounted
            // upward; the actor is then aimed at the left arm.
            if (moved != null && moved.assembly() != null && moved.assembly().columnHeight() == 5 && moved.mountDirection() == EnumFacing.UP) {
               camera(actor, root(world, LEFT));
               stage = 2;
               started = ticks;
               return false;
            }

            return false;
         } else if (stage != 2 && stage != 4) {
            if (stage == 5) {
               // Waits until both columns resolve to one controller owning exactly two columns.
               if (root(world, LEFT) == root(world, RIGHT) && root(world, LEFT).columns().size() == 2) {
                  unchanged(world);
                  // Empties the hand for the plain use clicks of stages 7 and 10.
                  actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                  actor.field_71069_bz.func_75142_b();
                  camera(actor, root(world, LEFT));
                  stage = 6;
                  started = ticks;
                  return false;
               }

               return false;
            } else if (stage == 6) {
               // Stage 6 is advanced on the client after this task returns.
               return false;
            } else {
               GearTileEntity arm1 = root(world, LEFT);
               if (stage == 7) {
                  if (!sent) {
                     return false;
                  } else {
                     stage = 8;
                     started = ticks;
                     return false;
                  }
               } else if (stage == 8) {
                  // After the stage 7 click, waits for the lock to clear and progress to reach
                  // 0.0. The payload must then hold 29 cells, the 27 Core cells plus both markers,
                  // and must not be materialized.
                  if (!ArmTransactions.locked(world, LEFT) && arm1.progress() == 0.0) {
                     need(arm1.payload() != null && !arm1.payload().materialized() && arm1.payload().blocks.cells.size() == 29, "actual selected payload is complete Core27 plus BOTH east ordinary blocks");
                     ArmCorePayload.validate(arm1.payload().blocks);
                     int gold = 0;
                     int lapis = 0;

                     for(VehicleStructure.Cell cell : arm1.payload().blocks.cells) {
                        if (cell.state.func_177230_c() == Blocks.field_150340_R) {
                           ++gold;
                        }

                        if (cell.state.func_177230_c() == Blocks.field_150368_y) {
                           ++lapis;
                        }
                     }

                     need(gold == 1 && lapis == 1, "asymmetric markers have exactly one captured owner each");

                     // While captured, no original Core position may still hold a Core machine
                     // block and both marker spots must be air, so nothing exists twice.
                     for(BlockPos at : coreStates.keySet()) {
                        need(!ArmCorePayload.machine(world.func_180495_p(at)), "no original native Core owner while captured " + at);
                     }

                     need(world.func_175623_d(GOLD) && world.func_175623_d(LAPIS), "no native marker duplicates");
                     camera(actor, arm1);
                     stage = 9;
                     started = ticks;
                     return false;
                  } else {
                     return false;
                  }
               } else if (stage == 9) {
                  return false;
               } else if (stage == 10) {
                  if (!sent) {
                     return false;
                  } else {
                     stage = 11;
                     started = ticks;
                     return false;
                  }
               } else if (stage == 11) {
                  // After the stage 10 click, waits for an unlocked arm at progress 1.0 with a
                  // materialized payload. The Core and supports must then match the snapshot, and
                  // each marker must be back at its own spot.
                  if (!ArmTransactions.locked(world, LEFT) && arm1.progress() == 1.0 && arm1.payload() != null && arm1.payload().materialized()) {
                     unchanged(world);
                     need(world.func_180495_p(GOLD).func_177230_c() == Blocks.field_150340_R && world.func_180495_p(LAPIS).func_177230_c() == Blocks.field_150368_y, "both markers return to EAST only");
                     stage = 12;
                     started = ticks;
                     return false;
                  } else {
                     return false;
                  }
               } else {
                  // Reports done only at stage 12, 20 ticks after it began.
                  return stage == 12 && ticks - started >= 20;
               }
            }
         } else if (!settingsSent) {
            return false;
         } else {
            GearTileEntity arm = root(world, selected);
            // Confirms the server kept the sent values: join on, range 4, and Direction 0 and
            // HingeMode 2 read back as NORTH and DOUBLE. Only then is the GUI closed.
            if (arm.joinEnabled() && arm.joinRange() == 4 && arm.hingeMode() == ArmHinge.Mode.DOUBLE && arm.direction() == GearMotion.Direction.NORTH) {
               actor.func_71053_j();
               // After the left arm, switches to the rebuilt right arm and clears both send flags
               // so stage 4 repeats the same exchange.
               if (stage == 2) {
                  selected = RIGHT;
                  camera(actor, root(world, RIGHT));
                  stage = 4;
                  started = ticks;
                  settingsSent = false;
                  sent = false;
                  return false;
               } else {
                  stage = 5;
                  started = ticks;
                  return false;
               }
            } else {
               return false;
            }
         }
      }).get();
      // Stage 6 runs on the client. Once ready, the observer is installed for the left arm and the
      // Core positions and then started; stage 7 begins after at least 12 native Core draws.
      if (stage == 6) {
         if (!initialized && ready(mc)) {
            ArmCoreTransitionObserver.sourceOrigin(new BlockPos(-73, 88, 143));
            ArmCoreTransitionObserver.install(output, LEFT, coreStates.keySet());
            initialized = true;
            ArmCoreTransitionObserver.start();
         }

         if (initialized && ArmCoreTransitionObserver.nativeDraws() >= 12) {
            stage = 7;
            started = ticks;
            sent = false;
         }
      }

      // Stage 9 moved the actor; the reverse click of stage 10 waits until the client has arrived
      // there.
      if (stage == 9 && ready(mc)) {
         stage = 10;
         started = ticks;
         sent = false;
      }

      // The observer is finished before the checks read its counters. Native, captured and marker
      // draws must each be non-zero, and no frame may have recorded a failure.
      if (done) {
         ArmCoreTransitionObserver.finish();
         need(ArmCoreTransitionObserver.nativeDraws() > 0 && ArmCoreTransitionObserver.capturedDraws() > 0 && ArmCoreTransitionObserver.vboDraws() > 0, "actual native/captured Core and ordinary-block GPU submissions all observed");
         need(ArmCoreTransitionObserver.failure() == null, "EVERY actual render frame preserved level basis: " + ArmCoreTransitionObserver.failure());
         finished = true;
         System.out.println("[evmevel][saved-oculus-transition] PASS checks=" + checks + " actualNativeBody=" + ArmCoreTransitionObserver.nativeDraws() + " capturedBody=" + ArmCoreTransitionObserver.capturedDraws() + " markerVBO=" + ArmCoreTransitionObserver.vboDraws() + " Core27+east2/actualEveryFrame/nativeCapturedNative/reversal/exactOwnership/supports");
         return true;
      } else {
         return false;
      }
   }

   private SavedOculusTransitionChecks() {
   }
}
