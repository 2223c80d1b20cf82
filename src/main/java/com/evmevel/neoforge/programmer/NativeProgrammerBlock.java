/*
 * Implements a four-cell, horizontally facing machine block whose PART 0 cell is the root; only
 * the root holds the block entity, ticks and yields loot, and the other cells find it through
 * NativeProgrammerLayout offsets. Both use callbacks route into activate. It ray-traces the
 * authored mesh and picks socket slots 0–2 or the journal slot 3, and any other result opens the
 * configuration menu. Removal either drops the contents or drops one item carrying a recovery tag,
 * and then takes down the remaining cells of the structure.
 */
package com.evmevel.neoforge.programmer;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.programmer.ProgrammerJournalPlane;
import com.evmevel.programmer.ProgrammerPicking;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeProgrammerBlock extends BaseEntityBlock implements NativeAuthoredBlockRay {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The value indexes NativeProgrammerLayout cells: 0 is the root, and 1–3 are the other
     * members.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    private final Supplier<BlockEntityType<NativeProgrammerEntity>> entities;
    private final Supplier<ProgrammerPicking.Mesh> geometry;
    /**
     * It is built lazily on the first journalPlane() call from the geometry supplier, then reused
     * by later calls.
     */
    private ProgrammerJournalPlane journalPlane;

    public NativeProgrammerBlock(BlockBehaviour.Properties properties,
                                 Supplier<BlockEntityType<NativeProgrammerEntity>> entities) {
        this(properties, entities, NativeProgrammerPicking::authored);
    }

    public NativeProgrammerBlock(BlockBehaviour.Properties properties,
                                 Supplier<BlockEntityType<NativeProgrammerEntity>> entities,
                                 Supplier<ProgrammerPicking.Mesh> geometry) {
        // Each cell collides as a full block, but it does not suffocate, block view, occlude or
        // conduct redstone.
        super(properties.forceSolidOn().noOcclusion().dynamicShape()
            .isSuffocating((s, w, p) -> false).isViewBlocking((s, w, p) -> false)
            .isRedstoneConductor((s, w, p) -> false));
        this.entities = entities;
        this.geometry = Objects.requireNonNull(geometry);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    public NativeProgrammerPicking.Hit trace(BlockPos pos, BlockState state, Vec3 start, Vec3 end) {
        // The trace runs from the root's position plus this cell's facing and part, so a ray aimed
        // at any of the four cells is tested against one placement of the mesh.
        return NativeProgrammerPicking.trace(geometry.get(), root(pos, state),
            state.getValue(FACING), state.getValue(PART), start, end);
    }

    @Override
    public BlockHitResult traceAuthored(BlockState state, BlockGetter world, BlockPos pos, Vec3 start, Vec3 end) {
        NativeProgrammerPicking.Hit hit = trace(pos, state, start, end);
        // A null result means the ray missed the authored mesh, which is reported as no hit.
        return hit == null ? null : hit.blockHit();
    }

    public ProgrammerJournalPlane journalPlane() {
        if (journalPlane == null)
            journalPlane = new ProgrammerJournalPlane(geometry.get());
        return journalPlane;
    }

    protected MenuType<NativeProgrammerMenu> menuType() {
        // A null menu type makes NativeProgrammerConfiguration.open return false, so this class
        // opens no menu unless a subclass supplies a type.
        return null;
    }

    public boolean openConfiguration(Player player, Level level, BlockPos pos) {
        return activate(level, pos, player, InteractionHand.MAIN_HAND);
    }

    public NativeProgrammerEntity installed(Level level, BlockPos pos) {
        // Off-thread server calls get null, so the block entity is only read on the server thread.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) return null;
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(this)) return null;
        BlockState state = level.getBlockState(pos);
        BlockPos root = root(pos, state);
        if (!level.hasChunkAt(root)) return null;
        BlockState lower = level.getBlockState(root);
        // The root is accepted only if it is this block at part 0 with the same facing and holds a
        // live entity; otherwise the result is null, so a cell whose root is gone or mismatched
        // owns nothing.
        return lower.is(this) && lower.getValue(PART) == 0 && lower.getValue(FACING) == state.getValue(FACING)
            && level.getBlockEntity(root) instanceof NativeProgrammerEntity owner && !owner.isRemoved() ? owner : null;
    }

    private boolean activate(Level level, BlockPos pos, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server && !server.getServer().isSameThread()) return false;
        NativeProgrammerEntity owner = installed(level, pos);
        if (owner == null) return false;
        // The client only confirms that an owner exists, and the server makes the real decision.
        if (level.isClientSide) return true;
        // A player who is not a ServerPlayer, or who is not usable for this owner, falls through
        // to the final return true, so the click is consumed with no effect.
        if (player instanceof ServerPlayer actor && owner.usable(player)) {
            Vec3 start = player.getEyePosition();
            // Reach is the player's interaction range, capped at 8 blocks.
            Vec3 end = start.add(player.getLookAngle().scale(Math.min(8.0, player.blockInteractionRange())));
            NativeProgrammerPicking.Hit hit = trace(pos, level.getBlockState(pos), start, end);
            // Slots 0 to 2 are sockets, and the click is handed to the owner's socket handling for
            // that slot.
            if (hit != null && hit.slot() >= 0 && hit.slot() < 3) {
                owner.socket(actor, hand, hit.slot());
                return true;
            }
            // Slot 3 is the journal; it is only handled while a journal is present, and an
            // off-hand click is consumed without turning a page.
            if (hit != null && hit.slot() == 3 && owner.hasJournal()) {
                if (hand == InteractionHand.MAIN_HAND) {
                    // The segment is stretched just past the hit point so the clip reaches the
                    // surface itself; for example, a hit 4 blocks away becomes about 4.000004
                    // blocks.
                    Vec3 visibleEnd = start.add(hit.point().subtract(start).scale(1.000001D));
                    // True when the line of sight passes through a chunk that is not loaded
                    boolean unavailable = BlockGetter.traverseBlocks(start, visibleEnd, (ServerLevel) level,
                        (world, cell) -> world.getChunkSource().getChunkNow(cell.getX() >> 4, cell.getZ() >> 4) == null
                            ? Boolean.TRUE : null,
                        world -> Boolean.FALSE).booleanValue();
                    // If any block on the line of sight is in an unloaded chunk, the page turn is
                    // skipped.
                    if (!unavailable) {
                        BlockHitResult first = level.clip(new ClipContext(start, visibleEnd,
                            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                        // The first block the vanilla clip meets must belong to this same
                        // programmer, so any other block in front stops the page turn.
                        if (first.getType() == HitResult.Type.BLOCK && installed(level, first.getBlockPos()) == owner) {
                            // The ray is traced again from the clipped cell, and it must still
                            // land on the journal.
                            NativeProgrammerPicking.Hit selected = trace(first.getBlockPos(),
                                level.getBlockState(first.getBlockPos()), start, end);
                            if (selected != null && selected.slot() == 3) {
                                NativeProgrammerLayout.Layout layout = NativeProgrammerLayout.of(
                                    owner.getBlockState().getValue(FACING));
                                BlockPos root = owner.getBlockPos();
                                // The ray is mapped into journal pixel space using the layout
                                // transform placed at the root plus the layout origin; an action
                                // of 0 means no control was hit.
                                ProgrammerJournalPlane.Hit pixels = journalPlane().hit(layout.transform(),
                                    root.getX() + layout.originX(), root.getY(), root.getZ() + layout.originZ(),
                                    start.x, start.y, start.z, end.x, end.y, end.z);
                                if (pixels != null && pixels.action() != 0)
                                    owner.turnJournalPage(actor, pixels.action());
                            }
                        }
                    }
                }
                return true;
            }
            // A miss, or a hit on any slot not handled above, opens the configuration menu at the
            // root.
            NativeProgrammerConfiguration.open(actor, (ServerLevel) level, owner.getBlockPos(), menuType());
            return true;
        }
        return true;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A false result passes to the default block interaction, so the held item can still act
        // normally.
        return activate(level, pos, player, hand)
            ? ItemInteractionResult.sidedSuccess(level.isClientSide)
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return activate(level, pos, player, InteractionHand.MAIN_HAND)
            ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        throw new UnsupportedOperationException("Registry supplied programmer");
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root cell gets a block entity, and the other parts return null.
        return state.getValue(PART) == 0 ? new NativeProgrammerEntity(entities.get(), pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server-side root ticks.
        return level.isClientSide || state.getValue(PART) != 0 ? null
            : createTickerHelper(type, entities.get(), (world, pos, current, tile) -> tile.tick());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        ItemStack stack = context.getItemInHand();
        // Returning null blocks placement for contained-ownership stacks and for stacks carrying
        // block entity data or a recovery tag; otherwise the front faces the player.
        if (NativeInventoryItems.containedOwnership(stack)) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return stack.has(DataComponents.BLOCK_ENTITY_DATA) || tag.contains("BlockEntityTag")
            || tag.contains("ProgrammerPlacementRecovery") ? null
            : defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The root is found by subtracting this part's layout offset, and cell() adds it back; for
     * example, if part 2's offset is (1,1,0), a cell at (10,65,3) has its root at (9,64,3).
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        NativeProgrammerLayout.Cell cell = NativeProgrammerLayout.of(state.getValue(FACING))
            .cells().get(state.getValue(PART));
        return pos.offset(-cell.x(), -cell.y(), -cell.z());
    }

    public static BlockPos cell(BlockPos root, Direction facing, int part) {
        NativeProgrammerLayout.Cell cell = NativeProgrammerLayout.of(facing).cells().get(part);
        return root.offset(cell.x(), cell.y(), cell.z());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Outline and collision are full cubes, while the empty support shape keeps neighbours
        // from treating any face as sturdy.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter world, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter world, BlockPos pos) {
        return 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // There is no baked block model: drawing is left to the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player player) {
        return new ItemStack(asItem());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // Only the root yields loot, and an inert owner yields nothing; the contents are dropped
        // separately in onRemove.
        if (state.getValue(PART) != 0) return List.of();
        BlockEntity tile = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return tile instanceof NativeProgrammerEntity owner && owner.inert()
            ? List.of() : List.of(new ItemStack(asItem()));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState after, boolean moving) {
        // State changes within this same block, such as facing or part, skip all removal handling.
        if (state.getBlock() == after.getBlock()) {
            super.onRemove(state, level, pos, after, moving);
            return;
        }
        // While NativeProgrammerItem reports this position as mutating, the block is removed
        // plainly, with no drops or cascade.
        if (NativeProgrammerItem.mutating(level, pos)) {
            super.onRemove(state, level, pos, after, moving);
            return;
        }
        List<ItemStack> drops = List.of();
        CompoundTag recovery = null;
        BlockEntity previous = level.getBlockEntity(pos);
        // This must run before super.onRemove, which removes the block entity; if the owner gives
        // a recovery tag, the contents travel inside the dropped item instead of spilling.
        if (level instanceof ServerLevel && previous instanceof NativeProgrammerEntity owner) {
            owner.beginRemoval();
            recovery = owner.recovery();
            if (recovery == null)
                drops = owner.takeForDrop();
        }
        super.onRemove(state, level, pos, after, moving);
        // Clients stop here, because drops and the cascade are server-only.
        if (!(level instanceof ServerLevel))
            return;
        if (recovery != null) {
            ItemStack item = new ItemStack(asItem());
            CompoundTag tag = new CompoundTag();
            tag.put("ProgrammerPlacementRecovery", recovery);
            item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), item);
        } else {
            for (ItemStack item : drops)
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), item);
        }
        // The cascade only runs once this position no longer holds this block.
        if (level.getBlockState(pos).is(this))
            return;
        BlockPos root = root(pos, state);
        // Breaking a non-root cell destroys the root with drops, and the root's own onRemove then
        // clears the remaining members.
        if (state.getValue(PART) != 0) {
            if (level.hasChunkAt(root) && level.getBlockState(root).is(this))
                level.destroyBlock(root, true);
            return;
        }
        // The root removes parts 1–3 without drops, and only those in loaded chunks whose part and
        // facing match.
        for (int part = 1; part < 4; part++) {
            BlockPos member = cell(root, state.getValue(FACING), part);
            if (!level.hasChunkAt(member))
                continue;
            BlockState old = level.getBlockState(member);
            if (old.is(this) && old.getValue(PART) == part
                && old.getValue(FACING) == state.getValue(FACING))
                level.removeBlock(member, false);
        }
    }
}
