// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The item and block uses one server player carries out. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return player.isSpectator() ? net.minecraft.world.level.GameType.SPECTATOR
                : player.isCreative() ? net.minecraft.world.level.GameType.CREATIVE : net.minecraft.world.level.GameType.SURVIVAL;
    }

    public InteractionResult useItem(ServerPlayer actor, Level level, ItemStack stack, InteractionHand hand) {
        // No spectator or cooldown check comes first here, unlike Minecraft, which returns PASS in
        // those cases.
        if (stack.isEmpty()) return InteractionResult.PASS;
        var result = stack.use(level, actor, hand);
        // The stack the use hands back (an emptied bucket, the rest of a stack) takes the hand's place.
        if (result.getObject() != stack) actor.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
    /** The block's own use with the held item first, then its use without an item (main hand only). */
    public InteractionResult useItemOn(ServerPlayer actor, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = actor.isSecondaryUseActive() && !(actor.getMainHandItem().isEmpty() && actor.getOffhandItem().isEmpty());
        if (!bypass) {
            ItemInteractionResult r = state.useItemOn(stack, level, actor, hand, hit);
            switch (r) {
                case SUCCESS: return InteractionResult.SUCCESS;
                case CONSUME: return InteractionResult.CONSUME;
                case CONSUME_PARTIAL: return InteractionResult.CONSUME_PARTIAL;
                case FAIL: return InteractionResult.FAIL;
                case PASS_TO_DEFAULT_BLOCK_INTERACTION:
                    if (hand == InteractionHand.MAIN_HAND) {
                        InteractionResult plain = state.useWithoutItem(level, actor, hit);
                        if (plain != InteractionResult.PASS) return plain;
                    }
                    break;
                default: break;
            }
        }
        // Ends with PASS where Minecraft goes on to the held item's own use on the block.
        return InteractionResult.PASS;
    }
}
