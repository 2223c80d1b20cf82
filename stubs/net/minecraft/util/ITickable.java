// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

public interface ITickable {
    void func_73660_a();
}
