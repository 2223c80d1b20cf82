/*
 * Checks inverted redstone activation on four canopy block kinds. For each kind it builds a joined
 * canopy at BASE and sets activateOnPower both ways through LargeCanopyOwnership.apply. It then
 * checks targetOpen against an adjacent redstone block and against a private channel transmitter.
 * Next it checks that the OFF choice survives tile NBT reloads, configured item stacks, the
 * ProgrammableSettings capture/apply path, a MessageLargeCanopy byte round trip, and capture into
 * a ground vehicle that is saved and rebuilt. run needs the acting server player, and every failed
 * expectation ends it with an IllegalStateException from require.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageLargeCanopy;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Physical Canopy and persisted captured-vehicle canopy verification. */
final class CanopyTriggerInversionChecks {
    private static final BlockPos BASE = new BlockPos(304, 100, 80);
    /**
     * Channel shared by the Source transmitter and every fixture canopy's settings; nothing else
     * should use it while run is active.
     */
    private static final int CHANNEL = 29041;

    /**
     * Aborts at the first failed expectation, with a message naming the check and usually the
     * block kind.
     */
    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("canopy trigger inversion: " + what);
    }

    /**
     * Visits every position in the box from BASE(-6,-2,-2) to BASE(12,8,6) and calls func_175698_g
     * on each, so each kind starts on an empty area and the finally block in run leaves no fixture
     * behind.
     */
    private static void clear(World world) {
        for (BlockPos pos : BlockPos.func_177980_a(BASE.func_177982_a(-6, -2, -2), BASE.func_177982_a(12, 8, 6)))
            world.func_175698_g(pos);
    }

    /**
     * Copies through an NBT write/read round trip, so editing the copy in run leaves owner.large
     * unchanged until LargeCanopyOwnership.apply installs it.
     */
    private static LargeCanopySettings copy(LargeCanopySettings value) {
        NBTTagCompound tag = new NBTTagCompound();
        value.write(tag);
        LargeCanopySettings result = new LargeCanopySettings();
        result.read(tag);
        return result;
    }

    /** Stand-in transmitter on the test channel whose signal is set directly. */
    private static final class Source extends TileEntity implements RedstoneChannelMember {
        /**
         * Returned as the local signal; change it only through power so the channel registry is
         * told.
         */
        boolean high;

        @Override
        public boolean isChannelMemberActive() {
            // The member counts as active only while a world is set and func_145837_r() is false,
            // so it is live from the func_145834_a call in run onward.
            return func_145831_w() != null && !func_145837_r();
        }

        @Override
        public ChannelList transmittedChannels() {
            return ChannelList.of(CHANNEL);
        }

        @Override
        public int transmissionRange() {
            // Reaches well beyond the offsets in use: the canopy sits a few blocks from the
            // source, and the captured vehicle is spawned 20 blocks above BASE.
            return 256;
        }

        @Override
        public TileEntity channelTile() {
            return this;
        }

        @Override
        public int getRedstoneChannel() {
            return CHANNEL;
        }

        /**
         * Ignores the argument, so the channel stays fixed at CHANNEL.
         */
        @Override
        public void setRedstoneChannel(int ignored) {
        }

        @Override
        public boolean hasLocalRedstoneSignal() {
            return high;
        }

        /**
         * Ignores the argument; the signal changes only through power.
         */
        @Override
        public void setChannelSignal(boolean ignored) {
        }

        /**
         * Calling RedstoneChannels.inputChanged lets run read owner.targetOpen straight after
         * power without calling refreshPower.
         */
        void power(boolean value) {
            high = value;
            RedstoneChannels.inputChanged(this);
        }
    }

    static void run(EntityPlayerMP player) {
        World world = player.field_70170_p;
        // The source is registered before any check, and the finally block unregisters it even
        // when a require throws.
        Source source = new Source();
        source.func_145834_a(world);
        source.func_174878_a(BASE.func_177985_f(5));
        world.func_175726_f(BASE);
        world.func_175726_f(source.func_174877_v());
        RedstoneChannels.register(source);
        try {
            for (String kind : new String[] {
                    "canopy", "long_canopy", "front_canopy_glass", "large_front_canopy_glass"}) {
                // Drops the signal first so each kind starts without channel input, whatever the
                // previous kind left high.
                source.power(false);
                clear(world);
                BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + kind);
                // The settings go into the item's NBT so placement gives every block the same
                // openable, redstone and channel values.
                LargeCanopySettings settings = new LargeCanopySettings();
                settings.openable = true;
                settings.redstone = true;
                settings.channels = ChannelList.of(CHANNEL);
                // Opening kinds are built from three blocks placed one by one; the others use a
                // single block, whose joined width must equal block.width.
                int count = block.opening() ? 3 : 1;
                ItemStack item = new ItemStack(block);
                NBTTagCompound tag = new NBTTagCompound();
                settings.write(tag);
                item.func_77982_d(tag);
                /* Place each block separately so the join happens through
                 * real placement. */
                for (int x = 0; x < count; x++) {
                    BlockPos pos = BASE.func_177965_g(x);
                    world.func_180501_a(pos, block.func_176223_P(), 2);
                    block.func_180633_a(world, pos, block.func_176223_P(), player, item);
                }
                TileEntityCanopy owner = TileEntityCanopy.at(world, BASE).owner();
                require(owner.width() == (block.opening() ? 3 : block.width),
                        "full joined fixture " + kind);
                // Covers both polarities; the false pass runs last, and the reload, item,
                // Duplifier, packet and captured checks below depend on OFF being active.
                for (boolean on : new boolean[] {true, false}) {
                    LargeCanopySettings next = copy(owner.large);
                    next.activateOnPower = on;
                    require(LargeCanopyOwnership.apply(owner, player, next),
                            "apply inversion " + kind);
                    owner.refreshPower();
                    // With no input, targetOpen is the inverse of the flag: an ON canopy stays
                    // shut and an OFF one opens.
                    require(owner.targetOpen == !on, "unpowered input polarity " + kind);
                    /* Power the first block physically with an adjacent
                     * redstone block, then remove it again. */
                    world.func_180501_a(BASE.func_177978_c(), Blocks.field_150451_bX.func_176223_P(), 3);
                    // Physical power is re-read only through refreshPower, so it is called after
                    // each block change.
                    owner.refreshPower();
                    require(owner.targetOpen == on, "physical powered input polarity " + kind);
                    world.func_175698_g(BASE.func_177978_c());
                    owner.refreshPower();
                    require(owner.targetOpen == !on, "physical falling input polarity " + kind);
                    /* Then drive the same owner through the redstone channel. */
                    source.power(true);
                    require(owner.targetOpen == on, "parent channel rising polarity " + kind);
                    source.power(false);
                    require(owner.targetOpen == !on, "parent channel falling polarity " + kind);
                    // Every placed block must carry the new flag, not only the owner, which shows
                    // the joined group shares one setting.
                    for (int x = 0; x < count; x++)
                        require(TileEntityCanopy.at(world, BASE.func_177965_g(x)).large.activateOnPower == on,
                                "joined setting propagated " + kind);
                }
                /* Tile reload preserves OFF; an absent legacy key returns to
                 * ON. Picked and Duplifier items keep the chosen OFF state. */
                NBTTagCompound saved = owner.func_189515_b(new NBTTagCompound());
                TileEntityCanopy restored = new TileEntityCanopy();
                restored.func_145839_a(saved);
                require(!restored.large.activateOnPower && restored.large.redstone,
                        "tile reload keeps OFF " + kind);
                saved.func_82580_o("CanopyActivateOnPower");
                restored.func_145839_a(saved);
                require(restored.large.activateOnPower,
                        "legacy save defaults ON " + kind);
                ItemStack picked = block.configuredStack(owner);
                require(picked.func_77942_o()
                                && !picked.func_77978_p().func_74767_n("CanopyActivateOnPower"),
                        "configured drop keeps OFF " + kind);
                // The captured trigger is an int: 2 must stand for the OFF state, and 1 is written
                // below to select ON.
                NBTTagCompound copied = ProgrammableSettings.capture(world, BASE);
                require(copied.func_74762_e("redstone_trigger") == 2,
                        "Duplifier captures OFF " + kind);
                ItemStack copiedItem = ProgrammableSettings.applyToItem(new ItemStack(block), copied);
                require(!copiedItem.func_190926_b() && copiedItem.func_77978_p() != null
                                && !copiedItem.func_77978_p().func_74767_n("CanopyActivateOnPower"),
                        "Duplifier item applies OFF " + kind);
                NBTTagCompound onSetting = new NBTTagCompound();
                onSetting.func_74768_a("redstone_trigger", 1);
                // Switching to ON and then reapplying the captured tag proves apply works in both
                // directions, and it leaves OFF in place for packet and captured.
                require(ProgrammableSettings.apply(world, BASE, onSetting, player)
                                && owner.large.activateOnPower,
                        "Duplifier applies ON " + kind);
                require(ProgrammableSettings.apply(world, BASE, copied, player)
                                && !owner.large.activateOnPower,
                        "Duplifier restores OFF " + kind);
                packet(owner.large);
                captured(world, owner, source, kind);
            }
        } finally {
            RedstoneChannels.unregister(source);
            clear(world);
        }
        System.out.println("[evmevel][reprolab] canopy-trigger-inversion PASS "
                + "Canopy Long-Canopy front3 front5 joined physical-power "
                + "channel-rising-falling legacy-NBT configured-items Duplifier "
                + "packet captured-rotated-reload");
    }

    /**
     * Encodes the settings into a message and decodes them into a new instance, then reads its
     * private settings field by reflection. The buffer is released in finally even when the check
     * throws.
     */
    private static void packet(LargeCanopySettings settings) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            new MessageLargeCanopy(BASE, settings).toBytes(bytes);
            MessageLargeCanopy decoded = new MessageLargeCanopy();
            decoded.fromBytes(bytes);
            Field field = decoded.getClass().getDeclaredField("settings");
            field.setAccessible(true);
            require(!((LargeCanopySettings) field.get(decoded)).activateOnPower,
                    "settings packet keeps OFF");
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        } finally {
            bytes.release();
        }
    }

    /**
     * Builds a vehicle from a pilot seat at (8,0,0) plus each canopy cell, placed relative to
     * BASE. The canopy at BASE becomes the vehicle's origin cell.
     */
    private static void captured(World world, TileEntityCanopy owner, Source source, String kind) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        BlockPos seat = new BlockPos(8, 0, 0);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        Set<BlockPos> footprint = new LinkedHashSet<>();
        // Steps across the joined width one block width at a time and gathers each block's cells.
        // The LinkedHashSet drops positions shared between blocks.
        for (int x = 0; x < owner.width(); x += owner.block().width)
            footprint.addAll(TileEntityCanopy.at(world, BASE.func_177965_g(x)).cells());
        for (BlockPos pos : footprint)
            cells.add(new VehicleStructure.Cell(pos.func_177973_b(BASE), world.func_180495_p(pos),
                    VehicleTileData.translated(world.func_175625_s(pos).func_189515_b(new NBTTagCompound()),
                            BlockPos.field_177992_a.func_177973_b(BASE))));
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 1));
        craft.func_70107_b(304.0, 120.0, 80.0);
        // A yaw of 37 degrees leaves the craft off the grid axes, so the checks run on a rotated
        // structure.
        craft.field_70177_z = 37.0f;
        try {
            // One signals tick lets the craft pick up the current channel state before its canopy
            // tile is read.
            craft.signals.tick();
            TileEntityCanopy tile = (TileEntityCanopy) craft.view.func_175625_s(BlockPos.field_177992_a);
            // The source is low and the setting is OFF, so the captured canopy must target open.
            require(tile.targetOpen, "captured OFF opens on low " + kind);
            source.power(true);
            require(!tile.targetOpen, "captured OFF closes on high " + kind);
            // Sixteen steps must complete the motion: progress reaches exactly 0.0 when closed and
            // 1.0 when open.
            for (int tick = 0; tick < 16; tick++) VehicleCanopyTestSteps.step(craft);
            require(tile.progress == 0.0f, "captured closes completely " + kind);
            // Saves the craft, kills it and rebuilds a new entity from the NBT. With the source
            // still high, the reloaded canopy must keep OFF and stay shut.
            NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
            craft.func_70106_y();
            craft = new EntityGroundVehicle(world);
            craft.func_70020_e(saved);
            craft.signals.tick();
            tile = (TileEntityCanopy) craft.view.func_175625_s(BlockPos.field_177992_a);
            require(!tile.large.activateOnPower && !tile.targetOpen,
                    "captured save/reload retains inversion " + kind);
            source.power(false);
            require(tile.targetOpen, "reloaded captured OFF opens on falling channel " + kind);
            for (int tick = 0; tick < 16; tick++) VehicleCanopyTestSteps.step(craft);
            require(tile.progress == 1.0f, "captured opens completely " + kind);
            // The stored snapshot of every canopy cell must hold OFF, in addition to the live
            // tile.
            for (VehicleStructure.Cell cell : craft.structure.cells) {
                if (cell.state.func_177230_c() instanceof BlockCanopy)
                    require(!cell.tileData().func_74767_n("CanopyActivateOnPower"),
                            "captured snapshot retains constituent OFF " + kind);
            }
        } finally {
            // Runs even after a failure, so the next kind starts with no craft and a low channel.
            craft.func_70106_y();
            source.power(false);
        }
    }

    /** Cycles the open canopy dialog's activation button to OFF with real mouse clicks. */
    static void invertInGui(Minecraft mc) throws IOException {
        // Clicks control 91 first. Then, on each of three passes, it compares the label of button
        // 7 with the OFF label and clicks that button if it does not match. Once it matches, it
        // clicks control 90 and returns.
        require(mc.field_71462_r instanceof GuiLargeCanopy, "actual settings dialog open");
        GuiLargeCanopy gui = (GuiLargeCanopy) mc.field_71462_r;
        click(gui, 91);
        // The label is checked before each click and not after the third one, so OFF must show
        // within two clicks or the method throws.
        for (int i = 0; i < 3; i++) {
            // buttonList is private in GuiScreen, so it is read by reflection under either field
            // name, and it is read again on every pass.
            @SuppressWarnings("unchecked")
            List<GuiButton> controls = (List<GuiButton>) ReflectionHelper.getPrivateValue(
                    GuiScreen.class, gui, "buttonList", "field_146292_n");
            GuiButton trigger = controls.stream().filter(button -> button.field_146127_k == 7)
                    .findFirst().get();
            if (trigger.field_146126_j.equals(
                    "Activation: " + RedstoneActivationButton.state(2))) {
                click(gui, 90);
                return;
            }
            // Presses the left button (0) at the control's centre: x plus half the width, y plus
            // half the height.
            gui.func_73864_a(trigger.field_146128_h + trigger.field_146120_f / 2,
                    trigger.field_146129_i + trigger.field_146121_g / 2, 0);
        }
        throw new IllegalStateException("canopy trigger inversion: actual mouse did not cycle to OFF");
    }

    /**
     * Uses the same centre-click as invertInGui and names the id when no button carries it.
     */
    private static void click(GuiLargeCanopy gui, int id) throws IOException {
        @SuppressWarnings("unchecked")
        List<GuiButton> controls = (List<GuiButton>) ReflectionHelper.getPrivateValue(
                GuiScreen.class, gui, "buttonList", "field_146292_n");
        GuiButton b = controls.stream().filter(button -> button.field_146127_k == id)
                .findFirst().orElseThrow(() -> new IllegalStateException("Missing canopy control " + id));
        gui.func_73864_a(b.field_146128_h + b.field_146120_f / 2,
                b.field_146129_i + b.field_146121_g / 2, 0);
    }

    private CanopyTriggerInversionChecks() {
    }
}
