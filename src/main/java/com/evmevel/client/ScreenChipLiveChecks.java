/*
 * Drives a client-side, poll-by-poll check of the data-chip display on four programmable screen
 * blocks, and `tick` returns true once every stage has passed for every block id. Each call
 * advances a small state machine held in static fields: `stage` selects the step, `kind` indexes
 * `IDS`, and `wait` counts polls so that a stuck step fails with a timeout. Steps alternate
 * between client actions (GUI clicks, real block clicks, offscreen renders) and work run
 * synchronously on the server through `server()`, which also hosts the broader `ownershipMatrix`
 * and `attachedMatrix` assertions. Any failed `require` throws `IllegalStateException` and ends
 * the run, and images are written to the output directory along the way.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockDiagonalHalfConsole;
import com.evmevel.blocks.BlockProgrammableConsole;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.copier.CopyMaterials;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityTokenSlot;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWeight;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

import org.lwjgl.opengl.GL11;

/**
 * Holds only static state, so only one run can be in progress per class load; `tick` is meant to
 * be polled repeatedly until it returns true or throws.
 */
final class ScreenChipLiveChecks
{
    /**
     * Fixed test position that every stage and both matrices build around; stage 0 resets the box
     * from POS-(2,2,2) to POS+(2,3,3) before each kind.
     */
    private static final BlockPos POS = new BlockPos(88, 110, 88);
    /**
     * The order fixes what `kind` means: 0 expects `GuiProgrammableInput` and gets journal data, 1
     * gets a vehicle preview, 2 expects `GuiProgrammableHalfConsole` with two lists, and 2 and 3
     * also get the console frame render.
     */
    private static final String[] IDS = { "programmable_diagonal_half_screen", "programmable_diagonal_screen",
            "programmable_half_console", "programmable_console" };
    /**
     * `ticks` counts every call, `stage` is the current step, `kind` indexes `IDS`, and `wait`
     * counts the polls spent in the current stage; `next()` and the kind rollover reset `wait`.
     */
    private static int ticks, stage, kind, wait;

    /**
     * Returns entry 0 of the list reached through mc, cast to `EntityPlayerMP`, so the run assumes
     * that entry is the server copy of the local player.
     */
    private static EntityPlayerMP player(Minecraft mc) { return (EntityPlayerMP) mc.func_71401_C()
            .func_184103_al().func_181057_v().get(0); }
    /**
     * Submits work through mc's server object and blocks on `get()`, so the client continues only
     * after the server step finishes; a `require` failure inside work comes back out of `get()` as
     * an exception and ends the run.
     */
    private static void server(Minecraft mc, Runnable work) throws Exception { mc.func_71401_C()
            .func_152344_a(work).get(); }
    /**
     * Reads the tile at POS from whichever world is passed; stages 1, 3, 5 and 7 poll the client
     * copy to learn when server-side changes have synced.
     */
    private static TileEntityAnimatedScreenSelector tile(World w) { return (TileEntityAnimatedScreenSelector) w
            .func_175625_s(POS); }

    /**
     * Advances at most one stage per call. A stage that is not ready returns false without calling
     * `next()`, so it is retried on a later poll.
     */
    static boolean tick(Minecraft mc, File output) throws Exception
    {
        // Acts only on every 8th call. With `wait` capped at 100, a stage may stay for about 800
        // calls (ticks 8, 16, ..., 808) before the 101st poll throws.
        if (++ticks % 8 != 0) return false;
        mc.field_71474_y.field_82881_y = false;
        // The timeout message records kind, stage, and the client player's mode, selected slot and
        // held stack, which are the values the later wait conditions test.
        if (++wait > 100) throw new IllegalStateException("screen-chip timeout kind=" + kind + " stage=" + stage
                + " client-mode=" + mc.field_71439_g.func_184812_l_() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                + " held=" + mc.field_71439_g.func_184614_ca());
        // Stage 0 resets for the current kind. The client drops to hotbar slot 0 in CREATIVE, and
        // the server mirrors that, hands over a CONFIGURIZER, resets the area and places the block
        // under test.
        if (stage == 0)
        {
            mc.field_71439_g.func_71053_j();
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            // Sends the slot change so server and client agree on the held slot, which stage 1
            // checks on the client side.
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                WorldServer w = p.func_71121_q();
                p.field_71134_c.func_73076_a(GameType.CREATIVE);
                p.field_71071_by.field_70461_c = 0;
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                // Applies `w.func_175698_g` to each position in the box from POS-(2,2,2) to
                // POS+(2,3,3), the same call `ownershipMatrix` uses to take down its blocks, so
                // leftovers from the previous kind are gone.
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-2, -2, -2), POS.func_177982_a(2, 3, 3))) w.func_175698_g(at);
                // Looks up the block by its registry name `evmevel:<id>` and places its default
                // state at POS with flag 3.
                w.func_180501_a(POS, Block.func_149684_b("evmevel:" + IDS[kind]).func_176223_P(), 3);
                // Puts the player at x+.5, y+.1, z-2 relative to POS with yaw 0 and pitch 5.
                p.field_71135_a.func_147364_a(POS.func_177958_n() + .5, POS.func_177956_o() + .1, POS.func_177952_p() - 2, 0, 5);
                p.field_71069_bz.func_75142_b();
            });
            next();
            return false;
        }
        // Waits until the client has the tile, is in creative and holds the CONFIGURIZER, which
        // shows stage 0 has reached the client. Then it opens GUI id 0 for POS on the server.
        if (stage == 1)
        {
            if (tile(mc.field_71441_e) == null || !mc.field_71439_g.func_184812_l_()
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != ModItems.CONFIGURIZER) return false;
            server(mc, () -> player(mc).openGui(EvmeVel.instance, 0, player(mc).field_70170_p, POS.func_177958_n(),
                    POS.func_177956_o(), POS.func_177952_p()));
            next();
            return false;
        }
        // Waits for a container screen, checks the GUI class for kinds 0 and 2, then selects the
        // chip entry in the Display picker with a real click on its row.
        if (stage == 2)
        {
            if (!(mc.field_71462_r instanceof GuiContainer)) return false;
            GuiContainer gui = (GuiContainer) mc.field_71462_r;
            require(kind != 0 || gui instanceof GuiProgrammableInput, "diagonal console GUI");
            require(kind != 2 || gui instanceof GuiProgrammableHalfConsole, "half console GUI");
            // Half consoles keep the Display picker in `topList` and the other kinds in
            // `screenList`; all GUI internals here are read through `field()`.
            ScreenTextureList textures = (ScreenTextureList) field(gui, kind == 2 ? "topList" : "screenList");
            HousingTextureList list = (HousingTextureList) field(textures, "list");
            // Half consoles must open on tab 1 (the message calls it Display), and the chip action
            // must be absent from the `bottomList` Controls list.
            if (kind == 2)
            {
                require(((Integer) field(gui, "textureTab")).intValue() == 1, "Display must open first");
                HousingTextureList controls = (HousingTextureList) field(field(gui, "bottomList"), "list");
                require(field(controls, "chipAction") == null, "Chip leaked into Controls tab");
            }
            require(field(list, "chipAction") != null, "Chip missing from Display picker");
            // Selects -4 first, then finds the row holding -100003; a missing row fails before any
            // click is sent.
            list.setSelected(-4);
            List<Integer> rows = (List<Integer>) field(list, "rows");
            int row = rows.indexOf(-100003);
            require(row >= 0, "Chip row missing");
            // The click lands 8 pixels inside the list's left edge and row top, with rows 22
            // pixels tall. For row 5 and scroll 2, y = list y + (5-2)*22 + 8 = list y + 74.
            int x = ((Integer) field(list, "x")).intValue() + 8;
            int y = ((Integer) field(list, "y")).intValue()
                    + (row - ((Integer) field(list, "scroll")).intValue()) * 22 + 8;
            click(gui, x, y);
            captureGui(mc, output, "screen-chip-picker-" + kind);
            next();
            return false;
        }
        // Waits until the client tile reports a chip surface on the display slot. It then confirms
        // the server agrees, which shows the click's packet changed server state, and runs
        // `ownershipMatrix` there.
        if (stage == 3)
        {
            int slot = ScreenChipSupport.displaySlot(tile(mc.field_71441_e).func_145838_q());
            if (!tile(mc.field_71441_e).hasChipSurface(slot)) return false;
            server(mc, () -> {
                require(tile(player(mc).field_70170_p).hasChipSurface(slot), "selection packet not authoritative");
                ownershipMatrix(player(mc).func_71121_q());
            });
            // Client and server both switch to SURVIVAL for the insert and removal. The server
            // resets the inventory so stage 7's count sees only the stack of 2 chips with metadata
            // 3 given here.
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                p.field_71134_c.func_73076_a(GameType.SURVIVAL);
                p.field_71071_by.func_174888_l();
                p.field_71071_by.field_70461_c = 0;
                ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 2, 3);
                // Kind 0 gets journal pages and kind 1 a three-cell vehicle preview with a name,
                // so the display has data to draw; kinds 2 and 3 use the bare stack.
                if (kind == 0)
                    ChipJournal.write(chip, true, "Sideways Journal", new String[] { "First page", "Second page" });
                if (kind == 1)
                {
                    // `VehicleChip.blank` runs first, and the shape and name are then written into
                    // the chip's tag compound.
                    VehicleChip.blank(chip);
                    VehicleShape.of(VehicleStructure.display(Arrays.<VehicleStructure.Cell>asList(
                            new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150339_S.func_176223_P(), null),
                            new VehicleStructure.Cell(BlockPos.field_177992_a.func_177974_f(), Blocks.field_150333_U.func_176223_P(), null),
                            new VehicleStructure.Cell(BlockPos.field_177992_a.func_177984_a(), Blocks.field_150359_w.func_176223_P(), null)))
                            ).write(chip.func_77978_p());
                    chip.func_77978_p().func_74778_a("VehicleName", "Screen preview");
                }
                p.func_184611_a(EnumHand.MAIN_HAND, chip);
                MachineMountSurface mount1 = ScreenChipSupport.mount(p.field_70170_p.func_180495_p(POS), tile(p.field_70170_p));
                p.field_70170_p.func_180501_a(POS.func_177964_d(2), Blocks.field_150348_b.func_176223_P(), 2);
                // Stand the player in front of the screen, looking straight at the chip slot
                Vec3d target = new Vec3d(POS).func_178787_e(mount1.center);
                // The eye is half a block in on x, one block above POS plus eye height, and 1.5
                // back on z. The vector d from eye to target gives the look angles.
                Vec3d eye = new Vec3d(POS.func_177958_n() + .5, POS.func_177956_o() + 1 + p.func_70047_e(), POS.func_177952_p() - 1.5);
                Vec3d d = target.func_178788_d(eye);
                // Yaw is atan2(-dx, dz) in degrees, and pitch is the negated elevation angle. A
                // level target straight ahead on +z gives yaw 0 and pitch 0, while a target below
                // the eye (dy < 0) gives a positive pitch.
                float yaw = (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c));
                float pitch = (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c)));
                // Places the feet at the eye minus eye height, so the camera ends up exactly at
                // the computed eye.
                p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, yaw, pitch);
                p.field_71069_bz.func_75142_b();
            });
            next();
            return false;
        }
        // Waits until the client shows survival, slot 0 and a count of 2. It then waits until the
        // look vector is within about 2.6 degrees of the mount centre (dot of unit vectors >=
        // .999), so the click comes from the pose set in stage 3.
        if (stage == 4)
        {
            if (mc.field_71439_g.func_184812_l_() || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_190916_E() != 2) return false;
            MachineMountSurface mount = ScreenChipSupport.mount(mc.field_71441_e.func_180495_p(POS), tile(mc.field_71441_e));
            Vec3d target = new Vec3d(POS).func_178787_e(mount.center);
            Vec3d direction = target.func_178788_d(mc.field_71439_g.func_174824_e(1)).func_72432_b();
            if (direction.func_72430_b(Vec3d.func_189986_a(mc.field_71439_g.field_70125_A, mc.field_71439_g.field_70177_z))
                    < .999) return false;
            // Sends a real block interaction through mc's controller at the mount centre, on the
            // facing `func_176737_a` picks from the mount normal, and requires SUCCESS.
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS,
                    EnumFacing.func_176737_a((float) mount.normal.field_72450_a, (float) mount.normal.field_72448_b,
                    (float) mount.normal.field_72449_c), target, EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "real insert click refused");
            next();
            return false;
        }
        // Waits until the client reader is non-empty. It then checks on the server that the held
        // stack went from 2 to 1 and that the reader holds the chip, so the chip was neither
        // duplicated nor lost.
        if (stage == 5)
        {
            if (tile(mc.field_71441_e).ownedChipReader().func_191420_l()) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                require(p.func_184614_ca().func_190916_E() == 1
                        && !tile(p.field_70170_p).ownedChipReader().func_191420_l(), "Survival insert duplicated/lost chip");
            });
            TileEntityAnimatedScreenSelector tile = tile(mc.field_71441_e);
            // Renders the tile offscreen at animation ages 0 and 12 and requires more than 20
            // differing pixels as proof that the insert animates; both frames are saved.
            BufferedImage first = render(mc, tile, 0);
            BufferedImage last = render(mc, tile, 12);
            require(different(first, last) > 20, "chip insertion did not animate");
            ImageIO.write(first, "png", new File(output, "screen-chip-" + kind + "-start.png"));
            ImageIO.write(last, "png", new File(output, "screen-chip-" + kind + "-inserted.png"));
            // Consoles are also rendered with a front frame. The frame is then reset to -1 so
            // later stages see the unframed tile.
            if (kind == 2 || kind == 3)
            {
                tile.frameAppearance.front = ScreenHousingTextures
                        .screenIndex("frames/frames-door-window/vandor_bg");
                ImageIO.write(render(mc, tile, 12), "png",
                        new File(output, "console-display-only-frame-" + kind + ".png"));
                tile.frameAppearance.front = -1;
            }
            // Setting the display texture to -1 must deselect the chip without ejecting it: the
            // reader's stack must still match the copy taken beforehand. Then -4, the value
            // `ownershipMatrix` also sets before expecting a chip surface, is applied again.
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                TileEntityAnimatedScreenSelector t = tile(p.field_70170_p);
                int slot = ScreenChipSupport.displaySlot(t.func_145838_q());
                ItemStack retained = t.ownedChipReader().func_70301_a(0).func_77946_l();
                t.setSurfaceTexture(slot, -1);
                require(!ScreenChipSupport.selected(t) && ItemStack.func_77989_b(retained,
                        t.ownedChipReader().func_70301_a(0)), "hidden reader ownership");
                t.setSurfaceTexture(slot, -4);
                // Server and client both move to slot 1, which is empty after the inventory reset,
                // and the client sends the change; stage 6 waits for that empty hand.
                p.field_71071_by.field_70461_c = 1;
                p.field_71069_bz.func_75142_b();
            });
            mc.field_71439_g.field_71071_by.field_70461_c = 1;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(1));
            next();
            return false;
        }
        // With an empty hand, clicks the mount centre on the UP face. The result is not checked
        // here; stage 7 instead waits for the reader to empty.
        if (stage == 6)
        {
            if (!mc.field_71439_g.func_184614_ca().func_190926_b()) return false;
            MachineMountSurface mount = ScreenChipSupport.mount(mc.field_71441_e.func_180495_p(POS), tile(mc.field_71441_e));
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS, EnumFacing.UP,
                    new Vec3d(POS).func_178787_e(mount.center), EnumHand.MAIN_HAND);
            next();
            return false;
        }
        // Counts DATA_CHIP items across the main inventory: the 1 left in slot 0 plus the 1
        // returned must make 2.
        if (stage == 7)
        {
            if (!tile(mc.field_71441_e).ownedChipReader().func_191420_l()) return false;
            server(mc, () -> {
                EntityPlayerMP p = player(mc);
                int count = 0;
                for (ItemStack stack : p.field_71071_by.field_70462_a)
                    if (stack.func_77973_b() == ModItems.DATA_CHIP) count += stack.func_190916_E();
                require(count == 2, "Survival removal did not return exactly one chip");
            });
            // Restarts from stage 0 for the next id. After the last id it runs `attachedMatrix` on
            // the server and then the joined checks, prints the pass line and returns true.
            if (++kind < IDS.length)
            {
                stage = 0;
                wait = 0;
                return false;
            }
            server(mc, () -> attachedMatrix(player(mc).func_71121_q()));
            ScreenChipJoinedChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] screen-chips PASS Display-only GUI packets"
                    + " Survival insert/remove hidden retention pose/upper matrices configured drops"
                    + " exact carried NBT all six external faces and front/sideways rendered animation");
            return true;
        }
        return false;
    }

    /**
     * Every stage change resets `wait`, so the 100-poll limit applies per stage rather than to the
     * whole run.
     */
    private static void next() { stage++; wait = 0; }

    /**
     * Looks up the named field only on the runtime class, not its superclasses. A missing name
     * throws `NoSuchFieldException`, which ends the run.
     */
    private static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Calls `func_73864_a` with button 0 on whichever of the three GUI classes `gui` is; any other
     * container type fails the final cast.
     */
    private static void click(GuiContainer gui, int x, int y) throws Exception
    {
        if (gui instanceof GuiProgrammableInput) ((GuiProgrammableInput) gui).func_73864_a(x, y, 0);
        else if (gui instanceof GuiProgrammableHalfConsole) ((GuiProgrammableHalfConsole) gui).func_73864_a(x, y, 0);
        else ((GuiAnimatedScreenSelector) gui).func_73864_a(x, y, 0);
    }

    /**
     * Runs on the server over every id, each facing in `EnumFacing.field_176754_o`, and both
     * `upper` values, at an offset of 8 from POS. Each pass checks empty-reader NBT and scans,
     * eligibility, frames, mount geometry, reload, drops, vehicle carry, copy costs and pixel
     * aspect, and then removes its block.
     */
    private static void ownershipMatrix(WorldServer world)
    {
        BlockPos at = POS.func_177965_g(8);
        for (String id : IDS) for (EnumFacing facing : EnumFacing.field_176754_o) for (boolean upper : new boolean[] { false, true })
        {
            Block block = Block.func_149684_b("evmevel:" + id);
            IBlockState state = block.func_176223_P();
            // Diagonal screens are rebuilt from the default state with their own FACING and
            // INVERTED=upper, and diagonal half consoles get UPPER. For the other blocks, both
            // `upper` passes test the same state.
            if (!(block instanceof BlockProgrammableDiagonalScreen))
                state = state.func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
            if (block instanceof BlockProgrammableDiagonalScreen)
                state = block.func_176223_P()
                    .func_177226_a(BlockProgrammableDiagonalScreen.FACING, facing)
                    .func_177226_a(BlockProgrammableDiagonalScreen.INVERTED, Boolean.valueOf(upper));
            else if (block instanceof BlockDiagonalHalfConsole)
                state = state.func_177226_a(BlockDiagonalHalfConsole.UPPER, Boolean.valueOf(upper));
            world.func_180501_a(at, state, 2);
            TileEntityAnimatedScreenSelector t = (TileEntityAnimatedScreenSelector) world.func_175625_s(at);
            // An empty tile must save no ScreenChipReader key. A full weight scan of a vehicle
            // snapshot built from that NBT must then finish, stepping with a budget of 128 until
            // done, without creating the `chipReader` field.
            NBTTagCompound old = t.func_189515_b(new NBTTagCompound());
            require(!old.func_74764_b("ScreenChipReader"), "empty reader changed legacy NBT");
            VehicleStructure empty = VehicleStructure.display(Collections.singletonList(
                    new VehicleStructure.Cell(at, state, old)));
            VehicleWorld emptyView = new VehicleWorld(world, empty);
            CopyMaterials.forSnapshot(empty, emptyView, false);
            VehicleWeight emptyWeight = new VehicleWeight(empty, emptyView);
            while (!emptyWeight.step(128, Long.MAX_VALUE));
            require(!emptyWeight.result().incomplete, "empty screen weight scan incomplete");
            // `field()` declares `Exception` while this method does not, so any reflection failure
            // is rethrown unchecked.
            try { require(field(emptyView.func_175625_s(at), "chipReader") == null,
                    "empty screen scans allocated a chip reader"); }
            catch (Exception failure) { throw new IllegalStateException(failure); }
            // The chip must be offered on the block's display slot and not on `1 - slot`, which
            // implies the two slots are 0 and 1.
            int slot = ScreenChipSupport.displaySlot(block);
            require(ScreenChipSupport.available(t, slot)
                    && !ScreenChipSupport.available(t, 1 - slot), "Chip eligibility");
            t.setSurfaceTexture(slot, -4);
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 1, 4);
            ChipJournal.write(chip, true, "Stored", new String[] { "Exact data" });
            t.ownedChipReader().func_70299_a(0, chip);
            // For consoles with a front frame, the frame must not apply to the controls quad or
            // the chip deck, and `content` must return them unchanged. It must still apply to the
            // display surface. The frame is reset afterwards.
            if (block instanceof BlockProgrammableConsole || block instanceof BlockProgrammableHalfConsole)
            {
                t.frameAppearance.front = ScreenHousingTextures
                        .screenIndex("frames/frames-door-window/vandor_bg");
                ScreenSurface.Quad controls = ScreenSurface.input(InputSurfaceLayout.halfConsoleFront());
                require(!FrameSurfaceRenderer.applies(t, controls)
                        && FrameSurfaceRenderer.content(t, controls) == controls
                        && !FrameSurfaceRenderer.applies(t, ScreenChipSupport.deck())
                        && FrameSurfaceRenderer.content(t, ScreenChipSupport.deck()) == ScreenChipSupport.deck(),
                        "console frame must never crop or border controls, including chip deck");
                require(FrameSurfaceRenderer.applies(t,
                        RedstoneScreenInteractions.surface(state, t, ScreenChipSupport.displaySlot(block))),
                        "console frame missing from Display");
                t.frameAppearance.front = -1;
            }
            MachineMountSurface mount = ScreenChipSupport.mount(state, t);
            // u × v must point against the normal (dot below -.999), which fixes the orientation
            // of the mount's axes.
            require(mount.u.func_72431_c(mount.v).func_72430_b(mount.normal) < -.999, "reader frame handedness");
            // Diagonal screens take the chip from the side, the others from the front
            Vec3d opening = new Vec3d(block instanceof BlockProgrammableDiagonalScreen
                    ? facing.func_176746_e().func_176730_m() : facing.func_176730_m());
            // v must match the opening direction within about 2.6 degrees; the message names id,
            // facing and upper so a failing case can be found.
            require(mount.v.func_72430_b(opening) > .999, "reader opening must face "
                    + (block instanceof BlockProgrammableDiagonalScreen ? "sideways" : "player")
                    + " id=" + id + " facing=" + facing + " upper=" + upper);
            // A ray from two units out along the normal toward one unit behind the centre must hit
            // the mount.
            require(mount.hit(mount.center.func_178787_e(mount.normal.func_186678_a(2)), mount.center.func_178788_d(mount.normal)),
                    "slot ray missed authored frame");
            // Saves the tile and reads the result into a fresh tile, which must hold an equal chip
            // and still report the chip surface.
            NBTTagCompound saved = t.func_189515_b(new NBTTagCompound());
            TileEntityAnimatedScreenSelector reload = new TileEntityAnimatedScreenSelector();
            reload.func_145839_a(saved);
            require(ItemStack.func_77989_b(chip, reload.ownedChipReader().func_70301_a(0))
                    && reload.hasChipSurface(slot), "reader reload");
            // The configured drop must carry the token under BlockEntityTag, then
            // ScreenChipReader, then InsertedToken.
            ItemStack drop = ((BlockAnimatedScreenSelector) block).createConfiguredDrop(t);
            require(drop.func_179543_a("BlockEntityTag").func_74775_l("ScreenChipReader")
                    .func_74764_b("InsertedToken"), "configured mining item lost chip");
            // A vehicle view built from the saved NBT must expose the same chip and write back NBT
            // equal to saved.
            VehicleStructure snapshot = VehicleStructure.display(Collections.singletonList(
                    new VehicleStructure.Cell(at, state, saved)));
            VehicleWorld view = new VehicleWorld(world, snapshot);
            TileEntityAnimatedScreenSelector carried = (TileEntityAnimatedScreenSelector) view.func_175625_s(at);
            require(ItemStack.func_77989_b(chip, carried.ownedChipReader().func_70301_a(0)),
                    "vehicle view lost retained token");
            require(carried.func_189515_b(new NBTTagCompound()).equals(saved), "carried exact reader NBT changed");
            // Sums the counts of exact needs matching this chip; the total must be 1, whether it
            // comes from one need or several.
            List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(snapshot, view, false);
            long chips = 0;
            for (CopyMaterials.Need need : needs)
                if (CopyMaterials.matches(need.item, chip) && need.exact) chips += need.count;
            require(chips == 1, "Survival copying must charge the exact embedded chip once");
            // Only on the NORTH, lower pass: copying settings with `ProgrammableSettings` onto a
            // block 2 away must leave its reader empty. The copy is removed again.
            if (facing == EnumFacing.NORTH && !upper)
            {
                BlockPos copy = at.func_177965_g(2);
                world.func_180501_a(copy, state, 2);
                ProgrammableSettings.apply(world, copy, ProgrammableSettings.capture(world, at));
                TileEntityAnimatedScreenSelector target = (TileEntityAnimatedScreenSelector)
                        world.func_175625_s(copy);
                require(target.ownedChipReader().func_191420_l(), "Duplifier duplicated a physical chip");
                world.func_175698_g(copy);
            }
            // Width per pixel is the x span of the top edge over 320, and height per pixel is the
            // y-z length of the right edge over `ScreenChipRenderer.height(q)`. They must agree
            // within 0.5%: for example, .0025 and .00251 differ by 0.4% and pass.
            ScreenSurface.Quad q = RedstoneScreenInteractions.surface(state, t, slot);
            double across = (q.topRight.x - q.topLeft.x) / 320.0;
            double down = Math.hypot(q.bottomRight.y - q.topRight.y,
                    q.bottomRight.z - q.topRight.z) / ScreenChipRenderer.height(q);
            require(Math.abs(across - down) / across < .005, "chip display stretched pixels/model");
            world.func_175698_g(at);
        }
    }

    /**
     * A regular viewscreen offers no chip alone. A data_chip_slot holding a chip, placed on each
     * of the six faces with FACING set to that face, must make that exact reader and stack
     * available, and removing it must withdraw availability again.
     */
    private static void attachedMatrix(WorldServer world)
    {
        Block block = Block.func_149684_b("evmevel:programmable_viewscreen");
        require(block != null, "regular screen registered");
        world.func_180501_a(POS, block.func_176223_P(), 2);
        TileEntityAnimatedScreenSelector t = (TileEntityAnimatedScreenSelector) world.func_175625_s(POS);
        require(!ScreenChipSupport.available(t, 0), "regular screen offers chip without mount");
        for (EnumFacing face : EnumFacing.values())
        {
            BlockPos at = POS.func_177972_a(face);
            world.func_180501_a(at, Block.func_149684_b("evmevel:data_chip_slot").func_176223_P()
                    .func_177226_a(BlockVandorSwitch.FACING, face), 2);
            TileEntityTokenSlot reader = (TileEntityTokenSlot) world.func_175625_s(at);
            ItemStack chip = new ItemStack(ModItems.DATA_CHIP, 1, 2);
            reader.func_70299_a(0, chip);
            require(ScreenChipSupport.available(t, 0) && ScreenChipSupport.reader(t) == reader
                    && ItemStack.func_77989_b(ScreenChipSupport.stack(t), chip),
                    "attached mount face " + face);
            world.func_175698_g(at);
            require(!ScreenChipSupport.available(t, 0), "stale attached reader");
        }
    }

    /**
     * Binds mc's main framebuffer, draws the open screen with the mouse at -1, -1, and saves a
     * screenshot at the display's size.
     */
    private static void captureGui(Minecraft mc, File out, String name) throws Exception
    {
        mc.func_147110_a().func_147610_a(true);
        mc.field_71460_t.func_78478_c();
        mc.field_71462_r.func_73863_a(-1, -1, 0);
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                "png", new File(out, name + ".png"));
    }

    /**
     * Draws the tile alone into a 400x300 offscreen buffer under an orthographic view of 1.6 by
     * 1.2 units, the same 4:3 ratio. The `finally` block pops both matrices, deletes the buffer
     * and rebinds the main framebuffer, even if drawing throws.
     */
    private static BufferedImage render(Minecraft mc, TileEntityAnimatedScreenSelector tile, double age)
    {
        Framebuffer f = new Framebuffer(400, 300, true);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-.8, .8, -.6, .6, -5, 5);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState())
        {
            f.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179082_a(.08f, .12f, .16f, 1);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179129_p();
            // Tilts 25 degrees about x and turns 165 degrees about y, then shifts by -.5 on x and
            // z. Diagonal screens are lowered further (-.65 against -.3).
            GlStateManager.func_179114_b(25, 1, 0, 0);
            GlStateManager.func_179114_b(165, 0, 1, 0);
            GlStateManager.func_179137_b(-.5, tile.func_145838_q() instanceof BlockProgrammableDiagonalScreen ? -.65 : -.3, -.5);
            // Empty the reader and put the token back so the insertion animation restarts at a known time
            NBTTagCompound token = tile.ownedChipReader().writeEmbedded();
            tile.ownedChipReader().readEmbedded(new NBTTagCompound());
            // The reader is aged 999 while empty and 1000 after the token is read back. Rendering
            // at 1000 + age then shows the frame `age` units after that point, so 0 and 12 give
            // the two compared frames.
            TokenSlotVisualMotion.ageAt(tile.ownedChipReader(), 999);
            tile.ownedChipReader().readEmbedded(token);
            TokenSlotVisualMotion.ageAt(tile.ownedChipReader(), 1000);
            TokenSlotVisualMotion.at(1000 + age, () -> new TEAnimatedScreenSelector().func_192841_a(tile,
                    0, 0, 0, 0, -1, 1));
            // The image is read before `finally` runs, while the offscreen buffer is still bound
            // and not yet deleted.
            return ScreenShotHelper.func_186719_a(400, 300, f);
        }
        finally
        {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            f.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Counts pixels whose RGB values differ. Both images come from `render` at 400x300, so the
     * loops stay in bounds.
     */
    private static int different(BufferedImage a, BufferedImage b)
    {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) count++;
        return count;
    }

    /**
     * Every check funnels through here, and the message becomes the failure reason thrown out of
     * `tick`.
     */
    private static void require(boolean value, String message)
    {
        if (!value) throw new IllegalStateException(message);
    }
}
