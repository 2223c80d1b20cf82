// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.event.entity.player;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.relauncher.Side;

public class PlayerInteractEvent extends PlayerEvent {
    private final EnumHand hand;
    private final BlockPos pos;
    private final EnumFacing face;
    private EnumActionResult cancellationResult = EnumActionResult.PASS;

    private PlayerInteractEvent(EntityPlayer player, EnumHand hand, BlockPos pos, @Nullable EnumFacing face) {
        super(player); this.hand = hand; this.pos = pos; this.face = face;
    }

    public EnumHand getHand() { return hand; }
    public ItemStack getItemStack() { return hand == null ? ItemStack.field_190927_a : getEntityPlayer().func_184586_b(hand); }
    public BlockPos getPos() { return pos; }
    @Nullable public EnumFacing getFace() { return face; }
    public World getWorld() { return getEntityPlayer().field_70170_p; }
    public Side getSide() { return getWorld().field_72995_K ? Side.CLIENT : Side.SERVER; }
    public EnumActionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(EnumActionResult result) { cancellationResult = result; }

    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Vec3d localPos;
        private final Entity target;
        public EntityInteractSpecific(EntityPlayer player, EnumHand hand, Entity target, Vec3d localPos) {
            super(player, hand, new BlockPos(target), null); this.localPos = localPos; this.target = target;
        }
        public Vec3d getLocalPos() { return localPos; }
        public Entity getTarget() { return target; }
    }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;
        public EntityInteract(EntityPlayer player, EnumHand hand, Entity target) { super(player, hand, new BlockPos(target), null); this.target = target; }
        public Entity getTarget() { return target; }
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;
        private final Vec3d hitVec;
        public RightClickBlock(EntityPlayer player, EnumHand hand, BlockPos pos, EnumFacing face, Vec3d hitVec) { super(player, hand, pos, face); this.hitVec = hitVec; }
        public Vec3d getHitVec() { return hitVec; }
        public Result getUseBlock() { return useBlock; }
        public Result getUseItem() { return useItem; }
        public void setUseBlock(Result r) { useBlock = r; }
        public void setUseItem(Result r) { useItem = r; }
        @Override public void setCanceled(boolean canceled) {
            super.setCanceled(canceled);
            if (canceled) { useBlock = Result.DENY; useItem = Result.DENY; }
        }
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(EntityPlayer player, EnumHand hand) { super(player, hand, new BlockPos(player), null); }
    }

    public static class RightClickEmpty extends PlayerInteractEvent {
        public RightClickEmpty(EntityPlayer player, EnumHand hand) { super(player, hand, new BlockPos(player), null); }
    }

    /**
     * Unlike Forge's LeftClickBlock, and unlike RightClickBlock above, canceling this event does
     * not set useBlock and useItem to DENY; they keep DEFAULT or whatever a handler set.
     */
    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;
        private final Vec3d hitVec;
        public LeftClickBlock(EntityPlayer player, BlockPos pos, EnumFacing face, Vec3d hitVec) { super(player, EnumHand.MAIN_HAND, pos, face); this.hitVec = hitVec; }
        public Vec3d getHitVec() { return hitVec; }
        public Result getUseBlock() { return useBlock; }
        public Result getUseItem() { return useItem; }
        public void setUseBlock(Result r) { useBlock = r; }
        public void setUseItem(Result r) { useItem = r; }
    }

    public static class LeftClickEmpty extends PlayerInteractEvent {
        public LeftClickEmpty(EntityPlayer player) { super(player, EnumHand.MAIN_HAND, new BlockPos(player), null); }
    }
}
