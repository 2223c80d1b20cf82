/*
 * A wheel block mounted on the horizontal side of a slab. Size 2 occupies four cells and the other
 * sizes occupy one. getStateForPlacement checks the supporting slab and every target cell, and
 * setPlacedBy fills cells 1 to 3 with the same facing. onRemove uses root and cell to find and
 * remove the sibling cells. Outline and collision shapes come from a model's boxes, sliced per
 * cell and rotated per facing, built lazily once per block instance.
 */
package com.evmevel.neoforge.landing;

import com.mojang.serialization.MapCodec;
import com.evmevel.gear.core.LandingWheelLayout;
import com.evmevel.neoforge.gear.NativeGearGeometry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeSideWheel extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * PART 0 is the root cell, and the large wheel marks its other three cells 1 to 3.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    /**
     * Fixed at registration to 0, 1 or 2; it selects the model and whether the block spans four
     * cells.
     */
    private final int size;
    /**
     * Filled on first use by shape and indexed [facing data value][part].
     */
    private volatile VoxelShape[][] shapes;
    // Guards against recursive removal while tearing down the other cells of a large wheel.
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public NativeSideWheel(int size, BlockBehaviour.Properties properties) {
        super(properties);
        this.size = size;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override protected MapCodec<? extends Block> codec() { return MapCodec.unit(this); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART); }
    public int size() { return size; }

    /**
     * Inverts cell by subtracting the layout offset of this state's part from its position, so any
     * cell of a wheel leads back to the same root position.
     */
    public BlockPos root(BlockPos position, BlockState state) {
        int facing = state.getValue(FACING).get2DDataValue();
        int part = state.getValue(PART);
        return position.offset(-LandingWheelLayout.x(facing, part), -LandingWheelLayout.y(part), -LandingWheelLayout.z(facing, part));
    }

    public BlockPos cell(BlockPos root, Direction direction, int part) {
        int facing = direction.get2DDataValue();
        return root.offset(LandingWheelLayout.x(facing, part), LandingWheelLayout.y(part), LandingWheelLayout.z(facing, part));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only a side face can host the wheel; clicking a top or bottom face returns null, which
        // cancels the placement.
        Direction direction = context.getClickedFace();
        if (!direction.getAxis().isHorizontal()) return null;
        Level level = context.getLevel();
        BlockPos position = context.getClickedPos();
        // The block behind the clicked face must count as a slab for NativeSlabSupport, and its
        // chunk must be loaded before its state is read.
        BlockPos support = position.relative(direction.getOpposite());
        if (!level.hasChunkAt(support) || !NativeSlabSupport.slab(level.getBlockState(support))) return null;
        // The large wheel checks all four cells and the others only part 0; any unloaded or
        // non-replaceable cell rejects placement, so setPlacedBy never overwrites an existing
        // block.
        for (int part = 0; part < (size == 2 ? 4 : 1); part++) {
            BlockPos target = cell(position, direction, part);
            if (!level.hasChunkAt(target) || !level.getBlockState(target).canBeReplaced(context)) return null;
        }
        return defaultBlockState().setValue(FACING, direction);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the server adds the extra cells. Flag 2 sends each change to clients, and each cell
        // copies the placed FACING with its own PART, so root() from any cell returns this
        // position.
        if (level.isClientSide || size != 2) return;
        for (int part = 1; part < 4; part++) {
            level.setBlock(cell(position, state.getValue(FACING), part), state.setValue(PART, part), 2);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // Teardown runs on the server only, only when the block itself changes (not a FACING or
        // PART change), and only for the large wheel. The REMOVING flag stops each sibling's own
        // onRemove, triggered by removeBlock below, from starting another teardown.
        if (!level.isClientSide && state.getBlock() != replacement.getBlock() && size == 2 && !REMOVING.get()) {
            BlockPos root = root(position, state);
            REMOVING.set(true);
            try {
                for (int part = 0; part < 4; part++) {
                    BlockPos target = cell(root, state.getValue(FACING), part);
                    if (!target.equals(position) && level.hasChunkAt(target)) {
                        BlockState other = level.getBlockState(target);
                        // A cell is removed only if it holds this block with the same facing and
                        // the part expected at that spot, so neighbouring wheels whose cells fall
                        // inside the layout are left alone.
                        if (other.is(this) && other.getValue(FACING) == state.getValue(FACING)
                                && other.getValue(PART) == part) {
                            level.removeBlock(target, false);
                        }
                    }
                }
            } finally {
                // Clearing the thread-local entry is enough, because withInitial supplies FALSE
                // again on the next get.
                REMOVING.remove();
            }
        }
        super.onRemove(state, level, position, replacement, moved);
    }

    private VoxelShape shape(BlockState state) {
        // The table is built in a local array and assigned to the volatile field only when
        // complete, so no reader ever sees it partly filled.
        if (shapes == null) {
            VoxelShape[][] built = new VoxelShape[4][4];
            // Size 0 uses the small model, 1 the medium, and anything else the large.
            List<AABB> boxes = NativeGearGeometry.model("evmevel:block/wheel_"
                    + (size == 0 ? "small" : size == 1 ? "medium" : "large"), false);
            for (int facing = 0; facing < 4; facing++) {
                for (int part = 0; part < 4; part++) {
                    VoxelShape fragment = Shapes.empty();
                    for (AABB box : boxes) {
                        // Shift the model into this cell and clip it to the unit block.
                        AABB local = box.move(-(part & 1), -(part >> 1), 0.0);
                        double minX = Math.max(0.0, local.minX), maxX = Math.min(1.0, local.maxX);
                        double minY = Math.max(0.0, local.minY), maxY = Math.min(1.0, local.maxY);
                        // Boxes that fall outside this cell after clipping contribute nothing. For
                        // part 3, a box spanning x 0.5 to 1.5 shifts to -0.5 to 0.5 and clips to 0
                        // to 0.5. Z is never clipped.
                        if (minX >= maxX || minY >= maxY) continue;
                        local = new AABB(minX, minY, local.minZ, maxX, maxY, local.maxZ);
                        // The switch is keyed by the horizontal data value (0 south, 1 west, 2
                        // north, 3 east); north keeps the model as authored.
                        AABB rotated = switch (facing) {
                            // South turns the box half a turn about the block centre, so x 0 to
                            // 0.25 becomes x 0.75 to 1.
                            case 0 -> new AABB(1.0 - local.maxX, local.minY, 1.0 - local.maxZ,
                                    1.0 - local.minX, local.maxY, 1.0 - local.minZ);
                            // West and east swap the x and z extents, giving quarter turns in
                            // opposite directions.
                            case 1 -> new AABB(local.minZ, local.minY, 1.0 - local.maxX, local.maxZ, local.maxY, 1.0 - local.minX);
                            case 3 -> new AABB(1.0 - local.maxZ, local.minY, local.minX, 1.0 - local.minZ, local.maxY, local.maxX);
                            default -> local;
                        };
                        fragment = Shapes.or(fragment, Shapes.create(rotated));
                    }
                    built[facing][part] = fragment;
                }
            }
            shapes = built;
        }
        // PART has the range 0 to 3 for every size, so a one-cell wheel still has a shape if its
        // PART is nonzero.
        return shapes[state.getValue(FACING).get2DDataValue()][state.getValue(PART)];
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) { return shape(state); }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) { return shape(state); }
    /**
     * An empty support shape means no face of the wheel counts as sturdy for blocks placed against
     * it.
     */
    @Override protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos position) { return Shapes.empty(); }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * Mirroring reuses rotate, with the rotation that the mirror applies to the current facing.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(FACING))); }
}
