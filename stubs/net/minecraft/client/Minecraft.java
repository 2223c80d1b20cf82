// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.color.BlockColors;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.tutorial.Tutorial;

public class Minecraft {
    private static Minecraft instance;
    private static final long START = System.nanoTime();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> scheduled = new ConcurrentLinkedQueue<>();

    // 1.12.2 side
    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    public PlayerControllerMP field_71442_b;
    public GuiScreen field_71462_r;
    public GameSettings field_71474_y = new GameSettings();
    public EntityRenderer field_71460_t = new EntityRenderer();
    public RenderGlobal field_71438_f = new RenderGlobal();
    public FontRenderer field_71466_p = new FontRenderer();
    public FontRenderer field_71464_q = new FontRenderer();
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public net.minecraft.util.math.RayTraceResult field_71476_x;
    public net.minecraft.entity.Entity field_147125_j;
    public File field_71412_D = new File(".");
    public boolean field_71415_G;
    private int field_71429_W;
    public ParticleManager field_71452_i = new ParticleManager();
    public GuiIngame field_71456_v = new GuiIngame();
    private net.minecraft.server.MinecraftServer integratedServer;
    private net.minecraft.entity.Entity renderViewEntity;
    private boolean paused;
    private float partialTicks;
    private final TextureManager textureManager;
    private final java.util.List<net.minecraft.client.resources.IResourcePack> field_110449_ao = new java.util.ArrayList<>(
        java.util.List.of(new net.minecraft.client.resources.DefaultResourcePack(java.util.Set.of("minecraft", "evmevel"))));
    private final SimpleReloadableResourceManager resourceManager12 = new SimpleReloadableResourceManager(new net.minecraft.client.resources.data.MetadataSerializer());
    private final TextureMap textureMapBlocks = new TextureMap("textures");
    private final Framebuffer framebuffer = new Framebuffer(854, 480, true);
    private final NetHandlerPlayClient connection12 = new NetHandlerPlayClient();
    private final SoundHandler soundHandler = new SoundHandler();
    private final RenderManager renderManager = new RenderManager();
    private final BlockColors blockColors12 = new BlockColors();
    private final net.minecraft.client.renderer.block.model.ModelManager modelManager12 =
        new net.minecraft.client.renderer.block.model.ModelManager(textureMapBlocks);
    private final net.minecraft.client.renderer.color.ItemColors itemColors12 = new net.minecraft.client.renderer.color.ItemColors();
    private final RenderItem renderItem;
    private final BlockRendererDispatcher blockRenderer12 = new BlockRendererDispatcher(
        new net.minecraft.client.renderer.BlockModelShapes(modelManager12), blockColors12);
    private final Tutorial tutorial = new Tutorial();
    private final GuiToast toasts = new GuiToast();

    // 1.21.1 side (the launcher sets what its session needs)
    public net.minecraft.client.player.LocalPlayer player;
    public net.minecraft.client.multiplayer.ClientLevel level;
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public net.minecraft.client.gui.screens.Screen screen;
    public net.minecraft.client.gui.Font font;
    public net.minecraft.client.Options options;
    public net.minecraft.client.renderer.GameRenderer gameRenderer;
    public net.minecraft.client.renderer.LevelRenderer levelRenderer;
    public net.minecraft.client.particle.ParticleEngine particleEngine;
    public net.minecraft.client.MouseHandler mouseHandler;
    public net.minecraft.client.KeyboardHandler keyboardHandler;
    public net.minecraft.world.phys.HitResult hitResult;
    public net.minecraft.world.entity.Entity crosshairPickEntity;
    private net.minecraft.world.entity.Entity cameraEntity;
    public net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer;
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;
    public net.minecraft.client.resources.model.ModelManager modelManager;
    public net.minecraft.client.color.block.BlockColors blockColors;
    public net.minecraft.client.color.item.ItemColors itemColors;
    public net.minecraft.client.sounds.SoundManager soundManager;
    public net.minecraft.server.packs.resources.ResourceManager resourceManager;
    public net.minecraft.client.DeltaTracker timer;
    public net.minecraft.client.model.geom.EntityModelSet entityModels;
    public net.minecraft.client.multiplayer.ClientPacketListener connection;
    public com.mojang.blaze3d.platform.Window window;
    public net.minecraft.client.renderer.RenderBuffers renderBuffers;
    private final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.Map<net.minecraft.resources.ResourceLocation,
        net.minecraft.client.renderer.texture.TextureAtlasSprite>> atlases = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.resources.ResourceLocation, int[]> atlasRows = new java.util.HashMap<>();

    public Minecraft() {
        instance = this;
        resourceManager12.func_110541_a(field_110449_ao);
        textureManager = new TextureManager(resourceManager12);
        renderItem = new RenderItem(textureManager, modelManager12, itemColors12);
        renderManager.field_78724_e = textureManager;
        net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a.field_147553_e = textureManager;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    public static Minecraft getMinecraft() {
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void func_147108_a(GuiScreen screen) {
        net.minecraftforge.client.event.GuiOpenEvent event = new net.minecraftforge.client.event.GuiOpenEvent(screen);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        screen = event.getGui();
        // Unlike Minecraft, this closes the old screen even when the same screen is shown again. A
        // null screen opens no main menu or death screen and does not regain focus.
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            field_71415_G = false;
            ScaledResolution sr = new ScaledResolution(this);
            screen.func_146280_a(this, sr.func_78326_a(), sr.func_78328_b());
        }
    }

    public void displayGuiScreen(GuiScreen screen) {
        func_147108_a(screen);
    }

    public void setScreen(net.minecraft.client.gui.screens.Screen screen) {
        net.minecraft.client.gui.screens.Screen old = this.screen;
        if (old != null && screen != old) old.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            // The size comes from ScaledResolution rather than from the window's GUI-scaled size
            // as in Minecraft. A null screen opens no title or death screen.
            ScaledResolution sr = new ScaledResolution(this);
            screen.init(this, sr.func_78326_a(), sr.func_78328_b());
        }
    }

    public ListenableFuture<Object> func_152344_a(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        if (func_152345_ab()) {
            // Tasks already queued run before this one, which Minecraft does not do. There a
            // same-thread task runs at once and the queue waits for the tick.
            drain();
            future.run();
        } else {
            scheduled.add(future);
        }
        return future;
    }

    public void execute(Runnable task) {
        func_152344_a(task);
    }

    // runTick: the launcher's tick drains tasks handed over from other threads.
    public void func_71407_l() {
        drain();
    }

    private void drain() {
        Runnable r;
        while ((r = scheduled.poll()) != null) r.run();
    }

    public boolean func_152345_ab() {
        return Thread.currentThread() == thread;
    }

    public boolean isSameThread() {
        return func_152345_ab();
    }

    public boolean func_147113_T() {
        // Always false, as nothing here sets the field, while Minecraft's is true when a menu
        // pauses single-player.
        return paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isGamePaused() {
        return paused;
    }

    public net.minecraft.server.MinecraftServer func_71401_C() {
        return integratedServer;
    }

    public net.minecraft.server.MinecraftServer getIntegratedServer() {
        return integratedServer;
    }

    // launchIntegratedServer: the launcher supplies the server it runs in this process.
    public void func_71371_a(String folder, String name, Object settings) {
    }

    public void setIntegratedServer(net.minecraft.server.MinecraftServer server) {
        this.integratedServer = server;
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public IResourceManager func_110442_L() {
        return resourceManager12;
    }

    public void func_110436_a() {
        resourceManager12.func_110541_a(new java.util.ArrayList<>(field_110449_ao));
    }

    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    public Framebuffer getFramebuffer() {
        return framebuffer;
    }

    /** getConnection: the player's connection to the server (a loose one before a player joins). */
    public NetHandlerPlayClient func_147114_u() {
        // Minecraft returns null when there is no player; here a standing connection fills in.
        return field_71439_g != null ? field_71439_g.field_71174_a : connection12;
    }

    public TextureMap func_147117_R() {
        return textureMapBlocks;
    }

    public TextureMap getTextureMapBlocks() {
        return textureMapBlocks;
    }

    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    public RenderManager func_175598_ae() {
        return renderManager;
    }

    public RenderItem func_175599_af() {
        return renderItem;
    }

    public RenderItem getRenderItem() {
        return renderItem;
    }

    public BlockRendererDispatcher func_175602_ab() {
        return blockRenderer12;
    }

    public BlockRendererDispatcher getBlockRendererDispatcher() {
        return blockRenderer12;
    }

    public net.minecraft.entity.Entity func_175606_aa() {
        return renderViewEntity != null ? renderViewEntity : field_71439_g;
    }

    public void func_175607_a(net.minecraft.entity.Entity entity) {
        this.renderViewEntity = entity;
    }

    public static int func_175610_ah() {
        // Always 0 here; Minecraft reports the frame rate counted over the last second.
        return 0;
    }

    public float func_184121_ak() {
        // Stays 0, as nothing sets the field; Minecraft returns the timer's partial tick.
        return partialTicks;
    }

    public BlockColors func_184125_al() {
        return blockColors12;
    }

    public Tutorial func_193032_ao() {
        return tutorial;
    }

    public GuiToast func_193033_an() {
        return toasts;
    }

    public void func_71381_h() {
        if (!field_71415_G) {
            field_71415_G = true;
            func_147108_a(null);
        }
    }

    public static long func_71386_F() {
        // Milliseconds since this class loaded, while Minecraft counts from the LWJGL timer, so
        // only differences between readings carry over.
        return (System.nanoTime() - START) / 1_000_000L;
    }

    /**
     * Does nothing, unlike Minecraft, whose shutdown stops the game loop.
     */
    public void func_71400_g() {
    }

    // 1.21.1
    public net.minecraft.world.entity.Entity getCameraEntity() {
        if (cameraEntity != null) return cameraEntity;
        Object p = player;
        return (net.minecraft.world.entity.Entity) p;
    }

    public void setCameraEntity(net.minecraft.world.entity.Entity entity) {
        this.cameraEntity = entity;
    }

    // Sprites of an atlas are placed left to right in rows of a 4096x4096 atlas, each row as tall as its tallest sprite:
    // those stitched at the resource load, and any other name as a 16x16 sprite when first asked for.
    public Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation atlas) {
        java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites =
            atlases.computeIfAbsent(atlas, a -> new java.util.LinkedHashMap<>());
        // Minecraft gives the missing-texture sprite for an unknown name; here each unknown name
        // gets its own new sprite.
        return name -> sprites.computeIfAbsent(name, n -> place(atlas, new net.minecraft.client.renderer.texture.SpriteContents(
                n, new net.minecraft.client.resources.metadata.animation.FrameSize(16, 16), null, null)));
    }

    /** Puts a sprite a sprite source supplied on the atlas. */
    public void stitch(net.minecraft.resources.ResourceLocation atlas, net.minecraft.client.renderer.texture.SpriteContents contents) {
        atlases.computeIfAbsent(atlas, a -> new java.util.LinkedHashMap<>()).put(contents.name(), place(atlas, contents));
    }

    private net.minecraft.client.renderer.texture.TextureAtlasSprite place(net.minecraft.resources.ResourceLocation atlas,
            net.minecraft.client.renderer.texture.SpriteContents contents) {
        int[] row = atlasRows.computeIfAbsent(atlas, a -> new int[3]); // x, y and height of the row being filled
        // Unlike Minecraft's stitcher, which sorts sprites by size and sizes the atlas to fit,
        // sprites go in arrival order on a fixed square. A 16-wide sprite arriving at x 4088
        // starts a new row at y plus the current row's height.
        if (row[0] + contents.width() > 4096) row = new int[] {0, row[1] + row[2], 0};
        atlasRows.put(atlas, new int[] {row[0] + contents.width(), row[1], Math.max(row[2], contents.height())});
        return new net.minecraft.client.renderer.texture.TextureAtlasSprite(atlas, contents, 4096, 4096, row[0], row[1]) { };
    }

    /** The sprite of the atlas whose area holds the point u, v (what a drawn vertex samples); null where no sprite lies. */
    public net.minecraft.client.renderer.texture.TextureAtlasSprite spriteAt(net.minecraft.resources.ResourceLocation atlas, float u, float v) {
        for (net.minecraft.client.renderer.texture.TextureAtlasSprite sprite : atlases.getOrDefault(atlas, java.util.Map.of()).values())
            if (u >= sprite.getU0() && u < sprite.getU1() && v >= sprite.getV0() && v < sprite.getV1()) return sprite;
        return null;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.color.block.BlockColors getBlockColors() {
        return blockColors;
    }

    public net.minecraft.client.color.item.ItemColors getItemColors() {
        return itemColors;
    }

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.client.DeltaTracker getTimer() {
        return timer;
    }

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() {
        return entityModels;
    }

    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() {
        return connection;
    }

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    // Recomputes the GUI scale from the window: nothing to do without a window.
    public void resizeDisplay() {
    }

    // clickMouse: attack the entity or start hitting the block under the cross-hair.
    private void func_147116_af() {
        if (field_71429_W > 0 || field_71476_x == null || field_71439_g == null) return;
        // Swings no arm, resets no cooldown and sets no click delay, and a block hit is clicked
        // even on air, unlike Minecraft.
        switch (field_71476_x.field_72313_a) {
            case ENTITY:
                field_71442_b.func_78764_a(field_71439_g, field_71476_x.field_72308_g);
                break;
            case BLOCK:
                field_71442_b.func_180511_b(field_71476_x.func_178782_a(), field_71476_x.field_178784_b);
                break;
            default:
                break;
        }
    }

    // rightClickMouse: use the entity or block under the cross-hair with each hand, then the held item.
    private void func_147121_ag() {
        // Skips Minecraft's checks for a block being broken, the use delay and an empty hand,
        // skips the aimed-at-position entity interaction, and swings no arm on success.
        if (field_71439_g == null || field_71442_b == null) return;
        for (net.minecraft.util.EnumHand hand : net.minecraft.util.EnumHand.values()) {
            if (field_71476_x != null) {
                if (field_71476_x.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.ENTITY) {
                    if (field_71442_b.func_187097_a(field_71439_g, field_71476_x.field_72308_g, hand)
                            == net.minecraft.util.EnumActionResult.SUCCESS) return;
                } else if (field_71476_x.field_72313_a == net.minecraft.util.math.RayTraceResult.Type.BLOCK) {
                    if (field_71442_b.func_187099_a(field_71439_g, field_71441_e, field_71476_x.func_178782_a(),
                            field_71476_x.field_178784_b, field_71476_x.field_72307_f, hand)
                            == net.minecraft.util.EnumActionResult.SUCCESS) return;
                }
            }
            if (field_71442_b.func_187101_a(field_71439_g, field_71441_e, hand)
                    == net.minecraft.util.EnumActionResult.SUCCESS) return;
        }
    }

    // middleClickMouse: picking a block changes nothing here.
    private void func_147112_ai() {
    }
}
