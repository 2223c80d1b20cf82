/*
 * Bakes a ProgrammableLightMesh once into a flat vertex array, turned to match the block's facing,
 * so each later draw only replays the stored numbers through NativePreparedVertices. The
 * constructor sizes the arrays from the mesh's vertex count. A Preparation sink then fills the
 * array as the mesh emits its vertices.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.light.ProgrammableLightMesh;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.Direction;

public final class NativeLightMesh {
	private final float[] data;
	private final int[] colors;

	public NativeLightMesh(ProgrammableLightMesh mesh, Direction facing, SegmentedPanelMesh.Texture texture) {
		Objects.requireNonNull(mesh);
		Objects.requireNonNull(facing);
		Objects.requireNonNull(texture);

		// Eight floats per vertex: position, texture coordinates and normal.
		data = new float[mesh.vertices() * 8];
		colors = new int[mesh.vertices()];
		// -1 has all bits set, giving every vertex the same color.
		Arrays.fill(colors, -1);
		mesh.emit(new Preparation(data, facing, texture));
	}

	/**
	 * Estimated heap held: 64 plus four bytes per float and per color entry. A 4-vertex mesh gives
	 * 64 + 128 + 16 = 208.
	 */
	public long retainedBytes() {
		return 64 + data.length * 4L + colors.length * 4L;
	}

	public int vertices() {
		return colors.length;
	}

	public void emit(PoseStack.Pose pose, VertexConsumer target, int light, int overlay) {
		NativePreparedVertices.emit(data, colors, colors.length, pose, target, light, overlay);
	}

	private static final class Preparation implements ProgrammableLightMesh.Sink {
		final float[] data;
		final Direction facing;
		final SegmentedPanelMesh.Texture texture;
		/**
		 * Write cursor into data; each vertex advances it by eight.
		 */
		int at;

		Preparation(float[] data, Direction facing, SegmentedPanelMesh.Texture texture) {
			this.data = data;
			this.facing = facing;
			this.texture = texture;
		}

		@Override
		public void vertex(double px, double py, double pz, double u, double v, float nx, float ny, float nz) {
			// Mesh positions are in 0 to 16 pixels and become 0 to 1 block units. NORTH keeps them
			// unchanged, while the other facings rotate the position and the normal together.
			float x = (float) (px / 16);
			float y = (float) (py / 16);
			float z = (float) (pz / 16);
			float oldNx = nx;
			float oldNy = ny;
			float oldNz = nz;
			switch (facing) {
				case DOWN -> {
					y = (float) (pz / 16);
					z = 1 - (float) (py / 16);
					ny = oldNz;
					nz = -oldNy;
				}
				case UP -> {
					y = 1 - (float) (pz / 16);
					z = (float) (py / 16);
					ny = -oldNz;
					nz = oldNy;
				}
				case SOUTH -> {
					x = 1 - x;
					z = 1 - z;
					nx = -oldNx;
					nz = -oldNz;
				}
				case WEST -> {
					x = (float) (pz / 16);
					z = 1 - (float) (px / 16);
					nx = oldNz;
					nz = -oldNx;
				}
				// For example, pixel (16, 0, 0) lands at x = 1, z = 1, and normal (1, 0, 0)
				// becomes (0, 0, 1).
				case EAST -> {
					x = 1 - (float) (pz / 16);
					z = (float) (px / 16);
					nx = -oldNz;
					nz = oldNx;
				}
				default -> {
				}
			}
			data[at++] = x;
			data[at++] = y;
			data[at++] = z;
			data[at++] = texture.u(u);
			data[at++] = texture.v(v);
			data[at++] = nx;
			data[at++] = ny;
			data[at++] = nz;
		}
	}
}
