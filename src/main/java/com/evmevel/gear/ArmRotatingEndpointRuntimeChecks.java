/*
 * Runs a staged end-to-end check of swing arms carrying an endpoint platform. `tick` is called on
 * the client and runs one step of `run` on the integrated server thread, waiting for its result.
 * Four static values carry the run from call to call: `fixture` picks the case, `stage` is the
 * step within it, `ticks` counts calls since the last stage change, and `clicked` and `edited`
 * hold per-case progress. Each stage returns false until the arm reaches the progress it waits
 * for, checks its expectations through `require`, and then moves on. A case that passes moves
 * `fixture` to the next index, and index 48 ends the run.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.tiles.TileEntityTurntableSurface;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

// Drives a live client/server check of swing arms carrying an endpoint platform, stepping through
// every face, rotation, arm size and join combination. Endpoint blocks are edited, carried back and
// forth, mined, and finally replaced by turntable surfaces whose active state is verified.
@SideOnly(Side.CLIENT)
public final class ArmRotatingEndpointRuntimeChecks {
    /**
     * Controller cell of the first arm; every fixture cell is an offset from it, rotated for the
     * current face, and stage 0 clears a 17-block cube around it.
     */
    private static final BlockPos ROOT = new BlockPos(1903, 110, 0);
    /**
     * Index of the current case, counting up to 48; a system property can start the run at a later
     * index.
     */
    private static int fixture = Integer.getInteger("evmevel.rotatingEndpointStart", 0);
    private static int stage;
    /**
     * Calls to run since the last stage change; run fails when it reaches 400, and waiting stages
     * compare it with 8 or 20.
     */
    private static int ticks;
    /**
     * Kept at its starting value so the final summary can report 48 - START cases.
     */
    private static final int START = fixture;
    /**
     * Set once the client has sent its use packet for this case, and reset when the next case
     * starts.
     */
    private static boolean clicked;
    /**
     * Platform cell changed in stage 1 or 4 and checked again in later stages.
     */
    private static BlockPos edited;

    private static EnumFacing face() {
        // Face changes fastest: fixture 19 gives 19 % 6 = 1, the second enum value.
        return EnumFacing.values()[fixture % 6];
    }

    private static boolean rotates() {
        // Rotation flips every six cases: 19 / 6 = 3, which is odd, so fixture 19 rotates its
        // payload.
        return fixture / 6 % 2 == 1;
    }

    private static boolean joined() {
        // The upper 24 of the 48 cases build two joined arms.
        return fixture >= 24;
    }

    private static GearBlock block() {
        // Arm size flips every twelve cases: 19 / 12 = 1 picks the large arm, and 25 / 12 = 2
        // picks the ordinary one.
        return fixture / 12 % 2 == 0 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
    }

    private static BlockPos at(int x, int y, int z) {
        // Rotates fixture-local coordinates for the current face and adds ROOT, so one layout
        // serves all six faces.
        return ROOT.func_177971_a(ArmOrientation.vector(face(), new BlockPos(x, y, z)));
    }

    private static Vec3d camera() {
        // Centre of local cell (-3, -2, -4), where stage 0 moves the player and where tick expects
        // the player before clicking.
        return new Vec3d(at(-3, -2, -4)).func_72441_c(0.5, 0.5, 0.5);
    }

    private static void require(boolean ok, String why) {
        if (!ok) {
            // The message names fixture, stage, tick and face, so a failure points to the exact
            // case.
            throw new IllegalStateException("rotating-endpoint fixture=" + fixture + " stage=" + stage
                    + " tick=" + ticks + " face=" + face() + ": " + why);
        }
    }

    /**
     * Returns true once every case has passed; otherwise returns the result of one server-side
     * step.
     */
    public static boolean tick(Minecraft mc) throws Exception {
        if (fixture >= 48) {
            return true;
        }
        mc.func_147108_a(null);
        // The click is sent at most once per case, and only after 20 ticks in stage 1. The client
        // must already see creative mode, slot 0 selected with an empty main hand, the player
        // within 1 block of the camera point, and the arm block at ROOT; until then stage 1 only
        // waits.
        if (stage == 1 && ticks > 20 && !clicked && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.func_184614_ca().func_190926_b()
                && mc.field_71439_g.func_70092_e(camera().field_72450_a, camera().field_72448_b,
                        camera().field_72449_c) < 1.0
                && mc.field_71441_e.func_180495_p(ROOT).func_177230_c() == block()) {
            // Uses the arm at ROOT through a real client packet, so the server handles it as a
            // normal player interaction.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(
                    ROOT, face(), EnumHand.MAIN_HAND, .5f, .5f, .5f));
            clicked = true;
        }
        // Schedules run on the server with dimension 0 and the first listed player, then blocks
        // until the task finishes, so client and server steps stay in lockstep.
        return mc.func_71401_C().func_175586_a(() -> run(
                mc.func_71401_C().func_71218_a(0),
                mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
    }

    /**
     * One step of the case. Stage 0 builds the fixture and stage 1 waits for the click. Rotating
     * cases then go through stages 2, 3 and 5, and level cases through 4, 6, 7 and 8; both paths
     * meet at stage 9. Stages 10 to 15 cover empty motion, turntable surfaces and a save and
     * reload, and stage 16 ends in the closing tail.
     */
    private static boolean run(WorldServer world, EntityPlayerMP player) {
        // Counts every call, so any single stage that waits 400 calls fails the case.
        require(++ticks < 400, "bounded motion");
        if (stage == 0) {
            for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-8, -8, -8), ROOT.func_177982_a(8, 8, 8))) {
                // Tile entities are removed before their blocks are cleared, so nothing from the
                // previous case is left behind.
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
            // These settings match what tick checks before clicking: creative mode, flying, synced
            // abilities and hotbar slot 0.
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71071_by.field_70461_c = 0;
            // Builds one arm at local x 0 and, in joined cases, a second at x 2. Each arm gets a
            // support block, two placements of its item, a column rebuild and its settings.
            for (int x : new int[] { 0, 2 }) {
                if (!joined() && x == 2) continue;
                world.func_180501_a(at(x, 1, 0), Blocks.field_150348_b.func_176223_P(), 2);
                // Exactly two items, one for each placement in the loop below.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block(), 2));
                for (int n = 0; n < 2; ++n) {
                    require(player.func_184614_ca().func_179546_a(
                            player, world, at(x, 1 - n, 0), EnumHand.MAIN_HAND,
                            face(), .5f, .5f, .5f) == EnumActionResult.SUCCESS,
                            "ordinary supported placement");
                }
                // The arm at local y 0 must rebuild into a column before its settings can be
                // changed.
                GearTileEntity arm = (GearTileEntity)world.func_175625_s(at(x, 0, 0));
                require(arm.rebuild(), "column forms");
                NBTTagCompound settings = arm.settings();
                // Joining and payload rotation follow the case; join range 3 and direction 2 are
                // the same for every case.
                settings.func_74757_a("JoinArms", joined());
                settings.func_74768_a("JoinRange", 3);
                settings.func_74768_a("Direction", 2);
                settings.func_74757_a("RotatePayload", rotates());
                arm.configure(settings);
            }
            // Lays the platform at local y -2: one cell, or three cells from x 0 to 2 when joined,
            // which is the cell count the later checks expect.
            for (int x = 0; x <= (joined() ? 2 : 0); ++x) {
                world.func_180501_a(at(x, -2, 0), Blocks.field_150407_cf.func_176223_P(), 2);
            }
            // Empties the hand and syncs the container, so the client sees the empty hand that the
            // click requires.
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
            player.field_71135_a.func_147364_a(camera().field_72450_a, camera().field_72448_b,
                    camera().field_72449_c, 0.0F, 0.0F);
            stage = 1;
            ticks = 0;
            return false;
        }
        // From stage 1 on, the arm is driven through the controller the ROOT tile reports, so
        // joined arms move as one.
        GearTileEntity arm = ((GearTileEntity)world.func_175625_s(ROOT)).loadedController();
        require(arm != null, "controller retained");
        // For the first 20 ticks of stage 1 nothing moves, which gives the client time to click.
        if (stage != 1 || ticks > 20) {
            // Only step the arm while no transaction holds its controller.
            if (ArmTransactions.locked(world, arm.func_174877_v())) return false;
            // Motion runs before the stage checks, and a lock taken during that motion moves the
            // checks to a later call.
            advanceMotion(world, arm);
            if (ArmTransactions.locked(world, arm.func_174877_v())) return false;
            require(arm.columns().size() == (joined() ? 2 : 1),
                    "expected joined topology");
            // Motion errors are tolerated only during the first 150 ticks of a stage.
            require(ticks < 150 || arm.error().isEmpty(), "motion error: " + arm.error());
            if (stage == 1) {
                // Waits until the click has captured a payload while the arm is still at progress
                // 0.
                if (!clicked || arm.progress() != 0 || arm.payload() == null) return false;
                require(rotates() == arm.payload().materialized(),
                        "rotated grid endpoint is native, level fractional endpoint stays captured");
                if (rotates()) {
                    // Finds the world cell of the payload's first endpoint, starting from the far
                    // platform cell, and stores it in edited for the checks that follow.
                    ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 0);
                    require(endpoint != null, "native endpoint maps to construction");
                    edited = endpoint.placed(at(joined() ? 2 : 0, -2, 0));
                    // Mine the actual endpoint cell as the creative player.
                    require(player.field_71134_c.func_180237_b(edited),
                            "mine actual endpoint block");
                    stage = 2;
                    ticks = 0;
                    return false;
                }
                // Level cases skip the mining steps and send the arm straight to its other end.
                arm.target(true);
                stage = 4;
                ticks = 0;
                return false;
            } else if (stage == 2) {
                // Waits 8 ticks after mining before checking that the cell is air.
                if (ticks < 8) return false;
                require(world.func_175623_d(edited), "native payload removed");
                // Puts a different block into the mined cell so that the next move must carry it.
                world.func_180501_a(edited, Blocks.field_150340_R.func_176223_P(), 2);
                arm.target(true);
                stage = 3;
                ticks = 0;
                return false;
            } else if (stage == 3) {
                if (arm.progress() != 1 || arm.payload() == null
                        || !arm.payload().materialized()) return false;
                require(arm.payload().blocks.cells.size() == (joined() ? 3 : 1),
                        "new endpoint block included");
                // After arriving, the far cell must hold the replacement block and every other
                // cell the original platform block.
                for (int x = 0; x <= (joined() ? 2 : 0); ++x) {
                    require(world.func_180495_p(at(x, -2, 0)).func_177230_c() ==
                            (x == (joined() ? 2 : 0) ? Blocks.field_150340_R : Blocks.field_150407_cf),
                            "all edited platform cells restored");
                }
                arm.target(false);
                stage = 5;
                ticks = 0;
                return false;
            } else if (stage == 4) {
                if (arm.progress() != 1 || arm.payload() == null
                        || !arm.payload().materialized()) return false;
                // At the far end a level payload is real blocks, so its far cell can be mined
                // directly.
                edited = at(joined() ? 2 : 0, -2, 0);
                require(player.field_71134_c.func_180237_b(edited),
                        "mine level payload at its native endpoint");
                stage = 6;
                ticks = 0;
                return false;
            } else if (stage == 6) {
                if (ticks < 8) return false;
                // Puts a chest with 37 items in slot 0 into the mined cell, then sends the arm
                // back so the chest is captured.
                world.func_180501_a(edited, Blocks.field_150486_ae.func_176223_P(), 2);
                ((IInventory)world.func_175625_s(edited)).func_70299_a(
                        0, new ItemStack(Items.field_151045_i, 37));
                arm.target(false);
                stage = 7;
                ticks = 0;
                return false;
            } else if (stage == 7) {
                if (arm.progress() != 0 || arm.payload() == null) return false;
                require(!arm.payload().materialized(), "level chest stays captured");
                arm.target(true);
                stage = 8;
                ticks = 0;
                return false;
            } else if (stage == 8) {
                if (arm.progress() != 1 || arm.payload() == null
                        || !arm.payload().materialized()) return false;
                // Slot 0 must still hold 37 items, which shows that the contents survive capture
                // and placement.
                require(((IInventory)world.func_175625_s(edited)).func_70301_a(0)
                        .func_190916_E() == 37,
                        "native endpoint replacement preserves chest contents");
                // Mines every placed payload cell; stage 9 then requires the payload to be gone.
                for (BlockPos p : arm.payload().placedCells(arm)) {
                    require(player.field_71134_c.func_180237_b(p),
                            "mine entire native platform");
                }
                stage = 9;
                ticks = 0;
                return false;
            } else if (stage == 5) {
                if (arm.progress() != 0 || arm.payload() == null
                        || !arm.payload().materialized()) return false;
                // Back at progress 0, the rotated payload must put the replacement block into the
                // cell edited in stage 1.
                require(world.func_180495_p(edited).func_177230_c() == Blocks.field_150340_R,
                        "replacement returns to the same rotated native cell");
                for (BlockPos p : arm.payload().placedCells(arm)) {
                    require(player.field_71134_c.func_180237_b(p),
                            "mine entire rotated platform");
                }
                stage = 9;
                ticks = 0;
                return false;
            } else if (stage == 9) {
                if (ticks < 8) return false;
                require(arm.payload() == null, "no retained removed payload");
                // The arm then moves empty to its other end: rotating cases leave stage 5 at
                // progress 0 and go to 1, while level cases leave stage 8 at 1 and go to 0.
                arm.target(rotates());
                stage = 10;
                ticks = 0;
                return false;
            } else if (stage == 10) {
                if (arm.progress() != (rotates() ? 1 : 0)) return false;
                require(arm.payload() == null, "empty move creates no payload");
                // Level cases make one more empty trip back to 1, so both paths reach the surface
                // stage at progress 1.
                if (!rotates()) {
                    arm.target(true);
                    stage = 11;
                    ticks = 0;
                    return false;
                }
            } else if (stage == 11 && arm.progress() != 1) {
                return false;
            }
            if (stage == 10 || stage == 11) {
                require(arm.payload() == null && arm.progress() == 1,
                        "empty arm returns at original length");
                for (int x = 0; x <= (joined() ? 2 : 0); ++x) {
                    // Lays turntable surfaces facing opposite to the face, using flag 3 so that
                    // clients see the change.
                    world.func_180501_a(at(x, -2, 0), Block.func_149684_b(
                            "evmevel:turntable_surface").func_176223_P().func_177226_a(
                            BlockTurntableSurface.FACING, face().func_176734_d()), 3);
                }
                stage = 12;
                ticks = 0;
                return false;
            } else if (stage == 12) {
                // After 20 ticks every surface must already show as active before the arm captures
                // it.
                if (ticks < 20) return false;
                for (int x = 0; x <= (joined() ? 2 : 0); ++x) {
                    require(((TileEntityTurntableSurface)world
                            .func_175625_s(at(x, -2, 0))).active(),
                            "new rotating Surface uses active artwork before capture");
                }
                arm.target(false);
                stage = 13;
                ticks = 0;
                return false;
            } else if (stage == 13) {
                if (arm.progress() != 0 || arm.payload() == null) return false;
                require(!arm.payload().materialized(),
                        "rotated tile surfaces retain the existing captured representation");
                // While captured, each of the carried surfaces must report inactive.
                surfaceActivity(arm, false);
                // Saves the controller, removes its tile, and installs a fresh tile read from that
                // data at the same position, then restores the operator and calls onLoad; later
                // calls reach this reloaded tile through ROOT.
                NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
                BlockPos controller = arm.func_174877_v();
                world.func_175713_t(controller);
                GearTileEntity reloaded = new GearTileEntity();
                reloaded.func_145839_a(saved);
                world.func_175690_a(controller, reloaded);
                reloaded.operator(player);
                reloaded.onLoad();
                stage = 14;
                ticks = 0;
                return false;
            } else if (stage == 14) {
                // After 20 ticks the reloaded controller must still hold its payload at progress
                // 0, with the surfaces still inactive.
                if (ticks < 20) return false;
                require(arm.progress() == 0 && arm.payload() != null,
                        "rotating surface reload retains endpoint");
                surfaceActivity(arm, false);
                arm.target(true);
                stage = 15;
                ticks = 0;
                return false;
            } else if (stage == 15) {
                if (arm.progress() != 1 || arm.payload() == null
                        || !arm.payload().materialized()) return false;
                // At progress 1 each placed surface must turn active and still be mineable, so
                // stage 16 starts with nothing left in place.
                for (BlockPos p : arm.payload().placedCells(arm)) {
                    require(((TileEntityTurntableSurface)world.func_175625_s(p)).active(),
                            "returned native Surface switches active");
                    require(player.field_71134_c.func_180237_b(p),
                            "native Surface remains mineable");
                }
                stage = 16;
                ticks = 0;
                return false;
            }
            // Stage 16 ends here: after 8 ticks no payload may remain, the case is logged, and the
            // next fixture starts again from stage 0.
            if (ticks < 8) return false;
            require(arm.payload() == null, "removed rotating surface snapshot retires");
            System.out.println("[evmevel] rotating-endpoint case PASS fixture="
                    + fixture + " face=" + face() + " joined=" + joined()
                    + " rotates=" + rotates() + " size=" + block().sizeClass());
            ++fixture;
            ticks = 0;
            stage = 0;
            clicked = false;
            if (fixture >= 48) {
                System.out.println("[evmevel] arm-wall PASS saved independent joined and "
                        + (48 - START)
                        + " selected live endpoint combinations edits inventory reverse empty motion");
            }
            return fixture >= 48;
        }
        return false;
    }

    // Steps every member controller for up to five ticks toward the target, stopping early on a
    // transaction lock or a motion error.
    private static void advanceMotion(WorldServer world, GearTileEntity arm) {
        // Each step first moves world time forward by one. The loop ends when progress reaches 1
        // for a true target or 0 for a false one, or after five steps.
        for (int tick = 0; tick < 5 && arm.progress() != (arm.target() ? 1 : 0); ++tick) {
            if (ArmTransactions.locked(world, arm.func_174877_v()) || !arm.error().isEmpty()) return;
            world.func_82738_a(world.func_82737_E() + 1L);
            // Iterates over a copy of the member positions and skips any position whose tile is
            // not a gear tile.
            for (BlockPos pos : new ArrayList<>(arm.members())) {
                TileEntity member = world.func_175625_s(pos);
                if (member instanceof GearTileEntity) ((GearTileEntity)member).func_73660_a();
            }
        }
    }
    // Every carried Surface tile must show the expected activity, and all of them must be carried.
    private static void surfaceActivity(GearTileEntity arm, boolean expected) {
        int count = 0;
        // Reads tiles from the payload's view for this arm; 3 turntable surfaces are expected when
        // joined, otherwise 1.
        for (TileEntity tile : arm.payload().view(arm).tiles.values()) {
            if (tile instanceof TileEntityTurntableSurface) {
                require(((TileEntityTurntableSurface)tile).active() == expected,
                        "carried Surface artwork follows endpoint");
                ++count;
            }
        }
        require(count == (joined() ? 3 : 1), "all carried Surface tiles retain appearance links");
    }

    private ArmRotatingEndpointRuntimeChecks() { }
}
