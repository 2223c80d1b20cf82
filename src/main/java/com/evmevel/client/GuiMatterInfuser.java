/*
 * Shows the matter infuser's inventory on a fixed 320 by 222 panel with slot frames, an energy
 * meter and status text. The background pass draws the panel, slot frames and meter. The
 * foreground pass draws labels and a status line from the tile's fields, its slots and sunlight.
 * Slot 0 counts as the battery when it holds one; otherwise slot 2 is used. controlsFit lets
 * callers check that the panel and every slot fit on screen.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerMatterInfuser;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.ui.InfuserDialog;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/** Screen for the matter infuser. */
public final class GuiMatterInfuser extends GuiContainer {
    private final TileEntityMatterInfuser tile;

    public GuiMatterInfuser(InventoryPlayer inventory, TileEntityMatterInfuser tileEntity) {
        super(new ContainerMatterInfuser(inventory, tileEntity));
        this.tile = tileEntity;
        // The panel size is fixed here; GuiContainer centres the panel using these values.
        this.field_146999_f = 320;
        this.field_147000_g = 222;
    }

    /** Tooltips follow vanilla's post-overlay pass so item descriptions remain above the interface. */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The default background goes first, and tooltips are drawn last so they appear over the
        // slots and text.
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks); func_191948_b(mouseX, mouseY);
    }

    /** Whether the dialog fits on screen and every slot fits inside the dialog. */
    public boolean controlsFit() {
        // The status line at y 210 must fit with its font height inside the 222-pixel panel; for
        // example, a 9-pixel font ends at 219.
        if (field_147003_i < 0 || field_147009_r < 0 || field_147003_i + field_146999_f > field_146294_l
                || field_147009_r + field_147000_g > field_146295_m
                || 210 + field_146289_q.field_78288_b > field_147000_g) return false;
        // Each slot is 16 pixels square, so a slot at x 310 would reach 326 and fail on the
        // 320-pixel panel.
        for (Slot slot : field_147002_h.field_75151_b) if (slot.field_75223_e < 0 || slot.field_75221_f < 0
                || slot.field_75223_e + 16 > field_146999_f || slot.field_75221_f + 16 > field_147000_g) return false;
        return true;
    }

    private ItemStack battery() {
        ItemStack primary = tile.func_70301_a(0);
        // When slot 0 holds no battery, slot 2 is returned even if it holds none; charging()
        // covers that case.
        return ModuleBatteryData.isBattery(primary) ? primary : tile.func_70301_a(2);
    }

    private boolean charging() {
        return ModuleBatteryData.isBattery(battery());
    }

    /** Draws the panel, the slot frames and the energy meter. */
    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, InfuserDialog.STYLE.body);
        func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + InfuserDialog.STYLE.headerHeight, InfuserDialog.STYLE.header);

        // Frames are drawn for 39 slot positions, each a 1-pixel border around a dark 16-pixel
        // square.
        for (int index = 0; index < 39; index++) {
            int x = field_147003_i + InfuserDialog.slotX(index); int y = field_147009_r + InfuserDialog.slotY(index);
            func_73734_a(x - 1, y - 1, x + 17, y + 17, 0xff607c8c); func_73734_a(x, y, x + 16, y + 16, 0xff10181f);
        }

        int meterX = field_147003_i + 160; int meterY = field_147009_r + 77;
        func_73734_a(meterX - 1, meterY - 1, meterX + 84 + 1, meterY + 10 + 1, 0xff607c8c);
        func_73734_a(meterX, meterY, meterX + 84, meterY + 10, 0xff10181f);
        // The meter is 84 pixels wide; InfuserDialog.fill works out the filled width from tile
        // field 2, the battery state and energy, and a maximum of 10000.
        int fill = InfuserDialog.fill(tile.func_174887_a_(2), charging(), ModuleBatteryData.energy(battery()), 10000);
        if (fill > 0) func_73734_a(meterX, meterY, meterX + fill, meterY + 10, 0xff62ed82);
    }

    /** Draws the title, labels, energy detail and status line. */
    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b("Matter Infuser", 12, 10, 0xffffff);
        DialogHeader.logo(0, 0, field_146999_f, InfuserDialog.STYLE.logoHeaderHeight);
        boolean sun = tile.hasSunlight();
        boolean battery = charging();
        field_146289_q.func_78276_b(InfuserDialog.sunlight(sun), 12, 36, InfuserDialog.sunlightColor(sun));
        field_146289_q.func_78276_b("Input", 28, 60, 0xdae8f0);
        field_146289_q.func_78276_b("Catalyst", 86, 60, 0xdae8f0);
        field_146289_q.func_78276_b("Output", 252, 60, 0xdae8f0);
        field_146289_q.func_78276_b(InfuserDialog.workLabel(battery), 160,
            60, 0xdae8f0);

        String detail = InfuserDialog.detail(tile.func_174887_a_(2), battery, ModuleBatteryData.energy(battery()),
            10000);
        // The detail text is cut to 84 pixels so it stays within the meter's width.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(detail, 84),
            160, 92,
            0x9faebb);

        field_146289_q.func_78276_b("Inventory", 100, 112,
            0xdae8f0);

        // The status uses whether slots 0 and 2 hold items, sunlight, whether work is active (tile
        // field 0 above 0 or fuel ticks left in slot 1) and the battery state.
        field_146289_q.func_78276_b(InfuserDialog.status(!tile.func_70301_a(0).func_190926_b(),
            !tile.func_70301_a(2).func_190926_b(), sun, tile.func_174887_a_(0) > 0
                || TileEntityMatterInfuser.fuelTicks(tile.func_70301_a(1)) > 0, battery),
            12, 210, 0x9faebb);
    }
}
