// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] field_178351_a;
    public final int field_178350_b;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.field_178351_a = uvs;
        this.field_178350_b = rotation;
    }

    public float func_178348_a(int vertex) {
        int i = shifted(vertex);
        return field_178351_a[i != 0 && i != 1 ? 2 : 0];
    }

    public float func_178346_b(int vertex) {
        int i = shifted(vertex);
        return field_178351_a[i != 0 && i != 3 ? 3 : 1];
    }

    private int shifted(int vertex) {
        return (vertex + field_178350_b / 90) % 4;
    }

    public void func_178349_a(float[] uvs) {
        if (field_178351_a == null) field_178351_a = uvs;
    }
}
