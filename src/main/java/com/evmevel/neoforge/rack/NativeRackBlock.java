/*
 * Runs a wall-mountable rack block that holds modules in slots, with its contents and state kept
 * in a NativeRackEntity. Clicks are turned into a slot index by ModuleRackGeometry from the
 * facing, the clicked face and the hit point inside the block. A held module is then inserted, or
 * an empty hand takes the slot's module into the inventory, and a click outside every slot opens
 * the configuration dialog. The entity also drives redstone output, and on removal the block drops
 * either a rack item carrying saved entity data or the modules it held.
 */
package com.evmevel.neoforge.rack;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeDirectionalPlacement;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.rack.ModuleRackGeometry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeRackBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Precomputed support shapes, one per facing, indexed by Direction.get3DDataValue (0 to 5), so
     * the support lookup does no geometry work per call.
     */
    private static final VoxelShape[] SUPPORT = new VoxelShape[6];

    static {
        // For each facing, every side that ModuleRackGeometry reports as closed adds a
        // one-pixel-thick slab; a closed DOWN side, for example, adds the bottom slab from y 0 to
        // 1 across the whole block.
        for (Direction facing : Direction.values()) {
            VoxelShape shell = Shapes.empty();
            for (Direction side : Direction.values()) {
                if (!ModuleRackGeometry.hasClosedBoundary(facing.get3DDataValue(), side.get3DDataValue())) {
                    continue;
                }
                shell = Shapes.or(shell, switch (side) {
                    case DOWN -> Block.box(0, 0, 0, 16, 1, 16);
                    case UP -> Block.box(0, 15, 0, 16, 16, 16);
                    case NORTH -> Block.box(0, 0, 0, 16, 16, 1);
                    case SOUTH -> Block.box(0, 0, 15, 16, 16, 16);
                    case WEST -> Block.box(0, 0, 0, 1, 16, 16);
                    case EAST -> Block.box(15, 0, 0, 16, 16, 16);
                });
            }
            // optimize merges the slabs into a simpler shape; if no side is closed the shape stays
            // empty and no face offers support.
            SUPPORT[facing.get3DDataValue()] = shell.optimize();
        }
    }

    public NativeRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server; the helper yields null as well when the requested type is not
        // the rack entity type.
        return level.isClientSide ? null : createTickerHelper(type, NativeRackBindings.ENTITY,
                (tickLevel, tickPos, tickState, tickEntity) -> NativeRackEntity.tick(tickLevel, tickPos, tickState,
                        (NativeRackEntity) tickEntity));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec always decodes to this same instance and encodes no fields.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, NativeDirectionalPlacement.towardView(context));
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos position) {
        // The index from get3DDataValue matches the one used when filling SUPPORT in the static
        // block.
        return SUPPORT[state.getValue(FACING).get3DDataValue()];
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeRackEntity(NativeRackBindings.ENTITY, position, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos position, Block block, BlockPos fromPosition,
            boolean movedByPiston) {
        // Neighbour updates are forwarded to the entity on the server only.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof NativeRackEntity owner) {
            owner.neighborChanged();
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Always true, so the game queries getSignal for every direction.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        // The side being asked is ignored, so every side gets the same level:
        // output.localSignalLevel(0) when the entity's transmission is local, and 0 otherwise or
        // when the entity is missing.
        return level.getBlockEntity(position) instanceof NativeRackEntity owner && owner.transmission().local()
                ? owner.output.localSignalLevel(0) : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        // Returning the weak level here means the rack also strongly powers the blocks next to it.
        return getSignal(state, level, position, direction);
    }

    /**
     * Subtracting the block position turns the world hit point into coordinates inside the block,
     * normally between 0 and 1. A negative result means the click hit no slot; both use handlers
     * rely on that.
     */
    private int slot(BlockState state, BlockPos position, BlockHitResult hit) {
        Vec3 location = hit.getLocation();
        return ModuleRackGeometry.hitSlot(
                state.getValue(FACING).get3DDataValue(),
                hit.getDirection().get3DDataValue(),
                location.x - position.getX(),
                location.y - position.getY(),
                location.z - position.getZ());
    }

    /**
     * Rejects stacks whose rack kind is 0 or that report contained ownership. Kind 2 stacks must
     * also parse their settings. Any RuntimeException along the way counts as not acceptable
     * rather than failing the interaction.
     */
    private static boolean accepts(ItemStack stack) {
        try {
            if (NativeRackData.kind(stack) == 0 || NativeInventoryItems.containedOwnership(stack)) {
                return false;
            }
            if (NativeRackData.kind(stack) == 2) {
                // Reading the settings rejects modules with malformed data.
                NativeRackData.settings(stack);
            }
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Fails on both sides when dialog access is denied, the entity is missing or it reports
        // inert, so nothing is inserted or opened.
        if (!NativeConfigurationAccess.canEditDialog(player, level, position, hit.getDirection())
                || !(level.getBlockEntity(position) instanceof NativeRackEntity owner) || owner.inert()) {
            return ItemInteractionResult.FAIL;
        }
        // A configurizer in the main hand opens the dialog instead of being treated as a module.
        if (hand == InteractionHand.MAIN_HAND && stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return NativeRackBindings.open(player, level, position)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        }
        int slot = slot(state, position, hit);
        if (slot >= 0 && accepts(stack)) {
            // Only the server inserts; the client still returns SUCCESS so the hand swings. The
            // creative flag is passed through to insert.
            if (!level.isClientSide && owner.insert(slot, stack, player.isCreative())) {
                // Marking the inventory changed and broadcasting keeps the client's view of the
                // held stack in step after the insert.
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                level.playSound(null, position, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.25F, 1.3F);
            }
            return ItemInteractionResult.SUCCESS;
        }
        // An empty hand falls through to useWithoutItem. A held item that was not accepted skips
        // it, so clicking with another item never pulls a module out.
        return stack.isEmpty()
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player,
            BlockHitResult hit) {
        if (!NativeConfigurationAccess.canEditDialog(player, level, position, hit.getDirection())
                || !(level.getBlockEntity(position) instanceof NativeRackEntity owner) || owner.inert()) {
            return InteractionResult.FAIL;
        }
        int slot = slot(state, position, hit);
        // A click outside every slot opens the dialog instead.
        if (slot < 0) {
            return NativeRackBindings.open(player, level, position)
                    ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
        }
        // An empty slot with an acceptable module in the off hand returns PASS, so the game goes
        // on to the off hand, whose useItemOn inserts it.
        if (owner.kind(slot) == 0 && accepts(player.getOffhandItem())) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide && owner.kind(slot) != 0) {
            ItemStack preview = owner.module(slot);
            // Space is checked before extraction so a full inventory leaves the module in its
            // slot; the message goes to the action bar and CONSUME ends the click.
            if (!room(player, preview)) {
                player.displayClientMessage(Component.translatable(
                        "message.evmevel.module_rack.inventory_full"), true);
                return InteractionResult.CONSUME;
            }
            ItemStack removed = owner.extract(slot);
            if (!removed.isEmpty()) {
                // add shrinks the removed stack by what fit. Any remainder goes back into the same
                // slot, or is dropped at the player if that insert fails.
                player.getInventory().add(removed);
                if (!removed.isEmpty() && !owner.insert(slot, removed, false)) {
                    player.drop(removed, false);
                }
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                level.playSound(null, position, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.25F, 1.3F);
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * A main-inventory slot counts if it is empty, or holds the same item and components below the
     * smaller of the stack limit and the inventory limit. An off-hand slot counts only if it
     * already holds a matching stack with space. Armour slots are never checked.
     */
    private static boolean room(Player player, ItemStack module) {
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, module)
                    && stack.getCount() < Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize())) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, module)
                    && stack.getCount() < stack.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always a single rack item. Only when the entity reports inert does it carry the entity's
     * saved data with its id, under the block entity data component.
     */
    private ItemStack shell(BlockEntity raw) {
        ItemStack result = new ItemStack(asItem());
        if (raw instanceof NativeRackEntity owner && owner.inert()) {
            result.set(DataComponents.BLOCK_ENTITY_DATA,
                    CustomData.of(owner.saveWithId(owner.getLevel().registryAccess())));
        }
        return result;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos position,
            Player player) {
        // Pick-block yields the same item as a drop, data included.
        return shell(level.getBlockEntity(position));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder parameters) {
        // The block entity parameter may be absent; shell then returns a plain rack item because
        // the instanceof check fails.
        return List.of(shell(parameters.getOptionalParameter(LootContextParams.BLOCK_ENTITY)));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        if (!level.isClientSide && level.getBlockEntity(position) instanceof NativeRackEntity owner) {
            // Recovery is forced only for an inert rack broken in creative or without the right
            // tool, where normal drops would not appear; onRemove then pops the rack item itself.
            owner.forceRecovery(owner.inert() && (player.isCreative() || !state.canHarvestBlock(level, position, player)));
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement,
            boolean movedByPiston) {
        // Skipped when only the state changes within this block, on the client, or while
        // NativeStationaryPlacement reports the position as mutating.
        if (!state.is(replacement.getBlock()) && !level.isClientSide
                && !NativeStationaryPlacement.mutating(level, position)
                && level.getBlockEntity(position) instanceof NativeRackEntity owner) {
            if (owner.inert()) {
                // For an inert rack the item drops here only if recovery was requested. Otherwise
                // drops come from getDrops.
                if (owner.takeRecovery()) {
                    Block.popResource(level, position, shell(owner));
                }
            } else if (!owner.transferred()) {
                // A rack that is not inert spills each drained module unless its contents were
                // already transferred.
                for (ItemStack module : owner.drain()) {
                    Block.popResource(level, position, module);
                }
            }
        }
        // super runs last, so the block entity is still readable above.
        super.onRemove(state, level, position, replacement, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; slot contents are left as they are.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror maps to the rotation it implies for the current facing, which is then
        // applied.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
