/*
 * Interns block state properties in one process-wide map keyed by a kind tag, the name and the
 * allowed values, so equal requests return the same object. computeIfAbsent on the
 * ConcurrentHashMap builds each property at most once, even when several calls race.
 */
package com.evmevel.blocks;

import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;

/**
 * Block state properties shared by name and allowed values, so blocks that declare the same
 * property get one instance.
 */
public final class CachedProperties {
    private static final Map<List<Object>, Object> CACHE = new ConcurrentHashMap<>();

    private CachedProperties() {}

    public static PropertyDirection direction(String name, Predicate<EnumFacing> filter) {
        List<EnumFacing> values = new java.util.ArrayList<>();
        // Facings are tested in EnumFacing.values() order, so two filters picking the same facings
        // build equal keys and share one instance. For example, a filter for the four sideways
        // facings yields [NORTH, SOUTH, WEST, EAST].
        for (EnumFacing facing : EnumFacing.values()) if (filter.apply(facing)) values.add(facing);
        return (PropertyDirection) CACHE.computeIfAbsent(Arrays.asList("direction", name, values),
                key -> PropertyDirection.func_177713_a(name, values));
    }

    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> enumeration(String name, Class<T> type) {
        return enumeration(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> enumeration(String name, Class<T> type,
            Collection<T> values) {
        // The snapshot keeps the key stable if the caller later changes values, and List.copyOf
        // rejects null elements. The same values in another order make a distinct property. The
        // class in the key stops one name from returning a property of another enum type.
        List<T> copy = List.copyOf(values);
        return (PropertyEnum<T>) CACHE.computeIfAbsent(Arrays.asList("enum", name, type, copy),
                key -> PropertyEnum.func_177707_a(name, type, copy));
    }
}
