/*
 * Builds one tile compound that stores redstone channel IDs in many shapes: scalars, int arrays,
 * comma strings, banks, list rows, cockpit entries, nested vehicle payloads and Forge data. It
 * also includes non-channel values and foreign data that must stay as they are.
 * CopyChannels.increment is run on a one-cell VehicleStructure, and the checks then confirm which
 * values moved by the increment and which did not. Further checks cover the unchanged source,
 * rejection of overflowing or zero-landing IDs with the input left unchanged, zero staying
 * unlinked, and a foreign outer block left untouched. require throws on the first failure.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyChannels;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleStructure;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;

final class CopyChannelChecks {
    /**
     * Reset at the start of run and printed in the pass line.
     */
    private static int assertions;

    private static void require(boolean value, String message) {
        assertions++;
        if (!value) throw new IllegalStateException("Copy channels: " + message);
    }

    /**
     * Wraps data as a programmable block at the origin, the one cell that increment reads back via
     * at(origin).
     */
    private static VehicleStructure snapshot(NBTTagCompound data) {
        return VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                BlockPos.field_177992_a, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), data)));
    }

    /**
     * channels(20), for example, gives RedstoneChannel 20 and RedstoneChannels {20, 30} under a
     * mod tile id.
     */
    private static NBTTagCompound channels(int value) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", "evmevel:animated_screen_selector");
        tag.func_74768_a("RedstoneChannel", value);
        tag.func_74783_a("RedstoneChannels", new int[] {value, value + 10});
        return tag;
    }

    static void run() {
        assertions = 0;
        NBTTagCompound source = channels(20);
        source.func_74768_a("SpaceDoorChannel", 20);
        source.func_74768_a("Channel", 20);
        // The middle 0 must stay 0 after the shift (expected {25, 0, 35}).
        source.func_74783_a("CanopyChannels", new int[] {20, 0, 30});
        source.func_74783_a("LatchedChannels", new int[] {20});
        // Levels, not channel IDs; they must come back unchanged.
        source.func_74783_a("LatchedLevels", new int[] {5, 15});
        source.func_74768_a("ChannelLevel", 12);
        for (String key : new String[] {"GearChannels", "ScanChannels",
                "RotationChannels", "DirectionChannels", "RestoreChannels", "CopyChannels"}) {
            // Comma-separated string lists; each must become "25, 35".
            source.func_74778_a(key, "20, 30");
        }
        for (int i = 0; i < 3; i++) {
            // Banks start at 40 to 42 and are expected at 45 to 47.
            source.func_74782_a("VehicleModeChannels" + i, channels(40 + i));
        }
        NBTTagCompound primary = new NBTTagCompound();
        NBTTagList rows = new NBTTagList();
        NBTTagCompound row = channels(50);
        row.func_74783_a("LatchedChannels", new int[] {50});
        row.func_74783_a("Levels", new int[] {6, 14});
        // A timeline value alongside the row's channels, so it must not be shifted.
        row.func_74772_a("PulseUntil", 12_345L);
        rows.func_74742_a(row);
        primary.func_74782_a("Rows", rows);
        for (int slot = 0; slot < 4; slot++) {
            // A copy per slot, so the four slots don't share one compound; the results are later
            // read back under four literal key names.
            source.func_74782_a(TileEntityAnimatedScreenSelector.redstoneTag(slot), primary.func_74737_b());
        }
        NBTTagList controls = new NBTTagList();
        NBTTagCompound knob = channels(60);
        knob.func_74783_a("LevelChannels", new int[] {60, 70});
        knob.func_74783_a("Levels", new int[] {5, 10});
        controls.func_74742_a(knob);
        source.func_74782_a("CockpitControls", controls);
        NBTTagList displays = new NBTTagList();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74768_a("Gate", 70);
        // Texture uses the same number as a channel (20) but must stay 20, so the shift has to be
        // chosen by key, not by value.
        display.func_74768_a("Texture", 20);
        display.func_74783_a("ReceiveChannels", new int[] {70, 72});
        displays.func_74742_a(display);
        source.func_74782_a("CockpitDisplays", displays);
        source.func_74782_a("DoorKeyReader", channels(80));
        source.func_74782_a("DoorRearKeyReader", channels(90));
        NBTTagList saved = new NBTTagList();
        NBTTagCompound entry = new NBTTagCompound();
        entry.func_74782_a("Tile", channels(100));
        saved.func_74742_a(entry);
        source.func_74782_a("RampSourceTiles", saved);

        NBTTagCompound foreign = new NBTTagCompound();
        // A vanilla furnace inside the nested structure; its Channel 200 must stay as it is.
        foreign.func_74778_a("id", "minecraft:furnace");
        foreign.func_74768_a("Channel", 200);
        VehicleStructure nested = VehicleStructure.display(Arrays.asList(
                new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), channels(110)),
                new VehicleStructure.Cell(new BlockPos(1, 0, 0), Blocks.field_150460_al.func_176223_P(), foreign)));
        NBTTagCompound payload = new NBTTagCompound();
        payload.func_74782_a("Blocks", nested.write());
        payload.func_74782_a("PlacedBlocks", nested.write());
        // Copied before Offset is added below, so only ArmPayload carries Offset.
        source.func_74782_a("ArmStoredSections", payload.func_74737_b());
        payload.func_74772_a("Offset", 123L);
        source.func_74782_a("ArmPayload", payload);

        NBTTagList inventory = new NBTTagList();
        NBTTagCompound item = new NBTTagCompound();
        item.func_74778_a("id", "evmevel:programmable_block");
        item.func_74774_a("Count", (byte) 1);
        NBTTagCompound itemTag = new NBTTagCompound();
        // Channel data inside an inventory item must be left alone.
        itemTag.func_74782_a("BlockEntityTag", channels(500));
        item.func_74782_a("tag", itemTag);
        inventory.func_74742_a(item);
        source.func_74782_a("Items", inventory);
        source.func_74782_a("ForgeCaps", channels(600));
        NBTTagCompound forge = new NBTTagCompound();
        NBTTagCompound slots = new NBTTagCompound();
        NBTTagCompound out = new NBTTagCompound();
        out.func_74783_a("Channels", new int[] {31, 41});
        out.func_74768_a("Range", 64);
        out.func_74757_a("Local", true);
        slots.func_74782_a("main", out.func_74737_b());
        slots.func_74782_a("module_1", out.func_74737_b());
        // Both transmitter slots hold {31, 41} and are expected at {36, 46}; another_mod holds the
        // same data but must stay unchanged.
        forge.func_74782_a("VandorTransmission", slots);
        forge.func_74782_a("another_mod", out.func_74737_b());
        source.func_74782_a("ForgeData", forge);

        // Deep copy used to prove that neither the source compound nor the snapshot is changed.
        NBTTagCompound original = source.func_74737_b();
        VehicleStructure before = snapshot(source);
        // A shift of 5, so, for example, 20 becomes 25 and 110 becomes 115.
        NBTTagCompound result = CopyChannels.increment(before, 5).at(BlockPos.field_177992_a).tileData();
        require(source.equals(original) && before.at(BlockPos.field_177992_a).tileData().equals(original), "source remains immutable");
        for (String key : new String[] {"RedstoneChannel", "SpaceDoorChannel", "Channel"}) {
            require(result.func_74762_e(key) == 25, "scalar " + key);
        }
        require(Arrays.equals(result.func_74759_k("CanopyChannels"), new int[] {25, 0, 35}), "canopy channels plus disabled zero");
        require(Arrays.equals(result.func_74759_k("LatchedChannels"), new int[] {25}), "saved latch IDs shifted");
        require(Arrays.equals(result.func_74759_k("LatchedLevels"), new int[] {5, 15}) && result.func_74762_e("ChannelLevel") == 12, "levels unchanged");
        for (String key : new String[] {"GearChannels", "ScanChannels", "RotationChannels",
                "DirectionChannels", "RestoreChannels", "CopyChannels"}) {
            require(result.func_74779_i(key).equals("25, 35"), "string list " + key);
        }
        for (int i = 0; i < 3; i++) {
            require(result.func_74775_l("VehicleModeChannels" + i).func_74762_e("RedstoneChannel") == 45 + i, "vehicle mode bank " + i);
        }
        for (String key : new String[] {"RedstonePrimary", "RedstoneSecondary",
                "RedstoneSplitTop", "RedstoneSplitBottom"}) {
            // 10 is the NBT compound tag type, so the first row is read as a compound.
            NBTTagCompound r = result.func_74775_l(key).func_150295_c("Rows", 10).func_150305_b(0);
            require(Arrays.equals(r.func_74759_k("RedstoneChannels"), new int[] {55, 65}), "screen row IDs " + key);
            require(Arrays.equals(r.func_74759_k("Levels"), new int[] {6, 14}) && r.func_74763_f("PulseUntil") == 12_345L, "screen levels/timeline unchanged");
        }
        require(result.func_150295_c("CockpitControls", 10).func_150305_b(0).func_74762_e("RedstoneChannel") == 65, "cockpit output");
        require(result.func_150295_c("CockpitDisplays", 10).func_150305_b(0).func_74762_e("Gate") == 75
                && result.func_150295_c("CockpitDisplays", 10).func_150305_b(0).func_74762_e("Texture") == 20, "cockpit gate only");
        require(result.func_74775_l("DoorKeyReader").func_74762_e("RedstoneChannel") == 85
                && result.func_74775_l("DoorRearKeyReader").func_74762_e("RedstoneChannel") == 95, "door readers");
        require(result.func_150295_c("RampSourceTiles", 10).func_150305_b(0)
                .func_74775_l("Tile").func_74762_e("RedstoneChannel") == 105, "retained ramp material");
        // The nested structure is read back from the shifted payload; its programmable cell began
        // at channels(110).
        VehicleStructure shiftedNested = VehicleStructure.readDisplay(result.func_74775_l("ArmPayload").func_74775_l("Blocks"));
        require(shiftedNested.at(BlockPos.field_177992_a).tileData().func_74762_e("RedstoneChannel") == 115, "nested actual Vandor block");
        require(shiftedNested.at(new BlockPos(1, 0, 0)).tileData().equals(foreign), "nested foreign block unchanged");

        NBTTagCompound afterForge = result.func_74775_l("ForgeData");
        for (String slot : new String[] {"main", "module_1"}) {
            NBTTagCompound shifted = afterForge.func_74775_l("VandorTransmission").func_74775_l(slot);
            require(Arrays.equals(shifted.func_74759_k("Channels"), new int[] {36, 46})
                    && shifted.func_74762_e("Range") == 64 && shifted.func_74767_n("Local"), "built-in transmitter " + slot);
        }
        // out itself was never stored, only copies of it, so it still holds the original values to
        // compare against.
        require(afterForge.func_74781_a("another_mod").equals(out), "third-party ForgeData preserved");
        NBTTagCompound control = result.func_150295_c("CockpitControls", 10).func_150305_b(0);
        require(Arrays.equals(control.func_74759_k("LevelChannels"), new int[] {65, 75})
                && Arrays.equals(control.func_74759_k("Levels"), new int[] {5, 10}), "cockpit saved level keys");
        require(Arrays.equals(result.func_150295_c("CockpitDisplays", 10).func_150305_b(0)
                .func_74759_k("ReceiveChannels"), new int[] {75, 77}), "multi-channel cockpit display input");
        for (NBTTagCompound savedBlocks : Arrays.asList(
                result.func_74775_l("ArmPayload").func_74775_l("PlacedBlocks"),
                result.func_74775_l("ArmStoredSections").func_74775_l("Blocks"))) {
            VehicleStructure restored = VehicleStructure.readDisplay(savedBlocks);
            require(restored.at(BlockPos.field_177992_a).tileData().func_74762_e("RedstoneChannel") == 115
                    && restored.at(new BlockPos(1, 0, 0)).tileData().equals(foreign),
                    "placed or stowed Arm components");
        }

        // Channel 1 shifted by -1 would land on 0, and MAX_VALUE shifted by 1 would overflow; both
        // must be rejected on the transmitter path.
        for (int[] bound : new int[][] {{1, -1}, {Integer.MAX_VALUE, 1}}) {
            NBTTagCompound overflow = source.func_74737_b();
            overflow.func_74775_l("ForgeData").func_74775_l("VandorTransmission")
                    .func_74775_l("main").func_74783_a("Channels", new int[] {bound[0]});
            VehicleStructure model = snapshot(overflow);
            boolean denied = false;
            // If no exception is thrown, denied stays false and the require below fails.
            try { CopyChannels.increment(model, bound[1]); } catch (IllegalArgumentException expected) { denied = true; }
            require(denied && model.at(BlockPos.field_177992_a).tileData().equals(overflow), "transmitter bounds reject the whole copy");
        }
        require(result.func_74781_a("Items").equals(original.func_74781_a("Items")) && result.func_74781_a("ForgeCaps").equals(original.func_74781_a("ForgeCaps")), "stored items and opaque capabilities untouched");
        // A zero shift must produce output that is identical to the input.
        require(CopyChannels.increment(before, 0).write().equals(before.write()), "disabled increment exact");
        // A negative shift works downward: 20 minus 5 gives 15.
        require(CopyChannels.increment(before, -5).at(BlockPos.field_177992_a).tileData().func_74762_e("RedstoneChannel") == 15, "negative increment");
        // Each pair is {channel, increment}: MAX_VALUE+1 and 1+MAX_VALUE overflow int, and 1-1
        // lands on 0.
        for (int[] pair : new int[][] {{Integer.MAX_VALUE, 1}, {1, -1}, {1, Integer.MAX_VALUE}}) {
            NBTTagCompound tag = channels(pair[0]);
            // Replaces the array with a single value so that the {v, v+10} default from channels
            // does not add a second overflow case.
            tag.func_74783_a("RedstoneChannels", new int[] {pair[0]});
            VehicleStructure model = snapshot(tag);
            boolean denied = false;
            try { CopyChannels.increment(model, pair[1]); } catch (IllegalArgumentException expected) { denied = true; }
            require(denied && model.at(BlockPos.field_177992_a).tileData().equals(tag), "invalid increment rejects atomically");
        }
        NBTTagCompound zero = new NBTTagCompound(); zero.func_74768_a("RedstoneChannel", 0);
        // Zero means unlinked, so even a large negative shift leaves it at 0 instead of rejecting
        // the copy.
        require(CopyChannels.increment(snapshot(zero), -65_534).at(BlockPos.field_177992_a).tileData().func_74762_e("RedstoneChannel") == 0, "zero stays unlinked");
        VehicleStructure outerForeign = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                BlockPos.field_177992_a, Blocks.field_150460_al.func_176223_P(), original)));
        require(CopyChannels.increment(outerForeign, 5).at(BlockPos.field_177992_a).tileData().equals(original), "foreign outer block untouched even with mod-like NBT");
        System.out.println("[evmevel][reprolab] copy-channel-increment PASS assertions=" + assertions
                + " signed scalars banks rows latches cockpit gates nested payloads source immutability foreign/inventory preservation bounded IDs");
    }
}
