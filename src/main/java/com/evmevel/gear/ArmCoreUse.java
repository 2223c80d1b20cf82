/*
 * Handles a player using a machine that an arm carries as part of its payload. use() resolves the
 * ray-trace target to a formed constructor core in the payload, then checks that the arm and
 * payload are still usable and that the player's eye is in reach. It then checks permission at
 * every position involved, before choosing what the held item does. A configurizer opens a GUI
 * whose id encodes the cell index. A data chip on an observer gets a notice. A plain click cycles
 * the stored activity state. Anything else tells the player to return the arm to a native block
 * pose.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public final class ArmCoreUse {
   /**
    * GUI ids from 65536 upward carry a payload cell index as offset, so id 65538 is cell 2. gui()
    * accepts 32768 ids from this base.
    */
   public static final int GUI_BASE = 65536;
   private static final String RETURN = "Return the arm to a native block pose before transferring its chip or dismantling this machine.";
   static final String[] CONFIG = new String[]{
      "NavigationTexture",
      "NavigationAnimated",
      "NavigationSpeed",
      "NavigationRedstone",
      "NavigationSecurity",
      "NavigationScreenOn",
      "MachineSurfaceTextures",
      "RedstoneChannels",
      "RedstoneChannel",
      "LatchedLevels",
      "LatchedChannels",
      "DriveSignalLevels",
      "DriveInverted",
      "DriveParticles",
      "DriveParticleThreshold",
      "DriveLevel"
   };

   public static boolean gui(int id) {
      return id >= 65536 && id < 98304;
   }

   static TileEntityConstructor owner(ArmPayload payload, GearTileEntity arm, BlockPos selected) {
      VehicleWorld view = payload.view(arm);
      TileEntity tile = view.func_175625_s(selected);
      // A hit on a part block is redirected to the tile at the part's owner position. A core that
      // is not formed gives null.
      if (tile instanceof TileEntityConstructorPart) {
         tile = view.func_175625_s(((TileEntityConstructorPart)tile).owner());
      }

      return tile instanceof TileEntityConstructor && ((TileEntityConstructor)tile).formed() ? (TileEntityConstructor)tile : null;
   }

   // Projects a world point onto the payload's local axes at the arm's current pose
   static Vec3d local(GearTileEntity arm, ArmPayload payload, Vec3d point) {
      // Transforming local points 0,0,0 and the three unit points, then subtracting the origin,
      // gives the payload axes in world space. The result holds dot products of the offset with
      // each axis.
      Vec3d origin = payload.transform(arm, arm.progress(), 0.0, 0.0, 0.0).func_178787_e(new Vec3d(arm.func_174877_v()));
      Vec3d v = point.func_178788_d(origin);
      Vec3d a = payload.transform(arm, arm.progress(), 1.0, 0.0, 0.0).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
      Vec3d b = payload.transform(arm, arm.progress(), 0.0, 1.0, 0.0).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
      Vec3d c = payload.transform(arm, arm.progress(), 0.0, 0.0, 1.0).func_178787_e(new Vec3d(arm.func_174877_v())).func_178788_d(origin);
      return new Vec3d(v.func_72430_b(a), v.func_72430_b(b), v.func_72430_b(c));
   }

   static boolean available(EntityPlayer actor, GearTileEntity arm, ArmPayload expected, TileEntityConstructor core) {
      World world = arm.func_145831_w();
      // Rejects dead or spectating actors, other worlds, and an arm that is removed, unloaded,
      // replaced, not operational or in a failed snapshot. The payload must be the expected one,
      // not materialized, with no ownership journal, and the arm position must not be
      // transaction-locked.
      if (actor != null && !actor.field_70128_L && !actor.func_175149_v() && world != null && actor.field_70170_p == world && !arm.func_145837_r()
         && world.func_175667_e(arm.func_174877_v()) && world.func_175625_s(arm.func_174877_v()) == arm && arm.isOperational()
         && arm.payload() == expected && expected != null && !expected.materialized() && !expected.hasOwnershipJournal()
         && !arm.hasFailedArmSnapshot() && !ArmTransactions.locked(world, arm.func_174877_v())) {
         Vec3d eye = local(arm, expected, actor.func_174824_e(1.0F));
         AxisAlignedBB box = core.getRenderBoundingBox();
         // Each gap is zero when the eye lies within the box on that axis. Example: eye x 3
         // against box x 0 to 1 gives dx 2.
         double dx = Math.max(box.field_72340_a - eye.field_72450_a, Math.max(0.0, eye.field_72450_a - box.field_72336_d));
         double dy = Math.max(box.field_72338_b - eye.field_72448_b, Math.max(0.0, eye.field_72448_b - box.field_72337_e));
         double dz = Math.max(box.field_72339_c - eye.field_72449_c, Math.max(0.0, eye.field_72449_c - box.field_72334_f));
         // Reach is the player's reach attribute plus 0.5. Comparing squared lengths avoids a
         // square root.
         double reach = actor.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e() + 0.5;
         return dx * dx + dy * dy + dz * dz <= reach * reach;
      } else {
         return false;
      }
   }

   static void permission(EntityPlayerMP actor, GearTileEntity arm, BlockPos core) {
      // Calling from any other thread throws before any permission check runs.
      if (!actor.func_71121_q().func_73046_m().func_152345_ab()) {
         throw new IllegalArgumentException("Machine settings require the server thread");
      } else {
         for (BlockPos at : arm.members()) {
            VehicleService.permission(actor, at);
         }

         // Checks the core's native placed position, arm position plus payload offset plus core
         // position, and below that its block centre as seen at the current pose.
         VehicleService.permission(actor, arm.func_174877_v().func_177971_a(arm.payload().offset).func_177971_a(core));
         Vec3d visible = arm.payload()
            .transform(arm, arm.progress(), core.func_177958_n() + 0.5, core.func_177956_o() + 0.5, core.func_177952_p() + 0.5)
            .func_178787_e(new Vec3d(arm.func_174877_v()));
         VehicleService.permission(actor, new BlockPos(visible));
      }
   }

   static boolean use(EntityPlayerMP actor, GearTileEntity arm, RayTraceResult hit) {
      if (hit.hitInfo instanceof ArmPayloadHarvest.Target && arm.payload() != null) {
         ArmPayloadHarvest.Target target = (ArmPayloadHarvest.Target)hit.hitInfo;
         if (!target.root.equals(arm.func_174877_v())) {
            return false;
         } else {
            VehicleStructure.Cell selected = arm.payload().blocks.at(target.cell);
            if (selected != null && ArmCorePayload.machine(selected.state)) {
               ArmPayload payload = arm.payload();
               // Runs before the owner lookup, on every use of a machine cell.
               ArmCorePayload.validate(payload.blocks);
               TileEntityConstructor machine = owner(payload, arm, target.cell);
               if (machine != null && available(actor, arm, payload, machine)) {
                  permission(actor, arm, machine.func_174877_v());
                  ItemStack held = actor.func_184614_ca();
                  if (held.func_77973_b() == ModItems.CONFIGURIZER) {
                     int index = -1;

                     // Looks up the cell index to pass in the GUI id. No cell at the machine's
                     // position throws rather than opening a GUI.
                     for (int i = 0; i < payload.blocks.cells.size(); i++) {
                        if (payload.blocks.cells.get(i).pos.equals(machine.func_174877_v())) {
                           index = i;
                           break;
                        }
                     }

                     if (index < 0) {
                        throw new IllegalArgumentException("Carried machine identity changed");
                     } else {
                        actor.openGui(
                           EvmeVel.instance,
                           65536 + index,
                           actor.field_70170_p,
                           arm.func_174877_v().func_177958_n(),
                           arm.func_174877_v().func_177956_o(),
                           arm.func_174877_v().func_177952_p()
                        );
                        return true;
                     }
                  } else if (machine.observer() && held.func_77973_b() == ModItems.DATA_CHIP) {
                     actor.func_146105_b(new TextComponentString("This observer has no chip slot."), true);
                     return true;
                  } else {
                     MachineMountSurface mount = machine.mount();
                     Vec3d start = actor.func_174824_e(1.0F);
                     Vec3d end = start.func_178787_e(actor.func_70676_i(1.0F).func_186678_a(actor.func_110148_a(EntityPlayer.REACH_DISTANCE).func_111126_e()));
                     // Counts as a plain click only when the player is not sneaking, the held item
                     // is not accepted, and the look ray misses the mount surface. The ray is
                     // tested in payload-local coordinates.
                     if (!actor.func_70093_af()
                        && !machine.accepts(held)
                        && (mount == null || !mount.hit(local(arm, payload, start), local(arm, payload, end)))) {
                        // A plain click cycles the carried machine's activity state
                        if (machine.core().specification().state_models != null) {
                           NBTTagCompound data = payload.blocks.at(machine.func_174877_v()).tileData();
                           // Activity cycles through 0, 1, 2; from 2 it wraps to 0.
                           int activity = (machine.activity() + 1) % 3;
                           data.func_74768_a("MachineActivity", activity);
                           // Writes the new activity into a copy of the payload's core data, then
                           // installs it on the arm.
                           arm.installCoreSettings(payload, payload.withCoreData(machine.func_174877_v(), data, true));
                           actor.func_146105_b(
                              new TextComponentString("Activity: " + machine.core().specification().stateLabel(activity)), true
                           );
                        }

                        return true;
                     } else {
                        actor.func_146105_b(new TextComponentString("Return the arm to a native block pose before transferring its chip or dismantling this machine."), true);
                        return true;
                     }
                  }
               } else {
                  // Thrown when the owner is missing or unformed, or when available() fails.
                  throw new IllegalArgumentException("The carried machine is busy or no longer available");
               }
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private ArmCoreUse() {
   }
}
