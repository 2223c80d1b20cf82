/*
 * Runs in-world assertions on canopy blocks, and require throws an IllegalStateException at the
 * first failed expectation. check builds a three-column canopy for both motion modes, every facing
 * in EnumFacing.field_176754_o and all six column placement orders. For each build it checks
 * merging, selection width, per-member traces, shared open and close progress, four-turn snapshot
 * rotation and splitting after a middle removal. It then runs the follow-up checks, clears the
 * area and prints a pass line. In this class every scenario starts with clear around the fixed
 * BASE, so no scenario sees blocks left by an earlier one.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

final class CanopyAssemblyRuntimeChecks {
    /**
     * Every structure in this class is placed relative to this anchor. Canopy columns lie 0 to 2
     * steps from it, and the glass pair lies 0 to 1 step from it.
     */
    private static final BlockPos BASE = new BlockPos(8, 100, 8);

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("canopy assembly: " + message);
    }

    private static void clear(World world) {
        // The box reaches from BASE offset by (-5,-1,-5) to BASE offset by (6,5,6). This is wider
        // than any placed structure, so shells that extend past their own column are also removed.
        for (BlockPos position : BlockPos.func_177980_a(BASE.func_177982_a(-5, -1, -5), BASE.func_177982_a(6, 5, 6))) {
            world.func_175698_g(position);
        }
    }

    static void check(World world) {
        // These are the six permutations of columns 0, 1 and 2, so merging must work whichever
        // column is placed first, second or last.
        int[][] orders = {
            {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
            {1, 2, 0}, {2, 0, 1}, {2, 1, 0}
        };
        for (String motion : new String[]{"slide", "hinge"}) {
            BlockCanopy part = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (int[] order : orders) {
                    clear(world);
                    ItemStack item = new ItemStack(part);
                    NBTTagCompound data = new NBTTagCompound();
                    // The motion tag is 0 for "slide" and 1 for "hinge". It is stored on the item
                    // that each placement callback receives.
                    data.func_74768_a("CanopyMotion", motion.equals("slide") ? 0 : 1);
                    item.func_77982_d(data);
                    IBlockState state = part.func_176223_P()
                        .func_177226_a(BlockCanopy.FACING, facing);
                    // Column c sits c steps along facing.func_176746_e() from BASE. Each column
                    // must pass fits before it is placed, so columns placed earlier must not block
                    // their neighbours.
                    for (int column : order) {
                        BlockPos position = BASE.func_177967_a(facing.func_176746_e(), column);
                        require(part.fits(world, position, facing), "constituent fits");
                        world.func_180501_a(position, state, 2);
                        part.func_180633_a(world, position, state, null, item);
                    }
                    // Column 0's tile is taken as the owner. Whatever the placement order, it must
                    // draw the shell and report width 3.
                    TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
                    require(owner.draws() && owner.width() == 3,
                        "three constituents merge in every placement order");
                    AxisAlignedBB bounds = owner.selectionBounds();
                    // The extent is measured on the axis the columns run along. Z-axis facings
                    // compare the X extent, and other facings compare the Z extent. For example,
                    // bounds from 8.0 to 11.0 give 3.0 and pass.
                    double selectedWidth = facing.func_176740_k() == EnumFacing.Axis.Z
                        ? bounds.field_72336_d - bounds.field_72340_a
                        : bounds.field_72334_f - bounds.field_72339_c;
                    require(selectedWidth >= 3.0, "full three-wide selection outline");
                    for (int column = 0; column < 3; column++) {
                        BlockPos position = BASE.func_177967_a(facing.func_176746_e(), column);
                        require(TileEntityCanopy.at(world, position).owner() == owner,
                            "member resolves shared owner");
                        // The local point (column + 0.5, 3.0, 0.9) is rotated into the facing and
                        // shifted by BASE. Column 1, for example, starts at local (1.5, 3.0, 0.9).
                        // The ray then drops 4 blocks, and the hit must name that column's own
                        // position, not the owner's.
                        Vec3d start = CanopyMesh.rotate(new Vec3d(column + 0.5, 3.0, 0.9), facing)
                            .func_178787_e(new Vec3d(BASE));
                        RayTraceResult hit = owner.trace(start, start.func_72441_c(0.0, -4.0, 0.0));
                        require(hit != null && hit.func_178782_a().equals(position),
                            "exact glazing trace addresses each constituent");
                        // Activating any member moves the owner's shared progress. After 16 owner
                        // ticks it must be exactly 1, and a second activation from the same member
                        // must bring it back to exactly 0 within another 16 ticks.
                        part.func_180639_a(world, position, state, null,
                            EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 0.5f, 0.5f);
                        for (int tick = 0; tick < 16; tick++) owner.func_73660_a();
                        require(owner.progress == 1f, "each member opens shared shell");
                        part.func_180639_a(world, position, state, null,
                            EnumHand.MAIN_HAND, EnumFacing.UP, 0.5f, 0.5f, 0.5f);
                        for (int tick = 0; tick < 16; tick++) owner.func_73660_a();
                        require(owner.progress == 0f, "each member closes shared shell");
                    }
                    // Cell positions are made relative to this offset, and tile NBT is translated
                    // by its negation, so BASE maps to (4,0,4) in the snapshot.
                    BlockPos offset = BASE.func_177982_a(-4, 0, -4);
                    List<VehicleStructure.Cell> cells = new ArrayList<>();
                    // The structure holds a pilot seat cell at the relative origin as well as
                    // every position part.cells reports for the three columns.
                    cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                        ModBlocks.PILOT_SEAT.func_176223_P(), null));
                    for (int column = 0; column < 3; column++) {
                        for (BlockPos position : part.cells(
                            BASE.func_177967_a(facing.func_176746_e(), column), facing)) {
                            NBTTagCompound copiedData = VehicleTileData.translated(
                                world.func_175625_s(position)
                                    .func_189515_b(new NBTTagCompound()),
                                BlockPos.field_177992_a.func_177973_b(offset));
                            cells.add(new VehicleStructure.Cell(
                                position.func_177973_b(offset), state, copiedData));
                        }
                    }
                    VehicleStructure original = new VehicleStructure(
                        cells, BlockPos.field_177992_a, facing, 1);
                    VehicleStructure rotated = original;
                    // Each turn rotates the previous result. After each turn, every canopy cell's
                    // tile must still see a width-3 owner, and exactly one cell may draw.
                    for (int turn = 0; turn < 4; turn++) {
                        rotated = VehicleRotation.rotate(rotated,
                            new VehicleWorld(world, rotated), 1);
                        VehicleWorld markers = new VehicleWorld(world, rotated);
                        int drawing = 0;
                        for (VehicleStructure.Cell cell : rotated.cells) {
                            if (!(cell.state.func_177230_c() instanceof BlockCanopy)) continue;
                            TileEntityCanopy member = (TileEntityCanopy) markers.func_175625_s(cell.pos);
                            require(member.owner().width() == 3,
                                "rotated snapshot preserves three-wide links");
                            if (member.draws()) drawing++;
                        }
                        require(drawing == 1, "rotated snapshot renders one shared shell");
                    }
                    // After four turns, the written structure must equal the unrotated one, so the
                    // rotations must reproduce all canopy NBT.
                    require(original.write().equals(rotated.write()),
                        "four turns preserve complete canopy NBT");
                    // This removes the block one step toward column 1 and then one step along
                    // facing.func_176734_d(). Afterwards, columns 0 and 2 must each stand alone
                    // with width 1.
                    world.func_175698_g(BASE.func_177972_a(facing.func_176746_e())
                        .func_177972_a(facing.func_176734_d()));
                    require(TileEntityCanopy.at(world, BASE).width() == 1
                        && TileEntityCanopy.at(world, BASE.func_177967_a(facing.func_176746_e(), 2)).width() == 1,
                        "breaking middle splits survivors safely");
                }
            }
        }
        // The follow-up checks run only after all 48 three-wide scenarios pass, and the final
        // clear leaves the area empty.
        LongCanopyRuntimeChecks.check(world);
        fixedGlass(world);
        legacyVisor(world);
        CenteredCanopyPlacementChecks.check(world);
        CanopyRemovalRuntimeChecks.check(world);
        VehicleCanopyRuntimeChecks.check(world);
        clear(world);
        System.out.println("[evmevel][reprolab] canopy-three-wide PASS placement-orders=6 facings=4 member-clicks exact-trace full-highlight rotated-snapshot removal");
    }

    /**
     * For every pair of facings, two glass blocks are placed side by side. Each must end with a
     * mask of exactly one set bit, must be hit by vertical rays in both directions, must have
     * double-sided glass faces and must have light opacity 0. Four visor models are then checked
     * for their top-border geometry.
     */
    private static void fixedGlass(World world) {
        BlockCanopy part = (BlockCanopy) Block.func_149684_b("evmevel:regular_canopy_glass");
        for (EnumFacing first : EnumFacing.field_176754_o) {
            for (EnumFacing second : EnumFacing.field_176754_o) {
                clear(world);
                for (int index = 0; index < 2; index++) {
                    BlockPos position = BASE.func_177965_g(index);
                    IBlockState state = part.func_176223_P().func_177226_a(
                        BlockCanopy.FACING, index == 0 ? first : second);
                    world.func_180501_a(position, state, 2);
                    part.func_180633_a(world, position, state, null, new ItemStack(part));
                }
                TileEntityCanopy left = TileEntityCanopy.at(world, BASE);
                TileEntityCanopy right = TileEntityCanopy.at(world, BASE.func_177974_f());
                require(Integer.bitCount(left.mask()) == 1
                    && Integer.bitCount(right.mask()) == 1,
                    "glass joins regardless of placement directions");
                // Both rays run through the centre of BASE's column, between one block below BASE
                // and two blocks above it.
                Vec3d below = new Vec3d(BASE).func_72441_c(0.5, -1.0, 0.5);
                Vec3d above = below.func_72441_c(0.0, 3.0, 0.0);
                require(left.trace(below, above) != null && left.trace(above, below) != null,
                    "roof picks from above and below in every direction");
                for (CanopyMesh.Face face : CanopyMesh.MODELS.get(left.model())) {
                    if (face.baseMaterial.equals("glass")) {
                        require(face.doubleSided, "glass remains transparent and visible from below");
                    }
                }
                require(part.func_149717_k(part.func_176223_P()) == 0, "glass transmits light");
            }
        }
        for (String model : new String[]{
            "space_visor_2x1", "space_visor_3x1", "space_visor_5x1",
            "space_visor_5x1_double_height"
        }) {
            int borders = 0;
            // Index 2 of the model's dimensions is taken as the height of the top border.
            double top = CanopyMesh.DIMENSIONS.get(model)[2];
            for (CanopyMesh.Face face : CanopyMesh.MODELS.get(model)) {
                if (!face.group.equals("top_border")) continue;
                borders++;
                for (Vec3d vertex : face.vertices) {
                    // 0.0625 is one sixteenth of a block, and 1.0e-8 absorbs rounding. With a top
                    // of 1.0, every top_border vertex needs y within [0.9375, 1.0].
                    require(vertex.field_72448_b >= top - 0.0625 - 1.0e-8
                        && vertex.field_72448_b <= top + 1.0e-8,
                        "top border stays one pixel thick " + model);
                }
            }
            // Exactly 30 faces in group top_border are required for each model.
            require(borders == 30, "five top border segments cover the complete visor contour " + model);
        }
    }

    /**
     * Builds a two-cell visor for each facing and rewrites every tile from its own NBT without the
     * "CenteredPlacement" key, after pointing its anchor at BASE. A stone block then sits two
     * steps along the row, and the private repair must leave both the visor and the stone in
     * place.
     */
    private static void legacyVisor(World world) {
        BlockCanopy part = (BlockCanopy) Block.func_149684_b("evmevel:space_visor_2x1");
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            clear(world);
            IBlockState state = part.func_176223_P().func_177226_a(
                BlockCanopy.FACING, facing);
            // The arguments 1 and 2 are passed as they stand, and the require below expects
            // exactly two cells.
            for (BlockPos position : part.cells(BASE, facing, 1, 2)) {
                world.func_180501_a(position, state, 2);
                TileEntityCanopy tile = TileEntityCanopy.at(world, position);
                tile.anchor = BASE;
                NBTTagCompound old = tile.func_189515_b(new NBTTagCompound());
                old.func_82580_o("CenteredPlacement");
                // Reloading the stripped NBT leaves centeredPlacement false, which the require
                // below demands.
                tile.func_145839_a(old);
            }
            BlockPos obstacle = BASE.func_177967_a(facing.func_176746_e(), 2);
            world.func_180501_a(obstacle, Blocks.field_150348_b.func_176223_P(), 2);
            TileEntityCanopy owner = TileEntityCanopy.at(world, BASE);
            require(owner.cells().size() == 2 && !owner.centeredPlacement,
                "old visor retains two-cell footprint");
            try {
                // setAccessible lets the call reach repairMembership even if it is not public. A
                // reflective failure is rethrown as IllegalStateException, so it surfaces like any
                // failed require.
                Method repair = TileEntityCanopy.class.getDeclaredMethod("repairMembership");
                repair.setAccessible(true);
                repair.invoke(owner);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            require(world.func_180495_p(BASE).func_177230_c() == part
                && world.func_180495_p(obstacle).func_177230_c() == Blocks.field_150348_b,
                "legacy visor repair preserves adjacent solid block");
        }
    }
}
