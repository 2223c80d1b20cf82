/*
 * Places each redstone-capable host block in turn at height 200 over the x and z of
 * mc.field_71439_g, opens its dialog at two screen sizes, and asserts layout rules. Buttons must
 * stay inside the viewport and never intersect, source hosts must expose exactly two inline
 * transmitter controls, and screenshots must show a distinct slider thumb and a seamless toggle.
 * run drives everything, buttonBounds and overlap supply the rectangle checks, and
 * InlineTransmitterWidget hooks are called in a fixed pre-draw, check, post-draw, render order.
 * The captured block, tile, screen and container are restored in a finally block before the wider
 * audit runs at the same position.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.plate.PlateContainer;
import com.evmevel.plate.PlateTile;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityWirelessRedstone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class TransmissionDialogChecks {
    
    /**
     * Fails the whole run on the first broken rule; the prefix marks which check family produced
     * the message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("Transmission dialog: " + message);
        }
    }
    
    /**
     * Each host block yields one case per screen size, and cases counts those passes for the final
     * PASS line. A failed require aborts the loop, but the finally block still puts back the block
     * state, tile, screen and container captured at the start.
     */
    static void run(Minecraft mc, File output) throws Exception {
        BlockPos pos = new BlockPos(mc.field_71439_g.field_70165_t, 200.0D, mc.field_71439_g.field_70161_v);
        // Captured before any placement so the finally block can put the position back as it was.
        IBlockState previous = mc.field_71441_e.func_180495_p(pos);
        TileEntity original = mc.field_71441_e.func_175625_s(pos);
        GuiScreen old = mc.field_71462_r;
        Container oldContainer = mc.field_71439_g.field_71070_bA;
        int cases = 0;
        // Five hosts come from ModBlocks constants and fourteen more are looked up by registry id;
        // any that resolves to null is reported by the require inside the loop.
        List<Block> blocks = new ArrayList<Block>(Arrays.asList(
            ModBlocks.ANIMATED_SCREEN_SELECTOR, ModBlocks.PROGRAMMABLE_INPUT,
            ModBlocks.PROGRAMMABLE_FULL_INPUT, ModBlocks.PROGRAMMABLE_HALF_CONSOLE,
            ModBlocks.PROGRAMMABLE_CONSOLE));
        for (String id : new String[] { "thruster_lever", "redstone_receiver_block",
            "pilot_seat", "rocket_thruster_hexagonal", "programmable_light",
            "wall_slider", "industrial_power_lever", "redstone_transmitter_block",
            "access_card_slot", "data_chip_slot", "waypoint", "autopilot",
            "programmable_pressure_plate", "cockpit" }) {
            blocks.add(Block.func_149684_b("evmevel:" + id));
        }
        try {
            for (Block b : blocks) {
                require(b != null, "registered host");
                // Each host replaces the previous one at the same position, so the tile fetched
                // next belongs to this block.
                mc.field_71441_e.func_180501_a(pos, b.func_176223_P(), 2);
                TileEntity tile = mc.field_71441_e.func_175625_s(pos);
                if (tile instanceof TileEntityAnimatedScreenSelector) {
                    ((TileEntityAnimatedScreenSelector) tile).setSurfaceTexture(0, -2);
                }
                // Supported sources other than programmable lights get one channel and a range of
                // 16, keeping their current local-redstone flag.
                if (tile instanceof RedstoneChannelMember
                    && !(tile instanceof TileEntityProgrammableLight)
                    && TransmitterSlots.supported((RedstoneChannelMember) tile)) {
                    TransmitterSlots.configure((RedstoneChannelMember) tile,
                        ChannelList.of(65291), 16,
                        TransmitterSlots.localRedstone(tile));
                }
                GuiContainer gui;
                // The order of these instanceof tests decides the dialog; any tile reaching the
                // final else must implement RedstoneChannelMember or the cast throws
                // ClassCastException.
                if (tile instanceof TileEntityCockpit) {
                    gui = new GuiCockpit(new ContainerCockpit((TileEntityCockpit) tile,
                        null));
                } else if (tile instanceof TileEntityWirelessRedstone) {
                    gui = new GuiWirelessRedstone(new ContainerWirelessRedstone(
                        (TileEntityWirelessRedstone) tile));
                } else if (tile instanceof TileEntityTokenSlot) {
                    gui = new GuiTokenSlot(new ContainerTokenSlot(
                        mc.field_71439_g.field_71071_by, (TileEntityTokenSlot) tile));
                } else if (tile instanceof PlateTile) {
                    gui = new GuiPressurePlate(new PlateContainer((PlateTile) tile));
                } else if (tile instanceof TileEntityAutopilot) {
                    gui = new GuiAutopilot((TileEntityAutopilot) tile);
                } else if (tile instanceof TileEntityProgrammableLight) {
                    gui = new GuiProgrammableLight(mc.field_71439_g.field_71071_by,
                        (TileEntityProgrammableLight) tile);
                } else if (tile instanceof TileEntityAnimatedScreenSelector) {
                    TileEntityAnimatedScreenSelector selector =
                        (TileEntityAnimatedScreenSelector) tile;
                    // Screen-selector hosts share one tile class, so the placed block's class
                    // picks the full-input, input or half-console dialog, with
                    // GuiAnimatedScreenSelector as fallback.
                    if (b instanceof BlockProgrammableFullInput) {
                        gui = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by,
                            selector);
                    } else if (b instanceof BlockProgrammableInput) {
                        gui = new GuiProgrammableInput(mc.field_71439_g.field_71071_by,
                            selector);
                    } else if (b instanceof BlockProgrammableHalfConsole) {
                        gui = new GuiProgrammableHalfConsole(mc.field_71439_g.field_71071_by,
                            selector);
                    } else {
                        gui = new GuiAnimatedScreenSelector(mc.field_71439_g.field_71071_by,
                            selector);
                    }
                } else {
                    gui = new GuiRedstoneChannel((RedstoneChannelMember) tile);
                }
                gui.field_147002_h.field_75152_c = -97;
                mc.func_147108_a(gui);
                // Each pass reinitialises the dialog with one size pair, first 320 by 240 and then
                // 460 by 340, and reruns every check against it.
                for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                    gui.func_146280_a(mc, size[0], size[1]);
                    List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
                        GuiScreen.class, gui, "buttonList", "field_146292_n");
                    // Iterates a copy so the handler invoked by reflection may change the button
                    // list without disturbing this loop; only the first matching Redstone button
                    // is pressed.
                    for (GuiButton button : new ArrayList<GuiButton>(buttons)) {
                        if (button.field_146125_m && button.field_146124_l
                            && button.field_146126_j.equals("Redstone")) {
                            ReflectionHelper.findMethod(GuiScreen.class,
                                "actionPerformed", "func_146284_a",
                                GuiButton.class).invoke(gui, button);
                            break;
                        }
                    }
                    // The checks below run between the pre-draw and post-draw hooks, so they
                    // inspect the layout as the widget leaves it mid-draw.
                    InlineTransmitterWidget.beforeDraw(
                        new GuiScreenEvent.DrawScreenEvent.Pre(gui, 0, 0, 0F));
                    buttonBounds(gui);
                    List<GuiButton> controls = InlineTransmitterWidget.controls(gui);
                    // Hosts that were configured above must expose exactly two inline controls,
                    // used below as slider then local toggle; every other host must expose none.
                    boolean source = !(tile instanceof TileEntityProgrammableLight)
                        && TransmitterSlots.supported((RedstoneChannelMember) tile);
                    require(controls.size() == (source ? 2 : 0),
                        b.getRegistryName() + " source controls only");
                    for (GuiButton control : controls) {
                        // Each control must fit inside the dialog's width and height and must not
                        // intersect any button in the list whose first flag is set.
                        require(control.field_146128_h >= 0 && control.field_146129_i >= 0
                            && control.field_146128_h + control.field_146120_f <= gui.field_146294_l
                            && control.field_146129_i + control.field_146121_g <= gui.field_146295_m,
                            "control in viewport " + b.getRegistryName());
                        for (GuiButton other : buttons) {
                            if (other.field_146125_m) {
                                require(!overlap(control.field_146128_h, control.field_146129_i,
                                        control.field_146120_f, control.field_146121_g, other),
                                    "control overlaps " + other.field_146126_j + " "
                                    + b.getRegistryName());
                            }
                        }
                    }
                    // The channel text field is checked only when the widget returns one and
                    // func_146176_q is true.
                    GuiTextField range = InlineTransmitterWidget.channelsField(gui);
                    if (range != null && range.func_146176_q()) {
                        for (GuiButton other : buttons) {
                            if (other.field_146125_m) {
                                require(!overlap(range.field_146209_f, range.field_146210_g,
                                    range.field_146218_h, range.field_146219_i, other),
                                    "channels overlap " + other.field_146126_j
                                    + " " + b.getRegistryName());
                            }
                        }
                    }
                    InlineTransmitterWidget.afterDraw(
                        new GuiScreenEvent.DrawScreenEvent.Post(gui, 0, 0, 0F));
                    // Passes -1, -1 where the later hover renders pass a point on the slider, and
                    // names the PNG after the registry path and width, e.g.
                    // shot_redstone_wall_slider_320.png.
                    BufferedImage shot = FrameFramebufferChecks.renderDialog(mc, gui,
                        new File(output, "shot_redstone_"
                            + b.getRegistryName().func_110623_a() + "_"
                            + size[0] + ".png"), -1, -1);
                    if (source) {
                        GuiButton slider = controls.get(0);
                        GuiButton local = controls.get(1);
                        // The thumb must render visibly brighter than the track behind it.
                        int track = shot.getRGB(slider.field_146128_h + slider.field_146120_f - 12,
                            slider.field_146129_i + 8);
                        // The thumb is 8 pixels wide and travels over width minus 8, so with x
                        // 100, width 108 and value 0.5 it starts at 150 and is sampled at its
                        // centre, 154; only the red channel is compared.
                        int thumbX = slider.field_146128_h + (int) (((GuiSlider) slider)
                            .sliderValue * (slider.field_146120_f - 8));
                        int thumb = shot.getRGB(thumbX + 4, slider.field_146129_i + 8);
                        require(((thumb >> 16) & 255) - ((track >> 16) & 255) > 30,
                            "slider track must be recessed beneath its distinct "
                            + "handle " + b.getRegistryName());
                        // Count near-black pixels down the toggle's vertical centre line.
                        int dark = 0;
                        // Rows skip 3 pixels at top and bottom; masking with 16777215 drops alpha,
                        // so a pixel counts when its RGB is below 0x101010, and fewer than 4 such
                        // rows are allowed.
                        for (int y = local.field_146129_i + 3; y < local.field_146129_i + local.field_146121_g - 3;
                            y++) {
                            if ((shot.getRGB(local.field_146128_h + local.field_146120_f / 2, y)
                                & 16777215) < 0x101010) {
                                dark++;
                            }
                        }
                        require(dark < 4, "local toggle has a middle texture seam "
                            + b.getRegistryName());
                    }
                    // The thruster lever also gets a drag test: press 4 pixels into the track,
                    // render at two-thirds of the usable width, then after func_146118_a the value
                    // must be 4. With width 108 the drag point is x + 4 + 66.
                    if (b.getRegistryName().func_110623_a()
                        .equals("thruster_lever")) {
                        GuiSlider slider = (GuiSlider) controls.get(0);
                        FrameFramebufferChecks.renderDialog(mc, gui, new File(output,
                            "shot_thruster_range_hover_" + size[0] + ".png"),
                            slider.field_146128_h + slider.field_146120_f / 2, slider.field_146129_i + 10);
                        require(InlineTransmitterWidget.mouseInput(gui,
                            slider.field_146128_h + 4, slider.field_146129_i + 10, 0),
                            "range drag begins on track");
                        FrameFramebufferChecks.renderDialog(mc, gui, new File(output,
                            "shot_thruster_range_drag_" + size[0] + ".png"),
                            slider.field_146128_h + 4 + ((slider.field_146120_f - 8) * 2) / 3,
                            slider.field_146129_i + 10);
                        slider.func_146118_a(0, 0);
                        require(slider.getValueInt() == 4,
                            "drag reaches the 64-block step");
                        FrameFramebufferChecks.renderDialog(mc, gui, new File(output,
                            "shot_thruster_range_released_" + size[0] + ".png"), -1, -1);
                    }
                    // Counted only after every check for this block and size has passed.
                    ++cases;
                }
            }
        } finally {
            // The original tile is re-inserted only when one was present at the start.
            mc.func_147108_a(old);
            mc.field_71439_g.field_71070_bA = oldContainer;
            mc.field_71441_e.func_180501_a(pos, previous, 2);
            if (original != null) {
                mc.field_71441_e.func_175690_a(pos, original);
            }
        }
        // Runs after the restore, so the audit starts from the original block at the same
        // position.
        CompleteRedstoneDialogAudit.run(mc, output, pos);
        System.out.println("[evmevel][reprolab] transmission-dialogs PASS cases="
            + cases + " compact320 normal460 all-host-families"
            + " no-overlap no-item-slots");
    }
    
    /**
     * Compares every flagged button with the viewport and with every other flagged button, so each
     * overlapping pair is reported from whichever member is visited first.
     */
    private static void buttonBounds(GuiContainer gui) {
        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(GuiScreen.class,
            gui, "buttonList", "field_146292_n");
        for (GuiButton button : buttons) {
            if (!button.field_146125_m) continue;
            require(button.field_146128_h >= 0 && button.field_146129_i >= 0
                && button.field_146128_h + button.field_146120_f <= gui.field_146294_l
                && button.field_146129_i + button.field_146121_g <= gui.field_146295_m,
                "button outside viewport " + gui.getClass().getSimpleName()
                + " " + button.field_146126_j);
            for (GuiButton other : buttons) {
                if (button == other || !other.field_146125_m) continue;
                require(!overlap(button.field_146128_h, button.field_146129_i, button.field_146120_f,
                    button.field_146121_g, other), "buttons overlap "
                    + gui.getClass().getSimpleName() + " " + button.field_146126_j
                    + " / " + other.field_146126_j);
            }
        }
    }
    
    /**
     * Rectangle intersection with strict comparisons, so shared edges do not count: a 10-wide box
     * at x 0 against a button at x 10 gives 0 + 10 > 10, false.
     */
    private static boolean overlap(int x, int y, int width, int height, GuiButton b) {
        return x < b.field_146128_h + b.field_146120_f && x + width > b.field_146128_h
            && y < b.field_146129_i + b.field_146121_g
            && y + height > b.field_146129_i;
    }
    
}
