// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.vertex;

import net.minecraft.client.renderer.vertex.VertexFormatElement.EnumType;
import net.minecraft.client.renderer.vertex.VertexFormatElement.EnumUsage;

public class DefaultVertexFormats {
    public static final VertexFormatElement field_181713_m = new VertexFormatElement(0, EnumType.FLOAT, EnumUsage.POSITION, 3);
    public static final VertexFormatElement field_181714_n = new VertexFormatElement(0, EnumType.UBYTE, EnumUsage.COLOR, 4);
    public static final VertexFormatElement field_181715_o = new VertexFormatElement(0, EnumType.FLOAT, EnumUsage.UV, 2);
    public static final VertexFormatElement field_181716_p = new VertexFormatElement(1, EnumType.SHORT, EnumUsage.UV, 2);
    public static final VertexFormatElement field_181717_q = new VertexFormatElement(0, EnumType.BYTE, EnumUsage.NORMAL, 3);
    public static final VertexFormatElement field_181718_r = new VertexFormatElement(0, EnumType.BYTE, EnumUsage.PADDING, 1);

    public static final VertexFormat field_176600_a = of(field_181713_m, field_181714_n, field_181715_o, field_181716_p);
    public static final VertexFormat field_176599_b = of(field_181713_m, field_181714_n, field_181715_o, field_181717_q, field_181718_r);
    public static final VertexFormat field_181703_c = of(field_181713_m, field_181715_o, field_181717_q, field_181718_r);
    public static final VertexFormat field_181704_d = of(field_181713_m, field_181715_o, field_181714_n, field_181716_p);
    public static final VertexFormat field_181705_e = of(field_181713_m);
    public static final VertexFormat field_181706_f = of(field_181713_m, field_181714_n);
    public static final VertexFormat field_181707_g = of(field_181713_m, field_181715_o);
    public static final VertexFormat field_181708_h = of(field_181713_m, field_181717_q, field_181718_r);
    public static final VertexFormat field_181709_i = of(field_181713_m, field_181715_o, field_181714_n);
    public static final VertexFormat field_181710_j = of(field_181713_m, field_181715_o, field_181717_q, field_181718_r);
    public static final VertexFormat field_181711_k = of(field_181713_m, field_181715_o, field_181716_p, field_181714_n);
    public static final VertexFormat field_181712_l = of(field_181713_m, field_181715_o, field_181714_n, field_181717_q, field_181718_r);
    public static final VertexFormat BLOCK = field_176600_a;
    public static final VertexFormat POSITION_TEX = field_181707_g;

    private static VertexFormat of(VertexFormatElement... elements) {
        VertexFormat f = new VertexFormat();
        for (VertexFormatElement e : elements) f.func_181721_a(e);
        return f;
    }
}
