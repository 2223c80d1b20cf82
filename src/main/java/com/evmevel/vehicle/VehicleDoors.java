/*
 * Collects the set of door or trapdoor blocks that must move together when a craft block is used,
 * then applies the new open state to the craft's stored structure. change() picks the linked
 * group: a programmable trapdoor's group, a large door's nine cells, or one or two two-block
 * doors. It checks that group against the craft, then hands a position-to-open map to set(). set()
 * encodes the map into 9-byte records, runs apply() on this side and sends the same bytes in
 * packet type 7 to tracking clients and the controlling player. apply() validates the bytes and
 * installs a rebuilt VehicleStructure.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.network.PacketHandler;
import com.evmevel.tiles.LandingGearCovers;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Opens and closes doors and trapdoors of an assembled craft; the server applies changes and sends
 * them to tracking clients.
 */
public final class VehicleDoors {
    /**
     * True only when the tile's runtime class name equals one of the two listed names; such tiles
     * get their integer "state" tag rewritten and are reloaded in apply().
     */
    private static boolean malisis(TileEntity tile) { if (tile == null) return false; String name = tile.getClass().getName(); return name.equals("net.malisis.doors.tileentity.DoorTileEntity") || name.equals("net.malisis.doors.tileentity.TrapDoorTileEntity"); }
    public static boolean supports(Block b) { return b instanceof BlockDoor || b instanceof BlockVandorDoor || b instanceof BlockTrapDoor; }

    /**
     * toggle passes null, so the target state is the inverse of the clicked block and
     * security-mode doors are left shut; securitySet forces a fixed state.
     */
    public static boolean toggle(EntityGroundVehicle c, BlockPos hit) { return change(c, hit, null); }
    public static boolean securitySet(EntityGroundVehicle c, BlockPos hit, boolean open) { return change(c, hit, open); }

    private static boolean change(EntityGroundVehicle c, BlockPos hit, Boolean forcedOpen) {
        // Nothing happens on the remote side or for a craft with no view, no structure or the dead
        // flag set; change() only proceeds on the server.
        if (c.field_70170_p.field_72995_K || c.view == null || c.structure == null || c.field_70128_L) return false;
        IBlockState state = c.view.func_180495_p(hit); Block block = state.func_177230_c(); if (!supports(block)) return false;
        Set<BlockPos> group = new HashSet<BlockPos>();
        if (block instanceof BlockTrapDoor) {
            // The group comes from the programmable tile and is then checked against the NBT saved
            // in the craft, so a group whose blocks differ from what was assembled is refused.
            if (block instanceof BlockProgrammableTrapdoor) {
                if (!(c.view.func_175625_s(hit) instanceof TileEntityProgrammableTrapdoor)) return false;
                TileEntityProgrammableTrapdoor start = (TileEntityProgrammableTrapdoor) c.view.func_175625_s(hit);
                for (TileEntityProgrammableTrapdoor cell : start.group()) group.add(cell.func_174877_v());
                for (BlockPos p : new ArrayList<BlockPos>(group)) {
                    NBTTagCompound t = c.structure.at(p) == null ? null : c.structure.at(p).tileData();
                    if (t == null) return false;
                    // A saved partner position must be part of the group, so half of a linked pair
                    // cannot move alone.
                    if (t.func_150297_b("TrapdoorPartner", 4) && !group.contains(BlockPos.func_177969_a(t.func_74763_f("TrapdoorPartner")))) return false;
                    if (t.func_150297_b("TrapdoorSquare", 4) && group.size() != 4) return false;
                    NBTTagList assembly = t.func_150295_c("TrapdoorAssembly", 4);
                    // A non-empty saved assembly list must match the group exactly, both in size
                    // and in every listed position.
                    if (assembly.func_74745_c() > 0 && assembly.func_74745_c() != group.size()) return false;
                    for (int i = 0; i < assembly.func_74745_c(); i++) if (!group.contains(BlockPos.func_177969_a(((NBTTagLong) assembly.func_179238_g(i)).func_150291_c()))) return false;
                }
            } else group.add(hit);
            // 64 is the same cap that set() and apply() enforce, so a larger group could never be
            // encoded.
            if (group.isEmpty() || group.size() > 64) return false;
        } else if (block instanceof BlockLargeProgrammableDoor) {
            TileEntityLargeProgrammableDoor root = ((BlockLargeProgrammableDoor) block).root(c.view, hit);
            if (root == null) return false;
            // Every craft cell of the same block whose tile anchors at the root's position joins
            // the group.
            for (VehicleStructure.Cell cell : c.structure.cells) if (cell.state.func_177230_c() == block && c.view.func_175625_s(cell.pos) instanceof TileEntityLargeProgrammableDoor && ((TileEntityLargeProgrammableDoor) c.view.func_175625_s(cell.pos)).anchorPos().equals(root.func_174877_v())) group.add(cell.pos);
        } else {
            // Whichever half was clicked, the group starts from the lower half and adds the block
            // above it.
            BlockPos lower = state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER ? hit.func_177977_b() : hit;
            group.add(lower); group.add(lower.func_177984_a());
            if (block instanceof BlockVandorDoor) {
                IBlockState actual = block.func_176221_a(c.view.func_180495_p(lower), c.view, lower);
                // Look for a mirrored partner door on either side to open as a double door.
                for (EnumFacing side : new EnumFacing[] { actual.func_177229_b(BlockDoor.field_176520_a).func_176746_e(), actual.func_177229_b(BlockDoor.field_176520_a).func_176735_f() }) {
                    BlockPos adjacent = lower.func_177972_a(side); IBlockState other = c.view.func_180495_p(adjacent);
                    // A neighbour counts as a double-door partner only if it is a lower half of
                    // the same block, faces the same way and has the opposite hinge.
                    if (other.func_177230_c() == block && other.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.LOWER) { other = block.func_176221_a(other, c.view, adjacent); if (other.func_177229_b(BlockDoor.field_176520_a) == actual.func_177229_b(BlockDoor.field_176520_a) && other.func_177229_b(BlockDoor.field_176521_M) != actual.func_177229_b(BlockDoor.field_176521_M)) { group.add(adjacent); group.add(adjacent.func_177984_a()); } }
                }
            }
        }
        // Door groups must be 2 cells (one door) or 4 (a pair) and large doors 9. A Vandor door
        // with partners on both sides gives 6 cells and is refused.
        if (!(block instanceof BlockTrapDoor) && (block instanceof BlockLargeProgrammableDoor ? group.size() != 9 : group.size() != 2 && group.size() != 4)) return false;
        // Every grouped position must exist in the craft with the same block, which keeps set()
        // from touching unrelated cells.
        for (BlockPos p : group) { VehicleStructure.Cell cc = c.structure.at(p); if (cc == null || cc.state.func_177230_c() != block) return false; }
        // A plain toggle that meets any space door in security mode reports success without
        // changing anything.
        if (forcedOpen == null) for (BlockPos p : group) { TileEntity tile = c.view.func_175625_s(p); if (tile instanceof TileEntitySpaceDoor && ((TileEntitySpaceDoor) tile).securityMode() > 0) return true; }
        // For a toggle, the target is the inverse of the clicked block's actual open property.
        boolean open = forcedOpen == null ? !((Boolean) block.func_176221_a(state, c.view, hit).func_177229_b(BlockDoor.field_176519_b)) : forcedOpen;
        // A forced state that every grouped block already has returns true without re-encoding or
        // sending.
        if (forcedOpen != null) { boolean change = false; for (BlockPos p : group) change |= ((Boolean) c.view.func_180495_p(p).func_177229_b(BlockDoor.field_176519_b)) != open; if (!change) return true; }
        // A programmable trapdoor that LandingGearCovers reports must stay open cannot be closed.
        if (!open && c.view.func_175625_s(hit) instanceof TileEntityProgrammableTrapdoor && LandingGearCovers.needsOpen((TileEntityProgrammableTrapdoor) c.view.func_175625_s(hit))) return false;
        // The LinkedHashMap keeps the group's iteration order, so the encoded records follow it.
        Map<BlockPos,Boolean> desired = new LinkedHashMap<BlockPos,Boolean>();
        for (BlockPos p : group) desired.put(p, open);
        return set(c, desired);
    }

    /**
     * Accepts 1 to 64 entries. Three doors, for example, give 6 entries and a 54-byte payload.
     */
    public static boolean set(EntityGroundVehicle c, Map<BlockPos,Boolean> desired) {
        if (c.field_70170_p.field_72995_K || desired.isEmpty() || desired.size() > 64) return false;
        // Each entry is a packed position (8 bytes) followed by an open flag (1 byte).
        c.signals.persist(); ByteBuffer buffer = ByteBuffer.allocate(desired.size() * 9);
        // Each position is packed with BlockPos's long form, which apply() unpacks with the
        // matching fromLong.
        for (Map.Entry<BlockPos,Boolean> e : desired.entrySet()) { buffer.putLong(e.getKey().func_177986_g()); buffer.put((byte)(e.getValue() ? 1 : 0)); }
        // The change is applied here first, so no packet is sent for data this side rejects.
        if (!apply(c, buffer.array())) return false;
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(7); packet.entity = c.func_145782_y(); packet.token = c.func_110124_au(); packet.data = buffer.array();
        // Besides all tracking players, the controlling passenger also receives the packet when it
        // is a server player.
        PacketHandler.INSTANCE.sendToAllTracking(packet, c); if (c.func_184179_bs() instanceof EntityPlayerMP) PacketHandler.INSTANCE.sendTo(packet, (EntityPlayerMP) c.func_184179_bs());
        return true;
    }

    /**
     * Rebuilds the craft structure from encoded records. It rejects empty data, more than 64
     * records (576 bytes) and lengths not divisible by 9.
     */
    public static boolean apply(EntityGroundVehicle c, byte[] data) {
        if (c.structure == null || data.length == 0 || data.length > 64 * 9 || data.length % 9 != 0) return false;
        Map<BlockPos,Boolean> parsed = new HashMap<BlockPos,Boolean>(); ByteBuffer buffer = ByteBuffer.wrap(data);
        // Each flag byte must be exactly 0 or 1, and each position must appear once and hold a
        // supported block in the craft, or the whole batch is refused.
        while (buffer.hasRemaining()) { BlockPos pos = BlockPos.func_177969_a(buffer.getLong()); byte value = buffer.get(); boolean open = value != 0; VehicleStructure.Cell cell = c.structure.at(pos); if (value < 0 || value > 1 || parsed.containsKey(pos) || cell == null || !supports(cell.state.func_177230_c())) return false; parsed.put(pos, open); }
        // When every parsed block already has its requested open value, the structure is left as
        // it is.
        boolean changes = false; for (Map.Entry<BlockPos,Boolean> e : parsed.entrySet()) changes |= !((Boolean) c.structure.at(e.getKey()).state.func_177229_b(BlockDoor.field_176519_b)).equals(e.getValue()); if (!changes) return true;
        // Rebuilds every cell, changing only the open property of the parsed positions; for the
        // listed tile classes the state tag becomes 2 for open and 0 for closed.
        List<VehicleStructure.Cell> changed = new ArrayList<VehicleStructure.Cell>(); for (VehicleStructure.Cell cell : c.structure.cells) { NBTTagCompound tile = cell.tileData(); if (parsed.containsKey(cell.pos) && tile != null && malisis(c.view.func_175625_s(cell.pos))) tile.func_74768_a("state", parsed.get(cell.pos) ? 2 : 0); changed.add(new VehicleStructure.Cell(cell.pos, parsed.containsKey(cell.pos) ? cell.state.func_177226_a(BlockDoor.field_176519_b, parsed.get(cell.pos)) : cell.state, tile)); }
        // The rebuilt structure keeps the previous seat, facing and gear count.
        c.install(new VehicleStructure(changed, c.structure.seat, c.structure.facing, c.structure.gearCount));
        // Runs after install so each matching tile rereads its NBT from the newly installed cell.
        for (BlockPos p : parsed.keySet()) if (malisis(c.view.func_175625_s(p))) c.view.func_175625_s(p).func_145839_a(c.structure.at(p).tileData());
        return true;
    }
}
