/*
 * Holds the render state of one flat glass panel as a record that validates itself on
 * construction. It also derives the panel's facing, a material layout that is mirrored when a
 * contact faces away from the panel, and the frame flags. single() builds the plain case: one unit
 * panel with no contact.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.render.FlatGlassPolicy;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;

import java.util.Objects;

import net.minecraft.core.Direction;

/**
 * The render state of one native flat glass panel.
 */
public record NativeFlatGlassVisual(
    NativeGlassSettings settings,
    FlatGlassPolicy.Pose pose,
    NativePanelLayout layout,
    int authoredMask,
    int frameMask,
    Contact contact,
    Direction contactFacing,
    double contactNear,
    boolean inert) {

  /**
   * Both masks must fit in the low eight bits, the contact facing must be horizontal and the near
   * distance finite. Contact itself may be null, which the other methods treat as no contact.
   */
  public NativeFlatGlassVisual {
    Objects.requireNonNull(settings);
    Objects.requireNonNull(pose);
    Objects.requireNonNull(layout);
    Objects.requireNonNull(contactFacing);
    if ((authoredMask & ~0xff) != 0
        || (frameMask & ~0xff) != 0
        || !contactFacing.getAxis().isHorizontal()
        || !Double.isFinite(contactNear)) {
      throw new IllegalArgumentException("Ordinary glass publication");
    }
  }

  /**
   * A lone panel has the unit layout, the low four bits set in both masks, and no contact. Its
   * contact facing equals facing(), so materialLayout() returns the layout unchanged.
   */
  public static NativeFlatGlassVisual single(NativeGlassSettings settings, FlatGlassPolicy.Pose pose) {
    return new NativeFlatGlassVisual(
        settings,
        pose,
        NativePanelLayout.UNIT,
        15,
        15,
        null,
        pose.rotated ? Direction.EAST : Direction.NORTH,
        PanelDepthPolicy.start(pose.depth),
        false);
  }

  public Direction facing() {
    return pose.rotated ? Direction.EAST : Direction.NORTH;
  }

  /**
   * Mirrors the material columns when there is a contact, a material is set and the contact
   * faces a different direction than the panel.
   */
  public NativePanelLayout materialLayout() {
    if (contact == null || settings.glass().material < 0 || contactFacing == facing()) {
      return layout;
    }
    // Only the column is mirrored: with 4 columns, column 0 becomes 3 and column 1 becomes 2,
    // while the row and the dimensions are kept.
    return new NativePanelLayout(
        layout.columns() - 1 - layout.column(),
        layout.row(),
        layout.columns(),
        layout.rows(),
        false,
        false);
  }

  public boolean selectedFrame() {
    FrameSettings f = settings.frames();
    // True if any frame choice is set: a non-negative front, interior or exterior index, or the
    // tile flag.
    return f.front >= 0 || f.interior >= 0 || f.exteriorChoice() >= 0 || f.tile;
  }

  public boolean authoredFrame() {
    // The glass's own framed flag counts only when no frame is chosen in the settings and the
    // panel has no contact.
    return settings.glass().framed && !selectedFrame() && contact == null;
  }

  public record Contact(
      Double frontArm,
      Double backArm,
      Boolean frontRight,
      Boolean backRight,
      boolean straightLeft,
      boolean straightRight) {

    /**
     * Passes the nullable arm lengths and sides unchanged into the corner geometry.
     */
    public PanelCornerGeometry.FlatCorner corner() {
      return new PanelCornerGeometry.FlatCorner(frontArm, backArm, frontRight, backRight, straightLeft, straightRight);
    }
  }
}
