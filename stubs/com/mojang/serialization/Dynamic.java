// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }
    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.getMap(value).flatMap(m -> {
            T v = m.get(key);
            return v == null ? DataResult.error(() -> "key missing: " + key) : DataResult.success(new Dynamic<>(ops, v));
        }));
    }
    public DataResult<String> asString() { return ops.getStringValue(value); }
    public String asString(String defaultValue) { return asString().result().orElse(defaultValue); }
    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }
    public int asInt(int defaultValue) { return asNumber().result().map(Number::intValue).orElse(defaultValue); }
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) { return new Dynamic<>(outOps, ops == (Object) outOps ? castValue(outOps) : ops.convertTo(outOps, value)); }
    @SuppressWarnings("unchecked") private <U> U castValue(DynamicOps<U> outOps) { return (U) value; }
    public Dynamic<T> remove(String key) { return new Dynamic<>(ops, ops.remove(value, key)); }
    public Dynamic<T> set(String key, Dynamic<?> v) { return new Dynamic<>(ops, ops.mergeToMap(value, ops.createString(key), v.convert(ops).getValue()).result().orElse(value)); }
    public boolean equals(Object o) { return o instanceof Dynamic<?> d && d.ops == ops && d.value.equals(value); }
    public int hashCode() { return value.hashCode(); }
    public String toString() { return "Dynamic[" + value + "]"; }
}
