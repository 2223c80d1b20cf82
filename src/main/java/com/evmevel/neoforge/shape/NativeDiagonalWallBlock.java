/*
 * Defines a diagonal wall block whose block state holds only a facing and an inverted flag. The
 * detailed shape lives in a NativeDiagonalWallGeometry. Placement first settles a geometry mode,
 * taken from the item's stored settings or from the wall being extended. getStateForPlacement then
 * tries to keep the new block in that neighbour's sloped plane before falling back to the player's
 * view and hit point. Shape queries reuse the geometry stored on the NativeWallEntity while it
 * still matches the state, and rebuild it otherwise.
 */
package com.evmevel.neoforge.shape;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalPanelContact;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeDiagonalWallBlock extends NativePanelBlock {
    /**
     * Together with FACING this is the whole block state, and geometry() reuses a stored shape
     * only when both values agree with it.
     */
    public static final BooleanProperty INVERTED = BlockStateProperties.INVERTED;
    private final NativePanelKind kind;
    private final MapCodec<NativeDiagonalWallBlock> codec;

    public NativeDiagonalWallBlock(BlockBehaviour.Properties properties, boolean porthole) {
        this(properties, porthole ? NativePanelKind.PORTHOLE : NativePanelKind.WALL);
    }

    public NativeDiagonalWallBlock(BlockBehaviour.Properties properties, NativePanelKind kind) {
        super(properties);
        this.kind = Objects.requireNonNull(kind);
        // The codec lambda captures this block's kind, so blocks built through it keep the same
        // panel kind.
        codec = simpleCodec(value -> new NativeDiagonalWallBlock(value, kind));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(INVERTED, false));
    }
    public NativePanelKind panelKind() { return kind; }
    public boolean isPorthole() { return kind == NativePanelKind.PORTHOLE; }
    public boolean isGlass() { return kind == NativePanelKind.GLASS; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, INVERTED);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeWallEntity(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), pos, state, kind);
    }

    // Porthole walls only continue other portholes; other kinds join each other freely.
    private boolean continuation(BlockState other) {
        return other.is(this) || !isPorthole() && other.getBlock() instanceof NativeDiagonalWallBlock block && !block.isPorthole();
    }

    /**
     * This only checks for presence: either the current block-entity component, or legacy custom
     * data that nests a BlockEntityTag compound. The stored values are not read.
     */
    static boolean configured(ItemStack stack) {
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA)) return true;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom != null && custom.copyTag().contains("BlockEntityTag", Tag.TAG_COMPOUND);
    }

    /**
     * The mode is chosen in a fixed priority: block-entity data on the item, then the legacy
     * nested tag, then the mode of the wall being extended, and 0 when none applies. Missing
     * boolean keys read as false.
     */
    public int placementMode(BlockPlaceContext context) {
        BlockPos support = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockState previous = context.getLevel().getBlockState(support);
        ItemStack stack = context.getItemInHand();
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            return WallSettings.geometry(
                    tag.getBoolean("DiagonalHalfHeight"),
                    tag.getBoolean("DiagonalFullWidth"));
        }
        CustomData legacy = stack.get(DataComponents.CUSTOM_DATA);
        if (legacy != null) {
            CompoundTag tag = legacy.copyTag();
            if (tag.contains("BlockEntityTag", Tag.TAG_COMPOUND)) {
                tag = tag.getCompound("BlockEntityTag");
                return WallSettings.geometry(
                        tag.getBoolean("DiagonalHalfHeight"),
                        tag.getBoolean("DiagonalFullWidth"));
            }
        }
        // The support is the block whose face was clicked, and its mode is copied only when this
        // wall may continue it.
        return continuation(previous) ? NativeDiagonalWallTopology.mode(context.getLevel(), support) : 0;
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockPos support = pos.relative(context.getClickedFace().getOpposite());
        Level level = context.getLevel();
        BlockState previous = level.getBlockState(support);
        int mode = placementMode(context);
        // Plane matching runs only when the neighbour has the chosen mode, so an item configured
        // for another mode goes straight to the fallback.
        if (continuation(previous) && NativeDiagonalWallTopology.mode(level, support) == mode) {
            Direction old = previous.getValue(FACING);
            // Candidates are tried in a fixed order: old facing upright, old facing inverted,
            // opposite upright, then opposite inverted. The first that DiagonalPanelContact
            // reports as coplanar wins, with the height step and offset axis from the neighbour
            // feeding that test.
            for (Direction facing : new Direction[] {old, old.getOpposite()}) for (boolean inverted : new boolean[] {false, true}) {
                if (DiagonalPanelContact.samePlane(mode,
                        previous.getValue(INVERTED), inverted, facing != old,
                        pos.getY() - support.getY(),
                        NativeDiagonalWallTopology.axis(pos.subtract(support),
                                old.getOpposite())))
                    return defaultBlockState().setValue(FACING, facing).setValue(INVERTED, inverted);
            }
            // Clicking the top or bottom of a neighbour with no coplanar candidate copies its
            // facing and inversion outright.
            if (context.getClickedFace().getAxis() == Direction.Axis.Y)
                return defaultBlockState().setValue(FACING, old)
                        .setValue(INVERTED, previous.getValue(INVERTED));
        }
        // The fallback faces the player. Clicking an underside, or the upper half of a side face
        // (for example hit.y 0.7), makes the panel inverted.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Vec3 hit = NativePlacementHit.hit(context);
        boolean inverted = context.getClickedFace() == Direction.DOWN
                || context.getClickedFace().getAxis().isHorizontal() && hit.y > 0.5D;
        // Outside mode 2, the hit along the facing axis snaps the facing: with an X-axis facing,
        // hit.x 0.2 gives WEST and 0.8 gives EAST, while 1/3 to 2/3 keeps the player-derived
        // facing.
        if (mode != 2) {
            float normal = (float) (facing.getAxis() == Direction.Axis.X ? hit.x : hit.z);
            if (normal < 1.0F / 3.0F) facing = facing.getAxis() == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
            else if (normal > 2.0F / 3.0F) facing = facing.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(INVERTED, inverted);
    }

    /**
     * Returns the entity's diagonal geometry when it matches the state's facing and inversion, so
     * its stored joins and clips survive. A missing entity, a non-diagonal geometry or a mismatch
     * falls through to a fresh build from the position's topology.
     */
    public static NativeDiagonalWallGeometry.Geometry geometry(
            BlockState state, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof NativeWallEntity host
                && host.wallAppearance().geometry() instanceof NativeDiagonalWallGeometry.Geometry diagonal
                && diagonal.facing() == state.getValue(FACING)
                && diagonal.pose().inverted() == state.getValue(INVERTED))
            return diagonal;
        return NativeDiagonalWallGeometry.build(NativeDiagonalWallTopology.initial(
                state, NativeDiagonalWallTopology.mode(level, pos)));
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return NativeFlatWallGeometry.collision(geometry(state, level, pos));
    }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }
    @Override protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return getShape(state, level, pos, CollisionContext.empty()); }
    /**
     * An empty support shape means no face of this block counts as support for anything placed
     * against it.
     */
    @Override protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }
    /**
     * Glass variants neither occlude light by shape nor block it.
     */
    @Override protected boolean useShapeForLightOcclusion(BlockState state) { return !isGlass(); }
    @Override protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return isGlass() ? 0 : super.getLightBlock(state, level, pos);
    }
    /**
     * Emission is declared dynamic because NativeFluidWorld.light depends on the position, not
     * only the state.
     */
    @Override public boolean hasDynamicLightEmission(BlockState state) { return true; }
    @Override public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return NativeFluidWorld.light(level, pos);
    }
}
