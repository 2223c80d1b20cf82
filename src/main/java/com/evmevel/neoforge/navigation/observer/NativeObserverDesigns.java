/*
 * Holds the fixed list of observer designs with their width, height, depth and maximum, and looks
 * designs up by id. find throws for an unknown id. scaled rebuilds a design with a width checked
 * by ObserverScale, depth equal to that width, height from ObserverScale and the base design's
 * maximum.
 */
package com.evmevel.neoforge.navigation.observer;

import com.evmevel.navigation.ObserverScale;

import java.util.List;

public final class NativeObserverDesigns {
  public record Design(String id, int width, int height, int depth, int maximum) { public String block() { return id + "_core"; } }
  public static final List<Design> ALL = List.of(new Design("standalone_dish", 3, 3, 3, 2_000),
      new Design("standalone_antenna", 2, 4, 2, 500));
  public static Design find(String id) {
    return ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown observer"));
  }
  public static Design scaled(String id, int width) {
    Design base = find(id);
    // find runs first, so an unknown id throws before ObserverScale is consulted.
    int checked = ObserverScale.width(id, width);
    return new Design(id, checked, ObserverScale.height(id, checked), checked, base.maximum());
  }
  private NativeObserverDesigns() {}
}
