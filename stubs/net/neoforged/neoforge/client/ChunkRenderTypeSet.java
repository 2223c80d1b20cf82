// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

/** An immutable set of chunk render layers. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) { this.types = types; }

    public static ChunkRenderTypeSet none() { return NONE; }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) { return of(Arrays.asList(renderTypes)); }

    /**
     * The set iterates in insertion order and accepts any render type. NeoForge keeps the set as
     * bits over the chunk layers, iterates in layer order and rejects a render type that is not a
     * chunk layer.
     */
    public static ChunkRenderTypeSet of(Collection<RenderType> renderTypes) {
        return renderTypes.isEmpty() ? NONE : new ChunkRenderTypeSet(Collections.unmodifiableSet(new LinkedHashSet<>(renderTypes)));
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) all.addAll(set.types);
        return all.isEmpty() ? NONE : new ChunkRenderTypeSet(Collections.unmodifiableSet(all));
    }

    public static ChunkRenderTypeSet union(Collection<ChunkRenderTypeSet> sets) { return union(sets.toArray(ChunkRenderTypeSet[]::new)); }

    public boolean isEmpty() { return types.isEmpty(); }

    public boolean contains(RenderType renderType) { return types.contains(renderType); }

    public List<RenderType> asList() { return List.copyOf(new ArrayList<>(types)); }

    @Override
    public Iterator<RenderType> iterator() { return types.iterator(); }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkRenderTypeSet s && s.types.equals(types); }

    @Override
    public int hashCode() { return types.hashCode(); }
}
