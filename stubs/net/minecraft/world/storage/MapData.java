// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import net.minecraft.nbt.NBTTagCompound;

public class MapData extends WorldSavedData {
    public int field_76201_a, field_76199_b;
    public int field_76200_c;
    public boolean field_186210_e = true, field_191096_f;
    public byte field_76197_d;
    public byte[] field_76198_e = new byte[16384];

    public MapData(String name) { super(name); }
    @Override public void func_76184_a(NBTTagCompound tag) {
        field_76200_c = tag.func_74762_e("dimension");
        field_76201_a = tag.func_74762_e("xCenter");
        field_76199_b = tag.func_74762_e("zCenter");
        field_76197_d = (byte) Math.max(0, Math.min(4, tag.func_74771_c("scale")));
        field_186210_e = !tag.func_150297_b("trackingPosition", 1) || tag.func_74767_n("trackingPosition");
        field_191096_f = tag.func_74767_n("unlimitedTracking");
        byte[] colors = tag.func_74770_j("colors");
        if (colors.length == 16384) field_76198_e = colors;
        else {
            field_76198_e = new byte[16384];
            int w = tag.func_74765_d("width"), h = tag.func_74765_d("height"), ox = (128 - w) / 2, oz = (128 - h) / 2;
            for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
                int xx = x + ox, zz = z + oz;
                if (xx >= 0 && zz >= 0 && xx < 128 && zz < 128 && x + z * w < colors.length) field_76198_e[xx + zz * 128] = colors[x + z * w];
            }
        }
    }
    @Override public NBTTagCompound func_189551_b(NBTTagCompound tag) {
        tag.func_74768_a("dimension", field_76200_c);
        tag.func_74768_a("xCenter", field_76201_a);
        tag.func_74768_a("zCenter", field_76199_b);
        tag.func_74774_a("scale", field_76197_d);
        tag.func_74777_a("width", (short) 128);
        tag.func_74777_a("height", (short) 128);
        tag.func_74773_a("colors", field_76198_e);
        tag.func_74757_a("trackingPosition", field_186210_e);
        tag.func_74757_a("unlimitedTracking", field_191096_f);
        return tag;
    }
    public void func_176054_a(double x, double z, int scale) {
        int i = 128 * (1 << scale);
        field_76201_a = (int) (Math.floor((x + 64.0D) / i) * i + i / 2 - 64);
        field_76199_b = (int) (Math.floor((z + 64.0D) / i) * i + i / 2 - 64);
    }
}
