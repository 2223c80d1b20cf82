/*
 * Builds tooltip lines that describe how a programmable block at a position currently looks and,
 * for doors and trapdoors, how it moves. append first finds the tile entity that holds the
 * appearance, then asks primaryTexture for a display name and motion for a movement line.
 * primaryTexture tests the tile against each known type in turn, and the first match decides the
 * result. Texture numbers become names through HousingTextureList, or through GlassTextures labels
 * for glass that has no material chosen.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockLargeProgrammableDoor;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrigger;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.List;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.resources.I18n;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Tooltip lines describing the chosen appearance of a programmable block. */
public final class ProgrammableTooltip {
    private ProgrammableTooltip() {}

    /**
     * Adds nothing when no appearance tile is found, and skips the texture line when the name is
     * null or empty. Space doors and trapdoors report their own sliding flag, while segmented
     * doors are always listed as sliding.
     */
    public static void append(IBlockAccess world, BlockPos pos, List<String> tooltip) {
        TileEntity tile = appearanceTile(world, pos);
        if (tile == null) return;
        String texture = primaryTexture(tile);
        if (texture != null && !texture.isEmpty())
            tooltip.add(I18n.func_135052_a("tooltip.evmevel.texture", texture));
        if (tile instanceof TileEntitySpaceDoor)
            motion(tooltip, ((TileEntitySpaceDoor) tile).isSliding());
        else if (tile instanceof TileEntityProgrammableTrapdoor)
            motion(tooltip, ((TileEntityProgrammableTrapdoor) tile).isSliding());
        else if (tile instanceof SegmentedDoorTile)
            motion(tooltip, true);
    }

    /**
     * Returns null for a null world or position, or for an unloaded position, so the tooltip never
     * forces a chunk to load.
     */
    static TileEntity appearanceTile(IBlockAccess world, BlockPos pos) {
        if (world == null || pos == null || !loaded(world, pos)) return null;
        IBlockState state = world.func_180495_p(pos);
        // Parts of a large door hand over to the root that the block itself reports, so every part
        // shows the same appearance.
        if (state.func_177230_c() instanceof BlockLargeProgrammableDoor)
            return ((BlockLargeProgrammableDoor) state.func_177230_c()).root(world, pos);
        // The upper half of a Vandor door keeps no appearance of its own, so the tile one block
        // below is used. That tile is only used when the lower position is loaded and holds the
        // same block; otherwise the result is null.
        if (state.func_177230_c() instanceof BlockVandorDoor
                && state.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.UPPER) {
            BlockPos lower = pos.func_177977_b();
            return loaded(world, lower) && world.func_180495_p(lower).func_177230_c() == state.func_177230_c()
                    ? world.func_175625_s(lower) : null;
        }
        return world.func_175625_s(pos);
    }

    /**
     * Accessors that are not a World cannot be asked about loading, so they are treated as loaded.
     */
    private static boolean loaded(IBlockAccess world, BlockPos pos) {
        return !(world instanceof World) || ((World) world).func_175667_e(pos);
    }

    static String primaryTexture(TileEntity tile) {
        if (tile instanceof TileEntitySpaceDoor) {
            TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
            // A negative face texture means none was picked, so the default index is derived from
            // the door's design and detail.
            int choice = door.getFaceTexture();
            return HousingTextureList.name(choice >= 0 ? choice
                    : ScreenHousingTextures.doorIndex(door.getDesign(), door.getDetail()));
        }
        if (tile instanceof TileEntityProgrammableTrapdoor)
            return HousingTextureList.name(((TileEntityProgrammableTrapdoor) tile).getHousingTexture());
        if (tile instanceof TileEntityProgrammableGlass) {
            TileEntityProgrammableGlass glass = (TileEntityProgrammableGlass) tile;
            return glassName(glass.getMaterial(), glass.getShade());
        }
        if (tile instanceof TileEntityCanopy) {
            // Canopy parts read the material and shade stored on their owner, so every part of one
            // canopy reports the same glass.
            TileEntityCanopy canopy = ((TileEntityCanopy) tile).owner();
            return glassName(canopy.large.material, canopy.large.shade);
        }
        if (tile instanceof SegmentedDoorTile) {
            int choice = ((SegmentedDoorTile) tile).effectiveTexture();
            return choice >= 0 ? HousingTextureList.name(choice)
                    : I18n.func_135052_a("tooltip.evmevel.segmented_original");
        }
        // Every remaining case is a screen selector. Lights and triggers are tested before the
        // checks based on the block, so their own texture rules take priority.
        if (!(tile instanceof TileEntityAnimatedScreenSelector)) return null;
        TileEntityAnimatedScreenSelector panel = (TileEntityAnimatedScreenSelector) tile;
        if (tile instanceof TileEntityProgrammableLight) {
            TileEntityProgrammableLight light = (TileEntityProgrammableLight) tile;
            int off = light.getOffFaceTexture();
            // The off texture is shown only when one is set (0 or more) and the light is off or at
            // level 0. In every other case the face texture is shown.
            return HousingTextureList.name(off >= 0 && (!light.isOn() || light.getLightLevel() == 0)
                    ? off : light.getFaceTexture());
        }
        if (tile instanceof TileEntityProgrammableTrigger)
            return HousingTextureList.name(((TileEntityProgrammableTrigger) tile).getVisibleTexture());
        if (tile.func_145838_q() instanceof BlockProgrammableDiagonalGlass)
            return glassName(panel.getGlassMaterial(), panel.getGlassShade());
        // Negative choices stand for special surfaces: -2 is a redstone display, -4 a chip
        // display, and VEHICLE_SURFACE a vehicle display. Any other choice is named by its vehicle
        // instrument if one matches, or else by the housing texture list.
        if (TileEntityAnimatedScreenSelector.supportsActivation(tile.func_145838_q())) {
            int choice = panel.primaryArtworkTexture();
            // 0 stands for the selected screen (a half surface's input panel), as the dialogs store it.
            if (choice == 0) choice = ScreenHousingTextures.screenIndex(ScreenFamily.fromId(tile.func_145838_q()
                    .getRegistryName().func_110623_a()).half(0) ? "console_inputs/" + panel.getInputPanel() + "_static"
                    : panel.getSelectedScreen() + "_static");
            if (choice == -2) return I18n.func_135052_a("tooltip.evmevel.redstone_display");
            if (choice == -4) return I18n.func_135052_a("tooltip.evmevel.chip_display");
            if (choice == TileEntityAnimatedScreenSelector.VEHICLE_SURFACE)
                return I18n.func_135052_a("tooltip.evmevel.vehicle_display");
            VehicleInstrument instrument = VehicleInstrument.forChoice(choice);
            return instrument != null ? instrument.label : HousingTextureList.name(choice);
        }
        return HousingTextureList.name(panel.getHousingTexture());
    }

    /**
     * A material of 0 or more names a housing texture. Otherwise the shade is clamped so it always
     * indexes the label table.
     */
    private static String glassName(int material, int shade) {
        return material >= 0 ? HousingTextureList.name(material)
                : GlassTextures.LABELS[GlassTextures.clamp(shade)];
    }

    /**
     * The movement word is localized separately and passed as the argument of the movement line.
     */
    private static void motion(List<String> tooltip, boolean sliding) {
        tooltip.add(I18n.func_135052_a("tooltip.evmevel.movement",
                I18n.func_135052_a(sliding ? "tooltip.evmevel.sliding" : "tooltip.evmevel.rotating")));
    }
}
