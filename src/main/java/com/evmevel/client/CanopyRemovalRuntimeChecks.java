/*
 * Builds rows of canopies in a cleared box, breaks one column either at its root or at the cell
 * next to it, and requires that the whole column and its tiles are gone while the other columns
 * keep a live owner. Every combination of motion, facing, width, removed column and root/follower
 * hit starts from a freshly cleared box, so no case leaks into the next. It then overwrites a
 * placed canopy with another block, plants a stray tile that points at that spot, and checks that
 * updating the tile removes only the tile. Any failed check throws IllegalStateException.
 * Otherwise it runs two further check suites with the same player and prints a pass line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Exercises canopy removal across motion, width, facing and root/follower
 * harvest, then replacement teardown and orphan tile cleanup in a live world.
 */
final class CanopyRemovalRuntimeChecks {
    /**
     * Fixed origin for every structure. clear() wipes the box from (-5,-1,-5) to (+6,+4,+6)
     * relative to it, which is x 3..14, y 99..104 and z 3..14.
     */
    private static final BlockPos BASE = new BlockPos(8, 100, 8);

    /**
     * A failed expectation aborts the whole run, so no later case runs on a world left broken.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("canopy removal: " + message);
    }

    /**
     * Covers 12 by 6 by 12 positions, 864 in all, and resets each one.
     */
    private static void clear(World world) {
        for (BlockPos p : BlockPos.func_177980_a(BASE.func_177982_a(-5, -1, -5), BASE.func_177982_a(6, 4, 6)))
            world.func_175698_g(p);
    }

    static void check(World world) {
        // Uses the first EntityPlayerMP in the world. get() throws if there is none, so the check
        // needs a connected player.
        EntityPlayerMP player = (EntityPlayerMP) world.field_73010_i.stream()
                .filter(e -> e instanceof EntityPlayerMP).findFirst().get();
        for (int motion = 0; motion < 2; motion++)
        for (EnumFacing facing : EnumFacing.field_176754_o)
        for (int width = 1; width <= 3; width++)
        for (int removed = 0; removed < width; removed++)
        for (boolean follower : new boolean[] {false, true}) {
            clear(world);
            BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
            IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
            // Column n sits n steps along the facing's side direction from BASE. The motion value
            // goes into the stack's NBT so the placement hook can read it, and the placer argument
            // is null.
            for (int column = 0; column < width; column++) {
                BlockPos p = BASE.func_177967_a(facing.func_176746_e(), column);
                world.func_180501_a(p, state, 2);
                ItemStack configured = new ItemStack(block);
                NBTTagCompound settings = new NBTTagCompound();
                settings.func_74768_a("CanopyMotion", motion);
                configured.func_77982_d(settings);
                block.func_180633_a(world, p, state, null, configured);
            }
            // Tile references are captured before the harvest so that the detached instances can
            // still be saved and updated at the end.
            List<TileEntityCanopy> originals = new ArrayList<>();
            for (int column = 0; column < width; column++)
                for (BlockPos p : block.cells(BASE.func_177967_a(facing.func_176746_e(), column), facing))
                    originals.add(TileEntityCanopy.at(world, p));
            BlockPos root = BASE.func_177967_a(facing.func_176746_e(), removed);
            // A follower hit targets the cell one step opposite the facing from the root. This
            // checks that breaking a non-root cell still removes the root's whole constituent.
            BlockPos hit = follower ? root.func_177972_a(facing.func_176734_d()) : root;
            require(player.field_71134_c.func_180237_b(hit), "real harvest succeeds");
            for (BlockPos p : block.cells(root, facing))
                require(world.func_175623_d(p) && TileEntityCanopy.at(world, p) == null,
                    "harvest removes entire constituent and all tile proxies");
            // Each untouched column must still resolve to a tile owned by this canopy block.
            // Updating it, saving it and rebuilding its boxes must then complete without throwing.
            for (int column = 0; column < width; column++)
                if (column != removed) {
                    TileEntityCanopy survivor = TileEntityCanopy.at(world,
                        BASE.func_177967_a(facing.func_176746_e(), column));
                    require(survivor != null && survivor.owner().block() == block, "survivor has live owner");
                    survivor.func_73660_a();
                    survivor.func_189515_b(new NBTTagCompound());
                    survivor.boxes();
                }
            // Tiles from the removed column are also saved and updated, so these calls must
            // tolerate a tile whose world entries are gone.
            for (TileEntityCanopy old : originals) { old.func_189515_b(new NBTTagCompound()); old.func_73660_a(); }
        }
        clear(world);
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, EnumFacing.WEST);
        world.func_180501_a(BASE, state, 2);
        block.func_180633_a(world, BASE, state, null, new ItemStack(block));
        // The footprint is captured before the root is overwritten, so the follower positions can
        // be checked afterwards.
        List<BlockPos> footprint = block.cells(BASE, EnumFacing.WEST);
        world.func_180501_a(BASE, Blocks.field_150348_b.func_176223_P(), 3);
        require(world.func_180495_p(BASE).func_177230_c() == Blocks.field_150348_b,
            "replacement block survives old-state teardown");
        for (BlockPos p : footprint)
            if (!p.equals(BASE)) require(world.func_175623_d(p), "canopy followers removed");
        // This tile is put straight into the tile map of the chunk holding stale, with no
        // placement, and its anchor and pair point at the overwritten root. Saving and updating it
        // must remove the tile while leaving the foreign block at BASE in place.
        TileEntityCanopy orphan = new TileEntityCanopy();
        orphan.anchor = BASE; orphan.pair = BASE;
        BlockPos stale = BASE.func_177984_a();
        orphan.func_145834_a(world); orphan.func_174878_a(stale);
        world.func_175726_f(stale).func_177434_r().put(stale, orphan);
        orphan.func_189515_b(new NBTTagCompound()); orphan.func_73660_a();
        require(world.func_175625_s(stale) == null && world.func_180495_p(BASE).func_177230_c() == Blocks.field_150348_b,
            "orphan tile cleanup preserves foreign replacement");
        // The box is cleared before the follow-up suites, which reuse the same player.
        clear(world);
        CanopyTargetedHarvestRuntimeChecks.check(world, player);
        OpenedFrontCanopyRemovalChecks.check(world, player);
        System.out.println("[evmevel][reprolab] canopy-removal PASS real-harvest" +
            " root/follower widths=1,2,3 facings=4 replacement old-tiles orphan-persistence");
    }
}
