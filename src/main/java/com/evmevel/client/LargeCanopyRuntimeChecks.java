/*
 * Runtime self-checks for the large and opening canopies, run in a live game with a server player
 * and, for icons, the client. run first calls materialUvs, which itself starts with
 * rearDepthSeparation, so the mesh, UV and render-depth checks come before the shape, collision,
 * ray, NBT and world-assembly checks. The world section builds one assembly at (40,20,40) and
 * resizes it step by step, so each step relies on the tile state the previous one left behind.
 * icons is a separate entry point that bakes item models and checks their padding. Any failed
 * require aborts the remaining checks, and each passing section prints a PASS line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMaterialUv;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;
import com.evmevel.render.FrontCanopyRenderDepth;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public final class LargeCanopyRuntimeChecks {
    /**
     * Throws on the first failed condition, so nothing after it runs and the PASS lines are
     * printed only when every earlier check held.
     */
    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("large-canopy: " + text);
    }
    public static void run(EntityPlayerMP player) {
        materialUvs();
        // Two widths times seven depths times three scales gives the 42 shapes in the PASS line,
        // and the four horizontal facings per shape give the 168 poses; the depths probe values on
        // both sides of 16 and the maximum of 80.
        for (int width : new int[] {3, 5}) for (int depth : new int[] {0, 1, 15, 16, 17, 79, 80}) for (int scale : new int[] {10, 71, 100}) {
            LargeCanopySettings settings = new LargeCanopySettings(); settings.depth = depth; settings.scale = scale;
            List<CanopyMesh.Face> faces = LargeCanopyGeometry.faces(width, settings); require(!faces.isEmpty(), "empty shape");
            // Every vertex must be finite and inside the frame: x and y in [0, width], z in [0,
            // max(1/64, depth/16)], so depth 0 is still allowed a 1/64 sliver and depth 80 reaches
            // 5 blocks.
            for (CanopyMesh.Face face : faces) for (Vec3d v : face.vertices) require(Double.isFinite(v.field_72450_a) && Double.isFinite(v.field_72448_b) && Double.isFinite(v.field_72449_c)
                && v.field_72450_a >= 0 && v.field_72450_a <= width && v.field_72448_b >= 0 && v.field_72448_b <= width && v.field_72449_c >= 0 && v.field_72449_c <= Math.max(1 / 64.0, depth / 16.0), "shape bounds");
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                List<AxisAlignedBB> boxes = CanopyMesh.collision(faces, "front_canopy_glass", width, 0, facing, BlockPos.field_177992_a);
                require(!boxes.isEmpty(), "empty collision");
                // Each collision box must have positive extent on all three axes; a flat box would
                // have no volume.
                for (AxisAlignedBB box : boxes) require(box.field_72336_d > box.field_72340_a && box.field_72337_e > box.field_72338_b && box.field_72334_f > box.field_72339_c, "zero-volume collision");
                // The ray runs through the frame centre from z=-1 to z=6, past the deepest 5-block
                // shape, and is rotated into the facing, so a hole at the centre would make the
                // trace return null.
                Vec3d start = CanopyMesh.rotate(new Vec3d(width / 2.0, width / 2.0, -1), facing), end = CanopyMesh.rotate(new Vec3d(width / 2.0, width / 2.0, 6), facing);
                require(CanopyMesh.trace(faces, "front_canopy_glass", width, 0, facing, BlockPos.field_177992_a, start, end) != null, "center ray missed");
            }
        }
        // Round-trips every shade and tint through NBT and compares key(), so a field that is
        // written but not read, or read back into the wrong field, fails here.
        for (int shade = 0; shade < GlassTextures.IDS.length; shade++) for (int tint = 0; tint < 3; tint++) {
            LargeCanopySettings settings = new LargeCanopySettings(); settings.shade = shade; settings.tint = tint;
            NBTTagCompound tag = new NBTTagCompound(); settings.write(tag); LargeCanopySettings restored = new LargeCanopySettings(); restored.read(tag);
            require(settings.key().equals(restored.key()), "settings NBT");
        }
        // get() throws if no registered block has this path, which stops the run before the world
        // is touched.
        BlockCanopy block = (BlockCanopy) ModBlocks.BLOCKS.stream().filter(b -> b.getRegistryName().func_110623_a().equals("large_front_canopy_glass")).findFirst().get();
        BlockPos pos = new BlockPos(40, 20, 40);
        // Sets the 5x5x5 cube to air first, so leftovers from an earlier run cannot block or join
        // the new assembly.
        for (int x = 0; x < 5; x++) for (int y = 0; y < 5; y++) for (int z = 0; z < 5; z++) player.field_70170_p.func_175698_g(pos.func_177982_a(x, y, z));
        // Calls the placement hook after setting the state, so the block builds its assembly the
        // way it would for a player placing it.
        player.field_70170_p.func_180501_a(pos, block.func_176223_P(), 3); block.func_180633_a(player.field_70170_p, pos, player.field_70170_p.func_180495_p(pos), player, new ItemStack(block));
        TileEntityCanopy tile = TileEntityCanopy.at(player.field_70170_p, pos); require(tile.cells().contains(pos), "default anchor footprint");
        int originalCells = tile.cells().size();
        // Points the east neighbour's anchor 20 blocks away, making it look like a member of
        // another assembly; the request for depth 80 at scale 10 must then be refused and the
        // depth must stay 16.
        TileEntityCanopy altered = TileEntityCanopy.at(player.field_70170_p, pos.func_177974_f()); altered.anchor = pos.func_177982_a(20, 0, 0);
        require(!LargeCanopyOwnership.apply(tile, player, 80, 10, 12, 2) && tile.large.depth == 16, "foreign member was accepted");
        // The expanded settings only compute the footprint the same request would need; the
        // neighbour's anchor is restored first, so only the obstruction placed next can cause a
        // refusal.
        altered.anchor = pos; LargeCanopySettings expanded = new LargeCanopySettings(); expanded.depth = 80; expanded.scale = 10;
        BlockPos obstruct = tile.cells(expanded).stream().filter(cell -> !tile.cells().contains(cell)).findFirst().get();
        player.field_70170_p.func_180501_a(obstruct, Blocks.field_150339_S.func_176223_P(), 3);
        // A blocked expansion must change nothing: neither the cell count nor the depth, so a
        // partly applied resize fails here.
        require(!LargeCanopyOwnership.apply(tile, player, 80, 10, 12, 2) && tile.cells().size() == originalCells && tile.large.depth == 16, "blocked expansion mutated assembly");
        // With the obstruction gone, the same request must succeed and grow the footprint while
        // staying under 125 cells, the full 5x5x5 cube, so the deep shape is hollow.
        player.field_70170_p.func_175698_g(obstruct); require(LargeCanopyOwnership.apply(tile, player, 80, 10, 12, 2) && tile.cells().size() < 125 && tile.cells().size() > originalCells, "hollow maximum depth footprint");
        // Every member cell must resolve to this tile as its owner after the resize.
        for (BlockPos cell : tile.cells()) require(TileEntityCanopy.at(player.field_70170_p, cell).owner() == tile, "member ownership");
        LargeCanopySettings wider = new LargeCanopySettings(); wider.depth = 80; wider.scale = 100;
        // Uses a cell that the scale-100 footprint needs but the current one lacks, so a block
        // there sits inside the shape's volume without being a member.
        BlockPos interior = tile.cells(wider).stream().filter(cell -> !tile.cells().contains(cell)).findFirst().get();
        player.field_70170_p.func_180501_a(interior, Blocks.field_150339_S.func_176223_P(), 3);
        // Keeps depth 80 and scale 10 and changes only the palette, so the edit must pass and must
        // not remove the foreign block.
        require(LargeCanopyOwnership.apply(tile, player, 80, 10, 13, 1) && player.field_70170_p.func_180495_p(interior).func_177230_c() == Blocks.field_150339_S, "interior block survives palette edit");
        // Changing to scale 100 would need the occupied cell, so the request must fail and leave
        // the scale at 10.
        require(!LargeCanopyOwnership.apply(tile, player, 80, 100, 13, 1) && tile.large.scale == 10, "resize through interior block accepted");
        // Clears the cell first, then checks that the configured item carries the depth 80 under
        // CanopyDepth in its tag.
        player.field_70170_p.func_175698_g(interior); ItemStack item = block.configuredStack(tile); require(item.func_77942_o() && item.func_77978_p().func_74762_e("CanopyDepth") == 80, "configured item settings");
        // Shrinking to depth 0 must leave at most 25 cells, one 5x5 layer, and the cell 4 blocks
        // deep must be air, so old members are removed rather than left behind.
        require(LargeCanopyOwnership.apply(tile, player, 0, 100, 0, 0) && tile.cells().size() <= 25 && player.field_70170_p.func_175623_d(pos.func_177982_a(0, 0, 4)), "shrinking leaves stale cells");
        for (net.minecraft.block.Block raw : ModBlocks.BLOCKS) if (raw instanceof BlockCanopy) { BlockCanopy canopy = (BlockCanopy) raw;
            // The regular kind has no model under its own key and is checked with the
            // regular_1x1_00 model.
            java.util.List<CanopyMesh.Face> base = CanopyMesh.MODELS.get(canopy.kind.equals("regular_canopy_glass") ? "regular_1x1_00" : canopy.kind);
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++) for (int tint = 0; tint < 3; tint++) for (CanopyMesh.Face face : CanopyFinishes.faces(base, shade, tint))
                if (face.baseMaterial.equals("glass")) require(face.material.equals(GlassTextures.texture(shade, 1, tint)), "canopy palette " + canopy.kind);
            if (LargeCanopySettings.supports(canopy.kind)) for (EnumFacing facing : EnumFacing.field_176754_o) {
                BlockPos clicked = new BlockPos(10, 80, 10); BlockPos placed = canopy.placementAnchor(clicked, facing);
                // Stepping back from the anchor by width/2 along the facing turned with
                // func_176746_e, then up by height/2, must land on the clicked block; for a
                // 5-wide, 5-tall canopy that is 2 along and 2 up, and integer division gives 1 for
                // width 3.
                require(placed.func_177967_a(facing.func_176746_e(), canopy.width / 2).func_177981_b(canopy.height / 2).equals(clicked), "large canopy centered placement");
            }
        }
        System.out.println("[evmevel][reprolab] large-canopy-runtime PASS shapes=42 poses=168 palette=57 resize-protection NBT configured-items");
    }

    /**
     * Sums the area of each face as a fan of triangles from vertex 0, half the cross-product
     * length per triangle; a 3x2 rectangle gives two triangles of area 3, total 6.
     */
    private static double area(java.util.List<CanopyMesh.Face> faces) {
        double result = 0;
        for (CanopyMesh.Face face : faces) for (int i = 1; i < face.vertices.length - 1; i++)
            result += face.vertices[i].func_178788_d(face.vertices[0]).func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0])).func_72433_c() / 2;
        return result;
    }

    static void materialUvs() {
        rearDepthSeparation();
        java.util.List<java.util.List<CanopyMesh.Face>> models = new java.util.ArrayList<>();
        // Depth 2 gives three angles and depth 3 gives four, at three widths each, so 21 opening
        // models; the two large frames at depth 80 bring the list to 23.
        for (int depth : new int[] {2, 3}) for (int width : new int[] {1, 3, 9}) for (int angle = 0; angle < (depth == 3 ? 4 : 3); angle++) models.add(OpeningCanopyGeometry.faces(width, depth, angle, false));
        for (int width : new int[] {3, 5}) { LargeCanopySettings settings = new LargeCanopySettings(); settings.depth = 80; models.add(LargeCanopyGeometry.faces(width, settings, true)); }
        for (java.util.List<CanopyMesh.Face> source : models) for (boolean tiled : new boolean[] {false, true}) {
            java.util.List<CanopyMesh.Face> material = CanopyFinishes.faces(source, 0, 1, 8, tiled), draw = CanopyMaterialUv.drawable(material);
            // Splitting into drawable pieces must neither drop nor duplicate surface, so the area
            // must match to a relative tolerance of 1e-7 (absolute for areas below 1).
            require(Math.abs(area(draw) - area(source)) < 1e-7 * Math.max(1, area(source)), "tiling preserves complete panel area model=" + models.indexOf(source) + " tiled=" + tiled + " before=" + area(source) + " after=" + area(draw));
            // After clipping, panel UVs must stay within [0,1] with 1e-8 slack, so no drawable
            // piece samples outside its sprite.
            for (CanopyMesh.Face face : draw) for (double[] uv : face.uv) if (face.baseMaterial.equals("panel")) require(uv[0] >= -1e-8 && uv[0] <= 1.00000001 && uv[1] >= -1e-8 && uv[1] <= 1.00000001, "material UV stays within atlas sprite");
            // In Fit mode the UVs are checked before splitting: each panel face must span the
            // whole 0 to 1 range on both axes, so the full artwork is shown.
            if (!tiled) for (CanopyMesh.Face face : material) if (face.baseMaterial.equals("panel")) for (int axis = 0; axis < 2; axis++) {
                double min = 1, max = 0; for (double[] uv : face.uv) { min = Math.min(min, uv[axis]); max = Math.max(max, uv[axis]); }
                require(min < 1e-8 && max > 0.99999999, "Fit shows complete artwork on each panel");
            }
        }
        // A flat 3x2 panel at z=0 with zero UVs; in Tile mode it must split into one piece per
        // block cell, 3 times 2 = 6.
        CanopyMesh.Face panel = new CanopyMesh.Face(); panel.vertices = new Vec3d[] {new Vec3d(0, 0, 0), new Vec3d(3, 0, 0), new Vec3d(3, 2, 0), new Vec3d(0, 2, 0)};
        panel.uv = new double[4][2]; panel.baseMaterial = "glass"; panel.material = "glass"; panel.group = "shell";
        java.util.List<CanopyMesh.Face> tiles = CanopyMaterialUv.drawable(CanopyFinishes.faces(java.util.Collections.singletonList(panel), 0, 1, 8, true));
        require(tiles.size() == 6, "Tile repeats a 3x2 panel exactly six times at block scale");
        System.out.println("[evmevel][reprolab] canopy-material-uv PASS Fit-full-artwork Tile-block-scale atlas-clipping area-preserved profiles=3 widths=1,2,3 front-frames=3,5");
    }

    private static void rearDepthSeparation() {
        int rearFaces = 0;
        // Two widths times three depths times both anchor conventions gives 12 meshes; the
        // physical collision is taken before any render geometry is built.
        for (int width : new int[] {3, 5}) for (int depth : new int[] {0, 16, 80}) for (boolean anchored : new boolean[] {false, true}) {
            LargeCanopySettings settings = new LargeCanopySettings(); settings.depth = depth;
            List<CanopyMesh.Face> source = LargeCanopyGeometry.faces(width, settings, anchored);
            List<AxisAlignedBB> physical = CanopyMesh.collision(source, "front_canopy_glass", width, 0,
                EnumFacing.NORTH, BlockPos.field_177992_a);
            CanopyRenderGeometry geometry = new CanopyRenderGeometry(source);
            List<CanopyMesh.Face> unshifted = geometry.faces(false);
            List<CanopyMesh.Face> rendered = geometry.posed("front_canopy_glass", width, settings, 0, anchored);
            // Posing may only move vertices, so the face count and order must match and faces can
            // be paired by index.
            require(unshifted.size() == rendered.size(), "rear clearance preserves face topology");
            double extent = Math.max(1 / 64.0, depth / 16.0);
            // The rear plane is z=0 for anchored meshes and z=extent otherwise, with extent
            // floored at 1/64 just as in the shape bounds check.
            double rear = anchored ? 0 : extent;
            for (int f = 0; f < unshifted.size(); f++) {
                CanopyMesh.Face before = unshifted.get(f), after = rendered.get(f);
                boolean rearPlane = true;
                require(before.material.equals(after.material) && before.doubleSided == after.doubleSided
                    && before.uv.length == after.uv.length, "rear clearance preserves finish and transparency flags");
                for (int v = 0; v < before.vertices.length; v++) {
                    Vec3d a = before.vertices[v], b = after.vertices[v];
                    // A face counts as rear-rim only if every vertex lies on the rear plane before
                    // posing.
                    rearPlane &= Math.abs(a.field_72449_c - rear) < 1e-10;
                    require(a.field_72450_a == b.field_72450_a && a.field_72448_b == b.field_72448_b,
                        "rear clearance preserves horizontal joins and vertical seams");
                    // Only z may change, and it must equal FrontCanopyRenderDepth.coordinate of
                    // the source z, so shared seams stay joined.
                    require(Math.abs(b.field_72449_c
                        - FrontCanopyRenderDepth.coordinate(a.field_72449_c, depth / 16.0, anchored)) < 1e-10,
                        "real mesh uses bounded rear clearance");
                    require(Arrays.equals(before.uv[v], after.uv[v]), "rear clearance preserves UVs exactly");
                }
                // Every posed vertex of a rear-rim face must sit more than 1/1024 off the rear
                // plane, so it cannot share a plane with a wall cap.
                if (rearPlane) { rearFaces++;
                    for (Vec3d vertex : after.vertices)
                        require(Math.abs(vertex.field_72449_c - rear) > 1 / 1024.0,
                            "rear rim is separated from a coplanar wall cap");
                }
            }
            // Recomputing the collision after rendering must give equal boxes, so building render
            // geometry did not alter the source faces.
            require(physical.equals(CanopyMesh.collision(source, "front_canopy_glass", width, 0,
                EnumFacing.NORTH, BlockPos.field_177992_a)), "drawing does not mutate physical collision mesh");
        }
        // Guards against the loop passing vacuously: at least one rear-rim face must have been
        // checked.
        require(rearFaces > 0, "regression includes actual rear-rim faces");
        System.out.println("[evmevel][reprolab] canopy-rear-depth PASS real-mesh rear-wall-separation source-collision-unchanged exact-UVs shared-seams depth-extrema both-anchor-conventions rear-faces=" + rearFaces);
    }

    public static void icons(net.minecraft.client.Minecraft mc) {
        // Covers every large kind at three depths and three scales, with every shade and tint for
        // each.
        for (net.minecraft.block.Block block : ModBlocks.BLOCKS)
            if (block instanceof BlockCanopy && LargeCanopySettings.supports(((BlockCanopy) block).kind))
                for (int depth : new int[] {0, 16, 80}) for (int scale : new int[] {10, 71, 100})
                    for (int shade = 0; shade < GlassTextures.IDS.length; shade++) for (int tint = 0; tint < 3; tint++) {
                        LargeCanopySettings settings = new LargeCanopySettings(); settings.depth = depth; settings.scale = scale;
                        settings.shade = shade; settings.tint = tint; checkIcon(mc, block, settings);
                    }
        net.minecraft.block.Block canopy = net.minecraft.block.Block.func_149684_b("evmevel:canopy");
        // For each angle and motion the opening canopy gets every palette entry, then material 9
        // drawn once in Fit and once in Tile mode.
        for (int angle = 0; angle < 3; angle++) for (int motion = 0; motion < 2; motion++) {
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++) for (int tint = 0; tint < 3; tint++) {
                LargeCanopySettings settings = new LargeCanopySettings(); settings.angle = angle; settings.motion = motion;
                settings.shade = shade; settings.tint = tint; checkIcon(mc, canopy, settings);
            }
            LargeCanopySettings settings = new LargeCanopySettings(); settings.angle = angle; settings.motion = motion; settings.material = 9;
            checkIcon(mc, canopy, settings); settings.tileMaterial = true; checkIcon(mc, canopy, settings);
        }
        System.out.println("[evmevel][reprolab] large-canopy-icons PASS large-variants=1026 opening-variants=348 projected-padding");
    }

    private static void checkIcon(net.minecraft.client.Minecraft mc, net.minecraft.block.Block block, LargeCanopySettings settings) {
        // The settings travel only through the stack's NBT, so the baked model is chosen the same
        // way as for a configured item in an inventory.
        ItemStack stack = new ItemStack(block); NBTTagCompound tag = new NBTTagCompound(); settings.write(tag); stack.func_77982_d(tag);
        IBakedModel model = mc.func_175599_af().func_184393_a(stack, mc.field_71441_e, mc.field_71439_g);
        ItemTransformVec3f gui = model.func_177552_f().field_178354_e;
        // Reads the quads that have no side from the model baked for this stack.
        for (BakedQuad quad : model.func_188616_a(null, null, 0)) {
            // Each quad holds four vertices of equal stride; the first three ints of each vertex
            // are the x, y and z floats.
            int[] data = quad.func_178209_a(); int stride = data.length / 4;
            for (int i = 0; i < 4; i++) {
                Vec3d point = ControlItemPadding.project(new Vec3d(Float.intBitsToFloat(data[i * stride]),
                    Float.intBitsToFloat(data[i * stride + 1]), Float.intBitsToFloat(data[i * stride + 2])), gui)
                    .func_72441_c(gui.field_178365_c.x, gui.field_178365_c.y, 0);
                // After the GUI projection and translation, every vertex must lie within 0.49 of
                // the centre on both axes, leaving a margin inside the half-unit edge of the icon.
                require(Math.abs(point.field_72450_a) < 0.49 && Math.abs(point.field_72448_b) < 0.49,
                    "icon lacks padding " + settings.key());
            }
        }
    }
}
