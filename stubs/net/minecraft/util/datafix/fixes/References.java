// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference BLOCK_STATE = reference("block_state");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    private References() {}
    private static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            public String typeName() { return name; }
            public String toString() { return "@" + name; }
        };
    }
}
