/*
 * Runs a staged live check of the APU that alternates between the client and the integrated
 * server, one stage per group of calls to tick. The caller is expected to call tick repeatedly; it
 * returns false until every stage has passed, then true. Server-side work (ground setup, state
 * checks, switching off, building the craft) is handed to the server as a task whose Future is
 * kept in pending, and the next calls only wait for it. All progress lives in static fields: the
 * stage number, a tick counter that restarts when each task finishes, positions found during
 * setup, and readings saved for later comparison.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockAPU;
import com.evmevel.blocks.BlockBattery;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.ports.ResourcePortTile;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAPU;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.File;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;

/** Live checks for the APU: fuel inlet, fuel to RF, level transmitters, the run mode dialog
 *  and recharging a Battery Module while carried on a craft. */
final class ApuLiveChecks {
    /**
     * The APU is placed at GROUND and the craft is built around CRAFT, 30 blocks further along z;
     * the cleared area covers both.
     */
    private static final BlockPos GROUND = new BlockPos(260, 150, 200);
    private static final BlockPos CRAFT = new BlockPos(260, 150, 230);
    /**
     * Set as the APU's RF and fuel channels at the end of ground; stage 1 requires both channel
     * levels to be above zero.
     */
    private static final int RF_CHANNEL = 701;
    private static final int FUEL_CHANNEL = 702;

    /**
     * Future of the latest server task; while it is set and not done, tick returns without doing
     * anything else.
     */
    private static Future<?> pending;
    private static int stage;
    /**
     * Counts calls since the last server task finished; each stage waits for its own threshold and
     * a count of 2000 fails the check.
     */
    private static int ticks;
    /**
     * Fuel read in stage 1 just before switching off; stage 2 requires the fuel to be unchanged.
     */
    private static int fuelBefore;
    /**
     * Battery Module charge saved once the craft is assembled; stage 5 requires a higher value.
     */
    private static int chargeBefore;
    private static BlockPos apu;
    private static BlockPos battery;
    private static EntityGroundVehicle craft;
    /**
     * Rack position relative to the scan origin, used to find the rack in the craft's view after
     * assembly.
     */
    private static BlockPos rackLocal;
    private static LiveGallery gallery;

    private ApuLiveChecks() {}

    /**
     * Returns false to ask for another call and true once the gallery finishes; every failed
     * require surfaces as an exception from this method. It waits without counting ticks until the
     * player, the client world and the integrated server all exist.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
        if (pending != null) {
            if (!pending.isDone()) return false;
            // get rethrows any failure from the server task, so a require that fails on the server
            // stops the check here.
            pending.get();
            pending = null;
            // Resetting ticks makes every stage's wait count from the moment the server work
            // finished.
            ticks = 0;
        }
        // Pre-increment: the 2000th call since the last reset fails.
        require(++ticks < 2000, "timeout");
        mc.field_71474_y.field_82881_y = false;

        if (stage == 0) {
            pending = mc.func_71401_C().func_152344_a(() -> ground(mc));
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Sixty ticks give the running APU time to burn fuel, push RF and send its levels
            // before the checks below.
            if (ticks < 60) return false;
            IBlockState state = mc.field_71441_e.func_180495_p(apu).func_185899_b(mc.field_71441_e, apu);
            require(state.func_177229_b(BlockAPU.RUNNING), "active front model reaches the client");
            // The running fan sprite must hold exactly 24 frames.
            require(mc.func_147117_R().func_110572_b("evmevel:blocks/apu/fan_running")
                    .func_110970_k() == 24, "all 24 supplied fan frames stitched");
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = player(mc).func_71121_q();
                TileEntityAPU tile = (TileEntityAPU) w.func_175625_s(apu);
                TileEntityBattery store = (TileEntityBattery) w.func_175625_s(battery);
                System.out.println("[evmevel] apu ground fuel=" + tile.fuel() + " energy=" + tile.energy()
                        + " battery=" + store.stored() + " running=" + tile.running()
                        + " rfLevel=" + RedstoneChannels.level(w, RF_CHANNEL)
                        + " fuelLevel=" + RedstoneChannels.level(w, FUEL_CHANNEL));
                // The APU was given exactly 1000 fuel, so anything below 1000 shows it has burned
                // some.
                require(tile.running() && tile.fuel() < 1000, "the APU burns fuel while running: " + tile.fuel());
                require(store.stored() > 0, "RF leaves the bottom into a Battery Block: " + store.stored());
                require(RedstoneChannels.level(w, RF_CHANNEL) > 0
                        && RedstoneChannels.level(w, FUEL_CHANNEL) > 0,
                        "RF and fuel levels are transmitted");
                fuelBefore = tile.fuel();
                // Mode 3 switches the APU off.
                tile.configure(3, tile.receiveChannels(), tile.rfChannels(), tile.fuelChannels());
            });
            stage = 2;
            return false;
        }
        if (stage == 2) {
            if (ticks < 30) return false;
            require(!mc.field_71441_e.func_180495_p(apu).func_185899_b(mc.field_71441_e, apu)
                    .func_177229_b(BlockAPU.RUNNING), "idle front model reaches the client");
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = player(mc).func_71121_q();
                TileEntityAPU tile = (TileEntityAPU) w.func_175625_s(apu);
                // fuelBefore was read just before mode 3 was set, so any change here means fuel
                // burned after switching off.
                require(tile.fuel() == fuelBefore && !tile.running(), "Off stops the generator: "
                        + fuelBefore + " -> " + tile.fuel());
                // Opens GUI id 35 at the APU; stage 3 waits until a GuiAPU is on screen.
                player(mc).openGui(EvmeVel.instance, 35,
                        w, apu.func_177958_n(), apu.func_177956_o(), apu.func_177952_p());
            });
            stage = 3;
            return false;
        }
        if (stage == 3) {
            // ticks keeps counting while waiting, so a dialog that never opens still runs into the
            // timeout.
            if (!(mc.field_71462_r instanceof GuiAPU)) return false;
            GuiAPU gui = (GuiAPU) mc.field_71462_r;
            if (ticks < 10) return false;
            // The screenshot is written before any click, so it shows the dialog in the Off state.
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                    mc.func_147110_a()), "png", new File(output, "apu-dialog.png"));
            GuiButton run = null;
            // Finds the run-mode button by id 30; if several match, the last one wins.
            for (GuiButton b : gui.buttonList()) if (b.field_146127_k == 30) run = b;
            require(run != null && run.field_146126_j.equals("Run: Off"),
                    "dialog shows the run mode: " + (run == null ? null : run.field_146126_j));
            // Off, left to Always, right back to Off, then left again leaves Always selected,
            // which stage 4 expects the server to hold as mode 0.
            gui.click(run, 0);
            require(run.field_146126_j.equals("Run: Always"), "left click selects the next mode");
            gui.click(run, 1);
            require(run.field_146126_j.equals("Run: Off"), "right click selects the previous mode");
            gui.click(run, 0);
            stage = 4;
            return false;
        }
        if (stage == 4) {
            // The ten-tick wait gives the last click time to reach the server before the mode is
            // checked there.
            if (ticks < 10) return false;
            mc.field_71439_g.func_71053_j();
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = player(mc).func_71121_q();
                TileEntityAPU tile = (TileEntityAPU) w.func_175625_s(apu);
                require(tile.mode() == 0, "the dialog's mode reaches the server: " + tile.mode());
                // The craft is built in the same server task once the mode check passes.
                vehicle(mc);
            });
            stage = 5;
            return false;
        }
        if (stage == 5) {
            // Eighty ticks let the carried APU run and charge the module before it is read.
            if (ticks < 80) return false;
            pending = mc.func_71401_C().func_152344_a(() -> {
                // After assembly the rack lives in the craft's view, so it is found there by its
                // local position.
                TileEntityModuleRack rack =
                        (TileEntityModuleRack) craft.view.func_175625_s(rackLocal);
                int charge = ModuleBatteryData.energy(
                        rack.getStackInSlot(0));
                System.out.println("[evmevel] apu vehicle battery "
                        + chargeBefore + " -> " + charge);
                require(charge > chargeBefore,
                        "a carried, running APU recharges the Battery Module: "
                                + chargeBefore + " -> " + charge);
            });
            // The carried shot's z offset is 230 − 200 + 4.5 = 34.5 from GROUND, which puts the
            // camera 4.5 blocks past CRAFT.
            gallery = new LiveGallery("apu", GROUND)
                    .shot("placed", -1.5, -0.020000000000000018, 2.5, 225.0F, 20.0F)
                    .shot("carried", -1.5, -0.020000000000000018,
                            CRAFT.func_177952_p() - GROUND.func_177952_p() + 4.5, 248.0F, 12.0F);
            stage = 6;
            return false;
        }
        // In stage 6 the method keeps returning false until the gallery finishes; only then is the
        // pass line printed.
        if (stage == 6 && !gallery.tick(mc, output)) return false;
        System.out.println("[evmevel] apu PASS inlet state, fuel to RF out of the bottom, level transmitters, Off,"
                + " dialog run mode both ways, carried battery recharge");
        return true;
    }

    /**
     * Runs on the server: clears the area, lays a floor, places a Battery Block and the APU on top
     * of it, connects and fuels the inlet, then sets the run mode and channels.
     */
    private static void ground(Minecraft mc) {
        EntityPlayerMP p = player(mc);
        WorldServer w = p.func_71121_q();
        p.func_71033_a(GameType.CREATIVE);
        p.field_71075_bZ.field_75100_b = true;
        p.func_71016_p();
        // Covers x 254 to 272, y 146 to 158 and z 194 to 244, removing every non-air block so
        // earlier runs leave nothing behind.
        for (BlockPos at : BlockPos.func_177980_a(GROUND.func_177982_a(-6, -4, -6), CRAFT.func_177982_a(12, 8, 14))) {
            if (!w.func_175623_d(at)) w.func_175698_g(at);
        }
        // A stone floor at y 147 across the same x and z range, one block below the battery.
        for (BlockPos at : BlockPos.func_177980_a(GROUND.func_177982_a(-6, -3, -6), CRAFT.func_177982_a(12, -3, 14))) {
            w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // The battery sits directly under GROUND, so the APU placed on its top face lands at
        // GROUND and its bottom output feeds the battery.
        battery = GROUND.func_177977_b();
        w.func_180501_a(battery, Block.func_149684_b("evmevel:battery_block")
                .func_176223_P().func_177226_a(BlockBattery.FACING, EnumFacing.NORTH), 2);
        ((TileEntityBattery) w.func_175625_s(battery)).place(EnumFacing.UP);
        // Stand south of the APU looking north at it, so the placed fan faces the player.
        p.field_71135_a.func_147364_a(GROUND.func_177958_n() + 0.5, GROUND.func_177956_o(),
                GROUND.func_177952_p() + 3.5, 180.0F, 30.0F);
        // Setting the yaw directly as well makes the facing check below depend on this value and
        // not on when the teleport is applied.
        p.field_70177_z = 180.0F;
        Block block =
                Block.func_149684_b("evmevel:apu");
        p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(block));
        // Uses the APU item on the centre of the battery's top face, with the hit point at 0.5,
        // 1.0, 0.5.
        require(p.func_184614_ca()
                .func_179546_a(p, w, battery, EnumHand.MAIN_HAND,
                        EnumFacing.UP, 0.5F, 1.0F, 0.5F) == EnumActionResult.SUCCESS,
                "APU placed");
        p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        apu = GROUND;
        // Flushed so the APU's tile entity is in place before it is fetched and cast.
        DeferredTileLoad.flush(w);
        TileEntityAPU tile = (TileEntityAPU) w.func_175625_s(apu);
        require(w.func_180495_p(apu).func_177229_b(BlockAPU.FACING)
                == EnumFacing.SOUTH, "fan faces the player: "
                + w.func_180495_p(apu).func_177229_b(BlockAPU.FACING));
        // The inlet is checked once before the port exists, to prove it starts unconnected, and
        // again after the port is placed.
        tile.checkInlet();
        require(!tile.inletConnected(), "inlet starts unconnected");
        // The Fluid Port goes on the inlet side and is turned to face back toward the APU with the
        // opposite face.
        w.func_180501_a(apu.func_177972_a(tile.inletFace()),
                Block.func_149684_b("evmevel:fluid_port").func_176223_P(), 3);
        ((ResourcePortTile) w.func_175625_s(apu.func_177972_a(tile.inletFace())))
                .place(tile.inletFace().func_176734_d());
        DeferredTileLoad.flush(w);
        TileEntity tank = w.func_175625_s(apu.func_177972_a(tile.inletFace()));
        tile.checkInlet();
        require(tile.inletConnected(), "a Fluid Port beside the Fluid Port In connects it: port=" + tank
                + " capability=" + (tank != null && tank.hasCapability(
                        CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                        tile.inletFace().func_176734_d())));
        // Fuel must be offered only on the inlet face; the opposite face must return no fluid
        // handler.
        IFluidHandler inlet =
                tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, tile.inletFace());
        require(inlet != null && tile.getCapability(CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                tile.inletFace().func_176734_d()) == null,
                "only the Fluid Port In takes fuel");
        // A real fill of 1000 fuel must be taken whole; the water fill only simulates and must
        // accept 0.
        require(inlet.fill(new FluidStack(
                MaxwellRuntimeChecks.testFuel(), 1000), true) == 1000,
                "inlet accepts Maxwell fuel");
        require(inlet.fill(new FluidStack(
                FluidRegistry.WATER, 100), false) == 0, "inlet refuses water");
        // Mode 0 with no receive channels starts the APU, with RF on 701 and fuel on 702.
        tile.configure(0, ChannelList.EMPTY, ChannelList.of(RF_CHANNEL), ChannelList.of(FUEL_CHANNEL));
    }

    private static void vehicle(Minecraft mc) {
        EntityPlayerMP p = player(mc);
        WorldServer w = p.func_71121_q();
        // A 5×5 stone deck one block below CRAFT.
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            w.func_180501_a(CRAFT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
        }
        Block wheel = null;
        // Takes the first registered block that is a BlockWheel.
        for (Block block : Block.field_149771_c) {
            if (block instanceof BlockWheel) {
                wheel = block;
                break;
            }
        }
        // Wheels two blocks below CRAFT at three corners of the deck: (0,0), (4,0) and (4,4).
        for (BlockPos at : new BlockPos[] {CRAFT.func_177982_a(0, -2, 0), CRAFT.func_177982_a(4, -2, 0),
                CRAFT.func_177982_a(4, -2, 4)}) {
            w.func_180501_a(at, wheel.func_176223_P(), 2);
        }
        w.func_180501_a(CRAFT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        ModBlocks.PILOT_SEAT.func_180633_a(w, CRAFT, w.func_180495_p(CRAFT), p,
                new ItemStack(ModBlocks.PILOT_SEAT));
        w.func_180501_a(CRAFT.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
        BlockPos rack = CRAFT.func_177982_a(2, 0, 0);
        w.func_180501_a(rack, Block.func_149684_b("evmevel:module_rack")
                .func_176223_P(), 2);
        ItemStack module =
                new ItemStack(ModItems.BATTERY_MODULE);
        // The module is given 2500 energy for real, not simulated, before it goes into rack slot
        // 0.
        ModuleBatteryData.receive(module, 2500, false);
        require(((TileEntityModuleRack) w.func_175625_s(rack)).insertModule(0, module, true),
                "a quarter-charged Battery Module installs");
        // A second, unconfigured APU at (3, 0, 2) from CRAFT that gets 1000 fuel through its
        // inlet.
        BlockPos carried = CRAFT.func_177982_a(3, 0, 2);
        w.func_180501_a(carried, Block.func_149684_b("evmevel:apu")
                .func_176223_P(), 2);
        DeferredTileLoad.flush(w);
        TileEntityAPU tile = (TileEntityAPU) w.func_175625_s(carried);
        require(((IFluidHandler) tile.getCapability(
                CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY,
                tile.inletFace())).fill(new FluidStack(
                MaxwellRuntimeChecks.testFuel(), 1000), true) == 1000, "fuel the carried APU");
        VehicleScan scan = new VehicleScan(w, CRAFT);
        // At most 300 scan steps with a budget of 128 each; the loop stops early once step reports
        // completion.
        for (int i = 0; i < 300 && !scan.step(128); i++) {}
        require(scan.result != null, "craft scan " + scan.error);
        rackLocal = rack.func_177973_b(scan.origin);
        try {
            craft = VehicleTransfer.assemble(w, scan.result, scan.origin, p);
        } catch (Exception failure) {
            // Assembly failures are rethrown unchecked so the server task fails and get in tick
            // reports it.
            throw new IllegalStateException("APU craft assembly", failure);
        }
        // The APU must still be found, as a TileEntityAPU, at its position relative to the scan
        // origin inside the craft.
        require(craft != null && craft.view.func_175625_s(carried.func_177973_b(scan.origin))
                instanceof TileEntityAPU, "the APU rides on the craft");
        chargeBefore = ModuleBatteryData.energy(
                ((TileEntityModuleRack) craft.view.func_175625_s(rackLocal)).getStackInSlot(0));
    }

    private static EntityPlayerMP player(Minecraft mc) {
        // Takes the first player in the server's player list.
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void require(boolean ok, String message) {
        // The current stage is put in every failure message.
        if (!ok) throw new IllegalStateException("apu stage=" + stage + " " + message);
    }
}
