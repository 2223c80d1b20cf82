/*
 * Holds the Programmable Glass screen's appearance state and builds its button lists without
 * drawing anything. State is immutable: action and choose return a new State for each click, keyed
 * by the button IDs declared here. The layout methods read a State and a ProgrammableDialogLayout
 * panel to place the tabs, body buttons, corner buttons and Done button. appearance joins the
 * visible body buttons, optional corner buttons and optional playback controls, then passes the
 * list to WallVariantDialog.textureJoin. Page IDs are FIRST_PAGE plus a tab index, so a page click
 * maps straight back to State.page.
 */
package com.evmevel.ui;

import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Pure state and layout for Programmable Glass. */
public final class GlassDialog {
  /**
   * These button IDs feed both State.action and the layout methods. They must stay outside the
   * page range 196..199, because action tests isPage first and would treat a clashing ID as a
   * page.
   */
  public static final int DONE = 2;
  public static final int JOIN = 3;
  public static final int TINT = 4;
  public static final int FRAMED = 5;
  public static final int TEXTURE_LAYOUT = 6;
  public static final int FIRST_PAGE = 196;
  public static final int PAGE_COUNT = 4;
  public static final int CORNER_SIZE = 270;
  public static final int CORNER_SLOPE = 271;
  public static final String TITLE = "Programmable Glass";
  /**
   * Tab labels indexed by page; tabs reads PAGES[i] for each i below PAGE_COUNT, so the array
   * length must match it.
   */
  private static final String[] PAGES = {"Glass", "Front", "Interior", "Exterior"};

  private GlassDialog() {}

  /** Immutable appearance state. */
  public static final class State {
    public final int size, shade, tint, material, layout;
    /**
     * Index of the selected tab, 0..3: 0 is the glass page and 1 to 3 are the frame pages tested
     * by framePage.
     */
    public final int page;
    public final boolean join, framed, stretch;

    /**
     * The public constructor always starts on page 0, the glass tab.
     */
    public State(int shade, int tint, int material, int layout, boolean join, boolean framed, boolean stretch) {
      this(shade, tint, material, layout, join, framed, stretch, 0);
    }

    private State(int shade, int tint, int material, int layout, boolean join, boolean framed,
        boolean stretch, int page) {
      size = 0;
      this.shade = shade;
      this.tint = tint;
      this.material = material;
      this.layout = layout;
      this.join = join;
      this.framed = framed;
      this.stretch = stretch;
      this.page = page;
    }

    /**
     * True for pages 1 to 3; body returns no controls for these pages.
     */
    public boolean framePage() {
      return page > 0 && page < PAGE_COUNT;
    }

    /**
     * Maps a button ID to the next state, and unknown IDs, including DONE, return this unchanged.
     * For example, operation 198 passes isPage and gives page 2. The direction argument only
     * matters for tint and texture layout.
     */
    public State action(int operation, int direction) {
      if (isPage(operation)) return new State(shade, tint, material, layout, join, framed, stretch, operation - FIRST_PAGE);
      if (operation == JOIN) return new State(shade, tint, material, layout, !join, framed, stretch, page);
      if (operation == TINT) {
        // Hands the current tint, a count of 4 and the direction to DialogInput.cycle; every other
        // field is carried over.
        return new State(shade, DialogInput.cycle(tint, 4, direction),
            material, layout, join, framed, stretch, page);
      }
      if (operation == FRAMED) return withFramed(!framed);
      if (operation == TEXTURE_LAYOUT) {
        int next = DialogInput.cycle(layout, 3, direction);
        // Stretch is derived from the new layout and is false only when the layout is 1. Cycling
        // to layout 0 or 2 therefore turns stretch on, whatever it was before.
        return new State(shade, tint, material, next, join, framed, next != 1, page);
      }
      return this;
    }

    public State withFramed(boolean value) {
      return new State(shade, tint, material, layout, join, value, stretch, page);
    }

    /** Applies a chosen shade or material ID to this state. */
    public State choose(int choice, int shadeBase) {
      // IDs from shadeBase to shadeBase + IDS.length - 1 are shades: the offset becomes the shade
      // and material is reset to -1, which hides the texture-layout button in body. For example,
      // shadeBase 500 and choice 503 give shade 3. Any other ID is stored as the material and
      // keeps the current shade.
      if (choice >= shadeBase && choice < shadeBase + GlassTextures.IDS.length) {
        return new State(choice - shadeBase, tint, -1, layout, join, framed, stretch, page);
      }
      return new State(shade, tint, choice, layout, join, framed, stretch, page);
    }
  }

  public static boolean isPage(int id) {
    // The lower bound is inclusive and the upper one exclusive, so only 196..199 count as pages.
    return id >= FIRST_PAGE && id < FIRST_PAGE + PAGE_COUNT;
  }

  public static int[] rightClickIds() {
    // Builds a fresh array on every call, so a caller can change it without affecting later calls.
    return new int[] {0, JOIN, TINT, FRAMED, TEXTURE_LAYOUT};
  }

  /** One standard dialog button. */
  public static final class Control extends DialogControl {
    /**
     * Only layout reads this flag: appearance drops every control whose visible is false.
     */
    public final boolean visible;
    private Control(int id, int x, int y, int width, int height, String label, boolean tab,
        boolean enabled, boolean visible) {
      super(id, x, y, width, height, label, tab, enabled);
      this.visible = visible;
    }
  }

  public static List<Control> tabs(ProgrammableDialogLayout panel, State state) {
    // Splits the panel width, less 22 pixels of margin, evenly across the tabs. For example, width
    // 300 gives (300 - 22) / 4 = 69 per tab, drawn 67 wide with a 2-pixel gap. The tab of the
    // current page is the only disabled one.
    List<Control> rows = new ArrayList<>(); int width = (panel.width - 22) / PAGE_COUNT;
    for (int i = 0; i < PAGE_COUNT; i++) {
      rows.add(new Control(FIRST_PAGE + i, panel.left + 12 + i * width, panel.top + 30, width - 2,
          18, PAGES[i], true, state.page != i, true));
    }
    return Collections.unmodifiableList(rows);
  }

  public static List<Control> body(ProgrammableDialogLayout panel, State state) {
    if (state.framePage()) return Collections.emptyList();
    List<Control> rows = new ArrayList<>();
    rows.add(new Control(JOIN, panel.controlsX, panel.top + 54, 154, 20,
        "Join: " + (state.join ? "On" : "Off"), false, true, true));
    rows.add(new Control(TINT, panel.controlsX, panel.top + 78, 154, 20,
        "Tint: " + GlassTextures.tintLabel(state.tint), false, true, true));
    // This button is built with visible false, so appearance leaves it out. Its row at offset 102
    // is shared with the texture-layout button.
    rows.add(new Control(FRAMED, panel.controlsX, panel.top + 102, 154, 20,
        state.framed ? "Framed" : "Bare", false, true, false));
    // A negative material, which choose sets when a shade is picked, hides the texture-layout
    // button.
    if (state.material >= 0) {
      rows.add(new Control(TEXTURE_LAYOUT, panel.controlsX, panel.top + 102, 154, 20,
          "Texture: " + TextureLayoutMode.label(state.layout), false, true, true));
    }
    return Collections.unmodifiableList(rows);
  }

  public static List<Control> corner(ProgrammableDialogLayout panel, int size, boolean inverted, boolean far) {
    // size, inverted and far are used only for the DiagonalCornerRules labels. The two rows sit at
    // offsets 126 and 150, under the body rows, and Arrays.asList returns a fixed-size list.
    return Arrays.asList(
        new Control(CORNER_SIZE, panel.controlsX, panel.top + 126, 154, 20,
            DiagonalCornerRules.sizeLabel(size), false, true, true),
        new Control(CORNER_SLOPE, panel.controlsX, panel.top + 150, 154, 20,
            DiagonalCornerRules.slopeLabel(size, inverted, far), false, true, true));
  }

  public static List<DialogControl> appearance(
      ProgrammableDialogLayout panel, State state, TextureJoinSettings join,
      boolean cornerBlock, int corner, int metadata, boolean localTransmission,
      int transmitMode, int rangeIndex, Function<String, String> translate) {
    List<DialogControl> rows = new ArrayList<>();
    // Only body controls with visible set are kept, which drops the FRAMED button.
    for (Control control : body(panel, state)) if (control.visible) rows.add(control);
    if (cornerBlock) {
      // Metadata bit value 4 selects inverted and bit value 8 selects far; for example, metadata
      // 12 sets both.
      rows.addAll(corner(panel, corner, (metadata & 4) != 0, (metadata & 8) != 0));
    }
    if (localTransmission) {
      // Local-transmission playback controls start 130 pixels below the panel top and receive the
      // current mode, range index and translator.
      rows.addAll(PortholeDialog.playbackControls(panel, panel.top + 130,
          transmitMode, rangeIndex, translate));
    }
    // The collected rows and the join settings pass through WallVariantDialog.textureJoin, and its
    // result is returned as is.
    return WallVariantDialog.textureJoin(panel, rows, join, 3, 3, 6, 6);
  }

  public static List<Control> frame(ProgrammableDialogLayout panel, boolean tile, boolean framed) {
    // Frame-page buttons use IDs 3003 and 3008 instead of the State constants, so State.action
    // returns the state unchanged for them.
    return Arrays.asList(
        new Control(3003, panel.controlsX, panel.top + 54, 154, 20,
            "Texture: " + (tile ? "Tile" : "Fit (Aspect)"), false, true, true),
        new Control(3008, panel.controlsX, panel.top + 78, 154, 20,
            framed ? "Framed" : "Bare", false, true, true));
  }

  public static int frameRows(ProgrammableDialogLayout panel) {
    // Counts 22-pixel rows after reserving 88 pixels, with a minimum of two; height 300 gives (300
    // - 88) / 22 = 9.
    return Math.max(2, (panel.height - 88) / 22);
  }

  public static Control done(ProgrammableDialogLayout panel, String label) {
    return new Control(DONE, panel.controlsX, panel.doneY, 154, 20, label, false, true, true);
  }

  public static int listY(ProgrammableDialogLayout panel) { return panel.top + 54; }
  /**
   * The list runs from the panel's left edge to the control column, minus a 31-pixel gap.
   */
  public static int listWidth(ProgrammableDialogLayout panel) { return panel.controlsX - panel.left - 31; }
  /**
   * Uses the same row maths but reserves only 64 pixels, so height 300 gives 10 rows; the count
   * never drops below 2.
   */
  public static int listRows(ProgrammableDialogLayout panel) { return Math.max(2, (panel.height - 64) / 22); }
}
