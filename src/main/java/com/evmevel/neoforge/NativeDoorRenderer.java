/*
 * Draws programmable doors on the client, both block entities and doors carried by vehicles, from
 * meshes prepared once per model bake. prepare() builds a Bake for a model bakery and parks it in
 * PENDING; completed() promotes it to the volatile active field only when its generation is newer,
 * so prepare must run before the matching BakingCompleted event. Each render samples a per-world
 * DoorAnimation for progress, asks the Bake for a cached Draw (fixed frame, leaf, pane and keypad
 * meshes), and lets NativeDoorTerrain take resting plain doors into terrain, otherwise emitting
 * the meshes directly. panels() then adds the keypad or credential reader. The static animation
 * map, large-door fallback map and thread-local pose buffer are shared by every render path.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.math.Transformation;
import com.evmevel.animation.DoorAnimation;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.credentials.NativeDoorCredentialService;
import com.evmevel.neoforge.credentials.NativeReaderAssets;
import com.evmevel.neoforge.door.NativeDoorArtworkPolicy;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorEntity;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.vehicle.NativeVehicleMechanisms;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.DoorPanelSplit;
import com.evmevel.render.DoorRenderPose;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.JoinedDoorTiles;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.SpaceDoorControlPanel;
import com.evmevel.render.SpaceDoorModels;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeDoorRenderer implements BlockEntityRenderer<NativeProgrammableDoorEntity> {
	/**
	 * Byte budget of 16 * 1024 * 1024 = 16777216, used as the maximum weight of both Guava caches
	 * and as the ceiling on the estimated bytes held in snapshots; all three are estimates from
	 * the weighers and cost sums, not measured memory.
	 */
	private static final int BUDGET = 16 * 1024 * 1024;

	/**
	 * Everything that changes a part's mesh. Fields a part does not use are pinned to fixed values
	 * (-1 for face, front and inner, -2 for glass, 0 for shade and glassLayout, 1 for tint), so
	 * variations in unused settings share one cache entry. scale and scaleY hold scale * columns
	 * and scale * rows, and split is non-null only for scaled sliding leaves and panes.
	 */
	private record PartKey(String model, int face, int layout, int front, int inner, int glass, int shade, int tint, int glassLayout, double scale, double scaleY,
			DoorPanelSplit split, boolean mirror) {}

	/**
	 * Holds either one mesh or, when the part is split, one mesh per sliding panel with mesh left
	 * null; bytes() therefore sums whichever is present, plus 128 for overhead.
	 */
	private record Part(NativeDoorMesh mesh, boolean opaque, boolean pane, NativeDoorMesh[] panels) {
		int bytes() {
			return 128 + (panels == null
					? mesh.retainedBytes()
					: Arrays.stream(panels).mapToInt(NativeDoorMesh::retainedBytes).sum());
		}
	}

	/**
	 * All meshes for one hand of a door; cost is the estimated bytes of its parts plus a fixed
	 * 1024, and pad is one of the shared prebuilt keypad meshes so it is not counted.
	 */
	private record Draw(Part fixed, Part leaf, Part pane, NativeDoorMesh pad, int cost) {}

	/**
	 * One stored snapshot slot, queued in insertion order so draw() can evict the oldest first.
	 */
	private record DrawKey(NativeProgrammableDoorEntity.Visual visual, int columns, int rows) {}

	/**
	 * Snapshot for a visual and group size: first is the only hand of a small door or the left
	 * hand of a large one, second the right hand of a large one.
	 */
	private record Draws(Draw first, Draw second, int cost) {}

	/**
	 * Source quads of one model plus the path of its particle sprite, which frame retexturing
	 * receives.
	 */
	private record Base(List<BakedQuad> quads, String particle) {}

	/**
	 * Owns everything resolved from one model bake (models, sprites, wall materials, reader
	 * meshes, keypads) and the caches built on top of them, so swapping the active bake drops all
	 * derived meshes at once.
	 */
	public static final class Bake {
		private final Function<String, BakedModel> models;
		private final Map<String, TextureAtlasSprite> textures;
		private final NativeFlatWallModel.Bake materials;
		private final NativeReaderRenderer.Bake readers;
		/**
		 * Weighs a base as 128 bytes plus two per id character plus, for each quad, 96 bytes and
		 * four per vertex int; a quad with 32 ints weighs 224.
		 */
		private final Cache<String, Base> bases = CacheBuilder.newBuilder()
				.maximumWeight(BUDGET).weigher((String id, Base value) -> 128 + id.length() * 2
						+ value.quads().stream().mapToInt(q -> 96 + q.getVertices().length * 4).sum()).build();
		private final Cache<PartKey, Part> parts = CacheBuilder.newBuilder()
				.maximumWeight(BUDGET).weigher((PartKey key, Part value) -> 256 + key.model().length() * 2 + value.bytes()).build();
		/**
		 * Keyed by Visual identity, not equality, so a new Visual with equal contents misses and
		 * builds again. Each value holds slots indexed by slot(columns, rows), grown as needed.
		 */
		private final IdentityHashMap<NativeProgrammableDoorEntity.Visual, Draws[]> snapshots = new IdentityHashMap<>();
		/**
		 * Eviction ignores use: the first slot stored is the first removed, even if it was drawn a
		 * moment ago.
		 */
		private final ArrayDeque<DrawKey> order = new ArrayDeque<>();
		/**
		 * Sum of the cost of every Draws currently stored in snapshots; raised when a slot is
		 * stored and lowered when one is evicted.
		 */
		private int retained;
		private long meshesBuilt;
		/**
		 * Eight keypad meshes indexed [sliding][far][side], built once in the constructor; build()
		 * picks far when depth is 2 and side 0 for LEFT, 1 for RIGHT.
		 */
		private final NativeDoorMesh[][][] pads = new NativeDoorMesh[2][2][2];
		private final NativeIrisDoorArtwork irisArtwork = new NativeIrisDoorArtwork();

		/**
		 * Resolves every door and reader model up front with requireNonNull, so a missing model
		 * fails the bake here with its id as the message instead of at draw time. The models
		 * function only answers ids from those two lists and returns null for any other.
		 */
		Bake(Function<String, BakedModel> models, Function<Material, TextureAtlasSprite> textures, NativeFlatWallModel.Bake materials) {
			var selected = new HashMap<String, BakedModel>();
			for (String id : NativeDoorAssets.models())
				selected.put(id, Objects.requireNonNull(models.apply(id), id));
			for (String id : NativeReaderAssets.models())
				selected.put(id, Objects.requireNonNull(models.apply(id), id));
			this.models = Map.copyOf(selected)::get;
			var sprites = new HashMap<String, TextureAtlasSprite>();
			for (var descriptor : NativeDoorAssets.textures()) sprites.put(descriptor.id(),
					textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(descriptor.id()))));
			// Registers one palette sprite per glass shade and each of four tints, naming it by
			// dropping the length of the low-resolution glass directory from the front of the
			// texture path and prefixing the palette namespace; mapped() rebuilds the same name to
			// look it up.
			for (int shade = 0; shade < GlassTextures.IDS.length; shade++) for (int tint = 0; tint < 4; tint++) {
				String name = GlassTextures.texture(shade, 1, tint).substring("evmevel:blocks/programmable_glass/low/".length());
				String id = "evmevel:glass-palette/" + name;
				sprites.put(id, textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(id))));
			}
			this.textures = Map.copyOf(sprites);
			this.materials = materials;
			readers = new NativeReaderRenderer.Bake(this.models, textures);
			var buttons = sprite("evmevel:door-artwork/blocks/control_buttons");
			var wall = sprite("evmevel:door-artwork/blocks/dark_wall_panel");
			for (int sliding = 0; sliding < 2; sliding++) for (int far = 0; far < 2; far++) for (int side = 0; side < 2; side++)
				pads[sliding][far][side] = NativeDoorMesh.numericPad(
						buttons, wall, sliding != 0, far != 0, side == 0 ? SpaceDoorControlPanel.Side.LEFT
								: SpaceDoorControlPanel.Side.RIGHT);
		}

		private TextureAtlasSprite sprite(String id) {
			return Objects.requireNonNull(textures.get(id), id);
		}

		/**
		 * With fullDoor, preview artwork wins when its texture is registered. Otherwise the choice
		 * is looked up in the wall surfaces, then under its storedChoice mapping, and finally
		 * surface 0 is used, so an unknown choice still yields a material when surface 0 exists.
		 */
		private ProgrammableModel.MaterialSnapshot material(int choice, boolean fullDoor) {
			if (fullDoor) {
				var entry = NativeDoorAssets.preview(choice);
				if (NativeDoorAssets.texture(entry.texture()) != null)
					return new ProgrammableModel.MaterialSnapshot(sprite(entry.texture()), entry.u(), entry.v());
			}
			var found = materials.surfaces.get(choice);
			if (found == null)
				found = materials.surfaces.get(ModernFinishCatalog.storedChoice(choice));
			return found == null ? materials.surfaces.get(0) : found;
		}

		/**
		 * Falls back to the stock face for the door design when the choice is negative, not a
		 * valid catalog choice, or at least 536870912 without a registered surface; a negative
		 * stock choice becomes 0.
		 */
		ProgrammableModel.MaterialSnapshot irisFace(NativeDoorSettings settings) {
			int choice = settings.faceTexture();
			if (choice < 0 || !ModernFinishCatalog.validChoice(choice)
					|| choice >= 536870912
					&& !materials.surfaces.containsKey(choice))
				choice = NativeDoorAssets.stockChoice(settings.door().design);
			return material(choice < 0 ? 0 : choice, true);
		}

		/**
		 * Returns null for a negative choice or one with no interior (wall) or glass rail
		 * material, which callers take as no frame material.
		 */
		ProgrammableModel.MaterialSnapshot irisFrame(int choice, boolean wall) {
			if (choice < 0)
				return null;
			var material = (wall ? materials.interiors : materials.glassRails).get(choice);
			return material == null ? null : material.surface();
		}

		/**
		 * Resolves a model's quads in up to three ways: canonical geometry is read straight from
		 * the model; a static model has its quads for every side plus unculled ones gathered with
		 * a fixed seed of 0, so random variants always give the same set, and filtered by
		 * content(); when either yields null, the canonical bake rebuilds the model, resolving
		 * textures from this bake's sprites with the model's particle sprite as default.
		 */
		private Base base(String id) {
			var cached = bases.getIfPresent(id);
			if (cached != null)
				return cached;
			var model = Objects.requireNonNull(models.apply(id), id);
			List<BakedQuad> quads;
			if (NativeDoorArtwork.canonicalGeometry(id, Minecraft.getInstance().getResourceManager()))
				quads = NativeDoorArtwork.quads(id, model);
			else if (NativeDoorArtwork.isStatic(model)) {
				var active = new ArrayList<BakedQuad>();
				for (Direction side : Direction.values())
					active.addAll(model.getQuads(null, side, RandomSource.create(0L), ModelData.EMPTY, null));
				active.addAll(model.getQuads(null, null, RandomSource.create(0L), ModelData.EMPTY, null));
				quads = NativeDoorArtwork.content(active);
			} else quads = null;
			if (quads == null) {
				var fallback = NativeDoorCanonicalBake.model(id, material -> textures.getOrDefault(
						material.texture().toString(), model.getParticleIcon()));
				quads = NativeDoorArtwork.quads(id, fallback);
			}
			var value = new Base(quads, model.getParticleIcon().contents().name().getPath());
			bases.put(id, value);
			return value;
		}

		/**
		 * Builds the low-detail item model id; for example a paired, left-hand leaf of a hinged
		 * door without hinges ends in "_paired_left_leaf_no_hinges". Part 2 never gets the
		 * no-hinges suffix and sliding doors never do.
		 */
		private static String model(NativeDoorSettings settings, boolean paired, boolean right, int part) {
			var d = settings.door();
			return "evmevel:item/detailed_doors/low/" + SpaceDoorModels.modelId(
					d.design, d.sliding, d.framed) + (paired ? "_paired" : "")
					+ (right ? "_right_" : "_left_") + (part == 0 ? "fixed" : part == 1 ? "leaf" : "glass")
					+ (!d.sliding && !d.hinges && part != 2 ? "_no_hinges" : "");
		}

		/**
		 * Returns the cached mesh for part 0 (fixed frame), 1 (leaf) or 2 (glass). For company
		 * artwork or the reactor finish, glass is cut from the leaf model. mirror is worked out
		 * here only to keep mirrored and unmirrored leaves apart in the key.
		 */
		private Part part(NativeDoorSettings settings, boolean paired, boolean right, int part,
				double scale, int columns, int rows) {
			var g = settings.glass();
			boolean reactor = settings.faceTexture() >= 0
					&& ModernFinishCatalog.option(settings.faceTexture()).id().equals("utility_door_reactor");
			boolean company = settings.faceTexture() >= 0
					&& NativeDoorArtworkPolicy.artwork(settings.faceTexture()).light();
			var id = model(settings, paired, right, part == 2 && (company || reactor) ? 1 : part);
			boolean mirror = (part == 1 || reactor && part == 2) && settings.faceTexture() >= 0
					&& NativeDoorArtworkPolicy.mirror(settings.faceTexture(),
					right && (paired || scale > 1.0), NativeBlockMaterials.material(settings.faceTexture()) != null);
			var key = new PartKey(id, part == 1 || reactor && part == 2 ? settings.faceTexture() : -1,
					settings.textureLayout(),
					part == 0 ? settings.frames().front : -1, part < 2 ? settings.frames().interior : -1,
					part == 2 ? g.material : -2, part == 2 ? g.shade : 0, part == 2 ? g.tint : 1,
					part == 2 ? g.layout : 0, scale * columns, scale * rows,
					scale > 1.0 && settings.door().sliding && part != 0
							? DoorPanelSplit.forDirection(settings.door().direction) : null, mirror);
			var found = parts.getIfPresent(key);
			if (found != null)
				return found;
			// Frames and leaves are always opaque; glass is opaque only without company artwork,
			// when it is reactor or has a material, and when its tint is opaque by
			// GlassRenderPolicy.
			boolean opaque = part != 2 || !company && (reactor || g.material != -2)
					&& GlassRenderPolicy.opaque(g.tint);
			List<BakedQuad> quads;
			// Texture layout 1 on a multi-block group tiles single-block artwork across the leaf:
			// for each hand, the 1x1 mapped quads are placed column by column wherever
			// JoinedDoorTiles picks that hand's artwork, stretched from that hand's leaf bounds
			// into this hand's leaf bounds, and repeated per row.
			if (part != 0 && settings.textureLayout() == 1 && (columns > 1 || rows > 1)) {
				double[] destination = leafBounds(settings, paired, right);
				var tiled = new ArrayList<BakedQuad>();
				for (int hand = 0; hand < 2; hand++) {
					boolean artworkRight = hand == 1;
					var artwork = mapped(settings, paired, artworkRight, part, scale, 1, 1);
					var source = leafBounds(settings, paired, artworkRight);
					for (int column = 0; column < columns; column++)
						if (JoinedDoorTiles.rightArtwork(right, columns, column) == artworkRight)
							for (int row = 0; row < rows; row++)
								NativeDoorMaterials.appendTile(tiled, artwork, source, destination,
										column, row, columns, rows);
				}
				quads = tiled;
			} else
				quads = mapped(settings, paired, right, part, scale, columns, rows);
			NativeDoorMesh[] panels = null;
			NativeDoorMesh mesh = null;
			// Split parts are clipped into panels that emitSplit and terrainLeaf later shift apart
			// one by one, so each panel needs its own mesh.
			if (key.split() != null) {
				var clipped = NativeDoorXPanels.build(quads, right, part == 1, key.split());
				panels = new NativeDoorMesh[clipped.length];
				for (int i = 0; i < clipped.length; i++)
					panels[i] = NativeDoorMesh.prepareMappedQuads(clipped[i], false);
			} else
				mesh = NativeDoorMesh.prepareMappedQuads(quads, false);
			var result = new Part(mesh, opaque, part == 2, panels);
			parts.put(key, result);
			// Counts cache misses only, reported through meshBuilds().
			meshesBuilt++;
			return result;
		}

		/**
		 * Bounding box of all quads of the leaf model, used as both source and destination
		 * rectangle when tiling artwork.
		 */
		private double[] leafBounds(NativeDoorSettings settings, boolean paired, boolean right) {
			return NativeDoorMaterials.bounds(base(model(settings, paired, right, 1)).quads(), q -> true);
		}

		/**
		 * Retextures base quads for one part, checked in this order: reactor leaf or glass; other
		 * glass (company tile, or material or palette glass unless material is -2, which keeps the
		 * model's own glass); leaf with a face texture; anything else is treated as frame.
		 */
		private List<BakedQuad> mapped(NativeDoorSettings settings, boolean paired, boolean right,
				int part, double scale, int columns, int rows) {
			var g = settings.glass();
			boolean reactor = settings.faceTexture() >= 0
					&& ModernFinishCatalog.option(settings.faceTexture()).id().equals("utility_door_reactor");
			boolean company = settings.faceTexture() >= 0
					&& NativeDoorArtworkPolicy.artwork(settings.faceTexture()).light();
			var id = model(settings, paired, right,
					part == 2 && (company || reactor) ? 1 : part);
			boolean mirror = (part == 1 || reactor && part == 2)
					&& settings.faceTexture() >= 0
					&& NativeDoorArtworkPolicy.mirror(settings.faceTexture(),
					right && (paired || scale > 1.0), NativeBlockMaterials.material(settings.faceTexture()) != null);
			var source = base(id);
			var quads = source.quads();
			if (reactor && part != 0) {
				// Reactor leaves take the face material; reactor glass takes its glass material,
				// or the palette sprite for its shade and tint when the material is negative.
				var target = part == 1 ? material(settings.faceTexture(), true)
						: g.material >= 0 ? material(g.material, false)
						: new ProgrammableModel.MaterialSnapshot(sprite("evmevel:glass-palette/" + GlassTextures.texture(
								g.shade, 1, g.tint).substring("evmevel:blocks/programmable_glass/low/".length())), 1, 1);
				quads = NativeDoorMaterials.reactor(quads, part == 2, target,
						materials.originalMetal.surface(), g, mirror, scale);
			} else if (part == 2) {
				if (company)
					quads = NativeDoorMaterials.companyGlass(quads, new ProgrammableModel.MaterialSnapshot(
							sprite("evmevel:door-artwork/blocks/space_doors/low/glass_tile"), 1f, 1f));
				else if (g.material != -2) {
					var target = g.material < 0 ? new ProgrammableModel.MaterialSnapshot(sprite(
							"evmevel:glass-palette/" + GlassTextures.texture(g.shade, 1, g.tint)
							.substring("evmevel:blocks/programmable_glass/low/".length())), 1, 1)
							: material(g.material, false);
					quads = NativeDoorMaterials.glass(quads, settings, scale * columns, scale * rows, target);
					// Publishes the last scaled glass size for scaled doors only; 1x1 small doors
					// leave the field unchanged.
					if (scale > 1.0)
						lastGlassScale = new double[] { scale * columns, scale * rows };
				}
			} else if (part == 1 && settings.faceTexture() >= 0)
				quads = NativeDoorMaterials.face(quads, settings, material(settings.faceTexture(), true),
						mirror, scale * columns, scale * rows);
			else
				quads = NativeDoorMaterials.frame(quads, source.particle(), settings, part, scale, materials);
			return quads;
		}

		/**
		 * Chooses which parts a door hand needs. Diagonal frames and partial irises have no fixed
		 * frame, and irises have no leaf because renderBody draws them through the iris artwork. A
		 * pane is built for the listed stock glass designs without a face texture, or for reactor
		 * or light artwork.
		 */
		private Draw build(NativeDoorSettings cfg, boolean paired, boolean right, SpaceDoorControlPanel.Side side,
				double scale, int columns, int rows) {
			var fixed = !cfg.diagonalFrame() && (!cfg.iris() || cfg.fullIris()) ? part(cfg, paired, right, 0, scale, columns, rows) : null;
			var leaf = cfg.iris() ? null : part(cfg, paired, right, 1, scale, columns, rows);
			Part pane = null;
			var glass = cfg.faceTexture() < 0 && (cfg.door().design == 0 || cfg.door().design == 5 || cfg.door().design == 6
					|| cfg.door().design == 11 || cfg.door().design == 15 || cfg.door().design == 16 || cfg.door().design == 29);
			if (!cfg.iris() && (glass || cfg.faceTexture() >= 0 && (ModernFinishCatalog.option(cfg.faceTexture()).id().equals(
					"utility_door_reactor") || NativeDoorArtworkPolicy.artwork(cfg.faceTexture()).light())))
				pane = part(cfg, paired, right, 2, scale, columns, rows);
			// Side NONE means no keypad; otherwise the prebuilt pad for the sliding flag, far
			// depth (2) and side is shared by reference.
			var pad = side == SpaceDoorControlPanel.Side.NONE ? null : pads[cfg.door().sliding ? 1 : 0][
					cfg.depth() == 2 ? 1 : 0][side == SpaceDoorControlPanel.Side.LEFT ? 0 : 1];
			int cost = 1024 + (fixed == null ? 0 : fixed.bytes()) + (leaf == null ? 0 : leaf.bytes())
					+ (pane == null ? 0 : pane.bytes());
			return new Draw(fixed, leaf, pane, pad, cost);
		}

		private Draw draw(NativeProgrammableDoorEntity.Visual visual) {
			return draw(visual, false);
		}

		private Draw draw(NativeProgrammableDoorEntity.Visual visual, boolean right) {
			return draw(visual, right, 1, 1);
		}

		/**
		 * Snapshots are keyed by the Visual instance, so the same visual with another group size
		 * gets another slot. On a miss, a large door builds both hands at scale 1.5 as a pair;
		 * when controls apply (a side and panelMode above 0) the pad goes on the left hand for
		 * hinged doors and the right hand for sliding ones. A small door builds one hand from its
		 * paired and hinge state.
		 */
		private Draw draw(NativeProgrammableDoorEntity.Visual visual, boolean right, int columns, int rows) {
			// A 1x1 group uses slot 4; larger groups grow the slot array when stored.
			int slot = slot(columns, rows);
			var slots = snapshots.get(visual);
			var cached = slots == null || slot >= slots.length ? null : slots[slot];
			if (cached == null) {
				var cfg = visual.settings();
				Draw first;
				Draw second = null;
				if (visual.large()) {
					boolean controls = visual.side() != SpaceDoorControlPanel.Side.NONE && cfg.panelMode() > 0;
					first = build(cfg, true, false, controls && !cfg.door().sliding
							? SpaceDoorControlPanel.Side.LEFT : SpaceDoorControlPanel.Side.NONE, 1.5, columns, rows);
					second = build(cfg, true, true,
							controls && cfg.door().sliding ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.NONE, 1.5, columns, rows);
				} else {
					var state = visual.state();
					first = build(cfg, state.getValue(NativeProgrammableDoorBlock.PAIRED),
							state.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT,
							visual.side(), 1, columns, rows);
				}
				// 1152 bytes of overhead is charged per snapshot on top of each hand's cost.
				int cost = 1152 + first.cost() + (second == null ? 0 : second.cost());
				cached = new Draws(first, second, cost);
				// Evicts oldest slots while something is stored and either the new cost would push
				// retained over BUDGET or 1024 visuals are held; a visual whose slots are all
				// empty is dropped from the map.
				while (!order.isEmpty() && (retained + cost > BUDGET || snapshots.size() >= 1024)) {
					var old = order.removeFirst();
					var entries = snapshots.get(old.visual());
					int index = slot(old.columns(), old.rows());
					retained -= entries[index].cost();
					entries[index] = null;
					boolean empty = true;
					for (var value : entries)
						if (value != null) {
							empty = false;
							break;
						}
					if (empty)
						snapshots.remove(old.visual());
				}
				// A snapshot costing more than BUDGET is returned but never stored, so it is
				// rebuilt on each call; storing grows the slot array when the slot index is 9 or
				// more, e.g. a 2x2 group (slot 12) grows it to 13.
				if (cost <= BUDGET) {
					var entries = snapshots.computeIfAbsent(visual, key -> new Draws[9]);
					if (slot >= entries.length)
						snapshots.put(visual, entries = Arrays.copyOf(entries, slot + 1));
					entries[slot] = cached;
					order.addLast(new DrawKey(visual, columns, rows));
					retained += cost;
				}
			}
			// right only selects the second hand for large visuals; small doors always return
			// first.
			return visual.large() && right ? cached.second() : cached.first();
		}

		/**
		 * Cantor pairing of columns and rows gives each pair its own index: 1x1 gives sum 2, so 3
		 * + 1 = 4; 2x1 gives 7 and 1x2 gives 8.
		 */
		private static int slot(int columns, int rows) {
			int sum = columns + rows;
			return sum * (sum + 1) / 2 + rows;
		}

		long snapshotBytes() {
			return retained;
		}

		long meshBuilds() {
			return meshesBuilt;
		}
	}

	/**
	 * Ties a Bake to the generation counter value taken when it was prepared.
	 */
	private record Prepared(long generation, Bake bake) {}

	/**
	 * Increases on every prepare, so completed() can refuse a bake older than the active one.
	 */
	private static final AtomicLong GENERATION = new AtomicLong();

	/**
	 * Null until the first bake has completed.
	 */
	public static NativeReaderRenderer.Bake currentReaderBake() {
		var current = active;
		return current == null ? null : current.bake().readers;
	}

	/**
	 * Guava weakKeys compares keys by identity, so each bakery object matches only itself; at most
	 * two bakes wait here and an unused one is released with its bakery.
	 */
	private static final Cache<Object, Prepared> PENDING = CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
	private static volatile Prepared active;

	/**
	 * Skips the bake when neither door block is registered, unless one of the two render-check
	 * environment variables is "true". The Bake is built here in full, so a missing model fails
	 * during model baking.
	 */
	static void prepare(Object bakery, Map<ModelResourceLocation, BakedModel> models,
			Function<Material, TextureAtlasSprite> textures, NativeFlatWallModel.Bake materials) {
		if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
				"evmevel", "programmable_door")) && !BuiltInRegistries.BLOCK.containsKey(
				ResourceLocation.fromNamespaceAndPath("evmevel", "large_programmable_door"))
				&& !"true".equals(System.getenv("VANDOR_DOOR_RENDER_CHECK"))
				&& !"true".equals(System.getenv("VANDOR_LARGE_DOOR_RENDER_CHECK")))
			return;
		PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), new Bake(
				id -> models.get(ModelResourceLocation.standalone(ResourceLocation.parse(id))),
				textures, materials)));
	}

	/**
	 * Synchronized so two completions cannot interleave the generation check and the swap. The
	 * pending entry is always removed; it becomes active only when newer, and NativeDoorTerrain is
	 * cleared before the switch.
	 */
	@SubscribeEvent
	public static synchronized void completed(ModelEvent.BakingCompleted event) {
		var prepared = PENDING.getIfPresent(event.getModelBakery());
		PENDING.invalidate(event.getModelBakery());
		if (prepared != null && (active == null || prepared.generation() > active.generation())) {
			NativeDoorTerrain.clear();
			active = prepared;
		}
	}

	/**
	 * Sampled with the pause flag, so every door animation reads the same visual time.
	 */
	private static final VisualClock CLOCK = new VisualClock();
	// Weak keys avoid retaining unloaded levels.
	private static final Map<Object, LinkedHashMap<BlockPos, DoorAnimation>> ANIMATIONS = new WeakHashMap<>();

	/**
	 * Default animation lengths: 12 for large doors, 9 for small ones.
	 */
	static float pose(Object world, BlockPos pos, boolean open, double time, boolean large) {
		int duration = large ? 12 : 9;
		return pose(world, pos, open, time, duration, duration);
	}

	private static float pose(Object world, BlockPos pos, boolean open, double time,
			int opening, int closing) {
		// Access-ordered LinkedHashMap (third argument true), so the first key is the least
		// recently used position and the 1024 cap below evicts it.
		var map = ANIMATIONS.computeIfAbsent(world,
				ignored -> new LinkedHashMap<>(32, 0.75f, true));
		var animation = map.get(pos);
		// A changed opening or closing duration replaces the animation, restarting its state;
		// immutable() keeps a mutable BlockPos passed in from changing the key later.
		if (animation == null || animation.duration() != opening || animation.closingDuration() != closing) {
			animation = new DoorAnimation(opening, closing);
			map.put(pos.immutable(), animation);
			if (map.size() > 1024)
				map.remove(map.keySet().iterator().next());
		}
		return (float) animation.sample(open, time);
	}

	public static boolean terrainVisible(NativeProgrammableDoorEntity tile) {
		return NativeDoorTerrain.visible(tile);
	}

	/**
	 * Animations, reader clocks and large fallbacks are dropped only for the given world, but
	 * terrain state is cleared globally.
	 */
	public static void clear(Object world) {
		NativeDoorTerrain.clear();
		ANIMATIONS.remove(world);
		NativeReaderVisualClock.clear(world);
		LARGE_FALLBACKS.keySet().removeIf(tile -> tile.getLevel() == world);
	}

	/**
	 * Registered on the game bus, unlike the outer class, because level unload events are fired
	 * there; server levels are ignored.
	 */
	@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
	public static final class Lifecycle {
		@SubscribeEvent
		public static void unload(LevelEvent.Unload event) {
			if (event.getLevel().isClientSide())
				clear(event.getLevel());
		}
	}

	/**
	 * Five pose values read by emit as x, y, px, pz and angle; NO_MOTION is all zeros for fixed
	 * frames, and POSE is a per-thread buffer reused by each draw and overwritten by
	 * DoorRenderPose.write.
	 */
	private static final double[] NO_MOTION = new double[5];
	private static final ThreadLocal<double[]> POSE = ThreadLocal.withInitial(() -> new double[5]);

	@Override
	public void render(NativeProgrammableDoorEntity tile, float partial, PoseStack poses,
			MultiBufferSource buffers, int light, int overlay) {
		// Reads the volatile bake once so one render never mixes two bakes.
		var current = active;
		if (current == null || tile.getLevel() == null)
			return;
		var bake = current.bake();
		if (tile instanceof NativeLargeDoorEntity large) {
			renderLarge(bake, large, poses, buffers, light, overlay);
			return;
		}
		var visual = tile.doorVisual();
		var state = visual.state();
		// Draws only from the lower half, and leaves large visuals to their own entity, so a door
		// is not drawn twice.
		if (visual.large() || state.getValue(NativeProgrammableDoorBlock.HALF) != DoubleBlockHalf.LOWER)
			return;
		var cfg = visual.settings();
		var face = state.getValue(NativeProgrammableDoorBlock.FACING);
		boolean paired = state.getValue(NativeProgrammableDoorBlock.PAIRED);
		// A LEFT hinge selects the right-hand mesh.
		boolean right = state.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT;
		double time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
		var owner = tile.getBlockPos();
		boolean open = NativeDoorTerrain.animationTarget(tile, visual,
				state.getValue(NativeProgrammableDoorBlock.OPEN));
		float progress = pose(tile.getLevel(), owner, open, time,
				cfg.openingTicks(false), cfg.closingTicks(false));
		// Only resting, plain doors may be baked into terrain.
		boolean eligible = !cfg.iris() && !cfg.diagonalFrame() && !visual.recovery() && cfg.securityMode() == 0 && cfg.panelMode() != 2
				&& progress == (state.getValue(NativeProgrammableDoorBlock.OPEN) ? 1f : 0f);
		var draw = bake.draw(visual);
		var motion = POSE.get();
		DoorRenderPose.write(cfg.door().sliding, cfg.door().framed, paired, right,
				cfg.door().direction, progress, 1, motion);
		double depth = SpaceDoorData.positionOffset(cfg.door().sliding, cfg.door().framed,
				cfg.door().hinges, cfg.depth());
		// Opaque glass joins the solid quad list and other glass goes to its own layer. When
		// terrain covers the door, only the body is skipped; the keypad or reader is still drawn
		// every frame.
		boolean covered = NativeDoorTerrain.covered(tile, visual, eligible, () -> {
			var quads = new ArrayList<BakedQuad>();
			draw.fixed().mesh().terrain(quads, face, depth, NO_MOTION, 1, 0);
			draw.leaf().mesh().terrain(quads, face, depth, motion, 1, 0);
			var glass = new ArrayList<BakedQuad>();
			if (draw.pane() != null)
				draw.pane().mesh().terrain(draw.pane().opaque() ? quads : glass, face, depth, motion, 1, 0);
			return new NativeDoorTerrain.Layers(quads, glass);
		});
		if (!covered)
			renderBody(bake, draw, cfg, paired, right, face, progress, depth, 1, 1, 1,
					motion, poses, buffers, light, overlay);
		panels(bake, draw, visual, tile.getLevel(), owner, face, depth, time, visual.side(), 1,
				poses, buffers, light, overlay);
	}

	/**
	 * Draws a door carried by a vehicle, keying its animation by the craft object and position
	 * rather than by a level.
	 */
	public static void renderCarried(NativeVehicleMechanisms.Door door, Object craft, BlockPos pos,
			PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
		var current = active;
		if (current == null) return;
		var visual = door.visual();
		var settings = visual.settings();
		double time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
		float progress = pose(craft, pos, door.open(), time, settings.openingTicks(visual.large()),
				settings.closingTicks(visual.large()));
		if (visual.large())
			renderLargeGroup(current.bake(), visual, craft, pos, progress, time, poses, buffers, light, overlay,
					door.horizontal(), door.columns(), door.rows());
		else
			renderAt(current.bake(), visual, craft, pos, progress, time, poses, buffers, light, overlay);
	}

	/**
	 * Same body and panel path as render() for a small door, without the terrain option.
	 */
	static void renderAt(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses,
			MultiBufferSource buffers, int light, int overlay) {
		var cfg = visual.settings();
		var state = visual.state();
		var face = state.getValue(NativeProgrammableDoorBlock.FACING);
		boolean paired = state.getValue(NativeProgrammableDoorBlock.PAIRED);
		boolean right = state.getValue(NativeProgrammableDoorBlock.HINGE) == DoorHingeSide.LEFT;
		var draw = bake.draw(visual);
		var motion = POSE.get();
		DoorRenderPose.write(cfg.door().sliding, cfg.door().framed, paired, right,
				cfg.door().direction, progress, 1, motion);
		double depth = SpaceDoorData.positionOffset(cfg.door().sliding, cfg.door().framed,
				cfg.door().hinges, cfg.depth());
		renderBody(bake, draw, cfg, paired, right, face, progress, depth, 1, 1, 1,
				motion, poses, buffers, light, overlay);
		panels(bake, draw, visual, world, owner, face, depth, time, visual.side(), 1, poses, buffers, light, overlay);
	}

	static void renderLargeAt(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses, MultiBufferSource buffers,
			int light, int overlay) {
		renderLargeAt(bake, visual, world, owner, progress, time, poses, buffers, light, overlay, false);
	}

	static void renderLargeAt(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses, MultiBufferSource buffers,
			int light, int overlay, boolean horizontal) {
		renderLargeAt(bake, visual, world, owner, progress, time, poses, buffers, light, overlay, horizontal, 1, 1);
	}

	static void renderLargeAt(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses, MultiBufferSource buffers,
			int light, int overlay, boolean horizontal, int columns, int rows) {
		renderLargeAt(bake, visual, world, owner, progress, time, poses, buffers, light, overlay, horizontal, columns, rows, true);
	}

	/**
	 * Rotates the whole assembly once, then draws two hands, shifting the right hand by size (1.5)
	 * along x. body false skips the leaf and frame meshes, for when terrain already holds them,
	 * but keypads are still drawn.
	 */
	private static void renderLargeAt(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses, MultiBufferSource buffers,
			int light, int overlay, boolean horizontal, int columns, int rows, boolean body) {
		var cfg = visual.settings();
		var facing = visual.state().getValue(NativeProgrammableDoorBlock.FACING);
		double size = 1.5;
		double depth = SpaceDoorData.positionOffset(cfg.door().sliding, cfg.door().framed,
				cfg.door().hinges, cfg.depth());
		poses.pushPose();
		try {
			poses.mulPose(largeOrientation(facing, horizontal));
			for (int hand = 0; hand < 2; hand++) {
				boolean right = hand != 0;
				// Looks up the Draw again for each hand; the second call hits the snapshot stored
				// by the first.
				var draw = bake.draw(visual, right, columns, rows);
				var motion = POSE.get();
				DoorRenderPose.write(cfg.door().sliding, cfg.door().framed, true, right, cfg.door().direction,
						progress, size, motion);
				poses.pushPose();
				try {
					poses.translate(hand * size, 0.0, 0.0);
					if (body)
						renderBody(bake, draw, cfg, true, right, Direction.SOUTH, progress, depth, size, columns, rows,
								motion, poses, buffers, light, overlay);
					// The pad side follows the hand that owns the pad, so the reader faces outward
					// on either side.
					var side = draw.pad() == null ? SpaceDoorControlPanel.Side.NONE
							: right ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.LEFT;
					panels(bake, draw, visual, world, owner, Direction.SOUTH, depth, time, side, size,
							poses, buffers, light, overlay);
				} finally {
					poses.popPose();
				}
			}
		} finally {
			poses.popPose();
		}
	}

	/**
	 * Order: fixed frame without motion, iris or diagonal artwork in facing space, then leaf and
	 * pane, each either as split panels or as one mesh moved by the pose.
	 */
	private static void renderBody(Bake bake, Draw draw, NativeDoorSettings cfg, boolean paired,
			boolean right, Direction face, float progress, double depth, double size, int columns, int rows,
			double[] motion, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
		if (draw.fixed() != null)
			emit(draw.fixed(), poses.last(), buffers, face, depth, light, overlay, null, size);
		if (cfg.iris() || cfg.diagonalFrame()) {
			poses.pushPose();
			try {
				poses.mulPose(FACING[face.get3DDataValue()]);
				bake.irisArtwork.render(bake, cfg, paired, right, progress, columns, rows, size, depth, poses.last(),
						buffers, light, overlay);
			} finally {
				poses.popPose();
			}
		}
		if (draw.leaf() != null) {
			if (draw.leaf().panels() != null)
				emitSplit(draw.leaf(), cfg, progress, size, poses.last(), buffers,
						depth, light, overlay);
			else {
				if (size > 1.0)
					lastLeafAcross = columns;
				emit(draw.leaf(), poses.last(), buffers, face, depth, light, overlay, motion, size, columns);
			}
		}
		if (draw.pane() != null) {
			if (draw.pane().panels() != null)
				emitSplit(draw.pane(), cfg, progress, size, poses.last(), buffers,
						depth, light, overlay);
			else
				emit(draw.pane(), poses.last(), buffers, face, depth, light, overlay,
						motion, size, columns);
		}
	}

	/**
	 * UP and DOWN have no matrix in either table, so only horizontal facings may reach this.
	 */
	private static Matrix4f largeOrientation(Direction facing, boolean horizontal) {
		return horizontal ? HORIZONTAL[facing.get3DDataValue()] : FACING[facing.get3DDataValue()];
	}

	/**
	 * processInPlace rewrites vertex positions in place; each quad is then rebuilt with its
	 * direction rotated by the same matrix so culling and shading match the new orientation.
	 */
	private static void orientTerrain(List<BakedQuad> quads, Matrix4f matrix, IQuadTransformer transform) {
		quads.replaceAll(quad -> {
			transform.processInPlace(quad);
			var face = Direction.rotate(matrix, quad.getDirection());
			return new BakedQuad(quad.getVertices(), quad.getTintIndex(), face, quad.getSprite(),
					quad.isShade(), quad.hasAmbientOcclusion());
		});
	}

	/**
	 * Unsplit parts are moved by the pose; split parts are moved panel by panel, each by its own
	 * shift at the current travel scaled by size, with glass opacity from its material and tint.
	 */
	private static void terrainLeaf(Part part, List<BakedQuad> quads, Direction facing, double depth,
			double[] motion, double size, double offset, NativeDoorSettings cfg, double progress) {
		if (part.panels() == null) {
			part.mesh().terrain(quads, facing, depth, motion, size, offset);
			return;
		}
		var split = DoorPanelSplit.forDirection(cfg.door().direction);
		double travel = DoorPanelSplit.travel(progress, cfg.door().framed, size);
		float opacity = part.pane() && cfg.glass().material != -2
				? GlassRenderPolicy.opacity(cfg.glass().material, cfg.glass().tint) : 1f;
		for (int i = 0; i < part.panels().length; i++) {
			double[] slide = { size * split.shiftX(i, travel), size * split.shiftY(i, travel), 0, 0, 0 };
			part.panels()[i].terrain(quads, facing, depth, slide, size, offset, opacity);
		}
	}

	/**
	 * Same panel shifts as terrainLeaf for direct drawing; panels without unlit diffuse quads are
	 * skipped, and face is always SOUTH because the caller has already applied the facing
	 * rotation.
	 */
	private static void emitSplit(Part part, NativeDoorSettings cfg, double progress, double size,
			PoseStack.Pose pose, MultiBufferSource buffers, double depth, int light, int overlay) {
		var split = DoorPanelSplit.forDirection(cfg.door().direction);
		double travel = DoorPanelSplit.travel(progress, cfg.door().framed, size);
		float opacity = part.pane() && cfg.glass().material != -2
				? GlassRenderPolicy.opacity(cfg.glass().material, cfg.glass().tint) : 1f;
		var layer = part.pane()
				? part.opaque() ? Layers.OPAQUE_PANE : Layers.PANE
				: NativePanelPlaybackRenderer.frameRenderType();
		for (int panel = 0; panel < part.panels().length; panel++) {
			var mesh = part.panels()[panel];
			if (!mesh.hasDiffuse(false))
				continue;
			mesh.emit(pose, buffers.getBuffer(layer), Direction.SOUTH, depth, light, overlay,
					size * split.shiftX(panel, travel), size * split.shiftY(panel, travel),
					0, 0, 0, size, 0, opacity, false);
		}
	}

	/**
	 * Inputs a fallback visual was built from, compared by reference so an unchanged tile reuses
	 * the same Visual and keeps hitting the Bake's identity-keyed snapshots.
	 */
	private record Fallback(NativeDoorSettings settings, BlockState state,
			NativeDoorCredentialService.Projection readers, boolean recovery,
			NativeProgrammableDoorEntity.Visual visual) {}

	/**
	 * Weak keys drop entries for unloaded tiles; past 1024 an entry in WeakHashMap iteration order
	 * is removed, which is not necessarily the oldest.
	 */
	private static final Map<NativeLargeDoorEntity, Fallback> LARGE_FALLBACKS = new WeakHashMap<>();

	/**
	 * Builds a Visual for a large tile without projected geometry, forcing a paired, RIGHT-hinged
	 * lower-half state. setValue returns the block's shared state instances, so the reference
	 * check on state holds while properties are unchanged. The panel goes on the right for sliding
	 * doors and the left for hinged ones.
	 */
	private static NativeProgrammableDoorEntity.Visual largeFallback(NativeLargeDoorEntity tile) {
		var settings = tile.settings();
		var state = tile.getBlockState()
				.setValue(NativeProgrammableDoorBlock.PAIRED, true)
				.setValue(NativeProgrammableDoorBlock.HINGE, DoorHingeSide.RIGHT)
				.setValue(NativeProgrammableDoorBlock.HALF, DoubleBlockHalf.LOWER);
		var readers = tile.readerProjection();
		boolean recovery = tile.placementRecovery();
		var old = LARGE_FALLBACKS.get(tile);
		if (old != null && old.settings() == settings && old.state() == state
				&& old.readers() == readers && old.recovery() == recovery)
			return old.visual();
		var side = settings.door().panel
				? settings.door().sliding ? SpaceDoorControlPanel.Side.RIGHT : SpaceDoorControlPanel.Side.LEFT
				: SpaceDoorControlPanel.Side.NONE;
		var visual = new NativeProgrammableDoorEntity.Visual(settings, state, side, true, recovery, readers);
		LARGE_FALLBACKS.put(tile, new Fallback(settings, state, readers, recovery, visual));
		if (LARGE_FALLBACKS.size() > 1024) LARGE_FALLBACKS.remove(LARGE_FALLBACKS.keySet().iterator().next());
		return visual;
	}

	/**
	 * A tile that does not render the assembly retires its terrain entry and draws nothing.
	 */
	private static void renderLarge(Bake bake, NativeLargeDoorEntity tile, PoseStack poses,
			MultiBufferSource buffers, int light, int overlay) {
		if (!tile.rendersAssembly()) {
			NativeDoorTerrain.retire(tile);
			return;
		}
		var projection = tile.largeVisual();
		var geometry = projection == null ? null : projection.geometry();
		var visual = geometry == null ? largeFallback(tile) : projection.shared();
		double time = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
		var cfg = visual.settings();
		boolean open = NativeDoorTerrain.animationTarget(tile, visual,
				visual.state().getValue(NativeProgrammableDoorBlock.OPEN));
		float progress = pose(tile.getLevel(), tile.getBlockPos(), open, time,
				cfg.openingTicks(true), cfg.closingTicks(true));
		// Beyond the small-door rules, terrain is allowed only with projected 1x1 geometry and
		// joining disabled.
		boolean eligible = !cfg.iris() && !cfg.diagonalFrame() && geometry != null
				&& geometry.columns() == 1 && geometry.rows() == 1 && !tile.joinEnabled()
				&& !visual.recovery() && cfg.securityMode() == 0 && cfg.panelMode() != 2
				&& progress == (visual.state().getValue(NativeProgrammableDoorBlock.OPEN) ? 1f : 0f);
		boolean covered = NativeDoorTerrain.covered(tile, visual, eligible, () -> {
			var quads = new ArrayList<BakedQuad>();
			var glass = new ArrayList<BakedQuad>();
			double size = 1.5;
			var facing = visual.state().getValue(NativeProgrammableDoorBlock.FACING);
			double depth = SpaceDoorData.positionOffset(cfg.door().sliding, cfg.door().framed,
					cfg.door().hinges, cfg.depth());
			boolean horizontal = tile.isHorizontal();
			// Horizontal doors are built facing SOUTH and then turned flat as a whole by
			// orientTerrain.
			var meshFace = horizontal ? Direction.SOUTH : facing;
			for (int hand = 0; hand < 2; hand++) {
				boolean right = hand != 0;
				var draw = bake.draw(visual, right, 1, 1);
				double offset = hand * size;
				draw.fixed().mesh().terrain(quads, meshFace, depth, NO_MOTION, size, offset);
				var motion = new double[5];
				DoorRenderPose.write(cfg.door().sliding, cfg.door().framed, true, right,
						cfg.door().direction, progress, size, motion);
				terrainLeaf(draw.leaf(), quads, meshFace, depth, motion, size, offset, cfg, progress);
				if (draw.pane() != null)
					terrainLeaf(draw.pane(), draw.pane().opaque() ? quads : glass, meshFace, depth,
							motion, size, offset, cfg, progress);
			}
			if (horizontal) {
				var matrix = largeOrientation(facing, true);
				var rotation = QuadTransformers.applying(new Transformation(matrix));
				orientTerrain(quads, matrix, rotation);
				orientTerrain(glass, matrix, rotation);
			}
			return new NativeDoorTerrain.Layers(quads, glass);
		});
		// Multi-block groups always draw directly through renderLargeGroup with the body included.
		if (geometry != null && (geometry.columns() != 1 || geometry.rows() != 1)) {
			renderLargeGroup(bake, visual, tile.getLevel(), tile.getBlockPos(), progress, time,
					poses, buffers, light, overlay, tile.isHorizontal(), geometry.columns(), geometry.rows());
			return;
		}
		renderLargeAt(bake, visual, tile.getLevel(), tile.getBlockPos(), progress, time, poses, buffers,
				light, overlay, tile.isHorizontal(), 1, 1, !covered);
	}

	/**
	 * Projects a unit box through LargeDoorJoin for the facing, orientation and group size, then
	 * translates and scales the pose to that box so the unit-space assembly fills the group.
	 */
	private static void renderLargeGroup(Bake bake, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, float progress, double time, PoseStack poses, MultiBufferSource buffers,
			int light, int overlay, boolean horizontal, int columns, int rows) {
		var facing = visual.state().getValue(NativeProgrammableDoorBlock.FACING);
		var box = LargeDoorJoin.project(AABB::new, facing.get2DDataValue(), horizontal, columns, rows,
				0, 0, 0, 1, 1, 1);
		poses.pushPose();
		try {
			poses.translate(box.minX, box.minY, box.minZ);
			poses.scale((float) box.getXsize(), (float) box.getYsize(), (float) box.getZsize());
			renderLargeAt(bake, visual, world, owner, progress, time, poses, buffers, light, overlay, horizontal, columns, rows);
		} finally {
			poses.popPose();
		}
	}

	/**
	 * PANE and OPAQUE_PANE carry unlit glass; LIT_BODY and LIT_PANE carry the second diffuse set
	 * that emit selects with true.
	 */
	private static final class Layers {
		static final RenderType PANE = NativePanelPlaybackRenderer.renderType(TextureAtlas.LOCATION_BLOCKS, false);
		static final RenderType OPAQUE_PANE = NativePanelPlaybackRenderer.renderType(TextureAtlas.LOCATION_BLOCKS, true);
		static final RenderType LIT_BODY = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
		static final RenderType LIT_PANE = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
	}

	private static void emit(Part part, PoseStack.Pose pose, MultiBufferSource buffers, Direction face,
			double depth, int light, int overlay, double[] motion, double size) {
		emit(part, pose, buffers, face, depth, light, overlay, motion, size, 1);
	}

	/**
	 * A null motion draws the part at rest. Each mesh can emit twice: its false diffuse set in the
	 * pane or frame layer, then its true set in the lit layer chosen by opacity.
	 */
	private static void emit(Part part, PoseStack.Pose pose, MultiBufferSource buffers, Direction face,
			double depth, int light, int overlay, double[] motion, double size, double across) {
		double x = motion == null ? 0 : motion[0], y = motion == null ? 0 : motion[1];
		double px = motion == null ? 0 : motion[2], pz = motion == null ? 0 : motion[3];
		double angle = motion == null ? 0 : motion[4];
		var layer = part.pane()
				? part.opaque() ? Layers.OPAQUE_PANE : Layers.PANE
				: NativePanelPlaybackRenderer.frameRenderType();
		if (part.mesh().hasDiffuse(false))
			part.mesh().emit(pose, buffers.getBuffer(layer), face, depth, light, overlay,
					x, y, px, pz, angle, size, 0, 1, false, across);
		if (part.mesh().hasDiffuse(true))
			part.mesh().emit(pose, buffers.getBuffer(part.opaque() ? Layers.LIT_BODY : Layers.LIT_PANE),
					face, depth, light, overlay, x, y, px, pz, angle, size, 0, 1, true, across);
	}

	/**
	 * Facing matrices map the unit cell onto itself: NORTH sends (x, z) to (1 - x, 1 - z), EAST to
	 * (z, 1 - x) and WEST to (1 - z, x); SOUTH is identity.
	 */
	private static final Matrix4f[] FACING = new Matrix4f[6];
	private static final Matrix4f[] HORIZONTAL = new Matrix4f[6];
	public static volatile int lastLeafAcross;
	public static volatile double[] lastGlassScale;
	static {
		FACING[Direction.SOUTH.get3DDataValue()] = new Matrix4f();
		FACING[Direction.NORTH.get3DDataValue()] = new Matrix4f().m00(-1).m22(-1).m30(1).m32(1);
		FACING[Direction.EAST.get3DDataValue()] = new Matrix4f().m00(0).m20(1).m02(-1).m22(0).m32(1);
		FACING[Direction.WEST.get3DDataValue()] = new Matrix4f().m00(0).m20(-1).m02(1).m22(0).m30(1);
		// Horizontal variants apply a 90-degree turn about X and a lift of 1 before the facing:
		// (x, y, z) becomes (x, 1 - z, y), so a door's height runs along z at the top of the cell,
		// e.g. (x, 1, 0) lands at (x, 1, 1).
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			int id = facing.get3DDataValue();
			HORIZONTAL[id] = new Matrix4f(FACING[id]).translate(0, 1, 0).rotate(Axis.XP.rotationDegrees(90));
		}
	}

	/**
	 * Does nothing without a pad. panelMode 2 draws a second copy mirrored through the middle of
	 * the block depth (z becomes 1 - z). securityMode above 0 swaps the keypad for a reader facing
	 * outward from the pad's side.
	 */
	private static void panels(Bake bake, Draw draw, NativeProgrammableDoorEntity.Visual visual, Object world,
			BlockPos owner, Direction face, double depth, double time, SpaceDoorControlPanel.Side side, double size,
			PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
		if (draw.pad() == null)
			return;
		var cfg = visual.settings();
		poses.pushPose();
		try {
			poses.mulPose(FACING[face.get3DDataValue()]);
			for (int index = 0; index < (cfg.panelMode() == 2 ? 2 : 1); index++) {
				poses.pushPose();
				try {
					if (index != 0) {
						poses.translate(0, 0, 1);
						poses.scale(1, 1, -1);
					}
					if (cfg.securityMode() > 0) {
						var normal = side == SpaceDoorControlPanel.Side.LEFT ? Direction.EAST : Direction.WEST;
						// Centres the reader on the pad: x from the pad's outer edge in sixteenths
						// scaled by size, y from 36/32 of size plus the panel's vertical offset, z
						// as the midpoint of z0 and z1 plus the door depth.
						double cx = (side == SpaceDoorControlPanel.Side.LEFT
								? SpaceDoorControlPanel.x1(side) : SpaceDoorControlPanel.x0(side)) * size / 16.0;
						double cy = 36.0 * size / 32.0 + SpaceDoorControlPanel.verticalOffset(size);
						double cz = (SpaceDoorControlPanel.z0(cfg.door().sliding, cfg.depth() == 2)
								+ SpaceDoorControlPanel.z1(cfg.door().sliding, cfg.depth() == 2)) / 32.0 + depth;
						poses.translate(cx, cy, cz);
						poses.scale((float) (0.5 * size), (float) (0.5 * size), (float) (0.5 * size));
						// Scales the reader to half the door size and centres its cube; an EAST
						// normal (stepX 1) leaves x unshifted, WEST shifts it by -1.
						poses.translate(-0.5 + normal.getStepX() * 0.5, -0.5, -0.5);
						var target = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
						bake.readers.frame(false, normal, 0, poses.last(), target, light, overlay, false);
						bake.readers.frame(false, normal, 0, poses.last(), target, light, overlay, true);
						// Reader side and clock are indexed by copy, so the mirrored second copy
						// gets its own reader state.
						var reader = visual.readers().side(index);
						var clock = NativeReaderVisualClock.sampleAt(world, owner, index, reader.visual(),
								reader.motion(), time);
						NativeReaderRenderer.contents(reader.visual(), reader.motion(), clock.age(), clock.rejected(),
								normal, 0, poses, buffers, light, overlay);
					} else {
						draw.pad().emit(poses.last(), buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType()),
								Direction.SOUTH, depth, light, overlay, 0, 0, 0, 0, 0, size, 0, 1, false);
					}
				} finally {
					poses.popPose();
				}
			}
		} finally {
			poses.popPose();
		}
	}

	@Override
	public boolean shouldRenderOffScreen(NativeProgrammableDoorEntity tile) {
		// Only assembled large doors may draw while their own block is off screen.
		return tile instanceof NativeLargeDoorEntity large && large.rendersAssembly();
	}

	@Override
	public AABB getRenderBoundingBox(NativeProgrammableDoorEntity tile) {
		var p = tile.getBlockPos();
		if (tile instanceof NativeLargeDoorEntity large) {
			var geometry = large.largeVisual();
			var limits = geometry == null ? null : geometry.geometry();
			// Large boxes scale with the larger group dimension: width 1 spans -4 to +5 in x and z
			// and -3 to +7 in y around the position.
			int width = limits == null ? 1 : Math.max(limits.columns(), limits.rows());
			return new AABB(p.getX() - 4 * width, p.getY() - 3 * width, p.getZ() - 4 * width,
					p.getX() + 4 * width + width, p.getY() + 6 * width + width, p.getZ() + 4 * width + width);
		}
		var settings = tile.doorVisual().settings();
		// Irises get four blocks in every direction; for other doors a non-zero direction extends
		// the box two blocks below and four above.
		if (settings.iris()) return new AABB(p).inflate(4D);
		boolean vertical = settings.door().direction != 0;
		return new AABB(p.getX() - 1, p.getY() - (vertical ? 2 : 0), p.getZ() - 1,
				p.getX() + 2, p.getY() + (vertical ? 4 : 2), p.getZ() + 2);
	}
}
