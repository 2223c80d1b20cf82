/*
 * Decides whether a parked vehicle, recorded as a VehicleStructure placed at origin, is present in
 * the world unchanged, so the park can count as complete. It first needs the ownership for the
 * expected UUID to be retired and no entity under that UUID. It then walks every cell, comparing
 * block state and canonical tile NBT, and finally checks each recorded painting. Differences are
 * ignored in a signal control's ON value, in Maxwell fuel that has only dropped, and in the fields
 * runtimeFields strips. Any other difference, a failed position check or a wrong painting returns
 * false.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockSignalControl;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.tiles.TileEntityVehicleController;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class ParkedOwnership {
    static boolean complete(WorldServer world, UUID expected, VehicleStructure parked, BlockPos origin) throws IOException {
        // Both conditions must hold before any block is read; if the ownership is not retired or
        // the world still returns an entity for the UUID, the park is not complete.
        if (!VehicleOwnership.retired(world, expected) || world.func_175733_a(expected) != null) return false;
        // Cell positions are relative to origin: a cell at (1,0,2) with origin (100,64,-5) is
        // checked at (101,64,-3).
        for (VehicleStructure.Cell cell : parked.cells) {
            BlockPos actual = origin.func_177971_a(cell.pos);
            // The first position that fails this world check ends the whole check with false;
            // later cells are not examined.
            if (!world.func_175667_e(actual)) return false;
            IBlockState state = world.func_180495_p(actual);
            // For a signal control of the same block, the live state takes the recorded ON value,
            // so a lever that was switched after parking still matches.
            if (state.func_177230_c() == cell.state.func_177230_c() && state.func_177230_c() instanceof BlockSignalControl) {
                state = state.func_177226_a(BlockVandorSwitch.ON, cell.state.func_177229_b(BlockVandorSwitch.ON));
            }
            // Block states are compared by identity, which works because each combination of block
            // and property values is one shared instance.
            if (state != cell.state) {
                EvmeVel.logger.debug("Park recovery at {} expected {} found {}", actual, cell.state, state);
                return false;
            }
            TileEntity tile = world.func_175625_s(actual);
            NBTTagCompound expectedTile = VehiclePaintings.nativeTile(cell.tileData());
            // Both tiles absent counts as a match; exactly one of them present is a mismatch.
            if (tile == null || expectedTile == null) {
                if (tile != null || expectedTile != null) return false;
                continue;
            }
            NBTTagCompound actualTile = TransferNetworkCompat.write(tile);
            // The live tile's NBT is shifted by zero minus origin into origin-relative coordinates
            // and made canonical for the recorded state. For example, origin (100,64,-5) shifts by
            // (-100,-64,5), so it can be compared with the recorded tile.
            NBTTagCompound assembled = BuildingBlockCompat.canonical(cell.state, VehicleTileData.translated(actualTile, BlockPos.field_177992_a.func_177973_b(origin)));
            if (!expectedTile.equals(assembled)) {
                // A Maxwell constructor may have burned fuel since parking. The live amount must
                // stay between 0 and the recorded amount: recorded 500 with live 361 passes, and
                // live 600 fails.
                if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).maxwell()) {
                    NBTTagCompound expectedFuel = expectedTile.func_74775_l("MaxwellFuel");
                    NBTTagCompound actualFuel = assembled.func_74775_l("MaxwellFuel");
                    if (actualFuel.func_74762_e("Amount") < 0 || actualFuel.func_74762_e("Amount") > expectedFuel.func_74762_e("Amount")) return false;
                    // An absent live fuel tag reads as amount 0 and skips this step; otherwise
                    // every fuel field except Amount must equal the recorded one.
                    if (!actualFuel.func_82582_d()) {
                        NBTTagCompound modeledFuel = expectedFuel.func_74737_b();
                        modeledFuel.func_74768_a("Amount", actualFuel.func_74762_e("Amount"));
                        if (!modeledFuel.equals(actualFuel)) return false;
                    }
                    // Once the fuel has been accepted it is removed from both sides, so the second
                    // comparison ignores it.
                    expectedTile.func_82580_o("MaxwellFuel");
                    assembled.func_82580_o("MaxwellFuel");
                }
                // Both sides lose the same runtime fields before the second comparison, so only
                // lasting edits make the cell differ.
                runtimeFields(tile, expectedTile);
                runtimeFields(tile, assembled);
                if (!expectedTile.equals(assembled)) {
                    // Only for the debug log: the sorted union of keys from both sides, minus the
                    // keys whose values are equal.
                    Set<String> diff = new TreeSet<>(expectedTile.func_150296_c());
                    diff.addAll(assembled.func_150296_c());
                    diff.removeIf(key -> Objects.equals(expectedTile.func_74781_a(key), assembled.func_74781_a(key)));
                    EvmeVel.logger.debug("Park recovery at {} found changed {} fields {}", actual, state.func_177230_c().getRegistryName(), diff);
                    return false;
                }
            }
        }
        NBTTagList paintings = VehiclePaintings.entries(parked);
        for (int i = 0; i < paintings.func_74745_c(); i++) {
            NBTTagCompound painting = paintings.func_150305_b(i);
            BlockPos attachment = origin.func_177982_a(painting.func_74762_e("TileX"), painting.func_74762_e("TileY"), painting.func_74762_e("TileZ"));
            // Pos is a list of doubles (tag type 6). Each is added to the origin coordinate and
            // floored by the BlockPos constructor.
            NBTTagList leftover = painting.func_150295_c("Pos", 6);
            world.func_175726_f(new BlockPos(origin.func_177958_n() + leftover.func_150309_d(0), origin.func_177956_o() + leftover.func_150309_d(1), origin.func_177952_p() + leftover.func_150309_d(2)));
            Entity actual = world.func_175733_a(painting.func_186857_a("UUID"));
            // An entity that is missing, is not a painting or is already dead fails the park.
            if (!(actual instanceof EntityPainting) || actual.field_70128_L) return false;
            EntityPainting paint = (EntityPainting) actual;
            // The painting must hang on the same block, show the same motive name and keep the
            // same facing index as recorded.
            if (!attachment.equals(paint.func_174857_n()) || !paint.field_70522_e.field_75702_A.equals(painting.func_74779_i("Motive")) || paint.field_174860_b.func_176736_b() != painting.func_74771_c("Facing")) return false;
        }
        return true;
    }

    // Drops fields that change while the machine runs, so they don't count as edits.
    private static void runtimeFields(TileEntity tile, NBTTagCompound value) {
        if (tile instanceof TileEntityPilotSeat) VehicleSeatSettings.clearSignalEdges(value);
        if (tile instanceof TileEntityVehicleController) {
            value.func_82580_o("VehicleWeight");
            value.func_82580_o("VehiclePreview");
        }
        if (tile instanceof TileEntitySignalControl) {
            value.func_82580_o("LatchedChannels");
            value.func_82580_o("LatchedLevels");
            value.func_82580_o("LocalOn");
        }
        // Uses the same Maxwell test as complete, so these fields are stripped only where the fuel
        // comparison above also applies.
        if (tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).maxwell()) {
            value.func_82580_o("NavigationScreenOn");
            value.func_82580_o("MaxwellActiveLevel");
            value.func_82580_o("MaxwellBurnUnits");
            value.func_82580_o("MaxwellBurnMicro");
        }
        // Each of the four redstone slots has its row keys cleared. A missing slot tag or Rows
        // list reads as empty, so nothing is removed from it.
        if (tile instanceof TileEntityAnimatedScreenSelector) {
            for (int slot = 0; slot < 4; slot++) {
                NBTTagList rows = value.func_74775_l(TileEntityAnimatedScreenSelector.redstoneTag(slot)).func_150295_c("Rows", 10);
                for (int i = 0; i < rows.func_74745_c(); i++) {
                    NBTTagCompound row = rows.func_150305_b(i);
                    for (String key : new String[]{"Active", "Levels", "LatchedChannels", "Level", "PulseUntil"}) row.func_82580_o(key);
                }
            }
        }
    }

    private ParkedOwnership() {}
}
