/*
 * Shows the client screen for `NativeArmorMenu`: a `NativeMaterialPicker` listing materials, armor
 * designs for the stack's equipment slot, and an optional sampled-material row. Picks go to the
 * server as `Edit` packets and inventory clicks as `InventorySample` packets; the screen never
 * changes the stack itself. It draws the menu's preview stack and rebuilds its widgets when the
 * server-synced stack's sample state no longer matches what it last built.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeDialogWidgets;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.ui.ArmorDialog;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

final class NativeArmorScreen extends AbstractContainerScreen<NativeArmorMenu> {
    /**
     * Design choices counted from this base appear as picker rows counting down from `ROWS_BASE`;
     * for example choice `CHOICE_BASE + 3` becomes row -1003, and `choose` turns -1003 back into
     * `CHOICE_BASE + 3`.
     */
    private static final int CHOICE_BASE = 0x10000000;
    private static final int ROWS_BASE = -1000;
    /**
     * Fixed row for the sampled entry; `choose` ignores it, so selecting it sends nothing.
     */
    private static final int SAMPLE_ROW = -199999;

    private NativeMaterialPicker picker;
    private ArmorDialog layout;
    /**
     * Sample state as of the last `init`, compared in `containerTick` to detect server-side
     * changes.
     */
    private int sampledChoice = -1;
    private String sampledSprite;

    NativeArmorScreen(NativeArmorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // Size is set before `super.init()` because that call centres the panel using `imageWidth`
        // and `imageHeight`.
        layout = new ArmorDialog(width, height);
        imageWidth = layout.width;
        imageHeight = layout.height;
        super.init();
        // Before the stack is synced or when it is not armor, `picker` stays null; every input and
        // render method guards for that.
        if (!(menu.editorStack().getItem() instanceof NativeArmorItem armor)) {
            return;
        }
        // Inventory items with a non-negative sample choice can be clicked, which sends their slot
        // index to the server for checking.
        picker = new NativeMaterialPicker(-1, NativeArmorItem::listedMaterial, this::choose)
                .inventorySlots(stack -> NativeArmorInventorySources.choice(stack) >= 0,
                        slot -> PacketDistributor.sendToServer(
                                new NativeArmorBindings.InventorySample(menu.containerId, slot)));
        for (NativeArmorCatalog.Design design : NativeArmorCatalog.designs()) {
            if (design.slot() == armor.getEquipmentSlot()) {
                // Only designs for this piece's equipment slot are offered, and the icon path's
                // `:items/` is rewritten to `:item/`.
                picker.specialMaterial(row(design.choice()), design.label(), "Armor",
                        design.icon().replace(":items/", ":item/"));
            }
        }
        int selection = NativeArmorItem.choice(menu.editorStack());
        sampledChoice = inventorySample();
        sampledSprite = NativeArmorItem.worldSample(menu.editorStack());
        // A world sprite sample takes precedence over an inventory sample; if neither material
        // resolves, a barrier icon labelled "Missing sample" keeps the row visible.
        if (sampledChoice >= 0 || sampledSprite != null) {
            ModernFinishCatalog.Entry material = sampledSprite == null
                    ? NativeArmorMaterials.material(sampledChoice)
                    : NativeArmorMaterials.sampleMaterial(sampledSprite);
            if (material == null) {
                picker.specialMaterial(SAMPLE_ROW, "Missing sample", "Sampled",
                        "minecraft:block/barrier");
            } else {
                picker.specialMaterial(SAMPLE_ROW, material.label(), "Sampled",
                        material.texture(), material.u(), material.v());
            }
            picker.select(SAMPLE_ROW, false);
        } else {
            // With no sample, the stored choice is selected if it is a listed material, otherwise
            // the row of the stack's design.
            picker.select(NativeArmorItem.listedMaterial(selection) ? selection
                    : row(NativeArmorItem.design(menu.editorStack()).choice()), false);
        }
        // Layout runs after all special rows are added so they are included.
        picker.layout(layout.picker.x, layout.picker.y, layout.picker.width, layout.rows, true);
        addRenderableWidget(picker.searchField());
        addRenderableWidget(NativeDialogWidgets.button(layout.done, button -> onClose()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (!menu.synchronizedStack || !(menu.editorStack().getItem() instanceof NativeArmorItem)) {
            return;
        }
        // Rebuilds when the picker was never built because the stack arrived after `init`, or when
        // either sample changed; `rebuildWidgets` runs `init` again.
        if (picker == null || sampledChoice != inventorySample()
                || !Objects.equals(sampledSprite, NativeArmorItem.worldSample(menu.editorStack()))) {
            rebuildWidgets();
        }
    }

    private int inventorySample() {
        // The stored choice counts as a sample only when the stack is marked as inventory-sampled;
        // otherwise -1, matching `sampledChoice`'s default.
        return NativeArmorItem.hasInventorySample(menu.editorStack())
                ? NativeArmorItem.choice(menu.editorStack()) : -1;
    }

    private static int row(int choice) {
        // Non-negative rows are sent unchanged as choices; only these negative design rows need
        // mapping.
        return ROWS_BASE - (choice - CHOICE_BASE);
    }

    private void choose(int row) {
        if (row == SAMPLE_ROW) {
            return;
        }
        PacketDistributor.sendToServer(new NativeArmorBindings.Edit(menu.containerId,
                row >= 0 ? row : CHOICE_BASE - 1000 - row));
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // `&&` binds tighter than `||`, so the picker gets the click first and the default handler
        // runs only if it declines.
        return picker != null && picker.click(x, y, button) || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return picker != null && picker.drag(x, y) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (picker != null) {
            // Release is forwarded unconditionally so any drag in the picker always ends.
            picker.release();
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return picker != null && picker.wheel(x, y, vertical)
                || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return picker != null && picker.keyPressed(key, scan, modifiers)
                || super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        NativeDialogVisuals.panel(graphics, font, menu.editorStack().getHoverName(), leftPos, topPos,
                imageWidth, imageHeight, ArmorDialog.SHELL);
        graphics.drawString(font, layout.caption.label, layout.caption.x, layout.caption.y,
                0xCCDDEE, false);
        if (picker != null) {
            picker.render(graphics, mouseX, mouseY);
        }
        graphics.renderItem(menu.editorStack(), layout.preview.x, layout.preview.y);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
