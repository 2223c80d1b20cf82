// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;

// A sprite's place in its atlas and its pixel frames; UV math is real, nothing is uploaded.
public class TextureAtlasSprite {
    // 1.12.2
    private final String field_110984_i;
    protected List<int[][]> field_110976_a = new ArrayList<>();
    protected boolean field_130222_e;
    protected int field_110975_c;
    protected int field_110974_d;
    protected int field_130223_c;
    protected int field_130224_d;
    private float field_110979_l;
    private float field_110978_m;
    private float field_110977_n;
    private float field_110980_o;
    protected int field_110973_g;
    protected int field_110983_h;

    // 1.21.1
    private net.minecraft.resources.ResourceLocation atlasLocation;
    private SpriteContents contents;
    private int x;
    private int y;
    private float u0;
    private float u1;
    private float v0;
    private float v1;

    protected TextureAtlasSprite(String spriteName) {
        this.field_110984_i = spriteName;
    }

    protected TextureAtlasSprite(net.minecraft.resources.ResourceLocation atlasLocation, SpriteContents contents,
            int atlasWidth, int atlasHeight, int x, int y) {
        this.field_110984_i = String.valueOf(contents.name());
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
        this.field_130223_c = contents.width();
        this.field_130224_d = contents.height();
        func_110971_a(atlasWidth, atlasHeight, x, y, false);
    }

    // initSprite(atlasWidth, atlasHeight, originX, originY, rotated)
    public void func_110971_a(int atlasWidth, int atlasHeight, int originX, int originY, boolean rotated) {
        this.field_110975_c = originX;
        this.field_110974_d = originY;
        this.field_130222_e = rotated;
        this.field_110979_l = (float) originX / atlasWidth;
        this.field_110978_m = (float) (originX + field_130223_c) / atlasWidth;
        this.field_110977_n = (float) originY / atlasHeight;
        this.field_110980_o = (float) (originY + field_130224_d) / atlasHeight;
    }

    public void func_94217_a(TextureAtlasSprite other) {
        this.field_110975_c = other.field_110975_c;
        this.field_110974_d = other.field_110974_d;
        this.field_130223_c = other.field_130223_c;
        this.field_130224_d = other.field_130224_d;
        this.field_130222_e = other.field_130222_e;
        this.field_110979_l = other.field_110979_l;
        this.field_110978_m = other.field_110978_m;
        this.field_110977_n = other.field_110977_n;
        this.field_110980_o = other.field_110980_o;
    }

    public int func_130010_a() {
        return field_110975_c;
    }

    public int func_110967_i() {
        return field_110974_d;
    }

    public int func_94211_a() {
        return field_130223_c;
    }

    public void func_110966_b(int width) {
        this.field_130223_c = width;
    }

    public int func_94216_b() {
        return field_130224_d;
    }

    public void func_110969_c(int height) {
        this.field_130224_d = height;
    }

    public int getIconWidth() {
        return func_94211_a();
    }

    public int getIconHeight() {
        return func_94216_b();
    }

    public float func_94209_e() {
        return field_110979_l;
    }

    public float func_94212_f() {
        return field_110978_m;
    }

    public float func_94206_g() {
        return field_110977_n;
    }

    public float func_94210_h() {
        return field_110980_o;
    }

    public float getMinU() {
        return func_94209_e();
    }

    public float getMaxU() {
        return func_94212_f();
    }

    public float getMinV() {
        return func_94206_g();
    }

    public float getMaxV() {
        return func_94210_h();
    }

    public float func_94214_a(double u) {
        float span = field_110978_m - field_110979_l;
        return field_110979_l + span * (float) u / 16.0F;
    }

    public float func_94207_b(double v) {
        float span = field_110980_o - field_110977_n;
        return field_110977_n + span * ((float) v / 16.0F);
    }

    public float func_188537_a(float u) {
        float span = field_110978_m - field_110979_l;
        return (u - field_110979_l) / span * 16.0F;
    }

    public float func_188536_b(float v) {
        float span = field_110980_o - field_110977_n;
        return (v - field_110977_n) / span * 16.0F;
    }

    public String func_94215_i() {
        return field_110984_i;
    }

    public int func_110970_k() {
        return field_110976_a.size();
    }

    public void func_110968_a(List<int[][]> frames) {
        this.field_110976_a = frames;
    }

    public int[][] func_147965_a(int index) {
        return field_110976_a.get(index);
    }

    public void func_130103_l() {
        field_110976_a.clear();
    }

    /**
     * Always false here, unlike 1.12.2, which is true when the sprite was loaded with animation
     * metadata.
     */
    public boolean func_130098_m() {
        return false;
    }

    /**
     * Does nothing here, so frames keep only level 0 and the other levels stay null, unlike
     * 1.12.2, which fills each frame's mip levels.
     */
    public void func_110965_a(int frameCount) {
    }

    // loadSprite from a resource: the pixels are read from the image the resource holds.
    public void func_188539_a(IResource resource, int mipmapLevels) throws IOException {
        // Keeps the whole image as one frame, unlike 1.12.2, which reads animation metadata,
        // splits the image into frames and rejects a non-square image without it.
        java.awt.image.BufferedImage image = TextureUtil.func_177053_a(resource.func_110527_b());
        this.field_130223_c = image.getWidth();
        this.field_130224_d = image.getHeight();
        int[][] frame = new int[Math.max(1, mipmapLevels + 1)][];
        frame[0] = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        List<int[][]> frames = new ArrayList<>();
        frames.add(frame);
        this.field_110976_a = frames;
    }

    public boolean hasCustomLoader(IResourceManager manager, net.minecraft.util.ResourceLocation location) {
        return false;
    }

    public boolean load(IResourceManager manager, net.minecraft.util.ResourceLocation location,
            Function<net.minecraft.util.ResourceLocation, TextureAtlasSprite> textureGetter) {
        return true;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + field_110984_i + "', x=" + field_110975_c + ", y=" + field_110974_d
            + ", width=" + field_130223_c + ", height=" + field_130224_d + ", u0=" + field_110979_l + ", u1="
            + field_110978_m + ", v0=" + field_110977_n + ", v1=" + field_110980_o + '}';
    }

    // 1.21.1
    public net.minecraft.resources.ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float fraction) {
        float span = getU1() - getU0();
        return getU0() + span * fraction;
    }

    public float getV(float fraction) {
        float span = getV1() - getV0();
        return getV0() + span * fraction;
    }

    public float uvShrinkRatio() {
        return 4.0F / Math.max(getV1() - getV0(), getU1() - getU0());
    }

    // No pixels are loaded on this side: every texel reads as transparent.
    public int getPixelRGBA(int frame, int x, int y) {
        return 0;
    }

    public String getIconName() {
        return func_94215_i();
    }
}
