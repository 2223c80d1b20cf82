/*
 * Checks, inside a running server world, that blocks, inventories, dropped items and saved designs
 * made under the legacy name "evmevel:programmable_diagonal_half_console" load as
 * "evmevel:programmable_diagonal_half_screen" without losing metadata or payload. run checks
 * placed states and stored stacks, then probes builds legacy-form NBT in memory and feeds it to
 * the migration readers. Every check goes through require, so the first failure throws and nothing
 * later runs. A PASS line is printed only when all checks hold.
 */
package com.evmevel.persistence;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class BlockRenameChecks {
    /**
     * Index i pairs a metadata value with block x offset i, chest slot i and vehicle cell x = i.
     * The list skips 6 and 7, so META[11] is 13.
     */
    private static final int[] META = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13};

    /**
     * The exception message names the failed check, which identifies the failure because each call
     * passes a distinct reason.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException("Block rename: " + why); }

    /**
     * The phase "near" checks only the row at base 8. Any other phase also checks the row at base
     * 520. Throws from probes, for example from the gzip write.
     */
    public static void run(WorldServer world, String phase) throws Exception {
        verify(world, 8);
        if (!phase.equals("near")) verify(world, 520);
        // The chest at (8, 80, 10) must hold one stack per META entry in slots 0 to 11.
        TileEntityChest chest = (TileEntityChest)world.func_175625_s(new BlockPos(8, 80, 10));
        require(chest != null, "source chest exists");
        Block block = Block.func_149684_b("evmevel:programmable_diagonal_half_screen");
        // The block is looked up by its new name, and the check confirms that it reports exactly
        // that registry name.
        require(block != null && "evmevel:programmable_diagonal_half_screen".equals(block.getRegistryName().toString()), "canonical registered block name");
        for (int i = 0; i < META.length; i++) {
            ItemStack stack = chest.func_70301_a(i);
            // Slot i must be this block's item with metadata META[i] and count 13 + i, so slot 11
            // holds 24 items of metadata 13.
            require(stack.func_77973_b() == Item.func_150898_a(block) && stack.func_77960_j() == META[i] && stack.func_190916_E() == 13 + i, "native inventory metadata/count " + i);
            // The custom display name and the nested Opaque.Proof value 28 must both survive the
            // rename.
            require(stack.func_82833_r().equals("Legacy half screen " + META[i]) && stack.func_77978_p().func_74775_l("Opaque").func_74762_e("Proof") == 28, "named native stack payload " + i);
        }
        boolean dropped = false;
        // One matching item entity among all loaded entities is enough. It must be this block's
        // item with metadata 11 and a count of 3.
        for (Entity entity : world.field_72996_f) {
            if (entity instanceof EntityItem) {
                ItemStack stack = ((EntityItem)entity).func_92059_d();
                if (stack.func_77973_b() == Item.func_150898_a(block) && stack.func_77960_j() == 11 && stack.func_190916_E() == 3) dropped = true;
            }
        }
        require(dropped, "native dropped item rename");
        probes(world, block);
        // The label reads the same system property that verify uses to choose which tile state it
        // expects.
        System.out.println("[evmevel] block-rename-" + phase + " PASS previous-JAR native metadata inventories " + (Boolean.getBoolean("evmevel.blockRenameLegacyArtwork") ? "legacy-artwork" : "inserted-chip") + " dropped-item cold-restart portable-palettes two-chip-codecs nested-payloads unknown-properties");
    }

    /**
     * Row of twelve states at y 80 and z = base, starting at x = base. With base 8 the row runs
     * from x 8 to x 19, and x 19 must carry metadata 13.
     */
    private static void verify(WorldServer world, int base) {
        Block block = Block.func_149684_b("evmevel:programmable_diagonal_half_screen");
        for (int i = 0; i < META.length; i++) {
            BlockPos at = new BlockPos(base + i, 80, base);
            // Make sure the chunk holding the position is loaded before reading its state.
            world.func_175726_f(at);
            IBlockState state = world.func_180495_p(at);
            require(state.func_177230_c() == block && block.func_176201_c(state) == META[i], "native state " + base + " metadata=" + META[i]);
        }
        // Only the tile at the start of the row is inspected. With the legacy-artwork property
        // set, it must keep texture 0 on surface 0 and own no chip. Otherwise it must keep a chip
        // surface and a chip titled "Retained reader".
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(new BlockPos(base, 80, base));
        if (Boolean.getBoolean("evmevel.blockRenameLegacyArtwork")) require(tile.baseSurfaceTexture(0) == 0 && tile.ownedChip().func_190926_b(), "previous-release artwork retained without inventing a chip");
        else require(tile.hasChipSurface(0) && ChipJournal.title(tile.ownedChip()).equals("Retained reader"), "inserted chip and selected Chip surface retained");
        // x = base + 13 lies past the twelve screens and the gap at base + 12. For base 520 that
        // is x 533, which must still be stone.
        require(world.func_180495_p(new BlockPos(base + 13, 80, base)).func_177230_c() == Blocks.field_150348_b, "vanilla neighbour retained");
    }

    private static void probes(WorldServer world, Block block) throws Exception {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (int i = 0; i < META.length; i++) {
            BlockPos at = new BlockPos(8 + i, 80, 8);
            // The tile NBT at (8 + i, 80, 8) is shifted by (-8, -80, -8), which places it at the
            // cell position (i, 0, 0).
            NBTTagCompound tile = VehicleTileData.translated(world.func_175625_s(at).func_189515_b(new NBTTagCompound()), new BlockPos(-8, -80, -8));
            cells.add(new VehicleStructure.Cell(new BlockPos(i, 0, 0), block.func_176203_a(META[i]), tile));
        }
        VehicleStructure display = VehicleStructure.display(cells);
        // Rewriting the palette to the legacy name produces the pre-rename form that readDisplay
        // must accept.
        NBTTagCompound old = legacy(display.write());
        NBTTagCompound original = old.func_74737_b();
        // The untouched copy shows that reading migrates without mutating its input, and that the
        // result matches the display built from live data.
        require(VehicleStructure.readDisplay(old).sameSnapshot(display) && old.equals(original), "portable palette migration preserves input and tile data");
        NBTTagCompound bad = old.func_74737_b();
        // Adds an unknown key to the Properties of the first palette entry. The reader must still
        // reject it with IllegalArgumentException.
        bad.func_150295_c("Palette", 10).func_150305_b(0).func_74775_l("Properties").func_74778_a("unknown", "true");
        boolean refused = false;
        try { VehicleStructure.readDisplay(bad); } catch (IllegalArgumentException expected) { refused = true; }
        require(refused, "unknown properties still refused");

        // The seat goes at x 13, leaving x 12 empty after the twelve screen cells at x 0 to 11.
        BlockPos seat = new BlockPos(13, 0, 0);
        List<VehicleStructure.Cell> live = new ArrayList<VehicleStructure.Cell>(cells);
        live.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        VehicleStructure expected = new VehicleStructure(live, seat, EnumFacing.NORTH, 1);
        NBTTagCompound vehicle = legacy(expected.write());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The uncompressed NBT bytes are written once and reused by both codec runs.
        CompressedStreamTools.func_74800_a(vehicle, new DataOutputStream(bytes));
        for (int codec = 0; codec < 2; codec++) {
            byte[] payload = bytes.toByteArray();
            // Codec 1 gzips the raw bytes. Closing the stream in try-with-resources flushes the
            // gzip trailer before zipped is read.
            if (codec == 1) { ByteArrayOutputStream zipped = new ByteArrayOutputStream(); try (OutputStream out = new GZIPOutputStream(zipped)) { out.write(payload); } payload = zipped.toByteArray(); }
            // The codec number and payload bytes are stored on a blank data chip, which
            // VehicleChip.design must decode back to the expected structure.
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP); VehicleChip.blank(chip); chip.func_77978_p().func_74768_a("VehicleDesignCodec", codec); chip.func_77978_p().func_74773_a("VehicleDesign", payload);
            require(VehicleChip.design(chip).sameSnapshot(expected), "legacy Vehicle Chip codec " + codec);
        }

        // The legacy display is nested under ArmPayload in a gear tile tag, so the tile migration
        // must reach into nested payloads.
        NBTTagCompound arm = new NBTTagCompound(); arm.func_74778_a("id", "evmevel:gear"); arm.func_74782_a("ArmPayload", old);
        NBTTagCompound kept = arm.func_74737_b(); NBTTagCompound moved = RetiredCockpitGlass.tileData(arm);
        require(arm.equals(kept) && VehicleStructure.readDisplay(moved.func_74775_l("ArmPayload")).sameSnapshot(display), "nested arm display migration without source mutation");
        for (int meta : META) {
            // Encodes the current state, then swaps in the legacy name. Decoding must return the
            // identical state instance, compared with ==.
            String encoded = LegacyBlockStates.encode(block.func_176203_a(meta)).replace("evmevel:programmable_diagonal_half_screen", "evmevel:programmable_diagonal_half_console");
            require(LegacyBlockStates.decode(encoded) == block.func_176203_a(meta), "legacy state string " + meta);
        }
        // A stack of 7 items with metadata 11 is serialized, then given the legacy id and an
        // unrelated Opaque string.
        NBTTagCompound item = new ItemStack(Item.func_150898_a(block), 7, 11).func_77955_b(new NBTTagCompound());
        item.func_74778_a("id", "evmevel:programmable_diagonal_half_console"); item.func_74778_a("Opaque", "retained");
        NBTTagCompound itemBefore = item.func_74737_b(); NBTTagCompound converted = RetiredCockpitGlass.itemData(item);
        // The expected result differs from the input only in its id.
        NBTTagCompound itemExpected = item.func_74737_b(); itemExpected.func_74778_a("id", "evmevel:programmable_diagonal_half_screen");
        require(item.equals(itemBefore) && converted.equals(itemExpected), "item-only migration preserves all other fields");
        // The ramp's SourceState holds a legacy-named state string for metadata 11. Migration must
        // rewrite it to the current encoding and leave the source tag unchanged.
        NBTTagCompound ramp = new NBTTagCompound(); ramp.func_74778_a("id", "evmevel:controlled_ramp"); ramp.func_74778_a("SourceState", LegacyBlockStates.encode(block.func_176203_a(11)).replace("evmevel:programmable_diagonal_half_screen", "evmevel:programmable_diagonal_half_console"));
        NBTTagCompound rampBefore = ramp.func_74737_b();
        require(RetiredCockpitGlass.tileData(ramp).func_74779_i("SourceState").equals(LegacyBlockStates.encode(block.func_176203_a(11))) && ramp.equals(rampBefore), "retained ramp material reference");
    }

    /**
     * Works on a copy, so the caller's tag keeps the current name. Every palette entry (NBT list
     * type 10, compounds) carrying the current name is renamed to the legacy name.
     */
    private static NBTTagCompound legacy(NBTTagCompound source) {
        NBTTagCompound copy = source.func_74737_b(); NBTTagList palette = copy.func_150295_c("Palette", 10);
        for (int i = 0; i < palette.func_74745_c(); i++) if (palette.func_150305_b(i).func_74779_i("Name").equals("evmevel:programmable_diagonal_half_screen")) palette.func_150305_b(i).func_74778_a("Name", "evmevel:programmable_diagonal_half_console");
        return copy;
    }

    private BlockRenameChecks() {}
}
