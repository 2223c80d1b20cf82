/*
 * Wraps a door's baked item model so that each stack is drawn with the design model named by the
 * door settings in its custom data. The item override resolver reads the stack through modelName,
 * looks up the named model once through the supplied function and caches the result per name.
 * Everything else is delegated to the wrapped model.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.SpaceDoorModels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * A door item drawn as the design its stack carries: the configured SpaceDoorSettings pick the
 * door's design model (large doors the paired one). A stack without settings, or whose design
 * model is not baked, keeps the plain item model.
 */
public final class NativeDoorItemModel extends BakedModelWrapper<BakedModel> {
    private final boolean large;
    private final Function<String, BakedModel> models;
    /**
     * Cache of resolved design models by name. A name the lookup function cannot find is stored as
     * this wrapper, so the failed lookup is never retried.
     */
    private final Map<String, BakedModel> designs = new ConcurrentHashMap<>();
    private final ItemOverrides overrides = new ItemOverrides() {
        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
            String name = modelName(stack, large);
            if (name == null) return NativeDoorItemModel.this;
            // computeIfAbsent on the concurrent map runs the lookup at most once per name, even
            // when several stacks resolve at the same time.
            BakedModel design = designs.computeIfAbsent(name, key -> {
                BakedModel found = models.apply(key);
                return found == null ? NativeDoorItemModel.this : found;
            });
            return design;
        }
    };

    private NativeDoorItemModel(BakedModel original, boolean large, Function<String, BakedModel> models) {
        super(original);
        this.large = large;
        this.models = models;
    }

    public static BakedModel wrap(BakedModel original, boolean large, Function<String, BakedModel> models) {
        // A missing original yields null rather than a wrapper, so a model the caller does not
        // have stays absent.
        return original == null ? null : new NativeDoorItemModel(original, large, models);
    }

    /** The design model of the stack's door, or null when the stack carries no readable settings. */
    static String modelName(ItemStack stack, boolean large) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        // copyTag returns a copy, so reading the settings never changes the stack's data.
        CompoundTag tag = custom.copyTag();
        if (!tag.contains("SpaceDoorSettings", CompoundTag.TAG_COMPOUND)) return null;
        SpaceDoorData door;
        try {
            door = NativeDoorSettings.read(tag.getCompound("SpaceDoorSettings")).door();
        } catch (RuntimeException malformed) {
            return null;
        }
        // For a large door the name gets a _paired suffix; for example, model id X becomes
        // evmevel:item/detailed_doors/X_paired.
        return "evmevel:item/detailed_doors/" + SpaceDoorModels.modelId(door.design, door.sliding, door.framed)
                + (large ? "_paired" : "");
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }
}
