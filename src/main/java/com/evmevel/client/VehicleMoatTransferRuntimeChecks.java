/*
 * Runs a staged in-world check, one stage step per tick call, that builds a small landing-gear
 * vehicle with a ramp controller driven by a redstone channel, lets the ramp deploy, then scans
 * and assembles the vehicle. It then verifies the captured footprint stays empty, parks the craft
 * again, and finally requires the ramp's source blocks to come back with identical state and tile
 * NBT. Each stage's world work is submitted to the integrated server and awaited. The stage
 * advances only once the world time has moved far enough past `since`. Static fields carry the
 * craft, scan origin, cleared positions and source snapshots from one stage to the next, and
 * RedstoneTransferBarrierRuntimeChecks is installed in setup and consulted in every later stage.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.CustomBlockMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class VehicleMoatTransferRuntimeChecks {
    /**
     * Every placed block and every cleared or scanned box is an offset from BASE, so moving BASE
     * moves the whole rig together.
     */
    private static final BlockPos BASE = new BlockPos(1240, 100, 240);
    private static final BlockPos RAMP = BASE.func_177982_a(3, 2, 0);
    private static final BlockPos CONTROL = BASE.func_177981_b(2);
    private static final BlockPos LEVER = BASE.func_177985_f(10).func_177981_b(2);
    /**
     * One channel shared by the lever, the ramp controller and the barrier helper; setup and every
     * empty() call require its level to be 15.
     */
    private static final int CHANNEL = 1879;
    /**
     * Runs 0 through 5; at 5 the check has passed and tick returns true on every call.
     */
    private static int stage;
    /**
     * Counts tick calls across all stages, so the whole run gets at most 1599 calls before the
     * timeout requirement throws.
     */
    private static int ticks;
    /**
     * World total time recorded when the latest stage's work finished; elapsed() measures the wait
     * for the next stage from here.
     */
    private static long since;
    private static EntityGroundVehicle craft;
    private static BlockPos origin;
    /**
     * World positions that must hold air and no tile entity after assembly, filled in capture from
     * the scan cells, the ramp's vehicle cells and the source blocks.
     */
    private static final Set<BlockPos> removed = new LinkedHashSet<>();
    /**
     * Snapshots taken in setup after each source block's housing texture is set; stage 4 compares
     * the recovered blocks against them exactly.
     */
    private static final Map<BlockPos, IBlockState> sources = new LinkedHashMap<>();
    private static final Map<BlockPos, NBTTagCompound> sourceTags = new LinkedHashMap<>();

    /**
     * Throwing here aborts the current stage; inside a server task the exception surfaces through
     * the awaited future.
     */
    private static void require(boolean ok, String text) {
        if (ok) return;
        throw new IllegalStateException("Moat vehicle transfer: " + text);
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * The cast fails with ClassCastException if RAMP holds some other tile, and yields null if it
     * holds none, which stage 3 checks for.
     */
    private static TileEntityRampController ramp(WorldServer world) {
        return (TileEntityRampController)world.func_175625_s(RAMP);
    }

    /**
     * Runs on the server thread through tick stage 0; it builds the rig from scratch so that
     * repeated runs start from the same blocks.
     */
    private static void setup(Minecraft mc) {
        WorldServer world = world(mc);
        EntityPlayerMP actor = actor(mc);
        actor.func_184210_p();
        actor.func_70095_a(false);
        // Clears the box from (-12,-2,-4) to (10,9,10) around BASE; stage 4 clears the same box
        // when the check passes.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-12, -2, -4), BASE.func_177982_a(10, 9, 10))) {
            world.func_175726_f(at);
            world.func_175698_g(at);
        }
        // Stone floor one block below BASE, from x -2 to 9 and z -2 to 8, under the gear and ramp.
        for (BlockPos floor : BlockPos.func_177980_a(BASE.func_177982_a(-2, -1, -2), BASE.func_177982_a(9, -1, 8))) {
            world.func_180501_a(floor, Blocks.field_150348_b.func_176223_P(), 2);
        }
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        // Takes the first registered block that is telescopic gear but not the non-wheeled
        // subclass; registry iteration order decides which block is used if several qualify.
        Block gear = null;
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockTelescopicLandingGear && !(candidate instanceof BlockNonWheeledLandingGear)) { gear = candidate; break; }
        }
        require(gear != null, "gear registered");
        // Three gear blocks along x at offsets 0, 3 and 6, each configured with all-zero
        // arguments.
        for (int x : new int[] { 0, 3, 6 }) {
            world.func_180501_a(BASE.func_177965_g(x), gear.func_176223_P(), 2);
            ((TileEntityLandingGear)world.func_175625_s(BASE.func_177965_g(x))).configure(0, 0, 0, 0);
        }
        // A deck of 7 by 2 blocks one level up (x 0 to 6, z 0 to 1) rests on the gear, so the gear
        // and the parts above form one connected structure for the scan.
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 1; z++) world.func_180501_a(BASE.func_177982_a(x, 1, z), Blocks.field_150339_S.func_176223_P(), 2);
        world.func_180501_a(CONTROL, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 3);
        BlockPos seat = BASE.func_177982_a(2, 2, 0);
        world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
        // Calls the seat block's placement handler with the actor as placer, as if the player had
        // placed it.
        ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor, new ItemStack(ModBlocks.PILOT_SEAT));
        ((TileEntityPilotSeat)world.func_175625_s(seat)).setTaxiMode(false);
        world.func_180501_a(BASE.func_177982_a(6, 2, 0), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 3);
        world.func_180501_a(RAMP, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
        // Three stacked programmable blocks next to RAMP; their state and full written NBT are
        // captured after the texture is set, so stage 4 compares materials as well as block state.
        for (int y = 0; y < 3; y++) {
            BlockPos at = RAMP.func_177968_d().func_177981_b(y);
            world.func_180501_a(at, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(at);
            tile.setHousingTexture(CustomBlockMaterials.choice(new ItemStack(Blocks.field_150340_R)));
            sources.put(at, world.func_180495_p(at));
            sourceTags.put(at, tile.func_189515_b(new NBTTagCompound()));
        }
        actor.func_70634_a(RAMP.func_177958_n() + .5, RAMP.func_177956_o() + 2, RAMP.func_177952_p() - 2);
        // require fails with the controller's status text if configuration is refused.
        require(ramp(world).configureHalfOffsets(actor, 0, 0, 8, true, false, false,
            EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true), "native vertical Moat configured: " + ramp(world).status);
        world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        BlockIndustrialLever lever = (BlockIndustrialLever)Block.func_149684_b("evmevel:industrial_power_lever");
        world.func_180501_a(LEVER, lever.func_176223_P().func_177226_a((IProperty) BlockIndustrialLever.FLOOR, true), 3);
        TileEntityRedstoneChannel signal = (TileEntityRedstoneChannel)world.func_175625_s(LEVER);
        // The lever and the ramp share CHANNEL, so switching the lever on must raise the channel
        // level to 15 before anything else runs.
        signal.setRedstoneChannels(ChannelList.of(CHANNEL));
        ramp(world).setRedstoneChannels(ChannelList.of(CHANNEL));
        signal.setLocalOn(true);
        require(RedstoneChannels.level(world, CHANNEL) == 15, "real registered latch powers channel");
        RedstoneTransferBarrierRuntimeChecks.install(world, BASE, CHANNEL);
        actor.func_70634_a(BASE.func_177958_n() - 5, BASE.func_177956_o() + 6, BASE.func_177952_p() - 3);
        // Starts stage 1's wait, which lasts the ramp's animation duration plus 30 ticks.
        since = world.func_82737_E();
    }

    private static void capture(Minecraft mc) throws Exception {
        WorldServer world = world(mc);
        TileEntityRampController ramp = ramp(world);
        // The ramp must have finished deploying and still be attached before anything is scanned.
        require(ramp.isOpen() && !ramp.isMoving() && ramp.attached(), "normal world ticks reached deployed endpoint: " + ramp.status);
        require(ramp.func_189515_b(new NBTTagCompound()).func_74762_e("MoatGeometryRevision") == 2, "native revision captured");
        VehicleScan scan = new VehicleScan(world, CONTROL);
        // Up to 300 scan steps with a budget of 256 each; the loop stops early when step reports
        // completion.
        for (int n = 0; n < 300 && !scan.step(256); n++) {}
        require(scan.result != null, "actual connected scan: " + scan.error);
        origin = scan.origin;
        RedstoneTransferBarrierRuntimeChecks.cancelOccupiedAssembly(world, scan.result, origin, actor(mc));
        // Scan cells are relative to the scan origin, so each is offset by origin to get the world
        // position that must be cleared.
        for (VehicleStructure.Cell cell : scan.result.cells) removed.add(origin.func_177971_a(cell.pos));
        removed.addAll(ramp.vehicleCells());
        removed.addAll(sources.keySet());
        craft = VehicleTransfer.assemble(world, scan.result, origin);
        // A non-null craft alone is not enough: the transfer journal must also be retired.
        require(craft != null && !VehicleTransfer.pending(world), "journaled actual assembly completes");
        since = world.func_82737_E();
    }

    /**
     * After assembly: barrier check with false, every removed position is air without a tile, no
     * controlled-ramp part anywhere in the box (-3,-1,-3) to (10,9,10), and the channel still at
     * 15.
     */
    private static void empty(WorldServer world) {
        RedstoneTransferBarrierRuntimeChecks.check(world, false);
        for (BlockPos at : removed) require(world.func_175623_d(at) && world.func_175625_s(at) == null,
            "captured footprint remains empty after normal ticks at " + at + " state=" + world.func_180495_p(at) + " tile=" + world.func_175625_s(at));
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-3, -1, -3), BASE.func_177982_a(10, 9, 10)))
            require(!(world.func_175625_s(at) instanceof TileEntityControlledRamp), "no out-of-footprint retract part resurrected: " + at);
        require(RedstoneChannels.level(world, CHANNEL) == 15, "external latch stays high during transfer");
    }

    /**
     * The one-element array lets the server-side lambda hand its result back; the wait is
     * durationTicks()+30 with animation, else 45, and must be strictly exceeded (for example a
     * 40-tick duration needs more than 70 ticks).
     */
    private static boolean elapsed(Minecraft mc, boolean animation) throws Exception {
        boolean[] ready = { false };
        mc.func_71401_C().func_152344_a(() -> ready[0] = world(mc).func_82737_E() - since >
            (animation ? ramp(world(mc)).durationTicks() + 30 : 45)).get();
        return ready[0];
    }

    /**
     * Called repeatedly, performing at most one stage transition per call; it returns false while
     * waiting and true once stage 5 is reached.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (stage == 5) return true;
        require(++ticks < 1600, "timeout stage=" + stage);
        if (stage == 0) { mc.func_71401_C().func_152344_a(() -> setup(mc)).get(); stage = 1; return false; }
        if (stage == 1) {
            boolean ready = elapsed(mc, true);
            if (!ready) return false;
            // capture throws checked exceptions, which the submitted task cannot, so they are
            // rethrown wrapped.
            mc.func_71401_C().func_152344_a(() -> { try { capture(mc); } catch (Exception failure) { throw new RuntimeException(failure); } }).get();
            stage = 2; return false;
        }
        if (stage == 2) {
            boolean ready = elapsed(mc, false);
            if (!ready) return false;
            // Stage 2 checks the empty footprint both before and after cancelParking, then parks
            // at the original origin and requires the barrier check with true and a retired
            // journal.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                empty(world);
                try {
                    craft = RedstoneTransferBarrierRuntimeChecks.cancelParking(world, craft, origin, actor(mc));
                    empty(world);
                    VehicleTransfer.park(world, craft, origin, null, false);
                    RedstoneTransferBarrierRuntimeChecks.check(world, true);
                } catch (Exception failure) { throw new RuntimeException(failure); }
                require(!VehicleTransfer.pending(world), "actual parking retires journal");
                since = world.func_82737_E();
            }).get();
            stage = 3; return false;
        }
        if (stage == 3) {
            boolean ready = elapsed(mc, false);
            if (!ready) return false;
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                TileEntityRampController placed = ramp(world);
                require(placed != null && placed.attached(), "parked controller owns actual parts after normal ticks");
                RedstoneTransferBarrierRuntimeChecks.check(world, true);
                // allowOff precedes switching the channel sources off, so the barrier helper does
                // not treat the channel dropping as a failure.
                RedstoneTransferBarrierRuntimeChecks.allowOff();
                ((TileEntityRedstoneChannel)world.func_175625_s(BASE.func_177982_a(5, 2, 0))).setLocalOn(false);
                if (world.func_175625_s(LEVER) instanceof TileEntityRedstoneChannel) {
                    ((TileEntityRedstoneChannel)world.func_175625_s(LEVER)).setLocalOn(false);
                }
                since = world.func_82737_E();
            }).get();
            stage = 4; return false;
        }
        if (stage == 4) {
            boolean ready = elapsed(mc, true);
            if (!ready) return false;
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = world(mc);
                // recover(false) must report success before the source blocks are compared.
                require(ramp(world).recover(false), "parked source journal recovers");
                for (BlockPos at : sources.keySet()) {
                    require(world.func_180495_p(at).equals(sources.get(at)), "exact source state recovered: " + at);
                    TileEntity tile = world.func_175625_s(at);
                    // Compares the whole written tag, so any lost housing texture or setting fails
                    // here.
                    require(tile != null && sourceTags.get(at).equals(tile.func_189515_b(new NBTTagCompound())),
                        "exact source material/settings NBT recovered: " + at);
                }
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-3, -1, -3), BASE.func_177982_a(10, 9, 10)))
                    require(!(world.func_175625_s(at) instanceof TileEntityControlledRamp), "no orphan after parked recovery: " + at);
                RedstoneTransferBarrierRuntimeChecks.finish(world);
                // Clears the full setup box only after every requirement has passed.
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-12, -2, -4), BASE.func_177982_a(10, 9, 10))) world.func_175698_g(at);
            }).get();
            stage = 5;
            System.out.println("[evmevel][reprolab] moat-vehicle-transfer PASS real-channel-high native-extended actual-scan journaled-assemble normal-world-ticks no-resurrection actual-park exact-source-NBT recovery");
            return true;
        }
        return false;
    }

}
