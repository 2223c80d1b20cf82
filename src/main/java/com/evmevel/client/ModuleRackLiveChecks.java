/*
 * Runs a client-side, tick-by-tick live check of the module rack block. It has a one-time
 * placement phase followed by a state machine that repeats for each face in FACES. tick is called
 * repeatedly and returns true once the run is finished. Each call either waits for client and
 * server state to agree or performs one step, then advances through next, which resets the
 * per-stage wait counter. Server setup and assertions run through server or placementPacketReady,
 * which block until the server task finishes, while click sends real use actions from the client.
 * render runs alongside to screenshot slot 0 while it moves, and require turns every failed
 * expectation into an IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockModuleRack;
import com.evmevel.items.ModItems;
import com.evmevel.rack.ModuleRackGeometry;
import com.evmevel.tiles.TileEntityModuleRack;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
final class ModuleRackLiveChecks {
    /**
     * Fixed rack position, rebuilt for every face. Stage 0 clears the box from (-2,-2,-2) to
     * (2,2,2) around it, 125 positions, before placing the rack again.
     */
    private static final BlockPos AT = new BlockPos(88, 110, 88);
    /**
     * Order matters. Index 0 (SOUTH) is the only face that runs the rapid reinsertion stress and
     * the first reload path, and it is the face kept when the animation-only property stops the
     * run early. Index 1 (NORTH) is the only face that runs the replace-while-moving check.
     */
    private static final EnumFacing[] FACES = {EnumFacing.SOUTH, EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.WEST,
            EnumFacing.UP, EnumFacing.DOWN};
    /**
     * direction indexes FACES, slot is the rack slot 0 to 3 under test, stage selects the branch
     * in tick, and wait counts calls since the last next. placementStage runs 0 to 3 with
     * placementWait as its own counter, reset on each advance.
     */
    private static int direction, slot, stage, wait, placementStage, placementWait;
    /**
     * volatile because placementPacketReady writes it inside the server task while placement reads
     * it on the calling thread for logs and the timeout message.
     */
    private static volatile String placementStatus = "setup";
    // Server-side pending teleport target; non-null until the client confirms the teleport.
    private static final Field PLACEMENT_TELEPORT = ReflectionHelper.findField(NetHandlerPlayServer.class,
            "targetPos", "field_184362_y");
    /**
     * Second position, used only by the placement phase, so the real placement click never touches
     * the rack at AT.
     */
    private static final BlockPos PLACE = AT.func_177982_a(-6, 0, 0);
    /**
     * Draw-count baselines from ModuleRackAnimation. insertionDraws is taken at each click, so
     * later checks prove a draw happened after it. idleDraws is taken once the rack settles, so
     * later checks prove nothing more was drawn. capturedDraws is the count at the last
     * screenshot. stressSequence is slot 0's insertion sequence before the reinsertion stress.
     */
    private static long idleDraws, insertionDraws, capturedDraws, stressSequence;
    private static boolean stressed;
    /**
     * Set once the NORTH face has done its mid-animation block replacement. replacedIncarnation
     * holds the rack's incarnation from before that replacement, so stage 10 can wait for a new
     * one.
     */
    private static boolean replacedWhileMoving;
    private static long replacedIncarnation;
    /**
     * Screenshot counters for the current face, reset in stage 0. render names the first frame
     * _start and later ones _moving, and stages 11 and 12 require them to be non-zero.
     */
    private static int movingFrames, extractionFrames;
    /**
     * Screenshot directory, assigned by tick; render does nothing while it is null.
     */
    private static File output;

    private ModuleRackLiveChecks() {}

    /**
     * The checks always act on the first entry of that player list.
     */
    static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Blocks on get(), so the action has fully run before the client step continues. Any exception
     * it threw, such as a failed require, comes out of get().
     */
    static void server(Minecraft mc, Runnable action) throws Exception {
        mc.func_71401_C().func_152344_a(action).get();
    }

    /**
     * Returns null when the tile at AT is missing or of another type. Stages 1 and 2 wait on that
     * null, for example while the client has not yet received the rebuilt block; later stages use
     * the result without a check.
     */
    private static TileEntityModuleRack tile(World world) {
        return world.func_175625_s(AT) instanceof TileEntityModuleRack ? (TileEntityModuleRack) world.func_175625_s(AT) : null;
    }

    /**
     * Resetting wait makes the 1000-call timeout and every "wait < n" delay count from the start
     * of the new stage.
     */
    private static void next(int value) {
        stage = value;
        wait = 0;
    }

    /**
     * Returns true when the run is done and false to be called again. The migration read phase and
     * then the placement phase take priority. The autopilot and settings properties replace the
     * face loop entirely. Once direction passes the last face, every call returns true.
     */
    static boolean tick(Minecraft mc, File directory) throws Exception {
        if ("read".equals(System.getProperty("evmevel.moduleRackMigrationPhase", "")))
            return ModuleRackMigrationLiveChecks.read(mc, directory);
        if (placementStage < 3) return placement(mc);
        if (Boolean.getBoolean("evmevel.moduleRackAutopilotOnly"))
            return ModuleRackAutopilotLiveChecks.tick(mc, directory);
        if (Boolean.getBoolean("evmevel.moduleRackSettingsOnly"))
            return ModuleRackSettingsLiveChecks.tick(mc, directory);
        if (direction >= FACES.length) return true;
        output = directory;
        // The timeout counts calls within a single stage, because next resets wait; the message
        // records where the run stalled.
        if (++wait > 1000) {
            throw new IllegalStateException("Module Rack timeout face=" + FACES[direction]
                    + " slot=" + slot + " stage=" + stage + " clientMode="
                    + mc.field_71439_g.func_184812_l_() + " hand="
                    + mc.field_71439_g.func_184614_ca() + " active="
                    + ModuleRackAnimation.activeCount());
        }
        EnumFacing facing = FACES[direction];
        // Re-applied on every call, before any stage, so these client options are the same for
        // each screenshot and draw count.
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74319_N = true;
        mc.field_71474_y.field_74336_f = false;
        mc.field_71474_y.field_74345_l = 0;
        mc.field_71474_y.field_74320_O = 0;

        // Stage 0 rebuilds the scene for this face. The client switches to Survival and slot 0
        // first, and the held-item packet brings the server's selected slot in line. The server
        // task then clears the box, places an extra block next to AT chosen from the facing, and
        // places the rack turned to the face under test. It also gives eight blank modules
        // carrying a marker tag and moves the camera in front of the face.
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                WorldServer world = p.func_71121_q();
                // Freezes the daylight cycle and sets a fixed time, so lighting matches across
                // every face's screenshots.
                world.func_82736_K().func_82764_b("doDaylightCycle", "false");
                world.func_72877_b(6000L);
                world.func_72912_H().func_76084_b(false);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                for (BlockPos at : BlockPos.func_177980_a(AT.func_177982_a(-2, -2, -2),
                        AT.func_177982_a(2, 2, 2)))
                    world.func_175698_g(at);
                world.func_180501_a(AT.func_177972_a(facing.func_176734_d()),
                        Blocks.field_150348_b.func_176223_P(), 3);
                BlockModuleRack block = (BlockModuleRack) Block.func_149684_b(
                        "evmevel:module_rack");
                world.func_180501_a(AT, block.func_176223_P().func_177226_a(
                        BlockModuleRack.FACING, facing), 3);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                // Eight modules: four go in during stages 2 to 4 and four stay in hand. That is
                // why stage 2 expects 7 - slot and stage 7 expects 5 + slot.
                ItemStack modules = new ItemStack(ModItems.BLANK_MODULE, 8);
                NBTTagCompound payload = new NBTTagCompound();
                // Stage 2 reads this tag back from the rack to prove insertion kept the stack's
                // data.
                payload.func_74778_a("RackLiveCheck", "retained opaque module NBT");
                modules.func_77982_d(payload);
                p.func_184611_a(EnumHand.MAIN_HAND, modules);
                camera(p, facing);
                p.field_71069_bz.func_75142_b();
            });
            slot = 0;
            movingFrames = extractionFrames = 0;
            stressed = false;
            next(1);
        } else if (stage == 1) {
            // Waits for the rack tile, Survival mode, slot 0, all eight modules in hand and at
            // least 30 calls. Then it checks the synced facing and that an empty rack has no
            // animation, screenshots it and clicks slot 0.
            TileEntityModuleRack rack = tile(mc.field_71441_e);
            if (rack == null || mc.field_71439_g.func_184812_l_() || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_190916_E() != 8 || wait < 30) return false;
            require(mc.field_71441_e.func_180495_p(AT).func_177229_b(BlockModuleRack.FACING) == facing,
                    "client facing sync");
            require(rack.getOccupiedMask() == 0 && ModuleRackAnimation.activeCount() == 0,
                    "empty rack animates");
            capture(mc, "empty");
            click(mc, facing, slot, false);
            next(2);
        } else if (stage == 2) {
            TileEntityModuleRack rack = tile(mc.field_71441_e);
            // The occupied mask must have exactly the low slot+1 bits set: slot 0 gives 1, slot 1
            // gives 3, slot 3 gives 0xf. This proves slots fill in order and each click hit the
            // slot it aimed at.
            if (rack == null || rack.getOccupiedMask() != (1 << (slot + 1)) - 1) return false;
            require(ModuleRackAnimation.activeCount() > 0,
                    "insertion did not start transient renderer");
            // On the server: the same mask, exactly one module consumed per insertion, and the
            // marker tag intact. For example, after slot 2 the hand holds 8 - 3 = 5, which is 7 -
            // 2.
            server(mc, () -> {
                TileEntityModuleRack owned = tile(player(mc).field_70170_p);
                require(owned.getOccupiedMask() == (1 << (slot + 1)) - 1,
                        "server slot selection");
                require(player(mc).func_184614_ca().func_190916_E() == 7 - slot,
                        "Survival insertion consumes exactly one");
                require("retained opaque module NBT".equals(
                        owned.getStackInSlot(slot).func_77978_p()
                                .func_74779_i("RackLiveCheck")),
                        "packet insertion lost module data");
            });
            next(3);
        } else if (stage == 3) {
            TileEntityModuleRack rack = tile(mc.field_71441_e);
            // Runs once, on the NORTH face's first insertion, and only after at least one animated
            // draw since the click. In a single server task the module is pulled, the block
            // removed and set back with the same state, and the module reinserted. insertModule
            // must succeed and empty the stack; stage 10 then waits for the new incarnation.
            if (direction == 1 && slot == 0 && !replacedWhileMoving
                    && ModuleRackAnimation.drawCount() > insertionDraws) {
                require(ModuleRackAnimation.activeCount() > 0,
                        "replacement must exercise an active insertion");
                replacedIncarnation = rack.getIncarnation();
                server(mc, () -> {
                    WorldServer world = player(mc).func_71121_q();
                    ItemStack moving = tile(world).removeModule(0);
                    IBlockState state = world.func_180495_p(AT);
                    world.func_175698_g(AT);
                    world.func_180501_a(AT, state, 3);
                    require(tile(world).insertModule(0, moving, false) && moving.func_190926_b(),
                            "moving replacement lost owned module");
                });
                // Both baselines jump to now, so stage 3's draw check and render's capture gate
                // count only draws after the replacement.
                insertionDraws = capturedDraws = ModuleRackAnimation.drawCount();
                replacedWhileMoving = true;
                next(10);
                return false;
            }
            // Settled means no active animation and a render mask equal to the occupied mask. Only
            // then must a draw have happened since the click, and that count becomes the idle
            // baseline.
            if (ModuleRackAnimation.activeCount() != 0 || rack.getRenderMask() != rack.getOccupiedMask())
                return false;
            require(ModuleRackAnimation.drawCount() > insertionDraws,
                    "moving module never rendered for " + facing + " slot " + slot);
            idleDraws = ModuleRackAnimation.drawCount();
            next(4);
        } else if (stage == 4) {
            // After 24 more calls with no new draws, the rack counts as idle and its model is
            // checked. It then clicks the next slot, or after slot 3 screenshots the full rack and
            // triggers a reload. The first face reloads through mc and later faces through
            // field_71438_f, and stage 5 checks that neither replays insertions.
            if (wait < 24) return false;
            require(ModuleRackAnimation.activeCount() == 0
                            && ModuleRackAnimation.drawCount() == idleDraws,
                    "settled rack keeps performing tile draws");
            verifyModel(mc);
            if (slot == 0) capture(mc, "one_seated");
            if (++slot < 4) {
                click(mc, facing, slot, false);
                next(2);
            } else {
                capture(mc, "all_populated");
                if (direction == 0) mc.func_110436_a(); else mc.field_71438_f.func_72712_a();
                next(5);
            }
        } else if (stage == 5) {
            if (wait < 40) return false;
            require(tile(mc.field_71441_e).getOccupiedMask() == 0xf
                            && ModuleRackAnimation.activeCount() == 0
                            && ModuleRackAnimation.drawCount() == idleDraws,
                    "terrain reload replays insertion");
            // Runs only once, on the first face. Removing and reinserting slot 0 inside one server
            // task leaves the occupied mask unchanged, so the client can only notice it through a
            // changed insertion sequence. Stages 8 and 9 then return here with stressed set.
            if (direction == 0 && !stressed) {
                stressSequence = tile(mc.field_71441_e).getInsertionSequence(0);
                insertionDraws = ModuleRackAnimation.drawCount();
                server(mc, () -> {
                    TileEntityModuleRack rack = tile(player(mc).field_70170_p);
                    ItemStack module = rack.removeModule(0);
                    require(!module.func_190926_b() && rack.insertModule(0, module, false)
                                    && module.func_190926_b(),
                            "rapid remove/reinsert lost item ownership");
                });
                stressed = true;
                next(8);
                return false;
            }
            // Switches both sides to hotbar slot 1, left empty by the inventory clear in stage 0,
            // so the following clicks extract instead of insert.
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                p.field_71071_by.field_70461_c = 1;
                p.field_71069_bz.func_75142_b();
            });
            mc.field_71439_g.field_71071_by.field_70461_c = 1;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(1));
            slot = 0;
            next(6);
        } else if (stage == 6) {
            // Waits until the client shows slot 1 with an empty hand, then clicks the current slot
            // at the extraction offset.
            if (mc.field_71439_g.field_71071_by.field_70461_c != 1
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            click(mc, facing, slot, true);
            next(7);
        } else if (stage == 7) {
            // Slots empty from the bottom up, so only bits above slot stay set: slot 0 leaves 0xe,
            // slot 1 leaves 0xc, slot 3 leaves 0.
            if (tile(mc.field_71441_e).getOccupiedMask() != (0xf & ~((1 << (slot + 1)) - 1)))
                return false;
            server(mc, () -> {
                // Four modules stayed in the inventory after the insertions, so after extracting
                // slot s the count is 4 + s + 1 = 5 + s. That is 5 after slot 0 and 8 after slot
                // 3.
                int owned = 0;
                for (ItemStack item : player(mc).field_71071_by.field_70462_a)
                    if (item.func_77973_b() == ModItems.BLANK_MODULE) owned += item.func_190916_E();
                require(owned == 5 + slot, "extraction did not return one owned module");
            });
            require(ModuleRackAnimation.activeCount() > 0,
                    "extraction did not start the transient renderer");
            next(11);
        } else if (stage == 11) {
            // Waits for the outward slide to finish. click reset insertionDraws, so the draw check
            // covers this extraction only.
            if (ModuleRackAnimation.activeCount() > 0) return false;
            require(ModuleRackAnimation.drawCount() > insertionDraws,
                    "extraction never drew its outward slide");
            if (slot == 0) require(extractionFrames > 0, "no actual extraction framebuffer captured");
            if (++slot < 4) {
                next(6);
            } else {
                idleDraws = ModuleRackAnimation.drawCount();
                next(12);
            }
        } else if (stage == 12) {
            // Same idle test as stage 4, now for the empty rack. The face passes only if render
            // captured at least one moving insertion frame.
            if (wait < 24) return false;
            require(ModuleRackAnimation.activeCount() == 0
                            && ModuleRackAnimation.drawCount() == idleDraws,
                    "empty rack retains an animation proxy or performs idle draws");
            require(movingFrames > 0, "no moving-module framebuffer captured for " + facing);
            System.out.println("[evmevel][reprolab] module-rack face PASS "
                    + facing.func_176610_l()
                    + " four Survival insert/remove packets, populated indicators, chunk handoff and idle draws");
            // With the animation-only property, the run ends after the first face. Setting
            // direction to the end makes later calls return true at the direction check.
            if (++direction == 1 && Boolean.getBoolean("evmevel.moduleRackAnimationOnly")) {
                direction = FACES.length;
                System.out.println("[evmevel][reprolab] module-rack PASS targeted insertion/extraction/reversal/reload/idle");
                return true;
            }
            if (direction < FACES.length) next(0);
            else {
                System.out.println("[evmevel][reprolab] module-rack PASS six faces, 24 targeted Survival insert/remove pairs, moving-frame screenshots, active same-position replacement, rapid reinsertion, resource reload, seated chunk rendering and zero idle module draws");
                return true;
            }
        } else if (stage == 8) {
            TileEntityModuleRack rack = tile(mc.field_71441_e);
            // The insertion sequence changing is the only sign of the reinsertion, and an
            // animation must have started for it.
            if (rack.getInsertionSequence(0) == stressSequence) return false;
            require(ModuleRackAnimation.activeCount() > 0,
                    "rapid reinsertion missed unchanged-occupancy event");
            next(9);
        } else if (stage == 9) {
            // Waits until the reinsertion animation ends and all four slots render as seated. It
            // then requires a draw and sets a new idle baseline before stage 5 checks again.
            if (ModuleRackAnimation.activeCount() != 0
                    || tile(mc.field_71441_e).getRenderMask() != 0xf) return false;
            require(ModuleRackAnimation.drawCount() > insertionDraws,
                    "rapid reinsertion never drew");
            idleDraws = ModuleRackAnimation.drawCount();
            next(5);
        } else if (stage == 10) {
            // Waits until the client sees the replacement's new incarnation. Only slot 0 should be
            // occupied, with its insertion animating again, before stage 3 waits for it to settle.
            if (tile(mc.field_71441_e).getIncarnation() == replacedIncarnation) return false;
            require(tile(mc.field_71441_e).getOccupiedMask() == 1
                            && ModuleRackAnimation.activeCount() > 0,
                    "replacement did not restart its fresh insertion");
            next(3);
        }
        return false;
    }

    /**
     * Captures only while slot 0 is being inserted (stages 2 and 3) or extracted (7 and 11), an
     * animation is active, and a draw has happened since the last capture. Bit 0 of the render
     * mask must also be clear, so slot 0 is not drawn as seated.
     */
    static void render(Minecraft mc) {
        if (output == null || direction >= FACES.length || slot != 0
                || (stage != 2 && stage != 3 && stage != 7 && stage != 11)
                || ModuleRackAnimation.activeCount() == 0 || mc.field_71441_e == null
                || ModuleRackAnimation.drawCount() <= capturedDraws) return;
        TileEntityModuleRack rack = tile(mc.field_71441_e);
        if (rack == null || (rack.getRenderMask() & 1) != 0) return;
        // capture throws checked exceptions and render declares none, so failures are rethrown as
        // IllegalStateException.
        try {
            // The first frame of each kind gets its own _start file; every later frame overwrites
            // the same _moving file.
            if (stage == 7 || stage == 11)
                capture(mc, extractionFrames++ == 0 ? "extract_start" : "extract_moving");
            else
                capture(mc, movingFrames++ == 0 ? "insert_start" : "insert_moving");
            // Storing the count allows at most one capture per new draw.
            capturedDraws = ModuleRackAnimation.drawCount();
        } catch (Exception failure) {
            throw new IllegalStateException("Rack insertion capture", failure);
        }
    }

    /**
     * Snapshots the client's position, selected slot and held stack, then compares them with the
     * server's player on the server. It also requires no pending teleport, read through
     * PLACEMENT_TELEPORT. The result is true only when both sides agree, with positions within
     * 0.0001 by func_70092_e, so a click sent next is judged against the same state the client
     * used. Each call also refreshes placementStatus.
     */
    private static boolean placementPacketReady(Minecraft mc) throws Exception {
        double x = mc.field_71439_g.field_70165_t;
        double y = mc.field_71439_g.field_70163_u;
        double z = mc.field_71439_g.field_70161_v;
        int slot = mc.field_71439_g.field_71071_by.field_70461_c;
        int count = mc.field_71439_g.func_184614_ca().func_190916_E();
        Item item = mc.field_71439_g.func_184614_ca().func_77973_b();
        return mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP actor = player(mc);
            boolean pending = PLACEMENT_TELEPORT.get(actor.field_71135_a) != null;
            placementStatus = "teleportPending=" + pending + " serverMode="
                    + actor.field_71134_c.func_73081_b() + " serverSlot="
                    + actor.field_71071_by.field_70461_c + " serverHeld="
                    + actor.func_184614_ca() + " serverPosition="
                    + actor.func_174791_d() + " serverTarget="
                    + actor.field_70170_p.func_180495_p(PLACE) + " tile="
                    + actor.field_70170_p.func_175625_s(PLACE);
            return !pending
                    && actor.field_71134_c.func_73081_b() == GameType.SURVIVAL
                    && actor.field_71071_by.field_70461_c == slot
                    && actor.func_184614_ca().func_77973_b() == item
                    && actor.func_184614_ca().func_190916_E() == count
                    && actor.func_70092_e(x, y, z) < 0.0001;
        }).get();
    }

    /**
     * Runs before the face loop: one real Survival placement of a rack item onto a floor. Stage 0
     * sets up, stage 1 waits for the sides to agree and clicks, stage 2 verifies, and stage 3
     * hands control to the rest of tick.
     */
    private static boolean placement(Minecraft mc) throws Exception {
        // Every 40 calls, logs progress. The readiness call here only refreshes placementStatus;
        // its result is ignored.
        if (++placementWait % 40 == 0) {
            placementPacketReady(mc);
            System.out.println("[evmevel][reprolab] Rack placement waiting stage="
                    + placementStage + " age=" + placementWait + " clientHeld="
                    + mc.field_71439_g.func_184614_ca() + " clientTarget="
                    + mc.field_71441_e.func_180495_p(PLACE) + " "
                    + placementStatus);
        }
        // Allows 160 calls per placement stage, since placementWait resets on each advance.
        if (placementWait > 160) {
            throw new IllegalStateException("Rack placement timeout stage="
                    + placementStage + " mode=" + mc.field_71442_b.func_178889_l()
                    + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                    + " held=" + mc.field_71439_g.func_184614_ca() + " pos="
                    + mc.field_71439_g.func_174791_d() + " " + placementStatus);
        }
        if (placementStage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                WorldServer world = p.func_71121_q();
                // The box spans 3 x 4 x 6 = 72 positions. The layer one below PLACE gets one block
                // state and every other position gets the other.
                for (BlockPos at : BlockPos.func_177980_a(PLACE.func_177982_a(-1, -1, -1),
                        PLACE.func_177982_a(1, 2, 4)))
                    world.func_180501_a(at, at.func_177956_o() == PLACE.func_177956_o() - 1
                            ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 3);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(
                        Block.func_149684_b("evmevel:module_rack")));
                p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
                // Puts the player at PLACE plus (0.5, 0, 3.5) with yaw 180 and pitch 10, which
                // faces toward PLACE; stage 1 waits for these values on the client.
                p.field_71135_a.func_147364_a(PLACE.func_177958_n() + 0.5,
                        PLACE.func_177956_o(), PLACE.func_177952_p() + 3.5, 180.0f, 10.0f);
                p.field_71069_bz.func_75142_b();
            });
            placementStage = 1;
            placementWait = 0;
        } else if (placementStage == 1) {
            // Yaw is compared by absolute value because 180 and -180 are the same heading.
            // Position must be within 0.02 and pitch within 0.1.
            if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b()
                    != Item.func_150898_a(Block.func_149684_b("evmevel:module_rack"))
                    || mc.field_71439_g.func_174791_d().func_186679_c(
                    PLACE.func_177958_n() + 0.5, PLACE.func_177956_o(),
                    PLACE.func_177952_p() + 3.5) > 0.02
                    || Math.abs(mc.field_71439_g.field_70125_A - 10.0f) > 0.1
                    || Math.abs(Math.abs(mc.field_71439_g.field_70177_z) - 180.0f) > 0.1) return false;
            if (!placementPacketReady(mc)) return false;
            // The hit point is the centre of PLACE's base plane on an UP face, so the click lands
            // on top of the floor under PLACE.
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
                            PLACE.func_177977_b(), EnumFacing.UP,
                            new Vec3d(PLACE.func_177958_n() + 0.5, PLACE.func_177956_o(),
                                    PLACE.func_177952_p() + 0.5), EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "real shallow floor placement packet refused");
            placementStage = 2;
            placementWait = 0;
        } else {
            // Waits for the rack at PLACE and the single rack item used up. Both sides must then
            // report SOUTH facing, toward the player on the +z side.
            if (!(mc.field_71441_e.func_180495_p(PLACE).func_177230_c() instanceof BlockModuleRack)
                    || !mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            require(mc.field_71441_e.func_180495_p(PLACE).func_177229_b(BlockModuleRack.FACING)
                            == EnumFacing.SOUTH,
                    "floor click must face the shallow-view player, rather than point upward");
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                require(p.field_71134_c.func_73081_b() == GameType.SURVIVAL
                                && p.func_184614_ca().func_190926_b()
                                && p.field_70170_p.func_180495_p(PLACE)
                                .func_177229_b(BlockModuleRack.FACING) == EnumFacing.SOUTH,
                        "server Survival item consumption and player-facing floor placement");
            });
            placementStage = 3;
            placementWait = 0;
            System.out.println("[evmevel][reprolab] module-rack placement PASS real Survival shallow-floor player-facing consumption");
            if (Boolean.getBoolean("evmevel.moduleRackPlacementOnly")) {
                direction = FACES.length;
                System.out.println("[evmevel][reprolab] module-rack PASS targeted placement");
                return true;
            }
        }
        return false;
    }

    static BlockPos placedRackPosition() {
        return PLACE;
    }

    /**
     * Resets both draw baselines so later stages and render count only draws after this click. It
     * then sends a real use action on the rack's front at the slot's height: insertion hits u =
     * 7/16 and extraction hits u = 14.5/16. For SOUTH and an insertion, the point is AT + (0.4375,
     * slotCenterY/16, 1.0).
     */
    private static void click(Minecraft mc, EnumFacing facing, int slot, boolean button) {
        insertionDraws = ModuleRackAnimation.drawCount();
        capturedDraws = insertionDraws;
        Vec3d target = frontPoint(facing, (button ? 14.5 : 7.0) / 16.0,
                ModuleRackGeometry.slotCenterY(slot) / 16.0)
                .func_72441_c(AT.func_177958_n(), AT.func_177956_o(), AT.func_177952_p());
        require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, AT, facing,
                target, EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                "real slot packet refused");
    }

    // Maps face-local (u, v) coordinates on the rack front to block-local coordinates.
    private static Vec3d frontPoint(EnumFacing facing, double u, double v) {
        // u and v run 0 to 1 across the face, and each case pins the face's own axis to 0 or 1.
        // NORTH and the default EAST mirror u, and UP mirrors v; for example, u = 0.25 on NORTH
        // gives x = 0.75.
        switch (facing) {
            case UP: return new Vec3d(u, 1.0, 1.0 - v);
            case DOWN: return new Vec3d(u, 0.0, v);
            case NORTH: return new Vec3d(1.0 - u, v, 0.0);
            case SOUTH: return new Vec3d(u, v, 1.0);
            case WEST: return new Vec3d(0.0, v, u);
            default: return new Vec3d(1.0, v, 1.0 - u);
        }
    }

    /**
     * Places the eye 2.7 out from the face centre along the facing's offsets, then 0.7 along the
     * face's u axis and 0.55 along its v axis, both unit vectors from frontPoint differences. Yaw
     * is atan2(-dx, dz) and pitch is the negated elevation toward the centre; a delta of (0, -1,
     * 1) gives yaw 0 and pitch 45, looking down. The teleport y is lowered by func_70047_e so the
     * view lands on eye.
     */
    private static void camera(EntityPlayerMP p, EnumFacing facing) {
        Vec3d center = frontPoint(facing, 0.5, 0.5)
                .func_72441_c(AT.func_177958_n(), AT.func_177956_o(), AT.func_177952_p());
        Vec3d u = frontPoint(facing, 1.0, 0.5).func_178788_d(frontPoint(facing, 0.0, 0.5));
        Vec3d v = frontPoint(facing, 0.5, 1.0).func_178788_d(frontPoint(facing, 0.5, 0.0));
        Vec3d eye = center.func_72441_c(facing.func_82601_c() * 2.7, facing.func_96559_d() * 2.7,
                        facing.func_82599_e() * 2.7).func_178787_e(u.func_186678_a(0.7))
                .func_178787_e(v.func_186678_a(0.55));
        Vec3d delta = center.func_178788_d(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                Math.sqrt(delta.field_72450_a * delta.field_72450_a
                        + delta.field_72449_c * delta.field_72449_c)));
        p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(),
                eye.field_72449_c, yaw, pitch);
    }

    /**
     * Checks that the rack's terrain model is cached. The extended state must give a non-empty
     * quad list, and 1000 further requests with different seeds must return that same list
     * instance (==), so no list is built per request. cachedCombinations must stay at or below 81.
     */
    private static void verifyModel(Minecraft mc) {
        IBlockState state = mc.field_71441_e.func_180495_p(AT);
        IBlockState extended = state.func_177230_c().getExtendedState(state, mc.field_71441_e, AT);
        IBakedModel model = mc.func_175602_ab().func_184389_a(state);
        require(model instanceof ModuleRackModel, "rack did not install cached terrain model");
        List<BakedQuad> quads = model.func_188616_a(extended, null, 0L);
        require(!quads.isEmpty(), "rack terrain model is empty");
        for (int sample = 0; sample < 1000; sample++) {
            require(model.func_188616_a(extended, null, sample) == quads,
                    "steady appearance allocates a new quad list");
        }
        require(((ModuleRackModel) model).cachedCombinations() <= 81,
                "unbounded appearance cache");
    }

    /**
     * Writes the framebuffer to module_rack_<face>_<name>.png in output; a repeated name
     * overwrites the earlier file.
     */
    private static void capture(Minecraft mc, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output,
                "module_rack_" + FACES[direction].func_176610_l() + "_" + name + ".png"));
    }

    /**
     * Every failed expectation ends the run with this prefix, from either thread.
     */
    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("Module Rack live: " + reason);
    }
}
