// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String field_177519_c;

    public ModelResourceLocation(String location) {
        this(location.contains("#") ? location.substring(0, location.indexOf('#')) : location,
            location.contains("#") ? location.substring(location.indexOf('#') + 1) : "normal");
    }

    public ModelResourceLocation(ResourceLocation location, String variant) {
        this(location.toString(), variant);
    }

    public ModelResourceLocation(String location, String variant) {
        super(location);
        // An empty variant stays empty here and null fails; Minecraft's class turns either into
        // "normal".
        this.field_177519_c = variant.toLowerCase(java.util.Locale.ROOT);
    }

    public String func_177518_c() {
        return field_177519_c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ModelResourceLocation && super.equals(o)
            && field_177519_c.equals(((ModelResourceLocation) o).field_177519_c);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + field_177519_c.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + '#' + field_177519_c;
    }
}
