/*
 * Runs a staged, client-driven live check of carrying blocks from other installed mods on a
 * vehicle. Stage 0 builds a platform with those blocks on the server thread. Stage 1 right-clicks
 * the pilot seat as the real client player and waits until the server has the assembled vehicle.
 * Stage 2 inspects the vehicle's client view, renders each carried screen offscreen, then parks
 * the vehicle a quarter-turn around on the server. Stage 3 re-scans the parked build. Static
 * fields carry the vehicle UUID and the parking plan between stages, and every failed check throws
 * with the current stage and tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class ForeignBuildingLiveChecks {
    /**
     * SEAT is the pilot seat's position: two blocks above and one east and one south of BASE, on
     * top of the stone deck.
     */
    static final BlockPos BASE = new BlockPos(1600, 110, 160), SEAT = BASE.func_177982_a(2, 2, 1);
    /**
     * stage selects the step that tick runs; ticks counts calls within the current stage and is
     * reset to 0 at each stage change.
     */
    private static int stage, ticks;
    private static boolean clicked, complete;
    private static UUID vehicle;
    /**
     * Set in stage 2 from the rotation plan and read in stage 3 to find the parked blocks again in
     * the world.
     */
    private static BlockPos parkedSeat, parkedOrigin;
    private static List<VehicleStructure.Cell> parked;
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("foreign-building-live stage=" + stage + " tick=" + ticks + ": " + why);
    }
    /**
     * Takes the first player in the integrated server's player list; the checks assume a
     * single-player session.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }
    /**
     * Resolves the stored UUID in the server's dimension-0 world; null until stage 1 has found a
     * vehicle.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return vehicle == null ? null : (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0).func_175733_a(vehicle);
    }
    /**
     * Searches the client world's loaded vehicles linearly for the same UUID, so the client copy
     * is found only once it has synced.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        if (mc.field_71441_e == null) return null;
        for (EntityGroundVehicle e : VehicleLookup.loaded(mc.field_71441_e)) if (e.func_110124_au().equals(vehicle)) return e;
        return null;
    }

    /**
     * Called once per client tick; returns true once all stages pass, and later calls return true
     * straight away.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (complete) return true;
        mc.func_147108_a(null);
        mc.field_71474_y.field_82881_y = false;
        // Because ticks resets at each stage change, this allows each stage up to 699 calls rather
        // than bounding the whole run.
        require(++ticks < 700, "bounded native transfer/client synchronization");
        if (stage == 0) {
            // Server work is scheduled on the server thread and get() blocks until it finishes, so
            // world edits never race the server tick.
            mc.func_71401_C().func_175586_a(() -> { setup(mc.func_71401_C().func_71218_a(0), actor(mc)); return null; }).get();
            stage = 1; ticks = 0; return false;
        }
        // The click waits at least 20 ticks and until the client shows creative mode, slot 0, an
        // empty hand, the player within sqrt(.1) of the spot setup teleports to, and the seat
        // block, so the click hits the real seat; clicked keeps it to one click.
        if (stage == 1 && !clicked && ticks > 20
            && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
            && mc.field_71439_g.field_71071_by.field_70461_c == 0
            && mc.field_71439_g.func_184614_ca().func_190926_b()
            && mc.field_71439_g.func_70092_e(BASE.func_177958_n() + 2.5, BASE.func_177956_o() + 4, BASE.func_177952_p() - .5) < .1
            && mc.field_71441_e.func_180495_p(SEAT).func_177230_c() == ModBlocks.PILOT_SEAT) {
            // Right-clicks the seat's top face at the block centre through the client controller,
            // so assembly starts from a genuine player interaction.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, SEAT, EnumFacing.UP,
                new Vec3d(SEAT).func_72441_c(.5, .5, .5), EnumHand.MAIN_HAND);
            clicked = true;
        }
        if (stage == 1) {
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                for (EntityGroundVehicle e : VehicleLookup.loaded(w)) {
                    // Only vehicles with a structure whose x lies strictly between BASE.x-5 and
                    // BASE.x+15 count; with BASE.x 1600 that is 1595 to 1615 exclusive.
                    if (e.structure == null || e.field_70165_t <= BASE.func_177958_n() - 5 || e.field_70165_t >= BASE.func_177958_n() + 15) continue;
                    vehicle = e.func_110124_au();
                    // The UUID is recorded even while a transfer is still running, but the stage
                    // advances only once the transfer has finished, and the craft must then not be
                    // hovering.
                    if (!e.transferInProgress) { require(!e.hover, "ordinary wheeled craft enters Taxi"); return true; }
                }
                return false;
            }).get();
            if (ready) { stage = 2; ticks = 0; }
            return false;
        }
        EntityGroundVehicle observed = client(mc);
        if (stage == 2) {
            // Gives the client 25 ticks and a built view before inspecting it; until then the
            // stage just waits, still bounded by the tick limit.
            if (ticks < 25 || observed == null || observed.view == null) return false;
            int screens = 0, cabinets = 0, tvs = 0;
            for (TileEntity tile : observed.view.tiles.values()) {
                // Classes are matched by name suffix, so the check needs no compile-time
                // dependency on those mods.
                String type = tile.getClass().getName();
                if (type.endsWith("TileEntityScreen")) {
                    require(tile.getClass().getField("screen").get(tile) != null, "carried Galacticraft screen renderer initialized");
                    BufferedImage image = screen(mc, tile);
                    int ink = 0;
                    // Counts pixels whose RGB differs from 0x203040; more than 300 of the 128 by
                    // 128 pixels must match that rule.
                    for (int color : image.getRGB(0, 0, 128, 128, null, 0, 128)) if ((color & 0xffffff) != 0x203040) ink++;
                    require(ink > 300, "carried Galacticraft display draws visible pixels: " + ink);
                    // Only the first screen's image is written as a PNG; the count still covers
                    // all of them.
                    if (screens++ == 0) ImageIO.write(image, "png", new File(output, "shot_foreign_building_screen.png"));
                }
                if (type.endsWith("TileEntityCabinet")) {
                    require(((IInventory) tile).func_70301_a(0).func_190916_E() == 3, "carried furniture inventory retained");
                    cabinets++;
                }
                if (type.endsWith("TileEntityTV")) {
                    require(((Number) tile.getClass().getMethod("getWidth").invoke(tile)).intValue() > 0, "native TV dimensions retained");
                    tvs++;
                }
            }
            // Expects the 2 by 2 screen group, the single cabinet and the single TV placed in
            // setup.
            require(screens == 4 && cabinets == 1 && tvs == 1, "all native foreign tiles reached the client");
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                EntityGroundVehicle e = server(mc);
                // Order matters: the craft stops and the actor dismounts before the yaw is set to
                // 90 and the plan is built from that rotated pose.
                e.stopForParking();
                actor(mc).func_184210_p();
                e.field_70177_z = 90;
                VehicleRotation.Plan plan = VehicleRotation.plan(e);
                // The plan's cells are copied before parking so stage 3 can still check them after
                // the entity is gone.
                parked = new ArrayList<>(plan.structure.cells);
                parkedOrigin = plan.origin;
                parkedSeat = plan.origin.func_177971_a(plan.structure.seat);
                VehicleTransfer.park(w, e, plan.origin, actor(mc), false);
                // Parking must finish in the same call: the entity is dead and no transfer is
                // pending for the world.
                require(e.field_70128_L && !VehicleTransfer.pending(w), "parking completes native ownership handoff");
                // States are compared by identity, so each parked block must carry exactly the
                // rotated state the plan predicted.
                for (VehicleStructure.Cell cell : parked) require(w.func_180495_p(parkedOrigin.func_177971_a(cell.pos)) == cell.state,
                    "native rotated state restored");
                return null;
            }).get();
            stage = 3; ticks = 0; return false;
        }
        // Waits more than 100 ticks after parking so the parked blocks have gone through world
        // ticks before being checked.
        if (stage == 3 && ticks > 100) {
            mc.func_71401_C().func_175586_a(() -> {
                WorldServer w = mc.func_71401_C().func_71218_a(0);
                VehicleScan scan = new VehicleScan(w, parkedSeat);
                // The scan runs in slices of 256 until step reports done, capped at 1000 slices,
                // which bounds the work to 256000 units.
                for (int n = 0; n < 1000 && !scan.step(256); n++) {}
                require(scan.result != null && scan.error == null, "native parked build can be captured again: " + scan.error);
                int screens = 0, cabinets = 0;
                for (VehicleStructure.Cell cell : parked) {
                    TileEntity tile = w.func_175625_s(parkedOrigin.func_177971_a(cell.pos));
                    if (tile == null) continue;
                    String name = tile.getClass().getName();
                    if (name.endsWith("TileEntityScreen")) {
                        // The channel value 2 is the one setup wrote into each screen's NBT.
                        require(tile.func_189515_b(new NBTTagCompound()).func_74762_e("type") == 2, "parked Galacticraft channel retained");
                        screens++;
                    }
                    if (name.endsWith("TileEntityCabinet")) {
                        // Exactly 3 items in slot 0 shows the cabinet contents were neither lost
                        // nor duplicated by the round trip.
                        require(((IInventory) tile).func_70301_a(0).func_190916_E() == 3, "parked cabinet items retained exactly once");
                        cabinets++;
                    }
                }
                require(screens == 4 && cabinets == 1, "native screen rectangle and furniture remain after world ticks");
                return null;
            }).get();
            System.out.println("[evmevel] foreign-building-live PASS real player click async Taxi assembly mixed coil/furniture/GC/Thermal platform four Galacticraft TESR frames TV constructor dimensions quarter-turn native parking world ticks recapture exact cabinet contents");
            complete = true;
            return true;
        }
        return false;
    }

    /**
     * Looks the block up by registry id and fails with the id if the mod that provides it is not
     * installed.
     */
    private static Block block(String id) {
        Block b = Block.func_149684_b(id);
        require(b != null, "installed fixture block " + id);
        return b;
    }
    /**
     * Sets the state with flag 2 and then runs the block's placed-by hook with the actor and a
     * stack of that block, so tiles initialise as they would for a hand placement.
     */
    private static void place(WorldServer w, EntityPlayerMP actor, BlockPos pos, String id, int meta) {
        IBlockState state = block(id).func_176203_a(meta);
        w.func_180501_a(pos, state, 2);
        state.func_177230_c().func_180633_a(w, pos, state, actor, new ItemStack(state.func_177230_c()));
    }
    /** Clears the fixture area, prepares the actor and builds the wheeled test platform. */
    static void prepareWheeledPlatform(WorldServer w, EntityPlayerMP actor) {
        actor.func_184210_p();
        actor.func_71033_a(GameType.CREATIVE);
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.field_71071_by.field_70461_c = 0;
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.field_71069_bz.func_75142_b();
        // Clears a box from BASE+(-3,-1,-3) to BASE+(12,7,8); the bottom layer becomes stone and
        // everything else air, and each chunk is fetched first so the edits land.
        for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-3, -1, -3), BASE.func_177982_a(12, 7, 8))) {
            w.func_175726_f(p);
            w.func_180501_a(p, p.func_177956_o() == BASE.func_177956_o() - 1
                ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }
        BlockTelescopicLandingGear gear = null;
        // Picks the first registered telescopic gear block that is not a non-wheeled one, so the
        // support behaves as a wheel.
        for (Block b : Block.field_149771_c) if (b instanceof BlockTelescopicLandingGear && !(b instanceof BlockNonWheeledLandingGear)) {
            gear = (BlockTelescopicLandingGear) b; break;
        }
        require(gear != null, "native wheel support fixture");
        // Gear goes at three corners of the deck: BASE, eight blocks along x and four along z;
        // configure must accept all zeros.
        for (BlockPos p : Arrays.asList(BASE, BASE.func_177965_g(8), BASE.func_177970_e(4))) {
            w.func_180501_a(p, gear.func_176223_P(), 2);
            require(((TileEntityLandingGear) w.func_175625_s(p)).configure(0, 0, 0, 0), "retracted supports");
        }
        // Lays a 9 by 5 stone deck one block above BASE, from x 0 to 8 and z 0 to 4.
        for (int x = 0; x <= 8; x++) for (int z = 0; z <= 4; z++) {
            w.func_180501_a(BASE.func_177982_a(x, 1, z), Blocks.field_150348_b.func_176223_P(), 2);
        }
        place(w, actor, SEAT, "evmevel:pilot_seat", 0);
        place(w, actor, BASE.func_177982_a(1, 2, 1), "evmevel:vehicle_controller", 0);
        place(w, actor, BASE.func_177982_a(3, 2, 1), "evmevel:impulse_engine", 0);
    }

    private static void setup(WorldServer w, EntityPlayerMP actor) {
        prepareWheeledPlatform(w, actor);
        place(w, actor, BASE.func_177982_a(1, 2, 2), "libvulpes:coil0", 0);
        // The cabinet's slot 0 is filled with 3 items right after placing, which stages 2 and 3
        // check for.
        place(w, actor, BASE.func_177982_a(4, 2, 2), "cfm:cabinet_oak", 0);
        ((IInventory) w.func_175625_s(BASE.func_177982_a(4, 2, 2))).func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
        place(w, actor, BASE.func_177982_a(4, 2, 3), "cfm:modern_tv", 0);
        place(w, actor, BASE.func_177982_a(7, 2, 2), "thermalfoundation:glass", 0);
        place(w, actor, BASE.func_177982_a(8, 2, 2), "galacticraftcore:slab_gc_half", 0);
        // Builds a 2 by 2 screen wall at x 5..6 and y 2..3; each tile's NBT is written out, edited
        // and read back, so the connection counts say how many neighbours lie on each side.
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
            BlockPos p = BASE.func_177982_a(5 + x, 2 + y, 2);
            IBlockState state = block("galacticraftcore:view_screen").func_176203_a(EnumFacing.NORTH.func_176745_a());
            w.func_180501_a(p, state, 2);
            TileEntity tile = w.func_175625_s(p);
            NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
            data.func_74768_a("type", 2);
            // With x and y in 0..1, the tile at x=0,y=0 gets left 0, right 1, down 0, up 1, making
            // it the corner that the other three point back to.
            data.func_74768_a("connectionsLeft", x);
            data.func_74768_a("connectionsRight", 1 - x);
            data.func_74768_a("connectionsDown", y);
            data.func_74768_a("connectionsUp", 1 - y);
            data.func_74757_a("multiscreen", true);
            tile.func_145839_a(data);
            tile.func_70296_d();
        }
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        actor.field_71069_bz.func_75142_b();
        // Teleports the actor to the spot stage 1 checks before clicking, with yaw 0 and pitch 40.
        actor.field_71135_a.func_147364_a(BASE.func_177958_n() + 2.5, BASE.func_177956_o() + 4, BASE.func_177952_p() - .5, 0, 40);
    }

    /**
     * Renders one tile with its special renderer into a 128 by 128 offscreen framebuffer and
     * returns the pixels as an image.
     */
    private static BufferedImage screen(Minecraft mc, TileEntity tile) {
        Framebuffer frame = new Framebuffer(128, 128, true);
        // Both matrix stacks are pushed here and popped in the finally block, so a failed render
        // does not leave the client's GL state altered.
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-.6, .6, -.6, .6, -4, 4); GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.1254902f, .1882353f, .2509804f, 1); GlStateManager.func_179086_m(16640);
            mc.field_71460_t.func_175072_h();
            // Turns the view to face the screen: horizontal facings rotate about y by the facing's
            // angle, and up or down rotate 90 or -90 degrees about x.
            EnumFacing face = EnumFacing.func_82600_a(tile.func_145832_p());
            if (face.func_176740_k().func_176722_c()) GlStateManager.func_179114_b(face.func_185119_l(), 0, 1, 0);
            else GlStateManager.func_179114_b(face == EnumFacing.UP ? 90 : -90, 1, 0, 0);
            TileEntitySpecialRenderer<TileEntity> renderer = TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
            require(renderer != null, "native Galacticraft renderer registered");
            // The -.5 offsets centre the block on the origin of the projection, whose box runs
            // from -.6 to .6.
            renderer.func_192841_a(tile, -.5, -.5, -.5, 0, -1, 1);
            return ScreenShotHelper.func_186719_a(128, 128, frame);
        } finally {
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F();
            // Frees the temporary framebuffer and binds the main one again so later client frames
            // draw normally.
            GlStateManager.func_179128_n(5888); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private ForeignBuildingLiveChecks() {}
}
