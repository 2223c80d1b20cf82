/*
 * Runs a tick-driven integrated-server check in which two joined wall-mounted swing arms carry a
 * payload through a horizontal Large Door. The client thread calls tick, which registers one
 * Observer and polls the volatile complete and failure flags. The Observer calls run at the end of
 * each server tick. run steps a static counter through building the fixture, a stroke refused by
 * the closed door, a stroke through the opened door and a reverse stroke. While the payload moves
 * in steps 3 and 4, its boxes are tested against a thin aperture slab at the door's leaf plane,
 * and the recorded crossings are required when each stroke ends.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Verifies a wall-mounted arm passing through a horizontal Large Door on the integrated server.
 */
@SideOnly(Side.CLIENT)
public final class HorizontalDoorArmLiveChecks {
    /**
     * HATCH at ROOT offset (3, 2, 0) lies in the span the payload travels; SUPPORT at (5, 2, 0) is
     * the cell the door item is used against.
     */
    private static final BlockPos ROOT = new BlockPos(8, 85, 8);
    private static final BlockPos HATCH = ROOT.func_177982_a(3, 2, 0);
    private static final BlockPos SUPPORT = ROOT.func_177982_a(5, 2, 0);
    private static final EnumFacing MOUNT = EnumFacing.EAST;
    private static final EnumFacing HATCH_FACING = EnumFacing.WEST;
    /**
     * ticks is never reset, so the 450-tick bound covers the whole sequence.
     */
    private static int step, ticks;
    /**
     * This is the progress at which the closed door refused the stroke; step 2 records it and step
     * 3 compares against it.
     */
    private static double refusedPhase;
    private static TileEntityLargeProgrammableDoor hatch;
    private static BlockLargeProgrammableDoor door;
    /**
     * aperture and leafPlane are computed once in step 0 from the placed door. outboundCrossing
     * and returnCrossing only ever turn true, accumulating across the ticks of steps 3 and 4.
     */
    private static AxisAlignedBB aperture;
    private static double leafPlane;
    private static boolean outboundCrossing, returnCrossing;
    private static boolean registered;
    private static volatile boolean complete;
    private static volatile Throwable failure;

    private HorizontalDoorArmLiveChecks() {
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("horizontal-door arm step=" + step + " tick=" + ticks + ' ' + message);
        }
    }

    /** Runs on the client thread and registers an observer on the integrated server. */
    public static boolean tick(Minecraft minecraft) {
        if (minecraft.field_71462_r != null) {
            minecraft.func_147108_a(null);
        }
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(minecraft.func_71401_C()));
            registered = true;
        }
        if (failure != null) {
            throw new IllegalStateException("Horizontal Large Door arm server check", failure);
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
            if (event.phase == TickEvent.Phase.END && !complete && failure == null) {
                try {
                    // The first connected player acts; an empty list throws and is recorded as
                    // failure.
                    complete = run(server.func_71218_a(0),
                            (EntityPlayerMP) server.func_184103_al().func_181057_v().get(0));
                } catch (RuntimeException | LinkageError issue) {
                    failure = issue;
                }
                if (complete || failure != null) {
                    MinecraftForge.EVENT_BUS.unregister(Observer.this);
                }
            }
        }
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) {
        // The cast has no type test: a different tile at ROOT throws ClassCastException, which is
        // recorded as failure, while an empty cell gives null.
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT);
        // Counted before any step runs, so the 450th call fails with the arm's progress and error.
        require(++ticks < 450, "motion timeout, arm=" + (arm == null ? "missing"
                : arm.progress() + " " + arm.error()));
        if (step == 0) {
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(ROOT.func_177958_n() + 2,
                    ROOT.func_177956_o() + 1, ROOT.func_177952_p() - 3, 0F, 0F);
            // Every cell from ROOT offset (-3, -3, -4) to (9, 7, 5) is cleared before building,
            // removing leftovers from earlier runs.
            for (BlockPos position : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -3, -4),
                    ROOT.func_177982_a(9, 7, 5))) {
                world.func_175698_g(position);
            }
            /* Two joined arms on adjacent rows, each carrying a diamond block payload. */
            for (int z = 0; z < 2; ++z) {
                BlockPos root = ROOT.func_177970_e(z);
                // This block is the wall support the first section mounts on; step 4 checks that
                // it is unchanged after reversal.
                world.func_180501_a(root.func_177976_e(), Blocks.field_150348_b.func_176223_P(), 3);
                ItemStack sections = new ItemStack(GearRegistry.GEAR_SWING_ARM, 4);
                // Settings start from a fresh GearTileEntity's defaults and are written onto the
                // stack's tag. Every section placed from this stack therefore carries joining
                // within range 3 and the listed direction and hinge values.
                NBTTagCompound settings = new GearTileEntity().settings();
                settings.func_74757_a("JoinArms", true);
                settings.func_74768_a("JoinRange", 3);
                settings.func_74768_a("Direction", 1);
                settings.func_74768_a("KinkDirection", 1);
                settings.func_74757_a("MiddleHinge", false);
                settings.func_74768_a("HingeMode", 0);
                sections.func_77983_a("ModularGearSettings", settings);
                player.func_184611_a(EnumHand.MAIN_HAND, sections);
                // Four sections are placed against successive cells along the row starting at x -
                // 1; each placement must succeed.
                for (int x = 0; x < 4; ++x) {
                    place(world, player, root.func_177965_g(x - 1), MOUNT, "Rotating Arm section");
                }
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150484_ah));
                // The payload block's cell must stay empty during motion and must hold this block
                // again after reversal.
                place(world, player, root.func_177965_g(3), MOUNT, "joined platform payload");
            }
            for (int z = -1; z <= 1; ++z) {
                world.func_180501_a(SUPPORT.func_177970_e(z), Blocks.field_150348_b.func_176223_P(), 3);
            }
            door = (BlockLargeProgrammableDoor) Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", "large_programmable_door"));
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(door));
            place(world, player, SUPPORT, HATCH_FACING, "horizontal Large Door");
            hatch = door.root(world, HATCH);
            require(hatch != null && hatch.isHorizontal(), "door root");
            // configure and setPlacementDepth set the door's behaviour before any stroke; their
            // arguments are used as given.
            hatch.configure(23, 1, false, 2, true, true, false, 0, false);
            hatch.setPlacementDepth(0);
            // The leaf plane sits 0.0625 above the bottom of the hatch state's bounding box in
            // world coordinates; for example, a box starting at 0 with HATCH at y 87 gives
            // 87.0625.
            leafPlane = world.func_180495_p(HATCH).func_185900_c(world, HATCH).field_72338_b + HATCH.func_177956_o() + 0.0625D;
            // aperture is a slab 0.0002 thick around that plane. With ROOT at (8, 85, 8) it spans
            // x 10 to 13 and z 7 to 10, so any payload box reaching the plane over the hatch
            // intersects it.
            aperture = new AxisAlignedBB(ROOT.func_177958_n() + 2, leafPlane - 0.0001D,
                    ROOT.func_177952_p() - 1, ROOT.func_177958_n() + 5, leafPlane + 0.0001D,
                    ROOT.func_177952_p() + 2);
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            step = 1;
        } else {
            // Every later tick requires the arm, plus the same complete door instance at HATCH.
            require(arm != null && door.root(world, HATCH) == hatch && door.complete(world, hatch),
                    "door and arm owners remain installed");
            if (step == 1) {
                // Waits for both arms to join into two columns, checks the four-section height and
                // mount face, then clicks ROOT to start a stroke.
                if (arm.isOperational() && arm.columns().size() == 2) {
                    require(arm.assembly().columnHeight() == 4 && arm.mountDirection() == MOUNT,
                            "joined wall-mounted geometry");
                    click(world, player, ROOT, EnumFacing.WEST);
                    step = 2;
                }
                return false;
            } else if (step == 2) {
                // The error must contain this exact phrase; until it does, the step keeps waiting.
                if (!arm.error().contains("Motion blocked")) {
                    return false;
                }
                // The refusal must happen mid-stroke with the door still closed, and the in-motion
                // payload must carry both captured cells.
                require(arm.progress() > 0D && arm.progress() < 1D
                        && !world.func_180495_p(HATCH).func_177229_b(BlockVandorDoor.OPEN),
                        "closed door blocks an in-progress stroke");
                refusedPhase = arm.progress();
                require(arm.payload() != null && !arm.payload().materialized()
                        && arm.payload().blocks.cells.size() == 2, "blocked arm retains the entire captured surface");
                // Activating the hatch cell from above must open the whole door.
                click(world, player, HATCH, EnumFacing.UP);
                require(world.func_180495_p(HATCH).func_177229_b(BlockVandorDoor.OPEN), "open hatch by its member");
                step = 3;
                return false;
            }
            /* Record whether any moving payload box crosses the door's leaf plane. */
            if ((step == 3 || step == 4) && arm.payload() != null && !arm.payload().materialized()) {
                // One box intersecting the aperture marks this tick as crossing; the OR keeps the
                // flag true for the rest of the stroke.
                boolean crossing = false;
                for (AxisAlignedBB box : arm.payload().boxes(arm, arm.progress())) {
                    if (box.func_72326_a(aperture)) {
                        crossing = true;
                    }
                }
                if (step == 3) {
                    outboundCrossing |= crossing;
                } else {
                    returnCrossing |= crossing;
                }
                // While the payload moves, both original source cells must be empty, so the
                // payload never coexists with a placed copy.
                require(world.func_175623_d(ROOT.func_177965_g(4))
                        && world.func_175623_d(ROOT.func_177965_g(4).func_177968_d()),
                        "captured surface has no duplicate native source");
            }
            if (step == 3) {
                // Step 3 ends when the stroke comes to rest at progress 0 with no ArmTransactions
                // lock.
                if (arm.progress() != 0D || ArmTransactions.locked(world, ROOT)) {
                    return false;
                }
                // refusedPhase must exceed the final progress of 0, the outbound crossing must
                // have been seen, and both cells must remain in the payload.
                require(outboundCrossing && refusedPhase > arm.progress()
                        && arm.payload() != null && arm.payload().blocks.cells.size() == 2,
                        "opened hatch passes the complete surface; crossing=" + outboundCrossing
                        + " phase=" + arm.progress() + " refused=" + refusedPhase
                        + " payload=" + (arm.payload() == null ? "missing"
                        : arm.payload().blocks.cells.size() + " materialized=" + arm.payload().materialized())
                        + " error=" + arm.error());
                click(world, player, ROOT, EnumFacing.WEST);
                step = 4;
            } else {
                // Every step other than 3 lands here and waits for progress 1, no lock and a
                // materialized payload.
                if (arm.progress() != 1D || ArmTransactions.locked(world, ROOT)
                        || arm.payload() == null || !arm.payload().materialized()) {
                    return false;
                }
                // returnCrossing must be set, and placedCells and matchesPlaced must report both
                // cells placed as captured.
                require(returnCrossing && arm.payload().placedCells(arm).size() == 2
                        && arm.payload().matchesPlaced(arm), "reverse restores each original surface once");
                for (int z = 0; z < 2; ++z) {
                    require(world.func_180495_p(ROOT.func_177965_g(4).func_177970_e(z)).func_177230_c()
                            == Blocks.field_150484_ah
                            && world.func_180495_p(ROOT.func_177976_e().func_177970_e(z)).func_177230_c()
                            == Blocks.field_150348_b, "source surface and wall support restored");
                }
                System.out.println("[evmevel] horizontal-door-arm PASS closed obstruction/open passage"
                        + "/joined surface/real world ticks/journals/reversal");
                return true;
            }
        }
        return false;
    }

    private static void place(WorldServer world, EntityPlayerMP player, BlockPos support, EnumFacing face, String kind) {
        // Uses the player's main-hand stack against the given face of support, hitting its centre;
        // anything but SUCCESS fails with the kind and position.
        require(player.func_184614_ca().func_179546_a(player, world, support,
                EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                "normal item placement of " + kind + " against " + support);
    }

    private static void click(WorldServer world, EntityPlayerMP player, BlockPos position, EnumFacing face) {
        // Calls the block's activation as a player click on the given face; a false return fails
        // the check.
        require(world.func_180495_p(position).func_177230_c().func_180639_a(world, position,
                world.func_180495_p(position), player, EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F),
                "normal block activation at " + position);
    }
}
