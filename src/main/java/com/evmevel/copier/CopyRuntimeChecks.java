/*
 * Runs live self-checks of the copy controller against a real server world and player. Each check
 * builds a fresh Fixture (a controller, paired turntable-surface pads and, where needed, a supply
 * chest), places source blocks, then plans and performs a copy through CopyPlan and
 * CopyTransactions. It then asserts on the published target, the unchanged source and the supply
 * inventory. The public entry points save the player's creative flag and position, run their
 * checks, and restore them in finally; they clear the area only when no journal is still pending.
 * Every check goes through require, which throws on the first failure, so a run either prints its
 * PASS line or stops.
 */
package com.evmevel.copier;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.ModuleAutopilotData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityHexTank;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityWirelessRedstone;
import com.evmevel.tiles.WorldActionAuthorization;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockStairs;
import net.minecraft.entity.item.EntityMinecartHopper;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Holds only static checks; the shared assertion counter is the one piece of state kept between
 * calls.
 */
public final class CopyRuntimeChecks {
    /**
     * Number of require calls made. run and channelRangeFocus reset it and print it in their PASS
     * lines; transmitterOwnershipFocus neither resets nor prints it.
     */
    private static int assertions;

    /**
     * The counter goes up before the test, so a failing check is counted too. The exception stops
     * the whole run.
     */
    private static void require(boolean yes, String why) { assertions++; if (!yes) throw new IllegalStateException("Copy Controller: " + why); }
    /**
     * Looks a block up by id in the evmevel namespace; for example, block("copy_controller")
     * resolves "evmevel:copy_controller".
     */
    private static Block block(String id) { return Block.func_149684_b("evmevel:" + id); }

    /**
     * One test layout around base: a controller facing front with a square of pads on each side.
     * All building and layout assertions happen in the constructor, so a Fixture that exists has
     * already passed them.
     */
    private static final class Fixture {
        final WorldServer world; final EntityPlayerMP actor; final BlockPos base; final EnumFacing front, right; final CopyControllerTile tile;
        Fixture(WorldServer world, EntityPlayerMP actor, BlockPos base, EnumFacing front, int size) throws Exception {
            // right is derived from front. clear wipes the 11 by 8 by 11 box around base first, so
            // blocks left by an earlier check never leak into this one.
            this.world = world; this.actor = actor; this.base = base; this.front = front; right = front.func_176735_f(); clear(world, base);
            // Touches the 3 by 3 square of chunks around base's chunk. For example, x 704 >> 4 =
            // 44 gives chunk columns 43 to 45, and z 200 >> 4 = 12 gives rows 11 to 13.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.func_72964_e((base.func_177958_n() >> 4) + x, (base.func_177952_p() >> 4) + z);
            // Horizontal controller faces put the player directly on input's left and output's right.
            actor.func_70634_a(base.func_177958_n() + front.func_82601_c() * 5 + .5, base.func_177956_o() + 2, base.func_177952_p() + front.func_82599_e() * 5 + .5);
            // The controller is placed with its FACING set to front, so the pad search below is
            // relative to that direction.
            world.func_180501_a(base, block("copy_controller").func_176223_P().func_177226_a(BlockVandorDirectional.FACING, front), 2);
            // For each (i, j) it places one pad on each side of the controller, i + 1 steps along
            // right or its opposite and j steps along front. With size 2 each side gets a 2 by 2
            // square at sideways offsets 1 to 2 and forward offsets 0 to 1.
            for (int i = 0; i < size; i++) for (int j = 0; j < size; j++) for (int side : new int[]{-1, 1}) world.func_180501_a(base.func_177967_a(right, side * (i + 1)).func_177967_a(front, j), block("turntable_surface").func_176223_P().func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 2);
            // The deferred tile loads are flushed before the tile is read, so the controller tile
            // exists. The actor id and default settings are set before refreshPads, which then
            // claims the two pad squares.
            DeferredTileLoad.flush(world); tile = (CopyControllerTile) world.func_175625_s(base); tile.actor = actor.func_110124_au(); tile.settings(1, 0, 0, ChannelList.EMPTY); tile.refreshPads(actor);
            // Both claims must have the requested side length; a pad square that merged or split
            // would fail here.
            require(tile.input.size == size && tile.output.size == size, "paired square claims " + front + size);
            // The player stands in front of the controller, so it looks back along the opposite of
            // front.
            EnumFacing playerLook = front.func_176734_d();
            // The input must contain the block one rotation of the look direction away and the
            // output the block the other rotation away. The message names these as the player's
            // left and right.
            require(tile.input.cells.contains(base.func_177972_a(playerLook.func_176735_f())) && tile.output.cells.contains(base.func_177972_a(playerLook.func_176746_e())), "input is on player left, output player right " + front);
            // The supply chest position is one step from base along the look direction, on the
            // side away from the player.
            require(tile.chest().equals(base.func_177972_a(playerLook)), "chest is behind controller away from player " + front);
        }
        /**
         * Source and target use the same claim coordinates (0, 0, 1), so in a one-cell copy the
         * source maps straight onto the target.
         */
        BlockPos source() { return tile.input.cell(0, 0, 1); }
        BlockPos target() { return tile.output.cell(0, 0, 1); }
        /**
         * Places a chest at the controller's supply position and fills slots 0, 1, ... in argument
         * order with copies of the given stacks. The caller's stacks stay usable for later
         * comparisons.
         */
        TileEntityChest supply(ItemStack... stacks) {
            world.func_180501_a(tile.chest(), Blocks.field_150486_ae.func_176223_P(), 2); TileEntityChest chest = (TileEntityChest) world.func_175625_s(tile.chest());
            for (int i = 0; i < stacks.length; i++) chest.func_70299_a(i, stacks[i].func_77946_l()); return chest;
        }
        /**
         * Prepared separately from copy so a test holds the plan's before and after snapshots to
         * compare against the world.
         */
        CopyPlan plan() throws Exception { return CopyPlan.prepare(tile, actor); }
        /**
         * requestCopy only queues the work; drainForChecks runs the queued transaction so the
         * checks that follow see its outcome.
         */
        void copy() throws Exception { tile.requestCopy(actor); CopyTransactions.drainForChecks(world); }
        /**
         * Drives recovery until no journal remains, then requires the controller to be idle as
         * well.
         */
        void finish() throws Exception { recover(world); require(!tile.busy() && CopyTransactions.pendingCount(world) == 0, "journal retired after verified recovery"); }
    }

    /**
     * Main suite: every horizontal orientation first, then channels, exact contents, centered
     * recovery, ownership, authorization and fault injection, all at one base.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        assertions = 0; BlockPos base = new BlockPos(704, 110, 200);
        // Saves the creative flag, the world's saving flag and the player position, which the
        // finally block restores whatever the outcome.
        boolean creative = actor.field_71075_bZ.field_75098_d, saving = world.field_73058_d; double x = actor.field_70165_t, y = actor.field_70163_u, z = actor.field_70161_v;
        try {
            // Creative mode lets the orientation loop and configuredBanks copy without a material
            // chest; later checks set the mode they need themselves.
            actor.field_71075_bZ.field_75098_d = true;
            // Prove every controller orientation uses the Surface left/right naturally. Exercise the
            // full transaction edge cases once, at the horizontal North paired layout.
            for (EnumFacing facing : EnumFacing.field_176754_o) { Fixture f = new Fixture(world, actor, base, facing, 2); world.func_180501_a(f.source(), Blocks.field_150476_ad.func_176223_P().func_177226_a(BlockStairs.field_176309_a, facing).func_177226_a(BlockStairs.field_176308_b, BlockStairs.EnumHalf.TOP), 2);
                // Each orientation copies a top-half stairs block facing that direction and
                // requires both the target and the untouched source to match the plan's snapshots.
                CopyPlan plan = f.plan(); f.copy(); require(plan.result.matches(world, plan.targetOrigin) && plan.original.matches(world, plan.sourceOrigin), "actual Creative queued copy without material chest preserves state " + facing); }
            configuredBanks(world, actor, base);
            exactContents(world, actor, base); centeredRecovery(world, actor, base); transmitterOwnership(world, actor, base); authorization(world, actor, base);
            // Any journal still pending here would hold locks and supply items, so the suite
            // demands none is left.
            faults(world, actor, base); require(CopyTransactions.pendingCount(world) == 0, "no pending economic ownership at fixture end");
        } finally { CopyTransactions.fault = null; world.field_73058_d = saving; actor.field_71075_bZ.field_75098_d = creative; actor.func_70634_a(x, y, z); if (CopyTransactions.pendingCount(world) == 0) clear(world, base); }
        // Printed only after every check passed, with the total assertion count.
        System.out.println("[evmevel][reprolab] copy-controller PASS assertions=" + assertions + " exact Survival contents rollback durable journals restart proxies hopper checkpoint/publish faults");
    }

    /** Queued copies of high channel IDs keep the source exact and publish the shifted channel. */
    public static void channelRangeFocus(WorldServer world, EntityPlayerMP actor) throws Exception {
        // Uses its own base, away from run's area.
        assertions = 0; BlockPos base = new BlockPos(2260, 110, 2140);
        boolean creative = actor.field_71075_bZ.field_75098_d; Vec3d pos = actor.func_174791_d();
        try {
            actor.field_71075_bZ.field_75098_d = true;
            // Channel ids at and above 65535, up to Integer.MAX_VALUE - 1. With the shift of 1 set
            // below, the last case publishes Integer.MAX_VALUE and stays in int range.
            for (int channel : new int[]{65535, 67002, Integer.MAX_VALUE - 1}) {
                Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
                // The second settings argument is the channel shift, as delta is in
                // configuredBanks, so each copy publishes channel + 1.
                f.tile.settings(1, 1, 0, ChannelList.of(Integer.MAX_VALUE));
                world.func_180501_a(f.source(), ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
                TileEntityAnimatedScreenSelector source = (TileEntityAnimatedScreenSelector) world.func_175625_s(f.source());
                source.setRedstoneChannels(ChannelList.of(channel));
                // Source state captured before the copy, so the check after it can prove that
                // neither the tile object nor its saved data changed.
                NBTTagCompound before = source.func_189515_b(new NBTTagCompound());
                f.copy();
                require(!f.tile.busy() && CopyTransactions.pendingCount(world) == 0, "high-ID copy retires actual async journal");
                // Identity comparison: the original tile object must still be in place, not a
                // replacement with equal data.
                require(world.func_175625_s(f.source()) == source && source.func_189515_b(new NBTTagCompound()).equals(before), "high-ID copy leaves original owner exact");
                require(world.func_175625_s(f.target()) instanceof TileEntityAnimatedScreenSelector, "high-ID target factory");
                TileEntityAnimatedScreenSelector target = (TileEntityAnimatedScreenSelector) world.func_175625_s(f.target());
                require(target.getRedstoneChannels().equals(ChannelList.of(channel + 1)), "actual published high-ID copy channel " + channel);
                NBTTagCompound saved = target.func_189515_b(new NBTTagCompound());
                // A fresh tile read from the target's saved data proves that the shifted channel
                // survives a save and read.
                TileEntityAnimatedScreenSelector restored = new TileEntityAnimatedScreenSelector(); restored.func_145839_a(saved);
                require(restored.getRedstoneChannels().equals(target.getRedstoneChannels()), "high-ID copied tile save/read exact");
            }
            // Repeats the mixed-bank check at this base so the focused run covers installed
            // channel banks too.
            configuredBanks(world, actor, base);
        } finally { CopyTransactions.fault = null; actor.field_71075_bZ.field_75098_d = creative; actor.func_70634_a(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c); if (CopyTransactions.pendingCount(world) == 0) clear(world, base); }
        System.out.println("[evmevel][reprolab] copy-channel-range-live PASS assertions=" + assertions + " 65535/67002/MAXminus1 actualQueuedJournal/publish/sourceExact/saveRead");
    }

    // Copies a fuel tank, thruster lever, battery and module rack with configured channels and checks
    // both the published tiles and tiles reloaded from their saved data.
    private static void configuredBanks(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // Creative, 2 by 2 pads; the four machines fill the whole input square.
        Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 2);
        // A shift of 23 moves every channel; for example, receive channel 3001 becomes 3024.
        int delta = 23; f.tile.settings(1, delta, 0, ChannelList.EMPTY);
        String[] ids = {"hexagonal_fuel_tank", "thruster_lever", "battery_block", "module_rack"};
        BlockPos[] positions = new BlockPos[ids.length];
        // i % 2 and i / 2 give cells (0,0), (1,0), (0,1), (1,1) at layer 1, one machine per cell.
        for (int i = 0; i < ids.length; i++) { positions[i] = f.tile.input.cell(i % 2, i / 2, 1); world.func_180501_a(positions[i], block(ids[i]).func_176223_P(), 2); }
        // Flushed so each machine's tile exists before it is configured below.
        DeferredTileLoad.flush(world);
        ChannelList receive = ChannelList.of(3001, 3101);
        // The battery gets receive channels 3001 and 3101; the copy must publish 3024 and 3124
        // while the original keeps these.
        TileEntityBattery battery = (TileEntityBattery) world.func_175625_s(positions[2]); battery.configure(battery.settings(), 1, receive);
        TileEntityModuleRack rack = (TileEntityModuleRack) world.func_175625_s(positions[3]);
        // The autopilot module carries the same receive channels, so the rack's installed module
        // is shifted independently of the battery.
        ItemStack module = new ItemStack(ModItems.AUTOPILOT_MODULE); ModuleAutopilotData.configure(module, new AutopilotModuleSettings(receive, 1, "minecraft:concrete", 0));
        require(rack.insertModule(1, module, true), "real autopilot installed");
        for (int i = 0; i < ids.length; i++) {
            RedstoneChannelMember source = output(world.func_175625_s(positions[i]));
            // Each machine transmits on 1101 + i and 2101 + i with range 32; for the tank (i = 0)
            // that is 1101 and 2101.
            TransmitterSlots.configure(source, ChannelList.of(1101 + i, 2101 + i), 32, false);
        }
        CopyPlan plan = f.plan(); f.copy(); require(f.tile.error.isEmpty() && !f.tile.busy(), "mixed-bank copy published " + f.tile.error);
        for (int i = 0; i < ids.length; i++) {
            // The target keeps the source's offset from its origin: targetOrigin + (position -
            // sourceOrigin).
            BlockPos target = plan.targetOrigin.func_177971_a(positions[i].func_177973_b(plan.sourceOrigin));
            TileEntity published = world.func_175625_s(target);
            require(published != null && world.func_180495_p(target).func_177230_c() == block(ids[i]), "published " + ids[i]);
            // Builds a second tile from the published tile's saved data, so both live and reloaded
            // state are checked.
            TileEntity reloaded = TileEntity.func_190200_a(world, published.func_189515_b(new NBTTagCompound()));
            for (TileEntity tile : Arrays.asList(published, reloaded)) {
                RedstoneChannelMember port = output(tile);
                // For i = 0 the expected channels are 1124 and 2124. Range 32 must survive, and
                // the copy must not drive local redstone.
                require(port.transmittedChannels().equals(ChannelList.of(1101 + i + delta, 2101 + i + delta)) && port.transmissionRange() == 32 && !TransmitterSlots.localRedstone(tile), "published and reloaded output " + ids[i]);
                // Index 1 is the thruster lever, whose own channels must equal what it transmits.
                if (i == 1) require(port.getRedstoneChannels().equals(port.transmittedChannels()), "lever latch agrees with its transmitter");
                if (i == 2) require(((TileEntityBattery) tile).getRedstoneChannels().equals(ChannelList.of(3024, 3124)), "independent battery input");
                if (i == 3) require(((TileEntityModuleRack) tile).moduleSettings(1).channels.equals(ChannelList.of(3024, 3124)), "installed module input");
            }
            // Each source machine must still transmit its unshifted channels after the copy.
            require(output(world.func_175625_s(positions[i])).transmittedChannels().equals(ChannelList.of(1101 + i, 2101 + i)), "original output " + ids[i]);
        }
        require(battery.getRedstoneChannels().equals(receive) && rack.moduleSettings(1).channels.equals(receive), "original input banks");
        System.out.println("[evmevel][reprolab] copy-installed-channels PASS Tank ThrusterLever Battery ModuleRack published/reloaded independent receive/transmit");
    }

    /**
     * Picks the channel member that carries a tile's transmitted output. Tanks and batteries use
     * fullnessOutput and racks use output; any other tile must itself be a member or the cast
     * fails.
     */
    private static RedstoneChannelMember output(TileEntity tile) {
        if (tile instanceof TileEntityHexTank) return ((TileEntityHexTank) tile).fullnessOutput;
        if (tile instanceof TileEntityBattery) return ((TileEntityBattery) tile).fullnessOutput;
        if (tile instanceof TileEntityModuleRack) return ((TileEntityModuleRack) tile).output;
        return (RedstoneChannelMember) tile;
    }

    // Runs only the transmitter ownership check and restores the player afterwards.
    public static void transmitterOwnershipFocus(WorldServer world, EntityPlayerMP actor) throws Exception {
        // Uses its own base. This path neither resets the assertion counter nor clears
        // CopyTransactions.fault.
        BlockPos base = new BlockPos(2260, 110, 2100);
        boolean creative = actor.field_71075_bZ.field_75098_d; Vec3d pos = actor.func_174791_d();
        try { transmitterOwnership(world, actor, base); }
        finally {
            actor.field_71075_bZ.field_75098_d = creative; actor.func_70634_a(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
            // Clearing while a journal is pending would destroy blocks it still owns, so cleanup
            // is skipped then.
            if (CopyTransactions.pendingCount(world) == 0) clear(world, base);
        }
    }

    private static void transmitterOwnership(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // Survival mode, so the copy must withdraw a real transmitter item from the supply chest.
        actor.field_71075_bZ.field_75098_d = false; Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        Block transmitter = block("redstone_transmitter_block");
        world.func_180501_a(f.source(), transmitter.func_176223_P(), 2);
        TileEntityWirelessRedstone source = (TileEntityWirelessRedstone) world.func_175625_s(f.source());
        ChannelList channels = ChannelList.of(65286); TransmitterSlots.configure(source, channels, 32, false);
        // The supply holds exactly one transmitter item, the block itself; the configured channels
        // are not charged as materials.
        DeferredTileLoad.flush(world); TileEntityChest chest = f.supply(new ItemStack(transmitter));
        // Saved data taken before the copy, compared after the refused break attempt.
        NBTTagCompound original = source.func_189515_b(new NBTTagCompound());
        // Queued without draining, so the journal is still pending while the lock is probed.
        f.tile.requestCopy(actor); require(CopyTransactions.locked(world, f.source()), "actual queued copy locks configured source");
        BlockEvent.BreakEvent attempt = new BlockEvent.BreakEvent(world, f.source(), world.func_180495_p(f.source()), actor);
        // Forge's event bus post returns true when the event was canceled, so this requires the
        // pending journal to cancel the break.
        require(MinecraftForge.EVENT_BUS.post(attempt), "real queued journal refuses source mining");
        require(original.equals(source.func_189515_b(new NBTTagCompound())), "lock refusal retains exact source settings");
        // Only now is the queued work run to completion.
        CopyTransactions.drainForChecks(world); require(f.tile.error.isEmpty(), "configured copy checkpoint completes " + f.tile.error);
        TileEntity target = world.func_175625_s(f.target());
        require(target instanceof RedstoneChannelMember, "configured transmitter copied");
        RedstoneChannelMember copied = (RedstoneChannelMember) target;
        require(TransmitterSlots.channels(copied).equals(channels) && TransmitterSlots.range(copied) == 32, "built-in settings survive copy");
        // Requires the supply chest to be empty afterwards: one block item withdrawn, nothing
        // else.
        require(TransmitterSlots.channels(source).equals(channels) && chest.func_191420_l(), "source settings retained and only block stock withdrawn");
        // The copied tile's extra data must not gain a VandorTransmitters entry.
        require(!target.getTileData().func_74764_b("VandorTransmitters"), "copy created obsolete module inventory");
        System.out.println("[evmevel][reprolab] redstone-copy-ownership PASS actual-queued-journal lock-refusal exact-source built-in-settings block-only-stock");
    }

    private static void authorization(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // The source block is itself a copy controller, whose actor field is copied configuration.
        actor.field_71075_bZ.field_75098_d = true; Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(f.source(), block("copy_controller").func_176223_P(), 2);
        CopyControllerTile source = (CopyControllerTile) world.func_175625_s(f.source());
        // A random UUID stands in for another operator; exact keeps the source's saved data for
        // the paste tests below.
        UUID victim = UUID.randomUUID(); source.actor = victim; NBTTagCompound exact = source.func_189515_b(new NBTTagCompound());
        // Writing an actor field alone must give no world authority.
        require(WorldActionAuthorization.actorId(source) == null, "portable victim operator has no world authority");
        f.copy();
        CopyControllerTile copied = (CopyControllerTile) world.func_175625_s(f.target());
        require(copied != null && victim.equals(copied.actor), "actual queued copy retains victim operator configuration exactly");
        // Authority on the copy belongs to the player who ran the copy, even though the copied
        // actor field still names the other operator.
        require(actor.func_110124_au().equals(WorldActionAuthorization.actorId(copied)), "actual copier actor receives output authority instead of copied victim");
        require(WorldActionAuthorization.actor(copied) == actor, "automation resolves actual copier actor");
        NBTTagCompound chunkProof = new NBTTagCompound();
        // A chunk save event writes the chunk's authorization proof into chunkProof, which the
        // loads below reuse.
        WorldActionAuthorization.saving(new ChunkDataEvent.Save(world.func_175726_f(f.target()), chunkProof));
        // Unloading drops the live binding; the next load must restore it from the proof.
        copied.onChunkUnload(); require(WorldActionAuthorization.actorId(copied) == null, "unloaded tile has no active runtime binding");
        WorldActionAuthorization.loaded(new ChunkDataEvent.Load(world.func_175726_f(f.target()), chunkProof));
        // The restore completes only after the deferred tile loads are flushed.
        DeferredTileLoad.flush(world); require(actor.func_110124_au().equals(WorldActionAuthorization.actorId(copied)), "trusted chunk-data load restores saved position receipt after deferred identity check");
        WorldActionAuthorization.Data stored = new WorldActionAuthorization.Data("probe");
        // Reads the per-dimension authorization store, named with the dimension id, and serializes
        // it.
        NBTTagCompound persisted = ((WorldActionAuthorization.Data) world.getPerWorldStorage().func_75742_a(WorldActionAuthorization.Data.class, "evmevel_action_authorization_" + world.field_73011_w.getDimension())).func_189551_b(new NBTTagCompound());
        stored.func_76184_a(persisted);
        // Reading that data into a fresh Data and writing it again must give equal data: a round
        // trip that does not depend on tile data.
        require(persisted.equals(stored.func_189551_b(new NBTTagCompound())), "world receipts serialize actor nonce position and type independently of tile NBT");

        // Rewrites exact's coordinates to the target, so reading it there imitates pasting saved
        // data in place.
        exact.func_74768_a("x", f.target().func_177958_n()); exact.func_74768_a("y", f.target().func_177956_o()); exact.func_74768_a("z", f.target().func_177952_p());
        copied.onChunkUnload(); WorldActionAuthorization.loaded(new ChunkDataEvent.Load(world.func_175726_f(f.target()), chunkProof)); copied.func_145839_a(exact); DeferredTileLoad.flush(world);
        require(WorldActionAuthorization.actorId(copied) == null, "in-place NBT paste cannot retain position authority");
        // A fresh receipt is granted, then the tile and block are removed and a new controller is
        // placed at the same position.
        WorldActionAuthorization.authorize(copied, actor); world.func_175698_g(f.target()); world.func_180501_a(f.target(), block("copy_controller").func_176223_P(), 2);
        CopyControllerTile replacement = (CopyControllerTile) world.func_175625_s(f.target()); replacement.func_145839_a(exact);
        require(WorldActionAuthorization.actorId(replacement) == null, "same-position replacement does not inherit prior receipt");
        // The old chunk proof is replayed against the replacement; it must not revive the revoked
        // receipt.
        WorldActionAuthorization.loaded(new ChunkDataEvent.Load(world.func_175726_f(f.target()), chunkProof)); DeferredTileLoad.flush(world);
        require(WorldActionAuthorization.actorId(replacement) == null, "stale chunk nonce cannot revive revoked receipt after replacement");
        // Even after a new receipt, unloading and loading with the old proof must leave no
        // authority, because the proof no longer matches the world receipt.
        WorldActionAuthorization.authorize(replacement, actor); replacement.onChunkUnload(); WorldActionAuthorization.loaded(new ChunkDataEvent.Load(world.func_175726_f(f.target()), chunkProof)); DeferredTileLoad.flush(world);
        require(WorldActionAuthorization.actorId(replacement) == null, "old chunk proof mismatching fresh world receipt fails closed");

        // Each pair is a block id and the saved-data key its owner UUID is stored under.
        for (String[] kind : new String[][]{{"vehicle_controller", "VehicleOwner"}, {"pilot_seat", "VehicleOwner"}, {"autopilot", "AutopilotDepartureOwner"}, {"programmable_ramp", "Owner"}}) {
            f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
            // Pilot seats get a copy height of 2 instead of the fixture's default.
            if (kind[0].equals("pilot_seat")) f.tile.height = 2;
            // Pilot seats also run the block's placement hook after the state is set.
            world.func_180501_a(f.source(), block(kind[0]).func_176223_P(), 2);
            if (kind[0].equals("pilot_seat")) {
                block(kind[0]).func_180633_a(world, f.source(), world.func_180495_p(f.source()), actor, new ItemStack(block(kind[0])));
            }
            TileEntity raw = world.func_175625_s(f.source());
            // Writes the other operator's UUID under the owner key and reads the data back into
            // the same tile.
            NBTTagCompound config = raw.func_189515_b(new NBTTagCompound()); config.func_186854_a(kind[1], victim); raw.func_145839_a(config);
            require(WorldActionAuthorization.actorId(raw) == null, "copied owner field grants no authority: " + kind[0]);
            // Only the vehicle controller and programmable ramp get the exact-snapshot test.
            if (kind[0].equals("vehicle_controller") || kind[0].equals("programmable_ramp")) {
                CopyPlan prepared = f.plan();
                require(prepared.original.matchesExact(world, prepared.sourceOrigin), "unchanged raw controller snapshot matches exactly: " + kind[0]);
                NBTTagCompound stable = raw.func_189515_b(new NBTTagCompound()); NBTTagCompound changed = stable.func_74737_b();
                // The ramp changes its step tick and status text; the vehicle controller flips its
                // signal flag. Each is a transient field that an exact match must still catch.
                if (kind[0].equals("programmable_ramp")) { changed.func_74772_a("LastStepTick", stable.func_74763_f("LastStepTick") + 1L); changed.func_74778_a("Status", "Changed after exact capture"); }
                else changed.func_74757_a("VehicleSignalHigh", !stable.func_74767_n("VehicleSignalHigh"));
                raw.func_145839_a(changed); require(!prepared.original.matchesExact(world, prepared.sourceOrigin), "changed transient controller data invalidates full copy: " + kind[0]);
                // Only an IllegalArgumentException whose message mentions Input blocks counts as
                // the expected refusal; any other exception propagates and fails the run.
                boolean refused = false; try { prepared.validate(world, actor); } catch (IllegalArgumentException expected) { refused = expected.getMessage().contains("Input blocks"); }
                // The stable data is read back so the copy below starts from the captured state.
                require(refused, "preflight rejects changed transient data before mutation"); raw.func_145839_a(stable);
                require(prepared.original.matchesExact(world, prepared.sourceOrigin), "restoring complete original data matches again");
            }
            f.copy(); require(f.tile.error.isEmpty(), "operator fixture copy completes: " + kind[0] + " " + f.tile.error);
            TileEntity result = world.func_175625_s(f.target());
            // The owner UUID is copied as data, while the next line requires authority to go to
            // the copying player.
            require(result != null && victim.equals(result.func_189515_b(new NBTTagCompound()).func_186857_a(kind[1])), "full operator configuration retained: " + kind[0]);
            require(actor.func_110124_au().equals(WorldActionAuthorization.actorId(result)), "actual copying actor grants receipt: " + kind[0]);
        }
        System.out.println("[evmevel][reprolab] world-action-authorization PASS copied victim configuration uses actual copier authority; paste/replacement revoke");
    }

    // A carrier item whose BlockEntityTag holds stored items and a custom name.
    private static ItemStack nested() {
        // A carrier item whose stored block-entity data holds one slot of items and a custom name.
        ItemStack stack = new ItemStack(Item.func_150898_a(Blocks.field_190987_dv));
        // Slot 0 holds three of Items.field_151045_i; Slot is written as a byte.
        NBTTagCompound carrier = new NBTTagCompound(); NBTTagCompound item = new ItemStack(Items.field_151045_i, 3).func_77955_b(new NBTTagCompound()); item.func_74774_a("Slot", (byte) 0);
        NBTTagList items = new NBTTagList(); items.func_74742_a(item); carrier.func_74782_a("Items", items); carrier.func_74778_a("CustomName", "Paid nested cargo"); stack.func_77983_a("BlockEntityTag", carrier); return stack;
    }

    private static void exactContents(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // Survival, one-cell pads; the source chest holds the nested carrier in slot 0 and a
        // renamed stack in slot 1.
        actor.field_71075_bZ.field_75098_d = false; Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(f.source(), Blocks.field_150486_ae.func_176223_P(), 2); TileEntityChest source = (TileEntityChest) world.func_175625_s(f.source());
        source.func_190575_a("Exact source chest"); ItemStack nested = nested(), named = new ItemStack(Items.field_151121_aF, 2); named.func_151001_c("Exact custom cargo");
        // The supply holds the chest item plus matching copies of both source stacks.
        source.func_70299_a(0, nested); source.func_70299_a(1, named); TileEntityChest supply = f.supply(new ItemStack(Blocks.field_150486_ae), nested, named);
        // Exactly two materials must be exact: the filled carrier and the renamed stack. The
        // carrier's own contents must not be charged again.
        CopyPlan plan = f.plan(); require(plan.materials.stream().filter(n -> n.exact).count() == 2, "filled carrier paid as exact item, nested contents not charged twice");
        f.copy(); require(plan.original.matches(world, plan.sourceOrigin) && plan.result.matches(world, plan.targetOrigin), "source preserved and all inventory/name NBT copied");
        // The supply chest must be empty: each item was withdrawn once.
        require(((IInventory) world.func_175625_s(f.tile.chest())).func_191420_l(), "building item and exact stored contents withdrawn once");
        // The chest reference kept from supply must also show nothing left to take.
        require(supply.func_191420_l(), "stale original chest reference cannot extract withdrawn cargo");
        // Second round: the source holds only the renamed stack.
        clear(world, base); f = new Fixture(world, actor, base, EnumFacing.NORTH, 1); world.func_180501_a(f.source(), Blocks.field_150486_ae.func_176223_P(), 2); ((TileEntityChest) world.func_175625_s(f.source())).func_70299_a(0, named);
        // The supply offers the same item and count but without the custom name, so the exact
        // material is missing.
        supply = f.supply(new ItemStack(Blocks.field_150486_ae), new ItemStack(Items.field_151121_aF, 2)); NBTTagCompound before = supply.func_189515_b(new NBTTagCompound());
        // Requires a Missing material error, an empty target and supply data unchanged from
        // before.
        f.copy(); require(f.tile.error.startsWith("Missing material:") && world.func_175623_d(f.target()) && before.equals(supply.func_189515_b(new NBTTagCompound())), "first missing exact cargo reports error without mutation");
        // Adding a copy of the renamed stack to slot 1 lets the retry succeed and clears the
        // error.
        supply.func_70299_a(1, named.func_77946_l()); f.copy(); require(f.tile.error.isEmpty() && world.func_175625_s(f.target()) instanceof TileEntityChest, "successful retry clears authoritative missing-material error");
    }

    // An off-center input cell is copied into the output center; a checkpoint fault then covers restart and rollback.
    private static void centeredRecovery(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // Size 3 gives a 3 by 3 output, so its center differs from its corner.
        actor.field_71075_bZ.field_75098_d = false; Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 3);
        world.func_180501_a(f.source(), Blocks.field_150486_ae.func_176223_P(), 2); TileEntityChest source = (TileEntityChest) world.func_175625_s(f.source()); source.func_190575_a("Centered cargo");
        ItemStack cargo = new ItemStack(Items.field_151121_aF, 2); cargo.func_151001_c("Centered cargo"); source.func_70299_a(0, cargo); f.supply(new ItemStack(Blocks.field_150486_ae), cargo);
        // corner is the first position of the output volume; center lies at (1, 0, 1) from it.
        CopyPlan plan = f.plan(); BlockPos corner = CopyPlan.volume(f.tile.output, 1)[0], center = corner.func_177982_a(1, 0, 1);
        require(plan.targetOrigin.equals(corner), "journal retains complete output origin");
        // The single source cell (0, 0, 1) lands at relative (1, 0, 1), the middle of the 3 by 3
        // output.
        require(plan.result.cells.size() == 1 && plan.result.cells.get(0).pos.equals(new BlockPos(1, 0, 1)), "off-center Surface input copies into output center");
        // The fault fires only once at checkpoint, so the later recovery and retry are not blocked
        // by it.
        boolean[] fired = {false}; CopyTransactions.fault = stage -> { if (stage.equals("checkpoint") && !fired[0]) { fired[0] = true; throw new IllegalStateException("centered checkpoint"); } };
        // The interrupted copy stays busy and locks both the corner and the center.
        f.copy(); CopyTransactions.fault = null; require(fired[0] && f.tile.busy() && CopyTransactions.locked(world, corner) && CopyTransactions.locked(world, center), "centered copy keeps full output prism protected");
        // Unloading and loading the transactions imitates a restart; the locks must come back from
        // the journal.
        CopyTransactions.unload(world); CopyTransactions.load(world); require(CopyTransactions.locked(world, corner) && CopyTransactions.locked(world, center), "restart restores full prism and centered ownership");
        // Recovery rolls back: the center is empty, the supply is back in its before state and the
        // source still matches exactly.
        f.finish(); require(world.func_175623_d(center) && plan.supply.before.matches(world, plan.supply.origin) && plan.original.matchesExact(world, plan.sourceOrigin), "centered rollback clears target and refunds once without changing source");
        // The retry publishes at the corner origin, and the corner block itself stays empty
        // because the cell sits at the center.
        f.copy(); require(!f.tile.busy() && f.tile.error.isEmpty() && plan.result.matchesExact(world, corner) && world.func_175623_d(corner), "centered retry publishes exact chest and retained contents");
        System.out.println("[evmevel][reprolab] copy-centered-recovery PASS native-surface center exact-NBT full-prism-locks durable-reload rollback-refund retry");
    }

    private static void faults(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        // A plain chest four blocks above base gives a baseline for the hopper probe.
        actor.field_71075_bZ.field_75098_d = false; BlockPos control = base.func_177981_b(4);
        world.func_180501_a(control, Blocks.field_150486_ae.func_176223_P(), 2); ((TileEntityChest) world.func_175625_s(control)).func_70299_a(0, new ItemStack(Items.field_151045_i));
        EntityMinecartHopper nativeCart = new EntityMinecartHopper(world, control.func_177958_n() + .5, control.func_177956_o() - 1, control.func_177952_p() + .5);
        // A hopper minecart one block below a plain chest must extract, which shows that an empty
        // cart in hopper() means a real refusal.
        nativeCart.func_96112_aD(); require(!nativeCart.func_191420_l(), "hopper coordinate positive control extracts from an ordinary chest");
        // The cart and the baseline chest are removed so they do not touch later fixtures.
        nativeCart.func_70106_y(); world.func_175713_t(control); world.func_175698_g(control);

        // These faults fire on every call, so the failure happens in the same tick and must roll
        // back right away.
        for (String stage : new String[]{"withdraw", "install"}) {
            Fixture f = chestFixture(world, actor, base); CopyPlan plan = f.plan();
            CopyTransactions.fault = s -> { if (stage.equals(s)) throw new IllegalStateException("injected " + stage); };
            f.copy(); CopyTransactions.fault = null; require(plan.supply.before.matches(world, plan.supply.origin) && world.func_175623_d(f.target()) && !f.tile.error.isEmpty(), "same-tick " + stage + " failure refunds exactly once and clears output");
            f.finish();
        }
        // One-shot faults at later stages leave a pending journal to test persistence and
        // recovery.
        for (String stage : new String[]{"checkpoint", "journal-completion", "publish"}) {
            Fixture f = chestFixture(world, actor, base); CopyPlan plan = f.plan(); boolean[] fired = {false};
            CopyTransactions.fault = s -> { if (stage.equals(s) && !fired[0]) { fired[0] = true; throw new IllegalStateException("injected " + stage); } };
            // The copy must stay busy with exactly one pending journal.
            f.copy(); CopyTransactions.fault = null; require(fired[0] && f.tile.busy() && CopyTransactions.pendingCount(world) == 1, "failure at " + stage + " retains durable journal/ownership");
            // The target, the supply chest and the controller at base must all be locked.
            require(CopyTransactions.locked(world, f.target()) && CopyTransactions.locked(world, f.tile.chest()) && CopyTransactions.locked(world, base), "pending target supply and controller protected");
            // Every pending position must show zero slots and refuse hopper extraction.
            proxy(world, f.target()); proxy(world, f.tile.chest()); hopper(world, f.target()); hopper(world, f.tile.chest());
            if (stage.equals("checkpoint")) {
                // With the saving flag set, three recovery passes must neither refund nor retire
                // the journal.
                world.field_73058_d = true; for (int i = 0; i < 3; i++) CopyTransactions.recover(world); require(CopyTransactions.pendingCount(world) == 1 && plan.supply.after.matches(world, plan.supply.origin), "saving disabled never refunds or retires pending ownership"); world.field_73058_d = false;
                CopyTransactions.unload(world); CopyTransactions.load(world); require(CopyTransactions.locked(world, f.target()) && CopyTransactions.locked(world, f.tile.chest()), "journal region locks rebuilt immediately at WorldLoad before ticks");
                // The target and supply chests must sit in different chunk columns, so the
                // arrival-order test below is meaningful.
                require(f.target().func_177958_n() >> 4 != f.tile.chest().func_177958_n() >> 4, "restart fixture spans separate target/supply chunks");
                for (boolean targetFirst : new boolean[]{true, false}) {
                    CopyTransactions.unload(world); CopyTransactions.load(world);
                    // After each simulated restart, the chunks arrive target-first or
                    // supply-first; each position is published, reported loaded, and must still be
                    // a zero-slot proxy.
                    for (BlockPos at : targetFirst ? new BlockPos[]{f.target(), f.tile.chest()} : new BlockPos[]{f.tile.chest(), f.target()}) { CopyWorld.publish(world, at); CopyTransactions.chunkLoaded(world.func_175726_f(at)); proxy(world, at); }
                    require(CopyTransactions.locked(world, f.target()) && CopyTransactions.locked(world, f.tile.chest()), "both chunk arrival orders retain journal locks");
                }
                // One enabled recovery refunds the supply. Three more with saving set must keep
                // the journal pending, and the refunded inventory must stay behind a proxy.
                CopyTransactions.recover(world); world.field_73058_d = true; for (int i = 0; i < 3; i++) CopyTransactions.recover(world); require(CopyTransactions.pendingCount(world) == 1 && plan.supply.before.matches(world, plan.supply.origin), "disabled recovery checkpoint retains refunded inventory inert and journal live"); proxy(world, f.tile.chest()); world.field_73058_d = false;
            }
            f.finish();
            // A fault at publish comes after commit, so recovery completes the paid copy instead
            // of refunding.
            if (stage.equals("publish")) require(plan.result.matches(world, plan.targetOrigin) && plan.supply.after.matches(world, plan.supply.origin), "post-commit partial publish finishes paid copy without refund");
            else require(world.func_175623_d(f.target()) && plan.supply.before.matches(world, plan.supply.origin), "pre-commit checkpoint fault safely rolls back and refunds once");
        }

        // This fault fires at every checkpoint, keeping the copy pending.
        Fixture f = chestFixture(world, actor, base); CopyPlan plan = f.plan();
        CopyTransactions.fault = s -> { if (s.equals("checkpoint")) throw new IllegalStateException("pending output mutation"); };
        // The installed output is then removed from outside the journal before recovery.
        f.copy(); CopyTransactions.fault = null; world.func_175713_t(f.target()); world.func_175698_g(f.target()); CopyTransactions.recover(world);
        // With the output missing, recovery must not refund: the journal stays and the supply
        // stays withdrawn.
        require(CopyTransactions.pendingCount(world) == 1 && plan.supply.after.matches(world, plan.supply.origin), "externally missing installed output cannot obtain a refund");
        // Reinstalling the exact result lets recovery finish and return the supply to its before
        // state.
        CopyWorld.install(world, plan.result, plan.targetOrigin, CopyWorld.prepare(world, plan.result, plan.targetOrigin), true); f.finish(); require(plan.supply.before.matches(world, plan.supply.origin), "restoring exact protected data permits safe journal recovery");
    }

    /**
     * One-cell survival fixture whose source chest holds three of Items.field_151045_i; the supply
     * holds exactly the chest item and those three items.
     */
    private static Fixture chestFixture(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1); world.func_180501_a(f.source(), Blocks.field_150486_ae.func_176223_P(), 2);
        ((TileEntityChest) world.func_175625_s(f.source())).func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
        f.supply(new ItemStack(Blocks.field_150486_ae), new ItemStack(Items.field_151045_i, 3)); return f;
    }
    private static void proxy(WorldServer world, BlockPos at) {
        // A pending position must hold a CopyFrozenTile that exposes zero inventory slots, both
        // directly and through the Forge item capability.
        TileEntity tile = world.func_175625_s(at); require(tile instanceof CopyFrozenTile && ((IInventory) tile).func_70302_i_() == 0, "pending inventory exposes zero native slots " + at);
        IItemHandler handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, null); require(handler != null && handler.getSlots() == 0, "pending Forge capability exposes zero slots");
    }
    private static void hopper(WorldServer world, BlockPos at) {
        // Spawns a hopper minecart one block below the position, lets it pull once, requires it to
        // stay empty, then removes it.
        EntityMinecartHopper cart = new EntityMinecartHopper(world, at.func_177958_n() + .5, at.func_177956_o() - 1, at.func_177952_p() + .5); cart.func_96112_aD();
        require(cart.func_191420_l(), "actual hopper minecart cannot extract pending inventory"); cart.func_70106_y();
    }
    private static void recover(WorldServer world) throws Exception {
        // Polls for up to 65 seconds (65,000,000,000 ns), running beforeTick and recover every 25
        // ms. This blocks the calling thread until the journal clears or time runs out.
        long deadline = System.nanoTime() + 65_000_000_000L; while (CopyTransactions.pendingCount(world) > 0 && System.nanoTime() < deadline) { CopyTransactions.beforeTick(world); CopyTransactions.recover(world); Thread.sleep(25L); }
        require(CopyTransactions.pendingCount(world) == 0, "recovery reaches verified chunk checkpoint");
    }
    /**
     * Covers base - (5, 2, 5) to base + (5, 5, 5), that is 11 by 8 by 11 = 968 positions, clearing
     * each position's tile and setting its block to the air state.
     */
    private static void clear(WorldServer world, BlockPos base) { for (BlockPos cursor : BlockPos.func_177980_a(base.func_177982_a(-5, -2, -5), base.func_177982_a(5, 5, 5))) { BlockPos p = cursor.func_185334_h(); world.func_175713_t(p); world.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2); } }
    /**
     * Private, so the class cannot be instantiated; everything is reached through its static
     * methods.
     */
    private CopyRuntimeChecks() {}
}
