/*
 * Builds small ramp test scenes off-world, renders them through the real tile and vehicle
 * renderers into an offscreen framebuffer, and checks the pixels before saving screenshot
 * montages. `fixture` makes a staging `VehicleWorld` from a ramp controller and six source cells,
 * then a view world of controlled-ramp parts posed along the motion. `draw` and `drawCaptured`
 * render those scenes over a known checker backdrop, and each check compares pixel counts against
 * thresholds. `tick` is polled until the prerequisite checks report ready, then runs the facing
 * matrix and the grouped subchecks. The static `done` flag is cleared by `begin` and set only
 * after every subcheck passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampStairs;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

/** Client render checks for ramp and Moat parts, written out as screenshots. */
final class MoatVisualChecks {
    private MoatVisualChecks() {}
    /**
     * Edge length in pixels of every capture and montage tile; with the ±3.5 view extent one
     * checker quad of 0.35 units covers 320 × 0.35 / 7 = 16 pixels.
     */
    private static final int SIZE = 320;
    /**
     * Set only after a full passing run, so later `tick` calls return true at once; `begin` clears
     * it.
     */
    private static boolean done;

    /**
     * Every check failure goes through here, so all messages share the "Moat visual:" prefix and
     * surface as IllegalStateException.
     */
    private static void require(boolean yes, String message) {
        if (!yes) throw new IllegalStateException("Moat visual: " + message);
    }

    /**
     * Runs the three server-side runtime checks as one task scheduled on the integrated server,
     * for the server world at index 0 and the first listed player; waiting on the returned future
     * blocks the caller and lets a failure inside the task surface here.
     */
    static void begin(Minecraft mc) throws Exception {
        done = false;
        mc.func_71401_C().func_152344_a(() -> {
            MoatRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
            RampGlassRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
            StairRampRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
        }).get();
    }

    /**
     * Convenience overload with no source material, so the source cells become programmable blocks
     * carrying the housing that the gold pixel test looks for.
     */
    private static VehicleWorld fixture(Minecraft mc, EnumFacing face, double pose, int start, int end) {
        return fixture(mc, face, pose, start, end, null);
    }

    /**
     * Defaults to mode 6 (Moat) with tiled slab sides.
     */
    private static VehicleWorld fixture(Minecraft mc, EnumFacing face, double pose, int start, int end,
                                        IBlockState sourceState) {
        return fixture(mc, face, pose, start, end, sourceState, 6, true);
    }

    /**
     * Defaults to 8 tread pixels per section.
     */
    private static VehicleWorld fixture(Minecraft mc, EnumFacing face, double pose, int start, int end,
                                        IBlockState sourceState, int mode, boolean tiledSides) {
        return fixture(mc, face, pose, start, end, sourceState, mode, tiledSides, 8);
    }

    /**
     * Builds the render scene: a staging world holding a controller at (5,2,5) plus six source
     * cells, whose endpoint listing seeds a view world filled with posed controlled-ramp parts.
     * Mode 6 is Moat, 2 and 3 set elevator, 1 and 3 set extendSegments, and 4 and 5 become
     * escalator 1 and 2 on each part; start and end are half-step offsets. For Moat mode at zero
     * offsets and pose 0 or 1 it also checks the union of the part boxes against the expected 2x3
     * shape.
     */
    private static VehicleWorld fixture(Minecraft mc, EnumFacing face, double pose, int start, int end,
                                        IBlockState sourceState, int mode, boolean tiledSides, int pixels) {
        List<VehicleStructure.Cell> originals = new ArrayList<>();
        BlockPos root = new BlockPos(5, 2, 5);
        // The structure origin always holds a pilot seat; this cell and the root are the two that
        // are later skipped as ramp sources.
        originals.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        TileEntityRampController controller = new TileEntityRampController();
        controller.func_174878_a(root);
        // Only mode 6 is Moat; mode 3 sets both elevator and extendSegments.
        controller.moat = mode == 6;
        controller.elevator = mode == 2 || mode == 3;
        controller.extendSegments = mode == 1 || mode == 3;
        // The controller is serialised first and the tread size and offsets are then written
        // straight into its NBT, so they override whatever the controller saved.
        NBTTagCompound data = controller.func_189515_b(new NBTTagCompound());
        data.func_74768_a("TreadPixels", pixels);
        data.func_74768_a("StartOffsetHalfSteps", start);
        data.func_74768_a("EndOffsetHalfSteps", end);
        originals.add(new VehicleStructure.Cell(root,
            ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, face),
            data));
        // Three rows by two lanes gives six source cells.
        for (int row = 1; row <= 3; row++) {
            for (int lane = 0; lane < 2; lane++) {
                // In Moat mode the rows stack vertically in the block just ahead of the root;
                // otherwise they run 1 to 3 blocks out along the facing. Each lane steps once to
                // the side.
                BlockPos p = (mode == 6 ? root.func_177972_a(face).func_177981_b(row - 1) : root.func_177967_a(face, row)).func_177967_a(face.func_176746_e(), lane);
                TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
                tile.func_174878_a(p);
                // Every source tile gets the same housing choice, which the gold pixel test relies
                // on when no source state is given.
                tile.setHousingTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150340_R)));
                tile.setSlabTileSides(tiledSides);
                // Programmable stairs also get a side texture, so the stretch/tile side option has
                // a visible surface to change.
                if (sourceState != null && sourceState.func_177230_c() instanceof BlockProgrammableStairs) {
                    tile.setSideTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150336_V)));
                }
                // Tile NBT is attached when there is no source state or when the source is
                // programmable stairs; other given states, such as glass or vanilla stairs, are
                // stored without tile data.
                originals.add(new VehicleStructure.Cell(p, sourceState == null ? ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P() : sourceState,
                    sourceState != null && !(sourceState.func_177230_c() instanceof BlockProgrammableStairs) ? null : tile.func_189515_b(new NBTTagCompound())));
            }
        }
        // This staging world is used only to list the controller's endpoint cells and to capture
        // stair sources; the rendered scene is the separate view world built below.
        VehicleWorld staging = new VehicleWorld(mc.field_71441_e,
            new VehicleStructure(originals, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        // The cast assumes the structure created a ramp controller tile at the root.
        TileEntityRampController ramp = (TileEntityRampController) staging.func_175625_s(root);
        Map<BlockPos, VehicleStructure.Cell> cells = new LinkedHashMap<>();
        // Keyed by position, so a cell from the second endpoint replaces one at the same spot from
        // the first while keeping the first one's map order. If neither endpoint lists a cell, the
        // template lookup below throws NoSuchElementException.
        for (VehicleStructure.Cell cell : ramp.vehicleEndpoint(false)) cells.put(cell.pos, cell);
        for (VehicleStructure.Cell cell : ramp.vehicleEndpoint(true)) cells.put(cell.pos, cell);
        // Fill the test volume with controlled-ramp parts copied from the first endpoint cell;
        // in Moat mode only cells reserved by the sweep get a part.
        VehicleStructure.Cell template = cells.values().iterator().next();
        // Each generated part starts from a copy of this NBT, so the per-position fields below
        // must overwrite the template's own.
        NBTTagCompound partData = template.tileData();
        // The box runs from root−(4,2,4) to root+(4,7,4), that is x 1–9, y 0–9, z 1–9: 810
        // positions. Outside Moat mode every position gets a part, overwriting any endpoint cell
        // already there.
        for (BlockPos p : BlockPos.func_177980_a(root.func_177982_a(-4, -2, -4), root.func_177982_a(4, 7, 4))) {
            if (mode == 6) {
                boolean reserved = false;
                for (AxisAlignedBB swept : ramp.vehicleMoatSweep())
                    if (swept.func_186662_g(-1e-8).func_72326_a(new AxisAlignedBB(p))) { reserved = true; break; }
                if (!reserved) continue;
            }
            // The template is copied per cell, so the shared NBT is never edited in place.
            NBTTagCompound copy = partData.func_74737_b();
            copy.func_74768_a("x", p.func_177958_n()); copy.func_74768_a("y", p.func_177956_o()); copy.func_74768_a("z", p.func_177952_p());
            // The journal origin is removed so that the copy does not carry the template's value.
            copy.func_82580_o("RampJournalOrigin");
            // Row is the distance along the facing from the nearest source row, using the dot
            // product of position and facing. For SOUTH (z step +1) in Moat mode the source is
            // (5,2,6), so min = 6 and a cell at z = 8 gets Row 2. For NORTH the rows at z 4, 3, 2
            // give −4, −3, −2, so min = −4 and z = 2 also gives Row 2.
            int min = Integer.MAX_VALUE;
            for (int row = 1; row <= 3; row++) {
                BlockPos source = mode == 6 ? root.func_177972_a(face) : root.func_177967_a(face, row);
                min = Math.min(min, source.func_177958_n() * face.func_82601_c()
                    + source.func_177952_p() * face.func_82599_e());
            }
            copy.func_74768_a("Row", p.func_177958_n() * face.func_82601_c() + p.func_177952_p() * face.func_82599_e() - min);
            cells.put(p, new VehicleStructure.Cell(p,
                ModBlocks.CONTROLLED_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, face), copy));
        }
        // Restores the seat at the origin, replacing anything the endpoint listing put there, so
        // the view structure keeps the same origin cell as the staging one.
        cells.put(BlockPos.field_177992_a, new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        VehicleWorld view = new VehicleWorld(mc.field_71441_e,
            new VehicleStructure(new ArrayList<>(cells.values()), BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        // Rows are counted along the facing from the nearest source row.
        int sourceMin = Integer.MAX_VALUE;
        for (int row = 1; row <= 3; row++) {
            BlockPos p = mode == 6 ? root.func_177972_a(face) : root.func_177967_a(face, row);
            sourceMin = Math.min(sourceMin, p.func_177958_n() * face.func_82601_c()
                + p.func_177952_p() * face.func_82599_e());
        }
        // Union of all part boxes in world coordinates; it stays null if no part has geometry or
        // the mode is not Moat.
        AxisAlignedBB total = null;
        for (TileEntity raw : view.tiles.values()) {
            if (!(raw instanceof TileEntityControlledRamp)) continue;
            TileEntityControlledRamp part = (TileEntityControlledRamp) raw;
            // The row is reset on the tile itself using the same dot-product formula as the NBT
            // Row field above.
            part.row = part.func_174877_v().func_177958_n() * face.func_82601_c()
                + part.func_174877_v().func_177952_p() * face.func_82599_e() - sourceMin;
            part.escalator = mode == 4 ? 1 : mode == 5 ? 2 : 0;
            // Both collections are cleared before refilling, so each part ends up with exactly the
            // six selector cells as its sources, whatever the template held.
            part.origins.clear();
            part.sourceTileTags.clear();
            for (VehicleStructure.Cell source : originals) {
                if (source.pos.equals(root) || source.pos.equals(BlockPos.field_177992_a)) continue;
                part.origins.add(source.pos);
                // Sources that `RampStairs` supports are captured from the staging world; the
                // others use their stored tile NBT, which is null for plain states like glass, and
                // those are skipped below.
                NBTTagCompound saved = RampStairs.supported(source.state)
                    ? RampStairs.capture(staging, source.pos) : source.tileData();
                if (saved != null) part.sourceTileTags.put(source.pos, saved);
            }
            // Move each part to the requested pose.
            part.move(true, pose, view.func_82737_E(), 60, false);
            // After moving, each part must keep the Moat flag for its mode, source height 2 (the
            // root's y), and a position minus its row that lands back on the source minimum.
            require(part.moat == (mode == 6) && part.sourceY == 2
                && part.func_174877_v().func_177958_n() * face.func_82601_c()
                + part.func_174877_v().func_177952_p() * face.func_82599_e() - part.row == sourceMin,
                "synthetic parts retain one source hinge and height");
            // Only Moat mode collects the union, and only Moat mode uses it below.
            if (mode == 6) for (AxisAlignedBB box : part.boxes(0)) {
                AxisAlignedBB absolute = box.func_186670_a(part.func_174877_v());
                total = total == null ? absolute : total.func_111270_a(absolute);
            }
        }
        // The shape check runs only for Moat mode with no offsets at a fully closed or open pose,
        // and only for sources that `RampStairs` does not support.
        if (mode == 6 && start == 0 && end == 0 && (pose == 0 || pose == 1) && !RampStairs.supported(sourceState == null
            ? ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P() : sourceState)) {
            require(total != null, "Moat endpoint has geometry");
            // "along" is the extent on the facing's axis and "width" the extent across it, so one
            // check serves all four facings.
            double along = face.func_176740_k() == EnumFacing.Axis.X ? total.field_72336_d - total.field_72340_a
                : total.field_72334_f - total.field_72339_c;
            double width = face.func_176740_k() == EnumFacing.Axis.X ? total.field_72334_f - total.field_72339_c
                : total.field_72336_d - total.field_72340_a;
            // Pose 0 must give a wall 2 wide, 1 deep and 3 tall; pose 1 must give a deck 2 wide, 3
            // long and 1 tall, all within 1e-6.
            require(Math.abs(width - 2) < 1e-6 && Math.abs(along - (pose == 0 ? 1 : 3)) < 1e-6
                && Math.abs(total.field_72337_e - total.field_72338_b - (pose == 0 ? 3 : 1)) < 1e-6,
                "Moat endpoint is upright2x3 wall or horizontal2x3 deck: " + total);
        }
        // Sets the view world's origin from the client player's current position.
        view.origin = mc.field_71439_g.func_180425_c();
        return view;
    }

    /**
     * Default draw that requires the gold housing to be visible.
     */
    private static BufferedImage draw(Minecraft mc, VehicleWorld view, EnumFacing face) {
        return draw(mc, view, face, true);
    }

    /**
     * The backdrop colours never pass this test, since their red values (0x1E and 0x37) are below
     * 70 and their blue values are high. A pixel such as r=200, g=160, b=40 passes because 200 >
     * 52 and 160 > 48.
     */
    private static boolean gold(int color) {
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        // Bright pixels with red and green well above blue count as gold.
        return r > 70 && g > 55 && r > b * 1.3 && g > b * 1.2;
    }

    /**
     * Screen-space reference for the backdrop: alternating 16-pixel squares of two blues, starting
     * with the darker one at the top-left.
     */
    private static int checker(int x, int y) { return ((x / 16 + y / 16) & 1) == 0 ? 0x1E4682 : 0x3773B9; }

    /**
     * Draws a 20 × 20 grid of 0.35-unit quads that covers the whole ±3.5 view, so pixel (x, y) of
     * a capture shows `checker(x, y)` wherever nothing covers it. The glass and captured checks
     * depend on this exact match.
     */
    private static void background() {
        // The modelview is reset so that the quads stay screen-aligned whatever rotation the
        // caller has applied.
        GlStateManager.func_179096_D();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        GlStateManager.func_179084_k();
        // Texturing, lighting, depth testing and blending are off, and the colour is set to white,
        // so the quads keep the exact checker RGB values.
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // Grid cell x, y maps to pixel (16x, 16y), so its colour matches `checker` for every pixel
        // in that square.
        for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) {
            int color = checker(x * 16, y * 16);
            // Rows are built downward from the top edge at 3.5, matching the image's top-to-bottom
            // pixel rows.
            double left = -3.5 + x * 0.35, top = 3.5 - y * 0.35;
            int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
            buffer.func_181662_b(left, top - 0.35, -20).func_181669_b(r, g, b, 255).func_181675_d();
            buffer.func_181662_b(left + 0.35, top - 0.35, -20).func_181669_b(r, g, b, 255).func_181675_d();
            buffer.func_181662_b(left + 0.35, top, -20).func_181669_b(r, g, b, 255).func_181675_d();
            buffer.func_181662_b(left, top, -20).func_181669_b(r, g, b, 255).func_181675_d();
        }
        Tessellator.func_178181_a().func_78381_a();
        // Depth testing and texturing are switched back on for the scene rendered next.
        GlStateManager.func_179126_j();
        GlStateManager.func_179098_w();
    }

    /**
     * Renders every controlled-ramp part that has geometry into a fresh 320-pixel framebuffer with
     * a fixed camera and reads the pixels back. The shared tile-entity dispatcher's world and
     * static offsets are swapped for the duration of the call, and the `finally` block restores
     * them along with the GL matrices and attributes.
     */
    private static BufferedImage draw(Minecraft mc, VehicleWorld view, EnumFacing face, boolean expectGold) {
        // A new framebuffer per call; it is released in the `finally` block.
        Framebuffer target = new Framebuffer(SIZE, SIZE, true);
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        // The dispatcher is shared with normal rendering, so its world and three offsets are saved
        // here and restored afterwards.
        World previous = dispatcher.field_147550_f;
        double oldX = dispatcher.field_147560_j, oldY = dispatcher.field_147561_k, oldZ = dispatcher.field_147558_l;
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The view spans ±3.5 units on both axes with a depth range of ±30, which is what ties the
        // backdrop quads to 16-pixel squares.
        GlStateManager.func_179130_a(-3.5, 3.5, -3.5, 3.5, -30, 30);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            target.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // The clear colour is near black, so uncovered areas outside the backdrop fail the
            // gold test.
            GlStateManager.func_179082_a(0.04F, 0.05F, 0.07F, 1);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179098_w();
            background();
            GlStateManager.func_179096_D();
            // A 22° tilt plus a yaw of 28° minus the facing's angle shows each facing from the
            // same relative viewpoint. The translation of −5.5, −4, −5.5 brings the area around
            // the root at (5,2,5) into view.
            GlStateManager.func_179114_b(22, 1, 0, 0);
            GlStateManager.func_179114_b(28 - face.func_185119_l(), 0, 1, 0);
            GlStateManager.func_179137_b(-5.5, -4, -5.5);
            // The dispatcher's world is pointed at the view world while its parts render, then
            // restored.
            dispatcher.field_147550_f = view;
            dispatcher.field_147560_j = 12; dispatcher.field_147561_k = 10; dispatcher.field_147558_l = 12;
            int nonempty = 0;
            for (TileEntity raw : view.tiles.values()) {
                if (!(raw instanceof TileEntityControlledRamp)) continue;
                TileEntityControlledRamp part = (TileEntityControlledRamp) raw;
                // Parts with no geometry at partial tick 0 are neither rendered nor counted.
                if (part.geometry(0).isEmpty()) continue;
                nonempty++;
                // The cast means any other registered renderer for this tile fails here with a
                // ClassCastException rather than at the null check.
                TEControlledRamp renderer = (TEControlledRamp) dispatcher.func_147547_b(part);
                require(renderer != null, "TESR registered");
                // Each part is drawn at its raw block coordinates with partial tick 0 and alpha 1.
                renderer.func_192841_a(part, part.func_174877_v().func_177958_n(),
                    part.func_174877_v().func_177956_o(), part.func_174877_v().func_177952_p(), 0, -1, 1);
            }
            require(nonempty > 0, "fixture has visible geometry");
            GL11.glFinish();
            // `glFinish` above makes sure all drawing has completed before the framebuffer is
            // read.
            BufferedImage result = ScreenShotHelper.func_186719_a(SIZE, SIZE, target);
            int gold = 0;
            // More than 100 gold pixels (about 0.1% of the 102,400) counts as the saved housing
            // texture having reached the screen.
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) if (gold(result.getRGB(x, y))) gold++;
            if (expectGold) require(gold > 100, "actual saved gold surface rendered pixels=" + gold);
            return result;
        } finally {
            // Restored before the matrix pops, so a failed `require` inside the `try` still leaves
            // the dispatcher as it was found.
            dispatcher.field_147550_f = previous;
            dispatcher.field_147560_j = oldX; dispatcher.field_147561_k = oldY; dispatcher.field_147558_l = oldZ;
            // The modelview pop comes first while that matrix is still current; the mode then
            // switches to pop the projection and returns to modelview.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            // The temporary framebuffer is released and the main one rebound, so later game
            // rendering targets the screen again.
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Polled repeatedly: it returns false until the three prerequisite checks report finished,
     * then runs the whole visual suite once, and returns true on every call after a pass.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        // The prerequisites are checked in order, and a false result from any of them stops this
        // tick before any rendering happens.
        if (!CanopyChunkOrderChecks.tick(mc)) return false;
        if (!SharedCanopyRetractionChecks.tick(mc)) return false;
        if (!VehicleMoatTransferRuntimeChecks.tick(mc)) return false;
        // Clears and logs any GL errors left over from earlier code, so the ones logged later
        // belong to this suite.
        glCheckpoint("matrix entry / preexisting");
        GuiOptionCycleRuntimeChecks.checkMoatMode(mc);
        // The montage holds five columns by four facings, each tile with a 24-pixel caption band:
        // 1600 × 1376 pixels.
        BufferedImage montage = new BufferedImage(SIZE * 5, (SIZE + 24) * 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = montage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        int row = 0;
        // One row per horizontal facing.
        for (EnumFacing face : EnumFacing.field_176754_o) {
            // Column 0's image is kept as the reference for the later columns in the same row.
            BufferedImage closed = null;
            for (int col = 0; col < 5; col++) {
                // Column to setup: 0 → pose 0, 1 → 0.5, 2 → 1, 3 → pose 0 with start −1 half step
                // (label "stored −0.5"), 4 → pose 1 with end 3 half steps (label "deployed +1.5").
                double pose = col < 3 ? col * 0.5 : col == 3 ? 0 : 1;
                int start = col == 3 ? -1 : 0, end = col == 4 ? 3 : 0;
                BufferedImage image = draw(mc, fixture(mc, face, pose, start, end), face);
                if (col == 0) closed = image; else {
                    int changed = 0;
                    // Exact RGB inequality is counted, and each non-closed column must differ from
                    // the closed image in more than 100 pixels.
                    for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) if (closed.getRGB(x, y) != image.getRGB(x, y)) changed++;
                    require(changed > 100, "pose or signed offset visibly changed: " + face + " column=" + col);
                }
                g.drawImage(image, col * SIZE, row * (SIZE + 24) + 24, null);
                // The caption baseline at y = 17 falls inside the 24-pixel band above each image.
                g.drawString(face + " " + new String[]{"closed", "midpoint", "open", "stored -0.5", "deployed +1.5"}[col], col * SIZE + 6, row * (SIZE + 24) + 17);
            }
            row++;
        }
        g.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_cardinal_endpoints.png"));
        glCheckpoint("gold endpoint matrix complete");
        // Every subcheck runs even if an earlier one fails; the first failure is rethrown
        // with the later ones attached as suppressed exceptions.
        Exception[] failure = {null};
        // The shared array lets `collect` record the first failure across calls.
        collect("vertical tread sections", () -> verticalSections(mc, output), failure);
        collect("ordinary Ramp endpoint parity", () -> endpointParity(mc, output), failure);
        collect("glass transmission", () -> glass(mc, output), failure);
        collect("captured glass order", () -> capturedGlass(mc, output), failure);
        collect("stair shapes", () -> stairs(mc, output), failure);
        collect("stair side mapping", () -> stairFinishes(mc, output), failure);
        // On failure `done` stays false and the exception propagates, with later failures attached
        // as suppressed.
        if (failure[0] != null) throw failure[0];
        done = true;
        System.out.println("[evmevel][reprolab] moat-client PASS textured-TESR cardinal closed-mid-open"
            + " signed-offsets source-material screenshots");
        return true;
    }

    /**
     * Lets the checks be passed as lambdas that throw checked exceptions.
     */
    private interface VisualCheck { void run() throws Exception; }

    /** Runs one visual subcheck and records its failure without stopping the others. */
    private static void collect(String label, VisualCheck check, Exception[] failure) {
        // GL errors are drained before and after each subcheck, so a logged error can be traced to
        // the subcheck that produced it.
        glCheckpoint("before " + label + " / preexisting");
        try { check.run(); }
        catch (Exception error) {
            System.err.println("[evmevel][reprolab] moat-visual-subcheck FAIL " + label);
            error.printStackTrace();
            // Keeps the first error as the one that will be thrown and attaches the rest to it in
            // order.
            if (failure[0] == null) failure[0] = error; else failure[0].addSuppressed(error);
        } finally { glCheckpoint("after " + label); }
    }

    private static void glCheckpoint(String label) {
        // Drain pending GL errors (at most sixteen are logged) and tag each with its context.
        int code, drained = 0;
        // `glGetError` is read before the counter test, so once sixteen errors have been logged a
        // seventeenth read ends the loop without being printed.
        while ((code = GL11.glGetError()) != GL11.GL_NO_ERROR && drained++ < 16) {
            String name = code == 0x0500 ? "invalid-enum" : code == 0x0501 ? "invalid-value"
                : code == 0x0502 ? "invalid-operation" : code == 0x0503 ? "stack-overflow"
                : code == 0x0504 ? "stack-underflow" : code == 0x0505 ? "out-of-memory"
                : code == 0x0506 ? "invalid-framebuffer" : "unknown";
            System.out.println("[evmevel][reprolab] moat-gl-check context=" + label
                + " code=" + code + " hex=0x" + Integer.toHexString(code) + " " + name);
        }
        // A zero line is logged only when the first read already found no error.
        if (drained == 0)
            System.out.println("[evmevel][reprolab] moat-gl-check context=" + label + " code=0");
    }

    /**
     * For SOUTH at the stored (row 0) and deployed (row 1) poses, it renders the gold housing,
     * plain glass and red-tinted stained glass, then checks, inside the gold silhouette, that the
     * plain glass shows the exact backdrop and the stained glass tints it while keeping the
     * checker contrast.
     */
    private static void glass(Minecraft mc, File output) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 3, (SIZE + 24) * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = montage.createGraphics();
        graphics.setColor(Color.WHITE);
        for (int row = 0; row < 2; row++) {
            double pose = row;
            EnumFacing face = EnumFacing.SOUTH;
            // The gold render only marks which pixels the bridge covers; the glass renders below
            // skip the gold requirement.
            BufferedImage opaque = draw(mc, fixture(mc, face, pose, 0, 0), face);
            BufferedImage plain = draw(mc, fixture(mc, face, pose, 0, 0, Blocks.field_150359_w.func_176223_P()), face,
                false);
            BufferedImage stained = draw(mc, fixture(mc, face, pose, 0, 0, Blocks.field_150399_cn.func_176203_a(14)),
                face, false);
            int covered = 0, transmitted = 0, tinted = 0, dark = 0, light = 0;
            long darkGreen = 0, lightGreen = 0;
            // Only pixels covered by the gold render are compared against the glass renders.
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                // Pixels outside the gold silhouette would trivially show the backdrop, so they
                // are skipped.
                if (!gold(opaque.getRGB(x, y))) continue;
                covered++;
                int expected = checker(x, y);
                // `getRGB` includes alpha in the top byte, so it is masked off before the exact
                // comparison with the checker colour.
                int p = plain.getRGB(x, y) & 0xFFFFFF;
                int c = stained.getRGB(x, y);
                int r = (c >> 16) & 255, green = (c >> 8) & 255;
                if (p == expected) transmitted++;
                // Tinted means red exceeds green by more than 15% and is at least 6 above the
                // backdrop's own red. For a dark square (red 0x1E = 30) this needs red of at least
                // 36.
                if (r > green * 1.15 && r > ((expected >> 16) & 255) + 5) {
                    tinted++;
                    // Green is summed separately over dark and light squares, whose backdrop
                    // greens are 0x46 = 70 and 0x73 = 115, to show the pattern still shows through
                    // the tint.
                    if (((x / 16 + y / 16) & 1) == 0) { dark++; darkGreen += green; }
                    else { light++; lightGreen += green; }
                }
            }
            // Needs at least 201 covered pixels, with more than a fifth of them showing the
            // backdrop colour exactly through plain glass.
            require(covered > 200 && transmitted > covered / 5,
                "plain glass transmits checker within real bridge silhouette pose=" + pose + " transmitted="
                + transmitted + " covered=" + covered);
            // Also needs more than 10 tinted pixels on each square colour, and average greens
            // differing by more than 3; without this, a uniform red overlay would pass.
            require(tinted > covered / 5 && dark > 10 && light > 10
                && Math.abs((double) darkGreen / dark - (double) lightGreen / light) > 3.0,
                "stained glass preserves tint and checker variation pose=" + pose + " tinted=" + tinted
                + " covered=" + covered);
            for (int col = 0; col < 3; col++) {
                graphics.drawImage(new BufferedImage[]{opaque, plain, stained}[col], col * SIZE, row * (SIZE + 24) + 24, null);
                graphics.drawString((row == 0 ? "Stored wall / " : "Deployed bridge / ")
                    + new String[]{"saved Gold", "plain Glass", "red Stained Glass"}[col], col * SIZE + 6,
                    row * (SIZE + 24) + 17);
            }
        }
        graphics.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_glass_transmission.png"));
        System.out.println("[evmevel][reprolab] moat-glass-render PASS plain-transmission stained-tint checker-variation closed-open");
    }

    /**
     * Renders a real vehicle entity through `RenderGroundVehicle` for three frames into one
     * target, saves the last result, and requires at least 6 tile draws and more than 100
     * non-backdrop pixels. The `finally` block restores GL state, removes the craft and clears the
     * renderer's cached state for the client world.
     */
    private static BufferedImage drawCaptured(Minecraft mc, EntityGroundVehicle craft, File output,
                                              String label) throws Exception {
        Framebuffer target = new Framebuffer(SIZE, SIZE, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-3.5, 3.5, -3.5, 3.5, -30, 30);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try {
            // The renderer is looked up from the client's entity render manager, so this goes
            // through the same path as in-game vehicle rendering.
            Render<EntityGroundVehicle> renderer = mc.func_175598_ae().func_78713_a(craft);
            require(renderer instanceof RenderGroundVehicle, "actual vehicle renderer registered");
            // Render three consecutive frames into the same target.
            for (int frame = 0; frame < 3; frame++) {
                glCheckpoint("captured " + label + " frame=" + frame + " before / preexisting");
                // The target is bound and cleared each frame, so only the last frame's output is
                // read back.
                target.func_147610_a(true);
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179082_a(0.04F, 0.05F, 0.07F, 1);
                GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                background();
                GlStateManager.func_179096_D();
                GlStateManager.func_179114_b(22, 1, 0, 0);
                GlStateManager.func_179114_b(28, 0, 1, 0);
                GlStateManager.func_179137_b(-5.5, -4, -5.5);
                // `beginFrame` is called before each render, and `tileDraws` is read only after
                // the third frame.
                RenderGroundVehicle.beginFrame();
                // The vehicle is drawn at the origin, so only the fixed camera transform above
                // positions it.
                renderer.func_76986_a(craft, 0, 0, 0, 0, 1);
                glCheckpoint("captured " + label + " frame=" + frame + " after renderer");
            }
            GL11.glFinish();
            BufferedImage result = ScreenShotHelper.func_186719_a(SIZE, SIZE, target);
            ImageIO.write(result, "png", new File(output, "shot_moat_captured_" + label + ".png"));
            int draws = RenderGroundVehicle.tileDraws();
            int opaque = 0;
            // Count pixels where something was drawn over the checker background.
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++)
                if ((result.getRGB(x, y) & 0x00FFFFFF) != checker(x, y)) opaque++;
            // Covered pixels are any whose RGB differs from the checker at that spot, so a
            // backdrop that did not reach the framebuffer fails.
            require(draws >= 6 && opaque > 100, "actual vehicle opaque TESR backdrop reaches framebuffer label="
                + label + " tileDraws=" + draws + " covered=" + opaque);
            System.out.println("[evmevel][reprolab] moat-captured-fixture label=" + label
                + " actual-TESR-draws=" + draws + " covered=" + opaque);
            return result;
        } finally {
            glCheckpoint("captured " + label + " before cleanup");
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            // Depth, depth writes, culling, lighting and a white colour are set explicitly after
            // the attribute pop, leaving the shared GL state for later checks.
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            target.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            // Removes the vehicle and then has the renderer release what it holds for the client
            // world, so successive captures do not share state.
            craft.func_70106_y();
            RenderGroundVehicle.cleanup(mc.field_71441_e);
            glCheckpoint("captured " + label + " after cleanup");
        }
    }

    /**
     * Renders captured stained glass over an opaque wall backdrop through the actual
     * {@link RenderGroundVehicle} path, checking that it blends and does not depend on cell order.
     */
    private static void capturedGlass(Minecraft mc, File output) throws Exception {
        // The backdrop run has only the wall and seat; the other two add the ramp glass in forward
        // and reversed cell order.
        BufferedImage backdrop = drawCaptured(mc, capturedFixture(mc, false, false), output, "backdrop");
        BufferedImage normal = drawCaptured(mc, capturedFixture(mc, true, false), output, "glass");
        BufferedImage reverse = drawCaptured(mc, capturedFixture(mc, true, true), output, "glass_reversed");
        int glassPixels = 0, orderPixels = 0;
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            // Any exact RGB change counts: the glass must alter more than 100 pixels over the
            // backdrop.
            if (backdrop.getRGB(x, y) != normal.getRGB(x, y)) glassPixels++;
            // Forward and reversed insertion may differ in at most 12 pixels.
            if (normal.getRGB(x, y) != reverse.getRGB(x, y)) orderPixels++;
        }
        require(glassPixels > 100, "captured stained wall visibly blends over opaque TESR backdrop pixels="
            + glassPixels);
        require(orderPixels <= 12, "captured glass is independent of tile insertion order pixels="
            + orderPixels);
        BufferedImage montage = new BufferedImage(SIZE * 3, SIZE + 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = montage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        BufferedImage[] images = {backdrop, normal, reverse};
        String[] labels = {"Actual vehicle opaque TESR backdrop", "Captured Moat glass over backdrop",
            "Reversed snapshot insertion order"};
        for (int i = 0; i < 3; i++) { g.drawImage(images[i], i * SIZE, 24, null);
            g.drawString(labels[i], i * SIZE + 6, 17); }
        g.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_captured_glass_order.png"));
        System.out.println("[evmevel][reprolab] moat-captured-glass-render PASS actual-RenderGroundVehicle"
            + " opaque-TESR-backdrop insertion-order transmission");
    }

    /**
     * Builds a vehicle from a stained-glass Moat fixture at pose 0 facing SOUTH, keeping non-ramp
     * cells as they are and, when `glazing` is set, adding each ramp part with geometry using its
     * posed tile NBT. A 2 × 3 programmable wall at x 4–5, y 3–5, z 5 is always added as the opaque
     * backdrop.
     */
    private static EntityGroundVehicle capturedFixture(Minecraft mc, boolean glazing, boolean reverse) {
        VehicleWorld source = fixture(mc, EnumFacing.SOUTH, 0, 0, 0, net.minecraft.init.Blocks.field_150399_cn.func_176203_a(14));
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : source.structure.cells) {
            TileEntity raw = source.func_175625_s(cell.pos);
            if (raw instanceof TileEntityControlledRamp) {
                // Parts are saved from the live tiles, so the NBT carries the row, sources and
                // pose set up by `fixture`.
                if (glazing && !((TileEntityControlledRamp) raw).geometry(0).isEmpty())
                    cells.add(new VehicleStructure.Cell(cell.pos, cell.state, raw.func_189515_b(new NBTTagCompound())));
            }
            else cells.add(cell);
        }
        // Opaque wall cells form the backdrop behind the glass.
        for (int x = 4; x <= 5; x++) for (int y = 3; y <= 5; y++) {
            BlockPos p = new BlockPos(x, y, 5);
            TileEntityAnimatedScreenSelector wall = new TileEntityAnimatedScreenSelector();
            wall.func_174878_a(p);
            wall.setHousingTexture(CustomBlockMaterials.choice(new ItemStack(net.minecraft.init.Blocks.field_150368_y)));
            cells.add(new VehicleStructure.Cell(p,
                ModBlocks.PROGRAMMABLE_WALL.func_176223_P().func_177226_a(
                    BlockProgrammableWall.FACING, EnumFacing.SOUTH), wall.func_189515_b(new NBTTagCompound())));
        }
        // Reversing the whole list, wall included, lets the order test show whether rendering
        // depends on insertion order.
        if (reverse) Collections.reverse(cells);
        EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
        craft.install(new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
        craft.func_70107_b(0, 0, 0);
        return craft;
    }

    /**
     * Compares vanilla stairs in both halves and two source facings against a plain full-block
     * source at three poses; each stair row must differ from the full-cube render by more than 100
     * pixels in at least one pose.
     */
    private static void stairs(Minecraft mc, File output) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 3, (SIZE + 24) * 4, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = montage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        int row = 0;
        // The full-cube references are rendered once per pose and reused for all four stair rows.
        BufferedImage[] cubes = new BufferedImage[3];
        for (int pose = 0; pose < 3; pose++) cubes[pose] = draw(mc,
            fixture(mc, EnumFacing.SOUTH, pose * 0.5, 0, 0, Blocks.field_150344_f.func_176223_P()),
            EnumFacing.SOUTH, false);
        for (net.minecraft.block.BlockStairs.EnumHalf half : net.minecraft.block.BlockStairs.EnumHalf.values())
            for (EnumFacing sourceFacing : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.EAST}) {
            int maxChanged = 0;
            for (int pose = 0; pose < 3; pose++) {
                IBlockState stair = Blocks.field_150476_ad.func_176223_P()
                    .func_177226_a(net.minecraft.block.BlockStairs.field_176309_a, sourceFacing)
                    .func_177226_a(net.minecraft.block.BlockStairs.field_176308_b, half);
                BufferedImage image = draw(mc, fixture(mc, EnumFacing.SOUTH, pose * 0.5, 0, 0, stair), EnumFacing.SOUTH, false);
                int changed = 0;
                // Only the largest per-pose difference is tested, so a single pose that shows the
                // stair voids is enough.
                for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) if (image.getRGB(x, y) != cubes[pose].getRGB(x, y)) changed++;
                maxChanged = Math.max(maxChanged, changed);
                g.drawImage(image, pose * SIZE, row * (SIZE + 24) + 24, null);
                g.drawString("Oak stair " + sourceFacing + " " + half + " / "
                    + new String[]{"stored", "midpoint", "deployed"}[pose], pose * SIZE + 6, row * (SIZE + 24) + 17);
            }
            require(maxChanged > 100, "actual stair TESR retains voids rather than rendering full cubes: "
                + sourceFacing + " " + half);
            row++;
        }
        g.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_stair_shapes.png"));
        System.out.println("[evmevel][reprolab] ramp-stairs-render PASS real-TESR source-orientations upside-down closed-mid-open missing-quarter screenshots");
    }

    /**
     * For each horizontal facing and for no source, a slab and a stair facing the same way, it
     * renders the Moat mode and the ordinary ramp (mode 0) deployed with end −2 half steps. Pixels
     * differ when any channel is off by more than 8, and the worst case over all 12 pairs may have
     * at most 32 differing pixels.
     */
    private static void endpointParity(Minecraft mc, File output) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 2, (SIZE + 24) * 12, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = montage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        int row = 0, maxDifferent = 0;
        for (EnumFacing face : EnumFacing.field_176754_o) for (int material = 0; material < 3; material++) {
            // Only material 0 uses the gold housing, so only it passes the gold requirement to
            // `draw`.
            IBlockState state = material == 0 ? null
                : material == 1 ? Blocks.field_150333_U.func_176203_a(0)
                : Blocks.field_150476_ad.func_176223_P().func_177226_a(
                    net.minecraft.block.BlockStairs.field_176309_a, face);
            BufferedImage moat = draw(mc, fixture(mc, face, 1, 0, -2, state, 6, true), face, material == 0);
            BufferedImage ramp = draw(mc, fixture(mc, face, 1, 0, -2, state, 0, true), face, material == 0);
            int different = 0;
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
                int moatRgb = moat.getRGB(x, y), rampRgb = ramp.getRGB(x, y);
                // The tolerance of 8 per channel absorbs small shading differences while still
                // catching misplaced geometry.
                if (Math.abs(((moatRgb >> 16) & 255) - ((rampRgb >> 16) & 255)) > 8
                    || Math.abs(((moatRgb >> 8) & 255) - ((rampRgb >> 8) & 255)) > 8
                    || Math.abs((moatRgb & 255) - (rampRgb & 255)) > 8) different++;
            }
            maxDifferent = Math.max(maxDifferent, different);
            g.drawImage(moat, 0, row * (SIZE + 24) + 24, null);
            g.drawImage(ramp, SIZE, row * (SIZE + 24) + 24, null);
            g.drawString(face + " material=" + material + " Moat End -1", 6, row * (SIZE + 24) + 17);
            g.drawString("Ordinary Ramp End -1", SIZE + 6, row * (SIZE + 24) + 17);
            row++;
        }
        g.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_ordinary_ramp_end_minus_one.png"));
        require(maxDifferent <= 32, "deployed Moat End -1 visually matches ordinary Ramp; differing pixels="
            + maxDifferent);
        System.out.println("[evmevel][reprolab] moat-endpoint-render PASS actual-TESR ordinary-Ramp"
            + " End-minus-one cardinal full-slab-stair pixel-parity maxDifferent=" + maxDifferent);
    }

    /**
     * At two mid-motion poses it renders Moat parts with tread sections of 1, 4, 8 and 16 pixels
     * against a 16-pixel reference. Each section size must produce geometry, and sizes under 16
     * must keep every box below 0.99 blocks tall and change more than 100 pixels.
     */
    private static void verticalSections(Minecraft mc, File output) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 4, (SIZE + 24) * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = montage.createGraphics();
        graphics.setColor(Color.WHITE);
        int row = 0;
        for (double pose : new double[]{0.35, 0.65}) {
            // This 16-pixel render is a separate fixture, so the 16-pixel column is drawn again
            // below and compared without a threshold.
            BufferedImage coarse = draw(mc, fixture(mc, EnumFacing.SOUTH, pose, 0, 0, null, 6, true, 16), EnumFacing.SOUTH);
            int col = 0;
            for (int pixels : new int[]{1, 4, 8, 16}) {
                VehicleWorld view = fixture(mc, EnumFacing.SOUTH, pose, 0, 0, null, 6, true, pixels);
                double maximumHeight = 0;
                int pieces = 0;
                for (TileEntity raw : view.tiles.values())
                    if (raw instanceof TileEntityControlledRamp)
                        for (RampGeometry.Box box : ((TileEntityControlledRamp) raw).geometry(0)) {
                            // The tallest box from any part is tracked; one whole-block box at a
                            // fine setting is enough to fail.
                            maximumHeight = Math.max(maximumHeight, box.maxY - box.minY);
                            pieces++;
                        }
                require(pieces > 0, "mid-motion selected tread sections have actual geometry");
                if (pixels < 16) require(maximumHeight < 0.99,
                    "fine mid-motion TESR consumes thin section bounds instead of whole blocks");
                BufferedImage image = draw(mc, view, EnumFacing.SOUTH);
                int changed = 0;
                for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++)
                    if (image.getRGB(x, y) != coarse.getRGB(x, y)) changed++;
                // Thinner tread sections must render visibly differently from the 16px render.
                if (pixels < 16) require(changed > 100, "selected vertical tread size visibly differs from whole moving blocks: "
                    + pixels + " changed=" + changed);
                graphics.drawImage(image, col * SIZE, row * (SIZE + 24) + 24, null);
                graphics.drawString("Tread " + pixels + "px / motion " + pose, col * SIZE + 6, row * (SIZE + 24) + 17);
                col++;
            }
            row++;
        }
        graphics.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_moat_vertical_tread_sections_midmotion.png"));
        System.out.println("[evmevel][reprolab] moat-tread-render PASS actual-TESR vertical-sections 1-4-8-16px"
            + " two-midmotion-poses visible-chunk-differences");
    }

    /**
     * For each of the seven modes it deploys programmable stairs facing SOUTH with end 6 half
     * steps, rendering once with stretched and once with tiled sides. Summed box volume must match
     * within 1e-8, while the images must differ in more than 50 pixels.
     */
    private static void stairFinishes(Minecraft mc, File output) throws Exception {
        BufferedImage montage = new BufferedImage(SIZE * 2, (SIZE + 24) * 7, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = montage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // The index of each label is the mode number passed to `fixture`: 0 Ramp through 6 Moat.
        String[] modes = {"Ramp", "Filled ramp", "Lift", "Extend", "Escalator up", "Escalator down", "Moat"};
        for (int mode = 0; mode < modes.length; mode++) {
            BufferedImage[] images = new BufferedImage[2];
            IBlockState material = ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                .func_177226_a(net.minecraft.block.BlockStairs.field_176309_a, EnumFacing.NORTH);
            double[] volumes = new double[2];
            for (int option = 0; option < 2; option++) {
                // The option only changes the tiledSides argument, so the volume and image
                // comparisons isolate the side finish.
                VehicleWorld view = fixture(mc, EnumFacing.SOUTH, 1, 0, 6, material, mode, option == 1);
                for (TileEntity raw : view.tiles.values())
                    if (raw instanceof TileEntityControlledRamp)
                        for (RampGeometry.Box box : ((TileEntityControlledRamp) raw).geometry(0))
                            volumes[option] += (box.maxX - box.minX) * (box.maxY - box.minY)
                                * (box.maxZ - box.minZ);
                images[option] = draw(mc, view, EnumFacing.SOUTH, false);
                g.drawImage(images[option], option * SIZE, mode * (SIZE + 24) + 24, null);
                g.drawString(modes[mode] + " / sides " + (option == 0 ? "stretch" : "tile"),
                    option * SIZE + 6, mode * (SIZE + 24) + 17);
            }
            require(Math.abs(volumes[0] - volumes[1]) < 1e-8, "side texture flag leaves stair solids unchanged mode=" + mode);
            int changed = 0;
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++)
                if (images[0].getRGB(x, y) != images[1].getRGB(x, y)) changed++;
            // The solids are identical, so the side finish alone must change the render in every mode.
            require(changed > 50, "actual stair side finish respects stretch/tile mode="
                + modes[mode] + " changed=" + changed);
        }
        g.dispose();
        ImageIO.write(montage, "png", new File(output, "shot_ramp_stair_side_mapping.png"));
        System.out.println("[evmevel][reprolab] ramp-stair-sides-render PASS seven-modes programmable-brick-side"
            + " stretch-vs-tile same-solid screenshots");
    }
}
