/*
 * Lists the screen block families and converts between a block's 4-bit metadata and a State
 * holding a facing plus keyboard, upper and inverted flags. The bit layout depends on the family
 * flags, so decode and encode must be called on the same family. ScreenControlLayout.of relies on
 * supportsSlot and half to pick the surface and canvas size.
 */
package com.evmevel.screen;

public enum ScreenFamily {
   SCREEN("programmable_viewscreen", false, false, false, false, true),
   CONSOLE("programmable_console", false, false, false, true, true),
   HALF_CONSOLE("programmable_half_console", false, false, true, true, false),
   HALF_INPUT("programmable_half_input", true, true, true, false, false),
   INPUT("programmable_input", true, true, false, false, true),
   DIAGONAL("programmable_diagonal_screen", true, false, false, false, true),
   HALF_DIAGONAL("programmable_diagonal_half_screen", false, false, true, false, false);

   public static final String LEGACY_HALF_DIAGONAL_ID = "programmable_diagonal_half_console";
   public final String id;
   public final boolean horizontal;
   public final boolean keyboard;
   public final boolean halfPrimary;
   public final boolean secondary;
   public final boolean displayArtwork;

   private ScreenFamily(String id, boolean horizontal, boolean keyboard, boolean halfPrimary, boolean secondary, boolean displayArtwork) {
      this.id = id;
      this.horizontal = horizontal;
      this.keyboard = keyboard;
      this.halfPrimary = halfPrimary;
      this.secondary = secondary;
      this.displayArtwork = displayArtwork;
   }

   public int activationSlot() {
      return this == HALF_CONSOLE ? 1 : 0;
   }

   /**
    * Slot 0 always exists; slot 1 exists only for CONSOLE and HALF_CONSOLE, the two families with
    * secondary set.
    */
   public boolean supportsSlot(int slot) {
      return slot == 0 || slot == 1 && this.secondary;
   }

   public boolean half(int slot) {
      return this.halfPrimary || this == CONSOLE && slot == 1;
   }

   /**
    * Four rows fill a half canvas down to 56 pixels and eight fill a full one down to 120.
    */
   public int standaloneControlRows(int slot) {
      return this.half(slot) ? 4 : 8;
   }

   /**
    * Keyboard families use four bits (facing, keyboard, upper) and DIAGONAL uses three (facing,
    * inverted). HALF_DIAGONAL has six facings times the upper bit, and the rest have six facings.
    */
   public int stateCount() {
      return this.keyboard ? 16 : (this == DIAGONAL ? 8 : (this == HALF_DIAGONAL ? 12 : 6));
   }

   /**
    * Horizontal families read only side faces, taken from bits 0-1 through CEILING_FACES.
    * HALF_DIAGONAL maps low values 6 and 7 to facing 2, while other families wrap them to 0 and 1.
    * Bit 2 is the keyboard flag for keyboard families and the inverted flag for DIAGONAL; bit 3 is
    * the upper flag.
    */
   public ScreenFamily.State decode(int metadata) {
      int facing = this.horizontal
         ? CEILING_FACES[metadata & 3]
         : (this == HALF_DIAGONAL ? (metadata & 7) < 6 ? metadata & 7 : 2 : (metadata & 7) % 6);
      return new ScreenFamily.State(facing, this.keyboard && (metadata & 4) != 0, (this.keyboard || this == HALF_DIAGONAL) && (metadata & 8) != 0, this == DIAGONAL && (metadata & 4) != 0);
   }

   /**
    * For DIAGONAL, facing 4 with inverted set encodes as 1|4 = 5, which decodes back to
    * CEILING_FACES[1] = 4 with bit 2 set. A horizontal facing other than 2, 3 or 4 encodes as 3.
    */
   public int encode(ScreenFamily.State state) {
      int facing = this.horizontal
         ? (state.facing == 3 ? 0 : (state.facing == 4 ? 1 : (state.facing == 2 ? 2 : 3)))
         : state.facing;
      return facing | (this.keyboard && state.keyboard ? 4 : 0) | (!this.keyboard && this != HALF_DIAGONAL || !state.upper ? 0 : 8) | (this == DIAGONAL && state.inverted ? 4 : 0);
   }

   /**
    * Also accepts the legacy half-diagonal id, and returns null for an unknown id.
    */
   public static ScreenFamily fromId(String id) {
      if (LEGACY_HALF_DIAGONAL_ID.equals(id)) return HALF_DIAGONAL;
      for (ScreenFamily family : values()) {
         if (family.id.equals(id)) return family;
      }
      return null;
   }

   private static final int[] CEILING_FACES = new int[] { 3, 4, 2, 5 };

   public static final class State {
      public final int facing;
      public final boolean keyboard;
      public final boolean upper;
      public final boolean inverted;

      public State(int facing, boolean keyboard, boolean upper, boolean inverted) {
         if (facing < 0 || facing > 5) throw new IllegalArgumentException("Invalid screen face");
         this.facing = facing;
         this.keyboard = keyboard;
         this.upper = upper;
         this.inverted = inverted;
      }
   }
}
