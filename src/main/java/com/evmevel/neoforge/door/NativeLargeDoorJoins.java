/*
 * Decides which 3x3 large door sections join into one group and schedules regrouping when a door
 * changes. invalidate adds changes to a pending set kept per level. After each level tick, flush
 * drains that set, collects nearby anchors, checks their support on the server, then resolves and
 * refreshes each one. group builds the actual group through LargeDoorJoin, accepting only
 * complete, join-enabled neighbours with empty readers and compatible settings. The class monitor
 * guards PENDING and is shared by invalidate, unload and flush.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.LargeDoorJoin;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(
   modid = "evmevel"
)
public final class NativeLargeDoorJoins {
   /**
    * Keyed by Level identity. Each set removes duplicates by anchor, facing and orientation, so
    * repeated invalidations of one door cost a single rescan.
    */
   private static final Map<Level, Set<NativeLargeDoorJoins.Changed>> PENDING = new IdentityHashMap<>();

   private NativeLargeDoorJoins() {
   }

   /**
    * Only doors in security mode 0 may join.
    */
   static boolean eligible(NativeDoorSettings settings) {
      return settings.securityMode() == 0;
   }

   /**
    * Two sections join only when both are eligible and they agree on panel mode, depth, sliding,
    * direction, frame, diagonal frame and trigger.
    */
   public static boolean compatible(NativeDoorSettings first, NativeDoorSettings second) {
      SpaceDoorData firstDoor = first.door();
      SpaceDoorData secondDoor = second.door();
      return eligible(first)
         && eligible(second)
         && first.panelMode() == second.panelMode()
         && first.depth() == second.depth()
         && firstDoor.sliding == secondDoor.sliding
         && firstDoor.direction == secondDoor.direction
         && firstDoor.framed == secondDoor.framed
         && first.diagonalFrame() == second.diagonalFrame()
         && firstDoor.trigger == secondDoor.trigger;
   }

   static LargeDoorJoin.Group<NativeLargeDoorEntity> group(NativeLargeDoorEntity root) {
      return group(root, root.joinEnabled());
   }

   /**
    * Falls back to a one-member group when joining is off, the settings are not eligible, a reader
    * is occupied, or the door is in placement recovery or incomplete. Otherwise resolve asks the
    * lookup for the section at group offset (x, y), which lies 3x and 3y blocks from this anchor.
    */
   private static LargeDoorJoin.Group<NativeLargeDoorEntity> group(NativeLargeDoorEntity root, boolean enabled) {
      Level level = root.getLevel();
      if (enabled && level != null && eligible(root.settings()) && emptyReaders(root) && !root.placementRecovery() && NativeLargeDoorLifecycle.complete(level, root)) {
         Direction face = (Direction)root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
         return LargeDoorJoin.resolve(
            root,
            (x, y) -> {
               BlockPos position = NativeLargeDoorLifecycle.cell(root.getBlockPos(), face, root.isHorizontal(), x * 3, y * 3);
               NativeLargeDoorEntity candidate = anchor(level, position, face, root.isHorizontal());
               return candidate != null
                     && candidate.joinEnabled()
                     && emptyReaders(candidate)
                     && compatible(root.settings(), candidate.settings())
                  ? candidate
                  : null;
            }
         );
      } else {
         return LargeDoorJoin.singleton(root);
      }
   }

   private static boolean emptyReaders(NativeLargeDoorEntity root) {
      NativeDoorCredentialService.Projection projection = root.readerProjection();
      // Readers count as empty only when opaqueCredential is false for slots 0 and 1 and neither
      // the front nor the rear reader shows an occupied visual.
      return !root.opaqueCredential(0)
         && !root.opaqueCredential(1)
         && !projection.front().visual().occupied()
         && !projection.rear().visual().occupied();
   }

   static NativeLargeDoorEntity anchor(Level level, BlockPos pos, Direction face, boolean horizontal) {
      // Returns the door at pos only when it is a loaded, complete anchor with the given facing
      // and orientation and not in placement recovery; otherwise returns null.
      return NativeLargeDoorLifecycle.loaded(level, pos)
            && level.getBlockEntity(pos) instanceof NativeLargeDoorEntity tile
            && tile.isAnchor()
            && tile.isHorizontal() == horizontal
            && !tile.placementRecovery()
            && tile.getBlockState().getValue(NativeLargeDoorBlock.FACING) == face
            && NativeLargeDoorLifecycle.complete(level, tile)
         ? tile
         : null;
   }

   static boolean mutable(Level level, NativeLargeDoorEntity root) {
      // A door can be changed only when it is complete, out of placement recovery, and none of its
      // nine cells is held by a ramp.
      if (root.placementRecovery() || !NativeLargeDoorLifecycle.complete(level, root)) {
         return false;
      } else {
         Direction face = (Direction)root.getBlockState().getValue(NativeLargeDoorBlock.FACING);

         for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
               if (NativeRampHeldOwners.blocked(level, NativeLargeDoorLifecycle.cell(root.getBlockPos(), face, root.isHorizontal(), x, y))) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   static boolean change(Player player, NativeLargeDoorEntity root, boolean enabled) {
      // Returns true without doing anything when join already has the requested value. Past this
      // check, enabled differs from the current value, so the group is always computed as joined,
      // and the player needs permission on every door that is or would become a member.
      if (enabled == root.joinEnabled()) {
         return true;
      } else if (enabled && !eligible(root.settings())) {
         return false;
      } else {
         Level level = root.getLevel();

         for (NativeLargeDoorEntity member : group(root, enabled || root.joinEnabled()).members) {
            if (!NativeLargeDoorLifecycle.permitted(level, member, player)) {
               return false;
            }
         }

         // Stores the flag, publishes the entity and queues a regroup around its anchor.
         root.setJoin(enabled);
         root.publish();
         invalidate(root);
         return true;
      }
   }

   static synchronized void invalidate(NativeLargeDoorEntity tile) {
      Level level = tile.getLevel();
      // Records the anchor position rather than the tile's own, so a change to any cell of a
      // section rescans around its anchor.
      if (level != null && tile.getBlockState().getBlock() instanceof NativeLargeDoorBlock) {
         PENDING.computeIfAbsent(level, ignored -> new HashSet<>())
            .add(
               new NativeLargeDoorJoins.Changed(
                  tile.anchorPos(), (Direction)tile.getBlockState().getValue(NativeLargeDoorBlock.FACING), tile.isHorizontal()
               )
            );
      }
   }

   @SubscribeEvent
   public static void tick(LevelTickEvent.Post event) {
      // Flushes the ticking level's pending changes at the end of each tick.
      flush(event.getLevel());
   }

   @SubscribeEvent
   public static synchronized void unload(LevelEvent.Unload event) {
      // Drops an unloading level's pending changes so that the map keeps no reference to it.
      PENDING.remove(event.getLevel());
   }

   // Re-resolves every anchor within two sections of each changed door.
   static void flush(Level level) {
      // The pending set is removed under the class lock, so invalidations made during the rescan
      // start a fresh set for the next tick.
      Set<NativeLargeDoorJoins.Changed> pending;
      synchronized (NativeLargeDoorJoins.class) {
         pending = PENDING.remove(level);
      }

      if (pending != null) {
         // An identity set keeps each anchor once, even when several changes lie near it.
         Set<NativeLargeDoorEntity> roots = Collections.newSetFromMap(new IdentityHashMap<>());

         for (NativeLargeDoorJoins.Changed changed : pending) {
            for (int x = -2; x <= 2; x++) {
               for (int y = -2; y <= 2; y++) {
                  BlockPos pos = NativeLargeDoorLifecycle.cell(changed.anchor, changed.face, changed.horizontal, x * 3, y * 3);
                  NativeLargeDoorEntity owner = anchor(level, pos, changed.face, changed.horizontal);
                  if (owner != null) {
                     roots.add(owner);
                  }
               }
            }
         }

         // On the server, an anchor that is no longer supported gets a neighbour update, which may
         // remove it; removed anchors are dropped from the set.
         if (!level.isClientSide) {
            roots.removeIf(
               root -> {
                  if (root.isRemoved()) {
                     return true;
                  } else {
                     NativeLargeDoorBlock block = (NativeLargeDoorBlock)root.getBlockState().getBlock();
                     Direction face = (Direction)root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
                     if (!NativeLargeDoorLifecycle.supported(level, root.getBlockPos(), face, root.isHorizontal())) {
                        NativeLargeDoorLifecycle.neighbor(level, root.getBlockPos(), block);
                     }

                     return root.isRemoved();
                  }
               }
            );
         }

         // All anchors are resolved before any is refreshed, so every refresh runs after each
         // affected anchor has resolved.
         for (NativeLargeDoorEntity root : roots) {
            root.resolveJoinedAssembly();
         }

         for (NativeLargeDoorEntity root : roots) {
            root.refreshJoinedAssembly();
         }
      }
   }

   private record Changed(BlockPos anchor, Direction face, boolean horizontal) {
   }
}
