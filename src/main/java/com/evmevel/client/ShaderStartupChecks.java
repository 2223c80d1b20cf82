/*
 * Drives a tick-by-tick OptiFine shader startup check, and once finished hands each later tick to
 * GlassNativeSceneChecks. After a 20-tick wait, the first pass confirms that a shaderpack is
 * loaded with specular maps on. It then runs the segmented-batch and housing-lighting checks,
 * counts wide companion-map uploads through rectangles, places a 2x2 canopy on the server thread
 * and starts a resource reload. Later ticks rerun the two checks once, wait for the canopy tile's
 * mesh, and render frames until the chunk at POS has its solid and translucent layers filled. They
 * then screenshot the view and finish once enough colour edges show. Progress lives in static
 * fields that nothing here resets.
 */
package com.evmevel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.tiles.TileEntityCanopy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

final class ShaderStartupChecks {
	/**
	 * Counts calls; reset to 0 when stage becomes 1, so the 20-tick wait and the 300-tick timeout
	 * both restart after the reload.
	 */
	private static int ticks;
	/**
	 * 0 until the canopy is placed and the reload requested, then 1 for the rest of the run.
	 */
	private static int stage;
	/**
	 * Frames rendered after the mesh appeared; the first 19 only render and return.
	 */
	private static int sceneFrames;
	private static boolean done;
	private static boolean segmentedReloadChecked;
	/**
	 * Origin of the 2x2 canopy; its stone supports sit one block below.
	 */
	private static final BlockPos POS = new BlockPos(96, 80, 96);

	static boolean tick(Minecraft mc, File output) throws Exception {
		if (done) {
			return GlassNativeSceneChecks.tick(mc, output);
		}
		// Calls 1 to 19 return false; the 20th goes on.
		if (++ticks < 20) {
			return false;
		}
		// OptiFine is reached by name, so a missing class throws here and stops the check.
		Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
		if (!shaders.getField("shaderPackLoaded").getBoolean(null)) {
			throw new IllegalStateException("Required shaderpack did not load");
		}
		String name = (String) shaders.getMethod("getShaderPackName").invoke(null);
		if (!shaders.getField("configSpecularMap").getBoolean(null)) {
			throw new IllegalStateException("Specular maps disabled: regression would be hidden");
		}

		if (stage == 0) {
			SegmentedShaderBatchChecks.run(mc);
			HousingShaderLightingChecks.run(mc);
			int count = rectangles(mc);
			System.out.println("[evmevel][reprolab] shader-startup initial-atlas PASS pack=" + name + " rectangular-OptiFine-uploads=" + count);
			mc.field_71474_y.field_82881_y = false;
			mc.field_71439_g.func_71053_j();
			// The lambda runs on the integrated server's thread and get() blocks this tick until
			// placement finishes.
			mc.func_71401_C().func_152344_a(() -> {
				EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
				player.func_71033_a(GameType.CREATIVE);
				player.field_71075_bZ.field_75100_b = true;
				player.func_71016_p();
				// With POS (96,80,96) the player lands at (96.5, 82, 92), looking along yaw 0 with
				// pitch 38 toward the canopy.
				player.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o() + 2, POS.func_177952_p() - 4, 0, 38);
				Block glass = Block.func_149684_b("evmevel:regular_canopy_glass");
				player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(glass, 8));
				// Each of the four supports at dx,dz in 0..1 gets stone, then glass is used on its
				// top face, and any result other than SUCCESS aborts the run.
				for (int dx = 0; dx < 2; dx++) {
					for (int dz = 0; dz < 2; dz++) {
						BlockPos support = POS.func_177982_a(dx, -1, dz);
						player.field_70170_p.func_180501_a(support, Blocks.field_150348_b.func_176223_P(), 3);
						if (player.func_184614_ca().func_179546_a(player, player.field_70170_p, support,
								EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1, 0.5F) != EnumActionResult.SUCCESS) {
							throw new IllegalStateException("Native shader canopy placement failed");
						}
					}
				}
				// Empties the hand so leftover glass is not kept.
				player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
			}).get();
			// Requests the resource reload that the stage-1 ticks verify against.
			mc.func_110436_a();
			stage = 1;
			ticks = 0;
			return false;
		}
		// Stage stays 1 from here on, so this flag keeps the post-reload reruns to one.
		if (!segmentedReloadChecked) {
			SegmentedShaderBatchChecks.run(mc);
			HousingShaderLightingChecks.run(mc);
			segmentedReloadChecked = true;
		}

		// Ticks count from the reload, so after 300 calls the failure reports block, tile and
		// player for diagnosis.
		if (ticks > 300) {
			throw new IllegalStateException("Shader native-canopy mesh was not published; block=" + mc.field_71441_e.func_180495_p(POS)
					+ " tile=" + mc.field_71441_e.func_175625_s(POS) + " player=" + mc.field_71439_g.func_180425_c());
		}
		TileEntityCanopy tile = TileEntityCanopy.at(mc.field_71441_e, POS);
		// Keeps waiting while the tile is absent or its mesh is not yet a FixedCanopyModel.Mesh.
		if (tile == null || !(tile.chunkMesh instanceof FixedCanopyModel.Mesh)) {
			return false;
		}
		FixedCanopyModel.Mesh mesh = (FixedCanopyModel.Mesh) tile.chunkMesh;
		// Compares the first solid entry's format with DefaultVertexFormats.field_176600_a through
		// the same accessor; an empty solid list also fails.
		if (mesh.solid.isEmpty() || mesh.solid.get(0).getFormat().func_177338_f() != DefaultVertexFormats.field_176600_a.func_177338_f()) {
			throw new IllegalStateException("Shader canopy mesh lost its vertex format");
		}

		// Sets both previous and current yaw and pitch so every frame and the final capture look
		// the same way as at placement.
		mc.field_71439_g.field_70126_B = 0;
		mc.field_71439_g.field_70177_z = 0;
		mc.field_71439_g.field_70127_C = 38;
		mc.field_71439_g.field_70125_A = 38;
		mc.field_71460_t.func_181560_a(1, System.nanoTime());
		mc.field_71438_f.func_174967_a(System.nanoTime() + 50_000_000L);
		if (++sceneFrames < 20) {
			return false;
		}
		// ReflectionHelper tries each listed field name in turn.
		ViewFrustum frustum = (ViewFrustum) ReflectionHelper.getPrivateValue(RenderGlobal.class, mc.field_71438_f, "viewFrustum", "field_175008_n");
		// A null chunk or a layer check that still reports true for SOLID or TRANSLUCENT means
		// another tick is needed.
		RenderChunk chunk = chunk(frustum);
		if (chunk == null || chunk.func_178571_g().func_178491_b(BlockRenderLayer.SOLID)
				|| chunk.func_178571_g().func_178491_b(BlockRenderLayer.TRANSLUCENT)) {
			return false; // keep rendering until the finished mesh upload reaches the chunk layers
		}
		// Renders one fresh frame right before the screenshot so the capture matches the current
		// state.
		mc.field_71460_t.func_181560_a(1, System.nanoTime());
		BufferedImage frame = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
		// Scans a 320x240 window centred on the frame and sums the blue, green and red differences
		// between each pixel and its right neighbour. For example 40+30+25=95 exceeds 90 and
		// counts as an edge. The frame must be wider than 320 and taller than 240 for the reads to
		// stay in bounds.
		int edges = 0;
		for (int y = frame.getHeight() / 2 - 120; y < frame.getHeight() / 2 + 120; y++) {
			for (int x = frame.getWidth() / 2 - 160; x < frame.getWidth() / 2 + 160; x++) {
				int pixel = frame.getRGB(x, y);
				int neighbor = frame.getRGB(x + 1, y);
				if (Math.abs((pixel & 255) - (neighbor & 255)) + Math.abs((pixel >> 8 & 255) - (neighbor >> 8 & 255))
						+ Math.abs((pixel >> 16 & 255) - (neighbor >> 16 & 255)) > 90) {
					edges++;
				}
			}
		}
		// Fewer than 80 edges is treated as the canopy not being visible yet, so rendering
		// continues.
		if (edges < 80) {
			return false;
		}
		// Repeats the upload checks after the reload, so the final log reports the post-reload
		// count.
		int count = rectangles(mc);
		ImageIO.write(frame, "png", new File(output, "shader-startup-world.png"));
		// From the next call on, tick goes straight to GlassNativeSceneChecks.
		done = true;
		System.out.println("[evmevel][reprolab] shader-startup PASS pack=" + name
				+ " rectangular-OptiFine-uploads=" + count + " initial-atlas resource-reload native-canopy-world-frame renderer="
				+ GL11.glGetString(7937));
		return false;
	}

	/**
	 * Scans ViewFrustum's declared methods for the first that takes one BlockPos and returns
	 * RenderChunk, calls it for POS, and throws if none matches.
	 */
	private static RenderChunk chunk(ViewFrustum frustum) throws Exception {
		for (Method method : ViewFrustum.class.getDeclaredMethods()) {
			if (method.getReturnType() == RenderChunk.class && Arrays.equals(method.getParameterTypes(), new Class[]{BlockPos.class})) {
				method.setAccessible(true);
				return (RenderChunk) method.invoke(frustum, POS);
			}
		}
		throw new IllegalStateException("Missing native chunk lookup");
	}

	/**
	 * Reads the "maps" object from pbr_materials.json. For each entry whose first size value is
	 * larger than its second, it uploads the sprite's "_s" companion through OptiFine's
	 * readImageAndMipmaps and counts the success. It then runs standalone and override, and fails
	 * unless at least 20 uploads happened and the half-viewscreen fixture was among them.
	 */
	private static int rectangles(Minecraft mc) throws Exception {
		Method upload = Class.forName("net.optifine.shaders.ShadersTex").getMethod("readImageAndMipmaps",
				TextureMap.class, String.class, int.class, int.class, int.class, boolean.class, int.class);
		JsonObject entries;
		try (Reader reader = new InputStreamReader(ShaderStartupChecks.class.getResourceAsStream(
				"/assets/evmevel/data/pbr_materials.json"), "UTF-8")) {
			entries = new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("maps");
		}
		int count = 0;
		boolean reported = false;
		try (ShaderAtlasResources.Scope scope = ShaderAtlasResources.open()) {
			for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
				JsonArray size = entry.getValue().getAsJsonObject().getAsJsonArray("size");
				// A size of [512,256] is kept, while [256,256] or [256,512] is skipped.
				if (size.get(0).getAsInt() <= size.get(1).getAsInt()) {
					continue;
				}
				// For example, "textures/blocks/a.png" becomes "evmevel:blocks/a".
				String name = "evmevel:" + entry.getKey().replaceFirst("^textures/", "").replaceFirst("\\.png$", "");
				TextureAtlasSprite sprite = mc.func_147117_R().func_110572_b(name);
				// Entries whose lookup returns the same object as func_174944_f are skipped and
				// not counted.
				if (sprite == mc.func_147117_R().func_174944_f()) {
					continue;
				}
				try {
					int[][] pixels = (int[][]) upload.invoke(null, mc.func_147117_R(), name + "_s",
							sprite.func_94211_a(), sprite.func_94216_b(), 1, false, -16121856);
					// Expects exactly one array of width×height pixels; a 512x256 sprite must give
					// 131072.
					if (pixels.length != 1 || pixels[0].length != sprite.func_94211_a() * sprite.func_94216_b()) {
						throw new IllegalStateException("Invalid shader companion upload " + name);
					}
				} catch (InvocationTargetException failed) {
					throw new IllegalStateException("OptiFine rectangular shader upload failed: " + name, failed.getCause());
				}
				count++;
				if (name.equals("evmevel:blocks/console_inputs/large27_cool_half_viewscreen_off")) {
					reported = true;
				}
			}
		} finally {
			// Rebinds TextureMap.field_110575_b even when an upload throws.
			mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
		}
		// Both extra checks run before the count test, so their failures surface first.
		standalone(mc);
		override(mc, upload);
		if (count < 20 || !reported) {
			throw new IllegalStateException("Shader startup omitted reported half Viewscreen fixture; count=" + count + " reported=" + reported);
		}
		return count;
	}

	/**
	 * Adds a one-entry in-memory resource pack that serves a 512x256 PNG for the "_s" location,
	 * then uploads it through OptiFine at 512x512. The upload must keep the pack's colour at index
	 * 0 and the corner colour at index 262143, which is 512*512-1. A normal resource read must
	 * still return the unpadded 256-high image. The pack is removed afterwards.
	 */
	private static void override(Minecraft mc, Method upload) throws Exception {
		ResourceLocation spec = new ResourceLocation("evmevel:textures/blocks/console_inputs/large27_cool_half_viewscreen_off_s.png");
		BufferedImage source = new BufferedImage(512, 256, BufferedImage.TYPE_INT_ARGB);
		int[] color = new int[512 * 256];
		Arrays.fill(color, 0xff450a00);
		source.setRGB(0, 0, 512, 256, color, 0, 512);
		// A single distinct pixel in the bottom-right corner marks the edge, so the checks can
		// tell it from the fill colour.
		source.setRGB(511, 255, 0xff990a00);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(source, "PNG", output);
		byte[] png = output.toByteArray();
		// Answers only for spec under the "evmevel" domain, with no metadata, and reuses source as
		// its pack image.
		IResourcePack marker = new IResourcePack() {
			@Override
			public boolean func_110589_b(ResourceLocation id) {
				return spec.equals(id);
			}

			@Override
			public InputStream func_110590_a(ResourceLocation id) throws IOException {
				if (!func_110589_b(id)) {
					throw new FileNotFoundException(id.toString());
				}
				// Returns a new stream on each call, so repeated reads each start at byte 0.
				return new ByteArrayInputStream(png);
			}

			@Override
			public Set<String> func_110587_b() {
				return Collections.singleton("evmevel");
			}

			@Override
			public <T extends IMetadataSection> T func_135058_a(MetadataSerializer serializer, String section) {
				return null;
			}

			@Override
			public BufferedImage func_110586_a() {
				return source;
			}

			@Override
			public String func_130077_b() {
				return "Shader override regression fixture";
			}
		};
		List<IResourcePack> packs = ShaderAtlasResources.packs();
		// Added to the shared list that ShaderAtlasResources.open() works with, and removed in the
		// finally block so later loads do not see it.
		packs.add(marker);
		try {
			try (ShaderAtlasResources.Scope scope = ShaderAtlasResources.open()) {
				int[][] pixels = (int[][]) upload.invoke(null, mc.func_147117_R(),
						"evmevel:blocks/console_inputs/large27_cool_half_viewscreen_off_s", 512, 512, 1, false, 0xff000000);
				if (pixels[0][0] != 0xff450a00 || pixels[0][262143] != 0xff990a00) {
					throw new IllegalStateException("Atlas adaptation lost user resource-pack priority or edge pixels");
				}
			}
			// Reads through the game's resource manager rather than the atlas path, to show the
			// 512x512 adaptation stayed inside the upload.
			try (InputStream stream = mc.func_110442_L().func_110536_a(spec).func_110527_b()) {
				BufferedImage nativeMap = ImageIO.read(stream);
				if (nativeMap.getHeight() != 256 || nativeMap.getRGB(511, 255) != 0xff990a00) {
					throw new IllegalStateException("Atlas override leaked into native resources");
				}
			}
		} finally {
			packs.remove(marker);
			mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
		}
	}

	/**
	 * Loads the "_s" map through the resource manager and requires its native 512x256 size. It
	 * then has OptiFine's loadNSMap fill a three-plane buffer for the base texture, and requires
	 * the third plane's first value to equal the image's top-left pixel.
	 */
	private static void standalone(Minecraft mc) throws Exception {
		ResourceLocation base = new ResourceLocation("evmevel:textures/blocks/console_inputs/large27_cool_half_viewscreen_off.png");
		ResourceLocation spec = new ResourceLocation("evmevel:textures/blocks/console_inputs/large27_cool_half_viewscreen_off_s.png");
		BufferedImage image;
		try (InputStream stream = mc.func_110442_L().func_110536_a(spec).func_110527_b()) {
			image = ImageIO.read(stream);
		}
		if (image.getWidth() != 512 || image.getHeight() != 256) {
			throw new IllegalStateException("Atlas padding escaped into standalone maps");
		}
		// Three planes of 512*256 = 131072 ints each; the third starts at offset 262144.
		int[] maps = new int[512 * 256 * 3];
		Class.forName("net.optifine.shaders.ShadersTex").getMethod("loadNSMap", IResourceManager.class, ResourceLocation.class,
				int.class, int.class, int[].class).invoke(null, mc.func_110442_L(), base, 512, 256, maps);
		if (maps[512 * 256 * 2] != image.getRGB(0, 0)) {
			throw new IllegalStateException("OptiFine rejected the native standalone companion");
		}
	}

	/**
	 * Not instantiable; all state and entry points are static.
	 */
	private ShaderStartupChecks() {
	}
}
