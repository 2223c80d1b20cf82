/*
 * A client screen for editing a programmable trigger tile. It copies the tile's four textures,
 * artwork modes and speeds, level settings and face settings into fields, and lets the player
 * change them across three pages: page 0 is a texture list for the current tab, page 1 is a
 * receive-channel text field, and page 2 is a sides texture list. Every edit goes through
 * TriggerDialog.State: editorState takes a snapshot, a State method returns the next state, and
 * applyEditor copies it back into the fields. send pushes the fields to the local tile and to the
 * server.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.network.MessageProgrammableTrigger;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityProgrammableTrigger;
import com.evmevel.ui.TriggerDialog;

import java.io.IOException;
import java.util.ArrayList;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraftforge.fml.client.config.GuiButtonExt;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class GuiProgrammableTrigger extends GuiContainer {

    private final TileEntityProgrammableTrigger tile;
    /**
     * One list per texture tab, indexed like textures, modes and speeds. Only the current tab's
     * entry is rebuilt, so other slots keep whatever list they last had, or null.
     */
    private final HousingTextureList[] lists = new HousingTextureList[4];
    private final int[] textures = new int[4];
    private final int[] modes = new int[4];
    private final int[] speeds = new int[4];
    private GuiTextField channelField;
    private ProgrammableDialogLayout layout;
    private int textureTab;
    private int page;
    private int exact;
    private boolean states;
    private boolean frontOnly;
    private int sidesTexture;
    private HousingTextureList sidesList;

    /**
     * Callers skip this on page 1, because no list belongs to that page.
     */
    private HousingTextureList activeList() {
        return page == 2 ? sidesList : lists[textureTab];
    }

    /**
     * Takes working copies of the tile's settings, so edits reach the tile only through send.
     */
    public GuiProgrammableTrigger(InventoryPlayer inv,
                                  TileEntityProgrammableTrigger tile) {
        super(new ContainerAnimatedScreenSelector(inv, tile));
        this.tile = tile;
        for (int index = 0; index < 4; index++) {
            textures[index] = tile.getTexture(index);
            modes[index] = tile.getArtworkMode(index);
            speeds[index] = tile.getArtworkSpeed(index);
        }
        exact = tile.getExactLevel();
        states = tile.isLevelStates();
        frontOnly = tile.isFrontOnly();
        sidesTexture = tile.getSidesTexture();
        // These starting sizes are replaced by the layout's size during initialization.
        field_146999_f = 420;
        field_147000_g = 196;
    }

    @Override
    public void func_73866_w_() {
        // On the first build the field is null, so the text comes from the tile's channels. On
        // later rebuilds the typed text is kept, even if it does not parse.
        String draft = channelField == null
                ? ChannelFields.text(tile.getRedstoneChannels())
                : channelField.func_146179_b();
        layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        // Two layouts are built: layout gives the screen size and the list's x and width, while
        // panel gives TriggerDialog the positions of the list, the buttons and the channel box.
        com.evmevel.ui.ProgrammableDialogLayout panel = new com.evmevel.ui.ProgrammableDialogLayout(field_146294_l,
                field_146295_m);
        super.func_73866_w_();
        // Clearing first keeps a rebuild from stacking a second set of buttons on the old ones.
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        if (page == 0) {
            int slot = textureTab;
            // The list offers only textures that pass either the general or the display test.
            // Passing the slot's previous list into keepView lets the new list take over its view;
            // that list is null on the first build.
            lists[slot] = new HousingTextureList(layout.listX, TriggerDialog.listY(panel), layout.listWidth,
                    textures[slot], 8, null,
                    choice -> HousingTextureList.generalTexture(choice) || HousingTextureList.displayTexture(choice))
                    .visibleRows(TriggerDialog.listRows(panel))
                    .custom(value -> {
                        applyEditor(editorState().withArtwork(slot, value));
                        send();
                    })
                    .keepView(lists[slot]);
        }
        if (page == 2) {
            sidesList = new HousingTextureList(layout.listX, TriggerDialog.listY(panel),
                    layout.listWidth, sidesTexture, 8, null, HousingTextureList::generalTexture)
                    .visibleRows(TriggerDialog.listRows(panel))
                    .custom(value -> {
                        applyEditor(editorState().withSides(value));
                        send();
                    }).keepView(sidesList);
        }
        for (TriggerDialog.Control spec : TriggerDialog.controls(panel, editorState(), "Done")) {
            // Tab specs become tab buttons, id 100 becomes a plain button, and every other spec
            // becomes a GuiButtonExt.
            GuiButton button = spec.tab
                    ? new DialogTabButton(spec.id, spec.x, spec.y, spec.width, spec.height, spec.label)
                    : spec.id == 100
                    ? new GuiButton(spec.id, spec.x, spec.y, spec.width, spec.height, spec.label)
                    : new GuiButtonExt(spec.id, spec.x, spec.y, spec.width, spec.height, spec.label);
            button.field_146124_l = spec.enabled;
            field_146292_n.add(button);
        }
        TriggerDialog.ChannelBox channel = TriggerDialog.channelBox(panel);
        channelField = new GuiTextField(0, field_146289_q, channel.x, channel.y, channel.width, channel.height);
        ChannelFields.configure(channelField);
        // Only page 1 shows the field, and it starts unfocused so keys are not taken until the
        // player clicks it.
        channelField.func_146180_a(draft);
        channelField.func_146189_e(page == 1);
        channelField.func_146195_b(false);
        refreshButtons();
    }

    private TriggerDialog.State editorState() {
        return new TriggerDialog.State(textures, modes, speeds, textureTab, page, exact, states, frontOnly, sidesTexture);
    }

    private void applyEditor(TriggerDialog.State state) {
        System.arraycopy(state.textures(), 0, textures, 0, 4);
        System.arraycopy(state.modes(), 0, modes, 0, 4);
        System.arraycopy(state.speeds(), 0, speeds, 0, 4);
        textureTab = state.textureTab;
        page = state.page;
        exact = state.exact;
        states = state.states;
        frontOnly = state.frontOnly;
        sidesTexture = state.sidesTexture;
    }

    private void refreshButtons() {
        TriggerDialog.State state = editorState();
        // Enabled flags depend on the whole state, so all buttons are checked again after a change
        // that can affect others.
        for (GuiButton button : field_146292_n) button.field_146124_l = TriggerDialog.enabled(button.field_146127_k, state);
    }

    private int channel() { return ChannelFields.first(channelField); }

    private void send() {
        int channel = channel();
        // A negative first channel means the text does not give a usable channel. In that case
        // neither the local tile nor the server is updated.
        if (channel < 0) return;
        ChannelList channels = ChannelFields.parse(channelField);
        tile.configureArtwork(textures[0], textures[3], states, exact, textures[1], textures[2],
                channels, modes, speeds, frontOnly, sidesTexture);
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableTrigger(tile.func_174877_v(),
                textures[0], textures[3], channel).withChannels(channels).withLevels(states, exact,
                textures[1], textures[2]).withArtwork(modes, speeds).withFaces(frontOnly, sidesTexture));
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // Right-clicks on option buttons are handled first, through the same action handler, and
        // end the click.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, button,
                this::func_146284_a, TriggerDialog.rightClickIds())) return;
        if (button == 0 && page == 1)
            for (GuiButton option : new ArrayList<>(field_146292_n))
                if (TriggerDialog.safeLeftDispatch(option.field_146127_k) && option.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    option.func_146113_a(field_146297_k.func_147118_V());
                    func_146284_a(option); return;
                }
        // A click that picks an entry in the list becomes a state change and is sent at once.
        if (page != 1 && activeList().click(mouseX, mouseY, button)) {
            applyEditor(editorState().choose(activeList().selected()));
            send();
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
        if (page == 1) channelField.func_146192_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (page != 1 && activeList().drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, timeSinceLastClick);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Every list built so far is released, not only the active one, so a drag still ends if
        // the page changed during it.
        if (sidesList != null) sidesList.release();
        for (HousingTextureList list : lists) if (list != null) list.release();
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // The mouse position is converted from display pixels to screen units, and Y is flipped
        // because LWJGL counts from the bottom. For example, with a display height of 1080 and a
        // screen height of 270, an event Y of 0 gives 270 - 0 - 1 = 269.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        if (page != 1) activeList().wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (TriggerDialog.handles(button.field_146127_k)) {
            TriggerDialog.State next = editorState().action(button.field_146127_k, GuiOptionCycle.direction());
            applyEditor(next);
            // Ids 1–3 and 10–12 can change which other buttons are usable, so their enabled flags
            // are checked again.
            if (button.field_146127_k >= 1 && button.field_146127_k <= 3
                    || button.field_146127_k >= 10 && button.field_146127_k <= 12)
                refreshButtons();
            if (button.field_146127_k == 102) button.field_146126_j = TriggerDialog.label(button.field_146127_k, next);
            if (TriggerDialog.sendsImmediately(button.field_146127_k)) send();
            // A rebuild re-creates the lists and buttons from the new state. It happens after
            // send, so the text typed in the channel field is still used.
            if (TriggerDialog.rebuilds(button.field_146127_k)) func_73866_w_();
            return;
        }
        // Done closes the screen only when the channel is valid; otherwise the click does nothing.
        if (button.field_146127_k == 100 && channel() >= 0) { send(); field_146297_k.field_71439_g.func_71053_j(); }
    }

    @Override
    protected void func_73869_a(char ch, int keyCode) throws IOException {
        // Enter acts like Done. It is always consumed, so an invalid channel leaves the screen
        // open.
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            if (channel() >= 0) { send(); field_146297_k.field_71439_g.func_71053_j(); }
            return;
        }
        // Every key the channel field accepts triggers a send, which is skipped until the text
        // gives a valid channel.
        if (page == 1 && channelField.func_146201_a(ch, keyCode)) send();
        else super.func_73869_a(ch, keyCode);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Ticks the text field's cursor blink.
        channelField.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Turns off the key repeat that initialization turned on.
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {}

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xff101012);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 24, 0xff202028);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
        field_146289_q.func_78276_b("Programmable Trigger Block", field_147003_i + 12, field_147009_r + 8, 0xffffffff);
        if (page == 0) activeList().draw(field_146289_q, mouseX, mouseY);
        else if (page == 2) activeList().draw(field_146289_q, mouseX, mouseY);
        else field_146289_q.func_78276_b("Receive channels", field_147003_i + 12, field_147009_r + 54, 0xdae8f0);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        // The channel field is drawn last, after the overlay setup, so it appears over the
        // buttons.
        DialogOverlay.prepare();
        channelField.func_146194_f();
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean func_73868_f() { return false; }
}
