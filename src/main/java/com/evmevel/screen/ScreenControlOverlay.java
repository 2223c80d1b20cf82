/*
 * Draws a control panel as rectangles and text through a Sink, in one of two layouts. emit uses
 * the fixed row grid that ScreenControlLayout hit-tests, while emitCockpit spreads up to six rows
 * evenly over any height from 10 to 128. Each pass draws every rectangle first at rising depths,
 * then calls beginText once, then draws all text. Contents supplies the title and rows, and each
 * Row is asked whether it is active at now on every draw.
 */
package com.evmevel.screen;

import java.util.List;

public final class ScreenControlOverlay {
   public static final int TITLE_WIDTH = 112;
   public static final int LABEL_WIDTH = 86;

   /**
    * Accepts only 64- or 128-pixel canvases and 0 to 8 rows, and throws otherwise; rows beyond
    * maxRows are not drawn. Eight rows on a full canvas end at 24+8*12 = 120, and four on a half
    * canvas end at 8+4*12 = 56.
    */
   public static void emit(ScreenControlOverlay.Contents contents, int height, int maxRows, long now, ScreenControlOverlay.Sink sink) {
      if ((height == 64 || height == 128) && maxRows >= 0 && maxRows <= 8) {
         List<? extends ScreenControlOverlay.Row> rows = contents.rows();
         int count = Math.min(rows.size(), maxRows);
         int top = height == 64 ? 8 : 24;
         boolean header = height > 64;
         // The background sits at depth 0, with row frames, controls and battery cells stacked
         // above it at 0.01 to 0.04.
         sink.rectangle(0, 0, 128, height, 0.0D, -16116707);
         if (header) {
            sink.rectangle(3, 3, 125, 20, 0.01D, -14465446);
         }

         for(int i = 0; i < count; ++i) {
            ScreenControlOverlay.Row row = rows.get(i);
            int y = top + i * 12;
            boolean active = row.active(now);
            sink.rectangle(6, y, 122, y + 10, 0.01D, !row.slider() && active ? -15250373 : -14931145);
            // A non-negative status level draws a battery instead of the slider or button, even on
            // a slider row.
            if (row.statusLevel() >= 0) {
               battery(sink, y, row.statusLevel());
            } else if (row.slider()) {
               for(int step = 0; step < 4; ++step) {
                  // Segment edges fall at 60, 75, 90, 105 and 120, the same boundaries sliderStep
                  // uses, so a hit maps to the segment drawn under it.
                  int left = 60 + 60 * step / 4;
                  int right = 60 + 60 * (step + 1) / 4;
                  sink.rectangle(left, y, right, y + 10, 0.02D, -7227960);
                  sink.rectangle(
                     left + 1,
                     y + 1,
                     right - 1,
                     y + 9,
                     0.03D,
                     row.selectedSegment() == step ? (step == 0 ? -19653 : -13050396) : (step == 0 ? -11716576 : -15189178)
                  );
               }
            } else {
               sink.rectangle(98, y, 120, y + 10, 0.02D, active ? -13580918 : -12232854);
            }
         }

         sink.beginText();
         if (header) {
            sink.text(contents.title(), 8, 8, 13168383, TITLE_WIDTH);
         }

         // The message depends on the whole row list, so maxRows 0 with rows present draws neither
         // rows nor the message.
         if (rows.isEmpty()) {
            sink.text("No controls", 8, 40, 12110032, -1);
            sink.text("Configure to add", 8, 54, 7638172, -1);
         }

         for(int i = 0; i < count; ++i) {
            ScreenControlOverlay.Row row = rows.get(i);
            int y = top + i * 12;
            boolean active = row.active(now);
            // Slider labels are capped at 50 pixels, ending by 58 before the slider at 60. Other
            // labels get 86 pixels, ending at 94 before the button at 98 or the battery at 96.
            sink.text(row.label(), 8, y + 1, active ? 14614512 : 12110040, row.slider() ? 50 : LABEL_WIDTH);
            if (!row.slider() && row.statusLevel() < 0) {
               // Shows ON when active, GO for an inactive pulse row, and OFF otherwise.
               sink.text(active ? "ON" : (row.pulse() ? "GO" : "OFF"), 100, y + 1, active ? 533529 : 14739695, -1);
            }
         }
      } else {
         throw new IllegalArgumentException("Standalone control canvas");
      }
   }

   /**
    * Draws no header or title, and throws for a height outside 10 to 128 or more than 6 rows.
    */
   public static void emitCockpit(ScreenControlOverlay.Contents contents, int height, long now, ScreenControlOverlay.Sink sink) {
      if (height >= 10 && height <= 128 && contents.rows().size() <= 6) {
         List<? extends ScreenControlOverlay.Row> rows = contents.rows();
         sink.rectangle(0, 0, 128, height, 0.0D, -16116707);

         for(int i = 0; i < rows.size(); ++i) {
            ScreenControlOverlay.Row row = rows.get(i);
            // Row i gets the band from i*height/n to (i+1)*height/n, and its 10-pixel box is
            // centred in that band. For example, height 64 with two rows gives tops (0+32-10)/2 =
            // 11 and (32+64-10)/2 = 43.
            int top = (i * height / rows.size() + (i + 1) * height / rows.size() - 10) / 2;
            boolean active = row.active(now);
            sink.rectangle(6, top, 122, top + 10, 0.01D, !row.slider() && active ? -15250373 : -14931145);
            if (row.statusLevel() >= 0) {
               battery(sink, top, row.statusLevel());
            } else if (row.slider()) {
               for(int step = 0; step < 4; ++step) {
                  int left = 60 + 15 * step;
                  sink.rectangle(left, top, left + 15, top + 10, 0.02D, -7227960);
                  sink.rectangle(left + 1, top + 1, left + 14, top + 9, 0.03D, row.selectedSegment() == step ? -13050396 : -15189178);
               }
            } else {
               sink.rectangle(98, top, 120, top + 10, 0.02D, active ? -13580918 : -12232854);
            }
         }

         sink.beginText();
         // The divisions by the row count happen only inside the loops, which do not run for an
         // empty list.
         if (rows.isEmpty()) {
            sink.text("No controls", 8, height / 2 - 5, 12110032, -1);
         } else {
            for(int i = 0; i < rows.size(); ++i) {
               ScreenControlOverlay.Row row = rows.get(i);
               int y = (i * height / rows.size() + (i + 1) * height / rows.size() - 10) / 2 + 1;
               boolean active = row.active(now);
               sink.text(row.label(), 8, y, active ? 14614512 : 12110040, row.slider() ? 50 : LABEL_WIDTH);
               if (!row.slider() && row.statusLevel() < 0) {
                  sink.text(active ? "ON" : (row.pulse() ? "GO" : "OFF"), 100, y, active ? 533529 : 14739695, -1);
               }
            }
         }
      } else {
         throw new IllegalArgumentException("Cockpit control canvas");
      }
   }

   /**
    * Draws an outline with a tip from 119 to 121, plus five 3-pixel cells starting at x 98. Cell i
    * is lit when level exceeds 3*i, so level 7 lights cells 0 to 2 and level 13 or more lights all
    * five.
    */
   private static void battery(ScreenControlOverlay.Sink sink, int y, int level) {
      sink.rectangle(96, y, 119, y + 10, 0.02D, -7227960);
      sink.rectangle(119, y + 3, 121, y + 7, 0.02D, -7227960);
      sink.rectangle(97, y + 1, 118, y + 9, 0.03D, -15456462);

      for(int i = 0; i < 5; ++i) {
         int left = 98 + 4 * i;
         sink.rectangle(left, y + 2, left + 3, y + 8, 0.04D, level > 3 * i ? -12135243 : -13417651);
      }
   }

   private ScreenControlOverlay() {
   }

   public interface Contents {
      String title();

      List<? extends ScreenControlOverlay.Row> rows();
   }

   public interface Row {
      String label();

      boolean slider();

      boolean pulse();

      boolean active(long now);

      int selectedSegment();

      /**
       * The default of -1 means no battery is drawn for the row.
       */
      default int statusLevel() {
         return -1;
      }
   }

   public interface Sink {
      void rectangle(int left, int top, int right, int bottom, double depth, int color);

      /**
       * Called once per emit, after the last rectangle and before the first text; the default does
       * nothing.
       */
      default void beginText() {
      }

      void text(String text, int x, int y, int color, int maxWidth);
   }
}
