/*
 * Runs a client-side self-check for the Utility and Glass door artwork, throwing an
 * IllegalStateException at the first failed condition. For each built-in texture whose ID starts
 * with "utility_door_", run checks its catalog category and mirroring, drives the real picker list
 * and search, and loads the source PNG. It then compares the atlas sprite with that PNG through a
 * GPU read-back, and compares door scene captures before and after the artwork is applied. Reactor
 * artwork also goes through glass, item-settings and X-split checks. Scene PNGs are written into
 * the output directory, and a summary line is printed only when every check passes.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

final class UtilityDoorArtworkChecks {
    /**
     * Counts every call to need, including passing ones, so the summary line reports how many
     * conditions were evaluated in total.
     */
    private static int checks;

    /**
     * Increments the counter before testing, so a failing check is still counted; the reason is
     * prefixed so failures from this suite are recognizable.
     */
    private static void need(boolean ok, String reason) {
        checks++;
        if (!ok) throw new IllegalStateException("Utility Door art: " + reason);
    }

    /**
     * Expects output to be an existing writable directory, since PNGs are written into it with no
     * directory creation; GL work assumes the calling thread owns the client's render context.
     */
    static void run(Minecraft mc, File output) throws Exception {
        int choices = 0;
        int scenes = 0;
        for (int id = 0; id < ScreenHousingTextures.BUILTIN_COUNT; id++) {
            if (!ScreenHousingTextures.IDS[id].startsWith("utility_door_")) continue;
            choices++;
            need(ScreenHousingTextures.category(id).equals("Doors/Utility")
                    && !ScreenHousingTextures.generalTexture(id), "dedicated category/general exclusion");
            need(ScreenHousingTextures.doorArtworkMirror(id, true)
                    && !ScreenHousingTextures.doorArtworkMirror(id, false),
                "paired right-leaf artwork orientation");
            // Every Utility ID must appear in all four picker variants: ordinary and Large, each
            // with screen values 0 and 1.
            for (boolean large : new boolean[]{false, true}) for (int screen = 0; screen < 2; screen++) {
                HousingTextureList options = HousingTextureList.forDoors(
                        screen, 20, 40, 220, -1, large, true);
                // The picker keeps its entries in private fields, so reflection reads options and
                // rows directly rather than relying on rendered output.
                Field field = HousingTextureList.class.getDeclaredField("options");
                field.setAccessible(true);
                need(((Map<?, ?>) field.get(options)).containsKey(id), "ordinary/Large picker eligibility");
                // The click at (25, 47) comes before the typed query, and the row count is read
                // only after all 13 characters of "doors/utility" are sent.
                options.searchClick(25, 47, 0);
                for (char c : "doors/utility".toCharArray()) options.searchKey(c, 0);
                Field rows = HousingTextureList.class.getDeclaredField("rows");
                rows.setAccessible(true);
                // Eighteen rows matches the 18 Utility choices required at the end, so the search
                // must surface exactly that category and nothing else.
                need(((List<?>) rows.get(options)).size() == 18, "actual search isolates Utility category");
                need(options.click(35, 73, 0) && options.selected() >= 0
                        && ScreenHousingTextures.category(options.selected()).equals("Doors/Utility"),
                    "actual category-search row click");
            }
            JsonObject entry = ScreenHousingTextures.entry(id);
            BufferedImage image;
            // The resource is located through the entry's "source" name under textures/blocks, and
            // try-with-resources closes the stream even if decoding fails.
            try (InputStream in = mc.func_110442_L().func_110536_a(new ResourceLocation(
                    "evmevel", "textures/blocks/" + entry.get("source").getAsString() + ".png")).func_110527_b()) {
                image = ImageIO.read(in);
            }
            // Artwork must ship at exactly 128 × 256; the GPU comparison in pixels hard-codes
            // these dimensions, so any other size would misalign it.
            need(image.getWidth() == 128 && image.getHeight() == 256, "native supplied resolution");
            TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(
                ScreenHousingTextures.fullTexture(id));
            // The atlas sprite must report the same 128 × 256 content size as the source file,
            // showing the artwork was not cropped or rescaled when packed.
            need(UnifiedTextureSprites.contentWidth(sprite) == 128
                && UnifiedTextureSprites.contentHeight(sprite) == 256,
                "full artwork retained in square atlas");
            pixels(mc, sprite, image);
            for (boolean large : new boolean[]{false, true}) {
                // A fresh fixture per variant keeps the ordinary and Large scenes independent; the
                // finally block closes it even when a need call throws.
                DoorAppearanceRuntimeChecks.Fixture fixture = new DoorAppearanceRuntimeChecks.Fixture(
                    mc, large, 2, !large);
                try {
                    // The baseline is captured before setFaceTexture and setTextureLayout, so the
                    // diff isolates the effect of selecting this artwork.
                    BufferedImage before = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0f, false);
                    fixture.tile.setFaceTexture(id);
                    fixture.tile.setTextureLayout(0);
                    BufferedImage after = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0f, false);
                    // All 384 × 384 pixels are compared; more than 1000 differing pixels counts as
                    // the artwork being visibly applied.
                    int changed = 0;
                    for (int y = 0; y < 384; y++) for (int x = 0; x < 384; x++) {
                        if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
                    }
                    need(changed > 1000, "actual ordinary/Large selected leaf pixels");
                    int mismatch = 0;
                    int samples = 0;
                    // Compares the left-leaf area, columns 40 to 173 and rows 40 to 343, with the
                    // horizontally opposite pixel, for example x = 40 against x = 343, to confirm
                    // the right leaf mirrors the left.
                    for (int y = 40; y < 344; y++) for (int x = 40; x < 174; x++) {
                        int left = after.getRGB(x, y);
                        int right = after.getRGB(383 - x, y);
                        // Delta sums the absolute red, green and blue differences; for instance
                        // differences of 10, 10 and 11 give 31, which exceeds 30 and counts as a
                        // mismatch.
                        int delta = Math.abs((left >> 16 & 255) - (right >> 16 & 255))
                            + Math.abs((left >> 8 & 255) - (right >> 8 & 255))
                            + Math.abs((left & 255) - (right & 255));
                        if (delta > 30) mismatch++;
                        samples++;
                    }
                    // samples is 304 × 134 = 40736, so the limit is 40736 / 15 = 2715 by integer
                    // division, allowing at most 2714 mismatched pixels.
                    need(mismatch < samples / 15, "actual paired/Large mirrored pixels " + mismatch + "/" + samples);
                    ImageIO.write(after, "png", new File(output, ScreenHousingTextures.IDS[id]
                        + (large ? "-large" : "-ordinary") + ".png"));
                    scenes++;
                    // Reactor artwork gets extra checks on its glass editor, tint rendering and
                    // stored settings.
                    if (ScreenHousingTextures.reactorArtwork(id)) {
                        need(fixture.tile.hasGlass() && fixture.tile.supportsGlassAppearance(),
                            "Reactor advertises glass editor and pane pass");
                        DoorGlassAppearance glass = new DoorGlassAppearance(0xffffffff, 14, 3, 1);
                        fixture.tile.setGlassAppearance(glass);
                        // The tinted capture is diffed against the untinted after image, so only
                        // the glass appearance change is measured.
                        BufferedImage tinted = DoorAppearanceRuntimeChecks.capture(mc, fixture, false, 0f, false);
                        int tintChanges = 0;
                        for (int y = 0; y < 384; y++) for (int x = 0; x < 384; x++)
                            if (after.getRGB(x, y) != tinted.getRGB(x, y)) tintChanges++;
                        need(tintChanges > 500 && fixture.tile.opaqueGlass(),
                            "actual selectable Reactor glass owns opaque depth");
                        // A new tile of the same kind as the fixture receives the fixture's item
                        // settings, proving the glass appearance survives a settings round trip.
                        TileEntitySpaceDoor fresh = large ? new TileEntityLargeProgrammableDoor()
                            : new TileEntitySpaceDoor();
                        fresh.applyItemSettings(fixture.tile.itemSettings());
                        need(fresh.supportsGlassAppearance() && fresh.glassAppearance().equals(glass),
                            "Reactor configured-item glass roundtrip");
                        if (large) {
                            // The solid and glazed meshes must have equal vertex counts in each of
                            // the first four panels, so the glass cut leaves the leaf geometry
                            // intact.
                            StaticSurfaceMesh[] solid = XDoorMeshes.get(fixture.tile, fixture.state, false, 1);
                            StaticSurfaceMesh[] glazed = ReactorDoorGlazing.get(
                                DoorRenderModels.get(fixture.state.func_177230_c(),
                                    fixture.tile.metadata(true, false, 1)).selected(),
                                fixture.tile.glassAppearance(), false,
                                ScreenHousingTextures.doorArtworkMirror(id, false), 1.5).xPanels(0, true);
                            for (int panel = 0; panel < 4; panel++) {
                                need(solid[panel].vertexCount() == glazed[panel].vertexCount(),
                                    "Reactor X-split cut must retain the leaf's sealed depth");
                            }
                            // The settings are edited and re-applied to the fixture's own tile,
                            // switching it into the mode that isXSplit then confirms before the
                            // split scene is captured.
                            NBTTagCompound settings = fixture.tile.itemSettings();
                            settings.func_74768_a("SpaceSlideDirection", 3);
                            settings.func_74757_a("SpaceDoorSliding", true);
                            fixture.tile.applyItemSettings(settings);
                            need(fixture.tile.isXSplit(), "actual Large Reactor X-split mode");
                            BufferedImage split = DoorAppearanceRuntimeChecks.capture(mc, fixture, true, 0.4f, false);
                            ImageIO.write(split, "png", new File(output, "reactor-x-split-large.png"));
                        }
                        ImageIO.write(tinted, "png", new File(output, large ? "reactor-glass-large.png"
                            : "reactor-glass-ordinary.png"));
                    }
                } finally {
                    fixture.close();
                }
            }
        }
        // Glass inventory is counted independently of the Utility loop, using the design numbers
        // 15, 16 and 29 from each catalog entry.
        int glassChoices = 0;
        for (int id = 0; id < ScreenHousingTextures.BUILTIN_COUNT; id++) {
            JsonObject entry = ScreenHousingTextures.entry(id);
            // Entries that are null or have no "design" key are skipped rather than treated as
            // failures.
            if (entry == null || !entry.has("design")
                || (entry.get("design").getAsInt() != 15 && entry.get("design").getAsInt() != 16
                && entry.get("design").getAsInt() != 29)) continue;
            glassChoices++;
            need(ScreenHousingTextures.category(id).equals("Doors/Glass")
                && !ScreenHousingTextures.generalTexture(id), "retained Glass IDs dedicated category");
        }
        // Both totals are checked only after the loops finish, so a missing or extra ID fails even
        // when every individual ID passed.
        need(choices == 18 && glassChoices == 8, "complete Utility/Glass inventory");
        // The constant 589824 equals 18 × 128 × 256, the number of texels compared across all
        // Utility sprites.
        System.out.println("[evmevel][reprolab] utility-door-artwork PASS choices=18 glass8 scenes="
            + scenes + " gpuRGBAwords=589824 checks=" + checks
            + " full128x256/paddedatlas/ordinaryLarge/searchClick/mirroredPolicy");
    }

    // Draws the sprite into an offscreen target and compares every read-back texel with the source image.
    private static void pixels(Minecraft mc, TextureAtlasSprite sprite, BufferedImage image) {
        int width = 128;
        int height = 256;
        // The offscreen target matches the artwork's 128 × 256 size, so each read-back texel lines
        // up with exactly one source pixel.
        Framebuffer buffer = new Framebuffer(width, height, true);
        // Both matrix stacks are pushed here and popped in the finally block, leaving the caller's
        // matrices as they were.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0, width, height, 0.0, -1.0, 1.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        // The state calls inside run after the framebuffer is bound, so they apply to this draw;
        // the try-with-resources object then closes as the block exits.
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            buffer.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179097_i();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179084_k();
            GlStateManager.func_179118_c();
            GlStateManager.func_179129_p();
            GlStateManager.func_179098_w();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            BufferBuilder pass = Tessellator.func_178181_a().func_178180_c();
            pass.func_178969_c(0, 0, 0);
            // U stops at the fraction contentWidth / func_94211_a of its 16-unit range, so only
            // the artwork's own columns are sampled, while V spans the sprite's full bounds.
            float maxU = sprite.func_94214_a(16.0 * UnifiedTextureSprites.contentWidth(sprite) / sprite.func_94211_a());
            pass.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            // The four vertices cover the whole target, mapping the sprite's texture bounds onto
            // the full width and height.
            pass.func_181662_b(0, height, 0).func_187315_a(sprite.func_94209_e(), sprite.func_94210_h()).func_181675_d();
            pass.func_181662_b(width, height, 0).func_187315_a(maxU, sprite.func_94210_h()).func_181675_d();
            pass.func_181662_b(width, 0, 0).func_187315_a(maxU, sprite.func_94206_g()).func_181675_d();
            pass.func_181662_b(0, 0, 0).func_187315_a(sprite.func_94209_e(), sprite.func_94206_g()).func_181675_d();
            Tessellator.func_178181_a().func_78381_a();
            ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                // Read-back rows run bottom-up, so source row y is taken from row height − 1 − y;
                // for example y = 0 reads byte row 255.
                int offset = ((height - 1 - y) * width + x) * 4;
                int rgba = image.getRGB(x, y);
                for (int channel = 0; channel < 4; channel++) {
                    // getRGB returns ARGB while the buffer holds RGBA, so channels 0, 1 and 2
                    // shift by 16, 8 and 0 and channel 3 shifts by 24; a difference of ±1 per
                    // component is tolerated.
                    int expected = rgba >>> (channel == 3 ? 24 : 16 - channel * 8) & 255;
                    need(Math.abs((pixels.get(offset + channel) & 255) - expected) <= 1,
                        "actual full-leaf GPU texel " + sprite.func_94215_i() + " " + x + "," + y
                            + " component=" + channel);
                }
            }
        } finally {
            // Pops in the reverse order of the pushes, then releases the offscreen buffer and
            // binds the client's framebuffer again for normal rendering.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            buffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * The private constructor prevents instantiation; the class is used only through the static
     * run method.
     */
    private UtilityDoorArtworkChecks() {}
}
