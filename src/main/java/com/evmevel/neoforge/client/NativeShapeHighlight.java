/*
 * When the player targets one of the mod's shaped blocks, the default block outline is swapped for
 * a single line box. Stairs get a full cube, walls get a box from their geometry, and doors get a
 * box from their settings or from the block's sliding model. In every other case the method
 * returns before cancelling, so the default outline is drawn. Those cases are a missing camera
 * entity, a position outside the world border, any other block, and doors whose settings use iris
 * or a diagonal frame. The box is in block-local units and is moved into camera space just before
 * drawing.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.door.NativeDoorGeometry;
import com.evmevel.neoforge.door.NativeDoorLifecycle;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Replaces the stock selection outline of the mod's shaped blocks with
 * their own outline box.
 */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeShapeHighlight
{
    /**
     * The unit cube, used as the outline for every programmable stairs block whatever its shape.
     */
    private static final AABB FULL = new AABB(0, 0, 0, 1, 1, 1);

    private NativeShapeHighlight()
    { }

    @SubscribeEvent
    public static void highlight(final RenderHighlightEvent.Block event)
    {
        final Entity viewer = event.getCamera().getEntity();

        // With no camera entity there is no level to read the targeted state from.
        if (viewer == null)
        {
            return;
        }

        final Level world = viewer.level();
        final BlockPos position = event.getTarget().getBlockPos();

        // Outside the world border, the default outline is kept.
        if (!world.getWorldBorder().isWithinBounds(position))
        {
            return;
        }

        final BlockState state = world.getBlockState(position);
        final AABB bounds;

        if (state.getBlock() instanceof NativeProgrammableStairs)
        {
            bounds = FULL;
        }
        else if (state.getBlock() instanceof NativeFlatWallBlock)
        {
            bounds = NativeFlatWallBlock.geometry(state, world, position).bounds();
        }
        else if (state.getBlock() instanceof NativeDiagonalWallBlock)
        {
            bounds = NativeDiagonalWallBlock.geometry(state, world, position).selectionBounds();
        }
        else if (state.getBlock() instanceof final NativeProgrammableDoorBlock door)
        {
            // The door's facing, open, hinge and paired values come from the state returned by
            // resolved, not from the raw state at the targeted position.
            final BlockState resolved = door.resolved(world, position, state);
            final NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(world, position);
            final Direction facing = resolved.getValue(NativeProgrammableDoorBlock.FACING);
            final boolean open = resolved.getValue(NativeProgrammableDoorBlock.OPEN);
            final boolean left = resolved.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT;
            final boolean paired = resolved.getValue(NativeProgrammableDoorBlock.PAIRED);

            // This returns before the event is cancelled, so these doors keep the default outline.
            if (root != null && (root.settings().iris() || root.settings().diagonalFrame()))
            {
                return;
            }

            // A door with no root entity has no settings, so its box is built from the block's own
            // sliding model instead.
            bounds = root == null
                    ? NativeDoorGeometry.orphanOutline(door.slidingModel(), facing, open, left, paired)
                    : NativeDoorGeometry.outline(root.settings(), facing, open, left, paired);
        }
        else
        {
            return;
        }

        // The event is cancelled only after a box has been found, so the default outline is
        // suppressed only for the blocks handled above.
        event.setCanceled(true);
        final Vec3 camera = event.getCamera().getPosition();

        // Corners are block-local bounds plus block position minus camera position. For example, a
        // block at x=10 with minX 0.25, seen from a camera at x=9.5, gives a corner at 0.75. The
        // color is black at alpha 0.4.
        LevelRenderer.renderLineBox(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
                position.getX() + bounds.minX - camera.x, position.getY() + bounds.minY - camera.y,
                position.getZ() + bounds.minZ - camera.z, position.getX() + bounds.maxX - camera.x,
                position.getY() + bounds.maxY - camera.y, position.getZ() + bounds.maxZ - camera.z, 0.0F, 0.0F, 0.0F,
                0.4F);
    }
}
