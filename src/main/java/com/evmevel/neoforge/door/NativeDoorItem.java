/*
 * Places a two-block programmable door from an item. `place` checks both cells, the support,
 * permissions, the stack's custom settings and any credential recovery tag. On the server it hands
 * off to `NativeDoorPlacement.install` together with an `Ownership` callback that spends one item
 * at most once. After `install`, even when it failed or threw, the finally block decides from what
 * now stands at the root whether the item is still spent. The place sound plays only on success.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class NativeDoorItem extends BlockItem {

    /**
     * Runnable handed to `install` and also run from `place`'s finally block; the transferred flag
     * makes the second run a no-op, so at most one item is taken, and players with instabuild keep
     * the item.
     */
    private static final class Ownership implements Runnable {
        final Player player;
        final ItemStack stack;
        boolean transferred;

        Ownership(Player player, ItemStack stack) {
            this.player = player;
            this.stack = stack;
        }

        @Override
        public void run() {
            if (this.transferred) return;
            this.transferred = true;
            if (!this.player.getAbilities().instabuild) this.stack.shrink(1);
        }
    }

    public NativeDoorItem(NativeProgrammableDoorBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        NativeProgrammableDoorBlock block = (NativeProgrammableDoorBlock) this.getBlock();
        Level level = context.getLevel();
        BlockPos root = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // Placement is refused on a server level while `NativeRedstoneChannels.open` reports
        // false.
        if (level instanceof ServerLevel server
                && !NativeRedstoneChannels.open(server)) return InteractionResult.FAIL;
        // Both halves must fit inside the build height: with a max height of 320, a root at y 318
        // passes (upper at 319) but a root at 319 fails because 319 + 1 >= 320.
        if (player == null || !context.canPlace() || !level.hasChunkAt(root) || !level.hasChunkAt(root.above())
                || root.getY() < level.getMinBuildHeight() || root.getY() + 1 >= level.getMaxBuildHeight()
                || !NativeDoorLifecycle.supported(level, root)) return InteractionResult.FAIL;
        // Each of the two cells must be replaceable, carry no block entity in its state or in the
        // level, and be usable by this player with this stack.
        for (BlockPos pos : new BlockPos[] {root, root.above()}) {
            if (!level.getBlockState(pos).canBeReplaced(context) || level.getBlockState(pos).hasBlockEntity()
                    || level.getBlockEntity(pos) != null || !level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !this.canPlace(context, state)) return InteractionResult.FAIL;
        CompoundTag configured = null;
        CompoundTag recovery = null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            CompoundTag tag = custom.copyTag();
            // Type id 10 is the NBT compound type; settings of any other type are silently
            // ignored.
            if (tag.contains("SpaceDoorSettings", 10)) configured = tag.getCompound("SpaceDoorSettings");
            if (tag.contains("DoorCredentialRecovery")) {
                // Unlike the settings, a recovery entry of the wrong type or one that fails
                // validation rejects the placement outright.
                if (!tag.contains("DoorCredentialRecovery", 10)) return InteractionResult.FAIL;
                recovery = tag.getCompound("DoorCredentialRecovery");
                if (!NativeDoorCredentialService.validOpaqueRecovery(
                        recovery, level.registryAccess())) return InteractionResult.FAIL;
            }
        }
        Vec3 hit = NativePlacementHit.hit(context);
        int depth = PanelDepthPolicy.fromHit(
                state.getValue(NativeProgrammableDoorBlock.FACING).get3DDataValue(), (float) hit.x, (float) hit.z);
        // The returned choices are discarded; the call only proves the configured settings parse,
        // so malformed data fails here before any block is touched.
        try {
            NativeDoorPlacement.choices(NativeDoorSettings.fresh(false, block.slidingModel()), configured, null, depth);
        } catch (IllegalArgumentException malformed) {
            return InteractionResult.FAIL;
        }
        // With recovery data, the block must be able to build a `NativeProgrammableDoorEntity` for
        // both the lower and upper state, so the data has somewhere to land; any runtime error
        // counts as failure.
        if (recovery != null && !recovery.isEmpty()) {
            try {
                for (int half = 0; half < 2; ++half) {
                    if (!(block.newBlockEntity(half == 0 ? root : root.above(), state.setValue(NativeProgrammableDoorBlock.HALF,
                            half == 0 ? DoubleBlockHalf.LOWER
                                    : DoubleBlockHalf.UPPER)) instanceof NativeProgrammableDoorEntity))
                        return InteractionResult.FAIL;
                }
            } catch (RuntimeException unavailable) {
                return InteractionResult.FAIL;
            }
        }
        // The client reports success without touching the stack; only the server installs and
        // consumes.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Ownership ownership = new Ownership(player, stack);
        boolean success = false;
        try {
            success = NativeDoorPlacement.install(context, block, state, configured, recovery, depth, ownership);
        } finally {
            // The root still counts as owned by this placement when it holds this block's lower
            // half and either its entity is flagged for placement recovery or, with no such
            // entity, its state equals the planned state.
            boolean ownsRoot = level.getBlockState(root).is(block)
                    && level.getBlockState(root).getValue(NativeProgrammableDoorBlock.HALF)
                            == DoubleBlockHalf.LOWER
                    && (level.getBlockEntity(root) instanceof NativeProgrammableDoorEntity owner
                            ? owner.placementRecovery() : level.getBlockState(root) == state);
            // With a non-empty recovery tag, the root entity must also hold exactly that recovery
            // data, otherwise the leftover door is not treated as this item's.
            if (recovery != null && !recovery.isEmpty() && !(level.getBlockEntity(root)
                    instanceof NativeProgrammableDoorEntity owner && owner.opaqueCredentialRecovery().equals(recovery)))
                ownsRoot = false;
            // The item is spent on success or when a partial door still owns the root; in the
            // failed case that door's entity is told to keep its placement-recovery state.
            if (success || ownsRoot) {
                ownership.run();
                if (!success && level.getBlockEntity(root) instanceof NativeProgrammableDoorEntity retained)
                    retained.retainPlacementRecovery();
            }
        }
        if (!success) return InteractionResult.FAIL;
        SoundType sound = state.getSoundType(level, root, player);
        // Volume and pitch follow the block's sound type, e.g. volume 1.0 and pitch 1.0 give
        // volume (1.0 + 1.0) / 2 = 1.0 and pitch 0.8.
        level.playSound(null, root, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return InteractionResult.CONSUME;
    }

}
