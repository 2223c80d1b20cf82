/*
 * Runs a staged live check of the Maxwell drive in a running client with its integrated server,
 * advancing a little on each call to tick. tick returns false while it waits and true once the
 * final shutdown capture is done. A failed check throws IllegalStateException from require, which
 * stops the run. The static stage and ticks fields hold progress between calls, and next moves to
 * a new stage and resets ticks, so every wait is counted from the start of its stage. World
 * changes and server-side reads run as lambdas on the server and are awaited through their
 * Futures, while client-side steps aim, click and operate the drive dialog.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.File;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.common.Loader;

/**
 * All state is static, so a run assumes one sequence per process and starts from stage 0.
 */
final class MaxwellDriveLiveChecks {
    /**
     * Anchor of the fixture: the core is placed against the block under it, the size-3 drive is
     * assembled here, and both galleries are built relative to it.
     */
    private static final BlockPos ROOT = new BlockPos(24, 100, 24);
    /**
     * The size-9 drive is assembled here, and stage 7 reads its settings.
     */
    private static final BlockPos LARGE = ROOT.func_177965_g(26);
    /**
     * Block the player must hit, on its NORTH face, in stages 2 and 4.
     */
    private static final BlockPos CONTACT = LARGE.func_177965_g(8).func_177981_b(7);
    /**
     * Spot where the fluid duct is placed before the large drive forms, so setup can check that it
     * connects afterwards.
     */
    private static final BlockPos DUCT = LARGE.func_177982_a(-1, 4, 5);
    /**
     * Lever position that setWirelessSource turns into the channel-513 transmitter.
     */
    private static final BlockPos TRANSMITTER = ROOT.func_177982_a(-3, 0, 3);
    /**
     * X and Z are the player's teleport target: centred on CONTACT in x and 2.5 blocks before its
     * centre in z, so the 4-block ray cast in stages 2 and 4 can reach the face.
     */
    private static final double X = CONTACT.func_177958_n() + 0.5D;
    private static final double Z = CONTACT.func_177952_p() - 2.5D;
    /**
     * Four camera shots taken in stage 1 once the fixture has settled.
     */
    private static final LiveGallery GALLERY = new LiveGallery("shot_maxwell", ROOT)
            .shot("assembly-front", 5.5D, 2.4D, -4.5D, 32.0F, 18.0F)
            .shot("scaled-front", 30.5D, 2.9D, -15.0D, 0.0F, 0.0F)
            .shot("scaled-inlets", 20.0D, 7.0D, -8.0D, -37.0F, 21.0F)
            .shot("afterburner-rear", 1.5D, 0.0D, 7.4D, 180.0F, 0.0F);
    /**
     * Uses the same pose as "afterburner-rear" so the nozzle is captured again after the wireless
     * signal is off.
     */
    private static final LiveGallery SHUTDOWN = new LiveGallery("shot_maxwell", ROOT)
            .shot("inactive-nozzle", 1.5D, 0.0D, 7.4D, 180.0F, 0.0F);
    /**
     * Null until the first stage-0 call submits setup; later calls poll it.
     */
    private static Future<?> setup;
    private static int stage;
    private static int ticks;
    /**
     * Burn counter read in stage 9; stage 10 requires it to be unchanged.
     */
    private static int shutdownBurnUnits;
    /**
     * Server snapshot {world time, fuel, burn micro-units} taken when stage 8 first sees full
     * throttle; null until then.
     */
    private static long[] placedBurnStart;

    private MaxwellDriveLiveChecks() {
    }

    /**
     * Stages 0 and 1 build the fixture and take the gallery, 2 to 6 click the drive and operate
     * its dialog, 7 waits for the settings to persist, 8 measures fuel burn, 9 and 10 check that
     * burn stops, and 11 takes the shutdown shot.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Nothing runs until the client player, the client world and the server all exist.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) {
            return false;
        }
        // On the first call this sets up the client and submits setup; later calls return false
        // until it finishes, and get then rethrows any failure from setup.
        if (stage == 0) {
            if (setup == null) {
                mc.field_71474_y.field_74334_X = 65.0F;
                mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
                mc.func_193033_an().func_191788_b();
                setup = mc.func_71401_C().func_152344_a(() -> setup(mc));
                return false;
            }
            if (!setup.isDone()) {
                return false;
            }
            setup.get();
            next(1);
        }
        if (stage == 1) {
            // Waits 35 calls after setup so the world can settle before the gallery shots.
            if (ticks < 35) {
                ticks++;
                return false;
            }
            if (!GALLERY.tick(mc, output)) {
                return false;
            }
            mc.field_71474_y.field_74319_N = false;
            prepareClick(mc, ItemStack.field_190927_a);
            next(2);
            return false;
        }
        // Applies from stage 2 on: each stage must finish within 400 calls, and the failure
        // message includes game mode, held item, position and screen for diagnosis.
        require(++ticks < 400, "stage=" + stage + " ticks=" + ticks
                + " mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca()
                + " pos=" + mc.field_71439_g.func_180425_c() + " screen=" + mc.field_71462_r);
        // Stage 2 clicks with an empty hand and stage 4 with the configurizer; dialog later
        // requires both to open the same container type.
        if (stage == 2 || stage == 4) {
            boolean configurizer = stage == 4;
            if (!readyToClick(mc, configurizer)) {
                return false;
            }
            Vec3d eye = mc.field_71439_g.func_174824_e(1.0F);
            RayTraceResult ray = mc.field_71441_e.func_147447_a(eye,
                    eye.func_178787_e(mc.field_71439_g.func_70676_i(1.0F).func_186678_a(4.0D)), false, false, false);
            // Proves the teleport and aim line up with the large drive's contact block, not some
            // other block.
            require(ray != null && CONTACT.equals(ray.func_178782_a()) && ray.field_178784_b == EnumFacing.NORTH,
                    "aim reaches the large drive member");
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, ray.func_178782_a(),
                    ray.field_178784_b, ray.field_72307_f, EnumHand.MAIN_HAND);
            // Moves to 3 or 5, where the dialog opened by this click is checked.
            next(stage + 1);
            return false;
        }
        // prepareClick is queued without waiting; stage 4 polls readyToClick until the
        // configurizer state reaches the client.
        if (stage == 3 && dialog(mc) != null) {
            capture(mc, output, "engine-dialog");
            mc.field_71439_g.func_71053_j();
            prepareClick(mc, new ItemStack(ModItems.CONFIGURIZER));
            next(4);
            return false;
        }
        // Left clicks step activation Disabled, Redstone ON, Redstone OFF and back to Disabled,
        // and right clicks walk the same cycle in reverse.
        if (stage == 5 && dialog(mc) != null) {
            GuiNavigationTable gui = dialog(mc);
            click(gui, 21, 0);
            require(gui.control(1) instanceof RedstoneActivationButton && gui.control(16) == null,
                    "one shared activation selector includes polarity");
            activation(gui, "Disabled");
            click(gui, 1, 0);
            activation(gui, "Redstone ON");
            click(gui, 1, 0);
            activation(gui, "Redstone OFF");
            click(gui, 1, 0);
            activation(gui, "Disabled");
            click(gui, 1, 1);
            activation(gui, "Redstone OFF");
            click(gui, 1, 1);
            activation(gui, "Redstone ON");
            click(gui, 1, 1);
            activation(gui, "Disabled");
            click(gui, 1, 1);
            require(gui.control(9).field_146126_j.equals("Signal: Digital"),
                    "shared Redstone pane opens in digital mode");
            // The stage ends with signal at Analog and activation at Redstone OFF, which stage 7
            // then waits to see persisted.
            click(gui, 9, 0);
            require(gui.control(9).field_146126_j.equals("Signal: Analog"),
                    "left click selects analog mode");
            click(gui, 9, 1);
            require(gui.control(9).field_146126_j.equals("Signal: Digital"),
                    "right click selects previous signal mode");
            click(gui, 9, 0);
            activation(gui, "Redstone OFF");
            next(6);
            return false;
        }
        // Model and sound use the same rule: left selects the next entry, right the previous, and
        // both wrap around.
        if (stage == 6 && dialog(mc) != null) {
            GuiNavigationTable gui = dialog(mc);
            capture(mc, output, "redstone-dialog");
            click(gui, 20, 0);
            require(gui.control(94) != null && gui.control(94).field_146126_j.equals("Model: Classic"),
                    "Engine pane offers the drive model");
            click(gui, 94, 0);
            require(gui.control(94).field_146126_j.equals("Model: Exposed Bell"),
                    "left click selects the next model");
            click(gui, 94, 1);
            require(gui.control(94).field_146126_j.equals("Model: Classic"),
                    "right click selects the previous model");
            click(gui, 94, 1);
            require(gui.control(94).field_146126_j.equals("Model: Armored Bell"),
                    "right click wraps to the last model");
            require(gui.control(95).field_146126_j.equals("Sound: Rocket"),
                    "Engine pane offers the engine sound");
            click(gui, 95, 0);
            require(gui.control(95).field_146126_j.equals("Sound: Sci-Fi"),
                    "left click selects the next sound");
            // Two right clicks from Sci-Fi reach Off through Rocket, and one more wraps back to
            // Sci-Fi, so the checks cover a three-entry cycle.
            click(gui, 95, 1);
            click(gui, 95, 1);
            require(gui.control(95).field_146126_j.equals("Sound: Off")
                    && !gui.control(99).field_146124_l, "right click selects Off, which disables preview");
            click(gui, 95, 1);
            require(gui.control(95).field_146126_j.equals("Sound: Sci-Fi"),
                    "right click wraps to Sci-Fi");
            // Preview is disabled only while the sound is Off; after returning to Sci-Fi it is
            // clicked on, and the drags below must not turn it off.
            click(gui, 99, 0);
            // Each of controls 96 to 98 ends at 15, matching the tone, rumble and volume values
            // stage 7 waits for.
            for (int id = 96; id <= 98; id++) {
                dragSoundSlider(gui, id);
            }
            require(gui.control(99).field_146126_j.equals("Preview: On"),
                    "dragging preserves sound preview");
            // Stage 7 then waits for the large drive's fuel to read 0; the final PASS line reports
            // this as the purge.
            click(gui, 93, 0);
            next(7);
            return false;
        }
        // Polls the client's copy of the large drive until every setting from stages 5 and 6 has
        // arrived, bounded only by the 400-call limit.
        if (stage == 7 && mc.field_71441_e.func_175625_s(LARGE) instanceof TileEntityConstructor) {
            TileEntityConstructor engine = (TileEntityConstructor) mc.field_71441_e.func_175625_s(LARGE);
            if (engine.maxwellFuel() != 0 || !engine.screenSettings().redstone || !engine.driveSettings().inverted
                    || !engine.driveSettings().levels || engine.driveSettings().model != 2
                    || engine.driveSettings().sound != 2 || engine.driveSettings().tone != 15
                    || engine.driveSettings().rumble != 15 || engine.driveSettings().volume != 15) {
                return false;
            }
            mc.field_71439_g.func_71053_j();
            // Runs on the server and waits, so a failed require in setWirelessSource surfaces
            // here.
            mc.func_71401_C().func_152344_a(() -> setWirelessSource(mc)).get();
            next(8);
            return false;
        }
        // Begins only after the client sees the small drive at active level 15, then samples the
        // server every 5 calls until at least 200 world ticks have passed.
        if (stage == 8 && ticks > 12) {
            TileEntityConstructor engine = (TileEntityConstructor) mc.field_71441_e.func_175625_s(ROOT);
            if (engine.maxwellActiveLevel() != 15) {
                return false;
            }
            if (placedBurnStart == null) {
                placedBurnStart = mc.func_71401_C().func_175586_a(() -> placedBurn(mc)).get();
                return false;
            }
            if (ticks % 5 != 0) {
                return false;
            }
            long[] current = mc.func_71401_C().func_175586_a(() -> placedBurn(mc)).get();
            long elapsed = current[0] - placedBurnStart[0];
            if (elapsed < 200L) {
                return false;
            }
            long perTick = MaxwellEngine.burnMicroUnits(engine.structureWidth(), 15, 1.0D);
            // Whole fuel units count as 1,000,000 micro-units each, plus the change in the partial
            // counter. For example, a start of (100, 300000) and a current reading of (99, 800000)
            // give 1,000,000 + 800,000 − 300,000 = 1,500,000.
            long used = (placedBurnStart[1] - current[1]) * 1_000_000L + current[2] - placedBurnStart[2];
            // Usage must match elapsed ticks times the per-tick rate to within one tick's burn,
            // which allows for the sample falling between ticks.
            require(current[1] < placedBurnStart[1] && Math.abs(used - elapsed * perTick) <= perTick,
                    "placed Maxwell burns its sized full-load amount each real server tick at full signal; elapsed="
                            + elapsed + " burn micro-units=" + used + " per tick=" + perTick);
            System.out.println("[evmevel][reprolab] maxwell-block-burn PASS native placed core,"
                    + " wireless throttle, " + elapsed + " world ticks, "
                    + placedBurnStart[1] + " -> " + current[1] + " mB");
            // Turns the wireless transmitter off on the server; stage 9 waits for the client to
            // see the drive go inactive.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer w = player(mc).func_71121_q();
                ((TileEntityRedstoneChannel) w.func_175625_s(TRANSMITTER)).setLocalOn(false);
            }).get();
            next(9);
            return false;
        }
        if (stage == 9 && ticks > 12) {
            TileEntityConstructor engine = (TileEntityConstructor) mc.field_71441_e.func_175625_s(ROOT);
            if (engine.maxwellActiveLevel() != 0) {
                return false;
            }
            // Baseline burn counter, taken only after the client sees activity 0.
            shutdownBurnUnits = mc.func_71401_C().func_175586_a(() -> inactiveBurnUnits(mc)).get();
            next(10);
            return false;
        }
        // After more than 15 further calls, an unchanged counter shows that no fuel burned while
        // the signal was off.
        if (stage == 10 && ticks > 15) {
            require(mc.func_71401_C().func_175586_a(() -> inactiveBurnUnits(mc)).get() == shutdownBurnUnits,
                    "wireless off stops fuel burn on the server");
            next(11);
            return false;
        }
        if (stage == 11 && SHUTDOWN.tick(mc, output)) {
            System.out.println("[evmevel][reprolab] maxwell-drive PASS ordinary/Configurator member clicks, activation, signal, model and sound both directions, persisted polarity, model and sound, purge, wireless off stops active visuals and burn, world captures");
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread through the Future stored in setup. The order matters: the small
     * drive forms, the duct is placed, and only then does the large drive form, so the duct's
     * reconnection is tested.
     */
    private static void setup(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        MaxwellRuntimeChecks.run(world);
        // Turning off doDaylightCycle and fixing the time keeps lighting the same across captures.
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        world.func_72877_b(6_000L);
        world.func_72912_H().func_76084_b(false);
        player.func_71033_a(GameType.CREATIVE);
        // Lays one floor layer under both drives, from ROOT offset (-7, -1, -10) to LARGE offset
        // (14, -1, 18).
        for (BlockPos p : BlockPos.func_177980_a(ROOT.func_177982_a(-7, -1, -10),
                LARGE.func_177982_a(14, -1, 18))) {
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        }
        ItemStack core = new ItemStack(
                Block.func_149684_b("evmevel:longburn_drive_core"));
        player.field_70177_z = EnumFacing.SOUTH.func_185119_l();
        // Places the core through ordinary item use against the block under ROOT, checking the
        // normal placement path.
        require(LiveGallery.place(world, player, core, ROOT.func_177977_b(), EnumFacing.UP, 0.5F, 0.5F, 0.5F),
                "ordinary Core item placement");
        TileEntityConstructor base = MaxwellRuntimeChecks.assemble(world, ROOT, 3, EnumFacing.NORTH, 0, 0);
        TileEntity duct = placeFluiduct(world);
        TileEntityConstructor large = MaxwellRuntimeChecks.assemble(world, LARGE, 9, EnumFacing.NORTH, 0, 0);
        // placeFluiduct returns null when the duct mod is absent, so this check is skipped.
        if (duct != null) {
            require(world.func_175625_s(DUCT) == duct && connected(duct),
                    "already placed Thermal Fluiduct reconnects on formation");
            System.out.println("[evmevel][reprolab] maxwell-fluiduct-formation PASS same existing duct connects to newly formed inlet");
        }
        for (TileEntityConstructor engine : new TileEntityConstructor[] {base, large}) {
            // Fills each drive to 13/20 of capacity; a capacity of 8000 gives 5200, and the fill
            // must accept all of it.
            int part = engine.maxwellCapacity() * 13 / 20;
            require(MaxwellRuntimeChecks.inlet(engine, EnumFacing.NORTH)
                    .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), part), true) == part,
                    "gallery fixture fills the formed front inlet to 65%");
        }
        base.configureMachine(new NavigationScreenSettings(-1, false, 1, true, false),
                new int[0], false, 127, 0, ChannelList.EMPTY);
        // setWirelessSource later replaces this block under ROOT with the floor block before the
        // drive switches to the wireless channel.
        world.func_180501_a(ROOT.func_177977_b(), Blocks.field_150451_bX.func_176223_P(), 3);
    }

    /**
     * Finds the duct state by scanning registered blocks of the "thermaldynamics" namespace,
     * trying metadata 0 to 15 and skipping values that throw. It creates a tile entity only to
     * inspect its class name, and the labelled break leaves both loops at the first basic fluid
     * duct.
     */
    private static TileEntity placeFluiduct(WorldServer world) {
        if (!Loader.isModLoaded("thermaldynamics")) {
            return null;
        }
        IBlockState state = null;
        blockLoop:
        for (Block block : Block.field_149771_c) {
            if (!"thermaldynamics".equals(block.getRegistryName().func_110624_b())) {
                continue;
            }
            for (int meta = 0; meta < 16; meta++) {
                IBlockState candidate;
                try {
                    candidate = block.func_176203_a(meta);
                } catch (RuntimeException invalidMeta) {
                    continue;
                }
                TileEntity tile = candidate.func_177230_c().hasTileEntity(candidate)
                        ? block.createTileEntity(world, candidate) : null;
                if (tile != null && tile.getClass().getName().contains("TileDuctFluid$Basic$")) {
                    state = candidate;
                    break blockLoop;
                }
            }
        }
        // Once the mod is loaded, failing to find the duct is an error rather than a skip.
        require(state != null, "Thermal Fluiduct registry entry");
        world.func_180501_a(DUCT, state, 3);
        TileEntity pipe = world.func_175625_s(DUCT);
        // The duct must start disconnected, or the later reconnect check would prove nothing.
        require(pipe != null && pipe.getClass().getName().contains("TileDuctFluid") && !connected(pipe),
                "preplaced Fluiduct begins disconnected");
        return pipe;
    }

    /**
     * Reads the connection type on the EAST side through reflection; any value other than NONE
     * counts as connected. A reflection failure becomes IllegalStateException.
     */
    private static boolean connected(TileEntity duct) {
        try {
            return !((Enum<?>) duct.getClass().getMethod("getVisualConnectionType", int.class)
                    .invoke(duct, EnumFacing.EAST.func_176745_a())).name().equals("NONE");
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Cannot inspect the Thermal Fluiduct connection", failed);
        }
    }

    /**
     * Server side: sets the transmitter and the drive to channel 513 and requires both the channel
     * level and the drive's thrust to read 15 before stage 8 measures burn.
     */
    private static void setWirelessSource(Minecraft mc) {
        WorldServer world = player(mc).func_71121_q();
        TileEntityConstructor engine = (TileEntityConstructor) world.func_175625_s(ROOT);
        world.func_180501_a(ROOT.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        Block lever = Block.func_149684_b("evmevel:small_power_lever");
        world.func_180501_a(TRANSMITTER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        world.func_180501_a(TRANSMITTER, lever.func_176223_P()
                .func_177226_a((IProperty) BlockIndustrialLever.FLOOR, true), 3);
        TileEntityRedstoneChannel transmitter = (TileEntityRedstoneChannel) world.func_175625_s(TRANSMITTER);
        transmitter.setRedstoneChannel(513);
        transmitter.setLocalOn(true);
        engine.setRedstoneChannels(ChannelList.of(513));
        require(RedstoneChannels.level(world, ROOT, 513) == 15
                && engine.maxwellThrustLevel(false) == 15,
                "placed power lever delivers full wireless throttle to the drive");
    }

    /**
     * Server side: requires fuel left with zero activity and thrust, then returns the
     * MaxwellBurnMicro entry from the compound the tile fills.
     */
    private static int inactiveBurnUnits(Minecraft mc) {
        TileEntityConstructor engine =
                (TileEntityConstructor) player(mc).func_71121_q().func_175625_s(ROOT);
        require(engine.maxwellFuel() > 0 && engine.maxwellActiveLevel() == 0
                && engine.maxwellThrustLevel(false) == 0,
                "fuel remains with zero authoritative throttle and activity");
        return engine.func_189515_b(new NBTTagCompound())
                .func_74762_e("MaxwellBurnMicro");
    }

    /**
     * Returns {world time, fuel, MaxwellBurnMicro}; stage 8 relies on this order.
     */
    private static long[] placedBurn(Minecraft mc) {
        WorldServer world = player(mc).func_71121_q();
        TileEntityConstructor engine = (TileEntityConstructor) world.func_175625_s(ROOT);
        require(engine.maxwellActiveLevel() == 15 && engine.formed(),
                "world ticks the placed formed drive at full throttle");
        return new long[] {
                world.func_82737_E(),
                engine.maxwellFuel(),
                engine.func_189515_b(new NBTTagCompound())
                        .func_74762_e("MaxwellBurnMicro")};
    }

    /**
     * Queued on the server without waiting: it resets game mode, hotbar slot, hands and position,
     * then teleports the player to X, Z with yaw and pitch 0. readyToClick polls the client until
     * all of these have arrived.
     */
    private static void prepareClick(Minecraft mc, ItemStack held) {
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP player = player(mc);
            player.func_71033_a(GameType.SURVIVAL);
            player.field_71071_by.field_70461_c = 0;
            player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
            player.field_71075_bZ.field_75101_c = true;
            player.field_71075_bZ.field_75100_b = true;
            player.func_71016_p();
            player.func_70095_a(false);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            player.field_71069_bz.func_75142_b();
            player.field_71135_a.func_147364_a(X, CONTACT.func_177956_o() + 0.5D - player.func_70047_e(),
                    Z, 0.0F, 0.0F);
        });
    }

    /**
     * Waits at least 10 calls, then requires slot 0, the expected held item, and a position within
     * 0.01 of the teleport target, so the click comes from the pose the ray check expects.
     */
    private static boolean readyToClick(Minecraft mc, boolean configurizer) {
        return ticks >= 10
                && !mc.field_71442_b.func_78758_h()
                && mc.field_71439_g.field_71071_by.field_70461_c == 0
                && mc.field_71439_g.field_71075_bZ.field_75100_b
                && mc.field_71439_g.func_70092_e(X, CONTACT.func_177956_o() + 0.5D - mc.field_71439_g.func_70047_e(), Z)
                < 0.01D
                && (configurizer ? mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER
                : mc.field_71439_g.func_184614_ca().func_190926_b());
    }

    /**
     * Returns null while waiting; once the screen is open, a container of any other type is an
     * error rather than a wait.
     */
    private static GuiNavigationTable dialog(Minecraft mc) {
        if (ticks < 10 || !(mc.field_71462_r instanceof GuiNavigationTable)) {
            return null;
        }
        GuiNavigationTable gui = (GuiNavigationTable) mc.field_71462_r;
        require(gui.field_147002_h instanceof ContainerMaxwellDrive,
                "both click paths open the dedicated Maxwell container");
        return gui;
    }

    private static void activation(GuiNavigationTable gui, String value) {
        require(gui.control(1).field_146126_j.equals("Activation: " + value),
                "activation is " + value);
    }

    /**
     * Presses at the control's centre; a button at x 100 with width 150 is clicked at x 175.
     */
    private static void click(GuiNavigationTable gui, int id, int button) throws Exception {
        GuiButton control = gui.control(id);
        require(control != null, "missing Maxwell dialog control " + id);
        gui.func_73864_a(control.field_146128_h + control.field_146120_f / 2,
                control.field_146129_i + control.field_146121_g / 2, button);
    }

    /**
     * Presses 4 pixels inside the left edge, drags to the middle and then to the right end, and
     * checks that the value follows the mouse. With left 104 and right 246, the middle is 175 and
     * the expected value is round(15 × 71 / 142) = 8. After release at the right end, a redraw at
     * the left edge must leave the value at 15.
     */
    private static void dragSoundSlider(GuiNavigationTable gui, int id) throws Exception {
        GuiSlider slider = (GuiSlider) gui.control(id);
        int left = slider.field_146128_h + 4;
        int right = slider.field_146128_h + slider.field_146120_f - 4;
        int y = slider.field_146129_i + slider.field_146121_g / 2;
        gui.func_73864_a(left, y, 0);
        for (int x : new int[] {(left + right) / 2, right}) {
            gui.func_146273_a(x, y, 0, 50L);
            gui.func_73863_a(x, y, 0.0F);
            int expected = (int) Math.round(15.0D * (x - left) / (right - left));
            require(gui.control(id) == slider && slider.getValueInt() == expected,
                    "held sound slider " + id + " follows mouse to " + expected);
        }
        gui.func_146286_b(right, y, 0);
        gui.func_73863_a(left, y, 0.0F);
        require(slider.getValueInt() == 15,
                "released sound slider " + id + " stays in place");
    }

    /**
     * Writes shot_maxwell-<name>.png into the output directory.
     */
    private static void capture(Minecraft mc, File output, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(output, "shot_maxwell-" + name + ".png"));
    }

    /**
     * Uses the first player in the server list, which assumes a single-player session.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Resetting ticks here starts every stage's waits and its 400-call limit from zero.
     */
    private static void next(int phase) {
        stage = phase;
        ticks = 0;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Maxwell live: " + message);
        }
    }
}
