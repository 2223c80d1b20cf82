/*
 * Feeds a canopy face to a Sink as textured quads for an item preview. Coplanar four-point faces
 * go out as a single quad. Every other face is fanned into triangles, each written as a quad with
 * a repeated vertex. Double-sided faces get a second copy with reversed winding, and each quad
 * reports its direction and packed normal before its four vertices.
 */
package com.evmevel.canopy;

public final class CanopyItemEmission {
	private CanopyItemEmission() {}

	public interface Sink {
		void vertex(float x, float y, float z, float u, float v, int color);

		void quad(int face, int normal);
	}

	public static void emitPreview(CanopyFace face,
			float alpha, CanopyEmission.Sprite sprite, Sink sink) {
		// Planar quads are emitted as one quad; anything else is fanned into triangles.
		if (face.points() == 4) {
			CanopyPoint normal = face.vertex(1)
					.subtract(face.vertex(0))
					.crossProduct(face.vertex(2).subtract(face.vertex(0)));
			CanopyPoint fourth = face.vertex(3).subtract(face.vertex(0));
			// The fourth corner lies in the plane of the first three when its offset has a
			// near-zero dot product with their normal.
			if (Math.abs(normal.x * fourth.x + normal.y * fourth.y
					+ normal.z * fourth.z) < 1.0e-10) {
				quad(face, alpha, sprite, sink, 0, 1, 2, 3);
				if (face.doubleSided) {
					quad(face, alpha, sprite, sink, 3, 2, 1, 0);
				}
				return;
			}
		}
		emit(face, alpha, sprite, sink);
	}

	public static void emit(CanopyFace face,
			float alpha, CanopyEmission.Sprite sprite, Sink sink) {
		for (int index = 1; index < face.points() - 1; ++index) {
			// Each fan triangle around vertex 0 is sent as a quad whose last vertex repeats the
			// third, so a pentagon yields three quads.
			quad(face, alpha, sprite, sink, 0, index, index + 1, index + 1);
			if (face.doubleSided) {
				// Reversed winding for the back side, repeating vertex 0 to fill the fourth slot.
				quad(face, alpha, sprite, sink, index + 1, index, 0, 0);
			}
		}
	}

	private static void quad(CanopyFace face,
			float alpha, CanopyEmission.Sprite sprite, Sink sink,
			int first, int second, int third, int fourth) {
		CanopyPoint normal = face.vertex(second)
				.subtract(face.vertex(first)).crossProduct(face.vertex(third)
				.subtract(face.vertex(first))).normalize();
		// Each normal component is scaled to -127..127 and masked to a byte, with x in the low
		// byte, then y, then z.
		int packed = ((int) (normal.x * 127.0) & 0xff)
				| (((int) (normal.y * 127.0) & 0xff) << 8)
				| (((int) (normal.z * 127.0) & 0xff) << 16);
		sink.quad(CanopyEmission.direction(
				(float) normal.x, (float) normal.y,
				(float) normal.z), packed);
		// Alpha goes in the top byte and the colour bits stay white; alpha 0.5 rounds to 128.
		int color = (Math.round(alpha * 255.0f) << 24) | 0xffffff;
		vertex(face, sprite, sink, first, color);
		vertex(face, sprite, sink, second, color);
		vertex(face, sprite, sink, third, color);
		vertex(face, sprite, sink, fourth, color);
	}

	private static void vertex(CanopyFace face,
			CanopyEmission.Sprite sprite, Sink sink, int index, int color) {
		CanopyPoint point = face.vertex(index);
		sink.vertex((float) point.x, (float) point.y, (float) point.z,
				sprite.u(face.u(index)), sprite.v(face.v(index)), color);
	}
}
