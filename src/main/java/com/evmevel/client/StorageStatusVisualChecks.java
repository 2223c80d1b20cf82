/*
 * Runs a client-side visual check of the storage status dialogs and of the tank and battery render
 * maths, throwing IllegalStateException at the first rule that fails. Two fixture tiles at fixed
 * block positions are loaded and their GUI routing is checked. Each dialog is then opened at three
 * sizes, drawn into the main framebuffer, inspected through its button list and saved as a PNG.
 * The screen that was open before the run is restored in a finally block, even when a check
 * throws. After the dialogs, geometry helpers on TEHexTank and TEBattery are checked against
 * expected sprite, volume, window and UV values.
 */
package com.evmevel.client;

import com.evmevel.GuiHandler;
import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.ports.ResourcePortContainer;
import com.evmevel.tiles.TileEntityBattery;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class StorageStatusVisualChecks {
    static void run(Minecraft mc, File output) throws Exception {
        // Saved so the finally block can put the player's screen back once the dialogs have been
        // shown and closed.
        GuiScreen old = mc.field_71462_r;
        // Two fixed sizes plus the current scaled screen size; every dialog is laid out and
        // checked once per entry, so a layout fault at a small or a large window is caught.
        int[][] sizes = {
            {320, 240}, {460, 340},
            {new ScaledResolution(mc).func_78326_a(),
             new ScaledResolution(mc).func_78328_b()}
        };
        try {
            // kind 0 is the battery fixture at x 144 and kind 1 the tank fixture at x 146; every
            // later branch keys off this index.
            for (int kind = 0; kind < 2; kind++) {
                TileEntity tile = mc.field_71441_e.func_175625_s(new BlockPos(kind == 0 ? 144 : 146, 21, 120));
                if (tile == null) throw new IllegalStateException("Storage status fixture missing");
                ContainerStorageStatus model = new ContainerStorageStatus(tile);
                // The meter must be partly filled, with values[0] strictly between zero and
                // values[1]: 0 of 100 or 100 of 100 fails, while 40 of 100 passes, so the captured
                // bar shows both a filled and an empty part.
                if (model.values[0] <= 0 || model.values[0] >= model.values[1]) {
                    throw new IllegalStateException("Storage meter needs partial contents");
                }
                if (kind == 0) {
                    GuiHandler routes = new GuiHandler();
                    // GUI ids 21 and 31 must both yield a GuiResourcePort for the battery
                    // position, so either entry point opens the same dialog type.
                    for (int id : new int[] { 21, 31 }) {
                        if (!(routes.getClientGuiElement(id, mc.field_71439_g, mc.field_71441_e,
                                tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
                                tile.func_174877_v().func_177952_p())
                                instanceof GuiResourcePort)) {
                            throw new IllegalStateException("Battery entry points must open the shared Port settings dialog");
                        }
                    }
                }
                if (kind == 1) {
                    GuiHandler routes = new GuiHandler();
                    // For the tank, ids 21 and 0 must both yield a GuiStorageStatus.
                    for (int id : new int[] { 21, 0 }) {
                        if (!(routes.getClientGuiElement(id, mc.field_71439_g, mc.field_71441_e,
                                tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
                                tile.func_174877_v().func_177952_p())
                                instanceof GuiStorageStatus)) {
                            throw new IllegalStateException("Tank entry points must open the same settings dialog");
                        }
                    }
                }
                for (int[] size : sizes) {
                    GuiContainer shown;
                    if (kind == 0) {
                        // The port container gets the model's stored amount copied in, so the
                        // battery dialog shows the same partial level checked above.
                        ResourcePortContainer ports = new ResourcePortContainer((TileEntityBattery) tile);
                        ports.batteryValues[0] = model.values[0];
                        GuiResourcePort dialog = new GuiResourcePort(ports);
                        shown = dialog;
                        mc.func_147108_a(shown);
                        shown.func_146280_a(mc, size[0], size[1]);
                        GuiButton housing = null;
                        // Finds the housing tab by button id 102; if several buttons share that
                        // id, the last one wins.
                        for (GuiButton control : dialog.controls()) {
                            if (control.field_146127_k == 102) {
                                housing = control;
                            }
                        }
                        if (housing == null) {
                            throw new IllegalStateException("Battery Housing tab missing");
                        }
                        // Simulates a left click at the tab's centre, so a button at x 100 with
                        // width 40 is clicked at x 120. This switches the dialog to the housing
                        // view before its controls are checked.
                        dialog.func_73864_a(housing.field_146128_h + housing.field_146120_f / 2,
                                housing.field_146129_i + housing.field_146121_g / 2, 0);
                        // After the click, the housing controls must fit and the private textures
                        // field must be set, which shows that the picker was built.
                        if (!dialog.controlsFit() || ReflectionHelper.getPrivateValue(
                                GuiResourcePort.class, dialog, "textures") == null) {
                            throw new IllegalStateException("Battery Housing picker/control bounds");
                        }
                        if (dialog.controls().stream().noneMatch(control -> control.field_146127_k == 40
                                && control.field_146126_j.startsWith("Shape: "))) {
                            throw new IllegalStateException("Battery Housing shape control missing");
                        }
                    } else {
                        shown = new GuiStorageStatus(model);
                        mc.func_147108_a(shown);
                        shown.func_146280_a(mc, size[0], size[1]);
                        // Tank dialogs also run the option cycle checks while this screen is open.
                        GuiOptionCycleRuntimeChecks.check(mc);
                    }
                    // Binds the main framebuffer and clears it, so the capture holds only this
                    // frame's dialog.
                    mc.func_147110_a().func_147610_a(true);
                    GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    mc.field_71460_t.func_78478_c();
                    GlStateManager.func_179128_n(GL11.GL_PROJECTION);
                    GlStateManager.func_179096_D();
                    // Sets an orthographic projection sized to the screen's logical width and
                    // height, with y growing downwards and depth from 1000 to 3000. The -2000
                    // translation below places the drawing inside that depth range.
                    GlStateManager.func_179130_a(0.0, shown.field_146294_l, shown.field_146295_m, 0.0, 1000.0, 3000.0);
                    GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
                    GlStateManager.func_179096_D();
                    GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
                    // Draws with the mouse at -1,-1, so no button is drawn hovered.
                    shown.func_73863_a(-1, -1, 0.0F);
                    // ReflectionHelper is given two candidate names for each field, so the lookup
                    // works whichever name is present.
                    int xSize = ((Integer) ReflectionHelper.getPrivateValue(
                        GuiContainer.class, shown, "xSize", "field_146999_f")).intValue();
                    int ySize = ((Integer) ReflectionHelper.getPrivateValue(
                        GuiContainer.class, shown, "ySize", "field_147000_g")).intValue();
                    // The tank dialog panel may be at most 354 by 238; a panel 355 wide fails at
                    // every size.
                    if (kind == 1 && (xSize > 354
                            || ySize > 238)) {
                        throw new IllegalStateException("Tank dialog is not compact");
                    }
                    if (kind == 1 && ReflectionHelper.getPrivateValue(
                            GuiStorageStatus.class, (GuiStorageStatus) shown, "textures") == null) {
                        throw new IllegalStateException("Storage casing picker missing");
                    }
                    List<?> rawButtons = ReflectionHelper.getPrivateValue(
                        GuiScreen.class, shown, "buttonList", "field_146292_n");
                    // Every button must lie fully on screen, and no two may intersect. Each new
                    // bounds is compared with all earlier ones, so the cost grows with the square
                    // of the button count.
                    List<Rectangle> occupied = new ArrayList<>();
                    boolean hasTile = false;
                    for (Object raw : rawButtons) {
                        GuiButton button = (GuiButton) raw;
                        Rectangle bounds = new Rectangle(button.field_146128_h, button.field_146129_i,
                            button.field_146120_f, button.field_146121_g);
                        if (bounds.x < 0 || bounds.y < 0
                                || bounds.x + bounds.width > shown.field_146294_l
                                || bounds.y + bounds.height > shown.field_146295_m) {
                            throw new IllegalStateException("Storage button outside screen");
                        }
                        for (Rectangle previous : occupied) {
                            if (previous.intersects(bounds)) {
                                throw new IllegalStateException("Storage buttons overlap");
                            }
                        }
                        occupied.add(bounds);
                        // A Tile/Fit control is a button with id 2 whose label starts with
                        // "Texture: ".
                        hasTile |= button.field_146127_k == 2
                            && button.field_146126_j.startsWith("Texture: ");
                    }
                    boolean hasShape = false;
                    // A second pass looks for the shape control, which is id 1 with a "Shape: "
                    // label. Only kind 1 enforces this requirement and the one below, so battery
                    // dialogs pass without them.
                    for (Object raw : rawButtons) {
                        GuiButton button = (GuiButton) raw;
                        hasShape |= button.field_146127_k == 1
                            && button.field_146126_j.startsWith("Shape: ");
                    }
                    if (kind == 1 && !hasShape) {
                        throw new IllegalStateException("Storage shape control missing");
                    }

                    if (kind == 1 && !hasTile) {
                        throw new IllegalStateException("Tank Tile/Fit control missing");
                    }
                    // Captures the framebuffer at the window's pixel size, which can differ from
                    // the logical size used for layout.
                    BufferedImage capture = ScreenShotHelper.func_186719_a(
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                    int glyphPixels = 0;
                    for (int y = 0; y < capture.getHeight(); y++) {
                        for (int x = 0; x < capture.getWidth(); x++) {
                            int pixel = capture.getRGB(x, y);
                            int red = (pixel >> 16) & 0xFF;
                            int green = (pixel >> 8) & 0xFF;
                            int blue = pixel & 0xFF;
                            // Counts bright, nearly grey pixels as text. (200, 210, 190) counts
                            // because its lowest channel, 190, exceeds 170 and its spread, 20, is
                            // under 25. (255, 200, 150) does not count.
                            if (Math.min(red, Math.min(green, blue)) > 170
                                    && Math.max(red, Math.max(green, blue))
                                    - Math.min(red, Math.min(green, blue)) < 25) {
                                glyphPixels++;
                            }
                        }
                    }
                    // The PNG is written before the text check, so a failing capture is still on
                    // disk, named by kind and requested width.
                    ImageIO.write(capture, "png", new File(output,
                        "shot_storage_meter_" + kind + "_" + size[0] + ".png"));
                    if (glyphPixels < 100) {
                        throw new IllegalStateException("Storage capture has no visible dialog text: "
                            + kind + " " + size[0] + "x" + size[1]
                            + " pixels=" + glyphPixels);
                    }
                    System.out.println("[evmevel][reprolab] storage-meter-capture PASS kind="
                        + kind + " requested=" + size[0] + "x" + size[1]
                        + " logical=" + shown.field_146294_l + "x" + shown.field_146295_m
                        + " glyph-pixels=" + glyphPixels);
                    // Closes the dialog before the next size is tried.
                    mc.func_147108_a(null);
                    mc.field_71460_t.func_78478_c();
                }
            }
        } finally {
            // Runs even after a check has thrown, restoring the screen saved at the start.
            mc.func_147108_a(old);
            mc.field_71460_t.func_78478_c();
        }
        // Each tank sprite must resolve to something other than the sprite returned by
        // func_174944_f, which this check treats as the not-found result.
        for (String sprite : new String[] { "port", "tank_empty" }) {
            if (mc.func_147117_R().func_110572_b("evmevel:blocks/matter/" + sprite)
                == mc.func_147117_R().func_174944_f()) {
                throw new IllegalStateException("Missing tank sprite " + sprite);
            }
        }
        for (boolean castSlab : new boolean[] { false, true }) {
            // The fluid outline's area must scale linearly with the amount: at 4000 of 16000 the
            // area must be a quarter of the full outline, within 1e-8. This is checked for both
            // castSlab outlines.
            for (int millibuckets : new int[] { 1, 4000, 8000, 12000, 16000 }) {
                double area = TEHexTank.area(
                    TEHexTank.fluidOutline(castSlab, millibuckets));
                // The full outline's area is recomputed on each pass, although it does not depend
                // on millibuckets.
                double full = TEHexTank.area(
                    TEHexTank.fluidOutline(castSlab, 16000));
                if (Math.abs((area / full) - (millibuckets / 16000.0)) > 1.0e-8) {
                    throw new IllegalStateException("Horizontal tank fill volume must match stored amount");
                }
                // Each outline point is placed at height 0.2 and passed through orient for each
                // facing in field_176754_o. The oriented vertical value must equal the point's
                // second outline coordinate.
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    for (double[] point : TEHexTank.fluidOutline(castSlab, millibuckets)) {
                        double[] oriented = TEHexTank.orient(new double[] {
                            point[0], 0.2, point[1] }, facing);
                        if (Math.abs(oriented[1] - point[1]) > 1.0e-8) {
                            throw new IllegalStateException("Horizontal tank fluid must remain level under gravity");
                        }
                    }
                }
            }
        }

        for (boolean castSlab : new boolean[] { false, true }) {
            // castSlab selects the private static BLOCK array, otherwise OUTLINE; either is read
            // by reflection as a list of 2D vertices.
            java.lang.reflect.Field field = TEHexTank.class.getDeclaredField(
                castSlab ? "BLOCK" : "OUTLINE");
            field.setAccessible(true);
            double[][] outline = (double[][]) field.get(null);
            for (EnumFacing face : EnumFacing.values()) {
                for (int edge = 0; edge < outline.length; edge++) {
                    // A null window means this edge has no window on this face. Width is the
                    // edge's length times the window's fraction of that edge: an edge of length
                    // 0.5 with window[0] 0.25 and window[1] 0.75 gives 0.25. That width must equal
                    // window[3] minus window[2], and must also equal 0.25.
                    double[] window = TEHexTank.window(castSlab, edge, face);
                    if (window == null) continue;
                    double[] first = outline[edge];
                    // The modulo closes the polygon by pairing the last vertex with the first.
                    double[] second = outline[(edge + 1) % outline.length];
                    double width = Math.hypot(second[0] - first[0],
                        second[1] - first[1]) * (window[1] - window[0]);
                    double height = window[3] - window[2];
                    if (Math.abs(width - height) > 1.0e-9
                            || Math.abs(width - 0.25) > 1.0e-9) {
                        throw new IllegalStateException("Tank windows must be physical squares");
                    }
                }
            }
            // With the fifth argument false, the first UV value must be exactly 16. With it true,
            // the value must be the first edge's length times 16, for example 8 for an edge of
            // 0.5.
            double[] fit = TEHexTank.casingUV(outline, 0, 1.0, 0.0, false, 1.0);
            double[] tile = TEHexTank.casingUV(outline, 0, 1.0, 0.0, true, 1.0);
            if (fit[0] != 16.0 || Math.abs(tile[0] - Math.hypot(
                    outline[1][0] - outline[0][0], outline[1][1] - outline[0][1]) * 16.0) > 1.0e-9) {
                throw new IllegalStateException("Tank Tile/Fit UV scale");
            }
        }
        for (EnumFacing cap : EnumFacing.values()) {
            // For each face, portUV maps three points: the block centre, and two points moved 0.25
            // along that face's right and up directions.
            double[] center = { 0.5, 0.5, 0.5 };
            double[] right = center.clone();
            double[] up = center.clone();
            if (cap == EnumFacing.NORTH) right[0] -= 0.25;
            else if (cap == EnumFacing.SOUTH || cap.func_176740_k() == EnumFacing.Axis.Y)
                right[0] += 0.25;
            else right[2] += cap == EnumFacing.EAST ? -0.25 : 0.25;
            if (cap == EnumFacing.UP) up[2] -= 0.25;
            else if (cap == EnumFacing.DOWN) up[2] += 0.25;
            else up[1] += 0.25;
            double[] c = TEBattery.portUV(center, cap);
            double[] r = TEBattery.portUV(right, cap);
            double[] u = TEBattery.portUV(up, cap);
            // The centre must map to (8, 8), right to (12, 8) and up to (8, 4). At 16 texels per
            // block, 0.25 blocks is 4 texels, and v falls as the point rises, so any other result
            // means the lettering is turned or flipped.
            if (c[0] != 8.0 || c[1] != 8.0 || r[0] != 12.0 || r[1] != 8.0
                    || u[0] != 8.0 || u[1] != 4.0) {
                throw new IllegalStateException("Battery port lettering rotated or mirrored on " + cap);
            }
        }
        System.out.println("[evmevel][reprolab] storage-meters PASS partial RF in Battery Housing and pooled fluid, three resolutions, shared entry points, registered windows and ports");
    }
}
