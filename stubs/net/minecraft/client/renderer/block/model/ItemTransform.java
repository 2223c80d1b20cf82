// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display transform: rotation in degrees (x, y, z), translation, scale; apply() puts it on a pose stack. */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1F, 1F, 1F));
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;
    public final Vector3f rightRotation;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this(rotation, translation, scale, new Vector3f());
    }

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale, Vector3f rightRotation) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Vector3f(rightRotation);
    }

    /** Mirrored on x for the left hand. */
    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        float sign = leftHand ? -1F : 1F;
        pose.translate(sign * translation.x(), translation.y(), translation.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(sign * rotation.y()), (float) Math.toRadians(sign * rotation.z())));
        pose.scale(scale.x(), scale.y(), scale.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rightRotation.x()),
                (float) Math.toRadians(sign * rightRotation.y()), (float) Math.toRadians(sign * rightRotation.z())));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemTransform t && rotation.equals(t.rotation) && translation.equals(t.translation)
                && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(rotation, translation, scale, rightRotation);
    }
}
