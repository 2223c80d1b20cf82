/*
 * Draws a programmable surface block for the map as a housing box whose front side is replaced by
 * a backing quad plus a textured material quad. getRenderPatchList reads the block's facing and
 * tile-entity fields and checks the owning controller to decide whether the surface is lit. It
 * then picks the on or off material and places this block's slice of that material across a group
 * of blocks. ASPECTS is loaded once from a bundled JSON array and indexed by material, both here
 * and through materialAspect. emit turns rectangles in the face plane into map vertices through
 * the face basis and MapSurface.
 */
package com.evmevel.dynmap;

import com.google.gson.Gson;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableTextures;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class ProgrammableSurfaceRenderer extends HousingRenderer {
    /**
     * Loaded during class initialization, so a missing or unreadable resource makes the class fail
     * to initialize rather than yield an empty table.
     */
    private static final double[] ASPECTS = load();

    static double materialAspect(int choice) {
        int index = ScreenHousingTextures.canonicalChoice(choice);
        // Choices outside the table, including negative canonical indices, get an aspect of 1.0.
        return index >= 0 && index < ASPECTS.length ? ASPECTS[index] : 1.0D;
    }

    private static double[] load() {
        try (InputStream in = ProgrammableSurfaceRenderer.class.getResourceAsStream(
                "/assets/evmevel/data/dynmap_material_aspects.json")) {
            if (in == null) throw new IllegalStateException("Missing map material aspects");
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), double[].class);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    protected int getMaximumTextureCount() {
        // The highest indices used below are the material at BUILTIN_COUNT plus the material
        // index, the housing sides at 2*BUILTIN_COUNT+3 and the backing at 2*BUILTIN_COUNT+4.
        return 2 * ScreenHousingTextures.BUILTIN_COUNT + 5;
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {
        return new String[] {"SurfaceOn","SurfaceOff","SurfaceLayout","SurfaceGroupOffset",
                "SurfaceGroupSize","SurfaceGroupHeight","SurfaceGroupNormal","Owner","Running","CopyBusy","CopyActiveTicks"};
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext ctx) {
        EnumFacing normal = EnumFacing.UP;
        // The last facing that matches the block's facing state wins; with no match the normal
        // stays UP.
        for (EnumFacing face : EnumFacing.values()) {
            if (ctx.getBlockType().isStateMatch("facing", face.func_176610_l())) normal = face;
        }
        TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(normal.name());
        boolean active = false;
        Object ownerValue = ctx.getBlockTileEntityField("Owner");
        // Owner holds a packed block position; a missing or non-numeric value leaves the surface
        // unlit.
        if (ownerValue instanceof Number) {
            BlockPos owner = BlockPos.func_177969_a(((Number)ownerValue).longValue());
            int localX = owner.func_177958_n()-ctx.getX();
            int localY = owner.func_177956_o()-ctx.getY();
            int localZ = owner.func_177952_p()-ctx.getZ();
            // Controller fields are only read when the owner lies within 32 blocks on every axis;
            // otherwise active stays false.
            if (Math.abs(localX) <= 32 && Math.abs(localY) <= 32 && Math.abs(localZ) <= 32) {
                active = booleanValue(ctx.getBlockTileEntityFieldAt("Running", localX, localY, localZ));
                DynmapBlockState controller = ctx.getBlockTypeAt(localX, localY, localZ);
                if (controller != null && "evmevel:copy_controller".equals(controller.blockName)) {
                    EnumFacing front = EnumFacing.NORTH;
                    for (EnumFacing face : EnumFacing.field_176754_o) {
                        if (controller.isStateMatch("facing", face.func_176610_l())) front = face;
                    }
                    // A copy controller only lights surfaces on one side of it, and only while copying
                    EnumFacing right = front.func_176746_e();
                    // -localX and -localZ are this block's offset from the controller, and
                    // weighted by the two components read from right their sum must be positive,
                    // so blocks on the other side or in line with the controller stay dark. Either
                    // CopyBusy or a positive CopyActiveTicks then keeps the surface lit, replacing
                    // the Running result.
                    active = -localX*right.func_82601_c()-localZ*right.func_82599_e() > 0
                            && (booleanValue(ctx.getBlockTileEntityFieldAt("CopyBusy", localX, localY, localZ))
                            || integer(ctx.getBlockTileEntityFieldAt("CopyActiveTicks", localX, localY, localZ), 0) > 0);
                }
            }
        }
        // When the selected field is not a string, the default name original_on or original_off is
        // used instead.
        Object selected = ctx.getBlockTileEntityField(active ? "SurfaceOn" : "SurfaceOff");
        int material = texture(TurntableTextures.materialChoice(
                selected instanceof String ? (String)selected : active ? "original_on" : "original_off"));
        // Group width and height are clamped to 1..32 and the layout mode to 0..2; a missing
        // height defaults to the width, giving a square group.
        int groupSize = Math.max(1, Math.min(32, integer(ctx.getBlockTileEntityField("SurfaceGroupSize"), 1)));
        int mode = Math.max(0, Math.min(2, integer(ctx.getBlockTileEntityField("SurfaceLayout"), 2)));
        int groupHeight = Math.max(1, Math.min(32, integer(ctx.getBlockTileEntityField("SurfaceGroupHeight"), groupSize)));
        int column;
        int row;
        Object offsetValue = ctx.getBlockTileEntityField("SurfaceGroupOffset");
        BlockPos groupOffset = offsetValue instanceof Number ? BlockPos.func_177969_a(((Number)offsetValue).longValue()) : BlockPos.field_177992_a;
        // The stored offset points from this block to the group origin, so negating its projection
        // on the face's u and v axes gives this block's column and row.
        column = -basis.u(groupOffset.func_177958_n(), groupOffset.func_177956_o(), groupOffset.func_177952_p());
        row = -basis.v(groupOffset.func_177958_n(), groupOffset.func_177956_o(), groupOffset.func_177952_p());
        // Fall back to a single-block group when the stored group data is inconsistent
        if ((mode == 2 && groupSize != groupHeight) || column < 0 || column >= groupSize
                || row < 0 || row >= groupHeight) {
            column = 0;
            row = 0;
            groupHeight = 1;
            groupSize = 1;
        }
        List<RenderPatch> out = new ArrayList<>();
        int[] sides = new int[6];
        Arrays.fill(sides, 2*ScreenHousingTextures.BUILTIN_COUNT+3);
        // Translates the normal's facing index into the side order addBox uses, so only the front
        // side gets -1 in place of the housing texture.
        int[] faceSlot = {0,1,4,5,2,3};
        sides[faceSlot[normal.func_176745_a()]] = -1;
        addBox(ctx.getPatchFactory(), out, 0, 1, 0, 1, 0, 1, sides);
        // A full-block backing quad sits at depth .4999, just behind the material quad at .5, so
        // the two never coincide.
        emit(ctx,out,basis,0,0,1,1,0,0,1,1,.4999D,2*ScreenHousingTextures.BUILTIN_COUNT+4);
        double aspect = material < ASPECTS.length ? ASPECTS[material] : 1;
        double fu = 1;
        double fv = 1;
        // Mode 2 fits the material into the square group while keeping its aspect: for aspect 2 on
        // a 2x2 group, fu is min(1, 2*2/2) = 1 and fv is min(1, 2/4) = 0.5, so the image spans the
        // full width but half the height.
        if (mode == 2) {
            fu = Math.min(1, aspect*groupHeight/groupSize);
            fv = Math.min(1, groupSize/(aspect*groupHeight));
        }
        // Mode 1 tiles the material at its own scale from the group origin, each block taking
        // 1/max(1,aspect) of the width; mode 0 stretches it evenly, e.g. column 1 of 2 gives u
        // 0.5..1.
        double u0 = mode == 1 ? column/Math.max(1,aspect)
                : .5+((double)column/groupSize-.5)/fu;
        double u1 = mode == 1 ? (column+1)/Math.max(1,aspect)
                : .5+((double)(column+1)/groupSize-.5)/fu;
        double v0 = mode == 1 ? row/Math.max(1,1/aspect)
                : .5+((double)row/groupHeight-.5)/fv;
        double v1 = mode == 1 ? (row+1)/Math.max(1,1/aspect)
                : .5+((double)(row+1)/groupHeight-.5)/fv;
        double x0 = 0;
        double x1 = 1;
        double y0 = 0;
        double y1 = 1;
        // Clip the quad to the part of the block the texture actually covers
        if (mode == 2) {
            // In the 2x2, aspect 2 example, row 0 has v0 = -0.5 and v1 = 0.5, so y0 becomes 0.5
            // and only the part of the quad from y 0.5 to 1 is kept.
            x0 = Math.max(0, -u0/(u1-u0));
            x1 = Math.min(1, (1-u0)/(u1-u0));
            y0 = Math.max(0, -v0/(v1-v0));
            y1 = Math.min(1, (1-v0)/(v1-v0));
        }
        // A block wholly outside the fitted image emits no material quad; texture v is flipped as
        // 1 - v before emitting.
        if (x1 > x0 && y1 > y0) {
            emit(ctx,out,basis,x0,y0,x1,y1,u0+x0*(u1-u0),1-(v0+y0*(v1-v0)),
                    u0+x1*(u1-u0),1-(v0+y1*(v1-v0)),.5,ScreenHousingTextures.BUILTIN_COUNT+material);
        }
        return out.toArray(new RenderPatch[0]);
    }

    private static void emit(MapDataContext ctx, List<RenderPatch> out, TurntableGeometry.Face basis,
                             double x0,double y0,double x1,double y1,double u0,double v0,double u1,double v1,
                             double depth,int texture) {
        List<MapSurface.Vertex> face = new ArrayList<>();
        // Corners go in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1); face coordinates are centred
        // on 0 for basis.point and shifted back by .5 into block space.
        double[][] corners = {{x0,y0,u0,v0},{x1,y0,u1,v0},{x1,y1,u1,v1},{x0,y1,u0,v1}};
        for (double[] c : corners) {
            double[] p = basis.point(c[0]-.5, c[1]-.5, depth);
            face.add(new MapSurface.Vertex(new Vec3d(.5+p[0],.5+p[1],.5+p[2]),c[2],c[3]));
        }
        MapSurface.emit(ctx, out, face, texture);
    }
}
