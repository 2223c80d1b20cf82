/*
 * Builds and serves the baked terrain quads for a programmable glass frame, wrapping another baked
 * model. build turns a tile and its block state into a Mesh by letting a frame emitter write
 * vertices into Capture, a BufferBuilder subclass that rescales, rotates and bakes each finished
 * quad twice. Corner frames that meet a bar pass through Part instances, which transform and clip
 * each quad before forwarding it to that same Capture. Mesh splits quads into cutout and
 * translucent lists using a static per-sprite cache of whether any pixel is partly transparent.
 * The quad method then picks stock, frame and pane quads from the extended state by the current
 * render layer, while most other properties forward to the delegate.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.render.PanelMeshTransform;
import com.evmevel.render.PanelVertexEmitter;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

public final class GlassFrameModel implements IBakedModel
{
	/**
	 * Caches, per sprite identity, whether it has partly transparent pixels; entries stay until
	 * clear() runs, so each sprite object is scanned once between clears.
	 */
	private static final Map<TextureAtlasSprite, Boolean> BLENDED = new IdentityHashMap<>();

	/**
	 * Model that supplies the stock quads and most texture and item properties.
	 */
	private final IBakedModel delegate;

	static void clear()
	{
		BLENDED.clear();
	}

	/**
	 * Scans every mip level of every frame for an alpha strictly between 0 and 255 and stops at
	 * the first hit; for example a pixel 0x80FFFFFF has alpha 128 and marks the sprite blended,
	 * while fully opaque or fully clear pixels do not. A sprite reporting zero frames counts as
	 * blended without scanning, and null level arrays or rows are skipped.
	 */
	private static boolean blended(TextureAtlasSprite sprite)
	{
		Boolean cached = BLENDED.get(sprite);
		if (cached != null) return cached;
		boolean blended = sprite.func_110970_k() == 0;
		for (int frame = 0; frame < sprite.func_110970_k() && !blended; frame++)
		{
			int[][] levels = sprite.func_147965_a(frame);
			if (levels == null) continue;
			for (int[] pixels : levels)
			{
				if (pixels == null) continue;
				for (int pixel : pixels)
				{
					// The unsigned shift reads the top byte as 0 to 255; a signed shift would make
					// alpha negative for values of 128 and above.
					int alpha = pixel >>> 24;
					if (alpha > 0 && alpha < 255)
					{
						blended = true;
						break;
					}
				}
				if (blended) break;
			}
		}
		BLENDED.put(sprite, blended);
		return blended;
	}

	/**
	 * Immutable terrain mesh for one placed frame. When blending is enabled,
	 * quads whose sprite has partially transparent pixels go to the translucent
	 * list; all others go to the cutout list.
	 */
	static final class Mesh
	{
		final List<BakedQuad> quads, cutout, translucent;
		final VertexFormat format;

		/**
		 * Splitting happens only when blend is true, otherwise every quad lands in cutout and
		 * translucent stays empty; quads keeps the full list in emission order for callers outside
		 * a layer pass.
		 */
		Mesh(List<BakedQuad> quads, VertexFormat format, boolean blend)
		{
			this.quads = Collections.unmodifiableList(quads);
			this.format = format;
			List<BakedQuad> solid = new ArrayList<>(), transparent = new ArrayList<>();
			for (BakedQuad quad : quads)
			{
				(blend && blended(quad.func_187508_a()) ? transparent : solid).add(quad);
			}
			this.cutout = Collections.unmodifiableList(solid);
			this.translucent = Collections.unmodifiableList(transparent);
		}

		/**
		 * Rough memory estimate: a fixed 192 plus, per quad, 256 and four bytes per int of vertex
		 * data, so a quad with 28 ints adds 256 + 112 = 368.
		 */
		int bytes()
		{
			int size = 192;
			for (BakedQuad quad : quads) size += 256 + quad.func_178209_a().length * 4;
			return size;
		}
	}

	/**
	 * Uses the block vertex format, the only format currentFrame accepts.
	 */
	static Mesh build(TileEntityProgrammableGlass tile, IBlockState state)
	{
		return build(tile, state, DefaultVertexFormats.field_176600_a);
	}

	/**
	 * Without a flat corner the frame comes from GlassFrameMesh with three quarter turns when
	 * ROTATED is set and a depth offset from DEPTH, and its quads may be split for blending;
	 * corner frames pass blend false, so all their quads stay cutout.
	 */
	static Mesh build(TileEntityProgrammableGlass tile, IBlockState state, VertexFormat format)
	{
		BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(state, tile.func_145831_w(), tile.func_174877_v());
		if (corner == null)
		{
			Capture capture = new Capture(state.func_177229_b(BlockGlassWall.ROTATED).booleanValue() ? 3 : 0,
				PanelDepth.offset((Integer) state.func_177229_b(BlockGlassWall.DEPTH)), true, format);
			GlassFrameMesh.emit(tile, capture);
			return capture.finish();
		}
		/* Quarter turns about the Y axis derived from the flat facing. */
		int turns = (int) (180.0F - PanelJoins.flatFacing(state, tile.func_145831_w(), tile.func_174877_v()).func_185119_l()) / 90 & 3;
		Capture capture = new Capture(turns, 0.0D, false, format);
		/* With a bar, the corner frame is emitted as two clipped parts. */
		BlockProgrammableWall.FlatCorner bar = PanelJoins.flatBar(state, tile.func_145831_w(), tile.func_174877_v());
		if (bar == null)
		{
			emitCorner(tile, state, corner, capture);
		}
		else
		{
			// Both parts get the same clip box from bar.frontArm and differ in the outside flag;
			// the second is also turned three quarters, shifted by frontArm minus flatNear, and
			// passes a null corner to the mesh lookup.
			emitCorner(tile, state, corner, new Part(capture, 0, 0.0D, bar.frontArm, true));
			emitCorner(tile, state, null, new Part(capture, 3, bar.frontArm - PanelJoins.flatNear(state, tile.func_145831_w(), tile.func_174877_v()),
				bar.frontArm, false));
		}
		return capture.finish();
	}

	/**
	 * Emit the flat-corner frame of the given corner into the buffer.
	 */
	private static void emitCorner(TileEntityProgrammableGlass tile, IBlockState state, BlockProgrammableWall.FlatCorner corner, BufferBuilder buffer)
	{
		// The buffer is either the Capture itself or a Part wrapping it; it receives four sprites:
		// the rail, interior and exterior from frameAppearance with fallback paths, and the glass
		// texture from the tile's material, shade, size and tint.
		TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
		TEProgrammableGlass.meshes(tile, state, corner).pane.emitFlatFrame(buffer,
			atlas.func_110572_b(tile.frameAppearance.rail("evmevel:blocks/space_doors/medium/double_frame_metal")),
			atlas.func_110572_b(GlassMaterials.texture(tile.getMaterial(), tile.getShade(), tile.getSize(), tile.getTint())),
			atlas.func_110572_b(tile.frameAppearance.interior("evmevel:blocks/programmable_glass/metal_side")),
			atlas.func_110572_b(tile.frameAppearance.exterior("evmevel:blocks/programmable_glass/metal_side")));
	}

	/**
	 * Buffers each emitted quad, transforms it, clips it to a box and forwards
	 * the result to the capture.
	 */
	private static final class Part extends BufferBuilder implements GlassFrameMesh.Sprites
	{
		/**
		 * Replays a clipped vertex into Capture through the same position, texture, normal and end
		 * calls an emitter would make, so Capture counts and bakes it as usual.
		 */
		private static final PanelVertexEmitter.RawSink<Capture> EMIT = (out, x, y, z, u, v, nx, ny, nz) ->
			out.func_181662_b(x, y, z).func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d();
		private final Capture out;
		private final int turns;
		private final double depth;
		private final boolean outside;
		/**
		 * Clip box set in the constructor: x from near minus 0.02 to near plus 4.02, y and z from
		 * -1 to 17.
		 */
		private final double[] bounds;
		/**
		 * Four vertices of eight floats each: x, y, z, u, v and the normal's x, y, z, the layout
		 * handed to PanelMeshTransform.transform.
		 */
		private final float[] points = new float[32];
		private int vertex;

		Part(Capture out, int turns, double depth, double near, boolean outside)
		{
			super(16);
			this.out = out;
			this.turns = turns;
			this.depth = depth;
			this.outside = outside;
			/* Clip box as x, y and z ranges. */
			bounds = new double[] { near - 0.02D, near + 4.0D + 0.02D, -1.0D, 17.0D, -1.0D, 17.0D };
		}

		@Override
		public void texture(TextureAtlasSprite sprite)
		{
			// Sprites go straight to Capture so clipped quads bake with the sprite current at
			// emission time.
			out.texture(sprite);
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_181662_b(double x, double y, double z)
		{
			// Attributes fill the slot of the current vertex; vertex advances only in the end
			// call, so the set calls for one vertex may come in any order.
			int at = vertex * 8;
			points[at] = (float) x;
			points[at + 1] = (float) y;
			points[at + 2] = (float) z;
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_187315_a(double u, double v)
		{
			int at = vertex * 8;
			points[at + 3] = (float) u;
			points[at + 4] = (float) v;
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_181663_c(float x, float y, float z)
		{
			int at = vertex * 8;
			points[at + 5] = x;
			points[at + 6] = y;
			points[at + 7] = z;
			return this;
		}

		@Override
		public void func_181675_d()
		{
			// Nothing is emitted until the fourth vertex ends; then the quad is transformed,
			// clipped and replayed, and the counter resets for the next quad.
			if (++vertex != 4) return;
			float[] transformed = PanelMeshTransform.transform(points, turns, depth, 0.0D, 1.0D);
			PanelMeshTransform.box(EMIT, out, transformed, 0, 32, bounds, outside);
			vertex = 0;
		}
	}

	/**
	 * Collects emitted quads, rotated by quarter turns about the Y axis, as
	 * double-sided baked quads.
	 */
	private static final class Capture extends BufferBuilder implements GlassFrameMesh.Sprites
	{
		private final VertexFormat format;
		private final List<BakedQuad> quads = new ArrayList<>();
		/**
		 * One quad in progress: per vertex x, y, z, u, v and the rotated normal, filled by the
		 * setters and consumed by add.
		 */
		private final double[][] points = new double[4][8];
		private final int turns;
		private final boolean blend;
		private final double depth;
		private TextureAtlasSprite sprite;
		private int vertex;

		Capture(int turns, double depth, boolean blend, VertexFormat format)
		{
			super(16);
			this.turns = turns;
			this.depth = depth;
			this.blend = blend;
			// Keeps a copy of the given format; add reads strides and offsets from it, and each
			// BakedQuad and the Mesh carry it.
			this.format = new VertexFormat(format);
		}

		@Override
		public void texture(TextureAtlasSprite sprite)
		{
			this.sprite = sprite;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_181662_b(double x, double y, double z)
		{
			/* Scale from pixels to block units, apply depth and rotate about Y. */
			double a = (float) x / 16.0D, c = ((float) z + depth) / 16.0D;
			// Depth is added in pixels before scaling. Example with a = 0.25 and c = 0.5: zero
			// turns give x 0.25, z 0.5; one gives 0.5, 0.75; two give 0.75, 0.5; three give 0.5,
			// 0.25.
			points[vertex][0] = turns == 1 ? c : turns == 2 ? 1.0D - a : turns == 3 ? 1.0D - c : a;
			points[vertex][1] = (float) y / 16.0D;
			points[vertex][2] = turns == 1 ? 1.0D - a : turns == 2 ? 1.0D - c : turns == 3 ? a : c;
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_187315_a(double u, double v)
		{
			points[vertex][3] = (float) u;
			points[vertex][4] = (float) v;
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_181669_b(int r, int g, int b, int a)
		{
			/* Colour is ignored; quads are baked white. */
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_187314_a(int sky, int block)
		{
			// Lightmap values are dropped too, so any lightmap ints in add's array stay zero.
			return this;
		}

		@Override
		public net.minecraft.client.renderer.BufferBuilder func_181663_c(float x, float y, float z)
		{
			/* Rotate the normal like the position. */
			points[vertex][5] = turns == 1 ? z : turns == 2 ? -x : turns == 3 ? -z : x;
			points[vertex][6] = y;
			points[vertex][7] = turns == 1 ? -x : turns == 2 ? -z : turns == 3 ? x : z;
			return this;
		}

		@Override
		public void func_181675_d()
		{
			// Both copies read the same points, so the counter resets only after the second add.
			if (++vertex != 4) return;
			/* Store each quad in both windings so it is visible from either side. */
			add(false);
			add(true);
			vertex = 0;
		}

		private void add(boolean reverse)
		{
			// A face emitted before any texture call fails here instead of baking a quad with no
			// sprite.
			if (sprite == null) throw new IllegalStateException("Glass frame face has no atlas sprite");
			// Stride is counted in ints while element offsets are in bytes, hence the division by
			// four; positions always go to ints 0 to 2 of each vertex.
			int stride = format.func_181719_f(), color = format.func_177340_e() / 4, uv = format.func_177344_b(0) / 4;
			final int[] data = new int[4 * stride];
			for (int i = 0; i < 4; i++)
			{
				// Reverse order reads points 0, 3, 2, 1, keeping the first vertex and flipping the
				// winding.
				double[] point = points[reverse ? (4 - i) & 3 : i];
				int at = i * stride;
				for (int axis = 0; axis < 3; axis++) data[at + axis] = Float.floatToRawIntBits((float) point[axis]);
				// -1 sets every bit of the colour int, so all four channels are at full value.
				data[at + color] = -1;
				data[at + uv] = Float.floatToRawIntBits((float) point[3]);
				data[at + uv + 1] = Float.floatToRawIntBits((float) point[4]);
				// The normal is packed only when the format has a normal element: each component
				// times 127 is narrowed to a signed byte and masked, so (0, 1, 0) becomes 0x007F00
				// and a component of -1 becomes 0x81.
				if (format.func_177350_b())
					data[at + format.func_177342_c() / 4] = ((byte) (int) (point[5] * 127.0D) & 255) | (((byte) (int) (point[6] * 127.0D) & 255) << 8) | (((byte) (int) (point[7] * 127.0D) & 255) << 16);
			}
			/* Face taken from the first vertex's normal. */
			EnumFacing face = EnumFacing.func_176737_a((float) points[0][5], (float) points[0][6], (float) points[0][7]);
			// The anonymous subclass returns the array built above from its vertex-data accessor.
			quads.add(new BakedQuad(data, -1, face, sprite, false, format)
			{
				@Override
				public int[] func_178209_a()
				{
					return data;
				}
			});
		}

		Mesh finish()
		{
			// A trailing partial quad is rejected rather than silently dropped.
			if (vertex != 0) throw new IllegalStateException("Incomplete glass frame quad");
			return new Mesh(quads, format, blend);
		}
	}

	public GlassFrameModel(IBakedModel delegate)
	{
		this.delegate = delegate;
	}

	private static Mesh currentFrame(Object value)
	{
		// Any value that is not a Mesh, including null, yields null so callers treat the frame as
		// absent.
		if (!(value instanceof Mesh)) return null;
		Mesh mesh = (Mesh) value;
		/* Only meshes built in the block vertex format are used. */
		return mesh.format.equals(DefaultVertexFormats.field_176600_a) ? mesh : null;
	}

	@Override
	public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long random)
	{
		// A null state gets the delegate's quads unchanged, with no frame or pane.
		if (state == null) return delegate.func_188616_a(null, side, random);
		BlockRenderLayer layer = MinecraftForgeClient.getRenderLayer();
		/* Outside a render layer pass, return the stock, frame and pane quads together. */
		if (layer == null)
		{
			List<BakedQuad> stock = delegate.func_188616_a(state, side, random);
			if (side == null && state instanceof IExtendedBlockState && !WorldSceneBenchmark.omitGlazing())
			{
				IExtendedBlockState extended = (IExtendedBlockState) state;
				// This path uses peekMesh while the layer passes use mesh; without a pane only the
				// stock quads come back, even when a frame mesh exists.
				GlassPaneTerrainMesh pane = GlassPaneTerrain.peekMesh(extended.getValue(BlockProgrammableGlass.PANE_MESH));
				if (pane == null) return stock;
				Mesh mesh = currentFrame(extended.getValue(BlockProgrammableGlass.FRAME_MESH));
				List<BakedQuad> frame = mesh == null ? Collections.<BakedQuad>emptyList() : mesh.quads;
				List<BakedQuad> damaged = new ArrayList<>(stock.size() + frame.size() + pane.quads.size());
				damaged.addAll(stock);
				damaged.addAll(frame);
				damaged.addAll(pane.quads);
				return damaged;
			}
			return stock;
		}
		if (layer == BlockRenderLayer.SOLID)
		{
			List<BakedQuad> stock = delegate.func_188616_a(state, side, random);
			if (side == null && state instanceof IExtendedBlockState && !WorldSceneBenchmark.omitGlazing())
			{
				GlassPaneTerrainMesh pane = GlassPaneTerrain.mesh(((IExtendedBlockState) state)
					.getValue(BlockProgrammableGlass.PANE_MESH));
				// Pane quads join this layer only when the pane is opaque; non-opaque panes are
				// drawn in the TRANSLUCENT branch. Among the layer passes, only this one returns
				// stock quads.
				if (pane == null || !pane.opaque) return stock;
				if (stock.isEmpty()) return pane.quads;
				List<BakedQuad> joined = new ArrayList<>(stock.size() + pane.quads.size());
				joined.addAll(stock);
				joined.addAll(pane.quads);
				return joined;
			}
			return stock;
		}
		// Cutout layers get only the frame's cutout quads, and TRANSLUCENT gets the frame's
		// translucent quads plus any non-opaque pane; side-specific requests and all other layers
		// fall through to an empty list.
		if ((layer == BlockRenderLayer.CUTOUT_MIPPED || layer == BlockRenderLayer.CUTOUT || layer == BlockRenderLayer.TRANSLUCENT) && side == null && state instanceof IExtendedBlockState
			&& !WorldSceneBenchmark.omitGlazing())
		{
			IExtendedBlockState extended = (IExtendedBlockState) state;
			Mesh mesh = currentFrame(extended.getValue(BlockProgrammableGlass.FRAME_MESH));
			if (layer != BlockRenderLayer.TRANSLUCENT)
			{
				return mesh == null ? Collections.<BakedQuad>emptyList() : mesh.cutout;
			}
			GlassPaneTerrainMesh pane = GlassPaneTerrain.mesh(extended.getValue(BlockProgrammableGlass.PANE_MESH));
			List<BakedQuad> frame = mesh == null ? Collections.<BakedQuad>emptyList() : mesh.translucent;
			if (pane == null || pane.opaque) return frame;
			// With no translucent frame quads the pane list is returned as is, with no new list
			// built.
			if (frame.isEmpty()) return pane.quads;
			List<BakedQuad> joined = new ArrayList<>(frame.size() + pane.quads.size());
			joined.addAll(frame);
			joined.addAll(pane.quads);
			return joined;
		}
		return Collections.emptyList();
	}

	@Override
	public boolean func_177555_b()
	{
		return delegate.func_177555_b();
	}

	@Override
	public boolean isAmbientOcclusion(IBlockState state)
	{
		/* No ambient occlusion when a frame mesh is present or the pane draws in this layer. */
		if (state instanceof IExtendedBlockState)
		{
			IExtendedBlockState extended = (IExtendedBlockState) state;
			BlockRenderLayer layer = MinecraftForgeClient.getRenderLayer();
			// pane is the layer the pane draws in, or null when there is none; a null current
			// layer counts as a match.
			BlockRenderLayer pane = GlassPaneTerrain.layer(extended.getValue(BlockProgrammableGlass.PANE_MESH));
			if (currentFrame(extended.getValue(BlockProgrammableGlass.FRAME_MESH)) != null
				|| (pane != null && (layer == null || layer == pane))) return false;
		}
		return delegate.isAmbientOcclusion(state);
	}

	@Override
	public boolean func_177556_c()
	{
		return delegate.func_177556_c();
	}

	@Override
	public boolean func_188618_c()
	{
		// Returns false whatever the delegate reports, unlike the neighbouring methods that
		// forward to it.
		return false;
	}

	@Override
	public TextureAtlasSprite func_177554_e()
	{
		return delegate.func_177554_e();
	}

	@Override
	public ItemCameraTransforms func_177552_f()
	{
		return delegate.func_177552_f();
	}

	@Override
	public ItemOverrideList func_188617_f()
	{
		return delegate.func_188617_f();
	}
}
