/*
 * Holds the light's dialog state in fields copied from the tile, rebuilds the widget list from
 * LightDialog's page description whenever the page, a toggle or the screen size changes, and
 * pushes each accepted change through apply(). apply() writes the tile directly and also sends a
 * MessageProgrammableLight to the server. The channel text is the one piece of state that must
 * outlive rebuilds, so it is saved to draft before the text field is recreated. Texture pickers
 * sit in a three-slot array indexed by page and keep their view across rebuilds. Mouse, wheel and
 * key events go first to the picker or channel field of the current page, then to the base
 * container.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableLightFrame;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageProgrammableLight;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.LightDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.fml.client.config.GuiButtonExt;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The light settings dialog, laid out by LightDialog: ON face (with join, texture layout and the
 * level or signal offset slider), OFF face, sides (housing finish) and the redstone page (receive
 * channels and activation). Tabs are ids 90 to 93; every accepted change is applied at once.
 */
public final class GuiProgrammableLight extends GuiContainer implements GuiSlider.ISlider {
    private final TileEntityProgrammableLight tile;
    /**
     * One picker per texture page: slot 0 is the ON face, 1 the OFF face, 2 the housing; page 3
     * has none, which activeList reflects. Old entries stay so the next picker built for that slot
     * can take over their view.
     */
    private final HousingTextureList[] lists = new HousingTextureList[3];
    private ProgrammableDialogLayout panel;
    private DialogPage resolved;
    private GuiTextField channelField;
    private GuiSlider slider;
    /**
     * Channel text that survives rebuilds; it is read whenever channelField is null, refreshed
     * from the field before each rebuild and after every key the field accepts.
     */
    private String draft;
    /**
     * offFace below zero means no separate OFF texture: the OFF picker then shows face, and button
     * 105 resets it to -1. The fourth activation choice is not kept in trigger but as
     * signalBrightness with trigger 2.
     */
    private int page, face, offFace, housing, level, offset, trigger, layout;
    private boolean join, small, signalBrightness;

    public GuiProgrammableLight(InventoryPlayer inventory, TileEntityProgrammableLight tile) {
        super(new ContainerAnimatedScreenSelector(inventory, tile));
        this.tile = tile;
        face = tile.getFaceTexture();
        offFace = tile.getOffFaceTexture();
        housing = tile.getHousingTexture();
        level = tile.getConfiguredLevel();
        offset = tile.getLightOffset();
        trigger = tile.getTrigger();
        // A negative layout from the tile is clamped to 0 so the three-way layout cycle starts in
        // range.
        layout = Math.max(0, tile.getMainTextureLayout());
        join = tile.isJoin();
        small = tile.isSmallInput();
        signalBrightness = tile.isSignalBrightness();
        draft = ChannelFields.text(tile.getRedstoneChannels());
        // Starting size from the layout maximum; func_73866_w_ replaces it with the size fitted to
        // the screen.
        field_146999_f = ProgrammableDialogLayout.MAX_WIDTH;
        field_147000_g = ProgrammableDialogLayout.MAX_HEIGHT;
    }

    private boolean usesFrame() {
        // Only a light whose block is BlockProgrammableLightFrame gets the small-input choice;
        // with no world the answer is false, so button 103 and apply leave small alone.
        return tile.func_145831_w() != null && tile.func_145838_q() instanceof BlockProgrammableLightFrame;
    }

    @Override
    public void func_73866_w_() {
        // The typed text is saved first because the field object is replaced below and its
        // contents would be lost.
        if (channelField != null) draft = channelField.func_146179_b();
        panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = panel.width;
        field_147000_g = panel.height;
        // The size fields are set before the base call, and the position fields are overwritten
        // afterwards with the panel's own left and top.
        super.func_73866_w_();
        field_147003_i = panel.left;
        field_147009_r = panel.top;
        field_146292_n.clear();
        // Reset so slider is non-null only while the current page has a SLIDER control.
        slider = null;
        Keyboard.enableRepeatEvents(true);
        // The page is described from the current state, including whether draft parses and the
        // join caption.
        resolved = LightDialog.page(panel, page, usesFrame(), small, layout, offFace, trigger, signalBrightness, draft,
                ChannelList.parse(draft) != null, join ? "On" : "Off");
        DialogControl field = LightDialog.channels(panel, draft);
        channelField = new GuiTextField(LightDialog.CHANNELS, field_146289_q, field.x, field.y, field.width, field.height);
        ChannelFields.configure(channelField);
        channelField.func_146180_a(draft);
        // The channel field is built on every page so drawing and key code can always use it, but
        // it is visible only on page 3 and starts unfocused.
        channelField.func_146189_e(page == 3);
        channelField.func_146195_b(false);
        for (DialogControl control : resolved.controls()) {
            switch (control.kind) {
            case TAB:
                add(new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label), control);
                break;
            case BUTTON:
            case ACTIVATION:
                add(new GuiButtonExt(control.id, control.x, control.y, control.width, control.height, control.label), control);
                break;
            case SLIDER:
                // In signal-brightness mode the slider spans -15 to 15 and starts at offset;
                // otherwise it spans 0 to 15 and starts at level.
                slider = new GuiSlider(control.id, control.x, control.y, control.width, control.height, "", "",
                        signalBrightness ? -15 : 0, 15, signalBrightness ? offset : level, false, false, this);
                add(slider, control);
                break;
            case PICKER:
                int slot = page;
                // The page number is the slot; with offFace -1 the OFF picker shows face as its
                // selection.
                int value = slot == 0 ? face : slot == 1 ? (offFace < 0 ? face : offFace) : housing;
                // The housing page offers general textures only, the face pages also light-only
                // ones. Visible rows are control height / 22 with at least 1, e.g. a height of 100
                // gives 4 rows.
                lists[slot] = new HousingTextureList(control.x, control.y, control.width, value, 8, null,
                        slot == 2 ? HousingTextureList::generalTexture
                                : choice -> HousingTextureList.generalTexture(choice) || ScreenHousingTextures.lightOnly(choice))
                        .visibleRows(Math.max(1, control.height / 22))
                        .custom(this::choose)
                        .keepView(lists[slot]);
                break;
            default:
                break;
            }
        }
    }

    private void add(GuiButton button, DialogControl control) {
        button.field_146124_l = control.enabled;
        field_146292_n.add(button);
    }

    private HousingTextureList activeList() {
        return page < 3 ? lists[page] : null;
    }

    private void choose(int texture) {
        // Ignored on page 3 and for textures validChoice rejects; the page decides which of face,
        // offFace or housing changes.
        if (page >= 3 || !ScreenHousingTextures.validChoice(texture)) return;
        if (page == 0) face = texture;
        else if (page == 1) offFace = texture;
        else housing = texture;
        apply();
    }

    /** Applies the choices to the tile and sends what the server message carries; false while channels do not parse. */
    private boolean apply() {
        // Live field text wins over draft. A null parse stops everything, so neither the tile nor
        // the server sees a half-applied change.
        ChannelList channels = ChannelList.parse(channelField == null ? draft : channelField.func_146179_b());
        if (channels == null) return false;
        tile.configure(face, level, join, channels, housing, trigger);
        tile.setOffFaceTexture(offFace);
        tile.setSignalBrightness(signalBrightness, offset);
        tile.setMainTextureLayout(layout);
        // small is written only on a frame and only when it differs from the tile's value.
        if (usesFrame() && tile.isSmallInput() != small) tile.setSmallInput(small);
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableLight(tile.func_174877_v(), face, level, join,
                channels.first()).withChannels(channels).withTextureLayout(layout)
                .withDialog(offFace, housing, trigger, small, signalBrightness, offset));
        return true;
    }

    @Override
    public void onChangeSliderValue(GuiSlider changed) {
        // The value goes to whichever of offset or level the slider was built for; no rebuild
        // happens, and the page-0 label picks up the new number on the next draw.
        if (signalBrightness) offset = changed.getValueInt();
        else level = changed.getValueInt();
        apply();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        int id = button.field_146127_k;
        // Tabs 90 to 93 become pages 0 to 3, e.g. 92 selects the housing page, and only trigger a
        // rebuild.
        if (id >= 90 && id <= 93) {
            page = id - 90;
            func_73866_w_();
            return;
        }
        if (id == 100) {
            // Done closes only when apply succeeded, so unparsable channels keep the dialog open.
            if (apply() && field_146297_k != null && field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        switch (id) {
        case 101: join = !join; break;
        case 102:
            // The fourth activation choice is signal brightness, which runs on trigger 2.
            trigger = DialogInput.cycle(signalBrightness ? 3 : trigger, 4, GuiOptionCycle.direction());
            // A cycle result of 3 turns signal brightness on and stores trigger 2; any other
            // result turns it off and keeps that trigger.
            signalBrightness = trigger == 3;
            if (signalBrightness) trigger = 2;
            break;
        case 103:
            if (!usesFrame()) return;
            small = !small;
            break;
        case 104: layout = DialogInput.cycle(layout, 3, GuiOptionCycle.direction()); break;
        case 105:
            // Clearing an already cleared OFF face returns early, so nothing is applied or
            // rebuilt.
            if (offFace < 0) return;
            offFace = -1;
            break;
        default: return;
        }
        // Applied before the rebuild so the new page shows state already on the tile; the result
        // is ignored, so toggles stay in the dialog while channels don't parse.
        apply();
        func_73866_w_();
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // Right clicks on the cycling buttons 101 to 104 are handed to the button handler first;
        // when that takes the click nothing else runs.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, button, this::func_146284_a,
                101, 102, 103, 104)) return;
        HousingTextureList list = activeList();
        if (list != null && list.click(mouseX, mouseY, button)) {
            choose(list.selected());
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
        // The channel field only gets clicks on page 3, after the buttons.
        if (page == 3) channelField.func_146192_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        HousingTextureList list = activeList();
        if (list != null && list.drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, timeSinceLastClick);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Every picker is released, not only the active one, so a drag begun before a page change
        // still ends.
        for (HousingTextureList list : lists) if (list != null) list.release();
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        HousingTextureList list = activeList();
        // Skips a zero display size, which would divide by zero below.
        if (list == null || field_146297_k == null || field_146297_k.field_71443_c <= 0 || field_146297_k.field_71440_d <= 0) return;
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        // Raw y counts from the bottom, so it is flipped: display height 480, GUI height 240, raw
        // y 100 gives 240 - 50 - 1 = 189.
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        list.wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_73869_a(char ch, int keyCode) throws IOException {
        // Enter applies and closes only when the channels parse.
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            if (apply() && field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        // Keys reach the channel field only on page 3; each accepted key updates draft, applies at
        // once and enables Done (100) only while the text parses.
        if (page == 3 && channelField.func_146201_a(ch, keyCode)) {
            draft = channelField.func_146179_b();
            apply();
            for (GuiButton button : field_146292_n) if (button.field_146127_k == 100) button.field_146124_l = ChannelList.parse(draft) != null;
        } else super.func_73869_a(ch, keyCode);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (channelField != null) channelField.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Turns off the key repeat that every rebuild switches on.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {}

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        // Dark body first, then a 24-pixel header band over its top.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xff101012);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 24, 0xff202028);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
        field_146289_q.func_78276_b("Programmable Light", field_147003_i + 12, field_147009_r + 8, 0xffffffff);
        HousingTextureList list = activeList();
        if (list != null) list.draw(field_146289_q, mouseX, mouseY);
        // LABEL controls are drawn here; on page 0 each label gets the current slider value
        // appended, offset in signal mode, otherwise level.
        for (DialogControl control : resolved.controls())
            if (control.kind == DialogControl.Kind.LABEL)
                field_146289_q.func_78276_b(page == 0 ? control.label + ": " + (signalBrightness ? offset : level) : control.label,
                        control.x, control.y, 0xdae8f0);
        // Base drawing follows the picker and labels, and the channel field is drawn last, after
        // DialogOverlay.prepare.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        DialogOverlay.prepare();
        channelField.func_146194_f();
    }

    @Override
    public boolean func_73868_f() { return false; }
}
