// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import org.lwjgl.util.vector.Vector3f;

public class ItemTransformVec3f {
    public static final ItemTransformVec3f field_178366_a = new ItemTransformVec3f(new Vector3f(), new Vector3f(),
        new Vector3f(1.0F, 1.0F, 1.0F));
    public final Vector3f field_178364_b;
    public final Vector3f field_178365_c;
    public final Vector3f field_178363_d;

    public ItemTransformVec3f(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_178364_b = new Vector3f(rotation);
        this.field_178365_c = new Vector3f(translation);
        this.field_178363_d = new Vector3f(scale);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemTransformVec3f)) return false;
        ItemTransformVec3f t = (ItemTransformVec3f) o;
        return field_178364_b.equals(t.field_178364_b) && field_178363_d.equals(t.field_178363_d)
            && field_178365_c.equals(t.field_178365_c);
    }

    @Override
    public int hashCode() {
        return (field_178364_b.hashCode() * 31 + field_178365_c.hashCode()) * 31 + field_178363_d.hashCode();
    }
}
