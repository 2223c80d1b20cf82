/*
 * Computes the block cells that a canopy occupies. cells prefers a stored footprint, then a hollow
 * shell for hollow supported kinds, and otherwise a solid box. shell keeps each candidate cell
 * that overlaps the canopy's collision boxes. reserved drops cells whose index is released, using
 * the first occurrence for repeated positions.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyPhysics;
import com.evmevel.canopy.CanopyShapes;
import com.evmevel.canopy.CanopyTransform;
import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class NativeCanopyFootprint {
    private NativeCanopyFootprint() {}

    public static List<BlockPos> cells(String kind, BlockPos pos, Direction facing,
            NativeCanopySettings settings, NativeCanopyLinks links) {
        if (links.footprint() != null) return links.footprint();
        NativeCanopyModels.Dimensions size = NativeCanopyModels.builtin().dimensions(kind);
        boolean large = CanopySettingsData.supports(kind);
        if (large && links.hollow()) return shell(kind, pos, facing, settings, links.centered());
        // A centered space_visor_2x1 spans 3 cells across instead of its model width.
        int width = kind.equals("space_visor_2x1") && links.centered() ? 3 : size.width();
        int depth = large ? settings.data().length() : size.length();
        List<BlockPos> out = new ArrayList<>();
        // x runs clockwise of the facing, z runs away from it, and y runs upward. The result is a
        // box of width × depth × height cells.
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++)
            for (int y = 0; y < size.height(); y++) out.add(pos
                    .relative(facing.getClockWise(), x).relative(facing.getOpposite(), z).above(y));
        return List.copyOf(out);
    }

    public static List<BlockPos> shell(String kind, BlockPos pos, Direction facing,
            NativeCanopySettings settings, boolean backAnchored) {
        NativeCanopyModels models = NativeCanopyModels.builtin();
        NativeCanopyModels.Dimensions size = models.dimensions(kind);
        CanopySettingsData data = settings.data();
        List<CanopyFace> faces = CanopyTransform.faces(CanopyShapes.front(models, size.width(), data,
                backAnchored), kind, size.width(), data, 0.0);
        List<CanopyPhysics.Box> boxes = CanopyPhysics.boxes(faces, facing.get3DDataValue(),
                pos.getX(), pos.getY(), pos.getZ(), false);
        // For example, depth 16 gives ceil(1 + 0.0665) = 2 cells, and depth 8 gives ceil(0.5665) =
        // 1. For mount 2 and above, the depth loop uses the model height.
        int height = data.mount >= 2 ? (int) Math.ceil(Math.max(0.015625,
                data.depth / 16.0) + 0.0665) : size.height();
        int depth = data.mount >= 2 ? size.height() : data.length();
        List<BlockPos> candidates = new ArrayList<>();
        for (int x = 0; x < size.width(); x++) for (int y = 0; y < height; y++) for (int z = 0; z < depth; z++)
            candidates.add(pos.relative(facing.getClockWise(), x)
                    .above(data.mount == 3 ? y - height + 1 : y).relative(facing.getOpposite(), z));
        Set<BlockPos> occupied = new HashSet<>();
        // The anchor cell is always kept, even if no box reaches it.
        occupied.add(pos);
        for (BlockPos cell : candidates) {
            // Shrinking each cell by 1e-5 stops boxes that only touch a face from claiming the
            // neighbouring cell.
            double x0 = cell.getX() + 1e-5, y0 = cell.getY() + 1e-5, z0 = cell.getZ() + 1e-5;
            double x1 = cell.getX() + 1 - 1e-5, y1 = cell.getY() + 1 - 1e-5, z1 = cell.getZ() + 1 - 1e-5;
            for (CanopyPhysics.Box box : boxes) if (box.maxX > x0 && box.minX < x1 && box.maxY > y0
                    && box.minY < y1 && box.maxZ > z0 && box.minZ < z1) { occupied.add(cell); break; }
        }
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos cell : candidates) if (occupied.contains(cell)) out.add(cell);
        return List.copyOf(out);
    }

    public static List<BlockPos> reserved(List<BlockPos> cells, Set<Integer> released) {
        Map<BlockPos, Integer> first = new HashMap<>();
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            BlockPos cell = cells.get(i);
            Integer index = first.putIfAbsent(cell, i);
            // For example, cells [A, B, A] with released {0} give [B]. With released {2} the
            // second A maps to index 0, which is not released, so the result is [A, B, A].
            if (!released.contains(index == null ? i : index)) out.add(cell);
        }
        return List.copyOf(out);
    }
}
