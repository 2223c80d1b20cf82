/*
 * Runs a client-side, tick-by-tick scenario that builds swing-arm fixtures around a fixed root,
 * lets the arm carry a payload, mines one Coupler endpoint and places a replacement, then checks
 * the payload, tile data and control identity across two reversals and a controller reload. tick
 * runs on the client each call, may send one use-on-block packet, and then hands run to the
 * integrated server thread and waits for its result. run is a state machine over the static
 * fixture, stage, ticks and clicked fields; each stage returns false until its condition holds,
 * then advances and resets ticks. Fixtures 0 to 4 vary mount face, arm size, joined columns and
 * payload rotation, and fixture 5 prints the pass line.
 */
package com.evmevel.gear;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-thread checks for rotated exact Coupler endpoints and replacement. */
@SideOnly(Side.CLIENT)
public final class ArmEndpointCouplerLiveChecks {
    /**
     * Every fixture position is derived from this anchor, and stage 0 clears a cube reaching 8
     * blocks out from it before each fixture.
     */
    private static final BlockPos ROOT = new BlockPos(1903, 110, 200);
    /**
     * Read once from a JVM system property; when set, the run detours through stage 40 to capture
     * a frame and ends via CouplerFrameClientChecks.verify instead of the reversal stages.
     */
    private static final boolean FRAME_ONLY = Boolean.getBoolean(
            "evmevel.couplerFrameOnly");
    /**
     * Set by tick once CouplerFrameClientChecks.capture succeeds; stage 40 on the server thread
     * waits for it.
     */
    private static boolean frameCaptured;
    /**
     * Fixed control identity written into the replacement tile and expected by identity() on every
     * later save.
     */
    private static final UUID ID = new UUID(913, 477);
    /**
     * fixture selects the configuration (0 to 4, 5 ends), stage is the run state, ticks counts
     * server callbacks since the last stage change, and checks counts need calls for the pass
     * line.
     */
    private static int fixture, stage, ticks, checks;
    /**
     * Allows only one use-on-block packet per fixture; stage 0 clears it.
     */
    private static boolean clicked;
    /**
     * World position of the Coupler endpoint that is mined and replaced; set in stage 1 or 2.
     */
    private static BlockPos edited;

    /**
     * Mount face per fixture: 0 DOWN, 1 EAST, 2 UP, 3 SOUTH, 4 EAST; any other value also gives
     * EAST.
     */
    private static EnumFacing face() {
        return fixture == 0 ? EnumFacing.DOWN : fixture == 1 ? EnumFacing.EAST
             : fixture == 2 ? EnumFacing.UP : fixture == 3 ? EnumFacing.SOUTH
             : EnumFacing.EAST;
    }
    /**
     * Fixtures 0, 1 and 4 rotate the payload and expect it materialized while carried; 2 and 3
     * move it unrotated.
     */
    private static boolean rotate() { return fixture < 2 || fixture == 4; }
    /**
     * Only fixture 1 builds a second column at x=2 and joins the arms, giving three payload cells
     * instead of one.
     */
    private static boolean joined() { return fixture == 1; }
    /**
     * Fixtures 0 and 2 use the regular arm, 1, 3 and 4 the large one.
     */
    private static GearBlock block() {
        return fixture == 0 || fixture == 2 ? GearRegistry.GEAR_SWING_ARM
                                            : GearRegistry.LARGE_GEAR_SWING_ARM;
    }
    /**
     * Maps a fixture-local offset through ArmOrientation.vector for the current mount face and
     * applies it to ROOT, so one layout serves every face.
     */
    private static BlockPos at(int x, int y, int z) {
        return ROOT.func_177971_a(ArmOrientation.vector(face(), new BlockPos(x, y, z)));
    }
    /**
     * Block centre of local offset (-3, -2, -4), used as the teleport target in stage 0 and as the
     * point the click test in tick measures against.
     */
    private static Vec3d camera() {
        return new Vec3d(at(-3, -2, -4)).func_72441_c(0.5, 0.5, 0.5);
    }
    /**
     * The AssertionError carries fixture, stage, ticks and mount face, so a failure names the
     * state it happened in.
     */
    private static void need(boolean value, String why) {
        ++checks;
        if (!value) throw new AssertionError("Coupler endpoint fixture=" + fixture
                + " stage=" + stage + " ticks=" + ticks + " mount=" + face()
                + ": " + why);
    }

    /**
     * Fails unless ROOT holds a GearTileEntity with a non-null loadedController; fetched anew on
     * each server tick, so the tile swapped in by the reload is picked up.
     */
    private static GearTileEntity root(WorldServer world) {
        TileEntity raw = world.func_175625_s(ROOT);
        need(raw instanceof GearTileEntity, "installed controller");
        GearTileEntity root = ((GearTileEntity) raw).loadedController();
        need(root != null, "exact controller retained");
        return root;
    }
    /**
     * Requires both the fixed UUID and the ArmEndpointCouplerCaps entry with OpaqueRepresentation
     * still 22 in the saved tag.
     */
    private static void identity(net.minecraft.nbt.NBTTagCompound tag) {
        need(tag.func_186855_b("CouplerControlIdentity") && tag.func_186857_a(
                "CouplerControlIdentity").equals(ID),
                "physical control identity retained");
        need(tag.func_74775_l("ForgeCaps").func_74775_l(
                ArmEndpointCouplerCaps.KEY.toString()).func_74762_e(
                "OpaqueRepresentation") == 22,
                "original native opaque capability preserved");
    }

    /**
     * Returns true only at fixture 5 or once frame-mode verification passes; every shown return in
     * run is false, so otherwise the run continues.
     */
    public static boolean tick(Minecraft mc, java.io.File output) throws Exception {
        if (fixture == 5) {
            System.out.println("[evmevel][reprolab] utility26-focused PASS arm-"
                    + "endpoint-coupler checks=" + checks + " regular/Large native "
                    + "rotated full+slab edits/level captured mode/journaled double "
                    + "reversal/reload/control identity/opaque caps");
            return true;
        }
        ArmEndpointCouplerCaps.enable();
        mc.func_147108_a(null);
        // In frame mode the capture is tried each tick while the server waits in stage 40;
        // frameCaptured stops further attempts.
        if (FRAME_ONLY && stage == 40 && !frameCaptured) {
            frameCaptured = CouplerFrameClientChecks.capture(mc, edited, ROOT);
        }
        // Frame mode finishes here once stage 5 is reached and verify succeeds; stage 5 on the
        // server does nothing in this mode.
        if (FRAME_ONLY && stage == 5 && CouplerFrameClientChecks.verify(mc, ROOT)) {
            return true;
        }
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        // Clicks once per fixture, after more than 15 ticks in stage 1, with an empty hand in
        // hotbar slot 0 and the player within 1 of the camera point set in stage 0, so the stage 0
        // teleport has taken effect before the packet is sent.
        if (stage == 1 && ticks > 15 && !clicked && mc.field_71439_g.func_184614_ca()
                .func_190926_b() && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_70092_e(camera().field_72450_a,
                camera().field_72448_b, camera().field_72449_c) < 1) {
            // Hits ROOT on the mount face with the main hand as a real client packet; stage 1
            // waits for this click before reading the payload.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    ROOT, face(), EnumHand.MAIN_HAND, 0.5F, 0.5F, 0.5F));
            clicked = true;
        }
        // Runs run on the server thread with dimension 0 and the first listed player and blocks on
        // the future, so the static state is changed there while the client waits.
        return mc.func_71401_C().func_175586_a(() -> run(mc.func_71401_C()
                .func_71218_a(0), (EntityPlayerMP) mc.func_71401_C()
                .func_184103_al().func_181057_v().get(0))).get();
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) {
        // ticks resets on each stage change, so this bounds each stage to under 500 server
        // callbacks, not the whole run.
        need(++ticks < 500, "bounded world-tick motion");
        if (stage == 0) {
            // Clears a 17-block cube around ROOT, removing tiles first, then lays a 15 by 15 floor
            // seven blocks below.
            for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -8, -8),
                    ROOT.func_177982_a(8, 8, 8))) {
                world.func_175713_t(p); world.func_180501_a(p,
                        Blocks.field_150350_a.func_176223_P(), 2);
            }
            for (int x = -7; x <= 7; ++x) for (int z = -7; z <= 7; ++z) {
                world.func_180501_a(ROOT.func_177982_a(x, -7, z),
                        Blocks.field_150348_b.func_176223_P(), 2);
            }
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71071_by.field_70461_c = 0;
            // Column at x=0 always and at x=2 only when joined; each gets a support block above,
            // two arm blocks placed through the real item callback on the mount face, then
            // settings for joining, range 3, direction 0 and rotation.
            for (int x : new int[]{0, 2}) {
                if (joined() || x != 2) {
                    world.func_180501_a(at(x, 1, 0), Blocks.field_150348_b.func_176223_P(), 2);
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                    for (int n = 0; n < 2; ++n) {
                        need(player.func_184614_ca().func_179546_a(player, world,
                                at(x, 1 - n, 0), EnumHand.MAIN_HAND, face(),
                                0.5F, 0.5F, 0.5F) == net.minecraft.util.EnumActionResult.SUCCESS,
                                "real supported placement callback");
                    }
                    GearTileEntity arm = (GearTileEntity) world.func_175625_s(at(x, 0, 0));
                    need(arm.rebuild(), "column forms");
                    net.minecraft.nbt.NBTTagCompound settings = arm.settings();
                    settings.func_74757_a("JoinArms", joined());
                    settings.func_74768_a("JoinRange", 3);
                    settings.func_74768_a("Direction", 0);
                    settings.func_74757_a("RotatePayload", rotate());
                    arm.configure(settings);
                }
            }
            // One platform block under each column at local y -2; for unrotated fixtures its
            // position becomes the edited endpoint.
            for (int x = 0; x <= (joined() ? 2 : 0); ++x) {
                world.func_180501_a(at(x, -2, 0), Blocks.field_150407_cf.func_176223_P(), 2);
            }
            // Empty main hand and slot 0 match the click conditions checked in tick.
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.func_71120_a(player.field_71069_bz);
            player.field_71135_a.func_147364_a(camera().field_72450_a,
                    camera().field_72448_b, camera().field_72449_c, 0, 0);
            clicked = false; stage = 1; ticks = 0; return false;
        }

        GearTileEntity arm = root(world);
        // While a transaction is locked at ROOT nothing is checked, but ticks still rise toward
        // the 500 bound.
        if (ArmTransactions.locked(world, ROOT)) return false;
        // Arm errors are tolerated for the first 150 ticks of a stage and fail the run afterwards.
        need(ticks < 150 || arm.error().isEmpty(), "motion error: " + arm.error());
        if (stage == 1) {
            // Waits for the click and a carried payload at progress 0; rotated fixtures must
            // already be materialized there, unrotated ones must not.
            if (!(clicked && arm.progress() == 0 && arm.payload() != null)) return false;
            need(arm.payload().materialized() == rotate(), "actual grid/fractional endpoint policy");
            // Unrotated fixtures first send the arm to target true and choose the endpoint in
            // stage 2 once it lands materialized at progress 1.
            if (!rotate()) { arm.target(true); stage = 2; ticks = 0; return false; }
            // Rotated fixtures ask ArmPayload for endpoint 0 and map the local platform position
            // (x=2 when joined) through it to the world block to edit.
            ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 0);
            need(endpoint != null, "native rotated endpoint available");
            edited = endpoint.placed(at(joined() ? 2 : 0, -2, 0)); stage = 3; ticks = 0; return false;
        }
        if (stage == 2) {
            if (arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized()) return false;
            edited = at(0, -2, 0); stage = 3; ticks = 0; return false;
        }
        if (stage == 3) {
            // Adds an unknown FutureEndpointData compound to the saved payload and reads it back
            // into the arm, so stage 5 can check that unknown data survives the edit; the endpoint
            // is then mined as the operator player.
            net.minecraft.nbt.NBTTagCompound saved = arm.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            net.minecraft.nbt.NBTTagCompound payload = saved.func_74775_l("ArmPayload");
            net.minecraft.nbt.NBTTagCompound opaque = new net.minecraft.nbt.NBTTagCompound();
            opaque.func_74773_a("UnknownPayloadWitness", new byte[]{1, 5, 9});
            payload.func_74782_a("FutureEndpointData", opaque);
            arm.func_145839_a(saved);
            arm.operator(player);
            need(player.field_71134_c.func_180237_b(edited), "real native endpoint mining");
            stage = 4; ticks = 0; return false;
        }
        if (stage == 4) {
            // Eight server callbacks let the mining settle before the endpoint is checked as
            // removed.
            if (ticks < 8) return false;
            need(world.func_175623_d(edited), "native removed before replacement");
            // Place the replacement through ordinary item use; only a
            // temporary placement support is removed afterwards.
            BlockPos scaffold = null; EnumFacing placement = null;
            // Prefers a neighbour that is an existing platform block; placement is the opposite
            // side, the scaffold face pointing back at edited.
            for (EnumFacing side : EnumFacing.values()) {
                if (world.func_180495_p(edited.func_177972_a(side))
                        .func_177230_c() == Blocks.field_150407_cf) {
                    scaffold = edited.func_177972_a(side);
                    placement = side.func_176734_d();
                    break;
                }
            }
            // Otherwise a free neighbour gets a temporary support that is mined again after
            // placement, leaving arm and mounting support unchanged.
            if (scaffold == null) for (EnumFacing side : EnumFacing.values()) {
                if (world.func_175623_d(edited.func_177972_a(side))) {
                    scaffold = edited.func_177972_a(side);
                    placement = side.func_176734_d();
                    break;
                }
            }
            need(scaffold != null, "ordinary placement support available without changing arm or mounting support");
            boolean temporary = world.func_175623_d(scaffold);
            if (temporary) {
                world.func_180501_a(scaffold, Blocks.field_150348_b.func_176223_P(), 2);
            } else {
                need(world.func_180495_p(scaffold).func_177230_c() == Blocks.field_150407_cf,
                        "reuse ordinary existing platform support");
            }

            // Fixtures 0 to 2 use the square coupler, 3 and 4 the slab variant, both looked up by
            // registry name.
            net.minecraft.block.Block replacement =
                    net.minecraft.block.Block.func_149684_b(fixture < 3
                    ? "evmevel:square_coupler" : "evmevel:vehicle_coupler_slab");
            need(replacement instanceof BlockCoupler, "canonical replacement registry");
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(replacement));
            // Hit Y is 1 when clicking the scaffold's top face and 0 otherwise; the block must
            // land exactly at edited with a TileCoupler.
            need(player.func_184614_ca().func_179546_a(player, world, scaffold,
                    EnumHand.MAIN_HAND, placement, 0.5F,
                    placement == EnumFacing.UP ? 1 : 0, 0.5F)
                    == net.minecraft.util.EnumActionResult.SUCCESS,
                    "ordinary Coupler item placement");
            need(world.func_175625_s(edited) instanceof TileCoupler,
                    "replacement native tile");
            if (temporary) need(player.field_71134_c.func_180237_b(scaffold),
                    "remove temporary placement scaffold; mounting support and floor remain");
            TileCoupler coupler = (TileCoupler) world.func_175625_s(edited);
            // Writes the fixed identity through a save, load and save round trip so identity()
            // checks it as stored data.
            net.minecraft.nbt.NBTTagCompound tag = coupler.func_189515_b(
                    new net.minecraft.nbt.NBTTagCompound());
            tag.func_186854_a("CouplerControlIdentity", ID);
            coupler.func_145839_a(tag);
            identity(coupler.func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.func_71120_a(player.field_71069_bz);
            // Frame mode waits in stage 40 for the client capture before targeting true; otherwise
            // the arm is sent toward the rotate() side at once.
            if (FRAME_ONLY) { stage = 40; ticks = 0; }
            else { arm.target(rotate()); stage = 5; ticks = 0; }
            return false;
        }
        if (stage == 40) {
            if (!frameCaptured) return false;
            arm.target(true); stage = 5; ticks = 0; return false;
        }
        if (stage == 5) {
            if (FRAME_ONLY)
                return false;
            // Waits until the arm reaches the rotate() side; rotated fixtures also need a
            // materialized payload there.
            if (arm.progress() != (rotate() ? 1 : 0) || arm.payload() == null) return false;
            if (rotate() && !arm.payload().materialized()) return false;
            // Expects one cell, or three for joined columns, and the replacement coupler cell must
            // carry the identity and opaque capability in its tile data.
            need(arm.payload().blocks.cells.size() == (joined() ? 3 : 1),
                    "edited full payload retained");
            boolean found = false;
            for (com.evmevel.vehicle.VehicleStructure.Cell cell : arm.payload().blocks.cells) {
                if (cell.state.func_177230_c() instanceof BlockCoupler) {
                    identity(cell.tileData()); found = true;
                }
            }
            need(found, "replacement included in inverse capture");
            // Type 7 is the NBT byte-array id, so the witness bytes injected in stage 3 must still
            // be in the written payload.
            if (joined()) need(arm.payload().write().func_74775_l("FutureEndpointData")
                    .func_150297_b("UnknownPayloadWitness", 7),
                    "opaque existing payload header survives endpoint edit");
            // First reversal toward the opposite side; stage 6 waits for a materialized payload at
            // that end.
            arm.target(!rotate()); stage = 6; ticks = 0; return false;
        }
        if (stage == 6) {
            // That landing must restore a TileCoupler at edited with its identity intact.
            if (arm.progress() != (rotate() ? 0 : 1) || arm.payload() == null || !arm.payload().materialized()) return false;
            need(world.func_175625_s(edited) instanceof TileCoupler, "next native endpoint restores typed tile");
            identity(world.func_175625_s(edited).func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
            // Reload the controller from its saved tag before the second reversal.
            net.minecraft.nbt.NBTTagCompound saved = arm.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
            // Replaces the controller tile with a fresh instance read from the saved tag,
            // reattaches the operator and sends a block update, so stage 7 works with a reloaded
            // controller.
            world.func_175713_t(ROOT); GearTileEntity loaded = new GearTileEntity();
            loaded.func_145839_a(saved); loaded.func_145834_a(world); loaded.func_145829_t();
            world.func_175690_a(ROOT, loaded); loaded.operator(player);
            world.func_184138_a(ROOT, world.func_180495_p(ROOT), world.func_180495_p(ROOT), 3);
            stage = 7; ticks = 0; return false;
        }
        if (stage == 7) {
            // Ten callbacks let the reloaded controller settle before root() fetches it again.
            if (ticks < 10) return false;
            arm = root(world);
            need(arm.payload() != null && arm.payload().materialized(), "native endpoint reload owns one typed snapshot");
            identity(world.func_175625_s(edited).func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
            // Second reversal from the reloaded controller; stage 8 applies the stage 1
            // materialization rule and then restarts stage 0 with the next fixture.
            arm.target(rotate()); stage = 8; ticks = 0; return false;
        }
        if (stage == 8) {
            if (arm.progress() != (rotate() ? 1 : 0) || arm.payload() == null) return false;
            need(arm.payload().materialized() == rotate(),
                    "reload reversal uses correct native/fractional policy");
            ++fixture; stage = 0; ticks = 0; return false;
        }
        return false;
    }

    private ArmEndpointCouplerLiveChecks() { }
}
