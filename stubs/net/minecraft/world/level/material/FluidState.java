// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;
    FluidState(Fluid fluid, int amount, boolean falling) { this.fluid = fluid; this.amount = amount; this.falling = falling; }
    int amount() { return amount; }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return fluid.isSource(this); }
    public int getAmount() { return fluid.getAmount(this); }
    public boolean isFalling() { return falling; }
    public boolean is(Fluid f) { return fluid == f; }
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return fluid.is(tag); }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> p) {
        if (p == FlowingFluid.FALLING) return (T) Boolean.valueOf(falling);
        // Answers on every state, a source included (giving 8), while Minecraft throws for a
        // property the fluid lacks.
        if (p == FlowingFluid.LEVEL) return (T) Integer.valueOf(amount);
        throw new IllegalArgumentException("Cannot get property " + p + " of " + this);
    }
    @Override public String toString() { return "FluidState{" + fluid + ", amount=" + amount + (falling ? ", falling" : "") + "}"; }
}
