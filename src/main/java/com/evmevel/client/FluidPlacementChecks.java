/*
 * Drives real item placement of the mod's programmable blocks into liquid on a server world with a
 * fake player, and throws on the first expectation that fails. run builds the liquid set, places
 * each block family into a cell surrounded by that liquid from four yaws, and checks which fluid
 * each side of the placed block captured. It then calls boundaryChecks and doorHeightChecks at the
 * same position. Each case clears the cell and its neighbours first and drops pending block
 * updates afterward through clearTicks. The finally block in run restores the player's creative
 * flag, yaw and held item, then verifies that the server's pending-tick collections still agree in
 * size.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.blocks.WaterloggedParts;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class FluidPlacementChecks {

    /**
     * Runs one placement case per block family, liquid and yaw, so the printed case count is
     * eleven times the liquid-set size times four. A failed require aborts the run with an
     * IllegalStateException, after the finally block has restored the player and cleared the
     * fixture.
     */
    static void run(WorldServer world) {
        EntityPlayerMP player = FakePlayerFactory.getMinecraft(world);
        // Saves the held stack, creative flag and yaw so the finally block can put them back even
        // when a check throws.
        ItemStack held = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        float yaw = player.field_70177_z;
        BlockPos pos = new BlockPos(1006, 230, 1006);
        int cases = 0;
        // Starts with the four vanilla liquid blocks, including the two that later get a level of
        // 4. The LinkedHashSet keeps this order and drops any registered fluid block that is
        // already one of them.
        Set<Block> liquids = new LinkedHashSet<Block>(Arrays.asList(
                Blocks.field_150355_j, Blocks.field_150358_i, Blocks.field_150353_l, Blocks.field_150356_k));
        // Adds the block of every registered fluid that is not gaseous and has a block; fluids
        // without a block cannot be placed in the world and are skipped.
        for (Fluid fluid : FluidRegistry.getRegisteredFluids().values()) {
            if (!fluid.isGaseous() && fluid.getBlock() != null) {
                liquids.add(fluid.getBlock());
            }
        }
        try {
            // Survival mode makes a successful placement consume the stack, and the emptiness
            // check after each placement depends on that.
            player.field_71075_bZ.field_75098_d = false;
            for (String id : new String[] { "programmable_slab", "programmable_stairs",
                    "programmable_wall", "programmable_porthole_wall", "programmable_glass",
                    "programmable_diagonal_wall", "programmable_diagonal_porthole",
                    "programmable_diagonal_glass", "programmable_door", "programmable_trapdoor",
                    "programmable_diagonal_trapdoor" }) {
                for (Block liquid : liquids) {
                    for (int direction = 0; direction < 4; direction++) {
                        // The lookup runs inside the loop, so a missing registration fails on the
                        // first case for that id.
                        Block block = Block.func_149684_b("evmevel:" + id);
                        require(block != null, "placement fixture registered " + id);
                        // Clears the cell and all six neighbours so nothing from the previous case
                        // remains, such as a door's upper half above the cell.
                        world.func_175698_g(pos);
                        for (EnumFacing face : EnumFacing.values()) {
                            world.func_175698_g(pos.func_177972_a(face));
                        }
                        // Stone under the cell is the surface the item is used against; flag 2
                        // sends the change to clients without notifying neighbours.
                        world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                        IBlockState fluid = liquid.func_176223_P();
                        // The two flowing liquids get level 4 so those cases place a non-source
                        // state.
                        if (liquid == Blocks.field_150358_i || liquid == Blocks.field_150356_k) {
                            fluid = fluid.func_177226_a(BlockLiquid.field_176367_b, 4);
                        }
                        // Fills the cell, the cell above and the four horizontal neighbours with
                        // the same liquid, leaving only the stone face below dry. Every captured
                        // side is therefore expected to hold that liquid, except a trapdoor's
                        // floor side.
                        world.func_180501_a(pos, fluid, 2);
                        world.func_180501_a(pos.func_177984_a(), fluid, 2);
                        // Yaw values 0, 90, 180 and 270 give the four horizontal facings a player
                        // can place from.
                        player.field_70177_z = direction * 90;
                        for (EnumFacing face : EnumFacing.field_176754_o) {
                            world.func_180501_a(pos.func_177972_a(face), fluid, 2);
                        }
                        ItemStack stack = new ItemStack(block);
                        require(!stack.func_190926_b(), "placement item " + id);
                        player.func_184611_a(EnumHand.MAIN_HAND, stack);
                        // Uses the item on the top face of the stone with the hit point at that
                        // face's centre, which is the same path a player click takes, so the block
                        // lands in the liquid-filled cell.
                        EnumActionResult result = stack.func_179546_a(player, world, pos.func_177977_b(),
                                EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 1.0F, 0.5F);
                        require(result == EnumActionResult.SUCCESS
                                        && world.func_180495_p(pos).func_177230_c() == block,
                                "real item placement " + id + " " + liquid + " result=" + result
                                        + " state=" + world.func_180495_p(pos));
                        // With creative off, a one-item stack that placed successfully must now be
                        // empty.
                        require(stack.func_190926_b(), "successful submerged placement consumes one item " + id);
                        // Water and lava blocks map directly to the Forge WATER and LAVA fluids;
                        // any other liquid block is resolved through the registry, and a null
                        // lookup fails the case.
                        Fluid expected = liquid == Blocks.field_150355_j || liquid == Blocks.field_150358_i
                                ? FluidRegistry.WATER
                                : (liquid == Blocks.field_150353_l || liquid == Blocks.field_150356_k
                                ? FluidRegistry.LAVA : FluidRegistry.lookupFluidForBlock(liquid));
                        require(expected != null, "registered placement fluid " + liquid);
                        // Only sides that the block's volume reports are checked, so a shape with
                        // a single side skips the other index.
                        for (int side = 0; side < 2; side++) {
                            if (WaterloggedParts.volume(world, pos).hasSide(side)) {
                                FluidStack captured =
                                        WaterloggedParts.data(world.func_175625_s(pos)).get(side);
                                // The opening plane is computed only for states that OpeningFluids
                                // supports; otherwise plane stays null.
                                double[] plane = OpeningFluids.supports(world.func_180495_p(pos))
                                        ? OpeningFluids.plane(world, pos) : null;
                                // A trapdoor side counts as the floor side when the plane's second
                                // component outweighs its first and third in magnitude, and the
                                // side is the one that holds a point just below the cell's bottom
                                // centre. That side faces the dry stone and must capture nothing;
                                // every other reported side must hold the expected fluid.
                                boolean floorSide = block instanceof BlockProgrammableTrapdoor
                                        && Math.abs(plane[1]) > Math.max(Math.abs(plane[0]), Math.abs(plane[2]))
                                        && side == OpeningFluids.side(world, pos,
                                        new Vec3d(0.5, -0.01, 0.5));
                                require(floorSide ? captured == null
                                                : captured != null && captured.getFluid() == expected,
                                        "capture immersed fluid side / retain dry floor clearance "
                                                + id + " " + liquid + " side=" + side);
                            }
                        }
                        // A slab or stair fills only part of the cell, so side 1 must stay empty
                        // even though liquid surrounds it.
                        if (id.equals("programmable_slab") || id.equals("programmable_stairs")) {
                            require(!WaterloggedParts.data(world.func_175625_s(pos)).occupied(1),
                                    "partial block must not store an unreachable second bucket");
                        }
                        // Placing a door also fills the cell above with its upper half. The two
                        // tiles must return distinct data objects, so each half keeps its own
                        // capture.
                        if (id.equals("programmable_door")) {
                            require(world.func_180495_p(pos.func_177984_a()).func_177230_c() == block,
                                    "door upper placed");
                            require(WaterloggedParts.data(world.func_175625_s(pos.func_177984_a()))
                                                    != WaterloggedParts.data(world.func_175625_s(pos)),
                                    "door halves store captured fluid independently");
                        }
                        // Drops pending updates around the cell so that liquid flow scheduled by
                        // this case cannot act on the next one.
                        clearTicks(world, pos);
                        cases++;
                    }
                }
            }
            // Both follow-up checks reuse pos and run inside the try, so the finally block
            // restores state after them too.
            boundaryChecks(world, player, pos);
            doorHeightChecks(world, player, pos);
        } finally {
            player.field_71075_bZ.field_75098_d = creative;
            player.field_70177_z = yaw;
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            world.func_175698_g(pos);
            for (EnumFacing face : EnumFacing.values()) {
                world.func_175698_g(pos.func_177972_a(face));
            }
            // The hash and tree views of the server's pending ticks must stay the same size.
            Set<?> pending = (Set<?>) ReflectionHelper.getPrivateValue(
                    WorldServer.class, world, "pendingTickListEntriesHashSet", "field_73064_N");
            TreeSet<?> ordered = (TreeSet<?>) ReflectionHelper.getPrivateValue(
                    WorldServer.class, world, "pendingTickListEntriesTreeSet", "field_73065_O");
            require(pending.size() == ordered.size(),
                    "placement fixture corrupted scheduled ticks before cleanup: "
                            + pending.size() + " / " + ordered.size());
            // Removes updates scheduled by the block clears earlier in this finally block.
            clearTicks(world, pos);
            require(pending.size() == ordered.size(),
                    "placement fixture scheduled tick cleanup mismatch");
        }
        // Reached only when every check passed and the finally block did not throw.
        System.out.println("[evmevel][reprolab] fluid-item-placement PASS"
                + " cases=" + cases + " liquids=" + liquids.size()
                + " source/flowing water/lava registered mod liquids eleven families four directions"
                + " independent door halves");
    }

    /**
     * Places the door from four yaws with water in the lower cell only, the upper cell only, or
     * both. It then checks that each half captured fluid only when its own cell held water, and
     * that the capture survives an NBT round trip, giving 4 × 3 = 12 cases.
     */
    private static void doorHeightChecks(WorldServer world, EntityPlayerMP player, BlockPos pos) {
        Block block = Block.func_149684_b("evmevel:programmable_door");
        int cases = 0;
        for (int direction = 0; direction < 4; direction++) {
            for (int wet = 0; wet < 3; wet++) { // 0 lower, 1 upper, 2 both
                world.func_175698_g(pos);
                world.func_175698_g(pos.func_177984_a());
                // Clears the horizontal neighbours at both heights so that only the two door cells
                // themselves can be wet.
                for (int y = 0; y < 2; y++) {
                    for (EnumFacing face : EnumFacing.field_176754_o) {
                        world.func_175698_g(pos.func_177981_b(y).func_177972_a(face));
                    }
                }
                world.func_180501_a(pos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                for (int y = 0; y < 2; y++) {
                    // wet == y selects the single wet cell for values 0 and 1, and value 2 wets
                    // both; for example, wet = 1 leaves y=0 as air and puts a water source at y=1.
                    world.func_180501_a(pos.func_177981_b(y), wet == 2 || wet == y
                            ? Blocks.field_150355_j.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
                }
                player.field_70177_z = direction * 90;
                ItemStack item = new ItemStack(block);
                player.func_184611_a(EnumHand.MAIN_HAND, item);
                require(item.func_179546_a(player, world, pos.func_177977_b(), EnumHand.MAIN_HAND,
                        EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                        "partial immersion door placement");
                // Both sides of a half must match whether that half's cell was water, so a dry
                // lower half under a wet upper half holds nothing.
                for (int y = 0; y < 2; y++) {
                    for (int side = 0; side < 2; side++) {
                        require(WaterloggedParts.data(world.func_175625_s(pos.func_177981_b(y))).occupied(side)
                                == (wet == 2 || wet == y),
                                "door captures only replaced cell y=" + y + " wet=" + wet);
                    }
                }
                for (int y = 0; y < 2; y++) {
                    TileEntity tile = world.func_175625_s(pos.func_177981_b(y));
                    // Writes the tile to a fresh compound and builds a new tile from it, so the
                    // check reads the persisted fluid and not the live object.
                    TileEntity copy = TileEntity.func_190200_a(world, tile.func_189515_b(new NBTTagCompound()));
                    require(WaterloggedParts.data(copy).any() == (wet == 2 || wet == y),
                            "per-cell fluid persistence");
                }
                clearTicks(world, pos);
                cases++;
            }
        }
        System.out.println("[evmevel][reprolab] door-fluid-height PASS"
                + " cases=" + cases + " real placement lower-only upper-only both four facings"
                + " per-cell persistence");
    }

    /**
     * Removes pending block updates in the box that runs from three blocks out horizontally and
     * two below to three above the cell, 7 × 6 × 7 cells. This covers the cell, its neighbours and
     * the stone below; the true argument removes the updates instead of only listing them.
     */
    private static void clearTicks(WorldServer world, BlockPos pos) {
        world.func_175712_a(new StructureBoundingBox(pos.func_177982_a(-3, -2, -3), pos.func_177982_a(3, 3, 3)), true);
    }

    /**
     * The BlockEntityTag compound is applied to the placed tile. Mode 1 sets DiagonalFullWidth,
     * mode 2 sets DiagonalHalfHeight, and mode 0 leaves both false.
     */
    private static ItemStack panel(Block block, int mode) {
        ItemStack item = new ItemStack(block);
        NBTTagCompound settings = new NBTTagCompound();
        settings.func_74757_a("DiagonalFullWidth", mode == 1);
        settings.func_74757_a("DiagonalHalfHeight", mode == 2);
        item.func_77983_a("BlockEntityTag", settings);
        return item;
    }

    /**
     * For each panel family, shape mode and yaw, a probe placement first learns which face maps to
     * side index 0 or 1. The real panel is then placed with water against exactly one of those
     * faces, and only that side may capture water. That gives 6 ids × 3 modes × 4 yaws × 8
     * variants = 576 cases.
     */
    private static void boundaryChecks(WorldServer world, EntityPlayerMP player, BlockPos pos) {
        int cases = 0;
        for (String id : new String[] { "programmable_wall", "programmable_porthole_wall",
                "programmable_glass", "programmable_diagonal_wall",
                "programmable_diagonal_porthole", "programmable_diagonal_glass" }) {
            for (int mode = 0; mode < 3; mode++) {
                for (int direction = 0; direction < 4; direction++) {
                    Block block = Block.func_149684_b("evmevel:" + id);
                    // A diagonal shape at half height is placed against stone to the west and
                    // treated as lying flat with an UP normal; every other shape stands on stone
                    // below.
                    boolean shallow = id.contains("diagonal") && mode == 2;
                    EnumFacing support = shallow ? EnumFacing.WEST : EnumFacing.DOWN;
                    player.field_70177_z = direction * 90;
                    world.func_175698_g(pos);
                    for (EnumFacing face : EnumFacing.values()) {
                        world.func_175698_g(pos.func_177972_a(face));
                    }
                    world.func_180501_a(pos.func_177972_a(support), Blocks.field_150348_b.func_176223_P(), 2);
                    ItemStack probe = panel(block, mode);
                    player.func_184611_a(EnumHand.MAIN_HAND, probe);
                    // The clicked face is the support's face toward pos, hit at its centre, so the
                    // panel lands in pos.
                    require(probe.func_179546_a(player, world, pos.func_177972_a(support),
                            EnumHand.MAIN_HAND, support.func_176734_d(), 0.5F, 0.5F, 0.5F)
                            == EnumActionResult.SUCCESS, "boundary probe placed");
                    IBlockState placed = world.func_180495_p(pos);
                    // Upright shapes take their face normal from PanelJoins, based on the placed
                    // state.
                    EnumFacing normal = shallow ? EnumFacing.UP : PanelJoins.flatFacing(placed, world, pos);
                    // Finds the side index of the point 0.51 from the centre along the normal,
                    // just past the face. For a NORTH normal the point is (0.5, 0.5, -0.01).
                    int first = WaterloggedParts.side(world, pos, new Vec3d(0.5, 0.5, 0.5)
                            .func_178787_e(new Vec3d(normal.func_176730_m()).func_186678_a(0.51)));
                    // The probe's own scheduled updates are dropped before the real cases reuse
                    // the cell.
                    clearTicks(world, pos);
                    // Eight variants per yaw: the cell is air or water, water sits on the face of
                    // side 0 or side 1, and lava is either present or absent on the opposite face.
                    for (boolean submerged : new boolean[] { false, true }) {
                        for (int wetSide = 0; wetSide < 2; wetSide++) {
                            for (boolean mixed : new boolean[] { false, true }) {
                                world.func_175698_g(pos);
                                for (EnumFacing face : EnumFacing.values()) {
                                    world.func_175698_g(pos.func_177972_a(face));
                                }
                                world.func_180501_a(pos.func_177972_a(support),
                                        Blocks.field_150348_b.func_176223_P(), 2);
                                // Turns wetSide back into a facing using the probe result: water
                                // goes along the normal when that face is side wetSide, otherwise
                                // along the opposite facing.
                                EnumFacing wet = wetSide == first ? normal : normal.func_176734_d();
                                world.func_180501_a(pos.func_177972_a(wet),
                                        Blocks.field_150355_j.func_176223_P(), 2);
                                if (mixed) {
                                    world.func_180501_a(pos.func_177972_a(wet.func_176734_d()),
                                            Blocks.field_150353_l.func_176223_P(), 2);
                                }
                                // Even when the replaced cell is itself water, the assertions
                                // below expect capture to follow the liquid beside each face.
                                world.func_180501_a(pos, submerged ? Blocks.field_150355_j.func_176223_P()
                                        : Blocks.field_150350_a.func_176223_P(), 2);
                                ItemStack item = panel(block, mode);
                                player.func_184611_a(EnumHand.MAIN_HAND, item);
                                require(item.func_179546_a(player, world, pos.func_177972_a(support),
                                                EnumHand.MAIN_HAND, support.func_176734_d(),
                                                0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                                        "boundary item placed " + id);
                                ContainedFluids data =
                                        WaterloggedParts.data(world.func_175625_s(pos));
                                require(data.get(wetSide) != null
                                                && data.get(wetSide).getFluid() == FluidRegistry.WATER,
                                        "wet boundary captured " + id + " mode=" + mode
                                                + " side=" + wetSide + " submerged=" + submerged);
                                // With lava on the opposite face, that side must hold lava;
                                // without it, the side must stay unoccupied.
                                require(mixed
                                                ? data.get(1 - wetSide) != null
                                                && data.get(1 - wetSide).getFluid() == FluidRegistry.LAVA
                                                : !data.occupied(1 - wetSide),
                                        "opposite boundary remains dry or preserves lava "
                                                + id + " mode=" + mode + " side=" + wetSide
                                                + " submerged=" + submerged);
                                clearTicks(world, pos);
                                cases++;
                            }
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] fluid-boundary-placement PASS"
                + " cases=" + cases + " air/water replaced cells one wet face dry opposite mixed liquids"
                + " all panel shapes directions");
    }

    /**
     * Every check in the class goes through here, so the first false condition ends the run with
     * its message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
