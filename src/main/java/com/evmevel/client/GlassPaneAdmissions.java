/*
 * Tracks one compiled chunk at a time. Each prune call moves installed tile entities that are now
 * suppressed out of that chunk's tile-entity list into removed, and returns earlier removals that
 * are no longer suppressed. Switching to another chunk, or calling restore, first returns every
 * removed tile that is still installed to the previously tracked chunk. Tiles are held in
 * identity-based sets, and a tile is added back only when that exact object is absent from the
 * list.
 */
package com.evmevel.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.tileentity.TileEntity;

/**
 * Temporarily removes suppressed tile entities from a {@code CompiledChunk}'s tile-entity list and
 * puts them back once they are no longer suppressed or a different chunk is pruned.
 */
final class GlassPaneAdmissions
{
    /**
     * Compared by reference, so every tile entity object is tracked separately.
     */
    private final Set<TileEntity> removed = Collections.newSetFromMap(new IdentityHashMap<>());
    private CompiledChunk chunk;

    void prune(final CompiledChunk current, final Predicate<TileEntity> suppress,
               final Predicate<TileEntity> installed)
    {
        // Earlier removals go back to the old chunk before the new chunk is tracked.
        if (chunk != current)
        {
            restore(installed);
            chunk = current;
        }
        // Neither null nor the shared CompiledChunk.field_178502_a instance is ever modified.
        if (current == null || current == CompiledChunk.field_178502_a) return;

        Set<TileEntity> present = null;
        for (final Iterator<TileEntity> prior = removed.iterator(); prior.hasNext();)
        {
            final TileEntity tile = prior.next();
            // Tiles that are no longer installed are dropped from tracking without being put back.
            if (!installed.test(tile))
            {
                prior.remove();
                continue;
            }
            if (!suppress.test(tile))
            {
                // The set of tiles already present is built only once per call, and only when a
                // tile needs re-adding; it prevents duplicates in the chunk's list.
                if (present == null)
                {
                    present = Collections.newSetFromMap(new IdentityHashMap<>());
                    present.addAll(current.func_178485_b());
                }
                if (present.add(tile)) current.func_178485_b().add(tile);
                prior.remove();
            }
        }
        // A tile re-added just above is not suppressed, so this pass leaves it in place.
        for (final Iterator<TileEntity> visible = current.func_178485_b().iterator(); visible.hasNext();)
        {
            final TileEntity tile = visible.next();
            if (installed.test(tile) && suppress.test(tile))
            {
                removed.add(tile);
                visible.remove();
            }
        }
    }

    void restore(final Predicate<TileEntity> installed)
    {
        // Re-adds only installed tiles missing from the chunk's list, then forgets all tracking,
        // including tiles it skipped.
        if (chunk != null && chunk != CompiledChunk.field_178502_a && !removed.isEmpty())
        {
            final Set<TileEntity> present = Collections.newSetFromMap(new IdentityHashMap<>());
            present.addAll(chunk.func_178485_b());
            for (final TileEntity tile : removed)
            {
                if (installed.test(tile) && present.add(tile)) chunk.func_178485_b().add(tile);
            }
        }
        removed.clear();
        chunk = null;
    }

    int removedCount()
    {
        return removed.size();
    }
}
