/*
 * Shows a status dialog for either a battery or a hex tank tile: a fill gauge and status text
 * drawn from the container's values array and, outside redstone mode, a casing texture picker.
 * func_73866_w_ builds a BufferDialog.Layout from the current dimensions, then rebuilds the picker
 * and the whole button list, and it runs again whenever buttons 100 or 101 switch the redstone
 * flag. Picker and button actions change the tile on this side first, then send a MessageTankShape
 * to the server tagged with the container's field_75152_c. The GUI scale setting may be lowered
 * while open and is put back in func_146281_b.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerStorageStatus;
import com.evmevel.network.MessageTankShape;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.ui.BufferDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public final class GuiStorageStatus extends GuiMaterialPicker {
    private final ContainerStorageStatus status;
    /**
     * Fixed at construction: any tile that is not a TileEntityBattery is cast to TileEntityHexTank
     * throughout.
     */
    private final boolean battery;
    private HousingTextureList textures;
    private BufferDialog.Layout layout;
    /**
     * -1 means nothing is saved; any other value is the scale setting to put back when the dialog
     * closes.
     */
    private int previousGuiScale = -1;
    private boolean redstone;

    public GuiStorageStatus(ContainerStorageStatus status) {
        super(status);
        this.status = status;
        this.battery = status.tile instanceof TileEntityBattery;
        field_146999_f = 270;
        field_147000_g = 190;
    }

    /**
     * In redstone mode the superclass gets no picker, so the casing list is neither offered nor
     * used.
     */
    @Override protected HousingTextureList materialPicker() { return redstone ? null : textures; }

    @Override
    public void func_73866_w_() {
        // Lower the GUI scale until the dialog fits; the original scale is restored on close.
        if ((field_146294_l < 282 || field_146295_m < 238) && previousGuiScale < 0) {
            previousGuiScale = field_146297_k.field_71474_y.field_74335_Z;
        }
        int scale = new ScaledResolution(field_146297_k).func_78325_e();
        // Each pass lowers the setting by one and reads both values again from a fresh
        // ScaledResolution; the loop also stops at 1, so the dialog may still not fit on a very
        // small window.
        while ((field_146294_l < 282 || field_146295_m < 238) && scale > 1) {
            field_146297_k.field_71474_y.field_74335_Z = --scale;
            ScaledResolution res = new ScaledResolution(field_146297_k);
            field_146294_l = res.func_78326_a();
            field_146295_m = res.func_78328_b();
        }
        // The layout and the two size fields are set before the superclass call so that the call
        // sees the layout's dimensions.
        layout = new BufferDialog.Layout(field_146294_l, field_146295_m);
        field_146999_f = layout.width;
        field_147000_g = layout.height;
        super.func_73866_w_();
        // The list is cleared because this method also runs on mode switches, and controls must
        // not pile up.
        field_146292_n.clear();
        if (!redstone) {
            int housing = battery
                    ? ((TileEntityBattery) status.tile).getHousingTexture()
                    : ((TileEntityHexTank) status.tile).getHousingTexture();
            // keepView is given the list being replaced, so rebuilding the picker can keep the
            // previous view instead of starting over.
            textures = new HousingTextureList(field_147003_i + 12, field_147009_r + 68,
                    layout.pickerWidth, housing).visibleRows(layout.pickerRows)
                    .keepView(textures).custom(this::choose);
        }
        for (BufferDialog.Control control : layout.controls(redstone, battery, blockShape(), textureLayout())) {
            GuiButton button = control.tab
                    ? new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label)
                    : new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            // Each control's enabled flag is copied from the layout, so whether it is enabled
            // depends on mode, tile kind, shape and texture layout.
            button.field_146124_l = control.enabled;
            field_146292_n.add(button);
        }
    }

    /**
     * The new casing is set on the tile here at once, and the server message also carries the
     * current shape.
     */
    private void choose(int texture) {
        if (battery) {
            TileEntityBattery tile = (TileEntityBattery) status.tile;
            tile.setHousingTexture(texture);
            PacketHandler.INSTANCE.sendToServer(new MessageTankShape(status.field_75152_c, tile.isBlockShape())
                    .withCasing(texture));
        } else {
            TileEntityHexTank tile = (TileEntityHexTank) status.tile;
            tile.setHousingTexture(texture);
            PacketHandler.INSTANCE.sendToServer(new MessageTankShape(status.field_75152_c, tile.isBlockShape())
                    .withCasing(texture));
        }
    }

    @Override
    protected void func_73864_a(int x, int y, int button) throws IOException {
        // The right-click handler runs first for buttons 1 and 2; when it returns true, the click
        // goes no further.
        if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a, 1, 2)) return;
        if (!redstone && textures != null) {
            int previous = textures.selected();
            if (textures.click(x, y, button)) {
                // A click the picker accepts is consumed even when the selection stays the same,
                // but choose only runs and a packet only goes out on a real change.
                if (previous != textures.selected()) choose(textures.selected());
                return;
            }
        }
        super.func_73864_a(x, y, button);
    }

    private int textureLayout() {
        // A battery always reports layout 1.
        return battery ? 1 : ((TileEntityHexTank) status.tile).getMainTextureLayout();
    }

    private boolean blockShape() {
        return battery ? ((TileEntityBattery) status.tile).isBlockShape()
                : ((TileEntityHexTank) status.tile).isBlockShape();
    }

    private String layoutLabel() {
        return BufferDialog.textureLabel(textureLayout());
    }

    private String shapeLabel() {
        return BufferDialog.shapeLabel(blockShape());
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Labels are refreshed on every tick so they follow the tile's state even when it was
        // changed elsewhere.
        for (GuiButton button : field_146292_n) {
            if (button.field_146127_k == 1) button.field_146126_j = shapeLabel();
            else if (button.field_146127_k == 2) button.field_146126_j = layoutLabel();
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 100 || button.field_146127_k == 101) {
            redstone = button.field_146127_k == 101;
            func_73866_w_();
            return;
        }
        // Button 102 is ignored here on purpose, so it does not fall through to the final branch.
        if (button.field_146127_k == 102) return;
        if (button.field_146127_k == 1 && battery) {
            TileEntityBattery tile = (TileEntityBattery) status.tile;
            tile.setBlockShape(!tile.isBlockShape());
            PacketHandler.INSTANCE.sendToServer(new MessageTankShape(status.field_75152_c, tile.isBlockShape()));
            button.field_146126_j = shapeLabel();
        } else if (button.field_146127_k == 1) {
            TileEntityHexTank tile = (TileEntityHexTank) status.tile;
            boolean blocky = !tile.isBlockShape();
            tile.setBlockShape(blocky);
            PacketHandler.INSTANCE.sendToServer(new MessageTankShape(status.field_75152_c, blocky));
            button.field_146126_j = shapeLabel();
        } else if (button.field_146127_k == 2) {
            TileEntityHexTank tile = (TileEntityHexTank) status.tile;
            // Toggles between the two layouts: 1 becomes 2, and any other value, 2 included,
            // becomes 1.
            int layout = tile.getMainTextureLayout() == 1 ? 2 : 1;
            tile.setMainTextureLayout(layout);
            PacketHandler.INSTANCE.sendToServer(new MessageTankShape(status.field_75152_c, tile.isBlockShape())
                    .withLayout(layout));
            button.field_146126_j = layoutLabel();
        } else field_146297_k.field_71439_g.func_71053_j();
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        func_73734_a(field_147003_i, field_147009_r,
                field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xFF18212C);
        if (redstone) return;

        int x = field_147003_i + layout.settingsX;
        int y = field_147009_r + 68;
        int width = 18;
        int height = layout.gaugeHeight;
        func_73734_a(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF98A8B8);
        func_73734_a(x, y, x + width, y + height, 0xFF0C1219);
        // BufferDialog.filled turns values[0] out of values[1] into a pixel height; the bar then
        // grows upward from the gauge's bottom edge.
        int fill = BufferDialog.filled(height, status.values[0], status.values[1]);
        func_73734_a(x, y + height - fill, x + width, y + height,
                battery ? 0xFF62D884 : 0xFF000000 | status.values[2]);
        if (textures != null) textures.draw(field_146289_q, mouseX, mouseY);
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        DialogHeader.logo(0, 0, field_146999_f);
        field_146289_q.func_78276_b(BufferDialog.title(battery), 16, 14, 0xFFFFFF);
        if (redstone) return;
        field_146289_q.func_78276_b("Casing", 12, 56, 0x96A8BA);
        int energy = status.values[0];
        int energyMax = status.values[1];
        field_146289_q.func_78279_b(BufferDialog.amount(energy, energyMax, battery), layout.statusX, 68,
                layout.statusWidth, 0xFFFFFF);
        field_146289_q.func_78276_b(BufferDialog.percent(energy, energyMax), layout.statusX, 90, 0xCDD7E4);
        // Only the first tank property is read; a null contents stack leads to "Mixed fluids"
        // unless the energy value is 0.
        FluidStack stack = battery ? null : ((TileEntityHexTank) status.tile).getTankProperties()[0].getContents();
        Fluid fluid = stack == null ? null : stack.getFluid();
        String state = battery ? "Green port: RF input\nOrange port: RF output"
                : energy == 0 ? "Empty" : fluid == null ? "Mixed fluids"
                : fluid.getLocalizedName(new FluidStack(fluid, 1));
        field_146289_q.func_78279_b(state, layout.statusX, 106, layout.statusWidth, 0xCDD7E4);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // The saved scale is restored and the value reset to -1, so a later init can save the
        // scale again.
        if (previousGuiScale >= 0) {
            field_146297_k.field_71474_y.field_74335_Z = previousGuiScale;
            previousGuiScale = -1;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
