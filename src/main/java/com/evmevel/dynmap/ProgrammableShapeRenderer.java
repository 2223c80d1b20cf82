/*
 * Builds dynmap render patches for programmable stairs, walls and other housing blocks from the
 * block state and tile-entity fields. getRenderPatchList resolves each map state to a game block
 * state once and caches it. It then picks boxes by block kind and turns each box into patches
 * textured through faceTextures. Wall panels are modelled facing north and turned by rotate, while
 * diagonal walls go wholly to DiagonalWallRenderer.
 */
package com.evmevel.dynmap;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.ProgrammableStairGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.AxisAlignedBB;

import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class ProgrammableShapeRenderer extends HousingRenderer {
    /**
     * Shared across render calls, hence the concurrent map; each entry is filled once by state().
     */
    private final Map<DynmapBlockState, IBlockState> states = new ConcurrentHashMap<>();

    @Override
    public String[] getTileEntityFieldsNeeded() {
        return fields("StairTread", "StairRoll", "DiagonalFullWidth", "DiagonalHalfHeight", "DiagonalFill");
    }

    /**
     * Starts from the default state and, per property, sets the first allowed value whose names
     * the map state matches; unmatched properties keep their default.
     */
    private static IBlockState state(DynmapBlockState mapped) {
        Block block = Block.func_149684_b(mapped.blockName);
        if (block == null)
            throw new IllegalStateException("Unknown mapped block " + mapped.blockName);
        IBlockState state = block.func_176223_P();
        for (IProperty property : state.func_177227_a())
            for (Object value : property.func_177700_c())
                if (mapped.isStateMatch(property.func_177701_a(),
                        property.func_177702_a((Comparable) value))) {
                    state = state.func_177226_a(property, (Comparable) value);
                    break;
                }
        return state;
    }

    public RenderPatch[] getRenderPatchList(MapDataContext ctx) {
        IBlockState state = states.computeIfAbsent(ctx.getBlockType(), ProgrammableShapeRenderer::state);
        final List<AxisAlignedBB> boxes;
        if (state.func_177230_c() instanceof net.minecraft.block.BlockStairs) {
            int tread = integer(ctx.getBlockTileEntityField("StairTread"), 8);
            // Only a single set bit from 1 to 16 is a valid tread; anything else becomes 8.
            if (tread != 1 && tread != 2 && tread != 4 && tread != 8 && tread != 16)
                tread = 8;
            int roll = Math.max(0, Math.min(2, integer(ctx.getBlockTileEntityField("StairRoll"), 0)));
            // Tread fills the low five bits and roll the two above; tread 4 with roll 2 packs to 4
            // | 64 = 68.
            boxes = ProgrammableStairGeometry.boxes(state, tread | roll << 5);
        } else if (ctx.getBlockType().blockName.endsWith("programmable_wall")) {
            int depth = state.func_177229_b(BlockProgrammableWall.DEPTH);
            // Start is in sixteenths of a block, so a start of 4 puts the quarter-thick panel at z
            // 0.25 to 0.5 before turning.
            double start = PanelDepth.start(depth) / 16.0;
            boxes = java.util.Collections.singletonList(rotate(
                    new AxisAlignedBB(0, 0, start, 1, 1, start + 0.25),
                    state.func_177229_b(BlockProgrammableWall.FACING)));
        } else if (ctx.getBlockType().blockName.endsWith("programmable_diagonal_wall")) {
            // Returns early, skipping faceTextures and the box loop.
            return DiagonalWallRenderer.patches(ctx);
        } else {
            boxes = java.util.Collections.singletonList(new AxisAlignedBB(0, 0, 0, 1, 1, 1));
        }
        int[] textures = faceTextures(ctx, state);
        List<RenderPatch> patches = new ArrayList<>();
        // Bounds are passed axis by axis as min and max pairs, all boxes sharing one texture set.
        for (AxisAlignedBB box : boxes)
            addBox(ctx.getPatchFactory(), patches, box.field_72340_a, box.field_72336_d,
                    box.field_72338_b, box.field_72337_e,
                    box.field_72339_c, box.field_72334_f, textures);
        return patches.toArray(new RenderPatch[0]);
    }

    /**
     * Turns a north-modelled box about the block's vertical centre: EAST maps (x, z) to (1 - z,
     * x), SOUTH to (1 - x, 1 - z), WEST to (z, 1 - x); a panel at z 0.25..0.5 facing EAST lands at
     * x 0.5..0.75.
     */
    static AxisAlignedBB rotate(AxisAlignedBB box, net.minecraft.util.EnumFacing facing) {
        switch (facing) {
            case EAST:
                return new AxisAlignedBB(1 - box.field_72334_f, box.field_72338_b, box.field_72340_a,
                        1 - box.field_72339_c, box.field_72337_e, box.field_72336_d);
            case SOUTH:
                return new AxisAlignedBB(1 - box.field_72336_d, box.field_72338_b, 1 - box.field_72334_f,
                        1 - box.field_72340_a, box.field_72337_e, 1 - box.field_72339_c);
            case WEST:
                return new AxisAlignedBB(box.field_72339_c, box.field_72338_b, 1 - box.field_72336_d,
                        box.field_72334_f, box.field_72337_e, 1 - box.field_72340_a);
            default:
                return box;
        }
    }

    static int[] faceTextures(MapDataContext ctx, IBlockState state) {
        net.minecraft.util.EnumFacing front = net.minecraft.util.EnumFacing.NORTH;
        for (IProperty<?> p : state.func_177227_a())
            if (p.func_177701_a().equals("facing"))
                front = state.func_177229_b((IProperty<net.minecraft.util.EnumFacing>) p);
        // A stair facing north is therefore textured as if south were in front.
        if (state.func_177230_c() instanceof net.minecraft.block.BlockStairs)
            front = front.func_176734_d();
        net.minecraft.util.EnumFacing[] order = {net.minecraft.util.EnumFacing.DOWN, net.minecraft.util.EnumFacing.UP,
                net.minecraft.util.EnumFacing.WEST, net.minecraft.util.EnumFacing.EAST,
                net.minecraft.util.EnumFacing.NORTH, net.minecraft.util.EnumFacing.SOUTH};
        int[] textures = new int[6];
        // Quarter turns from north: NORTH 0, EAST 1, SOUTH 2, WEST 3; a vertical front gives none.
        int turns = front.func_176740_k() == net.minecraft.util.EnumFacing.Axis.Y ? 0
                : front.func_176736_b() + 2 & 3;
        // textures[i] belongs to order[i]. Side faces are turned counter-clockwise to find whose
        // texture they take; with EAST in front, the east slot takes the north texture.
        for (int i = 0; i < 6; i++) {
            net.minecraft.util.EnumFacing local = order[i];
            if (local.func_176740_k() != net.minecraft.util.EnumFacing.Axis.Y)
                for (int j = 0; j < turns; j++)
                    local = local.func_176735_f();
            // With SOUTH in front the west slot turns twice to EAST and takes its texture.
            textures[i] = selected(ctx, local.func_176745_a(), state.func_177230_c() instanceof net.minecraft.block.BlockStairs);
        }
        return textures;
    }
}
