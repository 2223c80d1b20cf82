// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public class SoundType {
    public static final SoundType field_185848_a = of("wood", 1.0F, 1.0F);
    public static final SoundType field_185849_b = of("gravel", 1.0F, 1.0F);
    public static final SoundType field_185850_c = of("grass", 1.0F, 1.0F);
    public static final SoundType field_185851_d = of("stone", 1.0F, 1.0F);
    public static final SoundType field_185852_e = of("metal", 1.0F, 1.5F);
    public static final SoundType field_185853_f = of("glass", 1.0F, 1.0F);
    public static final SoundType field_185854_g = of("cloth", 1.0F, 1.0F);
    public static final SoundType field_185855_h = of("sand", 1.0F, 1.0F);
    public static final SoundType field_185856_i = of("snow", 1.0F, 1.0F);
    public static final SoundType field_185857_j = of("ladder", 1.0F, 1.0F);
    public static final SoundType field_185858_k = of("anvil", 0.3F, 1.0F);
    public static final SoundType field_185859_l = of("slime", 1.0F, 1.0F);

    public final float field_185860_m, field_185861_n;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.field_185860_m = volume; this.field_185861_n = pitch;
        this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }
    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, ev(name, "break"), ev(name, "step"), ev(name, "place"), ev(name, "hit"), ev(name, "fall"));
    }
    /**
     * Each call builds a new SoundEvent from the name, unlike Minecraft, whose sound types share
     * the registered instances from its sound-event list.
     */
    private static SoundEvent ev(String name, String what) { return new SoundEvent(new ResourceLocation("block." + name + "." + what)); }

    public float func_185843_a() { return field_185860_m; }
    public float func_185847_b() { return field_185861_n; }
    public SoundEvent func_185845_c() { return breakSound; }
    public SoundEvent func_185844_d() { return stepSound; }
    public SoundEvent func_185841_e() { return placeSound; }
    public SoundEvent func_185846_f() { return hitSound; }
    public SoundEvent func_185842_g() { return fallSound; }
}
