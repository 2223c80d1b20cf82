// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return func_152456_a(d, NBTSizeTracker.field_152451_a);
        }
    }
    public static NBTTagCompound readCompressed(InputStream in) throws IOException { return func_74796_a(in); }
    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            func_74800_a(tag, d);
        }
    }
    public static void writeCompressed(NBTTagCompound tag, OutputStream out) throws IOException { func_74799_a(tag, out); }
    public static NBTTagCompound func_74794_a(DataInputStream in) throws IOException { return func_152456_a(in, NBTSizeTracker.field_152451_a); }
    public static NBTTagCompound func_152456_a(DataInput in, NBTSizeTracker tracker) throws IOException {
        byte id = in.readByte();
        if (id == 0) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        NBTBase t = NBTBase.func_150284_a(id);
        // An IOException while reading passes straight out here; Minecraft wraps it in a crash
        // report and throws a ReportedException.
        t.func_152446_a(in, 0, tracker);
        if (t instanceof NBTTagCompound c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(tag.func_74732_a());
        out.writeUTF("");
        tag.func_74734_a(out);
    }
    public static void func_74795_b(NBTTagCompound tag, File file) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(file))) { func_74800_a(tag, d); }
    }
    public static NBTTagCompound func_74797_a(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream d = new DataInputStream(new FileInputStream(file))) { return func_74794_a(d); }
    }
}
