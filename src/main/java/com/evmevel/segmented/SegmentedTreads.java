/*
 * Cuts tread quads into bands of selected sixteenths and computes where each band sits as the
 * tread rolls over an edge. describe packs a strip's row, column, progress, face, band width and
 * depth into descriptor slots 6 to 13; pose reads those and writes a position, two rotation
 * components and an axis flag for one band into slots 0 to 5.
 */
package com.evmevel.segmented;

import com.evmevel.render.PanelTextureMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits tread meshes into strips and computes the pose of each strip as it
 * rolls over the edge.
 */
public final class SegmentedTreads
{
    private SegmentedTreads() {}

    /**
     * Band widths must divide 16 evenly, so 16 / selected is an exact band count.
     */
    public static boolean valid(int selected)
    {
        return selected == 1 || selected == 2 || selected == 4 || selected == 8 || selected == 16;
    }

    public static void describe(double[] target, int row, int height, int column, int width,
            double progress, int face, int selected, double depth)
    {
        // Shorter arrays are left untouched; slots 0 to 5 are not written here.
        if(target.length < 14) return;
        target[6] = row; target[7] = height; target[8] = column; target[9] = width;
        target[10] = progress; target[11] = face; target[12] = selected; target[13] = depth;
    }

    public static float[] split(float[] quad, int column, int selected)
    {
        if(!valid(selected) || (column != 0 && column != 1) || quad.length % 32 != 0)
            throw new IllegalArgumentException("Invalid tread mesh");
        // One full-width band needs no cutting; the input array itself is returned.
        if(selected == 16) return quad;
        List<Float> output = new ArrayList<>();
        for(int quadOffset = 0; quadOffset < quad.length; quadOffset += 32)
        {
            List<double[]> source = new ArrayList<>();
            for(int vertex = 0; vertex < 4; vertex++)
            {
                double[] values = new double[8];
                for(int value = 0; value < 8; value++)
                    values[value] = quad[quadOffset + vertex * 8 + value];
                source.add(values);
            }
            // Bands run from edge to edge + selected, so selected 4 clips each quad at 0-4, 4-8,
            // 8-12 and 12-16; pieces under three vertices are dropped and four-vertex pieces pass
            // unchanged.
            for(int edge = 0; edge < 16; edge += selected)
            {
                List<double[]> clipped =
                        PanelTextureMapping.clip(source, column, edge, true);
                clipped = PanelTextureMapping.clip(clipped, column, edge + selected, false);
                if(clipped.size() < 3) continue;
                if(clipped.size() == 4)
                { append(output, clipped.get(0), clipped.get(1), clipped.get(2), clipped.get(3)); continue; }
                // Emit each triangle as a degenerate quad by repeating its last vertex.
                for(int fan = 1; fan + 1 < clipped.size(); fan++)
                    append(output, clipped.get(0), clipped.get(fan), clipped.get(fan + 1), clipped.get(fan + 1));
            }
        }
        float[] result = new float[output.size()];
        for(int value = 0; value < result.length; value++) result[value] = output.get(value);
        return result;
    }

    private static void append(List<Float> target, double[]... vertices)
    {
        for(double[] vertex : vertices) for(double value : vertex) target.add((float)value);
    }

    public static void pose(double[] descriptor, int slot, double[] target)
    {
        // Faces 0 and 1 run along rows and span the height, faces 2 and 3 along columns and span
        // the width; faces 1 and 3 count from the far end, and faces 0 and 3 number bands in
        // reverse.
        int face = (int)descriptor[11], selected = (int)descriptor[12], segments = 16 / selected;
        double stretch = selected / 16.0;
        boolean side = face < 2;
        int row = (int)descriptor[6], column = (int)descriptor[8], span = (int)(side ? descriptor[7] : descriptor[9]);
        int logical = face == 0 ? row : face == 1 ? (int)descriptor[7] - 1 - row :
                face == 2 ? column : (int)descriptor[9] - 1 - column;
        int along = face == 1 || face == 2 ? slot : segments - 1 - slot;
        double direction = face == 1 || face == 2 ? -1 : 1, flatEnd = 1 - stretch / 2;
        // Clamped progress covers the span plus the quarter arc π/4 of a radius-0.5 bend, less one
        // band.
        double distance = Math.max(0, Math.min(1, descriptor[10])) * (span + Math.PI/4 - stretch);
        double rotated = flatEnd - (logical * segments + along) * stretch + distance;
        double flatRotated, raised, verticalOffset, depthOffset;
        // Flat up to flatEnd, bending along the arc, then straight past it; with selected 4,
        // flatEnd is 0.875 and band 0 at progress 0 sits exactly there, still flat.
        if(rotated <= flatEnd) { flatRotated = rotated; raised = 0; verticalOffset = 1; depthOffset = .5; }
        else if(rotated < flatEnd + Math.PI/4)
        {
            // Angle is arc length over radius 0.5, so rotated = flatEnd + π/8 gives π/4 and raised
            // ≈ verticalOffset ≈ 0.707.
            double angle = (rotated - flatEnd) / .5;
            raised = Math.sin(angle); verticalOffset = Math.cos(angle);
            flatRotated = flatEnd + .5 * raised; depthOffset = .5 + .5 * (1 - verticalOffset);
        }
        else
        {
            flatRotated = flatEnd + .5; depthOffset = 1 + rotated - flatEnd - Math.PI/4;
            raised = 1; verticalOffset = 0;
        }
        double delta = flatRotated - (flatEnd - (logical * segments + along) * stretch), horizontal = (slot + .5) * stretch, reach = horizontal - .5;
        target[0] = side ? .5 : horizontal + direction * delta;
        target[1] = side ? .5 - row + reach + direction * delta : .5 - row;
        target[2] = depthOffset + descriptor[13];
        target[3] = raised * direction; target[4] = verticalOffset; target[5] = side ? 1 : 0;
        // The band's offset from the strip centre, reach, is removed along the turned axis, scaled
        // by verticalOffset and raised.
        if(side) { target[1] -= verticalOffset * reach; target[2] -= raised * direction * reach; }
        else { target[0] -= verticalOffset * reach; target[2] -= raised * direction * reach; }
    }
}
