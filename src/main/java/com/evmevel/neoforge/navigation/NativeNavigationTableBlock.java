/*
 * Runs the navigation table block: placement faces the placer, and placing, same-level neighbour
 * changes and removal queue assembly checks for the table or its horizontal neighbours. On the
 * server, a ticker powers the artwork of formed tables that own a reader and records sources once
 * every 20 ticks. Clicks go through the private use method, which tries these in order: the
 * configuration menu, the module bay area, the chip mount area, a ray cast onto the screen plane,
 * and finally opening the menu. Removal ejects the module and chip unless a hold or stationary
 * mutation covers the position. An inert table drops itself with its full block entity data.
 */
package com.evmevel.neoforge.navigation;

import com.mojang.serialization.MapCodec;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeNavigationTableBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The range 0 to 15 allows a four-bit value, but this class only ever writes the default 0.
     */
    public static final IntegerProperty CONNECTIONS = IntegerProperty.create("connections", 0, 15);
    /**
     * Chooses the chip mount's click height in use: FLAT tables take hits 0.375 blocks higher than
     * other kinds.
     */
    public final NavigationLayout.Kind kind;

    public NativeNavigationTableBlock(BlockBehaviour.Properties properties, NavigationLayout.Kind kind) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(CONNECTIONS, 0));
    }

    /**
     * A unit codec has no fields, so decoding always yields this same block instance.
     */
    @Override protected MapCodec<? extends BaseEntityBlock> codec() {return MapCodec.unit(this);}

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CONNECTIONS);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking north places a table with FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeNavigationTableEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker, so artwork power and source recording advance only on the
        // server.
        return level.isClientSide ? null : createTickerHelper(type, NativeNavigationTableBindings.ENTITY,
            (world, pos, current, tile) -> {
                // Unformed tables, tables not owning the reader and positions reserved by gear or
                // transfer holds do nothing this tick.
                if (!tile.formed() || !tile.ownsReader() || NativeGearHolds.reserved(world, pos) || NativeTransferHolds.reserved(world, pos)) {
                    return;
                }
                tile.tickArtworkPower();
                // floorMod gives each position a phase from 0 to 19, even for negative packed
                // positions. A table with phase 7 records at game times 7, 27, 47 and so on, which
                // spreads tables across ticks.
                if (world.getGameTime() % 20L == Math.floorMod(pos.asLong(), 20)) {NativeNavigationTableHooks.TABLE.recordSources(tile);}
            });
    }

    @Override protected RenderShape getRenderShape(BlockState state) {return RenderShape.MODEL;}

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Full footprint, 14/16 of a block tall.
        return Block.box(0.0d, 0.0d, 0.0d, 16.0d, 14.0d, 16.0d);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Only a change of block type queues assembly, so a change of FACING or CONNECTIONS alone
        // does not.
        if (state.getBlock() != old.getBlock()) {NativeNavigationTableAssemblies.queue(level, pos);}
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Only neighbours on the same Y level requeue; changes above or below are ignored.
        if (from.getY() == pos.getY()) {NativeNavigationTableAssemblies.queue(level, pos);}
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (state.getBlock() != next.getBlock()) {
            // Ejection runs only on the server, and only when no stationary placement mutation or
            // admitted gear or transfer publication is in progress at this position.
            if ( !level.isClientSide && !NativeStationaryPlacement.mutating(level, pos) && !NativeGearHolds.publicationAdmitted(level, pos)
                && !NativeTransferHolds.publicationAdmitted(level, pos)
                && level.getBlockEntity(pos) instanceof NativeNavigationTableEntity table
            ) {
                table.ejectModule(); table.ejectChip();
            }
            // Adjacent positions are queued so neighbouring tables can re-evaluate their assembly
            // without this one.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                NativeNavigationTableAssemblies.queue(level, pos.relative(direction));
            }
        }
        // super runs last because it drops the block entity when the block changes, and the lookup
        // above needs it.
        super.onRemove(state, level, pos, next, moving);
    }

    /**
     * Returns FAIL when there is no table, the table is inert or the player may not edit it from
     * this face. After that, each area is tried in a fixed order, and an item that matches nothing
     * falls through to the next check.
     */
    private InteractionResult use(Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack stack) {
        if (!(level.getBlockEntity(pos) instanceof NativeNavigationTableEntity table) || table.inert()
            || !NativeConfigurationAccess.canEditDialog(player, level, pos, hit.getDirection())) return InteractionResult.FAIL;
        // The configurizer item, or sneaking with an empty hand, opens the menu before any bay,
        // mount or screen hit is checked.
        if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get()) || (player.isShiftKeyDown() && stack.isEmpty())) {
            return NativeNavigationTableBindings.open(player, level, pos) ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.FAIL;
        }

        // Height of the hit inside the block, from 0 at its base to 1 at its top.
        double y = hit.getLocation().y - pos.getY();
        // The module bay is the moduleFacing face, 2/16 to 14/16 across and 1.75/16 to 5.75/16
        // high.
        if ( table.hasModuleBay() && hit.getDirection() == table.moduleFacing()
            && across(hit, pos, table.moduleFacing()) >= 0.125d && across(hit, pos, table.moduleFacing()) <= 0.875d
            && y >= 0.109375d && y <= 0.359375d
        ) {
            // The client claims the click without touching state; the server does the insertion or
            // removal.
            if (level.isClientSide) {return InteractionResult.SUCCESS;}
            if (NativeNavigationTableHooks.TABLE.moduleItem(stack)) {
                if (!table.installModule(stack)) {return InteractionResult.FAIL;}
                // Creative players keep the item.
                if (!player.isCreative()) {stack.shrink(1);}
                return InteractionResult.CONSUME;
            }
            // An empty hand takes the module out. Any other non-module item falls through to the
            // mount and screen checks.
            if (stack.isEmpty()) {give(player, table.takeModule()); return InteractionResult.CONSUME;}
        }
        // The chip mount is the front face, 5/16 to 11/16 across. Its height window is 0.09375 to
        // 0.46875, or 0.46875 to 0.84375 for FLAT tables, which is the same 0.375 lift the
        // renderer applies.
        if ( table.hasMount() && hit.getDirection() == table.getBlockState().getValue(FACING)
            && across(hit, pos, table.getBlockState().getValue(FACING)) >= 0.3125d
            && across(hit, pos, table.getBlockState().getValue(FACING)) <= 0.6875d
            && y >= (kind == NavigationLayout.Kind.FLAT ? 0.46875d : 0.09375d)
            && y <= (kind == NavigationLayout.Kind.FLAT ? 0.84375d : 0.46875d)
        ) {
            if (level.isClientSide) {return InteractionResult.SUCCESS;}
            // A chip is accepted only into an empty mount. The table gets a one-item copy, and the
            // held stack shrinks only after setChip succeeds.
            if (NativeNavigationTableHooks.TABLE.chipItem(stack) && table.chipStack().isEmpty()) {
                if (!table.setChip(stack.copyWithCount(1))) {return InteractionResult.FAIL;}
                if (!player.isCreative()) {stack.shrink(1);}
                return InteractionResult.CONSUME;
            }
            if (stack.isEmpty() && !table.chipStack().isEmpty()) {
                // The chip is copied before clearing, so that if clearing fails nothing is given
                // and the chip stays.
                ItemStack chip = table.chipStack().copy();
                if (!table.setChip(ItemStack.EMPTY)) {return InteractionResult.FAIL;}
                give(player, chip);
                return InteractionResult.CONSUME;
            }
        }
        if (table.formed() && table.selectedNavigation()) {
            // Intersect the look ray with the screen plane and map the hit to canvas coordinates.
            NavigationLayout.Screen screen = table.plane();
            Vec3 eye = player.getEyePosition();
            Vec3 direction = player.getLookAngle();
            // Dot product of the look direction and the screen normal. It must be clearly
            // negative, meaning the player looks into the front of the screen; parallel or rear
            // views pass.
            double denominator =
                direction.x * screen.normal.x + direction.y * screen.normal.y + direction.z * screen.normal.z;
            if (denominator >= -1.0E-8d) {return InteractionResult.PASS;}
            // Ray parameter t, where eye plus t times direction lies on the plane: dot(bottomLeft
            // minus eye, normal) divided by the denominator.
            double distance =
                ((screen.bottomLeft.x - eye.x) * screen.normal.x
                + (screen.bottomLeft.y - eye.y) * screen.normal.y
                + (screen.bottomLeft.z - eye.z) * screen.normal.z)
                / denominator;
            // A negative t means the plane is behind the eye. Reach is the smaller of 8 blocks and
            // the player's interaction range.
            if (distance < 0.0d || distance > Math.min(8.0d, player.blockInteractionRange())) {
                return InteractionResult.PASS;
            }
            Vec3 hitPoint = eye.add(direction.scale(distance));
            double x = hitPoint.x - screen.bottomLeft.x;
            double y0 = hitPoint.y - screen.bottomLeft.y;
            double z = hitPoint.z - screen.bottomLeft.z;
            // The offset from bottomLeft is projected onto each basis and divided by the screen
            // size, and v is flipped so 0 is the top. For example, a hit 0.5 along basisU on a
            // 2-wide screen gives u 0.25, and one 0.25 up a 1-high screen gives v 0.75.
            double u = (x * screen.basisU.x + y0 * screen.basisU.y + z * screen.basisU.z) / screen.widthBlocks;
            double v = 1.0d
                - (x * screen.basisV.x + y0 * screen.basisV.y + z * screen.basisV.z) / screen.heightBlocks;
            if (u >= 0.0d && u <= 1.0d && v >= 0.0d && v <= 1.0d) {
                // Action 0 means no control was hit, so control falls through to opening the menu.
                int action = table.canvas().action(u, v);
                if (action != 0) {
                    // The client forwards the action through the client hook, and the server
                    // applies it for the player; both sides then report success.
                    if (level.isClientSide) {NativeNavigationTableHooks.CLIENT_ACTION.accept(table.reader(), action);}
                    else {NativeNavigationTableHooks.TABLE.action(player, table.reader(), action);}
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
            }
        }

        // If the menu cannot open, this returns PASS rather than FAIL.
        return NativeNavigationTableBindings.open(player, level, pos) ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        BlockEntity blockEntity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // An inert table drops itself carrying its full saved block entity data, instead of the
        // normal loot.
        if (blockEntity instanceof NativeNavigationTableEntity table && table.inert()) {
            ItemStack recovery = new ItemStack(this);
            recovery.set(DataComponents.BLOCK_ENTITY_DATA,
                CustomData.of(table.saveWithFullMetadata(builder.getLevel().registryAccess())));
            return List.of(recovery);
        }
        return super.getDrops(state, builder);
    }

    /**
     * Position across the clicked face, inside the block. North and south faces use x, east and
     * west faces use z; for example, a hit at x 10.4 on block x 10 gives 0.4. The value is not
     * mirrored by facing, which works because every window is symmetric about 0.5.
     */
    private static double across(BlockHitResult hit, BlockPos pos, Direction face) {
        return face.getAxis() == Direction.Axis.Z
            ? hit.getLocation().x - pos.getX() : hit.getLocation().z - pos.getZ();
    }

    private static void give(Player player, ItemStack stack) {
        // Stacks that do not fit in the inventory are dropped at the player; empty stacks are
        // ignored.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {player.drop(stack, false);}
    }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player actor,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // The off hand never runs use here; it goes straight to the default interaction.
        if (hand != InteractionHand.MAIN_HAND) {return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;}
        InteractionResult result = use(actor, level, pos, hit, stack);
        // A pass with an empty hand hands over to the default interaction, which calls
        // useWithoutItem and runs use again with an empty stack. With an item held it skips that
        // rerun, so the held item never acts as an empty hand on the module bay or chip.
        if (result == InteractionResult.FAIL) {return ItemInteractionResult.FAIL;}
        if (result == InteractionResult.PASS && !stack.isEmpty()) {return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;}
        // SUCCESS and CONSUME become a sided success; any other result hands over to the default
        // interaction.
        return result.consumesAction()
            ? ItemInteractionResult.sidedSuccess(level.isClientSide)
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos pos,
        Player actor,
        BlockHitResult hit
    ) {
        // An empty-hand click reaches the same logic with an empty stack, so the bay and chip can
        // be emptied.
        return use(actor, level, pos, hit, ItemStack.EMPTY);
    }
}
