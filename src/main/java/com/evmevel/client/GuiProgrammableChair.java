/*
 * Chair settings dialog that keeps its own copies of style, height and angle, seeded from the
 * tile, and rebuilds every control from SeatDialogLayout.chair after a change. All changes funnel
 * through send(), which writes the three values to the client tile and sends them together. Style
 * ids pick a style, and height cycles in the direction GuiOptionCycle reports. The angle slider
 * commits whole steps from its callback or on mouse release.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerProgrammableChair;
import com.evmevel.network.MessageProgrammableChair;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityProgrammableChair;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.SeatDialogLayout;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.client.config.GuiSlider;

/** Configuration screen for a programmable chair: style, height and angle. */
public final class GuiProgrammableChair extends GuiContainer {

    /** The index is the style id 0-4, which is also the button id. */
    private static final String[] STYLES = { "Command", "Companion", "Operator", "Conference", "Mess Hall" };

    private final TileEntityProgrammableChair tile;
    /**
     * Working values; send() is the only place they reach the tile.
     */
    private int style, height, angle;
    private GuiSlider angleSlider;
    /**
     * The layout's LABEL control, kept so its text can be drawn at its position; with several
     * labels, the last one is kept.
     */
    private DialogControl preview;

    public GuiProgrammableChair(TileEntityProgrammableChair tile) {
        super(new ContainerProgrammableChair(tile));
        this.tile = tile;
        style = tile.getStyle();
        height = tile.getHeight();
        angle = tile.getAngle();
        // The size is fixed before the first build, and the background fills use these two fields
        // as width and height.
        field_146999_f = SeatDialogLayout.CHAIR_WIDTH;
        field_147000_g = SeatDialogLayout.CHAIR_HEIGHT;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Cleared after super so that each rebuild replaces the buttons instead of adding a second
        // set.
        field_146292_n.clear();
        for (DialogControl control : SeatDialogLayout.chair(field_147003_i, field_147009_r, height, angle, STYLES, "Done",
                "Preview").controls()) {
            if (control.kind == DialogControl.Kind.LABEL) {
                preview = control;
            } else if (control.kind == DialogControl.Kind.SLIDER) {
                // Steps of 45 degrees, 0 to 7; only a real change is sent.
                angleSlider = new GuiSlider(control.id, control.x, control.y, control.width, control.height, "", "",
                        0.0, 7.0, angle, false, true, slider -> {
                            // Sets the slider back to its integer value so the knob and the
                            // angleText label show the same step. Only a value different from
                            // angle is stored and sent, so moving within a step sends nothing.
                            int value = slider.getValueInt();
                            slider.setValue(value);
                            slider.field_146126_j = SeatDialogLayout.angleText(value);
                            if (value != angle) {
                                angle = value;
                                send();
                            }
                        });
                // The layout's label is the starting text until the callback writes angleText.
                angleSlider.field_146126_j = control.label;
                field_146292_n.add(angleSlider);
            } else {
                field_146292_n.add(new GuiButton(control.id, control.x, control.y, control.width, control.height,
                        control.label));
            }
        }
    }

    /**
     * Always writes and sends all three values, even when only one changed. The server therefore
     * gets the full state in one MessageProgrammableChair, addressed by the tile's position.
     */
    private void send() {
        tile.setStyle(style);
        tile.setHeight(height);
        tile.setAngle(angle);
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableChair(tile.func_174877_v(), style, height, angle));
    }

    private void action(int id, int direction) {
        // Ids below STYLES.length pick that style; for example, id 2 selects Operator. HEIGHT
        // passes height, 3 and direction to DialogInput.cycle. Any other id returns before send
        // and the rebuild that refreshes the labels.
        if (id < STYLES.length) style = id;
        else if (id == SeatDialogLayout.HEIGHT) height = DialogInput.cycle(height, 3, direction);
        else return;
        send();
        func_73866_w_();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == SeatDialogLayout.DONE) {
            field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // The angle changes only through the slider callback and the release handler, so its press
        // does nothing here.
        if (button.field_146127_k == SeatDialogLayout.ANGLE) return;
        action(button.field_146127_k, GuiOptionCycle.direction());
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // HEIGHT is the option handed to GuiOptionCycle for right clicks; when it returns true the
        // click is consumed and super is skipped.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a,
                SeatDialogLayout.HEIGHT)) return;
        super.func_73864_a(x, y, button);
    }

    @Override
    protected void func_146286_b(int x, int y, int state) {
        super.func_146286_b(x, y, state);
        // A release ends the drag and commits the slider's value.
        if (angleSlider != null && angleSlider.getValueInt() != angle) {
            angle = angleSlider.getValueInt();
            send();
        }
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Draws the outer frame, an inner panel inset 6 pixels on each side, the logo, and then a
        // dark preview box at the layout's offsets.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE171B23);
        func_73734_a(field_147003_i + 6, field_147009_r + 6, field_147003_i + field_146999_f - 6,
                field_147009_r + field_147000_g - 6, 0xff343c49);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
        int previewX = field_147003_i + SeatDialogLayout.PREVIEW_X, previewY = field_147009_r + SeatDialogLayout.PREVIEW_Y;
        func_73734_a(previewX, previewY, previewX + SeatDialogLayout.PREVIEW_WIDTH,
                previewY + SeatDialogLayout.PREVIEW_HEIGHT, 0xff111820);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(new ItemStack(tile.func_145838_q()).func_82833_r(), 14, 11, 0xFFFFFF);
        // Coordinates here are relative to the dialog. The check mark moves down one CHOICE_STEP
        // per style, so style 3 sits at SELECTED_Y + 3 * CHOICE_STEP.
        field_146289_q.func_78276_b("\u2713", SeatDialogLayout.SELECTED_X,
                SeatDialogLayout.SELECTED_Y + style * SeatDialogLayout.CHOICE_STEP, 0x66FFAA);
        // The preview control holds absolute coordinates, so the dialog's origin is subtracted.
        if (preview != null)
            field_146289_q.func_78276_b(preview.label, preview.x - field_147003_i, preview.y - field_147009_r, 0xBBBBBB);
    }

    @Override
    public boolean func_73868_f() { return false; }
}
