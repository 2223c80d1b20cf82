/*
 * Runs a client-driven live check on the integrated server: it builds two vertical large-door
 * modules joined into one aperture, and two joined extender columns whose arm runs through that
 * doorway carrying a two-block Surface. It then checks that the door refuses to close or break
 * while the arm passes, and that the Surface crosses the doorway both ways. The client calls tick
 * every frame, and the first call registers an Observer that runs the step machine at the end of
 * each server tick. Because run works on the server thread and tick on the client thread, results
 * pass back through the volatile complete and failure fields.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class VerticalDoorArmLiveChecks {
   private static final EnumFacing FACE = EnumFacing.WEST;
   /**
    * The sideways axis across FACE, along which door modules, door columns and the two gear
    * columns are laid out.
    */
   private static final EnumFacing WIDTH = FACE.func_176735_f();
   /**
    * Fixed world position; the scene is wiped and rebuilt around it, and it becomes the root of
    * the first door module.
    */
   private static final BlockPos ANCHOR = new BlockPos(40, 85, 8);
   /**
    * Set in the static block: ROOT is the first column's base, DOORWAY the aperture cell the
    * column passes through, and TIP where the extended Surface sits.
    */
   private static final BlockPos ROOT;
   private static final BlockPos DOORWAY;
   private static final BlockPos TIP;
   /**
    * Current stage of run's step machine; advanced only by run itself.
    */
   private static int step;
   /**
    * Counts every call to run, across all steps, and feeds the overall timeout and failure
    * messages.
    */
   private static int ticks;
   private static TileEntityLargeProgrammableDoor root;
   private static BlockLargeProgrammableDoor door;
   private static Block surface;
   private static boolean registered;
   /**
    * Set when a moving payload box overlaps the DOORWAY cell; cleared between retraction and
    * extension so each direction must cross on its own.
    */
   private static boolean crossed;
   private static volatile boolean complete;
   private static volatile Throwable failure;

   private VerticalDoorArmLiveChecks() {
   }

   /**
    * Every failed check throws, so the Observer records it as failure and tick rethrows it on the
    * client thread; step and tick locate the failure.
    */
   private static void require(boolean value, String message) {
      if(!value) {
         throw new IllegalStateException("vertical-door arm step=" + step + " tick=" + ticks + " " + message);
      }
   }

   /**
    * Returns false until the server side has finished, and throws if it failed.
    */
   public static boolean tick(Minecraft mc) {
      // Closes any open screen, since a pausing screen would stop the integrated server from
      // ticking and stall the check.
      if(mc.field_71462_r != null) {
         mc.func_147108_a(null);
      }
      // The static flag makes sure only one Observer is ever registered, even though tick runs
      // every frame.
      if(!registered) {
         MinecraftForge.EVENT_BUS.register(new VerticalDoorArmLiveChecks.Observer(mc.func_71401_C()));
         registered = true;
      }
      if(failure != null) {
         throw new IllegalStateException("Vertical Large Door arm server check", failure);
      } else {
         return complete;
      }
   }

   /**
    * The Surface is two blocks wide, so a position counts only when it and its WIDTH neighbour
    * both hold it.
    */
   private static boolean surfaceAt(WorldServer world, BlockPos at) {
      return world.func_180495_p(at).func_177230_c() == surface && world.func_180495_p(at.func_177972_a(WIDTH)).func_177230_c() == surface;
   }

   /**
    * Lists non-air blocks from one block west of ROOT to six blocks east, two high, as "x,y=name",
    * for the failure message when the Surface lands wrongly.
    */
   private static String row(WorldServer world) {
      StringBuilder out = new StringBuilder();

      for(int x = -1; x <= 6; ++x) {
         for(int y = 0; y < 2; ++y) {
            BlockPos at = ROOT.func_177965_g(x).func_177981_b(y);
            if(!world.func_175623_d(at)) {
               out.append(" ").append(x).append(",").append(y).append("=").append(world.func_180495_p(at).func_177230_c().getRegistryName().func_110623_a());
            }
         }
      }

      return out.toString();
   }

   // Step machine: 0 builds the scene, 1 waits for the arm and checks the door locks, 2 retracts, 3 extends again.
   private static boolean run(WorldServer world, EntityPlayerMP player) {
      // The arm is the controller loaded through the tile at ROOT; it stays null until step 0 has
      // built the columns.
      GearTileEntity arm = world.func_175625_s(ROOT) instanceof GearTileEntity?((GearTileEntity)world.func_175625_s(ROOT)).loadedController():null;

      // The whole scenario must finish within 1200 server ticks, counted from the first call.
      require(++ticks < 1200, "motion timeout, arm=" + (arm == null?"missing":arm.progress() + " " + arm.error()));
      if(step == 0) {
         // Creative mode and flight keep the player from falling or using up items while standing
         // inside the cleared box.
         player.func_71033_a(GameType.CREATIVE);
         player.field_71075_bZ.field_75100_b = true;
         player.func_71016_p();
         player.field_71135_a.func_147364_a(ANCHOR.func_177958_n() - 3, ANCHOR.func_177956_o() + 1, ANCHOR.func_177952_p() - 4, 0.0F, 0.0F);

         // Clears the box around ANCHOR. The layer one below ANCHOR becomes a stone floor and the
         // rest becomes air; flag 2 sends the changes to clients.
         for(BlockPos at : BlockPos.func_177980_a(ANCHOR.func_177982_a(-8, -1, -4), ANCHOR.func_177982_a(8, 6, 10))) {
            world.func_180501_a(at, at.func_177956_o() == ANCHOR.func_177956_o() - 1?Blocks.field_150348_b.func_176223_P():Blocks.field_150350_a.func_176223_P(), 2);
         }

         door = (BlockLargeProgrammableDoor)Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", "large_programmable_door"));
         ItemStack stack = new ItemStack(door, 2);
         player.func_184611_a(EnumHand.MAIN_HAND, stack);
         float yaw = player.field_70177_z;
         // Turns the player to face opposite FACE so the placed modules take their orientation
         // from that facing; the old yaw is restored after placement.
         player.field_70177_z = FACE.func_176734_d().func_185119_l();

         // Places the two modules three blocks apart along WIDTH. Each click lands on the floor
         // below the block beside the intended root, and the root must still end up at the
         // intended position.
         for(int x = 0; x < 2; ++x) {
            BlockPos at = ANCHOR.func_177967_a(WIDTH, 3 * x);
            require(stack.func_77973_b().func_180614_a(player, world, at.func_177972_a(WIDTH).func_177977_b(), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS, "door module " + x);
            TileEntityLargeProgrammableDoor unit = door.root(world, at);
            require(unit != null && unit.func_174877_v().equals(at), "module root " + x);
            // Only the first module is marked to join; joinChanged on both then merges them into
            // one group of two.
            if(x == 0) {
               unit.setJoin(true);
            }

            door.joinChanged(world, unit);
         }

         player.field_70177_z = yaw;
         root = door.root(world, ANCHOR);
         require(root != null && !root.isHorizontal() && root.joinedGroup().members.size() == 2, "joined 2x1 vertical group");
         door.func_176512_a(world, ANCHOR, true);

         // Two modules of three columns each make six open columns, checked three blocks high.
         for(int z = 0; z < 6; ++z) {
            for(int y = 0; y < 3; ++y) {
               BlockPos at = ANCHOR.func_177967_a(WIDTH, z).func_177981_b(y);
               require(BlockLargeProgrammableDoor.isOpenPassage(world, at, world.func_180495_p(at)), "all six columns of the joined aperture are open z=" + z + " y=" + y);
            }
         }

         surface = Block.func_149684_b("evmevel:turntable_surface");

         // For each column, stone goes west of its base as backing. Extenders fill offsets 0, 1, 3
         // and 4 east of the base, leaving offset 2 (the DOORWAY cell) to the door, and a Surface
         // block goes at TIP.
         for(int c = 0; c < 2; ++c) {
            BlockPos base = ROOT.func_177967_a(WIDTH, c);
            world.func_180501_a(base.func_177976_e(), Blocks.field_150348_b.func_176223_P(), 3);

            for(int n : new int[]{0, 1, 3, 4}) {
               require(((ItemBlock)Item.func_150898_a(GearRegistry.GEAR_EXTENDER)).placeBlockAt(new ItemStack(GearRegistry.GEAR_EXTENDER), player, world, base.func_177965_g(n), EnumFacing.EAST, 0.5F, 0.5F, 0.5F, GearRegistry.GEAR_EXTENDER.func_176223_P()), "Extender section " + c + "/" + n);
            }

            world.func_180501_a(TIP.func_177967_a(WIDTH, c), surface.func_176223_P(), 3);
         }

         // Each column is rebuilt on its own first, then set to join arms, so the two merge into
         // one controller.
         for(int c = 0; c < 2; ++c) {
            GearTileEntity member = (GearTileEntity)world.func_175625_s(ROOT.func_177967_a(WIDTH, c));
            member.operator(player);
            require(member.rebuild(), "column forms through the open doorway " + c + " " + member.error());
            NBTTagCompound settings = member.settings();
            settings.func_74757_a("JoinArms", true);
            member.configure(settings);
         }

         GearTileEntity built = ((GearTileEntity)world.func_175625_s(ROOT)).loadedController();
         require(built != null && built.rebuild() && built.columns().size() == 2, "joined columns form through the doorway " + (built == null?"":built.error()));
         // The column is 5 high, counting base offsets 0 to 4 with the door cell at 2, yet both
         // door cells must stay out of the member list.
         require(built.assembly().columnHeight() == 5 && !built.members().contains(DOORWAY) && !built.members().contains(DOORWAY.func_177972_a(WIDTH)), "door cells join the columns without becoming members height=" + built.assembly().columnHeight());
         // Empties the hand so later steps cannot place leftover door items.
         player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
         step = 1;
         return false;
      } else {
         require(arm != null, "arm owner remains installed");
         require(door.root(world, ANCHOR) == root && BlockLargeProgrammableDoor.isOpenPassage(world, DOORWAY, world.func_180495_p(DOORWAY)), "door group stays installed and open");
         if(step == 1) {
            if(!arm.isOperational()) {
               return false;
            } else {
               // Once the arm is operational, the door must see the arm in the DOORWAY cell.
               require(ArmPassages.occupied(world, DOORWAY) && door.armPassesThrough(world, root), "door knows the arm runs through it");
               door.func_176512_a(world, ANCHOR, false);
               // Asks the door to close, then checks that both module roots, at ANCHOR and three
               // blocks along WIDTH, are still open.
               require((Boolean)world.func_180495_p(ANCHOR).func_177229_b((IProperty)BlockVandorDoor.OPEN) && (Boolean)world.func_180495_p(ANCHOR.func_177967_a(WIDTH, 3)).func_177229_b((IProperty)BlockVandorDoor.OPEN), "closing is refused while the arm runs through the group");
               require(!door.removedByPlayer(world.func_180495_p(DOORWAY), world, DOORWAY, player, false) && world.func_180495_p(DOORWAY).func_177230_c() == door, "breaking is refused while the arm runs through the group");
               arm.operator(player);
               // Starts retraction; later steps read progress 0.0 as fully retracted and 1.0 as
               // fully extended.
               arm.target(false);
               step = 2;
               return false;
            }
         } else {
            // A payload that is not materialized is still moving, so its boxes at the current
            // progress show whether it is passing through the doorway.
            if((step == 2 || step == 3) && arm.payload() != null && !arm.payload().materialized()) {
               for(AxisAlignedBB box : arm.payload().boxes(arm, arm.progress())) {
                  if(box.func_72326_a(new AxisAlignedBB(DOORWAY))) {
                     crossed = true;
                  }
               }
            }

            if(step == 2) {
               // Retraction counts as finished only when the arm is at 0, no transaction holds
               // ROOT, and the payload has become blocks again.
               if(arm.progress() == 0.0D && !ArmTransactions.locked(world, ROOT) && arm.payload() != null && arm.payload().materialized()) {
                  require(crossed && arm.error().isEmpty(), "retraction carries the Surface back through the doorway error=" + arm.error());
                  // Retracted, the Surface must rest one block east of ROOT, the cell just before
                  // DOORWAY, and no longer at TIP.
                  require(surfaceAt(world, ROOT.func_177965_g(1)) && !surfaceAt(world, TIP), "Surface lands behind the doorway row=" + row(world));
                  crossed = false;
                  arm.operator(player);
                  arm.target(true);
                  step = 3;
               }

               return false;
            } else {
               // Extension is finished under the same three conditions as retraction, but at
               // progress 1.0.
               if(arm.progress() == 1.0D && !ArmTransactions.locked(world, ROOT) && arm.payload() != null && arm.payload().materialized()) {
                  require(crossed && arm.error().isEmpty() && surfaceAt(world, TIP), "extension carries the Surface out through the doorway error=" + arm.error());
                  require(world.func_180495_p(DOORWAY).func_177230_c() == door && arm.assembly().columnHeight() == 5, "door cell and column are unchanged");
                  System.out.println("[evmevel] vertical-door-arm PASS joined 2x1 aperture/column through door/held open/break refused/two-block Surface both ways");
                  return true;
               }

               return false;
            }
         }
      }
   }

   static {
      // ROOT lies two blocks along WIDTH from ANCHOR, one block up and two blocks west. DOORWAY,
      // two east of ROOT, falls inside the door aperture, and TIP is five east of ROOT.
      ROOT = ANCHOR.func_177967_a(WIDTH, 2).func_177984_a().func_177985_f(2);
      DOORWAY = ROOT.func_177965_g(2);
      TIP = ROOT.func_177965_g(5);
   }

   @SideOnly(Side.CLIENT)
   public static final class Observer {
      private final MinecraftServer server;

      private Observer(MinecraftServer server) {
         this.server = server;
      }

      @SubscribeEvent
      public void tick(TickEvent.ServerTickEvent event) {
         // Runs once per server tick, at the END phase only, and only until the check has passed
         // or failed.
         if(event.phase == TickEvent.Phase.END && !VerticalDoorArmLiveChecks.complete && VerticalDoorArmLiveChecks.failure == null) {
            try {
               // Uses world 0 and the first connected player as the actor for every step.
               VerticalDoorArmLiveChecks.complete = VerticalDoorArmLiveChecks.run(this.server.func_71218_a(0), (EntityPlayerMP)this.server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
               VerticalDoorArmLiveChecks.failure = error;
            }

            // Unregisters itself once a result exists, so run is never called again after passing
            // or failing.
            if(VerticalDoorArmLiveChecks.complete || VerticalDoorArmLiveChecks.failure != null) {
               MinecraftForge.EVENT_BUS.unregister(this);
            }
         }

      }
   }
}
