/*
 * Holds a door model's quads as one packed int array (eight ints per vertex, four vertices per
 * quad), with each quad's sprite and shade flag, and replays it either as new terrain BakedQuads
 * or straight into a VertexConsumer. Meshes come from the public prepareQuads and
 * prepareMappedQuads, from the Bake cache for a BakedModel, or from numericPad for
 * DoorControlPadMesh geometry, and each of these goes through the private prepareQuads. Both
 * replay paths move positions with DoorMeshTransform.write, then turn each stored normal about the
 * vertical axis by the door angle and remap it for the facing.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.client.NativeDoorSpriteSource;
import com.evmevel.render.DoorControlPadMesh;
import com.evmevel.render.DoorMeshTransform;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

public final class NativeDoorMesh {
	/**
	 * BUDGET caps the Bake cache weight at 16 MiB; MAX_MESH, a sixteenth of that (1 MiB), caps a
	 * single mesh, so at 128 bytes per quad one mesh holds at most 8192 quads.
	 */
	private static final int BUDGET = 16 * 1024 * 1024;
	private static final int MAX_MESH = BUDGET / 16;

	private final TextureAtlasSprite[] sprites;
	/**
	 * Per vertex, offsets 0 to 2 hold the position, 3 the packed colour, 4 and 5 the UV and 7 the
	 * packed normal; sprites and shade are indexed by quad, so quad q starts at q * 32.
	 */
	private final int[] source;
	private final boolean[] shade;
	private final boolean panel;
	/**
	 * Set in the constructor: lit if at least one quad is shaded, unlit if at least one is not.
	 */
	private final boolean lit;
	private final boolean unlit;

	private NativeDoorMesh(int[] source, boolean[] shade, boolean panel, TextureAtlasSprite[] sprites) {
		this.sprites = sprites;
		this.source = source;
		this.shade = shade;
		this.panel = panel;
		boolean lit = false;
		boolean unlit = false;
		for (boolean value : shade) {
			lit |= value;
			unlit |= !value;
		}
		this.lit = lit;
		this.unlit = unlit;
	}

	/**
	 * Lets a caller skip an emit pass for a diffuse value that no quad has; an empty mesh answers
	 * false for both.
	 */
	public boolean hasDiffuse(boolean value) {
		return value ? lit : unlit;
	}

	public int vertices() {
		return source.length / 8;
	}

	/**
	 * Estimate: 96 fixed, 4 per int and 9 per quad, so one quad gives 96 + 128 + 9 = 233.
	 */
	public int retainedBytes() {
		return 96 + source.length * 4 + shade.length * 9;
	}

	/** Weight-bound cache of baked door meshes, keyed by model. */
	public static final class Bake {
		/**
		 * Each entry weighs its mesh estimate plus 64, and entries are evicted once the total
		 * passes BUDGET.
		 */
		private final Cache<BakedModel, NativeDoorMesh> meshes = CacheBuilder.newBuilder()
				.maximumWeight(BUDGET)
				.<BakedModel, NativeDoorMesh>weigher((model, mesh) -> mesh.retainedBytes() + 64)
				.build();

		public NativeDoorMesh prepare(BakedModel model, JsonArray elements) {
			// The key is the model alone, so a later call for the same model gets the cached mesh
			// whatever elements it passes.
			NativeDoorMesh result = meshes.getIfPresent(model);
			if (result != null)
				return result;
			// Non-static models return null without a cache entry, so they are checked again on
			// every call.
			if (!NativeAuthoredControlBake.isStatic(model))
				return null;
			BakedModel corrected = elements == null ? model :
					NativeAuthoredControlBake.correct(model, null,
							new NativeMountedControlGeometry.Authored(elements, 0, 0));
			ArrayList<BakedQuad> quads = new ArrayList<>();
			// Face quads come first, then the unculled ones; each query gets a fresh seed-0 random
			// so the bake is repeatable.
			for (Direction side : Direction.values())
				quads.addAll(corrected.getQuads(null, side, RandomSource.create(0L), ModelData.EMPTY, null));
			quads.addAll(corrected.getQuads(null, null, RandomSource.create(0L), ModelData.EMPTY, null));
			result = prepareQuads(quads, false);
			meshes.put(model, result);
			return result;
		}

		public long retainedBytes() {
			// cleanUp runs pending evictions first, so the sum uses the weigher's formula over
			// live entries only.
			meshes.cleanUp();
			return meshes.asMap().values().stream().mapToLong(mesh -> mesh.retainedBytes() + 64).sum();
		}

		public void clear() {
			meshes.invalidateAll();
		}
	}

	public static NativeDoorMesh prepareQuads(List<BakedQuad> quads, boolean panel) {
		return prepareQuads(quads, panel, true);
	}

	/** Quads whose UVs are already mapped skip the sprite-content UV rescale. */
	public static NativeDoorMesh prepareMappedQuads(List<BakedQuad> quads, boolean panel) {
		return prepareQuads(quads, panel, false);
	}

	private static NativeDoorMesh prepareQuads(List<BakedQuad> quads, boolean panel, boolean content) {
		// Checked before any allocation: 32 ints of 4 bytes make 128 bytes per quad.
		if (quads.size() * 128L > MAX_MESH)
			throw new IllegalArgumentException("Door single-model byte budget");
		int[] source = new int[quads.size() * 32];
		boolean[] shade = new boolean[quads.size()];
		TextureAtlasSprite[] sprites = new TextureAtlasSprite[quads.size()];
		int at = 0;
		int q = 0;
		for (BakedQuad quad : quads) {
			int[] data = quad.getVertices();
			// Anything but four vertices of eight ints is rejected rather than misread.
			if (data.length != 32)
				throw new IllegalArgumentException("Native Door vertex format");
			System.arraycopy(data, 0, source, at, 32);
			sprites[q] = quad.getSprite();
			shade[q++] = quad.isShade();
			// UVs are scaled toward the sprite origin by the used fraction, e.g. u0 0.25, u 0.375
			// and usedU 0.5 give 0.25 + 0.125 * 0.5 = 0.3125.
			if (content && quad.getSprite().contents() instanceof NativeDoorSpriteSource.Contents descriptor) {
				float u0 = quad.getSprite().getU0();
				float v0 = quad.getSprite().getV0();
				for (int v = 0; v < 4; v++) {
					int i = at + v * 8;
					source[i + 4] = Float.floatToRawIntBits(u0
							+ (Float.intBitsToFloat(source[i + 4]) - u0) * descriptor.usedU());
					source[i + 5] = Float.floatToRawIntBits(v0
							+ (Float.intBitsToFloat(source[i + 5]) - v0) * descriptor.usedV());
				}
			}
			at += 32;
		}
		return new NativeDoorMesh(source, shade, panel, sprites);
	}

	void terrain(List<BakedQuad> quads, Direction face, double depth, double[] move, double size, double offset) {
		terrain(quads, face, depth, move, size, offset, 1.0F);
	}

	void terrain(List<BakedQuad> quads, Direction face, double depth, double[] move, double size, double offset,
			float opacity) {
		// Works on a copy, so source stays unchanged and each quad below gets its own array slice.
		int[] transformed = source.clone();
		// move supplies shiftX, shiftY, pivotX, pivotZ and the angle in degrees in the order emit
		// passes them.
		DoorMeshTransform.write(source, 8, transformed, panel, false, face.get3DDataValue(), 0.0, 0.0, 0.0, depth, 0,
				move[0], move[1], move[2], move[3], move[4], size, offset);
		double angle = Math.toRadians(move[4]);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		for (int q = 0; q < shade.length; q++) {
			int[] vertices = Arrays.copyOfRange(transformed, q * 32, q * 32 + 32);
			int packed = source[q * 32 + 7];
			// The normal is read from source as three signed bytes over 127 and rotated here.
			double nx = (byte) packed / 127.0;
			double ny = (byte) (packed >>> 8) / 127.0;
			double nz = (byte) (packed >>> 16) / 127.0;
			// Rotation about Y: normal (1, 0, 0) at 90 degrees gives rx 0 and rz -1, and on NORTH
			// the remap gives (0, 0, 1).
			double rx = cos * nx + sin * nz;
			double rz = -sin * nx + cos * nz;
			// NORTH negates both axes, EAST and WEST swap them with one sign flipped, and every
			// other face keeps them.
			double x = face == Direction.NORTH ? -rx : face == Direction.EAST ? rz : face == Direction.WEST ? -rz : rx;
			double z = face == Direction.NORTH ? -rz : face == Direction.EAST ? -rx : face == Direction.WEST ? rx : rz;
			// Rounded and masked to one byte per axis so negative values do not spill into higher
			// slots.
			int normal = (byte) (int) Math.round(x * 127.0) & 255
					| ((byte) (int) Math.round(ny * 127.0) & 255) << 8
					| ((byte) (int) Math.round(z * 127.0) & 255) << 16;
			for (int i = 0; i < 32; i += 8) {
				int rgba = vertices[i + 3];
				// Alpha is scaled and the low 24 colour bits kept, e.g. 255 at opacity 0.5 becomes
				// 127.
				vertices[i + 3] = (rgba & 0x00FFFFFF) | ((int) ((rgba >>> 24) * opacity) << 24);
				vertices[i + 6] = 0;
				vertices[i + 7] = normal;
			}
			// The quad's direction is the one nearest its rotated normal; tint index is -1.
			quads.add(new BakedQuad(vertices, -1, Direction.getNearest((float) x, (float) ny, (float) z),
					sprites[q], shade[q], false));
		}
	}

	/** Builds the numeric keypad mesh; the first quad uses the button sprite, the rest the wall sprite. */
	public static NativeDoorMesh numericPad(TextureAtlasSprite buttons, TextureAtlasSprite wall, boolean sliding,
			boolean farEdge, SpaceDoorControlPanel.Side side) {
		ArrayList<BakedQuad> quads = new ArrayList<>();
		DoorControlPadMesh.UV buttonUV = new DoorControlPadMesh.UV() {
			@Override
			public float u(double p) {
				// Pad coordinates run 0 to 16 across the sprite, so p = 8 maps to getU(0.5), the
				// sprite's middle.
				return buttons.getU((float) (p / 16.0));
			}

			@Override
			public float v(double p) {
				return buttons.getV((float) (p / 16.0));
			}
		};
		DoorControlPadMesh.UV wallUV = new DoorControlPadMesh.UV() {
			@Override
			public float u(double p) {
				return wall.getU((float) (p / 16.0));
			}

			@Override
			public float v(double p) {
				return wall.getV((float) (p / 16.0));
			}
		};
		DoorControlPadMesh.emit(sliding, farEdge, side, buttonUV, wallUV,
				(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, u0, v0, u1, v1, u2, v2, u3, v3) -> {
					float[] points = {x0, y0, z0, u0, v0, x1, y1, z1, u1, v1, x2, y2, z2, u2, v2,
							x3, y3, z3, u3, v3};
					int[] data = new int[32];
					// The face normal is the cross product of edges p0 to p1 and p0 to p2, so
					// vertex winding sets its direction.
					double ax = x1 - x0;
					double ay = y1 - y0;
					double az = z1 - z0;
					double bx = x2 - x0;
					double by = y2 - y0;
					double bz = z2 - z0;
					double nx = ay * bz - az * by;
					double ny = az * bx - ax * bz;
					double nz = ax * by - ay * bx;
					double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
					nx /= length;
					ny /= length;
					nz /= length;
					int normal = (byte) (int) (nx * 127.0) & 255
							| ((byte) (int) (ny * 127.0) & 255) << 8
							| ((byte) (int) (nz * 127.0) & 255) << 16;
					for (int v = 0; v < 4; v++) {
						for (int a = 0; a < 3; a++)
							data[v * 8 + a] = Float.floatToRawIntBits(points[v * 5 + a] / 16.0F);
						data[v * 8 + 3] = 0xFFFFFFFF;
						data[v * 8 + 4] = Float.floatToRawIntBits(points[v * 5 + 3]);
						data[v * 8 + 5] = Float.floatToRawIntBits(points[v * 5 + 4]);
						data[v * 8 + 7] = normal;
					}
					// The sprite is chosen by whether the list is still empty, so only the first
					// emitted quad gets the button sprite; every quad is unshaded.
					quads.add(new BakedQuad(data, -1, Direction.getNearest((float) nx, (float) ny, (float) nz),
							quads.isEmpty() ? buttons : wall, false, false));
				});
		// Marked as a panel for DoorMeshTransform, with the sprite-content UV rescale applied.
		return prepareQuads(quads, true);
	}

	/**
	 * Per-thread buffers reused across emit calls; transformed only grows.
	 */
	private static final class Scratch {
		int[] transformed = new int[0];
		final Vector3f position = new Vector3f();
		final Vector3f normal = new Vector3f();
	}

	private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

	public void emit(PoseStack.Pose pose, VertexConsumer target, Direction face, double depth, int light,
			int overlay, double shiftX, double shiftY, double pivotX, double pivotZ, double angle, double size,
			double leafOffset, float opacity, boolean diffuse) {
		emit(pose, target, face, depth, light, overlay, shiftX, shiftY, pivotX, pivotZ, angle, size, leafOffset,
				opacity, diffuse, 1.0);
	}

	public void emit(PoseStack.Pose pose, VertexConsumer target, Direction face, double depth, int light,
			int overlay, double shiftX, double shiftY, double pivotX, double pivotZ, double angle, double size,
			double leafOffset, float opacity, boolean diffuse, double across) {
		// Each thread gets its own scratch, so threads do not share buffers.
		Scratch s = SCRATCH.get();
		// A larger buffer left by a bigger mesh is reused; only the first source.length ints are
		// written and read.
		if (s.transformed.length < source.length)
			s.transformed = new int[source.length];
		DoorMeshTransform.write(source, 8, s.transformed, panel, false, face.get3DDataValue(), 0.0, 0.0, 0.0,
				depth, light, shiftX, shiftY, pivotX, pivotZ, angle, size, leafOffset, across);
		double radians = Math.toRadians(angle);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		for (int q = 0; q < shade.length; q++) {
			// Only quads whose shade flag matches diffuse are drawn, so a full draw needs one call
			// per value hasDiffuse reports.
			if (shade[q] != diffuse)
				continue;
			for (int v = 0; v < 4; v++) {
				int at = q * 32 + v * 8;
				int n = source[at + 7];
				double nx = (byte) n / 127.0;
				double ny = (byte) (n >>> 8) / 127.0;
				double nz = (byte) (n >>> 16) / 127.0;
				double rx = cos * nx + sin * nz;
				double rz = -sin * nx + cos * nz;
				double wx = face == Direction.NORTH ? -rx : face == Direction.EAST ? rz : face == Direction.WEST ? -rz : rx;
				double wz = face == Direction.NORTH ? -rz : face == Direction.EAST ? -rx : face == Direction.WEST ? rx : rz;
				// Positions come from the transformed buffer; colour and UV are read from source.
				pose.pose().transformPosition(Float.intBitsToFloat(s.transformed[at]),
						Float.intBitsToFloat(s.transformed[at + 1]),
						Float.intBitsToFloat(s.transformed[at + 2]), s.position);
				pose.transformNormal((float) wx, (float) ny, (float) wz, s.normal);
				int color = source[at + 3];
				// Clamped, so opacity above 1 saturates: 200 at 1.5 gives 300, stored as 255.
				int alpha = Math.max(0, Math.min(255, (int) ((color >>> 24) * opacity)));
				// Colour bytes are unpacked from the low byte up as red, green and blue.
				target.addVertex(s.position.x, s.position.y, s.position.z)
						.setColor(color & 255, color >>> 8 & 255, color >>> 16 & 255, alpha)
						.setUv(Float.intBitsToFloat(source[at + 4]), Float.intBitsToFloat(source[at + 5]))
						.setOverlay(overlay)
						.setLight(light)
						.setNormal(s.normal.x, s.normal.y, s.normal.z);
			}
		}
	}
}
