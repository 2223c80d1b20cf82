// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);
    Class<? extends B> getBaseClass();
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B v) { return type.isInstance(v) ? type.cast(v) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }
}
