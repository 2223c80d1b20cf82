/*
 * One cell of a multi-block canopy; its outline, drops and interaction are taken from the canopy's
 * owner entity. Each cell gets a block entity tagged with this block's kind. The ticker drives
 * closing, and neighbor changes refresh the owner's redstone power. Removing a cell retires the
 * whole structure unless a transfer, an item change or a placement change is under way. A click
 * opens configuration when the player is sneaking or holding the configurizer, and otherwise may
 * toggle the owner. Outlines and authored ray traces use published geometry, and collision is
 * always empty.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyPhysics;
import com.evmevel.canopy.CanopyPoint;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.NativeOwnsBlockInteraction;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block cell of a canopy; its geometry comes from the owning canopy. */
public class NativeCanopyBlock extends Block implements EntityBlock, NativeAuthoredBlockRay {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    private final String kind;
    /**
     * Read only when a block entity or a ticker is needed, not during construction.
     */
    private final Supplier<? extends BlockEntityType<?>> type;
    /**
     * Supplies the configuration menu type. The three-argument constructor passes a supplier that
     * returns null.
     */
    private final Supplier<MenuType<NativeCanopyMenu>> menu;

    public NativeCanopyBlock(String kind, Supplier<? extends BlockEntityType<?>> type,
                             Properties properties) {
        this(kind, type, () -> null, properties);
    }

    public NativeCanopyBlock(String kind, Supplier<? extends BlockEntityType<?>> type,
                             Supplier<MenuType<NativeCanopyMenu>> menu,
                             Properties properties) {
        // No occlusion and a dynamic shape suit outlines that follow the owner's geometry.
        // forceSolidOn keeps the state treated as solid anyway.
        super(properties.noOcclusion().dynamicShape().forceSolidOn());
        this.menu = Objects.requireNonNull(menu);
        // Resolves the built-in model dimensions for this kind up front.
        NativeCanopyModels.builtin().dimensions(kind);
        this.kind = kind;
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public String kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each new cell's entity is tagged with this block's kind.
        return new NativeCanopyEntity(type.get(), pos, state, kind);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> actual) {
        // Only entities of this block's own type are ticked; any other type gets no ticker.
        return actual == type.get() ? (world, pos, current, tile) ->
                NativeCanopyCloseService.tick((NativeCanopyEntity) tile) : null;
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        // Runs only on the server thread, and always refreshes the owner, so a change next to any
        // cell updates the whole canopy.
        if (world instanceof ServerLevel server && server.getServer().isSameThread()) {
            NativeCanopyEntity host = NativeCanopyLifecycle.at(world, pos);
            if (host != null) NativeCanopyControl.refreshPower(
                    NativeCanopyLifecycle.owner(host));
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        BlockEntity raw = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (!(raw instanceof NativeCanopyEntity host)
                // Only an unlinked cell or the anchor cell itself drops the item.
                || host.links().anchor() != null
                && !host.getBlockPos().equals(host.links().anchor()))
            return List.of();
        // An inert cell picks the item from itself; otherwise the owner's state decides which item
        // drops.
        ItemStack drop = NativeCanopyItem.pick(asItem(), host.inert()
                ? host : NativeCanopyLifecycle.owner(host));
        return drop.isEmpty() ? List.of() : List.of(drop);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity raw, ItemStack tool) {
        // Replaces the default player-break drop without calling super. The item comes from this
        // cell itself, and nothing drops while suppressHarvest is set.
        if (raw instanceof NativeCanopyEntity host && !host.suppressHarvest) {
            ItemStack drop = NativeCanopyItem.pick(asItem(), host);
            if (!drop.isEmpty()) Block.popResource(level, pos, drop);
        }
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit,
            LevelReader level, BlockPos pos, Player player) {
        BlockEntity raw = level.getBlockEntity(pos);
        // Pick-block follows the same inert-or-owner rule as getDrops. A missing canopy entity
        // passes null to pick.
        return NativeCanopyItem.pick(asItem(), raw instanceof NativeCanopyEntity host
                ? (host.inert() ? host : NativeCanopyLifecycle.owner(host)) : null);
    }

    /**
     * Passed to NativeCanopyRemoval to clear other cells. Returns whether setBlock changed the
     * world.
     */
    protected boolean removeOwnedCell(ServerLevel world, BlockPos pos) {
        return world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState next, boolean moving) {
        // Transfers holding this cell and in-progress item or placement
        // mutations skip retirement; other removals retire the structure.
        boolean transfer = moving && NativeTransferHolds.reserved(level, pos);
        // A state change that keeps the same block, such as a new facing, is not treated as a
        // removal.
        if (!state.is(next.getBlock()) && !transfer
                && !NativeCanopyItem.mutating(level, pos)
                && !NativeStationaryPlacement.mutating(level, pos)
                && level.getBlockEntity(pos) instanceof NativeCanopyEntity old) {
            // Clients only retire their local root. The server runs the full removal, which may
            // clear other cells through removeOwnedCell.
            if (level.isClientSide) NativeCanopyLifecycle.retireClientRoot(old);
            else NativeCanopyRemoval.remove(old, state, pos, this::removeOwnedCell);
        }
        // Runs after retirement, while the block entity can still be read above.
        super.onRemove(state, level, pos, next, moving);
    }

    /**
     * Returns whether a menu opened. interact turns false into CONSUME, so the click is used up
     * either way.
     */
    public final boolean openConfiguration(Player player, Level level, BlockPos pos) {
        return NativeCanopyMenus.open(player, level, pos, menu.get());
    }

    private InteractionResult interact(Level level, BlockPos pos, Player player, ItemStack held) {
        // Holding a canopy item passes, which leaves the click to the item.
        if (held.getItem() instanceof NativeCanopyItem)
            return InteractionResult.PASS;
        // Items that own their block interaction are left to handle it.
        if (held.getItem() instanceof NativeOwnsBlockInteraction) return InteractionResult.PASS;
        boolean tool = held.is(EvmeVelBootstrap.CONFIGURIZER.get());
        // Sneaking or holding the configurizer always opens configuration instead of toggling.
        if (player.isShiftKeyDown() || tool) {
            boolean opened = openConfiguration(player, level, pos);
            return opened
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.CONSUME;
        }
        NativeCanopyEntity member = NativeCanopyLifecycle.at(level, pos);
        if (member == null) return InteractionResult.PASS;
        NativeCanopyEntity owner = NativeCanopyLifecycle.owner(member);
        // When NativeCanopyControl.opening rejects the owner, the click passes on to default
        // handling.
        if (!NativeCanopyControl.opening(owner)) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // Prepare the owner before checking whether the player may toggle it.
            NativeCanopyLifecycle.prepare(owner);
            if (NativeCanopyMenus.usable(player, owner))
                NativeCanopyControl.toggle(owner);
        }
        // Reports success even when the usability check refused the toggle, so the click is
        // consumed either way.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A use with no item is handled as if the main-hand item were being used.
        return interact(level, pos, player, player.getMainHandItem());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses fall through to default interaction, so interact runs only for the main
        // hand.
        if (hand != InteractionHand.MAIN_HAND)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        InteractionResult result = interact(level, pos, player, stack);
        // PASS maps to default interaction, FAIL to FAIL, and every other result to SUCCESS.
        return result == InteractionResult.PASS
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : result == InteractionResult.FAIL
                ? ItemInteractionResult.FAIL : ItemInteractionResult.SUCCESS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the regular_canopy_glass kind renders a block model; every other kind is invisible
        // as a block.
        return kind.equals("regular_canopy_glass") ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos,
                                  CollisionContext context) {
        // The outline follows the published geometry; in a level it comes from the owner.
        if (world.getBlockEntity(pos) instanceof NativeCanopyEntity host) {
            // Inside a Level the owner's geometry is used; any other getter uses this cell's own
            // publication.
            NativeCanopyEntity owner = world instanceof Level
                    ? NativeCanopyLifecycle.owner(host) : host;
            NativeCanopyGeometry.Snapshot g = owner.publication().geometry();
            // Falls back to a full cube when no geometry has been published.
            if (g != null) return g.outlineAt(pos.getX(), pos.getY(), pos.getZ());
        }
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world,
                                           BlockPos pos, CollisionContext context) {
        // Canopy cells have no block collision.
        return Shapes.empty();
    }

    @Override
    public BlockHitResult traceAuthored(BlockState state, BlockGetter world,
                                        BlockPos pos, Vec3 start, Vec3 end) {
        // A cell without an available canopy entity traces as a plain full cube.
        if (!(world.getBlockEntity(pos) instanceof NativeCanopyEntity host)
                || !host.available()) return Shapes.block().clip(start, end, pos);
        if (world instanceof Level level) {
            NativeCanopyEntity owner = NativeCanopyLifecycle.owner(host);
            // When the owner draws, its own target trace answers for every cell.
            if (owner.publication().draws()) return NativeCanopyTargets.traceOwner(
                    owner, start, end);
            BlockPos anchor = host.links().anchor();
            // Checks the anchor only when the cell has one, it is a different position, and its
            // chunk is loaded. Otherwise the method returns null below.
            if (anchor != null && !anchor.equals(pos)
                    && level.hasChunkAt(anchor)) {
                NativeCanopyEntity parent = NativeCanopyLifecycle.at(level, anchor);
                // A loaded anchor that is no longer this canopy leaves a plain cell.
                if (parent == null || !parent.getBlockState().is(this))
                    return Shapes.block().clip(start, end, pos);
            }
            // No authored hit: the owner does not draw, and the anchor is either still this canopy
            // or could not be checked.
            return null;
        }
        // Other getters trace the host's own published geometry.
        NativeCanopyGeometry.Snapshot geometry = host.publication().geometry();
        if (geometry == null) return null;
        // Points are converted to canopy coordinates and back, and the hit's face index is read as
        // a Direction 3D data value.
        CanopyPhysics.Hit hit = geometry.trace(
                new CanopyPoint(start.x, start.y, start.z),
                new CanopyPoint(end.x, end.y, end.z));
        return hit == null ? null : new BlockHitResult(
                new Vec3(hit.x, hit.y, hit.z), Direction.from3DDataValue(hit.face),
                pos, false);
    }
}
