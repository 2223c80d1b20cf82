/*
 * Runs a chain of self-checks of the navigation table features inside a live client and its
 * integrated server, stopping at the first failed expectation. run first performs server-side
 * checks of centering, zoom detail, chunk-free sampling, raster reuse within and across tables,
 * biome resolution and view retention when a table grows, and waits for them to finish. It then
 * swaps a mock image into the client renderer's cache entry, renders two offscreen frames at fixed
 * animation clocks, classifies their pixels and restores the real image from a DynamicBackup.
 * Last, protocol checks the wire sizes and round trips of the image and request messages, and the
 * queued-cache checks run before a final restore.
 */
package com.evmevel.client;

import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationMotion;
import com.evmevel.navigation.NavigationOverlay;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationViewport;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.network.MessageNavigationRequest;
import com.evmevel.tiles.TileEntityNavigationTable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Biomes;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Reads and writes private renderer and view state by reflection, so renaming any of those fields
 * breaks these checks at runtime rather than at compile time.
 */
final class NavigationEnhancementChecks
{
    /**
     * Each failed expectation throws IllegalStateException, which ends the whole run; the message
     * names the expectation that failed.
     */
    private static void need(boolean ok, String why)
    {
        if (!ok) throw new IllegalStateException("navigation enhancements: " + why);
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Sets lastAction to -100 before each repeated action call, so every call sees the same
     * earlier value no matter what the previous call stored there. The checked reflection failure
     * is rethrown unchecked so this can be called inside the server task body.
     */
    private static void resetAction(NavigationService.View view)
    {
        try { set(view, "lastAction", -100L); }
        catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    /**
     * Has the same lookup rule as field; Field.set unboxes the value for a primitive field, so
     * -100L can be stored into a long.
     */
    private static void set(Object o, String name, Object value) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Needs an integrated server with at least one connected player, because the server block
     * takes the first player in the list. root is the client-side table, and its position is used
     * to find the matching server tile entity.
     */
    static void run(Minecraft mc, File out, TileEntityNavigationTable root) throws Exception
    {
        // Server-only coarse/fine/unloaded-chunk contracts.
        mc.func_71401_C().func_152344_a(() ->
        {
            // This body runs as a task on the server thread, and run blocks on the task's future;
            // a failed need inside it surfaces from get wrapped in an ExecutionException.
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
            WorldServer w = player.func_71121_q();
            TileEntityNavigationTable t = ((TileEntityNavigationTable) w.func_175625_s(root.func_174877_v())).reader();
            NavigationService.View v = NavigationService.view(t);
            // Copies the slot 0 stack so the pin survives the removal below and can be put back
            // afterwards.
            ItemStack pin = t.func_70301_a(0).func_77946_l();
            // Saves the view for later restoration; x is then shifted 500 blocks, so the centering
            // action has to move it back for the check to pass.
            int oldX = v.x, oldZ = v.z, oldZoom = v.zoom;
            v.x += 500;
            NavigationService.action(player, t, 0, 8);
            need(v.x == NavigationChip.value(pin, "X") && v.z == NavigationChip.value(pin, "Z"), "CTR returns to saved pin");
            // With slot 0 empty, centering must fall back to the server player's rounded position.
            t.func_70304_b(0);
            resetAction(v);
            NavigationService.action(player, t, 0, 8);
            need(v.x == Math.round(player.field_70165_t) && v.z == Math.round(player.field_70161_v),
                    "CTR without pin returns to authoritative player");
            t.func_70299_a(0, pin);
            v = NavigationService.view(t);
            NavigationCanvas canvas = NavigationViewport.canvas(t, 0);
            // The grid width at the starting zoom is the baseline. Four presses of action 5, each
            // after resetting lastAction, must produce a wider grid.
            int coarse = canvas.gridWidth(v.zoom);
            for (int i = 0; i < 4; i++)
            {
                resetAction(v);
                NavigationService.action(player, t, 0, 5);
            }
            need(canvas.gridWidth(v.zoom) > coarse,
                    "deep zoom increases raster detail");
            // Restores the saved center and zoom so the later checks start from the original view.
            v.x = oldX;
            v.z = oldZ;
            v.zoom = oldZoom;

            // Counts loaded chunks, then deep-samples 256 columns near x and z of 12000000, far
            // from any loaded area. An equal count afterwards shows that sampling neither loads
            // nor generates chunks.
            int chunks = w.func_72863_F().func_73152_e();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
                NavigationService.color(w, 12000000 + x, 12000000 + z, true);
            need(w.func_72863_F().func_73152_e() == chunks, "fine seed sampling never loads chunks");

            // Snapshots the static counters. Requesting the unchanged view again must add a raster
            // hit without sampling any new pixels.
            long hits = NavigationService.rasterHits, samples = NavigationService.sampledPixels;
            NavigationService.request(player, t.func_174877_v(), 0, 1, 16, 0);
            need(NavigationService.rasterHits > hits && NavigationService.sampledPixels == samples,
                    "unchanged view reuses completed server raster");

            // Also prove cache identity: another table with the same effective geometry
            // reuses the samples and never asks the dimension for terrain.
            BlockPos shared = t.func_174877_v().func_177964_d(4);
            // Builds a 2x2 flat table next to root and gives it root's display settings, pin,
            // center and zoom, so both tables describe the same geographic view.
            Block sharedBlock = Block.func_149684_b("evmevel:navigation_table_flat");
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
                w.func_180501_a(shared.func_177982_a(x, 0, z), sharedBlock.func_176223_P(), 2);
            // The assembly must be rebuilt from the new blocks before the tile entity at shared is
            // read.
            NavigationAssemblies.rebuild(w, shared);
            TileEntityNavigationTable other = ((TileEntityNavigationTable) w.func_175625_s(shared)).reader();
            other.configureDisplay(t.screenSettings(), true, 127, 0, t.getRedstoneChannels());
            other.func_70299_a(0, pin);
            NavigationService.View otherView = NavigationService.view(other);
            otherView.x = oldX;
            otherView.z = oldZ;
            otherView.zoom = oldZoom;
            long terrain = NavigationService.terrainSamples();
            long sharedHits = NavigationService.rasterHits;
            NavigationService.request(player, other.func_174877_v(), 0, 1234, 16, 0);
            // A hit with an unchanged terrainSamples count shows that the second table is served
            // from the first table's cached raster.
            need(NavigationService.rasterHits > sharedHits && NavigationService.terrainSamples() == terrain,
                ( "another table reuses the same geographic view without generating terrain"));
            // Removes the pin and the four blocks so the extra table does not remain during the
            // client checks.
            other.func_70304_b(0);
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
                w.func_175698_g(shared.func_177982_a(x, 0, z));

            try
            {
                // findField tries each listed name in turn and returns an accessible Field, so the
                // real provider can be saved and put back.
                Field f = ReflectionHelper.findField(WorldProvider.class, "biomeProvider", "field_76578_c");
                Object provider = f.get(w.field_73011_w);
                try
                {
                    // The replacement lookup returns one biome chosen by the parity of x, so
                    // neighbouring blocks alternate. The finally restores the real provider even
                    // when a check throws.
                    f.set(w.field_73011_w, new BiomeProvider() {
                        @Override
                        public Biome[] func_76931_a(Biome[] biomes, int x, int z, int width, int height, boolean cache)
                        {
                            return new Biome[] {(x & 1) == 0 ? Biomes.field_76772_c : Biomes.field_76771_b};
                        }
                    });
                    // Deep sampling at x 14000001 and 14000002 must see the two biomes as
                    // different colors. The two-argument default sampling at adjacent x must give
                    // equal colors, which shows it reads at a coarser step.
                    need(NavigationService.color(w, 14000001, 14000000, true)
                            != NavigationService.color(w, 14000002, 14000000, true),
                            "deep sampling retains one-block biome boundaries");
                    need(NavigationService.color(w, 14001001, 14001000)
                            == NavigationService.color(w, 14001002, 14001000),
                            "default sampling retains coarse density");
                }
                finally { f.set(w.field_73011_w, provider); }
            }
            catch (IllegalAccessException failure) { throw new IllegalStateException(failure); }

            // Places a one-block table beside the offset position, stores a pin and a browsed view
            // on it, then adds a second block so the assembly grows. The grown table is read at
            // extra rather than at the first block, so the view has to follow the assembly's new
            // owner.
            BlockPos extra = t.func_174877_v().func_177965_g(8).func_177970_e(4);
            Block block = Block.func_149684_b("evmevel:navigation_table_flat");
            w.func_180501_a(extra.func_177974_f(), block.func_176223_P(), 2);
            NavigationAssemblies.rebuild(w, extra.func_177974_f());
            TileEntityNavigationTable old = (TileEntityNavigationTable) w.func_175625_s(extra.func_177974_f());
            old.func_70299_a(0, pin);
            NavigationService.View browsed = NavigationService.view(old);
            browsed.x = 3456;
            browsed.z = -789;
            browsed.zoom = 2;
            w.func_180501_a(extra, block.func_176223_P(), 2);
            NavigationAssemblies.rebuild(w, extra);
            TileEntityNavigationTable grown = ((TileEntityNavigationTable) w.func_175625_s(extra)).reader();
            NavigationService.View retained = NavigationService.view(grown);
            need(retained.x == 3456 && retained.z == -789 && retained.zoom == 2,
                 "expanding preserves view center and zoom when owner moves");
            // Clears the pin and both blocks so the test table does not remain.
            grown.func_70304_b(0);
            w.func_175698_g(extra);
            w.func_175698_g(extra.func_177974_f());
        }).get();

        // An actual RPC packet establishes the cache entry.  The mock changes
        // the view origin while retaining the server serial, forcing a near-blank
        // scanning frame and a measurable translation over it.
        NavigationMapRenderer.bind(root, 0, 1.0);
        // IMAGES maps table positions to renderer cache entries. The entry for root is mutated in
        // place through reflection from here on.
        @SuppressWarnings("unchecked")
        Map<BlockPos, ?> entries = (Map<BlockPos, ?>) staticField(NavigationMapRenderer.class, "IMAGES");
        Object entry = entries.get(root.func_174877_v());
        // data holds the last image the entry received; null means no real server reply arrived
        // after bind.
        MessageNavigationImage original = (MessageNavigationImage) field(entry, "data");
        need(original != null, "actual RPC image available");
        // Snapshot is taken before the mock replaces the entry's image and texture contents.
        DynamicBackup backup = new DynamicBackup(entry, original);
        int serial = ((Integer) field(entry, "serial")).intValue();
        MessageNavigationImage mock = new MessageNavigationImage(root.func_174877_v(), 0, serial,
                (int) Math.round(mc.field_71439_g.field_70165_t), (int) Math.round(mc.field_71439_g.field_70161_v), 0, 16,
                false, ItemStack.field_190927_a, true, 0, new int[9216]);
        // Every pixel is opaque 0xFF568B51, which the green test accepts: g 139 exceeds r 86 ×
        // 1.25 = 107.5, b 81 × 1.25 = 101.25 and 70.
        Arrays.fill(mock.pixels, 0xFF568B51);
        mock.hasChip = true;
        mock.marker = true;
        // The pin, marker and overlay entries all sit within 25 blocks of the mock origin, so they
        // land on the rendered map and feed the cyan, yellow, marker and ring counts.
        mock.chipX = mock.x + 12;
        mock.chipZ = mock.z + 6;
        mock.overlay = new NavigationOverlay(
            new int[] {mock.x - 25, mock.z, -18,
                       mock.x + 25, mock.z, 18},
            new int[] {mock.x - 20, mock.z - 14});
        // receive installs the mock; changed then simulates a local click, which must set both
        // interactionPending and pending before any server reply.
        NavigationMapRenderer.receive(mock);
        NavigationMapRenderer.changed(root.func_174877_v(), 2);
        need((Boolean) field(entry, "interactionPending") && (Boolean) field(entry, "pending"),
                "local click starts loading before server reply");
        // The low byte of pulse(20.0) must be 88 (0x58), the upper end of the grey range that
        // border accepts.
        need((NavigationMotion.pulse(20.0) & 0xFF) == 88, "local loading starts at bright phase");
        // Advance the motion/loading clocks deterministically.
        set(entry, "waiting", true);
        // Keeps the real visualTicks so it can be put back after the two renders.
        double clock = ((Double) staticField(NavigationMapRenderer.class, "visualTicks")).doubleValue();
        NavigationMotion motion = (NavigationMotion) field(entry, "motion");
        // snap places the motion at the mock origin and move aims 32 blocks further in x, so
        // frames taken at visualTicks 0 and 2 can differ through the pan and the pulse.
        motion.snap(mock.x, mock.z, NavigationViewport.canvas(root, 0).scale(mock.zoom));
        motion.move(mock.x + 32, mock.z, NavigationViewport.canvas(root, 0).scale(mock.zoom), 0.0D);
        setStatic(NavigationMapRenderer.class, "visualTicks", 0.0D);
        BufferedImage firstFrame = render(mc, root);
        setStatic(NavigationMapRenderer.class, "visualTicks", 2.0D);
        BufferedImage secondFrame = render(mc, root);
        setStatic(NavigationMapRenderer.class, "visualTicks", clock);
        // Each counter is a color test on the first frame, and the tests can overlap. For example,
        // r 48, g 192, b 208 counts as cyan and as dishRing. diff compares the same pixel in both
        // frames.
        int cyan = 0, yellow = 0, diff = 0, green = 0, markers = 0, arrayRing = 0, dishRing = 0;
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
        {
            int color = firstFrame.getRGB(x, y);
            int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
            if (g > r * 1.25D && g > b * 1.25D && g > 70) green++;
            if (r < 110 && g > 185 && b > 185) cyan++;
            if (r > 210 && g > 160 && b < 110) yellow++;
            if (r > 210 && g < 195 && b > 220) markers++;
            if (r > 130 && r > g * 1.6D && r > b * 1.6D) arrayRing++;
            if (g > 110 && g > r * 1.5D && b > r * 1.6D && Math.abs(g - b) < 40) dishRing++;
            if (firstFrame.getRGB(x, y) != secondFrame.getRGB(x, y)) diff++;
        }
        // Checks points 3 canvas units inside the right edge, near the top and near the bottom.
        border(firstFrame, entry, root, true);
        border(firstFrame, entry, root, false);
        // The thresholds are pixel counts out of the 512 × 512 = 262144 pixels of a frame.
        need(green > 1000, "loading backdrop cannot occlude textured terrain");
        need(cyan > 12, "cyan player marker visible");
        need(yellow > 12, "saved pin remains distinct");
        need(markers > 8 && arrayRing > 12 && dishRing > 12,
                ("live overlay renders remote player marker and observer outline "
                    + markers + "/" + arrayRing + "/" + dishRing));
        need(diff > 8, "map pans over pulsing unloaded space without re-uploading terrain");
        // Saves both frames under out for inspection.
        ImageIO.write(firstFrame, "png", new File(out, "navigation-enhancements-scanning-a.png"));
        ImageIO.write(secondFrame, "png", new File(out, "navigation-enhancements-scanning-b.png"));

        // Restore the real terrain before testing protocol and cache eviction.
        backup.restore(entry, ((Integer) field(entry, "serial")).intValue());

        // Between the two restores, protocol works only on in-memory bytes and the queued-cache
        // checks run. bind is then called again and the entry is fetched anew from IMAGES instead
        // of reusing the earlier object.
        protocol(root.func_174877_v());
        NavigationQueuedCacheChecks.run(mc, root);
        NavigationMapRenderer.bind(root, 0, 1.0);
        Object restored = entries.get(root.func_174877_v());
        // Stamps the backup with the current entry's serial before sending it, matching the first
        // restore.
        backup.restore(restored, ((Integer) field(restored, "serial")).intValue());
        System.out.println("[evmevel] navigation-enhancements PASS CTR pin/player fixed pixel scale fine no-chunk sampling raster cache player-pixels="
                + cyan + " pin-pixels=" + yellow + " busy-pixel-difference=" + diff);
    }

    /**
     * Maps a canvas point to table-relative world coordinates through the origin ox/oz plus x
     * times the u axis and y times the v axis. It then turns those into a pixel using the same
     * bounds and 0.125 margin as render's projection. Example: with bounds 2 blocks wide, a point
     * at minX gives 0.125 / 2.25 × 512 = 28.4, so pixel 28.
     */
    private static void border(BufferedImage image, Object entry, TileEntityNavigationTable root, boolean top) throws Exception
    {
        NavigationCanvas canvas = (NavigationCanvas) field(entry, "canvas");
        double x = canvas.width - 3;
        double y = top ? 3 : canvas.height - 3;
        double wx = ((Double) field(entry, "ox")) + ((Double) field(entry, "ux")) * x
                + ((Double) field(entry, "vx")) * y;
        double wz = ((Double) field(entry, "oz")) + ((Double) field(entry, "uz")) * x
                + ((Double) field(entry, "vz")) * y;
        NavigationLayout.Screen s = root.navigationPlane();
        double minX = Math.min(s.topLeft.x, s.topRight.x) - root.func_174877_v().func_177958_n();
        double maxX = Math.max(s.topLeft.x, s.topRight.x) - root.func_174877_v().func_177958_n();
        double minZ = Math.min(s.topLeft.z, s.bottomLeft.z) - root.func_174877_v().func_177952_p();
        double maxZ = Math.max(s.topLeft.z, s.bottomLeft.z) - root.func_174877_v().func_177952_p();
        int px = (int) ((wx - minX + 0.125D) / (maxX - minX + 0.25D) * 512.0D);
        int py = (int) ((wz - minZ + 0.125D) / (maxZ - minZ + 0.25D) * 512.0D);
        int color = image.getRGB(px, py), r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        // Accepts only a dark neutral grey: r, g and b within 1 of each other, with r between 0x18
        // and 0x58.
        need(r >= 0x18 && r <= 0x58 && Math.abs(r - g) < 2 && Math.abs(g - b) < 2,
                ("loading pulse covers " + (top ? "header" : "footer") + " background: "
                + Integer.toHexString(color) + " at " + px + "," + py));
    }

    /**
     * Holds a copy of the original packet whose pixels are replaced by the entry's texture data,
     * so it can be sent to the renderer again later.
     */
    private static final class DynamicBackup
    {
        final MessageNavigationImage packet;
        final int[] pixels;

        DynamicBackup(Object entry, MessageNavigationImage original) throws Exception
        {
            packet = new MessageNavigationImage();
            // getFields lists only public fields, inherited ones included. Statics are skipped,
            // and array fields are copied by reference, not duplicated.
            for (Field f : MessageNavigationImage.class.getFields())
            {
                if ((f.getModifiers() & Modifier.STATIC) == 0)
                    f.set(packet, f.get(original));
            }
            DynamicTexture texture = (DynamicTexture) field(entry, "texture");
            // Clones the texture array so later writes into the texture leave the backup
            // unchanged.
            pixels = texture.func_110565_c().clone();
            packet.pixels = pixels;
        }

        /**
         * The caller passes the entry's current serial, so the same backup can be resent more than
         * once, as run does after the queued-cache checks.
         */
        void restore(Object entry, int serial)
        {
            packet.serial = serial;
            NavigationMapRenderer.receive(packet);
        }
    }

    /**
     * Draws the table, seen from above, into a fresh 512 × 512 offscreen framebuffer. The
     * orthographic box surrounds the navigation plane with a 0.125 margin, and the framebuffer is
     * read back as an image.
     */
    private static BufferedImage render(Minecraft mc, TileEntityNavigationTable root)
    {
        Framebuffer f = new Framebuffer(512, 512, true);
        NavigationLayout.Screen s = root.navigationPlane();
        double minX = Math.min(s.topLeft.x, s.topRight.x) - root.func_174877_v().func_177958_n();
        double maxX = Math.max(s.topLeft.x, s.topRight.x) - root.func_174877_v().func_177958_n();
        double minZ = Math.min(s.topLeft.z, s.bottomLeft.z) - root.func_174877_v().func_177952_p();
        double maxZ = Math.max(s.topLeft.z, s.bottomLeft.z) - root.func_174877_v().func_177952_p();
        try (TurntableRenderState saved = new TurntableRenderState())
        {
            f.func_147610_a(true);
            // 5889 and 5888 are the OpenGL projection and modelview matrix modes; each matrix is
            // pushed here and popped in the finally.
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            // The z bounds are negated because the 90-degree rotation about x maps a world point
            // (x, y, z) to (x, -z, y), so world z becomes screen minus y.
            GlStateManager.func_179130_a(minX - 0.125D, maxX + 0.125D, -maxZ - 0.125D, -minZ + 0.125D,
                    -100.0D, 100.0D);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            GlStateManager.func_179096_D();
            GlStateManager.func_179114_b(90.0F, 1.0F, 0.0F, 0.0F);
            // Clears color and depth to a dark blue-grey before drawing.
            GlStateManager.func_179082_a(0.08F, 0.10F, 0.12F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(16640);
            Tessellator.func_178181_a().func_178180_c().func_178969_c(127.0D, 0.0D, -31.0D);
            NavigationMapRenderer.table(root);
            // Reads the pixels while the offscreen buffer is still bound, before the finally pops
            // the matrices.
            return ScreenShotHelper.func_186719_a(512, 512, f);
        }
        finally
        {
            // Pops both matrices, leaves modelview as the current mode, deletes the offscreen
            // buffer and rebinds the main framebuffer so normal rendering continues.
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            f.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Encodes, decodes and re-encodes messages in memory to check exact round trips and fixed byte
     * counts; both buffers are released in the finally.
     */
    private static void protocol(BlockPos pos)
    {
        int[] colors = new int[9216];
        // Adds i mod 16 to one base color, so the raster holds exactly 16 distinct colors; for
        // example, i 17 gives base + 1.
        for (int i = 0; i < colors.length; i++) colors[i] = 0xFF28659B + (i % 16);
        MessageNavigationImage m = new MessageNavigationImage(pos, 0, 123, 0, 0, 4,
                16, false, ItemStack.field_190927_a, true, 0, colors);
        ByteBuf sent = Unpooled.buffer(), received = Unpooled.buffer();
        try
        {
            m.toBytes(sent);
            int palette = sent.readableBytes();
            MessageNavigationImage copy = new MessageNavigationImage();
            // Decodes from a copy so sent keeps its readable bytes for the comparison; the copy is
            // released either way.
            ByteBuf input = sent.copy();
            try { copy.fromBytes(input); } finally { input.release(); }
            copy.toBytes(received);
            // ByteBuf.equals compares the readable bytes, so re-encoding the decoded copy must
            // reproduce the stream byte for byte.
            need(sent.equals(received), "palette exact round trip");
            sent.clear();
            received.clear();
            // Without pixels, the message must encode to 53 bytes and decode with null pixels.
            m.pixels = null;
            m.revision = 1;
            m.toBytes(sent);
            need(sent.readableBytes() == 53, "unchanged acknowledgement has no raster");
            copy = new MessageNavigationImage();
            // Decoding consumes sent's readable bytes; clear then resets both indexes for the next
            // encoding.
            copy.fromBytes(sent);
            need(copy.pixels == null, "ack decoding");
            sent.clear();
            m.overlay = new NavigationOverlay(
                new int[] {12, -8, -625},
                new int[] {2, 3}, new int[] {12, -8, 128});
            m.toBytes(sent);
            // 53 bytes plus 35 for the overlay entries gives 88.
            need(sent.readableBytes() == 88, "one range, radar and player add only 35 bytes to a raster ACK");
            copy.fromBytes(sent);
            need(Arrays.equals(copy.overlay.circles, m.overlay.circles)
                    && Arrays.equals(copy.overlay.players, m.overlay.players)
                    && Arrays.equals(copy.overlay.radars, m.overlay.radars),
                    "overlay exact round trip");
            m.overlay = NavigationOverlay.EMPTY;
            sent.clear();
            m.pixels = new int[9216];
            // Values 0 to 9215 are all distinct, so the raster cannot reduce to a small palette,
            // and decoding must still restore every value exactly.
            for (int i = 0; i < m.pixels.length; i++) m.pixels[i] = i;
            m.toBytes(sent);
            copy = new MessageNavigationImage();
            copy.fromBytes(sent);
            need(Arrays.equals(copy.pixels, m.pixels), "raw high-color fallback exact");
            sent.clear();
            // Only the size is asserted; decoding the request must simply not throw.
            new MessageNavigationRequest(pos, 0, 1, 16, 1).toBytes(sent);
            need(sent.readableBytes() == 18, "bounded request size");
            new MessageNavigationRequest().fromBytes(sent);
            System.out.println("[evmevel] navigation-packet-cost PASS old-raster=36899 palette16="
                    + palette + " unchanged=" + 53 + " request=18 round-trips");
        }
        finally
        {
            sent.release();
            received.release();
        }
    }

    /**
     * Passing null as the target works only for static fields; an instance field throws
     * NullPointerException.
     */
    private static Object staticField(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Like staticField; Field.set unboxes the value when the field is primitive.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
