/*
 * Defines a programmable door block whose shapes come from NativeDoorGeometry, using the facing,
 * open, hinge and paired state properties. It decides whether a hit lands on the side control
 * panel and routes credential interactions to the host entity. When the panel mode is 2 it picks
 * which of two panels was used, based on where the hit falls across the door's width.
 */
package com.evmevel.neoforge.door;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeOrdinaryDoorBlock extends NativeProgrammableDoorBlock {
    public NativeOrdinaryDoorBlock(BlockBehaviour.Properties properties,
                                   Supplier<BlockEntityType<NativeProgrammableDoorEntity>> entities,
                                   Supplier<MenuType<NativeDoorMenu>> menus, Supplier<Item> canonicalItem,
                                   boolean slidingModel) {
        super(properties, entities, menus, canonicalItem, slidingModel);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec has no fields and always yields this block instance.
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    private static boolean left(BlockState state) {
        return state.getValue(HINGE) == DoorHingeSide.LEFT;
    }

    @Override
    protected VoxelShape orphanShape(BlockState state, boolean collision) {
        // Unlike doorShape, this takes no settings; the sliding or hinged model comes from the
        // flag given to the constructor.
        return NativeDoorGeometry.orphanShape(slidingModel(),
                state.getValue(FACING), state.getValue(OPEN), left(state),
                state.getValue(PAIRED), collision);
    }

    @Override
    protected VoxelShape doorShape(NativeDoorSettings settings, BlockState state, boolean collision) {
        return NativeDoorGeometry.shape(settings, state.getValue(FACING),
                state.getValue(OPEN), left(state), state.getValue(PAIRED), collision);
    }

    @Override
    protected boolean controlPanelHit(NativeDoorSettings settings, BlockState state,
                                      SpaceDoorControlPanel.Side side, BlockHitResult hit, BlockPos lower) {
        // A RIGHT panel sits on the facing's clockwise side and a LEFT panel on its
        // counterclockwise side, and the hit must land on exactly that face. Position across the
        // width and height are then measured from the lower block's corner and tested against a
        // width of 1.0.
        if (side == SpaceDoorControlPanel.Side.NONE) {
            return false;
        }
        Direction front = state.getValue(FACING);
        Direction panelFace = side == SpaceDoorControlPanel.Side.RIGHT
                ? front.getClockWise() : front.getCounterClockWise();
        if (hit.getDirection() != panelFace) {
            return false;
        }
        return NativeDoorGeometry.panelContains(settings,
                normal(front, hit.getLocation().x - lower.getX(), hit.getLocation().z - lower.getZ()),
                hit.getLocation().y - lower.getY(), 1.0);
    }

    // Position across the door's width, measured from the side given by the facing.
    private static double normal(Direction front, double x, double z) {
        // For example, facing NORTH with a hit 0.25 into the block along z gives 0.75. A
        // non-horizontal facing throws.
        return switch (front) {
            case NORTH -> 1.0 - z;
            case SOUTH -> z;
            case WEST -> 1.0 - x;
            case EAST -> x;
            default -> throw new IllegalArgumentException("Horizontal Door facing required");
        };
    }

    @Override
    protected boolean securityOpen(NativeProgrammableDoorEntity host) {
        return host.securityOpen();
    }

    @Override
    protected InteractionResult credentialInteraction(NativeProgrammableDoorEntity host, Player player,
                                                      InteractionHand hand, BlockHitResult hit, boolean panelHit) {
        // The client reports success without acting; the server performs the credential check.
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Holding the configurizer consumes the interaction without touching credentials.
        if (player.getItemInHand(hand).is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return InteractionResult.CONSUME;
        }
        // Away from the panel, the player must be holding a credential, or the interaction is
        // consumed with no effect.
        if (!panelHit && !host.holdingCredential(serverPlayer, hand)) {
            return InteractionResult.CONSUME;
        }
        NativeDoorSettings settings = host.settings();
        int side = 0;
        // In mode 2, side is 0 when n is nearer the first panel position than its mirror at 1
        // minus that position, and ties go to 0. For example, with first = 0.2 and n = 0.3 the
        // distances are 0.1 and 0.5, giving side 0. All other modes use side 0.
        if (settings.panelMode() == 2) {
            Direction front = host.getBlockState().getValue(FACING);
            BlockPos lower = host.getBlockPos();
            double n = normal(front, hit.getLocation().x - lower.getX(), hit.getLocation().z - lower.getZ());
            SpaceDoorData door = settings.door();
            double first = (SpaceDoorControlPanel.z0(door.sliding, settings.depth() == 2) + 1.5) / 16.0
                    + SpaceDoorData.positionOffset(door.sliding, door.framed, door.hinges, settings.depth());
            side = Math.abs(n - first) <= Math.abs(n - (1.0 - first)) ? 0 : 1;
        }
        return host.interactCredential(side, serverPlayer, hand)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType path) {
        // Mobs may path through only when the door is open, and never by water pathfinding.
        return path != PathComputationType.WATER && state.getValue(OPEN);
    }
}
