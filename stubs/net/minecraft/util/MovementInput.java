// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

// The movement a player asks for this tick: strafe (left positive), forward, jump and sneak.
public class MovementInput {
    public float field_78902_a;
    public float field_192832_b;
    public boolean field_78901_c;
    public boolean field_78899_d;

    // updatePlayerMoveState
    public void func_78898_a() {
    }
}
