// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class FloatProvider implements SampledFloat {
    public abstract float getMinValue();
    public abstract float getMaxValue();
}
