// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantFloat extends FloatProvider {
    private final float value;
    private ConstantFloat(float value) { this.value = value; }
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }
    public float getValue() { return value; }
    public float sample(RandomSource random) { return value; }
    public float getMinValue() { return value; }
    /**
     * Gives value plus one here; in 1.21.1 the maximum equals the constant.
     */
    public float getMaxValue() { return value + 1.0F; }
    public String toString() { return Float.toString(value); }
}
