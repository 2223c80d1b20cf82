// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.annotation.Nullable;

/** Saved chunks: one deflated NBT file per column under the world's region directory. */
public class RegionFileCache {
    static File file(File worldDir, int x, int z) { return new File(new File(worldDir, "region"), "c." + x + "." + z + ".dat"); }

    @Nullable public static DataInputStream func_76549_c(File worldDir, int x, int z) {
        File f = file(worldDir, x, z);
        if (!f.isFile()) return null;
        try { return new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())))); }
        catch (IOException e) { return null; }
    }
    public static DataOutputStream func_76552_d(File worldDir, int x, int z) {
        File f = file(worldDir, x, z);
        f.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override public void close() throws IOException { super.close(); Files.write(f.toPath(), toByteArray()); }
        };
        return new DataOutputStream(new DeflaterOutputStream(bytes));
    }
    public static boolean func_191064_f(File worldDir, int x, int z) { return file(worldDir, x, z).isFile(); }
    /**
     * Empty here; the game closes and drops every cached region file.
     */
    public static synchronized void func_76551_a() {}
}
