// Stand-in for the NeoForge 21.1 client (no registry serves it): the client events its start fires, its first resource load, and one drawn frame kept as recorded buffers.
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import org.joml.Matrix4f;

/**
 * The client's part of starting, as NeoForge's client does it: the sprite source types registered, the pack finders
 * asked and their packs opened over the class path's resources, client extensions, render buffers and reload listeners
 * registered, the renderers registered, then the first resource load (the block atlas's sprite sources run; the models
 * of every block state, item and additional model baked from the model files, handed to the mod to wrap, baking
 * completed; shaders; the renderers made with a context; the reload listeners run).
 * Then draw: one frame, each part drawn into buffers that keep what was drawn.
 */
final class StandInClient {
    private static final RandomSource RANDOM = RandomSource.create(42L);
    private final Minecraft mc;
    private final IEventBus modBus;
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();
    private final FaceBakery faces = new FaceBakery();
    private Function<Material, TextureAtlasSprite> sprites;

    StandInClient(Minecraft mc, IEventBus modBus) {
        this.mc = mc;
        this.modBus = modBus;
    }

    /**
     * An exception from any handler is reported and the start goes on, where NeoForge's loader
     * turns a failing mod bus event into a loading error that stops the start.
     */
    private boolean post(Event event, String what) {
        try {
            modBus.post(event);
            return true;
        } catch (Throwable t) {
            StandInLauncher.report("  " + what + " failed: ", t);
            return false;
        }
    }

    void start() {
        RegisterSpriteSourceTypesEvent spriteSources = new RegisterSpriteSourceTypesEvent();
        if (post(spriteSources, "RegisterSpriteSourceTypesEvent")) System.out.println("  RegisterSpriteSourceTypesEvent: " + spriteSources.getTypes().size() + " sprite source types " + spriteSources.getTypes().keySet());
        // The pack repository: the class path's resources, then each pack a finder adds, opened.
        List<PackResources> packs = new ArrayList<>(classPathPacks());
        AddPackFindersEvent finders = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
        if (post(finders, "AddPackFindersEvent")) {
            List<String> found = new ArrayList<>();
            // Every pack a finder adds is opened and used whatever its selection, where the game
            // enables only the packs that are required or selected.
            for (Pack pack : finders.getPacks()) {
                PackResources opened = pack.open();
                packs.add(opened);
                List<String> served = new ArrayList<>();
                for (String namespace : opened.getNamespaces(PackType.CLIENT_RESOURCES))
                    opened.listResources(PackType.CLIENT_RESOURCES, namespace, "", (id, resource) -> served.add(id + served(id, resource)));
                found.add("    pack " + pack.getId() + " \"" + pack.getTitle().getString() + "\" serves " + served.size() + " resources" + (served.isEmpty() ? "" : ": " + String.join(", ", served)));
            }
            System.out.println("  AddPackFindersEvent: " + found.size() + " packs found and opened");
            found.forEach(System.out::println);
        }
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        mc.resourceManager = resources;
        if (post(new RegisterClientExtensionsEvent(), "RegisterClientExtensionsEvent")) System.out.println("  RegisterClientExtensionsEvent");
        RegisterRenderBuffersEvent buffers = new RegisterRenderBuffersEvent();
        if (post(buffers, "RegisterRenderBuffersEvent")) System.out.println("  RegisterRenderBuffersEvent: " + buffers.getRenderTypes().size() + " render buffers");
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        if (post(reload, "RegisterClientReloadListenersEvent")) System.out.println("  RegisterClientReloadListenersEvent: " + reload.getListeners().size() + " reload listeners");
        if (post(new EntityRenderersEvent.RegisterRenderers(), "EntityRenderersEvent.RegisterRenderers"))
            System.out.println("  EntityRenderersEvent.RegisterRenderers: " + EntityRenderersEvent.blockEntityRenderers().size() + " block entity and "
                    + EntityRenderersEvent.entityRenderers().size() + " entity renderers");
        // The first resource load: the block atlas, models, shaders, renderers, then the mod's own listeners.
        try {
            stitch(resources, spriteSources.getTypes());
        } catch (Throwable t) {
            // As in the game, an atlas that fails to load fails the resource load, and the start with it.
            StandInLauncher.report("  the block atlas failed: ", t);
            if (t.getCause() != null) System.out.println("    caused by " + t.getCause());
            System.out.println("the client's start failed");
            System.exit(1);
        }
        try {
            bake(resources);
        } catch (Throwable t) {
            StandInLauncher.report("  the model bake failed: ", t);
        }
        RegisterShadersEvent shaders = new RegisterShadersEvent(resources);
        if (post(shaders, "RegisterShadersEvent")) System.out.println("  RegisterShadersEvent: " + shaders.loaded().size() + " shaders read " + shaders.loaded());
        makeRenderers();
        for (PreparableReloadListener listener : reload.getListeners()) {
            try {
                // Preparation and application both run on this thread, one listener after another,
                // where the game prepares on background workers and applies on the render thread.
                listener.reload(resources, Runnable::run, Runnable::run).join();
                System.out.println("  reload listener " + listener.getName() + " ran");
            } catch (Throwable t) {
                StandInLauncher.report("  reload listener " + listener.getName() + " failed: ", t);
            }
        }
    }

    /**
     * The block atlas as the game loads it: the sources that every pack's atlases/blocks.json lists, in pack order,
     * each decoded by the codec of its type and run into one output (a later name replaces an earlier one), then each
     * sprite loaded from its resource and stitched. Only the types the mod registered run here; the atlas answers any
     * other sprite name with a blank sprite.
     */
    private void stitch(ResourceManager resources, Map<ResourceLocation, SpriteSourceType> types) throws IOException {
        Map<ResourceLocation, SpriteSource.SpriteSupplier> sprites = new LinkedHashMap<>();
        Map<ResourceLocation, String> from = new HashMap<>();
        Map<String, Integer> added = new LinkedHashMap<>();
        int listed = 0;
        for (Resource file : resources.getResourceStack(ResourceLocation.withDefaultNamespace("atlases/blocks.json"))) {
            JsonArray sources;
            try (var reader = file.openAsReader()) {
                sources = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("sources");
            }
            for (JsonElement entry : sources) {
                listed++;
                String name = entry.getAsJsonObject().get("type").getAsString();
                SpriteSourceType type = types.get(ResourceLocation.parse(name));
                if (type == null) continue;
                SpriteSource source = type.codec().codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, StandInLauncher.tag(entry)).getOrThrow();
                added.putIfAbsent(name, 0);
                source.run(resources, new SpriteSource.Output() {
                    public void add(ResourceLocation id, SpriteSource.SpriteSupplier supplier) {
                        SpriteSource.SpriteSupplier old = sprites.put(id, supplier);
                        if (old != null) old.discard();
                        from.put(id, name);
                    }

                    public void removeAll(Predicate<ResourceLocation> predicate) {
                        sprites.entrySet().removeIf(e -> {
                            if (!predicate.test(e.getKey())) return false;
                            e.getValue().discard();
                            return true;
                        });
                    }
                });
            }
        }
        SpriteResourceLoader loader = SpriteResourceLoader.create();
        int failed = 0;
        for (var e : sprites.entrySet()) {
            SpriteContents contents = e.getValue().apply(loader);
            if (contents == null) failed++;
            else {
                mc.stitch(TextureAtlas.LOCATION_BLOCKS, contents);
                added.merge(from.get(e.getKey()), 1, Integer::sum);
            }
        }
        System.out.println("  block atlas: " + listed + " sources listed, " + added.size() + " of the mod's types run" + (failed > 0 ? ", " + failed + " sprites not loaded" : ""));
        added.forEach((source, count) -> System.out.println("    " + source + ": " + count + " sprites"));
    }

    /** What a pack's resource holds, read as the game reads it: a PNG's size. */
    private static String served(ResourceLocation id, IoSupplier<InputStream> resource) {
        if (!id.getPath().endsWith(".png")) return "";
        try (InputStream in = resource.get()) {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(in);
            return image == null ? " (not an image)" : " (a " + image.getWidth() + "x" + image.getHeight() + " PNG)";
        } catch (IOException e) {
            return " (unreadable: " + e.getMessage() + ")";
        }
    }

    /** A pack over each folder or jar of the class path that holds assets/, as the mods' and the game's own resources. */
    private static List<PackResources> classPathPacks() {
        List<PackResources> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path path = Path.of(entry);
            try {
                Path root = path;
                if (Files.isRegularFile(path)) {
                    FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + path.toUri()), Map.of());
                    root = jar.getPath("/");
                    if (!Files.isDirectory(root.resolve("assets"))) {
                        jar.close();
                        continue;
                    }
                } else if (!Files.isDirectory(path.resolve("assets"))) continue;
                out.add(new FolderPack(new PackLocationInfo("file/" + path.getFileName(), Component.literal(path.getFileName().toString()), PackSource.BUILT_IN, Optional.empty()), root));
            } catch (IOException | RuntimeException e) {
                // not a readable folder or jar: no pack
            }
        }
        return out;
    }

    /** A pack of files under a root: assets/NAMESPACE/PATH. */
    private record FolderPack(PackLocationInfo location, Path root) implements PackResources {
        public IoSupplier<InputStream> getRootResource(String... elements) {
            Path file = root.resolve(String.join("/", elements));
            return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
        }

        public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
            Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
            return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
        }

        public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
            Path base = root.resolve(type.getDirectory()).resolve(namespace);
            Path folder = prefix.isEmpty() ? base : base.resolve(prefix);
            if (!Files.isDirectory(folder)) return;
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList())
                    output.accept(ResourceLocation.fromNamespaceAndPath(namespace, base.relativize(file).toString().replace('\\', '/')), IoSupplier.create(file));
            } catch (IOException e) {
                // an unreadable folder lists nothing
            }
        }

        public Set<String> getNamespaces(PackType type) {
            Set<String> out = new LinkedHashSet<>();
            try (Stream<Path> names = Files.list(root.resolve(type.getDirectory()))) {
                names.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                // no such folder
            }
            return out;
        }

        public void close() {
        }
    }

    // ---- the model bake ----

    /**
     * The models as the model manager loads them: each block state's model from its blockstate file (variants by their
     * properties, with x/y rotation), each item's inventory model, each additional model; a model file's parents
     * followed; each element's faces baked to quads on the atlas's sprites. Anything without a file is the missing model.
     */
    private void bake(ResourceManager resources) {
        sprites = material -> mc.getTextureAtlas(material.atlasLocation()).apply(material.texture());
        ModelEvent.RegisterAdditional additional = new ModelEvent.RegisterAdditional();
        if (post(additional, "ModelEvent.RegisterAdditional")) System.out.println("  ModelEvent.RegisterAdditional: " + additional.getModels().size() + " additional models");
        ModelBakery bakery = new ModelBakery();
        Map<ModelResourceLocation, BakedModel> baked = bakery.getBakedTopLevelModels();
        Map<String, BakedModel> byModel = new HashMap<>();
        BakedModel missing = missingModel();
        int fromFiles = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            JsonObject variants = json(resources, id.withPath("blockstates/" + id.getPath() + ".json"));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation key = BlockModelShaper.stateToModelLocation(id, state);
                // Only a blockstate file's "variants" are read, so a multipart blockstate file
                // leaves each of its states on the missing model; a variant's uvlock and its
                // weights in a list are ignored.
                JsonObject variant = variants == null || !variants.has("variants") ? null : variant(variants.getAsJsonObject("variants"), key.getVariant());
                BakedModel model = variant == null ? null : byModel.computeIfAbsent(variant.toString(), v -> bake(resources, ResourceLocation.parse(variant.get("model").getAsString()),
                        BlockModelRotation.by(variant.has("x") ? variant.get("x").getAsInt() : 0, variant.has("y") ? variant.get("y").getAsInt() : 0)));
                if (model != null) fromFiles++;
                baked.put(key, model != null ? model : missing);
            }
        }
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // An item model whose parents lead to builtin/generated bakes with no quads here,
            // since its layer textures are not turned into elements as the game does, yet it still
            // counts as from a model file.
            BakedModel model = bake(resources, id.withPath("item/" + id.getPath()), BlockModelRotation.X0_Y0);
            if (model != null) fromFiles++;
            baked.put(ModelResourceLocation.inventory(id), model != null ? model : missing);
        }
        for (ModelResourceLocation extra : additional.getModels()) {
            BakedModel model = bake(resources, extra.id(), BlockModelRotation.X0_Y0);
            if (model != null) fromFiles++;
            baked.put(extra, model != null ? model : missing);
        }
        System.out.println("  baked " + baked.size() + " models, " + fromFiles + " from model files, the rest the missing model");
        Map<ModelResourceLocation, BakedModel> before = new HashMap<>(baked);
        ModelEvent.ModifyBakingResult modify = new ModelEvent.ModifyBakingResult(baked, sprites, bakery);
        post(modify, "ModelEvent.ModifyBakingResult");
        Map<String, Integer> wrappers = new TreeMap<>();
        for (var e : baked.entrySet()) if (e.getValue() != before.get(e.getKey())) wrappers.merge(e.getValue().getClass().getSimpleName(), 1, Integer::sum);
        System.out.println("  ModelEvent.ModifyBakingResult: the mod wrapped " + wrappers.values().stream().mapToInt(Integer::intValue).sum() + " baked models " + wrappers);
        ModelManager manager = mc.modelManager;
        manager.setMissingModel(missing);
        manager.models().clear();
        manager.models().putAll(baked);
        mc.blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(manager));
        mc.itemRenderer = new ItemRenderer(manager);
        if (post(new ModelEvent.BakingCompleted(manager, baked, bakery), "ModelEvent.BakingCompleted")) System.out.println("  ModelEvent.BakingCompleted");
        mc.func_71407_l();
    }

    /** The variant whose conditions ("facing=north,lit=true", "" for any) the state's properties meet; the first of a list. */
    private static JsonObject variant(JsonObject variants, String properties) {
        Set<String> have = Set.of(properties.split(","));
        for (Map.Entry<String, JsonElement> e : variants.entrySet()) {
            if (!e.getKey().isEmpty() && !have.containsAll(List.of(e.getKey().split(",")))) continue;
            JsonElement v = e.getValue();
            return v.isJsonArray() ? v.getAsJsonArray().get(0).getAsJsonObject() : v.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject json(ResourceManager resources, ResourceLocation file) {
        Optional<Resource> found = resources.getResource(file);
        if (found.isEmpty()) return null;
        try (InputStream in = found.get().open()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            System.out.println("  model file " + file + " not read: " + e);
            return null;
        }
    }

    /** The model file with its parents' textures and elements where it has none of its own; null when there is no file. */
    private static JsonObject merged(ResourceManager resources, ResourceLocation model) {
        JsonObject own = json(resources, model.withPath("models/" + model.getPath() + ".json"));
        if (own == null) return null;
        JsonObject out = own.deepCopy();
        JsonObject textures = own.has("textures") ? own.getAsJsonObject("textures").deepCopy() : new JsonObject();
        // Only textures, elements and ambientocclusion pass down from parents, and at most 16
        // parents are followed; the game's models also take their display settings from their
        // parents.
        for (int depth = 0; own != null && own.has("parent") && depth < 16; depth++) {
            own = json(resources, ResourceLocation.parse(own.get("parent").getAsString()).withPrefix("models/").withSuffix(".json"));
            if (own == null) break;
            if (own.has("textures")) for (var e : own.getAsJsonObject("textures").entrySet()) if (!textures.has(e.getKey())) textures.add(e.getKey(), e.getValue());
            if (!out.has("elements") && own.has("elements")) out.add("elements", own.get("elements"));
            if (!out.has("ambientocclusion") && own.has("ambientocclusion")) out.add("ambientocclusion", own.get("ambientocclusion"));
        }
        out.add("textures", textures);
        return out;
    }

    private BakedModel bake(ResourceManager resources, ResourceLocation model, ModelState rotation) {
        JsonObject json = merged(resources, model);
        if (json == null) return null;
        BlockModel parsed = BlockModel.fromString(json.toString());
        // Display transforms and overrides in the model file are dropped for none, so an item
        // draws untransformed and ignores its overrides.
        var builder = new SimpleBakedModel.Builder(parsed.hasAmbientOcclusion(), true, true, ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY);
        TextureAtlasSprite particle = parsed.hasTexture("particle") ? sprites.apply(parsed.getMaterial("particle")) : null;
        for (BlockElement element : parsed.getElements()) {
            for (Map.Entry<Direction, BlockElementFace> face : element.faces.entrySet()) {
                TextureAtlasSprite sprite = sprites.apply(parsed.getMaterial(face.getValue().texture()));
                if (particle == null) particle = sprite;
                BakedQuad quad = faces.bakeQuad(element.from, element.to, face.getValue(), sprite, face.getKey(), rotation, element.rotation, element.shade);
                if (face.getValue().cullForDirection() == null) builder.addUnculledFace(quad);
                else builder.addCulledFace(Direction.rotate(rotation.getRotation().getMatrix(), face.getValue().cullForDirection()), quad);
            }
        }
        return builder.particle(particle != null ? particle : sprites.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno")))).build();
    }

    /** A whole cube on the missing texture. */
    private BakedModel missingModel() {
        TextureAtlasSprite sprite = sprites.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno")));
        var builder = new SimpleBakedModel.Builder(false, true, false, ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY);
        for (Direction side : Direction.values())
            builder.addCulledFace(side, faces.bakeQuad(new org.joml.Vector3f(0, 0, 0), new org.joml.Vector3f(16, 16, 16),
                    new BlockElementFace(side, -1, "missingno", new net.minecraft.client.renderer.block.model.BlockFaceUV(new float[] {0, 0, 16, 16}, 0)),
                    sprite, side, BlockModelRotation.X0_Y0, null, true));
        return builder.particle(sprite).build();
    }

    /** The block entity renderers (through the dispatcher, with its context) and the entity renderers, each made once. */
    private void makeRenderers() {
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(mc.font, mc.entityModels, () -> mc.blockRenderer, () -> mc.itemRenderer);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.itemRenderer, mc.blockRenderer, mc.entityModels, mc.font);
        int made = 0, failed = 0;
        for (var entry : EntityRenderersEvent.entityRenderers().entrySet()) {
            try {
                entityRenderers.put(entry.getKey(), entry.getValue().create(context));
                made++;
            } catch (Throwable t) {
                failed++;
                StandInLauncher.report("  entity renderer for " + EntityType.getKey(entry.getKey()) + " not made: ", t);
            }
        }
        try {
            made += mc.blockEntityRenderDispatcher.onResourceManagerReload(mc.resourceManager);
        } catch (Throwable t) {
            failed++;
            StandInLauncher.report("  block entity renderers not made: ", t);
        }
        System.out.println("  renderers made: " + made + (failed > 0 ? ", " + failed + " failed" : ""));
    }

    // ---- a frame ----

    /**
     * One frame from the player's eye: the frame's start, the level's render stages with, between them, each placed
     * block's model (with its block entity's model data), each entity and each block entity in view through its
     * renderer, each into a buffer that keeps what was drawn; then what each block shows is printed.
     */
    void draw(ClientLevel level, Entity viewer) {
        // Every frame uses DeltaTracker.ONE and a partial tick of 1, where the game's vary with
        // the time since the last tick.
        DeltaTracker delta = DeltaTracker.ONE;
        float partial = 1F;
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(viewer, viewer.getEyePosition(), viewer.getXRot(), viewer.getYRot());
        Vec3 eye = camera.getPosition();
        Frustum frustum = new Frustum();
        // The view and projection handed to the stage subscribers are identity matrices, not the
        // camera's.
        Matrix4f view = new Matrix4f(), projection = new Matrix4f();
        stagesRun.clear();
        frame(new RenderFrameEvent.Pre(delta));
        Map<String, Recording> drawn = new LinkedHashMap<>();
        Recording stages = new Recording();
        PoseStack pose = new PoseStack();
        drawn.put("the level's render stages", stages);
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, stages, pose, view, projection, delta, camera, frustum, level);
        // The level's blocks, each through its model, layer by layer.
        List<Map.Entry<BlockPos, BlockState>> blocks = new ArrayList<>();
        for (LevelChunk chunk : level.loadedChunks()) blocks.addAll(chunk.states().entrySet());
        blocks.sort(Map.Entry.comparingByKey());
        for (var at : blocks) {
            BlockPos pos = at.getKey();
            BlockState state = at.getValue();
            if (state.getRenderShape() != RenderShape.MODEL) continue;
            Recording buffer = drawn.computeIfAbsent(where(pos) + " " + BuiltInRegistries.BLOCK.getKey(state.getBlock()), k -> new Recording());
            try {
                BakedModel model = mc.blockRenderer.getBlockModel(state);
                BlockEntity be = level.getBlockEntity(pos);
                ModelData data = model.getModelData(level, pos, state, be != null ? be.getModelData() : ModelData.EMPTY);
                pose.pushPose();
                pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                for (RenderType type : model.getRenderTypes(state, RANDOM, data)) {
                    VertexConsumer consumer = buffer.getBuffer(type);
                    for (Direction side : Direction.values()) {
                        if (level.getBlockState(pos.relative(side)).isSolidRender(level, pos.relative(side))) continue;
                        // Every block's quads are drawn with seed 42, so a random model choice
                        // comes out the same at every position, where the game seeds each block
                        // from its state and position.
                        RANDOM.setSeed(42L);
                        // Each quad is drawn white at full brightness, with no block colour tint
                        // and no ambient occlusion as the game applies.
                        for (BakedQuad quad : model.getQuads(state, side, RANDOM, data, type)) consumer.putBulkData(pose.last(), quad, 1F, 1F, 1F, 1F, LevelRenderer.getLightColor(level, pos.relative(side)), OverlayTexture.NO_OVERLAY);
                    }
                    RANDOM.setSeed(42L);
                    for (BakedQuad quad : model.getQuads(state, null, RANDOM, data, type)) consumer.putBulkData(pose.last(), quad, 1F, 1F, 1F, 1F, LevelRenderer.getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
                }
                pose.popPose();
            } catch (Throwable t) {
                StandInLauncher.report("  drawing the block at " + where(pos) + " failed: ", t);
            }
        }
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, stages, pose, view, projection, delta, camera, frustum, level);
        // Every entity with a renderer is drawn, without the distance and frustum check the game
        // makes first; block entities below do get checked.
        for (Entity entity : level.allEntities()) {
            if (entity == viewer) continue;
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> drawer = (EntityRenderer<Entity>) entityRenderers.get(entity.getType());
            if (drawer == null) continue;
            Recording buffer = drawn.computeIfAbsent("entity " + entity.getId() + " " + EntityType.getKey(entity.getType()), k -> new Recording());
            try {
                pose.pushPose();
                pose.translate(entity.getX() - eye.x, entity.getY() - eye.y, entity.getZ() - eye.z);
                buffer.texts = net.minecraft.client.gui.Font.drawn = new ArrayList<>();
                MultiBufferSource.BufferSource.drawnInto = buffer;
                drawer.render(entity, entity.getYRot(), partial, pose, buffer, LevelRenderer.getLightColor(level, entity.blockPosition()));
                pose.popPose();
            } catch (Throwable t) {
                StandInLauncher.report("  drawing entity " + entity.getId() + " failed: ", t);
            } finally {
                net.minecraft.client.gui.Font.drawn = null;
                MultiBufferSource.BufferSource.drawnInto = null;
            }
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, stages, pose, view, projection, delta, camera, frustum, level);
        List<BlockEntity> entities = new ArrayList<>();
        for (LevelChunk chunk : level.loadedChunks()) entities.addAll(chunk.blockEntities().values());
        entities.sort(java.util.Comparator.comparing(BlockEntity::getBlockPos));
        for (BlockEntity be : entities) {
            BlockEntityRenderer<BlockEntity> drawer = mc.blockEntityRenderDispatcher.getRenderer(be);
            if (drawer == null || !drawer.shouldRender(be, eye) || !frustum.isVisible(drawer.getRenderBoundingBox(be))) continue;
            BlockPos pos = be.getBlockPos();
            Recording buffer = drawn.computeIfAbsent(where(pos) + " " + BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()), k -> new Recording());
            try {
                pose.pushPose();
                pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                buffer.texts = net.minecraft.client.gui.Font.drawn = new ArrayList<>();
                MultiBufferSource.BufferSource.drawnInto = buffer;
                mc.blockEntityRenderDispatcher.render(be, partial, pose, buffer);
                pose.popPose();
            } catch (Throwable t) {
                StandInLauncher.report("  drawing the block entity at " + where(pos) + " failed: ", t);
            } finally {
                net.minecraft.client.gui.Font.drawn = null;
                MultiBufferSource.BufferSource.drawnInto = null;
            }
        }
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, stages, pose, view, projection, delta, camera, frustum, level);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, stages, pose, view, projection, delta, camera, frustum, level);
        frame(new RenderFrameEvent.Post(delta));
        System.out.println("  drew a frame: " + blocks.size() + " blocks, " + entities.size() + " block entities, " + (level.allEntities().size() - 1) + " entities; render stages " + stagesRun);
        drawn.forEach((what, buffer) -> buffer.print(what));
    }

    private final List<String> stagesRun = new ArrayList<>();

    private static void frame(RenderFrameEvent event) {
        try {
            NeoForge.EVENT_BUS.post(event);
        } catch (Throwable t) {
            StandInLauncher.report("  RenderFrameEvent." + event.getClass().getSimpleName() + " failed: ", t);
        }
    }

    /** A render stage's event; what its subscribers draw into buffer sources is kept in the stages' buffer. */
    private void stage(RenderLevelStageEvent.Stage stage, Recording into, PoseStack pose, Matrix4f view, Matrix4f projection, DeltaTracker delta,
            Camera camera, Frustum frustum, ClientLevel level) {
        MultiBufferSource.BufferSource.drawnInto = into;
        try {
            // Every stage gets render tick 0, where the game passes the level's current tick
            // count.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, mc.levelRenderer, pose, view, projection, 0, delta, camera, frustum, level));
            stagesRun.add(stage.toString());
        } catch (Throwable t) {
            StandInLauncher.report("  RenderLevelStageEvent " + stage + " failed: ", t);
        } finally {
            MultiBufferSource.BufferSource.drawnInto = null;
        }
    }

    private static String where(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** A buffer source that keeps each vertex handed to it, by render type, and the texts drawn into it. */
    private final class Recording implements MultiBufferSource {
        final Map<RenderType, Recorder> layers = new LinkedHashMap<>();
        List<String> texts = List.of();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return layers.computeIfAbsent(type, t -> new Recorder(t, t.mode() == com.mojang.blaze3d.vertex.VertexFormat.Mode.LINES ? 2 : 4));
        }

        /** What was drawn: per layer, its quads grouped by facing, light, sprite and the part of the sprite they cover; then the texts. */
        void print(String what) {
            int quads = layers.values().stream().mapToInt(r -> r.vertices.size() / r.corners).sum();
            if (quads == 0 && texts.isEmpty()) return;
            System.out.println("  " + what + ": " + quads + " quads" + (texts.isEmpty() ? "" : ", texts " + String.join(", ", texts.stream().map(t -> "\"" + t + "\"").toList())));
            for (var layer : layers.entrySet()) {
                Map<String, Integer> kinds = new TreeMap<>();
                Recorder r = layer.getValue();
                for (int at = 0; at + r.corners <= r.vertices.size(); at += r.corners) kinds.merge(r.describe(at), 1, Integer::sum);
                for (var kind : kinds.entrySet())
                    System.out.println("    " + layer.getKey() + " " + kind.getKey() + (kind.getValue() > 1 ? " x" + kind.getValue() : ""));
            }
        }
    }

    /** A vertex consumer that keeps each vertex's place and texture point. */
    private final class Recorder implements VertexConsumer {
        final RenderType type;
        final int corners;
        final List<float[]> vertices = new ArrayList<>();

        Recorder(RenderType type, int corners) {
            this.type = type;
            this.corners = corners;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new float[] {x, y, z, Float.NaN, Float.NaN, 0, 0, 0, -1, -1});
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // The colour is dropped, so a tinted quad prints the same as an untinted one.
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            float[] last = vertices.get(vertices.size() - 1);
            last[3] = u;
            last[4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            float[] last = vertices.get(vertices.size() - 1);
            last[8] = u >> 4;
            last[9] = v >> 4;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            float[] last = vertices.get(vertices.size() - 1);
            last[5] = x;
            last[6] = y;
            last[7] = z;
            return this;
        }

        /** The quad's facing, its light (block/sky), the sprite its texture points fall on, and the part of the sprite they span. */
        String describe(int at) {
            float[] a = vertices.get(at), b = vertices.get(at + 1), c = vertices.get(at + corners - 1);
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            // The facing its normal gives, else its corners' winding.
            boolean normal = a[5] != 0 || a[6] != 0 || a[7] != 0;
            String facing = corners < 4 ? "line" : String.valueOf(normal ? Direction.getNearest(a[5], a[6], a[7])
                    : Direction.getNearest(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx));
            if (a[8] >= 0) facing += String.format(" light %d/%d", (int) a[8], (int) a[9]);
            if (Float.isNaN(a[3])) return facing;
            float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
            for (int i = at; i < at + corners; i++) {
                float[] p = vertices.get(i);
                minU = Math.min(minU, p[3]);
                maxU = Math.max(maxU, p[3]);
                minV = Math.min(minV, p[4]);
                maxV = Math.max(maxV, p[4]);
            }
            // The area the texture points enclose: none means the quad shows a line or a point of its texture.
            double area = 0;
            for (int i = 0; i < corners; i++) {
                float[] p = vertices.get(at + i), q = vertices.get(at + (i + 1) % corners);
                area += p[3] * q[4] - q[3] * p[4];
            }
            String smeared = corners == 4 && Math.abs(area) < 1e-12 ? " (its texture points enclose no area)" : "";
            // The sprite of the layer's atlas the texture points fall on; a layer of a texture of its own names it.
            ResourceLocation texture = type.texture();
            TextureAtlasSprite sprite = texture == null ? null : mc.spriteAt(texture, (minU + maxU) / 2, (minV + maxV) / 2);
            if (sprite == null) return facing + (texture == null ? "" : " " + texture) + String.format(" [u %.2f-%.2f v %.2f-%.2f]", minU, maxU, minV, maxV) + smeared;
            float w = sprite.getU1() - sprite.getU0(), h = sprite.getV1() - sprite.getV0();
            return facing + " " + sprite.contents().name() + String.format(" [u %.2f-%.2f v %.2f-%.2f]", (minU - sprite.getU0()) / w, (maxU - sprite.getU0()) / w,
                    (minV - sprite.getV0()) / h, (maxV - sprite.getV0()) / h) + smeared;
        }
    }
}
