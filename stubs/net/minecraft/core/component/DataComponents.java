// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.*;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);
    /** Saved as plain text: the stand-in keeps no text styles in saved names. */
    private static final Codec<Component> TEXT_CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CUSTOM_DATA_CODEC));
    /**
     * Any int is accepted here; in Minecraft, max_stack_size only parses 1 to 99, max_damage only
     * positive and damage only non-negative values.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(TEXT_CODEC));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b.persistent(TEXT_CODEC));
    /**
     * Types built as b -> b, lore included, have no codec here, so they are transient and not
     * saved; Minecraft saves all of them.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore", b -> b);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", b -> b.persistent(Codec.INT.xmap(CustomModelData::new, CustomModelData::value)));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", b -> b);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", b -> b);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", b -> b.persistent(Codec.INT.xmap(MapId::new, MapId::id)));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", b -> b);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", b -> b);
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", b -> b);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b.persistent(CUSTOM_DATA_CODEC));

    private DataComponents() {}
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, builder.apply(DataComponentType.builder()).build());
    }
}
