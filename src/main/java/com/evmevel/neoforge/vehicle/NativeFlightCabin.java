/*
 * Lets riders of a flying vehicle leave their seat and walk inside the hull section holding that
 * seat. Each Walker, keyed by rider UUID, holds feet, a smoothed render position, vertical speed
 * and the latest keys. On the server, input toggles walking when bits 32 and 64 are held together
 * and otherwise stores keys for serverTick. serverTick's move then steps each walker with gravity,
 * jumping and step-up, clipped against the hull through clipCabin. Any change is pushed as a tag
 * through craft.publishCabin; the client applies it in receive, and clientTick eases render toward
 * feet. save, read and restore persist the same per-rider rows.
 */
package com.evmevel.neoforge.vehicle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeFlightCabin {
   static final String SAVE = "FlightCabin";
   static final int TOGGLE = 96;
   private static final double STEP = 0.215;
   private static final double SLOP = 1.0E-4;
   private static final Direction.Axis X = Direction.Axis.X;
   private static final Direction.Axis Y = Direction.Axis.Y;
   private static final Direction.Axis Z = Direction.Axis.Z;
   private final NativeGroundVehicle craft;
   private final Map<UUID, NativeFlightCabin.Walker> walkers = new HashMap<>();
   /**
    * Riders currently holding the toggle combination, so holding it does not toggle again every
    * packet.
    */
   private final HashSet<UUID> toggled = new HashSet<>();

   NativeFlightCabin(NativeGroundVehicle craft) {
      this.craft = craft;
   }

   boolean walking(Entity rider) {
      return rider != null && this.walkers.containsKey(rider.getUUID());
   }

   Vec3 feet(Entity rider) {
      NativeFlightCabin.Walker walker = this.walkers.get(rider.getUUID());
      // The client returns the smoothed render position, while the server returns the simulated
      // feet.
      return walker == null ? null : this.craft.level().isClientSide ? walker.render : walker.feet;
   }

   void clear() {
      this.toggled.clear();
      // Publishes only when walkers were present, so clearing an idle cabin sends nothing.
      if (!this.walkers.isEmpty()) {
         this.walkers.clear();
         this.publish();
      }
   }

   void retainOccupied() {
      // Drops walkers whose rider is no longer a passenger and publishes only if one was removed.
      if (this.walkers.keySet().removeIf(id -> this.craft.getPassengers().stream().noneMatch(rider -> rider.getUUID().equals(id)))) {
         this.publish();
      }
   }

   /**
    * Unlike sit, this also forgets a held toggle so the rider starts fresh next time.
    */
   void remove(Entity rider) {
      this.toggled.remove(rider.getUUID());
      this.sit(rider);
   }

   void sit(Entity rider) {
      if (this.walkers.remove(rider.getUUID()) != null) {
         this.publish();
      }
   }

   /**
    * Returns true when the cabin consumed the input, either the toggle or a walking rider's keys,
    * and false for a seated rider's ordinary keys.
    */
   boolean input(ServerPlayer rider, int keys) {
      UUID id = rider.getUUID();
      // The toggle combination only fires once until it is released.
      if ((keys & 96) == 96) {
         if (this.toggled.add(id)) {
            this.toggle(rider);
         }

         return true;
      } else {
         this.toggled.remove(id);
         NativeFlightCabin.Walker walker = this.walkers.get(id);
         if (walker == null) {
            return false;
         } else {
            walker.keys = keys;
            // The game time lets move ignore keys older than 10 ticks.
            walker.inputAt = this.craft.level().getGameTime();
            return true;
         }
      }
   }

   /**
    * Searches the 5×5 columns around the seat root, skipping the seat's own column, for a floor
    * reached by dropping up to 1.85 from 0.6 above the cushion, and keeps the clear spot nearest
    * the cushion. Nothing happens when the vehicle cannot stand riders or the rider has no seat.
    */
   private void toggle(ServerPlayer rider) {
      if (this.walking(rider)) {
         this.sit(rider);
      } else {
         NativeVehicleSeats.Seat seat = this.craft.assignedSeat(rider);
         if (this.craft.canStandInFlight() && seat != null) {
            NativeVehicleHull hull = this.craft.hull();
            int section = this.craft.bodyAt(seat.root());
            Vec3 cushion = seat.cushion();
            Vec3 best = null;
            double bestFromSeat = Double.POSITIVE_INFINITY;

            for (int x = -2; x <= 2; x++) {
               for (int z = -2; z <= 2; z++) {
                  if (x != 0 || z != 0) {
                     Vec3 candidate = new Vec3(seat.root().getX() + x, cushion.y + 0.6, seat.root().getZ() + z);
                     AABB original = body(rider, candidate);
                     // A slab 1e-4 tall at foot level, so the clear test and the downward clip
                     // only look at where the feet go.
                     AABB standingSpace = new AABB(original.minX, original.minY, original.minZ, original.maxX, original.minY + 1.0E-4, original.maxZ);
                     if (hull.cabinClear(section, standingSpace)) {
                        double drop = hull.clipCabin(section, standingSpace, -1.85, Y);
                        // A drop of the full -1.85 means nothing stopped the slab, so this column
                        // has no floor in range.
                        if (drop != -1.85) {
                           // If the floor sits at cushion height the slab drops 0.6, and the feet
                           // land 1e-4 above the cushion height.
                           Vec3 placed = candidate.add(0.0, drop + 1.0E-4, 0.0);
                           AABB floor = body(rider, placed);
                           if (hull.cabinInside(section, floor)
                              && hull.cabinClear(section, floor)
                              && !this.crowded(rider, section, placed)) {
                              double fromSeat = placed.distanceToSqr(cushion);
                              if (fromSeat < bestFromSeat) {
                                 bestFromSeat = fromSeat;
                                 best = placed;
                              }
                           }
                        }
                     }
                  }
               }
            }

            if (best == null) {
               rider.displayClientMessage(Component.literal("No clear standing space beside this seat."), true);
            } else {
               this.walkers.put(rider.getUUID(), new NativeFlightCabin.Walker(best));
               this.publish();
               rider.displayClientMessage(Component.literal("Walking on deck. Click an available seat to sit."), true);
            }
         }
      }
   }

   /**
    * A spot is crowded when another rider of the same section, standing at its feet or seated at
    * its cushion, is under 1.8 away vertically and under 0.6 horizontally (0.36 squared).
    */
   private boolean crowded(ServerPlayer rider, int section, Vec3 feet) {
      for (Entity passenger : this.craft.getPassengers()) {
         if (passenger != rider) {
            NativeVehicleSeats.Seat other = this.craft.assignedSeat(passenger);
            if (other != null && this.craft.bodyAt(other.root()) == section) {
               NativeFlightCabin.Walker otherWalker = this.walkers.get(passenger.getUUID());
               Vec3 otherFeet = otherWalker == null ? other.cushion() : otherWalker.feet;
               Vec3 delta = feet.subtract(otherFeet);
               if (Math.abs(delta.y) < 1.8 && delta.horizontalDistanceSqr() < 0.36) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   void serverTick() {
      if (!this.walkers.isEmpty()) {
         boolean changed = false;

         for (Entity passenger : this.craft.getPassengers()) {
            NativeFlightCabin.Walker walker = this.walkers.get(passenger.getUUID());
            if (walker != null && passenger instanceof ServerPlayer player) {
               // Accumulates changes so the cabin is published at most once per tick.
               changed |= this.move(player, walker);
            }
         }

         if (changed) {
            this.publish();
         }
      }
   }

   /**
    * Returns true when walkers changed, either because this rider moved or because it was sent
    * back to its seat.
    */
   private boolean move(ServerPlayer rider, NativeFlightCabin.Walker walker) {
      NativeVehicleSeats.Seat seat = this.craft.assignedSeat(rider);
      if (seat == null) {
         return this.walkers.remove(rider.getUUID()) != null;
      } else {
         NativeVehicleHull hull = this.craft.hull();
         int section = this.craft.bodyAt(seat.root());
         // Stale input counts as no keys, so a walker stops if input packets stop arriving.
         int keys = walker.inputAt >= this.craft.level().getGameTime() - 10L ? walker.keys : 0;
         // forward is bit 1 minus bit 2, and strafe is bit 8 minus bit 4, each -1, 0 or 1.
         int forward = axis(keys, 1, 2);
         int strafe = axis(keys, 8, 4);
         double yaw = Math.toRadians(rider.getYRot());
         // Turns the rider's look direction into the section's local frame by inverting the
         // vehicle yaw and body transform.
         double[] facing = NativeVehicleHull.transform(Vec3.ZERO, this.craft.getYRot(), 0.0F, 0.0F, this.craft.facing())
            .then(this.craft.bodyTransform(section, 1.0F))
            .inverseVector(-Math.sin(yaw), 0.0, Math.cos(yaw));
         // Diagonal input is normalised: forward and strafe both 1 give hypot 1.414, so each
         // component is about 0.152 and the total stays 0.215.
         double scale = 0.215 / Math.max(1.0, Math.hypot(forward, strafe));
         double dx = (forward * facing[0] - strafe * facing[2]) * scale;
         double dz = (forward * facing[2] + strafe * facing[0]) * scale;
         AABB box = body(rider, walker.feet);
         // A walker already overlapping the hull is sent back to its seat.
         if (!hull.cabinClear(section, box.deflate(1.0E-4))) {
            return this.walkers.remove(rider.getUUID()) != null;
         } else {
            // Grounded when a 0.002 downward probe is cut short by something below.
            boolean grounded = hull.clipCabin(section, box, -0.002, Y) > -0.002;
            // Bit 16 while grounded starts a 0.42 upward move; otherwise the stored vertical speed
            // carries on.
            double desired = grounded && (keys & 16) != 0 ? 0.42 : walker.vertical;
            double dy = hull.clipCabin(section, box, desired, Y);
            AABB raised = box.move(0.0, dy, 0.0);
            // X is clipped first and Z is clipped from the X-shifted box, so a corner blocks only
            // the axis it meets.
            double movedX = hull.clipCabin(section, raised, dx, X);
            double movedZ = hull.clipCabin(section, raised.move(movedX, 0.0, 0.0), dz, Z);
            // Try stepping up when horizontal movement is blocked on the ground.
            if (grounded && desired <= 0.0 && (movedX != dx || movedZ != dz)) {
               double step = hull.clipCabin(section, raised, 0.6, Y);
               AABB stepped = raised.move(0.0, step, 0.0);
               double stepX = hull.clipCabin(section, stepped, dx, X);
               double stepZ = hull.clipCabin(section, stepped.move(stepX, 0.0, 0.0), dz, Z);
               // The step-up path is kept only when it covers more horizontal distance, and the
               // box then settles back down by up to the step height.
               if (stepX * stepX + stepZ * stepZ > movedX * movedX + movedZ * movedZ) {
                  movedX = stepX;
                  movedZ = stepZ;
                  dy += step + hull.clipCabin(section, stepped.move(movedX, 0.0, movedZ), -step, Y);
               }
            }

            Vec3 next = walker.feet.add(movedX, dy, movedZ);
            if (next.equals(walker.feet)) {
               // Gravity of 0.08 with 0.98 drag. When the vertical move was clipped, as on landing
               // or hitting a ceiling, speed resets to -0.08×0.98 = -0.0784.
               walker.vertical = (dy == desired ? desired - 0.08 : -0.08) * 0.98;
               return false;
            } else {
               AABB movedBox = body(rider, next);
               // Moving out of the cabin volume sends the walker back to its seat.
               if (!hull.cabinInside(section, movedBox)) {
                  return this.walkers.remove(rider.getUUID()) != null;
               } else if (hull.cabinClear(section, movedBox.deflate(1.0E-4)) && !this.crowded(rider, section, next)) {
                  walker.vertical = (dy == desired ? desired - 0.08 : -0.08) * 0.98;
                  walker.feet = next;
                  // Clears fall distance so walking inside a moving vehicle does not build up fall
                  // damage.
                  rider.fallDistance = 0.0F;
                  return true;
               } else {
                  // A move into hull overlap or a crowded spot is refused, and the vertical speed
                  // is left unchanged.
                  return false;
               }
            }
         }
      }
   }

   private static int axis(int keys, int positive, int negative) {
      return ((keys & positive) == 0 ? 0 : 1) - ((keys & negative) == 0 ? 0 : 1);
   }

   private static AABB body(ServerPlayer rider, Vec3 feet) {
      return rider.getDimensions(Pose.STANDING).makeBoundingBox(feet);
   }

   void clientTick() {
      for (Entity passenger : this.craft.getPassengers()) {
         NativeFlightCabin.Walker walker = this.walkers.get(passenger.getUUID());
         if (walker != null && passenger instanceof LivingEntity living) {
            Vec3 error = walker.feet.subtract(walker.render);
            double length = error.length();
            Vec3 old = walker.render;
            // Render moves 0.35 per tick but at most 65% of the gap: an error of 1.0 moves 0.35,
            // while an error of 0.2 moves 0.13.
            walker.render = length < 0.001 ? walker.feet : walker.render.add(error.scale(Math.min(0.65, 0.35 / length)));
            // Walk animation follows the horizontal render movement ×4, capped at 1.
            living.walkAnimation.update((float)Math.min(1.0, walker.render.subtract(old).horizontalDistance() * 4.0), 0.4F);
         }
      }
   }

   /**
    * Only the persisted form includes Vertical. The published form leaves it out, so receive reads
    * 0.0 on clients.
    */
   CompoundTag save(boolean persisted) {
      CompoundTag data = new CompoundTag();
      this.walkers.forEach((id, walker) -> {
         CompoundTag row = new CompoundTag();
         row.putDouble("X", walker.feet.x);
         row.putDouble("Y", walker.feet.y);
         row.putDouble("Z", walker.feet.z);
         if (persisted) {
            row.putDouble("Vertical", walker.vertical);
         }

         data.put(id.toString(), row);
      });
      return data;
   }

   /**
    * Validates a saved cabin tag before use and returns an empty tag when none was saved. Saved
    * walkers require flight mode, no more rows than seat assignments, a long assignment for each
    * rider id, and rows of exactly four doubles within the given limits.
    */
   static CompoundTag read(CompoundTag tag, CompoundTag assignments, boolean flight) {
      if (!tag.contains("FlightCabin")) {
         return new CompoundTag();
      } else {
         CompoundTag data = tag.getCompound("FlightCabin");
         if (tag.contains("FlightCabin", 10) && flight && data.size() <= assignments.size()) {
            for (String id : data.getAllKeys()) {
               if (!assignments.contains(id, 4) || !data.contains(id, 10)) {
                  throw new IllegalArgumentException("Invalid vehicle cabin rider");
               }

               CompoundTag row = data.getCompound(id);
               if (row.size() != 4
                  || !valid(row, "X", 34.0)
                  || !valid(row, "Y", 36.0)
                  || !valid(row, "Z", 34.0)
                  || !valid(row, "Vertical", 4.0)) {
                  throw new IllegalArgumentException("Invalid vehicle cabin feet");
               }
            }

            return data.copy();
         } else {
            throw new IllegalArgumentException("Invalid vehicle Flight cabin");
         }
      }
   }

   private static boolean valid(CompoundTag tag, String key, double limit) {
      return tag.contains(key, 6) && Math.abs(tag.getDouble(key)) <= limit;
   }

   void receive(CompoundTag data) {
      // Walkers missing from the tag are dropped. New ones start with render at their feet, while
      // existing ones keep render so clientTick can ease it toward the new feet.
      this.walkers.keySet().removeIf(id -> !data.contains(id.toString(), 10));

      for (String id : data.getAllKeys()) {
         CompoundTag row = data.getCompound(id);
         UUID rider = UUID.fromString(id);
         Vec3 feet = new Vec3(row.getDouble("X"), row.getDouble("Y"), row.getDouble("Z"));
         NativeFlightCabin.Walker walker = this.walkers.computeIfAbsent(rider, ignored -> new NativeFlightCabin.Walker(feet));
         walker.feet = feet;
         walker.vertical = row.getDouble("Vertical");
      }
   }

   private void publish() {
      this.craft.publishCabin(this.save(false));
   }

   /**
    * Rebuilds walkers from saved data and drops any whose 0.6×1.8 box at the feet is not inside
    * and clear of its seat's section; it publishes in every case.
    */
   void restore(CompoundTag data, CompoundTag assignments) {
      this.walkers.clear();
      this.receive(data);
      this.walkers.entrySet().removeIf(entry -> {
         NativeVehicleSeats.Seat seat = this.craft.seatAt(BlockPos.of(assignments.getLong(entry.getKey().toString())));
         Vec3 feet = entry.getValue().feet;
         AABB box = new AABB(feet.x - 0.3, feet.y, feet.z - 0.3, feet.x + 0.3, feet.y + 1.8, feet.z + 0.3).deflate(1.0E-4);
         int section = this.craft.bodyAt(seat.root());
         return !this.craft.hull().cabinInside(section, box) || !this.craft.hull().cabinClear(section, box);
      });
      this.publish();
   }

   private static final class Walker {
      Vec3 feet;
      Vec3 render;
      double vertical;
      /**
       * Starting at Long.MIN_VALUE keeps move treating the walker as having no keys until its
       * first input arrives.
       */
      long inputAt = Long.MIN_VALUE;
      int keys;

      Walker(Vec3 feet) {
         this.render = feet;
         this.feet = feet;
      }
   }
}
