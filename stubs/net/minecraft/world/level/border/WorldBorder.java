// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final WorldBorder UNBOUNDED = new WorldBorder();
    private double size = 5.9999968E7, centerX, centerZ;
    public double getSize() { return size; }
    public void setSize(double s) { size = s; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    /**
     * Stricter than Minecraft, which accepts any block that overlaps the border: with bounds 0 to
     * 10, x=9 fails here because 10 < 10 is false, but passes there.
     */
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1) ; }
    public boolean isWithinBounds(net.minecraft.world.level.ChunkPos c) { return isWithinBounds(c.getMinBlockX(), c.getMinBlockZ()) && isWithinBounds(c.getMaxBlockX(), c.getMaxBlockZ()); }
    public boolean isWithinBounds(net.minecraft.world.phys.AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
}
