/*
 * Keeps three parallel arrays in which one index gives a texture id, its display label and its
 * texture path. index maps an id to that shared position, and checkMode rejects texture layout
 * modes outside 0..2.
 */
package com.evmevel.surface.core;

/** Texture catalogue; ids, display labels and texture paths share one index. */
public final class SurfaceArtwork {
   public static final String[] IDS = {"original_off", "original_on", "stone_iron", "rotary_deck",
         "basalt", "graphite_ivory", "landing", "landing-grey", "maintenance", "maintenance-grey",
         "docking", "docking-grey", "copier-input", "copier-output"};
   public static final String[] LABELS = {"Dormant", "Active", "Iron", "Rotary", "Basalt", "Ivory",
         "Landing", "Landing Grey", "Maintenance", "Maintenance Grey", "Docking", "Docking Grey",
         "Copier Input", "Copier Output"};
   public static final String[] FILES = {"turntable/turntable_block_top",
         "turntable/turntable_block_top_on", "turntable/turntable_block_top_stone_iron",
         "turntable/turntable_block_top_rotary_deck", "turntable/turntable_block_top_basalt",
         "turntable/turntable_block_top_graphite_ivory", "surface/landing",
         "surface/landing-grey", "surface/maintenance", "surface/maintenance-grey",
         "surface/docking", "surface/docking-grey", "surface/copier-input", "surface/copier-output"};

   /**
    * Linear scan that returns the first matching position, or -1 when the id is absent; a null id
    * never matches because equals is called on the stored ids.
    */
   public static int index(String id) {
      for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
      return -1;
   }

   /**
    * Modes 0, 1 and 2 are the only layouts SurfaceUvMesh knows how to map: stretched, tiled and
    * centred at the artwork's aspect ratio.
    */
   public static void checkMode(int mode) {
      if (mode < 0 || mode > 2) throw new IllegalArgumentException("Unknown Surface texture layout");
   }

   private SurfaceArtwork() {
   }
}
