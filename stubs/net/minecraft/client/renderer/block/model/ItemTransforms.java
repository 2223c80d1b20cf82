// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.block.model;

import com.google.common.collect.ImmutableMap;

import net.minecraft.world.item.ItemDisplayContext;

/** The display transforms of a model, one per display context. */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
    public final ItemTransform thirdPersonLeftHand;
    public final ItemTransform thirdPersonRightHand;
    public final ItemTransform firstPersonLeftHand;
    public final ItemTransform firstPersonRightHand;
    public final ItemTransform head;
    public final ItemTransform gui;
    public final ItemTransform ground;
    public final ItemTransform fixed;
    public final ImmutableMap<ItemDisplayContext, ItemTransform> moddedTransforms;

    private ItemTransforms() {
        this(ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM,
                ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM);
    }

    public ItemTransforms(ItemTransforms other) {
        this(other.thirdPersonLeftHand, other.thirdPersonRightHand, other.firstPersonLeftHand, other.firstPersonRightHand,
                other.head, other.gui, other.ground, other.fixed, other.moddedTransforms);
    }

    public ItemTransforms(ItemTransform thirdPersonLeftHand, ItemTransform thirdPersonRightHand, ItemTransform firstPersonLeftHand,
            ItemTransform firstPersonRightHand, ItemTransform head, ItemTransform gui, ItemTransform ground, ItemTransform fixed) {
        this(thirdPersonLeftHand, thirdPersonRightHand, firstPersonLeftHand, firstPersonRightHand, head, gui, ground, fixed,
                ImmutableMap.of());
    }

    public ItemTransforms(ItemTransform thirdPersonLeftHand, ItemTransform thirdPersonRightHand, ItemTransform firstPersonLeftHand,
            ItemTransform firstPersonRightHand, ItemTransform head, ItemTransform gui, ItemTransform ground, ItemTransform fixed,
            ImmutableMap<ItemDisplayContext, ItemTransform> moddedTransforms) {
        this.thirdPersonLeftHand = thirdPersonLeftHand;
        this.thirdPersonRightHand = thirdPersonRightHand;
        this.firstPersonLeftHand = firstPersonLeftHand;
        this.firstPersonRightHand = firstPersonRightHand;
        this.head = head;
        this.gui = gui;
        this.ground = ground;
        this.fixed = fixed;
        this.moddedTransforms = moddedTransforms;
    }

    public ItemTransform getTransform(ItemDisplayContext context) {
        return switch (context.name()) {
            case "THIRD_PERSON_LEFT_HAND" -> thirdPersonLeftHand;
            case "THIRD_PERSON_RIGHT_HAND" -> thirdPersonRightHand;
            case "FIRST_PERSON_LEFT_HAND" -> firstPersonLeftHand;
            case "FIRST_PERSON_RIGHT_HAND" -> firstPersonRightHand;
            case "HEAD" -> head;
            case "GUI" -> gui;
            case "GROUND" -> ground;
            case "FIXED" -> fixed;
            default -> moddedTransforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
        };
    }

    public boolean hasTransform(ItemDisplayContext context) {
        return getTransform(context) != ItemTransform.NO_TRANSFORM;
    }
}
