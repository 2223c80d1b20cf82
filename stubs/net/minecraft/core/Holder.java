// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean isBound();
    Optional<ResourceKey<T>> unwrapKey();
    boolean is(ResourceLocation id);
    boolean is(ResourceKey<T> key);
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        public boolean isBound() { return true; }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public boolean is(ResourceLocation id) { return false; }
        public boolean is(ResourceKey<T> key) { return false; }
        public boolean is(TagKey<T> tag) { return false; }
        public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        public T value() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry"); return value; }
        public boolean isBound() { return value != null; }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public boolean is(ResourceLocation id) { return key.location().equals(id); }
        public boolean is(ResourceKey<T> other) { return key == other; }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        public void bindValue(T value) { this.value = value; }
        public void bindTags(java.util.Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
