/*
 * Drives a fixed sequence of saved-world checks for Surface-carrying arms, one step per call of
 * tick from the client thread. Each call first makes any client-side observation, either a scan of
 * the 3x3 source cells or a one-time handoff check once the returned pad is ready on the client.
 * It then hands the result to run on the integrated server thread and blocks until run answers.
 * run loads fixture layouts, moves the arm, asserts pad size and state, and advances the shared
 * static stage and ticks counters. Stages run in the order 0, 1, 2, 4, 3, then 10 through 15;
 * stages below 10 drive the arm at ROTATING and later ones the arm at EXTENDER.
 */
package com.evmevel.gear;

import com.evmevel.client.SurfaceArmHandoffChecks;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-driven saved-world checks for Surface arms on the integrated server. */
@SideOnly(Side.CLIENT)
public final class SurfaceArmWorldChecks {
    /**
     * Current step of the sequence. The server side writes it and the client side reads it to
     * choose what to observe. Steps run 0, 1, 2, 4, 3, 10..15, so numeric order is not step order.
     */
    private static int stage;
    /**
     * Server calls since the last stage change. Every transition resets it to 0, so waits such as
     * ticks < 30 count per stage, and the 600-call limit in run applies to each stage separately.
     */
    private static int ticks;
    /**
     * Set on the client once SurfaceArmHandoffChecks has completed; stage 3 on the server cannot
     * finish until it is true. It is never reset, so the handoff check runs at most once while
     * this class is loaded.
     */
    private static boolean handoffChecked;
    /**
     * Cell of the arm driven by stages 1 to 4; arm() resolves it to its controller.
     */
    private static final BlockPos ROTATING = new BlockPos(1248, 73, -12126);
    private static final BlockPos EXTENDER = new BlockPos(1250, 69, -12138);

    /**
     * The message carries stage and ticks, so the failing step and how long it had waited can be
     * read from the exception alone.
     */
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("surface-arm world stage=" + stage + " tick=" + ticks + ": " + why);
    }

    /** Advances one check step; returns true once every stage has passed. */
    public static boolean tick(Minecraft mc) throws Exception {
        // Game mode and the open screen are reset on every call, before any observation is made.
        mc.field_71442_b.func_78746_a(GameType.CREATIVE);
        mc.func_147108_a(null);
        // Outside stage 4 clear stays true; it only gates progress in stage 4.
        boolean clear = true;
        if (stage == 4) {
            // Scans the 3x3 source pad (x 1242..1244, z -12127..-12125, y 73) as the client world
            // sees it. Any non-empty cell or leftover tile keeps clear false, so the server keeps
            // waiting in stage 4.
            for (int x = 1242; x <= 1244; x++) for (int z = -12127; z <= -12125; z++)
                if (!mc.field_71441_e.func_175623_d(new BlockPos(x, 73, z)) || mc.field_71441_e.func_175625_s(new BlockPos(x, 73, z)) != null)
                    clear = false;
        }
        // Runs while the server is in stage 3, after the arm was sent back. It waits until the
        // client controller reports progress 1.0 with a materialized payload.
        if (stage == 3 && !handoffChecked) {
            TileEntity client = mc.field_71441_e.func_175625_s(ROTATING);
            if (client instanceof GearTileEntity) {
                GearTileEntity root = ((GearTileEntity) client).loadedController();
                if (root != null && root.progress() == 1.0 && root.payload() != null && root.payload().materialized()) {
                    boolean ready = true;
                    // Every surface endpoint cell must hold a TileEntityTurntableSurface whose
                    // appearance is ready; if any cell is not, the check retries on the next call.
                    for (BlockPos p : root.payload().surfaceEndpointCells(root)) {
                        TileEntity t = mc.field_71441_e.func_175625_s(p);
                        if (!(t instanceof TileEntityTurntableSurface)
                                || !((TileEntityTurntableSurface) t).appearanceReady()) ready = false;
                    }
                    if (ready) {
                        SurfaceArmHandoffChecks.run(root);
                        // Set only after run returns without throwing, so a failing handoff check
                        // surfaces from tick instead of being skipped.
                        handoffChecked = true;
                    }
                }
            }
        }
        // Effectively final copy so the lambda can capture it.
        final boolean clientClear = clear;
        // Schedules run on the server thread for world 0 and the first listed player. get() blocks
        // until run returns, so each tick performs exactly one server step. An exception thrown in
        // run reaches the caller wrapped by the future.
        return mc.func_71401_C().func_175586_a(() -> run(
                mc.func_71401_C().func_71218_a(0),
                mc.func_71401_C().func_184103_al().func_181057_v().get(0), clientClear)).get();
    }

    private static void load(WorldServer world, EntityPlayerMP player, String name) throws Exception {
        // Only the directory of the evmevel.armWallFixture path (or its default) is used; the file
        // read from it is arm-surface-<name>.
        Path fixtures = Paths.get(System.getProperty("evmevel.armWallFixture",
                "../fixtures/arm-wall-rotating-2.6.nbt")).getParent();
        NBTTagCompound saved;
        try (InputStream in = Files.newInputStream(fixtures.resolve("arm-surface-" + name + "-2.7.nbt"))) {
            saved = CompressedStreamTools.func_74796_a(in);
        }
        // Cells is read as a list of compound tags (type id 10); each cell holds X, Y, Z, a block
        // Name, Meta and optionally a Tile compound.
        NBTTagList cells = saved.func_150295_c("Cells", 10);
        // Empties the whole box from 1238,65,-12142 to 1259,80,-12120 first, so leftovers of an
        // earlier fixture or earlier checks cannot merge into the loaded layout.
        for (BlockPos p : BlockPos.func_177980_a(new BlockPos(1238, 65, -12142), new BlockPos(1259, 80, -12120))) {
            world.func_175713_t(p);
            world.func_175698_g(p);
        }
        // First pass sets every block; an unknown block name fails through require instead of a
        // null dereference.
        for (int i = 0; i < cells.func_74745_c(); i++) {
            NBTTagCompound cell = cells.func_150305_b(i);
            Block block = Block.func_149684_b(cell.func_74779_i("Name"));
            require(block != null, "saved block available");
            world.func_180501_a(pos(cell), block.func_176203_a(cell.func_74762_e("Meta")), 2);
        }
        // Second pass attaches tiles only after every block of the fixture exists. Each tile is
        // rebuilt from its saved compound, registered at its cell and given onLoad. A gear tile is
        // then bound to the player, and the cell is updated with its unchanged state.
        for (int i = 0; i < cells.func_74745_c(); i++) {
            NBTTagCompound cell = cells.func_150305_b(i);
            if (cell.func_150297_b("Tile", 10)) {
                BlockPos p = pos(cell);
                world.func_175713_t(p);
                TileEntity tile = TileEntity.func_190200_a(world, cell.func_74775_l("Tile"));
                require(tile != null, "saved tile available");
                world.func_175690_a(p, tile);
                tile.onLoad();
                if (tile instanceof GearTileEntity) ((GearTileEntity) tile).operator(player);
                world.func_184138_a(p, world.func_180495_p(p), world.func_180495_p(p), 3);
            }
        }
        // Puts the player into the same creative setup, empty main hand in slot 0, and a fixed
        // position and view for every fixture load.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71069_bz.func_75142_b();
        player.field_71135_a.func_147364_a(1258, 76, -12125, 90, 20);
    }

    private static BlockPos pos(NBTTagCompound cell) {
        // Getters on an NBT compound read a missing key as 0.
        return new BlockPos(cell.func_74762_e("X"), cell.func_74762_e("Y"), cell.func_74762_e("Z"));
    }

    private static GearTileEntity arm(WorldServer world, BlockPos p) {
        // Casts the tile at p, so p must hold a GearTileEntity; the returned controller may be
        // null, which callers check.
        return ((GearTileEntity) world.func_175625_s(p)).loadedController();
    }

    private static boolean run(WorldServer world, EntityPlayerMP player, boolean clientClear) throws Exception {
        // ticks is incremented before the test, so a stage gets at most 599 calls. Calls spent
        // waiting on a lock or a settling delay count too.
        require(++ticks < 600, "bounded saved-world fixture");
        if (stage == 0) {
            // Copier checks run first, then the rotating fixture replaces whatever they left in
            // the box.
            ArmCopifierChecks.run(world, player);
            load(world, player, "rotating");
            stage = 1;
            ticks = 0;
            return false;
        }
        // Stages below 10 drive the rotating arm; 10 onward use the extender fixture loaded at the
        // end of stage 3.
        GearTileEntity arm = arm(world, stage < 10 ? ROTATING : EXTENDER);
        require(arm != null, "saved controller retained");
        // Nothing advances while a transaction holds the arm's position, but the call still counts
        // toward the stage budget.
        if (ArmTransactions.locked(world, arm.func_174877_v())) return false;
        if (stage == 1) {
            if (ticks < 30) return false; // give the loaded fixture time to settle
            // Captures from endpoint 1; the horizontal 3x3 pad must come back as exactly 9 cells.
            ArmPayload.Endpoint endpoint = ArmPayload.endpoint(arm, 1);
            require(endpoint != null, "saved native endpoint");
            ArmPayload found = endpoint.capture(player);
            require(found != null && found.blocks.cells.size() == 9, "horizontal 3x3 pad must capture all 9 Surfaces, got "
                    + (found == null ? 0 : found.blocks.cells.size()));
            // Sets the target to false; stage 2 then waits for progress to reach 0.
            arm.target(false);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            if (arm.progress() != 0) return false;
            require(arm.payload() != null && arm.payload().blocks.cells.size() == 9, "all Surfaces move together");
            // A partial pad may not keep rendering a full-width face over
            // the cells it no longer carries.
            List<VehicleStructure.Cell> partial = new ArrayList<>();
            // Keeps carried cells with local x below 2, two of the three columns; on the 3x3 pad
            // that is 3 x 2 = 6 cells, as the next line requires.
            for (VehicleStructure.Cell cell : arm.payload().blocks.cells) if (cell.pos.func_177958_n() < 2) partial.add(cell);
            require(partial.size() == 6, "partial pad negative control");
            // Display-only view of those 6 cells; every Surface tile in it must lay out as size 1,
            // not the full face.
            VehicleWorld view = new VehicleWorld(world, VehicleStructure.display(partial));
            for (TileEntity tile : view.tiles.values())
                if (tile instanceof TileEntityTurntableSurface)
                    require(((TileEntityTurntableSurface) tile).appearanceLayout().size == 1,
                            "partial carried pad may not draw a stale 3x3 face over missing cells");
            // The server must already show all 9 source cells at y 73 as empty; the client's view
            // is checked separately in stage 4.
            for (int x = 1242; x <= 1244; x++) for (int z = -12127; z <= -12125; z++)
                require(world.func_175623_d(new BlockPos(x, 73, z)),
                        "no native Surface remains beneath the original decal");
            // Wait until the client also sees the source cells cleared
            // before sending the arm back.
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            // Waits for the client scan made in tick; target(true) then sends the arm back, and
            // stage 3 follows.
            if (!clientClear) return false;
            arm.target(true);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            // Needs both the client handoff check and a fully returned, materialized payload.
            if (!handoffChecked || arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized()) return false;
            require(arm.payload().blocks.cells.size() == 9, "all 9 Surfaces return");
            // Replaces the whole box with the extender fixture; stage 10 waits 30 calls before
            // using it.
            load(world, player, "extender");
            stage = 10;
            ticks = 0;
            return false;
        }
        if (stage == 10) {
            if (ticks < 30) return false;
            // The saved supports start with joining disabled, so the controller sees a single
            // column.
            require(!arm.joinEnabled() && arm.columns().size() == 1, "saved four supports are independent");
            arm.target(false);
            stage = 11;
            ticks = 0;
            return false;
        }
        if (stage == 11) {
            if (ticks < 70) return false;
            // After 70 calls the stroke must not have happened. Progress stays 1.0 with the target
            // still set, and the error mentions Join Arms.
            require(arm.progress() == 1.0 && arm.target()
                    && arm.error().contains("Join Arms"), "independent supports refuse safely");
            // Enables JoinArms on the four supports at x 1250/1254 and z -12138/-12134, each
            // through its own controller's settings and configure.
            for (int x : new int[] {1250, 1254}) for (int z : new int[] {-12138, -12134}) {
                GearTileEntity support = arm(world, new BlockPos(x, 69, z));
                NBTTagCompound settings = support.settings();
                settings.func_74757_a("JoinArms", true);
                support.configure(settings);
            }
            stage = 12;
            ticks = 0;
            return false;
        }
        if (stage == 12) {
            if (ticks < 30) return false;
            // With joining enabled, the four matching supports form one arm with 4 columns.
            require(arm.columns().size() == 4, "enabled four matching supports join");
            arm.target(false);
            stage = 13;
            ticks = 0;
            return false;
        }
        if (stage == 13) {
            if (arm.progress() != 0) return false;
            // The joined pad carries 25 cells (5x5) and must hold all of them, materialized, at
            // progress 0.
            require(arm.payload() != null && arm.payload().materialized()
                    && arm.payload().blocks.cells.size() == 25, "joined 5x5 Surface pad retracts intact");
            arm.target(true);
            stage = 14;
            ticks = 0;
            return false;
        }
        if (stage == 14) {
            // Completes when the joined pad is fully back with all 25 cells.
            if (arm.progress() != 1 || arm.payload() == null || !arm.payload().materialized()) return false;
            require(arm.payload().blocks.cells.size() == 25, "joined 5x5 returns intact");
            System.out.println("[evmevel] surface-arm-world PASS saved horizontal 3x3 wall arm all 9 blocks "
                    + "source clearance return; four independent supports safe refusal and joined 5x5 native stroke");
            stage = 15;
            return true;
        }
        // Stages not handled above return false; stage 15 keeps reporting done.
        return stage == 15;
    }

    private SurfaceArmWorldChecks() {}
}
