/*
 * Draws the hex tank as a block-entity renderer in three batches on the block atlas: the casing
 * shell, then the stored fluid, then the glass windows. Shell and window geometry come as
 * templates from one static HexTankGeometryCache, keyed by shape, facing axis, texture layout and
 * group size. GeometrySink replays these templates, turning material codes into sprites and
 * shading each quad. The fluid is built here by point, side, cap and quad, which rotate local
 * coordinates to the block's facing. The shared cache is emptied on every atlas pre-stitch and on
 * client world unload.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.render.ConnectedSquare;
import com.evmevel.tiles.HexTankGroups;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityHexTank;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.pipeline.LightUtil;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class TEHexTank extends TileEntitySpecialRenderer<TileEntityHexTank> {
	/**
	 * Empties the geometry cache before the block atlas is rebuilt, and registers the two matter
	 * sprites into the atlas being stitched.
	 */
	@SubscribeEvent public static void stitch(TextureStitchEvent.Pre event) {
		GEOMETRY.clear();
		for (String name : new String[] { "port", "tank_empty" }) {
			event.getMap().func_174942_a(new ResourceLocation("evmevel:blocks/matter/" + name));
		}
	}
	/**
	 * Clears cached geometry only when the unloading world is client-side.
	 */
	@SubscribeEvent public static void unload(WorldEvent.Unload event) {
		if (event.getWorld().field_72995_K) GEOMETRY.clear();
	}
	private static final double[][] OUTLINE = AxialShellGeometry.HEX, BLOCK = AxialShellGeometry.BLOCK;
	/**
	 * LIQUID pulls the fluid in to 89.5% around the block centre so it sits inside the casing;
	 * FLOOR and CEILING bound the fluid height to .04 and .96.
	 */
	private static final double LIQUID = .895, FLOOR = 1 / 25d, CEILING = 1 - FLOOR;
	/**
	 * One cache is shared by every renderer instance and the static accessors, and it lasts across
	 * frames until an event handler clears it.
	 */
	private static final HexTankGeometryCache GEOMETRY = new HexTankGeometryCache(16_000);

	static HexTankGeometryCache geometryCache() { return GEOMETRY; }

	private static TextureAtlasSprite sprite(String name) { return Minecraft.func_71410_x().func_147117_R().func_110572_b(name); }
	static double[] orient(double[] p, EnumFacing f) { return AxialShellGeometry.orient(p, f); }
	/** Maps a fluid amount to a height between the tank floor and ceiling. */
	static double fluidLevel(int amount) { return FLOOR + (CEILING - FLOOR) * Math.max(0, Math.min(1, amount / 16_000d)); }

	/**
	 * Interpolates along edge e from vertex e to the next one (wrapping after the last) at
	 * fraction t, then scales x and z toward centre .5. With scale .895, x=0 becomes .5 + (0 - .5)
	 * * .895 = .0525, while x=.5 stays put; y is never scaled.
	 */
	private static double[] point(HexTankGeometryCache.Outline o, int e, double t, double y, double scale) {
		int n = (e + 1) % o.size();
		return new double[] { .5 + (o.x(e) + (o.x(n) - o.x(e)) * t - .5) * scale, y, .5 + (o.z(e) + (o.z(n) - o.z(e)) * t - .5) * scale };
	}
	/**
	 * Each local vertex is rotated to the facing before output; color is unpacked from 0xRRGGBB
	 * with alpha 1. Sides stretch the whole sprite over the corners, but caps project local x and
	 * z times 16, so a vertex at x=.25, z=.75 samples texel 4, 12.
	 */
	private static void quad(BufferBuilder b, TextureAtlasSprite s, int color, double[][] v, EnumFacing f, boolean cap) {
		float r = ((color >> 16) & 255) / 255f, g = ((color >> 8) & 255) / 255f, blue = (color & 255) / 255f;
		double[][] uv = { { 0, 0 }, { 0, 16 }, { 16, 16 }, { 16, 0 } };
		for (int i = 0; i < 4; i++) {
			double[] p = orient(v[i], f);
			b.func_181662_b(p[0], p[1], p[2]).func_187315_a(s.func_94214_a(cap ? v[i][0] * 16 : uv[i][0]), s.func_94207_b(cap ? v[i][2] * 16 : uv[i][1])).func_181666_a(r, g, blue, 1).func_181663_c(0, 1, 0).func_181675_d();
		}
	}
	private static void side(HexTankGeometryCache.Outline o, BufferBuilder b, TextureAtlasSprite s, int color, int e, double u0, double u1, double y0, double y1, double scale, EnumFacing f) {
		// The corner order top-start, bottom-start, bottom-end, top-end matches quad's UV corners,
		// so u runs along the edge and v runs from top to bottom.
		quad(b, s, color, new double[][] { point(o, e, u0, y1, scale), point(o, e, u0, y0, scale), point(o, e, u1, y0, scale), point(o, e, u1, y1, scale) }, f, false);
	}
	private static void cap(HexTankGeometryCache.Outline o, BufferBuilder b, TextureAtlasSprite s, int color, double y, double scale, EnumFacing f) {
		// The centre is the plain vertex average, scaled by the same formula as point so it lines
		// up with the scaled rim.
		double cx = 0, cz = 0;
		for (int i = 0; i < o.size(); i++) { cx += o.x(i); cz += o.z(i); }
		cx = .5 + (cx / o.size() - .5) * scale;
		cz = .5 + (cz / o.size() - .5) * scale;
		// Fan of degenerate quads from the centroid to each edge.
		for (int i = 0; i < o.size(); i++) {
			quad(b, s, color, new double[][] { { cx, y, cz }, point(o, i, 0, y, scale), point(o, i, 1, y, scale), { cx, y, cz } }, f, true);
		}
	}

	/**
	 * Returns {u0, u1, y0, y1} for a window on an edge, or null for the two edges skipped when the
	 * facing is not vertical. half = .125 / edge length keeps every window .25 wide: an edge .5
	 * long gives u from .25 to .75.
	 */
	static double[] window(boolean block, int edge, EnumFacing f) {
		if (f.func_176740_k() != EnumFacing.Axis.Y && (block ? (edge == 0 || edge == 2) : (edge == 0 || edge == 3))) return null;
		double[][] o = block ? BLOCK : OUTLINE;
		double[] a = o[edge], b = o[(edge + 1) % o.length];
		double half = .125 / Math.hypot(b[0] - a[0], b[1] - a[1]);
		return new double[] { .5 - half, .5 + half, .375, .625 };
	}
	/**
	 * Only with exactProportions is u scaled by edge length times horizontalScale; an edge .5 long
	 * at scale 1 maps u=1 to 8 texels instead of 16. v is flipped so y=1 is the sprite's top.
	 */
	static double[] casingUV(double[][] outline, int edge, double u, double y, boolean exactProportions, double horizontalScale) {
		double[] a = outline[edge], b = outline[(edge + 1) % outline.length];
		return new double[] { u * (exactProportions ? Math.hypot(b[0] - a[0], b[1] - a[1]) * horizontalScale : 1) * 16, (1 - y) * 16 };
	}
	static float[] casingNormal(double[][] outline, int edge, EnumFacing facing) { return AxialShellGeometry.normal(outline, edge, facing); }
	/**
	 * Shoelace formula over the first two coordinates; taking the absolute value makes winding
	 * irrelevant, so a unit square gives 1.
	 */
	static double area(double[][] p) {
		double sum = 0;
		for (int i = 0; i < p.length; i++) { double[] a = p[i], b = p[(i + 1) % p.length]; sum += a[0] * b[1] - b[0] * a[1]; }
		return Math.abs(sum) * .5;
	}
	/** Returns a copy of the cached fluid outline. */
	static double[][] fluidOutline(boolean block, int amount) { return GEOMETRY.fluidOutline(block, amount).copy(); }
	private static int axis(EnumFacing facing) {
		return facing.func_176740_k() == EnumFacing.Axis.X ? 0 : facing.func_176740_k() == EnumFacing.Axis.Z ? 2 : 1;
	}

	/**
	 * Writes template vertices straight to the buffer without rotating them. beginQuad must come
	 * before a quad's vertices, because it sets the sprite, color and normal that those vertices
	 * reuse.
	 */
	private static final class GeometrySink implements HexTankGeometryCache.Sink {
		private final BufferBuilder buffer;
		private final TextureAtlasSprite casing, liner, input, output, glass;
		private final EnumFacing facing;
		private boolean port; private TextureAtlasSprite current; private float r, g, b, nx, ny, nz;

		GeometrySink(BufferBuilder buffer, TextureAtlasSprite casing, TextureAtlasSprite liner,
				TextureAtlasSprite input, TextureAtlasSprite output, TextureAtlasSprite glass, EnumFacing facing) {
			this.buffer = buffer; this.casing = casing; this.liner = liner;
			this.input = input; this.output = output; this.glass = glass; this.facing = facing;
		}
		@Override public void beginQuad(int material, int layerColor, boolean diffuse, float x, float y, float z) {
			port = material == 2;
			// Material 0 is the casing and 1 the liner. Material 2 is a port whose sprite is
			// picked per vertex, and any other code falls back to glass.
			current = material == 0 ? casing : material == 1 ? liner : port ? input : glass;
			// With diffuse set, the color is darkened by LightUtil's diffuse factor for the given
			// normal.
			float shade = diffuse ? LightUtil.diffuseLight(x, y, z) : 1f;
			r = ((layerColor >> 16) & 255) / 255f * shade;
			g = ((layerColor >> 8) & 255) / 255f * shade;
			b = (layerColor & 255) / 255f * shade;
			nx = x; ny = y; nz = z;
		}
		@Override public void vertex(double x, double y, double z, double u, double v) {
			if (port) {
				// The port on the facing side is the input, the opposite one the output.
				double coordinate = facing.func_176740_k() == EnumFacing.Axis.X ? x : facing.func_176740_k() == EnumFacing.Axis.Y ? y : z;
				boolean input = facing.func_176743_c() == EnumFacing.AxisDirection.POSITIVE;
				// For a positive facing, vertices above .5 on the facing axis take the input
				// sprite; for a negative facing, those at or below .5 do. Facing east, x=.9 gets
				// input and x=.1 gets output.
				current = coordinate > .5 == input ? this.input : output;
			}
			buffer.func_181662_b(x, y, z).func_187315_a(current.func_94214_a(u), current.func_94207_b(v)).func_181666_a(r, g, b, 1f).func_181663_c(nx, ny, nz).func_181675_d();
		}
	}

	@Override public void func_192841_a(TileEntityHexTank tile, double x, double y, double z, float partial, int destroyStage, float alpha) {
		// Bails out before FACING is read further down if the world is missing, the tile is
		// invalid or the state lacks that property.
		if (tile.func_145831_w() == null || tile.func_145837_r() || !tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177228_b().containsKey(BlockAnimatedScreenSelector.FACING)) return;
		ConnectedSquare.Part part = HexTankGroups.part(tile);
		// Only the origin cell of a joined group renders the whole tank.
		if (part.x != 0 || part.y != 0) return;
		GlStateManager.func_179094_E();
		// The turntable state is closed before finally pops the matrix, since try-with-resources
		// closes resources first.
		try (TurntableRenderState turntable = new TurntableRenderState()) {
			GlStateManager.func_179137_b(x, y, z);
			GlStateManager.func_179140_f(); GlStateManager.func_179129_p();
			GlStateManager.func_179131_c(1, 1, 1, 1);
			func_147499_a(TextureMap.field_110575_b);
			int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
			// Combined light packs block light in the low 16 bits and sky light in the high 16,
			// sampled once at the origin cell for the whole group.
			OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 0xFFFF, light >> 16);
			EnumFacing facing = tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177229_b(BlockAnimatedScreenSelector.FACING);
			// Scales both axes across the facing axis by the group size, so a 2-wide group facing
			// along X covers 1 by 2 by 2 blocks.
			if (facing.func_176740_k() == EnumFacing.Axis.X) GlStateManager.func_179152_a(1, part.size, part.size);
			else if (facing.func_176740_k() == EnumFacing.Axis.Z) GlStateManager.func_179152_a(part.size, part.size, 1);
			else GlStateManager.func_179152_a(part.size, 1, part.size);

			TextureAtlasSprite housing = sprite(ScreenHousingTextures.texture(tile.getHousingTexture()));
			TextureAtlasSprite port = sprite("evmevel:blocks/resource_ports/fluid_in_off");
			TextureAtlasSprite outPort = sprite("evmevel:blocks/resource_ports/fluid_out_off");
			TextureAtlasSprite liner = sprite("evmevel:blocks/matter/tank_empty");
			Tessellator t = Tessellator.func_178181_a(); BufferBuilder b = t.func_178180_c();

			b.func_181668_a(7, DefaultVertexFormats.field_181712_l);
			HexTankGeometryCache.Template geometry = GEOMETRY.template(tile.isBlockShape(), axis(facing), tile.getMainTextureLayout() == 1, part.size);
			GeometrySink sink = new GeometrySink(b, housing, liner, port, outPort, sprite("minecraft:blocks/glass"), facing);
			geometry.shell.emit(sink);
			t.func_78381_a();

			// Average the matching fluid over all cells of the group.
			FluidStack fluid = null; int total = 0;
			// Visits size by size cells along the group's right and up directions. The first
			// non-empty cell fixes the fluid type, and cells holding another fluid add nothing.
			for (int a = 0; a < part.size; a++) for (int c = 0; c < part.size; c++) {
				TileEntity raw = tile.func_145831_w().func_175625_s(tile.func_174877_v().func_177967_a(HexTankGroups.right(facing.func_176740_k()), a).func_177967_a(HexTankGroups.up(facing.func_176740_k()), c));
				if (raw instanceof TileEntityHexTank) {
					FluidStack cell = ((TileEntityHexTank) raw).tank.getFluid();
					if (cell != null) {
						if (fluid == null) fluid = cell.copy();
						if (fluid.isFluidEqual(cell)) total += cell.amount;
					}
				}
			}
			// Divides by every cell, empty ones included, using integer division: two of four
			// cells holding 8000 and 4000 give 12000 / 4 = 3000.
			if (fluid != null) fluid.amount = total / (part.size * part.size);
			GlStateManager.func_179147_l();
			GlStateManager.func_179120_a(770, 771, 1, 0);
			if (fluid != null && fluid.amount > 0) {
				// fluidLevel clamps amount / 16000 to 0..1 and maps it between FLOOR and CEILING,
				// so 8000 gives .04 + .92 * .5 = .5.
				TextureAtlasSprite contents = sprite(fluid.getFluid().getStill(fluid).toString()); double top = fluidLevel(fluid.amount);
				int color = fluid.getFluid().getColor(fluid);
				b.func_181668_a(7, DefaultVertexFormats.field_181712_l);
				// A vertical facing fills the full outline up to top. A horizontal facing instead
				// uses the amount to pick a cached partial outline that always reaches CEILING, so
				// the fill level shows in the outline's shape.
				HexTankGeometryCache.Outline liquid = facing.func_176740_k() == EnumFacing.Axis.Y
						? HexTankGeometryCache.fullOutline(tile.isBlockShape()) : GEOMETRY.fluidOutline(tile.isBlockShape(), fluid.amount);
				double high = facing.func_176740_k() == EnumFacing.Axis.Y ? top : CEILING;
				// Sides start at .0405, just above FLOOR, and caps close the fluid at both ends.
				for (int i = 0; i < liquid.size(); i++) side(liquid, b, contents, color, i, 0, 1, 0.0405, high, LIQUID, facing);
				cap(liquid, b, contents, color, high, LIQUID, facing);
				cap(liquid, b, contents, color, 0.0405, LIQUID, facing);
				t.func_78381_a();
			}

			b.func_181668_a(7, DefaultVertexFormats.field_181712_l);
			// Windows are drawn after the fluid, with blending still on, so the glass lies over
			// it.
			geometry.windows.emit(sink);
			t.func_78381_a();
		} finally {
			// Restores the matrix and resets the color to white even if drawing throws.
			GlStateManager.func_179121_F(); GlStateManager.func_179117_G(); GlStateManager.func_179131_c(1, 1, 1, 1);
		}
	}
}
