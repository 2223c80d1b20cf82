/*
 * Drives a scripted in-game scenario, one step per client tick. The scenario builds a small
 * vehicle near a fixed position, edits its controller through real dialogs and packets, and writes
 * it to a chip. It then copies the chip through a copy controller, converts the build into a
 * moving vehicle and parks it again, throwing IllegalStateException on any broken expectation.
 * tick is the only entry point: it advances a stage counter, and work that touches server blocks
 * or tiles is handed to the server and awaited with get(). Static fields carry results between
 * stages, such as the written chip, its decoded design, the copy target and the vehicle's id and
 * weight, so stages must run in their fixed order. Helper methods build the fixture and run
 * heavier server-side checks: chip codec and access-card rules, copy-size refusals, a programmer
 * preview and a rotation cost measurement.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.copier.CopyControllerTile;
import com.evmevel.copier.CopyPlan;
import com.evmevel.copier.CopyTransactions;
import com.evmevel.items.ModItems;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.programmer.ProgrammerContainer;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.programmer.client.GuiProgrammer;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleMounts;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleSeatSettings;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleTransferRuntimeChecks;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

/**
 * Holds only static state that is never reset, so it runs one scenario per class load; once done
 * is set, every later tick call returns true at once.
 */
final class VehicleDesignRuntimeChecks {

    /**
     * Anchor of the whole fixture: every other position is derived from it. Its chunk coordinate
     * is 320 >> 4 = 20 on both x and z.
     */
    private static final BlockPos BASE = new BlockPos(320, 121, 320);
    /**
     * Controller position; every controller lookup, both preview requests and the player's return
     * position use it.
     */
    private static final BlockPos CONTROL = BASE.func_177981_b(2);
    /**
     * Neighbour of CONTROL holding the data-chip slot; the blank chip placed there in setup is
     * read back as the written Vehicle Chip.
     */
    private static final BlockPos CHIP = CONTROL.func_177978_c();
    /**
     * Neighbour of CONTROL holding the access-card slot that gates conversion; the mount dialog
     * and all card-swap checks target it.
     */
    private static final BlockPos CARD = CONTROL.func_177976_e();
    /**
     * Copy controller site, inside the box that setup clears, so positions checked for emptiness
     * around it start empty.
     */
    private static final BlockPos COPY = BASE.func_177965_g(30);

    /**
     * Current step of the state machine in tick; the order is 0, 1, 2, 21, 22, 23, 3, 4, 5, 6, 7,
     * 8.
     */
    private static int stage;
    /**
     * Calls spent in the current stage; every stage change resets it to 0, so both the ticks > N
     * waits and the 1200 timeout apply per stage.
     */
    private static int ticks;
    private static boolean done;
    /**
     * Controller busy flag sampled right after the first preview request in setup; stage 4
     * requires it was true while the flag itself has since cleared.
     */
    private static boolean sawBusy;
    /**
     * Latched true once any stage-7 poll sees the vehicle's transfer in progress; the final
     * stage-7 pass requires it.
     */
    private static boolean sawTransfer;
    /**
     * Splits stage 7 into two passes: false until the large chip is placed in the carried screen,
     * then true so the stage waits for client sync and runs its final checks.
     */
    private static boolean insertedLarge;
    /**
     * Weight read from the carried controller in stage 7; stage 8 requires the parked controller
     * to match it within 1.0E-9.
     */
    private static double carriedWeight;
    /**
     * Unique id of the converted vehicle, used on the client side to find the same entity among
     * loaded ones.
     */
    private static UUID craftId;
    /**
     * Vehicle Chip read from the CHIP slot; reused as copy source, programmer input, base for the
     * large stage-7 chip and the programmer preview.
     */
    private static ItemStack written;
    /**
     * Corner where the queued copy must place the design; computed in prepareCopy and checked in
     * stage 6.
     */
    private static BlockPos target;
    /**
     * Decoded from written; the reference for codec, exact-match, fit and status-render checks.
     */
    private static VehicleStructure design;
    /**
     * Created just before screen conversion starts; after the transfer, stage 7 asserts it reports
     * reuse and closes it.
     */
    private static VehicleTransferRuntimeChecks.PreparationAudit preparationAudit;

    private VehicleDesignRuntimeChecks() {
    }

    /**
     * Prefixes the current stage and tick count, so a failure message shows which step failed and
     * how long it had waited.
     */
    private static void require(boolean options, String text) {
        if (!options) {
            throw new IllegalStateException("vehicle-design stage=" + stage + " ticks=" + ticks + ": " + text);
        }
    }

    private static WorldServer world(Minecraft minecraft) {
        return minecraft.func_71401_C().func_71218_a(0);
    }

    /**
     * Takes the first player in the server's list; the scenario assumes exactly one, and get(0)
     * throws IndexOutOfBoundsException if there is none.
     */
    private static EntityPlayerMP actor(Minecraft minecraft) {
        return minecraft.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Looks up a block by registry name in the evmevel namespace; for example "vehicle_controller"
     * becomes "evmevel:vehicle_controller".
     */
    private static Block block(String name) {
        return Block.func_149684_b("evmevel:" + name);
    }

    /**
     * Casts the tile at CONTROL; if a different tile type sits there the cast throws, which is why
     * stage 8 checks the type before calling this.
     */
    private static TileEntityVehicleController controller(Minecraft minecraft) {
        return (TileEntityVehicleController) world(minecraft).func_175625_s(CONTROL);
    }

    /**
     * Reads a field by reflection; getDeclaredField only sees fields declared on the object's
     * exact class, so an inherited field throws NoSuchFieldException. Stage 1 reaches the dialog's
     * vehicleName text box this way.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Places a chip slot when chip is true and an access-card slot otherwise, with FACING set to
     * side; used for the controller's mounts, the six-face loop and the copy controller's chip
     * input.
     */
    private static void mount(WorldServer world, BlockPos at, EnumFacing side, boolean chip) {
        world.func_180501_a(at, block(chip ? "data_chip_slot" : "access_card_slot").func_176223_P()
                .func_177226_a(BlockTokenSlot.FACING, side), 2);
    }

    /**
     * Builds the fixture on the server side: a cleared, floored area, three gears under a deck,
     * the controller with its chip and card slots, a seat, an engine, a stocked chest and a screen
     * holding a journal chip. It ends by requesting the controller preview that stage 1 expects
     * open. Runs once from stage 0.
     */
    private static void setup(Minecraft minecraft) throws Exception {
        WorldServer server = world(minecraft);
        EntityPlayerMP player = actor(minecraft);
        player.func_184210_p();
        // Creative mode is set here; chipFitRefusals later clears one capability flag temporarily
        // to get a non-creative refusal, then restores it.
        player.func_71033_a(GameType.CREATIVE);
        player.field_71075_bZ.field_75100_b = true;
        player.func_71016_p();
        // Calls the world once per chunk coordinate around BASE (320 >> 4 = 20): x from 19 to 23,
        // z from 19 to 21. The box cleared next has corners at 316 and 365 on x and 316 and 335 on
        // z, which fall in chunks 19 to 22 and 19 to 20.
        for (int x = -1; x < 4; x++) {
            for (int z = -1; z < 3; z++) {
                server.func_72964_e((BASE.func_177958_n() >> 4) + x, (BASE.func_177952_p() >> 4) + z);
            }
        }
        // Clears the full box from BASE-(4,2,4) to BASE+(45,10,15), covering both the vehicle site
        // and the copy site, so every later emptiness check starts from empty space.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -2, -4), BASE.func_177982_a(45, 10, 15))) {
            server.func_175698_g(at);
        }
        // Lays a single floor layer one below BASE, spanning -4 to 10 and -4 to 5 around it, under
        // the vehicle site only.
        for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(10, -1, 5))) {
            server.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
        }
        // Picks the first registered telescopic gear that is not the non-wheeled subtype, so the
        // choice depends on registry order; require fails the run if none exists.
        Block gear = null;
        for (Block candidate : Block.field_149771_c) {
            if (candidate instanceof BlockTelescopicLandingGear && !(candidate instanceof BlockNonWheeledLandingGear)) {
                gear = candidate;
                break;
            }
        }
        require(gear != null, "gear registered");
        // Three gears at offsets 0, 3 and 6 from BASE span the 7-block deck; each tile is
        // configured right after placement.
        for (int x : new int[] {0, 3, 6}) {
            server.func_180501_a(BASE.func_177965_g(x), gear.func_176223_P(), 2);
            TileEntityLandingGear tile = (TileEntityLandingGear) server.func_175625_s(BASE.func_177965_g(x));
            tile.configure(0, 0, 0, 0);
        }
        // A 7 by 2 deck one layer above the gears; with them it forms the body that the
        // controller's scan captures.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 2; z++) {
                server.func_180501_a(BASE.func_177982_a(x, 1, z), Blocks.field_150339_S.func_176223_P(), 2);
            }
        }
        // initializeControls runs right after placement, before the seat, slots and preview that
        // depend on the controller.
        server.func_180501_a(CONTROL, block("vehicle_controller").func_176223_P(), 2);
        controller(minecraft).initializeControls();

        BlockPos seat = BASE.func_177982_a(3, 2, 0);
        server.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        ModBlocks.PILOT_SEAT.func_180633_a(server, seat, server.func_180495_p(seat), player,
                new ItemStack(ModBlocks.PILOT_SEAT));
        ((TileEntityPilotSeat) server.func_175625_s(seat)).setTaxiMode(false);
        // The chest receives a single stack of 11 items; chipAndSecurity later requires the
        // chest's Items list in the design to hold exactly one entry.
        server.func_180501_a(BASE.func_177982_a(6, 2, 0), block("impulse_engine").func_176223_P(), 2);
        server.func_180501_a(BASE.func_177982_a(5, 2, 1), Blocks.field_150486_ae.func_176223_P(), 2);
        ((TileEntityChest) server.func_175625_s(BASE.func_177982_a(5, 2, 1))).func_70299_a(
                7, new ItemStack(Items.field_151045_i, 11));
        // This screen is found by block class in stage 7 and by this same position in stage 8.
        BlockPos screen = BASE.func_177982_a(1, 2, 1);
        server.func_180501_a(screen, block("programmable_diagonal_half_screen").func_176223_P(), 2);
        TileEntityAnimatedScreenSelector display =
                (TileEntityAnimatedScreenSelector) server.func_175625_s(screen);
        display.setSurfaceTexture(0, -4);
        // A journal chip with damage 3 titled "Carried Journal" goes into the screen's own chip
        // reader; stage 7 requires that title to survive capture into the vehicle.
        ItemStack journal = new ItemStack(ModItems.DATA_CHIP, 1, 3);
        ChipJournal.write(journal, true, "Carried Journal", new String[] {"Reader ownership survives capture"});
        display.ownedChipReader().func_70299_a(0, journal);

        // The chip slot faces NORTH and the card slot WEST; the blank Vehicle Chip in the chip
        // slot is what the controller later writes into.
        mount(server, CHIP, EnumFacing.NORTH, true);
        mount(server, CARD, EnumFacing.WEST, false);
        ItemStack blank = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(blank);
        ((TileEntityTokenSlot) server.func_175625_s(CHIP)).func_70299_a(0, blank);
        // Puts the player 3 blocks from the controller's centre before the preview request, so the
        // dialog stage 1 expects opens for them.
        player.func_70634_a(CONTROL.func_177958_n() + 0.5D, CONTROL.func_177956_o() + 0.5D, CONTROL.func_177952_p() - 3.0D);
        VehicleService.previewController(player, CONTROL);
        // Sampled immediately, while the preview's scan may still be running; stage 4 needs this
        // to have been true.
        sawBusy = controller(minecraft).converting;
    }

    /**
     * Advances the scenario by at most one stage per call and returns true only once every stage
     * passed. Each stage waits its own tick count or polls a condition and returns false until it
     * holds. Failed checks and wrapped exceptions escape to the caller.
     */
    static boolean tick(final Minecraft minecraft, File output) throws Exception {
        if (done) {
            return true;
        }
        ticks++;
        // Per-stage timeout: because ticks resets on each advance, no single stage may wait 1200
        // calls.
        require(ticks < 1200, "timed out");
        // After 40 ticks of settling, setup runs on the server and get() blocks this thread until
        // it completes.
        if (stage == 0 && ticks > 40) {
            minecraft.func_71401_C().func_152344_a(() -> {
                try {
                    setup(minecraft);
                    return;
                } catch (Exception e) {
                    // Checked exceptions from setup are wrapped because the task lambda cannot
                    // throw them; the failure then surfaces through get().
                    throw new IllegalStateException(e);
                }
            }).get();
            stage = 1;
            ticks = 0;
            return false;
        }
        // Stage 1 requires the preview dialog to be open and types the name into its vehicleName
        // box, so the name travels through the real editor packets.
        if (stage == 1 && ticks > 50) {
            require(minecraft.field_71462_r != null, "controller dialog opened");
            GuiTextField name = (GuiTextField) field(minecraft.field_71462_r, "vehicleName");
            VehicleTaxiRuntimeChecks.type(minecraft, name, "Test Shuttle");
            stage = 2;
            ticks = 0;
            return false;
        }
        // Stage 2 closes the dialog and asks the server to open GUI id 22 at CARD for the player.
        if (stage == 2 && ticks > 35) {
            minecraft.func_147108_a(null);
            minecraft.func_71401_C().func_152344_a(() -> {
                actor(minecraft).openGui(EvmeVel.instance, 22,
                        world(minecraft), CARD.func_177958_n(), CARD.func_177956_o(), CARD.func_177952_p());
            }).get();
            stage = 21;
            ticks = 0;
            return false;
        }
        // Stage 21 polls until the token-slot dialog is on screen, then clicks inside it and
        // presses buttons 4, 5 and 6; stage 22 checks their effect on the server.
        if (stage == 21 && ticks > 15) {
            if (!(minecraft.field_71462_r instanceof GuiTokenSlot)) {
                return false;
            }
            GuiTokenSlot mount = (GuiTokenSlot) minecraft.field_71462_r;
            mount.func_73864_a(mount.getGuiLeft() + 152, mount.getGuiTop() + 90, 0);
            VehicleTaxiRuntimeChecks.button(minecraft, 4);
            VehicleTaxiRuntimeChecks.button(minecraft, 5);
            VehicleTaxiRuntimeChecks.button(minecraft, 6);
            stage = 22;
            ticks = 0;
            return false;
        }
        if (stage == 22 && ticks > 25) {
            // Wait until the mount settings sent from the dialog have reached the server tile.
            boolean ready = minecraft.func_71401_C().<Boolean>func_175586_a(() -> {
                TileEntityTokenSlot slot = (TileEntityTokenSlot) world(minecraft).func_175625_s(CARD);
                // Expected result of those clicks: allowed mask 2, base height 1, tilt 1, tilt
                // direction 1 and behaviour 0. Past 160 ticks the error also reports the open
                // container class and window id.
                boolean applied = slot.effectiveAllowed() == 2 && slot.getBaseHeight() == 1
                        && slot.getBaseTilt() == 1 && slot.getTiltDirection() == 1 && slot.behavior == 0;
                if (!applied && ticks > 160) {
                    throw new IllegalStateException("mount packet timeout mask=" + slot.effectiveAllowed()
                            + " height=" + slot.getBaseHeight() + " tilt=" + slot.getBaseTilt()
                            + " direction=" + slot.getTiltDirection() + " behavior=" + slot.behavior
                            + " container=" + actor(minecraft).field_71070_bA.getClass().getSimpleName()
                            + " window=" + actor(minecraft).field_71070_bA.field_75152_c);
                }
                return applied;
            }).get();
            // Not applied yet: return and poll again next tick without resetting ticks.
            if (!ready) {
                return false;
            }
            // Once applied, a screenshot is taken, the client screen closes and the preview is
            // requested again so stage 23 finds the controller dialog.
            VehicleTaxiRuntimeChecks.screenshot(minecraft, output, "shot_vehicle_access_mount.png");
            minecraft.field_71439_g.func_71053_j();
            minecraft.func_71401_C().func_152344_a(() -> {
                VehicleService.previewController(actor(minecraft), CONTROL);
            }).get();
            stage = 23;
            ticks = 0;
            return false;
        }
        if (stage == 23 && ticks > 35) {
            // Stage 23 waits until a screen is open and it is no longer the token-slot dialog,
            // then presses button 92.
            if (minecraft.field_71462_r == null || minecraft.field_71462_r instanceof GuiTokenSlot) {
                return false;
            }
            VehicleTaxiRuntimeChecks.button(minecraft, 92);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3 && ticks > 25) {
            VehicleTaxiRuntimeChecks.button(minecraft, 32);
            stage = 4;
            ticks = 0;
            return false;
        }
        // Stage 4 checks on the server that name, security and card mask persisted, and that busy
        // was seen but is neither still set nor saved as VehicleConverting. The shape, weight,
        // version and completeness values must also be stored.
        if (stage == 4 && ticks > 35) {
            minecraft.func_71401_C().func_152344_a(() -> {
                TileEntityVehicleController c = controller(minecraft);
                require(c.vehicleName.equals("Test Shuttle") && c.security
                        && ((TileEntityTokenSlot) world(minecraft).func_175625_s(CARD)).effectiveAllowed() == 2,
                        "actual name/security/card packets persist");
                require(sawBusy && !c.converting && !c.func_189515_b(new NBTTagCompound()).func_74764_b("VehicleConverting"),
                        "busy synchronized separately from durable tile data");
                require(c.shape != null && c.shape.bits.length == 54,
                        "bounded shape persisted");
                require(c.vehicleWeight > 0.0D && c.vehicleWeightVersion == 1 && !c.vehicleWeightIncomplete,
                        "scan stores complete informational weight");
                // A fresh tile loaded from the saved compound proves the settings and shape bits
                // survive a save/load cycle, not just live in memory.
                TileEntityVehicleController reload = new TileEntityVehicleController();
                reload.func_145839_a(c.func_189515_b(new NBTTagCompound()));
                require(reload.security && reload.vehicleName.equals(c.vehicleName)
                        && Arrays.equals(reload.shape.bits, c.shape.bits), "settings/preview reload");
            }).get();
            VehicleTaxiRuntimeChecks.screenshot(minecraft, output, "shot_vehicle_design_security.png");
            // Buttons 90 and 31 are pressed after the screenshot; stage 5 then waits 70 ticks
            // before reading the chip slot.
            VehicleTaxiRuntimeChecks.button(minecraft, 90);
            VehicleTaxiRuntimeChecks.button(minecraft, 31);
            stage = 5;
            ticks = 0;
            return false;
        }
        // Stage 5 runs the chip and security checks and then prepares the copy controller in one
        // server task, so the copy uses the freshly read chip and design.
        if (stage == 5 && ticks > 70) {
            VehicleTaxiRuntimeChecks.screenshot(minecraft, output, "shot_vehicle_design_controller.png");
            minecraft.func_71401_C().func_152344_a(() -> {
                try {
                    chipAndSecurity(minecraft);
                    prepareCopy(minecraft);
                    return;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            minecraft.func_147108_a(null);
            stage = 6;
            ticks = 0;
            return false;
        }
        // Stage 6 polls until the copy controller is idle, then requires no error, an exact match
        // of the design at target and an empty block beside COPY.
        if (stage == 6 && ticks > 40) {
            final AtomicBoolean finished = new AtomicBoolean();
            minecraft.func_71401_C().func_152344_a(() -> {
                CopyControllerTile owner = (CopyControllerTile) world(minecraft).func_175625_s(COPY);
                if (owner.busy()) {
                    return;
                }
                require(owner.error.isEmpty(), "queued chip copy: " + owner.error);
                require(design.matchesExact(world(minecraft), target), "exact installed blocks and stored inventory from chip");
                require(world(minecraft).func_175623_d(COPY.func_177974_f()), "chip source needs no input Surface");
                finished.set(true);
            }).get();
            if (!finished.get()) {
                return false;
            }
            // With the copy verified, the player returns near the controller and the matching card
            // (damage 1) goes back in. Conversion then starts via screenMode 1, with
            // preparationAudit created just before so it observes that preparation.
            minecraft.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(minecraft);
                player.func_70634_a(CONTROL.func_177958_n() + 0.5D, CONTROL.func_177956_o() + 0.5D,
                        CONTROL.func_177952_p() - 3.0D);
                ((TileEntityTokenSlot) world(minecraft).func_175625_s(CARD)).func_70299_a(0,
                        new ItemStack(ModItems.ACCESS_CARD, 1, 1));
                preparationAudit = new VehicleTransferRuntimeChecks.PreparationAudit();
                VehicleService.screenMode(player, CONTROL, null, 1);
                require(controller(minecraft).converting, "screen conversion publishes native busy state");
            }).get();
            stage = 7;
            ticks = 0;
            return false;
        }
        // Stage 7 runs two server passes: the first puts a large chip into the carried screen and
        // returns; after the client shows that chip, the second finishes the checks and parks the
        // vehicle.
        if (stage == 7) {
            if (insertedLarge) {
                // The large chip must have reached the client copy of the vehicle before continuing.
                boolean synchronizedChip = false;
                // Checks every console cell of the client-side vehicle with craftId; the flag
                // keeps the result of the last console cell seen, and a 48_000-byte
                // OpaquePreviewPayload there means the chip reached the client.
                for (Entity entity : minecraft.field_71441_e.field_72996_f) {
                    if (entity instanceof EntityGroundVehicle && entity.func_110124_au().equals(craftId)) {
                        EntityGroundVehicle client = (EntityGroundVehicle) entity;
                        if (client.view != null) {
                            for (VehicleStructure.Cell cell : client.structure.cells) {
                                if (cell.state.func_177230_c() instanceof BlockDiagonalHalfConsole) {
                                    TileEntityAnimatedScreenSelector screen =
                                            (TileEntityAnimatedScreenSelector) client.view.func_175625_s(cell.pos);
                                    ItemStack chip = screen.ownedChipReader().func_70301_a(0);
                                    synchronizedChip = chip.func_77942_o()
                                            && chip.func_77978_p().func_74770_j("OpaquePreviewPayload").length == 48_000;
                                }
                            }
                        }
                    }
                }
                if (!synchronizedChip) {
                    return false;
                }
            }
            final AtomicBoolean ready = new AtomicBoolean();
            minecraft.func_71401_C().func_152344_a(() -> {
                // Only a loaded vehicle with a controller whose distance value to BASE is below
                // 400.0 counts; others are ignored.
                for (EntityGroundVehicle craft : VehicleLookup.loaded(world(minecraft))) {
                    if (craft.structure != null && craft.structure.controller() != null
                            && craft.func_70092_e(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p()) < 400.0D) {
                        // While the transfer is running the pass returns without setting ready, so
                        // the next tick polls again.
                        sawTransfer |= craft.transferInProgress;
                        if (craft.transferInProgress) {
                            return;
                        }
                        TileEntityVehicleController carried =
                                (TileEntityVehicleController) craft.view.func_175625_s(craft.structure.controller().pos);
                        require(carried.security && carried.shape != null && carried.vehicleName.equals("Test Shuttle")
                                && carried.vehicleWeight > 0.0D, "real assembly carries name security and shape");
                        // First pass: replaces the carried screen's journal chip with a copy of
                        // written carrying 48_000 random bytes from seed 28. It then persists the
                        // vehicle's signals and records craftId; a vehicle with no console cell
                        // fails the run.
                        if (!insertedLarge) {
                            for (VehicleStructure.Cell cell : craft.structure.cells) {
                                if (cell.state.func_177230_c() instanceof BlockDiagonalHalfConsole) {
                                    TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)
                                            craft.view.func_175625_s(cell.pos);
                                    require(ChipJournal.title(screen.ownedChipReader().func_70301_a(0)).equals("Carried Journal"),
                                            "capture lost embedded chip");
                                    ItemStack copiedChip = written.func_77946_l();
                                    byte[] opaque = new byte[48_000];
                                    new Random(28L).nextBytes(opaque);
                                    copiedChip.func_77978_p().func_74773_a("OpaquePreviewPayload", opaque);
                                    screen.ownedChipReader().func_70299_a(0, copiedChip);
                                    craft.signals.persist();
                                    insertedLarge = true;
                                    craftId = craft.func_110124_au();
                                    return;
                                }
                            }
                            throw new IllegalStateException("carried screen missing");
                        }
                        // Second pass: records the weight for stage 8 and checks the transfer was
                        // seen busy and the audit reports reuse. It then takes the carried card
                        // out, confirms that blocks conversion, and calls screenMode 0 on the
                        // carried controller.
                        carriedWeight = carried.vehicleWeight;
                        require(sawTransfer, "real asynchronous transfer remains visibly busy through its checkpoint");
                        preparationAudit.assertReused();
                        preparationAudit.close();
                        craftId = craft.func_110124_au();
                        TileEntityTokenSlot reader = VehicleMounts.find(craft.view, carried.func_174877_v(), false);
                        reader.takeForDrop();
                        craft.signals.persist();
                        require(!VehicleMounts.allowed(craft.view, carried.func_174877_v()), "carried card removal blocks conversion");
                        VehicleService.screenMode(actor(minecraft), carried.func_174877_v(), craft, 0);
                        ready.set(true);
                        return;
                    }
                }
            }).get();
            if (!ready.get()) {
                return false;
            }
            stage = 8;
            ticks = 0;
            return false;
        }
        // Stage 8 waits until a controller tile is back at CONTROL, then requires it kept name,
        // security, shape and the exact stage-7 weight, and that the screen still holds the
        // 48_000-byte chip.
        if (stage == 8 && ticks > 40) {
            final AtomicBoolean parked = new AtomicBoolean();
            minecraft.func_71401_C().func_152344_a(() -> {
                if (!(world(minecraft).func_175625_s(CONTROL) instanceof TileEntityVehicleController)) {
                    return;
                }
                TileEntityVehicleController c = controller(minecraft);
                require(c.security && c.shape != null && c.vehicleName.equals("Test Shuttle") && c.vehicleWeight > 0.0D,
                        "Park retains last preview/name/security without a card");
                require(Math.abs(c.vehicleWeight - carriedWeight) < 1.0E-9D,
                        "Park retains exact last scanned weight");
                TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)
                        world(minecraft).func_175625_s(BASE.func_177982_a(1, 2, 1));
                require(screen.hasChipSurface(0) && screen.ownedChipReader().func_70301_a(0).func_77978_p()
                        .func_74770_j("OpaquePreviewPayload").length == 48_000,
                        "parking lost embedded large chip");
                parked.set(true);
            }).get();
            if (!parked.get()) {
                return false;
            }
            // After parking, the dialog, status render and programmer preview checks run in that
            // order before done is set and the summary line is printed.
            VehicleControllerDialogChecks.run(minecraft, output);
            VehicleStatusRenderChecks.run(minecraft, output);
            VehicleStatusRenderChecks.design(minecraft, output, design.controller().tileData());
            programmerPreview(minecraft, output);
            done = true;
            System.out.println("[evmevel][reprolab] vehicle-design PASS real-editor-packets name security retained-card "
                    + "all-six-mount-faces exact-chip programmer-copy blank-vehicle output-only-copy async-journal "
                    + "secured-assembly card-removal parking-retains-preview previews");
            return true;
        }
        return false;
    }

    /**
     * Server-side checks on the written chip and on access rules, run in order: chip contents and
     * codec, card gating, the six mount faces, programmer duplication, large-chip and
     * over-expansion limits, a fresh scan, then weight and performance. It leaves the card slot
     * empty.
     */
    private static void chipAndSecurity(Minecraft minecraft) throws Exception {
        WorldServer server = world(minecraft);
        controller(minecraft);
        // written comes from the chip slot at CHIP, where setup placed the blank chip.
        written = ((TileEntityTokenSlot) server.func_175625_s(CHIP)).func_70301_a(0).func_77946_l();
        require(VehicleChip.isVehicle(written) && VehicleChip.name(written).equals("Test Shuttle"),
                "write button creates named Vehicle Chip");
        design = VehicleChip.design(written);
        require(design.controller().tileData().func_74769_h("VehicleWeight") > 0.0D
                        && design.controller().tileData().func_74762_e("VehicleWeightVersion") == 1,
                "chip retains vehicle weight and estimator version");
        require(design.controller() != null && design.pilotSeats().size() == 1, "complete exact design codec");
        // raw is the encoding before the chip's compression; it is decoded back for sameSnapshot
        // and compared in length with the bytes stored on the chip.
        byte[] raw = design.encode();
        require(design.sameSnapshot(VehicleStructure.decode(raw)), "exact snapshot comparison survives decode");
        // A Probe string added to the controller's tile data and swapped in with replaceAt must
        // make sameSnapshot return false, showing the comparison covers each cell's tile data.
        NBTTagCompound changed = design.controller().tileData();
        changed.func_74778_a("Probe", "different");
        require(!design.sameSnapshot(VehicleSeatSettings.replaceAt(
                design, design.controller().pos, changed, BlockPos.field_177992_a)),
                "snapshot comparison rejects changed own fields");
        require(written.func_77978_p().func_74770_j("VehicleDesign").length < raw.length,
                "compressed chip payload reduces retained bytes");
        require(VehicleStructure.decode(raw).write().equals(design.write()), "exact compressed-chip round trip");
        System.out.println("[evmevel][reprolab] vehicle-chip-bytes raw=" + raw.length + " stored="
                + written.func_77978_p().func_74770_j("VehicleDesign").length + " exact-roundtrip=true");
        // Maps the chest's world position into design space as chest minus CONTROL plus the
        // design's controller position; for example, with the chest 5 blocks from CONTROL on an
        // axis and the controller at 3 there, the chest lands at 8.
        VehicleStructure.Cell chest = design.at(BASE.func_177982_a(5, 2, 1)
                .func_177973_b(CONTROL.func_177973_b(design.controller().pos)));
        require(chest != null && chest.tileData().func_150295_c("Items", 10).func_74745_c() == 1, "exact chest inventory retained");

        // Without a card, allowed is false and assemble must throw IllegalArgumentException
        // mentioning "Access Card"; any other outcome leaves denied false and fails the run.
        require(!VehicleMounts.allowed(server, CONTROL), "missing card blocks conversion");
        boolean denied = false;
        try {
            VehicleTransfer.assemble(server, design,
                    CONTROL.func_177973_b(design.controller().pos), actor(minecraft));
        } catch (IllegalArgumentException expected) {
            denied = expected.getMessage().contains("Access Card");
        }
        require(denied, "authoritative assembly rejects missing card before changing blocks");
        TileEntityTokenSlot reader = (TileEntityTokenSlot) server.func_175625_s(CARD);
        // Card damage 2 is refused and damage 1 accepted, matching the security enabled in the
        // dialog; removing the card withdraws permission at once.
        reader.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD, 1, 2));
        require(!VehicleMounts.allowed(server, CONTROL), "wrong card blocks");
        reader.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD, 1, 1));
        require(VehicleMounts.allowed(server, CONTROL), "retained matching card permits conversion");
        reader.takeForDrop();
        require(!VehicleMounts.allowed(server, CONTROL), "removal immediately blocks");

        // For each of the six faces a temporary controller at BASE+(12,3,0) gets an access slot on
        // that face, designSettings and a damage-3 card, and must be found and allowed. Both
        // blocks are removed before the next face, so only one slot is attached at a time.
        for (EnumFacing side : EnumFacing.values()) {
            BlockPos root = BASE.func_177982_a(12, 3, 0);
            server.func_180501_a(root, block("vehicle_controller").func_176223_P(), 2);
            TileEntityVehicleController tile = (TileEntityVehicleController) server.func_175625_s(root);
            tile.initializeControls();
            mount(server, root.func_177972_a(side), side, false);
            tile.designSettings("", true, 3);
            TileEntityTokenSlot slot = VehicleMounts.find(server, root, false);
            require(slot != null, "physical mount " + side);
            slot.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD, 1, 3));
            require(VehicleMounts.allowed(server, root), "all six attached faces " + side);
            server.func_175698_g(root.func_177972_a(side));
            server.func_175698_g(root);
        }

        // A ProgrammerTile outside any world serves as plain inventory, slot 1 input and slot 2
        // output: a blank chip must program into a Vehicle Chip, and written must duplicate into
        // an equal stack.
        ProgrammerTile programmer = new ProgrammerTile();
        programmer.func_70299_a(1, new ItemStack(ModItems.DATA_CHIP));
        require(programmer.programVehicle() && VehicleChip.isVehicle(programmer.func_70301_a(2)),
                "program blank Vehicle without a company Master");
        programmer.func_174888_l();
        programmer.func_70299_a(1, written.func_77946_l());
        programmer.func_70299_a(2, new ItemStack(ModItems.DATA_CHIP));
        require(programmer.copyInput() && ItemStack.func_77970_a(written, programmer.func_70301_a(2)),
                "programmer exact chip duplication");
        require(!ChipJournal.master(written), "Vehicle Chip never authorizes company Master slot");

        // Puts 700_000 random bytes from seed 41 into the controller's ForgeData; random bytes
        // barely compress, so the stored chip stays large, and the fixed seed keeps its size the
        // same on every run.
        NBTTagCompound control = design.controller().tileData();
        byte[] opaque = new byte[700_000];
        new Random(41L).nextBytes(opaque);
        control.func_74775_l("ForgeData").func_74773_a("ChipFixture", opaque);
        // If the controller data had no ForgeData compound, one is added holding the same bytes.
        if (!control.func_150297_b("ForgeData", 10)) {
            NBTTagCompound extra = new NBTTagCompound();
            extra.func_74773_a("ChipFixture", opaque);
            control.func_74782_a("ForgeData", extra);
        }
        VehicleStructure large = VehicleSeatSettings.replaceAt(
                design, design.controller().pos, control, BlockPos.field_177992_a);
        ItemStack largeChip = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(largeChip);
        VehicleChip.write(largeChip, large, "Large fixture");
        require(VehicleChip.design(largeChip).write().equals(large.write()),
                "large compressed design exact round trip");
        // Two copies of the large chip in one programmer are written to a packet buffer and read
        // back; both must come out equal. The buffer is released in finally even when a check
        // fails.
        ProgrammerTile largeProgrammer = new ProgrammerTile();
        largeProgrammer.func_70299_a(1, largeChip);
        largeProgrammer.func_70299_a(2, largeChip.func_77946_l());
        PacketBuffer wire = new PacketBuffer(Unpooled.buffer());
        try {
            wire.func_150786_a(largeProgrammer.func_189515_b(new NBTTagCompound()));
            ProgrammerTile decoded = new ProgrammerTile();
            decoded.func_145839_a(wire.func_150793_b());
            require(ItemStack.func_77970_a(largeChip, decoded.func_70301_a(1))
                            && ItemStack.func_77970_a(largeChip, decoded.func_70301_a(2)),
                    "two large chips fit vanilla tile-NBT decoding budget");
        } finally {
            wire.release();
        }
        // Small compressed payload that expands one byte past the allowed design size.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // 4194305 zero bytes compress to a few kilobytes; stored as VehicleDesign with codec 1,
        // decoding them must throw IOException before a snapshot is built.
        try (OutputStream out = new GZIPOutputStream(zipped)) {
            out.write(new byte[4194305]);
        }
        ItemStack bomb = new ItemStack(ModItems.DATA_CHIP);
        VehicleChip.blank(bomb);
        bomb.func_77978_p().func_74768_a("VehicleDesignCodec", 1);
        bomb.func_77978_p().func_74773_a("VehicleDesign", zipped.toByteArray());
        boolean bounded = false;
        try {
            VehicleChip.design(bomb);
        } catch (IOException expected) {
            bounded = true;
        }
        require(bounded, "expanded chip length bounded before snapshot allocation");
        // With the matching card back in, a fresh VehicleScan is stepped 256 units at a time until
        // it reports done; its result feeds the hardness check, after which the card is removed
        // again.
        reader.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD, 1, 1));
        VehicleScan fresh = new VehicleScan(server, CONTROL);
        while (!fresh.step(256)) {
        }
        require(fresh.result != null, "hardness fixture fresh scan: " + fresh.error);
        VehicleTransferRuntimeChecks.changedHardness(server, fresh.result, fresh.origin, actor(minecraft));
        reader.takeForDrop();
        VehicleWeightRuntimeChecks.run(server, written);
        performance(server);
    }

    /**
     * Builds the copy site: a chip-sourced copy controller with height 8, an 8 by 10 pad of
     * turntable surfaces and a chip slot holding a copy of written. After the fit refusals it
     * computes target and queues the real copy, which must report busy.
     */
    private static void prepareCopy(Minecraft minecraft) throws Exception {
        WorldServer server = world(minecraft);
        EntityPlayerMP player = actor(minecraft);
        server.func_180501_a(COPY, block("copy_controller").func_176223_P()
                .func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.NORTH), 2);
        CopyControllerTile owner = (CopyControllerTile) server.func_175625_s(COPY);
        owner.useChip = true;
        owner.height = 8;
        owner.actor = player.func_110124_au();
        // Offsets -1 to -8 and 0 to -9 from COPY give an 8 by 10 pad, so the output found is
        // rectangular rather than square.
        for (int x = 1; x <= 8; x++) {
            for (int z = 0; z < 10; z++) {
                server.func_180501_a(COPY.func_177982_a(-x, 0, -z), block("turntable_surface").func_176223_P()
                        .func_177226_a((IProperty) BlockTurntableSurface.FACING, EnumFacing.UP), 2);
            }
        }
        mount(server, COPY.func_177984_a(), EnumFacing.UP, true);
        ((TileEntityTokenSlot) server.func_175625_s(COPY.func_177984_a())).func_70299_a(0, written.func_77946_l());
        player.func_70634_a(COPY.func_177958_n() + 0.5D, COPY.func_177956_o() + 2.0D, COPY.func_177952_p() + 3.0D);
        DeferredTileLoad.flush(server);
        owner.refreshPads(player);
        // Only an output pad must be found, with width different from height because of the 8 by
        // 10 layout.
        require(owner.input == null && owner.output != null
                        && owner.output.width != owner.output.height, "output-only rectangular pad accepted");
        chipFitRefusals(server, player, owner);
        BlockPos[] copyVolume = CopyPlan.volume(owner.output, owner.height);
        // Centres the design in the copy volume with integer division: offset = (volume span -
        // bounds maximum) / 2, for example (10 - 2) / 2 = 4, or (8 - 7) / 2 = 0.
        target = copyVolume[0].func_177982_a((copyVolume[1].func_177958_n() - copyVolume[0].func_177958_n() + 1 - (int) design.bounds.field_72336_d) / 2,
                0, (copyVolume[1].func_177952_p() - copyVolume[0].func_177952_p() + 1 - (int) design.bounds.field_72334_f) / 2);
        owner.requestCopy(player);
        require(owner.busy(), "real queued copy starts");
    }

    /**
     * Rewrites the mounted chip with the design plus one block just past the 8-wide, 8-high or
     * 10-deep limit, one axis per pass, and queues a non-creative copy. Each must fail with "does
     * not fit", leave chest and chip unchanged and place nothing; finally restores the flag and
     * chip.
     */
    private static void chipFitRefusals(WorldServer server, EntityPlayerMP player, CopyControllerTile owner) throws Exception {
        TileEntityTokenSlot mount = VehicleMounts.find(server, owner.func_174877_v(), true);
        ItemStack chip = mount.func_70301_a(0).func_77946_l();
        BlockPos[] volume = CopyPlan.volume(owner.output, owner.height);
        // The supply chest with 64 blocks is saved to NBT first, so each refusal can be compared
        // against that saved state for equality.
        server.func_180501_a(owner.chest(), Blocks.field_150486_ae.func_176223_P(), 2);
        TileEntityChest supply = (TileEntityChest) server.func_175625_s(owner.chest());
        supply.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 64));
        NBTTagCompound before = supply.func_189515_b(new NBTTagCompound());
        boolean creative = player.field_71075_bZ.field_75098_d;
        try {
            player.field_71075_bZ.field_75098_d = false;
            for (BlockPos outside : new BlockPos[] {
                new BlockPos(8, 0, 0), new BlockPos(0, 8, 0), new BlockPos(0, 0, 10)}) {
                List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>(design.cells);
                cells.add(new VehicleStructure.Cell(outside, Blocks.field_150348_b.func_176223_P(), null));
                ItemStack oversized = chip.func_77946_l();
                VehicleChip.write(oversized, new VehicleStructure(
                        cells, design.seat, design.facing, design.gearCount), "Too large");
                mount.func_70299_a(0, oversized);
                owner.requestCopy(player);
                // drainForChecks runs the queued copy transaction through, so the refusal is
                // visible before the checks below.
                CopyTransactions.drainForChecks(server);
                require(!owner.busy() && owner.error.contains("does not fit"),
                        "queued undersized Surface/height refusal " + outside + ": " + owner.error);
                require(before.equals(supply.func_189515_b(new NBTTagCompound()))
                                && ItemStack.func_77989_b(oversized, mount.func_70301_a(0)),
                        "fit refusal preserves material inventory and chip");
                // Every position of the copy volume must still be empty and tile-free after the
                // refusal.
                for (BlockPos at : BlockPos.func_177980_a(volume[0], volume[1])) {
                    require(server.func_175623_d(at) && server.func_175625_s(at) == null,
                            "fit refusal never publishes partial output");
                }
            }
        } finally {
            player.field_71075_bZ.field_75098_d = creative;
            mount.func_70299_a(0, chip);
        }
        System.out.println("[evmevel][reprolab] copy-chip-fit PASS width depth height queued-Survival-refusal "
                + "intact-supply-and-chip empty-output");
    }

    /**
     * Opens the programmer GUI on the client over a standalone ProgrammerTile holding written,
     * presses button 6, takes a screenshot and closes the screen.
     */
    private static void programmerPreview(Minecraft minecraft, File output) throws Exception {
        ProgrammerTile tile = new ProgrammerTile();
        tile.func_70299_a(1, written.func_77946_l());
        minecraft.func_147108_a(new GuiProgrammer(new ProgrammerContainer(minecraft.field_71439_g.field_71071_by, tile)));
        VehicleTaxiRuntimeChecks.button(minecraft, 6);
        VehicleTaxiRuntimeChecks.screenshot(minecraft, output, "shot_vehicle_design_programmer.png");
        minecraft.func_147108_a(null);
    }

    /**
     * Builds a flat 32 by 32 display structure of 1024 cells and times four 90-degree turns of
     * every cell (4096 calls) against four turns of one state (4 calls). It then steps validation
     * with a 64-cell budget; 1024 / 64 = 16 steps, so at least 15 false returns precede the last
     * true.
     */
    private static void performance(WorldServer world) throws Exception {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z),
                        Blocks.field_150339_S.func_176223_P(), null));
            }
        }
        VehicleStructure source = VehicleStructure.display(cells);
        VehicleWorld view = new VehicleWorld(world, source);
        // Reflection reaches the declared state method even if it is not public; invoke is passed
        // null as its target.
        Method rotate = VehicleRotation.class.getDeclaredMethod("state", IBlockState.class, Rotation.class);
        rotate.setAccessible(true);
        // Cost of rotating every cell versus rotating a single cached state.
        long before = System.nanoTime();
        for (VehicleStructure.Cell cell : cells) {
            IBlockState state = cell.state;
            for (int i = 0; i < 4; i++) state = (IBlockState) rotate.invoke(null, state, Rotation.CLOCKWISE_90);
        }
        before = System.nanoTime() - before;
        long after = System.nanoTime();
        IBlockState state = cells.get(0).state;
        for (int i = 0; i < 4; i++) state = (IBlockState) rotate.invoke(null, state, Rotation.CLOCKWISE_90);
        after = System.nanoTime() - after;
        VehicleRotation.Validation validation = new VehicleRotation.Validation(source, view);
        int slices = 0;
        // Each step gets a deadline 2_000_000 ns (2 ms) ahead; slices counts the false returns,
        // and the printed total adds one for the final step.
        while (!validation.step(64, System.nanoTime() + 2_000_000L)) {
            slices++;
        }
        require(slices >= 15, "validation yields by cell budget");
        System.out.println("[evmevel][reprolab] vehicle-preflight-cost blocks=1024 rotationCallsBefore=4096 "
                + "rotationCallsAfter=4 baselineNanos=" + before + " cachedNanos=" + after
                + " slices=" + (slices + 1) + " shapeBytes=216");
    }
}
