/*
 * Client screen that edits an autopilot tile, or a waypoint tile when the tile is one. The
 * autopilot layout has a General tab with a hotbar picker for the route marker block and a
 * Redstone tab with a channel field and an activation button. The waypoint layout is built by
 * WaypointDialog with a delay field, option buttons and a hover-height slider. Edits live in local
 * fields seeded from the tile and reach the server only through submit, which checks them, packs
 * them into NBT and sends them with the tile position. Each tab switch or resize rebuilds every
 * widget from those local fields.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.network.MessageAutopilot;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.WaypointDialog;

import java.io.IOException;

import net.minecraft.block.Block;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.client.config.GuiButtonExt;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public final class GuiAutopilot extends GuiContainer {
    private final TileEntityAutopilot tile;
    /**
     * Fixed at construction; it switches the layout, input routing and what submit writes.
     */
    private final boolean waypoint;
    private GuiTextField channels;
    private GuiTextField delay;
    /**
     * Local copies of the tile's settings; buttons, slider and picker change only these until
     * submit sends them.
     */
    private String markerId;
    private int markerMeta;
    private int trigger;
    private int stop;
    private int depart;
    private int hoverHeight;
    /**
     * Delay kept as text so an unparsable draft survives rebuilds; it is parsed only in submit.
     */
    private String delayDraft;
    private DialogPage waypointPage;
    private boolean auto, direct;
    /**
     * Set only on the autopilot General tab, null everywhere else.
     */
    private InventorySamplePicker routePicker;
    /**
     * 0 for General, 1 for Redstone, matching tab button ids 100 and 101.
     */
    private int page;
    /**
     * Cleared around submits that must keep the screen open, such as a marker pick or button 90.
     */
    private boolean closeAfterSubmit = true;

    public GuiAutopilot(final TileEntityAutopilot tile) {
        super(new ContainerRedstoneChannel(tile));
        this.tile = tile;
        markerId = tile.marker;
        markerMeta = tile.markerMeta;
        waypoint = tile instanceof TileEntityWaypoint;
        trigger = tile.trigger;
        field_146999_f = 300;
        field_147000_g = waypoint ? 282 : 238;
        if (waypoint) {
            final TileEntityWaypoint w = (TileEntityWaypoint) tile;
            stop = w.stopMode;
            depart = w.departMode;
            auto = w.autoDepart;
            direct = w.directSignal;
            hoverHeight = w.hoverHeight;
            delayDraft = Integer.toString(w.delay);
        }
    }

    @Override
    public void func_73866_w_() {
        // Keep typed delay text before the field is rebuilt.
        if (delay != null) delayDraft = delay.func_146179_b();
        // Height is capped to leave 12 pixels: in a 200-pixel window a waypoint panel shrinks from
        // 282 to 188.
        field_147000_g = Math.min(waypoint ? 282 : 238, super.field_146295_m - 12);
        super.func_73866_w_();
        field_146292_n.clear();
        routePicker = null;
        // Channel text comes from the tile on the first build and from the old field afterwards,
        // so edits survive tab switches.
        final String channelDraft = channels == null ? ChannelFields
                .text(tile.getRedstoneChannels()) : channels.func_146179_b();
        // Created for every layout so drawing can always call it, but visible only on the
        // autopilot Redstone tab and unfocused.
        channels = new GuiTextField(1, field_146289_q, field_147003_i + 14, field_147009_r + 68, field_146999_f - 28, 18);
        ChannelFields.configure(channels);
        channels.func_146180_a(channelDraft);
        channels.func_146189_e(page == 1 && !waypoint);
        channels.func_146195_b(false);
        if (waypoint) {
            bindWaypoint();
            return;
        }
        final int tabWidth = (field_146999_f - 32) / 2;
        field_146292_n.add(new DialogTabButton(100, field_147003_i + 14, field_147009_r + 32, tabWidth, 20, "General"));
        field_146292_n.add(new DialogTabButton(101, field_147003_i + 18 + tabWidth, field_147009_r + 32, tabWidth, 20, "Redstone"));
        // Only the two tabs are listed here; the current page's tab is disabled so it reads as
        // selected. On page 1, 101 is disabled and 100 stays clickable.
        for (final GuiButton button : field_146292_n) button.field_146124_l = button.field_146127_k != 100 + page;
        final GuiButton activation = new RedstoneActivationButton(0, field_147003_i + 14, field_147009_r + 96, field_146999_f - 28, trigger);
        // Always added but shown only on the Redstone tab.
        activation.field_146125_m = page == 1;
        field_146292_n.add(activation);
        if (!waypoint && page == 0) {
            // A picked hotbar block sets the marker id and metadata and sends them at once; the
            // screen stays open and closeAfterSubmit is restored after.
            routePicker = InventorySamplePicker.hotbar(field_147003_i + (field_146999_f - 162) / 2, field_147009_r + 112, GuiAutopilot::routeBlock, stack -> {
                final Block block = ((ItemBlock) stack.func_77973_b()).func_179223_d();
                markerId = block.getRegistryName().toString();
                markerMeta = stack.func_77960_j();
                closeAfterSubmit = false;
                submit();
                closeAfterSubmit = true;
            });
        }
        // Placed 32 pixels above the bottom edge, which moves with the clamped height.
        field_146292_n.add(new GuiButtonExt(1, field_147003_i + 14, field_147009_r + field_147000_g - 32, field_146999_f - 28, 20, "Done"));
        Keyboard.enableRepeatEvents(true);
    }

    private void bindWaypoint() {
        // Reset first so delay stays null if the page has no field; with several field controls
        // the last one wins.
        delay = null;
        waypointPage = WaypointDialog.page(field_147003_i, field_147009_r, field_147000_g, page == 1, true, auto, direct, stop, depart, hoverHeight, true, delayDraft, "");
        for (final DialogControl control : waypointPage.controls()) switch (control.kind) {
        case FIELD:
            delay = ForgeDialogWidgets.field(control, field_146289_q, 32);
            break;
        case BUTTON:
        case TAB:
            field_146292_n.add(ForgeDialogWidgets.button(control));
            break;
        case SLIDER:
            field_146292_n.add(new GuiSlider(control.id,
                control.x,
                control.y,
                control.width,
                control.height,
                "Hover height: ",
                " blocks",
                0,
                16,
                hoverHeight,
                false,
                true,
                slider -> {
                    // Reading a whole number and writing it back snaps the slider to whole blocks
                    // from 0 to 16.
                    hoverHeight = slider.getValueInt();
                    slider.setValue(hoverHeight);
                }));
            break;
        default:
            break;
        }
        Keyboard.enableRepeatEvents(true);
    }

    @Override
    protected void func_146284_a(final GuiButton b) {
        switch (b.field_146127_k) {
        case 100:
        case 101:
            // Ids 100 and 101 map to pages 0 and 1; the return skips anything after the rebuild.
            page = b.field_146127_k - 100;
            func_73866_w_();
            return;
        case 1:
            submit();
            break;
        case 0:
            // Option buttons change only the local value and their own label; nothing is sent
            // until a submit.
            trigger = GuiOptionCycle.next(trigger, 3);
            ((RedstoneActivationButton) b).setMode(trigger);
            break;
        case 3:
            auto = !auto;
            b.field_146126_j = WaypointDialog.automaticLabel(auto);
            break;
        case 4:
            direct = !direct;
            b.field_146126_j = WaypointDialog.directLabel(direct);
            break;
        case 5:
            stop = GuiOptionCycle.next(stop, 3);
            b.field_146126_j = WaypointDialog.stopLabel(stop);
            break;
        case 6:
            depart = GuiOptionCycle.next(depart, 1, 2);
            b.field_146126_j = WaypointDialog.departLabel(depart);
            break;
        case 90:
            // Submits but leaves the screen open.
            closeAfterSubmit = false;
            submit();
            closeAfterSubmit = true;
            break;
        default:
            break;
        }
    }

    /**
     * Same metadata range, 0 to 15, that submit checks for the marker.
     */
    private static boolean routeBlock(final ItemStack stack) {
        return !stack.func_190926_b() && stack.func_77973_b() instanceof ItemBlock
                && ((ItemBlock) stack.func_77973_b()).func_179223_d() != Blocks.field_150350_a
                && stack.func_77960_j() >= 0 && stack.func_77960_j() <= 15;
    }

    private ItemStack markerStack() {
        // Unknown names and air give an empty stack, so the preview shows the raw id instead of an
        // item.
        final Block block = Block.func_149684_b(markerId);
        return block == null || block == Blocks.field_150350_a ? ItemStack.field_190927_a
                : new ItemStack(block, 1, markerMeta);
    }

    private void submit() {
        // An unparsable channel list cancels the whole submit; channels are written for both
        // layouts.
        final ChannelList channelList = ChannelFields.parse(channels);
        if (channelList == null) return;
        final NBTTagCompound n = new NBTTagCompound();
        ChannelData.write(n, channelList);
        try {
            if (waypoint) {
                // Non-numeric delay text throws NumberFormatException, caught below as
                // IllegalArgumentException; values outside 0 to 72000 ticks also cancel without
                // sending.
                final int ticks = Integer.parseInt(delay == null ? delayDraft : delay.func_146179_b());
                if (ticks < 0 || ticks > 72000) return;
                n.func_74768_a("WaypointDelay", ticks);
                n.func_74757_a("WaypointAuto", auto);
                n.func_74757_a("WaypointDirect", direct);
                n.func_74768_a("WaypointStop", stop);
                n.func_74768_a("WaypointDepart", depart);
                n.func_74768_a("WaypointHeight", hoverHeight);
            } else {
                final int value = markerMeta;
                // The marker needs metadata 0 to 15 and a name that resolves to a block.
                if (value < 0 || value > 15 || Block.func_149684_b(markerId) == null) return;
                n.func_74768_a("AutopilotTrigger", trigger);
                n.func_74778_a("RouteMarker", markerId);
                n.func_74768_a("RouteMarkerMeta", value);
            }
        } catch (final IllegalArgumentException invalid) {
            // Cancels silently and leaves the screen open.
            return;
        }
        PacketHandler.INSTANCE.sendToServer(new MessageAutopilot(tile.func_174877_v(), n));
        if (closeAfterSubmit) field_146297_k.field_71439_g.func_71053_j();
    }

    @Override
    protected void func_73869_a(final char c, final int key) throws IOException {
        // Enter (LWJGL key 28) submits from any page, even with no field focused.
        if (key == 28) {
            submit();
            return;
        }
        // Keys reach the channel field only on the autopilot Redstone tab and the delay field only
        // on waypoint page 0; unused keys fall through, so Escape still closes.
        boolean used = page == 1 && !waypoint && channels.func_146201_a(c, key);
        if (waypoint && page == 0) used |= delay.func_146201_a(c, key);
        if (!used) super.func_73869_a(c, key);
    }

    @Override
    protected void func_73864_a(final int x, final int y, final int button) throws IOException {
        // The picker sees General-tab clicks first; a click it uses stops here.
        if (page == 0 && routePicker != null && routePicker.click(x, y, button)) return;
        // Right-clicks on the trigger button and waypoint options 3 to 6 go to the cycle helper
        // before normal button handling.
        if (GuiOptionCycle.rightClick(field_146297_k,
                field_146292_n,
                x,
                y,
                button,
                this::func_146284_a,
                0,
                3,
                4,
                5,
                6)) return;
        super.func_73864_a(x, y, button);
        // Fields see the click after the buttons so they can take or drop focus.
        if (page == 1 && !waypoint) channels.func_146192_a(x, y, button);
        if (waypoint && page == 0) delay.func_146192_a(x, y, button);
    }

    @Override
    public void func_146281_b() {
        // Turn off the key repeat enabled in the init.
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146976_a(final float t, final int x, final int y) {
        func_73734_a(field_147003_i,
                field_147009_r,
                field_147003_i + field_146999_f,
                field_147009_r + field_147000_g,
                0xEE171B23);
        DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
    }

    @Override
    protected void func_146979_b(final int mouseX, final int mouseY) {
        // Waypoint labels hold absolute positions, so guiLeft and guiTop are subtracted for the
        // foreground pass.
        field_146289_q.func_78276_b(waypoint ? "Waypoint" : "Autonavigation", 14, 12, 0xFFFFFF);
        if (waypoint) {
            for (final DialogControl control : waypointPage.controls()) if (control.kind
                    == DialogControl.Kind.LABEL) field_146289_q.func_78276_b(control.label,
                            control.x - field_147003_i,
                            control.y - field_147009_r,
                            0xDDDDDD);
        } else if (page == 1) field_146289_q.func_78276_b("Receive channels", 14, 54, 0xDDDDDD);
        else {
            field_146289_q.func_78276_b("Route marker block", 14, 64, 0xDDDDDD);
            field_146289_q.func_78276_b("A pulse runs until the next waypoint.",
                    14,
                    156,
                    0xAAAAAA);
        }
    }

    @Override
    public void func_73863_a(final int mouseX, final int mouseY, final float t) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, t);
        DialogOverlay.prepare();
        channels.func_146194_f();
        if (page == 0 && routePicker != null) routePicker.draw(mouseX, mouseY);
        if (delay != null) delay.func_146194_f();
        else if (!waypoint && page == 0) {
            final ItemStack stack = markerStack();
            // Item lighting is on only for the icon, then off before the text.
            RenderHelper.func_74520_c();
            field_146296_j.func_180450_b(stack, field_147003_i + 14, field_147009_r + 80);
            RenderHelper.func_74518_a();
            DialogOverlay.prepare();
            field_146289_q.func_78276_b(field_146289_q.func_78269_a(stack
                    .func_190926_b() ? markerId : stack.func_82833_r(),
                    240),
                    field_147003_i + 38,
                    field_147009_r + 80,
                    0xFFFFFF);
            field_146289_q.func_78276_b(field_146289_q
                    .func_78269_a(markerId + " : " + markerMeta, 240),
                    field_147003_i + 38,
                    field_147009_r + 91,
                    0xAAAAAA);
        }
    }
}
