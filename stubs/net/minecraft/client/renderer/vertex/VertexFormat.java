// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.vertex;

import java.util.ArrayList;
import java.util.List;

// A vertex layout: its elements, their byte offsets and the stride.
public class VertexFormat {
    private final List<VertexFormatElement> elements = new ArrayList<>();
    private final List<Integer> offsets = new ArrayList<>();
    private int vertexSize;
    private int colorElementOffset = -1;
    private final List<Integer> uvOffsetsById = new ArrayList<>();
    private int normalElementOffset = -1;

    public VertexFormat(VertexFormat other) {
        this();
        for (int i = 0; i < other.func_177345_h(); i++) func_181721_a(other.func_177348_c(i));
    }

    public VertexFormat() {
    }

    public void func_177339_a() {
        elements.clear();
        offsets.clear();
        uvOffsetsById.clear();
        colorElementOffset = -1;
        normalElementOffset = -1;
        vertexSize = 0;
    }

    public VertexFormat func_181721_a(VertexFormatElement element) {
        // Minecraft logs a warning when it ignores a second position element, but this stub
        // ignores it silently.
        if (element.func_177374_g() && func_177341_i()) return this;
        elements.add(element);
        offsets.add(vertexSize);
        switch (element.func_177375_c()) {
            case NORMAL:
                normalElementOffset = vertexSize;
                break;
            case COLOR:
                colorElementOffset = vertexSize;
                break;
            // Missing lower UV indices are padded with -1 here, while Minecraft inserts the offset
            // at the element's index in the list.
            case UV:
                while (uvOffsetsById.size() <= element.func_177369_e()) uvOffsetsById.add(-1);
                uvOffsetsById.set(element.func_177369_e(), vertexSize);
                break;
            default:
                break;
        }
        vertexSize += element.func_177368_f();
        return this;
    }

    public boolean func_177350_b() {
        return normalElementOffset >= 0;
    }

    public int func_177342_c() {
        return normalElementOffset;
    }

    public boolean func_177346_d() {
        return colorElementOffset >= 0;
    }

    public int func_177340_e() {
        return colorElementOffset;
    }

    public boolean func_177347_a(int id) {
        return id < uvOffsetsById.size() && uvOffsetsById.get(id) >= 0;
    }

    public int func_177344_b(int id) {
        return uvOffsetsById.get(id);
    }

    public int func_177338_f() {
        return vertexSize;
    }

    public int getSize() {
        return vertexSize;
    }

    public int func_181719_f() {
        return vertexSize / 4;
    }

    public List<VertexFormatElement> func_177343_g() {
        return elements;
    }

    public int func_177345_h() {
        return elements.size();
    }

    public boolean func_177341_i() {
        for (VertexFormatElement e : elements) if (e.func_177374_g()) return true;
        return false;
    }

    public VertexFormatElement func_177348_c(int index) {
        return elements.get(index);
    }

    public int func_181720_d(int index) {
        return offsets.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VertexFormat)) return false;
        VertexFormat f = (VertexFormat) o;
        return vertexSize == f.vertexSize && elements.equals(f.elements) && offsets.equals(f.offsets);
    }

    @Override
    public int hashCode() {
        return (elements.hashCode() * 31 + offsets.hashCode()) * 31 + vertexSize;
    }

    @Override
    public String toString() {
        return "format: " + elements.size() + " elements: " + elements;
    }
}
