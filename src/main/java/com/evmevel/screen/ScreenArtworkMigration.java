/*
 * Rewrites a saved screen record from older framed artwork ids to bare ids plus an explicit
 * FrameFront value. needed decides from the record and a Catalog whether anything framed remains.
 * migrate repeats that check, edits only the keys that are present and reports whether it wrote
 * anything. The Catalog answers every lookup about ids, choices and the default frame, and the Tag
 * is the record read and written.
 */
package com.evmevel.screen;

import com.evmevel.persistence.PrimitiveData;

public final class ScreenArtworkMigration {
   private ScreenArtworkMigration() {
   }

   /**
    * Example: "framed_glass" becomes "bare_glass" and "panel/framed_a" becomes "panel/bare_a". The
    * prefix step drops the 7 characters of "framed_".
    */
   public static String bare(String id) {
      String bare = id.replace("_framed_", "_bare_").replace("/framed_", "/bare_");
      return bare.startsWith("framed_") ? "bare_" + bare.substring(7) : bare;
   }

   public static boolean framed(String id) {
      return id != null && (id.contains("_framed_") || id.contains("/framed_") || id.startsWith("framed_"));
   }

   public static boolean needed(ScreenArtworkMigration.Tag tag, ScreenArtworkMigration.Catalog catalog) {
      // A record that already holds FrameFront counts as migrated, so running the migration again
      // changes nothing.
      if (tag.containsInt("FrameFront")) {
         return false;
      } else {
         String screen = tag.getString("selectedScreen");
         // A missing texture key is read as -1 before asking the catalog.
         int primary = tag.containsInt("PrimarySurfaceTexture") ? tag.getInt("PrimarySurfaceTexture") : -1;
         int secondary = tag.containsInt("SecondarySurfaceTexture") ? tag.getInt("SecondarySurfaceTexture") : -1;
         return framed(screen) || !"engineering_screen".equals(screen) && catalog.legacyFramed(screen) || framed(tag.getString("inputPanel")) || framed(tag.getString("secondaryInputPanel")) || catalog.framedChoice(primary) || catalog.framedChoice(secondary);
      }
   }

   public static boolean migrate(ScreenArtworkMigration.Tag tag, ScreenArtworkMigration.Catalog catalog) {
      if (!needed(tag, catalog)) {
         return false;
      } else {
         String screen = tag.getString("selectedScreen");
         String input = tag.getString("inputPanel");
         String secondaryInput = tag.getString("secondaryInputPanel");
         int primary = tag.containsInt("PrimarySurfaceTexture") ? tag.getInt("PrimarySurfaceTexture") : -1;
         int secondary = tag.containsInt("SecondarySurfaceTexture") ? tag.getInt("SecondarySurfaceTexture") : -1;
         // The legacy screen check is left out here, because it only counts once the catalog
         // supplies a bare pair. So needed can be true while migrate still returns false.
         boolean replayed = framed(screen) || framed(input) || framed(secondaryInput) || catalog.framedChoice(primary) || catalog.framedChoice(secondary);
         if (!"engineering_screen".equals(screen) && catalog.legacyFramed(screen)) {
            String bare = catalog.pairedBare(screen);
            if (bare != null) {
               screen = bare;
               replayed = true;
            }
         }

         if (!replayed) {
            return false;
         } else {
            int frame = catalog.defaultFrame();
            // The frame is checked before any put, so a missing frame throws with the tag still
            // unchanged.
            if (frame <= 0) {
               throw new IllegalStateException("Missing legacy screen frame");
            } else {
               tag.putInt("FrameFront", frame);
               tag.putBoolean("framed", false);
               if (tag.containsString("selectedScreen")) {
                  // bare runs on the paired id too, so a pair that still contains a framed segment
                  // is also stripped.
                  tag.putString("selectedScreen", bare(screen));
               }

               if (tag.containsString("inputPanel")) {
                  tag.putString("inputPanel", bareInput(input, catalog));
               }

               if (tag.containsString("secondaryInputPanel")) {
                  tag.putString("secondaryInputPanel", bareInput(secondaryInput, catalog));
               }

               if (tag.containsInt("PrimarySurfaceTexture")) {
                  tag.putInt("PrimarySurfaceTexture", catalog.bareChoice(primary));
               }

               if (tag.containsInt("SecondarySurfaceTexture")) {
                  tag.putInt("SecondarySurfaceTexture", catalog.bareChoice(secondary));
               }

               return true;
            }
         }
      }
   }

   /**
    * Keeps the original id when its bare form is not a valid input, so a panel never points at an
    * unknown input.
    */
   private static String bareInput(String id, ScreenArtworkMigration.Catalog catalog) {
      String bare = bare(id);
      return catalog.validInput(bare) ? bare : id;
   }

   /**
    * Supplies the artwork lookups the migration needs. framedChoice and bareChoice map numeric
    * texture choices, and defaultFrame must be positive for migrate to proceed.
    */
   public interface Catalog {
      boolean legacyFramed(String id);

      String pairedBare(String id);

      boolean validInput(String id);

      boolean framedChoice(int choice);

      int bareChoice(int choice);

      int defaultFrame();
   }

   /**
    * Adds key presence checks. The getters and putters used above come from PrimitiveData.
    */
   public interface Tag extends PrimitiveData {
      boolean containsInt(String key);

      boolean containsString(String key);
   }
}
