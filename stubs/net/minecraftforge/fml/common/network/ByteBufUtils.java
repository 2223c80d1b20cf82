// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

public class ByteBufUtils {
    public static int varIntByteCount(int value) {
        for (int i = 1; i < 5; i++) if ((value & (-1 << (i * 7))) == 0) return i;
        return 5;
    }

    /**
     * Forge rejects a maxSize outside 1 to 5 with IllegalArgumentException before reading; this
     * stub accepts any maxSize.
     */
    public static int readVarInt(ByteBuf buf, int maxSize) {
        int result = 0, count = 0, b;
        do {
            b = buf.readByte();
            result |= (b & 0x7F) << (count++ * 7);
            if (count > maxSize) throw new IllegalArgumentException("VarInt longer than " + maxSize + " bytes");
        } while ((b & 0x80) != 0);
        return result;
    }

    public static void writeVarInt(ByteBuf buf, int value, int maxSize) {
        if (varIntByteCount(value) > maxSize) throw new IllegalArgumentException("VarInt " + value + " needs more than " + maxSize + " bytes");
        while ((value & ~0x7F) != 0) { buf.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        buf.writeByte(value);
    }

    public static String readUTF8String(ByteBuf from) {
        int len = readVarInt(from, 2);
        String s = from.toString(from.readerIndex(), len, StandardCharsets.UTF_8);
        from.readerIndex(from.readerIndex() + len);
        return s;
    }

    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeVarInt(to, bytes.length, 2);
        to.writeBytes(bytes);
    }

    public static NBTTagCompound readTag(ByteBuf from) {
        int start = from.readerIndex();
        if (from.readByte() == 0) return null;
        from.readerIndex(start);
        try { return CompressedStreamTools.func_152456_a(new ByteBufInputStream(from), new NBTSizeTracker(2097152L)); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static void writeTag(ByteBuf to, NBTTagCompound tag) {
        if (tag == null) { to.writeByte(0); return; }
        try { CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(to)); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }
}
