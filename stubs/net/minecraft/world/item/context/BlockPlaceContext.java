// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }
    public BlockPlaceContext(UseOnContext ctx) { this(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(), ctx.getHitResult()); }
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        relativePos = hit.getBlockPos().relative(hit.getDirection());
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }
    public static BlockPlaceContext at(BlockPlaceContext ctx, BlockPos pos, Direction side) {
        return new BlockPlaceContext(ctx.getLevel(), ctx.getPlayer(), ctx.getHand(), ctx.getItemInHand(),
                new BlockHitResult(new Vec3(pos.getX() + 0.5 + side.getStepX() * 0.5, pos.getY() + 0.5 + side.getStepY() * 0.5, pos.getZ() + 0.5 + side.getStepZ() * 0.5), side, pos, false));
    }
    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public Direction getNearestLookingDirection() { return getNearestLookingDirections()[0]; }
    public Direction getNearestLookingVerticalDirection() { return getPlayer() != null && getPlayer().getXRot() < 0 ? Direction.UP : Direction.DOWN; }
    /** Directions ordered by how closely the player looks along them. */
    public Direction[] getNearestLookingDirections() {
        Direction[] all = Direction.values().clone();
        // With no player this stub returns the directions in their plain enum order and skips
        // moving the clicked face's opposite to the front, while Minecraft's version reads the
        // player's view rotation with no null check and so fails when there is no player.
        if (getPlayer() == null) return all;
        Vec3 look = getPlayer().getViewVector(1.0F);
        java.util.Arrays.sort(all, (a, b) -> Double.compare(b.getStepX() * look.x + b.getStepY() * look.y + b.getStepZ() * look.z, a.getStepX() * look.x + a.getStepY() * look.y + a.getStepZ() * look.z));
        if (replaceClicked) return all;
        Direction clicked = getClickedFace();
        java.util.List<Direction> l = new java.util.ArrayList<>(java.util.List.of(all));
        l.remove(clicked.getOpposite());
        l.add(0, clicked.getOpposite());
        return l.toArray(new Direction[0]);
    }
}
