// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Data components by type. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());
    /** A map of component id to value; parsing fails on unknown ids and on components that are not saved. */
    Codec<DataComponentMap> CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (TypedDataComponent<?> c : input) {
                Codec codec = c.type().codec();
                if (codec == null) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(c.type());
                DataResult<T> v = codec.encodeStart(ops, c.value());
                if (v.isError()) return v;
                // A component type that is not in DATA_COMPONENT_TYPE gets the key "null" here,
                // because String.valueOf turns the null id into that text; Minecraft's registry
                // codec fails the encode for an unregistered type instead.
                out.put(ops.createString(String.valueOf(id)), v.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
        public <T> DataResult<Pair<DataComponentMap, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.isError()) return DataResult.error(() -> "Not a component map: " + input);
            Builder b = builder();
            for (Pair<T, T> e : map.getOrThrow().entries().toList()) {
                String key = ops.getStringValue(e.getFirst()).result().orElse("");
                ResourceLocation id = ResourceLocation.tryParse(key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null) return DataResult.error(() -> "No such component: " + key);
                if (type.codec() == null) return DataResult.error(() -> "Component " + key + " is not saved");
                DataResult<?> v = type.codec().parse(ops, e.getSecond());
                if (v.isError()) return DataResult.error(() -> "Bad component " + key + ": " + v.error().get().message());
                b.setUnchecked(type, v.getOrThrow());
            }
            return DataResult.success(Pair.of(b.build(), input));
        }
    };

    @Nullable <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    default Iterator<TypedDataComponent<?>> iterator() {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        for (DataComponentType<?> t : keySet()) out.add(new TypedDataComponent(t, get(t)));
        return out.iterator();
    }
    static Builder builder() { return new Builder(); }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        public Set<DataComponentType<?>> keySet() { return map.keySet(); }
        public String toString() { return map.toString(); }
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, @Nullable T value) { setUnchecked(type, value); return this; }
        void setUnchecked(DataComponentType<?> type, @Nullable Object value) { if (value != null) map.put(type, value); else map.remove(type); }
        public Builder addAll(DataComponentMap other) { for (TypedDataComponent<?> c : other) map.put(c.type(), c.value()); return this; }
        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(Collections.unmodifiableMap(new LinkedHashMap<>(map))); }
    }
}
