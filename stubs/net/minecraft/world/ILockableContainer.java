// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public interface ILockableContainer extends net.minecraft.inventory.IInventory, IInteractionObject {
    boolean func_174893_q_();
    void func_174892_a(LockCode code);
    LockCode func_174891_i();
}
