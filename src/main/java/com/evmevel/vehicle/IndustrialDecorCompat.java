/*
 * Decides which blocks from a fixed list of other mods' registry namespaces may be carried,
 * judging each block by its registry path and by the runtime class that implements it. The private
 * reviewed check is the shared gate: the namespace must be listed, the block must not create a
 * tile entity, and a per-namespace rule then matches class names through family or matches
 * registry paths directly. decor and chipSafe add conditions on top of that gate. supported also
 * admits the Tinker Table, which has a tile, by exact class names and a saved facing index;
 * rotateTile turns that index when a capture turns.
 */
package com.evmevel.vehicle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockOre;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;

/** Reviewed decorative and ore block families from other mods. */
public final class IndustrialDecorCompat {
    /**
     * "powersuits" has no case in reviewed and falls to its default, so its blocks pass only
     * through the Tinker Table branch of supported.
     */
    private static final Set<String> DOMAINS = names(
        "matteroverdrive minejurassic hbm mwc powersuits nefdecomod ntmdoors techguns");
    private static final Set<String> MATTER = names(
        "BlockDecorative BlockDecorativeColored BlockDecorativeRotated BlockIndustrialGlass");
    private static final Set<String> HBM = names(
        "BlockConcreteColored BlockConcreteColoredExt BlockGenericSlab "
            + "BlockGenericStairs BlockRotatablePillar BlockRailing BlockNTMGlass "
            + "BlockNTMGlassPane BlockNTMTrapdoor BlockModDoor BlockSandbags");
    private static final Set<String> NTM = names(
        "BlockConcretePillar BlockConcreteSlab BlockConcreteSlab$Double "
            + "BlockConcreteStairs BlockConcreteVariant BlockUberConcrete "
            + "BlockUltraHighPerformanceConcrete");
    private static final Set<String> TECH = names(
        "BlockTGSlab BlockTGDoubleSlab BlockTGStairs BlockTGDoor2x1 "
            + "BlockTGFence BlockTGLadder BlockSandbags BlockTGWindowFrame "
            + "TGWindowPanes BlockTGOre BlockTGLamp BlockTGCamoNet "
            + "BlockTGCamoNetTop");
    private static final Set<String> TECH_MATERIALS = names(
        "concrete metalpanel nethermetal neonlights");
    private static final Set<String> MINE = names(
        "amber_ore amber_block concrete concrete_stairs door dooropened "
            + "bench_left bench_center bench_right acu_logo biosyn_logo "
            + "biosyn_big_logo camp_cretaceous_logo dfw_logo dpg_logo dpw_logo "
            + "ingen_logo jp_logo jw_logo east_dock_sign aviary_sign "
            + "helipad_sign");
    private static final Set<String> NEF = names(
        "oak_table spruce_table acacia_table birch_table dark_oak_table "
            + "jungle_table desk desk_full_a desk_full_b desk_full_c "
            + "shelf_empty shelf_full books books_2 books_3 book_1 book_2 "
            + "book_3 book_4 book_5 plate plate_2 plate_3 plate_4 mug mugs "
            + "mugs_2 mug_fallen boat_in_bottle bottles bottlesx_9 map letter "
            + "bucket fruit_box fruit_box_apples fruit_box_bread "
            + "fruit_box_cantaloupe fruit_box_carrots fruit_box_fish "
            + "fruit_box_melon fruit_box_potatoes fruit_box_pumpkin "
            + "big_rock_block salt_block");
    private static final Set<String> MWC_ORES = names(
        "copper_ore graphite_ore lead_ore sulfur_ore tin_ore");
    /**
     * Compared with equals against runtime class names, so subclasses of the table or its tile are
     * not accepted.
     */
    private static final String TABLE =
        "net.machinemuse.powersuits.common.block.BlockTinkerTable";
    private static final String TABLE_TILE =
        "net.machinemuse.powersuits.common.block.TileEntityTinkerTable";

    private IndustrialDecorCompat() {}

    /**
     * Splits on single spaces, so each word becomes one set entry and repeated words collapse into
     * one.
     */
    private static Set<String> names(String words) {
        return new HashSet<String>(Arrays.asList(words.split(" ")));
    }

    public static boolean domain(String id) {
        return DOMAINS.contains(id);
    }

    /**
     * Any block with a tile entity is refused before its namespace rule runs, so every block
     * passing here is carried as block state alone.
     */
    private static boolean reviewed(IBlockState state) {
        Block block = state.func_177230_c();
        ResourceLocation id = block.getRegistryName();
        if (id == null || !domain(id.func_110624_b()) || block.hasTileEntity(state)) {
            return false;
        }
        String path = id.func_110623_a();
        String type = block.getClass().getName();
        switch (id.func_110624_b()) {
        case "matteroverdrive":
            // Either the class family matches, or one of three registry paths matches whatever the
            // class.
            return family(type, "matteroverdrive.blocks.", MATTER)
                || path.equals("tritanium_block") || path.equals("tritanium_ore")
                || path.equals("dilithium_ore");
        case "minejurassic":
            return type.startsWith("net.mcreator.minejurassic.block.")
                && (MINE.contains(path) || path.endsWith("_paddock_sign")
                || path.endsWith("_fossil_block") || path.endsWith("fossilblock"));
        case "hbm":
            return family(type, "com.hbm.blocks.generic.", HBM)
                || path.equals("concrete") || path.equals("concrete_smooth");
        case "mwc":
            // A listed path is not enough; the block must also be a vanilla ore block instance.
            return MWC_ORES.contains(path) && block instanceof BlockOre;
        case "nefdecomod":
            return type.startsWith("nefdecomod.block.") && NEF.contains(path);
        case "ntmdoors":
            return family(type, "com.ntmdoors.concrete.", NTM);
        case "techguns":
            // The meta-enum branch uses startsWith, so any class name beginning with that text
            // qualifies when the path is one of TECH_MATERIALS.
            return family(type, "techguns.blocks.", TECH)
                || (type.startsWith("techguns.blocks.GenericBlockMetaEnum")
                    && TECH_MATERIALS.contains(path));
        default:
            return false;
        }
    }

    /**
     * Matches only when the whole remainder after the prefix is a listed name, so classes in
     * subpackages fail and nested classes need their '$' form, as in "BlockConcreteSlab$Double";
     * for example "com.hbm.blocks.generic.BlockSandbags" leaves "BlockSandbags", which is in HBM.
     */
    private static boolean family(String type, String prefix, Set<String> names) {
        return type.startsWith(prefix) && names.contains(type.substring(prefix.length()));
    }

    /** True for reviewed decorative blocks, never doors or tile blocks. */
    public static boolean decor(IBlockState state) {
        // Doors are excluded even where a family lists them, such as BlockModDoor or
        // BlockTGDoor2x1.
        return !(state.func_177230_c() instanceof BlockDoor) && reviewed(state);
    }

    /** Accepts plain reviewed blocks and Tinker Tables with a valid saved facing index. */
    public static boolean supported(VehicleStructure.Cell cell, TileEntity tile) {
        // Without a live tile, the cell must also carry no saved tile data.
        if (tile == null) {
            return !cell.hasTileData() && reviewed(cell.state);
        }
        // A live tile is accepted only for the Tinker Table, matched by both block and tile class
        // names; reviewed is skipped here because it refuses every block that has a tile entity.
        if (!tinkerTable(cell.state)
            || !tile.getClass().getName().equals(TABLE_TILE)) {
            return false;
        }
        // The facing is read from the cell's saved data, not from the live tile: key "f" must
        // exist with the expected tag type and lie in 0..5, the six facing indices, so 6 or -1 are
        // refused.
        NBTTagCompound data = cell.tileData();
        return data != null && data.func_150297_b("f", 3)
            && data.func_74762_e("f") >= 0 && data.func_74762_e("f") < 6;
    }

    private static boolean tinkerTable(IBlockState state) {
        return state.func_177230_c().getClass().getName().equals(TABLE);
    }

    /** Rotates the Tinker Table's saved facing index. */
    public static void rotateTile(
        IBlockState state, NBTTagCompound data, Rotation rotation
    ) {
        // Other states leave the data untouched. A clockwise quarter turn maps index 2 (north) to
        // 5 (east), while the vertical indices 0 and 1 come back unchanged.
        if (tinkerTable(state)) {
            data.func_74768_a(
                "f",
                rotation.func_185831_a(
                    EnumFacing.func_82600_a(data.func_74762_e("f"))).func_176745_a());
        }
    }

    /**
     * This is stricter than decor: besides passing the review and the door exclusion, the state
     * must pass a further state check and render as a plain model.
     */
    public static boolean chipSafe(IBlockState state) {
        return reviewed(state) && !(state.func_177230_c() instanceof BlockDoor)
            && state.func_185917_h()
            && state.func_185901_i() == EnumBlockRenderType.MODEL;
    }
}
