// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        // Vanilla's constructor does not fill ITEM_BY_BLOCK, which is left to registration through
        // registerBlocks; this stub fills it on construction.
        Block.ITEM_BY_BLOCK.putIfAbsent(block, this);
    }
    public Block getBlock() { return block; }
    public void registerBlocks(java.util.Map<Block, Item> map, Item item) { map.put(block, item); }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    /**
     * Vanilla falls back to use when placing fails and the stack has a food component; this stub
     * only places.
     */
    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /**
     * Unlike vanilla, no check is made that the block's features are enabled, and no placement
     * trigger or game event fires.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null || !placeBlock(ctx, state)) return InteractionResult.FAIL;
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            placed = updateBlockStateFromTag(pos, level, stack, placed);
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            updateBlockEntityComponents(level, pos, stack);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        SoundType sound = placed.getSoundType(level, pos, player);
        level.playSound(player, pos, getPlaceSound(placed), net.minecraft.sounds.SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    protected net.minecraft.sounds.SoundEvent getPlaceSound(BlockState state) { return state.getSoundType().getPlaceSound(); }
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.getPlayer();
        CollisionContext cc = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        return (!mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos())) && context.getLevel().isUnobstructed(state, context.getClickedPos(), cc);
    }
    protected boolean mustSurvive() { return true; }
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) { return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE); }
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) { return updateCustomBlockEntityTag(level, player, pos, stack); }
    /**
     * Unlike vanilla, there is no operator check for block entities whose data only operators may
     * set.
     */
    public static boolean updateCustomBlockEntityTag(Level level, Player player, BlockPos pos, ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
        if (data.isEmpty() || level.isClientSide) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        net.minecraft.nbt.CompoundTag merged = be.saveWithoutMetadata(level.registryAccess());
        net.minecraft.nbt.CompoundTag before = merged.copy();
        net.minecraft.nbt.CompoundTag extra = data.copyTag();
        extra.remove("id"); extra.remove("x"); extra.remove("y"); extra.remove("z");
        merged.merge(extra);
        if (merged.equals(before)) return false;
        be.loadCustomOnly(merged, level.registryAccess());
        be.setChanged();
        return true;
    }
    private static void updateBlockEntityComponents(Level level, BlockPos pos, ItemStack stack) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) { be.applyComponentsFromItemStack(stack); be.setChanged(); }
    }
    private static BlockState updateBlockStateFromTag(BlockPos pos, Level level, ItemStack stack, BlockState state) {
        BlockItemStateProperties props = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        if (props.isEmpty()) return state;
        BlockState next = props.apply(state);
        if (next != state) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        return next;
    }
}
