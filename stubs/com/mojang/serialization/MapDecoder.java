// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface MapDecoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);
    <T> Stream<T> keys(DynamicOps<T> ops);

    /**
     * Empty here, unlike DataFixerUpper's, which adds compressor support.
     */
    abstract class Implementation<A> implements MapDecoder<A> {}
}
