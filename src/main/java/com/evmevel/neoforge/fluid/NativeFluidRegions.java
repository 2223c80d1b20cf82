/*
 * Describes fluid in one block cell, in unit coordinates 0..1, as convex regions tagged side 0 or
 * 1, plus surface polygons cut from the cell faces and divider panes. Each builder bounds a side
 * by cell planes and, unless an opening is joined, a splitting plane. It clips every cube face
 * quad by those planes to get the side's face fragments, then adds a pane on the splitting plane
 * wound along that side's clip normal. Flat poses are built once into a static table; clip and
 * subtract apply a finished region to another polygon shifted by whole cells.
 */
package com.evmevel.neoforge.fluid;

import com.evmevel.render.DiagonalMeshClip;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.PanelDepthPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Convex fluid regions of a block cell, each bounded by planes, together with
 * the surface polygons clipped from the cell faces and divider panes.
 */
public final class NativeFluidRegions {

    /** A plane with its normal and distance. */
    public record Plane(double x, double y, double z, double distance) { }

    /** A convex intersection of planes; {@code side} is 0 or 1. */
    public record Region(int side, List<Plane> planes) {
        public Region {
            if (side < 0 || side > 1) {
                throw new IllegalArgumentException("Fluid side");
            }
            planes = List.copyOf(planes);
        }
    }

    /**
     * Six planes bounding the unit cube, read as x·px + y·py + z·pz ≤ distance, the reading
     * subtract relies on when it negates a plane for the outside: (1, 0, 0, 1) keeps px ≤ 1.
     */
    private static final List<Plane> UNIT = List.of(
        new Plane(-1.0, 0.0, 0.0, 0.0),
        new Plane(1.0, 0.0, 0.0, 1.0),
        new Plane(0.0, -1.0, 0.0, 0.0),
        new Plane(0.0, 1.0, 0.0, 1.0),
        new Plane(0.0, 0.0, -1.0, 0.0),
        new Plane(0.0, 0.0, 1.0, 1.0));
    private static final NativeFluidRegions EMPTY =
        new NativeFluidRegions(List.of(), List.of());

    /** An instance without regions or surfaces. */
    public static NativeFluidRegions empty() { return EMPTY; }

    /** Precomputed flat poses, indexed by facing, depth and inset. */
    private static final NativeFluidRegions[] FLAT = new NativeFluidRegions[36];
    static {
        // Only horizontal facings fill slots, since their 3D data values are 2 to 5; slots 0 to 11
        // stay null, and flat never reads them because it rejects vertical facings. EAST (5) with
        // depth part 1 and top true lands in slot 5 * 6 + 1 * 2 + 1 = 33.
        for (Direction facing : Direction.Plane.HORIZONTAL)
            for (int part = 0; part < 3; part++)
                for (int top = 0; top < 2; top++)
                    FLAT[facing.get3DDataValue() * 6 + part * 2 + top] =
                        buildFlat(facing, part, top != 0);
    }

    private final List<Region> regions;
    private final List<NativeFluidSurface.Surface> surfaces;

    private NativeFluidRegions(List<Region> regions,
            List<NativeFluidSurface.Surface> surfaces) {
        this.regions = List.copyOf(regions);
        this.surfaces = List.copyOf(surfaces);
    }

    public List<Region> regions() { return regions; }

    public List<NativeFluidSurface.Surface> surfaces() { return surfaces; }

    /** Builds the one- or two-side regions for an opening. */
    public static NativeFluidRegions opening(double nx, double ny, double nz,
            double dFirst, double dSecond, boolean open, int filled,
            boolean joined, double firstHeight, double secondHeight) {
        // filled is a two-bit mask (bit 0 for side 0, bit 1 for side 1), the normal must be finite
        // and non-zero, and both heights must lie in (0, 1].
        if ((filled & ~3) != 0 || !Double.isFinite(nx) || !Double.isFinite(ny)
                || !Double.isFinite(nz) || !Double.isFinite(dFirst)
                || !Double.isFinite(dSecond) || !Double.isFinite(firstHeight)
                || !Double.isFinite(secondHeight) || (nx == 0.0 && ny == 0.0 && nz == 0.0)
                || firstHeight <= 0.0 || firstHeight > 1.0 || secondHeight <= 0.0
                || secondHeight > 1.0)
            throw new IllegalArgumentException("Opening fluid regions");
        if (filled == 0) return EMPTY;
        // Both sides merge into one region only when open and fully filled.
        joined &= open && filled == 3;
        List<Region> result = new ArrayList<>(2);
        List<NativeFluidSurface.Surface> fragments = new ArrayList<>();
        double[] vector = {nx, ny, nz};
        // A joined opening runs once, as side 0 with no clip plane, so its single region fills the
        // cell up to firstHeight; otherwise each side whose filled bit is set gets its own region.
        for (int side = 0; side < (joined ? 1 : 2); side++) {
            if ((filled & (1 << side)) == 0) continue;
            double height = side == 0 ? firstHeight : secondHeight;
            List<Plane> planes = new ArrayList<>(List.of(
                new Plane(-1, 0, 0, 0), new Plane(1, 0, 0, 1),
                new Plane(0, -1, 0, 0), new Plane(0, 1, 0, height),
                new Plane(0, 0, -1, 0), new Plane(0, 0, 1, 1)));
            // Slot 0 is the positive hemisphere of the opening normal.
            double reflected = side == 0 ? 1.0 : -1.0;
            double d0 = side == 0 ? dFirst : dSecond;
            // When open, both sides split at the midpoint of dFirst and dSecond and meet on one
            // plane; when closed, each keeps its own distance moved 0.001 away from the other.
            // With both at 0.5 and closed, side 0 keeps n·p ≤ 0.499 and side 1 keeps n·p ≥ 0.501.
            d0 = open ? (dFirst + dSecond) / 2.0 : d0 + (side == 0 ? -0.001 : 0.001);
            Plane clip = new Plane(reflected * nx, reflected * ny, reflected * nz,
                reflected * d0);
            if (!joined) planes.add(clip);
            result.add(new Region(side, planes));
            // cube returns fresh arrays on each call, so scaling y in place lowers only this
            // copy's top edge to height before the planes clip it; fragments under 1e-10 area are
            // dropped.
            for (Direction face : Direction.values()) {
                List<double[]> part = cube(face);
                for (double[] point : part) point[1] *= height;
                for (Plane plane : planes)
                    part = DiagonalMeshClip.plane(
                        part, plane.x, plane.y, plane.z, plane.distance);
                if (NativeFluidSurface.area(part) > 1e-10)
                    fragments.add(new NativeFluidSurface.Surface(
                        part, side, axis(face), face.get3DDataValue()));
            }
            // Divider pane between the two sides, clipped to the cell.
            if (!joined) {
                // Picks the axis of the largest normal component, which cannot be zero after the
                // non-zero check, so the division below is defined; ties go to the later axis, so
                // (1, 1, 0) picks y.
                int dominant = Math.abs(nx) > Math.abs(ny)
                    ? (Math.abs(nx) > Math.abs(nz) ? 0 : 2)
                    : (Math.abs(ny) > Math.abs(nz) ? 1 : 2);
                // Each corner's dominant coordinate is solved from nx·x + ny·y + nz·z = d0: for
                // normal (1, 1, 0) and d0 0.5, the corner with z 1 and x 0 gets y 0.5.
                int axisU = (dominant + 1) % 3;
                int axisV = (dominant + 2) % 3;
                List<double[]> divider = new ArrayList<>();
                for (double[] uv : new double[][] {
                        {0, 0}, {1, 0}, {1, 1}, {0, 1} }) {
                    double[] point = new double[3];
                    point[axisU] = uv[0];
                    point[axisV] = uv[1];
                    point[dominant] = (d0 - vector[axisU] * point[axisU]
                        - vector[axisV] * point[axisV]) / vector[dominant];
                    divider.add(point);
                }
                for (int plane = 0; plane < 6; plane++)
                    divider = DiagonalMeshClip.plane(divider,
                        planes.get(plane).x, planes.get(plane).y,
                        planes.get(plane).z, planes.get(plane).distance);
                if (NativeFluidSurface.area(divider) > 1e-10) {
                    double[] normal = NativeFluidSurface.normal(divider);
                    // The sign of the pane normal against the clip normal sets the winding, so
                    // side 0's pane faces along +n and side 1's along -n; facing index -1 marks a
                    // divider rather than a cell face.
                    double align = normal[0] * clip.x + normal[1] * clip.y
                        + normal[2] * clip.z;
                    // Wind the pane so that it faces along the clip plane's normal.
                    if (align < 0.0) Collections.reverse(divider);
                    fragments.add(new NativeFluidSurface.Surface(
                        divider, side, dominant, -1));
                }
            }
        }
        return new NativeFluidRegions(result, fragments);
    }

    /** The precomputed regions for a flat pose. */
    public static NativeFluidRegions flat(Direction facing, int offset, boolean part) {
        if (facing.getAxis() == Direction.Axis.Y || offset < 0 || offset > 2)
            throw new IllegalArgumentException("Flat fluid pose");
        return FLAT[facing.get3DDataValue() * 6 + offset * 2 + (part ? 1 : 0)];
    }

    private static NativeFluidRegions buildFlat(Direction facing, int offset,
            boolean part) {
        List<Region> result = new ArrayList<>(2);
        List<NativeFluidSurface.Surface> fragments = new ArrayList<>();
        double d = PanelDepthPolicy.start(offset) / 16.0;
        for (int side = 0; side < 2; side++) {
            // Side 0 stops 0 or 4/64 past the depth and side 1 starts at 16/64 or 12/64, each
            // moved 0.001 apart, so the gap between the sides is 0.252 with part false and 0.127
            // with part true.
            double y = ((side == 0 ? (part ? 4.0 / 64.0 : 0.0)
                : (part ? 12.0 / 64.0 : 16.0 / 64.0)) + (side == 0 ? -0.001 : 0.001));
            double dPlane = (d - 0.0) + y + 0.0;
            double reflected = side == 0 ? 1.0 : -1.0;
            // The split is made along local z and worldPlane turns it into world coordinates; side
            // 0 keeps local z ≤ dPlane and side 1 keeps local z ≥ dPlane.
            Plane clip = worldPlane(facing, new Plane(0, 0, reflected, reflected * dPlane));
            List<Plane> planes = new ArrayList<>(UNIT);
            planes.add(clip);
            result.add(new Region(side, planes));
            for (Direction face : Direction.values()) {
                List<double[]> piece = cube(face);
                for (Plane plane : planes)
                    piece = DiagonalMeshClip.plane(piece, plane.x, plane.y, plane.z, plane.distance);
                if (NativeFluidSurface.area(piece) > 1e-10)
                    fragments.add(new NativeFluidSurface.Surface(
                        piece, side, axis(face), face.get3DDataValue()));
            }
            List<double[]> pane = new ArrayList<>();
            for (double[] uv : new double[][] { {0, 0}, {1, 0}, {1, 1}, {0, 1} })
                pane.add(worldPoint(facing, new double[] { uv[0], uv[1], dPlane }));
            pane = DiagonalMeshClip.polygon(new double[] { 0, 0, 0, 1, 1, 1 },
                pane.toArray(new double[0][]));
            if (NativeFluidSurface.area(pane) > 1e-10) {
                double[] normal = NativeFluidSurface.normal(pane);
                if (normal[0] * clip.x + normal[1] * clip.y + normal[2] * clip.z < 0)
                    Collections.reverse(pane);
                fragments.add(new NativeFluidSurface.Surface(
                    pane, side, axis(facing), -1));
            }
        }
        return new NativeFluidRegions(result, fragments);
    }

    /**
     * Regions for a diagonal pose; sides whose bit is set in {@code part} are
     * left out.
     */
    public static NativeFluidRegions diagonal(Direction facing, boolean flipped,
            int offset, int part, double northEastY, double northWestY,
            boolean shallow) {
        if (facing.getAxis() == Direction.Axis.Y || offset < 0 || offset > 2
                || part < 0 || part > 3)
            throw new IllegalArgumentException("Diagonal fluid pose");
        // Offset 2 selects the fixed layout, in which bands run along local z and the split is a
        // height over z; otherwise bands run along local y and the split is a depth over y.
        boolean fixed = offset == 2;
        // Without corner heights a single band covers the cell.
        double[] u = Double.isNaN(northEastY) && Double.isNaN(northWestY)
            ? new double[] {0, 1} : new double[] {0, .25, .75, 1};
        List<Region> result = new ArrayList<>();
        List<NativeFluidSurface.Surface> fragments = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            // A set bit in part skips that side, so part 3 returns no regions and no surfaces.
            if ((part & (1 << side)) != 0) continue;
            for (int band = 0; band + 1 < u.length; band++) {
                double u0 = u[band], u1 = u[band + 1];
                double y0 = DiagonalWallGeometry.near(offset, flipped, u0,
                    northEastY, northWestY);
                double y1 = DiagonalWallGeometry.near(offset, flipped, u1,
                    northEastY, northWestY);
                double y = ((side == 0 ? (shallow ? 4.0 / 64 : 0.0)
                    : (shallow ? 12.0 / 64 : 16.0 / 64)) + (side == 0 ? -0.001 : 0.001));
                // The split line at = slope·u + dPlane passes through y0 + y at u0 and y1 + y at
                // u1, plus the band offset when fixed. If near gives 0.4 at u0 0.25 and 0.6 at u1
                // 0.75, side 0, not shallow and not fixed, gets slope 0.4 and dPlane 0.4 - 0.1 -
                // 0.001 = 0.299.
                double slope = (y1 - y0) / (u1 - u0);
                double dPlane = y0 - slope * u0 + y
                    + (fixed ? DiagonalWallGeometry.band(offset, flipped) : 0.0);
                List<Plane> planes = new ArrayList<>(UNIT);
                planes.add(worldPlane(facing, fixed
                    ? new Plane(0, 0, -1, -u0) : new Plane(0, -1, 0, -u0)));
                planes.add(worldPlane(facing, fixed
                    ? new Plane(0, 0, 1, u1) : new Plane(0, 1, 0, u1)));
                double reflected = side == 0 ? 1.0 : -1.0;
                // Side 0 keeps the half on or below the line (fixed: local y ≤ slope·z + dPlane;
                // otherwise local z ≤ slope·y + dPlane) and side 1 keeps the other half.
                Plane clip = worldPlane(facing, fixed
                    ? new Plane(0, reflected, -reflected * slope, reflected * dPlane)
                    : new Plane(0, -reflected * slope, reflected, reflected * dPlane));
                planes.add(clip);
                result.add(new Region(side, planes));
                for (Direction face : Direction.values()) {
                    List<double[]> piece = cube(face);
                    for (Plane plane : planes)
                        piece = DiagonalMeshClip.plane(piece, plane.x, plane.y, plane.z, plane.distance);
                    if (NativeFluidSurface.area(piece) > 1e-10)
                        fragments.add(new NativeFluidSurface.Surface(
                            piece, side, axis(face), face.get3DDataValue()));
                }
                List<double[]> pane = new ArrayList<>();
                for (double[] corner : new double[][] {
                        {0, u0}, {1, u0}, {1, u1}, {0, u1} }) {
                    double at = slope * corner[1] + dPlane;
                    pane.add(worldPoint(facing, fixed
                        ? new double[] {corner[0], at, corner[1]}
                        : new double[] {corner[0], corner[1], at}));
                }
                pane = DiagonalMeshClip.polygon(
                    new double[] { 0, 0, 0, 1, 1, 1 }, pane.toArray(new double[0][]));
                if (NativeFluidSurface.area(pane) > 1e-10) {
                    double nx = 0;
                    double ny = 0;
                    double nz = 0;
                    for (int corner = 0; corner < pane.size(); corner++) {
                        double[] c0 = pane.get(corner), c1 = pane.get((corner + 1) % pane.size());
                        nx += c0[1] * c1[2] - c0[2] * c1[1];
                        ny += c0[2] * c1[0] - c0[0] * c1[2];
                        nz += c0[0] * c1[1] - c0[1] * c1[0];
                    }
                    if (nx * clip.x + ny * clip.y + nz * clip.z < 0) Collections.reverse(pane);
                    fragments.add(new NativeFluidSurface.Surface(
                        pane, side, fixed ? 1 : axis(facing), -1));
                }
            }
        }
        return new NativeFluidRegions(result, fragments);
    }

    /**
     * Shifts the region by whole cells by adding each normal's dot product with (ox, oy, oz) to
     * its distance, so (1, 0, 0, 1) with ox -1 becomes x ≤ 0. It returns an empty list as soon as
     * the remaining area falls below 1e-10.
     */
    public static List<double[]> clip(List<double[]> face, Region region, int ox, int oy, int oz) {
        for (Plane plane : region.planes) {
            double distance = plane.distance + plane.x * ox + plane.y * oy + plane.z * oz;
            face = DiagonalMeshClip.plane(face, plane.x, plane.y, plane.z, distance);
            if (NativeFluidSurface.area(face) < 1e-10) return List.of();
        }
        return face;
    }

    /** Partitions a face's outside into disjoint visible fragments. */
    public static void subtract(List<double[]> face, Region region, int ox, int oy, int oz,
            List<List<double[]>> out) {
        // Each plane first splits off what lies beyond it, with a 1e-8 margin, then narrows the
        // inside, so later pieces never overlap earlier ones; the final inside part is never
        // added, and a region with no planes adds nothing.
        List<double[]> inside = face;
        for (Plane plane : region.planes) {
            double distance = plane.distance + plane.x * ox + plane.y * oy + plane.z * oz;
            // Disjoint outside piece.
            List<double[]> outside = DiagonalMeshClip.plane(
                inside, -plane.x, -plane.y, -plane.z, -distance - 1e-8);
            if (NativeFluidSurface.area(outside) > 1e-10) out.add(outside);
            inside = DiagonalMeshClip.plane(inside, plane.x, plane.y, plane.z, distance);
            if (NativeFluidSurface.area(inside) < 1e-10) return;
        }
    }

    private static int axis(Direction face) {
        return face.getAxis() == Direction.Axis.X ? 0 : face.getAxis() == Direction.Axis.Y ? 1 : 2;
    }

    /**
     * Turns the cell about its vertical centre line: south by half a turn, west and east by a
     * quarter turn each. Any other facing, north included, gets an unchanged copy.
     */
    private static double[] worldPoint(Direction facing, double[] point) {
        return switch (facing) {
            case SOUTH -> new double[] { 1.0 - point[0], point[1], 1.0 - point[2] };
            case WEST -> new double[] { point[2], point[1], 1.0 - point[0] };
            case EAST -> new double[] { 1.0 - point[2], point[1], point[0] };
            default -> point.clone();
        };
    }

    /**
     * The origin's image gives the shift, and subtracting it from the mapped normal leaves only
     * the rotation. For east, local (0, 0, 1, 0.3) becomes (-1, 0, 0, -0.7), so local z ≤ 0.3
     * turns into world x ≥ 0.7.
     */
    private static Plane worldPlane(Direction facing, Plane plane) {
        double[] origin = worldPoint(facing, new double[] { 0, 0, 0 });
        double[] direction = worldPoint(facing, new double[] { plane.x, plane.y, plane.z });
        double x = direction[0] - origin[0], y = direction[1] - origin[1], z = direction[2] - origin[2];
        return new Plane(x, y, z, plane.distance + x * origin[0] + y * origin[1] + z * origin[2]);
    }

    /**
     * Returns a new mutable list of new arrays on every call, so callers may scale or clip it
     * freely; each quad winds so its right-hand normal points out of the cell.
     */
    private static List<double[]> cube(Direction face) {
        double[][] quad = switch (face) {
            case DOWN -> new double[][] { {0,0,0}, {1,0,0}, {1,0,1}, {0,0,1} };
            case UP -> new double[][] { {0,1,0}, {0,1,1}, {1,1,1}, {1,1,0} };
            case NORTH -> new double[][] { {0,1,0}, {1,1,0}, {1,0,0}, {0,0,0} };
            case EAST -> new double[][] { {1,1,0}, {1,1,1}, {1,0,1}, {1,0,0} };
            case WEST -> new double[][] { {0,1,0}, {0,0,0}, {0,0,1}, {0,1,1} };
            default -> new double[][] { {0,1,1}, {0,0,1}, {1,0,1}, {1,1,1} };
        };
        return new ArrayList<>(Arrays.asList(quad));
    }
}
