/*
 * Searches breadth-first from an origin over the basis's neighbour steps. It collects loaded
 * blocks that Access reports as compatible with the origin, then splits their cells into
 * rectangles with JoinedRectangles.partition. Access supplies coordinates and lookup, so the
 * search is independent of the block type. Once 1024 blocks are found the search stops and each
 * block becomes its own rectangle.
 */
package com.evmevel.screen;

import com.evmevel.surface.JoinedRectangles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Discovers connected Screen rectangles around one block. */
public final class ScreenRectangleGroups {
  public interface Access<T> {
    int x(T value); int y(T value); int z(T value);
    boolean loaded(int x, int y, int z);
    T at(int x, int y, int z);
    /**
     * Discovery always passes the origin as the first argument, never the neighbour that reached
     * the candidate.
     */
    boolean compatible(T value, T otherValue);
  }

  public static final class Result<T> {
    public final List<T> discovered;
    public final List<List<T>> rectangles;
    /**
     * When set, every rectangle is a single block.
     */
    public final boolean overflow;

    private Result(List<T> discovered, List<List<T>> rectangles, boolean overflow) {
      this.discovered = Collections.unmodifiableList(new ArrayList<>(discovered));
      List<List<T>> copy = new ArrayList<>();
      for (List<T> rectangle : rectangles) copy.add(Collections.unmodifiableList(new ArrayList<>(rectangle)));
      this.rectangles = Collections.unmodifiableList(copy);
      this.overflow = overflow;
    }

    /**
     * Matches by identity with a linear scan; a value found in no rectangle gets a singleton list
     * of itself.
     */
    public List<T> members(T value) {
      for (List<T> rectangle : rectangles)
        for (T member : rectangle) if (member == value) return rectangle;
      return Collections.singletonList(value);
    }
  }

  private ScreenRectangleGroups() {}

  public static <T> Result<T> discover(T origin, ScreenJoinGeometry.Basis basis, Access<T> access,
      boolean eligible) {
    if (origin == null || basis == null || access == null)
      throw new IllegalArgumentException("Screen discovery input");
    List<T> discovered = new ArrayList<>();
    discovered.add(origin);
    // Ineligible origins skip the search and form a lone rectangle.
    if (!eligible) return new Result<>(discovered, Collections.singletonList(Collections.singletonList(origin)), false);
    // Identity set, so distinct objects that are equal() are both kept, and the same object is
    // never queued twice.
    Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    seen.add(origin);
    boolean overflow = false;
    // The discovered list doubles as the queue; the bound re-reads its size, so values added
    // during the loop are expanded too.
    search: for (int index = 0; index < discovered.size(); index++) {
      T value = discovered.get(index);
      for (int step = 0; step < basis.steps; step++) {
        int x = access.x(value) + basis.dx(step);
        int y = access.y(value) + basis.dy(step);
        int z = access.z(value) + basis.dz(step);
        if (!access.loaded(x, y, z)) continue;
        T candidate = access.at(x, y, z);
        if (candidate == null || seen.contains(candidate) || !access.compatible(origin, candidate)) continue;
        seen.add(candidate);
        discovered.add(candidate);
        // The cap counts the origin, so at most 1024 values are kept and any unvisited neighbours
        // are skipped.
        if (discovered.size() >= 1024) { overflow = true; break search; }
      }
    }

    List<List<T>> rectangles = new ArrayList<>();
    if (overflow) {
      for (T value : discovered) rectangles.add(Collections.singletonList(value));
      return new Result<>(discovered, rectangles, true);
    }
    Map<Long, T> cells = new HashMap<>();
    // A later value with the same cell key replaces an earlier one in the map.
    for (T value : discovered) cells.put(basis.cell(access.x(value), access.y(value), access.z(value)), value);
    for (JoinedRectangles.Rect rectangle : JoinedRectangles.partition(cells.keySet())) {
      List<T> grouped = new ArrayList<>();
      // Fills each group row by row from the rectangle's corner.
      for (int y = rectangle.y; y < rectangle.y + rectangle.height; y++)
        for (int x = rectangle.x; x < rectangle.x + rectangle.width; x++)
          grouped.add(cells.get(JoinedRectangles.cell(x, y)));
      rectangles.add(grouped);
    }
    return new Result<>(discovered, rectangles, false);
  }
}
