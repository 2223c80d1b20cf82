// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.vertex;

public class VertexFormatElement {
    public enum EnumType {
        FLOAT(4, "Float", 5126), UBYTE(1, "Unsigned Byte", 5121), BYTE(1, "Byte", 5120),
        USHORT(2, "Unsigned Short", 5123), SHORT(2, "Short", 5122), UINT(4, "Unsigned Int", 5125),
        INT(4, "Int", 5124);

        private final int size;
        private final String displayName;
        private final int glConstant;

        EnumType(int size, String displayName, int glConstant) {
            this.size = size;
            this.displayName = displayName;
            this.glConstant = glConstant;
        }

        public int func_177395_a() {
            return size;
        }

        public String func_177396_b() {
            return displayName;
        }

        public int func_177397_c() {
            return glConstant;
        }
    }

    public enum EnumUsage {
        POSITION("Position"), NORMAL("Normal"), COLOR("Vertex Color"), UV("UV"), MATRIX("Bone Matrix"),
        BLEND_WEIGHT("Blend Weight"), PADDING("Padding"), GENERIC("Generic");

        private final String displayName;

        EnumUsage(String displayName) {
            this.displayName = displayName;
        }

        public String func_177384_a() {
            return displayName;
        }
    }

    private final EnumType type;
    private final EnumUsage usage;
    private final int index;
    private final int elementCount;

    /**
     * Minecraft forces the usage to UV, with a warning, when the index is not 0 and the usage is
     * not UV, but this stub keeps any usage with any index.
     */
    public VertexFormatElement(int index, EnumType type, EnumUsage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.elementCount = count;
    }

    public final EnumType func_177367_b() {
        return type;
    }

    public final EnumUsage func_177375_c() {
        return usage;
    }

    public final int func_177370_d() {
        return elementCount;
    }

    public final int func_177369_e() {
        return index;
    }

    public final int func_177368_f() {
        return type.func_177395_a() * elementCount;
    }

    public final boolean func_177374_g() {
        return usage == EnumUsage.POSITION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VertexFormatElement)) return false;
        VertexFormatElement e = (VertexFormatElement) o;
        return elementCount == e.elementCount && index == e.index && type == e.type && usage == e.usage;
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() * 31 + usage.hashCode()) * 31 + index) * 31 + elementCount;
    }

    @Override
    public String toString() {
        return elementCount + "," + usage.func_177384_a() + "," + type.func_177396_b();
    }
}
