/*
 * Runs a staged in-game check of the display-material settings. A caller invokes tick repeatedly
 * with the Minecraft client and an output folder, and every tenth call runs one step chosen by the
 * static stage counter. The steps build a trigger fixture on the integrated server, drive the
 * trigger dialog through real button and list clicks while saving screenshots, and check that the
 * settings survive saving, reloading, copying and an item tag. They then render the trigger
 * offscreen to compare frames and run a glass-material round twice, once for programmable glass
 * and once for the porthole wall. Server work goes through server(), and any failed check throws
 * IllegalStateException from require. All state is static and nothing resets done, so a class load
 * runs the check only once.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableTrigger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class DisplayMaterialRuntimeChecks {
    /**
     * Fixed block position where every fixture is placed and every dialog is opened; the box
     * checks, render refreshes and openGui calls are all derived from it.
     */
    private static final BlockPos POS = new BlockPos(280, 90, 280);
    /**
     * Display names that choice() resolves through ScreenHousingTextures. Entry i is the texture
     * expected for trigger state slot i, and entries 0 and 1 are reused for the glass round
     * (glassIndex 0) and the porthole round (glassIndex 1).
     */
    private static final String[] SOURCES = {
            "cool27_full_specialist_science_static",
            "console_inputs/cool27_half_analysis_station_static",
            "company_pinnacle_full_reactor_static",
            "company_paladyne_full_biology_static"
    };
    /**
     * Artwork mode expected in each of the four trigger slots by assertTrigger; every entry is 1.
     */
    private static final int[] MODES = {1, 1, 1, 1};
    /**
     * Artwork speed expected in each of the four trigger slots by assertTrigger; every entry is 1.
     */
    private static final int[] SPEEDS = {1, 1, 1, 1};
    /**
     * ticks counts every tick call until done is set. stage selects the branch to run. glassIndex
     * is 0 for the glass fixture and 1 for the porthole. worldWait counts the stage-14 visits made
     * before the world capture.
     */
    private static int ticks, stage, glassIndex, worldWait;
    private static boolean done;

    /**
     * Resolves a SOURCES slot to a texture index with screenIndex and then clamp. Any result that
     * is not positive aborts the run, so a missing display fails here rather than later at a list
     * pick. The same value is used to click the list and to check the saved state.
     */
    private static int choice(int slot) {
        int value = ScreenHousingTextures.clamp(ScreenHousingTextures.screenIndex(SOURCES[slot]));
        require(value > 0, "display choice missing " + SOURCES[slot]);
        return value;
    }

    // Advances the check one stage every ten client ticks; returns true once every stage has passed.
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) {
            return true;
        }
        // Throttle: because ticks starts at 0, steps run on calls 10, 20, 30 and so on, and every
        // other call returns false. This gives client and server nine frames to exchange packets
        // between steps.
        if (++ticks % 10 != 0) {
            return false;
        }
        mc.field_71474_y.field_82881_y = false;
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            // Stage 0 prepares the fixture on the server thread. It sets creative mode, selects
            // slot 0 with the configurizer in the main hand, and applies a world call to every
            // position in a box around POS. It then places the trigger block at POS. The next step
            // reads the client's view of these results.
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.CREATIVE);
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-2, -1, -2), POS.func_177982_a(3, 2, 3))) {
                    p.field_70170_p.func_175698_g(at);
                }
                p.field_70170_p.func_180501_a(POS, ModBlocks.PROGRAMMABLE_TRIGGER_BLOCK.func_176223_P(), 2);
                p.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o() - 1,
                        POS.func_177952_p() + 3, 180.0f, 5.0f);
                p.field_71069_bz.func_75142_b();
            });
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // The client has caught up only when its own player shows slot 0 holding the
            // configurizer and its own world has a trigger tile at POS. Those changes had to
            // travel from the server.
            final boolean ready = mc.field_71439_g.func_184812_l_() && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                    && mc.field_71439_g.func_174818_b(POS) < 16.0D
                    && mc.field_71441_e.func_175625_s(POS) instanceof TileEntityProgrammableTrigger;
            // Waiting is allowed only while ticks is below 240. Stage 1 is first checked at tick
            // 20, so the checks at 20 through 230 may find the client not ready, and a not-ready
            // client at tick 240 fails with the listed state.
            require(ready || ticks < 240, "fixture synchronization mode=" + mc.field_71442_b.func_178889_l()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held="
                    + mc.field_71439_g.func_184614_ca() + " position=" + mc.field_71439_g.func_180425_c());
            if (!ready) {
                return false;
            }
            // Asks the server to open dialog id 0. The dialog reaches the client by the next step,
            // where stages 2 to 7 require it to be the current screen.
            open(mc, 0);
            stage = 2;
            return false;
        }
        // Stages 2 to 7 act on one open trigger dialog and each run a fixed part of it. The button
        // ids belong to that dialog, and layout() treats ids 90 to 93 and 111 as its tabs. The
        // order matters, because each pick goes to the list of the tab that a previous press
        // selected.
        if (stage >= 2 && stage <= 7) {
            require(mc.field_71462_r instanceof GuiProgrammableTrigger, "trigger GUI missing stage=" + stage);
            GuiProgrammableTrigger gui = (GuiProgrammableTrigger) mc.field_71462_r;
            if (stage == 2) {
                pick(gui, triggerList(gui, 0), choice(0));
                layout(mc, gui);
                capture(mc, output, "trigger-off");
            }
            if (stage == 3) {
                button(gui, 93);
                pick(gui, triggerList(gui, 3), choice(3));
                capture(mc, output, "trigger-on");
            }
            if (stage == 4) {
                button(gui, 111);
                layout(mc, gui);
                capture(mc, output, "trigger-redstone-binary");
                button(gui, 101);
                button(gui, 102, 1);
                // A right click (mouse 1) on button 102 must move the private exact field to 15. A
                // left click must then wrap it to -1, which assertTrigger later requires as the
                // saved exact level.
                require((Integer) field(gui, "exact") == 15,
                        "right-click exact level did not reverse");
                button(gui, 102);
                require((Integer) field(gui, "exact") == -1, "exact level did not wrap");
                layout(mc, gui);
                capture(mc, output, "trigger-redstone-bands");
                button(gui, 103);
                button(gui, 112);
                layout(mc, gui);
                capture(mc, output, "trigger-sides");
            }
            if (stage == 5) {
                button(gui, 91);
                pick(gui, triggerList(gui, 1), choice(1));
                capture(mc, output, "trigger-low");
            }
            if (stage == 6) {
                button(gui, 92);
                pick(gui, triggerList(gui, 2), choice(2));
                capture(mc, output, "trigger-mid");
            }
            if (stage == 7) {
                button(gui, 93);
                layout(mc, gui);
                capture(mc, output, "trigger-high");
                // Last dialog action before stage 8 inspects the server-side tile, so it runs
                // after the final screenshot.
                button(gui, 100);
            }
            ++stage;
            return false;
        }
        // Stage 8 checks on the server that the same settings come out of four paths. These are
        // the live tile, a fresh tile read from the live tile's written NBT, a second trigger
        // placed at target that receives the settings through ProgrammableSettings capture and
        // apply, and a fresh tile read from the BlockEntityTag of a configured item stack.
        if (stage == 8) {
            server(mc, () -> {
                TileEntityProgrammableTrigger tile1 = (TileEntityProgrammableTrigger) player(mc).field_70170_p
                        .func_175625_s(POS);
                assertTrigger(tile1);
                TileEntityProgrammableTrigger loaded = new TileEntityProgrammableTrigger();
                loaded.func_145839_a(tile1.func_189515_b(new NBTTagCompound()));
                assertTrigger(loaded);
                BlockPos target = POS.func_177965_g(2);
                player(mc).field_70170_p.func_180501_a(target, ModBlocks.PROGRAMMABLE_TRIGGER_BLOCK.func_176223_P(),
                        2);
                require(
                        ProgrammableSettings
                                .apply(player(mc).field_70170_p, target,
                                        ProgrammableSettings.capture(player(mc).field_70170_p, POS)),
                        "Duplifier refused trigger settings");
                assertTrigger(
                        (TileEntityProgrammableTrigger) player(mc).field_70170_p.func_175625_s(target));
                ItemStack configured = ProgrammableSettings.applyToItem(new ItemStack(
                        Item.func_150898_a(ModBlocks.PROGRAMMABLE_TRIGGER_BLOCK)),
                        ProgrammableSettings.capture(player(mc).field_70170_p, POS));
                require(configured.func_77942_o() && configured.func_179543_a("BlockEntityTag") != null,
                        "configured item missing settings");
                TileEntityProgrammableTrigger itemTile = new TileEntityProgrammableTrigger();
                itemTile.func_145839_a(configured.func_179543_a("BlockEntityTag"));
                assertTrigger(itemTile);
            });
            stage = 9;
            return false;
        }
        // Stage 9 compares offscreen renders of the client tile. difference counts unequal pixels,
        // so 0 means identical. The front view must not change with time at signals 0, 5, 10 and
        // 15, or after a write and read of the tile's own NBT. The view drawn without the front
        // transform must be equal at signal 0, time 0 and at signal 15, time 20.
        if (stage == 9) {
            TileEntityProgrammableTrigger tile = (TileEntityProgrammableTrigger) mc.field_71441_e.func_175625_s(POS);
            assertTrigger(tile);
            BufferedImage moving0 = render(mc, tile, 0, 0L);
            BufferedImage moving1 = render(mc, tile, 0, 5L);
            require(difference(moving0, moving1) == 0, "Trigger artwork must stay static");
            // Writing the tile's NBT and reading it back into the same tile must leave the frame
            // unchanged, which is checked against moving0 just below.
            NBTTagCompound repeat = tile.func_189515_b(new NBTTagCompound());
            tile.func_145839_a(repeat);
            require(difference(moving0, render(mc, tile, 0, 0L)) == 0,
                    "repeated tile update restarted/changed frame");
            // Each band check also requires hasFastRenderer to be false, so these renders take the
            // TEAnimatedScreenSelector branch in render().
            require(difference(render(mc, tile, 5, 0L), render(mc, tile, 5, 50L)) == 0 && !tile.hasFastRenderer(),
                    "Static front low band is not stable");
            require(difference(render(mc, tile, 10, 0L), render(mc, tile, 10, 50L)) == 0 && !tile.hasFastRenderer(),
                    "blank mid band changes/batches atlas artwork");
            require(difference(render(mc, tile, 15, 0L), render(mc, tile, 15, 20L)) == 0 && !tile.hasFastRenderer(),
                    "Trigger On/high artwork animated");
            require(difference(render(mc, tile, 0, 0L, false), render(mc, tile, 15, 20L, false)) == 0,
                    "static side changed with signal/animation");
            ImageIO.write(render(mc, tile, 15, 20L, false), "png",
                    new File(output, "display-material-trigger-static-side.png"));
            ImageIO.write(moving0, "png", new File(output, "display-material-trigger-frame0.png"));
            ImageIO.write(moving1, "png", new File(output, "display-material-trigger-frame1.png"));
            stage = 10;
            return false;
        }
        // Stage 10 rebuilds the fixture for the current glassIndex. It places the block registered
        // as evmevel:programmable_glass for 0 and PROGRAMMABLE_PORTHOLE_WALL for 1, and puts a
        // vanilla block at a position next to POS. Stage 14 sends the run back here for index 1.
        if (stage == 10) {
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                p.func_71053_j();
                p.field_70170_p.func_175698_g(POS);
                p.field_70170_p.func_180501_a(POS.func_177976_e(), Blocks.field_150348_b.func_176223_P(), 3);
                p.field_70170_p.func_180501_a(POS,
                        glassIndex == 0
                                ? Block.func_149684_b("evmevel:programmable_glass").func_176223_P()
                                : ModBlocks.PROGRAMMABLE_PORTHOLE_WALL.func_176223_P(),
                        2);
            });
            stage = 11;
            return false;
        }
        if (stage == 11) {
            require(mc.field_71441_e.func_175625_s(POS) != null, "glass fixture not observed");
            // The glass dialog is id 4 and the porthole wall dialog is id 0; stage 12 checks that
            // the matching dialog class arrived.
            open(mc, glassIndex == 0 ? 4 : 0);
            stage = 12;
            return false;
        }
        if (stage == 12) {
            GuiContainer gui = (GuiContainer) mc.field_71462_r;
            require(glassIndex == 0 ? gui instanceof GuiProgrammableGlass
                            : gui instanceof GuiProgrammableWall,
                    "glass material dialog type");
            if (glassIndex == 1) {
                // The porthole dialog needs button 213 pressed before its texture list is used;
                // the glass dialog does not.
                button(gui, 213);
            }
            // The two dialogs keep their picker under different private field names: textures for
            // glass and textureList for the porthole.
            HousingTextureList list = (HousingTextureList) field(gui,
                    glassIndex == 0 ? "textures" : "textureList");
            pick(gui, list, choice(glassIndex));
            capture(mc, output, glassIndex == 0 ? "glass-display" : "porthole-display");
            stage = 13;
            return false;
        }
        // Stage 13 checks on the server that the clicked material was saved and survives an NBT
        // round trip into a fresh tile of the same type. Back on the client it resets worldWait
        // and issues render calls for POS and the box one block around it before stage 14.
        if (stage == 13) {
            server(mc, () -> {
                TileEntity raw = player(mc).field_70170_p.func_175625_s(POS);
                int material1 = glassIndex == 0
                        ? ((TileEntityProgrammableGlass) raw).getMaterial()
                        : ((TileEntityAnimatedScreenSelector) raw).getGlassMaterial();
                require(material1 == choice(glassIndex), "glass material packet did not save");
                NBTTagCompound saved = raw.func_189515_b(new NBTTagCompound());
                if (glassIndex == 0) {
                    TileEntityProgrammableGlass copy = new TileEntityProgrammableGlass();
                    copy.func_145839_a(saved);
                    require(copy.getMaterial() == material1, "glass reload");
                } else {
                    TileEntityAnimatedScreenSelector copy = new TileEntityAnimatedScreenSelector();
                    copy.func_145839_a(saved);
                    require(copy.getGlassMaterial() == material1, "porthole reload");
                }
            });
            mc.field_71439_g.func_71053_j();
            worldWait = 0;
            mc.field_71438_f.func_72712_a();
            mc.field_71438_f.func_147585_a(POS.func_177958_n() - 1, POS.func_177956_o() - 1,
                    POS.func_177952_p() - 1, POS.func_177958_n() + 1, POS.func_177956_o() + 1, POS.func_177952_p() + 1);
            stage = 14;
            return false;
        }
        if (stage == 14) {
            // Stage 14 needs the world view with no dialog, so the close issued at the end of
            // stage 13 must have taken effect.
            require(mc.field_71462_r == null, "glass world view still has dialog");
            // Returns on visits 1 to 7 and continues on the eighth. With the ten-tick throttle
            // that is 70 ticks after the first stage-14 visit.
            if (++worldWait < 8) {
                return false;
            }
            TileEntity tile = mc.field_71441_e.func_175625_s(POS);
            BufferedImage selected = renderGlazing(mc, tile);
            final int material;
            if (glassIndex == 0) {
                material = ((TileEntityProgrammableGlass) tile).getMaterial();
            } else {
                material = ((TileEntityAnimatedScreenSelector) tile).getGlassMaterial();
            }
            // Render once more without a material to compare against the selected one.
            if (glassIndex == 0) {
                ((TileEntityProgrammableGlass) tile).setMaterial(-1);
            } else {
                ((TileEntityAnimatedScreenSelector) tile).setGlassMaterial(-1);
            }
            BufferedImage baseline = renderGlazing(mc, tile);
            // Puts the captured material back, so the tile keeps the value checked in stage 13 and
            // the world screenshot below shows the chosen artwork.
            if (glassIndex == 0) {
                ((TileEntityProgrammableGlass) tile).setMaterial(material);
            } else {
                ((TileEntityAnimatedScreenSelector) tile).setGlassMaterial(material);
            }
            // At least 1001 of the 65536 pixels in the 256 by 256 images must differ, so a tiny
            // change is not enough to count as a rendered material.
            require(difference(selected, baseline) > 1000,
                    "selected display did not change rendered glazing");
            ImageIO.write(selected, "png", new File(output,
                    "display-material-" + (glassIndex == 0 ? "glass" : "porthole") + "-geometry.png"));
            mc.field_71460_t.func_181560_a(0.0F, System.nanoTime());
            mc.field_71438_f.func_174967_a(System.nanoTime() + 100000000L);
            mc.field_71460_t.func_181560_a(0.0F, System.nanoTime());
            System.out.println("[evmevel][reprolab] display-material-world fixture=" + glassIndex
                    + " tile=" + ((Object) tile).getClass().getSimpleName() + " position="
                    + mc.field_71439_g.func_180425_c() + " " + mc.field_71438_f.func_72735_c() + " "
                    + mc.field_71438_f.func_72723_d());
            // Binds the main framebuffer before the screenshot helper reads from it.
            mc.func_147110_a().func_147610_a(true);
            BufferedImage world = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a());
            // Samples the pixel 20 right of and 20 below the centre. getRGB returns packed ARGB,
            // so the low byte is blue and bits 16 to 23 are red, and both must be below 160.
            int center = world.getRGB(world.getWidth() / 2 + 20,
                    world.getHeight() / 2 + 20);
            require((center & 255) < 160 && (center >> 16 & 255) < 160,
                    "glazing world capture contains sky instead of selected artwork");
            ImageIO.write(world, "png", new File(output,
                    "display-material-" + (glassIndex == 0 ? "glass" : "porthole") + "-world.png"));
            // After the glass round, glassIndex becomes 1 and the run loops back to stage 10.
            // After the porthole round, done stays true and later calls return true at once.
            if (++glassIndex < 2) {
                stage = 10;
                return false;
            }
            done = true;
            System.out.println(
                    "[evmevel][reprolab] display-material-live PASS trigger-flat-tabs Off-On four-bands front-only static sides real-click-packet-save-reload Duplifier repeated-update static display artwork Glass-Porthole-display-materials screenshots");
            return true;
        }
        return false;
    }

    /**
     * The expected final trigger settings. It is used on server copies in stage 8 and on the
     * client tile in stage 9, and each of the four slots must match choice(i), MODES[i] and
     * SPEEDS[i].
     */
    private static void assertTrigger(TileEntityProgrammableTrigger tile) {
        require(
                tile.isLevelStates() && tile.getExactLevel() == -1 && tile.isFrontOnly()
                        && tile.getSidesTexture() == 0,
                "analog/front-only settings");
        for (int i = 0; i < 4; ++i) {
            require(tile.getTexture(i) == choice(i) && tile.getArtworkMode(i) == MODES[i]
                            && tile.getArtworkSpeed(i) == SPEEDS[i],
                    "state settings slot=" + i);
        }
    }

    /**
     * Reads the dialog's private lists array; slot indexes it directly, so it must be below the
     * array length.
     */
    private static HousingTextureList triggerList(GuiProgrammableTrigger gui, int slot) throws Exception {
        return ((HousingTextureList[]) field(gui, "lists"))[slot];
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found and NoSuchFieldException leaves the check.
     */
    private static Object field(Object value, String name) throws Exception {
        Field f = value.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(value);
    }

    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen gui) {
        return (List<GuiButton>) ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList",
                "field_146292_n");
    }

    private static void button(GuiContainer gui, int id) throws Exception {
        button(gui, id, 0);
    }

    /**
     * Takes the first button with the given id whose field_146125_m flag is set, and throws if
     * none exists. A button whose field_146124_l flag is clear is skipped only for ids 1 to 3 and
     * 10 to 12, and any other id fails. An enabled button is clicked at the midpoint of its box
     * with the given mouse button.
     */
    private static void button(GuiContainer gui, int id, int mouse) throws Exception {
        GuiButton b = buttons(gui).stream().filter(v -> v.field_146127_k == id && v.field_146125_m).findFirst()
                .orElseThrow(() -> new IllegalStateException("missing button " + id));
        if (!b.field_146124_l) {
            require(id >= 1 && id <= 3 || id >= 10 && id <= 12, "disabled non-playback button " + id);
            return;
        }
        click(gui, b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2, mouse);
    }

    /**
     * Calls the mouse handler of whichever of the three dialog classes is open. Any other
     * GuiContainer falls to the last branch and fails its cast.
     */
    private static void click(GuiContainer gui, int x, int y, int mouse) throws Exception {
        if (gui instanceof GuiProgrammableTrigger) {
            ((GuiProgrammableTrigger) gui).func_73864_a(x, y, mouse);
        }
        else if (gui instanceof GuiProgrammableGlass) {
            ((GuiProgrammableGlass) gui).func_73864_a(x, y, mouse);
        }
        else {
            ((GuiProgrammableWall) gui).func_73864_a(x, y, mouse);
        }
    }

    @SuppressWarnings("unchecked")
    private static void pick(GuiContainer gui, HousingTextureList list, int choice) throws Exception {
        Map<Integer, HousingTextureList.Option> options = (Map<Integer, HousingTextureList.Option>) field(list,
                "options");
        require(options.containsKey(choice), "display omitted from material list " + choice);
        // Expand the folder holding the choice, then restore the old selection so the real click selects it.
        int old = list.selected();
        list.setSelected(choice);
        // Writes the field directly, which bypasses setSelected, so whatever setSelected already
        // changed stays while the selection reverts to old.
        Field selected = HousingTextureList.class.getDeclaredField("selected");
        selected.setAccessible(true);
        selected.setInt(list, old);
        List<Integer> rows = (List<Integer>) field(list, "rows");
        // The choice must appear among the visible rows once its folder is expanded, and its index
        // gives the click position.
        int row = rows.indexOf(choice);
        require(row >= 0, "selected display folder collapsed");
        // Rows are 22 pixels tall, and the click lands 8 pixels into the row. For example, row 5
        // with scroll 2 clicks at y + 3·22 + 8 = y + 74.
        click(gui, (Integer) field(list, "x") + 8,
                (Integer) field(list, "y") + (row - (Integer) field(list, "scroll")) * 22 + 8, 0);
    }

    /**
     * Re-initialises the dialog at 320 by 240, then 460 by 340, then its original size, and checks
     * the layout at each size. The finally block restores the original size even when a check
     * throws.
     */
    private static void layout(Minecraft mc, GuiProgrammableTrigger gui) throws Exception {
        int originalWidth = gui.field_146294_l, originalHeight = gui.field_146295_m;
        try {
            for (int[] size : new int[][]{{320, 240}, {460, 340}, {originalWidth, originalHeight}}) {
                gui.func_146280_a(mc, size[0], size[1]);
                List<GuiButton> buttons = buttons(gui);
                // When page is not 1, the picker shown is sidesList on page 2 or the list of the
                // current textureTab otherwise. Its count rows plus one pixel must end inside
                // guiTop + ySize. For example, a count of 5 ends 111 below y.
                if ((Integer) field(gui, "page") != 1) {
                    HousingTextureList list = (Integer) field(gui, "page") == 2
                            ? (HousingTextureList) field(gui, "sidesList")
                            : triggerList(gui, (Integer) field(gui, "textureTab"));
                    int x = (Integer) field(list, "x"), y = (Integer) field(list, "y"),
                            w = (Integer) field(list, "width"), count = (Integer) field(list, "count");
                    require(y + count * 22 + 1 <= gui.getGuiTop() + gui.getYSize(),
                            "picker outside dialog");
                    for (GuiButton b : buttons) {
                        if (!b.field_146125_m) {
                            continue;
                        }
                        // No visible button may intersect the picker box, which is widened by 1
                        // pixel on the left and top and by 9 pixels on the right.
                        require(x - 1 >= b.field_146128_h + b.field_146120_f || b.field_146128_h >= x + w + 9
                                        || y - 1 >= b.field_146129_i + b.field_146121_g
                                        || b.field_146129_i >= y + count * 22 + 1,
                                "picker overlaps button " + b.field_146127_k);
                    }
                }
                for (GuiButton current : buttons) {
                    if (!current.field_146125_m) {
                        continue;
                    }
                    require(current.field_146128_h >= 0 && current.field_146129_i >= 0
                                    && current.field_146128_h + current.field_146120_f <= gui.field_146294_l
                                    && current.field_146129_i + current.field_146121_g <= gui.field_146295_m,
                            "button outside viewport " + current.field_146127_k);
                    for (GuiButton other : buttons) {
                        if (current != other && other.field_146125_m) {
                            // The comparisons use >=, so buttons that share an edge pass, and only
                            // a true overlap of two visible buttons fails.
                            require(current.field_146128_h >= other.field_146128_h + other.field_146120_f
                                            || other.field_146128_h >= current.field_146128_h + current.field_146120_f
                                            || current.field_146129_i >= other.field_146129_i + other.field_146121_g
                                            || other.field_146129_i >= current.field_146129_i + current.field_146121_g,
                                    "overlapping buttons " + current.field_146127_k + "/" + other.field_146127_k);
                        }
                    }
                    // Buttons 90 to 93 and 111 are the trigger tabs. They must sit exactly 30
                    // below guiTop, and none may be labelled General.
                    if (current.field_146127_k >= 90 && current.field_146127_k <= 93 || current.field_146127_k == 111) {
                        require(current.field_146129_i == gui.getGuiTop() + 30
                                        && !current.field_146126_j.equals("General"),
                                "nested/General trigger tab");
                    }
                }
            }
        } finally {
            gui.func_146280_a(mc, originalWidth, originalHeight);
        }
    }

    /**
     * Binds the main framebuffer, prepares the renderer, draws the current screen with coordinates
     * -1, -1 and partial 0, and writes display-material-<name>.png from the window-sized buffer.
     */
    private static void capture(Minecraft mc, File output, String name) throws Exception {
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        mc.field_71460_t.func_175072_h();
        GlStateManager.func_179140_f();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        mc.field_71462_r.func_73863_a(-1, -1, 0.0F);
        ImageIO.write(
                ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(output, "display-material-" + name + ".png"));
    }

    private static BufferedImage render(Minecraft mc, TileEntityProgrammableTrigger tile, int signal,
            long tick) {
        return render(mc, tile, signal, tick, true);
    }

    /**
     * Draws the tile into its own 256 by 256 framebuffer after setting its channel level to signal
     * and the world time to tick. The previous world time is restored in finally. Both matrix
     * stacks are pushed before the try and popped in finally, and the framebuffer is deleted and
     * the main one rebound, so a failed draw leaves the caller's state intact.
     */
    private static BufferedImage render(Minecraft mc, TileEntityProgrammableTrigger tile, int signal,
            long tick, boolean front) {
        Framebuffer frame = new Framebuffer(256, 256, true);
        long previous = tile.func_145831_w().func_82737_E();
        tile.setChannelLevel(signal);
        tile.func_145831_w().func_82738_a(tick);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-0.15D, 1.15D, -0.15D, 1.15D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.12F, 0.18F, 0.24F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            // front applies a translate and a rotation before drawing, and front=false draws
            // without them, which stage 9 uses for its side comparison.
            if (front) {
                GlStateManager.func_179109_b(1.0F, 0.0F, 1.0F);
                GlStateManager.func_179114_b(180.0F, 0.0F, 1.0F, 0.0F);
            }
            // A tile with a fast renderer has its quads emitted into the shared Tessellator buffer
            // against the block atlas. Any other tile is drawn by a new TEAnimatedScreenSelector,
            // which is the path stage 9 requires.
            CockpitVisualMotion.authoredFrame(() -> {
                if (tile.hasFastRenderer()) {
                    mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                    BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
                    buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                    ProgrammableSolidRenderer.emit(tile, 0.0D, 0.0D, 0.0D, buffer);
                    Tessellator.func_178181_a().func_78381_a();
                }
                else {
                    new TEAnimatedScreenSelector().func_192841_a(tile, 0.0D, 0.0D, 0.0D, 0.0F, -1, 1.0F);
                }
            });
            // glFinish makes the drawing complete before the screenshot helper reads the pixels.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally {
            tile.func_145831_w().func_82738_a(previous);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Uses the same offscreen setup as render but looks up the tile's registered renderer and
     * requires one to exist. The Forge render pass changed in the loop is restored to its old
     * value in finally.
     */
    private static BufferedImage renderGlazing(Minecraft mc, TileEntity tile) {
        Framebuffer frame = new Framebuffer(256, 256, true);
        int oldPass = MinecraftForgeClient.getRenderPass();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-0.15D, 1.15D, -0.15D, 1.15D, -4.0D, 4.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.12F, 0.18F, 0.24F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h();
            TileEntitySpecialRenderer renderer = TileEntityRendererDispatcher.field_147556_a
                    .func_147547_b(tile);
            require(renderer != null, "glazing renderer missing");
            // Draw both the solid and the translucent pass.
            for (int pass = 0; pass < 2; ++pass) {
                ForgeHooksClient.setRenderPass(pass);
                renderer.func_192841_a(tile, 0.0D, 0.0D, 0.0D, 0.0F, -1, 1.0F);
            }
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(256, 256, frame);
        } finally {
            ForgeHooksClient.setRenderPass(oldPass);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Counts pixels whose packed ARGB values differ. It iterates the first image's size, and every
     * caller passes two 256 by 256 images from render or renderGlazing.
     */
    private static int difference(BufferedImage first, BufferedImage second) {
        int count = 0;
        for (int y = 0; y < first.getHeight(); ++y) {
            for (int x = 0; x < first.getWidth(); ++x) {
                if (first.getRGB(x, y) != second.getRGB(x, y)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Finds the server-side player whose id matches the one reported by the client player, so
     * server actions apply to the same player the client shows.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Schedules the action on the integrated server and blocks on get(), so each step's server
     * work has finished before tick returns. Callers rely on this for the checks made in later
     * steps.
     */
    private static void server(Minecraft mc, Runnable action) throws Exception {
        mc.func_71401_C().func_152344_a(action).get();
    }

    /**
     * Opens dialog id on the server for that player at POS, using the mod instance; the client
     * receives the screen later.
     */
    private static void open(Minecraft mc, int id) throws Exception {
        server(mc,
                () -> {
                    EntityPlayerMP p = player(mc);
                    p.openGui(EvmeVel.instance, id, p.field_70170_p, POS.func_177958_n(), POS.func_177956_o(),
                            POS.func_177952_p());
                });
    }

    /**
     * The single failure path for every check: it throws IllegalStateException with the message
     * prefixed display materials:.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("display materials: " + message);
        }
    }
}
