// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public final Fluid content;
    public BucketItem(Fluid content, Item.Properties properties) { super(properties); this.content = content; }
}
