// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX, centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition, unlimitedTracking, locked;
    public final byte scale;
    public byte[] colors = new byte[16384];

    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
        public void applyToMap(MapItemSavedData data) {
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) data.setColor(startX + x, startY + y, mapColors[x + y * width]);
        }
    }

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean tracking, boolean unlimited, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX; this.centerZ = centerZ; this.scale = scale; this.trackingPosition = tracking; this.unlimitedTracking = unlimited; this.locked = locked; this.dimension = dimension;
    }
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean tracking, boolean unlimited, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = (int) Math.floor((x + 64.0) / size) * size + size / 2 - 64, cz = (int) Math.floor((z + 64.0) / size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, tracking, unlimited, false, dimension);
    }
    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) { return new MapItemSavedData(0, 0, scale, false, false, locked, dimension); }
    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // The dimension is always Level.OVERWORLD in this stub, unlike Minecraft, which reads it
        // from the tag's dimension entry.
        MapItemSavedData d = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), (byte) Math.max(0, Math.min(tag.getByte("scale"), 4)),
                !tag.contains("trackingPosition") || tag.getBoolean("trackingPosition"), tag.getBoolean("unlimitedTracking"), tag.getBoolean("locked"), Level.OVERWORLD);
        byte[] c = tag.getByteArray("colors");
        if (c.length == 16384) d.colors = c;
        return d;
    }
    public void setColor(int x, int z, byte color) { colors[x + z * 128] = color; setDirty(); }
    public boolean updateColor(int x, int z, byte color) { if (colors[x + z * 128] == color) return false; setColor(x, z, color); return true; }
    /**
     * This stub writes no dimension, banners or frames, unlike Minecraft, which saves all three.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("xCenter", centerX); tag.putInt("zCenter", centerZ); tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        tag.putBoolean("trackingPosition", trackingPosition); tag.putBoolean("unlimitedTracking", unlimitedTracking); tag.putBoolean("locked", locked);
        return tag;
    }
}
