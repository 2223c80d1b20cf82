/*
 * Builds canopy face lists from named models supplied by a Models lookup: opening() lays out
 * per-unit shell pieces and stretched mounts, front() scales the front glass, and fixed() combines
 * the wall and roof faces of two edge variants. shift() and visorRails() post-process lists, and
 * finish() gives glass faces their final texture and uv mapping. Parts are chosen by a hex edge
 * mask in the model name. Every builder makes new faces through copy, so the source model faces
 * are never changed.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

/** Builds canopy face lists from model parts. */
public final class CanopyShapes {
  /**
   * Looks up the faces of a model by name; every builder here depends on this lookup.
   */
  public interface Models {
    List<CanopyFace> model(String name);
  }

  /**
   * Rebuilds a face with new points, uv, material and group, keeping its base material and
   * double-sided flag and setting the two trailing flags to false.
   */
  private static CanopyFace copy(
      CanopyFace f, CanopyPoint[] points, double[][] uv, String material, String group) {
    return new CanopyFace(
        points, uv, material, f.baseMaterial, group, f.doubleSided, false, false);
  }

  /**
   * Mask 0 keeps the bare name; otherwise two hex digits are appended, e.g. ("angled_front_1x1",
   * 9) gives "angled_front_1x1_09" and mask 12 gives "_0c".
   */
  private static String variant(String shape, int mask) {
    return mask == 0 ? shape : String.format(Locale.ROOT, "%s_%02x", shape, mask);
  }

  /**
   * True for a flat pane at constant depth whose depth is no more than 0.125 before rearEnd; e.g.
   * with rearEnd 1, a face at z 0.9 on every vertex qualifies and one at z 0.8 does not.
   */
  public static boolean rearPane(int vertexCount, IntToDoubleFunction depth, double rearEnd) {
    double first = depth.applyAsDouble(0);
    if (first < rearEnd - 0.125D) return false;
    for (int i = 1; i < vertexCount; i++) {
      if (Math.abs(first - depth.applyAsDouble(i)) > 1.0e-8D) return false;
    }
    return true;
  }

  /**
   * Loads a unit part and removes its rear glass pane and rear bottom bars, so that the unit can
   * join another piece behind it.
   */
  private static List<CanopyFace> openRear(Models models, String source, int open) {
    // regular_1x1 goes through regular(), which always appends the hex suffix, even for mask 0.
    List<CanopyFace> raw = source.equals("regular_1x1") ? regular(models, open) : models.model(variant(source, open));
    double rearEnd = source.equals("angled_front_1x2") ? 2.0D : 1.0D;
    List<CanopyFace> out = new ArrayList<>();
    for (CanopyFace face : raw) {
      if ((!face.baseMaterial.equals("glass") || !rearPane(face.points(), i -> face.vertex(i).z, rearEnd)) && !rearBottomBar(face, rearEnd, open)) out.add(face);
    }
    return out;
  }

  /**
   * A bar is a face lying entirely within 0.1875 of the floor and within 0.09375 of the rear
   * plane.
   */
  private static boolean rearBottomBar(CanopyFace face, double rear, int open) {
    double minX = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    for (CanopyPoint point : face.vertices) {
      if (point.y > 0.1875D || point.z < rear - 0.09375D) return false;
      minX = Math.min(minX, point.x);
      maxX = Math.max(maxX, point.x);
    }
    // Since && binds tighter than ||, a bar is removed if it crosses the middle span, or it sits
    // in the left 0.125 strip while bit 1 is set, or in the right strip while bit 2 is set. An
    // empty face yields infinite bounds and is kept.
    return maxX > 0.125D && minX < 0.875D || (open & 1) != 0 && minX < 0.125D || (open & 2) != 0 && maxX > 0.875D;
  }

  /**
   * Translates each face to its unit cell and regroups it as shell; with sideLift, points below y
   * 0.5 are raised by 1/16.
   */
  private static void append(List<CanopyFace> faces, List<CanopyFace> source, int x, int z, boolean sideLift) {
    for (CanopyFace face : source) {
      CanopyPoint[] points = new CanopyPoint[face.points()];
      for (int i = 0; i < points.length; i++) {
        CanopyPoint point = face.vertex(i);
        points[i] = point.addVector(x, sideLift && point.y < 0.5D ? 0.0625D : 0.0D, z);
      }
      faces.add(copy(face, points, face.uv, face.material, "shell"));
    }
  }

  /** Builds the shell of an opening canopy from per-unit parts and adds the stretched mounts. */
  public static List<CanopyFace> opening(Models models, int width, int depth, int side) {
    // Width 1 to 9 and depth 2 or 3; side ranges over 0 to 2, and 3 is allowed only when depth is
    // 3.
    if (width < 1 || width > 9 || depth < 2 || depth > 3 || side < 0 || side > (depth == 3 ? 3 : 2)) {
      throw new IllegalArgumentException("Opening canopy dimensions");
    }
    List<CanopyFace> faces = new ArrayList<>();
    for (int x = 0; x < width; x++) {
      // Bit 1 is set when a unit lies at x-1 and bit 2 when one lies at x+1; for width 3 the masks
      // run 2, 3, 1.
      int open = (x > 0 ? 1 : 0) | (x + 1 < width ? 2 : 0);
      // Side 3 stretches the two-deep angled front by 1.5 in z, so it fills all three rows with
      // one piece.
      if (side == 3) {
        List<CanopyFace> wall = new ArrayList<>();
        for (CanopyFace face : openRear(models, "angled_front_1x2", open)) {
          CanopyPoint[] points = new CanopyPoint[face.points()];
          for (int i = 0; i < points.length; i++) {
            CanopyPoint point = face.vertex(i);
            points[i] = new CanopyPoint(point.x, point.y, point.z * 1.5D);
          }
          wall.add(copy(face, points, face.uv, face.material, face.group));
        }
        append(faces, wall, x, 0, false);
      } else if (side == 2) {
        append(faces, openRear(models, "angled_front_1x2", open), x, 0, false);
        if (depth == 3) append(faces, openRear(models, "regular_1x1", open | 4), x, 2, false);
      } else {
        // The front row gets bit 8 because a row always follows it, and deeper rows add bit 4,
        // plus bit 8 unless they are last; side 1 also lifts these deeper rows.
        append(faces, side == 0 ? regular(models, open | 8) : models.model(variant("angled_front_1x1", open | 8)), x, 0, false);
        for (int z = 1; z < depth; z++) {
          append(faces, openRear(models, "regular_1x1", open | 4 | (z + 1 < depth ? 8 : 0)), x, z, side == 1);
        }
      }
    }
    // Only faces in the mount group are taken, from the single model at width 1 and the double
    // model otherwise.
    for (CanopyFace support : models.model(width == 1 ? "canopy" : "canopy_mounts_double")) {
      if (support.group.equals("mount")) {
        CanopyPoint[] points = new CanopyPoint[support.points()];
        for (int i = 0; i < points.length; i++) {
          CanopyPoint point = support.vertex(i);
          double x = point.x;
          // The outer 0.125 ends stay fixed and the span between maps linearly onto [0.125, width
          // - 0.125]; for width 5, x 1.0 becomes 0.125 + 0.875 * 4.75 / 1.75 = 2.5, the centre.
          // Width 2 is used as modelled.
          if (width >= 3) {
            x =
                x <= 0.125D
                    ? x
                    : x >= 1.875D
                        ? x + width - 2.0D
                        : 0.125D + (x - 0.125D) * (width - 0.25D) / 1.75D;
          }
          // The mount depth is authored for two rows, so depth 3 stretches z by 1.5.
          points[i] = new CanopyPoint(x, point.y, point.z * depth / 2.0D);
        }
        faces.add(copy(support, points, support.uv, support.material, support.group));
      }
    }
    return Collections.unmodifiableList(faces);
  }

  /** Scales the front glass model to the given width; degenerate and duplicate faces are dropped. */
  public static List<CanopyFace> front(
      Models models, int width, CanopySettingsData settings, boolean cut) {
    List<CanopyFace> faces = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (CanopyFace source : models.model("front_canopy_glass")) {
      CanopyPoint[] points = new CanopyPoint[source.points()];
      double[][] uv = source.uv;
      List<String> keys = new ArrayList<>();
      for (int i = 0; i < points.length; i++) {
        CanopyPoint point = source.vertex(i);
        // drop is 1 at z 0 and falls to 0 once z reaches 0.96875, so only the part nearer z 0 is
        // rescaled by settings.scale.
        double drop = 1.0D - Math.min(1.0D, point.z / 0.96875D);
        // At drop 0 the factor is width/3; at drop 1 it is width/3 times settings.scale/100
        // divided by the constant, so the model scales uniformly when the two are equal.
        double scale = width / 3.0D * (1.0D - drop + drop * settings.scale / 100.0D / 0.7083333333333334D);
        // The model's centre at 1.5 maps to width/2, and results are clamped into [0, width],
        // which can collapse vertices.
        double x = Math.max(0.0D, Math.min(width, width / 2.0D + (point.x - 1.5D) * scale));
        double y = Math.max(0.0D, Math.min(width, width / 2.0D + (point.y - 1.5D) * scale));
        points[i] =
            new CanopyPoint(x, y, (cut ? 1.0D - point.z : point.z) * Math.max(0.015625D, settings.depth / 16.0D));
        // Coordinates are rounded to multiples of 2^-20; the keys are sorted before use, so the
        // same vertex set in any order gives the same signature.
        keys.add(Math.round(points[i].x * (1 << 20)) + "," + Math.round(points[i].y * (1 << 20)) + "," + Math.round(points[i].z * (1 << 20)));
      }
      // Mirroring z flips the winding, so vertices and uv are reversed together.
      if (cut) {
        CanopyPoint[] reversed = new CanopyPoint[points.length];
        uv = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
          reversed[i] = points[points.length - 1 - i];
          uv[i] = source.uv[points.length - 1 - i];
        }
        points = reversed;
      }
      // Sums the squared cross products over a fan from the first vertex; this is zero only when
      // every fan triangle is degenerate.
      double area = 0;
      for (int i = 1; i < points.length - 1; i++) {
        area += points[i].subtract(points[0]).crossProduct(points[i + 1].subtract(points[0])).lengthSquared();
      }
      Collections.sort(keys);
      // Skips collapsed faces and any face whose rounded vertex set was already emitted.
      if (area <= 1.0e-16D || !seen.add(String.join(";", keys))) continue;
      String material =
          source.baseMaterial.equals("glass")
              ? GlassTextures.texture(settings.shade, 1, settings.tint)
              : source.material;
      faces.add(copy(source, points, uv, material, source.group));
    }
    return Collections.unmodifiableList(faces);
  }

  /**
   * A roof face has every vertex at y 0.875 or above.
   */
  private static boolean roof(CanopyFace face) {
    for (CanopyPoint point : face.vertices) if (point.y < 0.875D) return false;
    return true;
  }

  /**
   * Edges are cut to four bits and rooflessEdges to a subset of them; walls come from the edges
   * variant and roof faces from the rooflessEdges variant, e.g. edges 0x0f with 0x05 combines
   * regular_1x1_0f walls with regular_1x1_05 roofs.
   */
  public static List<CanopyFace> fixed(Models models, int edges, int rooflessEdges) {
    edges &= 15;
    rooflessEdges &= edges;
    List<CanopyFace> all = regular(models, edges), result = all;
    if (edges != rooflessEdges) {
      result = new ArrayList<>();
      for (CanopyFace face : all) if (!roof(face)) result.add(face);
      for (CanopyFace face : regular(models, rooflessEdges)) if (roof(face)) result.add(face);
      result = Collections.unmodifiableList(result);
    }
    return result;
  }

  /**
   * Moves every face by x and z, keeping each face's uv, material and group; the result is
   * unmodifiable.
   */
  public static List<CanopyFace> shift(List<CanopyFace> source, double x, double z) {
    List<CanopyFace> faces = new ArrayList<>();
    for (CanopyFace source2 : source) {
      CanopyPoint[] points = new CanopyPoint[source2.points()];
      for (int i = 0; i < points.length; i++)
        points[i] = source2.vertex(i).addVector(x, 0.0D, z);
      faces.add(copy(source2, points, source2.uv, source2.material, source2.group));
    }
    return Collections.unmodifiableList(faces);
  }

  /** Adds steel rails along the top edge of glass faces whose top lies at {@code height}. */
  public static List<CanopyFace> visorRails(List<CanopyFace> source, double width, double height) {
    // Keeps all source faces and appends rails after them.
    List<CanopyFace> faces = new ArrayList<>(source);
    for (CanopyFace glass : source) {
      if (!glass.baseMaterial.equals("glass")) continue;
      double top = 0;
      for (CanopyPoint point : glass.vertices) top = Math.max(top, point.y);
      // top starts at 0, so only faces whose highest vertex equals height within 1e-8 get a rail.
      if (Math.abs(top - height) > 1.0e-8D) continue;
      List<CanopyPoint> edge = new ArrayList<>();
      for (CanopyPoint point : glass.vertices)
        if (Math.abs(point.y - top) < 1.0e-8D) edge.add(point);
      // A rail needs exactly one top edge; faces with one or three or more vertices at the top are
      // skipped.
      if (edge.size() == 2) rail(faces, edge.get(0), edge.get(1), width);
    }
    return Collections.unmodifiableList(faces);
  }

  /**
   * Builds a box 1/16 tall below the edge and 1/32 to each side of it in the horizontal plane,
   * clamped to x in [0, width] and z in [0, 1].
   */
  private static void rail(List<CanopyFace> faces, CanopyPoint start, CanopyPoint end, double width) {
    CanopyPoint direction = end.subtract(start);
    double length = Math.hypot(direction.x, direction.z);
    // Edges with no horizontal extent have no side direction, so they get no rail.
    if (length < 1.0e-8D) return;
    double side = 2.0D / 64.0D;
    double normalX = -direction.z / length * side;
    double normalZ = direction.x / length * side;
    CanopyPoint[] points = new CanopyPoint[8];
    // Corner index is y*4 + end*2 + s: bit 2 selects the top, bit 1 the end point and bit 0 the
    // side of the edge.
    for (int y = 0; y < 2; y++) for (int end2 = 0; end2 < 2; end2++) for (int s = 0; s < 2; s++) {
      CanopyPoint base = end2 == 0 ? start : end;
      double sign = s == 0 ? -1.0D : 1.0D;
      points[y * 4 + end2 * 2 + s] = new CanopyPoint(
          Math.max(0.0D, Math.min(width, base.x + sign * normalX)),
          base.y - (y == 0 ? 0.0625D : 0.0D),
          Math.max(0.0D, Math.min(1.0D, base.z + sign * normalZ)));
    }
    // The six sides of the box: bottom, top, start end, far end, and the two long sides.
    int[][] quads = {
      {0, 2, 3, 1},
      {4, 5, 7, 6},
      {0, 1, 5, 4},
      {2, 6, 7, 3},
      {0, 4, 6, 2},
      {1, 3, 7, 5}
    };
    for (int[] face : quads) {
      CanopyPoint[] vertices = new CanopyPoint[4];
      for (int i = 0; i < 4; i++) vertices[i] = points[face[i]];
      faces.add(new CanopyFace(vertices, new double[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}, "canopy_canopy_steel", "steel", "top_border", true, false, false));
    }
  }

  /**
   * Uses one tile aspect for every glass face and does not split side panes.
   */
  public static List<CanopyFace> finish(
      List<CanopyFace> source,
      CanopySettingsData settings,
      double tileAspect,
      IntFunction<String> material) {
    return finish(source, settings, tileAspect, tileAspect, material, false, false);
  }

  public static List<CanopyFace> finish(
      List<CanopyFace> source,
      CanopySettingsData settings,
      double tileAspect,
      double sideTileAspect,
      IntFunction<String> material,
      boolean splitSides,
      boolean horizontalGable) {
    List<CanopyFace> result = new ArrayList<>(source.size());
    for (CanopyFace face : source) {
      // Non-glass faces pass through as the same instances.
      if (!face.baseMaterial.equals("glass")) {
        result.add(face);
        continue;
      }
      // Side classification is asked for only when splitSides is set, so every other glass face
      // uses the main settings.
      boolean side = splitSides && CanopyGlazing.side(face, horizontalGable);
      int id = settings.material(side);
      int layout = settings.textureLayout(side);
      double aspect = side ? sideTileAspect : tileAspect;
      // A negative material id keeps the model uv and a shaded glass texture; any other id maps a
      // panel texture through the layout and marks it tiled when it does not fit in one tile.
      double[][] uv = id < 0 ? face.uv : CanopySurfaceUv.coordinates(face, layout, aspect);
      boolean tiled = id >= 0 && !CanopySurfaceUv.fits(face, layout, aspect);
      String texture =
          id < 0
              ? GlassTextures.texture(settings.shade(side), 1, settings.tint(side))
              : material.apply(id);
      result.add(
          new CanopyFace(
              face.vertices, uv, texture, id < 0 ? "glass" : "panel", face.group, face.doubleSided, true, tiled, side));
    }
    return Collections.unmodifiableList(result);
  }

  private CanopyShapes() {}

  /**
   * Always appends two hex digits, so mask 0 loads "regular_1x1_00".
   */
  private static List<CanopyFace> regular(Models models, int edges) {
    return models.model(String.format(Locale.ROOT, "regular_1x1_%02x", edges));
  }
}
