// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

/**
 * Lacks Minecraft's resetProgressAndMessage, so implementers here need not provide it.
 */
public interface IProgressUpdate {
    void func_73721_b(String message);
    void func_73719_c(String message);
    void func_73718_a(int percent);
    void func_146586_a();
}
