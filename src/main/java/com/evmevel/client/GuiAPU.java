/*
 * Client screen for an APU block with two tabs: a generator tab whose labels show live status from
 * the container, and a redstone tab with receive, RF and fuel channel text fields. Each tab switch
 * or resize rebuilds the page from ApuDialog. Typed text is carried across in string drafts
 * because the fields are recreated every time. A mode change and every key in a focused field call
 * save, which parses all three lists and sends them to the server with the mode and window id only
 * when every list is valid.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerAPU;
import com.evmevel.network.MessageAPU;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ApuDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.input.Keyboard;

public final class GuiAPU extends GuiContainer {
    /**
     * Button ids compared in the click handler: the two tab ids rebuild the page, MODE cycles the
     * run mode and DONE closes the screen.
     */
    static final int TAB_GENERATOR = 20;
    static final int TAB_REDSTONE = 21;
    static final int MODE = 30;
    static final int DONE = 7;
    private final ContainerAPU container;
    private ProgrammableDialogLayout panel;
    private DialogPage page;
    /**
     * False shows the generator tab, true the redstone tab; only the tab buttons change it.
     */
    private boolean redstone;
    private int mode;
    /**
     * These exist only while the redstone page is built and are null otherwise; the matching text
     * strings keep the last known text so it survives rebuilds and can still be saved from the
     * generator tab.
     */
    private GuiTextField receive;
    private GuiTextField rf;
    private GuiTextField fuel;
    private String receiveText;
    private String rfText;
    private String fuelText;

    public GuiAPU(final ContainerAPU container) {
        super(container);
        this.container = container;
        // Seed mode and drafts from the tile so the screen opens showing what is stored.
        mode = container.tile.mode();
        receiveText = ChannelFields.text(container.tile.receiveChannels());
        rfText = ChannelFields.text(container.tile.rfChannels());
        fuelText = ChannelFields.text(container.tile.fuelChannels());
    }

    @Override
    public void func_73866_w_() {
        // The panel size is copied into the container size before the base init, so the base init
        // centres the panel on that size.
        panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        field_146999_f = panel.width;
        field_147000_g = panel.height;
        super.func_73866_w_();
        // The tab buttons call this method directly, so old buttons are dropped before the new
        // page adds its own.
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        // On a rebuild the old fields still hold what was typed; copy it out before they are
        // discarded. Typing 3 on the redstone tab and switching to generator keeps 3 in
        // receiveText.
        if (receive != null) {
            receiveText = receive.func_146179_b();
            rfText = rf.func_146179_b();
            fuelText = fuel.func_146179_b();
        }
        // Cleared so a page without fields leaves them null, which save uses to fall back on the
        // drafts.
        fuel = null;
        rf = null;
        receive = null;
        page = ApuDialog.page(panel.shared(), redstone, mode, receiveText, rfText, fuelText);
        for (final DialogControl control : page.controls()) {
            // Control id 1 becomes the receive field, 2 the RF field and any other id the fuel
            // field.
            if (control.kind == DialogControl.Kind.FIELD) {
                final GuiTextField field = ForgeDialogWidgets.field(control, field_146289_q, 768);
                ChannelFields.configure(field);
                if (control.id == 1) receive = field;
                else if (control.id == 2) rf = field;
                else fuel = field;
            } else if (control.kind != DialogControl.Kind.LABEL) {
                field_146292_n.add(ForgeDialogWidgets.button(control));
            }
        }
    }

    @Override
    protected void func_146284_a(final GuiButton button) {
        if (button.field_146127_k == TAB_GENERATOR || button.field_146127_k == TAB_REDSTONE) {
            redstone = button.field_146127_k == TAB_REDSTONE;
            func_73866_w_();
        } else if (button.field_146127_k == MODE) {
            // Relabel the mode button in place without a rebuild and send the new mode at once.
            mode = GuiOptionCycle.next(mode, 4);
            button.field_146126_j = ApuDialog.run(mode);
            save();
        } else if (button.field_146127_k == DONE) {
            // Closing through the player closes the container as well as the screen.
            field_146297_k.field_71439_g.func_71053_j();
        }
    }

    @Override
    protected void func_73864_a(final int mouseX,
            final int mouseY,
            final int mouseButton) throws IOException {
        // When the cycle helper consumes a right-click on MODE, nothing else sees it.
        if (GuiOptionCycle.rightClick(field_146297_k,
                field_146292_n,
                mouseX,
                mouseY,
                mouseButton,
                this::func_146284_a,
                MODE)) return;
        // Each field decides from the position whether it gains or drops focus.
        if (redstone) {
            receive.func_146192_a(mouseX, mouseY, mouseButton);
            rf.func_146192_a(mouseX, mouseY, mouseButton);
            fuel.func_146192_a(mouseX, mouseY, mouseButton);
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_73869_a(final char character, final int key) throws IOException {
        // Every field gets the key, but an unfocused field ignores it, so only the focused one
        // changes.
        if (redstone && (receive.func_146206_l() || rf.func_146206_l() || fuel.func_146206_l())) {
            receive.func_146201_a(character, key);
            rf.func_146201_a(character, key);
            fuel.func_146201_a(character, key);
            // Saving after each key sends valid lists as they are typed and recolours fields that
            // stop parsing.
            save();
            // Escape still reaches the default handling
            if (key != 1) return;
        }
        super.func_73869_a(character, key);
    }

    private void save() {
        // Parse from the live field when present, else from its draft; a null result marks
        // unparsable text.
        final ChannelList receiveParsed = ChannelList
                .parse(receive == null ? receiveText : receive.func_146179_b());
        final ChannelList rfParsed = ChannelList.parse(rf == null ? rfText : rf.func_146179_b());
        final ChannelList fuelParsed = ChannelList.parse(fuel == null ? fuelText : fuel.func_146179_b());
        if (redstone) {
            // Only the redstone tab has fields to recolour: 0xFF7777 for a failed parse, 0xFFFFFF
            // otherwise.
            receive.func_146193_g(receiveParsed == null ? 0xFF7777 : 0xFFFFFF);
            rf.func_146193_g(rfParsed == null ? 0xFF7777 : 0xFFFFFF);
            fuel.func_146193_g(fuelParsed == null ? 0xFF7777 : 0xFFFFFF);
        }
        // One bad list blocks the whole message, so the server never gets a partial update.
        if (receiveParsed == null || rfParsed == null || fuelParsed == null) return;
        PacketHandler.INSTANCE.sendToServer(new MessageAPU(field_147002_h.field_75152_c,
                mode,
                receiveParsed,
                rfParsed,
                fuelParsed));
    }

    @Override
    public void func_146281_b() {
        // Undo the key repeat turned on in the init.
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    protected void func_146976_a(final float partial,
            final int mouseX,
            final int mouseY) {
        // Whole panel first, then a 26-pixel header strip with the logo.
        func_73734_a(field_147003_i,
                field_147009_r,
                field_147003_i + field_146999_f,
                field_147009_r + field_147000_g,
                0xFF19232C);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 26, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 26);
    }

    @Override
    protected void func_146979_b(final int mouseX, final int mouseY) {
        // Foreground positions are relative to the panel corner, so absolute control coordinates
        // subtract guiLeft and guiTop.
        field_146289_q.func_78276_b("APU", 12, 10, 0xFFFFFF);
        // Bit 1 of the synced flags means active and bit 2 running; they feed label text and
        // colour.
        final boolean active = (container.clientFlags & 1) != 0;
        final boolean running = (container.clientFlags & 2) != 0;
        final FluidStack fuel = container.tile.fuelContents();
        final String fuelName = fuel == null ? "" : fuel.getLocalizedName();
        for (final DialogControl control : page.controls()) {
            if (control.kind != DialogControl.Kind.LABEL) continue;
            final String text = ApuDialog.text(control,
                    active,
                    running,
                    container.clientFuel,
                    container.clientEnergy,
                    fuelName);
            final int color = ApuDialog.color(control, active, running);
            // Labels taller than one 9-pixel text line wrap to the control width.
            if (control.height > 9) {
                field_146289_q.func_78279_b(text,
                        control.x - field_147003_i,
                        control.y - field_147009_r,
                        control.width,
                        color);
            } else {
                field_146289_q.func_78276_b(text, control.x - field_147003_i, control.y - field_147009_r, color);
            }
        }
    }

    @Override
    public void func_73863_a(final int mouseX, final int mouseY, final float partial) {
        // Dimmed backdrop, then the base screen, then lighting and depth off so fields draw flat,
        // and tooltips last to sit on top.
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partial);
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        if (redstone) {
            receive.func_146194_f();
            rf.func_146194_f();
            fuel.func_146194_f();
        }
        func_191948_b(mouseX, mouseY);
    }

    @Override
    public boolean func_73868_f() {
        // False keeps a single-player world running while open.
        return false;
    }

    List<GuiButton> buttonList() {
        return field_146292_n;
    }

    /**
     * Presses the button's centre through the full mouse handling; a button at x 10, width 100 is
     * clicked at x 60.
     */
    void click(final GuiButton button, final int mouse) throws IOException {
        func_73864_a(button.field_146128_h + button.field_146120_f / 2,
                button.field_146129_i + button.field_146121_g / 2, mouse);
    }
}
