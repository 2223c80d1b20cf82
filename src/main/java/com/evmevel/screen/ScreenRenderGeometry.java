/*
 * Builds the housing bodies and textured surface quads the renderer draws for each Screen family
 * and placed state, and returns them in unmodifiable lists. The shorter of overloads pass false
 * for jumpChip and shallowDiagonal. The full overload validates state and slot ranges before
 * branching by family. arm builds surfaces only, with no bodies. Each surface carries flags for
 * the renderer: which slot's texture it takes and whether it is input artwork, mirrored in U,
 * framed, ceiling-mounted or split.
 */
package com.evmevel.screen;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.render.ScreenSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable lists of the bodies and surfaces that make up a rendered Screen. */
public final class ScreenRenderGeometry {
  /**
   * basePose is true only for the jump-chip slab built in the final branch of of.
   */
  public static final class Body {
    public final ScreenHousingMesh mesh;
    public final boolean ceiling;
    public final boolean applyLayout;
    public final boolean basePose;

    private Body(ScreenHousingMesh mesh, boolean ceiling, boolean applyLayout) {
      this(mesh, ceiling, applyLayout, false);
    }

    private Body(ScreenHousingMesh mesh, boolean ceiling, boolean applyLayout, boolean basePose) {
      this.mesh = mesh;
      this.ceiling = ceiling;
      this.applyLayout = applyLayout;
      this.basePose = basePose;
    }
  }

  public static final class Surface {
    public final ScreenSurface.Quad quad;
    /** Slot 0 is the primary or interface surface; slot 1 is secondary. */
    public final int slot;
    /**
     * Set for half inputs, both half-console inputs, the console input deck, the arm's secondary
     * surface and the final branch's surface.
     */
    public final boolean inputArtwork;
    public final boolean reverseU;
    public final boolean frame;
    public final boolean frameInput;
    public final boolean ceiling;
    public final boolean split;

    private Surface(ScreenSurface.Quad quad, int slot, boolean inputArtwork, boolean reverseU,
                    boolean frame, boolean frameInput, boolean ceiling, boolean split) {
      this.quad = quad;
      this.slot = slot;
      this.inputArtwork = inputArtwork;
      this.reverseU = reverseU;
      this.frame = frame;
      this.frameInput = frameInput;
      this.ceiling = ceiling;
      this.split = split;
    }
  }

  /**
   * Point 40% of the way from bottom toward top: top 10 and bottom 0 give 4.
   */
  public static double deckEnd(double topZ, double bottomZ) {
    return bottomZ + 0.4 * (topZ - bottomZ);
  }

  /**
   * Replaces the half-console front input quad when jumpChip is set, inset by 0.4 in the first
   * inset argument and 0 in the others.
   */
  public static ScreenSurface.Quad chipDeck() {
    return ScreenSurface.inset(ScreenSurface.input(InputSurfaceLayout.halfConsoleFront()),
        0.4, 0.0, 0.0, 0.0);
  }

  public final List<Body> bodies;
  public final List<Surface> surfaces;

  private ScreenRenderGeometry(List<Body> bodies, List<Surface> surfaces) {
    // Wrapped, not copied; every caller hands over freshly built lists, so no outside reference
    // can change them.
    this.bodies = Collections.unmodifiableList(bodies);
    this.surfaces = Collections.unmodifiableList(surfaces);
  }

  public static ScreenRenderGeometry arm(DisplayArmGeometry arm) {
    List<Surface> surfaces = new ArrayList<>(2);
    // The secondary surface goes in first when present, so the framed primary surface is always
    // last.
    if (arm.hasSurface(1)) surfaces.add(new Surface(arm.surface(1), 1, true, true, false, true, false, false));
    surfaces.add(new Surface(arm.surface(0), 0, false, false, true, false, false, true));
    return new ScreenRenderGeometry(Collections.<Body>emptyList(), surfaces);
  }

  public static ScreenRenderGeometry of(ScreenFamily family, ScreenFamily.State state,
      boolean small, int wallPosition, boolean ceilingMounted, int ceilingPosition) {
    return of(family, state, small, wallPosition, ceilingMounted, ceilingPosition, false);
  }

  public static ScreenRenderGeometry of(ScreenFamily family, ScreenFamily.State state,
      boolean small, int wallPosition, boolean ceilingMounted, int ceilingPosition,
      boolean jumpChip) {
    return of(family, state, small, wallPosition, ceilingMounted, ceilingPosition, jumpChip, false);
  }

  public static ScreenRenderGeometry of(ScreenFamily family, ScreenFamily.State state,
      boolean small, int wallPosition, boolean ceilingMounted, int ceilingPosition,
      boolean jumpChip, boolean shallowDiagonal) {
    // Runs ScreenRenderPose.requireState on family and state before the slot ranges are checked
    // and anything is built.
    ScreenRenderPose.requireState(family, state);
    if (wallPosition < -1 || wallPosition > 2 || ceilingPosition < -1 || ceilingPosition > 2)
      throw new IllegalArgumentException("Invalid Screen render geometry");
    List<Body> bodies = new ArrayList<>(2);
    List<Surface> surfaces = new ArrayList<>(2);

    if (family == ScreenFamily.SCREEN) {
      // Full 16-unit cube with one framed, split primary surface.
      bodies.add(new Body(ScreenHousingMesh.box(0, 0, 0, 16, 16, 16), false, true));
      surfaces.add(new Surface(ScreenSurface.quad(ScreenSurface.Kind.FLAT, false),
          0, false, false, true, false, false, true));
    } else if (family == ScreenFamily.CONSOLE || family == ScreenFamily.HALF_CONSOLE) {
      // A 1-unit base plate under the family mesh; the console puts its input deck in slot 1 and
      // its display in slot 0, while the half console puts front input in slot 0 and a framed rear
      // input in slot 1.
      bodies.add(new Body(ScreenHousingMesh.box(0, 0, 0, 16, 1, 16), false, true));
      bodies.add(new Body(family == ScreenFamily.CONSOLE
          ? ScreenHousingMesh.console() : ScreenHousingMesh.halfConsole(), false, true));
      if (family == ScreenFamily.CONSOLE) {
        surfaces.add(new Surface(jumpChip ? chipDeck()
                : ScreenSurface.input(InputSurfaceLayout.halfConsoleFront()),
            1, true, true, false, true, false, false));
        surfaces.add(new Surface(ScreenSurface.quad(ScreenSurface.Kind.CONSOLE, false),
            0, false, false, true, false, false, true));
      } else {
        surfaces.add(new Surface(jumpChip ? chipDeck()
                : ScreenSurface.input(InputSurfaceLayout.halfConsoleFront()),
            0, true, true, false, true, false, false));
        surfaces.add(new Surface(ScreenSurface.input(InputSurfaceLayout.halfConsoleRear()),
            1, true, true, true, true, false, false));
      }
    } else if (family == ScreenFamily.INPUT || family == ScreenFamily.HALF_INPUT) {
      boolean full = family == ScreenFamily.INPUT;
      // A missing ceiling position defaults to 1 for full inputs and 2 for half inputs; a missing
      // wall position defaults to 2 when upper, else 0.
      InputSurfaceLayout.Mounted layout = ceilingMounted
          ? InputSurfaceLayout.ceilingInput(full, small, ceilingPosition < 0 ? (full ? 1 : 2) : ceilingPosition)
          : full ? InputSurfaceLayout.fullInput(state.keyboard, state.upper, small)
          : InputSurfaceLayout.halfInput(state.keyboard, state.upper,
          wallPosition < 0 ? (state.upper ? 2 : 0) : wallPosition, small);
      InputSurfaceLayout.Box b = layout.housing;
      bodies.add(new Body(ScreenHousingMesh.box(b.x0, b.y0, b.z0, b.x1, b.y1, b.z1), false, true));
      // Only half inputs mark input artwork, and only full inputs are split.
      surfaces.add(new Surface(ScreenSurface.input(layout.surface),
          0, !full, true, true, true, false, full));
    } else if (family == ScreenFamily.DIAGONAL) {
      // The only body built by of with applyLayout false.
      bodies.add(new Body(ScreenHousingMesh.diagonal(state.inverted, shallowDiagonal), false, false));
      surfaces.add(new Surface(ScreenSurface.diagonal(state.inverted, shallowDiagonal),
          0, false, false, true, false, false, true));
    } else {
      // The jump-chip slab spans half the depth (z 0..8) and sits at height 15..16 when upper,
      // otherwise 0..1.
      if (jumpChip) bodies.add(new Body(ScreenHousingMesh.box(0.0, state.upper ? 15.0 : 0.0,
          0.0, 16.0, state.upper ? 16.0 : 1.0, 8.0), false, true, true));
      // The body's and surface's ceiling flags both follow state.upper.
      bodies.add(new Body(ScreenHousingMesh.diagonal(false), state.upper, true));
      surfaces.add(new Surface(ScreenSurface.quad(ScreenSurface.Kind.DIAGONAL, false),
          0, true, false, true, false, state.upper, false));
    }
    return new ScreenRenderGeometry(bodies, surfaces);
  }
}
