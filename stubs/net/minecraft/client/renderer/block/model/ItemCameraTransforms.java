// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    public static final ItemCameraTransforms field_178357_a = new ItemCameraTransforms();
    public final ItemTransformVec3f field_188036_k;
    public final ItemTransformVec3f field_188037_l;
    public final ItemTransformVec3f field_188038_m;
    public final ItemTransformVec3f field_188039_n;
    public final ItemTransformVec3f field_178353_d;
    public final ItemTransformVec3f field_178354_e;
    public final ItemTransformVec3f field_181699_o;
    public final ItemTransformVec3f field_181700_p;

    public enum TransformType {
        NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD,
        GUI, GROUND, FIXED
    }

    private ItemCameraTransforms() {
        this(ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
            ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a,
            ItemTransformVec3f.field_178366_a, ItemTransformVec3f.field_178366_a);
    }

    public ItemCameraTransforms(ItemCameraTransforms other) {
        this(other.field_188036_k, other.field_188037_l, other.field_188038_m, other.field_188039_n,
            other.field_178353_d, other.field_178354_e, other.field_181699_o, other.field_181700_p);
    }

    public ItemCameraTransforms(ItemTransformVec3f thirdLeft, ItemTransformVec3f thirdRight,
            ItemTransformVec3f firstLeft, ItemTransformVec3f firstRight, ItemTransformVec3f head,
            ItemTransformVec3f gui, ItemTransformVec3f ground, ItemTransformVec3f fixed) {
        this.field_188036_k = thirdLeft;
        this.field_188037_l = thirdRight;
        this.field_188038_m = firstLeft;
        this.field_188039_n = firstRight;
        this.field_178353_d = head;
        this.field_178354_e = gui;
        this.field_181699_o = ground;
        this.field_181700_p = fixed;
    }

    public ItemTransformVec3f func_181688_b(TransformType type) {
        switch (type) {
            case THIRD_PERSON_LEFT_HAND: return field_188036_k;
            case THIRD_PERSON_RIGHT_HAND: return field_188037_l;
            case FIRST_PERSON_LEFT_HAND: return field_188038_m;
            case FIRST_PERSON_RIGHT_HAND: return field_188039_n;
            case HEAD: return field_178353_d;
            case GUI: return field_178354_e;
            case GROUND: return field_181699_o;
            case FIXED: return field_181700_p;
            default: return ItemTransformVec3f.field_178366_a;
        }
    }
}
