/*
 * Runs a client-side scripted check, called once per client tick until it returns true, that walks
 * a player around the cabin of a flying vehicle on the integrated server. Each call advances a
 * stage machine in the order 0, 1, 2, 3, 4, 5, 6, 11, 12, 13, 14, 15, 7, 8, 10. Server-side steps
 * run as queued lambdas whose Future is polled before any further stage runs. The two sides share
 * the static vehicle, the recorded positions and the arrow flag. A failed check throws
 * IllegalStateException; success prints a PASS line.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.client.CruiseWaypointChecks;
import com.evmevel.config.BlockAvailability;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.tiles.TileEntityConstructor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class CabinWalkChecks {
    /**
     * Written into the config in stage 0, checked against the cruise's projected() result in stage
     * 1, and included in every failure message.
     */
    private static final String MODE = System.getenv().getOrDefault("VANDOR_LABS_REENTRY_MODE", "physical");
    private static int stage, ticks;
    private static EntityGroundVehicle server;
    private static Vec3d start;
    private static double altitude;
    private static double route, exitZ;
    private static Vec3d lastFeet;
    /**
     * Set by the event handler and read by the stage 14 server task, hence volatile; task holds
     * the pending server-side step.
     */
    private static volatile boolean arrowSpawned; private static Future<?> task;

    /**
     * Failure messages carry the mode and the current stage, so a throw from a server lambda still
     * names the stage that queued it.
     */
    private static void need(boolean test, String why) { if (!test) throw new IllegalStateException("Cabin walk " + MODE + " stage " + stage + " " + why); }

    /**
     * Resetting ticks makes both the per-stage waits and the 240-tick timeout count from entry
     * into the new stage.
     */
    private static void advance(int next) { stage = next; ticks = 0; }
    static void key(KeyBinding key, boolean held) { KeyBinding.func_74510_a(key.func_151463_i(), held); }
    static void chord(Minecraft mc, boolean held) {
        key(mc.field_71474_y.field_151444_V, held);
        key(mc.field_71474_y.field_74311_E, held);
    }
    /**
     * When the system property is set, the crew variant handles the whole tick and none of the
     * stages below run.
     */
    static boolean tick(Minecraft mc) throws Exception { if (Boolean.getBoolean("evmevel.cabinCrewChecks")) return CabinCrewChecks.host(mc);
        // The timeout is per stage: the 240th call without an advance throws, and the message
        // reports what the player is riding.
        need(++ticks < 240, "timeout, rider=" + mc.field_71439_g.func_184187_bx());
        // Any stage waits while a queued server step is unfinished; get() rethrows a failed need()
        // from that step on the client thread.
        if (task != null) { if (!task.isDone()) return false; task.get(); task = null; }
        if (stage == 0) {
            // Sets the cruise coordinate mode in walking-cruise.cfg to MODE before block
            // availability is reloaded from the same file.
            Configuration config = new Configuration(new File(mc.field_71412_D, "config/walking-cruise.cfg"));
            config.load(); config.get("vehicles", "cruiseCoordinates", "anchored").set(MODE); config.save(); BlockAvailability.load(config.getConfigFile());
            mc.func_147108_a(null);
            task = mc.func_71401_C().func_152344_a(() -> place(mc));
            advance(1); return false;
        }
        // Checked ahead of the riding guard below, because after the jump exit the player rides
        // nothing and that guard would otherwise return false until the timeout. The exit must
        // land within 96 blocks of the z recorded in stage 8.
        if (stage == 10 && mc.field_71439_g.func_184187_bx() == null && Math.abs(mc.field_71439_g.field_70161_v - exitZ) < 96) {
            key(mc.field_71474_y.field_74314_A, false); key(mc.field_71474_y.field_74351_w, false);
            need(mc.field_71439_g.field_70163_u < altitude + 5, "jump exits at geographic altitude rather than sky offset: " + mc.field_71439_g.field_70163_u);
            System.out.println("[evmevel] cruise-physical PASS cabin walk " + MODE + " real motion, continuous camera, saved local feet, pilot seat click and geographic deck exit");
            return true;
        }
        // Every later stage needs the player seated or walking in a ground vehicle whose view is
        // already set.
        if (!(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return false;
        EntityGroundVehicle local = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        if (local.view == null) return false;
        // Waits 15 ticks after boarding, then on the server lifts the vehicle 2 blocks above the
        // cruise handoff altitude, enters cruise and sets a route 8192 blocks away so it keeps
        // flying.
        if (stage == 1 && ticks >= 15) { task = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP pilot = (EntityPlayerMP) server.func_184179_bs();
            server.requestFlight(pilot); server.func_70107_b(server.field_70165_t, server.cruise.handoffAltitude() + 2, server.field_70161_v);
            need(server.cruise.move(0, 1, 0), "enter cruise");
            need(server.cruise.projected() == "physical".equals(MODE), "chosen tracking mode " + server.cruise.projected());
            need(server.cruise.move(0, 64, 8192), "remote route");
            server.applyFlightPose(new VehiclePose(server.field_70165_t, server.field_70163_u, server.field_70161_v, 0, 8, 12, EnumFacing.NORTH));
            VehicleNetwork.state(server);
        }); advance(2); return false; }
        // Holds the two-key chord only once the client copy reports active cruise and flight.
        if (stage == 2 && local.cruise.active() && local.flying()) { chord(mc, true); advance(3); return false; }
        // Keeps the chord held for at least 6 ticks of walking, then zeroes current and previous
        // rotation so stage 4 can expect the cabin z coordinate to grow.
        if (stage == 3 && local.cabin.walking(mc.field_71439_g)) { if (ticks < 6) return false; chord(mc, false); start = local.cabin.position(mc.field_71439_g, 1);
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0;
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(0, 0, false));
            key(mc.field_71474_y.field_74351_w, true); route = local.cruise.z(); advance(4); return false; }
        // On each tick, neither the current nor the previous cabin position may fall behind the
        // last one recorded, and one tick may add at most 0.321 to z.
        if (stage == 4) { Vec3d now = local.cabin.position(mc.field_71439_g, 1), before = local.cabin.position(mc.field_71439_g, 0);
            if (lastFeet != null) { need(now.field_72449_c >= lastFeet.field_72449_c - 1.0E-6 && before.field_72449_c >= lastFeet.field_72449_c - 1.0E-6, "walking camera replays a previous step " + lastFeet + " " + before + " " + now);
                need(now.field_72449_c - before.field_72449_c <= 0.321, "one tick motion bound"); }
            // After 35 ticks of holding, the feet must have moved more than 1.3 blocks yet stay
            // below z 4.71, short of the wall built at z 5.
            lastFeet = now; if (ticks <= 35) return false; key(mc.field_71474_y.field_74351_w, false);
            Vec3d here = local.cabin.position(mc.field_71439_g, 1); need(here != null && here.field_72449_c - start.field_72449_c > 1.3, "real movement packets walk along floor, start=" + start + " end=" + here); need(here.field_72449_c < 4.71, "body stops before end wall " + here);
            need(Math.abs(local.flightPitch()) < 0.1 && Math.abs(local.flightBank()) < 0.1, "aircraft levels while pilot walks"); need(Math.abs(local.cruise.z() - route) > 4, "aircraft continued flying");
            // The server task checks that its position is within 0.25 of the client's, that an NBT
            // round trip keeps the walking state, and that the chunk at the cruise coordinates
            // (shifted by 4 into chunk units) reports false.
            altitude = local.flightAltitude(); task = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP pilot = (EntityPlayerMP) server.func_184179_bs(); Vec3d p = server.cabin.position(pilot, 1);
                need(p != null && p.func_72438_d(here) < .25, "authoritative walker agrees with actual client");
                EntityGroundVehicle restored = new EntityGroundVehicle(server.field_70170_p); restored.func_70020_e(server.func_189511_e(new NBTTagCompound()));
                need(restored.cabin.walking(pilot) && restored.cabin.position(pilot, 1).func_72438_d(p) < 1.0E-5, "saved local feet survive entity reload"); restored.func_70106_y();
                WorldServer world = pilot.func_71121_q(); need(!world.func_72863_F().func_73149_a((int) server.cruise.x() >> 4, (int) server.cruise.z() >> 4), "walking requests no distant terrain"); });
            advance(5); return false; }
        // Aims at the seat block's centre, raised 0.55, from eye height. For delta (0, -1, -3),
        // yaw = atan2(0, -3) = 180 and pitch = -atan2(-1, 3) ≈ 18.4.
        if (stage == 5 && ticks > 8) { need(Math.abs(local.flightAltitude() - altitude) < .3, "level hold maintains altitude"); CruiseWaypointChecks.check(mc); Vec3d delta = new Vec3d(local.structure.seat).func_72441_c(.5, .55, .5).func_178788_d(local.cabin.position(mc.field_71439_g, 1).func_72441_c(0, mc.field_71439_g.func_70047_e(), 0));
            look(mc, (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c)), (float) -Math.toDegrees(Math.atan2(delta.field_72448_b, Math.hypot(delta.field_72450_a, delta.field_72449_c)))); advance(6); return false; }
        // The ray must hit a BOARD target. The server then puts a bow in the main hand with two
        // arrows and registers the arrow handler.
        if (stage == 6 && ticks > 3) { VehicleInteraction.Target pointed = VehicleInteraction.pointed(mc.field_71439_g);
            need(pointed != null && pointed.hit.action == VehicleSelection.Action.BOARD, "standing pilot can aim at their actual seat; target=" + (pointed == null ? null : pointed.hit.cell.pos));
            task = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP pilot = (EntityPlayerMP) server.func_184179_bs();
                pilot.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151031_f));
                pilot.field_71071_by.func_70441_a(new ItemStack(Items.field_151032_g, 2)); pilot.field_71069_bz.func_75142_b(); MinecraftForge.EVENT_BUS.register(CabinWalkChecks.class); });
            advance(11); return false; }
        // Waits until the bow shows on the client, then requires that vehicle interaction does not
        // claim the click, so the held item is used first.
        if (stage == 11 && mc.field_71439_g.func_184614_ca().func_77973_b() == Items.field_151031_f) { need(!VehicleInteraction.supported(mc.field_71439_g, VehicleInteraction.pointed(mc.field_71439_g)), "native held item gets use before pilot seat"); key(mc.field_71474_y.field_74313_G, true); click(mc); advance(12); return false; }
        // After 18 ticks of holding use, the server must report the bow being drawn.
        if (stage == 12 && ticks > 18) { task = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP pilot = (EntityPlayerMP) server.func_184179_bs(); need(pilot.func_184587_cr() && pilot.func_184607_cu().func_77973_b() == Items.field_151031_f, "native bow draw reached server"); }); advance(13); return false; }
        if (stage == 13) { key(mc.field_71474_y.field_74313_G, false); mc.field_71442_b.func_78766_c(mc.field_71439_g); advance(14); return false; }
        if (stage == 14 && ticks > 6) { task = mc.func_71401_C().func_152344_a(() -> { EntityPlayerMP pilot = (EntityPlayerMP) server.func_184179_bs();
            // An arrow is only required when the cruise is not projected; the handler is
            // unregistered here and the hand is emptied.
            need(!pilot.func_184587_cr(), "release reached server"); if (!server.cruise.projected()) need(arrowSpawned, "arrow spawned in anchored physical world");
            System.out.println("[evmevel] cabin bow " + MODE + " vanilla draw/release, server arrow spawned=" + arrowSpawned); MinecraftForge.EVENT_BUS.unregister(CabinWalkChecks.class);
            pilot.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); pilot.field_71069_bz.func_75142_b(); }); advance(15); return false; }
        // With an empty hand, the same click must now seat the pilot again.
        if (stage == 15 && mc.field_71439_g.func_184614_ca().func_190926_b()) { click(mc); advance(7); return false; }
        if (stage == 7 && !local.cabin.walking(mc.field_71439_g)) { need(local.flying() && local.func_184179_bs() == mc.field_71439_g, "seat click returns to controls");
            chord(mc, true); advance(8); return false; }
        // Turns to yaw 90, records exitZ, and holds the two movement bindings that stage 10
        // releases; there is no return here, so the call falls through to return false.
        if (stage == 8 && local.cabin.walking(mc.field_71439_g)) { chord(mc, false); look(mc, 90, 0); exitZ = local.cruise.z();
            key(mc.field_71474_y.field_74314_A, true); key(mc.field_71474_y.field_74351_w, true); advance(10); }
        return false; }

    /**
     * Flags any arrow that joins a non-remote world with the vehicle's controlling passenger as
     * its shooter.
     */
    @SubscribeEvent public static void arrow(EntityJoinWorldEvent event) { if (!event.getWorld().field_72995_K && event.getEntity() instanceof EntityArrow && ((EntityArrow) event.getEntity()).field_70250_c == server.func_184179_bs()) arrowSpawned = true; }

    /**
     * Replaces the hit result with a MISS at eye position so no block is targeted, then invokes
     * the private right-click handler by reflection.
     */
    static void click(Minecraft mc) throws Exception {
        mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS, VehicleInteraction.eyes(mc.field_71439_g), EnumFacing.UP, BlockPos.field_177992_a);
        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
    }

    /**
     * Setting both current and previous rotation avoids interpolation, and the packet makes the
     * server agree at once.
     */
    static void look(Minecraft mc, float yaw, float pitch) {
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, pitch, false));
    }

    /**
     * Runs on the server, finding the player by UUID; it sets the static vehicle that every later
     * server task uses.
     */
    private static void place(Minecraft mc) {
        EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au()); server = aircraft(player, false); need(server.board(player), "board");
    }
    /**
     * Builds a 6-long stone floor, 3 wide or 5 for crew, with a stone wall along z 5, the pilot
     * seat at (1,1,0), a controller, and for crew two chairs.
     */
    static EntityGroundVehicle aircraft(EntityPlayerMP player, boolean crew) {
        WorldServer world = player.func_71121_q(); List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>(); BlockPos seat = new BlockPos(1, 1, 0);
        for (int z = 0; z <= 5; z++) for (int x = 0; x <= (crew ? 4 : 2); x++) { cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z), Blocks.field_150348_b.func_176223_P(), null));
            if (z == 5) cells.add(new VehicleStructure.Cell(new BlockPos(x, 1, z), Blocks.field_150348_b.func_176223_P(), null)); }
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(crew ? new BlockPos(4, 1, 4) : seat.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
        if (crew) for (BlockPos chair : new BlockPos[]{CabinCrewChecks.CHAIR, CabinCrewChecks.SPARE}) cells.add(new VehicleStructure.Cell(chair, ModBlocks.PROGRAMMABLE_CHAIR.func_176223_P(), null));
        // Assembles a drive at y 130, 12 blocks east, fills it with 1000 units of test fuel, then
        // copies its region into the vehicle. With assembly (100,130,50), offset is
        // (-97,-130,-49), so the assembly block lands at (3,0,1).
        BlockPos assembly = new BlockPos(player.field_70165_t + 12, 130, player.field_70161_v); TileEntityConstructor drive = MaxwellRuntimeChecks.assemble(world, assembly, 3, EnumFacing.NORTH, 0, 0);
        MaxwellRuntimeChecks.inlet(drive, drive.facing()).fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), 1000), true); BlockPos offset = new BlockPos(crew ? 5 : 3, 0, 1).func_177973_b(assembly);
        for (BlockPos pos : BlockPos.func_177980_a(assembly, assembly.func_177982_a(2, 2, 3))) cells.add(new VehicleStructure.Cell(pos.func_177971_a(offset), world.func_180495_p(pos), VehicleTileData.translated(world.func_175625_s(pos).func_189515_b(new NBTTagCompound()), offset)));
        // Spawns hovering at y 200 and holds that height as the hover target; a refused spawn
        // fails the check.
        EntityGroundVehicle server = new EntityGroundVehicle(world); server.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 1)); server.func_70107_b(player.field_70165_t, 200, player.field_70161_v); server.hover = true; server.hoverTarget = server.field_70163_u; need(world.func_72838_d(server), "spawn");
        // Places the player 1.5 east, 0.5 south and one block above the spawn point.
        player.field_71135_a.func_147364_a(server.field_70165_t + 1.5, 201, server.field_70161_v + .5, 0, 0); return server;
    }
}
