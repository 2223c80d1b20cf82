/*
 * Runs client-side self-checks for the mod's utility items and two tile renderers, throwing
 * IllegalStateException on the first failure and printing a PASS line otherwise. run first checks
 * the access card and data chip creative variants, then shows the Icons screen, renders it once,
 * captures the framebuffer and measures each 16×16 slot. Stacks are rebuilt from the IDS strings
 * on every draw, so IDS order fixes both grid position and check order. checkTankRenderState
 * renders one hex tank and one battery at fixed world positions and verifies that the lightmap and
 * vertex colour are left as they were set.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.items.ItemDesignToken;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class UtilityItemRuntimeChecks {
    /**
     * Must equal the low 24 bits of the slot fill colour drawn by Icons, so any other pixel inside
     * a slot counts as icon ink.
     */
    private static final int BACK = 0x203040;
    /**
     * Entries are "name" or "name:variant": a single-character variant is a metadata number and a
     * longer one is a chip type. There are 54 entries, laid out as 8 rows of 7, and landing_wheel
     * must come before large_landing_wheel.
     */
    private static final String[] IDS = {
        "redstone_transmitter_block", "redstone_receiver_block", "programmable_matter_ingot",
        "programmable_matter_infuser", "programmable_block", "programmable_plate", "infuser_core",
        "battery_block", "hexagonal_fuel_tank", "meridian_drive_core", "vector_fold_array_core", "longburn_drive_core",
        "oculus_drive_core", "standalone_dish_core", "standalone_antenna_core", "paladyne_navigation_core",
        "seyr_navigation_core", "navigation_table_flat", "navigation_table_angled", "assembly_press_core",
        "synthesis_tower_core", "enclosed_gantry_core", "turntable_controller", "turntable_surface",
        "landing_plate", "landing_ski", "gear_extender", "gear_swing_arm", "large_gear_extender", "large_gear_swing_arm",
        "landing_wheel", "large_landing_wheel", "gear_mount", "large_gear_mount", "access_card_slot",
        "data_chip_slot", "access_card:0", "access_card:1", "access_card:2", "access_card:3",
        "access_card:4", "access_card:5", "access_card:6", "data_chip:0", "data_chip:1", "data_chip:2",
        "data_chip:3", "data_chip:4", "data_chip:5", "data_chip:6", "data_chip:journal",
        "data_chip:vehicle", "data_chip:navigation", "data_chip:catalog"};
    /**
     * Expected chip types, in creative order, for the data chip variants that follow the company
     * designs.
     */
    private static final String[] TYPED_CHIPS = {"journal", "vehicle", "navigation", "catalog"};

    /**
     * For example, "access_card:3" gives metadata 3 and "data_chip:vehicle" searches the creative
     * list for that chip type. A two-digit metadata value would be treated as a chip type.
     */
    private static ItemStack stack(int index) {
        String[] parts = IDS[index].split(":");
        Item item = Item.field_150901_e.func_82594_a(new net.minecraft.util.ResourceLocation("evmevel:" + parts[0]));
        if (parts.length == 1) return new ItemStack(item);
        if (parts[1].length() == 1) return new ItemStack(item, 1, Integer.parseInt(parts[1]));
        for (ItemStack candidate : creativeVariants(item))
            if (ItemDesignToken.chipType(candidate).equals(parts[1])) return candidate;
        throw new IllegalStateException("Missing creative chip type " + parts[1]);
    }

    /**
     * Fills a new list with the item's variants for the mod's creative tab, so the order is
     * whatever the item adds.
     */
    private static net.minecraft.util.NonNullList<ItemStack> creativeVariants(Item item) {
        net.minecraft.util.NonNullList<ItemStack> variants = net.minecraft.util.NonNullList.func_191196_a();
        item.func_150895_a(EvmeVel.VANDOR_LABS_TAB, variants);
        return variants;
    }

    static void run(Minecraft mc, File directory) throws Exception {
        // Token variants are checked before any rendering, so a bad token inventory fails without
        // touching the screen.
        for (Item token : new Item[] {ModItems.ACCESS_CARD, ModItems.DATA_CHIP}) checkTokenVariants(mc, token);
        // Kept so the finally block can restore the caller's screen.
        GuiScreen previous = mc.field_71462_r;
        Icons screen = new Icons();
        try {
            mc.func_147108_a(screen);
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            // The screen is drawn once directly and read back straight away, so the capture holds
            // only this frame.
            mc.field_71460_t.func_78478_c();
            screen.func_73863_a(0, 0, 0);
            BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
            // Scan size is one 16-unit slot in framebuffer pixels, so at scale 2 each slot is
            // 32×32. baseline holds the regular wheel's span for the later comparison.
            int scale = new ScaledResolution(mc).func_78325_e(), size = 16 * scale, baseline = 0;
            for (int i = 0; i < IDS.length; i++) {
                int xStart = screen.x(i) * scale, yStart = screen.y(i) * scale, pixels = 0;
                int minX = size, maxX = 0, minY = size, maxY = 0;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Alpha is masked off because BACK carries no alpha byte.
                        boolean ink = (image.getRGB(xStart + x, yStart + y) & 0xffffff) != BACK;
                        if (ink) {
                            pixels++;
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y);
                            maxY = Math.max(maxY, y);
                        }
                        // Ink on any border pixel of the slot fails at once, so icons must keep at
                        // least one pixel of padding.
                        if (ink && (x == 0 || y == 0 || x == size - 1 || y == size - 1))
                            throw new IllegalStateException("Inventory icon touches slot edge: " + IDS[i]);
                    }
                }
                // Span is the larger side of the ink bounding box. With no ink it goes negative,
                // but the coverage check below then fails anyway.
                int span = Math.max(maxX - minX + 1, maxY - minY + 1);
                if (IDS[i].equals("landing_wheel")) baseline = span;
                // Relies on IDS order: baseline is still 0 if the regular wheel has not been
                // scanned yet.
                if (IDS[i].equals("large_landing_wheel") && span <= baseline)
                    throw new IllegalStateException("Large wheel icon must exceed regular wheel");
                // Coverage must be at least 10 pixels and at most 85% of the slot. At scale 2 that
                // is 870.4 of 1024, so 871 pixels fails.
                if (pixels < 10 || pixels > size * size * 0.85)
                    throw new IllegalStateException("Inventory icon coverage: " + IDS[i] + " pixels=" + pixels);
            }
            // Written only when every slot passes.
            ImageIO.write(image, "png", new File(directory, "shot_utility22_items.png"));
        } finally {
            // Runs even on failure, so lighting, colour and the previous screen are restored
            // whichever check throws.
            GlStateManager.func_179140_f();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.func_147108_a(previous);
        }
        System.out.println("[evmevel][reprolab] utility-item-padding PASS all inventory variants including seven cards, seven company chips and four typed chips actual rotated pixels");
    }

    /**
     * The first DESIGNS.length variants are company tokens with metadata equal to their index.
     * Data chips then add one typed chip per TYPED_CHIPS entry, in that order, so a card with 7
     * designs must list 7 variants and a chip 11.
     */
    private static void checkTokenVariants(Minecraft mc, Item token) {
        net.minecraft.util.NonNullList<ItemStack> variants = creativeVariants(token);
        int firstChip = ItemDesignToken.DESIGNS.length;
        boolean data = token == ModItems.DATA_CHIP;
        // A token that is an ItemBlock fails here too, whatever its variant count.
        if (variants.size() != firstChip + (data ? TYPED_CHIPS.length : 0) || token instanceof net.minecraft.item.ItemBlock)
            throw new IllegalStateException("Incorrect non-placeable token inventory " + token.getRegistryName() + ": " + variants);
        for (int i = 0; i < variants.size(); i++) {
            ItemStack variant = variants.get(i);
            if (i < firstChip) {
                // Company tokens must carry no chip type, so typed chips cannot share the first
                // slots.
                if (variant.func_77960_j() != i || !ItemDesignToken.chipType(variant).isEmpty())
                    throw new IllegalStateException("Company token metadata " + token.getRegistryName() + " " + i);
                // Checks that a translation exists for the variant's key with ".name" appended.
                if (!I18n.func_188566_a(variant.func_77977_a() + ".name"))
                    throw new IllegalStateException("Company token translation missing " + token.getRegistryName() + " " + i);
            } else if (!ItemDesignToken.chipType(variant).equals(TYPED_CHIPS[i - firstChip])) {
                throw new IllegalStateException("Typed chip order " + variants);
            }
            IBakedModel model = mc.func_175599_af().func_184393_a(variant, mc.field_71441_e, mc.field_71439_g);
            // A model fails if it is the same instance as the manager's default model, or if it
            // has fewer than two quads for a null state and side.
            if (model == mc.func_175599_af().func_175037_a().func_178083_a().func_174951_a()
                    || model.func_188616_a(null, null, 0).size() < 2)
                throw new IllegalStateException("Missing token model " + variant);
        }
    }

    static void checkTankRenderState(Minecraft mc) {
        // Fixed fixture positions: the tank here and the battery two blocks away on the x axis.
        // Both must already be loaded client-side.
        net.minecraft.util.math.BlockPos pos = new net.minecraft.util.math.BlockPos(146, 21, 120);
        TileEntityHexTank tile = (TileEntityHexTank) mc.field_71441_e.func_175625_s(pos);
        if (tile == null) throw new IllegalStateException("Tank render fixture has not arrived");
        TEHexTank renderer = new TEHexTank();
        renderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
        // Saved so the outer finally can put the real lightmap coordinates back.
        float x = OpenGlHelper.lastBrightnessX, y = OpenGlHelper.lastBrightnessY;
        try {
            // Known lightmap values and white colour are set before rendering, so any change after
            // the renders comes from the renderers.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 80f, 160f);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            renderer.func_192841_a(tile, 0, 0, 0, 0, -1, 1f);
            net.minecraft.util.math.BlockPos batteryPos = new net.minecraft.util.math.BlockPos(144, 21, 120);
            TileEntityBattery battery = (TileEntityBattery) mc.field_71441_e.func_175625_s(batteryPos);
            if (battery == null) throw new IllegalStateException("Battery render fixture has not arrived");
            TEBattery batteryRenderer = new TEBattery();
            batteryRenderer.func_147497_a(TileEntityRendererDispatcher.field_147556_a);
            boolean current = battery.isBlockShape();
            try {
                // Both battery shapes are rendered, so either branch of its renderer can trip the
                // leak checks.
                for (boolean shape : new boolean[] {false, true}) {
                    battery.setBlockShape(shape);
                    batteryRenderer.func_192841_a(battery, 0, 0, 0, 0, -1, 1f);
                }
            } finally {
                // Restores the tile's own shape so the fixture is left as it was found.
                battery.setBlockShape(current);
            }
            if (OpenGlHelper.lastBrightnessX != 80f || OpenGlHelper.lastBrightnessY != 160f)
                throw new IllegalStateException("Tank leaked lightmap state");
            java.nio.FloatBuffer color = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(GL11.GL_CURRENT_COLOR, color);
            // Only the first four floats, RGBA, are read back. Each must be within 0.001 of 1.
            for (int i = 0; i < 4; i++) if (Math.abs(color.get(i) - 1f) > 0.001) throw new IllegalStateException("Tank leaked vertex color");
        } finally {
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, x, y);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        }
        System.out.println("[evmevel][reprolab] utility-render-state PASS color and lightmap restored");
    }

    /**
     * Test screen that draws every IDS stack in a grid of labelled slots; run samples it by the
     * same x and y.
     */
    private static final class Icons extends GuiScreen {
        int x(int i) {
            // Seven columns 30 units apart centred on the screen: column i % 7 minus 3 gives
            // offsets -3 to 3, so i = 10 lands in the middle column.
            return field_146294_l / 2 + (i % 7 - 3) * 30;
        }

        int y(int i) {
            // Row count rounds up, (54 + 6) / 7 = 8, so the 208-unit grid is centred vertically.
            // Row i / 7 steps 26 units, so i = 10 sits at half height minus 104 plus 26.
            return field_146295_m / 2 - ((IDS.length + 6) / 7) * 26 / 2 + i / 7 * 26;
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            GlStateManager.func_179140_f();
            // Full-screen backdrop and title sit outside the slots, so the scan never reads them.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xff101820);
            func_73732_a(field_146289_q, "Matter, machinery, landing gear, cards and chips", field_146294_l / 2, 12,
                0xffffff);
            for (int i = 0; i < IDS.length; i++) {
                // A one-unit border ring around each slot, then the inner fill in the BACK colour.
                func_73734_a(x(i) - 1, y(i) - 1, x(i) + 17, y(i) + 17, 0xff708090);
                func_73734_a(x(i), y(i), x(i) + 16, y(i) + 16, 0xff203040);
            }
            // Item lighting is switched on only for the stack renders and off again afterwards.
            net.minecraft.client.renderer.RenderHelper.func_74520_c();
            for (int i = 0; i < IDS.length; i++) field_146296_j.func_180450_b(stack(i), x(i), y(i));
            net.minecraft.client.renderer.RenderHelper.func_74518_a();
        }
    }
}
