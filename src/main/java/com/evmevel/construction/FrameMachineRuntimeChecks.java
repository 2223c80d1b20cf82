/*
 * Runs in-world self-checks for constructor multiblock frames and related content, stopping at the
 * first failed condition by throwing IllegalStateException from require. run builds every design
 * at a fixed test position over two footprint rotations, four core corners and each facing. For
 * each case it checks assembly diagnostics, rendering flags, part ownership, render bounds, NBT
 * save and sync round-trips, dismantling, mining and reassembly. runPlate forms one press and
 * hands it to checkPlate to drive synthesis and armor recipes. The static scenario string is
 * written by run and read by checkRestored, so restore failures name the current case.
 */
package com.evmevel.construction;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Exercises every formed frame across rotations, orientations, persistence, sync, and dismantling. */
public final class FrameMachineRuntimeChecks {
    /**
     * Label of the case run is currently testing; run overwrites it at the start of each iteration
     * and failure messages append it.
     */
    private static String scenario;

    /**
     * Needs a player only to mine a reserved part through removedByPlayer. Any failed check throws
     * out of the loops, so the PASS line prints only when every combination succeeded.
     */
    public static void run(World world, EntityPlayer player) {
        // Frame material for every footprint edge; also passed to checkLegacyPalette as the block
        // that legacy palette entries must migrate to.
        Block matter = Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel:programmable_block"));
        checkLegacyPalette(world, matter);
        // Fixed minimum corner of every test footprint; only the core position moves between the
        // four corners.
        BlockPos test = new BlockPos(150, 225, 150);
        int checked = 0;
        for (FrameMachineDesign spec : FrameMachineDesign.all()) {
            // When rotate is true, width and depth are swapped, so non-square designs are tested
            // in both layouts.
            for (boolean rotate : new boolean[]{false, true}) {
                // Bit 0 of corner puts the core on the far x side and bit 1 puts it on the far z
                // side; for width 4, depth 3, corner 3 places the core at test plus (3, 0, 2).
                for (int corner = 0; corner < 4; corner++) {
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        String design = spec.design;
                        // The cast means every spec.block name must resolve to a
                        // BlockConstructorCore, or the run ends with a ClassCastException.
                        BlockConstructorCore block = (BlockConstructorCore) Block.field_149771_c.func_82594_a(
                                new ResourceLocation("evmevel:" + spec.block));
                        scenario = design + " facing=" + facing + " corner=" + corner
                                + " turned=" + rotate;
                        int width = rotate ? block.depth : block.width;
                        int depth = rotate ? block.width : block.depth;
                        BlockPos core = test.func_177982_a(
                                (corner & 1) == 0 ? 0 : width - 1,
                                0,
                                (corner & 2) == 0 ? 0 : depth - 1);
                        // Maps every non-core footprint cell to true for frame matter or false for
                        // air; checkRestored reads it and the finally block clears every key.
                        Map<BlockPos, Boolean> saved = new HashMap<>();
                        try {
                            // The core goes in first so that its constructor tile exists and can
                            // be fetched as seed before the frame is laid around it.
                            world.func_175656_a(core, block.func_176223_P()
                                    .func_177226_a(BlockVandorDirectional.FACING, facing));
                            TileEntityConstructor seed = (TileEntityConstructor) world.func_175625_s(core);
                            for (int y = 0; y < block.height; y++)
                                for (int x = 0; x < width; x++)
                                    for (int z = 0; z < depth; z++) {
                                        BlockPos at = test.func_177982_a(x, y, z);
                                        if (at.equals(core)) continue;
                                        // Frame cells are the whole bottom layer, the four
                                        // vertical corner columns and the outer ring of the top
                                        // layer. For a 3x3x3 frame this gives 8 bottom cells
                                        // besides the core, 4 middle corners and 8 top ring cells,
                                        // leaving the middle centre and the top centre as air.
                                        boolean edge = y == 0
                                                || ((x == 0 || x == width - 1) && (z == 0 || z == depth - 1))
                                                || y == block.height - 1
                                                && (x == 0 || x == width - 1 || z == 0 || z == depth - 1);
                                        saved.put(at, edge);
                                        world.func_175656_a(at, edge
                                                ? matter.func_176223_P() : Blocks.field_150350_a.func_176223_P());
                                    }
                            // Only footprints at least 3 wide in both directions have an interior
                            // cell at (1, 1, 1). The blocker is removed right after the check, or
                            // every later assembly in this case would fail for the wrong reason.
                            if (width > 2 && depth > 2) {
                                BlockPos occupied = test.func_177982_a(1, 1, 1);
                                world.func_175656_a(occupied, Blocks.field_150346_d.func_176223_P());
                                require(!seed.assemble(), "occupied interior rejects assembly " + design + facing);
                                require(seed.assemblyProblem().contains("Interior must be air"),
                                        "actionable obstruction diagnostic");
                                world.func_175698_g(occupied);
                            }
                            // Picks the first frame cell in HashMap order, so which cell is tested
                            // varies; get throws if a design has no frame cell other than the
                            // core.
                            BlockPos omitted = saved.entrySet().stream()
                                    .filter(Map.Entry::getValue).map(Map.Entry::getKey)
                                    .findFirst().get();
                            world.func_175698_g(omitted);
                            require(!seed.assemble(), "missing base rejects assembly");
                            // The cell is refilled with matter and its housing texture set to 0,
                            // giving the frame a mixed finish that later checks expect to survive
                            // formation and dismantling.
                            world.func_175656_a(omitted, matter.func_176223_P());
                            TileEntityAnimatedScreenSelector part =
                                    (TileEntityAnimatedScreenSelector) world.func_175625_s(omitted);
                            part.setHousingTexture(0);
                            require(seed.assemble() && seed.formed(),
                                    "frame assembles " + design + facing + " corner=" + corner
                                            + " turned=" + rotate);
                            // All three state queries must report the non-occluding case, or the
                            // formed core's model cutouts would show gaps where neighbouring
                            // terrain is culled.
                            IBlockState coreState = world.func_180495_p(core);
                            require(!coreState.func_185914_p() && !coreState.func_185917_h()
                                            && coreState.func_185891_c() == 0,
                                    "formed core cannot hide neighboring terrain through model cutouts");
                            for (EnumFacing side : EnumFacing.values())
                                require(!block.doesSideBlockRendering(coreState, world, core, side),
                                        "formed core leaves adjacent faces visible " + side);
                            // Air cells are included, so forming must turn the whole box, interior
                            // too, into parts whose owner is this core.
                            for (BlockPos at : saved.keySet())
                                require(world.func_175625_s(at) instanceof TileEntityConstructorPart
                                                && ((TileEntityConstructorPart) world.func_175625_s(at))
                                                .owner().equals(core), "owned world-space footprint");
                            // Whatever corner the core sits in, its render origin offset must lead
                            // back to the footprint's minimum corner.
                            require(core.func_177971_a(seed.renderOriginOffset()).equals(test),
                                    "render origin " + scenario);
                            AxisAlignedBB renderBox = seed.getRenderBoundingBox();
                            // Expects the box padded by half a block on every side; a 3x3x3 frame
                            // at (150, 225, 150) gives x and z from 149.5 to 153.5 and y from
                            // 224.5 to 228.5.
                            require(renderBox.field_72340_a == test.func_177958_n() - 0.5D
                                            && renderBox.field_72338_b == test.func_177956_o() - 0.5D
                                            && renderBox.field_72339_c == test.func_177952_p() - 0.5D
                                            && renderBox.field_72336_d == test.func_177958_n() + width + 0.5D
                                            && renderBox.field_72337_e == test.func_177956_o() + block.height + 0.5D
                                            && renderBox.field_72334_f == test.func_177952_p() + depth + 0.5D,
                                    "padded rotated render bounds " + scenario);
                            // Saved data written to a fresh tag and read into a new tile must
                            // reproduce the pivot and the world position of cell (0, 0, 0).
                            TileEntityConstructor disk = new TileEntityConstructor();
                            disk.func_145834_a(world);
                            disk.func_145839_a(seed.func_189515_b(new NBTTagCompound()));
                            require(disk.pivot().equals(seed.pivot()) && disk.cell(0, 0, 0).equals(seed.cell(0, 0, 0)),
                                    "saved corner offset");
                            // Models a client tile that already knows its position before it reads
                            // the update tag, and checks that the pivot survives that path.
                            TileEntityConstructor wire = new TileEntityConstructor();
                            wire.func_145834_a(world);
                            wire.func_174878_a(core);
                            wire.func_145839_a(seed.func_189517_E_());
                            require(wire.pivot().equals(seed.pivot()), "client update corner offset");
                            // Dismantling must return the core to its formed state with only
                            // FORMED set to false, keep the same tile object, and leave every side
                            // solid for neighbours.
                            seed.dismantle();
                            IBlockState restoredCore = world.func_180495_p(core);
                            require(!seed.formed() && restoredCore
                                            == coreState.func_177226_a(BlockConstructorCore.FORMED, false)
                                            && world.func_175625_s(core) == seed,
                                    "manual dismantling restores the seed model state and retains its tile "
                                            + scenario);
                            for (EnumFacing side : EnumFacing.values())
                                require(restoredCore.isSideSolid(world, core, side),
                                        "dismantled core supports adjacent blocks " + side + " " + scenario);
                            // Frame cells must hold matter again and interior cells must be air.
                            checkRestored(world, saved, matter);
                            require(((TileEntityAnimatedScreenSelector) world.func_175625_s(omitted))
                                            .getHousingTexture() == 0,
                                    "mixed finish restored through formation and dismantling");
                            // Ticks after dismantling must not reform the frame or change its
                            // saved data.
                            checkCosmeticTicks(seed, spec);
                            require(!seed.formed(), "dismantled frame never automatically reforms");
                            // The dismantled frame is still complete, so assembling again must
                            // succeed without rebuilding, with the core in a non-default corner.
                            require(seed.assemble(), "reassembly from non-default corner");
                            require(world.func_175625_s(core) == seed, "core tile identity after reassembly");
                            // Mining one part with harvesting off must both clear that cell and
                            // dismantle the whole frame, and further ticks must not reform it.
                            IBlockState clicked = world.func_180495_p(omitted);
                            clicked.func_177230_c().removedByPlayer(
                                    clicked, world, omitted, player, false);
                            require(world.func_175623_d(omitted) && !seed.formed(),
                                    "mining a reserved part dismantles and removes the clicked cell");
                            checkCosmeticTicks(seed, spec);
                            require(world.func_175623_d(omitted) && !seed.formed(),
                                    "mined frame stays dismantled");
                            // After repairing the mined cell and reassembling, clearing the core
                            // itself must also put every footprint cell back into its pre-formed
                            // block.
                            world.func_175656_a(omitted, matter.func_176223_P());
                            require(seed.assemble(), "explicit repair and reassembly");
                            world.func_175698_g(core);
                            checkRestored(world, saved, matter);
                            // Counts only cases that reached the end without a failed check.
                            checked++;
                        } finally {
                            // Clears the core and the whole footprint even when a check threw, so
                            // the test area does not keep parts or frame blocks.
                            world.func_175698_g(core);
                            for (BlockPos at : saved.keySet())
                                world.func_175698_g(at);
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] constructors PASS " + checked
                + " independent frames all corners axes facings diagnostics persistence"
                + " sync dismantling bounds");
    }

    /**
     * Unlike run, frame cells here come from the press's own cell and frame queries, so the layout
     * follows the design's definition rather than the edge rule computed in run.
     */
    public static void runPlate(World world) {
        BlockPos core = new BlockPos(0, 110, 0);
        BlockConstructorCore block = (BlockConstructorCore) Block.func_149684_b("evmevel:assembly_press_core");
        FrameMachineDesign spec = block.specification();
        world.func_175656_a(core, block.func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.NORTH));
        TileEntityConstructor press = (TileEntityConstructor) world.func_175625_s(core);
        for (int x = 0; x < spec.width; x++)
            for (int y = 0; y < spec.height; y++)
                for (int z = 0; z < spec.depth; z++) {
                    BlockPos at = press.cell(x, y, z);
                    if (!at.equals(core) && press.frame(x, y, z))
                        world.func_175656_a(at, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P());
                }
        // The far bottom corner is replaced by matter facing west with housing texture 0, so
        // dismantling can be checked to restore a non-default state exactly.
        BlockPos part = press.cell(spec.width - 1, 0, spec.depth - 1);
        IBlockState frame = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P()
                .func_177226_a(BlockProgrammableBlock.FACING, EnumFacing.WEST);
        world.func_175656_a(part, frame);
        ((TileEntityAnimatedScreenSelector) world.func_175625_s(part))
                .setHousingTexture(0);
        require(press.assemble(), "Forge Plate check forms a complete mixed-finish Press");
        checkPlate(world, press);
        press.dismantle();
        require(world.func_180495_p(part) == frame
                && ((TileEntityAnimatedScreenSelector) world.func_175625_s(part))
                .getHousingTexture() == 0,
                "dismantling restores the exact non-default frame facing and finish");
        System.out.println("[evmevel][reprolab] programmable plate PASS"
                + " Forge Press/no Catalog/8000RF/four armor recipes/mixed frame");
    }

    /**
     * Requires an already formed press. Energy is read from the power port through the DOWN side,
     * and an empty slot 0 shows that the recipe is offered without a Catalog Chip.
     */
    private static void checkPlate(World world, TileEntityConstructor press) {
        Item plate = ModItems.PROGRAMMABLE_PLATE;
        Item ingot = ModItems.PROGRAMMABLE_MATTER_INGOT;
        IEnergyStorage power = world.func_175625_s(press.synthesisPowerPort())
                .getCapability(CapabilityEnergy.ENERGY, EnumFacing.DOWN);
        int recipe = press.builderRecipeIndex("programmable_plate");
        int energy = 0;
        require(recipe >= 0 && power != null && press.func_70301_a(0).func_190926_b(),
                "Plate available from the formed Press without a Catalog Chip");
        press.configureSynthesisRedstone(0, ChannelList.EMPTY);
        // One ingot goes into synthesis slot 0; slot 1 is the output slot that ends the tick loop.
        press.selectDesign(recipe);
        press.synthesisInventory().setStackInSlot(0, new ItemStack(ingot));
        // The start time is saved so the finally block can rewind the world's time counter even if
        // a tick throws.
        long start = world.func_82737_E();
        try {
            // Runs up to 450 ticks, stopping once slot 1 holds output. Each tick advances the time
            // counter by one, offers 1000 RF and adds what was accepted, so energy sums only the
            // RF the press really took.
            for (int tick = 0; tick < 450
                    && press.synthesisInventory().getStackInSlot(1).func_190926_b(); tick++) {
                world.func_72912_H().func_82572_b(start + tick + 1L);
                energy += power.receiveEnergy(1000, false);
                press.func_73660_a();
            }
        } finally {
            world.func_72912_H().func_82572_b(start);
        }
        // The ingot must be consumed, processing finished, and exactly 8000 RF accepted in total,
        // for example eight ticks that each accept a full 1000.
        require(press.synthesisInventory().getStackInSlot(0).func_190926_b() && !press.processing()
                && energy == 8000, "Forge Press consumes exactly one ingot and 8,000 RF");
        ItemStack product = press.synthesisInventory().extractItem(1, 1, false);
        require(product.func_77973_b() == plate && product.func_190916_E() == 1,
                "Forge Press produces one Programmable Plate");
        String[] names = {"helmet", "chestplate", "leggings", "boots"};
        // 3x3 crafting grid shapes, row by row
        String[] patterns = {"#### #   ", "# #######", "#### ## #", "# ## #   "};
        for (int outer = 0; outer < names.length; outer++) {
            IRecipe armor = ForgeRegistries.RECIPES
                    .getValue(new ResourceLocation("evmevel", "programmable_" + names[outer]));
            // A container that always reports itself usable is enough for InventoryCrafting to
            // hold the test stacks.
            InventoryCrafting table = new InventoryCrafting(new Container() {
                @Override
                public boolean func_75145_c(EntityPlayer player) {
                    return true;
                }
            }, 3, 3);
            String shape = patterns[outer];
            // Each marked cell gets a copy of the extracted plate, so the stacks are not shared.
            for (int cell = 0; cell < 9; cell++)
                if (shape.charAt(cell) == '#')
                    table.func_70299_a(cell, product.func_77946_l());
            // The recipe must exist, match the grid and return a non-empty result.
            require(armor != null && armor.func_77569_a(table, world)
                            && !armor.func_77572_b(table).func_190926_b(),
                    "Plate crafts " + names[outer]);
            // The same marked cells are overwritten with ingots and the empty cells stay empty, so
            // a failed match can only come from the item type.
            for (int cell = 0; cell < 9; cell++)
                if (shape.charAt(cell) == '#')
                    table.func_70299_a(cell, new ItemStack(ingot));
            require(!armor.func_77569_a(table, world), "raw ingots do not craft " + names[outer]);
        }
    }

    /**
     * Writes a one-cell structure, renames its palette entry to the retired name, and checks that
     * reading it back migrates the block, adds tile data and applies the default texture. It then
     * checks that the source tag is unchanged, that an entry with properties is rejected, and that
     * old item stacks are renamed.
     */
    private static void checkLegacyPalette(
            World world, Block programmable) {
        String legacyName = "evmevel:programmable_matter_block";
        require(!ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(legacyName))
                        && !ForgeRegistries.ITEMS.containsKey(new ResourceLocation(legacyName)),
                "retired Programmable Matter Block is absent from both registries");
        VehicleStructure display = VehicleStructure.display(Collections.singletonList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150339_S.func_176223_P(), null)));
        NBTTagCompound nbt = display.write();
        // Type 10 selects compound entries; index 0 is the only entry because the structure has
        // one cell.
        NBTTagCompound entry = nbt.func_150295_c("Palette", 10).func_150305_b(0);
        entry.func_74778_a("Name", legacyName);
        // The renamed entry can pass for legacy data only if it has no Properties tag to begin
        // with.
        require(!entry.func_74764_b("Properties"),
                "released Matter state carried no properties");
        VehicleStructure migrated = VehicleStructure.readDisplay(nbt);
        require(migrated.at(BlockPos.field_177992_a).state.func_177230_c() == programmable
                        && migrated.at(BlockPos.field_177992_a).tileData() != null,
                "old tile-less frame acquires a programmable tile after snapshot migration");
        // Tile lookups go through a VehicleWorld built on the migrated structure, which is where
        // the default texture must appear.
        VehicleWorld migratedWorld = new VehicleWorld(world, migrated);
        require(((TileEntityAnimatedScreenSelector) migratedWorld.func_175625_s(BlockPos.field_177992_a))
                        .getHousingTexture() == ScreenHousingTextures.DEFAULT_PROGRAMMABLE_BLOCK,
                "old frame retains Matter texture in captured world");
        require(entry.func_74779_i("Name").equals(legacyName),
                "validated snapshot does not mutate its saved source");
        // Adding even one property to the legacy entry must make readDisplay throw
        // IllegalArgumentException.
        NBTTagCompound properties = new NBTTagCompound();
        properties.func_74778_a("facing", "north");
        entry.func_74782_a("Properties", properties);
        boolean rejected = false;
        try {
            VehicleStructure.readDisplay(nbt);
        } catch (IllegalArgumentException invalid) {
            rejected = true;
        }
        require(rejected, "old Matter palette rejects unrecognized properties");
        NBTTagCompound stack = new NBTTagCompound();
        stack.func_74778_a("id", legacyName);
        // A count of 17 is enough to show the count is kept rather than reset to one.
        stack.func_74774_a("Count", (byte) 17);
        RenamedBlocks.migrateItems(stack);
        require(stack.func_74779_i("id").equals(programmable.getRegistryName().toString())
                        && stack.func_74771_c("Count") == 17,
                "old inventory frame item migrates and keeps its stack count");
    }

    /**
     * Checks that only the three named designs are classified as drives, then ticks the tile 20
     * times and requires its saved NBT to match the copy taken before.
     */
    private static void checkCosmeticTicks(
            TileEntityConstructor seed, FrameMachineDesign spec) {
        boolean longburn = spec.design.equals("longburn_drive")
                || spec.design.equals("meridian_core")
                || spec.design.equals("oculus_drive");
        require(seed.isDrive() == longburn, "cosmetic drive classification remains limited to three drives");
        NBTTagCompound before = seed.func_189515_b(new NBTTagCompound());
        for (int tick = 0; tick < 20; tick++) seed.func_73660_a();
        require(before.equals(seed.func_189515_b(new NBTTagCompound())),
                "constructor ticks never simulate server gameplay or alter dismantled snapshots "
                        + spec.design);
    }

    /**
     * For every saved cell, a true value expects the given block and a false value expects air;
     * the message reports the scenario, position and actual state.
     */
    private static void checkRestored(World world, Map<BlockPos, Boolean> matter,
                                      Block block) {
        for (Map.Entry<BlockPos, Boolean> check : matter.entrySet())
            require(check.getValue()
                            ? world.func_180495_p(check.getKey()).func_177230_c() == block
                            : world.func_175623_d(check.getKey()),
                    "restore " + scenario + " at " + check.getKey() + " expected="
                            + (check.getValue() ? "matter" : "air") + " actual="
                            + world.func_180495_p(check.getKey()));
    }

    /**
     * Every check in this class fails through this method, so the first false condition ends the
     * run with its message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
