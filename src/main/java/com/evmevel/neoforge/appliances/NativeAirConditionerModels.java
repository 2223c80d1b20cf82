/*
 * Registers one extra standalone item model per air-conditioner preset and, after baking, wraps
 * the inventory models of the programmable block and slab so that preset stacks render as their
 * preview. additional asks for the four models to be baked. bake then fetches all of them, failing
 * if any is missing, and installs a Selector over each item model that exists. Selector delegates
 * everything to the wrapped model except item overrides. Those call
 * NativeAirConditionerPresets.preset on the stack and use the original overrides whenever it
 * returns -1.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.appliance.ApplianceCatalog;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/** Makes the Programmable block and slab items preview as the four air-conditioner presets in inventory. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeAirConditionerModels {
	/**
	 * The path comes from the catalog id, so preset 0 becomes "evmevel:item/appliances/" plus
	 * IDS[0]. Registration and lookup both use this method, which keeps the two locations
	 * identical.
	 */
	public static ResourceLocation model(int preset) {
		return ResourceLocation.fromNamespaceAndPath("evmevel",
				"item/appliances/" + ApplianceCatalog.IDS[preset]);
	}

	@SubscribeEvent
	public static void additional(ModelEvent.RegisterAdditional event) {
		for (int preset = 0; preset < 4; preset++) {
			event.register(ModelResourceLocation.standalone(model(preset)));
		}
	}

	/**
	 * LOWEST priority makes this run after listeners of higher priority, so it wraps whatever
	 * model they left under each item id.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void bake(ModelEvent.ModifyBakingResult event) {
		BakedModel[] previews = new BakedModel[4];
		for (int preset = 0; preset < 4; preset++) {
			// A missing preview throws a NullPointerException naming the preset index rather than
			// leaving a null entry for Selector to return.
			previews[preset] = Objects.requireNonNull(
					event.getModels().get(ModelResourceLocation.standalone(model(preset))), "AC preview " + preset);
		}
		for (String item : new String[] { "programmable_block", "programmable_slab" }) {
			ModelResourceLocation id = new ModelResourceLocation(
					ResourceLocation.fromNamespaceAndPath("evmevel", item), "inventory");
			BakedModel original = event.getModels().get(id);
			// An item with no inventory model is left as it is instead of failing the bake.
			if (original != null) {
				event.getModels().put(id, new Selector(original, previews));
			}
		}
	}

	private static final class Selector extends BakedModelWrapper<BakedModel> {
		private final BakedModel[] previews;
		/**
		 * A single overrides object per wrapper serves every stack, because the choice depends
		 * only on the stack passed to resolve.
		 */
		private final ItemOverrides overrides = new ItemOverrides() {
			@Override
			public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level,
					LivingEntity entity, int seed) {
				// preset returns 0 to 3 for a recognized stack and -1 otherwise. The -1 case
				// defers to the wrapped model's own overrides, so ordinary stacks keep their usual
				// appearance.
				int preset = NativeAirConditionerPresets.preset(stack);
				return preset >= 0 ? Selector.this.previews[preset]
						: Selector.this.originalModel.getOverrides()
								.resolve(Selector.this.originalModel, stack, level, entity, seed);
			}
		};

		Selector(BakedModel original, BakedModel[] previews) {
			super(original);
			this.previews = previews;
		}

		@Override
		public ItemOverrides getOverrides() {
			return overrides;
		}
	}

	private NativeAirConditionerModels() {
	}
}
