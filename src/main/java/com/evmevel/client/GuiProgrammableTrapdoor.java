/*
 * Edits one programmable trapdoor through a two-page container screen, working on a TrapdoorData
 * copy plus hinge side, rotation flip and group opening that the constructor reads from the tile.
 * func_73866_w_ rebuilds every widget from TrapdoorDialog.page on each call, so each handler
 * changes a field, calls send and then calls func_73866_w_ again to refresh the labels. send
 * writes the motion (and, for diagonal trapdoors, hinge side and rotation) onto the client tile
 * and sends a MessageProgrammableTrapdoor, but only while the channel text parses. The text field
 * and texture picker are new objects after each rebuild, so typed text lives on in draft and the
 * picker's view is handed on through keepView.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerProgrammableTrapdoor;
import com.evmevel.network.MessageProgrammableTrapdoor;
import com.evmevel.network.PacketHandler;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.TrapdoorDialog;
import com.evmevel.ui.TrapdoorOptions;

import java.io.IOException;
import java.util.ArrayList;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The trapdoor dialog: a General page (finish, motion, position, texture layout, hinge or group
 * opening, diagonal hinge side and rotation) and a Redstone page (receive channels, activation).
 * Every choice is applied to the client tile at once and sent to the server.
 */
public class GuiProgrammableTrapdoor extends GuiContainer {
    private final TileEntityProgrammableTrapdoor tile;
    private final boolean diagonal;
    /**
     * Working copy of the tile's settings; each change replaces it with a new instance built by
     * with().
     */
    private TrapdoorData data;
    /**
     * Read from the tile only for diagonal trapdoors; otherwise stays 0, and send writes it back
     * only for diagonal ones.
     */
    private int hingeSide;
    private boolean rotationFlipped;
    /**
     * Starts as the group's current opening; send passes it on only after openingChosen is set.
     */
    private int opening;
    /** True once the user picks a group opening; until then the group keeps its own. */
    private boolean openingChosen;
    /**
     * 0 is the General page and 1 the Redstone page, set from the tab button ids 100 and 101.
     */
    private int page;
    /**
     * Channel text kept across rebuilds, because func_73866_w_ throws away the text field and
     * creates a new one.
     */
    private String draft;
    /** Read by name in the runtime checks. */
    private HousingTextureList textures;
    private GuiTextField channels;
    /**
     * Controls of the page on show; func_146979_b draws its LABEL entries from here.
     */
    private DialogPage resolved;

    public GuiProgrammableTrapdoor(TileEntityProgrammableTrapdoor tile) {
        super(new ContainerProgrammableTrapdoor(tile));
        this.tile = tile;
        diagonal = tile instanceof TileEntityProgrammableDiagonalTrapdoor;
        data = tile.data();
        if (diagonal) {
            hingeSide = ((TileEntityProgrammableDiagonalTrapdoor) tile).getHingeSide();
            rotationFlipped = ((TileEntityProgrammableDiagonalTrapdoor) tile).isRotationFlipped();
        }
        opening = tile.groupOpening();
        // Starts the draft as the text form of the tile's current channels.
        draft = ChannelFields.text(tile.getRedstoneChannels());
        // Placeholder size; func_73866_w_ takes it from the layout.
        field_146999_f = 300;
        field_147000_g = 220;
    }

    /**
     * True only for a non-diagonal trapdoor whose group has at least two members.
     */
    private boolean joined() {
        return !diagonal && tile.group().size() > 1;
    }

    /**
     * Reads the BlockTrapDoor facing property from the block state in the world and capitalises
     * its first letter, so "east" becomes "East". Without a world it answers "North", and an empty
     * name comes back unchanged.
     */
    private String facingLabel() {
        if (tile.func_145831_w() == null) return "North";
        String name = tile.func_145831_w().func_180495_p(tile.func_174877_v())
                .func_177229_b(net.minecraft.block.BlockTrapDoor.field_176284_a).func_176610_l();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public void func_73866_w_() {
        // Saves what was typed before the old field is dropped; on the first call the field is
        // still null, so the constructor's draft stays.
        if (channels != null) draft = channels.func_146179_b();
        ProgrammableDialogLayout layout = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
        // Size must be set before super, which centres the panel on screen from these values.
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        // Lets a held key repeat in the text field; func_146281_b turns this off again.
        Keyboard.enableRepeatEvents(true);
        field_146292_n.clear();
        // The final argument tells the page builder whether the draft parses right now.
        resolved = TrapdoorDialog.page(layout.shared(), page, data, diagonal, joined(), tile.canOffsetClosedLeaf(),
                facingLabel(), opening, hingeSide, rotationFlipped, draft, ChannelList.parse(draft) != null);
        // Reset so it stays null on a page without a FIELD control; selectedChannels then falls
        // back to the draft.
        channels = null;
        for (DialogControl c : resolved.controls()) {
            switch (c.kind) {
                case FIELD:
                    channels = ForgeDialogWidgets.field(c, field_146289_q, 768);
                    channels.func_146180_a(draft);
                    break;
                case PICKER:
                    // Visible rows come from the control height, so 110 pixels gives 5 rows. The
                    // previous picker is passed to keepView, and the picker calls texture() with
                    // the entry the user picks.
                    textures = HousingTextureList.forTrapdoors(diagonal ? 1 : 0, c.x, c.y, c.width, data.texture)
                            .visibleRows(c.height / 22).keepView(textures).custom(this::texture);
                    break;
                case LABEL:
                    break;
                default:
                    // Any kind other than FIELD, PICKER and LABEL becomes a button, tabs included.
                    field_146292_n.add(ForgeDialogWidgets.button(c));
            }
        }
        // Keeps a picker only on page 0, so mouse handling and drawing skip it on the Redstone
        // page.
        if (page != 0) textures = null;
    }

    /**
     * Null when the text does not parse; uses the draft when the page has no field.
     */
    private ChannelList selectedChannels() {
        return ChannelList.parse(channels == null ? draft : channels.func_146179_b());
    }

    /**
     * The new texture stays in data even if send refuses invalid channels; the rebuild shows the
     * choice either way.
     */
    private void texture(int choice) {
        data = with(choice, data.position, data.rawLayout, data.trigger, data.cover, data.sliding, data.intoWall,
                data.overSurface);
        send();
        func_73866_w_();
    }

    private TrapdoorData with(int texture, int position, int layout, int trigger, boolean cover, boolean sliding,
            boolean intoWall, boolean overSurface) {
        // tileTexture has no parameter, so it is copied from the current data.
        return new TrapdoorData(texture, position, layout, trigger, data.tileTexture, cover, sliding, intoWall,
                overSurface);
    }

    /**
     * Sends the choices the settings message carries, the group opening once picked; motion details,
     * hinge side and rotation are applied to the client tile only. Nothing goes out while the
     * channels are invalid.
     */
    private boolean send() {
        ChannelList selected = selectedChannels();
        // Invalid channels stop everything: the tile is left alone and no message goes out.
        if (selected == null) return false;
        tile.setMotion(data.sliding, data.cover, data.intoWall, data.overSurface);
        if (diagonal) {
            ((TileEntityProgrammableDiagonalTrapdoor) tile).setHingeSide(hingeSide);
            ((TileEntityProgrammableDiagonalTrapdoor) tile).setRotationFlipped(rotationFlipped);
        }
        // The first selected channel fills the single-channel slot and the full list follows; -1
        // marks a group opening nobody picked.
        PacketHandler.INSTANCE.sendToServer(new MessageProgrammableTrapdoor(tile.func_174877_v(), data.texture,
                data.position, data.sliding, data.trigger, selected.first(), data.cover).withChannels(selected)
                .withTextureLayout(data.layout()).withGroupOpening(openingChosen ? opening : -1));
        return true;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Ids 100 and 101 switch tabs, 4 is Done, and 5 only sends and rebuilds. Any other id not
        // listed returns without sending.
        int id = button.field_146127_k;
        if (id == 100 || id == 101) {
            page = id - 100;
            func_73866_w_();
            return;
        }
        if (id == 4) {
            // Closes only when send succeeded, so invalid channels keep the dialog open.
            if (send()) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        if (id == 1) {
            // Cycles in the direction GuiOptionCycle.direction() reports, which lets one button
            // step through motions both ways.
            TrapdoorOptions.Motion motion = TrapdoorOptions.cycleMotion(diagonal, tile.canOffsetClosedLeaf(), data.sliding,
                    data.cover, data.intoWall, data.overSurface, GuiOptionCycle.direction());
            data = with(data.texture, data.position, data.rawLayout, data.trigger, motion.cover, motion.sliding,
                    motion.intoWall, motion.overSurface);
        } else if (id == 2) {
            // Diagonal: half or full width; otherwise bottom, middle, top.
            int position = diagonal ? data.position == 0 ? 1 : 0 : GuiOptionCycle.next(data.position, 3);
            data = with(data.texture, position, data.rawLayout, data.trigger, data.cover, data.sliding, data.intoWall,
                    data.overSurface);
        } else if (id == 7) {
            // Toggles between position 2 and 0: a 2 becomes 0, and 0 or 1 becomes 2.
            data = with(data.texture, data.position == 2 ? 0 : 2, data.rawLayout, data.trigger, data.cover, data.sliding,
                    data.intoWall, data.overSurface);
        } else if (id == 6) {
            // Steps from layout(), not rawLayout, so the cycle starts from the layout the trapdoor
            // actually uses.
            data = with(data.texture, data.position, GuiOptionCycle.next(data.layout(), 3), data.trigger, data.cover,
                    data.sliding, data.intoWall, data.overSurface);
        } else if (id == 3) {
            data = with(data.texture, data.position, data.rawLayout, GuiOptionCycle.next(data.trigger, 3), data.cover,
                    data.sliding, data.intoWall, data.overSurface);
        } else if (id == 11) {
            opening = TrapdoorOptions.cycleGroupOpening(opening, GuiOptionCycle.direction());
            // From now on send includes the opening instead of -1.
            openingChosen = true;
        } else if (id == 10) {
            hingeSide = GuiOptionCycle.next(hingeSide, 3);
        } else if (id == 9) {
            rotationFlipped = !rotationFlipped;
        } else if (id != 5) {
            return;
        }
        send();
        func_73866_w_();
    }

    @Override
    public void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // Right-click goes to the option ids listed here only, so tabs, Done and id 5 ignore it.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, mouseX, mouseY, button, this::func_146284_a,
                1, 2, 3, 6, 7, 9, 10, 11)) return;
        if (textures != null && textures.click(mouseX, mouseY, button)) {
            // A click inside the list that picks nothing is still used up here.
            if (textures.picked()) texture(textures.selected());
            return;
        }
        if (button == 0) {
            // A copy, because an action rebuilds the button list.
            for (GuiButton option : new ArrayList<GuiButton>(field_146292_n)) {
                if (option.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    option.func_146113_a(field_146297_k.func_147118_V());
                    // Returns so super does not press the same button a second time.
                    func_146284_a(option);
                    return;
                }
            }
        }
        super.func_73864_a(mouseX, mouseY, button);
        // Runs after super so the field gains or loses focus from the same click.
        if (channels != null) channels.func_146192_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long elapsed) {
        if (textures != null && textures.drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, elapsed);
    }

    @Override
    public void func_146286_b(int mouseX, int mouseY, int state) {
        if (textures != null) textures.release();
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        if (textures == null || field_146297_k == null) return;
        // Turns raw LWJGL display coordinates into GUI coordinates. The y axis is flipped, so with
        // a 480-pixel display and a 240-unit screen an event at y 0 maps to 239.
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        textures.wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        // When the field takes the key, the channels are checked again: Done (id 4) is enabled or
        // disabled to match, and valid text is sent at once.
        if (channels != null && channels.func_146201_a(typed, key)) {
            boolean valid = selectedChannels() != null;
            for (GuiButton b : field_146292_n) if (b.field_146127_k == 4) b.field_146124_l = valid;
            if (valid) send();
            return;
        }
        // Enter acts like Done: it sends and closes only if the channels parse.
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            if (send()) field_146297_k.field_71439_g.func_71053_j();
            return;
        }
        super.func_73869_a(typed, key);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Advances the field's cursor blink.
        if (channels != null) channels.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    protected void func_146976_a(float partial, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE18212C);
        // A 26-pixel header strip painted over the top of the panel background.
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 26, 0xFF304858);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 26);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b(diagonal ? "Programmable Diagonal Trapdoor" : "Programmable Trapdoor", 12, 10, 0xFFFFFF);
        for (DialogControl c : resolved.controls())
            if (c.kind == DialogControl.Kind.LABEL)
                field_146289_q.func_78276_b(c.label, c.x - field_147003_i, c.y - field_147009_r, 0xCBD6E2);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partial);
        DialogOverlay.prepare();
        // Field and picker are drawn after super, so they sit on top of the container layer.
        if (channels != null) channels.func_146194_f();
        if (textures != null) textures.draw(field_146289_q, mouseX, mouseY);
    }

    @Override
    public boolean func_73868_f() {
        // The game keeps running while this dialog is open.
        return false;
    }
}
