// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.util.math.BlockPos;

// The client's render chunks, one per 16-block section within the world's height, each made (marked for update) when
// first asked for.
public class ViewFrustum {
    public RenderChunk[] field_178164_f = new RenderChunk[0];
    private final Map<BlockPos, RenderChunk> sections = new HashMap<>();

    /** The render chunk holding the position. */
    private RenderChunk func_178161_a(BlockPos pos) {
        if (pos.func_177956_o() < 0 || pos.func_177956_o() > 255) return null;
        // A chunk is made and kept for each new section, growing the array; Minecraft's array is
        // fixed by the render distance and reused as the viewer moves.
        return sections.computeIfAbsent(new BlockPos(pos.func_177958_n() & ~15, pos.func_177956_o() & ~15, pos.func_177952_p() & ~15), origin -> {
            RenderChunk chunk = new RenderChunk();
            chunk.func_189562_a(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
            field_178164_f = Arrays.copyOf(field_178164_f, field_178164_f.length + 1);
            field_178164_f[field_178164_f.length - 1] = chunk;
            return chunk;
        });
    }

    /** Marks the render chunks holding the blocks of the range for update. */
    void mark(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1 >> 4; x <= x2 >> 4; x++)
            for (int y = y1 >> 4; y <= y2 >> 4; y++)
                for (int z = z1 >> 4; z <= z2 >> 4; z++) {
                    RenderChunk chunk = func_178161_a(new BlockPos(x << 4, y << 4, z << 4));
                    if (chunk != null) chunk.func_178575_a(false);
                }
    }
}
