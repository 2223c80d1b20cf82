/*
 * Runs an automated client check of canopy instrument displays as a state machine. tick is called
 * once per client tick and returns false while work remains and true once every entry in KINDS has
 * run. For each variant, a server-thread task builds a floor and places the canopy. The client
 * then aims at a pane, opens the editor with a real right-click, and picks the Main and Side
 * instruments. Those picks are checked on the client, on the server, in saved NBT and on the
 * configured item, and each pane is screenshotted. Server work is queued into pending, which tick
 * waits on and rethrows from; stage, ticks, variant and the camera target are static state shared
 * by all methods.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyDisplayHit;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.items.ModItems;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Client runtime checks for canopy displays: picker edits, independent panes, posed-pane aiming, persistence and a carried Status Hover click. */
final class CanopyDisplayRuntimeChecks {
    /**
     * The last entry repeats "canopy" and is the joined variant (see joined()), where two adjacent
     * roots are placed; shot() adds "-joined" to its file names so they do not overwrite those of
     * index 0.
     */
    private static final String[] KINDS = {"canopy", "long_canopy", "front_canopy_glass",
        "large_front_canopy_glass", "regular_canopy_glass", "canopy"};
    /**
     * Cached enum values; main() and side() index into this array modulo its length, so the count
     * of instruments does not matter.
     */
    private static final VehicleInstrument[] CHOICES = VehicleInstrument.values();
    /**
     * Root of variant 0; each later variant is placed 16 blocks further east (see position()).
     */
    private static final BlockPos FIRST = new BlockPos(168, 106, 194);
    /**
     * Structure-space position the joined canopy root is moved to inside the carried vehicle;
     * installCarried translates every canopy cell and its NBT by CARRIED minus the world root.
     */
    private static final BlockPos CARRIED = new BlockPos(0, 2, 0);
    /**
     * Set on the server thread by installCarried and used by carried() to find the spawned vehicle
     * on the client and the server.
     */
    private static UUID craftId;
    /**
     * Index into KINDS; once it reaches KINDS.length, tick returns true at once on every call.
     */
    private static int variant;
    /**
     * Current step: 0 to 9 per variant, 20 for HUD flash sampling, and 10 to 13 for the carried
     * vehicle after the joined variant.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage; next() resets it and tick fails the run when it reaches
     * 400.
     */
    private static int ticks;
    /**
     * Last task queued on the integrated server; tick does nothing else until it has finished.
     */
    private static java.util.concurrent.Future<?> pending;
    /**
     * Camera pose requested by the last placeCamera call; aligned() compares the client player
     * against these three fields.
     */
    private static Vec3d eye;
    private static float yaw;
    private static float pitch;
    /**
     * Number of frames sampled by whiteShare in stage 20 before the flash limit is checked.
     */
    private static final int HUD_SAMPLES = 90;
    private static int hudSamples;

    private CanopyDisplayRuntimeChecks() {}

    /**
     * Each stage returns false either while its condition is unmet or right after acting, so at
     * most one step happens per tick. The "ticks > 18" and aligned() guards let the teleport and
     * the pane renderer settle before a screenshot.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (variant >= KINDS.length) return true;
        // Waits without counting toward the timeout until a client player, client world and
        // integrated server all exist.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
        // Counts in every stage, including while pending is running, so any stage stuck for 400
        // ticks fails with the screen, eye position and held item in the message.
        require(++ticks < 400, "timeout, screen=" + mc.field_71462_r + " eye="
            + mc.field_71439_g.func_174824_e(1f) + " held=" + mc.field_71439_g.func_184614_ca());
        // get() rethrows an exception thrown by a require inside the server task, so server-side
        // failures stop the run here.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        if (stage == 0) {
            prepare(mc);
            next(1);
            return false;
        }
        // Stages 10 to 13 work on the vehicle copy rather than the world canopy, so they skip the
        // tile lookup below.
        if (stage >= 10 && stage < 20) return carried(mc, output);
        // owner() resolves a joined or multi-cell canopy to the tile holding the settings, so
        // every later check reads one shared state.
        TileEntityCanopy tile = TileEntityCanopy.at(mc.field_71441_e, position());
        // Waits while the client has not yet received the placed tile.
        if (tile == null) return false;
        tile = tile.owner();
        if (stage == 1) {
            // For the joined variant, waits until the client sees both roots merged into one
            // two-wide canopy.
            if (joined() && tile.width() != 2) return false;
            // Together these confirm the prepare task reached the client: creative mode, hotbar
            // slot 0 and the configurizer in the main hand.
            if (ticks >= 12 && mc.field_71442_b.func_78758_h() && mc.field_71439_g.field_71071_by.field_70461_c == 0
                    && mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) {
                aim(mc, tile, false);
                next(2);
            }
            return false;
        }
        if (stage == 2 && aligned(mc)) {
            // Traces 5 blocks along the client look vector against the canopy's own pane geometry,
            // then sends the hit through the player controller's block right-click, the path a
            // real click takes; stage 3 then waits for the editor screen.
            Vec3d start = mc.field_71439_g.func_174824_e(1f);
            RayTraceResult hit = tile.trace(start,
                start.func_178787_e(mc.field_71439_g.func_70676_i(1f).func_186678_a(5.0D)));
            require(hit != null, "camera points at actual pane");
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, hit.func_178782_a(),
                hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND);
            next(3);
            return false;
        }
        if (stage == 3 && mc.field_71462_r instanceof GuiLargeCanopy) {
            GuiLargeCanopy gui = (GuiLargeCanopy) mc.field_71462_r;
            // Button 90 is the Main tab and 93 the Side tab; the active tab is the disabled one,
            // so each check proves which pane the picker is editing.
            require("Main".equals(button(gui, 90).field_146126_j) && !button(gui, 90).field_146124_l,
                "dedicated editor defaults to Main");
            choose(gui, main());
            click(gui, 93);
            require("Side".equals(button(gui, 93).field_146126_j) && !button(gui, 93).field_146124_l,
                "independent Side tab");
            choose(gui, side());
            next(4);
            return false;
        }
        if (stage == 4) {
            // Waits until the client tile shows both picks, which means the edits went through the
            // server and back.
            if (tile.large.material != main().choice || tile.large.material(true) != side().choice) return false;
            require(ticks > 0, "client edit synchronized");
            // Server verification runs while the screenshot is taken; the next tick waits for its
            // result before stage 5 acts.
            pending = mc.func_71401_C().func_152344_a(() -> verify(mc));
            shot(mc, output, "side-picker");
            // Closing the screen and hiding the GUI keep the editor, hotbar and crosshair out of
            // later screenshots; prepare and stage 13 turn the GUI back on.
            mc.field_71439_g.func_71053_j();
            mc.field_71474_y.field_74319_N = true;
            next(5);
            return false;
        }
        if (stage == 5) {
            aim(mc, tile, false);
            next(6);
            return false;
        }
        // captured() must report the main instrument drawn for this tile before the shot, so the
        // screenshot shows real display content.
        if (stage == 6 && ticks > 18 && aligned(mc)
                && CanopyDisplayRenderer.captured(tile, main(), false)) {
            // HUD instruments also get an alpha mask check here, followed by pilot-view flash
            // sampling in stage 20.
            if (main().isHud()) checkHud(tile);
            shot(mc, output, "main");
            if (main().isHud()) {
                // Seat the camera inside the cockpit, looking through the HUD pane.
                Vec3d eye = variant == 2 ? new Vec3d(1.5D, 1.5D, 2.6D)
                        : new Vec3d(0.5D, 0.59D, 2.2D);
                Vec3d target = variant == 2 ? new Vec3d(1.5D, 1.55D, 0D)
                        : new Vec3d(0.5D, 0.7D, 0.8D);
                // The cockpit points are given relative to the unrotated canopy; rotating by the
                // tile facing and adding the root gives world coordinates, with target as the
                // looked-at point and eye as the camera position.
                Vec3d anchor = new Vec3d(tile.func_174877_v());
                placeCamera(mc, CanopyMesh.rotate(target, tile.facing()).func_178787_e(anchor),
                        CanopyMesh.rotate(eye, tile.facing()).func_178787_e(anchor));
                next(20);
            } else {
                aim(mc, tile, true);
                next(7);
            }
            return false;
        }
        if (stage == 20 && ticks > 12 && aligned(mc)) {
            // One framebuffer sample per tick for HUD_SAMPLES ticks; only the whitest frame
            // decides the result.
            if (hudSamples < HUD_SAMPLES) {
                whiteShare(mc);
                hudSamples++;
                return false;
            }
            System.out.println("[evmevel] canopy HUD flash " + KINDS[variant]
                + " worst white share=" + String.format(java.util.Locale.ROOT, "%.4f", worstWhite)
                + " over " + hudSamples + " frames");
            // No sampled frame may have 8% or more of its central region near-white; the counters
            // are then reset so the next HUD variant is judged on its own frames.
            require(worstWhite < 0.08D, "HUD glass never flashes solid white: worst frame white share="
                + worstWhite + " at frame " + worstFrame + " of " + hudSamples);
            hudSamples = 0;
            worstWhite = 0D;
            worstFrame = -1;
            shot(mc, output, "pilot-hud");
            aim(mc, tile, true);
            next(7);
            return false;
        }
        // Non-joined variants end here and restart at stage 0 with the next kind, while the joined
        // one goes on to the interior views.
        if (stage == 7 && ticks > 18 && aligned(mc) && CanopyDisplayRenderer.captured(tile, side(), true)) {
            shot(mc, output, "side");
            if (joined()) {
                aim(mc, tile, false, true);
                next(8);
            } else {
                variant++;
                next(0);
            }
            return false;
        }
        if (stage == 8 && ticks > 18 && aligned(mc)) {
            shot(mc, output, "inside-main");
            aim(mc, tile, true, true);
            next(9);
            return false;
        }
        if (stage == 9 && ticks > 18 && aligned(mc)) {
            shot(mc, output, "inside-side");
            // After the last joined screenshot the server builds the carried vehicle, and
            // carried() takes over from stage 10.
            pending = mc.func_71401_C().func_152344_a(() -> installCarried(mc));
            next(10);
            return false;
        }
        return false;
    }

    /**
     * Runs on the server thread. Copies every reserved cell of both joined canopy members into a
     * new vehicle structure, translating tile NBT so the root lands at CARRIED. The structure also
     * gets a stone base, an owned pilot seat and controller, and four propulsion blocks. The
     * vehicle is spawned near the canopy and the player is moved to face it with an empty hand.
     */
    private static void installCarried(Minecraft mc) {
        EntityPlayerMP p = player(mc);
        WorldServer world = p.func_71121_q();
        // origin is the canopy root moved 12 east and 4 south; for the joined variant 5 the root
        // (248,106,194) gives (260,106,198).
        BlockPos origin = position().func_177965_g(12).func_177970_e(4);
        TileEntityCanopy root = TileEntityCanopy.at(world, position()).owner();
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        // offset moves the world root onto CARRIED; root (248,106,194) gives (-248,-104,-194).
        BlockPos offset = CARRIED.func_177973_b(root.func_174877_v());
        // Column 0 is the root and column 1 the member one block clockwise from its facing; both
        // must report the root as owner, so the copy holds the whole joined canopy.
        for (int column = 0; column < 2; column++) {
            TileEntityCanopy member = TileEntityCanopy.at(world,
                root.func_174877_v().func_177967_a(root.facing().func_176746_e(), column));
            require(member != null && member.owner() == root, "carry both joined native canopy members");
            // Every block the member reserves is copied with its own saved tile data, so
            // multi-block glass arrives complete.
            for (BlockPos at : member.reservedCells()) {
                TileEntityCanopy tile = TileEntityCanopy.at(world, at);
                require(tile != null, "complete captured canopy footprint");
                NBTTagCompound tag = VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), offset);
                cells.add(new VehicleStructure.Cell(at.func_177971_a(offset), world.func_180495_p(at), tag));
            }
        }
        // A 12 by 12 stone floor, from -3 to +8 around origin, one block below the spawn point.
        for (BlockPos at : BlockPos.func_177980_a(origin.func_177982_a(-3, -1, -3), origin.func_177982_a(8, -1, 8))) {
            world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // 5 by 5 stone base at structure y 0; the canopy root sits two above it at CARRIED.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z), Blocks.field_150348_b.func_176223_P(), null));
        }
        BlockPos seatPos = new BlockPos(3, 1, 2);
        BlockPos controllerPos = new BlockPos(4, 1, 2);
        // Seat and controller are created detached, given their structure positions and the player
        // as owner, and stored only as NBT in their cells.
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        seat.func_174878_a(seatPos);
        seat.setTaxiMode(false);
        seat.owner = p.func_110124_au();
        cells.add(new VehicleStructure.Cell(seatPos, ModBlocks.PILOT_SEAT.func_176223_P(),
            seat.func_189515_b(new NBTTagCompound())));
        TileEntityVehicleController controller = new TileEntityVehicleController();
        controller.func_174878_a(controllerPos);
        controller.owner = p.func_110124_au();
        cells.add(new VehicleStructure.Cell(controllerPos, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),
            controller.func_189515_b(new NBTTagCompound())));
        // Propulsion blocks are looked up by registry name and placed in a row along z 4 of the
        // structure.
        String[] propulsion = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster", "impulse_engine"};
        for (int i = 0; i < propulsion.length; i++) cells.add(new VehicleStructure.Cell(new BlockPos(i, 1, 4),
            Block.func_149684_b("evmevel:" + propulsion[i]).func_176223_P(), null));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, seatPos, net.minecraft.util.EnumFacing.NORTH, 1));
        craft.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
        // A failed spawn fails the run; craftId is recorded only after the entity is in the world.
        require(world.func_72838_d(craft), "spawn carried status fixture");
        craftId = craft.func_110124_au();
        // The emptied hand is synced with detectAndSendChanges; stage 10 waits for the client to
        // see it empty before aiming.
        p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        p.field_71069_bz.func_75142_b();
        // Puts the player 4 above and 2 north of origin, yaw 0 (facing +z toward the vehicle) and
        // pitching 30 degrees down.
        p.field_71135_a.func_147364_a(origin.func_177958_n() + .5D, origin.func_177956_o() + 4D,
            origin.func_177952_p() - 2D, 0f, 30f);
    }

    /**
     * Client half of the carried check. Each tick finds the vehicle by craftId and waits until its
     * structure and client view exist. It then aims at the Hover button on the copied Status
     * display and clicks through the vanilla right-click path. Finally it confirms Hover on both
     * client and server.
     */
    private static boolean carried(Minecraft mc, File output) throws Exception {
        EntityGroundVehicle craft = null;
        for (EntityGroundVehicle candidate : VehicleLookup.loaded(mc.field_71441_e)) {
            if (candidate.func_110124_au().equals(craftId)) craft = candidate;
        }
        // Waits while the spawn or the structure sync has not reached the client.
        if (craft == null || craft.structure == null || craft.view == null) return false;
        if (stage == 10) {
            if (ticks < 12 || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            TileEntityCanopy canopy = TileEntityCanopy.at(craft.view, CARRIED);
            // Reading the canopy from craft.view at CARRIED proves the Status choice made in the
            // joined variant survived the copy.
            require(canopy != null && canopy.large.material == VehicleInstrument.STATUS.choice,
                "captured screen retains Status");
            // Bit 4 is the Hover mode.
            require((VehicleStatus.availableModes(craft.view, CARRIED, mc.field_71439_g)
                & 4) != 0, "carried status offers Hover");
            // The layout centre of mode 2 on the Status canvas becomes the aim point.
            aimMode(mc, craft, canopy, 2);
            next(11);
            return false;
        }
        if (stage == 11 && aligned(mc)) {
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            require(target != null && target.craft == craft
                && target.hit.action == VehicleSelection.Action.CANOPY,
                "normal screen ray selects the carried canopy");
            shot(mc, output, "carried-taxi");
            // A MISS result keeps vanilla rightClickMouse from treating the click as a block or
            // entity interaction; the private method is then invoked by reflection.
            mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS, eye, EnumFacing.UP, BlockPos.field_177992_a);
            ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
            next(12);
            return false;
        }
        // craft.hover turning true on the client shows the click reached the server and the new
        // state came back.
        if (stage == 12 && ticks > 10 && craft.hover) {
            shot(mc, output, "carried-hover");
            // The server copy must hover and its canopy must not be set to open, so the click
            // changed only the mode.
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle actual = (EntityGroundVehicle) player(mc).func_71121_q()
                    .func_175733_a(craftId);
                require(actual != null && actual.hover && !TileEntityCanopy.at(actual.view, CARRIED).targetOpen,
                    "ordinary authorized Status packet enters Hover without toggling the canopy");
            });
            next(13);
            return false;
        }
        // Runs only after the server check above has passed, because tick waits on pending first;
        // raising variant to KINDS.length makes later ticks return true at once.
        if (stage == 13) {
            variant++;
            mc.field_71474_y.field_74319_N = false;
            System.out.println("[evmevel][reprolab] canopy-displays PASS real picker, independent saved "
                + "panes, inside joined dials, ordinary carried Status Hover click");
            return true;
        }
        return false;
    }

    /**
     * Finds the point on the craft's Status main pane that shows the centre of the given mode and
     * places the camera 3 blocks out along the pane normal, looking at it. Each face is split into
     * a fan of triangles around vertex 0, and the target UV is solved into barycentric weights per
     * triangle. The first triangle containing it gives the 3D point; if none does, it throws.
     */
    private static void aimMode(Minecraft mc, EntityGroundVehicle craft, TileEntityCanopy canopy,
            int mode) {
        // Layout centres are divided by the 128-pixel canvas into 0..1, and v is 1 minus that
        // fraction; centerY 32 gives v 0.75.
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(128);
        double u = layout.centerX(mode) / 128D;
        double v = 1D - layout.centerY(mode) / 128D;
        for (CanopyMesh.Face face : canopy.faces()) {
            if (face.display != VehicleInstrument.STATUS || face.sideGlass) continue;
            Vec3d first = face.vertices[0];
            for (int i = 1; i < face.vertices.length - 1; i++) {
                Vec3d a = face.vertices[i].func_178788_d(first);
                Vec3d b = face.vertices[i + 1].func_178788_d(first);
                Vec3d normal = a.func_72431_c(b).func_72432_b();
                // Normals are turned to point upward; flipping also mirrors u, hence the XOR with
                // the face's own mirroring before choosing u or 1-u.
                boolean reverse = normal.field_72448_b < 0D;
                if (reverse) normal = normal.func_186678_a(-1D);
                double x = CanopyDisplayHit.mirrored(face, i, i + 1) ^ reverse ? 1D - u : u;
                double[] p = face.uv[0];
                double[] q = face.uv[i];
                double[] r = face.uv[i + 1];
                // Cramer's rule on the UV triangle: with p=(0,0), q=(1,0), r=(0,1), area is 1 and
                // s=x, t=v, so x 0.5 and v 0.75 give s+t=1.25 and the triangle is skipped.
                double ax = q[0] - p[0], ay = q[1] - p[1], bx = r[0] - p[0], by = r[1] - p[1];
                double area = ax * by - ay * bx;
                // Degenerate UV triangles cannot be inverted and are skipped.
                if (Math.abs(area) < 1.0E-9D) continue;
                double s = ((x - p[0]) * by - (v - p[1]) * bx) / area;
                double t = (ax * (v - p[1]) - ay * (x - p[0])) / area;
                if (s < 0D || t < 0D || s + t > 1D) continue;
                // The same weights applied to the mesh edges give the 3D point carrying that UV.
                Vec3d point = first.func_178787_e(a.func_186678_a(s)).func_178787_e(b.func_186678_a(t));
                Vec3d root = new Vec3d(canopy.func_174877_v());
                // Mesh space is rotated by the canopy facing, offset by its structure position,
                // then mapped into the world by the craft.
                Vec3d center = craft.toWorld(CanopyMesh.rotate(point, canopy.facing()).func_178787_e(root));
                Vec3d outside = craft.toWorld(CanopyMesh.rotate(point.func_178787_e(normal.func_186678_a(3D)),
                    canopy.facing()).func_178787_e(root));
                placeCamera(mc, center, outside);
                return;
            }
        }
        throw new IllegalStateException("Hover center is outside the joined canopy canvas");
    }

    /**
     * Variant roots are 16 blocks apart along x; variant 2 sits at (200,106,194).
     */
    private static BlockPos position() {
        return FIRST.func_177965_g(variant * 16);
    }

    private static boolean joined() {
        return variant == KINDS.length - 1;
    }

    /**
     * The joined variant uses STATUS, which the carried stages require, and variants 1 and 2 use
     * the two HUD instruments. Others take CHOICES[variant % n], e.g. CHOICES[3 % n] for variant
     * 3.
     */
    private static VehicleInstrument main() {
        return joined() ? VehicleInstrument.STATUS : variant == 1 ? VehicleInstrument.HUD
                : variant == 2 ? VehicleInstrument.HUD_LARGE
                : CHOICES[variant % CHOICES.length];
    }

    /**
     * Two entries ahead of the variant in CHOICES, wrapping around; variant 5 uses CHOICES[7 % n].
     */
    private static VehicleInstrument side() {
        return CHOICES[(variant + 2) % CHOICES.length];
    }

    /**
     * Every stage change resets ticks, restarting both the 400-tick timeout and the settle delays.
     */
    private static void next(int value) {
        stage = value;
        ticks = 0;
    }

    /** Whitest sampled frame and its white-pixel share. */
    private static int worstFrame = -1;
    /**
     * Both are reset in stage 20 after each HUD variant is judged.
     */
    private static double worstWhite;

    /**
     * Reads the central quarter of the screen, half width by half height starting a quarter in,
     * and counts pixels with all three channels at 248 or more. A 1280 by 720 window samples 640
     * by 360 = 230400 pixels, so the 0.08 limit allows at most 18431 near-white pixels.
     */
    private static void whiteShare(Minecraft mc) {
        Framebuffer main = mc.func_147110_a();
        int w = mc.field_71443_c / 2, h = mc.field_71440_d / 2;
        int x = mc.field_71443_c / 4, y = mc.field_71440_d / 4;
        java.nio.ByteBuffer pixels = org.lwjgl.BufferUtils.createByteBuffer(w * h * 4);
        // The previous framebuffer binding is saved and rebound after the read, so the renderer's
        // binding is unchanged.
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (OpenGlHelper.func_148822_b()) {
            main.func_147610_a(false);
        }
        // Pack alignment 1 keeps rows tightly packed, matching the w*h*4 buffer.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previous);
        int white = 0;
        for (int i = 0; i < w * h; i++) {
            int r = pixels.get(i * 4) & 255, g = pixels.get(i * 4 + 1) & 255, b = pixels.get(i * 4 + 2) & 255;
            if (r >= 248 && g >= 248 && b >= 248) white++;
        }
        double share = (double) white / (w * h);
        // hudSamples still holds the index of this frame, since the caller increments it
        // afterwards.
        if (share > worstWhite) {
            worstWhite = share;
            worstFrame = hudSamples;
        }
    }

    /**
     * Failures carry the kind and stage; inside server tasks they surface through pending.get() in
     * tick.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(
            "Canopy display " + KINDS[variant] + " stage=" + stage + " " + message);
    }

    /**
     * Server player with the client player's UUID; called only inside tasks run on the server
     * thread.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * Queues the world setup for the current variant on the server and resets client options;
     * stage 1 waits until its effects reach the client.
     */
    private static void prepare(Minecraft mc) {
        BlockPos pos = position();
        String id = KINDS[variant];
        pending = mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc);
            WorldServer world = p.func_71121_q();
            // Loads the chunk at the root before blocks are placed there.
            world.func_175726_f(pos);
            // Time is stopped at 6000 so every screenshot has the same light.
            world.func_82736_K().func_82764_b("doDaylightCycle", "false");
            world.func_72877_b(6000L);
            // A 17 by 17 stone floor, from -6 to +10, one block below the root.
            for (BlockPos floor : BlockPos.func_177980_a(pos.func_177982_a(-6, -1, -6), pos.func_177982_a(10, -1, 10))) {
                world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 2);
            }
            BlockCanopy block = (BlockCanopy)
                Block.func_149684_b("evmevel:" + id);
            // Flag 3 notifies neighbours and clients; onBlockPlacedBy then runs the block's normal
            // placement logic with the player and a stack.
            require(world.func_180501_a(pos, block.func_176223_P(), 3), "place canopy root");
            block.func_180633_a(world, pos, block.func_176223_P(), p,
                new ItemStack(block));
            // Variant 1 (long_canopy) is posed with angle 2; markDirty and notifyBlockUpdate push
            // it to the client, and verify checks its flat roof and sloped windshield.
            if (variant == 1) {
                TileEntityCanopy roof = TileEntityCanopy.at(world, pos);
                roof.large.angle = 2;
                roof.func_70296_d();
                world.func_184138_a(pos, world.func_180495_p(pos), world.func_180495_p(pos), 3);
            }
            // The joined variant places a second root directly east; stage 1 waits until the
            // client sees a two-wide canopy.
            if (joined()) {
                require(world.func_180501_a(pos.func_177974_f(), block.func_176223_P(), 3), "place adjacent canopy root");
                block.func_180633_a(world, pos.func_177974_f(), block.func_176223_P(), p,
                    new ItemStack(block));
            }
            // Creative flight keeps the player from falling after each teleport, so aligned() can
            // match the requested eye point.
            p.func_71033_a(GameType.CREATIVE);
            p.func_70095_a(false);
            p.field_71075_bZ.field_75101_c = true;
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            p.field_71071_by.field_70461_c = 0;
            // The held-item packet moves the client to slot 0, which stage 1 checks before
            // starting.
            p.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            p.field_71069_bz.func_75142_b();
            p.field_71135_a.func_147364_a(pos.func_177958_n() + .5D, pos.func_177956_o() + 4D,
                pos.func_177952_p() - 4D, 0f, 20f);
        });
        mc.field_71474_y.field_74319_N = false;
        // A fixed 55 degree field of view and no tutorial hints keep the screenshots comparable.
        mc.field_71474_y.field_74334_X = 55f;
        mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
    }

    private static void aim(Minecraft mc, TileEntityCanopy tile, boolean side) {
        aim(mc, tile, side, false);
    }

    /**
     * Outside mode takes the glazing face on the requested pane with the largest first-triangle
     * area. It places the camera 3 blocks out from the face's vertex-averaged centre, along its
     * normal. Inside mode instead uses fixed seat and focus points in unrotated canopy space.
     */
    private static void aim(Minecraft mc, TileEntityCanopy tile, boolean side, boolean inside) {
        // Pick the largest glazing face on the requested side.
        CanopyMesh.Face selected = null;
        double biggest = 0D;
        for (CanopyMesh.Face face : tile.faces()) {
            if (!face.glazing || face.sideGlass != side) continue;
            Vec3d a = face.vertices[1].func_178788_d(face.vertices[0]);
            Vec3d b = face.vertices[2].func_178788_d(face.vertices[0]);
            // Length of the cross product of the first two edges, twice the first triangle's area.
            double area = a.func_72431_c(b).func_189985_c();
            if (area > biggest) {
                biggest = area;
                selected = face;
            }
        }
        require(selected != null, "posed glass contains requested pane");
        Vec3d[] v = selected.vertices;
        Vec3d center = Vec3d.field_186680_a;
        // The centre is the mean of the rotated vertices plus the root position.
        for (Vec3d corner : v) center = center.func_178787_e(CanopyMesh.rotate(corner, tile.facing()));
        center = center.func_186678_a(1D / v.length).func_178787_e(new Vec3d(tile.func_174877_v()));
        Vec3d a = CanopyMesh.rotate(v[0], tile.facing());
        Vec3d b = CanopyMesh.rotate(v[1], tile.facing());
        Vec3d c = CanopyMesh.rotate(v[2], tile.facing());
        Vec3d normal = b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_72432_b();
        // The normal is flipped when it points clearly down, or when it is near horizontal (|y| <
        // 0.15) and points more than 0.2 toward +z, so the camera lands above or on the -z side of
        // the glass.
        if (normal.field_72448_b < -.15D || Math.abs(normal.field_72448_b) < .15D && normal.field_72449_c > .2D)
            normal = normal.func_186678_a(-1D);
        if (inside) {
            // The main interior view sits mid-width, e.g. x 1 for the two-wide joined canopy; side
            // views sit 0.28 from the wall opposite the pane's first vertex.
            double x = tile.width() / 2D;
            if (side) x = v[0].field_72450_a < x ? tile.width() - .28D : .28D;
            Vec3d interior = new Vec3d(x, 0.58D, side ? 1.12D : 1.84D);
            Vec3d focus = side ? new Vec3d(v[0].field_72450_a, .52D, 1.15D) : new Vec3d(x, .83D, .62D);
            placeCamera(mc, CanopyMesh.rotate(focus, tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v())),
                CanopyMesh.rotate(interior, tile.facing()).func_178787_e(new Vec3d(tile.func_174877_v())));
        } else placeCamera(mc, center, center.func_178787_e(normal.func_186678_a(3D)));
    }

    /**
     * Stores the requested eye, plus the yaw and pitch that look from it at center, then teleports
     * the server player so its eyes land there. Yaw 0 faces +z, so a look of (-1,0,0) gives
     * atan2(1,0) = 90. Pitch is positive looking down, so (0,-1,1) gives 45.
     */
    private static void placeCamera(Minecraft mc, Vec3d center, Vec3d camera) {
        eye = camera;
        Vec3d look = center.func_178788_d(eye);
        yaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
        pitch = (float) -Math.toDegrees(Math.atan2(look.field_72448_b,
            Math.hypot(look.field_72450_a, look.field_72449_c)));
        Vec3d target = eye;
        pending = mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc);
            // Subtracting eye height turns the eye point into the feet position the teleport
            // expects.
            p.field_71135_a.func_147364_a(target.field_72450_a, target.field_72448_b - p.func_70047_e(),
                target.field_72449_c, yaw, pitch);
        });
    }

    /**
     * True after 5 ticks in the stage once the client eye is within 0.1 block (squared distance
     * under 0.01) and both yaw, wrapped to -180..180, and pitch are within 0.1 degree of the
     * request.
     */
    private static boolean aligned(Minecraft mc) {
        return ticks > 5 && mc.field_71439_g.func_174824_e(1f).func_72436_e(eye) < .01D
            && Math.abs(MathHelper.func_76142_g(mc.field_71439_g.field_70177_z - yaw)) < .1D
            && Math.abs(mc.field_71439_g.field_70125_A - pitch) < .1D;
    }

    /**
     * Server-thread checks after the picker edit. Both choices must be saved on the owner tile,
     * and each pane kind must have a face showing its choice. Variant 1's roof must follow Side
     * and its windshield Main, and UVs must agree wherever faces share a vertex. Finally, the
     * settings must survive both the tile NBT and the configured item tag.
     */
    private static void verify(Minecraft mc) {
        TileEntityCanopy tile = TileEntityCanopy.at(player(mc).field_70170_p, position()).owner();
        require(tile.large.material == main().choice && tile.large.material(true) == side().choice,
            "both server choices saved");
        if (variant == 1) {
            int roofs = 0;
            int slopes = 0;
            for (CanopyMesh.Face face : tile.faces()) {
                if (!face.glazing) continue;
                Vec3d normal = face.vertices[1].func_178788_d(face.vertices[0])
                    .func_72431_c(face.vertices[2].func_178788_d(face.vertices[0])).func_72432_b();
                // |y| above 0.999 marks a flat roof face; faces tilted on both y and z count as
                // windshield slopes.
                if (Math.abs(normal.field_72448_b) > .999D) {
                    require(face.sideGlass && face.display == side(), "horizontal roof follows Side");
                    roofs++;
                }
                if (Math.abs(normal.field_72448_b) > .1D && Math.abs(normal.field_72449_c) > .1D) {
                    require(!face.sideGlass && face.display == main(), "windshield follows Main");
                    slopes++;
                }
            }
            require(roofs > 0 && slopes > 0, "Long Angled roof and windshield verified");
        }
        for (boolean side : new boolean[] {false, true}) {
            VehicleInstrument expected = side ? side() : main();
            require(tile.faces().stream().anyMatch(face -> face.sideGlass == side && face.display == expected),
                "selected choice reaches exact posed pane");
        }
        // Three maps keep the first UV seen at each vertex: 0 main glass, 1 upright side glass, 2
        // flat side glass. putIfAbsent returns any earlier UV, which must match within 1e-7 summed
        // over u and v. Vertices are shared only when their coordinates are exactly equal.
        List<java.util.Map<Vec3d, double[]>> edges = java.util.Arrays.asList(
            new java.util.HashMap<Vec3d, double[]>(), new java.util.HashMap<Vec3d, double[]>(),
            new java.util.HashMap<Vec3d, double[]>());
        for (CanopyMesh.Face face : tile.baseFaces()) {
            if (face.display == null) continue;
            boolean horizontal = true;
            for (Vec3d point : face.vertices)
                if (Math.abs(point.field_72448_b - face.vertices[0].field_72448_b) > 1.0E-6D) horizontal = false;
            int pane = face.sideGlass ? horizontal ? 2 : 1 : 0;
            for (int i = 0; i < face.vertices.length; i++) {
                double[] uv = face.uv[i];
                double[] previous = edges.get(pane).putIfAbsent(face.vertices[i], uv);
                require(previous == null || Math.abs(previous[0] - uv[0])
                    + Math.abs(previous[1] - uv[1]) < 1.0E-7D,
                    "the pane UV remains continuous at authored shared vertices");
            }
        }
        // A fresh settings object reads each saved form in turn; equal key() values show both
        // panes were kept.
        LargeCanopySettings restored = new LargeCanopySettings();
        restored.read(tile.func_189515_b(new NBTTagCompound()));
        require(restored.key().equals(tile.large.key()), "saved world retains independent panes");
        restored.read(tile.block().configuredStack(tile).func_77978_p());
        require(restored.key().equals(tile.large.key()), "configured item retains independent panes");
    }

    /**
     * Reads GuiScreen's button list by reflection under either field name and returns the button
     * with the given id, throwing when none has it.
     */
    private static net.minecraft.client.gui.GuiButton button(GuiLargeCanopy gui, int id) {
        @SuppressWarnings("unchecked")
        List<net.minecraft.client.gui.GuiButton> buttons = ReflectionHelper.getPrivateValue(
            net.minecraft.client.gui.GuiScreen.class, gui, "buttonList", "field_146292_n");
        for (net.minecraft.client.gui.GuiButton button : buttons) if (button.field_146127_k == id) return button;
        throw new IllegalStateException("Missing canopy tab " + id);
    }

    /**
     * Sends a left press at the button's centre through mouseClicked, as a real click would.
     */
    private static void click(GuiLargeCanopy gui, int id) throws Exception {
        net.minecraft.client.gui.GuiButton button = button(gui, id);
        gui.func_73864_a(button.field_146128_h + button.field_146120_f / 2,
            button.field_146129_i + button.field_146121_g / 2, 0);
    }

    private static Object field(HousingTextureList list, String name) throws Exception {
        java.lang.reflect.Field field = HousingTextureList.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(list);
    }

    private static void choose(GuiLargeCanopy gui, VehicleInstrument instrument) throws Exception {
        HousingTextureList list = gui.materialPicker();
        List<?> rows = (List<?>) field(list, "rows");
        // When the instrument is not listed yet, pick row -100002 first.
        if (!rows.contains(instrument.choice))
            chooseRow(gui, list, rows, -100002);
        chooseRow(gui, list, rows, instrument.choice);
    }

    /**
     * Scrolls just far enough that the row is visible, then clicks 4 in and 10 down inside it,
     * rows being 22 pixels apart. With count 6 and index 8, scroll is 3 and the click lands at y +
     * 5*22 + 10 = y + 120.
     */
    private static void chooseRow(GuiLargeCanopy gui, HousingTextureList list,
            List<?> rows, int choice) throws Exception {
        int count = (int) field(list, "count");
        int index = rows.indexOf(choice);
        // A choice absent from rows fails the run with its id.
        require(index >= 0, "picker includes row " + choice);
        int scroll = Math.max(0, index - count + 1);
        java.lang.reflect.Field field = HousingTextureList.class.getDeclaredField("scroll");
        field.setAccessible(true);
        field.setInt(list, scroll);
        int x = (int) field(list, "x");
        int y = (int) field(list, "y");
        gui.func_73864_a(x + 4, y + (index - scroll) * 22 + 10, 0);
    }

    /** HUD panes carry an alpha mask that is clear everywhere except the drawn data. */
    static void checkHud(TileEntityCanopy tile) throws Exception {
        // Reaches the renderer's private per-tile cache and takes the first display's framebuffer.
        // It reads back only that texture's alpha, one byte per texel, then restores the previous
        // texture binding.
        java.lang.reflect.Field cache = CanopyDisplayRenderer.class.getDeclaredField("DISPLAYS");
        cache.setAccessible(true);
        Object[] displays = (Object[]) ((java.util.Map<?, ?>) cache.get(null)).get(tile);
        java.lang.reflect.Field buffer = displays[0].getClass().getDeclaredField("frame");
        buffer.setAccessible(true);
        Framebuffer frame = (Framebuffer) buffer.get(displays[0]);
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        java.nio.ByteBuffer alpha = org.lwjgl.BufferUtils.createByteBuffer(
            frame.field_147621_c * frame.field_147618_d);
        frame.func_147612_c();
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, alpha);
        GlStateManager.func_179144_i(old);
        int clear = 0;
        int marks = 0;
        for (int i = 0; i < alpha.capacity(); i++) {
            int coverage = alpha.get(i) & 255;
            if (coverage == 0) clear++;
            if (coverage > 127) marks++;
        }
        // More than 80% of texels must be fully clear and more than 200 above half coverage; a 256
        // by 256 frame needs at least 52429 clear texels.
        require(clear > alpha.capacity() * .8D && marks > 200,
            "HUD glass alpha coverage cleared=" + clear + " marked=" + marks);
        System.out.println("[evmevel] canopy HUD alpha PASS " + clear + " clear, " + marks + " marked");
    }

    /**
     * Writes the current framebuffer to output as shot_canopy-display-<kind>[-joined]-<face>.png;
     * the suffix keeps the joined run, also named canopy, apart from variant 0.
     */
    private static void shot(Minecraft mc, File output, String face) throws Exception {
        javax.imageio.ImageIO.write(net.minecraft.util.ScreenShotHelper
            .func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
            new File(output, "shot_canopy-display-" + KINDS[variant]
            + (joined() ? "-joined" : "") + "-" + face + ".png"));
    }
}
