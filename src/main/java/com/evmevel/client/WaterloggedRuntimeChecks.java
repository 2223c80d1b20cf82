/*
 * Runs a chain of server-side self-checks for fluids held inside blocks, and the first failed
 * condition throws an IllegalStateException through require. run first hands the world to six
 * other check classes in a fixed order. It then reuses one block position for two sweeps. The
 * first sweep covers slab and stair variants: it checks gap volume, the material hook, an NBT
 * round trip and draining. The second sweep fills and drains both sides of five panel families
 * with simulated bucket right-clicks, while a fake player's flag and held item are changed and
 * later restored.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Has no state; run is the entry point and require is its assertion helper.
 */
final class WaterloggedRuntimeChecks {
    /**
     * The world is cast to WorldServer without a check, so passing any other World throws
     * ClassCastException before any check runs.
     */
    static void run(World world) {
        final WorldServer server = (WorldServer) world;
        VanillaTextureCopyChecks.run(server);
        // StairConfigurationChecks.server also gets element 0 of the list reached from the server,
        // so that list must not be empty or get(0) throws.
        StairConfigurationChecks.server(server, server.func_73046_m().func_184103_al().func_181057_v().get(0));
        DoorWaterGushChecks.run(server);
        FluidPlacementChecks.run((net.minecraft.world.WorldServer) world);
        OpeningFluidRuntimeChecks.run(world);
        SpongeFluidChecks.run(world);
        // Every case in both sweeps writes to this one position, and the outer finally clears it
        // even when a check throws.
        final BlockPos pos = new BlockPos(146, 230, 146);
        try {
            // Covers each block, each half and each facing in EnumFacing.field_176754_o; a slab
            // state never takes the facing, so slab cases simply repeat once per facing.
            for (Block block : new Block[] { ModBlocks.PROGRAMMABLE_SLAB, ModBlocks.PROGRAMMABLE_STAIRS })
                for (boolean upper : new boolean[] { false, true })
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        IBlockState state = block.func_176223_P();
                        // Slabs set only BlockProgrammableSlab.HALF, while stairs set both the
                        // BlockStairs half and facing properties.
                        state = block instanceof BlockProgrammableSlab
                                ? state.func_177226_a(BlockProgrammableSlab.HALF,
                                        upper ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM)
                                : state.func_177226_a(BlockStairs.field_176308_b,
                                        upper ? BlockStairs.EnumHalf.TOP : BlockStairs.EnumHalf.BOTTOM)
                                        .func_177226_a(BlockStairs.field_176309_a, facing);
                        world.func_175656_a(pos, state);
                        // The cast requires both blocks to leave a
                        // TileEntityAnimatedScreenSelector at pos.
                        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(pos);
                        tile.setWaterlogged(true);
                        // Sums width × height × depth over every gap box; a full block would give
                        // 1.0, so a slab must total 0.5 and a stair 0.25, and the 1e-6 tolerance
                        // absorbs floating-point error.
                        double volume = 0;
                        for (AxisAlignedBB box : WaterloggedParts.gaps(world, pos))
                            volume += (box.field_72336_d - box.field_72340_a) * (box.field_72337_e - box.field_72338_b)
                                    * (box.field_72334_f - box.field_72339_c);
                        require(Math.abs(volume - (block instanceof BlockProgrammableSlab ? 0.5D : 0.25D)) < 1e-6,
                                "water volume follows solid shape");
                        // Boolean.TRUE.equals makes any result other than TRUE fail, including
                        // null.
                        require(Boolean.TRUE.equals(block.isAABBInsideMaterial(world, pos,
                                new AxisAlignedBB(pos), Material.field_151586_h)), "water physics hook");
                        // The tag written by tile.func_189515_b is read into a fresh, unplaced
                        // instance by func_145839_a, so the flag must survive that NBT round trip
                        // with no world involved.
                        TileEntityAnimatedScreenSelector copy = new TileEntityAnimatedScreenSelector();
                        copy.func_145839_a(tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
                        require(copy.isWaterlogged(), "waterlogging persists");
                        // Clearing the flag must make WaterloggedParts.wet false at pos before the
                        // next state overwrites the position.
                        tile.setWaterlogged(false);
                        require(!WaterloggedParts.wet(world, pos), "drained variant");
                    }
            WorldServer serverWorld = (WorldServer) world;
            net.minecraft.entity.player.EntityPlayerMP player = net.minecraftforge.common.util.FakePlayerFactory
                    .getMinecraft(serverWorld);
            // The flag kept in oldCreative and the main-hand stack are saved here and put back in
            // the finally below; the flag stays false for the whole sweep.
            boolean oldCreative = player.field_71075_bZ.field_75098_d;
            net.minecraft.item.ItemStack oldMain = player.func_184614_ca();
            player.field_71075_bZ.field_75098_d = false;
            try {
                // Each name is looked up as evmevel:<family> on every iteration; the sweep runs 5
                // families × each facing × 3 depths × 2 inversions.
                String[] families = { "programmable_wall", "programmable_porthole_wall", "programmable_glass",
                        "programmable_diagonal_wall", "programmable_diagonal_glass" };
                for (String family : families)
                    for (EnumFacing facing : EnumFacing.field_176754_o)
                        for (int depth = 0; depth < 3; depth++)
                            for (boolean inverted : new boolean[] { false, true }) {
                                Block block = Block.func_149684_b("evmevel:" + family);
                                IBlockState state = block.func_176223_P();
                                // Glass blocks record facing only as ROTATED, which is true for
                                // X-axis facings, and ignore inverted, so their cases repeat for
                                // both values; every other family must accept the
                                // BlockProgrammableWall FACING, INVERTED and DEPTH properties.
                                if (block instanceof BlockProgrammableGlass)
                                    state = state.func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X)
                                            .func_177226_a(BlockGlassWall.DEPTH, depth);
                                else
                                    state = state.func_177226_a(BlockProgrammableWall.FACING, facing)
                                            .func_177226_a(BlockProgrammableWall.INVERTED, inverted)
                                            .func_177226_a(BlockProgrammableWall.DEPTH, depth);
                                world.func_175656_a(pos, state);
                                net.minecraft.tileentity.TileEntity tile = world.func_175625_s(pos);
                                // Glass tiles get the full facing as panel facing because their
                                // state keeps only the axis; diagonal walls also get
                                // setDiagonalGeometry(depth, 0), with the loop depth serving as
                                // the slope.
                                if (tile instanceof TileEntityProgrammableGlass)
                                    ((TileEntityProgrammableGlass) tile).setPanelFacing(facing);
                                if (block instanceof BlockProgrammableWall && ((BlockProgrammableWall) block).isDiagonalShape())
                                    ((TileEntityAnimatedScreenSelector) tile).setDiagonalGeometry(depth, 0);
                                // data is read once before any fill and checked after the bucket
                                // events, so these checks depend on it reflecting those events;
                                // volume is also computed once and its cells are reused for
                                // filling and draining.
                                ContainedFluids data = WaterloggedParts.data(tile);
                                WaterloggedParts.Volume volume = WaterloggedParts.volume(world, pos);
                                // Sides 0 and 1 are handled separately; a side the volume lacks is
                                // skipped here, and since it is never filled, the drain loop skips
                                // it as well.
                                for (int side = 0; side < 2; side++) {
                                    if (!volume.hasSide(side))
                                        continue;
                                    // Takes the first cell on this side; the hit vector is that
                                    // cell's box point from func_189972_c shifted by pos into
                                    // world coordinates.
                                    WaterloggedParts.Cell selected = null;
                                    for (WaterloggedParts.Cell cell : volume.cells)
                                        if (cell.side == side) {
                                            selected = cell;
                                            break;
                                        }
                                    Vec3d hit = selected.box.func_189972_c().func_178787_e(new Vec3d(pos));
                                    // Side 0 is offered Items.field_151131_as and side 1
                                    // Items.field_151129_at; after a fill the hand must hold
                                    // Items.field_151133_ar, and the cell must report
                                    // Material.field_151586_h or field_151587_i to match.
                                    player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                                            new net.minecraft.item.ItemStack(side == 0 ? net.minecraft.init.Items.field_151131_as
                                                    : net.minecraft.init.Items.field_151129_at));
                                    PlayerInteractEvent.RightClickBlock fill = new PlayerInteractEvent.RightClickBlock(
                                            player, net.minecraft.util.EnumHand.MAIN_HAND, pos, EnumFacing.UP, hit);
                                    // bucket is called directly with the event; it signals success
                                    // by cancelling the event with SUCCESS as the cancellation
                                    // result.
                                    WaterloggedParts.bucket(fill);
                                    require(fill.isCanceled()
                                            && fill.getCancellationResult() == net.minecraft.util.EnumActionResult.SUCCESS,
                                            "Bucket fills selected side " + family + " " + depth + " " + facing + " " + side);
                                    require(data.get(side) != null
                                            && player.func_184614_ca().func_77973_b() == net.minecraft.init.Items.field_151133_ar,
                                            "One bucket consumed");
                                    require(Boolean.TRUE.equals(block.isAABBInsideMaterial(world, pos,
                                            selected.box.func_186670_a(pos), side == 0 ? Material.field_151586_h
                                                    : Material.field_151587_i)), "Side material physics");
                                    // A second click on the filled side with a new field_151131_as
                                    // stack must leave that item in hand, so an occupied side
                                    // refuses another fill.
                                    player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                                            new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151131_as));
                                    WaterloggedParts.bucket(new PlayerInteractEvent.RightClickBlock(player,
                                            net.minecraft.util.EnumHand.MAIN_HAND, pos, EnumFacing.UP, hit));
                                    require(player.func_184614_ca().func_77973_b() == net.minecraft.init.Items.field_151131_as,
                                            "Occupied side never consumes another bucket");
                                }
                                // Saves the tile and builds a new TileEntity from the tag with
                                // TileEntity.func_190200_a; any() only shows that some side
                                // survived, not which one.
                                net.minecraft.nbt.NBTTagCompound saved = tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound());
                                net.minecraft.tileentity.TileEntity restored = net.minecraft.tileentity.TileEntity
                                        .func_190200_a(world, saved);
                                require(WaterloggedParts.data(restored).any(), "Wall liquid save/load");
                                // Drains only the sides data reports as occupied, clicking the
                                // same first cell again. The field_151133_ar stack must come back
                                // as the item that filled that side, and the side must become
                                // unoccupied.
                                for (int side = 0; side < 2; side++) {
                                    if (!data.occupied(side))
                                        continue;
                                    WaterloggedParts.Cell selected = null;
                                    for (WaterloggedParts.Cell cell : volume.cells)
                                        if (cell.side == side) {
                                            selected = cell;
                                            break;
                                        }
                                    player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND,
                                            new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151133_ar));
                                    WaterloggedParts.bucket(new PlayerInteractEvent.RightClickBlock(player,
                                            net.minecraft.util.EnumHand.MAIN_HAND, pos, EnumFacing.UP,
                                            selected.box.func_189972_c().func_178787_e(new Vec3d(pos))));
                                    require(!data.occupied(side) && player.func_184614_ca().func_77973_b() == (side == 0
                                            ? net.minecraft.init.Items.field_151131_as : net.minecraft.init.Items.field_151129_at),
                                            "Drain returns matching liquid from only selected side");
                                }
                                // Called at pos after every panel case, the same call the outer
                                // finally makes, so the next placement starts from it.
                                world.func_175698_g(pos);
                            }
                // A tag holding only the boolean Waterlogged key, read into a fresh tile, must
                // produce water in fluids slot 0, so saves with that single flag load as side-0
                // water.
                TileEntityAnimatedScreenSelector legacy = new TileEntityAnimatedScreenSelector();
                net.minecraft.nbt.NBTTagCompound oldTag = new net.minecraft.nbt.NBTTagCompound();
                oldTag.func_74757_a("Waterlogged", true);
                legacy.func_145839_a(oldTag);
                require(legacy.fluids.get(0).getFluid() == net.minecraftforge.fluids.FluidRegistry.WATER,
                        "Legacy waterlogged saves migrate");
            } finally {
                // Runs even when a check throws, so the fake player leaves with its original flag
                // and held stack.
                player.field_71075_bZ.field_75098_d = oldCreative;
                player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, oldMain);
            }
            // This line prints only after every panel case and the legacy tag check have passed.
            System.out.println("[evmevel][reprolab] wall-fluids PASS five panel families four facings three depths/slopes both inversions independent water/lava buckets persistence legacy migration");
        } finally {
            world.func_175698_g(pos);
        }
        System.out.println("[evmevel][reprolab] waterlogged-parts PASS slab stair halves facings clipped-volume water-physics persistence");
    }

    /**
     * Throws IllegalStateException carrying the message, which ends run at the first failed check;
     * the finally blocks still restore the player and clear pos.
     */
    private static void require(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
