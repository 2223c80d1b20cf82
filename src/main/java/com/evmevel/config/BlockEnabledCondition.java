/*
 * Reads the "block" value from a recipe condition's JSON, qualifies it with the context's mod id,
 * and returns a check that asks BlockAvailability whether that recipe is enabled.
 */
package com.evmevel.config;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import net.minecraft.util.JsonUtils;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.crafting.IConditionFactory;
import net.minecraftforge.common.crafting.JsonContext;

public final class BlockEnabledCondition implements IConditionFactory
{
    public BooleanSupplier parse(JsonContext context, JsonObject json)
    {
        ResourceLocation id = new ResourceLocation(context.appendModId(JsonUtils.func_151200_h(json, "block")));
        // The lookup runs each time the supplier is called, not during parsing.
        return () -> BlockAvailability.recipeEnabled(id);
    }
}
