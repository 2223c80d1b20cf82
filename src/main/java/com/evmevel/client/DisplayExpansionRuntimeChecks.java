/*
 * Checks every screen-housing choice whose id has one of three prefixes. Its static atlas sprite
 * must be at native size, and console_inputs sources also need an OFF sprite at that size. A
 * private animation decoder must give a six-frame vertical strip, and the GL render of that strip
 * must match it pixel for pixel; each render is saved as a PNG. It then checks that the retired
 * Engineering screen resolves to its replacement for static textures, animation data and crop
 * choice, and that exactly 120 choices, 12 of them wider than 128 pixels, were seen.
 */
package com.evmevel.client;

import com.google.gson.JsonObject;
import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResourceManager;

/**
 * Runtime checks for the expansion screen layouts: native atlas resolution,
 * six-frame strip decoding, and exact equality of every rendered pixel with
 * the selected strip frame.
 */
final class DisplayExpansionRuntimeChecks {
    /**
     * A null entry counts as not being an expansion layout.
     */
    static boolean expansion(JsonObject entry) {
        return entry != null && (entry.get("id").getAsString().startsWith("screen_expansion27_")
                || entry.get("id").getAsString().startsWith("screen_large27_")
                || entry.get("id").getAsString().startsWith("screen_door27_"));
    }

    static void run(Minecraft mc, File output) throws Exception {
        // The decoder is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method decode = TEAnimatedScreenSelector.class.getDeclaredMethod("decodeCompactAnimation",
                IResourceManager.class, String.class);
        decode.setAccessible(true);
        int layouts = 0, large = 0;
        for (int choice = 0; choice < ScreenHousingTextures.IDS.length; choice++) {
            JsonObject entry = ScreenHousingTextures.entry(choice);
            if (!expansion(entry)) continue;
            layouts++;
            // Entries without pixelWidth default to 128. Console input sources are half height, so
            // a 256-wide console source gives 256×128 frames.
            int tile = entry.has("pixelWidth") ? entry.get("pixelWidth").getAsInt() : 128;
            String source = entry.get("source").getAsString();
            // Only a trailing "_static" is removed, giving the root name shared by the OFF sprite
            // and the animation texture path.
            String root = source.replaceFirst("_static$", "");
            boolean half = source.startsWith("console_inputs/");
            int tileHeight = half ? tile / 2 : tile;
            if (tile > 128) large++;

            require(ScreenHousingTextures.visible(choice), "new choice visible " + source);
            TextureAtlasSprite full = mc.func_147117_R().func_110572_b(
                    ScreenHousingTextures.fullTexture(choice));
            // The sprite must differ from the one the atlas returns from its fallback accessor,
            // and its content must be exactly tile by tileHeight pixels.
            require(full != mc.func_147117_R().func_174944_f()
                            && UnifiedTextureSprites.contentWidth(full) == tile
                            && UnifiedTextureSprites.contentHeight(full) == tileHeight,
                    "native static atlas resolution " + source);
            if (half) {
                TextureAtlasSprite off = mc.func_147117_R().func_110572_b(
                        "evmevel:blocks/" + root + "_off");
                require(off != mc.func_147117_R().func_174944_f()
                                && UnifiedTextureSprites.contentWidth(off) == tile
                                && UnifiedTextureSprites.contentHeight(off) == tileHeight,
                        "native OFF resolution " + source);
            }

            // The decoded object's private image and frameCount fields are read by reflection. The
            // strip stacks frames vertically, so it must be tile wide and six frame heights tall.
            Object animation = decode.invoke(null, mc.func_110442_L(), "textures/blocks/" + root);
            Field image = animation.getClass().getDeclaredField("image");
            Field frames = animation.getClass().getDeclaredField("frameCount");
            image.setAccessible(true);
            frames.setAccessible(true);
            BufferedImage strip = (BufferedImage) image.get(animation);
            require(frames.getInt(animation) == 6 && strip.getWidth() == tile
                            && strip.getHeight() == tileHeight * 6,
                    "native six-frame decode " + source);
            // The render lays the frames side by side. For example, with tile 256 and tileHeight
            // 128, frame 2 at x=5, y=7 is actual pixel (517, 7) and strip pixel (5, 263).
            BufferedImage actual = StyleScreenRuntimeChecks.render(
                    mc, Collections.singletonList(strip), tileHeight, "display_expansion");
            for (int frame = 0; frame < 6; frame++) {
                for (int y = 0; y < tileHeight; y++) {
                    for (int x = 0; x < tile; x++) {

                        // Exact integer comparison catches format, channel-order
                        // and translated-frame faults at any native size.
                        if (actual.getRGB(frame * tile + x, y) != strip.getRGB(x, frame * tileHeight + y))
                            require(false, "actual GL pixel parity " + source
                                    + " phase=" + frame);
                    }
                }
            }
            // The screenshot is written only after every pixel of this layout has matched.
            ImageIO.write(actual, "png", new File(output, "shot_expansion_"
                    + root.replace('/', '_') + "_all_six_frames.png"));
        }

        String retiredEngineering = "engineering_screen";
        String retainedEngineering =
                ScreenHousingTextures.canonicalScreen(retiredEngineering);
        // The retired name must map to a different canonical screen that resolves to the same
        // stationary texture location.
        require(!retiredEngineering.equals(retainedEngineering)
                        && ScreenTextureLocations.stationary(retiredEngineering)
                        .equals(ScreenTextureLocations.stationary(retainedEngineering)),
                "Engineering static fallback replacement");
        Method animData = TEAnimatedScreenSelector.class.getDeclaredMethod(
                "animData", String.class);
        animData.setAccessible(true);
        // Compared with ==, so both names must return the same cached animation object, not just
        // equal data.
        require(animData.invoke(null, retiredEngineering)
                        == animData.invoke(null, retainedEngineering),
                "Engineering animation replacement shares cache");
        Method engineering = TEAnimatedScreenSelector.class.getDeclaredMethod(
                "engineeringChoice", int.class);
        engineering.setAccessible(true);
        require(!(Boolean) engineering.invoke(
                null, ScreenHousingTextures.screenIndex("engineering_screen_static")),
                "retired Engineering choice crops retained pixels");
        // The totals are checked only after the loop, so a miscount shows up after all per-layout
        // checks and screenshots have run.
        require(layouts == 120 && large == 12, "120 additions including twelve Large choices");
        System.out.println("[evmevel][reprolab] display-expansion-animations PASS "
                + "layouts=120 frames=720 Large=12 native-128-256-512 decoder "
                + "static-OFF-atlas exact-GL-pixels");
    }

    /**
     * Messages are prefixed so failures from this check can be told apart in a combined report.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Display expansion: " + message);
    }
}
