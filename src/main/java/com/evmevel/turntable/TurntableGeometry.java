/*
 * Geometry for turntables that turn about one of six face directions. Each Face holds a normal (x,
 * y, z) and two in-plane unit vectors u and v. These map grid cells and points into disc
 * coordinates and back. rotate() performs an axis-angle turn about a face normal, and bounds() and
 * the collision classes build on it. rotateCell does exact quarter turns in u/v space. The
 * remaining helpers check speed, snap tolerance and the shape of a selection.
 */
package com.evmevel.turntable;

public final class TurntableGeometry {
  /**
   * onDisc multiplies this by the cell count to get the radius.
   */
  public static final double DISC_RADIUS = 0.43D;

  /**
   * Constants come in opposite pairs at ordinals 2k and 2k+1, so opposite() flips the lowest bit:
   * NORTH (2) gives SOUTH (3). The u and v vectors are perpendicular to the normal.
   */
  public enum Face {
    DOWN(0, -1, 0, 1, 0, 0, 0, 0, -1), UP(0, 1, 0, 1, 0, 0, 0, 0, 1),
    NORTH(0, 0, -1, -1, 0, 0, 0, -1, 0), SOUTH(0, 0, 1, 1, 0, 0, 0, -1, 0),
    WEST(-1, 0, 0, 0, 0, 1, 0, -1, 0), EAST(1, 0, 0, 0, 0, -1, 0, -1, 0);
    public final int x, y, z, ux, uy, uz, vx, vy, vz;
    Face(int x, int y, int z, int ux, int uy, int uz, int vx, int vy, int vz) {
      this.x = x; this.y = y; this.z = z; this.ux = ux; this.uy = uy; this.uz = uz;
      this.vx = vx; this.vy = vy; this.vz = vz;
    }
    public int axis() { return x != 0 ? 0 : y != 0 ? 1 : 2; }
    public Face opposite() { return values()[ordinal() ^ 1]; }
    public int u(int gx, int gy, int gz) { return gx * ux + gy * uy + gz * uz; }
    public int v(int gx, int gy, int gz) { return gx * vx + gy * vy + gz * vz; }
    public int plane(int gx, int gy, int gz) { return gx * x + gy * y + gz * z; }
    public double[] point(double u, double v, double n) {
      return new double[] {u * ux + v * vx + n * x, u * uy + v * vy + n * y,
        u * uz + v * vz + n * z};
    }
  }

  private TurntableGeometry() {
  }

  /**
   * Maps any finite angle into the range 0 to under 360. Example: -30 gives -30 + 360 = 330, and
   * 720 gives 0.
   */
  public static double wrap(double angle) {
    return ((angle % 360.0D) + 360.0D) % 360.0D;
  }

  public static void checkSnapTolerance(double maxError) {
    if (!Double.isFinite(maxError) || maxError < 0.0D || maxError > 5.0D) {
      throw new IllegalArgumentException("Auto-snap must be between 0 and 5 degrees");
    }
  }

  /**
   * Wrapping first means 359 is measured against 360, an error of 1. The tolerance never drops
   * below 0.001 and gets 1.0E-7 of slack. Example: 92.5 with a maxError of 3 rounds to 90, the
   * error is 2.5, so it returns true.
   */
  public static boolean canAutoSnap(double angle, double maxError) {
    checkSnapTolerance(maxError);
    if (!Double.isFinite(angle)) return false;
    angle = wrap(angle);
    return Math.abs(angle - Math.round(angle / 90.0D) * 90.0D) <= Math.max(0.001D, maxError) + 1.0E-7D;
  }

  /**
   * rpm * 0.3 equals rpm * 360 degrees / 1200 ticks, so 10 RPM gives 3 degrees per tick. The
   * half-step check doubles the value: 2.5 gives 5.0 and passes, while 2.3 gives 4.6 and throws.
   */
  public static double degreesPerTick(double rpm) {
    if (!Double.isFinite(rpm) || rpm < 0.5D || rpm > 10.0D || Math.abs(rpm * 2.0D - Math.rint(rpm * 2.0D)) > 1.0E-7D) {
      throw new IllegalArgumentException("Speed must be between 0.5 and 10 RPM in 0.5 RPM steps");
    }
    return rpm * 0.3D;
  }

  /**
   * Rodrigues' rotation about the face normal, using the negated angle. Example: UP at 90 degrees
   * sends (1, 0, 0) to (0, 0, 1). The dot term keeps the component along the normal, so points do
   * not move along the axis.
   */
  public static double[] rotate(double x, double y, double z, Face axis, double angle) {
    double theta = Math.toRadians(-angle), c = Math.cos(theta), s = Math.sin(theta);
    double dot = x * axis.x + y * axis.y + z * axis.z;
    return new double[] {
      x * c + (axis.y * z - axis.z * y) * s + axis.x * dot * (1.0D - c),
      y * c + (axis.z * x - axis.x * z) * s + axis.y * dot * (1.0D - c),
      z * c + (axis.x * y - axis.y * x) * s + axis.z * dot * (1.0D - c)};
  }

  /**
   * The point is relative to the disc centre and only its u and v components count. Example: 3
   * cells give a radius of 1.29.
   */
  public static boolean onDisc(double x, double y, double z, Face face, int cells) {
    double u = x * face.ux + y * face.uy + z * face.uz, v = x * face.vx + y * face.vy + z * face.vz;
    double radius = cells * DISC_RADIUS;
    return u * u + v * v <= radius * radius + 1.0E-8D;
  }

  /**
   * Works on the cell centre (+0.5) relative to the turntable centre and swaps u and v for each
   * quarter turn, then rounds back to grid indices. floorMod lets -1 turns act as 3. toIntExact
   * throws if a result leaves the int range.
   */
  public static int[] rotateCell(int gx, int gy, int gz, double cx, double cy,
                                 double cz, Face face, int turns) {
    double x = gx + 0.5D - cx, y = gy + 0.5D - cy, z = gz + 0.5D - cz;
    double u = x * face.ux + y * face.uy + z * face.uz;
    double v = x * face.vx + y * face.vy + z * face.vz;
    double n = x * face.x + y * face.y + z * face.z;
    switch (Math.floorMod(turns, 4)) {
      case 1: double oldU = u; u = -v; v = oldU; break;
      case 2: u = -u; v = -v; break;
      case 3: double oldUnit = u; u = v; v = -oldUnit; break;
      default: break;
    }
    return new int[] {
      Math.toIntExact(Math.round(face.ux * u + face.vx * v + face.x * n + cx - 0.5D)),
      Math.toIntExact(Math.round(face.uy * u + face.vy * v + face.y * n + cy - 0.5D)),
      Math.toIntExact(Math.round(face.uz * u + face.vz * v + face.z * n + cz - 0.5D))};
  }

  /**
   * b holds min x, y, z followed by max x, y, z. Bits 0, 1 and 2 of i choose min or max on each
   * axis, so all 8 corners are rotated and their extremes form the result in the same layout.
   */
  public static double[] bounds(double[] b, Face axis, double angle) {
    double[] result = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
      Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
      Double.NEGATIVE_INFINITY};
    for (int i = 0; i < 8; i++) {
      double[] p = rotate(b[(i & 1) == 0 ? 0 : 3], b[(i & 2) == 0 ? 1 : 4],
        b[(i & 4) == 0 ? 2 : 5], axis, angle);
      for (int j = 0; j < 3; j++) {
        result[j] = Math.min(result[j], p[j]);
        result[j + 3] = Math.max(result[j + 3], p[j]);
      }
    }
    return result;
  }

  /**
   * Uses long arithmetic so max - min + 1 cannot overflow. It returns true only for a square at
   * most 32 wide whose cell count fills it exactly. Example: a 4 by 4 selection needs a count of
   * 16.
   */
  public static boolean square(int minU, int minV, int maxU, int maxV, int count) {
    long width = (long) maxU - minU + 1L, height = (long) maxV - minV + 1L;
    return width > 0L && width <= 32L && width == height && width * height == count;
  }
}
