/*
 * Collects the surface blocks connected to a seed with a breadth-first flood over the four
 * in-plane neighbours of the seed's face. All world access goes through the Access callbacks, so
 * the position type stays generic. The seed is validated first. Each dequeued position is then
 * filtered by scope and the seen set before any world query. The result keeps discovery order and
 * is capped at SurfaceLayout.MAX_CELLS.
 */
package com.evmevel.surface.core;

import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Bounded breadth-first selection of connected surface blocks over an abstract position type. */
public final class SurfaceDiscovery {
   /**
    * Callbacks into the world; positions returned by offset must have consistent equals and
    * hashCode, because revisits are detected with a HashSet.
    */
   public interface Access<P> {
      boolean loaded(P pos);
      boolean surface(P pos);
      boolean hasTile(P pos);
      TurntableGeometry.Face face(P pos);
      boolean sameArtwork(P a, P b);
      P offset(P pos, int dx, int dy, int dz);
   }

   public static <P> Set<P> connected(Access<P> access, P seed, Predicate<P> scopeFilter,
         boolean sameArtworkOnly) {
      // Checking the seed up front gives a specific error; without it an out-of-scope or
      // non-surface seed would fall through the loop and yield an empty set.
      if (!scopeFilter.test(seed))
         throw new IllegalArgumentException("Surface is outside the selected pad");
      if (!access.loaded(seed) || !access.surface(seed))
         throw new IllegalArgumentException("Place Programmable Surface blocks in front of the controller");
      if (!access.hasTile(seed)) throw new IllegalArgumentException("Surface tile is unavailable");
      TurntableGeometry.Face face = access.face(seed);
      HashSet<P> seen = new HashSet<>();
      LinkedHashSet<P> cells = new LinkedHashSet<>();
      ArrayDeque<P> queue = new ArrayDeque<>();
      queue.add(seed);
      while (!queue.isEmpty()) {
         P current = queue.removeFirst();
         // Scope and repeats are filtered before the loaded check, so out-of-scope neighbours
         // never have to be loaded; seen also records non-surface positions, so each one is tested
         // only once.
         if (!scopeFilter.test(current) || !seen.add(current)) continue;
         // An unloaded in-scope position aborts the scan instead of silently truncating the area.
         if (!access.loaded(current))
            throw new IllegalArgumentException("Load every surface and its boundary before scanning");
         if (!access.surface(current)) continue;
         // In same-artwork mode a tileless block acts as a boundary; otherwise it is an error.
         if (!access.hasTile(current)) {
            if (sameArtworkOnly) continue;
            throw new IllegalArgumentException("Surface tile is unavailable");
         }
         // Artwork is compared with the seed, not the neighbour, so every accepted cell matches
         // the seed's artwork.
         if (sameArtworkOnly && !access.sameArtwork(seed, current)) continue;
         if (access.face(current) != face)
            throw new IllegalArgumentException("Connected surfaces must face the same direction");
         cells.add(current);
         // The count is checked after adding, so the 1025th accepted cell triggers the error.
         if (cells.size() > SurfaceLayout.MAX_CELLS)
            throw new IllegalArgumentException("Programmable Surfaces are limited to 32 x 32 blocks");
         // Only neighbours along the face's u and v axes are queued, so the flood never leaves the
         // seed's plane; duplicates are removed when dequeued.
         queue.add(access.offset(current, face.ux, face.uy, face.uz));
         queue.add(access.offset(current, -face.ux, -face.uy, -face.uz));
         queue.add(access.offset(current, face.vx, face.vy, face.vz));
         queue.add(access.offset(current, -face.vx, -face.vy, -face.vz));
      }
      return Collections.unmodifiableSet(cells);
   }

   private SurfaceDiscovery() {
   }
}
