/*
 * Landing-gear base block whose shape comes from JSON block-model boxes. loadParts reads a model's
 * elements from the classpath, following parent models, scales them from sixteenths to block
 * units, and bounds rotated elements slice by slice. The parts list starts empty and is returned
 * by boxes unless a subclass overrides it. Every query runs boxes and then facedBoxes, which turns
 * the north-authored boxes to the state's facing. The bounds, collision list, ray trace and
 * vehicleBottomY all derive from that one turned list.
 */
package com.evmevel.blocks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Base of every landing-gear block: a horizontal facing, partial geometry from model boxes
 * authored facing north, and the height at which the gear meets the ground.
 */
public class BlockLandingGear extends BlockVandorDirectional {
    /** Model boxes in block space, facing north; boxes() turns them into this cell's boxes. */
    protected final List<AxisAlignedBB> parts = new ArrayList<AxisAlignedBB>();
    /**
     * When true, hasTileEntity answers true for every state, whatever the parent class decides.
     */
    private final boolean tile;

    /** tile: whether every state of the block keeps a tile entity. */
    public BlockLandingGear(String name, boolean tile) {
        super(name);
        this.tile = tile;
    }

    /**
     * The tile flag can only add a tile entity, never take away one the parent asks for.
     */
    @Override public boolean hasTileEntity(IBlockState state) { return tile || super.hasTileEntity(state); }

    /** The boxes of a model, each element whole. */
    public static List<AxisAlignedBB> loadParts(String path) { return loadParts(path, 1); }

    /**
     * The boxes of a model under assets/NAMESPACE/models/ ("ns:path", or a path in the evmevel
     * namespace). A model without elements takes its parent's. A rotated element is cut into the
     * given number of horizontal slices and each slice is turned about the element's origin, its
     * bounds taken around the turned corners. A missing model gives no boxes.
     */
    public static List<AxisAlignedBB> loadParts(String path, int slices) {
        // Each model element contributes one box, or one box per slice if it is rotated.
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        for (JsonElement value : elements(path, 0)) {
            JsonObject element = value.getAsJsonObject();
            JsonArray from = element.getAsJsonArray("from"), to = element.getAsJsonArray("to");
            // Model coordinates are in sixteenths, so "from" [4, 0, 4] and "to" [12, 16, 12]
            // become the box 0.25, 0, 0.25 to 0.75, 1, 0.75.
            AxisAlignedBB box = new AxisAlignedBB(from.get(0).getAsDouble() / 16.0, from.get(1).getAsDouble() / 16.0,
                from.get(2).getAsDouble() / 16.0, to.get(0).getAsDouble() / 16.0, to.get(1).getAsDouble() / 16.0,
                to.get(2).getAsDouble() / 16.0);
            // With slices below 1 a rotated element is kept unrotated. The one-argument overload
            // passes 1, so it still bounds a rotated element as one turned box.
            if (!element.has("rotation") || slices < 1) {
                result.add(box);
                continue;
            }
            // For example, a box 1.0 tall cut into 4 slices gives slices 0.25 tall, slice n
            // spanning n*0.25 to (n+1)*0.25 above the box bottom.
            double height = (box.field_72337_e - box.field_72338_b) / slices;
            for (int n = 0; n < slices; n++) {
                // For rotation about x or z, thinner slices follow the tilted element more closely
                // than one enclosing box.
                result.add(rotated(new AxisAlignedBB(box.field_72340_a, box.field_72338_b + n * height, box.field_72339_c,
                    box.field_72336_d, box.field_72338_b + (n + 1) * height, box.field_72334_f),
                    element.getAsJsonObject("rotation")));
            }
        }
        return result;
    }

    private static JsonArray elements(String path, int depth) {
        // Depth 0 is the requested model, so a chain of up to 16 parents is read before the lookup
        // is treated as a cycle.
        if (depth > 16) throw new IllegalArgumentException("Cyclic model " + path);
        // For example, "minecraft:block/cube" splits into namespace "minecraft" and path
        // "block/cube"; a path with no colon uses "evmevel".
        String namespace = path.contains(":") ? path.substring(0, path.indexOf(':')) : "evmevel";
        String source = path.contains(":") ? path.substring(path.indexOf(':') + 1) : path;
        try (InputStream stream = BlockLandingGear.class.getResourceAsStream(
                "/assets/" + namespace + "/models/" + source + ".json")) {
            // A missing resource yields no elements and so no boxes, without any error.
            if (stream == null) return new JsonArray();
            JsonObject root = new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // A model's own elements take priority over its parent's; a parent is read only when
            // the model has none.
            if (root.has("elements")) return root.getAsJsonArray("elements");
            return root.has("parent") ? elements(root.get("parent").getAsString(), depth + 1) : new JsonArray();
        } catch (IOException failure) {
            // Read failures are rethrown unchecked, carrying the model path.
            throw new IllegalStateException("Cannot read model " + path, failure);
        }
    }

    private static AxisAlignedBB rotated(AxisAlignedBB box, JsonObject rotation) {
        JsonArray origin = rotation.getAsJsonArray("origin");
        double px = origin.get(0).getAsDouble() / 16.0, py = origin.get(1).getAsDouble() / 16.0,
            pz = origin.get(2).getAsDouble() / 16.0;
        // The model stores the angle in degrees; the trigonometry needs radians.
        double angle = Math.toRadians(rotation.get("angle").getAsDouble());
        double cos = Math.cos(angle), sin = Math.sin(angle);
        String axis = rotation.get("axis").getAsString();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Bits 0, 1 and 2 of corner choose the min or max of x, y and z, so the eight values cover
        // every corner once.
        for (int corner = 0; corner < 8; corner++) {
            double dx = ((corner & 1) == 0 ? box.field_72340_a : box.field_72336_d) - px;
            double dy = ((corner & 2) == 0 ? box.field_72338_b : box.field_72337_e) - py;
            double dz = ((corner & 4) == 0 ? box.field_72339_c : box.field_72334_f) - pz;
            double x, y, z;
            // Any axis other than "x" or "y" is treated as z. For example, about y by 90 degrees,
            // a corner offset dx 0.5, dz 0 turns to x 0, z -0.5.
            if ("x".equals(axis)) { x = dx; y = dy * cos - dz * sin; z = dy * sin + dz * cos; }
            else if ("y".equals(axis)) { x = dx * cos + dz * sin; y = dy; z = -dx * sin + dz * cos; }
            else { x = dx * cos - dy * sin; y = dx * sin + dy * cos; z = dz; }
            // Adding the origin back puts each turned corner in block space; the running min and
            // max give the axis-aligned box around all eight.
            minX = Math.min(minX, x + px); maxX = Math.max(maxX, x + px);
            minY = Math.min(minY, y + py); maxY = Math.max(maxY, y + py);
            minZ = Math.min(minZ, z + pz); maxZ = Math.max(maxZ, z + pz);
        }
        return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** This cell's boxes in block space, facing north; the model parts unless overridden. */
    protected List<AxisAlignedBB> boxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        return parts;
    }

    /** This cell's boxes in block space, turned to the state's facing. */
    protected List<AxisAlignedBB> facedBoxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A state without a FACING property is treated as facing north, so its boxes are used
        // unturned.
        EnumFacing facing = state.func_177228_b().containsKey(FACING) ? (EnumFacing) state.func_177229_b(FACING) : EnumFacing.NORTH;
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        for (AxisAlignedBB box : boxes(state, world, pos)) result.add(PanelPlacement.rotateFromNorth(box, facing));
        return result;
    }

    /** The lowest point of this cell's geometry in world height; the cell's floor without any. */
    public double vehicleBottomY(IBlockAccess world, BlockPos pos) {
        // bottom stays infinite when there are no boxes, and that case is caught below.
        double bottom = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : facedBoxes(world.func_180495_p(pos), world, pos)) bottom = Math.min(bottom, box.field_72338_b);
        // For example, a lowest box bottom of 0.125 at y 64 gives 64.125; with no boxes the answer
        // is 64.
        return pos.func_177956_o() + (Double.isFinite(bottom) ? bottom : 0.0D);
    }

    /** The union of this cell's boxes; a full cell without any. */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        AxisAlignedBB result = null;
        // Union of all faced boxes; an empty list leaves result null and the full cell is used.
        for (AxisAlignedBB box : facedBoxes(state, world, pos)) result = result == null ? box : result.func_111270_a(box);
        return result == null ? field_185505_j : result;
    }

    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query,
        List<AxisAlignedBB> boxes, @Nullable Entity entity, boolean actual) {
        // Each faced box is offset to pos and kept only if it meets the query box.
        for (AxisAlignedBB box : facedBoxes(state, world, pos)) func_185492_a(pos, query, boxes, box);
    }

    /** The hit nearest to start over this cell's boxes. */
    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult nearest = null;
        for (AxisAlignedBB box : facedBoxes(state, world, pos)) {
            // Each box is traced on its own; squared distances from start pick the nearest hit.
            RayTraceResult hit = func_185503_a(pos, start, end, box);
            if (hit != null && (nearest == null
                || start.func_72436_e(hit.field_72307_f) < start.func_72436_e(nearest.field_72307_f))) nearest = hit;
        }
        // null when the ray misses every box, including when there are no boxes, so the ray passes
        // through the cell.
        return nearest;
    }

    /**
     * Not an opaque full cube, so neighbouring faces stay rendered around the partial geometry.
     */
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.CUTOUT; }
    /**
     * No face counts as solid for attachment, since the gear never fills a whole face.
     */
    @Override public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        return BlockFaceShape.UNDEFINED;
    }
}
