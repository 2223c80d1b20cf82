/*
 * Decides which tile entity classes count as supported machines, and turns the stored facing and
 * side configuration of supported Thermal Expansion tiles by a Rotation. rotate calls supported
 * first and then edits the given compound in place.
 */
package com.evmevel.vehicle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraftforge.common.util.Constants;

/** Supported installed machine families. */
public final class MachineBlockCompat
{
    /**
     * Suffixes after the mekanism.common.tile.TileEntity prefix; the match is exact, so a class
     * with any other suffix is rejected.
     */
    private static final Set<String> MEKANISM = new HashSet<String>(Arrays.asList(
            "AdvancedFactory", "EliteFactory", "Factory", "EnergizedSmelter",
            "EnrichmentChamber", "Crusher", "Combiner", "OsmiumCompressor",
            "PurificationChamber", "ChemicalInjectionChamber", "PrecisionSawmill",
            "MetallurgicInfuser", "ChemicalCrystallizer", "ChemicalDissolutionChamber",
            "ChemicalInfuser", "ChemicalOxidizer", "ChemicalWasher",
            "ElectrolyticSeparator", "RotaryCondensentrator", "PRC",
            "FormulaicAssemblicator", "Oredictionificator", "ResistiveHeater",
            "FuelwoodHeater", "AmbientAccumulator"));

    /**
     * For example mekanism.common.tile.TileEntityCrusher yields Crusher and is accepted. A name
     * with the Mekanism prefix is decided by the set alone. Any other name needs the
     * cofh.thermalexpansion.block. prefix, and then either a machine or dynamo base class
     * somewhere in its hierarchy or one of three exact storage classes.
     */
    public static boolean supported(TileEntity tile)
    {
        if (tile == null) return false;
        String name = tile.getClass().getName();
        if (name.startsWith("mekanism.common.tile.TileEntity"))
            return MEKANISM.contains(name.substring(
                    "mekanism.common.tile.TileEntity".length()));
        if (!name.startsWith("cofh.thermalexpansion.block.")) return false;
        // Walks superclasses from the tile's own class upward, so indirect subclasses of either
        // base also qualify.
        for (Class<?> current = tile.getClass(); current != null; current = current.getSuperclass())
        {
            String parent = current.getName();
            if (parent.equals("cofh.thermalexpansion.block.machine.TileMachineBase")
                    || parent.equals("cofh.thermalexpansion.block.dynamo.TileDynamoBase"))
                return true;
        }
        return name.equals("cofh.thermalexpansion.block.storage.TileCell")
                || name.equals("cofh.thermalexpansion.block.storage.TileTank")
                || name.equals("cofh.thermalexpansion.block.storage.TileCache");
    }

    public static void rotate(TileEntity tile, NBTTagCompound data, Rotation turn)
    {
        // Supported Mekanism tiles pass the first test but are left untouched here; only cofh
        // classes have their compound rewritten.
        if (!supported(tile) || !tile.getClass().getName().startsWith("cofh.")) return;
        if (data.func_150297_b("Facing", Constants.NBT.TAG_BYTE))
        {
            int old = data.func_74771_c("Facing");
            // A Facing byte outside 0 to 5 names no direction, so the rotation stops with an
            // exception instead of writing a value.
            if (old < 0 || old >= 6) throw new IllegalArgumentException(
                    "Invalid Thermal machine facing");
            data.func_74774_a("Facing", (byte)turn.func_185831_a(EnumFacing.func_82600_a(old)).func_176745_a());
        }
        if (data.func_150297_b("SideCache", Constants.NBT.TAG_BYTE_ARRAY))
        {
            byte[] old = data.func_74770_j("SideCache");
            // The side table must hold one entry per direction; any other length is refused.
            if (old.length != 6) throw new IllegalArgumentException(
                    "Invalid Thermal side configuration");
            byte[] rotated = new byte[6];
            for (EnumFacing side : EnumFacing.values())
                rotated[turn.func_185831_a(side).func_176745_a()] = old[side.func_176745_a()];
            data.func_74773_a("SideCache", rotated);
        }
    }

    private MachineBlockCompat() {}
}
