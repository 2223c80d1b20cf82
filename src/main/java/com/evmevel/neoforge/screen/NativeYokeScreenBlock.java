/*
 * Defines the floor-standing yoke screen block, a console-family screen that turns only
 * horizontally. Placement takes the placing player's horizontal direction. The outline and
 * collision shapes both come from NativeYokeGeometry for the current state. A full cube replaces
 * either shape whenever that geometry is absent or cannot be built.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The yoke screen: a console-family screen standing on the floor and facing the pilot, with two
 * rows surfaces (six rows on the main one, three on the other) and the yoke's authored shape.
 * Anyone may open its configuration.
 */
public final class NativeYokeScreenBlock extends NativeScreenBlock {
    public NativeYokeScreenBlock(BlockBehaviour.Properties properties) {
        // The given properties gain noOcclusion before they reach the superclass, along with the
        // console family, the programmable entity type and the screen menu.
        super(ScreenFamily.CONSOLE, properties.noOcclusion(), EvmeVelBootstrap.PROGRAMMABLE_ENTITY, NativeScreenRegistrations.MENU);
    }

    @Override
    protected DirectionProperty facingProperty() {
        // The superclass reads facing through this property, so it must be the same
        // HORIZONTAL_FACING that the state definition adds and that placement sets.
        return HORIZONTAL_FACING;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HORIZONTAL_FACING);
    }

    /** The yoke faces the way the placing player looks, as the cockpit does, so its surfaces, authored beyond it, face the player. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(HORIZONTAL_FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Passing true asks for the outline; getCollisionShape passes false for the collision
        // shape. Both share the same fallback.
        VoxelShape authored = geometry(state, true);
        return authored == null ? Shapes.block() : authored;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape authored = geometry(state, false);
        return authored == null ? Shapes.block() : authored;
    }

    /** The authored shape; null when the yoke assets are not bundled, so the block stays usable. */
    private static VoxelShape geometry(BlockState state, boolean outline) {
        try {
            NativeYokeGeometry geometry = NativeYokeGeometry.of(state);
            return geometry == null ? null : outline ? geometry.outline() : geometry.collision();
        } catch (RuntimeException | LinkageError missing) {
            return null;
        }
    }
}
