/*
 * Client screen that edits a transmitter item's channel list as text. At init the field is filled
 * from the menu's stack but stays read-only. On the first tick after the menu reports the stack
 * synchronized, the field is refilled, made editable and the done button is enabled. The done
 * button or Enter sends the raw text only when it parses, then closes the container.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.redstone.NativeTransmitterItem;
import com.evmevel.neoforge.redstone.TransmitterMenu;
import com.evmevel.neoforge.redstone.TransmitterPayload;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.WirelessDialog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Compact transmitter channel editor. The client edits a text view of the
 * item's channels once the stack has synchronized and sends the result once.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TransmitterScreen extends AbstractContainerScreen<TransmitterMenu> {

    private EditBox channels;
    private Button done;
    /**
     * Gates save; init resets it, so the next tick reloads the field from the synchronized stack.
     */
    private boolean loaded;

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(EvmeVelBootstrap.TRANSMITTER_MENU.get(),
                (menu, inventory, title) -> new TransmitterScreen(menu, inventory, title));
    }

    public TransmitterScreen(TransmitterMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored in favor of a fixed one, and the 280 by 100 size is set
        // here so init can center the panel.
        super(menu, inventory, Component.literal("Transmitter Channels"));
        imageWidth = 280;
        imageHeight = 100;
    }

    @Override
    protected void init() {
        super.init();
        channels = new EditBox(font, leftPos + 12, topPos + 36, 256, 18,
                Component.literal("Channels"));
        channels.setMaxLength(768);
        // The filter admits only digits, commas and spaces; save still rejects text that does not
        // parse.
        channels.setFilter(text -> text.matches("[0-9, ]*"));
        // The stack may not be synchronized yet, so this text is provisional and the field stays
        // read-only until containerTick replaces it.
        channels.setValue(NativeTransmitterItem.channels(menu.editorStack()).toString());
        channels.setEditable(false);
        addRenderableWidget(channels);
        setInitialFocus(channels);
        loaded = false;
        // The button is described with loaded false; containerTick sets it active once loading
        // finishes.
        done = addRenderableWidget(NativeDialogWidgets.button(
                WirelessDialog.Item.done(leftPos, topPos, loaded), button -> save()));
    }

    private void save() {
        // Does nothing before loading or when the text fails to parse; the raw text, not the
        // parsed list, is what gets sent.
        if (!loaded || ChannelList.parse(channels.getValue()) == null) {
            return;
        }
        PacketDistributor.sendToServer(new TransmitterPayload(menu.containerId, channels.getValue()));
        minecraft.player.closeContainer();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs only once per init; after loaded turns true, later ticks leave the user's edits
        // alone.
        if (!loaded && menu.synchronizedStack) {
            channels.setValue(NativeTransmitterItem.channels(menu.editorStack()).toString());
            channels.setEditable(true);
            loaded = true;
            done.active = true;
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter and keypad Enter try to save instead of reaching the field, and they are consumed
        // even when save rejects the text.
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
            return super.keyPressed(key, scan, modifiers);
        }
        save();
        return true;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int x, int y) {
        NativeDialogVisuals.frame(graphics, leftPos, topPos, imageWidth, imageHeight,
                DialogStyle.SIGNAL);
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        // Tooltips are drawn after the widgets so they appear on top.
        renderTooltip(graphics, x, y);
    }
}
