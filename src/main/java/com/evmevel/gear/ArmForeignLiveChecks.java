/*
 * Runs a staged live check in which a swing arm lifts a block from another mod, carries it and
 * puts it back, with one step per client tick. Four fixtures run in turn: two fluid tanks and two
 * machines, with regular and large arms alternating. After them come conduit-delivery and
 * freeze-during-tile-tick checks. `tick` runs on the client thread and hands server-side work to
 * the integrated server with blocking `get()` calls. Because of that, the static `stage`, `ticks`
 * and `fixture` fields are read and written by both threads in strict turn. `tick` returns true
 * only once the final stage is reached.
 */
package com.evmevel.gear;

import com.evmevel.copier.CopyWorld;
import com.evmevel.gear.core.ArmResource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayerTryUseItemOnBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.IFluidTank;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class ArmForeignLiveChecks {
    /**
     * Fixed test origin. The arm takes ROOT and the block above it, and each setup rebuilds a box
     * of terrain around this point.
     */
    private static final BlockPos ROOT = new BlockPos(330, 115, 10);
    /**
     * Two blocks above ROOT, where the payload block lands when it is placed on top of the
     * two-block arm.
     */
    private static final BlockPos SOURCE = ROOT.func_177981_b(2);
    /**
     * stage selects the step (0 to 3 per fixture, then 10, 11 and 12). ticks counts client ticks
     * since the last stage change. fixture runs 0 to 3 and picks the arm size and payload kind.
     */
    private static int stage, ticks, fixture;
    /**
     * clicked means the client has already sent the real use packet for this fixture. visual means
     * the client-side snapshot check for stage 2 has finished.
     */
    private static boolean clicked, visual;
    private static IBlockState tankState;

    /**
     * Even fixtures use the regular arm and odd fixtures the large one, so fixtures 0 and 2 are
     * regular and 1 and 3 are large.
     */
    private static GearBlock armBlock() {
        return fixture % 2 == 0 ? GearRegistry.GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_SWING_ARM;
    }

    private static void require(boolean ok, String why) {
        // The message carries fixture, stage and tick, so a failure shows which case and which
        // point in time it hit.
        if (!ok) throw new IllegalStateException("arm-foreign fixture=" + fixture + " stage=" + stage + " tick=" + ticks + ": " + why);
    }

    private static IFluidTank tank(TileEntity tile) throws Exception {
        // Reads a public field named fluidTank by reflection, so it works for any tank class that
        // exposes one. It throws if the class has no such field.
        return (IFluidTank) tile.getClass().getField("fluidTank").get(tile);
    }

    public static boolean tick(Minecraft mc) throws Exception {
        // Every stage has to finish within 599 ticks, because ticks is reset at each stage change
        // and the check throws at 600.
        mc.func_147108_a(null); require(++ticks < 600, "bounded real motion");
        // Setup runs on the server thread, and the client thread waits for it. The stage then
        // becomes 1 without calling run in this tick.
        if (stage == 0) { mc.func_71401_C().func_175586_a(() -> { setup(mc.func_71401_C().func_71218_a(0), (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0)); return null; }).get(); stage = 1; ticks = 0; return false; }
        // Sends the click only after the client has caught up with setup. That means creative
        // mode, slot 0 selected, an empty hand, within one block of the teleport point (distance
        // squared below 1), and the placed payload state visible at SOURCE.
        if (stage == 1 && !clicked && ticks > 20 && mc.field_71442_b.func_178889_l() == GameType.CREATIVE
                && mc.field_71439_g.field_71071_by.field_70461_c == 0 && mc.field_71439_g.func_184614_ca().func_190926_b()
                && mc.field_71439_g.func_70092_e(333.5, 117, 13.5) < 1 && mc.field_71441_e.func_180495_p(SOURCE) == tankState) {
            // A real use packet aimed at the top face of ROOT, so capture starts through normal
            // network input rather than a direct call. clicked stops it from being sent twice.
            mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayerTryUseItemOnBlock(ROOT, EnumFacing.UP, EnumHand.MAIN_HAND, .5f, .5f, .5f)); clicked = true;
        }
        if (stage == 2) {
            TileEntity raw = mc.field_71441_e.func_175625_s(ROOT);
            // Returning false here means waiting for the client tile and payload to sync. The next
            // tick tries again, still within the 600-tick bound.
            if (!(raw instanceof GearTileEntity)) return false;
            GearTileEntity client = ((GearTileEntity) raw).loadedController();
            // A materialized payload has already been put back into the world. Only the carried,
            // not-yet-restored snapshot is checked on the client.
            if (client == null || client.payload() == null || client.payload().materialized()) return false;
            // Takes the first carried tile in the payload view. Each fixture carries a single
            // block.
            TileEntity carried = client.payload().view(client).tiles.values().iterator().next();
            if (fixture >= 2) {
                require(((net.minecraft.inventory.IInventory) carried).func_70301_a(0).func_190916_E() == 3, "client machine inventory retained");
                visual = true;
            } else {
            // Waits until the client snapshot shows 1275 mB, which is the 1000 mB from setup plus
            // the 275 mB added through the arm in stage 1.
            if (tank(carried).getFluidAmount() != 1275) return false;
            require(carried.getClass().getField("prevScale").getFloat(carried) > 0,
                    "saved fluid initializes native Mekanism TESR fullness");
            if (!visual) {
                // Renders the carried tile twice, once as synced and once with prevScale forced to
                // 0. The pixel difference shows that the tile's own renderer draws the saved
                // fluid.
                BufferedImage filled = renderTank(mc, carried);
                Field scale = carried.getClass().getField("prevScale");
                float previous = scale.getFloat(carried); scale.setFloat(carried, 0);
                // The finally block puts the real prevScale back even if rendering throws, so the
                // client tile is not left looking empty.
                BufferedImage empty; try { empty = renderTank(mc, carried); } finally { scale.setFloat(carried, previous); }
                // Compares all 128×128 = 16384 pixels. More than 100 differing pixels counts as
                // visible fluid.
                int changed = 0; for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) if (filled.getRGB(x, y) != empty.getRGB(x, y)) changed++;
                require(changed > 100, "actual native tank TESR renders saved fluid pixels: " + changed);
                // The output directory comes from an environment variable. mkdirs creates it if it
                // is missing.
                File out = new File(System.getenv("VANDOR_LABS_REPRO_OUT")); out.mkdirs();
                ImageIO.write(filled, "png", new File(out, "arm_foreign_tank_" + fixture + ".png")); visual = true;
            }
            }
        }
        // Every stage from 1 on runs the server-side step synchronously on the server thread and
        // returns its result.
        return (Boolean) mc.func_71401_C().func_175586_a(() ->
                run(mc.func_71401_C().func_71218_a(0), (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0))).get();
    }

    private static void setup(WorldServer world, EntityPlayerMP player) throws Exception {
        // Creative mode, flight and synced abilities keep the player from falling or interacting
        // in survival mode while the terrain is rebuilt.
        player.func_71033_a(GameType.CREATIVE); player.field_71075_bZ.field_75100_b = true; player.func_71016_p();
        player.field_71071_by.field_70461_c = 0; player.field_71135_a.func_147364_a(333.5, 117, 13.5, 135, 20);
        // Clears a 15×10×15 box around ROOT. The layer just below ROOT becomes stone to support
        // placements, and every other block becomes air, so each fixture starts from the same
        // terrain.
        for (BlockPos pos : BlockPos.func_177980_a(ROOT.func_177982_a(-7, -2, -7), ROOT.func_177982_a(7, 7, 7))) {
            // The chunk is fetched before each write so that the position is loaded when the block
            // state is set.
            world.func_175726_f(pos); world.func_180501_a(pos, pos.func_177956_o() == ROOT.func_177956_o() - 1 ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2); }
        // A stack of two arm blocks is enough for the two placements that follow.
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(armBlock(), 2));
        // The first click on the stone below places the arm at ROOT. The second click on ROOT
        // places it one block higher, which gives a two-block arm.
        for (BlockPos support : new BlockPos[] { ROOT.func_177977_b(), ROOT })
            require(player.func_184614_ca().func_179546_a(player, world, support, EnumHand.MAIN_HAND,
                    EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS, "ordinary supported rotating-arm placement");

        // Scans registered blocks in the fixture's domain for the first meta state whose created
        // tile has the wanted class. Fixture 2 looks for a pulverizer, fixture 3 for an enrichment
        // chamber, and fixtures 0 and 1 for a fluid tank.
        tankState = null; search: for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c) {
            if (b.getRegistryName().func_110624_b().equals(fixture == 2 ? "thermalexpansion" : "mekanism"))
                for (int meta = 0; meta < 16; meta++) {
                    IBlockState state;
                    // Some blocks throw for metadata values they don't use. Those values are
                    // skipped, not treated as failures.
                    try { state = b.func_176203_a(meta); } catch (RuntimeException unusedMeta) { continue; }
                    // A tile is created only to read its class name. It is not added to the world.
                    if (b.hasTileEntity(state)) { TileEntity tile = b.createTileEntity(world, state);
                        if (tile != null && tile.getClass().getName().equals(fixture == 2 ? "cofh.thermalexpansion.block.machine.TilePulverizer" : fixture == 3 ? "mekanism.common.tile.TileEntityEnrichmentChamber" : "mekanism.common.tile.TileEntityFluidTank")) {
                            tankState = state; break search; } }
                }
        }
        require(tankState != null, "installed Mekanism fluid tank");
        // Places the found block by using an item stack of the same block and metadata, just as a
        // player would.
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(tankState.func_177230_c(), 1, tankState.func_177230_c().func_176201_c(tankState)));
        require(player.func_184614_ca().func_179546_a(player, world, ROOT.func_177984_a(), EnumHand.MAIN_HAND,
                EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS, "ordinary payload placement");
        tankState = world.func_180495_p(SOURCE);
        // Fluid fixtures start with exactly 1000 mB of water. Machine fixtures start with three
        // diamonds in slot 0, and the later checks test for those exact amounts.
        if (fixture < 2) require(tank(world.func_175625_s(SOURCE)).fill(new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 1000), true) == 1000,
                "initial physical fluid owner");
        else ((net.minecraft.inventory.IInventory) world.func_175625_s(SOURCE)).func_70299_a(0, new ItemStack(net.minecraft.init.Items.field_151045_i, 3));
        // rebuild has to succeed before the arm can be operated. operator records the player who
        // drives it.
        GearTileEntity arm = (GearTileEntity) world.func_175625_s(ROOT); require(arm.rebuild(), "rotating arm forms"); arm.operator(player);
        // Switches the arm's ResourceTransfer setting to fluid through its settings tag and
        // applies it with configure.
        NBTTagCompound settings = arm.settings(); settings.func_74768_a("ResourceTransfer", ArmResource.FLUID.ordinal());
        arm.configure(settings); player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a); player.field_71069_bz.func_75142_b();
    }

    private static boolean run(WorldServer world, EntityPlayerMP player) throws Exception {
        // Stage 12 is terminal. After it, every call returns true without touching the world.
        if (stage == 12) return true;
        // Every later step works on the loaded controller, not on the raw tile at ROOT.
        GearTileEntity arm = ((GearTileEntity) world.func_175625_s(ROOT)).loadedController(); require(arm != null, "native arm owner");
        if (stage == 1) {
            // Waits for the click, at least 30 ticks, a released transaction lock and zero
            // progress, meaning the rotation has ended in the carried position.
            if (!clicked || ticks < 30 || ArmTransactions.locked(world, ROOT) || arm.progress() != 0) return false;
            // Capture has to leave a carried, non-materialized payload and air at SOURCE, so the
            // block has exactly one owner.
            require(arm.payload() != null && !arm.payload().materialized() && world.func_175623_d(SOURCE),
                    "rotated tank has one captured owner: " + arm.error());
            if (fixture < 2) {
                net.minecraftforge.fluids.capability.IFluidHandler input = arm.getCapability(
                        net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.DOWN);
                require(input != null, "mount fluid capability");
                FluidStack offered = new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 275);
                // A simulated fill has to report 275 while the carried snapshot still holds 1000
                // mB. The committed fill on the next lines raises it to 1275.
                require(input.fill(offered, false) == 275 && tank(arm.payload().view(arm).tiles.values().iterator().next()).getFluidAmount() == 1000,
                        "simulation keeps snapshot unchanged");
                require(input.fill(offered, true) == 275, "rotated tank receives through arm");
                require(tank(arm.payload().view(arm).tiles.values().iterator().next()).getFluidAmount() == 1275,
                        "committed fluid published in saved snapshot");
            }
            // Writes the controller to NBT and reads it back into the same tile. The operator is
            // restored and onLoad runs again, so the check covers save and load of a carried
            // payload.
            NBTTagCompound saved = arm.func_189515_b(new NBTTagCompound());
            arm.func_145839_a(saved); arm.operator(player); arm.onLoad();
            if (fixture < 2) require(tank(arm.payload().view(arm).tiles.values().iterator().next()).getFluidAmount() == 1275,
                    "reload keeps exactly one fluid owner");
            else require(((net.minecraft.inventory.IInventory) arm.payload().view(arm).tiles.values().iterator().next())
                    .func_70301_a(0).func_190916_E() == 3, "machine reload keeps exactly three diamonds");
            // Sends a block update with flags 3 so the client gets the new tile data that stage 2
            // checks.
            world.func_184138_a(ROOT, world.func_180495_p(ROOT), world.func_180495_p(ROOT), 3); stage = 2; ticks = 0; return false;
        } else if (stage == 10) {
            // At tick 40 this runs a neighbour update, without observers, for the conduit on each
            // arm tip. Mounts sit at ROOT and four blocks east of ROOT.
            if (ticks == 40) for (int i = 0; i < 2; i++) world.func_175685_c(ROOT.func_177965_g(i * 4).func_177984_a(),
                    world.func_180495_p(ROOT.func_177965_g(i * 4).func_177984_a()).func_177230_c(), false);
            if (ticks < 60) return false;
            for (int i = 0; i < 2; i++) {
                BlockPos mount = ROOT.func_177965_g(i * 4);
                GearTileEntity owner = ((GearTileEntity) world.func_175625_s(mount)).loadedController();
                require(com.evmevel.vehicle.TransferNetworkCompat.component(world.func_175625_s(mount.func_177981_b(2))),
                        "conduit still on the tip " + i);
                net.minecraftforge.fluids.capability.IFluidHandler input = owner.getCapability(
                        net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.DOWN);
                // Pushes 100 mB of water into each arm from below. A missing capability counts as
                // 0 accepted.
                int accepted = input == null ? 0 : input.fill(new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 100), true);
                // When nothing is accepted, gathers tip, conduit and arm details into the failure
                // message. Mount 0 carries the thermaldynamics duct and mount 1 the mekanism pipe.
                if (accepted <= 0) {
                    TileEntity pipe = world.func_175625_s(mount.func_177981_b(2));
                    TileEntity tipTile = world.func_175625_s(mount.func_177984_a());
                    net.minecraftforge.fluids.capability.IFluidHandler direct = pipe.getCapability(
                            net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.DOWN);
                    require(false, "arm delivers fluid into the conduit on its tip " + (i == 0 ? "thermaldynamics" : "mekanism")
                            + " error=" + owner.error()
                            + " tipExposes=" + tipTile.hasCapability(net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.UP)
                            + " tipClass=" + tipTile.getClass().getSimpleName()
                            + " conduitFace=" + (direct != null)
                            + " directFill=" + (direct == null ? -1 : direct.fill(new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 10), false))
                            + " input=" + (input != null)
                            + " " + pipeState(pipe));
                }
            }
            System.out.println("[examplemod] arm-foreign conduits PASS tip ducts and pipes stay native and receive fluid");
            // Starts the freeze check. Stage 11 then waits 10 ticks so the pending tile list can
            // be processed.
            freezeDuringTileTick(world, player);
            stage = 11; ticks = 0; return false;
        } else if (stage == 11) {
            if (ticks < 10) return false;
            TileEntity now = world.func_175625_s(FROZEN);
            // CopyWorld has to report FROZEN as frozen once the queued proxy has settled. The
            // message records what tile and block are there if it does not.
            require(CopyWorld.frozen(world, FROZEN), "frozen proxy installed after the pending tile list settles tile="
                    + (now == null ? "none" : now.getClass().getName() + " invalid=" + now.func_145837_r())
                    + " block=" + world.func_180495_p(FROZEN));
            // Publishing has to put back a real fluid tank tile at FROZEN.
            CopyWorld.publish(world, FROZEN);
            require(world.func_175625_s(FROZEN) != null
                    && world.func_175625_s(FROZEN).getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank"),
                    "published tank restores the native owner");
            System.out.println("[examplemod] arm-foreign freeze-during-tick PASS");
            System.out.println("[examplemod] arm-foreign PASS"); stage = 12; return true;
        }
        if (stage == 2) {
            // Waits for the client-side visual check and 20 more ticks before sending the arm back
            // with target(true).
            if (visual && ticks >= 20) { arm.target(true); stage = 3; ticks = 0; } return false;
        } else if (stage == 3 && arm.progress() == 1 && !ArmTransactions.locked(world, ROOT) && !ArmTransactions.locked(world, SOURCE)) {
            require(arm.payload() != null && arm.payload().materialized(), "reverse restores native tank");
            // After the return trip the block at SOURCE has to hold exactly what it carried: 1275
            // mB, or three diamonds.
            if (fixture < 2) require(tank(world.func_175625_s(SOURCE)).getFluidAmount() == 1275,
                    "native endpoint owns exactly 1275mB after reverse");
            else require(((net.minecraft.inventory.IInventory) world.func_175625_s(SOURCE)).func_70301_a(0).func_190916_E() == 3,
                    "native machine owns exactly three diamonds after reverse");
            System.out.println("[examplemod] arm-foreign case PASS size=" + (fixture % 2 == 0 ? "regular" : "Large")
                    + " real click asynchronous journals rotated fill simulation snapshot reload client fullness reverse exact fluid");
            // After fixture 3, runs the machine-block checks and sets up the two conduit arms,
            // then moves to stage 10.
            if (++fixture == 4) { com.evmevel.vehicle.MachineBlockChecks.run(world); conduits(world, player); stage = 10; ticks = 0; return false; }
            // Otherwise restarts from setup with the next fixture. clicked and visual are cleared
            // so the client repeats its click and render checks.
            stage = 0; ticks = 0; clicked = visual = false;
        } return false;
    }

    private static String pipeState(TileEntity pipe) {
        StringBuilder out = new StringBuilder();
        net.minecraftforge.fluids.capability.IFluidHandler up = pipe.getCapability(
                net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, EnumFacing.UP);
        // Reports whether the conduit exposes a fluid handler on its upper face, and a simulated
        // 10 mB fill there, with -1 when it has none.
        out.append(" upFace=").append(up != null).append(" upFill=").append(up == null ? -1
                : up.fill(new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 10), false));
        // Appends at most 300 characters of the conduit's saved NBT to keep the failure message
        // short.
        out.append(" nbt=").append(pipe.func_189515_b(new NBTTagCompound()).toString(), 0,
                Math.min(300, pipe.func_189515_b(new NBTTagCompound()).toString().length()));
        return out.toString();
    }

    /**
     * Five blocks west and north of ROOT, outside the box that conduits clears, so the frozen tank
     * is not overwritten.
     */
    private static final BlockPos FROZEN = ROOT.func_177982_a(-5, 0, -5);

    @SuppressWarnings("unchecked")
    private static void freezeDuringTileTick(WorldServer world, EntityPlayerMP player) throws Exception {
        net.minecraft.block.state.IBlockState tank = null;
        // The same registry scan as in setup, limited to the mekanism fluid tank class.
        search: for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c) {
            if (b.getRegistryName().func_110624_b().equals("mekanism"))
                for (int meta = 0; meta < 16; meta++) {
                    net.minecraft.block.state.IBlockState state;
                    try { state = b.func_176203_a(meta); } catch (RuntimeException unusedMeta) { continue; }
                    if (b.hasTileEntity(state)) { TileEntity candidate = b.createTileEntity(world, state);
                        if (candidate != null && candidate.getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank")) {
                            tank = state; break search; } }
                }
        }
        require(tank != null, "installed Mekanism fluid tank");
        world.func_180501_a(FROZEN.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new ItemStack(tank.func_177230_c(),
                1, tank.func_177230_c().func_176201_c(tank)));
        require(player.func_184614_ca().func_179546_a(player, world, FROZEN.func_177977_b(),
                net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS, "tank placement");
        player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // The tank has to hold 500 mB before freezing, so there is real content to move into the
        // proxy.
        require(tank(world.func_175625_s(FROZEN)).fill(new FluidStack(net.minecraftforge.fluids.FluidRegistry.WATER, 500), true) == 500, "tank holds fluid");
        // Mark the world as mid tile-tick so the freeze queues its proxy in the pending tile list.
        net.minecraftforge.fml.common.ObfuscationReflectionHelper.setPrivateValue(net.minecraft.world.World.class, world, true, "field_147481_N");
        TileEntity original = world.func_175625_s(FROZEN);
        // The flag is reset in finally, so the world is not left marked as mid tick-loop if freeze
        // throws.
        try { CopyWorld.freeze(world, FROZEN); } finally {
            net.minecraftforge.fml.common.ObfuscationReflectionHelper.setPrivateValue(net.minecraft.world.World.class, world, false, "field_147481_N"); }
        // Reads the world's pending-added tile list by reflection to find the proxy that freeze
        // queued.
        List<TileEntity> pending = (List<TileEntity>) net.minecraftforge.fml.common.ObfuscationReflectionHelper.getPrivateValue(
                net.minecraft.world.World.class, world, "field_147484_a");
        // Keeps the last pending entry at FROZEN as the proxy.
        TileEntity proxy = null; for (TileEntity candidate : pending) if (candidate.func_174877_v().equals(FROZEN)) proxy = candidate;
        // The original tank tile has to be gone from the chunk's map while the proxy waits, so no
        // two owners exist.
        require(proxy != null && world.func_175726_f(FROZEN).func_177434_r().get(FROZEN) != original,
                "detached tank is unmapped while its proxy is pending");
        // Puts the proxy into the chunk directly, and stage 11 then checks that it is treated as
        // frozen.
        world.func_175726_f(FROZEN).func_177426_a(FROZEN, proxy);
    }

    private static void conduits(WorldServer world, EntityPlayerMP player) throws Exception {
        // Each row holds a mod domain, a required class-name prefix and a required substring. The
        // empty substring for mekanism matches any name.
        String[][] kinds = { { "thermaldynamics", "cofh.thermaldynamics.duct.tiles.", "Fluid" },
                { "mekanism", "mekanism.common.tile.transmitter.TileEntityMechanicalPipe", "" } };
        // Clears a box that covers both mounts, x from −3 to +7 relative to ROOT. It puts stone
        // one layer below ROOT and air everywhere else.
        for (BlockPos pos : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -2, -3), ROOT.func_177982_a(7, 5, 3)))
            world.func_180501_a(pos, pos.func_177956_o() == ROOT.func_177956_o() - 1 ? Blocks.field_150348_b.func_176223_P()
                    : Blocks.field_150350_a.func_176223_P(), 2);
        for (int index = 0; index < kinds.length; index++) {
            // Mounts are four blocks apart on the east axis, and the tip is two blocks above each
            // mount, on top of the two-block arm.
            String[] kind = kinds[index]; BlockPos mount = ROOT.func_177965_g(index * 4);
            BlockPos tip = mount.func_177981_b(2);
            player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new ItemStack(GearRegistry.GEAR_SWING_ARM, 2));
            for (BlockPos support : new BlockPos[] { mount.func_177977_b(), mount })
                require(player.func_184614_ca().func_179546_a(player, world, support,
                        net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS,
                        "arm for " + kind[0]);
            net.minecraft.block.state.IBlockState conduit = null;
            search: for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c)
                if (b.getRegistryName().func_110624_b().equals(kind[0]))
                    for (int meta = 0; meta < 16; meta++) {
                        net.minecraft.block.state.IBlockState state;
                        try { state = b.func_176203_a(meta); } catch (RuntimeException unusedMeta) { continue; }
                        if (!b.hasTileEntity(state)) continue; TileEntity tile = b.createTileEntity(world, state);
                        String name = tile == null ? "" : tile.getClass().getName();
                        // A candidate has to match the prefix and substring and also be recognised
                        // by TransferNetworkCompat as a network component.
                        if (name.startsWith(kind[1]) && name.contains(kind[2])
                                && com.evmevel.vehicle.TransferNetworkCompat.component(tile)) { conduit = state; break search; }
                    }
            require(conduit != null, "installed " + kind[0] + " fluid conduit");
            player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new ItemStack(conduit.func_177230_c(), 1,
                    conduit.func_177230_c().func_176201_c(conduit)));
            require(player.func_184614_ca().func_179546_a(player, world, mount.func_177984_a(),
                    net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS,
                    "ordinary conduit placement on the arm tip");
            IBlockState placed = world.func_180495_p(tip); TileEntity tile = world.func_175625_s(tip);
            require(com.evmevel.vehicle.TransferNetworkCompat.component(tile), "conduit placed on the tip " + placed);
            GearTileEntity arm = (GearTileEntity) world.func_175625_s(mount); require(arm.rebuild(), "arm forms under " + kind[0]);
            arm.operator(player); NBTTagCompound s = arm.settings(); s.func_74768_a("ResourceTransfer", ArmResource.FLUID.ordinal());
            // discover has to return null, so a conduit on the tip is not taken as a payload and
            // stays in the world.
            arm.configure(s); require(ArmPayload.discover(arm.loadedController(), player) == null, "conduit on the tip is not captured " + kind[0]);
            require(world.func_180495_p(tip) == placed && world.func_175625_s(tip) == tile, "conduit stays in place " + kind[0]);
            // Only the pipe mount also gets a mekanism tank on top of its conduit, placed on the
            // tip's upper face.
            if (index == 1) {
                net.minecraft.block.state.IBlockState tank = null;
                tankSearch: for (net.minecraft.block.Block b : net.minecraft.block.Block.field_149771_c)
                    if (b.getRegistryName().func_110624_b().equals("mekanism"))
                        for (int meta = 0; meta < 16; meta++) {
                            net.minecraft.block.state.IBlockState state;
                            try { state = b.func_176203_a(meta); } catch (RuntimeException unusedMeta) { continue; }
                            if (b.hasTileEntity(state)) { TileEntity candidate = b.createTileEntity(world, state);
                                if (candidate != null && candidate.getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank")) {
                                    tank = state; break tankSearch; } }
                        }
                require(tank != null, "installed Mekanism fluid tank destination");
                player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new ItemStack(tank.func_177230_c(),
                        1, tank.func_177230_c().func_176201_c(tank)));
                require(player.func_184614_ca().func_179546_a(player, world, tip,
                        net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f) == EnumActionResult.SUCCESS,
                        "pipe destination tank");
            }
            // Neighbour updates at the mount and at the block above it let the arm and conduit see
            // each other before stage 10 tests delivery.
            world.func_175685_c(mount, world.func_180495_p(mount).func_177230_c(), true);
            world.func_175685_c(mount.func_177984_a(), world.func_180495_p(mount.func_177984_a()).func_177230_c(), true);
            player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        }
    }

    private static BufferedImage renderTank(Minecraft mc, TileEntity tile) {
        // A 128×128 framebuffer with a depth buffer, the same size the pixel comparison loops
        // over.
        net.minecraft.client.shader.Framebuffer frame = new net.minecraft.client.shader.Framebuffer(128, 128, true);
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        // Saves and resets both matrix stacks and sets an orthographic box of ±0.7 across and ±4
        // in depth, which frames a single block centred at the origin.
        GlStateManager.func_179130_a(-.7, .7, -.7, .7, -4, 4); GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try {
            // Clears to a fixed dark colour so the empty and filled renders differ only where the
            // renderer draws.
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179082_a(.1f, .15f, .2f, 1); GlStateManager.func_179086_m(16640);
            mc.field_71460_t.func_175072_h();
            GlStateManager.func_179114_b(20, 1, 0, 0); GlStateManager.func_179114_b(30, 0, 1, 0);
            net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer<TileEntity> renderer =
                    net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
            // The offset of −0.5 centres the block on the origin. The render uses partial tick 0,
            // no destroy stage and full alpha.
            require(renderer != null, "installed native tank TESR"); renderer.func_192841_a(tile, -.5, -.5, -.5, 0, -1, 1);
            return net.minecraft.util.ScreenShotHelper.func_186719_a(128, 128, frame);
        } finally {
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888);
            frame.func_147608_a(); mc.func_147110_a().func_147610_a(true);
        }
    }

    private ArmForeignLiveChecks() {}
}
