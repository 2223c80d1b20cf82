/*
 * Runs in-game assertions that retired cockpit-glass data was migrated. It checks placed blocks
 * with vanilla sentinels beside them, a chest's stacks and a dropped item entity, then feeds
 * synthetic chunk-section NBT, vehicle snapshots, Vehicle Chip payloads, ramp tile data and nested
 * item tags through RetiredCockpitGlass and its helpers. run checks the world first and then calls
 * probes. The first failed require throws IllegalStateException prefixed "Retired glass: " and
 * stops everything after it, so the PASS line prints only when every check held.
 */
package com.evmevel.persistence;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleStructure;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * In-game checks for the retired cockpit-glass migration: world blocks, a
 * previous-JAR chest, dropped items, chunk NBT, snapshots, chips and ramps.
 */
public final class RetiredGlassChecks {
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Retired glass: " + message);
    }

    /**
     * Phase "near" checks only the block row at base 8; any other phase also checks the row at
     * base 520.
     */
    public static void run(WorldServer world, String phase) throws Exception {
        verify(world, 8);
        if (!phase.equals("near")) verify(world, 520);
        // The chest at (8, 80, 10) must exist. Its first three slots must match the item and value
        // of the matching retired-glass state, with count 0x11, the name "Legacy " plus that
        // variant's ID, and an Opaque compound whose Proof int is 0x1c.
        TileEntityChest chest = (TileEntityChest) world.func_175625_s(new BlockPos(8, 80, 10));
        require(chest != null, "previous-JAR chest missing");
        for (int i = 0; i < 3; i++) {
            ItemStack stack = chest.func_70301_a(i);
            IBlockState expected = RetiredCockpitGlass.state(i);
            require(stack.func_77973_b() == Item.func_150898_a(expected.func_177230_c())
                    && stack.func_77960_j() == expected.func_177230_c().func_176201_c(expected)
                    && stack.func_190916_E() == 0x11, "inventory colour/count " + i);
            require(stack.func_82833_r().equals("Legacy " + RetiredCockpitGlass.IDS[i])
                    && stack.func_77978_p().func_74775_l("Opaque").func_74762_e("Proof")
                    == 0x1c, "item data changed");
        }
        // At least one EntityItem in world.field_72996_f must carry 3 of the item of
        // Blocks.field_150399_cn with value 9, the same value the nested item probe expects for
        // pale_cyan_cockpit_glass.
        boolean entity = false;
        for (Entity e : world.field_72996_f) {
            if (e instanceof EntityItem) {
                ItemStack stack = ((EntityItem) e).func_92059_d();
                if (stack.func_190916_E() == 3 && stack.func_77973_b() == Item.func_150898_a(Blocks.field_150399_cn)
                        && stack.func_77960_j() == 9) entity = true;
            }
        }
        require(entity, "dropped item migration");
        probes(world);
        System.out.println("[evmevel] retired-glass-" + phase
                + " PASS previous-JAR native blocks vanilla sentinels named inventory dropped item persisted ID table NEID nibbles portable snapshots chips ramps unknown-property refusal");
    }

    /**
     * Checks one row at y=80, z=base by state identity. x=base..base+2 must hold the three
     * retired-glass states. x=base+3..base+7 must hold the sentinels in meta, where -1 selects the
     * default state of Blocks.field_150359_w and any other entry selects Blocks.field_150399_cn
     * with that value.
     */
    private static void verify(WorldServer world, int base) {
        for (int i = 0; i < 3; i++) require(world.func_180495_p(new BlockPos(base + i, 80, base))
                == RetiredCockpitGlass.state(i), "native colour at " + base + " variant=" + i + " actual=" + world.func_180495_p(new BlockPos(base + i, 80, base)));
        int[] meta = {-1, 0, 7, 9, 14};
        for (int i = 0; i < meta.length; i++) require(world.func_180495_p(new BlockPos(base + 3 + i, 80, base))
                == (meta[i] < 0 ? Blocks.field_150359_w.func_176223_P() : Blocks.field_150399_cn.func_176203_a(meta[i])),
                "vanilla sentinel changed " + i);
    }

    /**
     * Exercises the migration code directly on built NBT. ids maps legacy numeric IDs to indices:
     * 3000, 5000 and 60000 to the three glass variants, and 51215 to index 3, an entry the glass
     * pass must leave as it is.
     */
    public static void probes(WorldServer world) throws Exception {
        Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
        ids.put(3000, 0);
        ids.put(5000, 1);
        ids.put(60000, 2);
        ids.put(51215, 3);
        byte[] blocks = new byte[4096];
        byte[] data = new byte[2048];
        byte[] add = new byte[2048];
        byte[] add2 = new byte[2048];
        int[] legacy = {3000, 5000, 60000, 51215};
        // Each legacy ID is split across the section: low 8 bits in Blocks, bits 8–11 in the Add
        // nibble, bits 12–15 in Add2. For example, 60000 (0xEA60) gives 0x60, 0xA and 0xE, and
        // 51215 (0xC80F) gives 0x0F, 0x8 and 0xC.
        for (int i = 0; i < legacy.length; i++) {
            blocks[i] = (byte) legacy[i];
            nibble(add, i, (legacy[i] >> 8) & 15);
            nibble(add2, i, (legacy[i] >> 12) & 15);
        }
        // Index 7 holds a vanilla entry with data 14 that neither pass may alter.
        blocks[7] = (byte) Block.func_149682_b(Blocks.field_150399_cn);
        nibble(data, 7, 14);
        NBTTagCompound section = new NBTTagCompound();
        section.func_74773_a("Blocks", blocks);
        section.func_74773_a("Data", data);
        section.func_74773_a("Add", add);
        section.func_74773_a("Add2", add2);
        NBTTagList sections = new NBTTagList();
        sections.func_74742_a(section);
        NBTTagCompound root = new NBTTagCompound();
        NBTTagCompound level = new NBTTagCompound();
        level.func_74782_a("Sections", sections);
        root.func_74782_a("Level", level);
        RetiredCockpitGlass.migrateChunk(root, ids);
        // Entries 0–2 must now hold the native block ID, the target state's value in Data, and
        // zero in both high nibbles. Data, Add and Add2 are read through the local arrays, so
        // these checks pass only if migrateChunk edits those arrays in place.
        for (int i = 0; i < 3; i++) {
            IBlockState target = RetiredCockpitGlass.state(i);
            require((section.func_74770_j("Blocks")[i] & 255)
                    == Block.func_149682_b(target.func_177230_c()), "native block ID rewrite");
            require(get(data, i) == target.func_177230_c().func_176201_c(target)
                    && get(add, i) == 0 && get(add2, i) == 0, "NEID high bits/metadata rewrite");
        }
        require(get(data, 7) == 14, "neighbour nibble corrupted");
        // Entry 3 is rebuilt as Blocks | Add<<8 | Add2<<12 and must still equal 51215.
        require(((blocks[3] & 255) | (get(add, 3) << 8) | (get(add2, 3) << 12)) == legacy[3],
                "glass pass must leave old Matter for its later versioned fix");
        // The second call, with the extra true flag, must turn entry 3 into the native ID of
        // RenamedBlocks.matterState's block. The arrays are re-read from the section, so a
        // replaced array is seen too.
        RetiredCockpitGlass.migrateChunk(root, ids, true);
        byte[] matterBlocks = section.func_74770_j("Blocks");
        byte[] matterAdd = section.func_74770_j("Add");
        byte[] matterAdd2 = section.func_74770_j("Add2");
        int matterId = (matterBlocks[3] & 255) | (get(matterAdd, 3) << 8) | (get(matterAdd2, 3) << 12);
        require(matterId == Block.func_149682_b(RenamedBlocks.matterState().func_177230_c())
                && get(section.func_74770_j("Data"), 7) == 14,
                "Matter fix restores native ID and preserves neighbouring entries");

        // Palette entries 0–2 are overwritten with bare legacy names, relying on write having
        // stored state i at palette index i. readDisplay must resolve each name back to its colour
        // and leave saved equal to the copy taken before reading.
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int i = 0; i < 3; i++) cells.add(new VehicleStructure.Cell(new BlockPos(i, 0, 0), RetiredCockpitGlass.state(i), null));
        VehicleStructure shape = VehicleStructure.display(cells);
        NBTTagCompound saved = shape.write();
        NBTTagList palette = saved.func_150295_c("Palette", 10);
        for (int i = 0; i < 3; i++) {
            NBTTagCompound old = new NBTTagCompound();
            old.func_74778_a("Name", "evmevel:" + RetiredCockpitGlass.IDS[i]);
            palette.func_150304_a(i, old);
        }
        NBTTagCompound original = saved.func_74737_b();
        VehicleStructure loaded = VehicleStructure.readDisplay(saved);
        for (int i = 0; i < 3; i++) require(loaded.at(new BlockPos(i, 0, 0)).state
                == RetiredCockpitGlass.state(i), "portable snapshot colour");
        require(saved.equals(original), "snapshot input mutated");

        // Repeats the snapshot test for a live structure with a pilot seat at (3, 0, 0). The
        // patched snapshot is serialised once and put on a blank chip both as is (codec 0) and
        // wrapped in GZIP (codec 1); VehicleChip.design must recover the colours from both.
        List<VehicleStructure.Cell> liveCells = new ArrayList<>(cells);
        BlockPos seat = new BlockPos(3, 0, 0);
        liveCells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        VehicleStructure liveShape = new VehicleStructure(liveCells, seat, EnumFacing.NORTH, 1);
        NBTTagCompound legacySnapshot = liveShape.write();
        palette = legacySnapshot.func_150295_c("Palette", 10);
        for (int i = 0; i < 3; i++) {
            NBTTagCompound old = new NBTTagCompound();
            old.func_74778_a("Name", "evmevel:" + RetiredCockpitGlass.IDS[i]);
            palette.func_150304_a(i, old);
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        CompressedStreamTools.func_74800_a(legacySnapshot, new DataOutputStream(raw));
        for (int codec = 0; codec < 2; codec++) {
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
            VehicleChip.blank(chip);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (codec == 1) {
                try (GZIPOutputStream gzip = new GZIPOutputStream(encoded)) {
                    gzip.write(raw.toByteArray());
                }
            } else {
                encoded.write(raw.toByteArray());
            }
            chip.func_77978_p().func_74768_a("VehicleDesignCodec", codec);
            chip.func_77978_p().func_74773_a("VehicleDesign", encoded.toByteArray());
            VehicleStructure decoded = VehicleChip.design(chip);
            for (int i = 0; i < 3; i++) require(decoded.at(new BlockPos(i, 0, 0)).state
                    == RetiredCockpitGlass.state(i), "legacy Vehicle Chip colour codec=" + codec);
        }

        // A bare legacy name must decode to its state, while a tag carrying an unrecognised
        // property must make stateTag throw IllegalArgumentException.
        for (int i = 0; i < 3; i++) {
            require(LegacyBlockStates.decode("evmevel:" + RetiredCockpitGlass.IDS[i])
                    == RetiredCockpitGlass.state(i), "legacy ramp state");
            NBTTagCompound invalid = new NBTTagCompound();
            invalid.func_74778_a("Name", "evmevel:" + RetiredCockpitGlass.IDS[i]);
            NBTTagCompound properties = new NBTTagCompound();
            properties.func_74778_a("unknown", "true");
            invalid.func_74782_a("Properties", properties);
            boolean refused = false;
            try { RetiredCockpitGlass.stateTag(invalid); }
            catch (IllegalArgumentException expected) { refused = true; }
            require(refused, "unknown legacy properties accepted");
        }
        // tileData must return a ramp whose SourceState string and Source Properties both name
        // gray stained glass, and the passed compound must still equal its earlier copy.
        NBTTagCompound ramp = new NBTTagCompound();
        ramp.func_74778_a("id", "evmevel:controlled_ramp");
        ramp.func_74778_a("SourceState", "evmevel:smoked_cockpit_glass");
        NBTTagCompound source = new NBTTagCompound();
        source.func_74778_a("Name", "evmevel:smoked_cockpit_glass");
        ramp.func_74782_a("Source", source);
        NBTTagCompound originalRamp = ramp.func_74737_b();
        NBTTagCompound converted = RetiredCockpitGlass.tileData(ramp);
        require(converted.func_74779_i("SourceState").equals("minecraft:stained_glass[color=gray]")
                && converted.func_74775_l("Source").func_74775_l("Properties")
                    .func_74779_i("color").equals("gray") && ramp.equals(originalRamp),
                "ramp saved fields did not migrate without mutating input");
        // With an empty SourceState, tileData must return the very same compound, neither copied
        // nor changed.
        NBTTagCompound blankRamp = new NBTTagCompound();
        blankRamp.func_74778_a("id", "evmevel:controlled_ramp");
        blankRamp.func_74778_a("SourceState", "");
        require(RetiredCockpitGlass.tileData(blankRamp) == blankRamp,
                "ordinary legacy ramp data was changed/copied");

        // migrateItems must find the item under a nested key and rewrite only id and Damage
        // (stained glass, 9), keeping Count 23 and Opaque.
        NBTTagCompound item = new NBTTagCompound();
        item.func_74778_a("id", "evmevel:pale_cyan_cockpit_glass");
        item.func_74774_a("Count", (byte) 23);
        item.func_74777_a("Damage", (short) 0);
        item.func_74778_a("Opaque", "unchanged");
        NBTTagCompound inventory = new NBTTagCompound();
        inventory.func_74782_a("Nested", item);
        RetiredCockpitGlass.migrateItems(inventory);
        require(item.func_74779_i("id").equals("minecraft:stained_glass")
                && item.func_74765_d("Damage") == 9 && item.func_74771_c("Count") == 23
                && item.func_74779_i("Opaque").equals("unchanged"), "nested item migration");
    }

    /**
     * Index block lives in byte block>>1: the low nibble for even indices, the high nibble for odd
     * ones. For example, block 3 clears and sets bits 4–7 of byte 1. ordinal is not masked, so
     * callers pass 0–15.
     */
    private static void nibble(byte[] data, int block, int ordinal) {
        data[block >> 1] = (byte) ((data[block >> 1] & ~(0xf << ((block & 1) * 4)))
                | ordinal << ((block & 1) * 4));
    }

    /**
     * The & 15 drops the sign bits that >> copies from a negative byte; byte 0xE0 at an odd index
     * gives 14.
     */
    private static int get(byte[] data, int block) {
        return (data[block >> 1] >> ((block & 1) * 4)) & 15;
    }
}
