// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.network;

import java.util.Optional;
import java.util.function.Function;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }
    public static Filterable<String> from(FilteredText text) { return new Filterable<>(text.raw(), text.isFiltered() ? Optional.of(text.filteredOrEmpty()) : Optional.empty()); }
    public T get(boolean filter) { return filter ? filtered.orElse(raw) : raw; }
    public <U> Filterable<U> map(Function<T, U> f) { return new Filterable<>(f.apply(raw), filtered.map(f)); }
}
