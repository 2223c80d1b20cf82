// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen.layer;

/** Passes its parent's values through. */
public class GenLayerAddIsland extends GenLayer {
    public GenLayerAddIsland(long seed, GenLayer parent) { super(seed); this.field_75909_a = parent; }
    @Override public int[] func_75904_a(int x, int z, int w, int h) { return field_75909_a.func_75904_a(x, z, w, h); }
}
