/*
 * Decides whether a player may act on an observer multiblock at a given position, and gives the
 * nearest position inside a formed structure. canUse and journal share one validity check: canUse
 * also refuses while the root's transaction is blocked and passes no header, while journal passes
 * a transaction header so ramp-held positions reserved under it count as unlocked. member is the
 * structural test that valid relies on.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeCellTransactions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeObserverAccess {
  /** Clamps the actor's position into the formed box, giving the nearest position inside it. */
  public static BlockPos nearest(Player actor, NativeObserverEntity root) {
    // An unformed root has no box, so its own position is returned.
    if (!root.formed()) return root.getBlockPos();
    CoreLayout layout = root.layout();
    NativeObserverDesigns.Design design = root.design();
    // The box origin is the root minus the layout pivot; root x 10 with pivot 1 and extent 3 gives
    // x from 9 to 11.
    int x = root.getBlockPos().getX() - layout.pivotX();
    int z = root.getBlockPos().getZ() - layout.pivotZ();
    // An inverted structure hangs downward, so its bottom is height - 1 below the root.
    int y = root.getBlockPos().getY() - (root.inverted() ? design.height() - 1 : 0);
    return new BlockPos(
        clamp((int) Math.floor(actor.getX()), x, x + layout.extentX() - 1),
        clamp((int) Math.floor(actor.getY()), y, y + design.height() - 1),
        clamp((int) Math.floor(actor.getZ()), z, z + layout.extentZ() - 1));
  }

  private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

  public static boolean member(NativeObserverEntity root, BlockPos target) {
    Level world = root.getLevel();
    if (!NativeObserverFormation.loaded(world, target)) return false;
    BlockEntity tile = world.getBlockEntity(target);
    // The root position counts only if it holds this very entity; any other position counts only
    // when formed and holding a part whose root is this entity.
    return target.equals(root.getBlockPos()) ? tile == root
        : root.formed() && tile instanceof NativeObserverPartEntity part && part.root() == root;
  }

  public static boolean canUse(Player actor, NativeObserverEntity root, BlockPos target) {
    return !root.transactionBlocked() && valid(actor, root, target, null);
  }

  public static boolean journal(Player actor, NativeObserverEntity root, BlockPos target, NativeCellTransactions.Header header) {
    return valid(actor, root, target, header);
  }

  private static boolean valid(Player actor, NativeObserverEntity root, BlockPos target, NativeCellTransactions.Header header) {
    Level world = root.getLevel();
    // The distance limit of 64 squared is 8 blocks to the target's centre; lock, interaction and
    // item-use checks are all applied to both the root and the target.
    return actor != null && !root.inert() && actor.isAlive() && !actor.isSpectator() && actor.level() == world
        && NativeObserverFormation.loaded(world, root.getBlockPos()) && world.getBlockEntity(root.getBlockPos()) == root
        && member(root, target) && actor.distanceToSqr(target.getCenter()) <= 64.0
        && unlocked(world, header, root.getBlockPos()) && unlocked(world, header, target)
        && world.mayInteract(actor, root.getBlockPos()) && world.mayInteract(actor, target)
        && actor.mayUseItemAt(root.getBlockPos(), Direction.UP, actor.getMainHandItem())
        && actor.mayUseItemAt(target, Direction.UP, actor.getMainHandItem());
  }

  /** A ramp-held position is usable only through a matching reservation for the given header. */
  public static boolean unlocked(Level world, NativeCellTransactions.Header header, BlockPos pos) {
    // A header is only considered on a server level; client-side callers with a ramp-held position
    // always get false.
    return !NativeRampHeldOwners.blocked(world, pos)
        || (header != null && world instanceof ServerLevel server && NativeCellTransactions.reservedBy(server, header, pos));
  }

  private NativeObserverAccess() {}
}
