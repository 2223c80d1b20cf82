// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public final class Tags {
    private Tags() {
    }

    public static final class Fluids {
        public static final TagKey<Fluid> GASEOUS = TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("c", "gaseous"));

        private Fluids() {
        }
    }
}
