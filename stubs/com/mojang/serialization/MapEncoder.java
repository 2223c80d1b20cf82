// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import java.util.Map;

public interface MapEncoder<A> {
    /** Adds the fields of input to out (keys and values made by ops). */
    <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out);
}
