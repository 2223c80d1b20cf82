// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> input);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<MapLike<T>> getMap(T input);
    DataResult<T> mergeToMap(T map, T key, T value);
    T remove(T input, String key);
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
    default DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return getMap(input).map(MapLike::entries); }
    default T emptyMap() { return createMap(Stream.empty()); }
    /**
     * Returns the value or null here, where DataFixerUpper's DynamicOps.get returns a DataResult
     * that is an error for a missing key or input that is not a map.
     */
    default T get(T input, String key) { return getMap(input).result().map(m -> m.get(key)).orElse(null); }
}
