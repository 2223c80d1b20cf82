/*
 * Converts a horizontal EnumFacing to ProgrammerTransform.Facing and uses the Affine from
 * ProgrammerTransform.of, together with the cached Definition, both to size the block's bounds and
 * to place mesh vertices in the buffer. bounds needs ProgrammerModelCache to have loaded its
 * definition, and append also needs the vertex format and meshes from a completed bake.
 */
package com.evmevel.programmer.client;

import com.evmevel.programmer.ProgrammerHost;
import com.evmevel.programmer.ProgrammerStatus;
import com.evmevel.programmer.ProgrammerTransform;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Computes world bounds and emits transformed Programmer mesh vertices for a facing. */
@SideOnly(Side.CLIENT)
public final class ProgrammerRenderHelper {
	private ProgrammerRenderHelper() {}

	/**
	 * UP and DOWN throw, so callers must pass a horizontal facing.
	 */
	public static ProgrammerTransform.Facing facing(EnumFacing facing) {
		switch (facing) {
			case NORTH: return ProgrammerTransform.Facing.NORTH;
			case EAST: return ProgrammerTransform.Facing.EAST;
			case SOUTH: return ProgrammerTransform.Facing.SOUTH;
			case WEST: return ProgrammerTransform.Facing.WEST;
			default: throw new IllegalArgumentException("Programmer requires horizontal facing");
		}
	}

	/**
	 * The box spans the Affine's worldWidth and worldDepth along x and z from the origin and the
	 * Definition's height along y, before func_186662_g(0.02) is applied.
	 */
	public static AxisAlignedBB bounds(ProgrammerHost host) {
		ProgrammerModelCache.Definition def = ProgrammerModelCache.INSTANCE.definition();
		ProgrammerTransform.Affine affine = ProgrammerTransform.of(facing(host.getProgrammerFacing()),
			def.width, def.depth);
		BlockPos origin = host.getProgrammerOrigin();
		return new AxisAlignedBB(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p(),
			origin.func_177958_n() + affine.worldWidth, origin.func_177956_o() + def.height,
			origin.func_177952_p() + affine.worldDepth).func_186662_g(0.02);
	}

	public static void append(BufferBuilder buffer, ProgrammerModelCache.Definition def, ProgrammerStatus status,
			EnumFacing facing, int exampleCardMask, double originX, double originY, double originZ,
			int packedLight, float alpha) {
		ProgrammerTransform.Affine affine = ProgrammerTransform.of(facing(facing), def.width, def.depth);
		buffer.func_178969_c(0, 0, 0);
		int stride = ProgrammerModelCache.INSTANCE.format.func_181719_f();
		// The format's values are divided by 4 to give int indices within one vertex, matching
		// stride.
		int color = ProgrammerModelCache.INSTANCE.format.func_177340_e() / 4;
		int light = ProgrammerModelCache.INSTANCE.format.func_177344_b(1) / 4;
		// One scratch quad is reused for every quad and refilled from the source before each edit.
		int[] scratch = new int[stride * 4];
		for (ProgrammerModelCache.Part part : def.parts) {
			// Card parts are skipped unless their bit is set in exampleCardMask; static and screen
			// have bit 0 and always pass.
			if (part.exampleCardBit != 0 && (exampleCardMask & part.exampleCardBit) == 0) continue;
			// The screen is lit only when the Definition allows it and the status has screenLit;
			// it then gets 15 in both packed light fields and a white colour.
			boolean fullbright = def.screenFullbrightWhenActive && "screen".equals(part.name) && status.screenLit;
			int quadLight = fullbright ? ((15 << 20) | (15 << 4)) : packedLight;
			for (int[] source : ProgrammerModelCache.INSTANCE.mesh(status, part.name).rawQuads()) {
				System.arraycopy(source, 0, scratch, 0, scratch.length);
				for (int v = 0; v < 4; v++) {
					int vertex = v * stride;
					double x = Float.intBitsToFloat(source[vertex]);
					double y = Float.intBitsToFloat(source[vertex + 1]);
					double z = Float.intBitsToFloat(source[vertex + 2]);
					// Only x and z go through the Affine's coefficients and offsets; y is shifted
					// by originY alone, so facing changes only horizontal placement.
					double wx = affine.xx * x + affine.xz * z + originX + affine.offsetX;
					double wy = y + originY;
					double wz = affine.zx * x + affine.zz * z + originZ + affine.offsetZ;
					scratch[vertex] = Float.floatToRawIntBits((float) wx);
					scratch[vertex + 1] = Float.floatToRawIntBits((float) wy);
					scratch[vertex + 2] = Float.floatToRawIntBits((float) wz);
					// The stored alpha byte is scaled by the clamped alpha, e.g. 255 at alpha 0.5
					// gives 127.5, which rounds to 128.
					int alphaByte = (int) Math.round((source[vertex + color] >>> 24) * ProgrammerTransform.clamp01(alpha));
					int rgb = fullbright ? 0xFFFFFF : (source[vertex + color] & 0x00FFFFFF);
					scratch[vertex + color] = rgb | (alphaByte << 24);
					scratch[vertex + light] = quadLight;
				}
				buffer.func_178981_a(scratch);
			}
		}
		buffer.func_178969_c(0, 0, 0);
	}
}
