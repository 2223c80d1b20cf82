package com.evmevel.neoforge;

import com.evmevel.render.HousingFacePlane;

import net.minecraft.core.Direction;

/** A complete valid or absent rectangular patch for each side of one joined block. Registry keys
 * and behavior are not part of this value, so all absent faces form one canonical state. */
public final class JoinedCubeFaces {
   /**
    * All six faces are absent, which is the single canonical empty value.
    */
   public static final JoinedCubeFaces NONE = new JoinedCubeFaces(new HousingFacePlane[6]);

   private final HousingFacePlane[] faces;

   public JoinedCubeFaces(HousingFacePlane[] faces) {
      if (faces.length != 6) throw new IllegalArgumentException("Six faces required");
      // Only the array is copied. The plane objects themselves are shared with the caller.
      this.faces = faces.clone();
   }

   public HousingFacePlane face(Direction direction) { return faces[direction.get3DDataValue()]; }
   public HousingFacePlane[] copy() { return faces.clone(); }

   /**
    * Planes compare by their min and size on all three axes, not by object identity.
    */
   @Override public boolean equals(Object value) {
      if (!(value instanceof JoinedCubeFaces other)) return false;
      for (int face = 0; face < 6; face++) for (int axis = 0; axis < 3; axis++) {
         HousingFacePlane x = faces[face], y = other.faces[face];
         if ((x == null) != (y == null)) return false;
         if (x != null && (x.min(axis) != y.min(axis) || x.size(axis) != y.size(axis))) return false;
      }
      return true;
   }

   @Override public int hashCode() {
      int result = 1;
      for (HousingFacePlane face : faces) for (int axis = 0; axis < 3; axis++)
         result = 31 * result + (face == null ? 0 : 31 * face.min(axis) + face.size(axis));
      return result;
   }
}
