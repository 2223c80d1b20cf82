/*
 * Runs a staged programmable-chair check that is driven one client tick at a time through tick,
 * and returns true once it is done. The static stage and ticks counters persist between calls.
 * ticks resets whenever a stage advances, each stage acts only after 30 ticks, and a stage that
 * reaches 300 ticks fails. Work on the integrated server is queued on its thread and awaited with
 * get(), so each stage sees the result of the previous one. The stages set up a floor, the chair
 * and the player, open the chair GUI, click its angle slider, then verify the settings copy, the
 * packet sizes and the seat dialog screenshots, and finally chain into other check suites.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.client.TrackSteeringChecks;
import com.evmevel.gear.client.TrackTreadChecks;
import com.evmevel.items.ModItems;
import com.evmevel.items.ProgrammableSettings;
import com.evmevel.network.MessageProgrammableChair;
import com.evmevel.tiles.TileEntityConnectedSeat;
import com.evmevel.tiles.TileEntityProgrammableChair;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.client.config.GuiSlider;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

final class FurnitureLiveChecks {
    /**
     * Current step of the sequence; it is static, so it carries over between tick calls and is
     * included in every failure message.
     */
    private static int stage;
    /**
     * Ticks counted since the last stage change.
     */
    private static int ticks;
    private static final BlockPos POS = new BlockPos(28, 90, 28);

    /**
     * Uses the first player in the server's player list, which assumes a single-player session
     * with one player present.
     */
    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("furniture stage=" + stage + ": " + why);
    }

    static boolean tick(Minecraft mc, File output) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        // The first 29 calls after a reset return at once; the stage acts on the call where ticks
        // reaches 30.
        if (++ticks < 30) return false;
        // Reaching 300 ticks in one stage fails the check and reports the game mode, the held item
        // and the open screen for diagnosis.
        require(ticks < 300, "dialog timeout mode=" + mc.field_71442_b.func_178889_l()
                + " held=" + mc.field_71439_g.func_184614_ca()
                + " screen=" + mc.field_71462_r);
        // Puts both client and server in creative mode and runs ChairRuntimeChecks. It then lays a
        // 3×5 stone floor one block below POS (x from -1 to 1, z from -1 to 3, 15 blocks), places
        // the chair and calls its placement hook with a chair stack. Finally it moves the player
        // to 2 blocks past the chair in z with yaw 180 and gives them a CONFIGURIZER.
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = actor(mc);
                p.func_71033_a(GameType.CREATIVE);
                p.func_70095_a(false);
                p.func_184210_p();
                ChairRuntimeChecks.run(p.field_70170_p, p);
                for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-1, -1, -1),
                        POS.func_177982_a(1, -1, 3))) {
                    p.field_70170_p.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
                }
                p.field_70170_p.func_180501_a(POS, ModBlocks.PROGRAMMABLE_CHAIR.func_176223_P(), 2);
                ModBlocks.PROGRAMMABLE_CHAIR.func_180633_a(
                        p.field_70170_p, POS, p.field_70170_p.func_180495_p(POS), p,
                        new ItemStack(ModBlocks.PROGRAMMABLE_CHAIR));
                p.field_71135_a.func_147364_a(
                        POS.func_177958_n() + .5D, POS.func_177956_o(),
                        POS.func_177952_p() + 2, 180, 0);
                p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                p.field_71069_bz.func_75142_b();
            }).get();
            stage++;
            ticks = 0;
            return false;
        }
        if (stage == 1) {
            // Wait until the chair exists client-side and the player reached the viewing spot.
            if (!(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityProgrammableChair)
                    || mc.field_71439_g.func_70092_e(POS.func_177958_n() + .5D,
                    POS.func_177956_o(), POS.func_177952_p() + 2) > .1D) return false;
            // The GUI is opened from the server side so the client screen arrives the same way it
            // does in normal play.
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = actor(mc);
                p.openGui(EvmeVel.instance, 6, p.field_70170_p,
                        POS.func_177958_n(), POS.func_177956_o(), POS.func_177952_p());
            }).get();
            stage++;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            if (!(mc.field_71462_r instanceof GuiProgrammableChair)) return false;
            GuiProgrammableChair gui = (GuiProgrammableChair) mc.field_71462_r;
            // buttonList is private in GuiScreen, so it is read by reflection, with its second
            // name as a fallback lookup.
            List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
                    GuiScreen.class, gui, "buttonList", "field_146292_n");
            // Control id 12 is taken to be the angle slider; the cast fails if it is not a
            // GuiSlider.
            GuiSlider slider = (GuiSlider) buttons.stream()
                    .filter(b -> b.field_146127_k == 12).findFirst().get();
            // The press lands 5 pixels inside the slider's right edge and 10 pixels below its top,
            // and it must be accepted like a real click. The second call passes the same point.
            require(slider.func_146116_c(mc, slider.field_146128_h
                    + slider.field_146120_f - 5, slider.field_146129_i + 10),
                    "real slider click refused");
            slider.func_146118_a(slider.field_146128_h + slider.field_146120_f - 5,
                    slider.field_146129_i + 10);
            stage++;
            ticks = 0;
            return false;
        }
        if (stage == 3) {
            // Polls the server tile until the angle reaches 7, the value this check expects from a
            // click near the slider's right end; until then the stage waits.
            if (!mc.func_71401_C().func_175586_a(() -> ((TileEntityProgrammableChair)
                    actor(mc).field_70170_p.func_175625_s(POS)).getAngle() == 7).get()) return false;
            GuiProgrammableChair gui = (GuiProgrammableChair) mc.field_71462_r;
            // The dialog is re-initialized at each size before capture, so its layout is
            // recomputed for both 320×240 and 480×320.
            for (int[] size : new int[][] {{320, 240}, {480, 320}}) {
                gui.func_146280_a(mc, size[0], size[1]);
                ImageIO.write(DialogRenderCapture.image(mc, gui, size[0], size[1]),
                        "png", new File(output, "chair-angle-dialog-" + size[0] + ".png"));
            }
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = actor(mc);
                TileEntityProgrammableChair tile = (TileEntityProgrammableChair)
                        p.field_70170_p.func_175625_s(POS);
                // The slider may change only the angle; style 0 and height 1 must be untouched.
                require(tile.getStyle() == 0 && tile.getHeight() == 1
                    && tile.getAngle() == 7, "angle packet changed unrelated settings");
                NBTTagCompound captured =
                        ProgrammableSettings.capture(p.field_70170_p, POS);
                require(captured.func_74762_e("chair_angle") == 7,
                        "Duplifier capture omitted angle");
                // The angle is reset to 1 first, so apply has to restore 7 from the captured tag
                // for the check to pass.
                tile.setAngle(1);
                require(ProgrammableSettings.apply(p.field_70170_p, POS, captured)
                        && tile.getAngle() == 7, "Duplifier apply omitted angle");
                // A fresh tile has angle 0 and writes no ChairAngle key, so zero-angle saves keep
                // the older tag layout.
                TileEntityProgrammableChair old = new TileEntityProgrammableChair();
                require(old.getAngle() == 0
                        && !old.func_189515_b(new NBTTagCompound())
                                .func_74764_b("ChairAngle"),
                        "legacy zero-angle serialization changed");
            }).get();
            // The three-argument packet must encode to 16 bytes and the one with an angle to 17.
            // Decoding must consume every byte, and the buffer is released even when a check
            // throws.
            for (boolean legacy : new boolean[] {false, true}) {
                ByteBuf bytes = Unpooled.buffer();
                try {
                    MessageProgrammableChair packet = legacy
                            ? new MessageProgrammableChair(POS, 2, 1)
                            : new MessageProgrammableChair(POS, 2, 1, 7);
                    packet.toBytes(bytes);
                    require(bytes.readableBytes() == (legacy ? 16 : 17),
                            "bounded packet size");
                    new MessageProgrammableChair().fromBytes(bytes);
                    require(!bytes.isReadable(), "packet round trip left bytes");
                } finally {
                    bytes.release();
                }
            }
            captureSeats(mc, output);
            mc.field_71439_g.func_71053_j();
            DisplaysLabelChecks.run(mc, output);
            FurnitureModelChecks.run(mc, output);
            TrackSteeringChecks.run(mc, output);
            TrackTreadChecks.run(mc, output);
            System.out.println("[evmevel][reprolab] furniture-live PASS actual-angle-slider"
                    + " packets17/legacy16 exact-style/height all8-angles saved-placement"
                    + " seat-yaw item-padding model-cache Track-body/support and legacy-tread-regressions");
            return true;
        }
        // Only stages 0 to 3 do anything; any other stage value just returns false.
        return false;
    }

    /**
     * Places each of the three seat blocks in turn at the same client-side spot three blocks from
     * POS, sets its height to 0 and captures its editor at 427×240. Connected seats get
     * GuiConnectedSeat and the others get GuiProgrammableChair. The spot is cleared afterwards.
     */
    private static void captureSeats(Minecraft mc, File output) throws Exception {
        BlockPos at = POS.func_177965_g(3);
        for (String id : new String[] {"programmable_chair", "luxury_seat", "military_seat"}) {
            Block block = Block.func_149684_b("evmevel:" + id);
            // Each loop replaces the previous seat's block, so only one seat tile exists at a
            // time.
            mc.field_71441_e.func_175656_a(at, block.func_176223_P());
            TileEntityProgrammableChair seat = (TileEntityProgrammableChair)
                    mc.field_71441_e.func_175625_s(at);
            // A null tile means the block did not create a seat tile; the cast itself fails if the
            // tile is of another type.
            require(seat != null, "seat editor fixture " + id);
            seat.setHeight(0);
            GuiScreen render = seat instanceof TileEntityConnectedSeat
                    ? new GuiConnectedSeat((TileEntityConnectedSeat) seat)
                    : new GuiProgrammableChair(seat);
            render.func_146280_a(mc, 427, 240);
            ImageIO.write(DialogRenderCapture.image(mc, render, 427, 240), "png",
                    new File(output, "seat-dialog-" + id + ".png"));
        }
        mc.field_71441_e.func_175698_g(at);
    }

    private FurnitureLiveChecks() {}
}
