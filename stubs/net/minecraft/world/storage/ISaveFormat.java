// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveFormat {
    File func_186352_b(String worldName, String fileName);
}
