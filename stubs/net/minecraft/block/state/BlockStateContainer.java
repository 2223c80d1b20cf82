// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

public class BlockStateContainer {
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-z0-9_]+$");
    private final Block block;
    private final ImmutableSortedMap<String, IProperty<?>> properties;
    private final ImmutableList<IBlockState> validStates;

    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        Map<String, IProperty<?>> byName = new java.util.TreeMap<>();
        for (IProperty<?> p : properties) {
            String n = p.func_177701_a();
            if (!NAME_PATTERN.matcher(n).matches()) throw new IllegalArgumentException("Block: " + block + " has invalidly named property: " + n);
            for (Comparable<?> v : p.func_177700_c()) {
                @SuppressWarnings({"rawtypes", "unchecked"}) String vn = ((IProperty) p).func_177702_a(v);
                if (!NAME_PATTERN.matcher(vn).matches()) throw new IllegalArgumentException("Block: " + block + " has property: " + n + " with invalidly named value: " + vn);
            }
            byName.put(n, p);
        }
        this.properties = ImmutableSortedMap.copyOf(byName);
        List<Map<IProperty<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (IProperty<?> p : this.properties.values()) {
            List<Map<IProperty<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<IProperty<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.func_177700_c()) { Map<IProperty<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
            combos = next;
        }
        Map<Map<IProperty<?>, Comparable<?>>, StateImplementation> all = new LinkedHashMap<>();
        List<IBlockState> states = new ArrayList<>();
        for (Map<IProperty<?>, Comparable<?>> c : combos) {
            StateImplementation s = createState(block, ImmutableMap.copyOf(c));
            all.put(c, s);
            states.add(s);
        }
        for (StateImplementation s : all.values()) s.buildPropertyValueTable(all);
        this.validStates = ImmutableList.copyOf(states);
    }

    protected StateImplementation createState(Block block, ImmutableMap<IProperty<?>, Comparable<?>> values) {
        return new StateImplementation(block, values);
    }
    public ImmutableList<IBlockState> func_177619_a() { return validStates; }
    public IBlockState func_177621_b() { return validStates.get(0); }
    public Block func_177622_c() { return block; }
    public Collection<IProperty<?>> func_177623_d() { return properties.values(); }
    public IProperty<?> func_185920_a(String name) { return properties.get(name); }
    @Override public String toString() { return "BlockStateContainer{block=" + block + ", properties=" + properties.keySet() + "}"; }

    public static class StateImplementation implements IBlockState {
        private final Block block;
        private final ImmutableMap<IProperty<?>, Comparable<?>> properties;
        private Map<IProperty<?>, Map<Comparable<?>, IBlockState>> table;

        protected StateImplementation(Block block, ImmutableMap<IProperty<?>, Comparable<?>> properties) {
            this.block = block;
            this.properties = properties;
        }
        /**
         * The game's own state throws an IllegalStateException if this table is built a second
         * time, while this stub just builds a fresh one. The game's table also leaves out each
         * property's current value, but this stub includes it.
         */
        void buildPropertyValueTable(Map<Map<IProperty<?>, Comparable<?>>, StateImplementation> all) {
            table = new HashMap<>();
            for (IProperty<?> p : properties.keySet()) {
                Map<Comparable<?>, IBlockState> row = new HashMap<>();
                for (Comparable<?> v : p.func_177700_c()) {
                    Map<IProperty<?>, Comparable<?>> m = new LinkedHashMap<>(properties);
                    m.put(p, v);
                    row.put(v, all.get(m));
                }
                table.put(p, row);
            }
        }
        @Override public Collection<IProperty<?>> func_177227_a() { return properties.keySet(); }
        @Override public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            Comparable<?> v = properties.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block.func_176194_O());
            return property.func_177699_b().cast(v);
        }
        @Override public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            Comparable<?> cur = properties.get(property);
            if (cur == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block.func_176194_O());
            if (cur == value) return this;
            IBlockState s = table.get(property).get(value);
            if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on block " + block.getRegistryName() + ", it is not an allowed value");
            return s;
        }
        @Override public <T extends Comparable<T>> IBlockState func_177231_a(IProperty<T> property) {
            List<T> values = new ArrayList<>(property.func_177700_c());
            int i = values.indexOf(func_177229_b(property));
            return func_177226_a(property, values.get((i + 1) % values.size()));
        }
        @Override public ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b() { return properties; }
        @Override public Block func_177230_c() { return block; }
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override public String toString() {
            StringBuilder b = new StringBuilder(String.valueOf(block.getRegistryName()));
            if (!properties.isEmpty()) {
                b.append("[");
                boolean first = true;
                for (Map.Entry<IProperty<?>, Comparable<?>> e : properties.entrySet()) {
                    if (!first) b.append(",");
                    first = false;
                    b.append(e.getKey().func_177701_a()).append("=").append(((IProperty) e.getKey()).func_177702_a(e.getValue()));
                }
                b.append("]");
            }
            return b.toString();
        }
    }
}
