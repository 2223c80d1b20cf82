/*
 * Runs in-world self-checks of the redstone channel range system against a live server world,
 * using lightweight fake channel members whose signal fields are set and read directly. Every
 * assertion goes through require, which counts it and throws on the first failure, so a PASS line
 * and its check count are printed only after all earlier checks hold. run is the broad suite
 * covering tier ranges, linked latches, the copy recipe, manual toggles, a carried pilot seat,
 * copy materials and scaling, while sourceIndexFocus is a narrower range-and-scaling pass. Both
 * entry points reset the shared static counter and collect every member they create, closing them
 * all in a finally block.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyMaterials;
import com.evmevel.copier.CopyRuntimeChecks;
import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.items.ModItems;
import com.evmevel.items.RecipeTransmitterCopy;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ManualRedstoneData;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class RedstoneRangeRuntimeChecks {
    /**
     * Shared by both entry points and reset at the start of each; it counts every require call,
     * passing or not.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so the printed total includes the failing check when one
     * throws.
     */
    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("redstone range: " + message);
    }

    /**
     * Fake channel member: output is the level it emits, received holds the last value pushed to
     * it, and calls counts those pushes. The default range of 16 is the same value configure uses
     * for an empty radio stack.
     */
    private static class Member implements RedstoneChannelMember {
        /**
         * The tile gets a world and position in the constructor; the channel registry reads the
         * member's location through channelTile.
         */
        final TileEntity tile = new TileEntityRedstoneChannel();
        ChannelList channels;
        /**
         * Starts empty, so a new member transmits nothing until configure or the test assigns
         * outputs directly.
         */
        ChannelList outputs = ChannelList.EMPTY;
        int range = 16, output, received, calls;
        boolean active = true;

        Member(WorldServer world, BlockPos pos, int channel) {
            tile.func_145834_a(world);
            tile.func_174878_a(pos);
            channels = ChannelList.of(channel);
        }
        public TileEntity channelTile() { return tile; }
        public boolean isChannelMemberActive() { return active; }
        public int getRedstoneChannel() { return channels.first(); }
        public void setRedstoneChannel(int channel) { channels = ChannelList.of(channel); }
        public ChannelList getRedstoneChannels() { return channels; }
        public void setRedstoneChannels(ChannelList next) { channels = next; }
        /**
         * localSignalLevel below ignores its channel argument and returns output for every
         * channel.
         */
        public boolean hasLocalRedstoneSignal() { return output > 0; }
        public int localSignalLevel(int channel) { return output; }
        /**
         * A boolean push maps ON to 15 and OFF to 0, the same levels the tests compare against.
         */
        public void setChannelSignal(boolean on) { received = on ? 15 : 0; calls++; }
        public void setChannelLevel(int level) { received = level; calls++; }
        public ChannelList transmittedChannels() { return outputs; }
        public int transmissionRange() { return range; }
        /**
         * Marks the member inactive before unregistering. Members closed mid-test are closed again
         * by the finally blocks, so close runs more than once on them.
         */
        void close() { active = false; RedstoneChannels.unregister(this); }
    }

    /**
     * Latch whose state is the output field. applyLinkedLevels reads only the member's first
     * channel and falls back to 0 when the map has no entry for it.
     */
    private static final class Latch extends Member implements RedstoneChannelLatch {
        Latch(WorldServer world, BlockPos pos, int channel) { super(world, pos, channel); }
        public boolean isChannelLatch() { return true; }
        public boolean latchOn() { return output > 0; }
        public int latchedLevel(int channel) { return output; }
        public void applyLinkedLatch(boolean on) { output = on ? 15 : 0; }
        public void applyLinkedLevels(Map<Integer, Integer> values) { output = values.getOrDefault(getRedstoneChannel(), 0); }
    }

    /**
     * Builds a single transmitter item whose metadata is the tier, then writes the channel list
     * into it.
     */
    private static ItemStack module(int tier, ChannelList channels) {
        ItemStack stack = new ItemStack(ModItems.REDSTONE_TRANSMITTER, 1, tier);
        ItemRedstoneTransmitter.configure(stack, channels);
        return stack;
    }

    /**
     * Imitates installing a radio: an empty stack means no outputs and range 16, otherwise the
     * item's channels and range are used, with an item range of 0 turned into 256. channelChanged
     * is reported before inputChanged, so the registry has the new channels before the new output
     * is announced.
     */
    private static void configure(Member member, ItemStack radio) {
        member.outputs = radio.func_190926_b() ? ChannelList.EMPTY : ItemRedstoneTransmitter.channels(radio);
        member.range = radio.func_190926_b() ? 16 : ItemRedstoneTransmitter.range(radio) == 0 ? 256 : ItemRedstoneTransmitter.range(radio);
        RedstoneChannels.channelChanged(member, member.getRedstoneChannels());
        RedstoneChannels.inputChanged(member);
    }

    /**
     * Narrow pass that checks range boundaries, delivery bounds with many far receivers, and dense
     * analog sources. It uses the same origin and channel as run.
     */
    static void sourceIndexFocus(WorldServer world) {
        checks = 0;
        BlockPos origin = new BlockPos(2100, 160, 2100);
        List<Member> cleanup = new ArrayList<>();
        try {
            int channel = 0xff01;
            Member source = new Member(world, origin, channel);
            // Level 11 differs from both 15 and 0, so a reading of 11 can only come from this
            // source.
            source.output = 11; cleanup.add(source); RedstoneChannels.register(source);
            // For each range the point at exactly that distance along +x or +y must read 11, and
            // one block further must read 0. The point (range, 1, 0) must also read 0, which shows
            // the distance is spherical and not per axis. Example with range 4: (4,0,0) is at
            // distance 4 and inside, (5,0,0) is outside, and (4,1,0) is at about 4.12 and outside.
            for (int range : new int[] {4, 8, 16, 32, 64, 128, 256}) {
                // inputChanged is called after outputs and range are reassigned so that the
                // queries see this iteration's range.
                source.outputs = ChannelList.of(channel); source.range = range; RedstoneChannels.inputChanged(source);
                require(RedstoneChannels.level(world, origin.func_177965_g(range), channel) == 11, "inclusive source range=" + range);
                require(RedstoneChannels.level(world, origin.func_177981_b(range), channel) == 11, "vertical source range=" + range);
                require(RedstoneChannels.level(world, origin.func_177965_g(range + 1), channel) == 0, "outside source range=" + range);
                require(RedstoneChannels.level(world, origin.func_177982_a(range, 1, 0), channel) == 0, "spherical source range=" + range);
            }
            // The source is closed before the next phase so its level 11 does not show up in later
            // measurements on the same channel.
            source.close();
            Member bounded = new Member(world, origin, channel);
            cleanup.add(bounded); RedstoneChannels.register(bounded);
            receiverBounds(world, origin, channel, bounded, cleanup);
            bounded.close();
            // channel + 3 keeps the dense sources apart from the 2048 far receivers, which stay
            // registered on channel until the finally block.
            denseSources(world, origin, channel + 3, cleanup);
            System.out.println("[evmevel][reprolab] channel-source-index-range PASS checks=" + checks);
        } finally {
            for (Member member : cleanup) member.close();
        }
    }

    /**
     * Gives source a tier 0 radio at level 0 and registers 2048 receivers spaced 32 blocks apart
     * and starting 10000 blocks away on both x and z. It then toggles source 100 times between 15
     * and 0 and compares registry diagnostics taken before and after. The far receivers are added
     * to the caller's cleanup list, so they stay registered until the caller ends.
     */
    private static void receiverBounds(WorldServer world, BlockPos origin, int channel, Member source, List<Member> cleanup) {
        configure(source, module(0, ChannelList.of(channel))); source.output = 0; RedstoneChannels.inputChanged(source);
        for (int i = 0; i < 2048; i++) {
            Member far = new Member(world, origin.func_177982_a(10000 + i * 32, 0, 10000), channel);
            cleanup.add(far); RedstoneChannels.register(far);
        }
        long[] start = RedstoneChannels.diagnostics(world);
        long tick = System.nanoTime();
        for (int i = 0; i < 100; i++) { source.output = i % 2 == 0 ? 15 : 0; RedstoneChannels.inputChanged(source); }
        long elapsed = System.nanoTime() - tick;
        long[] end = RedstoneChannels.diagnostics(world);
        // Slot 1 is printed as receiverCandidates and slot 4 as callbacks. The bound of 200
        // callbacks allows at most two deliveries for each of the 100 activations.
        long candidates = end[1] - start[1], deliveries = end[4] - start[4];
        require(candidates < 2000L && deliveries <= 200L, "finite activation ignores 2048 far same-channel receivers");
        // The printed constant 204900 equals 2049 receivers times 100 activations, the number of
        // callbacks if every activation reached every receiver.
        System.out.println("[evmevel][reprolab] redstone-range-performance receivers=2049 activations=100 receiverBuckets=" + (end[0] - start[0])
            + " receiverCandidates=" + candidates + " callbacks=" + deliveries + " totalNanos=" + elapsed + " legacyBroadcastCallbacks=204900");
    }

    /**
     * Places 1024 level 8 transmitters in a 5 by 5 grid, about 41 per cell, plus one level 15
     * transmitter 1024 blocks east. Each overrides getRedstoneChannels to return empty, so it
     * listens on nothing. None of them is passed to register; configure's notifications are the
     * only way the registry learns of them.
     */
    private static void denseSources(WorldServer world, BlockPos origin, int denseChannel, List<Member> cleanup) {
        for (int i = 0; i < 1024; i++) {
            Member analog = new Member(world, origin.func_177982_a(i % 5, 0, (i / 5) % 5), denseChannel) {
                @Override public ChannelList getRedstoneChannels() { return ChannelList.EMPTY; }
            };
            analog.output = 8; cleanup.add(analog); configure(analog, module(0, ChannelList.of(denseChannel)));
        }
        Member distantMaximum = new Member(world, origin.func_177965_g(1024), denseChannel) {
            @Override public ChannelList getRedstoneChannels() { return ChannelList.EMPTY; }
        };
        distantMaximum.output = 15; cleanup.add(distantMaximum); configure(distantMaximum, module(0, ChannelList.of(denseChannel)));
        long[] denseBefore = RedstoneChannels.diagnostics(world);
        long denseStart = System.nanoTime();
        // 2048 queries over a 7 by 7 area must each read 8, so the far level 15 source must never
        // win.
        for (int i = 0; i < 2048; i++) require(RedstoneChannels.level(world, origin.func_177982_a(i % 7, 0, (i / 7) % 7), denseChannel) == 8,
            "dense analog strongest exact receiver query");
        long denseNanos = System.nanoTime() - denseStart;
        long[] denseAfter = RedstoneChannels.diagnostics(world);
        // Slot 3 is printed as sourceCandidates. Exactly 2048 means one candidate per query,
        // compared with 2048 queries times 1024 sources = 2097152 in the printed figure.
        long denseCandidates = denseAfter[3] - denseBefore[3];
        require(denseCandidates == 2048L, "strength banks inspect one candidate for equal overlapping analog sources");
        System.out.println("[evmevel][reprolab] redstone-range-dense-analog sources=1024 distantMaxSource=15 queries=2048 sourceCandidates="
            + denseCandidates + " previousLinearCandidates=2097152 totalNanos=" + denseNanos);
    }

    /**
     * Full suite. The actor supplies a position for the handheld member and for manual toggles.
     */
    static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        checks = 0;
        int channel = 0xff01;
        BlockPos origin = new BlockPos(2100, 160, 2100);
        List<Member> cleanup = new ArrayList<>();
        Member source = new Member(world, origin, channel); source.output = 11; cleanup.add(source); RedstoneChannels.register(source);
        try {
            // Writing the tile NBT before and after the read-only queries must give identical
            // tags.
            NBTTagCompound before = source.tile.func_189515_b(new NBTTagCompound());
            source.transmittedChannels(); source.transmissionRange();
            require(before.equals(source.tile.func_189515_b(new NBTTagCompound())), "read-only member query preserves exact previous-release tile NBT");
            // near sits one block east and stays registered for the rest of run. It receives 11
            // during the tier loop, which gives the later clearing check something to withdraw.
            Member near = new Member(world, origin.func_177974_f(), channel); cleanup.add(near); RedstoneChannels.register(near);
            require(near.received == 0, "test member has no implicit source");
            // For each tier, members are placed at exactly the range east and up, one block
            // further east, and at (range, 1, 0). configure pushes the new output, so the received
            // fields are checked directly with no query. When a tier's table range is 0, the
            // outside and diagonal members must also receive 11.
            for (int tier = 0; tier < 4; tier++) {
                int range = tier == 3 ? 256 : ItemRedstoneTransmitter.RANGES[tier];
                int distance = range;
                Member edge = new Member(world, origin.func_177965_g(distance), channel);
                Member outside = new Member(world, origin.func_177965_g(distance + 1), channel);
                Member up = new Member(world, origin.func_177981_b(distance), channel);
                Member diagonal = new Member(world, origin.func_177982_a(distance, 1, 0), channel);
                Collections.addAll(cleanup, edge, outside, up, diagonal);
                for (Member m : new Member[] {edge, outside, up, diagonal}) RedstoneChannels.register(m);
                configure(source, module(tier, ChannelList.of(channel)));
                require(edge.received == 11 && up.received == 11, "inclusive horizontal/vertical range boundary tier=" + tier);
                require(outside.received == (range == 0 ? 11 : 0) && diagonal.received == (range == 0 ? 11 : 0),
                    "spherical distance and infinite tier=" + tier);
                // Writing the item to NBT and reading it back into a new stack must keep the
                // channel.
                ItemStack saved = module(tier, ChannelList.of(channel));
                require(ItemRedstoneTransmitter.channels(new ItemStack(saved.func_77955_b(new NBTTagCompound()))).contains(channel),
                    "item configuration NBT roundtrip tier=" + tier);
                // These members are closed before the next tier so members at different distances
                // do not pile up.
                for (Member m : new Member[] {edge, outside, up, diagonal}) m.close();
            }
            // An empty radio clears outputs, and the near member must drop to 0 at once.
            configure(source, ItemStack.field_190927_a);
            require(near.received == 0, "clearing configured output channels withdraws output immediately");

            // Three latches sit 0, 8 and 40 blocks east with tier 0 radios and are made known only
            // through configure. The expectation that right mirrors and remote does not means tier
            // 0 must reach 8 blocks but not 40.
            Latch left = new Latch(world, origin, channel), right = new Latch(world, origin.func_177965_g(8), channel), remote = new Latch(world, origin.func_177965_g(40), channel);
            Collections.addAll(cleanup, left, right, remote);
            for (Latch latch : new Latch[] {left, right, remote}) configure(latch, module(0, ChannelList.of(channel)));
            left.output = 15; RedstoneChannels.latchChanged(left, true);
            require(right.output == 15 && remote.output == 0, "only in-range linked latches mirror ON");
            // Switching the mirrored latch off must also switch off the latch that first went ON.
            right.output = 0; RedstoneChannels.latchChanged(right, false);
            require(left.output == 0 && near.received == 0, "nearby linked OFF clears original owner instead of retaining stale ON");
            for (Latch latch : new Latch[] {left, right, remote}) latch.close();

            // The source item, tier 0 with two channels, goes in the centre slot 4 and a tier 2
            // target in slot 5. The result must report range 256 and the source's channels, and
            // the remaining item in slot 4 must equal the source. Adding a second target in slot 0
            // must stop the recipe from matching.
            ItemStack original = module(0, ChannelList.of(channel, channel + 1)), target = module(2, ChannelList.of(7));
            // The anonymous container exists only to build the 3 by 3 crafting inventory.
            InventoryCrafting table = new InventoryCrafting(new Container() { public boolean func_75145_c(EntityPlayer p) { return true; } }, 3, 3);
            table.func_70299_a(4, original); table.func_70299_a(5, target);
            RecipeTransmitterCopy recipe = new RecipeTransmitterCopy();
            ItemStack copied = recipe.func_77572_b(table);
            require(ItemRedstoneTransmitter.range(copied) == 256 && ItemRedstoneTransmitter.channels(copied).equals(ItemRedstoneTransmitter.channels(original)),
                "center-source copy keeps target range and copies channels");
            require(ItemStack.func_77989_b((ItemStack) recipe.func_179532_b(table).get(4), original), "copy returns exact original source");
            table.func_70299_a(0, target); require(!recipe.func_77569_a(table, world), "copy rejects unrelated crafting items");

            // One manual toggle must drive an adjacent receiver to 15 and be written to world
            // saved data that survives an NBT reload. A second toggle must turn it off.
            Member handheld = new Member(world, actor.func_180425_c().func_177974_f(), channel + 2); cleanup.add(handheld); RedstoneChannels.register(handheld);
            ItemStack manual = module(0, ChannelList.of(channel + 2));
            RedstoneChannels.manualToggle(actor, manual); require(handheld.received == 15, "ordinary world use creates an in-range saved source");
            NBTTagCompound manualSave = ManualRedstoneData.get(world).func_189551_b(new NBTTagCompound());
            ManualRedstoneData reload = new ManualRedstoneData(); reload.func_76184_a(manualSave);
            require(!reload.entries.isEmpty(), "manual toggle source persists in world saved data");
            RedstoneChannels.manualToggle(actor, manual); require(handheld.received == 0, "second world use switches saved source off");
            ManualRedstoneData manualData = ManualRedstoneData.get(world);
            // Snapshot of the saved data, restored in the finally block so the 256 test sources do
            // not stay in the world's data.
            NBTTagCompound retainedManual = manualData.func_189551_b(new NBTTagCompound());
            int manualChannel = 0xff0a;
            List<Member> manualReceivers = new ArrayList<>();
            try {
                // Adds 256 saved sources of range 16 directly to the data, 40 blocks apart and
                // starting 1000 blocks from the actor, each with a receiver on the same block.
                for (int i = 0; i < 256; i++) {
                    BlockPos at = actor.func_180425_c().func_177982_a(1000 + i * 40, 0, 1000);
                    manualData.apply(at, ChannelList.of(manualChannel), 16, true);
                    Member receiver = new Member(world, at, manualChannel); manualReceivers.add(receiver); RedstoneChannels.register(receiver);
                }
                ItemStack trigger = module(0, ChannelList.of(manualChannel));
                RedstoneChannels.manualToggle(actor, trigger);
                for (Member receiver : manualReceivers) require(receiver.received == 15, "saved remote source initialized");
                long[] manualBefore = RedstoneChannels.diagnostics(world);
                RedstoneChannels.manualToggle(actor, trigger);
                long[] manualAfter = RedstoneChannels.diagnostics(world);
                // Slot 0 is printed as receiverBuckets and slot 2 as sourceBuckets. Both must stay
                // under 100 for a toggle that leaves the 256 remote sources unchanged.
                long visited = manualAfter[0] - manualBefore[0], queried = manualAfter[2] - manualBefore[2];
                for (Member receiver : manualReceivers) require(receiver.received == 15, "local toggle preserved remote source");
                require(visited < 100L && queried < 100L, "local manual toggle must not reindex 256 unchanged remote sources");
                System.out.println("[evmevel][reprolab] manual-source-performance sources=256 receiverBuckets=" + visited + " sourceBuckets=" + queried);
            } finally {
                for (Member receiver : manualReceivers) receiver.close();
                manualData.func_76184_a(retainedManual);
                ItemStack trigger = module(0, ChannelList.of(manualChannel));
                // Two toggles with the same item follow the on/off alternation shown above,
                // leaving this channel's manual source as it was before the first toggle.
                RedstoneChannels.manualToggle(actor, trigger); RedstoneChannels.manualToggle(actor, trigger);
            }

            // A one-cell vehicle holds a pilot seat at the structure origin. The seat's mode 2 and
            // its vehicle channels listen on the source's channel, and the test asserts the
            // pollMode and poll results as the craft moves in range, out of range, and back in
            // with a 90 degree yaw.
            TileEntityPilotSeat seatData = new TileEntityPilotSeat(); seatData.func_174878_a(BlockPos.field_177992_a);
            VehicleStructure controllerStructure = new VehicleStructure(Collections.singletonList(new VehicleStructure.Cell(
                BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), seatData.func_189515_b(new NBTTagCompound()))), BlockPos.field_177992_a, EnumFacing.NORTH, 1);
            EntityGroundVehicle controlled = new EntityGroundVehicle(world);
            Member modeSource = new Member(world, origin, 0xfd84); cleanup.add(modeSource);
            try {
                controlled.install(controllerStructure);
                controlled.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
                TileEntityPilotSeat carriedSeat = (TileEntityPilotSeat) controlled.view.func_175625_s(BlockPos.field_177992_a);
                configure(modeSource, module(0, ChannelList.of(0xfd84)));
                carriedSeat.setModeChannels(2, ChannelList.of(0xfd84));
                carriedSeat.setVehicleChannels(ChannelList.of(0xfd84), world);
                modeSource.output = 15; RedstoneChannels.inputChanged(modeSource);
                require(carriedSeat.pollMode(world) == 2 && carriedSeat.poll(world) == 1, "carried controller detects finite source at its physical position");
                controlled.func_70107_b(origin.func_177958_n() + 100, origin.func_177956_o(), origin.func_177952_p());
                require(carriedSeat.pollMode(world) == -1 && carriedSeat.poll(world) == 0, "moving beyond finite range withdraws carried mode signal");
                // After the source tile is moved, positionChanged must be called so later polls
                // see the new position. Moving it to the world origin shows that a structure-local
                // position is not used as a world position.
                modeSource.tile.func_174878_a(BlockPos.field_177992_a); RedstoneChannels.positionChanged(modeSource);
                require(carriedSeat.pollMode(world) == -1 && carriedSeat.poll(world) == -1, "source at snapshot-local origin does not reach distant craft");
                modeSource.tile.func_174878_a(origin); RedstoneChannels.positionChanged(modeSource);
                controlled.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
                controlled.field_70177_z = 90.0f;
                require(carriedSeat.pollMode(world) == 2 && carriedSeat.poll(world) == 1, "rotated craft reentry produces physical channel edges");
            } finally { modeSource.close(); controlled.signals.close(); controlled.func_70106_y(); }

            // Repeats the receiver-bound measurement with the main source; 2048 more far members
            // go into cleanup.
            receiverBounds(world, origin, channel, source, cleanup);
            Block lever = Block.func_149684_b("evmevel:industrial_power_lever");
            // A lever block with built-in channel, range 64 and flag settings must need exactly
            // one survival material, the lever item itself. A lever stack carrying the same tile
            // data as BlockEntityTag must satisfy that need, and creative mode must need nothing.
            TileEntityRedstoneChannel configured = new TileEntityRedstoneChannel(); configured.func_174878_a(BlockPos.field_177992_a);
            TransmitterSlots.configure(configured, ChannelList.of(channel), 64, true);
            VehicleStructure materialSnapshot = VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                BlockPos.field_177992_a, lever.func_176223_P(), configured.func_189515_b(new NBTTagCompound()))));
            List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(materialSnapshot, new VehicleWorld(world, materialSnapshot), false);
            require(needs.size() == 1 && needs.get(0).item.func_77973_b() == Item.func_150898_a(lever), "Survival Copy requires only the configured block, no transmitter inventory");
            ItemStack configuredHost = new ItemStack(lever);
            configuredHost.func_77983_a("BlockEntityTag", configured.func_189515_b(new NBTTagCompound()));
            require(CopyMaterials.satisfies(needs.get(0), configuredHost), "built-in channel/range settings do not make a block an inventory carrier");
            require(CopyMaterials.forSnapshot(materialSnapshot, new VehicleWorld(world, materialSnapshot), true).isEmpty(), "Creative Copy retains free-copy behavior");
            denseSources(world, origin, channel + 3, cleanup);
            // The copy ownership checks and the wireless checks run after the range checks, with
            // the same world.
            CopyRuntimeChecks.transmitterOwnershipFocus(world, actor);
            WirelessRedstoneRuntimeChecks.run(world);
            // Reached only if every require above passed, because require throws on the first
            // failure.
            System.out.println("[evmevel][reprolab] redstone-range PASS checks=" + checks
                + " finite ranges sphere boundaries built-in-settings linked OFF saved item manual world source copy recipe spatial scalability");
        } finally { for (Member member : cleanup) member.close(); }
    }
}
