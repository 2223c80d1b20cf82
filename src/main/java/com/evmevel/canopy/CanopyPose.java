/*
 * Poses canopy geometry for an opening progress between closed and open, then maps it into the
 * block for the chosen mount. A large openable canopy swings about a hinge edge. A regular or long
 * canopy's shell either slides with a small lift or tilts about a rear axis. faces() applies the
 * motion to whole face lists through a Transform built once per call. vertex() and hinge() do the
 * same for single points, and sweptBounds() uses them to bound the space a face sweeps between two
 * progress values.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;

/**
 * Places canopy model vertices for a given opening progress, hinge and mount orientation.
 */
public final class CanopyPose {
  /**
   * Added to the new y for mount 2 and subtracted for mount 3, but only for payloads that
   * LargeCanopySettings.supports accepts; all others use zero.
   */
  public static final double FRONT_MOUNT_CLEARANCE = 0.0665D;

  /**
   * Precomputes everything that depends only on payload, settings and progress, so each vertex
   * costs one apply call; its motion and mount steps follow the same formulas as vertex().
   */
  private static final class Transform {
    final int width;
    final int mount;
    final int hinge;
    final int depth;
    final double cos;
    final double sin;
    final double lift;
    final double travel;
    final double clearance;
    final boolean large;
    final boolean opening;
    final boolean slide;

    Transform(String payload, int width, LargeCanopySettings settings, double progress) {
      this.width = width;
      this.mount = settings.mount;
      this.hinge = settings.hinge;
      this.large = LargeCanopySettings.supports(payload) && settings.openable;
      this.opening = payload.equals("canopy") || payload.equals("long_canopy");
      this.slide = settings.motion == 0;
      this.depth = payload.equals("long_canopy") ? 3 : 2;
      // Smoothstep easing: progress 0.25 gives 0.0625 * 2.5 = 0.15625, 0.5 gives 0.5, and 1 gives
      // 1, so motion starts and stops gently.
      double p = progress * progress * (3.0D - 2.0D * progress);
      double angle = Math.toRadians(105.0D * p);
      // Hinges 0 and 2 swing the opposite way to hinges 1 and 3, the same sign rule hinge() uses.
      if (large && (hinge == 0 || hinge == 2)) angle = -angle;
      // A non-openable shape, or a shell that slides, gets cos 1 and sin 0, so any rotation step
      // becomes the identity.
      boolean none = !large && (!opening || slide);
      this.cos = none ? 1.0D : Math.cos(angle);
      this.sin = none ? 0.0D : Math.sin(angle);
      // The lift reaches its full 1/16 once p reaches 0.125; at p = 0.5, 0.5 * 8 = 4 is capped to
      // 1, giving 0.0625.
      this.lift = Math.min(1.0D, p * 8.0D) / 16.0D;
      // The shell travels its full depth (2 or 3) by the time it is fully open, toward negative z
      // when slideForward is set.
      this.travel = (settings.slideForward ? -depth : depth) * p;
      this.clearance = LargeCanopySettings.supports(payload) ? FRONT_MOUNT_CLEARANCE : 0.0D;
    }

    /**
     * Applies the open motion first, in model space, and then the mount mapping, so the hinge and
     * slide axes stay fixed relative to the model whatever the mount.
     */
    Vec3d apply(Vec3d v, String group) {
      double x = v.field_72450_a, y = v.field_72448_b, z = v.field_72449_c;
      if (large) {
        if (hinge < 2) {
          // Hinges 0 and 1 rotate x and z about a vertical edge at x = 0 or x = width; hinges 2
          // and 3 rotate y and z about a horizontal edge at y = width or y = 0.
          double pv = hinge == 0 ? 0.0D : width;
          double dx = x - pv;
          double nx = pv + dx * cos + z * sin;
          double nz = -dx * sin + z * cos;
          x = nx;
          z = nz;
        } else {
          double pv = hinge == 2 ? width : 0.0D;
          double dy = y - pv;
          double ny = pv + dy * cos - z * sin;
          double nz = dy * sin + z * cos;
          y = ny;
          z = nz;
        }
      } else if (opening && group.equals("shell")) {
        if (slide) {
          y += lift;
          z += travel;
        } else {
          // Tilts the shell about the line y = 1, z = depth, which runs along x across the rear
          // top edge.
          double dy = y - 1.0D;
          double dz = z - depth;
          double ny = 1.0D + dy * cos - dz * sin;
          double nz = depth + dy * sin + dz * cos;
          y = ny;
          z = nz;
        }
      }
      // Mount 1 mirrors y; mounts 2 and 3 swap y and z in opposite directions, with mount 2
      // measuring the new z back from width.
      if (mount == 1) {
        y = 1.0D - y;
      } else if (mount == 2) {
        double ny = z + clearance;
        z = width - y;
        y = ny;
      } else if (mount == 3) {
        double ny = 1.0D - z - clearance;
        z = y;
        y = ny;
      }
      // Hands back the input instance when nothing moved, so faces left in place need no new
      // vector.
      return x == v.field_72450_a && y == v.field_72448_b && z == v.field_72449_c ? v : new Vec3d(x, y, z);
    }
  }

  /**
   * Builds a posed copy of each face, copying its attribute fields and replacing only the vertex
   * array, so the source list is left unchanged; the result is unmodifiable.
   */
  public static List<CanopyMesh.Face> faces(
      List<CanopyMesh.Face> source,
      String payload,
      int width,
      LargeCanopySettings settings,
      double progress) {
    List<CanopyMesh.Face> result = new ArrayList<>(source.size());
    Transform transform = new Transform(payload, width, settings, progress);
    for (CanopyMesh.Face item : source) {
      CanopyMesh.Face copy = new CanopyMesh.Face();
      copy.vertices = new Vec3d[item.vertices.length];
      copy.uv = item.uv;
      // A face whose base material is glass is marked as glazing even if its source flag was
      // false.
      copy.glazing = item.glazing || item.baseMaterial.equals("glass");
      copy.baseMaterial = item.baseMaterial;
      copy.material = item.material;
      copy.tiled = item.tiled;
      copy.doubleSided = item.doubleSided;
      copy.group = item.group;
      copy.sideGlass = item.sideGlass;
      copy.display = item.display;
      for (int i = 0; i < copy.vertices.length; i++) copy.vertices[i] = transform.apply(item.vertices[i], item.group);
      if (settings.mount == 1) {
        // Mirroring flips the winding, so reverse vertex and uv order.
        Vec3d[] vertices = copy.vertices.clone();
        // Expects one uv entry per vertex; the outer uv array is rebuilt in reverse, but the inner
        // uv pairs are the source's own arrays.
        copy.uv = new double[item.uv.length][];
        for (int i = 0; i < copy.vertices.length; i++) {
          int source2 = copy.vertices.length - 1 - i;
          copy.vertices[i] = vertices[source2];
          copy.uv[i] = item.uv[source2];
        }
      }
      result.add(copy);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Poses a single vertex with the same motion and mount rules as Transform.apply, recomputing the
   * easing on every call.
   */
  public static Vec3d vertex(
      Vec3d v,
      String group,
      String payload,
      int width,
      LargeCanopySettings settings,
      double progress) {
    if (LargeCanopySettings.supports(payload) && settings.openable) {
      v = hinge(v, width, settings.hinge, progress);
    } else if (payload.equals("canopy") || payload.equals("long_canopy")) {
      int drop = payload.equals("long_canopy") ? 3 : 2;
      if (group.equals("shell")) {
        double value = progress * progress * (3.0D - 2.0D * progress);
        if (settings.motion == 0) {
          v =
              v.func_72441_c(
                  0.0D,
                  Math.min(1.0D, value * 8.0D) / 16.0D,
                  (settings.slideForward ? -drop : drop) * value);
        } else {
          double angle = Math.toRadians(105.0D * value);
          double tiltY = v.field_72448_b - 1.0D;
          double tiltZ = v.field_72449_c - drop;
          v =
              new Vec3d(
                  v.field_72450_a,
                  1.0D + tiltY * Math.cos(angle) - tiltZ * Math.sin(angle),
                  drop + tiltY * Math.sin(angle) + tiltZ * Math.cos(angle));
        }
      }
    }
    // Mirroring ignores the clearance; only the front mounts 2 and 3 shift by it.
    if (settings.mount == 1) return new Vec3d(v.field_72450_a, 1.0D - v.field_72448_b, v.field_72449_c);
    double clearance = LargeCanopySettings.supports(payload) ? FRONT_MOUNT_CLEARANCE : 0.0D;
    if (settings.mount == 2) return new Vec3d(v.field_72450_a, v.field_72449_c + clearance, width - v.field_72448_b);
    if (settings.mount == 3) return new Vec3d(v.field_72450_a, 1.0D - v.field_72449_c - clearance, v.field_72448_b);
    return v;
  }

  /** Bounds swept by one face while its progress moves between two values. */
  public static AxisAlignedBB sweptBounds(
      CanopyMesh.Face face,
      String payload,
      int width,
      LargeCanopySettings settings,
      double fromProgress,
      double toProgress) {
    boolean large = LargeCanopySettings.supports(payload) && settings.openable;
    boolean opening =
        (payload.equals("canopy") || payload.equals("long_canopy"))
            && settings.motion != 0
            && face.group.equals("shell");
    // Only hinge swings and tilting shells trace arcs; every other face moves along a path whose
    // bounds come from its start and end poses alone.
    boolean moving = large || opening;
    double span = Math.toRadians(105.0D);
    double mid = span / 2.0D;
    // Constants for a fit through angles 0, span/2 and span: a and b are cos-1 and sin at the
    // midpoint, c and d the same at the full 105 degrees, and det is the 2x2 determinant.
    double a = Math.cos(mid) - 1.0D;
    double b = Math.sin(mid);
    double c = Math.cos(span) - 1.0D;
    double d = Math.sin(span);
    double det = a * d - c * b;
    // Converts both progress values to eased angles in radians, e.g. progress 0.5 becomes 0.5 *
    // span, about 0.916 rad.
    double t0 = fromProgress * fromProgress * (3.0D - 2.0D * fromProgress) * span;
    double t1 = toProgress * toProgress * (3.0D - 2.0D * toProgress) * span;
    double min0 = Math.min(t0, t1);
    double max0 = Math.max(t0, t1);
    double[] min = new double[] {
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
    };
    double[] max = new double[] {
      Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
    };
    for (Vec3d vertex : face.vertices) {
      Vec3d start = vertex(vertex, face.group, payload, width, settings, fromProgress);
      Vec3d end = vertex(vertex, face.group, payload, width, settings, toProgress);
      // Progress 0, 0.5 and 1 ease to exactly 0, span/2 and span, which are the three angles the
      // fit constants assume.
      Vec3d nearest = moving ? vertex(vertex, face.group, payload, width, settings, 0.0D) : start;
      Vec3d middle = moving ? vertex(vertex, face.group, payload, width, settings, 0.5D) : start;
      Vec3d farthest = moving ? vertex(vertex, face.group, payload, width, settings, 1.0D) : end;
      double[] first = new double[] {start.field_72450_a, start.field_72448_b, start.field_72449_c};
      double[] second = new double[] {end.field_72450_a, end.field_72448_b, end.field_72449_c};
      double[] zero = new double[] {nearest.field_72450_a, nearest.field_72448_b, nearest.field_72449_c};
      double[] half = new double[] {middle.field_72450_a, middle.field_72448_b, middle.field_72449_c};
      double[] full = new double[] {farthest.field_72450_a, farthest.field_72448_b, farthest.field_72449_c};
      for (int i = 0; i < 3; i++) {
        // Start and end poses always bound the box; the arc test below only widens it.
        min[i] = Math.min(min[i], Math.min(first[i], second[i]));
        max[i] = Math.max(max[i], Math.max(first[i], second[i]));
        if (!moving) continue;
        // Fit value(angle) = value0 + p*cos(angle) + q*sin(angle) through the poses at 0, half and full angle.
        double p = (half[i] - zero[i]) * d - (full[i] - zero[i]) * b;
        double q = a * (full[i] - zero[i]) - c * (half[i] - zero[i]);
        p /= det;
        q /= det;
        // At angle 0 the fitted value is value0 + p, so value0 is the closed pose minus p.
        double value0 = zero[i] - p;
        // If both coefficients vanish, this coordinate does not change along the arc and has no
        // interior extremum.
        if (Math.abs(p) + Math.abs(q) < 1.0e-12D) continue;
        // The derivative -p*sin + q*cos is zero where tan(angle) = q/p, so the extremes lie at
        // atan2(q, p) plus whole multiples of pi.
        double peak = Math.atan2(q, p);
        for (int turn = -2; turn <= 2; turn++) {
          double angle = peak + turn * Math.PI;
          // Only extremes strictly inside the swept angle range are added; the endpoints were
          // already included.
          if (angle <= min0 || angle >= max0) continue;
          double value = value0 + p * Math.cos(angle) + q * Math.sin(angle);
          min[i] = Math.min(min[i], value);
          max[i] = Math.max(max[i], value);
        }
      }
    }
    return new AxisAlignedBB(min[0], min[1], min[2], max[0], max[1], max[2]);
  }

  /**
   * Swings a point about the hinge edge chosen by hinge, using the same pivots and sign rule as
   * Transform.apply, with value already eased inside.
   */
  private static Vec3d hinge(Vec3d v, int width, int hinge, double value) {
    double p = value * value * (3.0D - 2.0D * value);
    double angle = Math.toRadians(105.0D * p);
    if (hinge < 2) {
      double pivot = hinge == 0 ? 0.0D : width;
      double dx = v.field_72450_a - pivot;
      double dz = v.field_72449_c;
      if (hinge == 0) angle = -angle;
      return new Vec3d(
          pivot + dx * Math.cos(angle) + dz * Math.sin(angle),
          v.field_72448_b,
          -dx * Math.sin(angle) + dz * Math.cos(angle));
    }
    double pivot = hinge == 2 ? width : 0.0D;
    double dy = v.field_72448_b - pivot;
    double dz = v.field_72449_c;
    if (hinge == 2) angle = -angle;
    return new Vec3d(
        v.field_72450_a,
        pivot + dy * Math.cos(angle) - dz * Math.sin(angle),
        dy * Math.sin(angle) + dz * Math.cos(angle));
  }

  private CanopyPose() {}
}
