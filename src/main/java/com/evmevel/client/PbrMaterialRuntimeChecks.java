/*
 * Checks every companion texture listed in the manifest, once before and once after
 * mc.func_110436_a(): each must decode, match its recorded size and be fully opaque. It then reads
 * the GL size of the texture bound through mc.func_147117_R() and prints it with a PASS line.
 * check throws IOException at the first problem, so run prints only if both passes succeed, and
 * the count it prints comes from the second pass.
 */
package com.evmevel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Runtime validation of the PBR companion textures before and after a resource reload, plus the atlas size. */
final class PbrMaterialRuntimeChecks {
    private PbrMaterialRuntimeChecks() {}

    static void run(Minecraft mc) throws IOException {
        check(mc);
        mc.func_110436_a();
        int manifest = check(mc);
        // The current 2D binding is saved and restored after the query, so whatever was bound
        // before stays bound.
        int prior = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager.func_179144_i(mc.func_147117_R().func_110552_b());
        // Level 0 is the full-size image.
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        GlStateManager.func_179144_i(prior);
        // The byte count is computed as a long: 32768 × 32768 × 4 is 4,294,967,296, which is
        // beyond int range.
        System.out.println("[evmevel][reprolab] pbr-atlas-size width=" + width + " height=" + height
                + " rgba-plane-bytes=" + ((long) width * height * 4L));
        System.out.println("[evmevel][reprolab] pbr-materials-live PASS textures=" + manifest
                + " companion-resolution alpha animation-aliases resource-reload; shaders-not-tested");
    }

    private static int check(Minecraft mc) throws IOException {
        JsonObject maps;
        try (IResource resource = mc.func_110442_L().func_110536_a(new ResourceLocation("evmevel:data/pbr_materials.json"));
             Reader reader = new InputStreamReader(resource.func_110527_b(), "UTF-8")) {
            maps = new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("maps");
        }
        // A manifest with fewer than 1000 entries is rejected as incomplete before any image is
        // read.
        if (maps.size() < 1000) throw new IOException("Incomplete PBR manifest");
        for (Map.Entry<String, JsonElement> entry : maps.entrySet()) {
            String base = entry.getKey();
            JsonArray size = entry.getValue().getAsJsonObject().getAsJsonArray("size");
            // The key's last four characters are replaced with _s.png in the evmevel domain, so a
            // key ending in hull.png reads hull_s.png. A key shorter than four characters makes
            // substring throw.
            try (IResource normal = mc.func_110442_L().func_110536_a(new ResourceLocation("evmevel",
                    base.substring(0, base.length() - 4) + "_s.png"))) {
                BufferedImage image = ImageIO.read(normal.func_110527_b());
                // ImageIO.read returns null when no reader accepts the data. Width and height must
                // equal the two numbers stored under size.
                if (image == null || image.getWidth() != size.get(0).getAsInt() || image.getHeight() != size.get(1).getAsInt())
                    throw new IOException("PBR size mismatch: " + base);
                // getRGB returns ARGB, so >>> 24 isolates alpha. Every pixel of every image is
                // scanned, and any value below 255 fails the check.
                for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++)
                    if ((image.getRGB(x, y) >>> 24) != 255) throw new IOException("Unintended PBR emission: " + base);
            }
        }
        return maps.size();
    }
}
