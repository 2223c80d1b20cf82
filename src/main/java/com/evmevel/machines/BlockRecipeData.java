/*
 * Decides whether an item stack holding one block may be stored on a Data Chip, writes the
 * accepted stack with its block state into the chip's tag, and reads it back as a copy. eligible
 * gates both write and read, and state picks the block state from two compatibility lookups before
 * falling back to the metadata state, so write and read derive the same state for the same stack.
 * write replaces the chip's whole tag with a catalog that lists the digitized_block design plus a
 * CatalogBlock payload. read accepts that payload only when the version matches, the restored
 * stack is still eligible, and its recomputed state tag equals the stored one after RenamedBlocks
 * remapping.
 */
package com.evmevel.machines;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockMountedSwitch;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.gear.GearBlock;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.programmer.CatalogChipData;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.vehicle.IndustrialDecorCompat;
import com.evmevel.vehicle.ScienceFictionBuildingCompat;
import com.evmevel.vehicle.StructuralDecorCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockBush;
import net.minecraft.block.BlockCactus;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.block.BlockLeaves;
import net.minecraft.block.BlockLog;
import net.minecraft.block.BlockMelon;
import net.minecraft.block.BlockPistonExtension;
import net.minecraft.block.BlockPistonMoving;
import net.minecraft.block.BlockPumpkin;
import net.minecraft.block.BlockReed;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.BlockVine;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** Validation and round-trip helpers for one whole regular block stored on a versioned Data Chip. */
public final class BlockRecipeData {
    /**
     * Design id that write places in the chip catalog under synthesis_tower; it is the same string
     * as the last tower recipe in BuilderRecipeCatalog.
     */
    public static final String ID = "digitized_block";
    /**
     * Written into every payload; read rejects any other value, so raising it makes older chips
     * read as empty.
     */
    public static final int VERSION = 1;
    /**
     * Upper bound on the compressed NBT of the stored stack: 16 * 1024 = 16384 bytes.
     */
    public static final int MAX_BYTES = 16 * 1024;

    /**
     * The only keys allowed inside BlockEntityTag for non-thermal stacks; any other key makes
     * eligibleState return false.
     */
    private static final Set<String> APPEARANCE = new HashSet<>(Arrays.asList(
        "housingTexture", "HousingTexture", "HousingTextureVersion", "SideTexture",
        "MainTextureLayout", "SlabTileSides", "FaceTexturesEnabled", "FaceTextures",
        "SurfaceTextureLayout", "SurfaceTileSides", "SelectedScreen", "PrimarySurfaceTexture",
        "SecondarySurfaceTexture", "MainTexture", "TextureVersion", "PropulsionShape",
        "PropulsionSideTexture", "ParticleLevel", "ParticleStream", "SignalBrightness",
        "ParticleThreshold", "RedstoneInverted", "PropulsionJoin", "RedstoneChannel",
        "RedstoneChannels", "ManualOn",
        // Tile entity id and position keys.
        "id", "x", "y", "z"));

    private BlockRecipeData() {}

    /**
     * Shared gate for read and write, so a stack that fails here can be neither stored nor
     * restored.
     */
    public static boolean eligible(ItemStack stack) {
        try {
            return eligibleState(stack);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            // Invalid metadata rejects the block instead of throwing.
            return false;
        }
    }

    /**
     * Checks run in a fixed order: the basic stack shape, then namespace-specific rules, then the
     * tag whitelist, then the serialized size; the first failure returns false.
     */
    private static boolean eligibleState(ItemStack stack) {
        // Empty stacks, non-block items and metadata outside 0..15 are refused before any block
        // lookup, so the later state lookups only see values 0 to 15.
        if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemBlock)
            || stack.func_77960_j() < 0 || stack.func_77960_j() > 15) return false;
        Block block = Block.func_149634_a(stack.func_77973_b());
        // The namespace and path of the registry name choose which rule branch below applies.
        if (block == Blocks.field_150350_a || block.getRegistryName() == null) return false;
        String namespace = block.getRegistryName().func_110624_b();
        String id = block.getRegistryName().func_110623_a();
        if (namespace.equals("evmevel")) {
            // Evmevel controls, seating and gear are excluded by type or by id substring,
            // whatever their shape.
            if (block instanceof BlockMountedSwitch || block instanceof BlockIndustrialLever
                    || block instanceof BlockPilotSeat || block instanceof GearBlock
                    || id.contains("canopy") || id.contains("chair") || id.contains("seat")) return false;
            // These programmable controllers and panels are allowed whatever their bounds, while
            // the exclusion test above has already removed switches, levers, seats, gear and any
            // id containing canopy, chair or seat.
            boolean specialProgrammable = block instanceof BlockConstructorCore
                || block instanceof BlockPropulsionLight || block instanceof BlockRampController
                || block instanceof BlockVehicleController
                || id.equals("programmable_block") || id.equals("programmable_slab")
                || id.startsWith("programmable_") && (id.endsWith("screen") || id.endsWith("console"));
            // Programmable specials skip the full-cube test. Every other evmevel block must be
            // one whole model cube.
            if (!specialProgrammable && !whole(state(stack))) return false;
        } else if (namespace.equals("minecraft")) {
            // Vanilla doors, beds, plants, logs, pumpkins, melons and piston parts are refused by
            // class before their state is examined.
            if (block instanceof BlockDoor || block instanceof BlockBed || block instanceof BlockLeaves
                    || block instanceof BlockLog || block instanceof BlockBush
                    || block instanceof BlockCactus || block instanceof BlockReed
                    || block instanceof BlockVine || block instanceof BlockHugeMushroom
                    || block instanceof BlockPumpkin || block instanceof BlockMelon
                    || block instanceof BlockPistonExtension || block instanceof BlockPistonMoving) return false;
            IBlockState minecraftState = state(stack);
            Material recipeMaterial = minecraftState.func_185904_a();
            // Stacks whose state has any of these five materials are refused.
            if (recipeMaterial == Material.field_151585_k || recipeMaterial == Material.field_151584_j
                    || recipeMaterial == Material.field_151582_l || recipeMaterial == Material.field_151570_A
                    || recipeMaterial == Material.field_151572_C) return false;
            // Only states rendered as a block model pass; every other render type is refused.
            if (minecraftState.func_185901_i() != EnumBlockRenderType.MODEL) return false;
            // Slabs and trapdoors skip the bounds test, so their partial boxes do not reject them.
            if (!(block instanceof BlockSlab) && !(block instanceof BlockTrapDoor)) {
                AxisAlignedBB bounds;
                // Bounds are queried with a null world at the origin; a block that throws on that
                // call is refused instead of failing the caller.
                try { bounds = minecraftState.func_185900_c(null, BlockPos.field_177992_a); }
                catch (RuntimeException unsafeModBlock) { return false; }
                // Every other vanilla block must span exactly 0 to 1 on all three axes, as in
                // whole.
                if (bounds == null
                        || bounds.field_72340_a != 0.0D || bounds.field_72338_b != 0.0D || bounds.field_72339_c != 0.0D
                        || bounds.field_72336_d != 1.0D || bounds.field_72337_e != 1.0D || bounds.field_72334_f != 1.0D) return false;
            }
        } else if (isThermal(namespace)) {
            // Thermal blocks are judged only by ThermalChipMaterials, and the condition below also
            // exempts them from the tag whitelist.
            if (!ThermalChipMaterials.supports(stack, state(stack))) return false;
        } else if (!foreignMaterial(stack, block, namespace)) {
            return false;
        }
        if (stack.func_77942_o() && !isThermal(namespace)) {
            // Only whitelisted appearance data may exist.
            NBTTagCompound tag = stack.func_77978_p();
            // The top-level tag may hold only BlockEntityTag and display.
            for (String key : tag.func_150296_c())
                if (!key.equals("BlockEntityTag") && !key.equals("display")) return false;
            // A BlockEntityTag of any type other than compound (10) is refused; when the key is
            // absent, the read below yields an empty compound and its key loop passes.
            if (tag.func_74764_b("BlockEntityTag") && !tag.func_150297_b("BlockEntityTag", 10)) return false;
            NBTTagCompound visual = tag.func_74775_l("BlockEntityTag");
            for (String key : visual.func_150296_c()) if (!APPEARANCE.contains(key)) return false;
            // display follows the same rule, and inside it only Name and LocName are allowed.
            if (tag.func_74764_b("display") && !tag.func_150297_b("display", 10)) return false;
            if (tag.func_150297_b("display", 10)) {
                NBTTagCompound display = tag.func_74775_l("display");
                for (String key : display.func_150296_c())
                    if (!key.equals("Name") && !key.equals("LocName")) return false;
            }
        }
        // Size is measured on the compressed NBT of the whole stack, and stacks whose serialized
        // form carries ForgeCaps are refused as well.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CompressedStreamTools.func_74800_a(stack.func_77955_b(new NBTTagCompound()),
                new DataOutputStream(bytes));
            return bytes.size() <= MAX_BYTES && !stack.serializeNBT().func_74764_b("ForgeCaps");
        } catch (IOException invalid) { return false; }
    }

    /**
     * Exactly three namespaces count as Thermal, for both the material test and the whitelist
     * exemption.
     */
    private static boolean isThermal(String namespace) {
        return "thermalfoundation".equals(namespace) || "thermaldynamics".equals(namespace)
                || "thermalexpansion".equals(namespace);
    }

    /**
     * The stack's item must be the block's own item and must carry no BlockEntityTag. Galacticraft
     * and Mekanism namespaces then delegate to their own checks; other blocks must pass the
     * tile-entity and metadata rules below before three compatibility predicates decide.
     */
    private static boolean foreignMaterial(ItemStack stack, Block block, String namespace) {
        IBlockState state = state(stack);
        if (stack.func_77973_b() != Item.func_150898_a(block)
                || stack.func_77942_o() && stack.func_77978_p().func_74764_b("BlockEntityTag")) return false;
        if ("galacticraftcore".equals(namespace) || "galacticraftplanets".equals(namespace))
            return GalacticraftChipMaterials.supports(stack, state);
        if ("mekanism".equals(namespace) || "mekanismgenerators".equals(namespace))
            return MekanismChipMaterials.supports(stack, state);
        // A block with a tile entity is accepted only at metadata 0 with no tag. The state's
        // metadata must also equal the stack's unless ScienceFictionBuildingCompat supplies a
        // default state; for example, stack metadata 5 that maps to a state reporting 4 is
        // refused.
        if (block.hasTileEntity(state) && (stack.func_77960_j() != 0 || stack.func_77942_o())
                || block.func_176201_c(state) != stack.func_77960_j()
                && ScienceFictionBuildingCompat.defaultChipState(stack) == null) return false;
        return StructuralDecorCompat.chipSafe(state) || IndustrialDecorCompat.chipSafe(state)
                || ScienceFictionBuildingCompat.chip(state);
    }

    /** Conservative proof that the selected state is one complete model-rendered cube. */
    private static boolean whole(IBlockState state) {
        if (state.func_185901_i() != EnumBlockRenderType.MODEL) return false;
        try {
            // Same null-world, origin bounds query as the vanilla branch; a throwing block counts
            // as not whole.
            AxisAlignedBB bounds = state.func_185900_c(null, BlockPos.field_177992_a);
            return bounds != null && bounds.field_72340_a == 0.0D && bounds.field_72338_b == 0.0D && bounds.field_72339_c == 0.0D
                && bounds.field_72336_d == 1.0D && bounds.field_72337_e == 1.0D && bounds.field_72334_f == 1.0D;
        } catch (RuntimeException invalid) { return false; }
    }

    /**
     * Lookup order matters: the Galacticraft framed-glass state wins, then the science-fiction
     * default state, and only then the plain metadata state. GalacticraftChipChecks expects
     * metadata 1 glass to resolve to the _tin block.
     */
    public static IBlockState state(ItemStack stack) {
        IBlockState galacticState = GalacticraftChipMaterials.framedGlassState(stack);
        if (galacticState != null) return galacticState;
        IBlockState scienceState = ScienceFictionBuildingCompat.defaultChipState(stack);
        if (scienceState != null) return scienceState;
        return Block.func_149634_a(stack.func_77973_b()).func_176203_a(stack.func_77960_j());
    }

    /** Returns an independent reconstruction copy, or empty for any invalid/stale payload. */
    public static ItemStack read(ItemStack chip) {
        // A chip that is not a catalog chip, or that lacks a compound CatalogBlock, yields the
        // empty stack.
        if (!CatalogChipData.catalog(chip) || !chip.func_77978_p().func_150297_b("CatalogBlock", 10)) return ItemStack.field_190927_a;
        NBTTagCompound data = chip.func_77978_p().func_74775_l("CatalogBlock");
        // Version must be an int tag (type 3) equal to VERSION, and both Stack and State must be
        // compounds.
        if (!data.func_150297_b("Version", 3) || data.func_74762_e("Version") != VERSION
                || !data.func_150297_b("Stack", 10) || !data.func_150297_b("State", 10)) return ItemStack.field_190927_a;
        // The saved stack tag is passed through RenamedBlocks first, so stacks whose ids were
        // remapped can still be rebuilt.
        ItemStack stack = new ItemStack(RenamedBlocks.itemData(data.func_74775_l("Stack")));
        // Count must be exactly 1, as write stores it, and the rebuilt stack must still be
        // eligible. Its freshly computed state tag must also equal the stored, remapped one, so a
        // change in how state resolves makes an old chip read as empty.
        if (stack.func_190916_E() != 1 || !eligible(stack)
                || !NBTUtil.func_190009_a(new NBTTagCompound(), state(stack))
                        .equals(RenamedBlocks.stateTag(data.func_74775_l("State")))) return ItemStack.field_190927_a;
        return stack;
    }

    /** Digitize rewrites a chip, so the protected Master Catalog is never eligible. */
    public static boolean canDigitizeChip(ItemStack chip) {
        // Non-chips are refused; a chip with no tag at all is always writable.
        if (!ChipJournal.isChip(chip)) return false;
        NBTTagCompound tag = chip.func_77978_p();
        // The Master Catalog test uses the chip type, the catalog name and whether a compound
        // CatalogBlock already exists.
        return tag == null || !CatalogChipPolicy.isMaster(tag.func_74779_i("ChipType"),
                tag.func_74779_i("CatalogName"), tag.func_150297_b("CatalogBlock", 10));
    }

    /** Writes all persistent recipe facts in one complete operation. The item count is one. */
    public static void write(ItemStack chip, ItemStack input) {
        // Unlike read, write throws on bad input, so callers need canDigitizeChip and eligible to
        // hold beforehand.
        if (!canDigitizeChip(chip))
            throw new IllegalArgumentException("Digitize requires a writable Data Chip. The Master Catalog is protected.");
        if (!eligible(input)) throw new IllegalArgumentException("This block cannot be digitized");
        // Works on a copy with its count forced to 1, matching the count check in read; the input
        // stack itself is left as it was.
        ItemStack stored = input.func_77946_l(); stored.func_190920_e(1);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound catalog = new NBTTagCompound();
        NBTTagCompound designs = new NBTTagCompound();
        NBTTagCompound payload = new NBTTagCompound();
        // The catalog part holds Version 1 and Designs.synthesis_tower = [ID], which lists this
        // chip as a digitized_block design.
        NBTTagList tower = new NBTTagList(); tower.func_74742_a(new NBTTagString(ID));
        designs.func_74782_a("synthesis_tower", tower);
        catalog.func_74768_a("Version", 1); catalog.func_74782_a("Designs", designs);
        payload.func_74768_a("Version", VERSION); payload.func_74782_a("Stack", stored.func_77955_b(new NBTTagCompound()));
        // The state is stored as NBT so read can compare it against a recomputed tag.
        payload.func_74782_a("State", NBTUtil.func_190009_a(new NBTTagCompound(), state(stored)));
        tag.func_74778_a("ChipType", "catalog");
        // The display name is passed through ChipJournal.bounded with a limit of 40 before it
        // becomes the catalog name.
        tag.func_74778_a("CatalogName", ChipJournal.bounded(stored.func_82833_r(), 40));
        tag.func_74782_a("Catalog", catalog); tag.func_74782_a("CatalogBlock", payload);
        // Replaces the chip's whole tag, so any data the chip held before is discarded.
        chip.func_77982_d(tag);
    }
}
