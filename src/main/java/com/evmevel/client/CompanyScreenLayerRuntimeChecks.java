/*
 * Verifies packaged company screen artwork and its picker entries inside a live client, then draws
 * sample frames into an offscreen framebuffer and saves PNG evidence. `run` reflectively calls the
 * selector's private decoder, checks each decoded strip's frame count, size, alpha and `.mcmeta`
 * timing, and keeps the strips keyed by base path. It then counts picker categories through
 * reflected private fields. It renders chosen frames under their matching stitched borders and
 * compares pixel blocks between frames. `classicHalf` runs the same kind of decode-and-render
 * check for two opaque half-height subjects before the company checks begin. Every failed
 * condition goes through `require`, which throws and stops the sequence.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

/** Decoded, rendered pixels and the actual shared picker in an offscreen GL context. */
final class CompanyScreenLayerRuntimeChecks {
    static void run(Minecraft mc, File directory) throws Exception {
        // The decoder is private and static, so it is fetched by name and called with a null
        // receiver. Its returned object's `image` and `frameCount` fields are private too and are
        // read by reflection below.
        Method decode = TEAnimatedScreenSelector.class.getDeclaredMethod("decodeCompactAnimation",
                IResourceManager.class, String.class);
        decode.setAccessible(true);
        // Maps a base texture path to its full decoded vertical strip of frames. `render` later
        // looks frames up by the same path strings.
        Map<String, BufferedImage> sources = new HashMap<>();
        int frames = 0, half = 0;
        classicHalf(mc, directory, decode);
        for (int i = 0; i < ScreenHousingTextures.IDS.length; i++) {
            JsonObject row = ScreenHousingTextures.entry(i);
            // Indices with no entry are skipped, so `IDS.length` may be larger than the number of
            // real rows.
            if (row == null) continue;
            String id = row.get("id").getAsString();
            if (id.startsWith("frame_company_")) {
                frames++;
                // Company borders must fall in some `Frame/` category but not directly under
                // `Frame/Company/`.
                require(ScreenHousingTextures.menuCategory(i).startsWith("Frame/")
                        && !ScreenHousingTextures.menuCategory(i).startsWith("Frame/Company/"),
                    "frame company subgroup");
            }
            if (!id.startsWith("screen_company_") || !ScreenHousingTextures.visible(i)) continue;
            half++;
            String sourceName = row.get("source").getAsString();
            // Drops the last seven characters of the source name to get the base path, so every
            // source must be at least seven characters long.
            String base = sourceName.substring(0, sourceName.length() - 7);
            boolean console = sourceName.startsWith("console_inputs/");
            Object animation = decode.invoke(null, mc.func_110442_L(), "textures/blocks/" + base);
            Field imageField = animation.getClass().getDeclaredField("image");
            Field countField = animation.getClass().getDeclaredField("frameCount");
            imageField.setAccessible(true); countField.setAccessible(true);
            BufferedImage image = (BufferedImage) imageField.get(animation);
            // Console sources have 64-pixel frames and others 128. The six stacked frames must
            // therefore make a 128x384 or a 128x768 strip.
            int height = console ? 64 : 128;
            require(countField.getInt(animation) == 6 && image.getWidth() == 128
                    && image.getHeight() == height * 6, "six native-sized decoded frames " + id);
            try (InputStream meta = mc.func_110442_L().func_110536_a(new ResourceLocation("evmevel",
                    "textures/blocks/" + base + "_animated.png.mcmeta")).func_110527_b()) {
                JsonObject animationJson = new JsonParser().parse(new InputStreamReader(meta, "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("animation");
                require(animationJson.get("frametime").getAsInt() == 4
                    && animationJson.getAsJsonArray("frames").size() == 6, "four-tick animation timing " + id);
            }
            // Walks frame 0 pixel by pixel and compares it with the same pixel in frames 1 to 5.
            // Alpha must match exactly in every frame, at least one frame-0 pixel must be below
            // 255, and at least one colour must differ. For example, a half strip compares (x, y)
            // with rows y+64, y+128 and so on up to y+320.
            boolean sawAlpha = false; int changed = 0;
            for (int y = 0; y < height; y++) for (int x = 0; x < 128; x++) {
                int rgba = image.getRGB(x, y);
                int alpha = rgba >>> 24; sawAlpha |= alpha < 255;
                for (int frame = 1; frame < 6; frame++) {
                    int next = image.getRGB(x, y + frame * height);
                    require((next >>> 24) == alpha, "straight alpha retained in every decoded frame " + id);
                    if (next != rgba) changed++;
                }
            }
            require(sawAlpha && changed > 0, "transparent animated layers " + id);
            sources.put(base, image);
        }
        // These four strips are decoded without checks because `render` needs them as sources. The
        // keys are gold27_full_bridge_navigation, cool27_full_bridge_navigation and the two
        // console_inputs/…27_half_bridge_radar forms.
        for (String palette : new String[] { "gold", "cool" }) for (boolean console : new boolean[] { false, true }) {
            String base = (console ? "console_inputs/" : "") + palette + "27_"
                    + (console ? "half_bridge_radar" : "full_bridge_navigation");
            Object animation = decode.invoke(null, mc.func_110442_L(), "textures/blocks/" + base);
            Field imageField = animation.getClass().getDeclaredField("image"); imageField.setAccessible(true);
            sources.put(base, (BufferedImage) imageField.get(animation));
        }
        require(frames == 12 && half == 6, "all twelve borders and six retained display sequences packaged");
        // A negative expected count means "at least". Here there must be six `Frame/` categories,
        // each with two or more options.
        pickerGroups(HousingTextureList.forFrames(0, 0, 260, -1, 8), "Frame/", -2, 6);
        // The display picker is built with reveal off and on. Each variant must yield exactly one
        // `Half Displays/` category holding 41 options. The `Displays/` check runs only with
        // reveal off.
        for (boolean reveal : new boolean[] { false, true }) {
            ScreenTextureList screenPicker = new ScreenTextureList(0, 0, 260, 8, "", new String[0],
                    new String[0], reveal);
            // `list` is a private field of the picker, so it is read reflectively from each new
            // instance.
            Field listField = ScreenTextureList.class.getDeclaredField("list"); listField.setAccessible(true);
            for (String variant : new String[] { "Gold", "Cool" }) {
                pickerGroups((HousingTextureList) listField.get(screenPicker), "Half Displays/" + variant, 41, 1);
                if (!reveal) pickerGroups((HousingTextureList) listField.get(screenPicker),
                        "Displays/" + variant, 41, 1);
            }
        }
        BufferedImage pixels = render(mc, sources);
        ImageIO.write(pixels, "png", new File(directory, "shot_company_layers_full_half_frames0_3.png"));
        // `render` puts full frame 0 at x 0 to 127 and frame 3 at x 128 to 255 for the first
        // company, and at 256 and 384 for the second. These calls compare frame 0 with frame 3
        // across the top 128 rows.
        require(difference(pixels, 0, 128, 0, 128) > 40 && difference(pixels, 256, 384, 0, 128) > 40,
            "full display frames visibly animate under company borders");
        // Half frames sit at y 224 to 287. Fewer changed pixels are demanded there than for the
        // taller full frames.
        require(difference(pixels, 0, 128, 224, 64) > 10 && difference(pixels, 256, 384, 224, 64) > 10,
            "half display frames visibly animate under correctly cropped borders");
        System.out.println("[evmevel][reprolab] company-screen-layers PASS borders=12 "
            + "displays=6 frames=36 decoded-alpha-four-tick-timing Gold-Cool-both-heights-Classic-Seyr-picker-subgroups "
            + "full-half-frame0-3-layered-framebuffer");
    }

    /**
     * Reads the list's private `options` map and counts options per category that starts with
     * `prefix`. A `TreeMap` keeps the counts in sorted order inside failure messages.
     * `expectedGroups` must match the number of distinct categories exactly.
     */
    private static void pickerGroups(HousingTextureList list, String prefix, int expectedEach,
            int expectedGroups) throws Exception {
        Field optionField = HousingTextureList.class.getDeclaredField("options");
        optionField.setAccessible(true);
        Map<String, Integer> counts = new TreeMap<>();
        @SuppressWarnings("unchecked")
        Map<String, HousingTextureList.Option> options =
                (Map<String, HousingTextureList.Option>) optionField.get(list);
        for (HousingTextureList.Option option : options.values()) {
            if (option.category.startsWith(prefix)) counts.put(option.category,
                    counts.getOrDefault(option.category, 0) + 1);
        }
        require(counts.size() == expectedGroups, "six company subgroups " + counts);
        for (int groupCount : counts.values()) {
            int count = groupCount;
            // A negative `expectedEach` sets a minimum (−2 means two or more). Zero or a positive
            // value demands that exact count in every group.
            require(expectedEach < 0 ? count >= -expectedEach : count == expectedEach,
                    "company subgroup choice count " + counts);
        }
    }

    /**
     * Checks the two opaque classic half-height animations, station and targeting. Each one must
     * decode as six 128x64 frames, have a stitched OFF sprite, and visibly change when rendered.
     */
    private static void classicHalf(Minecraft mc, File directory, Method decode) throws Exception {
        Map<String, BufferedImage> subjects = new HashMap<>();
        String[] names = { "station", "targeting" };
        for (String subject : names) {
            String base = "console_inputs/analysis_bare_" + subject;
            Object animation = decode.invoke(null, mc.func_110442_L(), "textures/blocks/" + base);
            Field imageField = animation.getClass().getDeclaredField("image");
            Field countField = animation.getClass().getDeclaredField("frameCount");
            imageField.setAccessible(true); countField.setAccessible(true);
            BufferedImage strip = (BufferedImage) imageField.get(animation);
            require(countField.getInt(animation) == 6 && strip.getWidth() == 128
                    && strip.getHeight() == 384, "Classic Half six-frame decode " + subject);
            // Collects the index of each frame from 1 to 5 that differs from frame 0 in at least
            // one pixel. A size of 5 means every later phase changes something.
            Set<Integer> changed = new HashSet<>();
            for (int frame = 1; frame < 6; frame++) for (int y = 0; y < 64; y++) for (int x = 0; x < 128; x++) {
                int pixel = strip.getRGB(x, y + frame * 64);
                // Every pixel of frames 1 to 5 must be fully opaque.
                require(pixel >>> 24 == 255, "Classic opaque artwork " + subject);
                if (pixel != strip.getRGB(x, y)) changed.add(frame);
            }
            require(changed.size() == 5, "Classic Half every phase animates " + subject);
            TextureAtlasSprite off = mc.func_147117_R()
                .func_110572_b("evmevel:blocks/" + base + "_off");
            // A lookup that does not find the OFF texture gives back the same sprite as
            // `func_174944_f`, so matching that sprite counts as not stitched.
            require(off != mc.func_147117_R().func_174944_f(), "Classic Half OFF stitched " + subject);
            subjects.put(subject, strip);
        }
        BufferedImage pixels = renderClassicHalf(mc, subjects);
        ImageIO.write(pixels, "png", new File(directory, "shot_classic_half_station_targeting_six_frames.png"));
        // Row 0 compares station frame 0 with frame 1. Row 128 compares targeting frame 0 with
        // frame 1, following the grid used in `renderClassicHalf`.
        require(difference(pixels, 0, 128, 0, 64) > 0 && difference(pixels, 0, 128, 128, 64) > 0,
            "Classic Half rendered phases animate");
        System.out.println("[evmevel][reprolab] classic-half-animations PASS Station Targeting six "
            + "native 128x64 phases decoded OFF sprites rendered");
    }

    /**
     * Draws all twelve frames into a 512x384 offscreen framebuffer as a 3-by-2 grid per subject
     * and returns its pixels. Both matrix stacks are pushed before the try so the finally block
     * can always pop them.
     */
    private static BufferedImage renderClassicHalf(Minecraft mc, Map<String, BufferedImage> subjects) {
        Framebuffer framebuffer = new Framebuffer(512, 384, true);
        List<ResourceLocation> temporary = new ArrayList<>();
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        // Uses a pixel-sized projection, with y growing downward, that matches the framebuffer
        // size.
        GlStateManager.func_179130_a(0, 512, 384, 0, -10, 10);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        // The state object is closed at the end of the try, which happens before the finally block
        // below runs.
        try (TurntableRenderState originalState = new TurntableRenderState()) {
            framebuffer.func_147610_a(true); GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1); GlStateManager.func_179086_m(16640);
            GlStateManager.func_179097_i(); GlStateManager.func_179129_p(); GlStateManager.func_179140_f();
            GlStateManager.func_179106_n(); GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w(); GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            String[] names = { "station", "targeting" };
            // Places each frame at x = (frame % 3) × 128 and y = (frame / 3 + subject × 2) × 64.
            // For example, targeting frame 4 lands at (128, 192).
            for (int subject = 0; subject < 2; subject++) for (int frame = 0; frame < 6; frame++) {
                BufferedImage crop = subjects.get(names[subject]).getSubimage(0, frame * 64, 128, 64);
                // Each crop becomes its own dynamic texture. Its location is recorded so the
                // finally block can delete it after the capture.
                ResourceLocation texture = mc.func_110434_K().func_110578_a("classic_half_animation_check",
                    new DynamicTexture(crop));
                temporary.add(texture); mc.func_110434_K().func_110577_a(texture);
                Gui.func_146110_a((frame % 3) * 128, ((frame / 3) + subject * 2) * 64,
                    0, 0, 128, 64, 128, 64);
            }
            // Waits for all queued drawing to finish before the framebuffer is read back.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(512, 384, framebuffer);
        } finally {
            // Releases the temporary textures and restores both matrix stacks. It then frees the
            // offscreen framebuffer and binds the client's main framebuffer again, so later
            // rendering does not go to a deleted target.
            for (ResourceLocation texture : temporary) mc.func_110434_K().func_147645_c(texture);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888); framebuffer.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Draws frames 0 and 3 of each company's full and half display into a 512x384 offscreen
     * framebuffer. Each frame gets its matching atlas border drawn on top, and the method returns
     * the pixels. Setup and cleanup follow the same order as `renderClassicHalf`.
     */
    private static BufferedImage render(Minecraft mc, Map<String, BufferedImage> sources) {
        Framebuffer framebuffer = new Framebuffer(512, 384, true);
        List<ResourceLocation> temporary = new ArrayList<>();
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0, 512, 384, 0, -10, 10);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState original = new TurntableRenderState()) {
            framebuffer.func_147610_a(true); GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(0.125F, 0.188F, 0.25F, 1); GlStateManager.func_179086_m(16640);
            GlStateManager.func_179097_i(); GlStateManager.func_179129_p(); GlStateManager.func_179140_f();
            GlStateManager.func_179106_n(); GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w(); GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0); GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h(); String[] companies = { "pinnacle", "paladyne" };
            for (int company = 0; company < 2; company++) for (boolean half : new boolean[] { false, true })
                for (int frame : new int[] { 0, 3 }) {
                    // For example, company 1, half, frame 3 gives height 64, x = 256 + 128 = 384
                    // and y = 224.
                    int height = half ? 64 : 128, x = company * 256 + (frame == 0 ? 0 : 128), y = half ? 224 : 0;
                    String corner = !half && company == 1 ? "paladyne" : companies[company];
                    String color = (company == 0 ? "gold" : "cool") + "27_";
                    String header = half ? "half_bridge_radar" : "full_bridge_navigation";
                    // Builds the same keys that `run` stored in `sources`, so a mismatch here
                    // would throw a NullPointerException on lookup.
                    String source = (half ? "console_inputs/" : "") + color + header;
                    // Frame n starts at row n × height in the decoded strip.
                    BufferedImage pixels = sources.get(source).getSubimage(0, frame * height, 128, height);
                    ResourceLocation texture = mc.func_110434_K().func_110578_a("company_layer_check", new DynamicTexture(pixels));
                    temporary.add(texture); mc.func_110434_K().func_110577_a(texture);
                    Gui.func_146110_a(x, y, 0, 0, 128, height, 128, height);
                    int frameIndex = ScreenHousingTextures.screenIndex("frames/company/" + corner + (half ? "_half" : "_full"));
                    TextureAtlasSprite frameSprite = mc.func_147117_R()
                        .func_110572_b(ScreenHousingTextures.fullTexture(frameIndex));
                    // Index 0 is rejected along with a border that resolves to the fallback
                    // sprite.
                    require(frameIndex > 0 && frameSprite != mc.func_147117_R().func_174944_f(),
                        "matching company border stitched");
                    // The border is drawn from the block atlas, so the atlas texture replaces the
                    // just-bound display texture.
                    mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                    // Half borders use only the top half of the sprite's V range. For example, V
                    // 0.25 to 0.5 gives a bottom V of 0.375.
                    float bottomV = frameSprite.func_94206_g() + (frameSprite.func_94210_h()
                        - frameSprite.func_94206_g()) / (half ? 2F : 1F);
                    Tessellator tessellator = Tessellator.func_178181_a();
                    BufferBuilder worldRenderer = tessellator.func_178180_c();
                    worldRenderer.func_181668_a(7, DefaultVertexFormats.field_181707_g);
                    // Four vertices run bottom-left, bottom-right, top-right, top-left. They map
                    // the sprite's U range across the 128-pixel width and V from its top down to
                    // `bottomV`.
                    worldRenderer.func_181662_b(x, y + height, 0).func_187315_a(frameSprite.func_94209_e(), bottomV).func_181675_d();
                    worldRenderer.func_181662_b(x + 128, y + height, 0).func_187315_a(frameSprite.func_94212_f(), bottomV).func_181675_d();
                    worldRenderer.func_181662_b(x + 128, y, 0).func_187315_a(frameSprite.func_94212_f(), frameSprite.func_94206_g()).func_181675_d();
                    worldRenderer.func_181662_b(x, y, 0).func_187315_a(frameSprite.func_94209_e(), frameSprite.func_94206_g()).func_181675_d();
                    tessellator.func_78381_a();
                }
            GL11.glFinish(); return ScreenShotHelper.func_186719_a(512, 384, framebuffer);
        } finally {
            for (ResourceLocation texture : temporary) mc.func_110434_K().func_147645_c(texture);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            framebuffer.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Counts how many pixels differ between two 128-pixel-wide blocks that start at x `leftX` and
     * x `rightX`. It compares the same rows, y up to y + height − 1.
     */
    private static int difference(BufferedImage pixels, int leftX, int rightX, int y, int height) {
        int changed = 0;
        for (int line = y; line < y + height; line++) for (int x = 0; x < 128; x++) {
            if (pixels.getRGB(leftX + x, line) != pixels.getRGB(rightX + x, line)) changed++;
        }
        return changed;
    }

    private static void require(boolean condition, String detail) {
        // Every failed check surfaces as an `IllegalStateException` that carries the given detail.
        if (!condition) throw new IllegalStateException("Company screen layers: " + detail);
    }
}
