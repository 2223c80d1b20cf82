// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and the data components set on this stack (its patch over the item's defaults). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Tag form through save/parse; registries are not needed by this host's component tags. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(t -> parseOptional(null, t), s -> (CompoundTag) s.saveOptional(null));
    /**
     * Both codecs carry an empty stack as an empty tag and read it back as EMPTY, while the real
     * CODEC and STREAM_CODEC reject an empty stack, and the real stream form sends the id, count
     * and component patch rather than a tag.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
            (buf, s) -> buf.writeNbt(s.saveOptional(null)), buf -> buf.readNbt() instanceof CompoundTag t ? parseOptional(null, t) : EMPTY);

    private final Item item;
    private int count;
    /** Set components; a null value marks a default component removed from this stack. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }
    public ItemStack(net.minecraft.core.Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(net.minecraft.core.Holder<Item> item, int count) { this(item.value(), count); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public boolean is(Item i) { return getItem() == i; }
    public boolean is(ItemLike i) { return getItem() == i.asItem(); }
    /**
     * This predicate test and the tag test below are always false in this stub, while the real
     * methods test the item's holder and its tags.
     */
    public boolean is(java.util.function.Predicate<net.minecraft.core.Holder<Item>> test) { return false; }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return false; }
    public int getMaxStackSize() { Integer v = get(DataComponents.MAX_STACK_SIZE); return v != null ? v : isEmpty() ? 64 : item.getMaxStackSize(this); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }
    public ItemStack copyWithCount(int n) { if (isEmpty()) return EMPTY; ItemStack c = copy(); c.setCount(n); return c; }
    public ItemStack copyAndClear() { if (isEmpty()) return EMPTY; ItemStack c = copy(); setCount(0); return c; }
    public ItemStack split(int n) { int take = Math.min(n, getCount()); ItemStack c = copyWithCount(take); shrink(take); return c; }
    public ItemStack transmuteCopy(ItemLike to, int n) { if (isEmpty()) return EMPTY; ItemStack c = new ItemStack(to, n); c.patch.putAll(patch); return c; }

    // Components.
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        if (patch.containsKey(type)) return (T) patch.get(type);
        return (T) item.defaultComponents.get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    /** Sets (or, for null, removes) a component; the value is taken as the type's value (callers may only know it at run time). */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, Object value) {
        T old = get(type);
        if (this == EMPTY) return old;
        if (value == null) remove(type);
        else patch.put(type, value);
        return old;
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this == EMPTY) return old;
        if (item != null && item.defaultComponents.containsKey(type)) patch.put(type, null); else patch.remove(type);
        return old;
    }
    @SuppressWarnings("unchecked")
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> op) { return set(type, op.apply(getOrDefault(type, fallback))); }
    public void applyComponents(net.minecraft.core.component.DataComponentMap values) { for (var c : values) patch.put(c.type(), c.value()); }
    /**
     * This is always true here, while the real check compares the item's required feature flags
     * with the given set.
     */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet flags) { return true; }
    /**
     * The item's boolean result is dropped here, while the real method awards the player the
     * item-used stat when it is true.
     */
    public void mineBlock(Level level, BlockState state, net.minecraft.core.BlockPos pos, Player player) { if (!isEmpty()) item.mineBlock(this, level, state, pos, player); }
    /** The components this stack sets (present) or removes (empty) against its item's defaults. */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() {
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
        patch.forEach((k, v) -> out.put(k, Optional.ofNullable(v)));
        return out;
    }
    /** Every component of this stack: the item's defaults overlaid with the patch. */
    public net.minecraft.core.component.DataComponentMap getComponents() { return toMap(componentValues()); }
    private Map<DataComponentType<?>, Object> componentValues() {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        if (!isEmpty()) out.putAll(item.defaultComponents);
        patch.forEach((k, v) -> { if (v == null) out.remove(k); else out.put(k, v); });
        return out;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.minecraft.core.component.DataComponentMap toMap(Map<DataComponentType<?>, Object> values) {
        net.minecraft.core.component.DataComponentMap.Builder b = net.minecraft.core.component.DataComponentMap.builder();
        values.forEach((k, v) -> b.set((DataComponentType) k, v));
        return b.build();
    }


    // Damage.
    public boolean isDamageableItem() { return !isEmpty() && getMaxDamage() > 0; }
    public int getMaxDamage() { Integer v = get(DataComponents.MAX_DAMAGE); return v != null ? v : isEmpty() ? 0 : item.getMaxDamage(this); }
    /**
     * The stored value is not clamped to 0..getMaxDamage() here, so an out-of-range DAMAGE
     * component comes back as is, while the real getter clamps it.
     */
    public int getDamageValue() { Integer v = get(DataComponents.DAMAGE); return v == null ? 0 : v; }
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.max(0, Math.min(d, getMaxDamage()))); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public boolean isBarVisible() { return !isEmpty() && item.isBarVisible(this); }
    /**
     * This and getBarColor call the item field directly, so on EMPTY they throw, while the real
     * methods go through getItem(), which gives air.
     */
    public int getBarWidth() { return item.getBarWidth(this); }
    public int getBarColor() { return item.getBarColor(this); }

    // Names.
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    /**
     * This gives the bare hover name, while the real display name is put in square brackets,
     * coloured by rarity and given a hover event.
     */
    public Component getDisplayName() { return getHoverName(); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }
    /**
     * Only the name and the item's own lines are added here, while the real tooltip also lists
     * enchantments, attribute modifiers and durability, and the item id in advanced mode.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // Use.
    /** Uses the item on a block; a block placed on the server is offered to EntityPlaceEvent listeners, who may undo it. */
    public InteractionResult useOn(UseOnContext context) {
        if (isEmpty()) return InteractionResult.PASS;
        Level level = context.getLevel();
        // Only a BlockItem's change at this one position is checked, while NeoForge's hook
        // captures every block changed during any item's use and fires an event for each.
        if (level.isClientSide || !(item instanceof BlockItem)) return item.useOn(context);
        net.minecraft.core.BlockPos at = new net.minecraft.world.item.context.BlockPlaceContext(context).getClickedPos();
        BlockState before = level.getBlockState(at);
        var snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, at);
        BlockState against = level.getBlockState(context.getClickedPos());
        int count = getCount();
        InteractionResult result = item.useOn(context);
        if (result.consumesAction() && level.getBlockState(at) != before) {
            var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, context.getPlayer());
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
                level.setBlock(at, before, net.minecraft.world.level.block.Block.UPDATE_ALL);
                if (snapshot.getTag() != null && level.getBlockEntity(at) != null) level.getBlockEntity(at).loadWithComponents(snapshot.getTag(), level.registryAccess());
                setCount(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }
    public InteractionResult onItemUseFirst(UseOnContext context) { return isEmpty() ? InteractionResult.PASS : item.onItemUseFirst(this, context); }
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public void onUseTick(Level level, LivingEntity user, int remaining) { getItem().onUseTick(level, user, this, remaining); }
    public void releaseUsing(Level level, LivingEntity user, int remaining) { getItem().releaseUsing(this, level, user, remaining); }
    public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(BlockState state) { return isEmpty() ? 1.0F : item.getDestroySpeed(this, state); }

    // Comparison.
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.componentValues(), b.componentValues());
    }
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }
    public static int hashItemAndComponents(ItemStack s) { return s == null || s.isEmpty() ? 0 : 31 * s.getItem().hashCode() + s.componentValues().hashCode(); }

    // Saving: {id, count, components: {type id: value}}; custom data, block entity data and plain values are kept as tags.
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        patch.forEach((type, value) -> {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key == null) return;
            // A value that neither encode form covers is left out of the tag, while the real codec
            // writes every persistent component through that component's own codec.
            Tag encoded = ComponentTags.encode(type, value);
            if (value == null) comps.put("!" + key, new CompoundTag());
            else if (encoded != null) comps.put(key.toString(), encoded);
        });
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag raw) {
        if (!(raw instanceof CompoundTag tag) || !tag.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        // Any count is taken here, so 0 or less reads back as an empty stack, while the real codec
        // fails for a count outside 1..99.
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        for (String k : comps.getAllKeys()) {
            boolean removed = k.startsWith("!");
            ResourceLocation key = ResourceLocation.tryParse(removed ? k.substring(1) : k);
            DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
            if (type == null) continue;
            if (removed) stack.patch.put(type, null);
            else { Object v = ComponentTags.decode(type, comps.get(k)); if (v != null) stack.patch.put(type, v); }
        }
        return Optional.of(stack);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    /** Tag forms of the component values this host stores. */
    static final class ComponentTags {
        @SuppressWarnings({"unchecked", "rawtypes"})
        static Tag encode(DataComponentType<?> type, Object v) {
            Tag t = encode(v);
            if (t != null || v == null || type.codec() == null) return t;
            return (Tag) ((com.mojang.serialization.Codec) type.codec()).encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, v).result().orElse(null);
        }
        static Tag encode(Object v) {
            if (v instanceof CustomData d) return d.copyTag();
            if (v instanceof Integer i) return net.minecraft.nbt.IntTag.valueOf(i);
            if (v instanceof Boolean b) return net.minecraft.nbt.ByteTag.valueOf(b);
            if (v instanceof String s) return net.minecraft.nbt.StringTag.valueOf(s);
            if (v instanceof net.minecraft.world.item.component.CustomModelData m) return net.minecraft.nbt.IntTag.valueOf(m.value());
            // Names are kept as plain text and read back as a literal, so styling and translation
            // keys are lost, while real name components store full text JSON.
            if (v instanceof Component c) return net.minecraft.nbt.StringTag.valueOf(c.getString());
            return null;
        }
        static Object decode(DataComponentType<?> type, Tag t) {
            boolean known = type == DataComponents.CUSTOM_DATA || type == DataComponents.BLOCK_ENTITY_DATA || type == DataComponents.CUSTOM_MODEL_DATA
                    || type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME;
            if (!known && type.codec() != null) {
                Object v = type.codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, t).result().orElse(null);
                if (v != null) return v;
            }
            return decodePlain(type, t);
        }
        static Object decodePlain(DataComponentType<?> type, Tag t) {
            if (type == DataComponents.CUSTOM_DATA || type == DataComponents.BLOCK_ENTITY_DATA) return t instanceof CompoundTag c ? CustomData.of(c) : null;
            if (type == DataComponents.CUSTOM_MODEL_DATA) return t instanceof net.minecraft.nbt.NumericTag n ? new net.minecraft.world.item.component.CustomModelData(n.getAsInt()) : null;
            if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME) return t instanceof net.minecraft.nbt.StringTag s ? Component.literal(s.getAsString()) : null;
            if (t instanceof net.minecraft.nbt.ByteTag b) return b.getAsByte() != 0;
            if (t instanceof net.minecraft.nbt.NumericTag n) return n.getAsInt();
            if (t instanceof net.minecraft.nbt.StringTag s) return s.getAsString();
            return null;
        }
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
