/*
 * Edits a redstone channel member through one container screen whose layout depends on the member
 * kind. The constructor sorts the member into engine light, mounted control or plain member and
 * copies its settings into fields. func_73866_w_ rebuilds the widgets through buildEngine or
 * buildControl, and validate then enables Done only while the channel text parses. action handles
 * every button id, stepping forward on a left-click and backward on a right-click. Engine changes
 * rebuild the screen, and mounted changes relabel their button in place. Apart from an engine
 * shape change, nothing is sent until Done or Enter, which go through send and submit and then
 * close the screen.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockTwinPowerLever;
import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.network.MessageRedstoneChannel;
import com.evmevel.network.PacketHandler;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.MountedControlDialog;
import com.evmevel.ui.PropulsionDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Channel dialog of every redstone channel member. Redstone lights and engines get the propulsion
 * pages (finish, particles, shape, join; channels, activation, brightness); mounted controls get the
 * mount page (type, lever size, base height, tilt, direction) and a redstone page with the channels
 * and, for signal controls, the low and high levels; any other member edits its channels alone.
 */
public class GuiRedstoneChannel extends GuiContainer {

    private final RedstoneChannelMember member;
    private final TileEntity tile;
    /**
     * light covers TileEntityRedstoneLight; mounted covers any other TileEntityRedstoneChannel;
     * when both are false only the channels are edited.
     */
    private final boolean light, mounted;
    private GuiTextField channels;
    private String draft;
    /**
     * The channel list last sent; send replaces it with the parsed text just before submit.
     */
    private ChannelList bank;
    private int page;
    /**
     * Extra line drawn under the title, null when there is none.
     */
    private String inspection;
    // Engine settings.
    private ProgrammableDialogLayout panel;
    private HousingTextureList picker;
    private int particles, shape, side, threshold;
    /**
     * shapeSubmitted and otherEdited let Done skip a second send when only a shape change, already
     * sent, was made.
     */
    private boolean join, inverted, analog, connected, programmable, shapeSubmitted, otherEdited;
    // Mounted control settings.
    private int height, tilt, direction, size, type, low = 5, high = 15;
    private boolean lever, twin, signal, selectableType;

    public GuiRedstoneChannel(RedstoneChannelMember member) {
        super(new ContainerRedstoneChannel(member));
        this.member = member;
        tile = member.channelTile();
        bank = member.getRedstoneChannels();
        draft = ChannelFields.text(bank);
        light = member instanceof TileEntityRedstoneLight;
        mounted = !light && member instanceof TileEntityRedstoneChannel;
        if (light) {
            TileEntityRedstoneLight engine = (TileEntityRedstoneLight) member;
            particles = engine.getParticleLevel();
            side = engine.getSideTexture();
            threshold = engine.getParticleThreshold();
            join = engine.isJoin();
            inverted = engine.isRedstoneInverted();
            analog = engine.isSignalBrightness();
            PropulsionDefinition definition = definition(tile.func_145838_q());
            // With no matching definition the engine falls back to shape 0, unconnected and not
            // programmable.
            shape = definition == null ? 0 : definition.shape;
            connected = definition != null && definition.maxConnected > 0;
            // Without a family the shape button (id 4) is ignored in action.
            programmable = definition != null && !definition.family.isEmpty();
        }
        if (mounted) {
            TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) member;
            height = control.getBaseHeight();
            tilt = control.getBaseTilt();
            direction = control.getTiltDirection();
            size = control.getPowerLeverSize();
            Block block = tile.func_145838_q();
            lever = block instanceof BlockIndustrialLever;
            twin = block instanceof BlockTwinPowerLever;
            if (member instanceof TileEntitySignalControl) {
                TileEntitySignalControl slider = (TileEntitySignalControl) member;
                signal = true;
                low = slider.getLowLimit();
                high = slider.getHighLimit();
                type = slider.getControlType();
                selectableType = block instanceof BlockSignalControl && ((BlockSignalControl) block).hasSelectableType();
            }
        }
        // Fixed panel size for mounted and plain members; lights replace it with the layout in
        // func_73866_w_.
        field_146999_f = MountedControlDialog.PANEL_WIDTH;
        field_147000_g = MountedControlDialog.PANEL_HEIGHT;
    }

    /**
     * Matches the block's registry path against each definition id, so a block named
     * "modid:thruster" matches the id "thruster". Null for a null block, a missing name or no
     * match.
     */
    private static PropulsionDefinition definition(Block block) {
        ResourceLocation name = block == null ? null : block.getRegistryName();
        if (name == null) return null;
        for (PropulsionDefinition definition : PropulsionDefinition.values())
            if (definition.id.equals(name.func_110623_a())) return definition;
        return null;
    }

    /** A vehicle inspection report for a member: shown under the panel title while the screen is open. */
    public void inspection(BlockPos origin, String text) {
        inspection = text;
    }

    @Override
    public void func_73866_w_() {
        // Saves the typed text before the widgets are rebuilt.
        if (channels != null) draft = channels.func_146179_b();
        if (light) {
            panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
            field_146999_f = panel.width;
            field_147000_g = panel.height;
        }
        super.func_73866_w_();
        if (light) {
            // After super has centred the panel, lights move it to the layout's own corner.
            field_147003_i = panel.left;
            field_147009_r = panel.top;
        }
        field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);
        if (light) buildEngine();
        else buildControl();
        // Runs after building so Done and the field colour match the current draft.
        validate();
    }

    private void buildEngine() {
        // Cleared so only a page with a PICKER control has a picker to click, drag or draw.
        picker = null;
        for (DialogControl control : PropulsionDialog.page(panel.shared(), page, particles, programmable, shape, connected,
                join, inverted, analog, threshold, draft, ChannelList.parse(draft) != null).controls()) {
            switch (control.kind) {
                case FIELD:
                    channels = field(control.x, control.y, control.width, control.height);
                    break;
                case PICKER:
                    // The current side texture starts selected, and rows come from the height: 110
                    // pixels gives 5.
                    picker = new HousingTextureList(control.x, control.y, control.width, side, control.height / 22, null,
                            HousingTextureList::generalTexture);
                    break;
                case LABEL:
                    break;
                case TAB:
                    GuiButton tab = new DialogTabButton(control.id, control.x, control.y, control.width, control.height,
                            control.label);
                    // The control decides whether the tab is enabled, which usually greys out the
                    // tab already on show.
                    tab.field_146124_l = control.enabled;
                    field_146292_n.add(tab);
                    break;
                default:
                    GuiButton button = new GuiButton(control.id, control.x, control.y, control.width, control.height,
                            control.label);
                    button.field_146124_l = control.enabled;
                    field_146292_n.add(button);
            }
        }
        // Input and drawing call channels without a null check, so a hidden fallback field is made
        // when the page has none. Off page 1 the field stays hidden.
        if (channels == null || page != 1) {
            if (channels == null) channels = field(panel.listX, panel.top + 68, panel.width - 24, 18);
            channels.func_146189_e(false);
        }
    }

    private void buildControl() {
        int left = field_147003_i, top = field_147009_r;
        if (mounted) {
            // Two tabs with ids 100 and 101; the one for the current page is disabled.
            for (int tab = 0; tab < 2; tab++) {
                GuiButton button = new DialogTabButton(100 + tab, left + (tab == 0 ? 12 : 116), top + 30, 100, 20,
                        tab == 0 ? "General" : "Redstone");
                button.field_146124_l = page != tab;
                field_146292_n.add(button);
            }
        }
        List<DialogControl> options = new ArrayList<>();
        // The type button appears only for signal controls with a selectable type, and the size
        // button only for levers.
        if (mounted && page == 0) {
            if (selectableType) options.add(MountedControlDialog.typeControl(left, top, type));
            if (lever) options.add(MountedControlDialog.sizeControl(left, top, twin, size));
            options.addAll(MountedControlDialog.controls(left, top, height, tilt, direction));
        }
        // Limit buttons share the Redstone page with the channel field, and only for signal
        // controls.
        if (mounted && page == 1 && signal) options.addAll(MountedControlDialog.limitControls(left, top, low, high));
        for (DialogControl control : options)
            field_146292_n.add(new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label));
        channels = field(left + 12, top + 68, 256, 18);
        // Plain members always see the field; mounted ones only on their Redstone page.
        channels.func_146189_e(!mounted || page == 1);
        // Id 1 is Done, which validate enables or disables.
        field_146292_n.add(new GuiButton(1, left + 114, top + 206, 154, 20, "Done"));
    }

    /**
     * A new field filled with the draft and not focused; every rebuild calls this again.
     */
    private GuiTextField field(int x, int y, int width, int height) {
        GuiTextField field = new GuiTextField(3, field_146289_q, x, y, width, height);
        ChannelFields.configure(field);
        field.func_146180_a(draft);
        field.func_146195_b(false);
        return field;
    }

    private boolean validate() {
        boolean valid = ChannelList.parse(channels == null ? draft : channels.func_146179_b()) != null;
        // Done follows the parse result, and the field text turns red while the channels are
        // invalid.
        for (GuiButton button : field_146292_n) if (button.field_146127_k == 1) button.field_146124_l = valid;
        if (channels != null) channels.func_146193_g(valid ? 0xE0E0E0 : 0xFF7777);
        return valid;
    }

    /** Sends the dialog's settings; false, and nothing sent, while the channels do not parse. */
    private boolean send() {
        ChannelList parsed = ChannelList.parse(channels == null ? draft : channels.func_146179_b());
        if (parsed == null) {
            // Marks the failure on screen; bank keeps the last list that was sent.
            validate();
            return false;
        }
        bank = parsed;
        submit();
        return true;
    }

    /** Hands the current settings to the server. */
    protected void submit() {
        // Lights send their full engine state, with the particle flag true when the level is above
        // 0. Other members send fixed zeros and falses plus their channels.
        MessageRedstoneChannel message = light
                ? new MessageRedstoneChannel(tile.func_174877_v(), bank.first(), true, particles > 0, connected, join,
                        true, side, programmable, shape).withChannels(bank).withParticleLevel(particles)
                        .withRedstoneInverted(inverted).withSignalBrightness(analog, threshold)
                : new MessageRedstoneChannel(tile.func_174877_v(), bank.first(), false, false, false, false, false, 0,
                        false, 0).withChannels(bank);
        // -1 tells the message that a non-lever has no size and a non-signal control has no low
        // limit; the high limit is always passed.
        if (mounted) message.withMount(height, tilt, direction, lever ? size : -1, signal ? low : -1, high);
        PacketHandler.INSTANCE.sendToServer(message);
        if (mounted) {
            // The client copy follows the draft until the server's update arrives.
            TileEntityRedstoneChannel control = (TileEntityRedstoneChannel) member;
            control.configureMount(height, tilt, direction);
            if (lever) control.setPowerLeverSize(size);
            // signal is set only for a TileEntitySignalControl, so this cast matches the member.
            if (signal) ((TileEntitySignalControl) member).configureLimits(low, high);
        }
    }

    private void close() {
        // With a player present the player closes the container; otherwise the screen is cleared
        // directly.
        if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.func_71053_j();
        else field_146297_k.func_147108_a(null);
    }

    /**
     * step is +1 for forward cycling and -1 for a right-click.
     */
    private void action(int id, int step) {
        if (id == 100 || id == 101) {
            page = id - 100;
            func_73866_w_();
            return;
        }
        if (id == 1) {
            if (!validate()) return;
            // Reads as (light and shape sent and nothing else edited) or send(). An engine whose
            // only change was its shape closes without sending twice, and any other case closes
            // only if send succeeds.
            if (light && shapeSubmitted && !otherEdited || send()) close();
            return;
        }
        if (light) {
            // Every id other than 4 marks an edit, even an id the switch then ignores.
            if (id != 4) otherEdited = true;
            switch (id) {
                case 2: particles = DialogInput.cycle(particles, 4, step); break;
                case 3: join = !join; break;
                case 4:
                    if (!programmable) return;
                    shape = DialogInput.cycle(shape, 3, step);
                    // Shape 2 is the one that clears connected; the new value goes out right away.
                    connected = shape != 2;
                    if (send()) shapeSubmitted = true;
                    break;
                case 5: analog = !analog; break;
                case 6: threshold = DialogInput.cycle(threshold, 16, step); break;
                case 16: inverted = !inverted; break;
                default: return;
            }
            // Rebuilds so the engine page shows the new labels.
            func_73866_w_();
            return;
        }
        String label;
        switch (id) {
            // Mounted settings are only stored here and sent with Done. Size has 2 steps, and
            // height, tilt and direction have 4 each.
            case MountedControlDialog.SIZE: size = DialogInput.cycle(size, 2, step); label = MountedControlDialog.sizeLabel(twin, size); break;
            case MountedControlDialog.TYPE: type = DialogInput.cycle(type, MountedControlDialog.TYPE_COUNT, step); label = MountedControlDialog.typeLabel(type); break;
            // Low and high are cycled by MountedControlDialog with both values known, so each step
            // can take the other limit into account.
            case MountedControlDialog.LOW: low = MountedControlDialog.cycleLow(low, high, step); label = MountedControlDialog.lowLabel(low); break;
            case MountedControlDialog.HIGH: high = MountedControlDialog.cycleHigh(low, high, step); label = MountedControlDialog.highLabel(high); break;
            case MountedControlDialog.HEIGHT: height = DialogInput.cycle(height, 4, step); label = MountedControlDialog.heightLabel(height); break;
            case MountedControlDialog.TILT: tilt = DialogInput.cycle(tilt, 4, step); label = MountedControlDialog.tiltLabel(tilt); break;
            case MountedControlDialog.DIRECTION: direction = DialogInput.cycle(direction, 4, step); label = MountedControlDialog.directionLabel(direction); break;
            default: return;
        }
        // The label changes in place, so the same button object shows the new value.
        for (GuiButton button : field_146292_n) if (button.field_146127_k == id) button.field_146126_j = label;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        action(button.field_146127_k, GuiOptionCycle.direction());
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (button == 1) {
            // Right-click steps backward on an enabled option under the mouse; Done (id 1) and the
            // tabs (100 and up) are excluded.
            for (GuiButton option : new ArrayList<>(field_146292_n)) {
                if (option.field_146127_k != 1 && option.field_146127_k < 100 && option.field_146124_l
                        && option.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    option.func_146113_a(field_146297_k.func_147118_V());
                    action(option.field_146127_k, -1);
                    return;
                }
            }
        }
        // Lights use the picker only on page 0. A pick updates side and counts as an edit, but
        // nothing is sent until Done.
        if (light && page == 0 && picker != null && picker.click(mouseX, mouseY, button)) {
            if (!picker.picked()) return;
            side = picker.selected();
            otherEdited = true;
            return;
        }
        super.func_73864_a(mouseX, mouseY, button);
        // The field handles the click only while it is visible.
        if (channels.func_146176_q()) channels.func_146192_a(mouseX, mouseY, button);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {
        // A drag the picker takes does not reach the container.
        if (picker != null && page == 0 && picker.drag(mouseY)) return;
        super.func_146273_a(mouseX, mouseY, button, time);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (picker != null) picker.release();
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // Converts raw mouse coordinates to GUI units, flipping y, before scrolling the picker.
        if (picker == null || page != 0) return;
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        picker.wheel(mx, my, Mouse.getEventDWheel());
    }

    @Override
    protected void func_73869_a(char ch, int keyCode) throws IOException {
        // The picker's search takes typed keys first on page 0.
        if (picker != null && page == 0 && picker.searchKey(ch, keyCode)) return;
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            // Enter behaves exactly like pressing Done.
            action(1, 1);
            return;
        }
        // A focused, visible field takes every key except Escape, which still reaches super and
        // closes the screen.
        if (channels.func_146176_q() && channels.func_146206_l() && keyCode != Keyboard.KEY_ESCAPE) {
            if (channels.func_146201_a(ch, keyCode)) {
                // The draft follows each change, so a rebuild keeps the text.
                draft = channels.func_146179_b();
                otherEdited = true;
                validate();
            }
            return;
        }
        super.func_73869_a(ch, keyCode);
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        if (channels != null) channels.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xEE171B23);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
        int left = field_147003_i, top = field_147009_r;
        // The title is the display name of the block's item, and any inspection line goes 10
        // pixels below it.
        field_146289_q.func_78276_b(new ItemStack(tile.func_145838_q()).func_82833_r(), left + 12, top + 10, 0xFFFFFF);
        if (inspection != null) field_146289_q.func_78276_b(inspection, left + 12, top + 20, 0xBBBBBB);
        if (light) {
            // The caption changes with the page: wall textures on page 0, channels on page 1.
            field_146289_q.func_78276_b(page == 0 ? "Wall texture" : "Receive channels", panel.listX, panel.top + 54, 0xdae8f0);
            if (page == 0 && picker != null) picker.draw(field_146289_q, mouseX, mouseY);
        } else if (!mounted || page == 1) {
            field_146289_q.func_78276_b("Receive channels", left + 12, top + 56, 0xdae8f0);
            if (signal) {
                field_146289_q.func_78276_b(MountedControlDialog.detentLabel(low, high), left + 14,
                        top + MountedControlDialog.LIMIT_LABEL_Y, 0xdae8f0);
                field_146289_q.func_78276_b(MountedControlDialog.LIMIT_HINT, left + 14, top + MountedControlDialog.LIMIT_HINT_Y,
                        0xdae8f0);
            }
        }
        // Draws the field only when visible, matching when it takes clicks and keys.
        if (channels.func_146176_q()) channels.func_146194_f();
    }

    @Override
    public boolean func_73868_f() { return false; }
}
