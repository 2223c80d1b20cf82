/*
 * Draws the client screen for the infuser menu and registers it against the menu type when the mod
 * event bus fires RegisterMenuScreensEvent. The panel, the slot frames and the progress bar come
 * from renderBg, and the text comes from renderLabels. Both read the synchronized menu values and
 * the container slots on each frame and hand them to InfuserDialog, which supplies the layout,
 * labels and fill width. The battery shown is the item in slot 0 when it is valid, and otherwise
 * the item in slot 2. controlsFit checks the same geometry that the drawing code uses.
 */
package com.evmevel.neoforge.infuser.client;

import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.infuser.NativeInfuserBindings;
import com.evmevel.neoforge.infuser.NativeInfuserEntity;
import com.evmevel.neoforge.infuser.NativeInfuserMenu;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.ui.InfuserDialog;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeInfuserScreen extends AbstractContainerScreen<NativeInfuserMenu>
{
        public NativeInfuserScreen(final NativeInfuserMenu menu, final Inventory inventory, final Component title)
        {
                // The title argument is not used, so the heading is always the fixed literal. The
                // panel is 320 by 222 pixels, and the base class centres it using these sizes.
                super(menu, inventory, Component.literal("Matter Infuser"));
                this.imageWidth = 320;
                this.imageHeight = 222;
        }

        /** Registers the screen on the mod event bus. */
        @SubscribeEvent
        public static void screens(final RegisterMenuScreensEvent event)
        {
                // The constructor reference matches the (menu, inventory, title) factory shape
                // that the event expects.
                event.register(NativeInfuserBindings.MENU, NativeInfuserScreen::new);
        }

        /**
         * Returns the panel's left edge, which the base class computes when the screen is
         * initialised.
         */
        public int left()
        {
                return this.leftPos;
        }

        /**
         * Returns the panel's top edge, which the base class computes when the screen is
         * initialised.
         */
        public int top()
        {
                return this.topPos;
        }

        /** Reads the synchronized sunlight flag. */
        public boolean sunlight()
        {
                return this.menu.value(3) > 0;
        }

        /**
         * Prefers the item in slot 0 when it is a valid battery and otherwise falls back to slot
         * 2. The fallback is returned even when it is not a valid battery, so callers still have
         * to test it.
         */
        private ItemStack battery()
        {
                ItemStack input = this.menu.contents().getItem(0);
                return NativeBatteryModule.valid(input) ? input : this.menu.contents().getItem(2);
        }

        /**
         * Is true when either slot 0 or slot 2 holds a valid battery, because battery() only falls
         * through to slot 2 when slot 0 is not valid.
         */
        private boolean charging()
        {
                return NativeBatteryModule.valid(this.battery());
        }

        /** Computes how many pixels of the progress bar are filled. */
        public int progressPixels()
        {
                // The result is the width of the filled part of the 84-pixel bar that renderBg
                // draws, and it is computed from menu value 2, the charging flag, the battery's
                // energy and the constant 10000.
                return InfuserDialog.fill(this.menu.value(2), this.charging(), NativeBatteryModule.energy(battery()), 10000);
        }

        /** Checks that the panel, slots, status line and progress text fit on screen. */
        public boolean controlsFit()
        {
                // The panel must lie inside the window, and the status line drawn at y 210 must
                // end inside the 222-pixel panel, which allows a font line height of at most 12.
                if (this.leftPos < 0 || this.topPos < 0 || this.leftPos + this.imageWidth > this.width
                        || this.topPos + this.imageHeight > this.height || 210 + this.font.lineHeight > this.imageHeight)
                {
                        return false;
                }

                for (Slot slot : this.menu.slots)
                {
                        // Each slot is a 16-by-16 square at a position relative to the panel and
                        // has to stay inside the panel.
                        if (slot.x < 0 || slot.y < 0 || slot.x + 16 > this.imageWidth
                                || slot.y + 16 > this.imageHeight)
                        {
                                return false;
                        }
                }
                // Measures the detail text for one fixed sample case against the 84 pixels that
                // renderLabels clips it to.
                return this.font.width(InfuserDialog.detail(200, true, 10000, 10000)) <= 84;
        }

        /** Draws a screen-wide dimming gradient under the panel. */
        @Override
        public void renderBackground(final GuiGraphics graphics, final int x, final int y, final float partial)
        {
                // This override replaces the base background drawing, so it calls renderBg itself
                // to keep the panel and slot frames visible.
                graphics.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
                this.renderBg(graphics, partial, x, y);
        }

        @Override
        protected void renderBg(final GuiGraphics graphics, final float partial, final int x, final int y)
        {
                NativeDialogVisuals.panel(graphics, this.font, this.title, this.leftPos, this.topPos,
                        this.imageWidth, this.imageHeight, InfuserDialog.STYLE);
                // Draws 39 frames at positions from InfuserDialog. Each frame fills a square one
                // pixel larger on every side and then fills the 16-by-16 interior over it, which
                // leaves a one-pixel border.
                for (int slot = 0; slot < 39; ++slot)
                {
                        int sx = this.leftPos + InfuserDialog.slotX(slot);
                        int sy = this.topPos + InfuserDialog.slotY(slot);
                        graphics.fill(sx - 1, sy - 1, sx + 16 + 1, sy + 16 + 1, -10453876);
                        graphics.fill(sx, sy, sx + 16, sy + 16, -15722465);
                }

                // The progress track is 84 by 10 pixels with a one-pixel border, at offset (160,
                // 77). This is the same width the detail text is clipped to.
                int left = this.leftPos + 160;
                int top = this.topPos + 77;
                graphics.fill(left - 1, top - 1, left + 84 + 1,
                        top + 10 + 1, -10453876);
                graphics.fill(left, top, left + 84, top + 10,
                        -15722465);
                int fill = this.progressPixels();
                // The fill starts at the track's left edge and is drawn only when the width is
                // positive, so zero leaves the empty track showing.
                if (fill > 0)
                {
                        graphics.fill(left, top, left + fill, top + 10,
                                -10293886);
                }
        }

        @Override
        protected void renderLabels(final GuiGraphics graphics, final int x, final int y)
        {
                // Coordinates here are relative to the panel's top-left corner.
                boolean sun = this.sunlight();
                boolean battery = this.charging();
                graphics.drawString(this.font, InfuserDialog.sunlight(sun), 12, 36,
                        InfuserDialog.sunlightColor(sun), false);
                graphics.drawString(this.font, "Input", 28, 60, 14346480, false);
                graphics.drawString(this.font, "Catalyst", 86, 60, 14346480, false);
                graphics.drawString(this.font, "Output", 252, 60, 14346480, false);
                graphics.drawString(this.font, InfuserDialog.workLabel(battery), 160, 60,
                        14346480, false);
                // The detail text is cut to 84 pixels so that it never runs past the width of the
                // progress bar above it.
                graphics.drawString(this.font, this.font.plainSubstrByWidth(InfuserDialog.detail(this.menu.value(2),
                        battery, NativeBatteryModule.energy(this.battery()), 10000), 84),
                        160, 92, 10464955, false);
                graphics.drawString(this.font, "Inventory", 100, 112, 14346480, false);
                // The status line takes, in order: whether slot 0 and slot 2 are occupied, the
                // sunlight flag, a flag that is true when menu value 0 is positive or the slot 1
                // item has fuel ticks, and the charging flag.
                graphics.drawString(this.font, InfuserDialog.status(
                        !this.menu.contents().getItem(0).isEmpty(), !this.menu.contents().getItem(2).isEmpty(),
                        sun, this.menu.value(0) > 0
                                || NativeInfuserEntity.fuelTicks(this.menu.contents().getItem(1)) > 0, battery),
                        12, 210, 10464955, false);
        }

        @Override
        public void render(final GuiGraphics graphics, final int x, final int y, final float partial)
        {
                super.render(graphics, x, y, partial);
                // Tooltips are drawn after super.render so that they appear on top of the slots
                // and labels.
                this.renderTooltip(graphics, x, y);
        }

        @Override
        public boolean isPauseScreen()
        {
                // Returning false keeps a single-player game running while this screen is open.
                return false;
        }
}
