/*
 * Drives a scripted in-world test, one server tick at a time, of an extender arm whose column
 * passes through a horizontal Large Door. The client thread calls tick, which registers a single
 * Observer on the integrated server's event bus and polls the shared volatile flags. The Observer
 * calls run at the end of each server tick. run advances the static step counter through building
 * the arm, retracting it, placing the door, a blocked extension, an open passage, removing the
 * door and extending again. Any failed require throws; the Observer stores that in failure, and
 * the next tick call rethrows it on the client thread.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Integrated-server check of an extender arm passing through a horizontal Large Door, placed through the ordinary item APIs.
 */
@SideOnly(Side.CLIENT)
public final class HatchArmLiveChecks {
    /**
     * The five extender sections occupy ROOT.func_177981_b(0) through (4). HATCH uses the same
     * call with argument 3, so it is the fourth section's cell. CHEST uses argument 5, the cell
     * one past the last section.
     */
    private static final BlockPos FLOOR = new BlockPos(70, 85, 8);
    private static final BlockPos ROOT = FLOOR.func_177984_a();
    private static final BlockPos CHEST = ROOT.func_177981_b(5);
    private static final BlockPos HATCH = ROOT.func_177981_b(3);
    /**
     * Step 2 lays support blocks at WALL and at its two neighbours offset by z -1 and +1 for the
     * door to be placed against.
     */
    private static final BlockPos WALL = HATCH.func_177985_f(2);
    /**
     * step selects the stage run executes. ticks counts server ticks and is reset to 0 at steps 3
     * and 7, so the 2400-tick bound and the step 4 limit restart from door placement and from door
     * removal.
     */
    private static int step, ticks;
    /**
     * door and root are set in step 2 and read by every later stage; open() dereferences root, so
     * it cannot be used before step 2.
     */
    private static BlockLargeProgrammableDoor door;
    private static TileEntityLargeProgrammableDoor root;
    private static boolean registered;
    /**
     * complete and failure are written on the server thread and read by tick on the client thread,
     * hence volatile; registered is only touched on the client thread.
     */
    private static volatile boolean complete;
    private static volatile Throwable failure;

    private HatchArmLiveChecks() {
    }

    /**
     * Failure messages carry the current step and tick count, so the thrown exception shows where
     * in the sequence the check stopped.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("hatch-arm step=" + step + " tick=" + ticks + ' ' + message);
        }
    }

    /**
     * Closes any open screen, registers the server observer once and reports whether the check has passed.
     */
    public static boolean tick(Minecraft minecraft) {
        if (minecraft.field_71462_r != null) {
            minecraft.func_147108_a(null);
        }
        // The flag keeps repeated client ticks from stacking extra observers, each of which would
        // advance run again within the same server tick.
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(minecraft.func_71401_C()));
            registered = true;
        }
        // A server-side failure is wrapped so the client caller sees both this check's name and
        // the original cause.
        if (failure != null) {
            throw new IllegalStateException("Hatch arm server check", failure);
        }
        return complete;
    }

    /** Advances the check at the end of each integrated server tick. */
    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(TickEvent.ServerTickEvent event) {
            // Only the END phase drives the check, and nothing runs once a result is recorded, so
            // run executes at most once per server tick.
            if (event.phase != TickEvent.Phase.END || complete || failure != null) {
                return;
            }
            try {
                WorldServer world = server.func_71218_a(0);
                // The first connected player acts. With nobody listed, get(0) throws
                // IndexOutOfBoundsException, which the catch records as failure.
                complete = run(world, (EntityPlayerMP) server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError issue) {
                failure = issue;
            }
            if (complete || failure != null) {
                // Unregistering stops further calls once a result exists; registered stays true,
                // so tick never installs a new observer.
                MinecraftForge.EVENT_BUS.unregister(Observer.this);
            }
        }
    }

    /**
     * Returns the controller reported by the tile at ROOT, or null when ROOT holds no
     * GearTileEntity, so later steps can detect a removed or unformed arm.
     */
    private static GearTileEntity arm(WorldServer world) {
        return world.func_175625_s(ROOT) instanceof GearTileEntity
                ? ((GearTileEntity) world.func_175625_s(ROOT)).loadedController() : null;
    }

    /**
     * Settled means four things: the arm sits exactly at the given progress (0 or 1 here, compared
     * with ==), no ArmTransactions lock remains on ROOT, a payload exists, and that payload is
     * materialized.
     */
    private static boolean settled(WorldServer world, GearTileEntity arm, double progress) {
        return arm != null && arm.progress() == progress && !ArmTransactions.locked(world, ROOT)
                && arm.payload() != null && arm.payload().materialized();
    }

    /**
     * Reads the OPEN property of the block state at the door root's position.
     */
    private static boolean open(WorldServer world) {
        return world.func_180495_p(root.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN);
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) {
        GearTileEntity arm = arm(world);
        // Every call counts a tick first, so the 2400th call since the last reset fails. The
        // message includes the arm's progress, target and error to show where it stalled.
        require(++ticks < 2400, "bounded fixture arm=" + (arm == null ? "missing"
                : arm.progress() + " target=" + arm.target() + " error=" + arm.error()));
        // Step 0 runs once: it prepares the player, rewrites the fixture region and builds the arm
        // before any waiting stage.
        if (step == 0) {
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(FLOOR.func_177958_n() - 4,
                    FLOOR.func_177956_o() + 3, FLOOR.func_177952_p() - 6, 0F, 0F);
            // Every cell of the box from FLOOR offset (-6, 0, -6) to (6, 9, 14) is rewritten.
            // Cells at FLOOR's height get one block state and all others get another, wiping
            // leftovers from earlier runs.
            for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-6, 0, -6),
                    FLOOR.func_177982_a(6, 9, 14))) {
                world.func_180501_a(at, at.func_177956_o() == FLOOR.func_177956_o()
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
            }
            // Sections are placed through the ItemBlock path for n from 0 to 4, giving a
            // five-section column whose fourth cell is HATCH; any refused placement fails with its
            // index.
            for (int n = 0; n < 5; ++n) {
                require(((ItemBlock) Item.func_150898_a(GearRegistry.GEAR_EXTENDER)).placeBlockAt(
                        new ItemStack(GearRegistry.GEAR_EXTENDER), player, world,
                        ROOT.func_177981_b(n), EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                        GearRegistry.GEAR_EXTENDER.func_176223_P()), "Extender section " + n);
            }
            // The chest sits at CHEST, past the top section; later steps check it is still there
            // after each extension.
            world.func_180501_a(CHEST, Blocks.field_150486_ae.func_176223_P(), 3);
            // The direct cast means a non-gear tile at ROOT throws ClassCastException, which the
            // Observer records as failure.
            GearTileEntity built = (GearTileEntity) world.func_175625_s(ROOT);
            built.operator(player);
            // rebuild must succeed for the column to form; otherwise its error text is reported.
            require(built.rebuild(), "Extender forms " + built.error());
            step = 1;
        } else {
            // From step 1 on, arm() must still find a controller, so losing the arm at any stage
            // fails at once.
            require(arm != null, "arm owner remains installed");
            if (step == 1) {
                // Stage 1 waits for the formed arm to become operational, then retracts it so the
                // door can be placed over the retracted column.
                if (!arm.isOperational()) {
                    return false;
                }
                arm.operator(player);
                arm.target(false);
                step = 2;
            } else if (step == 2) {
                // Progress is compared with 0F widened to 0.0, so the arm must land exactly at the
                // retracted end.
                if (!settled(world, arm, 0F)) {
                    return false;
                }
                // After retraction HATCH must still hold a GearBlock that the arm does not
                // currently occupy; this is the hidden section the door is placed over.
                require(world.func_180495_p(HATCH).func_177230_c() instanceof GearBlock
                        && !arm.occupiesNow(HATCH), "retracted arm leaves a hidden section in the hatch row");
                for (int z = -1; z <= 1; ++z) {
                    world.func_180501_a(WALL.func_177982_a(0, 0, z), Blocks.field_150348_b.func_176223_P(), 3);
                }
                // The door block is looked up by registry name and cast; a different block under
                // that name throws ClassCastException.
                door = (BlockLargeProgrammableDoor) Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", "large_programmable_door"));
                ItemStack stack = new ItemStack(door);
                player.func_184611_a(EnumHand.MAIN_HAND, stack);
                // The door item is used against WALL on its EAST face through the normal item
                // path, with the first hit coordinate at 1F; SUCCESS is required.
                require(stack.func_77973_b().func_180614_a(player, world, WALL, EnumHand.MAIN_HAND,
                        EnumFacing.EAST, 1F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                        "horizontal door placed over the retracted arm");
                // Emptying the main hand keeps the door stack out of later player actions.
                player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Resolving the root from HATCH proves the door covers the hatch row; it must also
                // be horizontal, complete and closed.
                root = door.root(world, HATCH);
                require(root != null && root.isHorizontal() && door.complete(world, root)
                        && !open(world), "closed horizontal door spans the column");
                step = 3;
                // Resetting ticks starts the 5-tick wait in step 3 and the 300-tick limit in step
                // 4 from door placement.
                ticks = 0;
            } else if (step == 3) {
                // Waits at least five ticks after placement, and until the arm reports operational
                // again.
                if (!arm.isOperational() || ticks < 5) {
                    return false;
                }
                // The column must still count five sections, while HATCH, now covered by the door,
                // is not listed as a member.
                require(arm.assembly().columnHeight() == 5 && !arm.members().contains(HATCH),
                        "door cell keeps the column without becoming a member");
                arm.operator(player);
                arm.target(true);
                step = 4;
            } else if (step == 4) {
                // The error text is matched in either capitalisation. Once blocked, the door must
                // still stand closed at HATCH before it is opened and extension is retried.
                if (arm.error().contains("blocked") || arm.error().contains("Blocked")) {
                    require(world.func_180495_p(HATCH).func_177230_c() == door && !open(world),
                            "blocked arm leaves the closed door intact");
                    // Calling the door's toggle with true on the root position must leave it open,
                    // as open() confirms.
                    door.func_176512_a(world, root.func_174877_v(), true);
                    require(open(world), "open the door");
                    arm.operator(player);
                    arm.target(true);
                    step = 5;
                } else {
                    // Until the blocked error appears, fewer than 300 ticks since door placement
                    // are allowed.
                    require(ticks < 300, "closed door blocks extension error=" + arm.error() + " progress=" + arm.progress());
                }
            } else if (step == 5) {
                if (!settled(world, arm, 1F)) {
                    return false;
                }
                require(world.func_180495_p(CHEST).func_177230_c() == Blocks.field_150486_ae,
                        "chest extends through the open door");
                require(ArmPassages.occupied(world, HATCH), "extended arm reaches into the door cell");
                // Asking the door to close while the arm occupies HATCH must leave it open.
                // removedByPlayer must also return false, so the extended arm pins the door.
                door.func_176512_a(world, root.func_174877_v(), false);
                require(open(world), "door refuses to close on the extended arm");
                require(!door.removedByPlayer(world.func_180495_p(HATCH), world, HATCH, player, false),
                        "door refuses breaking on the extended arm");
                arm.operator(player);
                arm.target(false);
                step = 6;
            } else if (step == 6) {
                if (!settled(world, arm, 0F)) {
                    return false;
                }
                // Once the arm is retracted, the same close call must succeed, and the door root
                // is then removed from the world.
                door.func_176512_a(world, root.func_174877_v(), false);
                require(!open(world), "door closes once the arm is retracted");
                world.func_175698_g(root.func_174877_v());
                step = 7;
                // Resetting ticks makes step 7 wait five ticks after removal.
                ticks = 0;
            } else if (step == 7) {
                if (ticks < 5) {
                    return false;
                }
                // After removal HATCH must hold a GearBlock again. The step then waits until the
                // arm is operational with all five sections counted before extending.
                require(world.func_180495_p(HATCH).func_177230_c() instanceof GearBlock,
                        "removing the door restores the arm section");
                if (!arm.isOperational() || arm.assembly().columnHeight() != 5) {
                    return false;
                }
                arm.operator(player);
                arm.target(true);
                step = 8;
            } else if (step == 8) {
                if (!settled(world, arm, 1F)) {
                    return false;
                }
                require(world.func_180495_p(CHEST).func_177230_c() == Blocks.field_150486_ae,
                        "restored arm extends normally");
                // joinByEdges throws on any failure, so the PASS line and true are reached only
                // when the door joining also holds.
                joinByEdges(world, player);
                System.out.println("[evmevel] hatch-arm PASS placed over retracted sections/closed blocks"
                        + "/open passes/held open while extended/closes when retracted/section restored"
                        + "/edge clicks join 2x2");
                return true;
            } else {
                // An unknown step never completes; the tick bound eventually fails it.
                return false;
            }
        }
        return false;
    }

    /** Places four doors by clicking edges and checks that they join into a single 2x2 group. */
    private static void joinByEdges(WorldServer world, EntityPlayerMP player) {
        // This fixture sits at FLOOR offset (-6, 1, 10) with its own support row, apart from the
        // arm column.
        BlockPos origin = FLOOR.func_177982_a(-6, 1, 10);
        EnumFacing front = EnumFacing.SOUTH;
        EnumFacing width = front.func_176735_f();
        // Nine support blocks, for x from -1 to 7 along width, form a row under the four door
        // placements.
        for (int x = -1; x < 8; ++x) {
            world.func_180501_a(origin.func_177967_a(width, x).func_177977_b(),
                    Blocks.field_150348_b.func_176223_P(), 3);
        }
        // One stack of four doors feeds all four placements from the main hand.
        ItemStack stack = new ItemStack(door, 4);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        // The player's yaw is saved, set from front so every placement uses the same heading, and
        // restored after the fourth placement.
        float yaw = player.field_70177_z;
        player.field_70177_z = front.func_176734_d().func_185119_l();
        require(stack.func_77973_b().func_180614_a(player, world, origin.func_177972_a(width)
                .func_177977_b(), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                == EnumActionResult.SUCCESS, "first door");
        // The first door's root is resolved from origin; it is later used to read the joined
        // group.
        TileEntityLargeProgrammableDoor first = door.root(world, origin);
        require(first != null, "first door root");
        // The second, third and fourth clicks target cells offset from origin along width and
        // vertically, matching their beside, above and above-the-second messages; each must return
        // SUCCESS.
        require(stack.func_77973_b().func_180614_a(player, world, origin.func_177967_a(width, 2)
                .func_177984_a(), EnumHand.MAIN_HAND, width, 0.5F, 0.5F, 0.5F)
                == EnumActionResult.SUCCESS, "edge click places the second door beside");
        require(stack.func_77973_b().func_180614_a(player, world, origin.func_177972_a(width)
                .func_177981_b(2), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                == EnumActionResult.SUCCESS, "edge click places the third door above");
        require(stack.func_77973_b().func_180614_a(player, world, origin.func_177967_a(width, 4)
                .func_177981_b(2), EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F)
                == EnumActionResult.SUCCESS, "edge click places the fourth door above the second");
        player.field_70177_z = yaw;
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // The group read from the first door must report 2 columns, 2 rows and 4 members.
        LargeDoorJoin.Group<TileEntityLargeProgrammableDoor> group = first.joinedGroup();
        require(group.columns == 2 && group.rows == 2 && group.members.size() == 4,
                "four edge-placed doors join as 2x2 columns=" + group.columns + " rows=" + group.rows);
        // Each member must return the same anchor object, compared by reference, so no door
        // resolves to a separate group.
        for (TileEntityLargeProgrammableDoor member : group.members) {
            require(member.joinedGroup().anchor == group.anchor,
                    "every member resolves the same group");
        }
    }
}
