// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.tileentity.TileEntity;

public class CompiledChunk {
    public static final CompiledChunk field_178502_a = new CompiledChunk();
    private final List<TileEntity> field_178499_e = new ArrayList<>();

    public List<TileEntity> func_178485_b() {
        return field_178499_e;
    }

    public void func_178490_a(TileEntity tile) {
        field_178499_e.add(tile);
    }

    /**
     * Always true here; Minecraft's class checks which layers compiling used.
     */
    public boolean func_178491_b(net.minecraft.util.BlockRenderLayer layer) {
        return true;
    }
}
