/*
 * Drives an in-game check of a joined pair of large programmable doors, one stage per client tick,
 * and fails with the faults it collected. Each world change runs on the integrated server through
 * server(), which raises serverDone when it finishes or stores failure when it throws; the next
 * client tick then waits on the flag or rethrows. Shots come from a LiveGallery and are read back
 * as PNG files from the output folder. During the culling stage the frame handler, registered
 * once, counts frames on the render side using the same static counters that tick later reads.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.DoorGlassAppearance;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Client-side checks on a joined 2x1 large programmable door: the group is drawn
 *  on frames where its far end is in view but the anchor's render section is not,
 *  Tile and Stretch texture layouts look different, opened rotating leaves reach
 *  about half the group's width, and Tile glass is laid out across the joined leaf. */
public final class JoinedDoorRenderChecks {
    /**
     * Block origin of the first module; the second module sits three blocks further along +X, and
     * every shot, culling box and server step is placed relative to this position.
     */
    private static final BlockPos ANCHOR = new BlockPos(780, 90, 49);

    /**
     * Stage counters shared by tick and frame: checked counts frames that met the culling
     * condition, and missed counts those among them in which the group drew nothing.
     */
    private static int stage, ticks, frames, checked, missed;
    /**
     * Written on the server thread and read on the client thread, which is why it is volatile; it
     * is cleared before each new step is scheduled.
     */
    private static volatile boolean serverDone;
    /**
     * Holds the error from a failed server step; tick rethrows it wrapped on its next call, so a
     * failure ends the run instead of leaving a stage waiting forever.
     */
    private static volatile Throwable failure;
    private static boolean registered;
    /**
     * Reset to null whenever a stage finishes, so the next stage builds a fresh gallery with its
     * own shot.
     */
    private static LiveGallery gallery;
    private static File output;
    /**
     * Soft faults are only collected here and are thrown together at the last stage, so one failed
     * comparison does not stop the checks after it.
     */
    private static final List<String> failures = new ArrayList<>();

    private interface ServerStep {
        void run(WorldServer world, EntityPlayerMP player);
    }

    private JoinedDoorRenderChecks() {}

    /**
     * Queues the step on the server thread with overworld dimension 0 and the first player in the
     * list; only RuntimeException and LinkageError are caught, and after either one serverDone
     * stays false.
     */
    private static void server(Minecraft mc, ServerStep step) {
        serverDone = false;
        mc.func_71401_C().func_152344_a(() -> {
            try {
                step.run(mc.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                serverDone = true;
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
        });
    }

    private static BlockLargeProgrammableDoor door() {
        return (BlockLargeProgrammableDoor) Block.func_149684_b("evmevel:large_programmable_door");
    }

    /**
     * Reads joined-door-<name>.png from the output folder, the file the comparison stages expect
     * the shot of that name to have left there.
     */
    private static BufferedImage image(final String name) throws IOException {
        return ImageIO.read(new File(output,
                "joined-door-" + name + ".png"));
    }

    /** Advances the check by one client tick; returns true once every stage has
     *  passed, and throws if any stage failed. */
    public static boolean tick(Minecraft mc, File out) throws Exception {
        // Repeated on every call so that the output folder and the client settings hold even if
        // something else changed them between ticks.
        output = out;
        mc.field_71474_y.field_82881_y = false;
        if (mc.field_71462_r != null) {
            mc.func_147108_a(null);
        }
        // Checked before the switch so that a failed server step ends the run in whatever stage is
        // waiting for it.
        if (failure != null) {
            throw new IllegalStateException("joined-door-render server step", failure);
        }
        switch (stage) {
            case 0:
                // Waits for a client player plus 40 ticks before building, which gives the world
                // time to settle before the server starts placing blocks.
                if (mc.field_71439_g == null || ++ticks < 40) {
                    return false;
                }
                server(mc, JoinedDoorRenderChecks::build);
                stage = 1;
                return false;
            case 1:
                if (!serverDone) {
                    return false;
                }
                if (gallery == null) {
                    // The front shot is taken only after build has finished on the server, so it
                    // shows the group as placed.
                    gallery = new LiveGallery("joined-door", ANCHOR)
                            .shot("front", 3.0, 0.0, 9.0, 180.0F, 5.0F);
                }
                if (!gallery.tick(mc, out)) {
                    return false;
                }
                final TileEntityLargeProgrammableDoor door = (TileEntityLargeProgrammableDoor)
                        mc.field_71441_e.func_175625_s(ANCHOR);
                // The client must see both modules in one joined group before the culling sweep
                // starts, because the frame handler assumes the group exists.
                if (door == null || door.joinedGroup().members.size() != 2) {
                    throw new IllegalStateException(
                            "joined-door-render client sees the joined 2x1 group: " + (door == null
                                    ? "missing" : Integer.valueOf(door.joinedGroup().members.size())));
                }
                // Guards against registering the handler twice if the stage is reached again,
                // which would count every frame twice.
                if (!registered) {
                    MinecraftForge.EVENT_BUS.register(JoinedDoorRenderChecks.class);
                    registered = true;
                }
                stage = 2;
                yawStep = 0;
                frames = 0;
                ticks = 0;
                return false;
            case 2:
                final Entity eye = mc.field_71439_g;
                /* Stand beside the group and sweep the yaw, so the far end of the group
                 * comes into view while the anchor's own render section stays out of it. */
                eye.func_70107_b(ANCHOR.func_177958_n() + 5.5, ANCHOR.func_177956_o(),
                        ANCHOR.func_177952_p() + 6.5);
                // The yaw starts at 180 and grows by 0.5 every second tick: yawStep is 181 only
                // after 362 ticks, so the first yaw above 270 (270.5) comes on about the 363rd
                // tick of the sweep.
                final float yaw = 180.0F + yawStep * 0.5F;
                eye.field_70126_B = yaw;
                eye.field_70177_z = yaw;
                eye.field_70127_C = 5.0F;
                eye.field_70125_A = 5.0F;
                ticks++;
                if (ticks % 2 == 0) {
                    yawStep++;
                }
                // Frames keep being counted by the frame handler while the sweep is still under
                // way.
                if (yaw <= 270.0F) {
                    return false;
                }
                // With fewer than five qualifying frames the sweep proved nothing, so this is a
                // hard failure rather than a collected fault.
                if (checked < 5) {
                    throw new IllegalStateException("joined-door-render never had the "
                            + "door in view without its anchor section: checked=" + checked
                            + " frames=" + frames);
                }
                if (missed > 0) {
                    failures.add("joined door vanished in " + missed + " of " + checked
                            + " frames where it was in view but its anchor's render section was not");
                } else {
                    System.out.println("[evmevel] joined-door-render culling ok frames=" + checked);
                }
                /* Stretch layout first, then Tile, so the two shots can be compared. */
                server(mc, (world, player) -> layout(world, 0));
                gallery = null;
                stage = 3;
                return false;
            case 3:
                if (!serverDone) {
                    return false;
                }
                if (gallery == null) {
                    gallery = new LiveGallery("joined-door", ANCHOR)
                            .shot("stretch", 3.0, 0.0, 9.0, 180.0F, 5.0F);
                }
                if (!gallery.tick(mc, out)) {
                    return false;
                }
                server(mc, (world, player) -> layout(world, 1));
                gallery = null;
                stage = 4;
                return false;
            case 4:
                if (!serverDone) {
                    return false;
                }
                if (gallery == null) {
                    gallery = new LiveGallery("joined-door", ANCHOR)
                            .shot("tile", 3.0, 0.0, 9.0, 180.0F, 5.0F);
                }
                if (!gallery.tick(mc, out)) {
                    return false;
                }
                final BufferedImage stretch = image("stretch");
                final BufferedImage tile = image("tile");
                int differ = 0;
                int total = 0;
                // Only the central half of each axis is compared, for example x 200..599 and y
                // 150..449 on an 800x600 image, which gives 120000 pixels.
                for (int y = stretch.getHeight() / 4; y < stretch.getHeight() * 3 / 4; y++) {
                    for (int x = stretch.getWidth() / 4; x < stretch.getWidth() * 3 / 4; x++) {
                        final int a = stretch.getRGB(x, y);
                        final int b = tile.getRGB(x, y);
                        total++;
                        // A pixel counts as different when the summed red, green and blue
                        // differences exceed 40, so small shading noise between the two shots is
                        // ignored.
                        if (Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff))
                                + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                                + Math.abs((a & 0xff) - (b & 0xff)) > 40) {
                            differ++;
                        }
                    }
                }
                System.out.println("[evmevel] joined-door-render texture Tile differs from Stretch in "
                        + differ + " of " + total + " central pixels");
                // At least one pixel in twenty must differ: 6000 of 120000 in the example, and
                // 5999 would record a fault.
                if (differ < total / 20) {
                    failures.add("Texture Tile looks the same as Stretch on a joined door: "
                            + differ + " of " + total + " pixels differ");
                }
                server(mc, JoinedDoorRenderChecks::openRotating);
                gallery = null;
                stage = 5;
                ticks = 0;
                return false;
            case 5:
                // After the server step finishes, 60 more ticks pass before the shot, giving the
                // opening leaves time to move.
                if (!serverDone || ++ticks < 60) {
                    return false;
                }
                /* Looking down on the open group shows how far the rotating leaves reach. */
                if (gallery == null) {
                    gallery = new LiveGallery("joined-door", ANCHOR)
                            .shot("open-top", 3.0, 10.0, 0.5, 180.0F, 90.0F);
                }
                if (!gallery.tick(mc, out)) {
                    return false;
                }
                final BufferedImage top = image("open-top");
                // The bounds start inverted so the first dark pixel sets them; maxX still being -1
                // afterwards means no dark pixel was found.
                int minX = Integer.MAX_VALUE;
                int maxX = -1;
                int minY = Integer.MAX_VALUE;
                int maxY = -1;
                for (int y = top.getHeight() / 5; y < top.getHeight() * 4 / 5; y++) {
                    for (int x = top.getWidth() / 6; x < top.getWidth() * 5 / 6; x++) {
                        final int rgb = top.getRGB(x, y);
                        // A pixel belongs to the door when the mean of its three channels is below
                        // 120, which assumes the door is darker than the floor seen from above.
                        final int level = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
                        if (level < 120) {
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                if (maxX < 0) {
                    throw new IllegalStateException("joined-door-render opened door not visible from above");
                }
                // Both spans include their end pixels; for instance a box from x 100 to 399 and y
                // 200 to 319 gives 120/300 = 0.4, which just passes the check below.
                final double ratio = (double) (maxY - minY + 1) / (maxX - minX + 1);
                System.out.println("[evmevel] joined-door-render opened rotating door reach/width=" + ratio
                        + " box=" + minX + "," + minY + ".." + maxX + "," + maxY);
                /* Opened leaves should reach about half the group's width. */
                if (ratio < 0.4) {
                    failures.add("opened rotating leaves reach only " + ratio
                            + " of the group's width (expected about half): they open as wide as one module");
                }

                server(mc, JoinedDoorRenderChecks::glassTile);
                gallery = null;
                stage = 6;
                ticks = 0;
                return false;
            case 6:
                if (!serverDone || ++ticks < 60) {
                    return false;
                }
                if (gallery == null) {
                    gallery = new LiveGallery("joined-door", ANCHOR)
                            .shot("glass-tile", 3.0, 0.0, 9.0, 180.0F, 5.0F);
                }
                if (!gallery.tick(mc, out)) {
                    return false;
                }
                // These scales are the last values recorded by the glass renderer, so they
                // describe the frame just captured.
                final double sx = TESlidingDoor.lastGlassScaleX;
                final double sy = TESlidingDoor.lastGlassScaleY;
                System.out.println("[evmevel] joined-door-render glass tiling scale " + sx + "x" + sy);
                // Both factors must match exactly apart from rounding: 3.0 across the two modules
                // and 1.5 vertically.
                if (Math.abs(sx - 3.0) > 1e-9 || Math.abs(sy - 1.5) > 1e-9) {
                    failures.add("Tile glass is laid out for one module (" + sx + "x" + sy
                            + "), not the joined leaf (3.0x1.5)");
                }
                if (!failures.isEmpty()) {
                    throw new IllegalStateException("joined-door-render " + failures.size()
                            + " fault(s): " + String.join(" | ", failures));
                }
                System.out.println("[evmevel] joined-door-render PASS checks=" + checked
                        + " culling frames drew the group; Tile artwork and glass repeat across the"
                        + " group; rotating leaves open to half the group width");
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when the client world is loaded and holds a large door tile entity at the anchor.
     */
    private static boolean visible(Minecraft mc) {
        return mc.field_71441_e != null && mc.field_71441_e.func_175625_s(ANCHOR)
                instanceof TileEntityLargeProgrammableDoor;
    }

    @SubscribeEvent
    public static void frame(RenderWorldLastEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        /* The draw counter is read and reset every frame, whatever the stage. */
        final int draws = TESlidingDoor.largeGroupDraws;
        TESlidingDoor.largeGroupDraws = 0;
        if (stage != 2 || !visible(mc)) {
            return;
        }
        final Entity view = mc.func_175606_aa();
        final float partial = event.getPartialTicks();
        // The eye position is interpolated with the partial tick in the same way the world render
        // does, so the frustum matches the frame that was just drawn.
        final double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial;
        final double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial;
        final double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
        /* Count only frames where the far end of the group is in the frustum but the
         * anchor's 16^3 render section is not. */
        final Frustum frustum = new Frustum();
        frustum.func_78547_a(x, y, z);
        final AxisAlignedBB beyond = new AxisAlignedBB(
                ANCHOR.func_177958_n() + 4, ANCHOR.func_177956_o(), ANCHOR.func_177952_p(),
                ANCHOR.func_177958_n() + 6, ANCHOR.func_177956_o() + 3, ANCHOR.func_177952_p() + 1);
        // Rounding down to a multiple of 16 finds the anchor's render section: 780, 90, 49 become
        // 768, 80, 48, so the section spans x 768..784, while the far-end box at x 784..786 lies
        // just outside it.
        final int sx = ANCHOR.func_177958_n() >> 4 << 4;
        final int sy = ANCHOR.func_177956_o() >> 4 << 4;
        final int sz = ANCHOR.func_177952_p() >> 4 << 4;
        final AxisAlignedBB section = new AxisAlignedBB(sx, sy, sz, sx + 16, sy + 16, sz + 16);
        frames++;
        // A frame counts only when the far end can be seen and the anchor section cannot, which is
        // the case where drawing must not depend on the anchor's section.
        if (!frustum.func_78546_a(beyond) || frustum.func_78546_a(section)) {
            return;
        }
        checked++;
        // No group draw on such a frame means the whole group was culled along with its anchor.
        if (draws == 0) {
            missed++;
            System.out.println("[evmevel] joined-door-render missing draw yaw="
                    + view.field_70177_z + " frame=" + frames);
        }
    }

    /**
     * Reset when the culling stage starts; stage 2 advances it every second tick.
     */
    private static int yawStep;

    /**
     * Visits the root tile entity of each of the two modules, found from the anchor and from three
     * blocks east of it.
     */
    private static void members(WorldServer world, Consumer<TileEntityLargeProgrammableDoor> what) {
        for (int module = 0; module < 2; module++) {
            final TileEntityLargeProgrammableDoor unit = door().root(
                    world, ANCHOR.func_177965_g(3 * module));
            what.accept(unit);
        }
    }

    private static void layout(WorldServer world, int mode) {
        // Both modules get the same face material, the one chosen for a furnace stack, so the two
        // layouts can only differ in how the artwork is laid out.
        final int furnace = CustomBlockMaterials.choice(new ItemStack(Blocks.field_150460_al));
        members(world, unit -> {
            unit.setFaceTexture(furnace);
            unit.setTextureLayout(mode);
            unit.func_70296_d();
        });
        // A single block update at the anchor follows the changes to both modules.
        world.func_184138_a(ANCHOR, world.func_180495_p(ANCHOR), world.func_180495_p(ANCHOR), 3);
    }

    /** Switches both modules to rotating leaves and opens the door. */
    private static void openRotating(WorldServer world, EntityPlayerMP player) {
        members(world, unit -> {
            // The same settings go to both modules so that the joined leaves open together.
            unit.configure(unit.getDesign(), unit.getDetail(), false, 0, true, false);
            unit.func_70296_d();
        });
        // Opening is applied through the anchor, and the check expects the whole joined group to
        // open with it.
        door().func_176512_a(world, ANCHOR, true);
    }

    /** Closes the door and gives both modules glass artwork in the Tile layout. */
    private static void glassTile(WorldServer world, EntityPlayerMP player) {
        // The door is closed before the glass is set, so the glass shot shows the closed leaves.
        door().func_176512_a(world, ANCHOR, false);
        final int furnace = CustomBlockMaterials.choice(new ItemStack(Blocks.field_150460_al));
        members(world, unit -> {
            unit.setFaceTexture(-1);
            unit.setTextureLayout(0);
            // Face texture -1 and layout 0 come first, so that in the glass shot only the glass
            // artwork is laid out across the leaf.
            unit.configure(15, unit.getDetail(), false, 0, true, true);
            unit.setGlassAppearance(new DoorGlassAppearance(furnace, 0, 0, 1));
            unit.func_70296_d();
        });
        world.func_184138_a(ANCHOR, world.func_180495_p(ANCHOR), world.func_180495_p(ANCHOR), 3);
    }

    private static void build(WorldServer world, EntityPlayerMP player) {
        // Creative mode and flight keep the player from falling or taking damage while the client
        // moves the camera freely.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        world.func_72877_b(6000L);
        // Clears a box from 14 blocks west to 20 blocks east of the anchor; the layer just below
        // the door becomes one floor block and every other position becomes air, giving the shots
        // an even background.
        for (final BlockPos at : BlockPos.func_177980_a(ANCHOR.func_177982_a(-14, -1, -6),
                ANCHOR.func_177982_a(20, 12, 12))) {
            world.func_180501_a(at, at.func_177956_o() == ANCHOR.func_177956_o() - 1
                    ? Blocks.field_150371_ca.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }

        final BlockLargeProgrammableDoor door = door();
        // Places the player in front of the door facing yaw 180, so the placement below uses that
        // facing.
        player.field_71135_a.func_147364_a(ANCHOR.func_177958_n() + 3.5, ANCHOR.func_177956_o(),
                ANCHOR.func_177952_p() + 4.5, 180.0F, 10.0F);
        player.field_70177_z = 180.0F;

        final ItemStack stack = new ItemStack(door, 2);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        /* Place two modules three blocks apart along +X and join them. */
        for (int module = 0; module < 2; module++) {
            final BlockPos at = ANCHOR.func_177965_g(3 * module);
            // Each module is placed by using the item on the top face of the block one east and
            // one below its target; if the placement result is not SUCCESS the build stops.
            if (stack.func_77973_b().func_180614_a(player, world,
                    at.func_177974_f().func_177977_b(), EnumHand.MAIN_HAND,
                    EnumFacing.UP, 0.5F, 0.5F, 0.5F) != EnumActionResult.SUCCESS) {
                throw new IllegalStateException("joined-door-render door module " + module + " placement at " + at);
            }
            final TileEntityLargeProgrammableDoor unit = door.root(world, at);
            // The module's root must sit exactly at the target position, or the members lookup
            // would reach the wrong tile entities.
            if (unit == null || !unit.func_174877_v().equals(at)) {
                throw new IllegalStateException("joined-door-render module root " + module + " expected " + at
                        + " got " + (unit == null ? "none" : unit.func_174877_v()));
            }
            // Joining is switched on for each module in turn, and the block is told after each
            // switch so the group can form once both modules are in place.
            unit.setJoin(true);
            door.joinChanged(world, unit);
        }
        final TileEntityLargeProgrammableDoor root = door.root(world, ANCHOR);
        if (root == null || root.joinedGroup().members.size() != 2) {
            throw new IllegalStateException("joined-door-render joined 2x1 group on the server");
        }
        // Empties the main hand so the door stack is not left in the player's hand during the
        // camera checks.
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
    }
}
