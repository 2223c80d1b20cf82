/*
 * Renders reference PNGs of the mod's dialogs into a "dialog-gallery" folder and lists each page
 * in pages.tsv. run first checks widget placement through DialogWidgetPlacement.verify and renders
 * a probe screen of adapter widgets to adapter.png. Unless told to stop there, it then opens three
 * held-item editors, a vehicle controller dialog and the GUI ids of each placed block, passing
 * each screen to capturePages. capturePages clicks through tabs chosen by DialogTabTraversal, and
 * capture writes one image and one manifest row per distinct page. The player's held stack,
 * container and open screen are restored in finally blocks, and failures are collected and thrown
 * at the end.
 */
package com.evmevel.client;

import com.evmevel.GuiHandler;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ModItems;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogTabTraversal;
import com.evmevel.ui.DialogWidgetPlacement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Source-rendered inventories of every reachable mod dialog internal page. */
final class SourceDialogGallery {
    /**
     * Reads GuiScreen's private button list by reflection under either field name; capturePages
     * scans it for tab buttons on every step.
     */
    private static List<GuiButton> buttons(GuiScreen gui) {
        return ReflectionHelper.getPrivateValue(GuiScreen.class, gui, "buttonList", "field_146292_n");
    }

    /**
     * Each run of characters outside a-z and 0-9 becomes one hyphen, so "Fuel Tank" gives
     * "fuel-tank"; edge hyphens stay, so " Main!" gives "-main-". The result goes straight into
     * file names.
     */
    private static String slug(String text) {
        return text.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    static void run(Minecraft mc, File output) throws Exception {
        File dir = new File(output, "dialog-gallery");
        // mkdirs is only tried when the directory is missing, and its failure aborts before any
        // file is written.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("Cannot create dialog gallery");
        // For each control verify supplies, builds the matching widget and reports its bounds,
        // label, enabled flag and a click probe to check. Fields are 100 wide, sliders run 0 to 10
        // starting at 5, and every other kind becomes a plain button.
        DialogWidgetPlacement.verify(c -> {
            if (((DialogControl) c).kind == DialogControl.Kind.FIELD) {
                GuiTextField f = ForgeDialogWidgets.field(c, mc.field_71466_p, 100);
                DialogWidgetPlacement.check(c, f.field_146209_f, f.field_146210_g, f.field_146218_h, f.field_146219_i,
                        f.func_146179_b(), true,
                        (mx, my) -> { f.func_146192_a(mx, my, 0); return f.func_146206_l(); });
            } else {
                GuiButton b = ((DialogControl) c).kind == DialogControl.Kind.SLIDER
                        ? ForgeDialogWidgets.slider(c, 0, 10, 5, "Level: ", v -> {})
                        : ForgeDialogWidgets.button(c);
                DialogWidgetPlacement.check(c, b.field_146128_h, b.field_146129_i, b.field_146120_f, b.field_146121_g,
                        b.field_146126_j, b.field_146124_l,
                        (mx, my) -> b.func_146116_c(mc, mx, my));
            }
        });
        // Paints a solid background, then every control of the layout computed for the current
        // screen size, then the header across the top 24 pixels.
        GuiScreen probe = new GuiScreen() {
            @Override
            public void func_73863_a(int mx, int my, float partial) {
                func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF193049);
                for (DialogControl c : DialogWidgetPlacement.page(field_146294_l, field_146295_m).controls()) {
                    if (c.kind == DialogControl.Kind.FIELD) ForgeDialogWidgets.field(c, field_146289_q, 100).func_146194_f();
                    else if (c.kind == DialogControl.Kind.SLIDER) ForgeDialogWidgets.slider(c, 0, 10, 5,
                            "Level: ", v -> {}).func_191745_a(field_146297_k, -1, -1, 0.0F);
                    else ForgeDialogWidgets.button(c).func_191745_a(field_146297_k, -1, -1, 0.0F);
                }
                DialogHeader.logo(0, 0, field_146294_l, 24);
            }
        };
        // Uses the same 427x240 size as capturePages, so the adapter image lines up with the
        // dialog captures.
        probe.func_146280_a(mc, 427, 240);
        ImageIO.write(DialogRenderCapture.image(mc, probe, 427, 240), "png", new File(dir, "adapter.png"));
        // Only the exact value "true" ends the run after the adapter image.
        if ("true".equals(System.getenv("VANDOR_DIALOG_WIDGETS_ONLY"))) return;
        BlockPos at = mc.field_71439_g.func_180425_c().func_177984_a();
        // The prior screen and the player's container are saved here so the finally blocks can put
        // them back.
        GuiScreen prior = mc.field_71462_r;
        Container container = mc.field_71439_g.field_71070_bA;
        GuiHandler handler = new GuiHandler();
        Set<String> visited = new HashSet<>();
        List<String> failures = new ArrayList<>();
        List<Block> blocks = new ArrayList<>(ModBlocks.BLOCKS);
        List<String> preferred = Arrays.asList("programmable_block", "programmable_viewscreen", "hexagonal_fuel_tank");
        // The three preferred blocks sort first in listed order; every other block gets index 3,
        // and the stable sort keeps their registry order.
        blocks.sort(Comparator.comparingInt(b -> { int i = preferred.indexOf(b.getRegistryName().func_110623_a()); return i < 0 ? preferred.size() : i; }));
        Set<String> roles = new HashSet<>();
        // The readable method name is tried first and the alternate name second; setAccessible
        // allows calling it on each screen.
        Method mouse;
        try {
            mouse = GuiScreen.class.getDeclaredMethod("mouseClicked", int.class, int.class, int.class);
        } catch (NoSuchMethodException ignored) {
            mouse = GuiScreen.class.getDeclaredMethod("func_73864_a", int.class, int.class, int.class);
        }
        mouse.setAccessible(true);
        try (java.io.PrintWriter manifest = new java.io.PrintWriter(new File(dir, "pages.tsv"), "UTF-8")) {
            ItemStack held = mc.field_71439_g.func_184614_ca();
            try {
                // Items and GUI ids pair by index; the editors are opened with coordinates 0,0,0
                // while the item is in the main hand, and a null screen is an error.
                Item[] items = { ModItems.PROGRAMMABLE_HELMET, ModItems.DUPLIFIER, ModItems.REDSTONE_TRANSMITTER };
                int[] dialogs = { 13, 7, 29 };
                for (int i = 0; i < items.length; i++) {
                    mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(items[i]));
                    GuiScreen gui = (GuiScreen) handler.getClientGuiElement(dialogs[i], mc.field_71439_g, mc.field_71441_e, 0, 0, 0);
                    if (gui == null) throw new IllegalStateException("Missing held item editor " + items[i].getRegistryName());
                    capturePages(mc, gui, dir, gui.getClass().getSimpleName(), manifest, mouse);
                }
            } finally {
                mc.field_71439_g.func_184611_a(EnumHand.MAIN_HAND, held);
                mc.field_71439_g.field_71070_bA = container;
            }
            capturePages(mc, VehicleControllerDialogChecks.create(true),
                    dir, "GuiVehicleController", manifest, mouse);
            for (Block block : blocks) {
                String name = block.getRegistryName().func_110623_a();
                // Blocks sharing a class count once, unless the name matches the pattern without a
                // screen_ or animated_ prefix, which adds the name. For example, "fuel_tank" gives
                // class/fuel_tank. Three names use the bare name; an already seen role is skipped.
                String role = block.getClass().getName();
                if (name.matches(".*(cockpit|pilot|longburn|maxwell|screen|programmable|console|input|builder|observer|tank|waypoint|rack|slot|coupler).*")
                        && !name.startsWith("screen_") && !name.startsWith("animated_")) role += "/" + name;
                if (name.equals("gear_extender") || name.equals("push_button") || name.equals("rocket_thruster")) role = name;
                if (!roles.add(role)) continue;
                mc.field_71441_e.func_180501_a(at, block.func_176223_P(), 2);
                // The gear dialog is built directly from the tile entity at the placed position.
                if (name.equals("gear_extender") && mc.field_71441_e.func_175625_s(at) instanceof GearTileEntity) {
                    GuiScreen gear = new GuiModularGear(new ContainerModularGear((GearTileEntity) mc.field_71441_e.func_175625_s(at)));
                    capturePages(mc, gear, dir, "GuiModularGear", manifest, mouse);
                    visited.add("GuiModularGear");
                }
                for (int id = 0; id <= 35; id++) {
                    // Ids 7, 13 and 29 were already opened as held-item editors; 11 and 12 are
                    // skipped too. A RuntimeException or null means the id does not apply to this
                    // block.
                    if (id == 7 || id == 13 || id == 29 || id == 11 || id == 12) continue;
                    GuiScreen gui;
                    try {
                        gui = (GuiScreen) handler.getClientGuiElement(id, mc.field_71439_g, mc.field_71441_e, at.func_177958_n(), at.func_177956_o(), at.func_177952_p());
                    } catch (RuntimeException unavailable) { continue; }
                    if (gui == null) continue;
                    String family = gui.getClass().getSimpleName();
                    // The key controls deduplication. Most families are captured once, matching
                    // names get a per-block key, and two redstone channel cases are renamed. For
                    // example, GuiAutopilot opened from "waypoint_x" gives
                    // "GuiAutopilot-waypoint_x".
                    String key = family + (name.matches(".*(cockpit|longburn|maxwell|display_arm|vehicle_controller|battery_block|half_console).*") ? "-" + name : "");
                    if (family.equals("GuiRedstoneChannel") && name.equals("rocket_thruster")) key = "GuiPropulsion";
                    if (family.equals("GuiRedstoneChannel") && name.equals("push_button")) key = "GuiMountedButton";
                    if (family.equals("GuiProgrammableInput")) key = family + "-" + name;
                    if (family.equals("GuiAutopilot")) key = family + "-" + name;
                    if (family.equals("GuiProgrammableWall") && !name.equals("programmable_block")) key = family + "-" + name;
                    if (visited.contains(key)) continue;
                    // Only a success marks the key visited. A failure goes into both the list and
                    // an ERROR row, and the container is reset after each attempt.
                    try { capturePages(mc, gui, dir, key, manifest, mouse); visited.add(key); }
                    catch (Exception ex) { failures.add(key + ": " + ex); manifest.println("ERROR\t" + key + "\t" + ex); }
                    finally { mc.field_71439_g.field_71070_bA = container; }
                }
            }
        } finally {
            mc.func_147108_a(prior);
            mc.field_71439_g.field_71070_bA = container;
        }
        // Checked after restoring state. visited holds only block-loop keys and GuiModularGear, so
        // the held-item and vehicle captures do not count toward the 10.
        if (!failures.isEmpty()) throw new IllegalStateException("Dialog capture failures: " + failures);
        if (visited.size() < 10) throw new IllegalStateException("Incomplete dialog reference capture: " + visited);
    }

    private static void capturePages(Minecraft mc, GuiScreen gui, File dir, String key,
            java.io.PrintWriter manifest, Method mouse) throws Exception {
        gui.func_146280_a(mc, 427, 240);
        Set<String> captured = new HashSet<>();
        DialogTabTraversal walk = new DialogTabTraversal();
        String fallback = "default";
        // A walk longer than 1500 clicks throws rather than looping forever.
        for (int clicks = 0; clicks < 1500; clicks++) {
            Map<String, GuiButton> options = new LinkedHashMap<>();
            List<String> selected = new ArrayList<>();
            // Among visible tab buttons, enabled ones are click candidates keyed by button id, and
            // disabled ones count as selected, so their labels form the page name. For example,
            // "Main" and "Power" give "main-power".
            for (GuiButton tab : buttons(gui)) if (tab.field_146125_m && tab instanceof DialogTabButton) {
                if (tab.field_146124_l) options.put(Integer.toString(tab.field_146127_k), tab);
                else selected.add(slug(tab.field_146126_j));
            }
            // With no tab disabled, the page is named after the last clicked tab, or "default"
            // before any click.
            String page = selected.isEmpty() ? fallback : String.join("-", selected);
            // Only names not seen before are captured, so returning to a page adds no duplicate.
            if (captured.add(page)) capture(mc, gui, dir, key, page, manifest);
            // DialogTabTraversal picks the next tab id from the current page and candidates; null
            // ends the walk.
            String next = walk.next(page, new ArrayList<>(options.keySet()));
            if (next == null) return;
            GuiButton tab = options.get(next);
            fallback = slug(tab.field_146126_j);
            // Clicks with button 0 two pixels inside the tab's top-left corner.
            mouse.invoke(gui, tab.field_146128_h + 2, tab.field_146129_i + 2, 0);
        }
        throw new IllegalStateException("Unbounded notebook transitions for " + key);
    }

    private static void capture(Minecraft mc, GuiScreen gui, File dir, String family, String page,
            java.io.PrintWriter out) throws Exception {
        // Images are named family-page.png, and the manifest row holds family, page and file
        // separated by tabs.
        String file = family + "-" + page + ".png";
        ImageIO.write(DialogRenderCapture.image(mc, gui, gui.field_146294_l, gui.field_146295_m), "png", new File(dir, file));
        out.println(family + "\t" + page + "\t" + file);
    }

    private SourceDialogGallery() {}
}
