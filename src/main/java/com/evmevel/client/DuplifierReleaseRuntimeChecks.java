/*
 * Runs a release self-test in the player's world that configures a source block, copies its
 * settings to a target block and to an item, and throws on the first mismatch. The caller runs
 * `run`, which first runs the mask checks. It then tests ten canopy kinds, the Pilot Seat, the
 * vehicle controller (through `controller`), a landing-gear item and a legacy apply mask, in that
 * order. Every stage reuses the same two positions, 12 blocks apart on x, and clears them or
 * overwrites them. A `finally` block wipes the area, and the PASS line prints only if no check
 * threw.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.items.DuplifierApplyOptions;
import com.evmevel.items.ItemDuplifier;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Release-gate coverage for expanded canopies, programmable controllers, Height, and Taxi mode. */
final class DuplifierReleaseRuntimeChecks {
    /**
     * Every assertion goes through here, so the first false check aborts `run` with an
     * `IllegalStateException` carrying the check's message, and skips the PASS print.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("Duplifier release: " + message);
    }

    /**
     * Places two controllers, gives the source trigger, toggle, three mode channel lists, Height
     * and Taxi values, and then copies them. The copy must carry the redstone and mode channels,
     * but not Height, Taxi or owner, whether it goes block to block or through a crafted item read
     * back into a detached tile.
     */
    private static void controller(World world, BlockPos source, BlockPos target, EntityPlayer player) {
        world.func_180501_a(source, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        world.func_180501_a(target, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        TileEntityVehicleController from = (TileEntityVehicleController) world.func_175625_s(source);
        TileEntityVehicleController to = (TileEntityVehicleController) world.func_175625_s(target);
        // The owner is set so the item check further down can prove that `VehicleOwner` is not
        // copied into `BlockEntityTag`.
        from.owner = player.func_110124_au();
        from.setTaxiMode(false);
        from.configure(2, 0, world);
        from.setHeight(3);
        from.setVehicleChannels(ChannelList.of(443, 444), world);
        // The three lists differ, and one has two channels, so a swapped, merged or truncated mode
        // list fails the per-mode comparison.
        ChannelList[] modes = {ChannelList.of(445), ChannelList.of(446, 447), ChannelList.of(448)};
        for (int mode = 0; mode < 3; mode++) from.setModeChannels(mode, modes[mode]);
        net.minecraft.nbt.NBTTagCompound settings = com.evmevel.items.ProgrammableSettings.capture(world, source);
        require(!settings.func_74764_b("chair_height")
                && !settings.func_74775_l("block_configuration").func_74764_b("TaxiMode"),
                "controller capture excludes seat Height and Taxi");
        require(com.evmevel.items.ProgrammableSettings.apply(world, target, settings, player),
                "controller world copy apply");
        // The source had Height 3 and Taxi off, so a target still at Height 0 with Taxi on shows
        // that the seat-owned values stayed out of the copy.
        require(to.getRedstoneMode() == 2 && to.getRedstoneChannels().equals(from.getRedstoneChannels())
                && to.getHeight() == 0 && to.isTaxiMode(),
                "controller copy transfers trigger and toggle channels independently from seat settings");
        for (int mode = 0; mode < 3; mode++) require(to.modeChannels(mode).equals(modes[mode]),
                "controller world mode channels " + mode);
        ItemStack item = com.evmevel.items.ProgrammableSettings.applyToItem(
                new ItemStack(ModBlocks.VEHICLE_CONTROLLER), settings);
        require(!item.func_190926_b(), "controller configured item");
        // The item's `BlockEntityTag` is loaded into a fresh tile, not placed, which mirrors what
        // a crafted item would restore.
        net.minecraft.nbt.NBTTagCompound data = item.func_179543_a("BlockEntityTag");
        require(data != null && !data.func_186855_b("VehicleOwner"),
                "controller configured item has no copied world owner");
        TileEntityVehicleController crafted = new TileEntityVehicleController();
        crafted.func_145839_a(data);
        // `controlsInitialized` must be true after loading, so a tag that sets channels without
        // the initialised flag would fail here.
        require(crafted.controlsInitialized() && crafted.getRedstoneMode() == 2
                && crafted.getRedstoneChannels().equals(from.getRedstoneChannels())
                && crafted.getHeight() == 0 && crafted.isTaxiMode(),
                "controller item persists trigger and toggle channels only");
        for (int mode = 0; mode < 3; mode++) require(crafted.modeChannels(mode).equals(modes[mode]),
                "controller item mode channels " + mode);
    }

    /**
     * Expects a player whose world allows blocks to be set at y 130; source is (80, 130, 80) and
     * target is 12 blocks further along +x.
     */
    static void run(EntityPlayer player) {
        DuplifierMaskRuntimeChecks.run();
        World world = player.field_70170_p;
        BlockPos source = new BlockPos(80, 130, 80);
        BlockPos target = source.func_177965_g(12);
        try {
            // Each name must resolve under the `evmevel` namespace to a `BlockCanopy`; an
            // unregistered name returns a non-canopy block and fails the first check.
            for (String kind : new String[]{"canopy", "front_canopy_glass",
                    "large_front_canopy_glass", "regular_canopy_glass", "angled_front_1x1",
                    "angled_front_1x2", "space_visor_2x1", "space_visor_3x1",
                    "space_visor_5x1", "space_visor_5x1_double_height"}) {
                Block found = Block.func_149684_b("evmevel:" + kind);
                require(found instanceof BlockCanopy, "registered canopy " + kind);
                BlockCanopy block = (BlockCanopy) found;
                // The values assigned here are the ones the later equality checks expect on the
                // target and on the crafted item.
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.material = ScreenHousingTextures.DEFAULT_TRAPDOOR;
                settings.tileMaterial = true;
                settings.shade = 13;
                settings.tint = 2;
                settings.depth = 32;
                settings.scale = 45;
                settings.openable = true;
                settings.hinge = 0;
                settings.motion = 1;
                settings.slideForward = true;
                settings.angle = 2;
                settings.redstone = true;
                settings.channels = ChannelList.of(431, 432);
                net.minecraft.item.ItemStack placed = new net.minecraft.item.ItemStack(block);
                net.minecraft.nbt.NBTTagCompound root = new net.minecraft.nbt.NBTTagCompound();
                // The settings are written into the stack's root tag, so the placement hook
                // applies them to the source as a real placement would. The target gets a bare
                // stack and starts unconfigured.
                settings.write(root);
                placed.func_77982_d(root);
                world.func_180501_a(source, block.func_176223_P(), 2);
                block.func_180633_a(world, source, block.func_176223_P(), player, placed);
                world.func_180501_a(target, block.func_176223_P(), 2);
                block.func_180633_a(world, target, block.func_176223_P(), player,
                        new net.minecraft.item.ItemStack(block));
                TileEntityCanopy from = TileEntityCanopy.at(world, source);
                TileEntityCanopy to = TileEntityCanopy.at(world, target);
                net.minecraft.item.ItemStack tool = new net.minecraft.item.ItemStack(ModItems.DUPLIFIER);
                // The last cell of the source canopy is used as the copy point. The apply that
                // follows must still carry the full settings, which exercises copying from a
                // non-root cell.
                BlockPos follower = (BlockPos) from.cells().get(from.cells().size() - 1);
                require(ItemDuplifier.copyFrom(world, follower, tool) != null, "copy follower " + kind);
                // Read after `copyFrom`, because the copy stores into the tool's
                // `DuplifierSettings` sub-compound; the same tag feeds the crafted item and the
                // mask test below.
                net.minecraft.nbt.NBTTagCompound captured = tool.func_179543_a("DuplifierSettings");
                require(ItemDuplifier.applyTo(world, target, tool, player), "tool apply " + kind);
                require(to.large.material == settings.material && to.large.tileMaterial
                        && to.large.tint == 2 && to.large.shade == 13, "complete finish " + kind);
                // Motion, slide, angle and redstone are checked only for kinds that open, and
                // shape fields only for resizable ones; other kinds need only match the finish.
                if (block.opening()) {
                    require(to.large.motion == 1 && to.large.slideForward && to.large.angle == 2
                            && to.large.redstone && to.large.channels.equals(settings.channels),
                            "opening and channels " + kind);
                }
                if (from.resizable()) {
                    require(to.large.depth == 32 && to.large.scale == 45 && to.large.openable
                            && to.large.hinge == 0 && to.large.redstone
                            && to.large.channels.equals(settings.channels),
                            "front shape and channels " + kind);
                }
                net.minecraft.item.ItemStack crafted =
                        com.evmevel.items.ProgrammableSettings.applyToItem(
                                new net.minecraft.item.ItemStack(block), captured);
                require(!crafted.func_190926_b(), "configured item " + kind);
                LargeCanopySettings itemSettings = new LargeCanopySettings();
                itemSettings.read(crafted.func_77978_p());
                require(itemSettings.material == settings.material && itemSettings.tileMaterial
                        && itemSettings.tint == 2, "crafted finish " + kind);
                // The crafted canopy item may have no tag at all, but if it has one it must not
                // contain `BlockEntityTag`.
                require(!crafted.func_77942_o()
                        || !crafted.func_77978_p().func_74764_b("BlockEntityTag"),
                        "no world ownership in canopy item");
                // `Long.MIN_VALUE` has only the highest of 64 bits set, which the check messages
                // call the 64th option. Selecting with it must drop the finish key and keep
                // `block_configuration`.
                net.minecraft.nbt.NBTTagCompound only = com.evmevel.items.DuplifierApplyOptions
                        .selected(captured, Long.MIN_VALUE);
                require(!only.func_74764_b("glass_material"), "configuration mask independent of finish");
                if (block.opening() || from.resizable()) {
                    require(only.func_74764_b("block_configuration"), "64th option survives mask");
                }
                // Both positions are cleared before the next kind, so each iteration places fresh
                // blocks.
                world.func_175698_g(source);
                world.func_175698_g(target);
            }
            // The Pilot Seat owns Height and Taxi.
            world.func_180501_a(source, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            world.func_180501_a(target, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            // The source seat gets redstone mode 2 and channels 433–434, yet the copy must show
            // mode 1 and no channels. That proves the seat copy carries only Height and Taxi.
            TileEntityPilotSeat seat = (TileEntityPilotSeat) world.func_175625_s(source);
            seat.configure(2, 3, world);
            seat.setTaxiMode(false);
            seat.setVehicleChannels(ChannelList.of(433, 434), world);
            net.minecraft.nbt.NBTTagCompound captured =
                    com.evmevel.items.ProgrammableSettings.capture(world, source);
            require(com.evmevel.items.ProgrammableSettings.apply(world, target, captured, player),
                    "pilot apply");
            TileEntityPilotSeat copy = (TileEntityPilotSeat) world.func_175625_s(target);
            require(copy.getHeight() == 3 && !copy.isTaxiMode() && copy.getRedstoneMode() == 1
                    && copy.getRedstoneChannels().isEmpty(),
                    "pilot transfers Height and Taxi without legacy redstone controls");
            // The captured tag itself must lack the controller's redstone keys, not just the
            // applied result.
            require(!captured.func_74764_b("redstone_trigger") && !captured.func_74764_b("redstone_channel"),
                    "seat capture excludes moved controller redstone settings");
            net.minecraft.item.ItemStack crafted = com.evmevel.items.ProgrammableSettings.applyToItem(
                    new net.minecraft.item.ItemStack(ModBlocks.PILOT_SEAT), captured);
            require(!crafted.func_190926_b(), "pilot configured item");
            net.minecraft.nbt.NBTTagCompound data = crafted.func_179543_a("BlockEntityTag");
            // Reads the item's tile tag directly: Height 3, redstone mode 1, an empty channel list
            // at index 0, Taxi false and no owner UUID.
            require(data.func_74762_e("PilotHeight") == 3
                    && data.func_74762_e("PilotRedstoneMode") == 1
                    && ChannelData.read(data, 0).isEmpty()
                    && !data.func_74767_n("TaxiMode") && !data.func_186855_b("VehicleOwner"),
                    "pilot item transfers only Height and Taxi without owner");
            controller(world, source, target, player);
            Block gear = Block.func_149684_b("evmevel:landing_gear");
            require(gear != null, "gear exists");
            // This tag is built by hand rather than captured from a placed gear; only `GearSize`
            // is checked, and it must come through as 4.
            net.minecraft.nbt.NBTTagCompound gearSettings = new net.minecraft.nbt.NBTTagCompound();
            gearSettings.func_74768_a("gear_size", 4);
            gearSettings.func_74768_a("gear_length", 64);
            gearSettings.func_74768_a("gear_mode", 2);
            gearSettings.func_74783_a("redstone_channel", new int[] {435, 436});
            crafted = com.evmevel.items.ProgrammableSettings.applyToItem(
                    new net.minecraft.item.ItemStack(gear), gearSettings);
            require(!crafted.func_190926_b()
                    && crafted.func_179543_a("BlockEntityTag").func_74762_e("GearSize") == 4,
                    "largest gear configured item");
            // A mask saved before the 64th option existed keeps its old choices.
            net.minecraft.item.ItemStack legacy = new net.minecraft.item.ItemStack(ModItems.DUPLIFIER);
            net.minecraft.nbt.NBTTagCompound mask = new net.minecraft.nbt.NBTTagCompound();
            // Trace: a stored mask of 0 with an option count of 63 must read back as
            // `Long.MIN_VALUE`. The 63 old bits stay 0, and only the new highest bit is set.
            mask.func_74772_a("DuplifierApplyMask", 0);
            mask.func_74768_a("DuplifierApplyOptionCount", 63);
            legacy.func_77982_d(mask);
            require(com.evmevel.items.DuplifierApplyOptions.mask(legacy) == Long.MIN_VALUE,
                    "new configuration option preserves old disabled choices");
            // After `setMask` writes 0, reading must give exactly 0, so a mask saved at full width
            // is not widened again.
            com.evmevel.items.DuplifierApplyOptions.setMask(legacy, 0);
            require(com.evmevel.items.DuplifierApplyOptions.mask(legacy) == 0,
                    "64-option disabled mask persists");
        } finally {
            // Runs even after a failed check and sets to air every position in the box from 8
            // blocks below and behind the source to 8 beyond the target on each axis.
            for (BlockPos pos : BlockPos.func_177980_a(
                    source.func_177982_a(-8, -8, -8), target.func_177982_a(8, 8, 8))) world.func_175698_g(pos);
        }
        // Reached only when every check passed; the tokens name the areas covered above.
        System.out.println("[evmevel][reprolab] duplifier-release PASS canopy-motion shape hinges"
                + " finishes layout channels follower-roots pilot-height-taxi controller-trigger-toggle"
                + "-three-mode-channels world-item-copy crafting largest-gear scalable-mask"
                + " legacy-bit-compatibility");
    }
}
