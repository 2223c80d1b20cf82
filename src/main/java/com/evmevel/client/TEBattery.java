/*
 * Draws a battery tile entity in two passes over one shared, cached mesh chosen by the battery's
 * shape and input side. The first pass textures every housing quad through GeometrySink, using the
 * housing sprite or a port sprite depending on that face's port mode and its on/off bit. The
 * second pass turns texturing off and feeds the same quads to Indicators, which builds colored
 * charge bars from them through BatteryChargeBars. The mesh cache and the lazily resolved port
 * sprites are reset when the texture atlas is restitched, and the mesh cache is also reset when a
 * client world unloads.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.ports.BatteryChargeBars;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityBattery;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.pipeline.LightUtil;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.GL11;

/**
 * The battery casing. Faces without a resource port show the housing sprite and the charge
 * indicators; resource-port faces show the configured mode’s sprite, lit when active. Port
 * faces are cropped along the side unless the battery has the block shape.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class TEBattery extends TileEntitySpecialRenderer<TileEntityBattery> {

	/**
	 * One cache serves every battery and is reachable through geometryCache(); meshes are looked
	 * up by shape, axis and direction.
	 */
	private static final BatteryGeometryCache GEOMETRY = new BatteryGeometryCache();

	/** {in-off, in-on, out-off, out-on} — resolved lazily once the port atlas exists. */
	private static TextureAtlasSprite[] portSprites;

	/** Drop cached geometry and port sprites once the atlas is restitched. */
	@SubscribeEvent
	public static void stitch(TextureStitchEvent.Post event) {
		GEOMETRY.clear();
		// With the array null, the next render looks all four sprites up again in the new atlas.
		portSprites = null;
	}

	/** Release cached geometry when a client world unloads. */
	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		// Only client-side world unloads clear the cache; server world unloads leave it alone.
		if (event.getWorld().field_72995_K) GEOMETRY.clear();
	}

	/** Exposes the shared geometry cache. */
	static BatteryGeometryCache geometryCache() {
		return GEOMETRY;
	}

	private static TextureAtlasSprite sprite(final String name) {
		return Minecraft.func_71410_x().func_147117_R()
				.func_110572_b("evmevel:blocks/" + name);
	}

	/** Coarse UVs in sprite pixels for a face point. */
	static double[] portUV(final double[] p, final EnumFacing cap) {
		// Point (0.25, 0.75, 0.5) on NORTH gives u = 1 - 0.25 = 0.75 and v = 1 - 0.75 = 0.25,
		// which scale to (12, 4) sprite pixels.
		final double u = cap == EnumFacing.NORTH ? 1 - p[0]
				: cap == EnumFacing.EAST ? 1 - p[2]
						: cap == EnumFacing.WEST ? p[2] : p[0];
		final double v = cap == EnumFacing.UP ? p[2]
				: cap == EnumFacing.DOWN ? 1 - p[2] : 1 - p[1];
		return new double[] { u * 16.0, v * 16.0 };
	}

	private static int side(final float x, final float y, final float z) {
		// Returns the index (0 to 5) of the facing nearest the normal; the same index selects the
		// port mode and the bit in appearanceMask.
		return EnumFacing.func_176737_a(x, y, z).func_176745_a();
	}

	/** Textures each housing quad by the face it lies on. */
	private static final class GeometrySink implements BatteryGeometryCache.Sink {
		private final BufferBuilder buffer;
		private final TileEntityBattery tile;
		private final ResourcePortSettings settings;
		private final TextureAtlasSprite casing;
		private final TextureAtlasSprite[] ports;
		/**
		 * Per-quad state that beginQuad sets and each following vertex reads, so a quad's vertices
		 * must come after its beginQuad.
		 */
		private TextureAtlasSprite current;
		private float shade, nx, ny, nz;
		private boolean crop;

		GeometrySink(final BufferBuilder buffer, final TileEntityBattery tile,
				final TextureAtlasSprite casing, final TextureAtlasSprite[] ports) {
			this.buffer = buffer;
			this.tile = tile;
			this.settings = tile.settings();
			this.casing = casing;
			this.ports = ports;
		}

		@Override
		public void beginQuad(final int material, final float nx, final float ny, final float nz) {
			final int face = side(nx, ny, nz);
			final ResourcePortSettings.Face mode = settings.face(face);
			// Index is 0 for input and 2 for any other enabled mode, plus 1 when the face's
			// appearance bit is set; an output face with its bit set takes index 3, out-on.
			current = mode == ResourcePortSettings.Face.DISABLED ? casing
					: ports[(mode == ResourcePortSettings.Face.INPUT ? 0 : 2)
					+ ((tile.appearanceMask() & (1 << face)) != 0 ? 1 : 0)];
			// Port faces on materials below 2 are cropped unless the battery is block-shaped.
			crop = mode != ResourcePortSettings.Face.DISABLED && material < 2 && !tile.isBlockShape();
			shade = LightUtil.diffuseLight(nx, ny, nz);
			this.nx = nx;
			this.ny = ny;
			this.nz = nz;
		}

		@Override
		public void vertex(final double x, final double y, final double z, final double u, final double v) {
			// Only u passes through tiledSideU, which crops or tiles it before it is mapped into
			// the sprite, while v is mapped directly; the calls follow the buffer's position,
			// texture, color, normal order.
			buffer.func_181662_b(x, y, z)
					.func_187315_a(current.func_94214_a(BatteryChargeBars.tiledSideU(u, crop)),
							current.func_94207_b(v))
					.func_181666_a(shade, shade, shade, 1F).func_181663_c(nx, ny, nz).func_181675_d();
		}
	}

	/** Maps each charge quad to the charge colors, tinted by the face's diffuse shade. */
	private static final class Indicators implements BatteryGeometryCache.Sink {
		private final BufferBuilder buffer;
		private final ResourcePortSettings settings;
		private final float charge;
		/**
		 * Holds one quad's four corners as x, y, z triples.
		 */
		private final double[] corners = new double[12];
		private int vertices;
		private boolean enabled;
		private float nx, ny, nz, red, green, blue;

		Indicators(final BufferBuilder buffer, final TileEntityBattery tile) {
			this.buffer = buffer;
			this.settings = tile.settings();
			this.charge = tile.chargeFraction();
		}

		@Override
		public void beginQuad(final int material, final float nx, final float ny, final float nz) {
			// Bars go only on faces with no port and on materials below 2, so port faces and other
			// materials get no indicators.
			enabled = material < 2
					&& settings.face(side(nx, ny, nz)) == ResourcePortSettings.Face.DISABLED;
			this.nx = nx;
			this.ny = ny;
			this.nz = nz;
			vertices = 0;
		}

		@Override
		public void vertex(final double x, final double y, final double z, final double u, final double v) {
			if (!enabled) return;
			// The third vertex of a quad lands at offsets 6 to 8.
			final int i = vertices++ * 3;
			corners[i] = x;
			corners[i + 1] = y;
			corners[i + 2] = z;
			// Fires once per quad, on its fourth corner, because beginQuad resets the count.
			if (vertices == 4)
				BatteryChargeBars.emit(corners, nx, ny, nz, charge, colorSink);
		}

		/** Emits the charge quads; texturing is off, so each vertex carries its own color. */
		private final class ColorSink implements BatteryChargeBars.Sink {
			@Override
			public void beginQuad(final int color, final float nx, final float ny, final float nz) {
				final float shade = LightUtil.diffuseLight(nx, ny, nz);
				// Unpacks 0xRRGGBB; color 0x40FF00 with shade 0.8 gives red 64/255 × 0.8 ≈ 0.20,
				// green 0.8, blue 0.
				red = (color >> 16 & 255) / 255F * shade;
				green = (color >> 8 & 255) / 255F * shade;
				blue = (color & 255) / 255F * shade;
			}

			@Override
			public void vertex(final double x, final double y, final double z) {
				buffer.func_181662_b(x, y, z).func_187315_a(0, 0).func_181666_a(red, green, blue, 1F)
						.func_181663_c(nx, ny, nz).func_181675_d();
			}
		}

		private final ColorSink colorSink = new ColorSink();
	}

	@Override
	public void func_192841_a(TileEntityBattery tile, double x, double y, double z,
			float partialTicks, int destroyStage, float alpha) {
		// Skips tiles with no world or that are invalid, and tiles whose block is no longer a
		// battery.
		if (tile.func_145831_w() == null || tile.func_145837_r()) return;
		if (!(tile.func_145831_w().func_180495_p(tile.func_174877_v()).func_177230_c() instanceof BlockBattery)) return;
		final EnumFacing face = tile.inputSide();
		GlStateManager.func_179094_E();
		try {
			try (TurntableRenderState state = new TurntableRenderState()) {
				GlStateManager.func_179137_b(x, y, z);
		// Lighting and face culling are turned off so the baked shade and the lightmap alone light
		// the quads.
		GlStateManager.func_179140_f();
		GlStateManager.func_179129_p();
		GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
		func_147499_a(TextureMap.field_110575_b);
		// The packed light value's low and high 16 bits become the two lightmap coordinates.
		final int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
		OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b,
				light & 0xFFFF, light >> 16);
		final TextureAtlasSprite casing = tile.hasCustomHousingTexture()
				? Minecraft.func_71410_x().func_147117_R().func_110572_b(
						ScreenHousingTextures.texture(tile.getHousingTexture()))
				: sprite("imported/power/battery_cell_bank");
		// Resolved here rather than at class load because the atlas must already hold these
		// sprites.
		if (portSprites == null) portSprites = new TextureAtlasSprite[] {
				sprite("resource_ports/power_in_off"), sprite("resource_ports/power_in_on"),
				sprite("resource_ports/power_out_off"), sprite("resource_ports/power_out_on") };

		// An input side of WEST gives axis 0 and a negative direction, so the mesh is looked up as
		// (shape, 0, false).
		final int axis = face.func_176740_k() == EnumFacing.Axis.X ? 0
				: face.func_176740_k() == EnumFacing.Axis.Z ? 2 : 1;
		final BatteryGeometryCache.Mesh mesh = GEOMETRY.mesh(tile.isBlockShape(), axis,
				face.func_176743_c() == EnumFacing.AxisDirection.POSITIVE);

		final Tessellator t = Tessellator.func_178181_a();
		final BufferBuilder b = t.func_178180_c();
		b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181712_l);
		mesh.emit(new GeometrySink(b, tile, casing, portSprites));
		t.func_78381_a();

		// The indicator pass draws with texturing off; per-vertex color alone gives the bar
		// colors.
		GlStateManager.func_179090_x();
		b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181712_l);
		mesh.emit(new Indicators(b, tile));
		// When no face got bars, the buffer is finished and reset instead of drawn, so it does not
		// stay in the building state.
		if (b.func_178989_h() > 0) {
			t.func_78381_a();
		} else {
			b.func_178977_d();
			b.func_178965_a();
		}
		GlStateManager.func_179098_w();
			}
		} finally {
			// Runs even if a draw throws, restoring the matrix stack and the color state.
			GlStateManager.func_179121_F();
			GlStateManager.func_179117_G();
			GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
		}
	}
}
