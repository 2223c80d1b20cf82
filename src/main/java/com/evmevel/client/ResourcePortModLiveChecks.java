/*
 * Runs an in-game check, one tick at a time, that a resource port delivers power, fluid or items
 * through pipe networks from other installed mods. The client calls tick repeatedly: each case in
 * CASES is built, shown as disabled, enabled, fed a fixed amount, and checked until the sink holds
 * exactly that amount. A screenshot is then saved and the next case starts. Progress lives in
 * static counters shared across calls, and world work is handed to the integrated server as
 * callables whose results the client waits for.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.ports.ResourcePortBlock;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.DeferredTileLoad;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

final class ResourcePortModLiveChecks {
    /**
     * Each entry picks the pipe family by its prefix and the port kind by its suffix; the index of
     * the running entry is fixture.
     */
    private static final String[] CASES = { "TD_POWER", "TD_FLUID", "TD_MATTER", "MEK_POWER", "MEK_FLUID", "MEK_MATTER",
            "GC_POWER", "GC_FLUID", "RF_POWER" };
    /**
     * START and END select the half-open range of CASES to run, defaulting to all of them; a value
     * that is not an integer makes parseInt throw while the class initializes.
     */
    private static final int START = env("VANDOR_RESOURCE_PORT_MOD_START", 0);
    private static final int END = env("VANDOR_RESOURCE_PORT_MOD_END", CASES.length);
    private static int fixture = START;
    /**
     * 0 builds the fixture, 1 checks the disabled port and enables it, 2 waits for a connection
     * and injects, and any higher value waits for delivery.
     */
    private static int stage;
    /**
     * Counts every tick call for the current fixture; setup resets it, so each fixture gets a
     * budget of 900 calls.
     */
    private static int ticks;
    private static int settled;
    /**
     * Volatile because it is written inside server-side callables and read on the client when need
     * builds its failure message.
     */
    private static volatile String status = "initial";

    /**
     * Fixtures sit 6 blocks apart along z, so fixture 2 is built around (1000, 110, 12).
     */
    private static BlockPos at() {
        return new BlockPos(1000, 110, fixture * 6);
    }

    private static String name() {
        return CASES[fixture];
    }

    /**
     * Only MEK_POWER runs the two-branch sharing case, with pipes on both sides of the port.
     */
    private static boolean fair() {
        return name().equals("MEK_POWER");
    }

    private static ResourcePortBlock block() {
        // Chosen by name suffix, so GC_FLUID maps to FLUID and any name ending in neither POWER
        // nor FLUID maps to MATTER.
        return name().endsWith("POWER") ? ResourcePorts.POWER : name().endsWith("FLUID") ? ResourcePorts.FLUID : ResourcePorts.MATTER;
    }

    private static int amount() {
        // MEK_POWER injects 20, TD_MATTER and MEK_MATTER inject 7 items, and every other case
        // injects 128.
        return fair() ? 20 : block() == ResourcePorts.MATTER ? 7 : 128;
    }

    private static int env(String key, int fallback) {
        String value = System.getenv(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static void need(boolean ok, String why) {
        // Every failed check throws here with the fixture, stage and last status, which stops the
        // run.
        if (!ok)
            throw new IllegalStateException("Resource port mods fixture=" + fixture + " stage=" + stage + " " + why + " " + status);
    }

    /**
     * Invokes a public method by name on a mod tile that is only known at runtime.
     */
    private static Object call(Object receiver, String method, Class<?>[] signature, Object... args) throws Exception {
        // Mekanism methods are resolved through a method handle with an exact return type
        if (receiver.getClass().getName().startsWith("mekanism.")) {
            // findVirtual needs the exact return type, so getAllCurrentConnections is looked up as
            // returning byte and every other name as returning void.
            Class<?> result = method.equals("getAllCurrentConnections") ? byte.class : void.class;
            try {
                return MethodHandles.publicLookup()
                        .findVirtual(receiver.getClass(), method, MethodType.methodType(result, signature))
                        .bindTo(receiver)
                        .invokeWithArguments(args);
            } catch (Throwable failure) {
                // Rethrows exceptions and errors unchanged and wraps any other Throwable, so
                // callers see the real failure instead of a wrapper.
                if (failure instanceof Exception)
                    throw (Exception) failure;
                if (failure instanceof Error)
                    throw (Error) failure;
                throw new IllegalStateException(failure);
            }
        }
        // Non-Mekanism receivers use plain reflection, which finds public methods only and reports
        // a failure inside the target as InvocationTargetException.
        return receiver.getClass().getMethod(method, signature).invoke(receiver, args);
    }

    /**
     * Builds the pipe or storage item for the current case, taken from the mod's own registries
     * rather than made up here.
     */
    private static ItemStack transport() throws Exception {
        if (name().startsWith("TD_")) {
            Object duct = Class.forName("cofh.thermaldynamics.duct.TDDucts")
                    .getField(block() == ResourcePorts.POWER ? "energyBasic" : block() == ResourcePorts.FLUID ? "fluidBasic" : "itemBasic")
                    .get(null);
            return ((ItemStack) duct.getClass().getField("itemStack").get(duct)).func_77946_l();
        }
        if (name().startsWith("MEK_")) {
            Block transmitter = (Block) Class.forName("mekanism.common.MekanismBlocks").getField("Transmitter").get(null);
            // The metadata picks the transmitter variant: 0 for power, 1 for fluid, 3 for matter.
            return new ItemStack(transmitter, 1, block() == ResourcePorts.POWER ? 0 : block() == ResourcePorts.FLUID ? 1 : 3);
        }
        // The remaining cases look blocks up by registry name; RF_POWER uses a storage cell, not a
        // pipe.
        Block nativeBlock = Block.func_149684_b(name().equals("GC_POWER") ? "galacticraftcore:aluminum_wire"
                : name().equals("GC_FLUID") ? "galacticraftcore:fluid_pipe" : "rftools:powercell");
        // Guards against a missing registry entry, which would otherwise show up here as null or
        // as the fallback block.
        need(nativeBlock != null && nativeBlock != Blocks.field_150350_a, "registered exact optional block");
        return new ItemStack(nativeBlock);
    }

    /**
     * Places stack at pos the way a player using the item would, so the block runs its own
     * placement logic and creates its tile entity.
     */
    private static TileEntity place(WorldServer world, EntityPlayerMP actor, BlockPos pos, ItemStack stack) {
        world.func_175726_f(pos);
        world.func_175713_t(pos);
        world.func_175698_g(pos);
        // Only block items can be placed; any other stack fails the check before the cast below.
        need(stack.func_77973_b() instanceof ItemBlock, "native optional placement item");
        ItemBlock item = (ItemBlock) stack.func_77973_b();
        Block nativeBlock = item.func_179223_d();
        // The state is computed for a click on the top face at the block's centre, with metadata
        // derived from the stack's damage value.
        IBlockState state = nativeBlock.func_180642_a(world, pos, EnumFacing.UP, 0.5F, 0.5F, 0.5F,
                item.func_77647_b(stack.func_77952_i()), actor);
        need(item.placeBlockAt(stack, actor, world, pos, EnumFacing.UP, 0.5F, 0.5F, 0.5F, state),
                "actual native ItemBlock placement " + nativeBlock.getRegistryName());
        // The result can be null when the placed block has no tile entity; callers check for that
        // where it matters.
        return world.func_175625_s(pos);
    }

    /**
     * Switches one side of a Mekanism transmitter to pulling from its neighbour by writing into
     * its public connectionTypes array.
     */
    private static void pull(TileEntity tile, EnumFacing side) throws Exception {
        Field field = tile.getClass().getField("connectionTypes");
        Object array = field.get(tile);
        Class<?> type = array.getClass().getComponentType();
        // The array's element type is an enum that is only known at runtime, so the PULL constant
        // is looked up through it; the entry is indexed by the side's face index.
        Array.set(array, side.func_176745_a(), Enum.valueOf((Class<? extends Enum>) type, "PULL"));
        // Connections are refreshed and the change announced after the write, so the transmitter
        // acts on the new mode.
        call(tile, "refreshConnections", new Class<?>[0]);
        call(tile, "notifyTileChange", new Class<?>[0]);
    }

    /**
     * Places the destination storage 3 blocks from the port in the given direction, at the far end
     * of the two pipe segments.
     */
    private static void sink(WorldServer world, EntityPlayerMP actor, EnumFacing direction) throws Exception {
        BlockPos pos = at().func_177967_a(direction, 3);
        Block nativeBlock = block() == ResourcePorts.POWER ? Block.func_149684_b("evmevel:battery_block")
                : block() == ResourcePorts.FLUID ? Block.func_149684_b("evmevel:hexagonal_fuel_tank")
                        : Blocks.field_150486_ae;
        TileEntity tile = place(world, actor, pos, new ItemStack(nativeBlock));
        // Battery and tank blocks are turned by setting their FACING property from direction after
        // placement; the matter destination keeps its placed state.
        if (block() == ResourcePorts.POWER)
            world.func_180501_a(pos, world.func_180495_p(pos).func_177226_a(BlockBattery.FACING, direction.func_176734_d()), 2);
        if (block() == ResourcePorts.FLUID)
            world.func_180501_a(pos,
                    world.func_180495_p(pos).func_177226_a(BlockAnimatedScreenSelector.FACING, direction.func_176734_d()), 2);
        need(tile != null, "installed ordinary destination");
    }

    /**
     * Builds the current fixture on the server and waits for it, then resets the per-fixture
     * counters.
     */
    private static void setup(Minecraft mc) throws Exception {
        mc.func_147108_a(null);
        mc.func_71401_C().func_175586_a(() -> {
            try {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                // Uses the first player in the server's list as the placing actor, so at least one
                // player must be connected.
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                // Applies the same three world calls to every position in a box around the port,
                // from 4 blocks before to 5 after in x and 3 either side in z.
                for (BlockPos p : BlockPos.func_177980_a(at().func_177982_a(-4, -1, -3), at().func_177982_a(5, 3, 3))) {
                    world.func_175726_f(p);
                    world.func_175713_t(p);
                    world.func_175698_g(p);
                }
                // The bottom layer of the box, one block below the port, is set to one fixed block
                // state.
                for (BlockPos p : BlockPos.func_177980_a(at().func_177982_a(-4, -1, -3), at().func_177982_a(5, -1, 3)))
                    world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
                actor.func_71033_a(GameType.CREATIVE);
                actor.field_71075_bZ.field_75100_b = true;
                actor.func_71016_p();
                // Puts the camera player beside and above the fixture, facing it, for the
                // screenshot taken at the end.
                actor.field_71135_a.func_147364_a(at().func_177958_n() + 6.5, at().func_177956_o() + 3,
                        at().func_177952_p() - 7.5, 40, 15);
                // The cast assumes the port block creates a ResourcePortTile.
                ResourcePortTile port = (ResourcePortTile) place(world, actor, at(), new ItemStack(block()));
                // The port starts with NORTH and SOUTH disabled and a transfer of 0, so stage 1
                // can check that no pipe shows a connection yet.
                ResourcePortSettings disabled = ResourcePortSettings.placed(EnumFacing.NORTH.func_176745_a())
                        .withFace(EnumFacing.NORTH.func_176745_a(), ResourcePortSettings.Face.DISABLED)
                        .withFace(EnumFacing.SOUTH.func_176745_a(), ResourcePortSettings.Face.DISABLED)
                        .withTransfer(0L, false, ResourcePortSettings.OnTexture.CONNECTED);
                port.configure(disabled, 0, ChannelList.EMPTY);
                ItemStack pipe = transport();
                // RF_POWER has no pipe: the cell goes right next to the port, and sinkAmount reads
                // it at distance 1.
                if (name().equals("RF_POWER")) {
                    TileEntity cell = place(world, actor, at().func_177974_f(), pipe);
                    // Toggles the cell's WEST face at most three times, stopping as soon as
                    // getMode reports MODE_INPUT.
                    for (int i = 0; i < 3 && !String.valueOf(call(cell, "getMode", new Class<?>[] { EnumFacing.class }, EnumFacing.WEST))
                            .equals("MODE_INPUT"); i++)
                        call(cell, "toggleMode", new Class<?>[] { EnumFacing.class }, EnumFacing.WEST);
                } else {
                    // Each branch is pipe, pipe, destination, running outward from the port in
                    // that direction.
                    for (EnumFacing direction : fair() ? new EnumFacing[] { EnumFacing.EAST, EnumFacing.WEST }
                            : new EnumFacing[] { EnumFacing.EAST }) {
                        // Each placement gets its own copy of the pipe item, so one placement
                        // cannot change the stack used by the next.
                        TileEntity first = place(world, actor, at().func_177972_a(direction), pipe.func_77946_l());
                        place(world, actor, at().func_177967_a(direction, 2), pipe.func_77946_l());
                        sink(world, actor, direction);
                        // For Mekanism only the segment next to the port pulls, on its side facing
                        // the port.
                        if (name().startsWith("MEK_"))
                            pull(first, direction.func_176734_d());
                    }
                }
                // The port is loaded and deferred tile loads are flushed only once every neighbour
                // exists, so the port's first scan sees the whole network.
                port.onLoad();
                DeferredTileLoad.flush(world);
                return null;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }).get();
        settled = 0;
        ticks = 0;
    }

    /**
     * Asks the pipe next to the port whether it shows a connection on its side facing the port,
     * each mod family through its own API.
     */
    private static boolean visual(World world, EnumFacing direction) throws Exception {
        BlockPos pos = at().func_177972_a(direction);
        TileEntity pipe = world.func_175625_s(pos);
        if (pipe == null)
            return false;
        EnumFacing side = direction.func_176734_d();
        if (name().startsWith("TD_"))
            return !String.valueOf(call(pipe, "getVisualConnectionType", new Class<?>[] { int.class }, side.func_176745_a())).equals("NONE");
        if (name().startsWith("MEK_"))
            return (((Number) call(pipe, "getAllCurrentConnections", new Class<?>[0])).intValue() & (1 << side.func_176745_a())) != 0;
        if (name().startsWith("GC_")) {
            IBlockState state = world.func_180495_p(pos);
            // Galacticraft shows connections as block state properties named after the side, read
            // from the state after it is updated for this position.
            state = state.func_177230_c().func_176221_a(state, world, pos);
            for (IProperty<?> property : state.func_177227_a())
                if (property.func_177701_a().equals(side.func_176610_l()))
                    return Boolean.TRUE.equals(state.func_177229_b(property));
            return false;
        }
        // RF_POWER has no pipe, so the check falls back to whether the adjacent cell offers energy
        // input on that side.
        IEnergyStorage handler = pipe.getCapability(CapabilityEnergy.ENERGY, side);
        return handler != null && handler.canReceive();
    }

    /**
     * Returns how much the destination in direction holds, or -1 when there is no destination or
     * no energy capability to read.
     */
    private static int sinkAmount(WorldServer world, EnumFacing direction) {
        TileEntity sink = world.func_175625_s(at().func_177967_a(direction, name().equals("RF_POWER") ? 1 : 3));
        if (sink == null)
            return -1;
        if (block() == ResourcePorts.POWER) {
            IEnergyStorage energy = sink.getCapability(CapabilityEnergy.ENERGY, direction.func_176734_d());
            return energy == null ? -1 : energy.getEnergyStored();
        }
        if (block() == ResourcePorts.FLUID) {
            IFluidHandler handler = sink.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, direction.func_176734_d());
            int count = 0;
            // Adds up every tank's contents, so one tank or several read the same way.
            for (IFluidTankProperties tank : handler.getTankProperties()) {
                FluidStack fluid = tank.getContents();
                if (fluid != null)
                    count += fluid.amount;
            }
            return count;
        }
        IItemHandler handler = sink.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, direction.func_176734_d());
        int count = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.func_190926_b()) {
                // Every non-empty stack must be the injected item with the "Port cargo" name, so
                // the count fails if the network changes the item or drops its NBT.
                need(stack.func_77973_b() == Items.field_151045_i && stack.func_82833_r().equals("Port cargo"),
                        "actual network retains item type and authored stack NBT");
                count += stack.func_190916_E();
            }
        }
        return count;
    }

    /**
     * Returns true only after every selected fixture has passed; each call does at most one step
     * of the stage machine.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (fixture >= END) {
            System.out.println("[evmevel][reprolab] utility26-focused PASS resource-port-mods selected=" + START + ".." + END
                    + " actual TD/Mekanism/Galacticraft/RFTools storage/pipe networks and client connections");
            return true;
        }
        // The pre-increment counts this call, so the 900th call of a fixture fails.
        need(++ticks < 900, "bounded native network transfer");
        if (stage == 0) {
            // Only the first fixture waits 80 calls before building, giving the world time to
            // load.
            if (ticks < 80 && fixture == START)
                return false;
            // All four mods must be loaded for any case, not only the one being run.
            for (String id : new String[] { "thermaldynamics", "mekanism", "galacticraftcore", "rftools" })
                need(Loader.isModLoaded(id), "explicit installed optional dependency " + id);
            setup(mc);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Gives the client 20 calls to receive the disabled fixture before its pipe is
            // checked.
            if (++settled < 20)
                return false;
            // RF_POWER skips this check because the energy cell by itself sits where a pipe would
            // be.
            if (!name().equals("RF_POWER"))
                need(!visual(mc.field_71441_e, EnumFacing.EAST), "disabled port has no actual client pipe connection");
            mc.func_71401_C().func_175586_a(() -> {
                ResourcePortTile port = (ResourcePortTile) mc.func_71401_C().func_71218_a(0).func_175625_s(at());
                // The port starts from its current settings, takes input on NORTH and gives output
                // on EAST.
                ResourcePortSettings active = port.settings().withFace(EnumFacing.NORTH.func_176745_a(), ResourcePortSettings.Face.INPUT)
                        .withFace(EnumFacing.EAST.func_176745_a(), ResourcePortSettings.Face.OUTPUT);
                // The sharing case also outputs WEST and limits transfer to 1, so both branches
                // draw on one small budget.
                if (fair())
                    active = active.withFace(EnumFacing.WEST.func_176745_a(), ResourcePortSettings.Face.OUTPUT)
                            .withTransfer(1, false, ResourcePortSettings.OnTexture.CONNECTED);
                port.configure(active, 0, ChannelList.EMPTY);
                return null;
            }).get();
            stage = 2;
            settled = 0;
            return false;
        }
        if (stage == 2) {
            // Waits at least 20 calls and until the client shows every enabled branch as
            // connected; settled keeps counting while this waits.
            if (++settled < 20 || !visual(mc.field_71441_e, EnumFacing.EAST) || (fair() && !visual(mc.field_71441_e, EnumFacing.WEST)))
                return false;
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                ResourcePortTile port = (ResourcePortTile) world.func_175625_s(at());
                TileEntity peer = world.func_175625_s(at().func_177974_f());
                status = "case=" + name() + " sourceConnected=" + port.connectedMask() + " sourceArt=" + port.appearanceMask()
                        + " sink=" + sinkAmount(world, EnumFacing.EAST) + " peer=" + (peer == null ? "missing" : peer.getClass().getName());
                // EAST has face index 5, so it is bit 32 of the mask. Waiting for it is allowed
                // only while settled < 120 within this stage.
                if ((port.connectedMask() & (1 << EnumFacing.EAST.func_176745_a())) == 0) {
                    need(settled < 120, "Connected artwork recognizes actual compatible native pipe/storage after bounded cache refresh");
                    return false;
                }
                if (block() == ResourcePorts.POWER) {
                    // Injection must be taken in full, so the expected total in stage 3 is exactly
                    // amount().
                    need(((IEnergyStorage) port.getCapability(CapabilityEnergy.ENERGY, EnumFacing.NORTH)).receiveEnergy(amount(), false) == amount(),
                            "inject exact test RF");
                } else if (block() == ResourcePorts.FLUID) {
                    need(((IFluidHandler) port.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.NORTH))
                            .fill(new FluidStack(FluidRegistry.WATER, amount()), true) == amount(), "inject exact test fluid");
                } else {
                    ItemStack cargo = new ItemStack(Items.field_151045_i, amount());
                    cargo.func_151001_c("Port cargo");
                    need(((IItemHandler) port.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, EnumFacing.NORTH))
                            .insertItem(0, cargo, false).func_190926_b(), "inject exact tagged test cargo");
                }
                return true;
            }).get();
            // A false result means the port has not yet seen the EAST connection; stage 2 runs
            // again on the next call.
            if (!ready)
                return false;
            stage = 3;
            return false;
        }
        // Reads both destinations on the server; west stays 0 unless this is the sharing case.
        boolean delivered = mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            int east = sinkAmount(world, EnumFacing.EAST);
            int west = fair() ? sinkAmount(world, EnumFacing.WEST) : 0;
            ResourcePortTile port = (ResourcePortTile) world.func_175625_s(at());
            status = "case=" + name() + " east=" + east + " west=" + west + " sourceConnected=" + port.connectedMask()
                    + " sourceArt=" + port.appearanceMask();
            // A total above the injected amount fails at once, while a lower total means the
            // transfer is still in progress.
            need(east + west <= amount(), "native network never generates extra resources");
            if (east + west != amount())
                return false;
            // Branches may differ by at most one unit; 20 split as 10 and 10 passes, 12 and 8
            // fails.
            if (fair())
                need(Math.abs(east - west) <= 1, "actual two Mekanism PULL cables fairly share one rate1 budget");
            return true;
        }).get();
        if (!delivered)
            return false;
        // After delivery the client must still show the EAST branch as connected before the
        // screenshot is taken.
        need(visual(mc.field_71441_e, EnumFacing.EAST), "actual client pipe branch stays connected after resource delivery");
        mc.func_147110_a().func_147610_a(true);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, "port-mod-" + name().toLowerCase(Locale.ROOT) + ".png"));
        System.out.println("[evmevel][reprolab] resource-port-mod PASS " + name() + " " + status);
        // Moves to the next case at stage 0; the value given to ticks only lasts until setup
        // resets it.
        fixture++;
        stage = 0;
        ticks = 80;
        return false;
    }

    private ResourcePortModLiveChecks() {
    }
}
