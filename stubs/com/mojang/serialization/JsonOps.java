// Stand-in for Mojang's DataFixerUpper (no registry serves it): the JSON ops the launcher decodes atlas files with.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    public JsonElement empty() { return JsonNull.INSTANCE; }
    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    public JsonElement createString(String value) { return new JsonPrimitive(value); }
    public JsonElement createList(Stream<JsonElement> input) { JsonArray out = new JsonArray(); input.forEach(out::add); return out; }
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject out = new JsonObject();
        entries.forEach(p -> out.add(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }
    public DataResult<Number> getNumberValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isBoolean() ? DataResult.success(p.getAsBoolean()) : getNumberValue(input).map(n -> n.byteValue() != 0);
    }
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a ? DataResult.success(a.asList().stream()) : DataResult.error(() -> "Not a list: " + input);
    }
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(new MapLike<>() {
            public JsonElement get(JsonElement key) { return o.get(key.getAsString()); }
            public JsonElement get(String key) { return o.get(key); }
            public Stream<Pair<JsonElement, JsonElement>> entries() { return o.entrySet().stream().map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue())); }
        });
    }
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != empty()) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        JsonObject out = map instanceof JsonObject o ? o.deepCopy() : new JsonObject();
        out.add(key.getAsString(), value);
        return DataResult.success(out);
    }
    public JsonElement remove(JsonElement input, String key) {
        if (!(input instanceof JsonObject o)) return input;
        JsonObject out = o.deepCopy();
        out.remove(key);
        return out;
    }
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject o) return outOps.createMap(o.entrySet().stream().map(e -> Pair.of(outOps.createString(e.getKey()), convertTo(outOps, e.getValue()))));
        if (input instanceof JsonArray a) return outOps.createList(a.asList().stream().map(e -> convertTo(outOps, e)));
        if (input instanceof JsonPrimitive p) return p.isString() ? outOps.createString(p.getAsString()) : p.isBoolean() ? outOps.createBoolean(p.getAsBoolean()) : outOps.createNumeric(p.getAsNumber());
        return outOps.empty();
    }
}
