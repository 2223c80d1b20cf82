/*
 * Checks that a scan volume between two inclusive corners fully contains every multiblock or
 * linked structure touched by a scanned cell, and that each structure can be captured now. check
 * is called per cell with its state and tile. For each recognized block or tile kind it works out
 * the partner positions and passes each one to includes. includes throws IllegalArgumentException
 * when a position lies outside the box or in an unloaded chunk. Unbreakable blocks, moving pistons
 * or ramps, missing tile data and incomplete assemblies are also rejected. Only the world and the
 * bounds are held, so one instance serves any number of cells.
 */
package com.evmevel.turntable;

import com.evmevel.blocks.BlockBridgeChair;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.VehicleForeignCompat;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockChest;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockDoublePlant;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.block.BlockPistonExtension;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Complete connected, interactive-state and loaded-chunk ownership boundaries. */
public final class TurntableBoundaries {
    private final World world;
    /**
     * Compared per axis, so any position fails on an axis where min exceeds max.
     */
    private final BlockPos min, max;

    public TurntableBoundaries(World world, BlockPos min, BlockPos max) {
        this.world = world;
        this.min = min;
        this.max = max;
    }

    /**
     * Both ends are inclusive: with min x 0 and max x 4, x 4 passes and x 5 throws. The bounds
     * test runs before the loaded test, so a cut multiblock is reported as such even when its
     * chunk is unloaded.
     */
    private void includes(BlockPos p) {
        if (p.func_177958_n() < min.func_177958_n() ||
                p.func_177956_o() < min.func_177956_o() ||
                p.func_177952_p() < min.func_177952_p() ||
                p.func_177958_n() > max.func_177958_n() ||
                p.func_177956_o() > max.func_177956_o() ||
                p.func_177952_p() > max.func_177952_p())
            throw new IllegalArgumentException("Scan volume cuts a multiblock at " +
                    p + "; include its complete assembly");
        if (!world.func_175667_e(p))
            throw new IllegalArgumentException("Load all assembly cells first");
    }

    /**
     * Every branch either adds positions to verify or throws, and the first failing rule supplies
     * the message. Positions from VehicleForeignCompat.required are checked before any
     * block-specific rule.
     */
    public void check(BlockPos p, IBlockState state, TileEntity tile) {
        for (BlockPos required : VehicleForeignCompat.required(world, p))
            includes(required);
        Block block = state.func_177230_c();
        // A ramp part is exempt from the unbreakable test (hardness below zero). Instead, its
        // controller must lie in the volume, own this part and be stationary, and all of that
        // controller's vehicle cells and sources are included.
        boolean rampPart = block instanceof BlockControlledRamp &&
                tile instanceof TileEntityControlledRamp;
        if (state.func_185887_b(world, p) < 0 && !rampPart)
            throw new IllegalArgumentException("Cannot capture unbreakable " +
                    block.getRegistryName() + " at " + p.func_177958_n() + ", " +
                    p.func_177956_o() + ", " + p.func_177952_p());
        if (rampPart) {
            TileEntityControlledRamp part = (TileEntityControlledRamp) tile;
            includes(part.controller);
            TileEntity raw = world.func_175625_s(part.controller);
            if (!(raw instanceof TileEntityRampController) ||
                    !((TileEntityRampController) raw).owns(part))
                throw new IllegalArgumentException("Incomplete ramp at " + p +
                        "; restore it with its Ramp Controller before scanning");
            TileEntityRampController ramp = (TileEntityRampController) raw;
            if (ramp.isMoving())
                throw new IllegalArgumentException("Stop the ramp before scanning");
            for (BlockPos cell : ramp.vehicleCells())
                includes(cell);
            for (BlockPos cell : ramp.vehicleSources())
                includes(cell);
        }
        // A TileEntityPiston marks a block that is still moving, so no cell holding one is
        // accepted.
        if (tile instanceof TileEntityPiston)
            throw new IllegalArgumentException("Wait for pistons to stop before scanning");
        // A chest needs its neighbours loaded; a neighbouring chest of the same block
        // must be captured with it.
        if (block instanceof BlockChest)
            for (EnumFacing side : EnumFacing.field_176754_o) {
                BlockPos adjacent = p.func_177972_a(side);
                if (!world.func_175667_e(adjacent))
                    throw new IllegalArgumentException("Load chest neighbours before scanning");
                if (world.func_180495_p(adjacent).func_177230_c() == block)
                    includes(adjacent);
            }
        // The partner of a foot half is one step along its facing; the partner of a head half is
        // one step against it.
        if (block instanceof BlockBed)
            includes(p.func_177972_a(state.func_177229_b(BlockBed.field_176472_a) ==
                    BlockBed.EnumPartType.FOOT ?
                    state.func_177229_b(BlockBed.field_185512_D) :
                    state.func_177229_b(BlockBed.field_185512_D).func_176734_d()));
        // The upper half of a double plant pairs with the block below it, and the lower half with
        // the block above.
        if (block instanceof BlockDoublePlant)
            includes(state.func_177229_b(BlockDoublePlant.field_176492_b) ==
                    BlockDoublePlant.EnumBlockHalf.UPPER ? p.func_177977_b() : p.func_177984_a());
        // An extended piston base includes its head one step along its facing. A head includes its
        // base one step the opposite way.
        if (block instanceof BlockPistonBase &&
                state.func_177229_b(BlockPistonBase.field_176320_b))
            includes(p.func_177972_a(state.func_177229_b(BlockPistonBase.field_176387_N)));
        if (block instanceof BlockPistonExtension)
            includes(p.func_177972_a(state.func_177229_b(BlockPistonExtension.field_176387_N)
                    .func_176734_d()));
        // A block that should carry a tile entity but has none here is rejected rather than
        // captured without its data.
        if (block.hasTileEntity(state) && tile == null)
            throw new IllegalArgumentException("Missing block data at " + p);
        // A gear assembly is captured with every member of its loaded controller.
        if (tile instanceof GearTileEntity) {
            GearTileEntity root = ((GearTileEntity) tile).loadedController();
            if (root == null) {
                // Without a controller only track tiles pass, bounded by their leader's members.
                if (!(tile instanceof TrackTile))
                    throw new IllegalArgumentException(
                            "Complete the modular arm before scanning");
                // With no leader only this tile is checked. Otherwise the leader is included, and
                // its members are too when it is a TrackTile.
                TrackTile track = (TrackTile) tile;
                BlockPos leader = track.leader();
                if (leader != null) {
                    includes(leader);
                    TileEntity raw = world.func_175625_s(leader);
                    if (raw instanceof TrackTile)
                        for (BlockPos member : ((TrackTile) raw).trackMembers())
                            includes(member);
                }
            } else
                for (BlockPos cell : root.members())
                includes(cell);
        }
        if (tile instanceof TileEntityCockpit) {
            TileEntityCockpit c = (TileEntityCockpit) tile;
            // Cockpit cells are computed from its data and facing, relative to this cell's
            // position.
            for (BlockPos cell : c.data().cells(p, c.facing()))
            includes(cell);
        }
        // A directly scanned cockpit part must capture its complete assembly.
        if (tile instanceof TileEntityCockpitPart) {
            // Only the root's position is included here; its own cells are added when the root
            // cell itself is checked.
            TileEntityCockpit root = CockpitAssembly.root(world, p);
            if (root == null)
                throw new IllegalArgumentException("Incomplete cockpit");
            includes(root.func_174877_v());
        }
        // A Programmer Block must capture all four cells of its footprint.
        if (block instanceof ProgrammerBlock) {
            ProgrammerTile root = ProgrammerBlock.at(world, p);
            if (root == null)
                throw new IllegalArgumentException("Incomplete programmer");
            // Indexes 0 to 3 give the footprint cells from the root's position and facing.
            for (int part = 0; part < 4; part++)
                includes(ProgrammerBlock.cell(root.func_174877_v(),
                        root.getProgrammerFacing(), part));
        }
        if (tile instanceof TileEntityCanopy) {
            // Reserved cells and the pair are read from the constituent tile, not necessarily from
            // this one.
            TileEntityCanopy c = ((TileEntityCanopy) tile).constituent();
            for (BlockPos cell : c.reservedCells())
                includes(cell);
            if (c.pair != null)
                includes(c.pair);
        }
        if (tile instanceof TileEntityConstructorPart)
            includes(((TileEntityConstructorPart) tile).owner());
        if (tile instanceof TileEntityConstructor &&
                ((TileEntityConstructor) tile).formed()) {
            // The cast assumes a formed constructor always sits on a BlockConstructorCore. Every
            // cell of its width × height × depth box is included, e.g. 2 × 3 × 2 gives 12 cells.
            BlockConstructorCore core = (BlockConstructorCore) block;
            for (int x = 0; x < core.width; x++)
                for (int y = 0; y < core.height; y++)
                    for (int z = 0; z < core.depth; z++)
                        includes(((TileEntityConstructor) tile).cell(x, y, z));
        }
        // A ramp controller must be stationary and captured with all its cells and sources.
        if (tile instanceof TileEntityRampController) {
            TileEntityRampController ramp = (TileEntityRampController) tile;
            if (ramp.isMoving())
                throw new IllegalArgumentException("Stop the ramp before scanning");
            for (BlockPos cell : ramp.vehicleCells())
                includes(cell);
            for (BlockPos cell : ramp.vehicleSources())
                includes(cell);
        }
        // This runs for every controlled ramp, including ones already handled by the ramp-part
        // branch above.
        if (tile instanceof TileEntityControlledRamp)
            includes(((TileEntityControlledRamp) tile).controller);
        // An unowned gear reserves the cells below it out to its extension.
        if (tile instanceof TileEntityLandingGear) {
            TileEntityLandingGear gear = (TileEntityLandingGear) tile;
            if (gear.owner() != null)
                includes(gear.owner());
            else {
                // Worked example: size 3 gives radius 1; with progress 1.2 and 8 extension pixels,
                // max(1.2, 0.5) = 1.2, ceil gives 2, and adding 1 gives depth 3. That covers y
                // from 0 to -3, each layer 3 × 3, so 36 positions. Size 4 starts x and z at 0,
                // giving 2 × 2 columns. Sizes below 3 give a single column with no extra layer.
                int radius = gear.getSize() >= 3 ? 1 : 0;
                int depth = (int) Math.ceil(Math.max(gear.progress,
                        gear.getExtensionPixels() / 16F)) + (radius > 0 ? 1 : 0);
                for (int y = 0; y <= depth; y++)
                    for (int x = gear.getSize() == 4 ? 0 : -radius; x <= radius; x++)
                        for (int z = gear.getSize() == 4 ? 0 : -radius; z <= radius; z++)
                            includes(p.func_177982_a(x, -y, z));
            }
        }
        // A wheel is captured with its root and all member cells.
        if (block instanceof BlockWheel) {
            BlockWheel wheel = (BlockWheel) block;
            // Members are resolved from the root's current state, not from this cell's state.
            BlockPos root = wheel.root(p, state);
            includes(root);
            for (BlockPos cell : wheel.members(root, world.func_180495_p(root)))
                includes(cell);
        }
        // A 3 × 3 grid of cells is taken from the root, using this block's facing. Because of the
        // else-if chain, the vanilla door and seat branches run only for blocks that are not large
        // programmable doors.
        if (block instanceof BlockLargeProgrammableDoor) {
            TileEntityLargeProgrammableDoor root = ((BlockLargeProgrammableDoor) block)
                    .root(world, p);
            if (root == null)
                throw new IllegalArgumentException("Incomplete door");
            for (int x = 0; x < 3; x++)
                for (int y = 0; y < 3; y++)
                includes(root.cell(root.func_174877_v(),
                        state.func_177229_b(BlockVandorDoor.FACING), x, y));
        }
        else if (block instanceof BlockDoor && !(block instanceof BlockVandorDoor))
            includes(state.func_177229_b(BlockDoor.field_176523_O) ==
                    BlockDoor.EnumDoorHalf.UPPER ? p.func_177977_b() : p.func_177984_a());
        // Two-high chairs and seats include their other half.
        else if (block instanceof BlockBridgeChair || block instanceof BlockConnectedSeat ||
                (block instanceof BlockPilotSeat && !(block instanceof BlockCockpit)))
            includes(state.func_177229_b(BlockBridgeChair.UPPER) ? p.func_177977_b() : p.func_177984_a());
        // Programmable trapdoors list their partner, square and assembly cells in their saved data.
        if (tile instanceof TileEntityProgrammableTrapdoor) {
            // The tile is serialized so that its partner positions can be read. Tag type 4 is a
            // long, and each long is unpacked into a BlockPos. Absent keys and an absent list add
            // nothing.
            NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
            for (String key : new String[] { "TrapdoorPartner", "TrapdoorSquare" })
                if (tag.func_150297_b(key, 4))
                    includes(BlockPos.func_177969_a(tag.func_74763_f(key)));
            NBTTagList list = tag.func_150295_c("TrapdoorAssembly", 4);
            for (int i = 0; i < list.func_74745_c(); i++)
                includes(BlockPos.func_177969_a(((NBTTagLong) list.func_179238_g(i)).func_150291_c()));
        }
    }
}
