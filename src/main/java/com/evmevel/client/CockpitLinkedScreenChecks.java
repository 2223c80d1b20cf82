/*
 * Checks that the cockpit's right display and a regular animated screen selector drive the same
 * redstone channels, FIRST to FIRST+5, in both directions. It does this first with blocks placed
 * in the world and again after those blocks are captured into a ground vehicle. run clears a
 * region and installs a cockpit with six configured rows, then places a selector, a trapdoor and a
 * ramp controller on those channels. It then exercises toggles, sliders, a partial channel bank, a
 * pulse and a save/load. click aims a seated ray at one row of the right surface, and
 * endpointRoundTrips checks that each ramp endpoint cell's tile NBT survives reinstallation
 * unchanged. The finally block removes the vehicle, empties the selector rows, clears the area and
 * returns the player.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntitySignalControl;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

final class CockpitLinkedScreenChecks {
    /**
     * REGULAR, DOOR and RAMP are offsets of BASE by 4, 4 and 6 blocks, all inside the box captured
     * later.
     */
    private static final BlockPos BASE = new BlockPos(740, 150, 420);
    private static final BlockPos REGULAR = BASE.func_177985_f(4);
    private static final BlockPos DOOR = BASE.func_177965_g(4);
    private static final BlockPos RAMP = BASE.func_177965_g(6);
    /**
     * Row i uses channel FIRST + i; the Partial row also lists FIRST + 5, the Bank row's channel.
     */
    private static final int FIRST = 68100;

    private static void require(boolean condition, String test) {
        if (!condition) throw new IllegalStateException("Cockpit linked screens: " + test);
    }

    /**
     * run looks this up again at every use, so each carried check reads whichever cockpit tile the
     * vehicle view holds at that moment; it throws when there is none.
     */
    private static TileEntityCockpit cockpit(EntityGroundVehicle vehicle) {
        for (TileEntity candidate : vehicle.view.tiles.values()) {
            if (candidate instanceof TileEntityCockpit) return (TileEntityCockpit)candidate;
        }
        throw new IllegalStateException("Missing carried cockpit");
    }

    private static TileEntityRampController ramp(EntityGroundVehicle vehicle) {
        for (TileEntity candidate : vehicle.view.tiles.values()) {
            if (candidate instanceof TileEntityRampController) {
                return (TileEntityRampController)candidate;
            }
        }
        throw new IllegalStateException("Missing carried ramp");
    }

    /**
     * Reads the BlockDoor property field_176519_b from the first programmable trapdoor cell's
     * block state, not from a tile; it throws when no such cell exists.
     */
    private static boolean door(EntityGroundVehicle vehicle) {
        for (VehicleStructure.Cell cell : vehicle.structure.cells) {
            if (cell.state.func_177230_c() instanceof BlockProgrammableTrapdoor) {
                return cell.state.func_177229_b(BlockDoor.field_176519_b);
            }
        }
        throw new IllegalStateException("Missing carried door");
    }

    /**
     * Builds six row tags, each with Min 5 and Max 15: index 3 gets Kind 1, index 4 gets Kind 2
     * and the rest Kind 0. Row 2 (Partial) lists FIRST+2 and FIRST+5, and every other row lists
     * only FIRST+index. Each call returns a new list, so run can append a seventh row without
     * touching the list the cockpit accepted.
     */
    private static NBTTagList configuration() {
        NBTTagList rows = new NBTTagList();
        for (int index = 0; index < 6; index++) {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74778_a("Label", new String[] { "Door", "Ramp", "Partial", "Slider", "Pulse", "Bank" }[index]);
            row.func_74768_a("Kind", index == 3 ? 1 : index == 4 ? 2 : 0);
            row.func_74768_a("Min", 5);
            row.func_74768_a("Max", 15);
            com.evmevel.redstone.ChannelData.write(row, index == 2
                ? com.evmevel.redstone.ChannelList.of(FIRST + 2, FIRST + 5)
                : com.evmevel.redstone.ChannelList.of(FIRST + index));
            rows.func_74742_a(row);
        }
        return rows;
    }

    private static void click(TileEntityCockpit cockpit, EntityPlayerMP player, int row) {
        // The loop keeps the last surface whose id is screen_right.
        CockpitData.Surface right = null;
        for (CockpitData.Surface surface : cockpit.data().surfaces) {
            if (surface.id.equals("screen_right")) right = surface;
        }
        require(right != null, "right display exists");
        // The eye is at the seat's horizontal position, at rider height plus the player's eye
        // height.
        Vec3d eye = new Vec3d(cockpit.seatLocation().field_72450_a,
            cockpit.data().riderY + player.func_70047_e(),
            cockpit.seatLocation().field_72449_c);
        // Targets u 0.8515625 and the vertical centre of the row: row 0 gives v = 1 - 0.5/6 ≈
        // 0.917 and row 5 gives 1 - 5.5/6 ≈ 0.083. The direction is normalised and extended to 8
        // blocks.
        Vec3d target = right.point(0.8515625d, 1d - ((double)row + .5d) / 6d);
        Vec3d bounded = eye.func_178787_e(target.func_178788_d(eye).func_72432_b().func_186678_a(8d));
        // Both ray ends are rotated by the cockpit facing before use, which must report a hit.
        require(cockpit.use(CockpitData.rotate(eye, cockpit.facing()),
            CockpitData.rotate(bounded, cockpit.facing()), player),
            "seated right-screen ray row " + row);
    }

    /**
     * For each value of the flag passed to vehicleEndpoint, builds a scratch world over the
     * anchored structure and reinstalls each endpoint cell alone at the origin, with its tile data
     * shifted by minus its position. The tile written back from that one-cell world must equal the
     * shifted input exactly. At least one cell must be produced across both flags.
     */
    private static void endpointRoundTrips(WorldServer world, VehicleStructure anchored,
        BlockPos ramp) {
        int checked = 0;
        for (boolean closed : new boolean[] { false, true }) {
            VehicleWorld scratch = new VehicleWorld(world, anchored);
            TileEntityRampController controller =
                (TileEntityRampController)scratch.func_175625_s(ramp);
            for (VehicleStructure.Cell cell : controller.vehicleEndpoint(closed)) {
                NBTTagCompound relative = VehicleTileData.translated(cell.tileData(),
                    BlockPos.field_177992_a.func_177973_b(cell.pos));
                VehicleWorld anchoredWorld = new VehicleWorld(world,
                    VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                    BlockPos.field_177992_a, cell.state, relative))));
                NBTTagCompound before = relative;
                NBTTagCompound after = anchoredWorld
                    .func_175625_s(BlockPos.field_177992_a)
                    .func_189515_b(new NBTTagCompound());
                require(before.equals(after),
                    "configured endpoint part exact NBT roundtrip deploy=" + closed
                        + " cell=" + cell.pos
                        + " changed=" + changedKeys(before, after)
                        + " mapBefore=" + before.func_74779_i("DynmapBoxes")
                        + " mapAfter=" + after.func_74779_i("DynmapBoxes"));
                checked++;
            }
        }
        require(checked > 0, "actual configured ramp generates endpoint serialization cases");
        System.out.println("[evmevel][reprolab] controlled-ramp-endpoint-nbt PASS"
            + " exact-configured-parts=" + checked
            + " before/after state installation including native map geometry");
    }

    /**
     * Returns, in sorted order, the keys of either tag whose values read through func_74781_a are
     * not equal, for the failure message.
     */
    private static String changedKeys(NBTTagCompound before, NBTTagCompound after) {
        java.util.Set<String> keys = new java.util.TreeSet<String>(before.func_150296_c());
        keys.addAll(after.func_150296_c());
        keys.removeIf(key -> Objects.equals(before.func_74781_a(key), after.func_74781_a(key)));
        return keys.toString();
    }

    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        EntityGroundVehicle vehicle = null;
        RedstoneScreenContents contents = null;
        // Saved so the finally block can return the player after the teleport below.
        Vec3d restore = player.func_174791_d();
        try {
            // This box runs from x -5 to +48 around BASE, wider than the region captured later, so
            // blocks from earlier runs are not captured.
            for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-5, -2, -4),
                BASE.func_177982_a(48, 14, 6))) {
                world.func_175726_f(pos);
                world.func_175698_g(pos);
            }
            player.func_70634_a(BASE.func_177958_n() + .5, BASE.func_177956_o() + 2,
                BASE.func_177952_p() + 3);
            world.func_180501_a(BASE, Block.func_149684_b("evmevel:cockpit").func_176223_P(), 2);
            CockpitAssembly.install(world, BASE, player);
            TileEntityCockpit cockpit = (TileEntityCockpit)world.func_175625_s(BASE);
            // The cockpit's own controls are installed with no channels before the right display's
            // rows are configured.
            cockpit.setTaxiMode(false);
            CockpitControlRuntimeChecks.install(cockpit, 2, com.evmevel.redstone.ChannelList.EMPTY);
            // configureRows takes the display's position in the displays list, not its id.
            int index = cockpit.displays.indexOf(cockpit.display("screen_right"));
            require(cockpit.configureRows(index, configuration()), "six full-screen rows accepted");
            require(cockpit.display("screen_right").rows == 6, "six rows retained");
            require(cockpit.display("touch_right_keyboard").maxRows() == 3,
                "small touch panel keeps readable capacity");
            int throttle = cockpit.controls.indexOf(cockpit.control("throttle_left"));
            // Adding six display rows must leave the throttle at index three per surface in the
            // controls list.
            require(throttle == cockpit.data().surfaces.size() * 3,
                "legacy throttle index retained");
            // The full saved tag is taken first: a seven-row list (row 0 copied to the end) must
            // be refused and leave that tag unchanged, which shows the rejection happens before
            // any change.
            NBTTagCompound stable = cockpit.func_189515_b(new NBTTagCompound());
            NBTTagList invalid = configuration();
            invalid.func_74742_a(invalid.func_150305_b(0).func_74737_b());
            require(!cockpit.configureRows(index, invalid)
                && stable.equals(cockpit.func_189515_b(new NBTTagCompound())),
                "seventh row rejected before changes");

            world.func_180501_a(REGULAR, ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 2);
            contents = ((TileEntityAnimatedScreenSelector)world.func_175625_s(REGULAR)).redstoneScreen(0);
            List<String> labels = Arrays.asList("Door", "Ramp", "Partial", "Slider", "Pulse", "Bank");
            List<com.evmevel.redstone.ChannelList> channelRows = new ArrayList<com.evmevel.redstone.ChannelList>();
            // The regular screen gets one channel per row, so its Partial row drives only FIRST+2,
            // unlike the cockpit row that spans two channels.
            for (int row = 0; row < 6; row++) channelRows.add(com.evmevel.redstone.ChannelList.of(FIRST + row));
            require(contents.configureRows(labels, channelRows, 0), "regular screen fixture");
            for (int row = 0; row < contents.rows().size(); row++) {
                CockpitControlRuntimeChecks.install(contents.rows().get(row), 2, channelRows.get(row));
            }
            // Regular row 3 becomes a slider over the same 5 to 15 range as the cockpit's Kind 1
            // row, so both report matching levels for a step.
            NBTTagList regularConfig = contents.rowConfiguration();
            regularConfig.func_150305_b(3).func_74757_a("Slider", true);
            regularConfig.func_150305_b(3).func_74768_a("Min", 5);
            regularConfig.func_150305_b(3).func_74768_a("Max", 15);
            require(contents.applyRowConfiguration(regularConfig), "regular slider fixture");
            world.func_180501_a(DOOR, ModBlocks.PROGRAMMABLE_TRAPDOOR.func_176223_P(), 2);
            ((TileEntityProgrammableTrapdoor)world.func_175625_s(DOOR))
                .configure(0, 0, false, 1, FIRST);
            world.func_180501_a(RAMP, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P(), 2);
            TileEntityRampController ramp = (TileEntityRampController)world.func_175625_s(RAMP);
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                world.func_180501_a(RAMP.func_177978_c().func_177982_a(x, 0, -z),
                    Blocks.field_150348_b.func_176223_P(), 2);
            }
            require(ramp.configure(player, 2, 8, false, true, false, false), "ramp fixture");
            // The ramp takes FIRST+1, the Ramp row's channel.
            ramp.setRedstoneChannels(com.evmevel.redstone.ChannelList.of(FIRST + 1));
            ramp.updatePower();

            // For rows 0 and 1: a regular toggle raises the cockpit row to 15; a cockpit click
            // drops the shared channel to 0 and clears the regular row; a second click turns both
            // on and must open the door (row 0) or the ramp (row 1); and a regular toggle turns
            // the cockpit row off again.
            for (int row = 0; row < 2; row++) {
                contents.toggleRow(row);
                require(cockpit.control("screen_right/" + row).level == 15, "regular ON mirrors cockpit");
                click(cockpit, player, row);
                require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + row) == 0
                    && !contents.rows().get(row).active(), "cockpit OFF clears regular ON");
                click(cockpit, player, row);
                require(contents.rows().get(row).active(), "cockpit ON mirrors regular");
                require(row == 0
                    ? world.func_180495_p(DOOR).func_177229_b(BlockDoor.field_176519_b)
                    : ramp.isOpen(), "real door/ramp receives cockpit ON");
                contents.toggleRow(row);
                require(cockpit.control("screen_right/" + row).level == 0,
                    "regular OFF clears cockpit ON");
            }

            // With only FIRST+2 on, the cockpit row spanning FIRST+2 and FIRST+5 must stay at 0.
            contents.toggleRow(2);
            require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 2) == 15
                && com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 5) == 0,
                "partial bank source");
            require(cockpit.control("screen_right/2").level == 0,
                "partial channel bank is not ALL on");
            // After the click and the second toggle, a copy loaded from the saved tag must keep
            // per-channel latched levels of 0 on FIRST+2 and 15 on FIRST+5.
            click(cockpit, player, 2);
            contents.toggleRow(2);
            TileEntityCockpit restored = new TileEntityCockpit();
            restored.func_145839_a(cockpit.func_189515_b(new NBTTagCompound()));
            require(restored.control("screen_right/2").latchedLevel(FIRST + 2) == 0
                && restored.control("screen_right/2").latchedLevel(FIRST + 5) == 15,
                "partial channel levels survive save/load");

            contents.toggleRow(5);
            // Each regular step s must show levelForStep(s, 5, 15) on the cockpit. The cockpit is
            // then driven in reverse with (3 - s)/3: s 0 gives 1.0, s 1 about 0.667, s 2 about
            // 0.333 and s 3 gives 0. The channel must then read levelForStep(3 - s, 5, 15).
            for (int segment = 0; segment < 4; segment++) {
                contents.selectSegment(3, segment);
                require(cockpit.control("screen_right/3").level
                    == TileEntitySignalControl.levelForStep(segment, 5, 15),
                    "regular slider level mirrors cockpit");
                cockpit.control("screen_right/3").activate((3 - segment) / 3d);
                require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 3)
                    == TileEntitySignalControl.levelForStep(3 - segment, 5, 15),
                    "cockpit slider updates shared level");
            }
            click(cockpit, player, 4);
            require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 4) == 15,
                "cockpit pulse starts");
            // Expiring at the current value plus 21 must return the pulse channel to 0 without
            // latching it.
            cockpit.expire(world.func_82737_E() + 21L);
            require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 4) == 0,
                "pulse releases without latching");
            // Every regular row except the pulse row gets a latched level of 0 before capture.
            for (int row : new int[] { 0, 1, 2, 3, 5 }) {
                com.evmevel.redstone.RedstoneChannels.latchLevelChanged(contents.rows().get(row), 0);
            }

            ramp.recover(true);
            // Captures each position in the box from BASE-(2,1,3) to BASE+(9,3,4) where
            // func_175623_d is false. Each becomes a cell relative to minimum, with its tile data
            // shifted by minus minimum, and the absolute positions are kept so the placed
            // originals can be removed once the vehicle exists.
            BlockPos minimum = BASE.func_177982_a(-2, -1, -3);
            List<VehicleStructure.Cell> built = new ArrayList<VehicleStructure.Cell>();
            List<BlockPos> clear = new ArrayList<BlockPos>();
            for (BlockPos pos : BlockPos.func_177980_a(minimum, BASE.func_177982_a(9, 3, 4))) {
                if (!world.func_175623_d(pos)) {
                    TileEntity source = world.func_175625_s(pos);
                    built.add(new VehicleStructure.Cell(pos.func_177973_b(minimum),
                        world.func_180495_p(pos), source == null ? null
                        : VehicleTileData.translated(source.func_189515_b(new NBTTagCompound()),
                        BlockPos.field_177992_a.func_177973_b(minimum))));
                    clear.add(pos.func_185334_h());
                }
            }
            // The ramp's position relative to minimum is where the scratch worlds look for the
            // controller.
            endpointRoundTrips(world, VehicleStructure.display(built), RAMP.func_177973_b(minimum));
            vehicle = new EntityGroundVehicle(world);
            // The anchor is BASE relative to minimum, that is (2, 1, 3).
            vehicle.install(new VehicleStructure(built, BASE.func_177973_b(minimum),
                EnumFacing.NORTH, 3));
            vehicle.hover = true;
            // Positioned at minimum + (30, 8, 0), away from the originals that are about to be
            // removed.
            vehicle.func_70107_b(minimum.func_177958_n() + 30, minimum.func_177956_o() + 8,
                minimum.func_177952_p());
            require(world.func_72838_d(vehicle), "carried fixture spawn");
            // The originals are removed only after the spawn succeeds, and each carried-side check
            // below is preceded by at least one vehicle.signals.tick() call.
            for (BlockPos pos : clear) world.func_175698_g(pos);
            vehicle.signals.tick();
            for (int row = 0; row < 2; row++) {
                contents.toggleRow(row);
                vehicle.signals.tick();
                require(cockpit(vehicle).control("screen_right/" + row).level == 15,
                    "regular ON mirrors carried cockpit");
                click(cockpit(vehicle), player, row);
                vehicle.signals.tick();
                require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + row) == 0,
                    "carried cockpit OFF clears regular ON row=" + row
                        + " level=" + com.evmevel.redstone.RedstoneChannels.level(world, FIRST + row)
                        + " local=" + cockpit(vehicle).control("screen_right/" + row).level
                        + " viewRemote=" + vehicle.view.field_72995_K);
                click(cockpit(vehicle), player, row);
                vehicle.signals.tick();
                // The long message records the channel, the local level, the door and the ramp
                // state, plus the vehicle's transfer and ownership flags, to show why a carried
                // operation failed.
                require(row == 0 ? door(vehicle) : ramp(vehicle).isOpen(),
                    "carried cockpit operates real door/ramp row=" + row
                        + " channel=" + com.evmevel.redstone.RedstoneChannels.level(world, FIRST + row)
                        + " local=" + cockpit(vehicle).control("screen_right/" + row).level
                        + " door=" + door(vehicle)
                        + " rampOpen=" + ramp(vehicle).isOpen()
                        + " rampStatus=" + ramp(vehicle).status
                        + " rampError=" + ramp(vehicle).error
                        + " transfer=" + vehicle.transferInProgress
                        + " ownershipBlocked=" + vehicle.ownershipBlocked);
                contents.toggleRow(row);
                vehicle.signals.tick();
                require(cockpit(vehicle).control("screen_right/" + row).level == 0,
                    "regular OFF clears carried cockpit ON");
            }
            for (int segment = 0; segment < 4; segment++) {
                contents.selectSegment(3, segment);
                vehicle.signals.tick();
                require(cockpit(vehicle).control("screen_right/3").level
                    == TileEntitySignalControl.levelForStep(segment, 5, 15),
                    "regular slider mirrors carried cockpit");
                cockpit(vehicle).control("screen_right/3").activate((3 - segment) / 3d);
                vehicle.signals.tick();
                require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 3)
                    == TileEntitySignalControl.levelForStep(3 - segment, 5, 15),
                    "carried slider updates shared level");
            }
            click(cockpit(vehicle), player, 4);
            vehicle.signals.tick();
            require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 4) == 15,
                "carried pulse starts");
            // For the carried pulse, cockpitChanged is called after expire, instead of a tick,
            // before the channel is read.
            cockpit(vehicle).expire(world.func_82737_E() + 21L);
            vehicle.signals.cockpitChanged(cockpit(vehicle));
            require(com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 4) == 0,
                "carried pulse expires");

            // Removing the regular screen's ramp channel leaves the carried cockpit as the only
            // source for FIRST+1. After one click and three ticks, the carried ramp must be open
            // and both the cockpit row and the channel must read 15.
            channelRows.set(1, com.evmevel.redstone.ChannelList.EMPTY);
            require(contents.configureRows(labels, channelRows, 0),
                "remove independent ramp latch");
            vehicle.signals.tick();
            click(cockpit(vehicle), player, 1);
            for (int tick = 0; tick < 3; tick++) vehicle.signals.tick();
            require(ramp(vehicle).isOpen()
                && cockpit(vehicle).control("screen_right/1").level == 15
                && com.evmevel.redstone.RedstoneChannels.level(world, FIRST + 1) == 15,
                "ramp endpoint clone retains the cockpit's sole latch source");
            System.out.println("[evmevel][reprolab] cockpit-linked-screens PASS six rows,"
                + " seated rays, bidirectional toggles/sliders, partial-bank NBT, pulse expiry, real"
                + " placed/carried doors and ramps, sole-source ramp rebuild");
        } finally {
            // Cleanup runs even after a failure: the vehicle's signals are closed before it is
            // removed, the regular rows are emptied, a box out to BASE+(12,5,6) is cleared and the
            // player returns to the saved position.
            if (vehicle != null) { vehicle.signals.close(); vehicle.func_70106_y(); }
            if (contents != null) contents.configureRows(Collections.<String>emptyList(),
                Collections.<com.evmevel.redstone.ChannelList>emptyList(), 0);
            for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-5, -2, -4),
                BASE.func_177982_a(12, 5, 6))) world.func_175698_g(pos);
            player.func_70634_a(restore.field_72450_a, restore.field_72448_b, restore.field_72449_c);
        }
    }
}
