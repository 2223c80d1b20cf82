/*
 * Exercises the resource-port blocks inside a live server world, throwing IllegalStateException
 * through need on the first failed expectation. run is the entry point: it checks the network
 * message codec, then places each port family in a cleared region to test placement facing, shared
 * output budgets, save and client NBT, settings copying, Redstone gating, partial targets, input
 * pulling and harvest-and-replace. It finishes by placing a power port outside that region,
 * running the Redstone artwork checks on it and arming the idle measurement. idleTick must then be
 * called once per world tick; it returns false until at least 45 ticks have passed, then checks
 * the tile's counters and removes it. The static fields carry that idle state between run and
 * idleTick.
 */
package com.evmevel.ports;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** In-world runtime checks for the resource-port blocks. */
public final class ResourcePortRuntimeChecks {
    /**
     * Counts every need call, passed or not, and is printed in the final PASS line; it is never
     * reset, so repeated runs keep adding to it.
     */
    private static int checks;
    /**
     * Power port left in the world by run for idleTick to watch; set to null once the idle checks
     * pass.
     */
    private static ResourcePortTile idle;
    /**
     * Long.MIN_VALUE means no baseline has been taken yet; otherwise it is the world time of the
     * first idleTick call.
     */
    private static long idleStart;
    /**
     * Counter values of idle captured on the first idleTick call, so later checks compare growth
     * and not totals.
     */
    private static long idleLookups;
    private static long idleRefreshes;
    private static long idlePackets;
    private static long idleSerializations;

    /**
     * Central assertion: counts the check, then throws with the reason prefixed so the failing
     * case is named in the message.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Resource ports: " + why);
    }

    /**
     * Builds the standard test policy: placed facing north, then the south face disabled and the
     * east and west faces both outputs, sharing one transfer rate with pulling off and the
     * TRANSFERRING artwork. The two outputs let callers check that separate faces draw from a
     * single per-tick budget.
     */
    private static ResourcePortSettings policy(long rate) {
        return ResourcePortSettings.placed(EnumFacing.NORTH.func_176745_a())
            .withFace(EnumFacing.SOUTH.func_176745_a(), ResourcePortSettings.Face.DISABLED)
            .withFace(EnumFacing.EAST.func_176745_a(), ResourcePortSettings.Face.OUTPUT)
            .withFace(EnumFacing.WEST.func_176745_a(), ResourcePortSettings.Face.OUTPUT)
            .withTransfer(rate, false, ResourcePortSettings.OnTexture.TRANSFERRING);
    }

    /**
     * Replaces whatever stands at the position with a fresh default-state port and returns its
     * tile. onLoad and the DeferredTileLoad flush run here so callers can configure and fill the
     * tile at once; the cast fails if the placed block does not yield a ResourcePortTile.
     */
    static ResourcePortTile put(WorldServer world, BlockPos at, ResourcePortBlock block) {
        world.func_175726_f(at);
        world.func_175713_t(at);
        world.func_180501_a(at, block.func_176223_P(), 2);
        ResourcePortTile tile = (ResourcePortTile) world.func_175625_s(at);
        tile.onLoad();
        DeferredTileLoad.flush(world);
        return tile;
    }

    /**
     * Places the block that receives a given kind next to a port: a named battery block for POWER,
     * a named tank block for FLUID, and a vanilla block for every other kind. towardPort is
     * written into the block's FACING property for the first two kinds only.
     */
    private static TileEntity receiver(WorldServer world, BlockPos at, ResourcePortBlock.Kind kind,
        EnumFacing towardPort) {
        Block block = kind == ResourcePortBlock.Kind.POWER
            ? Block.func_149684_b("evmevel:battery_block")
            : kind == ResourcePortBlock.Kind.FLUID
            ? Block.func_149684_b("evmevel:hexagonal_fuel_tank") : Blocks.field_150486_ae;
        IBlockState state = block.func_176223_P();
        if (kind == ResourcePortBlock.Kind.POWER) state = state.func_177226_a(BlockBattery.FACING, towardPort);
        if (kind == ResourcePortBlock.Kind.FLUID) state = state.func_177226_a(
            BlockAnimatedScreenSelector.FACING, towardPort);
        world.func_175713_t(at);
        world.func_180501_a(at, state, 2);
        TileEntity tile = world.func_175625_s(at);
        // Only a tile that is itself a port needs place, onLoad and the flush; other receivers are
        // returned as they are.
        if (tile instanceof ResourcePortTile) {
            ((ResourcePortTile) tile).place(towardPort);
            tile.onLoad();
            DeferredTileLoad.flush(world);
        }
        return tile;
    }

    /**
     * Reads a port's contents as one number: RF for power, the fluid amount (0 when empty) for
     * fluid, and the item count across slots for matter.
     */
    private static int stored(ResourcePortTile tile) {
        return tile instanceof PowerPortTile ? ((PowerPortTile) tile).stored()
            : tile instanceof FluidPortTile ? (((FluidPortTile) tile).stored() == null ? 0
                : ((FluidPortTile) tile).stored().amount) : count((MatterPortTile) tile);
    }

    /**
     * Assumes a matter port has exactly nine slots, 0 to 8.
     */
    private static int count(MatterPortTile tile) {
        int count = 0;
        for (int i = 0; i < 9; i++) count += tile.stored(i).func_190916_E();
        return count;
    }

    /**
     * Loads a port through its north face and requires the whole amount to be taken. The port must
     * therefore accept input on north, as the placed default does.
     */
    static void fill(ResourcePortTile tile, int amount) {
        if (tile instanceof PowerPortTile) {
            need(tile.getCapability(CapabilityEnergy.ENERGY, EnumFacing.NORTH)
                .receiveEnergy(amount, false) == amount, "power input receives exact amount");
        } else if (tile instanceof FluidPortTile) {
            need(tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.NORTH)
                .fill(new FluidStack(FluidRegistry.WATER, amount), true) == amount,
                "fluid input receives exact amount");
        } else {
            // Items go in stacks of at most 64, one slot at a time; 100 items become 64 in slot 0
            // and 36 in slot 1, leaving left at 0.
            IItemHandler input = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, EnumFacing.NORTH);
            int left = amount;
            for (int slot = 0; slot < input.getSlots() && left > 0; slot++) {
                ItemStack stack = new ItemStack(Items.field_151045_i, Math.min(64, left));
                // Every test stack carries the same "Port cargo" text so it matches the stacks
                // that credit later adds.
                stack.func_151001_c("Port cargo");
                ItemStack remainder = input.insertItem(slot, stack, false);
                // Only the part actually inserted is subtracted, so a partly refused stack leaves
                // the rest counted in left and makes the check fail.
                left -= stack.func_190916_E() - remainder.func_190916_E();
            }
            need(left == 0, "item input receives complete tagged stacks");
        }
    }

    /**
     * Takes up to max units out of a port through one side and returns how many came out (or
     * would, when simulating). The fluid handler's flag means perform, so it gets !simulate; items
     * are read from slot 0 only.
     */
    private static int extract(ResourcePortTile tile, EnumFacing side, int max, boolean simulate) {
        if (tile instanceof PowerPortTile) {
            return tile.getCapability(CapabilityEnergy.ENERGY, side).extractEnergy(max, simulate);
        }
        if (tile instanceof FluidPortTile) {
            FluidStack result = tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side)
                .drain(max, !simulate);
            return result == null ? 0 : result.amount;
        }
        return ((IItemHandler) tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side))
            .extractItem(0, max, simulate).func_190916_E();
    }

    /**
     * Hands an amount just pulled from a port to the neighbouring receiver and requires all of it
     * to be accepted; for items the remainder from ItemHandlerHelper must be empty.
     */
    private static void credit(TileEntity target, ResourcePortBlock.Kind kind, EnumFacing side, int amount) {
        if (kind == ResourcePortBlock.Kind.POWER) {
            need(target.getCapability(CapabilityEnergy.ENERGY, side).receiveEnergy(amount, false) == amount,
                "own Battery accepts extracted RF");
        } else if (kind == ResourcePortBlock.Kind.FLUID) {
            need(target.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side)
                .fill(new FluidStack(FluidRegistry.WATER, amount), true) == amount,
                "own Hex Tank accepts extracted fluid");
        } else {
            ItemStack stack = new ItemStack(Items.field_151045_i, amount);
            stack.func_151001_c("Port cargo");
            need(ItemHandlerHelper.insertItem(target.getCapability(
                CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side), stack, false).func_190926_b(),
                "vanilla Chest accepts tagged cargo");
        }
    }

    /**
     * Sums what a receiver holds through its capability on the given side: stored energy, the
     * contents of every tank with null tanks skipped, or every slot's item count.
     */
    private static int receiverStored(TileEntity tile, ResourcePortBlock.Kind kind, EnumFacing side) {
        if (kind == ResourcePortBlock.Kind.POWER) {
            return tile.getCapability(CapabilityEnergy.ENERGY, side).getEnergyStored();
        }
        if (kind == ResourcePortBlock.Kind.FLUID) {
            int amount = 0;
            for (IFluidTankProperties tank : tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                side).getTankProperties()) {
                FluidStack stack = tank.getContents();
                if (stack != null) amount += stack.amount;
            }
            return amount;
        }
        int count = 0;
        IItemHandler handler = tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
        for (int i = 0; i < handler.getSlots(); i++) count += handler.getStackInSlot(i).func_190916_E();
        return count;
    }

    /**
     * Runs three more scenarios for one port family, each on a fresh port at the same position: a
     * target that accepts only part of an offer, pulling from a neighbouring source, and
     * harvesting a loaded port and placing the dropped item again.
     */
    private static void remainingPaths(WorldServer world, EntityPlayerMP actor, BlockPos at,
        ResourcePortBlock block) {
        ResourcePortTile port = put(world, at, block);
        // Disabling west as well leaves east as the only output, so the PartialReceiver placed
        // there is the sole target for the rate of 10.
        port.configure(policy(10L).withFace(EnumFacing.WEST.func_176745_a(), ResourcePortSettings.Face.DISABLED),
            0, ChannelList.EMPTY);
        fill(port, 100);
        BlockPos receiverPos = at.func_177974_f();
        // The block set here is cleared again at once so that PartialReceiver, which accepts only
        // part of what it is offered, takes its place as the tile at the east position.
        world.func_175713_t(receiverPos);
        world.func_180501_a(receiverPos, Blocks.field_150486_ae.func_176223_P(), 2);
        world.func_175713_t(receiverPos);
        PartialReceiver partial = new PartialReceiver(block.kind);
        world.func_175690_a(receiverPos, partial);
        port.func_73660_a();
        // The receiver commits at most 3 units per offer, so after one tick it must hold between 1
        // and 9 units, and port plus receiver must still add up to the 100 filled, with nothing
        // lost in the refused part.
        need(partial.accepted > 0 && partial.accepted < 10 && stored(port) + partial.accepted == 100,
            "partial real target rejection retains every unaccepted unit " + block.kind);
        world.func_175713_t(receiverPos);
        world.func_175698_g(receiverPos);

        port = put(world, at, block);
        // The source sits north of the port, on its input face, and is given 37 units before any
        // tick.
        TileEntity source = receiver(world, at.func_177978_c(), block.kind, EnumFacing.NORTH);
        credit(source, block.kind, EnumFacing.NORTH, 37);
        port.func_73660_a();
        // With the default pull setting off, a tick must leave the port empty and all 37 units in
        // the source.
        need(stored(port) == 0 && receiverStored(source, block.kind, EnumFacing.SOUTH) == 37,
            "default pull off does not acquire input resources");
        // Turns pulling on with a throughput of 0; a single tick must then move all 37 units, so 0
        // imposes no per-tick cap here.
        port.configure(port.settings().withTransfer(0L, true,
            ResourcePortSettings.OnTexture.TRANSFERRING), 0, ChannelList.EMPTY);
        port.func_73660_a();
        need(stored(port) == 37 && receiverStored(source, block.kind, EnumFacing.SOUTH) == 0,
            "enabled pull moves own Battery/HexTank/Chest resources exactly once");

        world.func_175713_t(at.func_177978_c());
        world.func_175698_g(at.func_177978_c());
        port = put(world, at, block);
        fill(port, 37);
        // Uses settings that all differ from the defaults (rate 7, pulling on, CONNECTED artwork,
        // mode 2, one channel) so the restored configuration proves each of them survived.
        port.configure(policy(7L).withTransfer(7L, true, ResourcePortSettings.OnTexture.CONNECTED),
            2, ChannelList.of(64123));
        NBTTagCompound expectedConfiguration = port.configuration();
        actor.func_71033_a(GameType.SURVIVAL);
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151035_b));
        // The actor mines the port in survival with the given tool; the check requires the call to
        // succeed and the position to be empty afterwards.
        need(actor.field_71134_c.func_180237_b(at) && world.func_175623_d(at), "survival harvest removes port");
        List<EntityItem> entities = world.func_72872_a(EntityItem.class,
            new AxisAlignedBB(at).func_186662_g(2.0));
        List<EntityItem> drops = new ArrayList<EntityItem>();
        // Counts only live item entities of this port's own item within two blocks; exactly one,
        // of count 1, must exist, so the contents travel inside that item and are not dropped
        // separately.
        for (EntityItem entity : entities) {
            if (!entity.field_70128_L && entity.func_92059_d().func_77973_b() == Item.func_150898_a(block)) drops.add(entity);
        }
        need(drops.size() == 1 && drops.get(0).func_92059_d().func_190916_E() == 1,
            "one resource-bearing port item, no loose duplicate inventory");
        ItemStack item = drops.get(0).func_92059_d().func_77946_l();
        // The copy is kept and the entity removed so the item cannot be picked up or counted
        // twice.
        drops.get(0).func_70106_y();
        BlockPos target = at.func_177970_e(2);
        world.func_175713_t(target);
        world.func_175698_g(target);
        // A block is put below the target so the item can be used on its upper face; the actor
        // stands three blocks back along z with yaw 0 before use.
        world.func_180501_a(target.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        actor.func_184611_a(EnumHand.MAIN_HAND, item);
        actor.func_70107_b(target.func_177958_n() + 0.5D, target.func_177956_o(), target.func_177952_p() - 3.0D);
        actor.field_70177_z = 0.0F;
        need(item.func_77973_b().func_180614_a(actor, world, target.func_177977_b(), EnumHand.MAIN_HAND,
            EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS && actor.func_184614_ca().func_190926_b(),
            "normal ItemBlock use consumes mined resource owner once");
        ResourcePortTile placed = (ResourcePortTile) world.func_175625_s(target);
        // The placed port must hold exactly the 37 units and report a configuration equal to the
        // one captured before mining.
        need(placed != null && stored(placed) == 37 && expectedConfiguration.equals(placed.configuration()),
            "mined item placement restores exact resources and every setting");
    }

    /**
     * Call once per world tick after run. The first call after run records the baseline and the
     * next calls return false until at least 45 ticks have passed. Then it checks that the port is
     * still the tile at its position, that it sent no appearance packets and made no serialization
     * calls, and that capability refreshes grew by at most 6. It prints the counter growth,
     * removes the port and returns true; run must be called again before another measurement.
     */
    public static boolean idleTick(WorldServer world) {
        if (idleStart == Long.MIN_VALUE) {
            idleStart = world.func_82737_E();
            idleLookups = idle.neighborLookups;
            idleRefreshes = idle.capabilityRefreshes;
            idlePackets = idle.visualPackets;
            idleSerializations = idle.serializationCalls;
            return false;
        }
        if (world.func_82737_E() - idleStart < 45L) return false;
        need(idle != null && !idle.func_145837_r() && world.func_175625_s(idle.func_174877_v()) == idle,
            "idle physical owner stays installed");
        need(idle.visualPackets == idlePackets && idle.serializationCalls == idleSerializations,
            "45 actual idle ticks send no appearance packets and serialize no private buffers");
        need(idle.capabilityRefreshes - idleRefreshes <= 6L,
            "idle capability refreshes stay bounded across40tick cache expiry elapsed=" +
            (world.func_82737_E() - idleStart) + " refreshes=" + (idle.capabilityRefreshes - idleRefreshes));
        System.out.println("[evmevel][reprolab] resource-ports-idle PASS worldTicks=" +
            (world.func_82737_E() - idleStart) + " neighborLookups=" +
            (idle.neighborLookups - idleLookups) + " capabilityRefreshes=" +
            (idle.capabilityRefreshes - idleRefreshes) + " serializationCalls=" +
            (idle.serializationCalls - idleSerializations) + " appearancePackets=" +
            (idle.visualPackets - idlePackets));
        world.func_175713_t(idle.func_174877_v());
        world.func_175698_g(idle.func_174877_v());
        idle = null;
        return true;
    }

    /**
     * Drives the artwork with rate 0, pulling off and REDSTONE artwork through four Redstone
     * modes, ticking five times after each change so the mask reflects the new state. Mode 0 must
     * keep the mask at 0; mode 1 with the block placed below lights it; mode 2 with that block
     * removed lights it; mode 1 again with the block gone must turn it off.
     */
    private static void redstoneArtwork(WorldServer world, ResourcePortTile tile) {
        ResourcePortSettings art = tile.settings().withTransfer(0L, false,
            ResourcePortSettings.OnTexture.REDSTONE);
        tile.configure(art, 0, ChannelList.EMPTY);
        for (int i = 0; i < 5; i++) tile.func_73660_a();
        need(tile.appearanceMask() == 0, "Redstone artwork stays Off when no Redstone mode is configured");

        world.func_180501_a(tile.func_174877_v().func_177977_b(), Blocks.field_150451_bX.func_176223_P(), 3);
        tile.configure(art, 1, ChannelList.EMPTY);
        for (int i = 0; i < 5; i++) tile.func_73660_a();
        // The port is empty here, so a nonzero mask with stored still 0 shows the artwork lights
        // without any resources being created.
        need(tile.appearanceMask() != 0 && stored(tile) == 0,
            "configured ON-matched Redstone lights empty active faces without generating resources");

        world.func_175698_g(tile.func_174877_v().func_177977_b());
        tile.configure(art, 2, ChannelList.EMPTY);
        for (int i = 0; i < 5; i++) tile.func_73660_a();
        need(tile.appearanceMask() != 0, "configured OFF-matched Redstone lights active faces");

        tile.configure(art, 1, ChannelList.EMPTY);
        for (int i = 0; i < 5; i++) tile.func_73660_a();
        need(tile.appearanceMask() == 0, "unmatched Redstone keeps artwork Off");
        // Puts the tile back to placed defaults and ticks it, so the idle measurement that follows
        // starts from default settings.
        tile.configure(ResourcePortSettings.placed(EnumFacing.NORTH.func_176745_a()), 0, ChannelList.EMPTY);
        for (int i = 0; i < 5; i++) tile.func_73660_a();
    }

    /**
     * Encodes a message with housing 1, mode 2 and channels 1 and 2, and requires exactly 30
     * bytes. The bytes must decode and re-encode to the same bytes. The same bytes without their
     * last 4 must decode to a message that re-encodes -1 in that place. A changed byte must leave
     * the message marked invalid.
     */
    private static void codec() {
        ByteBuf buffer = Unpooled.buffer();
        ByteBuf again = Unpooled.buffer();
        try {
            ResourcePortSettings settings = policy(7L).withHousing(1);
            new ResourcePortMessage(41, settings, 2, ChannelList.of(1, 2)).toBytes(buffer);
            need(buffer.readableBytes() == 30, "bounded settings body30bytes (previous26)");
            ResourcePortMessage decoded = new ResourcePortMessage();
            // Decoding works on a copy, so buffer keeps its bytes and reader index for the
            // comparison with again and for the later cuts.
            ByteBuf encoded = buffer.copy();
            try {
                decoded.fromBytes(encoded);
            } finally {
                encoded.release();
            }
            decoded.toBytes(again);
            need(ByteBufUtil.equals(buffer, again), "housing/controls exact wire roundtrip");
            // again is reused, so its indices are reset before the second encoding.
            again.clear();
            decoded = new ResourcePortMessage();
            // Drops the last four bytes, giving the 26-byte form the check treats as legacy; the
            // re-encoded message must end with the int -1.
            ByteBuf legacy = buffer.copy(0, buffer.writerIndex() - 4);
            try {
                decoded.fromBytes(legacy);
                decoded.toBytes(again);
                need(again.getInt(again.writerIndex() - 4) == -1, "legacy message implies original housing");
            } finally {
                legacy.release();
            }
            // Writes 65 into the byte at offset 17 and decodes buffer itself; the private valid
            // flag, read by reflection, must then be false.
            buffer.setByte(17, 65);
            decoded = new ResourcePortMessage();
            decoded.fromBytes(buffer);
            try {
                Field accepted = ResourcePortMessage.class.getDeclaredField("valid");
                accepted.setAccessible(true);
                need(!accepted.getBoolean(decoded),
                    "oversized channel count rejected before allocation");
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            System.out.println("[evmevel][reprolab] resource-port-codec PASS body30(previous26) roundtrip legacy boundedChannels");
        } finally {
            buffer.release();
            again.release();
        }
    }

    /**
     * Runs the codec and battery-port checks, then clears a box around base before testing each
     * port family, and clears it again in finally even when a check throws. The idle power port
     * goes at x 946, outside the cleared box, so it stays in place for idleTick; setting idleStart
     * last arms that measurement.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) {
        codec();
        BatteryPortRuntimeChecks.run(world, actor);
        BlockPos base = new BlockPos(880, 110, 32);
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3), base.func_177982_a(40, 2, 3))) {
            world.func_175726_f(p);
            world.func_175713_t(p);
            world.func_175698_g(p);
        }
        try {
            int family = 0;
            for (ResourcePortBlock block : ResourcePorts.BLOCKS) {
                // Each family gets its own position, offset from base by a multiple of 12.
                BlockPos at = base.func_177965_g(family++ * 12);
                ItemBlock item = (ItemBlock) Item.func_150898_a(block);
                // For each of the six faces the actor stands 4 blocks out along that face, pitched
                // 90 for UP and -90 for DOWN, with yaw set for horizontal faces from the opposite
                // face's horizontal index times 90. The placement state must face that face.
                for (EnumFacing face : EnumFacing.values()) {
                    world.func_175713_t(at);
                    world.func_175698_g(at);
                    actor.func_70107_b(at.func_177958_n() + 0.5D + face.func_82601_c() * 4.0D,
                        at.func_177956_o() + face.func_96559_d() * 4.0D,
                        at.func_177952_p() + 0.5D + face.func_82599_e() * 4.0D);
                    actor.field_70125_A = face == EnumFacing.UP ? 90.0F
                        : face == EnumFacing.DOWN ? -90.0F : 0.0F;
                    if (face.func_176740_k().func_176722_c()) {
                        actor.field_70177_z = face.func_176734_d().func_176736_b() * 90;
                    }
                    IBlockState state = block.func_180642_a(world, at, EnumFacing.UP,
                        0.5F, 0.5F, 0.5F, 0, actor);
                    need(state.func_177229_b((IProperty) ResourcePortBlock.FACING) == face,
                        "six-axis placement faces toward player " + block.kind + " " + face);
                    need(item.placeBlockAt(new ItemStack(item), actor, world, at, EnumFacing.UP,
                        0.5F, 0.5F, 0.5F, state), "actual ItemBlock placement");
                    ResourcePortTile tile = (ResourcePortTile) world.func_175625_s(at);
                    tile.onLoad();
                    DeferredTileLoad.flush(world);
                    // A newly placed port must take input on its facing face and output on the
                    // opposite one, with pulling off, throughput 0 and TRANSFERRING artwork.
                    need(tile.settings().face(face.func_176745_a()) == ResourcePortSettings.Face.INPUT
                        && tile.settings().face(face.func_176734_d().func_176745_a()) == ResourcePortSettings.Face.OUTPUT,
                        "placed input and opposite output " + face);
                    need(!tile.settings().pullInputs && tile.settings().throughput == 0L
                        && tile.settings().onTexture == ResourcePortSettings.OnTexture.TRANSFERRING,
                        "bare defaults are unlimited, passive and transfer artwork");
                }

                ResourcePortTile tile = put(world, at, block);
                // policy(5) gives a budget of 5 per tick shared by the east and west outputs, each
                // with its own receiver.
                tile.configure(policy(5L), 0, ChannelList.EMPTY);
                TileEntity east = receiver(world, at.func_177974_f(), block.kind, EnumFacing.WEST);
                TileEntity west = receiver(world, at.func_177976_e(), block.kind, EnumFacing.EAST);
                fill(tile, 100);
                int before = stored(tile);
                int eSim = extract(tile, EnumFacing.EAST, 100, true);
                int wSim = extract(tile, EnumFacing.WEST, 100, true);
                // Simulated pulls of 100 from each side must add up to 5 with the two parts
                // differing by at most 1, such as 3 and 2, and must leave the stored amount
                // unchanged.
                need(stored(tile) == before && eSim + wSim == 5 && Math.abs(eSim - wSim) <= 1,
                    "simulation is side-effect free and shares rate across passive extractors");
                int e = extract(tile, EnumFacing.EAST, 100, false);
                int w = extract(tile, EnumFacing.WEST, 100, false);
                // The real pulls must give the same split and take 100 down to 95.
                need(e + w == 5 && Math.abs(e - w) <= 1 && stored(tile) == 95,
                    "external output faces share one budget");
                credit(east, block.kind, EnumFacing.WEST, e);
                credit(west, block.kind, EnumFacing.EAST, w);
                // After the receivers get what was pulled, a tick must not push anything more and
                // a further east pull must return 0, since both faces spent the shared budget of
                // 5.
                tile.func_73660_a();
                need(stored(tile) == 95 && extract(tile, EnumFacing.EAST, 100, false) == 0,
                    "automatic push and repeated external extraction cannot exceed shared output rate");
                // The tag sent to clients must not carry the resource or inventory keys.
                NBTTagCompound publicData = tile.func_189517_E_();
                need(!publicData.func_74764_b("PortEnergy") && !publicData.func_74764_b("PortFluid")
                    && !publicData.func_74764_b("Items") && !publicData.func_74764_b("ForgeCaps"),
                    "public client NBT excludes resource ownership and foreign inventories");

                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                // Rebuilds a tile from the full save tag and requires the same configuration and
                // the same 95 units.
                ResourcePortTile restored = (ResourcePortTile) TileEntity.func_190200_a(world, saved);
                need(restored != null && restored.configuration().equals(tile.configuration())
                    && stored(restored) == 95, "saved resources and all settings round-trip");

                ResourcePortTile target = put(world, at.func_177970_e(2), block);
                fill(target, 9);
                tile.configure(policy(7L).withTransfer(7L, true,
                    ResourcePortSettings.OnTexture.CONNECTED), 2, ChannelList.of(64123, 64124));
                NBTTagCompound copied = ProgrammableSettings.capture(world, at);
                // The captured tag must hold one key only, resource_port_settings, as a compound
                // (NBT type 10).
                need(copied.func_150296_c().size() == 1 && copied.func_150297_b("resource_port_settings", 10),
                    "Duplifier captures only the settings option");
                need(ProgrammableSettings.apply(world, target.func_174877_v(), copied, actor)
                    && target.configuration().equals(tile.configuration()) && stored(target) == 9,
                    "Duplifier copies every setting and retains target resources");
                // A throughput of -1 in the copied settings must be refused, and the target's
                // whole save tag must match the one taken just before.
                NBTTagCompound invalid = copied.func_74737_b();
                invalid.func_74775_l("resource_port_settings").func_74772_a("PortThroughput", -1L);
                NBTTagCompound prior = target.func_189515_b(new NBTTagCompound());
                need(!ProgrammableSettings.apply(world, target.func_174877_v(), invalid, actor)
                    && prior.equals(target.func_189515_b(new NBTTagCompound())),
                    "invalid settings refuse atomically without changing contents");

                ResourcePortTile gated = put(world, at.func_177964_d(2), block);
                // Redstone mode 1 on a channel nothing here drives keeps the port inactive; it
                // must then neither output nor take input, and for items the full one-item stack
                // comes back as remainder.
                gated.configure(policy(5L), 1, ChannelList.of(765432));
                need(extract(gated, EnumFacing.EAST, 100, false) == 0, "inactive Redstone blocks output");
                if (gated instanceof PowerPortTile) {
                    need(gated.getCapability(CapabilityEnergy.ENERGY, EnumFacing.NORTH)
                        .receiveEnergy(100, false) == 0, "inactive Redstone blocks incoming RF");
                } else if (gated instanceof FluidPortTile) {
                    need(gated.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.NORTH)
                        .fill(new FluidStack(FluidRegistry.WATER, 100), true) == 0,
                        "inactive Redstone blocks incoming fluid");
                } else {
                    need(gated.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY,
                        EnumFacing.NORTH).insertItem(0, new ItemStack(Items.field_151045_i), false).func_190916_E() == 1,
                        "inactive Redstone blocks incoming item");
                }
                // Runs the remaining scenarios one block above this family's position.
                remainingPaths(world, actor, at.func_177984_a(), block);
            }
            System.out.println("[evmevel][reprolab] resource-ports-runtime PASS checks=" + checks +
                " six-axis actual placement/own Battery/own Hex Tank/Chest/passive extraction+push "
                + "shared budget/simulation/typed save/opaque client NBT/Duplifier atomicity/Redstone");
        } finally {
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-3, -1, -3), base.func_177982_a(40, 2, 3))) {
                world.func_175713_t(p);
                world.func_175698_g(p);
            }
        }

        idle = put(world, new BlockPos(946, 110, 32), ResourcePorts.POWER);
        redstoneArtwork(world, idle);
        idleStart = Long.MIN_VALUE;
    }

    /**
     * A test target that accepts every simulated offer but commits at most 3 units each time,
     * recording committed units in accepted. It exposes a handler only for the capability that
     * matches its kind; other capabilities go to the TileEntity default.
     */
    private static final class PartialReceiver extends TileEntity {
        final ResourcePortBlock.Kind kind;
        int accepted;

        PartialReceiver(ResourcePortBlock.Kind kind) {
            this.kind = kind;
        }

        private final IEnergyStorage energy = new IEnergyStorage() {
            @Override public int receiveEnergy(int max, boolean simulate) {
                // A simulated receive offers up to 1000, a real one at most 3, so a port that
                // trusts the simulation must keep whatever the real call refuses.
                int amount = Math.min(max, simulate ? 1000 : 3);
                if (!simulate) accepted += amount;
                return amount;
            }
            @Override public int extractEnergy(int max, boolean simulate) { return 0; }
            @Override public int getEnergyStored() { return accepted; }
            @Override public int getMaxEnergyStored() { return 1000; }
            @Override public boolean canExtract() { return false; }
            @Override public boolean canReceive() { return true; }
        };
        private final IFluidHandler fluid = new IFluidHandler() {
            @Override public IFluidTankProperties[] getTankProperties() {
                // Reports one empty tank of capacity 1000 whatever has been accepted.
                return new IFluidTankProperties[]{new FluidTankProperties(null, 1000, true, false)};
            }
            @Override public int fill(FluidStack stack, boolean commit) {
                // The flag means commit here: a simulated fill takes up to 1000, a committed fill
                // at most 3.
                int amount = Math.min(stack.amount, commit ? 3 : 1000);
                if (commit) accepted += amount;
                return amount;
            }
            @Override public FluidStack drain(FluidStack stack, boolean commit) { return null; }
            @Override public FluidStack drain(int amount, boolean commit) { return null; }
        };
        private final IItemHandler items = new IItemHandler() {
            @Override public int getSlots() { return 1; }
            @Override public ItemStack getStackInSlot(int slot) { return ItemStack.field_190927_a; }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // A simulated insert takes the whole stack and returns an empty remainder; a real
                // insert takes at most 3 and returns a shrunk copy holding the rest, so 10 offered
                // leaves 7.
                int amount = simulate ? stack.func_190916_E() : Math.min(stack.func_190916_E(), 3);
                if (!simulate) accepted += amount;
                ItemStack remainder = stack.func_77946_l();
                remainder.func_190918_g(amount);
                return remainder;
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.field_190927_a; }
            @Override public int getSlotLimit(int slot) { return 64; }
        };

        @Override
        public <T> T getCapability(Capability<T> cap, EnumFacing side) {
            if (kind == ResourcePortBlock.Kind.POWER && cap == CapabilityEnergy.ENERGY)
                return CapabilityEnergy.ENERGY.cast(energy);
            if (kind == ResourcePortBlock.Kind.FLUID && cap == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)
                return CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(fluid);
            if (kind == ResourcePortBlock.Kind.MATTER && cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY)
                return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(items);
            return super.getCapability(cap, side);
        }
    }

    private ResourcePortRuntimeChecks() {}
}
