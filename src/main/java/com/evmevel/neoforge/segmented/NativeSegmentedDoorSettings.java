/*
 * Immutable value holding a door block's segmented settings (slide direction, layout, activation
 * mode, position, tread and glass) and their persistence. read and write keep it in block NBT as
 * flat root keys plus a nested SegmentedSettings compound, while encode and decode use a fixed
 * byte layout. Saved wraps a loaded tag so an edit can rewrite settings without losing keys it
 * does not know. Activation -1 marks legacy behaviour, which read returns whenever stored settings
 * are absent or rejected.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.door.NativeDoorGlass;
import com.evmevel.persistence.SegmentedDoorData;

import io.netty.buffer.ByteBuf;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeSegmentedDoorSettings extends SegmentedDoorData {
    /**
     * Activation 0, the hand-operated mode in the lifecycle code; tread 16 comes from the shorter
     * constructor.
     */
    public static final NativeSegmentedDoorSettings DEFAULT = new NativeSegmentedDoorSettings(0,
        false, 1, 0, false, 0, false, new NativeDoorGlass(-1, 0, 1, 1), 0);
    /**
     * Differs from DEFAULT only in activation -1.
     */
    public static final NativeSegmentedDoorSettings LEGACY = DEFAULT.activation(-1);
    /**
     * Held as NativeDoorGlass, the type whose material, shade, tint, layout and write are used
     * below.
     */
    public final NativeDoorGlass glass;

    public NativeSegmentedDoorSettings(int direction, boolean straight, int layout,
        int activation, boolean window, int shape, boolean join, NativeDoorGlass glass,
        int position) {
        // Tread 16 is the value write and decode also treat as absent.
        this(direction, straight, layout, activation, window, shape, join, glass, position, 16);
    }

    public NativeSegmentedDoorSettings(int direction, boolean straight, int layout,
        int activation, boolean window, int shape, boolean join, NativeDoorGlass glass,
        int position, int tread) {
        super(direction, straight, layout, activation, window, shape, join, glass, position,
            tread);
        this.glass = glass;
    }

    public NativeSegmentedDoorSettings tread(int value) {
        return new NativeSegmentedDoorSettings(
            direction, straight, layout, activation, window, shape, join, glass, position, value);
    }

    public NativeSegmentedDoorSettings activation(int value) {
        return new NativeSegmentedDoorSettings(
            direction, straight, layout, value, window, shape, join, glass, position,
            treadPixels);
    }

    /**
     * Takes other's direction, straight, layout, activation, position and tread but keeps this
     * block's window, shape, join and glass. When those six fields already match, this instance is
     * returned unchanged.
     */
    public NativeSegmentedDoorSettings shared(NativeSegmentedDoorSettings other) {
        return direction == other.direction && straight == other.straight
            && layout == other.layout && activation == other.activation
            && position == other.position && treadPixels == other.treadPixels
            ? this : new NativeSegmentedDoorSettings(other.direction, other.straight, other.layout,
            other.activation, window, shape, join, glass, other.position, other.treadPixels);
    }

    public static NativeSegmentedDoorSettings read(CompoundTag root) {
        // A tag with no nested compound reads as legacy.
        if (!root.contains("SegmentedSettings", Tag.TAG_COMPOUND)) return LEGACY;
        CompoundTag section = root.getCompound("SegmentedSettings");
        NativeDoorGlass glass = NativeDoorGlass.read(section);
        // Glass material -2 falls back to the default glass.
        if (glass.material == -2) glass = DEFAULT.glass;
        try {
            // A missing Position reads as 0 through getInt; a missing TreadPixels means 16.
            return new NativeSegmentedDoorSettings(section.getInt("Direction"),
                section.getBoolean("Straight"), section.getInt("Layout"),
                section.getInt("Activation"), section.getBoolean("Window"),
                section.getInt("Shape"), section.getBoolean("Join"), glass,
                section.getInt("Position"),
                section.contains("TreadPixels", Tag.TAG_INT)
                    ? section.getInt("TreadPixels") : 16);
        } catch (IllegalArgumentException invalid) { return LEGACY; }
    }

    private static final String[] ROOT_FIELDS = { "SegmentedTread", "SegmentedPosition",
        "SegmentedSlide", "SegmentedStraight", "SegmentedLayout", "SegmentedWindow",
        "SegmentedShape", "SegmentedJoin", "SegmentedGlassMaterial", "SegmentedGlassShade",
        "SegmentedGlassTint", "SegmentedGlassLayout" };

    public void write(CompoundTag root) {
        // Legacy settings are stored as nothing: the compound and every flat key go, so read
        // returns LEGACY again.
        if (same(LEGACY)) {
            root.remove("SegmentedSettings");
            for (String field : ROOT_FIELDS) root.remove(field);
            return;
        }
        // Tread 16 and position 0 are omitted in both forms, matching the defaults read and decode
        // apply.
        if (treadPixels != 16) root.putInt("SegmentedTread", treadPixels);
        else root.remove("SegmentedTread");
        if (position != 0) root.putInt("SegmentedPosition", position);
        else root.remove("SegmentedPosition");
        // Flat keys mirror the nested compound, except activation, which is only nested.
        root.putInt("SegmentedSlide", direction);
        root.putBoolean("SegmentedStraight", straight);
        root.putInt("SegmentedLayout", layout);
        root.putBoolean("SegmentedWindow", window);
        root.putInt("SegmentedShape", shape);
        root.putBoolean("SegmentedJoin", join);
        root.putInt("SegmentedGlassMaterial", glass.material);
        root.putInt("SegmentedGlassShade", glass.shade);
        root.putInt("SegmentedGlassTint", glass.tint);
        root.putInt("SegmentedGlassLayout", glass.layout);
        CompoundTag nested = new CompoundTag();
        if (position != 0) nested.putInt("Position", position);
        if (treadPixels != 16) nested.putInt("TreadPixels", treadPixels);
        nested.putInt("Direction", direction);
        nested.putBoolean("Straight", straight);
        nested.putInt("Layout", layout);
        nested.putInt("Activation", activation);
        nested.putBoolean("Window", window);
        nested.putInt("Shape", shape);
        nested.putBoolean("Join", join);
        glass.write(nested);
        root.put("SegmentedSettings", nested);
    }

    /**
     * Writes 16 bytes: seven one-byte fields, a four-byte glass material, then shade, tint, glass
     * layout, position and tread. Activation is shifted by 1 so -1 fits an unsigned byte; values
     * above 255 keep only their low byte.
     */
    public void encode(ByteBuf buf) {
        buf.writeByte(direction); buf.writeBoolean(straight); buf.writeByte(layout);
        buf.writeByte(activation + 1); buf.writeBoolean(window); buf.writeByte(shape);
        buf.writeBoolean(join); buf.writeInt(glass.material); buf.writeByte(glass.shade);
        buf.writeByte(glass.tint); buf.writeByte(glass.layout); buf.writeByte(position);
        buf.writeByte(treadPixels);
    }

    public static NativeSegmentedDoorSettings decode(ByteBuf buf) {
        // 16 bytes is the full form, 15 lacks tread, 14 lacks position and tread; missing fields
        // become position 0 and tread 16. Any other length throws before reading.
        if (buf.readableBytes() != 16 && buf.readableBytes() != 15 && buf.readableBytes() != 14)
            throw new IllegalArgumentException("Invalid Segmented Door settings length");
        int direction = buf.readUnsignedByte(); boolean straight = flag(buf);
        int layout = buf.readUnsignedByte(); int activation = buf.readUnsignedByte() - 1;
        boolean window = flag(buf); int shape = buf.readUnsignedByte(); boolean join = flag(buf);
        NativeDoorGlass glass = new NativeDoorGlass(buf.readInt(), buf.readUnsignedByte(),
            buf.readUnsignedByte(), buf.readUnsignedByte());
        return new NativeSegmentedDoorSettings(direction, straight, layout, activation, window,
            shape, join, glass, buf.isReadable() ? buf.readUnsignedByte() : 0,
            buf.isReadable() ? buf.readUnsignedByte() : 16);
    }

    private static boolean flag(ByteBuf buf) {
        int value = buf.readUnsignedByte();
        // Booleans must be 0 or 1; other bytes are rejected rather than read as true.
        if (value > 1) throw new IllegalArgumentException("Invalid Segmented Door flag");
        return value == 1;
    }

    /**
     * retained is copied on construction and on every return, so callers may change results
     * freely.
     */
    public static final class Saved {
        private final CompoundTag retained;
        public final NativeSegmentedDoorSettings settings;
        public Saved(CompoundTag root) { retained = root.copy(); settings = read(root); }
        public CompoundTag unchanged() { return retained.copy(); }
        /**
         * Writes value onto a copy of the saved tag, then restores keys of the old
         * SegmentedSettings compound, and of its DoorGlass compound, that this class does not
         * write.
         */
        public CompoundTag edited(NativeSegmentedDoorSettings value) {
            CompoundTag result = retained.copy();
            // 10 is the NBT compound tag id, the same as Tag.TAG_COMPOUND.
            CompoundTag old = result.contains("SegmentedSettings", 10)
                ? result.getCompound("SegmentedSettings").copy() : null;
            value.write(result);
            if (old == null) return result;
            Set<String> known = Set.of("TreadPixels", "Position", "Direction", "Straight",
                "Layout", "Activation", "Window", "Shape", "Join", "DoorGlass");
            boolean unknown = old.getAllKeys().stream().anyMatch(key -> !known.contains(key));
            if (old.contains("DoorGlass", 10))
                unknown |= old.getCompound("DoorGlass").getAllKeys().stream()
                    .anyMatch(key -> !Set.of("Material", "Shade", "Tint", "Layout").contains(key));
            if (!result.contains("SegmentedSettings", 10) && unknown) {
                // Legacy settings write no compound; keep an explicit legacy one so
                // the unknown keys of the old compound can be carried over below.
                DEFAULT.write(result);
                // DEFAULT writes activation 0; setting -1 keeps the compound reading back as
                // LEGACY.
                result.getCompound("SegmentedSettings").putInt("Activation", -1);
            }
            if (result.contains("SegmentedSettings", 10)) {
                CompoundTag canonical = result.getCompound("SegmentedSettings");
                for (String key : old.getAllKeys())
                    if (!known.contains(key)) canonical.put(key, old.get(key).copy());
                if (old.contains("DoorGlass", 10) && canonical.contains("DoorGlass", 10)) {
                    CompoundTag previous = old.getCompound("DoorGlass");
                    CompoundTag glass = canonical.getCompound("DoorGlass");
                    for (String key : previous.getAllKeys())
                        if (!Set.of("Material", "Shade", "Tint", "Layout").contains(key))
                            glass.put(key, previous.get(key).copy());
                }
            }
            return result;
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof NativeSegmentedDoorSettings
            && same((NativeSegmentedDoorSettings) other);
    }
    /**
     * Combines every field by multiplying by 31; tread adds a term only when it is not 16.
     */
    @Override public int hashCode() {
        int hash = direction; hash = 31 * hash + (straight ? 1 : 0); hash = 31 * hash + layout;
        hash = 31 * hash + activation; hash = 31 * hash + (window ? 1 : 0); hash = 31 * hash + shape;
        hash = 31 * hash + (join ? 1 : 0);
        int glassHash = ((glass.material * 31 + glass.shade) * 31 + glass.tint) * 31 + glass.layout;
        hash = 31 * hash + glassHash; hash = 31 * hash + position;
        return treadPixels == 16 ? hash : 31 * hash + treadPixels;
    }
}
