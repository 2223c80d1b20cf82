/*
 * Decides whether the textures at two block positions join into one connected surface. The edge
 * helpers test geometry through the join settings, and the owner overload also lets the block
 * entities at both positions agree through connectsWith. The joined overloads add level checks and
 * require the same block. Walls then defer to their layout and glass compares its finish settings.
 * Any other block must be a face-adjacent programmable block.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.glass.NativeGlassService;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.NativeWallLayouts;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeTextureJoins {
    /**
     * Fails early unless the owner's own settings accept the pair and the owner is a block entity
     * with a level. Both positions must be in loaded chunks before their block entities are read.
     */
    public static boolean edge(TextureJoinOwner origin, BlockPos start, BlockPos next) {
        if (!edge(origin.textureJoin(), start, next) || !(origin instanceof BlockEntity root))
            return false;
        var level = root.getLevel();
        if (level == null || !level.hasChunkAt(start) || !level.hasChunkAt(next))
            return false;

        var left = level.getBlockEntity(start);
        var right = level.getBlockEntity(next);
        // A position with no block entity, or one that is not a join owner, takes the DEFAULT
        // settings. The pair is then still judged by connectsWith rather than rejected outright.
        var leftPolicy = left instanceof TextureJoinOwner owner
                ? owner.textureJoin() : TextureJoinSettings.DEFAULT;
        var rightPolicy = right instanceof TextureJoinOwner owner
                ? owner.textureJoin() : TextureJoinSettings.DEFAULT;
        return leftPolicy.connectsWith(rightPolicy, start.getX(), start.getY(), start.getZ(),
                next.getX(), next.getY(), next.getZ());
    }

    public static boolean edge(TextureJoinSettings settings, BlockPos start,
            BlockPos next) {
        return settings.connects(start.getX(), start.getY(), start.getZ(),
                next.getX(), next.getY(), next.getZ());
    }

    /**
     * True only when the origin's direction is non-zero and every member has exactly that
     * direction, so an empty collection passes. Origin 2 with members 2 and 2 gives true, and with
     * members 2 and 1 gives false.
     */
    public static boolean shareable(TextureJoinOwner origin,
            Collection<? extends TextureJoinOwner> members) {
        var settings = origin.textureJoin();
        // direction 0 disables joining
        if (settings.direction == 0)
            return false;
        for (var member : members)
            if (member.textureJoin().direction != settings.direction)
                return false;
        return true;
    }

    public static boolean ordinary(TextureJoinOwner owner) {
        return owner.textureJoin().direction == 1;
    }

    public static boolean joined(Level level, BlockPos start, BlockPos next) {
        return level.hasChunkAt(start) && level.getBlockEntity(start) instanceof TextureJoinOwner origin
                && joined(level, start, next, origin.textureJoin());
    }

    /**
     * The given settings and the settings stored at start must both accept the edge. The second
     * call also checks both stored policies through the owner overload of edge.
     */
    public static boolean joined(Level level, BlockPos start, BlockPos next, TextureJoinSettings origin) {
        if (!level.hasChunkAt(start) || !level.hasChunkAt(next)
                || !(level.getBlockEntity(start) instanceof TextureJoinOwner startPeer)
                || !edge(origin, start, next) || !edge(startPeer, start, next))
            return false;
        var left = level.getBlockEntity(start);
        var right = level.getBlockEntity(next);
        if (left == null || right == null || left.isRemoved() || right.isRemoved())
            return false;
        // Different block types never join, and a neighbour whose direction is 0 refuses even when
        // the start side would allow it.
        if (left.getBlockState().getBlock() != right.getBlockState().getBlock()
                || right instanceof TextureJoinOwner peer
                && peer.textureJoin().direction == 0)
            return false;
        // Walls and glass return before the one-step adjacency rule, so that rule binds only the
        // remaining blocks.
        if (left instanceof NativeWallEntity wall)
            return NativeWallLayouts.joined(wall, next);
        if (left instanceof NativeGlassEntity leftGlass && right instanceof NativeGlassEntity rightGlass) {
            var leftSettings = leftGlass.settings().glass();
            var rightSettings = rightGlass.settings().glass();
            // Glass requires both sides available and joining, and materials of the same sign
            // mapping to the same stored choice. Shade must match only for negative materials, and
            // tint and texture layout must match. Screens-category finishes also need identical
            // playback, and NativeGlassService.connects has the final geometric say.
            return leftGlass.available() && rightGlass.available()
                    && leftSettings.join && rightSettings.join
                    && (leftSettings.material < 0) == (rightSettings.material < 0)
                    && ModernFinishCatalog.storedChoice(leftSettings.material)
                    == ModernFinishCatalog.storedChoice(rightSettings.material)
                    && (leftSettings.material >= 0 || leftSettings.shade == rightSettings.shade)
                    && leftSettings.tint == rightSettings.tint
                    && leftSettings.textureLayout() == rightSettings.textureLayout()
                    && (leftSettings.material < 0
                        || !ModernFinishCatalog.option(leftSettings.material).category().equals("Screens")
                        || leftGlass.settings().playback().equals(rightGlass.settings().playback()))
                    && NativeGlassService.connects(level, start, left.getBlockState(), next);
        }
        // other blocks only join with direct neighbours
        if (Math.abs(start.getX() - next.getX()) + Math.abs(start.getY() - next.getY())
                + Math.abs(start.getZ() - next.getZ()) != 1)
            return false;
        if (!left.getBlockState().is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())
                || !(left instanceof ProgrammableBlockEntity leftCube)
                || !(right instanceof ProgrammableBlockEntity rightCube))
            return false;
        // Layout 1 never joins, and otherwise layout, main texture and facing must all match. Two
        // layout 2 cubes with the same texture both facing north join; the same pair facing north
        // and east does not.
        return leftCube.settings().layout != 1
                && leftCube.settings().layout == rightCube.settings().layout
                && leftCube.settings().mainTexture == rightCube.settings().mainTexture
                && left.getBlockState().getValue(ProgrammableBlock.FACING)
                == right.getBlockState().getValue(ProgrammableBlock.FACING);
    }

    private NativeTextureJoins() {
    }
}
