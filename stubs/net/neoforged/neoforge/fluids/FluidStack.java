// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.nbt.NbtOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (mB) of one fluid. Empty when the fluid is EMPTY or the amount is not positive. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);

    /** {id: "namespace:path", amount: N}; an empty stack does not encode. */
    public static final Codec<FluidStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(FluidStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty FluidStack");
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString()));
            map.put(ops.createString("amount"), ops.createInt(stack.getAmount()));
            if (!stack.components.isEmpty()) {
                DataResult<T> components = DataComponentMap.CODEC.encodeStart(ops, stack.getComponents());
                if (components.isError()) return components;
                map.put(ops.createString("components"), components.getOrThrow());
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<FluidStack, T>> decode(DynamicOps<T> ops, T input) {
            Optional<MapLike<T>> map = ops.getMap(input).result();
            if (map.isEmpty()) return DataResult.error(() -> "Not a map: " + input);
            T idValue = map.get().get("id");
            T amountValue = map.get().get("amount");
            Optional<String> id = idValue == null ? Optional.empty() : ops.getStringValue(idValue).result();
            Optional<Number> amount = amountValue == null ? Optional.empty() : ops.getNumberValue(amountValue).result();
            if (id.isEmpty() || amount.isEmpty()) return DataResult.error(() -> "FluidStack needs id and amount: " + input);
            ResourceLocation name = ResourceLocation.tryParse(id.get());
            if (name == null || !BuiltInRegistries.FLUID.containsKey(name)) return DataResult.error(() -> "Unknown fluid " + id.get());
            Fluid fluid = BuiltInRegistries.FLUID.get(name);
            if (fluid == Fluids.EMPTY || amount.get().intValue() <= 0) return DataResult.error(() -> "Empty FluidStack: " + input);
            FluidStack stack = new FluidStack(fluid, amount.get().intValue());
            T componentsValue = map.get().get("components");
            if (componentsValue != null) {
                DataResult<DataComponentMap> components = DataComponentMap.CODEC.parse(ops, componentsValue);
                if (components.isError()) return DataResult.error(() -> "Bad FluidStack components: " + componentsValue);
                for (TypedDataComponent<?> c : components.getOrThrow()) stack.components.put(c.type(), c.value());
            }
            return DataResult.success(Pair.of(stack, ops.empty()));
        }
    };

    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, false);
    }

    private FluidStack(Fluid fluid, int amount, boolean empty) {
        this.fluid = empty ? null : Objects.requireNonNull(fluid, "fluid");
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public FluidType getFluidType() { return getFluid().getFluidType(); }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(int amount) { setAmount(this.amount + amount); }

    public void shrink(int amount) { grow(-amount); }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public FluidStack copy() { return copyWithAmount(amount); }

    /** A copy with the same fluid and components (the component values themselves are shared, as in the host). */
    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    /** Sets (or, with null, removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<?> type, T value) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        return (T) components.remove(type);
    }

    /** The components this stack carries. */
    public DataComponentMap getComponents() {
        // This stub gives a snapshot copy, so a later set or remove does not show in a map
        // returned earlier; NeoForge returns the stack's own live component map.
        return components.isEmpty() ? DataComponentMap.EMPTY
                : new DataComponentMap.Simple(Collections.unmodifiableMap(new LinkedHashMap<>(components)));
    }

    public FluidStack copyAndClear() {
        FluidStack copy = copy();
        if (!isEmpty()) setAmount(0);
        return copy;
    }

    public FluidStack split(int amount) {
        int taken = Math.min(amount, getAmount());
        FluidStack part = copyWithAmount(taken);
        if (!isEmpty()) shrink(taken);
        return part;
    }

    public boolean is(Fluid fluid) { return getFluid() == fluid; }

    public boolean is(FluidType type) { return getFluidType() == type; }

    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && getFluid().is(tag); }

    public Component getHoverName() { return getFluidType().getDescription(this); }

    public String getDescriptionId() { return getFluidType().getDescriptionId(this); }

    public static boolean isSameFluid(FluidStack first, FluidStack second) { return first.getFluid() == second.getFluid(); }

        public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return isSameFluid(first, second) && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    public static boolean matches(FluidStack first, FluidStack second) {
        return first == second || first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    /** {id: "namespace:path", amount: N[, components: {...}]}. Fails for an empty stack, as the host's does. */
    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is ignored here and plain NBT ops are used; NeoForge encodes
        // through a registry-aware context built from it, so components whose codecs need registry
        // access can fail in this stub.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag tag = (CompoundTag) prefix;
        CompoundTag saved = (CompoundTag) save(registries);
        for (String key : saved.getAllKeys()) tag.put(key, saved.get(key));
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<FluidStack> parse(HolderLookup.Provider registries, Tag tag) {
        // The registries argument is ignored here as well, unlike NeoForge, which parses with a
        // registry-aware context built from it.
        return tag == null ? Optional.empty() : CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() { return getAmount() + " " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(fluid)); }
}
