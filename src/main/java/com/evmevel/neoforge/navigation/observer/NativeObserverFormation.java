/*
 * Locates an observer core within its surrounding frame and supplies the chunk-loaded check the
 * observer code uses. discover tries widths from the design's base to its maximum, upright then
 * inverted, the four facings starting from the core's own, and the four corners. It returns the
 * first combination in which every cell other than the core is loaded and fits its frame or
 * interior role.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class NativeObserverFormation {
    public record Layout(Direction facing, int x, int z, boolean inverted,
                         int width) {}

    /**
     * Checks build height and whether the chunk is already present via getChunkNow, so the check
     * never loads a chunk. x >> 4 is the chunk index; for example, x = -1 gives chunk -1.
     */
    public static boolean loaded(Level level, BlockPos position) {
        return level != null && !level.isOutsideBuildHeight(position)
                && level.getChunkSource().getChunkNow(position.getX() >> 4,
                position.getZ() >> 4) != null;
    }
    public static Block matter() { return NativeConstructorFrame.block(); }

    public static Layout discover(NativeObserverEntity owner) {
        String id = owner.design().id();
        for (int width = ObserverScale.baseWidth(id);
             width <= ObserverScale.maximumWidth(id); width++) {
            var design = NativeObserverDesigns.scaled(id, width);
            // The search order sets the preference: smaller widths first, then upright before
            // inverted, then facings closest in rotation to the current one.
            for (boolean inverted : new boolean[]{false, true})
                for (int rotation = 0; rotation < 4; rotation++) {
                    // Rotation r turns the facing r quarter steps from the core's own. North (2D
                    // value 2) plus 3 gives 5 % 4 = 1, which is west.
                    var facing = Direction.from2DDataValue(
                            (owner.facing().get2DDataValue() + rotation) % 4);
                    for (int x : new int[]{0, design.width() - 1})
                        for (int z : new int[]{0, design.depth() - 1}) {
                            var layout = new CoreLayout(design.width(),
                                    design.height(), design.depth(),
                                    facing.get3DDataValue(), x, z);
                            boolean valid = true;
                            checks:
                            for (int dx = 0; dx < design.width(); dx++)
                                for (int y = 0; y < design.height(); y++)
                                    for (int dz = 0; dz < design.depth(); dz++) {
                                        var position = owner.getBlockPos().offset(
                                                layout.x(dx, dz),
                                                inverted ? -y : y,
                                                layout.z(dx, dz));
                                        // The core's own cell is skipped because it holds the core
                                        // block; any unloaded or mismatching cell rejects the
                                        // candidate.
                                        if (!position.equals(owner.getBlockPos())
                                                && (!loaded(owner.getLevel(),
                                                position) || !NativeConstructorFrame
                                                .fits(owner.getLevel(),
                                                        position,
                                                        layout.frame(dx, y, dz)))) {
                                            valid = false;
                                            break checks;
                                        }
                                    }
                            if (valid) return new Layout(facing, x, z,
                                    inverted, width);
                        }
                }
        }
        // Reached only when no width, orientation, facing and corner matched.
        throw new IllegalArgumentException(
                "Complete the Programmable Block frame and leave its interior empty");
    }

    private NativeObserverFormation() {}
}
