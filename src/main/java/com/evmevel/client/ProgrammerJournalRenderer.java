/*
 * Renders a programmer's chip journal as a 320-unit-wide panel laid flat on the block face it
 * points toward. draw picks the chip, applies a cached matrix for the facing and calls contents.
 * contents then draws one of four things: a spinning vehicle shape, a company logo or placeholder
 * text for a chip with no journal, or a journal page with page buttons and a counter. Text that is
 * too wide goes through fitted, which shrinks it rather than cutting it off. GL matrix pushes are
 * always paired with pops in finally blocks, and each path of contents resets the colour and turns
 * off blending before it returns.
 */
package com.evmevel.client;

import com.evmevel.client.constructors.BlueprintPreview;
import com.evmevel.client.constructors.BuilderRecipePreview;
import com.evmevel.items.ItemDesignToken;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.programmer.ProgrammerGeometry;
import com.evmevel.programmer.ProgrammerJournalSurface;
import com.evmevel.programmer.ProgrammerJournalView;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.ProgrammerTransform;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.vehicle.VehicleChip;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;

/** Draws the chip journal on the front face of a programmer. */
public final class ProgrammerJournalRenderer {
    /**
     * One column-major 4x4 matrix per facing, built on first use and reused for every later frame.
     */
    private static final Map<EnumFacing, FloatBuffer> MATRICES = new EnumMap<>(EnumFacing.class);

    /**
     * Columns map panel x, panel y and panel depth to world axes, and the fourth column is the
     * translation. The scales make 320 units × 3.125/1000 = 1.0 ACROSS, and the default height of
     * 136 units × 27/3672 = 1.0 DOWN. The facing's affine turns only the horizontal components; y
     * passes through unchanged.
     */
    private static FloatBuffer matrix(EnumFacing facing) {
        return MATRICES.computeIfAbsent(facing, key -> {
            ProgrammerTransform.Affine affine = ProgrammerGeometry.transform(key);
            Vec3d across = ProgrammerJournalSurface.ACROSS.func_186678_a(3.125D / 1000.0D);
            Vec3d down = ProgrammerJournalSurface.DOWN.func_186678_a(27.0D / 3672.0D);
            Vec3d normal = ProgrammerJournalSurface.NORMAL;
            // The origin is pushed 1/1000 along the normal so the panel sits just in front of the
            // block face and does not flicker against it.
            Vec3d origin = ProgrammerJournalSurface.ORIGIN.func_178787_e(normal.func_186678_a(1.0D / 1000.0D));
            FloatBuffer floats = BufferUtils.createFloatBuffer(16);
            // The normal is scaled by the across length per unit, so depth offsets such as 0.01
            // use the same scale as a horizontal unit.
            double depth = Math.sqrt(across.func_189985_c());
            floats.put(new float[] {
                    (float) (affine.xx * across.field_72450_a + affine.xz * across.field_72449_c),
                    (float) across.field_72448_b,
                    (float) (affine.zx * across.field_72450_a + affine.zz * across.field_72449_c), 0.0f,
                    (float) (affine.xx * down.field_72450_a + affine.xz * down.field_72449_c),
                    (float) down.field_72448_b,
                    (float) (affine.zx * down.field_72450_a + affine.zz * down.field_72449_c), 0.0f,
                    (float) ((affine.xx * normal.field_72450_a + affine.xz * normal.field_72449_c) * depth),
                    (float) (normal.field_72448_b * depth),
                    (float) ((affine.zx * normal.field_72450_a + affine.zz * normal.field_72449_c) * depth), 0.0f,
                    (float) affine.x(origin.field_72450_a, origin.field_72449_c), (float) origin.field_72448_b,
                    (float) affine.z(origin.field_72450_a, origin.field_72449_c), 1.0f });
            // Flipping makes the buffer readable from the start before it is cached.
            floats.flip();
            return floats;
        });
    }

    public static void draw(ProgrammerTile tile, double x, double y, double z) {
        // A vehicle chip in slot 1 takes priority; otherwise slot 2 is shown, vehicle chip or not.
        ItemStack chip = VehicleChip.isVehicle(tile.func_70301_a(1))
                ? tile.func_70301_a(1) : tile.func_70301_a(2);
        boolean vehicle = VehicleChip.isVehicle(chip);
        ProgrammerJournalView view = tile.journalDisplay();
        // Without a journal view, only vehicle chips get drawn here; chip placeholders and logos
        // appear only when the caller reaches contents directly.
        if (view == null && !vehicle) return;
        int page = tile.journalDisplayPage();
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179137_b(x, y, z);
            FloatBuffer transform = matrix(tile.getProgrammerFacing());
            // The buffer is shared through the cache, so its read position is reset before each
            // handoff to GL.
            transform.rewind();
            GlStateManager.func_179110_a(transform);
            contents(chip, view, page);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Uses the default panel height of 136, which is the height the facing matrix maps to one DOWN
     * length.
     */
    static void contents(ItemStack chip, ProgrammerJournalView view, int page) {
        contents(chip, view, page, 136);
    }

    static void contents(ItemStack chip, ProgrammerJournalView view, int page, int height) {
        // The preview angle grows at 1.2 per tick.
        contents(chip, view, page, height, VehicleShapeRenderer.ticks() * 1.2D);
    }

    static void contents(
            ItemStack chip, ProgrammerJournalView view, int page, int height, double angle) {
        boolean vehicle = VehicleChip.isVehicle(chip);
        // Clamps the page into range. An empty page list still gives 0, because max is applied
        // after min.
        if (view != null) page = Math.max(0, Math.min(page, view.pages.size() - 1));
        // Full lightmap brightness keeps the panel readable in the dark. Blending is standard
        // alpha over the source, and the destination alpha is left alone.
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240.0F, 240.0F);
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        RedstoneScreenRenderer.bindWhite();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        RedstoneScreenRenderer.rect(buffer, 0, 0, 320, height, 0.0D, 0xFF000000);
        RedstoneScreenRenderer.rect(buffer, 3, 3, 317, 20, 0.01D, 0xFF152330);
        // Previous and next buttons are lit only when that page exists. For example, page 0 of a
        // three-page journal gets a dim previous button and a lit next button.
        if (!vehicle && view != null)
            RedstoneScreenRenderer.rect(buffer, 6, height - 20, 76, height - 4, 0.01D,
                    page > 0 ? 0xFF23465A : 0xFF121B23);
        if (!vehicle && view != null)
            RedstoneScreenRenderer.rect(buffer, 244, height - 20, 314, height - 4, 0.01D,
                    page + 1 < view.pages.size() ? 0xFF23465A : 0xFF121B23);
        Tessellator.func_178181_a().func_78381_a();
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        if (vehicle) {
            // The vehicle shape is centred between the header bottom (20) and the panel bottom. It
            // is drawn in a 280-wide box that is height minus 31 tall.
            VehicleShapeRenderer.drawChip(VehicleShapeRenderer.shape(chip.func_77978_p()), 160.0F,
                    20.0F + (height - 20) / 2.0F, 280.0F, height - 31, angle, chip);
            fitted(font, VehicleChip.name(chip).isEmpty() ? "Blank Vehicle Chip" : VehicleChip.name(chip),
                    7, 8, 306, 0xC8EEFF);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179084_k();
            return;
        }
        // Master chips with no journal try their company logo first. When a logo is drawn, the
        // text placeholder is skipped.
        if (view == null && ChipJournal.master(chip) && companyLogo(chip, height)) return;
        if (view == null) {
            fitted(font, chip.func_190926_b() ? "Insert a Data Chip"
                    : ChipJournal.master(chip) ? "Master Chip" : "Blank Data Chip", 7, 8, 306, 0xC8EEFF);
            if (!chip.func_190926_b())
                fitted(font, chip.func_82833_r(), 8, 48, 304, 0xE2EDF5);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179084_k();
            return;
        }
        fitted(font, view.title.isEmpty() ? "Untitled Journal" : view.title, 7, 8, 306, 0xC8EEFF);
        if (!view.designs.isEmpty()) {
            // The design list is indexed by the same clamped page number as the text pages.
            String design = view.designs.get(page);
            BlueprintPreview.draw(design, chip, 160.0F, (height - 1) / 2.0F,
                    280.0F, height - 62, (float) angle);
            Item item = Item.field_150901_e.func_82594_a(new ResourceLocation("evmevel", design));
            String label = BuilderRecipePreview.label(design, chip);
            fitted(font, label, 8, height - 31, 304, 0xE2EDF5);
        } else {
            FontRenderer bodyFont = ChipJournal.enchanting(chip)
                    ? Minecraft.func_71410_x().field_71464_q : font;
            List<String> lines = view.pages.get(page).lines;
            // Body lines are spaced 9 units apart from y = 23, just below the header bar.
            for (int i = 0; i < lines.size(); i++)
                fitted(bodyFont, lines.get(i), 8, 23 + i * 9, 304, 0xE2EDF5);
        }
        RedstoneScreenRenderer.text(font, "< Previous", 12, height - 16,
                page > 0 ? 0xC8EEFF : 0x697987);
        RedstoneScreenRenderer.text(font, "Next >", 270, height - 16,
                page + 1 < view.pages.size() ? 0xC8EEFF : 0x697987);
        // The counter is centred from its measured width. For example, a source of "Log" on page 2
        // of 5 reads "Log  2 / 5".
        String counter = view.source + "  " + (page + 1) + " / " + view.pages.size();
        RedstoneScreenRenderer.text(font, counter,
                (320 - font.func_78256_a(counter)) / 2, height - 16, 0xA6BFD0);
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        GlStateManager.func_179084_k();
    }

    // Logo texture index per company metadata, or -1 when no logo texture exists.
    private static final int[] COMPANY_LOGOS = companyLogos();

    private static int[] companyLogos() {
        int[] choices = new int[7];
        Arrays.fill(choices, -1);
        for (int company = 1; company < 7; company++) {
            String id = "corp_" + ItemDesignToken.DESIGNS[company] + "_logo";
            for (int i = 0; i < ScreenHousingTextures.IDS.length; i++)
                if (id.equals(ScreenHousingTextures.IDS[i])) choices[company] = i;
        }
        return choices;
    }

    /**
     * Chips that are not master chips never get a logo. The chip's metadata picks the company
     * index.
     */
    static int companyChoice(ItemStack chip) {
        return ChipJournal.master(chip) ? COMPANY_LOGOS[chip.func_77960_j()] : -1;
    }

    /**
     * Fits the sprite into 304 wide by (height − 16) tall and keeps its aspect ratio, then centres
     * it. For example, with height 136 and aspect 2: w = min(304, 240) = 240, h = 120, x = 40, y =
     * 8.
     */
    private static boolean companyLogo(ItemStack chip, int height) {
        int choice = companyChoice(chip);
        if (choice < 0) return false;
        TextureAtlasSprite sprite =
                Minecraft.func_71410_x().func_147117_R()
                        .func_110572_b(ScreenHousingTextures.fullTexture(choice));
        Minecraft.func_71410_x().func_110434_K()
                .func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        double aspect = UnifiedTextureSprites.aspect(sprite);
        double w = Math.min(304.0D, (height - 16) * aspect);
        double h = w / aspect;
        double x = (320.0D - w) / 2.0D;
        double y = (height - h) / 2.0D;
        BufferBuilder builder = Tessellator.func_178181_a().func_178180_c();
        builder.func_181668_a(7, BlockSurfaceFormat.get());
        // Quad corners run bottom-left, bottom-right, top-right, top-left. Panel y grows downward,
        // so the bottom edge uses the sprite's maximum v. The logo sits at depth 0.02, above the
        // 0.01 bars.
        builder.func_181662_b(x, y + h, 0.02D).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94209_e(), sprite.func_94210_h())
                .func_187314_a(240, 240).func_181663_c(0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(x + w, y + h, 0.02D).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94212_f(), sprite.func_94210_h())
                .func_187314_a(240, 240).func_181663_c(0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(x + w, y, 0.02D).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94212_f(), sprite.func_94206_g())
                .func_187314_a(240, 240).func_181663_c(0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(x, y, 0.02D).func_181669_b(255, 255, 255, 255)
                .func_187315_a(sprite.func_94209_e(), sprite.func_94206_g())
                .func_187314_a(240, 240).func_181663_c(0.0F, 0.0F, 1.0F).func_181675_d();
        Tessellator.func_178181_a().func_78381_a();
        GlStateManager.func_179084_k();
        return true;
    }

    /**
     * Text that fits is drawn as it is. Wider text is scaled evenly about its left and top corner
     * so it fills exactly the width. For example, 400 measured into 306 gives a scale of 0.765.
     */
    private static void fitted(FontRenderer font, String text, int x, int y, int width, int color) {
        int measured = font.func_78256_a(text);
        if (measured <= width) {
            RedstoneScreenRenderer.text(font, text, x, y, color);
            return;
        }
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(x, y, 0.0f);
            float scale = width / (float) measured;
            GlStateManager.func_179152_a(scale, scale, 1.0f);
            RedstoneScreenRenderer.text(font, text, 0, 0, color);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    private ProgrammerJournalRenderer() {
    }
}
