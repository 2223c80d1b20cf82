/*
 * Checks that channel-linked doors, trapdoors and lamps keep seeing a steady high signal while a
 * vehicle carrying the channel's only source latch is assembled or parked. install builds one set
 * of consumers far from the vehicle area and one set inside it, places a powered lever in the
 * area, and registers probes on six consumer tiles. The static fields (channel, positions,
 * anchors, armed flag) carry that setup to check, the two cancel methods and finish, so install
 * must run first. While armed, each probe fails on any OFF callback, any callback during a
 * transfer still in progress, and any callback that sees only part of the anchor footprint.
 * cancelOccupiedAssembly and cancelParking force real rejections through Forge event cancellation
 * and then verify the rollback.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntitySlidingDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Checks that channel consumers see no intermediate OFF and no partial world state during vehicle transfer. */
final class RedstoneTransferBarrierRuntimeChecks {
    /**
     * Filled by install and registered with RedstoneChannels; finish unregisters and clears them.
     */
    private static final List<Probe> probes = new ArrayList<>();
    /**
     * Positions that move with the vehicle; a probe callback must find all of them present or all
     * of them air.
     */
    private static final List<BlockPos> anchors = new ArrayList<>();
    /**
     * external sits 20 blocks west and 2 up from the area; the carried positions lie inside the
     * area and travel with the vehicle.
     */
    private static BlockPos external, carriedDoor, carriedTrap, carriedLamp;
    private static int channel;
    /**
     * Gates every probe assertion: false while blocks are being built so setup signals are not
     * judged, and allowOff clears it for stages where the channel may drop.
     */
    private static boolean armed;

    /**
     * Fails the run with an IllegalStateException whose message carries a fixed prefix.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("redstone transfer barrier: " + message);
    }

    /**
     * Wraps a real consumer tile as an extra channel member that reports the shared channel,
     * ignores channel changes and adds no local signal, so it only listens for callbacks.
     */
    private static final class Probe implements RedstoneChannelMember {
        final TileEntity tile;
        int callbacks;

        Probe(TileEntity tile) { this.tile = tile; }
        @Override public TileEntity channelTile() { return tile; }
        @Override public int getRedstoneChannel() { return channel; }
        @Override public void setRedstoneChannel(int value) { }
        @Override public boolean hasLocalRedstoneSignal() { return false; }

        @Override public void setChannelSignal(boolean powered) {
            // Unarmed callbacks return before being counted or checked.
            if (!armed) return;
            ++callbacks;
            require(isChannelMemberActive(), "removed receiver notified");
            require(powered, "intermediate OFF during sole-source handoff");
            require(!VehicleTransfer.isMutating(tile.func_145831_w()),
                "receiver notified during partial transfer");
            // Example: if 3 of the 8 anchors are air and 5 are not, any is true and all is false,
            // so the require fails; all 8 air (vehicle lifted) or all 8 present passes.
            boolean any = false, all = true;
            for (BlockPos p : anchors) {
                boolean present = !tile.func_145831_w().func_175623_d(p);
                any |= present;
                all &= present;
            }
            require(!any || all, "callback observes incomplete anchor footprint");
            // Any anchor whose block state calls for a tile entity must already have one when the
            // callback runs.
            for (BlockPos p : anchors) {
                IBlockState s = tile.func_145831_w().func_180495_p(p);
                if (s.func_177230_c().hasTileEntity(s))
                    require(tile.func_145831_w().func_175625_s(p) != null,
                        "callback observes missing tile at " + p);
            }
        }
    }

    /**
     * Looks the door up by registry name and fails at once if it is missing or not a
     * BlockVandorDoor.
     */
    private static Block ordinaryDoor() {
        Block block = Block.func_149684_b("evmevel:programmable_door");
        require(block instanceof BlockVandorDoor, "registered programmable door available");
        return block;
    }

    /**
     * Builds a two-block door with flag 2, which sends the change to clients without notifying
     * neighbours, then reconfigures it with its own current settings except one numeric argument,
     * binds it to the channel and registers it.
     */
    private static void door(WorldServer world, BlockPos clear) {
        Block block = ordinaryDoor();
        // The door needs a solid block under its lower half.
        world.func_180501_a(clear.func_177977_b(), Blocks.field_150339_S.func_176223_P(), 2);
        world.func_180501_a(clear, block.func_176223_P().func_177226_a(BlockVandorDoor.HALF,
            BlockDoor.EnumDoorHalf.LOWER), 2);
        world.func_180501_a(clear.func_177984_a(), block.func_176223_P().func_177226_a(BlockVandorDoor.HALF,
            BlockDoor.EnumDoorHalf.UPPER), 2);
        // The tile is read from the lower half; a different tile type there throws
        // ClassCastException.
        TileEntitySpaceDoor door = (TileEntitySpaceDoor) world.func_175625_s(clear);
        door.configure(door.getDesign(), door.getDetail(), door.isFramed(),
            door.getSlideDirection(), door.isMiddle(), door.isSliding(), door.hasHinges(),
            1, door.hasPanel());
        door.setRedstoneChannels(ChannelList.of(channel));
        RedstoneChannels.register((TileEntitySlidingDoor) world.func_175625_s(clear));
    }

    /**
     * Lays out the consumers in a row: door at clear, trapdoor one block east, lamp two blocks
     * east, each bound to the shared channel and registered.
     */
    private static void consumers(WorldServer world, BlockPos clear) {
        door(world, clear);
        BlockPos trap = clear.func_177974_f(), lamp = clear.func_177965_g(2);
        world.func_180501_a(trap, ModBlocks.PROGRAMMABLE_TRAPDOOR.func_176223_P(), 3);
        ((TileEntityProgrammableTrapdoor) world.func_175625_s(trap))
            .setRedstoneChannels(ChannelList.of(channel));
        RedstoneChannels.register((TileEntityProgrammableTrapdoor) world.func_175625_s(trap));
        world.func_180501_a(lamp, ModBlocks.PROGRAMMABLE_LIGHT.func_176223_P(), 3);
        TileEntityProgrammableLight light = (TileEntityProgrammableLight) world.func_175625_s(lamp);
        light.configure(0, 15, false, ChannelList.of(channel), 0, 1);
        RedstoneChannels.register(light);
    }

    /**
     * With area (0,64,0), external is (-20,66,0) and the cleared box runs from (-22,64,-2) to
     * (-15,70,2), which holds the door, its support block, the trapdoor and the lamp.
     */
    static void install(WorldServer world, BlockPos area, int id) {
        // Disarmed first so signal changes during the rebuild reach no earlier probes while they
        // are still armed.
        armed = false;
        channel = id;
        external = area.func_177985_f(20).func_177981_b(2);
        // The chunk of each position is fetched before the block is set to air, so the clearing
        // lands even in an area that was not loaded.
        for (BlockPos p : BlockPos.func_177980_a(external.func_177982_a(-2, -2, -2),
                external.func_177982_a(5, 4, 2))) {
            world.func_175726_f(p);
            world.func_175698_g(p);
        }
        BlockIndustrialLever lever = (BlockIndustrialLever) Block.func_149684_b(
            "evmevel:industrial_power_lever");
        BlockPos latch = area.func_177982_a(5, 2, 0);
        // Flag 3 also notifies neighbours, so the lever's placement propagates.
        world.func_180501_a(latch, lever.func_176223_P().func_177226_a(
            BlockIndustrialLever.FLOOR, true), 3);
        TileEntityRedstoneChannel source = (TileEntityRedstoneChannel) world.func_175625_s(latch);
        source.setRedstoneChannels(ChannelList.of(channel));
        // Switching the latch on locally makes it the source behind the channel level read just
        // below.
        source.setLocalOn(true);
        world.func_175698_g(area.func_177985_f(10).func_177981_b(2));
        // The channel must read the full level 15 with the carried latch as its source.
        require(RedstoneChannels.level(world, channel) == 15, "carried latch alone retains high channel");
        consumers(world, external);
        // The carried set starts at offset (0,2,1) from area, so its trapdoor and lamp follow east
        // of it as in consumers.
        carriedDoor = area.func_177982_a(0, 2, 1);
        carriedTrap = carriedDoor.func_177974_f();
        carriedLamp = carriedDoor.func_177965_g(2);
        consumers(world, carriedDoor);
        // Cleared before refilling so a repeated install does not keep stale anchors; the eight
        // entries are three area points, both door halves, the trapdoor, the lamp and the latch.
        anchors.clear();
        anchors.add(area.func_177981_b(2));
        anchors.add(area.func_177982_a(2, 2, 0));
        anchors.add(area.func_177982_a(6, 2, 0));
        anchors.add(carriedDoor);
        anchors.add(carriedDoor.func_177984_a());
        anchors.add(carriedTrap);
        anchors.add(carriedLamp);
        anchors.add(latch);
        // One probe per consumer tile: the lower door half, trapdoor and lamp of each set.
        for (BlockPos p : new BlockPos[]{external, external.func_177974_f(),
                external.func_177965_g(2), carriedDoor, carriedTrap, carriedLamp}) {
            Probe probe = new Probe(world.func_175625_s(p));
            probes.add(probe);
            RedstoneChannels.register(probe);
        }
        // Armed only after every probe is registered, then check confirms the high starting state.
        armed = true;
        check(world, true);
    }

    /**
     * Requires each door and trapdoor OPEN property to be true and each lamp to be on;
     * carried=false skips the carried set for stages where those blocks are not in the world.
     */
    static void check(WorldServer world, boolean carried) {
        require(((Boolean) world.func_180495_p(external).func_177229_b(BlockVandorDoor.OPEN)),
            "external door remains open");
        require(((Boolean) world.func_180495_p(external.func_177974_f())
            .func_177229_b(BlockProgrammableTrapdoor.field_176283_b)),
            "external trapdoor remains open");
        // The instanceof test short-circuits, so a missing or different tile fails the require
        // instead of throwing ClassCastException.
        require(world.func_175625_s(external.func_177965_g(2)) instanceof TileEntityProgrammableLight
            && ((TileEntityProgrammableLight) world.func_175625_s(external.func_177965_g(2))).isOn(),
            "external lamp stays lit");
        if (carried) {
            require(((Boolean) world.func_180495_p(carriedDoor).func_177229_b(BlockVandorDoor.OPEN)),
                "carried door remains open");
            require(((Boolean) world.func_180495_p(carriedTrap)
                .func_177229_b(BlockProgrammableTrapdoor.field_176283_b)),
                "carried trapdoor remains open");
            require(world.func_175625_s(carriedLamp) instanceof TileEntityProgrammableLight
                && ((TileEntityProgrammableLight) world.func_175625_s(carriedLamp)).isOn(),
                "carried lamp stays lit");
        }
    }

    /**
     * Cancels any ground vehicle joining a world while registered and records that it did so.
     */
    public static final class CancelAssembly {
        boolean fired;

        @SubscribeEvent public void joined(EntityJoinWorldEvent event) {
            if (event.getEntity() instanceof EntityGroundVehicle) {
                fired = true;
                event.setCanceled(true);
            }
        }
    }

    /** Activates the real pilot chair, then cancels the actual vehicle spawn. */
    static void cancelOccupiedAssembly(WorldServer world, VehicleStructure authored,
            BlockPos origin, EntityPlayerMP actor) throws Exception {
        // The chair sits at origin plus the authored seat offset.
        BlockPos chair = origin.func_177971_a(authored.seat);
        // Clearing sneaking and emptying the main hand makes the seat activation a plain
        // empty-hand use.
        actor.func_70095_a(false);
        actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        ModBlocks.PILOT_SEAT.func_180639_a(world, chair, world.func_180495_p(chair), actor,
            EnumHand.MAIN_HAND, EnumFacing.NORTH, .5f, .3f, .5f);
        require(actor.func_184187_bx() instanceof EntityChairSeat,
            "pilot occupies original world chair before rejected assembly");
        // Kept to compare by identity after the rollback.
        net.minecraft.entity.Entity originalChair = actor.func_184187_bx();
        // Every cell of the expanded structure is recorded, with its block state and tile NBT,
        // before the attempt; the linked maps keep cell order.
        VehicleEscalators.WorldSnapshot expanded =
            VehicleEscalators.expandedWorldSnapshot(world, authored, origin);
        Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
        Map<BlockPos, net.minecraft.nbt.NBTTagCompound> tiles = new LinkedHashMap<>();
        for (VehicleStructure.Cell cell : expanded.structure.cells) {
            BlockPos point = expanded.origin.func_177971_a(cell.pos);
            states.put(point, world.func_180495_p(point));
            TileEntity tile = world.func_175625_s(point);
            if (tile != null) tiles.put(point, tile.func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
        }
        // The guard is live only around assemble; finally unregisters it even when a
        // non-IOException escapes and propagates.
        CancelAssembly guard = new CancelAssembly();
        MinecraftForge.EVENT_BUS.register(guard);
        boolean rejected = false;
        try {
            VehicleTransfer.assemble(world, authored, origin);
        } catch (java.io.IOException expected) {
            rejected = true;
        } finally {
            MinecraftForge.EVENT_BUS.unregister(guard);
        }
        // Both are needed: an IOException without the guard firing means the rejection did not
        // come from the cancelled spawn.
        require(rejected && guard.fired, "actual vehicle spawn cancellation rejected occupied assembly");
        require(!VehicleTransfer.pending(world), "rejected assembly retires recovery journal");
        // The pilot must ride the very same chair entity, and it must not be dead.
        require(actor.func_184187_bx() == originalChair && !originalChair.field_70128_L,
            "rejected assembly remounts original pilot chair");
        // Each recorded cell must match its state, and its tile NBT or its lack of a tile.
        for (BlockPos point : states.keySet()) {
            require(world.func_180495_p(point).equals(states.get(point)),
                "rejected assembly restores exact blockstate: " + point);
            TileEntity tile = world.func_175625_s(point);
            if (tiles.containsKey(point))
                require(tile != null && tiles.get(point).equals(tile.func_189515_b(
                    new net.minecraft.nbt.NBTTagCompound())),
                    "rejected assembly restores exact tile NBT: " + point);
            else require(tile == null, "rejected assembly creates no stray tile: " + point);
        }
        // After rollback the carried consumers are back in the world, so the carried set is
        // checked too.
        check(world, true);
        // Dismounts the pilot and moves them to origin offset by (-4, +6, -3).
        actor.func_184210_p();
        actor.func_70634_a(origin.func_177958_n() - 4, origin.func_177956_o() + 6,
            origin.func_177952_p() - 3);
        System.out.println("[evmevel][reprolab] occupied-assembly-rollback PASS actual-pilot-chair cancelled-vehicle-spawn remounted-same-chair exact-world-state source-NBT journal-retired");
    }

    /** Cancels the block placement event so that parking is rejected. */
    public static final class CancelParking {
        boolean fired;

        /**
         * Cancels every multi-block placement while registered, not only ones made by the vehicle.
         */
        @SubscribeEvent public void placed(BlockEvent.MultiPlaceEvent event) {
            fired = true;
            event.setCanceled(true);
        }
    }

    static EntityGroundVehicle cancelParking(WorldServer world, EntityGroundVehicle live,
            BlockPos origin, EntityPlayerMP actor) throws Exception {
        CancelParking guard = new CancelParking();
        MinecraftForge.EVENT_BUS.register(guard);
        boolean rejected = false;
        // Captured before parking so the restored vehicle can be found by UUID rather than by
        // object identity.
        UUID lifetime = live.func_110124_au();
        try {
            VehicleTransfer.park(world, live, origin, actor, false);
        } catch (java.io.IOException expected) {
            rejected = true;
        } finally {
            MinecraftForge.EVENT_BUS.unregister(guard);
        }
        require(rejected && guard.fired, "actual protected placement cancels and rolls back");
        require(!VehicleTransfer.pending(world), "rollback retires journal");
        // Only the external set is checked, since the carried blocks are not placed.
        check(world, false);
        // Returns the first loaded, live vehicle with the captured UUID; if none is found the
        // rollback has failed.
        for (EntityGroundVehicle restored : VehicleLookup.loaded(world)) {
            if (restored.func_110124_au().equals(lifetime) && !restored.field_70128_L) return restored;
        }
        throw new IllegalStateException("rollback did not restore captured vehicle");
    }

    /**
     * Lets a later stage turn the channel off without the probes failing.
     */
    static void allowOff() { armed = false; }

    /**
     * Disarms before unregistering so nothing triggered during cleanup is judged.
     */
    static void finish(WorldServer world) {
        armed = false;
        for (Probe probe : probes) RedstoneChannels.unregister(probe);
        probes.clear();
        // Clears the same box that install emptied around external.
        for (BlockPos p : BlockPos.func_177980_a(external.func_177982_a(-2, -2, -2),
                external.func_177982_a(5, 4, 2))) world.func_175698_g(p);
        System.out.println("[evmevel][reprolab] redstone-transfer-barrier PASS mixed-door-trapdoor-lamp linked-latch sole-carried-source-handoff stable-external-high no-partial-callback no-detached-callback actual-assembly parking-cancel-journal-rollback");
    }
}
