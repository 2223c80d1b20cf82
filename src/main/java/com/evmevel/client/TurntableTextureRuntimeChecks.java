/*
 * Exercises turntable surface artwork end to end and throws IllegalStateException at the first
 * failed expectation. run first delegates to SurfaceRenderChecks. It then checks that a controller
 * given the old SurfaceOn/SurfaceOff keys keeps them, that every pair of texture ids survives a
 * surface tile's saved compound, and that each id belongs to the shared Surface catalog with
 * sprites of the expected sizes. Last, it opens GuiProgrammableSurface and GuiTurntable at two
 * screen sizes against the live fixture, reads private members by reflection, and restores the
 * prior screen before printing a PASS line.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerSurface;
import com.evmevel.container.ContainerTurntable;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.turntable.TurntableTextures;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.nbt.NBTTagCompound;

/** End-to-end preservation and GUI interaction for independent native surface states. */
final class TurntableTextureRuntimeChecks {
    /**
     * Every check goes through here, so the first failure aborts run with the reason prefixed and
     * nothing after it executes.
     */
    private static void require(boolean value, String why) {
        if (!value) {
            throw new IllegalStateException("Surface artwork: " + why);
        }
    }

    /**
     * Precondition: the client world must already hold a TileEntityTurntableSurface at the
     * controller's layout root, or the fixture check below fails.
     */
    static void run(Minecraft mc, File output, TileEntityTurntableController controller)
            throws Exception {
        SurfaceRenderChecks.run(mc);
        // The compound holds only the old key names, so the controller is expected to keep both
        // values pending migration rather than drop them.
        NBTTagCompound legacy = new NBTTagCompound();
        legacy.func_74778_a("SurfaceOn", "basalt");
        legacy.func_74778_a("SurfaceOff", "graphite_ivory");
        TileEntityTurntableController old = new TileEntityTurntableController();
        old.func_145839_a(legacy);
        require(old.hasLegacySurfaceAppearance() && old.surfaceOn.equals("basalt")
            && old.surfaceOff.equals("graphite_ivory"),
            "old controller choices retained for deferred migration");

        // Covers every ordered pair, including on equal to off, so N ids give N squared save and
        // reload round trips.
        for (String on : TurntableTextures.IDS) {
            for (String off : TurntableTextures.IDS) {
                TileEntityTurntableSurface surface = new TileEntityTurntableSurface();
                surface.migrateLegacy(on, off);
                TileEntityTurntableSurface copy = new TileEntityTurntableSurface();
                // The copy is rebuilt only from the migrated surface's saved compound, so any
                // value not written fails the check, and textureLayout must come back as 0.
                copy.func_145839_a(surface.func_189517_E_());
                require(copy.surfaceOn.equals(on) && copy.surfaceOff.equals(off)
                    && copy.textureLayout == 0, "independent surface choices and old square layout survive NBT");
            }
        }
        for (String id : TurntableTextures.IDS) {
            // Each id is turned into its catalog choice index, which must fall in the Surface
            // category, be visible and count as a general texture.
            int choice = TurntableTextures.materialChoice(id);
            require("Surface".equals(ScreenHousingTextures.category(choice))
                && ScreenHousingTextures.visible(choice)
                && HousingTextureList.generalTexture(choice), "shared Surface category: " + id);
            for (boolean high : new boolean[] {false, true}) {
                // Each id is checked for both flags: the low sprite must be 64 wide and the high
                // sprite 512.
                require(mc.func_147117_R().func_110572_b(TurntableTextures.texture(id, high))
                    .func_94211_a() == (high ? 512 : 64), "native surface atlas resolution " + id);
            }
        }
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            // This walks the housing catalog in the other direction: each Surface entry maps back
            // to a texture id whose sprites must not be the same object that func_174944_f
            // returns.
            if ("Surface".equals(ScreenHousingTextures.category(i))) {
                for (boolean high : new boolean[] {false, true}) {
                    String id = TurntableTextures.fromMaterialChoice(ScreenHousingTextures.choiceAt(i));
                    require(mc.func_147117_R().func_110572_b(TurntableTextures.texture(id, high))
                        != mc.func_147117_R().func_174944_f(),
                        "all catalog surfaces have 1x1 and joined sprites: " + id);
                }
            }
        }

        // The fixture is looked up at the controller's layout root in the client world, and null
        // means the tile is not present there yet.
        TileEntityTurntableSurface fixture = (TileEntityTurntableSurface) mc.field_71441_e.func_175625_s(
            controller.layout.root);
        require(fixture != null, "live surface fixture synchronized");
        GuiScreen previous = mc.field_71462_r;
        // The GUI's private on and off strings are read reflectively so the test can see which
        // state each choice changed.
        Field on = GuiProgrammableSurface.class.getDeclaredField("on");
        Field off = GuiProgrammableSurface.class.getDeclaredField("off");
        on.setAccessible(true);
        off.setAccessible(true);
        try {
            // Both GUIs are built, laid out and used at 320x240 and then at 460x340, with a fresh
            // surface GUI for each size.
            for (int[] size : new int[][] {{320, 240}, {460, 340}}) {
                GuiProgrammableSurface gui = new GuiProgrammableSurface(new ContainerSurface(fixture));
                gui.field_147002_h.field_75152_c = -81;
                mc.func_147108_a(gui); gui.func_146280_a(mc, size[0], size[1]);
                for (int state = 0; state < 2; state++) {
                    // In the second pass a button with id 0 is sent to the action handler. The
                    // checks then expect choices to edit on instead of off; in the first pass they
                    // edit off.
                    if (state == 1) gui.func_146284_a(new GuiButton(0, 0, 0, ""));
                    for (String id : TurntableTextures.IDS) {
                        // other records the state that must stay unchanged: on while off is edited
                        // in pass 0, and off while on is edited in pass 1.
                        String other = (String) (state == 0 ? on : off).get(gui);
                        int choice = TurntableTextures.materialChoice(id);
                        gui.choose(choice);
                        require((state == 0 ? off : on).get(gui).equals(
                            TurntableTextures.fromMaterialChoice(choice)),
                            "clicked surface texture changes selected state");
                        require((state == 0 ? on : off).get(gui).equals(other),
                            "other surface state preserved");
                    }
                    // Choice 9 is tried outside the id loop and must still be stored, as its
                    // mapped id, in the state being edited.
                    gui.choose(9);
                    require((state == 0 ? off : on).get(gui).equals(
                        TurntableTextures.fromMaterialChoice(9)),
                        "standard block artwork selectable on surface");
                }
                GuiTurntable controls = new GuiTurntable(new ContainerTurntable(controller));
                mc.func_147108_a(controls); controls.func_146280_a(mc, size[0], size[1]);
                // The private values method returns the compound the controller GUI builds, and
                // that compound must lack both artwork keys.
                Method values = GuiTurntable.class.getDeclaredMethod("values");
                values.setAccessible(true);
                NBTTagCompound settings = (NBTTagCompound) values.invoke(controls);
                require(!settings.func_74764_b("SurfaceOn") && !settings.func_74764_b("SurfaceOff"),
                    "controller no longer configures artwork");
            }
        } finally {
            // Puts back whatever screen was open before, even after a failed check.
            mc.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] turntable-textures PASS surface-owned"
            + "196 saved pairs "
            + "legacy migration defaults14"
            + " shared Surface materials high/low atlases independent surface states main catalog "
            + "controller controls separated");
    }
}
