/*
 * Carries a navigation raster and its state from server to client: block position, screen slot,
 * serial, map centre, zoom, aspect, chip marker coordinates, link and power flags, raster and
 * canvas sizes, a revision and a NavigationOverlay. It is built with the constructor, then the
 * chained dimensions and linkState setters, before sending. toBytes writes a fixed 53-byte header
 * ending in an encoding byte. It then writes either no pixels, a palette with one index byte per
 * pixel, or raw ints, and finishes with the overlay through NavigationOverlayCodec. fromBytes
 * checks header bounds and each encoding's size before allocating, and the handler passes the
 * decoded message to EvmeVel.proxy.navigationImage.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationMap;
import com.evmevel.navigation.NavigationOverlay;

import io.netty.buffer.ByteBuf;

import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Server-to-client navigation raster with link and power state. */
public final class MessageNavigationImage implements IMessage {
    /**
     * Bytes up to and including the encoding byte: 8 + 1 + 4 + 4 + 4 + 1 + 1 + 4 booleans + 1 link
     * byte + 4 + 4 + 2 + 2 + 4 + 4 + 4 + 1 = 53.
     */
    public static final int HEADER = 53;
    public BlockPos pos;
    public int slot, serial, x, z, zoom, aspect, chipX, chipZ;
    public int width = 96, height = 96,
            canvasWidth = 384, canvasHeight = 384, revision;
    public NavigationOverlay overlay = NavigationOverlay.EMPTY;
    public boolean noSignal, hasChip, marker, write, unlinked, noPower;
    /** Null when no raster is included. */
    public int[] pixels;

    /** Constructor required for network-thread instantiation. */
    public MessageNavigationImage() {}

    public MessageNavigationImage(BlockPos pos, int slot, int serial, int x, int z, int zoom,
            int aspect, boolean noSignal, ItemStack chip, boolean write, int dimension,
            int[] pixels) {
        this.pos = pos;
        this.slot = slot;
        this.serial = serial;
        this.x = x;
        this.z = z;
        this.zoom = zoom;
        this.aspect = aspect;
        this.noSignal = noSignal;
        this.pixels = pixels;
        // hasChip is true only for a write message with a non-empty chip stack. marker and the
        // chip coordinates come from NavigationChip for the given dimension, and chipX and chipZ
        // stay 0 when marker is false.
        hasChip = write && !chip.func_190926_b();
        this.write = write;
        marker = NavigationChip.inDimension(chip, dimension);
        if (marker) {
            chipX = NavigationChip.value(chip, "X");
            chipZ = NavigationChip.value(chip, "Z");
        }
        // The default canvas height follows the aspect: 6144 / 16 gives 384 and 6144 / 64 gives
        // 96, clamped to 96..65536. dimensions later replaces it with the canvas's own size.
        canvasHeight = Math.max(96,
                Math.min(65536, (int) Math.round(6144.0 / aspect)));
    }

    public MessageNavigationImage dimensions(NavigationCanvas canvas, int serial) {
        // The grid size is taken from the canvas at this message's zoom, so it relies on zoom
        // already being set by the constructor.
        return dimensions(canvas, canvas.gridWidth(zoom), canvas.gridHeight(zoom), serial);
    }

    public MessageNavigationImage dimensions(NavigationCanvas canvas, int width, int height,
            int serial) {
        canvasWidth = canvas.width;
        canvasHeight = canvas.height;
        this.width = width;
        this.height = height;
        revision = serial;
        return this;
    }

    public MessageNavigationImage linkState(boolean unlinked) {
        return linkState(unlinked, false);
    }

    public MessageNavigationImage linkState(boolean unlinked, boolean noPower) {
        this.unlinked = unlinked;
        this.noPower = noPower;
        return this;
    }

    @Override
    public void toBytes(ByteBuf out) {
        out.writeLong(pos.func_177986_g());
        out.writeByte(slot);
        out.writeInt(serial);
        out.writeInt(x);
        out.writeInt(z);
        out.writeByte(zoom);
        out.writeByte(aspect);
        out.writeBoolean(noSignal);
        out.writeBoolean(hasChip);
        out.writeBoolean(marker);
        out.writeBoolean(write);
        // Link and power share one byte, bit 0 for unlinked and bit 1 for noPower; fromBytes
        // rejects any other bit.
        out.writeByte((unlinked ? 1 : 0) | (noPower ? 2 : 0));
        out.writeInt(chipX);
        out.writeInt(chipZ);
        // Width and height go out as shorts, so fromBytes reads them unsigned and caps each at
        // 500.
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(canvasWidth);
        out.writeInt(canvasHeight);
        out.writeInt(revision);
        if (pixels == null) {
            out.writeByte(0);
            NavigationOverlayCodec.write(out, overlay);
            return;
        }
        // The raster must fill width by height exactly; a mismatch throws before any pixel bytes
        // are written.
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("Invalid navigation raster length");
        }
        // Open-addressed color-to-index table; falls back to raw colors past 256 distinct values.
        int[] keys = new int[512];
        int[] palette = new int[256];
        short[] slots = new short[512];
        byte[] indices = new byte[pixels.length];
        int size = 0;
        boolean overflow = false;
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            // The color is multiplied, its high half is folded into the low half, and the result
            // is masked to 0..511 to pick the first cell. Collisions step to the next cell,
            // wrapping after 511.
            int position = color * 0x9E3779B9;
            position = (position ^ (position >>> 16)) & 511;
            while (slots[position] != 0 && keys[position] != color) {
                position = (position + 1) & 511;
            }
            if (slots[position] == 0) {
                // A 257th distinct color stops the scan and switches the whole raster to raw
                // encoding.
                if (size == 256) {
                    overflow = true;
                    break;
                }
                keys[position] = color;
                palette[size++] = color;
                slots[position] = (short) size;
            }
            // Palette index 255 is stored as byte -1; the reader takes it back as unsigned 255.
            indices[index] = (byte) (slots[position] - 1);
        }
        // Raw encoding 2 writes 4 bytes per pixel. Palette encoding 1 writes a 2-byte size, 4
        // bytes per color and one byte per pixel, so a 96 by 96 raster with 10 colors takes 2 + 40
        // + 9216 = 9258 bytes instead of 36864.
        if (overflow) {
            out.writeByte(2);
            for (int color : pixels) {
                out.writeInt(color);
            }
        } else {
            out.writeByte(1);
            out.writeShort(size);
            for (int index = 0; index < size; index++) {
                out.writeInt(palette[index]);
            }
            out.writeBytes(indices);
        }
        NavigationOverlayCodec.write(out, overlay);
    }

    @Override
    public void fromBytes(ByteBuf in) {
        if (in.readableBytes() < HEADER) {
            throw new IllegalArgumentException("Truncated navigation raster");
        }
        pos = BlockPos.func_177969_a(in.readLong());
        slot = in.readUnsignedByte();
        serial = in.readInt();
        x = in.readInt();
        z = in.readInt();
        zoom = in.readUnsignedByte();
        aspect = in.readUnsignedByte();
        noSignal = in.readBoolean();
        hasChip = in.readBoolean();
        marker = in.readBoolean();
        write = in.readBoolean();
        int link = in.readUnsignedByte();
        if ((link & ~3) != 0) {
            throw new IllegalArgumentException("Invalid navigation link flags");
        }
        unlinked = (link & 1) != 0;
        noPower = (link & 2) != 0;
        chipX = in.readInt();
        chipZ = in.readInt();
        width = in.readUnsignedShort();
        height = in.readUnsignedShort();
        canvasWidth = in.readInt();
        canvasHeight = in.readInt();
        revision = in.readInt();
        int encoding = in.readUnsignedByte();
        // Every field is checked before any raster allocation, which bounds count below at 500 ×
        // 500 = 250000 pixels.
        if (slot > 1 || zoom >= NavigationMap.SPANS.length || aspect < 8
                || aspect > 64 || Math.abs((long) x) > 29999984L
                || Math.abs((long) z) > 29999984L || width < 1 || height < 1
                || width > 500 || height > 500 || canvasWidth < 96
                || canvasWidth > 65536 || canvasHeight < 96
                || canvasHeight > 65536 || revision < 0) {
            throw new IllegalArgumentException("Invalid navigation bounds");
        }
        int count = width * height;
        if (encoding == 0) {
            pixels = null;
            overlay = NavigationOverlayCodec.read(in);
            return;
        }
        if (encoding == 2) {
            // All raw pixels must already be readable: a 10 by 10 raster needs at least 400 bytes.
            if (in.readableBytes() < count * 4) {
                throw new IllegalArgumentException("Invalid navigation raw size");
            }
            pixels = new int[count];
            for (int index = 0; index < count; index++) {
                pixels[index] = in.readInt();
            }
            overlay = NavigationOverlayCodec.read(in);
            return;
        }
        if (encoding != 1 || in.readableBytes() < 2) {
            throw new IllegalArgumentException("Invalid navigation encoding");
        }
        int size = in.readUnsignedShort();
        // The palette size must be 1..256, and the buffer must hold every color and every index
        // byte before either array is allocated.
        if (size < 1 || size > 256 || in.readableBytes() < size * 4 + count) {
            throw new IllegalArgumentException("Invalid navigation palette size");
        }
        int[] palette = new int[size];
        for (int index = 0; index < size; index++) {
            palette[index] = in.readInt();
        }
        pixels = new int[count];
        for (int index = 0; index < count; index++) {
            int paletteIndex = in.readUnsignedByte();
            // An index beyond the palette, such as 7 with a 5-color palette, throws instead of
            // reading past the array.
            if (paletteIndex >= size) {
                throw new IllegalArgumentException("Invalid navigation palette index");
            }
            pixels[index] = palette[paletteIndex];
        }
        overlay = NavigationOverlayCodec.read(in);
    }

    public static final class Handler
            implements IMessageHandler<MessageNavigationImage, IMessage> {
        @Override
        public IMessage onMessage(MessageNavigationImage message, MessageContext context) {
            // No task is queued here; the decoded message goes straight to the proxy, and no reply
            // is sent.
            EvmeVel.proxy.navigationImage(message);
            return null;
        }
    }
}
