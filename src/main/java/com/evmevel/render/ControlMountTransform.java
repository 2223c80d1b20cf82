/*
 * Maps the geometry of a body mounted on one face of a unit cell into cell coordinates, tilted and
 * raised, with output types built by caller-supplied factories. The constructor derives from the
 * facing index an outward normal, an origin at the centre of the cell face opposite that normal,
 * and a tangent picked by quarter turns. It also stores the tilt's sine and cosine and a lift
 * computed from the body's bounds. transform and bounds apply the tilt and offsets to points and
 * boxes, project and depth measure against the face plane, and wedgeBoxes slices a box along the
 * tangent into boxes that reach down to that plane.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

public class ControlMountTransform<V, B>
{
	@FunctionalInterface
	public interface PointFactory<V>
	{
		V create(double x, double y, double z);
	}

	@FunctionalInterface
	public interface BoxFactory<B>
	{
		B create(double minX, double minY, double minZ,
			double maxX, double maxY, double maxZ);
	}

	private final PointFactory<V> points;
	private final BoxFactory<B> boxes;
	/**
	 * Unit outward normal chosen by facing index: 0 and 1 give -y and +y, 2 and 3 give -z and +z,
	 * 4 and 5 give -x and +x.
	 */
	private final double nx, ny, nz;
	/**
	 * Unit tangent in the face plane; the tilt rotates points within the plane of the normal and
	 * this axis.
	 */
	private final double tx, ty, tz;
	private final double ox, oy, oz, extra, lift;
	private final double sin, cos;

	public ControlMountTransform(final int face, final int rotation, final int height,
		final int tilt, final int direction, final double minX, final double minY,
		final double minZ, final double maxX, final double maxY, final double maxZ,
		final PointFactory<V> points, final BoxFactory<B> boxes)
	{
		if (face < 0 || face > 5) throw new IllegalArgumentException("Facing index");
		if (points == null || boxes == null) throw new NullPointerException("Geometry factory");
		this.points = points;
		this.boxes = boxes;

		nx = face == 4 ? -1 : face == 5 ? 1 : 0;
		ny = face == 0 ? -1 : face == 1 ? 1 : 0;
		nz = face == 2 ? -1 : face == 3 ? 1 : 0;

		// Each origin component is 0.5 off the normal's axis, and on that axis it is 1 for a
		// negative normal and 0 for a positive one; e.g. face 1 gives (0.5, 0, 0.5).
		ox = zero(0.5 - zero(nx * 0.5));
		oy = zero(0.5 - zero(ny * 0.5));
		oz = zero(0.5 - zero(nz * 0.5));

		// The seed tangent is -z or +z for faces 0 and 1 and +y for the rest, so it is
		// perpendicular to the normal in every case.
		final double seedX = 0, seedY = face < 2 ? 0 : 1;
		final double seedZ = face < 2 ? (face == 1 ? 1 : -1) : 0;
		// rs is the cross product n × seed, which is the seed turned a quarter turn about the
		// normal.
		final double rsx = zero(ny * seedZ - nz * seedY);
		final double rsy = zero(nz * seedX - nx * seedZ);
		final double rsz = zero(nx * seedY - ny * seedX);
		final int parentSpin = face == 1 ? -rotation :
			face == 0 ? rotation : 0;
		// + binds tighter than &, so this is the turn count mod 4, and & 3 also maps negatives:
		// face 1 with rotation 1 and direction 0 gives -1 & 3 = 3, which picks -rs.
		final int spins = direction + parentSpin & 3;

		tx = spins == 0 ? seedX : spins == 1 ? rsx : spins == 2 ? zero(seedX * -1) : zero(rsx * -1);
		ty = spins == 0 ? seedY : spins == 1 ? rsy : spins == 2 ? zero(seedY * -1) : zero(rsy * -1);
		tz = spins == 0 ? seedZ : spins == 1 ? rsz : spins == 2 ? zero(seedZ * -1) : zero(rsz * -1);

		// height counts steps of 2/16, so 3 gives 0.375; tilt counts 15-degree steps.
		this.extra = height * 2 / 16.0;
		sin = Math.sin(Math.toRadians(tilt * 15));
		cos = Math.cos(Math.toRadians(tilt * 15));

		// Lift the tilted body so its farthest corner along the tangent stays clear of the face.
		double front = 0;
		// front starts at 0, so a body lying wholly on the negative side of the origin along the
		// tangent gets no lift. With tilt 2 (30 degrees) and front 0.25, lift is 0.125.
		for (int i = 0; i < 8; i++)
		{
			final double x = zero(zero((i & 4) == 0 ? minX : maxX) - ox);
			final double y = zero(zero((i & 2) == 0 ? minY : maxY) - oy);
			final double z = zero(zero((i & 1) == 0 ? minZ : maxZ) - oz);
			front = Math.max(front, x * tx + y * ty + z * tz);
		}
		lift = front * sin;
	}

	/**
	 * The == test is also true for -0.0, so every result is +0.0 rather than a negative zero,
	 * which Double.equals and string output would treat as distinct.
	 */
	private static double zero(final double value)
	{
		return value == 0 ? 0 : value;
	}

	// Rotates the point by the tilt in the normal/tangent plane, then offsets it along the normal.
	private <P> P transformed(double x, double y, double z,
		final PointFactory<P> output)
	{
		x = zero(x);
		y = zero(y);
		z = zero(z);
		final double dx = zero(x - ox);
		final double dy = zero(y - oy);
		final double dz = zero(z - oz);
		// facing and side are the offset's components along n and t. Rotating them by the tilt and
		// subtracting the old values leaves only the displacement, so the third axis passes
		// through unchanged.
		final double facing = dx * nx + dy * ny + dz * nz;
		final double side = dx * tx + dy * ty + dz * tz;
		// A corner at side s drops by s*sin along the normal; lift adds back the drop of the
		// farthest corner, and extra then raises every point.
		final double normal = facing * cos - side * sin + lift + extra - facing;
		final double tangent = facing * sin + side * cos - side;

		final double ax = zero(x + zero(nx * normal));
		final double ay = zero(y + zero(ny * normal));
		final double az = zero(z + zero(nz * normal));
		return output.create(
			zero(ax + zero(tx * tangent)),
			zero(ay + zero(ty * tangent)),
			zero(az + zero(tz * tangent)));
	}

	/**
	 * Subtracting depth times the normal moves the point onto the face plane through the origin.
	 */
	private <P> P projected(double x, double y, double z,
		final PointFactory<P> output)
	{
		x = zero(x);
		y = zero(y);
		z = zero(z);
		final double depth = depth(x, y, z);
		return output.create(
			zero(x - zero(nx * depth)),
			zero(y - zero(ny * depth)),
			zero(z - zero(nz * depth)));
	}

	public V transform(final double x, final double y, final double z)
	{
		return transformed(x, y, z, points);
	}

	public V project(final double x, final double y, final double z)
	{
		return projected(x, y, z, points);
	}

	/**
	 * Signed distance from the face plane, positive on the side the normal points to.
	 */
	public double depth(final double x, final double y, final double z)
	{
		return zero(zero(x) - ox) * nx + zero(zero(y) - oy) * ny
			+ zero(zero(z) - oz) * nz;
	}

	/**
	 * Box around the eight transformed corners. Corners that lay on the face plane before tilting
	 * also add their transformed position projected back onto the plane, so the box still reaches
	 * the face where the body touched it.
	 */
	public B bounds(final double x0, final double y0, final double z0,
		final double x1, final double y1, final double z1)
	{
		// Every call overwrites the single Scratch, so each point goes into extents before the
		// next call.
		final Scratch scratch = new Scratch();
		final Extents extents = new Extents();
		for (int i = 0; i < 8; i++)
			extents.add(transformed((i & 4) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1,
				(i & 1) == 0 ? z0 : z1, scratch));
		for (int i = 0; i < 8; i++)
		{
			final double x = (i & 4) == 0 ? x0 : x1, y = (i & 2) == 0 ? y0 : y1,
				z = (i & 1) == 0 ? z0 : z1;
			if (Math.abs(depth(x, y, z)) < 1.0E-7)
				extents.add(projected(transformed(x, y, z, scratch).x, scratch.y, scratch.z, scratch));
		}
		return extents.box(boxes);
	}

	public List<B> wedgeBoxes(final double x0, final double y0, final double z0,
		final double x1, final double y1, final double z1)
	{
		final List<B> result = new ArrayList<>();
		// t has exactly one nonzero component, 1 or -1, and that component's axis is the one
		// sliced.
		final int axis = Math.abs(tx) > 0.5 ? 0 : Math.abs(ty) > 0.5 ? 1 : 2;
		final double start = axis == 0 ? x0 : axis == 1 ? y0 : z0;
		final double end = axis == 0 ? x1 : axis == 1 ? y1 : z1;
		// One slice per sixteenth of the span, rounded up and at least one; a span of 0.3 gives
		// ceil(4.8) = 5.
		final int slices = Math.max(1, (int)Math.ceil((end - start) * 16.0));
		final Scratch scratch = new Scratch();
		final Extents extents = new Extents();
		for (int i = 0; i < slices; i++)
		{
			final double a = start + (end - start) * i / slices;
			final double b = start + (end - start) * (i + 1) / slices;
			final double ax0 = axis == 0 ? a : x0, ay0 = axis == 1 ? a : y0, az0 = axis == 2 ? a : z0;
			final double ax1 = axis == 0 ? b : x1, ay1 = axis == 1 ? b : y1, az1 = axis == 2 ? b : z1;
			// min and max keep each slice's corners ordered even when the bounds arrive reversed.
			final double minX = Math.min(ax0, ax1), minY = Math.min(ay0, ay1), minZ = Math.min(az0, az1);
			final double maxX = Math.max(ax0, ax1), maxY = Math.max(ay0, ay1), maxZ = Math.max(az0, az1);
			extents.reset();
			for (int corner = 0; corner < 8; corner++)
			{
				transformed((corner & 4) == 0 ? minX : maxX, (corner & 2) == 0 ? minY : maxY,
					(corner & 1) == 0 ? minZ : maxZ, scratch);
				extents.add(scratch);
				// The corner is added before projecting because projected overwrites scratch; the
				// corner and its projection together let the box fill the gap between the tilted
				// slice and the face.
				extents.add(projected(scratch.x, scratch.y, scratch.z, scratch));
			}
			// Only a slice whose mean side is at most 1e-8, one collapsed to about a point, yields
			// no box.
			if ((extents.x1 - extents.x0 + (extents.y1 - extents.y0)
				+ (extents.z1 - extents.z0)) / 3.0 > 1.0E-8)
				result.add(extents.box(boxes));
		}
		return result;
	}

	/**
	 * create overwrites and returns this same object, so its values hold only until the next call.
	 */
	private static final class Scratch implements PointFactory<Scratch>
	{
		double x, y, z;

		@Override
		public Scratch create(final double x, final double y, final double z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			return this;
		}
	}

	/**
	 * reset starts at positive and negative infinity so the first added point sets both ends; box
	 * with no points added yields an inverted infinite box.
	 */
	private static final class Extents
	{
		double x0, y0, z0, x1, y1, z1;

		Extents()
		{
			reset();
		}

		void reset()
		{
			x0 = y0 = z0 = Double.POSITIVE_INFINITY;
			x1 = y1 = z1 = Double.NEGATIVE_INFINITY;
		}

		void add(final Scratch point)
		{
			x0 = Math.min(x0, point.x);
			y0 = Math.min(y0, point.y);
			z0 = Math.min(z0, point.z);
			x1 = Math.max(x1, point.x);
			y1 = Math.max(y1, point.y);
			z1 = Math.max(z1, point.z);
		}

		<B> B box(final BoxFactory<B> factory)
		{
			return factory.create(x0, y0, z0, x1, y1, z1);
		}
	}
}
