/*
 * Defines a horizontally facing wall panel block whose state holds a facing, a depth step from 0
 * to 2 and an inverted flag. Placement copies the facing of a same-block panel being placed
 * against, or else faces the player. Depth is chosen by PanelDepthPolicy from the hit point,
 * except on full-depth blocks, which keep the default depth. geometry() reuses the block entity's
 * flat geometry when it still matches the state, and otherwise takes a precomputed straight or
 * full profile. Outline, collision and occlusion shapes all come from that geometry, and light
 * emission is read per position from the fluid world.
 */
package com.evmevel.neoforge.shape;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeFlatWallBlock extends NativePanelBlock {
    public static final BooleanProperty INVERTED = BlockStateProperties.INVERTED;

    /**
     * Three depth steps, 0 to 2, the same range that NativeFlatWallGeometry.straight and build
     * accept before throwing.
     */
    public static final IntegerProperty DEPTH = IntegerProperty.create("depth", 0, 2);

    private final boolean porthole;
    private final boolean fullDepth;
    private final MapCodec<NativeFlatWallBlock> codec;

    public NativeFlatWallBlock(BlockBehaviour.Properties properties, boolean porthole) {
        this(properties, porthole, false);
    }

    public NativeFlatWallBlock(BlockBehaviour.Properties properties, boolean porthole, boolean fullDepth) {
        super(properties);
        // A full-depth profile is only valid on a porthole, so a non-porthole full-depth block
        // cannot be constructed.
        if (fullDepth && !porthole) throw new IllegalArgumentException("Full depth is a porthole profile");
        this.porthole = porthole;
        this.fullDepth = fullDepth;
        // The codec rebuilds the block with the same porthole and fullDepth flags, so a decoded
        // block keeps its profile.
        this.codec = simpleCodec(props -> new NativeFlatWallBlock(props, porthole, fullDepth));
        this.registerDefaultState(
                this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DEPTH, 0).setValue(INVERTED, false));
    }

    public boolean isFullDepth() { return fullDepth; }

    public boolean isPorthole() { return porthole; }
    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DEPTH, INVERTED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The porthole flag is handed to the block entity, so the entity knows which kind of wall
        // it hosts.
        return new NativeWallEntity(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), pos, state, porthole);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This is the block on the far side of the clicked face, the one the new panel is being
        // placed against.
        BlockPos support = context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockState supportState = context.getLevel().getBlockState(support);
        // Placing against an existing panel of this same block copies its facing, so a run of
        // panels lines up; otherwise the panel faces back toward the player.
        Direction facing = supportState.is(this)
                ? supportState.getValue(FACING)
                : context.getHorizontalDirection().getOpposite();
        // Full-depth blocks skip the depth choice, because every full profile is the whole unit
        // cube whatever the depth.
        if (fullDepth) return defaultBlockState().setValue(FACING, facing);
        Vec3 hit = NativePlacementHit.hit(context);
        // When the click replaces the clicked block, depth comes from the hit point alone;
        // otherwise the clicked face's data value is also passed to the policy.
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(DEPTH, context.replacingClickedOnBlock()
                        ? PanelDepthPolicy.fromHit(facing.get3DDataValue(), (float) hit.x, (float) hit.z)
                        : PanelDepthPolicy.fromPlacement(facing.get3DDataValue(), context.getClickedFace().get3DDataValue(),
                        (float) hit.x, (float) hit.z));
    }

    /**
     * Entity geometry is trusted only if its facing, depth and full-depth flag all equal the
     * state's. Stale geometry, for example after a rotation changed FACING, falls through to the
     * static profile. A missing entity fails the instanceof test and also falls through.
     */
    public static NativeFlatWallGeometry.Geometry geometry(BlockState state, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof NativeWallEntity host
                && host.wallAppearance().geometry() instanceof NativeFlatWallGeometry.Geometry flat
                && flat.facing() == state.getValue(FACING)
                && flat.depth() == state.getValue(DEPTH)
                && flat.fullDepth() == ((NativeFlatWallBlock) state.getBlock()).fullDepth) return flat;
        return ((NativeFlatWallBlock) state.getBlock()).fullDepth
                ? NativeFlatWallGeometry.full(state.getValue(FACING), state.getValue(DEPTH))
                : NativeFlatWallGeometry.straight(state.getValue(FACING), state.getValue(DEPTH));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return NativeFlatWallGeometry.collision(geometry(state, level, pos));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Occlusion uses the same boxes, with an empty collision context, as the outline.
        return getShape(state, level, pos, CollisionContext.empty());
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty support shape means no face of this panel counts as sturdy for blocks that need
        // support.
        return Shapes.empty();
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) { return true; }

    /**
     * Marked dynamic because emission comes from the fluid world at each position rather than from
     * the block state.
     */
    @Override
    public boolean hasDynamicLightEmission(BlockState state) { return true; }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return NativeFluidWorld.light(level, pos);
    }
}
