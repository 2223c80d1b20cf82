/*
 * Runs a scripted client-side check of vehicle cruise flight and throws IllegalStateException as
 * soon as any expectation fails. tick is called once per client tick and advances a stage number.
 * Server-side steps go to the integrated server as a Future in work, and tick waits for each one
 * before checking client state. The static fields (craft, startX, destination, routeSteps and the
 * sample counters) are shared by the client tick, those server tasks and three event-bus
 * listeners, which are registered and unregistered around particular stages. An environment
 * variable picks a full run, a run that saves mid-flight ("write"), or a run that resumes from
 * that save ("read").
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.client.CanopyRainShelter;
import com.evmevel.client.CruiseMapView;
import com.evmevel.client.CruiseSky;
import com.evmevel.client.CruiseTransitionProfile;
import com.evmevel.client.VehicleClient;
import com.evmevel.navigation.CruiseAtlas;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.network.MessageCruiseTerrain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketEntityTeleport;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.ChunkGeneratorOverworld;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

@SideOnly(Side.CLIENT)
public final class CruiseRuntimeChecks {
    private CruiseRuntimeChecks() {
    }

    /**
     * Read once when the class loads. "read" sends stage 0 to resumeFlight, and "write" makes
     * stage 3 save and finish at stage 5. Any other value, null included, runs the full route,
     * because the equals calls are made on the literals.
     */
    private static final String RESTART = System.getenv("VANDOR_LABS_CRUISE_PHASE");
    /**
     * Key for the marker compound in the pilot's entity data; saveFlight writes it and
     * resumeFlight reads it back after the restart, so both must use the same key.
     */
    private static final String SAVE_KEY = "VandorCruiseFixture";
    /**
     * stage selects tick's branch. ticks counts client ticks since the last reset and drives the
     * timeouts and wait conditions. teleportSettled counts consecutive ticks that the client
     * player has stayed at the teleport destination.
     */
    private static int stage, ticks, teleportSettled;
    /**
     * Pending server task. While it is non-null and not done, tick does nothing else.
     */
    private static Future<?> work;
    /**
     * Server-side vehicle, built by place or recovered from the pilot's mount by resumeFlight.
     */
    private static EntityGroundVehicle craft;
    /**
     * startX is the pilot's x at placement and the anchor the craft's field_70165_t must keep
     * while cruising. destination is the cruise x after the leg, which finishLeg requires to be
     * exactly startX + 4096.
     */
    private static double startX, destination;
    // Remaining server ticks of scripted high-speed cruise movement.
    private static volatile int routeSteps;
    /**
     * Suppressed rain-draw count taken at stage 6, before the world call with argument 1; stage 3
     * requires the count to have grown past it.
     */
    private static long initialWeatherDraws;
    /**
     * Counters for stage 11. smoothSamples counts ticks whose view advanced forward by less than
     * 192 between partial .05 and .8. groundSamples counts ticks with CruiseSky.ready.
     * transitTicks counts every cruising tick. climbSamples and diveSamples count steep climb and
     * dive samples.
     */
    private static int smoothSamples, groundSamples, transitTicks, climbSamples, diveSamples;

    /**
     * Shared assertion. The exception escapes tick directly, or from a server task through
     * work.get(), and ends the fixture.
     */
    private static void require(boolean ok, String detail) {
        if (!ok)
            throw new IllegalStateException("Cruise: " + detail);
    }


    /** Drives the high-speed route and counts chunk loads along it. */
    @SideOnly(Side.CLIENT) public static final class TransitChunks {
        /**
         * Reset by observeRoute and read by checkRoute.
         */
        private int loads;
        /**
         * Acts at the END phase only while routeSteps is positive. Every step moves the cruise 64
         * forward. Starting from 64, steps 64 down to 33 climb 48 at pitch 55 and steps 32 down to
         * 1 sink 16 at pitch -55. That gives 64 × 64 = 4096 horizontally and 32 × 48 − 32 × 16 =
         * +1024 vertically.
         */
        @SubscribeEvent public void fly(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || routeSteps <= 0)
                return;
            boolean climbing = routeSteps > 32;
            require(craft.cruise.move(64, climbing ? 48 : -16, 0), "moving high-speed route");
            // The pose is rebuilt from the craft's current coordinates, yaw field and facing; only
            // the pitch changes, following the direction of the step.
            craft.applyFlightPose(new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z, climbing ? 55f : -55f, craft.structure.facing));
            // routeSteps is volatile because stage 11 reads it on the client thread to see that
            // the route is finished.
            routeSteps--;
        }

        /**
         * Counts a chunk only if it is in the craft's world, its origin x (chunk coordinate × 16
         * via << 4) lies 512 to 4112 blocks past startX, and its origin z is within 256 of the
         * craft. For example, chunk 40 with startX 0 has origin 640 and counts.
         */
        @SubscribeEvent public void loaded(ChunkEvent.Load event) {
            if (event.getWorld() != craft.field_70170_p)
                return;
            int x = event.getChunk().field_76635_g << 4;
            int z = event.getChunk().field_76647_h << 4;
            if (x >= startX + 512 && x <= startX + 4112 && Math.abs(z - craft.field_70161_v) < 256)
                loads++;
        }
    }

    /** Verifies the actual client frame, not merely the decision to render it. */
    @SideOnly(Side.CLIENT) public static final class OpacityProbe {
        /**
         * requested asks for one capture on the next world render and is cleared on entry. passed
         * is polled by tick. transition picks the blend-band mask comparison over the surface
         * opacity and day/night check.
         */
        boolean requested, passed, transition;
        /**
         * LOWEST priority places this after other handlers of the same event, so the frame they
         * drew is what gets read.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST) public void render(RenderWorldLastEvent event) {
            if (!requested)
                return;
            requested = false;
            Minecraft mc = Minecraft.func_71410_x();
            // Transition mode reads a wide rectangle; surface mode reads a 12×12 square. On a
            // 1920×1080 window, transition gives x=240, y=90, 1440×540 and surface gives x=480,
            // y=648.
            int x = transition ? mc.field_71443_c / 8 : mc.field_71443_c / 4;
            int y = transition ? mc.field_71440_d / 12 : mc.field_71440_d * 3 / 5;
            int width = transition ? mc.field_71443_c * 3 / 4 : 12, height = transition ? mc.field_71440_d / 2 : 12;
            // Passes alternate black and magenta backdrops; the third surface pass is taken at midnight.
            ByteBuffer[] images = new ByteBuffer[transition ? 4 : 3];
            // Each buffer holds 4 RGBA bytes per pixel of the region.
            for (int i = 0; i < images.length; i++)
                images[i] = BufferUtils.createByteBuffer(width * height * 4);
            int trimmed = 0;
            // One RGBA pixel used to confirm each backdrop clear.
            ByteBuffer background = BufferUtils.createByteBuffer(4);
            // The current draw framebuffer is bound as the read framebuffer so glReadPixels sees
            // what was drawn. The previous read binding and read buffer are kept for the finally
            // block.
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int drawing = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawing);
            int previousBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            // Saves scissor and colour-buffer state, so enabling the scissor and changing the
            // clear colour are undone by glPopAttrib.
            GL11.glPushAttrib(GL11.GL_SCISSOR_BIT | GL11.GL_COLOR_BUFFER_BIT);
            // In surface mode the passes change the world time, so the original is kept and
            // restored in finally.
            long oldTime = mc.field_71441_e.func_72820_D();
            try {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                // The scissor confines glClear to the sampled region, so the backdrop does not
                // wipe the rest of the frame.
                GL11.glScissor(x, y, width, height);
                GL11.glReadBuffer(GL11.glGetInteger(GL20.GL_DRAW_BUFFER0));
                for (int pass = 0; pass < images.length; pass++) {
                    if (!transition)
                        mc.field_71441_e.func_72912_H().func_76068_b(pass == 2 ? 18000 : 6000);
                    // Passes 0 and 2 clear to black and passes 1 and 3 to magenta (1,0,1). A pixel
                    // whose RGB stays the same over both backdrops was fully covered by the
                    // drawing.
                    int backdrop = pass & 1;
                    GL11.glClearColor(backdrop, 0, backdrop, 1);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
                    // Confirm the clear actually reached the buffer being read back.
                    GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, background);
                    // The red byte must be within 2 of 0 or 255. Otherwise the reads are not
                    // hitting the cleared buffer, and every later comparison would be meaningless.
                    require(Math.abs((background.get(0) & 255) - 255 * backdrop) <= 2, "cannot read the active cruise color buffer");
                    // coverMask gets false for passes 0 and 1 and true for 2 and 3. trimmed keeps
                    // only the value from the last pass.
                    if (transition)
                        trimmed = CruiseSky.coverMask(event, pass >= 2);
                    else
                        CruiseSky.render(event);
                    GL11.glReadPixels(x, y, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, images[pass]);
                }
            } finally {
                // Runs even when a require throws, so the world time, GL attributes, read buffer
                // and framebuffer binding are always put back.
                mc.field_71441_e.func_72912_H().func_76068_b(oldTime);
                GL11.glPopAttrib();
                GL11.glReadBuffer(previousBuffer);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            }
            int largest = 0, covered = 0;
            // Walks pixel by pixel, 4 bytes at a time; difference looks only at RGB, so alpha is
            // ignored.
            for (int i = 0; i < images[0].capacity(); i += 4) {
                // In transition mode only pixels opaque in the unmasked pair are compared.
                if (transition && difference(images[0], images[1], i) > 2)
                    continue;
                // Surface mode compares the two noon passes (0, 1). Transition mode compares the
                // masked passes (2, 3), only at pixels the unmasked pair showed as opaque. covered
                // counts the compared pixels, and largest keeps the worst channel change.
                int pair = transition ? 2 : 0;
                largest = Math.max(largest, difference(images[pair], images[pair + 1], i));
                covered++;
            }
            if (transition) {
                // Retry until the masked capture has trimmed some coverage.
                if (trimmed == 0) {
                    // Asks again on the next frame. passed stays false, so tick keeps waiting
                    // until the stage timeout.
                    requested = true;
                    return;
                }
                // More than a quarter of the region must be opaque: for 1440×540 that means more
                // than 194,400 pixels. The masked pair may differ by at most 3.
                require(covered > width * height / 4 && largest <= 3, "LOD coverage lost pixels, opaque=" + covered + " delta=" + largest);
                System.out.println("[evmevel] transition LOD coverage PASS trimmed=" + trimmed + " opaquePixels=" + covered + " largest delta=" + largest);
            } else {
                require(largest <= 2, "opaque cruise surface leaks backdrop; greatest RGB change=" + largest);
                // Sums R, G and B over the noon pass 0 and the midnight pass 2. Night must fall
                // below 75% of day; for day 30000, night must be under 22500.
                long day = 0, night = 0;
                for (int i = 0; i < images[0].capacity(); i += 4)
                    for (int c = 0; c < 3; c++) {
                        day += images[0].get(i + c) & 255;
                        night += images[2].get(i + c) & 255;
                    }
                require(day > 0 && night < day * .75, "seed surface changes from noon to midnight: " + day + "/" + night);
                System.out.println("[evmevel] seed daylight PASS noon=" + day + " midnight=" + night);
            }
            passed = true;
            if (!transition)
                System.out.println("[evmevel] cruise surface backdrop PASS largest RGB delta=" + largest);
        }

        /**
         * Returns the largest absolute channel difference among R, G and B at byte offset i. The &
         * 255 treats the signed bytes as 0–255.
         */
        private int difference(final ByteBuffer a, final ByteBuffer b, final int i) {
            int delta = 0;
            for (int c = 0; c < 3; c++)
                delta = Math.max(delta, Math.abs((a.get(i + c) & 255) - (b.get(i + c) & 255)));
            return delta;
        }
    }

    /**
     * One instance serves both the transition and the surface captures; tick resets its flags
     * between uses.
     */
    private static final OpacityProbe opacityProbe = new OpacityProbe();

    /** Verifies that a forward dive slows through the altitude band before build height. */
    @SideOnly(Side.CLIENT) public static final class DiveProbe {
        /**
         * Latches once the craft is seen between altitudes 320 and 900 with speed strictly between
         * 1.5 and 15.
         */
        private boolean intermediate;
        /**
         * Set on the server thread and polled by the client tick at stage 14, hence volatile.
         */
        private volatile boolean done;
        @SubscribeEvent public void tick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END)
                return;
            double y = craft.flightAltitude();
            if (y < 900 && y > 320 && craft.driveSpeed > 1.5 && craft.driveSpeed < 15)
                intermediate = true;
            // Checked on every tick at or below 320, not only at the final check.
            if (y <= 320)
                require(craft.driveSpeed < 2, "descent slowed before the handoff, speed=" + craft.driveSpeed);
            // The final check runs on the first tick at or below 256. The probe then unregisters
            // itself, so the check happens once.
            if (y > 256)
                return;
            // The 1.51 bound leaves a small margin over the 1.5 lower limit of the intermediate
            // band.
            require(intermediate && craft.flying() && craft.driveSpeed <= 1.51,
                    "forward dive slows through real terrain band, speed at build height=" + craft.driveSpeed);
            MinecraftForge.EVENT_BUS.unregister(this);
            done = true;
            System.out.println("[evmevel] altitude band dive PASS entry=15 low=" + craft.driveSpeed);
        }
    }

    private static final DiveProbe diveProbe = new DiveProbe();
    private static final TransitChunks transitChunks = new TransitChunks();

    /**
     * Resets the count before registering, so only loads after this call are counted. checkRoute
     * ends the observation.
     */
    private static void observeRoute() {
        transitChunks.loads = 0;
        MinecraftForge.EVENT_BUS.register(transitChunks);
    }

    /**
     * Unregisters before reading so the count is final. Any chunk in the watched strip that loaded
     * while cruising fails the run.
     */
    private static void checkRoute() {
        MinecraftForge.EVENT_BUS.unregister(transitChunks);
        require(transitChunks.loads == 0, "loaded " + transitChunks.loads + " transit chunks before descent");
    }

    /**
     * With fine 8, span is 512. Speed 15 must forecast exactly 512, speed 0 must forecast 0, and
     * speed 1 must forecast 120. The footprint from (-1, 1) to (511, 1) must hold 68 distinct
     * tiles, including x=1024 ahead and x=-512 underneath, but not x=-1536. The reversed heading
     * toward -513 must reach x=-2048.
     */
    private static void checkForecast() {
        int fine = 8, span = 64 * fine;
        double x = -1, z = 1;
        double atSpeed = CruiseAtlas.forecastDistance(15, fine);
        require(atSpeed == span && CruiseAtlas.forecastDistance(0, fine) == 0
                        && CruiseAtlas.forecastDistance(1, fine) == 120.0,
                "bounded horizontal flight forecast");
        List<CruiseAtlas.Tile> ahead = CruiseTiles.footprint(x, z, fine, x + atSpeed, z);
        require(ahead.size() == 68 && new HashSet<>(ahead).size() == 68, "fixed unique seed tile budget");
        require(ahead.contains(new CruiseAtlas.Tile(2 * span, 0, fine))
                        && !ahead.contains(new CruiseAtlas.Tile(-3 * span, 0, fine))
                        && ahead.contains(new CruiseAtlas.Tile(-span, 0, fine)),
                "fine coverage ahead, behind and under the aircraft");
        require(CruiseTiles.footprint(x, z, fine, x - atSpeed, z)
                .contains(new CruiseAtlas.Tile(-4 * span, 0, fine)),
                "reversing heading reverses the detail footprint across negative coordinates");
    }

    /**
     * Runs on the server thread. checkForecast comes first, so forecast failures abort before any
     * entity spawns. The pilot is the first player in the server list. The craft is a two-cell
     * structure, a pilot seat and a controller, both built from the seat position.
     */
    private static void place(Minecraft mc) {
        checkForecast();
        EntityPlayerMP pilot = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        WorldServer world = pilot.func_71121_q();
        BlockPos seat = BlockPos.field_177992_a;
        craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(Arrays.asList(
                new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(seat.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null)),
                seat, EnumFacing.NORTH, 1));
        require(CruiseAtlas.forWorld(world).usesDetachedLayers(), "default biome provider has a detached seed worker");
        // The craft is spawned at startX, 255.9, .5 with the pilot just above it at 256. It is
        // then set to hover with a target equal to its placement height.
        startX = pilot.field_70165_t;
        craft.func_70107_b(startX, 255.9, .5);
        world.func_72838_d(craft);
        pilot.func_70634_a(startX, 256, .5);
        craft.assignSeat(pilot, seat);
        require(pilot.func_184205_a(craft, true), "pilot boards");
        craft.hover = true;
        craft.hoverTarget = 255.9;
    }

    /**
     * Runs on the server thread: it applies flight phase byte 3, lifts the craft to 511.9 and
     * starts chunk observation before the first cruise move, so loads caused by crossing the
     * boundary are counted too. Setting routeSteps last starts TransitChunks.fly on the next
     * server tick end.
     */
    private static void enter() {
        NBTTagCompound state = new NBTTagCompound();
        state.func_74774_a("MaxwellFlightPhase", (byte) 3);
        craft.readFlightMode(state);
        craft.func_70107_b(startX, 511.9, craft.field_70161_v);
        observeRoute();
        require(craft.cruise.move(0, 32, 0), "cross cruise boundary");
        routeSteps = 64;
    }

    private static void finishLeg() {
        // Runs once fly has finished. The craft's field_70165_t must stay within 0.001 of startX
        // while the cruise x is exactly 4096 ahead, and the logical altitude must exceed 1200 with
        // an infinite ground clearance.
        destination = craft.cruise.x();
        require(Math.abs(craft.field_70165_t - startX) < 1.0E-3 && destination - startX == 4096, "horizontal route keeps physical anchor");
        require(craft.cruise.altitude() > 1200 && Double.isInfinite(craft.groundClearance()), "logical altitude without a clearance query");
        // Chunks along the cruised route must stay unloaded.
        for (int i = 512; i <= 4096; i += 256)
            require(!craft.field_70170_p.func_175667_e(new BlockPos(startX + i, 64, craft.field_70161_v)),
                    "cruise loaded route at " + i);
        int modes = VehicleStatus.availableModes(craft.view, BlockPos.field_177992_a, (EntityPlayerMP) craft.func_184179_bs());
        // Bits 2 and 4 of the mode mask must be clear and bit 8 must be set.
        require((modes & 6) == 0 && (modes & 8) != 0, "only Flight remains selectable at high altitude");
        require(Math.abs(NavigationVehicle.center(craft).field_72450_a - destination) < 3, "navigation follows geographic route");
        // Round-trips the craft through NBT into a fresh, unspawned entity, which must come back
        // with the same cruise state, x and altitude.
        NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
        EntityGroundVehicle loaded = new EntityGroundVehicle(craft.field_70170_p);
        loaded.func_70020_e(saved);
        require(loaded.cruise.active() && loaded.cruise.x() == destination && loaded.cruise.altitude() == craft.cruise.altitude(),
                "persisted route and altitude");
    }

    /** Verifies the cached tile elevations against independently generated vanilla terrain columns. */
    private static void verifyRelief(final WorldServer world) {
        CruiseAtlas atlas = CruiseAtlas.forWorld(world);
        // Floors to multiples of 256, so negative values round downward: -1 becomes -256 and 300
        // becomes 256.
        int x = (int) Math.floor(craft.field_70165_t / 256.0) * 256,
                z = (int) Math.floor(craft.field_70161_v / 256.0) * 256;
        CruiseAtlas.Tile key = new CruiseAtlas.Tile(x, z, 4);
        MessageCruiseTerrain tile = atlas.request(world, key);
        // Asking twice must return the very same object, which shows the tile was cached.
        require(tile != null && tile.heights != null && tile == atlas.request(world, key), "cached near tile includes elevations");
        ChunkGeneratorOverworld generator = (ChunkGeneratorOverworld) (Object) world.func_72863_F().field_186029_c;
        int worst = 0;
        // row and col each take 2, 8 and 14, giving nine columns. Each one generates the chunk
        // that many chunks into the 256-block tile and scans down from y 255 while the block at
        // local (0, y, 0) is Blocks.field_150350_a.
        for (int row = 2; row <= 14; row += 6)
            for (int col = 2; col <= 14; col += 6) {
                ChunkPrimer primer = new ChunkPrimer();
                generator.func_185976_a((x >> 4) + col, (z >> 4) + row, primer);
                int y = 255;
                while (y > 0 && primer.func_177856_a(0, y, 0).func_177230_c() == Blocks.field_150350_a)
                    y--;
                // heights is a grid 17 entries wide read as unsigned bytes; row 8, col 2 reads
                // index 138.
                int estimate = tile.heights[row * 17 + col] & 255;
                worst = Math.max(worst, Math.abs(estimate - y));
            }
        require(worst <= 2, "seed elevations against nine vanilla terrain columns, largest error=" + worst);
        System.out.println("[evmevel] seed relief vs nine generated columns max error=" + worst + " blocks");
    }


    /**
     * Runs on the server thread. checkRoute still runs in write mode, so route loads are checked
     * before saving. The marker holds the craft's identity from func_110124_au plus startX and
     * destination. It is written before the last two server calls.
     */
    private static void saveFlight(final Minecraft mc) {
        EntityPlayerMP pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        checkRoute();
        NBTTagCompound marker = new NBTTagCompound();
        marker.func_186854_a("Aircraft", craft.func_110124_au());
        marker.func_74780_a("OriginX", startX);
        marker.func_74780_a("DestinationX", destination);
        pilot.getEntityData().func_74782_a(SAVE_KEY, marker);
        mc.func_71401_C().func_184103_al().func_72389_g();
        mc.func_71401_C().func_71267_a(false);
    }

    /**
     * Runs on the server thread after the restart. The pilot must already be riding the same
     * craft, identified by comparing it to the saved marker. startX and destination come from the
     * marker, and the restored cruise must sit at destination with its anchor at startX.
     * Observation starts again so the stage 3 checkRoute covers the resumed session.
     */
    private static void resumeFlight(final Minecraft mc) {
        EntityPlayerMP pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        NBTTagCompound marker = pilot.getEntityData().func_74775_l(SAVE_KEY);
        require(marker.func_186855_b("Aircraft"), "cold restart has the saved player");
        require(pilot.func_184187_bx() instanceof EntityGroundVehicle, "cold restart restores the mounted pilot");
        craft = (EntityGroundVehicle) pilot.func_184187_bx();
        require(craft.func_110124_au().equals(marker.func_186857_a("Aircraft")), "same saved aircraft");
        startX = marker.func_74769_h("OriginX");
        destination = marker.func_74769_h("DestinationX");
        require(craft.cruise.active() && craft.cruise.x() == destination && craft.field_70165_t == startX, "restored cruise route and anchor");
        require(craft.cruise.altitude() > 256 && craft.descendingFromFlight(), "restored airborne recovery");
        observeRoute();
    }

    /** Advances the fixture by one client tick; returns true once it has passed. */
    public static boolean tick(final Minecraft mc, final File out) throws Exception {
        if (CruisePhysicalChecks.enabled())
            return CruisePhysicalChecks.tick(mc, out);
        // Stage 2 allows 2000 ticks and every other stage 600. ticks is reset whenever a server
        // task finishes and at several stage changes, so the limit applies per wait.
        if (++ticks > (stage == 2 ? 2000 : 600))
            throw new IllegalStateException("Cruise fixture timeout at stage " + stage + " rider=" + mc.field_71439_g.func_184187_bx() + " position=" + mc.field_71439_g.func_180425_c() + " start=" + startX + " dest=" + destination + " " + CruiseSky.coverageDiagnostic());
        if (work != null) {
            if (!work.isDone())
                return false;
            // Rethrows any failure from the task, wrapped by Future.get, and resets ticks so the
            // next wait counts from completion.
            work.get();
            work = null;
            ticks = 0;
        }
        // Resume mode skips placement and the first leg and goes straight to stage 2.
        if (stage == 0 && "read".equals(RESTART)) {
            work = mc.func_71401_C().func_152344_a(() -> resumeFlight(mc));
            stage = 2;
        } else if (stage == 0) {
            work = mc.func_71401_C().func_152344_a(() -> place(mc));
            stage = 1;
        } else if (stage == 1 && ticks > 10 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle) {
            work = mc.func_71401_C().func_152344_a(() -> {
                NBTTagCompound flight = new NBTTagCompound();
                flight.func_74774_a("MaxwellFlightPhase", (byte) 3);
                craft.readFlightMode(flight);
            });
            stage = 9;
        } else if (stage == 9 && CruiseSky.reliefAtCenter()) {
            require(!CruiseSky.ready(), "preview arrived before crossing Y=256");
            mc.field_71474_y.field_74320_O = 1;
            EntityPlayerSP player = mc.field_71439_g;
            mc.field_71439_g.field_70127_C = 35;
            player.field_70125_A = 35;
            mc.field_71474_y.field_74319_N = true;
            work = mc.func_71401_C().func_152344_a(() -> {
                verifyRelief((WorldServer) craft.field_70170_p);
                // Place the craft midway through the blend band.
                craft.func_70107_b(startX, (256 + craft.cruise.handoffAltitude()) / 2.0, craft.field_70161_v);
                VehicleNetwork.state(craft, true);
            });
            stage = 13;
            ticks = 0;
        } else if (stage == 13 && ticks > 12 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle) {
            EntityGroundVehicle local = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
            require(!local.cruise.active() && local.field_70163_u > 256 && local.field_70163_u < local.cruise.handoffAltitude(),
                    "real coordinates during blended flight at " + local.field_70163_u);
            if (CruiseTransitionProfile.ENABLED && !CruiseTransitionProfile.atPose(craft))
                return false;
            int pilotDraws = VehicleClient.cruisePilotDraws();
            if (pilotDraws == 0 && ticks < 60)
                return false;
            require(pilotDraws == 1, "transition band draws the third-person pilot once, draws=" + pilotDraws);
            require(mc.field_71441_e.func_175667_e(new BlockPos(local.field_70165_t, 64, local.field_70161_v)),
                    "real terrain remains available during transition");
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png", new File(out, "cruise-blend-mid.png"));
            opacityProbe.transition = true;
            opacityProbe.requested = true;
            opacityProbe.passed = false;
            MinecraftForge.EVENT_BUS.register(opacityProbe);
            stage = 15;
            ticks = 0;
        } else if (stage == 15 && opacityProbe.passed) {
            MinecraftForge.EVENT_BUS.unregister(opacityProbe);
            opacityProbe.transition = false;
            opacityProbe.passed = false;
            work = mc.func_71401_C().func_152344_a(() -> {
                NBTTagCompound glide = new NBTTagCompound();
                glide.func_74774_a("MaxwellFlightPhase", (byte) 6);
                // Deliberately overspeed legacy save data; loading must clamp it.
                glide.func_74776_a("MaxwellFlightPitch", -75.0f);
                glide.func_74780_a("MaxwellFlightSpeed", 30);
                craft.readFlightMode(glide);
                require(craft.driveSpeed == 15.0, "legacy overspeed save clamped to 300 m/s");
                // Moves by 896 minus the current height, so the dive starts at y 896, inside the
                // DiveProbe band.
                require(craft.cruise.move(0, 896 - craft.field_70163_u, 0), "stage accelerated high-altitude descent");
                MinecraftForge.EVENT_BUS.register(diveProbe);
            });
            stage = 14;
        } else if (stage == 14 && diveProbe.done) {
            // Runs once DiveProbe has finished; enter then starts the 64-step route, and stage 11
            // samples it.
            work = mc.func_71401_C().func_152344_a(CruiseRuntimeChecks::enter);
            stage = 11;
        } else if (stage == 11 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle) {
            EntityGroundVehicle mounted = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
            if (mounted.cruise.active()) {
                transitTicks++;
                float partial = 1f;
                // Only vertical moves of more than 1 block between partial 0 and 1 trigger the
                // teleport test. The packet is built from the mounted entity itself and passed to
                // the client handler, and the pose at .25 must not move.
                double climb = mounted.visualPose(partial).y - mounted.visualPose(0).y;
                if (Math.abs(climb) > 1) {
                    // A vanilla teleport packet must not move the interpolated camera.
                    double before = mounted.visualPose(.25f).y;
                    final SPacketEntityTeleport tracker = new SPacketEntityTeleport(mounted);
                    mc.func_147114_u().func_147275_a(tracker);
                    double jump = mounted.visualPose(.25f).y - before;
                    require(Math.abs(jump) < 1.0E-6,
                            "vanilla tracker moved an in-flight camera between frames by " + jump + " blocks");
                    float pitch = mounted.visualPose(partial).pitch;
                    // Because of the postfix ++, only the first qualifying climb and the first
                    // qualifying dive give 0 and take a screenshot. Short-circuiting means a
                    // counter rises only when its pitch condition holds.
                    boolean firstClimb = climb > 0 && pitch > 40 && climbSamples++ == 0,
                            firstDive = climb < 0 && pitch < -40 && diveSamples++ == 0;
                    if (firstClimb || firstDive)
                        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                                        mc.func_147110_a()), "png",
                                new File(out, firstClimb ? "cruise-steep-climb.png" : "cruise-steep-dive.png"));
                }
                double early = mounted.cruise.view(true, .05f), late = mounted.cruise.view(true, .8f);
                if (late > early && late - early < 192)
                    smoothSamples++;
                if (CruiseSky.ready())
                    groundSamples++;
            }
            // The route ends when fly has used all 64 steps. Ground coverage needs at least 80%:
            // with 64 transit ticks, groundSamples must reach 52, since 52 × 5 ≥ 256.
            if (routeSteps == 0) {
                require(climbSamples >= 1 && diveSamples >= 1, "interpolated both vertical directions: climb=" + climbSamples + " dive=" + diveSamples);
                require(smoothSamples >= 4, "geographic route updated between tick boundaries, samples=" + smoothSamples);
                System.out.println("[evmevel] steep cruise camera PASS climb=" + climbSamples + " dive=" + diveSamples + " accepted tracker displacement=0");
                require(groundSamples * 5 >= transitTicks * 4, "seed ground coverage during high-speed movement " + groundSamples + "/" + transitTicks);
                System.out.println("[evmevel] moving seed atlas ground=" + groundSamples + "/" + transitTicks + " interpolated=" + smoothSamples);
                work = mc.func_71401_C().func_152344_a(CruiseRuntimeChecks::finishLeg);
                stage = 2;
            }
        } else if (stage == 2 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle && CruiseSky.detailed()) {
            // Switch to first person for the first cruise checks.
            mc.field_71474_y.field_74320_O = 0;
            stage = 6;
            ticks = 0;
        } else if (stage == 6 && ticks > 10 && CruiseSky.covered() && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                   && Math.abs(((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).visualPose(1).pitch) < .01) {
            // Stage 6 waits over 10 ticks for coverage and a level pose (pitch within .01). It
            // requires zero ground lead despite drive speed, the weather renderer, and no pilot
            // draw in first person. It takes the rain baseline before the world call with 1, then
            // registers the probe in surface mode.
            EntityGroundVehicle mounted = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
            require(mounted.cruiseGroundSpeed() < .001 && mounted.driveSpeed > .1,
                    "pure descent has zero lead despite measured vertical speed " + mounted.driveSpeed);
            require(mc.field_71441_e.field_73011_w.getWeatherRenderer() != null, "local cruise weather interceptor installed");
            System.out.println("[evmevel] cruise atlas covers two 5x5 detail layers and two 3x3 horizon layers after "
                    + ticks + " client ticks from first detail");
            require(VehicleClient.cruisePilotDraws() == 0, "first-person cruise leaves the pilot out of the main render pass");
            if (System.getenv("VANDOR_LABS_TEST_JOURNEYMAP") != null)
                verifyJourneyMap(mc);
            initialWeatherDraws = CanopyRainShelter.suppressedDraws();
            mc.field_71441_e.func_72894_k(1);
            mc.field_71474_y.field_74320_O = 1;
            EntityPlayerSP player = mc.field_71439_g;
            mc.field_71439_g.field_70127_C = 35;
            player.field_70125_A = 35;
            mc.field_71474_y.field_74319_N = true;
            MinecraftForge.EVENT_BUS.register(opacityProbe);
            stage = 3;
            ticks = 0;
        } else if (stage == 3 && ticks == 12) {
            // The capture is requested once on tick 12 and judged after tick 15, giving the render
            // at least one frame.
            opacityProbe.requested = true;
        } else if (stage == 3 && ticks > 15 && opacityProbe.passed) {
            MinecraftForge.EVENT_BUS.unregister(opacityProbe);
            // Stage 3 requires more suppressed rain draws than the baseline and exactly one
            // third-person pilot draw.
            require(CanopyRainShelter.suppressedDraws() > initialWeatherDraws, "rain pass suppressed over cruise");
            int pilotDraws = VehicleClient.cruisePilotDraws();
            require(pilotDraws == 1, "third-person cruise draws the local pilot exactly once, draws=" + pilotDraws);
            BufferedImage shot = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
            ImageIO.write(shot, "png", new File(out, "maxwell-cruise.png"));
            // Write mode stops here and saves; stage 5 reports success once that task finishes.
            if ("write".equals(RESTART)) {
                work = mc.func_71401_C().func_152344_a(() -> saveFlight(mc));
                stage = 5;
                return false;
            }
            work = mc.func_71401_C().func_152344_a(() -> {
                checkRoute();
                require(craft.cruise.active(), "craft still cruising");
                // Moves the logical altitude to one below the handoff, so the next update leaves
                // cruise at the destination.
                require(craft.cruise.move(0, craft.cruise.handoffAltitude() - 1 - craft.cruise.altitude(), 0), "reenter");
            });
            stage = 4;
        } else if (stage == 4 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                   && Math.abs(mc.field_71439_g.field_70165_t - destination) < 4 && mc.field_71439_g.field_70163_u < 550) {
            // Stage 4 starts once the client player is within 4 of destination and below 550. The
            // server confirms that the destination chunk is loaded and the route midpoint is not.
            // It then runs the tp command to the truncated startX, 85, 0, which must return 1,
            // release the pilot and leave the craft landed near destination.
            work = mc.func_71401_C().func_152344_a(() -> {
                require(!craft.cruise.active() && Math.abs(craft.field_70165_t - destination) < .01, "reentered at geographic destination");
                require(craft.field_70170_p.func_175667_e(new BlockPos(destination, 64, craft.field_70161_v)), "destination prepared");
                require(!craft.field_70170_p.func_175667_e(new BlockPos(startX + 2048, 64, craft.field_70161_v)), "middle of route stayed unloaded");
                EntityPlayerMP pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                int result = mc.func_71401_C().func_71187_D().func_71556_a(mc.func_71401_C(), "tp " + pilot.func_70005_c_() + " " + (int) startX + " 85 0");
                require(result == 1 && !pilot.func_184218_aH() && Math.abs(pilot.field_70165_t - startX) < 2, "vanilla tp releases pilot");
                require(!craft.flying() && !craft.hover && !craft.cruise.active() && craft.field_70122_E
                        && Math.abs(craft.field_70165_t - destination) < 2 && craft.field_70163_u < 255, "last pilot leaves craft landed at route");
            });
            stage = 7;
        } else if (stage == 7 || stage == 12) {
            // Any tick where the client player is riding or more than 2 from (startX, 0) resets
            // the settle count; 12 steady ticks in a row are needed.
            if (mc.field_71439_g.func_184218_aH() || Math.abs(mc.field_71439_g.field_70165_t - startX) >= 2
                    || Math.abs(mc.field_71439_g.field_70161_v) >= 2) {
                teleportSettled = 0;
                return false;
            }
            if (++teleportSettled < 12)
                return false;
            // With the JourneyMap variable set, stage 7 runs a second teleport test before
            // finishing; stage 12 goes straight on to the final server check.
            if (stage == 7 && System.getenv("VANDOR_LABS_TEST_JOURNEYMAP") != null) {
                work = mc.func_71401_C().func_152344_a(() -> prepareJourneyMapTeleport(mc));
                teleportSettled = 0;
                stage = 8;
                return false;
            }
            work = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                require(!pilot.func_184218_aH() && Math.abs(pilot.field_70165_t - startX) < 2
                        && Math.abs(pilot.field_70161_v) < 2, "authoritative rider remains at the external teleport destination");
            });
            stage = 10;
        } else if (stage == 8) {
            // Waits until the player rides the new craft, matched by identity, and it is cruising
            // before the JourneyMap teleport.
            if (ticks > 8 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle) {
                EntityGroundVehicle mounted = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
                if (mounted.func_110124_au().equals(craft.func_110124_au()) && mounted.cruise.active()) {
                    work = mc.func_71401_C().func_152344_a(() -> journeyMapTeleport(mc));
                    stage = 12;
                }
            } else
                return false;
        } else if (stage == 10) {
            System.out.println("[evmevel] maxwell-cruise PASS route-unloaded rider-seed-view saved-route destination-remount settled-external-teleport");
            return true;
        }
        // Checked after the chain so that stage 5 succeeds on the first tick after saveFlight's
        // task has been collected.
        if (stage == 5 && work == null) {
            System.out.println("[evmevel] maxwell-cruise PASS saved mounted pilot in flight for a cold restart");
            return true;
        }
        return false;
    }

    private static void prepareJourneyMapTeleport(final Minecraft mc) {
        // place replaces craft and resets startX to the pilot's x, which the earlier tp left
        // within 2 of the old startX.
        place(mc);
        NBTTagCompound state = new NBTTagCompound();
        state.func_74774_a("MaxwellFlightPhase", (byte) 3);
        craft.readFlightMode(state);
        // Enters cruise 2048 blocks ahead and 512 higher.
        require(craft.cruise.move(2048, 512, 0), "enter high cruise before waypoint teleport");
    }

    private static void journeyMapTeleport(final Minecraft mc) {
        // The cruise x is read before the teleport, because the craft must land there afterwards.
        double site = craft.cruise.x();
        EntityPlayerMP pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        try {
            Class<?> location = Class.forName("journeymap.common.feature.Location");
            Object target = location.getConstructor(double.class, double.class, double.class, int.class)
                    .newInstance(startX, 85d, 0d, 0);
            Class<?> feature = Class.forName("journeymap.common.feature.JourneyMapTeleport");
            boolean accepted = (Boolean) feature.getMethod("attemptTeleport", Entity.class, location)
                    .invoke(feature.getMethod("instance").invoke(null), pilot, target);
            require(accepted && !pilot.func_184218_aH() && Math.abs(pilot.field_70165_t - startX) < 2,
                    "JourneyMap releases and relocates pilot");
            // field_70176_ah must equal floor(site) >> 4, the chunk index of the landing x; site
            // 2500.7 gives 156.
            require(!craft.cruise.active() && !craft.flying() && craft.field_70122_E
                            && craft.field_70163_u < 255 && Math.abs(craft.field_70165_t - site) < 1
                            && craft.field_70176_ah == ((int) Math.floor(site)) >> 4,
                    "JourneyMap lands and reindexes the aircraft at its geographic position");
        } catch (ReflectiveOperationException failure) {
            // Reflection failures are wrapped, so they end the run as IllegalStateException like
            // every other failure.
            throw new IllegalStateException(failure);
        }
    }

    /** Checks JourneyMap's minimap location and new waypoint against the cruise route. */
    static void verifyJourneyMap(final Minecraft mc) throws Exception {
        Class<?> manager = Class.forName("journeymap.client.ui.UIManager");
        Object minimap = manager.getMethod("getMiniMap").invoke(manager.getField("INSTANCE").get(null));
        String location = (String) minimap.getClass().getMethod("getLocation").invoke(minimap);
        // The expected map x is the floored CruiseMapView.x of the client player's x. The new
        // waypoint's x must equal it, and the minimap location text must contain it.
        int route = MathHelper.func_76128_c(CruiseMapView.x(mc.field_71439_g.field_70165_t));
        Class<?> waypoint = Class.forName("journeymap.client.model.Waypoint");
        Object mark = waypoint.getMethod("of", EntityPlayer.class).invoke(null, mc.field_71439_g);
        require((Integer) waypoint.getMethod("getX").invoke(mark) == route, "JourneyMap new waypoint follows route");
        // The waypoint's y must be the floored CruiseMapView.y of the player's height.
        int altitude = MathHelper.func_76128_c(CruiseMapView.y(mc.field_71439_g.field_70163_u));
        require((Integer) waypoint.getMethod("getY").invoke(mark) == altitude, "JourneyMap new waypoint uses flight altitude");
        require(location.contains(String.valueOf(route)),
                "JourneyMap minimap location " + location + " expected X " + route);
    }
}
