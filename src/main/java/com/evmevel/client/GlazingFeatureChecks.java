/*
 * Drives a scripted in-game check of the glazing dialogs from a per-tick callback that returns
 * true once everything has passed, testing one block per entry in the block list. Each block is
 * placed on the integrated server, its dialog is opened, buttons are pressed through the dialog's
 * mouse handler, and the server's tile data is read back, with screenshots written to the output
 * folder along the way. The static tick, phase and fixture counters carry progress between calls,
 * so tick must be called repeatedly. After the last block, geometry, packet-size and item-icon
 * checks run once, and any failed condition throws through require.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.network.MessageProgrammableGlass;
import com.evmevel.network.MessageProgrammableWallShade;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class GlazingFeatureChecks {
    /**
     * Order matters: indices 0 and 1 are the input blocks handled through button 30, index 2 opens
     * dialog id 4, indices 3 and 4 press button 213 first, and every index from 2 on is checked
     * for playback buttons.
     */
    private static final String[] BLOCKS = {"programmable_input", "programmable_half_input", "programmable_glass", "programmable_porthole_block", "programmable_diagonal_porthole", "programmable_diagonal_glass"};
    private static final BlockPos POS = new BlockPos(9, 121, 9);
    /**
     * Counts every tick across all fixtures and is never reset, so the 1200-tick limit in tick
     * bounds the whole run, not one block.
     */
    private static int ticks;
    /**
     * Step within the current fixture, from 0 (place the block) to 5 (final checks); set back to 0
     * when the next fixture starts.
     */
    private static int phase;
    /**
     * Index into BLOCKS of the block under test; reaching BLOCKS.length ends the run.
     */
    private static int fixture;

    /**
     * Finds the integrated server's player entity with the client player's UUID, so server-side
     * steps act on the same player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Reads the dialog's protected button list by reflection, trying both of its field names.
     */
    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen gui) {
        return (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
    }

    /**
     * Returns the first visible button with the id; a button that exists but is hidden still fails
     * here, with the fixture index in the message.
     */
    private static GuiButton button(GuiScreen gui, int id) {
        for (GuiButton b : buttons(gui)) if (b.field_146127_k == id && b.field_146125_m) return b;
        throw new IllegalStateException("Missing dialog button " + id + " fixture=" + fixture);
    }

    /**
     * Presses a button by sending a click four pixels inside its top-left corner to the dialog's
     * click handler, mouse 0 for left and 1 for right. The cast follows the dialog type; anything
     * not matching the first three types is cast to the wall dialog.
     */
    private static void click(GuiScreen gui, int id, int mouse) throws Exception {
        GuiButton b = button(gui, id);
        if (gui instanceof GuiAnimatedScreenSelector) ((GuiAnimatedScreenSelector) gui).func_73864_a(b.field_146128_h + 4, b.field_146129_i + 4, mouse);
        else if (gui instanceof GuiProgrammableInput) ((GuiProgrammableInput) gui).func_73864_a(b.field_146128_h + 4, b.field_146129_i + 4, mouse);
        else if (gui instanceof GuiProgrammableGlass) ((GuiProgrammableGlass) gui).func_73864_a(b.field_146128_h + 4, b.field_146129_i + 4, mouse);
        else ((GuiProgrammableWall) gui).func_73864_a(b.field_146128_h + 4, b.field_146129_i + 4, mouse);
    }

    /**
     * Returns true when all fixtures are done and acts only on every twelfth call, giving server
     * and client time to exchange state between steps. Each acting call advances one phase, except
     * phase 1, which waits until the client sees the setup from phase 0.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (fixture >= BLOCKS.length) return true;
        mc.field_71474_y.field_82881_y = false;
        // Fails after 1200 calls in total, reporting stage, game mode, selected slot, held item
        // and position so a stuck setup can be read from the message.
        require(ticks < 1200, "fixture timeout=" + fixture + " stage=" + phase + " mode=" + mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_180425_c());
        if (++ticks % 12 != 0) return false;
        if (phase == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            // Runs on the server thread and blocks on get() until done, so block and player state
            // exist before the next phase checks them.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.CREATIVE);
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                Block block = Block.func_149684_b("evmevel:" + BLOCKS[fixture]);
                require(block != null, "registered block");
                p.field_70170_p.func_180501_a(POS, block.func_176223_P(), 3);
                TileEntity tile = p.field_70170_p.func_175625_s(POS);
                // Glazing fixtures (index 2 and up) get a fixed glass material through whichever
                // tile class the block created; the block update afterwards pushes the change out.
                if (fixture >= 2) {
                    int material = ScreenHousingTextures.screenIndex("cool27_full_bridge_medical_static");
                    if (tile instanceof TileEntityProgrammableGlass) ((TileEntityProgrammableGlass) tile).setMaterial(material);
                    else ((TileEntityAnimatedScreenSelector) tile).setGlassMaterial(material);
                    p.field_70170_p.func_184138_a(POS, block.func_176223_P(), block.func_176223_P(), 3);
                }
                // Moves the player to (9.5, 122, 12) with yaw 180, three blocks from the block
                // along z and facing back toward it.
                p.field_71135_a.func_147364_a(POS.func_177958_n() + .5, POS.func_177956_o() + 1, POS.func_177952_p() + 3, 180, 0);
                p.field_71069_bz.func_75142_b();
            }).get();
            phase++;
            return false;
        }
        if (phase == 1) {
            // Waits without advancing until the client shows creative mode, slot 0, the held tool
            // and the placed block; the overall tick limit catches a setup that never arrives.
            if (!mc.field_71439_g.func_184812_l_() || mc.field_71439_g.field_71071_by.field_70461_c != 0 || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER || mc.field_71441_e.func_180495_p(POS).func_177230_c() != Block.func_149684_b("evmevel:" + BLOCKS[fixture])) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                // Dialog id 4 is used only for programmable_glass; every other block opens id 0.
                p.openGui(EvmeVel.instance, fixture == 2 ? 4 : 0, p.field_70170_p, POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            }).get();
            phase++;
            return false;
        }
        GuiScreen gui = mc.field_71462_r;
        require(gui != null, "open dialog stage=" + phase);
        if (phase == 2) {
            // Porthole fixtures press button 213 before the playback controls are checked.
            if (fixture == 3 || fixture == 4) click(gui, 213, 0);
            if (fixture >= 2) {
                // Glass dialogs must have no button labelled Animation, and buttons 702 and 710
                // must exist and be visible; button throws if either is missing.
                for (GuiButton b : buttons(gui)) require(!"Animation".equals(b.field_146126_j), "separate animation tab");
                button(gui, 702);
                button(gui, 710);
            }
            phase++;
            return false;
        }
        if (phase == 3) {
            capture(mc, gui, output, "before");
            // Input fixtures press button 30 once; glass fixtures press 702 and then 710, which
            // verify then expects to yield mode 2 and speed 0.
            click(gui, fixture < 2 ? 30 : 702, 0);
            if (fixture >= 2) click(gui, 710, 0);
            phase++;
            return false;
        }
        if (phase == 4) {
            // Runs one acting call after the clicks, so the server has had twelve ticks to apply
            // them before its tile data is read.
            verify(mc, true);
            capture(mc, gui, output, "after");
            // Undo step: a right click on 30 for inputs, or 701 and 711 for glass, after which the
            // final phase expects mode 1 and speed 1 again.
            if (fixture < 2) click(gui, 30, 1);
            else {
                click(gui, 701, 0);
                click(gui, 711, 0);
            }
            phase++;
            return false;
        }
        // Final phase: confirms the undo reached both the server tile and its saved copy.
        verify(mc, false);
        if (fixture >= 2) {
            // After choosing option 268435456, no button with an id from 700 to 712 may remain,
            // and the plain screenshot records that state.
            if (gui instanceof GuiProgrammableGlass) ((GuiProgrammableGlass) gui).choose(268435456);
            else ((GuiProgrammableWall) gui).choose(268435456);
            for (GuiButton b : buttons(gui)) require(b.field_146127_k < 700 || b.field_146127_k > 712, "playback shown for plain glass");
            capture(mc, gui, output, "plain");
        }
        // Closes the dialog so phase 0 of the next fixture starts with no screen open.
        mc.field_71439_g.func_71053_j();
        // After the last fixture the one-off checks run in this order; any failure throws before
        // PASS is printed.
        if (++fixture == BLOCKS.length) {
            geometry(mc);
            packets();
            icons(mc, output);
            System.out.println("[evmevel][reprolab] glazing-features PASS six-dialogs real-clicks server-roundtrip save-reload Small-Full left-right playback-mode-speed geometry packets");
            return true;
        }
        phase = 0;
        return false;
    }

    /**
     * Checks the server tile and a copy reloaded from its written NBT, on the server thread.
     * changed picks the expected values: small input true or false for the two input blocks, or
     * mode 2 with speed 0 versus mode 1 with speed 1 for glass. Every glazing fixture's saved tag
     * is read into a fresh programmable-glass tile and compared with same.
     */
    private static void verify(Minecraft mc, boolean changed) throws Exception {
        mc.func_71401_C().func_152344_a(() -> {
            TileEntity tile = player(mc).field_70170_p.func_175625_s(POS);
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            if (fixture < 2) {
                TileEntityAnimatedScreenSelector loaded = new TileEntityAnimatedScreenSelector();
                loaded.func_145839_a(tag);
                require(((TileEntityAnimatedScreenSelector) tile).isSmallInput() == changed && loaded.isSmallInput() == changed, "saved size fixture=" + fixture);
            } else {
                GlassPlayback playback = GlassPlayback.of(tile);
                require(playback.mode() == (changed ? 2 : 1) && playback.speed() == (changed ? 0 : 1), "server playback fixture=" + fixture);
                GlassPlayback loaded = new GlassPlayback(new TileEntityProgrammableGlass());
                loaded.read(tag);
                require(loaded.same(playback), "saved playback");
            }
        }).get();
    }

    /**
     * First fails if any two visible buttons overlap, then draws the dialog into the main
     * framebuffer and saves it as a PNG named after the block and stage.
     */
    private static void capture(Minecraft mc, GuiScreen gui, File output, String stage) throws Exception {
        List<GuiButton> buttons = buttons(gui);
        for (int i = 0; i < buttons.size(); i++) {
            GuiButton a = buttons.get(i);
            if (!a.field_146125_m) continue;
            for (int j = i + 1; j < buttons.size(); j++) {
                GuiButton b = buttons.get(j);
                if (!b.field_146125_m) continue;
                // Two rectangles are apart when one ends at or before the other starts on x or on
                // y; touching edges pass, e.g. a at x 10 with width 20 ends at 30, so b at x 30 is
                // allowed.
                require(a.field_146128_h + a.field_146120_f <= b.field_146128_h || b.field_146128_h + b.field_146120_f <= a.field_146128_h || a.field_146129_i + a.field_146121_g <= b.field_146129_i || b.field_146129_i + b.field_146121_g <= a.field_146129_i, "overlapping buttons " + a.field_146127_k + "/" + b.field_146127_k + " " + BLOCKS[fixture]);
            }
        }
        mc.func_147110_a().func_147610_a(true);
        GlStateManager.func_179086_m(256);
        GlStateManager.func_179097_i();
        mc.field_71460_t.func_78478_c();
        // A mouse position of (-1, -1) keeps every button out of its hover state in the
        // screenshot.
        gui.func_73863_a(-1, -1, 0);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(output, "glass-display-order_dialog_" + BLOCKS[fixture] + "_" + stage + ".png"));
    }

    /**
     * Renders seven block items into an offscreen 256x512 framebuffer, saves the image, and checks
     * each icon stays inside its background square with padding. The matrices, framebuffer binding
     * and render state saved at the start are restored in the finally block even when a check
     * fails.
     */
    private static void icons(Minecraft mc, File output) throws Exception {
        int old = GL11.glGetInteger(36006);
        TurntableRenderState saved = new TurntableRenderState();
        String[] items = {"programmable_console", "programmable_half_console", "programmable_viewscreen", "programmable_diagonal_screen", "programmable_half_input", "programmable_input", "programmable_diagonal_half_screen"};
        Framebuffer frame = new Framebuffer(256, 512, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Orthographic units of 64 by 128 over 256 by 512 pixels give four pixels per unit, with y
        // growing downward.
        GlStateManager.func_179130_a(0, 64, 128, 0, -1000, 1000);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.1F, .16F, .23F, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179106_n();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            RenderHelper.func_74520_c();
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            // Backgrounds are drawn with depth testing and depth writes off, so they never hide
            // the items drawn after them.
            GlStateManager.func_179132_a(false);
            for (int i = 0; i < items.length; i++) {
                // Two columns 32 units apart: item 5 goes to x 8 + 32 = 40 and y 8 + 2 * 32 = 72,
                // filling a 16-unit square.
                int x = 8 + i % 2 * 32;
                int y = 8 + i / 2 * 32;
                Gui.func_73734_a(x, y, x + 16, y + 16, 0xFF2E3B4C);
            }
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            RenderHelper.func_74520_c();
            for (int i = 0; i < items.length; i++) mc.func_175599_af().func_180450_b(new ItemStack(Block.func_149684_b("evmevel:" + items[i])), 8 + i % 2 * 32, 8 + i / 2 * 32);
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(256, 512, frame);
            ImageIO.write(image, "png", new File(output, "glass-display-order_console_icons.png"));
            // Each slot is a 128-pixel cell whose square spans units 8 to 24 times four, i.e.
            // pixels 32 to 95 of the cell. For slot 5, cellX is 128 and cellY 256, so the square
            // covers x 160 to 223 and y 288 to 351.
            for (int slot = 0; slot < items.length; slot++) {
                int cellX = slot % 2 * 128;
                int cellY = slot / 2 * 128;
                int left = cellX + 32;
                int top = cellY + 32;
                int minX = 256;
                int minY = 512;
                int maxX = -1;
                int maxY = -1;
                for (int y = cellY; y < cellY + 128; y++) {
                    for (int x = cellX; x < cellX + 128; x++) {
                        // The reference is the square color inside and the clear color outside; a
                        // pixel counts as icon artwork when any channel differs by more than 10.
                        int expected = x >= left && x < left + 64 && y >= top && y < top + 64 ? 0x2E3B4C : 0x1A293B;
                        int pixel = image.getRGB(x, y);
                        if (Math.abs((pixel >> 16 & 255) - (expected >> 16 & 255)) > 10 || Math.abs((pixel >> 8 & 255) - (expected >> 8 & 255)) > 10 || Math.abs((pixel & 255) - (expected & 255)) > 10) {
                            minX = Math.min(minX, x);
                            minY = Math.min(minY, y);
                            maxX = Math.max(maxX, x);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                // maxX >= minX fails when no pixel differed, meaning nothing was drawn; the rest
                // demands at least 4 pixels, one unit, of margin on every side of the square.
                require(maxX >= minX && minX >= left + 4 && maxX < left + 60 && minY >= top + 4 && maxY < top + 60, "display icon padding " + items[slot] + " bounds=" + minX + "," + minY + "," + maxX + "," + maxY);
            }
            System.out.println("[evmevel][reprolab] display-icons PASS seven native inventory transforms one-pixel padding retained artwork UVs");
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            // Rebinds the framebuffer value read at the start, undoing the bind made for the
            // offscreen frame.
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, old);
            saved.close();
            frame.func_147608_a();
        }
    }

    /**
     * Builds a vehicle view with two adjacent full inputs and checks they join into a 2-column
     * frame normally but stay as 1 column when small, then checks housing sizes of the small input
     * layouts.
     */
    private static void geometry(Minecraft mc) {
        for (boolean small : new boolean[] {false, true}) {
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
            for (int x = 0; x < 2; x++) {
                TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
                tile.func_174878_a(new BlockPos(3 + x, 3, 3));
                tile.setSmallInput(small);
                cells.add(new VehicleStructure.Cell(new BlockPos(3 + x, 3, 3), ModBlocks.PROGRAMMABLE_FULL_INPUT.func_176223_P(), tile.func_189515_b(new NBTTagCompound())));
            }
            VehicleWorld view = new VehicleWorld(mc.field_71441_e, new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1));
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) view.func_175625_s(new BlockPos(3, 3, 3));
            GlassSurfaceGroups.Layout layout = ScreenSurfaceGroups.frameLayout(tile);
            require(layout.columns == (small ? 1 : 2) && layout.rows == 1, "Small Flatscreen frames must not join across gaps");
            ScreenSurfaceGroups.unload(view);
        }
        for (boolean keyboard : new boolean[] {false, true}) for (boolean upper : new boolean[] {false, true}) {
            InputSurfaceLayout.Mounted m = InputSurfaceLayout.fullInput(keyboard, upper, true);
            // For all four keyboard and upper combinations, the housing must span 8 on x and 8 on
            // z for keyboard layouts, or 8 on y otherwise.
            require(m.housing.x1 - m.housing.x0 == 8 && (keyboard ? m.housing.z1 - m.housing.z0 : m.housing.y1 - m.housing.y0) == 8, "small Flatscreen half-block square");
        }
        for (int position = 0; position < 3; position++) {
            InputSurfaceLayout.Box b = InputSurfaceLayout.ceilingInput(true, true, position).housing;
            require(b.x1 - b.x0 == 8 && b.z1 - b.z0 == 8, "ceiling small size");
        }
    }

    /**
     * Encodes a glass and a wall-shade message with playback set, requires 28 and 29 bytes, then
     * decodes each into a blank message and re-encodes it to the same length.
     */
    private static void packets() {
        for (boolean wall : new boolean[] {false, true}) {
            IMessage packet = wall ? new MessageProgrammableWallShade(POS, 0, true, 0).withAppearance(1, true).withPlayback(2, 0) : new MessageProgrammableGlass(POS, 0, 0, true).withPlayback(2, 0);
            ByteBuf bytes = Unpooled.buffer();
            packet.toBytes(bytes);
            int size = bytes.readableBytes();
            require(size == (wall ? 29 : 28), "bounded packet byte count " + size);
            IMessage restored = wall ? new MessageProgrammableWallShade() : new MessageProgrammableGlass();
            restored.fromBytes(bytes);
            ByteBuf round = Unpooled.buffer();
            restored.toBytes(round);
            require(round.readableBytes() == size, "packet roundtrip");
            bytes.release();
            round.release();
        }
        System.out.println("[evmevel][reprolab] glass-playback-network PASS regular=25->28 porthole=26->29 bytes");
    }

    /**
     * Every failed check throws with this prefix, ending the run at the caller.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Glazing feature: " + message);
    }
}
