/*
 * Runs a scripted live check of the cube editor dialog. Each call to tick performs one stage: it
 * verifies what the previous stage's clicks produced and then issues the next clicks. It checks
 * the server tile, a copy reloaded from the server's saved NBT, and the client tile. It also
 * reaches into private widget fields by reflection and hands off to TextureJoinDialogRuntimeChecks
 * at the end. The static stage counter ties the calls together and is never reset, so one run
 * follows one class load. Every failed expectation throws IllegalStateException through require.
 */
package com.evmevel.client;

import com.evmevel.network.MessageTextureJoin;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.ProgrammableBlockDialog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class CubeDialogRuntimeChecks {
    /**
     * stage counts completed ticks; originalLayout and originalMain are captured at stage 0, so
     * later stages compare against the values from before any click.
     */
    private static int stage, originalLayout, originalMain;
    private CubeDialogRuntimeChecks() {}

    /**
     * Needs the editor open on the tile at pos. Returns false until stage 14 passes; a click's
     * effect is checked only on the following call.
     */
    static boolean tick(Minecraft mc, File output, BlockPos pos) throws Exception {
        require(mc.field_71462_r instanceof GuiProgrammableWall, "cube editor disappeared stage=" + stage);
        GuiProgrammableWall gui = (GuiProgrammableWall) mc.field_71462_r;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
        // A right click (mouse 1) on 103 steps the layout backwards, so stage 1 expects
        // floorMod(originalLayout - 1, 3): an original of 0 gives 2, an original of 2 gives 1.
        if (stage == 0) { originalLayout = tile.getMainTextureLayout(); originalMain = tile.getHousingTexture(); layout(mc, gui, tile); scroll(gui); click(gui, 103, 1); }
        else if (stage == 1) { check(mc, pos, false, -1, -1, Math.floorMod(originalLayout - 1, 3)); click(gui, 103, 0); }
        else if (stage == 2) { check(mc, pos, false, -1, -1, originalLayout); click(gui, 106, 0); }
        else if (stage == 3) { check(mc, pos, true, -1, -1, originalLayout); click(gui, 120, 0); layout(mc, gui, tile); captureScales(mc, gui, output); click(gui, 123, 0); pick(gui, 3); }
        else if (stage == 4) { check(mc, pos, true, 2, 3, originalLayout); click(gui, 108, 0); }
        else if (stage == 5) { check(mc, pos, true, 2, -1, originalLayout); click(gui, 124, 0); pick(gui, 4); }
        else if (stage == 6) { check(mc, pos, true, 3, 4, originalLayout); click(gui, 106, 1); }
        else if (stage == 7) { check(mc, pos, false, 3, 4, originalLayout); require(tile.getHousingTexture() == originalMain, "face editing changed main"); click(gui, 240, 0); }
        // Cycle the join direction forwards (left click) and backwards (right click), checking each result.
        else if (stage == 8) { joinCheck(mc, pos, 2, 0); click(gui, 240, 1); }
        else if (stage == 9) { joinCheck(mc, pos, 1, 0); click(gui, 240, 1); }
        else if (stage == 10) { joinCheck(mc, pos, 0, 0); click(gui, 240, 0); click(gui, 240, 0); }
        else if (stage == 11) { joinCheck(mc, pos, 2, 0); click(gui, 240, 0); click(gui, 240, 0); }
        else if (stage == 12) { joinCheck(mc, pos, 4, 0); click(gui, 240, 0); }
        else if (stage == 13) {
            // Expected directions so far: 2 after a left click, then 1 and 0 after right clicks, 2
            // after two lefts, 4 after two more, and 5 after one more. The four right clicks here
            // should end at 1, which stage 14 demands, so the malformed packet must leave the join
            // unchanged.
            joinCheck(mc, pos, 5, 0);
            for (int n = 0; n < 4; n++) click(gui, 240, 1);
            // Malformed payload through the real client channel; the server must refuse it.
            MessageTextureJoin malformed = new MessageTextureJoin(); ByteBuf bytes = Unpooled.buffer();
            // The payload is the position long, direction byte 255 and parity byte 0. fromBytes
            // decodes it into the message, which is then sent through the normal channel. The
            // finally block releases the buffer even when the send throws.
            try { bytes.writeLong(pos.func_177986_g()); bytes.writeByte(255); bytes.writeByte(0); malformed.fromBytes(bytes); PacketHandler.INSTANCE.sendToServer(malformed); }
            finally { bytes.release(); }
        } else if (stage == 14) {
            // Runs the layout check again, so the join caption is compared with the direction left
            // by the cycling.
            joinCheck(mc, pos, 1, 0); layout(mc, gui, tile);
            TextureJoinDialogRuntimeChecks.run(mc, output);
            // Reached only after every stage and the join dialog checks have passed.
            System.out.println("[evmevel][reprolab] cube-dialog-live PASS current Appearance row compact320 regular layout seven face tabs real left/right option clicks wheel/drag face/inherit packets stored disabled overrides NBT reload; directional join C2S/S2C reverse cycling and malformed refusal");
            return true;
        }
        // Reached by stages 0 to 13, and only when no require in the stage threw.
        stage++; return false;
    }

    /**
     * Checks direction and parity on the server tile, on a fresh tile loaded from the server's
     * NBT, and on the client tile.
     */
    private static void joinCheck(Minecraft mc, BlockPos pos, int direction, int parity) throws Exception {
        // The task runs on the integrated server thread, and get() blocks until it ends. A require
        // failing inside the task comes back out of get() as an exception.
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityAnimatedScreenSelector serverHost = (TileEntityAnimatedScreenSelector) mc.func_71401_C().func_71218_a(0).func_175625_s(pos);
            require(serverHost.textureJoin().direction == direction && serverHost.textureJoin().parity == parity,
                    "server join stage=" + stage + " expected=" + direction + "/" + parity
                            + " actual=" + serverHost.textureJoin().direction + "/" + serverHost.textureJoin().parity);
            // Round-trip through NBT to verify the saved join.
            TileEntityAnimatedScreenSelector reloaded = new TileEntityAnimatedScreenSelector();
            // Writes the server tile to a new compound and reads it into the fresh tile, covering
            // the real save and load path.
            reloaded.func_145839_a(serverHost.func_189515_b(new NBTTagCompound()));
            require(reloaded.textureJoin().direction == direction && reloaded.textureJoin().parity == parity, "saved join stage=" + stage);
        }).get();
        // Checked after the server task has finished, against the client world's copy.
        TileEntityAnimatedScreenSelector host = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
        require(host.textureJoin().direction == direction && host.textureJoin().parity == parity, "client join stage=" + stage);
    }

    /** Verify exact widgets at the compact, GUI scale 2/3 and current viewports. */
    private static void layout(Minecraft mc, GuiProgrammableWall gui, TileEntityAnimatedScreenSelector tile) throws Exception {
        // Include the current window size as well.
        ScaledResolution resolution = new ScaledResolution(mc); int actualWidth = resolution.func_78326_a(), actualHeight = resolution.func_78328_b();
        // Sets the GUI scale setting to 2 and then 3 only to read the scaled sizes, then restores
        // the old value before the loop.
        int oldScale = mc.field_71474_y.field_74335_Z; mc.field_71474_y.field_74335_Z = 2; ScaledResolution scaleTwo = new ScaledResolution(mc);
        mc.field_71474_y.field_74335_Z = 3; ScaledResolution scaleThree = new ScaledResolution(mc); mc.field_71474_y.field_74335_Z = oldScale;
        // The order is compact 320x240, scale 2, scale 3, then the current size. The GUI is
        // re-initialised for each, so it ends at the current size.
        for (int[] size : new int[][]{{320, 240}, {scaleTwo.func_78326_a(), scaleTwo.func_78328_b()}, {scaleThree.func_78326_a(), scaleThree.func_78328_b()}, {actualWidth, actualHeight}}) {
            gui.func_146280_a(mc, size[0], size[1]);
            com.evmevel.ui.ProgrammableDialogLayout dialogLayout = new com.evmevel.ui.ProgrammableDialogLayout(size[0], size[1]);
            ProgrammableBlockDialog.State state = new ProgrammableBlockDialog.State(
                    tile.getHousingTexture(), tile.getMainTextureLayout(), tile.getFaceTextures().enabled, tile.getFaceTextures().choices(), -1);
            GuiButton join = button(gui, 240), done = button(gui, 100), texture = button(gui, 103);
            // The join button shows the current direction label.
            require(join.field_146126_j.equals(tile.textureJoin().directionLabel()), "join caption");
            // Join must share the texture button's x and width and start below its bottom, with at
            // most 24 px between tops. For example, texture y=100 and height 20 allow join y of
            // 121 to 124.
            require(join.field_146128_h == texture.field_146128_h && join.field_146120_f == texture.field_146120_f
                            && join.field_146129_i > texture.field_146129_i + texture.field_146121_g
                            && join.field_146129_i - texture.field_146129_i <= 24,
                    "join row directly below the texture layout");
            require(join.field_146129_i + join.field_146121_g < done.field_146129_i, "join row stays above Done");
            Field allButtons = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
            for (Object candidate : (List<?>) allButtons.get(gui))
                require(((GuiButton) candidate).field_146127_k != 241, "retired parity control absent");
            // Expected bounds and labels come from the dialog layout builder, fed a state built
            // from the client tile. Each one must match the live button with the same id exactly.
            for (DialogControl control : ProgrammableBlockDialog.controls(dialogLayout, state, "Done", tile.textureJoin())) {
                GuiButton widget = button(gui, control.id);
                require(widget.field_146128_h == control.x && widget.field_146129_i == control.y
                                && widget.field_146120_f == control.width && widget.field_146121_g == control.height,
                        "actual widget bounds " + control.id);
                require(widget.field_146126_j.equals(control.label), "actual widget label " + control.id + " " + widget.field_146126_j);
            }
        }
    }

    /** Exercise both scroll input paths while material rows still exist beyond the visible window. */
    private static void scroll(GuiProgrammableWall gui) throws Exception {
        HousingTextureList picker = gui.materialPicker();
        // Reads the picker's private geometry and row list by reflection.
        int x = field("x").getInt(picker), y = field("y").getInt(picker), width = field("width").getInt(picker), count = field("count").getInt(picker);
        @SuppressWarnings("unchecked") List<Integer> rows = (List<Integer>) field("rows").get(picker);
        // For example, 10 rows with count 4 gives maximum 6. A maximum of 0 fails, because there
        // would be nothing to scroll.
        int maximum = Math.max(0, rows.size() - count); require(maximum > 0, "scroll fixture lacks rows");
        field("scroll").setInt(picker, 0);
        // One wheel event with delta -120 at the list's top-left must move exactly one row.
        require(picker.wheel(x + 2, y + 2, -120), "cube wheel event refused");
        require(field("scroll").getInt(picker) == 1, "cube wheel did not advance one row");
        // Rows are 22 px tall, so the list is count*22 high. The drag presses just right of the
        // list at its bottom edge, moves 100 px below it and releases; the scroll must clamp to
        // maximum.
        int height = count * 22; gui.func_73864_a(x + width + 2, y + height - 1, 0); gui.func_146273_a(x + width + 2, y + height + 100, 0, 10L); gui.func_146286_b(x + width + 2, y + height + 100, 0);
        require(field("scroll").getInt(picker) == maximum, "scrollbar cannot reach last row");
        // The same drag from the top edge to 100 px above the list must clamp the scroll to 0.
        gui.func_73864_a(x + width + 2, y + 1, 0); gui.func_146273_a(x + width + 2, y - 100, 0, 10L); gui.func_146286_b(x + width + 2, y - 100, 0);
        require(field("scroll").getInt(picker) == 0, "scrollbar cannot reach first row");
    }

    private static void pick(GuiProgrammableWall gui, int choice) throws Exception {
        // Calls setSelected, then clears the selected field to -1, so the selection seen by the
        // next stage depends on the simulated click.
        HousingTextureList picker = gui.materialPicker(); picker.setSelected(choice); field("selected").setInt(picker, -1);
        @SuppressWarnings("unchecked") List<Integer> rows = (List<Integer>) field("rows").get(picker);
        // Visible index of the choice. If the choice is absent, indexOf gives -1, the index is
        // negative and the require fails.
        int row = rows.indexOf(choice) - field("scroll").getInt(picker);
        require(row >= 0 && row < field("count").getInt(picker), "face material row not visible");
        // Clicks 8 px into the row, inside its 22 px height.
        gui.func_73864_a(field("x").getInt(picker) + 8, field("y").getInt(picker) + row * 22 + 8, 0);
    }

    /**
     * A face of -1 skips the per-face choice checks; enabled and layout are always compared.
     */
    private static void check(Minecraft mc, BlockPos pos, boolean enabled, int face, int choice, int layout) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            // Reaches the server world through the first online player; get(0) throws if no player
            // is listed.
            EntityPlayerMP player = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            TileEntityAnimatedScreenSelector serverTile = (TileEntityAnimatedScreenSelector) player.field_70170_p.func_175625_s(pos);
            require(serverTile.getFaceTextures().enabled == enabled && serverTile.getMainTextureLayout() == layout,
                    "server settings stage=" + stage);
            if (face >= 0) require(serverTile.getFaceTextures().choice(face) == choice, "server face stage=" + stage);
            // Verify the actual save/restore path, not just the server state.
            NBTTagCompound tag = serverTile.func_189515_b(new NBTTagCompound());
            TileEntityAnimatedScreenSelector reloaded = new TileEntityAnimatedScreenSelector();
            reloaded.func_145839_a(tag);
            // Compares the whole face texture object with equals, not just one face.
            require(reloaded.getFaceTextures().equals(serverTile.getFaceTextures())
                    && reloaded.getMainTextureLayout() == layout, "saved cube settings stage=" + stage);
        }).get();
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(pos);
        require(tile.getFaceTextures().enabled == enabled && tile.getMainTextureLayout() == layout, "client settings stage=" + stage);
        if (face >= 0) require(tile.getFaceTextures().choice(face) == choice, "client face stage=" + stage);
    }

    private static void captureScales(Minecraft mc, GuiProgrammableWall gui, File output) throws Exception {
        // The finally block restores the scale and re-initialises the GUI even if a capture fails.
        int oldScale = mc.field_71474_y.field_74335_Z; try {
            for (int scale : new int[]{2, 3}) {
                mc.field_71474_y.field_74335_Z = scale; ScaledResolution size = new ScaledResolution(mc);
                gui.func_146280_a(mc, size.func_78326_a(), size.func_78328_b());
                capture(mc, gui, output, "material-cube-face-controls-gui" + scale + ".png");
            }
        } finally { mc.field_71474_y.field_74335_Z = oldScale; ScaledResolution size = new ScaledResolution(mc); gui.func_146280_a(mc, size.func_78326_a(), size.func_78328_b()); }
    }

    private static void capture(Minecraft mc, GuiProgrammableWall gui, File output, String name) throws Exception {
        // Renders into the main framebuffer and reads it back, so the image does not depend on
        // what is on screen.
        mc.func_147110_a().func_147614_f(); mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c(); mc.field_71460_t.func_175072_h();
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        // The mouse is placed at (-1, -1), off the window, so no widget is drawn hovered.
        gui.func_73863_a(-1, -1, 0.0F);
        // The file name carries the scale, so the scale 2 and scale 3 captures do not overwrite
        // each other.
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, name));
    }

    private static GuiButton button(GuiProgrammableWall gui, int id) throws Exception {
        // The lookup tries both the readable name and the SRG name of GuiScreen's button list.
        Field buttonField = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
        List<?> buttons = (List<?>) buttonField.get(gui);
        for (Object o : buttons) if (((GuiButton) o).field_146127_k == id) return (GuiButton) o;
        throw new IllegalStateException("Missing cube button " + id);
    }

    private static void click(GuiProgrammableWall gui, int id, int mouse) throws Exception {
        GuiButton b = button(gui, id); require(b.field_146124_l, "disabled cube control " + id);
        // Clicks 3 px inside the button's top-left corner with the given mouse button (0 left, 1
        // right). The button must be enabled first.
        gui.func_73864_a(b.field_146128_h + 3, b.field_146129_i + 3, mouse);
    }

    /**
     * Looks the field up again on every call and makes it accessible.
     */
    private static Field field(String name) throws Exception { Field f = HousingTextureList.class.getDeclaredField(name); f.setAccessible(true); return f; }
    /**
     * Every failed check ends here with the "Cube dialog:" prefix.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException("Cube dialog: " + message); }
}
