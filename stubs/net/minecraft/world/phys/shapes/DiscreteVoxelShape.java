// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int xSize, ySize, zSize;
    protected DiscreteVoxelShape(int x, int y, int z) { xSize = x; ySize = y; zSize = z; }
    public abstract boolean isFull(int x, int y, int z);
    public abstract void fill(int x, int y, int z);
    public int getXSize() { return xSize; }
    public int getYSize() { return ySize; }
    public int getZSize() { return zSize; }
    public boolean isEmpty() {
        for (int x = 0; x < xSize; x++) for (int y = 0; y < ySize; y++) for (int z = 0; z < zSize; z++) if (isFull(x, y, z)) return false;
        return true;
    }
}
