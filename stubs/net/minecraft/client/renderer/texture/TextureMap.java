// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

// The block atlas: sprites are placed on shelves of a 4096x4096 atlas as they are registered (or first asked
// for), with their pixels read through the resource manager (the mod's textures) when present; nothing is uploaded.
public class TextureMap extends AbstractTexture {
    public static final ResourceLocation field_174945_f = new ResourceLocation("missingno");
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_BLOCKS_TEXTURE = field_110575_b;
    private static final int SIZE = 4096;
    private final String field_94254_c;
    private final Map<String, TextureAtlasSprite> field_110574_e = new LinkedHashMap<>();
    private final Map<String, TextureAtlasSprite> field_94252_e = new LinkedHashMap<>();
    private final List<TextureAtlasSprite> field_94258_i = new ArrayList<>();
    private final TextureAtlasSprite field_94249_f;
    private int field_147636_j;
    private int shelfX;
    private int shelfY;
    private int shelfHeight;

    public TextureMap(String basePath) {
        this.field_94254_c = basePath;
        this.field_94249_f = new TextureAtlasSprite("missingno") { };
        field_94249_f.func_110966_b(16);
        field_94249_f.func_110969_c(16);
        place(field_94249_f);
    }

    public void func_147633_a(int mipmapLevels) {
        this.field_147636_j = mipmapLevels;
    }

    public TextureAtlasSprite func_174942_a(ResourceLocation location) {
        String name = location.toString();
        TextureAtlasSprite sprite = field_110574_e.get(name);
        if (sprite == null) {
            sprite = new TextureAtlasSprite(name) { };
            field_110574_e.put(name, sprite);
            field_94252_e.put(name, sprite);
            load(sprite, location);
        }
        return sprite;
    }

    public boolean setTextureEntry(TextureAtlasSprite entry) {
        String name = entry.func_94215_i();
        if (field_110574_e.containsKey(name)) return false;
        field_110574_e.put(name, entry);
        field_94252_e.put(name, entry);
        load(entry, new ResourceLocation(name));
        return true;
    }

    public TextureAtlasSprite getTextureExtry(String name) {
        return field_110574_e.get(name);
    }

    public TextureAtlasSprite func_110572_b(String name) {
        TextureAtlasSprite sprite = field_94252_e.get(name);
        // An unknown name is registered and loaded here, while Minecraft's version returns the
        // missing sprite instead.
        if (sprite == null) sprite = func_174942_a(new ResourceLocation(name));
        return sprite;
    }

    public TextureAtlasSprite func_174944_f() {
        return field_94249_f;
    }

    public TextureAtlasSprite getMissingSprite() {
        return field_94249_f;
    }

    /**
     * This is empty here, but Minecraft's version loads, stitches and uploads every registered
     * sprite at this point.
     */
    @Override
    public void func_110551_a(IResourceManager manager) throws IOException {
    }

    public String func_94251_a() {
        return field_94254_c;
    }

    private static IResourceManager resources() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        return mc == null ? null : mc.func_110442_L();
    }

    private void load(TextureAtlasSprite sprite, ResourceLocation location) {
        IResourceManager manager = resources();
        if (sprite.hasCustomLoader(manager, location)) {
            sprite.load(manager, location, l -> func_110572_b(l.toString()));
        } else {
            readPixels(manager, sprite, location);
        }
        if (sprite.func_110970_k() > 1) field_94258_i.add(sprite);
        if (sprite.func_94211_a() <= 0 || sprite.func_94216_b() <= 0) {
            sprite.func_110966_b(16);
            sprite.func_110969_c(16);
        }
        place(sprite);
    }

    private void readPixels(IResourceManager manager, TextureAtlasSprite sprite, ResourceLocation location) {
        ResourceLocation file = new ResourceLocation(location.func_110624_b(),
            field_94254_c + "/" + location.func_110623_a() + ".png");
        try (InputStream in = manager != null ? manager.func_110536_a(file).func_110527_b()
                : TextureMap.class.getClassLoader().getResourceAsStream("assets/" + file.func_110624_b() + "/" + file.func_110623_a())) {
            if (in == null) return;
            BufferedImage image = TextureUtil.func_177053_a(in);
            int w = image.getWidth();
            int h = image.getHeight();
            // A tall image is cut into square frames even without animation metadata, which
            // Minecraft needs before it splits frames.
            int frameHeight = h > w && h % w == 0 ? w : h;
            List<int[][]> frames = new ArrayList<>();
            for (int y = 0; y + frameHeight <= h; y += frameHeight) {
                // Only mip level 0 is filled and the other slots stay null, whereas Minecraft
                // generates the smaller levels.
                int[][] mips = new int[field_147636_j + 1][];
                mips[0] = image.getRGB(0, y, w, frameHeight, null, 0, w);
                frames.add(mips);
            }
            sprite.func_110966_b(w);
            sprite.func_110969_c(frameHeight);
            sprite.func_110968_a(frames);
        } catch (IOException e) {
            // Unreadable image: the sprite keeps no pixels.
        }
    }

    private void place(TextureAtlasSprite sprite) {
        int w = sprite.func_94211_a();
        int h = sprite.func_94216_b();
        if (shelfX + w > SIZE) {
            shelfX = 0;
            shelfY += shelfHeight;
            shelfHeight = 0;
        }
        sprite.func_110971_a(SIZE, SIZE, shelfX, shelfY, false);
        shelfX += w;
        shelfHeight = Math.max(shelfHeight, h);
    }

    public TextureAtlasSprite getAtlasSprite(String name) {
        return func_110572_b(name);
    }
}
