/*
 * Keeps the Programmer's client models in step with resource reloads. On each pre-stitch of the
 * block atlas it reads the layout JSON, builds a Definition, loads the item OBJ and one OBJ per
 * status and part, and registers their textures. On model bake it turns every loaded part into a
 * Mesh keyed by state and part, and installs a ProgrammerItemModel for the inventory model.
 * register() must run first to hook the event bus and OBJ domain, ready stays false from a
 * reload's start until baking completes, and assertTexturesResolved checks afterwards that no part
 * fell back to the missing sprite.
 */
package com.evmevel.programmer.client;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.programmer.ProgrammerCardSlot;
import com.evmevel.programmer.ProgrammerStatus;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.resources.IResource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.client.model.obj.OBJLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Loads, validates, bakes and caches the Programmer's per-state part meshes and its item model. */
@SideOnly(Side.CLIENT)
public final class ProgrammerModelCache {
	public static final ProgrammerModelCache INSTANCE = new ProgrammerModelCache();
	public static final String NAMESPACE = "evmevel";

	/**
	 * Unbaked part models keyed "state/part", filled at stitch time and read again at each bake
	 * and by assertTexturesResolved.
	 */
	private final Map<String, IModel> unbaked = new LinkedHashMap<>();
	/**
	 * Baked meshes under the same keys, emptied at the start of each reload.
	 */
	private final Map<String, Mesh> meshes = new LinkedHashMap<>();
	private Definition definition;
	private boolean registered;
	private boolean ready;
	private IModel itemModel;
	/**
	 * The part mesh format; ProgrammerRenderHelper reads its stride and offsets from it, so it is
	 * null until the first bake.
	 */
	public VertexFormat format;

	private ProgrammerModelCache() {}

	public void register() {
		// The guard keeps a second call from registering the handler twice.
		if (registered) return;
		registered = true;
		OBJLoader.INSTANCE.addDomain(NAMESPACE);
		MinecraftForge.EVENT_BUS.register(this);
	}

	public boolean isReady() { return ready; }
	public Definition definition() {
		if (definition == null) throw new IllegalStateException("Programmer model has not loaded");
		return definition;
	}
	public Mesh mesh(ProgrammerStatus status, String part) {
		// The key joins the status's resourceName and the part name, e.g. "ready" and "screen"
		// give "ready/screen"; an unknown pair throws instead of returning null.
		Mesh m = meshes.get(key(status.resourceName, part));
		if (m == null) throw new IllegalArgumentException("Missing Programmer mesh: " + key(status.resourceName, part));
		return m;
	}

	private static String key(String state, String part) { return state + "/" + part; }

	@SubscribeEvent
	public void beforeStitch(TextureStitchEvent.Pre event) {
		// Only the main block atlas triggers a reload; stitching other texture maps leaves the
		// cache untouched.
		if (event.getMap() != Minecraft.func_71410_x().func_147117_R()) return;
		// State is reset before loading, so a failed load leaves the cache not ready rather than
		// holding a mix of old and new data.
		ready = false;
		definition = null;
		unbaked.clear();
		meshes.clear();
		try {
			ResourceLocation heightLocation = new ResourceLocation(NAMESPACE, "data_chip_programmer/data_chip_programmer.json");
			JsonObject heights;
			try (IResource resource = Minecraft.func_71410_x().func_110442_L().func_110536_a(heightLocation);
					InputStreamReader reader = new InputStreamReader(resource.func_110527_b(), StandardCharsets.UTF_8)) {
				heights = new JsonParser().parse(reader).getAsJsonObject();
			}
			definition = new Definition(heights);
			itemModel = ModelLoaderRegistry.getModel(new ResourceLocation(NAMESPACE,
				"block/data_chip_programmer/ready/complete.obj")).process(ImmutableMap.of("flip-v", "true"));
			// Textures must be added to the atlas during pre-stitch or they will be missing from
			// the stitched sheet.
			for (ResourceLocation texture : itemModel.getTextures()) event.getMap().func_174942_a(texture);
			JsonObject states = heights.getAsJsonObject("states");
			for (ProgrammerStatus status : ProgrammerStatus.values()) {
				JsonObject parts = states.getAsJsonObject(status.resourceName).getAsJsonObject("parts");
				// Each status must list exactly the parts of the Definition built from the ready
				// state: the same count, with every name present, so any extra or missing name is
				// rejected.
				if (parts.entrySet().size() != definition.parts.size())
					throw new IllegalArgumentException("Inconsistent programmer state parts: " + status);
				for (Part part : definition.parts) if (!parts.has(part.name))
					throw new IllegalArgumentException("Missing part: " + part.name);
				for (Map.Entry<String, JsonElement> entry : parts.entrySet()) {
					// Each part names its own OBJ resource, processed with flip-v like the item
					// model.
					String resource = entry.getValue().getAsJsonObject().get("obj_resource").getAsString();
					IModel model = ModelLoaderRegistry.getModel(new ResourceLocation(resource)).process(ImmutableMap.of("flip-v", "true"));
					unbaked.put(key(status.resourceName, entry.getKey()), model);
					for (ResourceLocation texture : model.getTextures()) event.getMap().func_174942_a(texture);
				}
			}
		} catch (Exception exception) {
			// Any parse, lookup or validation failure is rethrown unchecked with its cause
			// attached.
			throw new IllegalStateException("Could not load Data Chip Programmer resources", exception);
		}
	}

	@SubscribeEvent
	public void afterBake(ModelBakeEvent event) {
		// With no loaded parts, the bake leaves the meshes, the item model and ready as they were.
		if (unbaked.isEmpty()) return;
		meshes.clear();
		// Parts bake in a new VertexFormat built from field_176600_a; Mesh rejects any quad whose
		// int length is not four times this format's stride.
		format = new VertexFormat(
			DefaultVertexFormats.field_176600_a);
		for (Map.Entry<String, IModel> entry : unbaked.entrySet()) {
			IModel model = entry.getValue();
			IBakedModel baked = model.bake(model.getDefaultState(), format,
				location -> Minecraft.func_71410_x().func_147117_R().func_110572_b(location.toString()));
			meshes.put(entry.getKey(), new Mesh(baked, format.func_181719_f()));
		}
		ModelResourceLocation item = new ModelResourceLocation(NAMESPACE + ":data_chip_programmer", "inventory");
		IModel source = itemModel;
		// The item model bakes in field_176599_b instead, so its stride can differ from the part
		// meshes; ProgrammerItemModel derives the stride from each quad's length.
		IBakedModel baked = source.bake(source.getDefaultState(), DefaultVertexFormats.field_176599_b,
			location -> Minecraft.func_71410_x().func_147117_R().func_110572_b(location.toString()));
		// Replaces whatever the registry holds for the inventory model location.
		event.getModelRegistry().func_82595_a(item, new ProgrammerItemModel(baked));
		// Set only after both the part meshes and the item model are in place.
		ready = true;
	}

	/**
	 * Runs two checks and aborts at the first failure, naming the key: every texture of an unbaked
	 * part must resolve to a sprite other than the atlas's func_174944_f() sprite, and no baked
	 * quad may use that sprite or another with the same func_94215_i() value.
	 */
	public void assertTexturesResolved() {
		TextureMap textures = Minecraft.func_71410_x().func_147117_R();
		for (Map.Entry<String, IModel> entry : unbaked.entrySet())
			for (ResourceLocation texture : entry.getValue().getTextures()) {
				TextureAtlasSprite sprite = textures.func_110572_b(texture.toString());
				if (sprite == textures.func_174944_f())
					throw new IllegalStateException("Programmer texture missing from stitched runtime atlas: "
						+ entry.getKey() + " -> " + texture);
			}
		for (Map.Entry<String, Mesh> entry : meshes.entrySet())
			for (TextureAtlasSprite sprite : entry.getValue().sprites)
				if (sprite == textures.func_174944_f() || sprite.func_94215_i().equals(textures.func_174944_f().func_94215_i()))
					throw new IllegalStateException("Programmer baked missing sprite: " + entry.getKey());
	}

	/**
	 * exampleCardBit is 0 for static and screen, which append draws whatever the card mask is. Any
	 * other name takes the mask of the ProgrammerCardSlot with that partName, the last match if
	 * several share it; no match, or a mask of 0, is rejected.
	 */
	public static final class Part {
		public final String name;
		public final int exampleCardBit;
		Part(String name) {
			this.name = name;
			if ("static".equals(name) || "screen".equals(name)) exampleCardBit = 0;
			else {
				int bit = 0;
				for (ProgrammerCardSlot slot : ProgrammerCardSlot.values()) if (slot.partName.equals(name)) bit = slot.mask;
				if (bit == 0) throw new IllegalArgumentException("Unknown programmer part: " + name);
				exampleCardBit = bit;
			}
		}
	}

	public static final class Definition {
		public final double width, height, depth;
		public final boolean screenFullbrightWhenActive;
		public final List<Part> parts;
		/**
		 * size_blocks is read as width, height and depth, each required to be positive. Parts come
		 * from the ready state in JSON order and must number exactly five, including static,
		 * screen and one for each ProgrammerCardSlot.
		 */
		Definition(JsonObject heights) {
			JsonArray size = heights.getAsJsonArray("size_blocks");
			width = size.get(0).getAsDouble(); height = size.get(1).getAsDouble(); depth = size.get(2).getAsDouble();
			if (!(width > 0 && height > 0 && depth > 0)) throw new IllegalArgumentException("Invalid programmer extent");
			// A missing flag counts as true.
			screenFullbrightWhenActive = !heights.has("screen_fullbright_when_active")
				|| heights.get("screen_fullbright_when_active").getAsBoolean();
			JsonObject parts = heights.getAsJsonObject("states").getAsJsonObject("ready").getAsJsonObject("parts");
			List<Part> result = new ArrayList<>();
			for (Map.Entry<String, JsonElement> entry : parts.entrySet()) result.add(new Part(entry.getKey()));
			if (result.size() != 5 || !parts.has("static") || !parts.has("screen"))
				throw new IllegalArgumentException("Expected casing, screen and three optional sample cards");
			for (ProgrammerCardSlot slot : ProgrammerCardSlot.values())
				if (!parts.has(slot.partName)) throw new IllegalArgumentException("Missing card part: " + slot.partName);
			this.parts = Collections.unmodifiableList(result);
		}
	}

	/**
	 * Holds copies of the raw vertex data of every quad in a baked model, general quads first and
	 * then each face in EnumFacing order, plus the set of sprites they use.
	 */
	public static final class Mesh {
		private final List<int[]> quads;
		private final Set<TextureAtlasSprite> sprites = new HashSet<>();
		Mesh(IBakedModel model, int stride) {
			List<int[]> list = new ArrayList<>();
			add(list, model.func_188616_a(null, null, 0), stride, sprites);
			for (EnumFacing face : EnumFacing.values()) add(list, model.func_188616_a(null, face, 0), stride, sprites);
			quads = Collections.unmodifiableList(list);
		}
		private static void add(List<int[]> target, List<BakedQuad> source, int stride, Set<TextureAtlasSprite> sprites) {
			for (BakedQuad quad : source) {
				sprites.add(quad.func_187508_a());
				int[] data = quad.func_178209_a();
				// Each quad must hold exactly four vertices of the given stride, e.g. 28 ints for
				// a stride of 7, since the renderer indexes vertices as v * stride.
				if (data.length != stride * 4) throw new IllegalArgumentException("Expected a BLOCK-format quad");
				// Cloned so later changes to the baked model's arrays cannot alter the mesh.
				target.add(data.clone());
			}
		}
		/**
		 * Returns the stored arrays themselves; callers copy before editing, as
		 * ProgrammerRenderHelper.append does.
		 */
		List<int[]> rawQuads() { return quads; }
		public int quadCount() { return quads.size(); }
	}
}
