/*
 * Holds the editing state of the display arm dialog: a working copy of the arm settings and the
 * horizontal facing, plus six text fields and six sliders for the offsets and angles. init must
 * run first, since it reads the tile and block state, builds the DialogPage and creates the
 * widgets that the host then drives through action, click, key, commit, draw, drawFields and tick.
 * Each accepted edit replaces the immutable settings with a copy that has one value changed,
 * mirrors it into the paired field or slider, and calls send. send updates the tile and block
 * state locally before sending a MessageDisplayArm to the server. Field text that fails to parse
 * or is out of range is shown red and never applied.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.display.DisplayArmSettings;
import com.evmevel.network.MessageDisplayArm;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityDisplayArm;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DisplayArmDialog;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/** Owns the vanilla widgets and editing state inside the shared Forge dialog host. */
@SideOnly(Side.CLIENT)
final class DisplayArmPane {
    /**
     * Button ids; sliders use 720 + index, fields 730 + index, and label ids from 742 upward are
     * styled in draw.
     */
    static final int SIZE = 710, INPUT = 711, FACING = 712, RESET = 713;
    /**
     * Cycle order for the facing button.
     */
    private static final EnumFacing[] DIRECTIONS = {
            EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST };

    private final TileEntityDisplayArm tile;
    /**
     * Index 0..5 maps to right, height, forward, yaw, pitch and roll, as in value.
     */
    private final GuiTextField[] fields = new GuiTextField[6];
    private final GuiSlider[] sliders = new GuiSlider[6];
    private DisplayArmSettings settings;
    private EnumFacing facing;
    private GuiButton sizeButton, inputButton, facingButton;
    private DialogPage page;

    DisplayArmPane(TileEntityDisplayArm tile) {
        this.tile = tile;
    }

    void init(ProgrammableDialogLayout layout, List<GuiButton> buttons) {
        settings = tile.getArmSettings();
        // Facings rejected by the axis check below fall back to north before the page is built.
        facing = (EnumFacing) tile.func_145831_w().func_180495_p(tile.func_174877_v())
                .func_177229_b(BlockAnimatedScreenSelector.FACING);
        if (facing.func_176740_k().func_176720_b()) {
            facing = EnumFacing.NORTH;
        }
        page = DisplayArmDialog.page(layout.shared(), settings, facing.func_176610_l(),
                tile.getMountFace().func_176610_l());

        sizeButton = ForgeDialogWidgets.button(page.control(SIZE));
        inputButton = ForgeDialogWidgets.button(page.control(INPUT));
        facingButton = ForgeDialogWidgets.button(page.control(FACING));
        buttons.add(sizeButton);
        buttons.add(inputButton);
        buttons.add(facingButton);

        for (int index = 0; index < 6; index++) {
            final int setting = index;
            DialogControl sliderBounds = page.control(720 + index);
            fields[index] = ForgeDialogWidgets.field(page.control(730 + index),
                    Minecraft.func_71410_x().field_71466_p, 4);
            // Accepts an optional leading minus and digits only; "" and "-" pass as text but fail
            // parsing, so they show red.
            fields[index].func_175205_a(text -> text.matches("-?[0-9]*"));
            fields[index].func_146180_a(Integer.toString(value(index)));
            // Range is plus or minus the limit for that index; the responder uses the captured
            // copy setting, not the changing loop variable.
            sliders[index] = new GuiSlider(sliderBounds.id, sliderBounds.x, sliderBounds.y,
                    sliderBounds.width, sliderBounds.height, "", "",
                    -DisplayArmDialog.limit(index), DisplayArmDialog.limit(index), value(index),
                    false, true, slider -> {
                int next = slider.getValueInt();
                // Snaps the slider to the integer it reports, so field, label and settings agree.
                slider.setValue(next);
                slider.field_146126_j = label(setting, next);
                fields[setting].func_146180_a(Integer.toString(next));
                fields[setting].func_146193_g(0xE0E0E0);
                // Sends only on a real change, so an unchanged value sends nothing.
                if (next != value(setting)) { replace(setting, next); send(); }
            });
            sliders[index].field_146126_j = label(index, value(index));
            buttons.add(sliders[index]);
        }
        // The reset button is not kept in a field; action recognises it by id.
        buttons.add(ForgeDialogWidgets.button(page.control(RESET)));
        refreshChoices();
    }

    private void refreshChoices() {
        sizeButton.field_146126_j = settings.half ? "Half height" : "Full height";
        inputButton.field_146126_j = "Input: " + (settings.input ? "On" : "Off");
        facingButton.field_146126_j = "Faces: " + title(facing);
    }

    private static String title(EnumFacing direction) {
        String value = direction.func_176610_l();
        // Capitalises the first letter, e.g. "north" becomes "North".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private static String label(int index, int value) {
        return DisplayArmDialog.label(index, value);
    }

    /**
     * Any index other than 0..4 returns roll.
     */
    private int value(int index) {
        switch (index) {
            case 0: return settings.right;
            case 1: return settings.height;
            case 2: return settings.forward;
            case 3: return settings.yaw;
            case 4: return settings.pitch;
            default: return settings.roll;
        }
    }

    /**
     * Copies all eight components and replaces only the one at index.
     */
    private void replace(int index, int value) {
        settings = new DisplayArmSettings(settings.half, settings.input,
                index == 0 ? value : settings.right, index == 1 ? value : settings.height,
                index == 2 ? value : settings.forward, index == 3 ? value : settings.yaw,
                index == 4 ? value : settings.pitch, index == 5 ? value : settings.roll);
    }

    private void send() {
        // Applies the change locally first, writes the block state with flag 2 only when facing
        // differs, then sends the same facing and settings to the server.
        tile.setArmSettings(settings);
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        if (state.func_177229_b(BlockAnimatedScreenSelector.FACING) != facing) {
            tile.func_145831_w().func_180501_a(tile.func_174877_v(),
                    state.func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 2);
        }
        PacketHandler.INSTANCE.sendToServer(new MessageDisplayArm(tile.func_174877_v(), facing,
                settings));
    }

    boolean action(GuiButton button) {
        // Slider clicks are consumed here, because the slider responder already applies the value.
        if (button.field_146127_k >= 720 && button.field_146127_k <= 725) {
            return true;
        }
        if (button.field_146127_k == SIZE) {
            settings = new DisplayArmSettings(!settings.half, settings.input, settings.right,
                    settings.height, settings.forward, settings.yaw, settings.pitch, settings.roll);
        } else if (button.field_146127_k == INPUT) {
            settings = new DisplayArmSettings(settings.half, !settings.input, settings.right,
                    settings.height, settings.forward, settings.yaw, settings.pitch, settings.roll);
        } else if (button.field_146127_k == FACING) {
            int index = 0;
            // The search stops at the last index, so a facing missing from DIRECTIONS counts as
            // WEST, index 3.
            while (DIRECTIONS[index] != facing && index < DIRECTIONS.length - 1) {
                index++;
            }
            facing = DIRECTIONS[GuiOptionCycle.next(index, DIRECTIONS.length)];
        } else if (button.field_146127_k == RESET) {
            DisplayArmSettings defaults = DisplayArmSettings.DEFAULT;
            // Reset keeps half and input, restores the six offsets from DEFAULT and rewrites every
            // field, slider and label to match.
            settings = new DisplayArmSettings(settings.half, settings.input, defaults.right,
                    defaults.height, defaults.forward, defaults.yaw, defaults.pitch, defaults.roll);
            for (int index = 0; index < 6; index++) {
                fields[index].func_146180_a(Integer.toString(value(index)));
                fields[index].func_146193_g(0xE0E0E0);
                sliders[index].setValue(value(index));
                sliders[index].field_146126_j = label(index, value(index));
            }
        } else {
            return false;
        }
        // Every handled button refreshes the button labels and sends, even when the values are the
        // same as before.
        refreshChoices();
        send();
        return true;
    }

    void click(int x, int y, int mouseButton) {
        // Each field receives the click so it can react to where the click landed.
        for (GuiTextField field : fields) {
            field.func_146192_a(x, y, mouseButton);
        }
    }

    /**
     * Returns null for text that is not a number, overflows int, or lies outside plus or minus the
     * limit; "-" throws and yields null.
     */
    private Integer parsed(int index) {
        try {
            int value = Integer.parseInt(fields[index].func_146179_b());
            return value >= -DisplayArmDialog.limit(index) && value <= DisplayArmDialog.limit(index)
                    ? Integer.valueOf(value) : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    boolean commit() {
        boolean valid = true, changed = false;
        // First pass validates all six, so one bad field rejects the whole commit with nothing
        // applied and is shown red.
        for (int index = 0; index < 6; index++) {
            Integer next = parsed(index);
            fields[index].func_146193_g(next == null ? 0xFF7777 : 0xE0E0E0);
            if (next == null) {
                valid = false;
            }
        }
        if (!valid) {
            return false;
        }
        for (int index = 0; index < 6; index++) {
            int next = parsed(index);
            // Tracks whether any value differs, so at most one packet goes out per commit.
            changed |= next != value(index);
            replace(index, next);
            sliders[index].setValue(next);
            sliders[index].field_146126_j = label(index, next);
        }
        if (changed) {
            send();
        }
        return true;
    }

    boolean key(char typed, int key) {
        // If several fields report focus, the highest index wins.
        int focus = -1;
        for (int index = 0; index < 6; index++) {
            if (fields[index].func_146206_l()) {
                focus = index;
            }
        }
        if (key == Keyboard.KEY_TAB) {
            int step = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
                    || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT) ? -1 : 1;
            if (focus >= 0) {
                fields[focus].func_146195_b(false);
            }
            // Tab wraps around: from field 5, (5 + 1 + 6) % 6 = 0; with shift from field 0, (0 - 1
            // + 6) % 6 = 5; with no focus it goes to 0, or to 5 with shift.
            int next = focus < 0 ? (step < 0 ? 5 : 0) : (focus + step + 6) % 6;
            fields[next].func_146195_b(true);
            return true;
        }
        // Escape, and any key while no field has focus, return false so the host handles them.
        if (focus >= 0 && key != Keyboard.KEY_ESCAPE) {
            if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
                // Enter commits all fields; focus is kept when the commit fails, so the user can
                // correct the red field.
                if (commit()) {
                    fields[focus].func_146195_b(false);
                }
                return true;
            }
            // Typed text is applied live once it parses and lies in range, moving the slider and
            // sending only when the value changed.
            fields[focus].func_146201_a(typed, key);
            Integer next = parsed(focus);
            fields[focus].func_146193_g(next == null ? 0xFF7777 : 0xE0E0E0);
            if (next != null) {
                sliders[focus].setValue(next);
                sliders[focus].field_146126_j = label(focus, next);
                if (next != value(focus)) {
                    replace(focus, next);
                    send();
                }
            }
            return true;
        }
        return false;
    }

    void draw() {
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        boolean valid = true;
        for (int index = 0; index < 6; index++) {
            if (parsed(index) == null) {
                valid = false;
            }
        }
        for (DialogControl control : page.controls()) {
            if (control.kind != DialogControl.Kind.LABEL) {
                continue;
            }
            // Label 743 is replaced by the allowed ranges in red while any field is invalid;
            // labels with id 742 or higher use the second colour.
            boolean invalid = control.id == 743 && !valid;
            font.func_78276_b(invalid ? DisplayArmDialog.ranges() : control.label, control.x,
                    control.y, invalid ? 0xFF7777 : control.id >= 742 ? 0xAFC1CD : 0xDAE8F0);
        }
    }

    /**
     * Fields are drawn in a separate pass so the host can order them relative to its other
     * widgets.
     */
    void drawFields() {
        for (GuiTextField field : fields) {
            field.func_146194_f();
        }
    }

    /**
     * Forwards the host's tick to every field.
     */
    void tick() {
        for (GuiTextField field : fields) {
            field.func_146178_a();
        }
    }
}
