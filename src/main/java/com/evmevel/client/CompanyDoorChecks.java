/*
 * Checks that each of six companies' three door designs is reachable in the housing menu and
 * picker and ships as a 128 by 256 texture with alpha. It also checks that each design renders
 * visibly through the shared door fixture, and writes screenshots to the output folder. For each
 * of the 18 designs it checks paired leaves for mirror symmetry, then renders a normal and a large
 * single leaf before and after selecting the design. It checks the handle side on the normal
 * standard design, and for Light designs compares renders with CompanyDoorGlazing off and on.
 * Every fixture is closed in a finally block, and failures throw through require.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

final class CompanyDoorChecks {
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException("company doors: " + why); }

    static void run(Minecraft mc, File output) throws Exception {
        // companies and labels are parallel arrays: the design at folder companies[i] must appear
        // in the menu under Doors/ plus labels[i].
        String[] companies = {"pinnacle", "ashiro_mai", "paladyne", "vektor", "seyr", "vandor"};
        String[] labels = {"Pinnacle", "Ashiro-Mai", "Paladyne", "Vektor", "Seyr", "Vandor"};
        int cases = 0;
        for (int company = 0; company < companies.length; ++company) for (String design
                : new String[] {"standard", "security", "light"}) {
            int choice = ScreenHousingTextures.screenIndex("company_doors/" + companies[company] + "/" + design);
            // A result of zero or below from screenIndex counts as a missing design.
            require(choice > 0 && ("Doors/" + labels[company]).equals(ScreenHousingTextures.menuCategory(choice)),
                    "company submenu missing");
            for (int detail = 0; detail < 3; ++detail) {
                HousingTextureList picker = HousingTextureList.forDoors(detail, 20, 40, 220, choice);
                // options is private, so it is read by reflection to confirm the choice is both
                // present and selected at each of the three picker sizes.
                Field field = HousingTextureList.class.getDeclaredField("options");
                field.setAccessible(true);
                require(((Map<?, ?>) field.get(picker)).containsKey(choice) && picker.selected() == choice,
                        "new design absent from picker size " + detail);
            }
            BufferedImage source;
            try (InputStream in = mc.func_110442_L().func_110536_a(new ResourceLocation("evmevel",
                    "textures/blocks/company_doors/" + companies[company] + "/" + design + ".png")).func_110527_b()) {
                source = ImageIO.read(in);
            }
            // The shipped texture must be exactly 128 wide and 256 tall and have an alpha channel.
            require(source.getWidth() == 128 && source.getHeight() == 256 && source.getColorModel().hasAlpha(),
                    "standard door resolution/alpha");
            if (design.equals("light")) {
                int transparent = 0;
                for (int y = 0; y < 256; ++y) {
                    for (int x = 0; x < 128; ++x) {
                        // The top byte of each ARGB value is alpha; pixels below 20 count as
                        // window openings, and there must be more than 50 of them.
                        if ((source.getRGB(x, y) >>> 24) < 20) ++transparent;
                    }
                }
                require(transparent > 50, "authored Light window openings lost alpha");
            }
            paired(mc, output, choice, companies[company] + "-" + design);
            for (boolean large : new boolean[] {false, true}) {
                DoorAppearanceRuntimeChecks.Fixture fixture = new DoorAppearanceRuntimeChecks.Fixture(mc, large, 2);
                try {
                    BufferedImage before = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0, false);
                    fixture.tile.setFaceTexture(choice);
                    fixture.tile.setTextureLayout(0);
                    BufferedImage selected = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0, false);
                    int difference = 0;
                    // Compares a 384 by 384 area of both captures; more than 1000 changed pixels
                    // means the design reached the leaf renderer.
                    for (int y = 0; y < 384; ++y) for (int x = 0; x < 384; ++x) {
                        if (before.getRGB(x, y) != selected.getRGB(x, y)) ++difference;
                    }
                    require(difference > 1000, "company artwork invisible in real leaf renderer");
                    if (!large && design.equals("standard")) handleOnRight(selected, companies[company]);
                    ImageIO.write(selected, "png", new File(output, "company-door-" + companies[company]
                            + "-" + design + (large ? "-large" : "") + ".png"));

                    // One count per design and size, so a full pass reaches 36.
                    ++cases;
                    if (design.equals("light")) {
                        require(fixture.tile.hasCompanyGlass() && fixture.tile.shouldRenderInPass(1),
                                "Light artwork participates in translucent glazing pass");
                        for (int direction : new int[] {0, 3}) for (float progress : new float[] {0F, 0.6F}) {
                            fixture.tile.configure(2, 1, true, direction, true, true, false, 0, false);
                            BufferedImage clear;
                            // Glazing is off only for the clear capture and is switched back on in
                            // finally, so a failed capture cannot leave it disabled for later
                            // renders.
                            try {
                                CompanyDoorGlazing.enabled = false;
                                clear = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, progress, false);
                            } finally { CompanyDoorGlazing.enabled = true; }
                            BufferedImage glazed = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, progress, false);
                            int reflections = 0;
                            for (int y = 0; y < 384; ++y) for (int x = 0; x < 384; ++x) {
                                if (clear.getRGB(x, y) != glazed.getRGB(x, y)) ++reflections;
                            }
                            // More than 40 pixels must differ between clear and glazed renders,
                            // for directions 0 and 3, both at rest and at progress 0.6.
                            require(reflections > 40, "faint glazing visible at rest/in motion company="
                                    + companies[company] + " size=" + large + " pose=" + progress
                                    + " pixels=" + reflections);
                            ImageIO.write(glazed, "png", new File(output, "company-glass-"
                                    + companies[company] + (large ? "-large" : "") + "-" + direction + "-"
                                    + progress + ".png"));
                        }
                    }
                } finally { fixture.close(); }
            }
        }
        System.out.println("[evmevel][reprolab] company-doors PASS designs=18 rendered=" + cases
                + " six-company-subfolders all-picker-sizes alpha-windows native128x256 normal/large sliding/X"
                + " closed/moving native-glass shimmer screenshots");
    }

    /**
     * Counts LED-coloured pixels in rows 140 to 239, columns 75 to 139, and in the mirrored
     * columns on the right; a 384-wide capture puts those at 244 to 308. Each of pinnacle, vektor
     * and vandor has its own colour rule, and the rest share a rule of high green and blue with
     * low red. The right side must exceed the left by more than 4.
     */
    private static void handleOnRight(BufferedImage image, String company) {
        int left = 0, right = 0;
        for (int y = 140; y < 240; ++y) for (int x = 75; x < 140; ++x) for (int hand = 0; hand < 2; ++hand) {
            int color = image.getRGB(hand == 0 ? x : image.getWidth() - 1 - x, y);
            int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
            boolean led = company.equals("pinnacle") ? (b > 140 && r > 100 && g < 130) : company.equals("vektor") ? (r > 150 && g > 80 && b < 70)
                    : company.equals("vandor") ? (r > 210 && g > 120 && b < 100) : (g > 160 && b > 160 && r < 130);
            if (led) { if (hand == 0) ++left; else ++right; }
        }
        require(right > left + 4, "single leaf handle must be on the right: "
                + company + " left=" + left + " right=" + right);
    }

    private static void paired(Minecraft mc, File output, int choice, String name) throws Exception {
        for (boolean large : new boolean[] {false, true}) {
            DoorAppearanceRuntimeChecks.Fixture fixture = new DoorAppearanceRuntimeChecks.Fixture(mc, large, 2, !large);
            try {
                fixture.tile.setFaceTexture(choice);
                for (int layout = 0; layout < 3; ++layout) {
                    fixture.tile.setTextureLayout(layout);
                    BufferedImage image = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0, false);
                    int different = 0, total = 0;
                    // Compares columns 40 to 173 over rows 40 to 343 with their horizontal mirror;
                    // a pixel mismatches when its summed red, green and blue differences exceed
                    // 30.
                    for (int y = 40; y < 344; ++y) for (int x = 40; x < 174; ++x) {
                        int pixel = image.getRGB(x, y), mirrored = image.getRGB(image.getWidth() - 1 - x, y);
                        int delta = Math.abs(((pixel >> 16) & 255) - ((mirrored >> 16) & 255))
                                + Math.abs(((pixel >> 8) & 255) - ((mirrored >> 8) & 255))
                                + Math.abs((pixel & 255) - (mirrored & 255));
                        if (delta > 30) ++different;
                        ++total;
                    }
                    // Fewer than one in fifteen samples may mismatch: 304 rows by 134 columns is
                    // 40736 samples, so the count must stay below 2715.
                    require(different < total / 15, "paired company leaves must mirror " + name + " large="
                            + large + " layout=" + layout + " mismatched=" + different + "/" + total);
                    // Only the layout 0 render is saved for each size.
                    if (layout == 0) ImageIO.write(image, "png", new File(output,
                            "company-paired-" + name + (large ? "-large" : "") + ".png"));
                }
            } finally { fixture.close(); }
        }
    }

    private CompanyDoorChecks() { }
}
