/*
 * Client screen for a drive's settings menu, showing one of two dialog families: core pages
 * (material pickers, animation and redstone options) or, when the menu reports maxwell, engine
 * pages (model, sound, sliders, fuel and throttle readouts). Every change replaces the immutable
 * settings record, sends an Edit packet through send(), and usually calls rebuild(), which
 * discards all widgets and recreates them from a freshly computed DialogPage. Page switches and
 * closing happen only after send() accepts the channel text. Right-click on certain buttons steps
 * a value backwards through the previous map, and the material picker gets first claim on mouse
 * and key input.
 */
package com.evmevel.neoforge.builders.client;

import com.evmevel.neoforge.builders.NativeDriveBindings;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.builders.NativeDriveMenu;
import com.evmevel.neoforge.builders.NativeDriveSettings;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CoreDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DriveDialog;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.RedstoneActivation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The menu owns the starting settings, design and channel list; from then on the screen keeps its
 * own copy and pushes each edit to the server.
 */
public final class NativeDriveScreen extends AbstractContainerScreen<NativeDriveMenu> {
    /**
     * Created in init() from the current window size; its width and height become the container
     * image size.
     */
    private ProgrammableDialogLayout panel;
    /**
     * The page last built, kept so renderBg can draw its LABEL controls, which get no widgets.
     */
    private DialogPage layout;
    /**
     * Core pages are 0 and 1, the material pages for display and keyboard, plus 20 minus any tab
     * id; maxwell pages are 2 and 3.
     */
    private int page;
    private NativeDriveSettings settings;
    private NativeMaterialPicker picker;
    private EditBox channelField;
    /**
     * Raw channel text, kept even while it fails to parse, so the field can be marked invalid
     * without losing the input.
     */
    private String channels;
    /**
     * Engine sound preview toggle; previewSettings only exposes it on page 2.
     */
    private boolean preview;

    public NativeDriveScreen(NativeDriveMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 312; imageHeight = 238; settings = menu.settings();
        // Maxwell screens open on engine page 2 because core pages 0 and 1 do not apply to them.
        if (menu.maxwell()) page = 2; channels = menu.channels().toString();
    }

    @Override protected void init() {
        // The layout is sized first, so that super.init() centres leftPos and topPos on the
        // panel's dimensions.
        panel = new ProgrammableDialogLayout(width, height); imageWidth = panel.width;
        imageHeight = panel.height; super.init(); rebuild();
    }

    private void rebuild() {
        // previous, picker and channelField must be reset together with the widgets, or input
        // handlers would keep acting on buttons that are no longer shown.
        clearWidgets(); previous.clear(); picker = null; channelField = null;
        if (menu.maxwell()) buildMaxwell(); else buildCore();
    }

    private void buildCore() {
        NativeDriveDesign design = menu.design();
        // Passes the negated computer flag, so designs without a computer get the other set of
        // surface labels.
        String[] surfaces = CoreDialog.surfaceLabels(!design.computer());
        layout = CoreDialog.page(panel, page, surfaces, design.engine(), settings.animated(),
            settings.speed(), settings.redstone(), settings.inverted(), settings.levels(), channels);
        for (DialogControl control : layout.controls()) {
            switch (control.kind) {
                case PICKER -> {
                    // The picker edits the display material on page 0 and the keyboard material
                    // otherwise; choices -2 and -1 are extra entries added in front of the regular
                    // materials.
                    picker = new NativeMaterialPicker(page == 0 ? settings.display() : settings.keyboard(), NativeDriveSettings::material, this::selectMaterial)
                            .specialMaterial(-2, "Model artwork", "Displays", "minecraft:block/gray_concrete")
                            .specialMaterial(-1, "Black", "Displays", "minecraft:block/black_concrete");
                    // Each picker row is taken as 22 pixels tall, so a 220-pixel control gives 10
                    // rows.
                    picker.layout(control.x, control.y, control.width, control.height / 22, true);
                    addRenderableWidget(picker.searchField());
                }
                case ACTIVATION, BUTTON, TAB -> {
                    var button = addRenderableWidget(NativeDialogWidgets.button(control, ignored -> coreAction(control.id, 1)));
                    // Only these ids get a right-click step; for the boolean toggles the direction
                    // is ignored, so a right-click flips them just as a left-click does.
                    if (control.id == 3 || control.id == 4 || control.id == 1
                            || control.id == 16 || control.id == 9) previous.put(button, direction -> coreAction(control.id, direction));
                }
                case FIELD -> {
                    channelField = addRenderableWidget(NativeDialogWidgets.field(control, font, 768));
                    // Every keystroke stores the text and tries to send; an unparseable list only
                    // recolours the field.
                    channelField.setResponder(text -> { channels = text; send(); });
                }
                default -> {
                }
            }
        }
    }

    private void coreAction(int id, int direction) {
        // Ids from 20 upwards select a page
        if (id >= 20) {
            // Leaving a page with an invalid channel list is refused, so the bad text stays on
            // screen to be corrected.
            if (send()) { page = id - 20; rebuild(); }
            return;
        }

        switch (id) {
            case 3 -> animation(!settings.animated(), settings.speed());
            // Speed wraps over 0..2; a right-click from 0 gives floorMod(-1, 3) = 2.
            case 4 -> animation(settings.animated(), cycle(settings.speed(), direction, 3));
            case 1 -> controls(!settings.redstone(), settings.inverted(), settings.levels(), settings.particles(), settings.threshold());
            case 16 -> controls(settings.redstone(), !settings.inverted(), settings.levels(), settings.particles(), settings.threshold());
            case 9 -> controls(settings.redstone(), settings.inverted(), !settings.levels(), settings.particles(), settings.threshold());
            case 7 -> { if (send()) onClose(); }
        }
    }

    private void buildMaxwell() {
        layout = maxwellPage();
        for (DialogControl c : layout.controls()) switch (c.kind) {
            case SLIDER -> {
                // Slider ids 96 and 97 read tone and rumble; every other slider id starts from
                // volume.
                NativeDriveSettings.Engine e = settings.engine(); int value = c.id == 96 ? e.tone() : c.id == 97 ? e.rumble() : e.volume();
                // The text before the label's last space, space included, is passed along with the
                // 0..15 range; a label without a space gives an empty prefix.
                addRenderableWidget(NativeDialogWidgets.slider(c, 0, 15, value, c.label.substring(0, c.label.lastIndexOf(' ') + 1), n -> {
                    // Only the field matching the slider id is replaced, and setEngine sends it
                    // without rebuilding, so the slider being dragged stays in place.
                    NativeDriveSettings.Engine current = settings.engine(); setEngine(new NativeDriveSettings.Engine(current.model(), current.sound(),
                            c.id == 96 ? n : current.tone(), c.id == 97 ? n : current.rumble(), c.id == 98 ? n : current.volume()));
                }));
            }
            case FIELD -> {
                channelField = addRenderableWidget(NativeDialogWidgets.field(c, font, 768));
                channelField.setResponder(text -> { channels = text; send(); });
            }
            // Labels get no widget; renderBg draws them, which lets the fuel and activity text
            // follow live menu values.
            case LABEL -> {
            }
            default -> {
                var button = addRenderableWidget(NativeDialogWidgets.button(c, ignored -> maxwellAction(c.id, 1)));
                if (c.id == 94 || c.id == 95 || c.id == 1 || c.id == 9) previous.put(button, direction -> maxwellAction(c.id, direction));
            }
        }
    }

    private DialogPage maxwellPage() {
        NativeDriveSettings.Engine e = settings.engine();
        // page == 3 picks the second maxwell page; the redstone pair is folded into one activation
        // mode for the dialog.
        return DriveDialog.page(panel, page == 3, e.model(), e.sound(), e.tone(), e.rumble(), e.volume(), preview,
            RedstoneActivation.mode(settings.redstone(), settings.inverted()), settings.levels(), menu.fuel(), menu.capacity(), menu.throttle(), channels);
    }

    private void maxwellAction(int id, int direction) {
        NativeDriveSettings.Engine e = settings.engine();
        switch (id) {
            case 20 -> { if (send()) { preview = false; page = 2; rebuild(); } }
            case 21 -> { if (send()) { preview = false; page = 3; rebuild(); } }
            case 94 -> { setEngine(new NativeDriveSettings.Engine(cycle(e.model(), direction, 3), e.sound(), e.tone(), e.rumble(), e.volume())); rebuild(); }
            case 95 -> selectSound(direction);
            // Activation modes 0, 1 and 2 map to off, on and on-inverted; from mode 2 a left-click
            // gives floorMod(3, 3) = 0, so redstone and inverted both become false.
            case 1 -> { int next = cycle(RedstoneActivation.mode(settings.redstone(), settings.inverted()), direction, 3); controls(next != 0, next == 2, settings.levels(), settings.particles(), settings.threshold()); }
            case 9 -> controls(settings.redstone(), settings.inverted(), !settings.levels(), settings.particles(), settings.threshold());
            case 99 -> { preview = !preview; rebuild(); }
            // Sends button index 0 of this container to the server-side menu instead of changing
            // settings here.
            case 93 -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); }
            case 7 -> { if (send()) onClose(); }
            default -> { }
        }
    }

    // Right-click handlers that step a button's value backwards
    private final Map<Button, IntConsumer> previous = new HashMap<>();

    /**
     * Returns null unless preview is on and page 2 is showing, so switching pages or turning
     * preview off stops any preview.
     */
    NativeDriveSettings.Engine previewSettings() { return preview && page == 2 ? settings.engine() : null; }

    private void selectSound(int direction) {
        NativeDriveSettings.Engine engine = settings.engine();
        int sound = cycle(engine.sound(), direction, 3);
        // Sound 0 turns preview off as well.
        if (sound == 0) preview = false;
        setEngine(new NativeDriveSettings.Engine(engine.model(), sound, engine.tone(), engine.rumble(), engine.volume()));
        rebuild();
    }

    private void setEngine(NativeDriveSettings.Engine engine) {
        // An unchanged engine, such as a slider released at its old value, sends no packet.
        if (settings.engine().equals(engine)) return;
        settings = settings.withEngine(engine); send();
    }

    private void selectMaterial(int choice) {
        // The choice goes to display on page 0 and keyboard on page 1; no rebuild follows, so the
        // picker keeps its search text and scroll.
        settings = new NativeDriveSettings(settings.redstone(), settings.inverted(), settings.levels(), settings.particles(), settings.threshold(),
            page == 0 ? choice : settings.display(), page == 1 ? choice : settings.keyboard(), settings.animated(), settings.speed()); send();
    }

    private void animation(boolean animated, int speed) {
        settings = new NativeDriveSettings(settings.redstone(), settings.inverted(), settings.levels(), settings.particles(), settings.threshold(),
            settings.display(), settings.keyboard(), animated, speed); updateOptions();
    }

    private void controls(boolean redstone, boolean inverted, boolean levels, int particles, int threshold) {
        settings = new NativeDriveSettings(redstone, inverted, levels, particles, threshold,
            settings.display(), settings.keyboard(), settings.animated(), settings.speed(), settings.engine()); updateOptions();
    }

    private void updateOptions() { send(); rebuild(); }

    private boolean send() {
        ChannelList value = ChannelList.parse(channels);
        // The field colour shows whether the text parses: 0xff7777 when it does not, 0xffffff when
        // it does.
        if (channelField != null) channelField.setTextColor(value == null ? 0xff7777 : 0xffffff);
        // Returns false so callers can refuse page changes and closing while the channel text is
        // invalid.
        if (value == null) return false;
        PacketDistributor.sendToServer(new NativeDriveBindings.Edit(menu.containerId, menu.root(), settings, value));
        return true;
    }

    /**
     * floorMod keeps the result in 0..size-1 for negative steps: cycle(0, -1, 3) = 2.
     */
    private static int cycle(int value, int direction, int size) { return Math.floorMod(value + direction, size); }

    @Override protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.panel(graphics, font, title, leftPos, topPos, imageWidth, imageHeight, DriveDialog.SHELL);
        if (picker != null) picker.render(graphics, x, y);
        if (menu.maxwell()) {
            for (DialogControl c : layout.controls()) if (c.kind == DialogControl.Kind.LABEL) {
                String text = switch (c.id) {
                    // Labels 101 and 102 show the menu's current fuel and throttle each frame
                    // rather than text fixed when the page was built.
                    case 101 -> "Fuel  " + menu.fuel() + " / " + menu.capacity() + " mB";
                    case 102 -> DriveDialog.activity(menu.throttle());
                    default -> c.label;
                };
                graphics.drawWordWrap(font, Component.literal(text), c.x, c.y, c.width, c.id == 104 ? 0xffffff : 0xabcfe8);
            }
            return;
        }
        for (DialogControl control : layout.controls()) if (control.kind == DialogControl.Kind.LABEL)
            graphics.drawWordWrap(font, Component.literal(control.label), control.x, control.y, control.width, control.id == 8 ? 0xffffff : 0xabcfe8);
    }
    /**
     * Left empty so the default title and inventory labels are not drawn over the panel, which
     * draws the title itself.
     */
    @Override protected void renderLabels(GuiGraphics graphics, int x, int y) { }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (picker != null && picker.click(x, y, button)) return true;
        // Iterates over a copy because a handler can call rebuild(), which clears previous during
        // the loop; inactive buttons are skipped.
        if (button == 1) for (var entry : List.copyOf(previous.entrySet()))
            if (entry.getKey().active && entry.getKey().isMouseOver(x, y)) { entry.getValue().accept(-1); return true; }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // The picker gets the drag first, then a focused integer slider, and only then the default
        // handling.
        return picker != null && picker.drag(x, y) || NativeIntegerSlider.dragFocused(getFocused(), x, y, button, dx, dy)
            || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // The picker and any focused slider are both released before super, so a drag does not
        // carry on once the button is up.
        if (picker != null) picker.release();
        NativeIntegerSlider.releaseFocused(getFocused(), x, y, button);
        return super.mouseReleased(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return picker != null && picker.wheel(x, y, vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        return picker != null && picker.keyPressed(key, scan, modifiers) || super.keyPressed(key, scan, modifiers);
    }

    /**
     * Closing through Escape or the close button is blocked while the channel list fails to parse,
     * just as button 7 is.
     */
    @Override public void onClose() { if (send()) super.onClose(); }
    @Override public boolean isPauseScreen() { return false; }
}
