/*
 * Drives a staged, tick-by-tick client check of a synthesis tower at one fixed position, holding
 * its progress in static fields so each call to tick resumes where the last left off. Early stages
 * reset the player and the tower on the server, then use the real click path to open the tower
 * screen, switch its mode and tabs, and drop a held block into the enclosure. Later stages add a
 * charged battery, wait for the scan to finish, and check the resulting recipe chip and energy.
 * Two render helpers swap in edited update tags, compare captured tower images pixel by pixel, and
 * always restore the tile's tag afterwards.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ModItems;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.machines.BuilderOutputBounds;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketHeldItemChange;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class SynthesisDigitizeLiveChecks {
    /**
     * The tower's block position; the player's eye positions and the click in stage 1 are all
     * worked out from it.
     */
    private static final BlockPos AT = new BlockPos(180, 220, 180);
    /**
     * stage selects the branch in tick; ticks counts calls since the last stage change; checks
     * counts every need call for the final pass line.
     */
    private static int stage, ticks, checks;
    /**
     * Eye position the server teleports the player to; the client stages wait until the local eye
     * is close to it before clicking.
     */
    private static Vec3d eye;
    private static Vec3d target;
    private static NBTTagCompound partial;

    /**
     * Counts the check, then fails with the current stage in the message, so a failure shows which
     * step broke.
     */
    private static void need(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("digitize-client stage=" + stage + ": " + why);
    }

    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static TileEntityConstructor tile(World world) {
        return (TileEntityConstructor) world.func_175625_s(AT);
    }

    /**
     * Hands the action to the server handle and blocks on the returned future, so any need failure
     * or other exception inside the action reaches the caller.
     */
    private static void server(Minecraft mc, Runnable action) throws Exception {
        mc.func_71401_C().func_152344_a(action).get();
    }

    // Looks up a button by id through the screen's private button list.
    private static GuiButton button(GuiSynthesisTower gui, int id) {
        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
                GuiScreen.class, gui, "buttonList", "field_146292_n");
        // Returns the first button with a matching id and throws if none matches, so a layout
        // without that control fails at once.
        for (GuiButton candidate : buttons) if (candidate.field_146127_k == id) return candidate;
        throw new IllegalStateException("Missing button " + id);
    }

    // Advances the staged client check by one tick; returns true once every stage has passed.
    static boolean tick(Minecraft mc, File output) throws Exception {
        // ticks is reset to 0 at each stage change, so the 700-call limit applies per stage, not
        // to the whole run; the message records mode and held item to show what a stuck stage was
        // waiting for.
        if (++ticks > 700) throw new IllegalStateException("digitize client timeout stage=" + stage +
                " mode=" + mc.field_71442_b.func_178889_l() + " held=" + mc.field_71439_g.func_184614_ca());
        // Stage 0 resets both client and server player to survival with hotbar slot 0, clears the
        // hand, and puts the tower back into a known state before anything is clicked.
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            mc.func_147114_u().func_147297_a(new CPacketHeldItemChange(0));
            server(mc, () -> {
                EntityPlayerMP serverPlayer = player(mc);
                serverPlayer.func_71053_j();
                serverPlayer.func_71033_a(GameType.SURVIVAL);
                serverPlayer.field_71075_bZ.field_75101_c = true;
                serverPlayer.field_71075_bZ.field_75100_b = true;
                serverPlayer.field_70143_R = 0;
                serverPlayer.func_70606_j(serverPlayer.func_110138_aP());
                serverPlayer.func_71016_p();
                serverPlayer.field_71071_by.field_70461_c = 0;
                serverPlayer.field_71071_by.func_174888_l();
                TileEntityConstructor constructor = tile(serverPlayer.field_70170_p);
                // Rebuilds the constructor from its own tag with the Synthesis and InsertedToken
                // entries removed, so leftovers from an earlier run do not carry over.
                NBTTagCompound clean = constructor.func_189515_b(new NBTTagCompound());
                clean.func_82580_o("Synthesis");
                clean.func_82580_o("InsertedToken");
                constructor.func_145839_a(clean);
                constructor.refreshInputs();
                constructor.configureSynthesisRedstone(1, ChannelList.EMPTY);
                serverPlayer.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                // Eye at block centre x and y, 2.7 blocks north of the tower's north face at z
                // 180: 180 - 2.7 = 177.3.
                eye = new Vec3d(180.5D, 220.5D, 177.3D);
                // The teleport takes a foot position, so the eye height is subtracted from the
                // wanted eye y.
                serverPlayer.field_71135_a.func_147364_a(eye.field_72450_a,
                        eye.field_72448_b - serverPlayer.func_70047_e(), eye.field_72449_c, 0F, 0F);
                serverPlayer.field_71069_bz.func_75142_b();
                serverPlayer.field_70170_p.func_184138_a(AT, serverPlayer.field_70170_p.func_180495_p(AT),
                        serverPlayer.field_70170_p.func_180495_p(AT), 2);
            });
            stage = 1;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            // Waits at least 20 ticks and until the client shows survival, an empty hand, an eye
            // within 0.025 of the target (by the measure used) and the flag set on the server, so
            // the click happens from the synced position.
            if (ticks < 20 || mc.field_71442_b.func_178889_l() != GameType.SURVIVAL ||
                    !mc.field_71439_g.func_184614_ca().func_190926_b() ||
                    mc.field_71439_g.func_174824_e(1F).func_72436_e(eye) > 0.025D ||
                    !mc.field_71439_g.field_71075_bZ.field_75100_b) return false;
            // Clicks the north face at its centre: AT plus (0.5, 0.5, 0) is (180.5, 220.5, 180.0),
            // which lies on the z = 180 face plane.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, AT,
                    EnumFacing.NORTH, new Vec3d(AT).func_72441_c(0.5D, 0.5D, 0D),
                    EnumHand.MAIN_HAND);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            // Stays here until the tower screen has opened on the client.
            if (ticks < 15 || !(mc.field_71462_r instanceof GuiSynthesisTower)) return false;
            GuiSynthesisTower gui = (GuiSynthesisTower) mc.field_71462_r;
            need(gui.controlsFit(), "standard production layout fits");
            GuiButton mode = button(gui, 102);
            // Clicks 4 pixels inside the button's top-left corner, so the press lands on the
            // button through the screen's normal mouse handling.
            gui.func_73864_a(mode.field_146128_h + 4, mode.field_146129_i + 4, 0);
            stage = 3;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            // Waits until container value 6 reads 1 before checking that the server tile agrees
            // that digitizing is on.
            if (ticks < 15 || ((ContainerSynthesisTower) mc.field_71439_g.field_71070_bA).values[6] != 1) return false;
            server(mc, () -> need(tile(player(mc).field_70170_p).digitizing(), "real mode packet authorizes Digitize"));
            GuiSynthesisTower gui = (GuiSynthesisTower) mc.field_71462_r;
            // In this mode slot 0 sits at x 18, slot 3 at x 108, and slot 1 at a negative x, which
            // counts as hidden.
            need(gui.field_147002_h.field_75151_b.get(0).field_75223_e == 18 &&
                            gui.field_147002_h.field_75151_b.get(3).field_75223_e == 108 &&
                            gui.field_147002_h.field_75151_b.get(1).field_75223_e < 0,
                    "Input arrow Chip and hidden output");
            GuiButton redstone = button(gui, 101);
            gui.func_73864_a(redstone.field_146128_h + 4, redstone.field_146129_i + 4, 0);
            // After switching to the redstone tab, every slot must have a negative x, including
            // the player inventory.
            need(gui.field_147002_h.field_75151_b.stream()
                            .allMatch(s -> s.field_75223_e < 0),
                    "Redstone tab hides every machine and player inventory slot");
            SynthesisTowerLiveChecks.captureGui(mc, gui, output, "synthesis-digitize-redstone.png");
            GuiButton production = button(gui, 100);
            gui.func_73864_a(production.field_146128_h + 4, production.field_146129_i + 4, 0);
            SynthesisTowerLiveChecks.captureGui(mc, gui, output, "synthesis-digitize-dialog.png");
            mc.field_71439_g.func_71053_j();
            server(mc, () -> {
                EntityPlayerMP serverPlayer = player(mc);
                TileEntityConstructor constructor = tile(serverPlayer.field_70170_p);
                // Server-side set-up for the enclosure step: a data chip with damage 2 in slot 0,
                // two blocks in the main hand, and a new eye 2.7 blocks in front of the centre of
                // the builder output bounds.
                constructor.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 2));
                serverPlayer.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150359_w, 2));
                BuilderOutputBounds bounds = BuilderOutputBounds.forMachine("synthesis_tower");
                target = new Vec3d(AT).func_72441_c(bounds.centerX(), bounds.centerY(), 0D);
                eye = target.func_72441_c(0D, 0D, -2.7D);
                serverPlayer.field_71135_a.func_147364_a(eye.field_72450_a,
                        eye.field_72448_b - serverPlayer.func_70047_e(), eye.field_72449_c, 0F, 0F);
                serverPlayer.field_71069_bz.func_75142_b();
            });
            stage = 4;
            ticks = 0;
            return false;
        }
        if (stage == 4) {
            // Waits until the client has synced hotbar slot 0, a stack of 2 in hand, and the new
            // eye position.
            if (ticks < 20 || mc.field_71439_g.field_71071_by.field_70461_c != 0 ||
                    mc.field_71439_g.func_184614_ca().func_190916_E() != 2 ||
                    mc.field_71439_g.func_174824_e(1F).func_72436_e(eye) > 0.025D) return false;
            // The clicked block is the one containing the bounds centre, and the hit vector is
            // that exact centre point.
            BlockPos hit = new BlockPos(target);
            need(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, hit,
                    EnumFacing.NORTH, target, EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS,
                    "enclosure accepts real held-block packet");
            stage = 5;
            ticks = 0;
            return false;
        }
        if (stage == 5) {
            if (ticks < 15) return false;
            server(mc, () -> {
                EntityPlayerMP serverPlayer = player(mc);
                TileEntityConstructor constructor = tile(serverPlayer.field_70170_p);
                // Exactly one block must have moved: enclosure slot 0 holds 1 of it and the
                // player's hand keeps 1 of the original 2.
                need(constructor.synthesisInventory().getStackInSlot(0).func_77973_b() ==
                                Item.func_150898_a(Blocks.field_150359_w) &&
                                constructor.synthesisInventory().getStackInSlot(0).func_190916_E() == 1 &&
                                serverPlayer.func_184614_ca().func_190916_E() == 1,
                        "held block transfers exactly once into enclosure");
                ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
                // Charges the battery with 10000 before it goes into slot 2; stage 7 expects 2000
                // left, so the scan must spend 8000.
                ModuleBatteryData.receive(battery, 10000, false);
                constructor.synthesisInventory().setStackInSlot(2, battery);
                // Changes the redstone setting from the 1 used in stage 0 to 0 before waiting for
                // processing.
                constructor.configureSynthesisRedstone(0, ChannelList.EMPTY);
            });
            stage = 6;
            ticks = 0;
            return false;
        }
        if (stage == 6) {
            // Waits at least 40 ticks and until the client copy of the tile reports processing,
            // then renders the mid-scan images from that client tile.
            if (ticks < 40 || !tile(mc.field_71441_e).processing()) return false;
            TileEntityConstructor client = tile(mc.field_71441_e);
            partial = client.func_189517_E_();
            renderReverse(mc, client, output);
            stage = 7;
            ticks = 0;
            return false;
        }
        if (stage == 7) {
            // Polls the server each tick until processing has stopped, enclosure slot 0 is empty,
            // and constructor slot 0 holds non-empty recipe data.
            boolean done = mc.func_71401_C().func_175586_a(() -> {
                TileEntityConstructor constructor = tile(player(mc).field_70170_p);
                return !constructor.processing() && constructor.synthesisInventory()
                        .getStackInSlot(0).func_190926_b() && !BlockRecipeData.read(
                        constructor.func_70301_a(0)).func_190926_b();
            }).get();
            if (!done) return false;
            server(mc, () -> {
                TileEntityConstructor constructor = tile(player(mc).field_70170_p);
                need(BlockRecipeData.read(constructor.func_70301_a(0)).func_77973_b() ==
                        Item.func_150898_a(Blocks.field_150359_w), "actual powered scan creates glass Catalog");
                // Slot 0 must still carry damage 2 from stage 3, and 10000 - 8000 = 2000 energy
                // must remain.
                need(constructor.func_70301_a(0).func_77960_j() == 2 &&
                        constructor.batteryEnergy() == 2000, "company retained and scan spends exactly 8000RF");
            });
            renderFinishedBlock(mc, tile(mc.field_71441_e), output);
            System.out.println("[evmevel] synthesis-digitize-client PASS checks=" + checks +
                    " realMode/window/tabVisibility/enclosureSurvivalTransfer reversePixels " +
                    "8000RF exactCatalog");
            // Stage stays at 7 after success; true tells the caller to stop ticking.
            return true;
        }
        return false;
    }

    private static void renderFinishedBlock(Minecraft mc, TileEntityConstructor tile,
                                            File output) throws Exception {
        NBTTagCompound original = tile.func_189517_E_();
        try {
            // Fakes a finished state: Mode and WorkCost are removed, Active is false, Work is 0,
            // and the recipe is set to digitized_block.
            NBTTagCompound finished = original.func_74737_b();
            NBTTagCompound work = finished.func_74775_l("Synthesis");
            work.func_82580_o("Mode");
            work.func_82580_o("WorkCost");
            work.func_74757_a("Active", false);
            work.func_74768_a("Work", 0);
            work.func_74778_a("BuildingRecipe", "digitized_block");
            tile.handleUpdateTag(finished);
            // The third argument differs between the later renders (20 vs 53), so comparing them
            // tests that the finished block does not move over time.
            BufferedImage empty = SynthesisTowerLiveChecks.tower(mc, tile, 20D, 155F);
            // The empty image has nothing in slot 1; putting a block there afterwards makes the
            // pixel difference measure the placed block.
            tile.synthesisInventory().setStackInSlot(1, new ItemStack(Blocks.field_150348_b));
            BufferedImage first = SynthesisTowerLiveChecks.tower(mc, tile, 20D, 155F);
            BufferedImage later = SynthesisTowerLiveChecks.tower(mc, tile, 53D, 155F);
            int visible = 0;
            // Scans a 59 by 86 window (x 173 to 231, y 119 to 204), 5074 pixels; every one must
            // match between the two times, and more than 300 must differ from the empty image.
            for (int y = 119; y < 205; y++) for (int x = 173; x < 232; x++) {
                need(first.getRGB(x, y) == later.getRGB(x, y),
                        "finished block remains still across render times");
                if (first.getRGB(x, y) != empty.getRGB(x, y)) visible++;
            }
            need(visible > 300, "finished placed block appears in chamber: " + visible);
            ImageIO.write(first, "png", new File(output, "synthesis-finished-vanilla.png"));
        } finally {
            // Reapplies the tag read first, even if a check throws, so the next stage sees the
            // tile's real state.
            tile.handleUpdateTag(original);
        }
    }

    private static void renderReverse(Minecraft mc, TileEntityConstructor tile,
                                      File output) throws Exception {
        NBTTagCompound original = tile.func_189517_E_();
        try {
            NBTTagCompound early = original.func_74737_b();
            // Two states that differ only in Work (2000, then 6000), both rendered at the same
            // time value, so any pixel change comes from scan progress.
            early.func_74775_l("Synthesis").func_74768_a("Work", 2000);
            early.func_74757_a("SynthesisWorking", false);
            tile.handleUpdateTag(early);
            BufferedImage before = SynthesisTowerLiveChecks.tower(mc, tile, 20D, 155F);
            NBTTagCompound late = early.func_74737_b();
            late.func_74775_l("Synthesis").func_74768_a("Work", 6000);
            tile.handleUpdateTag(late);
            BufferedImage after = SynthesisTowerLiveChecks.tower(mc, tile, 20D, 155F);
            int changed = 0;
            // Counts differing pixels over the whole image; more than 25 must change.
            for (int y = 0; y < before.getHeight(); y++) for (int x = 0; x < before.getWidth(); x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) changed++;
            }
            need(changed > 25, "actual emitted reverse scan visibly removes material: " + changed);
            ImageIO.write(before, "png", new File(output, "synthesis-digitize-early.png"));
            ImageIO.write(after, "png", new File(output, "synthesis-digitize-late.png"));
        } finally {
            // Restores the live tile's tag, even if a check fails, before stage 7 polls the real
            // scan.
            tile.handleUpdateTag(original);
        }
    }

}
