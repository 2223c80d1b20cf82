/*
 * Carries one rendered navigation map view, with its window, grid, flags, optional pixel grid and
 * overlay, as a custom network payload. Three shorter constructors fill in overlay EMPTY, noPower
 * false and craftId 0, and every instance, decoded ones included, passes the compact constructor's
 * bounds checks. CODEC writes and reads the fields in one fixed order, packing the five booleans
 * into a single flag byte. RECEIVER is a replaceable static consumer that does nothing until
 * assigned.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationMap;
import com.evmevel.navigation.NavigationOverlay;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NativeNavigationImage(BlockPos pos, int slot, int serial, int x, int z, int zoom,
                                    int width, int height, int mapTop, int mapBottom, int columns, int rows,
                                    int revision, boolean empty, boolean unlinked, boolean writable,
                                    boolean pin, int pinX, int pinZ, int[] pixels, NavigationOverlay overlay,
                                    boolean noPower, int craftId) implements CustomPacketPayload {
    public static Consumer<NativeNavigationImage> RECEIVER = ignored -> { };
    public static final Type<NativeNavigationImage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "evmevel", "navigation_image"));
    public NativeNavigationImage(BlockPos pos, int slot, int serial, int x, int z, int zoom,
                                 int width, int height, int mapTop, int mapBottom, int columns, int rows,
                                 int revision, boolean empty, boolean unlinked, boolean writable,
                                 boolean pin, int pinX, int pinZ, int[] pixels) {
        this(pos, slot, serial, x, z, zoom, width, height, mapTop, mapBottom, columns, rows,
                revision, empty, unlinked, writable, pin, pinX, pinZ, pixels, NavigationOverlay.EMPTY, false);
    }
    public NativeNavigationImage(BlockPos pos, int slot, int serial, int x, int z, int zoom,
                                 int width, int height, int mapTop, int mapBottom, int columns, int rows,
                                 int revision, boolean empty, boolean unlinked, boolean writable,
                                 boolean pin, int pinX, int pinZ, int[] pixels, NavigationOverlay overlay) {
        this(pos, slot, serial, x, z, zoom, width, height, mapTop, mapBottom, columns, rows,
                revision, empty, unlinked, writable, pin, pinX, pinZ, pixels, overlay, false);
    }
    public NativeNavigationImage(BlockPos pos, int slot, int serial, int x, int z, int zoom,
                                 int width, int height, int mapTop, int mapBottom, int columns, int rows,
                                 int revision, boolean empty, boolean unlinked, boolean writable,
                                 boolean pin, int pinX, int pinZ, int[] pixels, NavigationOverlay overlay,
                                 boolean noPower) {
        this(pos, slot, serial, x, z, zoom, width, height, mapTop, mapBottom, columns, rows,
                revision, empty, unlinked, writable, pin, pinX, pinZ, pixels, overlay, noPower, 0);
    }

    public NativeNavigationImage {
        // A craftId other than 0 requires slot 0, and slot itself is 0 or 1. Coordinates are
        // widened to long before abs so Integer.MIN_VALUE fails. pixels may be null; otherwise its
        // length must equal columns * rows, e.g. 40 columns by 30 rows need exactly 1200 entries.
        // mapTop to mapBottom must be a non-empty band inside height.
        if (craftId < 0 || craftId != 0 && slot != 0 || Math.abs((long) x) > 29999984L
                || Math.abs((long) z) > 29999984L
                || Math.abs((long) pinX) > 29999984L
                || Math.abs((long) pinZ) > 29999984L
                || slot < 0 || slot > 1 || serial < 0 || zoom < 0 || zoom >= NavigationMap.SPANS.length
                || width < 96 || width > 65536 || height < 96 || height > 65536 || mapTop < 0
                || mapBottom <= mapTop || mapBottom > height || columns < 1 || columns > 500
                || rows < 1 || rows > 500 || revision < 0 || pixels != null && pixels.length != columns * rows) {
            throw new IllegalArgumentException("Navigation image bounds");
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNavigationImage> CODEC = new StreamCodec<>() {
        @Override
        public NativeNavigationImage decode(RegistryFriendlyByteBuf b) {
            // The size is bounded before any field is read, so an oversized buffer fails at once.
            if (b.readableBytes() < 62 || b.readableBytes() > 1002151) {
                throw new IllegalArgumentException("Navigation image size");
            }
            BlockPos p = b.readBlockPos();
            int craftId = b.readInt();
            int slot = b.readUnsignedByte();
            int serial = b.readInt();
            int x = b.readInt();
            int z = b.readInt();
            int zoom = b.readUnsignedByte();
            int w = b.readInt();
            int h = b.readInt();
            int top = b.readInt();
            int bottom = b.readInt();
            // Columns and rows travel as unsigned shorts, which hold values up to 500; encode
            // writes them with writeShort.
            int cols = b.readUnsignedShort();
            int rows = b.readUnsignedShort();
            int rev = b.readInt();
            int flags = b.readUnsignedByte();
            int px = b.readInt();
            int pz = b.readInt();
            int n = b.readInt();
            // n is 0 for no pixels or exactly cols * rows, which also rejects a negative count. At
            // most 500 * 500 = 250000 entries, so n * 4 tops out at 1000000 and cannot overflow;
            // checking it against the readable bytes before allocating keeps an oversized count
            // from reaching the array.
            if (cols < 1 || cols > 500 || rows < 1 || rows > 500
                    || n != 0 && n != cols * rows || b.readableBytes() < n * 4) {
                throw new IllegalArgumentException("Navigation raster length");
            }
            // Only the low five bits are defined; any higher bit set is rejected rather than
            // ignored.
            if ((flags & ~0b1_1111) != 0) {
                throw new IllegalArgumentException("Navigation flags");
            }
            int[] colors = n == 0 ? null : new int[n];
            if (colors != null) for (int i = 0; i < n; i++) colors[i] = b.readInt();
            // The record constructor re-runs the bounds checks, so bad decoded values throw
            // IllegalArgumentException here. The overlay is read last, after the pixels, matching
            // encode.
            return new NativeNavigationImage(p, slot, serial, x, z, zoom, w, h, top, bottom,
                    cols, rows, rev,
                    (flags & 0b1) != 0, (flags & 0b10) != 0, (flags & 0b100) != 0,
                    (flags & 0b1000) != 0, px, pz, colors, NativeNavigationOverlayCodec.read(b),
                    (flags & 0b1_0000) != 0, craftId);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, NativeNavigationImage p) {
            // Field order must match decode exactly; slot and zoom are written as single bytes and
            // read back unsigned.
            b.writeBlockPos(p.pos);
            b.writeInt(p.craftId);
            b.writeByte(p.slot);
            b.writeInt(p.serial);
            b.writeInt(p.x);
            b.writeInt(p.z);
            b.writeByte(p.zoom);
            b.writeInt(p.width);
            b.writeInt(p.height);
            b.writeInt(p.mapTop);
            b.writeInt(p.mapBottom);
            b.writeShort(p.columns);
            b.writeShort(p.rows);
            b.writeInt(p.revision);
            b.writeByte((p.empty ? 0b1 : 0)
                    | (p.unlinked ? 0b10 : 0)
                    | (p.writable ? 0b100 : 0)
                    | (p.pin ? 0b1000 : 0)
                    | (p.noPower ? 0b1_0000 : 0));
            b.writeInt(p.pinX);
            b.writeInt(p.pinZ);
            // A null pixel array is sent as count 0, which decode turns back into null; a non-null
            // array always has at least one entry, so the two cases stay distinct.
            b.writeInt(p.pixels == null ? 0 : p.pixels.length);
            if (p.pixels != null) for (int c : p.pixels) b.writeInt(c);
            NativeNavigationOverlayCodec.write(b, p.overlay);
        }
    };

    @Override
    public Type<NativeNavigationImage> type() {
        return TYPE;
    }
}
