/*
 * Editor for a ramp controller. The constructor copies the controller's settings into a
 * RampDialog.State, and func_73866_w_ rebuilds the buttons and the channel field from that state
 * for the open page. Button actions go through RampDialog.action, and slider drags end in slide on
 * release. Each change rebuilds the controls and sends the whole state in one
 * MessageRampController, and closing the screen sends it once more.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.container.ContainerRampController;
import com.evmevel.network.MessageRampController;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.ui.RampDialog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumFacing;

/** The ramp controller dialog, laid out by the shared RampDialog model. */
public class GuiRampController extends GuiContainer {
    private final TileEntityRampController controller;
    private RampDialog.State state = new RampDialog.State();
    private int page;
    private GuiTextField channels;
    /**
     * Controls of the current build by id, so the mouse handlers can tell sliders from buttons and
     * find a slider's range.
     */
    private final Map<Integer, RampDialog.Control> shown = new HashMap<Integer, RampDialog.Control>();
    /**
     * Id of the slider being dragged, or -1 when none is.
     */
    private int dragging = -1;

    public GuiRampController(TileEntityRampController controller) {
        super(new ContainerRampController(controller));
        this.controller = controller;
        field_146999_f = RampDialog.WIDTH;
        field_147000_g = RampDialog.HEIGHT;
        state.start = controller.startHalfSteps();
        state.end = controller.endHalfSteps();
        state.tread = controller.treadPixels;
        state.speed = controller.speed;
        state.interpolation = controller.interpolation();
        state.escalator = controller.escalator;
        state.travel = controller.travelAxis();
        state.direction = controller.rampDirection().func_176745_a();
        IBlockState block = controller.func_145831_w() == null ? null : controller.func_145831_w().func_180495_p(controller.func_174877_v());
        // The scan facing is read from the placed block when there is a world and a ramp
        // controller at the position; otherwise it falls back to the ramp direction.
        state.scanFacing = block != null && block.func_177230_c() instanceof BlockRampController
                ? BlockRampController.scanFacing(block).func_176745_a() : state.direction;
        state.power = controller.activateOnPower;
        state.elevator = controller.elevator;
        state.extend = controller.extendSegments;
        state.match = controller.matchTextures;
        state.moat = controller.moat;
        state.vertical = controller.verticalLayout;
        state.analog = controller.analogDeployment;
    }

    public RampDialog.State editingState() {
        return state;
    }

    public int dialogLeft() {
        return (field_146294_l - RampDialog.WIDTH) / 2;
    }

    public int dialogTop() {
        // The panel height depends on the screen height, so the dialog is centred on the panel,
        // not on the fixed WIDTH.
        return (field_146295_m - new RampDialog.Panel(field_146295_m).height) / 2;
    }

    public GuiTextField channelEditor() {
        return channels;
    }

    public GuiButton control(int id) {
        for (GuiButton button : field_146292_n) if (button.field_146127_k == id) return button;
        return null;
    }

    /** Whether every control lies inside the screen. */
    public boolean controlsFit() {
        for (GuiButton button : field_146292_n) {
            if (button.field_146128_h < 0 || button.field_146129_i < 0 || button.field_146128_h + button.field_146120_f > field_146294_l
                    || button.field_146129_i + button.field_146121_g > field_146295_m) return false;
        }
        return true;
    }

    @Override
    public void func_73866_w_() {
        // Text typed into the channel field is carried across rebuilds; on the first build the
        // field starts from the controller's channels.
        String typed = channels == null ? controller.getRedstoneChannels().toString() : channels.func_146179_b();
        super.func_73866_w_();
        field_146292_n.clear();
        shown.clear();
        channels = null;
        RampDialog.Panel panel = new RampDialog.Panel(field_146295_m);
        int left = dialogLeft(), top = dialogTop();
        for (RampDialog.Control c : RampDialog.controls(panel, state, page)) {
            shown.put(c.id, c);
            if (c.kind == RampDialog.Kind.FIELD) {
                // Only the first field on page 1 whose id is not 13 becomes the channel editor;
                // other fields get no widget.
                if (c.id != 13 && channels == null && page == 1) {
                    channels = new GuiTextField(c.id, field_146289_q, left + c.x, top + c.y, c.width, c.height);
                    channels.func_146180_a(typed);
                }
                continue;
            }
            GuiButton button = new GuiButton(c.id, left + c.x, top + c.y, c.width, c.height, c.label);
            button.field_146124_l = c.enabled;
            field_146292_n.add(button);
        }
        if (channels == null) {
            // When the page shows no channel field, a 1x1 field far off screen keeps the typed
            // text. This means channels is never null for the click, key and send paths.
            channels = new GuiTextField(99, field_146289_q, -1000, -1000, 1, 1);
            channels.func_146180_a(typed);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        channels.func_146192_a(mouseX, mouseY, mouseButton);
        // The list is copied because handle and slide can rebuild field_146292_n during the loop.
        for (GuiButton button : new java.util.ArrayList<GuiButton>(field_146292_n)) {
            if (!button.field_146124_l || !button.func_146116_c(field_146297_k, mouseX, mouseY)) continue;
            RampDialog.Control c = shown.get(button.field_146127_k);
            if (c != null && c.kind == RampDialog.Kind.SLIDER) {
                dragging = c.id;
                slide(mouseX);
            } else {
                // A right click steps the option backwards (-1), any other button forwards.
                handle(button.field_146127_k, mouseButton == 1 ? -1 : 1);
            }
            return;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // While dragging, the slider follows the mouse on every frame.
        if (dragging >= 0 && mouseX >= 0) slide(mouseX);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (page == 1) channels.func_146194_f();
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // A drag sends only once, on release, after a last slide to the release position.
        if (dragging >= 0) {
            slide(mouseX);
            dragging = -1;
            send();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        handle(button.field_146127_k, 1);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Key code 1 closes the dialog the same way control id 7 does; every other key goes to the
        // channel field.
        if (keyCode == 1) {
            if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
            else field_146297_k.func_147108_a(null);
            return;
        }
        channels.func_146201_a(typedChar, keyCode);
    }

    private void slide(int mouseX) {
        GuiButton button = control(dragging);
        RampDialog.Control c = shown.get(dragging);
        if (button == null || c == null) return;
        // The mouse position is clamped to a 0 to 1 share of the button width, which is then
        // scaled into the control's range. For example, on a 101-wide slider ranging from 0 to 16,
        // the mouse at x+50 gives a share of 0.5 and a value of 8.
        double share = Math.max(0.0, Math.min(1.0, (mouseX - button.field_146128_h) / (double) Math.max(1, button.field_146120_f - 1)));
        int value = c.minimum + (int) Math.round(share * (c.maximum - c.minimum));
        RampDialog.State next = state.copy();
        // Id 20 drives start and id 21 drives end; the controls are rebuilt only when one of them
        // changed.
        if (dragging == 20) next.start = value;
        else if (dragging == 21) next.end = value;
        if (next.start != state.start || next.end != state.end) {
            state = next;
            func_73866_w_();
        }
    }

    private void handle(int id, int change) {
        if (id == 7) {
            if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
            else field_146297_k.func_147108_a(null);
            return;
        }
        // Ids 30 and 31 switch page without sending anything.
        if (id == 30 || id == 31) {
            page = id == 30 ? 0 : 1;
            func_73866_w_();
            return;
        }
        state = RampDialog.action(state, id, change);
        func_73866_w_();
        send();
    }

    private ChannelList typedChannels() {
        ChannelList typed = channels == null ? null : ChannelList.parse(channels.func_146179_b());
        // Text that does not parse (a null result) falls back to the controller's current
        // channels, so a bad entry never replaces them.
        return typed == null ? controller.getRedstoneChannels() : typed;
    }

    private void send() {
        // The direction is clamped into 2..5 before it becomes a facing; for example, 0 gives 2
        // and 7 gives 5.
        EnumFacing face = EnumFacing.func_82600_a(Math.max(2, Math.min(5, state.direction)));
        MessageRampController message = MessageRampController.halfOffsets(controller.func_174877_v(), state.start, state.end,
                state.tread, state.power, false, state.elevator, face, 0, state.travel, state.extend, state.speed, state.match)
                .withChannels(typedChannels()).withAnalogDeployment(state.analog).withInterpolation(state.interpolation)
                .withMode(state.escalator, state.moat).withVerticalLayout(state.vertical);
        PacketHandler.INSTANCE.sendToServer(message);
    }

    @Override
    public void func_146281_b() {
        // Sending on close delivers channel text typed since the last action.
        send();
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
