/*
 * Runs a live end-to-end fixture in the integrated server, started and polled from the client.
 * tick, called repeatedly on the client, hides any open screen, registers one Observer on the
 * Forge event bus, rethrows any server-side failure and reports completion. The Observer calls run
 * at the end of each server tick once a player is online, using dimension 0 and the first player.
 * run is a step machine kept in static fields: it builds the arm and Surface, retracts it,
 * installs and opens the door, moves the Surface up and down through it, then closes the door.
 */
package com.evmevel.gear;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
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

/** A 3x3 Surface passes an open horizontal door in both directions and the door
 * shuts once it has cleared. */
@SideOnly(Side.CLIENT)
public final class DoorSurfaceArmLiveChecks {
    /**
     * Fixed layout: FLOOR at (70, 85, 40), ROOT at y 86, HATCH at y 89, TOP at y 91, and WALL two
     * blocks west of HATCH at (68, 89, 40).
     */
    private static final BlockPos FLOOR = new BlockPos(70, 85, 40);
    private static final BlockPos ROOT = FLOOR.func_177984_a();
    private static final BlockPos TOP = ROOT.func_177981_b(5);
    private static final BlockPos HATCH = ROOT.func_177981_b(3);
    private static final BlockPos WALL = HATCH.func_177985_f(2);

    /**
     * step selects the stage of run; ticks counts run calls and is reset to 0 when a timed stage
     * begins.
     */
    private static int step, ticks;
    private static BlockPos retracted;
    private static BlockLargeProgrammableDoor door;
    private static TileEntityLargeProgrammableDoor root;
    private static boolean registered;
    /**
     * These two are written on the server thread and read by tick on the client thread, hence
     * volatile.
     */
    private static volatile boolean complete;
    private static volatile Throwable failure;

    private DoorSurfaceArmLiveChecks() {}

    public static boolean tick(final Minecraft mc) {
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new Observer(mc.func_71401_C()));
            registered = true;
        }
        // A stored server error is wrapped and rethrown here so it surfaces in the client's
        // polling loop.
        if (failure != null) throw new IllegalStateException("Door surface arm server check", failure);
        return complete;
    }

    @SideOnly(Side.CLIENT)
    public static final class Observer {
        private final MinecraftServer server;

        private Observer(final MinecraftServer server) {
            this.server = server;
        }

        @SubscribeEvent
        public void tick(final TickEvent.ServerTickEvent event) {
            // Waits until a player is connected, and does nothing more once a result or an error
            // is set.
            if (event.phase != TickEvent.Phase.END || complete || failure != null
                    || server.func_184103_al().func_181057_v().isEmpty()) return;
            try {
                complete = run(server.func_71218_a(0), server.func_184103_al().func_181057_v().get(0));
            } catch (RuntimeException | LinkageError error) {
                failure = error;
            }
            // Unregistering after the first result stops run from being called again.
            if (complete || failure != null) MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    /**
     * Every failure message carries the step, the tick count and a snapshot of the arm and door.
     */
    private static void require(
            final boolean value, final String message, final WorldServer world) {
        if (!value) throw new IllegalStateException("door-surface-arm step=" + step
                + " tick=" + ticks + " " + message + " " + state(world));
    }

    /**
     * Null when the tile at ROOT is gone or is not a GearTileEntity.
     */
    private static GearTileEntity arm(final WorldServer world) {
        return world.func_175625_s(ROOT) instanceof GearTileEntity
                ? ((GearTileEntity) world.func_175625_s(ROOT)).loadedController() : null;
    }

    private static boolean settled(final WorldServer world, final GearTileEntity arm,
            final double progress) {
        // Settled needs the exact progress value, no transaction lock at ROOT, and a payload that
        // is materialized.
        return arm != null && arm.progress() == progress && !ArmTransactions.locked(world, ROOT)
                && arm.payload() != null && arm.payload().materialized();
    }

    private static String state(final WorldServer world) {
        GearTileEntity arm = arm(world);
        String value = "arm=" + (arm == null ? "missing" : "progress=" + arm.progress()
                + " target=" + arm.target() + " error=" + arm.error()
                + " payload=" + (arm.payload() == null ? "none"
                : arm.payload().materialized() ? "native" : "captured"));
        if (root != null) value += " door open=" + world.func_180495_p(root.func_174877_v())
                .func_177229_b(BlockVandorDoor.OPEN) + " framed=" + root.isFramed()
                + " panel=" + root.hasPanel();
        return value;
    }

    /** Whether a whole 3x3 layer of Surface blocks sits around the centre. */
    private static boolean surfaceAt(final WorldServer world, final BlockPos centre) {
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            if (!(world.func_180495_p(centre.func_177982_a(x, 0, z)).func_177230_c()
                    instanceof BlockTurntableSurface)) return false;
        return true;
    }

    private static boolean run(final WorldServer world, final EntityPlayerMP player) {
        GearTileEntity arm = arm(world);
        // The counter rises on every call, so steps 0 to 2 together must finish within 2400 calls;
        // later resets restart it, and steps 4 and 5 add their own 300-tick limits.
        require(++ticks < 2400, "bounded fixture", world);
        if (step == 0) {
            player.func_71033_a(GameType.CREATIVE);
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.field_71135_a.func_147364_a(FLOOR.func_177958_n() - 5,
                    FLOOR.func_177956_o() + 4, FLOOR.func_177952_p() - 6, -30.0F, 25.0F);
            // Clears the box from (64, 85, 34) to (76, 94, 46) using flag 2: stone on the floor
            // layer and air above it.
            for (BlockPos at : BlockPos.func_177980_a(FLOOR.func_177982_a(-6, 0, -6), FLOOR.func_177982_a(6, 9, 6)))
                world.func_180501_a(at, at.func_177956_o() == FLOOR.func_177956_o()
                        ? Blocks.field_150348_b.func_176223_P()
                        : Blocks.field_150350_a.func_176223_P(), 2);
            // Five extender sections fill y 86 to 90, so the Surface layer at TOP (y 91) sits
            // directly above the last one.
            for (int n = 0; n < 5; n++) require(((ItemBlock)
                    Item.func_150898_a(GearRegistry.GEAR_EXTENDER)).placeBlockAt(
                    new ItemStack(GearRegistry.GEAR_EXTENDER), player, world, ROOT.func_177981_b(n),
                    EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                    GearRegistry.GEAR_EXTENDER.func_176223_P()), "Extender section " + n, world);
            Block surface = Block.func_149684_b("evmevel:turntable_surface");
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                world.func_180501_a(TOP.func_177982_a(x, 0, z), surface.func_176223_P()
                        .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 3);
            GearTileEntity built = (GearTileEntity) world.func_175625_s(ROOT);
            built.operator(player);
            // The arm is only checked for successful forming here; step 1 waits until it becomes
            // operational.
            require(built.rebuild(), "Extender forms " + built.error(), world);
            step = 1;
            return false;
        }
        require(arm != null, "arm owner remains installed", world);
        if (step == 1) {
            // Step 1 keeps returning false until the arm is operational; target(false) then drives
            // it toward progress 0, which step 2 waits for.
            if (!arm.isOperational()) return false;
            arm.operator(player);
            arm.target(false);
            step = 2;
            return false;
        }
        if (step == 2) {
            if (!settled(world, arm, 0.0)) return false;
            require(arm.payload().placedCells(arm).size() == 9,
                    "the arm carries the whole 3x3 Surface, cells="
                            + arm.payload().placedCells(arm).size(), world);
            // Find the layer where the retracted Surface sits below the hatch row.
            for (int y = 1; y < 3 && retracted == null; y++) {
                // Only offsets 1 and 2 are tried, giving y 87 or 88 below the hatch at y 89; the
                // first full 3x3 layer is kept.
                if (surfaceAt(world, ROOT.func_177981_b(y))) retracted = ROOT.func_177981_b(y);
            }
            require(retracted != null, "retracted Surface sits below the hatch row", world);
            // Three stone blocks at x 68, z 39 to 41 form the wall; the door is then used against
            // its east face at WALL.
            for (int z = -1; z <= 1; z++)
                world.func_180501_a(WALL.func_177982_a(0, 0, z), Blocks.field_150348_b.func_176223_P(), 3);
            door = (BlockLargeProgrammableDoor) Block.field_149771_c.func_82594_a(
                    new ResourceLocation("evmevel",
                            "large_programmable_door"));
            ItemStack stack = new ItemStack(door);
            player.func_184611_a(EnumHand.MAIN_HAND, stack);
            require(stack.func_77973_b().func_180614_a(player, world, WALL, EnumHand.MAIN_HAND,
                    EnumFacing.EAST, 1.0F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                    "horizontal door placed above the retracted Surface", world);
            player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            // The door root is looked up from HATCH and must be horizontal and complete across the
            // column.
            root = door.root(world, HATCH);
            require(root != null && root.isHorizontal() && door.complete(world, root),
                    "horizontal door spans the column", world);
            // Strip the door's frame and panel.
            NBTTagCompound settings = root.itemSettings();
            // Both flags are changed on the door's settings tag and applied back; the next check
            // confirms that both took effect.
            settings.func_74757_a("SpaceFramed", false);
            settings.func_74757_a("SpaceDoorPanel", false);
            root.applyItemSettings(settings);
            require(!root.isFramed() && !root.hasPanel(),
                    "door has no frame and no panel", world);
            door.func_176512_a(world, root.func_174877_v(), true);
            require(world.func_180495_p(root.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN),
                    "door opens", world);
            step = 3;
            // Resetting ticks makes step 3 wait at least five server ticks after the door opens
            // before raising the Surface.
            ticks = 0;
            return false;
        }
        if (step == 3) {
            if (!arm.isOperational() || ticks < 5) return false;
            arm.operator(player);
            arm.target(true);
            step = 4;
            ticks = 0;
            return false;
        }
        if (step == 4) {
            // Any arm error containing "block", in any letter case, counts as the door obstructing
            // the Surface and is checked on every tick of the climb.
            require(!arm.error().toLowerCase().contains("block"),
                    "open door lets the 3x3 Surface through", world);
            if (!settled(world, arm, 1.0)) {
                // The climb gets under 300 ticks, counted from the reset at the end of step 3.
                require(ticks < 300, "Surface reaches the top through the open door", world);
                return false;
            }
            require(surfaceAt(world, TOP), "whole 3x3 Surface above the door", world);
            arm.operator(player);
            arm.target(false);
            step = 5;
            ticks = 0;
            return false;
        }
        if (step == 5) {
            require(!arm.error().toLowerCase().contains("block"),
                    "open door lets the 3x3 Surface back down", world);
            if (!settled(world, arm, 0.0)) {
                require(ticks < 300, "Surface returns through the open door", world);
                return false;
            }
            // The Surface must return to the same layer that step 2 found, not just to any layer.
            require(surfaceAt(world, retracted), "whole 3x3 Surface back below the door", world);
            // Close the door once the Surface is clear.
            door.func_176512_a(world, root.func_174877_v(), false);
            // The door is closed only after the Surface has returned, and the block state must
            // then report it as shut.
            require(!world.func_180495_p(root.func_174877_v()).func_177229_b(BlockVandorDoor.OPEN),
                    "door closes once the Surface is clear", world);
            System.out.println("[evmevel] door-surface-arm PASS 3x3 Surface passes an open"
                    + " unframed panel-less horizontal door both ways/door closes after");
            // Returning true sets complete, which unregisters the Observer and makes tick report
            // success.
            return true;
        }
        // Any other step value does nothing and reports not complete.
        return false;
    }
}
