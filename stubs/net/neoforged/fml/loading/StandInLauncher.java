// Stand-in for the NeoForge 21.1 loader and the integrated server's client (no registry serves them): the host's part of starting the mod, and no more.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.ModifyRegistriesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod as FML does (its @Mod class, its @EventBusSubscriber classes, the registry, payload, capability,
 * creative tab, set-up, menu screen and command events), starts an integrated server with one level and one player
 * and the client that server keeps, then carries out the player actions read one per line from standard input.
 * Actions (README lists them with examples): place ID x y z [facing] [{DATA}], hold ID[COMPONENTS]{OLD TAG} [COUNT] [offhand | slot N],
 * hold tab N, tab, use x y z [face [fx fy fz]], use-item, release, attack x y z [face [fx fy fz]], break x y z, entities,
 * use-entity E [dx dy dz], attack-entity E, sneak on|off, mode creative|survival, keys [forward back left right jump sprint sneak],
 * turn DYAW [DPITCH], craft C1..C9, tick N, gui, click N, click-at x y, slot N [right|shift], type N TEXT, close, command TEXT,
 * show x y z, player, relog, explode x y z [power], draw, quit. Ids without a namespace are the mod's; a negative N counts
 * widgets from the end.
 * Usage: java -cp CLASSPATH net.neoforged.fml.loading.StandInLauncher [modClass] < actions.txt
 */
public final class StandInLauncher {
    private static final String MOD_CLASS = "com.evmevel.neoforge.EvmeVelBootstrap";
    private static final String MOD_PACKAGE = "com.evmevel.neoforge";

    private ModContainer container;
    private IntegratedServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private Minecraft minecraft;
    private StandInClient client;
    private ClientLevel clientLevel;
    private LocalPlayer clientPlayer;
    private RegistryAccess access;
    private final Commands commands = new Commands();
    private final Set<BlockPos> dirty = new LinkedHashSet<>();
    private final Map<BlockPos, CompoundTag> mirrored = new HashMap<>();
    private int serverMessages, clientMessages;
    private final List<ItemStack> tabStacks = new ArrayList<>();
    private final Set<Integer> shownEntities = new java.util.HashSet<>();
    private final Set<Thread> hostThreads = Set.of(threads());

    public static void main(String[] args) throws IOException {
        run(args.length > 0 ? args[0] : MOD_CLASS, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Loads the mod, starts the server and client, and carries out the actions read from the reader. */
    public static void run(String modClass, BufferedReader in) throws IOException {
        if (StandInMixinLoader.relaunch(StandInLauncher.class, modClass, in)) return;
        StandInLauncher launcher = new StandInLauncher();
        launcher.load(modClass);
        launcher.startServerAndClient();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                launcher.act(line);
            } catch (Throwable t) {
                report("  failed: ", t);
            }
            launcher.sync();
            launcher.messages();
        }
        launcher.stop();
        System.out.println("stopped");
    }

    // ---- loading ----

    private void load(String modClassName) {
        FMLEnvironment.dist = Dist.CLIENT;
        Class<?> modClass = null;
        try {
            modClass = Class.forName(modClassName);
            container = ModContainer.construct(modClass);
            System.out.println("constructed " + modClassName);
        } catch (ClassNotFoundException e) {
            System.out.println(modClassName + " is not on the class path (left out of the build); loading its other classes only");
            container = new ModContainer("evmevel");
        } catch (Throwable t) {
            report("could not construct " + modClassName + ": ", t);
            container = new ModContainer("evmevel");
        }
        int subscribed = 0, unloadable = 0;
        for (String name : classNames(modClass != null ? modClass : StandInLauncher.class)) {
            try {
                if (container.subscribe(Class.forName(name, false, StandInLauncher.class.getClassLoader()))) subscribed++;
            } catch (Throwable t) {
                unloadable++;
                if (!(t instanceof ClassNotFoundException || t instanceof LinkageError)) report("  could not subscribe " + name + ": ", t);
            }
        }
        System.out.println("subscribed " + subscribed + " @EventBusSubscriber classes of " + MOD_PACKAGE + (unloadable > 0 ? " (" + unloadable + " classes could not be loaded)" : ""));
        IEventBus bus = container.getEventBus();
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        order.add(BuiltInRegistries.ITEM);
        for (Registry<?> r : BuiltInRegistries.REGISTRY) if (!order.contains(r)) order.add(r);
        for (Registry<?> r : order) {
            RegisterEvent event = new RegisterEvent(r.key());
            post(bus, event, "RegisterEvent " + r.key().location());
            if (!event.getEntries().isEmpty()) System.out.println("  registered " + event.getEntries().size() + " in " + r.key().location() + " " + names(event.getEntries().keySet()));
        }
        post(bus, new ModifyRegistriesEvent(), "ModifyRegistriesEvent");
        post(bus, new RegisterPayloadHandlersEvent(), "RegisterPayloadHandlersEvent");
        System.out.println("  payload types: " + NetworkRegistry.payloads().size());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        post(bus, capabilities, "RegisterCapabilitiesEvent");
        // NeoForge's own providers: vanilla chests (with the other half of a double chest) and barrels offer their slots as item handlers.
        capabilities.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, net.minecraft.world.level.block.entity.ChestBlockEntity.TYPE,
                (chest, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(net.minecraft.world.level.block.ChestBlock.getContainer(
                        (net.minecraft.world.level.block.ChestBlock) chest.getBlockState().getBlock(), chest.getBlockState(), chest.getLevel(), chest.getBlockPos(), true)));
        capabilities.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, net.minecraft.world.level.block.entity.BarrelBlockEntity.TYPE,
                (barrel, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(barrel));
        for (var entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            CreativeModeTab tab = entry.getValue();
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab, entry.getKey());
            try {
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS, true, registryAccess()));
            } catch (Throwable t) {
                report("  creative tab " + entry.getKey().location() + " failed: ", t);
            }
            post(bus, event, "BuildCreativeModeTabContentsEvent " + entry.getKey().location());
            tabStacks.addAll(tab.getDisplayItems());
            tabStacks.addAll(event.getEntries());
            System.out.println("  creative tab " + entry.getKey().location() + ": " + tab.getDisplayItems().size() + " stacks of its own, "
                    + event.getEntries().size() + " added by BuildCreativeModeTabContentsEvent");
        }
        post(bus, new FMLCommonSetupEvent(), "FMLCommonSetupEvent");
        post(bus, new FMLClientSetupEvent(), "FMLClientSetupEvent");
        post(bus, new RegisterMenuScreensEvent(), "RegisterMenuScreensEvent");
        for (String name : classNames(modClass != null ? modClass : StandInLauncher.class)) loadJeiPlugin(name);
    }

    /** JEI's part once the client is set up: each @JeiPlugin class registers its categories and recipes. */
    private static void loadJeiPlugin(String name) {
        try {
            Class<?> type = Class.forName(name, false, StandInLauncher.class.getClassLoader());
            if (!type.isAnnotationPresent(mezz.jei.api.JeiPlugin.class)) return;
            mezz.jei.StandInJei jei = new mezz.jei.StandInJei();
            jei.load((mezz.jei.api.IModPlugin) type.getDeclaredConstructor().newInstance());
            System.out.println("  JEI plugin " + type.getSimpleName() + ": " + jei.summary());
        } catch (ClassNotFoundException | LinkageError e) {
            // left out of the build
        } catch (Throwable t) {
            report("  JEI plugin " + name + " failed: ", t);
        }
    }

    /** The classes of the mod's package, from the folder or jar the given class was loaded from. */
    private static List<String> classNames(Class<?> from) {
        List<String> out = new ArrayList<>();
        String dir = MOD_PACKAGE.replace('.', '/');
        List<Path> roots = new ArrayList<>();
        try {
            if (from.getName().startsWith(MOD_PACKAGE)) {
                Path src = Path.of(from.getProtectionDomain().getCodeSource().getLocation().toURI());
                roots.add(src);
            } else {
                for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) roots.add(Path.of(entry));
            }
            for (Path root : roots) {
                if (Files.isRegularFile(root)) {
                    try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + root.toUri()), Map.of())) {
                        collect(jar.getPath("/" + dir), jar.getPath("/"), out);
                    }
                } else collect(root.resolve(dir), root, out);
            }
        } catch (Exception e) {
            report("could not list the mod's classes: ", e);
        }
        return out;
    }

    private static void collect(Path folder, Path root, List<String> out) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(p -> p.toString().endsWith(".class")).sorted().forEach(p -> {
                String rel = root.relativize(p).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                if (!StandInMixinLoader.mixinClass(name)) out.add(name);
            });
        }
    }

    private static void post(IEventBus bus, Event event, String what) {
        try {
            bus.post(event);
        } catch (Throwable t) {
            report("  " + what + " failed: ", t);
        }
    }

    private static String names(Set<ResourceLocation> ids) {
        List<String> out = new ArrayList<>();
        for (ResourceLocation id : ids) out.add(id.getPath());
        return out.size() > 12 ? out.subList(0, 12) + "..." : out.toString();
    }

    private RegistryAccess registryAccess() {
        if (access == null) access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return access;
    }

    // ---- the integrated server and its client ----

    private void startServerAndClient() {
        // A new world for each run, in a folder of its own (journals and saves of one run do not meet the next), gone when the process ends.
        try {
            Path saves = Files.createTempDirectory("evmevel-saves");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> files = Files.walk(saves)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                    // left for the system's temporary folder cleanup
                }
            }));
            server = new IntegratedServer(saves.toFile(), "world");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        level = new ServerLevel(server, Level.OVERWORLD, registryAccess()) {
            @Override
            public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
                dirty.add(pos.immutable());
            }
        };
        server.addLevel(level);
        loadRecipes();
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED, CommandBuildContext.simple(registryAccess())), "RegisterCommandsEvent");
        post(NeoForge.EVENT_BUS, new LevelEvent.Load(level), "LevelEvent.Load");
        post(NeoForge.EVENT_BUS, new ServerStartingEvent(server), "ServerStartingEvent");
        minecraft = new Minecraft();
        minecraft.font = new Font();
        minecraft.window = new com.mojang.blaze3d.platform.Window(minecraft.field_71443_c, minecraft.field_71440_d);
        clientParts();
        client = new StandInClient(minecraft, container.getEventBus());
        client.start();
        minecraft.setIntegratedServer(server);
        clientLevel = new ClientLevel(Level.OVERWORLD, registryAccess());
        minecraft.level = clientLevel;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        NetworkRegistry.localServerPlayer = () -> player;
        NetworkRegistry.localClientPlayer = () -> clientPlayer;
        join(new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        System.out.println("server level and player ready; client level and player ready");
    }

    /** A player of the profile joins: the server's, from its saved data if it has any, and the client's, which the connection keeps in step. */
    private void join(GameProfile profile) {
        post(NeoForge.EVENT_BUS, new LevelEvent.Load(clientLevel), "LevelEvent.Load (client)");
        player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        player.setPermissionLevel(4);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        clientPlayer = new LocalPlayer(minecraft, clientLevel, profile);
        minecraft.player = clientPlayer;
        minecraft.gameMode.setServerPlayer(player);
        clientLevel.addFreshEntity(clientPlayer);
        player.inventoryMenu.addSlotListener(forwardTo(clientPlayer, 0));
        clientPlayer.connection = minecraft.connection = new net.minecraft.client.multiplayer.ClientPacketListener(minecraft);
        server.getPlayerList().placeNewPlayer(new Connection(this::receive), player);
        clientPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(player), "PlayerLoggedInEvent");
    }

    /**
     * The player leaves the game and joins it again: its screen closes, the client leaves its level, the server saves it
     * and takes it out (with a vehicle it alone rides), the client forgets what the server sent it, and the player joins
     * anew from its save.
     */
    private void relog() {
        minecraft.setScreen(null);
        leave();
        player.closeContainer();
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedOutEvent(player), "PlayerLoggedOutEvent");
        server.getPlayerList().remove(player);
        clientLevel.removeEntityFromLevel(clientPlayer);
        for (Entity shown : clientLevel.allEntities()) if (shownEntities.contains(shown.getId())) clientLevel.removeEntityFromLevel(shown);
        shownEntities.clear();
        mirrored.clear();
        join(player.getGameProfile());
        System.out.println("  left and joined again" + (player.getVehicle() != null ? ", riding " + player.getVehicle() : ""));
    }

    /** The client leaves its world: it logs out, then its level unloads. */
    private void leave() {
        post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, clientPlayer, null), "ClientPlayerNetworkEvent.LoggingOut");
        post(NeoForge.EVENT_BUS, new LevelEvent.Unload(clientLevel), "LevelEvent.Unload (client)");
    }

    /** The game quits: the client leaves, then the server stops, its levels unloading before ServerStoppedEvent. */
    private void stop() {
        leave();
        for (ServerLevel served : server.getAllLevels()) post(NeoForge.EVENT_BUS, new LevelEvent.Unload(served), "LevelEvent.Unload");
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server), "ServerStoppedEvent");
    }

    /** The server's data load: each recipe file (data/NAMESPACE/recipe/PATH.json) decoded by the serializer its type names. */
    private void loadRecipes() {
        int loaded = 0;
        Map<String, Integer> unknownTypes = new java.util.TreeMap<>();
        // Only data folders that are plain directories on the class path are searched, so recipes
        // packed in jars are never loaded, the game's own included. The game's data load reads
        // every enabled data pack.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path data = Path.of(entry).resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json") && data.relativize(f).getNameCount() > 2 && data.relativize(f).getName(1).toString().equals("recipe")).sorted().toList()) {
                    Path relative = data.relativize(file);
                    String name = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), name.substring(0, name.length() - 5));
                    try {
                        // The JSON is turned into NBT by tag() and decoded with NbtOps, where the
                        // game decodes recipe JSON with JsonOps. A number written without a
                        // fraction becomes an int tag, and true or false becomes a byte tag.
                        net.minecraft.nbt.Tag tag = tag(com.google.gson.JsonParser.parseString(Files.readString(file)));
                        String type = ((CompoundTag) tag).getString("type");
                        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type));
                        if (serializer == null) {
                            unknownTypes.merge(type, 1, Integer::sum);
                            continue;
                        }
                        var recipe = serializer.codec().codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).getOrThrow();
                        level.getRecipeManager().add(new net.minecraft.world.item.crafting.RecipeHolder<>(id, recipe));
                        loaded++;
                    } catch (Exception e) {
                        report("  recipe " + id + " not loaded: ", e);
                    }
                }
            } catch (IOException e) {
                report("  recipes under " + data + " not read: ", e);
            }
        }
        System.out.println("  recipes loaded: " + loaded + (unknownTypes.isEmpty() ? "" : "; of types no serializer is registered for: " + unknownTypes));
    }

    static net.minecraft.nbt.Tag tag(com.google.gson.JsonElement json) {
        if (json.isJsonObject()) {
            CompoundTag out = new CompoundTag();
            for (var e : json.getAsJsonObject().entrySet()) out.put(e.getKey(), tag(e.getValue()));
            return out;
        }
        if (json.isJsonArray()) {
            net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
            for (var e : json.getAsJsonArray()) out.add(tag(e));
            return out;
        }
        var value = json.getAsJsonPrimitive();
        if (value.isBoolean()) return net.minecraft.nbt.ByteTag.valueOf(value.getAsBoolean());
        if (value.isNumber()) return value.getAsString().matches("-?\\d+") ? net.minecraft.nbt.IntTag.valueOf(value.getAsInt()) : net.minecraft.nbt.DoubleTag.valueOf(value.getAsDouble());
        return net.minecraft.nbt.StringTag.valueOf(value.getAsString());
    }

    /** The client's own parts that Minecraft makes at start (options, renderers, handlers), each from its plain constructor. */
    private void clientParts() {
        List<String> unset = new ArrayList<>();
        for (String name : List.of("options", "gameRenderer", "levelRenderer", "particleEngine", "mouseHandler", "keyboardHandler",
                "blockRenderer", "blockEntityRenderDispatcher", "itemRenderer", "modelManager", "blockColors", "itemColors",
                "soundManager", "resourceManager", "timer", "entityModels", "renderBuffers")) {
            try {
                java.lang.reflect.Field field = Minecraft.class.getField(name);
                if (field.get(minecraft) != null || field.getType().isInterface()) continue;
                java.lang.reflect.Constructor<?> plain = field.getType().getDeclaredConstructor();
                plain.setAccessible(true);
                field.set(minecraft, plain.newInstance());
            } catch (ReflectiveOperationException | RuntimeException e) {
                unset.add(name);
            }
        }
        if (!unset.isEmpty()) System.out.println("  left unset (no plain constructor in the stand-in): Minecraft." + String.join(", Minecraft.", unset));
    }

    // ---- player actions ----

    private void act(String line) throws CommandSyntaxException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "place" -> place(line);
            case "hold" -> hold(line.substring("hold".length()).strip());
            case "tab" -> { for (int i = 0; i < tabStacks.size(); i++) System.out.println("  " + i + " " + describe(tabStacks.get(i))); }
            case "use" -> { aim(w); rightClick(); }
            case "use-item" -> { minecraft.hitResult = BlockHitResult.miss(player.getEyePosition(), player.getDirection(), player.blockPosition()); rightClick(); }
            case "attack" -> { aim(w); leftClick(); }
            case "pick" -> { aim(w); pickBlock(); }
            case "use-entity" -> { aimAt(w); rightClick(); }
            case "attack-entity" -> { aimAt(w); leftClick(); }
            case "release" -> release();
            case "craft" -> craft(w);
            case "entities" -> entities();
            case "break" -> breakBlock(pos(w, 1));
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "gui" -> gui();
            case "click" -> click(Integer.parseInt(w[1]));
            case "slot" -> clickSlot(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "left");
            case "click-at" -> clickAt(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "type" -> type(Integer.parseInt(w[1]), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "close" -> close();
            case "command" -> command(line.substring("command".length()).strip());
            case "show" -> show(pos(w, 1));
            case "sneak" -> sneak(w[1].equals("on"));
            case "keys" -> keys(List.of(w).subList(1, w.length));
            case "turn" -> { turnTo(player.getYRot() + Float.parseFloat(w[1]), Math.max(-90, Math.min(90, player.getXRot() + (w.length > 2 ? Float.parseFloat(w[2]) : 0)))); System.out.printf("  yaw %.1f, pitch %.1f%n", player.getYRot(), player.getXRot()); }
            case "mode" -> mode(w[1]);
            case "player" -> showPlayer();
            case "relog" -> relog();
            case "explode" -> System.out.println("  " + level.explode(null, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), w.length > 4 ? Float.parseFloat(w[4]) : 4).getToBlow().size() + " blocks blown up");
            case "draw" -> client.draw(clientLevel, clientPlayer);
            default -> System.out.println("  unknown action " + w[0]);
        }
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static ResourceLocation id(String name) {
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath("evmevel", name);
    }

    private static Item item(String name) {
        ResourceLocation id = id(name);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("no item " + id);
        return BuiltInRegistries.ITEM.get(id);
    }

    private void hold(Item item) {
        hold(new ItemStack(item), InteractionHand.MAIN_HAND);
    }

    private void hold(ItemStack stack, InteractionHand hand) {
        player.setItemInHand(hand, stack);
        clientPlayer.setItemInHand(hand, stack.copy());
        System.out.println("  holding " + (hand == InteractionHand.OFF_HAND ? "in the off hand " : "") + describe(stack));
    }

    /**
     * hold ID[COMPONENTS]{OLD NBT} [COUNT] [offhand | slot N], or hold tab N [offhand | slot N] (N an inventory slot: 0-8 the hotbar, 9-35 the rest, 40 the off hand): components as the give command writes them
     * (names without a namespace are Minecraft's), an old item's tag kept as its custom data, as a world upgrade keeps it.
     */
    private void hold(String spec) throws CommandSyntaxException {
        StringReader r = new StringReader(spec);
        ItemStack stack;
        if (spec.startsWith("tab ")) {
            r.setCursor(4);
            r.skipWhitespace();
            int n = r.readInt();
            if (n < 0 || n >= tabStacks.size()) throw new IllegalArgumentException("no stack " + n + " in the creative tabs (" + tabStacks.size() + ")");
            stack = tabStacks.get(n).copy();
        } else {
            String name = r.readUnquotedString() + (r.canRead() && r.peek() == ':' ? String.valueOf(r.read()) + r.readUnquotedString() : "");
            CompoundTag saved = new CompoundTag(), components = new CompoundTag();
            saved.putString("id", BuiltInRegistries.ITEM.getKey(item(name)).toString());
            if (r.canRead() && r.peek() == '[') {
                r.skip();
                while (r.canRead() && r.peek() != ']') {
                    String type = r.readUnquotedString() + (r.canRead() && r.peek() == ':' ? String.valueOf(r.read()) + r.readUnquotedString() : "");
                    if (!BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(ResourceLocation.parse(type))) throw new IllegalArgumentException("no data component " + type);
                    r.expect('=');
                    components.put(ResourceLocation.parse(type).toString(), new TagParser(r).readValue());
                    if (r.canRead() && r.peek() == ',') r.skip();
                }
                r.expect(']');
            }
            if (r.canRead() && r.peek() == '{') components.put("minecraft:custom_data", new TagParser(r).readStruct());
            saved.put("components", components);
            stack = ItemStack.parse(registryAccess(), saved).orElse(ItemStack.EMPTY);
        }
        InteractionHand hand = InteractionHand.MAIN_HAND;
        String[] rest = r.getRemaining().strip().split("\\s+");
        for (int i = 0; i < rest.length; i++) {
            if (rest[i].equals("offhand")) hand = InteractionHand.OFF_HAND;
            else if (rest[i].equals("slot")) {
                int slot = Integer.parseInt(rest[++i]);
                player.getInventory().setItem(slot, stack);
                clientPlayer.getInventory().setItem(slot, stack.copy());
                System.out.println("  inventory slot " + slot + ": " + describe(stack));
                return;
            } else if (!rest[i].isEmpty()) stack.setCount(Integer.parseInt(rest[i]));
        }
        hold(stack, hand);
    }

    /** Stands the players two blocks from pos, looking at it along look. */
    private void face(BlockPos pos, Direction look) {
        Vec3 c = pos.getCenter();
        double x = c.x - 2 * look.getStepX(), y = pos.getY() - 2 * look.getStepY(), z = c.z - 2 * look.getStepZ();
        float yRot = look.getAxis().isHorizontal() ? look.toYRot() : 0, xRot = look == Direction.UP ? -90 : look == Direction.DOWN ? 90 : 0;
        player.moveTo(x, y, z, yRot, xRot);
        clientPlayer.moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Holds the block's item and uses it on the spot (clicked face opposite to the way the player looks). Block entity
     * data given after it ({...}) is then loaded into a new block entity there, as a chunk of a save is loaded.
     */
    private void place(String line) throws CommandSyntaxException {
        int brace = line.indexOf('{');
        CompoundTag data = brace < 0 ? null : TagParser.parseTag(line.substring(brace));
        String[] w = (brace < 0 ? line : line.substring(0, brace)).strip().split("\\s+");
        BlockPos pos = pos(w, 2);
        ResourceLocation id = id(w[1]);
        Direction look = w.length > 5 ? Direction.byName(w[5]) : Direction.NORTH;
        if (look == null) throw new IllegalArgumentException("no direction " + w[5]);
        Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id).asItem() : null;
        if (item == null || item == net.minecraft.world.item.Items.AIR) throw new IllegalArgumentException("no block item " + id);
        ItemStack kept = player.getMainHandItem();
        hold(item);
        face(pos, look);
        BlockHitResult hit = new BlockHitResult(onFace(pos, look.getOpposite()), look.getOpposite(), pos, false);
        InteractionResult result = useOn(player, level, hit, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, kept);
        clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, kept.copy());
        System.out.println("  " + result + ": " + level.getBlockState(pos));
        if (data != null) load(pos, data);
    }

    private void load(BlockPos pos, CompoundTag data) {
        BlockEntity placed = level.getBlockEntity(pos);
        CompoundTag tag = data.copy();
        if (!tag.contains("id") && placed != null) tag.putString("id", String.valueOf(BlockEntityType.getKey(placed.getType())));
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        BlockEntity loaded = BlockEntity.loadStatic(pos, level.getBlockState(pos), tag, registryAccess());
        if (loaded == null) throw new IllegalArgumentException("no block entity of " + tag.getString("id") + " for " + level.getBlockState(pos));
        level.setBlockEntity(loaded);
        System.out.println("  loaded " + loaded.getClass().getSimpleName() + " from the given data");
    }

    private static Vec3 onFace(BlockPos pos, Direction side) {
        Vec3 c = pos.getCenter();
        return new Vec3(c.x + 0.5 * side.getStepX(), c.y + 0.5 * side.getStepY(), c.z + 0.5 * side.getStepZ());
    }

    /** The point of the block's face that is clicked: its middle, or the given fractions of the block (the face's own axis kept on the face). */
    private static Vec3 onFace(BlockPos pos, Direction side, String[] w, int at) {
        if (w.length < at + 3) return onFace(pos, side);
        double[] f = {Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2])};
        f[side.getAxis().ordinal()] = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        return new Vec3(pos.getX() + f[0], pos.getY() + f[1], pos.getZ() + f[2]);
    }

    /** Stands the players two blocks off the face and turns their view so that it runs through the point; the client's pick is that point. */
    private BlockHitResult aim(String[] w) {
        BlockPos pos = pos(w, 1);
        Direction side = w.length > 4 ? Direction.byName(w[4]) : Direction.SOUTH;
        if (side == null) throw new IllegalArgumentException("no direction " + w[4]);
        face(pos, side.getOpposite());
        Vec3 point = onFace(pos, side, w, 5);
        lookAt(point);
        BlockHitResult hit = new BlockHitResult(point, side, pos, false);
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = null;
        return hit;
    }

    /** Turns both players' view so that it runs from the eye through the point. */
    private void lookAt(Vec3 point) {
        Vec3 d = point.subtract(player.getEyePosition());
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        float yRot = flat < 1e-9 ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-d.x + 0.0, d.z));
        float xRot = (float) Math.toDegrees(Math.atan2(-d.y, flat));
        turnTo(yRot, xRot);
    }

    private void turnTo(float yRot, float xRot) {
        for (Player p : List.of(player, clientPlayer)) {
            p.setYRot(yRot);
            p.setXRot(xRot);
            p.setYHeadRot(yRot);
            p.setYBodyRot(yRot);
        }
    }

    /**
     * A press of the use key, as the client carries it out: for the main hand, then the off hand, the key's event (the
     * mod's client may take the press), then the use of what the client's pick hits (entity or block) on both sides, then
     * the held item's own use; the first hand whose use is taken ends it.
     */
    private void rightClick() {
        for (InteractionHand hand : InteractionHand.values()) {
            String which = hand == InteractionHand.OFF_HAND ? "off hand: " : "";
            if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, hand)).isCanceled()) {
                System.out.println("  " + which + "use taken by the client's key event");
                return;
            }
            HitResult target = minecraft.hitResult;
            InteractionResult client = InteractionResult.PASS, server = InteractionResult.PASS;
            boolean quiet = hand == InteractionHand.OFF_HAND && player.getOffhandItem().isEmpty();
            if (target instanceof EntityHitResult aimed && mirrored(aimed.getEntity()) != null) {
                Entity served = mirrored(aimed.getEntity());
                client = interact(clientPlayer, aimed.getEntity(), aimed.getLocation(), hand);
                server = interact(player, served, aimed.getLocation(), hand);
                if (!quiet || client != InteractionResult.PASS || server != InteractionResult.PASS) System.out.println("  " + which + "entity: client " + client + ", server " + server);
                if (client.consumesAction()) return;
            } else if (target instanceof BlockHitResult hit && target.getType() == HitResult.Type.BLOCK) {
                client = useOn(clientPlayer, clientLevel, hit, hand);
                server = useOn(player, level, hit, hand);
                if (!quiet || client != InteractionResult.PASS || server != InteractionResult.PASS) System.out.println("  " + which + "client " + client + ", server " + server);
                if (client.consumesAction() || client == InteractionResult.FAIL) return;
            }
            if (clientPlayer.getItemInHand(hand).isEmpty()) continue;
            PlayerInteractEvent.RightClickItem clientEvent = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(clientPlayer, hand));
            if (clientEvent.isCanceled()) client = clientEvent.getCancellationResult();
            else {
                var used = clientPlayer.getItemInHand(hand).use(clientLevel, clientPlayer, hand);
                if (used.getObject() != clientPlayer.getItemInHand(hand)) clientPlayer.setItemInHand(hand, used.getObject());
                client = used.getResult();
            }
            PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
            server = event.isCanceled() ? event.getCancellationResult() : player.gameMode.useItem(player, level, player.getItemInHand(hand), hand);
            System.out.println("  " + which + "item: client " + client + ", server " + server);
            if (client.consumesAction()) return;
        }
    }

    /** The use of a block that the hit names, on one side, as the game mode carries it out (on the server, when the packet arrives). */
    private static InteractionResult useOn(Player actor, Level world, BlockHitResult hit, InteractionHand hand) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(actor, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = actor.getItemInHand(hand);
        UseOnContext context = new UseOnContext(world, actor, hand, stack, hit);
        if (event.getUseItem() != net.neoforged.neoforge.common.util.TriState.FALSE) {
            InteractionResult first = stack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) return first;
        }
        BlockState state = world.getBlockState(hit.getBlockPos());
        boolean bypass = actor.isSecondaryUseActive() && !(actor.getMainHandItem().isEmpty() && actor.getOffhandItem().isEmpty());
        if (event.getUseBlock() == net.neoforged.neoforge.common.util.TriState.TRUE || event.getUseBlock() != net.neoforged.neoforge.common.util.TriState.FALSE && !bypass) {
            var r = state.useItemOn(stack, world, actor, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(world, actor, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (!stack.isEmpty() && event.getUseItem() != net.neoforged.neoforge.common.util.TriState.FALSE) return stack.useOn(context);
        return InteractionResult.PASS;
    }

    /** A right click on an entity at a point of it, on one side: at the point first, then on the entity as a whole. */
    private static InteractionResult interact(Player actor, Entity target, Vec3 point, InteractionHand hand) {
        Vec3 local = point.subtract(target.position());
        PlayerInteractEvent.EntityInteractSpecific at = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(actor, hand, target, local));
        InteractionResult result = at.isCanceled() ? at.getCancellationResult() : target.interactAt(actor, local, hand);
        if (result.consumesAction()) return result;
        PlayerInteractEvent.EntityInteract whole = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(actor, hand, target));
        if (whole.isCanceled()) return whole.getCancellationResult();
        result = target.interact(actor, hand);
        ItemStack stack = actor.getItemInHand(hand);
        if (!result.consumesAction() && !stack.isEmpty() && target instanceof LivingEntity living) result = stack.getItem().interactLivingEntity(stack, actor, living, hand);
        return result;
    }

    /** A press of the attack key on what the pick hits: a block (its event, then in creative its breaking, else the block's attack) or an entity. */
    private void leftClick() {
        if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, InteractionHand.MAIN_HAND)).isCanceled()) {
            System.out.println("  attack taken by the client's key event");
            return;
        }
        if (minecraft.hitResult instanceof EntityHitResult aimed && mirrored(aimed.getEntity()) != null) {
            Entity served = mirrored(aimed.getEntity());
            // Hurts the served entity by a fixed 1.0 with a source built here. The game's attack
            // runs Player.attack instead, which posts AttackEntityEvent and takes its damage,
            // knockback and critical hits from the player and the held item; none of that happens
            // here.
            boolean hurt = served.isAttackable() && served.hurt(new net.minecraft.world.damagesource.DamageSource("player", player, player), 1.0F);
            System.out.println("  attacked " + served + (hurt ? ", hurt" : ", not hurt") + (served.isRemoved() ? ", removed" : ""));
        } else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(clientPlayer, pos, hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.START));
            PlayerInteractEvent.LeftClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.START));
            if (event.isCanceled()) System.out.println("  cancelled");
            else if (player.isCreative()) destroy(pos);
            else {
                // Survival only calls the block's attack, so no block is ever broken this way, not
                // even one that breaks at once. The game's server instead starts destroying the
                // block on this press, breaking it at once where the dig speed allows and
                // otherwise over the following ticks.
                level.getBlockState(pos).attack(level, pos, player);
                System.out.println("  attacked " + level.getBlockState(pos));
            }
        }
    }

    /**
     * A press of the pick-block key on what the client's pick hits: the key's event (the mod's client may take it), else
     * the game's own pick on both sides, as the client does it and its packets carry it: in creative the block's clone
     * stack into the hand's slot, in survival the hotbar slot holding it selected or it swapped in from the inventory.
     */
    private void pickBlock() {
        if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(2, InteractionHand.MAIN_HAND)).isCanceled())
            System.out.println("  pick taken by the client's key event");
        else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            ItemStack stack = clientLevel.getBlockState(hit.getBlockPos()).getCloneItemStack(hit, clientLevel, hit.getBlockPos(), clientPlayer);
            for (Player p : stack.isEmpty() ? List.<Player>of() : List.of(clientPlayer, player)) {
                var inventory = p.getInventory();
                int slot = inventory.findSlotMatchingItem(stack);
                if (p.isCreative()) inventory.setPickedItem(stack.copy());
                else if (net.minecraft.world.entity.player.Inventory.isHotbarSlot(slot)) inventory.selected = slot;
                else if (slot >= 0) inventory.pickSlot(slot);
            }
        }
        System.out.println("  holding " + describe(player.getMainHandItem()) + " in hotbar slot " + player.getInventory().selected
                + (ItemStack.matches(player.getMainHandItem(), clientPlayer.getMainHandItem()) ? "" : " (client: " + describe(clientPlayer.getMainHandItem()) + ")"));
    }

    /** The server's entity that the client's copy stands for. */
    private Entity mirrored(Entity shown) {
        return shown == clientPlayer ? player : level.getEntity(shown.getId());
    }

    /** Aims at an entity (by the id `entities` lists, or the nearest of a type): the players stand two blocks south of the point (of the entity's middle, or at dx dy dz from its feet), looking through it. */
    private void aimAt(String[] w) {
        Entity served = w[1].matches("\\d+") ? level.getEntity(Integer.parseInt(w[1])) : level.allEntities().stream()
                .filter(e -> e != player && EntityType.getKey(e.getType()).equals(id(w[1]))).min(java.util.Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        Entity shown = served == null ? null : clientLevel.getEntity(served.getId());
        if (shown == null) throw new IllegalArgumentException("no entity " + w[1]);
        Vec3 point = w.length > 4 ? shown.position().add(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
                : shown.getBoundingBox().getCenter();
        double x = point.x, y = point.y - player.getEyeHeight(), z = point.z + 2;
        player.moveTo(x, y, z, 180, 0);
        clientPlayer.moveTo(x, y, z, 180, 0);
        lookAt(point);
        minecraft.hitResult = new EntityHitResult(shown, point);
        minecraft.crosshairPickEntity = shown;
    }

    /** The server's entities: id, type, position, what each rides and wears. */
    private void entities() {
        for (Entity e : level.allEntities()) {
            System.out.printf("  %d %s at %.2f %.2f %.2f%s%n", e.getId(), EntityType.getKey(e.getType()), e.getX(), e.getY(), e.getZ(),
                    e.getVehicle() != null ? " riding " + e.getVehicle().getId() : "");
            if (e instanceof LivingEntity living && e != player)
                for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values())
                    if (!living.getItemBySlot(slot).isEmpty()) System.out.println("    " + slot.getName() + ": " + describe(living.getItemBySlot(slot)));
        }
    }

    private void breakBlock(BlockPos pos) {
        face(pos, Direction.NORTH);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.SOUTH, PlayerInteractEvent.LeftClickBlock.Action.START));
        destroy(pos);
    }

    /**
     * Crafting in a 3x3 grid, as the crafting table's menu does on the server: one item from each named inventory slot
     * (row by row, - for an empty cell), the recipe that matches the grid, the result and what the recipe hands back
     * into the inventory, one item taken from each slot.
     */
    private void craft(String[] w) {
        if (w.length != 10) throw new IllegalArgumentException("craft takes nine cells, row by row: an inventory slot or -");
        var inventory = player.getInventory();
        List<ItemStack> grid = new ArrayList<>();
        int[] from = new int[9];
        for (int i = 0; i < 9; i++) {
            from[i] = w[i + 1].equals("-") ? -1 : Integer.parseInt(w[i + 1]);
            grid.add(from[i] < 0 ? ItemStack.EMPTY : inventory.getItem(from[i]).copyWithCount(1));
        }
        var positioned = net.minecraft.world.item.crafting.CraftingInput.ofPositioned(3, 3, grid);
        var input = positioned.input();
        var recipe = level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
        ItemStack result = recipe.map(r -> r.value().assemble(input, registryAccess())).orElse(ItemStack.EMPTY);
        if (result.isEmpty()) {
            System.out.println("  no recipe gives anything for this grid" + (recipe.isPresent() ? " (" + recipe.get().id() + " matched)" : ""));
            return;
        }
        // Only the item's onCraftedBy runs. The game's result slot also posts
        // PlayerEvent.ItemCraftedEvent and awards crafting stats, and neither happens here.
        // Whether the player has unlocked the recipe is not checked either.
        result.getItem().onCraftedBy(result, level, player);
        var remaining = recipe.get().value().getRemainingItems(input);
        for (int i = 0; i < 9; i++) if (from[i] >= 0) inventory.getItem(from[i]).shrink(1);
        System.out.println("  crafted " + describe(result) + " by " + recipe.get().id());
        inventory.placeItemBackInInventory(result);
        for (int i = 0; i < remaining.size(); i++) {
            if (remaining.get(i).isEmpty()) continue;
            System.out.println("  handed back " + describe(remaining.get(i)));
            inventory.placeItemBackInInventory(remaining.get(i));
        }
    }

    /** Lets go of the use key: an item in use is released on both sides. */
    private void release() {
        boolean using = player.isUsingItem();
        clientPlayer.releaseUsingItem();
        player.releaseUsingItem();
        System.out.println("  " + (using ? "released the item in use" : "no item in use"));
    }

    /** The server's part of breaking a block: its event, then the block's own removal and drops. */
    private void destroy(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            System.out.println("  cancelled");
            return;
        }
        BlockEntity be = level.getBlockEntity(pos);
        boolean harvest = state.canHarvestBlock(level, pos, player);
        // Unlike the game's server, the held item's mineBlock is never called, so a tool is not
        // worn down by the break. The experience the BreakEvent carries is not dropped either.
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, harvest, level.getFluidState(pos));
        if (removed) state.getBlock().destroy(level, pos, state);
        if (removed && harvest) state.getBlock().playerDestroy(level, player, pos, state, be, player.getMainHandItem().copy());
        System.out.println("  " + (removed ? "broken" : "not broken") + ": " + level.getBlockState(pos));
    }

    private static Thread[] threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] all = new Thread[root.activeCount() + 16];
        return java.util.Arrays.copyOf(all, root.enumerate(all));
    }

    /**
     * The wall time between two ticks, for the threads the mod started (journal writes and other work off the server
     * thread): waits while any of them runs, up to ten seconds.
     */
    private void settle() {
        long end = System.nanoTime() + 10_000_000_000L;
        for (boolean busy = true; busy && System.nanoTime() < end; ) {
            List<Thread> started = new ArrayList<>();
            for (Thread t : threads()) if (t != Thread.currentThread() && !hostThreads.contains(t)) started.add(t);
            if (started.isEmpty()) return;
            try {
                // A moment for a thread that the last tick woke to get going, then a millisecond at a time while one runs.
                Thread.sleep(java.time.Duration.ofNanos(100_000));
                busy = started.stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE);
                if (busy) Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void tick() {
        settle();
        walk();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
        level.tick(() -> true);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        sync();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, clientLevel));
        clientLevel.tick(() -> true);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, clientLevel));
        if (minecraft.screen != null) minecraft.screen.tick();
        minecraft.func_71407_l();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // ---- screens ----

    private List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        if (minecraft.screen != null) widgets(minecraft.screen.children(), out);
        return out;
    }

    private static void widgets(List<? extends GuiEventListener> children, List<AbstractWidget> out) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) out.add(widget);
            if (child instanceof ContainerEventHandler nested) widgets(nested.children(), out);
        }
    }

    private void gui() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("  no screen open");
            return;
        }
        System.out.println("  screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        List<AbstractWidget> all = widgets();
        for (int i = 0; i < all.size(); i++) {
            AbstractWidget w = all.get(i);
            String kind = w instanceof EditBox ? "field" : w instanceof net.minecraft.client.gui.components.AbstractButton ? "button" : w.getClass().getSimpleName();
            String value = w instanceof EditBox box ? " = \"" + box.getValue() + "\"" : "";
            System.out.println("  " + i + " " + kind + " \"" + w.getMessage().getString() + "\"" + value
                    + (w.active ? "" : " (inactive)") + (w.visible ? "" : " (hidden)") + (w.isFocused() ? " (focused)" : ""));
        }
        if (screen instanceof AbstractContainerScreen<?> menuScreen) {
            for (Slot slot : menuScreen.getMenu().slots)
                if (slot.hasItem()) System.out.println("  slot " + slot.index + ": " + describe(slot.getItem()));
            if (!menuScreen.getMenu().getCarried().isEmpty()) System.out.println("  carried: " + describe(menuScreen.getMenu().getCarried()));
        }
    }

    /** A click in the middle of a slot of the open menu's screen: left, right (half a stack) or with shift held (moves the stack across). */
    private void clickSlot(int index, String how) {
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> screen)) throw new IllegalStateException("no menu screen open");
        Slot slot = screen.getMenu().getSlot(index);
        double x = screen.getGuiLeft() + slot.x + 8, y = screen.getGuiTop() + slot.y + 8;
        boolean shift = how.equals("shift");
        if (shift) minecraft.options.keyShift.setDown(true);
        try {
            int button = how.equals("right") ? 1 : 0;
            boolean handled = screen.mouseClicked(x, y, button);
            screen.mouseReleased(x, y, button);
            System.out.println("  " + (handled ? "clicked" : "click not taken by") + " slot " + index);
        } finally {
            if (shift) minecraft.options.keyShift.setDown(player.isShiftKeyDown());
        }
    }

    private AbstractWidget widget(int n) {
        List<AbstractWidget> all = widgets();
        int at = n < 0 ? all.size() + n : n;
        if (at < 0 || at >= all.size()) throw new IllegalArgumentException("no widget " + n + " on the open screen");
        return all.get(at);
    }

    /** A left click in the middle of the widget, handed to the screen as the mouse would. */
    private void click(int n) {
        AbstractWidget w = widget(n);
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        Screen screen = minecraft.screen;
        boolean handled = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        System.out.println("  " + (handled ? "clicked" : "click not taken by") + " \"" + w.getMessage().getString() + "\"");
    }

    /** A left click at a point of the open screen (for what it draws itself, such as list rows). */
    private void clickAt(double x, double y) {
        Screen screen = minecraft.screen;
        if (screen == null) throw new IllegalStateException("no screen open");
        boolean handled = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        System.out.println("  " + (handled ? "click taken" : "click not taken"));
    }

    /** Focuses the field, selects all it holds (Ctrl+A) and types the text over it. */
    private void type(int n, String text) {
        AbstractWidget w = widget(n);
        Screen screen = minecraft.screen;
        screen.setFocused(w);
        screen.keyPressed(65, 0, 2);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        System.out.println("  typed" + (w instanceof EditBox box ? ": \"" + box.getValue() + "\"" : ""));
    }

    /** Escape, as a person closes a screen. */
    private void close() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("  no screen open");
            return;
        }
        screen.keyPressed(256, 0, 0);
        if (minecraft.screen == screen) screen.onClose();
        System.out.println("  closed " + screen.getClass().getSimpleName());
    }

    private void command(String text) {
        int result = commands.performPrefixedCommand(player.createCommandSourceStack(), text.startsWith("/") ? text.substring(1) : text);
        System.out.println("  result " + result);
    }

    /** The chat and action-bar messages the player was shown since the last action: the server's, then the client's own. */
    private void messages() {
        serverMessages = print(player.clientMessages, serverMessages);
        clientMessages = print(clientPlayer.clientMessages, clientMessages);
    }

    private static int print(List<Map.Entry<Component, Boolean>> messages, int from) {
        for (int i = from; i < messages.size(); i++)
            System.out.println((messages.get(i).getValue() ? "  action bar | " : "  | ") + messages.get(i).getKey().getString());
        return messages.size();
    }

    /** Sneaking on both sides (the shift key held), kept until changed. */
    private void sneak(boolean on) {
        for (Player p : List.of(player, clientPlayer)) {
            p.setShiftKeyDown(on);
            p.setPose(on ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING);
        }
        minecraft.options.keyShift.setDown(on);
        System.out.println("  sneaking " + on);
    }

    private net.minecraft.client.KeyMapping key(String name) {
        var o = minecraft.options;
        return switch (name) {
            case "forward" -> o.keyUp;
            case "back" -> o.keyDown;
            case "left" -> o.keyLeft;
            case "right" -> o.keyRight;
            case "jump" -> o.keyJump;
            case "sprint" -> o.keySprint;
            case "sneak" -> o.keyShift;
            default -> throw new IllegalArgumentException("no movement key " + name + " (forward, back, left, right, jump, sprint, sneak)");
        };
    }

    /** The movement keys held from now on (none: all let go); they act on every tick until changed. */
    private void keys(List<String> held) {
        for (String name : held) key(name);
        for (String name : List.of("forward", "back", "left", "right", "jump", "sprint")) key(name).setDown(held.contains(name));
        if (held.contains("sneak") != minecraft.options.keyShift.isDown()) sneak(held.contains("sneak"));
        System.out.println("  keys held: " + (held.isEmpty() ? "none" : String.join(" ", held)));
    }

    /**
     * The client's walk for one tick from the held keys (none while riding or with a screen open), and the server's move
     * as the move packet carries it: walking, sprinting or sneaking speed along the view, blocked by blocks' collision
     * shapes, on a level plane (the stand-in world has no ground to fall to); each block the player then stands in hears entityInside.
     */
    private void walk() {
        var o = minecraft.options;
        if (clientPlayer.isPassenger() || minecraft.screen != null) return;
        double forward = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0), strafe = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        if (forward == 0 && strafe == 0) return;
        double speed = o.keyShift.isDown() ? 0.06475 : o.keySprint.isDown() && forward > 0 ? 0.2806 : 0.21585, length = Math.sqrt(forward * forward + strafe * strafe);
        double yaw = Math.toRadians(clientPlayer.getYRot()), f = forward / length * speed, s = strafe / length * speed;
        double dx = s * Math.cos(yaw) - f * Math.sin(yaw), dz = f * Math.cos(yaw) + s * Math.sin(yaw);
        move(clientPlayer, dx, dz);
        move(player, dx, dz);
    }

    private static void move(Entity e, double dx, double dz) {
        net.minecraft.world.phys.AABB box = e.getBoundingBox();
        // Along each axis a step that would touch a collision shape is dropped whole, so the
        // player stops short of a wall rather than moving up against it. There is no step-up onto
        // low blocks as in Entity.move, and no fall or jump, since y never changes. For example, a
        // step of 0.2 toward a wall 0.1 away gives no move on that axis.
        if (blocked(e.level(), box.move(dx, 0, 0))) dx = 0;
        if (blocked(e.level(), box.move(dx, 0, dz))) dz = 0;
        e.setPos(e.getX() + dx, e.getY(), e.getZ() + dz);
        net.minecraft.world.phys.AABB in = e.getBoundingBox().deflate(1.0E-7);
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(in.minX, in.minY, in.minZ), BlockPos.containing(in.maxX, in.maxY, in.maxZ)))
            e.level().getBlockState(at).entityInside(e.level(), at.immutable(), e);
    }

    private static boolean blocked(Level world, net.minecraft.world.phys.AABB box) {
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (net.minecraft.world.phys.AABB part : world.getBlockState(at).getCollisionShape(world, at).move(at.getX(), at.getY(), at.getZ()).toAabbs())
                if (part.intersects(box)) return true;
        return false;
    }

    /** The game mode's abilities, as the server sets them and sends them to the client. */
    private void mode(String name) {
        boolean creative = switch (name) {
            case "creative" -> true;
            case "survival" -> false;
            default -> throw new IllegalArgumentException("no game mode " + name + " (creative or survival)");
        };
        for (Player p : List.of(player, clientPlayer)) {
            var abilities = p.getAbilities();
            // Only the abilities change, copied to both players directly. The game type is left as
            // it was, where the gamemode command calls setGameMode, which sets the game type and
            // sends the abilities packet to the client.
            abilities.instabuild = abilities.mayfly = abilities.invulnerable = creative;
            if (!creative) abilities.flying = false;
        }
        System.out.println("  game mode " + name);
    }

    /** Where the player is and looks, what it rides, holds and wears, and the rest of its inventory. */
    private void showPlayer() {
        System.out.printf("  at %.3f %.3f %.3f, yaw %.1f, pitch %.1f%s%s%n", player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(),
                player.isCreative() ? ", creative" : ", survival", player.isShiftKeyDown() ? ", sneaking" : "");
        if (player.getVehicle() != null) System.out.println("  riding " + player.getVehicle() + " (client: " + clientPlayer.getVehicle() + ")");
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) System.out.println("  " + slot.getName() + ": " + describe(stack));
        }
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.items.size(); i++)
            if (i != inventory.selected && !inventory.items.get(i).isEmpty()) System.out.println("  slot " + i + ": " + describe(inventory.items.get(i)));
    }

    /** Count, id, name and the stack's own data components. */
    private String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        CompoundTag saved = (CompoundTag) stack.save(registryAccess());
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " \"" + stack.getHoverName().getString() + "\""
                + (saved.contains("components") ? " " + saved.getCompound("components") : "");
    }

    private void show(BlockPos pos) {
        System.out.println("  " + level.getBlockState(pos));
        BlockEntity be = level.getBlockEntity(pos);
        System.out.println("  " + (be == null ? "no block entity" : be.getClass().getSimpleName() + " " + be.saveWithFullMetadata(registryAccess())));
    }

    // ---- what the connection carries to the client ----

    /** The packets the server sends its player's client: moves, held slot and inventory slots. */
    private void receive(net.minecraft.network.protocol.Packet<?> packet) {
        // Only teleports, the held slot and slot contents reach the client here; every other
        // packet the server sends is dropped. A slot packet of a container id other than -2, -1 or
        // the client's open menu is dropped as well.
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket move) {
            Entity shown = move.getId() == player.getId() ? clientPlayer : clientLevel.getEntity(move.getId());
            if (shown != null) shown.moveTo(move.getX(), move.getY(), move.getZ(), move.getyRot(), move.getxRot());
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket held) {
            clientPlayer.getInventory().selected = held.getSlot();
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket slot) {
            if (slot.getContainerId() == -2) clientPlayer.getInventory().setItem(slot.getSlot(), slot.getItem().copy());
            else if (slot.getContainerId() == -1) clientPlayer.containerMenu.setCarried(slot.getItem().copy());
            else if (slot.getContainerId() == clientPlayer.containerMenu.containerId) clientPlayer.containerMenu.setItem(slot.getSlot(), slot.getStateId(), slot.getItem().copy());
        }
    }

    /**
     * The server's entities to the client's level, as the server's entity tracking sends them: each new one made there
     * with its id, place, data values and spawn data; then moves, changed values, who rides what, and removals.
     */
    private void syncEntities() {
        for (Entity served : level.allEntities()) {
            if (served == player) continue;
            Entity shown = clientLevel.getEntity(served.getId());
            if (shown == null) {
                shown = served.getType().create(clientLevel);
                if (shown == null) continue;
                shown.setId(served.getId());
                shown.setUUID(served.getUUID());
                shown.moveTo(served.getX(), served.getY(), served.getZ(), served.getYRot(), served.getXRot());
                var values = served.getEntityData().getNonDefaultValues();
                if (values != null) shown.getEntityData().assignValues(values);
                served.getEntityData().packDirty();
                if (served instanceof net.neoforged.neoforge.entity.IEntityWithComplexSpawn spawn) {
                    RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
                    spawn.writeSpawnData(data);
                    ((net.neoforged.neoforge.entity.IEntityWithComplexSpawn) shown).readSpawnData(data);
                }
                clientLevel.addFreshEntity(shown);
                shownEntities.add(served.getId());
                continue;
            }
            if (!shown.position().equals(served.position()) || shown.getYRot() != served.getYRot() || shown.getXRot() != served.getXRot())
                shown.lerpTo(served.getX(), served.getY(), served.getZ(), served.getYRot(), served.getXRot(), 3);
            var changed = served.getEntityData().packDirty();
            if (changed != null) shown.getEntityData().assignValues(changed);
            if (served instanceof LivingEntity living && shown instanceof LivingEntity copy)
                for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values())
                    if (!ItemStack.matches(living.getItemBySlot(slot), copy.getItemBySlot(slot))) copy.setItemSlot(slot, living.getItemBySlot(slot).copy());
        }
        for (Entity shown : clientLevel.allEntities()) {
            if (shown != clientPlayer && shownEntities.contains(shown.getId()) && level.getEntity(shown.getId()) == null) {
                shown.discard();
                shownEntities.remove(shown.getId());
            }
        }
        for (Entity served : level.allEntities()) {
            Entity shown = served == player ? clientPlayer : clientLevel.getEntity(served.getId());
            if (shown == null) continue;
            Entity vehicle = served.getVehicle() == null ? null : clientLevel.getEntity(served.getVehicle().getId());
            if (shown.getVehicle() != vehicle) {
                if (vehicle == null) shown.stopRiding();
                else shown.startRiding(vehicle, true);
            }
        }
    }

    /** Block updates and block entity data to the client's level; the menu the server opened or closed to the client. */
    private void sync() {
        syncEntities();
        for (BlockPos pos : List.copyOf(dirty)) {
            BlockState now = level.getBlockState(pos);
            if (clientLevel.getBlockState(pos) != now) clientLevel.setBlock(pos, now, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE, 0);
            if (level.getBlockEntity(pos) == null) mirrored.remove(pos);
        }
        dirty.clear();
        for (LevelChunk chunk : List.copyOf(level.loadedChunks())) {
            for (BlockEntity be : List.copyOf(chunk.blockEntities().values())) {
                BlockPos pos = be.getBlockPos();
                try {
                    CompoundTag tag = be.getUpdateTag(registryAccess());
                    BlockEntity mine = clientLevel.getBlockEntity(pos);
                    if (mine == null && clientLevel.getBlockState(pos) != level.getBlockState(pos)) {
                        clientLevel.setBlock(pos, level.getBlockState(pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE, 0);
                        mine = clientLevel.getBlockEntity(pos);
                    }
                    if (mine != null && !tag.equals(mirrored.get(pos))) {
                        mine.handleUpdateTag(tag, registryAccess());
                        mirrored.put(pos.immutable(), tag);
                    }
                } catch (Throwable t) {
                    report("  block entity update at " + pos + " failed: ", t);
                }
            }
        }
        AbstractContainerMenu served = player.containerMenu;
        AbstractContainerMenu shown = clientPlayer.containerMenu;
        player.inventoryMenu.broadcastChanges();
        served.broadcastChanges();
        if (served.containerId == shown.containerId && !ItemStack.matches(served.getCarried(), shown.getCarried())) shown.setCarried(served.getCarried().copy());
        if (served != player.inventoryMenu && (shown == clientPlayer.inventoryMenu || shown.containerId != served.containerId)) openOnClient(served);
        else if (served == player.inventoryMenu && shown != clientPlayer.inventoryMenu) {
            clientPlayer.clientSideCloseContainer();
            System.out.println("  the server closed the menu");
        }
    }

    /** What the connection carries of a server menu's changes: slot contents and data to the client's menu of that id. */
    private static ContainerListener forwardTo(Player client, int containerId) {
        return new ContainerListener() {
            private AbstractContainerMenu open() {
                AbstractContainerMenu menu = client.containerMenu;
                return containerId == 0 ? client.inventoryMenu : menu.containerId == containerId ? menu : null;
            }

            @Override
            public void slotChanged(AbstractContainerMenu served, int slot, ItemStack stack) {
                AbstractContainerMenu menu = open();
                if (menu != null && slot < menu.slots.size()) menu.setItem(slot, served.getStateId(), stack.copy());
            }

            @Override
            public void dataChanged(AbstractContainerMenu served, int id, int value) {
                AbstractContainerMenu menu = open();
                if (menu != null) menu.setData(id, value);
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openOnClient(AbstractContainerMenu served) {
        try {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            if (player.lastMenuData != null) player.lastMenuData.accept(data);
            AbstractContainerMenu menu = served.getType().create(served.containerId, clientPlayer.getInventory(), data);
            MenuScreens.ScreenConstructor factory = RegisterMenuScreensEvent.screenFactory(served.getType());
            clientPlayer.containerMenu = menu;
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack stack : served.getItems()) items.add(stack.copy());
            menu.initializeContents(served.incrementStateId(), items, served.getCarried().copy());
            served.addSlotListener(forwardTo(clientPlayer, served.containerId));
            served.sendAllDataToRemote();
            if (factory == null) {
                System.out.println("  menu " + BuiltInRegistries.MENU.getKey(served.getType()) + " opened, no screen registered for it");
                return;
            }
            Screen screen = factory.create(menu, clientPlayer.getInventory(), player.lastMenuTitle);
            minecraft.setScreen(screen);
            System.out.println("  opened " + screen.getClass().getSimpleName());
        } catch (Throwable t) {
            report("  opening the menu on the client failed: ", t);
            player.closeContainer();
        }
    }

    static void report(String what, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root != root.getCause() && (root instanceof java.lang.reflect.InvocationTargetException || root instanceof ExceptionInInitializerError || root.getClass() == RuntimeException.class && root.getCause() != null)) root = root.getCause();
        System.out.println(what + root);
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            // The first frames, and the mod's frame nearest the fault.
            boolean mod = trace[i].getClassName().startsWith("com.evmevel.");
            if (i < 4 || mod) System.out.println("      at " + trace[i]);
            // Prints the first four frames whatever they are. After those it prints and stops at
            // the first frame of a com.evmevel class, so at most five lines follow the message;
            // with no such frame, only the first four are printed.
            if (i >= 4 && mod) break;
        }
    }
}
