/*
 * Builds a large canopy at a fixed spot, opens it until its helper cells are released, then checks
 * two refused deeper resizes and two reloads from a closed snapshot. The first resize is tried in
 * Adventure mode, and the second with a block placed in a cell the deeper shape would add. Both
 * must be refused with every affected cell's block state and tile NBT unchanged. Each reload must
 * either reacquire the helpers or wait open until an obstacle is removed. advance moves the
 * fixture one tick at a time, and clear empties the test box before and after. The outer finally
 * restores the actor's game mode, held item and position and the world time even if a check
 * throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;

/** Live rejection and retry evidence for released large-canopy helper reservations. */
final class CanopyReservationRuntimeChecks {
    /**
     * Fixed origin for every fixture position; clear empties a box around it.
     */
    private static final BlockPos POS = new BlockPos(-180, 110, 180);

    /**
     * Throws on the first failed check, which aborts run but still reaches its finally.
     */
    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("canopy released reservations: " + text);
    }

    /**
     * Actor and world state are captured before the try so the finally can put them back.
     */
    static void run(World world, EntityPlayerMP actor) {
        Vec3d before = actor.func_174791_d();
        GameType game = actor.field_71134_c.func_73081_b();
        ItemStack held = actor.func_184614_ca().func_77946_l();
        long time = world.func_82737_E();
        try {
            // Clearing first stops leftovers from an earlier run from counting as foreign blocks.
            clear(world);
            BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
            LargeCanopySettings settings = new LargeCanopySettings();
            // Depth 24 is the starting shape; the resize below raises it to 40 so the shell covers
            // new cells.
            settings.depth = 24; settings.scale = 50; settings.hinge = 2; settings.openable = true;
            ItemStack stack = new ItemStack(block);
            NBTTagCompound item = new NBTTagCompound();
            settings.write(item);
            stack.func_77982_d(item);
            IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH);
            world.func_180501_a(POS, state, 3);
            // Called with the configured stack so placement sees the settings written into its
            // NBT; the placer argument is null.
            block.func_180633_a(world, POS, state, null, stack);
            TileEntityCanopy root = TileEntityCanopy.at(world, POS);
            // 24 ticks must be enough to reach exactly progress 1F, as the next check demands.
            root.toggle(); advance(world, root, 24);
            require(root.progress == 1F && root.hasReleasedCells(), "opened fixture has physically released helpers");

            // Place the actor beside the canopy with an empty hand before trying a deeper shape.
            actor.func_70107_b(POS.func_177958_n() + .5, POS.func_177956_o() + 2, POS.func_177952_p() - 2);
            actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            LargeCanopySettings next = new LargeCanopySettings();
            // The NBT round trip makes next equal to the root's current settings, so depth is the
            // only change.
            NBTTagCompound config = new NBTTagCompound(); root.large.write(config); next.read(config);
            next.depth = 40;
            // Affected cells are the current cells, the cells of the deeper shell and one foreign
            // block; each gets a state and tile snapshot.
            Set<BlockPos> affected = new HashSet<>(root.cells());
            affected.addAll(LargeCanopyOwnership.shellCells(block, POS, root.facing(), next, root.centeredPlacement));
            BlockPos foreign = POS.func_177985_f(4);
            world.func_180501_a(foreign, Blocks.field_150340_R.func_176223_P(), 3); affected.add(foreign);
            Map<BlockPos, IBlockState> states = new HashMap<>();
            Map<BlockPos, NBTTagCompound> tiles = new HashMap<>();
            for (BlockPos cell : affected) {
                states.put(cell, world.func_180495_p(cell));
                TileEntity tile = world.func_175625_s(cell);
                // Cells without a tile store null, so the later Objects.equals compares null with
                // null.
                tiles.put(cell, tile == null ? null : tile.func_189515_b(new NBTTagCompound()));
            }
            // Adventure mode is set only around apply; the inner finally restores the saved mode
            // even if apply throws.
            actor.func_71033_a(GameType.ADVENTURE);
            try {
                require(!LargeCanopyOwnership.apply(root, actor, next), "uneditable Adventure geometry change is denied");
            } finally {
                actor.func_71033_a(game);
            }
            for (BlockPos cell : affected) {
                TileEntity tile = world.func_175625_s(cell);
                require(states.get(cell).equals(world.func_180495_p(cell)) && Objects.equals(tiles.get(cell),
                        tile == null ? null : tile.func_189515_b(new NBTTagCompound())),
                        "denied resize preserves released helpers, source NBT and foreign blocks at " + cell);
            }
            require(root.hasReleasedCells(), "denied shape edit does not reacquire any open helper");

            // A foreign block in a newly covered cell must make the resize fail without side effects.
            BlockPos extension = affected.stream().filter(cell -> !root.cells().contains(cell)
                    && !cell.equals(foreign) && world.func_175623_d(cell)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("missing expanded footprint fixture"));
            world.func_180501_a(extension, Blocks.field_150484_ah.func_176223_P(), 3);
            // The snapshot is updated so the comparison expects the new block, with no tile, in
            // that cell.
            states.put(extension, world.func_180495_p(extension)); tiles.put(extension, null);
            require(!LargeCanopyOwnership.apply(root, actor, next), "foreign block in expanded footprint refuses resize");
            for (BlockPos cell : affected) {
                TileEntity tile = world.func_175625_s(cell);
                require(states.get(cell).equals(world.func_180495_p(cell)) && Objects.equals(tiles.get(cell),
                        tile == null ? null : tile.func_189515_b(new NBTTagCompound())),
                        "obstructed expansion preserves old released ownership before restore at " + cell);
            }
            // Removes the obstruction so the reload phases start without it.
            world.func_175698_g(extension);

            // Reload the root from a closed snapshot while its helpers are still released.
            NBTTagCompound closed = root.func_189515_b(new NBTTagCompound());
            // Forcing Open false, Progress 0 and no waiting produces a closed-looking save
            // although the helpers are still released.
            closed.func_74757_a("Open", false); closed.func_74776_a("Progress", 0); closed.func_74757_a("CanopyWaitingForReservations", false);
            root.func_145839_a(closed); root.onLoad();
            // With a clear footprint, two ticks must be enough to reacquire every helper.
            advance(world, root, 2);
            require(root.progress == 0F && !root.hasReleasedCells() && !root.waitingForReservations, "parked closed released snapshot reacquires clear footprint");
            // Each cell must resolve to a canopy tile whose owner is this exact root instance.
            for (BlockPos cell : root.cells()) require(TileEntityCanopy.at(world, cell) != null && TileEntityCanopy.at(world, cell).owner() == root,
                    "restored parked helper retains exact owner at " + cell);
            root.toggle(); advance(world, root, 24);
            require(root.progress == 1F && root.hasReleasedCells(), "blocked parked fixture opens and releases again");
            // The blocker sits on a released cell that passes the same world test used for the
            // extension.
            BlockPos blocker = root.cells().stream().filter(cell -> root.isReleasedCell(cell) && world.func_175623_d(cell))
                    .findFirst().orElseThrow(() -> new IllegalStateException("missing released obstruction fixture"));
            world.func_180501_a(blocker, Blocks.field_150484_ah.func_176223_P(), 3);
            closed = root.func_189515_b(new NBTTagCompound());
            closed.func_74757_a("Open", false); closed.func_74776_a("Progress", 0); closed.func_74757_a("CanopyWaitingForReservations", false);
            root.func_145839_a(closed); root.onLoad();
            advance(world, root, 24);
            // Blocked, the root must end at progress 1 and be waiting, with targetOpen false:
            // open, but wanting to close.
            require(root.progress == 1F && root.waitingForReservations && !root.targetOpen, "blocked parked closed snapshot returns to a safe open waiting pose");
            require(world.func_180495_p(blocker).func_177230_c() == Blocks.field_150484_ah
                    && world.func_180495_p(foreign).func_177230_c() == Blocks.field_150340_R,
                    "parked recovery never overwrites foreign blocks");
            // 64 ticks after the blocker is removed, the root must be fully closed with its
            // helpers restored.
            world.func_175698_g(blocker); advance(world, root, 64);
            require(root.progress == 0F && !root.waitingForReservations && !root.hasReleasedCells(), "clearing parked obstacle wakes close and fully restores helpers");
            require(world.func_180495_p(foreign).func_177230_c() == Blocks.field_150340_R, "successful retry preserves unrelated foreign block");
            System.out.println("[evmevel][reprolab] canopy-released-reservation PASS denied-shape-edit-exact-snapshot no-reacquire-before-permission parked-closed-NBT air-reacquire foreign-block-safe-wait removal-retry");
        } finally {
            actor.func_71033_a(game);
            actor.func_184611_a(EnumHand.MAIN_HAND, held);
            clear(world);
            world.func_82738_a(time);
            actor.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
        }
    }

    /**
     * Each tick advances world time by one, calls CanopyPreparationRuntimeChecks.await on the
     * root, then runs the root's tick.
     */
    private static void advance(World world, TileEntityCanopy root, int ticks) {
        for (int i = 0; i < ticks; i++) {
            world.func_82738_a(world.func_82737_E() + 1L);
            CanopyPreparationRuntimeChecks.await(root);
            root.func_73660_a();
        }
    }

    /**
     * The box spans offsets -7..9, -3..13 and -4..8, which is 17 × 17 × 13 = 3757 positions around
     * POS.
     */
    private static void clear(World world) {
        for (BlockPos cell : BlockPos.func_177980_a(POS.func_177982_a(-7, -3, -4), POS.func_177982_a(9, 13, 8))) {
            world.func_175726_f(cell); world.func_175698_g(cell);
        }
    }
}
