// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;

public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final DataResult<Dynamic<T>> delegate;
    public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) { this.ops = ops; this.delegate = delegate; }
    public DataResult<Dynamic<T>> get() { return delegate; }
    public Optional<Dynamic<T>> result() { return delegate.result(); }
    public String asString(String defaultValue) { return delegate.flatMap(Dynamic::asString).result().orElse(defaultValue); }
    public int asInt(int defaultValue) { return delegate.flatMap(d -> d.asNumber()).result().map(Number::intValue).orElse(defaultValue); }
}
