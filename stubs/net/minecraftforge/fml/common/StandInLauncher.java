// Stand-in for the Forge 1.12.2 loader (FML) and the integrated server's client (no registry serves them): the host's part of starting the mod, and no more.
package net.minecraftforge.fml.common;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Bootstrap;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.network.play.server.SPacketBlockChange;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.network.play.server.SPacketChunkData;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.network.play.server.SPacketWindowItems;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.IWorldEventListener;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.SaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerAboutToStartEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Loads the mod as FML does (its @Mod class with @Mod.Instance and @SidedProxy, its @Mod.EventBusSubscriber classes, the
 * pre-init, registry, init and post-init events), starts an integrated server with one world and one player and the client
 * that server keeps, joined by an in-process connection, then carries out the player actions read one per line from
 * standard input. Actions: place ID x y z [facing], hold [off] ID [damage [count]] [{NBT}], slot N, inventory,
 * gamemode MODE, use x y z [face [hx hy hz]], attack x y z [face [hx hy hz]], use-item, release, use-entity E [x y z],
 * attack-entity E [x y z], break x y z, explode x y z [power], sneak on|off, keys [KEY..], look yaw pitch, tick N,
 * entities, gui, click N, type N TEXT, click-at x y [right|middle] [shift] [ctrl] [alt], drag x1 y1 x2 y2, scroll x y N,
 * text TEXT, key NAME, draw, close, craft G1..G9, command TEXT, show x y z, quit (README lists what each does). Ids
 * without a namespace are the mod's; a negative N counts widgets from the end.
 * Usage: java -cp CLASSPATH net.minecraftforge.fml.common.StandInLauncher [modClass] < actions.txt
 */
public final class StandInLauncher {
    private static final String MOD_CLASS = "com.evmevel.EvmeVel";
    private static final String MOD_ID = "evmevel";
    private static final String MOD_PACKAGE = "com.evmevel";
    private static final String PORT_PACKAGE = "com.evmevel.neoforge";
    private static final int KEY_ESCAPE = 1, KEY_A = 30;

    private Object mod;
    private File gameDir;
    private IntegratedServer server;
    private WorldServer world;
    private EntityPlayerMP player;
    private Minecraft mc;
    private WorldClient clientWorld;
    private EntityPlayerSP clientPlayer;
    private NetHandlerPlayClient connection;
    private NetworkManager[] ends;
    private StandInInput input;
    private final Set<BlockPos> dirty = new LinkedHashSet<>();
    private Set<Thread> hostThreads = Set.of(threads());

    public static void main(String[] args) throws IOException {
        run(args.length > 0 ? args[0] : MOD_CLASS, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Loads the mod, starts the server and client, and carries out the actions read from the reader. */
    public static void run(String modClass, BufferedReader in) throws IOException {
        // FML starts the game in launchwrapper's class loader, which runs the coremods' transformers on each class.
        if (!(StandInLauncher.class.getClassLoader() instanceof LaunchClassLoader)) {
            Launch.launch(StandInLauncher.class.getName(), modClass, in);
            return;
        }
        StandInLauncher launcher = new StandInLauncher();
        launcher.load(modClass);
        launcher.startServerAndClient();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            launcher.glReported = false;
            try {
                launcher.act(line);
            } catch (Throwable t) {
                report("  failed: ", t);
            }
            launcher.sync();
            launcher.messages();
        }
        // The player leaves the game before the server stops.
        try {
            launcher.server.func_184103_al().func_72367_e(launcher.player);
        } catch (Throwable t) {
            report("  the player's logout failed: ", t);
        }
        System.out.println("stopped");
    }

    // ---- loading ----

    private void load(String modClassName) throws IOException {
        Bootstrap.func_151354_b();
        // The game (and its client) exists before FML loads the mods.
        mc = new Minecraft();
        try {
            input = StandInInput.create(mc.field_71443_c, mc.field_71440_d);
        } catch (ReflectiveOperationException e) {
            report("the mouse and keyboard could not be made: ", e);
        }
        // The player's game folder when one is named (its config/ read as the game reads it), else a new one.
        String folder = System.getProperty("evmevel.gameDir");
        gameDir = folder != null ? new File(folder) : Files.createTempDirectory("evmevel-forge-").toFile();
        // A temporary game folder goes when the process ends, as the NeoForge launcher's world folders do.
        if (folder == null) {
            Path temporary = gameDir.toPath();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> files = Files.walk(temporary)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                    // left for the system's temporary folder cleanup
                }
            }));
        }
        mc.field_71412_D = gameDir;
        Loader.configDir = new File(gameDir, "config");
        Loader.configDir.mkdirs();
        createDisplay();
        // The game window's threads (its window system's event loop) are the host's, not work a tick waits for.
        hostThreads = Set.of(threads());
        Loader.LOADED.add(MOD_ID);
        String before = Loader.activeModId;
        Loader.activeModId = MOD_ID;
        Class<?> modClass = null;
        try {
            modClass = Class.forName(modClassName);
            mod = construct(modClass);
            System.out.println("constructed " + modClassName);
        } catch (ClassNotFoundException e) {
            System.out.println(modClassName + " is not on the class path (left out of the build); loading its other classes only");
        } catch (Throwable t) {
            report("could not construct " + modClassName + ": ", t);
        }
        int subscribed = 0, unloadable = 0;
        for (String name : classNames(modClass != null ? modClass : StandInLauncher.class)) {
            try {
                if (subscribe(Class.forName(name, false, StandInLauncher.class.getClassLoader()))) subscribed++;
            } catch (Throwable t) {
                unloadable++;
                if (!(t instanceof ClassNotFoundException || t instanceof LinkageError)) report("  could not subscribe " + name + ": ", t);
            }
        }
        System.out.println("subscribed " + subscribed + " @Mod.EventBusSubscriber classes of " + MOD_PACKAGE
                + (unloadable > 0 ? " (" + unloadable + " classes could not be loaded)" : ""));
        if (mod == null) System.out.println("no @Mod object: its pre-init, init and post-init handlers are not called");
        // Other mods loaded beside this one (their pre-init before this mod's): a fuel the mod burns, a builder's wand.
        StandInFuelMod.preInit();
        StandInWandMod.preInit();
        handle(new FMLPreInitializationEvent(Loader.configDir, MOD_ID, Side.CLIENT), "FMLPreInitializationEvent");
        // The game builds its entity renderers once the mods' pre-init has registered theirs.
        net.minecraftforge.fml.client.registry.RenderingRegistry.loadEntityRenderers(mc.func_175598_ae(), mc.func_175598_ae().getEntityRenderMap());
        register("blocks", Block.class, ForgeRegistries.BLOCKS);
        register("items", Item.class, ForgeRegistries.ITEMS);
        register("recipes", IRecipe.class, ForgeRegistries.RECIPES);
        try {
            int[] files = net.minecraftforge.common.crafting.CraftingHelper.loadRecipes(MOD_ID);
            System.out.println("  loaded " + files[0] + " recipe files of assets/" + MOD_ID + "/recipes (" + files[1] + " switched off by their conditions)");
        } catch (Throwable t) {
            report("  recipe files failed: ", t);
        }
        post(MinecraftForge.EVENT_BUS, new net.minecraftforge.client.event.ModelRegistryEvent(), "ModelRegistryEvent");
        // The first resource load: the block atlas is stitched, then the models are baked.
        post(MinecraftForge.EVENT_BUS, new net.minecraftforge.client.event.TextureStitchEvent.Pre(mc.func_147117_R()), "TextureStitchEvent.Pre");
        post(MinecraftForge.EVENT_BUS, new net.minecraftforge.client.event.TextureStitchEvent.Post(mc.func_147117_R()), "TextureStitchEvent.Post");
        bakeModels();
        handle(new FMLInitializationEvent(Side.CLIENT), "FMLInitializationEvent");
        handle(new FMLPostInitializationEvent(Side.CLIENT), "FMLPostInitializationEvent");
        Loader.activeModId = before;
        for (String name : classNames(modClass != null ? modClass : StandInLauncher.class)) {
            loadWailaPlugin(name);
            loadJeiPlugin(name);
        }
        loadDynmap();
    }

    /**
     * The models baked at the client's start, as the game's model manager bakes them: the models the stand-in has (its
     * model manager's, and the missing model for each block state and item) go into a model registry that ModelBakeEvent hands the mod's subscribers, then back into the
     * model manager, where the block model shapes and item model mesher look them up.
     */
    private void bakeModels() {
        java.util.Map<net.minecraft.client.renderer.block.model.ModelResourceLocation, net.minecraft.client.renderer.block.model.IBakedModel> models =
            mc.func_175602_ab().func_175023_a().func_178126_b().getModelRegistry();
        net.minecraft.util.registry.RegistrySimple<net.minecraft.client.renderer.block.model.ModelResourceLocation, net.minecraft.client.renderer.block.model.IBakedModel> registry =
            new net.minecraft.util.registry.RegistrySimple<>();
        models.forEach(registry::func_82595_a);
        // The stand-in bakes no model files: each block state's and item's model is the missing model, as the game's is without its file.
        net.minecraft.client.renderer.block.model.IBakedModel missing = mc.func_175602_ab().func_175023_a().func_178126_b().func_174951_a();
        for (Block block : ForgeRegistries.BLOCKS.getValuesCollection())
            for (net.minecraft.block.state.IBlockState state : block.func_176194_O().func_177619_a())
                registry.func_82595_a(net.minecraft.client.renderer.BlockModelShapes.location(state), missing);
        for (Item item : ForgeRegistries.ITEMS.getValuesCollection()) {
            registry.func_82595_a(new net.minecraft.client.renderer.block.model.ModelResourceLocation(item.getRegistryName(), "inventory"), missing);
            net.minecraftforge.client.model.ModelLoader.ITEM_MODELS.getOrDefault(item, java.util.Map.of()).values().forEach(name -> registry.func_82595_a(name, missing));
        }
        java.util.Map<net.minecraft.client.renderer.block.model.ModelResourceLocation, net.minecraft.client.renderer.block.model.IBakedModel> before = new java.util.HashMap<>();
        for (net.minecraft.client.renderer.block.model.ModelResourceLocation name : registry.func_148742_b()) before.put(name, registry.func_82594_a(name));
        post(MinecraftForge.EVENT_BUS, new net.minecraftforge.client.event.ModelBakeEvent(registry, new net.minecraftforge.client.model.ModelLoader()), "ModelBakeEvent");
        int put = 0;
        for (net.minecraft.client.renderer.block.model.ModelResourceLocation name : registry.func_148742_b()) {
            if (registry.func_82594_a(name) != before.get(name)) put++;
            models.put(name, registry.func_82594_a(name));
        }
        System.out.println("  ModelBakeEvent: the mod's subscribers put " + put + " models into the model registry");
    }

    /**
     * The game window and its GL context, made as the game makes them before it loads the mods, on the thread that
     * draws: LWJGL's natives unpacked from the class path's natives jar to the game folder, then LWJGL's Display (its
     * Mouse and Keyboard stay over the launcher's input device). Once per process: a second start makes it current here.
     */
    private boolean window;

    private void createDisplay() {
        try {
            // Display's first use loads the natives: from the folder the first start unpacked them to (or that the user named).
            if (System.getProperty("org.lwjgl.librarypath") == null)
                System.setProperty("org.lwjgl.librarypath", unpackNatives(new File(gameDir, "natives")).getAbsolutePath());
            if (!org.lwjgl.opengl.Display.isCreated()) {
                org.lwjgl.opengl.Display.setDisplayMode(new org.lwjgl.opengl.DisplayMode(mc.field_71443_c, mc.field_71440_d));
                org.lwjgl.opengl.Display.create();
            } else if (!org.lwjgl.opengl.Display.isCurrent()) org.lwjgl.opengl.Display.makeCurrent();
            window = true;
            System.out.println("game window " + mc.field_71443_c + "x" + mc.field_71440_d + ", GL " + org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VERSION));
        } catch (Exception | LinkageError e) {
            System.out.println("no game window (" + (e.getCause() != null ? e.getCause() : e) + "; is an X display reachable?): GL calls stop where they are made");
        }
    }

    /** Unpacks the natives jar of this system from the class path into the folder, as the game's launcher does. */
    private static File unpackNatives(File folder) throws IOException {
        String os = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        String natives = "natives-" + (os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux") + ".jar";
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.endsWith(natives)) continue;
            try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(entry)) {
                for (java.util.zip.ZipEntry e : java.util.Collections.list(jar.entries())) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    Path to = folder.toPath().resolve(e.getName());
                    Files.createDirectories(to.getParent());
                    try (java.io.InputStream in = jar.getInputStream(e)) { Files.copy(in, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        return folder;
    }

    /** Dynmap's part once the mods are loaded: the mod's model definition file, its renderers, a block rendered through each. */
    private static void loadDynmap() {
        try {
            org.dynmap.renderer.StandInDynmap dynmap = new org.dynmap.renderer.StandInDynmap();
            dynmap.load(MOD_ID);
            for (String line : dynmap.summary()) System.out.println("  Dynmap " + line);
        } catch (Throwable t) {
            report("  Dynmap failed: ", t);
        }
    }

    /** JEI's part once the mods are loaded: each @JEIPlugin class registers its categories and recipes. */
    private static void loadJeiPlugin(String name) {
        try {
            Class<?> type = Class.forName(name, false, StandInLauncher.class.getClassLoader());
            if (!type.isAnnotationPresent(mezz.jei.api.JEIPlugin.class)) return;
            mezz.jei.StandInJei12 jei = new mezz.jei.StandInJei12();
            jei.load((mezz.jei.api.IModPlugin) type.getDeclaredConstructor().newInstance());
            System.out.println("  JEI plugin " + type.getSimpleName() + ": " + jei.summary());
        } catch (ClassNotFoundException | LinkageError e) {
            // left out of the build
        } catch (Throwable t) {
            report("  JEI plugin " + name + " failed: ", t);
        }
    }

    /** Waila's part once the mods are loaded: each @WailaPlugin class registers its providers. */
    private static void loadWailaPlugin(String name) {
        try {
            Class<?> type = Class.forName(name, false, StandInLauncher.class.getClassLoader());
            if (!type.isAnnotationPresent(mcp.mobius.waila.api.WailaPlugin.class)) return;
            mcp.mobius.waila.api.impl.ModuleRegistrar registrar = mcp.mobius.waila.api.impl.ModuleRegistrar.instance();
            registrar.load((mcp.mobius.waila.api.IWailaPlugin) type.getDeclaredConstructor().newInstance());
            System.out.println("  Waila plugin " + type.getSimpleName() + " registered");
        } catch (ClassNotFoundException | LinkageError e) {
            // left out of the build
        } catch (Throwable t) {
            report("  Waila plugin " + name + " failed: ", t);
        }
    }

    /** Makes the @Mod object as FML does: the constructor, then its @Mod.Instance and @SidedProxy fields (client side). */
    private static Object construct(Class<?> modClass) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> c = modClass.getDeclaredConstructor();
        c.setAccessible(true);
        Object made = c.newInstance();
        for (Class<?> k = modClass; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Mod.Instance instance = f.getAnnotation(Mod.Instance.class);
                SidedProxy proxy = f.getAnnotation(SidedProxy.class);
                if (instance == null && proxy == null) continue;
                f.setAccessible(true);
                Object target = Modifier.isStatic(f.getModifiers()) ? null : made;
                if (instance != null) f.set(target, made);
                if (proxy != null) {
                    java.lang.reflect.Constructor<?> pc = Class.forName(proxy.clientSide()).getDeclaredConstructor();
                    pc.setAccessible(true);
                    f.set(target, pc.newInstance());
                }
            }
        }
        return made;
    }

    /** Registers the class on the event bus if it is one of the mod's @Mod.EventBusSubscriber classes for the client. */
    private static boolean subscribe(Class<?> type) {
        Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null) return false;
        if (!sub.modid().isEmpty() && !sub.modid().equals(MOD_ID)) return false;
        if (!Arrays.asList(sub.value()).contains(Side.CLIENT)) return false;
        MinecraftForge.EVENT_BUS.register(type);
        return true;
    }

    /** Calls the mod object's @Mod.EventHandler methods that take this event. */
    private void handle(Object event, String what) {
        if (mod == null) return;
        for (Method m : mod.getClass().getDeclaredMethods()) {
            if (!m.isAnnotationPresent(Mod.EventHandler.class) || m.getParameterCount() != 1 || !m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.setAccessible(true);
                m.invoke(Modifier.isStatic(m.getModifiers()) ? null : mod, event);
            } catch (Throwable t) {
                report("  " + what + " (" + m.getName() + ") failed: ", t);
            }
        }
    }

    private static <T> void register(String name, Class<T> type, IForgeRegistry<T> registry) {
        int before = ours(registry.getKeys()).size();
        post(MinecraftForge.EVENT_BUS, new RegistryEvent.Register<>(new ResourceLocation("minecraft", name), type, registry), "RegistryEvent.Register " + name);
        List<String> added = ours(registry.getKeys());
        if (added.size() > before) System.out.println("  registered " + (added.size() - before) + " " + name + " "
                + (added.size() > 12 ? added.subList(0, 12) + "..." : added.toString()));
    }

    private static List<String> ours(Set<ResourceLocation> keys) {
        List<String> out = new ArrayList<>();
        for (ResourceLocation k : keys) if (k.func_110624_b().equals(MOD_ID)) out.add(k.func_110623_a());
        return out;
    }

    /** The classes of the mod's packages (the port's left aside), from the folder or jar the given class was loaded from. */
    private static List<String> classNames(Class<?> from) {
        List<String> out = new ArrayList<>();
        String dir = MOD_PACKAGE.replace('.', '/');
        List<Path> roots = new ArrayList<>();
        try {
            if (from.getName().startsWith(MOD_PACKAGE + ".")) roots.add(Path.of(from.getProtectionDomain().getCodeSource().getLocation().toURI()));
            else for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) roots.add(Path.of(entry));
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
        out.removeIf(n -> n.startsWith(PORT_PACKAGE + "."));
        return out;
    }

    private static void collect(Path folder, Path root, List<String> out) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(p -> p.toString().endsWith(".class")).sorted().forEach(p -> {
                String rel = root.relativize(p).toString().replace('\\', '/');
                out.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
            });
        }
    }

    private static void post(EventBus bus, Event event, String what) {
        try {
            bus.post(event);
        } catch (Throwable t) {
            report("  " + what + " failed: ", t);
        }
    }

    // ---- the integrated server and its client ----

    private void startServerAndClient() {
        File saves = new File(gameDir, "saves");
        WorldSettings settings = new WorldSettings(0L, GameType.SURVIVAL, false, false, WorldType.field_77138_c);
        server = new IntegratedServer(saves, "world");
        server.setServerThread(Thread.currentThread());
        FMLCommonHandler.server = server;
        FMLCommonHandler.serverThread = Thread.currentThread();
        handle(new FMLServerAboutToStartEvent(server), "FMLServerAboutToStartEvent");
        // The world saved in the game folder opens as the game loads a save (level.dat with its registry ids, then its
        // chunks and player as they are read); without one, a new world is made.
        SaveHandler save = new SaveHandler(saves, "world", true, null);
        WorldInfo saved = null;
        try {
            saved = save.func_75757_d();
        } catch (Throwable t) {
            report("  opening the saved world failed: ", t);
        }
        if (saved != null) System.out.println("opening the world saved in " + save.func_75765_b());
        world = new WorldServer(server, save, saved != null ? saved : new WorldInfo(settings, "world"), 0, new Profiler());
        server.field_71305_c = new WorldServer[] {world};
        world.func_72954_a(blockChanges());
        server.func_71222_d();
        post(MinecraftForge.EVENT_BUS, new WorldEvent.Load(world), "WorldEvent.Load");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        PlayerInteractionManager manager = new PlayerInteractionManager(world);
        player = new EntityPlayerMP(server, world, profile, manager);
        manager.field_73090_b = player;
        player.func_71033_a(GameType.SURVIVAL);
        player.func_70012_b(0.5, 64, 0.5, 0, 0);
        try {
            server.func_184103_al().func_72380_a(player);
        } catch (Throwable t) {
            report("  reading the saved player failed: ", t);
        }
        ends = NetworkManager.connectLocal();
        new NetHandlerPlayServer(server, ends[1], player);

        mc.setIntegratedServer(server);
        connection = new NetHandlerPlayClient(ends[0], ends[0]::func_179290_a);
        ends[0].func_150719_a(clientPackets());
        clientWorld = new WorldClient(new WorldInfo(settings, "world"), 0, new Profiler());
        mc.field_71441_e = clientWorld;
        clientPlayer = new EntityPlayerSP(mc, clientWorld, connection, profile);
        clientPlayer.func_145769_d(player.func_145782_y());
        clientPlayer.field_71158_b = new net.minecraft.util.MovementInputFromOptions(mc.field_71474_y);
        clientPlayer.func_70012_b(player.field_70165_t, player.field_70163_u, player.field_70161_v, player.field_70177_z, player.field_70125_A);
        mc.field_71439_g = clientPlayer;
        PlayerControllerMP controller = new PlayerControllerMP(mc, connection);
        controller.func_78746_a(GameType.SURVIVAL);
        mc.field_71442_b = controller;
        NetworkRegistry.clientPlayer = player;
        NetworkRegistry.clientHandler = connection;
        server.func_184103_al().func_72377_c(player);
        clientWorld.func_72838_d(clientPlayer);
        post(MinecraftForge.EVENT_BUS, new WorldEvent.Load(clientWorld), "WorldEvent.Load (client)");
        post(MinecraftForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(player), "PlayerLoggedInEvent");
        System.out.println("server world and player ready; client world and player ready");
    }

    /** The server world's listener, as the integrated server keeps one: notes each block sent to clients. */
    private IWorldEventListener blockChanges() {
        return new IWorldEventListener() {
            @Override public void func_184376_a(World w, BlockPos pos, IBlockState oldState, IBlockState newState, int flags) { dirty.add(pos.func_185334_h()); }
            @Override public void func_174959_b(BlockPos pos) { }
            @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) { }
            @Override public void func_184375_a(@Nullable EntityPlayer p, SoundEvent sound, SoundCategory category, double x, double y, double z, float volume, float pitch) { }
            @Override public void func_184377_a(SoundEvent sound, BlockPos pos) { }
            @Override public void func_180442_a(int id, boolean ignoreRange, double x, double y, double z, double xs, double ys, double zs, int... params) { }
            @Override public void func_190570_a(int id, boolean ignoreRange, boolean minimise, double x, double y, double z, double xs, double ys, double zs, int... params) { }
            @Override public void func_72703_a(Entity entity) { }
            @Override public void func_72709_b(Entity entity) { }
            @Override public void func_180440_a(int soundId, BlockPos pos, int data) { }
            @Override public void func_180439_a(EntityPlayer p, int type, BlockPos pos, int data) { }
            @Override public void func_180441_b(int breakerId, BlockPos pos, int progress) { }
        };
    }

    /** The client's end of the connection: what it does with the server's packets. */
    private INetHandlerPlayClient clientPackets() {
        return new INetHandlerPlayClient() {
            @Override public void handleBlockChange(SPacketBlockChange p) { clientWorld.func_180501_a(p.func_179827_b(), p.func_180728_a(), 3); }
            @Override public void handleUpdateTileEntity(SPacketUpdateTileEntity p) {
                TileEntity te = clientWorld.func_175625_s(p.func_179823_a());
                if (te != null) te.onDataPacket(ends[0], p);
            }
            @Override public void handleChunkData(SPacketChunkData p) {
                clientWorld.func_72863_F().func_73158_c(p.func_149273_e(), p.func_149271_f()).func_186033_a(p.func_186946_a(), p.func_149276_g(), p.func_149274_i());
                for (NBTTagCompound tag : p.func_189554_f()) {
                    TileEntity te = clientWorld.func_175625_s(new BlockPos(tag.func_74762_e("x"), tag.func_74762_e("y"), tag.func_74762_e("z")));
                    if (te != null) te.handleUpdateTag(tag);
                }
            }
            @Override public void handleChat(SPacketChat p) {
                net.minecraftforge.client.event.ClientChatReceivedEvent event = new net.minecraftforge.client.event.ClientChatReceivedEvent(p.func_148915_c());
                if (MinecraftForge.EVENT_BUS.post(event) || event.getMessage() == null) return;
                if (p.func_192590_c() == 2) mc.field_71456_v.func_175188_a(event.getMessage(), false);
                else mc.field_71456_v.func_146158_b().func_146227_a(event.getMessage());
            }
            @Override public void handleHeldItemChange(SPacketHeldItemChange p) { }
            @Override public void handleSetSlot(SPacketSetSlot p) {
                if (p.func_149175_c() == -1) clientPlayer.field_71071_by.func_70437_b(p.func_149174_e());
                else if (p.func_149175_c() == clientPlayer.field_71070_bA.field_75152_c) clientPlayer.field_71070_bA.func_75141_a(p.func_149173_d(), p.func_149174_e());
            }
            @Override public void handleSpawnObject(net.minecraft.network.play.server.SPacketSpawnObject p) {
                Entity e = p.create(clientWorld);
                if (e != null) clientWorld.func_73027_a(p.func_149001_c(), e);
            }
            @Override public void handleDestroyEntities(net.minecraft.network.play.server.SPacketDestroyEntities p) {
                for (int id : p.func_149098_c()) clientWorld.func_73028_b(id);
            }
            @Override public void handleSetPassengers(net.minecraft.network.play.server.SPacketSetPassengers p) {
                Entity mount = clientWorld.func_73045_a(p.func_186971_a());
                if (mount == null) return;
                mount.func_184226_ay();
                for (int id : p.func_186972_b()) {
                    Entity rider = clientWorld.func_73045_a(id);
                    if (rider != null) rider.func_184205_a(mount, true);
                }
            }
            @Override public void handleEntityTeleport(net.minecraft.network.play.server.SPacketEntityTeleport p) {
                Entity e = clientWorld.func_73045_a(p.func_149451_c());
                if (e != null) e.func_180426_a(p.func_186982_b(), p.func_186983_c(), p.func_186981_d(), p.func_149450_g() * 360 / 256.0F, p.func_149447_h() * 360 / 256.0F, 3, true);
            }
            @Override public void handleEntityMetadata(net.minecraft.network.play.server.SPacketEntityMetadata p) {
                Entity e = clientWorld.func_73045_a(p.func_149375_d());
                if (e != null && p.func_149376_c() != null) e.func_184212_Q().func_187218_a(p.func_149376_c());
            }
            @Override public void handleWindowItems(SPacketWindowItems p) {
                if (p.func_148911_c() == clientPlayer.field_71070_bA.field_75152_c) clientPlayer.field_71070_bA.func_190896_a(p.func_148910_d());
            }
        };
    }

    // ---- player actions ----

    private void act(String line) throws IOException, net.minecraft.nbt.NBTException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "place" -> place(w);
            case "hold" -> hold(line);
            case "gamemode" -> gameMode(GameType.func_77142_a(w[1]));
            case "slot" -> slot(Integer.parseInt(w[1]));
            case "inventory" -> inventory();
            case "craft" -> craft(Arrays.copyOfRange(w, 1, w.length));
            case "entities" -> entities();
            case "use" -> clickBlock(1, pos(w, 1), w.length > 4 ? facing(w[4]) : EnumFacing.SOUTH, w.length > 7 ? point(w, 5) : null);
            case "attack" -> clickBlock(0, pos(w, 1), w.length > 4 ? facing(w[4]) : EnumFacing.SOUTH, w.length > 7 ? point(w, 5) : null);
            case "use-item" -> useItem();
            case "use-entity", "attack-entity" -> clickEntity(w[0].equals("use-entity") ? 1 : 0, entityId(w[1]), w.length > 4 ? point(w, 2) : null);
            case "release" -> release();
            case "sneak" -> { setKey("sneak", w.length < 2 || w[1].equals("on")); sneakNow(); System.out.println("  sneaking " + clientPlayer.func_70093_af()); }
            case "keys" -> keys(Arrays.copyOfRange(w, 1, w.length));
            case "look" -> look(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "break" -> breakBlock(pos(w, 1));
            case "explode" -> explode(pos(w, 1), w.length > 4 ? Float.parseFloat(w[4]) : 4.0F);
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "wait" -> sleep(Long.parseLong(w[1]));
            case "gui" -> gui();
            case "click" -> click(Integer.parseInt(w[1]));
            case "click-at" -> clickAt(w);
            case "drag" -> drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "scroll" -> scroll(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "draw" -> draw();
            case "text" -> { String text = line.substring(4).strip(); for (char c : text.toCharArray()) key(c, 0); System.out.println("  typed \"" + text + "\""); }
            case "key" -> pressKey(w[1]);
            case "type" -> { String[] parts = line.split("\\s+", 3); type(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""); }
            case "close" -> close();
            case "command" -> command(line.substring("command".length()).strip());
            case "show" -> show(pos(w, 1));
            case "creative" -> creative(item(w[1]));
            case "waila" -> waila(pos(w, 1));
            default -> System.out.println("  unknown action " + w[0]);
        }
    }

    /** wait MS: the player waits; wall time passes for what the client's frames time by the clock. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static EnumFacing facing(String name) {
        EnumFacing f = EnumFacing.func_176739_a(name);
        if (f == null) throw new IllegalArgumentException("no facing " + name);
        return f;
    }

    private static ResourceLocation id(String name) {
        return name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(MOD_ID, name);
    }

    private static Item item(String name) {
        ResourceLocation id = id(name);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null && ForgeRegistries.BLOCKS.containsKey(id)) item = Item.func_150898_a(ForgeRegistries.BLOCKS.getValue(id));
        if (item == null || item == net.minecraft.init.Items.field_190931_a) throw new IllegalArgumentException("no item " + id);
        return item;
    }

    private void hold(Item item) {
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(item));
        clientPlayer.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(item));
        System.out.println("  holding " + item.getRegistryName());
    }

    /** hold [off] ID [damage [count]] [{NBT}]: puts the stack in the main (or off) hand of both players; "air" empties it. */
    private void hold(String line) throws net.minecraft.nbt.NBTException {
        int brace = line.indexOf('{');
        String[] w = (brace < 0 ? line : line.substring(0, brace)).strip().split("\\s+");
        EnumHand hand = w.length > 1 && w[1].equals("off") ? EnumHand.OFF_HAND : EnumHand.MAIN_HAND;
        int at = hand == EnumHand.OFF_HAND ? 2 : 1;
        if (w.length <= at) throw new IllegalArgumentException("hold needs an item id");
        ItemStack stack = ItemStack.field_190927_a;
        if (!w[at].equals("air") && !w[at].equals("minecraft:air")) {
            stack = new ItemStack(item(w[at]), w.length > at + 2 ? Integer.parseInt(w[at + 2]) : 1, w.length > at + 1 ? Integer.parseInt(w[at + 1]) : 0);
            if (brace >= 0) stack.func_77982_d(net.minecraft.nbt.JsonToNBT.func_180713_a(line.substring(brace)));
        }
        player.func_184611_a(hand, stack);
        clientPlayer.func_184611_a(hand, stack.func_77946_l());
        System.out.println("  holding " + (stack.func_190926_b() ? "nothing" : stack.func_190916_E() + " " + stack.func_77973_b().getRegistryName()
                + (stack.func_77960_j() != 0 ? " damage " + stack.func_77960_j() : "") + (stack.func_77942_o() ? " " + stack.func_77978_p() : ""))
                + (hand == EnumHand.OFF_HAND ? " in the off hand" : ""));
    }

    /** slot N: the hotbar slot (1 to 9) the player holds, as the number keys pick it (the client tells the server). */
    private void slot(int n) {
        if (n < 1 || n > 9) throw new IllegalArgumentException("hotbar slots are 1 to 9");
        clientPlayer.field_71071_by.field_70461_c = n - 1;
        connection.func_147297_a(new net.minecraft.network.play.client.CPacketHeldItemChange(n - 1));
        System.out.println("  slot " + n + ": " + describe(player.func_184614_ca()));
    }

    private static String describe(ItemStack stack) {
        return stack.func_190926_b() ? "nothing" : stack.func_190916_E() + " " + stack.func_77973_b().getRegistryName()
                + (stack.func_77960_j() != 0 ? " damage " + stack.func_77960_j() : "") + (stack.func_77942_o() ? " " + stack.func_77978_p() : "");
    }

    /** inventory: what the server keeps in the player's hotbar, off hand and the rest of the inventory. */
    private void inventory() {
        net.minecraft.entity.player.InventoryPlayer inv = player.field_71071_by;
        for (int i = 0; i < inv.field_70462_a.size(); i++)
            if (!inv.field_70462_a.get(i).func_190926_b()) System.out.println("  " + (i < 9 ? "slot " + (i + 1) : "inventory " + i) + (i == inv.field_70461_c ? " (held)" : "") + ": " + describe(inv.field_70462_a.get(i)));
        if (!inv.field_184439_c.get(0).func_190926_b()) System.out.println("  off hand: " + describe(inv.field_184439_c.get(0)));
    }

    /**
     * craft G1 .. G9: crafting at a crafting table, on the server as its container does: the nine cells of the 3x3 grid
     * row by row, each "-" or a hotbar slot (1 to 9) that gives one item; the matching recipe's result goes to the
     * inventory, what the recipe leaves in the grid goes back to the inventory.
     */
    private void craft(String[] cells) {
        if (cells.length != 9) throw new IllegalArgumentException("craft takes the 9 cells of the grid, each - or a hotbar slot 1 to 9");
        net.minecraft.inventory.InventoryCrafting grid = new net.minecraft.inventory.InventoryCrafting(null, 3, 3);
        net.minecraft.entity.player.InventoryPlayer inv = player.field_71071_by;
        for (int i = 0; i < 9; i++) {
            if (cells[i].equals("-")) continue;
            int slot = Integer.parseInt(cells[i]) - 1;
            if (inv.field_70462_a.get(slot).func_190926_b()) throw new IllegalArgumentException("hotbar slot " + cells[i] + " is empty");
            grid.func_70299_a(i, inv.func_70298_a(slot, 1));
        }
        ItemStack result = net.minecraft.item.crafting.CraftingManager.func_82787_a(grid, world);
        if (result.func_190926_b()) System.out.println("  no recipe matches");
        else {
            new net.minecraft.inventory.SlotCrafting(player, grid, new net.minecraft.inventory.InventoryCraftResult(), 0, 0, 0).func_190901_a(player, result);
            System.out.println("  crafted " + describe(result));
            if (!inv.func_70441_a(result)) player.func_71019_a(result, false);
        }
        for (int i = 0; i < 9; i++) {
            ItemStack left = grid.func_70304_b(i);
            if (!left.func_190926_b() && !inv.func_70441_a(left)) player.func_71019_a(left, false);
        }
        player.field_71069_bz.func_75142_b();
    }

    /** The game mode of the player on both sides, as the server's game-state change tells the client. */
    private void gameMode(GameType type) {
        player.func_71033_a(type);
        mc.field_71442_b.func_78746_a(type);
        System.out.println("  game mode " + type.func_77149_b());
    }

    /** The entities each side's world holds, with what each rides. */
    private void entities() {
        for (World w : new World[] {world, clientWorld}) {
            System.out.println("  " + (w == world ? "server" : "client") + ":");
            for (Entity e : w.field_72996_f) {
                Entity mount = e.func_184187_bx();
                System.out.println("    " + e.getClass().getSimpleName() + " #" + e.func_145782_y() + String.format(" at %.2f %.2f %.2f", e.field_70165_t, e.field_70163_u, e.field_70161_v)
                        + (mount == null ? "" : " riding " + mount.getClass().getSimpleName() + " #" + mount.func_145782_y())
                        + (e instanceof net.minecraft.entity.item.EntityItem && !((net.minecraft.entity.item.EntityItem) e).func_92059_d().func_190926_b()
                                ? " of " + describe(((net.minecraft.entity.item.EntityItem) e).func_92059_d()) : ""));
            }
        }
    }

    /** The chat lines and action-bar texts the client received since last asked, as the player sees them. */
    private int chatSeen, overlaysSeen;

    private void messages() {
        List<net.minecraft.util.text.ITextComponent> lines = mc.field_71456_v.func_146158_b().lines();
        if (chatSeen > lines.size()) chatSeen = 0;
        for (; chatSeen < lines.size(); chatSeen++) System.out.println("  | " + lines.get(chatSeen).func_150260_c());
        if (mc.field_71456_v.overlays() != overlaysSeen) {
            overlaysSeen = mc.field_71456_v.overlays();
            System.out.println("  [action bar] " + mc.field_71456_v.overlay());
        }
    }

    /** Stands both players two blocks from pos, looking at it along look. */
    private void face(BlockPos pos, EnumFacing look) {
        double x = pos.func_177958_n() + 0.5 - 2 * look.func_82601_c(), y = pos.func_177956_o() - 2 * look.func_96559_d(), z = pos.func_177952_p() + 0.5 - 2 * look.func_82599_e();
        float yaw = look.func_176740_k().func_176722_c() ? look.func_185119_l() : 0, pitch = look == EnumFacing.UP ? -90 : look == EnumFacing.DOWN ? 90 : 0;
        player.func_70012_b(x, y, z, yaw, pitch);
        clientPlayer.func_70012_b(x, y, z, yaw, pitch);
    }

    /** Holds the block's item and uses it on the spot (clicked face opposite to the way the player looks), on the server. */
    private void place(String[] w) {
        BlockPos pos = pos(w, 2);
        EnumFacing look = w.length > 5 ? facing(w[5]) : EnumFacing.NORTH;
        Item item = item(w[1]);
        ItemStack kept = player.func_184614_ca();
        hold(item);
        face(pos, look);
        EnumActionResult result = player.field_71134_c.func_187251_a(player, world, player.func_184614_ca(), EnumHand.MAIN_HAND, pos, look.func_176734_d(), 0.5F, 0.5F, 0.5F);
        player.func_184611_a(EnumHand.MAIN_HAND, kept);
        clientPlayer.func_184611_a(EnumHand.MAIN_HAND, kept.func_77946_l());
        System.out.println("  " + result + ": " + world.func_180495_p(pos));
    }

    private static Vec3d point(String[] w, int at) {
        return new Vec3d(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }

    /** Turns both players' eyes to look through the point (yaw 0 looks south, +z; pitch 90 looks down). */
    private void lookAt(Vec3d target) {
        Vec3d eye = player.func_174824_e(1.0F);
        double dx = target.field_72450_a - eye.field_72450_a, dy = target.field_72448_b - eye.field_72448_b, dz = target.field_72449_c - eye.field_72449_c;
        turn((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    private void turn(float yaw, float pitch) {
        for (EntityPlayer p : new EntityPlayer[] {player, clientPlayer}) {
            p.field_70177_z = p.field_70126_B = p.field_70759_as = yaw;
            p.field_70125_A = p.field_70127_C = pitch;
        }
    }

    /** look yaw pitch: the view of both players (the client reports it on its next tick). */
    private void look(float yaw, float pitch) {
        turn(yaw, pitch);
        System.out.println("  looking yaw " + yaw + ", pitch " + pitch);
    }

    /** Stands both players two blocks out from the face at the hit point, the eye looking through it (a rider only turns). */
    private void aim(Vec3d hit, EnumFacing side) {
        if (!player.func_184218_aH()) {
            double x = hit.field_72450_a + 2 * side.func_82601_c(), y = hit.field_72448_b + 2 * side.func_96559_d() - player.func_70047_e(), z = hit.field_72449_c + 2 * side.func_82599_e();
            player.func_70012_b(x, y, z, player.field_70177_z, player.field_70125_A);
            clientPlayer.func_70012_b(x, y, z, clientPlayer.field_70177_z, clientPlayer.field_70125_A);
        }
        lookAt(hit);
    }

    /** The mouse button pressed with no screen open, as the client's input loop posts it; true when a handler of the mod took it. */
    private boolean mouseEvent(int button) {
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MouseEvent(mc.field_71443_c / 2, mc.field_71440_d / 2, 0, 0, 0, button, true, System.nanoTime()))) return false;
        System.out.println("  the mod took the " + (button == 0 ? "left" : "right") + " click (MouseEvent)");
        return true;
    }

    /**
     * A right (1) or left (0) click on a block at a point of a face (block-relative 0..1, default the face's middle), the
     * player aimed at it. As the client's input loop does, the frame's pick finds the block under the cross-hair and the
     * mouse event lets the mod's handlers take the click or change the pick; then the client's controller clicks what
     * is picked. Right: each hand in turn uses the block (the controller asks the server to use it too), then its item,
     * until the client's side succeeds. Left: the controller starts hitting the block (Forge's LeftClickBlock, the
     * server's onBlockClicked; creative breaks it).
     */
    private void clickBlock(int button, BlockPos pos, EnumFacing side, @Nullable Vec3d at) {
        // The default point is the middle of the face of the block's box (a thin block's, too).
        net.minecraft.util.math.AxisAlignedBB box = clientWorld.func_180495_p(pos).func_185900_c(clientWorld, pos);
        if (box == null || box.func_72320_b() == 0) box = Block.field_185505_j;
        boolean up = side.func_176743_c() == EnumFacing.AxisDirection.POSITIVE;
        Vec3d hit = at != null ? at.func_178787_e(new Vec3d(pos)) : new Vec3d(pos).func_72441_c(
                side.func_176740_k() == EnumFacing.Axis.X ? (up ? box.field_72336_d : box.field_72340_a) : (box.field_72340_a + box.field_72336_d) / 2,
                side.func_176740_k() == EnumFacing.Axis.Y ? (up ? box.field_72337_e : box.field_72338_b) : (box.field_72338_b + box.field_72337_e) / 2,
                side.func_176740_k() == EnumFacing.Axis.Z ? (up ? box.field_72334_f : box.field_72339_c) : (box.field_72339_c + box.field_72334_f) / 2);
        aim(hit, side);
        mc.field_71460_t.func_78473_a(1.0F);
        // The named block counts as under the cross-hair where another block hides its face, and where nothing else is
        // picked (its shape leaves the point empty); at an empty cell the player points at what the picks find.
        net.minecraft.util.math.RayTraceResult picked = mc.field_71476_x, named = new net.minecraft.util.math.RayTraceResult(hit, side, pos);
        Vec3d eye = clientPlayer.func_174824_e(1.0F);
        boolean solid = !clientWorld.func_175623_d(pos);
        if (solid && picked != null && picked.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.BLOCK && !picked.func_178782_a().equals(pos)
                && eye.func_72436_e(picked.field_72307_f) < eye.func_72436_e(hit)) mc.field_71476_x = named;
        if (mouseEvent(button)) return;
        if (solid && (mc.field_71476_x == null || mc.field_71476_x.field_72313_a != net.minecraft.util.math.RayTraceResult.Type.BLOCK)) mc.field_71476_x = named;
        net.minecraft.util.math.RayTraceResult target = mc.field_71476_x;
        boolean block = target != null && target.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.BLOCK;
        if (!block) System.out.println("  pointing at nothing");
        else if (!target.func_178782_a().equals(pos))
            System.out.println("  pointing at " + target.func_178782_a().func_177958_n() + " " + target.func_178782_a().func_177956_o() + " " + target.func_178782_a().func_177952_p() + " " + target.field_178784_b);
        if (button == 0) {
            if (!block) return;
            mc.field_71442_b.func_180511_b(target.func_178782_a(), target.field_178784_b);
            System.out.println("  clicked: " + world.func_180495_p(target.func_178782_a()));
            return;
        }
        for (EnumHand hand : EnumHand.values()) {
            if (block) {
                player.field_71135_a.lastUse = null;
                EnumActionResult client = mc.field_71442_b.func_187099_a(clientPlayer, clientWorld, target.func_178782_a(), target.field_178784_b, target.field_72307_f, hand);
                EnumActionResult result = player.field_71135_a.lastUse;
                System.out.println("  " + (hand == EnumHand.OFF_HAND ? "off hand: " : "") + "client " + client + ", server " + (result == null ? "not asked" : result));
                if (client == EnumActionResult.SUCCESS) return;
            }
            if (useItem(hand)) return;
        }
    }

    /** use-item: a right click at nothing; each hand in turn uses its item until the client's side succeeds. */
    private void useItem() {
        if (mouseEvent(1)) return;
        for (EnumHand hand : EnumHand.values()) if (useItem(hand)) return;
    }

    /** One hand's item used in the air on both sides (Forge's RightClickItem first; an empty hand posts RightClickEmpty); true when the client's side succeeded. */
    private boolean useItem(EnumHand hand) {
        if (clientPlayer.func_184586_b(hand).func_190926_b()) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(clientPlayer, hand));
            return false;
        }
        EnumActionResult client = EnumActionResult.PASS, result = EnumActionResult.PASS;
        PlayerInteractEvent.RightClickItem clientEvent = new PlayerInteractEvent.RightClickItem(clientPlayer, hand);
        if (MinecraftForge.EVENT_BUS.post(clientEvent)) client = clientEvent.getCancellationResult();
        else {
            ActionResult<ItemStack> r = clientPlayer.func_184586_b(hand).func_77957_a(clientWorld, clientPlayer, hand);
            client = r.func_188397_a();
            if (r.func_188398_b() != clientPlayer.func_184586_b(hand)) clientPlayer.func_184611_a(hand, r.func_188398_b());
        }
        PlayerInteractEvent.RightClickItem serverEvent = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(serverEvent)) result = serverEvent.getCancellationResult();
        else if (!player.func_184586_b(hand).func_190926_b()) {
            ActionResult<ItemStack> r = player.func_184586_b(hand).func_77957_a(world, player, hand);
            result = r.func_188397_a();
            if (r.func_188398_b() != player.func_184586_b(hand)) player.func_184611_a(hand, r.func_188398_b());
        }
        System.out.println("  " + (hand == EnumHand.OFF_HAND ? "off hand " : "") + "item: client " + client + ", server " + result);
        return client == EnumActionResult.SUCCESS;
    }

    /** release: lets go of the use button, so an item in use stops on both sides. */
    private void release() {
        clientPlayer.func_184597_cx();
        player.func_184597_cx();
        System.out.println("  released");
    }

    /**
     * A right (1) or left (0) click on an entity (by its id, which both sides share) at a point of it (default its middle),
     * the player turned to look through the point (and stepped within reach unless riding). Right: each hand in turn
     * interacts at the point (Forge's EntityInteractSpecific), then with the entity (EntityInteract), then uses its item.
     * Left: the player attacks it (Forge's AttackEntityEvent).
     */
    private void clickEntity(int button, int id, @Nullable Vec3d at) {
        Entity target = clientWorld.func_73045_a(id), serverTarget = world.func_73045_a(id);
        if (target == null || serverTarget == null) throw new IllegalArgumentException("no entity " + id + " on " + (target == null ? "the client" : "the server"));
        Vec3d hit = at != null ? at : serverTarget.func_174813_aQ().func_189972_c();
        if (!player.func_184218_aH() && player.func_174824_e(1.0F).func_72438_d(hit) > 4.0D) {
            Vec3d back = player.func_174824_e(1.0F).func_178788_d(hit).func_72432_b();
            double x = hit.field_72450_a + 2 * back.field_72450_a, y = hit.field_72448_b + 2 * back.field_72448_b - player.func_70047_e(), z = hit.field_72449_c + 2 * back.field_72449_c;
            player.func_70012_b(x, y, z, player.field_70177_z, player.field_70125_A);
            clientPlayer.func_70012_b(x, y, z, clientPlayer.field_70177_z, clientPlayer.field_70125_A);
        }
        lookAt(hit);
        if (mouseEvent(button)) return;
        if (button == 0) {
            clientPlayer.func_71059_n(target);
            player.func_71059_n(serverTarget);
            System.out.println("  attacked " + serverTarget.getClass().getSimpleName() + " #" + id);
            return;
        }
        for (EnumHand hand : EnumHand.values()) {
            EnumActionResult client = interactAt(clientPlayer, target, hit, hand), result = interactAt(player, serverTarget, hit, hand);
            if (client != EnumActionResult.SUCCESS) client = clientPlayer.func_190775_a(target, hand);
            if (result != EnumActionResult.SUCCESS) result = player.func_190775_a(serverTarget, hand);
            System.out.println("  " + (hand == EnumHand.OFF_HAND ? "off hand: " : "") + "client " + client + ", server " + result);
            if (client == EnumActionResult.SUCCESS || useItem(hand)) return;
        }
    }

    /** An entity by its id, or the nearest one the client knows of that class (simple name). */
    private int entityId(String name) {
        if (name.matches("-?\\d+")) return Integer.parseInt(name);
        Entity nearest = null;
        for (Entity e : clientWorld.field_72996_f)
            if (e.getClass().getSimpleName().equals(name) && (nearest == null || e.func_70068_e(clientPlayer) < nearest.func_70068_e(clientPlayer))) nearest = e;
        if (nearest == null) throw new IllegalArgumentException("no " + name + " on the client");
        return nearest.func_145782_y();
    }

    private static EnumActionResult interactAt(EntityPlayer p, Entity target, Vec3d hit, EnumHand hand) {
        Vec3d local = hit.func_178788_d(target.func_174791_d());
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(p, hand, target, local);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.func_184199_a(p, local, hand);
    }

    // ---- keys held over ticks ----

    private final Set<String> held = new LinkedHashSet<>();

    private net.minecraft.client.settings.KeyBinding binding(String name) {
        net.minecraft.client.settings.GameSettings s = mc.field_71474_y;
        return switch (name) {
            case "forward" -> s.field_74351_w;
            case "back" -> s.field_74368_y;
            case "left" -> s.field_74370_x;
            case "right" -> s.field_74366_z;
            case "jump" -> s.field_74314_A;
            case "sprint" -> s.field_151444_V;
            case "sneak" -> s.field_74311_E;
            case "attack" -> s.field_74312_F;
            default -> throw new IllegalArgumentException("no key " + name + " (forward, back, left, right, jump, sprint, sneak, attack)");
        };
    }

    private void setKey(String name, boolean down) {
        binding(name);
        if (down) held.add(name); else held.remove(name);
        applyKeys();
    }

    /** keys [forward] [back] [left] [right] [jump] [sprint] [attack]: the movement keys (and the left button) held from now on (sneak stays as set). */
    private void keys(String[] names) {
        for (String name : List.of("forward", "back", "left", "right", "jump", "sprint", "attack")) held.remove(name);
        for (String name : names) setKey(name, true);
        applyKeys();
        System.out.println("  holding keys " + held);
    }

    /** The held keys are down while no screen is open (a screen takes the keyboard); a key going down counts a press. */
    private void applyKeys() {
        for (String name : List.of("forward", "back", "left", "right", "jump", "sprint", "sneak", "attack")) {
            net.minecraft.client.settings.KeyBinding b = binding(name);
            boolean down = mc.field_71462_r == null && held.contains(name);
            if (down && !b.func_151470_d()) net.minecraft.client.settings.KeyBinding.func_74507_a(b.func_151463_i());
            net.minecraft.client.settings.KeyBinding.func_74510_a(b.func_151463_i(), down);
        }
    }

    /** The client reads its sneak key at once (as its next tick would) and tells the server. */
    private void sneakNow() {
        clientPlayer.field_71158_b.func_78898_a();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputUpdateEvent(clientPlayer, clientPlayer.field_71158_b));
        clientPlayer.func_175161_p();
    }

    /** explode x y z [power]: TNT the player lit at the block goes off (power 4 unless given) where the primed TNT stands. */
    private void explode(BlockPos pos, float power) {
        net.minecraft.world.Explosion explosion = world.func_72876_a(null, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.06125, pos.func_177952_p() + 0.5, power, true);
        System.out.println("  exploded with power " + power + ": " + explosion.func_180343_e().size() + " blocks blown up");
    }

    private void breakBlock(BlockPos pos) {
        face(pos, EnumFacing.NORTH);
        Vec3d hit = new Vec3d(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 1.0);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(clientPlayer, pos, EnumFacing.SOUTH, hit));
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, EnumFacing.SOUTH, hit))) {
            System.out.println("  cancelled");
            return;
        }
        boolean removed = player.field_71134_c.func_180237_b(pos);
        System.out.println("  " + (removed ? "broken" : "not broken") + ": " + world.func_180495_p(pos));
    }

    private static Thread[] threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] all = new Thread[root.activeCount() + 16];
        return Arrays.copyOf(all, root.enumerate(all));
    }

    /**
     * The wall time between two ticks, for the threads the mod started (the client's snapshot parses and other work off
     * the game's threads): waits until none of them has run or waited for a lock for a few milliseconds (a thread just
     * handed work may not have been scheduled yet), up to ten seconds.
     */
    private void settle() {
        long end = System.nanoTime() + 10_000_000_000L, quietSince = System.nanoTime();
        while (System.nanoTime() < end && System.nanoTime() - quietSince < 3_000_000L) {
            List<Thread> started = new ArrayList<>();
            for (Thread t : threads()) if (t != Thread.currentThread() && !hostThreads.contains(t)) started.add(t);
            if (started.isEmpty()) return;
            if (started.stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) quietSince = System.nanoTime();
            try {
                Thread.sleep(java.time.Duration.ofNanos(200_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One server tick (tasks, world time, scheduled updates, entities, tile entities), then one client tick, after the mod's threads settled. */
    private void tick() {
        settle();
        server.func_71217_p();
        sync();
        applyKeys();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.func_71407_l();
        // The frame's pick and the controller's tick; then a held left button keeps hitting the picked block, else lets go.
        mc.field_71460_t.func_78473_a(1.0F);
        mc.field_71442_b.func_78765_e();
        net.minecraft.util.math.RayTraceResult target = mc.field_71476_x;
        if (mc.field_71462_r == null && held.contains("attack") && target != null && target.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.BLOCK)
            mc.field_71442_b.func_180512_c(target.func_178782_a(), target.field_178784_b);
        else mc.field_71442_b.func_78767_c();
        clientWorld.func_72835_b();
        clientWorld.func_72939_s();
        if (mc.field_71462_r != null) mc.field_71462_r.func_73876_c();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // ---- screens ----

    /** The open screen's buttons, then its text fields (the fields it holds, alone or in lists and arrays). */
    private List<Object> widgets() {
        List<Object> out = new ArrayList<>();
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) return out;
        out.addAll(buttons(screen));
        for (Class<?> k = screen.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(screen);
                    if (v instanceof GuiTextField t) addOnce(out, t);
                    else if (v instanceof GuiTextField[] a) for (GuiTextField t : a) addOnce(out, t);
                    else if (v instanceof Collection<?> c) for (Object o : c) if (o instanceof GuiTextField t) addOnce(out, t);
                } catch (RuntimeException | IllegalAccessException ignored) {
                    // a field the launcher may not read
                }
            }
        }
        return out;
    }

    private static void addOnce(List<Object> out, Object w) {
        for (Object o : out) if (o == w) return;
        if (w != null) out.add(w);
    }

    @SuppressWarnings("unchecked")
    private static List<GuiButton> buttons(GuiScreen screen) {
        try {
            Field f = GuiScreen.class.getDeclaredField("field_146292_n");
            f.setAccessible(true);
            return new ArrayList<>((List<GuiButton>) f.get(screen));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void gui() {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) {
            System.out.println("  no screen open");
            return;
        }
        System.out.println("  screen " + screen.getClass().getSimpleName() + " " + screen.field_146294_l + "x" + screen.field_146295_m);
        List<Object> all = widgets();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof GuiButton b)
                System.out.println("  " + i + " button \"" + b.field_146126_j + "\"" + (b.field_146124_l ? "" : " (inactive)") + (b.field_146125_m ? "" : " (hidden)")
                        + " [" + b.field_146128_h + "," + b.field_146129_i + " " + b.field_146120_f + "x" + b.field_146121_g + "]");
            else if (all.get(i) instanceof GuiTextField t)
                System.out.println("  " + i + " field = \"" + t.func_146179_b() + "\"" + (t.func_146176_q() ? "" : " (hidden)") + (t.func_146206_l() ? " (focused)" : "")
                        + " [" + t.field_146209_f + "," + t.field_146210_g + " " + t.field_146218_h + "x" + t.field_146219_i + "]");
        }
        // A container screen's slots, where a click-at reaches them (screen point of each slot's top left, 16x16).
        if (screen instanceof GuiContainer c) {
            StringBuilder row = new StringBuilder();
            for (net.minecraft.inventory.Slot slot : c.field_147002_h.field_75151_b) {
                row.append(" ").append(slot.field_75222_d).append("@").append(c.getGuiLeft() + slot.field_75223_e).append(",").append(c.getGuiTop() + slot.field_75221_f);
                if (slot.func_75216_d()) row.append("=").append(describe(slot.func_75211_c()));
            }
            if (row.length() > 0) System.out.println("  slots:" + row);
        }
    }

    private Object widget(int n) {
        List<Object> all = widgets();
        int at = n < 0 ? all.size() + n : n;
        if (at < 0 || at >= all.size()) throw new IllegalArgumentException("no widget " + n + " on the open screen");
        return all.get(at);
    }

    /** A left click in the middle of the widget, handed to the screen as the mouse would (buttons reach actionPerformed). */
    private void click(int n) throws IOException {
        Object w = widget(n);
        GuiScreen screen = mc.field_71462_r;
        int x, y;
        String what;
        if (w instanceof GuiButton b) {
            x = b.field_146128_h + b.field_146120_f / 2;
            y = b.field_146129_i + b.field_146121_g / 2;
            what = "\"" + b.field_146126_j + "\"";
        } else {
            GuiTextField t = (GuiTextField) w;
            x = t.field_146209_f + t.field_146218_h / 2;
            y = t.field_146210_g + t.field_146219_i / 2;
            what = "field " + n;
        }
        mouse(screen, x, y);
        System.out.println("  clicked " + what + (mc.field_71462_r != screen ? "; screen now " + (mc.field_71462_r == null ? "closed" : mc.field_71462_r.getClass().getSimpleName()) : ""));
    }

    /** The screen's point in window pixels (origin bottom left), as the mouse reports it. */
    private int windowX(GuiScreen screen, int x) { return -Math.floorDiv(-x * mc.field_71443_c, screen.field_146294_l); }
    private int windowY(GuiScreen screen, int y) { return -Math.floorDiv(-(screen.field_146295_m - 1 - y) * mc.field_71440_d, screen.field_146295_m); }

    /** The window's update, then the open screen's input handling (as each frame runs them); with no screen open, Forge's KeyInputEvent after each key. */
    private void handleInput() throws IOException {
        input.poll();
        if (mc.field_71462_r != null) mc.field_71462_r.func_146269_k();
        else while (org.lwjgl.input.Keyboard.next()) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.InputEvent.KeyInputEvent());
    }

    /** A press and release of the button (0 left, 1 right, 2 middle) at a point of the screen, with the modifier keys held. */
    private void mouse(GuiScreen screen, int x, int y) throws IOException {
        mouse(screen, x, y, 0);
    }

    private void mouse(GuiScreen screen, int x, int y, int button, int... modifiers) throws IOException {
        for (int m : modifiers) input.key(m, '\0', true);
        input.mouse(button, true, windowX(screen, x), windowY(screen, y), 0);
        input.mouse(button, false, windowX(screen, x), windowY(screen, y), 0);
        handleInput();
        for (int m : modifiers) input.key(m, '\0', false);
        handleInput();
    }

    /** A key pressed and let go; a key code of 0 types the character alone. */
    private void key(char c, int keyCode) throws IOException {
        input.key(keyCode, c, true);
        if (keyCode != 0) input.key(keyCode, '\0', false);
        handleInput();
    }

    /** key NAME|CODE: a key pressed and let go (enter, escape, backspace, tab, delete, left, right, up, down, or LWJGL's key name or code). */
    private void pressKey(String name) throws IOException {
        int code = switch (name) {
            case "enter" -> org.lwjgl.input.Keyboard.KEY_RETURN;
            case "escape" -> KEY_ESCAPE;
            case "backspace" -> org.lwjgl.input.Keyboard.KEY_BACK;
            case "delete" -> org.lwjgl.input.Keyboard.KEY_DELETE;
            case "tab" -> org.lwjgl.input.Keyboard.KEY_TAB;
            case "left" -> org.lwjgl.input.Keyboard.KEY_LEFT;
            case "right" -> org.lwjgl.input.Keyboard.KEY_RIGHT;
            case "up" -> org.lwjgl.input.Keyboard.KEY_UP;
            case "down" -> org.lwjgl.input.Keyboard.KEY_DOWN;
            default -> name.matches("\\d+") ? Integer.parseInt(name) : org.lwjgl.input.Keyboard.getKeyIndex(name.toUpperCase(java.util.Locale.ROOT));
        };
        if (code <= 0) throw new IllegalArgumentException("no key " + name);
        key(code == org.lwjgl.input.Keyboard.KEY_RETURN ? '\r' : code == org.lwjgl.input.Keyboard.KEY_TAB ? '\t' : code == org.lwjgl.input.Keyboard.KEY_BACK ? '\b' : '\0', code);
        System.out.println("  pressed " + name);
    }

    /** click-at x y [right|middle] [shift] [ctrl] [alt]: a click at a point of the open screen. */
    private void clickAt(String[] w) throws IOException {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) throw new IllegalStateException("no screen open");
        int button = 0;
        List<Integer> modifiers = new ArrayList<>();
        for (int i = 3; i < w.length; i++) {
            switch (w[i]) {
                case "right" -> button = 1;
                case "middle" -> button = 2;
                case "shift" -> modifiers.add(org.lwjgl.input.Keyboard.KEY_LSHIFT);
                case "ctrl" -> modifiers.add(org.lwjgl.input.Keyboard.KEY_LCONTROL);
                case "alt" -> modifiers.add(org.lwjgl.input.Keyboard.KEY_LMENU);
                default -> throw new IllegalArgumentException("click-at x y [right|middle] [shift] [ctrl] [alt]");
            }
        }
        mouse(screen, Integer.parseInt(w[1]), Integer.parseInt(w[2]), button, modifiers.stream().mapToInt(Integer::intValue).toArray());
        System.out.println("  clicked at " + w[1] + " " + w[2] + (mc.field_71462_r != screen ? "; screen now " + (mc.field_71462_r == null ? "closed" : mc.field_71462_r.getClass().getSimpleName()) : ""));
    }

    /** drag x1 y1 x2 y2: the left button pressed at the first point, moved to the second a few units a frame, let go there. */
    private void drag(int x1, int y1, int x2, int y2) throws IOException {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) throw new IllegalStateException("no screen open");
        input.mouse(0, true, windowX(screen, x1), windowY(screen, y1), 0);
        handleInput();
        drawScreen();
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4);
        for (int i = 1; i <= steps && mc.field_71462_r == screen; i++) {
            input.mouse(-1, false, windowX(screen, x1 + (x2 - x1) * i / steps), windowY(screen, y1 + (y2 - y1) * i / steps), 0);
            handleInput();
            drawScreen();
        }
        input.mouse(0, false, windowX(screen, x2), windowY(screen, y2), 0);
        handleInput();
        System.out.println("  dragged from " + x1 + " " + y1 + " to " + x2 + " " + y2);
    }

    /** scroll x y N: the wheel turned N notches (positive away from the user) with the pointer at a point of the screen. */
    private void scroll(int x, int y, int notches) throws IOException {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) throw new IllegalStateException("no screen open");
        // Each notch is an event of its own, as the window reports the wheel.
        for (int i = 0; i < Math.abs(notches); i++) input.mouse(-1, false, windowX(screen, x), windowY(screen, y), Integer.signum(notches) * 120);
        handleInput();
        System.out.println("  scrolled " + notches + " at " + x + " " + y);
    }

    /** The pointer in the open screen's units. */
    private int pointerX(GuiScreen screen) { return input.x() * screen.field_146294_l / mc.field_71443_c; }
    private int pointerY(GuiScreen screen) { return screen.field_146295_m - input.y() * screen.field_146295_m / mc.field_71440_d - 1; }

    /**
     * The open screen drawn at the pointer, with Forge's draw events around it (a cancelled Pre skips the screen's own
     * drawing). Where the screen's drawing stops at a call of LWJGL's own GL (no GL context in this host), that is
     * reported and its buttons are drawn as the screen's base drawing would, so that a slider follows a drag.
     */
    private void drawScreen() {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) return;
        int x = pointerX(screen), y = pointerY(screen);
        if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Pre(screen, x, y, 1.0F))) {
            try {
                screen.func_73863_a(x, y, 1.0F);
            } catch (LinkageError | RuntimeException e) {
                drawFailed(screen.getClass().getSimpleName(), e);
                for (GuiButton b : buttons(screen)) b.func_191745_a(mc, x, y, 1.0F);
            }
        }
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent.Post(screen, x, y, 1.0F));
    }

    private boolean glReported;

    /** A drawing that stopped: a call of LWJGL's own GL (no GL context here) is told once per action, anything else in full. */
    private void drawFailed(String what, Throwable t) {
        boolean gl = (t instanceof LinkageError || String.valueOf(t.getMessage()).startsWith("No OpenGL context")) && t.getStackTrace().length > 0 && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("org.lwjgl."));
        if (!gl) { report("  drawing " + what + " failed: ", t); return; }
        if (glReported) return;
        glReported = true;
        StackTraceElement at = Arrays.stream(t.getStackTrace()).filter(f -> f.getClassName().startsWith("com.evmevel.")).findFirst().orElse(null);
        System.out.println("  drawing " + what + " stopped at a GL call (no GL context in this host)" + (at == null ? "" : ": " + at) + "; later ones in this action not shown");
    }

    /**
     * draw: one frame as the client draws it: the render tick starts, the world is drawn from the player's eye (its
     * render chunks marked for update built and uploaded, each entity but the player, each tile entity through its
     * renderer, then Forge's RenderWorldLastEvent), the open screen is drawn, the render tick ends, the window shows the
     * frame. What the mod's renderers do on the way is what counts.
     */
    private void draw() {
        float partial = 1.0F;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partial));
        // The camera is set up at the player's eye; the mod may turn it.
        float yaw = clientPlayer.field_70126_B + (clientPlayer.field_70177_z - clientPlayer.field_70126_B) * partial + 180.0F;
        float pitch = clientPlayer.field_70127_C + (clientPlayer.field_70125_A - clientPlayer.field_70127_C) * partial;
        net.minecraftforge.client.event.EntityViewRenderEvent.CameraSetup camera = new net.minecraftforge.client.event.EntityViewRenderEvent.CameraSetup(mc.field_71460_t,
            clientPlayer, net.minecraft.client.renderer.ActiveRenderInfo.func_186703_a(clientWorld, clientPlayer, partial), partial, yaw, pitch, 0.0F);
        post(MinecraftForge.EVENT_BUS, camera, "CameraSetup");
        if (camera.getYaw() != yaw || camera.getPitch() != pitch || camera.getRoll() != 0.0F)
            System.out.println("  camera turned to yaw " + camera.getYaw() + ", pitch " + camera.getPitch() + ", roll " + camera.getRoll());
        // The world's render chunks marked for update are built and uploaded first.
        mc.field_71438_f.func_174967_a(System.nanoTime());
        net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher tiles = net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a;
        tiles.func_190056_a(clientWorld, mc.func_110434_K(), mc.field_71466_p, clientPlayer, mc.field_71476_x, partial);
        net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147554_b = clientPlayer.field_70165_t;
        net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147555_c = clientPlayer.field_70163_u;
        net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147552_d = clientPlayer.field_70161_v;
        net.minecraft.client.renderer.entity.RenderManager entities = mc.func_175598_ae();
        entities.func_180597_a(clientWorld, mc.field_71466_p, clientPlayer, null, mc.field_71474_y, partial);
        entities.func_178628_a(clientPlayer.field_70165_t, clientPlayer.field_70163_u, clientPlayer.field_70161_v);
        int drawn = 0;
        for (Entity e : new ArrayList<>(clientWorld.field_72996_f)) {
            if (e == clientPlayer) continue;
            // What the player reads on the entity: the texts its renderer drew, as on the tiles it carries.
            List<String> read = net.minecraft.client.gui.FontRenderer.drawn = new ArrayList<>();
            try { entities.func_188388_a(e, partial, false); drawn++; } catch (LinkageError | RuntimeException t) { drawFailed(e.toString(), t); }
            net.minecraft.client.gui.FontRenderer.drawn = null;
            shows("the " + e.getClass().getSimpleName() + " #" + e.func_145782_y(), read);
        }
        for (TileEntity te : new ArrayList<>(clientWorld.field_147482_g)) {
            // What the player reads on the tile: the texts its renderer drew.
            List<String> read = net.minecraft.client.gui.FontRenderer.drawn = new ArrayList<>();
            try { tiles.func_180546_a(te, partial, -1); drawn++; } catch (LinkageError | RuntimeException t) { drawFailed("the tile at " + te.func_174877_v(), t); }
            net.minecraft.client.gui.FontRenderer.drawn = null;
            BlockPos at = te.func_174877_v();
            shows("the tile at " + at.func_177958_n() + " " + at.func_177956_o() + " " + at.func_177952_p(), read);
        }
        // The outline of the block the pick points at, unless a subscriber cancels it.
        if (mc.field_71476_x != null && mc.field_71476_x.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.BLOCK) {
            net.minecraftforge.client.event.DrawBlockHighlightEvent highlight = new net.minecraftforge.client.event.DrawBlockHighlightEvent(mc.field_71438_f, clientPlayer, mc.field_71476_x, 0, partial);
            post(MinecraftForge.EVENT_BUS, highlight, "DrawBlockHighlightEvent");
            if (highlight.isCanceled()) System.out.println("  the block outline is not drawn (DrawBlockHighlightEvent cancelled)");
        }
        post(MinecraftForge.EVENT_BUS, new net.minecraftforge.client.event.RenderWorldLastEvent(mc.field_71438_f, partial), "RenderWorldLastEvent");
        // What the player reads on the open screen: each text it drew, with its place in screen units.
        List<String> texts = net.minecraft.client.gui.FontRenderer.drawn = new ArrayList<>();
        try {
            drawScreen();
        } finally {
            net.minecraft.client.gui.FontRenderer.drawn = null;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partial));
        // The frame goes to the window, as the game's loop ends each frame.
        if (window) org.lwjgl.opengl.Display.update();
        System.out.println("  drew a frame (" + drawn + " entities and tile entities drawn whole" + (mc.field_71462_r != null ? ", screen " + mc.field_71462_r.getClass().getSimpleName() : "") + ")");
        for (String text : texts) System.out.println("  text " + text);
    }

    /** Prints the texts a tile or entity drew, each once. */
    private static void shows(String what, List<String> read) {
        if (!read.isEmpty()) System.out.println("  " + what + " shows " + String.join(", ", read.stream().map(t -> t.substring(t.indexOf('"'))).distinct().toList()));
    }

    /** Clicks the field to focus it, selects all it holds (Ctrl+A) and types the text over it, key by key. */
    private void type(int n, String text) throws IOException {
        Object w = widget(n);
        if (!(w instanceof GuiTextField field)) throw new IllegalArgumentException("widget " + n + " is not a text field");
        GuiScreen screen = mc.field_71462_r;
        mouse(screen, field.field_146209_f + field.field_146218_h / 2, field.field_146210_g + field.field_146219_i / 2);
        if (!field.func_146206_l()) field.func_146195_b(true);
        input.key(org.lwjgl.input.Keyboard.KEY_LCONTROL, '\0', true);
        key('\u0001', KEY_A);
        input.key(org.lwjgl.input.Keyboard.KEY_LCONTROL, '\0', false);
        for (char c : text.toCharArray()) {
            if (mc.field_71462_r != screen) break;
            key(c, 0);
        }
        System.out.println("  typed: \"" + field.func_146179_b() + "\"");
    }

    /** Escape, as a person closes a screen (a container screen tells the server to close its container). */
    private void close() throws IOException {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) {
            System.out.println("  no screen open");
            return;
        }
        key('\u0000', KEY_ESCAPE);
        if (mc.field_71462_r == screen) mc.func_147108_a(null);
        System.out.println("  closed " + screen.getClass().getSimpleName());
    }

    /** A chat line starting with '/': the client's own commands first, as Forge's client does, else the server's. */
    private void command(String text) {
        int result = net.minecraftforge.client.ClientCommandHandler.instance.func_71556_a(clientPlayer, text);
        if (result == 0) result = server.func_71187_D().func_71556_a(player, text);
        System.out.println("  result " + result);
    }

    private void show(BlockPos pos) {
        System.out.println("  " + world.func_180495_p(pos));
        TileEntity te = world.func_175625_s(pos);
        System.out.println("  " + (te == null ? "no tile entity" : te.getClass().getSimpleName() + " " + te.func_189515_b(new NBTTagCompound())));
        IBlockState seen = clientWorld.func_180495_p(pos);
        if (seen != world.func_180495_p(pos)) System.out.println("  the client sees " + seen);
    }

    /** The creative inventory's part: the stacks the item lists in its tab, with their tags. */
    private static void creative(Item item) {
        net.minecraft.util.NonNullList<ItemStack> stacks = net.minecraft.util.NonNullList.func_191196_a();
        if (item.func_77640_w() != null) item.func_150895_a(item.func_77640_w(), stacks);
        for (ItemStack stack : stacks) System.out.println("  " + stack + (stack.func_77942_o() ? " " + stack.func_77978_p() : ""));
    }

    /** Waila's part: the body lines its overlay shows for the looked-at block, from the providers the plugins registered. */
    private void waila(BlockPos pos) {
        mcp.mobius.waila.api.impl.ModuleRegistrar registrar = mcp.mobius.waila.api.impl.ModuleRegistrar.instance();
        mcp.mobius.waila.api.IWailaDataAccessor accessor = new mcp.mobius.waila.api.IWailaDataAccessor() {
            @Override public World getWorld() { return clientWorld; }
            @Override public BlockPos getPosition() { return pos; }
        };
        ItemStack stack = new ItemStack(Item.func_150898_a(clientWorld.func_180495_p(pos).func_177230_c()));
        List<String> lines = new ArrayList<>();
        for (List<mcp.mobius.waila.api.IWailaDataProvider> providers : registrar.getBodyProviders(clientWorld.func_175625_s(pos)).values())
            for (mcp.mobius.waila.api.IWailaDataProvider provider : providers) provider.getWailaBody(stack, lines, accessor, registrar);
        for (String line : lines) System.out.println("  waila " + line);
    }

    // ---- what the connection carries to the client ----

    /** Each block the server world changed, and its tile entity's update packet, sent over the connection to the client. */
    private void sync() {
        for (BlockPos pos : List.copyOf(dirty)) {
            dirty.remove(pos);
            try {
                player.field_71135_a.func_147359_a(new SPacketBlockChange(world, pos));
                TileEntity te = world.func_175625_s(pos);
                SPacketUpdateTileEntity update = te == null ? null : te.func_189518_D_();
                if (update != null) player.field_71135_a.func_147359_a(update);
            } catch (Throwable t) {
                report("  sending " + pos + " to the client failed: ", t);
            }
        }
    }

    private static void report(String what, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root != root.getCause() && (root instanceof InvocationTargetException || root instanceof ExceptionInInitializerError || root.getClass() == RuntimeException.class)) root = root.getCause();
        System.out.println(what + root);
        StackTraceElement[] trace = root.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            // The first frames, and the mod's frame nearest the fault.
            boolean mod = trace[i].getClassName().startsWith("com.evmevel.");
            if (i < 4 || mod) System.out.println("      at " + trace[i]);
            if (i >= 4 && mod) break;
        }
    }
}
