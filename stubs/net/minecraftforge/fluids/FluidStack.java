// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fluids;

import java.util.Objects;
import net.minecraft.nbt.NBTTagCompound;

public class FluidStack {
    public int amount;
    public NBTTagCompound tag;
    private final Fluid fluid;

    public FluidStack(Fluid fluid, int amount) {
        // Only a null fluid is refused here. Forge's constructor also throws for a fluid that is
        // not registered in FluidRegistry.
        if (fluid == null) throw new IllegalArgumentException("Cannot create a fluid stack of a null fluid");
        this.fluid = fluid;
        this.amount = amount;
    }
    public FluidStack(Fluid fluid, int amount, NBTTagCompound nbt) {
        this(fluid, amount);
        if (nbt != null) tag = nbt.func_74737_b();
    }
    public FluidStack(FluidStack stack, int amount) { this(stack.getFluid(), amount, stack.tag); }

    public static FluidStack loadFluidStackFromNBT(NBTTagCompound nbt) {
        if (nbt == null) return null;
        String name = nbt.func_74779_i("FluidName");
        if (name == null || FluidRegistry.getFluid(name) == null) return null;
        FluidStack stack = new FluidStack(FluidRegistry.getFluid(name), nbt.func_74762_e("Amount"));
        if (nbt.func_74764_b("Tag")) stack.tag = nbt.func_74775_l("Tag");
        return stack;
    }

    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        nbt.func_74778_a("FluidName", FluidRegistry.getFluidName(getFluid()));
        nbt.func_74768_a("Amount", amount);
        if (tag != null) nbt.func_74782_a("Tag", tag);
        return nbt;
    }

    public final Fluid getFluid() { return fluid; }
    public String getLocalizedName() { return fluid.getLocalizedName(this); }
    public String getUnlocalizedName() { return fluid.getUnlocalizedName(); }
    public FluidStack copy() { return new FluidStack(fluid, amount, tag); }

    public boolean isFluidEqual(FluidStack other) { return other != null && fluid == other.getFluid() && isFluidStackTagEqual(other); }
    private boolean isFluidStackTagEqual(FluidStack other) { return tag == null ? other.tag == null : tag.equals(other.tag); }
    public boolean containsFluid(FluidStack other) { return isFluidEqual(other) && amount >= other.amount; }
    public boolean isFluidStackIdentical(FluidStack other) { return isFluidEqual(other) && amount == other.amount; }
    public static boolean areFluidStackTagsEqual(FluidStack a, FluidStack b) {
        return a == null && b == null || a != null && b != null && a.isFluidStackTagEqual(b);
    }

    /**
     * Leaves the amount out of the hash, unlike Forge's, which mixes the amount in even though
     * equals ignores it.
     */
    @Override public final int hashCode() { return Objects.hash(fluid.getName(), tag); }
    @Override public final boolean equals(Object o) { return o instanceof FluidStack f && isFluidEqual(f); }
    @Override public String toString() { return amount + "x" + fluid.getName(); }
}
