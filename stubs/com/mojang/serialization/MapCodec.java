// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> implements MapDecoder<A>, MapEncoder<A> {
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out) { return DataResult.success(out); }
        };
    }
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).map(to); }
            public <T> Stream<T> keys(DynamicOps<T> ops) { return self.keys(ops); }
            public <T> DataResult<Map<T, T>> encode(B input, DynamicOps<T> ops, Map<T, T> out) { return self.encode(from.apply(input), ops, out); }
        };
    }
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The stub's map encoder fills a LinkedHashMap where DataFixerUpper's passes a
                // RecordBuilder, and the fields are merged into the prefix in insertion order, so
                // the first failing merge ends the encode.
                return self.encode(input, ops, new LinkedHashMap<>()).flatMap(fields -> {
                    DataResult<T> r = DataResult.success(prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
                    for (var e : fields.entrySet()) r = r.flatMap(m -> ops.mergeToMap(m, e.getKey(), e.getValue()));
                    return r;
                });
            }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }
        };
    }
}
