/*
 * Runs in-world checks that removing a front canopy, especially one forced fully open, leaves
 * nothing behind: no leftover cells, tiles, collision or interaction owners. Blocks the canopy
 * does not own must survive. The main loop places each canopy kind under every mount, hinge and
 * removal variant at one shared base position, harvests it through the player, and asserts on the
 * old footprint and swept volume. It then checks a deployed controlled ramp that overlaps the
 * opened leaf, and an orphaned canopy cell whose anchor is gone. Each stage removes what it placed
 * before the next one starts, and the first failed assertion ends the run with an
 * IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

final class OpenedFrontCanopyRemovalChecks {
    /**
     * Every case is built around this one position; the main loop clears a 25-block cube centred
     * on it, and the orphan check works eight blocks east of it.
     */
    private static final BlockPos BASE = new BlockPos(40, 145, 40);

    /**
     * Every failure message gets the same prefix. Nothing here catches the exception, so the first
     * failed check stops the whole run.
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("opened front removal: " + what);
    }

    static void check(World world, EntityPlayerMP player) {
        // Counts completed cases for the final report; two kinds, four mounts, four hinges and
        // three variants give 96 on a full pass.
        int cases = 0;
        for (String kind : new String[] {"front_canopy_glass", "large_front_canopy_glass"}) {
        for (int mount = 0; mount < 4; mount++)
        for (int hinge = 0; hinge < 4; hinge++)
        for (int variant = 0; variant < 3; variant++) {
            BlockCanopy block = (BlockCanopy) Block
                    .func_149684_b("evmevel:" + kind);
            // The hinge index also picks the block facing from the horizontal facings, so each of
            // the four hinge values pairs with a different facing.
            EnumFacing facing = EnumFacing.field_176754_o[hinge];
            String detail = kind + " mount=" + mount + " hinge=" + hinge + " variant=" + variant;
            // Clear the area so no state carries over from the previous case.
            for (BlockPos cell : BlockPos.func_177980_a(BASE.func_177982_a(-12, -12, -12), BASE.func_177982_a(12, 12, 12))) {
                world.func_175726_f(cell);
                world.func_175698_g(cell);
            }
            IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
            LargeCanopySettings settings = new LargeCanopySettings();
            settings.depth = 32;
            settings.scale = 40;
            settings.mount = mount;
            settings.hinge = hinge;
            settings.openable = true;
            // The settings reach the block only through the item's NBT, so they are written into
            // the stack that the placement callback is given.
            ItemStack stack = new ItemStack(block);
            NBTTagCompound tag = new NBTTagCompound();
            settings.write(tag);
            stack.func_77982_d(tag);
            // Flag 2 sends the change to clients without notifying neighbours; the block's
            // placement callback is then run by hand with the configured stack.
            world.func_180501_a(BASE, state, 2);
            block.func_180633_a(world, BASE, state, null, stack);
            TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
            // The footprint and closed bounds are copied first, so later checks cover every cell
            // the canopy first claimed, even in the variant that shrinks the tile's footprint.
            List<BlockPos> footprint = new ArrayList<BlockPos>(owner.cells());
            AxisAlignedBB closed = owner.selectionBounds();
            // Both animation values and the target are set to fully open before the boxes and
            // bounds below are read, so they describe the opened leaf.
            owner.previous = 1f;
            owner.progress = 1f;
            owner.targetOpen = true;
            List<AxisAlignedBB> opened = new ArrayList<AxisAlignedBB>(owner.boxes());
            // The union of the closed and opened bounds is the region that must later hold no
            // owners and no collision.
            AxisAlignedBB swept = closed.func_111270_a(owner.selectionBounds());
            // This block sits at the top edge of the cleared cube and belongs to no canopy. It
            // must survive the harvest and is removed at the end of the case.
            BlockPos marker = BASE.func_177981_b(12);
            world.func_180501_a(marker, Blocks.field_150340_R.func_176223_P(), 2);
            // Variant 2 shrinks the tile's footprint to the base cell alone, so the harvest must
            // still clear cells the tile no longer lists.
            if (variant == 2) owner.setFootprint(Collections.singletonList(BASE));

            // Harvest through the player's interaction manager rather than
            // raw world calls.
            BlockPos target = variant == 1 ? footprint.stream().filter(p -> !p.equals(BASE))
                    .findFirst().get() : BASE;
            // Variant 1 harvests the first footprint cell that is not the base, so removal starts
            // from a follower cell; variants 0 and 2 harvest the base. The harvest itself must
            // report success.
            require(player.field_71134_c.func_180237_b(target),
                    "actual harvest " + detail);

            // Each cell the canopy first claimed must be air, replaceable, accept a stone
            // placement by the player and carry no canopy tile, so no invisible reservation blocks
            // building there.
            for (BlockPos cell : footprint) {
                IBlockState remaining = world.func_180495_p(cell);
                require(world.func_175623_d(cell) && remaining.func_177230_c().func_176200_f(world, cell)
                        && world.func_190527_a(Blocks.field_150348_b, cell, true, EnumFacing.UP, player)
                        && TileEntityCanopy.at(world, cell) == null,
                        "no invisible reservation " + detail + " cell=" + cell + " remaining="
                        + remaining + " tile=" + world.func_175625_s(cell));
            }
            require(CanopyInteractions.owners(world, swept).isEmpty(), "no drawing/collision owner " + detail);
            // The swept region must have no collision left.
            require(world.func_184144_a(null, swept.func_186664_h(0.00001D)).isEmpty(),
                    "closed and opened region walkable " + detail + " collisions=" + world.func_184144_a(null, swept.func_186664_h(0.00001D)));
            // Each cached opened surface is checked on its own. The tiny shrink keeps neighbours
            // that only touch a face from counting as collisions.
            for (AxisAlignedBB surface : opened)
                require(world.func_184144_a(null, surface.func_186664_h(0.000001D)).isEmpty(), "cached open surface removed " + detail);
            // The marker must still be there, proving the harvest removed only canopy cells.
            require(world.func_180495_p(marker).func_177230_c() == Blocks.field_150340_R, "foreign block preserved " + detail);
            world.func_175698_g(marker);
            cases++;
        }
        }
        // Both follow-up checks reuse the base position, so they run only after the loop has
        // removed its last canopy and marker.
        rampOverlap(world, player);
        orphans(world, player);
        System.out.println("[evmevel][reprolab] opened-front-removal PASS cases=" + cases
                + " widths=3,5 mounts=4 hinges=4 root-follower stale-footprint no-reservations"
                + " no-collision replaceable ramp-overlap orphan-repair");
    }

    /** Checks an opened leaf overlapping deployed controlled-ramp cells. */
    private static void rampOverlap(World world, EntityPlayerMP player) {
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
        IBlockState state = block.func_176223_P();
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.depth = 64;
        settings.openable = true;
        settings.hinge = 0;
        ItemStack stack = new ItemStack(block);
        NBTTagCompound tag = new NBTTagCompound();
        settings.write(tag);
        stack.func_77982_d(tag);
        world.func_180501_a(BASE, state, 3);
        block.func_180633_a(world, BASE, state, null, stack);
        TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
        List<BlockPos> footprint = new ArrayList<BlockPos>(owner.cells());
        owner.previous = 1f;
        owner.progress = 1f;
        owner.targetOpen = true;
        List<AxisAlignedBB> open = new ArrayList<AxisAlignedBB>(owner.boxes());
        BlockPos source = null;
        BlockPos controllerPos = null;
        BlockPos power = null;
        // Looks for a fixture spot among the opened boxes: the block at a box's centre, the block
        // above it for the ramp source, then two blocks running west for the controller and its
        // power. The first box whose four blocks are all air and outside the footprint is used, so
        // the ramp sits where the opened leaf reaches but the canopy claims no cell.
        for (AxisAlignedBB box : open) {
            BlockPos target = new BlockPos(box.func_189972_c());
            BlockPos candidate = target.func_177984_a();
            BlockPos control = candidate.func_177976_e();
            BlockPos signal = control.func_177976_e();
            if (!footprint.contains(target) && !footprint.contains(candidate)
                    && !footprint.contains(control) && !footprint.contains(signal)
                    && world.func_175623_d(target) && world.func_175623_d(candidate)
                    && world.func_175623_d(control) && world.func_175623_d(signal)) {
                source = candidate; controllerPos = control; power = signal; break;
            }
        }
        require(source != null, "open leaf has a free overlapping ramp fixture cell");
        world.func_180501_a(controllerPos, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST), 3);
        TileEntityRampController controller = (TileEntityRampController) world.func_175625_s(controllerPos);
        Vec3d oldPlayer = player.func_174791_d();
        try {
            // The player stands two blocks west of and one above the controller to pass its reach
            // check; the finally block restores the old position whatever fails.
            player.func_70107_b(controllerPos.func_177958_n() - 2, controllerPos.func_177956_o() + 1, controllerPos.func_177952_p() + 0.5D);
            require(controller.usable(player), "overlap ramp configuration is in reach controller=" + controllerPos + " player=" + player.func_174791_d());
            world.func_180501_a(source, Blocks.field_150348_b.func_176223_P(), 3);
            require(controller.configure(player, 1, 2, true, true, false, true), "overlap ramp configured: status=" + controller.status + " source=" + source + " controller=" + controllerPos + " player=" + player.func_174791_d());
            // Powering the cell west of the controller and calling updatePower deploys the ramp,
            // which must then be attached with no error.
            world.func_180501_a(power, Blocks.field_150451_bX.func_176223_P(), 3);
            controller.updatePower();
            require(controller.attached() && !controller.error, "overlap ramp deployed: " + controller.status);
            // Running one tick past the full duration lets deployment finish before its collision
            // is recorded.
            ControllerRuntimeChecks.elapsed(controller, controller.durationTicks() + 1);
            // Keeps each ramp cell's boxes in insertion order for comparison after the harvest.
            // boxes(0D) are cell-local, which is why they are offset by the cell position in the
            // overlap test below.
            Map<BlockPos, List<AxisAlignedBB>> expected = new LinkedHashMap<BlockPos, List<AxisAlignedBB>>();
            for (BlockPos cell : controller.vehicleCells()) {
                TileEntityControlledRamp part =
                        (TileEntityControlledRamp) world.func_175625_s(cell);
                expected.put(cell, new ArrayList<AxisAlignedBB>(part.boxes(0D)));
            }
            // At least one offset ramp box must intersect an opened canopy box, or the check would
            // not exercise an overlap at all.
            require(expected.entrySet().stream().anyMatch(entry -> entry.getValue().stream()
                    .anyMatch(box -> open.stream().anyMatch(shell ->
                            shell.func_72326_a(box.func_186670_a(entry.getKey())))))
                    , "deployed ramp physically overlaps opened leaf");

            // Harvest the opened canopy; the deployed ramp must survive with
            // its collision unchanged.
            require(player.field_71134_c.func_180237_b(BASE), "harvest opened canopy around deployed ramp");
            // Re-reading power after the harvest checks that the canopy's neighbour updates did
            // not detach, close or fault the ramp.
            controller.updatePower();
            require(!controller.error && controller.attached() && controller.isOpen(), "canopy neighbor updates preserve deployed ramp: " + controller.status);
            for (Map.Entry<BlockPos, List<AxisAlignedBB>> entry : expected.entrySet()) {
                TileEntity raw = world.func_175625_s(entry.getKey());
                require(world.func_180495_p(entry.getKey()).func_177230_c() == ModBlocks.CONTROLLED_RAMP
                        && raw instanceof TileEntityControlledRamp
                        && controller.owns((TileEntityControlledRamp) raw), "foreign ramp reservation preserved " + entry.getKey() + " state=" + world.func_180495_p(entry.getKey()) + " tile=" + raw);
                // Collision is compared by the string form of the box lists, so the same boxes
                // must come back in the same order.
                require(entry.getValue().toString().equals(((TileEntityControlledRamp) raw).boxes(0D).toString()), "ramp collision unchanged " + entry.getKey());
            }
            // The canopy's own footprint must be air even though ramp cells its opened leaf
            // overlapped remain.
            for (BlockPos cell : footprint)
                require(world.func_175623_d(cell), "canopy footprint clear beside ramp " + cell + " state=" + world.func_180495_p(cell));
            // Recovery must succeed and turn every recorded ramp cell back into a non-ramp block;
            // the three fixture blocks are then cleared by hand.
            require(controller.recover(true), "overlap ramp restores originals");
            for (BlockPos cell : expected.keySet())
                require(world.func_180495_p(cell).func_177230_c() != ModBlocks.CONTROLLED_RAMP, "ramp recovery leaves no invisible reservations " + cell);
            world.func_175698_g(source);
            world.func_175698_g(controllerPos);
            world.func_175698_g(power);
        } finally {
            player.func_70107_b(oldPlayer.field_72450_a, oldPlayer.field_72448_b, oldPlayer.field_72449_c);
        }
    }

    /** An orphaned canopy cell is targetable, harvestable, and repaired on update. */
    private static void orphans(World world, EntityPlayerMP player) {
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
        // The orphan's anchor points two blocks west of it, where this method places no canopy.
        BlockPos stale = BASE.func_177965_g(8);
        BlockPos missing = stale.func_177985_f(2);
        // Flag 2 placement skips the placement callback, so the tile gets no setup beyond the
        // anchor assigned next.
        world.func_180501_a(stale, block.func_176223_P(), 2);
        TileEntityCanopy orphan = TileEntityCanopy.at(world, stale);
        orphan.anchor = missing;
        // A ray from two blocks above the cell's centre to one below must hit this cell, so an
        // orphan can still be aimed at.
        RayTraceResult hit = block.func_180636_a(world.func_180495_p(stale), world, stale,
                new Vec3d(stale).func_72441_c(0.5D, 2D, 0.5D),
                new Vec3d(stale).func_72441_c(0.5D, -1D, 0.5D));
        require(hit != null && hit.func_178782_a().equals(stale),
                "old invisible orphan is targetable");
        // Harvesting the hit position must succeed and leave the cell as air; a fresh orphan with
        // the same missing anchor is then placed for the repair check.
        require(player.field_71134_c.func_180237_b(hit.func_178782_a()) && world.func_175623_d(stale),
                "old orphan can be harvested");
        world.func_180501_a(stale, block.func_176223_P(), 2);
        orphan = TileEntityCanopy.at(world, stale); orphan.anchor = missing;
        long time = world.func_82737_E();
        try {
            // World time jumps to the next multiple of twenty after the current time: 1234 becomes
            // 1240, and 1240 becomes 1260. One update at that time must remove the orphan. The
            // finally block restores the original time.
            world.func_82738_a((time / 20L + 1L) * 20L);
            orphan.func_73660_a();
            require(world.func_175623_d(stale), "loaded orphan auto-repairs within twenty ticks");
        } finally {
            world.func_82738_a(time);
        }
    }

    private OpenedFrontCanopyRemovalChecks() {}
}
