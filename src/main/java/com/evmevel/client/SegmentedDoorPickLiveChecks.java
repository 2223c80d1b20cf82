/*
 * Runs a staged in-game check once per client tick: a configured segmented door is picked with
 * middle click, then placed again in creative and then survival, keeping all its settings. Stage 0
 * builds the scene on the integrated server. Stage 1 aims at the source and middle-clicks. Stage 2
 * waits for the picked stack. Stages 3 and 5 place the door at FIRST in creative and SECOND in
 * survival, and 4 and 6 verify each placement. Server work runs on the server thread and the
 * client blocks on its future. Each stage after 0 fails if it takes 300 ticks, and tick returns
 * true once stage 7 is reached.
 */
package com.evmevel.client;

import com.evmevel.redstone.ChannelList;
import com.evmevel.segmented.SegmentedDoorInteractions;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.DoorGlassAppearance;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Per-phase live check for middle-click picking and creative/survival placement. */
final class SegmentedDoorPickLiveChecks {
    /**
     * FIRST and SECOND lie 3 and 6 blocks east of the source.
     */
    private static final BlockPos SOURCE = new BlockPos(1300, 115, 1300);
    private static final BlockPos FIRST = SOURCE.func_177965_g(3);
    private static final BlockPos SECOND = SOURCE.func_177965_g(6);
    /**
     * The picked stack and both placed tiles must carry settings equal to these.
     */
    private static final SegmentedDoorSettings SETTINGS = new SegmentedDoorSettings(
        3, true, 2, 0, true, 2, true, new DoorGlassAppearance(-1, 2, 3, 2), 2);
    /**
     * Shared across calls and never reset, so a finished run keeps returning true.
     */
    private static int stage, ticks;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("segmented pick stage=" + stage + ": " + why);
    }

    static boolean tick(Minecraft mc) throws Exception {
        if (stage == 7) return true;
        EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(
            mc.field_71439_g.func_110124_au());
        if (stage == 0) {
            mc.func_147108_a(null);
            mc.func_71401_C().func_152344_a(() -> {
                // Clears a box reaching from one block below and three north of SOURCE to one
                // block beyond SECOND, so leftovers cannot affect placement.
                for (BlockPos p : BlockPos.func_177980_a(SOURCE.func_177982_a(-1, -1, -3),
                        SECOND.func_177982_a(1, 3, 1))) actor.field_70170_p.func_175698_g(p);
                Block block = Block.func_149684_b("evmevel:segmented_door");
                actor.field_70170_p.func_180501_a(SOURCE, block.func_176223_P(), 3);
                // Deferred tile loads are flushed before the tile is looked up and configured.
                for (int n = 0; n < 3; n++) DeferredTileLoad.flush(actor.field_70170_p);
                // validTile later expects exactly these channels, 20 ticks per section, both flags
                // false, and SETTINGS.
                SegmentedDoorTile.at(actor.field_70170_p, SOURCE).configurePart(actor,
                    ChannelList.of(64777, 64778), 20, false, false, -1, SETTINGS);
                // Stone two blocks north of each position.
                for (BlockPos p : new BlockPos[] { SOURCE, FIRST, SECOND })
                    actor.field_70170_p.func_180501_a(p.func_177982_a(0, 0, -2),
                        Blocks.field_150348_b.func_176223_P(), 3);
                // Blocks below FIRST and SECOND give stages 3 and 5 a top face to click.
                actor.field_70170_p.func_180501_a(FIRST.func_177977_b(),
                    Blocks.field_150348_b.func_176223_P(), 3);
                actor.field_70170_p.func_180501_a(SECOND.func_177977_b(),
                    Blocks.field_150348_b.func_176223_P(), 3);
                actor.func_71033_a(GameType.CREATIVE); actor.field_71071_by.func_174888_l();
                actor.field_71071_by.field_70461_c = 0;
                // Teleports to the centre of the source column, one block up and 1.5 blocks north,
                // facing yaw 0 and pitch 0; stages 1, 3 and 5 wait for this exact spot.
                actor.field_71135_a.func_147364_a(SOURCE.func_177958_n() + .5,
                    SOURCE.func_177956_o() + 1, SOURCE.func_177952_p() - 1.5, 0F, 0F);
                // Sends the cleared inventory to the client.
                actor.func_71120_a(actor.field_71069_bz);
            }).get();
            // The client controller is switched too, so stage 3's mode check sees creative.
            mc.field_71442_b.func_78746_a(GameType.CREATIVE);
            mc.field_71439_g.field_71071_by.field_70461_c = 0; stage = 1; ticks = 0; return false;
        }
        // ticks restarts at 0 on each stage change, so each stage gets 299 calls before this
        // throws.
        require(++ticks < 300, "synchronization timeout mode=" +
            mc.field_71442_b.func_178889_l() + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c +
            " held=" + mc.field_71439_g.func_184614_ca() + " pos=" + mc.field_71439_g.func_174791_d());
        if (stage == 1) {
            SegmentedDoorTile source = SegmentedDoorTile.at(mc.field_71441_e, SOURCE);
            // Waits until the client sees the configured source, holds nothing, and is within a
            // squared distance of 0.05 of the teleport spot.
            if (source == null || !source.settings.equals(SETTINGS) ||
                    !mc.field_71439_g.func_184614_ca().func_190926_b() || mc.field_71439_g.func_70092_e(
                        SOURCE.func_177958_n() + .5, SOURCE.func_177956_o() + 1, SOURCE.func_177952_p() - 1.5) > 0.05)
                return false;
            Vec3d eye = mc.field_71439_g.func_174824_e(1);
            // Aims a 5-block ray from the eye at the source block's centre and stores the panel
            // hit as the current mouse target.
            mc.field_71476_x = SegmentedDoorInteractions.hit(source, eye, eye.func_178787_e(
                new Vec3d(SOURCE).func_72441_c(.5, .5, .5)
                    .func_178788_d(eye).func_72432_b().func_186678_a(5)));
            require(mc.field_71476_x != null, "native source panel ray");
            // Calls the game's own middle-click handler through reflection, trying both method
            // names.
            ReflectionHelper.findMethod(Minecraft.class, "middleClickMouse", "func_147112_ai")
                .invoke(mc);
            stage = 2; ticks = 0; return false;
        }
        if (stage == 2) {
            // Both the server copy and the client copy of the held stack must carry the settings.
            boolean selected = mc.func_71401_C().func_175586_a(() ->
                validStack(actor.func_184614_ca())).get();
            if (!selected || !validStack(mc.field_71439_g.func_184614_ca())) return false;
            move(mc, actor, FIRST, GameType.CREATIVE); stage = 3; ticks = 0; return false;
        }
        if (stage == 3 || stage == 5) {
            BlockPos target = stage == 3 ? FIRST : SECOND; GameType mode = stage == 3 ?
                GameType.CREATIVE : GameType.SURVIVAL;
            // Waits until the mode, the held stack and the teleport have all reached the client.
            if (mc.field_71442_b.func_178889_l() != mode || !validStack(mc.field_71439_g.func_184614_ca()) ||
                    mc.field_71439_g.func_70092_e(target.func_177958_n() + .5,
                        target.func_177956_o() + 1, target.func_177952_p() - 1.5) > 0.05) return false;
            // Right-clicks the top face of the stone under the target at its centre, placing the
            // door on the target.
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
                target.func_177977_b(), EnumFacing.UP, new Vec3d(target)
                    .func_72441_c(.5, 0D, .5), EnumHand.MAIN_HAND);
            stage++; ticks = 0; return false;
        }
        if (stage == 4 || stage == 6) {
            // The placed tile must be valid on the server and then on the client.
            BlockPos target = stage == 4 ? FIRST : SECOND; boolean ready = mc.func_71401_C().func_175586_a(() ->
                validTile(SegmentedDoorTile.at(actor.field_70170_p, target))).get();
            if (!ready || !validTile(SegmentedDoorTile.at(mc.field_71441_e, target))) return false;
            if (stage == 4) {
                // Raises the server stack to 2 so the survival stage can show that exactly one is
                // consumed.
                mc.func_71401_C().func_152344_a(() -> { ItemStack stack = actor.func_184614_ca().func_77946_l();
                    stack.func_190920_e(2); actor.func_184611_a(EnumHand.MAIN_HAND, stack); }).get();
                move(mc, actor, SECOND, GameType.SURVIVAL); stage = 5; ticks = 0; return false;
            }
            // After survival placement, one item of the two must remain.
            if (mc.field_71439_g.func_184614_ca().func_190916_E() != 1) return false;
            // The copy must not share the source's identity.
            require(mc.func_71401_C().func_175586_a(() ->
                !SegmentedDoorTile.at(actor.field_70170_p, SOURCE).identity.equals(
                    SegmentedDoorTile.at(actor.field_70170_p, target).identity)).get(),
                "placed segment receives independent ownership");
            System.out.println("[evmevel][reprolab] segmented-middle-place PASS actual middle-click " +
                "creative inventory packet creative/survival native placement all settings independent identity survival consumes one");
            stage = 7; return true;
        }
        return false;
    }

    /**
     * On the server: sets the mode, copies the client's hotbar slot, teleports to the target's
     * standing spot, and resyncs the inventory; then mirrors the mode on the client.
     */
    private static void move(Minecraft mc, EntityPlayerMP actor, BlockPos target,
                             GameType mode) throws Exception {
        mc.func_71401_C().func_152344_a(() -> { actor.func_71033_a(mode);
            actor.field_71071_by.field_70461_c = mc.field_71439_g.field_71071_by.field_70461_c;
            actor.field_71135_a.func_147364_a(target.func_177958_n() + .5,
                target.func_177956_o() + 1, target.func_177952_p() - 1.5, 0F, 0F);
            actor.func_71120_a(actor.field_71069_bz); }).get();
        mc.field_71442_b.func_78746_a(mode);
    }

    /**
     * The stack needs a BlockEntityTag whose stored settings read back equal to SETTINGS.
     */
    private static boolean validStack(ItemStack stack) {
        return stack.func_77942_o() && stack.func_179543_a("BlockEntityTag") != null &&
            SegmentedDoorSettings.read(stack.func_179543_a("BlockEntityTag")).equals(SETTINGS);
    }

    /**
     * Checks every value configured in stage 0: settings, ticks per section, both flags and the
     * channel list.
     */
    private static boolean validTile(SegmentedDoorTile tile) {
        return tile != null && tile.settings.equals(SETTINGS) && tile.ticksPerSection == 20 &&
            !tile.localRedstone && !tile.signalOpens && tile.getRedstoneChannels()
                .equals(ChannelList.of(64777, 64778));
    }

    private SegmentedDoorPickLiveChecks() {}
}
