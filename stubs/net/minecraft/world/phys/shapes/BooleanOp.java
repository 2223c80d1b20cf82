// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp TRUE = (a, b) -> true;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp NOT_SAME = (a, b) -> a != b;
    boolean apply(boolean a, boolean b);
}
