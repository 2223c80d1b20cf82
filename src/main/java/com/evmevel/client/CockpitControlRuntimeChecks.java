/*
 * Runs in-game checks on a cockpit tile's throttle and screen controls, and require throws
 * IllegalStateException on the first mismatch. run takes an NBT snapshot of the tile and then
 * tests the shared transmitter module and the first display's receiver pane. It then does two
 * passes, for one throttle and for two. Each pass sends edits through a ContainerCockpit and
 * checks the layout, screen slider hits, throttle steps and limits, grip hits and NBT round trips.
 * All steps change the same tile, so later checks start from the state earlier ones leave, and the
 * finally block restores the snapshot.
 */
package com.evmevel.client;

import com.evmevel.cockpit.CockpitData;
import com.evmevel.cockpit.CockpitScreenLayout;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntitySignalControl;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.Vec3d;

final class CockpitControlRuntimeChecks {
    static void run(TileEntityCockpit tile, EntityPlayerMP player) {
        // Only the "cockpit" design is checked, because the expectations below compare against
        // CockpitData.get("cockpit") and assume the two throttle ids; other designs return with no
        // output.
        if (!tile.design().equals("cockpit")) return;
        // This snapshot is read back in the finally block, so the tile is restored even when a
        // require throws partway through.
        NBTTagCompound before = tile.func_189515_b(new NBTTagCompound());
        // Edits go through the container's update path: mode 0 carries layout and settings tags,
        // and mode 1 carries control operations.
        ContainerCockpit dialog = new ContainerCockpit(tile, null);
        try {
            sharedModule(tile);
            receiverPane(tile);
            // The single-throttle layout is checked first and the twin layout last, so the tile
            // leaves this loop with two throttles.
            for (int count = 1; count <= 2; count++) {
                NBTTagCompound mode = new NBTTagCompound();
                mode.func_74768_a("ThrottleCount", count);
                dialog.update(player, 0, mode);
                require(tile.throttleCount() == count, "server layout edit");
                require(tile.data().pivots.keySet().stream().filter(id -> id.startsWith("throttle_")).count() == count, "physical grip count");
                // Hiding a grip never removes its control: both throttle controls stay saved when
                // the count is 1.
                require(tile.controls.stream().filter(TileEntityCockpit.Control::isThrottle).count() == 2, "both saved controls retained");
                require(tile.data().cells.equals(CockpitData.get("cockpit").cells), "layout keeps occupied cells");
                // Configuration pages start at 2 with one page per surface in list order, followed
                // by one page per control after all displays.
                int base = 2;
                for (int i = 0; i < tile.data().surfaces.size(); i++) {
                    CockpitData.Surface surface = tile.data().surfaces.get(i);
                    TileEntityCockpit.Display display = tile.display(surface.id);
                    // Even when the screen is blank and inactive, a ray through its centre must
                    // hit that surface's page. The ray runs from 0.10 in front to 0.02 behind
                    // along the normal and is rotated by the facing.
                    display.active = false;
                    display.texture = -1;
                    Vec3d p = surface.point(.5, .5);
                    Vec3d start = CockpitData.rotate(p.func_178787_e(surface.normal.func_186678_a(.10)), tile.facing());
                    Vec3d end = CockpitData.rotate(p.func_178788_d(surface.normal.func_186678_a(.02)), tile.facing());
                    require(tile.configurationPage(start, end) == base + i, "blank/inactive screen configuration target " + surface.id);
                    // Display pixels must have the same real width and height.
                    CockpitScreenLayout layout = new CockpitScreenLayout(surface, 3);
                    // Width over 128 columns must match height over layout.height rows within
                    // 1.5%. For example, with u length 1.0 and a height of 128 rows, v must lie
                    // between about 0.985 and 1.015.
                    require(Math.abs((surface.u.func_72433_c() / 128.0) / (surface.v.func_72433_c() / layout.height) - 1.0) < .015, "square display pixels " + surface.id);
                    display.active = true;
                    // Slider hits are tested with the display active and texture -2, and the
                    // texture is reset to -1 after the rows.
                    display.texture = -2;
                    for (int row = 0; row < 3; row++) {
                        TileEntityCockpit.Control c = tile.control(surface.id + '/' + row);
                        c.kind = 1;
                        for (int segment = 0; segment < 4; segment++) {
                            // Segment cells are 15 columns wide starting at column 60 of 128.
                            // Segment 2's centre is at 60 + 2.5 × 15 = 97.5, so u ≈ 0.762. Rows
                            // divide the height into thirds from the top, so row 0 has v ≈ 0.833.
                            double u = (60 + (segment + .5) * 15) / 128.0;
                            double v = 1 - (row + .5) / 3.0;
                            p = surface.point(u, v);
                            start = CockpitData.rotate(p.func_178787_e(surface.normal.func_186678_a(.02)), tile.facing());
                            end = CockpitData.rotate(p.func_178788_d(surface.normal.func_186678_a(.02)), tile.facing());
                            // A hit on a segment must be consumed and must set the row control's
                            // level to sliderLevel of that segment.
                            require(tile.use(start, end, player) && c.level == c.sliderLevel(segment), "visible slider segment maps to output " + surface.id + '/' + row + '/' + segment);
                        }
                    }
                    display.texture = -1;
                }
                for (String id : new String[]{"throttle_left", "throttle_right"}) {
                    TileEntityCockpit.Control c = tile.control(id);
                    int index = tile.controls.indexOf(c);
                    // Each throttle gets its own channel so its output can be read back
                    // separately.
                    int channel = id.endsWith("left") ? 65501 : 65502;
                    NBTTagCompound settings = new NBTTagCompound();
                    settings.func_74768_a("Control", index);
                    settings.func_74768_a("Kind", 0);
                    settings.func_74778_a("Label", "Throttle");
                    settings.func_74778_a("Channels", Integer.toString(channel));
                    settings.func_74768_a("Min", 3);
                    settings.func_74768_a("Max", 12);
                    dialog.update(player, 0, settings);
                    // Kind 0 was sent but kind 1 is required, so the settings edit forces
                    // throttles into four-step mode while keeping Min 3 and Max 12.
                    require(c.kind == 1 && c.min == 3 && c.max == 12, "throttle limits and forced four-step mode");
                    for (int step = 0; step < 4; step++) {
                        NBTTagCompound operation = new NBTTagCompound();
                        operation.func_74768_a("Control", index);
                        // Column step/3 gives 0, 1/3, 2/3 and 1 for steps 0 to 3, and the level
                        // must match levelForStep(step, 3, 12).
                        operation.func_74780_a("Column", step / 3.0);
                        dialog.update(player, 1, operation);
                        require(c.level == TileEntitySignalControl.levelForStep(step, 3, 12), "Thruster Lever output parity");
                        require(tile.visualDetent(id, 0.0F) == step, "custom output keeps exact visual detent");
                        // A control that is not active contributes 0 on its channel, so in the
                        // single-throttle pass the hidden right throttle reads 0.
                        require(RedstoneChannels.level(tile.func_145831_w(), channel) == (c.active() ? c.level : 0), "inactive right throttle contributes no signal");
                        // Only throttles with a pivot in the current layout get the grip ray test.
                        if (tile.data().pivots.containsKey(id)) {
                            Vec3d eye = new Vec3d(tile.seatLocation().field_72450_a, tile.data().riderY + player.func_70047_e(), tile.seatLocation().field_72449_c);
                            Vec3d pivot = tile.data().pivots.get(id);
                            // Steps 0 to 3 give grip angles of +22.5°, 0°, −22.5° and −45°. The
                            // aim point is 4.5/16 from the pivot, offset by the seat slide, and
                            // the ray runs 8 units from the eye toward it.
                            double angle = Math.toRadians(22.5 - step * 22.5);
                            Vec3d target = pivot.func_72441_c(0.0, Math.cos(angle) * 4.5 / 16.0, Math.sin(angle) * 4.5 / 16.0 + tile.seatSlide(0.0F));
                            Vec3d end = eye.func_178787_e(target.func_178788_d(eye).func_72432_b().func_186678_a(8.0));
                            // Grip pages come after all display pages: base + displays.size() +
                            // the control index.
                            require(tile.configurationPage(CockpitData.rotate(eye, tile.facing()), CockpitData.rotate(end, tile.facing())) == base + tile.displays.size() + index, "grip configuration page " + id);
                            // Clicking a grip advances it one position, so from step 3 it wraps to
                            // segment 0 through (step + 1) % 4.
                            require(tile.use(CockpitData.rotate(eye, tile.facing()), CockpitData.rotate(end, tile.facing()), player)
                                    && c.level == c.sliderLevel((step + 1) % 4), "custom limits cycle every physical position");
                        }
                    }
                    // Comparing the full NBT before and after proves that Min 0 with Max 12 is
                    // rejected without changing any field.
                    NBTTagCompound stable = tile.func_189515_b(new NBTTagCompound());
                    settings.func_74768_a("Min", 0);
                    dialog.update(player, 0, settings);
                    require(stable.equals(tile.func_189515_b(new NBTTagCompound())), "invalid limits rejected before mutation");
                }
                // A fresh tile loaded from the saved NBT must keep the throttle count and the
                // right throttle's channels, even when that throttle is hidden.
                TileEntityCockpit copy = new TileEntityCockpit();
                copy.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                require(copy.throttleCount() == count && copy.control("throttle_right").channels.equals(tile.control("throttle_right").channels), "layout and hidden control survive NBT");
                // A count of 3 is outside the accepted layouts and must leave the current count
                // unchanged.
                NBTTagCompound invalid = new NBTTagCompound();
                invalid.func_74768_a("ThrottleCount", 3);
                dialog.update(player, 0, invalid);
                require(tile.throttleCount() == count, "invalid layout rejected");
            }
            // The right throttle is switched on while hidden, so its channel must read 0.
            // Restoring two throttles must then output its level without reactivating it.
            tile.setThrottleCount(1);
            TileEntityCockpit.Control right = tile.control("throttle_right");
            right.activate(1.0);
            require(RedstoneChannels.level(tile.func_145831_w(), 65502) == 0, "hidden throttle suppressed");
            tile.setThrottleCount(2);
            require(RedstoneChannels.level(tile.func_145831_w(), 65502) == right.level, "hidden throttle restored");

            // This builds older-format data: the CockpitThrottles key is removed and every
            // control's Kind is set to 0. Loading it must default to two throttles and restore
            // kind 1 on the left throttle.
            NBTTagCompound legacy = tile.func_189515_b(new NBTTagCompound());
            legacy.func_82580_o("CockpitThrottles");
            NBTTagList controls = legacy.func_150295_c("CockpitControls", 10);
            for (int i = 0; i < controls.func_74745_c(); i++) controls.func_150305_b(i).func_74768_a("Kind", 0);
            TileEntityCockpit loaded = new TileEntityCockpit();
            loaded.func_145839_a(legacy);
            require(loaded.throttleCount() == 2 && loaded.control("throttle_left").kind == 1, "legacy twin default and toggle repair");
        } finally {
            tile.func_145839_a(before);
        }
        // This line is reached only when every require above has passed.
        System.out.println("[evmevel][reprolab] cockpit-controls PASS single/twin layouts, four positions, custom limits, screen/grip pages, slider hits, persistence and rejected edits " + tile.facing());
    }

    /**
     * Tier 3 uses range 256 and other tiers index ItemRedstoneTransmitter.RANGES. The
     * local-redstone flag is read from the member's channel tile, so only the channels and the
     * range change.
     */
    static void install(RedstoneChannelMember member, int tier, ChannelList channels) {
        TransmitterSlots.configure(member, channels, tier == 3 ? 256 : ItemRedstoneTransmitter.RANGES[tier], TransmitterSlots.localRedstone(member.channelTile()));
    }

    /**
     * The built-in module is set to range 16 with local redstone and no channels. Installing a
     * tier-0 module must keep range 16 on both throttles and keep each control's explicit channel.
     * The method ends with a tier-2 module and no channels, and run continues from that state.
     */
    private static void sharedModule(TileEntityCockpit tile) {
        TransmitterSlots.configure(tile, ChannelList.EMPTY, 16, true);
        TileEntityCockpit.Control left = tile.control("throttle_left");
        TileEntityCockpit.Control right = tile.control("throttle_right");
        left.setRedstoneChannels(ChannelList.of(65491));
        right.setRedstoneChannels(ChannelList.of(65492));
        require(left.transmissionRange() == 16 && right.transmissionRange() == 16, "cockpit controls have built-in range");
        install(tile, 0, ChannelList.of(65493));
        require(left.transmissionRange() == 16 && right.transmissionRange() == 16, "one shared range for both throttles");
        require(left.transmittedChannels().equals(ChannelList.of(65491)) && right.transmittedChannels().equals(ChannelList.of(65492)), "shared settings preserve independent targets");
        right.setRedstoneChannels(ChannelList.EMPTY);
        // A control with an empty channel list transmits on the module's channels, here 65493.
        require(right.transmittedChannels().equals(ChannelList.of(65493)), "blank control uses built-in defaults");
        left.setLocalLevel(8);
        right.setLocalLevel(4);
        TileEntityCockpit copy = new TileEntityCockpit();
        copy.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
        // Latched levels are stored per channel, and levels on both explicit and default channels
        // must survive a reload.
        require(copy.control("throttle_left").latchedLevel(65491) == 8
                && copy.control("throttle_right").latchedLevel(65493) == 4,
                "explicit and default channel banks survive reload");
        TransmitterSlots.configure(tile, ChannelList.EMPTY, 8, false);
        copy.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
        require(copy.transmissionRange() == 8
                && !TransmitterSlots.localRedstone(copy)
                && TransmitterSlots.channels(copy).isEmpty(),
                "built-in settings clearing persists");
        install(tile, 2, ChannelList.EMPTY);
    }

    /**
     * This checks display 0's receiver modes. Activation 1 turns the display on when any selected
     * channel is on, 2 inverts that, and 0 is manual, which leaves it active. It also checks how
     * older scalar Gate/Inverted tags are read. The display's own snapshot is restored in finally.
     */
    private static void receiverPane(TileEntityCockpit tile) {
        TileEntityCockpit.Display display = tile.displays.get(0);
        NBTTagCompound before = display.write();
        try {
            TileEntityCockpit.Control left = tile.control("throttle_left");
            TileEntityCockpit.Control right = tile.control("throttle_right");
            left.setRedstoneChannels(ChannelList.of(65481));
            right.setRedstoneChannels(ChannelList.of(65482));
            // Both channels start off, so the first check has no signal.
            left.activate(0);
            right.activate(0);
            display.receiver(ChannelList.of(65481, 65482), 1);
            tile.updatePower();
            require(!display.active, "shared receive channels ON hides an unpowered cockpit surface");
            left.activate(1);
            tile.updatePower();
            require(display.active, "any selected receive channel activates cockpit surface");
            display.receiver(ChannelList.of(65481, 65482), 2);
            tile.updatePower();
            require(!display.active, "shared OFF activation inverts receiving bank");
            left.activate(0);
            tile.updatePower();
            require(display.active, "OFF activation shows unpowered surface");
            display.receiver(ChannelList.of(65481, 65482), 0);
            left.activate(1);
            tile.updatePower();
            require(display.active, "Manual activation leaves cockpit surface active");

            TileEntityCockpit copy = new TileEntityCockpit();
            copy.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            require(copy.displays.get(0).receiveChannels().equals(ChannelList.of(65481, 65482))
                    && copy.displays.get(0).activation() == 0,
                    "multichannel Manual receiver survives reload");
            // The copied snapshot keeps only the old scalar keys: Gate with Inverted true maps to
            // that single channel with activation 2.
            NBTTagCompound legacy = before.func_74737_b();
            legacy.func_74768_a("Gate", 65481);
            legacy.func_74757_a("Inverted", true);
            legacy.func_82580_o("ReceiveChannels");
            legacy.func_82580_o("Activation");
            display.read(legacy);
            require(display.receiveChannels().equals(ChannelList.of(65481))
                    && display.activation() == 2,
                    "old scalar Gate/Inverted maps to shared receive channels/OFF");
            // After reading an old single-channel tag, write must still leave out the newer keys.
            require(!display.write().func_74764_b("ReceiveChannels")
                    && !display.write().func_74764_b("Activation"),
                    "old singlechannel receiver keeps canonical snapshot shape");
            // A Gate of 0 maps to no receive channels and manual activation.
            legacy.func_74768_a("Gate", 0);
            display.read(legacy);
            require(display.receiveChannels().isEmpty() && display.activation() == 0,
                    "old zero Gate remains Manual always active");
        } finally {
            display.read(before);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Cockpit controls: " + message);
    }
}
