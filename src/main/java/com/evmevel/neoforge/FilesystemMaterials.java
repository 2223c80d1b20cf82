/*
 * Discovers texture files in the config folder once, registers them as finish materials, and
 * serves them to the client through a built-in resource pack that also adds a block-atlas source
 * list. Each pack instance is one loading generation. When a texture is read, png decodes it,
 * records the first size seen for its key, makes that generation active if it is the newest, and
 * pads the image to a power-of-two square. snapshotForBake turns the active generation's sizes
 * into used-area fractions, and ClientPacks publishes that table after model baking. initialize
 * must run before a pack is built, because FilePack reads the catalog field directly.
 */
package com.evmevel.neoforge;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.evmevel.tiles.FilesystemTextureDiscovery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.slf4j.Logger;

/** Materials discovered in the config texture folder, served to the client through a built-in resource pack. */
public final class FilesystemMaterials {
   /**
    * Images wider or taller than this are rejected in png and replaced by the fallback tile.
    */
   private static final int MAX_DIMENSION = 2048;
   private static final String NAMESPACE = "evmevel";

   private static final Logger LOGGER = LogUtils.getLogger();

   /**
    * Set once by initialize and never reset. It stays null until then, so FilePack and png, which
    * read it directly, depend on initialize having run first.
    */
   private static FilesystemTextureDiscovery.Catalog catalog;

   /**
    * Synchronized so that concurrent first callers discover only once; later calls return at once.
    */
   public static synchronized void initialize() {
      if (catalog != null) return;
      catalog = FilesystemTextureDiscovery.discover(FMLPaths.CONFIGDIR.get().resolve("evmevel/textures"), LOGGER::warn);
      // Startup entries use the discovered dimensions; the bake snapshot later replaces them with
      // the dimensions of the decoded images.
      Map<Integer, ModernFinishCatalog.Entry> startup = new LinkedHashMap<>();
      for (FilesystemTextureDiscovery.Entry entry : catalog.entries) startup.put(entry.key, material(entry, entry.width, entry.height));
      ModernFinishCatalog.installFilesystem(startup);
   }

   public static FilesystemTextureDiscovery.Catalog catalog() {
      initialize();
      return catalog;
   }

   /**
    * Atlas sprite name; the atlas resolves it to the pack resource textures/filesystem/<id>.png
    * registered in FilePack.
    */
   private static String texture(FilesystemTextureDiscovery.Entry entry) {
      return NAMESPACE + ":filesystem/" + entry.id;
   }

   /** The registered canvas is always square; the real image occupies its top-left corner. */
   private static ModernFinishCatalog.Entry material(FilesystemTextureDiscovery.Entry entry, int width, int height) {
      // canvas is the smallest power of two at least as large as the larger side, and never less
      // than 1. The last two arguments are the fractions of that canvas the image fills: for 48 by
      // 20, canvas is 64 and the fractions are 0.75 and 0.3125.
      int canvas = 1; while (canvas < Math.max(width, height)) canvas <<= 1;
      return new ModernFinishCatalog.Entry(entry.id, entry.label, entry.category, !entry.hidden, true,
            entry.key, texture(entry), (float) width / canvas, (float) height / canvas);
   }

   private FilesystemMaterials() {}

   // Image dimensions observed while a pack generation decodes its textures.
   private record Shape(int width, int height) {}

   /**
    * Source of generation numbers; each Loading takes the next value when it is built, so a later
    * pack instance always has a larger epoch.
    */
   private static final AtomicLong epochs = new AtomicLong();
   // The most recently started generation that has decoded a texture; an older one never replaces a newer one.
   private static volatile Loading loading;

   /**
    * Decode results of one pack instance; shapes is a concurrent map so texture reads on different
    * threads can record sizes without locking.
    */
   private static final class Loading {
      final long epoch = epochs.incrementAndGet();
      final Map<Integer, Shape> shapes = new ConcurrentHashMap<>();
   }

   /**
    * Synchronized so the compare and the write happen together. An older generation that decodes
    * after a newer one is active leaves loading unchanged.
    */
   private static synchronized void activate(Loading candidate) {
      if (loading == null || candidate.epoch > loading.epoch) loading = candidate;
   }

   /**
    * Last table built by snapshotForBake, empty until the first snapshot; volatile so the client
    * thread sees the table the bake wrote.
    */
   private static volatile Map<Integer, ModernFinishCatalog.Entry> baked = Map.of();

   // Builds the material table from the active generation's decoded shapes, falling back to the
   // discovered dimensions for entries not decoded yet.
   static Map<Integer, ModernFinishCatalog.Entry> snapshotForBake() {
      Map<Integer, ModernFinishCatalog.Entry> next = new LinkedHashMap<>();
      // The volatile field is read once, so every entry in this table comes from the same
      // generation.
      Loading current = loading;
      for (FilesystemTextureDiscovery.Entry entry : catalog().entries) {
         Shape shape = current == null ? null : current.shapes.get(entry.key);
         next.put(entry.key, material(entry, shape == null ? entry.width : shape.width, shape == null ? entry.height : shape.height));
      }
      // Keeps an immutable copy for ClientPacks.completed to hand to the catalog.
      baked = Map.copyOf(next);
      return baked;
   }

   /**
    * Extends the image to the power-of-two canvas by clamping each coordinate to the shape's last
    * column or row, so the padding repeats edge pixels. The extra clamp to the source's own size
    * covers a source smaller than the recorded shape. With shape 3 by 2, canvas is 4, and pixel
    * (3, 3) copies source pixel (2, 1).
    */
   private static BufferedImage pad(BufferedImage source, Shape shape) {
      int width = shape.width, height = shape.height;
      int canvas = 1; while (canvas < Math.max(width, height)) canvas <<= 1;
      int[] pixels = new int[canvas * canvas];
      for (int y = 0; y < canvas; y++) for (int x = 0; x < canvas; x++)
         pixels[y * canvas + x] = source.getRGB(Math.min(Math.min(x, width - 1), source.getWidth() - 1), Math.min(Math.min(y, height - 1), source.getHeight() - 1));
      BufferedImage padded = new BufferedImage(canvas, canvas, BufferedImage.TYPE_INT_ARGB);
      padded.setRGB(0, 0, canvas, canvas, pixels, 0, canvas);
      return padded;
   }

   private static byte[] png(Loading generation, FilesystemTextureDiscovery.Entry entry) throws IOException {
      BufferedImage source;
      // A failed open, an unreadable format (ImageIO.read returns null) or an oversize image all
      // reach the same catch. A bad file therefore logs a warning and yields a 16 by 16 opaque
      // fill instead of failing the pack load.
      try (InputStream stream = Files.newInputStream(catalog.file(entry.source))) {
         source = ImageIO.read(stream);
         if (source == null || source.getWidth() > MAX_DIMENSION || source.getHeight() > MAX_DIMENSION)
            throw new IOException("Expected a PNG no larger than " + MAX_DIMENSION + " pixels per dimension");
      } catch (IOException invalid) {
         LOGGER.warn("Filesystem material unavailable: {}: {}", entry.source, invalid.getMessage());
         source = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
         for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) source.setRGB(x, y, 0xFF323944);
      }
      Shape observed = new Shape(source.getWidth(), source.getHeight());
      // The first size recorded for a key in this generation wins. A later read of a file changed
      // on disk is padded to that first shape, so its pixels match the fractions a bake built from
      // it.
      Shape first = generation.shapes.putIfAbsent(entry.key, observed);
      if (first == null) first = observed;
      // Activation happens on first decode, not when the pack is built, so a generation that never
      // reads a texture never feeds a snapshot.
      activate(generation);
      BufferedImage padded = pad(source, first);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      ImageIO.write(padded, "PNG", output);
      return output.toByteArray();
   }

   @EventBusSubscriber(modid = NAMESPACE, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
   public static final class ClientPacks {
      @SubscribeEvent
      public static void completed(ModelEvent.BakingCompleted event) {
         // Publication must run on the client thread; any other caller fails with an exception
         // instead of publishing.
         if (!Minecraft.getInstance().isSameThread())
            throw new IllegalStateException("Filesystem catalog publication outside client thread");
         ModernFinishCatalog.publishFilesystem(baked);
      }
      @SubscribeEvent
      public static void packs(AddPackFindersEvent event) {
         // Only client resource packs get this pack; server data packs are skipped.
         if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
         // Makes sure the catalog exists before the FilePack constructor reads it.
         initialize();
         PackLocationInfo location = new PackLocationInfo("evmevel_filesystem", Component.literal("Vandor Labs filesystem materials"), PackSource.BUILT_IN, Optional.empty());
         Pack.ResourcesSupplier supplier = BuiltInPackSource.fromName(info -> new FilePack(info));
         // Reads pack.mcmeta through FilePack.getRootResource. The selection config makes the pack
         // required, places it at the top and fixes it there.
         Pack pack = Pack.readMetaAndCreate(location, supplier, PackType.CLIENT_RESOURCES,
               new PackSelectionConfig(true, Pack.Position.TOP, true));
         // readMetaAndCreate returns null when the metadata can't be read, and here that aborts
         // pack discovery.
         if (pack == null) throw new IllegalStateException("Filesystem material pack metadata");
         event.addRepositorySource(consumer -> consumer.accept(pack));
      }
   }

   private static final class FilePack extends AbstractPackResources {
      /**
       * Built once per instance, with the texture entries first and the atlas file last.
       */
      private final Map<ResourceLocation, IoSupplier<InputStream>> resources = new LinkedHashMap<>();
      /**
       * Each pack instance starts a new generation, so a rebuilt pack begins with empty size
       * records.
       */
      private final Loading generation = new Loading();
      private static final byte[] METADATA = "{\"pack\":{\"pack_format\":34,\"description\":\"Vandor Labs filesystem materials\"}}"
            .getBytes(StandardCharsets.UTF_8);

      private FilePack(PackLocationInfo info) {
         super(info);
         ArrayList<Map<String, String>> sources = new ArrayList<>();
         for (FilesystemTextureDiscovery.Entry entry : catalog.entries) {
            // The supplier decodes the file again each time it is opened; nothing is cached.
            resources.put(ResourceLocation.fromNamespaceAndPath(FilesystemMaterials.NAMESPACE, "textures/filesystem/" + entry.id + ".png"),
                  () -> new ByteArrayInputStream(FilesystemMaterials.png(generation, entry)));
            // One single-sprite source per entry, in catalog order.
            sources.add(Map.of("type", "minecraft:single", "resource", FilesystemMaterials.texture(entry)));
         }
         byte[] atlas = new Gson().toJson(Map.of("sources", sources)).getBytes(StandardCharsets.UTF_8);
         // Adds to the block atlas definition under the minecraft namespace, which is why
         // getNamespaces lists that namespace.
         resources.put(ResourceLocation.withDefaultNamespace("atlases/blocks.json"), () -> new ByteArrayInputStream(atlas));
      }

      @Override
      public IoSupplier<InputStream> getRootResource(String... elements) {
         // Only the pack metadata exists at the root; any other path returns null, meaning absent.
         return elements.length == 1 && elements[0].equals("pack.mcmeta") ? () -> new ByteArrayInputStream(METADATA) : null;
      }

      @Override
      public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
         return type == PackType.CLIENT_RESOURCES ? resources.get(location) : null;
      }

      @Override
      public void listResources(PackType type, String namespace, String prefix, PackResources.ResourceOutput output) {
         if (type != PackType.CLIENT_RESOURCES) return;
         resources.forEach((location, resource) -> {
            // Matches by path prefix: the prefix textures yields every texture file, and the
            // prefix atlases yields the atlas file.
            if (location.getNamespace().equals(namespace) && location.getPath().startsWith(prefix)) output.accept(location, resource);
         });
      }

      @Override
      public Set<String> getNamespaces(PackType type) {
         return type == PackType.CLIENT_RESOURCES ? Set.of("minecraft", NAMESPACE) : Set.of();
      }

      @Override
      public void close() {}
   }
}
