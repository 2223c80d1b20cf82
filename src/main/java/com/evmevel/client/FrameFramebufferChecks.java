/*
 * Renders screen and glass fixtures, and the configuration dialogs of many mod blocks, into
 * offscreen framebuffers, then checks pixels, tile layouts and button geometry. It throws
 * IllegalStateException on the first failed expectation and prints PASS lines as suites finish.
 * run is the entry point: it builds Fixture groups of screen tiles inside a VehicleWorld, changes
 * their frame and display settings, captures them through the real tile renderer, and compares
 * images with difference and distance before calling the other check methods in a fixed order.
 * Each capture pairs projection or guiProjection with prepare and a final restore, so the matrix
 * stacks and the main framebuffer are put back even when a check throws. Checks that open dialogs
 * remember the current screen and the player's open container and restore both afterwards, and
 * many images are written as PNG files into the output directory.
 */
package com.evmevel.client;

import com.evmevel.animation.AnimationFrames;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityWirelessRedstone;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Only static members; the private constructor at the end prevents instances, and run and
 * renderDialog are the only members reachable outside the class.
 */
final class FrameFramebufferChecks {
    /**
     * Width and height of every capture() image; the pixel windows used below, such as 5..251 or
     * the centre sample at 128, assume this value, and projection makes one block span 256/columns
     * pixels across.
     */
    private static final int SIZE = 256;
    /**
     * Equals the clear colour set in prepare (32, 48, 64 written as 0x20, 0x30, 0x40), so a pixel
     * that still has exactly this RGB was never drawn over.
     */
    private static final int BACKGROUND = 0x203040;

    /**
     * Runs every frame and display check in sequence and returns normally only if all of them
     * pass. The first failure throws and skips the rest, but the finally block still unloads the
     * four shared fixtures.
     */
    static void run(Minecraft mc, File output) throws Exception {
        // The three fixture materials are looked up by texture path, and the require below treats
        // any index not above zero as unusable.
        int pattern = ScreenHousingTextures.screenIndex("ceiling/pale_grey/plain");
        int dark = ScreenHousingTextures.screenIndex("ceiling/dark_cyan_metallic/plain");
        int bolted = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
        require(pattern > 0 && dark > 0 && bolted > 0, "fixture materials");
        // All four fixtures use the same material; columns come before rows, so rectangle is two
        // wide and three tall and row is three wide and one tall.
        Fixture one = new Fixture(mc, 1, 1, pattern), square = new Fixture(mc, 2, 2, pattern);
        Fixture rectangle = new Fixture(mc, 2, 3, pattern), row = new Fixture(mc, 3, 1, pattern);
        try {
            // single is the 1x1 reference image; tile is the 2x2 group before any Fit setting is
            // applied, so each block still shows its own copy of the artwork.
            BufferedImage single = capture(mc, one), tile = capture(mc, square);
            // A different material must look different; otherwise the housing hides the display
            // or the camera sees its rear.
            Fixture visibilityControl = new Fixture(mc, 1, 1, dark);
            try {
                BufferedImage rear = capture(mc, visibilityControl);
                // Inside the 240 by 240 window (57600 pixels), more than 10000 pixels must differ
                // by over 6 in summed RGB between the two materials, so both captures must show
                // the front display.
                require(difference(single, rear, 8, 8, 248, 248) > 10000,
                    "selected display textures are hidden by housing or the camera sees the rear");
            } finally { visibilityControl.close(); }
            // Clears the frame (-1), keeps it untiled and turns Display Fit on for all four tiles;
            // only the display grouping changes.
            square.appearance(-1, false, true);
            // With Display Fit on, the first tile must report a layout spanning the whole 2x2
            // group; the failure text lists every tile position to show what was joined.
            GlassSurfaceGroups.Layout group = ScreenSurfaceGroups.layout(square.tiles.get(0));
            require(group.columns == 2 && group.rows == 2, "2x2 grouping failed: " + group.key()
                    + " tiles=" + square.tiles.size() + " positions=" + square.world.tiles.keySet());
            BufferedImage fit = capture(mc, square);
            ImageIO.write(single, "png", new File(output, "shot_frames_reference.png"));
            ImageIO.write(tile, "png", new File(output, "shot_frames_display_tile_2x2.png"));
            ImageIO.write(fit, "png", new File(output, "shot_frames_display_fit_2x2.png"));
            // A fitted 2x2 should look like the single-block image stretched across all four
            // blocks, so fewer than 180 of the 246 by 246 pixels may differ from single.
            require(difference(single, fit, 5, 5, 251, 251) < 180,
                "2x2 display Fit does not match one continuous image");
            // Negative control: the fitted image must also differ from the repeated 2x2 in more
            // than 300 pixels, otherwise Fit had no effect.
            require(difference(tile, fit, 5, 5, 251, 251) > 300,
                "2x2 display Fit did not change repeated artwork");
            // Rectangular displays must Fit one continuous image just like the square one.
            for (Fixture rectangular : new Fixture[] { rectangle, row }) {
                BufferedImage before = capture(mc, rectangular);
                rectangular.appearance(-1, false, true);
                BufferedImage after = capture(mc, rectangular);
                GlassSurfaceGroups.Layout layout = ScreenSurfaceGroups.layout(rectangular.tiles.get(0));
                // The reported layout must cover exactly the fixture's own columns and rows, for
                // example 2 by 3 for rectangle.
                require(layout.columns == rectangular.columns && layout.rows == rectangular.rows,
                    "rectangular display grouping failed: " + layout.key());
                require(difference(single, after, 5, 5, 251, 251) < 180,
                    "rectangular display Fit does not match one continuous image: " + layout.key());
                require(difference(before, after, 5, 5, 251, 251) > 300,
                    "rectangular display Fit retained repeated artwork: " + layout.key());
                ImageIO.write(after, "png", new File(output, "shot_frames_display_fit_"
                    + rectangular.columns + "x" + rectangular.rows + ".png"));
            }
            // Two tiles side by side where tile 0 gets different artwork; joining them would
            // stretch mismatched images, so Fit must leave each tile in its own 1x1 layout.
            Fixture mixedArtwork = new Fixture(mc, 2, 1, pattern);
            try {
                mixedArtwork.tiles.get(0).setSurfaceTexture(0, dark);
                // Called after each direct edit of tile appearance fields here, before the next
                // capture or layout query.
                GlassMaterials.changed();
                BufferedImage tiled = capture(mc, mixedArtwork);
                mixedArtwork.appearance(-1, false, true);
                BufferedImage fitted = capture(mc, mixedArtwork);
                for (TileEntityAnimatedScreenSelector member : mixedArtwork.tiles) {
                    GlassSurfaceGroups.Layout layout = ScreenSurfaceGroups.layout(member);
                    require(layout.columns == 1 && layout.rows == 1,
                        "different artwork joined one fitted rectangle");
                }
                // Because nothing may join, enabling Fit must not change a single pixel in the
                // 4..252 window.
                require(difference(tiled, fitted, 4, 4, 252, 252) == 0,
                    "mixed artwork changed when rectangular Fit was enabled");
            } finally { mixedArtwork.close(); }
            // With frame Fit the border moves to the joined perimeter; the interior rails of the
            // repeated control must vanish.
            square.appearance(-1, false, false);
            BufferedImage bare = capture(mc, square);
            square.appearance(bolted, true, false);
            BufferedImage repeated = capture(mc, square);
            square.appearance(bolted, false, false);
            BufferedImage fittedFrame = capture(mc, square);
            ImageIO.write(fittedFrame, "png", new File(output, "shot_frames_border_fit_2x2.png"));
            ImageIO.write(repeated, "png", new File(output, "shot_frames_border_tile_2x2.png"));
            // Counts changed pixels in a 16-pixel strip centred on x 128, where the 2x2 blocks
            // meet, from y 24 to 232 (3328 pixels). The repeated frame must draw a rail there,
            // over 100 changed pixels, and the fitted frame must change under a third of that,
            // e.g. under 300 when the repeated count is 900.
            int repeatedSeam = difference(bare, repeated, 120, 24, 136, 232);
            int fitSeam = difference(bare, fittedFrame, 120, 24, 136, 232);
            require(repeatedSeam > 100 && fitSeam < repeatedSeam / 3,
                "frame Fit retained an interior vertical rail");
            // The fitted frame must still differ from bare across the whole image, which shows
            // that its outer perimeter was drawn.
            require(difference(bare, fittedFrame, 0, 0, 256, 256) > 200, "fitted outer border was not rendered");
            // An opaque frame material must paint the border without covering the display centre.
            int background = ScreenHousingTextures.screenIndex("frames/frames-door-window/vandor_bg");
            require(background > 0 && !FrameAppearance.border(background), "opaque frame material fixture");
            // The opaque material is applied as a tiled frame on the 1x1 fixture with Display Fit
            // off.
            one.appearance(background, true, false);
            BufferedImage backgroundFrame = capture(mc, one);
            ImageIO.write(backgroundFrame, "png", new File(output, "shot_frames_background_material.png"));
            // The centre pixel must stay within 30 summed RGB of the unframed reference, so the
            // material paints only the border band and not the display.
            require(distance(single.getRGB(128, 128), backgroundFrame.getRGB(128, 128)) < 30,
                "opaque frame material covered display center");
            // The content quad of a flat front face must start to the right of x 0, proving that
            // the frame thickness insets the display area.
            require(FrameSurfaceRenderer.content(one.tiles.get(0),
                ScreenSurface.quad(ScreenSurface.Kind.FLAT, false)).topLeft.x > 0.0,
                "frame thickness does not reserve display space");
            require(difference(single, backgroundFrame, 0, 0, 256, 256) > 200,
                "opaque frame material did not paint border");
            // Frame removed again before splitting the display: the top half shows pattern and the
            // bottom half shows dark.
            one.appearance(-1, false, false);
            TileEntityAnimatedScreenSelector split = one.tiles.get(0);
            split.frameAppearance.split = true;
            split.frameAppearance.splitTop = pattern;
            split.frameAppearance.splitBottom = dark;
            BufferedImage splitImage = capture(mc, one);
            ImageIO.write(splitImage, "png", new File(output, "shot_frames_split_display.png"));
            Fixture darkReference = new Fixture(mc, 1, 1, dark);
            try {
                BufferedImage darkImage = capture(mc, darkReference);
                // y 64 lies in the upper half and y 192 in the lower half of the 256-pixel image;
                // each is compared with the centre of a single-material reference.
                require(distance(splitImage.getRGB(128, 64), single.getRGB(128, 128)) < 30,
                    "split upper display differs from selected artwork");
                require(distance(splitImage.getRGB(128, 192), darkImage.getRGB(128, 128)) < 30,
                    "split lower display differs from selected artwork");
                // Negative control: the two halves must also differ from each other by more than
                // 30, otherwise the previous two checks could pass with one texture.
                require(distance(splitImage.getRGB(128, 64), splitImage.getRGB(128, 192)) > 30,
                    "independent split artwork is indistinguishable");
            } finally { darkReference.close(); }
            ImageIO.write(fit, "png", new File(output, "shot_frames_display_fit_2x2.png"));
            ImageIO.write(fittedFrame, "png", new File(output, "shot_frames_border_fit_2x2.png"));
            ImageIO.write(repeated, "png", new File(output, "shot_frames_border_tile_2x2.png"));
            ImageIO.write(splitImage, "png", new File(output, "shot_frames_split_display.png"));
            // The remaining suites run while the four shared fixtures are still loaded;
            // frameDialog and screenRedstoneDialog share the tile from one, so the second sees the
            // frame state the first leaves behind.
            coupledLayouts(mc, output, pattern, dark, bolted, splitImage);
            orientedLayouts(mc, dark, bolted);
            reportedBorders(mc, output, pattern);
            framePersistence(mc);
            companyDisplays(mc, output);
            opaqueInterior(mc, output);
            joinedGlassFrames(mc, output);
            frameDialog(mc, output, one.tiles.get(0));
            screenRedstoneDialog(mc, output, one.tiles.get(0));
            pickerDialogs(mc, output);
            TextureSearchRuntimeChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] frame-framebuffer PASS square-and-rectangular-display-fit independent-frame-fit mixed-artwork-and-frame-negative-controls split-fit-2x2-and-3x3 opaque-interior");
        } finally { one.close(); square.close(); rectangle.close(); row.close(); }
    }

    /**
     * For each of the six facings, compares joined 2x2, 4x2 and 4x3 groups against a 1x1 reference
     * with the same facing, covering cell coordinates, Fit, split Fit and a fitted outer frame.
     * The artwork is asymmetric, so a mirrored or swapped cell shows up in the pixels.
     */
    private static void orientedLayouts(Minecraft mc, int dark, int border) throws Exception {
        int artwork = ScreenHousingTextures.screenIndex("company_vektor_full_communications_static");
        require(artwork > 0, "asymmetric joined artwork fixture");
        int cases = 0;
        for (EnumFacing facing : EnumFacing.values()) {
            // whole is the plain 1x1 image; the same fixture then gets split artwork, and split is
            // captured for the split comparisons inside the size loop.
            Fixture reference = new Fixture(mc, 1, 1, artwork, facing);
            try {
                BufferedImage whole = capture(mc, reference);
                reference.tiles.get(0).frameAppearance.split = true;
                reference.tiles.get(0).frameAppearance.splitTop = artwork;
                reference.tiles.get(0).frameAppearance.splitBottom = dark;
                GlassMaterials.changed();
                BufferedImage split = capture(mc, reference);
                // Each entry is columns then rows.
                for (int[] size : new int[][] { { 2, 2 }, { 4, 2 }, { 4, 3 } }) {
                    Fixture group = new Fixture(mc, size[0], size[1], artwork, facing);
                    try {
                        group.appearance(-1, false, true);
                        for (TileEntityAnimatedScreenSelector tile : group.tiles) {
                            // The expected cell comes from the tile's real position: the fixture
                            // placed it x steps along right and y steps along up, so dot returns x
                            // and y. Columns count from the opposite end; in a 4x2 group the tile
                            // at x 0 must report column 3.
                            BlockPos p = tile.func_174877_v();
                            int column = group.columns - 1 - dot(p, group.right);
                            int row = dot(p, group.up);
                            // Both the display layout and the frame layout must report the same
                            // cell and the full group size.
                            for (GlassSurfaceGroups.Layout layout : new GlassSurfaceGroups.Layout[] {
                                ScreenSurfaceGroups.layout(tile), ScreenSurfaceGroups.frameLayout(tile) }) {
                                require(layout.column == column && layout.row == row
                                        && layout.columns == group.columns && layout.rows == group.rows,
                                    "rendered cell orientation " + facing + " " + group.columns + "x"
                                        + group.rows + " at=" + p + " got=" + layout.key());
                            }
                        }
                        // A fitted group in any orientation must reproduce the 1x1 image, with
                        // fewer than 180 differing pixels.
                        require(difference(whole, capture(mc, group), 5, 5, 251, 251) < 180,
                            "fitted artwork swapped cells on " + facing + " " + group.columns + "x" + group.rows);
                        // Split Fit must match the single split reference; swapped halves would not.
                        for (TileEntityAnimatedScreenSelector tile : group.tiles) {
                            tile.frameAppearance.split = true;
                            tile.frameAppearance.splitTop = artwork;
                            tile.frameAppearance.splitBottom = dark;
                        }
                        GlassMaterials.changed();
                        // The allowance is 400 pixels here, against 180 above, and the window is
                        // 8..248, because each image shows two split halves.
                        require(difference(split, capture(mc, group), 8, 8, 248, 248) < 400,
                            "rectangular split Fit repeated or swapped artwork on " + facing + " "
                                + group.columns + "x" + group.rows);
                        // Fits the frame over the group and hides the display content, so the two
                        // captures below differ only in frame borders.
                        group.appearance(border, false, true);
                        TEAnimatedScreenSelector.suppressDisplayContent = true;
                        BufferedImage framed;
                        BufferedImage bare;
                        try {
                            framed = capture(mc, group);
                            // Reset in finally so that a failing capture cannot leave borders
                            // hidden for later checks; the outer finally does the same for the
                            // content switch.
                            FrameSurfaceRenderer.suppressBorders = true;
                            try { bare = capture(mc, group); }
                            finally { FrameSurfaceRenderer.suppressBorders = false; }
                        } finally { TEAnimatedScreenSelector.suppressDisplayContent = false; }
                        // In the interior 32..224 window the framed and border-less images must
                        // match exactly, so no rails remain between cells; the whole-image check
                        // then requires more than 200 pixels of perimeter.
                        require(difference(bare, framed, 32, 32, 224, 224) == 0,
                            "fitted frame retained interior rails on " + facing + " " + group.columns + "x" + group.rows);
                        require(difference(bare, framed, 0, 0, 256, 256) > 200,
                            "fitted frame lost its perimeter on " + facing + " " + group.columns + "x" + group.rows);
                        cases++;
                    } finally { group.close(); }
                }
            } finally { reference.close(); }
        }
        System.out.println("[evmevel][reprolab] screen-join-orientation PASS cases=" + cases
            + " all-six-faces 2x2/4x2/4x3 actual-TESR asymmetric-artwork rectangular-split independent-outer-frame");
    }

    /**
     * Signed offset of p along a unit direction, the sum of each coordinate times the direction's
     * step on that axis; for p = (3, 0, -2) and direction NORTH, with z step -1, the result is 2.
     */
    private static int dot(BlockPos p, EnumFacing direction) {
        return p.func_177958_n() * direction.func_82601_c()
            + p.func_177956_o() * direction.func_96559_d()
            + p.func_177952_p() * direction.func_82599_e();
    }

    /**
     * For each listed frame texture, renders the 1x1 fixture as a tiled frame once normally and
     * once with borders suppressed, and requires more than 100 pixels of difference, so each frame
     * is visible.
     */
    private static void reportedBorders(Minecraft mc, File output, int material) throws Exception {
        Fixture fixture = new Fixture(mc, 1, 1, material);
        try {
            for (String source : new String[] {
                "frames/frames-screen-full/frame_lightbars_thin_1254",
                "frames/frames-screen-full/frame_lightbars_1254",
                "frames/frames-screen-full/frame_cyan_rim_1254",
                "frames/frames-screen-full/frame_cyan_rim_thin_1254",
                "frames/frames-screen-full/frame_bolted_thin_1254",
                "frames/frames-company-half-full/ashiro/ashiro_thick_full_1254x1254",
                "frames/frames-company-half-full/ashiro/ashiro_thin_full_1254x1254",
                "frames/frames-company-half-full/seyr/seyr_thick_full_1254x1254",
                "frames/frames-company-half-full/seyr/seyr_thin_full_1254x1254",
                "frames/frames-company-half-full/pinnacle/pinnacle_thin_full_1254x1254" }) {
                fixture.appearance(ScreenHousingTextures.screenIndex(source), true, false);
                BufferedImage rendered = capture(mc, fixture);
                FrameSurfaceRenderer.suppressBorders = true;
                BufferedImage negative;
                try { negative = capture(mc, fixture); }
                finally { FrameSurfaceRenderer.suppressBorders = false; }
                require(difference(rendered, negative, 0, 0, 256, 256) > 100,
                    "reported frame remains invisible: " + source);
                // Output names keep only the part after the last slash, e.g.
                // frame_bolted_thin_1254.
                ImageIO.write(rendered, "png", new File(output, "shot_follow4_"
                    + source.substring(source.lastIndexOf('/') + 1) + ".png"));
            }
        } finally { fixture.close(); }
    }

    /**
     * Checks that switching to Bare keeps the chosen frame finish in memory and through an NBT
     * save and reload, and that pressing the toggle again in a new dialog restores it.
     */
    private static void framePersistence(Minecraft mc) throws Exception {
        // The current screen and the player's open container are saved here and restored in
        // finally, because displaying the test dialog replaces both.
        GuiScreen previous = mc.field_71462_r;
        Container old = mc.field_71439_g.field_71070_bA;
        // Material 0 is used for the display; only the frame finish matters in this check.
        Fixture f = new Fixture(mc, 1, 1, 0);
        int selected = ScreenHousingTextures.screenIndex("frames/company/vektor_full");
        try {
            TileEntityAnimatedScreenSelector tile = f.tiles.get(0);
            tile.frameAppearance.front = selected;
            GuiAnimatedScreenSelector gui = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by, tile);
            // Each dialog here gets its own negative window id, distinct from the ids given in the
            // other dialog checks.
            gui.field_147002_h.field_75152_c = -95;
            mc.func_147108_a(gui);
            // Button 197 opens the frame page through actionPerformed; button 3008 is then pressed
            // with a real mouse press and release, which turns the frame off.
            gui.func_146284_a(screenButton(gui, 197));
            clickButton(gui, 3008, 0);
            // After Bare, hasFront is false but front still holds the selected index, so the
            // finish survives for a later Framed press.
            require(!tile.frameAppearance.hasFront() && tile.frameAppearance.front == selected,
                "Bare discarded selected frame finish");
            // Writes the tile to NBT and reads it into a fresh tile, then gives it the fixture
            // world and the same position, as a loaded tile would have.
            TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
            loaded.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            loaded.func_145834_a(f.world);
            loaded.func_174878_a(tile.func_174877_v());
            // After reload the bare flag and the remembered front index must both survive.
            require(loaded.frameAppearance.bare && loaded.frameAppearance.front == selected,
                "Bare finish lost through save/reload");
            GuiAnimatedScreenSelector reopened = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by, loaded);
            reopened.field_147002_h.field_75152_c = -94;
            mc.func_147108_a(reopened);
            reopened.func_146284_a(screenButton(reopened, 197));
            clickButton(reopened, 3008, 0);
            // Pressing 3008 on the reloaded tile must bring the saved finish back.
            require(loaded.frameAppearance.hasFront() && loaded.frameAppearance.front == selected,
                "reopened Framed button failed to restore saved finish");
        } finally {
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = old;
            f.close();
        }
    }

    /**
     * Uses one company artwork as display content and its matching frame, at 1x1 and 2x2. Each
     * case checks that the content reaches every inner frame edge, that split animation advances
     * in display mode 2, and that mode 1 stays still.
     */
    private static void companyDisplays(Minecraft mc, File output) throws Exception {
        int content = ScreenHousingTextures.screenIndex("company_vektor_full_communications_static");
        int border = ScreenHousingTextures.screenIndex("frames/company/vektor_full");
        int half = ScreenHousingTextures.screenIndex("console_inputs/company_vektor_half_communications_static");
        require(content > 0 && border > 0 && half > 0, "exact supplied Vektor artwork fixtures");
        // Render the framed display once with and once without its content, then require the
        // content to reach every frame edge.
        for (int n : new int[] { 1, 2 }) {
            Fixture f = new Fixture(mc, n, n, content);
            try {
                f.appearance(border, false, true);
                BufferedImage fitted = capture(mc, f);
                TEAnimatedScreenSelector.suppressDisplayContent = true;
                BufferedImage empty;
                try { empty = capture(mc, f); }
                finally { TEAnimatedScreenSelector.suppressDisplayContent = false; }
                // Four border thicknesses in block units; each is scaled by 256/n pixels per block
                // below.
                double[] thickness = ScreenFrameBorders.get(border);
                for (int edge = 0; edge < 4; edge++) {
                    // Sample line just inside each frame edge: edges 0 and 1 are fixed x columns
                    // near the left and right sides, edges 2 and 3 fixed y rows near the image top
                    // and bottom. With thickness 0.05 and n 2, ceil(6.4) is 7, so edge 0 samples x
                    // 8; the far edges step two pixels inward instead of one.
                    int at = edge < 2 ? edge == 0
                            ? (int) Math.ceil(thickness[0] * 256.0 / n) + 1
                            : 256 - (int) Math.ceil(thickness[1] * 256.0 / n) - 2
                        : edge == 2
                            ? (int) Math.ceil(thickness[2] * 256.0 / n) + 1
                            : 256 - (int) Math.ceil(thickness[3] * 256.0 / n) - 2;
                    int covered = 0;
                    // 32 samples centred on pixel 128 of the other axis; at least 24 must change
                    // when content is drawn, so the content reaches the frame with no transparent
                    // margin.
                    for (int along = 112; along < 144; along++) {
                        int x = edge < 2 ? at : along;
                        int y = edge < 2 ? along : at;
                        if (distance(fitted.getRGB(x, y), empty.getRGB(x, y)) > 6) covered++;
                    }
                    require(covered >= 24, "transparent registration margin remains between content and "
                        + edge + " frame edge on " + n + "x" + n + ": covered=" + covered);
                }
                ImageIO.write(empty, "png",
                    new File(output, "shot_frames_vektor_empty_negative_" + n + "x" + n + ".png"));
                ImageIO.write(fitted, "png",
                    new File(output, "shot_frames_vektor_communications_" + n + "x" + n + ".png"));
                // Split halves must animate in display mode 2.
                for (TileEntityAnimatedScreenSelector t : f.tiles) {
                    t.frameAppearance.split = true;
                    t.frameAppearance.splitTop = half;
                    t.frameAppearance.splitBottom = half;
                    t.setDisplayMode(2);
                }
                // One animation step in ticks at the tile's current speed; the two samples below
                // are taken at world time 0 and at this time.
                int ticks = f.tiles.get(0).getAnimationSpeedTicks();
                // Sample the texture and UV window actually bound at two world ticks.
                double[] uv0 = splitPlaybackAt(mc, f, 0L);
                double[] uv1 = splitPlaybackAt(mc, f, ticks);
                String playback = " ticks=0/" + ticks
                    + " speed=" + f.tiles.get(0).getAnimationSpeedIndex()
                    + " frames=" + AnimationFrames.frame(0L, ticks, 6)
                    + "/" + AnimationFrames.frame(ticks, ticks, 6)
                    + " texture/UV=" + java.util.Arrays.toString(uv0)
                    + " / " + java.util.Arrays.toString(uv1);
                // Guards the fixture itself: the two sample times must fall on different frames of
                // a six-frame animation, or the later checks would prove nothing.
                require(AnimationFrames.frame(0L, ticks, 6) != AnimationFrames.frame(ticks, ticks, 6),
                    "fixture samples same authored frame" + playback);
                // Element 4 is the bound texture id and must be equal at both times, while u0 must
                // change, so playback moves a UV window across one strip texture.
                require(uv0[4] == uv1[4] && uv0[0] != uv1[0],
                    "split playback did not retain compact strip and advance UV frame" + playback);
                System.out.println("[evmevel][reprolab] split-animation-probe " + n + "x" + n + playback);
                // Upper band y 24..116 and lower band y 140..232 are checked separately, so each
                // split half must animate on its own.
                BufferedImage a = captureAt(mc, f, 0L), b = captureAt(mc, f, ticks);
                require(difference(a, b, 24, 24, 232, 116) > 20, "split TOP animation frozen on " + n + "x" + n + playback);
                require(difference(a, b, 24, 140, 232, 232) > 20, "split BOTTOM animation frozen on " + n + "x" + n + playback);
                ImageIO.write(a, "png", new File(output, "shot_frames_split_animated_" + n + "x" + n + "_0.png"));
                ImageIO.write(b, "png", new File(output, "shot_frames_split_animated_" + n + "x" + n + "_1.png"));
                // Mode 1 is the static control: the same two times must then render identical
                // images.
                for (TileEntityAnimatedScreenSelector t : f.tiles) {
                    t.setDisplayMode(1);
                }
                require(difference(captureAt(mc, f, 0L), captureAt(mc, f, ticks), 24, 24, 232, 232) == 0,
                    "static split animation negative control advanced");
            } finally { f.close(); }
        }
        System.out.println("[evmevel][reprolab] company-display-framebuffer PASS exact-vektor-communications single-2x2 seamless-source-crop split-top-bottom-animation static-negative-control");
    }

    /**
     * Returns the UV window from TEAnimatedScreenSelector#bindDisplay and the bound texture id at
     * the given world tick.
     */
    private static double[] splitPlaybackAt(Minecraft mc, Fixture f, long tick) {
        // World time is saved and restored in finally, so sampling at an arbitrary tick does not
        // move the client world's clock.
        long previous = mc.field_71441_e.func_82737_E();
        // A one-element array lets the lambda hand its result out, since locals captured by a
        // lambda must be effectively final.
        double[][] result = new double[1][];
        try {
            mc.field_71441_e.func_82738_a(tick);
            CockpitVisualMotion.authoredFrame(() -> {
                TileEntityAnimatedScreenSelector tile = f.tiles.get(0);
                // Binds the split top artwork as the renderer would and returns its UV window; the
                // texture id is read from GL right after binding, while it is still current.
                double[] uv = TEAnimatedScreenSelector.bindDisplay(tile,
                    tile.frameAppearance.splitTop, true, true, tile.getAnimationSpeedIndex());
                result[0] = new double[] { uv[0], uv[1], uv[2], uv[3],
                    GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) };
            });
            return result[0];
        } finally { mc.field_71441_e.func_82738_a(previous); }
    }

    /**
     * Same clock handling as splitPlaybackAt, but captures the whole fixture at the given world
     * time.
     */
    private static BufferedImage captureAt(Minecraft mc, Fixture f, long tick) {
        long previous = mc.field_71441_e.func_82737_E();
        BufferedImage[] result = new BufferedImage[1];
        try {
            mc.field_71441_e.func_82738_a(tick);
            CockpitVisualMotion.authoredFrame(() -> result[0] = capture(mc, f));
            return result[0];
        } finally { mc.field_71441_e.func_82738_a(previous); }
    }

    /**
     * Checks that Display Fit and split artwork join 2x2 and 3x3 groups into one image, that
     * different frame finishes neither break nor hide that join, that unequal split artwork never
     * joins, and that display settings do not split a fitted frame.
     */
    private static void coupledLayouts(Minecraft mc, File output, int pattern, int dark, int bolted,
                                       BufferedImage splitReference) throws Exception {
        for (int n : new int[] { 2, 3 }) {
            Fixture f = new Fixture(mc, n, n, pattern);
            try {
                f.appearance(-1, false, true);
                for (TileEntityAnimatedScreenSelector t : f.tiles) {
                    t.frameAppearance.split = true;
                    t.frameAppearance.splitTop = pattern;
                    t.frameAppearance.splitBottom = dark;
                }
                GlassMaterials.changed();
                BufferedImage splitFit = capture(mc, f);
                ImageIO.write(splitFit, "png", new File(output, "shot_frames_split_fit_" + n + "x" + n + ".png"));
                // splitReference is the 1x1 split image from run; a fitted n by n split group must
                // match it within 400 pixels.
                require(difference(splitReference, splitFit, 8, 8, 248, 248) < 400,
                    "split+Fit did not span the entire " + n + "x" + n + " display");
                // Frame finish remains independent of display Fit. Different finishes may reserve
                // their own content inset, but the display group stays joined.
                if (n == 2) {
                    int background = ScreenHousingTextures.screenIndex("frames/frames-door-window/vandor_bg");
                    for (int k = 0; k < f.tiles.size(); k++) {
                        // Alternates finishes by list index: even tiles get the bolted frame
                        // repeated, odd tiles the opaque material fitted.
                        f.tiles.get(k).frameAppearance.front = (k & 1) == 0 ? bolted : background;
                        f.tiles.get(k).frameAppearance.tile = (k & 1) == 0;
                    }
                    GlassMaterials.changed();
                    // The display group must still span 2x2 although the frame finishes differ.
                    GlassSurfaceGroups.Layout display = ScreenSurfaceGroups.layout(f.tiles.get(0));
                    require(display.columns == 2 && display.rows == 2,
                        "display Fit depended on frame finish");
                    BufferedImage mixed = capture(mc, f);
                    int changed = 0;
                    // Sums changed pixels in an 88 by 88 window inside each of the four 128-pixel
                    // cells; any change shows that some finish inset the display.
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            changed += difference(splitReference, mixed, col * 128 + 20, row * 128 + 20,
                                col * 128 + 108, row * 128 + 108);
                        }
                    }
                    require(changed > 0, "mixed frame finishes did not reserve their separate display insets");
                    ImageIO.write(mixed, "png", new File(output, "shot_frames_mixed_frame_split_fit.png"));
                    // Unequal split artwork must not join, so Fit on and off must look the same.
                    for (TileEntityAnimatedScreenSelector t : f.tiles) t.frameAppearance.front = -1;
                    f.tiles.get(0).frameAppearance.splitTop = dark;
                    GlassMaterials.changed();
                    BufferedImage unmatched = capture(mc, f);
                    // Turning Fit off must leave the image identical, so the unmatched group was
                    // already tiled.
                    for (TileEntityAnimatedScreenSelector t : f.tiles) t.frameAppearance.displayFit = false;
                    GlassMaterials.changed();
                    BufferedImage tiled = capture(mc, f);
                    require(difference(unmatched, tiled, 4, 4, 252, 252) == 0,
                        "unequal split artwork joined one fitted display");
                }
            } finally { f.close(); }
        }
        // A separate 2x2 group where each tile gets a different display setting: other artwork,
        // split halves, Display Fit, or display mode 0 with speed index 2.
        Fixture frame = new Fixture(mc, 2, 2, pattern);
        try {
            frame.appearance(-1, false, false);
            // Display settings must not enter the frame group key: give every tile a different
            // artwork, split, playback or Display Fit setting and render the shared border.
            frame.tiles.get(0).setSurfaceTexture(0, dark);
            frame.tiles.get(1).frameAppearance.split = true;
            frame.tiles.get(1).frameAppearance.splitTop = dark;
            frame.tiles.get(1).frameAppearance.splitBottom = pattern;
            frame.tiles.get(2).frameAppearance.displayFit = true;
            frame.tiles.get(3).setDisplayMode(0);
            frame.tiles.get(3).setAnimationSpeedIndex(2);
            GlassMaterials.changed();
            BufferedImage bare = capture(mc, frame);
            for (TileEntityAnimatedScreenSelector t : frame.tiles) t.frameAppearance.front = bolted;
            GlassMaterials.changed();
            // With the bolted frame fitted on all four tiles, the frame layout must still join 2x2
            // despite the display differences.
            GlassSurfaceGroups.Layout layout = ScreenSurfaceGroups.frameLayout(frame.tiles.get(0));
            require(layout.columns == 2 && layout.rows == 2,
                "frame Fit depended on artwork, split, playback or Display Fit");
            BufferedImage fitted = capture(mc, frame);
            // Reference with borders suppressed, captured in the same state as fitted, so
            // differences come only from frame borders.
            FrameSurfaceRenderer.suppressBorders = true;
            try { bare = capture(mc, frame); }
            finally { FrameSurfaceRenderer.suppressBorders = false; }
            // Mismatched display settings must not create interior frame rails.
            require(difference(bare, fitted, 120, 24, 136, 232) < 30,
                "mixed display settings left an interior fitted frame rail");
            require(difference(bare, fitted, 0, 0, 256, 256) > 200,
                "mixed display settings lost fitted outer frame");
            ImageIO.write(fitted, "png", new File(output, "shot_frames_mixed_displays_frame_fit.png"));
        } finally { frame.close(); }
    }

    /**
     * Opens the screen dialog at a compact and a regular size and checks the default tab, tab
     * captions, the layout of the Redstone receive controls, the lack of transmitter controls, and
     * that Frame and Redstone switch tabs inside the same screen and container.
     */
    private static void screenRedstoneDialog(Minecraft mc, File output,
                                             TileEntityAnimatedScreenSelector tile) throws Exception {
        GuiScreen previous = mc.field_71462_r;
        Container container = mc.field_71439_g.field_71070_bA;
        try {
            for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                GuiAnimatedScreenSelector gui = new GuiAnimatedScreenSelector(
                    mc.field_71439_g.field_71071_by, tile);
                gui.field_147002_h.field_75152_c = -97;
                mc.func_147108_a(gui);
                // Lays out the dialog for the given scaled width and height before any button is
                // inspected.
                gui.func_146280_a(mc, size[0], size[1]);
                // The active tab is drawn disabled, so a disabled button 90 means the dialog
                // opened on its first tab.
                require(!screenButton(gui, 90).field_146124_l,
                    "new screen dialog did not open its first tab");
                // Tab captions must fit without shortening the labels.
                for (int id = 90; id <= 92; id++) {
                    GuiButton tab = screenButton(gui, id);
                    // Each tab caption needs at least 3 pixels of padding on each side, 6 in
                    // total.
                    require(mc.field_71466_p.func_78256_a(tab.field_146126_j) <= tab.field_146120_f - 6,
                        "screen tab caption clipped");
                }
                require(screenButton(gui, 90).field_146126_j.equals("Displays")
                    && screenButton(gui, 92).field_146126_j.equals("Redstone"),
                    "screen tab labels were shortened");
                gui.func_146284_a(screenButton(gui, 92));
                // The channel field is private, so it is read by reflection.
                GuiTextField receive = (GuiTextField) ReflectionHelper.getPrivateValue(
                    GuiAnimatedScreenSelector.class, gui, "channelField");
                // The receive field must be visible, span the dialog width less 24 capped at 400,
                // and be centred; with xSize 300 it is 276 wide and starts 12 pixels right of
                // guiLeft.
                require(receive.func_146176_q()
                        && receive.field_146218_h == Math.min(400, gui.getXSize() - 24)
                        && receive.field_146209_f
                            == gui.getGuiLeft() + (gui.getXSize() - receive.field_146218_h) / 2,
                    "Redstone receive field retained empty texture-list column");
                GuiButton trigger = screenButton(gui, 0);
                // Trigger button 0 must line up with the field and start at least 8 pixels below
                // its bottom edge.
                require(trigger.field_146128_h == receive.field_146209_f
                        && trigger.field_146120_f == receive.field_146218_h
                        && trigger.field_146129_i >= receive.field_146210_g + receive.field_146219_i + 8,
                    "screen receive controls overlap");
                // Hidden buttons are skipped; only a visible button whose caption contains
                // Transmitter fails.
                for (GuiButton button : dialogButtons(gui)) {
                    require(!button.field_146125_m || !button.field_146126_j.contains("Transmitter"),
                        "receiver-only screen exposes transmission controls");
                }
                renderDialog(mc, gui, new File(output, "shot_shared_redstone_" + size[0] + ".png"), -1, -1);
                // A receiver-only screen has no transmitter editor.
                require(InlineTransmitterWidget.channelsField(gui) == null,
                    "receiver-only screen gained transmitter editor");
                // Kept so the next check can prove the Frame tab reused the same container instead
                // of opening a new window.
                Container sameWindow = gui.field_147002_h;
                // Frame must open as a tab of the same dialog, not as a child screen.
                gui.func_146284_a(screenButton(gui, 197));
                require(mc.field_71462_r == gui && gui.field_147002_h == sameWindow
                        && !screenButton(gui, 197).field_146124_l,
                    "Frame opened a child dialog or changed the window");
                // Returning to tab 92 must leave the same screen current with Redstone as the
                // active tab.
                gui.func_146284_a(screenButton(gui, 92));
                require(mc.field_71462_r == gui && !screenButton(gui, 92).field_146124_l,
                    "Frame return did not retain the parent Redstone tab");
            }
        } finally { mc.func_147108_a(previous); mc.field_71439_g.field_71070_bA = container; }
        System.out.println("[evmevel][reprolab] shared-dialog-feedback PASS compact320 regular460 first-tab new-open inline-frame fullwidth receive-trigger receiver-only-no-transmitter");
    }

    /**
     * Opens the configuration dialog of each listed block at two sizes and walks its tab pages,
     * surface pages and frame subtabs. It checks tab order, top-level tab coverage for glass and
     * porthole types, that no page replaces the screen, and that controls stay inside the view
     * without overlap, rendering each page to a PNG.
     */
    private static void pickerDialogs(Minecraft mc, File output) throws Exception {
        GuiScreen previous = mc.field_71462_r;
        Container old = mc.field_71439_g.field_71070_bA;
        Block glass = Block.func_149684_b("evmevel:programmable_glass");
        // Scans the block registry for a block that is both porthole-shaped and diagonal; the
        // suite cannot run without one.
        Block diagonalPorthole = null;
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockProgrammableWall
                    && ((BlockProgrammableWall) candidate).isPortholeShape()
                    && ((BlockProgrammableWall) candidate).isDiagonalShape()) {
                diagonalPorthole = candidate; break;
            }
        }
        require(diagonalPorthole != null, "diagonal porthole dialog fixture");
        // The position in this array is the type number used by the GUI choice and the page rules
        // below; names holds the file label for each position and must keep the same order.
        Block[] blocks = {
            ModBlocks.ANIMATED_SCREEN_SELECTOR, ModBlocks.PROGRAMMABLE_CONSOLE,
            ModBlocks.PROGRAMMABLE_FULL_INPUT, ModBlocks.PROGRAMMABLE_DIAGONAL_SCREEN,
            ModBlocks.PROGRAMMABLE_INPUT, ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
            glass, Block.func_149684_b("evmevel:programmable_door"),
            ModBlocks.PROGRAMMABLE_WALL, ModBlocks.PROGRAMMABLE_DIAGONAL_WALL,
            ModBlocks.PROGRAMMABLE_PORTHOLE_WALL, ModBlocks.PROGRAMMABLE_LIGHT,
            Block.func_149684_b("evmevel:redstone_transmitter_block"),
            Block.func_149684_b("evmevel:redstone_receiver_block"),
            Block.func_149684_b("evmevel:access_card_slot"),
            Block.func_149684_b("evmevel:rocket_thruster_hexagonal"),
            diagonalPorthole, ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS };
        String[] names = {
            "screen", "console", "touch_panel", "diagonal_screen", "input", "half_console",
            "glass", "door", "wall", "diagonal_wall", "porthole", "light",
            "wireless_tx", "wireless_rx", "token_slot", "thruster", "diagonal_porthole",
            "diagonal_glass" };
        int captures = 0;
        try {
            for (int type = 0; type < blocks.length; type++) {
                // Each block's own default tile entity is written to NBT and loaded into a
                // one-cell display world, so the dialog edits a tile positioned at the origin.
                TileEntity seed = blocks[type].createTileEntity(mc.field_71441_e, blocks[type].func_176223_P());
                VehicleWorld view = new VehicleWorld(mc.field_71441_e,
                    VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                        BlockPos.field_177992_a, blocks[type].func_176223_P(),
                        seed.func_189515_b(new NBTTagCompound())))));
                try {
                    for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                        // The tile is fetched again for each size, so both dialogs work on the
                        // tile the view holds.
                        TileEntity tile = view.func_175625_s(BlockPos.field_177992_a);
                        // Dialog by type: 11 light, 12 and 13 wireless, 14 token slot, 15 the
                        // channel dialog, 7 door, other types 8 and up wall, 6 glass, 4 input, 5
                        // half console, and 0 to 3 the screen dialog. The order matters, since
                        // type 8 and up is tested only after 11 to 15.
                        net.minecraft.client.gui.inventory.GuiContainer gui = type == 11 ? new GuiProgrammableLight(mc.field_71439_g.field_71071_by, (TileEntityProgrammableLight) tile)
                            : type == 12 || type == 13 ? new GuiWirelessRedstone(new ContainerWirelessRedstone((TileEntityWirelessRedstone) tile))
                            : type == 14 ? new GuiTokenSlot(new ContainerTokenSlot(mc.field_71439_g.field_71071_by, (TileEntityTokenSlot) tile))
                            : type == 15 ? new GuiRedstoneChannel((RedstoneChannelMember) tile)
                            : type == 7 ? new GuiSpaceDoor((TileEntitySpaceDoor) tile)
                            : type >= 8 ? new GuiProgrammableWall(mc.field_71439_g.field_71071_by, (TileEntityAnimatedScreenSelector) tile)
                            : type == 6 ? new GuiProgrammableGlass((TileEntityProgrammableGlass) tile)
                            : type == 4 ? new GuiProgrammableInput(mc.field_71439_g.field_71071_by, (TileEntityAnimatedScreenSelector) tile)
                            : type == 5 ? new GuiProgrammableHalfConsole(mc.field_71439_g.field_71071_by, (TileEntityAnimatedScreenSelector) tile)
                            : new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by, (TileEntityAnimatedScreenSelector) tile);
                        // Gives each block type its own negative window id, -200 for type 0 down
                        // to -217 for type 17.
                        gui.field_147002_h.field_75152_c = -200 - type;
                        mc.func_147108_a(gui);
                        gui.func_146280_a(mc, size[0], size[1]);
                        // For every Redstone tab, each tab button on the same row must lie at or
                        // left of it, so Redstone is the rightmost tab in its row.
                        for (GuiButton tab : dialogButtons(gui)) {
                            if (tab instanceof DialogTabButton && tab.field_146126_j.equals("Redstone")) {
                                for (GuiButton other : dialogButtons(gui)) {
                                    if (other instanceof DialogTabButton && other.field_146129_i == tab.field_146129_i) {
                                        require(other.field_146128_h <= tab.field_146128_h,
                                            "Redstone must be the last tab: " + names[type]);
                                    }
                                }
                            }
                        }
                        // Glass, porthole, diagonal porthole and diagonal glass must show exactly
                        // these four tabs, all on the top row at guiTop + 30; glass types use the
                        // first list, porthole types the second.
                        if (type == 6 || type == 10 || type == 16 || type == 17) {
                            String[] expected = type == 6 || type == 17
                                ? new String[] { "Glass", "Front", "Interior", "Exterior" }
                                : new String[] { "Main", "Glass", "Interior", "Exterior" };
                            java.util.Set<String> labels = new java.util.HashSet<>();
                            for (GuiButton b : dialogButtons(gui)) {
                                if (b instanceof DialogTabButton) {
                                    require(b.field_146129_i == gui.getGuiTop() + 30,
                                        "glass/porthole retained nested tab: " + b.field_146126_j);
                                    labels.add(b.field_146126_j);
                                }
                            }
                            require(labels.equals(new java.util.HashSet<>(java.util.Arrays.asList(expected))),
                                "glass/porthole top-level tab coverage");
                        }
                        // For the two wall types, button 197 must be labelled Exterior.
                        if (type == 8 || type == 9) {
                            require(dialogButton(gui, 197).field_146126_j.equals("Exterior"),
                                "wall finish tab must be Exterior");
                        }
                        Container window = gui.field_147002_h;
                        java.util.List<Integer> pages = new java.util.ArrayList<>();
                        // Top-level pages are tab ids below 120, 190 to 199, or 210 to 213; ids
                        // 120 to 129 are surface tabs and 3000 and up are frame subtabs, handled
                        // below.
                        for (GuiButton b : dialogButtons(gui)) {
                            if (b instanceof DialogTabButton && (b.field_146127_k < 120
                                    || b.field_146127_k >= 190 && b.field_146127_k <= 199
                                    || b.field_146127_k >= 210 && b.field_146127_k <= 213)) {
                                pages.add(b.field_146127_k);
                            }
                        }
                        for (int page : pages) {
                            // Each page is opened through actionPerformed; the screen and its
                            // container must stay the same, and the page must then pass the
                            // viewport and overlap rules.
                            dialogAction(gui, dialogButton(gui, page));
                            require(mc.field_71462_r == gui && gui.field_147002_h == window,
                                "picker tab replaced the parent screen/window");
                            dialogBounds(mc, gui);
                            renderDialog(mc, gui, new File(output, "shot_picker_" + names[type] + "_" + page + "_" + size[0] + ".png"), -1, -1);
                            captures++;
                            // On glass frame pages 197 to 199 and porthole pages 210 to 212, every
                            // tab must remain on the top row.
                            if ((type == 6 && page >= 197 && page <= 199)
                                    || (type == 10 && page >= 210 && page <= 212)) {
                                for (GuiButton b : dialogButtons(gui)) {
                                    if (b instanceof DialogTabButton) {
                                        require(b.field_146129_i == gui.getGuiTop() + 30,
                                            "frame page retained nested tab: " + b.field_146126_j);
                                    }
                                }
                            }
                            // Page 195 lists surface tabs 120 to 129; each is opened and rendered
                            // on its own.
                            if (page == 195) {
                                java.util.List<Integer> faces = new java.util.ArrayList<>();
                                for (GuiButton b : dialogButtons(gui)) {
                                    if (b instanceof DialogTabButton && b.field_146127_k >= 120
                                            && b.field_146127_k <= 129) faces.add(b.field_146127_k);
                                }
                                for (int face : faces) {
                                    dialogAction(gui, dialogButton(gui, face));
                                    dialogBounds(mc, gui);
                                    renderDialog(mc, gui, new File(output, "shot_picker_" + names[type] + "_surface_" + face + "_" + size[0] + ".png"), -1, -1);
                                    captures++;
                                }
                            }
                            // Glass only: Framed/Bare is pressed twice through mouseClicked at the
                            // button centre; the first press must flip isFramed and the second
                            // must restore it. The button is looked up again before the second
                            // press.
                            if ((page == 197 || page == 191) && type == 6) {
                                TileEntityProgrammableGlass glassTile = (TileEntityProgrammableGlass) tile;
                                boolean before = glassTile.isFramed();
                                GuiButton toggle = dialogButton(gui, 3008);
                                java.lang.reflect.Method click = ReflectionHelper.findMethod(GuiScreen.class,
                                    "mouseClicked", "func_73864_a",
                                    new Class[] { int.class, int.class, int.class });
                                click.invoke(gui, toggle.field_146128_h + toggle.field_146120_f / 2,
                                    toggle.field_146129_i + toggle.field_146121_g / 2, 0);
                                require(glassTile.isFramed() != before,
                                    "first real Glass Framed/Bare click ignored");
                                toggle = dialogButton(gui, 3008);
                                click.invoke(gui, toggle.field_146128_h + toggle.field_146120_f / 2,
                                    toggle.field_146129_i + toggle.field_146121_g / 2, 0);
                                require(glassTile.isFramed() == before,
                                    "second real Glass toggle did not restore frame");
                            }
                            // Only the frame pages 197 and 191 have subtabs, numbered 3000 and up.
                            if (page != 197 && page != 191) continue;
                            java.util.List<Integer> inner = new java.util.ArrayList<>();
                            for (GuiButton b : dialogButtons(gui)) {
                                if (b instanceof DialogTabButton && b.field_146127_k >= 3000) inner.add(b.field_146127_k);
                            }
                            for (int sub : inner) {
                                dialogAction(gui, dialogButton(gui, sub));
                                require(mc.field_71462_r == gui, "frame subtab opened child screen");
                                dialogBounds(mc, gui);
                                renderDialog(mc, gui, new File(output, "shot_picker_" + names[type] + "_frame_" + sub + "_" + size[0] + ".png"), -1, -1);
                                captures++;
                            }
                        }
                        // Screen-type dialogs, 0 to 5: opens tab 90, calls the private
                        // openRows(0), and checks the screen and container stayed the same before
                        // opening page 600 and rendering it.
                        if (type < 6) {
                            dialogAction(gui, dialogButton(gui, 90));
                            java.lang.reflect.Method rows = gui.getClass().getDeclaredMethod("openRows", int.class);
                            rows.setAccessible(true);
                            rows.invoke(gui, 0);
                            require(mc.field_71462_r == gui && gui.field_147002_h == window,
                                "Redstone artwork opened a child window");
                            dialogAction(gui, dialogButton(gui, 600));
                            dialogBounds(mc, gui);
                            renderDialog(mc, gui, new File(output, "shot_picker_" + names[type] + "_rows_" + size[0] + ".png"), -1, -1);
                            captures++;
                        }
                    }
                } finally { TEAnimatedScreenSelector.unloadGroups(view); }
            }
        } finally { mc.func_147108_a(previous); mc.field_71439_g.field_71070_bA = old; }
        System.out.println("[evmevel][reprolab] picker-inline-dialogs PASS paths=" + blocks.length
            + " compact320 regular460 persistent-tabs no-child-Frame-or-Redstone actual-framebuffers=" + captures);
    }

    /**
     * Reads GuiScreen's private button list by name, under both its readable and its runtime field
     * name, and returns the live list, not a copy.
     */
    private static java.util.List<GuiButton> dialogButtons(GuiScreen gui) {
        return (java.util.List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui,
            "buttonList", "field_146292_n");
    }

    /**
     * Returns the first button with the id and throws if none exists, so a missing control fails
     * the check with its id.
     */
    private static GuiButton dialogButton(GuiScreen gui, int id) {
        for (GuiButton b : dialogButtons(gui)) if (b.field_146127_k == id) return b;
        throw new IllegalStateException("Missing dialog button " + id);
    }

    /**
     * Presses and releases the given mouse button at the centre of the button through
     * GuiScreen's own mouseClicked and mouseReleased callbacks.
     */
    private static void clickButton(GuiScreen gui, int id, int mouse) throws Exception {
        GuiButton b = dialogButton(gui, id);
        ReflectionHelper.findMethod(GuiScreen.class, "mouseClicked", "func_73864_a",
            new Class[] { int.class, int.class, int.class }).invoke(gui,
            b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, mouse);
        // The release follows the press at the same point, so the button sees a complete click.
        ReflectionHelper.findMethod(GuiScreen.class, "mouseReleased", "func_146286_b",
            new Class[] { int.class, int.class, int.class }).invoke(gui,
            b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, mouse);
    }

    /**
     * Calls the screen's protected actionPerformed directly, switching a page without a mouse
     * click.
     */
    private static void dialogAction(GuiScreen gui, GuiButton button) throws Exception {
        ReflectionHelper.findMethod(GuiScreen.class, "actionPerformed", "func_146284_a",
            new Class[] { GuiButton.class }).invoke(gui, button);
    }

    /**
     * Every visible button must lie inside the screen's width and height, and every visible tab
     * caption must fit with 6 pixels of padding. Hidden buttons are ignored.
     */
    private static void dialogBounds(Minecraft mc, GuiScreen gui) {
        for (GuiButton a : dialogButtons(gui)) {
            if (!a.field_146125_m) continue;
            require(a.field_146128_h >= 0 && a.field_146129_i >= 0
                    && a.field_146128_h + a.field_146120_f <= gui.field_146294_l
                    && a.field_146129_i + a.field_146121_g <= gui.field_146295_m,
                "picker control outside viewport: " + a.field_146127_k);
            if (a instanceof DialogTabButton) {
                require(mc.field_71466_p.func_78256_a(a.field_146126_j) <= a.field_146120_f - 6,
                    "picker tab caption clipped: " + a.field_146126_j);
            }
            for (GuiButton b : dialogButtons(gui)) {
                if (a == b || !b.field_146125_m) continue;
                // Two rectangles are apart when one ends at or before the start of the other on x
                // or on y; touching edges are allowed. Every ordered pair is checked, so each pair
                // is tested twice.
                require(a.field_146128_h >= b.field_146128_h + b.field_146120_f
                        || b.field_146128_h >= a.field_146128_h + a.field_146120_f
                        || a.field_146129_i >= b.field_146129_i + b.field_146121_g
                        || b.field_146129_i >= a.field_146129_i + a.field_146121_g,
                    "picker buttons overlap: " + a.field_146127_k + "/" + b.field_146127_k);
            }
        }
    }

    /**
     * Draws the dialog into an offscreen framebuffer the size of the screen, writes it to target
     * and returns the image. If the inline transmitter field is visible, it must stay inside the
     * dialog's width and end at least 52 pixels above the dialog's bottom.
     */
    static BufferedImage renderDialog(Minecraft mc, net.minecraft.client.gui.inventory.GuiContainer gui,
                                      File target, int mouseX, int mouseY) throws Exception {
        Framebuffer frame = new Framebuffer(gui.field_146294_l, gui.field_146295_m, true);
        // GUI projection puts y 0 at the top, like screen coordinates; restore in finally pops
        // both matrices it pushed.
        guiProjection(gui.field_146294_l, gui.field_146295_m);
        try (TurntableRenderState saved = new TurntableRenderState()) {
            prepare(mc, frame);
            // Depth testing is turned off after prepare enabled it, so later GUI layers draw over
            // earlier ones.
            GlStateManager.func_179097_i();
            // The inline widget receives the same pre- and post-draw calls a real draw event would
            // give it, around the dialog's own draw.
            InlineTransmitterWidget.beforeDraw(new GuiScreenEvent.DrawScreenEvent.Pre(gui, mouseX, mouseY, 0.0F));
            gui.func_73863_a(mouseX, mouseY, 0.0F);
            InlineTransmitterWidget.afterDraw(new GuiScreenEvent.DrawScreenEvent.Post(gui, mouseX, mouseY, 0.0F));
            net.minecraft.client.gui.GuiTextField module = InlineTransmitterWidget.channelsField(gui);
            if (module != null && module.func_146176_q()) {
                require(module.field_146209_f >= gui.getGuiLeft()
                        && module.field_146209_f + module.field_146218_h <= gui.getGuiLeft() + gui.getXSize()
                        && module.field_146210_g + module.field_146219_i
                            <= gui.getGuiTop() + gui.getYSize() - 52,
                    "inline module field overlaps hotbar or leaves the dialog: "
                        + gui.getClass().getSimpleName());
            }
            // Waits for GL to finish drawing before the pixels are read back.
            GL11.glFinish();
            BufferedImage result = ScreenShotHelper.func_186719_a(gui.field_146294_l, gui.field_146295_m, frame);
            ImageIO.write(result, "png", target);
            return result;
        } finally { restore(mc, frame); }
    }

    /**
     * Same lookup as dialogButton, but typed for the screen dialog and with its own error text.
     */
    private static GuiButton screenButton(GuiAnimatedScreenSelector gui, int id) {
        java.util.List<GuiButton> buttons = (java.util.List<GuiButton>) ReflectionHelper.getPrivateValue(
            net.minecraft.client.gui.GuiScreen.class, gui, "buttonList", "field_146292_n");
        for (GuiButton b : buttons) if (b.field_146127_k == id) return b;
        throw new IllegalStateException("Missing screen button " + id);
    }

    /**
     * On one screen dialog at two sizes, presses frame controls with real mouse clicks and checks
     * each press against the tile. It then checks the viewport and overlap rules on four pages and
     * renders the dialog, requiring white text and cyan header artwork.
     */
    private static void frameDialog(Minecraft mc, File output,
                                    TileEntityAnimatedScreenSelector tile) throws Exception {
        GuiScreen previous = mc.field_71462_r;
        Container container = mc.field_71439_g.field_71070_bA;
        GuiAnimatedScreenSelector gui = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by, tile);
        gui.field_147002_h.field_75152_c = -98;
        try {
            mc.func_147108_a(gui);
            for (int[] size : new int[][] { { 320, 240 }, { 460, 340 } }) {
                gui.func_146280_a(mc, size[0], size[1]);
                gui.func_146284_a(screenButton(gui, 197));
                require(mc.field_71462_r == gui, "Frame replaced the parent dialog");
                // Toggle through real mouse clicks and check the tile each time.
                boolean wasFramed = tile.frameAppearance.hasFront();
                clickButton(gui, 3008, 0);
                require(tile.frameAppearance.hasFront() != wasFramed,
                    "first Framed/Bare click ignored");
                clickButton(gui, 3008, 1);
                require(tile.frameAppearance.hasFront() == wasFramed,
                    "second Framed/Bare click did not restore selection");
                boolean beforeTile = tile.frameAppearance.tile;
                clickButton(gui, 3003, 0);
                require(tile.frameAppearance.tile != beforeTile,
                    "first Frame Texture click applies");
                // Put the value back as a late acknowledgement would before the second click.
                tile.frameAppearance.tile = beforeTile;
                clickButton(gui, 3003, 1);
                require(tile.frameAppearance.tile == beforeTile,
                    "stale tile acknowledgement must not consume the second Frame Texture click");
                // Pages are opened in this order; 90 goes through actionPerformed, the others
                // through mouse clicks.
                for (int page : new int[] { 197, 90, 3005, 3006 }) {
                    if (page == 90) {
                        gui.func_146284_a(screenButton(gui, 90));
                        // Turn Split on once so the remaining pages start from a defined state.
                        if (!tile.frameAppearance.split) {
                            clickButton(gui, 3007, 0);
                            require(tile.frameAppearance.split, "first real Split display click ignored");
                        }
                    } else clickButton(gui, page, 0);
                    java.util.List<GuiButton> buttons = (java.util.List<GuiButton>) ReflectionHelper.getPrivateValue(
                        net.minecraft.client.gui.GuiScreen.class, gui, "buttonList", "field_146292_n");
                    for (GuiButton a : buttons) {
                        if (!a.field_146125_m) continue;
                        require(a.field_146128_h >= 0 && a.field_146129_i >= 0
                            && a.field_146128_h + a.field_146120_f <= size[0]
                            && a.field_146129_i + a.field_146121_g <= size[1],
                            "Frame page control outside viewport");
                        for (GuiButton b : buttons) {
                            if (a == b || !b.field_146125_m) continue;
                            require(a.field_146128_h >= b.field_146128_h + b.field_146120_f
                                    || b.field_146128_h >= a.field_146128_h + a.field_146120_f
                                    || a.field_146129_i >= b.field_146129_i + b.field_146121_g
                                    || b.field_146129_i >= a.field_146129_i + a.field_146121_g,
                                "Frame page controls overlap");
                        }
                    }
                    // Runs the option-cycle checks with each page open.
                    GuiOptionCycleRuntimeChecks.check(mc);
                }
                Framebuffer frame = new Framebuffer(size[0], size[1], true);
                guiProjection(size[0], size[1]);
                try (TurntableRenderState saved = new TurntableRenderState()) {
                    prepare(mc, frame);
                    GlStateManager.func_179097_i();
                    gui.func_73863_a(-1, -1, 0.0F);
                    GL11.glFinish();
                    BufferedImage image = ScreenShotHelper.func_186719_a(size[0], size[1], frame);
                    // Counts pure white pixels, ignoring alpha; more than 50 means text reached
                    // the framebuffer.
                    int glyphs = 0;
                    for (int y = 0; y < size[1]; y++) {
                        for (int x = 0; x < size[0]; x++) {
                            if ((image.getRGB(x, y) & 0xffffff) == 0xffffff) glyphs++;
                        }
                    }
                    require(glyphs > 50, "Frame page text did not reach framebuffer");
                    // Count cyan pixels where the header logo sits, in the dialog's top-right corner.
                    int cyan = 0;
                    // Scans a 28 by 20 pixel area at the dialog's top right. A pixel counts as
                    // cyan when green and blue both exceed 100 and green beats red by more than
                    // 30, e.g. (40, 180, 200).
                    for (int y = gui.getGuiTop(); y < gui.getGuiTop() + 20; y++) {
                        for (int x = gui.getGuiLeft() + gui.getXSize() - 34;
                                x < gui.getGuiLeft() + gui.getXSize() - 6; x++) {
                            int pixel = image.getRGB(x, y);
                            int r = pixel >> 16 & 0xff, g = pixel >> 8 & 0xff, b = pixel & 0xff;
                            if (g > 100 && b > 100 && g > r + 30) cyan++;
                        }
                    }
                    require(cyan > 5, "supplied Vandor header logo did not render its cyan artwork");
                    ImageIO.write(image, "png", new File(output, "shot_frames_dialog_" + size[0] + ".png"));
                } finally { restore(mc, frame); }
            }
        } finally {
            mc.func_147108_a(previous);
            mc.field_71439_g.field_71070_bA = container;
        }
    }

    /**
     * Renders every tile of the fixture with the real tile renderer into a SIZE by SIZE
     * framebuffer and returns the pixels. The GL state, the framebuffer binding and the Forge
     * render pass are restored in finally.
     */
    private static BufferedImage capture(Minecraft mc, Fixture fixture) {
        Framebuffer frame = new Framebuffer(SIZE, SIZE, true);
        int pass = MinecraftForgeClient.getRenderPass();
        // The orthographic view spans exactly the fixture, so one block covers 256/columns pixels
        // across and 256/rows pixels up.
        projection(0.0, fixture.columns, 0.0, fixture.rows);
        try (TurntableRenderState saved = new TurntableRenderState()) {
            prepare(mc, frame);
            // Forces render pass 0 while drawing; the caller's pass, saved above, is put back in
            // finally.
            ForgeHooksClient.setRenderPass(0);
            FloatBuffer camera = BufferUtils.createFloatBuffer(16);
            EnumFacing right = fixture.right, up = fixture.up, normal = fixture.facing;
            // Column-major matrix whose rows are right, up and facing, so a world position maps to
            // its offset along right as screen x, along up as screen y, and along facing as depth.
            // The translation adds 1 on a negative axis, so the block at the origin still covers
            // 0..1; for right WEST it spans -x from 0 to -1, shifted to 1..0.
            camera.put(new float[] {
                right.func_82601_c(), up.func_82601_c(), normal.func_82601_c(), 0.0F,
                right.func_96559_d(), up.func_96559_d(), normal.func_96559_d(), 0.0F,
                right.func_82599_e(), up.func_82599_e(), normal.func_82599_e(), 0.0F,
                right.func_176743_c() == EnumFacing.AxisDirection.NEGATIVE ? 1.0F : 0.0F,
                up.func_176743_c() == EnumFacing.AxisDirection.NEGATIVE ? 1.0F : 0.0F,
                0.0F, 1.0F });
            camera.flip();
            GlStateManager.func_179110_a(camera);
            // A fresh renderer bound to the shared dispatcher; each tile is drawn at its own block
            // coordinates with partial ticks 0, no destroy stage (-1) and alpha 1.
            TEAnimatedScreenSelector renderer = new TEAnimatedScreenSelector();
            renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            for (TileEntityAnimatedScreenSelector tile : fixture.tiles) {
                renderer.func_192841_a(tile, tile.func_174877_v().func_177958_n(),
                    tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(), 0.0F, -1, 1.0F);
            }
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(SIZE, SIZE, frame);
        } finally { ForgeHooksClient.setRenderPass(pass); restore(mc, frame); }
    }

    /**
     * Checks frame joining and frame light on programmable glass, then renders the glass frame
     * mesh turned sideways and requires no background pixels in its middle strip.
     */
    private static void opaqueInterior(Minecraft mc, File output) throws Exception {
        // A template tile: its NBT seeds every cell below, and the mesh at the end is built from
        // it directly, outside any world.
        TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
        tile.frameAppearance.front = ScreenHousingTextures.screenIndex("frames/frames-door-window/gunmetal-1");
        tile.frameAppearance.interior = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-cyan-1");
        require(tile.frameAppearance.front > 0 && tile.frameAppearance.interior > 0,
            "opaque frame fixture artwork");
        Block glassBlock = Block.func_149684_b("evmevel:programmable_glass");
        tile.setAppearance(1, true);
        tile.setJoin(true);
        // Two identical framed, joining glass cells: one at the origin and one a block east of it.
        VehicleWorld joinedWorld = new VehicleWorld(mc.field_71441_e,
            VehicleStructure.display(java.util.Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, glassBlock.func_176223_P(),
                    tile.func_189515_b(new NBTTagCompound())),
                new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(), glassBlock.func_176223_P(),
                    tile.func_189515_b(new NBTTagCompound())))));
        TileEntityProgrammableGlass first = (TileEntityProgrammableGlass)
            joinedWorld.func_175625_s(BlockPos.field_177992_a);
        TileEntityProgrammableGlass second = (TileEntityProgrammableGlass)
            joinedWorld.func_175625_s(BlockPos.field_177992_a.func_177974_f());
        require(GlassSurfaceGroups.frameLayout(first).columns == 2,
            "matching framed glass must share a fitted frame");
        // A bare neighbour leaves the framed tile with a frame of its own.
        second.setAppearance(1, false);
        require(GlassSurfaceGroups.frameLayout(first).columns == 1,
            "bare glass removed the neighboring selected frame's outer rail");
        second.setAppearance(1, true);
        require(GlassSurfaceGroups.frameLayout(first).columns == 2,
            "restoring Framed did not invalidate the fitted frame layout");
        // Unloads the glass groups built for this world before the next world is made.
        GlassSurfaceGroups.unload(joinedWorld);
        // A single glass tile: Tile mode suppresses the baked joined frame, and frame light
        // follows the finish.
        VehicleWorld lightWorld = new VehicleWorld(mc.field_71441_e,
            VehicleStructure.display(java.util.Collections.singletonList(new VehicleStructure.Cell(
                BlockPos.field_177992_a, glassBlock.func_176223_P(), tile.func_189515_b(new NBTTagCompound())))));
        TileEntityProgrammableGlass lightTile = (TileEntityProgrammableGlass)
            lightWorld.func_175625_s(BlockPos.field_177992_a);
        // Clears front and interior and sets Tile mode; the block's actual TOP property must then
        // be false, so no joined baked frame is used.
        lightTile.frameAppearance.front = -1;
        lightTile.frameAppearance.interior = -1;
        lightTile.frameAppearance.tile = true;
        require(!(Boolean) glassBlock.func_176221_a(lightWorld.func_180495_p(BlockPos.field_177992_a),
            lightWorld, BlockPos.field_177992_a).func_177229_b(BlockGlassWall.TOP),
            "Original Tile frame must suppress the joined baked frame");
        // Copies the template's frame appearance back in from its NBT, so the lit interior finish
        // applies and light level 3 is expected; switching the frame to Bare must drop it to 0.
        lightTile.frameAppearance.read(tile.func_189515_b(new NBTTagCompound()));
        require(glassBlock.getLightValue(lightWorld.func_180495_p(BlockPos.field_177992_a),
            lightWorld, BlockPos.field_177992_a) == 3,
            "lit inner frame must emit faint level three");
        lightTile.setAppearance(1, false);
        require(glassBlock.getLightValue(lightWorld.func_180495_p(BlockPos.field_177992_a),
            lightWorld, BlockPos.field_177992_a) == 0,
            "Bare frame retained invisible frame light");
        // Joining is turned off on the template before its mesh is built for a lone 1x1 layout.
        tile.setJoin(false);
        Framebuffer frame = new Framebuffer(256, 256, true);
        // Maps 16 units to 256 pixels, so each unit is 16 pixels.
        projection(0.0, 16.0, 0.0, 16.0);
        try (TurntableRenderState saved = new TurntableRenderState()) {
            prepare(mc, frame);
            // Turn the frame mesh by 90 degrees about the vertical axis before drawing it.
            GlStateManager.func_179114_b(90.0F, 0.0F, 1.0F, 0.0F);
            mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
            // Full-brightness lightmap coordinates, so lighting does not darken the mesh.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240.0F, 240.0F);
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            // GL mode 7 is quads, in the vertex format the mesh expects.
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            GlassFrameMesh.get(tile, new GlassSurfaceGroups.Layout(0, 0, 1, 1)).draw(buffer, 240, 240);
            Tessellator.func_178181_a().func_78381_a();
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(256, 256, frame);
            // Count centre-strip pixels that still show the exact clear colour.
            int holes = 0;
            // Strip x 118..137, y 16..239 of the turned mesh; any pixel exactly equal to
            // BACKGROUND means the clear colour shows through there.
            for (int y = 16; y < 240; y++) for (int x = 118; x < 138; x++) {
                if ((image.getRGB(x, y) & 0x00ffffff) == BACKGROUND) holes++;
            }
            require(holes == 0, "transparent center pixels leaked into physical frame sides: " + holes);
            ImageIO.write(image, "png", new File(output, "shot_frames_opaque_interior.png"));
        } finally { restore(mc, frame); }
    }

    /**
     * Renders joined glass groups of 1x1, 2x2, 3x2 and 3x3 at 128 pixels per block with the real
     * glass renderer. The frame border must keep the width measured on the 1x1 group, within one
     * pixel, and no seam may show at the image centre.
     */
    private static void joinedGlassFrames(Minecraft mc, File output) throws Exception {
        int choice = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-cyan-1");
        int nativeWidth = -1;
        // Each entry is columns then rows; the image is 128 pixels per block in each direction.
        for (int[] size : new int[][] { { 1, 1 }, { 2, 2 }, { 3, 2 }, { 3, 3 } }) {
            int w = size[0] * 128, h = size[1] * 128;
            Framebuffer frame = new Framebuffer(w, h, true);
            projection(0.0, size[0], 0.0, size[1]);
            Block block = Block.func_149684_b("evmevel:programmable_glass");
            TileEntityProgrammableGlass seed = new TileEntityProgrammableGlass();
            // One framed, joining template with the chosen front; its position is set before each
            // NBT write, so every cell carries its own coordinates.
            seed.setAppearance(0, true);
            seed.setJoin(true);
            seed.frameAppearance.front = choice;
            List<VehicleStructure.Cell> cells = new java.util.ArrayList<>();
            for (int y = 0; y < size[1]; y++) for (int x = 0; x < size[0]; x++) {
                BlockPos pos = new BlockPos(x, y, 0);
                seed.func_174878_a(pos);
                cells.add(new VehicleStructure.Cell(pos, block.func_176223_P(),
                    seed.func_189515_b(new NBTTagCompound())));
            }
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
            int pass = MinecraftForgeClient.getRenderPass();
            try (TurntableRenderState saved = new TurntableRenderState()) {
                prepare(mc, frame);
                ForgeHooksClient.setRenderPass(0);
                TEProgrammableGlass renderer = new TEProgrammableGlass();
                renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
                for (VehicleStructure.Cell cell : cells) {
                    // Render the actual positioned tiles rather than a mesh predicted from coordinates.
                    TileEntityProgrammableGlass member = (TileEntityProgrammableGlass)
                        view.func_175625_s(cell.pos);
                    // Each tile must report its own position and a frame layout spanning the full
                    // group before it is drawn.
                    GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.frameLayout(member);
                    require(member.func_174877_v().equals(cell.pos)
                            && layout.columns == size[0] && layout.rows == size[1],
                        "actual glass fixture must join every positioned tile");
                    renderer.func_192841_a(member, cell.pos.func_177958_n(),
                        cell.pos.func_177956_o(), 0.0, 0.0F, -1, 1.0F);
                }
                GL11.glFinish();
                BufferedImage image = ScreenShotHelper.func_186719_a(w, h, frame);
                int width = 0;
                // Counts non-background pixels among the first 42 columns of image row 64, which
                // crosses the left border in the first row of blocks; the count stands for the
                // border width.
                for (int x = 0; x < 42; x++) if (distance(image.getRGB(x, 64), BACKGROUND) > 6) width++;
                // The first size, 1x1, sets the reference width; later sizes may differ by at most
                // one pixel.
                if (nativeWidth < 0) nativeWidth = width;
                else require(Math.abs(width - nativeWidth) <= 1,
                    "actual joined glass renderer enlarges border: " + width + " vs " + nativeWidth);
                require(width > 2, "joined glass border visibility control");
                // (w/2, h/2) lies where joined blocks meet in the larger groups, or in the glass
                // centre for 1x1; it must stay background.
                require(distance(image.getRGB(w / 2, h / 2), BACKGROUND) <= 6,
                    "joined glass retained an internal frame seam");
                ImageIO.write(image, "png", new File(output,
                    "shot_glass_native_border_" + size[0] + "x" + size[1] + ".png"));
            } finally {
                GlassSurfaceGroups.unload(view);
                ForgeHooksClient.setRenderPass(pass);
                restore(mc, frame);
            }
        }
        System.out.println("[evmevel][reprolab] joined-glass-framebuffer PASS actual-TESR constant-pixels-per-block native-border-width=" + nativeWidth);
    }

    /**
     * Pushes an identity-based orthographic projection from (0, 0) at the top left to (width,
     * height), depth -1000 to 1000, then pushes the modelview matrix. restore pops both, so each
     * call must be paired with one restore.
     */
    private static void guiProjection(int width, int height) {
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0, width, height, 0.0, -1000.0, 1000.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
    }

    /**
     * Same pairing rule as guiProjection, with a world-style projection where y grows upward and
     * depth runs from -32 to 32.
     */
    private static void projection(double left, double right, double bottom, double top) {
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(left, right, bottom, top, -32.0, 32.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
    }

    /**
     * Binds the target framebuffer and its viewport, resets modelview to identity, and clears
     * colour and depth to BACKGROUND. It sets depth test to less-or-equal, alpha test to greater
     * than 0.1, and turns off culling, fog, lighting and the lightmap, so every capture starts
     * from the same state.
     */
    private static void prepare(Minecraft mc, Framebuffer frame) {
        frame.func_147610_a(true);
        GlStateManager.func_179096_D();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179082_a(32.0F / 255.0F, 48.0F / 255.0F, 64.0F / 255.0F, 1.0F);
        GlStateManager.func_179086_m(16384 | 256);
        GlStateManager.func_179126_j();
        GlStateManager.func_179143_c(515);
        GlStateManager.func_179129_p();
        GlStateManager.func_179106_n();
        GlStateManager.func_179140_f();
        // Make the default texture unit active before enabling texturing.
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        GlStateManager.func_179098_w();
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179135_a(true, true, true, true);
        // Reset the colour before each capture.
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        // The lightmap is turned off here; opaqueInterior sets lightmap coordinates itself
        // afterwards.
        mc.field_71460_t.func_175072_h();
        // Clears any translation left on the shared tessellator buffer, so quads start at the
        // origin.
        Tessellator.func_178181_a().func_178180_c().func_178969_c(0.0, 0.0, 0.0);
    }

    /**
     * Pops modelview and projection in the reverse order of the projection helpers, deletes the
     * offscreen framebuffer and binds the main one again.
     */
    private static void restore(Minecraft mc, Framebuffer frame) {
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179121_F();
        GlStateManager.func_179128_n(5888);
        frame.func_147608_a();
        mc.func_147110_a().func_147610_a(true);
    }

    /**
     * Counts pixels in the half-open window [left, right) by [top, bottom) whose summed RGB
     * difference is over 6; both images must cover the window.
     */
    private static int difference(BufferedImage a, BufferedImage b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) {
            if (distance(a.getRGB(x, y), b.getRGB(x, y)) > 6) n++;
        }
        return n;
    }

    /**
     * Summed absolute difference of red, green and blue, ignoring alpha; it ranges from 0 to 765,
     * e.g. 0x203040 against 0x223040 gives 2.
     */
    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff))
            + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
            + Math.abs((a & 0xff) - (b & 0xff));
    }

    /**
     * Every failed expectation becomes an IllegalStateException with a common prefix, ending the
     * current check.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("Frame framebuffer: " + why);
    }

    /**
     * A rectangular group of screen tiles in its own VehicleWorld, all facing the same way, with
     * the directions capture needs to aim the camera.
     */
    private static final class Fixture {
        final VehicleWorld world;

        final int columns, rows;
        final EnumFacing facing, right, up;
        /**
         * Holds the tile instances the world created from NBT, not the ones built in the
         * constructor, so edits made here reach the tiles that are rendered. Their order follows
         * the world's tile map.
         */
        final List<TileEntityAnimatedScreenSelector> tiles = new java.util.ArrayList<>();

        Fixture(Minecraft mc, int columns, int rows, int material) {
            // Without a facing argument the group faces SOUTH.
            this(mc, columns, rows, material, EnumFacing.SOUTH);
        }

        Fixture(Minecraft mc, int columns, int rows, int material, EnumFacing facing) {
            this.columns = columns;
            this.rows = rows;
            this.facing = facing;
            // Horizontal facings take the horizontal side direction func_176735_f gives; UP uses
            // EAST and DOWN uses WEST, with NORTH as up for both, while horizontal groups grow
            // upward.
            EnumFacing preferredRight = facing.func_176740_k().func_176722_c() ? facing.func_176735_f() : null;
            this.right = facing == EnumFacing.UP ? EnumFacing.EAST
                : facing == EnumFacing.DOWN ? EnumFacing.WEST : preferredRight;
            this.up = facing.func_176740_k().func_176722_c() ? EnumFacing.UP : EnumFacing.NORTH;
            List<VehicleStructure.Cell> cells = new java.util.ArrayList<>();
            for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) {
                TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
                // The cell at column x and row y sits x blocks along right and y blocks along up
                // from the origin, each with the given material, display mode 1 and redstone off.
                tile.func_174878_a(BlockPos.field_177992_a.func_177967_a(right, x).func_177967_a(up, y));
                tile.setSurfaceTexture(0, material);
                tile.setDisplayMode(1);
                tile.setRedstoneEnabled(false);
                cells.add(new VehicleStructure.Cell(tile.func_174877_v(),
                    ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P()
                        .func_177226_a(BlockAnimatedScreenSelector.FACING, facing),
                    tile.func_189515_b(new NBTTagCompound())));
            }
            world = new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
            // Each world tile is cast to the screen tile type, as every cell above is that block.
            for (TileEntity tile : world.tiles.values()) {
                tiles.add((TileEntityAnimatedScreenSelector) tile);
            }
        }

        /**
         * Sets the frame front, the tile flag and Display Fit on every tile, then signals one
         * material change.
         */
        void appearance(int front, boolean tile, boolean fit) {
            for (TileEntityAnimatedScreenSelector t : tiles) {
                t.frameAppearance.front = front;
                t.frameAppearance.tile = tile;
                t.frameAppearance.displayFit = fit;
            }
            GlassMaterials.changed();
        }

        /**
         * Releases the screen groups built for this world; each fixture is closed in a finally
         * block.
         */
        void close() { TEAnimatedScreenSelector.unloadGroups(world); }
    }

    private FrameFramebufferChecks() {}
}
