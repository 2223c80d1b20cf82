/*
 * Turns flat-glass scalar geometry into Minecraft shapes: collision boxes, a bounding box, a fluid
 * volume split into sides, and a selection shape. The six straight variants are built once when
 * the class loads and are shared by every caller.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.shape.NativeFlatWallGeometry;
import com.evmevel.render.FlatGlassGeometry;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeGlassGeometry {
    public record Snapshot(FlatGlassGeometry.Snapshot scalar, List<AABB> boxes, AABB bounds,
                           NativeFluidVolume fluids, VoxelShape selection) {
        /**
         * The box list is copied into an unmodifiable list.
         */
        public Snapshot { boxes = List.copyOf(boxes); }
        public int side(double x, double y, double z) { return scalar.side(x, y, z); }
        /**
         * Collision uses every box, while selection, set in build, uses only the single bounding
         * box.
         */
        public VoxelShape collision() { return NativeFlatWallGeometry.collision(boxes); }
    }

    public static Snapshot build(Direction facing, double near, PanelCornerGeometry.FlatCorner contact) {
        FlatGlassGeometry.Snapshot scalar = FlatGlassGeometry.build(facing.get3DDataValue(), near, contact);
        List<AABB> boxes = scalar.boxes.stream()
                .map(box -> new AABB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)).toList();
        FlatGlassGeometry.Box boundBox = scalar.bounds;
        AABB bounds = new AABB(boundBox.minX, boundBox.minY, boundBox.minZ, boundBox.maxX, boundBox.maxY, boundBox.maxZ);
        return new Snapshot(scalar, boxes, bounds, NativeFluidVolume.build(boxes, scalar::side), NativeFlatWallGeometry.collision(List.of(bounds)));
    }

    // Indexed by rotated * 3 + depth.
    private static final Snapshot[] STRAIGHT = new Snapshot[6];
    static {
        // Rotated variants face EAST and the others face NORTH. The near offset comes from
        // PanelDepthPolicy.start for each depth from 0 to 2.
        for (int rotated = 0; rotated < 2; rotated++)
            for (int depth = 0; depth < 3; depth++)
                STRAIGHT[rotated * 3 + depth] = build(rotated == 0 ? Direction.NORTH : Direction.EAST,
                        PanelDepthPolicy.start(depth), null);
    }

    /**
     * Depths outside 0 to 2 throw. For example, rotated with depth 2 reads index 3 + 2 = 5.
     */
    public static Snapshot straight(boolean rotated, int depth) {
        if (depth < 0 || depth > 2) throw new IllegalArgumentException("Glass depth");
        return STRAIGHT[(rotated ? 3 : 0) + depth];
    }

    private NativeGlassGeometry() {}
}
